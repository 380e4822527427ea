/*
 * Builds the subtotal, grand-total and note rows of a report over investment accounts, using the
 * row, cell and formatting helpers inherited from ReportGenerator. Each account subtotal row can
 * carry sums in the account's own currency as well as in one shared target currency, while the
 * grand total carries only target-currency sums. Fields shared by the writers steer the output:
 * targetCurrency must be set before any total row is written because it is read with !!, showStLt
 * adds the LT, ST and ET gain columns, and detectedMixedCurrency adds a currency note. Every
 * writer returns at once when shouldSkipTotalsWhenDataExport() is true, and bold or total styling
 * is applied only outside data export mode.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import java.util.Locale
import javax.swing.ComboBoxModel

class SecurityLotDetailsReport : ReportGenerator() {
    /**
     * When true, both total writers also fill the LT, ST and ET gain cells next to the combined
     * gain cells.
     */
    private var showStLt = false
    /**
     * Currency that every *_rpt cell is formatted in; the writers throw a NullPointerException if
     * it is still null when they run.
     */
    private var targetCurrency: CurrencyType? = null
    /**
     * Text written, colored negative, into the error_flag cell of any total row whose caller
     * reports a cost basis error.
     */
    private val COST_BASIS_ERROR_FLAG: String
    /**
     * Prefix that markRestated puts before a cell's text outside data export mode.
     */
    private val RESTATED_MARKER: String
    /**
     * Read only by writeWarningRowIfNeeded, which adds a note on constant or actual currency when
     * this is true.
     */
    private var detectedMixedCurrency = false
    /**
     * Appends one subtotal row for investAcct from acctTotalizer's sums, reading the *Local sums
     * for *_acct cells and the *Target sums for *_rpt cells. acctHasError adds the invalid cost
     * basis text and flag, and generalNWFilter is only passed on to addReportRowTail.
     */
    private fun writeAccountTotal(report: Report2, investAcct: Account, acctTotalizer: Totalizer, acctHasError: Boolean, generalNWFilter: AcctFilter?) {
        if (shouldSkipTotalsWhenDataExport()) {
            return  // suppress totals in data export mode
        }
        val investCurr = investAcct.currencyType
        val targetCurr = targetCurrency!!
        // Always false in data export mode, so exports always get the local-currency cells; in a
        // print report a USD account in a USD report gets only the *_rpt cells, while a EUR
        // account in the same report gets both sets.
        val localIsTarget = (investCurr == targetCurr) && !isDataExportMode()
        val row = report.addRow()
        // When getCell returns null, the safe calls skip that cell without error.
        row.getCell("account_action")
            ?.text(strings.report_subtotal_for.labelify + investAcct.accountName)
        row.getCell("account")?.text(investAcct.accountName)?.reference(investAcct)
        if (!localIsTarget) {
            // The last argument is true in data export mode, which makes formatValue return the
            // plain type.format output instead of the fancy form.
            row.getCell("open_cost_basis_acct")?.text(formatValue(investCurr, acctTotalizer.openBasisLocal, true, isDataExportMode()))
            row.getCell("open_value_acct")?.text(formatValue(investCurr, acctTotalizer.openValueLocal, true, isDataExportMode()))
            row.getCell("open_gain_acct")?.text(formatValue(investCurr, acctTotalizer.openGainLocal, true, isDataExportMode()))
            row.getCell("allocated_cost_basis_acct")?.text(formatValue(investCurr, acctTotalizer.realizedBasisLocal, true, isDataExportMode()))
            row.getCell("gross_sale_proceeds_acct")?.text(formatValue(investCurr, acctTotalizer.realizedValueLocal, true, isDataExportMode()))
            row.getCell("realized_gain_acct")?.text(formatValue(investCurr, acctTotalizer.realizedGainLocal, true, isDataExportMode()))
            row.getCell("account_currency")?.text(getCurrencyIDStr(investCurr))?.reference(investCurr)
            if (showStLt) {
                row.getCell("open_gain_lt_acct")?.text(formatValue(investCurr, acctTotalizer.openGainLTLocal, true, isDataExportMode()))
                row.getCell("open_gain_st_acct")?.text(formatValue(investCurr, acctTotalizer.openGainSTLocal, true, isDataExportMode()))
                row.getCell("open_gain_et_acct")?.text(formatValue(investCurr, acctTotalizer.openGainETLocal, true, isDataExportMode()))
                row.getCell("realized_gain_lt_acct")?.text(formatValue(investCurr, acctTotalizer.realizedGainLTLocal, true, isDataExportMode()))
                row.getCell("realized_gain_st_acct")?.text(formatValue(investCurr, acctTotalizer.realizedGainSTLocal, true, isDataExportMode()))
                row.getCell("realized_gain_et_acct")?.text(formatValue(investCurr, acctTotalizer.realizedGainETLocal, true, isDataExportMode()))
            }
        }
        // Target-currency cells are written whatever localIsTarget is.
        row.getCell("open_cost_basis_rpt")?.text(formatValue(targetCurr, acctTotalizer.openBasisTarget, true, isDataExportMode()))
        row.getCell("open_value_rpt")?.text(formatValue(targetCurr, acctTotalizer.openValueTarget, true, isDataExportMode()))
        row.getCell("open_gain_rpt")?.text(formatValue(targetCurr, acctTotalizer.openGainTarget, true, isDataExportMode()))
        row.getCell("allocated_cost_basis_rpt")?.text(formatValue(targetCurr, acctTotalizer.realizedBasisTarget, true, isDataExportMode()))
        row.getCell("gross_sale_proceeds_rpt")?.text(formatValue(targetCurr, acctTotalizer.realizedValueTarget, true, isDataExportMode()))
        row.getCell("realized_gain_rpt")?.text(formatValue(targetCurr, acctTotalizer.realizedGainTarget, true, isDataExportMode()))
        row.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurr))?.reference(targetCurr)
        if (showStLt) {
            row.getCell("open_gain_lt_rpt")?.text(formatValue(targetCurr, acctTotalizer.openGainLTTarget, true, isDataExportMode()))
            row.getCell("open_gain_st_rpt")?.text(formatValue(targetCurr, acctTotalizer.openGainSTTarget, true, isDataExportMode()))
            row.getCell("open_gain_et_rpt")?.text(formatValue(targetCurr, acctTotalizer.openGainETTarget, true, isDataExportMode()))
            row.getCell("realized_gain_lt_rpt")?.text(formatValue(targetCurr, acctTotalizer.realizedGainLTTarget, true, isDataExportMode()))
            row.getCell("realized_gain_st_rpt")?.text(formatValue(targetCurr, acctTotalizer.realizedGainSTTarget, true, isDataExportMode()))
            row.getCell("realized_gain_et_rpt")?.text(formatValue(targetCurr, acctTotalizer.realizedGainETTarget, true, isDataExportMode()))
        }
        if (acctHasError) {
            row.getCell("error_reason")?.text(strings.cost_basis_invalid)?.colorNegative()
            row.getCell("error_flag")?.text(COST_BASIS_ERROR_FLAG)?.colorNegative()
        }
        // The account becomes the row's default reference; the account and currency cells above
        // already set their own with reference().
        row.setDefaultReference(investAcct)
        addReportRowTail(row, RecordKey.AT, investAcct, generalNWFilter)
        if (!isDataExportMode()) {   // Only style total/subtotal for print reports; no default style context for data exports.
            row.setDefaultStyle(CellStyle.Style.BOLD)
            row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
        }
    }

    /**
     * Appends one total row from grandTotalizer using only the *_rpt cells; unlike
     * writeAccountTotal it sets no account cell or default reference and passes a null account and
     * filter to addReportRowTail.
     */
    private fun writeGrandTotal(report: Report2, grandTotalizer: Totalizer, hasError: Boolean) {
        if (shouldSkipTotalsWhenDataExport()) {
            return // suppress totals in data export mode
        }
        val targetCurr = targetCurrency!!
        val row = report.addRow()
        // Print output appends the suffix from getCurrencySuffix to the total label, while data
        // exports get the bare label.
        row.getCell("account_action")?.text(
            strings.report_total +
                    if (!isDataExportMode()) getCurrencySuffix(targetCurr, null, true) else ""
        )
        row.getCell("open_cost_basis_rpt")?.text(formatValue(targetCurr, grandTotalizer.openBasisTarget, true, isDataExportMode()))
        row.getCell("open_value_rpt")?.text(formatValue(targetCurr, grandTotalizer.openValueTarget, true, isDataExportMode()))
        row.getCell("open_gain_rpt")?.text(formatValue(targetCurr, grandTotalizer.openGainTarget, true, isDataExportMode()))
        row.getCell("allocated_cost_basis_rpt")?.text(formatValue(targetCurr, grandTotalizer.realizedBasisTarget, true, isDataExportMode()))
        row.getCell("gross_sale_proceeds_rpt")?.text(formatValue(targetCurr, grandTotalizer.realizedValueTarget, true, isDataExportMode()))
        row.getCell("realized_gain_rpt")?.text(formatValue(targetCurr, grandTotalizer.realizedGainTarget, true, isDataExportMode()))
        row.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurr))?.reference(targetCurr)
        if (showStLt) {
            row.getCell("open_gain_lt_rpt")?.text(formatValue(targetCurr, grandTotalizer.openGainLTTarget, true, isDataExportMode()))
            row.getCell("open_gain_st_rpt")?.text(formatValue(targetCurr, grandTotalizer.openGainSTTarget, true, isDataExportMode()))
            row.getCell("open_gain_et_rpt")?.text(formatValue(targetCurr, grandTotalizer.openGainETTarget, true, isDataExportMode()))
            row.getCell("realized_gain_lt_rpt")?.text(formatValue(targetCurr, grandTotalizer.realizedGainLTTarget, true, isDataExportMode()))
            row.getCell("realized_gain_st_rpt")?.text(formatValue(targetCurr, grandTotalizer.realizedGainSTTarget, true, isDataExportMode()))
            row.getCell("realized_gain_et_rpt")?.text(formatValue(targetCurr, grandTotalizer.realizedGainETTarget, true, isDataExportMode()))
        }
        if (hasError) {
            row.getCell("error_reason")?.text(strings.cost_basis_invalid)?.colorNegative()
            row.getCell("error_flag")?.text(COST_BASIS_ERROR_FLAG)?.colorNegative()
        }
        addReportRowTail(row, RecordKey.GT, null, null)
        if (!isDataExportMode()) {   // Only style total/subtotal for print reports; no default style context for data exports.
            row.setDefaultStyle(CellStyle.Style.BOLD)
            row.setDefaultTotal(CellStyle.Total.GRAND)
        }
    }

    /**
     * Adds up to three note rows, each only outside data export mode: an error summary when any of
     * the four counts is nonzero, a lot-filter note when lotFilterApplied is true, and a currency
     * note when detectedMixedCurrency is true.
     */
    private fun writeWarningRowIfNeeded(
        report: Report2, sales: Int, lots: Int, securities: Int, shortSales: Int, openGain: Long,
        unrealErr: Long, lotFilterApplied: Boolean
    ) {
        if (shouldSkipTotalsWhenDataExport()) {
            return  // suppress totals in data export mode
        }
        // The amounts alone never produce this row: with all four counts at zero, a nonzero
        // openGain or unrealErr is not shown.
        if (!isDataExportMode() && (sales != 0 || lots != 0 || securities != 0 || shortSales != 0)) {
            val row = report.addRow()
            // Each amount clause is kept only when its value is nonzero; for example sales 2, lots
            // 1, the other counts 0, a nonzero openGain and unrealErr 0 give "2 sales with errors,
            // 1 lots with errors, 0 securities with errors, 0 short sales" followed by one error
            // clause.
            val gainErrStr = if (openGain != 0L) strings.error + " = " + formatValue(targetCurrency!!, openGain, true, false) else ""
            val termErrStr = if (unrealErr != 0L) strings.open + " " + strings.error + " = " + formatValue(targetCurrency!!, unrealErr, true, false) else ""
            val msg =
                (sales.toString() + " sales with errors, " + lots + " lots with errors, " +
                        securities + " securities with errors, " + shortSales + " short sales" +
                        (if (gainErrStr.isEmpty()) "" else ", $gainErrStr") +
                        (if (termErrStr.isEmpty()) "" else ", $termErrStr"))
            row.getCell("error_reason")?.text(msg)?.styleItalic()?.colorNegative()
            addReportRowTail(row, RecordKey.W, null, null)
        }
        if (!isDataExportMode() && lotFilterApplied) {
            val row = report.addRow()
            row.getCell("account_action")?.text(strings.note_filter_by_lot_status)?.let { it.styleItalic().colorNegative() }
            addReportRowTail(row, RecordKey.W, null, null)
        }
        if (!isDataExportMode() && detectedMixedCurrency) {
            val row = report.addRow()
            // getUseConstantCurrency decides which of the two currency notes is shown.
            val currMsg = if (getUseConstantCurrency()) strings.note_constant_currency else strings.note_actual_currency
            row.getCell("account_action")?.text(currMsg)?.let {if(!isDataExportMode()) it.styleItalic().colorNegative()}
            if (isDataExportMode()) {
                row.getCell("account")?.text(strings.warning.uppercase(Locale.getDefault()).labelify)
            }
            if (isDataExportMode()) {
                row.getCell("error_reason")?.text(currMsg)
            }
            addReportRowTail(row, RecordKey.W, null, null)
        }
    }

    /**
     * Returns false for an account that is inactive or has an inactive parent when filterInactive
     * is set, or that generalNWFilter rejects when filterNW is set; otherwise true, and either
     * filter alone is enough to exclude.
     */
    private fun includeAccount(
        investAccount: Account, filterInactive: Boolean, filterNW: Boolean,
        generalNWFilter: AcctFilter
    ): Boolean {
        if (filterInactive && investAccount.accountOrParentIsInactive) {
            return false
        }
        return if (filterNW && !generalNWFilter.matches(investAccount)) {
            false
        } else true
    }

    /**
     * Function to check to see if a [ComboBoxModel] contains the given [CurrencyType].
     *
     * @param cm       the model
     * @param security the currency type
     * @return `true` if it contains, `false` if not
     */
    private fun contains(cm: ComboBoxModel<CurrencyType>, security: CurrencyType): Boolean {
        // Linear scan in which == calls equals; an empty model returns false.
        for (i in 0 until cm.size) {
            if (cm.getElementAt(i) == security) {
                return true
            }
        }
        return false
    }

    /**
     * Format a value in the given currency: plain for data export, otherwise fancy or semi-fancy.
     */
    private fun formatValue(type: CurrencyType, value: Long, fancy: Boolean = false, ignoreModFlags: Boolean = false): String {
        // ignoreModFlags wins over fancy, so when it is true the fancy argument has no effect; dec
        // is passed unchanged to whichever formatter is chosen.
        return if(ignoreModFlags) {
            type.format(value, dec)
        } else if (fancy) {
            type.formatFancy(value, dec)
        } else {
            type.formatSemiFancy(value, dec)
        }
    }

    /**
     * Get the ID string, preferring the ticker symbol for a security, if available.
     */
    private fun getCurrencyIDStr(curType: CurrencyType): String {
        // Only currencies of type SECURITY are checked for a ticker symbol.
        val secType = if (curType.currencyType == CurrencyType.Type.SECURITY) curType else null
        val secSymbol = secType?.tickerSymbol?.takeUnless { it.isBlank() }
        // Falls back from a non-blank ticker to a non-blank idString and then to "?"; for example
        // a security with a blank ticker and id "ABC" gives "ABC".
        return secSymbol ?: curType.idString.takeUnless { it.isBlank() } ?: "?"
    }

    /**
     * Appends the lowercased account-currency label in parentheses, on a new line when vertStack
     * is true and after a space otherwise; with the label "Account Currency", "Gain" becomes "Gain
     * (account currency)".
     */
    private fun addAcctCurrSuffix(str: String, vertStack: Boolean = false): String {
        val accountCurr = strings.account_currency.lowercase(Locale.getDefault())
        return str + (if (vertStack) "\n" else " ") + "(" + accountCurr + ")"
    }

    /**
     * Works like addAcctCurrSuffix but appends the lowercased report-currency label.
     */
    private fun addRptCurrSuffix(str: String, vertStack: Boolean = false): String {
        val rptCurr = strings.report_currency.lowercase(Locale.getDefault())
        return str + (if (vertStack) "\n" else " ") + "(" + rptCurr + ")"
    }

    /**
     * Kotlin's String.replaceFirst with a String argument matches pre as literal text, not a
     * regex, and replaces only its first occurrence; when pre does not occur, str is returned
     * unchanged.
     */
    private fun replaceFirst(str: String, pre: String, newFirst: String): String {
        return str.replaceFirst(pre, newFirst)
    }

    /**
     * Mark the given cell as restated: its description gets the original text and, unless
     * exporting data, its text is prefixed with the restated marker.
     */
    private fun markRestated(cell: ReportCell, originalText: String): ReportCell {
        // The description receives the original text in every mode, so data exports keep it even
        // though their cell text gets no prefix.
        cell.description(strings.original.labelify + originalText)
        if (!isDataExportMode()) {
            // A null text is treated as empty, so such a cell then shows only the marker.
            cell.text = RESTATED_MARKER + (cell.text ?: "")
        }
        return cell
    }
}
