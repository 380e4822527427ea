/*
 * Represents a savings goal as a mutable value: a fixed UUID plus a date and a currency amount
 * that the setters may replace. The constructor rejects null for all three values, but the setters
 * do not check their argument. Equality and hashing use only the date and the amount, not the id,
 * so two goals with different ids but the same date and amount are equal. Goals sort by date
 * alone.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

public class SavingsGoal implements Comparable<SavingsGoal> {

  private final UUID id;
  private LocalDate date;
  private CurrencyAmount currencyAmount;

  public SavingsGoal(UUID id, LocalDate date, CurrencyAmount currencyAmount) {
    NullArgumentException.throwIfNull(id, "id");
    NullArgumentException.throwIfNull(date, "date");
    NullArgumentException.throwIfNull(currencyAmount, "currencyAmount");

    this.id = id;
    this.date = date;
    this.currencyAmount = currencyAmount;
  }

  public LocalDate getDate() {
    return date;
  }

  public CurrencyAmount getCurrencyAmount() {
    return currencyAmount;
  }

  public UUID getId() {
    return id;
  }

  public String getFormattedAmount() {
    return currencyAmount.toString();
  }

  public void setDate(LocalDate date) {
    this.date = date;
  }

  public void setCurrencyAmount(CurrencyAmount currencyAmount) {
    this.currencyAmount = currencyAmount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SavingsGoal that = (SavingsGoal) o;
    return Objects.equals(date, that.date) &&
        Objects.equals(currencyAmount, that.currencyAmount);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, which keeps hashCode consistent with
    // equals.
    return Objects.hash(date, currencyAmount);
  }

  @Override
  public int compareTo(SavingsGoal o) {
    // Two goals on the same date compare as 0 even when their amounts differ.
    return this.date.compareTo(o.date);
  }
}
