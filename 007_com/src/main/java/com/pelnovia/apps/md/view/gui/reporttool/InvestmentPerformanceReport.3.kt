package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil

class InvestmentPerformanceReport private constructor(typ: Int) : ReportGenerator(typ) {
    companion object {
        private val IRR_LOG: AppLogger = PortfolioReport.IRR_LOG
    }

    private fun getSecurityBalances(
        secAcct: Account,
        dateRange: DateRange,
        localSecResults: SecurityResults,
        convertedSecResults: SecurityResults,
        useConstantCurrencyConversionRate: Boolean,
        secAcctTxns: TxnSet?
    ) {
        val investCurr = localSecResults.investCurr
        val targetCurr = convertedSecResults.investCurr
        require(investCurr != null && targetCurr != null)

        require(secAcct.accountType == Account.AccountType.SECURITY)
        // A non-zero opening balance is only logged; it is not added to the balances or cost basis
        // computed below.
        val sBal = secAcct.startBalance
        if (sBal != 0L) {
            AppDebug.DEBUG.log(
                "InvestmentPerformanceReport::getSecurityBalances - " +
                    "WARNING: security account: '${secAcct.fullAccountName}' " +
                    "has an opening balance of: ${secAcct.currencyType.formatFancy(sBal, dec)} " +
                    "- should be zero!?"
            )
        }

        val costCalculation = localSecResults.costCalculation
        require(costCalculation != null && costCalculation.secAccount == secAcct)
        // we want to know the cost basis as of day before so we can calc realized gain for sells in period
        val priorStartDate = DateUtil.incrementDate(dateRange.startDateInt, 0, 0, -1)
        val secCurr = secAcct.currencyType
        // Long.MIN_VALUE marks a balance as not initialized. It stays that way if no balance comes
        // back for a date; postProcessResults then reads a missing start or end as 0, and a
        // missing end balance gives a NaN irr.
        localSecResults.periodStartBal = Long.MIN_VALUE
        localSecResults.periodEndBal = Long.MIN_VALUE
        convertedSecResults.periodStartBal = Long.MIN_VALUE
        convertedSecResults.periodEndBal = Long.MIN_VALUE

        // Index 0 of the result is the balance on priorStartDate and index 1 the balance on the
        // end date, matching the order of the date array.
        val startEndBals = AccountUtil.getBalancesAsOfDates(
            book,
            secAcct,
            intArrayOf(priorStartDate, dateRange.endDateInt),
            false /* exclude children */
        )
        // account balances occur in a single currency - so starts and ends will have the same values
        // need to convert account value to our base reporting investCurr value first.
        var shares = startEndBals[0]
        if (PortfolioReport.isInitialized(shares)) {
            localSecResults.periodStartBal = CurrencyUtil.convertValue(shares, secCurr, investCurr, priorStartDate)
            // The converted start value goes through investCurr. With a constant conversion rate,
            // the conversion date comes from the end date instead of priorStartDate.
            convertedSecResults.periodStartBal = PortfolioReport.convertShares(
                shares,
                secCurr,
                investCurr,
                targetCurr,
                priorStartDate,
                PortfolioReport.getCurrencyConversionDate(
                    useConstantCurrencyConversionRate,
                    dateRange.endDateInt,
                    priorStartDate
                )
            )
        }
        shares = startEndBals[1]
        if (PortfolioReport.isInitialized(shares)) {
            localSecResults.periodEndBal = CurrencyUtil.convertValue(shares, secCurr, investCurr, dateRange.endDateInt)
            convertedSecResults.periodEndBal = CurrencyUtil.convertValue(
                shares,
                secCurr,
                targetCurr,
                PortfolioReport.getCurrencyConversionDate(
                    useConstantCurrencyConversionRate,
                    dateRange.endDateInt,
                    dateRange.endDateInt
                )
            )
        }

        // This is a separate calculation as of priorStartDate over secAcctTxns. The end cost basis
        // below reuses localSecResults.costCalculation, which the require above ties to this same
        // account.
        val of = CostCalculation(
            secAcct,
            priorStartDate,
            secAcctTxns
        ).getSharesAndCostBasisForAsOf()
        // No cost basis result counts as a zero cost basis.
        localSecResults.costBasisStartBal = of?.costBasisAsOf ?: 0L
        convertedSecResults.costBasisStartBal = CurrencyUtil.convertValue(
            localSecResults.costBasisStartBal,
            investCurr,
            targetCurr,
            PortfolioReport.getCurrencyConversionDate(
                useConstantCurrencyConversionRate,
                dateRange.endDateInt,
                priorStartDate
            )
        )

        val sharesOwnedAsOf = costCalculation.getSharesAndCostBasisForAsOf()
        localSecResults.costBasisEndBal = sharesOwnedAsOf?.costBasisAsOf ?: 0L
        convertedSecResults.costBasisEndBal = CurrencyUtil.convertValue(
            localSecResults.costBasisEndBal,
            investCurr,
            targetCurr,
            PortfolioReport.getCurrencyConversionDate(
                useConstantCurrencyConversionRate,
                dateRange.endDateInt, dateRange.endDateInt
            )
        )
    }

