package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil

/**
 * Utility class for calculating the cost basis for a security
 */
class CostCalculation @JvmOverloads constructor(private val secAccount: Account, private val asOfDate: Int = DateUtil.getStrippedDateInt()) {
    /**
     * The !! throws if the security account has no parent account; cost amounts are kept in that
     * parent's currency.
     */
    private val investCurr = secAccount.getParentAccount()!!.getCurrencyType()
    internal val secCurr = secAccount.getCurrencyType()
    private val positions: MutableList<Position> = ArrayList<Position>()
    /**
     * This is one year before today, not before asOfDate. calculateGains uses it only for the
     * starting position, whose date is 0.
     */
    private val longTermCutoffDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), -1, 0, 0)
    /**
     * Keyed by the parent transaction's UUID. A later transaction with the same parent UUID
     * replaces the earlier entry.
     */
    internal val positionsByID: MutableMap<String?, Position> = HashMap<String?, Position>()

    init {
        // start with an empty position so every transaction has a predecessor
        positions.add(Position())
        val txns = secAccount.getBook().getTransactionSet().getTransactionsForAccount(secAccount)
        // Each Position builds on the one added just before it, so this order fixes every running
        // total and every allocation.
        txns.sortWithComparator(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR)
        for (secTxn in txns) {
            addTxn(secTxn)
        }
        if (secAccount.getUsesAverageCost()) {
            allocateAverageCostSales()
        } else {
            allocateLots()
        }
    }

    /**
     * The list is never empty, because init first adds a starting Position.
     */
    private val currentPosition: Position
        get() = positions[positions.size - 1]

    private fun addTxn(txn: AbstractTxn) {
        val pos = currentPosition
        val newPos = Position(txn, pos)
        if (DEBUG_COST) System.err.println("adding position: $pos")
        positions.add(newPos)
        positionsByID.put(txn.getParentTxn().getUUID(), newPos)
    }

    private fun allocateAverageCostSales() {
        var buyIdx = 0
        var sellIdx = 0
        val numPositions = positions.size
        // buyIdx never moves backwards. Each buy is drained before the next one is used, across
        // all later sells.
        while (sellIdx < numPositions && buyIdx < numPositions) {
            // buy sure that we have already encountered all buys for our sells
            if (buyIdx > sellIdx) {
                System.err.println("Info: buy transactions overran sells; going short")
            }
            // get the current sell
            val sell = positions[sellIdx]

            // skip buys, or sells which have been completely accounted for
            if (sell.sharesAdded >= 0) {
                sellIdx++
                continue  // only interested in sells
            }

            if (sell.unallottedSharesAdded >= 0) {
                sellIdx++
                continue  // already completely allotted
            }

            // ok, we have a sell; start parcelling out buys from all preceding lines
            while (buyIdx < numPositions) {
                if (sell.unallottedSharesAdded >= 0) break  // we've allocated all shares on this sell
                val buy = positions[buyIdx]
                // skip sells
                if (buy.sharesAdded < 0) { // only interested in buys
                    ++buyIdx
                    continue
                }

                // we now have a buy which needs to be allocated to this sell,
                // if it isn't completely allocated yet
                // ...but first, we need to account for any splits which might occur between the two
                // transactions.
                val unallottedSellShares: Long = secCurr.unadjustValueForSplitsInt(
                    sell.date, -sell.unallottedSharesAdded, buy.date
                )
                var sharesFromBuy: Long = Math.min(unallottedSellShares, buy.unallottedSharesAdded)
                var sharesFromBuyAdjusted: Long =
                    secCurr.adjustValueForSplitsInt(buy.date, sharesFromBuy, sell.date)

                // if splits reduce a nonzero number of shares to zero, count it as the smallest unit
                if (sharesFromBuyAdjusted == 0L && sharesFromBuy != 0L) {
                    sharesFromBuyAdjusted = if (sharesFromBuy < 0) -1 else 1
                }

                // Zero here means the buy was already used up. Nothing is recorded, and line 101
                // then moves past it.
                if (sharesFromBuy != 0L) {
                    // take the adjusted value which can be directly compared to the sell value, but store
                    // the unadjusted value in the Allocation object.  This unadjusted value can be
                    // compared to sellPosition.
                    sell.unallottedSharesAdded += sharesFromBuyAdjusted
                    buy.unallottedSharesAdded -= sharesFromBuy
                    // The sell records the count in its own share units, and the buy records it in
                    // the buy date's units.
                    sell.buys.add(Allocation(sharesFromBuyAdjusted, buy))
                    buy.sells.add(Allocation(sharesFromBuy, sell))
                }

                // A buy that is only partly used stays at buyIdx for the next sell.
                if (buy.unallottedSharesAdded == 0L) ++buyIdx

            }
        }

        if (DEBUG_COST) {
            System.err.println("-------------------------\npositions and allotments for $secAccount:")
            for (pos in positions) {
                System.err.println("  $pos")
            }
            System.err.println("-------------------------")
        }

        // init is done; all data is stored in our positions and allocation tables
    }

    /**
     * Apply lot-based allocation of sales to purchases
     */
    private fun allocateLots() {
        val fields = InvestFields()

        // Buys pass this filter too; only a transaction with a cost-basis tag gets allocations.
        positions.filter { it.sharesAdded != 0L }.forEach { sellPosition ->
            val txn = sellPosition.txn ?: return@forEach
            val sellTxn = txn
            fields.setFieldStatus(sellTxn.getParentTxn())
            val buyTable: MutableMap<String?, Long>? = TxnUtil.parseCostBasisTag(if (sellTxn is SplitTxn) sellTxn else null)
            if (buyTable == null) return@forEach
            buyTable.keys.forEach { buyID ->
                val boughtPos = positionsByID[buyID] ?: return@forEach
                val boughtShares = buyTable[buyID]!!
                val boughtSharesAdjusted = secCurr.adjustValueForSplitsInt(
                    boughtPos.date, boughtShares, sellPosition.date
                )

                // add the buy with 'adjusted' # shares to the sell position & register
                sellPosition.buys.add(Allocation(boughtSharesAdjusted, boughtPos))
                // The sell is credited in split-adjusted shares, while the buy is debited in its
                // own unadjusted units.
                sellPosition.unallottedSharesAdded += boughtSharesAdjusted
                boughtPos.sells.add(Allocation(boughtShares, sellPosition))
                boughtPos.unallottedSharesAdded -= boughtShares
            }
        }

        if (DEBUG_COST) {
            System.err.println("-------------------------\npositions and allotments for $secAccount:")
            for (pos in positions) {
                System.err.println("  $pos")
            }
            System.err.println("-------------------------")
        }

        // init is done; all data is stored in our positions and allocation tables
    }


    /**
     * @param asOfTxn transaction for which we wish to determine cost-basis.  this is considered to be part of cost
     * basis, thus if the cost-basis included delivery costs beyond per-share (ie. commission),
     * they'll show up here.
     * @return cost-basis per share for the security at the point of this particular transaction
     */
    fun getBasisPrice(asOfTxn: AbstractTxn?): Double {
        // A null transaction means the latest position.
        if (asOfTxn == null) return currentPosition.basisPrice

        for (pos in positions) {
            if (pos.txn == null) continue
            // Lookup is by identity, so an equal but different transaction object falls through to
            // the latest position.
            if (pos.txn === asOfTxn) return pos.basisPrice
        }

        System.err.println(
            "unable to find position for txn $asOfTxn; returning cost basis as of last position"
        )
        return currentPosition.basisPrice
    }

    fun getGainInfo(saleTxn: AbstractTxn?): CapitalGainResult {
        if (saleTxn == null) {
            return calculateGains(currentPosition)
        }

        for (pos in positions) {
            if (pos.txn == null) continue

            if (pos.txn === saleTxn) {
                return calculateGains(pos)
            }
        }
        System.err.println(
            "unable to find position for txn $saleTxn; returning gain at last position"
        )
        return calculateGains(currentPosition)
    }

    private fun calculateGains(pos: Position): CapitalGainResult {
        var messageKey: String? = null
        // sharesOwned <= sharesAdded holds exactly when the shares held before this sale were zero
        // or fewer. For example, holding 0 and selling 10 gives owned -10 <= added -10.
        if (pos.sharesAdded < 0 && pos.sharesOwned <= pos.sharesAdded) {
            messageKey = "sell_short"
        }

        // determine long vs. short term gains
        val ltDate = if (pos.date <= 0) longTermCutoffDate.toLong()
        else DateUtil.incrementDate(pos.date, -1, 0, 0).toLong()

        // count the number of short-term sales
        var longTermSharesSold = -pos.sharesAdded
        var shortTermSalesSold = 0L
        for (buy in pos.buys) {
            if (buy.allocatedPosition.date >= ltDate) {
                shortTermSalesSold += buy.sharesAllocated
                longTermSharesSold -= buy.sharesAllocated
            }
        }

        // The denominator equals -sharesAdded. For example, selling 100 shares with 30 allocated
        // to recent buys gives 0.7.
        val longProportion =
            if (pos.sharesAdded == 0L) 0.0
            else longTermSharesSold.toDouble() / (longTermSharesSold + shortTermSalesSold)
        val posIdx = positions.indexOf(pos)
        // The cost basis uses the position before this sale. indexOf gives -1 for an unknown
        // position, and that case falls back to positions[0].
        val previousPosition = if (posIdx > 0) positions[posIdx - 1] else positions[0]
        // For example, 10 shares sold at a prior basis price of 25.0 give 250.00 in the investment
        // currency, plus the fee.
        val costBasis = (investCurr.getLongValue(
            secCurr.getDoubleValue(-pos.sharesAdded) * previousPosition.basisPrice
        ) +
            pos.fee)
        val longCostBasis = Math.round(costBasis * longProportion)
        // Short-term gets the remainder, so the two parts always add up exactly to costBasis
        // despite rounding.
        val shortCostBasis = costBasis - longCostBasis
        // The shares held before the sale are split by the same long-term proportion.
        val longTermAvailShares = Math.round(previousPosition.sharesOwned * longProportion)
        val shortTermAvailShares = previousPosition.sharesOwned - longTermAvailShares
        val result = CapitalGainResult(
            costBasis, shortCostBasis, longCostBasis,
            shortTermSalesSold, longTermSharesSold,
            shortTermAvailShares, longTermAvailShares,
            messageKey
        )
        if (DEBUG_COST) System.err.println("calculated gain from position $pos\nprevious position:$previousPosition\n-->$result")
        return result
    }

    internal inner class Position @JvmOverloads constructor(val txn: AbstractTxn? = null, previousPosition: Position? = null) {
        val sharesOwned: Long
        val sharesAdded: Long
        val runningCost: Long
        val costBasis: Long
        val fee: Long
        val date: Int

        /** Shares of this position not yet allocated to an opposing buy or sell */
        var unallottedSharesAdded: Long
        var buys: MutableList<Allocation> = ArrayList<Allocation>()
        var sells: MutableList<Allocation> = ArrayList<Allocation>()

        init {
            // The starting position has date 0 and is treated as a bank transaction, so it adds no
            // shares or cost.
            this.date = if (txn != null) txn.getDateInt() else 0
            val fields = InvestFields()
            if (txn != null) {
                fields.setFieldStatus(txn.getParentTxn())
            } else {
                fields.txnType = InvestTxnType.BANK
            }
            var txnCostBasis: Long = 0
            var txnShares: Long = 0
            var txnFee: Long = 0
            var txnRunningCost = if (previousPosition != null) previousPosition.runningCost else 0
            when (fields.txnType) {
                InvestTxnType.BUY, InvestTxnType.BUY_XFER, InvestTxnType.COVER, InvestTxnType.DIVIDEND_REINVEST -> {
                    txnShares = fields.shares
                    val buyCost = Math.round(txnShares / fields.price)
                    txnCostBasis = if (buyCost == 0L) fields.amount else buyCost + fields.fee
                    txnFee = fields.fee
                }

                InvestTxnType.SELL, InvestTxnType.SELL_XFER, InvestTxnType.SHORT -> {
                    txnShares = -fields.shares
                    // fields.price is the split's rate, shares per unit of money, so the
                    // transaction's own price per share is its inverse.
                    var runningAvgPrice = if (fields.price == 0.0) 0.0 else 1.0 / fields.price
                    var sharesSold = txnShares
                    // This is the average cost per share held before the sale, in shares as of
                    // asOfDate like sharesOwned, so the sold shares are restated the same way. The
                    // transaction's own price is used only when no shares were held.
                    if (previousPosition != null && previousPosition.sharesOwned != 0L) {
                        runningAvgPrice = txnRunningCost.toDouble() / previousPosition.sharesOwned
                        sharesSold = secCurr.adjustValueForSplitsInt(date, txnShares, asOfDate)
                    }
                    val sellCost = Math.round(sharesSold * runningAvgPrice)
                    // If the average gives zero, the sell's cost falls back to its amount plus
                    // fee, negated.
                    txnCostBasis = if (sellCost == 0L) -fields.amount - fields.fee else sellCost
                    txnFee = fields.fee
                }

                InvestTxnType.MISCINC -> {
                    txnFee = fields.fee
                    txnCostBasis = fields.fee
                }

                InvestTxnType.MISCEXP -> {
                    txnFee = fields.fee
                    txnCostBasis = fields.fee
                }
                else -> {}
            }

            // Shares are restated in units as of asOfDate, so sharesOwned can be summed across
            // positions that straddle splits.
            txnShares = secCurr.adjustValueForSplitsInt(date, txnShares, asOfDate)
            fee = txnFee
            sharesAdded = txnShares
            costBasis = txnCostBasis
            // A sell's costBasis is negative, so it lowers the running cost.
            runningCost = txnRunningCost + txnCostBasis
            unallottedSharesAdded = sharesAdded
            sharesOwned = sharesAdded + (if (previousPosition != null) previousPosition.sharesOwned else 0)
        }

        override fun toString(): String {
            val isBuy = sharesAdded > 0
            val sb = StringBuilder()
            sb.append(date)
            sb.append("\t").append(if (isBuy) "buy:" else "sell:").append(
                secCurr.formatSemiFancy(Math.abs(sharesAdded), '.')
            )
            sb.append("\tfee:").append(
                investCurr.formatSemiFancy(fee, '.')
            )
            sb.append("\tcostBasis:").append(investCurr.formatSemiFancy(costBasis, '.'))
            sb.append("\ttotcost:").append(investCurr.formatSemiFancy(runningCost, '.'))
            if (sharesAdded != 0L) {
                sb.append("\tprice:").append(investCurr.getDoubleValue(costBasis) / secCurr.getDoubleValue(sharesAdded))
            }
            sb.append("\ttotshrs:").append(
                secCurr.formatSemiFancy(sharesOwned, '.')
            )

            if (buys.size > 0) {
                sb.append("\n  buys:\n")
                for (all in buys) {
                    sb.append("    ").append(all).append('\n')
                }
            }

            if (sells.size > 0) {
                sb.append("\n  sells:\n")
                for (all in sells) {
                    sb.append("    ").append(all).append('\n')
                }
            }

            val s = sb.toString()
            return s
        }

        fun price(net: Boolean): Double {
            val shrsAdded = secCurr.getDoubleValue(Math.abs(sharesAdded))
            // With net set, the fee is added to the cost before dividing by shares.
            val txnFee = if (net) fee else 0
            return if (shrsAdded == 0.0) 0.0
            else investCurr.getDoubleValue(Math.abs(costBasis + txnFee)) / shrsAdded
        }

        val basisPrice: Double
            /**
             * @return the cost basis per share for this position (multiply by number of shares for the aggregate cost)
             */
            get() {
                val shares = sharesOwned
                // A position with no shares reports a basis price of 0 rather than dividing by
                // zero.
                return if (shares == 0L) 0.0
                else investCurr.getDoubleValue(runningCost) / secCurr.getDoubleValue(shares)
            }
    }

    internal inner class Allocation(var sharesAllocated: Long, var allocatedPosition: Position) {
        override fun toString(): String {
            return allocatedPosition.date.toString() + " " +
                secCurr.format(sharesAllocated, '.') + " shrs x " + allocatedPosition.price(true) + " = " +
                secCurr.getDoubleValue(sharesAllocated) * allocatedPosition.price(true)
        }
    }

    companion object {
        /** True to enable debugging  */
        var DEBUG_COST: Boolean = false
    }
}
