package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils

import java.util.Collections
import java.util.Hashtable

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * Utilities for getting values related to investment accounts.
 */
object InvestUtil {

    /** Specifies whether or not to do certain debugging of cost basis computations.  */
    private const val DEBUG_COST = false

    const val UNREALIZED_MARKER = "|^Unreal^|"

    private fun getAverageCostBasis(sec: Account, sellTxn: SplitTxn?): Long {
        // If someone sells all shares with an "UNKNOWN_SALE" price, the parent account balance
        // will be zero.  In the case of an UNKNOWN_SALE, get the cost basis for the entire
        // balance on the given date.
        val shares = if (sellTxn != null && sellTxn.value <= 0) -sellTxn.value else sec.balance
        return CurrencyUtil.convertValue(shares, sec.currencyType, sec.parentAccount!!.currencyType,
                getNewAverageCost(sec, sellTxn))
    }

    private fun getNewAverageCost(sec: Account, asOfTxn: SplitTxn?): Double {
        return CostCalculation(sec).getBasisPrice(asOfTxn)
    }

    private fun getAverageCost(sec: Account, asOfTxn: SplitTxn?): Double {
        val investCurr = sec.parentAccount!!.currencyType
        val secCurr = sec.currencyType
        // get all the transactions
        val txnSet = sec.book.transactionSet.getTransactionsForAccount(sec)
        AccountUtil.sortTransactions(txnSet, 0)
        var totalCost = 0L
        var totalShares = 0L
        val size = txnSet.size
        for (i in 0 until size) {
            val txn = txnSet.getTxn(i)
            // Only transactions before asOfTxn count. Its commission is added separately below.
            if (txn === asOfTxn) {
                break
            }
            if (txn is SplitTxn) {
                val sharesPurchased = secCurr.adjustValueForSplitsInt(txn.dateInt, txn.value)
                val shareValue = investCurr.adjustValueForSplitsInt(txn.dateInt, -txn.parentAmount)
                if (sharesPurchased > 0) {
                    totalCost += shareValue
                } else if (sharesPurchased < 0) {
                    if (totalShares != 0L) {
                        // A sale removes cost in proportion to the shares sold. Example: 100
                        // shares costing 2000, sell 40 gives round(-40 * 2000 / 100) = -800,
                        // leaving 1200.
                        totalCost += Math.round((sharesPurchased * totalCost).toDouble()
                                / totalShares)
                    }
                } else {
                    totalCost += shareValue
                }
                totalShares += sharesPurchased
                // the commission for a purchase is part of the cost
                if (sharesPurchased >= 0) {
                    val commission = TxnUtil.getCommissionPart(txn.parentTxn)
                    if (commission != null) {
                        val fee = investCurr.adjustValueForSplitsInt(
                            txn.dateInt,
                            -commission.parentAmount
                        )
                        totalCost += fee
                    }
                }
            }
        }
        // always add the fee for the transaction as of
        if (asOfTxn != null) {
            val commission = TxnUtil.getCommissionPart(asOfTxn.parentTxn)
            if (commission != null) {
                val fee = investCurr.adjustValueForSplitsInt(asOfTxn.dateInt, -commission.parentAmount)
                totalCost += fee
            }
        }
        return getCostPerShareValue(sec, totalShares, totalCost)
    }

    private fun getAverageCostCapGain(sec: Account, buyTxns: List<CapitalGainBuy>, sellTxn: SplitTxn?): CapitalGainResult {
        // A zero or negative share value is treated as a sale. Anything else is logged and
        // answered with a "sell_invalid" result.
        if (sellTxn != null && sellTxn.value <= 0) {
            // handle the regular case of a sale
            return CostCalculation(sec, sellTxn.dateInt).getGainInfo(sellTxn)
        } else {
            // if this is the UNKNOWN_SALE case then we don't worry about a capital gain
            System.err.println("Encountered non-sale txn computing average cost: $sellTxn")
        }
        return CapitalGainResult("sell_invalid")
    }

    private fun setRemainingBasis(buyTxns: List<CapitalGainBuy>, averageCost: Double, saleDate: Int) {
        for (buy in buyTxns) {
            // The early exit relies on buyTxns being ordered by date.
            if (buy.dateInt > saleDate) {
                break
            }
            buy.setRemainingBasis(averageCost, saleDate)
        }
    }

    @JvmStatic
    fun getCostBasisCapGain(sec: Account, buyTxns: List<CapitalGainBuy>, sellTxn: SplitTxn?): CapitalGainResult=
        if (sec.usesAverageCost) getAverageCostCapGain(sec, buyTxns, sellTxn) else getLotBasedCostCapGain(sec, sellTxn)

