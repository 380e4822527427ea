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
 * Extension of AbstractTxnRenderer for rendering credit card transactions, with separate charge and payment columns
 */
public final class CCTxnRenderer extends AbstractTxnRenderer {

    /**
     Constructor that includes the PelnoVia GUI object, the root account and the sort listener

     @param mdGUI     instance of the PelnoVia GUI
     @param rootAcct  instance of the RootAccount
     @param twoLines  true to make this a two-line display
     @param sort      the TransactionSortListener instance to notify this of sort changes
     */
    public CCTxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAcct, boolean twoLines, TransactionSortListener sort) {
        // Cyan and white are only initial colours. preferencesUpdated replaces them with the
        // stored list colours.
        this(mdGUI, rootAcct, twoLines, Color.cyan, Color.white, sort);
    }

    /**
     Constructor includes the PelnoVia GUI object, the root account and colors for the alternating rows

     @param mdGUI     instance of the PelnoVia GUI
     @param rootAcct  instance of the RootAccount
     @param twoLines  true to have this draw rows as 2 lines
     @param color1    the initial color for alternating row in the view table
     @param color2    the second color for alternating row in the view table
     @param sort      the TransactionSortListener instance to notify this of sort changes
     */
    public CCTxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAcct, boolean twoLines, Color color1, Color color2, TransactionSortListener sort) {
        // init runs after the superclass is set up with the key under which column widths are
        // stored.
        super(mdGUI, rootAcct, twoLines, color1, color2, "gui.cctxn_column_widths", sort);
        init();
    }

    /**
     * The eight labels match getColumnCount and the row1Headers indexes used in paintTransaction.
     */
    @Override
    protected String[] getFirstRowLabels() {
        // need to set up the column headers...
        return new String[]{
                "table_column_date"
                ,"table_column_checknum"
                ,"table_column_description"
                ,"table_column_account"
                ,"table_column_clearedchar"
                ,"table_column_cc_charge"
                ,"table_column_cc_pmt"
                ,"table_column_balance" };
    }

    @Override
    protected String[] getSecondRowLabels() {
        // A null entry leaves that column without a second-row label.
        return new String[]{
                "table_column_taxdate"
                ,null
                ,"table_column_memo"
                ,"table_column_rate"
                ,null
                ,null
                ,null
                ,null};
    }

    @Override
    public void preferencesUpdated() {
        setColor1(new Color(prefs.getIntSetting("gui.txn_list_color1", 0xFFFFFFFF)));
        setColor2(new Color(prefs.getIntSetting("gui.txn_list_color2", 0xFFE9FDFD)));
    }

    @Override
    protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
        // Currency columns are capped at an eighth of the row. For example, rowWidth 800 caps them
        // at 100.
        int currencyWidth = Math.min(rowWidth / 8, fm.stringWidth("800000000000"));
        int[] cols = new int[getColumnCount()];
        cols[0] = Math.min(rowWidth / 8, fm.stringWidth("88-88-8888__"));   // Date
        cols[1] = currencyWidth;                        // Ch#
        cols[4] = 15;                                   // Status

        // Charge, Payment, and Balance use the width of a currency amount
        cols[5] = currencyWidth;
        cols[6] = currencyWidth;
        cols[7] = currencyWidth;

        // Column 1 also uses currencyWidth, which makes four currency-width columns. What is left
        // is split 2:1 between description and account. With rowWidth 800, date 90 and currency
        // 100, the static width is 15+90+400=505. The remaining 295 gives 196 and 98, and integer
        // division drops 1 pixel.
        int totalStaticWidth = cols[4] + cols[0] + (currencyWidth * 4);
        cols[2] = 2 * (rowWidth - totalStaticWidth) / 3;  // Desc
        cols[3] = (rowWidth - totalStaticWidth) / 3;  // Acct

        return cols;
    }

    @Override
    protected final int getColumnCount() {
        return 8;
    }

    @Override
    protected final int getSizeableColumn() {
        // The description column is the one that absorbs width changes.
        return 2;
    }

    @Override
    protected final void paintTransaction(Graphics g) {
        AbstractTxn atxn = transaction;
        CurrencyType curr = atxn.getAccount().getCurrencyType();
        Shape clip = g.getClip();
        String checkNum = atxn.getCheckNumber();
        // With no own check number and exactly one other side, the other side's number is shown in
        // brackets. A length of 2 means the result is "[]", so the other number was empty too and
        // nothing is shown.
        if (checkNum.length() == 0 && atxn.getOtherTxnCount() == 1) {
            checkNum = "[" + atxn.getOtherTxn(0).getCheckNumber() + "]";
            if (checkNum.length() == 2)
                checkNum = "";
        }
        paintDate(g, clip, row1Headers[0], atxn.getDateInt());
        paintField(g, clip, row1Headers[1], checkNum, (byte) 1);
        paintField(g, clip, row1Headers[2], atxn.getDescription(), (byte) 1);
        paintAcct(g, clip, row1Headers[3], atxn);
        drawClearedStatus(g, clip, row1Headers[4], atxn.getStatus());

        // Zero and negative values go in the charge column, shown as positive. Positive values go
        // in the payment column.
        long amount = atxn.getValue();
        if (amount <= 0)
            paintField(g, clip, row1Headers[5], curr.formatSemiFancy(-amount, dec), (byte) 0);
        else
            paintField(g, clip, row1Headers[6], curr.formatSemiFancy(amount, dec), (byte) 0);

        // A non-negative balance is blue and a negative one is red. The colour is reset to black
        // so later fields are not tinted.
        g.setColor(balance >= 0 ? Color.blue : Color.red);
        paintField(g, clip, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte) 0);
        g.setColor(Color.black);

        if (twoLines) {
            // The tax date is only drawn when it differs from the transaction date.
            if (atxn.getTaxDateInt() != atxn.getDateInt()) {
                g.setColor(Color.darkGray);
                paintDate(g, clip, row2Headers[0], atxn.getTaxDateInt());
                g.setColor(Color.black);
            }
            // A parent transaction shows its own memo. Any other transaction is handled as a split
            // and shows its parent's memo.
            if(transaction.getClass() == ParentTxn.class) {
                ParentTxn ptxn = (ParentTxn) atxn;
                paintField(g, clip, row2Headers[2], ptxn.getMemo(), (byte) 1);

                // A rate is only shown for a single split whose account currency differs. With
                // several splits there is no single rate to show.
                if (ptxn.getSplitCount() == 1) {
                    SplitTxn otxn = ptxn.getSplit(0);
                    CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
                    if (otherCurr != curr) {
                        // A failure to compute the rate is logged, and the row is drawn without it
                        // instead of aborting the paint.
                        try {
                            double rate = otxn.getRate();
                            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
                            paintField(g, clip, row2Headers[3], StringUtils.formatRate(rate, dec), (byte) 1);
                        } catch (Exception e) {
                            System.err.println("Got exception: " + e);
                            e.printStackTrace(System.err);
                        }
                    }
                }
            } else {
                SplitTxn stxn = (SplitTxn) atxn;
                ParentTxn otxn = stxn.getParentTxn();
                paintField(g, clip, row2Headers[2], otxn.getMemo(), (byte) 1);
                CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
                if (otherCurr != curr) {
                    try {
                        double rate = stxn.getRate();
                        rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
                        paintField(g, clip, row2Headers[3], StringUtils.formatRate(rate, dec), (byte) 1);
                    } catch (Exception e) {
                        System.err.println("Got exception: " + e);
                        e.printStackTrace(System.err);
                    }
                }
            }
        }
    }

    /**
     Convert the column from the table model to the view, taking into account the columns of various lengths have been shown or hidden

     @param col the incoming column from the table model
     @return  the corresponding view column for this data master
     */
    protected final int columnModelToView(int col) {
        // Model columns with no view column give -1. Model columns 4 and 12 both land in the
        // status column.
        switch (col) {
            case 0:
                return 0;  // date
            case 2:
                return 2;  // desc
            case 3:
                return 5;  // sum
            case 4:
            case 12:
                return 4;  // status
            case 5:
                return 3;  // acct
            case 9:
                return 1;  // chk#
            default:
                return -1;
        }
    }

    /**
    * Convert the column from the view table into the column used by the model
    *
    * @param col   the column from the view table
    * @return      the corresponding column from the table model
    */
    protected final int columnViewToModel(int col) {
         // View columns 5 and 6, the charge and payment columns, both read model column 3. Balance
         // (7) and anything beyond it give -1.
         switch (col) {
            case 0:
                return 0;
            case 1:
                return 9;
            case 2:
                return 2;
            case 3:
                return 5;  // acct
            case 4:
                return 4;  // status
            case 5:
                return 3;  // sum
            case 6:
                return 3;
            default:
                return -1;
        }
    }
}
