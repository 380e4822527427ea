/*
 * Shows either an account selector or, after setButtonMode, a single action button in the panel's
 * one grid cell. Most setters and listener calls go straight to the AccountSelector, which stays
 * held in acctChoice while hidden, so it keeps its selection and listeners across mode changes.
 * currentAction is the mode flag: non-null means button mode, and setRegularMode puts the selector
 * back and clears it. Each mode change reads hasEditFocus before swapping children, then focuses
 * the new child if the old one had focus.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** account selection field for the register, which can be switched to show an action button */
public class TxnAcctField extends JPanel implements TxnEditField {
	private PelnoviaGUI mdGUI = null;
	private AccountSelector acctChoice = null;
	private MDAction currentAction = null;

	public TxnAcctField(PelnoviaGUI mdGUI, AccountBook book)
	{
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		// Initial filter that accepts every account and formats each by its full name, or "null"
		// for a null account.
		AcctFilter	search = new AcctFilter()
		{
			public boolean matches(Account acct) { return true; }

			public String format(Account acct) {
				if(acct == null) return "null";
				return acct.getFullAccountName();
			}
		};
		acctChoice = new AccountSelector(mdGUI, book, search, book.getRootAccount());
		add(acctChoice,
				GridC.getc(0,0).wxy(1.f, 1.f).fillboth().insets(0,8,0,0));
	}

	public void setNullEntryLabel(String nullEntryLabel) {
		acctChoice.setNullEntryLabel(nullEntryLabel);
	}
	
	public boolean hasEditFocus() {
		// Falls back to whether this panel itself owns focus, which is the only case checked in
		// button mode.
		if(acctChoice != null && acctChoice.hasEditFocus()) return true;
		return hasFocus();
	}

	public void setEnabled(boolean enabled) { acctChoice.setEnabled(enabled); }

	/** set whether we can create accounts or categories directly from the combo */
	public void setCanCreateCategories(boolean canCreateCategories) {
		acctChoice.setCanCreateCategories(canCreateCategories);
	}
	
	public void setShowFullAccountName(boolean showFullAccountName) {
		acctChoice.setShowFullAccountName(showFullAccountName);;
	}

	/** there is no account set, pass in the filter we will use and set the
	 * default account to show */
	public void setAccountFilter(final AcctFilter search, Account defaultAcct) {
		acctChoice.setAccountFilter(search, defaultAcct);
	}

	/** Pass extra actions for the dropdown menu */
	public void setExtraActions(MDAction [] actions)
	{
		acctChoice.setExtraActions(actions);
	}

	public void addItemListener(ItemListener listener) {
		acctChoice.addItemListener(listener);
	}

	public void removeItemListener(ItemListener listener) {
		acctChoice.removeItemListener(listener);
	}
	
	public void requestFocus() {
		// In button mode focus goes to this panel rather than to the button.
		if(currentAction == null) {
			acctChoice.requestFocus();
		} else {
			super.requestFocus();
		}
	}

	public Account getSelectedAccount() { return acctChoice.getSelectedAccount(); }
	public void setSelectedAccount(Account newAcct) { acctChoice.setSelectedAccount(newAcct); }

	public void setButtonMode(MDAction action) {
		// Read before removeAll, so it reflects the component that is about to be replaced.
		boolean focused = hasEditFocus();

		// A fresh RegisterButton is built on every call, even if already in button mode.
		currentAction = action;
		JButton actionButton = new RegisterButton(action);
		removeAll();
		add(actionButton,
				GridC.getc(0,0).wxy(1,1).fillboth());
		if(focused) {
			actionButton.requestFocus();
		}
		// Needed after swapping children so the layout and display pick up the new component.
		validate(); repaint();
	}

	public void setRegularMode(Account selectedAccount) {
		boolean focused = hasEditFocus();
		// Only button mode needs the selector re-added; in regular mode it is still shown and just
		// takes the new account.
		if(currentAction != null) {
			removeAll();
			// Selection is set before the selector is shown again.
			acctChoice.setSelectedAccount(selectedAccount);
			add(acctChoice,
					GridC.getc(0,0).wxy(1,1).fillboth());
			validate();
			currentAction = null;
			if(focused) {
				acctChoice.requestFocus();
			}
		} else {
			acctChoice.setSelectedAccount(selectedAccount, true);
		}
		repaint();
	}



    /* TxnEditField */
    @Override
    public JComponent getComponent() {
        // The register font is applied each time the component is fetched, so font changes take
        // effect on the next fetch.
        acctChoice.setFont(mdGUI.getFonts().register);
        return this;
    }
    @Override
    public void configureForRegister(RegTxnEditor editor) {
        acctChoice.setRegisterMode(editor);
    }
    
	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		// Copied to a local so the null check and the call see the same action.
		MDAction tmpAction = currentAction;
		if (tmpAction!=null) {
			tmpAction.preferencesUpdated();
		}
	}

}
