package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Investment register: each transaction is drawn on two display rows. INVST_FIELDS holds the
 * resource keys for each row, and a column index means the same thing in both rows and in the
 * rects[] used when painting.
 */
public class InvestRegisterType extends TxnRegisterType {
  
  private static String[][] INVST_FIELDS  = null;
  private static String[] ACTION_LABELS   = null;
  
  static {
    // initialize the investment action labels
    ACTION_LABELS = new String[InvestTxnType.ALL_TXN_TYPES.length];
    for (int i=0; i<ACTION_LABELS.length; i++) {
      // The labels stay "?" until preferencesUpdated fills them from resources, so getTxnTypeLabel
      // returns "?" before the first preferences update.
      ACTION_LABELS[i] = "?"; // we're initializing this in preferences updated
    }
    // set up the fields for the two display rows
    INVST_FIELDS = new String[2][];    
    INVST_FIELDS[0] = new String [] {"table_column_date", "table_column_action", "table_column_description",
                              "table_column_clearedchar", "sec", "sec_xfr_acct", 
                              "table_column_shares", "table_column_amount", "table_column_cashbal"};
    // A null entry means that column has no field on the second row (under the cleared char and
    // cash balance).
    INVST_FIELDS[1] = new String [] {"table_column_taxdate", "table_column_checknum", "table_column_memo",
                              null, "category", "table_column_feecat", "table_column_price",
                              "table_column_fee", null};   
  }
  
