package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;

/**
 * Status panel located at the bottom of the window.
 */
public 
class StatusPanel extends GradientPanel {
  
  private final static Color  UNFOCUSED_BORDER_COLOR = new Color(135,135,135);
  private final static Color  FOCUSED_BORDER_COLOR   = new Color(64,64,64);
  
  private boolean useGradient;
  private Image bgImage;
  
  public StatusPanel(PelnoviaGUI mdGUI, LayoutManager mgr) {
    super(mgr);
    setMeUp(mdGUI);
  }
  
  public StatusPanel(PelnoviaGUI mdGUI) {
    this(mdGUI, null);
  }

  
  /**
   * Configures the GradiantPanel with the panel's standard settings
   */
  private void setMeUp(PelnoviaGUI mdGUI) {
    // Only a 1-pixel top line is drawn, which separates the panel from the content above it.
    this.setBorder(BorderFactory.createMatteBorder(1,0,0,0, mdGUI.getColors().mainPanelBorderColor));
    AppSource sourceInfo = mdGUI.getMain().getSourceInformation();
    useGradient = mdGUI.getMain().getSourceInformation().getGradientPanelsEnabled();
    // On OSX neither colors nor image are set up. When useGradient is false there, bgImage stays
    // null and paintComponent draws nothing.
    if (Platform.isOSX()) {
      // on OSX, always disable the gradient
      gradientEnabled = false;
    } else if (useGradient) {
      int colorFrom = sourceInfo.getBottomPanelColorFrom();
      int colorTo = sourceInfo.getBottomPanelColorTo();
      setColorFrom(new Color(colorFrom));
      setColorTo(new Color(colorTo));
    } else {
      // The image is loaded only when gradients are turned off.
      bgImage = mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg.png");
    }
  }
  
  public Dimension getPreferredSize() {
    Dimension dim = super.getPreferredSize();
    // Only the height is fixed at 30 for all three sizes. The width comes from the superclass.
    dim.height = 30;
    return dim;
  }
  
  public Dimension getMinimumSize() {
    Dimension dim = super.getMinimumSize();
    dim.height = 30;
    return dim;
  }
  
  public Dimension getMaximumSize() {
    Dimension dim = super.getMaximumSize();
    dim.height = 30;
    return dim;
  }

  /**
   * Paints the gradient or image background and the border of this panel
   * @param g the Graphics object to use in painting
   */
  public void paintComponent(Graphics g) {
    if (useGradient) {
      super.paintComponent(g);
    } else if (bgImage != null) {
      Dimension sz = getSize();
      // The image is stretched to the full current size, not tiled.
      g.drawImage(bgImage, 0, 0, sz.width, sz.height, null);
      paintBorder(g);
    }
  }
  
}
