/*
 * Lists the transactions of one account, or of the account and its descendants, filtered by sign,
 * date, status and an optional search, and keeps running totals for them. doesTxnMatch decides
 * which transactions the model accepts, and recalcBalances walks the transactions currently in the
 * list to fill the four balance fields read by the getters. The constructor sets every filter
 * before calling refresh and registers itself with the account afterwards. setIncludeDescendants
 * and setSearch call refresh again after a change. Edits to the account recalculate the balances
 * only when its start balance has moved.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.Txn;

/**
 * A list model for an individual account.  Computes the account's
 * balances from its transactions.
 */
public final class AccountRegTxnListModel extends TxnListModel implements AccountListener {

  private Account         account;
  /**
   * Matches every transaction and reports matchesAll; setSearch falls back to it instead of
   * keeping null.
   */
  private TxnSearch       defaultSearch;
  private TxnSearch       search;
  /**
   * The four totals are in the account's own currency and are only replaced at the end of
   * recalcBalances.
   */
  private long            balance        = 0;
  private long            clearedBalance = 0;
  private long            reconcilingBalance=0;
  private long            currentBalance = 0;
  private boolean         showReconciled = true;
  private boolean         showDebits     = true;
  private boolean         showCredits    = true;
  private boolean         includeDescendants=false;
  private boolean         showFutureTxns = true;
  /**
   * -1 marks that accountModified has not yet recorded a start balance, which forces the first
   * call to recalculate.
   */
  private long            oldStartBalance=-1;
  /**
   * The date used by the future-transaction filter and the current balance; recalcBalances
   * refreshes it each time it runs.
   */
  private int             today          = Util.getStrippedDateInt();
  
  /**
   * Creates a list model showing all reconciled, credit and debit
   * transactions of the account.
   */
  public AccountRegTxnListModel(Account account, int sortedBy, boolean ascending,
                                boolean showFutureTxns) {
    this(account, true, true, true, false, sortedBy, ascending, showFutureTxns);
  }

  /**
   * Creates a list model showing all transactions of the account.
   */
  public AccountRegTxnListModel(Account account, int sortedBy, boolean ascending) {
    this(account, sortedBy, ascending, true);
  }

  public AccountRegTxnListModel(Account account) {
    this(account, true, true, true, true);
  }

  public AccountRegTxnListModel(Account account, boolean showReconciled,
                                boolean showCredits, boolean showDebits,
                                boolean showFutureTxns) {
    this(account, showReconciled, showCredits, showDebits, false, 0, true, showFutureTxns);
  }

  public AccountRegTxnListModel(Account account, boolean showReconciled,
                                boolean showCredits, boolean showDebits,
                                boolean includeDescendants,
                                int sortedBy, boolean ascending,
                                boolean showFutureTxns) {
    super(account.getRootAccount(), sortedBy, ascending);
    this.includeDescendants   = includeDescendants;
    this.account              = account;
    this.showDebits           = showDebits;
    this.showCredits          = showCredits;
    this.showReconciled       = showReconciled;
    this.showFutureTxns       = showFutureTxns;
    defaultSearch             = new TxnSearch() {
         public final boolean matches(Txn txn) { return true; }
         public final boolean matchesAll() { return true; }
    };
    search                    = defaultSearch;
    // Called after every flag is set, so the first filtering uses them; the listener is added only
    // once the model is built.
    refresh();
    account.addAccountListener(this);
  }

  public void setIncludeDescendants(boolean includeDescendants) {
    this.includeDescendants=includeDescendants;
    refresh();
  }

  @Override
  public Account getAccount() {
    return account;
  }

  public void disconnect() {
    account.removeAccountListener(this);
  }

  @Override
  boolean isTxnFiltered(AbstractTxn txn) {
    return false;
  }

