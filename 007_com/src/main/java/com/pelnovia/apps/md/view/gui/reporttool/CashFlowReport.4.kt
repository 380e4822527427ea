/*
 * Builds an income-and-expense cash flow report as a Report2 table, with one balance column per
 * time interval and an optional total column. generate reads the option controls and records each
 * choice in a SyncRecord. It then picks the output currency and settles the date range, widening
 * it from transaction and sale dates when the range is open. Next it declares the columns and
 * scans every transaction into an account table under a lock on the transaction set. Finally it
 * emits the income section, the expense section, a net row and an optional realized-gains section,
 * and stores the settings with the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.TxnIterator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.Misc
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Alignment
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import java.util.LinkedHashMap
import javax.swing.JCheckBox
import javax.swing.JComboBox
import kotlin.math.max

/**
 * Report generator whose only shown entry point is generate; all per-run state lives in the
 * control fields below plus gainsCountColumns and today.
 */
@Suppress("MemberVisibilityCanBePrivate")
class CashFlowReport : ReportGenerator() {
    /**
     * Marker for "show each account in its own currency": generate compares the currency combo's
     * selection against it to set per_acct_totals_curr_opt. It is also the fallback when no
     * currency combo is present.
     */
    private val accountCurrencySelection = CurrencySelection(CurrencySelectionType.PER_ACCOUNT)

    /**
     * generate dereferences these controls with !!, so each must be assigned before a report is
     * generated. The exceptions are currencyChoice and totalsCurrencyChoice, which may stay null
     * and then fall back to per-account output and the base currency.
     */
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
    /**
     * Reset to 0 on each generate and incremented once per count column added, so it ends at 4
     * when realized gains are included and 0 otherwise.
     */
    private var gainsCountColumns = 0
    private var currencyChoice: JComboBox<CurrencySelection>? = null
    private var totalsCurrencyChoice: JComboBox<CurrencySelection>? = null
    private var currencyRevaluationChoice: JComboBox<CurrencyRevaluationOption>? = null
    /**
     * Refreshed at the start of each date calculation in generate and used to clamp auto-detected
     * and preset end dates.
     */
    private var today = 0

    /**
     * Column identifiers are used through .name as column IDs; balance is instead suffixed to an
     * interval's end date, giving IDs such as "<endDateInt>_balance" for each interval.
     */
    @Suppress("EnumEntryName")
    private enum class ColumnID {
        category, cost_basis_error, account_currency, row_output_currency, repeating_cols_start,
        balance, sales_count, gains_count, losses_count, error_count,
        total, is_parent_direct_value, multiplier, transfers, report_section, error,
        full_account_path, base_account, acct_type, parent_acct, depth,
        status, incl_networth, record_key
    }

    /**
     * Pair of amount arrays returned by computeTotalAmounts; generate reads only valuesTarget, the
     * amounts in the target currency.
     */
    private class HoldResult(val values: LongArray, val valuesTarget: LongArray)

