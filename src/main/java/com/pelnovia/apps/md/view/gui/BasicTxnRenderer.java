/*
 * Paints one transaction as a row of seven columns, with an optional second row for tax date, memo
 * and exchange rate. The superclass drives the layout through the label, width, column-count and
 * mapping methods, and calls paintTransaction with the current transaction set in its field. Both
 * constructors finish with init(), so the subclass hooks are in place before setup runs.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 Renderer for AbstractTxn
 */

public final class BasicTxnRenderer extends AbstractTxnRenderer
{
	public BasicTxnRenderer(PelnoviaGUI mdgui, RootAccount root, boolean two, TransactionSortListener tsl)
	{
		// Defaults to cyan and white for the two alternating colours.
		this(mdgui, root, two, Color.cyan, Color.white, tsl);
	}

	public BasicTxnRenderer(PelnoviaGUI mdgui, RootAccount root, boolean two, Color c1, Color c2, TransactionSortListener tsl)
	{
		super(mdgui, root, two, c1, c2, "gui.srch_txn_column_widths", tsl);
		init();
	}

	protected String[] getFirstRowLabels()
	{
		return new String[] {
			"table_column_date",
			"table_column_checknum",
			"table_column_description",
			"table_column_account",
			"table_column_clearedchar",
			"table_column_decrease",
			"table_column_increase"
		};
	}

	protected String[] getSecondRowLabels()
	{
		return new String[] {
			"table_column_taxdate",
			null,
			"table_column_memo",
			"table_column_rate",
			null,
			null,
			null
		};

	}

	public void preferencesUpdated()
	{
		// Color(int) keeps only the low 24 bits, so the default of -1 gives white.
		setColor1(new Color(this.prefs.getIntSetting("gui.txn_list_color1", -1)));
		setColor2(new Color(this.prefs.getIntSetting("gui.txn_list_color2", -1442307)));
	}

	protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth)
	{
		// Each fixed column is capped at an equal share of the row, or at the width of a 12-digit
		// sample string if that is narrower.
		int currencyWidth = Math.min(rowWidth / getColumnCount(), fm.stringWidth("800000000000"));

		int widths[] = new int[getColumnCount()];
		widths[0] = Math.min(rowWidth / getColumnCount(), fm.stringWidth("88-88-8888__"));
		widths[1] = currencyWidth;
		// The cleared-status column always gets a fixed 15 pixels.
		widths[4] = 15;
		widths[5] = currencyWidth;
		widths[6] = currencyWidth;

		int totalStaticWidth = widths[4] + widths[0] + (currencyWidth * 2) + widths[1];
		// The remaining width goes 2:1 to description and account. Example: rowWidth 700, date 90,
		// currency 80 gives static 15+90+160+80=345, leaving 355, so description 236 and account
		// 118. Integer division may drop a pixel, and a narrow row can make both widths negative.
		widths[2] = 2 * (rowWidth - totalStaticWidth) / 3;
		widths[3] = (rowWidth - totalStaticWidth) / 3;
		return widths;
	}

	protected final int getColumnCount()
	{
		return 7;
	}

	protected final int getSizeableColumn()
	{
		return 2;
	}

	protected final void paintTransaction(Graphics gr)
	{
		AbstractTxn atxn = this.transaction;
		CurrencyType curr = atxn.getAccount().getCurrencyType();

		Shape c = gr.getClip();

		paintDate(gr, c, this.row1Headers[0], atxn.getDateInt());

		String checkNum = atxn.getCheckNumber();

		// With no check number of its own and exactly one other side, the other side's number is
		// shown in brackets; "104" becomes "[104]".
		if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1)
		{
			checkNum = atxn.getOtherTxn(0).getCheckNumber();

			if (checkNum.length() > 0)
			{
				checkNum = "[" + checkNum + "]";
			}
		}

		paintField(gr, c, this.row1Headers[1], checkNum, (byte)1);

		paintField(gr, c, this.row1Headers[2], atxn.getDescription(), (byte)1);

		paintAcct(gr, c, this.row1Headers[3], atxn);

		drawClearedStatus(gr, c, this.row1Headers[4], atxn.getStatus());

		long amount = atxn.getValue();

		// The sign picks the column: zero or negative amounts go to the decrease column as
		// positive values, so -2500 shows as 2500 there; positive amounts go to the increase
		// column.
		if (amount <= 0L)
		{
			String value = curr.formatSemiFancy(-amount, this.dec);
			paintField(gr, c, this.row1Headers[5], value, (byte)0);
		} else
		{
			String value = curr.formatSemiFancy(amount, this.dec);
			paintField(gr, c, this.row1Headers[6], value, (byte)0);
		}

		if (this.twoLines)
		{
			// The tax date appears only when it differs from the date, drawn in dark gray, and
			// then the colour is reset to black for the fields that follow.
			if (atxn.getTaxDateInt() != atxn.getDateInt())
			{
				gr.setColor(Color.darkGray);
				paintDate(gr, c, this.row2Headers[0], atxn.getTaxDateInt());
				gr.setColor(Color.black);
			}

			// Checks the exact class rather than using instanceof; every other transaction is cast
			// to SplitTxn.
			if (this.transaction.getClass() == ParentTxn.class)
			{
				ParentTxn ptxn = (ParentTxn)atxn;

				paintField(gr, c, this.row2Headers[2], ptxn.getMemo(), (byte)1);

				// A rate is shown only for a single split whose account uses another currency. Any
				// exception is printed to stderr and the rest of the row still paints.
				if (ptxn.getSplitCount() == 1)
				{
					SplitTxn otxn = ptxn.getSplit(0);
					CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
					if (otherCurr != curr) {
						try {
							double rate = otxn.getRate();
							rate = CurrencyTable.getUserRate(curr, otherCurr, rate);

							paintField(gr, c, this.row2Headers[3], StringUtils.formatRate(rate, this.dec), (byte)1);
						} catch (Exception e) {
							System.err.println("Got exception: " + e);
							e.printStackTrace(System.err);
						}
					}
				}
			} else
			{
				SplitTxn stxn = (SplitTxn)atxn;
				ParentTxn otxn = stxn.getParentTxn();

				paintField(gr, c, this.row2Headers[2], otxn.getMemo(), (byte)1);

				CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
				if (otherCurr != curr) {
					try {
						double rate = stxn.getRate();
						rate = CurrencyTable.getUserRate(curr, otherCurr, rate);

						paintField(gr, c, this.row2Headers[3], StringUtils.formatRate(rate, this.dec), (byte)1);
					} catch (Exception e) {
						System.err.println("Got exception: " + e);
						e.printStackTrace(System.err);
					}
				}
			}
		}
	}

	/**
	 * Model 4 and 12 both map to view 4; unlisted model columns return -1.
	 */
	protected final int columnModelToView(int modelCol)
	{
		switch (modelCol)
		{
		case 0:
			return 0;
		case 2:
			return 2;
		case 3:
			return 5;
		case 4:
			return 4;
		case 12:
			return 4;
		case 5:
			return 3;
		case 9:
			return 1;
		}

		return -1;
	}

	/**
	 * View 5 and 6 both map back to model 3, while model 3 maps forward only to view 5.
	 */
	protected final int columnViewToModel(int viewCol)
	{
		switch (viewCol)
		{
		case 0: return 0;
		case 1: return 9;
		case 2: return 2;
		case 3: return 5;
		case 4: return 4;
		case 5: return 3;
		case 6: return 3;
		}
		return -1;
	}
}
