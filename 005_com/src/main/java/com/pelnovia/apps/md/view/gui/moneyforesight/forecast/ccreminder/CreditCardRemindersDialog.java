package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * A modal dialog for managing credit card reminders.
 * One reminder per credit card account in the file can be configured.
 */
public class CreditCardRemindersDialog {

    /** The dialog window. */
    private final JDialog dialog;

    /** The model for the table that provides data for individual rows (one row per credit card account). */
    private final CreditCardsTableModel tableModel = new CreditCardsTableModel(new TableRowListener());

    /** The helper for accessing data about the accounts in the file. */
    private final AccountHelper accountHelper;


    /**
     * The dialog is built without data; rows and payment accounts are loaded on each show().
     */
    public CreditCardRemindersDialog(final JFrame owner, final AccountHelper accountHelper) {
        NullArgumentException.throwIfNull(owner, "owner");
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");

        this.accountHelper = accountHelper;

        this.dialog = new JDialog(owner, true);
        this.dialog.setTitle("Credit Card Reminders");
        this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.dialog.setResizable(true);
        this.dialog.setPreferredSize(new Dimension(800, 400));
        this.dialog.setLocationRelativeTo(null); // Place the dialog in the centre of the screen.

        final JComponent centrePanel = createCentrePanel();
        this.dialog.add(centrePanel, BorderLayout.CENTER);
        createButtonPanel();

        this.dialog.pack();
    }


