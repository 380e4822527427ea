/*
 * Builds the edit form for a bank account. The constructor loads the name, bank details, start
 * date, balance, flags, currency, default category, parent, comments and website into Swing
 * controls and adds them as labeled rows to the inherited fields list. saveEdits then copies each
 * control back onto the account. The panel is its own ItemListener, so a currency change retypes
 * the start balance field. The currency is locked once the account has transactions. The two
 * account selectors limit the default category to income and expense accounts, and the parent to
 * the root or bank accounts outside this account's subtree.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class BankAccountInfoPanel extends AccountInfoPanel implements ItemListener {

  private BankAccount account;
  private JTextField accountNameField;
  private JTextField accountNumberField;
  private JTextField ofxBankIDField;
  private JTextField accountBankNameField;
  private JTextField websiteField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private AccountSelector parentAccountChoice;
  private AccountSelector defaultCategoryChoice;

  private JComboBox currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private CurrencyModel currencyModel;
  private CurrencyTable currencyTable;
  private char dec;
  private char groupingChar;
  private JDateField startDateField;

  public BankAccountInfoPanel(BankAccount accountToEdit, PelnoviaGUI mdGUI) {
    super(mdGUI, accountToEdit);
    this.account = accountToEdit;
    RootAccount root = account.getRootAccount();
    currencyTable = root.getCurrencyTable();
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping separator is the opposite of the decimal one: a decimal ',' gives '.', and any
    // other decimal character gives ','.
    groupingChar = dec == ',' ? '.' : ',';
    
    // the start date        
    long cd = account.getCreationDate();
    // A creation date of 0 means none is stored, so the field starts at the current time passed
    // through Util.stripTimeFromDate.
    if(cd == 0)
      cd = Util.stripTimeFromDate(System.currentTimeMillis());
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDate(new Date(cd));
    
    // the account name field
    accountNameField = new JTextField(account.getAccountName(), 15);
    // the comment field
    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());

    // the account number field
    accountNumberField = new JTextField(account.getBankAccountNumber(), 15);

    ofxBankIDField = new JTextField(account.getOFXBankID(), 15);

    websiteField = new JTextField(account.getParameter("account_url", "https://"), 50);
    
    accountBankNameField = new JTextField(account.getBankName(), 15);
    isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());
    // the hide on hp field
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());
    // the default category field
    defaultCategoryChoice = new AccountSelector(mdGUI, root, 
                                new AcctFilter() {
      public String format(Account acct) {
        // Categories are always listed by full name, since the root can never match this filter.
        return acct.getFullAccountName();
      }
      public boolean matches(Account acct) {
        if(acct == null)
          return false;
        // Excluding accounts for which isDescendantOf(account) holds keeps this account's own
        // subtree out of the category list.
        if(acct.isDescendantOf(account))
          return false;
        // category account types
        switch(acct.getAccountType()) {
          // Only expense and income accounts count as categories; every other type falls through
          // to false.
          case Account.ACCOUNT_TYPE_EXPENSE:
          case Account.ACCOUNT_TYPE_INCOME:
            return true;
        }
        return false;
      }
    }, AccountUtil.getDefaultCategoryForAcct(this.account));
    defaultCategoryChoice.setTypeable(false);
    // the parent account field
    parentAccountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
      public String format(Account acct) {
        // The root is shown by its plain name, and every other candidate by its full name.
        return acct instanceof RootAccount ? acct.getAccountName() : acct.getFullAccountName();
      }
      public boolean matches(Account acct) {
        if(acct == null)
          return false;
        // Rejecting this account's descendants prevents moving the account beneath its own
        // subtree, which would loop the account tree.
        if(acct.isDescendantOf(account))
          return false;
        // account types that may be the parent
        switch(acct.getAccountType()) {
          // Only root and bank accounts may be the parent.
          case Account.ACCOUNT_TYPE_ROOT:
          case Account.ACCOUNT_TYPE_BANK:
            return true;
        }
        return false;
      }
    }, root);
    parentAccountChoice.setTypeable(false);

    // the currency field
    currencyModel = new CurrencyModel(currencyTable, 0);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());
    // The currency stays editable for an account numbered below zero or one without transactions.
    // The && short-circuits, so the transaction set is queried only for non-negative numbers.
    if(accountToEdit.getAccountNum() >= 0 &&
                  account.getRootAccount().getTransactionSet().hasTxnsForAccount(account)) {
      currencyChoice.setEnabled(false);
    } else {
      currencyChoice.setEnabled(true);
    }
    // adjust balance to start in the right currency
    startBalanceField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(),
                                            currencyTable, dec, groupingChar);
    startBalanceField.setValue(account.getUserStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());

    // Parent and category are selected only after both selectors exist; a missing value falls back
    // to that selector's selectDefaultAccount.
    Account parent = accountToEdit.getParentAccount();
    if(parent != null) {
      parentAccountChoice.setSelectedAccount(parent);
    } else {
      parentAccountChoice.selectDefaultAccount();
    }
    Account defaultCategory = accountToEdit.getDefaultCategory();
    if(defaultCategory == null) {
      defaultCategoryChoice.selectDefaultAccount();
    }else{
      defaultCategoryChoice.setSelectedAccount(defaultCategory);
    }

    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name" ), accountNameField));
    }
    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name" ), accountBankNameField));
    }
    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate" ), startDateField));
    }
    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "start_bal" ), startBalanceField));
    }
    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number" ), accountNumberField));
      }
    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ofx_bank_id" ), ofxBankIDField));
      }
    // Without multi-currency the row is hidden, yet saveEdits still writes back the combo's
    // selection, which remains the one set from the account.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type" ), currencyChoice));
    }
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category" ), defaultCategoryChoice));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct" ), parentAccountChoice));

    LabeledField comments = new LabeledField(
            UiUtil.getLabelText(mdGUI, "sec_comments" ), new JScrollPane(commentsField));
    // Only the comments row, wrapped in a scroll pane, has fillHeight set.
    comments.fillHeight = true;
    fields.add(comments);
    {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url" ), websiteField));
    }

    reloadFields();
    
    // The panel registers itself after the initial currency selection and after reloadFields, so
    // only later user changes reach itemStateChanged.
    currencyChoice.addItemListener(this);
    
    setSize(getPreferredSize());
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   * The currency is applied first. If setCurrencyType throws, an error is shown and false is
   * returned before any other field is written; otherwise every control is copied onto the account
   * and true is returned.
   */
  public boolean saveEdits() {
    try {
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    account.setAccountName(accountNameField.getText());
    account.setBankAccountNumber(accountNumberField.getText());
    account.setOFXBankID(ofxBankIDField.getText());
    account.setParameter("account_url", websiteField.getText());
    account.setBankName(accountBankNameField.getText());
    account.setUserStartBalance(startBalanceField.getValue());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDate(startDateField.getDate().getTime());
    account.setComment(commentsField.getText());
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    // The default category is saved as whatever the category selector holds, including a fallback
    // chosen by selectDefaultAccount.
    account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
    // sortAccounts runs on the newly set parent after the name is written, so the ordering
    // reflects both the move and the rename.
    account.getParentAccount().sortAccounts();    
    return true;
  }

  private void updateCurrencySetting() {
    startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
  }

  public void itemStateChanged(ItemEvent evt) {
    // Only events whose source is the currency combo box retype the balance field.
    if (evt.getSource() == currencyChoice) {
      updateCurrencySetting();
    }
  }

  /**
   * Both account selectors receive the goneAway call, the parent selector first.
   */
  public void goneAway() {
    parentAccountChoice.goneAway();
    defaultCategoryChoice.goneAway();
  }
}
