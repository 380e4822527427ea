/*
 * Paints one investment-register row across eight columns, on one line or two, for either a whole
 * investment transaction or one of its splits. paintTransaction checks the row's exact class: for
 * a ParentTxn it gets a type code from TxnUtil.getInvstTxnType, and that code picks the action
 * label and decides whether shares, price, commission and reinvested amount appear. A SplitTxn row
 * always gets a bank out or bank in label and its parent's account and description. The action
 * labels start empty and are filled from mdGUI by preferencesUpdated. getPreferredFieldWidths lays
 * out the columns that the row1Headers and row2Headers indexes point into.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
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

/** An object which knows how to paint an investing transaction.
 */
public final class InvestTxnRenderer extends AbstractTxnRenderer {
  /**
   * Localized action labels, indexed by getActionStr through the type code; each is an empty
   * string until preferencesUpdated loads it.
   */
  private String ACTION_XFR_SELL = "", ACTION_XFR_BUY = "", ACTION_BUY = "",
      ACTION_SELL = "", ACTION_SHORT = "", ACTION_COVER = "", ACTION_BANK_OUT = "",
      ACTION_BANK_IN = "", ACTION_DIVIDEND = "", ACTION_DIVIDENDXFR = "",
      ACTION_MISC_INC = "", ACTION_MISC_EXP = "";

