/*
 * Builds an in-memory file with USD as the only and base currency, one checking account and three
 * categories, plus a budget with monthly and annual items that all start on 2026-01-01.
 * Budget.calculate is then run over single months, a quarter, several ranges at once and spans
 * that start on a month's last day. Each result is checked per category (budgeted, actual,
 * difference) and in the income and expense totals. Each test gets a fresh file from makeFile.
 * Transactions are recorded by txn as a parent in checking with one split to a category, and the
 * detail helper finds a category's row by object identity.
 */
package com.pelnovia.apps.md.model;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.pelnovia.apps.md.controller.DateRange;

/** Budget.calculate: what a budget plans and what was spent or earned in a period, per category and in total. */
public class BudgetPeriodSumsTest {

  /**
   * The categories and checking account are kept as fields because the tests and helpers compare
   * them by identity.
   */
  private RootAccount root;
  private Account checking, groceries, dining, salary;
  private Budget budget;

  @Before
  public void makeFile() throws Exception {
    CurrencyTable table = new CurrencyTable();
    // With two decimal places, every amount in this class is in cents: 40000 is 400.00.
    CurrencyType usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101,
                                        CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(usd);
    // USD is registered and made the base type before the root account is built on it.
    table.setBaseType(usd);
    root = new RootAccount(usd, table);
    checking = add(Account.ACCOUNT_TYPE_BANK, "Checking", usd);
    groceries = add(Account.ACCOUNT_TYPE_EXPENSE, "Groceries", usd);
    dining = add(Account.ACCOUNT_TYPE_EXPENSE, "Dining", usd);
    salary = add(Account.ACCOUNT_TYPE_INCOME, "Salary", usd);

    budget = new Budget(null, root);
    // Groceries plans 400.00 a month, salary 3000.00 a month and dining 1200.00 a year.
    item(groceries, 40000, BudgetItem.INTERVAL_MONTHLY);
    item(salary, 300000, BudgetItem.INTERVAL_MONTHLY);
    item(dining, 120000, BudgetItem.INTERVAL_ANNUALLY);

    // March groceries total 150.00 + 100.00 = 250.00; the April 2 purchase falls outside March.
    txn(20260310, groceries, 15000);
    txn(20260325, groceries, 10000);
    txn(20260402, groceries, 8000);   // next month
    // Income is entered as a negative split, but the assertions expect the actual figure as
    // positive 300000.
    txn(20260331, salary, -300000);   // pay received
    txn(20260315, dining, 4500);
  }

  @Test
  public void aMonthSumsItsOwnTransactionsAgainstTheMonthsShareOfEachItem() {
    // The third flag, when true, adds categories that have no item (see the unbudgeted test).
    BudgetCalculationResults r = budget.calculate(20260301, 20260331, false, false);
    BudgetItemDetail g = detail(r, groceries), s = detail(r, salary), d = detail(r, dining);
    assertEquals(40000, g.getBudgeted(0));
    assertEquals(25000, g.getActual(0));
    // For an expense, the difference is budgeted − actual = 40000 − 25000 = 15000.
    assertEquals(15000, g.getDiff(0));
    assertEquals(300000, s.getBudgeted(0));
    assertEquals(300000, s.getActual(0));          // income counts as a positive figure
    assertEquals(4500, d.getActual(0));
    long diningShare = d.getBudgeted(0);           // an annual item is spread over the year
    // A band is accepted rather than exactly 120000 / 12 = 10000, which leaves room for a
    // day-based share such as 31/365 × 120000 ≈ 10192.
    assertTrue("dining share " + diningShare, diningShare >= 9500 && diningShare <= 10500);
    // Expense totals combine groceries and the dining share; salary is kept out and counts only in
    // the income totals.
    assertEquals(40000 + diningShare, r.getBudgetedExpenses(0));
    assertEquals(25000 + 4500, r.getActualExpenses(0));
    assertEquals(300000, r.getBudgetedIncome(0));
    assertEquals(300000, r.getActualIncome(0));
  }

  @Test
  public void severalPeriodsAreSummedApartAndAQuarterHoldsThreeMonths() {
    // The result arrays hold one entry per range, in the order given here.
    DateRange[] months = {new DateRange(20260201, 20260228), new DateRange(20260301, 20260331),
                          new DateRange(20260401, 20260430)};
    BudgetCalculationResults r = Budget.calculate(months, root, java.util.Arrays.asList(budget.toArray()), false, false);
    BudgetItemDetail g = detail(r, groceries);
    // February has no grocery spending, March has 25000, and April has the 8000 from April 2;
    // every month plans the full 40000.
    assertArrayEquals(new long[]{0, 25000, 8000}, g.getActualAmounts());
    assertArrayEquals(new long[]{40000, 40000, 40000}, g.getBudgetedAmounts());

    BudgetCalculationResults q = budget.calculate(20260101, 20260331, false, false);
    // January to March covers three months, so 3 × 40000 = 120000.
    assertEquals(120000, detail(q, groceries).getBudgeted(0));
    assertEquals(25000, detail(q, groceries).getActual(0));
  }

