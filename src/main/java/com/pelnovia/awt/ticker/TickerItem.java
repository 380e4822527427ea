package com.pelnovia.awt.ticker;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * to create a ticker item, one must be able to do one simple thing and that
 * is to draw themselves.  by default this will be a text component and will be drawn with verticle orientation up or down or horizontally
 * @see com.pelnovia.awt.ticker.JTicker
 */
public abstract class TickerItem {
  /** renders an individual tickeritems
   * @param start - the x or y position to draw at
   * @param reference - the y or x location to draw at
   * @param horizontal - the later 2 params all depend upon this and should be interpreted with this mind
   * @param orthoSize - the size of the ticker, which might be just a few characters tall
   * @return should return the number of pixels that this item covered of the screen
   */
  public int render(Graphics g, int start, int reference, boolean horizontal,
                    int orthoSize){
    int height = 1024, width = 1024;
    if(horizontal){
      height = orthoSize;
    } else {
      width = orthoSize;
    }
    g.setColor(Color.black);
    g.fillRect(start, reference, width, height);
    FontMetrics fm=g.getFontMetrics();
    // hspace is the maximum line height plus 2 pixels of padding.
    int hspace = fm.getMaxAscent()+fm.getMaxDescent()+2;
    if(horizontal){
        // The label comes from toString, so subclasses change the text by overriding it.
        String str = toString();
        g.setColor(Color.white);
        g.drawString(str, start + 5, reference + hspace);
        g.setColor(Color.red);
        // The horizontal extent is the text width plus a 5-pixel margin on each side, so a
        // 60-pixel string covers 70 pixels. The red line marks the last covered pixel.
        int tL = 10 + fm.stringWidth(str);
        g.drawLine(start+tL-1, reference, start+tL-1, reference+height);
        return(tL);
    } else {
      String str = toString();
      g.setColor(Color.white);
      g.drawString(str, start + 2, reference+hspace-fm.getMaxDescent());
      g.drawLine(start+width-1, reference, start+width-1, reference+height);
      // The vertical extent is one text line plus 4 pixels, 2 of which are already inside hspace.
      return(hspace+2);
    }
  }
}
