package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.DateTxnFilter;

/**
 * A filter for account transactions based on a date range.
 */
public class DateRangeTxnFilter extends TransactionFilterBase implements ITransactionFilter {
  /**
   * Date filter to use.
   */
  private final DateTxnFilter _filter;

  /**
   * Construct a DateRangeTxnFilter.
   *
   * @param minimum     (int) the min date range
   * @param maximum     (int) the max date range
   * @param required    (boolean) whether the filter is required.
   */
  public DateRangeTxnFilter(final int minimum, final int maximum, final boolean required) {
    super(required);

    // Both bounds are passed to DateRange exactly as given.
    _filter = new DateTxnFilter(new DateRange(minimum, maximum));
  }

  @Override
  public boolean containsTxn(final AbstractTxn txn) {
    // A null transaction is excluded instead of being passed to the date filter.
    if(null != txn) {
      return _filter.containsTxn(txn);
    }
    return false;
  }
}
