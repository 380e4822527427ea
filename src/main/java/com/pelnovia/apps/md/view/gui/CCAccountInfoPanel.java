/*
 * Builds the edit form for a credit card account and writes the form back to that account. The
 * constructor copies each account value into a Swing control, adds the controls to the inherited
 * fields list and then calls reloadFields. saveEdits copies the controls back, setting the
 * currency first and stopping if that fails. While the form is open, changing the currency combo
 * box switches the currency of the start balance field through itemStateChanged. goneAway releases
 * the two account selectors.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemListener;

/**
 * Acts as an ItemListener only for the currency combo box, which is the one control it is
 * registered on.
 */
public class CCAccountInfoPanel extends AccountInfoPanel implements ItemListener {

    private CreditCardAccount account;
    private javax.swing.JTextField accountNameField, cardNumberField, accountBankNameField, websiteField;
    private javax.swing.JTextArea commentsField;
    private JRateField rateField;
    private JCurrencyField startBalanceField;
    private AccountSelector parentAccountChoice, defaultCategoryChoice;
    private javax.swing.JComboBox expirMonthChoice, expirYearChoice, currencyChoice;
    private javax.swing.JCheckBox isInactiveCheckbox, hideIfZeroCheckbox;
    private CurrencyModel currencyModel;
    private CurrencyTable currencyTable;
    /**
     * dec comes from the user preferences, and otherDec is the other common separator: ',' gives
     * '.', and any other character gives ','.
     */
    private char dec, otherDec;
    private JDateField startDateField;