    private fun buildTransactionList(
        acctFilter: AcctFilter,
        dateRange: DateRange,
        showInvestAcctCashBalances: Boolean,
        txnsBySecAcct: MutableMap<Account, TxnSet>
    ): BuildResult<MutableList<PortfolioReport.InvestmentTxn>, DateRange?> {
        // this bundles up all the investment transactions in the specified filter.
        var minDate = 0
        minDate = -1
        var maxDate = 0
        maxDate = -1

        val txns: MutableList<PortfolioReport.InvestmentTxn> = ArrayList()
        val txnSet = book.getTransactionSet()
        // The lock is on the book's transaction set, so it is held for the whole scan.
        synchronized(txnSet) { // hold the transaction set lock while scanning it
            val securityFilter = AcctFilter.compoundFilter(Account.AccountType.SECURITY.filter(), acctFilter)
            // first, group the security transactions by their security account.
            for (txn in txnSet.iterableTxns()) {
                val acct = txn.account
                if (securityFilter.matches(acct)) {
                    // The caller's map gets one TxnSet per matching security account, created on
                    // its first transaction.
                    var secTxns = txnsBySecAcct[acct]
                    if (secTxns == null) {
                        secTxns = TxnSet()
                        txnsBySecAcct[acct] = secTxns
                    }
                    // Non-split transactions are still added to the per-account set and widen the
                    // date range, even though they are left out of txns below.
                    secTxns.addTxn(txn)
                    val txnDate = txn.dateInt
                    // A negative minDate means no security transaction has been seen yet.
                    if (minDate < 0) {
                        minDate = txnDate
                        maxDate = txnDate
                    } else {
                        minDate = Math.min(minDate.toDouble(), txnDate.toDouble()).toInt()
                        maxDate = Math.max(maxDate.toDouble(), txnDate.toDouble()).toInt()
                    }

                    // track all security transactions from the security accounts.
                    // We should not be seeing ParentTxn types in a security account
                    if (txn is SplitTxn) {
                        txns.add(PortfolioReport.InvestmentTxn(txn))
                    } else {
                        AppDebug.DEBUG.log {
                            "buildTransactionList() - Warning: ParentTxn ($txn) found in security account ('$acct)"
                        }
                    }
                }
            } // end for security txns
        } // end synchronized

        // for each cash account in Investment accounts, create a representation of the
        // _cash_ as of the report end date.
        if (showInvestAcctCashBalances) {
            val investmentFilter = AcctFilter.compoundFilter(Account.AccountType.INVESTMENT.filter(), acctFilter)
            val accts = AccountUtil.allMatchesForSearch(book, investmentFilter)
            for (acct in accts) {
                // create a synthetic transaction for the account dated at the report end date
                val investTxn = PortfolioReport.InvestmentTxn(dateRange.endDateInt, acct)
                txns.add(investTxn)
            }
        }

        // sort all txns according to date/action and amount.
        txns.sortWith(PortfolioReport.TXN_SORT_COMPARATOR)

        // the date range covered by the security transactions, or null when there were none
        val txnDateRange = if(minDate < 0)  null else DateRange(minDate, maxDate)
        return BuildResult(txns, txnDateRange)
    }

