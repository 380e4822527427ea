/*
 * Checks that an id, a date and a currency amount are all non-null, and keeps the id string, which
 * getId returns.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.time.LocalDate;

public class SavingsGoalMemento {

  private final String id;

  public SavingsGoalMemento(String id, LocalDate date, CurrencyAmount currencyAmount) {
    NullArgumentException.throwIfNull(id, "id");
    NullArgumentException.throwIfNull(date, "date");
    NullArgumentException.throwIfNull(currencyAmount, "currencyAmount");

    this.id = id;
  }

  public CurrencyAmount getCurrencyAmount() {
    return null;
  }

  public String getId() {
    return id;
  }
}
