/*
 * Lets the user pick a local bank, credit card or investment account to link with the online
 * service chosen earlier in the signup wizard. activated() preselects the wizard's stored account,
 * or else the first matching account, and enables Next only when something is selected.
 * storeValues() saves the choice on the wizard and then picks the next pane. When the service
 * offers account lists, it asks the online manager to fetch them and moves to the online-account
 * chooser only if that succeeds; otherwise it moves to the manual account-info pane. The next pane
 * it creates is cached and returned again on later calls.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * <p>
 * The panel the user sees that allows the user to choose an account to associate
 * with this online banking account.
 * 
 */
public class OFXChooseAcctPanel extends JPanel implements WizardPane {
	
	private Wizard wizard;
	private OFXSignupWizard ofxWizard;
	private AccountSelector acctChoice;
	private PelnoviaGUI mdGUI;
	
	/**
	 * Shows the panel that allows him/her to choose the account.
	 */
	public OFXChooseAcctPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz) {
		super(new GridBagLayout());
		mdGUI = mdcGUI;
		ofxWizard = wiz;
		// Accepts only bank, credit card and investment accounts; null never matches.
		AcctFilter acctSearch = new AcctFilter() {
			public boolean matches(Account acct) {
				if (acct == null)
					return false;
				switch (acct.getAccountType()) {
				case Account.ACCOUNT_TYPE_BANK:
				case Account.ACCOUNT_TYPE_CREDIT_CARD:
				case Account.ACCOUNT_TYPE_INVESTMENT:
					return true;
				}
				return false;
			}
			// Text the selector shows for each matching account.
			public String format(com.pelnovia.apps.md.model.Account acct) {
				return acct.getFullAccountName();
			}
		};
		acctChoice = new AccountSelector(mdGUI, mdGUI.getMain()
				.getCurrentAccount(), acctSearch, ofxWizard.getAccount());
		acctChoice.setTypeable(false);
		
		JButton newAcctButton = new JButton(mdGUI.getStr("new_account"));
		
		add(new JLabel(mdGUI.getStr("account") + ": "),
				GridC.getc(1, 1).label().wx(1));
		add(acctChoice, GridC.getc(2, 1).field());
		add(Box.createVerticalStrut(24), GridC.getc(2, 2));
		
		newAcctButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// invokeLater runs addNewAcct only after the current event has been handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						addNewAcct();
					}
				});
			}
		});
		
	}
	
	/**
	 * Passes the wizard's leave notice on to the selector.
	 */
	public void goneAway() {
		acctChoice.goneAway();
	}
	
	public void setSelectedAccount(Account acct) {
		acctChoice.setSelectedAccount(acct);
	}
	
	private synchronized void addNewAcct() {
		mdGUI.showErrorMessage("Cannot create a new account just yet...");
	}
	
	public void activated(Wizard wizard) {
		this.wizard = wizard;
		
		Account defaultAccount = ofxWizard.getAccount();
		if(defaultAccount==null) {
			acctChoice.selectFirstAccount();
		} else {
			acctChoice.setSelectedAccount(defaultAccount);
		}
		
		// Next stays disabled when the filter matched no account at all.
		wizard.setNextButtonEnabled(acctChoice.getSelectedAccount() != null);
	}
	
	public boolean isLastPane() { return false; }
	
	public JComponent getPanel() { return this; }
	
	/**
	 * Cached next pane. Once set, later storeValues() calls return it without asking the service
	 * for accounts again.
	 */
	private WizardPane nextPane = null;
	
	public WizardPane storeValues() {
		Account acct = acctChoice.getSelectedAccount();
		if(Main.DEBUG) System.err.println("selected account: "+acct);
		if(acct==null) return null;
		// The account is saved before the cache check, so going back and choosing a different
		// account still updates the wizard.
		ofxWizard.setAccount(acct);
		if(nextPane!=null) return nextPane;
		
		OnlineService service = ofxWizard.getCurrentService();
		if(service.getSignupAcctsAvail()) {
			// Even if the service supports account lists, there may be no accounts to report
			wizard.setNextButtonEnabled(false);
			// Next stays off while the fetch runs and is turned back on either way. On failure,
			// nextPane stays null, so the next press fetches again.
			if(mdGUI.getOnlineManager().updateAvailableAccounts(service)) {
				System.err.println("accounts are available!");
				wizard.setNextButtonEnabled(true);
				return nextPane = new OFXChooseOLAcctPanel(mdGUI, ofxWizard);
			} else {
				System.err.println("no accounts are available");
				wizard.setNextButtonEnabled(true);
				return null;
			}
		} else {
			return nextPane = new OFXAcctInfoPanel(mdGUI, ofxWizard);
		}
	}
	
}
