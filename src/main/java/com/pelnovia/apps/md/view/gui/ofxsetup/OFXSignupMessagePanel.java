package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The final panel that displays a message upon success.
 */
public class OFXSignupMessagePanel extends JPanel implements WizardPane {

  // access to the container Wizard panel
  private Wizard wizard;

  // access to our owner wizard
  private OFXSignupWizard ofxWizard;

  // used for accessing Pelnovia resources
  private PelnoviaGUI mdGUI;

  // the text panel for displaying stuff
  private JTextPanel textPanel;

  /**
   * Constructs a new panel.
   */
  public OFXSignupMessagePanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz) {
    super(new GridBagLayout());

    mdGUI = mdcGUI;
    ofxWizard = wiz;

    // set up the panel
    textPanel = new JTextPanel("");
    add(textPanel,
            AwtUtil.getConstraints(1, 1, 1.0F, 0.0F, 1, 1, false, false));

  }

  /**
   * Called by the wizard pane when we're activated.
   */
  public void activated(Wizard wiz) {
    wizard = wiz;
    String message = mdGUI.getStr("ofx_signup_done");
    textPanel.setText(message);
    wizard.setNextButtonEnabled(true);
  }

  /**
   * Called by the wizard pane when we're deactivated.
   */
  public void goneAway() {
  }

  /**
   * Is the last pane.
   */
  public boolean isLastPane() {
    return true;
  }

  /**
   * Returns this as a component.
   */
  public JComponent getPanel() {
    return this;
  }

  /**
   * Stores the collected settings in the account and closes the wizard.
   */
  public WizardPane storeValues() {
    OnlineService service = ofxWizard.getCurrentService();
    Account account = ofxWizard.getAccount();

    // get the mode according to our setup screen
    String mode = ofxWizard.getOFXMode();
    ofxWizard.getOFXDownloadMsgSet();

    System.err.println("account: "+account+"; serviceType: "+ofxWizard.getOFXDownloadMsgSet()+"; service: "+service+"; mode="+mode);

    if ((mode.equals("both") || mode.equals("banking")) && service.supportsMsgSet(ofxWizard.getOFXDownloadMsgSet())) {
      account.setBankingFI(service);
      account.setOFXBankID(ofxWizard.getRoutingNum());
      account.setOFXAccountNumber(ofxWizard.getAccountNum());
      account.setOFXAccountType(ofxWizard.getAccountType());
      account.setOFXAccountMsgType(ofxWizard.getOFXDownloadMsgSet());
      if (account instanceof BankAccount) {
        ((BankAccount) account).setBankAccountNumber(ofxWizard.getAccountNum());
      } else if (account instanceof InvestmentAccount) {
        ((InvestmentAccount) account).setOFXBrokerID(ofxWizard.getBrokerID());
      }
    }

    // message set 9 is bill payment
    if (service.supportsMsgSet(9) &&
            (mode.equals("both") || mode.equals("billpay"))) {
      account.setBillPayFI(service);
      account.setOFXBillPayBankID(ofxWizard.getBillpayRoutingNum());
      account.setOFXBillPayAccountNumber(ofxWizard.getBillpayAccountNum());
      account.setOFXBillPayAccountType(ofxWizard.getBillpayAccountType());
    }

    wizard.goAway();

    return this;
  }

}