  @Test
  public void anItemCountsOnlyFromItsStartDateAndUnbudgetedCategoriesShowOnlyWhenAsked() throws Exception {
    for (int i = 0; i < budget.getItemCount(); i++) {
      // Moving the groceries start date to March 20 leaves only the March 25 purchase of 100.00
      // inside the item's period.
      if (budget.getItem(i).getTransferAccount() == groceries) budget.getItem(i).setIntervalStartDate(20260320);
    }
    BudgetCalculationResults r = budget.calculate(20260301, 20260331, false, false);
    assertEquals(10000, detail(r, groceries).getActual(0));   // the 10th is before the item

    // Fuel gets no budget item, so its 60.00 shows up only when the third flag is true, with a
    // budget of 0.
    Account fuel = add(Account.ACCOUNT_TYPE_EXPENSE, "Fuel", root.getCurrencyType());
    txn(20260312, fuel, 6000);
    assertNull(detail(budget.calculate(20260301, 20260331, false, false), fuel));
    BudgetCalculationResults all = budget.calculate(20260301, 20260331, true, false);
    assertEquals(6000, detail(all, fuel).getActual(0));
    assertEquals(0, detail(all, fuel).getBudgeted(0));
  }

  @Test
  public void aOneOffItemCountsInFullInTheMonthItFallsIn() throws Exception {
    Account repairs = add(Account.ACCOUNT_TYPE_EXPENSE, "Repairs", root.getCurrencyType());
    // The item helper sets January 1 first; the start is then moved to March 15, so the whole
    // one-off amount lands in March.
    item(repairs, 50000, BudgetItem.INTERVAL_NO_REPEAT).setIntervalStartDate(20260315);
    assertEquals(50000, detail(budget.calculate(20260301, 20260331, false, false), repairs).getBudgeted(0));
  }

  @Test
  public void aCopiedBudgetKeepsTheAccountOfItsItems() {
    itemOf(budget, groceries).setAccount(checking);
    // The clone is searched by category and must point at the very same checking object, not a
    // copy of it.
    BudgetItem copied = itemOf(budget.cloneBudget(), groceries);
    assertNotNull(copied);
    assertSame(checking, copied.getAccount());
  }

  @Test
  public void aPeriodFromTheLastDayOfAMonthPlansWholeMonths() {
    BudgetCalculationResults r = budget.calculate(20260131, 20260530, false, false);
    // Stepping monthly from the 31st gives January 31, February 28, March 31 and April 30; the
    // next step, May 31, passes the May 30 end, so four months are planned.
    assertEquals("January 31 to May 30 is four months", 4 * 40000, detail(r, groceries).getBudgeted(0));
  }

  @Test
  public void aBiMonthlyItemFromTheLastDayOfAMonthPlansWholeSteps() throws Exception {
    Account insurance = add(Account.ACCOUNT_TYPE_EXPENSE, "Insurance", root.getCurrencyType());
    item(insurance, 30000, BudgetItem.INTERVAL_BI_MONTHLY).setIntervalStartDate(20251231);
    BudgetCalculationResults r = budget.calculate(20251231, 20260429, false, false);
    // Steps of two months from December 31 give December 31 and February 28; the next step, April
    // 30, is past April 29, so two payments of 300.00 are planned.
    assertEquals("December 31 to April 29 is two steps", 2 * 30000, detail(r, insurance).getBudgeted(0));
  }

  /**
   * The account is attached under root, so the budget and the transaction set can find it.
   */
  private Account add(int type, String name, CurrencyType curr) throws Exception {
    Account a = Account.makeAccount(type, name, curr, root);
    root.addSubAccount(a);
    return a;
  }

  /**
   * Every item starts on 2026-01-01; callers that need a different start change it after this
   * returns.
   */
  private BudgetItem item(Account category, long amount, int interval) {
    BudgetItem it = budget.createItem();
    it.setTransferAccount(category);
    it.setAmount(amount);
    it.setInterval(interval);
    it.setIntervalStartDate(20260101);
    return it;
  }

  /**
   * Returns the first item whose category is that exact object, or null if there is none.
   */
  private static BudgetItem itemOf(Budget b, Account category) {
    for (int i = 0; i < b.getItemCount(); i++) if (b.getItem(i).getTransferAccount() == category) return b.getItem(i);
    return null;
  }

  private void txn(int date, Account category, long amount) {
    // Both the date and the second date take the same day; the parent lives in checking and
    // carries the category's name as its description.
    ParentTxn p = new ParentTxn(date, date, 0L, "", checking, category.getAccountName(), "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    p.addSplit(new SplitTxn(p, amount, amount, 1.0, category, "", -1L, AbstractTxn.STATUS_UNRECONCILED));
    root.getTransactionSet().addNewTxn(p);
  }

  private static BudgetItemDetail detail(BudgetCalculationResults r, Account category) {
    // Returns null when the results have no row for the category, which the unbudgeted-category
    // test relies on.
    for (BudgetItemDetail d : r.getItemList()) if (d.getCategory() == category) return d;
    return null;
  }
}
