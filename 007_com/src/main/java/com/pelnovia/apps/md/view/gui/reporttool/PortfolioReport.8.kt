/*
 * Builds portfolio report content from each account's cash flows and holdings. Cash flow rows are
 * written for a security account, an investment account or the grand total. Share balances, cost
 * basis and cell colors are set on two paired SecurityResults: one in the investment currency and
 * one in a target currency. getSecurityBalances fills shares and the as-of, 1, 3 and 5 year and
 * earliest-date balances. computeCostBasis only acts once balance and shares are initialized, as
 * getSecurityBalances sets them.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil

/**
 * Extends ReportGenerator; strings, isDataExportMode and the row tail and status helpers used
 * below come from that base.
 */
class PortfolioReport : ReportGenerator() {

	/**
	 * Writes the cash flow rows for an account, or for the grand total when no account is given
	 * @param rpt    the report
	 * @param acct   the account to use
	 */
	private fun addCashFlowsRows(
		rpt: Report2,
		acct: Account?,
		localCashFlows1: List<ROICashFlowEntry?>?,
		localCashFlows3: List<ROICashFlowEntry?>?,
		localCashFlows5: List<ROICashFlowEntry?>?,
		localCashFlowsAll: List<ROICashFlowEntry?>?,
		targetCashFlows1: List<ROICashFlowEntry?>?,
		targetCashFlows3: List<ROICashFlowEntry?>?,
		targetCashFlows5: List<ROICashFlowEntry?>?,
		targetCashFlowsAll: List<ROICashFlowEntry?>?,
		generalNWFilter: AcctFilter?
	) {
		// The record key and labels depend on the account: null gives the grand total (GTCF)
		// labelled strings.total, an investment account gives IACF, a security account gives SACF
		// with its parent as the account label, and any other type gives no key and "???" labels.
		var acctLabel: String?
		var secAcctLabel: String?
		val recordKey: RecordKey?
		when {
			acct == null -> {
				recordKey = RecordKey.GTCF
				acctLabel = acct?.parentAccount?.accountName ?: strings.total
				secAcctLabel = acct?.accountName ?: ""
			}
			acct.accountType == Account.AccountType.INVESTMENT -> {
				recordKey = RecordKey.IACF
				acctLabel = acct.accountName
				secAcctLabel = ""
			}
			acct.accountType == Account.AccountType.SECURITY -> {
				recordKey = RecordKey.SACF
				acctLabel = acct.parentAccount?.accountName
				secAcctLabel = acct.accountName
			}
			else -> {
				recordKey = null
				acctLabel = "???"
				secAcctLabel = "???"
			}
		}
		// When totals are skipped for data export, only security-account rows (SACF) are written,
		// so investment and grand-total cash flows produce nothing.
		if (shouldSkipTotalsWhenDataExport() && recordKey !== RecordKey.SACF) {
			return
		}
		val usuallyExcludeNW = usuallyExcludeNW(generalNWFilter, acct)
		val inactive = acct != null && acct.accountOrParentIsInactive
		rpt.addSepRow()
		var row: ReportRow
		var colAcct: ReportCell? = null
		var colSecAcct: ReportCell? = null
		var colCashFlow: ReportCell? = null
		var cf: ROICashFlowEntry?
		var idx: Int
		val noneStr = cashFlowNoneStr(strings, isDataExportMode)
		// The row count is the length of the longest non-null list among the eight. For example,
		// lists of lengths 2, 5 and null give max 5, so five rows are written and shorter lists
		// fill their extra rows through addCashFlowCells.
		val max = arrayOf(
			localCashFlows1, localCashFlows3, localCashFlows5, localCashFlowsAll,
			targetCashFlows1, targetCashFlows3, targetCashFlows5, targetCashFlowsAll
		).filterNotNull().maxByOrNull { it.count() }?.count() ?: 0
		if (max == 0) {
			// no cash flows at all: still write one row filled with the none placeholders
			row = rpt.addRow()
			row.setDefaultReference(acct)
			// In data export the account and security labels go in their own columns; on screen
			// the account column is blank and the security column shows the cash flow caption,
			// right-aligned further down.
			colAcct = row.getCell("account")?.text(if (isDataExportMode) acctLabel else null)
			colSecAcct = row.getCell("security_acct")?.text(
				 if (isDataExportMode) secAcctLabel else strings.report_cash_flow)
			colCashFlow = row.getCell("cash_flow_label")?.text(
				if (isDataExportMode) strings.report_cash_flow else null)
			// Positions the row at the first local IRR column; each of the four period groups then
			// gets the none placeholder followed by two skipped cells. The target block below is
			// laid out the same way.
			row.getCell("l_irr_all")
			var i = 0
			while (i < 4) {
				row.addCell(noneStr)
				row.skipCells(2)
				i++
			}
			row.getCell("t_irr_all")
			var i1 = 0
			while (i1 < 4) {
				row.addCell(noneStr)
				row.skipCells(2)
				i1++
			}
			// The last three labels are strings.total only for the grand total row; account rows
			// pass null.
			addReportRowTail(
				row, recordKey, acct, generalNWFilter, strings,
				 if (acct == null) strings.total else null, 
				 if (acct == null) strings.total else null, 
				 if (acct == null) strings.total else null
			)
			if (!isDataExportMode) {
				addStatusColorAndDescriptionToCells(
					usuallyExcludeNW, inactive, false,  colAcct,
						 colSecAcct, colCashFlow)
				colAcct?.alignRight()
				colSecAcct?.alignRight()
				colCashFlow?.alignRight()
			}
			// Returns here so the per-index loop below is never reached with empty data.
			return
		}
		idx = 0
		while (idx < max) {
			row = rpt.addRow()
			row.setDefaultReference(acct)
			colAcct = row.getCell("account")?.text(
				 if (isDataExportMode) acctLabel else null)
			colSecAcct = row.getCell("security_acct")?.text(
				 if (isDataExportMode) secAcctLabel else strings.report_cash_flow)
			colCashFlow = row.getCell("cash_flow_label")?.text(
				if (isDataExportMode) strings.report_cash_flow else null)
			// The investment currency shown for each row comes from the all-time local list at
			// that index; when that list is shorter than max, the currency cell is left without a
			// value.
			cf = localCashFlowsAll?.getOrNull(idx)
			row.getCell("l_currency")?.text(cf?.getInvestCurr()?.idString)?.reference(
				 cf?.getInvestCurr())
			row.getCell("l_irr_all")
			addCashFlowCells(idx, row, noneStr, localCashFlows1)
			addCashFlowCells(idx, row, noneStr, localCashFlows3)
			addCashFlowCells(idx, row, noneStr, localCashFlows5)
			addCashFlowCells(idx, row, noneStr, localCashFlowsAll)
			// Same bounds-checked lookup as getOrNull: an index past the end of the all-time
			// target list gives null.
			cf = if (targetCashFlowsAll != null && idx < targetCashFlowsAll.size) targetCashFlowsAll[idx] else null
			row.getCell("t_currency")?.text(cf?.getInvestCurr()?.idString)?.reference(
				 cf?.getInvestCurr())
			row.getCell("t_irr_all")
			addCashFlowCells(idx, row, noneStr, targetCashFlows1)
			addCashFlowCells(idx, row, noneStr, targetCashFlows3)
			addCashFlowCells(idx, row, noneStr, targetCashFlows5)
			addCashFlowCells(idx, row, noneStr, targetCashFlowsAll)
			addReportRowTail(
				row, recordKey, acct, generalNWFilter, strings,
				 if (acct == null) strings.total else null, 
				 if (acct == null) strings.total else null, 
				 if (acct == null) strings.total else null
			)
			if (!isDataExportMode) {
				addStatusColorAndDescriptionToCells(
					usuallyExcludeNW, inactive, false,  colAcct,
						 colSecAcct, colCashFlow)
				colAcct?.alignRight()
				colSecAcct?.alignRight()
				colCashFlow?.alignRight()
			}
			idx++
		}
	}
	
