/*
 * Renders one investment-account transaction as a six-column row of date, action, cleared mark,
 * shares, price and amount, and translates between these view columns and model column numbers.
 * preferencesUpdated loads the localized action labels, getActionStr picks one from the parent
 * transaction's InvestTxnType, and paintTransaction draws every cell from the inherited
 * transaction field. getPreferredFieldWidths fixes five widths and gives the rest of the row to
 * the action column.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

public final class SecurityTxnRenderer extends AbstractTxnRenderer {
    /**
     * Each action label is the empty string until preferencesUpdated runs, and getActionStr
     * returns whatever these fields hold at paint time.
     */
    private String ACTION_XFR_SELL = "";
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


    /**
     * Delegates with cyan and white as the two row colors.
     */
    public SecurityTxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAccount, boolean showTwoLines, TransactionSortListener sortListener) {
        this(mdGUI, rootAccount, showTwoLines, Color.cyan, Color.white, sortListener);
    }

    public SecurityTxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAccount, boolean showTwoLines, Color color1,
                               Color color2, TransactionSortListener sortListener) {
        super(mdGUI, rootAccount, showTwoLines, color1, color2, "gui.security_txn_column_widths", sortListener);
        init();
    }

    public Dimension getPreferredSize() {
        // The width is a fixed 200, and the height is one row, or two rows when twoLines is set.
        return new Dimension(200, twoLines ? (rowHeight * 2) : rowHeight);
    }

    public void preferencesUpdated() {
        super.preferencesUpdated();
        // set the strings
        ACTION_XFR_SELL = mdGUI.getStr("sec_xfrsell_txn");
        // Every label is re-read on each call, so rows painted afterwards use the current strings.
        ACTION_XFR_BUY = mdGUI.getStr("sec_xfrbuy_txn");
        ACTION_SELL = mdGUI.getStr("sec_sell_txn");
        ACTION_BUY = mdGUI.getStr("sec_buy_txn");
        ACTION_COVER = mdGUI.getStr("sec_cover_txn");
        ACTION_SHORT = mdGUI.getStr("sec_short_txn");
        ACTION_BANK_OUT = mdGUI.getStr("sec_xfrout_txn");
        ACTION_BANK_IN = mdGUI.getStr("sec_xfrin_txn");
        ACTION_DIVIDEND = mdGUI.getStr("sec_divdnd_txn");
        ACTION_DIVIDENDXFR = mdGUI.getStr("sec_xfrdivdnd_txn");
        ACTION_MISC_INC = mdGUI.getStr("sec_miscinc_txn");
        ACTION_MISC_EXP = mdGUI.getStr("sec_miscexp_txn");
    }

    protected String[] getFirstRowLabels() {
        return new String[] {"table_column_date", "table_column_action", "table_column_clearedchar",
                "table_column_shares", "table_column_price", "table_column_amount"};
    }

    protected String[] getSecondRowLabels() {
        // There is one null per column, so the second line has no header text.
        return new String[] {null, null, null, null, null, null};
    }

    protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
        // The width is capped at one sixth of the row (integer division), for example min(600 / 6,
        // width of the sample digits) = 100 when the digits are wider.
        int currencyWidth = Math.min((rowWidth / getColumnCount()), fm.stringWidth("800000000000000"));
        int[] cols = new int[getColumnCount()];

        cols[0] = Math.min((rowWidth / getColumnCount()), fm.stringWidth("88-88-8888__"));
        cols[2] = 15;
        cols[3] = currencyWidth;
        cols[4] = currencyWidth;
        cols[5] = currencyWidth;
        // The action column takes the remainder, for example 600 - (80 + 15 + 100 + 100 + 100) =
        // 205. Because the other four computed columns are each capped at rowWidth / 6, this is at
        // least about rowWidth / 3 - 15.
        cols[1] = rowWidth - (cols[0] + cols[2] + cols[3] + cols[4] + cols[5]);

        return cols;
    }

    protected final int getColumnCount() {
        return 6;
    }

    protected final int getSizeableColumn() {
        return 1;
    }

    final private String getActionStr(InvestTxnType txnType, AbstractTxn txn) {
        switch (txnType) {
            case BUY:
                return ACTION_BUY;
            case SELL:
                return ACTION_SELL;
            case SHORT:
                return ACTION_SHORT;
            case COVER:
                return ACTION_COVER;
            case BUY_XFER:
                return ACTION_XFR_BUY;
            case SELL_XFER:
                return ACTION_XFR_SELL;
            case DIVIDEND:
                return ACTION_DIVIDEND;
            case DIVIDENDXFR:
                return ACTION_DIVIDENDXFR;
            case MISCINC:
                return ACTION_MISC_INC;
            case MISCEXP:
                return ACTION_MISC_EXP;
            // Every InvestTxnType not listed above ends here. A negative value gives the outgoing
            // bank label, and zero or a positive value gives the incoming one.
            default:
                // it's either a bank deposit or withdrawal...it can only be one of those
                return (txn.getValue() < 0L) ? ACTION_BANK_OUT : ACTION_BANK_IN;
        }
    }

    protected final void paintTransaction(Graphics g) {
        AbstractTxn atxn = transaction;
        CurrencyType curr = atxn.getAccount().getCurrencyType();
        Shape c = g.getClip();

        // row1Headers supplies each cell's position, and the clip is passed along with it to every
        // paint helper.
        paintDate(g, c, row1Headers[0], atxn.getDateInt());

        // The action comes from the parent transaction's type, even when the row shows a split.
        String desc = getActionStr(TxnUtil.getInvestTxnType(atxn.getParentTxn()), atxn);

        // the action
        paintField(g, c, row1Headers[1], desc, (byte) 1);

        // the cleared status
        drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());

        // the share amount
        paintField(g, c, row1Headers[3], curr.formatSemiFancy(Math.abs(atxn.getValue()), dec), (byte) 0);

        // The class is compared exactly, so a subclass of ParentTxn or SplitTxn gets neither a
        // price nor an amount.
        if (atxn.getClass() == ParentTxn.class) {
            ParentTxn ptxn = (ParentTxn) atxn;
            SplitTxn stockTxn = TxnUtil.getSecurityPart(ptxn);
            CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType();
            // The rate is converted between this account's currency and the security split's
            // currency. The result is then inverted to give the displayed price.
            double price = CurrencyTable.getUserRate(curr, stockCurr, stockTxn.getRate());
            if (price != 0) {
                // For example, a rate of 0.04 is shown as a price of 25. A zero rate stays 0
                // rather than becoming Infinity.
                price = 1 / price;
            }
            paintField(g, c, row1Headers[4], StringUtils.formatShortRate(price, dec), (byte) 0);
        } else if (atxn.getClass() == SplitTxn.class) {
            SplitTxn stockTxn = (SplitTxn) atxn;
            CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType();
            // For a split, the first currency is the parent's account currency, not the split's
            // own.
            double price = CurrencyTable.getUserRate(atxn.getParentTxn().getAccount().getCurrencyType(), stockCurr, stockTxn.getRate());
            if (price != 0) {
                price = 1 / price;
            }
            paintField(g, c, row1Headers[4], StringUtils.formatShortRate(price, dec), (byte) 0);
        }

        // The amount column is filled only for splits, using the parent account's currency and the
        // unsigned parent amount. A ParentTxn row leaves it blank.
        if (atxn.getClass() == SplitTxn.class) {
            SplitTxn stxn = (SplitTxn) atxn;
            paintField(g, c, row1Headers[5], stxn.getParentTxn().getAccount().getCurrencyType().formatSemiFancy(Math.abs(stxn.getParentAmount()), dec), (byte) 0);
        }
    }

    /**
     * Model column 12 maps to view column 2 and model column 4 to view column 3. Any model column
     * not listed returns -1.
     */
    protected final int columnModelToView(int col) {
        // Besides the cases in the Javadoc, model 0 maps to view 0, model 10 to view 1, and model
        // 3 to view 3.
        switch (col) {
            case 0: // date
                return 0;
            case 3: // amount xfrd
                return 3;
            case 12: // cleared flag
                return 2;
            case 4: // number of shares
                return 3;
            case 10: // description
                return 1;
            default:
                return -1;
        }
    }

    protected final int columnViewToModel(int col) {
        // View columns 4 and 5 both map to model 3. View 2 (cleared) and anything unlisted return
        // -1.
        switch (col) {
            case 0: // date
                return 0;
            case 1: // description
                return 10;
            case 3: // number of shares
                return 4;
            case 4: // price
            case 5: // amount xfrd
                return 3;
            default:
                return -1;
        }
    }
}
