/*
 * Appends the summary rows of a cost basis report to a Report2: a security total, a cash balance,
 * an investment account total and the closing grand-total block. Each helper calls addRow on the
 * report it is given, so rows appear in the order the helpers are called. Cells are filled by the
 * field keys below. Every helper checks isDataExportMode. In export mode the basis columns get raw
 * values and all screen styling is skipped. Otherwise, amounts go only into the total columns, and
 * rows get subtotal or grand-total rules, colour by sign and bold type.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.getLabelify

class CostBasisReport : ReportGenerator() {

    /**
     * Column keys shared by every row builder. getCell can return null, so each cell call below is
     * chained with ?. and a column missing from the report simply stays unset.
     */
    companion object {
        private const val FIELD_DATE = "date"
        private const val FIELD_TAX_DATE = "tax_date"
        private const val FIELD_TXN_DATE = "txn_date"
        private const val FIELD_ACCOUNT = "account"
        private const val FIELD_SECURITY = "security"
        private const val FIELD_TICKER = "ticker"
        private const val FIELD_BASIS_TYPE = "basis_type"
        private const val FIELD_SHARES = "shares"
        private const val FIELD_SHARES_ADJUSTED = "shares_adjusted"
        private const val FIELD_BASIS_ACCT_CURR = "basis_acct_curr"
        private const val FIELD_BASIS_RPT_CURR = "basis_rpt_curr"
        private const val FIELD_RPT_CURRENCY = "rpt_currency"
        private const val FIELD_ACCT_CURRENCY = "acct_currency"
        private const val FIELD_ACCOUNT_ACTION = "account_action"
        private const val FIELD_TOTAL_ACCT_CURR = "total_acct_curr"
        private const val FIELD_TOTAL_RPT_CURR = "total_rpt_curr"
    }

    /**
     * Adds one total row for a security account, with totalLocal in the investment account's
     * currency and totalTarget in the report currency. With showCostBasisTxns the row closes the
     * detail rows above it: it is labelled as a total, ruled as a subtotal and set bold. Without
     * it, the row stands alone and shows the account name. isCostBasisInvalid swaps the on-screen
     * target total for an invalid message, and applyTopLine adds a subtotal rule over the two
     * basis columns.
     */
    private fun addSecurityTotalRow(rpt: Report2, totalLocal: Long, totalTarget: Long, active: Boolean, secAcct: Account, investAcctCurr: CurrencyType,
                                    targetCurrency: CurrencyType, showCostBasisTxns: Boolean, generalNWFilter: AcctFilter,
                                    isCostBasisInvalid: Boolean = false, applyTopLine: Boolean = false)
    {
        // skip security total row in data export mode
        if (shouldSkipTotalsWhenDataExport() && showCostBasisTxns) {
            return
        }

        val secCurr = secAcct.currencyType
        // Export mode forces this to false so both currency columns are always filled there. On
        // screen, a USD account in a USD report leaves the local column blank instead of repeating
        // the same amount.
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        // True for an account that counts toward net worth in general but is not matched by the
        // report's net worth filter; it drives the status colour and description on the label
        // cell.
        val usuallyExcludeNW = secAcct.isAccountNetWorthEligible && !generalNWFilter.matches(secAcct)
        val isInactive = !active

        val row = rpt.addRow()
        val colDate = row.getCell(FIELD_DATE)
        val colTaxDate = row.getCell(FIELD_TAX_DATE)
        val colTxnDate = row.getCell(FIELD_TXN_DATE)
        val colShares = row.getCell(FIELD_SHARES)
        val colSharesAdj = row.getCell(FIELD_SHARES_ADJUSTED)
        // For example, an account named Growth with showCostBasisTxns false reads "Growth - " plus
        // its basis type on screen, and just "Growth" in export.
        val colAcctAct = row.getCell(FIELD_ACCOUNT_ACTION)?.text((if (showCostBasisTxns) strings.total else secAcct.accountName) + if (!isDataExportMode()) " - " + getBasisType(secAcct) else "")
        val colAcct = row.getCell(FIELD_ACCOUNT)?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
        val colSec = row.getCell(FIELD_SECURITY)?.text(secCurr.name)?.reference(secAcct)
        val colTicker = row.getCell(FIELD_TICKER)?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
        val colBType = row.getCell(FIELD_BASIS_TYPE)?.text(getBasisType(secAcct))?.reference(secAcct)

        val totalLocalStr = if (localIsTarget) null else formatValue(investAcctCurr, totalLocal, true)
        // The basis columns get a value only in export mode; on screen the same amount is shown
        // only in the total column.
        val colBasisLocal = row.getCell(FIELD_BASIS_ACCT_CURR)?.text(if (isDataExportMode()) totalLocalStr else null)
        val colTotalLocal = row.getCell(FIELD_TOTAL_ACCT_CURR)?.text(totalLocalStr)
        val colAcctCurr = row.getCell(FIELD_ACCT_CURRENCY)?.text(investAcctCurr.idString)?.reference(investAcctCurr)

        // The invalid message replaces the number only on screen. Export keeps the formatted
        // number here and receives the message through populateExportCells instead.
        val totalTargetStr = if (isCostBasisInvalid && !isDataExportMode()) strings.cost_basis_invalid else formatValue(targetCurrency, totalTarget, true)
        val colBasisTarget = row.getCell(FIELD_BASIS_RPT_CURR)?.text(if (isDataExportMode()) totalTargetStr else null)
        val colTotalTarget = row.getCell(FIELD_TOTAL_RPT_CURR)?.text(totalTargetStr)
        val colRptCurr = row.getCell(FIELD_RPT_CURRENCY)?.text(targetCurrency.idString)?.reference(targetCurrency)
        populateExportCells(row, if (isCostBasisInvalid) strings.cost_basis_invalid else null, secAcct, generalNWFilter)
        val colKey = addRecordKey(row, RecordKey.SST)?.totalNone()

        // formatting for HTML/text/screen
        if (!isDataExportMode()) {
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcctAct)
            colAcctAct?.alignRight()

            if (showCostBasisTxns) {
                colDate?.totalSubtotal()
                colTaxDate?.totalSubtotal()
                colTxnDate?.totalSubtotal()
                colShares?.totalSubtotal()
                colSharesAdj?.totalSubtotal()
                colTotalTarget?.totalSubtotal()
                // Local columns get a rule only when they hold a value, that is, when the account
                // and report currencies differ or in export.
                if (!localIsTarget) {
                    colBasisLocal?.totalSubtotal()
                    colTotalLocal?.totalSubtotal()
                }
            }

            if (applyTopLine) {
                colBasisLocal?.totalSubtotal()
                colBasisTarget?.totalSubtotal()
            }

            colBasisLocal?.colorForAmount(totalLocal)
            colTotalLocal?.colorForAmount(totalLocal)
            colBasisTarget?.colorForAmount(totalTarget)
            // An invalid basis is shown bold in the negative colour whatever the sign of
            // totalTarget, so it stands out even when the amount is positive.
            if (isCostBasisInvalid) {
                colTotalTarget?.styleBold()?.colorNegative()
            } else {
                colTotalTarget?.colorForAmount(totalTarget)
            }

            // for detail rows, mark the basis and total cells as subtotals
            if (showCostBasisTxns) {
                colBasisTarget?.totalSubtotal()
                colTotalTarget?.totalSubtotal()
            }

            // for detail rows, make the total row bold
            if (showCostBasisTxns) {
                row.setDefaultStyle(CellStyle.Style.BOLD)
            }
        }
        row.setDefaultReference(secAcct)
    }

    /**
     * Adds a cash balance row for an investment account and returns it so the caller can keep
     * working on it. The balances are given in both currencies. Unlike the security row, it has no
     * invalid case and no early skip in export mode, and bold is left to the caller.
     */
    private fun addCashBalanceRow(rpt: Report2, cashBalLocal: Long, cashBalTarget: Long, active: Boolean, investAcct: Account, targetCurrency: CurrencyType,
                                  bold: Boolean, generalNWFilter: AcctFilter, asOfDate: Int): ReportRow
    {
        val investAcctCurr = investAcct.currencyType
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        val usuallyExcludeNW = investAcct.isAccountNetWorthEligible && !generalNWFilter.matches(investAcct)
        val isInactive = !active

        val row = rpt.addRow()
        val colAcctAct = row.getCell(FIELD_ACCOUNT_ACTION)?.text(strings.table_column_cashbal)
        val colAcct = row.getCell(FIELD_ACCOUNT)?.text(investAcct.accountName)?.reference(investAcct)
        val colSec = row.getCell(FIELD_SECURITY)?.text(strings.table_column_cashbal)
        // The as-of date is passed as both dates, so the cash row covers a single day; the date
        // cells are styled plain even when the row is bold.
        val colDates = setDateCells(row, asOfDate, asOfDate)?.stylePlain()

        val totalLocalStr = if (localIsTarget) null else formatValue(investAcctCurr, cashBalLocal, true)
        val colBasisLocal = row.getCell(FIELD_BASIS_ACCT_CURR)?.text(if (isDataExportMode()) totalLocalStr else null)
        val colTotalLocal = row.getCell(FIELD_TOTAL_ACCT_CURR)?.text(totalLocalStr)
        val colAcctCurr = row.getCell(FIELD_ACCT_CURRENCY)?.text(investAcctCurr.idString)?.reference(investAcctCurr)

        val totalTargetStr = formatValue(targetCurrency, cashBalTarget, true)
        val colBasisTarget = row.getCell(FIELD_BASIS_RPT_CURR)?.text(if (isDataExportMode()) totalTargetStr else null)
        val colTotalTarget = row.getCell(FIELD_TOTAL_RPT_CURR)?.text(totalTargetStr)
        val colRptCurr = row.getCell(FIELD_RPT_CURRENCY)?.text(targetCurrency.idString)?.reference(targetCurrency)
        populateExportCells(row, null, investAcct, generalNWFilter)
        val colKey = addRecordKey(row, RecordKey.CAT)?.totalNone()

        // formatting for HTML/text/screen
        if (!isDataExportMode()) {
            colAcctAct?.alignRight()
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcctAct)
            colBasisLocal?.colorForAmount(cashBalLocal)
            colTotalLocal?.colorForAmount(cashBalLocal)
            colBasisTarget?.colorForAmount(cashBalTarget)
            colTotalTarget?.colorForAmount(cashBalTarget)

            if (bold) row.setDefaultStyle(CellStyle.Style.BOLD)
        }
        row.setDefaultReference(investAcct)

        return row
    }

    /**
     * Adds the closing total for one investment account and then a separator row, so the next
     * account's rows start after a gap. In export mode the row is skipped whenever
     * shouldSkipTotalsWhenDataExport is true, with no detail flag involved. The local total is
     * left blank under the same currency rule as the other rows.
     */
    private fun addInvestmentAcctTotalRow(rpt: Report2, investAcct: Account, totalLocal: Long, totalTarget: Long,
                                          investAcctCurr: CurrencyType, targetCurrency: CurrencyType, generalNWFilter: AcctFilter)
    {
        // skip investment account total row in data export mode
        if (shouldSkipTotalsWhenDataExport()) {
            return
        }

        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        val usuallyExcludeNW = investAcct.isAccountNetWorthEligible && !generalNWFilter.matches(investAcct)
        // Inactive status comes from the account or its parent here, while the other helpers take
        // it from the active argument.
        val isInactive = investAcct.accountOrParentIsInactive
        val row = rpt.addRow()

        // The label joins the labelled total word, the account name and a currency suffix into one
        // cell.
        val totalRow = row.getCell(FIELD_ACCOUNT_ACTION)?.text(getLabelify(strings.total) + investAcct.accountName + getCurrencySuffix(investAcctCurr, null, true))
        row.getCell(FIELD_ACCOUNT)?.text(investAcct.accountName)?.reference(investAcct)

        if (isDataExportMode()) {
            row.getCell(FIELD_BASIS_ACCT_CURR)?.text(if (localIsTarget) null else formatValue(investAcctCurr, totalLocal, true))
        }

        val colTotalLocal = row.getCell(FIELD_TOTAL_ACCT_CURR)?.text(if (localIsTarget) null else formatValue(investAcctCurr, totalLocal, true))
        row.getCell(FIELD_ACCT_CURRENCY)?.text(getCurrencyIDStr(investAcctCurr))?.reference(investAcctCurr)

        if (isDataExportMode()) {
            row.getCell(FIELD_BASIS_RPT_CURR)?.text(formatValue(targetCurrency, totalTarget, true))
        }

        val colTotalTarget = row.getCell(FIELD_TOTAL_RPT_CURR)?.text(formatValue(targetCurrency, totalTarget, true))
        row.getCell(FIELD_RPT_CURRENCY)?.text(targetCurrency.idString)?.reference(targetCurrency)
        populateExportCells(row, null, investAcct, generalNWFilter)
        val colKey = addRecordKey(row, RecordKey.AT)?.totalNone()

        // formatting for HTML/text/screen
        if (!isDataExportMode()) {
            totalRow?.alignRight()?.totalNone()
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, totalRow)
            // The grand-total rule is drawn on the local column only when that column holds a
            // value.
            if (!localIsTarget) colTotalLocal?.totalGrandtotal()
            colTotalLocal?.colorForAmount(totalLocal)
            colTotalTarget?.colorForAmount(totalTarget)

            row.setDefaultTotal(CellStyle.Total.GRAND)
            row.setDefaultStyle(CellStyle.Style.BOLD)
        }
        row.setDefaultReference(investAcct)
        addSepRow(rpt)
    }

    /**
     * Writes the final block, headed by a separator row: optional subtotal rows for cost basis and
     * for cash, then a total row that is always added unless totals are skipped in export.
     */
    private fun addGrandTotalRow(rpt: Report2, targetCurrency: CurrencyType, grandTotal: Totalizer,
                                 showZeroBalCostBasis: Boolean, showInvestAcctCashBals: Boolean)
    {
        var row: ReportRow? = null
        var totalRow: ReportCell?
        var colTotalTarget: ReportCell?

        if (shouldSkipTotalsWhenDataExport()) {
            return
        }

        // Cash must be zero when cash balances are hidden, because the grand total would otherwise
        // include cash with no row to show it. Kotlin's assert only runs when JVM assertions are
        // enabled.
        assert(showInvestAcctCashBals || grandTotal.cash == 0L)

        addSepRow(rpt)

        // cost basis and cash subtotals (only if cash is shown and is nonzero or zero balances are shown)
        if (showInvestAcctCashBals && (showZeroBalCostBasis || grandTotal.cash != 0L)) {
            row = rpt.addRow()
            totalRow = row.getCell(FIELD_ACCOUNT_ACTION)?.text("   " + getLabelify(strings.report_subtotallabel)) // indent so Grand Total stands out
            row.getCell(FIELD_ACCOUNT)?.text(getLabelify(strings.report_subtotallabel))
            if (isDataExportMode()) {
                // In export the value is written to the basis column too, matching how the
                // per-account rows fill their export cells.
                row.getCell(FIELD_BASIS_RPT_CURR)?.text(formatValue(targetCurrency, grandTotal.costBasis, true))
            }
            colTotalTarget = row.getCell(FIELD_TOTAL_RPT_CURR)?.text(formatValue(targetCurrency, grandTotal.costBasis, true))
            if (!isDataExportMode()) colTotalTarget?.colorForAmount(grandTotal.costBasis)
            row.getCell(FIELD_RPT_CURRENCY)?.text(targetCurrency.idString)?.reference(targetCurrency)
            val colKey = addRecordKey(row, RecordKey.RST)?.totalNone()

            if (!isDataExportMode()) {
                row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                row.setDefaultStyle(CellStyle.Style.BOLD)
            }

            // The second row reuses row and totalRow and follows the same fill order as the first,
            // with cash in place of cost basis.
            row = rpt.addRow()
            totalRow = row.getCell(FIELD_ACCOUNT_ACTION)?.text("   " + getLabelify(strings.report_subtotal_for) + strings.cash) // indent so Grand Total stands out
            row.getCell(FIELD_ACCOUNT)?.text(getLabelify(strings.report_subtotal_for) + strings.cash)
            if (isDataExportMode()) {
                row.getCell(FIELD_BASIS_RPT_CURR)?.text(formatValue(targetCurrency, grandTotal.cash, true))
            }
            colTotalTarget = row.getCell(FIELD_TOTAL_RPT_CURR)?.text(formatValue(targetCurrency, grandTotal.cash, true))
            if (!isDataExportMode()) colTotalTarget?.colorForAmount(grandTotal.cash)
            row.getCell(FIELD_RPT_CURRENCY)?.text(targetCurrency.idString)?.reference(targetCurrency)
            val colKey2 = addRecordKey(row, RecordKey.CGT)?.totalNone()
            if (!isDataExportMode()) row.setDefaultStyle(CellStyle.Style.BOLD)
            addSepRow(rpt)
        }

        // The grand total uses Totalizer.grandTotal directly rather than adding the two subtotals
        // here.
        row = rpt.addRow()
        totalRow = row.getCell(FIELD_ACCOUNT_ACTION)?.text(strings.total + getCurrencySuffix(targetCurrency, null, true))
        row.getCell(FIELD_ACCOUNT)?.text(strings.total)
        if (isDataExportMode()) row.getCell(FIELD_BASIS_RPT_CURR)?.text(formatValue(targetCurrency, grandTotal.grandTotal, true))
        colTotalTarget = row.getCell(FIELD_TOTAL_RPT_CURR)?.text(formatValue(targetCurrency, grandTotal.grandTotal, true))
        if (!isDataExportMode()) colTotalTarget?.colorForAmount(grandTotal.grandTotal)
        row.getCell(FIELD_RPT_CURRENCY)?.text(targetCurrency.idString)?.reference(targetCurrency)
        val colKey4 = addRecordKey(row, RecordKey.GT)?.totalNone()

        // formatting for HTML, text, screen
        if (!isDataExportMode()) {
            row.setDefaultTotal(CellStyle.Total.GRAND)
            row.setDefaultStyle(CellStyle.Style.BOLD)
        }
    }

}
