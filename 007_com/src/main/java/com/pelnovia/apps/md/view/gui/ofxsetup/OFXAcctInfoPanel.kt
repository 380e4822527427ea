/*
 * Collects the account identifiers an OFX signup wizard needs and writes them back into that
 * wizard. The constructor builds three sub-panels (bank, credit card, investment) but does not
 * show any of them. activated reads the wizard's account and current service, and records which
 * kind of account applies in currentAcctType. It then pre-fills the matching sub-panel and adds it
 * to this panel. storeValues later reads the same state to copy the right fields into ofxWizard
 * and to choose the OFX mode, so it depends on activated having run first.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup

import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.Wizard
import com.pelnovia.apps.md.view.gui.WizardPane
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.SwingUtil
import java.awt.GridBagLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * OFX signup account info panel.
 */
class OFXAcctInfoPanel(
    private val mdGUI: PelnoviaGUI,
    private val ofxWizard: OFXSignupWizard
) : JPanel(GridBagLayout()), WizardPane {

    /**
     * Byte codes held in currentAcctType that record which sub-panel activated chose. getAcctType
     * and storeValues branch on them.
     */
    companion object {
        private var ACCT_TYPE_BANK: Byte = 0
        private const val ACCT_TYPE_CC: Byte = 1
        private const val ACCT_TYPE_INVST: Byte = 2
    }

    private val routingNumField: JTextField
    private val acctNumField: JTextField
    private val bankAcctTypeChoice: JComboBox<*>
    private val bankCustomerIdField: JTextField
    private val billpayCB: JCheckBox
    private val bankingCB: JCheckBox
    private val ccAcctTypeChoice: JComboBox<*>
    private val ccNumField: JTextField
    private val ccCustomerIdField: JTextField
    private val invstBrokerIDField: JTextField
    private val invstAcctIDField: JTextField
    /**
     * Only one of these three sub-panels is added to this panel, by activated, depending on the
     * account type.
     */
    private val bankAcctInfoPanel: JPanel
    private val ccAcctInfoPanel: JPanel
    private val invstAcctInfoPanel: JPanel

    init {
        routingNumField = JTextField("", 18)
        acctNumField = JTextField("", 18)
        bankCustomerIdField = JTextField("", 18)
        billpayCB = JCheckBox(mdGUI.getStr("ofx_billpayment"))
        bankingCB = JCheckBox(mdGUI.getStr("ofx_olbanking"))
        // The order of these items is a contract: indices 0 to 3 map to CHECKING, SAVINGS,
        // MONEYMRKT and CREDITLINE in both activated and getAcctType, so reordering them breaks
        // that mapping.
        bankAcctTypeChoice = JComboBox<Any>()
        (bankAcctTypeChoice as JComboBox<Any>).addItem(mdGUI.getStr("ofx_acct_type_checking"))
        (bankAcctTypeChoice as JComboBox<Any>).addItem(mdGUI.getStr("ofx_acct_type_savings"))
        (bankAcctTypeChoice as JComboBox<Any>).addItem(mdGUI.getStr("ofx_acct_type_moneymkt"))
        (bankAcctTypeChoice as JComboBox<Any>).addItem(mdGUI.getStr("ofx_acct_type_lineofcredit"))
        ccNumField = JTextField("", 18)
        ccCustomerIdField = JTextField("", 18)
        // Index 0 means CREDITCARD and index 1 means CREDITLINE in getAcctType, and activated
        // selects by the same indices.
        ccAcctTypeChoice = JComboBox<Any>()
        (ccAcctTypeChoice as JComboBox<Any>).addItem(mdGUI.getStr("ofx_acct_type_cc"))
        (ccAcctTypeChoice as JComboBox<Any>).addItem(mdGUI.getStr("ofx_acct_type_loc"))
        invstBrokerIDField = JTextField("", 22)
        invstAcctIDField = JTextField("", 22)
        bankAcctInfoPanel = JPanel(GridBagLayout())
        ccAcctInfoPanel = JPanel(GridBagLayout())
        invstAcctInfoPanel = JPanel(GridBagLayout())

        // y counts rows within one sub-panel and is reset before each new sub-panel, so each one
        // starts at row 0. The checkbox rows pass null instead of a label key.
        var y = 0
        val res = mdGUI.resources
        SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "ofx_bank_id", routingNumField)
        SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "account_number", acctNumField)
        SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "customer_id_num", bankCustomerIdField)
        SwingUtil.addField(1, y++, res, bankAcctInfoPanel, "account_type", bankAcctTypeChoice)
        SwingUtil.addField(1, y++, res, bankAcctInfoPanel, null, billpayCB)
        SwingUtil.addField(1, y++, res, bankAcctInfoPanel, null, bankingCB)
        y = 0
        SwingUtil.addField(1, y++, res, ccAcctInfoPanel, "ccard_number", ccNumField)
        SwingUtil.addField(1, y++, res, ccAcctInfoPanel, "customer_id_num", ccCustomerIdField)
        SwingUtil.addField(1, y++, res, ccAcctInfoPanel, "account_type", ccAcctTypeChoice)
        y = 0
        SwingUtil.addField(1, y++, res, invstAcctInfoPanel, "ofx_broker_id", invstBrokerIDField)
        SwingUtil.addField(1, y++, res, invstAcctInfoPanel, "account_number", invstAcctIDField)
    }

    /**
     * Stays at the bank code until activated picks another type; getAcctType's final branch treats
     * any non-credit-card, non-investment value as bank.
     */
    private var currentAcctType: Byte = ACCT_TYPE_BANK
    private var wizard: Wizard? = null
    /**
     * Built at most once by storeValues and then returned on every later call.
     */
    private var nextPane: WizardPane? = null

    override fun activated(wizard: Wizard) {
        this.wizard = wizard
        val acct = ofxWizard.account
        val service = ofxWizard.currentService
        val ofxAcctType = acct.ofxAccountType
        if (acct.accountType == AccountType.BANK) {
            currentAcctType = ACCT_TYPE_BANK
            // Each checkbox is enabled and ticked only when the service reports support for its
            // message set, so an unsupported option starts disabled and unticked; storeValues
            // later reads these ticks to pick the mode.
            val canPayBills = service.supportsMsgSet(9)
            billpayCB.isEnabled = canPayBills
            billpayCB.isSelected = canPayBills
            val canBank = service.supportsMsgSet(4)
            bankingCB.isEnabled = canBank
            bankingCB.isSelected = canBank
            // Falls back in order: a non-blank OFX account number, then a non-blank bank account
            // number, then an empty string; for example, an OFX number of "  " with a bank number
            // of "123" gives "123".
            val acctNum = acct.ofxAccountNumber.nullIfBlank
                ?: acct.bankAccountNumber.nullIfBlank?.takeIf { acct.accountType == AccountType.BANK }
                ?: ""
            acctNumField.text = acctNum
            // Uses the stored OFX bank ID unless it is blank, in which case the account's bank
            // code is used.
            routingNumField.text = acct.ofxBankID.nullIfBlank ?: acct.bankCode
            if (ofxAcctType != null) {
                // Any stored type other than the three listed, such as "CHECKING", selects index
                // 0.
                when (ofxAcctType) {
                    "SAVINGS" -> bankAcctTypeChoice.selectedIndex = 1
                    "MONEYMRKT" -> bankAcctTypeChoice.selectedIndex = 2
                    "CREDITLINE" -> bankAcctTypeChoice.selectedIndex = 3
                    else -> bankAcctTypeChoice.selectedIndex = 0
                }
            } else {
                bankAcctTypeChoice.selectedIndex = 0
            }
            this.add(bankAcctInfoPanel, AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true))
            wizard.setNextButtonEnabled(true)
        } else if (acct.accountType == AccountType.CREDIT_CARD) {
            currentAcctType = ACCT_TYPE_CC
            ccNumField.text = acct.cardNumber
            // Only "CREDITLINE" selects line of credit; any other value, including null, selects
            // credit card.
            if (ofxAcctType == "CREDITLINE") {
                ccAcctTypeChoice.selectedIndex = 1
            } else {
                ccAcctTypeChoice.selectedIndex = 0
            }
            this.add(ccAcctInfoPanel, AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true))
            wizard.setNextButtonEnabled(true)
        } else if (acct.accountType == AccountType.INVESTMENT) {
            currentAcctType = ACCT_TYPE_INVST
            invstBrokerIDField.text = acct.ofxBrokerID
            invstAcctIDField.text = acct.ofxAccountNumber
            invstBrokerIDField.text = service.invstBrokerID
            this.add(invstAcctInfoPanel, AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true))
            wizard.setNextButtonEnabled(true)
        } else {
            // For any other account type a centred message replaces the fields and Next is
            // disabled, and currentAcctType keeps its previous value.
            this.add(
                JLabel(mdGUI.getStr("olb_acct_type_not_supported"), 0),
                AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1, true, true)
            )
            wizard.setNextButtonEnabled(false)
        }
        // Lays the panel out again so the component just added becomes visible.
        this.validate()
    }

    /**
     * Turns the current sub-panel and combo selection into an OFX account type string; for
     * example, a bank account with index 2 selected gives "MONEYMRKT", and a credit card with
     * index 1 gives "CREDITLINE".
     */
    private fun getAcctType(): String = when {
        currentAcctType == ACCT_TYPE_CC -> when (ccAcctTypeChoice.selectedIndex) {
            1 -> "CREDITLINE"
            else -> "CREDITCARD"
        }
        currentAcctType == ACCT_TYPE_INVST -> "INVESTMENT"
        else -> when (bankAcctTypeChoice.selectedIndex) {
            1 -> "SAVINGS"
            2 -> "MONEYMRKT"
            3 -> "CREDITLINE"
            else -> "CHECKING"
        }
    }

    override fun goneAway() {}

    override fun isLastPane(): Boolean = false

    override fun getPanel(): JComponent = this

    @Synchronized
    override fun storeValues(): WizardPane? {
        if (currentAcctType == ACCT_TYPE_CC) {
            ofxWizard.customerId = ccCustomerIdField.text
            ofxWizard.accountNum = ccNumField.text
            ofxWizard.accountType = getAcctType()
        } else if (currentAcctType == ACCT_TYPE_BANK) {
            ofxWizard.routingNum = routingNumField.text
            ofxWizard.accountNum = acctNumField.text
            ofxWizard.accountType = getAcctType()
            ofxWizard.customerId = bankCustomerIdField.text
        } else if (currentAcctType == ACCT_TYPE_INVST) {
            System.err.println("storing investment values")
            ofxWizard.accountNum = invstAcctIDField.text
            ofxWizard.setBrokerID(invstBrokerIDField.text)
            System.err.println("stored investment values")
        } else {
            return null
        }
        // The mode is set from the checkboxes on every call, while the next pane is built once and
        // then reused. It is only built once a mode is set; a bank account with
        // both boxes unticked leaves the mode unset and returns null.
        run {
            var mode: String? = null
            // The mode follows ofxWizard.account's type rather than currentAcctType: a credit card
            // always gets "both" and an investment account "banking". A bank account with only
            // bill payment ticked gets "billpay".
            if (ofxWizard.account.accountType == AccountType.CREDIT_CARD) {
                ofxWizard.setOFXMode("both")
            } else if (ofxWizard.account.accountType == AccountType.INVESTMENT) {
                ofxWizard.setOFXMode("banking")
            } else if (bankingCB.isSelected && billpayCB.isSelected) {
                ofxWizard.setOFXMode("both")
            } else if (bankingCB.isSelected) {
                ofxWizard.setOFXMode("banking")
            } else if (billpayCB.isSelected) {
                ofxWizard.setOFXMode("billpay")
            }
            if (nextPane == null && ofxWizard.ofxMode != null) {
                nextPane = OFXSignupMessagePanel(mdGUI, ofxWizard)
            }
        }
        return nextPane
    }
}
