package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Paints a transaction's information for the reconciler: date, check number,
 * description, cleared status and amount.  The getPreferredSize() call will
 * return either one- or two-line height based upon the boolean flag that is
 * passed in in the constructor.
 *
 */
public final class RecTxnRenderer extends AbstractTxnRenderer {

	/**
	 * Uses a white background for both colors taken by the other constructor.
	 */
	public RecTxnRenderer(PelnoviaGUI mdGUI, RootAccount root, boolean twoLines,
		TransactionSortListener sortListener ) {
		
		this(mdGUI, root, twoLines, Color.white, sortListener );
	}

	public RecTxnRenderer(PelnoviaGUI mdGUI, RootAccount root, boolean twoLines,
		Color bgColor, TransactionSortListener sortListener ) {
		
		// The same color is passed twice, so both background arguments of the superclass get one
		// value.
		super(mdGUI, root, twoLines, bgColor, bgColor, "gui.reconciler_column_widths",
			sortListener);
		init();
	}

	protected String[] getFirstRowLabels() {
		return(new String[] { "table_column_date", "table_column_checknum",
			"table_column_description", "table_column_clearedchar", "table_column_amount",
			});
	}

	protected String[] getSecondRowLabels() {
		// The second row has no label in any of the five columns.
		return(new String[] { null, null, null, null, null });
	}

	public final Dimension getPreferredSize() {
		// The width is always 200. The height is one row, or two rows in two-line mode.
		return new Dimension(200, (twoLines ? (rowHeight * 2) : rowHeight));
	}

	protected int[] getPreferredFieldWidths(FontMetrics metrics, int totalWidth) {
		// The check number and amount columns each get an even share of the width, capped at the
		// width of the sample string. For example, with 500 pixels over 5 columns the cap is 100.
		int w = Math.min(totalWidth / getColumnCount(), metrics.stringWidth("800000000"));
		int[] fieldWidths = new int[getColumnCount()];
		fieldWidths[0] = Math.min(totalWidth / getColumnCount(), metrics.stringWidth("88-88-8888"));
		fieldWidths[1] = w;
		// The cleared-status column is a fixed 15 pixels. If the other three measure 80 each in a
		// width of 500, the description gets 500 - 255 = 245.
		fieldWidths[3] = 15;
		fieldWidths[4] = w;
		// the description gets whatever width is left over
		fieldWidths[2] = totalWidth - (fieldWidths[4] + fieldWidths[0] + fieldWidths[3] +
			fieldWidths[1]);
		return fieldWidths;
	}

	protected final int getColumnCount() {
		return 5;
	}

	protected final int getSizeableColumn() {
		return 2;
	}

	protected final void paintTransaction(Graphics g) {	
		AbstractTxn atxn = transaction;
		CurrencyType curr = atxn.getAccount().getCurrencyType();

		Shape clip = g.getClip();
		
		paintDate(g, clip, row1Headers[0], atxn.getDateInt());
		String checkNum = atxn.getCheckNumber();
		// with no check number of its own, show the other side's number in brackets
		if(checkNum.length() == 0 && atxn.getOtherTxnCount()==1) {
			checkNum = atxn.getOtherTxn(0).getCheckNumber();
			if(checkNum.length() > 0) {
				checkNum = "["+checkNum+"]";
			}
		}

		paintField(g, clip, row1Headers[1], checkNum, (byte) 1 );
		paintField(g, clip, row1Headers[2], atxn.getDescription(), (byte) 1);
		drawClearedStatus(g, clip, row1Headers[3], atxn.getStatus());
		paintField(g, clip, row1Headers[4], curr.formatSemiFancy(atxn.getValue(),dec), (byte) 0);
	}

	/**
	 * Model column ids are not contiguous. Both 12 and 4 show in the cleared column. Any id not
	 * listed returns -1, meaning it is not shown here.
	 */
	protected final int columnModelToView(int i) {
		switch(i) {
			case 0: return(0);  // date
			case 9: return(1);  // check num	
			case 2: return(2);  // description
			case 12:
			case 4: return(3);  // cleared char column
			case 3: return(4);  // amount
			default: return(-1);
		}
	}

	/**
	 * This is the inverse of columnModelToView, except that view column 3 always maps back to 4,
	 * never 12.
	 */
	protected final int columnViewToModel(int i) {
		switch(i) {
			case 0: return(0);  // date
			case 1: return(9);  // checknum
			case 2: return(2);  // description
			case 3: return(4);  // status
			case 4: return(3);  // amount
			default: return(-1);
		}
	}
}
