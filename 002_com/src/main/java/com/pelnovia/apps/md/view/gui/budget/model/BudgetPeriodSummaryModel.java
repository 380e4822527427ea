package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetPeriodSummaryView;

public class BudgetPeriodSummaryModel {

	private final BudgetItemList budgetItems;
	
	/**
	 * -1 marks an amount not yet fetched; refresh() resets both to it, and each getter overwrites
	 * it on every call.
	 */
	private long actualAmount = -1;
	private long budgetedAmount = -1;

	private BudgetPeriodSummaryView view;

	private final CurrencyType currencyType;

	private BudgetPeriod budgetPeriod;
	
	public BudgetPeriodSummaryModel(BudgetItemList budgetItems, CurrencyType currencyType, BudgetPeriod budgetPeriod) {
		this.budgetItems = budgetItems;
		this.currencyType = currencyType;
		this.budgetPeriod = budgetPeriod;
	}

	/**
	 * register() must run first: view is used without a null check.
	 */
	public void refresh() {
		actualAmount = -1;
		budgetedAmount = -1;
		budgetItems.reload();
		view.refresh();
	}
	
	public void register(BudgetPeriodSummaryView view) {
		this.view = view;
	}
	
	public PeriodType getPeriodType() {
		return budgetPeriod.getPeriodType();
	}

	/**
	 * Changing the period reloads the items and repaints the registered view.
	 */
	public void setBudgetPeriod(BudgetPeriod period) {
		this.budgetPeriod = period;
		refresh();
	}
	
	public CurrencyType getCurrencyType() {
		return currencyType;
	}
	
	/**
	 * Gets the actual amount for all budgeted categories for the given period.
	 * 
	 * @return  Actual amount for all budgeted categories.
	 */
	public long getActualAmount() {
		// Queried fresh on every call for the current period and this summary's currency; nothing
		// is cached.
		actualAmount = budgetItems.getActualAmountForAllCategoriesInPeriod(budgetPeriod, currencyType);
		return actualAmount;
	}
	
	/**
	 * Gets the budgeted amount for all budgeted categories in the 
	 * given period.
	 * 
	 * @return  Budgeted amount for all budgeted categories in the period.
	 */
	public long getBudgetedAmount() {
		budgetedAmount = budgetItems.getBudgetedAmountForAllCategoriesInPeriod(budgetPeriod);
		return budgetedAmount;
	}

	public BudgetPeriod getBudgetPeriod() {
		return budgetPeriod;
	}

}
