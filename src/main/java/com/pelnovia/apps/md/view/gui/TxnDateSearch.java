package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Txn;

/**
 * Compares the range of values within a transaction.
 *
 */
public class TxnDateSearch implements TxnSearch
{
  /**
   * Both bounds are inclusive int dates. The single-value constructor matches exactly that one
   * date.
   */
  private final int minValue, maxValue;
  private final boolean useTaxDate;

  public TxnDateSearch(final int val) {
	  this(val, val);
  }

  public TxnDateSearch(final int min, final int max) {
	  this(min, max, false);
  }

  /** if min > max, then the endpoints are switched */
  public TxnDateSearch(final int min, final int max, final boolean useTaxDate) {
    int minVal = min;
	int maxVal = max;

	// A reversed range is swapped, so (20, 10) becomes 10..20.
	if (minVal > maxVal) {
      final int t = minVal;
	  minVal = maxVal;
	  maxVal = t;
	}
    minValue = minVal;
	maxValue = maxVal;
	this.useTaxDate = useTaxDate;
  }


  // TxnSearch interface

  /** This method will be called for all txns and should be very quick. */
  public final boolean matches(final Txn txn)
  {
	  int val;
	  // The same range is tested against the tax date instead of the transaction date when
	  // useTaxDate is set.
	  if (useTaxDate) {
		  val = txn.getTaxDateInt();
	  } else {
		  val = txn.getDateInt();
	  }
	  return (val >= minValue && val <= maxValue);
  }

  /** Whenever this is true, all txns are included in the result set, without asking matches */
  public boolean matchesAll() { return false; }
}
