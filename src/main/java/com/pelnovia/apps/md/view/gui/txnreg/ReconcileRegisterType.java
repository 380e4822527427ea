/*
 * Defines the one-row, five-column register used in reconciliation. Transactions cannot be edited
 * here, no editor is supplied, and the action popup offers only deletion. paintTransaction draws
 * date, check number, description, cleared status and unsigned amount on a single line. Sorting
 * uses numeric sort IDs instead of TxnSortOrder: columnModelToView and columnViewToModel translate
 * between those IDs and the five view columns. None of the column methods adjust for a suppressed
 * date column.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.SwingUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JPopupMenu;

/**
 * RegisterType for the account reconcile view.
 */
public class ReconcileRegisterType extends TxnRegisterType {

  private static String[][] RECONCILE_FIELDS = null;

  static {
    RECONCILE_FIELDS = new String[1][];
    RECONCILE_FIELDS[0] = new String[] {
                                        "table_column_date",
                                        "table_column_checknum",
                                        "table_column_description",
                                        "table_column_clearedchar",
                                        "table_column_amount"
    };
  }

  public ReconcileRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }

  /**
   * The register's action menu only offers deleting the selected transactions.
   */
  @Override
  void configureRegister(TxnRegister reg) {
    // A new popup is built for each register configured, holding only the delete-selected action.
    JPopupMenu popup = new JPopupMenu();
    popup.add(reg.deleteSelTxnAction);
    reg.setActionPopup(popup);
  }

  @Override
  public int getNumColumns() {
    return RECONCILE_FIELDS[0].length;
  }

  @Override
  public int getRowsPerTxn() {
    return RECONCILE_FIELDS.length;
  }

  @Override
  public boolean canDoSingleLineMode() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public RegTxnEditor getTxnEditor(AbstractTxn txn) {
    return null;
  }

  @Override
  public String getColumnKey(int row, int column) {
    if (row < 0 || row >= RECONCILE_FIELDS.length) return "?";
    if (column < 0 || column >= RECONCILE_FIELDS[row].length) return "?";
    return RECONCILE_FIELDS[row][column];
  }

  @Override
  protected void paintTransaction(final Graphics g, final RegisterInfo info, final Rectangle rect, final TxnWrapper txnw, final boolean highlightMode) {
    Color fgColor = txnw.decorator.getForegroundColor(txnw);
    // Highlight mode swaps in the HUD colour from SwingUtil.
    if (highlightMode) fgColor = SwingUtil.hudFGColor;

    AbstractTxn txn = txnw.txn;

    // get the currency type for this transaction
    CurrencyType curr = txn.getAccount().getCurrencyType();

    // save old clip region
    Shape clip = g.getClip();

    String checkNum = txn.getCheckNumber();
    // A transaction with no check number of its own and exactly one counterpart borrows the
    // counterpart's number in brackets, so "" with a counterpart numbered "1024" shows "[1024]".
    // With two or more counterparts the cell stays empty.
    if (checkNum.length() == 0 && txn.getOtherTxnCount() == 1) {
      checkNum = txn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length() > 0) checkNum = "[" + checkNum + "]";
    }

    // get rectangles to draw into
    Rectangle[] rects = info.rowRectangles;
    if (rects == null)
      return;

    int txnDate = txn.getDateInt();

    g.setColor(fgColor);

    // row 0:
    // date, checknum, payee/desc, cleared status, amount

    paintDate(g, info, rect, rects[0], txnDate, clip);

    paintField(g, info, rect, rects[1], checkNum, (byte) 1, clip);

    paintField(g, info, rect, rects[2], txn.getDescription(), (byte) 1, clip);

    paintStatus(g, info, rect, rects[3], txn.getStatus(), clip);

    // Amounts are shown without sign, so -50 and 50 both display as 50.
    paintField(
      g,
      info,
      rect,
      rects[4],
      curr.formatSemiFancy(Math.abs(txn.getValue()), dec),
      (byte) 0,
      clip
    );

    // Only the clip needs restoring, because with a single row rect is never changed.
    g.setClip(clip);
  }

  @Override
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    // Column indexes are used as given, with no date-column shift.
    switch (col) {
      case 0: // date
        return info.dateWidth;
      case 1: // checknum
        return info.currencyWidth;
      case 2: // desc
        return 400;
      case 3:
        return 16;
      case 4:
        return info.currencyWidth;
      default:
        return 100;
    }
  }

  @Override
  public int getColMinWidth(RegisterInfo info, int col) {
    switch (col) {
      case 0:
        return info.dateWidth;
      case 3:
        return 16;
      case 4:
        return info.currencyWidth;
      default:
        return 20;
    }
  }

  @Override
  public int getColPreferredWidth(RegisterInfo info, int col) {
    switch (col) {
      case 0:
        return info.dateWidth;
      case 1:
        return info.currencyWidth;
      case 2:
        return 400;
      case 3:
        return 16;
      case 4:
        return info.currencyWidth;
      default:
        return 10;
    }
  }

  @Override
  public float getColResizeWeight(int col) {
    // Only the description column stretches.
    return col == 2 ? 1 : 0;
  }

  /**
   * Sort IDs are those of RegisterInfo.SORT_IDS: the date orders (date 0, date entered 1, date
   * then status 6, date then amount 7, date then check number 8) show in the date column.
   */
  @Override
  public int columnModelToView(int col) {
    switch (col) {
      case 0:
      case 1:
      case 6:
      case 7:
      case 8:
        return 0;
      case 9: // check number
        return 1;
      case 2: // description
        return 2;
      case 4: // status
      case 12: // status then check number
        return 3;
      case 3: // amount
        return 4;
      default:
        return -1;
    }
  }

  @Override
  public int columnViewToModel(int col) {
    switch (col) {
      case 0:
        return 0;
      case 1:
        // The check number column sorts by check number (ID 9). columnModelToView maps it back to
        // column 1.
        return 9;
      case 2:
        return 2;
      case 3:
        return 4;
      case 4:
        return 3;
      default:
    }
    return -1;
  }

  @Override
  public boolean getColumnSortAscending(int column, boolean ascending) {
    return ascending;
  }
}
