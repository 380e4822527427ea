/*
 * Text field that shows the selector's nullEntryLabel as a gray hint while empty and unfocused.
 * Focus gains and losses trigger a repaint, and paintComponent then decides whether to draw the
 * hint. It checks the label, then focus, then the trimmed text, and draws the hint only when all
 * three allow it.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A {@link JTextField} that draws the selector's {@code nullEntryLabel}
 * in light gray while it is empty and not focused.
 */
class NullEntryTextField extends JTextField {
    private final AccountSelector selector;

    NullEntryTextField(AccountSelector selector) {
        this.selector = selector;
    }

    /**
     * Gaining or losing focus changes whether the hint should appear, so the field is repainted.
     * The event is still passed to super so normal focus handling runs.
     */
    protected void processFocusEvent(FocusEvent evt) {
        if (selector.nullEntryLabel!=null) {
            switch(evt.getID()) {
                case FocusEvent.FOCUS_GAINED:
                case FocusEvent.FOCUS_LOST:
                    repaint();
                    break;
            }
        }
        super.processFocusEvent(evt);
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (selector.nullEntryLabel == null) {
            return;
        }
        if (hasFocus()) {
            return;
        }
        // Whitespace-only text counts as empty, so the hint still shows.
        if (getText().trim().length()>0) {
            return;
        }

        g.setColor(Color.lightGray);
        int xshift=0;
        int yshift=0;
        // The bottom margin and the bottom inset are added together into yshift, which lifts the
        // baseline.
        Insets margins=getMargin();
        if (margins!=null) {
            xshift+=margins.left;
            yshift+=margins.bottom;
        }
        margins=getInsets();
        if (margins!=null) {
            xshift+=margins.left;
            yshift+=margins.bottom;
        }
        // With margin bottom 2, inset bottom 3, height 24 and descent 5, yshift is 5 and the
        // baseline is 24 - 5 - 5 = 14.
        g.drawString(selector.nullEntryLabel, margins.left,
                     getHeight()-g.getFontMetrics().getDescent()-yshift);
        g.setColor(Color.black);
    }
}
