/*
 * Keeps the list of CurrencyType entries for an AccountBook and answers lookups by id, id string,
 * ticker and name. It works out which entry is the base currency, caches that choice, and can
 * switch the base by reconverting the other entries. Entries arrive in two ways. addCurrencyType
 * is for local additions, which mark the table dirty and sync the item; currencyWasAdded,
 * currencyWasUpdated and currencyWasDeleted only adjust the list and notify. Listeners are held
 * weakly, and their notifications can be suspended and later replayed once. Lookups scan the
 * unsynchronized list by index and restart if it shrinks mid-scan, while the companion only
 * forwards to CurrencyUtil.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.getNullIfBlank
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Table of CurrencyType entries.
 *
 */
class CurrencyTable(book: AccountBook) : Iterable<CurrencyType> {

    /**
     * Mutable; getCurrencyByUUID resolves through this book's item index, and setBaseType updates
     * its root account.
     */
    var book: AccountBook = book

    /**
     * Weak references mean registering does not keep a listener alive; cleared references are
     * purged by fireCurrencyTableModified and removeCurrencyListener.
     */
    private val listeners = ConcurrentLinkedQueue<WeakReference<CurrencyListener>>()

    /**
     * A plain ArrayList: some writers lock on LOCK, but the lookups read it without locking, hence
     * their restart-on-IndexOutOfBoundsException loops.
     */
    private val currencies = ArrayList<CurrencyType>()
    /**
     * Once set by the baseType getter or setBaseType, the getter returns it without rescanning;
     * nothing shown resets it to null.
     */
    private var storedBaseType: CurrencyType? = null

    /**
     * Placeholder built lazily by fallbackCurrency; addCurrencyType and currencyWasUpdated refuse
     * to put it into the list.
     */
    private var fallbackType: CurrencyType? = null

    /**
     * Table-level change flag; isDirty also reports true when any single currency is dirty.
     */
    private var dirty = false
    private val LOCK = "lock"
    /**
     * While false, fireCurrencyTableModified only records that a notification is pending.
     */
    private var doNotifications = true
    private var pendingNotifications = false

    /**
     * Resolution order is a cached base, then the first entry flagged "isbase", then the first
     * entry of type CURRENCY, then the placeholder. For example, a list of [a security, USD] with
     * no flag yields USD. The placeholder is not cached, so a currency added later can still
     * become the base.
     */
    val baseType: CurrencyType
        get() {
            if (storedBaseType != null) return storedBaseType!!
            // look for the currency tag that says the currency is the base type
            for (c in currencies) {
                val isBase = c.getBooleanParameter("isbase", false)
                if (isBase) {
                    storedBaseType = c
                    return c
                }
            }
            // failing that, return the first real currency...
            for (c in currencies) {
                if (c.currencyType == CurrencyType.Type.CURRENCY) {
                    storedBaseType = c
                    return c
                }
            }
            // if this doesn't exist either, then you're in a really sorry state...
            return fallbackCurrency
        }

    /**
     * Holds both the instance lock and LOCK. Passing the current base again is a no-op, checked by
     * identity.
     */
    @Synchronized
    fun setBaseType(newBaseType: CurrencyType) {
        if (newBaseType === storedBaseType) return
        synchronized(LOCK) {
            // first convert all the other currencies to the new base
            currencies.filter { t -> t.uuid != newBaseType.uuid }.forEach { t -> t.convertToNewBase(newBaseType) }
            if (!contains(newBaseType)) {
                // isLoading is true, so this add neither marks dirty nor notifies; the new base is
                // synced below instead.
                addCurrencyType(newBaseType, true) // if the new base currency isn't in our list, add it.
            }
            newBaseType.convertToNewBase(newBaseType)
            this.storedBaseType = newBaseType
            // The base is stored with a rate of 1.0 and the "isbase" flag that the baseType getter
            // looks for.
            newBaseType.setRate(1.0, null)
            newBaseType.setParameter("isbase", true)
            newBaseType.setCurrencyParameter(null, "rel_curr_id", "relative_to_currid", null)
            newBaseType.syncItem()
            // A failure to update the root account is only logged; the conversions above stay
            // applied and dirty is still set. Listeners are not notified by this method.
            try {
                val root = book.getRootAccount()
                root?.setCurrencyType(newBaseType)
            } catch (e: java.lang.Exception) {
                System.err.println("error setting new base currency: $e")
                e.printStackTrace(System.err)
            }
            dirty = true
        }
    }

    fun addCurrencyListener(listener: CurrencyListener) {
        // No duplicate check, so a listener added twice is notified twice; the caller must hold a
        // strong reference or it may be collected.
        listeners.add(WeakReference(listener))
    }

