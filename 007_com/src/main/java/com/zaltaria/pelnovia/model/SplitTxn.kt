/*
 * A single split line of a parent transaction, keeping two signed amounts and an optional exchange
 * rate. parentAmount is in the parent account's currency and splitAmount is in this split's
 * account currency. itemWasUpdated loads them from the "pamt", "samt" and "rate" keys of info.
 * Most setters go through the three-argument setAmount, which keeps a rate only when it agrees
 * with the amounts, marks the split dirty on change and writes the values back through
 * saveAmounts. Dates and the transfer type always come from the parent, and so does the cleared
 * status for security accounts. flipSide shows the same split from the parent account's side.
 */
package com.zaltaria.pelnovia.model

import kotlin.math.abs

class SplitTxn(parentTxn: ParentTxn) : AbstractTxn(parentTxn.book) {

    override var parentTxn: ParentTxn = parentTxn

    /**
     * Stored with the opposite sign to amount: setAmount(500) stores -500 here, and amount returns
     * 500 again.
     */
    var parentAmount: Long = 0
    var splitAmount: Long = 0
    // when splitAmount and parentAmount are both zero, this indicates the preferred rate to use.
    // otherwise, this rate is optional and how the splitAmount should be calculated.
    private var storedRate: Double? = null

    private var cachedFlipSide: Txn? = null

    private var _checkNumber: String? = null

    // splits are not synced individually; their group object is the parent transaction
    override val isSyncable get() = false
    override fun getGroupObject(): PelnoviaSyncableItem = parentTxn as PelnoviaSyncableItem

    val parentValue: Long; get() { return parentAmount }

    override fun itemWasUpdated() {
        super.itemWasUpdated()
        // Absent keys are parsed as "0". The stored rate is then checked against the loaded
        // amounts, so a rate that conflicts with them is dropped.
        parentAmount = CurrencyType.parseRaw(info.getString("pamt") ?: "0")
        splitAmount = CurrencyType.parseRaw(info.getString("samt") ?: "0")
        storedRate = info.getDouble("rate")
        ensureSensibleRate()
    }

    override fun itemWillSync() {
        getUUID()
        super.itemWillSync()
    }

    override fun deleteItem() : Boolean {
        // The parent owns the split list, so deleting a split is delegated to it, and its result
        // is returned.
        return parentTxn.removeSplit(this)
    }

    override val dateEntered: Long; get() {
        return parentTxn.dateEntered
    }

    override val dateInt: Int; get() {
        return parentTxn.dateInt
    }

    override val taxDateInt: Int; get() {
        return parentTxn.taxDateInt
    }

    val amount: Long; get() {
        return -parentAmount
    }

    /**
     * Marks the split dirty only when the value changes. Only "pamt" is rewritten, as text
     * formatted in the parent account's currency; "samt" and the rate are left untouched.
     */
    fun setAmount(splitAmount: Long) {
        if (parentAmount != -splitAmount) {
            setDirty()
        }
        parentAmount = -splitAmount
        info["pamt"] = parentTxn.account.currencyType.format(parentAmount, '.')
    }

    override val value: Long get() {
        return splitAmount
    }

    override val txnValue: CurrencyAmount get() {
        return CurrencyAmount(account.currencyType, value)
    }

    override val otherValue: CurrencyAmount get() {
        return CurrencyAmount(parentTxn.account.currencyType, parentAmount)
    }

    override fun isTransferTo(acct: Account?): Boolean {
        return parentTxn.account == acct
    }

    /**
     * For example, parentAmount -1000 and splitAmount 850 with no stored rate gives -(850 / -1000)
     * = 0.85. When either amount is 0, the stored rate is used, or else the raw rate between the
     * two accounts' currencies.
     */
    val rate: Double get() {
        val rate= this.storedRate
        if (parentAmount == 0L || splitAmount == 0L) {
            // at least one amount is 0, so use the stored rate or the rate between the currencies
            return rate ?: CurrencyUtil.getRawRate(account.currencyType, parentTxn.account.currencyType, 1.0)
        } else {
            // neither are 0
            // if the rate is 0.0 or 1.0, derive the rate from the total amount
            if (rate == null || rate == 0.0 || rate == 1.0) {
                return -(splitAmount.toDouble() / parentAmount)
            } else {
                // we have a rate, return it
                return rate
            }
        }
    }

