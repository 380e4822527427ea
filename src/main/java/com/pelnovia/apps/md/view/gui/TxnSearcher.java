package com.pelnovia.apps.md.view.gui;


import javax.swing.SwingUtilities;

/**
 * Convenience for running searches in the events dispatch
 * thread.
 */
public class TxnSearcher
  implements Runnable {
  private AccountRegTxnListModel txnSet;
  private TxnSearch nextSearch = null;

  /**
   * Construct searcher for specified transaction model.
   * @param txnSet   transaction list model to publish search
   */
  public TxnSearcher(AccountRegTxnListModel txnSet) {
    this.txnSet = txnSet;
  }

  /**
   * Set the next search to perform.
   */
  public synchronized void setSearch(TxnSearch txnSearch) {
    // Only the latest search is kept. Several calls before the event thread runs collapse into
    // one, and the extra queued runs find null and do nothing.
    nextSearch = txnSearch;
    SwingUtilities.invokeLater(this);
  }

  /** Run the next search, if one is set. */
  public void run() {
    TxnSearch currentSearch;
    // Reading and clearing under the lock keeps a search set at the same moment from being lost;
    // the search itself then runs on the event thread outside the lock.
    synchronized(this) {
      currentSearch = nextSearch;
      nextSearch = null;
    }
    if(currentSearch != null) {
      txnSet.setSearch(currentSearch);
    }
  }
}
