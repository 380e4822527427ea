/*
 * Lays out and paints a read-only loan register with five columns and two rows per transaction. It
 * supplies no editor, no automatically created new transaction and no batch changes.
 * paintTransaction splits the rectangle in half and draws date, counterpart account, status,
 * amount and running balance on the first line. Outside one-line mode it draws the tax date and
 * memo on the second line. The width and sort methods shift their column by one when the date
 * column is suppressed, while getColumnKey and getNumColumns use the table as is.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * RegisterType for a loan account register.
 */
public class LoanRegisterType extends TxnRegisterType {

  /**
   * Row 1 is padded with nulls so both rows keep five entries and share column indexes.
   */
  private static String[][] LOAN_FIELDS = null;

  static {
    LOAN_FIELDS = new String[2][];
    LOAN_FIELDS[0] = new String[] {
                                   "table_column_date",
                                   "table_column_account",
                                   "table_column_clearedchar",
                                   "table_column_amount",
                                   "table_column_balance"
    };

    // make sure the size of this array is the same as for the first row
    LOAN_FIELDS[1] = new String[] {
                                   "table_column_taxdate",
                                   "table_column_memo",
                                   null,
                                   null,
                                   null
    };
  }

  public LoanRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }

  @Override
  public String getColumnKey(int row, int column) {
    if (row < 0 || row >= LOAN_FIELDS.length) return "?";
    if (column < 0 || column >= LOAN_FIELDS[row].length) return "?";
    return LOAN_FIELDS[row][column];
  }

  @Override
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    return null;
  }

  @Override
  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    return null;
  }

  @Override
  public boolean allowsBatchChanges(String batchChangeType) {
    return false;
  }

  @Override
  protected void paintTransaction(final Graphics g, final RegisterInfo info, final Rectangle rect, final TxnWrapper txnw, final boolean highlightMode) {
    // The colour is chosen from selection state alone; no decorator or highlight mode is
    // consulted.
    Color fgColor = txnw.isSelected? colors.registerSelectedFG : colors.registerTextFG;

    AbstractTxn txn = txnw.txn;
    if (txn == null) return;

    // get the currency type for this transaction
    CurrencyType curr = txn.getAccount().getCurrencyType();

    // save old clip region
    Shape clip = g.getClip();

    // get rectangles to draw into
    Rectangle[] rects = info.rowRectangles;
    if (rects == null)
      return;

    int origHeight = rect.height;
    int origY = rect.y;
    // Each row gets half the height. rect belongs to the caller and is restored at the end.
    rect.height /= 2;

    int txnDate = txn.getDateInt();

    g.setColor(fgColor);

    // row 0 -- date, account, status, amount, balance

    paintDate(g, info, rect, rects[0], txnDate, clip);

    // The account column shows the account of the transaction's first counterpart, taken through
    // getOtherTxn(0).
    paintAcct(g, info, rect, rects[1], txn.getOtherTxn(0).getAccount(), clip);

    paintStatus(g, info, rect, rects[2], txn.getClearedStatus(), clip);

    long amt = txn.getValue();
    // Negative amounts draw in the negative-balance colour unless the row is selected. The
    // following lines then colour the balance by its sign and return to the foreground.
    if (!txnw.isSelected && amt < 0)
      g.setColor(colors.negativeBalFG);

    paintField(g, info, rect, rects[3], curr.formatSemiFancy(amt, dec), (byte) 0, clip);

    if (!txnw.isSelected) g.setColor(fgColor);

    if (!txnw.isSelected) g.setColor(txnw.balance >= 0 ? colors.positiveBalFG : colors.negativeBalFG);
    paintField(g, info, rect, rects[4], curr.formatSemiFancy(txnw.balance, dec), (byte) 0, clip);
    if (!txnw.isSelected) g.setColor(fgColor);

    // row 1 -- (tax date), memo

    if (!info.oneLineMode) {
      rect.y += rect.height;

      int taxDate = txn.getTaxDateInt();
      if (taxDate != txnDate) {
        // A tax date that differs is drawn in the tertiary text colour, and the foreground is
        // restored before the memo.
        if (!txnw.isSelected) g.setColor(colors.tertiaryTextFG);
        paintDate(g, info, rect, rects[0], taxDate, clip);
        if (!txnw.isSelected) g.setColor(fgColor);
      }

      // The memo is read from the parent transaction, not from txn itself.
      paintField(g, info, rect, rects[1], txn.getParentTxn().getMemo(), (byte) 1, clip);
    }

    rect.height = origHeight;
    rect.y = origY;

    g.setClip(clip);
  }

  @Override
  public int getNumColumns() {
    // Fixed at five whatever the date-column setting.
    return 5;
  }

  @Override
  public int getRowsPerTxn() {
    return 2;
  }

  @Override
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) ++col;
    switch (col) {
      case 0:
        return info.dateWidth;
      case 1:
        return 0; // variable length
      case 2:
        return 15;
      case 3:
        return info.currencyWidth;
      case 4:
        return info.currencyWidth;
      default:
        return 0;
    }
  }

  @Override
  public int getColMinWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) ++col;
    switch (col) {
      case 0:
        return info.dateWidth;
      case 2:
        return 15;
      case 3: // fall through
      case 4:
        return info.currencyWidth;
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
        return 200;
      case 2:
        return 15;
      case 3: // fall through
      case 4:
        return info.currencyWidth;
      default:
        return 0;
    }
  }

  @Override
  public float getColResizeWeight(int col) {
    // Only the account column stretches; every other column, including unknown indexes, has weight
    // 0.
    if (getSuppressDateColumn()) ++col;
    switch (col) {
      default: // fall through
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 0;
      case 3:
        return 0;
      case 4:
        return 0;
    }
  }

  @Override
  public int columnModelToView(TxnSortOrder col) {
    final int offset = (getSuppressDateColumn() ? 1 : 0);
    if (col == null)
      return -1;

    // Normalises to the ascending order first, so descending variants land on the same column.
    // Date orders go to column 0, or -1 with the date hidden, and both status orders share the
    // status column.
    col = col.getAscendingOrder();

    if (col.isDateOrder())
      return 0 - offset;

    switch (col.getAscendingOrder()) {
      case ACCOUNT:
        return 1 - offset;
      case STATUS_THEN_DATE:
      case STATUS_THEN_CKNUM:
        return 2 - offset;
      case AMOUNT:
        return 3 - offset;
      default:
        return -1;
    }
  }

  @Override
  public TxnSortOrder columnViewToModel(int col) {
    if (getSuppressDateColumn())
      ++col;
    switch (col) {
      case 0:
        return TxnSortOrder.defaultDateOrder();
      case 1:
        return TxnSortOrder.ACCOUNT;
      case 2:
        return TxnSortOrder.STATUS_THEN_DATE;
      case 3:
        return TxnSortOrder.AMOUNT;
      // The balance column and any out-of-range column have no sort order and return null.
      default:
    }
    return null;
  }

  @Override
  public boolean getColumnSortAscending(int column, boolean ascending) {
    // Only the amount column reverses the requested direction; ascending true for column 3 returns
    // false.
    return column == 3? !ascending : ascending;
  }
}
