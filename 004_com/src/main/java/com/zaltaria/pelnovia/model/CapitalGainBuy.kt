/*
 * Tracks one share purchase lot of an account so later sales can be matched against it. allot
 * draws shares from the lot, and getRemainingShares rolls the tracker and the allotted count
 * forward to a later date using the account's split adjustments. setRemainingBasis does nothing
 * until some shares are allotted, then records the purchase amount left after the allotted shares
 * are valued at an average cost. Lots sort by purchase date.
 */
package com.zaltaria.pelnovia.model

internal class CapitalGainBuy(
        private val _account: Account,
        val dateInt: Int,
        val totalAmount: Long,
        val sharesPurchased: Long) : Comparable<CapitalGainBuy> {

    private var _sharesAllotted: Long = 0
    private val _remaining: AvailableSharesTracker
    /**
     * Long.MIN_VALUE marks a basis that has not been computed yet, and isAllocated treats it as
     * unset.
     */
    var remainingBasis: Long = java.lang.Long.MIN_VALUE
        private set

    val isAllocated: Boolean
        get() = _sharesAllotted != 0L && remainingBasis != java.lang.Long.MIN_VALUE

    init {
        _remaining = AvailableSharesTracker(dateInt, sharesPurchased)
    }

    fun allot(sharesRequested: Long, asofDate: Int): Long {
        val sharesRemaining = getRemainingShares(asofDate)
        // Caps the allotment at what is left in the lot; for example, 30 remaining and 50
        // requested allots 30.
        val sharesAllotted = Math.min(sharesRemaining, sharesRequested)
        _sharesAllotted += sharesAllotted
        _remaining.allot(sharesAllotted)
        return sharesAllotted
    }

    fun getRemainingShares(asofDate: Int): Long {
        if (_remaining.availableShares == 0L)
            return 0

        val lastDate = _remaining.lastDateInt
        // Only moves forward in time, so an earlier or equal asofDate leaves the tracker and the
        // allotted count unchanged. lastDate is read before updateDate so the split adjustment
        // spans from the old date to asofDate.
        if (asofDate > lastDate) {
            val secCurr = _account.currencyType
            _remaining.updateDate(secCurr, asofDate)
            if (_sharesAllotted != 0L) {
                _sharesAllotted = secCurr.adjustValueForSplitsInt(lastDate, _sharesAllotted, asofDate)
            }
        }

        return _remaining.availableShares
    }

    fun setRemainingBasis(averageCost: Double, asofDate: Int) {
        if (_sharesAllotted == 0L)
            return
        val sharesRemaining = getRemainingShares(asofDate)
        if (sharesRemaining == 0L) {
            remainingBasis = 0
        } else {
            remainingBasis = totalAmount - CurrencyUtil.convertValue(_sharesAllotted,
                    _account.currencyType,
                    _account.parentAccount!!.currencyType,
                    averageCost)
        }
    }

    override fun toString(): String {
        return StringBuilder()
                .append("capgainsbuy:").append(_account)
                .append(":").append(dateInt)
                .append(":amt=").append(totalAmount)
                .append(":sharesPurchased=").append(sharesPurchased)
                .append(":sharesAllotted=").append(_sharesAllotted)
                .append(":remainingBasis=").append(remainingBasis)
                .append(":remainingShrs=").append(_remaining).toString()
    }

    override fun compareTo(other: CapitalGainBuy): Int {
        return dateInt - other.dateInt
    }
}
