/*
 * Builds pieces of a portfolio report: it gathers the transactions of matching security accounts
 * into a sorted list, computes internal rates of return over all-time, 5, 3 and 1 year windows,
 * and adds bold account header rows. The transaction pass also fills a caller-supplied map from
 * security account to its transactions. The IRR pass appends a closing cash flow at asOfDate and
 * passes the same sorted list to each window. It keeps copies of that list only when cash flows
 * are to be shown.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil

class PortfolioReport : ReportGenerator() {

	// Largest number of decimal places among the matching security sub-accounts, or 0 if none match
	private fun getMaxShareDecimals(invstAcct: Account, acctFilter: AcctFilter): Int
	{
		val compoundFilter = AcctFilter.compoundFilter(
				Account.AccountType.SECURITY.filter(),
				acctFilter)
		val integer: Int? = invstAcct.subAccounts.asSequence()
				.filter{
					val currency = it.currencyType
					// Sub-accounts whose currency is the base currency or a plain currency are
					// left out, so only security currency types set the maximum.
					compoundFilter.matches(it) && !currency.isBaseCurrency && !currency.isCurrency
				}.map{ it.currencyType.decimalPlaces }.maxOrNull()
		// maxOrNull yields null when nothing matched, which becomes 0 here.
		return integer ?: 0
	}

	/**
	 * Keeps only SplitTxn entries for the returned list, but every transaction in a matching
	 * security account goes into txnsBySecAcct. When enabled, it also adds one cash-balance entry
	 * per matching investment account.
	 */
	private fun buildTransactionList(acctFilter: AcctFilter, asOfDate: Int, showInvestAcctCashBalances: Boolean, txnsBySecAcct: MutableMap<Account, TxnSet>): List<InvestmentTxn>
	{
		val txns = ArrayList<InvestmentTxn>()

		val tset = book.transactionSet
		// The loop holds the set's monitor, so other code that locks the same set cannot change it
		// mid-iteration.
		synchronized(tset) {

			val securityFilter = AcctFilter.compoundFilter(
					Account.AccountType.SECURITY.filter(),
					acctFilter)
			for (txn in tset)
			{
				val acct = txn.account
				if (securityFilter.matches(acct))
				{
					// getOrPut creates the TxnSet the first time an account is seen; a non-split
					// transaction is recorded here before the type check below.
					txnsBySecAcct.getOrPut(acct) { TxnSet() }.addTxn(txn)

					if (txn is SplitTxn)
					{
						val investTxn = InvestmentTxn(txn)
						txns.add(investTxn)
					} else
					{
						AppDebug.DEBUG.log { "Warning: ParentTxn ($txn) found in security account ($acct)" }
					}

				}
			}

		}

		// Insert a fake transactions which incorporates the balance of cash in investment accounts
		// note there may be multiple.  This is done because cash in an investment account isn't handled
		// as a traditional split otherwise.
		if (showInvestAcctCashBalances)
		{
			val investmentFilter = AcctFilter.compoundFilter(
					Account.AccountType.INVESTMENT.filter(),
					acctFilter)
			for (invstAcct in AccountUtil.allMatchesForSearch(book, investmentFilter))
			{
				txns.add(InvestmentTxn(asOfDate, invstAcct))
			}
		}

		// Sorting runs after the cash-balance entries are added, so they are ordered together with
		// the real transactions.
		txns.sortWith(TXN_SORT_COMPARATOR)

		return txns
	}

	// Computes the all-time, 5, 3 and 1 year IRR figures for the given results
	private fun postProcessResults(investCurr: CurrencyType, asOfDate: Int, localCashFlows: List<ROICashFlowEntry>,
	                               results: SecurityResults, showIRRCashFlows: Boolean, irrTitle: String)
	{
		val earliestDate = results.earliestDate

		// Copying first means sorting and appending never touch the caller's list.
		val cashFlows = localCashFlows.toMutableList()

		cashFlows.sort()

		var cashFlows1yr: List<ROICashFlowEntry>? = null
		var cashFlows3yr: List<ROICashFlowEntry>? = null
		var cashFlows5yr: List<ROICashFlowEntry>? = null
		var cashFlows5Plus: List<ROICashFlowEntry>? = null

		var startDate = earliestDate
		// The start date is the earliest cash flow's date when there is one, else
		// results.earliestDate, and is then adjusted by IRR.recomputeStartDate.
		if (!cashFlows.isEmpty())
		{
			startDate = cashFlows.first().dateInt
		}

		startDate = IRR.recomputeStartDate(cashFlows, startDate)

		// Add one final transaction at the asOfDate
		val balWithoutCash = results.balance

		// The closing flow is the negated balance, for example a balance of 1000 gives -1000 at
		// asOfDate. It is appended only when non-zero.
		val rtxn = ROICashFlowEntry(asOfDate, -balWithoutCash, investCurr, startDate, "cf-end", results.secAcct)

		if (Companion.isNotZero(rtxn.longValue))
		{
			cashFlows.addLast(rtxn)
		}

		// Without an early balance the all-time IRR is NaN and no copy of the cash flows is kept.
		if (Companion.isNotInitialized(results.balanceEarly))
		{
			results.irrAll = Double.NaN
		} else
		{
			val balanceEarly = results.balanceEarly
			results.irrAll = computeIRRForStartDate(investCurr, startDate, balanceEarly, balWithoutCash, cashFlows, true, _dateFormat, irrTitle + " - All", results.investCurr, results.secAcct, results
				.costCalculation, asOfDate)
			if (showIRRCashFlows)
			{
				cashFlows5Plus = IRR.cloneCashFlows(cashFlows)
			}
		}

		// 5 year IRR
		startDate = DateUtil.incrementDate(asOfDate, -5, 0, 0)
		// A window is computed only when its balance was set and its start is not before
		// earliestDate. If earliestDate is three years before asOfDate, the 5-year start falls
		// earlier, so irr5year is NaN while the 3- and 1-year figures can still be computed.
		if (!Companion.isNotInitialized(results.balance5year) && startDate >= earliestDate)
		{
			val balance5year = results.balance5year
			results.irr5year = computeIRRForStartDate(investCurr, startDate, balance5year, balWithoutCash, cashFlows, false, _dateFormat, irrTitle + " - 5 Year", results.investCurr, results.secAcct, results
				.costCalculation, asOfDate)
			if (showIRRCashFlows)
			{
				cashFlows5yr = IRR.cloneCashFlows(cashFlows)
			}
		} else
		{
			results.irr5year = Double.NaN
		}

		// 3 year IRR
		startDate = DateUtil.incrementDate(asOfDate, -3, 0, 0)
		if (!Companion.isNotInitialized(results.balance3year) && startDate >= earliestDate)
		{
			val balance3year = results.balance3year
			results.irr3year = computeIRRForStartDate(investCurr, startDate, balance3year, balWithoutCash, cashFlows, false, _dateFormat, irrTitle + " - 3 Year", results.investCurr, results.secAcct, results
				.costCalculation, asOfDate)
			if (showIRRCashFlows)
			{
				cashFlows3yr = IRR.cloneCashFlows(cashFlows)
			}
		} else
		{
			results.irr3year = Double.NaN
		}

		// 1 year IRR
		startDate = DateUtil.incrementDate(asOfDate, -1, 0, 0)
		if (!Companion.isNotInitialized(results.balance1year) && startDate >= earliestDate)
		{
			val balance1year = results.balance1year
			results.irr1year = computeIRRForStartDate(investCurr, startDate, balance1year, balWithoutCash, cashFlows, false, _dateFormat, irrTitle + " - 1 Year", results.investCurr, results.secAcct, results
				.costCalculation, asOfDate)
			if (showIRRCashFlows)
			{
				cashFlows1yr = IRR.cloneCashFlows(cashFlows)
			}
		} else
		{
			results.irr1year = Double.NaN
		}

		// Any window that was skipped, or every window when showIRRCashFlows is false, leaves its
		// cash-flow list null.
		results.cashFlows1 = cashFlows1yr
		results.cashFlows3 = cashFlows3yr
		results.cashFlows5 = cashFlows5yr
		results.cashFlowsAll = cashFlows5Plus
	}

	private fun addAccountHeaderRow(rpt: Report2, acct: Account, accountCurrency: CurrencyType, targetCurrency: CurrencyType, generalNWFilter: AcctFilter)
	{
		// With totals suppressed for data export, no header row is added at all.
		if (shouldSkipTotalsWhenDataExport())
		{
			return
		}

		val neg = usuallyExcludeNW(generalNWFilter, acct)
		val inactive = acct.accountOrParentIsInactive

		val row = rpt.addRow()
		val colAcct = row.getCell("account")?.text(acct.accountName)
		// In data export mode this cell gets null text but still references the account.
		val colSecAcct = row.getCell("security_acct")?.text(if (isDataExportMode()) null else acct.accountName)?.reference(acct)

		row.getCell("l_currency")?.text(getCurrencyIDStr(accountCurrency))?.reference(accountCurrency)
		row.getCell("t_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)

		addReportRowTail(row, RecordKey.IAH, acct, generalNWFilter, strings)
		// Status colouring and bold styling apply only outside data export mode.
		if (!isDataExportMode())
		{
			addStatusColorAndDescriptionToCells(neg, inactive, false, colAcct, colSecAcct)
			colAcct?.styleBold()
			colSecAcct?.styleBold()
		}
	}

}
