/*
 * Builds rows of the cash flow report: detail, header and subtotal rows for income/expense
 * categories and accounts, plus the whole realized capital gains section with its headers, totals
 * and notes. The category/account row builders share one recipe: pick the output currency, scale
 * each interval amount by the export multiplier, append one cell per interval (plus an optional
 * total), and check that each cell landed in the expected column before filling the shared row
 * tail and status styling. The gains section groups security sales by their parent investment
 * account and places each sale in an interval column and, optionally, in a total column. It
 * converts gains to the target currency at either the transaction date or a bucket date, then
 * rolls the amounts up from security to investment account to section. Headers, totals and notes
 * are dropped when shouldSkipTotalsWhenDataExport() or isDataExportMode says so.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil

// This file shows one part of the CashFlowReport class. This part builds the category,
// account and realized-gains rows of the cash flow report and their totals and notes.
// Listed members used here, declared in other parts:
//   private fun addFormattingUnderlineRow(rpt: Report2): ReportRow
//   private fun ReportRow.addReportRowTail(recordKey: RecordKey, account: Account?, generalNWFilter: AcctFilter?, strings: MDStrings, accountType: Account.AccountType?, parentID: String?, isTotal: String?, isOther: String?, taxStatus: String?, entityStr: String?)
//   private fun addStatusColorAndDescriptionToCells(excludeNW: Boolean, isInactive: Boolean, isTotal: Boolean, cell: ReportCell, cell1: ReportCell?, cell2: ReportCell?)
//   private fun Report2.addSepRow(): ReportRow
//   private fun CurrencyType.getCurrencyIDStr(): String
//   private fun CurrencyType.formatValue(value: Long, fancy: Boolean): String
//   private fun fxDateForBucket(bucketEndDate: Int, reportEndDate: Int, currencyRevaluationOption: Companion.CurrencyRevaluationOption): Int
//   private fun fxDateForTotalColumn(reportEndDate: Int, currencyRevaluationOption: Companion.CurrencyRevaluationOption): Int
//   private fun shouldSkipTotalsWhenDataExport(): Boolean
//   private fun addRealizedGainsSectionAcctLabel(acct: Account): String
//   private fun addRealizedGainsSectionWarn(rpt: Report2, text: String): ReportRow
//   public class Companion
//   public enum class IncExpType
//   public enum class CurrencyRevaluationOption
//   public class RealizedSale
//   public class SaleCounts
//   public class SecurityGains
//   public enum class RecordKey
//   addRealizedGainsRow
class CashFlowReport : ReportGenerator() {
    /**
     * Passed as the sixth addCell argument only for the cell at index dateRanges.size, which is
     * the total column; every interval cell gets 0 there instead.
     */
    private var gainsCountColumns = 0

    /**
     * Adds a bold subtotal row for a category or account, built the same way as addCatAcctRow but
     * tagged with RecordKey.IEAST and given subtotal styling. The value arrays must hold one entry
     * per interval, optionally followed by one total entry, because each index is mapped back to a
     * column ID.
     */
    private fun addCatAcctSubtotalRow(
        rpt: Report2,
        catAcctStr: String,
        catAcct: Account,
        acctCurrValues: LongArray,
        targCurrValues: LongArray,
        incExpType: IncExpType,
        isTransfer: Boolean,
        dateRanges: Array<GraphInterval>,
        acctCurr: CurrencyType,
        targetCurrency: CurrencyType,
        outputAccountCurrency: Boolean,
        generalNWFilter: AcctFilter
    ) {
        // Subtotal rows are never produced in data export mode, so nothing below runs during an
        // export.
        if (isDataExportMode) {
            // we do not want totals rows
            return
        }

        val isCat = catAcct.accountType.isCategory
        val isInactive = catAcct.accountOrParentIsInactive

        // If the account we are inspecting does not match the filter users
        // applied to the main net worth (not just the filter we use here) then
        // we choose to report that.
        val usuallyExcludeNW = if (isCat) {
            // Categories are never flagged as excluded from net worth; only real accounts are
            // checked against the general filter.
            false
        } else {
            catAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(catAcct)
        }

        val row = rpt.addRow()

        row.getCell("category")?.text(catAcctStr)?.description(res.getAccountType(incExpType.accountType))

        row.getCell("account_currency")?.text(acctCurr.getCurrencyIDStr())?.reference(acctCurr)

        // The if yields null when account currency is not wanted, so the elvis falls back to the
        // target currency. For example, outputAccountCurrency=false with an EUR account and USD
        // target gives USD.
        val rowOutputCurr = (if (outputAccountCurrency) acctCurr else null) ?: targetCurrency

        row.getCell("row_output_currency")?.text(rowOutputCurr.getCurrencyIDStr())?.reference(rowOutputCurr)

        // The amount array must match the currency chosen just above, so the formatted text and
        // the currency cell agree.
        val values = if (outputAccountCurrency) acctCurrValues else targCurrValues

        row.getCell("repeating_cols_start")

        // The same multiplier scales every amount below and is written to the multiplier cell, so
        // the stored text and the multiplier stay consistent.
        val mult = incExpType.exportMultiplier(isDataExportMode)

        values.withIndex().forEach { (index, amt) ->
            val outputAmt = amt * mult
            val amtStr = rowOutputCurr.formatValue(outputAmt, true)
            // addCell appends the next cell in order, so the cell for index i is expected to fall
            // in the i-th repeating column.
            val c = row.addCell(
                amtStr,
                null, null, null, null,
                (if (index == dateRanges.size) gainsCountColumns else 0),
                null, null,
            )

            // With 3 intervals the values have indices 0..3. Index 3 maps to "total", and index 0
            // maps to the first interval's endDateInt followed by "_balance".
            val asOfDateColStr = if (index == dateRanges.size) {
                "total"
            } else {
                dateRanges[index].endDateInt.toString() + "_balance"
            }
            // Fails with IllegalStateException when the appended cell's column differs from the
            // derived ID, which catches a mismatch between the values array and the report's
            // column layout.
            check(c.column.columnID == asOfDateColStr) {
                "addCatAcctSubtotalRow::addCell() - LOGIC ERROR: columnID: '${c.column.columnID}' != derived column ID: '$asOfDateColStr'"
            }

            if (!isDataExportMode) {
                // Colouring uses the multiplied amount, so the colour follows the sign that is
                // actually displayed.
                c.colorForAmount(outputAmt)
                c.totalSubtotal()
            }
        }

        row.getCell("multiplier")?.text(mult.toString())

        val recordKey = (RecordKey.IEAST)
        // Nulls fill parentID, isTotal, isOther and taxStatus, and the last argument carries the
        // income/expense transfer text.
        row.addReportRowTail(
            recordKey,
            catAcct,
            generalNWFilter,
            strings,
            incExpType.accountType,
            null,
            null,
            null,
            null,
            incExpType.transferStr(strings, isTransfer)
        )

        if (!isDataExportMode) {
            row.getCell("category")?.apply {
                addStatusColorAndDescriptionToCells(
                    usuallyExcludeNW,
                    isInactive,
                    false,
                    this,
                    null,
                    null
                )
            }
            row.defaultStyle = CellStyle.Style.BOLD
        }

        // Ties the whole row to the category or account, so cells without their own reference
        // point to it.
        row.defaultReference = catAcct
    }

    /**
     * Fills either a new row or the given rowRef with one category or account's amounts. The row
     * is tagged IEH for headers and IER otherwise. It returns the row, or null when a header row
     * is suppressed during export.
     */
    private fun addCatAcctRow(
        rpt: Report2,
        rowRef: ReportRow?,
        catAcctStr: String,
        catAcct: Account,
        acctCurrValues: LongArray,
        targCurrValues: LongArray,
        incExpType: IncExpType,
        isTransfer: Boolean,
        isOther: Boolean,
        isHeader: Boolean,
        dateRanges: Array<GraphInterval>,
        acctCurr: CurrencyType,
        targetCurrency: CurrencyType,
        outputAccountCurrency: Boolean,
        generalNWFilter: AcctFilter
    ): ReportRow? {
        // Only header rows are suppressed here; ordinary detail rows are always written, even in
        // export.
        if (isHeader && shouldSkipTotalsWhenDataExport()) {
            return null
        }

        val isCat = catAcct.accountType.isCategory
        val isInactive = catAcct.accountOrParentIsInactive

        // If the account we are inspecting does not match the filter users
        // applied to the main net worth (not just the filter we use here) then
        // we choose to report that.
        val usuallyExcludeNW = if (isCat) {
            false
        } else {
            catAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(catAcct)
        }

        // A supplied row is reused as is, so its cells are filled in place instead of appending a
        // new row.
        val row = rowRef ?: rpt.addRow()

        row.getCell("category")?.apply { text(catAcctStr)?.description(res.getAccountType(incExpType.accountType)) }

        row.getCell("account_currency")?.apply { text(acctCurr.getCurrencyIDStr())?.reference(acctCurr) }

        val rowOutputCurr = (if (outputAccountCurrency) acctCurr else null) ?: targetCurrency

        row.getCell("row_output_currency")?.apply { text(rowOutputCurr.getCurrencyIDStr())?.reference(rowOutputCurr) }

        val values = if (outputAccountCurrency) acctCurrValues else targCurrValues

        row.getCell("repeating_cols_start")

        val mult = incExpType.exportMultiplier(isDataExportMode)

        values.withIndex().forEach { (index, amt) ->
            val outputAmt = amt * mult

            // Header rows leave zero amounts blank, while detail rows show a formatted zero. For
            // example, a header with amt=0 gets "", and a detail row with amt=0 gets the
            // currency's zero text.
            val amtStr = if (amt == 0L && isHeader) "" else rowOutputCurr.formatValue(outputAmt, true)
            val c = row.addCell(
                amtStr,
                null, null, null, null,
                (if (index == dateRanges.size) gainsCountColumns else 0),
                null, null,
            )

            val asOfDateColStr = if (index == dateRanges.size) "total" else dateRanges[index].endDateInt.toString() + "_balance"
            check(c.column.columnID == asOfDateColStr) {
                "addCatAcctRow::addCell() - LOGIC ERROR: columnID: '${c.column.columnID}' != derived column ID: '$asOfDateColStr'"
            }

            if (!isDataExportMode) {
                // Detail rows only get amount colouring, with none of the subtotal styling applied
                // to subtotal rows.
                c.colorForAmount(outputAmt)
            }
        }

        // Marks rows whose amount is the parent's own direct value with the localized "yes"; other
        // rows get null text.
        row.getCell("is_parent_direct_value")?.text(if (isOther) strings.yes else null)

        row.getCell("multiplier")?.text(mult.toString())

        row.addReportRowTail(
            if (isHeader) RecordKey.IEH else RecordKey.IER,
            catAcct,
            generalNWFilter,
            strings,
            incExpType.accountType,
            null,
            null,
            null,
            null,
            incExpType.transferStr(strings, isTransfer)
        )

        if (!isDataExportMode) {
            row.getCell("category")?.apply {
                addStatusColorAndDescriptionToCells(
                    usuallyExcludeNW,
                    isInactive,
                    false,
                    this,
                    null,
                    null
                )
            }
        }

        row.defaultReference = catAcct
        // Returned so callers can keep working with the same row.
        return row
    }

    // If totalColumn is true, one extra column holds the totals across all intervals.
    private fun addRealizedGainsSection(
        rpt: Report2,
        realizedGains: List<SecurityGains>,
        dateRange: DateRange,
        dateRanges: Array<GraphInterval>,
        totalColumn: Boolean,
        outputAccountCurrency: Boolean,
        currencyRevaluationOption: CurrencyRevaluationOption,
        targetCurrency: CurrencyType,
        generalNWFilter: AcctFilter?,
        filtersIgnored: Boolean
    ) {
        // Chooses between converting each sale at its own transaction date and converting it at a
        // date derived from the interval or report end.
        val convertToTxnDate = (currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date)

        // When converting at transaction dates, the account totals are output in the target currency.
        val effectiveOutputAcctCurr = if (convertToTxnDate) {
            // Only the investment-account total row uses this value; per-security rows still
            // receive outputAccountCurrency unchanged.
            false
        } else {
            outputAccountCurrency
        }

        val numIntervals = dateRanges.size
        // With 4 intervals and totalColumn true this gives 5 columns, and index 4 holds the total
        // across all intervals.
        val numericColumnCount = if (totalColumn) {
            numIntervals + 1
        } else {
            numIntervals
        }
        // dateRanges must not be empty, since last() throws on an empty array.
        val reportEndDate = dateRanges.last().endDateInt
        // Holds target-currency amounts only, because investment accounts in the section can use
        // different currencies.
        val sectionTotals = LongArray(numericColumnCount)
        var sectionCounts = SaleCounts()
        // Counts securities, not sales, with an invalid cost basis; the result drives the section
        // total's flag and the cost basis note.
        val invalidCostBasisCount = realizedGains.count { it.isCostBasisInvalid() }

        // The section header row has no account, so it shows no account currency and gets no
        // default reference.
        addRealizedGainsHeaderRow(rpt, strings.report_capital_gains, null, null, targetCurrency, null)
        rpt.addSepRow()

        // Every security account must have a parent account, since !! throws otherwise. Sorting by
        // full account name fixes the output order of investment accounts.
        realizedGains
            .groupBy { it.secAcct.parentAccount!! }
            .entries
            .sortedBy { it.key.fullAccountName }
            .forEach { (investAcct, securities) ->
                val investCurr = investAcct.currencyType
                // Per-investment-account accumulators: the first array is in the account's own
                // currency, the second in the target currency.
                val investAmts = LongArray(numericColumnCount)
                val investAmtsTarget = LongArray(numericColumnCount)
                var investCounts = SaleCounts()

                addRealizedGainsHeaderRow(
                    rpt = rpt,
                    label = addRealizedGainsSectionAcctLabel(investAcct),
                    acct = investAcct,
                    acctCurr = investCurr,
                    targetCurrency = targetCurrency,
                    generalNWFilter = generalNWFilter
                )

                // Securities within an investment account are listed in account-name order.
                securities.sortedBy { it.secAcct.accountName }.forEach { security ->
                    val amts = LongArray(numericColumnCount)
                    val amtsTarget = LongArray(numericColumnCount)

                    // Sales dated outside the report range are skipped before any column lookup.
                    security.sales.forEach sales@{ sale ->
                        if (!dateRange.containsInt(sale.reportDate)) return@sales
                        val colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, sale.reportDate)

                        val txnDate = sale.txn.dateInt

                        // The raw gain is summed in the investment account's currency, while the
                        // target-currency array receives the converted gain.
                        amts[colIndex] += sale.gain
                        amtsTarget[colIndex] += sale.gainIn(
                            currentCurrency = investCurr,
                            targetCurrency = targetCurrency,
                            reportDate = (if (convertToTxnDate) {
                                txnDate
                            } else {
                                // Without transaction-date conversion, each bucket converts at a
                                // date derived from its own interval end and the report end.
                                fxDateForBucket(
                                    bucketEndDate = dateRanges[colIndex].endDateInt,
                                    reportEndDate = reportEndDate,
                                    currencyRevaluationOption = currencyRevaluationOption
                                )
                            }),
                        )

                        // The total column adds the same sale again, converted at the date given
                        // by fxDateForTotalColumn. Its target amount can therefore differ from the
                        // sum of the interval target amounts when rates change.
                        if (totalColumn) {
                            amts[numIntervals] += sale.gain
                            amtsTarget[numIntervals] += sale.gainIn(
                                currentCurrency = investCurr,
                                targetCurrency = targetCurrency,
                                reportDate = (if (convertToTxnDate) {
                                    txnDate
                                } else {
                                    fxDateForTotalColumn(reportEndDate, currencyRevaluationOption)
                                }),
                            )
                        }
                    }

                    // Sale counts are taken over the whole report range, not per interval.
                    val counts = security.counts(dateRange)

                    addRealizedGainsRow(
                        rpt = rpt,
                        label = addRealizedGainsSectionAcctLabel(security.secAcct),
                        acct = security.secAcct,
                        recordKey = RecordKey.IEGR,
                        amounts = amts,
                        amountsTarget = amtsTarget,
                        dateRanges = dateRanges,
                        acctCurr = investCurr,
                        targetCurrency = targetCurrency,
                        outputAccountCurrency = outputAccountCurrency,
                        generalNWFilter = generalNWFilter,
                        invalidCostBasis = security.isCostBasisInvalid(),
                        totalSaleCounts = counts
                    )

                    // Rolls this security's amounts into both investment-account arrays, column by
                    // column, including the total column.
                    for (i in 0..<numericColumnCount) {
                        investAmts[i] += amts[i]
                        investAmtsTarget[i] += amtsTarget[i]
                    }

                    // plus returns the combined counts, which are reassigned to the accumulator.
                    investCounts = investCounts.plus(counts)
                }

                // The localized total suffix is appended to the label only outside export mode.
                if (!shouldSkipTotalsWhenDataExport()) {
                    addRealizedGainsRow(
                        rpt = rpt,
                        label = addRealizedGainsSectionAcctLabel(investAcct) + if (!isDataExportMode) strings.report_total_suffix else "",
                        acct = investAcct,
                        recordKey = RecordKey.IEGIST,
                        amounts = investAmts,
                        amountsTarget = investAmtsTarget,
                        dateRanges = dateRanges,
                        acctCurr = investCurr,
                        targetCurrency = targetCurrency,
                        outputAccountCurrency = effectiveOutputAcctCurr,
                        generalNWFilter = generalNWFilter,
                        invalidCostBasis = securities.any { it.isCostBasisInvalid() },
                        totalSaleCounts = investCounts
                    )
                }

                // Only target-currency amounts reach the section totals, so accounts in different
                // currencies can be summed.
                for (i in 0..<numericColumnCount) {
                    sectionTotals[i] += investAmtsTarget[i]
                }

                sectionCounts = sectionCounts.plus(investCounts)
            }

        // In this export case the separator, section total, underline and notes are all omitted.
        if (shouldSkipTotalsWhenDataExport()) {
            return
        }

        // now output the entire section totals
        rpt.addSepRow()

        // Both amount arrays are sectionTotals and the currency is the target currency, so the row
        // shows the same target-currency figures whatever the output setting. The invalid flag is
        // set if any security in the section has an invalid cost basis.
        addRealizedGainsRow(
            rpt = rpt,
            label = strings.report_capital_gains + strings.report_total_suffix,
            acct = null,
            recordKey = RecordKey.IEGST,
            amounts = sectionTotals,
            amountsTarget = sectionTotals,
            dateRanges = dateRanges,
            acctCurr = targetCurrency,
            targetCurrency = targetCurrency,
            outputAccountCurrency = false,
            generalNWFilter = null,
            invalidCostBasis = invalidCostBasisCount != 0,
            totalSaleCounts = sectionCounts
        )

        addFormattingUnderlineRow(rpt)

        if (!isDataExportMode) {
            // The net-of-fees note appears only when the section holds at least one security.
            if (realizedGains.isNotEmpty()) {
                addRealizedGainsSectionWarn(rpt, strings.note_gains_net_of_fees)
            }

            if (filtersIgnored) {
                addRealizedGainsSectionWarn(rpt, strings.note_gains_filters_ignored)
            }

            // The {num} placeholder is replaced with the count; for example, 3 invalid securities
            // produce "3" in the note.
            if (invalidCostBasisCount != 0) {
                addRealizedGainsSectionWarn(
                    rpt = rpt,
                    text = strings.note_cost_basis_errors_exist.replace("{num}", "$invalidCostBasisCount", false)
                )
            }
        }
    }

    // acct being null means the section header row
    private fun addRealizedGainsHeaderRow(
        rpt: Report2,
        label: String,
        acct: Account?,
        acctCurr: CurrencyType?,
        targetCurrency: CurrencyType,
        generalNWFilter: AcctFilter?
    ) {
        // Header rows, both for the section and for each investment account, are dropped whenever
        // totals are skipped for export.
        if (shouldSkipTotalsWhenDataExport()) {
            return // we do not want the header row when we are exporting data
        }

        val row = rpt.addRow()

        row.getCell("category")?.text(label)
        // The account currency cell is filled only when a currency is given, which leaves it empty
        // on the section header.
        acctCurr?.apply { row.getCell("account_currency")?.text(getCurrencyIDStr())?.reference(acctCurr) }

        row.getCell("row_output_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
        // Header rows carry a fixed multiplier of "1", since they hold no amounts to scale.
        row.getCell("multiplier")?.text("1")

        // Tagged IEGSH, with the capital gains label passed as the tax status and no account type.
        row.addReportRowTail(
            recordKey = RecordKey.IEGSH,
            account = acct,
            generalNWFilter = generalNWFilter,
            strings = strings,
            accountType = null,
            taxStatus = strings.report_capital_gains
        )

        if (!isDataExportMode) {
            row.setDefaultStyle(CellStyle.Style.BOLD)

            // Only investment-account headers get a default reference; the section header has no
            // account to point to.
            acct?.apply { row.setDefaultReference(this) }
        }
    }
}
