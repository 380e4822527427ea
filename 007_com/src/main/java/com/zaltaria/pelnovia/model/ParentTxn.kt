package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import java.util.Collections
import java.util.regex.Pattern

/**
 * The ParentTxn models a financial transaction entered by the user. Each transaction that's recorded in one account
 * must be offset by some value in one or more other accounts.
 * For example, when a transaction is entered by the user on the Spending Account register to spend $500 on a
 * Giant In-Home Bubble Hockey Arena, the parent transaction is the transaction itself, which is recorded as occurring in the
 * Spending Account, and a SplitTxn object is created and associated with the parent to offset the value of the parent
 * transaction in the "other" account.
 * <p>
 * If a transaction is posted to multiple accounts, then multiple SplitTxn objects are used to offset the parent.
 * There is only a single split if the transaction is posted to a single account.
 * <p>
 * The splits are owned by the ParentTxn object.
 *
 * @see SplitTxn
 * @see AbstractTxn
 */
class ParentTxn(book: AccountBook) : AbstractTxn(book) {
    private var _taxDate: Int? = null
    private var splits = ArrayList<SplitTxn>()

    /**
     * For internal and read only use only.
     */
    internal val removedSplits: ArrayList<SplitTxn> = ArrayList()
    private var _date: Int? = null
    private var _dateEntered: Long? = null
    private var _checkNumber: String? = null
    private var _memo: String? = null
    private var _transferType: String? = null

    /**
     * Clears the cached fields so the getters reread from info, then rebuilds the splits from the
     * numbered subsets "0", "1", ... An existing instance with the same uuid is reused, so
     * references held elsewhere stay valid.
     */
    override fun itemWasUpdated() {
        super.itemWasUpdated()
        _date = null
        _taxDate = null
        _checkNumber = null
        _memo = null
        _dateEntered = null
        _transferType = null
        var splitIdx = 0
        val newSplits = ArrayList<SplitTxn>()
        do {
            // Stops at the first missing or empty index, so any entries after a gap in the
            // numbering are never loaded.
            val sInfo: SyncRecord = info.getSubset(splitIdx.toString()).takeIf { it.isNotEmpty() } ?: break
            // This instance is built only to read the uuid from sInfo; it is dropped when an older
            // instance matches.
            val firstSplit = SplitTxn(this)
            firstSplit.itemWasUpdated(sInfo)
            // if the same split is in both the old and new sets, keep the old instance
            // and update it with the new info
            val oldSplit = getSplitWithID(this.splits, firstSplit.uuid)
            if (oldSplit != null) {
                oldSplit.itemWasUpdated(sInfo)
                newSplits.add(oldSplit)
            } else {
                newSplits.add(firstSplit)
            }
            splitIdx++
        } while (true)
        // any splits in the existing set that don't exist in the new set are marked
        // as removed, because we are about to replace the splits array and finish
        for (oldSplit in this.splits) {
            // Old splits whose uuid is absent from the new set go to removedSplits, which keeps
            // growing until clearRemovedSplits is called.
            if (getSplitWithID(newSplits, oldSplit.uuid) == null) {
                removedSplits.add(oldSplit)
            }
        }
        splits = newSplits
    }

    private fun getSplitWithID(list: List<SplitTxn>, id: String?): SplitTxn? {
        for (splitTxn in list) {
            if (splitTxn.uuid == id) return splitTxn
        }
        return null
    }

    fun getRemovedSplits(): List<SplitTxn> {
        // A copy is returned, so callers cannot change removedSplits and later changes do not show
        // in it.
        return java.util.ArrayList(removedSplits)
    }

