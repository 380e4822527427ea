/*
 * List model that keeps only the transactions accepted by a TxnSearch and computes their running
 * balances from a settable start balance, which can optionally be negated.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.Txn;

public final class SearchTxnListModel extends TxnListModel {

  // transaction search
  private TxnSearch search = null;

  /**
   * Both values are passed to txnSet.recalcBalances; they default to a zero start balance and no
   * negation.
   */
  private long startBalance = 0;
  private boolean negateBalances = false;

  
  /** Creates a new instance of SearchTxnListModel */
  public SearchTxnListModel(RootAccount rootAccount,
                            TxnSearch search,
                            int sortedBy, boolean ascending) {
    super(rootAccount, sortedBy, ascending);
    // search is set before refresh() because doesTxnMatch() reads it.
    this.search = search;
    refresh();
  }

  /**
   * Both fields are stored before recalculating, and the list membership is left unchanged.
   */
  public void setStartBalance(long startBalance, boolean negateBalances) {
    this.startBalance = startBalance;
    this.negateBalances = negateBalances;
    recalcBalances();
  }

  /**
   * Calling refresh() rebuilds the list against the new filter.
   */
  public void setSearch(TxnSearch newSearch) {
    this.search = newSearch;
    refresh();
  }

  
  /**
   * Requires a non-null search.
   */
  public final boolean doesTxnMatch(Txn txn) {
    return search.matches(txn);
  }

  /**
   * Uses the inherited txnSet together with the stored start balance and flag.
   */
  public void recalcBalances() {
    txnSet.recalcBalances(startBalance, negateBalances);
  }
  
}
