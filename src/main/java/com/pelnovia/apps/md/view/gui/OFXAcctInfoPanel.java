/*
 * Wizard page that collects the OFX account details for the account held by the OFXSignupWizard.
 * The constructor builds a bank sub-panel and a credit card sub-panel once; activated picks one
 * according to the account's class, pre-fills it from the account and online service, and enables
 * Next only for those two account kinds. storeValues copies the visible fields into the wizard,
 * turning combo indices into OFX account type strings via getAcctType, and returns the message
 * panel that follows. currentAcctType, set in activated, decides which fields storeValues reads.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.SwingUtil;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Wizard panel to enter ofx account parameters.
 */
public class OFXAcctInfoPanel extends JPanel implements WizardPane {
    /**
     * Values for currentAcctType; activated sets one, and getAcctType and storeValues branch on
     * it.
     */
    private static final byte ACCT_TYPE_BANK = 0;
    private static final byte ACCT_TYPE_CC = 1;

    private Wizard wizard;
    private OFXSignupWizard ofxWizard;
    private PelnoviaGUI mdGUI;

    // Bank Acct Input GUI
    private JTextField routingNumField;
    private JTextField acctNumField;
    private JComboBox bankAcctTypeChoice;
    private JTextField bankCustomerIdField;
    private JCheckBox billpayCB;
    private JCheckBox bankingCB;

    // CC Acct Input GUI
    private JComboBox ccAcctTypeChoice;
    private JTextField ccNumField;
    private JTextField ccCustomerIdField;

    // Container Panels
    private JPanel bankAcctInfoPanel;
    private JPanel ccAcctInfoPanel;

    // Implementation Fields
    private byte currentAcctType = ACCT_TYPE_BANK;
    /**
     * Created on the first storeValues call and reused afterwards, so moving forward again returns
     * the same next page.
     */
    private WizardPane nextPane = null;

    ///////////////////
    // ACTION METHODS

