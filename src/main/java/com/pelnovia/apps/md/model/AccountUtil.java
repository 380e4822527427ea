package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.util.Iterator;

/**
 * Static helpers that pick a default category for an account, match online account info to an
 * account, and order transactions in a TxnSet by one of the sort constants above.
 */
public abstract class AccountUtil {

  /*
    constants which define different ways to sort transactions
  */
  public static final int DATE = 0,
                          DATE_ENTERED = 1,
                          DESCRIPTION = 2,
                          AMOUNT = 3,
                          STATUS_THEN_DATE = 4,
                          ACCOUNT = 5,
                          DATE_THEN_STATUS = 6,
                          DATE_THEN_AMOUNT = 7,
                          DATE_THEN_CHECKNUM = 8,
                          CHECKNUM = 9,
                          ACTION = 10,
                          CHECKNUM_INT = 11,
                          STATUS_THEN_CKNUM = 12;

  /**
   * Gets a default category account for the specified account.
   * <p>
   * Returns the default category account specified for this account.  If no
   * default is defined, the first expense account is returned.  If no expense account exists,
   * the first income account is returned.  If no income account exists either,
   * a new default expense account is created and the account is returned.
   */
  public static final Account getDefaultCategoryForAcct(Account acct) {
    Account cat = acct.getDefaultCategory();
    if(cat!=null) {
      return cat; 
    }

    RootAccount root = acct.getRootAccount();
    // Only direct children of the root are scanned, so the first expense account in sub-account
    // order wins and deeper accounts are never chosen.
    for(int i=0; i<root.getSubAccountCount(); i++) {
      Account subAcct = root.getSubAccount(i);
      if(subAcct.getAccountType()==Account.ACCOUNT_TYPE_EXPENSE) { // expense
        return subAcct;
      }
    }

    for(int i=0; i<root.getSubAccountCount(); i++) {
      Account subAcct = root.getSubAccount(i);
      if(subAcct.getAccountType()==Account.ACCOUNT_TYPE_INCOME) { // income
        return subAcct;
      }
    }

    // The new account is added under the root, so the next call finds it in the expense loop
    // instead of creating another one.
    cat = new ExpenseAccount("", -1, root.getCurrencyType(), null, null, root);
    root.addSubAccount(cat);
    return cat;
  }

  /**
   * Returns a depth-first iterator of all the accounts rooted by the specified account.
   * @param account The parent of the iterator.
   */
  public static Iterator getAccountIterator(Account account) {
    return new AccountIterator(account);
  }

  /**
   * Determines whether the online account info is compatible with the account.
   * <p>
   * Mappings are as follows:
   * <ul>
   *   <li> bank and asset accounts match bank or bill payment accounts </li>
   *   <li> credit card accounts match credit card or bill payment accounts </li>
   *   <li> investment accounts match investment accounts </li>
   * </ul>
   */
  public static boolean isCompatibleWith(OnlineAccountInfo olAcct, Account acct) {
    if(olAcct==null || acct==null) {
      return false;
    }
    // Any account type not listed here is never compatible, even when the online info is a bill
    // payment account.
    if((acct instanceof BankAccount) ||
       (acct instanceof AssetAccount)) {
      return (olAcct.isBankAccount() || olAcct.isBillpayAccount());
    }
    if(acct instanceof CreditCardAccount) {
      return (olAcct.isCCAccount() || olAcct.isBillpayAccount());
    }
    if(acct instanceof InvestmentAccount) {
      return olAcct.isInvestmentAccount();
    }
    return false;
  }

  /**
   * The account's balance at the end of the given date (YYYYMMDD): its start balance plus the
   * values of its transactions dated on or before it, each adjusted for the stock splits up to
   * that date. Long.MIN_VALUE means there is no balance on that date (no transaction yet and the
   * account created later); with outOfDateAsZero that case gives 0 instead.
   */
  public static long getBalanceAsOfDate(RootAccount root, Account account, int asOfDate, boolean outOfDateAsZero) {
    return getBalancesAsOfDates(root, account, new int[] { asOfDate }, outOfDateAsZero)[0];
  }

