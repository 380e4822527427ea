/*
 * Builds a form for editing an investment account's name, institution, account number, start
 * balance, currency, home-page visibility, default category and start date, and writes the form
 * back into the account when saveEdits is called. The constructor copies the account's current
 * values into the inputs and lays them out as label/input rows in a grid. The panel listens to the
 * currency combo box so the start-balance field follows the chosen currency, and to the
 * default-category checkbox so the category chooser is enabled only while the box is ticked.
 * goneAway is forwarded to the category chooser.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InvestmentAccountInfoPanel extends AccountInfoPanel
		implements ItemListener, ChangeListener {

	private InvestmentAccount		account;
	private JTextField			accountNameField;
	private JTextField			accountNumberField;
	private JTextField			accountBankNameField;
	private JCurrencyField		startBalanceField;
	private JComboBox				currencyChoice;
	private CurrencyModel			currencyModel;
	private JCheckBox				defaultCategoryCheckbox;
	private AccountChoice			defaultCategoryChoice;
	private JCheckBox				hideOnHPCheckbox;
	private PelnoviaGUI			mdGUI;
	private CurrencyTable			currencyTable;

	/**
	 * dec is the decimal separator from the preferences; groupChar is the grouping separator
	 * handed to the start-balance field.
	 */
	private char					 dec, groupChar;
	private JDateField			startDateField;

	public InvestmentAccountInfoPanel(InvestmentAccount accountToEdit,
									  PelnoviaGUI mdGUI) {
		super(mdGUI, accountToEdit);
		this.mdGUI = mdGUI;
		this.account = accountToEdit;

		this.currencyTable = this.account.getRootAccount().getCurrencyTable();
		this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
		// A comma decimal gives a period for grouping; a period or any other decimal character
		// gives a comma.
		this.groupChar = (this.dec == ',') ? '.' : ',';
		
		long cd = account.getCreationDate();
		// A creation date of 0 counts as unset, so the date field starts at the current time
		// passed through Util.stripTimeFromDate instead of at zero milliseconds.
		if( cd == 0 ) {
			cd = Util.stripTimeFromDate( System.currentTimeMillis() );
		}
		
		startDateField = new JDateField( mdGUI.getMain().getPreferences().getShortDateFormatter() );
		startDateField.setDate( new Date(cd) );

		setLayout(new GridBagLayout());

		// Create components
		accountNameField = new JTextField(this.account.getAccountName(), 15);
		accountNumberField = new JTextField( this.account.getInvestAccountNumber(), 15);
		accountBankNameField= new JTextField( this.account.getInstitutionName(), 15 );
		hideOnHPCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"),
			this.account.getHideOnHomePage());
		defaultCategoryChoice = new AccountChoice(this.account.getRootAccount(), mdGUI);
		// The chooser lists all account types except security accounts, and
		// setShowAccount(accountToEdit, false) is applied to the account being edited.
		defaultCategoryChoice.showAllAccountTypes();
		defaultCategoryChoice.setShowSecurityAccounts(false);
		defaultCategoryChoice.setShowAccount(accountToEdit,false);
		defaultCategoryChoice.selectDefaultAccount();
		defaultCategoryCheckbox = new JCheckBox(new StringBuffer().
			append(mdGUI.getStr("default_category")).
			append(": ").toString(), false);
		currencyModel = new CurrencyModel(this.currencyTable, 0);
		currencyChoice = new JComboBox(currencyModel);
		// The combo box starts on the account's current currency, which also fixes the
		// start-balance field's initial currency below.
		currencyModel.setSelectedItem(this.account.getCurrencyType());
		// The currency can't be changed when the account number is at least 0 and the root's
		// transaction set already holds transactions for this account; a negative account number
		// skips the lookup and leaves the choice open.
		if( (accountToEdit.getAccountNum() >= 0) &&
				this.account.getRootAccount().getTransactionSet().hasTxnsForAccount(this.account) ) {
			currencyChoice.setEnabled( false );
		} else {
			currencyChoice.setEnabled( true );
		}
		// Built after the currency is selected so the balance is shown in that currency; later
		// changes reach it through itemStateChanged.
		startBalanceField = new JCurrencyField(
			(CurrencyType)currencyModel.getSelectedItem(),
			this.currencyTable, this.dec, this.groupChar);
		startBalanceField.setValue(this.account.getUserStartBalance());
		startBalanceField.updatePreferences(mdGUI.getPreferences());

		// Set component values

		Account defaultCategory= accountToEdit.getDefaultCategory();
		// No default category leaves the checkbox off and the chooser disabled on its default
		// entry; otherwise the checkbox is ticked and the chooser is enabled and preselected.
		if (defaultCategory == null) {
			defaultCategoryCheckbox.setSelected(false);
			defaultCategoryChoice.selectDefaultAccount();
			defaultCategoryChoice.setEnabled(false);
		} else {
			defaultCategoryCheckbox.setSelected(true);
			defaultCategoryChoice.setSelectedAccount(defaultCategory);
			defaultCategoryChoice.setEnabled(true);
		}

		// Each label goes in column 0 at the current row and its input in column 1 with
		// currentY++, so a pair shares one row; the home-page checkbox takes column 1 of a row
		// alone.
		int currentY = 0;
		add(new JLabel(mdGUI.getStr("account_name") + ": ",
			SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0, 0, 1,
			1, true, false, 2, 2, 2, 0));
		add(accountNameField, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		add(new JLabel(mdGUI.getStr("bank_name") + ": ",
			SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0, 0, 1,
			1, true, false, 2, 2, 2, 0));
		add(accountBankNameField, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		add(new JLabel(mdGUI.getStr("account_number") + ": ",
			SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0, 0, 1,
			1, true, false, 2, 2, 2, 0));
		add(accountNumberField, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));
			
		add(new JLabel(mdGUI.getStr("start_bal") + ": ",
			SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0, 0, 1,
			1, true, false, 2, 2, 2, 0));
		add(startBalanceField, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		add(new JLabel(mdGUI.getStr("currency_type") + ": ",
			SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0, 0, 1,
			1, true, false, 2, 2, 2, 0));
		add(currencyChoice, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		add(hideOnHPCheckbox, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		// The default-category checkbox takes the label's place in column 0 and shares its row
		// with the chooser.
		add(defaultCategoryCheckbox, AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1,
			false, false, 13, 2, 2, 2, 0));
		add(defaultCategoryChoice, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		add(new JLabel(mdGUI.getStr("report_begindate") + ": ",
			SwingConstants.RIGHT), AwtUtil.getConstraints(0, currentY, 0, 0, 1,
			1, true, false, 2, 2, 2, 0));
		add(startDateField, AwtUtil.getConstraints(1, currentY++, 1f, 0, 1, 1,
			true, false, 2, 0, 2, 2));

		// Add listeners
		defaultCategoryCheckbox.addChangeListener(this);
		currencyChoice.addItemListener(this);

		setSize( getPreferredSize() );
	}

	public void requestFocus() {
		accountNameField.requestFocus();
	}

	public boolean saveEdits() {
		try {
			// The currency is written first and any exception stops the save with an error message
			// and false, before any other account field has been changed.
			account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
		} catch (Exception e) {
			mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
			return false;
		}
		account.setAccountName(accountNameField.getText());
		account.setInvestAccountNumber(accountNumberField.getText());
		account.setInstitutionName(accountBankNameField.getText());
		account.setUserStartBalance(startBalanceField.getValue());
		account.setHideOnHomePage(hideOnHPCheckbox.isSelected());
		
		// The start date is stored as the date field's value in milliseconds.
		account.setCreationDate( startDateField.getDate().getTime() );

		// Set up the parent account explicitly
		account.setParentAccount(account.getRootAccount());
		// A ticked checkbox stores the chooser's selection; an unticked one clears the default
		// category to null, whatever the chooser shows.
		if (defaultCategoryCheckbox.isSelected()) {
			account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
		} else {
			account.setDefaultCategory(null);
		}

		// Re-sort the parent's sub-accounts
		account.getParentAccount().sortAccounts();

		return true;
	}

	private void defaultCategoryCheckboxChanged() {
		if (defaultCategoryCheckbox.isSelected())
			defaultCategoryChoice.setEnabled(true);
		else
			defaultCategoryChoice.setEnabled(false);
	}

	private void updateCurrencySetting() {
		startBalanceField
		.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
	}

	public void itemStateChanged(ItemEvent evt) {
		// Only events from the currency combo box retype the start-balance field.
		if (evt.getSource() == currencyChoice) {
			updateCurrencySetting();
		}
	}

	public void stateChanged(ChangeEvent evt) {
		// Only change events from the default-category checkbox toggle the chooser.
		if (evt.getSource() == defaultCategoryCheckbox) {
			defaultCategoryCheckboxChanged();
		}
	}

	public void goneAway() {
		defaultCategoryChoice.goneAway();
	}
}
