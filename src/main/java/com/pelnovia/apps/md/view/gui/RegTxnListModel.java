package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;

import javax.swing.ListModel;

/**
 * The list of transactions shown by a register: rows are transactions in display order
 * (honouring the sort direction), each with its running balance.
 */
public interface RegTxnListModel extends ListModel {

  /** The transaction at the given displayed row. */
  public AbstractTxn getTxnAt(int idx);

  /** Fills the given wrapper with the transaction and its balance at the given displayed row. */
  public void getTxnAt(int txnNum, TxnWrapper txnWrapper);

  /** The transaction and its balance at the given row, in a wrapper that is reused by each call. */
  public TxnWrapper getTxnWrapperAt(int txnNum, boolean secondary);

  /** The displayed row of the transaction, or a negative value when it is not shown. */
  public int getTxnIndex(AbstractTxn t);

  /** Sorts the rows by the given sort key and direction. */
  public void sortTransactions(int sortBy, boolean ascending);

}