    private fun getCostBasis(sec: Account, sellTxn: SplitTxn?) =
        if (sec.usesAverageCost) getAverageCostBasis(sec, sellTxn) else getLotBasedCostBasis(sec, sellTxn)

    @JvmStatic
    fun getPerShareSalesNet(atxn: AbstractTxn): Long {
        val type = atxn.parentTxn.investTxnType
        if (type.isBuy || type.isSell) {
            val split = TxnUtil.getSecurityPart(atxn.parentTxn)
            if (split != null) {
                // A positive parent amount on the security part marks a sale. The parent
                // transaction's whole value is returned, and buys and other types return 0.
                if (split.parentAmount > 0) {
                    // this is a security sale txn, so return the sale proceeds
                    val proceeds = atxn.parentTxn.value
                    return proceeds
                }
            }
        }
        return 0L
    }

    @JvmStatic
    fun getCostBasis(sec: Account): Long = getCostBasis(sec, null)

    @JvmStatic
    fun buildBuyTransactionList(sec: Account): List<CapitalGainBuy> {
        val buyTxns = mutableListOf<CapitalGainBuy>()
        // get all the transactions
        val investCurr = sec.parentAccount!!.currencyType
        val secCurr = sec.currencyType
        val txnSet = sec.book.transactionSet.getTransactionsForAccount(sec)
        txnSet.sortWithComparator(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR)
        val size = txnSet.size
        for (index in 0 until size) {
            val txn = txnSet.getTxn(index)
            if (txn is SplitTxn) {
                val buy = getBuyTracker(sec, secCurr, investCurr, txn)
                if (buy != null) {
                    buyTxns.add(buy)
                }
            }
        }
        // The list is re-sorted by CapitalGainBuy's own ordering after the date-then-amount scan.
        Collections.sort(buyTxns)
        return buyTxns
    }

    @JvmStatic
    fun getBuyTracker(
        sec: Account?,
        secCurr: CurrencyType,
        investCurr: CurrencyType,
        split: SplitTxn
    ): CapitalGainBuy? {
        var totalCost = 0L
        val sharesPurchased = secCurr.adjustValueForSplitsInt(split.dateInt, split.value)
        val shareValue = investCurr.adjustValueForSplitsInt(split.dateInt, -split.parentAmount)
        // Sales produce no buy tracker, while zero-share transactions still do.
        if (sharesPurchased < 0) {
            return null
        }
        totalCost += shareValue
        var fee = 0L
        val commission = TxnUtil.getCommissionPart(split.parentTxn)
        if (commission != null) {
            fee = investCurr.adjustValueForSplitsInt(split.dateInt, -commission.parentAmount)
            totalCost += fee
        }
        // sec must be non-null here.
        return CapitalGainBuy(sec!!, split.dateInt, totalCost, sharesPurchased)
    }

    /**
     * Modifies the base of the given time series while taking the existing start date into mind.
     */
    @JvmStatic
    fun recomputeStartDate(timeSeries: List<ROICashFlowEntry>?, currentBeginDate: Int): Int {
        // With fewer than two entries there is no interval to adjust.
        if (timeSeries == null || timeSeries.size < 2) {
            return currentBeginDate
        }
        // get the existing begin date
        val beginDateSeries = timeSeries[0].dateInt
        // compute the new date
        // yes, this is clunky (i.e., change day by 1 and then decrement it so as to get a new
        // time interval) but we want the original start date to be included should it have existed
        val newStartDate = max(currentBeginDate, DateUtil.incrementDate(beginDateSeries, 0, 0, -1))
        if (newStartDate == currentBeginDate) {
            return currentBeginDate
        }
        for (entry in timeSeries) {
            entry.setStartDate(newStartDate)
        }
        return newStartDate
    }

