package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a budget calculation for one category: the budget items that budget it (none
 * for an unbudgeted category), and per interval the raw actual amount (in the item's currency)
 * and the budgeted and actual amounts (in the base currency).
 */
public class BudgetItemDetail
{
  private final Account category;
  private final List<BudgetItem> budgetItems = new ArrayList<BudgetItem>();
  private final long[] rawAmounts;
  private final long[] budgeted;
  private final long[] actual;

  /** A detail for the category of a budget item, starting with that item. */
  public BudgetItemDetail(int numIntervals, BudgetItem item) {
    this(numIntervals, item.getTransferAccount());
    budgetItems.add(item);
  }

  /** A detail for a category that no budget item budgets. */
  public BudgetItemDetail(int numIntervals, Account category) {
    this.category = category;
    this.rawAmounts = new long[numIntervals];
    this.budgeted = new long[numIntervals];
    this.actual = new long[numIntervals];
  }

  public Account getCategory() {
    return category;
  }

  public List<BudgetItem> getBudgetItems() {
    return budgetItems;
  }

  public void addBudgetItem(BudgetItem item) {
    budgetItems.add(item);
  }

  /**
   * The currency of the raw amounts: that of the first budget item, or of the category when
   * there is none.
   */
  public CurrencyType getItemCurrency() {
    if (!budgetItems.isEmpty()) {
      return budgetItems.get(0).getCurrency();
    }
    return category == null ? null : category.getCurrencyType();
  }

  /** True for an income category (or income budget items). */
  public boolean isIncome() {
    if (!budgetItems.isEmpty()) {
      return budgetItems.get(0).isIncome();
    }
    return category != null && category.getAccountType() == Account.ACCOUNT_TYPE_INCOME;
  }

  public void addRawAmount(int interval, long amount) {
    rawAmounts[interval] += amount;
  }

  public long getRawAmount(int interval) {
    return rawAmounts[interval];
  }

  public void addToBudgeted(int interval, long amount) {
    budgeted[interval] += amount;
  }

  public void addToActual(int interval, long amount) {
    actual[interval] += amount;
  }

  public long getBudgeted(int interval) {
    return budgeted[interval];
  }

  public long getActual(int interval) {
    return actual[interval];
  }

  /** What is left of the budget in the interval: budgeted minus actual. */
  public long getDiff(int interval) {
    return budgeted[interval] - actual[interval];
  }

  public long[] getBudgetedAmounts() {
    return budgeted;
  }

  public long[] getActualAmounts() {
    return actual;
  }

  /** True if every interval has neither a budgeted nor an actual amount. */
  public boolean hasNoData() {
    for (int i = 0; i < actual.length; i++) {
      if (budgeted[i] != 0 || actual[i] != 0 || rawAmounts[i] != 0) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    return category == null ? "" : category.getFullAccountName();
  }
}
