/*
 * Shows a modal Swing dialog for entering or editing one bill payment against an account's
 * bill-pay service. The constructor builds every input field and lays it out, creating the radio
 * choices and extended destination-account fields only as far as the service supports them.
 * setPayment copies a payment into a private clone, fills the fields and enables only the section
 * that matches where the payment goes. getPayment writes the fields back into that clone and
 * returns it. The OK/Cancel panel reports through buttonPressed, which hides the dialog and
 * records whether it was cancelled, so a caller reads getWasCancelled once the modal call returns.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 The OnlinePaymentWindow provides the user interface for a user to provide and modify the information necessary to perform an online payment.
 */
public class OnlinePaymentWindow extends JDialog implements OKButtonListener {
  
  /**
   * Source of localized strings, the owner frame and user preferences; used only while the
   * constructor builds the dialog.
   */
  private PelnoviaGUI mdGUI;
  /**
   * Account whose currency type parses and formats the amount and whose bill-pay service is used.
   */
  private Account account;
  private OnlineManager olManager;
  /**
   * Bill-pay service taken from the account; its capability flags decide which radios start
   * enabled and whether the extended bank-account fields exist.
   */
  private OnlineService service;
  
  /**
   * Fields shared by every payment mode; getPayment writes them back for both new and existing
   * payments.
   */
  private JTextField custAcctField;
  private JDateField dtDueField;
  private JTextArea memoField;
  private JCurrencyField amtField;
  
  /**
   * Payee-by-address fields, editable only when a new payment has no payee and no bank-account
   * destination.
   */
  private JTextField newPayeeNameField;
  private JTextField newPayeeAddr1Field;
  private JTextField newPayeeAddr2Field;
  private JTextField newPayeeAddr3Field;
  private JTextField newPayeeCityField;
  private JTextField newPayeeStateField;
  private JTextField newPayeePostalField;
  private JTextField newPayeeCountryField;
  private JTextField newPayeePhoneField;
  
  /**
   * Bank-account destination fields; their setEnabled and setText calls must stay in step with the
   * null checks used for the optional extended fields below.
   */
  private JTextField toAcctAcctIDField;
  private JTextField toAcctBankIDField;
  private JTextField toAcctBranchIDField;
  private JTextField toAcctAcctTypeField;
  private JTextField toAcctAcctKeyField;
  
 // These fields are only created if the service uses the extended AcctTo information
 private JTextField toAcctBankNameField = null;
 private JTextField toAcctBankBranchField = null;
 private JTextField toAcctBankCityField = null;
 private JTextField toAcctBankPostalField = null;
 private JTextField toAcctPTTAcctIDField = null;
  
  /**
   * Working copy of the payment being edited; getPayment returns this same object each time it is
   * called.
   */
  private OnlinePayment currentPmt = null;
  /**
   * True when the payment has no payment ID yet; only then does getPayment copy the chosen payee
   * or bank account back.
   */
  private boolean isNewPayment;
  /**
   * Starts true, so a dialog hidden without buttonPressed receiving OK_OPTION is reported as
   * cancelled.
   */
  private boolean wasCancelled = true;
  
  /**
   * The three destination choices share one ButtonGroup, so at most one can be selected at a time.
   */
  private JRadioButton toBankAcctRadio;
  private JRadioButton toDefinedPayeeRadio;
  private JRadioButton toNewPayeeRadio;
  
  ////////////////////////////////////////////////
  ///// implements OKButtonListener
  
  /**
   Callback method for the {@link OKButtonPanel} button press.
   @param status an identifier of the button pressed as defined in the {@link JOptionPane} class static declarations
   */
  public void buttonPressed(int status) {
    // Any status other than OK or Cancel is ignored and the dialog stays open.
    if (status == JOptionPane.OK_OPTION) {
      wasCancelled = false;
      // Hiding the modal dialog lets the caller's setVisible(true) call return, after which it can
      // read getWasCancelled.
      setVisible(false);
    } else if (status == JOptionPane.CANCEL_OPTION) {
      wasCancelled = true;
      setVisible(false);
    }
  }
  
