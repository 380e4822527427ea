/*
 * Builds one wizard pane that schedules or edits an online bill payment for a single account and
 * mirrors it as a register transaction. The constructor fills the payee list, works out the
 * earliest allowed due date and, when given an existing payment, looks up the register transaction
 * tagged with its ID, then lays out the form. Choosing a payee reloads that payee's account
 * numbers and default category. When the wizard moves on, storeValues calls doPayment, which
 * checks the form, hands the payment to the online manager and, only if that succeeds, creates or
 * updates the tagged parent transaction with one split to the chosen category.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayeeList;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlinePaymentList;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.ProcessIndicator;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Serves as the final pane of its wizard, since isLastPane returns true.
 */
public class PaymentPane implements WizardPane {

  private JPanel mainPanel;
  private PelnoviaGUI mdGUI;
  private OnlineManager om;
  private OnlineService svc;
  private MDAccountProxy account;
  /**
   * Register transaction for this payment: set in the constructor when a tagged match exists,
   * otherwise created by doPayment on the first successful save.
   */
  private ParentTxn txn = null;

  private JComboBox payeeChoice;
  private DefaultComboBoxModel payeeChoiceModel;

  /**
   * Replaced by a fresh model every time payeeSelected runs, so this field always refers to the
   * model currently in payeeAccountNumField.
   */
  private DefaultComboBoxModel payeeAccountNumModel;

  private JTextField bankID_field;
  private JComboBox toCountry;
  private JTextField toBranchID;
  private JTextField toAccountNumber;
  private JComboBox toAccountType;
  private JCurrencyField amountField;
  private JComboBox payeeAccountNumField;
  private JDateField dateDueField;
  private JTextField memoField;

  private JTextField billerRefInfo;

  private AccountSelector accountChoice;

  /**
   * Computed once in the constructor; it is both the initial due date and the lower bound that
   * doPayment checks against.
   */
  private Date firstAvailableDate = null;

  private OnlinePayment payment;
  /**
   * True when an existing payment was passed in; doPayment then edits that payment instead of
   * creating and submitting a new one.
   */
  private boolean comesWithPayment;

  public PaymentPane(PelnoviaGUI mdGUI, MDAccountProxy localAcct,
                           OnlineManager om, OnlineService svc,
                           OnlinePayee defaultPayee) {
    // Passes no payment, so doPayment will create a new one from the selected payee.
    this(mdGUI, localAcct, om, svc, defaultPayee, null);
  }

  public PaymentPane(PelnoviaGUI mdGUI, MDAccountProxy localAcct,
                           OnlineManager om, OnlineService svc) {
    this(mdGUI, localAcct, om, svc, null, null);
  }

  /**
   * Joins the service ID, account key and payment ID with "::" into the value stored under the
   * "ol_pmtid" tag; for example "S", "K" and "P" give "S::K::P". The constructor matches this same
   * string to find the payment's transaction.
   */
  public static final String getPaymentID(OnlineService svc,
                                           MDAccountProxy account,
                                           OnlinePayment pmt) {
    return svc.getServiceId() + "::" +
           account.getAccountKey() + "::" +
           pmt.getPaymentID();
  }

  public PaymentPane(final PelnoviaGUI mdGUI,
                           MDAccountProxy localAcct,
                           final OnlineManager om,
                           OnlineService svc,
                           OnlinePayee defaultPayee,
                           OnlinePayment payment) {
    this.payment = payment;
    this.svc = svc;
    this.om = om;
    this.account = localAcct;
    this.mdGUI = mdGUI;

    this.mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());

    bankID_field = new JTextField();
    toCountry = new JComboBox();
    toCountry.addItem(new String("BEL"));       // Belgium
    toCountry.addItem(new String("CAN"));       // Canada
    toCountry.addItem(new String("CHE"));       // Switzerland
    toCountry.addItem(new String("DEU"));       // Germany
    toCountry.addItem(new String("ESP"));       // Spain
    toCountry.addItem(new String("FRA"));       // France
    toCountry.addItem(new String("GBR"));       // United Kingdom
    toCountry.addItem(new String("ITA"));       // Italy
    toCountry.addItem(new String("NLD"));       // Netherlands
    toCountry.addItem(new String("USA"));       // United States
    toBranchID = new JTextField();
    toAccountNumber = new JTextField();
    toAccountType = new JComboBox();

