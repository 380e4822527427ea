package com.pelnovia.apps.md.model;

/**
 * A transaction as it is seen from one account: a ParentTxn, a SplitTxn, or the view of a split
 * from the parent's side (see TxnIterator). Dates are ints taken as YYYYMMDD.
 */
public interface Txn
{
  /** When this transaction was first entered, as a time stamp in milliseconds. */
  public long getDateEntered();

  public int getDateInt();

  public int getTaxDateInt();

  /** The change this transaction makes to the balance of getAccount(). */
  public long getValue();

  /** The parent transaction; a parent returns itself. */
  public ParentTxn getParentTxn();

  public int getOtherTxnCount();

  /** The transaction on the other side: the parent of a split, or split i of a parent. */
  public AbstractTxn getOtherTxn(int i);

  public boolean isTransferTo(Account acct);

  public String getTransferType();

  public Account getAccount();

  public String getDescription();

  public byte getStatus();

  public char getStatusChar();

  public String getCheckNumber();

  public int getCheckNumAsInt();

  public long getTxnId();

  public boolean isNew();

  public void setIsNew(boolean isNew);

  public String getTag(String tag);

  public String getTag(String tag, String defaultValue);
}
