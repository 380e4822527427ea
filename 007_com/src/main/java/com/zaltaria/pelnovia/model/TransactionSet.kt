package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The set of all Transactions for a given book.  */
class TransactionSet(private val book: AccountBook) : Iterable<AbstractTxn> {
    /** If any transaction changes are made, this flag will be set to true.  */
    var isDirty: Boolean = false
        private set

    fun setDirty() {
        this.isDirty = true
    }

    fun resetDirtyFlags() {
        this.isDirty = false
    }

    @Suppress("deprecation")
    fun loadTxn(t: ParentTxn) {
        t.resetDirty()
        // A dateEntered of 0 is treated as unset.
        if (t.getDateEntered() == 0L) {
            // if no date entered has been set, then we must initialize it
            t.dateEntered = System.currentTimeMillis()
        }
        synchronized(this) {
            txns[t.uuid] = t
            val splitCount = t.getSplitCount()
            for (i in 0..<splitCount) {
                val split = t.getSplit(i)
                if (split != null) {
                    txns[split.uuid] = split
                }
            }
        }
    }

    /** Called after loading data to perform any required additional startup processing  */
    fun doneLoading() {
    }

    /** Log a new transaction.  */
    fun addNewTxn(t: ParentTxn?) {
        // A null txn is ignored. Only syncItem is called here; the map and listeners are not
        // touched.
        if (t == null) return
        t.syncItem()
    }

    /** Incorporate a NEW txn that is now being made real  */
    fun registerNewTxn(t: ParentTxn?) {
        // we need to add ourselves to the transaction map
        if (t == null) return

        synchronized(this) {
            if (t.getDateEntered() == 0L) {
                // if no date entered has been set, then we must initialize it
                t.dateEntered = System.currentTimeMillis()
            }
            txns[t.uuid] = t
            val splitCount = t.getSplitCount()
            for (i in 0..<splitCount) {
                val split = t.getSplit(i)
                if (split != null) {
                    txns[split.uuid] = split
                }
            }
        }
        // Notifications run outside the lock, the parent first and then each split. Balances are
        // refreshed before the set is marked dirty.
        notifyTxnAdded(t)
        for (i in 0..<t.getSplitCount()) {
            val split = t.getSplit(i)
            if (split != null) {
                notifyTxnAdded(split)
            }
        }

        // we have to refresh the accts
        book.refreshAccountBalances()
        this.isDirty = true
    }

    fun removeTxn(txn: AbstractTxn) {
        // If the split is the parent's only split, the whole parent is removed instead of leaving
        // a txn with no splits.
        if (txn is SplitTxn) {
            val ptxn: ParentTxn = txn.getParentTxn()
            if (ptxn.getSplitCount() <= 1) {
                // removing the last split removes the whole txn
                removeTxn(ptxn)
            } else {
                // remove this split from the parent txn
                ptxn.removeSplit(txn)
                txnModified(ptxn)
            }
        } else {
            val ptxn: ParentTxn = txn.getParentTxn()
            // This only logs the removal. The map changes when txnWasRemoved is called back.
            book.logRemovedItem(ptxn)
        }
    }

    /** This is a callback method that only gets called when a Txn has been really and truly removed.  */
    fun txnWasRemoved(txn: ParentTxn) {
        synchronized(this) {
            this.isDirty = true
            txns.remove(txn.getUUID())
            // Attachment tags are cleared for the parent, its current splits and its removed
            // splits before they leave the map.
            for (attachKey in txn.getAttachmentKeys()) {
                txn.removeAttachmentTag(attachKey)
            }
            // we also have to walk thru all the transactions and remove any splits
            val splitCount = txn.getSplitCount()
            for (i in 0..<splitCount) {
                val splitTxn: SplitTxn? = txn.getSplit(i)
                if (splitTxn != null) {
                    for (attachKey in splitTxn.getAttachmentKeys()) {
                        splitTxn.removeAttachmentTag(attachKey)
                    }
                    txns.remove(splitTxn.getUUID())
                }
            }
            // also walk any removed splits
            for (splitTxn in txn.getRemovedSplits()) {
                for (attachKey in splitTxn.getAttachmentKeys()) {
                    splitTxn.removeAttachmentTag(attachKey)
                }
                txns.remove(splitTxn.getUUID())
            }
        }
        // Only the parent and its current splits are reported; removed splits leave the map
        // without a notification.
        notifyTxnRemoved(txn)
        for (i in 0..<txn.getSplitCount()) {
            val splitTxn: SplitTxn? = txn.getSplit(i)
            if (splitTxn != null) {
                notifyTxnRemoved(splitTxn)
            }
        }
    }

