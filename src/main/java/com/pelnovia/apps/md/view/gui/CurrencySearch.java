package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.CurrencyType;

/**
 * Decides which currency and security types a currency list shows (see CurrencyModel).
 */
public abstract class CurrencySearch {

  /** True if curr is to be listed. */
  public abstract boolean matches(CurrencyType curr);
}
