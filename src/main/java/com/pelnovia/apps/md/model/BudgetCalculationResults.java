/*
 * Collects the results of a budget run: four per-interval totals (actual and budgeted income and
 * expenses) and a list of per-category details. Callers add amounts into the totals interval by
 * interval and fill, sort or clear the detail list. The totals and the list are handed out as the
 * stored objects themselves.
 */
package com.pelnovia.apps.md.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The result of calculating a budget over one or more intervals: the per-category details and,
 * per interval, the budgeted and actual income and expense totals (in the base currency).
 */
public class BudgetCalculationResults
{
  private final long[] actualIncome;
  private final long[] budgetedIncome;
  private final long[] actualExpenses;
  private final long[] budgetedExpenses;
  private final List<BudgetItemDetail> items = new ArrayList<BudgetItemDetail>();

  /**
   * numIntervals fixes every array's length, so each interval passed later must be from 0 to
   * numIntervals-1 or the array access throws.
   */
  public BudgetCalculationResults(int numIntervals) {
    actualIncome = new long[numIntervals];
    budgetedIncome = new long[numIntervals];
    actualExpenses = new long[numIntervals];
    budgetedExpenses = new long[numIntervals];
  }

  /**
   * Each call adds to the running total, which starts at 0.
   */
  public void addToActualIncome(int interval, long amount) { actualIncome[interval] += amount; }
  public void addToBudgetedIncome(int interval, long amount) { budgetedIncome[interval] += amount; }
  public void addToActualExpense(int interval, long amount) { actualExpenses[interval] += amount; }
  public void addToBudgetedExpense(int interval, long amount) { budgetedExpenses[interval] += amount; }

  public long getActualIncome(int interval) { return actualIncome[interval]; }
  public long getBudgetedIncome(int interval) { return budgetedIncome[interval]; }
  public long getActualExpenses(int interval) { return actualExpenses[interval]; }
  public long getBudgetedExpenses(int interval) { return budgetedExpenses[interval]; }

  /**
   * These return the stored arrays, so writes by a caller change the results.
   */
  public long[] getActualIncomeList() { return actualIncome; }
  public long[] getBudgetedIncomeList() { return budgetedIncome; }
  public long[] getActualExpensesList() { return actualExpenses; }
  public long[] getBudgetedExpensesList() { return budgetedExpenses; }

  /** The largest of the four totals in the interval (0 at least). */
  public long getMaxValue(int interval) {
    // Starting at 0 means an interval whose totals are all negative gives 0; totals -5, -3, -1 and
    // -2 give 0.
    long max = 0;
    max = Math.max(max, actualIncome[interval]);
    max = Math.max(max, budgetedIncome[interval]);
    max = Math.max(max, actualExpenses[interval]);
    max = Math.max(max, budgetedExpenses[interval]);
    return max;
  }

  public void resetItems() {
    items.clear();
  }

  public void addItem(BudgetItemDetail item) {
    items.add(item);
  }

  /**
   * The live list is returned, so sortItems and resetItems change what callers hold.
   */
  public List<BudgetItemDetail> getItemList() {
    return items;
  }

  /** Expenses first, then income; each by full category name. */
  public void sortItems() {
    Collections.sort(items, new Comparator<BudgetItemDetail>() {
      public int compare(BudgetItemDetail d1, BudgetItemDetail d2) {
        if (d1.isIncome() != d2.isIncome()) {
          // When only d1 is income it sorts after d2, so income follows every expense.
          return d1.isIncome() ? 1 : -1;
        }
        // Within a group, names compare case-sensitively, and a null category counts as an empty
        // name.
        return d1.toString().compareTo(d2.toString());
      }
    });
  }
}
