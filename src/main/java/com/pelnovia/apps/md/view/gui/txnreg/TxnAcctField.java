/*
 * Wraps an account selector in a panel so one edit-area cell can show either the selector or a
 * single action button. setButtonMode swaps the selector out for a button, and setRegularMode puts
 * the selector back. The currentAction field records which mode is active, and focus follows the
 * swap in both directions. Most other calls pass straight through to the selector.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Used within txn edit area, for account selection or 
 * displaying an action button in place of the selector.
 */
public class TxnAcctField 
  extends JPanel
  implements TxnEditField
{

  private AccountSelector	acctChoice;
  /**
   * Non-null only while the panel shows an action button in place of the selector.
   */
  private MDAction               currentAction;

  public TxnAcctField(PelnoviaGUI mdGUI, RootAccount root) 
  {
    super(new BorderLayout());
    
    // Accepts every account and lists each by its full name, showing "null" for a null account.
    AcctFilter search = new AcctFilter() {
        public boolean matches(Account acct) { return true; }
        public String format(Account acct) { 
          if (acct==null) { return "null"; } 
          return acct.getFullAccountName();
        }
        };               

    acctChoice = new AccountSelector(mdGUI, root, search, root);

    add(acctChoice, BorderLayout.CENTER);

  }

  /** 
   * Sets the label shown for the empty (null) entry.
   */
  public void setNullEntryLabel(String nullEntryLabel) {
    acctChoice.setNullEntryLabel(nullEntryLabel);
  }

  /** Implements TxnEditField. */
  public boolean hasEditFocus() {
    if (acctChoice!=null
        && acctChoice.hasEditFocus()) { return true; }
    if (currentAction!=null && getComponentCount()>0
        && getComponent(0).hasFocus()) { return true; }
    return hasFocus();
  }

  @Override
  public void setEnabled(boolean enabled) {
    acctChoice.setEnabled(enabled);
  }
  
  public void setAccountFilter(AcctFilter search, Account defaultAcct) {
    acctChoice.setAccountFilter(search, defaultAcct);
  }

  public void setExtraActions(MDAction[] actions) {
    acctChoice.setExtraActions(actions);
  }

  /**
   * Relays the ItemEvent from the AccountSelector.
   */
  public void addItemListener(ItemListener l) {
    acctChoice.addItemListener(l);
  }

  public void removeItemListener(ItemListener l) {
    acctChoice.removeItemListener(l);
  }

  @Override
  public void requestFocus() {
    if (currentAction==null) {
      acctChoice.requestFocus();
    }
    else {
      super.requestFocus();
    }
  }

  public Account getSelectedAccount() {
    return acctChoice.getSelectedAccount();
  }
  
  public void setSelectedAccount(Account newAcct) {
    acctChoice.setSelectedAccount(newAcct);
  }

  /** Switches to a button (not editable) for the given action. */
  public void setButtonMode(MDAction action) {
    // Focus is checked before removeAll, because removing the focused component would lose it. The
    // new button then takes focus only if the field had it.
    boolean focused = hasEditFocus();
    currentAction = action;
    JButton actionButton = new RegisterButton(action);
    removeAll();
    add(actionButton, BorderLayout.CENTER);
    if (focused) { actionButton.requestFocus(); }
    validate();
    repaint();
  }

  /** Inverse of above, switches back from action mode. */
  public void setRegularMode(Account selectedAccount) {
    boolean focused = hasEditFocus();
    if (currentAction!=null) {
      removeAll();
      acctChoice.setSelectedAccount(selectedAccount);
      add(acctChoice, BorderLayout.CENTER);
      validate();
      currentAction = null;
      if (focused) { acctChoice.requestFocus(); }
    }
    else {
      acctChoice.setSelectedAccount(selectedAccount);
    }
    repaint();
  }

  /** Implements TxnEditField to display. */
  public JComponent getComponent() {
    return this;
  }

  /**
   * Puts the account selector into register mode for the given editor.
   */
  public void configureForRegister(RegTxnEditor editor) {
    acctChoice.setRegisterMode(editor);
  }

  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    // Refreshes the action behind a shown button. In regular mode there is nothing to update here.
    MDAction tmpAction = currentAction;
    if (tmpAction!=null) {
      tmpAction.preferencesUpdated();
    }
  }

}
