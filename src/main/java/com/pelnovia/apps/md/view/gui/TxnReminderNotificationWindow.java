/*
 * Modal dialog shown when a transaction reminder falls due on eventDate, offering Record, Ignore
 * and Defer. The edit panel is filled from the reminder's template transaction at that date.
 * Record builds a new transaction from the panel, converts split amounts by currency rate,
 * optionally applies VAT, adds it to the root account and marks the reminder acknowledged. Ignore
 * only marks it acknowledged, and Defer closes without touching it. When recordable is false,
 * Record and Ignore are disabled and also refused in actionPerformed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class TxnReminderNotificationWindow
  extends SecondaryDialog
  implements ActionListener
{
  private TransactionReminder reminder;
  private RootAccount rootAccount;
  private PelnoviaGUI pelnoviaGUI;
  private boolean recordable = false;
  private Date eventDate;
  
  private JCheckBox applyVATCheckbox;
  private JButton recordButton, ignoreButton, deferButton;
  private ReminderTxnEditPanel txnPanel;
  
  /**
   * Read from the gen.use_vat setting; the VAT checkbox is added to the panel only when it is on,
   * and it starts checked.
   */
  private boolean useVAT = false;
  
  private JPanel detailPanel;
  
  public TxnReminderNotificationWindow(PelnoviaGUI mdGUI, Frame parent,
      RootAccount rootAccount, TransactionReminder r, Date date,
      boolean recordable)
  {
    super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);

    this.reminder = r;
    this.rootAccount = rootAccount;
    this.pelnoviaGUI = mdGUI;
    this.recordable = recordable;
    this.eventDate = date;

    JPanel mainPanel = new JPanel(new GridBagLayout());
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(new EmptyBorder(5,10,10,10));
    useVAT = prefs.getBoolSetting("gen.use_vat", false);
    
    txnPanel = new ReminderTxnEditPanel(mdGUI, rootAccount, true);
    
    recordButton = new JButton(mdGUI.getResources().getString("r_t_ack"));
    ignoreButton = new JButton(mdGUI.getResources().getString("r_t_ign"));
    deferButton = new JButton(mdGUI.getResources().getString("r_t_defer"));
    applyVATCheckbox = new JCheckBox(mdGUI.getStr("apply_vat"), useVAT);
    if(!recordable) {
      recordButton.setEnabled(false);
      ignoreButton.setEnabled(false);
    }
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // The panel receives the due date in the integer form produced by Util.convertDateToInt.
    txnPanel.populateFields(r.getTransaction(), Util.convertDateToInt(date));
    
    mainPanel.add(txnPanel, AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
    mainPanel.add(buttonPanel,
        AwtUtil.getConstraints(0,1,1,0,1,1,true,true));
    
    buttonPanel.add(ignoreButton,
        AwtUtil.getConstraints(0,0,0,0,1,1,true,false));
    
    buttonPanel.add(Box.createHorizontalStrut(20),
        AwtUtil.getConstraints(1,0,1,0,1,1,true,true));
    
    if(this.useVAT) {
      buttonPanel.add(applyVATCheckbox,
          AwtUtil.getConstraints(2,0,0,0,1,1,true,true,4,4,4,20));
    }

    buttonPanel.add(deferButton,
        AwtUtil.getConstraints(3,0,0,0,1,1,true,false,4,4,4,4));
    buttonPanel.add(recordButton,
        AwtUtil.getConstraints(4,0,0,0,1,1,true,false,4,4,4,10));
    
    deferButton.addActionListener(this);
    deferButton.setMnemonic('d');
    // The accelerator plus D triggers Defer anywhere in the focused window; actionPerformed
    // matches on the event source, which is the button.
    deferButton.registerKeyboardAction(this, "defer_rem",
        KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    recordButton.addActionListener(this);
    recordButton.setMnemonic('r');
    recordButton.registerKeyboardAction(this, "new_rem",
        KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    ignoreButton.addActionListener(this);
    enableEvents(AWTEvent.COMPONENT_EVENT_MASK
                 | AWTEvent.KEY_EVENT_MASK
                 | AWTEvent.WINDOW_EVENT_MASK
                 | AWTEvent.ACTION_EVENT_MASK);
    try {
      pack();
    } catch (Exception e) {}
    
    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width+20, prefSz.height+50, parent);
    
    JRootPane rootPane = getRootPane();
    // Makes Enter trigger Record.
    if(rootPane != null) rootPane.setDefaultButton(recordButton);
  }
  
  private void recordReminder() {
    
    // get the data
    ParentTxn txn = new ParentTxn(0,0,0L,"",null,"","",-1L,AbstractTxn.STATUS_UNRECONCILED);
    if(!this.txnPanel.saveTransaction(txn)) return;
    Account primaryAccount = txn.getAccount();
    if(primaryAccount == null) {
      pelnoviaGUI.showErrorMessage(pelnoviaGUI.getStr("r_txn_err1"));
      return;
    }
    CurrencyType primCurrency = primaryAccount.getCurrencyType();
    // Each split's parent amount is re-set using the raw rate from the primary account's currency
    // to the split account's currency. A split without an account stops the loop before anything
    // is added.
    for(int i = 0, n = txn.getSplitCount(); i < n; ++i) {
      SplitTxn split = txn.getSplit(i);
      Account acct = split.getAccount();
      if(acct == null) {
        pelnoviaGUI.showErrorMessage(pelnoviaGUI.getStr("r_txn_err2"));
        return;
      }
      CurrencyType secCurrency = acct.getCurrencyType();
      double rate = rootAccount.getCurrencyTable().getRawRate(primCurrency,secCurrency);
      split.setParentAmount(rate, split.getParentAmount());
    }
    
    // if the user wishes to apply VAT then we need to do it
    if(this.useVAT && applyVATCheckbox.isSelected()) {
      TxnUtil.applyVAT(txn);
    }

    // add the transaction to the account
    this.rootAccount.getTransactionSet().addNewTxn(txn);
    
    // log the last time we fired this reminder
    this.reminder.setAcknowledged(eventDate);
    rootAccount.getReminderSet().reminderModified(reminder);
    
    // Closes by hiding, unlike ignoreReminder and deferReminder, which call goAwayNow.
    setVisible(false);
  }
  
  private void ignoreReminder() {
    // Repeats actionPerformed's recordable check, so a direct call cannot acknowledge a reminder
    // that is not recordable.
    if(!recordable) return;
    reminder.setAcknowledged(eventDate);
    rootAccount.getReminderSet().reminderModified(reminder);
    goAwayNow();
  }
  
  private void deferReminder() {
    goAwayNow();
  }
  
  public void actionPerformed(ActionEvent evt) { 
    // Defer is honoured whatever recordable is; Record and Ignore also require recordable.
    if(evt.getSource() == deferButton) {
      deferReminder();
    }
    else if(evt.getSource() == recordButton && recordable) {
      recordReminder();
    }
    else if(evt.getSource() == ignoreButton && recordable) {
      ignoreReminder();
    }
  }
  
  public void goneAway() {
    // Passes the close on to the edit panel.
    txnPanel.goneAway();
  }
}
