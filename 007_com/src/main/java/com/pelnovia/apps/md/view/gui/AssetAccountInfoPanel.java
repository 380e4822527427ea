package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/** GUI for viewing and editing asset account settings */
public class AssetAccountInfoPanel extends AccountInfoPanel {

  private Account account;
  // the field for account names
  private JTextField accountNameField;
  // the field for the bank name
  private JTextField accountBankNameField;
  // the field for the bank account number
  private JTextField accountNumberField;
  // the field for the bank code (tag <ID> of "<BANKID>123456</BANKID>"
  private JTextField bankCodeField;
  // the field for comments
  private JTextArea commentsField;
  // indicates with the child of a parent account
  private JCheckBox isChildOfCheckbox;
  // the field for the account starting balance
  private JCurrencyField startBalanceField;
  // the field for the balance adjustment
  private JCurrencyField adjustmentField;
  // the parent account selector
  private AccountSelector parentAccountChoice;
  // the account selector to choose the default category
  private AccountSelector defaultCategoryChoice;
  // Currency Choicebox & Model
  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  // turns the object inactive
  private JCheckBox isInactiveCheckbox;
  // hide an empty account on home page
  private JCheckBox hideIfZeroCheckbox;
  // include account in net worth calculations
  private JCheckBox includeInNetWorthCheckbox;
  private CurrencyTable currencyTable;
  private char decimalChar;
  private char groupingChar;
  // the field for the start/opening date fo the account
  private JDateField startDateField;
  // the number settings panel for bank accounts
  private final CheckNumSettingsField checkNumField;

  public AssetAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    this.account = accountToEdit;
    currencyTable = this.account.getBook().getCurrencies();
    decimalChar = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping separator is whichever of ',' and '.' is not the decimal separator. For
    // example, a decimal '.' gives grouping ','.
    groupingChar = decimalChar == ',' ? '.' : ',';
    Account root = accountToEdit.getRootAccount();
    int dtCreated = this.account.getCreationDateInt();
    // A creation date of 0 is treated as unset.
    if (dtCreated == 0) {
      // default it to the first day in the current year
      dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
    }
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt(dtCreated);
    // set our layout manager
    setLayout(new GridBagLayout());
    accountNameField = new JTextField(this.account.getAccountName(), 15);
    accountBankNameField = new JTextField(this.account.getBankName(), 15);
    accountNumberField = new JTextField(this.account.getBankAccountNumber(), 15);
    bankCodeField = new JTextField(this.account.getBankCode(), 15);
    commentsField = new JTextArea(3, 20);
    commentsField.setText(this.account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);
    // create the default category choicebox
    defaultCategoryChoice = new AccountSelector(mdGUI,
        root,
        new AcctFilter() {
          public String format(@NotNull Account acct) { return acct.getFullAccountName(); }
          public boolean matches(Account acct) {
            if (acct == null) { return false; }
            // cannot select self
            if (acct.isDescendantOf(account)) { return false; }
            // cannot be inactive
            if (acct.getAccountOrParentIsInactive()) { return false; }
            return acct.getAccountType().isCategory();
          }
        },
        AccountUtil.getDefaultCategoryForAcct(account));
    defaultCategoryChoice.setTypeable(false);
    Account defaultCategory = accountToEdit.getDefaultCategory();
    // With no stored default category, the selector falls back to the default given at
    // construction, AccountUtil.getDefaultCategoryForAcct(account).
    if (defaultCategory == null) {
      defaultCategoryChoice.selectDefaultAccount();
    } else {
      defaultCategoryChoice.setSelectedAccount(defaultCategory);
    }

    // create parent account choicebox
    parentAccountChoice = new AccountSelector(mdGUI,
        accountToEdit.getRootAccount(),
        new AcctFilter() {
          public String format(Account acct) {
            // The root is shown by its plain name; every other account is shown by its full path.
            if (acct.getAccountType() == Account.AccountType.ROOT) {
              return acct.getAccountName();
            } else {
              return acct.getFullAccountName();
            }
          }
          public boolean matches(Account acct) {
            if (acct == null) { return false; }
            // Rejects the edited account and anything that isDescendantOf it, so an account cannot
            // be placed under its own subtree.
            if (acct.isDescendantOf(account)) { return false; }
            // Only asset accounts or the root may be chosen as a parent.
            switch (acct.getAccountType()) {
              case ASSET:
              case ROOT:
                return true;
              default:
                return false;
            }
          }
        },
        root);

