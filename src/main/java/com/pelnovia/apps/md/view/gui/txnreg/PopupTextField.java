package com.pelnovia.apps.md.view.gui.txnreg;

import javax.swing.JTextField;

/**
 * The text field of a PopupSelector, in which the user types the start of an item's name.
 */
class PopupTextField extends JTextField {
  private final PopupSelector selector;

  PopupTextField(PopupSelector selector) {
    super();
    this.selector = selector;
  }

  /** The selector this field belongs to. */
  PopupSelector getSelector() {
    return selector;
  }
}