    CurrencyTable currencyTable =
      account.getAccount().getRootAccount().getCurrencyTable();
    CurrencyType currencyType = account.getAccount().getCurrencyType();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    char dec = prefs.getDecimalChar();
    // Grouping character is the opposite of the decimal character: ',' as decimal gives '.', and
    // any other decimal gives ','.
    char com = (dec == ',') ? '.' : ',';
    amountField = new JCurrencyField(currencyType, currencyTable, dec, com);
    amountField.setAllowQuickDecimal(true);
    amountField.updatePreferences(prefs);
    OnlinePayeeList payeeList = svc.getPayees(localAcct);
    payeeChoiceModel = new DefaultComboBoxModel();
    // Only non-null, usable payees are listed; if none are, payeeSelected disables the
    // account-number and category fields and doPayment just beeps.
    for (int i = 0; i < payeeList.getPayeeCount(); i++) {
      OnlinePayee payee = payeeList.getPayee(i);
      if ((payee != null) && (payee.isPayeeUsable())) {
        payeeChoiceModel.addElement(payee);
      }
    }
    payeeChoice = new JComboBox(payeeChoiceModel);

    // select a default payee if present
    if ((defaultPayee != null) &&
        (payeeChoiceModel.getIndexOf(defaultPayee) >= 0)) {
      payeeChoice.setSelectedItem(defaultPayee);
    }

