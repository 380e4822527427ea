/*
 * Defines the investment register's layout of nine columns and two rows per transaction, and draws
 * each transaction into it. Static tables map each (row, column) cell to a resource key.
 * getColumnKey, the width methods and the sort mappings shift their column index by one when the
 * date column is suppressed, so view column 0 becomes table column 1. paintTransaction loads a
 * shared InvestFields from the transaction and paints row 0 into the top half of the given
 * rectangle. Outside one-line mode it paints row 1 into the bottom half. Action labels start as
 * "?" and are filled from resources only when preferencesUpdated runs.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.apps.md.view.gui.batch.BatchChangeAmount;
import com.pelnovia.apps.md.view.resources.Resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Arrays;
import java.util.Set;

/**
 * RegisterType for an investing register.
 */
public class InvestRegisterType extends TxnRegisterType {

  /**
   * Row 0 holds each transaction's first line and row 1 its second. Both rows must keep the same
   * length because they share column indexes, and a null marks a cell with no second-line field.
   */
  private static String[][] INVST_FIELDS = null;

  /**
   * Indexed in step with InvestTxnType.ALL_TXN_TYPES. Because it is static, a preferencesUpdated
   * call on any instance relabels every investment register.
   */
  private static String[] ACTION_LABELS = null;

  static {
    // create the translation dictionary for the labels for the transaction types
    ACTION_LABELS = new String[InvestTxnType.ALL_TXN_TYPES.length];
    // Placeholder so getTxnTypeLabel returns "?" rather than null before resources have been
    // loaded.
    Arrays.fill(ACTION_LABELS, "?");

    // create the two-dimensional list of strings representing the fields
    INVST_FIELDS = new String[2][];

    INVST_FIELDS[0] = new String[] {
      "table_column_date",
      "table_column_action",
      "table_column_description",
      "table_column_clearedchar",
      "sec",
      "sec_xfr_acct",
      "table_column_shares",
      "table_column_amount",
      "table_column_cashbal"
    };

    // make sure the size of this array is the same as for the first row
    INVST_FIELDS[1] = new String[] {
      "table_column_taxdate",
      "table_column_checknum",
      "table_column_memo",
      null,
      "category",
      "table_column_feecat",
      "table_column_price",
      "table_column_fee",
      null
    };
  }

  /**
   * Created on first use by getTxnEditor and reused on every later call.
   */
  private RegInvestTxnEditor editor = null;

