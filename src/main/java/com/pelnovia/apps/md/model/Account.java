package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An account.
 */
public abstract class Account {

  // reserved account id for accounts.
  public static final int SPLIT_ACCOUNT_ID = -1;

  // The various kinds of accounts:

  public static final int ACCOUNT_TYPE_ROOT = 0;

  /**
   * Type numbers set the order used by sortAccounts: lower numbers sort first.
   */
  public static final int ACCOUNT_TYPE_BANK = 1000;

  public static final int ACCOUNT_TYPE_CREDIT_CARD = 2000;

  public static final int ACCOUNT_TYPE_INVESTMENT = 3000;

  public static final int ACCOUNT_TYPE_SECURITY = 4000;

  public static final int ACCOUNT_TYPE_ASSET = 4300;

  public static final int ACCOUNT_TYPE_LIABILITY = 4600;

  public static final int ACCOUNT_TYPE_LOAN = 5000;

  public static final int ACCOUNT_TYPE_EXPENSE = 6000;

  public static final int ACCOUNT_TYPE_INCOME = 7000;

  // key for default category
  private static final String DEFAULT_CATEGORY = "default_category";

  // the id for each budget amount
  private static final String[] BUDGET_AMT_IDS = { "budget_amt_0", "budget_amt_1",
                                                   "budget_amt_2", "budget_amt_3",
                                                   "budget_amt_4", "budget_amt_5",
                                                   "budget_amt_6", "budget_amt_7",
                                                   "budget_amt_8", "budget_amt_9" };

  // the id for each budget period like weekly, quarterly, monthly, yearly
  private static final String[] BUDGET_INTERVAL_IDS = { "budget_int_0", "budget_int_1",
                                                        "budget_int_2", "budget_int_3",
                                                        "budget_int_4", "budget_int_5",
                                                        "budget_int_6", "budget_int_7",
                                                        "budget_int_8", "budget_int_9" };

  // the id for budget categories like required, discretionary, misc., etc.
  private static final String[] BUDGET_CLASS_IDS = { "budget_class_0", "budget_class_1",
                                                     "budget_class_2", "budget_class_3",
                                                     "budget_class_4", "budget_class_5",
                                                     "budget_class_6", "budget_class_7",
                                                     "budget_class_8", "budget_class_9" };

  // the maximum number of budgets for an account
  public static final int MAX_BUDGETS = 10;

  // budget periods
  public static final String BUDGET_INTERVAL_MONTHLY = "m";

  public static final String BUDGET_INTERVAL_WEEKLY = "w";

  public static final String BUDGET_INTERVAL_QUARTERLY = "q";

  public static final String BUDGET_INTERVAL_YEARLY = "y";

  // budget categories
  public static final String BUDGET_CLASS_MISC = "m";

  /**
   * Shares "m" with BUDGET_INTERVAL_MONTHLY; classes and intervals live under separate keys, so
   * the values never meet.
   */
  public static final String BUDGET_CLASS_DISCRETIONARY = "d";

  public static final String BUDGET_CLASS_REQUIRED = "r";

  public static final String BUDGET_CLASS_INCOME = "i";

  // account name
  private String accountName = null;

  private String accountNameUpper = null;

  // account's number, uniquely identifies this account
  private int accountNum = -1;

  // type of the account
  private int accountType = ACCOUNT_TYPE_ROOT;

  private Account[] subAccounts; // child accounts

  private int numSubAccounts = 0;

  private Hashtable parameters = null; // account parameters

  private Vector listeners = null; // account listeners notified of changes to thi account

  private Account parentAccount = null; // parent account

  private CurrencyType currency = null; // currency used for this accunt

  private long startBalance; // starting balance

  protected boolean negate = false; // if we are to negate balances

  private boolean dirty = false;

  long currentBalance = 0;

  long balance = 0;

  long clearedBalance = 0L;

  long reconcilingBalance = 0L;

  // balance of the transactions that are not new (unconfirmed downloads)
  long confirmedBalance = 0L;

  // previous values so listeners can check if it changed:

  long oldCurrentBalance = 0;

  /**
   * These are what checkBalanceListeners compares against. They are refreshed in zeroAllBalances
   * and after each notification.
   */
  long oldBalance = 0;

  long oldClearedBalance = 0L;

  long oldReconcilingBalance = 0L;

  private OnlineTxnList downloadTxnList = null;

  private OnlineTxnList onlineBillList = null;

  private OnlineTxnList billpayTxnList = null;

  private static Class rootAccountClass = null;

  public final boolean isLeafNode() {
    return subAccounts == null || subAccounts.length <= 0;
  }

  /**
   * The tags are stored as one encoded string holding the encoded tags separated by tabs.
   */
  public String[] getCheckNumTags(String defaultTags) {
    String tagStr = getParameter("checknum_tags", defaultTags);
    // A missing parameter with a null default yields an empty array, not null.
    if(tagStr == null)
      return new String[0];

    // Tags carry two layers of encoding: each tag is encoded before the tab join, and the joined
    // string is encoded again. Decoding reverses the layers in the opposite order.
    String decoded = StringUtils.decode(tagStr);
    int count = StringUtils.countFields(decoded, '\t');
    String[] tags = new String[count];
    for(int i = 0; i < count; i++) {
      tags[i] = StringUtils.decode(StringUtils.fieldIndex(decoded, '\t', i));
    }
    return tags;
  }

