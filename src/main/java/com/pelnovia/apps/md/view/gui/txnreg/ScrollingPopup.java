/*
 * A panel shown inside a popup menu whose contents scroll vertically. Each showPopup call builds a
 * new popup menu, scroll pane and container around this panel, with an optional fixed panel above
 * it. It then clamps the popup size, shows it at a point chosen by PelnoviaLAF and registers a
 * PopupScroller with MDScrollUtil. Focus moves on from this panel in a later event-queue task.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaLAF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Generalized, scrolling pop-up menu.  When showPopup() is called, this panel
  * is placed in a scroll pane inside a popup menu, which is then made visible.
  */

public class ScrollingPopup extends JPanel
{
  private ScrollingPopup thisObj;
  private JPopupMenu popup = null;
  private JPanel scrollContainer = null;
  private JPanel nonScrollContainer = null;
  private Dimension screenSize = null;
  private int scrollIncrement = 30;

  private JScrollPane scroller = null;
  
  /**
   * If the toolkit throws or gives no screen size, 800x600 is used and reported on standard error.
   */
  public ScrollingPopup()
  { 
    thisObj = this;
    // find the screen real-estate we have to play with
    try {
      screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    } catch(Throwable t) { }

    if(screenSize==null) {
      screenSize = new Dimension(800,600);
      System.err.println("No screen size available, using: "+screenSize);
    }
  }

  /**
   * Takes effect at the next showPopup, which places this panel above the scroll pane.
   */
  public void setNonScrollContainer(JPanel nonScrollingPanel) {
    nonScrollContainer = nonScrollingPanel;
  }
  
  public JPanel getScrollContainer() { return(scrollContainer); }    
  public JScrollPane getScroller() { return(scroller); }    

  public void setScrollIncrement(int newIncrement) { scrollIncrement = newIncrement; }
  
  public synchronized void hidePopup() {
    if(popup!=null) {
      popup.setVisible(false);
    }
  }
  
  public synchronized void showPopup(Component relativeComponent, int scrollTo, int x, int y) {
    Point popupPoint;
    popup = null;
    if(popup==null) {
      popup = new JPopupMenu();
      scroller = new JScrollPane(this, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollContainer = new JPanel(new BorderLayout());
      scroller.setBorder(null);
      if(nonScrollContainer!=null) {
        scrollContainer.add(nonScrollContainer, BorderLayout.NORTH);
      }
      scrollContainer.add(scroller,BorderLayout.CENTER);
      scroller.getVerticalScrollBar().setUnitIncrement(scrollIncrement);
      
      popup.add(scrollContainer);
      scrollContainer.validate();
      this.validate();
    }

    // Width is clamped to 350..600 and height to 30..500, for example a preferred 700x20 becomes
    // 600x30.
    Dimension popupDim = popup.getPreferredSize();
    
    popupDim.width = Math.max(350, popupDim.width);
    popupDim.width = Math.min(600, popupDim.width);
    popupDim.height = Math.max(30, popupDim.height);
    popupDim.height = Math.min(500, popupDim.height); // make sure we fit within our bounds
    popup.setPreferredSize(popupDim);
    
    popupPoint = PelnoviaLAF.getPopupDisplayPoint(popup, relativeComponent);
    popup.show(relativeComponent, popupPoint.x, popupPoint.y);
    MDScrollUtil.addScrolling(new PopupScroller());
    SwingUtilities.invokeLater(new Runnable() { public void run() { thisObj.nextFocus(); }});
  }
  
  /**
   * Moves the scroll pane's vertical bar by whole blocks or units; a negative count scrolls up,
   * and JScrollBar keeps the value within its range.
   */
  private class PopupScroller implements MDScrollable 
  {
    public void scrollBlocks(int numBlocks) {
      JScrollBar sb = scroller.getVerticalScrollBar();
      sb.setValue(sb.getValue() + numBlocks*sb.getBlockIncrement());
    }
    public void scrollUnits(int numUnits) {
      JScrollBar sb = scroller.getVerticalScrollBar();
      sb.setValue(sb.getValue() + numUnits*sb.getUnitIncrement());
    }
    public Component getComponent() { return(popup); }
  }


  
  
}