    /**
     * This method is called whenever a transaction has been updated but not replaced.
     *
     * This is generally called as the result of an update in the transaction register or wizard.
     */
    fun txnWasUpdated(t: ParentTxn, isAllNew: Boolean) {
        val modifiedTxns: MutableList<AbstractTxn> = ArrayList<AbstractTxn>()
        val removedTxns: MutableList<AbstractTxn> = ArrayList<AbstractTxn>()
        // The lock order is this set, then the txn. Listener calls are collected here and made
        // only after both locks are released.
        synchronized(this) {
            this.isDirty = true
            synchronized(t) {
                // update the list of all splits
                var split: SplitTxn?
                val splitCount = t.getSplitCount()
                var i = 0
                while (i < splitCount) {
                    split = t.getSplit(i)
                    if (split != null) {
                        // With isAllNew the map entries are replaced by these instances. Otherwise
                        // only UUIDs that are not yet mapped are added, and existing instances
                        // stay.
                        if (isAllNew) {
                            txns[split.uuid] = split
                        } else if (!txns.containsKey(split.uuid)) {
                            txns[split.uuid] = split
                        }
                    }
                    i++
                }
                // notify any listeners to refresh the split
                for (j in 0..<t.getSplitCount()) {
                    split = t.getSplit(j)
                    if (split != null) {
                        modifiedTxns.add(split)
                    }
                }

                // now walk any removed splits and remove them
                for (siter in t.getRemovedSplits()) {
                    val removedSplit = siter as SplitTxn
                    // make sure this is mapped by the right id
                    val rsplit = txns[removedSplit.uuid]
                    // A split listed as removed may differ from the instance the map holds under
                    // its UUID. The mapped one is reported to listeners only if it is a SplitTxn
                    // of this same parent; otherwise the split from the removed list is reported.
                    val removed =
                        if (rsplit is SplitTxn && rsplit.getParentTxn()
                                .getUUID() == t.getUUID()
                        ) rsplit else removedSplit
                    txns.remove(removed.uuid)
                    removedTxns.add(removed)
                }
                // The removed list is cleared so that a later update does not remove or report
                // these splits again.
                t.clearRemovedSplits()

                // add the transaction
                if (isAllNew) {
                    txns[t.uuid] = t
                } else if (!txns.containsKey(t.uuid)) {
                    txns[t.uuid] = t
                }
                modifiedTxns.add(t)
            }
        }
        // Removals are reported before modifications. The parent is the last item in modifiedTxns,
        // so it is reported after all its splits.
        for (txn in removedTxns) {
            notifyTxnRemoved(txn)
        }
        for (txn in modifiedTxns) {
            notifyTxnModified(txn)
        }

        // we have to refresh the accts
        book.refreshAccountBalances()
    }

    /** This method is called whenever a single AbstractTxn is updated.  */
    fun txnModified(t: AbstractTxn) {
        val ptxn: ParentTxn = t.getParentTxn()
        // Any change is logged against the parent txn.
        book.logModifiedItem(ptxn)
    }

    private fun notifyTxnAdded(t: AbstractTxn) {
        // The dirty state is reset before listeners run. Each listener's exceptions are swallowed
        // so that one failing listener does not stop the others.
        t.resetDirty()
        for (l in listeners) {
            try {
                l.transactionAdded(t)
            } catch (_: Throwable) {
            }
        }
    }

