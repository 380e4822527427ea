/*
 * A one-method test that decides whether a given transaction passes a filter.
 */
package com.pelnovia.apps.md.model;

public interface TxnFilter {

  public boolean containsTxn(AbstractTxn txn);

}
