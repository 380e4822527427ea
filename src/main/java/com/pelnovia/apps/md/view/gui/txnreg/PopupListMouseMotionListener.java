package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Selects the entry of a PopupSelector's popup list under the mouse pointer.
 */
class PopupListMouseMotionListener extends MouseMotionAdapter {
  private final PopupSelector selector;

  PopupListMouseMotionListener(PopupSelector selector) {
    this.selector = selector;
  }

  public void mouseMoved(MouseEvent e) {
    if (selector.popupList == null) return;
    int idx = selector.popupList.locationToIndex(e.getPoint());
    if (idx >= 0) {
      selector.popupList.setSelectedIndex(idx);
    }
  }
}