    fun removeCurrencyListener(listener: CurrencyListener) {
        // Drops every entry equal to the listener, duplicates included, along with any already
        // cleared references.
        listeners.removeIf { ref -> ref.get() == null || ref.get() == listener }
    }

    fun clearListeners() {
        listeners.clear()
    }

    override fun iterator(): MutableIterator<CurrencyType> {
        // Returns the live list's own iterator: remove() edits the table without marking it dirty
        // or notifying, and modifying the list during iteration throws
        // ConcurrentModificationException.
        return currencies.iterator()
    }

    /**
     * Exceptions thrown by one listener are logged and do not stop delivery to the rest.
     */
    fun fireCurrencyTableModified() {
        if (!doNotifications) {
            pendingNotifications = true
            return
        }
        // clear any listeners that no longer are valid
        listeners.removeIf { l -> l.get() == null }
        // now notify the rest
        for (listener in listeners) {
            try {
                listener.get()?.currencyTableModified(this)
            } catch (e: java.lang.Exception) {
                // we don't want one of these to interrupt the others, so
                // only log the error
                AppDebug.ALL.log("Exception during exception dispatching: $e", e)
            }
        }
        // Cleared only after a real dispatch, so a suspended call leaves the flag set for
        // setFireNotifications to replay.
        pendingNotifications = false
    }

    fun setFireNotifications(doNotifications: Boolean) {
        // Only a false-to-true switch replays a pending notification, and it does so exactly once.
        // Disabling, or enabling while already enabled, just stores the value.
        if (doNotifications && this.doNotifications != doNotifications) {
            this.doNotifications = doNotifications
            if (pendingNotifications) {
                fireCurrencyTableModified()
            }
        } else {
            this.doNotifications = doNotifications
        }
    }

    /**
     * Returns the stored base if there is one. Otherwise it creates a single placeholder with 2
     * decimal places and reuses it on later calls, but never adds it to the list.
     */
    @get:Synchronized
    val fallbackCurrency: CurrencyType
        get() {
            if (storedBaseType != null) return storedBaseType!!
            if (fallbackType != null) return fallbackType!!
            val type = CurrencyType(this)
            type.setPlaceholder(true)
            type.decimalPlaces = 2
            fallbackType = type
            return type
        }

    /**
     * Null is never contained; otherwise membership uses the list's equality test.
     */
    operator fun contains(curr: CurrencyType?): Boolean {
        return if (curr == null) {
            false
        } else currencies.contains(curr)
    }

    /**
     * Reorders by name under LOCK. Because the lookups scan from the end, this also decides which
     * of two matching entries they return.
     */
    fun sortEntries() {
        synchronized(LOCK) {
            Collections.sort(
                currencies,
                CurrencyUtil.CURRENCY_NAME_COMPARATOR
            )
        }
    }

    fun getCurrencyByUUID(uuid: String?): CurrencyType? {
        // Uses the book's item index rather than the list, and yields null when the item found is
        // not a CurrencyType.
        val item = book.getItemForID(uuid)
        return if (item is CurrencyType) item else null
    }