    public CCAccountInfoPanel(CreditCardAccount accountToEdit, PelnoviaGUI mdGUI) {
        super(mdGUI,accountToEdit);
        account = accountToEdit;
        RootAccount root = account.getRootAccount();
        currencyTable = root.getCurrencyTable();
        dec = mdGUI.getMain().getPreferences().getDecimalChar();
        otherDec = (dec == ',') ? '.' : ',';
        // A creation date of 0 means none is stored, so the start date field shows today's date
        // with the time removed.
        long cd = account.getCreationDate();
        if (cd == 0)
            cd = Util.stripTimeFromDate(System.currentTimeMillis());
        startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
        startDateField.setDate(new java.util.Date(cd));

        setLayout(new java.awt.GridBagLayout());
        accountNameField = new javax.swing.JTextField(account.getAccountName(), 15);
        commentsField = new javax.swing.JTextArea(3, 20);
        commentsField.setText(account.getComment());
        cardNumberField = new javax.swing.JTextField(account.getCardNumber(), 15);
        rateField = new JRateField(dec);
        rateField.setValue(account.getAPRPercent());
        accountBankNameField = new javax.swing.JTextField(account.getBankName(), 15);
        websiteField = new javax.swing.JTextField(account.getParameter("account_url", "https://"), 50);
        isInactiveCheckbox = new javax.swing.JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());
        hideIfZeroCheckbox = new javax.swing.JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());
        // Only expense and income accounts can be a default category. Null is rejected, and so
        // is anything isDescendantOf reports for this account.
        defaultCategoryChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
            public String format(Account acct) {
                return acct.getFullAccountName();
            }

            public boolean matches(Account acct) {
                if (acct == null)
                    return false;
                if (acct.isDescendantOf(account))
                    return false;
                switch (acct.getAccountType()) {
                    case Account.ACCOUNT_TYPE_EXPENSE:
                    case Account.ACCOUNT_TYPE_INCOME:
                        return true;
                    default:
                        return false;
                }
            }
        }, AccountUtil.getDefaultCategoryForAcct(account));
        defaultCategoryChoice.setTypeable(false);
        parentAccountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
            public String format(Account acct) {
                // The root account is shown by its own name, and every other account by its full
                // name.
                if (acct instanceof RootAccount)
                    return acct.getAccountName();
                return acct.getFullAccountName();
            }

            // Only the root, credit card or liability accounts can be a parent, and null is
            // rejected along with anything isDescendantOf reports for this account.
            public boolean matches(Account acct) {
                if (acct == null)
                    return false;
                if (acct.isDescendantOf(account))
                    return false;
                switch (acct.getAccountType()) {
                    case Account.ACCOUNT_TYPE_ROOT:
                    case Account.ACCOUNT_TYPE_CREDIT_CARD:
                    case Account.ACCOUNT_TYPE_LIABILITY:
                        return true;
                    default:
                        return false;
                }
            }
        }, root);
        parentAccountChoice.setTypeable(false);
        {
            expirYearChoice = new javax.swing.JComboBox();
            // The year list is fixed at 2000 through 2050. A stored year outside that range
            // matches no entry, so the combo box keeps its first item, "2000", selected.
            for (int i = 2000; i <= 2050; i++) {
                expirYearChoice.addItem(String.valueOf(i));
            }
            expirYearChoice.setSelectedItem(String.valueOf(account.getCardExpirationYear()));
        }
        {
            expirMonthChoice = new javax.swing.JComboBox();
            for (int i = 1; i <= 12; i++) {
                expirMonthChoice.addItem(String.valueOf(i));
            }
            // The months are listed as the strings "1" to "12", so the stored month is matched by
            // its plain decimal string. A value outside that range leaves "1" selected.
            expirMonthChoice.setSelectedItem(String.valueOf(account.getCardExpirationMonth()));
        }   
                
        currencyModel = new CurrencyModel(currencyTable, 0);
        currencyChoice = new javax.swing.JComboBox(currencyModel);
        currencyModel.setSelectedItem(account.getCurrencyType());
        // The currency is locked only for an account that has a number of 0 or more and already
        // has transactions in the root's transaction set.
        if ( accountToEdit.getAccountNum() >= 0 && ((CreditCardAccount)account).getRootAccount().getTransactionSet().hasTxnsForAccount(account)) {
            currencyChoice.setEnabled(false);   // can't change the currency once the user has entered txns
        } else {
            currencyChoice.setEnabled(true);
        }

        startBalanceField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(), currencyTable, dec, otherDec);
        // The start balance is shown negated. For example, a stored user start balance of -5000
        // appears as 5000, and saveEdits negates it back before storing it.
        startBalanceField.setValue(-account.getUserStartBalance());
        // Applies the user preferences to the start balance field after it is built.
        startBalanceField.updatePreferences(mdGUI.getPreferences());
       
        // now set the parent
        Account parentAcct = accountToEdit.getParentAccount();
        if (parentAcct != null) {
            parentAccountChoice.setSelectedAccount(parentAcct);
        } else {
            parentAccountChoice.selectDefaultAccount();
        }
        Account defaultCategory = accountToEdit.getDefaultCategory();
        if (defaultCategory == null) {
            defaultCategoryChoice.selectDefaultAccount();
        } else {
            defaultCategoryChoice.setSelectedAccount(defaultCategory);
        }
        // The order of these adds is the order of the list that reloadFields receives.
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ccard_number"), cardNumberField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "apr"), rateField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "cc_start_bal"), startBalanceField));
        {
            javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.GridBagLayout());
            p.add(expirMonthChoice, GridC.getc(0, 0));
            p.add(new javax.swing.JLabel("/"), GridC.getc(1, 0));
            p.add(expirYearChoice, GridC.getc(2, 0));
            p.add(javax.swing.Box.createHorizontalStrut(0), GridC.getc(3, 0).wx(1));
            fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "cc_exp"), p));
        }
        // The currency row is added only when multi-currency is enabled. The combo box is still
        // built either way, and saveEdits always applies its selection.
        if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled())
            fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice));
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));
        fields.add(new LabeledField(null, hideIfZeroCheckbox));
        fields.add(new LabeledField(null, isInactiveCheckbox));
        LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI,"sec_comments"), new javax.swing.JScrollPane(commentsField));
        // Marks the comments row with fillHeight, unlike the other rows.
        comments.fillHeight = true;
        fields.add(comments);
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url"), websiteField));

        // The listener is added after the initial currency selection has been made. Setting up the
        // form therefore does not trigger updateCurrencySetting.
        reloadFields();
        currencyChoice.addItemListener(this);
        setSize(getPreferredSize());
    }

    /** Places the cursor in the appropriate field */
    public void requestFocus() {
        accountNameField.requestFocus();
    }

    /**
     * Tell the parent GUIView to make changes based on my form.
     *
     * @return false if something went wrong.
     */
    public boolean saveEdits() {
        // The currency is applied before any other field. If setCurrencyType throws, an error
        // message is shown and false is returned, and the account is left unchanged.
        try {
            account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
        } catch (Exception e) {
            mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
            return false;
        }

        account.setAccountName(accountNameField.getText());
        account.setCardNumber(cardNumberField.getText());
        account.setBankName(accountBankNameField.getText());
        account.setCreationDate(startDateField.getDate().getTime());
        account.setComment(commentsField.getText());
        account.setParameter("account_url", websiteField.getText());
        // A month or year that fails to parse is only logged to stderr. The account keeps its
        // previous value, and the save goes on and still returns true.
        try {
            account.setCardExpirationMonth(Integer.parseInt(String.valueOf(expirMonthChoice.getSelectedItem())));
        } catch (Exception e) {
            System.err.println("Error parsing expiration month: " + e);
        }
        try {
            account.setCardExpirationYear(Integer.parseInt(String.valueOf(expirYearChoice.getSelectedItem())));
        } catch (Exception e) {
            System.err.println("Error parsing expiration year: " + e);
        }

        // Undoes the negation used for display, so entering 5000 stores -5000.
        account.setUserStartBalance(-startBalanceField.getValue());
        account.setAccountIsInactive(isInactiveCheckbox.isSelected());
        account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
        account.setAPRPercent(rateField.getValue());
        // The parent is set before sortAccounts runs, so the sort applies to the account read back
        // from getParentAccount after the change.
        account.setParentAccount(parentAccountChoice.getSelectedAccount());
        account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
        account.getParentAccount().sortAccounts();

        return true;
    }

    /**
     * Makes the start balance field format and parse amounts in the currency now selected in the
     * combo box.
     */
    private void updateCurrencySetting() {
        startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt) {
        // Swing sends one item event for the deselected entry and one for the selected entry. Both
        // events run updateCurrencySetting, and both read the same current selection.
        if (evt.getSource() == currencyChoice) {
            updateCurrencySetting();
        }
    }

    /**
     * If we've opened any resources, clean them up here.
     */
    public void goneAway() {
        // Calls goneAway on both account selectors built in the constructor.
        parentAccountChoice.goneAway();
        defaultCategoryChoice.goneAway();
    }
}
