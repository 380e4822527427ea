package com.pelnovia.apps.md.model;

/**
 * Defines the protocol for monitoring changes to an <code>Transaction</code> set
 * so that any component may update itself as these changes occur.
 */


public interface TransactionListener
{
  
  /**
   * <code>AbstractTxn</code> was removed from the <code>TxnSet</code>
   */
  void transactionRemoved(AbstractTxn txn);
  
  /**
   * <code>AbstractTxn</code> was added to the <code>TxnSet</code>
   */
  void transactionAdded (AbstractTxn txn);
  
  /**
   * <code>AbstractTxn</code> was modifed
   */
  void transactionModified(AbstractTxn txn);
  
}
