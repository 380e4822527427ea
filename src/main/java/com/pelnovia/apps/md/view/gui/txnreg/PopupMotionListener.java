package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Selects the entry of the account popup list under the mouse pointer.
 */
class PopupMotionListener extends MouseMotionAdapter {
    private final AccountSelector selector;

    PopupMotionListener(final AccountSelector accountSelector) {
        selector = accountSelector;
    }

    /**
     * Moving the pointer moves the selection, so a click or ENTER takes the entry under it. A
     * negative index means no entry is there.
     */
    public void mouseMoved(MouseEvent e) {
        int idx=selector.acctPopupList.locationToIndex(e.getPoint());
        if (idx>=0) {
            selector.acctPopupList.setSelectedIndex(idx);
        }
    }
}
