/*
 * Builds the editing form for an investment account and writes the edited values back into that
 * account. The constructor copies the account's current values into text, date, currency, checkbox
 * and category-selector widgets, adds them as labeled rows to the inherited fields list, then
 * calls reloadFields. saveEdits sets the currency first and stops with an error message if that
 * throws; otherwise it copies every widget back into the account. Changing the currency combo
 * calls itemStateChanged, which moves both amount fields to the new currency. goneAway passes the
 * call on to the two category selectors.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Listens for item events only so the amount fields can follow the currency combo.
 */
public class InvestmentAccountInfoPanel extends AccountInfoPanel implements ItemListener {
	private Account account;

    private JTextField accountNameField;
    private JTextField accountNumberField;

    private JTextField bankCodeField;
    private JTextField accountBankNameField;
    private JTextField websiteField;

    private JTextArea commentsField;

    private JCurrencyField startBalanceField;
    private JCurrencyField adjustmentField;
    private JComboBox<CurrencyType> currencyChoice;
    private CurrencyModel currencyModel;

    private AccountSelector defaultCategoryChoice;
    private AccountSelector defaultFeeCategoryChoice;
    private JCheckBox isInactiveCheckbox;

    private CurrencyTable currencyTable;
    
    /**
     * decimalChar comes from the user's preferences, and groupingChar is derived from it; both are
     * passed to the two currency fields.
     */
    private char decimalChar;
    private char groupingChar;
    private JDateField startDateField;

	private JCheckBox hideIfZeroCheckbox;
	private JCheckBox includeInNetWorthCheckbox;
	private final CheckNumSettingsField checkNumField;

