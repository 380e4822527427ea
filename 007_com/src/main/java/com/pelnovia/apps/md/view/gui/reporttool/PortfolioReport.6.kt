package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.getLabelify

class PortfolioReport : ReportGenerator() {

    /**
     * Adds the rows that close one investment account: an optional cash subtotal row, the cash
     * value-change rows and the account total row. It returns false when the account is filtered
     * out, after removing every row added for it since acctTotal.initialRow, and true otherwise,
     * including when totals are skipped in data export mode.
     */
    private fun addAcctTotalRow(
        rpt: Report2,
        asOfDate: Int,
        acctTotal: TotalValues,
        cashFlows: List<ROICashFlowEntry>,
        selectedCurrencyOption: CurrencyOption,
        generalNWFilter: AcctFilter,
        showInvestAcctCashBalances: Boolean,
        onlyShowNonZeroBalAccts: Boolean,
        onlyShowInvestsOwndTdxDurPer: Boolean,
        showIRRCashFlows: Boolean,
        constantCurrency: Boolean
    ): Boolean {
        // the account and its currency must be set
        acctTotal.acct!!
        // These assertions throw if the account or its currency is unset. They also let the later
        // uses of acctTotal.acct and localCurr go without further null checks.
        acctTotal.localCurr!!

        // fill report
        val localSecurityResults = acctTotal.localSecurityResults
        val convertedSecurityResults = acctTotal.convertedSecurityResults

        val usuallyExcludeNW = usuallyExcludeNW(generalNWFilter, acctTotal.acct)

        val isInactive = acctTotal.inactive

        // get the different currencies
        val investCurr = acctTotal.localCurr
        val targetCurr = acctTotal.targetCurr

        // get the cash balance
        val localCashBalance = when {
            // Cash counts only when cash balances are shown. Otherwise it is 0, so the with-cash
            // figures carry no cash part.
            showInvestAcctCashBalances -> AccountUtil.getBalanceAsOfDate(book, acctTotal.acct, asOfDate)
            else -> 0L
        }
        // The cash balance is converted into the report currency at the date
        // getCurrencyConversionDate picks for the constantCurrency setting.
        val targetCashBalance = CurrencyUtil.convertValue(
            localCashBalance, investCurr, targetCurr,
            getCurrencyConversionDate(constantCurrency, asOfDate, asOfDate)
        )

        // Put into localSecurityResults and into convertedSecurityResults.
        localSecurityResults.cash = localCashBalance
        convertedSecurityResults.cash = targetCashBalance

        // Is the superset of all invested securities to be shown?
        val securitiesOrCashMustNotBeZero: Boolean = onlyShowNonZeroBalAccts
        val securitiesMustNotBeZero: Boolean = onlyShowInvestsOwndTdxDurPer

        //Do not print this line when "only show accounts with non-zero balances" has been choosen and
        //   a) "show only owned or with transactions in period" has been choosen and the account is neither owned nor transacted in the period.
        //   b) "show only owned or with transactions in period" has not been choosen and the account has a zero balance including cash.
        val showTotalsOfAcct =
                if (!securitiesOrCashMustNotBeZero) {
                    true
                } else {
                    if (securitiesMustNotBeZero) {
                        acctTotal.ownedOrTransacted(asOfDate)
                    } else {
                        !acctTotal.isZeroBalanceWithCash()
                    }
                }

        if (!showTotalsOfAcct) {
            // Remove all rows added for this account and return false.
            while (rpt.rowCount > acctTotal.initialRow) {
                rpt.removeRow(rpt.getRow(rpt.rowCount - 1)!!)
            }
            // This returns before postProcessResults, so no IRR is calculated for a hidden
            // account.
            return false
        }

        // calculate the results (results can only be calculated after the new cash flows have been added);
        if (selectedCurrencyOption === CurrencyOption.account_currency || selectedCurrencyOption === CurrencyOption.both_currencies) {
            postProcessResults(investCurr, asOfDate, cashFlows, localSecurityResults, showIRRCashFlows, "PR: Account Total (local)")
        }
        if (selectedCurrencyOption === CurrencyOption.report_currency || selectedCurrencyOption === CurrencyOption.both_currencies) {
            // Cash flows are cloned into the target currency, at asOfDate when constantCurrency is
            // set and with null otherwise.
            val targetCashFlows = IRR.cloneCashFlows(
                cashFlows, targetCurr,
                if (constantCurrency) asOfDate else null
            )
            postProcessResults(targetCurr, asOfDate, targetCashFlows, convertedSecurityResults, showIRRCashFlows, "PR: Account Total (target)")
        }
        // Add the cash flows to the output report
        if (showIRRCashFlows) {
            addCashFlowsRows(
                rpt, acctTotal.acct,
                localSecurityResults.cashFlows1, localSecurityResults.cashFlows3, localSecurityResults.cashFlows5, localSecurityResults.cashFlowsAll,
                convertedSecurityResults.cashFlows1, convertedSecurityResults.cashFlows3, convertedSecurityResults.cashFlows5, convertedSecurityResults.cashFlowsAll,
                generalNWFilter
            )
        }
        // A currency suffix is added to the label only when a single currency is shown.
        // both_currencies gets none.
        val suff = when (selectedCurrencyOption) {
            CurrencyOption.report_currency -> targetCurr.getCurrencySuffix(targetCurr, false)
            CurrencyOption.account_currency -> investCurr.getCurrencySuffix(targetCurr, false)
            else -> ""
        }
        // Print the total for the total row.
        var colAcct: ReportCell?
        var colSecAcct: ReportCell?
        var cbErrorCell: ReportCell?

        // local cells
        var l_basisCell: ReportCell?
        var l_urGainsCell: ReportCell?
        var l_balanceCell: ReportCell?
        var l_irr1Cell: ReportCell?
        var l_irr3Cell: ReportCell?
        var l_irr5Cell: ReportCell?
        var l_irrAllCell: ReportCell?

        // target cells
        var t_basisCell: ReportCell?
        var t_urGainsCell: ReportCell?
        var t_balanceCell: ReportCell?
        var t_irr1Cell: ReportCell?
        var t_irr3Cell: ReportCell?
        var t_irr5Cell: ReportCell?
        var t_irrAllCell: ReportCell?

        if (showInvestAcctCashBalances) {
            // The cash subtotal row needs IRR cash flows shown and totals not skipped.
            // addSecAcctCashRow below runs whenever cash balances are shown.
            if (showIRRCashFlows && !shouldSkipTotalsWhenDataExport()) {
                var row: ReportRow

                // The values for cash as such.
                row = rpt.addRow()
                colAcct = row.addCell(acctTotal.acct.accountName)
                // We do not add text to the security account cell in "data export mode"
                colSecAcct = row.addCell(if (isDataExportMode) null else "   " + getLabelify(strings.report_subtotal_for) + acctTotal.acct.accountName + suff)
                row.addCell()
                // Mark the row when some of the account's cost bases are invalid.
                cbErrorCell = row.addCell(if (acctTotal.countInvalidCostBasis == 0) null else "*")
                row.addCell(localSecurityResults.earliestDate.formatStartDate()) // as of
                row.getCell("price") // price
                row.addCell(investCurr.idString).reference(investCurr) // portfolio currency
                // This row uses costBasis and balance without cash. The total row uses the
                // WithCash variants.
                l_basisCell = row.addCell(investCurr.formatValue(localSecurityResults.costBasis, true))  // cost basis
                l_urGainsCell = row.addCell(investCurr.formatValue(localSecurityResults.unrealisedGains, true)) // unrealized gains
                l_balanceCell = row.addCell(investCurr.formatValue(localSecurityResults.balance, true)) // balance
                l_irr1Cell = row.addCell(formatIRR(localSecurityResults.irr1year))
                l_irr3Cell = row.addCell(formatIRR(localSecurityResults.irr3year))
                l_irr5Cell = row.addCell(formatIRR(localSecurityResults.irr5year))
                l_irrAllCell = row.addCell(formatIRR(localSecurityResults.irrAll))
                // Skip the Cash Flows columns
                row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
                row.addCell()
                row.addCell(targetCurr.idString).reference(targetCurr) // target currency
                t_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasis, true))  // cost basis
                t_urGainsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true)) // unrealized gains
                t_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.balance, true)) // balance
                t_irr1Cell = row.addCell(formatIRR(convertedSecurityResults.irr1year))
                t_irr3Cell = row.addCell(formatIRR(convertedSecurityResults.irr3year))
                t_irr5Cell = row.addCell(formatIRR(convertedSecurityResults.irr5year))
                t_irrAllCell = row.addCell(formatIRR(convertedSecurityResults.irrAll))
                // Skip the Cash Flows columns
                row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
                // IASST keys this cash subtotal row. The account total row uses IAT.
                addReportRowTail(
                    row, RecordKey.IASST, acctTotal.acct, generalNWFilter, strings,
                    errorDescr = if (acctTotal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid
                )
                row.setDefaultReference(acctTotal.acct)
                // Colours, subtotal marking and bold style are applied only outside data export
                // mode.
                if (!isDataExportMode) {
                    addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcct, colSecAcct)
                    cbErrorCell!!.colorNegative()
                    colAcct!!.totalNone()
                    colSecAcct!!.totalNone()
                    setColumnColors(
                        localSecurityResults, false, null,
                        l_basisCell, l_urGainsCell, l_balanceCell,
                        l_irr1Cell, l_irr3Cell, l_irr5Cell, l_irrAllCell
                    )
                    setColumnColors(
                        convertedSecurityResults, false, null,
                        t_basisCell, t_urGainsCell, t_balanceCell,
                        t_irr1Cell, t_irr3Cell, t_irr5Cell, t_irrAllCell
                    )
                    row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                    row.setDefaultStyle(CellStyle.Style.BOLD)
                }
                rpt.addSepRow()
            }

            // Print the value changes for cash as such.
            addSecAcctCashRow(rpt, acctTotal, generalNWFilter)
        }

        // The account still counts as shown, so true is returned even though no total row is
        // written.
        if (shouldSkipTotalsWhenDataExport()) {
            return true
        }

        // The account total row, including cash.
        var row: ReportRow
        row = rpt.addRow()
        colAcct = row.addCell(acctTotal.acct.accountName)
        // We do not add text to the security account cell in "data export mode"
        colSecAcct = row.addCell(if (isDataExportMode) null else acctTotal.label + suff) // label
        row.addCell()
        // Mark the row when some of the account's cost bases are invalid.
        cbErrorCell = row.addCell(if (acctTotal.countInvalidCostBasis == 0) null else "*")
        // With cash balances shown, the start date is the account's earliest date. Otherwise it is
        // the earliest date of its securities.
        row.addCell(
            when {
                showInvestAcctCashBalances -> acctTotal.earliestDate
                else -> localSecurityResults.earliestDate
            }.formatStartDate()
        ) // as of
        row.getCell("price") // price
        row.addCell(investCurr.idString).reference(investCurr) // portfolio currency
        // Cost basis and balance include cash here. Unrealised gains and IRRs are the same values
        // as on the cash subtotal row.
        l_basisCell = row.addCell(investCurr.formatValue(localSecurityResults.costBasisWithCash, true))  // cost basis
        l_urGainsCell = row.addCell(investCurr.formatValue(localSecurityResults.unrealisedGains, true)) // unrealized gains
        l_balanceCell = row.addCell(investCurr.formatValue(localSecurityResults.balanceWithCash, true)) // balance
        l_irr1Cell = row.addCell(formatIRR(localSecurityResults.irr1year))
        l_irr3Cell = row.addCell(formatIRR(localSecurityResults.irr3year))
        l_irr5Cell = row.addCell(formatIRR(localSecurityResults.irr5year))
        l_irrAllCell = row.addCell(formatIRR(localSecurityResults.irrAll))
        // Skip the Cash Flows columns
        row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
        row.addCell()
        row.addCell(targetCurr.idString).reference(targetCurr) // target currency
        t_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisWithCash, true))  // cost basis
        t_urGainsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true)) // unrealized gains
        t_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.balanceWithCash, true)) // balance
        t_irr1Cell = row.addCell(formatIRR(convertedSecurityResults.irr1year))
        t_irr3Cell = row.addCell(formatIRR(convertedSecurityResults.irr3year))
        t_irr5Cell = row.addCell(formatIRR(convertedSecurityResults.irr5year))
        t_irrAllCell = row.addCell(formatIRR(convertedSecurityResults.irrAll))
        // Skip the Cash Flows columns
        row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
        addReportRowTail(
            row, RecordKey.IAT, acctTotal.acct, generalNWFilter, strings,
            errorDescr = if (acctTotal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid
        )
        row.setDefaultReference(acctTotal.acct)
        if (!isDataExportMode) {
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcct, colSecAcct)
            cbErrorCell!!.colorNegative()
            colAcct!!.totalNone()
            colSecAcct!!.totalNone()
            setColumnColors(
                localSecurityResults, true, null,
                l_basisCell, l_urGainsCell, l_balanceCell,
                l_irr1Cell, l_irr3Cell, l_irr5Cell, l_irrAllCell
            )
            setColumnColors(
                convertedSecurityResults, true, null,
                t_basisCell, t_urGainsCell, t_balanceCell,
                t_irr1Cell, t_irr3Cell, t_irr5Cell, t_irrAllCell
            )
            row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
            row.setDefaultStyle(CellStyle.Style.BOLD)
        }
        rpt.addSepRow()
        return true
    }
}
