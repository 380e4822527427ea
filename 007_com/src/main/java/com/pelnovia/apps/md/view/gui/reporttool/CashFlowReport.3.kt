package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import javax.swing.JCheckBox
import javax.swing.JComboBox

class CashFlowReport : ReportGenerator() {
    private val accountCurrencySelection = CurrencySelection(CurrencySelectionType.PER_ACCOUNT)

    private var sourceAcctSelector: AccountSelectCombo? = null
    private var useTaxDateBox: JCheckBox? = null
    private var taxRelatedBox: JCheckBox? = null
    private var includeLiabilitiesBox: JCheckBox? = null
    private var accountList: AccountSelectList? = null
    private var tagsField: TxnTagsField? = null
    private var filterTagsBox: JCheckBox? = null
    private var includeTransfersBox: JCheckBox? = null
    private var intervalChoice: IntervalChooser? = null
    private var includeSecurityActivityBox: JCheckBox? = null
    private var includeRealizedGainsBox: JCheckBox? = null
    private var includeCategoryReclassificationsBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null

    private var currencyChoice: JComboBox<CurrencySelection>? = null
    private var totalsCurrencyChoice: JComboBox<CurrencySelection>? = null
    private var currencyRevaluationChoice: JComboBox<CurrencyRevaluationOption>? = null

    override val isDefaultLandscape: Boolean
        get() = false

    // the selected currency option, falling back to per-account currencies
    private val JComboBox<CurrencySelection>.currencySelection: CurrencySelection
        get() = (selectedItem as? CurrencySelection) ?: accountCurrencySelection

    override fun setParameters(settings: SyncRecord?) {
        val requestResetToDefaults = checkForResetSignal(settings)
        // The result is unused; the controls below are dereferenced with !!, so they must exist
        // once this returns.
        getConfigPanel(requestResetToDefaults)
        val config = checkForDefaultSettings(settings, requestResetToDefaults)

        // Settings that have show_xfers but no show_cat_reclass come from before the
        // reclassification option existed; several defaults below change for them.
        val legacyParams = config.containsKey("show_xfers") && !config.containsKey("show_cat_reclass")

        val accountCurrenciesByType = config.getBoolean("per_acct_totals_curr_opt") == true
        // Order of precedence: the saved to_curr_id, then the combo's current selection, then the
        // book's base currency.
        var defaultCurr = book.currencies.getCurrencyByIDString(config.getString("to_curr_id"))
            ?: currencyChoice?.currencySelection?.currVal ?: book.currencies.baseType
        // When per_acct_totals_curr_opt is true, per-account currencies win even if to_curr_id is
        // saved.
        currencyChoice!!.selectedItem =
            if (accountCurrenciesByType) accountCurrencySelection else CurrencySelection(currVal = defaultCurr)

        defaultCurr = book.currencies.getCurrencyByIDString(config.getString("to_curr_id"))
            ?: totalsCurrencyChoice?.currencySelection?.currVal ?: book.currencies.baseType
        // The totals combo reads the same to_curr_id but never gets the per-account option.
        totalsCurrencyChoice!!.selectedItem = CurrencySelection(currVal = defaultCurr)

        // legacy settings default to revaluing foreign currencies using today's rates
        var defaultCurrRevalMethodID = if (legacyParams) CurrencyRevaluationOption.revalue_fx_using_today.methodID else CurrencyRevaluationOption.DEFAULT_METHOD.methodID
        // A saved method ID always wins; the legacy/default choice only applies when none is
        // stored.
        currencyRevaluationChoice!!.selectedOption = CurrencyRevaluationOption.fromMethodID(config.getString("curr_revaluation_opt") ?: defaultCurrRevalMethodID)

        // Sets the interval based on the date values in the parameters
        dateRanger.loadFromParameters(config)
        if (config.containsKey("group_by")) intervalChoice!!.selectFromParams(config.getStr("group_by", ""))

        // select the source account for transfer comparisons
        if (config.containsKey("source_accts")) GraphReportUtil.selectIndices(
            book, config.getStr("source_accts", ""), sourceAcctSelector, true
        )

        // check whether to use all accounts
        val allAccounts = config.getBoolean("all_accounts", false)
        if (allAccounts) setupSourceAccountSelector()

        // include transfers between accounts?
        val includeTransfers = config.getBoolean("show_xfers", false)
        includeTransfersBox!!.isSelected = includeTransfers

        // include activity out of sub-accounts like investments in income/spending summaries?
        // defaults on only for selected-account reports that include transfers
        var securityDefault = !allAccounts && includeTransfers && !config.containsKey("show_security_activity")
        // Example: all_accounts false, show_xfers true and no saved key gives a checked box; a
        // saved value always overrides.
        includeSecurityActivityBox!!.isSelected = config.getBoolean("show_security_activity",securityDefault)
        includeRealizedGainsBox!!.isSelected = config.getBoolean("show_realized_gains",false)

        // show columns with inactive investment sub-accounts or no activity?
        showAllColumnsCheckBox!!.setSelected(config.getBoolean("show_all_columns",false))

        // include category reclassification (Difference caused by split adjustment) transactions within accounts
        // legacy reports default to the all-accounts setting
        securityDefault = if (legacyParams) allAccounts else true
        // For current settings this defaults to checked; legacy ones follow all_accounts.
        includeCategoryReclassificationsBox!!.isSelected = config.getBoolean("show_cat_reclass",securityDefault)

        // are we filtering by tag?
        val oldTagFilter = config.getString("tags", null)

        // The legacy "tags" string takes priority over "tags2"; without it, the box is re-set from
        // whether "tags2" is non-empty.
        filterTagsBox!!.isSelected = oldTagFilter != null
        if (oldTagFilter != null) {
            // use the legacy method for string tag ids
            tagsField!!.selectedTags = LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter)
        } else {
            // new string list tag ids
            val tagFilter = config.getStringList("tags2")
            filterTagsBox!!.isSelected = tagFilter.isNotEmpty()
            tagsField!!.selectedTags = tagFilter
        }

        useTaxDateBox!!.isSelected = config.getBoolean("use_tax_date", false)
        taxRelatedBox!!.isSelected = config.getBoolean("tax_related", false)

        // set include liabilities
        includeLiabilitiesBox!!.isSelected = config.getBoolean("include_liabilities", false)

        // restore the account selections
        if (config.containsKey("accounts")) {
            // use the new accounts parameter to set the selected list
            GraphReportUtil.selectIndices(book, config.getStr("accounts", ""), accountList)
        } else if (config.containsKey("selected_accounts")) {
            // use the old selected accounts parameter to set the selected list
            val regParams = GraphReportUtil.convertLegacyAccountListURL(
                book,
                config.getStr("selected_accounts", "")
            )
            GraphReportUtil.selectIndices(book, regParams, accountList)
        }
        // Runs last, after every control holds its restored value.
        enforceGUIControls()
    }

}
