package com.pelnovia.apps.md.view.gui;

/** Methods that are shared between TxnEditor and SplitTxnEditor. */
public interface TxnEditorInterface
{
  long getTransactionAmount();

  boolean transactionModified();

  void setValue(long v);

  void setDate(long d);

  void setTaxDate(long d);

  void setCheckNumber(String s);

  void setPayee(String p);

  void setMemo(String m);

  /**
   * Returning false keeps the editor open, and the wrapper passes this result back unchanged.
   */
  boolean goingAway();
}
