/*
 * Writes the closing rows of a capital gains report: optional realized and unrealized subtotal
 * rows, a grand-total row, a separator, basis-type breakdown rows, and warning rows.
 * addGrandTotalRow and addGrandTotalWarningRows both return early, adding no rows, when
 * shouldSkipTotalsWhenDataExport() is true or the grand Totalizer is null. feedBasisTypeBreakdown
 * routes each security total into one of two Totalizers by cost method, and addGrandTotalRow hands
 * those two to addBasisTypeBreakdownRows as its last step. detectedMixedCurrency and
 * USE_CONSTANT_CURRENCY are read only by the warning rows, to decide whether a currency note
 * appears and which text it uses.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import java.util.Locale
import kotlin.jvm.JvmField

class CapitalGainsReport : ReportGenerator() {

    companion object {
        /**
         * Exposed to Java as a plain static field. It selects between the constant-currency and
         * actual-currency note when mixed currencies are detected.
         */
        @JvmField
        var USE_CONSTANT_CURRENCY = false
    }

    /**
     * Put in the cost_basis_error cell of any total row whose totalizer counts one or more invalid
     * cost basis entries; the cell is empty when that count is 0.
     */
    private val COST_BASIS_ERROR_FLAG: String = "*"
    private var detectedMixedCurrency: Boolean = false

    private fun addGrandTotalRow(
        rpt: Report2,
        grandTotalTarget: Totalizer?,
        targetCurrency: CurrencyType,
        showAvgCostDblCatInfo: Boolean, showLtStDetails: Boolean,
        lotTotalTarget: Totalizer, avgTotalTarget: Totalizer
    ) {
        if (shouldSkipTotalsWhenDataExport())
            return

        if (grandTotalTarget == null)
            return

        // notes summarizing the long/short term and error gains
        var notes: String? = null
        // With details on, a note is built if any of the three gain figures is nonzero. The format
        // gets long-term before short-term, so with long 0, short 0 and error 5 the note holds two
        // zero amounts plus an error suffix.
        if (showLtStDetails) {
            if (grandTotalTarget.shortTermGains != 0L || grandTotalTarget.longTermGains != 0L || grandTotalTarget.errorTermGains != 0L) {
                val gainDetailsShort = strings.shares_gains_total_fmt
                notes = String.format(
                    gainDetailsShort,
                    formatValue(grandTotalTarget.curr, grandTotalTarget.longTermGains, true),
                    formatValue(grandTotalTarget.curr, grandTotalTarget.shortTermGains, true)
                )
                if (0L != grandTotalTarget.errorTermGains) {
                    notes += (" " + strings.error + " = "
                            + formatValue(grandTotalTarget.curr, grandTotalTarget.errorTermGains, true))
                }
            }
        } else {
            // Without details, only a nonzero error amount produces a note; otherwise notes stays
            // null and the notes cell gets null text.
            if (0L != grandTotalTarget.errorTermGains) {
                notes = (strings.error + " = "
                        + formatValue(grandTotalTarget.curr, grandTotalTarget.errorTermGains, true))
            }
        }

        // add realized and unrealized sub-total rows if there are unrealized gains or when exporting data
        var mathTotals: ReportCell? = null
        // Export mode always writes both subtotal rows, even when unrealized gains are 0, so
        // exported data has a fixed shape; the realized row is written before the unrealized row,
        // and both come before the total row.
        if (grandTotalTarget.unrealizedGains != 0L || isDataExportMode()) {
            var rptRow: ReportRow = rpt.addRow()
            rptRow.getCell("account_action")?.text(strings.report_subtotal_for.labelify + strings.report_capital_gains)
            rptRow.getCell("account")?.text(strings.report_subtotal_for.labelify + strings.report_capital_gains)
            rptRow.getCell("cost_basis_error")
                ?.text(if (grandTotalTarget.countInvalidCostBasis == 0) null else COST_BASIS_ERROR_FLAG)
                ?.colorNegative()
            // mathTotals is reassigned to each row's gains cell so that colorForAmount colors that
            // row by its own amount: realized, then unrealized, then total.
            mathTotals = rptRow.getCell("gains_rpt_curr")?.text(grandTotalTarget.formattedRealizedGains)
            rptRow.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
            addReportRowTail(
                rptRow,
                RecordKey.GTRST,
                null,
                null,
                strings,
                strings.report_subtotal_for.labelify + strings.report_capital_gains,
                strings.report_subtotal_for.labelify + strings.report_capital_gains,
                strings.report_subtotal_for.labelify + strings.report_capital_gains,
                null
            )
            // Styling applies only on screen. The realized row gets both a subtotal default and
            // bold, while the unrealized row below gets bold only.
            if (!isDataExportMode()) {
                mathTotals?.colorForAmount(grandTotalTarget.realizedGains)
                rptRow.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                rptRow.setDefaultStyle(CellStyle.Style.BOLD)
            }

            rptRow = rpt.addRow()
            rptRow.getCell("account_action")
                ?.text(strings.report_subtotal_for.labelify + strings.invst_unrealised_gains.labelify)
            rptRow.getCell("account")?.text(strings.report_subtotal_for.labelify + strings.invst_unrealised_gains)
            rptRow.getCell("cost_basis_error")
                ?.text(if (grandTotalTarget.countInvalidCostBasis == 0) null else COST_BASIS_ERROR_FLAG)
                ?.colorNegative()
            mathTotals = rptRow.getCell("gains_rpt_curr")?.text(grandTotalTarget.formattedUnrealizedGains)
            rptRow.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
            addReportRowTail(
                rptRow,
                RecordKey.GTUG,
                null,
                null,
                strings,
                strings.report_subtotal_for.labelify + strings.invst_unrealised_gains,
                strings.report_subtotal_for.labelify + strings.invst_unrealised_gains,
                strings.report_subtotal_for.labelify + strings.invst_unrealised_gains,
                null
            )
            if (!isDataExportMode()) {
                mathTotals?.colorForAmount(grandTotalTarget.unrealizedGains)
                rptRow.setDefaultStyle(CellStyle.Style.BOLD)
            }
        }

        // add row
        val rptRow: ReportRow = rpt.addRow()

        // Only the account_action label carries the currency suffix of the total's currency; the
        // account cell gets the bare total label.
        rptRow.getCell("account_action")?.text(strings.total + getCurrencySuffix(grandTotalTarget.curr, null, true))
        rptRow.getCell("account")?.text(strings.total)
        rptRow.getCell("cost_basis_error")
            ?.text(
                if ((grandTotalTarget.countInvalidCostBasis == 0)) null else COST_BASIS_ERROR_FLAG
            )
            ?.colorNegative()
        mathTotals = rptRow.getCell("gains_rpt_curr")?.text(grandTotalTarget.formattedTotalGains)
        rptRow.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
        // The notes cell is kept so it can be colored negative below when error-term gains are
        // nonzero.
        val notesCell =
            rptRow.getCell("notes")?.text(
                notes
            )
        addReportRowTail(rptRow, RecordKey.GT, null, null, strings, strings.total, strings.total, strings.total, null)
        if (!isDataExportMode()) {
            mathTotals?.colorForAmount(grandTotalTarget.totalGains)
            rptRow.setDefaultTotal(CellStyle.Total.SUBTOTAL)
            rptRow.setDefaultStyle(CellStyle.Style.BOLD)
            if (0L != grandTotalTarget.errorTermGains) {
                notesCell?.colorNegative()
            }

            // add separator
            addSepRow(rpt)
        }
        // Breakdown rows are added in export mode too, after the separator when on screen, using
        // the lot and average totalizers filled by feedBasisTypeBreakdown.
        addBasisTypeBreakdownRows(rpt, targetCurrency, lotTotalTarget, avgTotalTarget)
    }

    private fun addGrandTotalWarningRows(
        rpt: Report2, grandTotalTarget: Totalizer?,
        showAvgCostDblCatInfo: Boolean, showLtStDetails: Boolean
    ) {
        if (shouldSkipTotalsWhenDataExport())
            return

        if (grandTotalTarget == null)
            return

        // Only a nonzero invalid cost basis count adds a row here; the two flags can make the
        // outer test true without any row being written. With a count of 3, "{num}" in the note
        // becomes "3".
        if (!isDataExportMode() && (grandTotalTarget.countInvalidCostBasis != 0 || showAvgCostDblCatInfo || showLtStDetails)) {
            if (grandTotalTarget.countInvalidCostBasis != 0) {
                val errorRow = rpt.addRow()
                val errorStr = strings.note_cost_basis_errors_exist
                    .replace("{num}", grandTotalTarget.countInvalidCostBasis.toString())
                // The warning label is uppercased using the default locale, so its letters can
                // differ by system locale.
                val warnStr = strings.warning.uppercase(Locale.getDefault()).labelify
                errorRow.getCell("account_action")?.text(errorStr)?.styleItalic()?.colorNegative()
                addReportRowTail(errorRow, RecordKey.W, null, null, strings, warnStr, warnStr, warnStr, warnStr)
            }
        }

        // optionally show a message if there are multiple currencies present
        if (!isDataExportMode() && detectedMixedCurrency) {
            // Reached only outside export mode with mixed currencies detected; the note text
            // depends on USE_CONSTANT_CURRENCY.
            val currMsgRow = rpt.addRow()
            val msgStr = if (USE_CONSTANT_CURRENCY)
                strings.note_constant_currency
            else
                strings.note_actual_currency
            currMsgRow.getCell("account_action")?.text(msgStr)?.let { if (!isDataExportMode()) it.styleItalic() }
            if (isDataExportMode()) {
                currMsgRow.getCell("account")
                    ?.text(strings.warning.uppercase(Locale.getDefault()).labelify)
            }
            // Only s3 is passed by name, so the message text goes into that slot and the other
            // tail arguments take their defaults.
            addReportRowTail(currMsgRow, RecordKey.W, null, null, strings, s3 = msgStr)
        }
    }

    private fun feedBasisTypeBreakdown(
        totalTarget: Totalizer?,
        lotTotal: Totalizer,
        avgTotal: Totalizer
    ) {
        // A null total or a total without a security account adds nothing to either breakdown.
        if (totalTarget == null)
            return
        val secAcct = totalTarget.secAcct
        if (null == secAcct)
        // invalid? ignore.
            return

        // Accounts using average cost feed avgTotal and all others feed lotTotal. Balance and
        // basis are each passed twice, with the total's currency and 0 as the last argument.
        val destination = if (secAcct.getUsesAverageCost()) avgTotal else lotTotal
        destination.addRealizedGains(
            totalTarget.realizedBalance, totalTarget.realizedBasis,
            totalTarget.realizedBalance, totalTarget.realizedBasis,
            totalTarget.curr,
            0
        )
        // Unrealized figures go to the same destination as the realized ones, so each breakdown
        // totalizer accumulates both kinds of gain for its accounts.
        destination.addUnrealizedGains(
            totalTarget.unrealizedBalance, totalTarget.unrealizedBasis,
            totalTarget.unrealizedBalance, totalTarget.unrealizedBasis,
            totalTarget.curr,
            0
        )
    }
}
