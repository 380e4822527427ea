/*
 * Builds the cells of a capital gains report, whose rows are looked up by column names that match
 * the ColumnID entries. Each row is made with addRow, its cells are filled by name,
 * addReportRowTail adds the shared trailing cells, and then colours, total styles and italics are
 * applied. Every helper checks isDataExportMode: in export mode it skips colouring, debug
 * descriptions and the duplicate-currency suppression, so exported rows carry the raw values. Two
 * mutable companion flags are shared by all instances: one decides whether export totals are
 * written, and the other picks the date used for currency conversion.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.AppDebug
import com.zaltaria.util.labelify
import java.util.Locale
import kotlin.jvm.JvmField

class CapitalGainsReport : ReportGenerator() {

    /** Text shown in the cost basis error column when a cost basis is invalid.  */
    private val COST_BASIS_ERROR_FLAG: String = "*"


    /**
     * The lowercase entry names are the column keys, because forEachColumn resolves them through
     * ct.name and the row helpers use the same strings, such as "gains_rpt_curr". Renaming an
     * entry breaks that lookup without any error.
     */
    @Suppress("EnumEntryName")
    private enum class ColumnID {
        account_action, account, security, ticker, basis_type, action,
        cost_basis_error, date, tax_date, txn_date,
        shares, shares_adjusted, avail_shares_lt, avail_shares_st,
        sale_value_acct_curr, basis_acct_curr, gains_acct_curr, acct_currency,
        sale_value_rpt_curr, basis_rpt_curr, gains_rpt_curr, classification, rpt_currency,
        notes, error, full_account_path, base_account, account_type, status, incl_networth,
        record_key,
    }

    /**
     * Resolves each listed ID to the report's column and silently skips IDs whose column the
     * report lacks, so the action only sees existing columns.
     */
    private inline fun Report2.forEachColumn(columns: List<ColumnID>, action: (ReportColumn) -> Unit) {
        for (ct in columns) {
            val column: ReportColumn? = getColumn(ct.name)
            column?.run { action(this) }
        }
    }

    /**
     * Builds a description from the export-key label, the key's localized description and the
     * quoted key name. It puts the key name in the record_key cell and returns that cell, or null
     * if the row has no such column.
     */
    private fun ReportRow.addRecordKey(key: RecordKey): ReportCell? {
        val xprt_key = strings.xprt_key
        val labelify = xprt_key.labelify
        val descStr = (labelify + key.description(strings)).labelify + "'" + key.name + "'"
        if (!isDataExportMode() && AppDebug.DEBUG.isEnabled) {
            // Appends to an existing non-blank row description with "; " and otherwise replaces
            // it; this only happens in debug mode outside export.
            description = description?.takeIf { it.isNotBlank() }?.let { "$it; $descStr" } ?: descStr
        }
        return getCell("record_key")?.text(key.name)?.description(descStr)
    }

    /**  Replace the nth instance of the substring in the main string. If n is out of range, then do first or last.  */
    @Suppress("SameParameterValue")
    private fun String.replaceNth(old: String, new: String, which: Int = 1, defaultToLast: Boolean = true): String {
        val str: String = this@replaceNth
        // Collects every start position, including overlapping matches, because startsWith is
        // tested at each index: for "aaa" and "aa" the indices are [0, 1].
        val indices = str.indices.filter { str.startsWith(old, it) }
        if (indices.isEmpty()) return str

        // For example, "a-b-c".replaceNth("-", "+", which = 3) finds indices [1, 3]; 3 is out of
        // range, so the last index is used and the result is "a-b+c". With which = 0 and
        // defaultToLast false, the result is "a+b-c".
        val index: Int = when {
            which in 1..indices.size -> indices[which - 1]  // which counts from 1
            defaultToLast -> indices.last()
            else -> indices.first()
        }
        return str.substring(0, index) + new + str.substring(index + old.length)
    }

    /**
     * Appends the lowercased account-currency label in parentheses, after a newline when lineBreak
     * is true and after a space otherwise; the localized text comes from strings.
     */
    private fun String.addAcctCurrSuffix(lineBreak: Boolean = false): String =
        this + (if (lineBreak) "\n" else " ") + "(${strings.account_currency.lowercase(Locale.getDefault())})"

    private fun String.addRptCurrSuffix(lineBreak: Boolean = false): String =
        this + (if (lineBreak) "\n" else " ") + "(${strings.report_currency.lowercase(Locale.getDefault())})"

    /**
     * Does nothing in export mode or when all three cells are null. The combined description keeps
     * cell1's existing text first, then adds one entry for each status flag, and stays null when
     * no entry applies.
     */
    @Suppress("ParameterName")
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean,
                                                    isInactive: Boolean,
                                                    isHidden: Boolean = false,
                                                    cell1: ReportCell?,
                                                    cell2: ReportCell? = null,
                                                    cell3: ReportCell? = null) {
        if (isDataExportMode() || (cell1 == null && cell2 == null && cell3 == null)) return
        val description = listOfNotNull(cell1?.description,
            if (usuallyExcludeNW) strings.net_worth.labelify + strings.no else null,
            if (isInactive) strings.account_is_inactive else null,
            if (isHidden) strings.hide else null).takeIf { it.isNotEmpty() }?.joinToString("; ")
        apply {  // grey out items which are not active
            // The net-worth exclusion takes precedence: those cells are coloured negative instead
            // of greyed. Otherwise a hidden account is greyed exactly like an inactive one.
            if (usuallyExcludeNW) {
                cell1?.colorNegative()
                cell2?.colorNegative()
                cell3?.colorNegative()
            } else {
                cell1?.colorInactive(isInactive || isHidden)
                cell2?.colorInactive(isInactive || isHidden)
                cell3?.colorInactive(isInactive || isHidden)
            }
            // The same text, built from cell1's description, overwrites the descriptions of cell2
            // and cell3.
            description?.also {
                cell1?.description(it)
                cell2?.description(it)
                cell3?.description(it)
            }
        }
    }

    /**
     * True only when exporting with WRITE_DATA_EXPORT_TOTALS switched off.
     */
    private fun shouldSkipTotalsWhenDataExport(): Boolean {
        return isDataExportMode() && !WRITE_DATA_EXPORT_TOTALS
    }

    companion object {
        /** If true, then include the total sum of sales in the export mode.  */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true

        /**
         * When true, getCurrencyConversionDate returns the fixed end date instead of each
         * transaction's own date.
         */
        @JvmField
        var USE_CONSTANT_CURRENCY = false

        /** Check if the lot, or its matching position in the clean cost calculation, is over-matched.  */
        private fun lotOverMatched(cleanCostCalculation: CostCalculation?, lot: CostCalculation.Position): Boolean {
            val clean = if (cleanCostCalculation != null) lot.txn?.let { txn ->
                cleanCostCalculation.positions.find { it.txn === txn }
            } else null
            val position = clean ?: lot

            return position.isLotOverMatched
        }

        private fun lotShares(a: CostCalculation.Allocation) = a.sharesAllocatedAdjusted

        /** Add a row to summarize the performance of an account/currency.  */
        private fun addAcctTotalRow(
            targetCurrency: CurrencyType,
            report: CapitalGainsReport,
            rpt: Report2, subtotalLabel: String, generalNWFilter: AcctFilter, investAcct: Account, acctLocal: Long, acctTarget: Long, anyInvalid: Boolean,
        ) {
            val investCurr: CurrencyType = investAcct.getCurrencyType()
            // When the account already uses the report currency, the account-currency gains and
            // currency cells are left empty because they would repeat the report-currency columns.
            // In export mode both sets are always written.
            val localIsTarget = investCurr == targetCurrency && !report.isDataExportMode()

            val row = rpt.addRow()

            val acctCell = row.getCell("account_action")?.text(subtotalLabel)
            row.getCell("account")?.text(investAcct.getAccountName())
            // The error flag and the error text passed to the row tail are set only when some cost
            // basis in the account was invalid; otherwise the cell text is null.
            row.getCell("cost_basis_error")?.text(if (anyInvalid) report.COST_BASIS_ERROR_FLAG else null)
                ?.colorNegative()
            val gainsLocalCell = if (localIsTarget) null
            else row.getCell("gains_acct_curr")?.text(with(report) { investCurr.formatValue(acctLocal, true) })
            if (!localIsTarget) row.getCell("acct_currency")?.text(with(report) { investCurr.getCurrencyIDStr() })
                ?.reference(investCurr)
            val gainsTargetCell = row.getCell("gains_rpt_curr")?.text(with(report) { targetCurrency.formatValue(acctTarget, true) })
            row.getCell("rpt_currency")?.text(with(report) { targetCurrency.getCurrencyIDStr() })?.reference(targetCurrency)

            with(report) {
                row.addReportRowTail(RecordKey.ATR, investAcct, generalNWFilter, report.strings,
                    error = if (anyInvalid) report.strings.cost_basis_invalid else null)
            }

            // Subtotal styling and amount colours apply only to the on-screen report.
            if (!report.isDataExportMode()) {
                acctCell?.alignRight()?.totalNone()
                gainsLocalCell?.colorForAmount(acctLocal)
                gainsTargetCell?.colorForAmount(acctTarget)
                row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                row.setDefaultStyle(CellStyle.Style.ITALIC)
            }
            // The account reference is set on the row in every mode, export included.
            row.setDefaultReference(investAcct)
        }

        /** Add a total row of gains in the report currency.  **/
        private fun addGrandRow(
            rpt: Report2, report: CapitalGainsReport, targetCurrency: CurrencyType,
            recordKey: RecordKey, label: String, gains: Long, isFirst: Boolean,
        ) {
            // The label fills both account columns, with a currency suffix only in account_action,
            // and is passed three times to the row tail with no account or filter.
            rpt.addRow().apply {
                getCell("account_action")?.text(label + report.getCurrencySuffix(targetCurrency, null, true))
                getCell("account")?.text(label)
                val gainsCell = getCell("gains_rpt_curr")?.text(with(report) { targetCurrency.formatValue(gains, true) })
                getCell("rpt_currency")?.text(with(report) { targetCurrency.getCurrencyIDStr() })?.reference(targetCurrency)

                with(report) {
                    this@apply.addReportRowTail(recordKey, null, null, report.strings, label, label, label, null)
                }

                if (!report.isDataExportMode()) {
                    gainsCell?.colorForAmount(gains)
                    // Only the row flagged isFirst gets the GRAND total style, so a run of grand
                    // rows is ruled once, above its first row.
                    if (isFirst) setDefaultTotal(CellStyle.Total.GRAND)
                    setDefaultStyle(CellStyle.Style.ITALIC)
                }
            }
        }

        /** Add a simple row of gains in the report currency.  **/
        private fun addOneRow(
            rpt: Report2, report: CapitalGainsReport, targetCurrency: CurrencyType,
            recordKey: RecordKey, label: String, gains: Long, isFirst: Boolean,
        ) {
            // Writes the same cells and styles as addGrandRow, including the GRAND total on the
            // first row, for the record key it is given.
            rpt.addRow().apply {
                getCell("account_action")?.text(label + report.getCurrencySuffix(targetCurrency, null, true))
                getCell("account")?.text(label)
                val gainsCell = getCell("gains_rpt_curr")?.text(with(report) { targetCurrency.formatValue(gains, true) })
                getCell("rpt_currency")?.text(with(report) { targetCurrency.getCurrencyIDStr() })?.reference(targetCurrency)

                with(report) {
                    this@apply.addReportRowTail(recordKey, null, null, report.strings, label, label, label, null)
                }

                if (!report.isDataExportMode()) {
                    gainsCell?.colorForAmount(gains)
                    if (isFirst) setDefaultTotal(CellStyle.Total.GRAND)
                    if (!report.isDataExportMode()) setDefaultStyle(CellStyle.Style.ITALIC)
                }
            }
        }
    }

    private fun getCurrencyConversionDate(fixedEndDateInt: Int, actualDateInt: Int): Int =
        if (USE_CONSTANT_CURRENCY) fixedEndDateInt else actualDateInt


    /**
     * True only for a sale whose txn exists, is not the calculation's unrealized sale transaction,
     * is marked invalid, and has a zero txn value along with zero shares, basis, available shares,
     * sale value and gains. A result with no txn is never counted as zero.
     */
    private fun CapitalGainResult.isSellZero(costCalculation: CostCalculation): Boolean {
        return txn?.let {
            when {
                it == costCalculation.unRealizedSaleTxn -> false
                isValid ->  false
                it.value != 0L -> false
                totSaleShares != 0L -> false
                totSaleBasis != 0L -> false
                totSaleSharesAvailable != 0L -> false
                totSaleValue != 0L -> false
                totSaleGains != 0L -> false
                else -> true
            }
        } ?: false
    }

    /**
     * The date column shows the tax date or the transaction date depending on useTaxDate. The
     * tax_date and txn_date columns are blank on screen when both dates are equal, but are always
     * filled in export mode.
     */
    private fun setDateCells(row: ReportRow, txnDate: Int, taxDate: Int, useTaxDate: Boolean) {
        row.getCell("date")?.text(_dateFormat.format(if (useTaxDate) taxDate else txnDate))
        val printTaxDate: Boolean = isDataExportMode() || taxDate != txnDate
        row.getCell("tax_date")?.text(if (printTaxDate) _dateFormat.format(taxDate) else "")
        row.getCell("txn_date")?.text(if (printTaxDate) _dateFormat.format(txnDate) else "")
    }

}