  public InvestRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }

  @Override
  public int getNumColumns() {
    // One column fewer for each of the suppressed date column and single-transaction mode; with
    // both on, 9 - 2 = 7 columns are shown.
    int offset = (getSuppressDateColumn() ? 1 : 0);
    if (getSingleTxnMode()) ++offset;
    return INVST_FIELDS[0].length - offset;
  }

  @Override
  public int getRowsPerTxn() {
    return INVST_FIELDS.length;
  }

  @Override
  public boolean canDoSingleLineMode() {
    return false;
  }

  /**
   * Batch changes of check number or amount are always refused in this register.
   */
  private static Set<String> disallowedBatchChanges = 
    Set.of("table_column_checknum", BatchChangeAmount.CHANGE_AMOUNT);

  @Override
  public boolean allowsBatchChanges(String batchChangeType) {
    // Set.of rejects null lookups, so a null batchChangeType throws NullPointerException here.
    if(disallowedBatchChanges.contains(batchChangeType)) {
      return false;
    }
    // Changing the account in a batch is allowed only while Main.DEBUG is on, and the match
    // ignores case.
    if(batchChangeType.equalsIgnoreCase("account") && !Main.DEBUG) {
      return false;
    }
    return true;
  }

  @Override
  public String getColumnKey(int row, int column) {
    // Shifts the view column into table coordinates; with the date hidden, column 0 returns
    // "table_column_action". Row 1 cells at columns 3 and 8 return null rather than "?".
    if (getSuppressDateColumn())
      ++column;

    if (row < 0 || row >= INVST_FIELDS.length)
      return "?";

    if (column < 0 || column >= INVST_FIELDS[row].length)
      return "?";

    return INVST_FIELDS[row][column];
  }

  @Override
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    if (txn == null) return null;
    // The editor is bound to the account of the first non-null transaction passed in. Later calls
    // return that same editor whatever account their transaction belongs to, and synchronized
    // keeps concurrent first calls from creating two.
    if (editor == null)
      editor = new RegInvestTxnEditor(mdGUI, txn.getAccount());
    return editor;
  }

  @Override
  public void preferencesUpdated() {
    super.preferencesUpdated();

    // update the strings
    Resources res = mdGUI.getResources();
    // Replaces each placeholder with the localized string keyed by the transaction type at the
    // same index.
    for (int i = 0; i < ACTION_LABELS.length; ++i)
      ACTION_LABELS[i] = res.getString(InvestTxnType.ALL_TXN_TYPES[i], true);
  }

  @Override
  public boolean supportsHighlighting() {
    return false;
  }

  /**
   * Reused by every paint call; setFieldStatus overwrites its contents for the transaction being
   * drawn.
   */
  private final InvestFields fields = new InvestFields();

  @Override
  protected void paintTransaction(
    Graphics g,
    RegisterInfo info,
    Rectangle rect,
    TxnWrapper txnw,
    boolean highlightMode
  )
  {
    Color fgColor = txnw.decorator.getForegroundColor(txnw);
    // Highlight mode overrides the decorator's colour with the HUD foreground.
    if (highlightMode) fgColor = colors.hudFG;

    AbstractTxn txn = txnw.txn;
    if (txn == null)
      return;

    // Fills the values and has-flags (hasShares, hasFee and so on) that the rest of this method
    // reads instead of querying txn directly.
    fields.setFieldStatus(txn);

    // save old clip region
    Shape clip = g.getClip();

    // get rectangles to draw into
    Rectangle[] rects = info.rowRectangles;
    if (rects == null)
      return;

    int origHeight = rect.height;
    int origY = rect.y;
    // Each of the two rows gets half the transaction's height. rect is the caller's object, so its
    // height and y are restored before returning.
    rect.height /= 2;

    int txnDate = fields.date;

    g.setColor(fgColor);

    // row 0 -- date, action, description, status, security, transfer account, shares, amount, balance

    paintDate(g, info, rect, rects[0], txnDate, clip);

    paintField(g, info, rect, rects[1], getTxnTypeLabel(fields.txnType), (byte) 1, clip);

    int iconsWidth = paintIcons(g, info, rect, rects[2], txnw, clip);

    Rectangle descRect = new Rectangle(rects[2]);
    // The description cell gives up the width taken by its icons, and Math.max ignores a negative
    // icon width.
    descRect.width -= Math.max(0, iconsWidth);

    paintField(g, info, rect, descRect, fields.payee, (byte) 1, clip);

    paintStatus(g, info, rect, rects[3], fields.status, clip);

    if (fields.hasSecurity && fields.security != null) {
      paintField(g, info, rect, rects[4], fields.security.getAccountName(), (byte) 1, clip);
    }

    if (fields.hasXfrAcct && fields.xfrAcct != null) {
      paintAcct(g, info, rect, rects[5], fields.xfrAcct, clip);
    }

    // Shares are shown unsigned, and a zero share count leaves the cell blank.
    if (fields.hasShares && fields.shares != 0) {
      paintField(
        g,
        info,
        rect,
        rects[6],
        fields.secCurr.formatSemiFancy(Math.abs(fields.shares), dec),
        (byte) 0,
        clip
      );
    }

    if (fields.hasAmount) {
      paintField(
        g,
        info,
        rect,
        rects[7],
        fields.curr.formatSemiFancy(fields.amount, dec),
        (byte) 0,
        clip
      );
    }

    // Balance colour follows the sign only for unselected, unhighlighted rows. The foreground is
    // set back afterwards so row 1 draws in the normal colour.
    if (!txnw.isSelected && !highlightMode)
      g.setColor(txnw.balance >= 0 ? colors.positiveBalFG : colors.negativeBalFG);

    paintField(
      g,
      info,
      rect,
      rects[8],
      fields.curr.formatSemiFancy(txnw.balance, dec),
      (byte) 0,
      clip
    );

    if (!txnw.isSelected && !highlightMode)
      g.setColor(fgColor);

    if (!info.oneLineMode) {
      // row 1 -- (tax date), checknum, memo, category, fee account, price, fee

      rect.y += rect.height;

      int taxDate = fields.taxDate;
      // The tax date is drawn only when it differs from the transaction date.
      if (taxDate != txnDate)
        paintDate(g, info, rect, rects[0], taxDate, clip);

      paintField(g, info, rect, rects[1], fields.checkNum, (byte) 1, clip);

      String memo = fields.memo.trim();
      // A non-empty memo of a non-parent transaction is bracketed, so "fee" becomes "[fee]"; a
      // blank memo stays empty.
      if (memo.length() > 0 && !(txn instanceof ParentTxn))
        memo = "[" + memo + "]";
      paintField(g, info, rect, rects[2], memo, (byte) 1, clip);

      if (fields.hasCategory && fields.category != null) {
        paintAcct(g, info, rect, rects[4], fields.category, clip);
      }

      // On the second line the fee's account goes in the transfer-account column and the fee
      // amount in the amount column.
      if (fields.hasFee && fields.fee != 0) {
        paintAcct(g, info, rect, rects[5], fields.feeAcct, clip);
        paintField(g, info, rect, rects[7], fields.curr.formatSemiFancy(fields.fee, dec), (byte) 0, clip);
      }

      if (fields.hasSecurity && fields.hasPrice && fields.secCurr != null) {
        // invert the price to get the rate in the direction expected by getUserRate
        double price = fields.price;
        // Zero is left as is to avoid dividing by zero. Otherwise a price of 4.0 becomes 0.25,
        // which is then passed to getUserRate with the security's and the account's currencies.
        if (price != 0) price = 1.0 / price;

        // now paint the price
        paintField(
          g,
          info,
          rect,
          rects[6],
          StringUtils.formatShortRate(CurrencyUtil.getUserRate(fields.secCurr, fields.curr, price), dec),
          (byte) 1,
          clip
        );
      }
    }

    // Undoes the half height and the row-1 offset on the caller's rectangle, then puts back the
    // clip saved on entry.
    rect.height = origHeight;
    rect.y = origY;

    g.setClip(clip);
  }

  @Override
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    // Zero marks a variable-length column: description, security, transfer account and any
    // out-of-range index.
    if (getSuppressDateColumn())
      ++col;
    switch (col) {
      case 0:
        return info.dateWidth;
      case 1:
        return info.currencyWidth;
      case 2:
        return 0; // variable length
      case 3:
        return 15;
      case 4:
        return 0;
      case 5:
        return 0; // variable
      case 6:
        return info.currencyWidth;
      case 7:
        return info.currencyWidth;
      case 8:
        return info.currencyWidth;
      default:
        return 0;
    }
  }

  /**
   * Columns without a fixed width get a floor of 20.
   */
  @Override
  public int getColMinWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) ++col;
    switch (col) {
      case 0:
        return info.dateWidth;
      case 1:
      case 6:
      case 7:
      case 8:
        return info.currencyWidth;
      case 3:
        return 15;
      default:
        return 20;
    }
  }

  @Override
  public int getColPreferredWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) ++col;
    switch (col) {
      case 0:
        return info.dateWidth;
      case 1:
      case 6:
      case 7:
      case 8:
        return info.currencyWidth;
      case 2:
        return 400;
      case 3:
        return 15;
      case 4:
        return 200;
      default:
        return 100;
    }
  }

  @Override
  public float getColResizeWeight(int col) {
    // Only the description, security and transfer-account columns take extra width. The default
    // label shares the zero branch, so unknown columns never stretch.
    if (getSuppressDateColumn()) ++col;
    switch (col) {
      default: // fall through
      case 0:
      case 1:
      case 6:
      case 7:
      case 8:
        return 0;
      case 2:
      case 4:
      case 5:
        return 1;
    }
  }

  @Override
  public int columnModelToView(TxnSortOrder col) {
    // Descending orders map to the same column as their ascending form. Date orders map to column
    // 0, which becomes -1 when the date column is hidden. The indexes mirror columnViewToModel, so
    // with the date hidden, view column 1 gives DESCRIPTION and maps back to 2 - 1 = 1.
    final int offset = (getSuppressDateColumn() ? 1 : 0);
    if (col == null) return -1;

    if (col.isDateOrder())
      return 0 - offset;

    switch (col.getAscendingOrder()) {
      case CHECKNUM:
        return 11 - offset;
      case DESCRIPTION:
        return 2 - offset;
      case ACCOUNT:
        return 4 - offset;
      case STATUS_THEN_DATE:
        return 3 - offset;
      case STATUS_THEN_CKNUM:
        return 3 - offset;
      case AMOUNT:
        return 7 - offset;
      default:
        return -1;
    }
  }

  @Override
  public TxnSortOrder columnViewToModel(int col) {
    // The action, transfer-account, shares and balance columns have no sort order and return null.
    if (getSuppressDateColumn())
      ++col;
    switch (col) {
      case 0:
        return TxnSortOrder.DATE_THEN_AMOUNT;
      case 2:
        return TxnSortOrder.DESCRIPTION;
      case 3:
        return TxnSortOrder.STATUS_THEN_DATE;
      case 4:
        return TxnSortOrder.ACCOUNT;
      case 7:
        return TxnSortOrder.AMOUNT;
      case 11:
        return TxnSortOrder.CHECKNUM;
      default:
    }
    return null;
  }

  @Override
  public boolean getColumnSortAscending(int column, boolean ascending) {
    return ascending;
  }

  /**
   * Pairs ALL_TXN_TYPES with ACTION_LABELS by index in a linear search; a type not found returns
   * "?".
   */
  public static String getTxnTypeLabel(InvestTxnType txnType) {
    for (int i = 0, len = ACTION_LABELS.length; i < len; ++i)
      if (InvestTxnType.ALL_TXN_TYPES[i].equals(txnType))
        return ACTION_LABELS[i];

    return "?";
  }
}
