package com.pelnovia.awt.ticker;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * an item for the ticker
 */
public class TextTickerItem extends TickerItem {

    private String text1 = null;
    private String text2 = null;

    public TextTickerItem(String text) {
        this(text, null);
    }

    public TextTickerItem(String text1, String text2) {
        this.text1 = text1;
        this.text2 = text2;
    }

    /**
     * render the ticker item given the dimension constraints.  Render
     * should use the shorter dimension as an indication as to how tall/wide
     * the item should be rendered; and the longer dimension as the maximum
     * length the item should be.
     */
    public int render(Graphics g, int x, int y, boolean horizontal, int size) {
        // Draws on a white background with black text. Horizontally it returns the width used,
        // vertically the height used.
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.white);
        if (horizontal) {
            // Width is 10, plus text1, plus 10 and text2 when present. For example, 40 px and 30
            // px give 90.
            int width = 10;
            // Baseline sits one font line below y, less the maximum descent.
            int root = y + fm.getHeight() - fm.getMaxDescent();
            if (text1 != null) {
                width += fm.stringWidth(text1);
            }
            if (text2 != null) {
                width += 10 + fm.stringWidth(text2);
            }

            // fill
            g.fillRect(x, y, width, size);

            // render text
            g.setColor(Color.black);
            if (text1 != null) {
                g.drawString(text1, x + 5, root);
                // With text1 of 40 px, text2 starts at x + 55, after its own 10 px gap.
                x += 5 + fm.stringWidth(text1);
            }
            if (text2 != null) {
                x += 10;
                g.drawString(text2, x, root);
            }
            return width;
        } else {
            // Two font lines tall. Text is drawn on the lower line.
            int height = fm.getHeight() * 2;

            g.fillRect(x, y, size, height);

            g.setColor(Color.black);
            if (text1 != null) {
                if (text2 == null) {
                    g.drawString(text1,
                            x + size / 2 - fm.stringWidth(text1) / 2,
                            y + height - fm.getMaxDescent());
                } else {
                    // text1 is right-aligned to end 5 px left of center, and text2 starts 5 px
                    // right of center.
                    g.drawString(text1,
                            x + size / 2 - fm.stringWidth(text1) - 5,
                            y + height - fm.getMaxDescent());
                    g.drawString(text2,
                            x + size / 2 + 5,
                            y + height - fm.getMaxDescent());
                }
            }

            // done
            return height;
        }
    }
}
