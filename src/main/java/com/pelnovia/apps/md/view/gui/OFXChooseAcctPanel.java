package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Signup wizard step that picks a bank or credit card account. The step after it is
 * OFXAcctInfoPanel.
 */
public class OFXChooseAcctPanel extends JPanel implements WizardPane
{
  private Wizard         wizard;
  private OFXSignupWizard ofxWizard;
  private AccountChoice  acctChoice;
  private PelnoviaGUI   mdGUI;
  private WizardPane      nextPane = null;

  public void goneAway() {
    acctChoice.goneAway();    
  }

  /** Called by someone to set the selected account that this panel uses.
      Only to be called before activate, as part of initialization. */
  public void setSelectedAccount(Account acct) {
    acctChoice.setSelectedAccount(acct);
  }
  
  /** Runs in the event thread: Lets the user create a new account */
  final synchronized void addNewAcct() {
	  this.mdGUI.showErrorMessage("Cannot create a new account just yet...");
  }

  /** the framework calls this to let the panel know it is now active */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    // Next is enabled only when the list has an entry and one is selected.
    wizard.setNextButtonEnabled(acctChoice.getItemCount()>0 && acctChoice.getSelectedItem()!=null);
    
    // An account the wizard already holds replaces the default selection.
    Account a = ofxWizard.getAccount();
    if (a!=null) {
      acctChoice.setSelectedAccount(a);
    }
  }

  public boolean isLastPane() {
    return false;
  }
  
  public JComponent getPanel() { return this; }

  /** The user hit the Next button, the wizard wants us to store values from
      this wizard panel.   Return the next wizard pane in the sequence. */
  public WizardPane storeValues() {
    Account acct = acctChoice.getSelectedAccount();
    
    // With no account selected there is no next pane, and nothing is stored in the wizard.
    if (acct == null) {
      return null;
    }
    ofxWizard.setAccount(acct);
    
    // create the next panel
    if (nextPane == null)
      nextPane = new OFXAcctInfoPanel(mdGUI, ofxWizard);
    // The next pane is built once and reused on later Next presses.
    return nextPane;
  }

  public OFXChooseAcctPanel(PelnoviaGUI mdGUI, OFXSignupWizard ofxWizard) {
	  super(new GridBagLayout());
	  this.mdGUI = mdGUI;
	  this.ofxWizard = ofxWizard;

	  acctChoice = new AccountChoice(this.mdGUI.getMain().getCurrentAccount(), this.mdGUI);
	  JButton newAcctButton = new JButton(this.mdGUI.getResources().getString("new_account"));
	  acctChoice.setShowBankAccounts(true);
	  acctChoice.setShowCreditCardAccounts(true);
	  // The default is chosen after the account-type filters are set.
	  acctChoice.selectDefaultAccount();

	  add(new JLabel(this.mdGUI.getResources().getString("account") + ": ", SwingConstants.RIGHT),
			  AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, false));
	  add(acctChoice, AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, false, false));
	  add(new JLabel(" "), AwtUtil.getConstraints(2, 2, 1f, 0f, 1, 1, false, false));
	  add(newAcctButton, AwtUtil.getConstraints(2, 3, 1f, 0f, 1, 1, false, false));
	  newAcctButton.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			  // Deferred with invokeLater so the handler runs after the current button event has
			  // finished.
			  SwingUtilities.invokeLater(new Runnable() {
				  public void run() { addNewAcct(); }
			  });
		  }
	  });
  }
}
