/*
 * A one-line component that draws its target object. A ThermometerGraph segment gets a colored dot
 * before its label; a transaction shows its date, a clipped description, a right-aligned amount
 * and a link arrow; any other object is drawn as text, underlined while the mouse is over it.
 * Clicks go to a JLinkListener, but for transactions only when they land in the icon strip on the
 * right. The component's size comes from its font metrics and the label text.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.ThermometerGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/** This class extends JComponent to display a single line of text with optional decorations */
public class MDLabel extends JComponent {
  
  private PelnoviaGUI mdGUI = null;
  private Object modelObj = null;
  private JLinkListener listener = null;
  
  /**
   * Set by the mouse listener and read by painting, which underlines plain text while it is true.
   */
  private boolean mouseIsIn = false;
  private Image linkIcon = null;
  
  public MDLabel(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    // make sure all images are loaded
    mdGUI.getImages();
    linkIcon = MDImages.getImage("/com/pelnovia/apps/md/view/gui/icons/link_arrow.png");
    
    // setup a mouse listener
    MouseListener ml = new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        // Transaction clicks left of the icon strip are ignored. iconWidth is static and set only
        // while painting a transaction; until then it is -1, the bound becomes getWidth()+1, and
        // every click is ignored.
        if(modelObj!=null && modelObj instanceof AbstractTxn) {
          if(evt.getX()<getWidth()-iconWidth) {
            // do not take action on this
            return;
          }
        }
        if(listener!=null) {
          listener.linkActivated(modelObj, evt);
        }
      }
      public void mouseEntered(MouseEvent evt) {
        // Repaints only when the hover state actually changes.
        if(!mouseIsIn) {
          mouseIsIn = true;
          repaint();
        }
      }
      public void mouseExited(MouseEvent evt) {
        if(mouseIsIn) {
          mouseIsIn = false;
          repaint();
        }
      }
    };
    addMouseListener(ml);
    
  }
  
  public void setTarget(Object target) {
    this.modelObj = target;
    validate();
    repaint();
  }
  
  public Object getModelObject() { return modelObj; }
  
  public void setLinkListener(JLinkListener listener) {
    this.listener = listener;
  }
  
  public Dimension getPreferredSize() {
    Dimension dim = getMinimumSize();
    if(getLabelText()==null) {
      // just use an arbitrary and large size for the preferred size
      dim.width = 1000;
    }
    return dim;
  }
  
  /**
   * Unwraps a segment to its label, shows an Account by its full name, and otherwise uses
   * String.valueOf.
   */
  String getLabelText() {
    Object obj = modelObj;
    if(obj==null) { return null; }
    if(obj instanceof ThermometerGraph.Segment) {
      obj = ((ThermometerGraph.Segment)obj).getLabel();
    }
    if(obj instanceof Account) {
      return ((Account)obj).getFullAccountName();
    }
    return String.valueOf(obj);
  }

  private FontMetrics cachedFM = null;

  /** gets the minimum size of this JComponent */
  public Dimension getMinimumSize() {
    // Metrics are fetched on the first successful call and reused afterwards. If the lookup fails,
    // the size stays at 100 by 30.
    if (cachedFM==null) {
      try {
        cachedFM = this.getFontMetrics(getFont());
      } catch (Exception e) {
        // ignore
      }
    }
    int minWidth = 100;
    int minHeight = 30;
    if(cachedFM!=null) {
      int textHeight = cachedFM.getHeight() + 2;
      String textLabel = getLabelText();
      if(textLabel!=null) {
        // Adds room for the dot and a margin. Example: text width 150 with line height 16 gives
        // 150 + 18 + 8 = 176, and the width is capped at 300 below.
        minWidth = cachedFM.stringWidth(textLabel) + textHeight + 8; // add space for text
      }
      minHeight = cachedFM.getHeight();
    }
    Dimension dim = new Dimension(Math.min(300, minWidth), minHeight);
    return dim;
  }
  
  /** paints this JComponent */
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    
    if (g instanceof Graphics2D) { paintComponent2D((Graphics2D) g); }
  }
  
  // allow for quick painting
  private static Object shiftLock = new Object();
  private static int dateShift = -1;
  private static int iconWidth = -1;
  
  /** paints this JComponent using a Graphics2D object */
  private void paintComponent2D(Graphics2D g) {
    FontMetrics fm = g.getFontMetrics();
    // Baseline placed so that the deepest descender stays inside the line height.
    int textBase = fm.getHeight()- fm.getMaxDescent();
    
    g.setColor(getForeground());
    Object obj = modelObj;
    if(obj==null) {
      g.drawString("<null>", 0, textBase);
      return;
    }
    Color labelColor = null;
    String labelStr = null;
    if(obj instanceof ThermometerGraph.Segment) {
      ThermometerGraph.Segment segment = (ThermometerGraph.Segment) obj;
      labelColor = segment.getColor();
      obj = segment.getLabel();
    }
    
    int x = 2;
    // Oval of width textHeight and height textHeight-4, outlined brighter on a dark theme and
    // darker otherwise. Text then starts textHeight+6 further right.
    if(labelColor!=null) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int textHeight = fm.getHeight();
      g.setColor(labelColor);
      g.fillOval(x+2, 2, textHeight, textHeight-4);
      if(mdGUI.getColors().isDarkTheme()) {
        g.setColor(labelColor.brighter());
      } else {
        g.setColor(labelColor.darker());
      }
      g.drawOval(x+2, 2, textHeight, textHeight-4);
      
      x += textHeight + 6;
    } else {
      g.setColor(getForeground());
    }
    
    if(obj instanceof AbstractTxn) {
      AbstractTxn txn = (AbstractTxn) obj;
      CustomDateFormat fmt = mdGUI.getPreferences().getShortDateFormatter();
      String dateStr = fmt.format(txn.getDateInt());
      
      // Computed once for all labels with the font of the first painted transaction, under a
      // double check on shiftLock. It is the width of a formatted sample date plus a 10px gap.
      if(dateShift<0) {
        synchronized (shiftLock) {
          if(dateShift<0) {
            // figure out how much we need to shift
            dateShift = fm.stringWidth(fmt.format(88888888)) + 10;
          }
        }
      }
      // Image width plus 4 as a buffer. A zero width is turned into -1 first, so both zero and an
      // unknown -1 end up as 3, which is then kept.
      if(iconWidth<0) {
        iconWidth = linkIcon.getWidth(null);
        if(iconWidth==0) {
          // happens sometimes, we just leave it
          iconWidth = -1;
        }
        iconWidth += 4;  // buffer
      }
      
      g.drawString(dateStr, x, textBase);
      x += dateShift;
      
      CurrencyType curr = txn.getAccount().getCurrencyType();
      String amtStr = curr.formatFancy(txn.getValue(), mdGUI.getPreferences().getDecimalChar());
      int amtW = fm.stringWidth(amtStr);
      // The amount is right-aligned just left of the icon strip.
      int amtX = getWidth()-amtW-iconWidth;
      g.drawString(amtStr, amtX, textBase);
      
      // The description is clipped to the space between the date column and the amount, with a 4px
      // gap, and the previous clip is restored afterwards.
      Shape clip = g.getClip();
      // draw description (possibly from parent)
      
      g.clipRect(x, 0, getWidth()-x-amtW-4-iconWidth, getHeight());
      String descStr = txn.getDescription().trim();
      // A blank description falls back to the parent transaction's description.
      if(descStr.length()<=0) {
        // check parent
        descStr =  txn.getParentTxn().getDescription().trim();
      }
      g.drawString(descStr, x, textBase);
      g.setClip(clip);

      int iconHeight = linkIcon.getHeight(null);

      // The icon sits 4px inside its strip and is centered vertically.
      g.drawImage(linkIcon, getWidth()-iconWidth+4, getHeight()/2-iconHeight/2, null);
    } else {
      String text = getLabelText();
      if(text!=null) {
        g.drawString(text, x, textBase);
        // The underline is drawn one pixel below the baseline, across the text's width.
        if(mouseIsIn) {
          // draw the underline
          g.drawLine(x, textBase+1, x+fm.stringWidth(text), textBase+1);
        }
      }
    }
    
  }
  
}
