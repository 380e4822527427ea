/*
 * Swing form for editing an income account: its name, its currency, an optional parent account
 * and, when the "gen.use_vat" preference is on, a VAT account and a VAT percentage. The
 * constructor builds the widgets, fills them from the account and lays them out row by row in a
 * GridBagLayout. The panel listens to its own two checkboxes and enables or disables the matching
 * account choice in stateChanged. saveEdits copies the widget values back into the account, and
 * goneAway passes the call on to both account choices.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IncomeAccountInfoPanel extends AccountInfoPanel implements ChangeListener {
    private IncomeAccount account;
    private JTextField accountNameField;
    private JTextField accountVATPercentage;
    private JCheckBox isChildOfCheckbox;
    private JCheckBox useVAT;
    private AccountChoice parentAccountChoice;
    private PelnoviaGUI pelnoviaGUI;
    /**
     * Lists expense and liability accounts, without the account being edited.
     */
    private AccountChoice expenseVATAccountChoice;
    private CurrencyModel currencyModel;
    private JComboBox currencyChoice;
    private CurrencyTable currencyTable;

    public IncomeAccountInfoPanel(IncomeAccount accountToEdit, PelnoviaGUI mdGUI) {
        super(mdGUI, accountToEdit);
        this.account = accountToEdit;
        this.currencyTable = this.account.getRootAccount().getCurrencyTable();
        this.pelnoviaGUI = mdGUI;
        setLayout(new GridBagLayout());
        this.accountNameField = new JTextField(this.account.getAccountName(), 15);
        // Starts at "0" and gets the stored vat_pct only when the VAT rows are shown.
        this.accountVATPercentage = new JTextField("0", 15);
        this.accountVATPercentage.setHorizontalAlignment(SwingConstants.RIGHT);
        this.parentAccountChoice = new AccountChoice(this.account.getRootAccount(), this.pelnoviaGUI);
        this.parentAccountChoice.setShowRootAccounts(true);
        this.parentAccountChoice.setShowIncomeAccounts(true);
        // Hides the edited account so it cannot be chosen as its own parent.
        this.parentAccountChoice.setShowAccount(accountToEdit, false);
        this.expenseVATAccountChoice = new AccountChoice(accountToEdit.getRootAccount(), mdGUI);
        this.expenseVATAccountChoice.setShowAccount(this.account, false);
        this.expenseVATAccountChoice.setShowExpenseAccounts(true);
        this.expenseVATAccountChoice.setShowLiabilityAccounts(true);
        this.isChildOfCheckbox = new JCheckBox(new StringBuffer().append(pelnoviaGUI.getResources().getString("is_child_of")).append(": ").toString(), false);
        this.isChildOfCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);
        this.useVAT = new JCheckBox(mdGUI.getStr("use_vat"), false);
        // Added before the VAT selection is restored below, so the setSelected(true) there fires
        // stateChanged and enables the VAT account choice.
        this.useVAT.addChangeListener(this);
        this.useVAT.setHorizontalAlignment(SwingConstants.RIGHT);
        this.currencyModel = new CurrencyModel(this.currencyTable);
        this.currencyChoice = new JComboBox(this.currencyModel);
        this.currencyModel.setSelectedItem(accountToEdit.getCurrencyType());
        // The currency may be changed only when the account number is negative or no transaction
        // uses the account. For example, account number 5 with transactions gets a disabled combo
        // box.
        if (!(accountToEdit.getAccountNum() >= 0) || !this.account.getRootAccount().getTransactionSet().hasTxnsForAccount(this.account)) {
            this.currencyChoice.setEnabled(true);
        } else {
            this.currencyChoice.setEnabled(false);
        }
        // The parent row starts ticked only when the parent is a real account. Under the root, the
        // first entry is selected and the choice is disabled.
        if (accountToEdit.getParentAccount().getAccountType() != Account.ACCOUNT_TYPE_ROOT) {
            this.isChildOfCheckbox.setSelected(true);
            this.parentAccountChoice.setSelectedAccount(accountToEdit.getParentAccount());
        } else {
            this.parentAccountChoice.setSelectedAccountIndex(0);
            this.parentAccountChoice.setEnabled(false);
        }
        // Row counter: a label and its field share one row, and the post-increment in the field's
        // add moves on to the next row.
        int currentY = 0;
        add(new JLabel(new StringBuffer().append(pelnoviaGUI.getResources().getString("account_name")).append(": ").toString(), SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, false, 2, 2, 2, 0));
        add(this.accountNameField, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1, true, false, 2, 0, 2, 2));
        add(new JLabel(new StringBuffer().append(pelnoviaGUI.getResources().getString("currency_type")).append(": ").toString(), SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, false, 2, 2, 2, 0));
        add(this.currencyChoice, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1, true, false, 2, 0, 2, 2));
        // Without this preference the VAT rows are never added and useVAT stays unticked, so
        // saveEdits clears both VAT parameters.
        if (pelnoviaGUI.getPreferences().getBoolSetting("gen.use_vat", false)) {
            // Blank spacer row that spans both columns.
            add(new JLabel(" "), AwtUtil.getConstraints(0, currentY++, 0.0f, 0.0f, 2, 1, true, false));
            add(this.useVAT, AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, false, 2, 0, 2, 2));
            add(new JLabel(" "), AwtUtil.getConstraints(1, currentY++, 0.0f, 0.0f, 1, 1, true, false));
            add(new JLabel(new StringBuffer().append(pelnoviaGUI.getResources().getString("vat_acct")).append(": ").toString(), SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, false, 2, 2, 2, 0));
            add(this.expenseVATAccountChoice, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1, true, false, 2, 0, 2, 2));
            // vat_acct holds an account number, with -1 meaning none. If vat_acct=12 resolves to
            // an account, the box is ticked and account 12 is selected. An id that matches no
            // account leaves the box unticked and selects the first entry.
            int acctID = this.account.getIntParameter("vat_acct", -1);
            this.useVAT.setSelected(false);
            if (acctID != -1) {
                Account vatAcct = this.account.getRootAccount().getAccountById(acctID);
                if (vatAcct == null) {
                    vatAcct = this.expenseVATAccountChoice.getAccountAt(0);
                } else {
                    this.useVAT.setSelected(true);
                }
                this.expenseVATAccountChoice.setSelectedAccount(vatAcct);
            } else {
                this.expenseVATAccountChoice.setSelectedAccount(this.expenseVATAccountChoice.getAccountAt(0));
            }
            add(new JLabel(new StringBuffer().append(pelnoviaGUI.getResources().getString("vat_pct")).append(": ").toString(), SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, false, 2, 2, 2, 0));
            add(this.accountVATPercentage, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1, true, false, 2, 0, 2, 2));
            this.accountVATPercentage.setText(this.account.getParameter("vat_pct", "0"));
        }
        add(this.isChildOfCheckbox, AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, false, 2, 2, 2, 0));
        add(this.parentAccountChoice, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1, true, false, 2, 0, 2, 2));
        // Added only after the initial setSelected(true) above, so that setup does not go through
        // childCheckboxChanged.
        this.isChildOfCheckbox.addChangeListener(this);
        setSize(getPreferredSize());
    }

    @Override
    public void requestFocus() {
        this.accountNameField.requestFocus();
    }

    /**
     * Ticking the box with an empty parent list unticks it again. That fires a second change
     * event, which takes the else branch and disables the choice.
     */
    private void childCheckboxChanged() {
        if (this.isChildOfCheckbox.isSelected()) {
            if (this.parentAccountChoice.getItemCount() > 0) {
                this.parentAccountChoice.setEnabled(true);
            } else {
                this.isChildOfCheckbox.setSelected(false);
            }
        } else {
            this.parentAccountChoice.setEnabled(false);
        }
    }

    @Override
    public boolean saveEdits() {
        try {
            this.account.setCurrencyType((CurrencyType) this.currencyChoice.getSelectedItem());
        } catch (Exception e) {
            this.pelnoviaGUI.showErrorMessage(this.pelnoviaGUI.getResources().getString("chg_curr_msg1"));
            return false;
        }
        this.account.setAccountName(this.accountNameField.getText());
        if (this.isChildOfCheckbox.isSelected()) {
            this.account.setParentAccount(this.parentAccountChoice.getSelectedAccount());
        } else {
            // When unticked, the account moves back directly under the root.
            this.account.setParentAccount(this.account.getRootAccount());
        }
        // Re-sorts the siblings under the new or unchanged parent after the rename or move.
        this.account.getParentAccount().sortAccounts();
        // VAT is saved only when both the preference and the checkbox are on. The account number
        // and the raw text of the percentage field are stored unparsed, and otherwise both
        // parameters are set to null.
        if (this.pelnoviaGUI.getPreferences().getBoolSetting("gen.use_vat", false) && this.useVAT.isSelected()) {
            this.account.setParameter("vat_acct", this.expenseVATAccountChoice.getSelectedAccount().getAccountNum());
            this.account.setParameter("vat_pct", this.accountVATPercentage.getText());
        } else {
            this.account.setParameter("vat_acct", null);
            this.account.setParameter("vat_pct", null);
        }
        return true;
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        // Checks the event source against each checkbox to decide which one changed.
        if (evt.getSource() == this.isChildOfCheckbox) {
            childCheckboxChanged();
        } else if (evt.getSource() == this.useVAT) {
            this.expenseVATAccountChoice.setEnabled(this.useVAT.isSelected());
        }
    }

    @Override
    public void goneAway() {
        this.parentAccountChoice.goneAway();
        this.expenseVATAccountChoice.goneAway();
    }
}