    parentAccountChoice.setTypeable(false);
    Account parent = accountToEdit.getParentAccount();
    if (parent != null) {
      parentAccountChoice.setSelectedAccount(parent);
    } else {
      // With no parent, the selector falls back to its default, which is root.
      parentAccountChoice.selectDefaultAccount();
    }

    isChildOfCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "is_child_of"), false);

    isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"), this.account.getAccountIsInactive());
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), this.account.getHideOnHomePage());
    includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs, this.account.getIncludeInNetWorth());

    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(this.account.getCurrencyType());
    // An existing account with transactions keeps its currency. New accounts, and accounts with no
    // transactions, may still change it.
    if (!isCreatingAccount() && root.getBook().getTransactionSet().hasTxnsForAccount(this.account)) {
      // Prevent user from changing currency if the account has previous transactions!
      currencyChoice.setEnabled(false);
    } else {
      currencyChoice.setEnabled(true);
    }

    // Use the unadjusted start balance here; the adjustment has its own field
    startBalanceField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(), currencyTable, decimalChar, groupingChar);
    startBalanceField.setValue(this.account.getUserUnadjustedStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());

    adjustmentField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(), currencyTable, decimalChar, groupingChar);
    adjustmentField.setValue(this.account.getBalanceAdjustment());
    adjustmentField.updatePreferences(mdGUI.getPreferences());

    // lay out the fields

    // name
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    // bank name
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
    // bank account number
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number"), accountNumberField));
    // ofx bank id number
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ofx_bank_id"), bankCodeField));
    // start date
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
    // the starting balance
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_value"), startBalanceField));
    // the adjustment value
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "balance_adjustment"), adjustmentField));
    // currency
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      // Without multi-currency the combo box is never shown. saveEdits still reads it, and it then
      // holds the account's own currency.
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    }
    // check numbering
    fields.add(
        checkNumField =
            createCheckNumberField()
    );
    // default category chooser
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice));
    // choice to make a subaccount / parent account chooser
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));
    // comments
    LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    // Lets the comments area grow vertically, unlike the single-line fields.
    comments.fillHeight = true;
    fields.add(comments);
    // various options...
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, includeInNetWorthCheckbox));

    // The listener is attached only after the initial setSelectedItem at 156 and after both
    // currency fields exist, so setting up the combo box cannot call updateCurrencySetting on null
    // fields.
    currencyChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        updateCurrencySetting();
      }
    });
    reloadFields();
    setSize(getPreferredSize());
  }

  public void requestFocus() { accountNameField.requestFocus(); }

  /** Save the current values to the account object */
  public boolean saveEdits() {
    // The currency is written first. If it is rejected, the method shows the message and returns
    // false before any other field is touched, so the account keeps all its earlier values.
    try {
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    }
    catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    // Saves the unadjusted start balance and the adjustment separately, matching how they were
    // loaded at 166 and 170.
    account.setStartBalance(startBalanceField.getValue());
    account.setBalanceAdjustment(adjustmentField.getValue());
    account.setAccountName(accountNameField.getText());
    account.setBankName(accountBankNameField.getText());
    account.setBankAccountNumber(accountNumberField.getText());
    account.setBankCode(bankCodeField.getText());
    account.setComment(commentsField.getText());

    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    // The net worth flag is kept only for eligible accounts. An ineligible account is saved as
    // excluded whatever the checkbox says.
    account.setIncludeInNetWorth(account.isAccountNetWorthEligible() && includeInNetWorthCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDateInt(startDateField.getDateInt());

    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());

    // save the check number field data
    checkNumField.saveSettings();
    // Runs only after every field has been written and the parent set at 244, so the new name and
    // parent are both in place when the siblings are re-sorted.
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    CurrencyType curr = (CurrencyType)currencyChoice.getSelectedItem();
    if (curr == null) { return; }
    startBalanceField.setCurrencyType(curr);
    adjustmentField.setCurrencyType(curr);
  }

  public void goneAway() {
    parentAccountChoice.goneAway();
    defaultCategoryChoice.goneAway();
  }

}
