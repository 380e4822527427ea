/*
 * Shows a modal dialog with an editable copy of one occurrence of a reminder's transaction, keyed
 * by the occurrence date. From it the user can record, ignore, close, defer with edits, or pay
 * online. Recording saves the edited transaction through the panel, advances the reminder's
 * acknowledged date, clears any deferred copy for that date and files one undo change. Paying
 * online hides the dialog at once and hands the saved transaction to a background runnable. That
 * runnable syncs payments, then on the Swing thread shows a payment pane until the payment
 * succeeds or is cancelled, and only then acknowledges the reminder.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/** The dialog lets the user review an occurrence of a reminder transaction and record, defer, ignore
 * or pay it online.
 */
public class TxnReminderNotificationWindow extends SecondaryDialog {

  private Reminder reminder;
  private AccountBook book;
  /**
   * When false, the record, ignore and pay-online actions are disabled, and their handlers also
   * return early.
   */
  private boolean recordable = false;
  /**
   * Occurrence date this dialog handles; it keys the reminder's deferred info, caps the
   * acknowledged date and tags the transaction id.
   */
  private int eventDate;
  
  /**
   * Package-private; the payment window built in SendBPRunnable takes its title from this action's
   * name.
   */
  MDAction payOnlineAction;
  private MDAction recordAction;
  private MDAction deferAction;
  private MDAction deferAndSaveAction;
  private MDAction ignoreAction;

  private ReminderTxnEditPanel txnPanel;

