/*
 * Adapts a model Account to the online banking proxy interface and forwards almost every call to
 * the account. A forBillPayment flag makes account number, routing number and account type come
 * from the account's bill pay settings instead of its regular online settings. The account key is
 * the account number as a string. Payees and payments are looked up through the account's bill pay
 * service with this proxy as the argument.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlinePayeeList;
import com.pelnovia.apps.md.model.OnlinePaymentList;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.OnlineTxnList;

/**
 * An OnlineAccountProxy implementation for a Pelnovia Account.
 */
public class MDAccountProxy implements OnlineAccountProxy {
  private Account acct;
  /**
   * Chooses between the bill pay and the regular OFX identifiers; all other getters ignore it.
   */
  private boolean forBillPayment;
  /**
   * Defaults to the regular, non-bill-pay identifiers.
   */
  public MDAccountProxy(Account acct) {
    this(acct, false);
  }
  public MDAccountProxy(Account acct, boolean forBillPayment) {
    this.acct = acct;
    this.forBillPayment = forBillPayment;
  }
  /**
   * Shows the account followed by its key, for example "(Checking:5)".
   */
  public String toString() {
    return "("+acct+":"+getAccountKey()+")";
  }
  public Account getAccount() {
    return acct;
  }
  public String getOFXBrokerID() {
    return acct.getOFXBrokerID();
  }
  public String getOFXAccountNumber() {
    return forBillPayment ? acct.getOFXBillPayAccountNumber() : acct.getOFXAccountNumber();
  }
  public String getOFXRoutingNumber() {
    return forBillPayment ? acct.getOFXBillPayBankID() : acct.getOFXBankID();
  }
  public String getOFXBranchID() {
    return acct.getOFXBranchID();
  }
  public String getOFXAccountType() {
    return forBillPayment ? acct.getOFXBillPayAccountType() : acct.getOFXAccountType();
  }
  public String getOFXAccountKey() {
    return acct.getOFXAccountKey();
  }
  public String getAccountKey() {
    return String.valueOf(acct.getAccountNum());
  }
  public long getOFXLastTxnUpdate() {
    return acct.getOFXLastTxnUpdate();
  }
  public void setOFXLastTxnUpdate(long updateDate) {
    acct.setOFXLastTxnUpdate(updateDate);
  }
  /**
   * Credit card and investment are decided by the account's concrete class.
   */
  public boolean isCreditCard() {
    return acct instanceof CreditCardAccount;
  }
  public boolean isInvestment() {
    return acct instanceof InvestmentAccount;
  }
  public OnlineTxnList getDownloadedTxns() {
    return acct.getDownloadedTxns();
  }
  /**
   * The payees and payments that the account's bill pay service keeps for this account; null when
   * no bill pay service is set up.
   */
  public OnlinePayeeList getPayees() {
    OnlineService svc = acct.getBillPayFI();
    return (svc == null) ? null : svc.getPayees(this);
  }
  /**
   * Like getPayees, returns null when the account has no bill pay service.
   */
  public OnlinePaymentList getPayments() {
    OnlineService svc = acct.getBillPayFI();
    return (svc == null) ? null : svc.getPayments(this);
  }
  public CurrencyType getCurrency() {
    return acct.getCurrencyType();
  }
  public void setOnlineLedgerBalance(long amount, long date) {
    acct.setOnlineLedgerBalance(amount, date);
  }
  public void setOnlineAvailBalance(long amount, long date) {
    acct.setOnlineAvailBalance(amount, date);
  }
  /**
   * Taken from the account's OFX message type.
   */
  public int getAccountMsgType() {
    return acct.getOFXAccountMsgType();
  }
}
