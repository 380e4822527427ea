/*
 * Modal dialog that lets the user pick one security account beneath a given investment account and
 * delete it. The AccountChoice is built over the whole root tree, then narrowed to security
 * accounts under parentAcct. OKButtonPanel reports presses to buttonPressed, which routes button 0
 * to deletion and any other to closing. After a successful delete, the security's currency is
 * dropped from the root currency table if no account left in the tree uses it.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Displays a dialog allowing the user to delete a security account. */
public class DeleteSecurityWindow
    extends SecondaryDialog
    implements OKButtonListener
{
	private InvestmentAccount parentAcct;
	private AccountChoice accountChoice;

	/** Creates a new instance of DeleteSecurityWindow */
	public DeleteSecurityWindow(Frame parentFrame,
				    InvestmentAccount parentAcct,
				    PelnoviaGUI mdGUI)
	{
		super(mdGUI, parentFrame, mdGUI.getStr("del_sec_win"), true);
		this.mdGUI = mdGUI;
		this.parentAcct = parentAcct;

		GridBagLayout gridbag = new GridBagLayout();

		accountChoice = new AccountChoice(parentAcct.getRootAccount(),
						  mdGUI);
		accountChoice.setShowSecurityAccounts(true);
		accountChoice.setShowOnlyDescendantsOf(parentAcct);
		accountChoice.selectDefaultAccount();

		JPanel p = new JPanel(gridbag);
		int x = 0; int y = 0;

		p.add(new JTextPanel(mdGUI.getStr("del_sec_txt")),
					   AwtUtil.getConstraints(x, y, 1, 1, 1, 1,
							true, true));
		p.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1, 0, 1, 1,
							      true, true));
		p.add(accountChoice,   AwtUtil.getConstraints(x, y++, 1, 0, 1, 1,
							      true, true));
		p.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1, 0, 1, 1,
							      true, true));
		p.add(new OKButtonPanel(mdGUI, this, 3),
					   AwtUtil.getConstraints(x, y++,
							1, 0, 1, 1, true, true));
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(p, BorderLayout.CENTER);

		AwtUtil.setupWindow(this, 4);
	}


	private void okButtonPressed() {
		// With nothing selected the method returns before goAwayNow, so the dialog stays open.
		Account acct = accountChoice.getSelectedAccount();
		if (acct == null) {
			return;
		}
		// Read before deleting, while acct is still part of the tree.
		CurrencyType curr = acct.getCurrencyType();
		// Currency cleanup runs only when deleteAccount reports success; the window closes either
		// way.
		if(mdGUI.deleteAccount(acct, null)) {
			RootAccount rootAccount = parentAcct.getRootAccount();
			if(!acctHasCurrency(rootAccount, curr)) {
				rootAccount.getCurrencyTable().
							removeCurrencyType(curr);
			}
		}
		goAwayNow();
	}


	/**
	 * Depth-first search that checks acct itself, then its subaccounts from last to first,
	 * stopping at the first identity match.
	 */
	private boolean acctHasCurrency(Account acct, CurrencyType curr) {
		if(acct.getCurrencyType() == curr)
			return true;

		for(int i = acct.getSubAccountCount() - 1; i >= 0; i--)
			if(acctHasCurrency(acct.getSubAccount(i), curr))
				return true;

		return false;
	}


	public void buttonPressed(int buttonNum) {
		if(buttonNum == 0)
			okButtonPressed();
		else
			goAwayNow();
	}
}
