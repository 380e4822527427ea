package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * *************************************************************************
 * com.pelnovia.apps.md.view.gui.budgettool.GuessBudgetWindow
 *
 * This puts up it's own dialog.
 * It tallies up all data within a period for the income and
 * expense categories and spreads the amount over each category's
 * budget interval.  When the user hits OK, it actually assigns amounts to
 * all those categories for the selected budget
 * <ul>
 * <li> DateRangeChooser dateRanger - selector for dates
 * <li> RootAccount rootAccount - data model
 * <li> int budgetID - the budget we're modifying
 * </ul>
 */
public class GuessBudgetWindow extends SecondaryDialog
        implements OKButtonListener {

    private DateRangeChooser dateRanger;

    private RootAccount rootAccount;
    private int budgetID;
    private boolean cancelled = true;

    private void okButtonPressed() {
        // get the date range elected
        DateRange range = dateRanger.getDateRange();
        // Only the part of the chosen range that overlaps the transaction dates counts. With fewer
        // than 25 overlapping days an error is shown and the dialog stays open, with cancelled
        // still true.
        DateRange validRange = rootAccount.getTransactionSet().getDateBounds().intersect(range);
        if (validRange.getNumDays() < 25) {
            mdGUI.showErrorMessage(mdGUI.getStr("bdgt_calc_nodates"));
            return;
        }

        // Each income or expense account gets one tally, created on its first transaction in the
        // range.
        Hashtable accounts = new Hashtable(); // Account -> IEAccountData
        Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
        while (txns.hasMoreElements()) {
            AbstractTxn txn = (AbstractTxn) txns.nextElement();
            if (!validRange.contains(txn.getDate())) {
                continue;
            }
            Account acct = txn.getAccount();
            int type = acct.getAccountType();
            // only expense and income accounts
            if (type == Account.ACCOUNT_TYPE_EXPENSE || type == Account.ACCOUNT_TYPE_INCOME) {
                IEAccountData aData = (IEAccountData) accounts.get(acct);
                if (aData == null) {
                    aData = new IEAccountData();
                    accounts.put(acct, aData);
                    aData.account = acct;
                    aData.amount = 0;
                }
                // Each value is passed through the account currency's adjustValueForSplits for the
                // transaction's date before it is summed.
                aData.amount += aData.account.getCurrencyType().
                        adjustValueForSplits(txn.getDate(), txn.getValue());
            }
        }
        // Balance recalculation is switched off during the bulk budget changes. The finally block
        // turns it back on even if an exception is thrown.
        rootAccount.setRecalcBalances(false);
        try {
            // clear all the values for all accounts
            resetBudget(rootAccount);

            double unity = 1.0D;
            double roundingStep = unity / validRange.getNumDays();

            long amount;
            Enumeration keys = accounts.keys();
            while (keys.hasMoreElements()) {
                // An interval other than m, w, q or y leaves the amount at this 0.
                amount = 0;
                Account acct = (Account) keys.nextElement();
                IEAccountData data = (IEAccountData) accounts.get(acct);
                int mult = 1;
                // Income amounts are stored with the sign flipped.
                if (acct.getAccountType() == Account.ACCOUNT_TYPE_INCOME) {
                    mult = -1;
                }

                // get the budget interval
                String newInterval = acct.getBudgetInterval(budgetID);

                // figure out the amount--if there are no days, we need to
                // get out
                if (range.getNumDays() <= 0) {
                    amount = 0;
                } else if (newInterval.equals("m")) {
                    double numMonths = validRange.getNumMonths();
                    amount = Math.round(data.amount / numMonths);
                } else if (newInterval.equals("w")) {
                    double numWeeks = validRange.getNumWeeks();
                    amount = Math.round(data.amount / numWeeks);
                } else if (newInterval.equals("q")) {
                    double numQuarters = validRange.getNumQuarters();
                    amount = Math.round(data.amount / numQuarters);
                } else if (newInterval.equals("y")) {
                    double numYears = validRange.getNumYears();
                    amount = Math.round(data.amount / numYears);
                }
                acct.setBudgetAmount(budgetID, amount * mult);
            }
        } finally {
            rootAccount.setRecalcBalances(true);
        }
        // cancelled is only cleared after all amounts are stored, so showWindow returns true only
        // on this path.
        cancelled = false;
        goAway();
    }

    /**
     * shows the window and returns whether or not the user hit ok.
     *
     * @return true if user hit ok to the dialog, else false
     */
    public boolean showWindow() {
        // The flag is reset before every showing. The last argument to super is true, and
        // showWindow reads the flag right after setVisible, so that call has to block until the
        // dialog closes.
        this.cancelled = true;
        this.setVisible(true);
        return !cancelled;
    }

    /**
     * Clear the budget amount for an account and its children.
     */
    private void resetBudget(Account acct) {
        acct.setBudgetAmount(budgetID, 0L);
        // The recursion covers the whole subtree, so clearing starts at the root and resets every
        // account.
        for (int i = acct.getSubAccountCount() - 1; i >= 0; i--) {
            resetBudget(acct.getSubAccount(i));
        }
    }

    /**
     * OKButtonListener - our user hit a button
     *
     * @param buttonCode - which button was hit (0 = OK, 2 = Cancel)
     */
    public void buttonPressed(int buttonCode) {
        if (buttonCode == OKButtonPanel.ANSWER_OK) {
            okButtonPressed();
        } else if (buttonCode == OKButtonPanel.ANSWER_CANCEL) {
            // Cancel only hides the dialog. No budget amounts are changed, and showWindow returns
            // false.
            this.setVisible(false);
        }
    }

    /**
     * *************************************************************************
     * GuessBudgetWindow.IEAccountData
     *
     * Stores the account and the total amount tallied for an income or
     * expense account
     */
    private class IEAccountData {

        Account account = null;
        long amount = 0;
    }

    /**
     * Create a new GuessBudgetWindow.
     *
     * @param mdGUI    - pelnovia UI model
     * @param parent   - the parent frame
     * @param rootAccount - data model
     * @param budgetID - which budget we're messing with
     */
    public GuessBudgetWindow(PelnoviaGUI mdGUI, Frame parent,
            RootAccount rootAccount, int budgetID) {
        super(mdGUI, parent, mdGUI.getStr("calc_budget"), true);
        this.rootAccount = rootAccount;
        this.budgetID = budgetID;

        // create a date range selector
        this.dateRanger = new DateRangeChooser(mdGUI);

        // set the layout and borders
        JPanel topPane = new JPanel(new java.awt.GridBagLayout());
        topPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        // build the description of this
        topPane.add(new JTextPanel(mdGUI.getStr("bdgt_calc_desc")),
                AwtUtil.getConstraints(0, 0, 1, 1f, 1, 1,
                true, true));
        // add the components to the main panel
        topPane.add(dateRanger.getPanel(),
                AwtUtil.getConstraints(0, 1, 1, 0f, 1, 1,
                true, true));
        topPane.add(new OKButtonPanel(mdGUI, this),
                AwtUtil.getConstraints(0, 5, 1f, 0f, 2, 1, true, false));

        this.getContentPane().add(topPane);

        // pack, size and position us
        pack();
        // The window is sized to its preferred size after packing.
        Dimension d = this.getPreferredSize();
        this.setSize(d.width, d.height);
        AwtUtil.setWindowPosition(this, parent);
    }
}