    /**
     * Computes the return on investment (or loss) for the entry values.  Uses the secant method to
     * arrive at a solution.
     */
    @JvmStatic
    fun computeROI(timeSeries: List<ROICashFlowEntry>?, seedPercent: Double): Double {
        if (timeSeries == null || timeSeries.size < 2) {
            return Double.NaN
        }
        // qualification of the cash flow sign.  A proper cash flow should have both positive
        // and negative values.
        var allZeroes = true
        var allPositive = true
        var allNegative = true
        val maxPrecision = 1.0e-5
        for (entry in timeSeries) {
            val value = entry.value
            if (value < -maxPrecision) {
                allPositive = false
                allZeroes = false
            } else if (value > maxPrecision) {
                allNegative = false
                allZeroes = false
            }
            if (!allZeroes && !allPositive && !allNegative) {
                break
            }
        }
        // We ignore zeroes, they have no impact
        if (allZeroes) {
            return 0.0
        }
        if (allPositive || allNegative) {
            return Double.NaN
        }

        // fq(rate) = fq(rate-1) - NPV(rate-1) * (r/ (NPV(rate) - NPV(rate-1)) )
        var rateMinusOne = seedPercent
        var npvMinusOne = computeNPV(timeSeries, rateMinusOne)
        // The second starting point is half the seed, e.g. a seed of 0.1 starts from 0.1 and 0.05.
        var rateCurrent = seedPercent / 2.0
        var npvCurrent = computeNPV(timeSeries, rateCurrent)
        var iteration = 100
        // Secant iteration on the two most recent (rate, NPV) points. It stops once |NPV| is
        // within 1e-5 or after 100 steps. The last rate is returned whether or not it met the
        // tolerance, so callers get an estimate rather than an error when it does not converge.
        while (iteration > 0 && abs(npvCurrent) > maxPrecision) {
            val rateNew = rateCurrent - npvCurrent * ((rateCurrent - rateMinusOne) / (npvCurrent - npvMinusOne))
            // adjust for next round
            npvMinusOne = npvCurrent
            rateMinusOne = rateCurrent
            rateCurrent = rateNew
            npvCurrent = computeNPV(timeSeries, rateCurrent)
            --iteration
        }
        return rateCurrent
    }

    /**
     * Computes the discounted cash flow for the various transactions/days based on the given rate of return.
     */
    private fun computeNPV(computeSeries: List<ROICashFlowEntry>, rate: Double): Double {
        var result = 0.0
        for (entry in computeSeries) {
            // Each flow is discounted by (1 + rate) raised to its length in years. A flow with
            // zero years contributes its full value.
            result += entry.value / (1.0 + rate).pow(entry.annumsInPeriod())
        }
        return result
    }

    private fun getLotBasedCostBasis(sec: Account, sellTxn: SplitTxn?): Long {
        // If someone sells all shares with an "UNKNOWN_SALE" price, the parent account balance
        // will be zero.  In the case of an UNKNOWN_SALE, get the cost basis for the entire
        // balance on the given date.
        val shares = if (sellTxn != null && sellTxn.value <= 0) -sellTxn.value else sec.balance
        return CurrencyUtil.convertValue(shares, sec.currencyType, sec.parentAccount!!.currencyType,
                getLotBasedCost(sec, sellTxn))
    }

