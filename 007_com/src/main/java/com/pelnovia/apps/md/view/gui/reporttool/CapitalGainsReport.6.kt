/*
 * Adds the closing total row for one security to a capital gains report, using a local-currency
 * Totalizer and a report-currency Totalizer for the same security. It returns early when totals
 * are skipped in data export or when there is no local total. Otherwise it builds gain notes,
 * fills the row's cells and styles them only outside data export mode. When the account currency
 * differs from the report currency, the report-currency notes go into a second row, or in data
 * export are appended to the first row's notes.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank

class CapitalGainsReport : ReportGenerator() {
	/**
	 * Text placed in the cost basis error cell when the security has at least one invalid cost
	 * basis.
	 */
	private val COST_BASIS_ERROR_FLAG: String

	private fun addSecurityTotalRow(rpt: Report2, totalLocal: Totalizer?, totalTarget: Totalizer?, targetCurrency: CurrencyType,
	                                showLtStDetails: Boolean, generalNWFilter: AcctFilter) {
		if (shouldSkipTotalsWhenDataExport()) {
			return
		}
		// nothing to do if the local total doesn't exist
		if(totalLocal == null) {
			return
		}
		// Requires a target total whenever a local total exists; a null here throws, and the
		// assertion lets the code below use totalTarget without null checks.
		totalTarget!!
		val secAcct = totalLocal.secAcct!!
		val secCurr = totalLocal.secCurr!!
		val investAcctCurr = totalLocal.investCurr!!
		val investAcct = totalLocal.investAcct!!
		// In data export mode this is false even when the currencies match, so account-currency
		// gains and the second set of notes are still produced.
		val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
		// True for a net-worth-eligible security that the general net worth filter does not match;
		// it feeds the status coloring of the account cell.
		val usuallyExcludeNW = secAcct.isAccountNetWorthEligible && !generalNWFilter.matches(secAcct)
		val isInactive = totalLocal.inactive

		var notes1: String? = null
		var notes2: String? = null
		if (showLtStDetails) {
			// If all three gain totals are zero, notes1 and notes2 stay null and the notes cell is
			// left empty.
			if (totalLocal.shortTermGains != 0L || totalLocal.longTermGains != 0L || totalLocal.errorTermGains != 0L) {
				notes1 = String.format(strings.shares_gains_total_fmt,
					  formatValue(totalLocal.curr, totalLocal.longTermGains,  true),
					  formatValue(totalLocal.curr, totalLocal.shortTermGains, true))
				if (totalLocal.errorTermGains != 0L)
					notes1 += " " + strings.error + " = " + formatValue(totalLocal.curr,
						  totalLocal.errorTermGains, true)

				if (!localIsTarget) {
					notes2 = String.format(strings.shares_gains_total_fmt,
						  formatValue(totalTarget.curr, totalTarget.longTermGains,  true),
						  formatValue(totalTarget.curr, totalTarget.shortTermGains, true))
					if (totalTarget.errorTermGains != 0L) {
						notes2 += " " + strings.error + " = " + formatValue(totalTarget.curr,
							  totalTarget.errorTermGains, true)
					}
				}
			}
		} else {
			// Without long/short-term details, only a nonzero error-term total produces notes.
			if (totalLocal.errorTermGains != 0L) {
				notes1 = strings.error + " = " + formatValue(totalLocal.curr, totalLocal.errorTermGains, true)
				if (!localIsTarget)
					notes2 = strings.error + " = " + formatValue(totalTarget.curr, totalTarget.errorTermGains, true)
			}
		}

		val row = rpt.addRow()
		val acctCell = row.getCell("account_action")?.text(strings.total.labelify +
			  (if (isDataExportMode()) "" else " - " + getBasisType(secAcct)))
		row.getCell("account")?.text(investAcct.accountName)
		row.getCell("security")?.text(secAcct.accountName)
		row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))
			?.reference(secCurr)
		row.getCell("basis_type")?.text(getBasisType(secAcct))?.reference(secAcct)
		// Left empty when countInvalidCostBasis is 0.
		val basisErrorCell = row.getCell("cost_basis_error")?.text(if (totalLocal.countInvalidCostBasis == 0) null else COST_BASIS_ERROR_FLAG)
		var gainsLocalCell: ReportCell? = null
		if (!localIsTarget) {
			gainsLocalCell = row.getCell("gains_acct_curr")?.text(totalLocal.formattedTotalGains)
			row.getCell("acct_currency")?.text(getCurrencyIDStr(totalLocal.curr))?.reference(totalLocal.curr)
		}
		val rptCurrCell = row.getCell("gains_rpt_curr")?.text(totalTarget.formattedTotalGains)
		row.getCell("rpt_currency")?.text(getCurrencyIDStr(totalTarget.curr))?.reference(totalTarget.curr)
		val notes1Cell = row.getCell("notes")?.text(notes1)
		addReportRowTail(row, RecordKey.SST, totalLocal.account, generalNWFilter, strings, error = if (totalLocal.countInvalidCostBasis == 0) null else strings.cost_basis_invalid)
		// Colors, alignment and subtotal/bold styles apply only to displayed reports, not to data
		// export.
		if (!isDataExportMode()) {
			acctCell?.alignRight()?.totalNone()
			basisErrorCell?.colorNegative()
			addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, cellAcct = acctCell)
			gainsLocalCell?.colorForAmount(totalLocal.totalGains)
			rptCurrCell?.colorForAmount(totalTarget.totalGains)
			if (totalLocal.errorTermGains != 0L) {
				notes1Cell?.colorNegative()
			}
			row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
			row.setDefaultStyle(CellStyle.Style.BOLD)
		}
		row.setDefaultReference(secAcct)
		if (notes2 != null) {
			if (isDataExportMode()) {
				// add the information to the previous row's notes cell instead of a separate row
				val prefix = notes1?.nullIfBlank?.let{ notes1 + "; " } ?: ""
				notes1Cell?.setText(prefix + notes2)
			} else {
				val row2 = rpt.addRow()
				row2.getCell("notes")?.text(notes2)?.styleBold()?.let { cell ->
					if(!isDataExportMode() && totalTarget.errorTermGains != 0L) { cell.colorNegative() }
				}
			}
		}
		// Separates this security's total from the rows that follow.
		addSepRow(rpt)
	}
}
