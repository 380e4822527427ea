/*
 * Callback that CurrencyTable invokes, passing itself, after a currency is added or removed.
 */
package com.pelnovia.apps.md.model;

public interface CurrencyListener {
  public void currencyTableModified(CurrencyTable table);
}
