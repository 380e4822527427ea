package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Accepts the entry selected in a PopupSelector's popup list when it is clicked.
 */
class PopupListMouseListener extends MouseAdapter {
  private final PopupSelector selector;

  PopupListMouseListener(PopupSelector selector) {
    this.selector = selector;
  }

  public void mouseClicked(MouseEvent e) {
    e.consume();
    selector.acceptPopupSelection();
  }
}
