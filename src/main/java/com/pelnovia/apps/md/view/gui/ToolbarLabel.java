package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A modified JLabel that lets us paint an embossed string to look
 * like what we see in Aqua
 */
public class ToolbarLabel extends JLabel {
  
  private boolean fUseEmphasisColor; // used to draw the foreground in two iterations: the shadow in the back, following by the text in the fore
  private Color textForegroundColor = new Color(0x22,0x22,0x22);
  private Color textBackgroundColor = Color.white;
  private int xOffset = 0;
  private int yOffset = 1;

  
  public ToolbarLabel(String text) {
    super(text);
  }
  
  public ToolbarLabel(String text, int align) {
    super(text, align);
  }
  
  /**
   * Set the offset, in pixels, at which we will paint the foreground text relative to the shadow
   * Positive numbers are easier to read
   * 
   * @param xOffset a number (preferably a positive one)
   */
  public void setxOffset(int xOffset) {
    this.xOffset = xOffset;
  }

  /**
   * same as the above method, but for the y-axis
   * @param yOffset a number (preferably a positive one)
   */
  public void setyOffset(int yOffset) {
    this.yOffset = yOffset;
  }
  
  /**
   * Set the color to be used in painting the foreground text
   * @param primaryColor
   */
  public void setForegroundTextColor(Color primaryColor) {
    this.textForegroundColor = primaryColor;
  }

  /**
   * Set the color to be used in painting the background text (the shadow) which is the color of barrier between foreground text and background.
   * For a subtle shadow effect this would generally be a color closer to the foreground color
   * @param shadowColor
   */
  public void setBackgroundTextColor(Color shadowColor) {
    this.textBackgroundColor = shadowColor;
  }

  public Color getBackgroundTextColor() {
    return this.textBackgroundColor;
  }  
  
  public Color getForegroundTextColor() {
    return this.textForegroundColor;
  }
  
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // One extra pixel is added for the shadow. This does not follow changes to yOffset.
    d.height++;
    return d;
  }
  
  
  /**
   * Overriding this so that we will paint the shadow in a different color than the text
   * The method will be intelligent enough to know which color to return   
   */
  public Color getForeground() {
    // The paint code reads this on each pass. Switching on the flag lets one super.paintComponent
    // call draw either the shadow or the text.
    return fUseEmphasisColor?this.textBackgroundColor:this.textForegroundColor;
  }
  
  private Icon blankIcon = null;
  public void setIcon(Icon newIcon) {
    if(newIcon == null) {
      super.setIcon(newIcon);
    } else {
      // The icon is wrapped so it is drawn only on the text pass and gets no shadow copy.
      super.setIcon(new BlankingIcon(newIcon));
    }
  }
  
  /**
   * Its size matches the wrapped icon, so layout is the same with or without wrapping.
   */
  class BlankingIcon implements Icon {
    private Icon myIcon;
    public BlankingIcon(Icon baseIcon) {
      myIcon = baseIcon;
    }
    public void paintIcon(Component c, Graphics g, int x, int y) {
      if(!fUseEmphasisColor) {
        myIcon.paintIcon(c, g, x, y);
      }
    }
    public int getIconWidth() {
      return myIcon.getIconWidth();
    }
    public int getIconHeight() {
      return myIcon.getIconHeight();  
    }
  }
  
  
  /**
   * we override paintComponent, because unlike just about anything else in java, we really need
   * to be on top of the border function, so that we can paint two times in two different colors each time
   */
  protected void paintComponent(Graphics g) {
    // The first pass draws the shadow shifted by the offsets. The second draws the text at the
    // origin. With the defaults (0, 1), the shadow sits one pixel below the text.
    fUseEmphasisColor = true;
    g.translate(xOffset, yOffset); // this translation makes this effect easier to visualize
    super.paintComponent(g);
    // The translation must be undone before the second pass, because g is shared with it.
    g.translate(-xOffset, -yOffset); // correct for the offsets so we can paint properly next time
    
    fUseEmphasisColor = false;
    super.paintComponent(g);

  }
  
  
}
