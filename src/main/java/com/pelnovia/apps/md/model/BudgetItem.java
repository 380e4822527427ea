/*
 * Models one budget line: an amount tied to a category account and an optional account, with an
 * interval code and inclusive YYYYMMDD start and end dates. The item reads and writes its fields
 * through a StreamTable, with loadFromInfo called once by the constructor and saveToInfo writing
 * the current values back. Callers use getIntervalStart and getIntervalEnd to find the period
 * around a date, getIntervalProration to scale the amount over a date range, and getBudgetImpact
 * to measure how much a transaction counts against the item. The date methods share one Calendar
 * per item and lock on it while stepping through periods.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;

import java.util.Calendar;

/**
 * Represents a budget (or actually one component thereof).
 */
public final class BudgetItem
  implements Comparable
{

  // interval types
  public static final int INTERVAL_NO_REPEAT=0;
  /**
   * The repeating codes 1 to 10 and the ONCE_ codes 52 to 60 below share the same period stepping
   * in getIntervalStart and getIntervalEnd. They differ in getIntervalProration, where repeating
   * codes give a fractional count of periods and ONCE_ codes count whole occurrences.
   */
  public static final int INTERVAL_DAILY=1;
  public static final int INTERVAL_WEEKLY=2;
  public static final int INTERVAL_BI_WEEKLY=3;
  public static final int INTERVAL_TRI_WEEKLY=4;
  public static final int INTERVAL_SEMI_MONTHLY=5;
  public static final int INTERVAL_MONTHLY=6;
  public static final int INTERVAL_BI_MONTHLY=7;
  public static final int INTERVAL_TRI_MONTHLY=8;
  public static final int INTERVAL_SEMI_ANNUALLY=9;
  public static final int INTERVAL_ANNUALLY=10;
  public static final int INTERVAL_ONCE_WEEKLY=52;
  public static final int INTERVAL_ONCE_BI_WEEKLY=53;
  public static final int INTERVAL_ONCE_TRI_WEEKLY=54;
  public static final int INTERVAL_ONCE_SEMI_MONTHLY=55;
  public static final int INTERVAL_ONCE_MONTHLY=56;
  public static final int INTERVAL_ONCE_BI_MONTHLY=57;
  public static final int INTERVAL_ONCE_TRI_MONTHLY=58;
  public static final int INTERVAL_ONCE_SEMI_ANNUALLY=59;
  public static final int INTERVAL_ONCE_ANNUALLY=60;

  /**
   * Used as the open end when no end date is stored, and restored by setIntervalEndDate for zero
   * or negative input. It is larger than any stored date, so range checks against it pass for
   * every real date.
   */
  public static final int INDEFINITE_END_DATE = 30000000; // definitely after the big one :)

  /**
   * Computed once when the class is loaded. Every item loaded later without a stored start date
   * gets that same day, even if the program keeps running past it.
   */
  private static int today = Util.getStrippedDateInt();

  private String itemKey;
  private Account acct;
  private Account category;
  private boolean includeSubCategories = true;
  private long amount;
  private int interval = INTERVAL_MONTHLY;
  private int intervalStart, intervalEnd;
  private Budget budget;
  /**
   * Backing table for persistence; it is kept after loading so that saveToInfo can write back into
   * the same table.
   */
  private StreamTable info;

  /**
   * Scratch calendar that the date methods move step by step. Each use sets it from intervalStart
   * or date1 first and is wrapped in synchronized(cal), so its earlier position never carries over
   * between calls.
   */
  private Calendar cal = Calendar.getInstance ();

  /**
   * Package-private: items are built with their backing table and filled at once from it. The root
   * account is used only to resolve the stored account ids into Account objects.
   */
  BudgetItem(String key, Budget budget, RootAccount root, StreamTable info)
  {
    this.itemKey = key;
    this.budget = budget;
    this.info = info;
    loadFromInfo(root);
  }

  /**
   * Accounts are compared by reference, not by number, so both must come from the same account
   * tree. Only items with the same category and the same account, or both accounts null, can
   * conflict.
   */
  public boolean conflictsWith(Account acct, Account category,
                               int intervalType, int intervalStart,
                               int intervalEnd) {
    if(this.category != category)
      return false;
    if(this.acct != acct)
      return false;

    // The four tests cover every way two inclusive ranges can share a day: the new start inside
    // the old range, the new end inside it, the new range covering the old one, or the old
    // covering the new one. For example, 20240110..20240120 against an existing 20240101..20240115
    // matches the first test.
    if((
        (intervalStart>=this.intervalStart &&
         intervalStart<=this.intervalEnd) ||

        (intervalEnd>=this.intervalStart &&
         intervalEnd<=this.intervalEnd) ||

        intervalStart<=this.intervalStart &&
         intervalEnd>=this.intervalEnd) ||

        (this.intervalStart<=intervalStart &&
         this.intervalEnd>=intervalEnd))
      return true;

    return false;
  }

  final String getInfoKey ()
  {
    return itemKey;
  }

  /**
   * Absent keys fall back to defaults: no account or category (id -1), amount 0, subcategories
   * included, monthly interval, start today, and an open end.
   */
  private final void loadFromInfo (RootAccount root)
  {
    acct       = root.getAccountById (info.getInt ("acct", -1));
    category   = root.getAccountById (info.getInt ("cat", -1));
    amount     = info.getLong ("amt", 0l);
    includeSubCategories = info.getBoolean ("incsub", true);
    interval   = info.getInt ("interval", INTERVAL_MONTHLY);
    intervalStart = info.getInt ("intstart", today);
    intervalEnd   = info.getInt ("intend", INDEFINITE_END_DATE);
  }

  /**
   * Writes -1 for a missing account or category, which is the same id that loadFromInfo uses as
   * its default, so a missing account is written and read the same way.
   */
  final void saveToInfo ()
  {
    info.put ("acct",     acct == null ? -1 : acct.getAccountNum ());
    info.put ("cat",      category == null ? -1 : category.getAccountNum ());
    info.put ("amt",      amount);
    info.put ("incsub",   includeSubCategories);
    info.put ("interval", interval);
    info.put ("intstart", intervalStart);
    info.put ("intend",   intervalEnd);
  }

  /**
   * The category's currency comes first; the account's is used only when there is no category, and
   * null is returned when both are missing.
   */
  public CurrencyType getCurrency ()
  {
    Account ac = category;
    if (ac != null)
      return ac.getCurrencyType ();
    ac = acct;
    if (ac != null)
      return ac.getCurrencyType ();
    return null;
  }

  public Account getAccount ()
  {
    return acct;
  }

  public void setAccount (Account account)
  {
    acct = account;
  }

  /**
   * Returns the transaction's value in the category's currency, or 0 when the transaction falls
   * outside the item. It filters in order: date range, then the other side of the transaction
   * against acct, then the transaction's own account against the category, then the sign of the
   * value.
   */
  public long getBudgetImpact(AbstractTxn txCheck) {
    long result = 0;
    // With no category there is nothing to match against or convert to, so nothing counts.
    if(txCheck == null || category==null)
      return 0;

    int txnDate = txCheck.getDateInt();
    if(txnDate<intervalStart || txnDate>intervalEnd)
      return 0;

    // An item with no account accepts transactions from any account; with one, at least one of the
    // other splits must hit it.
    Account txnAcct = acct;
    if(txnAcct!=null) {
      boolean matchesAcct = false;
      int txnAcctType = txnAcct.getAccountType();
      // Matching child accounts only applies when the item's account is itself an income or
      // expense account; for other types, only an exact match on the account counts.
      boolean matchSubAccts = includeSubCategories &&
        (txnAcctType==Account.ACCOUNT_TYPE_INCOME ||
         txnAcctType==Account.ACCOUNT_TYPE_EXPENSE);

      for(int i=0;i<txCheck.getOtherTxnCount();i++) {
        Account oAcct = txCheck.getOtherTxn(i).getAccount();
        if(oAcct==txnAcct ||
           (matchSubAccts && oAcct.isDescendantOf(txnAcct)))
          matchesAcct = true;
      }
      if(!matchesAcct)
        return 0;
    }

    // The transaction's own account must be the category or, when subcategories are included, a
    // descendant of it.
    Account cat = txCheck.getAccount ();
    if(cat == null)
      return 0;
    if(cat != category)
      if (!includeSubCategories || !cat.isDescendantOf (category))
        return 0;
    int catType = cat.getAccountType ();
    // Income and expense categories accept values of either sign. Other account types only count
    // values whose sign matches the budgeted amount: with amount -500, a value of +200 gives 0 and
    // a value of -200 counts.
    boolean limitDir =
      catType != Account.ACCOUNT_TYPE_EXPENSE &&
      catType != Account.ACCOUNT_TYPE_INCOME;

    long val = txCheck.getValue ();
    if (limitDir)
    {
      boolean negVal = val < 0;
      boolean negBudgeted = getAmount () < 0;
      if (negVal != negBudgeted)
        return 0; // wrong direction
    }
    // A transaction posted in a subcategory with a different currency is converted on the
    // transaction date into the currency of the budget's category.
    result = CurrencyUtil.convertValue(val, cat.getCurrencyType(),
                                       category.getCurrencyType(), txnDate);
    return result;
  }

  /**
   * Returns the YYYYMMDD first day of the period that holds date, or 0 when date is outside the
   * item or the item has no length. The monthly, bi-monthly, tri-monthly, semi-annual and annual
   * cases use the same loop: add months or years to intervalStart until the result passes date,
   * then step back once. For example, monthly from 20240115 with date 20240320 stops at 20240415
   * and returns 20240315.
   */
  public int getIntervalStart (int date) {
    if(date>intervalEnd)
      return 0;

    if(date<intervalStart)
      return 0;

    // An item whose start is on or after its end has no periods, so it gives 0 here;
    // getIntervalProration(int) instead treats it as a full share.
    if(intervalStart>=intervalEnd)
      return 0;

    synchronized(cal) {
      int nextIntervalStart;
      switch(interval) {
      case INTERVAL_DAILY:
        return date;
      case INTERVAL_NO_REPEAT:
        return intervalStart;

      case INTERVAL_WEEKLY:
      case INTERVAL_ONCE_WEEKLY:
        Util.setCalendarDate(cal, intervalStart);
        // Step from intervalStart in whole periods until passing date, then take one
        // step back. For example, start 20240101 and date 20240110 give 20240108.
        do {
          cal.add (cal.DATE, 7);
        } while(Util.convertCalToInt (cal)<=date);
        cal.add (cal.DATE, -7);
        return Util.convertCalToInt (cal);

      case INTERVAL_BI_WEEKLY:
      case INTERVAL_ONCE_BI_WEEKLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.DATE, 7*2);
        } while(Util.convertCalToInt (cal)<=date);
        cal.add (cal.DATE, -7*2);
        return Util.convertCalToInt (cal);

      case INTERVAL_TRI_WEEKLY:
      case INTERVAL_ONCE_TRI_WEEKLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.DATE, 7*3);
        } while(Util.convertCalToInt (cal)<=date);
        cal.add (cal.DATE, -7*3);
        return Util.convertCalToInt (cal);

      // Each month from intervalStart is split into two halves. The first half starts on the month
      // start, and the second half starts 15 calendar days later. For example, with start 20240101
      // and a date 16 or more days into the month, the second half starts at 20240116.
      case INTERVAL_SEMI_MONTHLY:
      case INTERVAL_ONCE_SEMI_MONTHLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          do {
            cal.add (cal.MONTH, 1);
            nextIntervalStart = Util.convertCalToInt (cal);
          } while(nextIntervalStart<=date);
          cal.add (cal.MONTH, -1);
          int start = Util.convertCalToInt (cal);
          int daysInMonth = Util.calculateDaysBetween (start, nextIntervalStart);
          int daysSinceStart = Util.calculateDaysBetween (start, date);
          // we work with a 30 day period; NOT by the 15th of the month
          if (daysSinceStart < 15)
            return start;
          else {
            // advance date to middle of month
            cal.add (cal.DATE, 15);
            return Util.convertCalToInt (cal);
          }
        }
      case INTERVAL_MONTHLY:
      case INTERVAL_ONCE_MONTHLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 1);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.MONTH, -1);
        return Util.convertCalToInt (cal);

      case INTERVAL_BI_MONTHLY:
      case INTERVAL_ONCE_BI_MONTHLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 2);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.MONTH, -2);
        return Util.convertCalToInt (cal);

      case INTERVAL_TRI_MONTHLY:
      case INTERVAL_ONCE_TRI_MONTHLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 3);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.MONTH, -3);
        return Util.convertCalToInt (cal);

      case INTERVAL_SEMI_ANNUALLY:
      case INTERVAL_ONCE_SEMI_ANNUALLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 6);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.MONTH, -6);
        return Util.convertCalToInt (cal);

      case INTERVAL_ANNUALLY:
      case INTERVAL_ONCE_ANNUALLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.YEAR, 1);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.YEAR, -1);
        return Util.convertCalToInt (cal);
      }
    }

    return 0;
  }

  /**
   * Orders by account, then category, then start date, amount and interval. A missing account or
   * category sorts before a present one. Accounts that differ are ranked by account type and then
   * by full name.
   */
  public int compareTo(Object o) {
    BudgetItem item;
    Account acct1, acct2, cat1, cat2;
    int tmp;
    long ltmp;

    // Null or a non-BudgetItem sorts after this item, so this method is not symmetric for such
    // arguments.
    if(o == null || !(o instanceof BudgetItem))
      return -1;

    item = (BudgetItem)o;
    acct1 = getAccount();
    acct2 = item.getAccount();

    if(acct1 == null && acct2 != null)
      return -1;

    if(acct1 != null && acct2 == null)
      return 1;

    // Two different accounts with the same type and the same full name compare as equal here, and
    // the comparison falls through to the category.
    if(acct1!=null && acct2!=null) {
      if(acct1 != acct2) {
        tmp = acct1.getAccountType() - acct2.getAccountType();
        if(tmp != 0)
          return tmp;
        tmp = acct1.getFullAccountName().compareTo
          (acct2.getFullAccountName());
        if(tmp != 0)
          return tmp;
      }
    }

    cat1 = getTransferAccount();
    cat2 = item.getTransferAccount();

    if(cat1 == null && cat2 != null)
      return -1;

    if(cat1 != null && cat2 == null)
      return 1;
    if(cat1!=null && cat2!=null) {
      if(cat1 != cat2) {
        tmp = cat1.getAccountType() - cat2.getAccountType();
        if(tmp != 0)
          return tmp;
        tmp = cat1.getFullAccountName().compareTo
          (cat2.getFullAccountName());
        if(tmp != 0)
          return tmp;
      }
    }

    tmp = getIntervalStartDate() - item.getIntervalStartDate();
    if(tmp != 0)
      return tmp;

    // The amounts differ as long values, so the difference is reduced to -1 or 1 instead of being
    // cast to int, which could flip the sign.
    ltmp = getAmount() - item.getAmount();
    if(ltmp < 0)
      return -1;
    else if(ltmp > 0)
      return 1;

    tmp = getInterval() - item.getInterval();
    if(tmp != 0)
      return tmp;

    return 0;
  }

  /**
   * Returns the YYYYMMDD last day of the period that holds date, or 0 under the same range checks
   * as getIntervalStart. The loop finds the next period start and then goes back one day, not one
   * period. For example, monthly from 20240115 with date 20240320 reaches 20240415 and returns
   * 20240414.
   */
  public int getIntervalEnd (int date) {
    if(date>intervalEnd)
      return 0;

    if(date<intervalStart)
      return 0;

    if(intervalStart>=intervalEnd)
      return 0;

    synchronized(cal) {
      int nextIntervalStart;
      switch(interval) {
      // A non-repeating item ends with the item itself. A daily period is the single day, so both
      // its start and end are date.
      case INTERVAL_NO_REPEAT:
        return intervalEnd;
      case INTERVAL_DAILY:
        return date;

      case INTERVAL_ONCE_WEEKLY:
      case INTERVAL_WEEKLY:
        Util.setCalendarDate(cal, intervalStart);
        // The end is one day before the first period start after date. For example, start
        // 20240101 and date 20240110 give 20240114.
        do {
          cal.add (cal.DATE, 7);
        } while(Util.convertCalToInt (cal)<=date);
        cal.add (cal.DATE,-1);

        return Util.convertCalToInt (cal);

      case INTERVAL_ONCE_BI_WEEKLY:
      case INTERVAL_BI_WEEKLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.DATE, 7*2);
        } while(Util.convertCalToInt (cal)<=date);
        cal.add (cal.DATE,-1);
        return Util.convertCalToInt (cal);

      case INTERVAL_ONCE_TRI_WEEKLY:
      case INTERVAL_TRI_WEEKLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.DATE, 7*3);
        } while(Util.convertCalToInt (cal)<=date);
        cal.add (cal.DATE, -1);
        return Util.convertCalToInt (cal);

      // Matches the split used in getIntervalStart. The first half ends with the day produced by
      // adding 14 days to the month start, and the second half ends the day before the next month
      // start.
      case INTERVAL_SEMI_MONTHLY:
      case INTERVAL_ONCE_SEMI_MONTHLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          do {
            cal.add (cal.MONTH, 1);
            nextIntervalStart = Util.convertCalToInt (cal);
          } while(nextIntervalStart<=date);
          cal.add (cal.MONTH, -1);
          int start = Util.convertCalToInt (cal);
          // we work with a 30 day period; NOT by the 15th of the month
          int daysInMonth = Util.calculateDaysBetween (start, nextIntervalStart);
          int daysSinceStart = Util.calculateDaysBetween (start, date);
          if (daysSinceStart < 15) {
            // move to the middle of the month
            return Util.incrementDate (start, 0, 0, 14);
          }
          else {
            // move to the end of the month
            return Util.incrementDate (start, 0, 1, -1);
          }
        }
      // The calendar stops at the next period start, so stepping back one day lands on the last
      // day of the current period, even when months have different lengths.
      case INTERVAL_MONTHLY:
      case INTERVAL_ONCE_MONTHLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 1);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.DATE,-1);
        return Util.convertCalToInt (cal);

      case INTERVAL_ONCE_BI_MONTHLY:
      case INTERVAL_BI_MONTHLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 2);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.DATE, -1);
        return Util.convertCalToInt (cal);

      case INTERVAL_ONCE_TRI_MONTHLY:
      case INTERVAL_TRI_MONTHLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 3);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.DATE, -1);
        return Util.convertCalToInt (cal);

      case INTERVAL_ONCE_SEMI_ANNUALLY:
      case INTERVAL_SEMI_ANNUALLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.MONTH, 6);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.DATE, -1);
        return Util.convertCalToInt (cal);

      case INTERVAL_ONCE_ANNUALLY:
      case INTERVAL_ANNUALLY:
        Util.setCalendarDate (cal, intervalStart);
        do {
          cal.add (cal.YEAR, 1);
          nextIntervalStart = Util.convertCalToInt (cal);
        } while(nextIntervalStart<=date);
        cal.add (cal.DATE, -1);
        return Util.convertCalToInt (cal);

      }
    }

    return 0;
  }

  /**
   * Calculate, given an entire budget interval's start and end date,
   * what proportion of the budget should be set aside given that we
   * are prorating this item for a smaller period border date1 and date2
   * @param date1 beginning of the period to be prorated
   * @param date2 end of period to be prorated
   * @return the proration of this item for the given period
   */
  public float getIntervalProration(int date1, int date2) {
    // Local copies are used so that clipping does not change the stored dates.
    int startDate = intervalStart;
    int endDate = intervalEnd;
    // A one-time item with an open end is treated as a single day, so the share below is 1 when
    // the requested range covers its start and 0 otherwise.
    if (interval == BudgetItem.INTERVAL_NO_REPEAT &&
        endDate >= INDEFINITE_END_DATE)
      endDate = startDate;

    // we need to calculate what the item's share is for the dates desired
    // Clip the requested range to the item's own dates. If nothing is left, the share is 0.
    date1 = Math.max (date1, startDate);
    date2 = Math.min (date2, endDate);
    if (date1 > date2)
      return 0;

    int tmpDate;
    float proration = 0.0f;

    // date INCLUDING the current interval (needed to work with intervals)
    int date = Util.incrementDate (date2, 0, 0, 1);
    int monthStart;

    synchronized(cal) {
      switch(interval) {
      case INTERVAL_DAILY:
        // Daily items return the number of days in the range.
        return (float)Util.calculateDaysBetween (date1, date);

      case INTERVAL_NO_REPEAT:
      {
        // Adding one to each span makes both ends inclusive. The denominator runs over the
        // item's own dates, so the share is relative to the whole item.
        return (float)(Util.calculateDaysBetween (date1, date2) + 1) /
          (float)(Util.calculateDaysBetween (startDate, endDate) + 1);
      }
      // Weekly-style items return days divided by the period length, so a range shorter than a
      // period gives a fraction; for example, 3 days weekly gives about 0.43.
      case INTERVAL_WEEKLY:
        return (float)Util.calculateDaysBetween (date1, date)/7;
      case INTERVAL_BI_WEEKLY:
        return (float)Util.calculateDaysBetween (date1, date)/14;
      case INTERVAL_TRI_WEEKLY:
        return (float)Util.calculateDaysBetween (date1, date)/21;

      case INTERVAL_SEMI_MONTHLY:
        // A half-month counts as half of what monthsInPeriod returns, so the month count is
        // doubled.
        return 2*Util.monthsInPeriod (date1, date);

      case INTERVAL_MONTHLY:
        return Util.monthsInPeriod(date1, date);

      case INTERVAL_BI_MONTHLY:
        // Counts whole two-month periods from date1 that end on or before date, then adds the part
        // of the next period that is used. For example, date1 20240101 and date2 20240331 give
        // date 20240401. The loop ends at proration 2 with tmpDate 20240501, and monthStart is
        // 20240301. The result is 1 + 31/61, about 1.51.
        do {
          tmpDate = Util.incrementDate (date1, 0, 2 * ((int)proration + 1), 0);
          proration += 1.0f;
        } while (tmpDate <= date);
        // The month offset is taken before the decrement below, so it equals the one used after
        // the decrement in the tri-monthly and semi-annual cases.
        monthStart = Util.incrementDate (date1, 0, 2 * ((int)proration - 1), 0);
        proration -= 1.0f;
        // add a part for the leftovers
        int daysBetween = Util.calculateDaysBetween (monthStart, tmpDate);
        int daysSinceStart = Util.calculateDaysBetween (monthStart, date);
        proration += (float)daysSinceStart / daysBetween;
        break;

      case INTERVAL_TRI_MONTHLY:
        do {
          tmpDate = Util.incrementDate (date1, 0, 3 * ((int)proration + 1), 0);
          proration += 1.0f;
        } while (tmpDate <= date);
        proration -= 1.0f;
        // add a part for the leftovers
        monthStart = Util.incrementDate (date1, 0, 3 * (int)proration, 0);
        daysBetween = Util.calculateDaysBetween (monthStart, tmpDate);
        daysSinceStart = Util.calculateDaysBetween (monthStart, date);
        proration += (float)daysSinceStart / daysBetween;
        break;

      case INTERVAL_SEMI_ANNUALLY:
        do {
          tmpDate = Util.incrementDate (date1, 0, 6 * ((int)proration + 1), 0);
          proration += 1.0f;
        } while (tmpDate <= date);
        proration -= 1.0f;
        // add a part for the leftovers
        monthStart = Util.incrementDate (date1, 0, 6 * (int)proration, 0);
        daysBetween = Util.calculateDaysBetween (monthStart, tmpDate);
        daysSinceStart = Util.calculateDaysBetween (monthStart, date);
        proration += (float)daysSinceStart / daysBetween;
        break;

      case INTERVAL_ANNUALLY:
        return Util.yearsInPeriod(date1, date);

      // ONCE_ cases return a whole count of the occurrences that fall in the clipped range,
      // instead of a fraction. Here, an occurrence is any day in the range with the same weekday
      // as intervalStart. For example, a start of Monday 20240101 with the range
      // 20240103..20240120 counts 20240108 and 20240115, which gives 2.0.
      case INTERVAL_ONCE_WEEKLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          int adate1 = cal.get (cal.DAY_OF_WEEK);
          Util.setCalendarDate (cal, date1);
          // advance our date forward till we hit that day
          while (cal.get (cal.DAY_OF_WEEK) != adate1)
            cal.add (cal.DATE, 1);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.DATE, 7);
          }
        }
        break;

      // Occurrences are laid out from intervalStart in fixed 14-day steps. The first loop skips
      // the steps before date1, and the second loop counts the steps up to date2.
      case INTERVAL_ONCE_BI_WEEKLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.DATE, 14);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.DATE, 14);
          }
        }
        break;

      case INTERVAL_ONCE_TRI_WEEKLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.DATE, 21);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.DATE, 21);
          }
        }
        break;

      case INTERVAL_ONCE_SEMI_MONTHLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          // The day of month is taken as the last two digits of YYYYMMDD. A day before the 15th
          // moves forward 14 days, and any later day moves back 14 days and then forward one
          // month. For example, 20240101 goes to 20240115 and then to 20240201.
          while (Util.convertCalToInt (cal) < date1) {
            int pos = Util.convertCalToInt (cal) % 100;
            if (pos < 15)
              // advance 1/2 month by adding 14 days
              cal.add (cal.DATE, 14);
            else {
              // advance 1/2 month by going back 14 days, then forward a month
              cal.add (cal.DATE, -14);
              cal.add (cal.MONTH, 1);
            }
          }
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            int pos = Util.convertCalToInt (cal) % 100;
            if (pos < 15)
              // advance 1/2 month by adding 14 days
              cal.add (cal.DATE, 14);
            else {
              // advance 1/2 month by going back 14 days, then forward a month
              cal.add (cal.DATE, -14);
              cal.add (cal.MONTH, 1);
            }
          }
        }
        break;

      // Monthly occurrences fall on dates reached by adding whole months to intervalStart.
      // Calendar clamps a day that does not exist in a month, so a start on the 31st then moves to
      // the last day of a shorter month.
      case INTERVAL_ONCE_MONTHLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.MONTH, 1);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.MONTH, 1);
          }
        }
        break;

      case INTERVAL_ONCE_BI_MONTHLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.MONTH, 2);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.MONTH, 2);
          }
        }
        break;

      case INTERVAL_ONCE_TRI_MONTHLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.MONTH, 3);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.MONTH, 3);
          }
        }
        break;

      case INTERVAL_ONCE_SEMI_ANNUALLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.MONTH, 6);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.MONTH, 6);
          }
        }
        break;

      case INTERVAL_ONCE_ANNUALLY:
        {
          Util.setCalendarDate (cal, intervalStart);
          while (Util.convertCalToInt (cal) < date1)
            cal.add (cal.YEAR, 1);
          // now advance till we surpass date
          while (Util.convertCalToInt (cal) <= date2) {
            proration += 1.0f;
            cal.add (cal.YEAR, 1);
          }
        }
        break;

      // Unknown interval codes give no share.
      default:
        return 0;
      }
    }

    return proration;
  }

  /**
   * Calculate the proportion of an interval this item represents
   * for a given single date
   * @param date the date to use
   * @return the proration for this item in the current interval
   */
  public float getIntervalProration(int date) {
    // Dates outside the item give 0.
    if(date>intervalEnd)
      return 0;

    if(date<intervalStart)
      return 0;
    // A start on or after the end is treated as a full share.
    if(intervalStart>=intervalEnd) {
      return 1;
    }

    // Prorates from the start of the period that holds date up to date. Since getIntervalStart
    // gives 0 only in the cases already excluded above, sDate is a real date here.
    int sDate = getIntervalStart(date);
    return getIntervalProration(sDate, date);
  }

  public Account getTransferAccount ()
  {
    return category;
  }

  /**
   * With an income category, a zero or positive amount is income. For any other category, or none,
   * income is shown by a negative amount.
   */
  public boolean isIncome() {
    if(category!=null &&
       category.getAccountType() == Account.ACCOUNT_TYPE_INCOME)
      return amount >= 0;

    return amount < 0;
  }

  public void setTransferAccount (Account account)
  {
    // The category cannot be cleared through this setter; passing null throws
    // NullPointerException.
    if(account == null)
      throw new NullPointerException();
    category = account;
  }

  public long getAmount ()
  {
    return amount;
  }

  public void setAmount (long amt)
  {
    amount = amt;
  }

  public int getInterval ()
  {
    return interval;
  }

  /**
   * Only the listed codes are accepted. Any other code throws IllegalArgumentException and leaves
   * interval as it was.
   */
  public void setInterval (int intervalType)
  {
    switch(intervalType) {
    case INTERVAL_NO_REPEAT:
    case INTERVAL_DAILY:
    case INTERVAL_WEEKLY:
    case INTERVAL_BI_WEEKLY:
    case INTERVAL_TRI_WEEKLY:
    case INTERVAL_SEMI_MONTHLY:
    case INTERVAL_MONTHLY:
    case INTERVAL_BI_MONTHLY:
    case INTERVAL_TRI_MONTHLY:
    case INTERVAL_SEMI_ANNUALLY:
    case INTERVAL_ANNUALLY:
    case INTERVAL_ONCE_WEEKLY:
    case INTERVAL_ONCE_BI_WEEKLY:
    case INTERVAL_ONCE_TRI_WEEKLY:
    case INTERVAL_ONCE_SEMI_MONTHLY:
    case INTERVAL_ONCE_MONTHLY:
    case INTERVAL_ONCE_BI_MONTHLY:
    case INTERVAL_ONCE_TRI_MONTHLY:
    case INTERVAL_ONCE_SEMI_ANNUALLY:
    case INTERVAL_ONCE_ANNUALLY:
      interval = intervalType;
      break;
    default:
      throw new IllegalArgumentException
        ("Unknown interval type: "+intervalType);
    }
  }

  /** @return the budget item start date in YYYYMMDD format **/
  public int getIntervalStartDate ()
  {
    return intervalStart;
  }

  /** sets the budget item start date in YYYYMMDD format **/
  public void setIntervalStartDate (int date)
  {
    intervalStart = date;
  }
  /** @return the budget item end date in YYYYMMDD format **/
  public int getIntervalEndDate ()
  {
    return intervalEnd;
  }

  /** sets the budget item end date in YYYYMMDD format **/
  public void setIntervalEndDate (int date)
  {
    // Zero or negative input means "no end date" and is stored as the open end.
    if(date<=0)
      date = INDEFINITE_END_DATE;
    intervalEnd = date;
  }

  /**
   * True if the date (YYYYMMDD) lies within this item's start and end dates, both included.
   */
  public boolean containsDate (int date)
  {
    return date >= intervalStart && date <= intervalEnd;
  }

  /**
   * Shared by every item for the no-argument toString.
   */
  private static final CustomDateFormat defaultDtFmt
    = new CustomDateFormat("Y/M/D");

  public String toString() {
    return toString(defaultDtFmt);
  }

  public String toString(CustomDateFormat dateFmt) {
    // Returns fixed text when there is no category or the amount is zero, so the formatting below
    // can rely on a category with a currency.
    if(category == null || amount == 0)
      return "invalid budget item (either no category or no amount)";

    boolean negative = amount < 0;
    StringBuffer sb = new StringBuffer();
    // The sign of the amount sets the wording. A negative amount reads "from category to account",
    // and a zero or positive amount reads "to category from account".
    sb.append(category.getCurrencyType().formatFancy(amount, '.'));

    sb.append(negative ? " from " : " to ");

    sb.append(category);
    if(acct != null) {
      sb.append(negative ? " to " : " from ");
      sb.append(acct);
    }

    sb.append(" starting on ");
    sb.append(dateFmt.format(intervalStart));

    switch(interval) {
    case INTERVAL_DAILY:
      sb.append(" repeating daily");
      break;
    case INTERVAL_WEEKLY:
      sb.append(" repeating every week");
      break;
    case INTERVAL_BI_WEEKLY:
      sb.append(" repeating bi-weekly");
      break;
    case INTERVAL_TRI_WEEKLY:
      sb.append(" repeating every three weeks");
      break;
    case INTERVAL_SEMI_MONTHLY:
      sb.append(" repeating twice a month");
      break;
    case INTERVAL_MONTHLY:
      sb.append(" repeating monthly");
      break;
    case INTERVAL_BI_MONTHLY:
      sb.append(" repeating bi-monthly");
      break;
    case INTERVAL_TRI_MONTHLY:
      sb.append(" repeating every three months");
      break;
    case INTERVAL_SEMI_ANNUALLY:
      sb.append(" repeating twice a year");
      break;
    case INTERVAL_ANNUALLY:
      sb.append(" repeating yearly");
      break;
    case INTERVAL_ONCE_WEEKLY:
      sb.append(" once every week");
      break;
    case INTERVAL_ONCE_BI_WEEKLY:
      sb.append(" once every two weeks");
      break;
    case INTERVAL_ONCE_TRI_WEEKLY:
      sb.append(" once every three weeks");
      break;
    case INTERVAL_ONCE_SEMI_MONTHLY:
      sb.append(" twice per month");
      break;
    case INTERVAL_ONCE_MONTHLY:
      sb.append(" once every month");
      break;
    case INTERVAL_ONCE_BI_MONTHLY:
      sb.append(" once every two months");
      break;
    case INTERVAL_ONCE_TRI_MONTHLY:
      sb.append(" once every three months");
      break;
    case INTERVAL_ONCE_SEMI_ANNUALLY:
      sb.append(" twice every year");
      break;
    case INTERVAL_ONCE_ANNUALLY:
      sb.append(" once every year");
      break;
    }

    // The end date is printed only for a real date, so an open end or a non-positive end adds
    // nothing.
    if(intervalEnd>0 && intervalEnd<INDEFINITE_END_DATE) {
      sb.append(" ending on ");
      sb.append(dateFmt.format(intervalEnd));
    }

    return sb.toString();
  }

}