  /**
   * Returns true if the given transaction should be accepted into
   * this model.
   */
  @Override
  public boolean doesTxnMatch(Txn txn) {
    // Ownership is checked first: a transaction of another account fails here whatever the other
    // flags say.
    if (includeDescendants) {
      if (!(txn.getAccount().isDescendantOf(account))) {
        return false;
      }
    }
    else if (txn.getAccount() != account) {
      return false;
    }
    if (!showFutureTxns && txn.getDateInt() > today) {
      return false;
    }
    // A value of zero counts as a debit: showDebits false drops it, but showCredits false keeps
    // it.
    if (!showCredits && txn.getValue() > 0) {
      return false;
    }
    if (!showDebits && txn.getValue() <= 0) {
      return false;
    }
    // Transactions with status code 20 are the ones excluded here; recalcBalances counts the same
    // code toward the cleared balance.
    if (!showReconciled && txn.getStatus() == 20) {
      return false;
    }
    if (search != null) {
      if (!search.matches(txn)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Causes this tablemodel to filter transactions based on the search
   * that is passed in.
   */
  public void setSearch(TxnSearch search) {
    TxnSearch oldSearch=this.search;
    // A null search, or one that reports matching everything, is replaced by defaultSearch, so
    // doesTxnMatch always has a search to apply.
    if (search != null && !search.matchesAll()) {
      this.search=search;
    }
    else {
      this.search=defaultSearch;
    }
    // Refreshes only when the active search differs by equals; setting null twice keeps
    // defaultSearch and skips the refresh.
    if (oldSearch == null || !oldSearch.equals(this.search)) {
      refresh();
    }
  }

  public long getBalance() {
    return balance;
  }

  public long getClearedBalance() {
    return clearedBalance;
  }

  public long getCurrentBalance() {
    return currentBalance;
  }

  public long getReconcilingBalance() {
    return reconcilingBalance;
  }

  public void setStartBalance(long startBal, boolean negate) {
  }

  @Override
  synchronized public void recalcBalances() {
    rootAccount.getCurrencyTable();
    CurrencyType   thisAcctCurr   = account.getCurrencyType();
    AbstractTxn    t              = null;
    int            numTxns        = 0;
    long           balance        = 0;
    long           clearedBalance = 0;
    long           currentBalance = 0;
    long           reconcilingBalance = 0;
    int            date           = 0;
    long           amount         = 0;
    CurrencyType   txnCurr        = null;

    balance = account.getUserStartBalance();
    setStartBalance(balance, account.balanceIsNegated());

    // now that we have the start balance, let the superclass recalculate.
    super.recalcBalances();

    clearedBalance  = balance;
    reconcilingBalance=balance;
    currentBalance  = balance;
    today           = Util.getStrippedDateInt();

    // run through the list of txns, adding their values to the total balance
    numTxns         = txnSet.getSize();
    // Example in one currency with no split adjustment: start 100, then +50 with status 20 dated
    // in the past, -30 with status 30 dated after today, and +10 with another status dated today
    // give balance 130, cleared 150, reconciling 120 and current 160.
    for (int i=0; i<numTxns; i++) {
      t       = getTxnAt(i);
      date    = t.getDateInt();
      txnCurr = t.getAccount().getCurrencyType();
      // Each amount is first adjusted for splits as of the transaction date in its own account's
      // currency, then converted into this account's currency, so descendants in other currencies
      // add up correctly.
      amount  = txnCurr.adjustValueForSplitsInt(date, t.getValue());
      amount  = CurrencyUtil.convertValue(amount, txnCurr, thisAcctCurr);
      // Status 20 adds to both the cleared and reconciling totals, status 30 only to reconciling,
      // and any other status to neither; the full balance takes every amount.
      switch (t.getStatus()) {
        case 20: {
          reconcilingBalance += amount;
          clearedBalance     += amount;
          break;
        }
        case 30: {
          reconcilingBalance += amount;
          break;
        }
      }
      // Future-dated amounts are left out of currentBalance but still counted in balance.
      if (date <= today) {
        currentBalance += amount;
      }
      balance     += amount;
    }
    this.balance = balance;
    this.clearedBalance   = clearedBalance;
    this.reconcilingBalance=reconcilingBalance;
    this.currentBalance   = currentBalance;
  }

  /**
   * Called when an account is modified.
   */
  public void accountModified(Account acct) {
    // Only this account's own modifications matter; changes to descendants are ignored even when
    // includeDescendants is on.
    if (acct != account) {
      return;
    }
    // Recalculates on the first notice or when the start balance has changed; other edits leave
    // the totals and rows untouched.
    if (oldStartBalance == -1 
      || account.getStartBalance() != oldStartBalance) {
      recalcBalances();
      fireContentsChanged(this, 0, txnSet.getSize()-1);
    }
    oldStartBalance = account.getStartBalance();
  }

  public void accountBalanceChanged(Account acct) {
  }

  public void accountDeleted(Account parent, Account deletedAcct) {
  }

  /**
   * Called when an account is added as a child of another account.
   */
  public void accountAdded(Account parent, Account newAcct) {
  }

}
