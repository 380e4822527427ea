package com.pelnovia.apps.md.view.resources;

import java.awt.Image;

import javax.swing.Icon;

/**
 * Gives access to the localized strings and the images of the program.
 */
public interface MDResourceProvider {
  /** Returns the localized text for the given key. */
  public String getStr(String resourceKey);

  /** Returns the image at the given resource path. */
  public Image getImage(String resourceKey);

  /** Returns the icon at the given resource path. */
  public Icon getIcon(String iconPath);
}