    private fun getLotBasedCostCapGain(sec: Account, sellTxn: SplitTxn?): CapitalGainResult {
        // If someone sells all shares with an "UNKNOWN_SALE" price, the parent account balance
        // will be zero.  In the case of an UNKNOWN_SALE, get the cost basis for the entire
        // balance on the given date.
        val shares = if (sellTxn != null && sellTxn.value <= 0) -sellTxn.value else sec.balance
        val secCurr = sec.currencyType
        val investCurr = sec.parentAccount!!.currencyType
        val tSet = sec.book.transactionSet
        // we designate longTerm if asset was held for over a year
        val saleDate = if (sellTxn != null) sellTxn.dateInt else DateUtil.getStrippedDateInt()
        var totalLongTermCost = 0L
        var totalLongTermShares = 0L
        var totalShortTermCost = 0L
        var totalShortTermShares = 0L
        val oneYearPriorToSaleDate = DateUtil.incrementDate(saleDate, -1, 0, 0)
        // we store all the cost basis info in a tag
        // look for a tag, if exists: take cost / shares for each associated buy
        val buyTable = TxnUtil.parseCostBasisTag(sellTxn)
        if (buyTable != null) {
            val txnIdList = buyTable.keys()
            while (txnIdList.hasMoreElements()) {
                val txnID = txnIdList.nextElement() as String
                // try to retrieve the transaction
                val txn = TxnUtil.getTxnByID(tSet, txnID) as? SplitTxn ?: continue
                val buySplit = TxnUtil.getSecurityPart(txn.parentTxn) ?: continue
                var buyTotal = -buySplit.parentAmount
                val buyFeeSplit = TxnUtil.getCommissionPart(buySplit.parentTxn)
                if (buyFeeSplit != null) {
                    buyTotal -= buyFeeSplit.parentAmount
                }
                val availableShares = secCurr.adjustValueForSplitsInt(
                    buySplit.dateInt,
                    buySplit.value,
                    saleDate
                )
                val boughtShares = (buyTable[txnID]!! as Number).toLong()
                // The per-share cost of the lot includes its commission and is divided by the
                // buy's shares as adjusted up to the sale date. Example: a total of 1000 over 50
                // shares that split 2:1 gives 100 shares and 10.0 per share. A tag of 30 shares
                // then allocates 300.
                val perShareBought = buyTotal.toDouble() / availableShares
                val allocCost = Math.round(perShareBought * boughtShares)
                // Strictly earlier than the date one year before the sale counts as long term. A
                // buy on exactly that date is short term.
                if (txn.dateInt < oneYearPriorToSaleDate) {
                    totalLongTermCost += allocCost
                    totalLongTermShares += boughtShares
                } else {
                    totalShortTermCost += allocCost
                    totalShortTermShares += boughtShares
                }
            }
        }
        // the commission for this txn is always part of the cost
        var salesFee = 0L
        val commission = if (sellTxn != null) TxnUtil.getCommissionPart(sellTxn.parentTxn) else null
        if (commission != null) {
            salesFee = investCurr.adjustValueForSplitsInt(saleDate, -commission.parentAmount)
        }
        // note, the returned value is ALREADY in base currency
        // we play some games here so that we don't lose any accuracy due to rounding errors
        var basis = CurrencyUtil.convertValue(
            shares,
            sec.currencyType,
            sec.parentAccount!!.currencyType,
            getCostPerShareValue(sec, totalLongTermShares + totalShortTermShares, totalLongTermCost + totalShortTermCost)
        )
        basis += salesFee
        // now convert the long term cost and shares
        var longTermBasis = CurrencyUtil.convertValue(
            totalLongTermShares,
            sec.currencyType,
            sec.parentAccount!!.currencyType,
            getCostPerShareValue(sec, totalLongTermShares, totalLongTermCost)
        )
        // and the short term cost and shares
        var shortTermBasis = CurrencyUtil.convertValue(
            totalShortTermShares,
            sec.currencyType,
            sec.parentAccount!!.currencyType,
            getCostPerShareValue(sec, totalShortTermShares, totalShortTermCost)
        )
        // Add any commissions from the sale to the short term basis if there are short term shares,
        // otherwise to the long term basis
        if (totalShortTermShares != 0L) {
            shortTermBasis += salesFee
        } else {
            longTermBasis += salesFee
        }
        return CapitalGainResult(
            basis, shortTermBasis, longTermBasis, totalShortTermShares, totalLongTermShares,
            -1, -1, null
        )
    }

    @JvmStatic
    fun getCostPerShareValue(sec: Account, shares: Long, cost: Long): Double {
        val secCurr = sec.currencyType
        val investCurr = sec.parentAccount!!.currencyType
        val totalSharesD = secCurr.getDoubleValue(shares)
        val totalCostD = investCurr.getDoubleValue(cost)
        // Zero shares report 0.0 instead of dividing. Otherwise, for example, 150.00 over 10
        // shares gives 15.0.
        return if (totalSharesD == 0.0) {
            // no shares, so report a zero cost per share
            0.0
        } else totalCostD / totalSharesD
    }


