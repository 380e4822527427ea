package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel that draws a gradient background
 * May optionally draw a thin border along the bottom of the panel
 *
 */
public class GradientPanel extends JPanel {
  /**
   * Looked up once at class load from the default screen device.
   */
  private static final GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().
          getDefaultScreenDevice().getDefaultConfiguration();

  private Color colorFrom;
  private Color colorTo;
  private BufferedImage gradientImage = null;
  private boolean drawBorder = false;
  /**
   * While false, the panel paints as a plain JPanel. Each colour or border setter turns it on.
   */
  protected boolean gradientEnabled = false;
  
  protected GradientPanel() {
  }

  public GradientPanel(LayoutManager lm) {
    super(lm);
    // Marked non-opaque, so Swing paints whatever lies behind the panel first.
    setOpaque(false);
  }

  /**
   * Constructor
   * @param lm
   * @param colorFrom gradient begins here
   * @param colorTo gradient ends here
   * @param drawBorder set true to draw a small border along the bottom of the panel
   */
  public GradientPanel(LayoutManager lm, Color colorFrom, Color colorTo, boolean drawBorder) {
    this(lm);
    this.colorFrom = colorFrom;
    this.colorTo = colorTo;
    this.drawBorder = drawBorder;
    if(drawBorder) {      
      setBorder(null);
    }
    gradientEnabled = true;
  }

  /**
   * Set to true to draw a small border along the bottom of the panel
   * @param val
   */
  public void setDrawBorder(boolean val) {
    drawBorder = val;
    gradientImage = null;
    gradientEnabled = true;
  }

  /**
   * Set the start color of the gradient
   * @param color
   */
  public void setColorFrom(Color color) {
    colorFrom = color;
    gradientImage = null;
    gradientEnabled = true;
    repaint();
  }

  /**
   * Set the end color of the gradient
   * @param color
   */
  public void setColorTo(Color color) {
    colorTo = color;
    gradientImage = null;
    gradientEnabled = true;
    repaint();
  }

  /**
   * Draw a gradient background on this panel.
   * @param g
   */
  @Override
  public void paintComponent(Graphics g) {
    if(gradientEnabled) {
      // We create a BufferedImage that is 1px wide so we can paint the gradient image
      // at the same size as the panel, this is much more memory efficient that
      // regenerating a full gradient image every time the panel is resized
      if (gradientImage == null || gradientImage.getHeight() != this.getHeight()) {
        gradientImage = configuration.createCompatibleImage(1, getHeight());
        Graphics2D g2d = (Graphics2D) gradientImage.getGraphics();
        
        if(this.drawBorder) {
          // The bottom four rows hold the border, and the gradient ends above them.
          int borderSize = 4;
            // the gradient is first drawn, end point is borderSize px above the bottom of the image
            GradientPaint gp = new GradientPaint(0, 0, colorFrom, 0, getHeight() - borderSize, colorTo);
            g2d.setPaint(gp);
            g2d.fillRect(0, 0, 1, getHeight() - borderSize);

            // now we draw a little border
            // top row, first point, a lighter variation on colorTo
            Color b = new Color(Math.min(255, colorTo.getRed() + 9), Math.min(255, colorTo.getGreen()+9),
                    Math.min(255, colorTo.getBlue() + 9));
            // bottom row, first point, a darker variation on colorFrom
            Color c = colorFrom.darker();

            g2d.setColor(b);
            g2d.drawRect(0, getHeight() - borderSize, 1, 1);
            // The second row uses colorFrom darkened twice.
            g2d.setColor(c.darker());
            g2d.drawRect(0, getHeight() - borderSize + 1, 1, 1);

            b = new Color(Math.min(255, b.getRed() + 31), Math.min(255, b.getGreen() + 33),
                    Math.min(255, b.getBlue() + 38));
            g2d.setColor(b);
            g2d.drawRect(0, getHeight() - borderSize + 2, 1, 1);
            g2d.setColor(new Color(245, 245, 245));
            g2d.drawRect(0, getHeight()- borderSize + 3, 1, 1);
        } else {
          // draw gradient in the same height (no border to draw)
          GradientPaint gp = new GradientPaint(0,0, colorFrom, 0, getHeight(), colorTo);
          g2d.setPaint(gp);
          g2d.fillRect(0, 0, 1, getHeight());
        }
        g2d.dispose();
      }
      // Stretching the one-pixel column to the panel's width fills the whole area.
      g.drawImage(gradientImage, 0, 0, getWidth(), getHeight(), null);
    } else {
      super.paintComponent(g);
    }
  }
}