    override fun itemWillSync() {
        super.itemWillSync()
        if (info.getLong("dtentered", 0L) == 0L) {
            // if the date entered has never been set, set it now
            setDateEntered(System.currentTimeMillis())
        }
        // remove any existing split entries from the sync info
        // (keys like "1.date", "1.dateu", etc)
        val splitKeysToRemove = java.util.ArrayList<String>()
        // Keys are gathered first and removed afterwards so that info is not changed while its
        // keys are being iterated.
        for (key in info.keys) {
            if (splitKeyPattern.matcher(key!!).matches()) {
                splitKeysToRemove.add(key)
            }
        }
        for (key in splitKeysToRemove) {
            info.remove(key)
        }
        // Splits are rewritten from 0 with no gaps, which is the form itemWasUpdated needs to read
        // them all back. Clearing the old keys first means a split list that got shorter leaves no
        // stale entries.
        var splitIdx = 0
        for (split in splits) {
            val splitSyncInfo = SyncRecord()
            split.itemWillSync(splitSyncInfo)
            info.put(splitIdx.toString(), splitSyncInfo)
            splitIdx++
        }
    }

    override fun getDateInt(): Int {
        val dateLocal = _date
        if (dateLocal != null) return dateLocal
        // Reads as 0 when "dt" is unset; the result is cached until itemWasUpdated clears it.
        val dt = getIntParameter("dt", 0)
        _date = dt
        return dt
    }

    override fun setDateInt(newValue: Int) {
        val dateLocal = _date
        // When nothing is cached yet, the value is written even if it equals what is already
        // stored.
        if (dateLocal == null || newValue != dateLocal) {
            setParameter("dt", newValue)
            _date = newValue
        }
    }

    override fun getTaxDateInt(): Int {
        val taxDateLocal = _taxDate
        if (taxDateLocal != null) return taxDateLocal
        // An invalid or zero "td" falls back to the date and is not cached, so a later change to
        // the date is still followed.
        DateUtil.getValidYYYYMMDD(getIntParameter("td", 0))?.let {
            _taxDate = it
            return it
        }
        return getDateInt()
    }

    override fun setTaxDateInt(newValue: Int) {
        val taxDateLocal = _taxDate
        if (taxDateLocal == null || newValue != taxDateLocal) {
            setParameter("td", newValue)
            _taxDate = newValue
        }
    }

    override fun getDateEntered(): Long {
        val dateEnteredLocal = _dateEntered
        if (dateEnteredLocal != null) return dateEnteredLocal
        val dt = getLongParameter("dtentered", 0L)
        _dateEntered = dt
        return dt
    }

    override fun setDateEntered(newValue: Long) {
        // A value of 0 means "now", so 0 is never stored here.
        val newVal = if (newValue == 0L) System.currentTimeMillis() else newValue
        val dateEnteredLocal = _dateEntered
        if (dateEnteredLocal == null || newVal != dateEnteredLocal) {
            setParameter("dtentered", newVal)
            _dateEntered = newVal
        }
    }

    override fun getOtherTxnCount(): Int {
        return splits.size
    }

    override fun getParentTxn(): ParentTxn {
        return this
    }

    override fun getOtherTxn(i: Int): AbstractTxn {
        return splits[i]
    }

    /**
     * Tells whether this transaction involves a transfer to the given acct.
     */
    @Synchronized
    override fun isTransferTo(acct: Account?): Boolean {
        for (st in splits) {
            if (st.account == acct) {
                return true
            }
        }
        return false
    }

    override val otherSideAccount: Account?
        get() {
            // Only the first split's account is returned; with no splits the result is null.
            if (getSplitCount() > 1) {
                System.err.println(
                    "warning: ParentTxn with >1 splits being used as Txn - acct: " +
                            account.getFullAccountName() + " date: " + getDateInt() + " value: " + getValue() +
                            " splits: " + getSplitCount()
                )
            }
            val split = getSplit(0) ?: return null
            return split.account
        }

    override val txnValue: CurrencyAmount
        get() {
            // The assert runs only when assertions are enabled. With no splits, splits[0] throws
            // IndexOutOfBoundsException regardless.
            assert(getSplitCount() == 1) { "Coding error: txnValue was called on a multi-split transaction" }
            return splits[0].otherValue
        }