    // computes the cost basis for the given account, as of the given transaction, assuming that
    // the investment account does *not* use average cost
    private fun getLotBasedCost(sec: Account, sellTxn: SplitTxn?): Double {
        // An invalid lot history yields a per-share cost of 0.0 rather than a partial figure.
        if (!isCostBasisValid(sec)) {
            // if the cost basis is invalid, report a cost basis of zero.  We cannot display an accurate
            // and reasonable value
            return 0.0
        }
        // A given sale is priced only from its own tag, ignoring the rest of the history.
        if (sellTxn != null) {
            return getCostOfLotBasedSale(sec, sellTxn)
        }
        val investCurr = sec.parentAccount!!.currencyType
        val secCurr = sec.currencyType
        // get all the transactions
        val tSet = sec.book.transactionSet
        val txnSet = tSet.getTransactionsForAccount(sec)
        AccountUtil.sortTransactions(txnSet, 0)
        var totalCost = 0L
        var totalShares = 0L
        val size = txnSet.size
        for (i in 0 until size) {
            val txn = txnSet.getTxn(i)
            if (txn is SplitTxn) {
                val split = txn
                // compute the shares being purchased / sold for this txn (all sales are negative)
                val sharesPurchased = secCurr.adjustValueForSplitsInt(split.dateInt, split.value)
                if (sharesPurchased >= 0) {
                    // this is a regular purchase transaction.  The share cost for this is simply the parent cost, which
                    // needs to be adjusted for any splits
                    val shareValue = investCurr.adjustValueForSplitsInt(split.dateInt, -split.parentAmount)
                    // for a purchase, we simply add to the total cost / shares the cost for this transaction
                    totalShares += sharesPurchased
                    totalCost += shareValue
                    // the commission for this txn is always part of the cost
                    val commission = TxnUtil.getCommissionPart(split.parentTxn)
                    if (commission != null) {
                        totalCost += investCurr.adjustValueForSplitsInt(
                            split.dateInt,
                            -commission.parentAmount
                        )
                    }
                } else {
                    // we have sold shares: increment total sales revenue and subtract sold shares count
                    // split out the buy transactions / shares here.  If this is a legit sell, we should know all of the buys
                    // that contributed to it
                    val buyTable = TxnUtil.parseCostBasisTag(split)
                    if (buyTable != null) {
                        val e = buyTable.keys()
                        while (e.hasMoreElements()) {
                            val txnID = e.nextElement() as String
                            // try to retrieve the transaction
                            val txn = TxnUtil.getTxnByID(tSet, txnID) as? SplitTxn ?: continue
                            val buySplit = txn
                            val buyTotal = -investCurr.adjustValueForSplitsInt(
                                buySplit.dateInt,
                                buySplit.parentAmount,
                                split.dateInt
                            )
                            val availableShares = secCurr.adjustValueForSplitsInt(
                                buySplit.dateInt,
                                buySplit.value,
                                split.dateInt
                            )
                            // ok, figure out how many shares came from this buy
                            // from them we'll compute a percent of the total purchase price
                            val boughtShares = (buyTable[txnID]!! as Number).toLong()
                            // This is the fraction of the buy consumed by the sale. Example: a buy
                            // of 100 shares for 2000 plus a 10 fee, with 25 shares tagged, gives
                            // 0.25. Cost drops by 500, and the fee share is Math.round(2.5) = 3.
                            val perShareBought = boughtShares.toDouble() / availableShares
                            val allocCost = Math.round(perShareBought
                                    * investCurr.adjustValueForSplitsInt(split.dateInt, buyTotal))
                            // from that, we can compute the total cost for those shares
                            totalCost -= allocCost
                            totalShares -= secCurr.adjustValueForSplitsInt(split.dateInt, boughtShares)
                            // now subtract off that share portion towards the fee...
                            val buyFeeSplit = TxnUtil.getCommissionPart(buySplit.parentTxn)
                            var fee = 0L
                            if (buyFeeSplit != null) {
                                fee = Math.round(
                                    perShareBought * investCurr.adjustValueForSplitsInt(
                                        buyFeeSplit.dateInt,
                                        -buyFeeSplit.parentAmount
                                    )
                                )
                            }
                            totalCost -= fee
                        }
                    }
                }
            }
        }
        // Buys add positive cost and shares. Tagged sales subtract the allocated cost and fee of
        // the lots they drew from, so the result is the per-share cost of the shares still held.
        return getCostPerShareValue(sec, totalShares, totalCost)
    }

    /**
     * Returns the cost basis for the given sale transaction.  This must be defined as a lot-based sale.
     */
    private fun getCostOfLotBasedSale(sec: Account, sellTxn: SplitTxn): Double {
        val secCurr = sec.currencyType
        val investCurr = sec.parentAccount!!.currencyType
        val tSet = sec.book.transactionSet
        // computed values, as we cycle through them
        var totalCost = 0L
        var totalShares = 0L
        // split out the buy transactions / shares here.  If this is a legit sell, we should know all of the buys
        // that contributed to it
        val buyTable = TxnUtil.parseCostBasisTag(sellTxn)
        if (buyTable != null) {
            val e = buyTable.keys()
            while (e.hasMoreElements()) {
                val txnID = e.nextElement() as String
                // try to retrieve the transaction
                val txn = TxnUtil.getTxnByID(tSet, txnID) as? SplitTxn ?: continue
                val buySplit = txn
                val buyTotal = -investCurr.adjustValueForSplitsInt(
                    buySplit.dateInt,
                    buySplit.parentAmount,
                    sellTxn.dateInt
                )
                val availableShares = secCurr.adjustValueForSplitsInt(buySplit.dateInt, buySplit.value, sellTxn.dateInt)
                // ok, figure out how many shares came from this buy
                // from them we'll compute a percent of the total purchase price
                var boughtShares = (buyTable[txnID]!! as Number).toLong()
                // The tagged share count is adjusted to the sale date before the ratio, so it is
                // in the same units as availableShares.
                boughtShares = secCurr.adjustValueForSplitsInt(sellTxn.dateInt, boughtShares)
                val perShareBought = boughtShares.toDouble() / availableShares
                val allocCost = Math.round(
                    perShareBought * investCurr.adjustValueForSplitsInt(
                        sellTxn.dateInt,
                        buyTotal
                    )
                )
                // from that, we can compute the total cost for those shares
                totalCost -= allocCost
                totalShares -= boughtShares
                // now subtract off that share portion towards the fee...
                val buyFeeSplit = TxnUtil.getCommissionPart(buySplit.parentTxn)
                var fee = 0L
                if (buyFeeSplit != null) {
                    fee = Math.round(
                        perShareBought * investCurr.adjustValueForSplitsInt(
                            buyFeeSplit.dateInt,
                            -buyFeeSplit.parentAmount
                        )
                    )
                }
                totalCost -= fee
            }
        }
        return getCostPerShareValue(sec, totalShares, totalCost)
    }

