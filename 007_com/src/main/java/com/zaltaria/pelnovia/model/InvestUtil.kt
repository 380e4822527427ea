package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import java.util.Collections
import java.util.Hashtable
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object InvestUtil {
    @JvmStatic
    var DEBUG_COST = false


    @JvmStatic
    fun isInvestmentIncome(txnType: InvestTxnType): Boolean {
        // MISCEXP is included in this set together with the dividend and MISCINC types.
        return (InvestTxnType.DIVIDEND === txnType || InvestTxnType.DIVIDEND_REINVEST === txnType || InvestTxnType.DIVIDENDXFR === txnType
                || InvestTxnType.MISCINC === txnType || InvestTxnType.MISCEXP === txnType)
    }

    /**
     * This is matched by exact equality against a sale's description. Any sale whose description
     * equals this string is treated as unrealized.
     */
    const val UNREALIZED_MARKER = "|^Unreal^|"

    /**
     * Calculates the total cost basis for the security as of the specified date
     */
    @JvmStatic
    fun getCostBasis(sec: Account, asOfDateInt: Int): Long {
        // A null result from the calculation means no position, and the basis is then 0.
        val calculation = CostCalculation(sec, asOfDateInt)
        val asof: CostCalculation.SharesOwnedAsOf? = calculation.getSharesAndCostBasisForAsOf()
        return if (asof != null) {
            asof.costBasisAsOf
        } else {
            0L
        }
    }

    /**
     * Creates and returns a [CostCalculation] object with the specified parameters
     */
    @JvmStatic
    @JvmOverloads
    fun getCostCalculation(
        sec: Account,
        asOfDateInt: Int? = null,
        preparedTxns: TxnSet? = null,
        obtainCurrentBalanceToo: Boolean = false,
        unRealizedSaleTxn: SplitTxn? = null
    ): CostCalculation {
        return CostCalculation(sec, asOfDateInt, preparedTxns, obtainCurrentBalanceToo, unRealizedSaleTxn)
    }

    /**
     * Calculates the capital gains for the specified sale transaction.  A null or non-sale transaction
     * yields an invalid result.
     */
    @JvmStatic
    fun getCostBasisCapGain(sec: Account, sellTxn: SplitTxn?): CapitalGainResult {
        // A sale must move shares out of the security, so its value is zero or negative. Null and
        // positive-value txns return a "sell_invalid" result instead of a computed gain.
        if (sellTxn == null || sellTxn.value > 0) {
            System.err.println("Encountered non-sale txn computing gains: $sellTxn")
            return CapitalGainResult(sellTxn, "sell_invalid")
        }

        // Sales built by generateUnrealizedSaleTxn carry this marker. Such a sale is an in-memory
        // txn, so it is passed to CostCalculation directly instead of being found among the
        // account's txns.
        val isUnrealized: Boolean = UNREALIZED_MARKER == sellTxn.description

        val saleDateInt: Int = sellTxn.dateInt

        val costCalculation: CostCalculation = CostCalculation(
            sec,
            saleDateInt,
            null,
            false,
            if (isUnrealized) sellTxn else null
        )

        return costCalculation.getGainInfo(sellTxn)

    }

    /**
     * Allocate the cost of the security sale and calculate the realized and unrealized capital gains
     * for the particular sale passed as a parameter.
     * @deprecated
     * Use the new CostCalculation class via the unified getCostBasisCapGain() method
     */
    @Deprecated("Use the new CostCalculation class via the unified getCostBasisCapGain() method")
    private fun getAverageCostCapGain(
        sec: Account,
        buyTxns: List<CapitalGainBuy>,
        sellTxn: SplitTxn?
    ): CapitalGainResult {
        if (sellTxn == null || sellTxn.value > 0) {
            System.err.println("Encountered non-sale txn computing average cost: $sellTxn")
            return CapitalGainResult(sellTxn, "sell_invalid")
        }

        val isUnrealized: Boolean = UNREALIZED_MARKER == sellTxn.description
        val costCalculation: CostCalculation = CostCalculation(
            sec,
            sellTxn.dateInt,
            null,
            false,
            if (isUnrealized) sellTxn else null
        )

        return costCalculation.getGainInfo(sellTxn)
    }

    /**
     * Set all transactions in the list that are before the specified date and set the average cost and
     * resulting shares remaining for those transactions.
     * @deprecated
     * Use the new CostCalculation class and unified cost basis methods
     */
    @Deprecated("Use the new CostCalculation class and unified cost basis methods")
    private fun setRemainingBasis(
        buyTxns: List<CapitalGainBuy>,
        averageCost: Double,
        saleDate: Int
    ) {
        // loop through only the transactions before the date of the transaction being processed
        for (buyTxn in buyTxns) {
            // Stops at the first buy dated after the sale, so the list must be in ascending date
            // order. Buys on the sale date itself still get a remaining basis.
            if (buyTxn.dateInt > saleDate) break
            buyTxn.setRemainingBasis(averageCost, saleDate)
            if (DEBUG_COST) {
                System.err.println(
                    "   Set buy txn basis date: " + buyTxn.dateInt
                            + "  remaining shares: " + buyTxn.getRemainingShares(saleDate) + "  remaining basis: "
                            + buyTxn.getRemainingBasis()
                )
            }
        }
    }

    /**
     * Totals the capital gains of all sales within the date range, using the unified [CostCalculation] logic
     */
    @JvmStatic
    fun getCostBasisCapGainsTotalForDateRange(sec: Account, dr: DateRange): CapitalGainResult {
        // No as-of date is given, so no cutoff is applied to the calculation.
        val costCalculation = CostCalculation(sec, null)
        return costCalculation.getSaleGainsForDateRange(dr)
    }

    /* using the new CostCalculation class */
    @JvmStatic
    fun getCostBasisCapGainsTotalForDateRange(
        sec: Account, dr: DateRange,
        asOfDateInt: Int
    ): CapitalGainResult {
        val costCalculation = CostCalculation(sec, asOfDateInt)
        return costCalculation.getSaleGainsForDateRange(dr)
    }

    /**
     * Uses the CostCalculation class to compute the gains of each sale within the date range
     *
     * @param sec           the account to which sales should be computed
     * @param dr            the DateRange specifying the start/end range of sales
     * @return a List of CapitalGainResult objects containing all sales for the account within
     * the specified DateRange
     */
    @JvmStatic
    fun getCostBasisCapGainsForDateRange(sec: Account, dr: DateRange): List<CapitalGainResult> {
        val costCalculation = CostCalculation(sec, null)
        return costCalculation.getListGainsForDateRange(dr).toList()
    }

    @JvmStatic
    fun getCostBasisCapGainsForDateRange(sec: Account, dr: DateRange, asOfDateInt: Int): List<CapitalGainResult> {
        val costCalculation = CostCalculation(sec, asOfDateInt)
        return costCalculation.getListGainsForDateRange(dr).toList()
    }

    /**
     * Use the getCostBasisCapGain() call with one single txn (instead of
     * passing in a list as the second param), which wraps this CostCalculation class for the single computation
     * @deprecated
     */
    @Deprecated("Use getCostBasisCapGain() method without the 'buyTxns' parameter")
    @JvmStatic
    fun getCostBasisCapGain(
        sec: Account,
        buyTxns: List<CapitalGainBuy>,
        sellTxn: SplitTxn?
    ): CapitalGainResult {
        // This is checked only when JVM assertions are enabled. Either way the list is ignored.
        assert(buyTxns.isEmpty())
        return getCostBasisCapGain(sec, sellTxn)
    }

    private fun getCostBasis(sec: Account, asOfTxn: SplitTxn?): Long {
        // Both branches end in CostCalculation.getBasisPrice. They differ only in how the share
        // count is chosen.
        return (if (sec.usesAverageCost) getAverageCostBasis(sec, asOfTxn) else getLotBasedCostBasis(sec, asOfTxn))
    }

    /**
     * Returns the parent transaction's value for buy or sell transactions whose security part has a positive
     * amount; returns 0 for all others
     */
    @JvmStatic
    fun getPerShareSalesNet(atxn: AbstractTxn): Long {
        // Uses the parent txn's type and value, not the values of the split passed in.
        val invType: InvestTxnType = atxn.parentTxn.investTxnType
        if (invType.isBuy() || invType.isSell()) {
            val secPart: SplitTxn? = TxnUtil.getSecurityPart(atxn.parentTxn)
            // Nonzero only when the security part's parentAmount is positive. Other buys and sells
            // return 0.
            if (secPart != null && secPart.parentAmount > 0) {
                return atxn.parentTxn.value
            }
        }
        return 0L
    }

    /**
     * Calculates the total cost basis for the entire security as of now
     */
    @JvmStatic
    fun getCostBasis(sec: Account): Long {
        return getCostBasis(sec, null)
    }

    /**
     * Builds the sorted list of buy transactions for the specified security
     */
    @Deprecated("Use the unified CostCalculation class and associated methods")
    @JvmStatic
    fun buildBuyTransactionList(sec: Account): List<CapitalGainBuy> {
        val buyTxns: MutableList<CapitalGainBuy> = ArrayList<CapitalGainBuy>()
        val t: Account? = sec.parentAccount
        // A security account without a parent throws here.
        val investCurr: CurrencyType = t!!.currencyType
        val secCurr: CurrencyType = sec.currencyType

        // put all of the transactions in a txnset so we can use the DATE_THEN_AMOUNT_COMPARATOR
        val txnSet: TxnSet = sec.book.transactionSet.getTransactionsForAccount(sec)
        txnSet.sortWithComparator(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR)

        if (DEBUG_COST) {
            System.err.println("--building list of buy transactions for security: " + sec.accountName + "--")
            System.err.println("date\t\tshares\tvalue\tfee\ttshrs\ttcost\t")
        }

        // collect a buy tracker for every buy transaction in the list
        for (i in 0..txnSet.size - 1) {
            val txn = txnSet.getTxn(i)
            val split = if (txn is SplitTxn) txn as SplitTxn else null

            if (split != null) {
                val txnTracker: CapitalGainBuy? = getBuyTracker(sec, secCurr, investCurr, split)
                if (null != txnTracker) {
                    buyTxns.add(txnTracker)
                }
            }
        }

        // Re-sorted with CapitalGainBuy's own ordering. setRemainingBasis depends on that ordering
        // being ascending by date.
        Collections.sort(buyTxns)

        return buyTxns
    }

    /**
     * Generates a [CapitalGainBuy] object for the specified Txn, if it's a buy txn (a non-negative number of shares).
     * @deprecated
     * Use the unified CostCalculation class and associated methods
     *
     * @param sec           the Account tied to the security
     * @param secCurr       the CurrencyType for this specific account
     * @param investCurr    the base currency type of the entire investment account
     * @param split         the SplitTxn txn in question
     *
     * @return the CapitalGainBuy containing date and basis information, a null if the txn is not a "buy" of this sec
     */
    @Deprecated("Use the unified CostCalculation class and associated methods")
    @JvmStatic
    fun getBuyTracker(
        sec: Account?,
        secCurr: CurrencyType,
        investCurr: CurrencyType,
        split: SplitTxn
    ): CapitalGainBuy? {
        var totalCost: Long = 0

        // Share count and cost are both adjusted for any splits since the txn date. parentAmount
        // is negative for a buy, so negating it gives a positive cost.
        val sharesPurchased: Long = secCurr.adjustValueForSplitsInt(split.dateInt, split.value)
        val shareValue: Long = investCurr.adjustValueForSplitsInt(split.dateInt, -split.parentAmount)
        var fee: Long = 0

        // Only negative share counts are skipped. A zero-share txn still produces a tracker with
        // its cost and zero shares.
        if (sharesPurchased < 0) {
            // if a sell, then ignore
            return null
        } else {
            totalCost += shareValue
            // check for a commission
            val commissionSplit: SplitTxn? = TxnUtil.getCommissionPart(split.parentTxn)
            if (commissionSplit != null) {
                // The commission's parentAmount is negative for a buy, so it is negated before
                // being added to the cost.
                fee = investCurr.adjustValueForSplitsInt(split.dateInt, -commissionSplit.parentAmount)
                totalCost += fee
            }
        }

        if (DEBUG_COST) {
            System.err.print(
                split.dateInt.toString() + "\t" + secCurr.format(sharesPurchased, '.') + "\t"
                        + investCurr.format(shareValue, '.') + "\t" + investCurr.format(fee, '.') + "\t"
                        + secCurr.format(sharesPurchased, '.') + "\t" + investCurr.format(totalCost, '.') + "\t"
            )
            System.err.println("")
        }

        // Throws if sec is null, even though the parameter accepts null.
        return CapitalGainBuy(sec!!, split.dateInt, totalCost, sharesPurchased)
    }

    /**
     * Helper version of the [IRR.recomputeStartDate] call
     */
    @Deprecated("use IRR.recomputeStartDate() instead", ReplaceWith("IRR.recomputeStartDate()"))
    @JvmStatic
    fun recomputeStartDate(timeSeries: List<ROICashFlowEntry?>?, currentBeginDate: Int): Int {
        return IRR.recomputeStartDate(timeSeries, currentBeginDate)
    }

    /**
     * Helper method that wraps the new IRR method, for legacy callers.
     * @DEPRECATED
     * Use the new IRR implementation
     */
    @Deprecated("use IRR.computeIRR() instead", ReplaceWith("IRR.computeIRR()"))
    @JvmStatic
    fun computeROI(timeSeries: List<ROICashFlowEntry?>?, seedPercent: Double): Double {
        val irr = IRR(timeSeries, true, "legacy computeROI")
        val irrResults = irr.computeIRR(seedPercent, listOf(IRR.SolveStrategy.secant), false)
        // A single solving strategy is requested, so exactly one result is expected. Any other
        // count throws IllegalArgumentException.
        require(!(irrResults.size != 1)) { "LOGIC ERROR: expecting exactly one irrResult - received: " + irrResults.size + " - IRR: " + irr } // this should never happen!
        // The value is read from the IRR object itself, not from the results list.
        return irr.IRR
    }


    /**
     * Average Cost Method - calculates the cost basis of the shares sold in the specified transaction (or of the
     * current balance when no sale is given) using the average cost per share.
     *
     * @param sellTxn
     * *   - use null for the current balance, otherwise pass in the particular SplitTxn and calculate only up to this
     * *   point in time.
     */
    private fun getAverageCostBasis(sec: Account, sellTxn: SplitTxn?): Long {
        var shares: Long = 0

        // if no transaction passed in, then the stock price as of today
        if (sellTxn != null && sellTxn.value <= 0) {
            shares = -sellTxn.value
        } else {
            shares = sec.balance
        }

        return CurrencyUtil.convertValue(
            shares, sec.currencyType, sec.parentAccount!!.currencyType,
            getAverageCost(sec, sellTxn)
        )
    }

    /**
     * No as-of date is given to CostCalculation. The txn is passed to getBasisPrice instead.
     */
    private fun getAverageCost(sec: Account, sellTxn: SplitTxn?): Double {
        return CostCalculation(sec, null).getBasisPrice(sellTxn)
    }

    /**
     * Legacy average cost calculation.
     */
    private fun getOldAverageCost(sec: Account, sellTxn: SplitTxn?): Double {
        val t: Account? = sec.parentAccount
        val investCurr: CurrencyType = t!!.currencyType
        val secCurr: CurrencyType = sec.currencyType

        // put all of the transactions in a txnset
        val txnSet: TxnSet = sec.book.transactionSet.getTransactionsForAccount(sec)
        AccountUtil.sortTransactions(txnSet, 0)

        var totalCost: Long = 0
        var totalShares: Long = 0


        if (DEBUG_COST) {
            System.err.println("--calculating average cost for " + sec.accountName + " --")
            System.err.println("date\t\tshares\tvalue\tfee\ttshrs\ttcost\tavg cost\t")
        }

        // loop through the entire list adding buys and subtracting sells
        for (i in 0..txnSet.size - 1) {
            val txn = txnSet.getTxn(i)

            // only include up to the passed-in transaction
            if (txn === sellTxn) break

            val split = if (txn is SplitTxn) txn as SplitTxn else null
            if (split != null) {
                val sharesPurchased: Long = secCurr.adjustValueForSplitsInt(split.dateInt, split.value)
                val shareValue: Long = investCurr.adjustValueForSplitsInt(split.dateInt, -split.parentAmount)

                // add to the total_costs
                if (sharesPurchased > 0) {
                    // if a buy, add to both shares and cost
                    totalCost += shareValue
                } else if (sharesPurchased < 0) {
                    // if a sell, adjust the cost by the percent of shares sold relative to the total
                    if (totalShares != 0L) {
                        // ok, this is a little tricky, since we are subtracting the shares, just multiply them
                        // by the total in order to get the percentage and save a division step
                        totalCost += Math.round((sharesPurchased * totalCost).toDouble() / totalShares.toDouble())
                    }
                } else {
                    // there could possibly be a "reverse split" where shares are 0.  In this case, simply add to cost
                    totalCost += shareValue
                }

                // The share count is updated only after the cost adjustment. The proportional sell
                // step above must divide by the share count from before this sale.
                totalShares += sharesPurchased

                var fee: Long = 0

                // Commissions are added only for buys and zero-share txns. Commissions of earlier
                // sales do not change the running cost.
                if (sharesPurchased >= 0) {
                    // check for a commission
                    val commissionSplit: SplitTxn? = TxnUtil.getCommissionPart(split.parentTxn)
                    if (commissionSplit != null) {
                        fee = investCurr.adjustValueForSplitsInt(split.dateInt, -commissionSplit.parentAmount)
                        totalCost += fee
                    }
                }

                if (DEBUG_COST) {
                    var avgPrice: Long = 0
                    if (totalShares != 0L) {
                        avgPrice = Math.round(totalCost / secCurr.getDoubleValue(totalShares))
                    }
                    System.err.print(
                        split.dateInt.toString() + "\t" + secCurr.format(sharesPurchased, '.') + "\t"
                                + investCurr.format(shareValue, '.') + "\t" + investCurr.format(fee, '.') + "\t"
                                + secCurr.format(totalShares, '.') + "\t" + investCurr.format(totalCost, '.') + "\t"
                                + investCurr.format(avgPrice, '.') + "\t"
                    )
                    System.err.println("")
                }
            }
        }

        // must check the current transaction - add it's commission if exists;
        // don't include in totals if a buy since previous calculations included shares

        if (sellTxn != null) {
            // The loop breaks before reaching the target sale, so that sale's commission is added
            // here. Its shares are already reflected in the totals through the earlier txns.
            val commissionSplit: SplitTxn? = TxnUtil.getCommissionPart(sellTxn.parentTxn)
            if (commissionSplit != null) {
                val fee: Long = investCurr.adjustValueForSplitsInt(sellTxn.dateInt, -commissionSplit.parentAmount)
                totalCost += fee
            }
        }

        // Zero remaining shares give 0.0.
        return getCostPerShareValue(sec, totalShares, totalCost)
    }

    /**
     * Calculated cost based on selected lots.  If no lot is selected, then no cost is returned.
     */
    private fun getLotBasedCostBasis(sec: Account, sellTxn: SplitTxn?): Long {
        var shares: Long = 0

        // if no transaction passed in, then the stock price as of today
        shares = if (sellTxn != null && sellTxn.value <= 0) {
            -sellTxn.value
        } else {
            sec.balance
        }

        return CurrencyUtil.convertValue(
            shares, sec.currencyType, sec.parentAccount!!.currencyType,
            getLotBasedCost(sec, sellTxn)
        )
    }

    /**
     * Calculated cost based on selected lots.  If no lot is selected, then no cost is returned.
     * @deprecated
     * Use the new CostCalculation class / getCostBasisCapGain()
     */
    @Deprecated("Use the new CostCalculation class / getCostBasisCapGain()")
    private fun getLotBasedCostCapGain(sec: Account, sellTxn: SplitTxn?): CapitalGainResult {
        var shares: Long = 0

        // if no transaction passed in, then the stock price as of today
        shares = if (sellTxn != null && sellTxn.value <= 0) {
            -sellTxn.value
        } else {
            sec.balance
        }

        val secCurr: CurrencyType = sec.currencyType
        val t: Account? = sec.parentAccount
        val investCurr: CurrencyType = t!!.currencyType
        val tSet: TransactionSet = sec.book.transactionSet

        // Defaults to today when no sale is given.
        var saleDate: Int = DateUtil.getStrippedDateInt()
        if (sellTxn != null) {
            saleDate = sellTxn.dateInt
        }

        if (DEBUG_COST) {
            System.err.println("calculating cost for sale: " + saleDate + "; shrs=" + secCurr.format(sellTxn!!.value, '.'))
        }

        var totalLongTermCost: Long = 0
        var totalLongTermShares: Long = 0
        var totalShortTermCost: Long = 0
        var totalShortTermShares: Long = 0
        // Lots bought strictly before this date count as long-term. A lot bought exactly on this
        // date counts as short-term.
        val oneYearPriorToSaleDate: Int = DateUtil.incrementDate(saleDate, -1, 0, 0)

        // Maps a buy txn ID to the shares drawn from that lot. With no tag, all totals stay zero.
        val buyTable: Map<String, Long>? = TxnUtil.parseCostBasisTag(sellTxn)
        if (buyTable != null) {
            for (txnID in buyTable.keys) {
                val txn: SplitTxn? = TxnUtil.getTxnByID(tSet, txnID) as? SplitTxn
                if (txn != null) {
                    // Cost is read from the security part of the referenced txn's parent. Lots
                    // without one are skipped.
                    val buySplit: SplitTxn = TxnUtil.getSecurityPart(txn.parentTxn) ?: continue

                    // For a buy, parentAmount is negative, so negating it gives a positive cost.
                    // The commission's parentAmount is also negative, so subtracting it adds the
                    // fee. For example, -(-1000) - (-10) gives 1010.
                    var buyTotal: Long = -buySplit.parentAmount

                    val buyFeeSplit: SplitTxn? = TxnUtil.getCommissionPart(buySplit.parentTxn)
                    if (buyFeeSplit != null) {
                        buyTotal -= buyFeeSplit.parentAmount
                    }

                    val availableShares: Long =
                        secCurr.adjustValueForSplitsInt(buySplit.dateInt, buySplit.value, saleDate)
                    val boughtShares: Long? = buyTable[txnID]

                    // Cost per split-adjusted share at the sale date. For example, a lot costing
                    // 1010 including fee, spread over 100 shares, gives 10.1. Allocating 40 of
                    // those shares gives round(404.0) = 404.
                    val perShareBought: Double = buyTotal.toDouble() / availableShares

                    val allocCost: Long = Math.round(perShareBought * boughtShares!!)
                    if (txn.dateInt < oneYearPriorToSaleDate) {
                        totalLongTermCost += allocCost
                        totalLongTermShares += boughtShares
                    } else {
                        totalShortTermCost += allocCost
                        totalShortTermShares += boughtShares
                    }

                    if (DEBUG_COST) {
                        System.err.println(
                            "  " + buySplit.dateInt + " shares: " + secCurr.format(
                                boughtShares,
                                '.'
                            )
                                    + " of " + secCurr.format(availableShares, '.') + "; value=" + investCurr.format(
                                allocCost,
                                '.'
                            ) + "; fee=" + (if (buyFeeSplit != null) investCurr.format(buyFeeSplit.parentAmount, '.') else "n/a")
                        )
                    }
                }
            }
        }

        if (DEBUG_COST) {
            System.err.println(
                "totcost=" + investCurr.format(
                    totalLongTermCost,
                    '.'
                ) + "; totalLongTermShares=" + secCurr.format(totalLongTermShares, '.') + "; avgcost=" + (if (totalLongTermShares == 0L) "0" else secCurr.format(
                    secCurr.getLongValue(
                        investCurr.getDoubleValue(totalLongTermCost) / secCurr.getDoubleValue(
                            totalLongTermShares
                        )
                    ), '.'
                ))
            )
        }

        // get the sales fee for the sell transaction
        var salesFee: Long = 0
        // The lot-based gain needs a real sale. A null sellTxn throws here.
        val commissionSplit: SplitTxn? = TxnUtil.getCommissionPart(sellTxn!!.parentTxn)
        if (commissionSplit != null) {
            salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commissionSplit.parentAmount)
        }

        var basis: Long = CurrencyUtil.convertValue(
            shares, sec.currencyType, sec.parentAccount!!.currencyType,
                    getCostPerShareValue(sec, totalLongTermShares + totalShortTermShares, totalLongTermCost + totalShortTermCost)
        )
        // The sale's own commission is part of the total basis, on top of the prorated lot costs.
        basis += salesFee

        var longTermBasis: Long = CurrencyUtil.convertValue(
            totalLongTermShares, sec.currencyType, sec.parentAccount!!.currencyType,
            getCostPerShareValue(sec, totalLongTermShares, totalLongTermCost)
        )

        var shortTermBasis: Long = CurrencyUtil.convertValue(
            totalShortTermShares, sec.currencyType, sec.parentAccount!!.currencyType,
            getCostPerShareValue(sec, totalShortTermShares, totalShortTermCost)
        )
        // The whole sale fee goes to the short-term basis whenever any short-term shares were
        // sold. Otherwise it goes to the long-term basis.
        if (totalShortTermShares != 0L) {
            shortTermBasis += salesFee
        } else {
            longTermBasis += salesFee
        }

        return CapitalGainResult(
            sellTxn,
            basis,
            shortTermBasis,
            longTermBasis,
            totalShortTermShares,
            totalLongTermShares,
            -1L,
            -1L,
            null
        )
    }

    /**
     * Convenience method that calculates the per-share cost value, given the specified cost basis parameter
     *
     * @param sec      the Account tied to the security to be priced
     * @param shares   the number of shares
     * @param cost     the total cost of those shares
     *
     * @return the cost value, in the base currency of the Account
     */
    @JvmStatic
    fun getCostPerShareValue(sec: Account, shares: Long, cost: Long): Double {
        val secCurr: CurrencyType = sec.currencyType
        val t: Account? = sec.parentAccount
        val investCurr: CurrencyType = t!!.currencyType

        val totalSharesD: Double = secCurr.getDoubleValue(shares)
        val totalCostD: Double = investCurr.getDoubleValue(cost)

        // Zero shares give 0.0 instead of dividing by zero. Empty or fully sold positions
        // therefore report no cost per share.
        return if (totalSharesD == 0.0) 0.0 else (totalCostD / totalSharesD)
    }

    private fun getLotBasedCost(sec: Account, asOfTxn: SplitTxn?): Double {
        return CostCalculation(sec, null).getBasisPrice(asOfTxn)
    }

    /**
     * Legacy lot-based cost calculation.
     * Calculated cost based on selected lots.  If no lot is selected, then no cost is returned.
     */
    private fun getOldLotBasedCost(sec: Account, sellTxn: SplitTxn?): Double {
        // An invalid cost basis yields 0.0 instead of a partial lot calculation.
        if (!isCostBasisValid(sec)) {
            return 0.0
        }

        // A specific sale is costed only from its own tagged lots, not from the running totals
        // below.
        if (sellTxn != null) {
            return getCostOfLotBasedSale(sec, sellTxn)
        }

        val t: Account? = sec.parentAccount
        val investCurr: CurrencyType = t!!.currencyType
        val secCurr: CurrencyType = sec.currencyType
        val tSet: TransactionSet = sec.book.transactionSet


        // put all of the transactions in a txnset
        val txnSet: TxnSet = tSet.getTransactionsForAccount(sec)
        AccountUtil.sortTransactions(txnSet, 0)

        var totalCost: Long = 0
        var totalShares: Long = 0

        if (DEBUG_COST) {
            System.err.println("--calculating lot-based cost--")
        }

        // loop through the entire list adding buys and subtracting sells
        for (i in 0..txnSet.size - 1) {
            val txn = txnSet.getTxn(i)

            val split = if (txn is SplitTxn) txn as SplitTxn else null
            if (split != null) {
                val sharesPurchased: Long = secCurr.adjustValueForSplitsInt(split.dateInt, split.value)
                if (sharesPurchased >= 0) {
                    val shareValue: Long = investCurr.adjustValueForSplitsInt(split.dateInt, -split.parentAmount)

                    // if a buy, add to both shares and cost
                    totalShares += sharesPurchased
                    totalCost += shareValue

                    // check for a commission
                    val commissionSplit: SplitTxn? = TxnUtil.getCommissionPart(split.parentTxn)
                    if (commissionSplit != null) {
                        totalCost += investCurr.adjustValueForSplitsInt(split.dateInt, -commissionSplit.parentAmount)
                    }
                } else {
                    // here is where things get tricky.  Each buy transaction must be iterated over,
                    // taking the buy price and subtracting the number of shares for that buy txn until
                    // the total number of shares corresponds with the sale.

                    if (DEBUG_COST) {
                        System.err.println(
                            "calculating cost for sale: " + split.dateInt + "; shrs=" + secCurr.format(
                                split.value,
                                '.'
                            )
                        )
                    }

                    val buyTable = TxnUtil.parseCostBasisTag(split)
                    if (buyTable != null) {
                        val e = buyTable.keys
                        for (el in e) {
                            val txn = TxnUtil.getTxnByID(tSet, el) as? SplitTxn
                            if (txn != null) {
                                val buySplit = txn
                                // Here the lot cost excludes the buy commission. The commission is
                                // prorated separately below by the same fraction.
                                val buyTotal: Long = -investCurr.adjustValueForSplitsInt(
                                    buySplit.dateInt,
                                    buySplit.parentAmount, split.dateInt
                                )
                                val availableShares: Long =
                                    secCurr.adjustValueForSplitsInt(buySplit.dateInt, buySplit.value, split.dateInt)
                                val boughtShares = buyTable[el] as Long
                                // This is the fraction of the lot being sold, not a price. For
                                // example, 40 of 100 available shares gives 0.4, and both the lot
                                // cost and its fee are scaled by it.
                                val perShareBought: Double = boughtShares.toDouble() / availableShares

                                val allocCost: Long = Math.round((perShareBought
                                        * investCurr.adjustValueForSplitsInt(split.dateInt, buyTotal)))
                                // A tagged sale removes its allocated cost and shares from the
                                // running totals.
                                totalCost -= allocCost

                                totalShares -= secCurr.adjustValueForSplitsInt(split.dateInt, boughtShares)


                                // get the buy fee
                                val buyFeeSplit: SplitTxn? = TxnUtil.getCommissionPart(buySplit.parentTxn)
                                var fee: Long = 0
                                if (buyFeeSplit != null) {
                                    fee = Math.round(
                                        perShareBought
                                                * investCurr.adjustValueForSplitsInt(buyFeeSplit.dateInt, -buyFeeSplit.parentAmount)
                                    )
                                    totalCost -= fee
                                }

                                if (DEBUG_COST) {
                                    System.err.println(
                                        "  " + buySplit.dateInt + " shares: " + secCurr.format(
                                            boughtShares,
                                            '.'
                                        )
                                                + " of " + secCurr.format(
                                            availableShares,
                                            '.'
                                        ) + "; value=" + investCurr.format(allocCost, '.') + "; fee=" + investCurr.format(
                                            fee,
                                            '.'
                                        )
                                    )
                                }
                            }
                        }
                    }

                    if (DEBUG_COST) {
                        System.err.println(
                            "totcost=" + investCurr.format(
                                totalCost,
                                '.'
                            ) + "; totalShares=" + secCurr.format(totalShares, '.') + "; avgcost=" + (if (totalShares == 0L) "0" else secCurr.format(
                                secCurr.getLongValue(
                                    investCurr.getDoubleValue(totalCost) / secCurr.getDoubleValue(
                                        totalShares
                                    )
                                ), '.'
                            ))
                        )
                    }
                }
            }
        }

        return getCostPerShareValue(sec, totalShares, totalCost)
    }

    /**
     * Calculate the total cost for a particular sale using the lot-based method.  The total cost
     * is not values for the number of shares in the transaction, but for all shares.  This is because
     * the transaction does not need to be for all of the shares in the lot, so the cost needs to
     * be prorated for the exact amount.
     *
     * If there are multiple lots tagged on this sale, then the costs from all lots are totalled.
     */
    @Deprecated("Use the new unified CostCalculation class / methods")
    private fun getCostOfLotBasedSale(sec: Account, sellTxn: SplitTxn): Double {
        val secCurr: CurrencyType = sec.currencyType
        val t: Account? = sec.parentAccount
        val investCurr: CurrencyType = t!!.currencyType
        val tSet: TransactionSet = sec.book.transactionSet

        // loop through the sale-specific buys, adding up the total costs required and total shares sold
        // (for the case that the sale is not for the total of the lot)


        if (DEBUG_COST) {
            System.err.println("calculating cost for sale: " + sellTxn.dateInt + "; shrs=" + secCurr.format(sellTxn.value, '.'))
        }

        var totalCost: Long = 0
        var totalShares: Long = 0

        val buyTable = TxnUtil.parseCostBasisTag(sellTxn)
        if (buyTable != null) {
            val e = buyTable.keys
            for (el in e) {
                val txn = TxnUtil.getTxnByID(tSet, el) as? SplitTxn

                if (txn != null) {
                    val buySplit = txn
                    val buyTotal: Long = -investCurr.adjustValueForSplitsInt(
                        buySplit.dateInt,  buySplit.parentAmount, sellTxn.dateInt
                    )
                    val availableShares: Long =
                        secCurr.adjustValueForSplitsInt(buySplit.dateInt, buySplit.value, sellTxn.dateInt)
                    var boughtShares = buyTable[el] as Long

                    // in case the adjusted shares are different than the original sale for the split,
                    // adjust the number of shares to reflect the split adjustment
                    boughtShares = secCurr.adjustValueForSplitsInt(sellTxn.dateInt, boughtShares)

                    val perShareBought = boughtShares.toDouble() / availableShares

                    val allocCost: Long = Math.round(
                        ((perShareBought
                                * investCurr.adjustValueForSplitsInt(sellTxn.dateInt, buyTotal)))
                    )
                    // Costs and shares build up as negatives. getCostPerShareValue then divides a
                    // negative by a negative, so the per-share result is positive. For example,
                    // -404 / -40 gives 10.1.
                    totalCost -= allocCost
                    totalShares -= boughtShares


                    // get the buy fee
                    val buyFeeSplit: SplitTxn? = TxnUtil.getCommissionPart(buySplit.parentTxn)
                    var fee: Long = 0
                    if (buyFeeSplit != null) {
                        fee = Math.round(
                            perShareBought * investCurr.adjustValueForSplitsInt(
                                buyFeeSplit.dateInt,
                                -buyFeeSplit.parentAmount
                            )
                        )
                        totalCost -= fee
                    }

                    if (DEBUG_COST) {
                        System.err.println(
                            "  " + buySplit.dateInt + " shares: " + secCurr.format(
                                boughtShares,
                                '.'
                            )
                                    + " of " + secCurr.format(availableShares, '.') + "; value=" + investCurr.format(
                                allocCost,
                                '.'
                            ) + "; fee=" + investCurr.format(fee, '.')
                        )
                    }
                }
            }
        }

        if (DEBUG_COST) {
            System.err.println(
                "totcost=" + investCurr.format(
                    totalCost,
                    '.'
                ) + "; totalShares=" + secCurr.format(totalShares, '.') + "; avgcost=" + (if (totalShares == 0L) "0" else secCurr.format(
                    secCurr.getLongValue(
                        investCurr.getDoubleValue(totalCost) / secCurr.getDoubleValue(
                            totalShares
                        )
                    ), '.'
                ))
            )
        }

        return getCostPerShareValue(sec, totalShares, totalCost)
    }

    /**
     * Returns whether the cost basis of the specified security account is valid, as determined by
     * [CostCalculation].
     */
    @JvmStatic
    @JvmOverloads
    fun isCostBasisValid(sec: Account, debug: Boolean = false): Boolean {
        return CostCalculation.isCostBasisValid(sec, debug)
    }

    /**
     * Generates a String in the following format:
     * [ 700.0 shrs @ $ 25.00 ]
     */
    @JvmStatic
    fun getSecurityBalanceInfo(secAccount: Account, shares: Long, asofDate: Int, baseCurrency: CurrencyType?, decimal: Char): String {
        // For example, 700 shares at 25 gives "[ 700.0 shrs @ $ 25.00 ]". The price uses the
        // security's price display decimal places.
        val buffer: StringBuilder = StringBuilder("[ ")
        buffer.append(secAccount.currencyType.formatFancy(shares, decimal))
        buffer.append(" @ ")
        // baseCurrency must be non-null despite its nullable type.
        val stockPrice: Double = CurrencyUtil.getUserRate(secAccount.currencyType, baseCurrency!!, asofDate)
        buffer.append(
            StringUtils.formatRate(
                stockPrice,
                decimal,
                secAccount.currencyType.priceDisplayDecimalPlaces,
                false
            )
        )
        buffer.append(" ]")
        return buffer.toString()
    }

    /**
     * Generates a transaction representing the unrealized sale of the specified number of shares.  This is used when
     * generating reports that include unrealized gains.
     *
     * @param secAcct the Account tied to the security
     * @param shares    the number of shares to be sold
     * @param asofDate  the date of the sale
     *
     * @return a SplitTxn representing the sale of the specified shares
     */
    @JvmStatic
    fun generateUnrealizedSaleTxn(secAcct: Account, shares: Long, asofDate: Int): SplitTxn {
        return generateUnrealizedSaleTxn(
            secAcct,
            shares,
            lotsRemaining = null,
            asofDate = asofDate
        )
    }

    /**
     * Generates an unrealized sale position for lot-based capital gains.
     * NOTE:  this must be passed a [AvailableSharesTracker] instance
     */
    @JvmStatic
    fun generateUnrealizedSaleTxn(
        secAcct: Account,
        lotsRemaining: Hashtable<String, AvailableSharesTracker>,
        asofDate: Int
    ): SplitTxn {
        // The unrealized sale covers the sum of the available shares across all remaining lots.
        var shares: Long = 0
        val e = lotsRemaining.elements()
        while (e.hasMoreElements()) {
            val ast: AvailableSharesTracker = e.nextElement()
            val rshares: Long = ast.availableShares
            shares += rshares
        }
        return generateUnrealizedSaleTxn(secAcct, shares, lotsRemaining, asofDate)
    }

    private fun generateUnrealizedSaleTxn(
        secAcct: Account, shares: Long,
        lotsRemaining: Hashtable<String, AvailableSharesTracker>?, asofDate: Int
    ): SplitTxn {
        // create a new temporary SplitTxn with a special TAX DATE
        val account: Account? = secAcct.parentAccount
        val book: AccountBook = secAcct.book


        val ptxn: ParentTxn = ParentTxn.makeParentTxn(
            book, asofDate, asofDate,
            DateUtil.getUniqueCurrentTimeMillis(), "", account!!, UNREALIZED_MARKER, "", -1, 40.toByte()
        )

        // create the default security transaction
        val txnType: InvestTxnType = InvestTxnType.SELL


        // create subordinate in order to use the data model, then just grab the in-memory split txn created
        val amount: Long = CurrencyTable.convertValue(shares, secAcct.currencyType, account.currencyType, asofDate)
        var price: Double = CurrencyUtil.getRawRate(secAcct.currencyType, account.currencyType, asofDate)

        val ifsale: InvestFields = InvestFields()
        ifsale.setFieldStatus(txnType, ptxn)
        ifsale.date = asofDate
        ifsale.taxDate = asofDate
        ifsale.security = secAcct
        ifsale.status = AbstractTxn.ClearedStatus.UNRECONCILED
        ifsale.payee = UNREALIZED_MARKER
        ifsale.shares = shares
        ifsale.price = price
        ifsale.fee = 0
        ifsale.amount = amount
        ifsale.feeAcct = null
        ifsale.category = null
        ifsale.xfrAcct = null

        // store the fields in the parent txn
        ifsale.storeFields(ptxn)

        // grab the (in-memory) split
        val result: SplitTxn = TxnUtil.getSecurityPart(ptxn)!!

        // we may include a cost-basis param, if requested
        if (lotsRemaining != null) {
            val sb: StringBuilder = StringBuilder()

            // Writes one "id:shares;" entry per remaining lot, for example "id1:500;id2:200;". The
            // order follows Hashtable enumeration and is not specified.
            for (entry in lotsRemaining.entries) {
                val txnID: String = entry.key
                val ast: AvailableSharesTracker = entry.value
                sb.append(txnID)
                sb.append(":")
                sb.append(ast.availableShares)
                sb.append(";")
            }
            result.setParameter("cost_basis", sb.toString())

        }
        return result
    }

    /**
     * Returns the remaining lots of a lot-based security as of the specified date, or null if the
     * security uses average cost
     */
    @JvmStatic
    fun getRemainingLots(
        book: AccountBook,
        secAcct: Account, unrealizedAsOfDate: Int
    ): Hashtable<String, AvailableSharesTracker>? {
        // Lots exist only for lot-based securities. A security with no txns gives an empty table,
        // not null.
        if (secAcct.usesAverageCost) {
            return null
        }

        val result: Hashtable<String, AvailableSharesTracker> = Hashtable<String, AvailableSharesTracker>()

        val acctTxns: TxnSet = book.transactionSet.getTransactionsForAccount(secAcct)
        if (acctTxns.size == 0) {
            return result
        }

        // The loop below stops at the first txn dated after unrealizedAsOfDate. Any txn that this
        // ordering places after that point is not processed.
        AccountUtil.sortTransactions(acctTxns, 7)

        val secCurr: CurrencyType = secAcct.currencyType
        for (i in 0..acctTxns.size - 1) {
            val txn = acctTxns.getTxnAt(i)
            // Txns dated on the as-of date itself are still included.
            if (txn.dateInt > unrealizedAsOfDate) {
                break
            }

            val split = if (txn is SplitTxn) txn as SplitTxn else null
            if (split != null) {
                processLotBasedTxn(acctTxns, split, secCurr, unrealizedAsOfDate, result)
            }
        }

        // cycle through the lots and add in the unallocated shares
        for (lot in result.values) {
            // Every lot is brought up to the as-of date, including lots no sale has touched since
            // their buy.
            lot.updateDate(secCurr, unrealizedAsOfDate)
        }

        return result
    }

    /**
     * Passed in a result table object to populate with data as it processes each txn in the specified TxnSet
     */
    @JvmStatic
    fun processLotBasedTxn(
        acctTxns: TxnSet?, split: SplitTxn, secCurr: CurrencyType?,
        unrealizedAsOfDate: Int, result: Hashtable<String, AvailableSharesTracker>
    ) {
        // A non-negative value is treated as a buy and keyed by its own UUID.
        val sharesPurchased: Long = split.value  // this should not be adjusted for splits
        if (sharesPurchased >= 0) {
            val key: String = split.UUID
            // An entry can already exist when a sale tagged this buy's ID before the buy itself
            // was reached. In that case the buy's share count is passed to allot negated, instead
            // of creating a new tracker.
            var shares = result[key]
            if (shares == null) {
                shares = AvailableSharesTracker(split.dateInt, sharesPurchased)
            } else {
                shares.allot(-sharesPurchased)
            }
            result[key] = shares
        } else {
            // A sale without a cost-basis tag allocates nothing, so it leaves every lot's
            // available shares unchanged.
            val buyTable = TxnUtil.parseCostBasisTag(split) ?: return

            // otherwise we add the tagged transaction
            for (el in buyTable.keys) {
                val boughtShares = buyTable[el] as Long
                var shares = result[el]
                if (shares == null) {
                    shares = AvailableSharesTracker(split.dateInt, boughtShares)
                } else {
                    // A non-null currency is required whenever a tagged sale refers to a lot
                    // already in the table.
                    shares.updateDate(secCurr!!, split.dateInt)
                    shares.allot(boughtShares)
                }
                result[el] = shares
            }
        }
    }


    /** Returns true for transactions in which there is actual cash flow on the part of the user  */
    @JvmStatic
    fun isUserCashFlow(txnType: InvestTxnType): Boolean {
        // Everything counts except DIVIDEND_REINVEST and BANK.
        return ((InvestTxnType.DIVIDEND_REINVEST !== txnType)
                && (InvestTxnType.BANK !== txnType))
    }

    /** Returns true for transactions which sell (or short) shares  */
    @JvmStatic
    fun isSaleTransaction(txnType: InvestTxnType): Boolean {
        // SHORT counts as a sale, alongside the two SELL types.
        return ((InvestTxnType.SELL === txnType)
                || (InvestTxnType.SELL_XFER === txnType)
                || (InvestTxnType.SHORT === txnType))
    }

}
