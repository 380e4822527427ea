package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.budget.PeriodTypeListener;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.util.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Shows one row per account with three consecutive periods. The previous and next periods are
 * always derived from the current one.
 */
public class BudgetTableModel extends AbstractTableModel implements PeriodTypeListener {

	/**
	 * Order must match the _IDX constants below; getColumnCount() uses this array's length.
	 */
	protected static Class[] cTypes = {
        String.class,
        BudgetStatus.class,
        BudgetStatus.class,
        BudgetStatus.class,
    };
	
	public static final int CATEGORY_NAME_IDX = 0;

	public static final int BUDGET_STATUS_PREVIOUS_IDX = 1;
	public static final int BUDGET_STATUS_CURRENT_IDX = 2;
	public static final int BUDGET_STATUS_NEXT_IDX = 3;
	
	private BudgetPeriod currentBudgetPeriod;
	private BudgetPeriod previousBudgetPeriod;
	private BudgetPeriod nextBudgetPeriod;
	private final CurrencyType baseCurrency;
	
	private final BudgetItemList budget;
	private List<Account> accounts;
	private Set<PeriodTypeListener> periodTypeListeners;
	
	/**
	 * Constructor for the table model class.
	 * @param orderedAccounts Parent accounts list.
	 * @param budget Design-time budget settings.
	 * @param currentDate Selected date from select month control.
	 * @param baseCurrency Currency type.
	 */
	public BudgetTableModel(final List<Account> orderedAccounts, final BudgetItemList budget, final Date currentDate, final CurrencyType baseCurrency) {
		this.baseCurrency = baseCurrency;
		this.budget = budget;
		this.accounts = orderedAccounts;
		
		// A budget without a period type is shown monthly.
		PeriodType pt = budget.getBudget().getPeriodType();
		if (null == pt)
			pt = PeriodType.MONTH;
		// Snapping to the first day of the period keeps columns aligned to period boundaries,
		// whatever day was selected.
		Date startDate = DateUtils.getFirstDayInPeriod(currentDate, pt);
		currentBudgetPeriod = new BudgetPeriod(startDate, pt);
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
		
		periodTypeListeners = new HashSet<PeriodTypeListener>(4);
		
	}
	
	public CurrencyType getBaseCurrency() {
		return baseCurrency;
	}
	
	@Override
	public void setPeriodType(final PeriodType newPeriodType) {
		// Previous and next are rebuilt from the current period after its type changes, then the
		// whole table is redrawn.
		currentBudgetPeriod.setPeriodType(newPeriodType);
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
		fireTableDataChanged();
	}
	
	@Override
	public PeriodType getPeriodType() {
		return currentBudgetPeriod.getPeriodType();
	}
	
	/**
	 * Gets the currently selected date.
	 * 
	 * @return The date known as 'current' date to the table model.
	 */
	public int getCurrentDate() {
		return currentBudgetPeriod.getStartDate();
	}
	
	public int getNextPeriodDate() {
		return nextBudgetPeriod.getStartDate();
	}
	
	/**
	 * Gets the previous budget period.
	 * 
	 * @return The BudgetPeriod immediately preceding the 'current' budget period.
	 */
	public BudgetPeriod getPreviousBudgetPeriod() {
		return previousBudgetPeriod;
	}
	
	/**
	 * Unlike setPeriodType, this fires no table event.
	 */
	public void setCurrentBudgetPeriod(BudgetPeriod period) {
		currentBudgetPeriod = period;
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
	}
	
	/**
	 * Gets the current budget period.
	 * 
	 * @return The current budget period.
	 */
	public BudgetPeriod getCurrentBudgetPeriod() {
		return currentBudgetPeriod;
	}
	
	/**
	 * Gets the next budget period.
	 * 
	 * @return The BudgetPeriod immediately succeeding the 'current' budget period.
	 */
	public BudgetPeriod getNextBudgetPeriod() {
		return nextBudgetPeriod;
	}

