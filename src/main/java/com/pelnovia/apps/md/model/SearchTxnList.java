package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.gui.TxnSearch;

import java.util.Enumeration;

/**
 * The transactions (parents and splits) of a data file that a search matches, in date order.
 */
public class SearchTxnList {

  private final TxnSet txns = new TxnSet();

  public SearchTxnList(RootAccount root, TxnSearch search) {
    boolean all = search.matchesAll();
    for (Enumeration e = root.getTransactionSet().getAllTransactions(); e.hasMoreElements(); ) {
      AbstractTxn txn = (AbstractTxn) e.nextElement();
      if (all || search.matches(txn)) {
        txns.addTxn(txn);
      }
    }
    AccountUtil.sortTransactions(txns, AccountUtil.DATE);
  }

  public int getRowCount() {
    return txns.getSize();
  }

  public Enumeration<AbstractTxn> getAllTransactions() {
    return txns.getAllTxns();
  }
}