    /**
     * Returns the filled Report2, or null when the settled start or end date fails validation or
     * start comes after end. Side effects: overwrites today and gainsCountColumns, and persists
     * the settings through storeReportSettings.
     */
    override fun generate(): Any? {
        /**
         * Collects the raw control states; storeReportSettings saves it with the report at the
         * end.
         */
        val config = SyncRecord()
        /**
         * Runs before any control is read, so the controls hold the loaded preferences when they
         * are queried below.
         */
        loadSettingsFromPreferences()
        val baseCurrency = book.currencies.baseType
        /**
         * A null combo or a null selection both resolve to per-account output.
         */
        val currencyOption = currencyChoice?.let { getCurrencySelection(it) } ?: accountCurrencySelection
        val outputAccountCurrency = (currencyOption == accountCurrencySelection)
        /**
         * In per-account mode, row amounts stay in account currencies and only totals use the
         * totals combo's currency. Otherwise everything uses the chosen currency. Either way, a
         * missing currency falls back to the book's base currency.
         */
        val targetCurrency = when {
            outputAccountCurrency -> {
                totalsCurrencyChoice?.let { getCurrencySelection(it)?.currVal } ?: baseCurrency
            }
            else -> {
                currencyOption.currVal ?: baseCurrency
            }
        }
        config.put("per_acct_totals_curr_opt", outputAccountCurrency)
        config.put("to_curr_id", targetCurrency.idString)

        val currencyRevaluationOption = getSelectedOption(currencyRevaluationChoice!!)
        config.put("curr_revaluation_opt", currencyRevaluationOption.methodID)

        val tax_related = taxRelatedBox!!.isSelected
        config.put("tax_related", tax_related)

        val useTaxDates = useTaxDateBox!!.isSelected
        config.put("use_tax_date", useTaxDates)

        val includeLiabilities = includeLiabilitiesBox!!.isSelected
        config.put("include_liabilities", includeLiabilities)

        val groupBy = intervalChoice!!.selectedInterval
        config.put("group_by", groupBy.configKey)

        val showTransfers = includeTransfersBox!!.isSelected
        config.put("show_xfers", showTransfers)

        /**
         * The config keeps the box as checked, but security activity only takes effect when
         * transfers are shown.
         */
        var showSecActivity = includeSecurityActivityBox!!.isSelected
        config.put("show_security_activity", showSecActivity)
        showSecActivity = showSecActivity && showTransfers

        /**
         * Realized gains are likewise stored as checked but dropped when security activity is in
         * effect. For example, with transfers, security activity and realized gains all checked,
         * no gains section is produced.
         */
        var incl_realized_gains = includeRealizedGainsBox!!.isSelected
        config.put("show_realized_gains", incl_realized_gains)
        incl_realized_gains = incl_realized_gains && !showSecActivity

        val showAllColumns = showAllColumnsCheckBox!!.isSelected
        config.put("show_all_columns", showAllColumns)

        val incl_cat_reclass = includeCategoryReclassificationsBox!!.isSelected
        config.put("show_cat_reclass", incl_cat_reclass)

        /**
         * Tags are persisted only while filtering is on, and the "tags" key is always removed.
         */
        val keywordFiltering = filterTagsBox!!.isSelected
        val tags = tagsField!!.selectedTags
        if (keywordFiltering) {
            config.put("tags2", tags)
        }
        config.remove("tags")

        var dateRange = dateRanger.dateRange
        /**
         * Stored before the auto-detection below, so the config keeps the chooser's range, not the
         * adjusted dates.
         */
        dateRanger.storeToParameters(config)

        /**
         * For tax-related reports the filter is derived from the account list through
         * buildCategoryFilter; otherwise the list's filter is used as is.
         */
        var categoryFilter: AccountFilter? = if (tax_related) accountList!!.accountFilter.buildCategoryFilter() else accountList!!.accountFilter
        config.put("accounts", GraphReportUtil.encodeAcctList(accountList))
        val sourceAccounts = sourceAcctSelector!!.accountFilter
        /**
         * "All accounts" is written as a flag and searched through buildSourceAccountFilter(null);
         * a specific selection is encoded into the config instead.
         */
        val srcAcctFilterResult = if (sourceAccounts.isAllAccounts) {
            config.put("all_accounts", true)
            buildSourceAccountFilter(null).acctSearch
        }
        else {
            config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts))
            sourceAccounts.acctSearch
        }

        today = DateUtil.getStrippedDateInt()
        var startDateInt = dateRange.startDateInt
        var endDateInt = dateRange.endDateInt

        /**
         * Gains are selected before date detection so their sale dates can widen the detected
         * range in includeSaleDates.
         */
        val realized_gains = if (incl_realized_gains) selectRealizedGains(book, srcAcctFilterResult, dateRange, useTaxDates) else emptyList()

        /**
         * Auto-detect applies to "All Dates", or to a custom range where either bound still equals
         * the default DateRange() bound, meaning it was left open.
         */
        val autoDetectMinMaxDates = dateRanger.allDatesSelected
                || (dateRanger.isCustomAsOfDatesSelected
                && (startDateInt == DateRange().startDateInt || endDateInt == DateRange().endDateInt))
        /**
         * Preset ranges: anything other than all as-of dates or custom as-of dates.
         */
        val autoRangeDates = !(dateRanger.isAllAsOfDatesSelected || dateRanger.isCustomAsOfDatesSelected)

        // adjust date range using min and max dates if "All Dates" is selected
        // or when a preset range ends after today's date

        if (autoDetectMinMaxDates || autoRangeDates && endDateInt > today) {
            // Finds the earliest and latest dates among transactions that pass the same filters
            // used in the main scan.
            val range = preScanTxnsMinMaxDates(book, useTaxDates, keywordFiltering, srcAcctFilterResult, tags, incl_cat_reclass, showSecActivity)
            // If includeSaleDates yields null, the chooser's range is kept, so no bound moves.
            val minMaxDatesDetected = includeSaleDates(range, realized_gains) ?: dateRange

            if (autoDetectMinMaxDates) {
                val detectedStartDate = minMaxDatesDetected.startDateInt
                val detectedEndDate = minMaxDatesDetected.endDateInt
                // Only open bounds are replaced. The end is pushed to at least today, so an
                // all-dates report runs through today even when the last transaction is older.
                if (dateRanger.allDatesSelected || startDateInt == DateRange().startDateInt)
                    startDateInt = detectedStartDate
                if (dateRanger.allDatesSelected || endDateInt == DateRange().endDateInt)
                    endDateInt = max(detectedEndDate, today)
            }
            else {
                // process preset dates
                val maxTxnDate = minMaxDatesDetected.endDateInt
                // Trims a preset range that has not ended yet. When today falls inside the range
                // and the last matching transaction precedes the range end, the end becomes the
                // later of that transaction date and today, so no empty future intervals appear.
                if (startDateInt <= today && today < endDateInt && maxTxnDate < endDateInt)
                    endDateInt = max(maxTxnDate, today)
            }
        }

        // sanity check the date range to ensure that it's valid
        if (DateUtil.getValidYYYYMMDD(startDateInt) == null || DateUtil.getValidYYYYMMDD(endDateInt) == null || startDateInt > endDateInt) {
            // Logs and returns null rather than throwing, so the caller gets no report.
            AppDebug.ALL.log("LOGIC ERROR: Invalid date detected - start: $startDateInt - end: $endDateInt")
            return null
        }
        /**
         * Read before dateRange is replaced, because the rebuilt range is created from two plain
         * ints.
         */
        val hasAllDateRangeSelected = dateRange.allDates
        dateRange = DateRange(startDateInt, endDateInt)

        /**
         * Splits the settled range into one range per groupBy interval; each becomes a balance
         * column and a colIndex target.
         */
        val dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, groupBy)

        val numIntervals = dateRanges.size
        /**
         * A total column adds information only when there are at least two intervals.
         */
        val hasTotalColumn = numIntervals > 1

        //
        // Create report
        //
        val rpt = Report2()
        /**
         * For "All Dates" the subtitle also shows the detected range in brackets.
         */
        val subTitleStr = if (hasAllDateRangeSelected)
            strings.all_dates + " (" + formatRangeStr(dateRange) + ")"
        else
            dateRange.format(_dateFormat)
        val selCurrRevalueOptStr = currencyRevaluationOption.run { strings.currency_revaluation_option.labelify + "'$label'" }
        rpt.exportInfo["DATE_RANGE"] = subTitleStr
        /**
         * Export flag telling consumers that amounts are already in the book's base currency.
         */
        if (targetCurrency == book.currencies.baseType)
            rpt.exportInfo["BASE_CURRENCY"] = "true"
        rpt.setTitle(name)
        rpt.setSubTitle(subTitleStr)
        /**
         * Outside export mode, blank columns are dropped from view; export keeps every column.
         */
        rpt.setHideBlankColumns(!isDataExportMode)
        rpt.addColumn(ColumnID.category.name)
            .title(strings.table_column_account)
            .hidden(false)
            .hideIfBlank(false)
            .defaultAlignment(Alignment.LEFT)
        if (incl_realized_gains) {
            rpt.addColumn(ColumnID.cost_basis_error.name)
                .title("")
                .defaultAlignment(Alignment.CENTER)
                .hidden(isDataExportMode)
                .hideIfBlank(true)
        }
        rpt.addColumn(ColumnID.account_currency.name)
            .title(strings.account_currency)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.row_output_currency.name)
            .title(strings.report_currency)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        /**
         * Hidden marker column placed right before the per-interval balance columns.
         */
        rpt.addColumn(ColumnID.repeating_cols_start.name)
            .hidden(true)
            .hideIfBlank(false)
        /**
         * Title and description swap between modes: export shows the plain range string and keeps
         * the localized title as description, and screen display does the reverse.
         */
        for (grIntervalRange in dateRanges) {
            val normalTitle = grIntervalRange.toTitleString(_locale)
            val exportTitle = grIntervalRange.toString()
            rpt.addColumn(grIntervalRange.endDateInt.toString() + "_" + ColumnID.balance.name)
                .title(if (isDataExportMode) exportTitle else normalTitle)
                .description(if (isDataExportMode) normalTitle else exportTitle)
                .hidden(false)
                .hideIfBlank(false)
                .defaultAlignment(Alignment.RIGHT)
        }
        gainsCountColumns = 0
        if (incl_realized_gains) {
            // Four count columns, prefixed with "#", visible on screen only when "show all
            // columns" is on and blank-hidden otherwise.
            for ((colId, label) in listOf(ColumnID.sales_count to strings.table_column_sales,
                ColumnID.gains_count to strings.table_column_gains,
                ColumnID.losses_count to strings.table_column_losses,
                ColumnID.error_count to strings.error)) {
                rpt.addColumn(colId.name)
                    .title("#$label")
                    .hidden(!isDataExportMode && !showAllColumns)
                    .hideIfBlank(true)
                    .defaultAlignment(Alignment.RIGHT)
                gainsCountColumns++
            }
        }
        /**
         * The total column is always declared but hidden when there is a single interval.
         */
        rpt.addColumn(ColumnID.total.name).apply {
            fun titleStr(dates: DateRange): String {
                return strings.total.labelify + formatRangeStr(dates)
            }
            // Spans the first interval's start to the last interval's end, which is the settled
            // range.
            val totalDateRange = DateRange(dateRanges.first().startDateInt, dateRanges.last().endDateInt)
            val normalTitle = strings.total
            val exportTitle = titleStr(totalDateRange)

            title(if (isDataExportMode) exportTitle else normalTitle)
                .description(if (isDataExportMode) normalTitle else exportTitle)
                .hidden(!hasTotalColumn)
                .hideIfBlank(false)
                .defaultAlignment(Alignment.RIGHT)
        }

        // hidden columns
        rpt.addColumn(ColumnID.is_parent_direct_value.name).title(ColumnID.is_parent_direct_value.name)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.multiplier.name).title(strings.multiplier)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.transfers.name).title(strings.report_transfers)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.report_section.name).title(strings.report_section)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.acct_type.name).title(strings.account_type)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        if (incl_realized_gains)
            rpt.addColumn(ColumnID.error.name).title(strings.error)
                .hidden(!isDataExportMode)
                .hideIfBlank(false)
        rpt.addColumn(ColumnID.full_account_path.name).title(strings.full_account_path)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.base_account.name).title(strings.acct_type0)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.parent_acct.name).title(strings.parent_acct)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.depth.name).title(strings.depth)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.status.name).title(strings.status)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.incl_networth.name).title(strings.net_worth)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.record_key.name).title(strings.export_record_key)
            .description(strings.xprt_key)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)

        /**
         * Pinning keeps the account name and total in view while interval columns scroll; with one
         * interval there is no total to pin.
         */
        if (!isDataExportMode && hasTotalColumn) {
            rpt.leftPinnedColumnID = ColumnID.category.name
            rpt.rightPinnedColumnID = ColumnID.total.name
        }

        val generalNWFilter = NetWorthCalculator(book, targetCurrency).accountFilter

        // calculate total number of columns
        val numericColumnCount = if (hasTotalColumn) numIntervals + 1 else numIntervals
        /**
         * Insertion-ordered table filled by addTxnToAcctData and read by every computeTotalAmounts
         * call below.
         */
        val accountTable: MutableMap<Any, Any> = LinkedHashMap()
        /**
         * Iteration holds the transaction set's monitor so the set is read under one lock for the
         * whole scan.
         */
        synchronized(book.transactionSet) {
            val txnItr = TxnIterator(book.transactionSet)
            while (txnItr.hasNext()) {
                val txn = txnItr.next()
                // Transactions are placed by tax date or by posting date, matching the date basis
                // used in detection.
                val dateInt = if (useTaxDates) txn.taxDateInt else txn.dateInt
                if (!dateRange.containsInt(dateInt))
                    continue
                // Every date inside dateRange should map to an interval; a negative index throws
                // IllegalStateException through error() and aborts the report.
                val colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, dateInt)
                if (colIndex < 0) {
                    error("IncomeExpensesReport - Logic error: colIndex not found for dateInt: $dateInt in dateRanges: ${dateRanges.contentToString()}")
                }
                if (!txn.shouldIncludeTransaction(keywordFiltering, srcAcctFilterResult, tags, incl_cat_reclass, showSecActivity))
                    continue
                // Marks a transaction as a transfer only when transfers are shown, so otherwise
                // its amounts land in the non-transfer rows.
                val txnIsSecurityXfer = showTransfers && txn.isTransferTxn(srcAcctFilterResult, categoryFilter)
                addTxnToAcctData(txn, accountTable, colIndex, numIntervals, hasTotalColumn,
                    txnIsSecurityXfer, currencyRevaluationOption, targetCurrency)
            }
        }

        /**
         * Reused buffer for the income, expense and net rows; each loop overwrites every slot
         * before its row is added.
         */
        val totalAmounts = LongArray(numericColumnCount) { 0 }

        //
        // Populate the report data columns
        //

        var headerLabel = strings.report_income
        addIncExpSectionHeader(rpt, headerLabel, null, IncExpType.income, false, targetCurrency)
        addSepRow(rpt)

        //
        // Income
        //
        val incomeTypes = listOf(Account.AccountType.INCOME)
        // Income w/o transfers
        var resultArr = computeTotalAmounts(rpt, book.rootAccount, targetCurrency, targetCurrency, accountTable,
            categoryFilter, incomeTypes, numIntervals, hasTotalColumn, false, dateRanges,
            IncExpType.income, outputAccountCurrency, currencyRevaluationOption, generalNWFilter)
        /**
         * Holds the returned array itself, so adding transfers below mutates it in place.
         */
        var incomeTotalArr = resultArr.valuesTarget
        // Income transfers
        if (showTransfers) {
            // A separator and an empty header row are reserved before the transfer rows are
            // computed, so the header sits above them. They are filled or removed once the
            // transfer sums are known.
            val xferHeaderSepRow: ReportRow? = addSepRow(rpt)
            val xferHeaderRow = rpt.addRow()

            resultArr = computeTotalAmounts(rpt, book.rootAccount, targetCurrency, targetCurrency, accountTable,
                categoryFilter, incomeTypes, numIntervals, hasTotalColumn, true, dateRanges, IncExpType.income,
                outputAccountCurrency, currencyRevaluationOption, generalNWFilter)
            val incomeXferArr = resultArr.valuesTarget

            if (!Misc.isZero(incomeXferArr, incomeXferArr.size)) {
                addIncExpSectionHeader(rpt, headerLabel.labelify + IncExpType.income.transferStr(strings, true),
                    xferHeaderRow, IncExpType.income, true, targetCurrency)
                for (n in incomeXferArr.indices) {
                    incomeTotalArr[n] += incomeXferArr[n]
                }
                // In export mode with totals skipped, the heading row is removed although the
                // transfer rows stay.
                if (isDataExportMode && shouldSkipTotalsWhenDataExport())
                    rpt.removeRow(xferHeaderRow)
            }
            else {
                if (xferHeaderSepRow != null)
                    rpt.removeRow(xferHeaderSepRow)
                rpt.removeRow(xferHeaderRow)
            }
        }

        // add Income summation row
        for (i in 0 until numericColumnCount) {
            // The income total row shows negated sums. For example, an income sum of -500 is shown
            // as 500.
            totalAmounts[i] = -incomeTotalArr[i]
        }
        addSepRow(rpt)
        addIncExpSectionTotal(rpt, headerLabel + strings.report_total_suffix, totalAmounts, IncExpType.income, dateRanges, targetCurrency)

        //
        // Expenses
        //
        headerLabel = strings.report_expenses
        addIncExpSectionHeader(rpt, headerLabel, null, IncExpType.expense, false, targetCurrency)
        addSepRow(rpt)
        // Expense w/o transfers
        val expenseTypes = mutableListOf(Account.AccountType.EXPENSE)
        /**
         * With liabilities included, loan and liability accounts are summed in the expense section
         * alongside expense accounts.
         */
        if (includeLiabilities) {
            expenseTypes += listOf(Account.AccountType.LOAN, Account.AccountType.LIABILITY)
        }

        resultArr = computeTotalAmounts(rpt, book.rootAccount, targetCurrency, targetCurrency, accountTable,
            categoryFilter, expenseTypes, numIntervals, hasTotalColumn, false, dateRanges,
            IncExpType.expense, outputAccountCurrency, currencyRevaluationOption, generalNWFilter)
        var expenseTotalArr = resultArr.valuesTarget

        // Expense transfers
        if (showTransfers) {
            val xferHeaderSepRow: ReportRow? = addSepRow(rpt)
            val xferHeaderRow = rpt.addRow()
            resultArr = computeTotalAmounts(rpt, book.rootAccount, targetCurrency, targetCurrency, accountTable,
                categoryFilter, expenseTypes, numIntervals, hasTotalColumn, true,
                dateRanges, IncExpType.expense, outputAccountCurrency, currencyRevaluationOption, generalNWFilter)
            val expenseXferArr = resultArr.valuesTarget

            if (!Misc.isZero(expenseXferArr, expenseXferArr.size)) {
                addIncExpSectionHeader(rpt, headerLabel.labelify + IncExpType.expense.transferStr(strings, true),
                    xferHeaderRow, IncExpType.expense, true, targetCurrency)
                for (n in expenseXferArr.indices) {
                    expenseTotalArr[n] += expenseXferArr[n]
                }
                if (isDataExportMode && shouldSkipTotalsWhenDataExport())
                    rpt.removeRow(xferHeaderRow)
            }
            else {
                if (xferHeaderSepRow != null)
                    rpt.removeRow(xferHeaderSepRow)
                rpt.removeRow(xferHeaderRow)
            }
        }

        // add Expense summation row
        for (i in 0 until numericColumnCount) {
            // Expense sums are copied without negation, unlike income.
            totalAmounts[i] = expenseTotalArr[i]
        }
        addSepRow(rpt)
        addIncExpSectionTotal(rpt, headerLabel + strings.report_total_suffix, totalAmounts, IncExpType.expense, dateRanges, targetCurrency)

        // add Net Income / Loss summation row
        for (i in 0 until numericColumnCount) {
            // Net equals negated income minus expense. For example, income sums of -500 and
            // expense sums of 300 give a net of 200.
            totalAmounts[i] = -incomeTotalArr[i] - expenseTotalArr[i]
        }
        addSepRow(rpt)

        if (rpt.rowCount <= 0) {
            return null
        }

        /**
         * Adds the net row built just above from totalAmounts.
         */
        addGrandTotalRow(rpt, totalAmounts, dateRanges, targetCurrency)

        //
        // Add realized gain/loss section
        if (incl_realized_gains) {
            // The tax-date warning is suppressed when results are narrowed by tags, tax-related
            // categories or a partial account list.
            val hideTaxDateWarning = (keywordFiltering && tags.isNotEmpty())
                    || tax_related
                    || !accountList!!.accountFilter.isAllAccounts
            addRealizedGainsSection(rpt, realized_gains, dateRange, dateRanges,
                hasTotalColumn, outputAccountCurrency, currencyRevaluationOption, targetCurrency,
                generalNWFilter, hideTaxDateWarning)
        }
        /**
         * Post-report messages receive the labelled currency revaluation option chosen for this
         * run.
         */
        addPostReportMessages(rpt, selCurrRevalueOptStr)
        /**
         * Persists the collected config alongside the finished report before returning it.
         */
        storeReportSettings(config, rpt)
        return rpt
    }

}
