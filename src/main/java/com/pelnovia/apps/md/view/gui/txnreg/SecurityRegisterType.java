/*
 * Draws a security account's investment transactions as one read-only row each, with date, action,
 * cleared status, shares, price and amount. A static table of column keys sets the column count
 * and keys. When the date column is suppressed, each incoming column index is shifted up by one
 * before lookup. Action labels start as "?" and are filled from localized strings in
 * preferencesUpdated. Painting reads each transaction's values through one shared InvestFields
 * instance, which setFieldStatus refills before each row is drawn.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JPopupMenu;

public class SecurityRegisterType extends TxnRegisterType {
  
  /**
   * Holds one array of column keys per row of a transaction; getRowsPerTxn returns its length,
   * here 1.
   */
  private static String[][] INVST_FIELDS = null;
  private static String[] ACTION_LABELS = null;
  
  static {
    ACTION_LABELS = new String[TxnUtil.ALL_TXN_TYPES.length];
    for (int i=0; i<ACTION_LABELS.length; i++) {
      ACTION_LABELS[i] = "?";
    }
    INVST_FIELDS = new String[1][];
    INVST_FIELDS[0] = new String[] {
      "table_column_date", "table_column_action", "table_column_clearedchar", 
      "table_column_shares", "table_column_price", "table_column_amount" };
  }
  
  public static final String[] ACTION_TYPES = new String[TxnUtil.ALL_TXN_TYPES.length];
  
  /**
   * Reused for every painted transaction, so its values are only valid right after setFieldStatus.
   */
  private InvestFields fields = new InvestFields();
  
  public SecurityRegisterType(PelnoviaGUI mdGUI) {
    super(mdGUI);
  }
  
  /**
   * The popup offers only status changes and deletion, in line with isEditable returning false and
   * getTxnEditor returning null.
   */
  void configureRegister(TxnRegister reg) {
    JPopupMenu popup = new JPopupMenu();
    
    popup.add(reg.unclearTxnAction);
    popup.add(reg.reconcileTxnAction);
    popup.add(reg.clearTxnAction);
    popup.addSeparator();
    popup.add(reg.deleteSelTxnAction);
    
    reg.setActionPopup(popup);
  }
  
  public int getNumColumns() { 
    // Six keys give six columns, or five with the date column suppressed.
    int offset = getSuppressDateColumn() ? 1 : 0;
    return INVST_FIELDS[0].length - offset; 
  }
  
  public int getRowsPerTxn() { return INVST_FIELDS.length; }
  public boolean canDoSingleLineMode() { return true; }
  public boolean isEditable() { return false; }
  
  public RegTxnEditor getTxnEditor(AbstractTxn txn) { return null; }
  
  public String getColumnKey(int row, int column) {
    // The shift makes view column 0 read key index 1, so column 0 returns "table_column_action"
    // when the date is hidden.
    if (getSuppressDateColumn()) { column++; }
    if (row < 0  ||  row >= INVST_FIELDS.length) { return "?"; }
    if (column < 0  ||  column >= INVST_FIELDS[row].length) { return "?"; }
    return INVST_FIELDS[row][column];
  }
  
  public void preferencesUpdated() {
    super.preferencesUpdated();
    // Labels run parallel to TxnUtil.ALL_TXN_TYPES and are looked up as "invst_txntype_" plus the
    // type value.
    for (int i=0; i<ACTION_LABELS.length; i++) {
      ACTION_LABELS[i] = mdGUI.getStr("invst_txntype_"+ TxnUtil.ALL_TXN_TYPES[i]);
    }
  }
  
  protected void paintTransaction(Graphics g, RegisterInfo info, 
      Rectangle rect, TxnWrapper txnw, boolean highlight) {
    Rectangle[] rects = info.rowRectangles;
    if (rects == null) { return; }
    
    Color fgColor = txnw.isSelected ? colors.registerSelectedFG : Color.black;
    AbstractTxn atxn = txnw.txn;
    if (atxn == null) { return; }
    ParentTxn ptxn = atxn.getParentTxn();
    // Values come from the parent transaction, so the whole investment entry is shown whichever
    // split was passed in.
    fields.setFieldStatus(ptxn);
    
    Shape c = g.getClip();
    
    CurrencyType secCurr = atxn.getAccount().getCurrencyType();
    g.setColor(fgColor);
    paintDate(g, info, rect, rects[0], fields.date, c);
    paintField(g, info, rect, rects[1], getTxnTypeLabel(fields.txnType.ordinal()), 1, c);
    paintStatus(g, info, rect, rects[2], atxn.getStatus(), c);
    // The absolute value makes shares show as positive whatever their sign.
    paintField(g, info, rect, rects[3], secCurr.formatSemiFancy(Math.abs(fields.shares), dec), 0, c);
    // The stored price is inverted before conversion to a user rate; 0.04 becomes 25, while 0
    // stays 0 to avoid dividing by zero.
    double price = fields.price;
    if (price != 0) {
      price = 1 / price;
    }
    paintField(g, info, rect, rects[4], StringUtils.formatShortRate(
        CurrencyUtil.getUserRate(secCurr, fields.curr, price), dec), 1, c);
    paintField(g, info, rect, rects[5], fields.curr.formatSemiFancy(fields.amount, dec), 0, c);
    
    // Restores the clip saved before painting, undoing any clipping the paint steps set.
    g.setClip(c);
  }
  
  public void deleteTxns(AbstractTxn[] txns) {
    if (txns == null) { return; }
    // Each entry is replaced in place by its parent, so the caller's array changes and whole
    // parent transactions are deleted through the undo manager.
    for (int i=0; i<txns.length; i++) {
      txns[i] = txns[i].getParentTxn();
    }
    mdGUI.getUndoManager().deleteTxns(txns);
  }
    
  public int getPreferredFieldWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) { col++; }
    switch (col) {
      case 0 : return info.dateWidth;
      case 1 : return 0;
      case 2 : return 15;
      case 3 : return info.shortCurrencyWidth;
      case 4 : return info.shortCurrencyWidth;
      case 5 : return info.shortCurrencyWidth;
    }
    return 0;
  }

  public int getColMinWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) { col++; }
    switch (col) {
      case 0 : return info.dateWidth;
      case 2 : return 15;
      case 3 : 
      case 4 : 
      case 5 : return info.shortCurrencyWidth;
    }
    return 20;
  }

  public int getColPreferredWidth(RegisterInfo info, int col) {
    if (getSuppressDateColumn()) { col++; }
    switch (col) {
      case 0 : return info.dateWidth;
      case 2 : return 15;
      case 3 :
      case 4 :
      case 5 : return info.shortCurrencyWidth;
      // The action column gets a large preferred width, and getColResizeWeight gives it all extra
      // space.
      case 1 : return 400;
    }
    return 100;
  }

  public float getColResizeWeight(int col) {
    if (getSuppressDateColumn()) { col++; }
    return col == 1 ? 1.0f : 0.0f;
  }

  /**
   * Maps model column codes to view positions; 10 maps to 1, or to 0 with the date hidden, and
   * unknown codes give -1.
   */
  public int columnModelToView(int col) {
    int offset = getSuppressDateColumn() ? 1 : 0;
    switch (col) {
      case 0 : return 0-offset;
      case 2 : 
      case 10 : return 1-offset;
      case 12 : return 2-offset;
      case 3 : return 5-offset;
      case 4 : return 2-offset;
    }
    return -1;
  }
  
  /**
   * Reverse mapping; view columns 3 and 4 have no model code and return -1.
   */
  public int columnViewToModel(int col) {
    if (getSuppressDateColumn()) { col++; }
    switch (col) {
      case 0 : return 0;
      case 1 : return 10;
      case 2 : return 4;
      case 5 : return 3;
    }
    return -1;
  }
  
  /**
   * Linear search over ALL_TXN_TYPES; a type with no match returns "?".
   */
  public static final String getTxnTypeLabel(int txnType) {
    for (int i=0; i<ACTION_LABELS.length; i++) {
      if (txnType == TxnUtil.ALL_TXN_TYPES[i]) {
        return ACTION_LABELS[i];
      }
    }
    return "?";
  }
  
}