    payeeAccountNumModel = new DefaultComboBoxModel();
    payeeAccountNumField = new JComboBox(payeeAccountNumModel);
    payeeAccountNumField.setEditable(true);
    dateDueField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());

    firstAvailableDate = getFirstAvailableDate();
    dateDueField.setDate(firstAvailableDate);

    memoField = new JTextField();
    billerRefInfo = new JTextField();

    // Category choices leave out null, this pane's own account, security accounts and the root
    // account, and the account's default category starts selected.
    accountChoice = new AccountSelector(
        mdGUI,
        account.getAccount().getRootAccount(),
        new AcctFilter() {
          public boolean matches(final Account acct) {
            if(acct == null) {
              return(false);
            }
            if(acct == PaymentPane.this.account.getAccount()) {
              return(false);
            }
            if(acct instanceof SecurityAccount) {
              return(false);
            }
            if(acct instanceof RootAccount) {
              return(false);
            }
            return(true);
          }

          public String format(final Account acct) {
            if(acct == null) {
              return("");
            }
            return(acct.getFullAccountName());
          }
        },
        AccountUtil.getDefaultCategoryForAcct(account.getAccount()));
    accountChoice.setTypeable(true);

    comesWithPayment = (payment != null);
    if (comesWithPayment) {
      // find the register transaction previously created for this payment
      String thisPmtID = getPaymentID(svc, account, payment);
      if (thisPmtID != null) {
        Account acct = account.getAccount();
        TransactionSet txns = acct.getRootAccount().getTransactionSet();
        // Scans every transaction in the root's set and keeps the first ParentTxn in this account
        // whose tag matches; if none matches, txn stays null and doPayment builds a new one.
        for (Enumeration tenum = txns.getAllTransactions();
             tenum.hasMoreElements(); ) {
          AbstractTxn txn = (AbstractTxn)tenum.nextElement();
          if ((txn.getAccount() == acct) && (txn instanceof ParentTxn)) {
            String pmtID = txn.getTag("ol_pmtid");
            if ((pmtID != null) && (pmtID.equals(thisPmtID))) {
              this.txn = (ParentTxn)txn;
              break;
            }
          }
        }
      }
    }

    // setupPaymentPanel loads the payee's account numbers and category, then the payment's own
    setupPaymentPanel();
    // Registered last, so the default-payee selection made above fires no listener;
    // setupPaymentPanel has already called payeeSelected once directly.
    payeeChoice.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent evt) {
          payeeSelected();
        }
    });
  }

  /**
   * Walks forward from today's midnight one day at a time, and only days whose weekday is not a
   * day off count toward daysToPay. Example: daysToPay 2, today Friday, days off "SAT" and "SUN":
   * Friday counts, Saturday and Sunday are skipped, Monday counts, and the loop stops on Tuesday.
   * A daysToPay of zero or less returns today's midnight.
   */
  private Date getFirstAvailableDate() {
    int daysToPay = svc.getBillPayDefaultDaysToPay();
    if (Main.DEBUG) {
      System.err.println("days to pay: " + daysToPay);
    }
    Calendar cal = Calendar.getInstance();          // set time to midnight
    cal.setTime(Util.stripTimeFromDate(cal.getTime()));
    // Index 0 is a filler because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
    String[] daysOfWeek = new String[] {
          "",
          "SUNDAY",
          "MONDAY",
          "TUESDAY",
          "WEDNESDAY",
          "THURSDAY",
          "FRIDAY",
          "SATURDAY" };

    String[] daysOff = svc.getBillPayProcessingDaysOff();
    if (daysOff == null) {
        daysOff = new String[] {};
    }

    if (Main.DEBUG) {
      System.err.print("days off: ");
      for (int i = 0; i < daysOff.length; i++) {
        System.err.print(daysOff[i] + " ");
      }
      System.err.println("");
    }

    boolean isWeekend;
    String dayOfWeek;
    while (daysToPay > 0) {
      isWeekend = false;
      dayOfWeek = daysOfWeek[cal.get(Calendar.DAY_OF_WEEK)];
      for (int i = 0; i < daysOff.length; i++) {
        // A day-off entry matches as an upper-cased prefix, so "Sat", "SAT" and "SATURDAY" all
        // mark Saturday.
        if (dayOfWeek.startsWith(daysOff[i].toUpperCase())) {
          isWeekend = true;
          break;
        }
      }
      cal.add(Calendar.DATE, 1);
      if (!isWeekend) {
        daysToPay--;
      }
    }
    return cal.getTime();
  }

  private void setupPaymentPanel() {
    // Each form row advances y by one, with labels in column 0 and fields in column 1.
    int y = 0;
    mainPanel.add(new JLabel(mdGUI.getStr("olb_payment_description")),
                  GridC.getc(0,y++).wx(1).colspan(2).center());
    // A fixed-width strut sets the minimum width of the two-column form.
    mainPanel.add(Box.createHorizontalStrut(430),
                  GridC.getc(0,y++).insets(10,0,0,0).colspan(2));

    if (svc.getBillPaySupportsPmtByXfr()) {
    }

    mainPanel.add(new JLabel(mdGUI.getStr("txn_payee") + ":"), GridC.getc(0,y).label());
    mainPanel.add(payeeChoice, GridC.getc(1,y++).field());
    mainPanel.add(new JLabel(mdGUI.getStr("amount") + ":"), GridC.getc(0,y).label());
    mainPanel.add(amountField, GridC.getc(1,y++).field());
    mainPanel.add(new JLabel(mdGUI.getStr("date_due") + ":"), GridC.getc(0,y).label());
    mainPanel.add(dateDueField, GridC.getc(1,y++).field());
    mainPanel.add(new JLabel(mdGUI.getStr("acct_num_with_payee") + ":"), GridC.getc(0,y).label());
    mainPanel.add(payeeAccountNumField, GridC.getc(1,y++).field());

    mainPanel.add(new JLabel(mdGUI.getStr("category") + ":"), GridC.getc(0,y).label());
    mainPanel.add(accountChoice, GridC.getc(1,y++).field());
    mainPanel.add(new JLabel(mdGUI.getStr("memo") + ":"), GridC.getc(0,y).label());
    mainPanel.add(memoField, GridC.getc(1,y++).field());

    // Runs before the prefill below, so an existing payment's own account number and category
    // replace the payee's defaults.
    payeeSelected();

    if (payment != null) {
      amountField.setText(payment.getAmount());
      payeeAccountNumField.setSelectedItem(payment.getCustomerAcct());
      dateDueField.setDate(payment.getDateDue());
      memoField.setText(payment.getMemo());
      int categoryID = payment.getCategoryID();
      // A category ID of -1 means none; if no account is found either, the selector keeps its
      // current choice.
      Account category = (categoryID == -1) ?
                         null :
                         account.getAccount().getRootAccount().getAccountById(categoryID);
      if (category != null) {
        accountChoice.setSelectedAccount(category);
      }
    } else {
      // For a new payment with a blank account number, the payee's first account number is
      // preselected, or an empty string is set when the payee has none.
      if ((payeeAccountNumField.getSelectedItem() == null) ||
          (String.valueOf(payeeAccountNumField.getSelectedItem()).trim().length() <= 0)) {
        // Select a default account number from drop down, if there is one.
        if (payeeAccountNumModel.getSize() > 0) {
          payeeAccountNumField.setSelectedIndex(0);
        } else {
          payeeAccountNumField.setSelectedItem("");
        }
      }
    }
  }

  /**
   * Enables the account-number and category fields only when a payee is selected, then loads that
   * payee's account numbers and default category.
   */
  private void payeeSelected() {
    OnlinePayee payee = (OnlinePayee)payeeChoice.getSelectedItem();
    payeeAccountNumField.setEnabled(payee != null);
    accountChoice.setEnabled(payee != null);
    if (payee == null) {
      payeeAccountNumModel.removeAllElements();
    } else {
      String[] accts = payee.getAccountNums();
      payeeAccountNumModel = new DefaultComboBoxModel(accts);
      payeeAccountNumField.setModel(payeeAccountNumModel);
      int categoryID = payee.getDefaultCategoryID();
      Account category = (categoryID == -1) ?
                         null :
                         account.getAccount().getRootAccount().getAccountById(categoryID);
      if (category != null) {
        accountChoice.setSelectedAccount(category);
      }
    }
  }

  /**
   * Next is always enabled, because validation happens in storeValues.
   */
  public void activated(Wizard wiz) {
    wiz.setNextButtonEnabled(true);
  }

  /**
   * Returning null keeps the wizard on this pane when doPayment rejects the input or the
   * submission fails; otherwise it returns this pane.
   */
  public WizardPane storeValues() {
    new ProcessIndicator(mdGUI);
    if (doPayment() != null) {
      // Form has valid data.
    } else {
      // Bad data, don't let go.
      return null;
    }
    return this;
  }

  /**
   * Checks the payee, the due-date window, the memo length and the payee account number in that
   * order, with each failure showing a message or beep and returning null. It then submits or
   * edits the payment and returns the updated register transaction.
   */
  public ParentTxn doPayment() {
    String memo = this.memoField.getText().trim();
    OnlinePayee payee = (OnlinePayee)payeeChoice.getSelectedItem();
    if (payee == null) {
      mdGUI.beep();
      return null;
    }

    // reject due dates more than half a day before the earliest processing date
    if (mdGUI.getMain().getPreferences().getBoolSetting(
            "ofx.observe_bp_window", true)) {
      // Allows 12 hours (43,200,000 ms) of slack before the first available date. For example, a
      // due date a full day earlier is rejected, while the same date passes. The check runs unless
      // the "ofx.observe_bp_window" preference is turned off, and it is on by default.
      if ((firstAvailableDate != null) &&
          (firstAvailableDate.getTime() -
           dateDueField.getDate().getTime()) > (12L * 60L * 60L * 1000L))
      {
        String msg = mdGUI.getStr("olbp_date_too_early") +
                    mdGUI.getMain().getPreferences().getShortDateFormatter()
                         .format(firstAvailableDate);
        mdGUI.showErrorMessage(msg);
        return null;
      }
    }

    // The 255-character limit applies to the trimmed memo text.
    if (memo.length() > 255) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_memo"));
      return null;
    }
    Object acctNumObj = payeeAccountNumField.getSelectedItem();
    String payeeAccountNum = (acctNumObj == null) ?
                             "" :
                             String.valueOf(acctNumObj).trim();

    // The payee account number must be 1 to 32 characters after trimming.
    if (payeeAccountNum.length() <= 0
        || payeeAccountNum.length() > 32) {
      mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
      return null;
    }

    OnlinePaymentList paymentList = svc.getPayments(account);
    // A new payment object is created from the payee only when none was passed in; an edit reuses
    // the existing one.
    if (!comesWithPayment) {
      payment = paymentList.newPayment(payee);
    }

    String toCountryString = ((String) toCountry.getSelectedItem());
    // Destination bank details are copied only when bank ID text is present, and the branch ID
    // only for ESP, FRA and ITA.
    if (bankID_field.getText().length() > 0) {
      payment.setAcctToBankID(bankID_field.getText());
      if (toCountryString.equals("ESP") || // Spain
        toCountryString.equals("FRA") || // France
        toCountryString.equals("ITA")) { // Italy
            payment.setAcctToBranchID(toBranchID.getText());
      }
      payment.setAcctToAcctID(toAccountNumber.getText());
      payment.setAcctToType((String) toAccountType.getSelectedItem());
    }

    // The long value is used for the split amounts below, while the payment itself stores the
    // field's text.
    long amount = amountField.getValue();
    payment.setAmount(amountField.getText());
    payment.setCustomerAcct(payeeAccountNum);
    payment.setDateDue(dateDueField.getDate().getTime());
    payment.setMemo(memoField.getText());
    boolean result = false;
    if(comesWithPayment) {
      result = om.editPayment(account.getAccount(), payment);
    } else {
      result = om.submitNewPayment(account.getAccount(), payment, payee);
    }
    // If the online manager rejects the payment, nothing in the register is created or changed.
    if(!result) {
      return(null);
    }
    int date = dateDueField.getDateInt();
    // Builds the register memo from the payment memo and then the payee account number, each
    // trimmed; for example "Rent" and "1234" give "Rent 1234", and if both are blank the memo is
    // empty.
    StringBuilder memoStr = new StringBuilder();
    if(!StringUtils.isBlank(payment.getMemo())) {
      memoStr.append(payment.getMemo().trim()).append(" ");
    }
    if(!StringUtils.isBlank(payment.getCustomerAcct())) {
      memoStr.append(payment.getCustomerAcct().trim()).append(" ");
    }
    if(txn == null) {
      getPaymentID(svc, account, payment);

      // A new transaction uses the due date as both its date and tax date, and the payee name as
      // its description.
      txn = new ParentTxn(date, date,
                          System.currentTimeMillis(),
                          "",
                          account.getAccount(),
                          payee.getPayeeName(),
                          memoStr.toString().trim(),
                          -1L,
                          AbstractTxn.STATUS_UNRECONCILED);
    } else {
      // An edited payment carries its due date, memo and payee account number over to the
      // register transaction.
      txn.setDateInt(date);
      txn.setTaxDateInt(date);
      txn.setMemo(memoStr.toString().trim());
    }
    // If no category is selected, the account's default category is used, so category is non-null
    // from here on.
    Account category = accountChoice.getSelectedAccount();
    if (category == null) {
      category = AccountUtil.getDefaultCategoryForAcct(account.getAccount());
    }
    // Converts the amount from the account's currency into the category's currency for the split's
    // other side.
    long otherAmt =
      CurrencyUtil.convertValue(amount,
                                account.getAccount().getCurrencyType(),
                                category.getCurrencyType());
    // A split is added only when the transaction has none, as with a freshly created one, so split
    // 0 exists below.
    if (txn.getSplitCount() < 1) {
      txn.addSplit(new SplitTxn(txn,
                                amount,
                                otherAmt,
                                1.0,
                                category,
                                txn.getDescription(),
                                -1L,
                                AbstractTxn.STATUS_UNRECONCILED));
    }
    // Saving the category on both the payee and the payment means the next payeeSelected or edit
    // preselects it.
    payee.setDefaultCategoryID(category.getAccountNum());
    payment.setCategoryID(category.getAccountNum());
    SplitTxn split = txn.getSplit(0);
    // The split is rewritten only when the transaction value differs from minus the amount or the
    // category changed. For example, an amount of 5000 with a value of -5000 and the same category
    // leaves the split alone.
    if((txn.getValue() != -amount) ||
       (split.getAccount() != category)) {
      split.setAccount(category);
      split.setAmount(amount, 1.0, otherAmt);
    }
    // The tag is rewritten on every save so the constructor can find this transaction again when
    // the payment is edited.
    txn.setTag("ol_pmtid",
               getPaymentID(svc, account, payment));
    if (Main.DEBUG) {
      System.err.println("adding payment txn: " + txn);
    }
    // Passes the transaction to the root account's transaction set through txnModified.
    account.getAccount().getRootAccount().getTransactionSet().
            txnModified(txn);

    return txn;
  }

  /**
   * Nothing to release when the wizard leaves this pane.
   */
  public void goneAway() {
  }

  public JComponent getPanel() {
    return mainPanel;
  }

  public boolean isLastPane() {
    return true;
  }

}
