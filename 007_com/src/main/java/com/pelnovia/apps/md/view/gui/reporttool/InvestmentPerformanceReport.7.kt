/*
 * Builds the cash-flow section of an investment performance report, plus helpers that format
 * values, color cells and fill the trailing columns by delegating to PortfolioReport and
 * GraphReportUtil. addCashFlowsRows picks a record key and labels from where the account sits in
 * the hierarchy. It then writes a separator and either one placeholder row or one row per index
 * across the local and target cash-flow lists. Each row is filled through addCashFlowCells and
 * closed with addReportRowTail. isDataExportMode() decides whether labels are repeated on every
 * row or whether cells get status colors and combined descriptions instead.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.AppDebug
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.MDStrings

class InvestmentPerformanceReport : ReportGenerator() {

    // Adds one row per cash flow entry, as many rows as the longer of the local and target lists
    private fun addCashFlowsRows(rpt: Report2, acct: Account?, localCashFlows: List<ROICashFlowEntry>?, targetCashFlows: List<ROICashFlowEntry>?, generalNWFilter: AcctFilter?) {
        var recordKey: PortfolioReport.RecordKey?
        var acctLabel: String?
        var secAcctLabel: String?
        val isSecurity = acct?.accountType === Account.AccountType.SECURITY

        // A null account and a top-level account both land here as the grand total. Past this
        // branch, acct is smart-cast to non-null inside the when.
        if (acct?.parentAccount == null) {
            recordKey = PortfolioReport.RecordKey.GTCF
            acctLabel = strings.total
            secAcctLabel = ""
        } else when (acct.accountType) {
            Account.AccountType.INVESTMENT -> {
                recordKey = PortfolioReport.RecordKey.IACF
                acctLabel = acct.accountName
                secAcctLabel = ""
            }
            Account.AccountType.SECURITY -> {
                recordKey = PortfolioReport.RecordKey.SACF
                acctLabel = acct.parentAccount!!.accountName
                secAcctLabel = acct.accountName
            }
            else -> {
                // Any other account type gets no record key and placeholder labels, so
                // addReportRowTail later writes no record_key cell for these rows.
                recordKey = null
                acctLabel = "???"
                secAcctLabel = "???"
            }
        }

        // When totals are skipped in data export, only security rows (SACF) go on. Investment and
        // grand-total sections return before even the separator row is added.
        if (shouldSkipTotalsWhenDataExport() && recordKey != PortfolioReport.RecordKey.SACF) {
            return
        }

        val usuallyExcludeNW = PortfolioReport.usuallyExcludeNW(generalNWFilter, acct)
        val isInactive = acct != null && acct.accountOrParentIsInactive

        rpt.addSepRow()

        var colAcct: ReportCell? = null
        var colSecAcct: ReportCell? = null
        var colCashFlow: ReportCell? = null

        var rowCtr: Int
        val noneStr = PortfolioReport.cashFlowNoneStr(strings, isDataExportMode())

        run {
            // The row count is the size of the longer non-null list. For example, 3 local and 5
            // target entries give 5 rows, and two null lists give 0.
            rowCtr = listOfNotNull(localCashFlows, targetCashFlows).maxOfOrNull { it.size } ?: 0
        }

        // With no cash flows on either side, a single row is written that shows the none string in
        // both transaction-type columns, and the method returns.
        if (rowCtr == 0) {
            val row = rpt.addRow()
            row.setDefaultReference(acct)

            // Export mode writes the real labels on every row. The GUI leaves the account column
            // blank and puts the cash-flow caption in the security column.
            colAcct = row.getCell("account")?.text(if (isDataExportMode()) acctLabel else null)
            colSecAcct = row.getCell("security_acct")?.text(if (isDataExportMode()) secAcctLabel else strings.report_cash_flow)
            if (isSecurity) {
                // isSecurity can only be true when acct is non-null, which the non-null assertions
                // here depend on.
                row.getCell("ticker")?.text(acct!!.currencyType.tickerSymbol)?.reference(acct.currencyType)
                row.getCell("basis_type")?.text(PortfolioReport.getBasisType(acct!!, strings))?.reference(acct)
            }
            colCashFlow = row.getCell("cash_flow_label")?.text(if (isDataExportMode()) strings.report_cash_flow else null)

            row.getCell("l_cashflow_txn_type")?.text(noneStr)
            row.getCell("t_cashflow_txn_type")?.text(noneStr)

            // Only a null account gets the total caption as its path, base and type labels.
            // Otherwise null is passed and addReportRowTail derives those labels from the account.
            row.addReportRowTail(recordKey, acct, generalNWFilter, strings, if (acct == null) strings.total else null, if (acct == null) strings.total else null, if (acct == null) strings.total else null)

            if (!isDataExportMode()) {
                addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, cell1 = colAcct, cell2 = colSecAcct, cell3 = colCashFlow)
                colAcct?.alignRight()
                colSecAcct?.alignRight()
                colCashFlow?.alignRight()
            }
            return
        }

        var i = 0
        while (i < rowCtr) {
            val row = rpt.addRow()
            row.setDefaultReference(acct)

            colAcct = row.getCell("account")?.text(if (isDataExportMode()) acctLabel else null)
            colSecAcct = row.getCell("security_acct")?.text(if (isDataExportMode()) secAcctLabel else strings.report_cash_flow)
            if (isSecurity) {
                row.getCell("ticker")?.text(acct!!.currencyType.tickerSymbol)?.reference(acct.currencyType)
                row.getCell("basis_type")?.text(PortfolioReport.getBasisType(acct!!, strings))?.reference(acct)
            }
            colCashFlow = row.getCell("cash_flow_label")?.text(if (isDataExportMode()) strings.report_cash_flow else null)

            // An index past the end of the shorter list yields null. For example, with 2 local
            // entries, row i = 3 leaves the local currency cell empty and addCashFlowCells skips
            // that side.
            val lcf = if (localCashFlows != null && i < localCashFlows.size) localCashFlows[i] else null
            row.getCell("l_currency")?.text(lcf?.investCurr?.idString)?.reference(lcf?.investCurr)
            row.getCell("l_irr")
            addCashFlowCells(row, localCashFlows, i, noneStr)

            val tcf = if (targetCashFlows != null && i < targetCashFlows.size) targetCashFlows[i] else null
            row.getCell("t_currency")?.text(tcf?.investCurr?.idString)?.reference(tcf?.investCurr)
            row.getCell("t_irr")
            addCashFlowCells(row, targetCashFlows, i, noneStr)

            row.addReportRowTail(recordKey, acct, generalNWFilter, strings, if (acct == null) strings.total else null, if (acct == null) strings.total else null, if (acct == null) strings.total else null)

            if (!isDataExportMode()) {
                addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, cell1 = colAcct, cell2 = colSecAcct, cell3 = colCashFlow)
                colAcct?.alignRight()
                colSecAcct?.alignRight()
                colCashFlow?.alignRight()
            }
            ++i
        }
    }

    private fun addCashFlowCells(row: ReportRow, cashFlows: List<ROICashFlowEntry>?, idx: Int, none: String) {
        // Each side always takes exactly three positions: transaction type, date and formatted
        // amount, each referencing the entry's source. This keeps the local and target columns
        // aligned when the lists differ in length.
        val cf = if (cashFlows != null && idx < cashFlows.size) cashFlows[idx] else null

        if (cf == null) {
            // Only the first row of an empty or missing list shows the none string. For example,
            // an empty list gives the none string plus 2 skipped cells at idx 0, and 3 skipped
            // cells on any later row.
            if (idx == 0) {
                row.addCell(none)
                row.skipCells(2)
            } else
                row.skipCells(3)
            return
        }

        row.addCell(cf.txnType).setReference(cf.source)
        row.addCell(_dateFormat.format(cf.dateInt)).setReference(cf.source)
        row.addCell(cf.investCurr.formatValue(cf.longValue, true)).setReference(cf.source)
    }

    /**
     * A null cell is ignored; otherwise the cell is colored by the sign or size of the amount, as
     * colorForAmount decides.
     */
    private fun applyColor(cell: ReportCell?, value: Number?) {
        cell?.colorForAmount(value)
    }

    private fun setColumnColors(total: SecurityResults, includeCash: Boolean, startBalCell: ReportCell?, startBasisCell: ReportCell?, startUrGainsCell: ReportCell?, buysCell: ReportCell?, sellsCell: ReportCell?, incomeCell: ReportCell?, rGainsCell: ReportCell?, deltaUrGainsCell: ReportCell?, adjBasisCell: ReportCell?, endBalCell: ReportCell?, endBasisCell: ReportCell?, endUrGainsCell: ReportCell?, returnCell: ReportCell?, rateCell: ReportCell?, irrCell: ReportCell?) {
        // includeCash switches the balance, cost-basis, unrealised-gain and adjusted-basis columns
        // to their WithCash totals. Buys, sells, income, realised gains, return, rate and IRR use
        // the same value either way.
        applyColor(startBalCell, if (includeCash) total.startBalWithCash else total.periodStartBal)
        applyColor(startBasisCell, if (includeCash) total.costBasisStartBalWithCash else total.costBasisStartBal)
        applyColor(startUrGainsCell, if (includeCash) total.startBalUnrealisedGainsWithCash else total.startBalUnrealisedGains)
        applyColor(buysCell, total.buys)
        applyColor(sellsCell, total.sells)
        applyColor(incomeCell, total.income)
        applyColor(rGainsCell, total.realisedGains)
        applyColor(deltaUrGainsCell, if (includeCash) total.unrealisedGainsWithCashDelta else total.unrealisedGainsDelta)
        applyColor(adjBasisCell, if (includeCash) total.adjCostBasisWithCashDelta else total.adjCostBasis)
        applyColor(endBalCell, if (includeCash) total.endBalWithCash else total.periodEndBal)
        applyColor(endBasisCell, if (includeCash) total.costBasisEndBalWithCash else total.costBasisEndBal)
        applyColor(endUrGainsCell, if (includeCash) total.endBalUnrealisedGainsWithCash else total.endBalUnrealisedGains)
        applyColor(returnCell, total.returnAmt)
        applyColor(rateCell, total.returnPercent)
        applyColor(irrCell, total.irr)
    }

    /**
     * These wrappers pass the current export mode, strings and decimal settings to the shared
     * formatters, with an empty string as the final argument.
     */
    private fun Report2.addSepRow() = PortfolioReport.addSepRow(this, isDataExportMode())

    private fun CurrencyType?.getCurrencySuffix(targetCurr: CurrencyType?, alwaysAdd: Boolean) = PortfolioReport.getCurrencySuffix(this, targetCurr, alwaysAdd, isDataExportMode())

    private fun Int.formatStartDate(): String = PortfolioReport.formatStartDate(this, strings, _dateFormat, isDataExportMode(), "")

    private fun CurrencyType?.formatValue(value: Long, fancy: Boolean) = PortfolioReport.formatValue(this, strings, value, fancy, dec, isDataExportMode(), "")

    private fun formatIRR(irr: Double, showPercent: Boolean = false): String = GraphReportUtil.formatIRR(mdGUI, dec, irr, showPercent, isDataExportMode(), "")

    private fun formatPercent(percent: Double, showPercent: Boolean = false): String = GraphReportUtil.formatIRR(mdGUI, dec, percent, showPercent, isDataExportMode(), "")

    /**
     * Explicit labels take priority over values derived from the account. The derived branch runs
     * only when both the account and the net-worth filter are present; otherwise the explicit
     * labels are written as given and status and net-worth cells are cleared.
     */
    private fun ReportRow.addReportRowTail(recordKey: PortfolioReport.RecordKey?, acct: Account?, generalNWFilter: AcctFilter?, strings: MDStrings, fullAcctPathLabel: String? = null, baseAcctLabel: String? = null, acctTypeLabel: String? = null, errorLabel: String? = null) {
        getCell("error")?.text(errorLabel)

        if (acct != null && generalNWFilter != null) {
            // The base account is the ancestor at depth 1 of the hierarchy, which is also set as
            // the cell's reference.
            val base = acct.getParentAtDepth(1)
            getCell("full_account_path")?.text(fullAcctPathLabel ?: acct.fullAccountName)
            getCell("base_account")?.text(baseAcctLabel ?: base?.accountName)?.reference(base)
            getCell("account_type")?.text(acctTypeLabel ?: acct.accountType.toString())
            getCell("status")?.text(if (acct.accountOrParentIsInactive) strings.account_is_inactive else "")
            // No is shown only for an account that is eligible for net worth yet not matched by
            // the general filter.
            getCell("incl_networth")?.text(if (acct.isAccountNetWorthEligible() && !generalNWFilter.matches(acct)) strings.no else "")
        } else {
            getCell("full_account_path")?.text(fullAcctPathLabel)
            getCell("base_account")?.text(baseAcctLabel)
            getCell("account_type")?.text(acctTypeLabel)
            getCell("status")?.text("")
            getCell("incl_networth")?.text("")
        }

        // The record key is appended last, and only when one was chosen.
        if (recordKey != null) {
            addRecordKey(recordKey)
        }
    }

    private fun ReportRow.addRecordKey(key: PortfolioReport.RecordKey): ReportCell? {
        // The tooltip text is the labelified export-key caption plus the key's description,
        // followed by the enum name in single quotes.
        val descStr = "${(strings.xprt_key.labelify + key.description(strings)).labelify}'${key.name}'"

        // In GUI debug mode the key text is appended to the row description after "; ", or
        // replaces it when it is blank or null.
        if (!isDataExportMode() && AppDebug.DEBUG.isEnabled) {
            this.description = this.description?.takeIf { it.isNotBlank() }?.let { "$it; $descStr" } ?: descStr
        }

        return getCell("record_key")?.text(key.name)?.description(descStr)
    }

    /**
     * Returns at once in export mode or when all three cells are null. Otherwise the three cells
     * get the same color and the same combined tooltip.
     */
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean = false, cell1: ReportCell?, cell2: ReportCell?, cell3: ReportCell?) {
        if (isDataExportMode()) return
        if (cell1 == null && cell2 == null && cell3 == null) return

        // Only cell1's existing description is carried into the combined text. That text is then
        // applied to all three cells, so cell2 and cell3 lose their own descriptions.
        val descA = cell1?.description
        val descB = if (usuallyExcludeNW) "${strings.net_worth.labelify}${strings.no}" else null
        val descC = if (isInactive) strings.account_is_inactive else null
        val descD = if (isHidden) strings.hide else null
        // Parts are joined with "; ". When nothing applies the result is null, and the existing
        // descriptions are left untouched.
        val combined = listOfNotNull(descA, descB, descC, descD).ifEmpty { null }?.joinToString("; ")

        // Net-worth exclusion takes precedence with the negative color. Otherwise the inactive
        // color is applied when the account is inactive or hidden.
        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }

        if (combined != null) {
            cell1?.description(combined)
            cell2?.description(combined)
            cell3?.description(combined)
        }
    }
}
