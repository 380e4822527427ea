/*
 * Builds the edit form for an asset account. The constructor reads each stored value of the
 * account into a Swing control and adds the controls as labeled rows to the inherited fields list
 * before calling reloadFields. Later, saveEdits copies every control back onto the same account.
 * The currency combo box and the start balance field stay linked, because a listener passes each
 * new currency selection into the balance field. The currency can only be changed while the
 * account has no transactions, and the parent chooser offers only the root or asset accounts
 * outside this account's own subtree.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.AssetAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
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

public class AssetAccountInfoPanel extends AccountInfoPanel {

  private AssetAccount account;
  private JTextField accountNameField;
  private JTextArea commentsField;
  private JCheckBox isChildOfCheckbox;
  private JCurrencyField startBalanceField;
  private AccountSelector parentAccountChoice;

  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private CurrencyTable currencyTable;
  /**
   * Decimal separator from the user preferences; it and groupingChar are handed to the start
   * balance field.
   */
  private char dec;
  private char groupingChar;
  private JDateField startDateField;

  public AssetAccountInfoPanel(AssetAccount accountToEdit, PelnoviaGUI mdGUI) {
    super(mdGUI, accountToEdit);
    this.account = accountToEdit;
    this.currencyTable = account.getRootAccount().getCurrencyTable();
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping separator is whichever of comma or period the decimal separator is not. A
    // decimal ',' gives '.', and a decimal '.' (or any other character) gives ','.
    groupingChar = dec == ',' ? '.' : ',';
    
    RootAccount root = accountToEdit.getRootAccount();

    // the start date
    long cd = account.getCreationDate();
    // A creation date of 0 means none is stored, so the date field starts at the current time
    // passed through Util.stripTimeFromDate rather than at the epoch.
    if(cd == 0)
      cd = Util.stripTimeFromDate(System.currentTimeMillis());
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDate(new Date(cd));
    
    setLayout(new GridBagLayout());

    // the account name field
    accountNameField = new JTextField(account.getAccountName(), 15);

    // the comment field
    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());

    // the parent account field
    parentAccountChoice = new AccountSelector(mdGUI, accountToEdit.getRootAccount(),
                                new AcctFilter() {
      public String format(Account acct) {
        // The root is listed by its plain name, and every other candidate by its full name.
        return acct instanceof RootAccount ? acct.getAccountName() : acct.getFullAccountName();
      }
      
      public boolean matches(Account acct) {
        if(acct == null)
          return false;
        // Rejecting every account for which isDescendantOf(account) holds keeps this account from
        // being placed below its own descendants, which would make a loop in the account tree.
        if(acct.isDescendantOf(account))
          return false;
        // account types that may be the parent
        switch(acct.getAccountType()) {
          // Only root and asset accounts may be offered as the parent; every other type falls
          // through to false.
          case Account.ACCOUNT_TYPE_ROOT:
          case Account.ACCOUNT_TYPE_ASSET:
            return true;
        }
        return false;
      }
    }, root);
    parentAccountChoice.setTypeable(false);
    // When the account has no parent, the selector's default choice is used instead.
    Account parent = accountToEdit.getParentAccount();
    if(parent != null) {
      parentAccountChoice.setSelectedAccount(parent);
    } else {
      parentAccountChoice.selectDefaultAccount();
    }

    // the is-child-of parent checkbox
    isChildOfCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "is_child_of" ), false);

    isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());

    // the hide on hp field
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());

    // the currency field
    currencyModel = new CurrencyModel(currencyTable, 0);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());
    // The currency is locked once the account has a non-negative number and has transactions. The
    // && short-circuits, so an account numbered -1 never queries the transaction set and its
    // currency stays editable.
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

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name" ), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate" ), startDateField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_value" ), startBalanceField));
    // Without multi-currency the combo box is not shown, but saveEdits still writes back its
    // selection, which stays the one set from the account above.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {    
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type" ), currencyChoice));
    }
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct" ), parentAccountChoice));
    LabeledField comments = new LabeledField(
            UiUtil.getLabelText(mdGUI, "sec_comments" ), new JScrollPane(commentsField));
    // Only the comments row, which is wrapped in a scroll pane, has fillHeight set.
    comments.fillHeight = true;
    fields.add(comments);

    // The listener is attached after the initial selection, so setting it above does not call
    // updateCurrencySetting. Later user changes re-type the balance field.
    currencyChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        updateCurrencySetting();
      }
    });
    
    reloadFields();

    setSize(getPreferredSize());
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   * The currency is applied first. If setCurrencyType throws, an error message is shown and false
   * is returned before any other field is written; otherwise every field is copied and true is
   * returned.
   */
  public boolean saveEdits() {
    try {
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    account.setUserStartBalance(startBalanceField.getValue());
    account.setAccountName(accountNameField.getText());
    account.setComment(commentsField.getText());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDate(startDateField.getDate().getTime());
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    // sortAccounts runs on the parent that was just set, after the new name is written, so the
    // ordering reflects both the move and the rename.
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
  }

  /**
   * Passes the panel's goneAway call on to the parent selector.
   */
  public void goneAway() {
    parentAccountChoice.goneAway();
  }
}
