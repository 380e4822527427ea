/*
 * Builds the portfolio report's row for one security holding and the row for an investment
 * account's cash balance. addSecurityRow computes cost basis and decides whether the security is
 * shown. It then post-processes the local and/or converted results for the chosen currency option
 * and may add cash-flow rows. Last, it writes the row cell by cell: account, security, a
 * local-currency block, a target-currency block and a shared tail. addSecAcctCashRow writes a row
 * with the same column layout for cash, leaving the IRR and cash-flow columns empty. Both methods
 * apply colors and status markers only when not in data export mode.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.ROICashFlowEntry

class PortfolioReport : ReportGenerator() {

    // Adds the row for a single security, returning false if the security is filtered out
    private fun addSecurityRow (
        rpt: Report2,
        secAcct: Account,
        asOfDate: Int,
        cashFlows: List<ROICashFlowEntry>,
        localSecurityResults: SecurityResults,
        convertedSecurityResults: SecurityResults,
        selectedCurrOption: CurrencyOption,
        usableNWFilter: AcctFilter,
        defaultRounding: Int?,
        hideZeroBalDars: Boolean,
        onlyIncludeTxnOrShares: Boolean,
        showIRRCashFlows: Boolean,
        constantCurrency: Boolean
    ): Boolean {
        // Computed up front but used only for the status coloring at the end.
        val excludeNW = usuallyExcludeNW (usableNWFilter, secAcct)
        val inactive = secAcct.accountOrParentIsInactive
        // Runs before the inclusion test, so cost basis is computed even for securities that are
        // then filtered out.
        computeCostBasis (secAcct, localSecurityResults, convertedSecurityResults, asOfDate, constantCurrency)
        // With hideZeroBalDars false every security is shown. With it true and
        // onlyIncludeTxnOrShares true, a security is shown only if owned or transacted as of
        // asOfDate. Otherwise it is shown unless it has a zero balance with cash.
        val shouldInclude = when {
            !hideZeroBalDars -> true
            onlyIncludeTxnOrShares -> localSecurityResults.ownedOrTransacted(asOfDate)
            else -> !localSecurityResults.isZeroBalanceWithCash
        }
        if (!shouldInclude) return false
        val localCurr = secAcct.currencyType
        // Throws if the results carry no investment currency; both result sets must have one by
        // this point.
        val investCurr = localSecurityResults.investCurr!!
        val targetCurr = convertedSecurityResults.investCurr!!
        // both_currencies runs this branch and the next, account_currency only this one, and
        // report_currency only the next.
        if (selectedCurrOption === CurrencyOption.account_currency || selectedCurrOption === CurrencyOption.both_currencies)
            postProcessResults(
                investCurr,
                asOfDate,
                cashFlows,
                localSecurityResults,
                showIRRCashFlows,
                "PR: Security Total (local)"
            )
        if (selectedCurrOption === CurrencyOption.report_currency || selectedCurrOption === CurrencyOption.both_currencies) {
            // Local post-processing uses cashFlows as given. The target side gets a copy in
            // targetCurr, converted at asOfDate when constantCurrency is set and with null
            // otherwise.
            val targetCashFlows = IRR.cloneCashFlows(cashFlows, targetCurr, if (constantCurrency) asOfDate else null)
            postProcessResults(
                targetCurr,
                asOfDate,
                targetCashFlows,
                convertedSecurityResults,
                showIRRCashFlows,
                "PR: Security Total (target)"
            )
        }
        // Add the ROI cash flow rows, after the post processing
        if (showIRRCashFlows) {
            // Passes the 1-year, 3-year, 5-year and all-time flows of both the local and the
            // converted results.
            addCashFlowsRows(
                rpt,
                secAcct,
                localSecurityResults.cashFlows1,
                localSecurityResults.cashFlows3,
                localSecurityResults.cashFlows5,
                localSecurityResults.cashFlowsAll,
                convertedSecurityResults.cashFlows1,
                convertedSecurityResults.cashFlows3,
                convertedSecurityResults.cashFlows5,
                convertedSecurityResults.cashFlowsAll,
                usableNWFilter
            )
        }
        // Shares are always formatted with the local security currency, even in the target block.
        val formattedShares = GraphReportUtil.formatShares(
            localSecurityResults.shares,
            localSecurityResults.decimals,
            localCurr,
            dec,
            isDataExportMode,
            ""
        )
        // Cells are kept in variables so the coloring step at the end can reach them. Those not
        // assigned stay null.
        var colAcct: ReportCell? = null
        var colSecAcct: ReportCell? = null
        var costBasisErrorCol: ReportCell? = null
        var shareCol: ReportCell? = null
        var l_basisCol: ReportCell? = null
        var l_urGainsCol: ReportCell? = null
        var l_balanceCol: ReportCell? = null
        var l_irr1col: ReportCell? = null
        var l_irr3col: ReportCell? = null
        var l_irr5col: ReportCell? = null
        var l_irrAllCol: ReportCell? = null
        var t_basisCol: ReportCell? = null
        var t_urGainsCol: ReportCell? = null
        var t_balanceCol: ReportCell? = null
        var t_irr1col: ReportCell? = null
        var t_irr3col: ReportCell? = null
        var t_irr5col: ReportCell? = null
        var t_irrAllCol: ReportCell? = null
        // Each addCell fills the next column, so cells must be added in the report's column order.
        // Inserting or dropping one shifts every later column.
        val row = rpt.addRow()
        val parentAccount = secAcct.parentAccount
        colAcct = row.addCell(parentAccount?.accountName)
        colSecAcct = row.addCell(
            if (isDataExportMode) secAcct.accountName else secAcct.indentedName
        )
        // Empty cell for the column the cash row skips as cash_flow_label.
        row.addCell()
        // An asterisk flags an invalid cost basis; it is colored as negative further down.
        costBasisErrorCol = row.addCell(
            if (localSecurityResults.hasValidCostBasis) null else "*"
        )
        row.addCell(localSecurityResults.earliestDate.formatStartDate())
        row.addCell(localCurr.tickerSymbol).reference(localCurr)
        // Text is written only when the row returns a basis_type cell; on null nothing happens.
        row.getCell("basis_type")?.let {
            val basisType = getBasisType(secAcct, strings)
            it.text(basisType)?.reference(secAcct)
        }
        shareCol = row.addCell(formattedShares)
        row.addCell(
            formatPrice(
                localCurr,
                localSecurityResults.sharePriceX,
                dec,
                defaultRounding
            )
        ).reference(localCurr)
        // The local block holds the investment currency, cost basis, unrealised gains, balance and
        // four IRR periods.
        row.addCell(investCurr.idString).reference(investCurr)
        l_basisCol = row.addCell(investCurr.formatValue(localSecurityResults.costBasis, true))
        l_urGainsCol =   row.addCell(investCurr.formatValue(localSecurityResults.unrealisedGains, true))
        l_balanceCol = row.addCell(investCurr.formatValue(localSecurityResults.balance, true))
        l_irr1col = row.addCell(formatIRR(localSecurityResults.irr1year))
        l_irr3col = row.addCell(formatIRR(localSecurityResults.irr3year))
        l_irr5col = row.addCell(formatIRR(localSecurityResults.irr5year))
        l_irrAllCol = row.addCell(formatIRR(localSecurityResults.irrAll))
        var l_colCF1: ReportCell? = null
        var l_colCF2: ReportCell? = null
        var l_colCF3: ReportCell? = null
        if (showIRRCashFlows) {
            // When cash flows are shown, columns are skipped only up to the 5-year value. The
            // three empty cells that follow are later styled as total/subtotal. Otherwise the
            // whole cash-flow range is skipped.
            row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_5_value)
            l_colCF1 = row.addCell()
            l_colCF2 = row.addCell()
            l_colCF3 = row.addCell()
        } else row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
        // Empty separator cell between the local and target blocks, matching the cash row.
        row.addCell()
        row.addCell(targetCurr.idString).reference(targetCurr)
        t_basisCol = row.addCell(
            targetCurr.formatValue(convertedSecurityResults.costBasis, true)
        )
        t_urGainsCol = row.addCell(
            targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true)
        )
        t_balanceCol = row.addCell(
            targetCurr.formatValue(convertedSecurityResults.balance, true)
        )
        t_irr1col = row.addCell(formatIRR(convertedSecurityResults.irr1year))
        t_irr3col = row.addCell(formatIRR(convertedSecurityResults.irr3year))
        t_irr5col = row.addCell(formatIRR(convertedSecurityResults.irr5year))
        t_irrAllCol = row.addCell(formatIRR(convertedSecurityResults.irrAll))
        var t_colCF1: ReportCell? = null
        var t_colCF2: ReportCell? = null
        var t_colCF3: ReportCell? = null
        if (showIRRCashFlows) {
            row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_5_value)
            t_colCF1 = row.addCell()
            t_colCF2 = row.addCell()
            t_colCF3 = row.addCell()
        } else row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
        // The tail uses RecordKey.SAT and carries a validation message only when the cost basis is
        // invalid.
        addReportRowTail(
            row,
            RecordKey.SAT,
            secAcct,
            usableNWFilter,
            strings,
            costBasisValidation = if (localSecurityResults.hasValidCostBasis) null else strings.`cost_basis_invalid`
        )
        // Set after all cells exist so every cell of the row can fall back to the security
        // account.
        row.defaultReference = secAcct
        // Export output keeps plain values without colors or status descriptions.
        if (!isDataExportMode) {
            addStatusColorAndDescriptionToCells(excludeNW, inactive, false, colAcct, colSecAcct, null)
            costBasisErrorCol.colorNegative()
            setColumnColors(
                localSecurityResults,
                false,
                shareCol,
                l_basisCol,
                l_urGainsCol,
                l_balanceCol,
                l_irr1col,
                l_irr3col,
                l_irr5col,
                l_irrAllCol
            )
            // Null share cell, because shares appear only in the local block.
            setColumnColors(
                convertedSecurityResults,
                false,
                null,
                t_basisCol,
                t_urGainsCol,
                t_balanceCol,
                t_irr1col,
                t_irr3col,
                t_irr5col,
                t_irrAllCol
            )
            // Safe calls are needed because these cells stay null when showIRRCashFlows is false.
            for (c in listOf(l_colCF1, l_colCF2, l_colCF3)) c?.totalSubtotal()
            for (c in listOf(t_colCF1, t_colCF2, t_colCF3)) c?.totalSubtotal()
        }
        return true
    }

    // Adds the row for the cash balance of an investment account, unless both balances are zero
    private fun addSecAcctCashRow (
        rpt: Report2,
        acctTotal: TotalValues,
        usableNWFilter: AcctFilter
    ) {
        val localSecurityResults = acctTotal.localSecurityResults
        val convertedSecurityResults = acctTotal.convertedSecurityResults
        val localCashBalance = localSecurityResults.cash
        val targetCashBalance = convertedSecurityResults.cash
        // The row is dropped only when both balances are zero. For example, local 0 with target
        // 0.01 still produces a row.
        if (isZero(localCashBalance) && isZero(targetCashBalance)) return;
        val localCurr = acctTotal.localCurr!!
        // Cash is shown in the account's own currency, so that currency also serves as the
        // investment currency.
        val investCurr = localCurr
        val targetCurr = acctTotal.targetCurr
        val excludeNW = usuallyExcludeNW(usableNWFilter, acctTotal.acct)
        val inactive = acctTotal.inactive
        val row = rpt.addRow()
        val colAcct = row.addCell(acctTotal.acct?.accountName)
        // In normal mode three spaces indent the cash label under its account; export gets the
        // bare label.
        val colSecAcct = row.addCell((if (isDataExportMode) "" else "   ") + strings.cash)
        // Skips the cash flow label and cost basis error columns, which the security row fills.
        row.skipColumns(ColumnType.cash_flow_label, ColumnType.cost_basis_error)
        row.addCell(acctTotal.earliestDate.formatStartDate())
        row.getCell("price")
        row.addCell(investCurr.idString).reference(investCurr)
        // The cost basis column shows the cash balance itself, and the unrealised gains cell after
        // it stays empty.
        val l_colBasis = row.addCell(investCurr.formatValue(localCashBalance, true))
        row.addCell()
        val l_colBal = row.addCell(investCurr.formatValue(localCashBalance, true))
        // Cash has no IRR or cash flows, so both ranges are skipped in each currency block.
        row.skipColumns(ColumnType.l_irr1, ColumnType.l_irr_all)
        row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
        row.addCell()
        row.addCell(targetCurr.idString).reference(targetCurr)
        val t_colBasis = row.addCell(targetCurr.formatValue(targetCashBalance, true))
        row.addCell()
        val t_colBal = row.addCell(targetCurr.formatValue(targetCashBalance, true))
        row.skipColumns(ColumnType.t_irr1, ColumnType.t_irr_all)
        row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
        // Tagged with RecordKey.CAT and the cash label as security type, instead of the security
        // row's SAT.
        addReportRowTail(
            row,
            RecordKey.CAT,
            acctTotal.acct,
            usableNWFilter,
            strings,
            secType = strings.cash
        )
        row.defaultReference = acctTotal.acct
        if (!isDataExportMode) {
            addStatusColorAndDescriptionToCells(excludeNW, inactive, false, colAcct, colSecAcct, null)
            // Each block's basis and balance cells are colored by the sign of that block's own
            // cash balance.
            for (cell in listOf(l_colBasis, l_colBal)) cell.colorForAmount(localCashBalance)
            for (cell in listOf(t_colBasis, t_colBal)) cell.colorForAmount(targetCashBalance)
        }
    }

}
