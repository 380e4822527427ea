package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.Txn;

import java.util.Calendar;
import java.util.Date;

/**
 * AccountTxnListModel 
 *
 * - transaction list model for a single account (optionally with its descendants) that
 *   listens to the account and keeps its balances up to date.
 */



public final class AccountTxnListModel extends TxnListModel implements AccountListener {

  //  the account that this AccountTxnListModel is listening to.
  private Account account;

  //  balances computed by recalcBalances.
  private long balance = 0,
               clearedBalance = 0,
               reconcilingBalance = 0,
               currentBalance = 0;   // current balance is what the balance is as of today, after doing split transfers

  /**
   * By default every filter is open, so all transactions show.
   */
  private boolean showReconciled = true,
                  showDebits = true,
                  showCredits = true,
                  includeDescendants = false,
                  showFutureTxns = true;


  public Account getAccount(){ return account; }

  /**
   * This must be called to stop listening, because the constructor registers the model with the
   * account.
   */
  public void disconnect(){ account.removeAccountListener(this); }

  //  returns true if the specified AbstractTxn is viewable; returns false otherwise.
  boolean isTransactionVisible(AbstractTxn txn){
    if(includeDescendants){
      if(!txn.getAccount().isDescendantOf(account))
        return false;   //  the txn does not belong to this account or any of its descendants
    }else{
      if(txn.getAccount() != account)
        return false;   //  the txn does not belong to this account
    }
    // "today" is fixed when the model is created, so a model kept past midnight still uses the
    // earlier day.
    if(!showFutureTxns && txn.getDate() > today) return false;
    // A value of zero counts as a debit.
    if(!showCredits && txn.getValue() > 0)    return false;
    if(!showDebits  && txn.getValue() <= 0)   return false;
    if(!showReconciled && txn.getStatus() == 20) return false;
    return true;
  }

  //  TxnListModel asks this for each transaction: the visibility test above.
  public boolean doesTxnMatch(Txn txn){
    return isTransactionVisible((AbstractTxn)txn);
  }

  /**
   * -1 means no start balance has been seen yet, which forces a recalculation on the first
   * modification.
   */
  private long oldStartBalance = -1;
  
  //  the register's start balance is ignored: recalcBalances starts from the account's own.
  public void setStartBalance(long startBal, boolean negate){}

  public long getBalance(){ return balance; }

  public long getClearedBalance(){ return clearedBalance; }

  public long getCurrentBalance(){ return currentBalance; }

  public long getReconcilingBalance(){ return reconcilingBalance; }

  //  recalculate balances given the ordered list of transactions.
  public synchronized void recalcBalances(){
    long bal = account.getUserStartBalance();
    long clr = bal;  //  everything below starts from the beginning balance for this account
    long rec = bal;
    long cur = bal;  //  balance today
    
    txnSet.recalcBalances(bal, account.balanceIsNegated());
    
    Calendar cal = Calendar.getInstance();
    // The cut-off is 23:58 today with seconds left as they are. Transactions dated up to then
    // count toward the current balance.
    cal.set(Calendar.MINUTE, 58);
    cal.set(Calendar.HOUR_OF_DAY, 23);
    
    long todayStop = cal.getTime().getTime();
        
    int n = txnSet.getSize();
        
    for(int i = 0; i < n; i++){
      AbstractTxn txn = getTxnAt(i);
      
      long date = txn.getDate();
      // Values are adjusted for splits as of the transaction's date before they are summed.
      long value = txn.getAccount().getCurrencyType().adjustValueForSplits(date, txn.getValue());
      
      //  status 20 counts toward the cleared and reconciling balances, status 30 only toward reconciling
      switch(txn.getStatus()){
      // For example, a start of 100 with +20 at status 20 and +5 at status 30 gives cleared 120
      // and reconciling 125.
      case 20: rec += value; clr += value; break;
      case 30: rec += value;             break;
      }
      
      if(date <= todayStop)
        cur += value;
      
      bal += value;
    }
    
    balance = bal;
    clearedBalance = clr;
    reconcilingBalance  = rec;
    currentBalance = cur;
  }


  //  the last minute of today; later transactions are hidden when future transactions are not shown.
  private final long today = Util.lastMinuteInDay(new Date()).getTime();

  /**
   * Other modifications leave the balances alone.
   */
  public void accountModified(Account acct){
    //  the balances only need to be recalculated when the account's start balance has changed.
    if(oldStartBalance == -1 || account.getStartBalance() != oldStartBalance)
      recalcBalances();
    oldStartBalance = account.getStartBalance();
  }

  public void accountBalanceChanged(Account acct){}

  //  adding or removing accounts does not change this account's transactions.
  public void accountDeleted(Account parent, Account deletedAcct){}

  public void accountAdded(Account parent, Account newAcct){}

  /**
   * Creates an AbstractTxn list model for the given account with the given sort.
   */
  public AccountTxnListModel(Account account, int sortType, boolean sortAscending, boolean showFutureTxns){
    this(account, true, true, true, false, sortType, sortAscending, showFutureTxns);
  }
  /**
   * Creates an AbstractTxn list model for the given account with the given sort,
   * showing future transactions.
   */
  public AccountTxnListModel(Account account, int sortType, boolean sortAscending){
    this(account, sortType, sortAscending, true);
  }

  /**
   * Creates an AbstractTxn list model for the given account, showing all transactions.
   */
  public AccountTxnListModel(Account account){
    this(account, true, true, true, true);
  }

  /**
   * Creates an AbstractTxn list model for the given account with the given filters,
   * sort type 0, ascending.
   */
  public AccountTxnListModel(Account account, boolean showReconciled,
                             boolean showCredits,   boolean showDebits,
                             boolean showFutureTxns){
    this(account, showReconciled, showCredits, showDebits, 
                  false, 
                  0, true, showFutureTxns);
  }


  public AccountTxnListModel(Account account, boolean showReconciled,
			     boolean showCredits,   boolean showDebits, 
                             boolean includeDescendants, 
			     int sortType, boolean sortAscending, boolean showFutureTxns) {
    //  initialize the TxnSortedSet from the Account of this TxnListModel.
    super(account.getRootAccount(), sortType, sortAscending);

    // The account and filter fields are assigned before refresh, so any visibility check during it
    // sees the final settings.
    this.includeDescendants = includeDescendants;
    
    
    this.account = account;

    this.showDebits = showDebits;
    this.showCredits = showCredits;
    this.showReconciled = showReconciled;
    this.showFutureTxns = showFutureTxns;

    refresh();
    
    //  start listening to the account only after the initial refresh.
    account.addAccountListener(this);
  }
  
}