	// used to turn on the color for information cells in the report before writing out
	private fun setColumnColors(total: SecurityResults, includeCash: Boolean, sharesCell: ReportCell?,
								basisCell: ReportCell?, urGainsCell: ReportCell?,
								balanceCell: ReportCell?, irr1Cell: ReportCell?,
								irr3Cell: ReportCell?, irr5Cell: ReportCell?,
								irrAllCell: ReportCell?) {
		// When includeCash is true, cost basis, unrealised gains and balance are colored by their
		// WithCash totals; shares and the four IRR cells are colored the same way either way.
		sharesCell?.colorForAmount(total.shares)
		basisCell?.colorForAmount(if (includeCash) total.costBasisWithCash else total.costBasis)
		urGainsCell?.colorForAmount(if (includeCash) total.unrealisedGainsWithCash else total.unrealisedGains)
		balanceCell?.colorForAmount(if (includeCash) total.balanceWithCash else total.balance)
		irr1Cell?.colorForAmount(total.irr1year)
		irr3Cell?.colorForAmount(total.irr3year)
		irr5Cell?.colorForAmount(total.irr5year)
		irrAllCell?.colorForAmount(total.irrAll)
	}
	
	private fun getSecurityBalances(secAcct: Account, asOfDate: Int, localSecResults: SecurityResults,
									convertedSecResults: SecurityResults,
									acctMaxDecimals: Int, constantCurrency: Boolean) {
		// Both results must already carry an investment currency; a null one throws here.
		val investCurr1 = localSecResults.investCurr!!
		val targetCurr: CurrencyType = convertedSecResults.investCurr!!
		val sBal = secAcct.startBalance
		if (sBal != 0L) {
			// A non-zero opening balance on a security account is only logged; it is not used in
			// the balances below.
			AppDebug.DEBUG.log("PortfolioReport::getSecurityBalances - " + "WARNING: security account: '"
				 + secAcct.fullAccountName + "' has an opening balance of: "
				 + secAcct.currencyType.formatFancy(sBal, dec) + " - should be zero!?")
		}
		// Find the respective dates of the history which we have share quantities;
		// the last slot is filled in by insertEarliestDate
		val dates = intArrayOf(
			DateUtil.incrementDate(asOfDate, -5, 0, 0),
			DateUtil.incrementDate(asOfDate, -3, 0, 0),
			DateUtil.incrementDate(asOfDate, -1, 0, 0),
			asOfDate,
			0
		)
		// Indexes into dates and shares. They start at the slots of the 5, 3 and 1 year dates and
		// asOfDate, then move up by one for each of those slots that the earliest date is inserted
		// before.
		var date5year = 0
		var date3year = 1
		var date1year = 2
		var date = 3
		// Example: an earliest date between the 5 and 3 year dates returns 1, making dates [-5y,
		// early, -3y, -1y, asOf]; date3year becomes 2, date1year 3 and date 4, while date5year
		// stays 0. A return of 4 moves nothing.
		val dateEarly = insertEarliestDate(dates, localSecResults.earliestDate)
		when (dateEarly) {
			0 -> {
				date5year++
				date3year++
				date1year++
				date++
			}
			1 -> {
				date3year++
				date1year++
				date++
			}
			2 -> {
				date1year++
				date++
			}
			3 -> date++
		}
		// One share quantity is read for each of the five dates, in the same order as dates.
		val shares = AccountUtil.getBalancesAsOfDates(secAcct.book, secAcct, dates, false)
		val secCurr = secAcct.currencyType
		localSecResults.decimals = acctMaxDecimals
		convertedSecResults.decimals = localSecResults.decimals
		localSecResults.shares = shares[date]
		convertedSecResults.shares = localSecResults.shares
		// Both share price rates are taken at asOfDate, into the investment currency and into the
		// target currency.
		localSecResults.sharePriceX = CurrencyUtil.getUserRate(secCurr, investCurr1, asOfDate)
		convertedSecResults.sharePriceX = CurrencyUtil.getUserRate(secCurr, targetCurr, asOfDate)
		if (isInitialized(shares[date])) {
			// Local balances convert at the balance's own date; converted balances use whatever
			// date getCurrencyConversionDate picks from constantCurrency, asOfDate and that date.
			localSecResults.balance = CurrencyUtil.convertValue(shares[date], secCurr, investCurr1, dates[date])
			convertedSecResults.balance = CurrencyUtil.convertValue(
				shares[date], secCurr,
				targetCurr,
				getCurrencyConversionDate(constantCurrency, asOfDate, dates[date])
			)
		} else {
			// Where the share quantity is not initialized, Long.MIN_VALUE is written to both
			// results.
			localSecResults.balance = Long.MIN_VALUE
			convertedSecResults.balance = localSecResults.balance
		}
		if (isInitialized(shares[date1year])) {
			localSecResults.balance1year = CurrencyUtil.convertValue(shares[date1year], secCurr, investCurr1, dates[date1year])
			convertedSecResults.balance1year = convertShares(
				shares[date1year], secCurr, investCurr1, targetCurr, dates[date1year],
				getCurrencyConversionDate(constantCurrency, asOfDate, dates[date1year])
			)
		} else {
			localSecResults.balance1year = Long.MIN_VALUE
			convertedSecResults.balance1year = localSecResults.balance1year
		}
		if (isInitialized(shares[date3year])) {
			localSecResults.balance3year = CurrencyUtil.convertValue(shares[date3year], secCurr, investCurr1, dates[date3year])
			convertedSecResults.balance3year = convertShares(
				shares[date3year], secCurr, investCurr1, targetCurr, dates[date3year],
				getCurrencyConversionDate(constantCurrency, asOfDate, dates[date3year])
			)
		} else {
			localSecResults.balance3year = Long.MIN_VALUE
			convertedSecResults.balance3year = localSecResults.balance3year
		}
		if (isInitialized(shares[date5year])) {
			localSecResults.balance5year = CurrencyUtil.convertValue(shares[date5year], secCurr, investCurr1, dates[date5year])
			convertedSecResults.balance5year = convertShares(
				shares[date5year], secCurr, investCurr1, targetCurr, dates[date5year],
				getCurrencyConversionDate(constantCurrency, asOfDate, dates[date5year])
			)
		} else {
			localSecResults.balance5year = Long.MIN_VALUE
			convertedSecResults.balance5year = localSecResults.balance5year
		}
		// the earliest date is taken as a zero starting balance
		if (isInitialized(shares[dateEarly])) {
			// A usable share quantity at the earliest date gives a balance of zero there, not a
			// converted value.
			localSecResults.balanceEarly = 0L
			convertedSecResults.balanceEarly = 0L
		} else {
			localSecResults.balanceEarly = Long.MIN_VALUE
			convertedSecResults.balanceEarly = localSecResults.balanceEarly
		}
	} // getSecurityBalances