    override val transferType: String get() = parentTxn.transferType

    fun setParentAmount(newRate: Double, newParentAmount: Long) {
        // For example, rate 0.85 and newParentAmount 1000 give splitAmount -850. setAmount then
        // keeps 0.85, because round(1000 * 0.85) equals 850.
        val splitAmount = -Math.round(newRate * newParentAmount)
        setAmount(splitAmount, newRate, newParentAmount)
    }

    /**
     * Flips both signs and keeps the stored rate, which is valid because rates are checked against
     * absolute values. setDirty is not called here.
     */
    fun negateAmount() {
        parentAmount = -parentAmount
        splitAmount = -splitAmount
        saveAmounts()
    }

    /**
     * Copies the raw amounts and rate without validating them and without calling setDirty.
     */
    fun takeAmounts(split: SplitTxn) {
        parentAmount = split.parentAmount
        splitAmount = split.splitAmount
        storedRate = split.storedRate
        saveAmounts()
    }

    @Synchronized
    fun takeValuesFrom(otherTxn: SplitTxn) {
        clearedStatus = otherTxn.clearedStatus
        checkNumber = (otherTxn.checkNumber)
        val splitAmount = otherTxn.splitAmount
        val rate = otherTxn.storedRate
        // A missing rate is passed as 1.0, which setAmount never stores, so a null rate in the
        // source stays null here.
        setAmount(splitAmount, rate ?: 1.0, otherTxn.parentAmount)
        account = (otherTxn.account)
        description = (otherTxn.description)
        // don't take the parent transaction, we can't move ourselves
    }

    fun setAmount(newSplitAmount: Long, newParentAmount: Long) {
        // The parent amount is negated into the stored sign convention: setAmount(850, 1000)
        // stores parentAmount -1000. A rate of 1.0 always ends up as no stored rate.
        setAmount(newSplitAmount, 1.0, -newParentAmount)
    }

// shared logic used by the multiple setAmount() methods
    fun setAmount(newSplitAmount: Long, newRate: Double, newParentAmount: Long) {
        var updatedRate: Double?
        val absSplitAmount = abs(newSplitAmount)
        val absParentAmount = abs(newParentAmount)
        // The rate is tested in both directions. With parent 1000 and split 850, a rate of 0.85
        // matches (round(850.0) = 850). A rate of 0.8 fails both ways (800 ≠ 850, and
        // round(1062.5) = 1063 ≠ 1000), so the rate is cleared.
        if (newSplitAmount != 0L && newParentAmount != 0L) {
            // neither value is 0, so check that they line up with the passed-in rate
            if (Math.round(absParentAmount * newRate) == absSplitAmount || Math.round(absSplitAmount / newRate) == absParentAmount) {
                // they do, use the rate
                updatedRate = newRate
            } else {
                // they don't line up, clear out the rate
                updatedRate = null
            }
        } else {
            // at least one is 0, so we trust the rate
            if (newRate == 0.0 || newRate == 1.0) {
                // 0.0 and 1.0 act as "no rate", so the rate getter falls back to the currency rate
                // or to the ratio of the amounts.
                updatedRate = null
            } else {
                updatedRate = newRate
            }
        }

        // calculate if we're changed before updating our internal values
        val isChanged = splitAmount != newSplitAmount || parentAmount != newParentAmount || updatedRate != storedRate
        parentAmount = newParentAmount
        splitAmount = newSplitAmount
        storedRate = updatedRate
        // ensure that our internal state now makes sense
        ensureSensibleRate()
        // if changed, mark it so
        if (isChanged) {
            setDirty()
        }
        // The values are written to info even when nothing changed.
        saveAmounts()
    }
// end shared logic

// ensures that if each amount is non-0 then the rate makes sense with those amounts
    private fun ensureSensibleRate() {
        // A rate is kept when at least one amount is 0, unless it is 0.0 or 1.0. When both amounts
        // are nonzero, it is kept only if it reproduces one amount from the other after rounding.
        if (storedRate != null) {
            val localRate = storedRate!!
            if (localRate == 1.0 || localRate == 0.0) {
                // we shouldn't have a rate with these, the amounts must be used to derive it
                storedRate = null
            } else if (parentAmount != 0L && splitAmount != 0L) {
                // both values are non-0, we should ensure that the rate meets those amounts.
                val absSplitAmount = abs(splitAmount)
                val absParentAmount = abs(parentAmount)
                val rateMatchesCalculation = Math.round(absParentAmount * localRate) == absSplitAmount || Math.round(absSplitAmount / localRate) == absParentAmount
                if (!rateMatchesCalculation) {
                    // they don't line up, clear out the rate
                    storedRate = null
                }
            }
        }
    }

