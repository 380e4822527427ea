/*
 * Restores the saved settings of a security lot details report into its Swing controls and
 * supplies the report's name, landscape default and export key descriptions. The controls cover
 * account scope (all accounts, an investment account, a security account or one security), lot
 * status filters, display options, an as-of date, decimal places and a target currency.
 * setParameters makes sure the controls exist, loads the settings (honoring a reset signal and
 * defaults) and writes each value into its control. getDecimalsPlacesChoice fills or reuses the
 * decimals combo box and selects the saved value in it.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.blankIfNull
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.JDateField
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

class SecurityLotDetailsReport : ReportGenerator() {
    /**
     * Settings key for the chosen security account's id, which setParameters tries only after the
     * investment account and security keys fail to match.
     */
    private val PARAM_BY_SECURITY_ACCT = "by_sec_acct"

    private val COST_BASIS_ERROR_FLAG = "*"

    private val RESTATED_MARKER = "^"

    private val PARAM_SHOW_OPEN_LOTS = "show_open_lots"
    private val PARAM_SHOW_NO_ACTIVITY = "show_securities_with_no_activity"
    private val PARAM_SHOW_PARTIALLY_SOLD_LOTS = "show_partially_sold_lots"
    private val PARAM_SHOW_FULLY_SOLD_LOTS = "show_fully_sold_lots"
    private val PARAM_SORT_LOTS_BY_STATUS = "sort_lots_by_status"
    private val PARAM_SHOW_LOT_DETAILS = "show_lot_details"
    private val PARAM_SHOW_SHORT_COVERS = "show_short_covers"
    private val PARAM_SHOW_ERRORS = "show_errors"
    private val PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS = "show_sell_zero_txns_with_no_gains"
    private val PARAM_SHOW_LT_ST_CAPITAL_GAINS = "show_lt_st_details"
    private val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"

    /**
     * Defaults to off when the key is absent, as does PARAM_ONLY_SHOW_NETWORTH_ACCTS.
     */
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"

    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"

    private var acctScopeGroup: ButtonGroup? = null
    private var allAcctsButton: JRadioButton? = null
    private var byInvAcctButton: JRadioButton? = null
    private var bySecAcctButton: JRadioButton? = null
    private var bySecButton: JRadioButton? = null

    private var invAcctList: AccountSelector? = null
    private var securityAcctList: AccountSelector? = null
    private var securityList: JComboBox<CurrencyType>? = null
    private var securityModel: CurrencyModel? = null

    private var investmentAccountsSearch: DefaultAcctSearch? = null
    private var securityAccountsSearch: DefaultAcctSearch? = null

    private var onlyShowActiveAcctsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsCheckBox: JCheckBox? = null
    private var showOpenLotsCheckBox: JCheckBox? = null
    private var showSecuritiesWithNoActivityCheckBox: JCheckBox? = null
    private var showPartiallySoldLotsCheckBox: JCheckBox? = null
    private var showFullySoldLotsCheckBox: JCheckBox? = null
    private var sortLotsByStatusCheckBox: JCheckBox? = null

    private var asOfField: JDateField? = null
    private var showLotSalesCheckBox: JCheckBox? = null
    private var showShortCoversCheckBox: JCheckBox? = null
    private var showErrorsCheckBox: JCheckBox? = null
    private var showSellZeroTxnsWithNoGainsCheckBox: JCheckBox? = null
    private var showStLtCheckBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    private var useTaxDateCheckBox: JCheckBox? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    private var currencyChoice: JComboBox<CurrencyType>? = null

    private var showAllColumns = false
    private var showStLt = false
    private var useTaxDate = false
    private var targetCurrency: CurrencyType? = null
    private val SPLIT_FACTOR_DECIMAL_PLACES = 6
    private var priceDecimalPlaces: Int? = null
    private val fields = InvestFields()

    /**
     * Read on every access, so this report follows the current value of CapitalGainsReport's flag
     * rather than a copy taken at construction.
     */
    private val useConstantCurrency: Boolean
        get() = CapitalGainsReport.USE_CONSTANT_CURRENCY

    /**
     * Display the possible # of display decimals (0-20)
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice>? = null): JComboBox<IntDisplayChoice> {
        // A passed-in combo box is reused as is, with no items added; otherwise a new one gets a
        // null-valued default label at index 0 followed by 0 through 20, which makes 22 items.
        val decimalChoice = comboChoice ?: run {
            JComboBox<IntDisplayChoice>().apply {
                addItem(IntDisplayChoice(null, defaultLabel))
                for (i in 0..20) {
                    addItem(IntDisplayChoice(i, "$i"))
                }
            }
        }
        // Resetting to index 0 first means a null or unmatched initialSelection leaves the default
        // label selected.
        decimalChoice.selectedIndex = 0
        if (initialSelection != null) {
            for (i in 0 until decimalChoice.itemCount) {
                // Only non-null values can match, so the default entry is never chosen by value;
                // for example, initialSelection 2 lands on index 3 (default, "0", "1", "2").
                if ((decimalChoice.getItemAt(i) as IntDisplayChoice).value.let { it != null && it == initialSelection }) {
                    decimalChoice.selectedIndex = i
                    break
                }
            }

        }
        return decimalChoice
    }


    override fun getName(): String {
        return strings.security_lot_details
    }

    override fun isDefaultLandscape(): Boolean {
        return true
    }

    override fun canGenerateExportData(): Boolean {
        return true
    }

    override fun getExportKeyDescriptions(): Map<String, String> {
        // Keys are the enum constant names and values their localized descriptions, kept in
        // declaration order because associate builds an insertion-ordered map.
        return RecordKey.entries.associate { it.name to it.description(strings) }
    }

    private var detectedMixedCurrency = false

    private var detectedSoldAllocatedMismatch = false

    /**
     * Set the parameters based on the report settings
     */
    override fun setParameters(settings: SyncRecord?) {
        // The order matters: the reset flag decides both whether the panel is rebuilt and which
        // settings are loaded, and getConfigPanel must run before the `!!` reads below, which
        // throw if a control is still null.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)  // be sure these exist
        val loadedSettings = checkForDefaultSettings(settings, reset)

        val onlyShowActiveAcctsCheckBox = onlyShowActiveAcctsCheckBox!!
        val onlyShowNWAccountsCheckBox = onlyShowNWAccountsCheckBox!!
        val showOpenLotsCheckBox = showOpenLotsCheckBox!!
        val showPartiallySoldLotsCheckBox = showPartiallySoldLotsCheckBox!!
        val showFullySoldLotsCheckBox = showFullySoldLotsCheckBox!!
        val sortLotsByStatusCheckBox = sortLotsByStatusCheckBox!!
        val showLotSalesCheckBox = showLotSalesCheckBox!!
        val showSellZeroTxnsWithNoGainsCheckBox = showSellZeroTxnsWithNoGainsCheckBox!!
        val showShortCoversCheckBox = showShortCoversCheckBox!!
        val showErrorsCheckBox = showErrorsCheckBox!!
        val showStLtCheckBox = showStLtCheckBox!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!
        val useTaxDateCheckBox = useTaxDateCheckBox!!

        // A missing key or the literal "today" means the current stripped date; any other value is
        // parsed, with the field's present date as the fallback.
        if ("today" == loadedSettings.getStr("as_of", "today")) {
            asOfField!!.dateInt = DateUtil.getStrippedDateInt()
        } else {
            asOfField!!.dateInt = MDURLUtil.getDate(loadedSettings, "as_of", asOfField!!.dateInt)
        }

        val invAcctList = invAcctList!!
        val securityAcctList = securityAcctList!!
        val securityModel = securityModel!!
        val securityList = securityList!!

        var foundSettings = false

        // first, let's check if this is an updated format...
        var acct: Account? = book.getAccountByUUIDOrLegacyNumber(loadedSettings.getStr("inv_acct_id", loadedSettings.getStr("inv_acct", null)))

        if (acct != null) {
            byInvAcctButton?.isSelected = true
            invAcctList.setSelectedAccount(acct)
            foundSettings = true
        }

        // The scope choices are tried in a fixed priority order; a security is considered only
        // when no investment account matched.
        if (!foundSettings && loadedSettings.containsKey("security")) {
            // let's check first by ticker symbol
            val secID = loadedSettings.getStr("security", null)
            // The stored value is tried as a ticker symbol first, then as a currency id string.
            var secCurr = book.currencies.getCurrencyByTickerSymbol(secID.blankIfNull)
            if (secCurr == null) {
                // otherwise, secID may actually contain the UUID of the security
                secCurr = book.currencies.getCurrencyByIDString(secID)
            }
            if (secCurr != null) {
                // A security that resolves but is not in the selector's model is ignored, so the
                // search falls through to the next scope option.
                if (securityModel.contains(secCurr)) {
                    bySecButton?.isSelected = true
                    securityList.selectedItem = secCurr
                    foundSettings = true
                }
            }
        }

        if (!foundSettings && loadedSettings.containsKey(PARAM_BY_SECURITY_ACCT)) {
            acct = book.getAccountByUUIDOrLegacyNumber(loadedSettings.getStr(PARAM_BY_SECURITY_ACCT, null))
            if (acct != null) {
                // As with securities, an account that exists but is not offered in the security
                // account selector does not count as a match.
                if (securityAcctList.containsAccount(acct)) {
                    bySecAcctButton?.isSelected = true
                    securityAcctList.setSelectedAccount(acct)
                    foundSettings = true
                }
            }
        }
        // When no saved scope matched, the report falls back to all accounts.
        if (!foundSettings) {
            allAcctsButton?.apply {
                isSelected = true
            }
        }

        onlyShowActiveAcctsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, false)
        onlyShowNWAccountsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false)
        // Lot status filters, the no-activity filter, lot details, short covers and errors default
        // to shown; sorting by status, zero-gain sells, short-term/long-term detail, all columns
        // and the tax date default to off.
        showOpenLotsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_OPEN_LOTS, true)
        showSecuritiesWithNoActivityCheckBox!!.isSelected = loadedSettings.getBoolean(PARAM_SHOW_NO_ACTIVITY, true)
        showPartiallySoldLotsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_PARTIALLY_SOLD_LOTS, true)
        showFullySoldLotsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_FULLY_SOLD_LOTS, true)
        sortLotsByStatusCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SORT_LOTS_BY_STATUS, false)

        showLotSalesCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_LOT_DETAILS, true)
        showShortCoversCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_SHORT_COVERS, true)
        showErrorsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_ERRORS, true)
        showSellZeroTxnsWithNoGainsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS, false)

        showStLtCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_LT_ST_CAPITAL_GAINS, false)
        showAllColumnsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)

        useTaxDateCheckBox.isSelected = loadedSettings.getBoolean("use_tax_date", false)


        val defaultRound = loadedSettings.getInt(PARAM_DEFAULT_ROUNDING)
        // Passing the existing combo box reselects its entry without adding items; a saved value
        // outside 0 to 20 leaves the automatic label selected.
        getDecimalsPlacesChoice(defaultRound, strings.automatic, displayDecimalsChoice)

        // set the default currency
        val currId = loadedSettings.getString("to_curr_id", book.currencies.baseType.idString)
        currencyChoice?.selectedItem = book.currencies.getCurrencyByIDString(currId) ?: book.currencies.baseType
    }

    companion object {

        /**
         * JvmField exposes this as a plain static field to Java callers; it is mutable and shared
         * by every instance of the report.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

}
