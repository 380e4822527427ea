/*
 * Builds the edit form for a liability account: the constructor copies the Account's fields into
 * Swing controls and lays them out as labeled rows, and saveEdits writes the controls back to the
 * Account. The currency combo box drives the currency of the start-balance and adjustment fields.
 * When the selection changes, updateCurrencySetting moves both fields to the new currency. The
 * parent selector offers only liability accounts or the root, and never this account or its
 * descendants, so an account cannot become its own ancestor. The start balance is shown with its
 * sign flipped relative to the stored value.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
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

public class LiabilityAccountInfoPanel extends AccountInfoPanel {
	// This panel holds the account information for the user to edit
  private Account account;
  
  // account information:
  private JTextField accountNameField;
  private JTextField accountBankNameField;
  private JTextField accountNumberField;
  private JTextField bankCodeField;
  private JTextArea  commentsField;
  private JCurrencyField startBalanceField;
  private AccountSelector parentAccountChoice;
  
  /**
   * Model behind currencyChoice; its selected item is also read at construction to pick the
   * currency of both currency fields.
   */
  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  
  // misc. options:
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private JCheckBox includeInNetWorthCheckbox;
  private JCurrencyField adjustmentField;
  
  private CurrencyTable currencyTable;
  private JDateField startDateField;
  /**
   * Final, so it is assigned only once, in the constructor through createCheckNumberField;
   * saveEdits persists it.
   */
  private final CheckNumSettingsField checkNumField;

  public LiabilityAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
	  super(mdGUI, accountToEdit, isCreating);
    account = accountToEdit;

    // get the currency table of the account's book:
    currencyTable = account.getBook().getCurrencies();
    

    // define the components in this window
    setLayout(new GridBagLayout());

    Account root = accountToEdit.getRootAccount();
    
    // construct all the individual text fields & selectors so we can populate them
    int dtCreated=account.getCreationDateInt();
    // A creation date of 0 means none was recorded, so the start date defaults to the first day of
    // the year of DateUtil.getStrippedDateInt().
    if(dtCreated==0) {
    	dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
    } 
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt(dtCreated);
    accountNameField = new JTextField(account.getAccountName(), 15);
    accountBankNameField = new JTextField(account.getBankName(), 15);
    accountNumberField = new JTextField(account.getBankAccountNumber(), 15);
    bankCodeField = new JTextField(account.getBankCode(), 15);    
    
    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);
    
    // The selector starts at the root account, and the filter below decides which entries appear
    // and how they are labeled: the root shows the book name and other accounts show their full
    // name.
    parentAccountChoice = new AccountSelector(mdGUI, accountToEdit.getRootAccount(), new AcctFilter() {
      public String format(Account acct) {
        if (acct.getAccountType() == Account.AccountType.ROOT) {
          return acct.getBook().getName();
        } else {
          return acct.getFullAccountName();
        }
      }

      // only liability accounts or the root, and never the account itself or its descendants
      public boolean matches(Account acct) {
		  if (acct==null) return false;
    	if (acct.isDescendantOf(account)) {
    		return false;
    	}
    	switch (acct.getAccountType()) {
	    	case LIABILITY:
	    	case ROOT: return true;
	    	default: return false;
    	}
      }
    },root);
    parentAccountChoice.setTypeable(false);
    
    // An account with no parent yet has the selector's default chosen, so saveEdits always has a
    // selection to read.
    Account parent = accountToEdit.getParentAccount();
    if (parent!=null) {
    	parentAccountChoice.setSelectedAccount(parent);
    } else {
    	parentAccountChoice.selectDefaultAccount();
    }    
    
    isInactiveCheckbox = new JCheckBox(MDStrings.getSingleton().account_is_inactive, account.getAccountIsInactive());
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());
    includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs, account.getIncludeInNetWorth());
    
    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());
    // The currency can be changed only when creating the account or when the book has no
    // transactions for it; otherwise the combo box is disabled.
    if(isCreatingAccount() ||
        !root.getBook().getTransactionSet().hasTxnsForAccount(account)) {
    	currencyChoice.setEnabled(true);
    } else {
    	currencyChoice.setEnabled(false);
    }

    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping separator is the other of the two marks: a ',' decimal gives '.' grouping, and
    // any other decimal gives ','.
    char com = dec==',' ? '.' : ',';
    startBalanceField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, dec, com);
    // The field shows the negation of the stored balance, so a stored value of -500 appears as
    // 500. saveEdits negates again, turning 500 back into -500.
    startBalanceField.setValue(-account.getUserUnadjustedStartBalance());
	startBalanceField.updatePreferences(mdGUI.getPreferences());

    
    adjustmentField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, dec, com);
    adjustmentField.setValue(account.getBalanceAdjustment());
    adjustmentField.updatePreferences(mdGUI.getPreferences());

    // layout all of the components we just created in this dialog
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"account_name"), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"bank_name"), accountBankNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"account_number"), accountNumberField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"ofx_bank_id"), bankCodeField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"initial_liability"), startBalanceField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"balance_adjustment"), adjustmentField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"report_begindate"), startDateField));
    // The currency row is added only when multi-currency is enabled; the combo box still exists
    // and saveEdits still reads it.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"currency_type"), currencyChoice));
    }
    fields.add(checkNumField = createCheckNumberField());
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"parent_acct"), parentAccountChoice));  
    LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI,"sec_comments"), new JScrollPane(commentsField));
    comments.fillHeight = true;
    fields.add(comments);
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, includeInNetWorthCheckbox));
    
    reloadFields();
    currencyChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
    	  LiabilityAccountInfoPanel.this.updateCurrencySetting();
      }
    });
    setSize(getPreferredSize());
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   Saves the edits that have been made to the account being edited in
   this window.
   **/
  public boolean saveEdits() {
    try {
      // The currency is applied first, so if the account rejects the change an error is shown and
      // false is returned before any other field is written.
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }

    account.setStartBalance(-startBalanceField.getValue());
    account.setBalanceAdjustment(adjustmentField.getValue());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    // The account stays out of net worth unless it is eligible, whatever the checkbox says.
    account.setIncludeInNetWorth(account.isAccountNetWorthEligible()
        && includeInNetWorthCheckbox.isSelected());
    account.setAccountName(accountNameField.getText());
    account.setBankName(accountBankNameField.getText());
    account.setBankAccountNumber(accountNumberField.getText());
    account.setBankCode(bankCodeField.getText());
    account.setComment(commentsField.getText());
    account.setCreationDateInt(startDateField.getDateInt());
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    checkNumField.saveSettings();
    
    // The parent is set just above, so the newly chosen parent re-sorts its children, which now
    // include this account.
    account.getParentAccount().sortAccounts();
    return true;
  }
  
  private void updateCurrencySetting() {
    CurrencyType curr = (CurrencyType)currencyChoice.getSelectedItem();
    // With no selection, both currency fields keep their current currency.
    if (curr==null) return;
    startBalanceField.setCurrencyType(curr);
    adjustmentField.setCurrencyType(curr);
  }

  public void goneAway() {
    parentAccountChoice.goneAway();
  }

  /**
   * Same effect as the anonymous listener on currencyChoice, but ignores events from any other
   * source.
   */
  public void itemStateChanged(ItemEvent evt) {
    if(evt.getSource()==this.currencyChoice) {
      updateCurrencySetting();
    }
  }
}
