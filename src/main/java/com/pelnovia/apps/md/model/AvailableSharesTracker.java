package com.pelnovia.apps.md.model;

/**
 * The shares of one purchase (lot) that are still available, kept in the units of a date: when
 * the date is moved forward, stock splits since the last date are applied to the count.
 */
public class AvailableSharesTracker {

  private int lastDateInt;
  private long availableShares;

  public AvailableSharesTracker(int dateInt, long shares) {
    this.lastDateInt = dateInt;
    this.availableShares = shares;
  }

  /** Takes shares away from the lot (a negative count adds them). */
  public void allot(long shares) {
    availableShares -= shares;
  }

  /** Moves the count forward to a later date, applying the stock splits in between. */
  public void updateDate(CurrencyType secCurr, int dateInt) {
    if (dateInt > lastDateInt) {
      availableShares = secCurr.adjustValueForSplitsInt(lastDateInt, availableShares, dateInt);
      lastDateInt = dateInt;
    }
  }

  public long getAvailableShares() {
    return availableShares;
  }

  public int getLastDateInt() {
    return lastDateInt;
  }

  public String toString() {
    return "available=" + availableShares + "@" + lastDateInt;
  }
}
