package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.pelnovia.apps.md.view.gui.budget.BudgetFilters;

import java.util.List;

/**
 * Strategies hold no fields, so each is shared as one static instance.
 */
public abstract class BudgetStrategy {

	public static final BudgetStrategy COPY = new CopyBudgetStrategy(); 
	public static final BudgetStrategy COPY_ROLLOVER = new CopyRolloverBudgetStrategy();
	public static final BudgetStrategy USE_ACTUAL_AMOUNT = new UseActualAmountBudgetStrategy();
	
	public abstract void apply(Budget budget, BudgetPeriod period);
	
	/**
	 * Implements the budget strategy for copying the previous period's budget to the current budget.
	 *
	 */
	public static final class CopyBudgetStrategy extends BudgetStrategy {
	
		@Override
		public void apply(final Budget budget, final BudgetPeriod basePeriod) {
			
			// targetPeriod is the period before basePeriod: amounts are read from it and written
			// into basePeriod.
			BudgetPeriod targetPeriod = basePeriod.getPreviousBudgetPeriod();
			BudgetItemList budgetItems = budget.getItemList();
			
			for (BudgetItem bi : budgetItems) {
								
				Account transferAccount = bi.getTransferAccount();
				bi.getAccount();
				BudgetItem currItem;

				// Apply the strategy only if the budget item is valid for the target period.
				if (targetPeriod.contains(bi)) {
					// An item the account already has in basePeriod is overwritten; otherwise a
					// budgeted amount is set for it.
					currItem = budgetItems.getBudgetItemForCategory(transferAccount, basePeriod);
					if (null != currItem)  {
						// Set the amount if there was already a budget item.
						currItem.setAmount(bi.getAmount());
					} else { 
						// Create a new budget item.
						budget.createItem();
						budgetItems.setBudgetedAmount(bi.getTransferAccount(), bi.getAmount(), basePeriod);
					}				
				}
			}		
		}
		
	}
	
	/**
	 * Implements the budget strategy for using the previous period's actual amount as 
	 * the budgeted amount for each category in the given period.
	 *
	 */
	public static final class UseActualAmountBudgetStrategy extends BudgetStrategy {

		@Override
		public void apply(final Budget budget, final BudgetPeriod basePeriod) {
			
			// Every expense account is overwritten in basePeriod, including ones with no activity
			// in the previous period.
			BudgetPeriod targetPeriod = basePeriod.getPreviousBudgetPeriod();		
			BudgetItemList budgetItems = budget.getItemList();
			Account rootAccount = budget.getBook().getRootAccount();
			List<Account> expenseAccounts = new BudgetFilters.ExpenseAccountFilter(rootAccount).filter();
			
			for (Account a : expenseAccounts) {
				long amount = budgetItems.getActualAmount(a, targetPeriod);
				budgetItems.setBudgetedAmount(a, amount, basePeriod);
			}
		}
	}
	
	/**
	 * Implements the budget strategy for copying the previous period's budget plus or minus the difference
	 * between the budget and the actual amount.
	 * 
	 * For example, one would budget $400, and actually spent $100.  The new budget should have $700 budgeted for the category.
	 *
	 */
	public static final class CopyRolloverBudgetStrategy extends BudgetStrategy {		

		@Override
		public void apply(final Budget budget, final BudgetPeriod basePeriod) {
			
			BudgetPeriod targetPeriod = basePeriod.getPreviousBudgetPeriod();		
			BudgetItemList budgetItems = budget.getItemList();
			Account rootAccount = budget.getBook().getRootAccount();
			List<Account> expenseAccounts = new BudgetFilters.ExpenseAccountFilter(rootAccount).filter();
			
			// Unlike COPY, this covers every expense account, not only those with budget items.
			for (Account a : expenseAccounts) {
				long actualForThisPeriod = budgetItems.getActualAmount(a, targetPeriod);
				long budgetForThisPeriod = budgetItems.getBudgetedAmount(a, targetPeriod);
				
				// Unspent budget rolls forward. Budget 400 and actual 100 give 400 + 300 = 700;
				// budget 400 and actual 900 give -100, which is clamped to 0 below.
				long newBudgetForThisPeriod = budgetForThisPeriod + (budgetForThisPeriod - actualForThisPeriod);
				
				// Do not allow set budget numbers to be negative.
				newBudgetForThisPeriod = Math.max(0, newBudgetForThisPeriod);
				budgetItems.setBudgetedAmount(a, newBudgetForThisPeriod,  basePeriod);
			}			
		}
	}
}
