package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.DateRange;

/**
 * Filter for transactions that occur within a date range.
 * @see TxnFilter
 */
public final class DateTxnFilter implements TxnFilter {

	/**
	 * Never null after construction, because the constructor rejects null.
	 */
	private DateRange dateRange = null;

	/**
	 * Returns whether a given AbstractTxn should be included in the set defined
	 * by the filter.
	 * 
	 * @param txn  transaction to check
	 * 
	 * @return True if given txn is included in filter's set, False if not
	 */
	public final boolean containsTxn(AbstractTxn txn) {
		// The result depends only on the transaction's date, tested against the range's own
		// bounds.
		return dateRange.containsInt(txn.getDateInt());
	}
	
	/**
	 * Creates a new DateTxnFilter object that filters on a range of dates.
	 * 
	 * @param dr  Date range this filter will filter on.
	 */
	public DateTxnFilter(DateRange dr)    { 	
		// Rejects null here so that containsTxn cannot fail later on a missing range.
		if (dr == null) throw new NullPointerException();
		dateRange = dr;		 
	}

	
}
