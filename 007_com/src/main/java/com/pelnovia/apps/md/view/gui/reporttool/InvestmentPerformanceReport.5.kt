/*
 * Builds the total row, and optionally a subtotal row, for one investment account inside an
 * investment performance report. addAcctTotalRow first decides whether the account stays visible.
 * If it does not, every row added since acctTotal.initialRow is deleted, so the account's detail
 * rows must already be in the report before this call. Visible accounts have their local and/or
 * target-currency results passed to postProcessResults before any cell reads their return or IRR
 * values. Then come optional cash-flow rows, an optional securities-only subtotal with a cash row,
 * and finally the cash-inclusive account total row.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.labelify

/**
 * Report generator whose shown member adds per-account total rows to a Report2.
 */
class InvestmentPerformanceReport : ReportGenerator() {

    /**
     * Returns false when the account is hidden and its rows were removed. Returns true when rows
     * were kept, including the data-export case where the total rows themselves are skipped.
     */
    private fun addAcctTotalRow(rpt : Report2, dateRange : DateRange, acctTotal : TotalValues,
                                cashFlows : List<ROICashFlowEntry>,
                                selectedCurrencyOption : PortfolioReport.Companion.CurrencyOption?,
                                generalNWFilter: AcctFilter?,
                                showInvestAcctCashBalances : Boolean,
                                onlyShowNonZeroBalAccts : Boolean,
                                onlyShowInvestsOwndTdxDurPer : Boolean,
                                showIRRCashFlows : Boolean,
                                constantCurrency: Boolean) : Boolean {

        // acct and localCurr are forced non-null with !!, so a TotalValues without them throws a
        // NullPointerException here. targetCurr is used as it stands.
        val acct = acctTotal.acct!!
        val localCurr = acctTotal.localCurr!!
        val targetCurr = acctTotal.targetCurr
        val localSecurityResults = acctTotal.localSecurityResults
        val convertedSecurityResults = acctTotal.convertedSecurityResults
        // Used only for the status colouring applied outside data-export mode, on both the
        // subtotal and the total row.
        val usuallyExcludeNW = PortfolioReport.usuallyExcludeNW(generalNWFilter, acct)
        val isInactive = acctTotal.inactive

        // With no non-zero filter the row is shown outright; otherwise showRow starts false and
        // one of the tests below must turn it on.
        var showRow = onlyShowNonZeroBalAccts == false
        // getCashBalances runs before the visibility check, so it also runs for accounts that are
        // then dropped; its return value is discarded here.
        if (showInvestAcctCashBalances)
            acctTotal.getCashBalances(dateRange, constantCurrency)

        if (showRow == false) {
            // This branch is reached only when showRow started false, which happens only when
            // onlyShowNonZeroBalAccts is set.
            if (onlyShowNonZeroBalAccts) {
                // The owned-or-transacted test replaces the end-balance test rather than adding to
                // it. For example, an account with a non-zero end balance but no holding or
                // transaction in the period is hidden when this flag is on.
                if (onlyShowInvestsOwndTdxDurPer) {
                    if (localSecurityResults.ownedOrTransactedInPeriod)
                        showRow = true
                } else if (localSecurityResults.isZeroEndBalanceWithCash() == false) {
                    showRow = true
                }
            }
            if (showRow == false) {
                // drop the rows already added for this account
                while (rpt.rowCount > acctTotal.initialRow) {
                    // The last row is always at index rowCount - 1, so each pass removes the
                    // current final row.
                    val row = rpt.getRow(rpt.rowCount - 1)
                    rpt.removeRow(row!!)
                }
                return false
            }
        }

        // both_currencies processes both the local and the target results. A null option matches
        // neither test, so no post-processing runs and the suffix below is empty.
        if (selectedCurrencyOption == PortfolioReport.Companion.CurrencyOption.account_currency || selectedCurrencyOption == PortfolioReport.Companion.CurrencyOption.both_currencies) {
            postProcessResults(localCurr, dateRange, cashFlows, localSecurityResults, "IPR: Account Total (local)")
        }

        if (selectedCurrencyOption == PortfolioReport.Companion.CurrencyOption.report_currency || selectedCurrencyOption == PortfolioReport.Companion.CurrencyOption.both_currencies) {
            // The local cash flows are cloned into the target currency. The period end date is
            // passed only in constant-currency mode; otherwise null is passed.
            val targetCashFlows = IRR.cloneCashFlows(cashFlows, targetCurr, if (constantCurrency) dateRange.endDateInt else null)
            postProcessResults(targetCurr, dateRange, targetCashFlows, convertedSecurityResults, "IPR: Account Total (target)")
        }

        // Cash-flow rows are added before any total row, so they appear above the subtotal and the
        // total for this account.
        if (showIRRCashFlows) {
            addCashFlowsRows(rpt, acctTotal.acct, localSecurityResults.cashFlows, convertedSecurityResults.cashFlows, generalNWFilter)
        }

        // Example: report_currency calls getCurrencySuffix(targetCurr, targetCurr, false).
        // both_currencies, or a null option, gives an empty suffix.
        val suff = when (selectedCurrencyOption) {
            PortfolioReport.Companion.CurrencyOption.report_currency -> getCurrencySuffix(targetCurr, targetCurr, false)
            PortfolioReport.Companion.CurrencyOption.account_currency -> getCurrencySuffix(localCurr, targetCurr, false)
            else -> ""
        }

        // These cell holders are reused: the subtotal row fills them first, then the total row
        // reassigns every one. The l_ prefix marks local-currency cells and the t_ prefix marks
        // target-currency cells.
        var colAcct: ReportCell? = null
        var colSecAcct: ReportCell? = null
        var col_cb_error: ReportCell? = null

        var l_col_start_balWE: ReportCell? = null
        var l_col_start_costbasisWE: ReportCell? = null
        var l_col_start_glWE: ReportCell? = null
        var l_col_buysWE: ReportCell? = null
        var l_col_sellsWE: ReportCell? = null
        var l_col_incomeWE: ReportCell? = null
        var l_col_post_gainsRealWE: ReportCell? = null
        var l_col_post_gainsUnrealWE: ReportCell? = null
        var l_col_post_adjCostBasisWE: ReportCell? = null
        var l_col_post_balWE: ReportCell? = null
        var l_col_post_costbasisWE: ReportCell? = null
        var l_col_post_glWE: ReportCell? = null
        var l_col_returnAmt: ReportCell? = null
        var l_col_returnPer: ReportCell? = null
        var l_col_irr: ReportCell? = null

        var t_col_start_balWE: ReportCell? = null
        var t_col_start_costbasisWE: ReportCell? = null
        var t_col_start_glWE: ReportCell? = null
        var t_col_buysWE: ReportCell? = null
        var t_col_sellsWE: ReportCell? = null
        var t_col_incomeWE: ReportCell? = null
        var t_col_post_gainsRealWE: ReportCell? = null
        var t_col_post_gainsUnrealWE: ReportCell? = null
        var t_col_post_adjCostBasisWE: ReportCell? = null
        var t_col_post_balWE: ReportCell? = null
        var t_col_post_costbasisWE: ReportCell? = null
        var t_col_post_glWE: ReportCell? = null
        var t_col_returnAmt: ReportCell? = null
        var t_col_returnPer: ReportCell? = null
        var t_col_irr: ReportCell? = null

        // The securities-only subtotal appears only when cash balances and cash flows are both
        // shown and totals are not skipped for export. The cash row at the end of this block needs
        // only showInvestAcctCashBalances.
        if (showInvestAcctCashBalances) {
            if (showIRRCashFlows) {
                if (!shouldSkipTotalsWhenDataExport()) {
                    var row = rpt.addRow()
                    colAcct = row.addCell(acctTotal.acct.accountName)
                    // In data-export mode the label cell is added empty, so the remaining columns
                    // keep their positions.
                    colSecAcct = row.addCell(if (isDataExportMode()) null else "   " + strings.report_subtotal_for.labelify + acctTotal.acct.accountName + suff)
                    row.getCell("cash_flow_label")
                    // A "*" marks an account with at least one invalid cost basis. A count of zero
                    // leaves the cell empty.
                    col_cb_error = row.addCell(if (acctTotal.countInvalidCostBasis == 0) null else "*")
                    row.addCell(formatStartDate(localSecurityResults.earliestDate))

                    row.addCell(localCurr.idString).reference(localCurr)
                    // The subtotal reads the securities-only balances (periodStartBal,
                    // costBasisStartBal and the rest). The total row further down reads the
                    // WithCash variants of the same figures.
                    l_col_start_balWE = row.addCell(localCurr.formatValue(((localSecurityResults.periodStartBal)), true))
                    l_col_start_costbasisWE = row.addCell(localCurr.formatValue(((localSecurityResults.costBasisStartBal)), true))
                    l_col_start_glWE = row.addCell(localCurr.formatValue(((localSecurityResults.startBalUnrealisedGains)), true))
                    l_col_buysWE = row.addCell(localCurr.formatValue(((localSecurityResults.buys)), true))
                    l_col_sellsWE = row.addCell(localCurr.formatValue(((localSecurityResults.sells)), true))
                    l_col_incomeWE = row.addCell(localCurr.formatValue(((localSecurityResults.income)), true))
                    l_col_post_gainsRealWE = row.addCell(localCurr.formatValue(((localSecurityResults.realisedGains)), true))
                    l_col_post_gainsUnrealWE = row.addCell(localCurr.formatValue(((localSecurityResults.unrealisedGainsDelta)), true))
                    l_col_post_adjCostBasisWE = row.addCell(localCurr.formatValue(((localSecurityResults.adjCostBasis)), true))
                    l_col_post_balWE = row.addCell(localCurr.formatValue(((localSecurityResults.periodEndBal)), true))
                    l_col_post_costbasisWE = row.addCell(localCurr.formatValue(((localSecurityResults.costBasisEndBal)), true))
                    l_col_post_glWE = row.addCell(localCurr.formatValue(((localSecurityResults.endBalUnrealisedGains)), true))
                    l_col_returnAmt = row.addCell(localCurr.formatValue(((localSecurityResults.returnAmt)), true))
                    l_col_returnPer = row.addCell(formatPercent(localSecurityResults.returnPercent))
                    l_col_irr = row.addCell(formatIRR(localSecurityResults.irr))

                    // Leaves the local cash-flow type and value columns empty, so the spacer and
                    // the target-currency cells that follow stay under their own headers.
                    skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)

                    // Empty spacer cell between the local-currency group and the target-currency
                    // group.
                    row.addCell()
                    row.addCell(targetCurr.idString).reference(targetCurr)
                    t_col_start_balWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.periodStartBal)), true))
                    t_col_start_costbasisWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.costBasisStartBal)), true))
                    t_col_start_glWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.startBalUnrealisedGains)), true))
                    t_col_buysWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.buys)), true))
                    t_col_sellsWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.sells)), true))
                    t_col_incomeWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.income)), true))
                    t_col_post_gainsRealWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.realisedGains)), true))
                    t_col_post_gainsUnrealWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.unrealisedGainsDelta)), true))
                    t_col_post_adjCostBasisWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.adjCostBasis)), true))
                    t_col_post_balWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.periodEndBal)), true))
                    t_col_post_costbasisWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.costBasisEndBal)), true))
                    t_col_post_glWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.endBalUnrealisedGains)), true))
                    t_col_returnAmt = row.addCell(targetCurr.formatValue(((convertedSecurityResults.returnAmt)), true))
                    t_col_returnPer = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
                    t_col_irr = row.addCell(formatIRR(convertedSecurityResults.irr))

                    skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)

                    // Subtotal rows carry RecordKey.IASST and total rows carry IAT. The
                    // cost_basis_invalid note is passed only when countInvalidCostBasis is
                    // non-zero.
                    addReportRowTail(row, PortfolioReport.RecordKey.IASST, acctTotal.acct, generalNWFilter, strings, null, null, null, if (acctTotal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid)

                    row.setDefaultReference(acctTotal.acct)

                    // Styling is applied only outside export mode. The !! assertions hold because
                    // each of these cells was assigned just above in this same branch.
                    if (!isDataExportMode()){
                        addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcct, colSecAcct, null)
                        col_cb_error!!.colorNegative()

                        colAcct!!.totalNone()
                        colSecAcct!!.totalNone()

                        // The second argument is false for the subtotal row, while the total row
                        // passes true for the same colouring call.
                        setColumnColors(localSecurityResults, false,
                            l_col_start_balWE,
                            l_col_start_costbasisWE,
                            l_col_start_glWE,
                            l_col_buysWE,
                            l_col_sellsWE,
                            l_col_incomeWE,
                            l_col_post_gainsRealWE,
                            l_col_post_gainsUnrealWE,
                            l_col_post_adjCostBasisWE,
                            l_col_post_balWE,
                            l_col_post_costbasisWE,
                            l_col_post_glWE,
                            l_col_returnAmt,
                            l_col_returnPer,
                            l_col_irr)

                        setColumnColors(convertedSecurityResults, false,
                            t_col_start_balWE,
                            t_col_start_costbasisWE,
                            t_col_start_glWE,
                            t_col_buysWE,
                            t_col_sellsWE,
                            t_col_incomeWE,
                            t_col_post_gainsRealWE,
                            t_col_post_gainsUnrealWE,
                            t_col_post_adjCostBasisWE,
                            t_col_post_balWE,
                            t_col_post_costbasisWE,
                            t_col_post_glWE,
                            t_col_returnAmt,
                            t_col_returnPer,
                            t_col_irr)

                        row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                        row.setDefaultStyle(CellStyle.Style.BOLD)
                    }
                    // The separator row closes the subtotal, so the cash row added next starts
                    // after it.
                    rpt.addSepRow()
                }
            }
            // Runs whether or not the subtotal was added, as long as cash balances are shown.
            addSecAcctCashRow(rpt, acctTotal, generalNWFilter)
        }

        // When export skips totals, the method returns true: the account counts as visible even
        // though no total row is written.
        if (shouldSkipTotalsWhenDataExport()) return true

        var row = rpt.addRow()
        colAcct = row.addCell(acctTotal.acct.accountName)
        // The total row is labelled with acctTotal.label plus the currency suffix. The subtotal
        // instead uses the report_subtotal_for text indented by three spaces.
        colSecAcct = row.addCell(if (isDataExportMode()) null else acctTotal.label + suff)
        row.getCell("cash_flow_label")
        col_cb_error = row.addCell(if (acctTotal.countInvalidCostBasis == 0) null else "*")
        // With cash balances shown, the account-level earliest date is used; otherwise the date
        // comes from the converted securities results.
        val earliestDate = if (showInvestAcctCashBalances)
            acctTotal.earliestDate
        else
            convertedSecurityResults.earliestDate
        row.addCell(formatStartDate(earliestDate))

        row.addCell(localCurr.idString).reference(localCurr)
        // Balance, cost-basis and unrealised-gain columns use the WithCash fields. Buys, sells,
        // income, realised gains, return amount, return percent and IRR come from the same fields
        // as in the subtotal row.
        l_col_start_balWE = row.addCell(localCurr.formatValue(((localSecurityResults.startBalWithCash)), true))
        l_col_start_costbasisWE = row.addCell(localCurr.formatValue(((localSecurityResults.costBasisStartBalWithCash)), true))
        l_col_start_glWE = row.addCell(localCurr.formatValue(((localSecurityResults.startBalUnrealisedGainsWithCash)), true))
        l_col_buysWE = row.addCell(localCurr.formatValue(((localSecurityResults.buys)), true))
        l_col_sellsWE = row.addCell(localCurr.formatValue(((localSecurityResults.sells)), true))
        l_col_incomeWE = row.addCell(localCurr.formatValue(((localSecurityResults.income)), true))
        l_col_post_gainsRealWE = row.addCell(localCurr.formatValue(((localSecurityResults.realisedGains)), true))
        // The unrealised-gain and adjusted-cost-basis deltas here are the WithCash versions, so
        // they match the WithCash start and end balances beside them.
        l_col_post_gainsUnrealWE = row.addCell(localCurr.formatValue(((localSecurityResults.unrealisedGainsWithCashDelta)), true))
        l_col_post_adjCostBasisWE = row.addCell(localCurr.formatValue(((localSecurityResults.adjCostBasisWithCashDelta)), true))
        l_col_post_balWE = row.addCell(localCurr.formatValue(((localSecurityResults.endBalWithCash)), true))
        l_col_post_costbasisWE = row.addCell(localCurr.formatValue(((localSecurityResults.costBasisEndBalWithCash)), true))
        l_col_post_glWE = row.addCell(localCurr.formatValue(((localSecurityResults.endBalUnrealisedGainsWithCash)), true))
        l_col_returnAmt = row.addCell(localCurr.formatValue(((localSecurityResults.returnAmt)), true))
        l_col_returnPer = row.addCell(formatPercent(localSecurityResults.returnPercent))
        l_col_irr = row.addCell(formatIRR(localSecurityResults.irr))

        skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)

        row.addCell()
        // The target group takes its figures from convertedSecurityResults and formats them with
        // targetCurr, whichever currency option was chosen. The option only affects
        // post-processing and the label suffix.
        row.addCell(targetCurr.idString).reference(targetCurr)
        t_col_start_balWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.startBalWithCash)), true))
        t_col_start_costbasisWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.costBasisStartBalWithCash)), true))
        t_col_start_glWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.startBalUnrealisedGainsWithCash)), true))
        t_col_buysWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.buys)), true))
        t_col_sellsWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.sells)), true))
        t_col_incomeWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.income)), true))
        t_col_post_gainsRealWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.realisedGains)), true))
        t_col_post_gainsUnrealWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.unrealisedGainsWithCashDelta)), true))
        t_col_post_adjCostBasisWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.adjCostBasisWithCashDelta)), true))
        t_col_post_balWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.endBalWithCash)), true))
        t_col_post_costbasisWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.costBasisEndBalWithCash)), true))
        t_col_post_glWE = row.addCell(targetCurr.formatValue(((convertedSecurityResults.endBalUnrealisedGainsWithCash)), true))
        t_col_returnAmt = row.addCell(targetCurr.formatValue(((convertedSecurityResults.returnAmt)), true))
        t_col_returnPer = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
        t_col_irr = row.addCell(formatIRR(convertedSecurityResults.irr))

        // As in the subtotal, the target cash-flow columns are left empty so the row tail lines up
        // with cash-flow rows.
        skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)

        // IAT marks this as the account total record, as distinct from the IASST subtotal above.
        addReportRowTail(row, PortfolioReport.RecordKey.IAT, acctTotal.acct, generalNWFilter, strings, null, null, null, if (acctTotal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid)

        row.setDefaultReference(acctTotal.acct)

        // In data-export mode the row keeps its values and reference but gets no colours, totals
        // or bold style.
        if (!isDataExportMode()){
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcct, colSecAcct, null)
            col_cb_error!!.colorNegative()

            colAcct!!.totalNone()
            colSecAcct!!.totalNone()

            // Passing true tells the colouring call this is the cash-inclusive total row; the
            // subtotal passed false.
            setColumnColors(localSecurityResults, true,
                l_col_start_balWE,
                l_col_start_costbasisWE,
                l_col_start_glWE,
                l_col_buysWE,
                l_col_sellsWE,
                l_col_incomeWE,
                l_col_post_gainsRealWE,
                l_col_post_gainsUnrealWE,
                l_col_post_adjCostBasisWE,
                l_col_post_balWE,
                l_col_post_costbasisWE,
                l_col_post_glWE,
                l_col_returnAmt,
                l_col_returnPer,
                l_col_irr)

            setColumnColors(convertedSecurityResults, true,
                t_col_start_balWE,
                t_col_start_costbasisWE,
                t_col_start_glWE,
                t_col_buysWE,
                t_col_sellsWE,
                t_col_incomeWE,
                t_col_post_gainsRealWE,
                t_col_post_gainsUnrealWE,
                t_col_post_adjCostBasisWE,
                t_col_post_balWE,
                t_col_post_costbasisWE,
                t_col_post_glWE,
                t_col_returnAmt,
                t_col_returnPer,
                t_col_irr)

            // Both total rows are marked as subtotals and set in bold, while colAcct and
            // colSecAcct were opted out of totalling just above.
            row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
            row.setDefaultStyle(CellStyle.Style.BOLD)
        }

        // The separator row follows the account total and closes this account's block in the
        // report.
        rpt.addSepRow()

        return true
    }

}
