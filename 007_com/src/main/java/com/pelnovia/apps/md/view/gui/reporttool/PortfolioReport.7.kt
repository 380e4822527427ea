/*
 * Builds the closing section of a portfolio report for the grand total. It first checks that the
 * total spans all accounts and has converted results. It then runs postProcessResults on those
 * converted results and can add their IRR cash-flow rows. After that it appends a securities
 * subtotal row, a cash row, the grand total row and warning notes to the given Report2. Every
 * figure shown comes from grandTotal.convertedSecurityResults, formatted in grandTotal.targetCurr.
 * The local results are only checked, never displayed.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.labelify
import java.util.Locale

/**
 * The shown member adds the grand-total section. It uses helpers such as postProcessResults,
 * getCurrencySuffix, formatIRR, setColumnColors and addReportRowTail, which are called here but
 * not defined in this class body.
 */
class PortfolioReport : ReportGenerator() {
  /**
   * The flags choose the optional rows. showInvestAcctCashBalances and onlyShowNonZeroBalAccts
   * control the cash rows, showIRRCashFlows the cash-flow rows, and detectedMixedCurrency with
   * constantCurrency the currency note. selectedCurrencyOption decides whether the local column
   * group gets values.
   */
  private fun addGrandTotalRow(rpt: Report2, asOfDate: Int, grandTotal: TotalValues,
                               cashFlows: List<ROICashFlowEntry>, selectedCurrencyOption: CurrencyOption,
                               showInvestAcctCashBalances: Boolean, onlyShowNonZeroBalAccts: Boolean,
                               showIRRCashFlows: Boolean, detectedMixedCurrency: Boolean,
                               constantCurrency: Boolean
  ) {
    val localSecurityResults = grandTotal.localSecurityResults
    val convertedSecurityResults = grandTotal.convertedSecurityResults
    // These are preconditions. The total must be a grand total, neither result set may carry a
    // security account, and only the converted results may carry an investCurr. If any check
    // fails, require throws IllegalArgumentException before anything is added to rpt.
    require(grandTotal.isGrandTotal)
    require(localSecurityResults.secAcct == null && convertedSecurityResults.secAcct == null)
    require(localSecurityResults.investCurr == null && convertedSecurityResults.investCurr != null)
    val targetCurr = grandTotal.targetCurr
    postProcessResults(targetCurr, asOfDate, cashFlows, convertedSecurityResults, showIRRCashFlows, "PR: Grand Total")
    // The converted cash flows always fill the arguments. report_currency fills only the second
    // group of four cash-flow arguments, account_currency only the first group, and any other
    // option fills both groups with the same lists.
    if (showIRRCashFlows) {
      when (selectedCurrencyOption) {
        CurrencyOption.report_currency ->
          addCashFlowsRows(rpt, grandTotal.acct, null, null, null, null,
              convertedSecurityResults.cashFlows1, convertedSecurityResults.cashFlows3,
              convertedSecurityResults.cashFlows5, convertedSecurityResults.cashFlowsAll, null)
        CurrencyOption.account_currency ->
          addCashFlowsRows(rpt, grandTotal.acct, convertedSecurityResults.cashFlows1,
              convertedSecurityResults.cashFlows3, convertedSecurityResults.cashFlows5,
              convertedSecurityResults.cashFlowsAll, null, null, null, null, null)
        else ->
          addCashFlowsRows(rpt, grandTotal.acct, convertedSecurityResults.cashFlows1,
              convertedSecurityResults.cashFlows3, convertedSecurityResults.cashFlows5,
              convertedSecurityResults.cashFlowsAll, convertedSecurityResults.cashFlows1,
              convertedSecurityResults.cashFlows3, convertedSecurityResults.cashFlows5,
              convertedSecurityResults.cashFlowsAll, null)
      }
    }
    // When this returns early in export, the cash-flow rows above have already been added. No
    // subtotal, cash, total or warning rows follow.
    if (shouldSkipTotalsWhenDataExport()) return
    // The suffix is appended to the display labels in the second cell only. The first label cell
    // stays without it.
    val suff = getCurrencySuffix(targetCurr, null, true)
    var row: ReportRow? = null
    val grandTotalBA = CellStyle.Total.GRAND
    val subTotalBA = CellStyle.Total.SUBTOTAL
    val noneTotalBA = CellStyle.Total.NONE
    val styleBA = CellStyle.Style.BOLD
    // The l_ cells hold the local-currency columns and the t_ cells the target-currency columns of
    // the row being built. They are reassigned for each row and read afterwards by the coloring
    // calls. They start null, which matters when the local group is skipped.
    var l_basisCell: ReportCell? = null
    var l_urGainsCell: ReportCell? = null
    var l_balanceCell: ReportCell? = null
    var l_irr1Cell: ReportCell? = null
    var l_irr3Cell: ReportCell? = null
    var l_irr5Cell: ReportCell? = null
    var l_irrAllCell: ReportCell? = null

    var t_basisCell: ReportCell? = null
    var t_urGainsCell: ReportCell? = null
    var t_balanceCell: ReportCell? = null
    var t_irr1Cell: ReportCell? = null
    var t_irr3Cell: ReportCell? = null
    var t_irr5Cell: ReportCell? = null
    var t_irrAllCell: ReportCell? = null
    // This separator is added in data export too, unlike the separators that follow the cash and
    // grand total rows.
    rpt.addSepRow()

    // add subtotal row for the securities (without cash)
    val showCash = showInvestAcctCashBalances &&
        (!onlyShowNonZeroBalAccts || isNotZero(convertedSecurityResults.cash))
    // showCash controls the subtotal row, the cash row and the IRR-excludes-cash warning. Example:
    // with showInvestAcctCashBalances true, onlyShowNonZeroBalAccts true and cash zero, it is
    // false and only the grand total row follows. With onlyShowNonZeroBalAccts false, the cash
    // rows appear even when cash is zero.
    if (showCash) {
      row = rpt.addRow()
      row.addCell(strings.report_subtotallabel.labelify)
      row.addCell(
        if (isDataExportMode) null
        else "   " + (strings.report_subtotallabel + suff).labelify
      )
      row.addCell()
      row.addCell()
      row.addCell(convertedSecurityResults.earliestDate.formatStartDate())
      row.skipColumns(ColumnType.ticker, ColumnType.price)
      // The local group is filled only for account_currency or both_currencies. It is still
      // formatted in targetCurr from the converted results, so it repeats the target group's
      // values; the local results carry no investCurr.
      if (selectedCurrencyOption == CurrencyOption.account_currency ||
        selectedCurrencyOption == CurrencyOption.both_currencies
      ) {
        // local currency columns
        row.addCell(targetCurr.idString).reference(targetCurr)
        l_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasis, true))
        l_urGainsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true))
        l_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.balance, true))
        l_irr1Cell = row.addCell(formatIRR(convertedSecurityResults.irr1year))
        l_irr3Cell = row.addCell(formatIRR(convertedSecurityResults.irr3year))
        l_irr5Cell = row.addCell(formatIRR(convertedSecurityResults.irr5year))
        l_irrAllCell = row.addCell(formatIRR(convertedSecurityResults.irrAll))
      }
      else
        row.skipColumns(ColumnType.l_currency, ColumnType.l_irr_all)
      row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
      row.addCell()
      // converted to target currency
      row.addCell(targetCurr.idString).reference(targetCurr)
      t_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasis, true))
      t_urGainsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true))
      t_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.balance, true))
      t_irr1Cell = row.addCell(formatIRR(convertedSecurityResults.irr1year))
      t_irr3Cell = row.addCell(formatIRR(convertedSecurityResults.irr3year))
      t_irr5Cell = row.addCell(formatIRR(convertedSecurityResults.irr5year))
      t_irrAllCell = row.addCell(formatIRR(convertedSecurityResults.irrAll))
      row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
      // Each row gets its own RecordKey in the tail: RST for this subtotal, CGT for cash, GT for
      // the grand total and W for each warning.
      row.addReportRowTail(RecordKey.RST, null, null, strings,
        strings.report_subtotallabel, strings.report_subtotallabel, strings.report_subtotallabel)
      // Outside export the bold subtotal style and amount colors are applied. For report_currency
      // the l_ cells passed here are still null.
      if (!isDataExportMode) { // add spans/colors
        setColumnColors(convertedSecurityResults, false, null, l_basisCell, l_urGainsCell, l_balanceCell,
          l_irr1Cell, l_irr3Cell, l_irr5Cell, l_irrAllCell)
        setColumnColors(convertedSecurityResults, false, null, t_basisCell, t_urGainsCell, t_balanceCell,
          t_irr1Cell, t_irr3Cell, t_irr5Cell, t_irrAllCell)
        row.setDefaultStyle(styleBA)
        row.setDefaultTotal(subTotalBA)
        row.setDefaultStyle(styleBA)
      }
    }

    // add Total CASH (Balance) row
    if (showCash) {
      row = rpt.addRow()
      // The cash row shows the cash amount as both cost basis and balance, leaves unrealised gains
      // blank and skips the IRR columns. Unlike the other rows, its second cell in export holds
      // strings.cash rather than null.
      row.addCell((strings.report_subtotal_for).labelify + strings.cash)
      row.addCell(
        if (isDataExportMode) strings.cash
        else "   " + (strings.report_subtotal_for).labelify + strings.cash + suff
      )
      row.skipColumns(ColumnType.cash_flow_label, ColumnType.cost_basis_error)
      row.addCell(grandTotal.earliestDate.formatStartDate())
      row.skipColumns(ColumnType.ticker, ColumnType.price)
      if (selectedCurrencyOption == CurrencyOption.account_currency ||
        selectedCurrencyOption == CurrencyOption.both_currencies
      ) {
        // local currency columns
        row.addCell(targetCurr.idString).reference(targetCurr)
        l_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cash, true))
        row.addCell()
        l_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cash, true))
        row.skipColumns(ColumnType.l_irr1, ColumnType.l_irr_all)
      }
      else {
        // These are reset so the colorForAmount calls below do not recolor the subtotal row's
        // cells, which these variables still reference in this branch.
        l_basisCell = null
        l_balanceCell = null
        row.skipColumns(ColumnType.l_currency, ColumnType.l_irr_all)
      }
      row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
      row.addCell()
      // converted to target currency
      row.addCell(targetCurr.idString).reference(targetCurr)
      t_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cash, true))
      row.addCell()
      t_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cash, true))
      row.skipColumns(ColumnType.t_irr1, ColumnType.t_irr_all)
      row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
      row.addReportRowTail(RecordKey.CGT, null, null, strings,
        (strings.report_subtotallabel).labelify + strings.cash,
        (strings.report_subtotallabel).labelify + strings.cash,
        (strings.report_subtotallabel).labelify + strings.cash)
      // The cash cells are colored by the sign or size of the cash amount alone, not through
      // setColumnColors as in the other two rows.
      if (!isDataExportMode) { // add spans/colors
        l_basisCell?.colorForAmount(convertedSecurityResults.cash)
        l_balanceCell?.colorForAmount(convertedSecurityResults.cash)
        t_basisCell.colorForAmount(convertedSecurityResults.cash)
        t_balanceCell.colorForAmount(convertedSecurityResults.cash)
        row.setDefaultTotal(noneTotalBA)
        row.setDefaultStyle(styleBA)
        rpt.addSepRow()
      }
    }

    // add Grand TOTAL row
    row = rpt.addRow()
    row.addCell(grandTotal.label)
    row.addCell(
      if (isDataExportMode) null else (grandTotal.label + suff).labelify
    )
    row.addCell()
    row.addCell()
    // With cash balances shown, the start date is grandTotal.earliestDate, which covers cash.
    // Otherwise it is the securities-only earliestDate from the converted results.
    row.addCell((
      if (showInvestAcctCashBalances) grandTotal.earliestDate
      else convertedSecurityResults.earliestDate
    ).formatStartDate())
    row.skipColumns(ColumnType.ticker, ColumnType.price)
    if (selectedCurrencyOption == CurrencyOption.account_currency ||
      selectedCurrencyOption == CurrencyOption.both_currencies
    ) {
      // local currency columns
      row.addCell(targetCurr.idString).reference(targetCurr)
      // The basis and balance here include cash through the WithCash fields. Unrealised gains and
      // every IRR cell come from securities-only values, which the IRR warning below points out.
      l_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisWithCash, true))
      l_urGainsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true))
      l_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.balanceWithCash, true))
      l_irr1Cell = row.addCell(formatIRR(convertedSecurityResults.irr1year))
      l_irr3Cell = row.addCell(formatIRR(convertedSecurityResults.irr3year))
      l_irr5Cell = row.addCell(formatIRR(convertedSecurityResults.irr5year))
      l_irrAllCell = row.addCell(formatIRR(convertedSecurityResults.irrAll))
    }
    else
      row.skipColumns(ColumnType.l_currency, ColumnType.l_irr_all)
    row.skipColumns(ColumnType.l_cashflow_1_txn_type, ColumnType.l_cashflow_all_value)
    row.addCell()
    // converted to target currency
    row.addCell(targetCurr.idString).reference(targetCurr)
    t_basisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisWithCash, true))
    t_urGainsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGains, true))
    t_balanceCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.balanceWithCash, true))
    t_irr1Cell = row.addCell(formatIRR(convertedSecurityResults.irr1year))
    t_irr3Cell = row.addCell(formatIRR(convertedSecurityResults.irr3year))
    t_irr5Cell = row.addCell(formatIRR(convertedSecurityResults.irr5year))
    t_irrAllCell = row.addCell(formatIRR(convertedSecurityResults.irrAll))
    row.skipColumns(ColumnType.t_cashflow_1_txn_type, ColumnType.t_cashflow_all_value)
    row.addReportRowTail(RecordKey.GT, null, null, strings, strings.total, strings.total, strings.total)
    // The grand total passes true to setColumnColors where the subtotal passed false, and it uses
    // the GRAND total border style.
    if (!isDataExportMode) { // add spans and colors
      row.setDefaultStyle(styleBA)
      row.setDefaultTotal(grandTotalBA)
      setColumnColors(convertedSecurityResults, true, null, l_basisCell, l_urGainsCell, l_balanceCell,
        l_irr1Cell, l_irr3Cell, l_irr5Cell, l_irrAllCell)
      setColumnColors(convertedSecurityResults, true, null, t_basisCell, t_urGainsCell, t_balanceCell,
        t_irr1Cell, t_irr3Cell, t_irr5Cell, t_irrAllCell)
      rpt.addSepRow()
    }
    //
    // add WARNING notes
    //
    if (!isDataExportMode) {
      // "Warning"
      val warningStr = strings.warning.uppercase(Locale.getDefault()).labelify
      // For example, a countInvalidCostBasis of 3 turns each "{num}" in the note into "3". A count
      // of zero writes no cost-basis warning row.
      if (grandTotal.countInvalidCostBasis != 0) {
        row = rpt.addRow()
        var msgStr = strings.note_cost_basis_errors_exist
        msgStr = msgStr.replace("{num}", (grandTotal.countInvalidCostBasis).toString())
        // Cells are looked up by column name. If a row has no such column, the safe-call chain
        // leaves that cell unset and the tail is still added.
        row.getCell("account")?.text(warningStr)
        row.getCell("security_acct")?.text(if (!isDataExportMode) msgStr else null)?.styleItalic()?.colorNegative()
        row.addReportRowTail(RecordKey.W, null, null, strings, s3 = msgStr)
      }
      // This note appears whenever cash rows were shown, because the IRR figures above exclude
      // cash.
      if (showCash) {
        row = rpt.addRow()
        val msgStr = strings.note_irr_does_not_include_cash
        row.getCell("account")?.text(warningStr)
        row.getCell("security_acct")?.text(if (!isDataExportMode) msgStr else null)?.styleItalic()
        row.addReportRowTail(RecordKey.W, null, null, strings, s3 = msgStr)
      }
      // The constant-currency note needs both mixed currencies detected and constantCurrency set.
      // Either flag alone adds nothing.
      if (detectedMixedCurrency && constantCurrency) {
        row = rpt.addRow()
        val msgStr = strings.note_constant_currency
        row.getCell("account")?.text(warningStr)
        row.getCell("security_acct")?.text(if (!isDataExportMode) msgStr else null)?.styleItalic()
        row.addReportRowTail(RecordKey.W, null, null, strings, s3 = msgStr)
      }
      // The closing separator is added after the warnings block even when none of the three
      // warning rows were written.
      rpt.addSepRow() // added decoration
    }
  }
}
