/*
 * Builds the form for editing an expense account's name, currency and optional parent and, when
 * the gen.use_vat preference is on, a VAT account and percentage, all prefilled from the account
 * in the constructor. Nothing is written to the account until saveEdits runs. saveEdits applies
 * the currency first and stops if that fails, then sets the name, the parent and the VAT
 * parameters. Two check boxes drive enabling through stateChanged: the child-of box controls the
 * parent choice and the VAT box controls the VAT account choice. goneAway passes on to both
 * account choices.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component for prompting for account information when a new account is
 * created: name, currency type, top-level accounts it is a child of.
 */
public class ExpenseAccountInfoPanel extends AccountInfoPanel
                             implements ChangeListener {

  private ExpenseAccount        account;
  private JTextField           accountNameField;
  private JTextField           accountVATPercentage;
  private JCheckBox            isChildOfCheckbox;
  private JCheckBox            useVAT;
  private AccountChoice        parentAccountChoice;
  private AccountChoice        expenseVATAccountChoice;
  private PelnoviaGUI        pelnoviaGUI;
  private CurrencyModel         currencyModel;
  private JComboBox             currencyChoice;
  private CurrencyTable        currencyTable;

  /**
   * Creates an instance with default values filled in for the new account.
   */
  public ExpenseAccountInfoPanel(ExpenseAccount accountToEdit, PelnoviaGUI mdGUI) {
    super(mdGUI, accountToEdit);
    account             = accountToEdit;
    // account.getRootAccount() must be non-null here, as the currency table and both account
    // choices come from it.
    currencyTable       = account.getRootAccount().getCurrencyTable();
    pelnoviaGUI       = mdGUI;

    setLayout(new GridBagLayout());

    accountNameField    = new JTextField(account.getAccountName(), 15);
    accountVATPercentage= new JTextField("0", 15);
    accountVATPercentage.setHorizontalAlignment(SwingConstants.RIGHT);
    parentAccountChoice = new AccountChoice(accountToEdit.getRootAccount(), mdGUI);
    parentAccountChoice.setShowAccount(account, false);
    parentAccountChoice.setShowRootAccounts(true);
    parentAccountChoice.setShowExpenseAccounts(true);

    expenseVATAccountChoice = new AccountChoice(accountToEdit.getRootAccount(), mdGUI);
    expenseVATAccountChoice.setShowAccount(account, false);
    expenseVATAccountChoice.setShowExpenseAccounts(true);
    expenseVATAccountChoice.setShowLiabilityAccounts(true);

    isChildOfCheckbox   = new JCheckBox(pelnoviaGUI.getResources().getString("is_child_of")+": " ,
                                        false);
    isChildOfCheckbox.setHorizontalAlignment(SwingConstants.RIGHT);

    useVAT              = new JCheckBox(mdGUI.getStr("use_vat") ,
                                        false);
    useVAT.addChangeListener(this);
    useVAT.setHorizontalAlignment(SwingConstants.RIGHT);

    currencyModel       = new CurrencyModel(currencyTable);
    currencyChoice      = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());

    // An account numbered 0 or more that already has transactions gets a locked currency choice;
    // one with a negative number or no transactions can pick a currency.
    if (accountToEdit.getAccountNum() >= 0 &&
        account.getRootAccount().getTransactionSet().hasTxnsForAccount(account)) {
      currencyChoice.setEnabled(false);
    }
    else {
      currencyChoice.setEnabled(true);
    }

    // type 0 is the root account
    if (accountToEdit.getParentAccount().getAccountType() != Account.ACCOUNT_TYPE_ROOT) {
      isChildOfCheckbox.setSelected(true);
      parentAccountChoice.setSelectedAccount(accountToEdit.getParentAccount());
    }
    else {
      parentAccountChoice.setSelectedAccountIndex(0);
      parentAccountChoice.setEnabled(false);
    }

    int currentY = 0;

    add(new JLabel(pelnoviaGUI.getResources().getString("account_name")+": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1,
                                true, false, 2, 2, 2, 0));
    add(accountNameField, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f,
                                     1, 1, true, false, 2, 0, 2, 2));

    add(new JLabel(pelnoviaGUI.getResources().getString("currency_type")+": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1,
                                true, false, 2, 2, 2, 0));
    add(currencyChoice, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1,
                                     true, false, 2, 0, 2, 2));


    // VAT rows are added only when the preference is on; saveEdits checks the same preference
    // before storing VAT values.
    if (pelnoviaGUI.getPreferences().getBoolSetting("gen.use_vat", false)) {

      add(new JLabel(" "), AwtUtil.getConstraints(0, currentY++, 0.0f, 0.0f, 2, 1, true, false));
      add(useVAT, AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1,
                                                       true, false, 2, 2, 2, 0 ));
      add(new JLabel(" "), AwtUtil.getConstraints(1, currentY++, 0.0f, 0.0f, 1, 1, true, false));

      add(new JLabel(pelnoviaGUI.getResources().getString("vat_acct")+": ",
                     SwingConstants.RIGHT),
          AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1,
                                 true, false, 2, 2, 2, 0));
      add(expenseVATAccountChoice, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1,
                                           true, false, 2, 0, 2, 2));

      // A stored vat_acct ID that still resolves in the root account checks the VAT box and
      // selects that account; a missing or unknown ID falls back to the first entry with the box
      // unchecked.
      int acctID = account.getIntParameter("vat_acct",-1);
      useVAT.setSelected(false);
      Account acct;
      if (acctID != -1) {
        acct = account.getRootAccount().getAccountById(acctID);
        if (acct == null) {
          acct = expenseVATAccountChoice.getAccountAt(0);
        } else {
          // useVAT's listener is already registered, so checking it here runs stateChanged and
          // enables the VAT account choice.
          useVAT.setSelected(true);
        }
      } else {
        acct = expenseVATAccountChoice.getAccountAt(0);
      }
      expenseVATAccountChoice.setSelectedAccount(acct);

      add(new JLabel(pelnoviaGUI.getResources().getString("vat_pct")+": ",
                     SwingConstants.RIGHT),
          AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1,
                                true, false, 2, 2, 2, 0));
      add(accountVATPercentage, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f, 1, 1,
                                           true, false, 2, 0, 2, 2));

      // The stored percentage text, or "0" when absent, replaces the field's initial text.
      accountVATPercentage.setText(account.getParameter("vat_pct", "0"));
    }

    add(isChildOfCheckbox, AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f,
                                                  1, 1, true, false, 2, 2, 2, 0));
    add(parentAccountChoice, AwtUtil.getConstraints(1, currentY++, 1.0f, 0.0f,
                                                    1, 1, true, false, 2, 0, 2, 2));

    // Registered only after the initial selection is set, so the constructor's setSelected(true)
    // does not run childCheckboxChanged.
    isChildOfCheckbox.addChangeListener(this);

    setSize(getPreferredSize());
  }


  /**
   * Focus goes to the name field instead of the panel.
   */
  public void requestFocus() {
    accountNameField.requestFocus();
  }


  /**
   * Keeps the parent choice enabled only while the box is checked; checking it with an empty
   * parent list unchecks it again, which fires stateChanged and takes the disabling branch.
   */
  private void childCheckboxChanged() {
    if (isChildOfCheckbox.isSelected()) {
      if (parentAccountChoice.getItemCount() <= 0) {
        isChildOfCheckbox.setSelected(false);
      }
      else {
        parentAccountChoice.setEnabled(true);
      }
    }
    else {
      parentAccountChoice.setEnabled(false);
    }
  }



  /**
   * Applies all the changes made in the UI.  This should be called in response
   * to the Apply or OK button being pressed.
   *
   * @return    true if the application was successful, false if not.
   */
  public boolean saveEdits() {
    try {
      // Any exception returns false before anything else is set, so a refused currency change
      // leaves the name, parent and VAT settings untouched.
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    }
    catch (Exception e) {
      pelnoviaGUI.showErrorMessage(pelnoviaGUI.getResources().getString("chg_curr_msg1"));
      return false;
    }

    account.setAccountName(accountNameField.getText());

    if (isChildOfCheckbox.isSelected()) {
      account.setParentAccount(parentAccountChoice.getSelectedAccount());
    }
    else {
      // Unchecking the box moves the account directly under the root.
      account.setParentAccount(account.getRootAccount());
    }
    // The children of whichever parent was just set are re-sorted after the move.
    account.getParentAccount().sortAccounts();

    // VAT values are stored only when the preference is on and the box is checked; in any other
    // case both parameters are set to null, including whenever the preference is off.
    if (pelnoviaGUI.getPreferences().getBoolSetting("gen.use_vat", false) && useVAT.isSelected()) {
      account.setParameter("vat_acct", expenseVATAccountChoice.getSelectedAccount().getAccountNum());
      // The percentage is stored as typed, with no numeric check here.
      account.setParameter("vat_pct",  accountVATPercentage.getText());
    } else {
      account.setParameter("vat_acct", null);
      account.setParameter("vat_pct", null);
    }

    return true;
  }

  /**
   * Dispatches by source: the child-of box goes through childCheckboxChanged, and the VAT box
   * enables or disables the VAT account choice directly.
   */
  public void stateChanged(ChangeEvent evt) {
    if (evt.getSource() == isChildOfCheckbox) {
      childCheckboxChanged();
    } else if (evt.getSource() == useVAT) {
      expenseVATAccountChoice.setEnabled(useVAT.isSelected());
    }
  }

  /**
   * Passes the call on to both account choice components.
   */
  public void goneAway() {
    parentAccountChoice.goneAway();
    expenseVATAccountChoice.goneAway();
  }
}
