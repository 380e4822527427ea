/*
 * Wizard step that offers the current online service's accounts which fit the local account being
 * set up, in two lists: one for banking or investment download and one for bill payment, each
 * switched on or off by its own checkbox. activated rebuilds both lists from the service and must
 * run before any selection handling, because it supplies the wizard whose Next button
 * accountSelected toggles. storeValues then copies the ticked choices into the signup wizard, sets
 * its mode from which boxes are ticked, and returns the message panel as the next step.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineAccountInfo;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OFXChooseOLAcctPanel extends JPanel
							   implements WizardPane, ActionListener 
{
  /**
   * Set only in activated; accountSelected relies on it, so it is null until the pane is first
   * shown.
   */
  private	Wizard				wizard;
  private	OFXSignupWizard 	ofxWizard;
  private 	PelnoviaGUI		mdGUI;
  private	JComboBox			accountChoice;
  private
	JComboBox		bpAccountChoice;			// bill pay account
  /**
   * Re-read from the signup wizard on every activation; its type decides which online accounts get
   * listed.
   */
  private Account localAccount = null;
  private	JCheckBox		billpayCB;
  private	JCheckBox		bankingCB;

 /* ---------------------------------------------------------------------
  * Constructor
  */
  
  public OFXChooseOLAcctPanel(PelnoviaGUI mdcGUI, OFXSignupWizard				wiz) {
    super(new GridBagLayout());
    mdGUI = mdcGUI;
    ofxWizard = wiz;
    
    accountChoice	= new JComboBox();
    bpAccountChoice	= new JComboBox();

    // Both boxes start ticked, but activated resets each one by whether its list has any entries.
    billpayCB = new JCheckBox(mdGUI.getStr("ofx_billpayment"),true);
    bankingCB = new JCheckBox(mdGUI.getStr("ofx_olbanking"), true);

    int y = 0;
    add(new JLabel(mdGUI.getStr("choose_ol_account")),
      GridC.getc(0, y++).wxy(1.0f,1.0f).colspan(2).fillboth().insets(0,10,10,10));
    add(bankingCB,
      GridC.getc(0, y++).label().wx(1.0f).colspan(2).west());
    add(new JLabel(mdGUI.getStr("account") + ":"), 
      GridC.getc(0, y).label().insets(1,15,2,2));
    add(accountChoice,
      GridC.getc(1, y++).field());

    add(Box.createVerticalStrut(15), GridC.getc(1,y++));

    add(billpayCB,
      GridC.getc(0, y++).label().wx(1.0f).colspan(2).west());
    add(new JLabel(mdGUI.getStr("account") + ":"), 
      GridC.getc(0, y).label().insets(1,15,2,2));
    add(bpAccountChoice,
      GridC.getc(1, y++).field());
    add(Box.createVerticalStrut(10), GridC.getc(1,y++).wxy(1.0f,1.0f));
    
    accountChoice.addActionListener(this);
	// Each combo stays enabled only while its checkbox is ticked; unticking greys the combo out
	// but keeps its selection.
	bankingCB.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent evt) {
			accountChoice.setEnabled(bankingCB.isSelected());
		}
	});
	billpayCB.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent evt) {
			bpAccountChoice.setEnabled(billpayCB.isSelected());
		}
	});
  }
  
  /**
   * Returns false when either side is null, so such an account is left out of both lists instead
   * of causing an error.
   */
  private boolean compatibleAcctTypes(OnlineAccountInfo olAcct, Account acct) {
    if (olAcct==null || acct==null) return false;
    else return AccountUtil.isCompatibleWith(olAcct, acct);
  }
  
 /* ---------------------------------------------------------------------
  * WizardPane Implementation
  */
  
  /** Called when we are layed-out and next/back becomes clickable */
  public void activated(Wizard wizard) {
    this.wizard=wizard;
    
    localAccount = ofxWizard.getAccount();
    
    OnlineService service = ofxWizard.getCurrentService();
    OnlineAccountInfo olAccts[] = service.getAvailableAccounts();
    // A null account list is treated as empty, which leaves both boxes unticked and disabled.
    if (olAccts==null) olAccts=new OnlineAccountInfo[0];
    DefaultComboBoxModel	model = new DefaultComboBoxModel();
    DefaultComboBoxModel	bpModel = new DefaultComboBoxModel();
    localAccount.getAccountType();
    
    int signupMode = ofxWizard.getSignupMode();
    // For example, an active, compatible checking account that also supports bill pay, in mode 0
    // with a non-investment local account, lands in both lists.
    for (int i=0; i<olAccts.length; i++) {
      	OnlineAccountInfo olAcct = olAccts[i];
		if ((olAcct.isActive() || olAcct.isAvailable()) && 
    	   compatibleAcctTypes(olAcct, localAccount)) {
      			if(olAcct.isBillpayAccount()) {
        			bpModel.addElement(olAcct);
      			}
      			// The banking list is filled only in signup mode 0; in any other mode it stays
      			// empty and its checkbox is disabled.
      			if (signupMode == 0) {
        			// An investment local account is offered only investment online accounts; any
        			// other local account is offered bank or credit card accounts.
        			if (localAccount instanceof InvestmentAccount) {
        	  			if(olAcct.isInvestmentAccount()) {
            				model.addElement(olAcct);
          				}
        			} else if (olAcct.isBankAccount() || olAcct.isCCAccount()) {
        	  			model.addElement(olAcct);
        			}
      			}
		}
    }

	// Ticking and enabling depend on the list being non-empty, so an empty list can never be
	// chosen.
	bankingCB.setSelected(model.getSize() > 0);
	bankingCB.setEnabled(model.getSize() > 0);
    accountChoice.setModel(model);
	
	billpayCB.setSelected(bpModel.getSize() > 0);
	billpayCB.setEnabled(bpModel.getSize() > 0);
    bpAccountChoice.setModel(bpModel);
    // DefaultComboBoxModel selects its first added element, so Next ends up enabled whenever
    // either list has entries.
    accountSelected();
    
    validate();
  }
  
  /** Process button clicks on the account choice boxes */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == accountChoice || src == bpAccountChoice) {
    	accountSelected();
    }
  }
  
  /**
   * Enables Next when at least one combo has a selection, whatever the checkbox states are.
   */
  private void accountSelected() {
    OnlineAccountInfo acctInfo = (OnlineAccountInfo)  accountChoice.getSelectedItem();
    OnlineAccountInfo bpAcctInfo = (OnlineAccountInfo)  bpAccountChoice.getSelectedItem();
    if (acctInfo==null && bpAcctInfo==null) {
    	wizard.setNextButtonEnabled(false);
    } else {
    	wizard.setNextButtonEnabled(true);
    }
  }
  
  public void goneAway() {
  }
  public boolean isLastPane() { return false; }
  
  public JComponent getPanel() { return this; }

  private		WizardPane nextPane = null;
  
  public synchronized WizardPane storeValues() {
	// Each part is read only when its checkbox is ticked; a routing number is stored only for bank
	// accounts.
	boolean banking = bankingCB.isSelected();
	if(banking) {
		OnlineAccountInfo acctInfo = (OnlineAccountInfo)  accountChoice.getSelectedItem();
	    String acctType = acctInfo.getAccountType();
		ofxWizard.setAccountType(acctType);
		ofxWizard.setOFXDownloadMsgSet(acctInfo.getAccountMessageType());
		ofxWizard.setAccountNum(acctInfo.getAccountNumber());
		if (acctInfo.isBankAccount()) {
	  		ofxWizard.setRoutingNum(acctInfo.getRoutingNumber());
		}
		if(acctInfo.isInvestmentAccount()) {
	  		String brokerID = acctInfo.getInvestmentBrokerID();
	  		// A broker ID that is null or only whitespace falls back to the service's investment
	  		// broker ID.
	  		if(brokerID != null && brokerID.trim().length() > 0) {
				ofxWizard.setBrokerID(brokerID);
	  		} else {
				ofxWizard.setBrokerID(ofxWizard.getCurrentService().getInvstBrokerID());
	  		}
		}
     }
	boolean billpay = billpayCB.isSelected();
	if(billpay) {
		OnlineAccountInfo acctInfo = (OnlineAccountInfo)  bpAccountChoice.getSelectedItem();
	    String acctType = acctInfo.getAccountType();
		ofxWizard.setBillpayAccountType(acctType);
		ofxWizard.setBillpayAccountNum(acctInfo.getAccountNumber());
		if (acctInfo.isBankAccount()) {
	  		ofxWizard.setBillpayRoutingNum(acctInfo.getRoutingNumber());
		}
  }
  
	
	// When neither box is ticked, no mode is set here and whatever the wizard held before remains.
	if(banking && billpay) {
		ofxWizard.setOFXMode("both");
	} else if (banking) {
		ofxWizard.setOFXMode("banking");
	} else if (billpay) {
		ofxWizard.setOFXMode("billpay");
	}
    return new OFXSignupMessagePanel(mdGUI, ofxWizard);
  }

}
