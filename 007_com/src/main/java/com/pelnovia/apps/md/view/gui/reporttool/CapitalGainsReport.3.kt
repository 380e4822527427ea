/*
 * Builds a capital gains report for the selected security accounts. generate first reads every
 * option from the Swing controls into a SyncRecord and defines the report columns. It then filters
 * the security accounts and runs one CostCalculation per security, adding a synthetic sale of the
 * remaining shares when unrealized gains are wanted. Next it walks those results, writing header,
 * gain and total rows through a chain of Totalizers that is opened and closed whenever the
 * investment account or security changes. It finishes with grand totals, optional transaction-date
 * reconciliation rows, column notes and stored settings.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import javax.swing.JCheckBox
import javax.swing.JComboBox
import kotlin.jvm.JvmField

/**
 * All work happens in generate, which reads the controls held in the fields below; each control is
 * dereferenced with !!, so they must be set before generate runs.
 */
class CapitalGainsReport : ReportGenerator() {
    // GUI components
    private var _accountList: AccountSelectList? = null
    /**
     * Only effective when the two tax-date boxes are not both selected; generate derives
     * showUnrealized from all three.
     */
    private var unrealizedCheckbox: JCheckBox? = null

    /**
     * Takes effect only when CostCalculation.CALCULATE_AVG_COST_DOUBLE_CATEGORY is also true; when
     * the combined flag is false the available-share columns are hidden in every mode.
     */
    private var showAvgCostDblCatInfoCheckbox: JCheckBox? = null
    /**
     * Unhides the classification column and is passed to every total row and gain row.
     */
    private var showLtStDetailsCheckBox: JCheckBox? = null
    /**
     * Switches the date column between tax date and transaction date, hides tax_date, shows
     * txn_date and is passed to each CostCalculation.
     */
    private var useTaxDateCheckBox: JCheckBox? = null
    /**
     * Has no effect unless useTaxDateCheckBox is also selected; together they also turn off
     * unrealized gains.
     */
    private var selectGainsByTaxDateCheckBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    /**
     * Any selection that is not a CurrencyType, including no selection, falls back to the book's
     * base currency.
     */
    private var currencyChoice: JComboBox<CurrencyType>? = null
    /**
     * When unchecked, gains for which isSellZero is true are skipped before they can open a header
     * or touch any totalizer.
     */
    private var showSellZeroTxnsWithNoGainsCheckBox: JCheckBox? = null
    /**
     * lotOnly keeps only securities that do not use average cost and avgOnly keeps only those that
     * do; any other value keeps both.
     */
    private var basisTypeFilterChoice: JComboBox<BasisTypeFilter>? = null
    /**
     * Read only to be saved and passed on to addCapitalGainRow.
     */
    private var showSaleLotDetailsCheckBox: JCheckBox? = null

    /**
     * Declaration order is the column order, because generate adds one column per entry in entries
     * order, and col.name is the key later used with getColumn. The ordinal ranges from
     * sale_value_acct_curr to acct_currency and from sale_value_rpt_curr to rpt_currency also pick
     * which columns get currency descriptions, so moving or inserting entries changes those
     * blocks.
     */
    private enum class ColumnID {
        account_action,
        account,
        security,
        ticker,
        basis_type,
        action,
        cost_basis_error,
        date,
        tax_date,
        txn_date,
        shares,
        shares_adjusted,
        avail_shares_lt,
        avail_shares_st,
        sale_value_acct_curr,
        basis_acct_curr,
        gains_acct_curr,
        acct_currency,
        sale_value_rpt_curr,
        basis_rpt_curr,
        gains_rpt_curr,
        classification,
        rpt_currency,
        notes,
        error,
        full_account_path,
        base_account,
        account_type,
        status,
        incl_networth,
        record_key
    }

    /**
     * Keys under which generate stores options in the parameter record; the legacy key is written
     * with the same value as PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS.
     */
    private val PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY: String
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS: String
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String
    private val PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS: String
    private val PARAM_SHOW_LOT_DETAILS: String
    private val PARAM_SELECT_GAINS_BY_TAX_DATE: String
    /**
     * Reset to false at the start of every generate call.
     */
    private var detectedMixedCurrency: Boolean = false

    companion object {
        /**
         * When true, reconciliation gains in the report currency are converted as of the range end
         * date, the subtitle gets a constant-currency note and the export info records the flag.
         */
        @JvmField
        var USE_CONSTANT_CURRENCY: Boolean = false

        // adds the transaction-date reconciliation rows when gains are selected by tax date
        @JvmField
        var SHOW_TXN_DATE_RECONCILIATION: Boolean = true
    }