  /**
   * Reports whether the last button handled by buttonPressed was Cancel; it is also true if no
   * button has been pressed yet.
   */
  public boolean getWasCancelled() {
    return wasCancelled;
  }
  
  public void setPayment(OnlinePayment pmt) {
    // Edits go into the clone, not the object passed in; the caller gets the edited copy back from
    // getPayment.
    currentPmt = (OnlinePayment)pmt.clone();
    isNewPayment = (currentPmt.getPaymentID() == null);
    // All three destination sections are disabled first, so only the one chosen below ends up
    // enabled.
    setNewPayeeEnabled(false);
    setToAcctEnabled(false);
    setPredefinedPayeeEnabled(false);
    
    // Neither a payee ID nor a payee list ID means the payment goes either to a bank account or to
    // a payee given by address.
    if (currentPmt.getPayeeID() == null && currentPmt.getPayeeListID() == null) {
      // no payee at all ...
      if (currentPmt.getHasBankAcctTo()) {
        // payment to a bank account
        setToAcctEnabled(true);
        toBankAcctRadio.setSelected(true);
        toAcctAcctIDField.setText(currentPmt.getAcctToAcctID());
        toAcctBankIDField.setText(currentPmt.getAcctToBankID());
        toAcctBranchIDField.setText(currentPmt.getAcctToBranchID());
        toAcctAcctTypeField.setText(currentPmt.getAcctToType());
        toAcctAcctKeyField.setText(currentPmt.getAcctToKey());
        // The extended fields exist only if the service uses extended account data, so their
        // presence is tested instead of asking the service again.
        if (toAcctBankNameField != null) {
          toAcctBankNameField.setText(currentPmt.getAcctToBankName());
          toAcctBankBranchField.setText(currentPmt.getAcctToBankBranch());
          toAcctBankCityField.setText(currentPmt.getAcctToBankCity());
          toAcctBankPostalField.setText(currentPmt.getAcctToBankPostal());
          // The PTT account field is created only inside the extended-data case, so it needs its
          // own null check.
          if (toAcctPTTAcctIDField != null) {
            toAcctPTTAcctIDField.setText(currentPmt.getAcctToPTTAcctID());
          }
        }
      } else if (isNewPayment) {
        // if it's a new payee, have to let the user enter it; payment by
        // address is only editable for new payments
        setNewPayeeEnabled(true);
        toNewPayeeRadio.setSelected(true);
        newPayeeNameField.setText(currentPmt.getPayeeName());
        newPayeeAddr1Field.setText(currentPmt.getAddr1());
        newPayeeAddr2Field.setText(currentPmt.getAddr2());
        newPayeeAddr3Field.setText(currentPmt.getAddr3());
        newPayeeCityField.setText(currentPmt.getCity());
        newPayeeStateField.setText(currentPmt.getState());
        newPayeePostalField.setText(currentPmt.getPostalCode());
        newPayeeCountryField.setText(currentPmt.getCountry());
        newPayeePhoneField.setText(currentPmt.getPhone());
      }
    } else {
      // payment to a predefined payee
      setPredefinedPayeeEnabled(true);
      toDefinedPayeeRadio.setSelected(true);
      // more not implemented yet!!!
    }
    
    custAcctField.setText(currentPmt.getCustomerAcct());
    // The due date is held as epoch milliseconds and wrapped in a Date for the date field.
    dtDueField.setDate(new Date(currentPmt.getDateDue()));
    memoField.setText(currentPmt.getMemo());
    
    // The stored amount string always uses '.' as its decimal mark, whatever decimal character the
    // user prefers for display.
    amtField.setValue(account.getCurrencyType().parse(currentPmt.getAmount(),'.'));
  }
  
  
  /**
   Retrieves the user-defined bill payment.
   @return user-defined payment
   */
  public OnlinePayment getPayment() throws Exception {
    // For an existing payment the destination is never rewritten; only the common fields below are
    // copied back.
    if (isNewPayment) {
      // The radios are tested in this order, and the first one selected decides which destination
      // fields are copied.
      if (toNewPayeeRadio.isSelected()) {
        // payment to a new payee
        currentPmt.setPayeeID(null);
        currentPmt.setPayeeListID(null);
        currentPmt.setPayeeName(newPayeeNameField.getText());
        currentPmt.setAddr1(newPayeeAddr1Field.getText());
        currentPmt.setAddr2(newPayeeAddr2Field.getText());
        currentPmt.setAddr3(newPayeeAddr3Field.getText());
        currentPmt.setCity(newPayeeCityField.getText());
        currentPmt.setState(newPayeeStateField.getText());
        currentPmt.setPostalCode(newPayeePostalField.getText());
        currentPmt.setCountry(newPayeeCountryField.getText());
        currentPmt.setPhone(newPayeePhoneField.getText());
        
      } else if (toDefinedPayeeRadio.isSelected()) {
        // payment to a pre-defined payee
        throw new Exception("Predefined payee payments not implemented yet!!!");
        
      } else if (toBankAcctRadio.isSelected()) {
        // payment to a bank account
        currentPmt.setAcctToAcctID(toAcctAcctIDField.getText());
        currentPmt.setAcctToBankID(toAcctBankIDField.getText());
        currentPmt.setAcctToBranchID(toAcctBranchIDField.getText());
        currentPmt.setAcctToType(toAcctAcctTypeField.getText());
        currentPmt.setAcctToKey(toAcctAcctKeyField.getText());
        // Whether extended data is sent depends only on whether those fields were built, which the
        // constructor decides from the service.
        currentPmt.setHasExtendedAcctToInfo((toAcctBankNameField != null));
        
        if (toAcctBankNameField != null) {
          currentPmt.setAcctToBankName(toAcctBankNameField.getText());
          currentPmt.setAcctToBankBranch(toAcctBankBranchField.getText());
          currentPmt.setAcctToBankCity(toAcctBankCityField.getText());
          currentPmt.setAcctToBankPostal(toAcctBankPostalField.getText());
          if (toAcctPTTAcctIDField != null) {
            currentPmt.setAcctToPTTAcctID(toAcctPTTAcctIDField.getText());
          }
        }
      } else {
        // must choose between bank, pre-defined or new payee
        throw new Exception("Payee has not been entered or selected");
      }
    }
    
    currentPmt.setCustomerAcct(custAcctField.getText());
    // The date field's Date goes back to epoch milliseconds, the form setPayment read it in.
    currentPmt.setDateDue(dtDueField.getDate().getTime());
    currentPmt.setMemo(memoField.getText());
    // Formatting with '.' keeps the stored amount in the same form that setPayment parses.
    currentPmt.setAmount(account.getCurrencyType().format(amtField.getValue(), '.'));
    
    return currentPmt;
  }
  
