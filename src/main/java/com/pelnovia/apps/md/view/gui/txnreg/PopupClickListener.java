package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Accepts the entry selected in the account popup list when it is clicked.
 */
class PopupClickListener extends MouseAdapter {
    private final AccountSelector selector;

    PopupClickListener (final AccountSelector accountSelector) {
        selector = accountSelector;
    }

    /**
     * A single click accepts; consuming it keeps the list from handling the click further.
     */
    public void mouseClicked(MouseEvent e) {
        e.consume();
        selector.acceptPopupSelection();
    }
}