	// inserts earliestDate into the sorted dates, shifting the later ones up, and returns its index
	private fun insertEarliestDate(dates: IntArray, earliestDate: Int): Int {
		// dates must be ascending in slots 0 to 3. The first slot whose date is on or after
		// earliestDate receives it, and every later entry shifts up one, dropping the old slot 4.
		// A date after all four goes in slot 4.
		if (earliestDate <= dates[0]) {
			for (k in 4 downTo 1) dates[k] = dates[k - 1]
			dates[0] = earliestDate
			return 0
		}
		if (earliestDate <= dates[1]) {
			for (k in 4 downTo 2) dates[k] = dates[k - 1]
			dates[1] = earliestDate
			return 1
		}
		if (earliestDate <= dates[2]) {
			for (k in 4 downTo 3) dates[k] = dates[k - 1]
			dates[2] = earliestDate
			return 2
		}
		if (earliestDate <= dates[3]) {
			for (k in 4 downTo 4) dates[k] = dates[k - 1]
			dates[3] = earliestDate
			return 3
		}
		dates[4] = earliestDate
		return 4
	}

	private fun computeCostBasis(
		secAcct: Account, localSecResults: SecurityResults,
		convertedSecResults: SecurityResults,
		asOfDate: Int, constantCurrency: Boolean
	) {
		val investCurr: CurrencyType = localSecResults.investCurr!!
		val targetCurr: CurrencyType = convertedSecResults.investCurr!!
		// Throws IllegalArgumentException unless a cost calculation exists and it belongs to the
		// given security account.
		require(
			localSecResults.costCalculation != null
				 && localSecResults.secAcct == secAcct
		)
		// Cost basis stays untouched when either the balance or the share count is not
		// initialized.
		if (isInitialized(localSecResults.balance) && isInitialized(localSecResults.shares)) {
			val sharesAndCostBasis = localSecResults.costCalculation!!.getSharesAndCostBasisForAsOf()
			// A missing cost basis result or value is treated as zero.
			localSecResults.costBasis = if (sharesAndCostBasis?.getCostBasisAsOf() != null
			) {
				sharesAndCostBasis.getCostBasisAsOf()
			} else {
				0L
			}
			// The converted cost basis uses the conversion date chosen for asOfDate, passed as
			// both the report date and the value date.
			convertedSecResults.costBasis =  CurrencyUtil.convertValue(
				localSecResults.costBasis, localSecResults.investCurr, convertedSecResults.investCurr,
				getCurrencyConversionDate(constantCurrency, asOfDate, asOfDate)
			)
		}
	}

}
