package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Accepts the entry selected in the account popup list when ENTER is pressed.
 */
class PopupKeyListener extends KeyAdapter {
    private final AccountSelector selector;

    PopupKeyListener(final AccountSelector accountSelector) {
         selector = accountSelector;
    }

    public void keyPressed(KeyEvent e) {
        // Only ENTER is consumed; arrow keys and other keys reach the JList for its own
        // navigation.
        switch(e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
            {
                e.consume();
                selector.acceptPopupSelection();
            }
            break;

            default:
        }
    }
}