    private fun notifyTxnModified(t: AbstractTxn) {
        t.resetDirty()
        try {
            for (l in listeners) {
                try {
                    l.transactionModified(t)
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Unlike add and modify, removal leaves the txn's dirty state untouched.
     */
    private fun notifyTxnRemoved(t: AbstractTxn) {
        for (l in listeners) {
            try {
                l.transactionRemoved(t)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Listeners may add or remove listeners during a notification, because each loop iterates a
     * snapshot of the list.
     */
    private val listeners = CopyOnWriteArrayList<TransactionListener>()

    fun addTransactionListener(listener: TransactionListener) {
        listeners.add(listener)
    }

    fun removeTransactionListener(listener: TransactionListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * This is a live view of the map values, and its iteration order is unspecified. Removing
     * through the iterator deletes the mapping without notifying listeners or setting the dirty
     * flag.
     */
    override fun iterator(): MutableIterator<AbstractTxn> {
        return txns.values.iterator()
    }

    fun iterableTxns(): MutableIterable<AbstractTxn> {
        return txns.values
    }

    /** Returns a new set containing all transactions.  */
    @Suppress("deprecation")
    val allTxns: TxnSet
        get() = TxnSet(txns.values)

    /**
     * Splits are counted as well as parents, because both are stored in the map.
     */
    fun getTransactionCount(): Long {
        return txns.size.toLong()
    }

    @Synchronized
    fun calculateAcctBalances(balanceMap: HashMap<Account, Balances>) {
        // today's date, to tell current transactions from planned ones
        val today = DateUtil.getStrippedDateInt()

        // we have a lot of work to do.  And we'll loop thru all the transactions
        // a single time, updating our account as we go.
        for (txn in txns.values) {
            // Txns whose account has no entry in balanceMap are skipped.
            val acct: Account = txn.getAccount()
            val balances = balanceMap.get(acct)
            if (balances == null) continue

            // walk thru all income and expense transactions and figure out the effect each has
            val txnDate = txn.getDateInt()
            val txnStatus: AbstractTxn.ClearedStatus? = txn.getClearedStatus()

            // now we have to adjust this value by the effect of the currency
            val curr: CurrencyType = acct.getCurrencyType()
            // Values are adjusted with the date of each txn. For example, a non-new CLEARED txn of
            // 500 dated tomorrow adds 500 to balance, confirmed, cleared and reconciling balances,
            // but not to the current balance.
            val txnVal = curr.adjustValueForSplitsInt(txnDate, txn.getValue())

            balances.balance += txnVal
            balances.txnCount += 1

            // for now, the definition of the current balance is the sum of all transactions that
            // happened on this date or earlier (that is, a day in the future is "planned")
            if (txnDate <= today) {
                balances.currentBalance += txnVal
            }

            // the confirmed balance excludes new transactions
            if (!txn.isNew()) {
                balances.confirmedBalance += txnVal
            }

            // calculate the cleared balance
            if (txnStatus == AbstractTxn.ClearedStatus.CLEARED) {
                balances.clearedBalance += txnVal
            }

            // calculate the reconciling balance
            if (txnStatus != AbstractTxn.ClearedStatus.UNRECONCILED) {
                balances.reconcilingBalance += txnVal
            }
            if (txn.isNew()) {
                balances.newTxnCount++
            }
        }
    }

    /**
     * Obtains a Payee string for a given transaction amount
     * and time.
     */
    fun findBestMatch(payee: String?, amount: Long, acct: Account?): ParentTxn? {
        var payee = payee
        // A null payee or account, or a payee that is empty after trimming, yields null.
        if ((payee == null) || (acct == null)) return null

        payee = payee.trim()

        // the best match is defined as the most recent txn that
        // matches the payee, as well as the amount within a certain range
        var lastMatch: ParentTxn? = null
        var lastMatchDate = 0

        if (payee.length > 0) {
            synchronized(this) {
                for (txn in txns.values) {
                    // Only exact ParentTxn instances in the same account object are candidates.
                    // The >= date test lets later-dated txns replace an earlier match, and on
                    // equal dates the one iterated last wins.
                    if ((txn.getAccount() === acct) && (txn.getDateInt() >= lastMatchDate) && txn.javaClass == ParentTxn::class.java
                    ) {
                        // first we'll look for an exact match
                        val description: String = txn.description
                        // The exact pass is case-sensitive and compares against the untrimmed
                        // description.
                        if (description == payee) {
                            // found a better match
                            lastMatch = txn as ParentTxn
                            lastMatchDate = txn.getDateInt()
                        }
                    }
                }
            }
            if (lastMatch != null) {
                return lastMatch
            }

            // no match found, check for any transactions that start with the first two words
            // search for the first space
            var wordMatchEnd = payee.indexOf(' ', 0)
            // search for the second word
            wordMatchEnd = payee.indexOf(' ', wordMatchEnd + 1)
            if (wordMatchEnd > 0) {
                payee = payee.substring(0, wordMatchEnd)
            }
            // convert to uppercase
            payee = payee.uppercase(Locale.getDefault())
            synchronized(this) {
                for (txn in txns.values) {
                    if ((txn.getAccount() === acct) && (txn.getDateInt() >= lastMatchDate) && txn.javaClass == ParentTxn::class.java
                    ) {
                        val description: String = txn.description
                        // then check the first 2 words
                        if (description.uppercase(Locale.getDefault()).startsWith(payee)) {
                            // if the amounts would nearly match,
                            // update the best match
                            var percentage = 1.0 * amount
                            val txnValue = txn.getValue()
                            percentage = (if (txnValue == 0L) 0.0 else percentage / txnValue * 100)
                            if (percentage > 90 && percentage < 110) {
                                // found a better match
                                lastMatch = txn as ParentTxn
                                lastMatchDate = txn.getDateInt()
                            }
                        }
                    }
                }
            }
            if (lastMatch != null) {
                return lastMatch
            }

            // still no match.. check for the first word
            wordMatchEnd = payee.indexOf(' ', 0)
            if (wordMatchEnd > 0) {
                payee = payee.substring(0, wordMatchEnd)
            }
            // convert to uppercase
            payee = payee.uppercase(Locale.getDefault())
            synchronized(this) {
                for (txn in txns.values) {
                    if ((txn.getAccount() === acct) && (txn.getDateInt() >= lastMatchDate) && txn.javaClass == ParentTxn::class.java
                    ) {
                        val description: String = txn.description
                        // then check the first word
                        if (description.uppercase(Locale.getDefault()).startsWith(payee)) {
                            // if the amounts would nearly match,
                            // update the best match
                            var percentage = 1.0 * amount
                            val txnValue = txn.getValue()
                            // Here the percentage is absolute and the band is wider, so -950
                            // against 1000 gives 95 and matches.
                            percentage = (if (txnValue == 0L) 0.0 else Math.abs(percentage / txnValue * 100))
                            if (percentage > 80 && percentage < 120) {
                                // found a better match
                                lastMatch = txn as ParentTxn
                                lastMatchDate = txn.getDateInt()
                            }
                        }
                    }
                }
            }
        }
        return lastMatch
    }

    fun getTxnByID(txnID: String): AbstractTxn? {
        return txns.get(txnID)
    }

    @Synchronized
    fun getTxnByLegacyID(txnID: Long): AbstractTxn? {
        // This is a linear scan, and the first hit in unspecified map order is returned.
        for (txn in txns.values) {
            if (txn.oldTxnID == txnID) {
                return txn
            }
        }
        return null
    }

    @Synchronized
    fun hasTxnsForAccount(acct: Account?): Boolean {
        for (txn in txns.values) {
            if (txn.getAccount() == acct) {
                return true
            }
        }
        return false
    }

    /**
     * Returns a set of all the transactions that match the specified filter.
     * Returns an empty set if no matching transactions could be found.
     */
    @Suppress("deprecation")
    fun getTransactions(filter: TxnSearch): TxnSet {
        val ts = TxnSet()
        synchronized(this) {
            // matchesAll skips the per-txn filter. Every entry, split or parent, is cast to Txn.
            if (filter.matchesAll()) {
                ts.addAll(txns.values)
            } else {
                for (txn in txns.values) {
                    if (filter.matches(txn as Txn)) {
                        ts.addTxn(txn)
                    }
                }
            }
        }

        return ts
    }

    /** Returns the first transaction that matches the specified search  */
    fun getFirstMatch(separateSplitParents: Boolean, filter: TxnSearch): Txn? {
        if (separateSplitParents) {
            // if we need to split the parents, then use an iterator (which does that)
            val ti: MutableIterator<Txn> = TxnIterator(this, filter)
            return if (ti.hasNext()) ti.next() else null
        }
        // directly iterate over this list if no parents need to be separated
        for (txn in txns.values) {
            if (filter.matches(txn as Txn)) {
                return txn
            }
        }
        return null
    }

    /**
     * Appends, to a supplied collection, all the transactions that match the specified filter.
     * NOTE: does not separate parents and splits!
     */
    fun getTransactions(filter: TxnSearch, ts: MutableCollection<Txn>): Collection<Txn> {
        // Results are appended to the caller's collection, which is also returned.
        synchronized(this) {
            if (filter.matchesAll()) {
                ts.addAll(txns.values)
            } else {
                for (txn in txns.values) {
                    if (filter.matches(txn as Txn)) {
                        ts.add(txn)
                    }
                }
            }
        }

        return ts
    }

    /** Returns a list of the matching transactions  */
    fun getTxns(filter: TxnSearch?, ts: MutableCollection<Txn>): MutableCollection<Txn> {
        synchronized(this) {
            val txnIter = TxnIterator(this, filter)
            while (txnIter.hasNext()) {
                ts.add(txnIter.next())
            }
        }
        return ts
    }


    /** @return a set of all transactions associated with this account. */
    fun getTransactionsForAccount(acct: Account?): TxnSet {
        synchronized(this) {
            val txnSet = TxnSet()
            for (txn in txns.values) {
                if (txn.getAccount() == acct) {
                    txnSet.addTxn(txn)
                }
            }
            return txnSet
        }
    }

    /**
     * @return a list of all transactions associated with this account.
     * Unlike getTransactionsForAccount, this returns a plain list
     * rather than a TxnSet.
     */
    fun getTxnsForAccount(acct: Account): List<AbstractTxn> {
        synchronized(this) {
            val acctTxns = ArrayList<AbstractTxn>()
            for (txn in txns.values) {
                if (txn.getAccount() === acct) {
                    acctTxns.add(txn)
                }
            }
            return acctTxns
        }
    }

    /** Used by autocomplete  */
    fun matchSplitPayee(
        account: Account?,
        description: String,
        caseSensitive: Boolean,
        numMatches: Int
    ): Array<SplitTxn?>? {
        var description = description
        // The search text is uppercased once here. matchDescription uppercases it again, which
        // leaves it unchanged.
        if (!caseSensitive) description = description.uppercase(Locale.getDefault())

        // we have to loop thru the TxnSet to perform the correct match
        var matches: Array<SplitTxn?>? = null
        var matchCount = 0
        synchronized(this) {
            for (txn in txns.values) {
                // wrong account
                if (account != null && txn.getAccount() !== account) continue

                // will match an Expense or Income txn
                if (txn.javaClass == ParentTxn::class.java) {
                    val ptxn: ParentTxn = txn.getParentTxn()
                    // now loop thru this transactions splits
                    var j = ptxn.getSplitCount() - 1
                    while (j >= 0) {
                        val split = ptxn.getSplit(j)
                        if (split == null) {
                            j--
                            continue
                        }
                        if (matchDescription(description, split.description, caseSensitive)) {
                            if (matchCount == 0) {
                                matches = arrayOfNulls<SplitTxn>(numMatches)
                            }
                            matches!![matchCount] = split
                            matchCount++
                            if (matchCount >= numMatches) break
                        }
                        j--
                    }
                    if (matchCount >= numMatches) break
                } else if (txn.javaClass == SplitTxn::class.java) {
                    // match the description text
                    if (matchDescription(description, txn.description, caseSensitive)) {
                        if (matchCount == 0) {
                            matches = arrayOfNulls<SplitTxn>(numMatches)
                        }
                        matches!![matchCount] = txn as SplitTxn
                        matchCount++
                        if (matchCount >= numMatches) break
                    }
                }
            }
        }


        // trim the array down to the number of matches found
        if (matchCount > 0 && matchCount < matches!!.size) {
            val tmpMatches = arrayOfNulls<SplitTxn>(matchCount)
            System.arraycopy(matches, 0, tmpMatches, 0, matchCount)
            matches = tmpMatches
        }
        return matches
    }

    /**
     * Returns an array of [Txn]'s that match the specified text parameter.
     */
    fun matchPayee(
        account: Account?,
        description: String,
        caseSensitive: Boolean,
        numMatches: Int
    ): Array<ParentTxn>? {
        var description = description
        if (!caseSensitive) description = description.uppercase(Locale.getDefault())

        val matches = TreeSet<ParentTxn>(AccountUtil.DATE_THEN_AMOUNT_COMPARATOR)
        synchronized(this) {
            // Pass#0 only matches txns in the given account
            // Pass#1 matches txns in other accounts that are not transfers to the given account
            var pass = 0
            while (pass < 2) {
                for (txn in txns.values) {
                    // Pass 0 keeps only txns in the given account. Pass 1 runs only if pass 0
                    // found nothing, and then skips txns that are transfers to the account. With a
                    // null account both passes scan everything.
                    if (pass == 0 && account != null && txn.getAccount() !== account ||
                        (pass > 0 && account != null) && txn.isTransferTo(account)
                    ) {
                        continue
                    }

                    // will match an Expense or Income txn
                    if (txn.javaClass == ParentTxn::class.java) {
                        if (txn.isNew()) {
                            continue  // don't return new transactions
                        }
                        if (matchDescription(description, txn.description, caseSensitive)) {
                            // we must take either the first match with this description, or the most recent
                            // txn with this description (ie the later date)
                            var alreadyHavePayee = false
                            var matchToReplace: ParentTxn? = null
                            // Only one entry is kept per description: the one with the latest
                            // date. A newer txn with the same description replaces the older entry
                            // instead of being added beside it.
                            for (i in matches) {
                                if (i.description == txn.description) {
                                    if (i.dateInt < txn.dateInt) {
                                        // the match in our list has an earlier date than the one in
                                        // the txn set, update the one in the set
                                        matchToReplace = i
                                    } else {
                                        alreadyHavePayee = true
                                        // the set already has a txn with this payee that is not older, so we leave it as-is
                                    }
                                }
                            }
                            if (matchToReplace != null) {
                                // The old entry is removed before adding because a TreeSet places
                                // entries by its comparator. An element that compares equal to one
                                // already present is not added.
                                matches.remove(matchToReplace)
                                matches.add(txn as ParentTxn)
                            } else if (!alreadyHavePayee) {
                                matches.add(txn as ParentTxn)
                                // The set is capped at numMatches by dropping its first element
                                // under DATE_THEN_AMOUNT_COMPARATOR.
                                if (matches.size > numMatches) {
                                    // remove the first one, which will be the oldest (in earliest date order)
                                    matches.remove(matches.first())
                                }
                            }
                        }
                    }
                }

                if (0 < matches.size) break
                pass++
            }
        }
        // This returns null instead of an empty array when nothing matched.
        return if (matches.isEmpty()) null else matches.toTypedArray<ParentTxn>()
    }

    /**
     * This is a prefix test, so an empty matchStr matches every description.
     */
    private fun matchDescription(matchStr: String, possibleStr: String, caseSensitive: Boolean): Boolean {
        if (caseSensitive) {
            return possibleStr.startsWith(matchStr)
        } else {
            return possibleStr.uppercase(Locale.getDefault()).startsWith(matchStr.uppercase(Locale.getDefault()))
        }
    }

    fun removeAll() {
        // Only the map is cleared. Listeners are not told, and the dirty flag is left as it is.
        txns.clear()
    }

    /**
     * Keyed by UUID, this map holds parents and their splits side by side. Single reads work
     * without the lock, while compound updates and full scans synchronize on this set.
     */
    private val txns = ConcurrentHashMap<String, AbstractTxn>()

    fun getListOfTxnNodes(search: TxnSearch): MutableList<Txn> {
        val filteredTxnSet: MutableList<Txn> = ArrayList<Txn>()
        synchronized(this) {
            val txnIterator = TxnIterator(this)
            while (txnIterator.hasNext()) {
                val txn = txnIterator.next()
                if (search.matches(txn)) {
                    filteredTxnSet.add(txn)
                }
            }
        }
        return filteredTxnSet
    }

    private val nextTxnId = -1L
}
