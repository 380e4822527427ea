/*
 * Opens a selector popup from a text field when UP or DOWN is pressed with no modifiers, consuming
 * the key event. Each listener is built around one target, either an AccountSelector or a
 * PopupSelector. The other stays null.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Opens the account (or other selector's) popup when the up or down arrow key is pressed
 * without modifiers.
 */
class TextFieldKeyListener extends KeyAdapter {
    private final AccountSelector selector;
    private final PopupSelector popupSelector;

    TextFieldKeyListener(AccountSelector accountSelector) {
        this.selector = accountSelector;
        this.popupSelector = null;
    }

    TextFieldKeyListener(PopupSelector popupSelector) {
        this.selector = null;
        this.popupSelector = popupSelector;
    }

    /**
     * Each constructor sets exactly one target, so popupSelector is non-null whenever selector is
     * null.
     */
    private void openPopup() {
        if (selector != null) selector.selectorButtonPressed();
        else popupSelector.selectorButtonPressed();
    }

    public void keyPressed(KeyEvent evt) {
        int keyCode=evt.getKeyCode();
        // A modifier check of zero means Shift, Ctrl, Alt or similar keys leave the arrow alone.
        // Consuming marks the event as handled for later listeners.
        if (keyCode==KeyEvent.VK_UP && evt.getModifiers()==0) {
            evt.consume();
            openPopup();
        } else if (keyCode==KeyEvent.VK_DOWN && evt.getModifiers()==0) {
            evt.consume();
            openPopup();
        }
    }
}
