/*
 * Appends the closing block of an investment performance report for the portfolio-wide total. It
 * first post-processes the converted results, then optionally writes IRR cash-flow rows, then a
 * subtotal row and a cash row when cash balances are shown, then the grand-total row, and finally
 * warning rows. Each row is filled left to right in two column groups, an l_ group and a t_ group,
 * and both take their values from convertedSecurityResults in the target currency. Every addCell
 * or skipColumns call moves the row to its next column, so the order of calls must match the
 * ColumnType layout. Cell handles kept while filling a row are then used to colour amounts and set
 * styles, which happens only outside data export mode.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Style
import com.pelnovia.apps.md.view.gui.reporttool.CellStyle.Total
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.CurrencyOption
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.RecordKey
import java.util.Locale

/**
 * Report generator; the member shown here builds the grand-total section from an already
 * accumulated TotalValues.
 */
class InvestmentPerformanceReport : ReportGenerator {

	/**
	 * Works only from grandTotal.convertedSecurityResults; the local results are used only in the
	 * precondition checks. detectedMixedCurrency and constantCurrency matter only for the last
	 * warning, which needs both to be true.
	 */
	private fun addGrandTotalRow(
		rpt: Report2,
		dateRange: DateRange,
		grandTotal: TotalValues,
		cashFlows: List<ROICashFlowEntry>?,
		currencyOption: CurrencyOption,
		showInvestAcctCashBalances: Boolean,
		onlyShowNonZeroBalAccts: Boolean,
		showIRRCashFlows: Boolean,
		detectedMixedCurrency: Boolean,
		constantCurrency: Boolean
	) {

        val localSecurityResults = grandTotal.localSecurityResults
        val convertedSecurityResults = grandTotal.convertedSecurityResults
        // These preconditions run before any row is written. grandTotal must be the grand-total
        // accumulator, and neither result set may carry a security account. Only the converted
        // results may have an investment currency. If any check fails, require throws
        // IllegalArgumentException and the report is left unchanged.
        require(grandTotal.isGrandTotal)
        require(localSecurityResults.secAcct == null && convertedSecurityResults.secAcct == null)
        require(localSecurityResults.investCurr == null && convertedSecurityResults.investCurr != null)

        val targetCurr = grandTotal.targetCurr

		// Runs before any field of convertedSecurityResults is read below, so every cell and
		// cash-flow row sees the post-processed values for this date range and these cash flows.
		postProcessResults(
			targetCurr, dateRange, cashFlows, convertedSecurityResults,
			"IPR: Grand Total"
		)

		if (showIRRCashFlows) {
			// The currency option decides which cash-flow argument slot gets the converted flows.
			// report_currency fills the third argument, account_currency fills the second, and any
			// other option fills both. The fifth argument is always null.
			when (currencyOption) {
				CurrencyOption.report_currency -> addCashFlowsRows(
					rpt, grandTotal.acct, null,
					convertedSecurityResults.cashFlows, null
				)

				CurrencyOption.account_currency -> addCashFlowsRows(
					rpt, grandTotal.acct,
					convertedSecurityResults.cashFlows, null, null
				)

				else -> addCashFlowsRows(
					rpt, grandTotal.acct, convertedSecurityResults.cashFlows,
					convertedSecurityResults.cashFlows, null
				)
			}
		}

		// When totals are skipped for data export, the method returns after the cash-flow rows,
		// and no subtotal, cash, grand-total or warning rows are written.
		if (shouldSkipTotalsWhenDataExport()) {
			return
		}

		val suff = getCurrencySuffix(targetCurr, null, true)
		// True for account_currency and both_currencies. When true, the l_ group is filled with
		// the same converted figures as the t_ group. When false, the whole span from l_currency
		// to l_irr is skipped; for example, with report_currency only the t_ group holds values.
		val isShowAcctCurrOnly =
		(currencyOption == CurrencyOption.account_currency ||
			currencyOption == CurrencyOption.both_currencies)
		// The handles below are reassigned for each row. The l_ handles stay null whenever the l_
		// group is skipped, which is why later colouring uses safe calls on them.
		var row: ReportRow
		var l_startBalCell: ReportCell? = null
		var l_startBasisCell: ReportCell? = null
		var l_startUrGainsCell: ReportCell? = null
		var l_buysCell: ReportCell? = null
		var l_sellsCell: ReportCell? = null
		var l_incomeCell: ReportCell? = null
		var l_rGainsCell: ReportCell? = null
		var l_deltaUrGainsCell: ReportCell? = null
		var l_adjBasisCell: ReportCell? = null
		var l_endBalCell: ReportCell? = null
		var l_endBasisCell: ReportCell? = null
		var l_endUrGainsCell: ReportCell? = null
		var l_returnCell: ReportCell? = null
		var l_rateCell: ReportCell? = null
		var l_irrCell: ReportCell? = null
		var t_startBalCell: ReportCell? = null
		var t_startBasisCell: ReportCell? = null
		var t_startUrGainsCell: ReportCell? = null
		var t_buysCell: ReportCell? = null
		var t_sellsCell: ReportCell? = null
		var t_incomeCell: ReportCell? = null
		var t_rGainsCell: ReportCell? = null
		var t_deltaUrGainsCell: ReportCell? = null
		var t_adjBasisCell: ReportCell? = null
		var t_endBalCell: ReportCell? = null
		var t_endBasisCell: ReportCell? = null
		var t_endUrGainsCell: ReportCell? = null
		var t_returnCell: ReportCell? = null
		var t_rateCell: ReportCell? = null
		var t_irrCell: ReportCell? = null

		rpt.addSepRow()

		// Add subtotal and cash rows when cash balances are shown
		val showCash =
			showInvestAcctCashBalances &&
				(!onlyShowNonZeroBalAccts || PortfolioReport.isNotZero(convertedSecurityResults.cashEndBal))
		// With onlyShowNonZeroBalAccts set, a zero cashEndBal suppresses both the subtotal and the
		// cash row. For example, if ending cash is 0, only the grand-total row follows the
		// separator.
		if (showCash) {
			row = rpt.addRow()
			row.addCell(strings.report_subtotallabel.labelify)
			// The second cell is the indented display label with the currency suffix. In data
			// export mode it is null, and only the first label cell carries text.
			row.addCell(
				if (isDataExportMode()) null else "   " + strings.report_subtotallabel + suff.labelify
			)
			row.getCell("cost_basis_error")
			// The subtotal covers securities only, so its start date is the securities' earliest
			// date.
			row.addCell(convertedSecurityResults.earliestDate.formatStartDate())
			if (!isShowAcctCurrOnly) {
				skipColumns(row, ColumnType.l_currency, ColumnType.l_irr)
			} else {
				row.addCell(targetCurr.idString).reference(targetCurr)
				l_startBalCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.periodStartBal, true))
				l_startBasisCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisStartBal, true))
				l_startUrGainsCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.startBalUnrealisedGains, true))
				l_buysCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.buys, true))
				l_sellsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.sells, true))
				l_incomeCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.income, true))
				l_rGainsCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.realisedGains, true))
				l_deltaUrGainsCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGainsDelta, true))
				l_adjBasisCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.adjCostBasis, true))
				l_endBalCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.periodEndBal, true))
				l_endBasisCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisEndBal, true))
				l_endUrGainsCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.endBalUnrealisedGains, true))
				l_returnCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.returnAmt, true))
				l_rateCell = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
				l_irrCell = row.addCell(formatIRR(convertedSecurityResults.irr))
			}
			// Total rows leave the l_ cash-flow columns empty but still step past them, so that
			// the later cells land in the t_ group.
			skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)

			// An empty cell sits between the two column groups; each row below repeats this
			// layout.
			row.addCell()
			row.addCell(targetCurr.idString).reference(targetCurr)
			t_startBalCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.periodStartBal, true))
			t_startBasisCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisStartBal, true))
			t_startUrGainsCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.startBalUnrealisedGains, true))
			t_buysCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.buys, true))
			t_sellsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.sells, true))
			t_incomeCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.income, true))
			t_rGainsCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.realisedGains, true))
			t_deltaUrGainsCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.unrealisedGainsDelta, true))
			t_adjBasisCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.adjCostBasis, true))
			t_endBalCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.periodEndBal, true))
			t_endBasisCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.costBasisEndBal, true))
			t_endUrGainsCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.endBalUnrealisedGains, true))
			t_returnCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.returnAmt, true))
			t_rateCell = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
			t_irrCell = row.addCell(formatIRR(convertedSecurityResults.irr))
			skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)

			// The row tail tags this row as RecordKey.RST, using the subtotal label for each label
			// argument.
			row.addReportRowTail(
				RecordKey.RST,
				null,
				null,
				strings,
				strings.report_subtotallabel,
				strings.report_subtotallabel,
				strings.report_subtotallabel
			)

			// Bold subtotal styling and amount colours apply only to the displayed report. The
			// false flag marks these cells as a subtotal, unlike the true flag used for the grand
			// total.
			if (!isDataExportMode()) {
				row.defaultStyle = Style.BOLD
				row.defaultTotal = Total.SUBTOTAL
				setColumnColors(
					convertedSecurityResults,
					false,
					l_startBalCell,
					l_startBasisCell,
					l_startUrGainsCell,
					l_buysCell,
					l_sellsCell,
					l_incomeCell,
					l_rGainsCell,
					l_deltaUrGainsCell,
					l_adjBasisCell,
					l_endBalCell,
					l_endBasisCell,
					l_endUrGainsCell,
					l_returnCell,
					l_rateCell,
					l_irrCell
				)
				setColumnColors(
					convertedSecurityResults,
					false,
					t_startBalCell,
					t_startBasisCell,
					t_startUrGainsCell,
					t_buysCell,
					t_sellsCell,
					t_incomeCell,
					t_rGainsCell,
					t_deltaUrGainsCell,
					t_adjBasisCell,
					t_endBalCell,
					t_endBasisCell,
					t_endUrGainsCell,
					t_returnCell,
					t_rateCell,
					t_irrCell
				)
			}

			// Add Cash row
			row = rpt.addRow()
			// The cash row's first cell joins the labelified subtotal-for prefix with the cash
			// label. In data export mode the second cell carries only the cash label.
			row.addCell(strings.report_subtotal_for.labelify + strings.cash)
			row.addCell(
				if (isDataExportMode()) {
					strings.cash
				} else {
					"   " + strings.report_subtotal_for.labelify + strings.cash + suff
				}
			)
			row.getCell("cost_basis_error")
			// Unlike the subtotal row, the cash row takes its start date from
			// grandTotal.earliestDate.
			row.addCell(grandTotal.earliestDate.formatStartDate())

			if (!isShowAcctCurrOnly) {
				skipColumns(row, ColumnType.l_currency, ColumnType.l_irr)
			} else {
				row.addCell(targetCurr.idString).reference(targetCurr)
				// Cash fills only its balance and basis columns. Start balance and start basis
				// both show cashStartBal, and the opening unrealised gains through unrealised-gain
				// delta are skipped, so cashDelta lands in the adjusted-basis column.
				l_startBalCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.cashStartBal, true))
				l_startBasisCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.cashStartBal, true))
				skipColumns(row, ColumnType.l_opening_ur_gains, ColumnType.l_delta_ur_gains)
				l_adjBasisCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.cashDelta, true))
				l_endBalCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cashEndBal, true))
				l_endBasisCell =
					row.addCell(targetCurr.formatValue(convertedSecurityResults.cashEndBal, true))
				// End balance and end basis both show cashEndBal. Ending unrealised gains through
				// IRR are skipped, because cash has no return figures in this row.
				skipColumns(row, ColumnType.l_ending_ur_gains, ColumnType.l_irr)
			}
			skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)

			row.addCell()
			row.addCell(targetCurr.idString).reference(targetCurr)
			// The t_ group mirrors the l_ cash layout column for column, so the two groups stay
			// aligned.
			t_startBalCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cashStartBal, true))
			t_startBasisCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.cashStartBal, true))
			skipColumns(row, ColumnType.t_opening_ur_gains, ColumnType.t_delta_ur_gains)
			t_adjBasisCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cashDelta, true))
			t_endBalCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.cashEndBal, true))
			t_endBasisCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.cashEndBal, true))
			skipColumns(row, ColumnType.t_ending_ur_gains, ColumnType.t_irr)
			skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)

			// The cash row is tagged RecordKey.CGT, with the subtotal label plus the cash label as
			// each label argument.
			row.addReportRowTail(
				RecordKey.CGT,
				null,
				null,
				strings,
				strings.report_subtotallabel.labelify + strings.cash,
				strings.report_subtotallabel.labelify + strings.cash,
				strings.report_subtotallabel.labelify + strings.cash
			)

			if (!isDataExportMode()) {
				row.defaultStyle = Style.BOLD
				// Cash cells are coloured one by one by their own amount instead of through
				// setColumnColors, because most columns in this row are empty. The l_ handles may
				// be null here when the l_ group was skipped.
				l_startBalCell?.colorForAmount(convertedSecurityResults.cashStartBal)
				l_startBasisCell?.colorForAmount(convertedSecurityResults.cashStartBal)
				l_adjBasisCell?.colorForAmount(convertedSecurityResults.cashDelta)
				l_endBalCell?.colorForAmount(convertedSecurityResults.cashEndBal)
				l_endBasisCell?.colorForAmount(convertedSecurityResults.cashEndBal)
				// The t_ handles were all assigned in this branch, so they are non-null here and
				// need no safe call.
				t_startBalCell.colorForAmount(convertedSecurityResults.cashStartBal)
				t_startBasisCell.colorForAmount(convertedSecurityResults.cashStartBal)
				t_adjBasisCell.colorForAmount(convertedSecurityResults.cashDelta)
				t_endBalCell.colorForAmount(convertedSecurityResults.cashEndBal)
				t_endBasisCell.colorForAmount(convertedSecurityResults.cashEndBal)

				rpt.addSepRow()
			}
		}

		// Add grand total
		row = rpt.addRow()
		row.addCell(grandTotal.label)
		row.addCell(if (isDataExportMode()) null else grandTotal.label + suff.labelify)
		row.getCell("cost_basis_error")
		// The start date matches the row's content: the grand total's earliest date when cash
		// balances are shown, otherwise the securities' earliest date.
		row.addCell(
			(
				if (showInvestAcctCashBalances) grandTotal.earliestDate
				else convertedSecurityResults.earliestDate
			).formatStartDate()
		)

		if (!isShowAcctCurrOnly) {
			skipColumns(row, ColumnType.l_currency, ColumnType.l_irr)
		} else {
			row.addCell(targetCurr.idString).reference(targetCurr)
			// Balance, basis, unrealised-gain and adjusted-basis columns use the WithCash figures.
			// Buys, sells, income, realised gains, return amount, return percent and IRR use the
			// same securities figures as the subtotal row.
			l_startBalCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.startBalWithCash, true))
			l_startBasisCell =
				row.addCell(
					targetCurr.formatValue(convertedSecurityResults.costBasisStartBalWithCash, true)
				)
			l_startUrGainsCell =
				row.addCell(
					targetCurr.formatValue(
						convertedSecurityResults.startBalUnrealisedGainsWithCash, true
					)
				)
			l_buysCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.buys, true))
			l_sellsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.sells, true))
			l_incomeCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.income, true))
			l_rGainsCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.realisedGains, true))
			l_deltaUrGainsCell =
				row.addCell(
					targetCurr.formatValue(convertedSecurityResults.unrealisedGainsWithCashDelta, true)
				)
			l_adjBasisCell =
				row.addCell(targetCurr.formatValue(convertedSecurityResults.adjCostBasisWithCashDelta, true))
			l_endBalCell =
				row.addCell(
					targetCurr.formatValue(convertedSecurityResults.endBalWithCash, true)
				)
			l_endBasisCell =
				row.addCell(
					targetCurr.formatValue(convertedSecurityResults.costBasisEndBalWithCash, true)
				)
			l_endUrGainsCell =
				row.addCell(
					targetCurr.formatValue(
						convertedSecurityResults.endBalUnrealisedGainsWithCash, true
					)
				)
			l_returnCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.returnAmt, true))
			l_rateCell = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
			l_irrCell = row.addCell(formatIRR(convertedSecurityResults.irr))
		}
		skipColumns(row, ColumnType.l_cashflow_txn_type, ColumnType.l_cashflow_value)

		row.addCell()
		row.addCell(targetCurr.idString).reference(targetCurr)
		t_startBalCell =
			row.addCell(targetCurr.formatValue(convertedSecurityResults.startBalWithCash, true))
		t_startBasisCell =
			row.addCell(
				targetCurr.formatValue(convertedSecurityResults.costBasisStartBalWithCash, true)
			)
		t_startUrGainsCell =
			row.addCell(
				targetCurr.formatValue(
					convertedSecurityResults.startBalUnrealisedGainsWithCash, true
				)
			)
		t_buysCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.buys, true))
		t_sellsCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.sells, true))
		t_incomeCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.income, true))
		t_rGainsCell =
			row.addCell(targetCurr.formatValue(convertedSecurityResults.realisedGains, true))
		t_deltaUrGainsCell =
			row.addCell(
				targetCurr.formatValue(convertedSecurityResults.unrealisedGainsWithCashDelta, true)
			)
		t_adjBasisCell =
			row.addCell(targetCurr.formatValue(convertedSecurityResults.adjCostBasisWithCashDelta, true))
		t_endBalCell =
			row.addCell(
				targetCurr.formatValue(convertedSecurityResults.endBalWithCash, true)
			)
		t_endBasisCell =
			row.addCell(
				targetCurr.formatValue(convertedSecurityResults.costBasisEndBalWithCash, true)
			)
		t_endUrGainsCell =
			row.addCell(
				targetCurr.formatValue(
					convertedSecurityResults.endBalUnrealisedGainsWithCash, true
				)
			)
		t_returnCell = row.addCell(targetCurr.formatValue(convertedSecurityResults.returnAmt, true))
		t_rateCell = row.addCell(formatPercent(convertedSecurityResults.returnPercent))
		t_irrCell = row.addCell(formatIRR(convertedSecurityResults.irr))
		skipColumns(row, ColumnType.t_cashflow_txn_type, ColumnType.t_cashflow_value)

		// The grand-total row is tagged RecordKey.GT, with the total label as each label argument.
		row.addReportRowTail(
			RecordKey.GT,
			null,
			null,
			strings,
			strings.total,
			strings.total,
			strings.total
		)

		// Grand-total styling; the true flag tells setColumnColors these are grand-total cells. A
		// separator closes the grand-total row only in display mode.
		if (!isDataExportMode()) {
			row.defaultStyle = Style.BOLD
			row.defaultTotal = Total.GRAND
			setColumnColors(
				convertedSecurityResults,
				true,
				l_startBalCell,
				l_startBasisCell,
				l_startUrGainsCell,
				l_buysCell,
				l_sellsCell,
				l_incomeCell,
				l_rGainsCell,
				l_deltaUrGainsCell,
				l_adjBasisCell,
				l_endBalCell,
				l_endBasisCell,
				l_endUrGainsCell,
				l_returnCell,
				l_rateCell,
				l_irrCell
			)
			setColumnColors(
				convertedSecurityResults,
				true,
				t_startBalCell,
				t_startBasisCell,
				t_startUrGainsCell,
				t_buysCell,
				t_sellsCell,
				t_incomeCell,
				t_rGainsCell,
				t_deltaUrGainsCell,
				t_adjBasisCell,
				t_endBalCell,
				t_endBasisCell,
				t_endUrGainsCell,
				t_returnCell,
				t_rateCell,
				t_irrCell
			)

			rpt.addSepRow()
		}

		// Add Warnings
		if (!isDataExportMode()) {
			// The warning label is upper-cased in the default locale and then labelified, and it
			// is shared by every warning row below.
			val warningStr = strings.warning.uppercase(Locale.getDefault()).labelify

			// Written only when at least one invalid cost basis was counted. The {num} placeholder
			// is replaced with the count, so a count of 3 puts "3" into the message.
			if (grandTotal.countInvalidCostBasis != 0) {
				row = rpt.addRow()
				val msgStr =
					strings.note_cost_basis_errors_exist.replace(
						"{num}",
						grandTotal.countInvalidCostBasis.toString()
					)
				// The account and security_acct cells are looked up by name and skipped if absent.
				// The full message also goes into the row tail, as its last argument.
				row.getCell("account")?.text(warningStr)
				row.getCell("security_acct")?.let {
					it.text(if (isDataExportMode()) null else msgStr)?.styleItalic()?.colorNegative()
				}
				row.addReportRowTail(RecordKey.W, null, null, strings, null, null, null, msgStr)
			}
			// This note is added whenever the subtotal and cash rows were written, reusing the
			// same showCash decision.
			if (showCash) {
				row = rpt.addRow()
				val msgStr = strings.note_irr_does_not_include_cash
				row.getCell("account")?.text(warningStr)
				row.getCell("security_acct")?.text(if (isDataExportMode()) null else msgStr)
					?.styleItalic()
				row.addReportRowTail(RecordKey.W, null, null, strings, null, null, null, msgStr)
			}
			// The constant-currency note appears only when mixed currencies were detected and
			// constant currency is also set; mixed currency alone adds no row.
			if (detectedMixedCurrency) {
				if (constantCurrency) {
					row = rpt.addRow()
					row.getCell("account")?.text(warningStr)
					val msgStr = strings.note_constant_currency
					row.getCell("security_acct")?.text(if (isDataExportMode()) null else msgStr)
						?.styleItalic()
					row.addReportRowTail(RecordKey.W, null, null, strings, null, null, null, msgStr)
				}
			}
			// Closes the warning block with a separator, even when no warning row was added.
			rpt.addSepRow()
		}
	}
}