  /** The balance at the end of the date, 0 when the account has none yet. */
  public static long getBalanceAsOfDate(RootAccount root, Account account, int asOfDate) {
    return getBalanceAsOfDate(root, account, asOfDate, true);
  }

  /**
   * The balances (see getBalanceAsOfDate) at the end of each of the dates, in the same order.
   */
  public static long[] getBalancesAsOfDates(RootAccount root, Account account, int[] dates, boolean outOfDateAsZero) {
    long[] balances = new long[dates.length];
    boolean[] hasTxns = new boolean[dates.length];
    CurrencyType curr = account.getCurrencyType();
    TxnSet txns = root.getTransactionSet().getTransactionsForAccount(account);
    for (int i = 0; i < txns.getSize(); i++) {
      AbstractTxn txn = txns.getTxnAt(i);
      int txnDate = txn.getDateInt();
      long value = txn.getValue();
      for (int d = 0; d < dates.length; d++) {
        if (txnDate <= dates[d]) {
          balances[d] += curr.adjustValueForSplitsInt(txnDate, value, dates[d]);
          hasTxns[d] = true;
        }
      }
    }
    int creationDate = account.getCreationDateInt();
    for (int d = 0; d < dates.length; d++) {
      if (!hasTxns[d] && creationDate > dates[d]) {
        balances[d] = outOfDateAsZero ? 0 : Long.MIN_VALUE;
      } else {
        balances[d] += account.getStartBalance();
      }
    }
    return balances;
  }

  /** The numbers of all accounts of the given type, in account tree order. */
  public static java.util.List<Integer> getAccountIdsOfType(RootAccount root, int accountType) {
    java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
    if (root == null) return ids;
    for (AccountIterator iter = new AccountIterator(root); iter.hasNext(); ) {
      Account acct = iter.next();
      if (acct.getAccountType() == accountType) {
        ids.add(acct.getAccountNum());
      }
    }
    return ids;
  }

  /**
   * The account that money of an investment account is transferred to/from by default: the one
   * named by its "default_xfr_acct" setting, else the first bank account, else the account itself.
   */
  public static Account getDefaultTransferAcct(Account account) {
    RootAccount root = account.getRootAccount();
    Account xfr = root.getAccountById(account.getIntParameter("default_xfr_acct", -1));
    if (xfr != null) return xfr;
    for (AccountIterator iter = new AccountIterator(root); iter.hasNext(); ) {
      Account acct = iter.next();
      if (acct.getAccountType() == Account.ACCOUNT_TYPE_BANK) return acct;
    }
    return account;
  }

  private static boolean isCategory(Account acct) {
    return acct != null && (acct.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE
                            || acct.getAccountType() == Account.ACCOUNT_TYPE_INCOME);
  }

  /**
   * The income or expense category of a transaction: its own account if that is one, else the
   * account on the other side if that is one (with a single other side); null otherwise.
   */
  public static Account getCategoryFromTxn(AbstractTxn txn) {
    if (isCategory(txn.getAccount())) return txn.getAccount();
    if (txn.getOtherTxnCount() == 1) {
      Account other = txn.getOtherTxn(0).getAccount();
      if (isCategory(other)) return other;
    }
    return null;
  }

  /**
   * The non-category account of a transaction: its own account if that is not a category, else
   * the account on the other side if that is not one (with a single other side); null otherwise.
   */
  public static Account getNonCategoryFromTxn(AbstractTxn txn) {
    if (txn.getAccount() != null && !isCategory(txn.getAccount())) return txn.getAccount();
    if (txn.getOtherTxnCount() == 1) {
      Account other = txn.getOtherTxn(0).getAccount();
      if (other != null && !isCategory(other)) return other;
    }
    return null;
  }

