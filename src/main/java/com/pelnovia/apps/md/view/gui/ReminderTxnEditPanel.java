/*
 * Edits a reminder's transaction in a one-transaction register beneath an account chooser. The
 * chooser lists only active accounts that are not root, security or loan accounts. Each account
 * change first records the editor's contents into the working transaction. The register is rebuilt
 * only when the new register type has a different class, and the editor is then reattached to the
 * working transaction. Commit mode shows the date column and turns off scheduling mode.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.RegTxnEditor;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JPanel;

public class ReminderTxnEditPanel extends JPanel {

	private RootAccount rootAccount;
	private PelnoviaGUI mdGUI;
	/**
	 * registerType, register and editor are all null while the selected account has no register
	 * type.
	 */
	private TxnRegisterType registerType = null;
	private TxnRegister register = null;
	private RegTxnEditor editor = null;
	private AccountSelector acctChoice;
	private JPanel registerPanel;
	/**
	 * False hides the date column and sets the register type to scheduling mode.
	 */
	private boolean commitMode = false;
	/**
	 * Working copy shown in the editor; acctSelected creates it, dated today, if populateFields
	 * has not set it.
	 */
	private ParentTxn txn;
	/**
	 * Rejects null accounts, accounts that are inactive or have an inactive parent, and root,
	 * security and loan accounts; format shows the full account name.
	 */
	private class AccountFilter implements AcctFilter {

		public boolean matches(Account acct) {
			if (acct == null)
				return false;

			if (acct.getAccountOrParentIsInactive())
				return false;

			switch (acct.getAccountType()) {
			case Account.ACCOUNT_TYPE_ROOT:
			case Account.ACCOUNT_TYPE_SECURITY:
			case Account.ACCOUNT_TYPE_LOAN:
				return false;
			default:
				break;
			}
			return true;
		}

		public String format(Account acct) {
			if (acct == null) {
				return "<null>";
			}
			return acct.getFullAccountName();
		}
	}

	public ReminderTxnEditPanel(PelnoviaGUI gui, RootAccount rootAccount, boolean commitMode) {
		super(new GridBagLayout());
		this.mdGUI = gui;
		this.rootAccount = rootAccount;
		this.commitMode = commitMode;

		AccountFilter acctSearch = new AccountFilter();

		acctChoice = new AccountSelector(mdGUI, rootAccount, acctSearch);
		acctChoice.setTypeable(false);
		acctChoice.selectDefaultAccount();

		registerPanel = new JPanel(new BorderLayout());

		add(acctChoice, GridC.getc(0, 0).wx(1f).west().insets(12, 10, 10, 12));

		add(registerPanel, GridC.getc(0, 1).wx(1f).fillx());

		// Need to force this component to be a reasonable width
		add(Box.createHorizontalStrut(750), GridC.getc(0, 2).wxy(1, 1));

		acctChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				acctSelected();
			}
		});
		// Builds the first register for the default account and creates the working transaction.
		acctSelected();
	}

	/**
	 * Returns false when there is no register. The selected account is applied to the caller's
	 * transaction, and again inside the modifier on the transaction the editor passes in.
	 */
	public synchronized boolean saveTransaction(ParentTxn txn) {
		if (register == null)
			return false;
		Account acct = acctChoice.getSelectedAccount();
		if (acct != null)
			txn.setAccount(acct);

		boolean result = editor.recordTxnWithModifier(txn, new TxnModifier() {

			public void modifyTxn(AbstractTxn txn) {
				Account acct = acctChoice.getSelectedAccount();
				if (acct != null)
					txn.setAccount(acct);
			}
		});
		return result;
	}

	
	/**
	 * Reads the account from a copy of txn. The caller's txn then receives that account, or the
	 * chooser's default if it has none. It also gets the date as both transaction and tax date,
	 * and a fresh duplicate is loaded into the editor.
	 */
	public void populateFields(ParentTxn txn, int date) {
		this.txn = txn.duplicate();
		Account acct = this.txn.getAccount();
		if (acct == null) {
			acctChoice.selectDefaultAccount();
			txn.setAccount(acctChoice.getSelectedAccount());
		} else {
			acctChoice.setSelectedAccount(acct);
			txn.setAccount(acct);
		}
		txn.setDateInt(date);
		txn.setTaxDateInt(date);  //* make sure the tax date as well as the txn date are set proper
		editor.loadTxn(this.txn = txn.duplicate());
	}
	
		
	/**
	 * Releases the register with goingAway and then goneAway, the same order used when replacing
	 * it.
	 */
	public void goneAway() {
		if (register != null) {
			register.goingAway();
			register.goneAway();
		}
		
	}

	/**
	 * The editor's current contents are saved into txn first, so edits carry over to the newly
	 * selected account.
	 */
	private void acctSelected() {
		if (editor != null)
			editor.recordTxn(txn);

		Account acct = acctChoice.getSelectedAccount();
		if (acct == null)
			return;

		TxnRegisterType newType = TxnRegisterType
				.getRegisterTypeForAccount(mdGUI, acct);

		// An account without a register type empties the panel and drops register, editor and
		// type.
		if (newType == null) {
			registerPanel.removeAll();
			register = null;
			editor = null;
			registerType = null;
			return;
		}
		
		//* suppress the date column unless committing: *//
		newType.setSuppressDateColumn(!commitMode);
		// One transaction only, kept out of the global transaction set.
		newType.setSingleTxnMode(true);
		newType.setAffectsGlobalTxns(false);
		newType.setSchedulingMode(!commitMode);

		// Registers are reused when the type class is unchanged. The old one is released before
		// its panel is cleared, and validate lays out the new child.
		if (registerType == null
				|| !newType.getClass().equals(registerType.getClass())) {
			if (register != null) {
				register.goingAway();
				register.goneAway();
			}
			registerType = newType;
			registerPanel.removeAll();
			register = new TxnRegister(mdGUI, rootAccount, registerType);
			registerPanel.add(register, BorderLayout.CENTER);
			validate();
		}
		// Updated on every selection because the columns depend on the account, even when the
		// register is reused.
		registerType.setColumnIDsForAcct(acct);
		
		if(txn == null) {  //* hasn't been set yet.
			int date = Util.convertDateToInt(new Date());
			txn = new ParentTxn(date, date, -1L, "", acct, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED);
		}
		
		//* now set the account to right account that's selected when it all starts:
		txn.setAccount(acct);
		// The editor is replaced on every account change; saveTransaction and populateFields use
		// this latest one.
		editor = register.setExtraTxn(txn);
	}
}
