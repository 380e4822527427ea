package com.pelnovia.apps.md.view.gui.budgetbars.controller;

/**
 * Base class for transaction filters.
 */
abstract class TransactionFilterBase implements ITransactionFilter {
  /**
   * Required flag.
   */
  private final boolean _required;

  /**
   * Construct the TransactionFilterBase super class.
   *
   * @param required    (boolean) required flag
   */
  TransactionFilterBase(final boolean required) {
    // The flag is fixed at construction and never changes.
    _required = required;
  }

  @Override
  public boolean isRequired() {
    return _required;
  }
}
