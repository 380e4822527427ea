/*
 * Builds the per-security rows and the per-account cash rows of an investment performance report,
 * each carrying one block of columns in the security's local currency and one in the report
 * currency. Cells are appended strictly left to right, so each value, spacer or skipColumns call
 * must stay in column order. Results objects arrive already filled. addSecurityRow derives the
 * adjusted cost basis, finishes the IRR and return figures through postProcessResults, and then
 * writes cells. Colouring and subtotal marking run only outside data export mode, after the row
 * tail and default reference are set.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.CurrencyOption
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.getBasisType
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.getValue
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.isZero
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.usuallyExcludeNW
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.RecordKey

/**
 * Builds the report rows for a single security (with its local and converted currency figures) and
 * the cash row for an account total, then applies the colours and totals to their cells.
 */
class InvestmentPerformanceReport : ReportGenerator() {
  companion object {
  }

  /**
   * Adds one row for a security account and returns whether it was added. It returns false without
   * touching the report or the results when the balance filters hide it. Each call adds a row, so
   * calling it twice for the same account adds two rows.
   */
  private fun addSecurityRow(
    rpt:                          Report2,
    secAcct:                      Account,
    dateRange:                    DateRange,
    cashFlows:                    List<ROICashFlowEntry>,
    localSecurityResults:         SecurityResults,
    convertedSecurityResults:     SecurityResults,
    selectedCurrencyOption:       CurrencyOption,
    generalNWFilter:              AcctFilter,
    onlyShowNonZeroBalAccts:      Boolean,
    onlyShowInvestsOwndTdxDurPer: Boolean,
    showIRRCashFlows:             Boolean,
    constantCurrency:             Boolean
  ): Boolean {
    // With onlyShowNonZeroBalAccts off, every security is shown. With it on, the second flag picks
    // the test: owned or transacted in the period, or else a non-zero end balance with cash.
    val showRow =
      (
              ! onlyShowNonZeroBalAccts
                      ||
                      (if (onlyShowInvestsOwndTdxDurPer) localSecurityResults.ownedOrTransactedInPeriod else ! localSecurityResults.isZeroEndBalanceWithCash)
              );
    if ( ! showRow) {
      return false
    }

    // The adjusted cost basis is the change in cost basis not explained by buys, sells and
    // realised gains. For example, a start of 1000, an end of 1500, buys of 600, sells of 200 and
    // gains of 50 give 500 - 450 = 50. It is computed for both currency views before any cell is
    // written.
    for (results in arrayOf<SecurityResults>(localSecurityResults, convertedSecurityResults)) {
      results.adjCostBasis =
        getValue(results.costBasisEndBal) - getValue(results.costBasisStartBal) - (results.buys - results.sells + results.realisedGains)
    }
    val usuallyExcludeNW                    = usuallyExcludeNW(generalNWFilter, secAcct)
    val inactive                            = secAcct.accountOrParentIsInactive
    val localCurr                           = localSecurityResults.investCurr
    val targetCurr                          = convertedSecurityResults.investCurr

    //First do local
    if (selectedCurrencyOption == CurrencyOption.account_currency ||
        selectedCurrencyOption == CurrencyOption.both_currencies
    ) {
      // Local figures are post-processed only for the account-currency and both-currencies
      // options, so otherwise the local results are shown as they came in.
      postProcessResults(localCurr!!, dateRange, cashFlows, localSecurityResults, "IPR: Security Total (local)")
    }

    //Then do converted
    if (selectedCurrencyOption == CurrencyOption.report_currency ||
        selectedCurrencyOption == CurrencyOption.both_currencies
    ) {
      // The cash flows are cloned into the target currency before the IRR is computed. With
      // constantCurrency, the period end date is passed so that conversion uses that single date.
      // Otherwise null is passed.
      val targetCashFlows = IRR.cloneCashFlows(cashFlows, targetCurr!!, if (constantCurrency) dateRange.endDateInt else null)
      postProcessResults(targetCurr, dateRange, targetCashFlows, convertedSecurityResults, "IPR: Security Total")
    }
    // addCashFlowsRows is called before this security's own row is added to the report.
    if (showIRRCashFlows) {
      addCashFlowsRows(
        rpt,
        secAcct,
        localSecurityResults.cashFlows,
        convertedSecurityResults.cashFlows,
        generalNWFilter
      )
    }
    // A security with no parent account shows "?" in the account column.
    val parent = if (secAcct.parentAccount == null) "?" else secAcct.parentAccount.accountName
    val row    = rpt.addRow()
    val cAcct  = row.addCell(parent)
    val cSAcct =
      row.addCell(if (isDataExportMode) secAcct.accountName else secAcct.indentedName)

    row.getCell("ticker")?.text(secAcct.currencyType.tickerSymbol)?.reference(secAcct.currencyType)
    row.getCell("basis_type")?.text(getBasisType(secAcct, strings))?.reference(secAcct)
    row.getCell("cash_flow_label")
    //Error cell
    val eCell   = row.addCell(if (localSecurityResults.hasValidCostBasis) null else "*")

    row.addCell(localSecurityResults.earliestDate.formatStartDate())

    //Local columns
    row.addCell(localCurr!!.idString).reference(localCurr)
    val lSBCel = row.addCell(localCurr.formatValue(localSecurityResults.periodStartBal, true))
    val lSCCel = row.addCell(localCurr.formatValue(localSecurityResults.costBasisStartBal, true))
    val lUGCel = row.addCell(localCurr.formatValue(localSecurityResults.startBalUnrealisedGainsWithCash, true))
    val lPCel  = row.addCell(localCurr.formatValue(localSecurityResults.buys, true))
    val lSCel  = row.addCell(localCurr.formatValue(localSecurityResults.sells, true))
    val lINCel = row.addCell(localCurr.formatValue(localSecurityResults.income, true))
    val lRGCel = row.addCell(localCurr.formatValue(localSecurityResults.realisedGains, true))
    val lDUCel = row.addCell(localCurr.formatValue(localSecurityResults.unrealisedGainsWithCashDelta, true))
    val lACCel = row.addCell(localCurr.formatValue(localSecurityResults.adjCostBasis, true))
    val lSVCel = row.addCell(localCurr.formatValue(localSecurityResults.periodEndBal, true))
    val lECCel = row.addCell(localCurr.formatValue(localSecurityResults.costBasisEndBal, true))
    val lUGECel = row.addCell(localCurr.formatValue(localSecurityResults.endBalUnrealisedGainsWithCash, true))
    val lRACel = row.addCell(localCurr.formatValue(localSecurityResults.returnAmt, true))
    val lRPCel = row.addCell(formatPercent(localSecurityResults.returnPercent))
    val lIRRCel = row.addCell(formatIRR(localSecurityResults.irr))

    var lCF1Cell: ReportCell?   = null
    var lCF2Cell: ReportCell?   = null
    var lCF3Cell: ReportCell?   = null
    // With cash flows shown, three empty placeholder cells are added and marked as subtotals
    // later. Without them, the column range is skipped so that the later columns stay aligned.
    if (showIRRCashFlows) {
      lCF1Cell = row.addCell()
      lCF2Cell = row.addCell()
      lCF3Cell = row.addCell()
    } else {
      skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)
    }

