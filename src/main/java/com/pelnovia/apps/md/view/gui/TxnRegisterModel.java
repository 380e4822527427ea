package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;

import java.util.Enumeration;

/**
 * This class encapsulates some methods common between all of the different
 * types of models we can set up for a TxnRegister.
 */
public interface TxnRegisterModel extends RegTxnListModel{
  
  /**
   * Sets the starting balance for the register.
   */
  public void setStartBalance( long start, boolean inCurrency );
  
  /**
   * connect and disconnect start and stop this model following transaction changes.
   */
  public void connect();
  
  public void disconnect();
  
   public Enumeration getAllTransactions();

  /**
   * Toggle the sort order of transactions in this register model
   */
  public void toggleAscending();
  
  
  /**
   * Return the sort order used for transactions in this register model
   */
  public int getSortOrder();
  
  public boolean getSortAscending();
  
  /**
   * Tell the model to sort by this category in this direction
   */
  public void sortTransactions( int sortBy, boolean ascending );
  
  
  /**
   * Get the number of rows in this register
   */
  public int getSize();
  
  
  /**
   * Whether running balances are computed over the shown (filtered) rows only
   */
  public void setFilteredBal(boolean b);
  
  /**
   * Cause balances to be recalculated 
   */
  public void recalcBalances();
  
  /**
   * Gives the row of t as displayed, honouring the sort direction. It is negative when t is not in
   * the model.
   */
  public int getTransactionIndex( AbstractTxn t );
  
  /**
   * Get the transaction record at the indicated row.
   */
  public AbstractTxn getTxnAt( int txnNum );
  
  /**
   * Return the transaction and its balance at the indicated row
   * in this model
   */
  public void getTxnAt( int txnNum, TxnWrapper txnWrapper );
}