    public void activated(Wizard wizard) {
        this.wizard = wizard;
        Account acct = ofxWizard.getAccount();
        OnlineService svc = ofxWizard.getCurrentService();
        String acctType = acct.getOFXAccountType();
        if (acct instanceof BankAccount) {
            currentAcctType = ACCT_TYPE_BANK;
            // Each checkbox is both enabled and ticked exactly when the service supports its
            // message set (9 for billpayCB, 4 for bankingCB).
            boolean isSupported = svc.supportsMsgSet(9);
            billpayCB.setEnabled(isSupported);
            billpayCB.setSelected(isSupported);
            isSupported = svc.supportsMsgSet(4);
            bankingCB.setEnabled(isSupported);
            bankingCB.setSelected(isSupported);
            String routingNum = acct.getOFXAccountNumber();
            // Falls back to the bank account number when the OFX account number is empty;
            // otherwise the OFX value is shown.
            if (routingNum.length() <= 0 && acct instanceof BankAccount) {
                acctNumField.setText(((BankAccount) acct).getBankAccountNumber());
            } else {
                acctNumField.setText(routingNum);
            }
            routingNumField.setText(acct.getOFXBankID());
            // Maps the stored OFX type to a combo index matching the item order set in the
            // constructor; any other string, e.g. 'CHECKING', selects index 0.
            if (acctType.equals("CREDITLINE")) {
                bankAcctTypeChoice.setSelectedIndex(3);
            } else if (acctType.equals("MONEYMRKT")) {
                bankAcctTypeChoice.setSelectedIndex(2);
            } else if (acctType.equals("SAVINGS")) {
                bankAcctTypeChoice.setSelectedIndex(1);
            } else {
                bankAcctTypeChoice.setSelectedIndex(0);
            }
            // The chosen sub-panel is added to this panel only now; validate() at the end makes
            // the layout include it.
            this.add(bankAcctInfoPanel,
                    AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
            wizard.setNextButtonEnabled(true);
        } else if (acct instanceof CreditCardAccount) {
            currentAcctType = ACCT_TYPE_CC;
            CreditCardAccount ccAcct = (CreditCardAccount) acct;
            ccNumField.setText(ccAcct.getCardNumber());
            // Only 'CREDITLINE' selects the second card entry; every other type selects the first.
            if (acctType.equals("CREDITLINE")) {
                ccAcctTypeChoice.setSelectedIndex(1);
            } else {
                ccAcctTypeChoice.setSelectedIndex(0);
            }
            this.add(ccAcctInfoPanel,
                    AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
            wizard.setNextButtonEnabled(true);
        } else {
            // Only bank and credit card accounts are supported here; other
            // account types get a notice and the Next button is disabled.
            this.add(new JLabel(mdGUI.getStr("olb_acct_type_not_supported"), SwingConstants.CENTER),
                    AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
            // With Next disabled, the wizard cannot move on from an unsupported account.
            wizard.setNextButtonEnabled(false);
        }
        validate();
    }

    /**
     * Reverses the index mapping used in activated, so an account loaded as 'MONEYMRKT' (index 2)
     * is stored back as 'MONEYMRKT', while index 0 yields 'CHECKING'; for cards, index 1 gives
     * 'CREDITLINE' and index 0 'CREDITCARD'.
     */
    private String getAcctType() {
        if (currentAcctType == ACCT_TYPE_CC) {
            if (ccAcctTypeChoice.getSelectedIndex() == 1) {
                return "CREDITLINE";
            }
            return "CREDITCARD";
        }
        // else ACCT_TYPE_BANK
        int acctType = bankAcctTypeChoice.getSelectedIndex();
        if (acctType == 3) {
            return "CREDITLINE";
        } else if (acctType == 2) {
            return "MONEYMRKT";
        } else if (acctType == 1) {
            return "SAVINGS";
        }
        return "CHECKING";
    }

    public void goneAway() {
    }

    //////////////////////////
    // WizardPane INTERFACE

    public boolean isLastPane() {
        return false;
    }

    public JComponent getPanel() {
        return this;
    }

    /**
     * Writes only the fields of the sub-panel chosen in activated; the bank branch also sends the
     * routing number, the card branch does not, and any other currentAcctType returns null without
     * writing.
     */
    public synchronized WizardPane storeValues() {
        if (currentAcctType == ACCT_TYPE_CC) {
            ofxWizard.setCustomerId(ccCustomerIdField.getText());
            ofxWizard.setAccountNum(ccNumField.getText());
            ofxWizard.setAccountType(getAcctType());
        } else if (currentAcctType == ACCT_TYPE_BANK) {
            ofxWizard.setRoutingNum(routingNumField.getText());
            ofxWizard.setAccountNum(acctNumField.getText());
            ofxWizard.setAccountType(getAcctType());
            ofxWizard.setCustomerId(bankCustomerIdField.getText());
        } else {
            return null;
        }
        if (nextPane == null) {
            nextPane = new OFXSignupMessagePanel(mdGUI, ofxWizard);
        }
        return nextPane;
    }

    //////////////////////
    // CONSTRUCTOR & HELPER METHODS

    public OFXAcctInfoPanel(PelnoviaGUI mdGUI, OFXSignupWizard ofxWizard) {
        // GridBagLayout is needed because activated places its sub-panel with AwtUtil grid
        // constraints.
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
        this.ofxWizard = ofxWizard;
        // Initialize misc GUI elements
        routingNumField = new JTextField("", 18);
        acctNumField = new JTextField("", 18);
        bankCustomerIdField = new JTextField("", 18);
        billpayCB = new JCheckBox(this.mdGUI.getStr("ofx_billpayment"));
        bankingCB = new JCheckBox(this.mdGUI.getStr("ofx_olbanking"));
        // Items are added in the fixed order that activated and getAcctType index into, so
        // reordering them changes the stored OFX type.
        bankAcctTypeChoice = new JComboBox();
        bankAcctTypeChoice.addItem(this.mdGUI.getStr("ofx_acct_type_checking"));
        bankAcctTypeChoice.addItem(this.mdGUI.getStr("ofx_acct_type_savings"));
        bankAcctTypeChoice.addItem(this.mdGUI.getStr("ofx_acct_type_moneymkt"));
        bankAcctTypeChoice.addItem(this.mdGUI.getStr("ofx_acct_type_lineofcredit"));
        ccNumField = new JTextField("", 18);
        ccCustomerIdField = new JTextField("", 18);
        ccAcctTypeChoice = new JComboBox();
        ccAcctTypeChoice.addItem(this.mdGUI.getStr("ofx_acct_type_cc"));
        ccAcctTypeChoice.addItem(this.mdGUI.getStr("ofx_acct_type_loc"));
        // Compose the GUI
        bankAcctInfoPanel = new JPanel(new GridBagLayout());
        ccAcctInfoPanel = new JPanel(new GridBagLayout());
        // Each sub-panel numbers its rows from 0, so the counter is reset before the card panel is
        // filled.
        int rowNum = 0;
        Resources resources = this.mdGUI.getResources();
        SwingUtil.addField(1, rowNum++, resources, bankAcctInfoPanel, "ofx_bank_id", routingNumField);
        SwingUtil.addField(1, rowNum++, resources, bankAcctInfoPanel, "account_number", acctNumField);
        SwingUtil.addField(1, rowNum++, resources, bankAcctInfoPanel, "customer_id_num", bankCustomerIdField);
        SwingUtil.addField(1, rowNum++, resources, bankAcctInfoPanel, "account_type", bankAcctTypeChoice);
        SwingUtil.addField(1, rowNum++, resources, bankAcctInfoPanel, null, billpayCB);
        SwingUtil.addField(1, rowNum++, resources, bankAcctInfoPanel, null, bankingCB);

        rowNum = 0;
        SwingUtil.addField(1, rowNum++, resources, ccAcctInfoPanel, "ccard_number", ccNumField);
        SwingUtil.addField(1, rowNum++, resources, ccAcctInfoPanel, "customer_id_num", ccCustomerIdField);
        SwingUtil.addField(1, rowNum++, resources, ccAcctInfoPanel, "account_type", ccAcctTypeChoice);
    }
}
