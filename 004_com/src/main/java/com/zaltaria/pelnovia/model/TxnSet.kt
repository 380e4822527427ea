package com.zaltaria.pelnovia.model

import java.util.Collections

/**
 * This class represents a set of transactions, optionally with running balances.
 */
class TxnSet @JvmOverloads constructor(txnList: Collection<AbstractTxn>? = null) :
    Iterable<AbstractTxn> {

    private var txns: ArrayList<AbstractTxn> = if (txnList == null) ArrayList() else ArrayList(txnList)

    private var balances: LongArray? = null

    fun removeAll(c: Collection<AbstractTxn?>?) {
        txns.removeAll(c!!)
    }

    @Synchronized
    fun removeAllTxns() {
        txns.clear()
        if (balances != null) {
            // An empty array rather than null, so balance tracking stays switched on.
            balances = LongArray(0)
        }
    }

    @Synchronized
    fun setHoldBalances(trackBalances: Boolean) {
        if (trackBalances) {
            if (balances == null) {
                // An existing array is kept. A new one holds zeros until recalcBalances runs.
                balances = LongArray(txns.size)
            }
        } else {
            balances = null
        }
    }

    @Synchronized
    fun copyInto(txnList: MutableList<AbstractTxn>) {
        txnList.addAll(txns)
    }

    @Synchronized
    fun copyInto(txnList: MutableSet<AbstractTxn>) {
        txnList.addAll(txns)
    }

    @Synchronized
    fun copyInto(txnSet: TxnSet) {
        txnSet.addAll(txns)
    }

    @Synchronized
    fun addAll(txnList: Collection<AbstractTxn>?) {
        txnList?.let { txns.addAll(it) }
    }

    @Synchronized
    fun recalcBalances(startBalance: Long, negateBalances: Boolean) {
        recalcBalances(startBalance, negateBalances, false)
    }

    /**
     * Recalculate the balances for each transaction in this set.
     *
     * @param startBalance     The starting balance.
     * @param negateBalances   True if the balances should be negated (for display purposes)
     * @param reverseOrder     true if we should calculate balances going back from the most recent one. Or
     * go forward.
     */
    @Synchronized
    fun recalcBalances(startBalance: Long, negateBalances: Boolean, reverseOrder: Boolean) {
        // With tracking off this does nothing, and getBalanceAt then returns 0.
        if (balances == null) {
            return  // balances aren't enabled for this set!
        }

        // running balance, accumulated from the starting balance
        var runningBalance = startBalance

        // allocate a new array to hold the recalced balances
        val newBalances = LongArray(txns.size)

        // for reverse order we want to start from the VERY END and work backwards
        var balanceIdx = if (reverseOrder) txns.size - 1 else 0
        // In reverse the array is filled from the end, so balances[i] always belongs to txns[i]
        // whichever way the sum runs.
        val balanceIdxIncrement = if (reverseOrder) -1 else 1
        val txnIter: MutableIterator<AbstractTxn> =
            if (reverseOrder) ReverseIterator() else ForwardIterator()
        // each stored balance is the running balance, sign-flipped when negating
        val balanceMultiplier = if (negateBalances) -1 else 1
        while (txnIter.hasNext()) {
            val txn = txnIter.next()
            runningBalance += txn.value
            // Forward from 100 with values 20 and -5 gives 120 then 115. With negation it gives
            // -120 then -115.
            newBalances[balanceIdx] = balanceMultiplier * runningBalance
            balanceIdx += balanceIdxIncrement
        }
        // The array is sized to txns at this moment. Txns added later have no balance until the
        // next recalc.
        balances = newBalances
    }

    fun getTxnAt(i: Int): AbstractTxn = txns[i]

    fun getTxnByLegacyID(txnID: Long): AbstractTxn? {
        for (txn in txns) {
            if (txn.oldTxnID == txnID) {
                return txn
            }
        }
        return null
    }

    fun getTxnByID(uuid: String): AbstractTxn? {
        for (txn in txns) {
            if (txn.uuid == uuid) {
                return txn
            }
        }
        return null
    }
    
    /**
     * Returns 0 when balances are not being tracked.
     */
    fun getBalanceAt(i: Int): Long = if (balances == null) 0L else balances!![i]

    fun getTxn(i: Int): AbstractTxn? {
        if (i >= txns.size) {
            throw ArrayIndexOutOfBoundsException("$i >= ${txns.size}")
        }
        return txns[i]
    }

    val lastTxn: AbstractTxn?
        get() = txns[txns.size - 1]

    /**
     * Optimized for searching objects where .equals() may be expensive.
     *
     * @param txn transaction
     * @return index
     */
    fun indexOf(txn: AbstractTxn?): Int {
        if (txn == null) {
            return -1
        }
        var i = txns.size - 1
        while (0 <= i) {
            // i is decremented after the read, so i + 1 is the index that matched. Instances are
            // compared from the end first, and equals() is used only if none matches.
            if (txns[i--] === txn) {
                return i + 1
            }
        }
        return txns.indexOf(txn)
    }

    @Synchronized
    fun addTxn(txn: AbstractTxn) {
        txns.add(txn)
    }

    @Synchronized
    fun setTxnAt(txn: AbstractTxn, index: Int) {
        txns[index] = txn
    }

    @Synchronized
    fun insertTxnAt(txn: AbstractTxn, index: Int) {
        txns.add(index, txn)
    }

    @Synchronized
    operator fun contains(txn: AbstractTxn): Boolean {
        return txns.contains(txn)
    }

    @Synchronized
    fun removeTxnAt(i: Int) {
        txns.removeAt(i)
    }

    @Synchronized
    fun removeTxn(txn: AbstractTxn?): Boolean {
        return txns.remove(txn)
    }

    fun swap(index1: Int, index2: Int) {
        Collections.swap(txns, index1, index2)
    }

    fun getSize(): Int {
        return txns.size
    }

    override fun iterator(): MutableIterator<AbstractTxn> {
        // Plain iteration runs from the last txn to the first.
        return ReverseIterator()
    }

    private inner class ForwardIterator : MutableIterator<AbstractTxn> {

        private var currentIdx = 0

        override fun hasNext(): Boolean {
            return currentIdx < txns.size
        }

        override fun next(): AbstractTxn {
            // getTxn throws ArrayIndexOutOfBoundsException once past the end.
            return getTxn(currentIdx++)!!
        }

        override fun remove() {
            throw UnsupportedOperationException()
        }

    }

    private inner class ReverseIterator : MutableIterator<AbstractTxn> {

        /**
         * The start index is taken from the size when the iterator is created.
         */
        private var currentIdx = getSize() - 1

        override fun hasNext(): Boolean {
            return currentIdx >= 0
        }

        override fun next(): AbstractTxn {
            return getTxn(currentIdx--)!!
        }

        override fun remove() {
            throw UnsupportedOperationException()
        }
    }

    @Synchronized
    fun cloneTxns(): TxnSet {
        // The new set has its own list holding the same txn objects, and no balances.
        return TxnSet(txns)
    }

    @Synchronized
    fun toArray(): Array<AbstractTxn> {
        return txns.toTypedArray()
    }

    fun sortByField(sortField: Int) {
        sortWithComparator(TxnUtil.comparatorForField(sortField))
    }

    fun sortWithComparator(comparator: Comparator<Txn>) {
        Collections.sort(txns, comparator)
    }

}
