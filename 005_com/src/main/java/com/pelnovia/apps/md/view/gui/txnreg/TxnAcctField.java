/*
 * Wraps an AccountSelector in a panel so a transaction register row can handle account entry like
 * its other edit fields, passing selection, listeners, filters and options straight to the
 * selector. The panel shows one child at a time. Normally that child is the selector; after
 * setButtonMode it is a RegisterButton, until setRegularMode puts the selector back. The
 * currentAction field records which mode is active. requestFocus, setRegularMode and
 * preferencesUpdated all branch on it, so it must change whenever the child is swapped.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wrapper around the AccountSelector control to make our txn region code
 * a bit more self-contained.
 */
public class TxnAcctField extends JPanel implements TxnEditField {

  private PelnoviaGUI mdGUI;
  private AccountSelector acctChoice;
  private MDAction currentAction;

  /** Creates a new instance of TxnAcctField */
  public TxnAcctField(PelnoviaGUI mdGUI, AccountBook book) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    // match all accounts
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        return true;
      }

      public String format(Account acct) {
        if(acct == null) return "null";
        return acct.getFullAccountName();
      }
    };

    // account selection control, styled for the register
    acctChoice = new AccountSelector(mdGUI, book, search, book.getRootAccount()) {
      @Override
      public void updateUI() {
        super.updateUI();
        PelnoviaLAF.applyRegisterUI(this);
      }
    };
    acctChoice.setStyle(AccountSelector.Style.REGISTER);
    acctChoice.updateUI();
    // Horizontal weight 1 with fill both lets the selector take the whole cell width.
    // setRegularMode re-adds it with the same constraints.
    add(acctChoice, GridC.getc(0, 0).wxy(1.0f, 0.0f).fillboth()
        .insets(0, 0, 0, 0));
  }

  @Override
  public void updateUI() {
    super.updateUI();
    PelnoviaLAF.applyRegisterUI(this);
  }

  public void setNullEntryLabel(String nullEntryLabel) {
    acctChoice.setNullEntryLabel(nullEntryLabel);
  }

  /**
   * Reports focus if the selector is editing or if the panel itself holds focus. In button mode,
   * requestFocus sends focus to the panel.
   */
  public boolean hasEditFocus() {
    if(acctChoice != null && acctChoice.hasEditFocus()) {
      return true;
    }
    return hasFocus();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the selector is enabled or disabled, whether or not it is currently displayed.
    acctChoice.setEnabled(enabled);
  }

  public void setCanCreateCategories(boolean canCreateCategories) {
    acctChoice.setCanCreateCategories(canCreateCategories);
  }

  public void setShowFullAccountName(boolean showFullAccountName) {
    acctChoice.setShowFullAccountName(showFullAccountName);
  }

  public void setAccountFilter(AcctFilter search, Account defaultAcct) {
    acctChoice.setAccountFilter(search, defaultAcct);
  }

  public void setExtraActions(MDAction[] actions) {
    acctChoice.setExtraActions(actions);
  }

  public void addItemListener(ItemListener listener) {
    acctChoice.addItemListener(listener);
  }

  public void removeItemListener(ItemListener listener) {
    acctChoice.removeItemListener(listener);
  }

  public void requestFocus() {
    if(currentAction==null) {
      acctChoice.requestFocus();
    } else {
      super.requestFocus();
    }
  }

  public Account getSelectedAccount() {
    return acctChoice.getSelectedAccount();
  }

  public void setSelectedAccount(Account newAcct) {
    acctChoice.setSelectedAccount(newAcct);
  }

  /**
   * Sets this field to show a button for the specified action. Only one
   * action can be handled at a time.
   */
  public void setButtonMode(MDAction action) {
    // Focus is sampled before removeAll, because removing the focused child can move focus away,
    // and the new button should inherit it. Calling this again replaces the previous button and
    // action.
    boolean focused = hasEditFocus();
    currentAction = action;
    JButton actionButton = new RegisterButton(action);
    actionButton.setContentAreaFilled(false);
    actionButton.setBackground(null);
    actionButton.setOpaque(false);
    removeAll();
    add(actionButton, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
    if(focused) {
      actionButton.requestFocus();
    }
    validate();
    repaint();
  }

  /**
   * Sets this control to show the account selector with the
   * supplied account selected.
   */
  public void setRegularMode(Account acct) {
    // Focus is read before the child is swapped so it can be handed back to the selector
    // afterwards.
    boolean focused = hasEditFocus();
    if(currentAction != null) {
      removeAll();
      acctChoice.setSelectedAccount(acct);
      add(acctChoice, GridC.getc(0, 0).wxy(1.0f, 0.0f).fillboth()
          .insets(0, 0, 0, 0));
      validate();
      // Cleared only once the selector is back, so requestFocus and preferencesUpdated treat the
      // field as being in regular mode again.
      currentAction = null;
      if(focused) {
        acctChoice.requestFocus();
      }
    } else {
      // Outside button mode the selector is already shown, so only its selection changes.
      acctChoice.setSelectedAccount(acct, true);
    }

    repaint();
  }

  public JComponent getComponent() {
    return this;
  }

  public void configureForRegister(RegTxnEditor editor) {
    acctChoice.setRegisterMode(editor);
  }

  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    // Only the action shown in button mode is refreshed here; the selector gets no preference
    // update.
    MDAction tmpAction = currentAction;
    if(tmpAction != null) {
      tmpAction.preferencesUpdated();
    }
  }

  public void setSuppressFullNamesInPopup(boolean setSuppressFullNamesInPopup) {
    acctChoice.setSuppressFullNamesInPopup(setSuppressFullNamesInPopup);
  }

}
