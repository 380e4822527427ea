/*
 * Draws a one-line clickable label for a model object and reports clicks to a link listener.
 * setTarget stores the object that sizing, painting and clicks all read. Thermometer segments are
 * unwrapped to their label and get a colored dot, and accounts show their full name. Transactions
 * are drawn as a row of date, clipped description, right-aligned amount and link icon. Hovering
 * toggles mouseIsIn, which underlines plain text on repaint, and the date column and icon widths
 * are static, measured on the first transaction paint and shared by every label.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.ThermometerGraph;
import com.pelnovia.util.CustomDateFormat;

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

public class MDLabel extends JComponent {
  
  private PelnoviaGUI mdGUI = null;
  private Object modelObj = null;
  private JLinkListener listener = null;
  private boolean mouseIsIn = false;
  private Image linkIcon = null;
  
  public MDLabel(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    linkIcon = mdGUI.getImages().getImage("/com/pelnovia/apps/md/view/gui/icons/link_arrow.png");
    MouseListener ml = new MouseAdapter() {
      // For a transaction, a click left of the icon column (component width minus the shared
      // iconWidth) is dropped, so only the icon area fires the listener; any other object fires on
      // any click.
      public void mouseClicked(MouseEvent evt) {
        // transactions only follow the link when the icon area is clicked
        if (modelObj!=null && modelObj instanceof AbstractTxn && evt.getX()<getWidth()-iconWidth) {
          return;
        }
        if (listener!=null)
          listener.linkActivated(modelObj, evt);
      }
      public void mouseEntered(MouseEvent evt) {
        // Repaints only when the hover state actually changes.
        if (!mouseIsIn) {
          mouseIsIn = true;
          repaint();
        }
      }
      public void mouseExited(MouseEvent evt) {
        if (mouseIsIn) {
          mouseIsIn = false;
          repaint();
        }
      }
    };
    addMouseListener(ml);
  }
  
  public void setTarget(Object someObj) {
    modelObj = someObj;
    validate();
    repaint();
  }
  
  public Object getModelObject() { return modelObj; }
  
  public void setLinkListener(JLinkListener listener) {
    this.listener = listener;
  }
  
  /**
   * With no label text (null target) the preferred width grows to 1000 so a layout gives the label
   * as much room as it allows; the height stays the minimum.
   */
  public java.awt.Dimension getPreferredSize() {
    Dimension dim = getMinimumSize();
    if (getLabelText()==null) dim.width = 1000;
    return dim;
  }
  
  String getLabelText() {
    Object obj = modelObj;
    if (obj==null) return null;
    if (obj instanceof ThermometerGraph.Segment) 
      obj = ((ThermometerGraph.Segment) obj).getLabel();
    if (obj instanceof Account) 
      return ((Account) obj).getFullAccountName();
    else
      return String.valueOf(obj);
  }

  private FontMetrics cachedFM = null;
  
  /**
   * Width is the text width plus a line height plus 2, plus 8 more, capped at 300; for example
   * 150px of text with an 18px font height gives 150+20+8=178. If no font metrics can be obtained
   * it falls back to 100x30.
   */
  public java.awt.Dimension getMinimumSize() {
    if (cachedFM==null) {
      try { cachedFM = getFontMetrics(getFont()); }
      catch(Exception e) {}
    }
    int minWidth = 100;
    int minHeight = 30;
    if (cachedFM!=null) {
      int textHeight = cachedFM.getHeight()+2;
      String textLabel = getLabelText();
      if (textLabel!=null)
        minWidth = cachedFM.stringWidth(textLabel) + textHeight+8; 
      minHeight = cachedFM.getHeight();
    }
    Dimension dim = new java.awt.Dimension(Math.min(300, minWidth), minHeight);
    return dim;
  }
  
  public void paintComponent(Graphics g1) {
    super.paintComponent(g1);
    if (g1 instanceof Graphics2D) {
      paintComponent2D((Graphics2D) g1);
    }
  }
  
  /**
   * dateShift is the date column width and iconWidth the space reserved on the right for the link
   * icon; -1 means not yet measured.
   */
  private static Object shiftLock = new Object();
  private static int dateShift = -1;
  private static int iconWidth = -1;
  
  private void paintComponent2D(Graphics2D g) {
    FontMetrics fm = g.getFontMetrics();
    int textBase = fm.getHeight() - fm.getMaxDescent();
    g.setColor(getForeground());
    Object obj = modelObj;
    if (obj==null) {
      g.drawString("<null>", 0, textBase);
      return;
    }
    Color labelColor = null;
    String labelStr = null;
    if (obj instanceof ThermometerGraph.Segment) {
      ThermometerGraph.Segment segment = (ThermometerGraph.Segment) obj;
      labelColor = segment.getColor();
      obj = segment.getLabel();
    }
    int x=2;
    if (labelColor!=null) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                         RenderingHints.VALUE_ANTIALIAS_ON);
      int textHeight = fm.getHeight();
      g.setColor(labelColor);
      // The dot is one font height wide and 4px shorter, and the text start moves past it by its
      // width plus 6.
      g.fillOval(x+2, 2, textHeight, textHeight-4);
      g.setColor(labelColor.darker());
      g.drawOval(x+2, 2, textHeight, textHeight-4);
      x += textHeight+6;
    }
    else {
      g.setColor(getForeground());
    }
    if (obj instanceof AbstractTxn) {
      // special logic to render a transaction
      AbstractTxn txn = (AbstractTxn) obj;
      CustomDateFormat fmt = mdGUI.getPreferences().getShortDateFormatter();
      String dateStr = fmt.format(txn.getDateInt());
      // Checked again under shiftLock so only one thread measures the column, as the width of a
      // fixed value formatted in the short date format plus a 10px gap.
      if (dateShift<0) {
        synchronized(shiftLock) {
          if (dateShift<0) dateShift = fm.stringWidth(fmt.format(88888888))+10;
        }
      }
      if (iconWidth<0) {
        iconWidth = linkIcon.getWidth(null);
        // An image width of 0 becomes -1 before the 4px margin is added, giving 3; a 12px icon
        // gives 16.
        if (iconWidth==0) iconWidth=-1;
        iconWidth += 4;
      }
      g.drawString(dateStr, x, textBase);
      x += dateShift;
      
      CurrencyType curr = txn.getAccount().getCurrencyType();
      String amtStr = curr.formatFancy(txn.getValue(), mdGUI.getPreferences().getDecimalChar());
      int amtW = fm.stringWidth(amtStr);
      int amtX = getWidth()-amtW-iconWidth;
      g.drawString(amtStr, amtX, textBase);
      Shape clip = g.getClip();
      // Limits the description to the gap between the date column and the amount, less 4px, so
      // long text is cut off instead of overlapping; the previous clip is restored afterwards.
      g.clipRect(x, 0, getWidth()-x-amtW-4-iconWidth, getHeight());
      String descStr = txn.getDescription().trim();
      if (descStr.length() <= 0)
        descStr = txn.getParentTxn().getDescription().trim();
      g.drawString(descStr, x, textBase);
      g.setClip(clip);
      int iconHeight = linkIcon.getHeight(null);
      // The icon sits 4px inside its column and is centered vertically.
      g.drawImage(linkIcon, 
                  getWidth()-iconWidth+4, 
                  getHeight()/2-iconHeight/2,
                  null);
    }
    else {
      String text = getLabelText();
      if (text!=null) {
        g.drawString(text, x, textBase);
        if (mouseIsIn) 
          g.drawLine(x, textBase+1, x+fm.stringWidth(text), textBase+1);
      }
    }
  }
}