    override val otherValue: CurrencyAmount
        get() {
            assert(getSplitCount() == 1) { "Coding error: otherValue was called on a multi-split transaction" }
            // With no splits, this throws NullPointerException.
            return getSplit(0)!!.txnValue
        }


    /**
     * Get the total value of all this txn's splits. This gives the total change in the account's balance.
     */
    override fun getValue(): Long {
        var sum: Long = 0
        var st: SplitTxn
        for (eachSplit in splits) {
            st = eachSplit
            sum += st.getParentAmount()
        }
        return sum
    }

    /**
     * Returns true if this transaction or at least one of its child splits are dirty.
     */
    override fun isDirty(): Boolean {
        // A change to any split marks the parent dirty, even when the parent's own fields are
        // unchanged.
        if (super.isDirty()) return true
        var i = 0
        while (i < splits.size) {
            if (splits[i].isDirty) {
                return true
            }
            i++
        }
        return false
    }

    override fun setDirty(isDirty: Boolean) {
        super.setDirty(isDirty)
    }

    override fun getCheckNumber(): String {
        val checkLocal = _checkNumber
        if (checkLocal != null) return checkLocal
        var chk = ""
        chk = getParameter("chk", chk)!!
        _checkNumber = chk
        return chk
    }

    override fun setCheckNumber(newCheckNumber: String) {
        // check to avoid modifying data unnecessarily
        if (newCheckNumber != _checkNumber) {
            setParameter("chk", newCheckNumber)
            _checkNumber = newCheckNumber
        }
    }

    fun getMemo(): String {
        val memoLocal = _memo
        if (memoLocal != null) return memoLocal
        var memo = ""
        memo = getParameter("memo", memo)!!
        _memo = memo
        return memo
    }

    fun setMemo(newValue: String) {
        val newStr = newValue
        if (newStr != _memo) {
            // Interning lets repeated memo text share one String instance.
            val storable = newStr.intern()
            setParameter("memo", storable)
            _memo = storable
        }
    }

    override val transferType: String
        get() {
            val transferTypeLocal = _transferType
            if (transferTypeLocal != null) return transferTypeLocal
            // An unset transfer type reads as "xfrtp_bank".
            var `val` = "xfrtp_bank" // default
            `val` = getParameter("xfer_type", `val`)!!
            _transferType = `val`
            return `val`
        }

    /**
     * The public setter writes xfer_type, then re-derives investTxnType from it; that setter
     * writes xfer_type again with the canonical value for the guessed type. So an unrecognised
     * value is guessed as BANK and stored as "xfrtp_bank".
     */
    override fun setTransferType(newValue: String) {
        if (newValue != _transferType) { // note that we make sure to intern the stored value
            val storable = newValue.intern()
            setParameter("xfer_type", storable)
            _transferType = storable
            // if we've changed the transfer type, then we need to change
            // the invest txn type as well
            setTransferType(storable, true)
        }
    }

    /**
     * With exactly one split, its list is returned as is. With several, a set drops duplicate
     * keywords and gives no fixed order. With none, the result is an empty list.
     */
    override fun getOtherKeywords(): List<String> {
        // either report the "other keywords" as the sole single split's keywords, or
        // if it's a multi-split transaction, report all of the split keywords
        if (getOtherTxnCount() == 1) {
            val onlySplit = getSplit(0)
            if (onlySplit != null) {
                val keywords = onlySplit.keywords
                if (keywords != null) {
                    return keywords
                }
            }
        } else {
            val otherTags = java.util.HashSet<String>()
            for (oSplit in splits) {
                otherTags.addAll(oSplit.keywords)
            }
            return otherTags.toList()
        }
        return emptyList()
    }

