/*
 * Shows a dialog for one due occurrence of a loan-payment reminder. The dialog fills a loan
 * transaction edit panel from the reminder's transaction for the given date and offers ignore,
 * defer and record buttons. actionPerformed dispatches on the event source. Record and ignore act
 * only when the constructor was given recordable true, while defer always calls goAwayNow.
 * Recording adds a new transaction built from the panel to the root account's transaction set,
 * then marks the reminder acknowledged for the event date and reports the change to the reminder
 * set; ignoring does the acknowledgement without adding a transaction.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.LoanAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class LoanTxnReminderNotificationWindow extends SecondaryDialog implements ActionListener {
  private TransactionReminder reminder;
  private RootAccount rootAccount;
  private LoanAccount account;
  private PelnoviaGUI pelnoviaGUI;
  private boolean recordable;
  private Date eventDate;

  private JButton recordButton, ignoreButton, deferButton;
  private LoanReminderTxnEditPanel txnPanel;
  private JPanel detailPanel;

  public LoanTxnReminderNotificationWindow(PelnoviaGUI mdGUI,
                                          Frame parent,
                                          RootAccount rootAccount,
                                          TransactionReminder r,
                                          Date date,
                                          boolean recordable)
  {
    super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);
    this.recordable = false;
    reminder = r;
    this.rootAccount = rootAccount;
    // The cast assumes split 0 of the reminder's transaction lies in a loan account; any other
    // account type throws ClassCastException here, before any widget exists.
    this.account = (LoanAccount) r.getTransaction().getSplit(0).getAccount();
    pelnoviaGUI = mdGUI;
    this.recordable = recordable;
    eventDate = date;
    
    // Create the editor panels
    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(gridbag);
    JPanel buttonPanel = new JPanel(gridbag);
    buttonPanel.setBorder(new EmptyBorder(5,10,10,10));

    this.txnPanel = new LoanReminderTxnEditPanel(mdGUI, rootAccount, this.account, true);

    recordButton = new JButton(mdGUI.getResources().getString("r_t_ack"));
    ignoreButton = new JButton(mdGUI.getResources().getString("r_t_ign"));
    deferButton = new JButton(mdGUI.getResources().getString("r_t_defer"));
    // When not recordable only defer stays enabled, and actionPerformed checks recordable again
    // before acting.
    if (!recordable) {
      recordButton.setEnabled(false);
      ignoreButton.setEnabled(false);
    }
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    
    // The panel is filled from the reminder's stored transaction for the occurrence date before
    // pack() runs below.
    txnPanel.populateFields(r.getTransaction(), date);
    
    mainPanel.add(txnPanel,
                  AwtUtil.getConstraints(0, 0, 1f, 1f, 1, 1, true, true));
    
    mainPanel.add(buttonPanel,
                  AwtUtil.getConstraints(0, 1, 1f, 0f, 1, 1, true, true));
    
    buttonPanel.add(ignoreButton, AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true)); 
    // This blank label is the only button-row cell with horizontal weight, so it takes all spare
    // width, keeping ignore at the left and defer and record at the right.
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true));
    buttonPanel.add(deferButton, AwtUtil.getConstraints(2, 0, 0f, 0f, 1, 1, true, true));
    buttonPanel.add(recordButton, AwtUtil.getConstraints(3, 0, 0f, 0f, 1, 1, true, true));
    
    // Add listeners
    ignoreButton.addActionListener(this);
    deferButton.addActionListener(this);
    deferButton.setMnemonic('d');
    deferButton.registerKeyboardAction(this,"defer_rem",
      KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    recordButton.addActionListener(this);
    recordButton.setMnemonic('r');
    recordButton.registerKeyboardAction(this,"new_rem",
      KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK),
      JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Enter triggers record as the default button.
    getRootPane().setDefaultButton(recordButton);
    
    enableEvents(201L);
    // A failure in pack() is ignored; the size below still comes from getPreferredSize().
    try {
      pack();
    } catch (Exception e) {
      // don't worry, still works
    }
    Dimension prefSz = getPreferredSize();
    // The window gets 20 pixels of extra width and 50 of extra height beyond its preferred size.
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 50, parent);
  }
  
  /**
   * The blank ParentTxn is filled by the panel; if saveTransaction returns false nothing is added,
   * the reminder stays unacknowledged and the dialog stays open.
   */
  private void recordReminder() {
    ParentTxn txn = new ParentTxn(0, 0, 0L, "", null, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
    if (!txnPanel.saveTransaction(txn))
      return;

    // A saved transaction with no account shows an error and returns before anything is added or
    // acknowledged.
    Account primaryAccount = txn.getAccount();
    if (primaryAccount == null) {
      pelnoviaGUI.showErrorMessage(pelnoviaGUI.getStr("r_txn_err1"));
      return;
    }
    primaryAccount.getCurrencyType();

    // The transaction is added before the reminder is acknowledged, so each earlier return leaves
    // the reminder still pending for this date.
    rootAccount.getTransactionSet().addNewTxn(txn);

    // Acknowledgement uses the occurrence date passed to the constructor, not the date the user
    // may have typed in the panel.
    reminder.setAcknowledged(eventDate);
    rootAccount.getReminderSet().reminderModified(reminder);
    
    // Close the dialog
    setVisible(false);
  }
  
  private void ignoreReminder() {
    // don't allow ignoring if we didn't process it for the user
    if (!recordable) {
      return;
    }
    
    // Unlike recording, ignoring acknowledges the occurrence without creating any transaction.
    reminder.setAcknowledged(eventDate);
    rootAccount.getReminderSet().reminderModified(reminder);
    goAwayNow();
  }

  /**
   * Deferring changes neither the reminder nor the transaction set, so this occurrence stays
   * unacknowledged.
   */
  private void deferReminder() {
    goAwayNow();
  }
  
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == deferButton) {
      deferReminder();
    } else if (evt.getSource() == recordButton) {
      if (recordable) {
        recordReminder();
      }
    } else if (evt.getSource() == ignoreButton) {
      if (recordable) {
        ignoreReminder();
      }
    }
  }

  /** This is called by the parent when the dialog is canceled by the user. */
  @Override
  public void goneAway() {
    txnPanel.goneAway();
  }
}
