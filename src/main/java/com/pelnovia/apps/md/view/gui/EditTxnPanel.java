/*
 * Provides the panel that edits a single transaction, with an editor area above a row of memorize,
 * delete, cancel and record buttons. The button clicks and keyboard shortcuts all go to
 * actionPerformed. From there they branch to the save, delete, memorize or cancel paths. Those
 * paths work on whatever transaction the wrapped TxnEditorWrapper currently holds. Saving and
 * cancelling are reported to the EditTransactionListener. Deletion changes the root account's
 * transaction set directly. New transactions are counted in a root account parameter when the
 * application reports itself as limited.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionReminder;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * UI Component for editing a transaction.
 */
public class EditTxnPanel extends JPanel implements ActionListener {
    //UI stuff
    private TxnEditorWrapper    txnPanel;
    private JButton             recordButton;
    private JButton             cancelButton;
    private JButton             deleteButton;
    private JButton             memorizeButton;
    /**
     * Receives recordTransaction after a successful save, and cancelEdits after a delete or a
     * cancel.
     */
    private EditTransactionListener listener;
    private PelnoviaGUI       mdGUI;
    private RootAccount         rootAccount;

    @Override
	public void requestFocus()
        { if(txnPanel!=null) txnPanel.requestFocus(); }

    /**
     * The buttons are built with a blank label and get their localized text only here, so this
     * must run after they exist.
     */
    void setLabels() {
        recordButton.setLabel(mdGUI.getStr("record_txn"));
        cancelButton.setLabel(mdGUI.getStr("cancel_txn"));
        deleteButton.setLabel(mdGUI.getStr("delete_txn"));
        memorizeButton.setLabel(mdGUI.getStr("memorize_txn"));
    }

    /**
     * Returns the current transaction being edited, or <code>null</code>
     */
    public AbstractTxn getCurrentTransaction() {
        return txnPanel.getCurrentTransaction();
    }

    /**
     * Set the transaction to edit. Set to <code>null</code> if no
     * transaction is being edited.
     */
    public void setCurrentTransaction(AbstractTxn txn) {
        // Button states are set from the new transaction before the editor is loaded. Memorize
        // stays enabled only for a ParentTxn, because memorizeTxn rejects split transactions.
        recordButton.setEnabled(txn!=null);
        deleteButton.setEnabled(txn!=null);
        cancelButton.setEnabled(true);
        txnPanel.setCurrentTransaction(txn);
        memorizeButton.setEnabled( (txn!=null) && (txn instanceof ParentTxn));
    }

    /**
     * A transaction has been edited. Resynchronize if it's the one
     * being viewed.
     */
    public void transactionUpdated(AbstractTxn txn) {
        if(txn==null) return;
        // The comparison is by identity, so only the exact object being edited is pushed back into
        // the editor to refresh its fields.
        if(txn==txnPanel.getCurrentTransaction())
            setCurrentTransaction(txn);
    }

    /**
     * Preferences have changed. Recalculate text fields and display.
     */
    public void preferencesUpdated() {
        txnPanel.preferencesUpdated();
        updateUI();
    }

    /**
     * Passes the editor's answer straight through, so the editor alone decides whether the panel
     * may go away.
     */
    public boolean goingAway() { return txnPanel.goingAway(); }
    public void goneAway()  { txnPanel.goneAway(); } 


    /**
     * Save the transaction contained in the editor.
     * @return true if a transaction was saved, false if some
     * error prevented the saving.
     */
    private boolean saveTransaction() {
        // If the editor reports a failure, the method stops before the listener is called or any
        // count is changed.
        if(txnPanel.saveTransaction()==false)
            return false;
        AbstractTxn trans = txnPanel.getCurrentTransaction();
        if(trans==null)
            return true;
        // A negative id marks the transaction as new, and only new transactions count toward the
        // limit, and only when the application reports itself as limited.
        boolean enforceLimit = (trans.getTxnId()<0)
            && mdGUI.getMain().isLimited();
        int count = 0;
        if(enforceLimit) {
            // only allow a certain number of new transactions
            String countstr = rootAccount.getParameter("newtxncount", null);
            // A missing or unparsable parameter counts as zero. For example, a stored " 42 " is
            // trimmed and gives 42.
            if(countstr==null)
                count = 0;
            else {
                try {
                    count = Integer.parseInt(countstr.trim());
                } catch (Throwable thr) {
                    count = 0;
                }
            }
            // A stored count of 99 still allows a save and then becomes 100. Any later new
            // transaction is refused and the count stays unchanged.
            if(count >= 100) {
                mdGUI.showErrorMessage(AwtUtil.getFrame(this),
                                mdGUI.getStr("txn_limit_msg"));
                return false;
            }
        }
        //do it!
        listener.recordTransaction(trans, true);
        //increment the count of new transactions
        if(enforceLimit)
            rootAccount.setParameter("newtxncount", String.valueOf(count+1));
        //done
        return true;
    }

