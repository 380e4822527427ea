/*
 * Paints the owning selector's nullEntryLabel as a light-gray hint over the label. Normal label
 * painting runs first, and the hint is drawn on top only when a hint is set, the label lacks focus
 * and its text is blank.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * A {@link JLabel} that draws the selector's {@code nullEntryLabel}
 * in light gray while it is empty and not focused.
 */
class NullEntryLabel extends JLabel {
    /**
     * Read on every paint, so a change to the selector's nullEntryLabel shows at the next repaint.
     */
    private final AccountSelector selector;

    NullEntryLabel(AccountSelector selector, String s, int position) {
        super(s, position);
        this.selector = selector;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (selector.nullEntryLabel == null) {
            return;
        }
        if (hasFocus()) {
            return;
        }
        // Whitespace-only text counts as empty, so a label of " " still shows the hint.
        if (getText().trim().length()>0) {
            return;
        }

        g.setColor(Color.lightGray);
        int xshift=0;
        int yshift=0;
        Insets margins=getInsets();
        if (margins!=null) {
            xshift+=margins.left;
            yshift+=margins.bottom;
        }
        // The baseline sits above the bottom inset and the font descent: height 20, descent 4 and
        // bottom inset 2 give y = 14.
        g.drawString(selector.nullEntryLabel, margins.left,
                     getHeight()-g.getFontMetrics().getDescent()-yshift);
        g.setColor(Color.black);
    }
}
