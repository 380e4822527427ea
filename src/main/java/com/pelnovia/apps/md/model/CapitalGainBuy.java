package com.pelnovia.apps.md.model;

/**
 * One purchase of a security, as used to work out capital gains: its date, cost (in the
 * investment account's currency) and shares, and how many of the shares later sales used.
 */
public class CapitalGainBuy implements Comparable<CapitalGainBuy> {

  private final SecurityAccount account;
  private final int dateInt;
  private final long totalAmount;
  private final long sharesPurchased;
  private long sharesAllotted = 0;
  private final AvailableSharesTracker remaining;
  private long remainingBasis = Long.MIN_VALUE;

  public CapitalGainBuy(SecurityAccount account, int dateInt, long totalAmount, long sharesPurchased) {
    this.account = account;
    this.dateInt = dateInt;
    this.totalAmount = totalAmount;
    this.sharesPurchased = sharesPurchased;
    this.remaining = new AvailableSharesTracker(dateInt, sharesPurchased);
  }

  public int getDateInt() { return dateInt; }

  /**
   * Gives up to the requested number of shares to a sale on the date; returns the shares given.
   */
  public long allot(long sharesRequested, int asofDate) {
    long sharesAllotted = Math.min(getRemainingShares(asofDate), sharesRequested);
    this.sharesAllotted += sharesAllotted;
    remaining.allot(sharesAllotted);
    return sharesAllotted;
  }

  /** The shares still available on the date (stock splits applied). */
  public long getRemainingShares(int asofDate) {
    if (remaining.getAvailableShares() == 0) return 0;
    int lastDate = remaining.getLastDateInt();
    if (asofDate > lastDate) {
      CurrencyType secCurr = account.getCurrencyType();
      remaining.updateDate(secCurr, asofDate);
      if (sharesAllotted != 0) {
        sharesAllotted = secCurr.adjustValueForSplitsInt(lastDate, sharesAllotted, asofDate);
      }
    }
    return remaining.getAvailableShares();
  }

  /**
   * Sets the cost left in this purchase: its cost less the allotted shares at the average cost.
   */
  public void setRemainingBasis(double averageCost, int asofDate) {
    if (sharesAllotted == 0) return;
    if (getRemainingShares(asofDate) == 0) {
      remainingBasis = 0;
    } else {
      remainingBasis = totalAmount - CurrencyUtil.convertValue(sharesAllotted,
          account.getCurrencyType(), account.getParentAccount().getCurrencyType(), averageCost);
    }
  }

  /** Oldest first. */
  public int compareTo(CapitalGainBuy other) {
    return dateInt - other.dateInt;
  }

  public String toString() {
    return "capgainsbuy:" + account + ":" + dateInt + ":amt=" + totalAmount
        + ":sharesPurchased=" + sharesPurchased + ":sharesAllotted=" + sharesAllotted
        + ":remainingBasis=" + remainingBasis + ":remainingShrs=" + remaining;
  }
}