    /**
     * Delete the current transaction from the account.
     */
    private void deleteTransaction() {
        AbstractTxn trans = txnPanel.getCurrentTransaction();
        if(trans==null)
            return;
        // When a split is deleted and its parent has other splits, only that split is removed and
        // the parent is marked modified. For example, three splits leave two. When the split is
        // the parent's only one, the whole parent is removed.
        if(trans instanceof SplitTxn) {
            /*delete the split */
            SplitTxn split = (SplitTxn)trans;
            ParentTxn parentTxn = split.getParentTxn();
            if(parentTxn.getSplitCount()>1) {
                parentTxn.removeSplit(split);
                rootAccount.getTransactionSet().txnModified(parentTxn);
            } else {
                rootAccount.getTransactionSet().removeTxn(parentTxn);
            }
        } else {
            /* delete the whole transaction */
            rootAccount.getTransactionSet().removeTxn((ParentTxn)trans);
        }
        // After removal, the editor is cleared and its buttons disabled before the listener is
        // told, so nothing still points at the deleted transaction.
        setCurrentTransaction(null);
        listener.cancelEdits();
    }

    private void memorizeTxn() {
        AbstractTxn trans = txnPanel.getCurrentTransaction();
        if((trans==null) || !(trans instanceof ParentTxn)) {
            mdGUI.beep();
            return;
        }
        //copy the transaction
        ParentTxn origTxn = (ParentTxn)trans;
        // The reminder gets this new transaction instead of the one being edited. Its description
        // becomes the reminder's name, and Util.getStrippedDate supplies the date.
        ParentTxn newTxn = origTxn.createNew();
        //create a new reminder
        TransactionReminder reminder = new TransactionReminder(
                    -1,
                    newTxn.getDescription(),
                    Util.getStrippedDate(),
                    0,
                    -1,
                    null,
                    0,
                    null,
                    0,
                    false,
                    newTxn
        );
        //edit the new reminder
        TxnReminderInfoWindow win = new TxnReminderInfoWindow(mdGUI, AwtUtil.getFrame(this), reminder, rootAccount);
        // The reminder is only built here. Whether it is kept is left to TxnReminderInfoWindow.
        win.setVisible(true);
    }

    // user actions
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Keyboard actions registered on a button fire with that button as the event source, so
        // shortcuts are routed here exactly like clicks.
        if(src==recordButton)
            saveTransaction();
        else if(src==cancelButton) {
            // This clears the editor directly instead of calling setCurrentTransaction, so the
            // button enabled states are left as they were.
            txnPanel.setCurrentTransaction(null);
            listener.cancelEdits();
        } else if(src==deleteButton)
            deleteTransaction();
        else if(src==memorizeButton)
            memorizeTxn();
    }



    /**
     * Construct a new component for editing transactions.
     */
    public EditTxnPanel(PelnoviaGUI gui, Account account, TxnListModel model, EditTransactionListener l) {
        //the account this component is associated with
        rootAccount = account.getRootAccount();
        mdGUI = gui;
        listener = l;
        //create buttons
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        //create sub-components
        txnPanel = new TxnEditorWrapper(gui, rootAccount);
        recordButton = new JButton(" ");
        cancelButton = new JButton(" ");
        deleteButton = new JButton(" ");
        memorizeButton = new JButton(" ");

        // layout
        setLayout(new GridBagLayout());
        add(txnPanel, AwtUtil.getConstraints(0,0,1f,1f,1,1,true,true));
        add(buttonPanel, AwtUtil.getConstraints(0,1,1f,0f,1,1,true,true));
        buttonPanel.add(memorizeButton,AwtUtil.getConstraints(0,0,0f,0f,1,1,true,true));
        // This blank label takes all the extra width, which keeps memorize at the left and pushes
        // delete, cancel and record to the right.
        buttonPanel.add(new JLabel(" "),AwtUtil.getConstraints(1,0,1f,0f,1,1,true,true));
        buttonPanel.add(deleteButton,AwtUtil.getConstraints(2,0,0f,0f,1,1,true,true));
        buttonPanel.add(cancelButton,AwtUtil.getConstraints(3,0,0f,0f,1,1,true,true));
        buttonPanel.add(recordButton,AwtUtil.getConstraints(4,0,0f,0f,1,1,true,true));
        buttonPanel.setBorder(new EmptyBorder(0, 10, 10, 10));

        // make callbacks
        memorizeButton.addActionListener(this);
        recordButton.addActionListener(this);
            recordButton.setMnemonic('r');
            // WHEN_IN_FOCUSED_WINDOW makes these shortcuts work from any component in the window.
            // Ctrl+R is registered alongside the platform accelerator mask.
            recordButton.registerKeyboardAction(this,"record_transaction",KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
            recordButton.registerKeyboardAction(this,"record_transaction", KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        cancelButton.addActionListener(this);
            // Escape cancels the edit from anywhere in the window.
            cancelButton.registerKeyboardAction(this,"cancel_transaction", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        deleteButton.addActionListener(this);
            deleteButton.setMnemonic('d');
            deleteButton.registerKeyboardAction(this,"delete_transaction", KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // set labels
        setLabels();
    }


}
