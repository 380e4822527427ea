/*
 * Presents one budget as a Swing table with one row per account and three columns of budget
 * status, for the periods before, at and after a current period. Three BudgetPeriod fields form a
 * sliding window: each method that moves the current period also recomputes or shifts its two
 * neighbours. Cells are built on demand from the BudgetItemList, pairing budgeted and actual
 * amounts. Edits write only the budgeted amount back into that list for the column's period, then
 * notify listeners and repaint the header of any attached table view.
 */
package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.budget.PeriodTypeListener;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetTableView;
import com.pelnovia.util.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class BudgetTableModel extends AbstractTableModel implements PeriodTypeListener {

    /**
     * The length of this array sets the column count, and each entry is reported as the class of
     * its column; the index constants below address the same slots.
     */
    protected static Class[] cTypes = {
            String.class,
            BudgetStatus.class,
            BudgetStatus.class,
            BudgetStatus.class
    };

    public static final int CATEGORY_NAME_IDX = 0;
    public static final int BUDGET_STATUS_PREVIOUS_IDX = 1;
    public static final int BUDGET_STATUS_CURRENT_IDX = 2;
    public static final int BUDGET_STATUS_NEXT_IDX = 3;

    // they can change these fields

    private BudgetPeriod currentBudgetPeriod;
    /**
     * Previous and next are neighbours of the current period; each method that moves the current
     * period resets them around it.
     */
    private BudgetPeriod previousBudgetPeriod;
    private BudgetPeriod nextBudgetPeriod;

    // they can't change these

    private final CurrencyType baseCurrency;
    private final BudgetItemList budget;

    /**
     * Row i of the table is accounts.get(i), for both reading and writing.
     */
    private List<Account> accounts;
    private Set<PeriodTypeListener> periodTypeListeners;
    private JTable budgetTable;

    /**
     * A budget with no period type falls back to MONTH, and the given date is snapped to the first
     * day of its period before the window is built. For example, a date in the middle of a month
     * with MONTH type yields that month as current, with the month before as previous and the
     * month after as next.
     */
    public BudgetTableModel(List<Account> accounts, BudgetItemList budget, Date date, CurrencyType baseCurrency) {
        this.baseCurrency = baseCurrency;
        this.budget = budget;
        this.accounts = accounts;

        PeriodType periodType = budget.getBudget().getPeriodType();

        if (periodType == null) {
            periodType = PeriodType.MONTH; // a default
        }

        Date startDate = DateUtils.getFirstDayInPeriod(date, periodType);

        currentBudgetPeriod = new BudgetPeriod(startDate, periodType);
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
        nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
        periodTypeListeners = new HashSet<>(4);
    }

    public CurrencyType getBaseCurrency() {
        return baseCurrency;
    }

    @Override
    public void setPeriodType(PeriodType newPeriodType) {
        currentBudgetPeriod.setPeriodType(newPeriodType);
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
        nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();

        fireTableDataChanged();
    }

    public PeriodType getPeriodType() {
        return currentBudgetPeriod.getPeriodType();
    }

    public int getCurrentDate() {
        return currentBudgetPeriod.getStartDate();
    }

    public int getNextPeriodDate() {
        return nextBudgetPeriod.getStartDate();
    }

    public BudgetPeriod getPreviousBudgetPeriod() {
        return previousBudgetPeriod;
    }

    /**
     * Recomputes both neighbours from the new period; no table event is fired here.
     */
    public void setCurrentBudgetPeriod(BudgetPeriod period) {
        currentBudgetPeriod = period;
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
        nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
    }

    public BudgetPeriod getCurrentBudgetPeriod() {
        return currentBudgetPeriod;
    }

    public BudgetPeriod getNextBudgetPeriod() {
        return nextBudgetPeriod;
    }

    /**
     * Maps a status column to the period it shows; column 0, the category name, has no period and
     * throws.
     */
    public BudgetPeriod getBudgetPeriodForColumn(int column) {
        if (column == BUDGET_STATUS_CURRENT_IDX) {
            return getCurrentBudgetPeriod();
        } else if (column == BUDGET_STATUS_NEXT_IDX) {
            return getNextBudgetPeriod();
        } else if (column == BUDGET_STATUS_PREVIOUS_IDX) {
            return getPreviousBudgetPeriod();
        } else {
            throw new IllegalArgumentException("Column not valid: " + column);
        }
    }

    /**
     * Shifts the window one period back: the old current becomes next, the old previous becomes
     * current, and only the new previous is computed. With months, a window of Feb, Mar, Apr
     * becomes Jan, Feb, Mar.
     */
    public void recedePeriod() {
        nextBudgetPeriod = currentBudgetPeriod;
        currentBudgetPeriod = previousBudgetPeriod;
        previousBudgetPeriod = currentBudgetPeriod.getPreviousBudgetPeriod();
    }

    /**
     * The mirror of recedePeriod: only the new next period is computed, so Feb, Mar, Apr becomes
     * Mar, Apr, May.
     */
    public void advancePeriod() {
        previousBudgetPeriod = currentBudgetPeriod;
        currentBudgetPeriod = nextBudgetPeriod;
        nextBudgetPeriod = currentBudgetPeriod.getNextBudgetPeriod();
    }

    public Account getAccount(int rowIndex) {
        return accounts.get(rowIndex);
    }

    public Budget getBudget() {
        return budget.getBudget();
    }

    public BudgetItemList getBudgetItems() {
        return budget;
    }

    /**
     * Returns null for a missing or empty budget list; otherwise the root is reached through the
     * transfer account of the first item.
     */
    public Account getRootAccount() {
        if (budget == null || budget.getItemCount() <= 0) {
            return null;
        }

        return budget.getItem(0).getTransferAccount().getRootAccount();
    }

    /**
     * Only the three status columns are editable, so setValueAt is reached only for columns 1 to
     * 3.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == BUDGET_STATUS_CURRENT_IDX ||
                columnIndex == BUDGET_STATUS_NEXT_IDX || columnIndex == BUDGET_STATUS_PREVIOUS_IDX;
    }

    public int getColumnCount() {
        return cTypes.length;
    }

    public Class getColumnClass(int column) {
        return cTypes[column];
    }

    public int getRowCount() {
        return accounts.size();
    }

    /**
     * Only the budgeted amount is taken from the incoming BudgetStatus; its actual amount is
     * ignored. The amount is stored for the row's account in the period of the edited column.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        BudgetPeriod budgetPeriod = null;

        if (columnIndex == BUDGET_STATUS_CURRENT_IDX) {
            budgetPeriod = currentBudgetPeriod;
        } else if (columnIndex == BUDGET_STATUS_NEXT_IDX) {
            budgetPeriod = nextBudgetPeriod;
        } else if (columnIndex == BUDGET_STATUS_PREVIOUS_IDX) {
            budgetPeriod = previousBudgetPeriod;
        }

        Account account = accounts.get(rowIndex);
        BudgetStatus status = (BudgetStatus) aValue;
        budget.setBudgetedAmount(account, status.getBudgetedAmount(), budgetPeriod);
        fireTableCellUpdated(rowIndex, columnIndex);

        // The header is repainted only when a view has been attached through setTableView.
        if (budgetTable != null) {
            budgetTable.getTableHeader().repaint();
        }
    }

    /**
     * Column 0 returns the Account itself; the status columns build a fresh BudgetStatus on each
     * call, so nothing is cached between repaints.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {

        Account account = accounts.get(rowIndex);

        switch (columnIndex) {
            case CATEGORY_NAME_IDX: {
                return account;
            }
            case BUDGET_STATUS_PREVIOUS_IDX: {
                return getBudgetStatusForAccount(account, previousBudgetPeriod);
            }
            case BUDGET_STATUS_CURRENT_IDX: {
                return getBudgetStatusForAccount(account, currentBudgetPeriod);
            }
            case BUDGET_STATUS_NEXT_IDX: {
                return getBudgetStatusForAccount(account, nextBudgetPeriod);
            }
        }

        throw new IllegalArgumentException("Wrong column number: " + columnIndex);

    }

    /**
     * Combines the budgeted and actual amounts of one account in one period into a single status
     * value.
     */
    private BudgetStatus getBudgetStatusForAccount(Account account, BudgetPeriod bp) {

        long budgetedAmount = budget.getBudgetedAmount(account, bp);
        long actualAmount = budget.getActualAmount(account, bp);
        BudgetStatus status = new BudgetStatus(account, actualAmount, budgetedAmount);
        return status;
    }

    /**
     * Kept so that setValueAt can repaint this view's header after an edit.
     */
    public void setTableView(BudgetTableView budgetView) {
        budgetTable = budgetView;
    }
}
