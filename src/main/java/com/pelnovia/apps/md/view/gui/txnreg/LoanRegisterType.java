package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Read-only loan register with five columns on two display rows. Editing, automatic new
 * transactions and batch changes are all refused.
 */
public class LoanRegisterType extends TxnRegisterType {
  
  private static String[][] LOAN_FIELDS = null;
  
  static {
    LOAN_FIELDS = new String[2][];
    
    LOAN_FIELDS[0] = new String [] {"table_column_date", "table_column_account", "table_column_clearedchar",
                              "table_column_amount", "table_column_balance"};
    LOAN_FIELDS[1] = new String [] {"table_column_taxdate", "table_column_memo", null,
                              null, null};
    
  }
  
  public LoanRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }
  
  // get the resource key for this column
  public String getColumnKey(int row, int column) {
    // perform the normal key lookup
    if (row < 0 || row >= LOAN_FIELDS.length) {
      return "?";
    } else if (column < 0 || column >= LOAN_FIELDS[row].length) {
      return "?";
    } else {
      return LOAN_FIELDS[row][column];
    }
  }

  // don't support editing for the loan register
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    return null;
  }

  // don't support automatic creation of new transactions
  public AbstractTxn getAutomaticNewTxn(AbstractTxn lastTxn) {
    return null;
  }
  
  public boolean allowsBatchChanges(String batchChangeType) {
    // No batch change type is ever allowed.
    return false;
  }  
  
  // what do the items look like in the register?
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
    // set this all up here for performance
    Color fgColor = txnw.isSelected ? colors.registerSelectedFG : Color.black; 
    AbstractTxn txn = txnw.txn;
    if (txn == null) return;
    
    // The transaction must belong to an account. Amounts and balance are formatted in that
    // account's currency.
    CurrencyType curr = txn.getAccount().getCurrencyType();
    Shape clip = g.getClip(); 
    Rectangle rects[] = info.rowRectangles;
    if (rects==null) {
      return;
    }
    int origHeight = rect.height;
    int origY = rect.y;
    rect.height /= 2;

    // paint the first row of the display
    int txnDate = txn.getDateInt();
    g.setColor(fgColor);
    paintDate(g, info, rect, rects[0], txnDate, clip);
    // Assumes the transaction has at least one other side. The first one's account is shown.
    paintAcct(g, info, rect, rects[1], txn.getOtherTxn(0).getAccount(), clip);
    paintStatus(g, info, rect, rects[2], txn.getStatus(), clip);
    long amt = txn.getValue();
    // Negative amounts use the negative balance color on unselected rows.
    if (!txnw.isSelected && amt < 0) {
      g.setColor(colors.negativeBalFG);
    }
    paintField(g, info, rect, rects[3], curr.formatSemiFancy(amt, dec), 0, clip);
    if (!txnw.isSelected) {
      g.setColor(fgColor);
    }
    if (!txnw.isSelected) {
      g.setColor(txnw.balance >= 0 ? colors.positiveBalFG : colors.negativeBalFG);
    }
    paintField(g, info, rect, rects[4], curr.formatSemiFancy(txnw.balance, dec), 0, clip);
    
    if (!txnw.isSelected) {
      g.setColor(fgColor); // set back to the foreground color
    }
    
    // paint the second row of the display if not in one-line mode
    if (!info.oneLineMode) {
      rect.y += rect.height; // advance down the rectangle
      int taxDate = txn.getTaxDateInt();
      if (taxDate != txnDate) {
        if (!txnw.isSelected) {
          g.setColor(Color.gray);
        }
        paintDate(g, info, rect, rects[0],  taxDate, clip);
        if (!txnw.isSelected) {
          g.setColor(fgColor); // back to fg color
        }
      }
      // The memo comes from the parent transaction, so every split shows its parent's memo.
      paintField(g, info, rect, rects[1], txn.getParentTxn().getMemo(), 1, clip);
    }

    // restore the height back for the next transactions
    rect.height = origHeight;
    rect.y = origY;

    // reset the clip for next iteration
    g.setClip(clip);
  }

  /**
   * Fixed at the length of each LOAN_FIELDS row; not reduced when the date column is suppressed.
   */
  public int getNumColumns() {
    return 5;
  }
  
  // get the number of rows used per transaction
  public int getRowsPerTxn() {
    return 2;
  }
  
  // get the field widths
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return info.dateWidth;           // date
      case 1: return 0;                        // account
      case 2: return 15;                        // cleared flag
      case 3: return info.currencyWidth;       // amount
      case 4: return info.currencyWidth;       // running balance
    }
    return 0;
  }
  
  public int getColMinWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return info.dateWidth;
      case 2: return 15;
      case 3: return info.currencyWidth;
      case 4: return info.currencyWidth;
      default: return 20;
    }
  }

  // set the default column widths
  public int getColPreferredWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return info.dateWidth;
      case 1: return 200;
      case 2: return 15;
      case 3: return info.currencyWidth; // amount
      case 4: return info.currencyWidth; // balance
    }    
    return 0;
  }
  
  /**
   * Maps a model column id to a view index, shifted left when the date is hidden. -1 means no view
   * column.
   */
  public int columnModelToView(int col) {
    int offset = getSuppressDateColumn() ? 1 : 0;
    switch (col) {
      case 0: return 0 - offset;
      case 3: return 3 - offset; // amount field
      case 4:
      case 12: return 2 - offset; // clear status
      case 5: return 1 - offset; // account
      default: return -1;
    }
  }
  
  /**
   * Inverse mapping after the date shift is undone. Balance, view 4, has no model column.
   */
  public int columnViewToModel(int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return 0;
      case 1: return 5; // account
      case 2: return 4; // cleared char
      case 3: return 3; // amount
    }
    return -1;
  }
  
  // the resize weight for this column
  public float getColResizeWeight(int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return 0;
      case 1: return 1.0f;
      case 2: return 0.0f;
      case 3: return 0.0f;
      case 4: return 0.0f; 
    }
    return 0.0f;
  }
  
  // whether the sort should be ascending or descending
  public boolean getColumnSortAscending(int column, boolean ascending) {
    // The amount column sorts opposite to the requested direction; all others sort as requested.
    if (column == (getSuppressDateColumn() ? 2 : 3)) { // amount
      return !ascending;
    } else {
      return ascending;
    }
  }
}
