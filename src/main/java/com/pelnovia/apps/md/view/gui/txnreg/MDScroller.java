package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * <p>Title: MDScroller</p>
 * <p>Description: Scroller implementation for scrolling the register display
 */

public class MDScroller implements MouseWheelListener {
  
  private MDScrollable scrollable = null;

  // method to set up the listener for this instance
  public void init(MDScrollable scrollable) {
    this.scrollable = scrollable;
    // Registers this scroller on the component. init must run before any wheel event, and calling
    // it twice adds the listener twice.
    this.scrollable.getComponent().addMouseWheelListener(this);
  }
  
  public void mouseWheelMoved(MouseWheelEvent evt) {
    // Other scroll types are ignored. The rotation sign gives the direction, negative being up.
    switch (evt.getScrollType()) {
      case MouseWheelEvent.WHEEL_UNIT_SCROLL:
        scrollable.scrollUnits(evt.getWheelRotation());
        break;
      case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
        scrollable.scrollBlocks(evt.getWheelRotation());
        break;
    }
  }

}
