package com.pelnovia.apps.md.controller;

import java.awt.Image;

/**
 * <p>Objects of this type are invokers that represent views for a
 * feature module. The invoker contains an icon, a text string, as well
 * as the feature module from which it came and a URI.</p>
 */
public class FeatureInvoker
{
  // --- member variables ---
  private FeatureModule module;
  private String uri;
  private Image icon;
  private String desc;

  public String getURI() { return this.uri; }
  public String getText() { return this.desc; }
  public FeatureModule getModule() { return module; }
  public Image getIcon() { return this.icon; }

  /**
   * Creates a new feature invoker that is associated with the specified
   * feature module. The invoker will have the specified icon and text
   * string.
   */
  public FeatureInvoker(FeatureModule m,
                        String         uri,
                        Image          icon,
                        String         desc)
  {
    this.module  = m;
    this.uri     = uri;
    this.icon    = icon;
    this.desc    = desc;
  }
}