  private RegInvestTxnEditor editor = null;
  
  
  public InvestRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }
  
  // get the number of columns used in this register
  public int getNumColumns() {
    // The suppressed date column and single-transaction mode each remove one column. For example,
    // 9 fields with both set gives 7.
    int offset = getSuppressDateColumn() ? 1 : 0;
    // if we are single line we suppress the second line
    if (getSingleTxnMode()) {
      offset++;
    }
    return INVST_FIELDS[0].length - offset;
  }
  
  // get the number of rows used per transaction
  public int getRowsPerTxn() {
    return INVST_FIELDS.length;
  }
  
  // single-line mode isn't supported for investment registers
  public boolean canDoSingleLineMode() {
    return false;
  }
  
  public boolean allowsBatchChanges(String batchChangeType) {
    // Check numbers are never batch-changed. batchChangeType must not be null.
    if (batchChangeType.equals("table_column_checknum")) {
      return false;
    } else {
      return true;
    }
  }
  
  // get the resource key for this column
  public String getColumnKey(int row, int column) {
    // account for the date column being suppressed
    if (getSuppressDateColumn()) {
      // The view column is shifted back to a field index, so view column 0 becomes the action key
      // when the date is hidden. Out-of-range cells give "?" and empty second-row cells give null.
      column++;
    }
    // perform the normal key lookup
    if (row < 0 || row >= INVST_FIELDS.length) {
      return "?";
    } else if (column < 0 || column >= INVST_FIELDS[row].length) {
      return "?";
    } else {
      return INVST_FIELDS[row][column];
    }
  }
  
  // get the editor for the transactions in this register
  public synchronized RegTxnEditor getTxnEditor(AbstractTxn txn) {
    if (txn == null) return null;
    // One editor is created per register type, for the account of the first non-null transaction,
    // and reused for later calls. synchronized keeps it from being built twice.
    if (editor == null) {
      editor = new RegInvestTxnEditor(mdGUI, txn.getAccount());
    }
    return editor;
  }
  
  // called when the preferences change so we can update appropriately
  public void preferencesUpdated() {
    super.preferencesUpdated();
    // ACTION_LABELS is static, so this relabels every investment register. Index i must match
    // ALL_TXN_TYPES[i].
    for (int i=0; i<ACTION_LABELS.length; i++) {
      ACTION_LABELS[i] = mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getResourceKey());      
    }
  }
  
  // what do the items look like in the register?
  protected void paintTransaction(Graphics g, RegisterInfo info, Rectangle rect, TxnWrapper txnw, boolean highlightMode) {
    // set this all up here for performance
    Color fgColor = txnw.isSelected ? colors.registerSelectedFG : Color.black; 
    AbstractTxn txn = txnw.txn;
    if (txn == null) return;
    
    // set up the cached fields we'll need for the calculations below
    fields.setFieldStatus(txn);
    Shape clip = g.getClip(); 
    Rectangle rects[] = info.rowRectangles;
    // Both early returns happen before rect is changed, so nothing needs restoring.
    if (rects==null) {
      return;
    }
    int origHeight = rect.height;
    int origY = rect.y;
    // Each display row gets half of the transaction's height.
    rect.height /= 2;

    // paint the first row of the display
    int txnDate = fields.date;
    g.setColor(fgColor);
    paintDate(g, info, rect, rects[0], txnDate, clip);
    paintField(g, info, rect, rects[1], getTxnTypeLabel(fields.txnType), 1, clip);
    paintIcons(g, info, rect, rects[2], txn, clip);
    paintField(g, info, rect, rects[2], fields.payee, 1, clip);
    paintStatus(g, info, rect, rects[3], fields.status, clip);
    if (fields.hasSecurity && fields.security != null) {
      paintField(g, info, rect, rects[4], fields.security.getAccountName(), 1, clip);
    }
    if (fields.hasXfrAcct && fields.xfrAcct != null) {
      paintAcct(g, info, rect, rects[5], fields.xfrAcct, clip);
    }
    if (fields.hasShares && fields.shares != 0) {
      // Shares are drawn unsigned, and zero shares are left blank.
      paintField(g, info, rect, rects[6], fields.secCurr.formatSemiFancy(Math.abs(fields.shares), dec), 0, clip);
    }
    if (fields.hasAmount) {
      paintField(g, info, rect, rects[7], fields.curr.formatSemiFancy(fields.amount, dec), 0, clip);
    }
    if (!txnw.isSelected) {
      // Balance coloring applies only to unselected rows; selected rows keep the selected
      // foreground.
      g.setColor(txnw.balance >= 0 ? colors.positiveBalFG : colors.negativeBalFG);
    }
    paintField(g, info, rect, rects[8], fields.curr.formatSemiFancy(txnw.balance, dec), 0, clip);
    
    if (!txnw.isSelected) {
      g.setColor(fgColor); // set back to the foreground color
    }
    
    // paint the second row of the display if not in one-line mode
    if (!info.oneLineMode) {
      rect.y += rect.height; // advance down the rectangle
      int taxDate = fields.taxDate;
      // The tax date is drawn, in gray, only when it differs from the transaction date.
      if (taxDate != txnDate) {
        if (!txnw.isSelected) {
          g.setColor(Color.gray);
        }
        paintDate(g, info, rect, rects[0],  taxDate, clip);
        if (!txnw.isSelected) {
          g.setColor(fgColor); // back to fg color
        }
      }
      paintField(g, info, rect, rects[1], fields.checkNum, 1, clip);
      // need to think about whether a parent txn even has a memo field
      String memo = fields.memo.trim();
      // Non-parent memos are bracketed, so a memo "x" shows as "[x]". A blank memo stays empty.
      if (memo.length() > 0 && !(txn instanceof ParentTxn)) {
        memo = "[" + memo + "]";
      }

      if (!txnw.isSelected) {
        g.setColor(Color.gray);
      }
      paintField(g, info, rect, rects[2], memo, 1, clip);
      if (fields.hasCategory && fields.category != null) {
        paintAcct(g, info, rect, rects[4], fields.category, clip);
      }
      if (fields.hasFee && fields.fee != 0) {
        paintAcct(g, info, rect, rects[5], fields.feeAcct, clip);
        paintField(g, info, rect, rects[7], fields.curr.formatSemiFancy(fields.fee, dec), 0, clip);
      }
      // The price is drawn in the shares column of the second row.
      if (fields.hasSecurity && fields.secCurr!=null) {
        double price = fields.price;
        if (price != 0.0) {
          // The stored price is inverted before conversion, so 0.25 becomes 4.0. Zero is left as 0
          // instead of becoming Infinity.
          price = 1.0 / price;
        }
        paintField(g, info, rect, rects[6], StringUtils.formatShortRate(CurrencyUtil.getUserRate(fields.secCurr, fields.curr, price), dec), 1, clip);
      }
    }

    // restore the height back for the next transactions
    rect.height = origHeight;
    rect.y = origY;

    // reset the clip for next iteration
    g.setClip(clip);
  }


  // get the field widths
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return info.dateWidth;     // date
      case 1: return info.currencyWidth; // transaction type
      case 2: return 0;                  // payee
      case 3: return 15;                 // cleared flag
      case 4: return 0;                  // security
      case 5: return 0;                  // transfer account
      case 6: return info.currencyWidth; // shares
      case 7: return info.currencyWidth; // amount
      case 8: return info.currencyWidth; // running cash balance
    }
    return 0;
  }
  
  public int getColMinWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return info.dateWidth;
      case 1:
      case 6:
      case 7:
      case 8:
        return info.currencyWidth;
      case 3: return 15;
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
      case 1: 
      case 6:
      case 7:
      case 8:
        return info.currencyWidth; 
      case 2: return 400;
      case 3: return 15;
      case 4: return 200;
      default: return 100; 
    }    
  }
  
  /**
   * Maps a model column id to a view index, shifted left when the date is hidden. -1 means the
   * model column has no view column.
   */
  public int columnModelToView(int col) {
    int offset = getSuppressDateColumn() ? 1 : 0;
    switch (col) {
      case 0: return 0 - offset;
      case 2: return 2 - offset;
      case 3: return 7 - offset; // amount field
      case 4:
      case 12: return 3 - offset;
      case 5: return 4 - offset;
      case 9: return 11 - offset;
      default: return -1;
    }
  }
  
  /**
   * The date shift is undone first, then the view index maps to a model column id. -1 means none.
   */
  public int columnViewToModel(int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 0: return 0;
      case 2: return 2;
      case 3: return 4;
      case 4: return 5; // security field
      case 7: return 3;
      case 11: return 9;
    }
    return -1;
  }
  
  // the resize weight for this column
  public float getColResizeWeight(int col) {
    if (getSuppressDateColumn()) {
      col++;
    }
    switch (col) {
      case 2: // payee
      case 4: // security
      case 5: return 1.0f; // transfer acct
      default:
        return 0.0f;
    }
  }
  
  // whether the sort should be ascending or descending for this column
  public boolean getColumnSortAscending(int column, boolean ascending) {
    // Every column sorts in the requested direction.
    return ascending;
  }
  
  private InvestFields fields = new InvestFields();
  
  /**
   * Linear search; returns "?" for null or an unlisted type.
   */
  public static String getTxnTypeLabel(InvestTxnType txnType) {
    for (int i=0; i<ACTION_LABELS.length; i++) {
      if (InvestTxnType.ALL_TXN_TYPES[i].equals(txnType)) {
        return ACTION_LABELS[i];
      }
    }
    return "?";
  }
}