    /**
     * Create and return the centre panel.
     * @return The centre panel component. Never {@code null}.
     */
    private JComponent createCentrePanel() {
        final JScrollPane tableScrollPane = createTableScrollPane();

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(tableScrollPane, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        return panel;
    }

    /**
     * Create the close action and bind it to Esc.
     */
    private void createButtonPanel() {
        // The close action, bound to Esc:
        final Action closeAction = new AbstractAction("Close") {
            private static final long serialVersionUID = -2105700358399101940L;
            @Override
            public void actionPerformed(final ActionEvent e) {
                CreditCardRemindersDialog.this.dialog.dispose();
            }
        };

        UiComponentUtils.bindCloseActionToEscForPane(closeAction, this.dialog.getLayeredPane());
    }

    private JScrollPane createTableScrollPane() {
        final JTable table = new JTable(this.tableModel);
        table.setFillsViewportHeight(true); // If the table contents are less tall than the table ask it to fill the viewport.
        this.tableModel.configure(table);
        return new JScrollPane(table);
    }

    /**
     * Show the dialog, blocking until the user closes the dialog.
     */
    public void show() {
        // Payment accounts are refreshed before the rows are set, so each row's payment account
        // can be matched against the current bank accounts. Reloading on every show picks up
        // accounts changed since the last opening.
        refreshAvailablePaymentAccounts();

        populateTable();

        this.dialog.setVisible(true);
    }

    private void refreshAvailablePaymentAccounts() {
        final List<Account> bankAccounts = this.accountHelper.getActiveBankAccounts();
        this.tableModel.refreshPaymentAccounts(bankAccounts);
	}


    private void populateTable() {
        final List<Account> creditCardAccounts = this.accountHelper.getActiveCreditCardAccounts();
        final List<CreditCardsTableRow> tableRows = new ArrayList<>(creditCardAccounts.size());
        for (final Account creditCardAccount : creditCardAccounts) {
            final CreditCardsTableRow tableRow = createTableRow(creditCardAccount);
            tableRows.add(tableRow);
        }

        this.tableModel.setRows(tableRows);
	}

    /**
     * Create a {@link CreditCardsTableRow} for the provided account.
     * @param creditCardAccount The credit card account. Must not be {@code null}.
     * @return The table row. Never {@code null}.
     */
    private CreditCardsTableRow createTableRow(final Account creditCardAccount) {
        // A null result means no reminder is stored for the account; the getters below map it to
        // defaults.
        final CreditCardReminderInfo creditCardReminderInfo = this.accountHelper.getCreditCardReminderInfo(creditCardAccount);

        final Account paymentAccount = getPaymentAccount(creditCardReminderInfo);
        // Without stored info, the statement and payment days default to 0 and the reminder is
        // disabled.
        final int statementDay = getStatementDay(creditCardReminderInfo);
        final int paymentDay = getPaymentDay(creditCardReminderInfo);
        final boolean enabled = getReminderEnabled(creditCardReminderInfo);

        return new CreditCardsTableRow(creditCardAccount, paymentAccount, statementDay, paymentDay, enabled);
    }

    private Account getPaymentAccount(final CreditCardReminderInfo creditCardReminderInfo) {
        if (creditCardReminderInfo == null) {
            return null;
        }

        final String paymentAccountId = creditCardReminderInfo.getPaymentAccountUUID();
        // A stored UUID that no longer matches an account gives a null payment account, the same
        // as having no info.
        return this.accountHelper.getAccountByUUID(paymentAccountId).orElse(null);
    }

    private int getStatementDay(final CreditCardReminderInfo creditCardReminderInfo) {
        if (creditCardReminderInfo == null) {
            return 0;
        }
        return creditCardReminderInfo.getStatementDay();
    }

    private int getPaymentDay(final CreditCardReminderInfo creditCardReminderInfo) {
        if (creditCardReminderInfo == null) {
            return 0;
        }
        return creditCardReminderInfo.getPaymentDay();
    }

    private boolean getReminderEnabled(final CreditCardReminderInfo creditCardReminderInfo) {
        // Short-circuiting avoids calling isEnabled() on a null info.
        return (creditCardReminderInfo != null) && creditCardReminderInfo.isEnabled();
    }


    /**
     * Called when the user has made changes to one of the rows in the table.
     * The changes need to be persisted to the account associated with the row.
     * @param creditCardsTableRow The row that the changes were made to. Must not be {@code null}.
     */
    private void onTableRowUpdated(final CreditCardsTableRow creditCardsTableRow) {
        // The reminder is rebuilt from the row's current values alone, so every field comes from
        // the row, not from previously stored info.
        final Account account = creditCardsTableRow.getCreditCardAccount();

        // Create a CreditCardReminderInfo for the account:
        final CreditCardReminderInfo creditCardReminderInfo = buildCreditCardReminderInfo(creditCardsTableRow);

        // Persist the changes:
        this.accountHelper.updateCreditCardReminder(account, creditCardReminderInfo);
    }

    /**
     * Create a new {@link CreditCardReminderInfo} based upon the contents of the provided
     * {@link CreditCardsTableRow}.
     * @param creditCardsTableRow The table row, containing the data to use to create the
     *                            {@link CreditCardReminderInfo}. Must not be {@code null}.
     * @return A {@link CreditCardReminderInfo} for the credit card account identified by the table row.
     *          Never {@code null}.
     */
    private CreditCardReminderInfo buildCreditCardReminderInfo(final CreditCardsTableRow creditCardsTableRow) {
        final CreditCardReminderInfo reminderInfo = new CreditCardReminderInfo();

        reminderInfo.setStatementDay(creditCardsTableRow.getStatementDay());
        reminderInfo.setPaymentDay(creditCardsTableRow.getPaymentDay());
        reminderInfo.setPaymentAccountUUID(creditCardsTableRow.getPaymentAccountId());
        reminderInfo.setEnabled(creditCardsTableRow.isEnabled());

        return reminderInfo;
    }


    /**
     * This instance is created in a field initializer, before the constructor assigns
     * accountHelper. That is harmless because row edits only arrive once the dialog is shown.
     */
    private class TableRowListener implements CreditCardsTableModel.Listener {
        @Override
        public void onRowUpdated(final CreditCardsTableRow row) {
            CreditCardRemindersDialog.this.onTableRowUpdated(row);
        }
    }

}
