/*
 * Loads saved settings into a capital gains report's option controls and account selection, and
 * builds the selector those accounts go into. setParameters resolves any reset signal and default
 * settings, calls getConfigPanel, then copies each stored value into its checkbox or combo box.
 * Accounts come either from a stored "accounts" list or from a filter built from the "inv_acct"
 * and "security" keys. setupAccountSelector creates the AccountSelectList, limited to investment
 * and security accounts, whose filter setParameters later reads and replaces.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import javax.swing.JCheckBox
import javax.swing.JComboBox

class CapitalGainsReport : ReportGenerator() {

    private var _accountList: AccountSelectList? = null

    private val PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY: String
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS: String
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String
    private val PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS: String
    private val PARAM_SHOW_LOT_DETAILS: String
    private val PARAM_SELECT_GAINS_BY_TAX_DATE: String

    private var unrealizedCheckbox: JCheckBox? = null
    private var showAvgCostDblCatInfoCheckbox: JCheckBox? = null
    private var showLtStDetailsCheckBox: JCheckBox? = null
    private var useTaxDateCheckBox: JCheckBox? = null
    private var selectGainsByTaxDateCheckBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var showSellZeroTxnsWithNoGainsCheckBox: JCheckBox? = null
    private var basisTypeFilterChoice: JComboBox<BasisTypeFilter>? = null
    private var showSaleLotDetailsCheckBox: JCheckBox? = null

    override fun setParameters(settings: SyncRecord?) {
        // getConfigPanel runs before any control is read because every control below is
        // dereferenced with !!, so each must be non-null by then.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val loadedSettings = checkForDefaultSettings(settings, reset)
        // The !! throws if checkForDefaultSettings hands back null, so this method needs a
        // settings record by this point.
        dateRanger.loadFromParameters(loadedSettings!!)
        unrealizedCheckbox!!.isSelected =
            loadedSettings.getBoolean("show_unrealized", false)
        showAvgCostDblCatInfoCheckbox!!.isSelected =
            loadedSettings.getBoolean("show_extra", false)
        showLtStDetailsCheckBox!!.isSelected =
            loadedSettings.getBoolean("show_lt_st_details", false)
        // fall back to the legacy "exclude inactive" setting when the newer one is absent
        onlyShowActiveAccountsCheckBox!!.isSelected = loadedSettings.getBoolean(
            PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS,
            loadedSettings.getBoolean(PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY, false)
        )
        onlyShowNWAccountsBox!!.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false)
        showSellZeroTxnsWithNoGainsCheckBox!!.isSelected =
            loadedSettings.getBoolean(
                PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS,
                false
            )
        showSaleLotDetailsCheckBox!!.isSelected = loadedSettings.getBoolean(PARAM_SHOW_LOT_DETAILS, false)
        useTaxDateCheckBox!!.isSelected = loadedSettings.getBoolean("use_tax_date", false)
        // The stored flag is kept only when use_tax_date is also on. For example, a stored true
        // with use_tax_date false leaves the box unchecked, and the next line also disables it.
        selectGainsByTaxDateCheckBox!!.isSelected =
            if (loadedSettings.getBoolean(PARAM_SELECT_GAINS_BY_TAX_DATE, false)) useTaxDateCheckBox!!.isSelected else false
        selectGainsByTaxDateCheckBox!!.isEnabled = useTaxDateCheckBox!!.isSelected
        // A missing "basis_type" falls back to the default method's ID before it is mapped to a
        // filter option.
        basisTypeFilterChoice!!.selectedOption = BasisTypeFilter.fromMethodID(
            loadedSettings.getString("basis_type") ?: BasisTypeFilter.DEFAULT_METHOD.methodID
        )

        // The currency choice changes only when a target currency was saved. The current
        // selection, or else the book's base currency, gives the default ID, and an ID the table
        // cannot resolve falls back to its base type.
        if (loadedSettings.containsKey("to_curr_id")) {
            var selectedCurrency = currencyChoice!!.selectedItem as? CurrencyType
            if (selectedCurrency == null) {
                selectedCurrency = book.currencies.baseType
            }
            currencyChoice!!.selectedItem =
                ctable.getCurrencyByIDString(loadedSettings.getString("to_curr_id", selectedCurrency.idString))
                    ?: ctable.baseType
        }
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(
                book,
                loadedSettings.getStr("accounts", ""),
                _accountList
            )
        } else {
            // Without a stored account list, the current filter is widened to every investment and
            // security account and then narrowed by the legacy keys below.
            val newAcctFilter = _accountList!!.getAccountFilter()
            newAcctFilter.includeAllOfType(Account.AccountType.INVESTMENT)
            newAcctFilter.includeAllOfType(Account.AccountType.SECURITY)
            // handle reports which have inv acct or security
            // and turn this into an account filter
            if (loadedSettings.containsKey("inv_acct")) {
                var invAcct = book
                    .getAccountByNum(loadedSettings.getInt("inv_acct", -1))
                // Only an investment account is kept, and any other type is dropped, so a wrong
                // number leaves the broad filter unchanged.
                invAcct = invAcct?.let({ acct ->
                    if (acct.getAccountType() === Account.AccountType.INVESTMENT) {
                        acct
                    } else {
                        null
                    }
                })
                if (invAcct != null) {
                    // Reset drops the broad includes above, so the filter ends up holding just
                    // this account and its direct security subaccounts.
                    newAcctFilter.reset()
                    newAcctFilter.include(invAcct)
                    // add the security subaccounts
                    for (subAcct in invAcct.getSubAccounts()) {
                        if (subAcct.getAccountType() === Account.AccountType.SECURITY) {
                            newAcctFilter.include(subAcct)
                        }
                    }
                }
            }
            // This runs after the investment account step. With both keys set, the filter keeps
            // that investment account but only this one security.
            if (loadedSettings.containsKey("security")) {
                // get the acct by number
                val sec = book
                    .getAccountByNum(loadedSettings.getInt("security", -1))
                if (sec != null) {
                    // exclude all securities and just add the one
                    newAcctFilter.excludeAllOfType(Account.AccountType.SECURITY)
                    newAcctFilter.include(sec)
                }
            }
            // Assigning the filter back is what applies the new account selection to the list.
            _accountList!!.accountFilter = newAcctFilter
        }
    }

    private fun setupAccountSelector() {
        // The filter allows only investment and security accounts, so the selector never offers
        // other account types.
        val acctFilter = AccountFilter("all_securities")
        acctFilter.addAllowedType(Account.AccountType.INVESTMENT)
        acctFilter.addAllowedType(Account.AccountType.SECURITY)
        val fullList =
            FullAccountList(book, acctFilter, true)
        // The full list is attached after construction because FullAccountList itself takes this
        // filter.
        acctFilter.setFullList(fullList)
        _accountList = AccountSelectList(mdGUI).apply {
            accountFilter = acctFilter
            // Child accounts are auto-selected with their parent, so picking an investment account
            // also picks its securities.
            setAutoSelectChildAccounts(true)
        }
    }

}
