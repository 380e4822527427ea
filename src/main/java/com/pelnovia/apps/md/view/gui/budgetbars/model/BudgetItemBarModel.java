package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.pelnovia.apps.md.model.Account;

/**
 * Stores the data used to display a budget bar for a budget item record.
 */
public class BudgetItemBarModel {
	
	// budget category Account instance 
	private final Account _categoryAccount;
	// index of the item in the list (sequential)
	private int _index;
	// description of the budgeted amount 
	private String _budgetedAmount;
	// html for the budgeted amount
	private String _budgetedAmountTip;
	// string representation of the actual amount
	private String _actualAmount;
	// html for the actual amount tooltip
	private String _actualAmountTip;
	// percentage
	private double _percentage;
	
	// constructor
	public BudgetItemBarModel(final Account categoryAccount, final int index,
			final String budgetedAmount, final String budgetedAmountTip,
			final String actualAmount, final String actualAmountTip, final double percentage) {
		// Only the category account is fixed. The index and the display data can be replaced
		// later.
		super();
		_categoryAccount = categoryAccount;
		_index = index;
		_budgetedAmount = budgetedAmount;
		_budgetedAmountTip = budgetedAmountTip;
		_actualAmount = actualAmount;
		_actualAmountTip = actualAmountTip;
		_percentage = percentage;		
	}
	

	// return the Account instance for the Budget Category this record represents
	public Account getCategoryAccount() {
		return _categoryAccount;
	}
	
	// returns the position of this record
	public int getIndex() {
		return _index;
	}
	
	// returns the budget amount as a String
	public String getBudgetedAmount() {
		return _budgetedAmount;
	}
	
	// returns the tooltip for the budgeted amount
	public String getBudgetedAmountTip() {
		return _budgetedAmountTip;
	}
	
	// returns the currency string for the amount the budget has actually been "spent" (may be over 100%)
	public String getActualAmount() {
		return _actualAmount;
	}	

	// returns the tooltip html for the actual amount
	public String getActualAmountToolTip() {
		return _actualAmountTip;
	}
	
	// returns the percentage we're at for this record
	public double getPercentage() {
		return _percentage;
	}
	
	// returns TRUE if the category is an income category
	public boolean isIncomeCategory() {
		// A record with no account counts as non-income rather than failing.
		if (_categoryAccount == null) {
			return false;
		}
		// The income type is the same one used when selecting default categories in
		// BudgetBarSettings.
		return _categoryAccount.getAccountType() == Account.ACCOUNT_TYPE_INCOME;
	}

	// updates all data for this object
	public void updateData(final String budgetedAmount, final String budgetedAmountTip,
							final String actualAmount, final String actualAmountTip, final double percentage) {
		// The account and index are kept, so the record stays tied to the same category and
		// position.
		_budgetedAmount = budgetedAmount;
		_budgetedAmountTip = budgetedAmountTip;
		_actualAmount = actualAmount;
		_actualAmountTip = actualAmountTip;
		_percentage = percentage;
	}
	
	// updates the index value for this record when its placement in the list changes.
	public void setIndex(int index) {
		_index = index;
	}
}