    @JvmStatic
    fun isCostBasisValid(sec: Account): Boolean {

        // Average cost accounts have no lots to check and always report valid.
        if (sec.usesAverageCost) {
            // we cannot perform this validation
            return true
        }

        val curr = sec.currencyType

        val buySet = TxnSet()
        val sellSet = TxnSet()
        // we managed buys and sells on a per share basis
        // we'll apply all buys/sells, and if the value is negative at the end, we know we have an invalid
        // cost basis
        val buyList = Hashtable<String, Long>()
        val tSet = sec.book.transactionSet
        val txnSet = tSet.getTransactionsForAccount(sec)
        var absTxn: AbstractTxn? = null
        var split: SplitTxn? = null
        val size = txnSet.size
        for (i in 0 until size) {
            val txn = txnSet.getTxn(i)
            if (txn == null) {
                continue
            }
            absTxn = txn
            val type = absTxn.parentTxn.investTxnType
            if (type == InvestTxnType.BUY || type == InvestTxnType.SELL || type == InvestTxnType.BUY_XFER || type == InvestTxnType.SELL_XFER) {
                val securityPart = TxnUtil.getSecurityPart(absTxn.parentTxn)
                if (securityPart != null) {
                    split = securityPart
                    // A negative parent amount marks a buy and a positive one a sale. A zero
                    // amount is left out of both sets.
                    if (split.parentAmount < 0) {
                        // this is a buy
                        buySet.addTxn(split)
                    } else if (split.parentAmount > 0) {
                        // this is a SELL
                        sellSet.addTxn(split)
                    }
                }
            } else if (type == InvestTxnType.DIVIDEND || type == InvestTxnType.DIVIDEND_REINVEST) {
                // add options, which are generally represented as income transactions
                val securityPart = TxnUtil.getSecurityPart(absTxn.parentTxn)
                if (securityPart != null) {
                    split = securityPart
                    // Reinvested dividends with a negative parent amount are treated as buys, so
                    // sale tags may draw from them.
                    if (split.parentAmount < 0) {
                        // this is a buy
                        buySet.addTxn(split)
                    }
                    // do not mangage negative values, as this is somewhat of an undefined quantity
                }
            }
        }
        // add up the total sold per- lot for this security account
        val size1 = sellSet.size
        for (j in 0 until size1) {
            val `val` = sellSet.getTxn(j)
            val stxn = `val` as SplitTxn
            val shares = abs(stxn.value)
            // A sale whose absolute share value disagrees with TxnUtil.getNumShares makes the
            // whole basis invalid.
            if (shares != TxnUtil.getNumShares(stxn)) {
                return false
            }
            // grab the cost basis tag, it provides guidance on where the shares came from
            val buyTable = TxnUtil.parseCostBasisTag(stxn)
                ?: // invalid sale txn if there is no cost basis tag
                return false
            val e = buyTable.keys()
            while (e.hasMoreElements()) {
                val txnID = e.nextElement() as String
                // keep track of all the sales that are originating w/ each buy
                // note: adjust for any splits/forks that happened in between
                if (buyList.containsKey(txnID)) {
                    val oldValue = buyList[txnID]!! as Number
                    val plusValue = buyTable[txnID]!! as Number
                    // sale split/fork trumps the buy
                    var curVal = oldValue.toLong()
                    // Counts taken from one buy by several sales are summed after each is adjusted
                    // to its own sale date.
                    curVal += curr.adjustValueForSplitsInt(stxn.dateInt, plusValue.toLong())
                    buyList[txnID] = curVal
                } else {
                    buyList.put(txnID, curr.adjustValueForSplitsInt(stxn.dateInt, (buyTable[txnID]!! as Number).toLong()))
                }
            }
        }
        // go through each of the buys, subtract the sell portion
        val it = buyList.keys
        for (txnID in it) {
            // try to retrieve the transaction
            val `val` = TxnUtil.getTxnByID(buySet, txnID)
            // A tag naming a buy that is not among this account's buys makes the basis invalid.
            val txn = `val` ?: return false
            // txn split/fork, if this happened between the buy and sale, then this portion of the sale trumps the buy
            val numShares = buyList[txnID]!! as Long
            val buyShares = curr.adjustValueForSplitsInt(txn.dateInt, txn.value)
            // The shares drawn from a buy across all sales may not exceed the buy's split-adjusted
            // share count.
            if (buyShares < numShares) {
                return false
            }
        }
        return true
    }

