/*
 * Builds the editor panel for one loan account. The constructor copies the account's values into
 * text, rate, currency, combo-box and account-selector controls and adds them to the inherited
 * field list. It registers listeners only after that, then runs calculatePayment once. Afterwards,
 * changes to principal, APR, points, escrow, payments per year, number of payments or the payment
 * radio buttons rerun calculatePayment, which fills the read-only calculated payment field. A
 * currency change rebinds the four amount fields to the new currency. saveEdits writes every
 * control back to the account and may open a modal transfer window and a reminder window along the
 * way.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Info window specific to a Loan Account.
 */
public class LoanAccountInfoPanel
  extends AccountInfoPanel
  implements ChangeListener, ItemListener, FocusListener, ActionListener {
  
  /**
   * The loan being edited; the panel reads it in the constructor and writes to it only in
   * saveEdits.
   */
  private LoanAccount         account;
  private JTextField          accountNameField;
  private JTextArea           commentsField;

  private JCurrencyField      startBalanceField;
  private JRateField          aprField;
  private JRateField          pointsField;
  /**
   * Items are the PMTS_PER_YEAR values as strings, so selection and parsing both go through
   * String.valueOf and Integer.parseInt.
   */
  private JComboBox            paymentsPerYearChoice;
  /**
   * Editable list of the strings "1" to "480"; a typed value outside that range is still accepted
   * and read by getNumPmts.
   */
  private JComboBox            numPaymentsChoice;
  private JCurrencyField      escrowPaymentField;
  
  private JRadioButton        specifyPmtButton;
  private JRadioButton        calculatePmtButton;
  /**
   * Holds the user-entered payment; enabled only while specifyPmtButton is selected.
   */
  private JCurrencyField      specifyPmtField;
  /**
   * Read-only; only calculatePayment writes to it, and saveEdits stores its last shown value when
   * calculatePmtButton is selected.
   */
  private JCurrencyField      calculatePmtField;
  
  private AccountSelector     parentAccountChoice;
  private AccountSelector     interestAccountChoice;
  private AccountSelector     escrowAccountChoice;
  private JCheckBox           isInactiveCheckbox;
  
  private UserPreferences prefs;
  private CurrencyModel   currencyModel;
  private JComboBox       currencyChoice;
  private CurrencyTable   currencyTable;
  
  /**
   * Payment frequencies offered in paymentsPerYearChoice; calculatePayment divides the APR by the
   * chosen entry, so none may be zero.
   */
  private static final int PMTS_PER_YEAR[] = {
    1, 2, 3, 4, 6, 12, 24, 26, 52
  };

  private CurrencyType currencyType;
  /**
   * Taken from the preferences and passed to every currency and rate field, and to the
   * number-of-payments parser.
   */
  private char         decimalChar;
  private char         groupingChar;
  private JDateField   startDateField;

  public LoanAccountInfoPanel(LoanAccount account_to_edit, PelnoviaGUI mdgui) {
    super(mdgui, account_to_edit);
    
    RootAccount root_account = account_to_edit.getRootAccount();
    this.account = account_to_edit;
    this.currencyTable = root_account.getCurrencyTable();
    
    // Read the decimal and grouping characters from the preferences
    this.prefs = mdgui.getPreferences();
    this.decimalChar = this.prefs.getDecimalChar();
    // The grouping character is the opposite of the decimal one: a ',' decimal gives '.', and any
    // other decimal character gives ','.
    this.groupingChar = decimalChar == ',' ? '.' : ',';

    this.accountNameField = new JTextField(this.account.getAccountName(), 15);
    
    // create control for account creation date
    int creationDateInt = this.account.getCreationDateInt();
    this.startDateField = new JDateField(this.prefs.getShortDateFormatter());
    // A stored creation date of 0 counts as unset, and the field then shows today's stripped date
    // instead.
    this.startDateField.setDateInt(creationDateInt==0?Util.getStrippedDateInt():creationDateInt);

    this.commentsField = new JTextArea(3, 20);
    this.commentsField.setText(this.account.getComment());

    this.parentAccountChoice = new AccountSelector(mdgui, root_account, new AcctFilter() {
      public String format(Account acct) {
        // The root is shown by its short name and every other account by its full path name.
        if(acct instanceof RootAccount) {
          return acct.getAccountName();
        }
        else {
          return acct.getFullAccountName();
        }
      }
      public boolean matches(Account acct) {
        if(acct == null) {
          return false;
        }
        // An account cannot be a child of itself or of its descendants
        if(acct.isDescendantOf(LoanAccountInfoPanel.this.account)) {
          return false;
        }
        // Besides the descendant check, only root and loan accounts qualify as parents.
        switch(acct.getAccountType()) {
        case Account.ACCOUNT_TYPE_ROOT:
        case Account.ACCOUNT_TYPE_LOAN:
          return true;
        default:
          return false;
        }
      }
    }, root_account);
    this.parentAccountChoice.setTypeable(false);
    this.parentAccountChoice.setNullSelectionAllowed(false);
    
    // Lists only expense accounts; AccountUtil's default category for this loan is the fallback
    // selection.
    this.interestAccountChoice = new AccountSelector(mdgui, root_account, new AcctFilter() {
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
      public boolean matches(Account acct) {
        if(acct == null) {
          return false;
        }
        switch(acct.getAccountType()) {
        case Account.ACCOUNT_TYPE_EXPENSE:
          return true;
        default:
          return false;
        }
      }
    }, AccountUtil.getDefaultCategoryForAcct(this.account));
    this.interestAccountChoice.setTypeable(false);
    Account intAcct = this.account.getInterestAccount();
    // A loan with no interest account yet starts on the default category rather than on an empty
    // choice.
    if (intAcct == null) {
      this.interestAccountChoice.selectDefaultAccount();
    }
    else {
      this.interestAccountChoice.setSelectedAccount(intAcct);
    }
    
    // Escrow can go to a bank, asset or expense account and uses the same default category as the
    // interest selector.
    this.escrowAccountChoice = new AccountSelector(mdgui, root_account, new AcctFilter() {
      public String format(Account acct) {
        return acct.getFullAccountName();
      }
      public boolean matches(Account acct) {
        if(acct == null) {
          return false;
        }
        switch(acct.getAccountType()) {
        case Account.ACCOUNT_TYPE_BANK:
        case Account.ACCOUNT_TYPE_ASSET:
        case Account.ACCOUNT_TYPE_EXPENSE:
          return true;
        default:
          return false;
        }
      }
    }, AccountUtil.getDefaultCategoryForAcct(this.account));
    this.escrowAccountChoice.setTypeable(false);
    Account escAcct = this.account.getEscrowAccount();
    if (escAcct == null) {
      this.escrowAccountChoice.selectDefaultAccount();
    }
    else {
      this.escrowAccountChoice.setSelectedAccount(escAcct);
    }
    
    this.isInactiveCheckbox = new JCheckBox(mdgui.getStr("account_is_inactive"), this.account.getAccountIsInactive());

    // Set up the currency types
    this.currencyModel = new CurrencyModel(currencyTable, 0);
    this.currencyChoice = new JComboBox(this.currencyModel);
    this.currencyChoice.setSelectedItem(this.account.getCurrencyType());
    // Currency is locked once the account has a number (>= 0) and the transaction set holds
    // transactions for it; saveEdits writes the currency back only while this combo is enabled.
    if (account_to_edit.getAccountNum() >= 0 &&
        this.account.getRootAccount().getTransactionSet().hasTxnsForAccount(this.account)) {
      this.currencyChoice.setEnabled(false);
    }
    else {
      this.currencyChoice.setEnabled(true);
    }

    // Initialize the fields
    this.startBalanceField = new JCurrencyField(this.account.getCurrencyType(), this.currencyTable, this.decimalChar, this.groupingChar);
    // The principal field takes the account's own currency, while the other amount fields take the
    // currency model's selected item.
    this.startBalanceField.setValue(this.account.getInitialPrincipal());
    this.startBalanceField.setAllowQuickDecimal(true);
    this.startBalanceField.updatePreferences(prefs);

    this.aprField = new JRateField(12, decimalChar);
    this.aprField.setValue(this.account.getInterestRate());

    this.pointsField = new JRateField(7, decimalChar);
    this.pointsField.setValue(this.account.getPoints());

    this.escrowPaymentField = new JCurrencyField((CurrencyType)this.currencyModel.getSelectedItem(), this.currencyTable, this.decimalChar, this.groupingChar);
    this.escrowPaymentField.setValue(this.account.getEscrowPayment());
    // A stored escrow payment is hidden as 0 when the escrow flag is off; saveEdits later derives
    // the flag from whether this amount is nonzero.
    if (!this.account.getEscrow()) {
      this.escrowPaymentField.setValue(0L);
    }
    this.escrowPaymentField.setAllowQuickDecimal(true);
    this.escrowPaymentField.updatePreferences(prefs);

    // The stored calcPmt flag picks the selected radio button and the enabled payment field; only
    // that field is filled with the stored payment, and the other starts empty.
    boolean calcPmt = this.account.getCalcPmt();
    this.specifyPmtButton = new JRadioButton(UiUtil.getLabelText(mdgui, "specify_pmt"), !calcPmt);
    this.calculatePmtButton = new JRadioButton(UiUtil.getLabelText(mdgui, "calculate_pmt"), calcPmt);
    ButtonGroup pmtButtonGroup = new ButtonGroup();
    pmtButtonGroup.add(specifyPmtButton);
    pmtButtonGroup.add(calculatePmtButton);

    this.specifyPmtField = new JCurrencyField((CurrencyType)this.currencyModel.getSelectedItem(), this.currencyTable, this.decimalChar, this.groupingChar);
    this.specifyPmtField.setEnabled(!calcPmt);
    if (!calcPmt) {
      this.specifyPmtField.setValue(this.account.getMonthlyPayment());
    }
    this.specifyPmtField.setAllowQuickDecimal(true);
    this.specifyPmtField.updatePreferences(prefs);

    this.calculatePmtField = new JCurrencyField((CurrencyType)this.currencyModel.getSelectedItem(), this.currencyTable, this.decimalChar, this.groupingChar);
    this.calculatePmtField.setEnabled(calcPmt);
    if (calcPmt) {
      this.calculatePmtField.setValue(this.account.getMonthlyPayment());
    }
    // Not editable, so the user cannot type here even when it is enabled.
    this.calculatePmtField.setEditable(false);
    this.calculatePmtField.setAllowQuickDecimal(true);
    this.calculatePmtField.updatePreferences(prefs);

    this.paymentsPerYearChoice = new JComboBox();
    for(int i = 0; i < PMTS_PER_YEAR.length; i++) {
      this.paymentsPerYearChoice.addItem(String.valueOf(PMTS_PER_YEAR[i]));
    }
    // On this non-editable combo, a stored frequency missing from PMTS_PER_YEAR leaves the first
    // entry ("1") selected, because Swing ignores setSelectedItem for items not in the list.
    this.paymentsPerYearChoice.setSelectedItem(String.valueOf(this.account.getPaymentsPerYear()));
    
    // By default the choice list contains 1 to 480.
    final int			MAX_NUM_PAYMENTS = 480;
    String[]			numPaymentsVals = new String[MAX_NUM_PAYMENTS];
    for (int i = 0; i < MAX_NUM_PAYMENTS; i++) {
      numPaymentsVals[i] = String.valueOf(i+1);
    }
    this.numPaymentsChoice = new JComboBox(numPaymentsVals);
    // Being editable lets the user type a count above 480, such as "600"; the value is parsed
    // leniently in getNumPmts.
    this.numPaymentsChoice.setEditable(true);
    this.numPaymentsChoice.setSelectedItem(String.valueOf(this.account.getNumPayments()));

    this.parentAccountChoice.setSelectedAccount(account_to_edit.getParentAccount());
    
    // Set up the list of fields to display
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "account_name"), this.accountNameField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "loan_principal"), this.startBalanceField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "apr"), this.aprField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "loan_pts"), this.pointsField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "pmts_per_year"), this.paymentsPerYearChoice));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "num_payments"), this.numPaymentsChoice));
    // The currency row is shown only with multi-currency enabled, but the combo is still built,
    // and saveEdits still applies its selection whenever it is enabled.
    if(mdgui.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "currency_type"), this.currencyChoice));
    }
    
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "int_acct"), this.interestAccountChoice));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "escrow_pmt"), this.escrowPaymentField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "escrow_acct"), this.escrowAccountChoice));
    this.fields.add(new LabeledField(this.specifyPmtButton, this.specifyPmtField));
    this.fields.add(new LabeledField(this.calculatePmtButton, this.calculatePmtField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "is_child_of"), this.parentAccountChoice));
    this.fields.add(new LabeledField(null, this.isInactiveCheckbox));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdgui, "report_begindate"), this.startDateField));
    LabeledField comments;
    this.fields.add(comments = new LabeledField(UiUtil.getLabelText(mdgui, "sec_comments"), new JScrollPane(this.commentsField)));
    comments.fillHeight = true;

    reloadFields();

    // Register event listeners with some of the fields
    this.specifyPmtButton.addChangeListener(this);
    this.calculatePmtButton.addChangeListener(this);
    this.currencyChoice.addItemListener(this);
    this.startBalanceField.addFocusListener(this);
    this.aprField.addFocusListener(this);
    this.pointsField.addFocusListener(this);
    this.escrowPaymentField.addFocusListener(this);
    // currencyChoice has both an item listener and an action listener, so one change can run
    // updateCurrencySetting twice; the method only reassigns the same currency, so repeating it
    // has no further effect.
    this.currencyChoice.addActionListener(this);
    this.paymentsPerYearChoice.addActionListener(this);
    this.numPaymentsChoice.addActionListener(this);
    
    // Fills the calculated field from the initial values, because no listener has fired yet.
    calculatePayment();  // Initialize the control
  }

  public void requestFocus() {
    // Sends focus to the name field so that field is the first one the user edits.
    this.accountNameField.requestFocus();
  }

  /**
   * Event handler for the payment buttons. When specifyPmtButton
   * is selected, specifyPmtField is enabled; otherwise
   * calculatePmtField is enabled. The payment is then recalculated.
   */
  private void pmtButtonChanged() {
    // Change events also fire for pressed, armed and rollover changes, not only for selection, so
    // this re-derives both fields' enabled state from the current selection each time.
    boolean specifyPmt = specifyPmtButton.isSelected();
    specifyPmtField.setEnabled(specifyPmt);
    calculatePmtField.setEnabled(!specifyPmt);
    calculatePayment();
  }

  public boolean saveEdits() {
    // Form the linked transfer transaction, adding points to starting principal.
    long principalAmt = this.startBalanceField.parseValue();
    double adjustedPoints = this.pointsField.getValue() / 100;
    long pointsAmt = Math.round((double)(principalAmt) * adjustedPoints);
    long loanAmt = principalAmt + pointsAmt;
    AbstractTxn initialXfr = this.account.getInitialTransfer();
    if (initialXfr != null) {
      // if existing initial transfer and amount has changed
      if (-initialXfr.getValue() != principalAmt) {
        // update total txn amount
        if (initialXfr instanceof SplitTxn) {
          SplitTxn split = (SplitTxn) initialXfr;
          long amount = principalAmt;
          // The parent side is converted by the split's rate, for example amount 100000 at rate
          // 2.0 gives parentAmount 50000; both sides are then set negative.
          long parentAmount = Math.round( 
            (double)amount / Util.safeRate(split.getRate()));
          split.setAmount(-amount, -parentAmount);
          account.setInitialTransfer(initialXfr);
        } else {
          // don't know how to update this type of transfer txn
          return false;
        }
      }
      // The transfer carries the principal, so the start balance holds only the negated points,
      // for example -1500.
      account.setStartBalance(-pointsAmt);
    } else {  // no existing initial transfer
      // The question is skipped entirely when principal is 0, because the && short-circuits.
      if (principalAmt != 0 && mdGUI.askQuestion(mdGUI.getStr("create_init_tfr"))) {
        TransferWindow tw = new TransferWindow(mdGUI, null, account, principalAmt);
        tw.setVisible(true);
        // WARNING! blocks until user closes
        if (tw.wasCanceled()) {
          return false;  // user cancelled
        }
        // A window that was not cancelled but produced no transaction also aborts the save before
        // anything is written.
        initialXfr = tw.getTransferTxn();
        if (initialXfr == null) {
          return false;  // initialXfr never created
        }
        account.setStartBalance(-pointsAmt);
        account.setInitialTransfer(initialXfr);
      } else {
        // With no transfer, the start balance carries the whole debt, so 100000 principal and 1500
        // points give -101500.
        account.setStartBalance(-(principalAmt+pointsAmt));
      }
    }
    account.setInitialPrincipal(principalAmt);

    // A failed currency change only shows a message; the rest of the save continues and the method
    // still returns true.
    try {
      if(this.currencyChoice.isEnabled()) {
        this.account.setCurrencyType((CurrencyType)this.currencyChoice.getSelectedItem());
      }
    }
    catch(Exception ex) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
    }
    this.account.setAccountName(this.accountNameField.getText());
    this.account.setComment(this.commentsField.getText());
    this.account.setInterestRate(this.aprField.getValue());
    this.account.setPoints(this.pointsField.getValue());
    this.account.setPaymentsPerYear(getPmtsPerYear());
    this.account.setNumPayments(getNumPmts());
    this.account.setInterestAccount(this.interestAccountChoice.getSelectedAccount());

    // The creation date is taken from the date field's Date as epoch milliseconds.
    this.account.setCreationDate(startDateField.getDate().getTime());
    
    // Escrow is enabled exactly when the amount is nonzero, so entering 0 turns escrow off.
    long escrowAmt = this.escrowPaymentField.getValue();
    this.account.setEscrow(escrowAmt != 0);
    this.account.setEscrowPayment(escrowAmt);
    this.account.setEscrowAccount(this.escrowAccountChoice.getSelectedAccount());

    // If calculate is selected, write the calculated amount using true
    if (specifyPmtButton.isSelected()) {
      this.account.setMonthlyPayment(specifyPmtField.getValue());
      this.account.setCalcPmt( false);
    }
    else {
      // The value stored is whatever calculatePayment last displayed; nothing is recalculated
      // here.
      this.account.setMonthlyPayment(calculatePmtField.getValue());
      this.account.setCalcPmt( true);
    }

    this.account.setParentAccount(this.parentAccountChoice.getSelectedAccount());
    this.account.setAccountIsInactive(this.isInactiveCheckbox.isSelected());
    // The new parent is re-sorted so that a renamed or moved account takes its place among its
    // siblings.
    this.account.getParentAccount().sortAccounts();
    // While the account has no reminder, this question is asked on every save, including after the
    // user has declined it before.
    if(account.getReminder()==false) {
      boolean createReminder = mdGUI.askQuestion(mdGUI.getStr("create_loan_rem"));
      if(createReminder) {
        // create new ParentTxn
        ParentTxn txn = new ParentTxn(0, 0, 0L, "", null, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
        // create new Reminder; ids of -1 so that a new reminder is created
        TransactionReminder newReminder = new TransactionReminder(-1L,"", Util.getStrippedDate(), 0L, -1L, null, 0, null, 0, false, txn);
        // The reminder window is opened and shown, and the method then returns true without
        // checking what the user did in it.
        LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(mdGUI, null, newReminder, account.getRootAccount(), account);
        riw.setVisible(true);
      }
    }
    return true;
  }
  
  /*
   * Used to handle input errors.
   */
  private void inputError() {
    // Shows the localized input-error message in a dialog that has no parent component.
    JOptionPane.showMessageDialog(null, this.mdGUI.getStr("input_error"));
  }
  
  /**
   * Rebinds the four amount fields to the chosen currency without changing their stored values or
   * recalculating the payment.
   */
  private void updateCurrencySetting() {
    // Update the currency types
    this.startBalanceField.setCurrencyType((CurrencyType)this.currencyChoice.getSelectedItem());
    this.specifyPmtField.setCurrencyType((CurrencyType)this.currencyChoice.getSelectedItem());
    this.calculatePmtField.setCurrencyType((CurrencyType)this.currencyChoice.getSelectedItem());
    this.escrowPaymentField.setCurrencyType((CurrencyType)this.currencyChoice.getSelectedItem());
  }

  public void focusGained(FocusEvent evt) {
  }
  
  /**
   * Leaving any of the four amount or rate inputs recomputes the payment; focus events from other
   * components are ignored.
   */
  public void focusLost(FocusEvent evt) {
    Object src = evt.getSource();
    if (src == this.aprField) {
      calculatePayment();
    }
    else if (src == this.startBalanceField) {
      calculatePayment();
    }
    else if (src == this.pointsField) {
      calculatePayment();
    }
    else if (src == this.escrowPaymentField) {
      calculatePayment();
    }
  }
  
  /**
   * Currency selection rebinds the amount fields, while either payment-count combo triggers a
   * recalculation.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == this.currencyChoice) {
      updateCurrencySetting();
    }
    else if (src == this.paymentsPerYearChoice) {
      calculatePayment();
    }
    else if (src == this.numPaymentsChoice) {
      calculatePayment();
    }
  }

  /**
   * Reacts only to currencyChoice, which is the only component this panel registers as an item
   * source.
   */
  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() == this.currencyChoice) {
      updateCurrencySetting();
    }
  }

  /**
   * Either payment radio button can fire this event; both are handled the same way.
   */
  public void stateChanged(ChangeEvent evt) {
    pmtButtonChanged();
  }

  /**
   * Handle the errors associated with reading the payments per year.
   */
  private int getPmtsPerYear() {
    // Falls back to 1 when the selection cannot be parsed, for example a null selection that
    // becomes the string "null", so calculatePayment never divides the rate by zero.
    int paymentsPerYear = 1;
    
    try {
      paymentsPerYear = Integer.parseInt(String.valueOf(this.paymentsPerYearChoice.getSelectedItem()));
    }
    catch(Exception ex) {
      System.err.println("Invalid number of payments per year: " + this.paymentsPerYearChoice.getSelectedItem());
    }
    
    return paymentsPerYear;
  }
  
  /**
   * Handle the errors assocaited with reading the number of payments.
   */
  private int getNumPmts() {
    int numPayments = 1;
    
    try {
      String numPmtsStr = String.valueOf(this.numPaymentsChoice.getSelectedItem());
      // The entry is passed through StringUtils.stripNonNumbers with the decimal character before
      // parsing; a parse failure leaves the default of 1.
      numPayments = Integer.parseInt(StringUtils.stripNonNumbers(numPmtsStr, this.decimalChar));
    }
    catch(Exception ex) {
      System.err.println("Invalid number of payments: " + this.numPaymentsChoice.getSelectedItem() + "; reason: " + ex);
    }

    // Zero or negative counts become 1, because calculatePayment divides by this count on zero-APR
    // loans.
    if(numPayments <= 0) {
      numPayments = 1;
    }
    
    return numPayments;
  }
   
  /**
   * Calculate the monthly payment based on the users inputs.
   */
  public void calculatePayment() {
    int    pmtsPerYear = getPmtsPerYear(); // Payments Per Year
    int    numPmts = getNumPmts(); // Total Payments

    double apr = this.aprField.getValue(); // actual APR user enters.
    double points = this.pointsField.getValue(); // actual points user enters.
    // The escrow amount is added on top of principal and interest in both branches below.
    long   escrow = this.escrowPaymentField.parseValue(); // Escrow amount the user enters.
    long   amtBorrowed = this.startBalanceField.parseValue(); // amount the user borrowed.
    double adjustedPoints = points / 100; // Points adjusted as needed
    // Points are added to the financed amount; 100000 borrowed with 2 points becomes 102000.
    long totalAmtBorrowed = amtBorrowed + Math.round(amtBorrowed * adjustedPoints); // Let the user pay points.
    
    // Special case: 0 interest loan. Divide the amount borrowed plus points by the number of
    // payments and add escrow.
    if(apr == 0) {
      // With no interest, the division is rounded up so the payments cover the total: 100000 over
      // 3 payments gives 33333.33, ceil 33334, plus escrow.
      this.calculatePmtField.setValue((long)Math.ceil(((double)totalAmtBorrowed / (double)numPmts)) + escrow);
      return;
    }

    // Convert the values to rates
    double adjustedRate = apr / 100; // APR adjusted as needed
    
    // The period rate is the APR divided by payments per year, so 6% paid 12 times a year gives
    // 0.005.
    double monthlyRate = adjustedRate / pmtsPerYear; // effective rate.
    
    // Monthly Payment: P[ i(1 + i)n / ((1 + i)n - 1 ) ]
    long monthlyPandI = Math.round(Math.ceil(totalAmtBorrowed * (monthlyRate * Math.pow((1 + monthlyRate), numPmts) / (Math.pow((1 + monthlyRate), numPmts) - 1)))); 
    
    this.calculatePmtField.setValue(monthlyPandI + escrow);
  }

  /**
   * Does nothing here; the panel releases nothing and keeps its listeners attached.
   */
  public void goneAway() {
  }

}
