package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints register rows: striped or selected backgrounds, optional future-date highlight, cell
 * dividers and a bottom rule.
 */
public class TxnDecorator {
    protected PelnoviaGUI mdGUI;
    protected MDColors colors;

    /** Called lazily from paintBackground if not yet initialized */
    public void initialize(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        colors = mdGUI.getColors();
    }
    
    // this logic ensures the date is only retrieved every minute so that we don't waste CPU 
    private static long initTime = 0;
    /**
     * Shared by all decorators; today is refreshed at most once per 60000 ms, so it can lag up to
     * a minute after midnight.
     */
    private static int today = 0;
    
	/** can be used to decide whether to highlight future rows */
	protected boolean isDateInFuture(int txnDate) {
		// we want to determine the stripped date to see if this is a future transaction
		if (initTime<=0 || (initTime+60000L<System.currentTimeMillis())) {
			initTime = System.currentTimeMillis();
			today = Util.getStrippedDateInt();
		}
		// Strictly greater: a transaction dated today is not in the future.
		return txnDate>today;		
	}

	/** @return the foreground color for this txn */
    public Color getForegroundColor(TxnWrapper txn) {
        return txn.isSelected ? colors.registerSelectedFG : colors.defaultTextForeground;
    }

    public void paintBackground(TxnRegisterType regType, Graphics g, RegisterInfo info,
            final Rectangle rect, int numRows, TxnWrapper txn) {
        if(colors == null || mdGUI == null) initialize(regType.mdGUI);
        Color 
           color1 = colors.register1,
           color2 = colors.register2;
        // check if this is a future transaction, optionally highlight if it is
		if (txn.txn!=null && 
				isDateInFuture(txn.txn.getDateInt()) &&
				regType.getHighlightsFutureTxns()) {
			color1 = colors.futureTxnBG;
			color2 = colors.futureTxn2BG;
		}
        if(txn.isSelected) {
            if(txn.isFocused) {
                g.setColor(colors.registerSelectedBG);
            } else {
                g.setColor(colors.registerUnfocusedSelectedBG);
            }
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        } else {
            if(numRows > 1) {
                // Multi-row transactions split top and bottom colors; an odd height 41 gives 20
                // and 21 pixels.
                int halfH = rect.height / 2;
                g.setColor(color1);
                g.fillRect(rect.x, rect.y, rect.width, halfH);
                g.setColor(color2);
                g.fillRect(rect.x, rect.y + halfH, rect.width, rect.height - halfH);
            } else {
                // alternate the background color by row
                g.setColor((txn.row % 2 == 0) ? color1 : color2);
                g.fillRect(rect.x, rect.y, rect.width, rect.height);
            }
        }
    }

    public void paintForeground(TxnRegisterType regType, Graphics g, RegisterInfo info,
            final Rectangle rect, int numRows, TxnWrapper txnw) {
        Rectangle[] rowRectangles = info.rowRectangles;
        g.setColor(Color.white);

        // draw the dividers between cells
        for(int i = rowRectangles.length - 1; i > 0; i--) {
            g.drawLine(rect.x + rowRectangles[i].x, rect.y + 0,
                    rect.x + rowRectangles[i].x, rect.y + rect.height);
        }
        
        g.setColor(colors.registerHorizontalRule);
        // The rule sits on the last pixel row (height - 1) so it stays inside rect.
        g.drawLine(rect.x, rect.y + rect.height - 1,
                rect.x + rect.width, rect.y + rect.height - 1);

    }
}
