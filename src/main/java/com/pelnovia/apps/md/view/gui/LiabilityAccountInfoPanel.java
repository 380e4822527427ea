/*
 * An editing panel for a liability account that fills its widgets from the account and adds them
 * as labeled rows to the inherited fields list. saveEdits then writes every widget back to the
 * account. The start balance is negated on both load and save. The currency combo is editable only
 * for an account with a negative number or no transactions, and changing its selection retypes the
 * balance field through updateCurrencySetting.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.LiabilityAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Provides a common set of info displayed when user can edit an account
 */
public class LiabilityAccountInfoPanel extends AccountInfoPanel {
  private CurrencyTable currencyTable;
  private CurrencyModel currencyModel;
  private LiabilityAccount account;

  private AccountSelector parentAccountChoice;
  private JTextField accountNameField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private JComboBox currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;

  private JDateField startDateField;

  public LiabilityAccountInfoPanel(final LiabilityAccount accountToEdit, final PelnoviaGUI mdGUI) {
    super(mdGUI, accountToEdit);
    this.account = accountToEdit;
    // The currency table comes from the account's root and feeds both the currency combo and the
    // balance field.
    this.currencyTable = account.getRootAccount().getCurrencyTable();

    setLayout(new GridBagLayout());

    RootAccount root = accountToEdit.getRootAccount();

    // find the creation date, defaulting to today
    long cd = account.getCreationDate();
    // A creation date of 0 is treated as unset and replaced by today's date with the time
    // stripped.
    if (cd == 0)
      cd = Util.stripTimeFromDate(System.currentTimeMillis());

    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDate(new Date(cd));
    
    accountNameField = new JTextField(this.account.getAccountName(), 15);
    commentsField = new JTextArea(3, 20);
    commentsField.setText(this.account.getComment());

    // setup the account chooser
    parentAccountChoice = 
      new AccountSelector(mdGUI, accountToEdit.getRootAccount(), new AcctFilter() {
        // The root account is listed by its plain name, and every other account by its full name.
        public String format(Account acct) {
          if(acct instanceof RootAccount) {
            return acct.getAccountName();
          }
          return acct.getFullAccountName();
        }
        public boolean matches(final Account acct) {
          if (acct == null) return false;
          // Descendants of the edited account are rejected, which keeps the account from being
          // moved into its own subtree.
          if (acct.isDescendantOf(account)) return false;
          // only root and liability accounts can be parents
          else switch (acct.getAccountType()) {
            case Account.ACCOUNT_TYPE_ROOT:
            case Account.ACCOUNT_TYPE_LIABILITY:
              return true;
            default:
              return false;
          }
        }
      }, root);
    parentAccountChoice.setTypeable(false);

    Account parent = accountToEdit.getParentAccount();
    // An account with no parent gets the selector's default choice.
    if (parent != null)
      parentAccountChoice.setSelectedAccount(parent);
    else
      parentAccountChoice.selectDefaultAccount();
    isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());

    currencyModel = new CurrencyModel(currencyTable, 0);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());

    // The currency can change only when the account number is negative or no transaction
    // references the account. Otherwise the combo is locked.
    if (accountToEdit.getAccountNum() < 0 || !account.getRootAccount().getTransactionSet().hasTxnsForAccount(account))
      currencyChoice.setEnabled(true);
    else
      currencyChoice.setEnabled(false);

    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping character is whichever of '.' and ',' is not the decimal character. A ','
    // decimal gives '.', and any other decimal character gives ','.
    char com = (dec == ',') ? '.' : ',';
    startBalanceField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, dec, com);

    // The stored start balance is shown negated, so a stored -500.00 appears as 500.00. saveEdits
    // negates it again, so a load and save round trip keeps the value.
    startBalanceField.setValue( -account.getUserStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_liability"), startBalanceField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
    // The currency row appears only when multi-currency support is enabled.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled())
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));
    LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    comments.fillHeight = true;
    fields.add(comments);

    // reloadFields runs only after every labeled field has been added to the list.
    reloadFields();

    // The listener is attached after the initial setSelectedItem call, so that preset does not
    // trigger a currency update.
    currencyChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent itemEvent) {
        updateCurrencySetting();
      }
    });

    setSize(getPreferredSize());
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   * The currency is applied first. If it throws, an error is shown and false is returned before
   * any other property of the account has changed.
   */
  public boolean saveEdits() {
    // first start with the currency since this is most likely to throw an
    // exception
    try {
      account.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }

    // save the start balance. we negate the balance to reverse the signs
    account.setUserStartBalance( -startBalanceField.getValue());

    // copy some other settings
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());

    account.setAccountName(accountNameField.getText());
    account.setComment(commentsField.getText());    
    account.setCreationDate(startDateField.getDate().getTime());

    // now move the account to the parent of the user's choice
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    // Once the parent is set, the new parent's children are sorted so the moved account lands in
    // order.
    account.getParentAccount().sortAccounts();

    return true; // success!
  }

  private void updateCurrencySetting() {
    // This keeps the balance field's currency formatting in step with the combo's current
    // selection.
    startBalanceField.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
  }  

  /** Called when this panel goes away. */
  public void goneAway() {
    // Passes the panel's teardown on to the account selector.
    parentAccountChoice.goneAway();
  }

  /**
   * Invoked when an item has been selected or deselected; updates the currency
   * of the start balance when the currency selection changes.
   */
  public void itemStateChanged(final ItemEvent evt) {
    // Only events from the currency combo cause an update.
    if (evt.getSource() == currencyChoice) {
      updateCurrencySetting();
    }
  }
}