  /**
   * Disabling greys out the new-payee radio and all its fields; enabling leaves the radio's
   * selection to the caller, as setPayment does.
   */
  private void setNewPayeeEnabled(boolean flag) {
    toNewPayeeRadio.setEnabled(flag);
    if (flag == false) {
      toNewPayeeRadio.setSelected(flag);
    }
    newPayeeNameField.setEnabled(flag);
    newPayeeAddr1Field.setEnabled(flag);
    newPayeeAddr2Field.setEnabled(flag);
    newPayeeAddr3Field.setEnabled(flag);
    newPayeeCityField.setEnabled(flag);
    newPayeeStateField.setEnabled(flag);
    newPayeePostalField.setEnabled(flag);
    newPayeeCountryField.setEnabled(flag);
    newPayeePhoneField.setEnabled(flag);
  }
  
  /**
   * Same pattern for the bank-account section, including the optional extended fields when they
   * exist.
   */
  private void setToAcctEnabled(boolean flag) {
    toBankAcctRadio.setEnabled(flag);
    if (flag == false) {
      toBankAcctRadio.setSelected(flag);
    }
    toAcctAcctIDField.setEnabled(flag);
    toAcctBankIDField.setEnabled(flag);
    toAcctBranchIDField.setEnabled(flag);
    toAcctAcctTypeField.setEnabled(flag);
    toAcctAcctKeyField.setEnabled(flag);
    
    // the extended data
    if (toAcctBankNameField != null) {
      toAcctBankNameField.setEnabled(flag);
      toAcctBankBranchField.setEnabled(flag);
      toAcctBankCityField.setEnabled(flag);
      toAcctBankPostalField.setEnabled(flag);
      if (toAcctPTTAcctIDField != null) {
        toAcctPTTAcctIDField.setEnabled(flag);
      }
    }
  }
  
