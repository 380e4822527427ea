package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AddressBook;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/** 
 * This is the GUI editor used to manipulate single entry transactions, although
 * it is able to deal with multiple splits.
 */

public class TxnEditor extends JPanel implements ActionListener, AutoCompletable, KeyListener, FocusListener, TxnEditorInterface {
  /**
   * Shared by every editor instance. saveTransaction sets it to the date of the transaction it
   * just saved.
   */
  public static long lastDate = Util.getStrippedDate();

  /**
   * Refreshed from the "gen.case_sensitive_ac" preference in preferencesUpdated, which defaults to
   * false. It is passed to matchPayee for payee auto-completion.
   */
  private boolean caseSensitiveAutoCompletion = true;

  private AutoCompletion payeeCompleter;

  private JDateField dateField;
  private JDateField taxDateField;
  private AccountChoice accountChoice;
  private JTextField payeeField;

  private String pmtLabel = "txn_debit";
  private String depLabel = "txn_credit";

  private String[] checkNumTags = new String[0];
  private StatusButton statusSelector;
  private JCurrencyField paymentField;
  private JCurrencyField depositField;
  private JComboBox checkNumField;
  /**
   * The same component returned by checkNumField's editor, so text typed here is not in the combo
   * box selection until it is committed.
   */
  private JTextField checkNumTextField; // keep a shortcut to the text field in the checkfield
  private JButton splitsButton;
  private JButton deleteSplitsButton;
  private JTextArea memoField;
  private ExchangeRateEditor rateEditor;

  private JLabel splitsLabel;
  private JLabel dateLabel;
  private JLabel taxDateLabel;
  private JLabel chkNumLabel;
  private JLabel statusLabel;
  private JLabel payeeLabel;
  private JLabel paymentLabel;
  private JLabel depositLabel;
  private JLabel accountLabel;
  private JLabel memoLabel;

  private RootAccount rootAccount;
  private Account account = null;
  private CurrencyType currencyType;
  private CurrencyTable currencyTable;
  private ParentTxn currentTxn = null;
  private ParentTxn origTxn = null;
  private boolean isAsset = false;
  private boolean isExpense = false;
  private boolean isLiability = false;
  private boolean isIncome = false;
  private boolean isNewTxn = false;

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;

  private String matchedCheckNum = null;

  private ParentTxn matchedTransaction = null;

  private AddressBook.AddressEntry matchedAddressBookEntry;
  private AddressSelector addressSelector;
  private AddressBook addressBook;
  
  private boolean onlineMode = false;

  //===========================================================================