    private fun saveAmounts() {
        info.put("pamt", parentAmount)
        info.put("samt", splitAmount)
        if (storedRate != null) {
            info.put("rate", storedRate!!)
        } else {
            // Removing the key, rather than leaving the old one in place, stops a later
            // itemWasUpdated from reading back a rate that has been cleared.
            info.remove("rate")
        }
    }

    override var checkNumber: String
        get() {
            // An absent parameter reads as an empty string.
            return getParameter("chknum", "")!!
        }

        set(newCheckNumber) {
            setParameter("chknum", newCheckNumber)
        }

    override var clearedStatus: AbstractTxn.ClearedStatus
        get() {
            val acct = account
            // The setter below always writes this split's own status, so for security accounts the
            // value that is set is not the value this getter returns.
            return if (acct.accountType === Account.AccountType.SECURITY) {
                // account must be of type security so use
                // the uncleared status of the parent transaction.
                parentTxn.clearedStatus
            } else super.clearedStatus
        }
        set(newValue) {
            super.clearedStatus = newValue
        }

    override val otherTxnCount: Int; get() {
        return 1
    }

    /**
     * The index is ignored, because a split has exactly one other side: its parent.
     */
    override fun getOtherTxn(i: Int): AbstractTxn {
        return parentTxn as AbstractTxn
    }

    override val otherSideAccount: Account get() = parentTxn.account
    override val otherKeywords: List<String> get() {
        return parentTxn.keywords
    }

    val flipSide: Txn
        get() {
            // for normal double entry transactions with just one split, the parent
            // transaction itself serves as the flip side
            if (parentTxn.splitCount == 1) {
                return parentTxn as Txn
            }
            // Synchronized so that concurrent callers create one FlippedSplitTxn and then reuse
            // that cached instance.
            synchronized(this) {
                if (cachedFlipSide == null) {
                    cachedFlipSide = FlippedSplitTxn(parentTxn, this)
                }
                return cachedFlipSide!!
            }
        }

    override fun toString(): String {
        val sb = StringBuffer("SplitTxn: ")
        sb.append("val=").append(value).append("; ")
        sb.append("amt=").append(parentAmount).append("; ")
        sb.append("desc=").append(description).append("; ")
        sb.append("stat=").append(clearedStatus).append("; ")
        sb.append("cat=").append(account).append("; ")
        sb.append("tags=[")
        val ts = tags
        for (key in ts.keys) {
            sb.append("(" + key + ":" + ts[key] + ")")
        }
        sb.append("];")
        if (isDirty) sb.append("dirty; ")
        sb.append(" ]")
        return sb.toString()
    }

    /**
     * The copy is built under the given parent from this split's info. Its dirty flag is set to
     * match the source, so a clean split gives a clean copy.
     */
    fun duplicate(parent: ParentTxn): SplitTxn {
        val dup = SplitTxn(parent)
        dup.itemWasUpdated(info)
        if (isDirty) {
            dup.setDirty()
        } else {
            dup.resetDirty()
        }
        return dup
    }

