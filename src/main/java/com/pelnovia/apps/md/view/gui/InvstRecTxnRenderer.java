/*
 * Draws one investment transaction as a row of date, description, cleared status and amount in the
 * reconcile window, on top of AbstractTxnRenderer's shared painting helpers. preferencesUpdated
 * fills the action labels from the GUI's string table. For a transaction whose class is exactly
 * ParentTxn, the description is replaced by an action label picked from its investment transaction
 * type; any other transaction shows its stored description. Date, status and amount columns get
 * fixed or capped widths, and the description takes what is left. columnModelToView and
 * columnViewToModel translate column indexes between the two numbering schemes.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Component used to draw a transaction into the reconcile window.
 *
 */
public final class InvstRecTxnRenderer extends AbstractTxnRenderer {

	/**
	 * translatable action strings
	 */
	private String ACTION_XFR_SELL = "";
	/**
	 * Each label stays empty until preferencesUpdated loads it from the string table.
	 */
	private String ACTION_XFR_BUY = "";
	private String ACTION_BUY = "";
	private String ACTION_SELL = "";
	private String ACTION_SHORT = "";
	private String ACTION_COVER = "";
	private String ACTION_BANK_OUT = "";
	private String ACTION_BANK_IN = "";
	private String ACTION_DIVIDEND = "";
	private String ACTION_DIVIDENDXFR = "";
	private String ACTION_MISC_INC = "";
	private String ACTION_MISC_EXP = "";

	public InvstRecTxnRenderer(PelnoviaGUI mdGUI, RootAccount root, boolean twoLines, 
										TransactionSortListener lsnr) {
		// With no colour given, the background is white.
		this(mdGUI, root, twoLines, Color.white, lsnr);

	}
	public InvstRecTxnRenderer(PelnoviaGUI mdGUI, RootAccount root, boolean twoLines, Color bgColor, 
										TransactionSortListener lsnr) {
		super(mdGUI, root, twoLines, bgColor, bgColor, "gui.reconciler_invst_column_widths", lsnr);
		init();
	}

	public void preferencesUpdated() {
		// The superclass refresh runs first, then every label is reloaded so the next paint uses
		// the current strings.
		super.preferencesUpdated();
		ACTION_XFR_SELL = mdGUI.getStr("sec_xfrsell_txn");
		ACTION_XFR_BUY = mdGUI.getStr("sec_xfrbuy_txn");
		ACTION_SELL = mdGUI.getStr("sec_sell_txn");
		ACTION_BUY = mdGUI.getStr("sec_buy_txn");
		ACTION_COVER= mdGUI.getStr("sec_cover_txn");
		ACTION_SHORT = mdGUI.getStr("sec_short_txn");
		ACTION_BANK_OUT = mdGUI.getStr("sec_xfrout_txn");
		ACTION_BANK_IN = mdGUI.getStr("sec_xfrin_txn");
		ACTION_DIVIDEND = mdGUI.getStr("sec_divdnd_txn");
		ACTION_DIVIDENDXFR = mdGUI.getStr("sec_xfrdivdnd_txn");
		ACTION_MISC_INC = mdGUI.getStr("sec_miscinc_txn");
		ACTION_MISC_EXP = mdGUI.getStr("sec_miscexp_txn");
	}

	private final String getActionStr(int actionCode, AbstractTxn txn) {
		String action;
		long   value;
		// Codes 0 to 3 and 5 to 10 map to fixed labels; any other code, 4 included, takes the
		// default branch, which decides by the sign of the transaction value. For example, code 4
		// with value -2500 gives the transfer-out label.
		switch (actionCode) {
			default:
				value = txn.getValue();
				if (value < 0) {
					action = ACTION_BANK_OUT;
				} else if (value > 0) {
					action = ACTION_BANK_IN;
				} else {
					// check the transfer status
					SplitTxn xfr = TxnUtil.getXfrPart(txn.getParentTxn());
					if (xfr != null) {
						if ((value = xfr.getParentAmount()) < 0) {
							action = ACTION_BANK_OUT;
						} else if (value > 0) {
							action = ACTION_BANK_IN;
						} else {
							action = "";
						}
					} else {
						action = "";
					}
				}
				break;
			case 0:
				action = ACTION_BUY;
				break;
			case 1:
				action = ACTION_SELL;
				break;
			case 6:
				action = ACTION_SHORT;
				break;
			case 7:
				action = ACTION_COVER;
				break;
			case 2:
				action = ACTION_XFR_BUY;
				break;
			case 3:
				action = ACTION_XFR_SELL;
				break;
			case 5:
				action = ACTION_DIVIDEND;
				break;
			case 8:
				action = ACTION_DIVIDENDXFR;
				break;
			case 9:
				action = ACTION_MISC_INC;
				break;
			case 10:
				action = ACTION_MISC_EXP;
				break;
		}
		return action;
	}

