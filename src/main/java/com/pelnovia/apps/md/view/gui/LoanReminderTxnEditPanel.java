/*
 * Swing panel for editing a loan payment reminder, with the paying (primary) account, the interest
 * and optional escrow accounts, and principal, interest, escrow and total amounts. The constructor
 * builds and lays out the fields, adding date fields and check-number shortcuts only in commit
 * mode. populateFields puts txn.duplicate() in currentTxn and arranges its splits so split 0 is
 * principal to the loan account, 1 is interest and 2 is escrow. It fills the amounts from the loan
 * account's next-payment figures. saveTransaction writes the fields into those splits by index and
 * moves them onto the caller's transaction, so populateFields must run first; item and focus
 * listeners keep the chosen accounts apart, the amount fields in the primary account's currency
 * and the total equal to its parts.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * GUI panel for editing a loan reminder transaction.
 */

public class LoanReminderTxnEditPanel extends JPanel
           implements AutoCompletable, FocusListener, ItemListener,
              KeyListener, Runnable {
   
   // swing components
   JDateField dateField;
   /**
    * Both date fields are created only in commit mode and stay null otherwise, which is why
    * synchronizeDates checks them for null.
    */
   JDateField taxDateField;
   /**
    * The account the payment is drawn from; its currency is applied to all four amount fields.
    */
   AccountChoice primaryAcctChoice;

   /**
    * A read-only text field that shows the loan account's name; the loan account itself is fixed
    * by the account field and cannot be chosen here.
    */
   private JTextField loanAcctChoice;
   private AccountChoice intAcctChoice;
   /**
    * Always built, but laid out and given a split only when the loan account has escrow.
    */
   private AccountChoice escrowAcctChoice;

   private JCurrencyField loanPmtField;
   private JCurrencyField intPmtField;
   private JCurrencyField escrowPmtField;
   /**
    * focusLost keeps this equal to principal + interest (+ escrow); typing a new total here
    * instead recomputes the principal in updateTotal.
    */
   private JCurrencyField totalPmtField;

   JComboBox checkNumField;
   private JTextArea memoField;
   private JTextField payeeField;
   
   /**
    * True when committing a real transaction with dates; false when editing the reminder itself,
    * where no date fields exist and saveTransaction uses today's date for conversion.
    */
   private boolean commitMode = false;

   /**
    * Read once from the loan account in the constructor; it decides the layout rows, the number of
    * splits and which amounts are summed.
    */
   private boolean escrow = false;
   /**
    * Items of the check number combo and the only source searched by findAutoCompletions.
    */
   private String[] checkNumTags = new String[0];
   
   private EditTransactionListener listener;
   /**
    * Working transaction set by populateFields; saveTransaction reads splits 0 to 2 from it, so it
    * is null until populateFields runs.
    */
   private ParentTxn currentTxn;
   private RootAccount rootAccount;
   /**
    * The loan account this reminder pays; split 0 is always pointed at it.
    */
   private LoanAccount account;

   private PelnoviaGUI mdGUI;

   /** Creates a new loan reminder transaction edit panel */
  public LoanReminderTxnEditPanel(PelnoviaGUI mdGUI, RootAccount rootAccount, LoanAccount account, boolean commitMode) {
      this.listener = listener;
      // The account choices are built first because the primary account's currency seeds the
      // amount fields; layout follows, then listeners, and primaryAccountSelected runs last so the
      // initial choices are checked against each other.
      this.mdGUI = mdGUI;
      this.rootAccount = rootAccount;
      this.account = account;
      this.commitMode = commitMode;
      this.escrow = account.getEscrow();

      UserPreferences prefs = mdGUI.getMain().getPreferences();
      char dec = prefs.getDecimalChar();
      // The grouping character is whichever of '.' and ',' is not the decimal character, e.g. a
      // decimal ',' gives '.', and any other decimal character gives ','.
      char com = dec == ',' ? '.' : ',';

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    JPanel leftPanel = new JPanel(gridbag);
    JPanel rightPanel = new JPanel(gridbag);
    JPanel topRtPanel = new JPanel(gridbag);
    JPanel topLtPanel = new JPanel(gridbag);
    JPanel descPanel = new JPanel(gridbag);

    // primary account choice
    primaryAcctChoice = new AccountChoice(rootAccount, mdGUI);
    primaryAcctChoice.setShowBankAccounts(true);
    primaryAcctChoice.setShowInvestAccounts(true);
    primaryAcctChoice.setShowCreditCardAccounts(true);
    primaryAcctChoice.setShowAssetAccounts(true);
    primaryAcctChoice.setShowLiabilityAccounts(true);
    primaryAcctChoice.setShowLoanAccounts(true);
    primaryAcctChoice.setShowIncomeAccounts(true);
    primaryAcctChoice.setShowExpenseAccounts(true);
    // When the filters leave the choice empty, a bank account with an empty name and the base
    // currency is added under the root account; the interest and escrow choices repeat this check.
    if(primaryAcctChoice.getItemCount() <= 0) {
        Account dudAccount = new BankAccount("", -1, rootAccount.getCurrencyTable().getBaseType(), null, null, rootAccount, 0);
        rootAccount.addSubAccount(dudAccount);
    }
    primaryAcctChoice.setEditable(true);
	primaryAcctChoice.selectDefaultAccount();

	loanAcctChoice = new JTextField(25);
        loanAcctChoice.setEditable(false);

    // interest account choice
    intAcctChoice = new AccountChoice(rootAccount, mdGUI);
    // The interest choice lists only expense accounts.
    intAcctChoice.setShowExpenseAccounts(true);
    if(intAcctChoice.getItemCount() <= 0) {
        Account dudAccount = new BankAccount("", -1, rootAccount.getCurrencyTable().getBaseType(), null, null, rootAccount, 0);
        rootAccount.addSubAccount(dudAccount);
    }
	intAcctChoice.selectDefaultAccount();

    // escrow account choice
    escrowAcctChoice = new AccountChoice(rootAccount, mdGUI);
    // The escrow choice lists expense, bank and asset accounts.
    escrowAcctChoice.setShowExpenseAccounts(true);
    escrowAcctChoice.setShowBankAccounts(true);
    escrowAcctChoice.setShowAssetAccounts(true);
    if(escrowAcctChoice.getItemCount() <= 0) {
        Account dudAccount = new BankAccount("", -1, rootAccount.getCurrencyTable().getBaseType(), null, null, rootAccount, 0);
        rootAccount.addSubAccount(dudAccount);
    }
	escrowAcctChoice.selectDefaultAccount();

    // set account choice cell renderers
    AccountTreeCellRenderer renderer = new AccountTreeCellRenderer(mdGUI);
    // Only the primary choice gets the tree renderer and the key selection manager; the other two
    // choices keep their defaults.
    renderer.setOverrideBackground(getBackground());
    primaryAcctChoice.setRenderer(renderer);
    primaryAcctChoice.setKeySelectionManager(new AccountKeySelectionManager());

    Account primaryAccount = primaryAcctChoice.getSelectedAccount();
    CurrencyTable currTable = rootAccount.getCurrencyTable();

    // All amount fields start in the primary account's currency; primaryAccountSelected and the
    // clash handlers switch them when the primary selection changes.
    CurrencyType curr = primaryAccount.getCurrencyType();
    payeeField = new JTextField(25);

    // transaction amount
    loanPmtField = new JCurrencyField(curr, currTable, dec, com);
    loanPmtField.setAllowQuickDecimal(true);
    loanPmtField.updatePreferences(prefs);

    intPmtField = new JCurrencyField(curr, currTable, dec, com);
    intPmtField.setAllowQuickDecimal(true);
    intPmtField.updatePreferences(prefs);

    escrowPmtField = new JCurrencyField(curr, currTable, dec, com);
    escrowPmtField.setAllowQuickDecimal(true);
    escrowPmtField.updatePreferences(prefs);

    totalPmtField = new JCurrencyField(curr, currTable, dec, com);
    totalPmtField.setAllowQuickDecimal(true);
    totalPmtField.updatePreferences(prefs);

    // check number field
    checkNumTags = rootAccount.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
    checkNumField = new JComboBox(checkNumTags);
    checkNumField.setEditable(true);

    // memo field
    memoField = new JTextArea(1, 10);
    memoField.setLineWrap(true);

    // The tax date row is shown only in commit mode and when the gen.separate_tax_date preference
    // is on; otherwise the field stays hidden and saveTransaction copies the main date into it.
    boolean showTaxDate = false;

    // date field, if we're committing a transaction (not just a template)
    if(commitMode) {
        // transaction date
        dateField = new JDateField(prefs.getShortDateFormatter());
        dateField.setDate(new Date());

        // transaction tax date
        taxDateField = new JDateField(prefs.getShortDateFormatter());
        taxDateField.setDate(new Date());
        showTaxDate = prefs.getBoolSetting("gen.separate_tax_date",
                                           false);

        // add key listeners for synchronizing the dates or setting them to today's date
        KeyAdapter dateSynchronizer = new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if(evt.getSource() == dateField
                       || evt.getSource() == taxDateField) {
                        if(evt.getKeyCode() == KeyEvent.VK_Y
                           && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
                            synchronizeDates();
                        } else if(evt.getKeyCode() == KeyEvent.VK_T
                                  && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
                            setDateToToday((JDateField)evt.getSource());
                        }
                    }
                }
            };

        dateField.addKeyListener(dateSynchronizer);
        taxDateField.addKeyListener(dateSynchronizer);

        // add key listeners to check number field, so we can adjust
        // the number on '-' or '+'
        KeyAdapter checkNumAdjuster = new KeyAdapter() {
                // When the text is all digits, the adjust characters are consumed here so they are
                // not inserted; the number itself changes in keyPressed. '_' and '=' share keys
                // with '-' and '+', so the shift key is not needed.
                public void keyTyped(KeyEvent evt) {
                    char ch = evt.getKeyChar();

                    if(ch == '-' || ch == '_'
                       || ch == '=' || ch == '+') {
                        JTextField chkField = (JTextField)checkNumField.getEditor().getEditorComponent();
                        String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
                        if(StringUtils.isAllNumber(chkNumVal)) {
                            evt.consume();
                        }
                    }
                }
                public void keyPressed(KeyEvent evt) {
                    char ch = evt.getKeyChar();

                    // For example "1005" becomes "1004" on '-' and "1006" on '+'; a digit string
                    // too long for an int makes parseInt throw, which is printed and leaves the
                    // text as it was.
                    if(ch == '-' || ch == '_') {
                        JTextField chkField = (JTextField)checkNumField.getEditor().getEditorComponent();
                        String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
                        if(StringUtils.isAllNumber(chkNumVal)) {
                            try {
                                evt.consume();
                                chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
                            } catch(Throwable t) { t.printStackTrace(); }
                        }
                    } else if(ch == '+' || ch == '=') {
                        JTextField chkField = (JTextField)checkNumField.getEditor().getEditorComponent();
                        String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
                        if(StringUtils.isAllNumber(chkNumVal)) {
                            try {
                                evt.consume();
                                chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) + 1));
                            } catch(Throwable t) { t.printStackTrace(); }
                        } else if(chkNumVal.length() == 0) {
                            evt.consume();

                            Account acct = primaryAcctChoice.getSelectedAccount();
                            if(acct != null)
                                chkField.setText(String.valueOf(acct.getNextCheckNumber()));
                        }
                    }
                }
            };
        // Typed keys reach the combo's editor text field, not the combo, so the adjuster is
        // attached to the editor component.
        checkNumField.getEditor().getEditorComponent().addKeyListener(checkNumAdjuster);

        // add listener to pull up next check number if
        // grouping section is selected
        checkNumField.addItemListener(new ItemListener() {
                // This listener exists only in commit mode, so in template mode a bracketed entry
                // stays as chosen.
                public void itemStateChanged(ItemEvent evt) {
                    // itemStateChanged does the same in commit mode.
                    replaceBracketedCheckNum();
                }
            });

    }

    // now layout the components into the panel

    // top panel (account choice, date, tax date, etc)
    add(topLtPanel,
        AwtUtil.getConstraints(0,1,0f,0f,1,1,true,true));
    // The spacer label in column 1 takes all the horizontal weight and pushes the left and right
    // top panels apart.
    add(new JLabel("  "),
        AwtUtil.getConstraints(1,1,1f,0f,1,1,true,true));
    add(topRtPanel,
        AwtUtil.getConstraints(2,1,0f,0f,1,1,true,true));

    // Commit mode puts check number, date and optional tax date rows on the right; template mode
    // shows only the primary account and check number.
    if(commitMode) {
        topLtPanel.add(new JLabel(mdGUI.getStr("from_txn_primacct") + ": ", SwingConstants.RIGHT),
		   AwtUtil.getConstraints(0,0,0f,0f,1,1,true,false,GridBagConstraints.NORTH, 4));
	topLtPanel.add(primaryAcctChoice,
		   AwtUtil.getConstraints(1,0,1f,0f,1,1,true,false,GridBagConstraints.NORTH, 4));

        topRtPanel.add(new JLabel(mdGUI.getStr("txn_checknum") + ": ", SwingConstants.RIGHT),
		       AwtUtil.getConstraints(0,0,0f,0f,1,1,true,true));
        topRtPanel.add(checkNumField,
		       AwtUtil.getConstraints(1,0,1f,0f,1,1,true,true,GridBagConstraints.CENTER, 4));
        
	topRtPanel.add(new JLabel(mdGUI.getStr("txn_date") + ": ", SwingConstants.RIGHT),
		       AwtUtil.getConstraints(0,1,0f,0f,1,1,true,true,GridBagConstraints.CENTER, 4));
	topRtPanel.add(dateField,
		       AwtUtil.getConstraints(1,1,1f,0f,1,1,true,true,GridBagConstraints.CENTER, 4));
        
	if(showTaxDate) {
	    topRtPanel.add(new JLabel(mdGUI.getStr("txn_tax_date") + ": ", SwingConstants.RIGHT),
			   AwtUtil.getConstraints(0,2,0f,0f,1,1,true,true,GridBagConstraints.CENTER, 4));
	    topRtPanel.add(taxDateField,
			   AwtUtil.getConstraints(1,2,
						  1f,0f,1,1,true,true,GridBagConstraints.CENTER, 4));
	} else {
	    // The hidden tax date field is still the one saveTransaction reads; it checks isVisible to
	    // decide whether to copy the main date in first.
	    taxDateField.setVisible(false);
	}
    } else {
        topLtPanel.add(new JLabel(mdGUI.getStr("from_txn_primacct") + ": ", SwingConstants.RIGHT),
		   AwtUtil.getConstraints(0,0,0f,0f,
					  1,1,true,true,GridBagConstraints.CENTER, 4));
	topLtPanel.add(primaryAcctChoice,
		   AwtUtil.getConstraints(1,0,1f,0f,
					  1,1,true,true,GridBagConstraints.CENTER, 4));

        topRtPanel.add(new JLabel(mdGUI.getStr("txn_checknum") + ": ", SwingConstants.RIGHT),
		       AwtUtil.getConstraints(0,0,0f,0f,
					      1,1,true,true,GridBagConstraints.CENTER, 4));
        topRtPanel.add(checkNumField,
		       AwtUtil.getConstraints(1,0,1f,0f,1,1,true,true,GridBagConstraints.CENTER, 4));
    }

    // description panel
    add(descPanel,
        AwtUtil.getConstraints(0,2,1f,1f,3,1,true,true));

    JLabel payeeLabel = new JLabel(mdGUI.getStr("to_payee") + ": ", SwingConstants.RIGHT);
    JLabel paymentLabel = new JLabel(mdGUI.getStr("nxt_pmt") + ": ", SwingConstants.LEFT);
    JLabel principalLabel = new JLabel(mdGUI.getStr("loan_principal") + ": ", SwingConstants.RIGHT);
    JLabel interestLabel = new JLabel(mdGUI.getStr("interest") + ": ", SwingConstants.RIGHT);
    JLabel escLabel = new JLabel(mdGUI.getStr("escrow") + ": ", SwingConstants.RIGHT);
    JLabel totalPmtLabel = new JLabel(mdGUI.getStr("tot_pmt") + ": ", SwingConstants.LEFT);

    JLabel loanLabel = new JLabel(mdGUI.getStr("acct_type5000") + ": ", SwingConstants.RIGHT);
    JLabel intLabel = new JLabel(mdGUI.getStr("int_acct") + ": ", SwingConstants.RIGHT);
    JLabel escrowLabel = new JLabel(mdGUI.getStr("escrow_acct") + ": ", SwingConstants.RIGHT);

    // y is the running row of descPanel; each y++ inside a constraint call moves later parts down
    // a row, so the escrow block adds rows only when present and the total row lands right below
    // the last shown row.
    int y = 0;

    descPanel.add(Box.createVerticalStrut(6),
                  AwtUtil.getConstraints(0,y++,0f,0f,1,1,false,false));

    descPanel.add(payeeLabel,
                  AwtUtil.getConstraints(0,y,0f,0f,
                                         1,1,true,true));
    descPanel.add(payeeField,
                  AwtUtil.getConstraints(1,y,1f,0f,1,1,true,false));

    // Placed in column 4 of the payee row so it heads the column of amount fields.
    descPanel.add(paymentLabel,
                  AwtUtil.getConstraints(4,y++,0f,0f,1,1,true,true));

    descPanel.add(Box.createVerticalStrut(4),
                  AwtUtil.getConstraints(0,y++,0f,0f,1,1,false,false));

    descPanel.add(loanLabel,
                  AwtUtil.getConstraints(0,y,0f,0f,1,1,true,true));
    // Each account row uses the same columns: account in column 1, an 8-pixel strut in column 2,
    // amount label in 3 and amount field in 4.
    descPanel.add(loanAcctChoice,
                  AwtUtil.getConstraints(1,y,2f,0f,1,1,true,true));
    descPanel.add(Box.createHorizontalStrut(8),
                  AwtUtil.getConstraints(2,y,0f,0f,1,1,false,false));
    descPanel.add(principalLabel,
                  AwtUtil.getConstraints(3,y,0f,0f,1,1,true,true));
    descPanel.add(loanPmtField,
                  AwtUtil.getConstraints(4,y++,1f,0f,1,1,true,false));

    descPanel.add(Box.createVerticalStrut(4),
                  AwtUtil.getConstraints(0,y++,0f,0f,1,1,false,false));

    descPanel.add(intLabel,
                  AwtUtil.getConstraints(0,y,0f,0f,
                                         1,1,true,false));
    descPanel.add(intAcctChoice,
                  AwtUtil.getConstraints(1,y,2f,0f,1,1,true,false));
    descPanel.add(interestLabel,
                  AwtUtil.getConstraints(3,y,0f,0f,1,1,true,true));
    descPanel.add(intPmtField,
                  AwtUtil.getConstraints(4,y++,1f,0f,1,1,true,false));

    descPanel.add(Box.createVerticalStrut(4),
                  AwtUtil.getConstraints(0,y++,0f,0f,1,1,false,false));

    if (escrow) {
        descPanel.add(escrowLabel,
	    AwtUtil.getConstraints(0,y,0f,0f,1,1,true,false));
        descPanel.add(escrowAcctChoice,
	    AwtUtil.getConstraints(1,y,2f,0f,1,1,true,false));
        descPanel.add(escLabel,
	    AwtUtil.getConstraints(3,y,0f,0f,1,1,true,true));
        descPanel.add(escrowPmtField,
	    AwtUtil.getConstraints(4,y++,1f,0f,1,1,true,false));
    
        descPanel.add(Box.createVerticalStrut(4),
	    AwtUtil.getConstraints(0,y++,0f,0f,1,1,false,false));
    }

    // The total row fills only columns 3 and 4, under the amounts.
    descPanel.add(totalPmtLabel,
                  AwtUtil.getConstraints(3,y,0f,0f,1,1,true,true));
    descPanel.add(totalPmtField,
                  AwtUtil.getConstraints(4,y++,1f,0f,1,1,true,false));

    // bottom panel (memo field)
    JPanel bottomPanel = new JPanel(new GridBagLayout());
    add(bottomPanel,
        AwtUtil.getConstraints(0,4,1f,1f,3,1,true,true));

    JLabel memoLabel = new JLabel(mdGUI.getStr("txn_memo") + ": ", SwingConstants.RIGHT);

    // This strut carries vertical weight 1 and soaks up extra height, so the memo label and field
    // sit at the bottom.
    bottomPanel.add(Box.createVerticalStrut(8),
                    AwtUtil.getConstraints(1,0,0f,1f,1,1,true,true));

    bottomPanel.add(memoLabel,
                    AwtUtil.getConstraints(0,1,0f,0f,1,1,true,false,GridBagConstraints.SOUTH));
    bottomPanel.add(memoField, AwtUtil.getConstraints(1,1,1f,1f,1,1,true,false,GridBagConstraints.SOUTH));

    setBorder(new javax.swing.border.EmptyBorder(10,10,10,10));

    // install auto-completion hooks for the checknum field
    AutoCompletion ac = new AutoCompletion(this, (JTextField)checkNumField.getEditor().getEditorComponent());

    // add item and focus listeners
    checkNumField.addItemListener(this);
    // The focus listener on the combo lets focusLost close its popup.
    checkNumField.addFocusListener(this);

    // add account listeners
    primaryAcctChoice.addAccountSelectionListener(this);
    intAcctChoice.addAccountSelectionListener(this);
    escrowAcctChoice.addAccountSelectionListener(this);

    // Losing focus in any amount field recomputes the total or the principal in focusLost; gaining
    // focus selects its text in focusGained.
    totalPmtField.addFocusListener(this);
    loanPmtField.addFocusListener(this);
    intPmtField.addFocusListener(this);
    escrowPmtField.addFocusListener(this);

    // Run once so the initial selections don't clash and the amount fields take the primary
    // account's currency.
    primaryAccountSelected();

	PelnoviaLAF.installUIRecursive(this);
  }

  public void updateUI() {
     super.updateUI();
     // Queues this panel as a Runnable so the custom UI is installed again on the event thread
     // after the look-and-feel update.
     SwingUtilities.invokeLater(this);     
  }
  
  public void run() {
     // Called through invokeLater from updateUI.
     PelnoviaLAF.installUIRecursive(this);
  }


  /**
   * Copy the date from dateField to taxDateField.
   */
  void synchronizeDates() {
      if(dateField != null
         && taxDateField != null) {
          // Dates are copied as date ints; nothing happens in template mode, where both fields are
          // null.
          taxDateField.setDateInt(dateField.getDateInt());
      }
  }

  /**
   * Set the date field to today's date.
   */
  void setDateToToday(JDateField dateField) {
      // The parameter hides the field of the same name, so this sets whichever field was passed,
      // e.g. the tax date field when Ctrl+T is pressed there.
      dateField.setDate(new Date());
  }


  /**
   * Get the transaction amount from the total field
   */
  private long getTransactionAmount() {
    long newAmount = 0;

      newAmount += totalPmtField.getValue();

    return newAmount;
  }


  /**
   * Set the transaction amount on the total amount field.
   *
   * @param value An amount; only negative amounts are applied, as their absolute value.
   */
  private void setTransactionAmount(long value) {
    if(value >= 0)
      return;

      totalPmtField.setValue(-value);
  }
  

  /**
   * Populate the transaction edit fields with the values from the
   * specified transaction.
   *
   * @param txn The transaction to be edited.
   */
  public void populateFields(ParentTxn txn, Date txnDate) {
    // currentTxn holds txn.duplicate(); saveTransaction later moves currentTxn's splits onto
    // whatever transaction it is given.
    currentTxn = txn.duplicate();

    loanAcctChoice.setEnabled(false);
    intAcctChoice.setEnabled(true);
    if (escrow)
		escrowAcctChoice.setEnabled(true);
      
    Account primaryAccount = currentTxn.getAccount();
    // A transaction without an account selects the first entry of the primary choice.
    if(primaryAccount == null)
	primaryAcctChoice.setSelectedAccountIndex(0);
    else
	    primaryAcctChoice.setSelectedAccount(primaryAccount);
    primaryAcctChoice.repaint();

    // description field
    String payee = currentTxn.getDescription();
    if(payee != null)
      payeeField.setText(payee);


	// set the loan account
	loanAcctChoice.setText(account.getAccountName());

	// The interest account stored on the loan account is preferred here, and split 1 may override
	// it below.
	Account intAccount = account.getInterestAccount();
	if(intAccount == null)
	    intAcctChoice.selectDefaultAccount();
	else
	    intAcctChoice.setSelectedAccount(intAccount);

	if (escrow) {
	    Account escAccount = account.getEscrowAccount();
	    if(escAccount == null)
		escrowAcctChoice.selectDefaultAccount();
	    else
		escrowAcctChoice.setSelectedAccount(escAccount);
	}
      

	// Splits are normalized by count: 0 adds principal, interest and (with escrow) escrow splits
	// built from the loan account's rate getters; 1 drops that split and rebuilds the same set; 2
	// takes the interest account from split 1 and adds the escrow split when needed; 3 takes
	// interest and escrow accounts from splits 1 and 2. With more than 3 the method returns here
	// and dates, check number, memo and amounts are not filled.
	int splitNum = currentTxn.getSplitCount();
	switch (splitNum) {
	case 0:
	    currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getLoanPmtRate(), account, "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getIntPmtRate(), intAcctChoice.getSelectedAccount(), "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    if (escrow)
		currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    break;
	case 1:
	    currentTxn.removeSplit(0);
	    currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getLoanPmtRate(), account, "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getIntPmtRate(), intAcctChoice.getSelectedAccount(), "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    if (escrow)
		currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    break;
	case 2:
	    intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());
	    if (escrow)
		currentTxn.addSplit(new SplitTxn(currentTxn, 0, account.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, AbstractTxn.STATUS_UNRECONCILED));
	    break;
	case 3:
	    intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());
	    escrowAcctChoice.setSelectedAccount(currentTxn.getSplit(2).getAccount());
	    break;
	default:
	    return;
	}
	loanAcctChoice.repaint();
	intAcctChoice.repaint();
	if (escrow)
	escrowAcctChoice.repaint();

	if(commitMode) {
	    dateField.setDate(txnDate);
	    // Both dates take the reminder's date whether or not the tax date row is shown.
	    taxDateField.setDate(txnDate);
	}

	// In commit mode a bracketed entry is then swapped for the primary account's next check
	// number.
	checkNumField.setSelectedItem(currentTxn.getCheckNumber());
	// handle the bracketed check numbers
	if(commitMode) {
	    replaceBracketedCheckNum();
	}

	memoField.setText(currentTxn.getMemo());
      
	// Amounts come from the loan account's next-payment figures, not from the splits; e.g.
	// principal 800, interest 200 and escrow 150 give a total of 1150.
	totalPmtField.setValue(account.getNxtPrincipal() + account.getNxtInterest() + account.getEscrowPayment());
	loanPmtField.setValue(account.getNxtPrincipal());
	intPmtField.setValue(account.getNxtInterest());
	if (escrow) escrowPmtField.setValue(account.getEscrowPayment());
  }

  
  /**
   * Save the fields in the dialog into the transaction.
   *
   * @param txn The transaction to be modified and saved
   */
  public synchronized boolean saveTransaction(ParentTxn txn) {
    // Closes an open check number list so it is not left showing after the save.
    checkNumField.hidePopup();

    Account primaryAccount = (Account)primaryAcctChoice.getSelectedItem();
      
    // getSelectedItem can be null here even though the choice had a selection when populated.
    if(primaryAccount == null) {
	// uh oh, user has deleted the account that
	// we thought was theirs
	// fall back to the default account
	primaryAcctChoice.selectDefaultAccount();
	primaryAccount = (Account)primaryAcctChoice.getSelectedItem();
    }
    if(primaryAccount == null) {
	// still got a null account, no idea what
	// happened, give up
	mdGUI.beep();
	// Returning false here leaves both txn and currentTxn untouched.
	return false;
    }

    Account interestAccount = (Account)intAcctChoice.getSelectedItem();
    Account escrowAccount;
    
    // This date is used for currency conversion: the date field in commit mode, today's stripped
    // date otherwise.
    int dateInt = commitMode ? dateField.getDateInt() : Util.getStrippedDateInt();
    long total = totalPmtField.getValue();
    long loan = loanPmtField.getValue();
    long interest = intPmtField.getValue();
    
    currentTxn.getSplit(0).setAccount(account);
    // Each split gets the entered amount converted from the primary account's currency to the
    // split account's currency as of dateInt, along with the unconverted entered amount.
    currentTxn.getSplit(0).setAmount(CurrencyUtil.convertValue(loan, primaryAccount.getCurrencyType(), account.getCurrencyType(), dateInt), loan);

    currentTxn.getSplit(1).setAccount(interestAccount);
    currentTxn.getSplit(1).setAmount(CurrencyUtil.convertValue(interest, primaryAccount.getCurrencyType(), interestAccount.getCurrencyType(), dateInt), interest);
    // Storing the interest account on the loan account makes the next populateFields preselect it.
    account.setInterestAccount(interestAccount);

    if (escrow) {
	long escr = escrowPmtField.getValue();
	escrowAccount = (Account)escrowAcctChoice.getSelectedItem();
	// Split 2 exists only because populateFields added it when escrow is on.
	currentTxn.getSplit(2).setAccount(escrowAccount);
	currentTxn.getSplit(2).setAmount(CurrencyUtil.convertValue(escr, primaryAccount.getCurrencyType(), escrowAccount.getCurrencyType(), dateInt), escr);
	account.setEscrowAccount(escrowAccount);
    }
    
      

    if(this.commitMode) {
	txn.setDateInt(dateInt);
        
        // With the tax date hidden, it is set equal to the transaction date before being read.
        if(!taxDateField.isVisible())
	    synchronizeDates();
        int taxDateInt = taxDateField.getDateInt();

        txn.setTaxDateInt(taxDateInt);
    }

    // All of txn's existing splits are removed before currentTxn's splits are added, so txn ends
    // up with exactly the splits built here.
    while (txn.getSplitCount() > 0) {
        txn.removeSplit(0);
    }
    for (int ix=0; ix<currentTxn.getSplitCount(); ++ix) {
	txn.addSplit(currentTxn.getSplit(ix));
    }
      
    txn.setAccount(primaryAccount);
    // String.valueOf turns a null check number selection into the text "null".
    txn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));
    txn.setDescription(payeeField.getText());
    txn.setMemo(memoField.getText());

    // The loan account is flagged as having a reminder each time a save succeeds.
    account.setReminder(true);

    return true;
  }


  /**
   * The key handling lives in the anonymous adapters made in the constructor.
   */
  public void keyPressed(KeyEvent evt) { }
  public void keyReleased(KeyEvent evt) { }
  public void keyTyped(KeyEvent evt) { }

  /**
   * Picking an entry wrapped in angle brackets swaps in the primary account's next check number.
   * Without a primary account the entry is left as it is.
   */
  private void replaceBracketedCheckNum() {
    // String.valueOf makes a null selection "null", which is not bracketed and is left alone; any
    // entry starting with '<' and ending with '>' is replaced.
    String chk = String.valueOf(checkNumField.getSelectedItem());
    if(chk.startsWith("<") && chk.endsWith(">")) {
      Account acct = primaryAcctChoice.getSelectedAccount();
      if(acct != null)
        checkNumField.setSelectedItem(String.valueOf(acct.getNextCheckNumber()));
    }
  }

  /**
   * Compares the new escrow account with the other choices: matching the primary resets the
   * primary and moves the amount fields to its currency; matching the loan account resets escrow;
   * matching interest resets the interest choice. acct is read once, so later resets don't change
   * which checks fire.
   */
  private void escrowAccountSelected() {
      Account acct = escrowAcctChoice.getSelectedAccount();
      if(acct == primaryAcctChoice.getSelectedAccount()) {
          primaryAcctChoice.selectDefaultAccount();
          primaryAcctChoice.repaint();

          Account pAcct = primaryAcctChoice.getSelectedAccount();
          CurrencyType curr = pAcct.getCurrencyType();
          totalPmtField.setCurrencyType(curr);
          intPmtField.setCurrencyType(curr);
          loanPmtField.setCurrencyType(curr);
          escrowPmtField.setCurrencyType(curr);
      }
      if(acct == account) {
          escrowAcctChoice.selectDefaultAccount();
          escrowAcctChoice.repaint();
      }
      if(acct == intAcctChoice.getSelectedAccount()) {
          intAcctChoice.selectDefaultAccount();
          intAcctChoice.repaint();
      }
  }

  /**
   * Same pattern as escrowAccountSelected: a clash with the primary resets the primary and its
   * currency, a clash with escrow resets the escrow choice, and the loan account resets the
   * interest choice itself.
   */
  private void intAccountSelected() {
      Account acct = intAcctChoice.getSelectedAccount();
      if(acct == primaryAcctChoice.getSelectedAccount()) {
          primaryAcctChoice.selectDefaultAccount();
          primaryAcctChoice.repaint();

          Account pAcct = primaryAcctChoice.getSelectedAccount();
          CurrencyType curr = pAcct.getCurrencyType();
          totalPmtField.setCurrencyType(curr);
          intPmtField.setCurrencyType(curr);
          loanPmtField.setCurrencyType(curr);
          escrowPmtField.setCurrencyType(curr);
      }
      if(acct == escrowAcctChoice.getSelectedAccount()) {
          escrowAcctChoice.selectDefaultAccount();
          escrowAcctChoice.repaint();
      }
      if(acct == account) {
          intAcctChoice.selectDefaultAccount();
          intAcctChoice.repaint();
      }
  }

  private void primaryAccountSelected() {
      Account acct = (Account)primaryAcctChoice.getSelectedItem();

      // The interest and escrow choices are told the primary account; the escrow choice only when
      // escrow is on.
      intAcctChoice.setContainerAccount(acct);
      if (escrow)
	  escrowAcctChoice.setContainerAccount(acct);

      // The primary account may not be the loan account, nor the current interest or escrow
      // account; each clash resets the other choice to its default.
      if(acct == account) {
          primaryAcctChoice.selectDefaultAccount();
          primaryAcctChoice.repaint();
      }
      if(acct == intAcctChoice.getSelectedAccount()) {
          intAcctChoice.selectDefaultAccount();
          intAcctChoice.repaint();
      }
      if(acct == escrowAcctChoice.getSelectedAccount()) {
          escrowAcctChoice.selectDefaultAccount();
          escrowAcctChoice.repaint();
      }

      // The currency comes from acct as read at the start of this method.
      CurrencyType curr = acct.getCurrencyType();
      totalPmtField.setCurrencyType(curr);
      loanPmtField.setCurrencyType(curr);
      intPmtField.setCurrencyType(curr);
      escrowPmtField.setCurrencyType(curr);
  }

  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    // Returns the first tag whose upper-case form starts with the upper-cased prefix, as a
    // one-element array, e.g. prefix "ab" matches "ABC"; null when nothing matches, the field
    // isn't the check number editor, or the prefix is null.
    if(prefix == null) return null;

    // search among the check number tags
    prefix = prefix.toUpperCase();

      if(field == checkNumField.getEditor().getEditorComponent()) {
          for(int i = 0; i < checkNumTags.length; i++) {
              if(checkNumTags[i].toUpperCase().startsWith(prefix))
                  return new Object[] { checkNumTags[i] };
          }
      }
    return null;
  }

  public String getTextForObject(JTextComponent field, Object obj) {
    // Completions are shown as their string form.
    return String.valueOf(obj);
  }

  // prevent extra item selection events for fields
  // that don't change
  private boolean ignoreItemEvents = false;
  public void itemStateChanged(ItemEvent evt) {
    // The handlers call setSelectedItem and selectDefaultAccount, which fire more item events;
    // this flag drops those while a handler runs, and finally clears it even if the handler
    // throws.
    if(ignoreItemEvents) return;
    Object src = evt.getSource();

    try {
	ignoreItemEvents = true;
        
        if(evt.getSource() == checkNumField) {
            if(commitMode) {
                // Repeats replaceBracketedCheckNum's swap for the panel's own item listener, only
                // in commit mode.
                String chk = String.valueOf(checkNumField.getSelectedItem());
                if(chk.startsWith("<") && chk.endsWith(">")) {
                    Account primaryAccount = primaryAcctChoice.getSelectedAccount();
                    checkNumField.setSelectedItem(String.valueOf(primaryAccount.getNextCheckNumber()));
                }
            }
        } else if(src == primaryAcctChoice.getModel()) {
            primaryAccountSelected();
        } else if(src == intAcctChoice.getModel()) {
            intAccountSelected();
        } else if(src == escrowAcctChoice.getModel()) {
            escrowAccountSelected();
        }
    } finally {
        ignoreItemEvents = false;
    }
  }

  public void focusGained(FocusEvent evt) {
      // Only text component sources have their text selected; the combo box itself is not one.
      if(evt.getSource() instanceof JTextComponent)
          ((JTextComponent)evt.getSource()).selectAll();
  }
  
  public void focusLost(FocusEvent evt) {
      // if you're losing focus from the check number field,
      // we should always hide the popup
      // so we don't get stuck when tabbing around
      if(evt.getSource() == checkNumField) {
	  checkNumField.hidePopup();
      } else if (evt.getSource() == totalPmtField) {
          // Editing the total recomputes the principal; editing a part recomputes the total, e.g.
          // principal 600, interest 250, escrow 150 give 1000.
          updateTotal();
      } else if (evt.getSource() == loanPmtField) {
          // The escrow amount is counted only when escrow is on.
          if (escrow)
		totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
	  else
		totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue());
      } else if (evt.getSource() == intPmtField) {
          if (escrow)
		totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
	  else
		totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue());
      } else if (evt.getSource() == escrowPmtField) {
          // This field is laid out only with escrow on, so its sum always includes escrow.
          totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
      }
  }

  private void updateTotal() {
      // Sets the principal to what is left of the total, e.g. total 1000 minus interest 250 minus
      // escrow 150 gives 600; without escrow only interest is subtracted.
      if (!escrow)
	  loanPmtField.setValue(totalPmtField.getValue() - intPmtField.getValue());
      else
          loanPmtField.setValue(totalPmtField.getValue() - intPmtField.getValue() - escrowPmtField.getValue());
  }

  public void goneAway() {
      // Passes the notice to all three account choices, including the escrow choice when it is not
      // shown.
      primaryAcctChoice.goneAway();
      intAcctChoice.goneAway();
      escrowAcctChoice.goneAway();
  }
  
}
