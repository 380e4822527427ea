/*
 * Draws one row of a loan account register: date, account, cleared status, debit and running
 * balance on the first line, and when two lines are shown, tax date, memo and an exchange rate on
 * the second. transaction, balance, dec, twoLines, rowHeight and the header arrays are inherited
 * from AbstractTxnRenderer. The remaining methods supply that base class with column labels,
 * widths, count and the mapping between model and visible column numbers. Negative amounts are
 * drawn as their absolute value in red; the balance is blue when zero or above and red below zero.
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
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * Renderer for transactions from within a loan account register
 */
public final class LoanTxnRenderer extends AbstractTxnRenderer {
  
  public LoanTxnRenderer(PelnoviaGUI mdGUI,
                         RootAccount rootAccount,
                         boolean showTwoLines,
                         TransactionSortListener sortListener)
  {
    // Cyan and white become the two background colors.
    this(mdGUI, rootAccount, showTwoLines, Color.cyan, Color.white, sortListener);
  }
  
  public LoanTxnRenderer(PelnoviaGUI mdGUI,
                         RootAccount rootAccount,
                         boolean showTwoLines,
                         Color background1,
                         Color background2,
                         TransactionSortListener sortListener)
  {
    super(mdGUI, rootAccount, showTwoLines, background1, background2,
          "gui.loan_txn_column_widths", sortListener);
    init();
  }  
  protected String[] getFirstRowLabels() {
    return new String[] {"table_column_date",
                         "table_column_account",
                         "table_column_clearedchar",
                         "table_column_debit",
                         "table_column_balance" };
  }
  /**
   * Row two labels only the date and account columns; the rate, if any, is still painted in the
   * third column of row two.
   */
  protected String[] getSecondRowLabels() {
    return new String[] {"table_column_taxdate",
                         "table_column_memo", null, null, null };
  }
  public Dimension getPreferredSize() {
    // The width is fixed at 350 pixels; the height doubles when two lines are shown.
    return new Dimension(350, twoLines ? rowHeight*2 : rowHeight);
  }
  protected int[] getPreferredFieldWidths(FontMetrics fm, int rowWidth) {
    // Each currency-sized column is capped by both an equal share of the row and the width of a
    // twelve-digit sample; for rowWidth 500 that share is 100, so a sample measuring 90 gives
    // currencyWidth 90.
    int currencyWidth = Math.min(rowWidth/getColumnCount(),
                                 fm.stringWidth("800000000000"));

    int[] cols = new int[getColumnCount()];
    cols[0] = currencyWidth;	// date
    cols[2] = 16;			// status
    cols[3] = currencyWidth;	// debit
    cols[4] = currencyWidth+6;	// balance
    int totalStaticWidth = cols[0]+cols[2]+cols[3]+cols[4];
    // The account column takes what remains. In the example that is 500 - 90 - 16 - 90 - 96 = 208.
    cols[1] = rowWidth-totalStaticWidth;		// account
    return cols;
  }

  protected final int getColumnCount() { return 5; }
  protected final int getSizeableColumn() { return 1; } // only the account is sizeable
  
  protected final void paintTransaction(Graphics g) {
    AbstractTxn atxn = transaction;
    // Every amount on the row is formatted in the currency of the transaction's own account.
    CurrencyType curr = atxn.getAccount().getCurrencyType();
    Shape c = g.getClip();

    paintDate(g, c, row1Headers[0], atxn.getDateInt());
    paintAcct(g, c, row1Headers[1], atxn);
    drawClearedStatus(g, c, row1Headers[2], atxn.getStatus());
    
    // Sign is shown only by color: an amount of -1500 is formatted as 1500 and painted red.
    long amount = atxn.getValue();
    if (amount < 0) {
      g.setColor(Color.red);
      paintField(g, c, row1Headers[3], curr.formatSemiFancy(-amount, dec), (byte) 0);
      g.setColor(Color.black);
    } else {
      paintField(g, c, row1Headers[3], curr.formatSemiFancy(amount, dec), (byte) 0);
    }

    g.setColor(balance >= 0L?Color.blue:Color.red);
    paintField(g, c, row1Headers[4], curr.formatSemiFancy(balance, dec), (byte) 0);
    g.setColor(Color.black);
    
    if (twoLines) {
      // The tax date is painted in dark gray only when it differs from the posting date.
      if (atxn.getTaxDateInt() != atxn.getDateInt()) {
        g.setColor(Color.darkGray);
        paintDate(g, c, row2Headers[0], atxn.getTaxDateInt());
        g.setColor(Color.black);
      }

      // A parent transaction shows its own memo, and a rate only when it has exactly one split
      // whose account currency differs from this row's currency.
      if (transaction.getClass() == ParentTxn.class) {
        ParentTxn ptxn = (ParentTxn)atxn;
        paintField(g, c, row2Headers[1], ptxn.getMemo(), (byte) 1);
        if (ptxn.getSplitCount() == 1) {
          SplitTxn otxn = ptxn.getSplit(0);
          CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
          if (otherCurr != curr) {
            try {
              double rate = otxn.getRate();
              // Any exception while converting or formatting the rate is printed to standard error
              // and the rate cell is left blank.
              rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
              paintField(g, c, row2Headers[2], StringUtils.formatRate(rate, dec), (byte) 1);
            } catch (Exception e) {
              System.err.println("Got exception: "+e);
              e.printStackTrace(System.err);
            }
          }
        }
      } else {
        // Otherwise the row is a split: memo and the other currency come from its parent
        // transaction.
        SplitTxn stxn = (SplitTxn)atxn;
        ParentTxn otxn = stxn.getParentTxn();
        paintField(g, c, row2Headers[1], otxn.getMemo(), (byte) 1);
        CurrencyType otherCurr = otxn.getAccount().getCurrencyType();
        if (otherCurr != curr) {
          try {
            double rate = stxn.getRate();
            rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
            paintField(g, c, row2Headers[2], StringUtils.formatRate(rate, dec), (byte) 1);
          } catch (Exception e) {
            System.err.println("Got exception: "+e);
            e.printStackTrace(System.err);
          }
        }
      }
    }
  }

  /**
   * Model columns 0, 3 and 5 map to visible columns 0, 2 and 1; every other model column returns
   * -1.
   */
  protected final int columnModelToView(int col) {
    switch (col) {
      case 0: return 0;
      case 3: return 2;
      case 5: return 1;
    }
    return -1;
  }
  
  /**
   * This is the inverse for visible columns 0 to 2; the debit and balance columns, 3 and 4, return
   * -1.
   */
  protected final int columnViewToModel(int col) {
    switch (col) {
      case 0: return 0;
      case 1: return 5;
      case 2: return 3;
    }
    return -1;
  }
  
}
