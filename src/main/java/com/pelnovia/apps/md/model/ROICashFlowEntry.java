package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

/**
 * A cash flow of an investment (date and amount), used to work out the return on investment;
 * it also knows how many years lie between its date and the start of the period.
 */
public class ROICashFlowEntry implements Comparable<ROICashFlowEntry> {

  private final int dateInt;
  private final long longValue;
  private final CurrencyType investCurr;
  private final double value;
  private int startDateInt;
  private double annumsToStart;

  public ROICashFlowEntry(int dateInt, long longValue, CurrencyType investCurr, int startDateInt) {
    this.dateInt = dateInt;
    this.longValue = longValue;
    this.investCurr = investCurr;
    this.value = investCurr.getDoubleValue(longValue);
    setStartDate(startDateInt);
  }

  /** The cash flow of an investment transaction of the given type (see getCashFlowAmount). */
  public ROICashFlowEntry(SplitTxn splitTxn, InvestTxnType txnType, CurrencyType investCurr, int startDateInt) {
    this(splitTxn.getDateInt(), getCashFlowAmount(splitTxn, txnType, investCurr), investCurr, startDateInt);
  }

  public int getDateInt() { return dateInt; }

  public long getLongValue() { return longValue; }

  public double getValue() { return value; }

  public int getStartDateInt() { return startDateInt; }

  /** Sets the start of the period; a start date of 0 or less gives 0 years. */
  public void setStartDate(int startDateInt) {
    this.startDateInt = startDateInt;
    this.annumsToStart = startDateInt <= 0 ? 0.0
        : Math.abs(Util.calculateDaysBetween(dateInt, startDateInt) / 365.0);
  }

  /** The number of years from the start of the period to this entry. */
  public double annumsInPeriod() {
    return annumsToStart;
  }

  /** By date; on the same date positive values come first. */
  public int compareTo(ROICashFlowEntry other) {
    if (dateInt != other.dateInt) return dateInt < other.dateInt ? -1 : 1;
    double v1 = value, v2 = other.value;
    if ((v1 >= 0 && v2 >= 0) || (v1 < 0 && v2 < 0)) return Double.compare(v1, v2);
    return v1 >= 0 ? -1 : 1;
  }

  public String toString() {
    return "ROICashFlowEntry(dateInt=" + dateInt + ", value=" + value + ", startDateInt="
        + startDateInt + ", annumsInPeriod=" + annumsInPeriod() + ")";
  }

  /**
   * The cash amount of an investment transaction: for income/expense types the income or
   * expense part of the parent, otherwise the split's parent amount (adjusted for stock splits);
   * plus the commission.
   */
  public static long getCashFlowAmount(SplitTxn splitTxn, InvestTxnType txnType, CurrencyType investCurr) {
    long amount = 0;
    SplitTxn commTxn = TxnUtil.getCommissionPart(splitTxn.getParentTxn());
    if (commTxn != null) {
      amount = investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -commTxn.getParentAmount());
    }
    if (txnType == InvestTxnType.DIVIDEND || txnType == InvestTxnType.DIVIDENDXFR
        || txnType == InvestTxnType.MISCINC) {
      SplitTxn incomePart = TxnUtil.getIncomePart(splitTxn.getParentTxn());
      if (incomePart == null) return 0;
      amount += -incomePart.getParentAmount();
    } else if (txnType == InvestTxnType.MISCEXP) {
      SplitTxn expensePart = TxnUtil.getExpensePart(splitTxn.getParentTxn());
      if (expensePart == null) return 0;
      // the expense part is an expense account too, so getCommissionPart may have named it already
      if (expensePart != commTxn) amount += -expensePart.getParentAmount();
    } else {
      amount += investCurr.adjustValueForSplitsInt(splitTxn.getDateInt(), -splitTxn.getParentAmount());
    }
    return amount;
  }
}