	protected String[] getFirstRowLabels() {
		return new String[] { 
			"table_column_date", 
			"table_column_description", 
			"table_column_clearedchar", 
			"table_column_amount" 
		};
	}

	protected String[] getSecondRowLabels() {
		return new String[] { null, null, null, null };
	}

	public final Dimension getPreferredSize() {
		// Width is fixed at 200; height is one row, or two when twoLines is set.
		return new Dimension(200, (twoLines ? (2 * rowHeight) : rowHeight));
	}
	
	protected int[] getPreferredFieldWidths( final FontMetrics fm, 
					    	final int					rowWidth ) 
	{
		// The amount column is the narrower of a quarter of the row and the width of "800000000";
		// with rowWidth 400 and a string width of 60 it gets 60, and with rowWidth 160 it gets 40.
		final int	 		preferredAmtWidth = Math.min( rowWidth / getColumnCount(),
		                                 fm.stringWidth( "800000000" ) );

		int[] cols = new int[ getColumnCount() ];
		cols[ 0 ] = Math.min( rowWidth / getColumnCount(), 
			fm.stringWidth( "88-88-8888" ) );
		// The cleared-status column is always 15 pixels.
		cols[ 2 ] = 15;
		cols[ 3 ] = preferredAmtWidth;
		// The description gets the remainder; rowWidth 400 with date 70, status 15 and amount 60
		// leaves 255.
		cols[ 1 ] = rowWidth - ( cols[ 3 ] + cols[ 0 ] + cols[ 2 ] );
		return cols;
	}
	
	protected final int getColumnCount() {
		return 4;
	}

	protected final int getSizeableColumn() {
		return 1; // description
	}

	protected final void paintTransaction(Graphics g) {
		AbstractTxn atxn = this.transaction;
		CurrencyType curr = atxn.getAccount().getCurrencyType();
		Shape c = g.getClip();
		// draw the date
		AbstractTxnRenderer.paintDate(g, c, row1Headers[0], atxn.getDateInt());
		// draw the description
		String checkNumber = atxn.getCheckNumber();
		// An empty check number is borrowed from the only other transaction when there is exactly
		// one, in brackets, so "1042" shows as "[1042]"; otherwise it stays empty.
		if (checkNumber.length() == 0) {
			if (atxn.getOtherTxnCount() == 1) {
				checkNumber = atxn.getOtherTxn(0).getCheckNumber();
				if (checkNumber.length() > 0) {
					checkNumber = new StringBuffer().append("[").append(checkNumber).append("]").toString();
				}
			}
		}
		String desc = atxn.getDescription();
		// If the transaction is a parent transaction, intuit action to be displayed
		if (atxn.getClass() == ParentTxn.class) {
			desc = getActionStr(TxnUtil.getInvstTxnType(atxn.getParentTxn()),
										atxn);
		}
		AbstractTxnRenderer.paintField(g, c, row1Headers[1], desc, (byte) 1);
		
		// draw the cleared status
		drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());
		// draw the amount
		AbstractTxnRenderer.paintField(g, c, row1Headers[3],
			curr.formatSemiFancy(atxn.getValue(), dec), (byte) 0);
	}

	protected final int columnModelToView(int col) {
		int view;
		// Model 0 and 2 keep their index, 3 becomes 4, 4 and 12 both become 3, and anything else
		// gives -1.
		switch (col) {
			case 0:
				view = 0;
				break;
			case 2:
				view = 2;
				break;
			case 3:
				view = 4;
				break;
			case 4:
			case 12:
				view = 3;
				break;
			default:
				view = -1;
				break;
		}
		return view;
	}

	protected final int columnViewToModel(int col) {
		int model;
		// View 0 and 2 keep their index, 3 and 4 swap, and anything else, including description
		// column 1, gives -1.
		switch (col) {
			case 0:
				model = 0;
				break;
			case 2:
				model = 2;
				break;
			case 3:
				model = 4;
				break;
			case 4:
				model = 3;
				break;
			default:
				model = -1;
				break;
		}
		return model;
	}
}