  public void setCheckNumTags(String[] tags) {
    if(tags == null) {
      // A null array removes the parameter.
      setParameter("checknum_tags", null);
      return;
    }

    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < tags.length; i++) {
      if(i != 0)
        sb.append('\t');
      sb.append(StringUtils.encode(tags[i]));
    }
    setParameter("checknum_tags", StringUtils.encode(sb.toString()));
  }

  public long getOFXLastTxnUpdate() {
    String upd = getParameter("ofx_last_txn_update");
    if(upd == null)
      return 0;

    // Missing or unparsable values read as 0.
    try { return Long.parseLong(upd); }
    catch(Exception e) {
      System.err.println("Warning: unvalid ofx_last_txn_update value: " + upd);
    }
    return 0;
  }

  public void setOFXLastTxnUpdate(long last) {
    setParameter("ofx_last_txn_update", String.valueOf(last));
  }

  public String getOFXAccountNumber() {
    return getParameter("ofx_account_number", "");
  }

  public void setOFXAccountNumber(String ofxAccountNumber) {
    setParameter("ofx_account_number", ofxAccountNumber);
  }

  public String getOFXAccountKey() {
    return getParameter("ofx_account_key", "");
  }

  public void setOFXAccountKey(String key) {
    setParameter("ofx_account_key", key);
  }

  public void setOFXAccountType(String atype) {
    setParameter("ofx_account_type", atype);
  }

  public String getOFXAccountType() {
    return getParameter("ofx_account_type", "");
  }

  public String getOFXBankID() {
    return getParameter("ofx_bank_id", "");
  }

  public void setOFXBankID(String id) {
    setParameter("ofx_bank_id", id);
  }

  public String getOFXBranchID() {
    return getParameter("ofx_branch_id", "");
  }

  public void setOFXBranchID(String id) {
    setParameter("ofx_branch_id", id);
  }

  public String getOFXBrokerID() {
    return getParameter("ofx_broker_id", "");
  }

  public void setOFXBrokerID(String id) {
    setParameter("ofx_broker_id", id);
  }

  /** returns whether this account is a candidate for online banking */
  public boolean isOnlineBankingCandidate() {
    // Only bank accounts with no banking service set qualify.
    return accountType == ACCOUNT_TYPE_BANK && getBankingFI() == null;
  }

  /** returns whether this account is a candidate for online billpay */
  public boolean isOnlineBillpayCandidate() {
    return accountType == ACCOUNT_TYPE_BANK && getBillPayFI() == null;
  }

  public boolean isOnlineEnabled() {
    return getBankingFI() != null || getBillPayFI() != null;
  }

  public OnlineService getBankingFI() {
    OnlineInfo oi = getRootAccount().getOnlineInfo();

    return oi.getServiceById(getParameter("olbfi", ""));
  }

  public void setBankingFI(OnlineService fi) {
    if(fi != null)
      setParameter("olbfi", fi.getServiceId());
    else
      setParameter("olbfi", "");
  }

  public OnlineService getBillPayFI() {
    OnlineInfo oi = getRootAccount().getOnlineInfo();

    // first check for the setting for onlineBillpayFI
    OnlineService bpfi = oi.getServiceById(getParameter("bpfi", ""));
    if(bpfi != null)
      return bpfi;

    // use the banking fi if one exists, and it also supports bp
    OnlineService olbfi = getBankingFI();
    // An explicit bill-pay service wins. Otherwise the banking service is reused, but only when it
    // supports message set 9.
    if(olbfi != null && olbfi.supportsMsgSet(9))
      return olbfi;

    return null;
  }

  public final void setBillPayFI(OnlineService billpayFI) {
    if(billpayFI != null) setParameter("bpfi", billpayFI.getServiceId());
    else                  setParameter("bpfi", "");
  }

  public final boolean getHideOnHomePage() {
    String hide = getParameter("hide_on_hp");
    if(hide == null)
      return false;
    // Only a value starting with lower-case "y" counts; the setter writes "yes" or "no".
    return hide.startsWith("y");
  }

  public final void setHideOnHomePage(boolean hide) {
    setParameter("hide_on_hp", hide ? "yes" : "no");
  }

  public final synchronized OnlineTxnList getDownloadedTxns() {
    if(downloadTxnList != null)
      return downloadTxnList;

    StreamTable st = new StreamTable();
    String val = getParameter("dl_txn_info", null);
    if(val != null) {
      // Decoding happens once and the result is cached. A decode failure leaves an empty list and
      // is reported only in debug mode; writing the list back later replaces the stored encoding.
      try { st.readFrom(val); }
      catch(Exception e) {
        if(Main.DEBUG) {
          System.err.println("Warning: error decoding transaction list: " + e);
          e.printStackTrace(System.err);
          System.err.println("-------txn list encoding-------");
          System.err.print(val);
          System.err.println("-------------------------------");
        }
      }
    }
    downloadTxnList = new OnlineTxnList(st);
    return downloadTxnList;
  }

  public synchronized void downloadedTxnsUpdated() {
    // There is nothing to write when the list was never loaded.
    if(downloadTxnList == null)
      return;

    setParameter("dl_txn_info", downloadTxnList.getInfo().writeToString());
    this.dirty = true;
    notifyAccountModified();
  }

  public synchronized OnlineTxnList getBillpayTxns() {
    if(billpayTxnList != null)
      return billpayTxnList;

    StreamTable st = new StreamTable();
    String val = getParameter("bp_txn_info", null);
    if(val != null) {
      try { st.readFrom(val); }
      catch(Exception e) {
        if(Main.DEBUG) {
          System.err.println("Warning: error decoding billpay transaction list: " + e);
          e.printStackTrace(System.err);
          System.err.println("-------txn list encoding-------");
          System.err.print(val);
          System.err.println("-------------------------------");
        }
      }
    }
    billpayTxnList = new OnlineTxnList(st);
    return billpayTxnList;
  }

  public synchronized void billpayTxnsUpdated() {
    setParameter("bp_txn_info", billpayTxnList.getInfo().writeToString());
    this.dirty = true;
    notifyAccountModified();
  }

  public String getComment() {
    return getParameter("comment", "");
  }

  public void setComment(String comment) {
    setParameter("comment", comment);
  }

  /**
   * Get the full name of the account in its heirarchy, i.e., "Credit Cards:Blarg Card:Platinum".
   *
   * @return An array of the full name of the account.
   */
  public String[] getAllAccountNames() {
    // The array has one slot per level below the root and is filled from the end upward, so the
    // root's name is never included. An account at depth 3 yields its two non-root ancestors'
    // names, then its own.
    String[] ar = new String[getDepth()];
    Account acct = this;
    for(int i = ar.length - 1; i >= 0; i--) {
     ar[i] = acct.getAccountName();
      acct= acct.getParentAccount();
    }
    return ar;
  }

  private static final void prependParentName(StringBuffer sb, Account a) {
    // Recursion stops at the root or at a missing parent, so the root's name never appears.
    if(a == null || a.getAccountType() == ACCOUNT_TYPE_ROOT)
      return;

    sb.insert(0, ':');
    sb.insert(0, a.getAccountName());
    prependParentName(sb, a.getParentAccount());
  }

  /**
   * Get the full name of the account in its heirarchy, i.e.,
   * "Liabilities:Credit Cards:Blarg Card:Platinum".
   *
   * @return The full name of the account.
   */
  public String getFullAccountName() {
    StringBuffer sb = new StringBuffer(accountName);
    prependParentName(sb, parentAccount);
    return sb.toString();
  }

  /**
   * Gets the recursively calculated starting balance for the account and all
   * of its descendants.
   *
   * @return The recursive start balance in pennies.
   */
  public long getRecursiveStartBalance() {
    // Sums the raw start balances of the whole subtree; negation is not applied.
    long amt = getStartBalance();
    for(int i = getSubAccountCount() - 1; i >= 0; i--) {
      Account acct = getSubAccount(i);
      amt += acct.getRecursiveStartBalance();
    }
    return amt;
  }

  /**
   * Increments the account's start balance by the given number of pennies.
   *
   * @param amt number of pennies to increment by
   */
  public void adjustStartBalance(long amt) {
    // Changes the raw value only; it neither marks the account dirty nor refreshes balances.
    startBalance += amt;
  }

  // -------------------------- accessors -------------------------

  /**
   * Returns whether balances are negated
   *
   * @return               Whether balances are negated
   */
  public final boolean balanceIsNegated() {
    return negate;
  }

  /**
   * Gets the user's start balance in pennies.  This takes the negation property
   * into account.  This is the user-visible start balance value function.
   *
   * @return long          The start balance in pennies
   */
  public final long getUserStartBalance() {
    return negate ? -startBalance : startBalance;
  }

  /**
   * Gets the user's current balance in pennies.  This takes the negation property
   * into account.  This is the user-visible current balance value function.
   *
   * @return long          The current balance in pennies
   */
  public final long getUserCurrentBalance() {
    return negate ? -currentBalance : currentBalance;
  }

  /**
   * Gets the user's cleared balance in pennies.  This takes the negation
   * property into account.  This is the user-visible cleared balance value
   * function.
   *
   * @return long          The cleared balance in pennies
   */
  public final long getUserClearedBalance() {
    return negate ? -clearedBalance : clearedBalance;
  }

  /**
   * Gets the uer's reconciling balance in pennies.  This takes the negation
   * property into account.  This is the user-visible reconciling balance value
   * function.
   *
   * @return long          The reconciling balance in pennies
   */
  public final long getUserReconcilingBalance() {
    return negate ? -reconcilingBalance : reconcilingBalance;
  }

  /**
   * Gets the uer's balance in pennies.  This takes the negation property into
   * account.  This is the user-visible balance value function.
   *
   * @return long          The balance in pennies
   */
  public final long getUserBalance() {
    return negate ? -balance : balance;
  }

  /**
   * Gets the start balance in pennies.  This method does not take the balance
   * negation property into account.
   *
   * @return long the start balance in pennies
   */
  public final long getStartBalance() {
    return startBalance;
  }

  /**
   * Gets the current balance in pennies.  This method does not take the balance
   * negation property into account.
   *
   * @return long the current balance in pennies
   */
  public final long getCurrentBalance() {
    return currentBalance;
  }

  /**
   * Gets the cleared balance in pennies.  This method does not take the balance
   * negation property into account.
   *
   * @return long the cleared balance in pennies
   */
  public final long getClearedBalance() {
    return clearedBalance;
  }

  /**
   * Gets the reconciling balance in pennies.  This method does not take the balance
   * negation property into account.
   *
   * @return long the reconciling balance in pennies
   */
  public final long getReconcilingBalance() {
    return reconcilingBalance;
  }

  /**
   * Gets the balance in pennies.  This method does not take the balance
   * negation property into account.
   *
   * @return long the balance in pennies
   */
  public final long getBalance() {
    return balance;
  }

  /**
   * The balance without the downloaded transactions the user has not yet confirmed (see
   * AbstractTxn.isNew()).
   */
  public final long getConfirmedBalance() {
    return confirmedBalance;
  }

  /**
   * Sums a balance of the whole subtree; each sub-account's total is converted from its currency
   * into this account's currency.
   */
  private long getRecursive(int which) {
    long bal;
    switch(which) {
      case 0: bal = balance; break;
      case 1: bal = currentBalance; break;
      case 2: bal = clearedBalance; break;
      default: bal = reconcilingBalance; break;
    }
    for(int i = getSubAccountCount() - 1; i >= 0; i--) {
      Account acct = getSubAccount(i);
      bal += CurrencyUtil.convertValue(acct.getRecursive(which), acct.getCurrencyType(),
                                       getCurrencyType());
    }
    return bal;
  }

  public final long getRecursiveUserBalance() {
    return getRecursive(0) * (balanceIsNegated() ? -1 : 1);
  }

  public final long getRecursiveUserCurrentBalance() {
    return getRecursive(1) * (balanceIsNegated() ? -1 : 1);
  }

  public final long getRecursiveClearedBalance() {
    return getRecursive(2);
  }

  public final long getRecursiveUserClearedBalance() {
    return getRecursive(2) * (balanceIsNegated() ? -1 : 1);
  }

  public final long getRecursiveReconcilingBalance() {
    return getRecursive(3);
  }

  /*  online balances as reported by the bank with the last download  */

  public final boolean hasOnlineLedgerBalance() {
    return getParameter("ol.ledgerbalasof") != null;
  }

  public final long getOnlineLedgerBalance() {
    return getLongParameter("ol.ledgerbal", 0);
  }

  public final long getOnlineLedgerBalanceDate() {
    return getLongParameter("ol.ledgerbalasof", 0);
  }

  public final void setOnlineLedgerBalance(long balance, long asOfDate) {
    setParameter("ol.ledgerbal", balance);
    setParameter("ol.ledgerbalasof", asOfDate);
  }

  public final boolean hasOnlineAvailBalance() {
    return getParameter("ol.availbalasof") != null;
  }

  public final long getOnlineAvailBalance() {
    return getLongParameter("ol.availbal", 0);
  }

  public final long getOnlineAvailBalanceDate() {
    return getLongParameter("ol.availbalasof", 0);
  }

  public final void setOnlineAvailBalance(long balance, long asOfDate) {
    setParameter("ol.availbal", balance);
    setParameter("ol.availbalasof", asOfDate);
  }

  /**
   * True if transactions can be downloaded for this account from an online banking service.
   */
  public boolean canDownloadTxns() {
    OnlineService fi = getBankingFI();
    return fi != null && fi.supportsMsgSet(getOFXAccountMsgType());
  }

  /**
   * A stored value of 0 or more wins; otherwise the OFX message set depends on the account type.
   */
  public int getOFXAccountMsgType() {
    int msgType = getIntParameter("ofx_acct_msg_type", -1);
    if(msgType >= 0) return msgType;
    switch(accountType) {
      case ACCOUNT_TYPE_CREDIT_CARD: return 5;
      case ACCOUNT_TYPE_INVESTMENT: return 6;
      default: return 4;
    }
  }

  public void setOFXAccountMsgType(int msgType) {
    setParameter("ofx_acct_msg_type", msgType);
  }

  public String getOFXBillPayBankID() {
    return getParameter("ofx_bpbank_id", getOFXBankID());
  }

  public void setOFXBillPayBankID(String id) {
    setParameter("ofx_bpbank_id", id);
  }

  public String getOFXBillPayAccountNumber() {
    return getParameter("ofx_bpaccount_number", getOFXAccountNumber());
  }

  public void setOFXBillPayAccountNumber(String num) {
    setParameter("ofx_bpaccount_number", num);
  }

  public String getOFXBillPayAccountType() {
    return getParameter("ofx_bpaccount_type", getOFXAccountType());
  }

  public void setOFXBillPayAccountType(String type) {
    setParameter("ofx_bpaccount_type", type);
  }

  /*  account state  */

  /** "is_inactive" takes precedence over the older "inact" key. */
  public boolean getAccountIsInactive() {
    return getBooleanParameter("is_inactive", getBooleanParameter("inact", false));
  }

  public void setAccountIsInactive(boolean isInactive) {
    setParameter("is_inactive", isInactive);
  }

  /**
   * True if this account or one of its parents (below the root) is inactive.
   */
  public final boolean getAccountOrParentIsInactive() {
    int hierarchyLimit = 20;
    for(Account p = this; p != null && hierarchyLimit-- > 0; p = p.getParentAccount()) {
      if(p.getAccountType() == ACCOUNT_TYPE_ROOT) return false;
      if(p.getAccountIsInactive()) return true;
    }
    return false;
  }

  /**
   * Root, expense and income accounts are never part of the net worth; other accounts are unless
   * the setting says no.
   */
  public boolean shouldBeIncludedInNetWorth() {
    switch(accountType) {
      case ACCOUNT_TYPE_ROOT:
      case ACCOUNT_TYPE_EXPENSE:
      case ACCOUNT_TYPE_INCOME:
        return false;
      default:
        return getBooleanParameter("applies_to_net_worth", true);
    }
  }

  /** The date this account was created, as an int (YYYYMMDD); 0 if unknown. */
  public int getCreationDateInt() {
    int date = getIntParameter("date_created", -1);
    if(date > 0) return date;
    long longDate = getLongParameter("creation_date", 0);
    return longDate == 0 ? 0 : com.pelnovia.apps.md.controller.Util.convertLongDateToInt(longDate);
  }

  /** The date this account was created, as a time stamp in milliseconds; 0 if unknown. */
  public long getCreationDate() {
    int date = getCreationDateInt();
    return date <= 0 ? 0 : com.pelnovia.apps.md.controller.Util.convertIntDateToLong(date).getTime();
  }

  public void setCreationDate(long date) {
    setCreationDateInt(com.pelnovia.apps.md.controller.Util.convertLongDateToInt(date));
  }

  private void setCreationDateInt(int date) {
    setParameter("date_created", date);
    // also kept in the older long form
    setParameter("creation_date", com.pelnovia.apps.md.controller.Util.convertIntDateToLong(date).getTime());
  }

  /** Set whether this is a taxable account */
  public void setTaxable(boolean isTaxable) {
    setParameter("taxable", isTaxable ? "y" : "n");
  }

  /** Whether this category is tax related */
  public boolean isTaxRelated() {
    return getBooleanParameter("tax_related", false);
  }

  public void setTaxRelated(boolean taxRelated) {
    setParameter("tax_related", taxRelated);
  }

  public boolean getPreferredTwoLines(boolean def) {
    return getBooleanParameter("ui_two_lines", def);
  }

  public void setPreferredTwoLines(boolean twoLines) {
    setPreference("ui_two_lines", twoLines);
  }

  /**
   * Orders accounts by their full paths: ancestors first, then the shorter path, then type and
   * name (ignoring case).
   */
  public int compareFullPathToAccount(Account account) {
    if(account == this) return 0;
    Account[] myPath = getPath();
    Account[] otherPath = account.getPath();
    int minLen = Math.min(myPath.length, otherPath.length);
    for(int i = 0; i < minLen; i++) {
      int cmp = myPath[i].compareToAccount(otherPath[i]);
      if(cmp != 0) return cmp;
    }
    int cmp = myPath.length - otherPath.length;
    return cmp != 0 ? cmp : compareToAccount(account);
  }

  /**
   * Orders accounts by type, then name (ignoring case), then account number.
   */
  public int compareToAccount(Account acct) {
    if(acct == this) return 0;
    int cmp = getAccountType() - acct.getAccountType();
    if(cmp != 0) return cmp;
    cmp = getAccountName().compareToIgnoreCase(acct.getAccountName());
    if(cmp != 0) return cmp;
    return getAccountNum() - acct.getAccountNum();
  }

  // ------------------------ setters -------------------------

  public void setStartBalance(long balance) {
    // Only a real change marks the account dirty and triggers a full balance refresh from the
    // root.
    long orig = this.startBalance;
    this.startBalance = balance;
    if(orig != startBalance) {
      this.dirty = true;
      getRootAccount().refreshAccountBalances();
    }
  }

  /**
   * Sets the start balance in pennies for this account for the user currency. This causes the
   * account's main start balance to be recalculated.
   *
   * @param cents
   *          user start balance to set in cents
   */
  public void setUserStartBalance(long cents) {
    long orig = this.startBalance;
    // The stored sign is flipped when balances are negated. With negation on, entering 500 stores
    // -500, and getUserStartBalance returns 500 again.
    this.startBalance = negate ? -cents : cents;
    if(orig != startBalance) {
      this.dirty = true;
      getRootAccount().refreshAccountBalances();
    }
  }

  public final CurrencyType getCurrencyType() {
    return currency;
  }

  public final void setCurrencyType(CurrencyType currency) {
    // A null currency or the same currency is ignored.
    if(currency == null || currency == this.currency) {
      return;
    }

    // Accounts without a number yet skip the transaction check; numbered accounts that have
    // transactions refuse the change.
    if(accountNum >= 0) {
      // check if there are transactions for this account
      if(getRootAccount().getTransactionSet().hasTxnsForAccount(this)) {
        throw new IllegalStateException("cannot change the currency of non-empty account");
      }
    }
    this.currency = currency;
    this.dirty = true;
  }

  public final String getAccountName() {
    return accountName;
  }

  public final void setAccountName(String name) {
    accountName = name;
    // The upper-case copy is kept in step with the name, since every lookup compares against it.
    accountNameUpper = this.accountName.toUpperCase();
    notifyAccountModified(this);
    this.dirty = true;
  }

  public final int getAccountNum() {
    return accountNum;
  }

  void setAccountNum(int num) {
    accountNum = num;
    notifyAccountModified(this);
    this.dirty = true;
  }

  public final int getAccountType() {
    return accountType;
  }

  public final long getBudgetAmount(int budgetNum) {
    // budgetNum must be 0 to MAX_BUDGETS-1, matching the ten keys in each budget array. A missing
    // value or "0" reads as 0; any other non-numeric text throws NumberFormatException.
    String money = getParameter(BUDGET_AMT_IDS[budgetNum], "").trim();
    if(money != null && money.length() > 0 && !money.equals("0")) {
      return Long.parseLong(money);
    }
    return 0;
  }

  public final void setBudgetAmount(int budgetNum, long amt) {
    // Zero is stored as the absence of the key. removeParameter neither notifies listeners nor
    // marks the account dirty.
    if(amt == 0) {
      removeParameter(BUDGET_AMT_IDS[budgetNum]);
      return;
    }
    setParameter(BUDGET_AMT_IDS[budgetNum], String.valueOf(amt));
  }

  public final String getBudgetInterval(int budgetNum) {
    // A missing interval defaults to monthly.
    return getParameter(BUDGET_INTERVAL_IDS[budgetNum], BUDGET_INTERVAL_MONTHLY);
  }

  public final void setBudgetInterval(int budgetNum, String interval) {
    setParameter(BUDGET_INTERVAL_IDS[budgetNum], interval);
  }

  public final String getBudgetClass(int budgetNum) {
    // override for income categories
    if(accountType == ACCOUNT_TYPE_INCOME) {
      // Income accounts always report the income class, whatever is stored.
      return BUDGET_CLASS_INCOME;
    }
    return getParameter(BUDGET_CLASS_IDS[budgetNum], BUDGET_CLASS_MISC);
  }

  public final void setBudgetClass(int budgetNum, String budgetClass) {
    // Income accounts keep no stored class, so the setter ignores them.
    if(accountType == ACCOUNT_TYPE_INCOME)
      return;

    setParameter(BUDGET_CLASS_IDS[budgetNum], budgetClass);
  }

  /**
   * Gets the preferred sort order.
   * 
   * @param def
   *          the default if none is set
   * @return the preferred sort order
   */
  public int getPreferredSortOrder(final int def) {
    return getIntParameter("ui_sort_order", def);
  }

  /**
   * Gets preferred sort ascending.
   * 
   * @param def
   *          the default if none is set
   * @return the preferred sort ascending
   */
  public boolean getPreferredSortAscending(final boolean def) {
    return getBooleanParameter("ui_sort_ascending", def);
  }

  /**
   * Sets the preferred sort order.
   * 
   * @param order
   *          the new preferred sort order
   */
  public void setPreferredSortOrder(final int order) {
    // Preferences share the parameter table but change it without notifying listeners or marking
    // the account dirty.
    setPreference("ui_sort_order", order);
  }

  /**
   * Sets preferred sort ascending.
   * 
   * @param ascending
   *          the new preferred sort ascending
   */
  public void setPreferredSortAscending(final boolean ascending) {
    setPreference("ui_sort_ascending", ascending);
  }

  // ------------------------ params -------------------------

  /**
   * Gets the value of an account parameter
   *
   * @param  key      Parameter name
   * @return          The parameter value.
   */
  public final String getParameter(String key) {
    return parameters != null ? (String)parameters.get(key) : null;
  }

  /**
   * Gets the value of an account parameter
   *
   * @param  key      Parameter name
   * @param  und      Default value
   * @return          The parameter value.
   */
  public final String getParameter(String key, String und) {
    String v = getParameter(key);
    return v == null ? und : v;
  }

  /**
   * Gets the value of an account parameter
   *
   * @param  key      Parameter name
   * @param  und      Default value
   * @return          The parameter value.
   */
  public final int getIntParameter(String key, int und) {
    String v = getParameter(key);
    if(v == null)
      return und;
    // Unparsable text falls back to the default.
    int x = und;
    try {
      x = Integer.parseInt(v);
    } catch(Throwable ignore) {
    }
    return x;
  }

  /**
   * Gets the value of an account parameter
   *
   * @param  key      Parameter name
   * @param  und      Default value
   * @return          The parameter value.
   */
  public final long getLongParameter(String key, long und) {
    String v = getParameter(key);
    if(v == null)
      return und;
    // Unparsable text falls back to the default.
    try {
      return Long.parseLong(v.trim());
    } catch(Throwable ignore) {
    }
    return und;
  }

  public final double getDoubleParameter(String key, double und) {
    String v = getParameter(key);
    if(v == null)
      return und;
    try {
      return Double.parseDouble(v.trim());
    } catch(Throwable ignore) {
    }
    return und;
  }

  /** True if a parameter (or preference) with the given name is set. */
  public final boolean doesParameterExist(String key) {
    return getParameter(key) != null;
  }

  public final boolean getBooleanParameter(String key, boolean und) {
    String v = getParameter(key);
    if(v == null)
      return und;
    // True for values starting with y or Y, or exactly "1" or "t"; "true" reads as false.
    return v.startsWith("y") || v.startsWith("Y") || v.equals("1") || v.equals("t") ||
        v.equals("Y");
  }

  /**
   * Sets a parameter that will be written out into the file. Note that if the same value is already
   * set, this method will do nothing.
   *
   * @param  key      parameter name
   * @param  value    parameter value
   */
  public final void setParameter(String key, boolean value) {
    setParameter(key, value ? "y" : "n");
  }

  /**
   * Sets a parameter that will be written out into the file. Note that if the same value is already
   * set, this method will do nothing.
   *
   * @param  key      parameter name
   * @param  value    parameter value
   */
  public final void setParameter(String key, int value) {
    setParameter(key, String.valueOf(value));
  }

  public final void setParameter(String key, long value) {
    setParameter(key, String.valueOf(value));
  }

  public final void setParameter(String key, double value) {
    setParameter(key, String.valueOf(value));
  }

  /**
   * Sets a parameter that will be written out into the file. Note that if the same value is already
   * set, this method will do nothing.
   *
   * @param  key      parameter name
   * @param  val      parameter value
   */
  public final synchronized void setParameter(String key, String val) {
    setParameter(key, val, false);
  }

  /**
   * Sets a preference. Note that if the same value is already set, this method will do nothing.
   *
   * @param  key      preference name
   * @param  value    preference value
   */
  public final void setPreference(String key, boolean value) {
    setPreference(key, value ? "y" : "n");
  }

  /**
   * Sets a preference. Note that if the same value is already set, this method will do nothing.
   *
   * @param  key      preference name
   * @param  value    preference value
   */
  public final void setPreference(String key, int value) {
    setPreference(key, String.valueOf(value));
  }

  /**
   * Sets a preference. Note that if the same value is already set, this method will do nothing.
   *
   * @param  key      preference name
   * @param  val      preference value
   */
  public final synchronized void setPreference(String key, String val) {
    setParameter(key, val, true);
  }

  /**
   * This method is for setting parameters and preferences in a common implementation.
   *
   * @param  key      parameter name
   * @param  val      parameter value
   */
  private final synchronized void setParameter(String key, String val, boolean preference) {
    if(parameters == null)
      parameters = new Hashtable();

    // A null value removes the key. Removing a parameter notifies listeners but does not set
    // dirty; removing a preference does neither.
    if(val == null) {
      if(parameters.containsKey(key)) { // remove only if it exists
        parameters.remove(key);

        if(!preference) {
          notifyAccountModified(this);
        }
      }
      return;
    }

    // An equal value is a no-op, so nothing is notified or dirtied.
    if(val.equals(parameters.get(key))) {
      return; // same value we already have, just return
    }

    parameters.put(key, val);

    // The value is stored before listeners are told, so they read the new value. Preferences
    // change the same table silently.
    if(!preference) {
      notifyAccountModified(this);
      this.dirty = true;
    }
  }

  public final synchronized Hashtable cloneParameters() {
    if(parameters == null) {
      return null;
    }
    // Returns a shallow copy of the table. The result is null, not an empty table, when nothing
    // was ever set.
    return (Hashtable)parameters.clone();
  }

  /**
   * Marks the account dirty but tells no listeners.
   */
  public final synchronized void setParameterNoNotify(String key, String val) {
    if(parameters == null) {
      parameters = new Hashtable();
    }
    if(val.equals(parameters.get(key))) {
      return;
    }
    parameters.put(key, val);
    this.dirty = true;
  }

  /**
   * Removes a parameter
   *
   * @param  key      parameter name
   */
  public final synchronized void removeParameter(String key) {
    if(parameters == null) {
      return;
    }
    parameters.remove(key);
  }

  /**
   * Returns a count of all the parameters for this account
   *
   * @return int the number of parameters set for this account
   */
  public final int getParameterCount() {
    return parameters == null ? 0 : parameters.size();
  }

  /**
   * Gets an iterator over a set of account parameters.
   *
   * @return An iterator over a set of account parameters (as String).
   */
  public final Enumeration getParameterKeys() {
    if(parameters == null) {
      return new Hashtable().keys(); // return empty iter
    }
    return parameters.keys();
  }

  // ------------------------ heirarchy -------------------------

  /**
   * Get the number of parent accounts in this accounts heirarchy (how many levels exist between it
   * and the root).
   *
   * @return An integer describing the count of parent accounts.
   */
  public final int getDepth() {
    int vret = 0;
    // An account with no parent has depth 0, and a top-level account has depth 1.
    return parentAccount == null ? 0 : parentAccount.getDepth() + 1;
  }

  /**
   * Gets the path (from top down) at which this account is located.
   *
   * @return The path of this account.
   */
  public final Account[] getPath() {
    Vector vec = new Vector();
    vec.addElement(this);
    Account acct = this;
    // Walks up until a root-type account, so every chain must end in one. The result runs root
    // first, e.g. [root, Bank, Savings].
    while(acct.getAccountType() != ACCOUNT_TYPE_ROOT) {
      acct = acct.getParentAccount();
      vec.addElement(acct);
    }
    Account[] ret = new Account[vec.size()];
    for(int i = 0; i < ret.length; i++) {
      ret[i] = (Account)vec.elementAt(ret.length - i - 1);
    }
    return ret;
  }

  /**
   * Gets the number of sub accounts that this account has.
   *
   * @return An integer describing the number of sub accounts.
   */
  public final int getSubAccountCount() {
    return numSubAccounts;
  }

  /**
   * Gets the sub acount at the given index
   *
   * @param index the index into the subaccounts
   * @return the subaccount
   */
  public final Account getSubAccount(int index) {
    // Only indexes below getSubAccountCount are valid; the array can hold spare slots beyond that.
    return subAccounts[index];
  }

  /**
   * Returns the index of the given sub account, or -1 if it is not a sub account of this one.
   */
  public final int indexOf(Account a) {
    // Compares references, unlike removal, which compares account numbers.
    for(int i = numSubAccounts - 1; i >= 0; i--) {
      if(subAccounts[i] == a) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets an iterator over a set of sub accounts.
   *
   * @return An iterator over a set of sub accounts (as Account).
   */
  public final Enumeration getSubAccounts() {
    return new SubAccountEnum();
  }

  // ------------------------ account lookup -------------------------

  /**
   * gets an account from the RootAccount
   */
  public final Account getAccountByName(String name) {
    return _getAccountByName(name.toUpperCase());
  }

  /**
   * gets an account from the RootAccount
   */
  protected final Account _getAccountByName(String uname) {
    // The root has no name of its own, so the whole path is tried against each child in order and
    // the first hit wins. The result is null when nothing matches.
    if(accountType == ACCOUNT_TYPE_ROOT) {
      Account ret = null;
      for(int i = 0; i < numSubAccounts; i++) {
        ret = subAccounts[i]._getAccountByName(uname);
        if(ret != null) {
          return ret;
        }
      }
      return ret;
    }

    // length of account name for rough comparison
    int lenAccountName = accountNameUpper.length();
    // Names are compared in upper case only, so callers must pass an upper-cased path;
    // getAccountByName does this.
    int uLength = uname.length();
    if(uLength < lenAccountName) { // too short, we can't match it
      return null;
    }
    if(uname.startsWith(accountNameUpper)) { // match
      if(uLength == lenAccountName) { // exact match
        return this;
      }
      // make sure we are still looking at valid delimiters
      if(uname.charAt(lenAccountName) == ':') {
        Account ret = null;
        // Matching is by prefix, then a colon delimiter. With this name "BANK", the path
        // "BANK:SAVINGS" passes the prefix test, the colon at index 4 is checked, and "SAVINGS" is
        // searched among the children. "BANKING" passes the prefix test but fails the colon test,
        // so it returns null.
        uname = uname.substring(lenAccountName + 1); // strip off this account including
        // trailing colon
        for(int i = getSubAccountCount() - 1; i >= 0; i--) {
          Account test = getSubAccount(i)._getAccountByName(uname);
          if(test != null) {
            ret = test;
            return ret;
          }
        }
        return null;
      }
    }
    return null;
  }

  public final Account getAccountByName(String name, int type) {
    return _getAccountByName(name.toUpperCase(), type);
  }

  protected final Account _getAccountByName(String un, int t) {
    Account ret = null;

    int idx = -1;
    // A full-path match on this account returns before the path is split.
    if(un.equals(accountNameUpper) && accountType != ACCOUNT_TYPE_ROOT && t == accountType) {
      return this;
    }

    // localAccountName is the name of the account at this level
    // remaindingName is the rest of the account name down in the child accounts
    String localAccountName;
    String remainingName;
    if(accountType == ACCOUNT_TYPE_ROOT) {
      localAccountName = "";
      // A leading colon is stripped only at the root, so ":BANK" and "BANK" find the same account.
      if(un.startsWith(":")) { // strip leading colon
        remainingName = un.substring(1);
      } else {
        remainingName = un;
      }
    } else {
      // Splits at the first colon only: "BANK:SAVINGS:JOINT" gives local "BANK" and remaining
      // "SAVINGS:JOINT".
      if((idx = un.indexOf(':')) >= 0) {
        localAccountName = un.substring(0, idx);
        remainingName = un.substring(idx + 1);
      } else {
        localAccountName = un; // this call was on a leaf node
        remainingName = "";
      }
    }

    // While a path is left over, only children are searched, and this account is never returned
    // for a partial match.
    if(remainingName.length() > 0) {
      // look down in sub-accounts
      for(Enumeration acctEn = getSubAccounts(); acctEn.hasMoreElements();) {
        Account a = (Account)acctEn.nextElement();
        ret = a._getAccountByName(remainingName, t);
        if(ret != null) {
          return ret;
        }
      }
      return null;
    }

    // test local names & types
    if((accountNameUpper.equals(localAccountName) && accountType == t)
        || (accountType == ACCOUNT_TYPE_ROOT && localAccountName.length() == 0 && t == ACCOUNT_TYPE_ROOT))
    {
      // The root matches only an empty name asked for with the root type.
      return this;
    }
    return null;
  }

  // ------------------------ parent -------------------------

  /**
   * Get the parent of this account.
   *
   * @return The parent of this account.
   */
  public final Account getParentAccount() {
    return parentAccount;
  }

  /**
   * sets the parent account for this account
   */
  public final void setParentAccount(Account parent) {
    // check if we should do the work

    if(parentAccount != parent || accountNum < 0) {
      // we have a parent, tell it to delete us
      Account oldParent = this.parentAccount;
      // This runs when the parent changes or when the account has no number yet. The old parent
      // drops the account by number before the new parent is told to hold it. parent must not be
      // null, since it is dereferenced below.
      if(oldParent != null) {
        oldParent._removeSubAccount(this);
      }
      this.parentAccount = parent;
      parentAccount.ensureHasSubAccount(this);
      notifyAccountModified(this);
      this.dirty = true;
    }
  }

  public Account getDefaultCategory() {
    String defcat = getParameter(DEFAULT_CATEGORY);
    if(defcat == null)
      return null;
    try {
      // Missing or unparsable ids read as null.
      return getRootAccount().getAccountById(Integer.parseInt(defcat));
    } catch(Exception e) {
      return null;
    }
  }

  public void setDefaultCategory(Account def) {
    if(def != null) {
      setParameter(DEFAULT_CATEGORY, String.valueOf(def.getAccountNum()));
    } else {
      // Clearing stores "-1" rather than removing the key.
      setParameter(DEFAULT_CATEGORY, "-1");
    }
  }

  /**
   * Get the next check number for a check in this account.
   *
   * @return An integer describing the next check number. 1 as the first.
   */
  public final int getNextCheckNumber() {
    TransactionSet tset = getRootAccount().getTransactionSet();

    // used when no numbered checks are found
    int bestGuess = 1;

    TxnSet new_tset = new TxnSet();

    // only look at transactions from the last 180 days
    long msDay = 24L * 60 * 60 * 1000;
    long msBack = msDay * 180;
    long strtTime = new Date().getTime() - msBack;

    // Only this account's transactions count, and only those whose trimmed check number is an
    // integer and whose date is later than 180 days ago. That window is 24 × 60 × 60 × 1000 × 180
    // = 15,552,000,000 ms.
    for(Enumeration acctEn = tset.getAllTransactions(); acctEn.hasMoreElements();) {
      AbstractTxn txn = (AbstractTxn)acctEn.nextElement();

      if(txn.getAccount() != this) {
        continue;
      }
      if(!StringUtils.isInteger(txn.getCheckNumber().trim())) {
        continue;
      }
      if(txn.getDate() <= strtTime) {
        continue;
      }

      new_tset.addTxn(txn);
    }

    // With no qualifying checks the answer is 1.
    if(new_tset.getSize() <= 0) {
      // no records, so return bestGuess
      return bestGuess;
    }

    // sort the list -- we need it to be sorted by check number
    AccountUtil.sortTransactions(new_tset, AccountUtil.DATE_THEN_CHECKNUM);
    int last = new_tset.getSize() - 1;

    // After sorting, the scan starts from the last entry and uses the first number that parses,
    // plus one; 1042 gives 1043. Entries that fail to parse are skipped and the next lower one is
    // tried.
    for(int i = last; i >= 0; i--) {
      int ret = 0;
      try {
        String cnum = new_tset.getTxnAt(i).getCheckNumber().trim();
        ret = Integer.parseInt(cnum);
      }catch(Exception e) {
        // it just wasn't a number
        continue;
      }

      // it was a number, add one and return
      return ret + 1;
    }

    return bestGuess;
  }

  /**
   * finds the root account of me
   */
  public final RootAccount getRootAccount() {
    Account ptr = this;
    if(rootAccountClass == null) {
      rootAccountClass = loadClass("com.pelnovia.apps.md.model.RootAccount");
    }
    // Compares the exact class, which is loaded by name once and kept in a static field. Returns
    // null when no ancestor has that class.
    while(ptr != null && ptr.getClass() != rootAccountClass) {
      ptr = ptr.getParentAccount();
    }
    return (RootAccount)ptr;
  }

  // ------------------------ utility -------------------------

  /**
   * Get another representation of this account's display name.
   *
   * @return A representation of this accountn's display name.
   */
  public final String getIndentedName() {
    int level = getDepth();
    StringBuffer sb = new StringBuffer();
    // Adds three spaces per level beyond the first: depth 1 gets none and depth 3 gets six.
    for(int d = 1; d < level; d++) {
      sb.append("   ");
    }
    sb.append(getAccountName());
    return sb.toString();
  }

  /**
   * Get this account's display name; used heavily for combo box items.
   *
   * @return A representation of this accountn's display name.
   */
  public String toString() {
    return getFullAccountName();
  }

  /**
   * Return whether this account needs a register. Income and expense accounts do not have one.
   *
   * @return A boolean indicating whether this account needs a register.
   */
  public final boolean isRegisterAccount() {
    return accountType != ACCOUNT_TYPE_INCOME && accountType != ACCOUNT_TYPE_EXPENSE;
  }

  protected void resetDirtyFlags() {
    // turn off the flag first
    dirty = false;
    // turn off all subaccounts flags
    for(Enumeration accts = getSubAccounts(); accts.hasMoreElements();) {
      // Clears the whole subtree, not only this account.
      Account sub = (Account)accts.nextElement();
      sub.resetDirtyFlags();
    }
  }

  public final boolean isDirty() {
    if(dirty) {
      return true;
    }
    // The account is dirty if it or any descendant is.
    for(int i = numSubAccounts - 1; i >= 0; i--) {
      if(subAccounts[i].isDirty()) {
        return true;
      }
    }
    return false;
  }

  // ------------------------ remove/add accounts -------------------------

  /**
   * Removes the given account from the subaccounts of this one, if it exists in this account. Note
   * that this matches account numbers rather than references.
   *
   * @param  acctToRemove The account to remove
   */
  protected synchronized void _removeSubAccount(Account acctToRemove) {
    if(subAccounts == null) {
      return;
    }

    for(int i = 0; i < numSubAccounts; i++) {
      // compare account numbers, not references
      if(subAccounts[i].getAccountNum() == acctToRemove.getAccountNum()) {
        _removeSubAccount(i);
        break;
      }
    }
  }

  /**
   * Removes the subaccount at the given index. Note that this does not do any other cleanup of
   * resources, etc. This is a horribly private method.
   *
   * @param index The index at which to remove the account
   */
  private final synchronized void _removeSubAccount(int index) {
    // Shifts later children one slot left. With a count of 4 and index 1, slots 2 and 3 are copied
    // into 1 and 2.
    System.arraycopy(subAccounts, index + 1, subAccounts, index, numSubAccounts - index - 1);
    numSubAccounts--;
  }

  /**
   * removeSubAccount() can be used to externally remove sub accounts.
   */
  public final synchronized void removeSubAccount(Account acctToRemove,
      boolean ea)
  {
    if(subAccounts == null) {
      return;
    }

    // compare account numbers, not references
    int i = 0;
    Account removed = null;
    // Matches by account number, and only the first match is removed. With ea set, descendants are
    // removed first, so each of them is deregistered from the root too.
    for(int num = acctToRemove.getAccountNum(); i < numSubAccounts; i++) {
      Account a = subAccounts[i];
      if(a.getAccountNum() == num) {
        if(ea)
          a.removeAllSubAccounts();
        _removeSubAccount(a);
        RootAccount ra = getRootAccount();
        ra.deregisterAccount(a);
        removed = a;
        break;
      }
    }

    // Listeners of this account and of the root are notified even when no child matched.
    notifyAccountModified(this);
    getRootAccount().notifyAccountModified(this);
    if(removed != null) {
      getRootAccount().notifyAccountDeleted(this, removed);
    }
  }

  /**
   * Removes all the sub accounts from the list
   */
  final void removeAllSubAccounts() {
    // Each removal shifts the array left, so index 0 always holds the next child until the count
    // reaches zero.
    while(numSubAccounts > 0) {
      removeSubAccount(subAccounts[0], true);
    }
  }

  /**
   * Adds the subaccount to this account and registers it with the root account.
   *
   * @param acctToAdd The account to add
   */
  public final synchronized void addSubAccount(Account acctToAdd) {
    // Duplicates are detected by reference here, while removal and ensureHasSubAccount match by
    // account number.
    if(indexOf(acctToAdd) >= 0) {
      return;
    }

    // The array starts at two slots and doubles once only one free slot is left. A length of 2
    // holding 1 child grows to 4 before the second child is stored.
    if(subAccounts == null) {
      subAccounts = new Account[2];
    }else if(numSubAccounts >= subAccounts.length - 1) {
      Account[] oldAccounts = subAccounts;
      subAccounts = new Account[oldAccounts.length * 2];
      System.arraycopy(oldAccounts, 0, subAccounts, 0, numSubAccounts);
    }

    // If this is a new account, it needs to have an ID assigned
    RootAccount ra = getRootAccount();
    // New accounts (number zero or below, as makeAccount's -1) get one more than the highest
    // number under the root, and never less than 1. A highest of 57 gives 58; a tree whose highest
    // is -1 gives 0, which is raised to 1.
    if(acctToAdd.getAccountNum() <= 0) {
      int nextAcctID = ra.getHighestAccountNum() + 1;
      if(nextAcctID < 1) {
        nextAcctID = 1;
      }
      acctToAdd.setAccountNum(nextAcctID);
    }
    // The child is registered with the root before it is stored and parented.
    ra.registerAccount(acctToAdd);
    subAccounts[numSubAccounts++] = acctToAdd;
    // The child is already in the array at this point, so ensureHasSubAccount finds it by number
    // and does not add it a second time.
    acctToAdd.setParentAccount(this);
    getRootAccount().notifyAccountModified(this);
    getRootAccount().notifyAccountAdded(this, acctToAdd);
    this.dirty = true;
  }

  /**
   * Makes sure that the account has this sub account
   *
   * @param acctToAdd the account we need to have
   */
  public final synchronized void ensureHasSubAccount(Account acctToAdd) {
    // we might not already have them refs
    if(subAccounts == null) {
      addSubAccount(acctToAdd);
      return;
    }
    boolean found = false;
    // Matching is by number, not reference. The child is registered with the root whether or not
    // it was already present.
    for(int i = numSubAccounts - 1; i >= 0 && !found; i--) {
      if(subAccounts[i].getAccountNum() == acctToAdd.getAccountNum()) {
        found = true;
      }
    }
    if(!found) {
      addSubAccount(acctToAdd);
    }
    getRootAccount().registerAccount(acctToAdd);
  }

  /**
   * Gets the highest account number of this account and its descendants
   *
   * @return the highest account number found in this account and its descendants
   */
  public final synchronized int getHighestAccountNum() {
    // Includes this account's own number, so an account with no children returns its own number.
    int ret = accountNum;
    for(int i = numSubAccounts - 1; i >= 0; i--) {
      int childNum = subAccounts[i].getHighestAccountNum();
      if(childNum > ret) {
        ret = childNum;
      }
    }
    return ret;
  }

  // ------------------------ account listeners -------------------------

  /**
   * Adds the given {@link AccountListener} so it can receive accounts-changed messages on this
   * account.
   *
   * @param l The {@link AccountListener} to add.
   */
  public final void addAccountListener(AccountListener l) {
    if(listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(l);
  }

  /**
   * Removes the given {@link AccountListener} so it will no longer receive accounts-changed
   * messages on this account.
   *
   * @param l The {@link AccountListener} to remove.
   */
  public final void removeAccountListener(AccountListener l) {
    if(listeners == null) {
      return;
    }
    listeners.removeElement(l);
  }

  /**
   * Notifies all {@link AccountListener}s that the given account has been modified, with the source
   * described as this account.
   */
  private void notifyAccountModified() {
    notifyAccountModified(this);
  }

  /**
   * Notifies all {@link AccountListener}s that the given account has been modified, with the source
   * described as the given account.
   *
   * @param modifiedAccount The account that has been modified.
   */
  protected void notifyAccountModified(Account modifiedAccount) {
    if(listeners == null) {
      return;
    }

    for(Enumeration elems = listeners.elements(); elems.hasMoreElements();) {
      // A listener that throws is ignored so the rest still get the event. Only this account's
      // listeners are called; nothing is passed up to the parent.
      try { ((AccountListener)elems.nextElement()).accountModified(modifiedAccount); }
      catch(Exception ignore) { }
    }
  }

  protected void notifyAccountAdded(Account parentAccount, Account newAccount) {
    if(listeners == null) {
      return;
    }
    for(Enumeration elems = listeners.elements(); elems.hasMoreElements();) {
      try { ((AccountListener)elems.nextElement()).accountAdded(parentAccount, newAccount); }
      catch(Exception ignore) { }
    }
  }

  protected void notifyAccountDeleted(Account parentAccount, Account deletedAccount) {
    if(listeners == null) {
      return;
    }
    for(Enumeration elems = listeners.elements(); elems.hasMoreElements();) {
      try { ((AccountListener)elems.nextElement()).accountDeleted(parentAccount, deletedAccount); }
      catch(Exception ignore) { }
    }
  }

  protected void notifyBalanceChanged(Account modifiedAccount) {
    if(listeners == null) {
      return;
    }

    for(Enumeration elems = listeners.elements(); elems.hasMoreElements();) {
      try {
        AccountListener eventSink = (AccountListener)elems.nextElement();
        eventSink.accountBalanceChanged(modifiedAccount);
      }
      catch(Exception ignore) {}
    }
  }

  // ------------------------ sorting -------------------------

  public final synchronized void sortAccounts() {
    if(numSubAccounts <= 0) {
      return;
    }

    quicksortAscending(0, numSubAccounts - 1);
    notifyAccountModified();
  }

  // ------------------------ sub account iterator -------------------------

  /** iterator to list accounts */
  private class SubAccountEnum implements Enumeration {
    private int currentSubAcct = 0;

    public boolean hasMoreElements() {
      return currentSubAcct < numSubAccounts;
    }

    public Object nextElement() {
      // Reads the live array, so changes made while enumerating are visible.
      return subAccounts[currentSubAcct++];
    }
  }

  /**
   * Evaluates whether this account is an ancestor of the passed in node. If the nodes are the same,
   * then this method return true.
   *
   * @param node A node to test for descension.
   * @return A boolean value that is true if the passed-in node is a simple descendant of this node;
   *         otherwise, it is false.
   */
  public boolean isAncestorOf(Account node) {
    if(node == this) {
      return true;
    }

    // Searches the whole subtree downward, while isDescendantOf walks up the parent chain instead.
    // Both are true for the node itself.
    for(int i = 0; i < getSubAccountCount(); i++) {
      if(getSubAccount(i).isAncestorOf(node)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Evaluates whether this account is a descendant of the passed in node. If the nodes are the
   * same, then this method return true.
   *
   * @param node A node to test for ancestry.
   * @return A boolean value that is true if the passed-in node is a simple ancestor of this node;
   *         otherwise, it is false.
   */
  public boolean isDescendantOf(Account node) {
    return node == this || (parentAccount != null && parentAccount.isDescendantOf(node));
  }

  /**
   * This method is specially to zero out the balances in all accounts in preparation for a state
   * update.
   */
  final void zeroAllBalances() {
    // Old values are saved first so checkBalanceListeners can compare against them afterwards. All
    // four balances are reset to the start balance rather than to zero, for this account and every
    // descendant.
    storeCurrentBalances();
    balance = getStartBalance();
    clearedBalance = balance;
    currentBalance = balance;
    reconcilingBalance = balance;
    confirmedBalance = balance;

    for(int i = 0; i < getSubAccountCount(); i++) {
      Account subAcct = getSubAccount(i);
      subAcct.zeroAllBalances();
    }
  }

  /**
   * Store the current balances for account, so later we can check if they changed.
   */
  private final void storeCurrentBalances() {
    oldBalance = balance;
    oldClearedBalance = clearedBalance;
    oldCurrentBalance = currentBalance;
    oldReconcilingBalance = reconcilingBalance;
  }

  /**
   * If the balances have changed compared to the old values, notify listeners.
   */
  final void checkBalanceListeners() {
    // Only accounts whose balances changed are notified, but the walk still continues into every
    // child.
    if(oldBalance != balance
        || oldClearedBalance != clearedBalance
        || oldCurrentBalance != currentBalance
        || oldReconcilingBalance != reconcilingBalance )
    {
      // Saving the new values here means a second call without further changes notifies nobody.
      storeCurrentBalances();
      notifyBalanceChanged(this);
    }

    for(int i = getSubAccountCount() - 1; i >= 0; i--) {
      Account subAcct = getSubAccount(i);
      subAcct.checkBalanceListeners();
    }
  }

  /**
   * A low-overhead, space-wise in-place quicksort which sorts by account type and account name
   * (all) ascending.
   *
   * @param start The start index in subAccounts.
   * @param end The end index in subAccounts.
   */
  private void quicksortAscending(int start, int end) {
    if(start >= end) {
      return;
    }

    // Orders by type number, then by name using case-sensitive String.compareTo.
    int pivot = partitionAscending(start, end);
    quicksortAscending(start, pivot - 1);
    quicksortAscending(pivot, end);
  }

  /**
   * The partition method used by quicksortAscending(int, int). Sorted by type, then name,
   * ascending.
   *
   * @param start The start index in subAccounts.
   * @param end The end index in subAccounts.
   */
  private int partitionAscending(int start, int end) {

    // The middle element is the pivot. The loop scans inward from both ends, swaps out-of-place
    // pairs, and returns the index where the right part starts.
    Account x = subAccounts[(start + end) / 2];
    while(start <= end) {
      while(subAccounts[start].getAccountType() < x.getAccountType()
          || (subAccounts[start].getAccountType() == x.getAccountType() && subAccounts[start]
          .getAccountName().compareTo(x.getAccountName()) < 0))
      {
        start++;
      }
      while(subAccounts[end].getAccountType() > x.getAccountType()
          || (subAccounts[end].getAccountType() == x.getAccountType() && subAccounts[end]
          .getAccountName().compareTo(x.getAccountName()) > 0))
      {
        end--;
      }
      if(start <= end) { // swap
        Account tmp = subAccounts[start];
        subAccounts[start] = subAccounts[end];
        subAccounts[end] = tmp;
        start++;
        end--; // advance counters
      }
    } // while more elements to sort
    return start;
  }

  // ------------------------ Debuging methods ----------------------------------

  /**
   * Dump debugging information to the error log
   */
  public void dumpAccounts() {
    System.err.println("\"" + getFullAccountName() + "\" (" + getAccountType() + ")");
    for(int i = 0; i < getSubAccountCount(); i++) {
      getSubAccount(i).dumpAccounts();
    }
  }

  // ---------------------------- Account factory -------------------------------------

  /** Creates a new account with the given type */
  public static final Account makeAccount(int type, String name, CurrencyType curr, Account parent)
      throws Exception {
    switch(type) {
      case ACCOUNT_TYPE_BANK:
        // New accounts get number -1 so addSubAccount assigns a real one. Unknown types, including
        // root, throw.
        return new BankAccount(name, -1, curr, null, null, parent, 0);
      case ACCOUNT_TYPE_CREDIT_CARD:
        return new CreditCardAccount(name, -1, curr, null, null, parent, 0);
      case ACCOUNT_TYPE_INVESTMENT:
        return new InvestmentAccount(name, -1, curr, null, null, parent, 0);
      case ACCOUNT_TYPE_SECURITY:
        return new SecurityAccount(name, -1, curr, null, null, parent);
      case ACCOUNT_TYPE_ASSET:
        return new AssetAccount(name, -1, curr, null, null, parent, 0L);
      case ACCOUNT_TYPE_LIABILITY:
        return new LiabilityAccount(name, -1, curr, null, null, parent, 0L);

      case ACCOUNT_TYPE_LOAN:
        return new LoanAccount(name, -1, curr, null, null, parent, 0);
      case ACCOUNT_TYPE_EXPENSE:
        return new ExpenseAccount(name, -1, curr, null, null, parent);
      case ACCOUNT_TYPE_INCOME:
        return new IncomeAccount(name, -1, curr, null, null, parent);
    }
    throw new Exception("Unknown account type: " + type);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }catch(ClassNotFoundException cnfe) {
      // Turns the checked exception into an error, so callers need no handler.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  public Account(String name, int acctNum, int type, CurrencyType ct, Hashtable parms,
                 Vector subActs, Account parentAcct, long initialCurrBalance) {
    accountName = name;
    accountNameUpper = accountName.toUpperCase();
    accountNum = acctNum;
    accountType = type;
    parameters = parms;
    this.currency = ct;
    parentAccount = parentAcct;
    startBalance = initialCurrBalance;

    // The parent is assigned before children are added, so getRootAccount inside addSubAccount can
    // reach the root from here.
    if(subActs != null) {
      for(Enumeration e = subActs.elements(); e.hasMoreElements();) {
        addSubAccount((Account)e.nextElement());
      }
    }
    // Adding children marks this account dirty, so the flag is cleared last and a newly built
    // account starts clean.
    dirty = false;
  }

}
