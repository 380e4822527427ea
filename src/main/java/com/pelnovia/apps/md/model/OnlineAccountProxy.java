package com.pelnovia.apps.md.model;

/**
 * An account as the online banking (OFX) code sees it: its OFX identifiers, the local Account,
 * and the downloaded transactions, payees and payments that belong to it.
 */
public interface OnlineAccountProxy {

  String getOFXBrokerID();
  String getOFXAccountNumber();
  String getOFXRoutingNumber();
  String getOFXBranchID();
  String getOFXAccountType();

  String getOFXAccountKey();
  String getAccountKey();

  Account getAccount();

  long getOFXLastTxnUpdate();

  /**
   * Records when transactions were last updated for this account.
   */
  void setOFXLastTxnUpdate(long lastTxnUpdate);

  int getAccountMsgType();

  /* Is this account a credit card? */
  boolean isCreditCard();

  /* Is this account an investment account? */
  boolean isInvestment();

  /* The downloaded transactions of this account */
  OnlineTxnList getDownloadedTxns();

  /* The bill-pay payees of this account */
  OnlinePayeeList getPayees();

  /* The scheduled / pending payments of this account */
  OnlinePaymentList getPayments();

  /* Gets the currency from this account */
  CurrencyType getCurrency();

  /* Set the ledger balance, or set to 0 to ignore */
  void setOnlineLedgerBalance(long ledgerBalance, long ledgerBalanceDate);

  /* Sets the available balance, or set to 0 to ignore */
  void setOnlineAvailBalance(long availBalance, long availBalanceDate);
}
