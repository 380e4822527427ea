/*
 * Wizard step that collects the online-banking identifiers for the account being set up. The
 * constructor builds three sub-panels (bank, credit card, investment) but adds none of them.
 * activated picks one by the account's class, fills it from the account and the service, adds it
 * and enables Next; for any other account class it shows a not-supported label and disables Next.
 * currentAcctType, set in activated, drives both getAcctType and storeValues, so activated has to
 * run before storeValues. storeValues copies the shown fields into the OFXSignupWizard, works out
 * the OFX mode and returns the following pane.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.SwingUtil;

import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class OFXAcctInfoPanel extends JPanel implements WizardPane {

  private Wizard wizard;
  private OFXSignupWizard ofxWizard;
  private PelnoviaGUI mdGUI;
  private JTextField routingNumField;
  private JTextField acctNumField;
  private JComboBox bankAcctTypeChoice;
  private JTextField bankCustomerIdField;
  private JCheckBox billpayCB;
  private JCheckBox bankingCB;

  private JComboBox ccAcctTypeChoice;
  private JTextField ccNumField;
  private JTextField ccCustomerIdField;
  private JTextField invstBrokerIDField;
  private JTextField invstAcctIDField;

  private JPanel bankAcctInfoPanel;
  private JPanel ccAcctInfoPanel;
  private JPanel invstAcctInfoPanel;

  /**
   * Tags for which sub-panel is showing. The default is BANK, so storeValues run before activated
   * treats the panel as a bank account.
   */
  private static final byte ACCT_TYPE_BANK = 0;
  private static final byte ACCT_TYPE_CC = 1;
  private static final byte ACCT_TYPE_INVST = 2;
  private byte currentAcctType = ACCT_TYPE_BANK;

  public OFXAcctInfoPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz) {
    super(new GridBagLayout());
    mdGUI = mdcGUI;
    ofxWizard = wiz;
    routingNumField = new JTextField("", 18);
    acctNumField = new JTextField("", 18);
    bankCustomerIdField = new JTextField("", 18);
    billpayCB = new JCheckBox(mdGUI.getStr("ofx_billpayment"));
    bankingCB = new JCheckBox(mdGUI.getStr("ofx_olbanking"));
    // Item order is significant. Indexes 0 to 3 stand for CHECKING, SAVINGS, MONEYMRKT and
    // CREDITLINE both in activated and in getAcctType, so reordering these items means changing
    // both methods.
    bankAcctTypeChoice = new JComboBox();
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_checking"));
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_savings"));
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_moneymkt"));
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_lineofcredit"));
    ccNumField = new JTextField("", 18);
    ccCustomerIdField = new JTextField("", 18);
    // Index 0 is CREDITCARD and index 1 is CREDITLINE, the same mapping activated and getAcctType
    // use.
    ccAcctTypeChoice = new JComboBox();
    ccAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_cc"));
    ccAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_loc"));
    invstBrokerIDField = new JTextField("", 22);
    invstAcctIDField = new JTextField("", 22);

    bankAcctInfoPanel = new JPanel(new GridBagLayout());
    ccAcctInfoPanel = new JPanel(new GridBagLayout());
    invstAcctInfoPanel = new JPanel(new GridBagLayout());
    int y = 0;
    ResourceBundle res = mdGUI.getResources();
    SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "ofx_bank_id", routingNumField);
    SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "account_number", acctNumField);
    SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "customer_id_num", bankCustomerIdField);
    SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "account_type", bankAcctTypeChoice);
    // The checkboxes carry their own text, so they are added with a null resource key.
    SwingUtil.addField(1, y++, res, bankAcctInfoPanel, null, billpayCB);
    SwingUtil.addField(1, y++, res, bankAcctInfoPanel, null, bankingCB);
    // y restarts at 0 because each sub-panel has its own grid.
    y = 0;
    SwingUtil.addField(1, y++, res, ccAcctInfoPanel, "ccard_number", ccNumField);
    SwingUtil.addField(1, y++, res, ccAcctInfoPanel, "customer_id_num", ccCustomerIdField);
    SwingUtil.addField(1, y++, res, ccAcctInfoPanel, "account_type", ccAcctTypeChoice);
    y = 0;
    SwingUtil.addField(1, y++, res, invstAcctInfoPanel, "ofx_broker_id", invstBrokerIDField);
    SwingUtil.addField(1, y++, res, invstAcctInfoPanel, "account_number", invstAcctIDField);

  }

  /**
   * Called when this panel is activated in the wizard.
   */
  public void activated(Wizard wiz) {
    this.wizard = wiz;
    Account acct = ofxWizard.getAccount();
    OnlineService svc = ofxWizard.getCurrentService();
    // find out what kind of account we have
    String ofxAcctType = acct.getOFXAccountType();
    // put options for bank accounts
    if (acct instanceof BankAccount) {
      currentAcctType = ACCT_TYPE_BANK;
      // set useful defaults
      boolean canPayBills = svc.supportsMsgSet(9);
      billpayCB.setEnabled(canPayBills);
      billpayCB.setSelected(canPayBills);
      boolean canBank = svc.supportsMsgSet(4);
      bankingCB.setEnabled(canBank);
      bankingCB.setSelected(canBank);
      String acctNum = acct.getOFXAccountNumber();
      // An empty OFX account number falls back to the bank's own account number. For example, ""
      // shows getBankAccountNumber(), while "12345" shows 12345.
      if (acctNum.length() <= 0 && acct instanceof BankAccount) {
        acctNumField.setText(((BankAccount) acct).getBankAccountNumber());
      } else {
        acctNumField.setText(acctNum);
      }
      routingNumField.setText(acct.getOFXBankID());
      // Maps the stored OFX type to a combo index. Any other value, including CHECKING, selects
      // index 0.
      if (ofxAcctType.equals("CREDITLINE")) {
        bankAcctTypeChoice.setSelectedIndex(3);
      } else if (ofxAcctType.equals("MONEYMRKT")) {
        bankAcctTypeChoice.setSelectedIndex(2);
      } else if (ofxAcctType.equals("SAVINGS")) {
        bankAcctTypeChoice.setSelectedIndex(1);
      } else {
        bankAcctTypeChoice.setSelectedIndex(0);
      }
      // Each branch adds its sub-panel at the same grid position. The validate call at the end of
      // the method lays out whatever was added.
      add(bankAcctInfoPanel, AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      wiz.setNextButtonEnabled(true);
    } else if (acct instanceof CreditCardAccount) {
      currentAcctType = ACCT_TYPE_CC;
      CreditCardAccount ccAcct = (CreditCardAccount) acct;
      ccNumField.setText(ccAcct.getCardNumber());
      if (ofxAcctType.equals("CREDITLINE")) {
        ccAcctTypeChoice.setSelectedIndex(1);
      } else {
        ccAcctTypeChoice.setSelectedIndex(0);
      }
      add(ccAcctInfoPanel, AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      wiz.setNextButtonEnabled(true);
    } else if (acct instanceof InvestmentAccount) {
      currentAcctType = ACCT_TYPE_INVST;
      InvestmentAccount invstAcct = (InvestmentAccount) acct;
      // The broker field is set twice. The service's broker ID, written second, is the value the
      // field ends up showing.
      invstBrokerIDField.setText(acct.getOFXBrokerID());
      invstAcctIDField.setText(acct.getOFXAccountNumber());
      invstBrokerIDField.setText(svc.getInvstBrokerID());
      add(invstAcctInfoPanel, AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      wiz.setNextButtonEnabled(true);
    } else {
      add(
          new JLabel(mdGUI.getStr("olb_acct_type_not_supported"), SwingConstants.CENTER),
          AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      // Next is disabled so the wizard cannot move on with an account class this step has no
      // fields for.
      wiz.setNextButtonEnabled(false);
    }
    validate();
  }

  /**
   * Reverses the index mapping used in activated. An investment account always gives INVESTMENT,
   * and a bank index of 0 (or -1 with nothing selected) gives CHECKING.
   */
  private String getAcctType() {
    if (currentAcctType == ACCT_TYPE_CC) {
      int idx = ccAcctTypeChoice.getSelectedIndex();
      if (idx == 1) {
        return "CREDITLINE";
      } else {
        return "CREDITCARD";
      }
    } else if (currentAcctType == ACCT_TYPE_INVST) {
      return "INVESTMENT";
    } else {
      int idx = bankAcctTypeChoice.getSelectedIndex();
      if (idx == 3) return "CREDITLINE";
      if (idx == 2) return "MONEYMRKT";
      if (idx == 1) return "SAVINGS";
      return "CHECKING";
    }
  }

  public void goneAway() {}

  /**
   * Never the final step; storeValues supplies the next pane.
   */
  public boolean isLastPane() {
    return false;
  }

  public JComponent getPanel() {
    return this;
  }

  /**
   * Cached after its first creation, so going back and forward again reuses the same following
   * pane.
   */
  private WizardPane nextPane = null;

  /**
   * Copies the fields for the current account type into the wizard. The OFX mode is taken from
   * the checkboxes on every call, so a change made after going back counts; the next pane is built
   * once and then reused.
   */
  public synchronized WizardPane storeValues() {
    // store the entered account details in the wizard
    if (currentAcctType == ACCT_TYPE_CC) {
      // Credit-card accounts store the customer ID, the card number as the account number, and the
      // type from the combo.
      ofxWizard.setCustomerId(ccCustomerIdField.getText());
      ofxWizard.setAccountNum(ccNumField.getText());
      ofxWizard.setAccountType(getAcctType());
    } else if (currentAcctType == ACCT_TYPE_BANK) {
      // Bank accounts additionally store the routing number from the bank ID field.
      ofxWizard.setRoutingNum(routingNumField.getText());
      ofxWizard.setAccountNum(acctNumField.getText());
      ofxWizard.setAccountType(getAcctType());
      ofxWizard.setCustomerId(bankCustomerIdField.getText());
    } else if (currentAcctType == ACCT_TYPE_INVST) {
      System.err.println("storing investment values");
      // Investment accounts store the account and broker IDs but no account type.
      ofxWizard.setAccountNum(invstAcctIDField.getText());
      ofxWizard.setBrokerID(invstBrokerIDField.getText());
      System.err.println("stored investment values");
    } else {
      return null;
    }

    {
      // Credit cards always get "both" and investment accounts always get "banking". Bank accounts
      // follow the checkboxes: for example, banking checked and bill pay unchecked gives
      // "banking". With neither box checked no mode is set, and the wizard keeps whatever mode it
      // already had.
      if (ofxWizard.getAccount() instanceof CreditCardAccount) {
        ofxWizard.setOFXMode("both");
      } else if (ofxWizard.getAccount() instanceof InvestmentAccount) {
        ofxWizard.setOFXMode("banking");
      } else {
        if (bankingCB.isSelected() && billpayCB.isSelected()) {
          ofxWizard.setOFXMode("both");
        } else if (bankingCB.isSelected()) {
          ofxWizard.setOFXMode("banking");
        } else if (billpayCB.isSelected()) {
          ofxWizard.setOFXMode("billpay");
        }
      }
      // The next pane is created only once a mode exists. On a first visit with both boxes
      // unchecked the mode is still null, and this method returns null.
      if (nextPane == null && ofxWizard.getOFXMode() != null) {
        nextPane = new OFXSignupMessagePanel(mdGUI, ofxWizard);
      }
    }
    return nextPane;
  }
}
