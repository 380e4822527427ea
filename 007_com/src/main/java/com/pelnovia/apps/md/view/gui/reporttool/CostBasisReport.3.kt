/*
 * Restores the cost basis report's configuration controls from a saved settings record.
 * setParameters first checks for a reset signal, builds the config panel and merges in defaults,
 * and only then reads values. It fills the as-of date, the target currency, the section checkboxes
 * and the basis filter. It then picks a report scope by trying an investment account, then a
 * security, then a security account, and falls back to all accounts. The final call refreshes the
 * panel for whatever was chosen.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getBlankIfNull
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.JDateField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

class CostBasisReport : ReportGenerator() {

    /**
     * Keys for the checkbox and by-security-account choices in the settings record; the other
     * settings use literal keys such as as_of and use_tax_date.
     */
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String
    private val PARAM_SHOW_INVEST_ACCT_CASH_BALS: String
    private val PARAM_SHOW_COST_BASIS_TXNS: String
    private val PARAM_SHOW_LOT_DETAILS: String
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS: String
    private val PARAM_SHOW_ZERO_BAL_COST_BASIS: String
    private val PARAM_BY_SECURITY_ACCT: String

    /**
     * These controls stay null until the panel is built; setParameters calls getConfigPanel before
     * it dereferences them with !!, so that order must be kept.
     */
    private var asOfField: JDateField? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var allAcctsButton: JRadioButton? = null
    private var byInvAcctButton: JRadioButton? = null
    private var bySecAcctButton: JRadioButton? = null
    private var bySecButton: JRadioButton? = null
    private var invAcctList: AccountSelector? = null
    private var securityAcctList: AccountSelector? = null
    private var securityModel: CurrencyModel? = null
    private var securityList: JComboBox<CurrencyType>? = null
    private var showCostBasisTxnsCheckBox: JCheckBox? = null
    private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null
    private var showLotDataCheckBox: JCheckBox? = null
    private var basisTypeFilterChoice: JComboBox<BasisTypeFilter>? = null
    private var showZeroBalCostBasisCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var useTaxDateCheckBox: JCheckBox? = null

    /**
     * Copies each saved value into its control, using a default wherever a key is absent.
     */
    override fun setParameters(settings: SyncRecord?) {
        // see if we're defaulting and update config panel as appropriate...
        val reset = checkForResetSignal(settings)
        // Builds (or resets) the panel first, so the control fields below are populated before
        // they are asserted non-null.
        getConfigPanel(reset)
        val loadedSettings = checkForDefaultSettings(settings, reset)

        // copy to non-null locals, for convenience...
        val currencyChoice = this.currencyChoice!!
        val allAcctsButton = this.allAcctsButton!!
        val byInvAcctButton = this.byInvAcctButton!!
        val bySecAcctButton = this.bySecAcctButton!!
        val bySecButton = this.bySecButton!!
        val invAcctList = this.invAcctList!!
        val securityAcctList = this.securityAcctList!!
        val securityModel = this.securityModel!!
        val securityList = this.securityList!!
        val showCostBasisTxnsCheckBox = this.showCostBasisTxnsCheckBox!!
        val showLotDataCheckBox = this.showLotDataCheckBox!!
        val showInvestAcctCashBalancesCheckBox = this.showInvestAcctCashBalancesCheckBox!!
        val showZeroBalCostBasisCheckBox = this.showZeroBalCostBasisCheckBox!!
        val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
        val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
        val basisTypeFilterChoice = this.basisTypeFilterChoice!!

        // as of Date
        val dateStr = loadedSettings.getStr("as_of", "today")
        // The literal "today" is resolved to the current stripped date at load time, so a saved
        // "today" report moves forward each day; any other value is parsed, with the field's
        // current date passed as the default.
        if ("today" == dateStr) {
            asOfField!!.dateInt = DateUtil.getStrippedDateInt()
        } else {
            asOfField!!.dateInt = MDURLUtil.getDate(loadedSettings, "as_of", asOfField!!.dateInt)
        }

        // currency...
        run {
            // The currency changes only when to_curr_id is stored; the current selection, or the
            // book's base currency, supplies the default ID.
            if (loadedSettings.containsKey("to_curr_id")) {
                val t = currencyChoice.selectedItem as? CurrencyType ?: book.currencies.baseType
                loadedSettings.getStr("to_curr_id", t.idString).let { c: String ->
                    val curr = ctable.getCurrencyByIDString(c)
                    // An ID that no longer matches a currency leaves the combo box as it was.
                    curr?.let { currencyChoice.selectedItem = it }
                }
            }
        }

        // include cost basis transactions section...
        showCostBasisTxnsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_COST_BASIS_TXNS, true)
        // Lot details depend on the transactions section: a saved lot=true with transactions=false
        // ends up unchecked and disabled.
        showLotDataCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_LOT_DETAILS, false) && showCostBasisTxnsCheckBox.isSelected
        showLotDataCheckBox.isEnabled = showCostBasisTxnsCheckBox.isSelected

        // include investment account Cash Balances section...
        showInvestAcctCashBalancesCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_INVEST_ACCT_CASH_BALS, false)

        // show zero balance cost basis...
        showZeroBalCostBasisCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_ZERO_BAL_COST_BASIS, true)

        // only show active accounts...
        onlyShowActiveAccountsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, false)

        onlyShowNWAccountsBox.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false)
        useTaxDateCheckBox!!.isSelected = loadedSettings.getBoolean("use_tax_date", false)

        (loadedSettings.getString("basis_type") ?: BasisTypeFilter.DEFAULT_METHOD.methodID)
                .let { method ->
                    setSelectedOption(basisTypeFilterChoice, BasisTypeFilter.fromMethodID(method))
                }

        // Tracks whether a scope has been chosen; the checks below run in priority order, so a
        // stored investment account wins over a stored security.
        var foundSettings = false

        // Prefers inv_acct_id and falls back to the legacy inv_acct key; if no account matches,
        // this branch is skipped.
        book.getAccountByUUIDOrLegacyNumber(
                loadedSettings.getStr("inv_acct_id", loadedSettings.getStr("inv_acct", null))
        )?.let { selectedAcct ->
            byInvAcctButton.isSelected = true
            invAcctList.setSelectedAccount(selectedAcct)
            foundSettings = true
        }

        if (!foundSettings) {
            if (loadedSettings.containsKey("security")) {
                val secID = loadedSettings.getStr("security", null)
                // look up by ticker symbol, falling back to the ID string
                val secCurr = book.currencies.getCurrencyByTickerSymbol(secID.getBlankIfNull())
                        ?: book.currencies.getCurrencyByIDString(secID)
                secCurr?.let {
                    // A security is applied only if the list model still holds it, otherwise the
                    // next scope is tried.
                    if (securityModel.contains(it)) {
                        bySecButton.isSelected = true
                        securityList.selectedItem = it
                        foundSettings = true
                    }
                }
            }
        }
        if (!foundSettings) {
            if (loadedSettings.containsKey(PARAM_BY_SECURITY_ACCT)) {
                val acct = book.getAccountByUUIDOrLegacyNumber(loadedSettings.getStr(PARAM_BY_SECURITY_ACCT, null))
                if (acct != null) {
                    // Likewise, a stored security account is used only if the selector still lists
                    // it.
                    if (securityAcctList.containsAccount(acct)) {
                        bySecAcctButton.isSelected = true
                        securityAcctList.setSelectedAccount(acct)
                        foundSettings = true
                    }
                }
            }
        }
        // if we fall through any of the above, then select just "All Accounts".
        if (!foundSettings) {
            // This is the default when none of the stored scopes resolved.
            allAcctsButton.isSelected = true
        }

        // Runs last so that it sees the final radio button and checkbox states.
        updateConfigUIForSelection()
    }
}