  /**
   * Compares the categories (or, when shouldBeCategory is false, the non-category accounts) of
   * two transactions by full name; a transaction without one sorts first.
   */
  public static int compCategoryOrAccount(AbstractTxn t1, AbstractTxn t2, boolean shouldBeCategory) {
    Account a1 = shouldBeCategory ? getCategoryFromTxn(t1) : getNonCategoryFromTxn(t1);
    Account a2 = shouldBeCategory ? getCategoryFromTxn(t2) : getNonCategoryFromTxn(t2);
    if (a1 == a2) return 0;
    if (a1 == null) return -1;
    if (a2 == null) return 1;
    return a1.getFullAccountName().compareTo(a2.getFullAccountName());
  }

  /**
   * Compares check numbers (numeric ones by value, after the others); with
   * returnOnlyCheckNumResult the check numbers alone decide, otherwise equal check numbers are
   * ordered by date and date entered.
   */
  public static int compCheckNumBoth(AbstractTxn t1, AbstractTxn t2, boolean returnOnlyCheckNumResult) {
    String chkNum1 = t1.getCheckNumber() == null ? "" : t1.getCheckNumber();
    String chkNum2 = t2.getCheckNumber() == null ? "" : t2.getCheckNumber();
    boolean t1IsNumeric = StringUtils.isAllNumber(chkNum1);
    boolean t2IsNumeric = StringUtils.isAllNumber(chkNum2);
    int cmp;
    if (t1IsNumeric && t2IsNumeric) {
      cmp = new java.math.BigInteger(chkNum1).compareTo(new java.math.BigInteger(chkNum2));
    } else if (t1IsNumeric) {
      cmp = 1;
    } else if (t2IsNumeric) {
      cmp = -1;
    } else {
      cmp = chkNum1.compareTo(chkNum2);
    }
    if (cmp != 0 || returnOnlyCheckNumResult) return cmp;
    return compDateDateEntered(t1, t2);
  }

  /** Compares by date (or tax date), then check number. */
  public static int compDateCheckNum(AbstractTxn t1, AbstractTxn t2, boolean useTaxDate) {
    int dtCmp = useTaxDate ? t1.getTaxDateInt() - t2.getTaxDateInt() : compDate(t1, t2);
    return (dtCmp==0)?compCheckNumId(t1, t2):dtCmp;
  }

