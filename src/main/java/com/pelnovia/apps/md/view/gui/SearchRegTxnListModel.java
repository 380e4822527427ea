/*
 * Transaction list model whose members are chosen by a TxnSearch and whose rows can be narrowed
 * further by a second TxnSearch used as a filter. Changing either one refreshes the list, and
 * setStartBalance stores the opening balance and sign before recalculating balances.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.Txn;

public final class SearchRegTxnListModel extends TxnListModel {

  private TxnSearch search = null;
  private TxnSearch filter = null;

  private long startBalance = 0;
  private boolean negateBalances = false;

  private SearchRegTxnListModel secondaryList = null;

  public SearchRegTxnListModel(RootAccount rootAccount,
                               TxnSearch search,
                               int sortedBy,
                               boolean ascending) {
    this(rootAccount, search, sortedBy, ascending, null);
  }

  public SearchRegTxnListModel(RootAccount rootAccount,
                               TxnSearch search,
                               int sortedBy,
                               boolean ascending,
                               SearchRegTxnListModel secondaryModel) {

    super(rootAccount, sortedBy, ascending);

    this.secondaryModel = secondaryModel;
    secondaryList = secondaryModel;
    setSearch(search);
  }

  public void setStartBalance(long startBalance, boolean negateBalances) {
    this.startBalance = startBalance;
    this.negateBalances = negateBalances;

    recalcBalances();
  }

  public boolean getNegateBalances() {
    return negateBalances;
  }

  public long getStartBalance() {
    return startBalance;
  }

  public void setSearch(TxnSearch newSearch) {
    search = newSearch;
    refresh();
  }

  /**
   * Refreshes only when a different filter object is given, so passing the current filter again
   * does no work.
   */
  public void setFilter(TxnSearch newFilter) {
    if (filter != newFilter) {
      filter = newFilter;
      refresh();
    }
  }

  public TxnSearch getFilter() {
    return filter;
  }

  /**
   * While the search is null no transaction matches.
   */
  public final boolean doesTxnMatch(Txn txn) {
    if (txn == null) {
      return false;
    }

    if (search == null) {
      return false;
    }

    return search.matches(txn);
  }

  /**
   * A transaction is hidden only when a filter exists and rejects it; a null filter hides nothing.
   */
  public final boolean isTxnFiltered(AbstractTxn txn) {
    if (txn == null) {
      return false;
    }
    return (filter != null) && (!filter.matches(txn));
  }


}
