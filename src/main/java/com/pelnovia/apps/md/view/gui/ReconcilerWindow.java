package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.ReconcileRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * window for reconciling an account's transactions against a target
 * balance.
 *
 */
public class ReconcilerWindow
  extends SecondaryFrame implements ActionListener, AccountInfoListener,
                                    TransactionListener, Runnable {

  //
  // ----------------------------------------------------------------- private variables

  // the registers which manage our debit and credit transactions
  private TxnRegister     debitReg, creditReg;

  // the equivalent transaction models
  private AccountRegTxnListModel     debitTxns, creditTxns;

  // which account we're reconciling
  private Account         account;
  /**
   * The account's currency formats every balance shown in this window.
   */
  private CurrencyType    currencyType;

  // our labels
  private JLabel          beginBalanceLabel, targetBalanceLabel, currentBalanceLabel,
                          balanceDiffLabel;
  private JLabel          unclearedDepositLabel, unclearedPaymentLabel;
  private JLabel          clearedDepositLabel, clearedPaymentLabel;

  // this is the amount we're going for
  private long            targetBalance;

  /**
   * 0 means no as-of date. Nonzero values trigger the marking in the constructor and the
   * "rec_asof" tag when done.
   */
  private int             asOfDate = 0;

  /**
   * When set, the models include subaccounts and the summary uses the recursive balances.
   */
  private boolean         recurse  = false;

  // the buttons we have to push.
  private JButton         doneButton;
  private JButton         cancelButton;
  private JButton         newTransactionButton;
  private JButton         deleteTransactionButton;
  private JButton         editTransactionButton;
  private JButton         unclearButton;

  // the GUI and its preferences
  private PelnoviaGUI      pelnoviaGUI;
  private UserPreferences prefs;

  // this is either the credit or the debit, depending upon which one last received
  // a user click
  private TxnRegister     lastSelectedRegister = null;

  // the AccountDetailPanel which launched this window
  private AccountDetailPanel detailPanel;

  // whether reconciling is still in progress
  private boolean         isActive = false;
  // the decimal character
  private char            dec;
  //
  // ----------------------------------------------------------------- public ReconcilerWindow constructor

  public ReconcilerWindow ( PelnoviaGUI mdGUI, Account acct, long targetBalance, boolean recurse,
                            int asOfDate, AccountDetailPanel acctPanel ) {

    // the title includes the account's name
    super(mdGUI, mdGUI.getStr("reconcile_win_title") + ": " + acct.getAccountName());

    // various and sundry pertinent variables...
    this.asOfDate          = asOfDate;
    this.recurse           = recurse;
    account                = acct;
    this.targetBalance     = targetBalance;
    currencyType           = acct.getCurrencyType();
    detailPanel            = acctPanel;
    this.pelnoviaGUI        = mdGUI;
    this.prefs             = mdGUI.getMain().getPreferences();
    // This decimal character is passed to every currency format call in the window.
    this.dec               = prefs.getDecimalChar();

    // turn on balance recalculation for the root account
    account.getRootAccount().setRecalcBalances(true);

    // we take care of closing ourselves
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // grab a GridBagLayout...
    GridBagLayout gridbag = new GridBagLayout();

    // two transaction registers, one for debits and one for credits
    debitReg  = new TxnRegister(mdGUI, account.getRootAccount(), new ReconcileRegisterType(mdGUI)) {
        // A click toggles the transaction's status and clears the credit register's selection. The
        // register then becomes the target of the edit and delete buttons, so only one register's
        // selection is ever acted on.
        public boolean mouseClickedOnTxn(AbstractTxn txn) {
          // clicking on a transaction toggles its reconcile status
          transactionSelected(txn);
          creditReg.setSelectedTransactions(null);
          lastSelectedRegister = debitReg;
          return super.mouseClickedOnTxn(txn);
        }
      };
    // The debit and credit models differ only in the second and third flags.
    debitTxns = new AccountRegTxnListModel(account, false, false, true, recurse,
      7, true, true);
    debitReg.setTxnModel(debitTxns);
    debitReg.setSingleLineMode(true);

    creditReg = new TxnRegister(mdGUI, account.getRootAccount(), new ReconcileRegisterType(mdGUI)) {
        // This mirrors the debit override, with the two registers swapped.
        public boolean mouseClickedOnTxn(AbstractTxn txn) {
          // clicking on a transaction toggles its reconcile status
          transactionSelected(txn);
          debitReg.setSelectedTransactions(null);
          lastSelectedRegister = creditReg;
          return super.mouseClickedOnTxn(txn); }
      };
    creditTxns = new AccountRegTxnListModel(account, false, true, false, recurse,
      7, true, true);
    creditReg.setTxnModel(creditTxns);
    creditReg.setSingleLineMode(true);

    // if an 'as-of' date was passed in, set it up here.
    if(asOfDate != 0) {
      account.getRootAccount().setRecalcBalances(false);
      // The marking runs with recalculation suspended on the root of the account passed
      // in.
      TxnUtil.markOnlineTxnsAsOf(debitTxns.iterator(), asOfDate, AbstractTxn.STATUS_RECONCILING);
      account.getRootAccount().setRecalcBalances(true);
    }

    // if an 'as-of' date was passed in, set it up here.
    if(asOfDate != 0) {
      account.getRootAccount().setRecalcBalances(false);
      TxnUtil.markOnlineTxnsAsOf(creditTxns.iterator(), asOfDate, AbstractTxn.STATUS_RECONCILING);
      account.getRootAccount().setRecalcBalances(true);
    }

    // the balance labels
    beginBalanceLabel       = new JLabel(" ", JLabel.RIGHT);
    currentBalanceLabel     = new JLabel(" ",  JLabel.RIGHT);
    balanceDiffLabel     = new JLabel(" ", JLabel.RIGHT);
    unclearedDepositLabel   = new JLabel(" ", JLabel.LEFT);
    unclearedPaymentLabel   = new JLabel(" ", JLabel.LEFT);
    clearedDepositLabel     = new JLabel(" ", JLabel.LEFT);
    clearedPaymentLabel     = new JLabel(" ", JLabel.LEFT);

    // this button when pressed will unclear all reconciling txns...
    unclearButton           = new JButton(mdGUI.getStr("unclear_all"));

    // the target balance
    targetBalanceLabel      = new JLabel(currencyType.formatFancy(targetBalance,dec), JLabel.RIGHT);

    doneButton              = new JButton(mdGUI.getStr("rec_done"));

    // try to make this button BOLD if we can
    try {
      Font  f    = doneButton.getFont();
      doneButton.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
    } catch(Exception e) { }

    cancelButton            = new JButton(mdGUI.getStr("rec_cancel"));

    // these buttons are for fiddlin' with transactions
    newTransactionButton    = new JButton(mdGUI.getStr("rec_new_txn"));
    deleteTransactionButton = new JButton(mdGUI.getStr("rec_delete_txn"));
    editTransactionButton   = new JButton(mdGUI.getStr("rec_edit_txn"));

    JPanel                  leftPanel = new JPanel(gridbag),
                            rightPanel = new JPanel(gridbag),
                            mainPanel = new JPanel(new GridLayout(1,2));

    mainPanel.setBorder(new EmptyBorder(14,14,14,14));

    getContentPane().add(mainPanel);
    mainPanel.add(leftPanel);
    mainPanel.add(rightPanel);

    // the debit side (in the left panel); 2000 is the credit card account type
    boolean isCC = acct.getAccountType()==Account.ACCOUNT_TYPE_CREDIT_CARD;
    leftPanel.add(new JLabel(mdGUI.getStr(isCC ? "table_column_cc_charge" : "rec_debits")),
                  GridC.getc(0,0).colspan(4).center().insets(0,0,4,0));

    rightPanel.add(new JLabel(mdGUI.getStr(isCC ? "table_column_cc_pmt" : "rec_credits")),
                  GridC.getc(0,0).colspan(4).center().insets(0,0,4,0));

    leftPanel.add(debitReg,
                  GridC.getc(0,1).wxy(1,1).colspan(4).fillboth().insets(0,0,0,4));

    leftPanel.add(new JLabel(mdGUI.getStr("cleared") + ":"),
                  GridC.getc(0,2).wx(1).east().insets(2,2,2,2));

    // Payments (debits) are summarized under the left register, and deposits under the right one.
    leftPanel.add(clearedPaymentLabel,
                  GridC.getc(1,2).wx(1).west().insets(2,2,2,2));

    leftPanel.add(new JLabel(mdGUI.getStr("uncleared") + ":"),
                  GridC.getc(2,2).wx(1).east().insets(2,2,2,2));

    leftPanel.add(unclearedPaymentLabel,
                  GridC.getc(3,2).wx(1).west().insets(2,2,2,2));

    // the credit side (in the right panel)
    rightPanel.add(creditReg,
                   GridC.getc(0,1).wxy(1,1).colspan(4).fillboth().insets(0,4,0,0));

    rightPanel.add(new JLabel(mdGUI.getStr("cleared") + ":"),
                   GridC.getc(0,2).wx(1).east().insets(2,2,2,2));

    rightPanel.add(clearedDepositLabel,
                   GridC.getc(1,2).wx(1).west().insets(2,2,2,2));

    rightPanel.add(new JLabel(mdGUI.getStr("uncleared") + ":"),
                   GridC.getc(2,2).wx(1).east().insets(2,2,2,2));

    rightPanel.add(unclearedDepositLabel,
                   GridC.getc(3,2).wx(1).west().insets(2,2,2,2));

    // this is what waits underneath the transaction registers
    JPanel                  buttonPanel = new JPanel(gridbag);

    rightPanel.add(Box.createVerticalStrut(12),
                   GridC.getc(0,3));

    rightPanel.add(buttonPanel,
                   GridC.getc(0,4).colspan(4).insets(8,8,8,8));

    buttonPanel.add(cancelButton,
                    GridC.getc(0,0).insets(0,0,0,12));

    buttonPanel.add(unclearButton,
                    GridC.getc(1,0).insets(0,0,0,12));

    buttonPanel.add(doneButton,
                    GridC.getc(2,0));

    // the transaction function buttons
    JPanel                  transactionButtonPanel = new JPanel(gridbag);

    rightPanel.add(transactionButtonPanel,
                   GridC.getc(0,5).colspan(4));

    transactionButtonPanel.add(new JLabel(mdGUI.getStr("rec_txn_functions") + ":"),
                               GridC.getc(0,0).colspan(3).fillx());

    transactionButtonPanel.add(editTransactionButton,
                               GridC.getc(0,1).insets(2,2,2,2));
    transactionButtonPanel.add(newTransactionButton,
                               GridC.getc(1,1).insets(2,2,2,2));
    transactionButtonPanel.add(deleteTransactionButton,
                               GridC.getc(2,1).insets(2,2,2,2));


    // the balance summary
    JPanel                  summaryPanel = new JPanel(gridbag);

    rightPanel.add(summaryPanel,
                   GridC.getc(0,6).colspan(4));

    // y is incremented after each value, so every label/value pair of the summary takes its own
    // row.
    int                     y = 0;

    summaryPanel.add(new JLabel(mdGUI.getStr("rec_start_bal") + ":"),
                     GridC.getc(0,y).label());

    summaryPanel.add(beginBalanceLabel,
                     GridC.getc(1,y++).field());


    summaryPanel.add(new JLabel(mdGUI.getStr("rec_curr_bal") + ":"),
                     GridC.getc(0,y).label());

    summaryPanel.add(currentBalanceLabel,
                     GridC.getc(1,y++).field());


    summaryPanel.add(new JLabel(mdGUI.getStr("rec_target_bal") + ":"),
                     GridC.getc(0,y).label());

    summaryPanel.add(targetBalanceLabel,
                     GridC.getc(1,y++).field());


    summaryPanel.add(new JLabel(mdGUI.getStr("rec_diff") + ":"),
                     GridC.getc(0,y).label());

    summaryPanel.add(balanceDiffLabel,
                     GridC.getc(1,y++).field());

    debitReg.setPreferencesKey("rec_debits");
    creditReg.setPreferencesKey("rec_credits");

    // editing a transaction in a register toggles its reconcile status
    debitReg.editTxnAction.setCallback(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        transactionsSelected(debitReg.getSelectedTxns());
        lastSelectedRegister = debitReg;
        debitReg.repaint();
      }
    });
    creditReg.editTxnAction.setCallback(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        transactionsSelected(creditReg.getSelectedTxns());
        lastSelectedRegister = creditReg;
        creditReg.repaint();
      }
    });
    unclearButton.addActionListener(this);
    newTransactionButton.addActionListener(this);
    editTransactionButton.addActionListener(this);
    deleteTransactionButton.addActionListener(this);
    cancelButton.addActionListener(this);
    doneButton.addActionListener(this);

    // Any change to any transaction in the file refreshes the summary. goneAway removes this
    // listener.
    account.getRootAccount().getTransactionSet().addTransactionListener(this);

    // The initial fill of the balance labels is queued to run later on the event thread, like
    // every later update.
    accountInfoUpdated();
    validate();

    // position our window relative to the AccountDetailPanel...
    mdGUI.adjustWindow(this, detailPanel, new Dimension(800, 500), "reconcile_win", null);
    // This is set last, so isActive is only true once the window is fully built and placed.
    isActive = true;
  }

  //
  // ----------------------------------------------------------------- window lifecycle

  public boolean goingAway() {
    // Column widths and window bounds are saved before the superclass handles closing.
    saveUISettings();
    return super.goingAway();
  }

  // ----------------------------------------------------------------- implementing TransactionListener...

  public void transactionRemoved(AbstractTxn txn) { accountInfoUpdated(); }
  public void transactionAdded(AbstractTxn txn)   { accountInfoUpdated(); }
  public void transactionModified(AbstractTxn txn)  { accountInfoUpdated(); }

  //
  // ----------------------------------------------------------------- implementing AccountInfoListener...

  public void accountInfoUpdated() {
    // The work is deferred to the Swing event thread. A batch of changes queues one refresh per
    // change.
    javax.swing.SwingUtilities.invokeLater(this);
  }

  public void run() { accountInfoReallyUpdated(); }    // called from above...

  /**
   * Uncleared is balance minus reconciling balance. Cleared-this-session is reconciling minus
   * cleared balance. For example, cleared 100 and reconciling 150 gives 50. The difference is
   * target minus reconciling balance: 1000 - 950 = 50 still to find.
   */
  public void accountInfoReallyUpdated() {

    // recalculates the balances in the transaction models
    // so that numbers such as the uncleared balance are current
    debitTxns.recalcBalances();
    creditTxns.recalcBalances();

    // figure each of the seven numbers...
    long                 clearedBal     = recurse ? account.getRecursiveClearedBalance() : account.getClearedBalance(),
                            recBal     = recurse ? account.getRecursiveReconcilingBalance() : account.getReconcilingBalance(),
                            diffBal    = targetBalance - recBal,
                            pmtUnclBal = debitTxns.getBalance() - debitTxns.getReconcilingBalance(),
                            depUnclBal = creditTxns.getBalance() - creditTxns.getReconcilingBalance(),
                            pmtClBal   = debitTxns.getReconcilingBalance() - debitTxns.getClearedBalance(),
                            depClBal   = creditTxns.getReconcilingBalance() - creditTxns.getClearedBalance();

    // assign them for the public's viewing...
    beginBalanceLabel.setText(currencyType.formatFancy(clearedBal,dec));

    currentBalanceLabel.setText(currencyType.formatFancy(recBal,dec));

    balanceDiffLabel.setText(currencyType.formatFancy(diffBal,dec));

    unclearedPaymentLabel.setText(currencyType.formatFancy(pmtUnclBal,dec));

    unclearedDepositLabel.setText(currencyType.formatFancy(depUnclBal,dec));

    clearedPaymentLabel.setText(currencyType.formatFancy(pmtClBal,dec));

    clearedDepositLabel.setText(currencyType.formatFancy(depClBal,dec));

    validate();
    repaint();
  }

  /**
   * called when you hit the "Done" button.  this method takes each of
   * the reconciling transactions and makes them cleared, and tags them
   * with the current time as the reconciliation date.
   */
  private void doneReconciling() {

    // we get the current time...
    String              asOfDateTag,
                        reconcileDateTag = String.valueOf(System.currentTimeMillis());

    asOfDateTag = asOfDate == 0 ? null : String.valueOf(asOfDate);
		 
    // take each reconciling (30) transaction and make it cleared (20)...
    account.getRootAccount().setRecalcBalances(false);
    try {
      // The loop walks a snapshot vector, not the model, so the txnModified notifications below
      // can't disturb the iteration.
      Vector            tmpVect = new Vector();
      Iterator i = debitTxns.iterator();
      while(i.hasNext()) tmpVect.addElement((AbstractTxn)i.next());
      AbstractTxn          txn;
      TransactionSet           txnSet = account.getRootAccount().getTransactionSet();

      for(Enumeration txns = tmpVect.elements(); txns.hasMoreElements();) {
        txn = (AbstractTxn) txns.nextElement();
        // Only reconciling (30) transactions become cleared (20). Uncleared ones are left
        // untouched.
        if ( txn.getStatus() == AbstractTxn.STATUS_RECONCILING ) {
          txn.setStatus(AbstractTxn.STATUS_CLEARED);
          txn.setTag("rec_dt", reconcileDateTag);
          if(asOfDateTag != null) {
            txn.setTag("rec_asof", asOfDateTag);
          } 
	  txnSet.txnModified(txn);
        }
      }

      tmpVect = new Vector();
      i = creditTxns.iterator();
      while (i.hasNext()) tmpVect.addElement((AbstractTxn)i.next());
      for(Enumeration txns = tmpVect.elements(); txns.hasMoreElements();) {
        txn = (AbstractTxn) txns.nextElement();
        if ( txn.getStatus() == AbstractTxn.STATUS_RECONCILING ) {
          txn.setStatus(AbstractTxn.STATUS_CLEARED);
          txn.setTag("rec_dt", reconcileDateTag);
          if(asOfDateTag != null) {
            txn.setTag("rec_asof", asOfDateTag);
          } 
	  txnSet.txnModified(txn);
        }
      }
    } finally {
      account.getRootAccount().setRecalcBalances(true);
    }

    // This is cleared before closing, so isActive reports false while the window goes away.
    isActive = false;
    saveAndClose();

    // we tell the AccountDetailPanel to repaint
    detailPanel.repaint();
  }

  /**
   * Statuses set during the session are left as they are. Only the window closes.
   */
  public void cancelReconciling() {
    saveAndClose();
  }

  /**
   * This undoes the constructor's registration, so the closed window gets no more transaction
   * events.
   */
  public void goneAway() {
    isActive = false;
    debitReg.goneAway();
    creditReg.goneAway();
    detailPanel.repaint();
    account.getRootAccount().getTransactionSet().removeTransactionListener(this);
  }

  public boolean isActive() {
    return isActive;
  }

  /**
   * Transactions already cleared (20) are not affected. Only those marked in this session revert.
   */
  private void unclearAllTxns() {
    // sets every reconciling (30) transaction back to uncleared (40)
    account.getRootAccount().setRecalcBalances(false);
    try {
      TransactionSet   txnSet = account.getRootAccount().getTransactionSet();
      Iterator i = debitTxns.iterator();
      while(i.hasNext()) {
        Object obj = i.next();
        AbstractTxn          txn = (AbstractTxn) obj;
        if ( txn.getStatus() == AbstractTxn.STATUS_RECONCILING ) {
          txn.setStatus(AbstractTxn.STATUS_UNRECONCILED);
          txnSet.txnModified(txn);
        }
      }
      i = creditTxns.iterator();
      while(i.hasNext()) {
        Object obj = i.next();
        AbstractTxn          txn = (AbstractTxn) obj;
        if ( txn.getStatus() == AbstractTxn.STATUS_RECONCILING ) {
          txn.setStatus(AbstractTxn.STATUS_UNRECONCILED);
          txnSet.txnModified(txn);
        }
      }
    } finally {
      account.getRootAccount().setRecalcBalances(true);
    }
    // Selections are dropped so the edit and delete buttons don't act on stale rows.
    debitReg.setSelectedTransactions(null);
    creditReg.setSelectedTransactions(null);
  }

  private void transactionSelected(AbstractTxn selectedTransaction) {
    // ignore null entries
    if(selectedTransaction==null) return;
    // array-ize the entry
    transactionsSelected(new AbstractTxn[]{selectedTransaction});
  }
  /**
   * called when they click on or edit a transaction.  if all of the
   * transactions are cleared or reconciling they become uncleared,
   * otherwise (including a mixed selection) they all become reconciling.
   */
   private void transactionsSelected(AbstractTxn[] selectedTransactions) {
    // ignore null entries
    if(selectedTransactions==null || selectedTransactions.length<=0) return;
    // The whole selection toggles as one. All 30 or all 20 becomes 40. All 40, or any mix such as
    // {20,40}, becomes 30.
    byte nextStatus = AbstractTxn.STATUS_UNRECONCILED;
    boolean allOfSame = true;
    for(int i=0;selectedTransactions!=null && i<selectedTransactions.length; i++) {
      if(i==0) {
        // pick the status of the first one
        nextStatus = selectedTransactions[i].getStatus();
      } else if(selectedTransactions[i].getStatus() != nextStatus) {
        allOfSame = false;
        break;
      }
    }
    if (!allOfSame) {
      nextStatus = AbstractTxn.STATUS_UNRECONCILED;
    }
    // 30 is reconciling, 20 cleared, 40 uncleared
    if (nextStatus == AbstractTxn.STATUS_RECONCILING || nextStatus == AbstractTxn.STATUS_CLEARED) {
      nextStatus = AbstractTxn.STATUS_UNRECONCILED;
    } else {
      nextStatus = AbstractTxn.STATUS_RECONCILING;
    }
    // change them all to the same value
    TransactionSet txnSet = account.getRootAccount().getTransactionSet();

    // Recalculation is off even for a single transaction. The finally block always turns it back
    // on.
    try {
        // we turn off txn recalc when acting on multiple txns
        account.getRootAccount().setRecalcBalances(false);
        for(int i=0; i<selectedTransactions.length; i++) {
          selectedTransactions[i].setStatus(nextStatus);
          txnSet.txnModified(selectedTransactions[i]);
        }
    } finally {
        account.getRootAccount().setRecalcBalances(true);
    }
  }

  //
  // ----------------------------------------------------------------- implementing ActionListener...

  public void actionPerformed(ActionEvent e) {

    // grab the selected transactions...
    AbstractTxn[] txns = 
      lastSelectedRegister == null ? null
      : lastSelectedRegister.getSelectedTxns();

    Object                src  = e.getSource();

    // This is a separate if, not part of the else chain, but the chain below matches no other
    // button for this source.
    if ( src == unclearButton ) {
      unclearAllTxns();
    }
    if ( src == newTransactionButton ) {
      detailPanel.createNewTransaction();
      Frame frm = detailPanel.mainPanel.mainFrame;
      frm.toFront();
      frm.requestFocus();
    } else if ( src == editTransactionButton ) {
      // Only the first selected transaction is opened in the detail panel.
      if(txns == null || txns.length<=0) getToolkit().beep();
      else {
        detailPanel.setCurrentTransaction(txns[0]);
        Frame frm = detailPanel.mainPanel.mainFrame;
        frm.toFront();
        frm.requestFocus();
        detailPanel.requestFocusInWindow();
      }
    } else if ( src == deleteTransactionButton ) {
      // One confirmation covers every selected transaction. They are removed with recalculation
      // off until the last one.
      if(txns == null) getToolkit().beep();
      else if(pelnoviaGUI.askQuestion(pelnoviaGUI.getStr("rec_delete_txn?"))) {
        try {
          account.getRootAccount().setRecalcBalances(false);
          for(int i=0; i<txns.length; i++) {
            account.getRootAccount().getTransactionSet().removeTxn(txns[i]);
          }
        } finally {
          account.getRootAccount().setRecalcBalances(true);
        }
      }
    } else if ( src == doneButton ) {
      doneReconciling();
    } else if ( src == cancelButton ) {
      saveAndClose();
    }
  }

  //
  // ----------------------------------------------------------------- private method... saveUISettings

  private void saveUISettings() {
    // store column widths
    account.setPreference("rec_reg.debit", debitReg.getColumnPreferences());
    account.setPreference("rec_reg.credit", creditReg.getColumnPreferences());
    // store bounds
    pelnoviaGUI.storeWindowSettings(this, "reconcile_win");
  }

  /**
   * UI settings are saved on every close path: done, cancel and goingAway.
   */
  private void saveAndClose() {
    saveUISettings();
    goAwayNow();
  }

}