  public static int insertSortedTransaction(TxnSet ts, AbstractTxn t, int thisSortedBy) {
    // Requires ts to be sorted already by the same key. The scan runs from the end and inserts t
    // just after the last transaction that sorts at or before it, so adding items in order costs
    // one comparison. The return value is the index where t now sits.
    for(int i=ts.getSize()-1; i>=0; i--) {
      AbstractTxn compTxn = ts.getTxnAt(i);
      switch(thisSortedBy) {
        case DATE:
          if(compDateDateEntered(compTxn, t)<=0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case DATE_ENTERED:
          if(compDateEntered(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i + 1);
            return i + 1;
          }
          break;
        case DESCRIPTION:
          if(compDescriptionDateEntered(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i + 1);
            return i + 1;
          }
          break;
        case AMOUNT:
          if(compAmount(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case ACCOUNT:
          if(compAccountDateEntered(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case DATE_THEN_STATUS:
          if(compDateThenStatus(compTxn, t)<=0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case DATE_THEN_AMOUNT:
          if(compDateThenAmount(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case DATE_THEN_CHECKNUM:
          if(compDateCheckNum(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case STATUS_THEN_CKNUM:
          if(compStatusChecknum(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case CHECKNUM:
          if(compCheckNumId(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        case CHECKNUM_INT:
          if(compCheckIntId(compTxn, t) <= 0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
        // STATUS_THEN_DATE, ACTION and any unknown value all use this branch: status, then date,
        // then date entered.
        default:
          if(compStatus(compTxn, t)<=0) {
            ts.insertTxnAt(t, i+1);
            return i+1;
          }
          break;
      }

    }
    // Reached when t sorts before every element or ts is empty.
    ts.insertTxnAt(t, 0);
    if (Main.DEBUG) validateSort(ts, thisSortedBy);
    return 0;
  }

  /** Orders transactions by date, then amount (see compDateThenAmount). */
  public static final java.util.Comparator<Txn> DATE_THEN_AMOUNT_COMPARATOR = new java.util.Comparator<Txn>() {
    public int compare(Txn t1, Txn t2) {
      int cmp = t1.getDateInt() - t2.getDateInt();
      if (cmp != 0) return cmp;
      // larger values first, as compAmount
      long amCmp = t2.getValue() - t1.getValue();
      if (amCmp != 0) return amCmp < 0 ? -1 : 1;
      long deCmp = t1.getDateEntered() - t2.getDateEntered();
      if (deCmp != 0) return deCmp < 0 ? -1 : 1;
      long idCmp = t1.getTxnId() - t2.getTxnId();
      if (idCmp != 0) return idCmp < 0 ? -1 : 1;
      if (t1 == t2) return 0;
      return System.identityHashCode(t1) < System.identityHashCode(t2) ? -1 : 1;
    }
  };

  /** Orders accounts by their full names, ignoring case. */
  public static final java.util.Comparator<Account> ACCOUNT_NAME_COMPARATOR = new java.util.Comparator<Account>() {
    public int compare(Account a1, Account a2) {
      return a1.getFullAccountName().compareToIgnoreCase(a2.getFullAccountName());
    }
  };

  public static long compAmount(AbstractTxn t1, AbstractTxn t2) {
    // The subtraction is t2 minus t1, so larger values sort first. With t1 = 500 and t2 = 200 the
    // result is -300, which puts t1 ahead.
    long amCmp = t2.getValue() - t1.getValue();
    return (amCmp==0)?compDateEntered(t1, t2):amCmp;
  }

  public static long compDateThenAmount(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1, t2);
    return (dtCmp==0)?compAmount(t1, t2):dtCmp;
  }

  public static int compDateThenStatus(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1, t2);
    return (dtCmp==0)?compStatus(t1, t2):dtCmp;
  }

  public static int compStatus(AbstractTxn t1, AbstractTxn t2) {
    // When status is equal, the order falls through to date and then to date entered.
    int stCmp = t1.getStatus()-t2.getStatus();
    return (stCmp==0)?compDateDateEntered(t1, t2):stCmp;
  }

  public static int compStatusChecknum(AbstractTxn t1, AbstractTxn t2) {
    int stCmp = t1.getStatus()-t2.getStatus();
    return (stCmp==0)?compCheckNumId(t1, t2):stCmp;
  }

  public static int compDescriptionDateEntered(AbstractTxn t1, AbstractTxn t2) {
    int dsCmp = compDescription(t1, t2);
    return (dsCmp==0)?compDateEntered(t1, t2):dsCmp;
  }

  public static int compDescription(AbstractTxn t1, AbstractTxn t2) {
    // Plain String.compareTo works on character values, so "B" sorts before "a".
    return t1.getDescription().compareTo(t2.getDescription());
  }

  public static int compDateCheckNum(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1, t2);
    return (dtCmp==0)?compCheckNumId(t1, t2):dtCmp;
  }

  public static int compDate(AbstractTxn t1, AbstractTxn t2) {
    return t1.getDateInt() - t2.getDateInt();
  }

  public static int compDateDateEntered(AbstractTxn t1, AbstractTxn t2) {
    int dtCmp = compDate(t1, t2);
    if (dtCmp == 0) return compDateEntered(t1, t2);
    else return dtCmp;
  }

  public static int compAccountDateEntered(AbstractTxn t1, AbstractTxn t2) {
    // A name is only taken when there is exactly one other side. Transactions with zero or several
    // other sides all get the same empty key, so they compare equal here and are ordered by date
    // entered.
    String t1AcctStr = (t1.getOtherTxnCount()!=1)?"":t1.getOtherTxn(0).getAccount().getFullAccountName();
    return compAccountDateEntered(t1AcctStr, t1, t2);
  }

  /**
   * This overload lets a caller compute t1's account name once and reuse it across many
   * comparisons.
   */
  public static int compAccountDateEntered(String t1AcctStr, AbstractTxn t1, AbstractTxn t2) {
    String t2AcctStr = (t2.getOtherTxnCount()!=1)?"":t2.getOtherTxn(0).getAccount().getFullAccountName();
    int acCmp = t1AcctStr.compareTo(t2AcctStr);
    return (acCmp==0)?compDateEntered(t1, t2):acCmp;
  }

  /**
   * Compares by the date each txn was entered, falling back to the txn ID.
   */
  public static final int compDateEntered(AbstractTxn t1, AbstractTxn t2) {
    long dt1 = t1.getDateEntered();
    long dt2 = t2.getDateEntered();
    // Explicit comparisons keep the sign right for any two longs, where a subtraction cast to int
    // could wrap.
    if (dt1 < dt2) return -1;
    if (dt1 > dt2) return 1;
    return compLastResort(t1, t2);
  }

  /**
   * This is the final tiebreak: txn ID first, then object identity. Two distinct objects never
   * compare equal here, so every comparator that ends here gives a total order.
   */
  final private static int compLastResort(AbstractTxn t1, AbstractTxn t2) {
    int val;
    if ((val = (int)(t1.getTxnId() - t2.getTxnId())) != 0) {
      return val;
    } else {
      if (t1 == t2) {
        return 0;
      } else {
        // Two distinct transactions sharing an ID is an inconsistent state. It is reported only in
        // debug builds, and sorting continues.
        if (Main.DEBUG) {
          System.err.println("Error: transactions have the same ID! ");
          System.err.println("  txn1: " + t1);
          System.err.println("  txn2: " + t2);
        }
        // Equal hash codes still return -1, so two distinct transactions are never reported as
        // equal.
        if ((val = t1.hashCode() - t2.hashCode()) == 0) {
          return -1;
        } else {
          return val;
        }
      }
    }
  }

  final public static int compCheckNumId(AbstractTxn t1, AbstractTxn t2) {
    String chkNum1 = t1.getCheckNumber();
    String chkNum2 = t2.getCheckNumber();
    // All-numeric check numbers compare by integer value, so "9" sorts before "10". They are
    // placed after non-numeric ones, and two non-numeric values compare as strings.
    boolean t1IsNumeric = StringUtils.isAllNumber(chkNum1);
    boolean t2IsNumeric = StringUtils.isAllNumber(chkNum2);
    int cmp = 0;
    if (t1IsNumeric && t2IsNumeric) { // 1234 vs 5678
      try {
        cmp = new java.math.BigInteger(chkNum1).compareTo(new java.math.BigInteger(chkNum2));
      } catch (Exception ignored) {}
    } else if (t1IsNumeric) { // 1234 vs aaa
      cmp = 1; // simple number in checknum should collapse to the end
    } else if (t2IsNumeric) { // aaa vs 1234
      cmp = -1; // simple number in checknum should collapse to the end
    } else { // aaa vs bbb
      cmp = t1.getCheckNumber().compareTo(t2.getCheckNumber());
    }
    if (cmp != 0) {
      return cmp;
    }
    return compDateDateEntered(t1, t2);
  }

  final public static int compCheckIntId(AbstractTxn t1, AbstractTxn t2) {
    // When the integer check numbers are equal, the order falls to date, then date entered.
    int cmp = t1.getCheckNumAsInt() - t2.getCheckNumAsInt();
    return (cmp == 0) ? compDateDateEntered(t1, t2) : cmp;
  }

  public static int compId(AbstractTxn t1, AbstractTxn t2) {
    long id1 = t1.getTxnId();
    long id2 = t2.getTxnId();
    // Explicit comparisons keep the correct sign for IDs that differ by more than an int can hold.
    if (id1 < id2) return -1;
    if (id1 > id2) return 1;
    return 0;
  }

  /**
   * Checks to see whether this @param t element is in position when inspecting its neighbors.
   */
  public static boolean isTransactionSorted(int tIdx, AbstractTxn t, TxnSet ts, int thisSortedBy) {
    boolean isSorted = true;
    if (tIdx > 0) {
      AbstractTxn prev = ts.getTxnAt(tIdx - 1);
      switch(thisSortedBy) {
        case DATE:
          if(compDateDateEntered(prev,t)>0) return false;
          break;
        case DATE_ENTERED:
          if(compDateEntered(prev,t)>0) return false;
          break;
        case DESCRIPTION:
          if(compDescriptionDateEntered(prev, t)>0) return false;
          break;
        case AMOUNT:
          if(compAmount(prev,t)>0) return false;
          break;
        case ACCOUNT:
          if(compAccountDateEntered(prev,t)>0) return false;
          break;
        case DATE_THEN_STATUS:
          if(compDateThenStatus(prev,t)>0) return false;
          break;
        case DATE_THEN_AMOUNT:
          if(compDateThenAmount(prev,t)>0) return false;
          break;
        case DATE_THEN_CHECKNUM:
          if(compDateCheckNum(prev,t)>0) return false;
          break;
        case STATUS_THEN_CKNUM:
          if(compStatusChecknum(prev,t)>0) return false;
          break;
        case CHECKNUM:
          if(compCheckNumId(prev,t)>0) return false;
          break;
        case CHECKNUM_INT:
          if(compCheckIntId(prev,t)>0) return false;
          break;
        default:
          if(compStatus(prev,t)>0) return false;
          break;
      }
    }
    // next must compare at or above t; ties are allowed because the comparators resolve to equal
    // only for the same object.
    if (tIdx < ts.getSize()-1) {
      AbstractTxn next = ts.getTxnAt(tIdx + 1);
      switch (thisSortedBy) {
        case DATE:
          return (compDateDateEntered(next, t) >= 0);
        case DATE_ENTERED:
          return (compDateEntered(next, t) >= 0);
        case DESCRIPTION:
          return (compDescriptionDateEntered(next, t) >= 0);
        case AMOUNT:
          return (compAmount(next, t) >= 0);
        case ACCOUNT:
          return (compAccountDateEntered(next, t) >= 0);
        case DATE_THEN_STATUS:
          return (compDateThenStatus(next, t) >= 0);
        case DATE_THEN_AMOUNT:
          return (compDateThenAmount(next, t) >= 0);
        case DATE_THEN_CHECKNUM:
          return (compDateCheckNum(next, t) >= 0);
        case STATUS_THEN_CKNUM:
          return (compStatusChecknum(next, t) >= 0);
        case CHECKNUM:
          return (compCheckNumId(next, t) >= 0);
        case CHECKNUM_INT:
          return (compCheckIntId(next, t) >= 0);
        default:
          return (compStatus(next, t) >= 0);
      }
    }
    return true;
  }

  /**
   * Sorts the transactions in ascending order by the given sort field, using a quicksort.
   */
  public static void sortTransactions(TxnSet ts, int sortField) {
    // Sorts in place through ts.swap. An empty set gives lastIdx -1, and the sort returns at once.
    quicksortAscending(ts, sortField, 0, ts.getSize()-1);
    if (Main.DEBUG) validateSort(ts, sortField);
  }

  /**
   * Debug aid only: each adjacent out-of-order pair is printed to stderr, and nothing is returned
   * or thrown.
   */
  private static void validateSort(TxnSet ts, int thisSortedBy) {
    int errors = 0;
    if (ts.getSize() <= 0) return;
    AbstractTxn t1 = ts.getTxnAt(0);
    for (int i = 1; i < ts.getSize(); i++) {
      AbstractTxn t2 = ts.getTxnAt(i);
      boolean ordered;
      switch(thisSortedBy) {
        case DATE:
          ordered = (compDateDateEntered(t1,t2)<=0);
          break;
        case DATE_ENTERED:
          ordered = (compDateEntered(t1,t2)<=0);
          break;
        case DESCRIPTION:
          ordered = (compDescriptionDateEntered(t1,t2)<=0);
          break;
        case AMOUNT:
          ordered = (compAmount(t1,t2)<=0);
          break;
        case ACCOUNT:
          ordered = (compAccountDateEntered(t1,t2)<=0);
          break;
        case DATE_THEN_STATUS:
          ordered = (compDateThenStatus(t1,t2)<=0);
          break;
        case DATE_THEN_AMOUNT:
          ordered = (compDateThenAmount(t1,t2)<=0);
          break;
        case DATE_THEN_CHECKNUM:
          ordered = (compDateCheckNum(t1,t2)<=0);
          break;
        case STATUS_THEN_CKNUM:
          ordered = (compStatusChecknum(t1,t2)<=0);
          break;
        case CHECKNUM:
          ordered = (compCheckNumId(t1,t2)<=0);
          break;
        case CHECKNUM_INT:
          ordered = (compCheckIntId(t1,t2)<=0);
          break;
        default:
          ordered = (compStatus(t1,t2)<=0);
          break;
      }
      if (!ordered) {
        System.err.println("OUT OF ORDER: " + t1 + "         and: " + t2);
        errors++;
      }
      t1 = t2;
    }
  }


  private static void quicksortAscending(TxnSet ts, int thisSortedBy, int firstIdx, int lastIdx) {
    if (firstIdx >= lastIdx) {
      return;
    }
    int piv_index = partitionAscending(ts, thisSortedBy, firstIdx, lastIdx);

    // Recursion happens only for a left range holding at least two elements.
    if (piv_index - 1 - firstIdx > 0) {
      quicksortAscending(ts, thisSortedBy, firstIdx, piv_index - 1);
    }
    // The right-hand range starts at the index returned by the partition, so that slot is sorted
    // again with the elements after it.
    if (lastIdx - piv_index > 1) {
      quicksortAscending(ts, thisSortedBy, piv_index, lastIdx);
    }
  }

  /**
   * Partitions the range around its middle element and returns the split index.
   */
  private static int partitionAscending(TxnSet ts, int thisSortedBy, int firstIdx, int lastIdx) {
    int pivotIdx, first, last;
    AbstractTxn pivot;
    // The middle element is used as pivot. Computing the offset from firstIdx avoids overflow of
    // firstIdx + lastIdx; with firstIdx 4 and lastIdx 9 the pivot index is 4 + 2 = 6.
    pivotIdx = ((lastIdx - firstIdx) / 2) + firstIdx;
    pivot = ts.getTxnAt(pivotIdx);
    first = firstIdx;
    last = lastIdx;
    while(true) {
      // skip elements on the right greater than the pivot and on the left smaller than it
      switch(thisSortedBy) {
        case DATE:
          // The bounds checks keep both scans inside [firstIdx, lastIdx] even when no element
          // stops them.
          while (last>=firstIdx && compDateDateEntered(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compDateDateEntered(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case DATE_ENTERED:
          while (last>=firstIdx && compDateEntered(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compDateEntered(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case DESCRIPTION:
          while (last>=firstIdx && compDescriptionDateEntered(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compDescriptionDateEntered(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case AMOUNT:
          while (last>=firstIdx && compAmount(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compAmount(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case ACCOUNT:
          while (last>=firstIdx && compAccountDateEntered(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compAccountDateEntered(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case DATE_THEN_STATUS:
          while (last>=firstIdx && compDateThenStatus(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compDateThenStatus(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case DATE_THEN_AMOUNT:
          while (last>=firstIdx && compDateThenAmount(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compDateThenAmount(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case DATE_THEN_CHECKNUM:
          while (last>=firstIdx && compDateCheckNum(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compDateCheckNum(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case STATUS_THEN_CKNUM:
          while (last>=firstIdx && compStatusChecknum(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compStatusChecknum(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case CHECKNUM:
          while (last>=firstIdx && compCheckNumId(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compCheckNumId(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        case CHECKNUM_INT:
          while (last>=firstIdx && compCheckIntId(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compCheckIntId(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
        default:
          while (last>=firstIdx && compStatus(ts.getTxnAt(last), pivot) > 0)
            --last;
          while (first<=lastIdx && compStatus(ts.getTxnAt(first), pivot) < 0)
            ++first;
          break;
      }
      // Once the scans meet or cross, every element left of last is at or below the pivot.
      // Otherwise the out-of-place pair is swapped and the scans resume from the same positions.
      if (first>=last) break;
      ts.swap(first, last);
    }

    return last;
  }

}
