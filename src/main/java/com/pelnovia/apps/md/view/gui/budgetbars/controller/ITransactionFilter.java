package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.pelnovia.apps.md.model.TxnFilter;

/**
 * Interface for all transaction filters to implement.
 */
public interface ITransactionFilter extends TxnFilter {
  /**
   * Return whether the filter is required.
   *
   * @return (boolean) true if required, false otherwise
   */
  boolean isRequired();
}
