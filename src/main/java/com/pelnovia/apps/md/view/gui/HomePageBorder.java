/*
 * A non-opaque Swing border with 10-pixel insets by default. It paints a faint, rounded,
 * translucent gray fill over the component's whole area.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class HomePageBorder implements Border
{
  private Color lineColor = Color.black;
  /**
   * Mid-gray at 5% alpha, so it only lightly tints what lies beneath.
   */
  private Color realColor = new Color ( 0.5f, 0.5f, 0.5f, 0.05f);
  private Insets insets = new Insets(10, 10, 10, 10);

  public HomePageBorder(Color lineColor) 
  {
    this.lineColor = lineColor;
  }
  
  public HomePageBorder() 
  {
    this.lineColor = Color.black;
  }
  
  public void setLineColor(Color c) 
  {
    this.lineColor = c;
  }
  
  public void setBorderInsets(Insets newInsets) 
  {
    // A null argument keeps the current insets.
    if(newInsets!=null)
      this.insets = newInsets;
  }  
         
  public Insets getBorderInsets(Component c) 
  {
    return insets;
  }
  
  public boolean isBorderOpaque() 
  { 
    return false;
  }
  
  public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) 
  {
    Graphics2D g = (Graphics2D)graphics;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                   RenderingHints.VALUE_ANTIALIAS_ON);
    
    g.setColor(realColor);
    // The fill ignores the x and y arguments and starts at the origin, using 12-pixel corner arcs
    // with antialiasing.
    g.fillRoundRect(0, 0, width, height, 12, 12);
  }

}
