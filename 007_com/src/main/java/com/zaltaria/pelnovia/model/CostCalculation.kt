package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil
import java.util.Hashtable
import kotlin.math.abs
import kotlin.math.min

/**
 * A helper class to assist in the calculation of Cost Basis (for calculating gain/loss on sale amounts)
 * based on the transactions passed in, using the LOT CONTROL or AVERAGE COST method.<br>
 * The object is created at a point in time, and the methods assume the transactions are from that point in time (or before).
 */
class CostCalculation @JvmOverloads constructor(
    val secAccount: Account,
    asOfDate: Int? = null,
    preparedTxns: TxnSet? = null,
    obtainCurrentBalanceToo: Boolean = false,
    val unRealizedSaleTxn: SplitTxn? = null,
    /**
     * when true, positions use the txns' tax dates (for holding periods), and sales may be
     * selected by tax date in [getSaleGainsForDateRange] and [getListGainsForDateRange].
     */
    val useTaxDate: Boolean = false
) {
    /** the first position is an empty starting position (no txn) */
    val positions: MutableList<Position> = ArrayList<Position>()

    /**
     * Keyed by the txn UUID of every position except the starting one. This is how lot match tags
     * resolve to positions. Only txns on or before the asof date are present.
     */
    val positionsByBuyID: MutableMap<String, Position> = HashMap<String, Position>()

    val investCurr: CurrencyType

    /**
     * Share quantities are in this currency's units, and split adjustments go through it.
     */
    val secCurr: CurrencyType
    /**
     * Selects average cost allocation or lot control allocation after the positions are built.
     */
    val usesAverageCost: Boolean

    /** The date this cost calculation was operating "as of"  */
    var asOfDate: Int? = asOfDate
        private set

    /**
     * Compares the derived asof date with the date captured when construction started.
     */
    val isAsOfToday: Boolean
    /**
     * Used by calculateGainsForPos when a sell has no positive txn or tax date.
     */
    val longTermCutoffDate: Int

    /** the sells that are not properly lot matched to buys, or null if there are none */
    var unmatchedSellTxns: List<SplitTxn>? = null
        get() = field?.takeIf { it.isNotEmpty() }
        private set

    /** the cost calculation for the current, live security position  */
    var currentBalanceCostCalculation: CostCalculation? = null
        /**
         * Null unless obtainCurrentBalanceToo was requested.
         */
        private set

    /** The transactions processed by this set  */
    var txns: TxnSet
        /**
         * After init, sorted newest first, with any synthetic sale at index 0.
         */
        private set


    init {
        // The nested current-balance calculation is handed these same txns. A synthetic sale
        // inserted into them would otherwise be carried into it.
        require(!(obtainCurrentBalanceToo && unRealizedSaleTxn != null)) { "Cannot obtainCurrentBalanceToo when using unRealizedSaleTxn" }

        // Captured once, so isAsOfToday and the future-date check compare against the same day.
        val today: Int = DateUtil.getStrippedDateInt()
        // An implausibly early asof date is discarded, and the asof date is then derived from the
        // txns.
        if (asOfDate != null && asOfDate < 19000000) { // sanity check
            this.asOfDate = null
        }

        // The long-term cutoff is one year before the given asof date, or before today when there
        // is none.
        val d: Int = this.asOfDate ?: DateUtil.getStrippedDateInt()
        this.longTermCutoffDate = DateUtil.incrementDate(d, -1, 0, 0)
        val parent: Account? = secAccount.getParentAccount()
        // A security account must have a parent. The parent's currency values the costs, fees and
        // gains.
        this.investCurr = parent!!.getCurrencyType()
        this.secCurr = secAccount.getCurrencyType()
        this.usesAverageCost = secAccount.getUsesAverageCost()
        if (LOG.isEnabled()) {
            LOG.log(
                "CostCalculation() initialising..... running asof: " + asOfDate + ", for account: '" + secAccount + "' (uses average cost:" + usesAverageCost + ")"
            )
            if (unRealizedSaleTxn != null) {
                LOG.log("... unrealized (sale txn) gain calculation requested for: " + unRealizedSaleTxn)
            }
            if (preparedTxns != null) {
                LOG.log("... preparedTxns parameter specified (containing: " + preparedTxns.size + " txns")
            }
        }

        // A val copy is taken so the search object sees a fixed value. this.asOfDate is a var that
        // is reassigned below.
        val asofDateInt: Int? = this.asOfDate

        // get all the txns for the account, up to the asof date
        txns =
            if ((preparedTxns == null)) (secAccount.getBook().getTransactionSet().getTransactions(
                object : TxnSearch {
                    override fun matches(txn: Txn): Boolean {
                        return (txn.getAccount() == secAccount) && (asofDateInt == null || txn.getDateInt() <= asofDateInt)
                    }

                    override fun matchesAll(): Boolean {
                        return false
                    }
                }
            ))
            else {
                // The prepared set is filtered by the same rule as the book search. This keeps
                // other accounts and later txns out, and the nested current-balance calculation
                // depends on it to drop txns dated after today.
                val filtered: TxnSet = TxnSet()
                for (i in 0..<preparedTxns.size) {
                    val txn: AbstractTxn = preparedTxns.getTxn(i)
                    if ((txn.getAccount() == secAccount) && (asofDateInt == null || txn.getDateInt() <= asofDateInt)) {
                        filtered.addTxn(txn)
                    }
                }
                filtered
            }

        // Validation runs before sorting and before the synthetic sale is added. An invalid result
        // only logs a warning here; construction continues, and the cost basis figures report
        // zero.
        this.unmatchedSellTxns = getInvalidLotMatchSellTxns(
            secAccount,
            this.txns,
            false,
            LOG.isEnabled()
        )

        if (isCostBasisInvalid) {
            AppDebug.ALL.log(
                "WARNING: INVALID Cost Basis for lot controlled security account: '" + secAccount.getFullAccountName() + "' (with " + unmatchedSellTxns?.size + " sells not fully / properly lot matched to buys) >> - cost basis defaulting to ZERO"
            )
            AppDebug.ALL.log(
                "... invalid cost basis txns: " + unmatchedSellTxns?.joinToString(", ", "[", "]") { txn ->
                    txn.getUUID() + ", " + txn.getParentTxn().getInvestTxnType() + ", " + txn.getDateInt() + ", " + txn.getSplitAmount()
                }
            )
        }


        // sort by descending date order - so reverse.
        txns.sortWithComparator(TxnUtil.DATE_THEN_AMOUNT_COMPARATOR.reversed())

        // The synthetic sale is inserted after sorting, so the comparator never moves it. It sits
        // at index 0, ahead of every real txn, and is never checked by the lot matching validation
        // above.
        if (unRealizedSaleTxn != null) {
            txns.insertTxnAt(unRealizedSaleTxn, 0)
        }

        // The asof date must be fixed before any Position is built, because Position init calls
        // asOfDate!!. After this line asOfDate is never null.
        this.asOfDate = deriveRealBalanceDateInt()

        this.isAsOfToday = (this.asOfDate == today)

        // add the starting position: zero shares at zero cost basis
        positions.add(Position())

        // Each split on or before the asof date becomes a Position chained to the one added before
        // it.
        // txns are sorted newest first, so they are walked from the end to chain oldest first.
        for (i in txns.size - 1 downTo 0) {
            addTxn(txns.getTxnAt(i))
        }

        // Average cost allocates sells to buys. Lot control allocates by lot tags and then
        // rebuilds every running cost from the matched buys.
        if (usesAverageCost) {
            allocateAverageCostSales()
        } else { // lot control
            allocateLots()

            updateCostBasisForLots()
        }


        if (obtainCurrentBalanceToo) {
            // The asof date can pass today only when it was given, or derived from a future-dated
            // txn. The nested calculation filters the same txns to today and keeps useTaxDate.
            if (this.asOfDate!! > today) {
                // pass in the same txns - the current balance cost calculation uses exactly the same txns as this one
                this.currentBalanceCostCalculation = CostCalculation(
                    secAccount,
                    today,
                    txns,
                    false,
                    null,
                    useTaxDate
                )
            } else {
                // When the asof date is today or earlier, this calculation already is the current
                // balance.
                this.currentBalanceCostCalculation = this
            }
        }
    }


    /** true when some sells are not fully / properly lot matched to buys  */
    val isCostBasisInvalid: Boolean
        get() = unmatchedSellTxns != null

    @Deprecated("Please use mostRecentPosition", replaceWith = ReplaceWith("mostRecentPosition"))
    val currentPosition: Position
        get() = mostRecentPosition

    val mostRecentPosition: Position
        /** the calculated position as of the latest transaction processed  */
        get() = positions.get(positions.size - 1)

    /** the running cost basis of the most recent position, or zero when the cost basis is invalid */
    val costBasisAsOfAsOf: Long
        get() = if (isCostBasisInvalid) 0L else mostRecentPosition.runningCost

    /**
     * Returns the latest position on or before the asof date. When excludeSyntheticTxn is true, the
     * position of the unrealized sale txn is skipped.
     */
    @JvmOverloads
    fun getPositionForAsOf(excludeSyntheticTxn: Boolean = false): Position {
        // The starting position is returned when no position qualifies.
        var rtnPos: Position = positions.get(0) // if asof prior to any txns

        for (i in positions.size - 1 downTo 0) { // we could do a binary search here, but the number of positions is probably insignificant
            val pos: Position = positions.get(i)
            // Skipping the synthetic sale returns the holding as it stands without the
            // hypothetical sale.
            if (excludeSyntheticTxn && unRealizedSaleTxn != null && pos.txn == unRealizedSaleTxn) {
                continue
            }
            if (pos.date > this.asOfDate!!) {
                continue
            }

            rtnPos = pos

            if (pos.date <= this.asOfDate!!) {
                break
            }
        }

        return rtnPos
    }

    /**
     * When the cost basis is invalid, costBasisAsOf is 0 and isCostBasisValid is false.
     */
    data class SharesOwnedAsOf(
        val secAccount: Account,
        val asOfDate: Int,
        val sharesOwnedAsOf: Long,
        val costBasisAsOf: Long,
        val isCostBasisValid: Boolean = true
    )

    @JvmOverloads
    fun getSharesAndCostBasisForAsOf(excludeSyntheticTxn: Boolean = false): SharesOwnedAsOf? {
        if (this.asOfDate == null) {
            return null
        }

        val asofPos: Position = this.getPositionForAsOf(excludeSyntheticTxn)

        /**
         * Shares are reported even when the cost basis is invalid; only the cost basis is zeroed.
         */
        return SharesOwnedAsOf(
            secAccount,
            this.asOfDate!!,
            asofPos.sharesOwnedAsOfAsOf,
            if (isCostBasisInvalid) 0L else asofPos.runningCost,
            !isCostBasisInvalid
        )
    }

    /**
     * An explicit asof date is kept. Otherwise the result is today, or the date of the newest
     * future-dated cost-impacting txn.
     */
    private fun deriveRealBalanceDateInt(): Int {
        this.asOfDate?.let { return it }

        val today: Int = DateUtil.getStrippedDateInt()
        var mostRecentDateInt: Int = today
        val asofFields: InvestFields = InvestFields() // reuse for performance reasons
        // txns are sorted newest first: use the latest future dated cost basis impacting txn, if any
        for (i in 0..<txns.size) {
            val txn: AbstractTxn = txns.getTxnAt(i)
            val txnDate: Int = txn.getDateInt()
            // This relies on newest-first order: the first txn on or before today ends the search.
            if (txnDate <= today) break
            asofFields.setFieldStatus(txn.getParentTxn())
            if (isCostBasisImpactingTxnType(asofFields.txnType)) {
                mostRecentDateInt = txnDate
                break
            }
        }

        LOG.log {
            ("deriveRealBalanceDateInt.. sec: '" + secAccount + "' requested asof: " + this.asOfDate
                    + ", derived asof: " + mostRecentDateInt)
        }

        return mostRecentDateInt
    }

    /**
     * Fetches the date range of the current txns: from the date of the most recent (cost basis impacting) txn
     * to the asof date, or null if there is none on or before the asof date.
     */
    @JvmOverloads
    fun deriveTxnDateRange(onlyCostImpactingTxns: Boolean = true): DateRange? {
        // No txns gives no range.
        if (txns.size == 0) {
            return null
        }

        val endDate: Int = this.asOfDate!!
        val asofFields: InvestFields = InvestFields() // reuse for performance reasons
        for (txn: AbstractTxn in txns) {
            asofFields.setFieldStatus(txn.getParentTxn())
            // Non-impacting txns are skipped only when onlyCostImpactingTxns is set.
            if (onlyCostImpactingTxns && !isCostBasisImpactingTxnType(asofFields.txnType)) {
                continue
            }

            val txnDate: Int = txn.getDateInt()
            if (txnDate > endDate) {
                continue
            }
            return DateRange(txnDate, endDate)
        }

        return null
    }

    /**
     * False when there are no unmatched sells.
     */
    fun isUnmatchedSellTxn(sellTxn: SplitTxn?): Boolean {
        val unmatchedSellTxns: List<SplitTxn>? = this.unmatchedSellTxns
        return (unmatchedSellTxns != null && unmatchedSellTxns.contains(sellTxn))
    }

    private fun addTxn(txn: AbstractTxn) {
        if (txn !is SplitTxn) {
            return
        }

        // Txns after the asof date get no position.
        if (txn.getDateInt() > this.asOfDate!!) {
            return
        }

        val pos: Position = Position(txn, this.mostRecentPosition)
        LOG.log {
            "adding position: " + pos
        }
        positions.add(pos)
        // A later split with the same UUID would replace the earlier entry.
        positionsByBuyID.put(txn.getUUID(), pos)
    }

    /** through matching total shares owned to history of buys, and doing averages  */
    private fun allocateAverageCostSales() {
        var buyIdx: Int = 0
        var sellIdx: Int = 0

        val positions: MutableList<Position> = this.positions
        val numPositions: Int = positions.size

        while (sellIdx < numPositions && buyIdx < numPositions) {
            if (buyIdx > sellIdx) {
                // more shares were sold than were owned
                AppDebug.ALL.log("Info: buy transactions overran sells; going short")
            }

            val sell: Position = positions.get(sellIdx)

            // Buys and zero-share positions are not sells.
            if (sell.sharesAdded >= 0) {
                sellIdx++
                continue
            }

            // This sell is already fully allotted.
            if (sell.unallottedSharesAdded >= 0) {
                sellIdx++
                continue
            }

            while (buyIdx < numPositions) {
                if (sell.unallottedSharesAdded >= 0) {
                    break
                }

                val buy: Position = positions.get(buyIdx)

                // Sells cannot supply shares.
                if (buy.sharesAdded < 0) { // won't be processing sells
                    buyIdx++
                    continue
                }

                // The sell's outstanding shares are converted into the buy's date terms, so they
                // can be compared with the buy's unallotted shares. Example: with a 2-for-1 split
                // between buy and sell, 100 sold shares count as 50 of the buy's.
                val unallottedSellShares: Long = secCurr.unadjustValueForSplitsInt(
                    buy.date,
                    -sell.unallottedSharesAdded,
                    sell.date
                )
                val sharesFromBuy: Long =
                    min(unallottedSellShares, buy.unallottedSharesAdded) // sharesPending will be positive
                // True when this buy holds enough shares for the rest of the sell.
                val allSellSharesConsumed: Boolean =
                    (unallottedSellShares <= buy.unallottedSharesAdded)

                // When this buy covers the rest of the sell, the sell's remaining shares are taken
                // exactly instead of being converted back from buy terms. The sell's unallotted
                // count then lands on exactly zero, and no rounding residue from the two-way split
                // conversion can keep it open.
                var sharesFromBuyAdjusted: Long =
                    if (allSellSharesConsumed) -sell.unallottedSharesAdded else secCurr.adjustValueForSplitsInt(
                        buy.date,
                        sharesFromBuy,
                        sell.date
                    )

                if (LOG.isEnabled()) {
                    if (allSellSharesConsumed) {
                        val origConsumedCalc: Long = secCurr.adjustValueForSplitsInt(
                            buy.date,
                            sharesFromBuy,
                            sell.date
                        )
                        val consumedStr: String =
                            (if (sharesFromBuyAdjusted == origConsumedCalc) "<consumed values match ok>" else "(would have been: %s)".format(
                                origConsumedCalc
                            ))
                        LOG.log(
                            "** All this sell's shares consumed on this buy. Consumed: %s... reflecting sell: %s %s - (buyIdx: %s, sellIdx: %s)".format(
                                sharesFromBuy,
                                sharesFromBuyAdjusted,
                                consumedStr,
                                buyIdx,
                                sellIdx
                            )
                        )
                    } else {
                        LOG.log(
                            "** Not enough buy shares for this sell... Consumed on buy: %s... reflecting sell: %s (buyIdx: %s, sellIdx: %s)".format(
                                sharesFromBuy,
                                sharesFromBuyAdjusted,
                                buyIdx,
                                sellIdx
                            )
                        )
                    }
                }

                // A match that rounds to zero in sell terms still moves the sell by one unit.
                // Without this, the buy would be drawn down while the sell stayed unchanged.
                if (sharesFromBuyAdjusted == 0L && sharesFromBuy != 0L) {
                    sharesFromBuyAdjusted = if (sharesFromBuy < 0) -1L else 1L // ensure we add, and subtract
                }

                // a sell that rounds to zero shares on this buy is still allocated to it
                val sellRoundsToZeroOnBuy: Boolean =
                    (unallottedSellShares == 0L && buy.unallottedSharesAdded > 0L)

                // When the outstanding sell rounds to zero shares in buy terms, sharesFromBuy is 0
                // but the sell is still closed: sharesFromBuyAdjusted equals its whole remainder.
                // A zero-share, zero-cost allocation is recorded for it.
                if (sharesFromBuy != 0L || sellRoundsToZeroOnBuy) {
                    // Reaching this block implies the buy has unallotted shares, so
                    // buy.sharesAdded is non-zero. The cost is proportional to the shares taken.
                    // Example: a buy of 100 shares costing 100000 that supplies 30 shares yields
                    // 30000.
                    val matchedBuyCostBasis: Long = Math.round(buy.costBasis * (sharesFromBuy / buy.sharesAdded.toDouble()))
                    sell.unallottedSharesAdded = sell.unallottedSharesAdded + sharesFromBuyAdjusted
                    buy.unallottedSharesAdded = buy.unallottedSharesAdded - sharesFromBuy

                    // Mirrored records: the sell's allocation holds sell-term shares first and
                    // buy-term shares second, and the buy's allocation holds the reverse.
                    sell.buyAllocations.add(
                        Allocation(
                            sharesFromBuyAdjusted,
                            sharesFromBuy,
                            matchedBuyCostBasis,
                            buy
                        )
                    )
                    buy.sellAllocations.add(
                        Allocation(
                            sharesFromBuy,
                            sharesFromBuyAdjusted,
                            matchedBuyCostBasis,
                            sell
                        )
                    )
                }

                // A buy with no unallotted shares, including a zero-share buy, is passed over.
                if (buy.unallottedSharesAdded == 0L) {
                    // fully used.. go to the next buy
                    buyIdx++
                    continue
                } else if (sell.unallottedSharesAdded < 0) {
                    // the buy still has shares, but the sell is not filled - should not happen
                    buyIdx = numPositions + 1
                    sellIdx = buyIdx

                    throw IllegalArgumentException("LOGIC ERROR: end of while loop, but sell.unallottedSharesAdded (" + sell.unallottedSharesAdded + ") < 0L - breaking out of loop... Cost Basis will be wrong!")
                }
            }
        }

        if (LOG.isEnabled()) {
            LOG.log { "-------------------------\npositions and allotments for '" + secAccount + "' (" + "Avg Cost Basis: " + usesAverageCost + "):" }
            for (pos: Position in positions) {
                LOG.log { "  " + pos }
            }
            LOG.log { "-------------------------" }
        }
    }


    /**
     * ONLY RUN FOR LOT CONTROLLED
     * Allocates each sell to the buys it was lot matched to
     */
    private fun allocateLots() {
        // Sells are the positions with negative sharesAdded. The starting position has no txn and
        // is skipped.
        positions.stream()
            .filter { pos: Position -> pos.sharesAdded < 0 } // reduced share quantity was for a sell transaction.. find out which buys this was matched to
            .forEach { sellPosition: Position ->
                val sellTxn: SplitTxn = sellPosition.txn ?: return@forEach

                LOG.log { ">> SELL: date: " + sellPosition.date + " sellPos: " + sellPosition }

                // find out which buys this sale was allocated to...
                val lotMatchedBuyTable: Hashtable<String, Long>? = TxnUtil.parseCostBasisTag(sellTxn)
                if (lotMatchedBuyTable != null) {
                    LOG.log {
                        ".. sell date: " + sellPosition.date + ", txn's (lot matching) lotMatchedBuyTable: " + lotMatchedBuyTable
                    }


                    lotMatchedBuyTable.keys.stream().forEach { lotMatchedBuyID: String ->
                        // "lotMatchedBuyID" should be the UUID of the buy this is matched to
                        val lotMatchedBoughtPos: Position? = positionsByBuyID.get(lotMatchedBuyID)

                        LOG.log {
                            ("      txn lotMatchedBuyID: " + lotMatchedBuyID + ", (lot matched) lotMatchedBoughtPos: "
                                    + lotMatchedBoughtPos)
                        }

                        // A tag naming a buy that has no position, such as one dated after the
                        // asof date, is only logged, and the sell stays partly unallotted.
                        if (lotMatchedBoughtPos != null) {
                            val lotMatchedBoughtShares: Long = lotMatchedBuyTable.get(lotMatchedBuyID)!! // positive

                            // Lot tag share counts are in the sell's date terms. They are
                            // converted to the buy's date terms here. The sell side is then
                            // reduced by the tag count, and the buy side by this converted count,
                            // so each side stays in its own terms.
                            val lotMatchedBoughtSharesAdjusted: Long = secCurr.unadjustValueForSplitsInt(
                                lotMatchedBoughtPos.date, lotMatchedBoughtShares,
                                sellPosition.date
                            ) // respect split adjustments for unmatching
                            LOG.log {
                                (".... lotMatchedBoughtPos.getDate(): " + lotMatchedBoughtPos.date
                                        + ", lotMatchedBoughtShares: " + secCurr.getDoubleValue(lotMatchedBoughtShares)
                                        + ", sellPosition.getDate(): " + sellPosition.date
                                        + ", lotMatchedBoughtSharesAdjusted: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtSharesAdjusted
                                ))
                            }

                            LOG.log {
                                (".... (lot matched) lotMatchedBoughtShares: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtShares
                                ) + ", (lot matched) lotMatchedBoughtSharesAdjusted: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtSharesAdjusted
                                ))
                            }

                            // The basis is computed cumulatively: the buy's basis for all shares
                            // drawn so far, including this match, minus the basis already handed
                            // out. Rounding of successive matches therefore sums exactly to the
                            // buy's basis once it is fully drawn. Example: a buy of 3 shares
                            // costing 100, drawn one share at a time, gives round(33.3)=33, then
                            // round(66.7)-33=34, then round(100)-67=33, for a total of 100.
                            val drawnShares: Long = lotMatchedBoughtPos.sharesAdded - lotMatchedBoughtPos.unallottedSharesAdded
                            var drawnBasis: Long = 0
                            for (allocation: Allocation in lotMatchedBoughtPos.sellAllocations) {
                                drawnBasis += allocation.costBasisAllocated
                            }
                            val cumShares: Long = drawnShares + lotMatchedBoughtSharesAdjusted
                            // A zero-share buy yields zero basis and avoids dividing by zero.
                            val matchedBuyCostBasis: Long = if (lotMatchedBoughtPos.sharesAdded == 0L) 0L else Math.round(
                                lotMatchedBoughtPos.costBasis * (cumShares / lotMatchedBoughtPos.sharesAdded.toDouble())
                            ) - drawnBasis

                            sellPosition.buyAllocations.add(
                                Allocation(
                                    lotMatchedBoughtSharesAdjusted,
                                    lotMatchedBoughtShares,
                                    matchedBuyCostBasis,
                                    lotMatchedBoughtPos
                                )
                            )

                            LOG.log {
                                (".... 0. matchedBuyCostBasis: " + investCurr.getDoubleValue(
                                    matchedBuyCostBasis
                                ))
                            }
                            LOG.log {
                                (".... 1. PRE  - sellPosition.getUnallottedSharesAdded: " + secCurr.getDoubleValue(
                                    sellPosition.unallottedSharesAdded
                                ) + ", lotMatchedBoughtShares: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtShares
                                ))
                            }

                            // The sell's unallotted count starts negative and moves toward zero.
                            sellPosition.unallottedSharesAdded =
                                sellPosition.unallottedSharesAdded + lotMatchedBoughtShares


                            LOG.log {
                                (".... 2. POST - sellPosition.getUnallottedSharesAdded: " + secCurr.getDoubleValue(
                                    sellPosition.unallottedSharesAdded
                                ))
                            }

                            lotMatchedBoughtPos.sellAllocations.add(
                                Allocation(
                                    lotMatchedBoughtShares,
                                    lotMatchedBoughtSharesAdjusted,
                                    matchedBuyCostBasis,
                                    sellPosition
                                )
                            )

                            LOG.log {
                                (".... 3. PRE  - lotMatchedBoughtPos.getUnallottedSharesAdded: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtPos.unallottedSharesAdded
                                ) + ", lotMatchedBoughtSharesAdjusted: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtSharesAdjusted
                                ))
                            }

                            lotMatchedBoughtPos.unallottedSharesAdded =
                                lotMatchedBoughtPos.unallottedSharesAdded - lotMatchedBoughtSharesAdjusted

                            LOG.log {
                                (".... 4. POST - lotMatchedBoughtPos.getUnallottedSharesAdded: " + secCurr.getDoubleValue(
                                    lotMatchedBoughtPos.unallottedSharesAdded
                                ))
                            }
                        } else {
                            AppDebug.ALL.log(
                                ">> Warning: Could NOT find: lotMatchedBuyID: '" + lotMatchedBuyID + "' in getPositionsByBuyID() for sellPosition: " + sellPosition
                            )
                        }
                    }
                }
            }

        if (LOG.isEnabled()) {
            LOG.log { "-------------------------\npositions and allotments for " + secAccount + ":" }
            for (pos: Position in positions) {
                LOG.log { "  " + pos }
            }
            LOG.log { "-------------------------" }
        }
    }

    /**
     * ONLY RUN FOR LOT CONTROLLED
     * Prerequisites: allocateLots must have been run before this function
     */
    private fun updateCostBasisForLots() {
        // Sells get their cost basis from their matched buys, and then every running cost is
        // recomputed in list order.
        var sharedOwned: Long = 0
        var runningCostBasis: Long = 0
        for (pos: Position in positions) {
            LOG.log { "--------------------------" }
            LOG.log { "... on pos: " + pos }

            // The running share total is in asof terms. It must equal each position's own total,
            // or require throws.
            sharedOwned += secCurr.adjustValueForSplitsInt(pos.date, pos.sharesAdded, this.asOfDate!!)

            // sanity check
            require(sharedOwned == pos.sharesOwnedAsOfAsOf)

            run {
                if (pos.isSellTxn) {
                    // a sell's cost basis is the total cost basis of the buys it was matched to
                    LOG.log { "...... isSell!" }
                    var totMatchedBuyCostBasis: Long = 0
                    for (buyAllocation: Allocation in pos.buyAllocations) {
                        LOG.log { "...... buyAllocation: " + buyAllocation }
                        val buyMatchedPos: Position = buyAllocation.allocatedPosition
                        LOG.log { "...... buyMatchedPos: " + buyMatchedPos }
                        LOG.log {
                            "...... costBasisAllocated: " + investCurr.getDoubleValue(
                                buyAllocation.costBasisAllocated
                            )
                        }
                        totMatchedBuyCostBasis += buyAllocation.costBasisAllocated
                    }
                    val priorSharesNegativeForLot: Boolean = (pos.previousPos?.sharesOwnedAsOfThisTxn ?: 0) < 0
                    pos.costBasis = (if (priorSharesNegativeForLot) totMatchedBuyCostBasis else -totMatchedBuyCostBasis)
                    // CC-LOTBASIS-TRAP: log sells made while the prior share quantity was negative (cost basis not negated)
                    if (priorSharesNegativeForLot) {
                        LOG.log {
                            "CC-LOTBASIS-TRAP secAcct=" + secAccount +
                                " txnDate=" + pos.date + " pos.costBasis=" + pos.costBasis +
                                " (not negated)"
                        }
                    }
                    LOG.log { "...... setting sellPos CostBasis to: " + investCurr.getDoubleValue(pos.costBasis) }
                }
                // Under lot control, MISCINC and MISCEXP positions do not change the running cost.
                if (!pos.isMiscIncExpTxn) {
                    runningCostBasis += pos.costBasis
                }
                // This overwrites the running cost computed in Position init.
                pos.runningCost = runningCostBasis
                LOG.log { "... setting Pos runningCost to: " + investCurr.getDoubleValue(pos.runningCost) }
            }
        }
    }

    /**
     * Returns the cost basis price for a particular transaction (per investment currency). <br></br>
     * If the txn is null or has no position, the price of the most recent position is returned.
     * Returns zero when the cost basis is invalid.
     */
    fun getBasisPrice(asOfTxn: AbstractTxn?): Double {
        // An invalid cost basis gives a zero price.
        if (isCostBasisInvalid) {
            return 0.0
        }

        if (asOfTxn != null) {
            for (pos: Position in positions) {
                if (pos.txn != null) {
                    if (pos.txn == asOfTxn) {
                        return pos.getBasisPrice()
                    }
                }
            }
            AppDebug.ALL.log("getBasisPrice: unable to find position for txn " + asOfTxn + "; returning cost basis as of last position")
        }

        return mostRecentPosition.getBasisPrice()
    }

    /**
     * Linear search. Null for txns that have no position, such as non-split txns or txns dated
     * after the asof date.
     */
    fun getTxnPos(forTxn: SplitTxn): Position? {
        for (pos: Position in positions) {
            if (pos.txn == null) {
                continue
            }
            if (pos.txn == forTxn) {
                return pos
            }
        }

        AppDebug.ALL.log("getTxnPos: unable to find position for txn " + forTxn + "; returning null")
        return null
    }

    /**
     * Also null when the position has no cost basis impact.
     */
    fun getTxnCostBasisImpact(forTxn: SplitTxn): Long? {
        for (pos: Position in positions) {
            if (pos.txn == null) {
                continue
            }
            if (pos.txn == forTxn) {
                return pos.actualCostBasisImpact()
            }
        }

        AppDebug.ALL.log("getTxnCostBasisImpact: unable to find position for txn " + forTxn + "; returning null")
        return null
    }

    /**
     * Totals the capital gains of the sells in the date range.
     *
     * @param dateRange the date range (inclusive) of the sells
     * @param targetCurrency the currency you want the gains valued in; defaults to the investment account's currency
     * @param valuationDate the date to use for the currency value of all gains, or null to value each gain by its transaction date
     * @param selectSalesByTaxDate if true, sells are selected by their tax date rather than their transaction date;
     *          requires [useTaxDate]`=true` and no [unRealizedSaleTxn]
     */
    @JvmOverloads
    fun getSaleGainsForDateRange(
        dateRange: DateRange, targetCurrency: CurrencyType? = null, valuationDate: Int? = null,
        selectSalesByTaxDate: Boolean = false
    ): CapitalGainResult {
        require(!selectSalesByTaxDate || useTaxDate) { "selectSalesByTaxDate requires useTaxDate - build the CostCalculation with useTaxDate = true" }
        require(!(selectSalesByTaxDate && unRealizedSaleTxn != null)) { "selectSalesByTaxDate cannot be used with an unRealizedSaleTxn - the synthetic sale would be selected as a realised sale" }

        // Defaults to the investment account's currency.
        val toCurrency: CurrencyType = if ((targetCurrency == null)) investCurr else targetCurrency
        // When the target is the investment currency, the investment currency result is returned
        // and the target totals are unused.
        val localIsTarget: Boolean = investCurr == toCurrency

        LOG.log {
            (">> Calculating gains for '" + secAccount + "', DR: '" + dateRange
                    + "' Investment Currency: '" + investCurr + "' >> toCurrency: '" + toCurrency + "' valuationDate: " + valuationDate
                    + " (" + (if (valuationDate == null) "valued by gain/txn date" else "constant currency") + ")"
                    + " useTaxDate: " + useTaxDate + ", selectSalesByTaxDate: " + selectSalesByTaxDate)
        }


        // sum the gains of the sells in the date range
        var totSaleShares: Long = 0
        var totSaleSharesShort: Long = 0
        var totSaleSharesLong: Long = 0

        var totSaleValue: Long = 0 // gross sale amounts
        var totSaleValueShort: Long = 0
        var totSaleValueLong: Long = 0

        var totSaleBasis: Long = 0
        var totSaleBasisShort: Long = 0
        var totSaleBasisLong: Long = 0

        var totSaleGains: Long = 0
        var totSaleGainsShort: Long = 0
        var totSaleGainsLong: Long = 0


        // the *Target totals are in toCurrency, the others in the investment currency
        var totSaleValueTarget: Long = 0
        var totSaleValueShortTarget: Long = 0
        var totSaleValueLongTarget: Long = 0

        var totSaleBasisTarget: Long = 0
        var totSaleBasisShortTarget: Long = 0
        var totSaleBasisLongTarget: Long = 0

        var totSaleGainsTarget: Long = 0
        var totSaleGainsShortTarget: Long = 0
        var totSaleGainsLongTarget: Long = 0

        for (pos: Position in positions) {
            if (pos.date > this.asOfDate!!) {
                break // positions are sorted by date so we can break here
            }

            // select sells by their tax date if selectSalesByTaxDate, otherwise by their transaction date
            if (!selectSalesByTaxDate) {
                // sale txn occurred AFTER end date?
                if (pos.date > dateRange.endDateInt) {
                    break
                }
                // sale txn occurred BEFORE start date?
                if (pos.date < dateRange.startDateInt) {
                    continue
                }
            } else {
                // Tax dates need not follow position order, so this branch only skips and never
                // breaks.
                if (!dateRange.containsInt(pos.txnOrTaxDate)) { // DateRange uses (inclusive) dateInt
                    continue
                }
            }

            val sellTxn: SplitTxn? = pos.txn
            if (sellTxn == null) {
                continue
            }
            if (!pos.isSellTxn) {
                continue
            }

            val gainInfo: CapitalGainResult = this.calculateGainsForPos(pos, selectSalesByTaxDate)

            // Invalid gains are left out of the totals. The result still flags an invalid cost
            // basis through isCostBasisInvalid.
            if (!gainInfo.isValid) {
                continue
            }


            val saleShares: Long = gainInfo.totSaleShares

            // A mismatch is only logged.
            if (gainInfo.totSaleSharesShort + gainInfo.totSaleSharesLong != saleShares) { // they should tally
                AppDebug.ALL.log(
                    "CostCalculation#getSaleGainsForDateRange - WARNING: security account: '" + secAccount
                            + "' gain's (totSaleSharesShort: " + gainInfo.totSaleSharesShort + " + totSaleSharesLong: " + gainInfo.totSaleSharesLong
                            + ") = " + (gainInfo.totSaleSharesShort + gainInfo.totSaleSharesLong) + " != gain's totSaleShares: "
                            + gainInfo.totSaleShares + " >> txn date: " + sellTxn.dateInt
                )
            }


            if (saleShares != abs(sellTxn.value)) {
                AppDebug.ALL.log(
                    "CostCalculation#getSaleGainsForDateRange - WARNING: security account: '" + secAccount
                            + "' saleShares: " + saleShares + " != txn's sell abs(shares): " + abs(sellTxn.value) + " >> txn date: " + sellTxn.dateInt
                )
            }

            // The gross sale amount. Fees are not taken off here; they are in the basis.
            val saleValueGross: Long = sellTxn.parentAmount
            // The price per share in the investment currency, or 1.0 for zero shares. Example:
            // 1500 over 100 shares gives 15.
            val salePriceGross: Double =
                if ((saleShares != 0L)) (investCurr.getDoubleValue(saleValueGross) / secCurr.getDoubleValue(saleShares)) else 1.0
            // Valued on valuationDate when given, otherwise on the sale date.
            val saleValueGrossTarget: Long = CurrencyUtil.convertValue(
                saleValueGross,
                investCurr,
                toCurrency,
                if ((valuationDate != null)) valuationDate else pos.date
            )
            val salePriceGrossTarget: Double =
                if (saleShares != 0L) (toCurrency.getDoubleValue(saleValueGrossTarget) / secCurr.getDoubleValue(
                    saleShares
                )) else 1.0

            val saleBasis: Long = gainInfo.totSaleBasis
            // The basis already includes the sale fee, so this gain is after fees.
            val saleGains: Long = saleValueGross - saleBasis
            val saleBasisTarget: Long = CurrencyUtil.convertValue(
                saleBasis, investCurr, toCurrency, (if ((valuationDate != null)) valuationDate else pos.date)
            )
            val saleGainsTarget: Long = saleValueGrossTarget - saleBasisTarget

            val saleSharesLong: Long = gainInfo.totSaleSharesLong
            val saleBasisLong: Long = gainInfo.totSaleBasisLong
            val saleBasisLongTarget: Long = CurrencyUtil.convertValue(
                saleBasisLong, investCurr, toCurrency, (if ((valuationDate != null)) valuationDate else pos.date)
            )
            // Long-term value is long-term shares times the gross price. Example: 40 long shares
            // of a sale at 15 give 600.
            val saleValueLong: Long = CurrencyUtil.convertValue(saleSharesLong, secCurr, investCurr, salePriceGross)
            val saleValueLongTarget: Long = CurrencyUtil.convertValue(saleSharesLong, secCurr, toCurrency, salePriceGrossTarget)
            val saleGainsLong: Long = saleValueLong - saleBasisLong
            val saleGainsLongTarget: Long = saleValueLongTarget - saleBasisLongTarget

            val saleSharesShort: Long = gainInfo.totSaleSharesShort
            val saleBasisShort: Long = gainInfo.totSaleBasisShort
            val saleBasisShortTarget: Long = CurrencyUtil.convertValue(
                saleBasisShort, investCurr, toCurrency, (if ((valuationDate != null)) valuationDate else pos.date)
            )
            val saleValueShort: Long = CurrencyUtil.convertValue(saleSharesShort, secCurr, investCurr, salePriceGross)
            val saleValueShortTarget: Long = CurrencyUtil.convertValue(saleSharesShort, secCurr, toCurrency, salePriceGrossTarget)
            // The short-term gain is taken as the remainder, so short plus long always equals the
            // total gain, and any rounding lands in short term. The short and long values above
            // are computed independently, so they may not add up to saleValueGross exactly.
            val saleGainsShort: Long = saleGains - saleGainsLong
            val saleGainsShortTarget: Long = saleGainsTarget - saleGainsLongTarget


            LOG.log { "... GAIN INFO: " + gainInfo }


            LOG.log {
                "... investCurrency: '" + investCurr + "' : saleShares: " + secCurr.getDoubleValue(
                    saleShares
                ) + " (short: " + secCurr.getDoubleValue(saleSharesShort) + ", long: " + secCurr.getDoubleValue(
                    saleSharesLong
                ) + ")" +
                ", saleValueGross: " + investCurr.getDoubleValue(saleValueGross) + " (short: " + investCurr.getDoubleValue(saleValueShort) + ", long: " + investCurr.getDoubleValue(saleValueLong) + ")" +
                ", saleBasis: " + investCurr.getDoubleValue(saleBasis) + " (short: " + investCurr.getDoubleValue(saleBasisShort) + ", long: " + investCurr.getDoubleValue(
                    saleBasisLong
                ) + ")" +
                ", saleGains: " + investCurr.getDoubleValue(saleGains) + " (short: " + investCurr.getDoubleValue(saleGainsShort) + ", long: " + investCurr.getDoubleValue(
                    saleGainsLong
                ) + ")"
            }

            if (!localIsTarget) {
                LOG.log {
                    "... toCurrency: '" + toCurrency + "' valuationDate: " + valuationDate + " : saleShares: " + secCurr.getDoubleValue(
                        saleShares
                    ) + " (short: " + secCurr.getDoubleValue(saleSharesShort) + ", long: " + secCurr.getDoubleValue(
                        saleSharesLong
                    ) + ")" +
                    ", saleValueGrossTarget: " + toCurrency.getDoubleValue(saleValueGrossTarget) + " (short: " + toCurrency.getDoubleValue(
                        saleValueShortTarget
                    ) + ", long: " + toCurrency.getDoubleValue(saleValueLongTarget) + ")" +
                    ", saleBasisTarget: " + toCurrency.getDoubleValue(saleBasisTarget) + " (short: " + toCurrency.getDoubleValue(
                        saleBasisShortTarget
                    ) + ", long: " + toCurrency.getDoubleValue(saleBasisLongTarget) + ")" +
                    ", saleGainsTarget: " + toCurrency.getDoubleValue(saleGainsTarget) + " (short: " + toCurrency.getDoubleValue(
                        saleGainsShortTarget
                    ) + ", long: " + toCurrency.getDoubleValue(saleGainsLongTarget) + ")"
                }
            }

            totSaleShares += saleShares
            totSaleSharesShort += saleSharesShort
            totSaleSharesLong += saleSharesLong

            totSaleValue += saleValueGross
            totSaleValueShort += saleValueShort
            totSaleValueLong += saleValueLong

            totSaleBasis += saleBasis
            totSaleBasisShort += saleBasisShort
            totSaleBasisLong += saleBasisLong

            totSaleGains += saleGains
            totSaleGainsShort += saleGainsShort
            totSaleGainsLong += saleGainsLong

            totSaleValueTarget += saleValueGrossTarget
            totSaleValueShortTarget += saleValueShortTarget
            totSaleValueLongTarget += saleValueLongTarget

            totSaleBasisTarget += saleBasisTarget
            totSaleBasisShortTarget += saleBasisShortTarget
            totSaleBasisLongTarget += saleBasisLongTarget

            totSaleGainsTarget += saleGainsTarget
            totSaleGainsShortTarget += saleGainsShortTarget
            totSaleGainsLongTarget += saleGainsLongTarget
        }

        // Both results are built, and only one is returned. Available shares are zero in both.
        val result: CapitalGainResult =
            CapitalGainResult(
                this.secAccount, this.asOfDate!!, dateRange, totSaleShares,
                totSaleSharesShort, totSaleSharesLong, 0, 0, 0,
                totSaleValue, totSaleValueShort, totSaleValueLong,
                totSaleBasis, totSaleBasisShort, totSaleBasisLong,
                totSaleGains, totSaleGainsShort, totSaleGainsLong,
                !(isCostBasisInvalid),
                false, true, null, if (isCostBasisInvalid) "cost_basis_invalid" else null,
                useTaxDate, selectSalesByTaxDate
            )

        val resultTarget: CapitalGainResult =
            CapitalGainResult(
                this.secAccount, this.asOfDate!!, dateRange, totSaleShares,
                totSaleSharesShort, totSaleSharesLong, 0, 0, 0,
                totSaleValueTarget, totSaleValueShortTarget, totSaleValueLongTarget,
                totSaleBasisTarget, totSaleBasisShortTarget, totSaleBasisLongTarget,
                totSaleGainsTarget, totSaleGainsShortTarget, totSaleGainsLongTarget,
                !(isCostBasisInvalid),
                false, true, null, if (isCostBasisInvalid) "cost_basis_invalid" else null,
                useTaxDate, selectSalesByTaxDate
            )


        LOG.log {
            (">>>> Calculated " + (if (isCostBasisInvalid) "(INVALID COST BASIS) " else "") + "gains for '" + secAccount + "', DR: '"
                    + dateRange + "' Investment Currency: '" + investCurr + "' Result: " + result)
        }
        if (!localIsTarget) {
            LOG.log {
                (">>>> Calculated " + (if (isCostBasisInvalid) "(INVALID COST BASIS) " else "") + "gains for '" + secAccount + "', DR: '"
                        + dateRange + "' >> toCurrency: '" + toCurrency + "' valuationDate: " + valuationDate + " Result: " + resultTarget)
            }
        }

        return if (localIsTarget) result else resultTarget
    }

    /** Convenience method to obtain a list of the gains of each sell in the date range */
    @JvmOverloads
    fun getListGainsForDateRange(
        dateRange: DateRange,
        selectSalesByTaxDate: Boolean = false
    ): List<CapitalGainResult> {
        require(!selectSalesByTaxDate || useTaxDate) { "selectSalesByTaxDate requires useTaxDate - build the CostCalculation with useTaxDate = true" }
        require(!(selectSalesByTaxDate && unRealizedSaleTxn != null)) { "selectSalesByTaxDate cannot be used with an unRealizedSaleTxn - the synthetic sale would be selected as a realised sale" }

        LOG.log {
            ">> Calculating list of gains for '" + secAccount + "', DR: '" + dateRange + "', selectSalesByTaxDate: " + selectSalesByTaxDate
        }

        val listGains: MutableList<CapitalGainResult> = ArrayList<CapitalGainResult>()
        var gainInfo: CapitalGainResult
        var countInvalidGains: Int = 0

        for (pos: Position in positions) {
            if (pos.date > this.asOfDate!!) {
                break // positions are sorted by date so we can break here
            }
            // select sells by their tax date if selectSalesByTaxDate, otherwise by their transaction date
            if (!selectSalesByTaxDate) {
                // sale txn occurred AFTER end date?
                if (pos.date > dateRange.endDateInt) {
                    break
                }
                // sale txn occurred BEFORE start date?
                if (pos.date < dateRange.startDateInt) {
                    continue
                }
            } else {
                if (!dateRange.containsInt(pos.txnOrTaxDate)) { // DateRange uses (inclusive) dateInt
                    continue
                }
            }

            if (pos.txn == null) {
                continue
            }
            if (!pos.isSellTxn) {
                continue
            }
            // Unlike the totals, invalid gains stay in the list.
            gainInfo = this.calculateGainsForPos(pos, selectSalesByTaxDate)
            if (!gainInfo.isValid) {
                countInvalidGains++
            }
            listGains.add(gainInfo)
        }

        LOG.log {
            (">>>> returning a list of " + listGains.size
                    + " CapitalGainResult(s)"
                    + (if (countInvalidGains > 0) " - invalid gains count: " + countInvalidGains else "")
                    + " - useTaxDate: " + useTaxDate + ", selectSalesByTaxDate: " + selectSalesByTaxDate
                    + " - order: " + (if (useTaxDate || selectSalesByTaxDate) "tax date, then transaction date" else "transaction date (as calculated)"))
        }

        // Otherwise the list keeps the order of the positions.
        if (!useTaxDate && !selectSalesByTaxDate) {
            return listGains.toList()
        }

        // TAX DATES: order the sales by tax date then transaction date; results without a txn
        // (or for the synthetic sale) go last.
        val (sales, others) = listGains.partition { it.txn != null && it.txn !== unRealizedSaleTxn }
        // sortedWith is stable, so ties keep position order.
        return sales.sortedWith(compareBy<CapitalGainResult>({ it.txn!!.taxDateInt }, { it.txn!!.dateInt })) + others
    }

    /**
     * Obtains calculated gain/loss info for the sale txn passed in.
     * The cost basis includes the fees of the sale txn.
     *
     * @param saleTxn the security split of the sale txn
     * @return the gain or loss info; an invalid result if no sale txn was given or no position was found for it
     */
    fun getGainInfo(saleTxn: SplitTxn?): CapitalGainResult {
        // A null sale gives an invalid result instead of throwing.
        if (saleTxn == null) {
            AppDebug.ALL.log("you must supply a sale txn; returning Invalid/Zeros")
            return CapitalGainResult(
                null,
                "sale_txn_not_specified",
                this.useTaxDate,
                false
            )
        }
        for (pos: Position in positions) {
            if (pos.txn == null) {
                continue
            }
            if (pos.txn == saleTxn) {
                // Sales here are never selected by tax date.
                return calculateGainsForPos(pos)
            }
        }
        AppDebug.ALL.log("unable to find position for txn " + saleTxn + "; returning Invalid/Zeros")
        return CapitalGainResult(saleTxn, "sale_txn_posn_not_found", this.useTaxDate, false)
    }

    private fun calculateGainsForPos(
        pos: Position,
        selectSalesByTaxDate: Boolean = false
    ): CapitalGainResult {
        // Only sells have gains. Callers check isSellTxn first.
        require(pos.isSellTxn)


        // A zero-share sell gives an invalid result, which avoids dividing by zero below.
        if (pos.sharesAdded == 0L) {
            // a sell of zero shares: assume no gain
            return CapitalGainResult(pos.txn, "sell_zero_shares_assume_no_gain", this.useTaxDate, selectSalesByTaxDate)
        }

        val isUnmatchedSellTxn: Boolean = this.isUnmatchedSellTxn(pos.txn)
        var messageKey: String? = null

        // This message is replaced by cost_basis_invalid when the sell is unmatched.
        if ((pos.sharesAdded < 0) && (pos.sharesOwnedAsOfThisTxn < 0)) { // short sales
            messageKey = "sell_short"
            LOG.log {
                ".... sell_short" +
                        " (sharesAdded: " + secCurr.getDoubleValue(pos.sharesAdded) +
                        ", sharesOwnedAsOfThisTxn: " + secCurr.getDoubleValue(pos.sharesOwnedAsOfThisTxn) +
                        ", sharesAddedAsOfAsOf: " + secCurr.getDoubleValue(pos.sharesAddedAsOfAsOf) +
                        ", sharesOwnedAsOfAsOf: " + secCurr.getDoubleValue(pos.sharesOwnedAsOfAsOf)
            }
        }

        // buys on or after this date (one year before the sale) are short term
        val ltDate: Int =
            if (pos.txnOrTaxDate <= 0) this.longTermCutoffDate else DateUtil.incrementDate(
                pos.txnOrTaxDate, -1, 0, 0
            )


        // calculate how much was short term and how much was long term for this sale
        var longTermSharesSold: Long = -pos.sharesAdded // the number of sold shares positively valued
        // All sold shares start as long term, and short-term allocations are moved out of that
        // count. Example: a sell of 100 with 30 short gives 70 long.
        var shortTermSalesSold: Long = 0
        var longTermCostBasis: Long = 0

        for (buy: Allocation in pos.buyAllocations) {
            // A buy on or after ltDate is held short term.
            if (buy.allocatedPosition.txnOrTaxDate >= ltDate) {
                val saleUnits: Long =
                    (if (this.usesAverageCost) buy.sharesAllocated else buy.sharesAllocatedAdjusted)
                shortTermSalesSold += saleUnits
                longTermSharesSold -= saleUnits
            } else {
                // For average cost, this value is replaced below.
                longTermCostBasis += buy.costBasisAllocated
            }
        }

        // the long term proportion of the sold shares, also used to apportion the sale fee
        val feesSharesPercLong: Double = if (((longTermSharesSold + shortTermSalesSold) == 0L)) 0.0
        else (longTermSharesSold / (longTermSharesSold + shortTermSalesSold).toDouble())
        // Example: 70 long of 100 sold gives 0.7, so a fee of 1000 puts 700 in long term.
        val saleFeeLongTermProportion: Long =
            Math.round(pos.fee * feesSharesPercLong)

        LOG.log {
            "...>>>> pos.getSharesAdded(): " + secCurr.getDoubleValue(pos.sharesAdded) +
                    ", longTermSharesSold: " + secCurr.getDoubleValue(longTermSharesSold) +
                    ", shortTermSalesSold: " + secCurr.getDoubleValue(shortTermSalesSold) +
                    " = longProportion: " + feesSharesPercLong +
                    ",  pos.getFee(): " + investCurr.getDoubleValue(pos.fee) +
                    ", saleFeeLongTermProportion: " + investCurr.getDoubleValue(saleFeeLongTermProportion)
        }

        // the sell's cost basis is not negated when the prior share quantity was negative
        val priorSharesNegative: Boolean = (pos.previousPos?.sharesOwnedAsOfThisTxn ?: 0) < 0
        // CC-SIGNFLIP-TRAP: log these occurrences
        if (priorSharesNegative) {
            LOG.log {
                "CC-SIGNFLIP-TRAP secAcct=" + secAccount +
                    " txnDate=" + pos.date + " priorShares=" + pos.previousPos?.sharesOwnedAsOfThisTxn +
                    " pos.costBasis=" + pos.costBasis + " (not negated)"
            }
        }
        val costBasis: Long = (if (priorSharesNegative) pos.costBasis else -pos.costBasis) + pos.fee

        // for average cost, the long term cost basis is the long term proportion of the sell's cost basis
        if (usesAverageCost) {
            longTermCostBasis = Math.round(
                (if (priorSharesNegative) pos.costBasis else -pos.costBasis)
                        * feesSharesPercLong
            )
            // CC-LTBASIS-TRAP: log these occurrences
            if (priorSharesNegative) {
                LOG.log {
                    "CC-LTBASIS-TRAP secAcct=" + secAccount +
                        " txnDate=" + pos.date + " longTermCostBasis=" + longTermCostBasis +
                        " (not negated)"
                }
            }
            LOG.log {
                (("....... longTermCostBasis (excl. sale fee) recalculated to: "
                        + investCurr.getDoubleValue(longTermCostBasis)))
            }
        }

        // the long term proportion of the sale fee goes to long term
        val longCostBasis: Long =
            (longTermCostBasis + saleFeeLongTermProportion)

        // The short basis is the remainder, so short plus long equals the total basis. The
        // remaining share of the fee falls to short term.
        val shortCostBasis: Long = costBasis - longCostBasis


        // US IRS "double-category" short term/long term pools for average cost - only when enabled
        val calcDoubleCategory: Boolean = (usesAverageCost && CALCULATE_AVG_COST_DOUBLE_CATEGORY)

        // Only the starting position has no previous position, and it is never a sell.
        val previousPosShrsOwnedAdjusted: Long =
            secCurr.adjustValueForSplitsInt(
                pos.previousPos!!.date,
                pos.previousPos.sharesOwnedAsOfThisTxn,
                pos.date
            )

        // Both pools are zero unless CALCULATE_AVG_COST_DOUBLE_CATEGORY is set for an average cost
        // security.
        val longTermAvailShares: Long =
            if (calcDoubleCategory) longTermSharesHeldBefore(
                pos,
                ltDate,
                previousPosShrsOwnedAdjusted
            ) else 0L
        // A negative prior holding counts as zero.
        val shortTermAvailShares: Long =
            if (calcDoubleCategory) previousPosShrsOwnedAdjusted.coerceAtLeast(0) - longTermAvailShares else 0L

        if (LOG.isEnabled() && usesAverageCost) {
            LOG.log {
                "...... (US IRS 'double-category' st/lt pools prior to this sale (as at the date of this sale): shortTermAvailShares: " + secCurr.getDoubleValue(
                    shortTermAvailShares
                ) + ", longTermAvailShares: " + secCurr.getDoubleValue(longTermAvailShares) + " = shares owned: " + secCurr.getDoubleValue(
                    pos.previousPos.sharesOwnedAsOfThisTxn
                ) + ")"
            }
        }

        val result: CapitalGainResult =
            CapitalGainResult(
                null, null, null,
                (shortTermSalesSold + longTermSharesSold), // total sale shares
                shortTermSalesSold, longTermSharesSold,
                (shortTermAvailShares + longTermAvailShares),
                shortTermAvailShares, longTermAvailShares,
                0,
                0, 0,
                costBasis, shortCostBasis, longCostBasis,
                0, 0, 0,
                !(isUnmatchedSellTxn),  // flag whether lot matching / allocations seem valid
                true,
                false, pos.txn,
                if (isUnmatchedSellTxn) "cost_basis_invalid" else messageKey,
                this.useTaxDate, selectSalesByTaxDate
            )
        LOG.log {
            (("... calculated gain for '" + secAccount + "' from position "
                    + pos
                    + "\nprevious position: "
                    + pos.previousPos
                    + "\n--> " + result
                    )
                    )
        }

        return result
    }

    @Deprecated("Obsolete U.S. IRS double-category method (withdrawn 2011) - refer [CALCULATE_AVG_COST_DOUBLE_CATEGORY]")
    private fun longTermSharesHeldBefore(
        sale: Position, ltDate: Int,
        heldBefore: Long
    ): Long {
        // Nothing held before the sale means no long-term pool.
        if (heldBefore <= 0) {
            return 0
        }

        // the positions preceding the sale
        val earlier: MutableSet<Position> = java.util.HashSet<Position>()
        // These are the positions before the sale in list order. The set is only used for
        // membership.
        for (p: Position in positions) {
            if (p === sale) {
                break
            }
            earlier.add(p)
        }

        // the shares of the preceding buys still held at the sale's date, split by holding period
        var heldLT: Long = 0
        var heldST: Long = 0

        for (buy: Position in earlier) {
            if (buy.sharesAdded > 0) {
                var l: Long = 0
                for (sa: Allocation in buy.sellAllocations) {
                    // Only sells before this sale reduce the buy.
                    if (earlier.contains(sa.allocatedPosition)) {
                        l += sa.sharesAllocated
                    }
                }
                val sold: Long = l
                // The buy's remaining shares are brought to the sale date's terms.
                val remaining: Long = secCurr.adjustValueForSplitsInt(
                    buy.date, buy.sharesAdded - sold, sale.date
                )

                if (buy.txnOrTaxDate < ltDate) {
                    heldLT += remaining
                } else {
                    heldST += remaining
                }
            }
        }

        // Zero when no long-term buy remains. Otherwise long term is the prior holding minus the
        // short-term shares, clamped to 0..heldBefore. Example: 100 held with 30 short-term gives
        // 70.
        return (if ((heldLT == 0L)) 0L else (heldBefore - heldST).coerceIn(0, heldBefore))
    }


    /**
     * Represents the part of a buy allocated to a sell (or of a sell allocated to a buy).
     */
    inner class Allocation(
        /** the shares allocated, as of the date of the position holding this allocation */
        var sharesAllocated: Long,
        /** the shares allocated, as of the date of the allocated position */
        var sharesAllocatedAdjusted: Long, var costBasisAllocated: Long,
        var allocatedPosition: Position
    ) {
        override fun toString(): String {
            return allocatedPosition.date.toString() + " " +
                    secCurr.format(sharesAllocated, '.') + " shrs" +
                    " x " + (allocatedPosition.price(false)) + " = " + secCurr.getDoubleValue(sharesAllocated) * allocatedPosition.price(
                true
            ) +
                    " (shrs adjusted: " + secCurr.format(sharesAllocatedAdjusted, '.') + ")"
        }
    }


    /**
     * An inner class: it reads the outer asof date, useTaxDate and currencies, so it can be built
     * only after the asof date is set.
     */
    inner class Position @JvmOverloads constructor(
        /** will be null for the first (starting) position only  */
        val txn: SplitTxn? = null,
        val previousPos: Position? = null
    ) {
        val date: Int
        val txnOrTaxDate: Int

        /** the share quantity as of this transaction */
        val sharesOwnedAsOfThisTxn: Long

        /** the share quantity, split adjusted to the asof date */
        val sharesOwnedAsOfAsOf: Long

        /** the shares added by this transaction, not split adjusted */
        val sharesAdded: Long

        /** [sharesAdded], split adjusted to the asof date  */
        val sharesAddedAsOfAsOf: Long
        val fee: Long
        var costBasis: Long
            internal set

        /** the running cost basis total as of this txn  */
        var runningCost: Long
            internal set

        var isSellTxn: Boolean = false
            private set

        var isBuyTxn: Boolean = false
            private set

        var isMiscIncExpTxn: Boolean = false
            private set

        /** the shares added that are not yet allocated to buys / sells  */
        var unallottedSharesAdded: Long
            internal set

        val buyAllocations: MutableList<Allocation> = ArrayList<Allocation>()

        /** the sells allocated to this (buy) position  */
        val sellAllocations: MutableList<Allocation> = ArrayList<Allocation>()

        init {
            // The starting position has date 0, so txnOrTaxDate is 0 as well.
            this.date = txn?.dateInt ?: 0 // 0 for first position
            this.txnOrTaxDate = if ((useTaxDate)) (txn?.taxDateInt ?: 0) else date

            val fields: InvestFields = InvestFields()
            var txnCostBasis: Long = 0
            var txnShares: Long = 0
            var txnFee: Long = 0
            val runningCost: Long = if ((previousPos == null)) 0L else previousPos.runningCost

            if (this.txn != null) {
                fields.setFieldStatus(this.txn.getParentTxn())
            } else {
                // The BANK type makes the starting position add no shares and no cost.
                fields.txnType = InvestTxnType.BANK // the first position has no txn
            }

            when (fields.txnType) {
                InvestTxnType.BUY, InvestTxnType.BUY_XFER, InvestTxnType.COVER, InvestTxnType.DIVIDEND_REINVEST -> {
                    txnShares = fields.shares
                    val buyCost: Long = Math.round((txnShares / fields.price))
                    // A buy with no shares takes its basis from the amount alone. A buy with a
                    // zero amount has zero basis.
                    txnCostBasis = if ((txnShares == 0L)) fields.amount else (if ((fields.amount == 0L)) 0L else (buyCost + fields.fee))
                    txnFee = fields.fee
                    this.isBuyTxn = true

                    // Only the starting position lacks a previous position, and it is never a buy.
                    LOG.log {
                        ((">> BUY: prev date: " + previousPos!!.date
                                + " prev shrs asofasof: " + previousPos.sharesOwnedAsOfAsOf
                                + " asof date: " + this@CostCalculation.asOfDate
                                + " prev running cost: " + runningCost
                                + " txnShares: " + txnShares
                                + " fields.amount: " + fields.amount
                                + " buyCost: " + buyCost
                                + " txnCostBasis: " + txnCostBasis
                                ))
                    }
                }

                InvestTxnType.SELL, InvestTxnType.SELL_XFER, InvestTxnType.SHORT -> {
                    txnShares = -fields.shares // fields are for buy amounts.. why we use minus
                    var runningAvgPrice: Double = 0.0
                    // With nothing held before, the average price stays 0, so a sell of shares
                    // gets zero basis.
                    if ((previousPos == null) || (previousPos.txn == null) || (previousPos.sharesOwnedAsOfThisTxn == 0L)) {
                        LOG.log {
                            (">> SELL: prev date: " + previousPos?.date
                                    + " prev shrs asofasof: " + previousPos?.sharesOwnedAsOfAsOf
                                    + " asof date: " + this@CostCalculation.asOfDate
                                    + " prev running cost: " + runningCost
                                    + " prior shrs owned adjusted: N/A"
                                    + " new avg running price: " + runningAvgPrice
                                    )
                        }
                    } else {
                        val priorSharesOwnedAdjusted: Long = previousPos.sharesOwnedAsOfThisTxn
                        // Example: a running cost of 100000 over 100 held shares gives 1000 per
                        // share unit, so a sell of -40 gives -40000.
                        runningAvgPrice = (runningCost.toDouble() / priorSharesOwnedAdjusted)
                        LOG.log {
                            (">> SELL: prev date: " + previousPos.date
                                    + " prev shrs asofasof: " + previousPos.sharesOwnedAsOfAsOf
                                    + " asof date: " + this@CostCalculation.asOfDate
                                    + " prev running cost: " + runningCost
                                    + " prior shrs owned adjusted: " + priorSharesOwnedAdjusted
                                    + " new avg running price: " + runningAvgPrice
                                    )
                        }
                    }

                    var sellCost: Long = Math.round((txnShares * runningAvgPrice))

                    if ((previousPos != null) && (previousPos.txn != null) && (previousPos.sharesOwnedAsOfThisTxn != 0L)) {
                        // The computed cost is converted from the previous position's date to this
                        // date's terms.
                        sellCost = secCurr
                            .unadjustValueForSplitsInt(previousPos.date, sellCost, date)
                    }

                    // A zero-share sell takes the negated amount and fee as its basis.
                    txnCostBasis = if ((txnShares == 0L)) -fields.amount - fields.fee else sellCost
                    txnFee = fields.fee
                    this.isSellTxn = true
                }

                InvestTxnType.MISCINC, InvestTxnType.MISCEXP -> {
                    // No shares. The fee is both the basis and the fee.
                    txnCostBasis = fields.fee
                    txnFee = txnCostBasis
                    this.isMiscIncExpTxn = true
                }

                else -> {}
            }

            val txnSharesUnadjusted: Long = txnShares
            // Split adjusted to the asof date for totals over all positions.
            val txnSharesAdjusted: Long =
                secCurr.adjustValueForSplitsInt(date, txnSharesUnadjusted, this@CostCalculation.asOfDate!!)

            this.fee = txnFee
            this.sharesAdded = txnSharesUnadjusted
            this.sharesAddedAsOfAsOf = txnSharesAdjusted
            this.unallottedSharesAdded = sharesAdded
            this.costBasis = txnCostBasis
            this.runningCost = runningCost + txnCostBasis
            this.sharesOwnedAsOfAsOf = txnSharesAdjusted + (if ((previousPos == null)) 0 else previousPos.sharesOwnedAsOfAsOf)
            this.sharesOwnedAsOfThisTxn = if ((previousPos == null)) {
                txnSharesUnadjusted
            } else {
                // The previous holding is brought to this date's terms before the shares are
                // added, so the sum never mixes split terms.
                val previousPosShrsOwnedAdjusted: Long = secCurr
                    .adjustValueForSplitsInt(
                        previousPos.date, previousPos.sharesOwnedAsOfThisTxn, this.date
                    )
                previousPosShrsOwnedAdjusted + txnSharesUnadjusted
            }

            // no shares held: reset the running cost
            if (this.sharesOwnedAsOfThisTxn == 0L) {
                this.runningCost = 0
            }

            LOG.log {
                "@@ Added Position: " + this
            }
        }


        /**
         * The change in running cost caused by this position's transaction, or null when there is
         * no previous position or txn, the sell is not properly lot matched, or the txn has no effect.
         */
        fun actualCostBasisImpact(): Long? {
            if (this.previousPos == null) {
                return null // first position
            }

            if (this.txn == null) {
                return null
            }

            if (this@CostCalculation.isUnmatchedSellTxn(this.txn)) {
                return null
            }

            if (!this.isSellTxn && !this.isBuyTxn && (this.sharesAdded == 0L) && (this.costBasis == 0L)) {
                return null
            }

            // This can differ from costBasis when the running cost was reset to zero.
            return this.runningCost - this.previousPos.runningCost
        }

        /** true when this position is over allocated and one of its allocated sells is not properly lot matched  */
        val isLotOverMatched: Boolean
            get() {
                // A buy that gave more shares than it had is over matched only if one of its sells
                // is unmatched.
                return if (unallottedSharesAdded >= 0) {
                    false
                } else sellAllocations.map { obj: Allocation -> obj.allocatedPosition.txn }.any { txn: SplitTxn? ->
                    this@CostCalculation.isUnmatchedSellTxn(txn)
                }
            }

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(date)
            sb.append("\t").append(if (isBuyTxn) "buy:" else "sell:")
                .append(secCurr.formatSemiFancy(abs(sharesAdded), '.'))
            sb.append("\tfee:").append(investCurr.formatSemiFancy(fee, '.'))
            sb.append("\tcostBasis:").append(investCurr.formatSemiFancy(costBasis, '.'))
            sb.append("\ttotcost:").append(investCurr.formatSemiFancy(runningCost, '.'))
            sb.append("\tactualCostBasisImpact:")
            val l: Long? = actualCostBasisImpact()
            sb.append(if ((l != null)) (investCurr.formatSemiFancy(l, '.') ?: " null") else " null")
            if (sharesAdded != 0L) { // prevent divide by zero error here
                sb.append("\tprice:").append(
                    investCurr.getDoubleValue(costBasis)
                            / secCurr.getDoubleValue(sharesAdded)
                )
            }
            sb.append("\ttotshrs:").append(secCurr.formatSemiFancy(sharesOwnedAsOfAsOf, '.'))

            if (!buyAllocations.isEmpty()) {
                sb.append("\n  buys:\n")
                for (aBuy: Allocation in buyAllocations) {
                    sb.append("    ").append(aBuy).append('\n')
                }
            }
            if (!sellAllocations.isEmpty()) {
                sb.append("\n  sells:\n")
                for (aSell: Allocation in sellAllocations) {
                    sb.append("    ").append(aSell).append('\n')
                }
            }
            return sb.toString()
        }

        /**
         * the cost basis per share added (less the fee when excludeFee is true)
         */
        fun price(excludeFee: Boolean): Double {
            val shrsAdded: Double = secCurr.getDoubleValue(abs(sharesAdded))
            val txnFee: Long = if ((excludeFee)) (this.fee) else 0L
            return if ((shrsAdded == 0.0)) 0.0 else (investCurr
                .getDoubleValue(abs(costBasis - txnFee)) / shrsAdded)
        }

        /**
         * per investment currency - the average cost of the shares owned as of the asof date
         */
        fun getBasisPrice(): Double {
            val shares: Long = this.sharesOwnedAsOfAsOf

            // No holding gives a zero price and avoids dividing by zero.
            if (shares == 0L) {
                return 0.0
            }

            return this@CostCalculation.investCurr.getDoubleValue(this.runningCost) / this@CostCalculation.secCurr.getDoubleValue(
                shares
            )
        }
    }

    /**
     * CALCULATE_AVG_COST_DOUBLE_CATEGORY is shared by every instance, and is read each time gains
     * are calculated.
     */
    companion object {
        /** set to true to calculate the US IRS short-term/long-term "double category" share pools for average cost securities  */
        @JvmField
        var CALCULATE_AVG_COST_DOUBLE_CATEGORY: Boolean = false

        const val DEBUG_LOGGER_ID: String = "CostCalculation"

        @JvmStatic
        var LOG: AppLogger = AppDebug.logger(DEBUG_LOGGER_ID).setEnabled(false, false) // initial logging state

        init {
            LOG.setIncludeInEnableAll(false)
            LOG.setShowTimestamps(false)
            LOG.setFriendlyName("Cost Calculation Engine")
        }

        /**
         * Checks the lot matching data of a security.
         * See [CostCalculation.getInvalidLotMatchSellTxns]
         *
         * @return Returns `false` if some sells are not properly lot matched, `true` otherwise.
         */
        @JvmStatic
        @JvmOverloads
        fun isCostBasisValid(
            sec: Account,
            debug: Boolean = false
        ): Boolean {
            // failFast stops at the first bad sell. Average cost securities are always valid.
            val unmatchedSaleLots: List<SplitTxn>? =
                getInvalidLotMatchSellTxns(sec, null, true, debug)
            return unmatchedSaleLots == null || unmatchedSaleLots.isEmpty()
        }

        @JvmStatic
        fun isCostBasisImpactingTxnType(txnType: InvestTxnType): Boolean {
            // Same set of types that Position init gives a cost basis to. The two must change
            // together.
            when (txnType) {
                InvestTxnType.BUY, InvestTxnType.BUY_XFER, InvestTxnType.COVER, InvestTxnType.DIVIDEND_REINVEST,
                InvestTxnType.SELL, InvestTxnType.SELL_XFER, InvestTxnType.SHORT, InvestTxnType.MISCINC,
                InvestTxnType.MISCEXP -> return true
                else -> return false
            }
        }

        /**
         * Finds, per account, the range of transaction dates of the txns whose tax dates lie within the given range.
         *
         * Use [CostCalculation.deriveTxnDateRange] instead if you do not have a date range.
         *
         * @param book current book
         * @param accounts the accounts to look up
         * @param taxDateRange the tax date range
         * @param onlyCostImpactingTxns only consider cost basis impacting txns
         * @param txns the txns to scan, or null to use the book's txns
         * @return the transaction date range for each account that has matching txns
         */
        @JvmStatic
        @JvmOverloads
        fun deriveTxnDateRangesForTaxDates(
            book: AccountBook,
            accounts: Set<Account>,
            taxDateRange: DateRange,
            onlyCostImpactingTxns: Boolean = true,
            txns: TxnSet? = null
        ): Map<Account, DateRange> {
            if (accounts.isEmpty()) {
                return emptyMap()
            }
            // A single account uses the per-account lookup. Several accounts use a search over the
            // book.
            val txnSet: TxnSet =
                txns ?: if ((accounts.size == 1)) (book.getTransactionSet()
                    .getTransactionsForAccount(accounts.first())) else (book.getTransactionSet()
                    .getTransactions(object : TxnSearch {
                        override fun matches(txn: Txn): Boolean {
                            return accounts.contains(txn.getAccount())
                        }

                        override fun matchesAll(): Boolean {
                            return false
                        }
                    }))

            val minMaxByAcct: MutableMap<Account, IntArray> = LinkedHashMap<Account, IntArray>()

            val fields: InvestFields = InvestFields() // reuse for performance reasons
            for (txn: AbstractTxn in txnSet) {
                val acct: Account = txn.getAccount()
                // This filtering also applies to txns passed in by the caller.
                if (!accounts.contains(acct) || !taxDateRange.containsInt(txn.getTaxDateInt())) {
                    continue
                }

                if (onlyCostImpactingTxns) {
                    fields.setFieldStatus(txn.getParentTxn())
                    if (!isCostBasisImpactingTxnType(fields.txnType)) {
                        continue
                    }
                }

                val date: Int = txn.getDateInt()
                // The first txn seen sets both the minimum and the maximum.
                val minMax: IntArray = minMaxByAcct.getOrPut(acct) { intArrayOf(date, date) }
                if (date < minMax[0]) {
                    minMax[0] = date
                }
                if (date > minMax[1]) {
                    minMax[1] = date
                }
            }

            // Accounts without matching txns are absent. Entries keep the order in which accounts
            // were first seen.
            return minMaxByAcct
                .mapValues { DateRange(it.value[0], it.value[1]) }
        }

        /**
         * Returns the sell txns of a lot controlled security that are not properly lot matched,
         * i.e. not fully allotted to buys, matched to missing buys, or matched to more shares than a buy had.
         * If you simply need to know if the data is valid or not, use [CostCalculation.isCostBasisValid].
         *
         * @param sec        security account
         * @param txns       the txns to check, or null for all of the account's txns
         * @param failFast   return on the first problem found
         * @param debug      log the validation steps
         * @return the invalid sell txns, or null if there are none (always null for average cost securities)
         */
        @JvmStatic
        @JvmOverloads
        fun getInvalidLotMatchSellTxns(
            sec: Account,
            txns: TxnSet? = null,
            failFast: Boolean = false,
            debug: Boolean = false
        ): List<SplitTxn>? {
            if (debug) {
                AppDebug.ALL.log(
                    "debugging CostCalculation::getInvalidLotMatchSellTxns for '" + sec + "' method: '"
                            + (if ((sec.getUsesAverageCost())) "average cost" else "lot control") + "' >> validating....."
                )
            }

            val unmatchedSaleLots: LinkedHashSet<SplitTxn> = LinkedHashSet<SplitTxn>()

            var isValid = true

            // Average cost securities skip every check and get null.
            if (!sec.getUsesAverageCost()) {
                // the sells matched to each buy, for error collection
                val buyTxnIDtoSellTxnsMap: MutableMap<String, MutableSet<SplitTxn>> =
                    LinkedHashMap<String, MutableSet<SplitTxn>>()
                val curr: CurrencyType = sec.getCurrencyType()

                val buyTxnSet: TxnSet = TxnSet()
                val sellTxnSet: TxnSet = TxnSet()
                var sellTxnBuyTable: Hashtable<String, Long>? = null

                // for each buy, the (date, shares) of the sells matched to it
                val allValidBuysList: Hashtable<String, MutableList<Pair<Int, Long>>> =
                    Hashtable<String, MutableList<Pair<Int, Long>>>()

                val tSet: TransactionSet = sec.getBook().getTransactionSet()
                val txnSet: TxnSet = if ((txns != null)) txns else (tSet.getTransactionsForAccount(sec))
                var split: SplitTxn? = null
                var absTxn: AbstractTxn
                var type: InvestTxnType

                for (i in 0..<txnSet.size) {
                    absTxn = txnSet.getTxn(i)
                    type = absTxn.getParentTxn().getInvestTxnType()

                    when (type) {
                        InvestTxnType.SELL, InvestTxnType.SELL_XFER, InvestTxnType.BUY, InvestTxnType.BUY_XFER -> {
                            // Only the security split counts. Its sign decides buy or sell, and
                            // this covers transfers too.
                            split = TxnUtil.getSecurityPart(absTxn.getParentTxn())
                            if (split != null) {
                                if (split.getSplitAmount() > 0) {
                                    buyTxnSet.addTxn(split)
                                } else if (split.getSplitAmount() < 0) {
                                    sellTxnSet.addTxn(split)
                                } else {
                                    AppDebug.ALL.log(
                                        "... ignoring '" + type + "' for zero shares.. split.dateInt: " + split.getDateInt() + " split.parentAmount: " + split.getParentAmount()
                                    )
                                }
                            }
                        }

                        // Dividends count only when they add shares.
                        InvestTxnType.DIVIDEND_REINVEST, InvestTxnType.DIVIDEND -> {
                            split = TxnUtil.getSecurityPart(absTxn.getParentTxn())
                            if (split != null) {
                                if (split.getSplitAmount() > 0) {
                                    buyTxnSet.addTxn(split)
                                }
                            }
                        }

                        else -> {}
                    }
                }


                for (j in 0..<sellTxnSet.size) {
                    val stxn: SplitTxn = sellTxnSet.getTxn(j) as SplitTxn
                    val shares: Long = abs(stxn.getValue())
                    val checkNumShares: Long = TxnUtil.getNumShares(txnSet, stxn)
                    if (debug) {
                        AppDebug.ALL.log(
                            "... stxn.dateInt: " + stxn.getDateInt() + " txn shares: " + shares + " validated saved matched shares: " + checkNumShares
                        )
                    }
                    // The sell's shares must equal the matched share count, or the sell is
                    // unmatched.
                    if (shares != checkNumShares) {
                        // the sell's shares are not fully matched
                        isValid = false
                        unmatchedSaleLots.add(stxn)
                        if (debug) {
                            AppDebug.ALL.log(
                                "... shares: " + shares + " != checkNumShares: " + checkNumShares + " - result: " + isValid
                            )
                        }
                        if (failFast) {
                            return unmatchedSaleLots.toList()
                        }
                    } else {
                        sellTxnBuyTable = TxnUtil.parseCostBasisTag(stxn) // stxn is sell
                        if (sellTxnBuyTable == null) { // a sell without lots
                            isValid = false
                            unmatchedSaleLots.add(stxn)
                            if (debug) {
                                AppDebug.ALL.log("... sellTxnBuyTable is null...  result: " + isValid)
                            }
                            if (failFast) {
                                return unmatchedSaleLots.toList()
                            }
                        } else {
                            for ((txnID, allocShares) in sellTxnBuyTable) {
                                // Each buy collects the date and share count of every sell matched
                                // to it.
                                allValidBuysList.getOrPut(txnID) { ArrayList() }
                                    .add(Pair(stxn.getDateInt(), allocShares)) // the sell date is associated with it

                                buyTxnIDtoSellTxnsMap.getOrPut(txnID) { HashSet<SplitTxn>() }.add(stxn)
                            }
                        }
                    }
                }


                // check that no buy is matched to more shares than it had
                var remaining: Long
                var remainingDate: Int

                // Hashtable iteration order is unspecified, so with failFast the sell returned for
                // a bad buy may vary from run to run.
                for ((txnID, matchedSells) in allValidBuysList) {
                    val txn: AbstractTxn? = TxnUtil.getTxnByID(buyTxnSet, txnID)

                    // Only buy-side splits are searched. A tag that names a missing txn, or one
                    // that is not a buy, flags every sell matched to that ID.
                    if (txn == null) { // the matched buy doesn't exist
                        isValid = false
                        unmatchedSaleLots.addAll(buyTxnIDtoSellTxnsMap.get(txnID) ?: setOf())
                        if (debug) {
                            AppDebug.ALL.log(
                                "... txnID: '" + txnID + "' from allValidBuysList not found in buyTxnSet...  result: " + isValid
                            )
                        }
                        if (failFast) {
                            return unmatchedSaleLots.toList()
                        }
                        continue
                    }

                    remaining = txn.getValue()
                    remainingDate = txn.getDateInt()

                    // Sells are applied in date order. The buy's remaining shares are carried
                    // forward to each later sell's date terms, and a sell dated before the buy is
                    // converted to the buy's terms instead. Example without splits: a buy of 100
                    // matched to sells of 60 and 50 leaves -10, which counts as over-matched.
                    for ((sellDate, sellShares) in matchedSells.sortedBy { s -> s.first }) {
                        var adjBuy: Long = sellShares
                        if (sellDate >= remainingDate) {
                            remaining = curr.adjustValueForSplitsInt(remainingDate, remaining, sellDate)
                            remainingDate = sellDate
                        } else {
                            adjBuy = curr.adjustValueForSplitsInt(sellDate, sellShares, remainingDate)
                        }
                        remaining = remaining - adjBuy
                        // The first overdraw is enough to flag the buy.
                        if (remaining < 0) { // over-matched
                            break
                        }
                    }

                    if (remaining < 0) {
                        isValid = false
                        unmatchedSaleLots.addAll(buyTxnIDtoSellTxnsMap.get(txnID) ?: setOf())
                        if (debug) {
                            AppDebug.ALL.log(
                                "... txnId '" + txnID + "' from allValidBuysList - txn.date: " + txn.getDateInt() + " txn.value: " + txn.getValue() + " matched sells: " + matchedSells.size + " remaining: " + remaining + " (at " + remainingDate + ") result: " + isValid
                            )
                        }
                        if (failFast) {
                            return unmatchedSaleLots.toList()
                        }
                    } else {
                        if (debug) {
                            AppDebug.ALL.log(
                                "... txn.date: " + txn.getDateInt() + " txn.value: " + txn.getValue() + " matched sells: " + matchedSells.size + " remaining: " + remaining + " (at " + remainingDate + ") result: " + isValid
                            )
                        }
                    }
                }
            }
            if (debug) {
                AppDebug.ALL.log("... result: " + isValid)
            }

            // Null when nothing was found. The set drops duplicates and keeps the order of
            // detection.
            return if (unmatchedSaleLots.isEmpty()) null else unmatchedSaleLots.toList()
        }
    }
}