    /**
     * Returns the finished Report2, or null when no rows result; settings are stored only on the
     * path that returns a report. Phases run in order: read options, define columns, settle the
     * date range, compute per-security gains, then emit rows and totals.
     */
    override fun generate(): Any? {
        // Collects options under string keys; the date ranger also writes into it, and it is
        // handed to storeReportSettings only at the very end.
        val params = SyncRecord()

        // Step 1. read params, either from user or saved report, and store
        // settings for next run
        loadSettingsFromPreferences()
        // Clears any value left from a previous run of this generator.
        detectedMixedCurrency = false

        // For example, with unrealized, use-tax-date and select-by-tax-date all checked this is
        // false; with only unrealized and use-tax-date checked it is true. A consequence is that
        // any run with a synthetic sale has selectGainsByTaxDate false.
        val showUnrealized =
            unrealizedCheckbox!!.isSelected && !(useTaxDateCheckBox!!.isSelected && selectGainsByTaxDateCheckBox!!.isSelected)
        // The derived value is saved, not the raw checkbox state.
        params.put("show_unrealized", showUnrealized)

        // The raw checkbox value is saved as show_extra, while showAvgCostDblCatInfo below also
        // requires the CostCalculation switch.
        val showTotalOfAvgSetting = showAvgCostDblCatInfoCheckbox!!.isSelected
        params.put("show_extra", showTotalOfAvgSetting)
        val showAvgCostDblCatInfo =
            CostCalculation.CALCULATE_AVG_COST_DOUBLE_CATEGORY && showTotalOfAvgSetting
        val showLtStDetails = showLtStDetailsCheckBox!!.isSelected
        params.put("show_lt_st_details", showLtStDetails)

        // stored under both the current and the legacy key
        val onlyShowActiveAccounts = onlyShowActiveAccountsCheckBox!!.isSelected
        params.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, onlyShowActiveAccounts)
        params.put(PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY, onlyShowActiveAccounts)
        val onlyShowNWAccounts = onlyShowNWAccountsBox!!.isSelected
        params.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNWAccounts)
        val showSellZeroTxnsWithNoGains = showSellZeroTxnsWithNoGainsCheckBox!!.isSelected
        params.put(PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS, showSellZeroTxnsWithNoGains)
        val showSaleLotDetails = showSaleLotDetailsCheckBox!!.isSelected
        params.put(PARAM_SHOW_LOT_DETAILS, showSaleLotDetails)
        val useTaxDate = useTaxDateCheckBox!!.isSelected
        params.put("use_tax_date", useTaxDate)
        // Saved as false whenever useTaxDate is off, even if the box itself is checked.
        val selectGainsByTaxDate = selectGainsByTaxDateCheckBox!!.isSelected && useTaxDate
        params.put(PARAM_SELECT_GAINS_BY_TAX_DATE, selectGainsByTaxDate)

        // select the cost basis type filter (lot-only vs avg-only vs all)
        val basisTypeFilter = getSelectedOption(basisTypeFilterChoice!!)
        // Only the filter's methodID is saved; the enum value itself drives the account filter and
        // the subtitle.
        params["basis_type"] = basisTypeFilter.methodID

        // the user can optionally provide a conversion currency
        val selectedItem = currencyChoice!!.selectedItem
        // null unless a CurrencyType is selected, which makes the next line use the base currency.
        val userSelCurrency = if (selectedItem is CurrencyType) selectedItem else null

        // if no report currency was provided, use the base currency
        val targetCurrency = userSelCurrency ?: book.currencies.baseType
        // store the report currency preference
        params["to_curr_id"] = targetCurrency.idString

        // store account list prefs
        val accountFilter = _accountList!!.accountFilter
        // The filter is kept to build the included account list later; the encoded list is what
        // gets saved.
        params["accounts"] = GraphReportUtil.encodeAcctList(_accountList)

        // get the date range as selected by the user
        var dateRange = dateRanger.dateRange
        dateRanger.storeToParameters(params)

        val rpt = Report2()
        // Blank columns are hidden only in the text report; a data export keeps every column.
        rpt.setHideBlankColumns(!isDataExportMode)

        // Some columns are hidden in the text report and only shown in the data export.
        for (col in ColumnID.entries) {
            when (col) {
                // account_action appears only in the text report, while account, security, ticker,
                // basis_type and action appear only in the export.
                ColumnID.account_action ->
                    rpt.addColumn(col.name).title(strings.table_column_account_action)
                        .hidden(isDataExportMode).hideIfBlank(false)

                ColumnID.account ->
                    rpt.addColumn(col.name).title(strings.table_column_account)
                        .hidden(!isDataExportMode).hideIfBlank(false)

                ColumnID.security ->
                    rpt.addColumn(col.name).title(strings.sec).hidden(!isDataExportMode).hideIfBlank(false)

                ColumnID.ticker ->
                    rpt.addColumn(col.name).title(strings.table_column_ticker).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.basis_type ->
                    rpt.addColumn(col.name).title(strings.lot_average_flag).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.action ->
                    rpt.addColumn(col.name).title(strings.table_column_action).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                // Untitled, centered text-only column that stays hidden when it has no content.
                ColumnID.cost_basis_error ->
                    rpt.addColumn(col.name).title("").defaultAlignment(CellStyle.Alignment.CENTER)
                        .hidden(isDataExportMode).hideIfBlank(true)

                // The export title names the actual date (tax or transaction), while the text
                // report uses a plain date title and puts that name in the description.
                ColumnID.date ->
                    rpt.addColumn(col.name)
                        .title(
                            if (!isDataExportMode) strings.table_column_date
                            else if (useTaxDate) strings.table_column_taxdate else strings.transaction_date
                        )
                        .hideIfBlank(false)
                        .also {
                            // in the text report the description tells which date is shown
                            if (!isDataExportMode) {
                                it.description(if (useTaxDate) strings.table_column_taxdate else strings.transaction_date)
                            }
                        }

                // Hidden when useTaxDate, since the date column already holds the tax date then.
                ColumnID.tax_date ->
                    rpt.addColumn(col.name).title(strings.table_column_taxdate)
                        .hidden(useTaxDate).hideIfBlank(true)

                // Shown only when the date column holds tax dates; in the text report the first
                // space of the title becomes a line break.
                ColumnID.txn_date ->
                    rpt.addColumn(col.name).title(
                        if (!isDataExportMode) strings.transaction_date.replaceFirst(" ", "\n")
                        else strings.transaction_date
                    )
                        .hidden(!useTaxDate).hideIfBlank(true)

                ColumnID.shares ->
                    rpt.addColumn(col.name).title(strings.table_column_shares)
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(false)

                // Also wrapped at the first space in the text report; hidden when blank in either
                // mode.
                ColumnID.shares_adjusted ->
                    rpt.addColumn(col.name).title(
                        if (!isDataExportMode) strings.shares_adjusted.replaceFirst(" ", "\n")
                        else strings.shares_adjusted
                    )
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(true)

                // remaining available long-term and short-term shares
                ColumnID.avail_shares_lt ->
                    rpt.addColumn(col.name).title(strings.report_avail_shares_lt)
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(!isDataExportMode).hideIfBlank(true)
                        .description(strings.show_average_doublecat)

                ColumnID.avail_shares_st ->
                    rpt.addColumn(col.name).title(strings.report_avail_shares_st)
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(!isDataExportMode).hideIfBlank(true)
                        .description(strings.show_average_doublecat)

                // The account-currency amounts use addAcctCurrSuffix in both modes, while the
                // report-currency amounts below use getCurrencySuffix with targetCurrency in the
                // text report.
                ColumnID.sale_value_acct_curr ->
                    rpt.addColumn(col.name)
                        .title(strings.table_column_sale_curr_value.addAcctCurrSuffix())
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(true)

                ColumnID.basis_acct_curr ->
                    rpt.addColumn(col.name)
                        .title(strings.table_column_cost_basis.addAcctCurrSuffix())
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(true)

                ColumnID.gains_acct_curr ->
                    rpt.addColumn(col.name).title(strings.table_column_gains.addAcctCurrSuffix())
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(true)

                ColumnID.acct_currency ->
                    rpt.addColumn(col.name).title(strings.account_currency).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                // Report-currency columns stay visible even when blank, unlike the
                // account-currency columns above.
                ColumnID.sale_value_rpt_curr ->
                    rpt.addColumn(col.name)
                        .title(
                            if (!isDataExportMode) strings.table_column_sale_curr_value + getCurrencySuffix(targetCurrency, null, true)
                            else strings.table_column_sale_curr_value.addRptCurrSuffix()
                        )
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(false)

                ColumnID.basis_rpt_curr ->
                    rpt.addColumn(col.name)
                        .title(
                            if (!isDataExportMode) strings.table_column_cost_basis + getCurrencySuffix(targetCurrency, null, true)
                            else strings.table_column_cost_basis.addRptCurrSuffix()
                        )
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(false)

                ColumnID.gains_rpt_curr ->
                    rpt.addColumn(col.name)
                        .title(
                            if (!isDataExportMode) strings.table_column_gains + getCurrencySuffix(targetCurrency, null, true)
                            else strings.table_column_gains.addRptCurrSuffix()
                        )
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hideIfBlank(false)

                // Visible only when showLtStDetails is on.
                ColumnID.classification ->
                    rpt.addColumn(col.name).title(strings.sec_lot_lt_st_classification)
                        .defaultAlignment(CellStyle.Alignment.CENTER)
                        .hidden(!showLtStDetails).hideIfBlank(true)

                ColumnID.rpt_currency ->
                    rpt.addColumn(col.name).title(strings.report_currency).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                // Untitled text-only column; its description is chosen at the end of generate by
                // error count, LtSt details or double category flag.
                ColumnID.notes ->
                    rpt.addColumn(col.name).title("").hidden(isDataExportMode).hideIfBlank(true)

                ColumnID.error ->
                    rpt.addColumn(col.name).title(strings.error).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.full_account_path ->
                    rpt.addColumn(col.name).title(strings.full_account_path).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.base_account ->
                    rpt.addColumn(col.name).title(strings.acct_type0).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.account_type ->
                    rpt.addColumn(col.name).title(strings.account_type).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.status ->
                    rpt.addColumn(col.name).title(strings.status).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.incl_networth ->
                    rpt.addColumn(col.name).title(strings.net_worth).hidden(!isDataExportMode)
                        .hideIfBlank(false)

                // Export-only column carrying the record key, with its own description.
                ColumnID.record_key ->
                    rpt.addColumn(col.name).title(strings.export_record_key).hidden(!isDataExportMode)
                        .hideIfBlank(false).description(strings.xprt_key)
            }
        }

        // With the effective flag on, both available-share columns get the double category note as
        // description; with it off they are hidden regardless of mode.
        if (showAvgCostDblCatInfo) {
            // the available share columns explain the double category average cost
            for (ct in listOf(ColumnID.avail_shares_lt, ColumnID.avail_shares_st)) {
                // getColumn may return null; such columns are skipped rather than failing.
                val col = rpt.getColumn(ct.name) ?: continue
                col.description(strings.note_irs_dbl_cat_avg_cost)
            }
        } else {
            for (ct in listOf(ColumnID.avail_shares_lt, ColumnID.avail_shares_st)) {
                val col = rpt.getColumn(ct.name) ?: continue
                col.setHidden(true)
            }
        }

        // Covers every entry declared between the two bounds. With the current order
        // sale_value_acct_curr is ordinal 14 and acct_currency 17, so ordinals 14, 15, 16 and 17
        // get the account-currency description.
        for (i in minOf(ColumnID.sale_value_acct_curr.ordinal, ColumnID.acct_currency.ordinal)..maxOf(
            ColumnID.sale_value_acct_curr.ordinal, ColumnID.acct_currency.ordinal)) {
            val ct = ColumnID.entries[i]
            val col = rpt.getColumn(ct.name) ?: continue
            col.description(strings.account_currency)
        }
        // Same for the report-currency block: ordinals 18 to 22 with the current order, which is
        // every entry declared between sale_value_rpt_curr and rpt_currency; each gets the target
        // currency's name.
        for (i in minOf(ColumnID.sale_value_rpt_curr.ordinal, ColumnID.rpt_currency.ordinal)..maxOf(
            ColumnID.sale_value_rpt_curr.ordinal, ColumnID.rpt_currency.ordinal)) {
            val ct = ColumnID.entries[i]
            val col = rpt.getColumn(ct.name) ?: continue
            col.description(targetCurrency.name)
        }

        // wrap the currency column titles onto more lines in the text report
        if (!isDataExportMode) {
            for (ct in listOf(
                ColumnID.sale_value_acct_curr,
                ColumnID.basis_acct_curr,
                ColumnID.acct_currency
            )) {
                val col = rpt.getColumn(ct.name) ?: continue
                col.title(replaceNth(col.title, " ", "\n", 2))
            }
            for (ct in listOf(
                ColumnID.sale_value_rpt_curr,
                ColumnID.basis_rpt_curr,
                ColumnID.rpt_currency
            )) {
                val col = rpt.getColumn(ct.name) ?: continue
                col.title(replaceNth(col.title, " ", "\n", 2))
            }
            for (ct in listOf(ColumnID.gains_acct_curr, ColumnID.gains_rpt_curr)) {
                val col = rpt.getColumn(ct.name) ?: continue
                col.title(col.title.replaceFirst(" ", "\n"))
            }
        }

        // Today's date as an int, used both to cap the range end and to gate moving the range
        // start.
        val today = DateUtil.getStrippedDateInt()
        val origStartDate = dateRange.startDateInt
        val origEndDate = dateRange.endDateInt
        val requestedAllDates = dateRanger.isAllAsOfDatesSelected()
        val requestedCustomDates = dateRanger.isCustomAsOfDatesSelected()
        // cap the end of the range at today, unless a custom end date was picked
        if (origEndDate > today) {
            if (!requestedCustomDates || origEndDate == DateRange().endDateInt) {
                dateRange = DateRange(origStartDate, today)
            }
        }

        // The included accounts are sorted, and that order carries through to selSecAccts and to
        // the order in which rows are written.
        val selectedAccounts = accountFilter.buildIncludedAccountList(book)
        // sort the list of included accounts by type, so that when report is run, they
        // are in alphabetical order
        selectedAccounts.sortWith(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
        // Stays null when no gain has a transaction, which leaves the range start unchanged below.
        var earliestGainDate: Int? = null
        // end of the range after capping at today
        val finalRangeEndDate = dateRange.endDateInt

        // One entry per security that produced gains or has an invalid cost basis, in selSecAccts
        // order.
        val costCalculations = ArrayList<CostCalcGainsRemainingShares>()

        // reconcile the gains selected by tax date against the gains by transaction date
        val showTxnDateRecon = SHOW_TXN_DATE_RECONCILIATION && useTaxDate && selectGainsByTaxDate
        val txnDateRecons = ArrayList<TxnDateRecon>()
        // realized gains shown per security, local and report currency
        val shownRealizedGains = LinkedHashMap<Account, Pair<Long?, Long?>>()

        // net worth filter used when only net worth accounts are shown
        val explicitNWCalculator = NetWorthCalculator(book, targetCurrency)
        explicitNWCalculator.setIgnoreAccountSpecificNetWorthFlags(!onlyShowNWAccounts)
        val explicitNWFilter = explicitNWCalculator.getAccountFilter()

        // A security passes only if every condition holds. For example, an active account under an
        // inactive parent is dropped when onlyShowActiveAccounts is on. toSet keeps the sorted
        // order.
        val selSecAccts = selectedAccounts.filter {
            (
                    it.accountType == Account.AccountType.SECURITY
                            && (!onlyShowActiveAccounts || !it.accountOrParentIsInactive)
                            && (!onlyShowNWAccounts || (explicitNWFilter.matches(it)))
                            && (basisTypeFilter != BasisTypeFilter.lotOnly || !it.usesAverageCost)
                            && (basisTypeFilter != BasisTypeFilter.avgOnly || it.usesAverageCost)
                    )
        }.toSet()

        // share balances at the end of the range, needed for unrealized gains
        val acctBalsByAsOfDates =
            if (showUnrealized) {
                val acctSnapshotAsOfDates = intArrayOf(finalRangeEndDate)
                NetWorthCalculator.computeAccountBalancesByAsOfDates(
                    book,
                    selSecAccts,
                    acctSnapshotAsOfDates,
                    null,
                    false,
                    false
                )
            } else null

        // read the transactions of all selected securities at once
        val selSecAcctsTxns = book.transactionSet.getTransactions(object : TxnSearch {
            override fun matchesAll(): Boolean = false

            override fun matches(txn: AbstractTxn): Boolean = txn.account in selSecAccts
        })
        // group the transactions by security account
        val txnsBySecAcct = HashMap<Account, TxnSet>()
        for (txn in selSecAcctsTxns) {
            val acctTxns = txnsBySecAcct.getOrPut(txn.account) {
                TxnSet()
            }
            acctTxns.addTxn(txn)
        }
        // transaction date ranges that cover the tax date range, per security
        val derivedTxnDateRanges = if (!selectGainsByTaxDate) emptyMap<Account, DateRange>() else
            CostCalculation.deriveTxnDateRangesForTaxDates(
                book,
                selSecAccts,
                dateRange,
                false,
                selSecAcctsTxns
            )

        // one cost calculation per security; results are kept for the rows and totals below
        selSecAccts.forEach { secAcct ->

            // skip if security has no investment account
            if (secAcct.parentAccount == null) return@forEach

            // synthetic sale of the remaining shares, used to show unrealized gains
            var dummyUnrealizedSaleTxn: SplitTxn? = null
            var remainingShares: Long? = null

            val secAcctTxns = txnsBySecAcct.get(secAcct) ?: TxnSet()
            // with gains selected by tax date the calculation may need to run past the end of the range
            val setTaxDateBounded =
                if (!selectGainsByTaxDate) finalRangeEndDate
                else {
                    val derivedTaxDateRange = derivedTxnDateRanges[secAcct]
                    maxOf(finalRangeEndDate, derivedTaxDateRange?.endDateInt ?: finalRangeEndDate)
                }

            // Average-cost securities get no clean calculation; lot-based ones always do, which
            // the zero-share branch below relies on with !!.
            val cleanCostCalculation = if (secAcct.usesAverageCost) null else
                CostCalculation(
                    secAcct,
                    setTaxDateBounded,
                    secAcctTxns,
                    false,
                    null,
                    useTaxDate
                )

            if (showUnrealized) {
                // share balance at the end of the range
                val remAcctBal = acctBalsByAsOfDates?.getBalance(secAcct)
                // A missing balance throws and aborts the whole report rather than skipping the
                // security.
                remainingShares = remAcctBal?.amount
                    ?: throw RuntimeException("ERROR: `acctBalsByAsOfDates.getBalance()` acct: '${secAcct.fullAccountName}' not found?")

                // shares remain: sell them in a synthetic sale
                if (remainingShares != 0L) {
                    // Average cost sells the share count directly; lot-based securities sell their
                    // remaining lots.
                    if (secAcct.usesAverageCost) {
                        dummyUnrealizedSaleTxn =
                            InvestUtil.generateUnrealizedSaleTxn(
                                secAcct,
                                remainingShares,
                                finalRangeEndDate
                            )
                    } else {
                        // lot based: sell the remaining lots
                        val remainingLots =
                            InvestUtil.getRemainingLots(book, secAcct, finalRangeEndDate)
                        dummyUnrealizedSaleTxn =
                            InvestUtil.generateUnrealizedSaleTxn(
                                secAcct,
                                remainingLots,
                                finalRangeEndDate
                            )
                    }
                } else if (!secAcct.usesAverageCost) {
                    // no shares left but a residual cost basis: sell the remaining lots
                    val remBasis = cleanCostCalculation!!.getSharesAndCostBasisForAsOf()
                    val cb = remBasis?.costBasisAsOf ?: 0L
                    if (cb != 0L) {
                        val remainingLots =
                            InvestUtil.getRemainingLots(book, secAcct, finalRangeEndDate)
                        dummyUnrealizedSaleTxn = InvestUtil.generateUnrealizedSaleTxn(
                            secAcct,
                            remainingLots,
                            finalRangeEndDate
                        )
                        // A zero-value synthetic sale is only logged; the security is still
                        // reported.
                        val cbv = dummyUnrealizedSaleTxn?.value ?: 0L
                        if (cbv == 0L) {
                            AppDebug.ALL.log(
                                "CapitalGainsReport - WARNING: '$secAcct' has zero" +
                                        " shares and a residual cost basis, but no remaining lots." +
                                        " Reported under Unknown with a zero cost basis. Please report this data."
                            )
                        }
                    }
                }
            }

            // a synthetic sale needs its own calculation; otherwise the clean one is reused
            val costCalculationWithOptionalSynthetic = if (dummyUnrealizedSaleTxn == null) {
                // Average-cost securities without a synthetic sale get their only calculation
                // here.
                cleanCostCalculation ?: CostCalculation(
                    secAcct,
                    setTaxDateBounded,
                    secAcctTxns,
                    false,
                    null,
                    useTaxDate
                )
            } else
                CostCalculation(
                    secAcct,
                    finalRangeEndDate,
                    secAcctTxns,
                    false,
                    dummyUnrealizedSaleTxn,
                    useTaxDate
                )

            // gains in the range, selected by tax date if requested
            var listGains =
                costCalculationWithOptionalSynthetic.getListGainsForDateRange(
                    dateRange,
                    selectGainsByTaxDate
                )

            // per-security gains for the transaction-date reconciliation
            val recon = if (showTxnDateRecon) TxnDateRecon(
                secAcct,
                costCalculationWithOptionalSynthetic.getSaleGainsForDateRange(dateRange),
                costCalculationWithOptionalSynthetic.getSaleGainsForDateRange(
                    dateRange,
                    targetCurrency,
                    if (USE_CONSTANT_CURRENCY) dateRange.endDateInt else null
                ),
                costCalculationWithOptionalSynthetic.isCostBasisInvalid
            ) else null

            // A security with no gains is dropped unless its cost basis is invalid; its
            // reconciliation is kept only if either currency's sale gain total is nonzero.
            if (listGains.isEmpty()) {
                if (!costCalculationWithOptionalSynthetic.isCostBasisInvalid) {
                    // nothing to show; keep the reconciliation only if it has gains
                    recon?.let {
                        if (it.local.totSaleGains != 0L || it.target.totSaleGains != 0L) {
                            txnDateRecons.add(it)
                        }
                    }
                    return@forEach
                }
                // Throws IllegalArgumentException if a synthetic sale produced no gains together
                // with an invalid cost basis.
                require(dummyUnrealizedSaleTxn == null)
                // cost basis error: add an empty gain so the security still shows up
                val dummyGain =
                    CapitalGainResult(
                        secAcct,
                        finalRangeEndDate,
                        dateRange,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        false,
                        false,
                        false,
                        null,
                        "cost_basis_invalid",
                        useTaxDate,
                        selectGainsByTaxDate
                    )
                // var listGains is replaced so the record below always holds a non-empty list.
                listGains = listOf(dummyGain)
            }

            // Both calculations are kept: the one with the synthetic sale for the gains and the
            // clean one for the row details.
            costCalculations.add(
                CostCalcGainsRemainingShares(
                    costCalculationWithOptionalSynthetic,
                    cleanCostCalculation,
                    listGains,
                    remainingShares
                )
            )
            recon?.let { txnDateRecons.add(it) }

            // track the earliest gain date
            val firstTxnGainDate = listGains.first().txn?.let {
                if (useTaxDate) it.taxDateInt else it.dateInt
            } ?: return@forEach

            // Keeps the smallest date seen across securities.
            earliestGainDate = minOf(earliestGainDate ?: firstTxnGainDate, firstTxnGainDate)
        }

        // for all dates, or a default custom start, begin the range at the earliest gain found
        earliestGainDate?.let { earliestGain ->
            if (origStartDate < today &&
                (requestedAllDates || (requestedCustomDates && origStartDate == DateRange().startDateInt))
            ) {
                dateRange = DateRange(earliestGain, dateRange.endDateInt)
            }
        }

        // The message lambda is only built when debug logging is enabled.
        AppDebug.DEBUG.log {
            "CapitalGainsReport: derived date range ${dateRanger.selectedOption.name}: ${dateRange.startDateInt} - ${dateRange.endDateInt}"
        }

        // capture the date range for the sub-title and export header
        val subTitleStr =
            if (requestedAllDates) "${strings.all_dates} (${_dateFormat.format(dateRange.startDateInt)} - ${_dateFormat.format(dateRange.endDateInt)})"
            else dateRange.format(_dateFormat)

        rpt.exportInfo["DATE_RANGE"] = subTitleStr
        // BASE_CURRENCY is written only when the report currency is the base currency; otherwise
        // the key is absent.
        if (targetCurrency == book.currencies.baseType) rpt.exportInfo["BASE_CURRENCY"] = "true"
        rpt.exportInfo["USE_CONSTANT_CURRENCY"] = USE_CONSTANT_CURRENCY.toString()
        rpt.exportInfo["SHOW_TXN_DATE_RECONCILIATION"] = SHOW_TXN_DATE_RECONCILIATION.toString()

        rpt.title = name
        // Adds the report currency id, then a constant-currency note, the basis filter label when
        // it is not the default, and a tax-date marker, each only when it applies.
        rpt.subTitle = "$subTitleStr - ${strings.report_currency.labelify}${targetCurrency.idString}" +
                (if (USE_CONSTANT_CURRENCY) "(${strings.note_constant_currency})" else "") +
                (if (basisTypeFilter != BasisTypeFilter.DEFAULT_METHOD) " - ${basisTypeFilter.label}" else "") +
                (if (useTaxDate) " - ${strings.tax_dates}" else "")

        // net worth filter passed on to the rows
        val generalNWCalculator = NetWorthCalculator(book, targetCurrency)
        generalNWCalculator.setBalanceType(Account.BalanceType.CURRENT)
        generalNWCalculator.setIgnoreAccountSpecificNetWorthFlags(false)
        val generalNWFilter = generalNWCalculator.getAccountFilter()

        // Setup totalizers for the report.
        //   target -> report currency
        //   local -> investment account currency
        val grandTotalizerTarget = Totalizer(targetCurrency, null)
        val lotTotalTarget = Totalizer(targetCurrency, null)
        val avgTotalTarget = Totalizer(targetCurrency, null)

        // Running state for the row loop: the previous account and security, plus the open
        // totalizers, where null means no group is open.
        var lastAcct: Account? = null
        var lastSec: Account? = null
        var acctTotalizerLocal: Totalizer? = null
        var acctTotalizerTarget: Totalizer? = null
        var secTotalizerLocal: Totalizer? = null
        var secTotalizerTarget: Totalizer? = null
        costCalculations.forEach {
            val (costCalculationWithOptionalSynthetic, cleanCostCalculation, listGains, remainingShares) = it
            val secAcct = costCalculationWithOptionalSynthetic.getSecAccount()
            val invstAcct = secAcct.parentAccount!!
            // skip securities with neither gains nor errors
            if (listGains.isEmpty() && !costCalculationWithOptionalSynthetic.isCostBasisInvalid) return@forEach

            for (gainInfo in listGains) {
                // Filtering happens before the group check, so a security whose gains are all
                // filtered out gets no header or totals.
                if (!showSellZeroTxnsWithNoGains && isSellZero(gainInfo, costCalculationWithOptionalSynthetic)) continue

                var needNewHeaders = false
                var needAcctTotal = false
                // A new investment account closes both the security and the account groups; a new
                // security in the same account closes only the security group.
                if (invstAcct != lastAcct) {
                    needNewHeaders = true
                    needAcctTotal = true
                } else if (secAcct != lastSec) {
                    needNewHeaders = true
                }

                if (needNewHeaders) {
                    // close the previous security (and account) with its total rows
                    addSecurityTotalRow(
                        rpt,
                        secTotalizerLocal,
                        secTotalizerTarget,
                        targetCurrency,
                        showLtStDetails,
                        generalNWFilter
                    )
                    // Records the closing security's realized gains before its totalizers are
                    // reset below.
                    if (showTxnDateRecon) {
                        secTotalizerLocal?.account?.let { acct ->
                            shownRealizedGains[acct] =
                                secTotalizerLocal!!.realizedGains to secTotalizerTarget!!.realizedGains
                        }
                    }

                    // Feeds the closing security into the lot and average breakdowns before the
                    // reset.
                    feedBasisTypeBreakdown(secTotalizerTarget, lotTotalTarget, avgTotalTarget)

                    secTotalizerLocal = null
                    secTotalizerTarget = null

                    // The account total row comes after the security total row, so each account's
                    // last security is closed first.
                    if (needAcctTotal) {
                        addInvestmentAcctTotalRow(
                            rpt,
                            acctTotalizerLocal,
                            acctTotalizerTarget,
                            targetCurrency,
                            showLtStDetails,
                            generalNWFilter
                        )

                        acctTotalizerLocal = null
                        acctTotalizerTarget = null
                    }
                }

                // we might not have a local total, if this is the first sale in this new account
                if (acctTotalizerLocal == null) {
                    acctTotalizerLocal = Totalizer(invstAcct.currencyType, invstAcct)
                }
                // we might not have a target total, if this is the first sale in this new account
                if (acctTotalizerTarget == null) {
                    // The account target total chains to the grand total; the security target
                    // chains to the account target; the security local chains to both account
                    // local and security target.
                    acctTotalizerTarget = Totalizer(targetCurrency, invstAcct).apply{
                        setChainedTotalizerTarget(grandTotalizerTarget)
                    }
                }
                // we might not have a target total, if this is the first sale in this new security
                if (secTotalizerTarget == null) {
                    secTotalizerTarget =
                        Totalizer(targetCurrency, secAcct).apply{
                            setChainedTotalizerTarget(acctTotalizerTarget)
                        }
                }

                // we might not have a local total, if this is the first sale in this new security
                if (secTotalizerLocal == null) {
                    secTotalizerLocal =
                        Totalizer(invstAcct.currencyType, secAcct).apply{
                            setChainedTotalizerLocal(acctTotalizerLocal)
                            setChainedTotalizerTarget(secTotalizerTarget)
                            // Gives the security local totalizer the whole set of open totalizers;
                            // listOfNotNull drops any null entries.
                            setAllTotalizers(
                                listOfNotNull(
                                    this,
                                    secTotalizerTarget,
                                    acctTotalizerLocal,
                                    acctTotalizerTarget,
                                    grandTotalizerTarget
                                )
                            )
                            // count a cost basis error once per security
                            if (costCalculationWithOptionalSynthetic.isCostBasisInvalid) incrementInvalidCount()
                        }
                }
                // add header rows when the account or security changes
                if (invstAcct != lastAcct) {
                    addAccountOrSecurityHeaderRow(
                        rpt,
                        invstAcct,
                        invstAcct.currencyType,
                        targetCurrency,
                        generalNWFilter
                    )
                    addAccountOrSecurityHeaderRow(
                        rpt,
                        secAcct,
                        invstAcct.currencyType,
                        targetCurrency,
                        generalNWFilter
                    )
                } else if (secAcct != lastSec) {
                    addAccountOrSecurityHeaderRow(
                        rpt,
                        secAcct,
                        invstAcct.currencyType,
                        targetCurrency,
                        generalNWFilter
                    )
                }

                // add the row for this gain
                addCapitalGainRow(
                    rpt,
                    secAcct,
                    gainInfo,
                    costCalculationWithOptionalSynthetic,
                    cleanCostCalculation,
                    remainingShares,
                    secTotalizerLocal!!,
                    acctTotalizerLocal!!.curr,
                    targetCurrency,
                    dateRange,
                    showAvgCostDblCatInfo,
                    showLtStDetails,
                    showSaleLotDetails,
                    useTaxDate,
                    generalNWFilter
                )
                // Updated only after a row is written, so filtered gains never change the
                // grouping.
                lastAcct = invstAcct
                lastSec = secAcct
            }
        }

        // totals for the last security and investment account
        if (secTotalizerLocal != null) {
            addSecurityTotalRow(
                rpt,
                secTotalizerLocal,
                secTotalizerTarget,
                targetCurrency,
                showLtStDetails,
                generalNWFilter
            )
        }
        if (showTxnDateRecon) {
            secTotalizerLocal?.account?.let { acct ->
                shownRealizedGains[acct] =
                    secTotalizerLocal!!.realizedGains to secTotalizerTarget!!.realizedGains
            }
        }
        feedBasisTypeBreakdown(secTotalizerTarget, lotTotalTarget, avgTotalTarget)

        if (acctTotalizerLocal != null) {
            addInvestmentAcctTotalRow(
                rpt,
                acctTotalizerLocal,
                acctTotalizerTarget,
                targetCurrency,
                showLtStDetails,
                generalNWFilter
            )
        }
        // Returns null with no data rows and no reconciliation, so settings are not saved.
        if (rpt.rowCount <= 0 && txnDateRecons.isEmpty()) return null

        addGrandTotalRow(
            rpt,
            grandTotalizerTarget,
            targetCurrency,
            showAvgCostDblCatInfo,
            showLtStDetails,
            lotTotalTarget,
            avgTotalTarget
        )
        // Reconciliation rows are added after the grand total, using the realized gains collected
        // as each security closed.
        if (showTxnDateRecon) addTxnDateReconciliationRows(
            rpt,
            txnDateRecons,
            shownRealizedGains,
            targetCurrency,
            generalNWFilter
        )
        // Checked again after the totals and reconciliation rows are added.
        if (rpt.rowCount <= 0) return null
        addGrandTotalWarningRows(rpt, grandTotalizerTarget, showAvgCostDblCatInfo, showLtStDetails)

        // describe cost basis errors on the error and notes columns
        if (grandTotalizerTarget.getCountInvalidCostBasis() != 0) {
            for (ct in listOf(
                ColumnID.cost_basis_error,
                ColumnID.notes,
                ColumnID.error
            )) {
                val col = rpt.getColumn(ct.name) ?: continue

                col.setDescription(
                    strings.note_cost_basis_errors_exist.replace(
                        "{num}",
                        grandTotalizerTarget.getCountInvalidCostBasis().toString()
                    )
                )
            }
        } else if (showLtStDetails) {
            rpt.getColumn(ColumnID.notes.name)?.setDescription(strings.note_lt_st_gains_allocation)
        } else if (showAvgCostDblCatInfo) {
            rpt.getColumn(ColumnID.notes.name)?.setDescription(strings.note_irs_dbl_cat_avg_cost)
        }
        // Settings are saved only when a report is actually returned.
        storeReportSettings(params, rpt)
        return rpt
    }

}
