package com.pelnovia.awt.ticker;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * an item for the ticker
 */
public class StockTickerItem extends TickerItem {

    /**
     * The same Dimension instances are returned on every call, so a caller that changes one
     * changes later results.
     */
    private Dimension myHorizontalSize = new Dimension(220, 20);
    private Dimension myVerticalSize = new Dimension(25, 100);

    public StockTickerItem( String symbol, float value ) {
    }

    /**
     * Fixed sizes per orientation: 220x20 horizontal, 25x100 vertical.
     */
    public Dimension getTickerSize(boolean horizontal) {
        if (horizontal) {
            return myHorizontalSize;
        } else {
            return myVerticalSize;
        }
    }

    /**
     * render the ticker item given the dimension constraints.  Render
     * should use the shorter dimension as an indication as to how tall/wide
     * the item should be rendered; and the longer dimension as the maximum
     * length the item should be.
     */
    public int render(Graphics g, int x, int y, boolean horizontal, int size) {
        int width;
        int height;
        if (horizontal) {
            width = 1024;
            height = size;
        } else {
            width = size;
            height = 1024;
        }

        FontMetrics fm = g.getFontMetrics();
        return 0;
    }
}
