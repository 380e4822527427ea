/*
 * Final pane of the online signup wizard. It tells the user signup is done, and adds a note when
 * any realm of the chosen service needs its PIN changed first. When the user finishes, storeValues
 * copies the customer id into every realm of the service. It then shows a PIN change window for
 * each realm that needs one. Last, it links the service and the entered routing number, account
 * number and account type to the wizard's account, and closes the wizard.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OFXSignupMessagePanel extends JPanel implements WizardPane {
  private Wizard wizard;
  private OFXSignupWizard ofxWizard;

  private PelnoviaGUI mdGUI;
  /**
   * Set in activated and read in storeValues, so storeValues relies on activated having run for
   * the current service.
   */
  private boolean needsPINChange = false;

  private JTextPanel textPanel;

  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.gui.WizardPane#activated(com.pelnovia.apps.md.view.gui.Wizard)
   */
  public void activated(Wizard wizard) {
    this.wizard = wizard;
    OnlineService svc = ofxWizard.getCurrentService();
    
    // possibly determine that we need a PIN change
    String[] realms = svc.getRealms();
    // Reset on each activation so a flag from an earlier visit with another service does not carry
    // over.
    needsPINChange = false;
    System.err.println("current realms: "+realms);
    for(int i=0; i<realms.length; i++)
      if(svc.getMustChngPINFirst(realms[i]))
        needsPINChange = true;
    String txt = mdGUI.getStr("ofx_signup_done");
    if(needsPINChange) {
      txt += "\n\n" + mdGUI.getStr("ofx_signup_needs_pin_chg");
    }
    textPanel.setText(txt);
    this.wizard.setNextButtonEnabled(true);
  }

  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.gui.WizardPane#goneAway()
   */
  public void goneAway() {
  }

  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.gui.WizardPane#isLastPane()
   */
  public boolean isLastPane() {
    // Reports this pane as the wizard's final step.
    return true;
  }

  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.gui.WizardPane#getPanel()
   */
  public JComponent getPanel() {
    return this;
  }

  /* (non-Javadoc)
   * @see com.pelnovia.apps.md.view.gui.WizardPane#storeValues()
   */
  public WizardPane storeValues() {
    OnlineService svc = ofxWizard.getCurrentService();
    ofxWizard.getCustomerId();
    String[] realms = svc.getRealms();
    for(int i=0; realms!=null && i<realms.length; i++) {
      svc.setUserId(realms[i], ofxWizard.getCustomerId());
    }
    
    // Put up a PIN change window now, if required
    if(needsPINChange) {
      // One window is reused for all realms, retargeted with setRealm before each showing.
      OFXChangePINWindow chpin = new OFXChangePINWindow(mdGUI, AwtUtil.getFrame(this), svc, new MDAccountProxy(ofxWizard.getAccount()));
      for(int r=0; realms!=null && r<realms.length; r++) {
        chpin.setRealm(realms[r]);
        if(svc.getMustChngPINFirst(realms[r])) {
          chpin.setVisible(true);
          // A cancelled PIN change returns null before the account is touched, though the user ids
          // set above stay on the service.
          if(chpin.wasCancelled()) {
            return null;
          }
        }
      }
    }

    Account a = ofxWizard.getAccount();
    // The service always becomes the banking FI, and becomes the bill payment FI as well only when
    // it supports message set 9.
    a.setBankingFI(svc);
    // message set 9: bill payment
    if(svc.supportsMsgSet(9)) {
      a.setBillPayFI(svc);
    }

    a.setOFXBankID(ofxWizard.getRoutingNum());
    a.setOFXAccountNumber(ofxWizard.getAccountNum());
    a.setOFXAccountType(ofxWizard.getAccountType());

    // The wizard is closed only after the account holds all the signup values.
    wizard.goAwayNow();
    return this;
  }

  public OFXSignupMessagePanel(PelnoviaGUI mdGUI, OFXSignupWizard ofxWizard) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.ofxWizard = ofxWizard;
    textPanel = new JTextPanel("");
    add(textPanel,
        AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, false, false));
  }
  
}