    /**
     * @param type                   the new transfer type to set
     * @param autoSetInvestTxnTypeIf must be set to "true" to auto configure the invest transaction type from the transfer type
     */
    private fun setTransferType(type: String, autoSetInvestTxnTypeIf: Boolean) {
        // Callers from the investTxnType setter must pass false; passing true there would bounce
        // between the two setters without end.
        setParameter("xfer_type", type)
        _transferType = type
        if (autoSetInvestTxnTypeIf) {
            val iTxnType = guessedInvestTxnType(type)
            investTxnType = iTxnType
        }
    }

    var investTxnType: InvestTxnType
        /**
         * Gets the invest transaction type of this ParentTxn. If the invest transaction type is not explicitly defined on the txn, then
         * we'll synthesize it from the transfer type.
         *
         * @return the InvestTxnType that most closely maps this ParentTxn
         */
        get() = InvestTxnType.txnTypeForStringID(getParameter("invest.txntype"))
            ?: guessedInvestTxnType(this.transferType)
        /**
         * Stores the invest transaction type in the parameters of the transaction and sets the matching
         * transfer type, without guessing the invest transaction type again.
         *
         * Some invest transaction types don't translate directly to a transfer type. For instance, dividends that
         * are "cash" don't have an equivalent transfer type, so the invest transaction type is stored separately.
         *
         * @param txnType the invest txn type to set on the ParentTxn
         */
        set(txnType) {
            setParameter("invest.txntype", txnType.idString)
            when (txnType) {
                InvestTxnType.BUY, InvestTxnType.SELL -> setTransferType("xfrtp_buysell", false)
                InvestTxnType.BUY_XFER, InvestTxnType.SELL_XFER -> setTransferType("xfrtp_buysellxfr", false)
                // Both dividend types share one transfer type, so the "reinvest" flag is what lets
                // the guess tell them apart later.
                InvestTxnType.DIVIDEND_REINVEST, InvestTxnType.DIVIDEND -> {
                    setParameter(
                        "reinvest",
                        if (InvestTxnType.DIVIDEND_REINVEST == txnType) "true" else "false"
                    )
                    setTransferType("xfrtp_dividend", false)
                }

                InvestTxnType.DIVIDENDXFR -> setTransferType("xfrtp_dividendxfr", false)
                InvestTxnType.SHORT, InvestTxnType.COVER -> setTransferType("xfrtp_shortcover", false)
                InvestTxnType.MISCINC, InvestTxnType.MISCEXP -> setTransferType("xfrtp_miscincexp", false)
                InvestTxnType.BANK -> setTransferType("xfrtp_bank", false)
            }
        }

    /**
     * Buy/sell, short/cover and transfer types take their sign from the security split's value. If
     * there is no security split or its value is 0, the negated total is used instead. For
     * example, a total of 1500 gives an amount of -1500, which maps to SELL.
     */
    private fun guessedInvestTxnType(xferType: String): InvestTxnType {
        when (xferType) {
            "xfrtp_bank" -> return InvestTxnType.BANK
            "xfrtp_buysellxfr" -> {
                val splitTxn = TxnUtil.getSecurityPart(this)
                val amount = if (splitTxn == null || splitTxn.value == 0L) -getValue() else splitTxn.value
                return if (amount < 0) InvestTxnType.SELL_XFER else InvestTxnType.BUY_XFER
            }

            "xfrtp_dividend" -> return if (this.getBooleanParameter("reinvest") == true) InvestTxnType.DIVIDEND_REINVEST else InvestTxnType.DIVIDEND
            "xfrtp_dividendxfr" -> return InvestTxnType.DIVIDENDXFR
            "xfrtp_shortcover" -> {
                val splitTxn = TxnUtil.getSecurityPart(this)
                val amount = if (splitTxn == null || splitTxn.value == 0L) -getValue() else splitTxn.value
                return if (amount < 0) InvestTxnType.SHORT else InvestTxnType.COVER
            }

            "xfrtp_buysell" -> {
                val splitTxn = TxnUtil.getSecurityPart(this)
                val amount = if (splitTxn == null || splitTxn.value == 0L) -getValue() else splitTxn.value
                return if (amount < 0) InvestTxnType.SELL else InvestTxnType.BUY
            }

            "xfrtp_miscincexp" -> return if (getValue() < 0) InvestTxnType.MISCEXP else InvestTxnType.MISCINC
            else -> return InvestTxnType.BANK
        }
    }

