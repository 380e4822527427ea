package com.pelnovia.apps.md.model.budget;

import com.pelnovia.apps.md.model.CurrencyType;

/**
 * This class describes if a specific budget is on track or in trouble
 */
public class BudgetStatus {

    private final long actualAmount;
    private final long budgetedAmount;
    private final CurrencyType currencyType;

    /**
     * Ratios at or below this count as healthy, so exactly 0.55 is healthy and not OK.
     */
    private static float HEALTHY_THRESHOLD = 0.55f; // If our actual is less than X% of budget
    /**
     * Ratios above 1.0 are neither healthy nor OK, so spending over budget fails both checks.
     */
    private static float OK_THRESHOLD = 1.0f; // If our actual is between threshold and 100%

    public BudgetStatus(long actualAmount, long budgetedAmount, CurrencyType currencyType) {
        this.actualAmount = actualAmount;
        this.budgetedAmount = budgetedAmount;
        this.currencyType = currencyType;
    }

    public long getActualAmount() {
        return actualAmount;
    }

    public long getBudgetedAmount() {
        return budgetedAmount;
    }

    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    /**
     * Determines if the budget is 'healthy'
     *
     * @return true if the budget is healthy
     */
    public boolean isHealthy() {
        // The ratio is 0 when nothing is budgeted, so this check keeps a zero budget from counting
        // as healthy.
        return (getBudgetRatio() <= HEALTHY_THRESHOLD && budgetedAmount > 0);
    }

    /**
     * Determines if the budget is NOT healthy, but still 'okay'
     *
     * @return true if the budget is okay, but not healthy
     */
    public boolean isOK() {
        float ratio = getBudgetRatio();
        // With no budget the ratio is 0, which never passes the lower bound, so a zero budget is
        // never OK.
        return (ratio > HEALTHY_THRESHOLD && ratio <=OK_THRESHOLD);
    }

    /**
     * Get the ratio of the actual against the budget. If the budget is 0, this function returns 0.
     *
     * @return the ratio the actual to the budget
     */
    public float getBudgetRatio() {
        if (budgetedAmount == 0) {
            return 0f;
        }
        return (float)actualAmount / budgetedAmount;
    }

    /**
     * The percentage wraps at maxValue. For example, a ratio of 1.3 with maxValue 100 gives 130 %
     * 100 = 30.
     */
    public int getNormalizedBudgetRatio(int maxValue) {
        return (int) ((getBudgetRatio() * 100) % maxValue);
    }

    public String toString() {
        return "Actual: " + actualAmount + " Budgeted: " + budgetedAmount;
    }
}