    // get a text description of the shares owned as of the provided date
    @JvmStatic
    fun getSecurityBalanceInfo(secAccount: Account, shares: Long, asofDate: Int, baseCurrency: CurrencyType?, decimal: Char): String {
        val builder = StringBuilder("[ ")
        // show the stock balance as of a given date
        builder.append(secAccount.currencyType.formatFancy(shares, decimal))
        builder.append(" @ ")
        // baseCurrency must be non-null.
        val stockPrice = CurrencyUtil.getUserRate(secAccount.currencyType, baseCurrency!!, asofDate)
        builder.append(StringUtils.formatShortRate(stockPrice, decimal))
        builder.append(" ]")
        return builder.toString()
    }

    /**
     * Generates an investment security txn as of the given date.  This txn represents a sale of the submitted
     * number of shares at the equivalent amount in the investment account's base currency.  The purpose
     * of this txn is to generate the correct capital gain info as of a specific date.
     * @param  secAcct   The security investment account.
     * @param  shares    The number of shares to assign to the txn.
     * @param  asofDate  The date to assign to the txn.
     * @return the investment txn -- note that it has not been added to the database or any ledger.
     */
    @JvmStatic
    fun generateUnrealizedSaleTxn(secAcct: Account, shares: Long, asofDate: Int): SplitTxn {
        return generateUnrealizedSaleTxn(secAcct, shares, null, asofDate)
    }

    /**
     * Generates an investment security txn as of the given date.  This txn represents a sale of the submitted
     * number of shares at the equivalent amount in the investment account's base currency.  The purpose
     * of this txn is to generate the correct capital gain info as of a specific date.
     * @param  secAcct   The security investment account.
     * @param  lotsRemaining   A list of available shares from different buys -- should be submitted only for non-avg cost cases
     * @param  asofDate  The date to assign to the txn.
     * @return the investment txn -- note that it has not been added to the database or any ledger.
     */
    @JvmStatic
    fun generateUnrealizedSaleTxn(
        secAcct: Account,
        lotsRemaining: Hashtable<String, AvailableSharesTracker>,
        asofDate: Int
    ): SplitTxn {
        // The sale covers the sum of the available shares in every lot.
        var shares = 0L
        val e = lotsRemaining.elements()
        while (e.hasMoreElements()) {
            shares += e.nextElement().availableShares
        }

        return generateUnrealizedSaleTxn(secAcct, shares, lotsRemaining, asofDate)
    }

    private fun generateUnrealizedSaleTxn(
        secAcct: Account,
        shares: Long,
        lotsRemaining: Hashtable<String, AvailableSharesTracker>?,
        asofDate: Int
    ): SplitTxn {
        val account = secAcct.parentAccount!!
        val ptxn = ParentTxn.makeParentTxn(
            secAcct.book, asofDate, asofDate,
            DateUtil.getUniqueCurrentTimeMillis(), "", account, UNREALIZED_MARKER, "",
            -1L, 40.toByte()
        )
        val txnType = InvestTxnType.SELL
        // With a zero fee, the proceeds equal the market value of the shares at the as-of date's
        // rate.
        val amount = CurrencyTable.convertValue(shares, secAcct.currencyType, account.currencyType, asofDate)
        val price = CurrencyUtil.getRawRate(secAcct.currencyType, account.currencyType, asofDate)
        // generate the actual txn
        val fields = InvestFields()
        fields.setFieldStatus(txnType, ptxn)
        fields.date = asofDate
        fields.taxDate = asofDate
        fields.security = secAcct
        fields.status = AbstractTxn.ClearedStatus.UNRECONCILED
        fields.payee = UNREALIZED_MARKER
        fields.shares = shares
        fields.price = price
        fields.fee = 0L
        fields.amount = amount
        fields.feeAcct = null
        fields.category = null
        fields.xfrAcct = null
        fields.storeFields(ptxn)
        val result = TxnUtil.getSecurityPart(ptxn)!!
        // compute our tag value and apply it to the txn
        if (lotsRemaining != null) {
            // The tag is one "id:shares;" entry per lot, e.g. "a:100;b:50;". Hashtable iteration
            // order is unspecified, so the entry order can vary between runs.
            val sb = StringBuilder()
            for ((txnID, tracker) in lotsRemaining) {
                sb.append(txnID)
                sb.append(":")
                sb.append(tracker.availableShares)
                sb.append(";")
            }
            result.setParameter("cost_basis", sb.toString())
        }
        return result
    }