  public InvestTxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAcct,
      boolean twoLines, TransactionSortListener parentList) {
    this(mdGUI, rootAcct, twoLines, Color.cyan, Color.white, parentList);
  }

  public InvestTxnRenderer(PelnoviaGUI mdGUI, RootAccount rootAcct, boolean twoLines,
      Color selectedBackgroundColor, Color selectedForegroundColor, TransactionSortListener parentList) {
    super(mdGUI, rootAcct, twoLines, selectedBackgroundColor, selectedForegroundColor, "gui.invst_txn_column_widths", parentList);
    init();
  }

  protected String[] getFirstRowLabels() {
    // Header keys for the eight first-line columns, in view-column order; getPreferredFieldWidths
    // and paintTransaction index the same positions.
    return new String[] {"table_column_date", "table_column_action",
        "table_column_account", "table_column_clearedchar", "table_column_shares",
        "table_column_price", "table_column_amount", "table_column_balance"};
  }

  protected String[] getSecondRowLabels() {
    // Second-line header keys aligned by position with the first line; a null means that column
    // has nothing on the second line.
    return new String[] {null, null, "table_column_description", null, "sec_commission",
        null, "reinvested", null};
  }

  public Dimension getPreferredSize() {
    // Width is fixed at 500; height doubles when the row shows its second line.
    return new Dimension(500, twoLines ? rowHeight * 2 : rowHeight);
  }

  public void preferencesUpdated() {
    super.preferencesUpdated();

    ACTION_XFR_SELL = mdGUI.getStr("sec_xfrsell_txn");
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

  protected int[] getPreferredFieldWidths(FontMetrics fontMetrics, int rowWidth) {
    // Each numeric column is the width of the sample string, capped at an equal eighth of the row;
    // with rowWidth 800 the cap is 100.
    int currencyWidth = Math.min(rowWidth/getColumnCount(), fontMetrics.stringWidth("800000000000"));
    int cols[] = new int[getColumnCount()];

    cols[0] = Math.min(rowWidth/getColumnCount(), fontMetrics.stringWidth("88-88-8888__")); // date
    cols[3] = 15; // cleared status
    cols[4] = currencyWidth; // sec shares
    cols[5] = currencyWidth; // price
    cols[6] = currencyWidth; // amount
    cols[7] = currencyWidth; // balance

    int totalStaticWidth = cols[0] + cols[3] + cols[4] + cols[5] + cols[6] + cols[7];
    // Whatever the fixed columns leave is split two to one between action and account; e.g. date
    // 80, cleared 15 and four numeric columns of 90 total 455, so with rowWidth 800 action gets
    // 230 and account 115.
    cols[1] = 2*(rowWidth-totalStaticWidth)/3;
    cols[2] = (rowWidth-totalStaticWidth)/3;

    return cols;
  }

  protected final int getColumnCount() {
    return 8;
  }

  protected final int getSizeableColumn() {
    return 1;
  }

  /**
   * Maps a type code to its label. Codes 4 and any code not listed fall through to a bank
   * transfer, whose direction comes from the sign of the value, e.g. -100 gives bank out.
   */
  private final String getActionStr(int type, AbstractTxn txn) {
    switch (type) {
      case 0:
        return ACTION_BUY;
      case 1:
        return ACTION_SELL;
      case 2:
        return ACTION_XFR_BUY;
      case 3:
        return ACTION_XFR_SELL;
      case 5:
        return ACTION_DIVIDEND;
      case 6:
        return ACTION_SHORT;
      case 7:
        return ACTION_COVER;
      case 8:
        return ACTION_DIVIDENDXFR;
      case 9:
        return ACTION_MISC_INC;
      case 10:
        return ACTION_MISC_EXP;
      case 4:
      default:
        long val = txn.getValue();
        if (val < 0L) {
          return ACTION_BANK_OUT;
        } else if (val > 0L) {
          return ACTION_BANK_IN;
        }
        
        // if we still haven't figured out whether it's an in or out transaction, we need to
        // check the transfer account
        SplitTxn xfrPart = TxnUtil.getXfrPart(txn.getParentTxn());
        if (xfrPart != null) {
          val = xfrPart.getParentAmount();
          if (val < 0L) {
            return ACTION_BANK_OUT;
          } else if (val > 0L) {
            return ACTION_BANK_IN;
          }
        }
    }
    return "";
  }

  /**
   * Lazily filled by loadClass and compared with getClass(), so subclasses of these types match
   * neither branch.
   */
  static Class parentTxnClass, splitTxnClass;

  protected final void paintTransaction(Graphics g) {
    AbstractTxn atxn = (AbstractTxn)transaction;
    com.pelnovia.apps.md.model.CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape clip = g.getClip();

    int dt = atxn.getDateInt();
    paintDate(g, clip, row1Headers[0], dt);
    String action = "";
    // Type defaults to 4 so split rows, which skip getInvstTxnType, never pass the dividend, misc
    // or commission type checks below.
    int type = 4;
    if (atxn.getClass() == (parentTxnClass == null ? parentTxnClass = loadClass("com.pelnovia.apps.md.model.ParentTxn") : parentTxnClass)) {
      type = TxnUtil.getInvstTxnType(atxn.getParentTxn());
      action = getActionStr(type, atxn);
    } else { // split
      // A split row's label depends only on its own sign: a negative value gives bank out, and
      // zero or positive gives bank in.
      action = (atxn.getValue() < 0L) ? ACTION_BANK_OUT : ACTION_BANK_IN;
    }
    paintField(g, clip, row1Headers[1], action, (byte) 1);
    
    String desc = "";
    if (atxn.getClass() == (parentTxnClass == null ? parentTxnClass = loadClass("com.pelnovia.apps.md.model.ParentTxn") : parentTxnClass)) {
      ParentTxn ptxn = (ParentTxn)atxn;
      SplitTxn stockTxn = TxnUtil.getSecurityPart(ptxn);
      SplitTxn commission = TxnUtil.getCommissionPart(ptxn);
      SplitTxn dividend = TxnUtil.getIncomePart(ptxn);
      // A single split and no security part means the account column shows that one split's
      // account.
      if ((ptxn.getSplitCount() == 1) && (stockTxn == null)) { // no brokerage component
        if (showFullAcctPath) {
          paintField(g, clip, row1Headers[2], ptxn.getSplit(0).getAccount().getFullAccountName(), (byte) 1);
        } else {
          paintField(g, clip, row1Headers[2], ptxn.getSplit(0).getAccount().getAccountName(), (byte) 1);
        }
      } else if (stockTxn != null) {
        com.pelnovia.apps.md.model.CurrencyType stockCurr = stockTxn.getAccount().getCurrencyType();
        if (showFullAcctPath) {
          paintField(g, clip, row1Headers[2], stockTxn.getAccount().getFullAccountName(), (byte) 1);
        } else {
          paintField(g, clip, row1Headers[2], stockTxn.getAccount().getAccountName(), (byte) 1);
        }

        // shares and price, unless it's a dividend or misc txn that wasn't reinvested
        if (ptxn.getTag("reinvest", "false").equals("true") ||
            ((type != 5) && (type != 8) && (type != 9) && (type != 10))) {
          String share_disp = stockCurr.formatSemiFancy
              (Math.abs(stockTxn.getValue()), dec);
          paintField(g, clip, row1Headers[4], share_disp, (byte) 0);
          CurrencyTable currencyTable = this.currencyTable;
          double p = CurrencyTable.getUserRate(curr, stockCurr, stockTxn.getRate());
          // The rate is inverted, with zero left as zero to avoid dividing by it; a user rate of
          // 0.25 displays as 4.
          if (p != 0) p = 1/p;
          paintField(g, clip, row1Headers[5], StringUtils.formatShortRate(p, dec), (byte) 1);
        }
      }

      if (twoLines) {
        // reinvested amount
        if ((stockTxn != null) && (dividend != null) && (stockTxn.getParentAmount() != 0L)) {
          String price = curr.formatSemiFancy(-1L * stockTxn.getParentAmount(), dec);
          paintField(g, clip, row2Headers[6], price, (byte) 0);
        }

        // commission
        if (commission != null && (type != 10)) {
          paintField(g, clip, row2Headers[4],
              curr.formatSemiFancy(commission.getParentAmount(), dec), (byte) 0);
        }

        // description
        desc = ptxn.getDescription();
        paintField(g, clip, row2Headers[2], desc, (byte) 1);
      }
    } else if (atxn.getClass() == (splitTxnClass == null ? splitTxnClass = loadClass("com.pelnovia.apps.md.model.SplitTxn") : splitTxnClass)) {
      if (showFullAcctPath) {
        paintField(g, clip, row1Headers[2], atxn.getParentTxn().getAccount().getFullAccountName(), (byte) 1);
      } else {
        paintField(g, clip, row1Headers[2], atxn.getParentTxn().getAccount().getAccountName(), (byte) 1);
      }
      if (twoLines) {
        desc = atxn.getParentTxn().getDescription();
        paintField(g, clip, row2Headers[2], desc, (byte) 1);
      }
    }

    // paint the cleared status
    drawClearedStatus(g, clip, row1Headers[3], atxn.getStatus());

    // amount
    long txnValue = atxn.getValue();
    // The colour follows the raw value's sign, while the displayed figure has been through
    // adjustValueForSplitsInt for the row's date.
    g.setColor((txnValue < 0) ? Color.red : Color.blue);
    paintField(g, clip, row1Headers[6], curr.formatSemiFancy
               (curr.adjustValueForSplitsInt(dt, txnValue), dec), (byte) 0);

    // balance
    g.setColor((balance >= 0) ? Color.blue : Color.red);
    paintField(g, clip, row1Headers[7], curr.formatSemiFancy(balance, dec), (byte) 0);

    // restore default color
    g.setColor(Color.black);
  }

  /**
   * Model columns with no view column give -1; model columns 4 and 12 both land in the shares
   * column.
   */
  protected final int columnModelToView(int modelCol) {
    switch (modelCol) {
      case 0:
        return 0;
      case 3:
        return 5;
      case 4:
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
   * Only view columns 0, 2, 3 and 6 map back to a model column; all others give -1.
   */
  protected final int columnViewToModel(int viewCol) {
    switch (viewCol) {
      case 0:
        return 0;
      case 2:
        return 5;
      case 3:
        return 4;
      case 6:
        return 3;
    }
    return -1;
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked Error, so the lazy class
   * caches above can call this without declaring a checked exception.
   */
  static Class loadClass(String clas) {
    try {
      return Class.forName(clas);
    } catch (ClassNotFoundException cnfe) {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError(cnfe.getMessage());
      throw ncdfe;
    }
  }
}