    @Deprecated("")
    fun getCurrencyByID(id: Int): CurrencyType? {
        // Scans from the last index down. If the list shrinks mid-scan, the read throws and the
        // whole scan restarts from the new end: with size 5, a removal before index 4 is read
        // restarts the scan at index 3.
        var concurrencyException: Boolean
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.id == id) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    /**
     * Two passes, exact then case-insensitive, so an exact match anywhere wins over a case-only
     * match. For "usd" with only "USD" present, the first pass fails and the second returns USD.
     */
    fun getCurrencyByIDString(typeID: String?): CurrencyType? {
        if (typeID == null) return null
        // first try the case sensitive way
        var concurrencyException = false
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.idString == typeID) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        // try again, this time ignore case
        concurrencyException = false
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.idString.equals(typeID, ignoreCase = true)) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    fun getCurrencyByTickerSymbol(ticker: String): CurrencyType? {
        // Returns null without scanning when getNullIfBlank(ticker) is null; otherwise it uses the
        // same two-pass, restartable search as getCurrencyByIDString.
        if (getNullIfBlank(ticker) == null)
            return null
        // first try the case sensitive way
        var concurrencyException: Boolean
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.tickerSymbol == ticker) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        // try again, this time ignore case
        concurrencyException = false
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.tickerSymbol.equals(ticker, ignoreCase = true)) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    /**
     * There is no blank check, so an empty name can match an entry whose name is empty.
     */
    fun getCurrencyByName(name: String): CurrencyType? {
        // first try the case sensitive search
        var concurrencyException: Boolean
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.name == name) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        // try again, this time ignore case
        concurrencyException = false
        do {
            concurrencyException = false
            for (i in currencies.size - 1 downTo 0) {
                try {
                    val ct = currencies[i]
                    if (ct.name.equals(name, ignoreCase = true)) {
                        return ct
                    }
                } catch (t: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    @Synchronized
    fun addCurrencyType(newType: CurrencyType?) {
        // A non-loading add: marks the table dirty, syncs the item and notifies.
        addCurrencyType(newType, false)
    }

    @Synchronized
    fun addCurrencyType(newType: CurrencyType?, isLoading: Boolean) {
        // Null, the placeholder and entries already present are ignored silently. During loading
        // the entry is only appended; otherwise syncItem and notification run after LOCK is
        // released.
        if (newType == null) return
        synchronized(LOCK) {
            if (fallbackType == newType || contains(newType)) { // silently don't insert these
                return
            }
            currencies.add(newType)
            if (!isLoading) dirty = true
        }
        if (!isLoading) {
            newType.syncItem()
            fireCurrencyTableModified()
        }
    }

    fun currencyWasDeleted(type: CurrencyType) {
        // Notifies only if something was actually removed; it does not set dirty and takes no
        // lock.
        if (currencies.remove(type)) {
            fireCurrencyTableModified()
        }
    }

    fun currencyWasAdded(item: CurrencyType) {
        currencyWasUpdated(item)
    }

    fun currencyWasUpdated(item: CurrencyType) {
        // Appends only when absent and not the placeholder, but notifies every time, even for an
        // entry already present; it never marks dirty.
        if ((fallbackType != item) && !currencies.contains(item)) {
            currencies.add(item)
        }
        fireCurrencyTableModified()
    }

    val currencyCount: Long
        get() {
            val sz = currencies.size
            return sz.toLong()
        }

    fun getUniqueCurrId(ticker: String?): String {
        // A null or blank ticker becomes "STK". Counters 1, 2 and so on are then appended until no
        // id string matches: if "ABC" and "ABC1" exist, "ABC2" is returned. Because the lookup is
        // also case-insensitive, an existing "abc" blocks "ABC".
        val useTicker = ticker?.trim() ?: ""
        synchronized(LOCK) {
            var baseTest = useTicker
            if (baseTest.length <= 0) baseTest = "STK"
            var testId = baseTest
            var id = 1
            while (getCurrencyByIDString(testId) != null) {
                // generate a new id
                testId = "" + baseTest + id++
            }
            return testId
        }
    }

    fun resetDirtyFlags() {
        // Clears the table flag and every listed currency's flags under LOCK.
        synchronized(LOCK) {
            dirty = false
            for (ct in currencies) {
                ct.resetDirtyFlags()
            }
        }
    }

    fun getRelativePriceInt(curr1: CurrencyType, curr2: CurrencyType, date: Int): Double {
        // The result is curr2's rate divided by curr1's rate on that date. With rates 0.5 and 2.0
        // it is 4.0, and if curr2 is the base (by identity) it is 1/0.5 = 2.0. A zero rate for
        // curr1 returns 10000.0 instead of dividing.
        val priceFromBase = curr1.getUserRateByDateInt(date)
        if (priceFromBase == 0.0) return 10000.0
        if (curr2 === baseType) {
            return 1 / priceFromBase
        }
        val priceFromBase2 = curr2.getUserRateByDateInt(date)
        return priceFromBase2 / priceFromBase
    }

    fun dumpCurrencies() {
        // Prints tab-separated name, raw rate and relative rate to standard error.
        System.err.println("Currency Name\t\traw rate\t\tuser rate")
        for (ct in currencies) {
            System.err.println(ct.name + "\t\t" + ct.rawRate + "\t\t" + ct.relativeRate)
        }
        System.err.println("")
    }

    /**
     * Converts in two steps through the base: invertValue brings the value into the base unless it
     * is already there, then convertValue applies the target unless the target is the base. All
     * comparisons are by identity, and the same type returns the value unchanged.
     */
    fun convertValueXXX(value: Long, currentType: CurrencyType, newType: CurrencyType): Long {
        if (currentType === newType) {
            return value
        }
        // First, convert to base currency (if necessary)
        val baseValue = if (currentType === baseType) {
            value
        } else {
            currentType.invertValue(value)
        }
        // Now convert to the new type (if necessary)
        return if (newType === baseType) {
            baseValue
        } else newType.convertValue(baseValue)
    }

    fun getAllCurrencies(): List<CurrencyType> {
        // A read-only view backed by the live list, so later changes show through it.
        return Collections.unmodifiableList(currencies)
    }

    val isDirty: Boolean
        get() {
            // True if the table flag is set or any currency reports dirty; the per-currency scan
            // uses the same restart-on-shrink loop as the lookups.
            if (dirty) return true
            var concurrencyException: Boolean
            do {
                concurrencyException = false
                for (i in currencies.size - 1 downTo 0) {
                    try {
                        if (currencies[i].isDirty()) return true
                    } catch (t: IndexOutOfBoundsException) {
                        System.err.println("info: avoided concurrency issue iterating currencies")
                        concurrencyException = true
                        break
                    }
                }
            } while (concurrencyException)
            return false
        }

    companion object {
        /**
         * Converts a user rate between the given currencies into a raw rate.
         *
         * @param fromCurrency The currency we're using as our starting point
         * @param toCurrency The currency we are converting to
         * @param userRate The user rate to convert
         *
         * @deprecated Use CurrencyUtil method(s)
         */
        @JvmStatic
        @Deprecated(
            message = "Use CurrencyUtil method(s)",
            replaceWith = ReplaceWith("CurrencyUtil.getRawRate()", "com.zaltaria.pelnovia.model.CurrencyUtil.getRawRate")
        )
        fun getRawRate(
            fromCurrency: CurrencyType,
            toCurrency: CurrencyType, userRate: Double
        ): Double {
            return CurrencyUtil.getRawRate(fromCurrency, toCurrency, userRate)
        }

        /**
         * Converts a "raw" rate between the given currencies into a user rate.
         *
         * @deprecated Use CurrencyUtil method(s)
         */
        @JvmStatic
        @Deprecated(
            message = "Use CurrencyUtil method(s)",
            replaceWith = ReplaceWith("CurrencyUtil.getUserRate()", "com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate")
        )
        fun getUserRate(
            fromCurrency: CurrencyType, toCurrency: CurrencyType,
            rawRate: Double
        ): Double {
            return CurrencyUtil.getUserRate(fromCurrency, toCurrency, rawRate)
        }

        /**
         * Returns the user rate between the two currencies.
         *
         * @deprecated Use CurrencyUtil method(s)
         */
        @JvmStatic
        @Deprecated(
            message = "Use CurrencyUtil method(s)",
            replaceWith = ReplaceWith("CurrencyUtil.getUserRate()", "com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate")
        )
        fun getUserRate(
            fromCurrency: CurrencyType,
            toCurrency: CurrencyType
        ): Double {
            return CurrencyUtil.getUserRate(fromCurrency, toCurrency)
        }

        /**
         * Converts a value from one currency into another.
         *
         * @return converted value
         *
         * @deprecated Use CurrencyUtil method(s)
         */
        @JvmStatic
        @Deprecated(
            message = "Use CurrencyUtil method(s)",
            replaceWith = ReplaceWith("CurrencyUtil.convertValue()", "com.zaltaria.pelnovia.model.CurrencyUtil.convertValue")
        )
        fun convertValue(
            value: Long,
            fromCurrency: CurrencyType,
            toCurrency: CurrencyType
        ): Long {
            return CurrencyUtil.convertValue(value, fromCurrency, toCurrency)
        }

        /**
         * Converts a value from one currency into another using the given user rate.
         *
         * @return converted value
         *
         * @deprecated Use CurrencyUtil method(s)
         */
        @JvmStatic
        @Deprecated(
            message = "Use CurrencyUtil method(s)",
            replaceWith = ReplaceWith("CurrencyUtil.convertValue()", "com.zaltaria.pelnovia.model.CurrencyUtil.convertValue")
        )
        fun convertValue(
            value: Long,
            fromCurrency: CurrencyType,
            toCurrency: CurrencyType,
            userRate: Double
        ): Long {
            return CurrencyUtil.convertValue(value, fromCurrency, toCurrency, userRate)
        }

        /**
         * Given a value in one currency return the corresponding value in another.
         *
         * @deprecated Use CurrencyUtil method(s)
         */
        @JvmStatic
        @Deprecated(
            message = "Use CurrencyUtil method(s)",
            replaceWith = ReplaceWith("CurrencyUtil.convertValue()", "com.zaltaria.pelnovia.model.CurrencyUtil.convertValue")
        )
        fun convertValue(
            value: Long,
            fromCurrency: CurrencyType?,
            toCurrency: CurrencyType?,
            effectiveDate: Int
        ): Long {
            // The parameters are nullable, but the !! operators throw NullPointerException if
            // either currency is null.
            return CurrencyUtil.convertValue(value, fromCurrency!!, toCurrency!!, effectiveDate)
        }
    }
}