    @Synchronized
    fun addSplit(newSplit: SplitTxn) {
        // The txn is marked dirty and the parent is set even when the split is already present;
        // contains uses equals, so no duplicate is added.
        this.setDirty()
        newSplit.setParentTxn(this)
        if (!splits.contains(newSplit)) {
            splits.add(newSplit)
        }
    }

    fun getSplit(i: Int): SplitTxn? {
        return splits.getOrNull(i)
    }

    fun getSplitCount(): Int {
        return splits.size
    }

    /**
     * Returns an unmodifiable view of this transaction's splits.
     */
    fun getAllSplits(): List<SplitTxn> {
        return Collections.unmodifiableList(splits)
    }

    fun getRemovedSplit(i: Int): SplitTxn? {
        // Unlike getSplit, an index out of range throws here instead of returning null.
        return removedSplits[i]
    }

    fun getRemovedSplitCount(): Int {
        return removedSplits.size
    }

    fun clearRemovedSplits() {
        removedSplits.clear()
    }

    @Synchronized
    fun removeSplit(sTxnIdx: Int): Boolean {
        // An index out of range returns false without changing anything.
        if (sTxnIdx < 0 || sTxnIdx >= splits.size) {
            return false
        }
        return removeSplit(splits[sTxnIdx])
    }

    @Synchronized
    fun removeSplit(splitToRemove: SplitTxn?): Boolean {
        if (splitToRemove == null) return false
        // The removed split stays in removedSplits until it is cleared; the txn is marked dirty
        // only when something was actually removed.
        if (splits.remove(splitToRemove)) {
            removedSplits.add(splitToRemove)
            this.setDirty()
            return true
        }
        return false
    }

    /**
     * Returns the index of the given split transaction (or of a split with the same ID, in case the split
     * is a different instance after a resync operation), or -1 if it isn't found.
     */
    @Synchronized
    fun indexOfSplit(sTxn: SplitTxn): Int {
        var i = 0
        for (splitTxn in splits) {
            // Matching by uuid finds the split even after a resync has replaced its instance.
            if (splitTxn === sTxn || splitTxn.uuid == sTxn.uuid) return i
            i++
        }
        return -1
    }

    @Synchronized
    override fun duplicate(): ParentTxn {
        val dup = ParentTxn(book)
        dup.setEditingMode()
        dup.itemWasUpdated(this.syncInfo)
        // then, to bring over the removed splits, we just take advantage of the fact that we are their
        // parent and poke them directly
        for (rSplit in removedSplits) {
            dup.removedSplits.add(rSplit.duplicate(dup))
        }
        return dup
    }

    @Synchronized
    fun duplicateAsNew(): ParentTxn {
        val ptxn = ParentTxn(book)
        ptxn.setEditingMode()
        ptxn.setDateEntered(System.currentTimeMillis())
        ptxn.setAccount(account)
        ptxn.setMemo(getMemo())
        ptxn.setDateInt(getDateInt())
        ptxn.setTaxDateInt(getTaxDateInt())
        ptxn.setCheckNumber(getCheckNumber())
        ptxn.setDescription(description)
        ptxn.setTransferType(transferType)
        ptxn.clearedStatus = clearedStatus
        ptxn.setKeywords(keywords)
        ptxn.setAddress(address)
        // These raw copies must follow setTransferType. The new txn has no splits yet, so the
        // guess sees a value of 0 and picks, for example, BUY for "xfrtp_buysell". These lines
        // replace that guess with the source's own stored values.
        ptxn.setParameter("xfer_type", getParameter("xfer_type", null as String?))
        ptxn.setParameter("reinvest", getParameter("reinvest", null as String?))
        ptxn.setParameter("invest.txntype", getParameter("invest.txntype", null as String?))
        // ok, do the splits, note that we're only supposed to handle non-removed splits
        for (split in splits) {
            val newSplit = SplitTxn(ptxn)
            newSplit.setAccount(split.account)
            newSplit.setAmount(split.splitAmount, split.rate, split.parentAmount)
            newSplit.clearedStatus = split.clearedStatus
            newSplit.setDescription(split.description)
            newSplit.keywords = split.keywords
            newSplit.setParameter("invest.splittype", split.getParameter("invest.splittype", null as String?))
            newSplit.setParameter("split_calc", split.getParameter("split_calc", null as String?))
            newSplit.setParameter("split_pair", split.getParameter("split_pair", null as String?))
            newSplit.checkNumber = split.checkNumber
            ptxn.addSplit(newSplit)
        }
        return ptxn
    }