    // A spacer cell separates the local block from the converted block.
    row.addCell()
    //Converted columns
    row.addCell(targetCurr!!.idString).reference(targetCurr)
    val tSBCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.periodStartBal, true))
    val tSCCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisStartBal, true))
    val tUGCel =
      row.addCell(targetCurr.formatValue(convertedSecurityResults.startBalUnrealisedGainsWithCash, true))
    val tPCel  = row.addCell(targetCurr.formatValue(convertedSecurityResults.buys, true))
    val tSCel  = row.addCell(targetCurr.formatValue(convertedSecurityResults.sells, true))
    val tINCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.income, true))
    val tRGCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.realisedGains, true))
    val tDUCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGainsWithCashDelta, true))
    val tACCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.adjCostBasis, true))
    val tSVCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.periodEndBal, true))
    val tECCel = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisEndBal, true))
    val tUGECel =
      row.addCell(targetCurr.formatValue(convertedSecurityResults.endBalUnrealisedGainsWithCash, true))
    val tRACel = row.addCell(targetCurr.formatValue(convertedSecurityResults.returnAmt, true))
    val tRPCel = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
    val tIRRCel = row.addCell(formatIRR(convertedSecurityResults.irr))

    var tCF1Cell: ReportCell? = null
    var tCF2Cell: ReportCell? = null
    var tCF3Cell: ReportCell? = null
    if (showIRRCashFlows) {
      tCF1Cell = row.addCell()
      tCF2Cell = row.addCell()
      tCF3Cell = row.addCell()
    } else {
      skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)
    }

    // The row is tagged with RecordKey.SAT. The invalid-cost-basis message is passed only when the
    // local cost basis is invalid, matching the "*" in the error cell.
    addReportRowTail(
      row,
      RecordKey.SAT,
      secAcct,
      generalNWFilter,
      strings,
      null,
      null,
      null,
      if (localSecurityResults.hasValidCostBasis) null else strings.cost_basis_invalid
    )
    row.setDefaultReference(secAcct)
    if ( ! isDataExportMode) {
      //Then try to color them
      addStatusColorAndDescriptionToCells(usuallyExcludeNW, inactive, false, cAcct, cSAcct, null)
      eCell.colorNegative()

      // The cell arguments follow the same order as the columns, from start balance through IRR,
      // for both the local and the converted results.
      setColumnColors(localSecurityResults, true, lSBCel, lSCCel, lUGCel, lPCel, lSCel, lINCel, lRGCel, lDUCel, lACCel, lSVCel, lECCel, lUGECel, lRACel, lRPCel, lIRRCel)
      setColumnColors(convertedSecurityResults, true, tSBCel, tSCCel, tUGCel, tPCel, tSCel, tINCel, tRGCel, tDUCel, tACCel, tSVCel, tECCel, tUGECel, tRACel, tRPCel, tIRRCel)

      // Placeholders are null when cash flows are hidden, so the safe call skips them.
      for (cell in arrayOf<ReportCell?>(lCF1Cell, lCF2Cell, lCF3Cell))
        cell?.totalSubtotal()
      for (cell in arrayOf<ReportCell?>(tCF1Cell, tCF2Cell, tCF3Cell))
        cell?.totalSubtotal()
    }
    return true
  }

  /**
   * add a cash row for the security account
   */
  private fun addSecAcctCashRow(
    rpt:                     Report2,
    acctTotal:               TotalValues,
    generalNWFilter:         AcctFilter
  ) {
    val localSecurityResults           = acctTotal.localSecurityResults
    val convertedSecurityResults           = acctTotal.convertedSecurityResults
    if (isZero(localSecurityResults.cashStartBal) && isZero(localSecurityResults.cashEndBal)) {
      return
    }
    val laCurr = acctTotal.localCurr
    val taCurr = acctTotal.targetCurr
    // Both currencies must be set. Otherwise require throws IllegalArgumentException before any
    // row is added.
    require(laCurr != null && taCurr != null)
    val usuallyExcludeNW = usuallyExcludeNW(generalNWFilter, acctTotal.acct)
    val row          = rpt.addRow()
    // The row-building code uses "?" as the account name when the total has no account.
    val parent       = if (acctTotal.acct == null) "?" else acctTotal.acct.accountName
    val c1           = row.addCell(parent)
    // Outside data export mode, the "Cash" label is indented with three spaces so it sits under
    // the security rows.
    val c1a          = row.addCell((if (isDataExportMode) "" else "   ") + strings.cash)

    row.getCell("cost_basis_error")
    row.addCell(acctTotal.earliestDate.formatStartDate())

    //LOCAL CASH
    row.addCell(laCurr.idString).reference(laCurr)
    // For cash, the start value and the start cost are the same figure, so both cells show
    // cashStartBal. A zero start balance is passed to formatValue as Long.MIN_VALUE instead of
    // zero.
    val sLCCash2 = row.addCell(laCurr.formatValue(
      if (isZero(localSecurityResults.cashStartBal)) Long.MIN_VALUE else localSecurityResults.cashStartBal,
      true
    ))
    val sLCCost2 =
      row.addCell(laCurr.formatValue(
        if (isZero(localSecurityResults.cashStartBal)) Long.MIN_VALUE else localSecurityResults.cashStartBal,
        true
      ))
    // Cash has no unrealised gains or trades, so columns l_opening_ur_gains through
    // l_delta_ur_gains are left empty. The cash delta then fills the adjusted cost column.
    skipColumns(row, ColumnType.l_opening_ur_gains, ColumnType.l_delta_ur_gains)
    val sLCAdjCost2 = row.addCell(laCurr.formatValue(localSecurityResults.cashDelta, true))
    val sLCEndCa2 = row.addCell(laCurr.formatValue(localSecurityResults.cashEndBal, true))
    // The end cost equals the end balance for cash, as with the start columns.
    val sLCEndCos2 = row.addCell(laCurr.formatValue(localSecurityResults.cashEndBal, true))
    skipColumns(row, ColumnType.l_ending_ur_gains, ColumnType.l_irr)
    skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)
    // A spacer cell matches the gap between the two currency blocks in addSecurityRow.
    row.addCell()

    //CONVERTED CASH
    row.addCell(taCurr.idString).reference(taCurr)
    // The converted block repeats the local layout, using the same Long.MIN_VALUE substitution for
    // a zero start balance.
    val sTCCash2 = row.addCell(taCurr.formatValue(
      if (isZero(convertedSecurityResults.cashStartBal)) Long.MIN_VALUE else convertedSecurityResults.cashStartBal,
      true
    ))

    val sTCCost2 = row.addCell(taCurr.formatValue(
      if (isZero(convertedSecurityResults.cashStartBal)) Long.MIN_VALUE else convertedSecurityResults.cashStartBal,
      true
    ))

    skipColumns(row, ColumnType.t_opening_ur_gains, ColumnType.t_delta_ur_gains)
    val sTCAdjCost2 = row.addCell(taCurr.formatValue(convertedSecurityResults.cashDelta, true))
    val sTCEndCa2 = row.addCell(taCurr.formatValue(convertedSecurityResults.cashEndBal, true))
    val sTCEndCos2 = row.addCell(taCurr.formatValue(convertedSecurityResults.cashEndBal, true))

    skipColumns(row, ColumnType.t_ending_ur_gains, ColumnType.t_irr)
    skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)
    // The row is tagged with RecordKey.CAT and the cash label is passed into the tail.
    addReportRowTail(row, RecordKey.CAT, acctTotal.acct, generalNWFilter, strings, null, null, strings.cash, null)
    row.setDefaultReference(acctTotal.acct)
    if ( ! isDataExportMode) {
      val inactive = acctTotal.inactive
      addStatusColorAndDescriptionToCells(usuallyExcludeNW, inactive, false, c1, c1a, null)
      // Colours are chosen from the raw balances, not from the Long.MIN_VALUE substitute, so a
      // zero start balance is coloured as zero.
      sLCCash2.colorForAmount(localSecurityResults.cashStartBal)
      sLCCost2.colorForAmount(localSecurityResults.cashStartBal)
      sLCEndCa2.colorForAmount(localSecurityResults.cashEndBal)
      sLCAdjCost2.colorForAmount(localSecurityResults.cashDelta)
      sLCEndCos2.colorForAmount(localSecurityResults.cashEndBal)

      sTCCash2.colorForAmount(convertedSecurityResults.cashStartBal)
      sTCCost2.colorForAmount(convertedSecurityResults.cashStartBal)
      sTCEndCa2.colorForAmount(convertedSecurityResults.cashEndBal)
      sTCAdjCost2.colorForAmount(convertedSecurityResults.cashDelta)
      sTCEndCos2.colorForAmount(convertedSecurityResults.cashEndBal)
    }
  }

}