  /**
   * Only the radio is toggled here; this section has no input fields.
   */
  private void setPredefinedPayeeEnabled(boolean flag) {
    toDefinedPayeeRadio.setEnabled(flag);
    if (flag == false) {
      toDefinedPayeeRadio.setSelected(flag);
    }
  }
  
  /* Creates a new instance of OnlinePaymentWindow */
  public OnlinePaymentWindow(PelnoviaGUI mdGUI, Account acct, OnlineManager onlineMgr) {
    // The third argument makes the dialog modal, so showing it blocks until buttonPressed hides
    // it.
    super(mdGUI.getTopLevelFrame(), mdGUI.getStr("pmt_win"), true);
    this.mdGUI = mdGUI;
    this.account = acct;
    this.olManager = onlineMgr;
    // The service comes from the account, so every capability check below applies to that
    // account's bill-pay service.
    this.service = acct.getBillPayFI();
    
    // start out in "new payment" mode
    currentPmt = service.getPayments().newPayment();
    isNewPayment = true;
    
    // import default preferences
    UserPreferences settings = mdGUI.getMain().getPreferences();
    char decimalChar = settings.getDecimalChar();
    // The grouping character is the other of '.' and ','; for example, a decimal ',' gives
    // grouping '.', and any other decimal character gives ','.
    char groupChar = (decimalChar == ',') ? '.' : ',';
    
    JPanel centerPanel = new JPanel(new GridBagLayout());
    centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    // toAcct section
    toBankAcctRadio = new JRadioButton(mdGUI.getStr("bpto_bank_acct"));
    toDefinedPayeeRadio = new JRadioButton(mdGUI.getStr("bpto_predefpayee"));
    toNewPayeeRadio = new JRadioButton(mdGUI.getStr("bpto_newpayee"));
    
    ButtonGroup bg = new ButtonGroup();
    bg.add(toBankAcctRadio);
    bg.add(toDefinedPayeeRadio);
    bg.add(toNewPayeeRadio);
    
    // initially disable the predefined payee option
    boolean useAddr = service.getBillPaySupportsPmtByAddr();
    toNewPayeeRadio.setEnabled(useAddr);
    boolean useXfr = service.getBillPaySupportsPmtByXfr();
    toBankAcctRadio.setEnabled(useXfr);
    toDefinedPayeeRadio.setEnabled(false);
    
    custAcctField = new JTextField();
    dtDueField = new JDateField(settings.getShortDateFormatter());
    memoField = new JTextArea(3,30);
    
    // The amount field shows and takes input with the user's decimal and grouping characters;
    // conversion to the stored '.' form happens in setPayment and getPayment.
    amtField = new JCurrencyField(account.getCurrencyType(), account.getRootAccount().getCurrencyTable(), decimalChar, groupChar);
    
    newPayeeNameField = new JTextField(15); // force columns, knowing that the L&F will force appropriate height
    newPayeeAddr1Field = new JTextField();
    newPayeeAddr2Field = new JTextField();
    newPayeeAddr3Field = new JTextField();
    newPayeeCityField = new JTextField();
    newPayeeStateField = new JTextField();
    newPayeePostalField = new JTextField();
    newPayeeCountryField = new JTextField();
    newPayeePhoneField = new JTextField();
    
    toAcctAcctIDField = new JTextField(15);
    toAcctBankIDField = new JTextField();
    toAcctBranchIDField = new JTextField();
    toAcctAcctTypeField = new JTextField();
    toAcctAcctKeyField = new JTextField();
    
    // The extended and PTT fields are built only under the same service checks that the layout
    // code below repeats, so a field exists exactly when it is shown.
    if (service.usesBillPayExtendedAcctTo()) {
      toAcctBankNameField = new JTextField();
      toAcctBankBranchField = new JTextField();
      toAcctBankCityField = new JTextField();
      toAcctBankPostalField = new JTextField();
      if (service.usesPTTAcctIDField()) {
        toAcctPTTAcctIDField = new JTextField();
      }
    }
    
    // Within each label and field pair, row is incremented only when the field is added, so the
    // label and its field share one grid row.
    int row = 0, section1 = 0;
    centerPanel.add(new JLabel(mdGUI.getStr("bp_dt_due")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1, row,       0,0, 2,1, true, true));
    centerPanel.add(dtDueField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_amount")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1, row,       0,0, 2,1, true, true));
    centerPanel.add(amtField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_cust_acct")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1, row,       0,0, 2,1, true, true));
    centerPanel.add(custAcctField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_memo")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1, row,       0,0, 2,1, true, true));
    centerPanel.add(memoField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(toBankAcctRadio,
    AwtUtil.getConstraints(section1, row++,     1,0, 3,1, true, true));
    
    // A blank label in the first column before the bank-account rows keeps those labels one column
    // in, under the bank-account radio.
    centerPanel.add(new JLabel("  "), AwtUtil.getConstraints(section1, row,       0,0, 3,1, true, true));
    centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_id")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(toAcctAcctIDField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_bankid")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(toAcctBankIDField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_branch_id")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(toAcctBranchIDField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_type")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(toAcctAcctTypeField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_key")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(toAcctAcctKeyField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    if (service.usesBillPayExtendedAcctTo()) {
      centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_bankname")+": ", SwingConstants.RIGHT),
      AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
      centerPanel.add(toAcctBankNameField,
      AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
      
      centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_bankbranch")+": ", SwingConstants.RIGHT),
      AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
      centerPanel.add(toAcctBankBranchField,
      AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
      
      centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_bankcity")+": ", SwingConstants.RIGHT),
      AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
      centerPanel.add(toAcctBankCityField,
      AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
      
      centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_bankpostal")+": ", SwingConstants.RIGHT),
      AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
      centerPanel.add(toAcctBankPostalField,
      AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
      if (service.usesPTTAcctIDField()) {
        centerPanel.add(new JLabel(mdGUI.getStr("bp_acct_pttacctid")+": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
        centerPanel.add(toAcctPTTAcctIDField,
        AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
      }
    }
    
    centerPanel.add(toDefinedPayeeRadio,
    AwtUtil.getConstraints(section1, row++,     1,0, 3,1, true, true));
    centerPanel.add(toNewPayeeRadio,
    AwtUtil.getConstraints(section1+1, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_name")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeNameField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_addr1")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeAddr1Field,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_addr2")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeAddr2Field,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_addr3")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeAddr3Field,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_city")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeCityField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_state")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeStateField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_postal")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeePostalField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_country")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeeCountryField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    centerPanel.add(new JLabel(mdGUI.getStr("bp_payee_phone")+": ", SwingConstants.RIGHT),
    AwtUtil.getConstraints(section1+1, row,     0,0, 1,1, true, true));
    centerPanel.add(newPayeePhoneField,
    AwtUtil.getConstraints(section1+2, row++,   1,0, 1,1, true, true));
    
    // The OK/Cancel panel gets this dialog as its listener, which is how its button presses reach
    // buttonPressed.
    centerPanel.add(new OKButtonPanel(mdGUI, this),
    AwtUtil.getConstraints(section1, row++,     1,0, 4,1, true, true));
    
    // we're finally ready to set up this frame
    getContentPane().add(centerPanel);
    // pack sizes the dialog to its laid-out contents; setting the size to the preferred size fixes
    // that result as the dialog's size.
    pack();
    setSize(getPreferredSize());
  }
  
}