    /**
     * Read-only view of a split from the parent account's side. value is parentAmount, txnValue
     * and otherValue are swapped, and account and otherSideAccount are swapped. Dates,
     * description, check number and cleared status are read from and written to the parent.
     */
    private inner class FlippedSplitTxn(override val parentTxn: ParentTxn, private val splitTxn: SplitTxn) : Txn {

        override fun hashCode(): Int {
            // The bitwise inverse of the split's hash, so the view and its split hash differently.
            return splitTxn.hashCode().inv()
        }

        override fun getOtherTxn(i: Int): AbstractTxn {
            return splitTxn
        }

        override val otherTxnCount: Int
            get() = 1

        override val value: Long
            get() = splitTxn.parentAmount

        override val txnValue: CurrencyAmount
            get() = splitTxn.otherValue

        override val otherValue: CurrencyAmount
            get() = splitTxn.txnValue

        override fun getEntryAmount(): CurrencyAmount? {
            return null
        }

        /**
         * The inverse of the split's rate: 0.85 becomes about 1.176.
         */
        val rate: Double
            get() = 1 / splitTxn.rate

        override fun isTransferTo(acct: Account?): Boolean {
            return splitTxn.account == acct
        }

        override val account: Account
            get() = parentTxn.account

        override val otherSideAccount: Account
            get() = splitTxn.account

        override val keywords: List<String>
            get() = parentTxn.keywords

        override val otherKeywords: List<String>
            get() = splitTxn.keywords

        override val checkNumAsInt: Int
            get() = parentTxn.checkNumAsInt

        override val checkNumber: String
            get() = parentTxn.checkNumber

        override val dateEntered: Long
            get() = parentTxn.dateEntered

        override val dateInt: Int
            get() = parentTxn.dateInt

        override val description: String
            get() = parentTxn.description

        override var clearedStatus: AbstractTxn.ClearedStatus
            get() = parentTxn.clearedStatus
            set(newStatus) {
                // This writes to the parent, so the change is seen by the parent itself and by all
                // of its views.
                parentTxn.clearedStatus = newStatus
            }

        @Deprecated("Please use clearedStatus.character")
        override val statusChar: Char
            get() = parentTxn.clearedStatus.character

        override fun getParameter(key: String): String? {
            return parentTxn.getParameter(key)
        }

        override fun getParameter(key: String, defaultVal: String?): String? {
            // The parent's result, null included, is returned as is.
            return parentTxn.getParameter(key, defaultVal)
        }

        override val taxDateInt: Int
            get() = parentTxn.taxDateInt

        override val transferType: String
            get() = parentTxn.transferType

        override var isNew: Boolean
            get() = parentTxn.isNew
            set(newValue) {
                parentTxn.isNew = newValue
            }

        @Deprecated("Please use clearedStatus")
        override var status: Byte
            get() = parentTxn.status
            set(newValue) {
                parentTxn.status = newValue
            }
    }

    companion object {

        @JvmStatic
        fun makeSplitTxn(parentTxn: ParentTxn, parentAmount: Long,
                         splitAmount: Long, rate: Double, account: Account, description: String?,
                         txnId: Long, status: Byte) : SplitTxn {
            val newSplit = SplitTxn(parentTxn)
            newSplit.account = account
            // The parentAmount argument is negated into the stored convention. With parentAmount
            // 1000, splitAmount -850 and rate 0.85, the stored parentAmount is -1000 and the rate
            // is kept.
            newSplit.setAmount(splitAmount, rate, -parentAmount)
            newSplit.description = description ?: ""
            newSplit.oldTxnID = txnId
            newSplit.status = status
            return newSplit
        }

        @Deprecated("please use the other makeSplitTxn call as the amounts will not be subject to floating point inaccuracies")
        @JvmStatic
        fun makeSplitTxn(parentTxn: ParentTxn,
                         parentAmount: Long,
                         rate: Double,
                         account: Account, description: String?,
                         txnId: Long,
                         status: Byte) : SplitTxn {
            val newSplit = SplitTxn(parentTxn)
            newSplit.account = account
            // Here splitAmount is derived from the rate, and parentAmount is passed on without
            // negation. With parentAmount 1000 and rate 0.85, the stored values are splitAmount
            // -850 and parentAmount 1000.
            val splitAmount = -Math.round(parentAmount * rate)
            newSplit.setAmount(splitAmount, rate, parentAmount)
            newSplit.description =description ?: ""
            newSplit.oldTxnID=(txnId)
            newSplit.status=(status)
            return newSplit
        }
    }
}