    private fun postProcessResults(
        investCurr: CurrencyType,
        dateRange: DateRange,
        cashFlows: List<ROICashFlowEntry>,
        results: SecurityResults,
        irrTitle: String
    ) {
        // finally, compute our actual rate of return.
        // since we have aggregated all costs and capital gains as of the period dates,
        // we can now aggregate our returns and compute the performance metrics.
        val cashFlowsCopy = cashFlows.toMutableList()
        // Sorting a copy leaves the caller's list untouched. The order matters because firstDate
        // below is taken from the first entry.
        cashFlowsCopy.sort()

        val startBalance = if (PortfolioReport.isNotInitialized(results.periodStartBal)) 0L else results.periodStartBal
        val endBalance = if (PortfolioReport.isNotInitialized(results.periodEndBal)) 0L else results.periodEndBal

        // The return value doesn't take into consider the timing of cash flows, so it's just the sum of...
        results.returnAmt =
            endBalance +
            results.sells +
            results.income -
            (startBalance + results.buys)
        val isShort = startBalance < 0 || endBalance < 0 ||
            results.costCalculation?.let {
                PortfolioReport.isShortInPeriod(it, dateRange.startDateInt, dateRange.endDateInt)
            } ?: false
        // this is a poor-mans percentage-return, not considering the time value of cash flows.
        // it is, in effect, a XIRR where all cash flows occur dateRange.start and dateRange.end.
        val divisor = startBalance + results.buys
        // The simple return is NaN for short positions, or when nothing was invested but a gain or
        // loss still exists. Zero over zero is reported as 0.
        if (isShort || (
            PortfolioReport.isZero(divisor) && PortfolioReport.isNotZero(results.returnAmt)
            )
        ) {
            results.returnPercent = Double.NaN
        } else {
            if (PortfolioReport.isZero(divisor)) {
                // when the divisor is zero but the return amt is zero, this is viewed here as
                // always having a zero return percent.
                results.returnPercent = 0.0
            } else {
                // simple holding return % that a user can understand without brainstorming.
                // what a user sees will be: return / (beginning value + new money)
                // we cannot compute this display value if the divisor is zero.
                results.returnPercent = investCurr.getDoubleValue(results.returnAmt) /
                    investCurr.getDoubleValue(divisor)
            }
        }
        // and finally, compute the annualized return rate... "r"
        var firstDate: Int = dateRange.startDateInt
        // With no cash flows, the date range start is used as the first date.
        if (cashFlowsCopy.isNotEmpty()) {
            firstDate = cashFlowsCopy.first().dateInt
        }
        var irrStartDate = IRR.recomputeStartDate(cashFlowsCopy, firstDate)
        // create a synthetic cash flow at startDate with the amount of starting nw
        // say, 100.00 USD for example.  Then remove a the cash flow at endDate with
        // the amount of ending nw, say: 123.45 USD in that ending example. This will account
        // the starting and ending nw values.
        if (PortfolioReport.isNotInitialized(results.periodEndBal)) {
            results.irr = java.lang.Double.NaN
        } else {
            // A starting balance becomes an opening inflow dated at the range start. It also moves
            // irrStartDate there, overriding the recomputed date.
            if (PortfolioReport.isNotZero(startBalance)) {
                // starting LOCAL nw as long as we have a starting balance and end balance.
                irrStartDate = dateRange.startDateInt // only use when non-zero starting balance when computing md irr
                val cashFlowEntry = ROICashFlowEntry(
                    irrStartDate,
                    results.periodStartBal,
                    investCurr,
                    irrStartDate,
                    "cf-start",
                    results.secAcct as PelnoviaSyncableItem
                )
                if (PortfolioReport.isNotZero(cashFlowEntry.longValue)) {
                    // 0.00 USD should not cause havoc in an XIRR... don't add it.
                    cashFlowsCopy.addFirst(cashFlowEntry)
                }
            }
            if (PortfolioReport.isNotZero(results.periodEndBal)) {
                // remove the current value of NW as if it was a real cash flow...
                val cashFlowEntry = ROICashFlowEntry(
                    dateRange.endDateInt,
                    results.periodEndBal.unaryMinus(),
                    investCurr,
                    irrStartDate,
                    "cf-end",
                    results.secAcct as PelnoviaSyncableItem
                )
                if (PortfolioReport.isNotZero(cashFlowEntry.longValue)) {
                    // 0.00 USD should not cause havoc in an XIRR... don't add it.
                    cashFlowsCopy.addLast(cashFlowEntry)
                }
            }
            // The seed's sign follows the sign of the simple return, to start the solver on the
            // expected side of zero.
            val seed = if (results.returnAmt < 0) -0.1 else 0.1
            val irr = IRR(
                cashFlowsCopy,
                true,
                irrTitle,
                results.investCurr,
                results.secAcct
            )
            irr.setCashFlowsStartDate(irrStartDate)
            irr.computeIRR(seed, IRR.XIRRStrategies, true, true)
            results.irr = irr.getIRR()
            // The irr is still computed, and logged below, before being replaced with NaN for
            // short positions.
            if (isShort) {
                // just in case short/naked positions lurk about, let's just not mangle-up the %s
                results.irr = Double.NaN
            }
            if (IRR_LOG.isEnabled) {
                irr.logIRR(true, true, _dateFormat, ",")
            }
        }

        // The stored cash flows include the synthetic cf-start and cf-end entries when they were
        // added.
        results.cashFlows = cashFlowsCopy
    }

    private fun addAccountHeaderRow(
        rpt: Report2,
        acct: Account,
        accountCurrency: CurrencyType,
        targetCurrency: CurrencyType,
        generalNWFilter: AcctFilter?
    ) {
        // No header row is added when totals are skipped for data export.
        if (shouldSkipTotalsWhenDataExport()) return

        val usuallyExcludeNW: Boolean = PortfolioReport.usuallyExcludeNW(generalNWFilter, acct)
        val isInactive: Boolean = acct.accountOrParentIsInactive

        // add an account header row
        val row = rpt.addRow()
        val colAcct: ReportCell? = row.getCell("account")
            ?.text(acct.accountName)
        val colSecAcct: ReportCell? = row.getCell("security_acct")
            ?.text(if (isDataExportMode) null else acct.accountName)
            ?.reference(acct)
        row.getCell("l_currency")
            ?.text(accountCurrency.idString)
            ?.reference(accountCurrency)
        row.getCell("t_currency")
            ?.text(targetCurrency.idString)
            ?.reference(targetCurrency)

        addReportRowTail(
            row,
            PortfolioReport.RecordKey.IAH,
            acct,
            generalNWFilter,
            strings
        )

        // Status colors and bold styling are applied only outside data export mode.
        if (!isDataExportMode) {
            addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, colAcct, colSecAcct)
            colAcct
                ?.styleBold()
            colSecAcct
                ?.styleBold()
        }
    }
}
