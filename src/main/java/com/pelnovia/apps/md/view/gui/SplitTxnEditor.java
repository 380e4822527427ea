/*
 * A Swing panel that edits one SplitTxn as seen from the account that contains it, covering date,
 * tax date, check number, status, description, payment and deposit amounts, the other (parent)
 * account and an exchange rate. setCurrentTransaction stores the split, switches to its container
 * account and currency, then populateFields copies the split and its parent into the widgets.
 * saveTransaction writes the widget values back and reports the change to the root account's
 * transaction set, while transactionModified compares the widgets against the stored split. The
 * panel is also the auto-completion source for the description and check-number editors, and the
 * key and focus listener for several fields.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class SplitTxnEditor extends JPanel implements AutoCompletable, KeyListener, FocusListener,
                                                      TxnEditorInterface, Runnable {

  /**
   * The constructor ends by calling preferencesUpdated, which overwrites this value from the
   * gen.case_sensitive_ac setting (default false) before the user can type, and the result is
   * passed to payee matching.
   */
  private boolean caseSensitiveAutoCompletion = true;

  private JDateField dateField;
  private JDateField taxDateField;

  private AccountChoice accountChoice;
  private JTextField payeeField;
  private JComboBox   checkNumField;
  private JTextPanel  memoField;
  /**
   * setLabels replaces this list from the root account, and findAutoCompletions scans it for the
   * check-number editor; the initial empty array gives that scan nothing to match before the first
   * load.
   */
  private String[]    checkNumTags  = new String[0];
  private StatusButton statusSelector;

  private JCurrencyField paymentField;
  private JCurrencyField depositField;

  private ExchangeRateEditor rateEditor;

  private JLabel dateLabel;
  private JLabel chkNumLabel;
  private JLabel taxDateLabel;
  private JLabel statusLabel;
  private JLabel payeeLabel;
  private JLabel paymentLabel;
  private JLabel depositLabel;
  private JLabel accountLabel;

  private RootAccount rootAccount;
  /**
   * The account holding the split, null until setContainerAccount runs; the check-number keys, the
   * payee matching and updateRateEditor all test it for null before use.
   */
  private Account     account;

  // our current currency type
  private CurrencyType currencyType;
  // the root account's currency table
  private CurrencyTable currencyTable;

  // ================================================================

  private SplitTxn             origTxn       = null;
  /**
   * Set when the loaded split's id is negative, which the code treats as not yet saved;
   * updateRateEditor receives it so only such splits get an automatically looked-up rate, and
   * saveTransaction clears it.
   */
  private boolean              isNewTxn      = false;
  private PelnoviaGUI mdGUI;
  private UserPreferences      prefs;

  /**
   * Builds the widgets with the root account's currency table and type, lays them out in nested
   * grid-bag panels, wires the listeners, and finally calls preferencesUpdated to load labels,
   * check-number choices and preference-driven settings; the account chooser starts disabled until
   * a transaction is loaded.
   */
  public SplitTxnEditor(PelnoviaGUI gui, RootAccount acct) {
    this.rootAccount = acct;
    mdGUI = gui;
    currencyTable = acct.getCurrencyTable();
    currencyType = acct.getCurrencyType();
    prefs = mdGUI.getMain().getPreferences();
    char dec = prefs.getDecimalChar();
    // The grouping character is whichever of '.' and ',' is not the decimal character, so a
    // decimal ',' gives '.', and any other decimal character gives ','.
    char com = dec==','?'.':',';

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    final JPanel acctPanel = new JPanel(gridbag);
    final JPanel datePanel = new JPanel(gridbag);
    final JPanel descPanel = new JPanel(gridbag);
    

    acctPanel.setOpaque(true);

    dateField = new JDateField(prefs.getShortDateFormatter());
    dateField.setEditable(false);
    taxDateField = new JDateField(prefs.getShortDateFormatter());
    taxDateField.setEditable(false);
    KeyListener dateUpdater = new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if(evt.getSource()==dateField || evt.getSource()==taxDateField) {
          // we only care about a "swap" gesture - which is cmd/alt-Y
          if(evt.getKeyCode() != KeyEvent.VK_Y        ||
             !(evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
            return;
          }
          synchronizeDates();
        }
      }
    };


    accountChoice = new AccountChoice(acct, mdGUI);
    accountChoice.setShowBankAccounts(true);
    accountChoice.setShowCreditCardAccounts(true);
    accountChoice.setShowInvestAccounts(true);
    accountChoice.setShowIncomeAccounts(true);
    accountChoice.setShowExpenseAccounts(true);
    accountChoice.setShowAssetAccounts(true);
    accountChoice.setShowLiabilityAccounts(true);
    accountChoice.setShowLoanAccounts(true);
    // The chooser accepts typed text but stays disabled until setEnabled(true) or populateFields
    // turns it on.
    accountChoice.setEditable(true);
    accountChoice.setEnabled(false);
    
    Dimension dim = accountChoice.getMinimumSize();
    // Halving only the width means, for example, a minimum of 300 by 24 becomes 150 by 24, so the
    // layout may squeeze the chooser to half its natural minimum.
    dim = new Dimension(dim.width/2, dim.height); // FIXME this hack shouldn't be necessary, isn't pref/min set properly?
    accountChoice.setMinimumSize(dim);

    payeeField = new JTextField(25);

    statusSelector = new StatusButton(mdGUI);

    paymentField = new JCurrencyField(currencyType, currencyTable, dec, com);
    depositField = new JCurrencyField(currencyType, currencyTable, dec, com);

    checkNumField = new JComboBox();
    checkNumField.setEditable(true);

    // The rate editor is built in the root account's currency and holds a reference to this
    // editor; setContainerAccount and populateFields later change its currency types.
    rateEditor = new ExchangeRateEditor(mdGUI, currencyTable, currencyType, this);

    dateLabel = new JLabel(" ", SwingConstants.RIGHT);
    taxDateLabel = new JLabel(" ", SwingConstants.RIGHT);
    chkNumLabel = new JLabel(" ", SwingConstants.RIGHT);
    statusLabel = new JLabel(" ", SwingConstants.RIGHT);
    payeeLabel = new JLabel(" ", SwingConstants.RIGHT);
    paymentLabel = new JLabel(" ", SwingConstants.LEFT);
    depositLabel = new JLabel(" ", SwingConstants.LEFT);
    accountLabel = new JLabel(" ");

    add(datePanel, AwtUtil.getConstraints(0, 1, 1f, 0, 1, 1, true, true));

    datePanel.add(dateLabel,  AwtUtil.getConstraints(0,0,0f,0f,1,1,true,true));
    datePanel.add(dateField,  AwtUtil.getConstraints(1,0,0f,0f,1,1,false,false));

    datePanel.add(taxDateLabel,  AwtUtil.getConstraints(0,1,0f,0f,1,1,true,true));
    datePanel.add(taxDateField,  AwtUtil.getConstraints(1,1,1f,0f,1,1,false,false));

    datePanel.add(new JLabel(" "),  AwtUtil.getConstraints(2,0,1f,0f,1,1,false,false));

    datePanel.add(chkNumLabel,  AwtUtil.getConstraints(3,0,0f,0f,1,1,true,true));
    datePanel.add(checkNumField,      AwtUtil.getConstraints(4,0,0f,0f,1,1,true,true));

    datePanel.add(new JLabel(" "),  AwtUtil.getConstraints(5,0,0f,0f,1,1,false,false));

    datePanel.add(statusSelector, AwtUtil.getConstraints(6,0,0f,0f,1,1,false,false));

    add(descPanel, AwtUtil.getConstraints(0, 2, 1f, 1f, 3, 1, true, true));

    final JPanel amtPanel = new JPanel(new GridLayout(1, 2));
    amtPanel.setOpaque(false);
    amtPanel.add(paymentLabel);
    amtPanel.add(depositLabel);
    descPanel.add(amtPanel, AwtUtil.getConstraints(2, 0, 0f, 0f, 2, 1, true, true));

    descPanel.add(payeeLabel, AwtUtil.getConstraints(0, 1, 0, 0f, 2, 1, true, true));
    descPanel.add(payeeField, AwtUtil.getConstraints(1, 1, 1f, 0f, 2, 1, true, true));


    descPanel.add(payeeField, AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, true, true));
    descPanel.add(Box.createHorizontalStrut(8),
		  AwtUtil.getConstraints(3, 1, 0f, 0f, 1, 1, true, true));
    descPanel.add(paymentLabel, AwtUtil.getConstraints(4, 0, 0f, 0f, 1, 1, true, true));
    descPanel.add(depositLabel, AwtUtil.getConstraints(6, 0, 0f, 0f, 1, 1, true, true));
    descPanel.add(paymentField, AwtUtil.getConstraints(4, 1, 1f, 0f, 1, 1, true, false));
    descPanel.add(Box.createHorizontalStrut(8),
		  AwtUtil.getConstraints(5, 1, 0f, 0f, 1, 1, true, true));
    descPanel.add(depositField, AwtUtil.getConstraints(6, 1, 1f, 0f, 1, 1, true, false));


    // set up the second line
    descPanel.add(accountLabel, AwtUtil.getConstraints(1, 2, 0f, 0f, 1, 1, true, true));
    descPanel.add(accountChoice, AwtUtil.getConstraints(2, 2, 1f, 0f, 1, 1, true, true));
    descPanel.add(rateEditor,    AwtUtil.getConstraints(4, 2, 1f, 0f, 3, 2, true, true));

    descPanel.add(Box.createVerticalStrut(6),
		  AwtUtil.getConstraints(2, 3, 0f, 0f, 1, 1, true, true));

    final JPanel bottomPanel = new JPanel(gridbag);
    add(bottomPanel, AwtUtil.getConstraints(0, 4, 1f, 1f, 3, 1, true, true));

    setOpaque(true);
    setBackground(Color.cyan);

    rateEditor.setOpaque(false);
    datePanel.setOpaque(false);
    acctPanel.setOpaque(false);
    descPanel.setOpaque(false);
    bottomPanel.setOpaque(false);

    // Both completers share this object as their source; findAutoCompletions and getTextForObject
    // tell the two fields apart by comparing the field reference.
    new AutoCompletion(this, payeeField);
    new AutoCompletion(this, (JTextField)checkNumField.getEditor().getEditorComponent());

    // focusGained selects all text only for text components, which includes the payee field; for
    // the combo itself only focusLost applies and closes its popup.
    checkNumField.addFocusListener(this);
    payeeField.addFocusListener(this);

    // keyReleased uses these registrations to refresh the rate editor whenever either amount
    // changes.
    paymentField.addKeyListener(this);
    depositField.addKeyListener(this);

    accountChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        // update the amount fields and rate editor for the newly selected account
        accountSelected();
      }
    });

    // this makes the check number increase with + and = keys and decrease with - and _ keys
    KeyAdapter checkNumAdjuster = new KeyAdapter() {
      public void keyTyped(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if (ch == '-' || ch == '_' || ch == '=' || ch == '+') {
          JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            evt.consume();
          }
        }
      }
      public void keyPressed(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if (ch == '-' || ch == '_') {
          JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            // parseInt can still throw on an all-digit string too large for an int, for example
            // "99999999999"; the event has already been consumed, so the text simply stays as it
            // was and the trace is printed.
            try {
              evt.consume();
              chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
          }
        }
        else if (ch == '+' || ch == '=') {
          JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) + 1));
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
          }
          else if (chkNumVal.length() == 0 && account != null) {
            evt.consume();
            chkField.setText(String.valueOf(account.getNextCheckNumber()));
          }
        }
      }
    };
    checkNumField.getEditor().getEditorComponent().addKeyListener(checkNumAdjuster);
    // Choosing a list entry wrapped in angle brackets replaces it with the container account's
    // next check number; without a container account the bracketed text stays selected.
    checkNumField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        String chk = String.valueOf(checkNumField.getSelectedItem());
        if (chk.startsWith("<") && chk.endsWith(">") && account != null) {
          checkNumField.setSelectedItem(String.valueOf(account.getNextCheckNumber()));
        }
      }
    });


    // This runs after every field exists, because preferencesUpdated touches the tax-date widgets,
    // the amount fields, the check-number combo and the labels.
    preferencesUpdated();

    PelnoviaLAF.installUIRecursive(this);

    setBorder(new EmptyBorder(10,10,10,10));
  }
  /**
   * Swing calls updateUI on a look-and-feel change; the custom look is reinstalled later through
   * invokeLater(this), which runs run() on the event queue after the standard update finishes.
   */
  public void updateUI() {
    super.updateUI();
    SwingUtilities.invokeLater(this);
  }

  public void run() {
    PelnoviaLAF.installUIRecursive(this);
  }

  /**
   * This does nothing when the same account is passed again; otherwise it retargets the chooser
   * and switches both amount fields and the rate editor's other currency to that account's
   * currency. Because getCurrencyType is called on it, the argument must be non-null.
   */
  public void setContainerAccount(Account container) {
    if (this.account == container) return;
    this.account = container;
    accountChoice.setContainerAccount(container);
    currencyType = account.getCurrencyType();
    paymentField.setCurrencyType(currencyType);
    depositField.setCurrencyType(currencyType);
    rateEditor.setOtherCurrencyType(currencyType);
  }
  public Account getContainerAccount() {
    return account;
  }

  /**
   * With no account selected both amount fields are disabled; otherwise they switch to the chosen
   * account's currency, though this method does not re-enable them. Either way, the rate editor is
   * then re-evaluated, with an automatic rate only for a new split.
   */
  private void accountSelected() {
    final Account acct = accountChoice.getSelectedAccount();
    if(acct == null) {
      paymentField.setEnabled(false);
      depositField.setEnabled(false);
    }
    else {
      final CurrencyType ct = acct.getCurrencyType();
      paymentField.setCurrencyType(ct);
      depositField.setCurrencyType(ct);

    }
    updateRateEditor(isNewTxn);
  }

  void preferencesUpdated() {
    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    final boolean showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);

    taxDateField.setVisible(showTaxDate);
    taxDateLabel.setVisible(showTaxDate);

    // The single-int Color constructor ignores the top byte, so the stored setting always yields
    // an opaque background.
    setBackground(new Color(prefs.getIntSetting("gui.txn_edit_bg", 0xFFCCFFFF)));

    paymentField.updatePreferences(prefs);
    depositField.updatePreferences(prefs);

    setLabels();
  }

  void setLabels() {
    // it's very finicky...always set our list of check numbers before our model!
    Object o = checkNumField.getSelectedItem();
    checkNumTags = rootAccount.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
    DefaultComboBoxModel cbm = new DefaultComboBoxModel(checkNumTags);
    checkNumField.setModel(cbm);
    checkNumField.setSelectedItem(o);

    dateLabel.setText(mdGUI.getResources().getString("txn_date") + ": ");
    taxDateLabel.setText(mdGUI.getResources().getString("txn_tax_date") + ": ");
    chkNumLabel.setText(mdGUI.getStr("txn_checknum") + ": ");
    statusLabel.setText(mdGUI.getResources().getString("txn_status") + ": ");
    payeeLabel.setText(mdGUI.getResources().getString("txn_payee") + ": ");
    paymentLabel.setText(mdGUI.getResources().getString("txn_debit") + ": ");
    depositLabel.setText(mdGUI.getResources().getString("txn_credit") + ": ");
    accountLabel.setText(mdGUI.getResources().getString("account") + ": ");

    // The date format and decimal character are read again here, so a preference change reaches
    // the date fields, the rate editor and both amount fields.
    CustomDateFormat dateFmt = mdGUI.getMain().getPreferences().getShortDateFormatter();
    dateField.setDateFormat(dateFmt);
    taxDateField.setDateFormat(dateFmt);

    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    char com = dec==','?'.':',';

    rateEditor.setDecimalCharacter(dec);

    paymentField.setDecimalCharacter(dec, com);
    depositField.setDecimalCharacter(dec, com);
  }

  public void setCheckNumber(String newCheckNum) {
    checkNumField.setSelectedItem(newCheckNum);
  }

  public void setMemo(String memo) {

  }

  /**
     Set the tax date = to the non-tax date. This is a convenience
     for the user - e.g. so that when recording new transactions,
     the tax date field doesn't have to be manually updated.
  */
  private void synchronizeDates() {
    if(taxDateField != null) {
      taxDateField.setDate(dateField.getDate());
    }
  }

  // -------------------------------------------------------
  //  Our interface methods
  // -------------------------------------------------------

  public SplitTxn getCurrentTransaction() {
    return origTxn;
  }
  /**
   * A negative value shows its magnitude as a payment and a non-negative one as a deposit; for
   * example -500 gives payment 500 and deposit 0, and 500 gives deposit 500.
   */
  public void setValue(long txnValue) {
    if(txnValue < 0)
		  { paymentField.setValue(-txnValue); depositField.setValue(0);
		  } else
		  { paymentField.setValue(0); depositField.setValue(txnValue); }
  }
  /**
   * The sign is reversed relative to setValue, matching getTransactionAmount: 500 becomes -500 and
   * shows as payment 500, and getTransactionAmount then returns 500 again.
   */
  private void setAmount(long amount) {
    amount = -amount;
    if(amount < 0)
		  { paymentField.setValue(-amount); depositField.setValue(0);
		  } else
		  { paymentField.setValue(0); depositField.setValue(amount); }
  }
  public void setDate(long dt) {
    dateField.setDate(dt);
  }
  public void setTaxDate(long dt) {
    taxDateField.setDate(dt);
  }
  public void setPayee(String newPayee) {
    payeeField.setText(newPayee);
  }
  public void setEnabled(boolean val) {
    dateField.setEnabled(val);
    taxDateField.setEnabled(val);
    checkNumField.setEnabled(val);
    accountChoice.setEnabled(val);
    payeeField.setEnabled(val);
    statusSelector.setEnabled(val);
    paymentField.setEnabled(val);
    depositField.setEnabled(val);
    rateEditor.setEnabled(val);
  }
  /**
   * The container account is set before populateFields, so the amount fields and rate editor
   * already carry the right currency when the values are filled in; a null split disables every
   * editor and clears the fields.
   */
  public synchronized void setCurrentTransaction(SplitTxn txn) {
    origTxn = txn;
    setEnabled(txn != null);

    if (txn == null) {
      clearFields();
      return;
    }
    setContainerAccount(txn.getAccount());
    // A negative id marks the split as new, which enables the automatic rate lookup and the
    // empty-split rule in transactionModified.
    isNewTxn = txn.getTxnId() < 0;
    populateFields();
  }
  /**
   * This always returns true; when a split is loaded it is dropped first, which clears the fields
   * and disables editing.
   */
  public boolean goingAway() {
    if(origTxn == null || origTxn == null) return true;
    setCurrentTransaction(null);
    return true;
  }

  public void goneAway() {
    accountChoice.goneAway();
  }


  /**
     Determine if this transaction has been modified from the original
  */
  public boolean transactionModified() {
    // if no transaction is selected, there is no modification
    if (origTxn == null) { return false; }

    // or if the description, check number and amount are not set
    // in a new transaction, treat this as an unmodified transaction
    if (origTxn.getTxnId() < 0 &&
        payeeField.getText().trim().length() <= 0 &&
        String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0 &&
        getTransactionAmount() == 0) {
      // A new split with no description, no check number and a zero amount counts as unmodified,
      // so an untouched blank entry is not reported as a change.
      return false;
    }

    // is the account different?
    Account tmpAcct = accountChoice.getSelectedAccount();
    // Checks run in the order account, description, amount, status and check number, and the first
    // difference returns true; an empty chooser selection counts as a different account.
    if (tmpAcct == null || !tmpAcct.equals(origTxn.getParentTxn().getAccount())) {
      if (Main.DEBUG) System.err.println("different account was selected: "+accountChoice.getSelectedAccount());
      return true;
    }

    // is the description different?
    if (!payeeField.getText().trim().equals(origTxn.getDescription())) {
      if (Main.DEBUG) System.err.println("different description: "+payeeField.getText());
      return true;
    }

    // is the amount different?
    long oldValue = origTxn.getParentAmount();
    long newValue = getTransactionAmount();
    if (newValue != oldValue) {
      if (Main.DEBUG) System.err.println("different amounts: "+oldValue+" != "+newValue);
      return true;
    }

    // is the status different?
    if (statusSelector.getStatus() != origTxn.getStatus()) {
      if (Main.DEBUG) System.err.println("different status");
      return true;
    }

    // is the check number different?
    if (!String.valueOf(checkNumField.getSelectedItem()).trim().equals(origTxn.getCheckNumber().trim())) {
      if (Main.DEBUG) System.err.println("different status");
      return true;
    }
    return false;
  }

  // positive when the payment field outweighs the deposit field,
  // negative when the deposit field outweighs the payment field
  public long getTransactionAmount() {
    // Payment minus deposit in effect: payment 1200 with deposit 200 gives 1000, and payment 0
    // with deposit 300 gives -300.
    long newAmount = 0;
    newAmount -= paymentField.getValue();
    newAmount += depositField.getValue();

    return -newAmount;
  }

  /**
   * The rate is reset to 1.0 and the status to unreconciled, while the date fields keep their
   * previous values.
   */
  private void clearFields() {
    checkNumField.setSelectedItem("");
    rateEditor.setValue(1.0);
    payeeField.setText("");
    setAmount(0);
    statusSelector.setStatus(AbstractTxn.STATUS_UNRECONCILED);
  }

  private void populateFields() {
    if (origTxn == null) return;

    if (accountChoice.getItemCount()<=0) {
      // When the chooser has no entries, an unnamed expense account with id -1 in the base
      // currency is added under the root account before selection is attempted.
      rootAccount.addSubAccount(new ExpenseAccount("", -1, this.currencyTable.getBaseType(), null, null, rootAccount));
    }

    boolean multipleSplits = false;

    // see if there are multiple splits in the transaction
    ParentTxn parentTxn = origTxn.getParentTxn();
    // only allow changing the account when there is at most one split
    accountChoice.setEnabled(parentTxn.getSplitCount() <= 1);

    // The parent transaction's account is preferred; otherwise the chooser's default is used, and
    // it must yield an account because its currency is read just below.
    Account otherAccount = parentTxn.getAccount();
    if (otherAccount!=null) {
      // we will use this account
      accountChoice.setSelectedItem(otherAccount);
    }
    else {
      accountChoice.selectDefaultAccount();
      otherAccount = accountChoice.getSelectedAccount();
    }


    CurrencyType otherCurrency = otherAccount.getCurrencyType();
    rateEditor.setPrimaryCurrencyType(otherCurrency);
    rateEditor.setOtherCurrencyType(currencyType);
    // The split's stored rate is inverted before conversion to a user rate; for example a stored
    // rate of 0.8 passes 1.25.
    rateEditor.setValue(CurrencyTable.getUserRate(currencyType, otherCurrency, 1.0 / origTxn.getRate()));

    paymentField.setEnabled(true);
    depositField.setEnabled(true);
    dateField.setDate(new Date(origTxn.getDate()));
    taxDateField.setDate(new Date(origTxn.getTaxDate()));
    payeeField.setText(origTxn.getDescription());
    checkNumField.setSelectedItem(origTxn.getCheckNumber());

    // The parent amount goes through setAmount, so a positive parent amount appears in the payment
    // field.
    setAmount(origTxn.getParentAmount());
    statusSelector.setStatus(origTxn.getStatus());

    // For a new split this replaces the rate just set with one looked up by date; when the
    // currencies match, the rate is reset to 1.0 and the editor disabled.
    updateRateEditor(isNewTxn);
  }

  /**
   * Save the current transaction
   */
  public boolean saveTransaction() {
    // if no transaction is selected, there is nothing to modify
    if (origTxn == null) { mdGUI.beep(); return true; }

    // Committing the editor's text as the selection keeps a check number that was typed but never
    // confirmed from being lost when it is read below.
    checkNumField.hidePopup();
    checkNumField.setSelectedItem(checkNumField.getEditor().getItem());

    // if we are editing a transaction and the amount has changed, and the
    // transaction is cleared, then warn us
    if ((origTxn.getStatus() == AbstractTxn.STATUS_CLEARED &&

	 getTransactionAmount() != origTxn.getParentAmount()) ||

	(origTxn.getParentTxn().getStatus() == AbstractTxn.STATUS_CLEARED &&
	 getTransactionAmount() != origTxn.getParentAmount())
	||
        // or if the status has changed
	(origTxn.getStatus() != statusSelector.getStatus() &&
	 origTxn.getStatus() == AbstractTxn.STATUS_CLEARED)

	) {
      // A confirmation is required when the amount changed on a cleared split or a cleared parent,
      // or when the status moves away from cleared; if the user declines, the method returns false
      // and nothing is written.
      if (!mdGUI.askQuestion(mdGUI.getStr("question"),
		    mdGUI.getStr("ask_save_cleared_txn"))) {
	return false;
      }
    }

    origTxn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));
    origTxn.setDescription(payeeField.getText());

    // set the status
    origTxn.setStatus(statusSelector.getStatus());

    long amount = getTransactionAmount();

    // set the other account
    ParentTxn otherTxn = origTxn.getParentTxn();
    // The parent's account must be set before its currency is read below, so the rate is computed
    // for the newly chosen account.
    otherTxn.setAccount(accountChoice.getSelectedAccount());

    origTxn.setDescription(payeeField.getText());

    CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
    // With matching currencies the editor is ignored and 1.0 is used; otherwise the inverse of the
    // raw rate is passed, so a raw rate of 2.0 becomes 0.5.
    double rate = CurrencyTable.getRawRate(otherCurrency, currencyType, rateEditor.getValue());

    if (currencyType==otherCurrency) {
      origTxn.setParentAmount(1.0, amount);
    } 
    else {
      origTxn.setParentAmount(1.0/rate, amount);
    }

    // After a save the split is no longer treated as new, and the transaction set is told about
    // the change; the method returns true to the caller.
    isNewTxn = false;
    rootAccount.getTransactionSet().txnModified(origTxn);
    return true;
  }


  /**
   * Rate editing is disabled with the rate at 1.0 when nothing is selected, no container account
   * is set, or both currencies match, although the primary currency still follows the selection.
   * Otherwise the editor is enabled, and when autoSetRate is true the rate is looked up for the
   * date field's integer date.
   */
  private void updateRateEditor(boolean autoSetRate) {
    Account acct = accountChoice.getSelectedAccount();
    // if exchange rate editing is not needed then turn it off
    if(acct == null || account == null || acct.getCurrencyType()==account.getCurrencyType()) {
      rateEditor.setValue(1.0);      // set it so they don't have to
      if (acct==null) {
        rateEditor.setPrimaryCurrencyType(null);
      }
      else {
        rateEditor.setPrimaryCurrencyType(acct.getCurrencyType());
      }
      rateEditor.setEnabled(false);
    }
    else {
      // turn it on for the user
      CurrencyType otherCurr = acct.getCurrencyType();
      rateEditor.setPrimaryCurrencyType(otherCurr);
      if (autoSetRate) {
        rateEditor.setValue(CurrencyUtil.getUserRate(otherCurr, currencyType, dateField.getDateInt()));
      }
      rateEditor.setEnabled(true);
    }
  }

  // ================================================================
  // Interface AutoCompletable
  // ================================================================
  private boolean completing = false;
  private boolean                descriptionWasCompleted = false;
  private AbstractTxn  matchedTransaction = null;

  /**
   * Description matches are limited to one split from the container account; that split becomes
   * the completion object, and getTextForObject turns it into its description. For the check
   * number, the first tag in list order that starts with the prefix is returned, so an empty
   * prefix matches the first tag. Null means no match or an unknown field.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    // if we're looking for the description from an identical transaction
    if (field == payeeField) {
      // Reset on every query, so after this call it records only whether the latest prefix found a
      // matching split.
      descriptionWasCompleted = false;

      if (account == null) return null;

      SplitTxn[] matches = rootAccount.getTransactionSet().matchSplitPayee(account, prefix, caseSensitiveAutoCompletion, 1);
      if ((matches != null) && (matches.length > 0)) {
        matchedTransaction = matches[0];
      }
      else {
        matchedTransaction = null;
      }
      if (matchedTransaction == null) {
        return null;
      }

      descriptionWasCompleted = true;
      return new Object[] { matchedTransaction };
    }
    else if (field == checkNumField.getEditor().getEditorComponent()) {
      for (int i=0; i<checkNumTags.length; i++) {
        if (checkNumTags[i].startsWith(prefix)) {
          return new Object[] { checkNumTags[i] };
        }
      }
    }
    return null;
  }
  public String getTextForObject(JTextComponent field, Object obj) {
    if (field == payeeField) {
      // The cast holds because findAutoCompletions returns only split objects for the payee field.
      return ((AbstractTxn)obj).getDescription();
    }

    return String.valueOf(obj);
  }

  // This applies to the paymentField and depositField
  public void keyPressed(KeyEvent evt) {
    try {
      // if we are autocompleting, we must wait for autocompletion to finish
      // before proceeding to other events
      if (completing) {
        Thread.currentThread().sleep(100);
      }
    }
    catch (Exception e) {}
  }

  public void keyReleased(KeyEvent evt) {
    // Releasing Shift alone is ignored, and only releases in the two amount fields refresh the
    // rate editor.
    if (evt.getKeyCode() == KeyEvent.VK_SHIFT) return;
    // if either of the amount fields are changed, then update the exchange rate box
    Object src = evt.getSource();
    if (src==paymentField || src==depositField) {
      rateEditor.refresh();
    }
  }

  public void keyTyped(KeyEvent evt) {
    try {
      // if we are autocompleting, we must wait for autocompletion to finish
      // before proceeding to other events
      if (completing) {
        Thread.currentThread().sleep(100);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Selecting everything on focus means the next keystroke replaces the field's content instead of
   * appending to it.
   */
  public void focusGained(FocusEvent evt) {
    Object src = evt.getSource();
    if (src instanceof JTextComponent) {
      ((JTextComponent)src).selectAll();
    }
  }
  public void focusLost(FocusEvent evt) {
    // Closes the check-number list when the combo loses focus, so it does not stay open over other
    // fields.
    if (evt.getSource() == checkNumField) {
      checkNumField.hidePopup();
    }
  }

  public void requestFocus() {
    // Focus requests on the panel go to the date field instead of the panel itself.
    dateField.requestFocus();
  }
}
