package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StreamTable;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class houses a standard TxnEditorWrapper (as an instance 
 * variable) which it uses to generate a panel that will be the 
 * transaction editor.
 *
 * This editor can only be used on Investment accounts.
 */
public class InvestBankTxnEditor extends JPanel implements InvestTxnEditInterface {
  private TxnEditorWrapper txnEditor;
  private RootAccount rootAccount;
  private PelnoviaGUI mdGUI;

  public InvestBankTxnEditor(PelnoviaGUI mdGUI, InvestmentAccount desc, TxnListModel transactions) {
    this.mdGUI = mdGUI;
    rootAccount = desc.getRootAccount();
    txnEditor = new TxnEditorWrapper(mdGUI, rootAccount);
    txnEditor.setUseRaisedBorder(false);
    // A 1x1 grid makes the wrapped editor fill this panel.
    setLayout(new GridLayout(1, 1));
    add(txnEditor);
  }

  public void setOnlineMode(boolean onlineMode) {
    txnEditor.setOnlineMode(onlineMode);
  }

  public boolean getOnlineMode() {
    return txnEditor.getOnlineMode();
  }

  public void beginEditing(AbstractTxn txn) {
    txnEditor.setCurrentTransaction(txn);
  }

  public boolean inputCheck() {
    return true;
  }
  
  /** Also adding the transaction to the transaction manager */
  public void commitEdits() {
    // do the save
    if (txnEditor.saveTransaction()) {
      AbstractTxn txn = txnEditor.getCurrentTransaction();
      if (txn != null) {
        // A negative id means the transaction has never been saved, so it counts as new.
        boolean newTxn = txn.getTxnId() < 0;
        boolean hasLimit = newTxn && (mdGUI.getMain().isLimited());
        // do the count if we have limitations
        int numTxns = 0;
        if (hasLimit) {
          // The running count is stored as a string parameter on the root account. A missing or
          // unparsable value counts as 0.
          String param = rootAccount.getParameter("newtxncount", null);
          if (param == null) {
            numTxns = 0;
          }
          else {
            try {
              numTxns = Integer.parseInt(param.trim());
            }
            catch (Throwable t) {}
          }
          // At 100 or more recorded new transactions, the limit message is shown.
          if (numTxns >= 100) {
            mdGUI.showErrorMessage(AwtUtil.getFrame(this), mdGUI.getStr("txn_limit_msg"));
          }
        }
        
        rootAccount.getTransactionSet().txnModified(txn);
        if (hasLimit) {
          // Incremented only after the transaction is recorded, and only for new transactions
          // under a limit.
          rootAccount.setParameter("newtxncount", String.valueOf(++numTxns));
        }
      }
    }
  }

  
  public void goneAway() {
	  txnEditor.goneAway();
  }

  public boolean goingAway() {
	  return txnEditor.goingAway();
  }

  /** Returns the panel to be displayed in the ui */
  public JComponent getPanel() { return this; }

  public void setSecurity(SecurityAccount secAcct) {
    // ignored
  }

  /** Does nothing */
  public StreamTable saveEdits() {
    // No edits are kept here, so the table is always empty.
    StreamTable st = new StreamTable();
    return st;
  }
  
  /** Does nothing */
  public StreamTable getEdits() {
    return saveEdits();
  }

  /** Does nothing */
  public void setEdits(StreamTable st) {}
  
}