  /** 
   * Constructed with a <code>PelnoviaGUI</code> back reference and the active
   * <code>RootAccount</code>.
   */
  public TxnEditor(PelnoviaGUI m, RootAccount r) {
    mdGUI = m;
    rootAccount = r;
    currencyTable = rootAccount.getCurrencyTable();
    currencyType = rootAccount.getCurrencyType();

    prefs = mdGUI.getMain().getPreferences();
    addressBook = rootAccount.getAddressBook();
    char dec = prefs.getDecimalChar();
    // The grouping character is whichever of ',' and '.' is not the decimal character. A decimal
    // ',' gives a '.' separator, and anything else gives ','.
    char groupChar = (dec == ',') ? '.' : ',';

    GridBagLayout gridbag = new GridBagLayout();
    this.setLayout(gridbag);
    JPanel acctPanel = new JPanel(gridbag);
    JPanel chkPanel = new JPanel(gridbag);
    JPanel datePanel = new JPanel(gridbag);
    JPanel descPanel = new JPanel(gridbag);

    // create all of the editors
    dateField = new JDateField(prefs.getShortDateFormatter());
    taxDateField = new JDateField(prefs.getShortDateFormatter());
    // Ctrl, Alt or Meta plus Y in either date field copies the main date into the tax date. It
    // never copies the other way.
    KeyAdapter dateSynchronizer = new KeyAdapter() {
      public void keyPressed(KeyEvent evt) {
        if ((evt.getSource() == dateField) || (evt.getSource() == taxDateField)) {
          if ((evt.getKeyCode() == KeyEvent.VK_Y) &&
              (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
            synchronizeDates();
          }
        }
      }
    };
    dateField.addKeyListener(dateSynchronizer);
    taxDateField.addKeyListener(dateSynchronizer);

    accountChoice = new AccountChoice(rootAccount, mdGUI);
    accountChoice.setShowBankAccounts(true);
    accountChoice.setShowCreditCardAccounts(true);
    accountChoice.setShowInvestAccounts(true);
    accountChoice.setShowIncomeAccounts(true);
    accountChoice.setShowExpenseAccounts(true);
    accountChoice.setShowAssetAccounts(true);
    accountChoice.setShowLiabilityAccounts(true);
    accountChoice.setShowLoanAccounts(true);                            
    accountChoice.setEditable(true);
    // Halving the minimum width lets the layout shrink the account chooser below its natural size.
    Dimension dim = accountChoice.getMinimumSize();
    dim = new Dimension(dim.width / 2, dim.height);
    accountChoice.setMinimumSize(dim);

    addressSelector = new AddressSelector(mdGUI, rootAccount);
    payeeField = new JTextField(25);
    statusSelector = new StatusButton(mdGUI);
    paymentField = new JCurrencyField(currencyType, currencyTable, dec, groupChar);
    depositField = new JCurrencyField(currencyType, currencyTable, dec, groupChar);
    checkNumField = new JComboBox();
    checkNumField.setEditable(true);
    checkNumTextField = ((JTextField)checkNumField.getEditor().getEditorComponent());
    memoField = new JTextArea(1, 10);
    memoField.setLineWrap(true);
    // Tab and shift-Tab are remapped so they move focus out of the memo area and do not insert a
    // tab. If the remapping fails, it is only logged and the memo keeps the default key handling.
    try {
      final InputMap memoIM = memoField.getInputMap();
      final KeyStroke tabKS = KeyStroke.getKeyStroke("TAB");
      final KeyStroke stabKS = KeyStroke.getKeyStroke("shift TAB");
      memoField.getActionMap().put(memoIM.get(tabKS), new AbstractAction("Move Focus Forwards") {
        public void actionPerformed(ActionEvent evt) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
      });
      memoField.getActionMap().put(memoIM.get(stabKS), new AbstractAction("Move Focus Backwards") {
        public void actionPerformed(ActionEvent evt) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
        }
      });
    } catch (Throwable t) {
      System.err.println("unable to force tab key to change focus in memo field: " + t);
    }
    rateEditor = new ExchangeRateEditor(mdGUI, currencyTable, currencyType, this);

    splitsButton = new JButton(" ");
    deleteSplitsButton = new JButton(" ");

    // Every label starts as a single space. setLabels, called through preferencesUpdated at the
    // end of the constructor, gives them their real text.
    dateLabel = new JLabel(" ", JLabel.RIGHT);  // these are dummy labels that are replaced when language tags are installed
    taxDateLabel = new JLabel(" ", JLabel.RIGHT);
    chkNumLabel = new JLabel(" ", JLabel.RIGHT);
    statusLabel = new JLabel(" ", JLabel.RIGHT);
    payeeLabel = new JLabel(" ", JLabel.RIGHT);
    paymentLabel = new JLabel(" ", JLabel.LEFT);
    depositLabel = new JLabel(" ", JLabel.LEFT);
    accountLabel = new JLabel(" ");
    memoLabel = new JLabel(" ", JLabel.RIGHT);
    splitsLabel = new JLabel(" ", JLabel.RIGHT);

    // lay out the screen

    // date and status panel
    datePanel.add(dateLabel, AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, true, true));
    datePanel.add(dateField, AwtUtil.getConstraints(1, 1, 1f, 0f, 1, 1, true, true, java.awt.GridBagConstraints.WEST));
    datePanel.add(Box.createVerticalStrut(6),
                  AwtUtil.getConstraints(1, 2, 0f, 0f, 1, 1, true, true));
    datePanel.add(taxDateLabel,
                  AwtUtil.getConstraints(0, 3, 0f, 0f, 1, 1, true, true));
    datePanel.add(taxDateField, 
                  AwtUtil.getConstraints(1, 3, 1f, 0f, 1, 1, false, false, java.awt.GridBagConstraints.WEST));
    datePanel.add(Box.createVerticalStrut(6),
                  AwtUtil.getConstraints(1, 4, 0f, 0f, 1, 1, true, true));
    datePanel.add(new JLabel(" "), AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, false, false));

    chkPanel.add(chkNumLabel, AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));
    chkPanel.add(checkNumField, AwtUtil.getConstraints(1, 0, 0f, 0f, 1, 1, true, true));
    chkPanel.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(2, 0, 0f, 0f, 1, 1, true, true));
    chkPanel.add(statusSelector, AwtUtil.getConstraints(3, 0, 0f, 0f, 1, 1, true, true));
    chkPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true));
    
    // account and desc panel
    descPanel.add(addressSelector, AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, false, true));
    descPanel.add(payeeLabel, AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true));
    descPanel.add(payeeField, AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, true, false));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(3, 1, 0f, 0f, 1, 1, true, true));
    descPanel.add(paymentLabel, AwtUtil.getConstraints(4, 0, 0f, 0f, 1, 1, true, true));
    descPanel.add(depositLabel, AwtUtil.getConstraints(6, 0, 0f, 0f, 1, 1, true, true));
    descPanel.add(paymentField, AwtUtil.getConstraints(4, 1, 1f, 0f, 1, 1, true, false));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(5, 1, 0f, 0f, 1, 1, true, true));
    descPanel.add(depositField, AwtUtil.getConstraints(6, 1, 1f, 0f, 1, 1, true, false));
    descPanel.add(accountLabel, AwtUtil.getConstraints(1, 2, 0f, 0f, 1, 1, true, true));
    descPanel.add(accountChoice,
                  AwtUtil.getConstraints(2, 2, 1f, 0f, 1, 1, true, true));
    descPanel.add(rateEditor, AwtUtil.getConstraints(4, 2, 1f, 0f, 3, 2, true, true));
    descPanel.add(Box.createVerticalStrut(6),
                  AwtUtil.getConstraints(2, 3, 0f, 0f, 1, 1, true, true));

    // memo panel
    JPanel bottomPanel = new JPanel(gridbag);
    bottomPanel.add(memoLabel,
                    AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, false, java.awt.GridBagConstraints.SOUTH));
    bottomPanel.add(memoField,
                    AwtUtil.getConstraints(1, 0, 1f, 1f, 1, 1, true, false, java.awt.GridBagConstraints.SOUTH));
    bottomPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(2, 0, 0f, 0f, 1, 1, true, true));

    // split txn buttons
    JPanel bp = new JPanel(new GridLayout(2, 1));
    bp.setOpaque(false);
    bp.add(splitsButton);
    bp.add(deleteSplitsButton);

    bottomPanel.add(bp,
                    AwtUtil.getConstraints(3, 0, 0f, 1f, 1, 1, true, false, java.awt.GridBagConstraints.SOUTH));

    // add all of the panels to the main panel
    add(datePanel,
        AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, true, true));
    add(chkPanel,
        AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true));
    add(descPanel,
        AwtUtil.getConstraints(0, 2, 1f, 0f, 2, 1, true, true));
    add(bottomPanel,
        AwtUtil.getConstraints(0, 4, 1f, 0f, 2, 1, true, false));

    // set the background color everywhere for now
    setBackground(Color.cyan);
    rateEditor.setOpaque(false);
    chkPanel.setOpaque(false);
    datePanel.setOpaque(false);
    acctPanel.setOpaque(false);
    descPanel.setOpaque(false);
    bottomPanel.setOpaque(false);

    // keyTyped swallows '-', '_', '=' and '+' while the check number is all digits, so they are
    // never inserted as text. keyPressed then steps the number down for '-' or '_' and up for '+'
    // or '='. For example, "1041" plus '+' gives "1042".
    KeyAdapter checkNumAdjuster = new KeyAdapter() {
      public void keyTyped(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if ((ch == '-') || (ch == '_') || (ch == '=') || (ch == '+')) {
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) evt.consume();  // nobody else will get this
        }
      }

      public void keyPressed(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if ((ch == '-') || (ch == '_')) {
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              // Digit strings too long for an int throw from parseInt. The exception is only
              // printed and the field is left as it was.
              checkNumField.setSelectedItem(String.valueOf(Integer.parseInt(chkNumVal) - 1));
              // The editor text is set as well as the selection so the visible text matches the
              // new number at once.
              checkNumTextField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
              checkNumField.hidePopup();
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
        } else if ((ch == '+') || (ch == '=')) {
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              checkNumField.setSelectedItem(String.valueOf(Integer.parseInt(chkNumVal) + 1));
              checkNumTextField.setText(String.valueOf(Integer.parseInt(chkNumVal) + 1));
              checkNumField.hidePopup();
            } catch (Throwable t) {
              t.printStackTrace();
            }
          } else if (chkNumVal.length() == 0) {
            if (account != null) {
              evt.consume();
              checkNumField.setSelectedItem(String.valueOf(account.getNextCheckNumber()));
              checkNumTextField.setText(String.valueOf(account.getNextCheckNumber()));
              checkNumField.hidePopup();
            }
          }
        }
      }
    };

    addressSelector.addActionListener(this);

    deleteSplitsButton.addActionListener(this);
    deleteSplitsButton.setOpaque(false);
    
    splitsButton.addActionListener(this);
    splitsButton.setMnemonic(KeyEvent.VK_L);  // L for split (or list)
    splitsButton.registerKeyboardAction(this, "edit_transaction_splits", KeyStroke.getKeyStroke(KeyEvent.VK_L, PelnoviaGUI.ACCELERATOR_MASK), WHEN_IN_FOCUSED_WINDOW);

    splitsButton.setOpaque(false);
    payeeCompleter = new AutoCompletion(this, payeeField);
    new AutoCompletion(this, checkNumTextField);

    payeeField.addFocusListener(this);
    dateField.addFocusListener(this);
    paymentField.addKeyListener(this);
    depositField.addKeyListener(this);
    checkNumTextField.addFocusListener(this);
    memoField.addFocusListener(this);

    checkNumTextField.addKeyListener(checkNumAdjuster);

    // Any entry written as "<...>" is replaced by the account's next check number. It is never
    // kept as the selected value.
    checkNumField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        String chk = String.valueOf(checkNumField.getSelectedItem());
        if (chk.startsWith("<") && chk.endsWith(">")) {
          if (account != null) {
            checkNumField.setSelectedItem(String.valueOf(account.getNextCheckNumber()));
            checkNumField.hidePopup();
          }
        }
      }
    });

    accountChoice.addAccountSelectionListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        // A new account choice may have a different currency. For new transactions the rate is
        // also filled in automatically.
        updateRateEditor(isNewTxn);
      }
    });

    // Explicit focus chain: date, check number, payee, payment, deposit, account, rate, status,
    // memo.
    dateField.setNextFocusableComponent(checkNumField.getEditor().getEditorComponent());
    ((JComponent)checkNumField.getEditor().getEditorComponent()).setNextFocusableComponent(payeeField);
    payeeField.setNextFocusableComponent(paymentField);
    paymentField.setNextFocusableComponent(depositField);
    depositField.setNextFocusableComponent(accountChoice.getEditor().getEditorComponent());
    ((JComponent)accountChoice.getEditor().getEditorComponent()).setNextFocusableComponent(rateEditor);
    accountChoice.setNextFocusableComponent(rateEditor);
    rateEditor.setNextFocusableComponent(statusSelector);
    statusSelector.setNextFocusableComponent(memoField);

    // Labels, colours and formats must be applied before the look and feel is installed over the
    // whole component tree.
    preferencesUpdated();
    PelnoviaLAF.installUIRecursive(this);
    setBorder(new EmptyBorder(10, 10, 10, 10));
  }

  //===========================================================================
  // setters and getters

  /**
   * If true, tell the editor that it's editing a transaction as part of the
   * online register. This allows special online register handling of certain
   * operations.
   */
  public void setOnlineMode(boolean val) { onlineMode = val; }
  public boolean getOnlineMode() { return onlineMode; }

  /**
   * Specify the containing <code>Account</code> for the transaction under
   * edit.
   */
  public void setContainerAccount(Account a) {
    if (a == account) return;

    account = a;
    // These flags pick the increase/decrease wording in setLabels, so they must be set before
    // setLabels runs at the end of this method.
    isAsset = (account.getAccountType() == Account.ACCOUNT_TYPE_ASSET);
    isExpense = (account.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE);
    isLiability = (account.getAccountType() == Account.ACCOUNT_TYPE_LIABILITY);
    isIncome = (account.getAccountType() == Account.ACCOUNT_TYPE_INCOME);
    accountChoice.setContainerAccount(a);
    currencyType = a.getCurrencyType();
    // Both amount fields and the rate editor follow the container account's currency.
    depositField.setCurrencyType(currencyType);
    paymentField.setCurrencyType(currencyType);
    rateEditor.setPrimaryCurrencyType(currencyType);
    setLabels();
  }

  /** Return the containing <code>Account</code> for the edited transaction. */
  public Account getContainerAccount() { return account; }

  /**
   * For initialization, update any cached preferences values.
   */
  void preferencesUpdated() {
    // Also hides or shows the tax date row, resets the background colour, and rebuilds the labels.
    // The background defaults to 0xFFCCFFFF when no colour is stored.
    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac",
                                                      false);
    boolean showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    taxDateField.setVisible(showTaxDate);
    taxDateLabel.setVisible(showTaxDate);
    dateLabel.setVisible(showTaxDate);
    setBackground(new Color(prefs.getIntSetting("gui.txn_edit_bg", 0xFFCCFFFF)));
    depositField.updatePreferences(prefs);
    paymentField.updatePreferences(prefs);
    setLabels();
  }

  /**
   * Check numbers of the form "{...}" are treated as this tag when a payee match is completed in
   * focusLost.
   */
  String getToBePrintedTag() {
    return "{"+mdGUI.getStr("chknum_print")+"}";
  }

  /**
   * Use the internationalization to properly set the user visible
   * labels of the various components. Also update the tags in
   * the check number field.
   */
  void setLabels() {
    // keep the current selection
    Object o = checkNumField.getSelectedItem();
    
    // get a list of the current tags for the account and their translations
    checkNumTags = rootAccount.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
    DefaultComboBoxModel cbm = new DefaultComboBoxModel(checkNumTags);

    // special label-handling code for credit card account types
    if ((account != null) && (account.getAccountType() == Account.ACCOUNT_TYPE_CREDIT_CARD)) {
      pmtLabel = "table_column_cc_charge";
      depLabel = "table_column_cc_pmt";
    } else {
      pmtLabel = "txn_debit";
      depLabel = "txn_credit";
    }

    checkNumField.setModel(cbm);
    checkNumField.setSelectedItem(o);
    splitsButton.setLabel(mdGUI.getStr("split_txn"));
    deleteSplitsButton.setLabel(mdGUI.getStr("del_splits"));
    dateLabel.setText(mdGUI.getStr("txn_date") + ": ");
    taxDateLabel.setText(mdGUI.getStr("txn_tax_date") + ": ");
    chkNumLabel.setText(mdGUI.getStr("txn_checknum") + ": ");
    statusLabel.setText(mdGUI.getStr("txn_status") + ": ");
    payeeLabel.setText(mdGUI.getStr("txn_payee") + ": ");

    // should we call the debit/credit labels something else?
    if (!isAsset && !isExpense) {
      if (isLiability) {
        paymentLabel.setText(mdGUI.getStr("increase") + ": ");
        depositLabel.setText(mdGUI.getStr("decrease") + ": ");
      }
      else if (isIncome) {
        paymentLabel.setText(mdGUI.getStr("increase") + ": ");
        depositLabel.setText(mdGUI.getStr("decrease") + ": ");
      }
      else {
        paymentLabel.setText(mdGUI.getStr(pmtLabel) + ": ");
        depositLabel.setText(mdGUI.getStr(depLabel) + ": ");
      }
    } else {
      paymentLabel.setText(mdGUI.getStr("decrease") + ": ");
      depositLabel.setText(mdGUI.getStr("increase") + ": ");
    }
    accountLabel.setText(mdGUI.getStr("account") + ": ");
    memoLabel.setText(mdGUI.getStr("txn_memo") + ": ");
    splitsLabel.setText("  " + mdGUI.getStr("txn_numsplits") + ": ");

    // The date format and decimal character are read again here, so a preference change takes
    // effect without rebuilding the editor.
    CustomDateFormat dateFmt = mdGUI.getMain().getPreferences().getShortDateFormatter();
    dateField.setDateFormat(dateFmt);
    taxDateField.setDateFormat(dateFmt);

    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    char groupChar = (dec == ',') ? '.' : ',';

    rateEditor.setDecimalCharacter(dec);
    paymentField.setDecimalCharacter(dec, groupChar);
    depositField.setDecimalCharacter(dec, groupChar);
  }

  /**
   * Copies one way only: the main date overwrites the tax date.
   */
  private void synchronizeDates() {
    taxDateField.setDate(dateField.getDate());
  }

  /** 
   * Get the transaction being edited.
   */
  public synchronized ParentTxn getCurrentTransaction() { return origTxn; }

  /**
   * Set the value of the txn when it has no splits or 1 split.
   */
  public void setValue(long l) {
    if (currentTxn != null) {
      if (currentTxn.getSplitCount() <= 1) {
        if (l < 0) {
          paymentField.setValue(-l);
          depositField.setValue(0);
        } else {
          paymentField.setValue(0);
          depositField.setValue(l);
        }
      }
    }
  }

  /**
   * Set the date of the txn to be added.
   */
  public void setDate(long l) { dateField.setDate(l); }
  
  /**
   * Set the tax date of the txn to be added.
   */
  public void setTaxDate(long l) { taxDateField.setDate(l); }
  
  /**
   * Set the check number for a new txn that we're going to add.
   */
  public void setCheckNumber(String s) { checkNumField.setSelectedItem(s); }

  /**
   * Set the payee for a new txn that we're going to add.
   */
  public void setPayee(String s) { payeeField.setText(s); }

  /**
   * Set the memo for a new txn that we're going to add.
   */
  public void setMemo(String s) { memoField.setText(s); }

  //===========================================================================

  // misc UI management methods

  public void setEnabled(boolean b) {
    dateField.setEnabled(b);
    taxDateField.setEnabled(b);
    accountChoice.setEnabled(b);
    payeeField.setEnabled(b);
    statusSelector.setEnabled(b);
    paymentField.setEnabled(b);
    depositField.setEnabled(b);
    checkNumField.setEnabled(b);
    splitsButton.setEnabled(b);
    // updateSplitsButton runs after splitsButton is enabled because the delete button's state
    // depends on the splits button.
    updateSplitsButton();
    memoField.setEnabled(b);
    rateEditor.setEnabled(b);
  }

  /**
   * Simple logic for delete splits button.
   */
  private void updateDelSplitsButton() {
    // Delete splits is enabled only when splitting is enabled and the working copy has more than
    // one split.
    if (splitsButton.isEnabled())
      deleteSplitsButton.setEnabled((currentTxn != null) &&
                                    (currentTxn.getSplitCount() > 1));
    else
      deleteSplitsButton.setEnabled(false);
  }

  //===========================================================================

  // transaction manipulation methods

  /**
   * Sets a new transaction to be "currently being edited" without saving.
   */
  public synchronized void setCurrentTransaction(ParentTxn txn) {
    // Cleared first so that nothing reads the previous working copy while the new transaction is
    // being loaded.
    currentTxn = null;
    origTxn = txn;
    setEnabled(txn != null);

    if (txn == null) {
      clearFields();
    } else {
      setContainerAccount(txn.getAccount());
      // A negative transaction id marks a transaction that has not been saved yet.
      isNewTxn = txn.getTxnId() < 0;

      // Set currentTxn to a duplicate so that we can edit it without
      // affecting the original txn until we actually save the changes
      currentTxn = txn.duplicate();        // a parent txn
      
      if (currentTxn.getSplitCount() < 0) {
        currentTxn.addSplit(new SplitTxn(currentTxn,
                                         0,
                                         1.0,
                                         accountChoice.getSelectedAccount(),
                                         "",
                                         -1,
                                         AbstractTxn.STATUS_UNRECONCILED));
      }

      // The copy is marked clean after setup so that only later user edits make splits dirty in
      // transactionModified.
      currentTxn.resetDirty();
      populateFields();
    }
  }

  /**
   * This is called if the editor is being thrown away and is being replaced.
   * @return true if it's ok to do goneAway
   */
  public synchronized boolean goingAway() {
    // Drops both transactions whether or not there were unsaved edits, and always reports that
    // replacement may proceed.
    if ((currentTxn == null) || (origTxn == null))
      return true;  // it's ok for the editor to be replaced

    currentTxn = null;
    origTxn = null;
    return true;
  }
  
  /**
   * This is called if the editor is being thrown away and is being replaced.
   * Note that this should NEVER be called unless the goingAway() method has been called successfully
   */
  public synchronized void goneAway() {
    addressSelector.goneAway();
    accountChoice.goneAway();
  }

  /**
   * Returns true if the transaction under edit has been modified by the user.
   */
  public synchronized boolean transactionModified() {
    if ((currentTxn == null) || (origTxn == null))
      return false;

    // A new transaction whose payee, check number, amount and memo are all blank counts as
    // unmodified, even if its date or splits differ.
    if (origTxn.getTxnId() < 0) {
      // new transaction
      boolean blankPayee = payeeField.getText().trim().length() <= 0;
      boolean blankCheckNum = String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0;
      long amount = getTransactionAmount();
      boolean blankAmount = (amount == 0);
      boolean blankMemo = memoField.getText().trim().length() <= 0;

      if (blankPayee && blankCheckNum && blankAmount && blankMemo) {
        return false;
      }
    }

    // Times of day are stripped first. The dates count as different only when they differ by more
    // than 46400000 ms.
    if (dateField.getDate().getTime() != origTxn.getDate()) {
      // compare the actual dates and allow for fuzzy matching of same date
      Calendar c1 = Calendar.getInstance();
      Calendar c2 = Calendar.getInstance();
      c2.setTime(dateField.getDate());
      c1.setTime(new Date(origTxn.getDate()));
      c1.set(Calendar.HOUR_OF_DAY, 12);
      c1.set(Calendar.MINUTE, 0);
      c1.set(Calendar.SECOND, 0);
      c2.set(Calendar.HOUR_OF_DAY, 12);
      c2.set(Calendar.MINUTE, 0);
      c2.set(Calendar.SECOND, 0);
      if (Math.abs(Util.stripTimeFromDate(dateField.getDate()).getTime() -
                   Util.stripTimeFromDate(origTxn.getDate())) >
          46400000L) {
        if (Main.DEBUG)
          System.err.println("Dates are different: new=" + c2.getTime() + " old=" + c1.getTime());
        return true;
      }
    }
    // The tax date is compared only while its field is shown, and only by year, month and day.
    if (taxDateField.isVisible() && (taxDateField.getDate().getTime() != origTxn.getTaxDate())) {
      // compare the actual dates
      Calendar c1 = Calendar.getInstance();
      Calendar c2 = Calendar.getInstance();
      c2.setTime(taxDateField.getDate());
      c1.setTime(new Date(origTxn.getTaxDate()));
      if ((c2.get(Calendar.YEAR) != c1.get(Calendar.YEAR)) ||
          (c2.get(Calendar.MONTH) != c1.get(Calendar.MONTH)) ||
          (c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH)))
      {
        if (Main.DEBUG)
          System.err.println("Tax dates are different: new=" + c2.getTime() + " old=" + c1.getTime());
        return true;
      }
    }
    if (currentTxn.getSplitCount() != origTxn.getSplitCount()) {
      if (Main.DEBUG)
        System.err.println(" different split counts: " + currentTxn.getSplitCount() + "!=" + origTxn.getSplitCount());

      return true;
    }
    // A split that is new (negative id) or has been marked dirty counts as a change.
    for (int i = 0; i < currentTxn.getSplitCount(); i++) {
      if ((currentTxn.getSplit(i).getTxnId() >= 0) &&
          !currentTxn.getSplit(i).isDirty())
      {
        continue;
      }
      if (Main.DEBUG)
        System.err.println("got new or dirty split: " + currentTxn.getSplit(i));

      return true;
    }
    // With a single split, the category chooser is compared to that split's account. An empty
    // choice counts as a change.
    if (currentTxn.getSplitCount() == 1) {
	  Account tmpAcct=accountChoice.getSelectedAccount();
      if (tmpAcct==null || !tmpAcct.equals(origTxn.getSplit(0).getAccount())) {
		if (Main.DEBUG)
          System.err.println("different account was selected: " + accountChoice.getSelectedAccount());
        return true;
      }
    }

    if (!payeeField.getText().trim().equals(origTxn.getDescription().trim())) {
      if (Main.DEBUG)
        System.err.println("different description: " + payeeField.getText());
      return true;
    }

    // The amount compared is the signed value from the fields: deposit minus payment.
    long oldAmount = origTxn.getValue();
    long newAmount = getTransactionAmount();
    if (newAmount != oldAmount) {
      if (Main.DEBUG)
        System.err.println("different amounts: " + oldAmount + " != " + newAmount);
      return true;
    }
    if (statusSelector.getStatus() != origTxn.getStatus()) {
      if (Main.DEBUG)
        System.err.println("different status");
      return true;
    }
    if (!String.valueOf(checkNumField.getSelectedItem()).trim().equals(origTxn.getCheckNumber().trim())) {
      if (Main.DEBUG)
        System.err.println("different check#");
      return true;
    }
    if (!memoField.getText().trim().equals(origTxn.getMemo().trim())) {
      if (Main.DEBUG)
        System.err.println("different memo: ");
      return true;
    }
    return false;
  }

  /**
   * Deposit minus payment. For example, a payment of 1500 and a deposit of 0 give -1500.
   */
  public long getTransactionAmount() {
    long newAmount = 0;
    newAmount -= paymentField.getValue();
    newAmount += depositField.getValue();
    return newAmount;
  }

  /**
   * Sets the payment/deposit values.
   */
  private void setAmount() {
    // With no working copy, both fields are set to zero.
    long amount = (currentTxn == null) ? 0L : currentTxn.getValue();

    // set the values
    if (amount < 0) {
      paymentField.setValue(-amount);
      depositField.setValue(0);
    } else {
      paymentField.setValue(0);
      depositField.setValue(amount);
    }
  }

  public void selectAccount(Account a) { accountChoice.setSelectedAccount(a); }

  /**
   * The working copy is not changed here. setValue does nothing while currentTxn is null.
   */
  private void clearFields() {
    rateEditor.setValue(1.0);
    payeeField.setText("");
    checkNumField.setSelectedItem("");
    memoField.setText("");
    setValue(0);
    statusSelector.setStatus(AbstractTxn.STATUS_UNRECONCILED);
    statusSelector.repaint();
    updateSplitsButton();
  }

  private void updateSplitsButton() {
    int numSplits = 0;

    // update the state of the split button
    if (currentTxn != null)
      numSplits = currentTxn.getSplitCount();

    // The split count is shown only when there is more than one split, as in "(3)".
    if (numSplits > 1)
      splitsButton.setLabel(mdGUI.getStr("split_txn") + " (" + numSplits +
                            ")");
    else
      splitsButton.setLabel(mdGUI.getStr("split_txn"));

    updateDelSplitsButton();
  }

  /**
   * Does all of the UI work necessary to get the editor showing and ready to
   * edit the current transaction.
   */
  private void populateFields() {
    if (currentTxn == null)
      return;

    // create a default expense category if necessary (to avoid problems while
    // editing transactions with no categories defined)
    if (accountChoice.getItemCount() <= 0) {
      account.getRootAccount().addSubAccount(new ExpenseAccount("",
          -1,
          currencyTable.getBaseType(),
          null, // no children
          null,
          account.getRootAccount()));
    }

    CurrencyType thisCurrency = currencyType;
    Account otherAccount = null;
    boolean multipleSplits = false;
    // More than one split: the account, amount and rate fields are locked, and editing goes
    // through the splits dialog.
    if (currentTxn.getSplitCount() > 1) {
      // show the user that this transaction must be edited with the splits
      // editor
      accountChoice.setSelectedAccount(null);
      accountChoice.setEnabled(false);
      multipleSplits = true;

    } else if (currentTxn.getSplitCount() == 1) {
      // select the other account that we can see
      accountChoice.setEnabled(true);
      otherAccount = currentTxn.getSplit(0).getAccount();
      if (otherAccount == null) {
        accountChoice.selectDefaultAccount();
      } else {
        accountChoice.setSelectedAccount(otherAccount);
      }
      // Read back from the chooser, because selectDefaultAccount may have picked a different
      // account than the split's.
      otherAccount = accountChoice.getSelectedAccount();
    } else {
      // no splits!
      accountChoice.setEnabled(true);
      otherAccount = accountChoice.selectDefaultItem();
    }
    accountChoice.repaint();  // look cleaner

    // adjust the rate field
    if (!multipleSplits) {
      if (otherAccount != null) {
        CurrencyType otherCurrency = otherAccount.getCurrencyType();
        rateEditor.setOtherCurrencyType(otherCurrency);
        // The rate editor shows the reciprocal of the split's user rate. saveTransaction and
        // editSplits invert it back with 1.0 / rateEditor.getValue().
        if (currentTxn.getSplitCount() >= 1)
          rateEditor.setValue(1.0/CurrencyTable.getUserRate(currencyType, otherCurrency, currentTxn.getSplit(0).getRate()));
        else
          updateRateEditor(true);

      } else
        updateRateEditor(true);

      // editable again
      paymentField.setEnabled(true);
      depositField.setEnabled(true);
      accountChoice.setEnabled(true);
    } else {
      paymentField.setEnabled(false);
      depositField.setEnabled(false);
      accountChoice.setEnabled(false);
      rateEditor.setOtherCurrencyType(null);
      rateEditor.setEnabled(false);
    }
    dateField.setDate(new Date(currentTxn.getDate()));
    taxDateField.setDate(new Date(currentTxn.getTaxDate()));
    payeeField.setText(currentTxn.getDescription());
    checkNumField.setSelectedItem(currentTxn.getCheckNumber());
    memoField.setText(currentTxn.getMemo());
    setAmount();
    statusSelector.setStatus(currentTxn.getStatus());

    updateSplitsButton();
    // For new transactions this replaces the rate set above with the rate for the field's date,
    // when the currencies differ.
    updateRateEditor(isNewTxn);
    addressSelector.setAddress(currentTxn.getAddress());
  }

  /**
   * Saves the info from the fields into the transaction being edited.
   * @return false if the save was refused
   */
  public boolean saveTransaction() {
    return saveTransaction(false);
  }

  /**
   * Saves the info from the fields into the transaction being edited.
   * @return false if the save was refused
   */
  public synchronized boolean saveTransaction(boolean applyVAT) {
    // With no transaction, this only beeps and still reports success.
    if (origTxn == null) {
      mdGUI.beep();
      return true;
    }

    // hide the popup before we save. This way, if there's a dialog, it will not
    // be blocked by the popup. Otherwise, when the dialog comes up, if the popup
    // is still on top of the frame, the dialog will not be in front
    checkNumField.hidePopup();

    // set whether the value changed!
    boolean valueChanged = origTxn.getValue() != currentTxn.getValue();

    // set the values from the fields
    checkNumField.setSelectedItem(checkNumField.getEditor().getItem());

    // confirm changes to the amount or status of a transaction with status 20
    if (((origTxn.getStatus() == AbstractTxn.STATUS_CLEARED) &&
        (getTransactionAmount() != origTxn.getValue())) ||
        ((origTxn.getStatus() != statusSelector.getStatus()) &&
         (origTxn.getStatus() == AbstractTxn.STATUS_CLEARED))) {
      // Declining the question refuses the save before anything has been written.
      if (!mdGUI.askQuestion(mdGUI.getStr("question"),
                             mdGUI.getStr("ask_save_cleared_txn"))) {
        return false;
      }
    }

    boolean newTxn = (origTxn.getTxnId() < 0);
    boolean hasLimit = newTxn && mdGUI.getMain().isLimited();
    int numTxns = 0;
    // In limited mode, new transactions are counted in the "newtxncount" root parameter. A missing
    // or unparseable value counts as 0. Once the count reaches 100, the save is refused outside
    // online mode.
    if (hasLimit && !onlineMode) {
      // the number of new transactions is kept as a root account parameter
      String param = account.getRootAccount().getParameter("newtxncount", null);
      if (param == null)
        numTxns = 0;
      else {
        try {
          numTxns = Integer.parseInt(param.trim());
        } catch (Throwable t) {
          // irrelevant
        }
      }
      if (numTxns >= 100) {
        // we won't allow this transaction change
        mdGUI.showErrorMessage(mdGUI.getStr("txn_limit_msg")+"\n   "+mdGUI.getMain().getSourceInformation().getPurchaseURL());
        return false;
      }
    }
    // The counter is increased even in online mode, where it is never checked.
    if (hasLimit) {
      RootAccount rootAccount = account.getRootAccount();
      rootAccount.setParameter("newtxncount",
                               String.valueOf(++numTxns));
    }

    // Header fields are written straight into the original transaction. Splits are first built on
    // the working copy and then merged in below.
    origTxn.setAddress(addressSelector.getAddress());
    origTxn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));
    origTxn.setMemo(memoField.getText());
    origTxn.setDate(dateField.getDate().getTime());
    // When the tax date field is hidden, the tax date always follows the main date.
    if (!taxDateField.isVisible()) synchronizeDates();
    origTxn.setTaxDate(taxDateField.getDate().getTime());

    origTxn.setDescription(payeeField.getText());
    origTxn.setStatus(statusSelector.getStatus());

    // A single-split transaction takes its account, payee and amount from the fields. A split is
    // created first if there is none.
    if (currentTxn.getSplitCount() <= 1) {
      // single split entry
      if (currentTxn.getSplitCount() < 1) {
        currentTxn.addSplit(new SplitTxn(currentTxn,
                                         0,
                                         0,
                                         1.0,
                                         accountChoice.getSelectedAccount(),
                                         "--------",
                                         -1,
                                         AbstractTxn.STATUS_UNRECONCILED));
      }
      // set the amount and currency attributes
      long amount = getTransactionAmount();

      SplitTxn otherTxn = currentTxn.getSplit(0);
      otherTxn.setAccount(accountChoice.getSelectedAccount());
      otherTxn.setDescription(payeeField.getText());

      CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
      // The editor's rate is inverted before conversion. For example, an editor value of 2.0 is
      // passed as 0.5.
      double rate = CurrencyTable.getRawRate(otherCurrency, currencyType,
          1.0 / rateEditor.getValue());
      otherTxn.setParentAmount(rate, amount);
    }

    // check whether the split count or any split's account has changed
    boolean splitAcctChanged = (origTxn.getSplitCount() != currentTxn.getSplitCount());
    if (origTxn.getTxnId() != -1) {
      for (int i = 0; i < origTxn.getSplitCount(); i++) {
        if (i < currentTxn.getSplitCount() && !origTxn.getSplit(i).getAccount().equals(currentTxn.getSplit(i).getAccount())) {
          splitAcctChanged = true;
          break;
        }
      }
    }

    // remove deleted line items from original transaction
    for (int i = 0; i < origTxn.getSplitCount(); i++) {
      SplitTxn split = origTxn.getSplit(i);

      // Each original split that no longer has a match in the working copy is removed. The rest
      // take the edited amounts, description, account and status.
      int indexOfSplit = currentTxn.indexOfSplit(split);
      if (indexOfSplit < 0) {
        // deleted split - remove it
        origTxn.removeSplit(split);
        // Removing a split shifts the following ones down, so the same index is checked again.
        i--;
      } else {
        // modified line - update it
        SplitTxn editedSplit = currentTxn.getSplit(indexOfSplit);
        split.takeAmounts(editedSplit);
        split.setDescription(editedSplit.getDescription());
        split.setAccount(editedSplit.getAccount());
        split.setStatus(editedSplit.getStatus());
      }
    }

    // add new line items from copied transaction
    for (int i = 0; i < currentTxn.getSplitCount(); i++) {
      SplitTxn split = currentTxn.getSplit(i);
      // Splits with negative ids were created in the working copy and are moved into the original.
      if (split.getTxnId() < 0) {
        // new split - add it
        origTxn.addSplit(split);
      }
    }
    // VAT is applied only after all splits have been merged.
    if (applyVAT) TxnUtil.applyVAT(origTxn);

    // Saving clears isNewTxn, so later account changes no longer set the rate automatically. After
    // the sound and lastDate update, the transaction set is notified that the transaction changed.
    isNewTxn = false;

    // user opinion: beep at me!
    if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
      mdGUI.getSounds().playSound("cash_register.au");
    }

    // set the static last date setting
    lastDate = origTxn.getDate();

    // notify the transaction set of the change
    account.getRootAccount().getTransactionSet().txnModified(origTxn);
    return true;
  }

  private boolean editingSplits = false;

  /**
   * Displays a dialog from which the user may select the split lines.
   */
  private void editSplits() {
    if (currentTxn == null) return;
    // The flag is reset in finally, so a failure in the dialog does not block later split editing.
    if (editingSplits) return; //prevent re-entrant behaviour!

    // With a single split, the field values are pushed into it first. That way the split dialog,
    // and a cancel from it, start from what the user currently sees.
    boolean startingFromOneTxn = (currentTxn.getSplitCount() == 1);
    try {
      editingSplits = true;
      // prepare the single split in case the user presses cancel -- this way,
      // we have the new settings that the user had selected in the recent edit
      if (startingFromOneTxn) {
        // single split entry
        SplitTxn otherTxn = currentTxn.getSplit(0);
        otherTxn.setAccount(accountChoice.getSelectedAccount());
        otherTxn.setDescription(payeeField.getText());

        CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
        double rate = CurrencyTable.getRawRate(otherCurrency, currencyType, 1.0 / rateEditor.getValue());
        otherTxn.setParentAmount(rate, getTransactionAmount());
      }

      // The dialog edits the working copy directly. Nothing reaches the original transaction until
      // saveTransaction.
      SplitEditor splitEditor = new SplitEditor(this,
                                                currentTxn,   // save splits to the current txn
                                                account.getRootAccount(),
                                                mdGUI,
                                                account,
                                                true,
                                                (currentTxn.getTxnId() < 0),
                                                getTransactionAmount(),
                                                payeeField.getText());
      splitEditor.setVisible(true);
    } finally {
      editingSplits = false;
      splitsWereModified();
      // The rate is filled in automatically only when the editing did not start from exactly one
      // split.
      updateRateEditor(!startingFromOneTxn);
    }
  }

  /**
   * Reloads the amount fields from the working copy. Account, amount and rate editing are locked
   * whenever more than one split remains.
   */
  private void splitsWereModified() {
    setAmount();

    // update the state of the UI
    boolean multipleSplits = (currentTxn.getSplitCount() > 1);
    accountChoice.setEnabled(!multipleSplits);
    paymentField.setEnabled(!multipleSplits);
    depositField.setEnabled(!multipleSplits);
    rateEditor.setEnabled(!multipleSplits);
    if (multipleSplits)
      accountChoice.setSelectedAccount(null);
    else {
      Account otherAcct = null;
      if (currentTxn.getOtherTxnCount() > 0) {
        otherAcct = currentTxn.getOtherTxn(0).getAccount();
      }
      if (otherAcct != null)
        accountChoice.setSelectedAccount(otherAcct);
      else
        accountChoice.selectDefaultAccount();
    }
    updateSplitsButton();
  }

  /**
   * Update the currency and exchange rate editor based on the selected account and
   * the exchange rate for the date.
   */
  private void updateRateEditor(boolean autoSetRate) {
    Account acct = accountChoice.getSelectedAccount();
    if ((acct != null) && (acct.getCurrencyType() != account.getCurrencyType())) {
      CurrencyType otherCurr = acct.getCurrencyType();
      rateEditor.setOtherCurrencyType(otherCurr);

      if (autoSetRate)
        rateEditor.setValue(CurrencyUtil.getUserRate(otherCurr, currencyType, dateField.getDateInt()));

      rateEditor.setEnabled(true);
    } else {
      rateEditor.setValue(1.0);
      if (acct == null)
        rateEditor.setOtherCurrencyType(null);
      else
        rateEditor.setOtherCurrencyType(acct.getCurrencyType());
      rateEditor.setEnabled(false);
    }
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if (src == splitsButton) {
      // do this in a deferred manner so that events don't get confused
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          editSplits();
        }
      });
    } else if (src == deleteSplitsButton) {
      // delete all but the first line item
      if ((currentTxn == null) || (currentTxn.getSplitCount() <= 1))
        return;

      // The total is captured before removal. After splitsWereModified reloads the fields from the
      // one remaining split, setValue puts the old total back into the fields.
      long oldTotalAmount = getTransactionAmount();

      // remove a split until we only have one left
      while (currentTxn.getOtherTxnCount() > 1) {
        // Only index 1 onward is removed, so the first split is always kept.
        currentTxn.removeSplit(1);
      }

      // change the selected account to the single remaining one,
      // or the default account if there is none
      Account otherAcct = null;
      if (currentTxn.getOtherTxnCount() > 0) {
          otherAcct = currentTxn.getOtherTxn(0).getAccount();
      }
      if (otherAcct != null)
        accountChoice.setSelectedAccount(otherAcct);
      else
        accountChoice.selectDefaultAccount();

      splitsWereModified();
      setValue(oldTotalAmount);
      updateRateEditor(true);
    } else if (src == addressSelector) {
      AddressBook.AddressEntry entry = addressSelector.getAddress();
      if (entry != null)
        payeeField.setText(entry.getName());
    }
  }

  /**
   * Returns all matched auto completions for a particular auto
   * completion. 
   * @param field The text field that needs the matches.
   * @param prefix The prefix to match for.
   * @return All matched values.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    // Payee completion: the first transaction in this account whose payee matches comes first. The
    // address book is tried only if there is none, using a prefix match that is always
    // case-sensitive. An empty prefix or no account returns null.
    if (field == payeeField) {
      // we either have a transaction whose description matches
      // or we have an entry in the address book that matches

      // give priority to the existing transaction descriptions
      matchedTransaction = null;
      if (prefix.length() < 1) return null;
      if (account == null) return null;
      matchedAddressBookEntry = null;
      ParentTxn[] matchedTxns = account.getRootAccount().getTransactionSet().matchPayee(account, prefix, caseSensitiveAutoCompletion, 1);
      if ((matchedTxns != null) && (matchedTxns.length > 0))
        matchedTransaction = matchedTxns[0];
      else
        matchedTransaction = null;
      if (matchedTransaction == null) {
        // if there was no match, check the address book
        int sizeOfBook = addressBook.getSize();
        for (int count = 0; count < sizeOfBook; count++) {
          if (addressBook.getEntry(count).getName().startsWith(prefix)) {
            matchedAddressBookEntry = addressBook.getEntry(count);
            return new Object[] { matchedAddressBookEntry };
          }
        }
      }
      if( matchedTransaction == null )
    	  return null;
      return new Object[] { matchedTransaction };
    }
    if (field == checkNumTextField) {
      // complete from the list of tags
      prefix = prefix.toUpperCase();
      for (int i = 0; i < checkNumTags.length; i++) {
        if (checkNumTags[i].toUpperCase().startsWith(prefix)) {
          matchedCheckNum = checkNumTags[i];
          return new Object[] { matchedCheckNum };
        }
      }
    }
    return null;
  }

  /**
   * Returns what textual representation should be put in the
   * text field for an <code>Object</code> returned by
   * <code>findAutoCompletions</code>.
   * @param field The text field being completed.
   * @param obj The object of interest
   * @return A <code>String</code> representation of the object.
   */
  public String getTextForObject(JTextComponent field, Object obj) {
    if (field == payeeField) {
      String result = "";
      if (obj instanceof AbstractTxn) {
        result = ((AbstractTxn)obj).getDescription();
      } else if (obj instanceof AddressBook.AddressEntry) {
        result = ((AddressBook.AddressEntry)obj).getName();
      }
      return result;
    } else {
      return String.valueOf(obj);
    }
  }

  /**
   * @param evt The event that just happened.
   */
  public void keyPressed(KeyEvent evt) {
  }

  /**
   * @param evt The event that just happened.
   */
  public void keyReleased(KeyEvent evt) {
    // Shift alone is ignored so that selecting completed text with shift still works.
    if (evt.getKeyCode() == KeyEvent.VK_SHIFT) return; // make sure auto-complete still works

    Object src = evt.getSource();

    if ((src == paymentField) || (src == depositField))
      rateEditor.refresh();
  }

  private boolean amountFieldChanging = false;

  /**
   * @param evt The event that just happened.
   */
  public void keyTyped(KeyEvent evt) {
    Object src = evt.getSource();
    char key = evt.getKeyChar();

    // Typing a digit or '.' into one amount field clears the other, so only one of payment and
    // deposit holds a value. The flag stops the clearing from re-entering this handler.
    if (!amountFieldChanging) {
      amountFieldChanging = true; // prevent re-entrant behaviour
      try {
        if (src == paymentField) {
          if (((key >= '0') && (key <= '9')) || (key == '.')) {
            depositField.setValue(0);
          }
        } else if (src == depositField) {
          if (((key >= '0') && (key <= '9')) || (key == '.')) {
            paymentField.setValue(0);
          }
        }
      } finally {
        amountFieldChanging = false;
      }
    }
  }

  public void focusGained(FocusEvent evt) {
    if (evt.getSource() instanceof JTextComponent) {
      // Entering any text field closes the check number popup and selects the whole text, so
      // typing replaces it.
      checkNumField.hidePopup();
      ((JTextComponent)evt.getSource()).selectAll();
    }
  }

  /**
   * Invoked when a component loses the keyboard focus.
   */
  public void focusLost(FocusEvent evt) {
    if (evt.getSource() == payeeField) {
      // A successful address book completion is applied first. A successful transaction completion
      // then overrides the payee and address below.
      if (payeeCompleter.completionWasSuccessful() && (matchedAddressBookEntry != null)) {
        // if there was a match in the address book, select that
        addressSelector.setAddress(matchedAddressBookEntry);
        payeeField.setText(matchedAddressBookEntry.getName());
      }

      boolean replaceCategory = false;
      if (payeeCompleter.completionWasSuccessful() && (matchedTransaction != null)) {
        payeeField.setText(matchedTransaction.getDescription());
        addressSelector.setAddress(matchedTransaction.getAddress());

        // decide which fields to fill in from the matched transaction
        long txnValue = depositField.getValue() - paymentField.getValue();
        boolean replaceSplits = false;
        boolean replaceCheckNum = false;
        boolean replaceMemo = false;
        boolean zeroCurrency = false;
        boolean isNewTxn = false;

        // This local flag shadows the field of the same name and is based only on the original
        // transaction's id.
        isNewTxn = origTxn == null || origTxn.getTxnId() < 0;
        try {
          // The amounts count as empty only when both fields are zero and there is at most one
          // split. If anything here throws, the flag stays false.
          zeroCurrency = paymentField.getValue() == 0 && depositField.getValue() == 0 && currentTxn.getSplitCount() <= 1;
        } catch (Exception ex) {
            // ignore
        }
        
        replaceCheckNum = String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0;
        replaceMemo = memoField.getText().trim().length() <= 0;
        // Splits are copied from the match when the amounts are empty. In online mode they are
        // also copied for a new single-split transaction whose amount equals the match's.
        replaceSplits = zeroCurrency ||
          ((currentTxn.getSplitCount() <= 1) &&
                           (txnValue == matchedTransaction.getValue()) &&
                           onlineMode &&
                           isNewTxn);
        // For a new single-split transaction, the category comes from the matched transaction even
        // when its splits are not copied.
        replaceCategory = replaceSplits || (isNewTxn && (currentTxn.getSplitCount() <= 1));

        int splitCount = matchedTransaction.getSplitCount();
        if (splitCount > 1) {
          if (replaceSplits) {
            // show the user that this transaction must be edited with the splits
            // editor
            accountChoice.setSelectedAccount(null);
            accountChoice.setEnabled(false);
            rateEditor.setEnabled(false);
            paymentField.setEnabled(false);
            depositField.setEnabled(false);
            updateRateEditor(false);
          }
        } else if (replaceCategory) {
          // take the category of the matched transaction
          Account acct = matchedTransaction.getOtherTxn(0).getAccount();

          accountChoice.setSelectedAccount(acct);
          updateRateEditor(true);
        }

        // A check number is copied only into an empty field, and only when the matched one is not
        // an integer. A value of the form "{...}" becomes the to-be-printed tag.
        if (replaceCheckNum && String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0) {
          String mChkNum = matchedTransaction.getCheckNumber();
          if(!StringUtils.isInteger(mChkNum)) {
        	  if(mChkNum.startsWith("{") && mChkNum.endsWith("}")) {
        		  checkNumField.setSelectedItem(getToBePrintedTag());
        	  } else {
        		  checkNumField.setSelectedItem(mChkNum);
        	  }
          }
        }
        if (replaceMemo)
          memoField.setText(matchedTransaction.getMemo());

        // Existing splits are replaced by fresh copies of the matched splits. The copies have id
        // -1, so saveTransaction adds them as new splits and keeps their amounts and VAT details.
        if (replaceSplits) {
          // if we are replacing splits, do the modification now
          // remove any existing splits
          while (currentTxn.getSplitCount() > 0)
            currentTxn.removeSplit(0);
          
          // add the splits from the matched transaction directly
          for (int i = 0; i < matchedTransaction.getSplitCount(); i++) {
            SplitTxn split = matchedTransaction.getSplit(i);
            SplitTxn newSplit = new SplitTxn(currentTxn,
                                             0,
                                             0,
                                             1.0,
                                             split.getAccount(),
                                             split.getDescription(),
                                             -1,
                                             AbstractTxn.STATUS_UNRECONCILED);
            newSplit.takeAmounts(split);
            TxnUtil.copyVATInfo(split, newSplit);
            currentTxn.addSplit(newSplit);
          }
          setAmount();
          updateSplitsButton();
          if (currentTxn.getSplitCount() > 1) {
            paymentField.setEnabled(false);
            depositField.setEnabled(false);
          } else {
            paymentField.setEnabled(true);
            depositField.setEnabled(true);
          }
        }
      }

    } else if (evt.getSource() == dateField) {
      // For a new transaction, leaving the date field copies its date into the tax date.
      if (currentTxn != null && currentTxn.getTxnId() < 0) {
        taxDateField.setDate(dateField.getDate());
      } else {
        dateField.getDate();
      }
    } else if (evt.getSource() == taxDateField) {
      taxDateField.getDate();
    } else if (evt.getSource() == checkNumTextField) {
      // The text is compared case-insensitively, so a completed tag is selected with its original
      // capitalisation.
      if ((matchedCheckNum != null) && (matchedCheckNum.toUpperCase().equals(checkNumTextField.getText().toUpperCase())))
        checkNumField.setSelectedItem(matchedCheckNum);
      checkNumField.hidePopup();
    }
  }

  public void requestFocus() {
    super.requestFocus();
    // Focus goes to the date field, which starts the focus chain.
    dateField.requestFocus();
  }
}
