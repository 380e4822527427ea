package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Accepts the entry selected in a PopupSelector's popup list when ENTER is pressed.
 */
class PopupListKeyListener extends KeyAdapter {
  private final PopupSelector selector;

  PopupListKeyListener(PopupSelector selector) {
    this.selector = selector;
  }

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      e.consume();
      selector.acceptPopupSelection();
    }
  }
}