	public InvestmentAccountInfoPanel( Account accountToEdit, 
		       						   PelnoviaGUI mdGUI,
		       						   boolean isCreatingAccount ) {
		super(mdGUI, accountToEdit, isCreatingAccount);
		account            = accountToEdit;
		AccountBook book   = account.getBook();
        currencyTable      = book.getCurrencies();
        decimalChar        = mdGUI.getMain().getPreferences().getDecimalChar();
        // The grouping separator is always the other of '.' and ','; for example, a decimal ','
        // gives '.', and a decimal '.' (or any other character) gives ','.
        groupingChar       = decimalChar == ',' ? '.' : ',';
		
        int dtCreated = account.getCreationDateInt();
        // A creation date of 0 is treated as unset, and the start date then falls back to the
        // first day of the current year.
        if(dtCreated==0) {
        	dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
        }

		startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
		startDateField.setDateInt(dtCreated);
	
		accountNameField   = new JTextField( account.getAccountName(), 
		        							 15 );

		commentsField      = new JTextArea( 3, 20 );
		commentsField.setText( account.getComment() );
		commentsField.setWrapStyleWord(true);
		commentsField.setLineWrap(true);

		accountNumberField = new JTextField( account.getInvestAccountNumber(), 15 );
		
        bankCodeField      = new JTextField( account.getBankCode(),        15 );
        accountBankNameField = new JTextField( account.getInstitutionName(), 15 );
		websiteField       = new JTextField( account.getParameter("account_url", "https://"), 50 );

        isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());
        hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());
		includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs, account.getIncludeInNetWorth());

        // make a category choice for the default category
        AcctFilter categoryFilter = new AcctFilter() {
				public String format(Account acct) {
					return acct.getFullAccountName();
				}
				// Both category selectors share this filter, which accepts only income and expense
				// accounts, rejects null, and excludes this account and everything below it.
				public boolean matches(Account acct) {
					if(acct==null) return false;
					// ensure that the category being selected isn't this account or a descendant
					if(acct.isDescendantOf(account)) return false;
					boolean include;
					switch(acct.getAccountType()) {
					case EXPENSE:
					case INCOME:
						include = true;
						break;
					default:
						include = false;
						break;
					}
					return include;
				}
        };
        Account defaultCategory = AccountUtil.getDefaultCategoryForAcct(account);
        defaultCategoryChoice = new AccountSelector(  mdGUI,
				        									book.getRootAccount(),
				        									categoryFilter,
				        									defaultCategory);
        defaultCategoryChoice.selectDefaultAccount();


        Account defaultFeeCategory = account.getDefaultFeeCategory();
        // With no fee category of its own, the fee selector starts on the same account as the
        // default category.
        if(defaultFeeCategory==null) {
        	defaultFeeCategory = defaultCategory;
        }
        defaultFeeCategoryChoice = new AccountSelector(  mdGUI,
        												 book,
        												 categoryFilter,
        												 defaultFeeCategory);
        defaultFeeCategoryChoice.selectDefaultAccount();

        // set up the currency choice
        currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
        currencyChoice = new JComboBox<CurrencyType>(currencyModel);
        // The account's currency is selected before the amount fields are built, because both
        // fields take their initial currency from this selection.
        currencyModel.setSelectedItem(account.getCurrencyType());
        
        // A new account can always pick its currency; an existing one can do so only while no
        // transaction refers to it.
        if ( !isCreatingAccount() ) {
            // check if the account has transactions linked to it
            TransactionSet transactionSet = book.getTransactionSet();
            if ( transactionSet.hasTxnsForAccount( account ) ) {
                // can't change the currency!
                currencyChoice.setEnabled( false );
            }
            else {
                currencyChoice.setEnabled( true );
            }
        }
        else {
            currencyChoice.setEnabled( true );
        }

        startBalanceField = new JCurrencyField( (CurrencyType)currencyModel.getSelectedItem(), 
        										currencyTable, 
        										decimalChar, 
        										groupingChar);
        // The field shows the unadjusted start balance and the adjustment field shows the
        // adjustment on its own; saveEdits writes the two back separately.
        startBalanceField.setValue( account.getUserUnadjustedStartBalance() );
        startBalanceField.updatePreferences(mdGUI.getPreferences());        
        adjustmentField = new JCurrencyField( (CurrencyType)currencyModel.getSelectedItem(), 
        									  currencyTable, 
        									  decimalChar, 
        									  groupingChar);
        adjustmentField.setValue( account.getBalanceAdjustment() );
        adjustmentField.updatePreferences(mdGUI.getPreferences());
        
        int currentY       = 0;
        
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number"), accountNumberField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ofx_bank_id"), bankCodeField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "start_bal"), startBalanceField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "balance_adjustment"), adjustmentField));
        // The currency row appears only when multi-currency is enabled, but the combo still exists
        // either way and saveEdits always reads it.
        if( mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled() ) {
        	fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
        }
       // The final checkNumField is assigned inside this add call, and saveEdits later calls its
       // saveSettings.
       fields.add(checkNumField = createCheckNumberField());
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_fee_category"), defaultFeeCategoryChoice));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField)));
        // fillHeight applies to the last row added, so this line must stay directly after the
        // comments row is added.
        fields.get(fields.size()-1).fillHeight = true;
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url"), websiteField));
        fields.add(new LabeledField(null, hideIfZeroCheckbox));
        fields.add(new LabeledField(null, isInactiveCheckbox));
        fields.add(new LabeledField(null, includeInNetWorthCheckbox));
        
        reloadFields();

        // The listener is attached only now; if it fired during the setSelectedItem call above,
        // updateCurrencySetting would run before the amount fields exist.
        currencyChoice.addItemListener(this);

        setSize( getPreferredSize() );
    }

	public void requestFocus() {
	    accountNameField.requestFocus();
	}

	public boolean saveEdits() {

        // set the currency!
        try {
            // The currency is set before anything else, so if setCurrencyType throws, no other
            // field has been written yet and false is returned.
            account.setCurrencyType( (CurrencyType)currencyChoice.getSelectedItem() );
        }
        catch ( Exception e ) {
            mdGUI.showErrorMessage( mdGUI.getStr("chg_curr_msg1") );
            return false;
        }

        // update other fields
        account.setAccountName(accountNameField.getText());
        account.setInvestAccountNumber(accountNumberField.getText());
        account.setBankCode(bankCodeField.getText());
        account.setInstitutionName(accountBankNameField.getText());
        account.setStartBalance(startBalanceField.getValue());
        account.setBalanceAdjustment(adjustmentField.getValue());
        account.setAccountIsInactive(isInactiveCheckbox.isSelected());
        account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
        // The net-worth flag is stored as true only when the box is ticked and the account is also
        // eligible.
        account.setIncludeInNetWorth(account.isAccountNetWorthEligible() && includeInNetWorthCheckbox.isSelected());
        account.setCreationDateInt(startDateField.getDateInt());
        account.setComment(commentsField.getText());
        account.setParameter("account_url", websiteField.getText());
        // The account is placed directly under the root account, and that parent's children are
        // re-sorted at the end so a changed name falls into order.
        account.setParentAccount(account.getRootAccount());
        account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
        account.setDefaultFeeCategory(defaultFeeCategoryChoice.getSelectedAccount());
        checkNumField.saveSettings();
        
        account.getParentAccount().sortAccounts();

        return true;
    }

    private void updateCurrencySetting() {
    	CurrencyType curr = (CurrencyType)currencyChoice.getSelectedItem();
    	// A null selection changes nothing; otherwise both amount fields switch to the chosen
    	// currency.
    	if(curr==null) {
    		return;
    	}
    	startBalanceField.setCurrencyType(curr);
    	adjustmentField.setCurrencyType(curr);
    }

    public void itemStateChanged(ItemEvent evt) {
        if ( evt.getSource() == currencyChoice ) {
            updateCurrencySetting();
        }
    }

    /**
     * The panel only forwards this call to its two selectors.
     */
    public void goneAway() {
        defaultCategoryChoice.goneAway();
        defaultFeeCategoryChoice.goneAway();
    }


}