  public TxnReminderNotificationWindow(PelnoviaGUI mdGUI,
                                       Frame parent, 
                                       AccountBook book, 
                                       Reminder r, 
                                       int date, 
                                       boolean isRecordable) {
    super(mdGUI, parent, mdGUI.getStr("r_not_win"), true);
    reminder = r;
    this.book = book;
    recordable = isRecordable;
    eventDate = date;
    // Paying online goes through the same save path as recording, with the online flag set.
    payOnlineAction = new MDAction(mdGUI, "send_online_pmt") {
      public void actionPerformed(ActionEvent evt) {
        if(!recordable) { return; }
        recordReminder(true);
      }
    };
    JPanel mainPanel   = new JPanel(new GridBagLayout());
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));

    txnPanel = new ReminderTxnEditPanel(mdGUI, book, true, this);
    // The command string is reused below as the key binding the root pane shortcuts to this
    // action.
    recordAction = MDAction.make(mdGUI.strings().r_t_ack).callback(e -> recordReminder(false)).command("record_txn_reminder").mnemonicKey(KeyEvent.VK_R);
    ignoreAction = MDAction.make(mdGUI.strings().r_t_ign).callback(e -> ignoreReminder()).mnemonicKey(KeyEvent.VK_D);
    // Closing only hides the dialog; nothing is saved or acknowledged, so the occurrence stays
    // due.
    deferAction = MDAction.make(mdGUI.strings().close).callback(e -> goAwayNow());
    deferAndSaveAction = MDAction.make(mdGUI.strings().r_t_defer_and_save).callback(e ->deferAndSave());
    JButton recordButton = new JButton(recordAction);
    JButton ignoreButton = new JButton(ignoreAction);
    JButton deferButton = new JButton(deferAction);
    JButton deferAndSaveButton = new JButton(deferAndSaveAction);

    if(!recordable) {
      recordAction.setEnabled(false);
      ignoreAction.setEnabled(false);
      payOnlineAction.setEnabled(false);
    }

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);
    // use the deferred transaction if there is one, otherwise the reminder's transaction
    ParentTxn txn;
    // A deferred copy saved earlier by deferAndSave for this date takes priority over the
    // reminder's template.
    ParentTxn deferredTxn = reminder.getDeferredTxnInfo(eventDate);
    if(deferredTxn != null) {
        // A deferred copy keeps its own date, which may differ from the occurrence date.
        txn = deferredTxn.duplicateAsNew();
    } else {
        txn = r.getTransaction().duplicateAsNew();
        // A template copy is moved onto the occurrence date.
        txn.setDateInt(date);
    }
      // tag the id with the occurrence date
      txn.setParameter("id", r.getUUID()+"."+eventDate);
      txn.setOldTxnID(-1);

    // populate the fields
    txnPanel.populateFields(txn, txn.getDateInt());
    mainPanel.add(txnPanel, AwtUtil.getConstraints(0, 0, 1, 0,  1, 1, true, true));
    // The label appears only when a deferred copy carries a date other than the occurrence, so the
    // user can still see which occurrence this is.
    if(deferredTxn != null && deferredTxn.getDateInt() != date) {
        JLabel orig = new JLabel(mdGUI.strings().r_t_original_date_x.replace("{x}", mdGUI.getPreferences().getShortDateFormatter().format(eventDate)));
        mainPanel.add(orig, GridC.getc(0, 1).west().inset(8));
    }

    // Grid column 2 stays empty; the weighted strut in column 1 pushes the later buttons to the
    // right edge.
    mainPanel.add(buttonPanel, AwtUtil.getConstraints(0,  2, 1, 0, 1, 1, true, true));
    buttonPanel.add(ignoreButton, GridC.getc(0, 0));
    buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc(1, 0).wx(1));

    buttonPanel.add(new JButton(payOnlineAction), GridC.getc(3, 0).insets(4,4,4,4));
    buttonPanel.add(deferButton, GridC.getc(4, 0).insets(4,4,4,4));
    buttonPanel.add(deferAndSaveButton, GridC.getc(5, 0).insets(4,4,4,4));
    buttonPanel.add(recordButton, GridC.getc(6, 0).insets(4,4,4,10));

      // re-wiring default key actions
    deferButton.registerKeyboardAction(deferAction, KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Accelerator plus R records from anywhere in the window, as accelerator plus D on the line
    // above closes.
    recordButton.registerKeyboardAction(recordAction, KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Any exception from pack is swallowed so the dialog can still be set up and shown.
    try {
        pack();
    } catch(Exception ignoreOnMacOS) {}
    AwtUtil.setupWindow(this, 0, 0, 0, 0, parent);
    // Hands the record action to the edit panel so the panel can trigger recording itself.
    txnPanel.setRecordAction(recordAction);

    // add the keyboard accelerators to record the action
    JRootPane rootPane = getRootPane();
    // Plain Enter presses the default record button. The extended-mask Enter and R strokes map to
    // the command name, which the action map resolves to recordAction.
    if(rootPane != null) {
      rootPane.setDefaultButton(recordButton);
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, PelnoviaGUI.ACCELERATOR_MASK_EX), recordAction.getCommand());
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK_EX), recordAction.getCommand());

      rootPane.getActionMap().put(recordAction.getCommand(), recordAction);
    }
    setEscapeKeyCancels(true);
  }

  /**
   * With payOnline false, the edit is saved and the reminder acknowledged here. With it true,
   * acknowledgement waits for SendBPRunnable. The dialog hides either way once the save succeeds.
   */
  private void recordReminder(boolean payOnline) {
    if(!recordable) { return; }
    UndoableChange change = new UndoableChange();
    change.beginModification(reminder);
    // A null result means the panel did not save, so the dialog stays open and nothing is
    // acknowledged or recorded.
    AbstractTxn savedTxn = txnPanel.saveTransactionWithModifier(new DefaultPostEditTxnModifier(), change);
    if(savedTxn == null) {
        return;
    }
    ParentTxn txn = savedTxn.getParentTxn();
    if(payOnline) {
      // send the payment online; the reminder is updated once the payment succeeds
      mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(txn));

    } else {
      // Math.max keeps the acknowledged date from moving back when an earlier occurrence is
      // recorded after a later one.
      reminder.setAcknowledgedInt(Math.max(reminder.getDateAcknowledgedInt(), eventDate));
      // clear out the expanded transaction
      reminder.setDeferredTxnInfo(eventDate, null);
      // The saved transaction and the reminder change land in one undo change, so a single undo
      // reverts both.
      change.finishModification(txn);

      // make sure we update for sync
      change.finishModification(reminder);
      book.getUndoManager().recordChange(change);

      // The sound plays unless the beep preference has been switched off; it defaults to on.
      if(mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true))
          mdGUI.getSounds().playSound("cash_register.wav");
    }
    setVisible(false);
  }

  /** Saves our current transaction as a deferred transaction, without clearing the transaction as performed */
  private void deferAndSave() {
      // Stores the edited transaction as the deferred copy for this occurrence and leaves the
      // acknowledged date alone, so the reminder stays due. The save passes no modifier and no
      // undo change, and the undo entry covers only the reminder modification.
      UndoableChange change = new UndoableChange();
      change.beginModification(reminder);
      AbstractTxn savedTxn = txnPanel.saveTransactionWithModifier(null, null);
      if(savedTxn == null) {
          return;
      }
      reminder.setDeferredTxnInfo(eventDate, savedTxn.getParentTxn());
      change.finishModification(reminder);
      book.getUndoManager().recordChange(change);
      goAway();
  }

  /** call back after we were able to successfully pay a payment for the transaction online */
  private void recordTxnAfterPayingOnline(ParentTxn txn) {
    // Runs on the Swing thread after a successful payment. The resulting transaction goes straight
    // into the book's transaction set, and the reminder is then acknowledged as in recordReminder.
    book.getTransactionSet().addNewTxn(txn);
    reminder.setAcknowledgedInt(Math.max(reminder.getDateAcknowledgedInt(), eventDate));
    // clear out the expanded transaction
    reminder.setDeferredTxnInfo(eventDate, null);
    reminder.syncItem();
    if(mdGUI.getMain().getPreferences().getBoolSetting("beep_on_transaction_change", true))
        mdGUI.getSounds().playSound("cash_register.wav");
  }
  
  /**
   * Marks the occurrence handled without saving any transaction, and discards a deferred copy for
   * the date.
   */
  private void ignoreReminder() {
    if(!recordable) { return; }
    reminder.setAcknowledgedInt(Math.max(reminder.getDateAcknowledgedInt(), eventDate));
    // clear out the expanded transaction
    reminder.setDeferredTxnInfo(eventDate, null);
    reminder.syncItem();
    goAwayNow();
  }

  /**
   * Lets the edit panel release its resources when the dialog goes away.
   */
  public void goneAway() {
    txnPanel.goneAway();
  }


  /**
   * Runs on the background thread. It checks bill-pay support and syncs payments off the UI
   * thread, then moves to the Swing thread to build and show the payment pane.
   */
  private class SendBPRunnable implements Runnable {
    private ParentTxn txn;
    
    SendBPRunnable(ParentTxn theTxn) {
      txn=theTxn;
    }
    
    public void run() {
      if (txn==null) return;
      
      final OnlineService bpSvc = txn.getAccount().getBillPayFI();
      // The account must have a bill-pay service supporting message set 9; otherwise the user
      // hears a beep and nothing is sent.
      if (bpSvc==null || !bpSvc.supportsMsgSet(9)) {
        mdGUI.beep();
        return;
      }
      MDAccountProxy onlineAccount = new MDAccountProxy(txn.getAccount(), true);
      // Payments are synced first, so the payee and payment lists read below are current.
      mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);
      
      SwingUtilities.invokeLater(()->{
        final String localPayee = txn==null ? "" : txn.getDescription();
        OnlinePayeeList payeesList = bpSvc.getPayees(onlineAccount);
        OnlinePayee defaultPayee = null;
        // The first online payee whose name matches the transaction description, ignoring case,
        // becomes the default. With no match, defaultPayee stays null.
        for (int i=0; i<payeesList.getPayeeCount(); i++) {
          OnlinePayee olPayee = payeesList.getPayee(i);
          if (localPayee.equalsIgnoreCase(olPayee.getPayeeName())) {
            defaultPayee = olPayee; break;
          }
        }
        System.err.println("matched default payee: '"+defaultPayee+"' to payee name: '"+localPayee+"'");
        // The new payment is created even when defaultPayee is null, leaving the user to pick a
        // payee in the pane.
        OnlinePayment payment = bpSvc.getPayments(onlineAccount).newPayment(defaultPayee);
        // The amount is passed as text formatted in the account currency with the user's decimal
        // character.
        payment.setAmount(txn.getAccount().getCurrencyType().format(txn.getValue(), mdGUI.getPreferences().getDecimalChar()));

        PaymentPane pmtPane = new PaymentPane(
            mdGUI, onlineAccount, mdGUI.getOnlineManager(), bpSvc, null, null, txn
        );
        pmtPane.setPayee(defaultPayee);
        pmtPane.setMemo(txn.getMemo());
        pmtPane.setDueDate(txn.getDateInt());
          
        OKButtonWindow win = new OKButtonWindow(mdGUI, AwtUtil.getWindow(txnPanel), payOnlineAction.getName(), null, 3);
        win.getButtonPanel().getOKButton().setText(mdGUI.getStr("send_payment"));
        // show the pane until it succeeds or you press cancel
        while(true) {
            int result = win.showDialog(pmtPane.getPanel());
            if(result == 2) {
                return;
            }
            ParentTxn pmtResult = pmtPane.doPayment();
            if(pmtResult != null) {
              // the payment clearly worked
              recordTxnAfterPayingOnline(pmtResult);
              break; // done here
            }
            // try again
          }
      
      });
    }
  }


}
