package com.zaltaria.pelnovia.model;

import java.util.Date;

/**
 * Represents an Account from an OnlineAccountManager
 */
public interface OnlineAccountProxy {
  
  /**
   * OFX identifiers reported for the account behind this proxy. getAccount returns the local
   * Account it represents.
   */
  String getOFXBrokerID();
  String getOFXAccountNumber();
  String getOFXRoutingNumber();
  String getOFXBranchID();
  String getOFXAccountType();
  
  String getOFXAccountKey();
  String getAccountKey(); 
	
  Account getAccount();
  
  Date getDownloadStartDate();
  
  /**
   * Records when transactions were last updated for this account.
   */
  void setOFXLastTxnUpdate(long lastTxnUpdate);
	
  int getAccountMsgType();

  /* Is this account a credit card? */
  boolean isCreditCard();
  
  /* Is this account an investment account? */
  boolean isInvestment();
  	
  /* Downloads and returns a list of new transactions */
  OnlineTxnList getDownloadedTxns();
  
  /* download and return a list of payees */
  OnlinePayeeList getPayees();
  
  /* download and return a list of scheduled / pending payments */
  OnlinePaymentList getPayments();
  
  /* Gets the currency from this account */
  CurrencyType getCurrency();
  
  /* Set the ledger balance, of set to 0 to ignore */
  void setOnlineLedgerBalance(long ledgerBalance, long ledgerBalanceDate);
  
  /* Sets the available balance, or set to 0 to ignore */
  void setOnlineAvailBalance(long availBalance, long availBalanceDate);
}
