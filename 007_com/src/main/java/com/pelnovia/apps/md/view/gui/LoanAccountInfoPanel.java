/*
 * Builds and runs the editing form for a loan account: it loads the account's values into Swing
 * fields, registers them in the inherited fields list, and writes them back in saveEdits. Whenever
 * the rate, principal, points, escrow, payments per year or number of payments changes,
 * calculatePayment recomputes the periodic payment shown in a read-only field. saveEdits also sets
 * the starting balance from the principal and points, and may open a transfer window for the
 * initial loan transfer. It records in two fields whether that transfer must be resized, and
 * performPostSaveActions reads them afterwards. That step then resizes the transfer and updates or
 * offers to create the loan's payment reminder.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.LoanFields;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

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
 * Loan-account form that acts as its own listener for the payment radio buttons, the currency
 * combo, the focus of the amount and rate fields, and the two payment-count combos; each of these
 * paths ends in calculatePayment or updateCurrencySetting.
 */
public class LoanAccountInfoPanel
  extends AccountInfoPanel
  implements ChangeListener, ItemListener, FocusListener, ActionListener
{
  private Account account;
  private JTextField accountNameField;
  private JTextField accountBankNameField;
  private JTextField accountNumberField;
  private JTextField bankCodeField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private JCurrencyField adjustmentField;
  private JRateField aprField;
  private JRateField pointsField;
  private JComboBox paymentsPerYearChoice;
  private JComboBox numPaymentsChoice;
  private JCurrencyField escrowPaymentField;
  private JRadioButton specifyPmtButton;
  private JRadioButton calculatePmtButton;
  private JCurrencyField specifyPmtField;
  private JCurrencyField calculatePmtField;
  private AccountSelector parentAccountChoice;
  private AccountSelector interestAccountChoice;
  private AccountSelector escrowAccountChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox includeInNetWorthCheckbox;
  private UserPreferences prefs;
  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  private CurrencyTable currencyTable;
  /**
   * Payment frequencies offered in the payments-per-year combo; they are added as strings, so
   * selection and parsing go through String.valueOf and Integer.parseInt.
   */
  private static final int[] PMTS_PER_YEAR = { 1, 2, 3, 4, 6,
                                               12, 24, 26, 52 };
  private CurrencyType currencyType;
  private char decimalChar;
  private char otherSeparator;
  private JDateField startDateField;
  
  public LoanAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);

    AccountBook book;

    book = accountToEdit.getBook();

    account = accountToEdit;

    currencyTable = book.getCurrencies();

    prefs = mdGUI.getPreferences();

    decimalChar = prefs.getDecimalChar();
    // The grouping character is whichever of comma or period is not the decimal character, so a
    // ',' decimal gives '.' grouping and any other decimal gives ','.
    otherSeparator = ((decimalChar == ',') ? '.' : ',');

    accountNameField = new JTextField(account.getAccountName(), 15);
    accountBankNameField = new JTextField(account.getBankName(), 15);
    accountNumberField = new JTextField(account.getBankAccountNumber(), 15);
    bankCodeField = new JTextField(account.getBankCode(), 15);
    
    int dtCreated = account.getCreationDateInt();
    // A creation date of 0 is treated as unset, and the field falls back to
    // DateUtil.firstDayInYear applied to today's stripped date.
    if (dtCreated == 0) {
    	dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt()); 
    }
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt(dtCreated);

    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);

    parentAccountChoice = new AccountSelector(mdGUI,
      book.getRootAccount(),
      new AcctFilter() {
        public String format(Account acct) {
          if (acct.getAccountType() == Account.AccountType.ROOT) {
            return acct.getBook().getName();
          }
          return acct.getFullAccountName();
        }
        
        // Parents are limited to loan accounts and the root, skipping any account the filter
        // reports as a descendant of the one being edited, so the hierarchy cannot be made
        // circular through this choice.
        public boolean matches(Account acct) {
          if (acct == null) {
            return false;
          }
          if (acct.isDescendantOf(account)) {
            return false;
          }
          switch (acct.getAccountType()) {
            case LOAN:
            case ROOT:
              return true;

            default:
              return false;
          }
        }
      }, book.getRootAccount());
    parentAccountChoice.setTypeable(false);
    parentAccountChoice.setNullSelectionAllowed(false);

    interestAccountChoice = new AccountSelector(mdGUI,
      book.getRootAccount(),
      new AcctFilter() {
        public String format(Account acct) {
          return acct.getFullAccountName();
        }
        
        public boolean matches(Account acct) {
          if (acct == null) {
            return false;
          }
          switch (acct.getAccountType()) {
            case EXPENSE:
              return true;
            
            default:
              return false;
          }
        }
      }, 
      AccountUtil.getDefaultCategoryForAcct(account));
    // A stored interest account is selected when present; otherwise the selector's default, built
    // from AccountUtil.getDefaultCategoryForAcct, is used.
    Account intAcct = account.getInterestAccount();
    if (intAcct == null) {
      interestAccountChoice.selectDefaultAccount();
    } else {
      interestAccountChoice.setSelectedAccount(intAcct);
    }
    
    escrowAccountChoice = new AccountSelector(mdGUI,
      	      book.getRootAccount(),
      	      new AcctFilter() {
      	        public String format(Account acct) {
      	          return acct.getFullAccountName();
      	        }
      	        
      	        // Escrow payments may go to expense, bank or asset accounts, unlike the interest
      	        // selector, which accepts only expense accounts.
      	        public boolean matches(Account acct) {
      	          if (acct == null) {
      	            return false;
      	          }
      	          switch (acct.getAccountType()) {
      	            case EXPENSE:
      	            case BANK:
      	            case ASSET:
      	              return true;
      	            
      	            default:
      	              return false;
      	          }
      	        }
      	      }, 
      	      AccountUtil.getDefaultCategoryForAcct(account));
    
    Account escAcct = account.getEscrowAccount();
    if (escAcct == null) {
    	escrowAccountChoice.selectDefaultAccount();
    } else {
    	escrowAccountChoice.setSelectedAccount(escAcct);
    }
    
    isInactiveCheckbox = new JCheckBox(mdGUI.getStrings().account_is_inactive,
        account.getAccountIsInactive());

    includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs,
        account.getIncludeInNetWorth());

    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    currencyChoice.setSelectedItem(account.getCurrencyType());
    // don't allow user to change currency once transactions exist
    if (isCreatingAccount() || !book.getTransactionSet().hasTxnsForAccount(account)) {
      currencyChoice.setEnabled(true);
    } else {
      currencyChoice.setEnabled(false);
    }

    startBalanceField = new JCurrencyField(account.getCurrencyType(),
      currencyTable, decimalChar, otherSeparator);
    startBalanceField.setValue(account.getInitialPrincipal());
    startBalanceField.setAllowQuickDecimal(true);
    startBalanceField.updatePreferences(prefs);

    adjustmentField = new JCurrencyField(account.getCurrencyType(),
      currencyTable, decimalChar, otherSeparator);
    adjustmentField.setValue(account.getBalanceAdjustment());
    adjustmentField.updatePreferences(prefs);

    aprField = new JRateField(12, decimalChar);
    aprField.setValue(account.getInterestRate());

    pointsField = new JRateField(7, decimalChar);
    pointsField.setValue(account.getPoints());

    escrowPaymentField =
      new JCurrencyField(
        ((CurrencyType) currencyModel.getSelectedItem()),
        currencyTable,
        decimalChar,
        otherSeparator);
    escrowPaymentField.setValue(account.getEscrowPayment());
    // With escrow turned off the field shows 0 whatever amount is stored; saveEdits derives the
    // escrow flag from a nonzero field, so a zero value saves with escrow off.
    if (account.getEscrow() == false) {
    	escrowPaymentField.setValue(0L);
    }
    escrowPaymentField.setAllowQuickDecimal(true);
    escrowPaymentField.updatePreferences(prefs);

    // The stored calc-payment flag picks the selected radio button, and only the matching field is
    // enabled and filled from the account.
    boolean calcPmt = account.getCalcPmt();

    specifyPmtButton =
      new JRadioButton(UiUtil.getLabelText(mdGUI, "specify_pmt"), !calcPmt);
    calculatePmtButton = 
      new JRadioButton(UiUtil.getLabelText(mdGUI, "calculate_pmt"), calcPmt);
    ButtonGroup bg = new ButtonGroup();
    bg.add(specifyPmtButton);
    bg.add(calculatePmtButton);

    specifyPmtField =
      new JCurrencyField(
        ((CurrencyType) currencyModel.getSelectedItem()),
        currencyTable,
        decimalChar,
        otherSeparator);
    specifyPmtField.setEnabled(!calcPmt);
    if (!calcPmt) {
      specifyPmtField.setValue(account.getFixedMonthlyPaymentAmount());
    }
    specifyPmtField.setAllowQuickDecimal(true);
    specifyPmtField.updatePreferences(prefs);

    calculatePmtField =
      new JCurrencyField(
        ((CurrencyType) currencyModel.getSelectedItem()),
        currencyTable,
        decimalChar,
        otherSeparator);

    calculatePmtField.setEnabled(calcPmt);
    if (calcPmt) {
      calculatePmtField.setValue(
        account.getPaymentSchedule().getMonthlyPayment());
    }
    // The calculated field is never user-editable; its value comes only from calculatePayment.
    calculatePmtField.setEditable(false);
    calculatePmtField.setAllowQuickDecimal(true);
    calculatePmtField.updatePreferences(prefs);

    paymentsPerYearChoice = new JComboBox();

    for (int i = 0; i < PMTS_PER_YEAR.length; i++) {
      paymentsPerYearChoice.addItem(String.valueOf(PMTS_PER_YEAR[i]));
    }


    // If the stored frequency is not in the list, the non-editable combo keeps its current
    // selection, which is the first entry, 1.
    paymentsPerYearChoice.setSelectedItem(
      String.valueOf(account.getPaymentsPerYear()));

    // The list offers 1 to 480 payments, but the combo is editable, so getNumPmts must cope with
    // any typed text.
    final int MAX_NUM_PAYMENTS = 480;
    String[] numPaymentsVals = new String[MAX_NUM_PAYMENTS];

    for (int i = 0; i < MAX_NUM_PAYMENTS; i++) {
      numPaymentsVals[i] = String.valueOf(i + 1);
    }

    numPaymentsChoice = new JComboBox(numPaymentsVals);
    numPaymentsChoice.setEditable(true);          // allow a custom loan term

    numPaymentsChoice.setSelectedItem(
      String.valueOf(account.getNumPayments()));

    parentAccountChoice.setSelectedAccount(accountToEdit.getParentAccount());

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"),
                                accountNameField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"),
                                accountBankNameField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number"),
                                accountNumberField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ofx_bank_id"),
                                bankCodeField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "loan_principal"),
                                startBalanceField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "balance_adjustment"),
                                adjustmentField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "apr"),
                                aprField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "loan_pts"),
                                pointsField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "pmts_per_year"),
                                paymentsPerYearChoice));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "num_payments"),
                                numPaymentsChoice));

    // The currency row is shown only with multi-currency enabled, but the combo is built either
    // way and saveEdits still applies its selection when it is enabled.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(new LabeledField(
        UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    }

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "int_acct"),
                                interestAccountChoice));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "escrow_pmt"),
                                escrowPaymentField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "escrow_acct"),
    							escrowAccountChoice));
    
    fields.add(new LabeledField(specifyPmtButton, specifyPmtField));
    fields.add(new LabeledField(calculatePmtButton, calculatePmtField));

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "is_child_of"),
                                parentAccountChoice));
    
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));

    LabeledField comments;

    fields.add(comments =
      new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"),
                       new JScrollPane(commentsField)));
    comments.fillHeight = true;
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, includeInNetWorthCheckbox));

    reloadFields();

    // Listeners are attached only after every field has its starting value, so the setValue calls
    // above trigger no recalculation; the explicit call at the end fills the calculated field
    // once.
    specifyPmtButton.addChangeListener(this);
    calculatePmtButton.addChangeListener(this);

    // The currency combo has both an item listener and an action listener, so one change can run
    // updateCurrencySetting twice; it only reassigns currency types, so repeating it leaves the
    // same state.
    currencyChoice.addItemListener(this);
    startBalanceField.addFocusListener(this);

    aprField.addFocusListener(this);
    pointsField.addFocusListener(this);

    escrowPaymentField.addFocusListener(this);

    currencyChoice.addActionListener(this);
    paymentsPerYearChoice.addActionListener(this);
    numPaymentsChoice.addActionListener(this);

    calculatePayment();
  }

  public void requestFocus() {
	    accountNameField.requestFocus();
	  }
  
  /**
   * Enables exactly one of the two payment fields to match the selected radio button, then
   * recalculates so the computed value is current when that field becomes active.
   */
  private void pmtButtonChanged() {
    boolean specifyPmt = specifyPmtButton.isSelected();
    specifyPmtField.setEnabled(specifyPmt);
    calculatePmtField.setEnabled(!specifyPmt);
    calculatePayment();
  }

  /**
   * Runs after saveEdits and relies on updateInitialTransfer and initialXfr as that call left
   * them.
   */
  protected void performPostSaveActions() {
    long principalAmt = account.getInitialPrincipal();
    double pointsPercent = account.getPoints();
    double pointsRate = pointsPercent / 100.d;
    long acctPoints = Math.round(principalAmt * pointsRate);
    
    if (updateInitialTransfer && (initialXfr!=null)) {
      long amount = principalAmt;
      // The amount is set in the transfer's split currency or in its parent's, depending on which
      // side initialXfr is. With principal 100,000 and a rate of 2.0, a split transfer gets
      // (-100,000, -50,000), while a parent transfer gives its first split (-200,000, -100,000).
      if (initialXfr instanceof SplitTxn) {
        SplitTxn split = ((SplitTxn) initialXfr);
        long parentAmount = Math.round(amount 
                                       / Util.safeRate(split.getRate()));
                              
        split.setAmount(-amount, -parentAmount);
      } else {
        SplitTxn split = initialXfr.getParentTxn().getSplit(0);
        long splitAmount = Math.round(amount
                                      * Util.safeRate(split.getRate()));
        split.setAmount(-splitAmount, -amount);
      }
      // The parent transaction is synced before the account records the transfer and syncs itself.
      initialXfr.getParentTxn().syncItem();
      account.setInitialTransfer(initialXfr);
      account.syncItem();
    }

    Account loan = (Account) account.getOriginalItem();
    // For an account already flagged with a reminder, only the first reminder that reports itself
    // as a payment reminder for the loan is updated, and the method returns; if none matches,
    // nothing changes.
    if (account.getReminder()) {
      // this is an edit that already has a reminder
      Iterator iterator = account.getBook().getReminders().getAllReminders().iterator();
      while (iterator.hasNext()) {
        Reminder r = (Reminder) iterator.next();
        if (r.isPaymentReminderFor(loan)) {
          updateLoanReminder(r, loan);
          return;
        }
      }
    } else {
      // Otherwise the user is asked, and on agreement an empty parent transaction to the default
      // transfer account is wrapped in a reminder dated today and opened in the loan reminder
      // window.
      boolean createReminder = mdGUI.askQuestion(mdGUI.getStr("create_loan_rem"));
      if (createReminder) {
        ParentTxn txn = ParentTxn.makeParentTxn(account.getBook(),
                                                0, 0,
                                                0L, "",
                                                AccountUtil.getDefaultTransferAcct(account), "", "",
                                                -1L, (byte) 40);
        Reminder newReminder = Legacy.makeTransactionReminder(account.getBook(),
                                                              -1L,
                                                              "",
                                                              DateUtil.getStrippedDate(),
                                                              0L,
                                                              -1L,
                                                              null,
                                                              0,
                                                              null,
                                                              0,
                                                              false,
                                                              txn);
        LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(mdGUI, null, newReminder, account.getBook(), loan);
        riw.setVisible(true);
      }
    }
  }

  
  /**
   * The reminder's transaction is loaded into LoanFields before the current loan payment is
   * applied, so anything setFromCurrentLoanPayment leaves untouched keeps the transaction's
   * existing values when it is written back.
   */
  private void updateLoanReminder(Reminder loanReminder, Account loan) {
    ParentTxn txn = loanReminder.getTransaction();
    LoanFields loanFields = new LoanFields();
    loanFields.loadFromTransaction(txn);
    loanFields.setFromCurrentLoanPayment(loan);
    loanFields.saveToTransaction(txn);
    loanReminder.syncItem();
  }


  /**
   * Set by saveEdits and read by performPostSaveActions: the flag says the transfer amount must be
   * set to the principal, and initialXfr is the transfer to resize.
   */
  private boolean updateInitialTransfer = false;
  private AbstractTxn initialXfr = null;

  /**
   * Points are charged on the principal: principal 200,000 with 1.5 points gives pointsAmt 3,000.
   * The start balance holds -(principal + points), or only -3,000 when a transfer carries the
   * principal. Returns false only when the transfer window is canceled or yields no transaction.
   */
  public boolean saveEdits() {
    long principalAmt = startBalanceField.parseValue();
    long amount = principalAmt;
    double adjustedPoints = pointsField.getValue() / 100d;
    long pointsAmt = Math.round(amount * adjustedPoints);
    long loanAmt = amount+pointsAmt;

    updateInitialTransfer = false;
    initialXfr = account.getInitialTransfer();
    // The creation date is written before the early returns below, so it stays on the account even
    // when saveEdits returns false.
    account.setCreationDateInt(startDateField.getDateInt());

    if (initialXfr==null) {
      // no initial transfer exists yet
      if ((principalAmt != 0L)
          && mdGUI.askQuestion(mdGUI.strings().create_init_tfr)) {
        // create a new transfer
        TransferWindow tw =
          new TransferWindow(mdGUI, null, account, principalAmt);
        tw.setVisible(true);
        if (tw.wasCanceled()) return false;
        initialXfr = tw.getTransferTxn();
        if (initialXfr==null) return false;
        // The new transfer already carries the principal, so only the points go into the start
        // balance; the flag makes performPostSaveActions set the transfer amount and record it on
        // the account.
        account.setStartBalance(-pointsAmt);
        updateInitialTransfer = true;
      } else {
        // they don't want one, but we still need a starting balance
        account.setStartBalance(-(principalAmt+pointsAmt));
      }
    } else {
      // an initial transfer already exists, so we should validate that it is
      // correct against our current setting for principal amount
      if (-initialXfr.getValue() != principalAmt) {
        // The transfer's value should be the negated principal. When they differ, the transfer is
        // resized after saving. Either way the start balance holds the points alone.
        updateInitialTransfer = true;
      }
      account.setStartBalance(-pointsAmt);
    }
    account.setInitialPrincipal(principalAmt);
    // only change currency if the user really can
    try {
      // A failure while changing the currency shows a message but does not stop the save; the
      // remaining fields are still written and true is returned.
      if(currencyChoice.isEnabled()) {
        account.setCurrencyType(((CurrencyType) currencyChoice.getSelectedItem()));
      }
    } catch(Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
    }

    account.setAccountName(accountNameField.getText());
    account.setBankName   (accountBankNameField.getText());
    account.setBankAccountNumber(accountNumberField.getText());
    account.setBankCode   (bankCodeField.getText());
    account.setComment(commentsField.getText());

    account.setInterestRate(aprField.getValue());     
    account.setPoints(pointsField.getValue());
    account.setPaymentsPerYear(getPmtsPerYear());
    account.setNumPayments(getNumPmts());
    account.setInterestAccount((Account) interestAccountChoice
                               .getSelectedAccount());
    // A nonzero escrow amount is what turns escrow on.
    long escrowAmt = escrowPaymentField.getValue();
    account.setEscrow(escrowAmt != 0);
    account.setEscrowPayment(escrowAmt);

    account.setEscrowAccount((Account) escrowAccountChoice
    	    					.getSelectedAccount());
    
    account.setBalanceAdjustment(adjustmentField.getValue());

    // A fixed payment is stored only in specify mode; in calculate mode it is cleared to 0 and the
    // account is flagged to compute its payment.
    if (specifyPmtButton.isSelected()) {
      account.setFixedMonthlyPaymentAmount(specifyPmtField.getValue());
      account.setCalcPmt(false);
    } else {
      account.setFixedMonthlyPaymentAmount(0L);
      account.setCalcPmt(true);
    }

    account.setParentAccount((Account) parentAccountChoice.getSelectedAccount());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    // Net worth inclusion is stored only when the account is eligible and the box is checked.
    account.setIncludeInNetWorth(account.isAccountNetWorthEligible()
                                 && includeInNetWorthCheckbox.isSelected());

    return true;
  }

  private void inputError() {
    JOptionPane.showMessageDialog(null, 
      mdGUI.getStr("input_error"));
  }

  /**
   * Returns without changes if nothing is selected. Only the five currency fields follow the
   * currency; the rate and points fields are untouched.
   */
  private void updateCurrencySetting() {
    CurrencyType curr = (CurrencyType) currencyChoice.getSelectedItem();
    if (curr == null) {
      return;
    }
    startBalanceField.setCurrencyType(curr);
    adjustmentField.setCurrencyType(curr);

    specifyPmtField.setCurrencyType(curr);
    calculatePmtField.setCurrencyType(curr);
    escrowPaymentField.setCurrencyType(curr);
  }
  

  public void focusGained(FocusEvent evt) {
    // nothing to do
  }

  /**
   * Leaving the rate, principal, points or escrow field recalculates the payment; the
   * specify-payment field has no focus listener and does not trigger it.
   */
  public void focusLost(FocusEvent evt) {
    Object src = evt.getSource();
    
    if (src == aprField) {
      calculatePayment();
    } else if (src == startBalanceField) {
      calculatePayment();
    } else if (src == pointsField) {
      calculatePayment();
    } else if (src == escrowPaymentField) {
      calculatePayment();
    }
  }

  /**
   * A currency change only updates field currencies; either payment-count combo recalculates the
   * payment, including when text is typed into the editable number-of-payments combo.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if (src == currencyChoice) {
      updateCurrencySetting();
    } else if (src == paymentsPerYearChoice) {
      calculatePayment();
    } else if (src == numPaymentsChoice) {
      calculatePayment();
    }
  }
  
  public void itemStateChanged(ItemEvent evt) {
    
    if (evt.getSource() == currencyChoice) {
      updateCurrencySetting();
    }
  }

  /**
   * Radio buttons also fire change events for states other than selection, so this can run often;
   * pmtButtonChanged reads isSelected each time, so the result depends only on the selection.
   */
  public void stateChanged(ChangeEvent evt) {
    pmtButtonChanged();
  }

  /**
   * @return the number of payments per year
   */
  private int getPmtsPerYear() {
    // Falls back to 1 when the selection cannot be parsed, such as a null item, which
    // String.valueOf turns into "null".
    int paymentsPerYear = 1;
    try {
      paymentsPerYear =
        Integer.parseInt(
          String.valueOf(paymentsPerYearChoice.getSelectedItem()));
    } catch (Exception e) {
      AppDebug.ALL.log("Invalid number of payments per year: "
                    + paymentsPerYearChoice.getSelectedItem());
    }

    return paymentsPerYear;
  }

  /**
   * @return the number of payments in the loan term
   */
  private int getNumPmts() {
    // The typed text goes through StringUtils.stripNonNumbers before parsing; an unparsable or
    // non-positive result becomes 1, so calculatePayment never divides by zero or uses a negative
    // term.
    int numPayments = 1;
    try {
      String numPmtsStr = String.valueOf(numPaymentsChoice.getSelectedItem());
      numPayments = Integer.parseInt(
          StringUtils.stripNonNumbers(numPmtsStr, decimalChar));
    } catch (Exception e) {
      AppDebug.ALL.log("Invalid number of payments: " 
                    + numPaymentsChoice.getSelectedItem()
                    + "; reason: " + e);
    }
    if (numPayments <= 0) {
      numPayments = 1;
    }
    return numPayments;
  }
  
  /**
   * calculate the payment based on the values of the other fields
   */
  public void calculatePayment() {
    int pmtsPerYear = getPmtsPerYear();
    int numPmts = getNumPmts();
    double apr = aprField.getValue();
    double points = pointsField.getValue();
    long escrow = escrowPaymentField.parseValue();
    long amtBorrowed = startBalanceField.parseValue();

    // With no interest, the payment is the amount plus points split evenly and rounded up, with
    // escrow added: 100,000 over 3 payments gives 33,334.
    if (apr == 0.0) {
       long totalAmt = amtBorrowed + Math.round(amtBorrowed * (points / 100d));
       calculatePmtField.setValue((long) Math.ceil(totalAmt / (double) numPmts) + escrow);
       return;
    }

    // The annual percentage is spread evenly over the payments per year to get the per-payment
    // rate r, and points are added to the principal before amortizing.
    double adjustedRate = apr / 100d;
    double adjustedPoints = points / 100d;
    double monthlyRate = adjustedRate / pmtsPerYear;
    long totalAmtBorrowed = amtBorrowed
                            + Math.round(amtBorrowed * adjustedPoints);
    // Standard amortization P·r(1+r)^n/((1+r)^n−1), rounded up. With 120,000 at 12% and 12
    // payments a year over 12 payments, r = 0.01, the factor is about 0.0888488, and the payment
    // is 10,662 before escrow.
    long monthlyPandI = 
              Math.round(Math.ceil(totalAmtBorrowed
         * (monthlyRate * Math.pow(1.0 + monthlyRate, numPmts)
           / (Math.pow(1.0 + monthlyRate, numPmts) - 1.0))));

    // Escrow is added after rounding, so the shown payment is principal and interest plus escrow.
    calculatePmtField.setValue(monthlyPandI + escrow);
  }

  /**
   * No cleanup is needed when the panel is dismissed.
   */
  public void goneAway() {
    //nothing to do
  }

}
