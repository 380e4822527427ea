/*
 * Adds the closing rows for one investment account's block in a capital gains report. The figures
 * come from two Totalizers, one in the account's own currency and one in the report currency. The
 * method first builds note text about long-term, short-term and error gains. It then adds realized
 * and unrealized subtotal rows when needed, always adds a total row, and may add an extra notes
 * row. It ends with a separator row. In data export mode every row skips alignment, colour, status
 * and style, and the account-currency columns are always filled.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank

/**
 * Relies on helpers from ReportGenerator, such as strings, formatValue, isDataExportMode and
 * addSepRow, for text, formatting and mode checks.
 */
class CapitalGainsReport : ReportGenerator() {
    /**
     * Marker written into the cost_basis_error cell of every row this class adds whenever
     * countInvalidCostBasis is non-zero; otherwise that cell gets null text.
     */
    private val COST_BASIS_ERROR_FLAG: String = "*"

    /**
     * When totalLocal is non-null, totalTarget and totalLocal.account must also be non-null, or
     * the !! checks below throw NullPointerException. Rows are appended to rpt in the order they
     * are built, so the realized subtotal comes before the unrealized one, then the total, any
     * extra notes row and the separator.
     */
    private fun addInvestmentAcctTotalRow(
        rpt: Report2,
        totalLocal: Totalizer?,
        totalTarget: Totalizer?,
        targetCurrency: CurrencyType,
        showLtStDetails: Boolean,
        generalNWFilter: AcctFilter
    ) {
        /* ACCOUNT TOTAL ROWS */
        if (shouldSkipTotalsWhenDataExport()) {
            // In this case nothing at all is added, not even the separator row.
            return
        }
        if (totalLocal == null) {
            return
        }
        // the target totals are required from here on
        totalTarget!!
        val investAcct = totalLocal.account!!
        val investAcctCurr = totalLocal.curr
        // When true, the gains_acct_curr and acct_currency cells are left empty, because they
        // would repeat the report-currency columns. For example, a USD account in a USD report on
        // screen fills only the report-currency cells. In export mode this is always false, so
        // both currency column pairs are filled in every row.
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        // Passed to addStatusColorAndDescriptionToCells so it can mark accounts that count toward
        // net worth but that the general filter leaves out.
        val usuallyExcludeNW =
            investAcct.isAccountNetWorthEligible() && !generalNWFilter.matches(investAcct)
        // short- and long-term gains notes for the local currency and, if different,
        // the target currency; the error amounts help determine which transactions had an error
        var notes1: String? = null
        var notes2: String? = null
        if (showLtStDetails) {
            // Notes are built only if some gain is non-zero. For example, long 100, short 0 and
            // error 0 gives notes1 from shares_gains_total_fmt with the long-term amount first and
            // the short-term amount second, and no error suffix.
            if (totalLocal.shortTermGains != 0L || totalLocal.longTermGains != 0L
                || totalLocal.errorTermGains != 0L
            ) {
                notes1 = String.format(
                    strings.shares_gains_total_fmt,
                    formatValue(totalLocal.curr, totalLocal.longTermGains, true),
                    formatValue(totalLocal.curr, totalLocal.shortTermGains, true)
                )
                if (totalLocal.errorTermGains != 0L) {
                    notes1 += (" " + strings.error + " = "
                            + formatValue(totalLocal.curr, totalLocal.errorTermGains, true))
                }
                // Because localIsTarget is false in export mode, notes2 is always built there
                // alongside notes1, and it is later merged into the same cell.
                if (!localIsTarget) {
                    notes2 = String.format(
                        strings.shares_gains_total_fmt,
                        formatValue(totalTarget.curr, totalTarget.longTermGains, true),
                        formatValue(totalTarget.curr, totalTarget.shortTermGains, true)
                    )
                    if (totalTarget.errorTermGains != 0L) {
                        notes2 += (" " + strings.error + " = "
                                + formatValue(totalTarget.curr, totalTarget.errorTermGains, true))
                    }
                }
            }
        } else {
            // Without term details, notes appear only when the local error amount is non-zero.
            // notes2 follows that same local check, even if the target error amount is zero.
            if (totalLocal.errorTermGains != 0L) {
                notes1 = strings.error + " = " + formatValue(
                    totalLocal.curr,
                    totalLocal.errorTermGains,
                    true
                )
                if (!localIsTarget) {
                    notes2 = strings.error + " = " + formatValue(
                        totalTarget.curr,
                        totalTarget.errorTermGains,
                        true
                    )
                }
            }
        }


        //add realized and unrealized gains subtotal rows if there are unrealized gains, or always on export
        val hasUnrealizedGains = totalLocal.unrealizedGains != 0L
        // The realized and unrealized subtotal rows appear only in export mode or when the
        // unrealized gains are non-zero.
        if (hasUnrealizedGains || isDataExportMode()) {
            // realized, then unrealized gains (for the local currency and the provided target currency)
            run {
                // Realized-gains subtotal row, tagged RecordKey.ATRST.
                var r = rpt.addRow()
                val acctCell = r.getCell("account_action")?.text(
                    (strings.report_subtotal_for.labelify + investAcct.getAccountName()) + (getCurrencySuffix(
                        investAcctCurr,
                        null,
                        true
                    ))
                )?.apply { if (!isDataExportMode()) this.alignRight()?.totalNone() }
                r.getCell("account")?.text(investAcct.getAccountName())
                r.getCell("cost_basis_error")
                    ?.text(if (totalLocal.countInvalidCostBasis == 0) null else COST_BASIS_ERROR_FLAG)
                    ?.apply {
                        if (!isDataExportMode()) {
                            this.colorNegative()
                        }
                    }
                if (!localIsTarget) {
                    r.getCell("gains_acct_curr")
                        ?.text(totalLocal.formattedRealizedGains)
                        ?.apply { if (!isDataExportMode()) this.colorForAmount(totalLocal.realizedGains) }
                    r.getCell("acct_currency")
                        ?.text(getCurrencyIDStr(totalLocal.curr))
                        ?.reference(totalLocal.curr)
                }
                r.getCell("gains_rpt_curr")
                    ?.text(totalTarget.formattedRealizedGains)
                    ?.apply { if (!isDataExportMode()) this.colorForAmount(totalTarget.realizedGains) }
                r.getCell("rpt_currency")
                    ?.text(getCurrencyIDStr(totalTarget.curr))
                    ?.reference((totalTarget.curr))
                // The invalid cost-basis note follows the same rule as the flag column, keyed on
                // countInvalidCostBasis.
                r.addReportRowTail(RecordKey.ATRST, totalLocal.account, generalNWFilter, strings,
                    costBasisNote = if (totalLocal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid)

                r.setDefaultReference(investAcct)
                if (!isDataExportMode()) {
                    addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive = totalLocal.inactive, acctCell = acctCell)
                    // Only the realized row gets the SUBTOTAL default total. The unrealized row
                    // below is only made bold.
                    r.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                    r.setDefaultStyle(CellStyle.Style.BOLD)
                }

                // r is reused for the unrealized-gains row, tagged RecordKey.ATUG. Its label has
                // no currency suffix.
                r = rpt.addRow()
                val unrealizedAcctCell = r.getCell("account_action")?.text(
                    strings.report_subtotal_for.labelify + strings.invst_unrealised_gains.labelify
                )?.apply { if (!isDataExportMode()) this.alignRight()?.totalNone() }
                r.getCell("account")?.text(investAcct.getAccountName())
                r.getCell("cost_basis_error")
                    ?.text(if (totalLocal.countInvalidCostBasis == 0) null else COST_BASIS_ERROR_FLAG)
                    ?.apply {
                        if (!isDataExportMode()) {
                            this.colorNegative()
                        }
                    }
                if (!localIsTarget) {
                    r.getCell("gains_acct_curr")
                        ?.text(totalLocal.formattedUnrealizedGains)
                        ?.apply { if (!isDataExportMode()) this.colorForAmount(totalLocal.unrealizedGains) }
                    r.getCell("acct_currency")
                        ?.text(getCurrencyIDStr(totalLocal.curr))
                        ?.reference(totalLocal.curr)
                }
                r.getCell("gains_rpt_curr")
                    ?.text(totalTarget.formattedUnrealizedGains)
                    ?.apply { if (!isDataExportMode()) this.colorForAmount(totalTarget.unrealizedGains) }
                r.getCell("rpt_currency")
                    ?.text(getCurrencyIDStr(totalTarget.curr))
                    ?.reference(totalTarget.curr)
                r.addReportRowTail(RecordKey.ATUG, totalLocal.account, generalNWFilter, strings,
                    costBasisNote = if (totalLocal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid)

                r.setDefaultReference(investAcct)
                if (!isDataExportMode()) {
                    addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive = totalLocal.inactive, acctCell = unrealizedAcctCell)
                    r.setDefaultStyle(CellStyle.Style.BOLD)
                }
            }
        }

        // total gains (for the local currency and the provided target currency)
        // notes for the target currency go into an extra row, or are appended to the first notes on export
        run {
            // The account total row, tagged RecordKey.AT, is always added once the early returns
            // are passed.
            var r = rpt.addRow()
            val acctCell = r.getCell("account_action")?.text(
                (strings.total.labelify + investAcct.getAccountName()) + (getCurrencySuffix(
                    investAcctCurr,
                    null,
                    true
                ))
            )?.apply { if (!isDataExportMode()) this.alignRight()?.totalNone() }
            r.getCell("account")?.text(investAcct.getAccountName())
            r.getCell("cost_basis_error")
                ?.text(if (totalLocal.countInvalidCostBasis == 0) null else COST_BASIS_ERROR_FLAG)
                ?.apply {
                    if (!isDataExportMode()) {
                        this.colorNegative()
                    }
                }

            if (!localIsTarget) {
                r.getCell("gains_acct_curr")
                    ?.text(totalLocal.formattedTotalGains)
                    ?.apply { if (!isDataExportMode()) this.colorForAmount(totalLocal.totalGains) }
                r.getCell("acct_currency")
                    ?.text(getCurrencyIDStr(totalLocal.curr))
                    ?.reference(totalLocal.curr)
            }
            r.getCell("gains_rpt_curr")
                ?.text(totalTarget.formattedTotalGains)
                ?.apply { if (!isDataExportMode()) this.colorForAmount(totalTarget.totalGains) }

            r.getCell("rpt_currency")
                ?.text(getCurrencyIDStr(totalTarget.curr))
                ?.reference(totalTarget.curr)
            // The cell is kept so that, in export mode, notes2 can be joined into it below instead
            // of going into a row of its own.
            val notes1Cell = r.getCell("notes")?.text(notes1)
            r.addReportRowTail(RecordKey.AT, totalLocal.account, generalNWFilter, strings,
                costBasisNote = if (totalLocal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid)

            if (!isDataExportMode()) {
                addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive = totalLocal.inactive, acctCell = acctCell)
            }
            // The local notes are coloured red only on screen and only when the local error amount
            // is non-zero.
            if (!isDataExportMode() && totalLocal.errorTermGains != 0L) {
                notes1Cell?.colorNegative()
            }
            r.setDefaultReference(investAcct)
            if (!isDataExportMode()) {
                r.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                r.setDefaultStyle(CellStyle.Style.BOLD)
            }

            // In export mode the two notes share one cell: notes1 "A" and notes2 "B" become "A;
            // B", and blank notes1 leaves just "B". On screen, notes2 goes into a new row where
            // only the notes cell is set, in bold.
            notes2?.let { notes2String ->
                if (isDataExportMode()) {
                    val notes1Val = notes1.nullIfBlank
                    notes1Cell?.text = ((if (notes1Val != null) "$notes1; " else "") + notes2String)
                } else {
                    r = rpt.addRow()
                    r.getCell("notes")?.text(notes2)?.styleBold()?.apply {
                        // The target notes are coloured red only when the target error amount is
                        // non-zero.
                        if (!isDataExportMode() && totalTarget.errorTermGains != 0L) {
                            this.colorNegative()
                        }
                    }
                }
            }

            // The separator row closes each account's block in both display and export mode.
            addSepRow(rpt)
        }
    }
}