    /**
     * Returns a hashtable that stores the available unsold shares for each security purchase in the given
     * account.
     */
    @JvmStatic
    fun getRemainingLots(book: AccountBook, secAcct: Account, unrealizedAsOfDate: Int): Hashtable<String, AvailableSharesTracker>? {
        // if average cost -- do not process this
        if (secAcct.usesAverageCost) {
            // Average cost returns null, whereas an account with no transactions returns an empty
            // table.
            return null
        }
        val result = Hashtable<String, AvailableSharesTracker>()
        val acctTxns = book.transactionSet.getTransactionsForAccount(secAcct)
        if (acctTxns.size == 0) {
            return result
        }
        AccountUtil.sortTransactions(acctTxns, 7)
        val secCurr = secAcct.currencyType
        val size = acctTxns.size
        for (index in 0 until size) {
            val txn = acctTxns.getTxnAt(index)
            // The sort lets the loop stop at the first transaction after the as-of date.
            if (txn.dateInt > unrealizedAsOfDate) {
                break
            }
            if (txn is SplitTxn) {
                processLotBasedTxn(acctTxns, txn, secCurr, unrealizedAsOfDate, result)
            }
        }
        // ok, do a final catch-up date value so that the table maintains a roughly sorted order
        // this is for the special corner case where a buy took place at a later date but its result was rolled
        // out earlier....
        for (lot in result.values) {
            lot.updateDate(secCurr, unrealizedAsOfDate)
        }
        return result
    }

    @JvmStatic
    fun processLotBasedTxn(
        acctTxns: TxnSet?,
        split: SplitTxn,
        secCurr: CurrencyType?,
        unrealizedAsOfDate: Int,
        result: Hashtable<String, AvailableSharesTracker>
    ) {
        // ok, b/c of forking and splitting, new shares are created and old shares are removed.  This function
        // will keep track of available share lots as they are created, and remove as they are sold.  We have to
        // account for multiple splits/forks as we go through these txns, forward in time.
        val sharesPurchased = split.value // note the txn value will be negative for sales...
        if (sharesPurchased >= 0) {
            // this is a buy, add to our buy table
            val key = split.uuid
            var shares = result[key]
            if (shares == null) {
                shares = AvailableSharesTracker(split.dateInt, sharesPurchased)
            } else {
                // A buy whose uuid is already tracked is passed to allot with the negated share
                // count, the opposite sign to the sale path.
                shares.allot(-sharesPurchased)
            }
            result[key] = shares
        } else {
            // this is a sell
            // split out the buy transactions / shares here.  If this is a legit sell, we should know all of the buys
            // that contributed to it
            val buyTable = TxnUtil.parseCostBasisTag(split) ?: return
            for (txnID in buyTable.keys) {
                // for any keys that match, we remove that value from the remaining lots
                val boughtShares = (buyTable[txnID]!! as Number).toLong()
                var shares = result[txnID]
                if (shares == null) {
                    // ok, the buy was somehow missed.  this may happen if an account was imported and
                    // did not include a buy...
                    shares = AvailableSharesTracker(split.dateInt, boughtShares)
                } else {
                    // The tracker is moved to the sale's date before the sold count is applied.
                    shares.updateDate(secCurr!!, split.dateInt)
                    shares.allot(boughtShares)
                }
                result[txnID] = shares
            }
        }
    }

    @JvmStatic
    fun isUserCashFlow(txnType: InvestTxnType): Boolean {
        // Reinvested dividends and bank transactions are not cash the user moved in or out.
        return InvestTxnType.DIVIDEND_REINVEST != txnType && InvestTxnType.BANK != txnType
    }

    @JvmStatic
    fun isInvestmentIncome(txnType: InvestTxnType): Boolean {
        return InvestTxnType.DIVIDEND == txnType || InvestTxnType.DIVIDEND_REINVEST == txnType ||
                InvestTxnType.DIVIDENDXFR == txnType || InvestTxnType.MISCINC == txnType || InvestTxnType.MISCEXP == txnType
    }

    @JvmStatic
    fun isSaleTransaction(txnType: InvestTxnType): Boolean {
        // Short sales count as sales.
        return InvestTxnType.SELL == txnType || InvestTxnType.SELL_XFER == txnType ||
                InvestTxnType.SHORT == txnType
    }

}