    fun toMultilineString(): String {
        return synchronized(this) {
            val sb = StringBuffer("ParentTxn($uuid): ")
            sb.append("val=").append(this.getValue()).append("; ")
            sb.append("date=").append(getDateInt()).append("; ")
            sb.append("chk=").append(getCheckNumber()).append("; ")
            sb.append("desc=").append(description).append("; ")
            sb.append("stat=").append(clearedStatus).append("; ")
            sb.append("acct=").append(account).append("; ")
            if (isDirty()) sb.append("(dirty)")
            val splCount = getSplitCount()
            for (i in 0 until splCount) {
                sb.append("\n   ").append(getSplit(i))
            }
            sb.toString()
        }
    }

    override fun toString(): String {
        return synchronized(this) {
            val sb = StringBuffer("[ParentTxn($uuid) ")
            sb.append(this.getDateInt()).append(' ')
            sb.append("desc=").append(description).append("; ")
            sb.append("val=").append(this.getValue()).append("; ")
            sb.append("stat=").append(clearedStatus).append("; ")
            sb.append("#splits=").append(this.getSplitCount()).append("; ")
            sb.append("chk=").append(getCheckNumber()).append("; ")
            sb.append("acct=").append(account).append("; ")
            if (isDirty()) sb.append("dirty; ")
            sb.append("splits=")
            val splCount = getSplitCount()
            var i = 0
            while (i < splCount) {
                sb.append(this.getSplit(i)).append(", ")
                i++
            }
            sb.append("; ]")
            sb.toString()
        }
    }

    companion object {
        /**
         * The sync item type of transactions.
         */
        const val SYNCABLE_TYPE_VALUE = "txn"

        /**
         * Matches flattened split keys such as "12.date"; a bare "12" does not match.
         */
        private val splitKeyPattern = Pattern.compile("\\d+\\..*")

        /**
         * Make a ParentTxn object in the given `book`.
         *
         * @return a parentTxn object with the specified attribs
         */
        @JvmStatic
        fun makeParentTxn(
            book: AccountBook,
            date: Int,
            taxDate: Int,
            dateEntered: Long,
            checkNumber: String = "",
            account: Account,
            description: String,
            memo: String = "",
            id: Long = 0,
            status: Byte = AbstractTxn.ClearedStatus.UNRECONCILED.getCode()
        ): ParentTxn {
            val txn = ParentTxn(book)
            txn.setEditingMode()
            txn.setDateInt(date)
            txn.setTaxDateInt(taxDate)
            // Passing 0 stores the current time, as setDateEntered does.
            txn.setDateEntered(dateEntered)
            txn.setCheckNumber(checkNumber)
            txn.setAccount(account)
            txn.setDescription(description)
            txn.setMemo(memo)
            // id is stored as oldTxnID; the default of 0 is passed through unchanged.
            txn.oldTxnID = id
            txn.setStatus(status)
            return txn
        }
    }

    override val syncItemType: String
        get() = SYNCABLE_TYPE_VALUE
}