	/**
	 * The category column has no period and is rejected, like any other index.
	 */
	public BudgetPeriod getBudgetPeriodForColumn(int columnIdx) {
		if (columnIdx == BUDGET_STATUS_CURRENT_IDX) {
			return getCurrentBudgetPeriod();
		} else if (columnIdx == BUDGET_STATUS_NEXT_IDX) {
			return getNextBudgetPeriod();
		} else if (columnIdx == BUDGET_STATUS_PREVIOUS_IDX) {
			return getPreviousBudgetPeriod();
		} else {
			throw new IllegalArgumentException("Column not valid: " + columnIdx);
		}
	}
	
	/**
	 * Shifts all date-storing members into the past temporal direction by one period.
	 */
	public void recedePeriod() {
		// Order matters: next takes current before current is replaced. Only the new previous
		// period is computed.
		nextBudgetPeriod = currentBudgetPeriod;
		currentBudgetPeriod = previousBudgetPeriod;
		previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
	}
	
	/**
	 * Shifts all date-storing members into the future temporal direction by one period.
	 */
	public void advancePeriod() {
		// Mirror of recedePeriod(): previous takes current before current is replaced.
		previousBudgetPeriod = currentBudgetPeriod;
		currentBudgetPeriod = nextBudgetPeriod;
		nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
	}
	
	/**
	 * Gets the account at the specified row index.
	 * @param rowIndex The row index for the account.
	 * @return An account.
	 * @see Account
	 */
	public Account getAccount(int rowIndex) {
	    // An index outside the list throws IndexOutOfBoundsException.
	    return accounts.get(rowIndex);
	}
	
	public Budget getBudget() {
		return budget.getBudget();
	}
	
	public BudgetItemList getBudgetItems() {
		return budget;
	}
	
	public Account getRootAccount() {
		// The root comes from the first item's transfer account. With no items, or no item list,
		// it returns null.
		if (null != budget && budget.getItemCount() > 0) {
			return budget.getItem(0).
					getTransferAccount().getRootAccount();
		}
		return null;
	}
	
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        // Only the category name column is read-only.
        return columnIndex == BUDGET_STATUS_CURRENT_IDX || columnIndex == BUDGET_STATUS_NEXT_IDX || columnIndex == BUDGET_STATUS_PREVIOUS_IDX;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
    	return cTypes.length;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    @Override
    public Class getColumnClass(int column) {
        return cTypes[column];
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        return accounts.size();
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
    	// Column 0 is not editable, so period is always set when JTable calls this.
    	BudgetPeriod period = null;
    	if (columnIndex == BUDGET_STATUS_CURRENT_IDX) {
    		period = currentBudgetPeriod;
    	} else if (columnIndex == BUDGET_STATUS_NEXT_IDX) {
    		period = nextBudgetPeriod;
    	} else if (columnIndex == BUDGET_STATUS_PREVIOUS_IDX) {
    		period = previousBudgetPeriod;
    	}	    	
        Account account = accounts.get(rowIndex);
        // Only the budgeted amount of the edited status is stored. The actual amount is recomputed
        // on the next read.
        BudgetStatus status = (BudgetStatus) aValue;
        budget.setBudgetedAmount(account, status.getBudgetedAmount(), period);
        fireTableCellUpdated(rowIndex, columnIndex);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Account account = accounts.get(rowIndex);
        
        switch (columnIndex) {
        case CATEGORY_NAME_IDX:
            return account;
        case BUDGET_STATUS_PREVIOUS_IDX:
            return getBudgetStatusForAccount(account, previousBudgetPeriod);
        case BUDGET_STATUS_CURRENT_IDX:
            return getBudgetStatusForAccount(account, currentBudgetPeriod);
        case BUDGET_STATUS_NEXT_IDX:
            return getBudgetStatusForAccount(account, nextBudgetPeriod);
        default:
            throw new IllegalArgumentException("Wrong column number: " + columnIndex);
        }
    }

	/**
	 * A new status is built on every call, so each repaint queries the budgeted and actual amounts
	 * per cell.
	 */
	private BudgetStatus getBudgetStatusForAccount(Account account, BudgetPeriod bp) {
		long budgetedAmount = budget.getBudgetedAmount(account, bp);
		long actualAmount = budget.getActualAmount(account, bp);
		BudgetStatus res = new BudgetStatus(account, actualAmount, budgetedAmount);
		return res;
	}


}
