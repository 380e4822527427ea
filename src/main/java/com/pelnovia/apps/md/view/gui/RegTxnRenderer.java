/*
 * Renders one register transaction as a row of eight columns, with an optional second row when
 * twoLines is set. Row one shows the date, check number, description, account, cleared mark, one
 * amount column chosen by the sign of the value, and the running balance. Row two shows a
 * differing tax date, the memo and, across currencies, an exchange rate. Column labels are
 * resource keys, and the two amount labels swap places when reverseAmountLabels is set. Widths
 * come from font metrics, and column 2 takes most of the leftover width.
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

public final class RegTxnRenderer extends AbstractTxnRenderer {

  /**
   * Resource keys for the two amount headers; setDebitCreditLabels replaces them and rebuilds
   * through init().
   */
  private String debitLabel = "table_column_debit";
  private String creditLabel = "table_column_credit";

  public RegTxnRenderer(PelnoviaGUI mdGUI, RootAccount root,
                        boolean twoLines,
                        TransactionSortListener listener) {
    this(mdGUI, root, twoLines, Color.cyan, Color.white, listener);
  }
  public RegTxnRenderer(PelnoviaGUI mdGUI, RootAccount root,
                        boolean twoLines, Color bgColor, Color txtColor,
                        TransactionSortListener listener) {
    super(mdGUI, root, twoLines, bgColor, txtColor, "gui.txn_column_widths", listener);
    // init() runs here, after the field initializers, so debitLabel and creditLabel already hold
    // their keys when it reads the labels.
    init();
  }
  
  /**
   * Index order matches row1Headers in paintTransaction: column 5 takes zero and negative values
   * and column 6 takes positive ones. Setting reverseAmountLabels only swaps which header text
   * sits over each.
   */
  protected String[] getFirstRowLabels() {
    return new String[] {
      "table_column_date",
      "table_column_checknum",
      "table_column_description",
      "table_column_account",
      "table_column_clearedchar",
      (reverseAmountLabels? creditLabel : debitLabel),
      (reverseAmountLabels? debitLabel : creditLabel),
      "table_column_balance"
    };
  }
        
  /**
   * A null entry leaves that column unlabelled on row two; only indexes 0, 2 and 3 are painted
   * there.
   */
  protected String[] getSecondRowLabels() {
    return new String[] {
      "table_column_taxdate",
      null,
      "table_column_memo",
      "table_column_rate",
      null,
      null,
      null,
      null,
    };
  }
        
  void setDebitCreditLabels(String debit, String credit) {
    this.debitLabel = debit;
    this.creditLabel = credit;
    init();
  }
  
  /**
   * Example: rowWidth 800, moneyWidth 90, date 80 gives minFixedWidth 18+80+270+90 = 458, so 342
   * is left over, with 228 for description and 114 for account. Integer division can drop a pixel,
   * so 343 left over also gives 228 and 114.
   */
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    int moneyWidth = Math.min(rowWidth / getColumnCount(),
                              fm.stringWidth("8000000000000"));
    int retn[] = new int[getColumnCount()];
    retn[0] = Math.min(rowWidth / getColumnCount(),
                       fm.stringWidth("88-88-8888__"));
    retn[1] = moneyWidth;
    retn[4] = 18;
    retn[5] = moneyWidth;
    retn[6] = moneyWidth;
    retn[7] = moneyWidth;
    int minFixedWidth = retn[4]+retn[0]+(3*moneyWidth)+retn[1];
    retn[2] = (2 * (rowWidth - minFixedWidth) / 3);
    retn[3] = ((rowWidth - minFixedWidth) / 3);
    return retn;
  }

  protected final int getColumnCount() {
    return 8;
  }
  
  /**
   * Column 2 (description) is the one given two thirds of the leftover width in
   * getPreferredFieldWidths.
   */
  protected final int getSizeableColumn() { return 2; }

  /**
   * Reads transaction, balance, dec, twoLines and the header arrays, which are inherited rather
   * than declared here, so they must be set before each paint.
   */
  protected final void paintTransaction(Graphics g) {
    //...Transaction..........................................................
    AbstractTxn atxn = transaction;
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    
    //...Row1.................................................................
    
    Shape c = g.getClip();
    AbstractTxnRenderer.paintDate(g, c,
                  row1Headers[0],
                  atxn.getDateInt()); // Date
    String checkNum = atxn.getCheckNumber();                 
    // An empty check number with exactly one other side borrows that side's number, shown in
    // brackets, e.g. "104" becomes "[104]".
    if ((checkNum.length() == 0) && (atxn.getOtherTxnCount() == 1)) {
      checkNum = atxn.getOtherTxn(0).getCheckNumber();
      if (checkNum.length() > 0) {
        checkNum = '[' + checkNum + ']';
      }
    }
    AbstractTxnRenderer.paintField(g, c,
                   row1Headers[1],
                   checkNum,
                   (byte) 1);
    AbstractTxnRenderer.paintField(g, c,
                   row1Headers[2],
                   atxn.getDescription(),   // Description
                   (byte) 1);
    AbstractTxnRenderer.paintAcct(g, c, 
          row1Headers[3], atxn); // Acct
                   
    // Cleared
    drawClearedStatus(g, c, row1Headers[4], atxn.getStatus());
    
    // money values
    long amount = atxn.getValue();
    // Zero and negative values are negated and painted in column 5, e.g. -2500 shows as 2500
    // there, and 2500 goes to column 6.
    if (amount <= 0) {
      AbstractTxnRenderer.paintField(g, c,
                     row1Headers[5],
                     curr.formatSemiFancy(-amount, this.dec),
                     (byte) 0);
    } else {
      AbstractTxnRenderer.paintField(g, c,
                     row1Headers[6],
                     curr.formatSemiFancy(amount, this.dec),
                     (byte) 0);
    }

    g.setColor(balance >= 0 ? Color.blue: Color.red);
    AbstractTxnRenderer.paintField(g, c,
                   row1Headers[7],
                   curr.formatSemiFancy(balance, this.dec),
                   (byte) 0);
    // Black is restored so the later fields are not drawn in the balance colour.
    g.setColor(Color.black);
    //...Row2.................................................................
    if (twoLines) {
      // The tax date is drawn only when it differs from the date, in dark gray.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        AbstractTxnRenderer.paintDate(g, c,
                      row2Headers[0],
                      atxn.getTaxDateInt()); // Tax Date
        g.setColor(Color.black);
      }
      // exact class check: parent transactions vs. splits
      if (transaction.getClass() == (parentTxnClass == null? parentTxnClass = classForName("com.pelnovia.apps.md.model.ParentTxn") : parentTxnClass)) {
        ParentTxn ptxn = (ParentTxn) atxn;
        AbstractTxnRenderer.paintField(g, c,
                       row2Headers[2],
                       ptxn.getMemo(),                // Memo
                       (byte) 1);
        // A rate is shown only for a single split whose account currency differs. getUserRate
        // turns the stored rate into one between the two currencies, and any exception is logged,
        // leaving the rate cell blank.
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            try {
              double rate = otxn.getRate();
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              AbstractTxnRenderer.paintField(g, c,
                           row2Headers[3],
                           StringUtils.formatRate(rate, this.dec),
                             (byte) 1);
            } catch (Exception e) {
              System.err.println("Got exception: "+e);
              e.printStackTrace(System.err);
            }
          }
        }
      
      } else {
        // For a split, the memo and the currency compared come from its parent transaction.
        SplitTxn stxn = (SplitTxn) atxn;
        ParentTxn otxn = stxn.getParentTxn();
        
        AbstractTxnRenderer.paintField(g, c,
                       row2Headers[2],
                       otxn.getMemo(),   // Memo
                       (byte) 1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            AbstractTxnRenderer.paintField(g, c,
                           row2Headers[3],
                           StringUtils.formatRate(rate, this.dec),
                           (byte) 1);
          } catch (Exception e) {
            System.err.println("Got exception: "+e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }
  
  /**
   * Holds the looked-up ParentTxn class; null until the first two-line paint.
   */
  static Class parentTxnClass = null;
  

  /**
   * Maps a model column index to a view column, and unmapped indexes give -1. Model columns 4 and
   * 12 both land on view column 4.
   */
  protected final int columnModelToView(int modelColumn) {
    switch (modelColumn) {
      case 0: return 0;
      case 2: return 2;
      case 3: return 5;
      case 4: return 4;
      case 5: return 3;
      case 12: return 4;
      case 9: return 1;
    }
    return -1;
  }
          
  /**
   * View columns 5 and 6 both map back to model column 3, and view 7 (balance) gives -1.
   */
  protected final int columnViewToModel(int viewColumn) {
    switch (viewColumn) {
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
  
  /**
   * Wraps the checked ClassNotFoundException in an Error so callers such as paintTransaction need
   * no catch.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
