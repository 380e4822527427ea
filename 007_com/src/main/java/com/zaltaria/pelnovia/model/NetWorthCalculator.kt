package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil
import java.util.Collections

/**
 * Calculates the total value (net worth) of the accounts that match the account filter, either as of
 * today / a balance type or as of one or more as-of dates.
 *
 * Changing any of the calculation parameters via the setters resets the current total.  Call
 * [calculateTotal] to (re)compute it; afterwards [getResult] returns the computed total and
 * [toString] describes the parameters that the total was calculated with.
 */
class NetWorthCalculator(
    private val book: AccountBook,
    currency: CurrencyType
) {
    companion object {
        @JvmField
        var LOG: AppLogger = AppDebug.logger("networth")
                .friendlyName("Net Worth Calculations")
                .setEnabled(false, false)
                .setTimestamps(false
                ).apply { this.setIncludeInEnableAll(false) }
                
        @JvmStatic
        fun harvestAccountBalances(book: AccountBook,
                                   accounts: List<Account>?,
                                   accountFilter: AcctFilter?,
                                   balanceType: Account.BalanceType): AccountBalancesByAsOfDates {
            // Exactly one of the explicit account list or the filter must be given.
            require(accounts == null != (accountFilter == null)) {
                "LOGIC ERROR: Supply only one of either 'accounts' OR 'accountFilter' parameters!"
            }

            // The filter is non-null here because of the check above, so the `?: false` fallback
            // isn't reached.
            val acctsList = accounts ?:
                AccountUtil.allMatchesForSearch(book,AcctFilter.ALL_ACCOUNTS_FILTER).filter { accountFilter?.matches(it) ?: false }

            // Converting to a set drops duplicate accounts, so no balance is added twice.
            val accountsSet = acctsList.toSet()

            // Balance-type storage has one slot per account, keyed by a null as-of date.
            val acctBalanceStorage = AccountBalancesByAsOfDates(accountsSet, balanceType = balanceType)

            if (accountsSet.isEmpty()) {
                return acctBalanceStorage
            }

            accountsSet.forEach {
                acctBalanceStorage.addAccountBalance(it, it.getBalance(balanceType))
            }

            return acctBalanceStorage
        }

        /**
         * Compute the account balances (and txn record dates) of a set of accounts as of one or more dates.
         *
         * @param book The AccountBook holding the accounts
         * @param accounts The accounts to be included
         * @param asOfDates The as-of date(s) at which the balance(s) of all the accounts is to be calculated.
         *                  At minimum, one date must be supplied.  Note: Dates must be in yyyymmdd format.
         * @param cutOffDate Optional cutoff date.  Highest as-of date used in the exclusion of transactions.
         *                   (Only transactions on or before this date are included.)
         * @param preCalculateDates (default=false) If true then only the record dates are accumulated and no
         *                          balances are computed.  Exactly one as-of date must be supplied.
         * @param outOfDateNull (default=false) Controls how as-of dates without any balance data are handled.
         *                      The default behavior (false) is to return ZERO as part of the balances;
         *                      setting this to true will return a NULL instead.
         * @return the storage of each account's balance(s), in the order of the supplied asOfDates
         */
        @JvmStatic
        @JvmOverloads
        fun computeAccountBalancesByAsOfDates(book: AccountBook,
                                              accounts: Set<Account>,
                                              asOfDates: IntArray,
                                              cutOffDate: Int? = null,
                                              preCalculateDates: Boolean = false,
                                              outOfDateNull: Boolean = false
        ): AccountBalancesByAsOfDates {
            require(asOfDates.isNotEmpty()) { "The `asOfDates` parameter cannot be empty!" }
            require(asOfDates.all { DateUtil.getValidYYYYMMDD(it) != null }) { "One or more `asOfDates` yyyymmdd entries appear invalid (use yyyymmdd format)!" }
            require(!preCalculateDates || asOfDates.size == 1) { "When using `preCalculateDates` then exactly one as-of date must be supplied in the `asOfDates` parameter!" }
            require(cutOffDate == null || DateUtil.getValidYYYYMMDD(cutOffDate) != null) { "The optional `cutOffDate` parameter appears invalid (use yyyymmdd format)!" }
            require(!outOfDateNull || asOfDates.isNotEmpty()) { "The parameter `outOfDateNull` can only be used with one or more as-of dates" }

            val acctBalanceStorage = AccountBalancesByAsOfDates(accounts, asOfDates = asOfDates, outOfDateNull = outOfDateNull)
            if (accounts.isEmpty()) {
                return acctBalanceStorage
            }

            var maxAsOfDate = asOfDates.maxOf { it }
            // The cut-off caps which transactions are read. With as-of dates [20230131, 20231231]
            // and cut-off 20230630, only transactions up to 20230630 are included, so the 20231231
            // balance reflects activity only up to 20230630.
            if (cutOffDate != null) maxAsOfDate.let {
                maxAsOfDate = Math.min(cutOffDate, it)
            }

            val txnFilter = object : TxnSearch {
                override fun matches(txn: Txn): Boolean =
                    accounts.contains(txn.account) && txn.dateInt <= maxAsOfDate
                override fun matchesAll(): Boolean = false
            }
            val txnSet = book.getTransactionSet().getTransactions(txnFilter)

            // The as-of-date loop needs transactions in ascending date order. With a single as-of
            // date every filtered transaction lands in the one bucket, so the sort is skipped.
            if (asOfDates.size > 1) txnSet.sortByField(0)

            // Storage is indexed by the caller's order, but the loop walks unique dates ascending.
            // For example, [20231231, 20230131, 20231231] is walked as [20230131, 20231231], and a
            // balance for 20231231 is written to indices 0 and 2.
            val sortedAsOfDates = asOfDates.distinct().sorted()

            // Step #1: Compute balances from transactions
            val txnIter = txnSet.forwardIterator()
            var currentTxn: AbstractTxn? = if (txnIter.hasNext()) txnIter.next() as AbstractTxn else null

            val hasTxns = (currentTxn != null)
            if(hasTxns) {
                // Null when pre-calculating or when no account has splits, which skips the
                // per-transaction membership check.
                val accountsWithSplits: Set<Account>? = if (preCalculateDates) null else accounts.filter { it.currencyType.splits.isNotEmpty() }.takeIf { it.isNotEmpty() }?.toSet()

                // Running totals of accounts without splits are never reset, so each as-of date
                // receives the cumulative balance of all transactions up to that date. Accounts
                // with splits never enter this map and are not stored by the flush above.
                val accountBalancesMap = mutableMapOf<Account,Long>()

                // loop over transactions, aggregating by account and as-of date
                var onAsOfDateIdx = 0

                // Transactions arrive in ascending date order, so the as-of dates are closed one
                // at a time. When a transaction falls after the current as-of date, the running
                // totals are stored for that date and the index advances until a date covers the
                // transaction. Once transactions run out, the running totals are stored for every
                // remaining date.
                while (true) {
                    // Once the current txn is beyond the current as-of date (or there are no more txns), store the
                    // running totals for each as-of date until reaching the one that covers the current txn
                    if (currentTxn == null || currentTxn.dateInt > sortedAsOfDates[onAsOfDateIdx]) {
                        while (onAsOfDateIdx < sortedAsOfDates.size) {
                            if (!preCalculateDates) {
                                for ((account, acctRunningTotal) in accountBalancesMap) {
                                    acctBalanceStorage.addAccountBalance(account, sortedAsOfDates[onAsOfDateIdx], acctRunningTotal)
                                }
                            }
                            ++onAsOfDateIdx
                            // With no transaction left, the loop keeps storing totals for every
                            // remaining date rather than breaking.
                            if (currentTxn == null) continue
                            if (onAsOfDateIdx >= sortedAsOfDates.size) {
                                throw RuntimeException("NWC: LOGIC ERROR: period loop - onAsOfDateIdx: ${onAsOfDateIdx} >= size: ${sortedAsOfDates.size} - txn date: ${currentTxn.dateInt}")
                            }
                            // Stop advancing at the first as-of date on or after the transaction
                            // date; that date receives this transaction.
                            if (currentTxn.dateInt <= sortedAsOfDates[onAsOfDateIdx]) break
                        }
                    }
                    if (currentTxn == null) break

                    val txnDate = currentTxn.dateInt
                    val txnAcct = currentTxn.account
                    val txnCurrency = txnAcct.currencyType

                    // if preCalculateDates then don't actually calculate the balances
                    if(!preCalculateDates) {
                        // Stock splits are only applied for the accounts that have them (it's faster)
                        if (accountsWithSplits != null && accountsWithSplits.contains(txnAcct)) {
                            // Apply the split ratios to the txn value separately for each remaining as-of date
                            for (futureIdx in onAsOfDateIdx until sortedAsOfDates.size) {
                                val onFutureAsOfDate = sortedAsOfDates[futureIdx]
                                val txnValAdjusted = txnCurrency.adjustValueForSplitsInt(txnDate, currentTxn.value, onFutureAsOfDate)
                                acctBalanceStorage.addAccountBalance(txnAcct, onFutureAsOfDate, txnValAdjusted)
                            }
                        } else {
                            accountBalancesMap[txnAcct] = (accountBalancesMap[txnAcct] ?: 0L) + currentTxn.value
                        }
                    }

                    // This runs even when pre-calculating; the record-date range is the only
                    // result of that mode.
                    acctBalanceStorage.setMinMaxDates(txnDate, txnAcct)

                    currentTxn = if (txnIter.hasNext()) txnIter.next() as AbstractTxn else null // Get the next transaction
                }
            }

            // Step #2: Add the starting balances to each as-of date on or after the account's creation date.
            // The tracker records the as-of dates for which an account's opening balance has been added.
            val openingBalanceTracker = mutableMapOf<Account, MutableSet<Int>>()
            // Descending order lets the loop stop at the first as-of date that is before the
            // creation date.
            val descendingAsOfDates = asOfDates.distinct().sortedDescending().toIntArray()
            accounts.forEach { acct ->
                val startBal = acct.startBalance

                // Securities are expected to have a zero opening balance
                if(acct.accountType == Account.AccountType.SECURITY && startBal != 0L) {
                    AppDebug.DEBUG.log("computeAccountBalancesByAsOfDates - WARNING: account: '${acct.fullAccountName}' has an opening balance of: ${acct.currencyType.formatFancy(startBal, '.')} - should be zero (has stock splits: ${acct.currencyType.splits.isNotEmpty()})!?")
                }

                // Only accounts with a valid creation date get their start balance applied here;
                // the rest fall to the second pass.
                val createdOnDate = DateUtil.getValidYYYYMMDD(acct.creationDateInt)

                // Only accounts with a valid creation date get their start balance applied here
                if(createdOnDate != null) {
                    val createdOnInt = createdOnDate
                    if ( cutOffDate == null || createdOnInt <= cutOffDate ) {
                        // If there is a cut-off date, only bother if the created date is less than or equal
                        for( asOfDate in descendingAsOfDates ) {
                            // The as-of dates are in descending order: apply the start balance until creation-date > as-of-date
                            if(createdOnInt <= asOfDate ) {
                                // When pre-calculating, no balances are stored. A non-zero start
                                // balance only widens the record-date range with the creation
                                // date.
                                if (preCalculateDates) {
                                    if(startBal != 0L ) {
                                        // If pre-calculating record dates then only the created date is recorded
                                        acctBalanceStorage.setMinMaxDates(createdOnInt, acct)
                                    }
                                } else {
                                    // Don't add a record date when the start-balance is zero
                                    acctBalanceStorage.addAccountBalance(acct, asOfDate, startBal, recordDate = if (startBal == 0L) null else createdOnInt)
                                    // Records which dates already hold the opening balance, so the
                                    // second pass doesn't add it again.
                                    openingBalanceTracker.getOrPut(acct) { mutableSetOf() }.add(asOfDate)
                                }
                            } else break
                        }
                    }
                }
            }

            // This second pass covers accounts whose start balance was skipped above, e.g. an
            // invalid creation date, a creation date after the as-of date, or one after the
            // cut-off. The start balance is still added to an as-of date when transactions already
            // give the account a non-zero balance there. For example, an account created 20240301
            // with 500 of transactions before 20231231 gets its start balance in the 20231231
            // total.
            if(!preCalculateDates) {
                // Note: if an account's start balance wasn't already added above for an as-of date then it is added
                //       only when the account already has a non-zero balance (from transactions) as of that date.
                accounts.forEach { acct ->
                    val startBal = acct.startBalance
                    // Every account in `accounts` got a balance list when the storage was
                    // constructed, so this is never null.
                    val accountBalances = acctBalanceStorage.getBalances(acct)!!
                    val addedOpeningBalances = openingBalanceTracker[acct]
                    // asOfDates may repeat a date. The first occurrence adds to every index of
                    // that date and marks it in the tracker, so later occurrences are skipped
                    // rather than added twice.
                    asOfDates.forEach { asOfDate: Int ->
                        val hasOpeningBalance = addedOpeningBalances?.contains(asOfDate) ?: false

                        if (!hasOpeningBalance) {
                            // All indices of a repeated date hold the same balance, so the last
                            // one stands for all.
                            val index = acctBalanceStorage.fastIndexMulti[asOfDate]?.lastOrNull() ?: throw IllegalStateException("Invalid as-of date: $asOfDate")
                            val hasTxnsBeforeAsOf = (accountBalances[index]?.amount ?: 0L) != 0L
                            // A balance that nets to exactly zero (e.g. +100 then -100) is treated
                            // the same as having no transactions, and no start balance is added.
                            if (hasTxnsBeforeAsOf) {
                                acctBalanceStorage.addAccountBalance(acct, asOfDate, startBal)
                                openingBalanceTracker.getOrPut(acct) { mutableSetOf() }.add(asOfDate)
                            }
                        }
                    }
                }
            }

            // Step #3: return the results
            return acctBalanceStorage
        }
    }

    data class AccountBalancesByAsOfDates constructor(
        val accounts:Set<Account>,
        val asOfDates: IntArray? = null,
        val balanceType: Account.BalanceType? = null,
        val outOfDateNull: Boolean = false                    // ... if false then return zero value (default)
    ) {
        init {
            require((asOfDates == null) != (balanceType == null)) {
                "Exactly one of the `asOfDates` or `balanceType` parameters must be provided!"
            }
            if( asOfDates != null ) {
                require(asOfDates.isNotEmpty()) { "The `asOfDates` parameters cannot be empty!" }
                require(asOfDates.all { DateUtil.getValidYYYYMMDD(it) != null }) { "One or more `asOfDates` yyyymmdd entries appear invalid (use yyyymmdd format)!" }
            }
            require(!outOfDateNull || ((asOfDates?.size ?: 0) > 0)) { "The parameter `outOfDateNull` can only be used with one or more as-of dates" }
        }

        private val acctBalanceMap = mutableMapOf<Account, MutableList<TotalAmount?>>()

        /**
         * Maps each as-of date to every position it holds in asOfDates; in balance-type mode the
         * single key is null at index 0. For example, [20230131, 20231231, 20230131] gives
         * {20230131: [0, 2], 20231231: [1]}.
         */
        val fastIndexMulti: Map<Int?,IntArray> = asOfDates?.withIndex()?.groupBy({it.value},{it.index})?.mapValues { it.value.toIntArray() } ?: mapOf( (null as Int?) to intArrayOf(0) )

        private var minDate: Int? = null
        private var maxDate: Int? = null
        private val acctMinMax = mutableMapOf<Account,Pair<Int?,Int?>>()

        init {
            // Each account gets one slot per as-of date (one slot in balance-type mode). Slots
            // start null when outOfDateNull is set, otherwise at zero in the account's currency.
            // This block must stay after acctBalanceMap's declaration, because initializers run in
            // textual order.
            accounts.forEach { acct ->
                acctBalanceMap[acct] = MutableList<TotalAmount?>(asOfDates?.size ?: 1) { if (outOfDateNull) null else TotalAmount(acct.currencyType) }
            }
        }

        /**
         * Without an account, only the overall range changes. Null dates are ignored.
         */
        fun setMinMaxDates(date: Int?, account: Account? = null) {
            if( date != null ) {
                val minDate = this.minDate
                this.minDate = Math.min(minDate?:date, date)
                val maxDate = this.maxDate
                this.maxDate = Math.max(maxDate?:date, date)
                if( account != null) {
                    val minMax = this.acctMinMax[account] ?: Pair<Int?,Int?>(null,null)
                    val curMin = minMax.first
                    val curMax = minMax.second
                    val newMin = Math.min(curMin ?: date, date)
                    val newMax = Math.max(curMax ?: date, date)
                    this.acctMinMax[account] = Pair(newMin,newMax)
                }
            }
        }

        fun getDateRange(): DateRange? {
            return minDate?.let { min -> maxDate?.let { DateRange(min,it) } } as DateRange?
        }

        /**
         * Use the accumulated record dates (added via the "setMinMaxDates" and "addAccountBalance" methods)
         * to determine the range of record-dates for the provided account.
         */
        fun getAccountDateRange(account: Account): DateRange? {
            val minMax = acctMinMax[account]
            return minMax?.let {
                it.first?.let { min -> it.second?.let { max -> DateRange(min,max) } }
            } as DateRange?
        }

        fun getAllAccountDateRanges(): Map<Account,DateRange?> {
            return accounts.associateWith { getAccountDateRange(it) }
        }

        /**
         * Adds an amount and (optional) record-date to the storage for either the single as-of-date or a 'balanceType' based storage
         * Note: The amount is treated as an increment of any current balance.
         */
        fun addAccountBalance(account: Account, amtLong: Long, recordDate: Int? = null) { addAccountBalance(account, asOfDates?.singleOrNull(), amtLong, recordDate) }

        /**
         * Adds an amount and (optional) record-date to the storage for the provided as-of-date
         * Note: The amount is treated as an increment of any current balance.
         *       Non-null balances will be a summation of all prior balances for the as-of-date
         *       and the current one being applied.
         */
        fun addAccountBalance(account: Account, asOfDate: Int?, amtLong: Long, recordDate: Int? = null) {
            recordDate?.let { setMinMaxDates(it,account) }

            // In balance-type mode only a null date is a key, so any real date throws here.
            val acctIdx = fastIndexMulti[asOfDate] ?: throw java.lang.IllegalArgumentException("asOfDate '$asOfDate' not found!")
            val tmpBalanceMap = (acctBalanceMap[account]) ?: throw java.lang.IllegalArgumentException("account '$account' does not exist to update!")
            // A repeated as-of date has several indices; each gets the same increment.
            acctIdx.forEach { idx ->
                val updatedOrNewBalance = tmpBalanceMap[idx] ?: TotalAmount(account.currencyType).also {
                    tmpBalanceMap[idx] = it
                }

                // Identity comparison: the slot must hold the account's own currency instance.
                if (account.currencyType !== updatedOrNewBalance.currency) {
                    throw java.lang.IllegalArgumentException("The Account's currency does not match the balance currency!");
                }

                if( asOfDate == null ) {
                    updatedOrNewBalance.incrementBy(amtLong, account.currencyType)
                } else {
                    updatedOrNewBalance.incrementBy(amtLong, account.currencyType, asOfDate)
                }
            }
        }
        private fun validateResult(result: TotalAmount?): TotalAmount? {
            if( !outOfDateNull ) {
                if(result == null) {
                    throw IllegalArgumentException("Logic error - null balance found when `outOfDateNull` = false!")
                }
            }
            return result
        }
        private fun validateResult(result: List<TotalAmount?>, size: Int): List<TotalAmount?> {
            if( !outOfDateNull ) {
                if(result.any { it == null }) {
                    throw IllegalArgumentException("Logic error - null balances found when `outOfDateNull` = false!")
                }
            }
            if(result.size != size) {
                throw IllegalArgumentException("Logic error - the length of the result (of balances)  != `asOfDates`!")
            }
            return result
        }

        fun getBalance(account: Account): TotalAmount? { return getBalance(account, asOfDates?.singleOrNull()) }
        fun getBalance(account: Account, asOfDate: Int?): TotalAmount? {
            // Null when the date or the account is not stored.
            val acctBalances = acctBalanceMap.takeIf { fastIndexMulti[asOfDate]?.lastOrNull() != null } ?.let { m -> m[account]?.let { l -> l.getOrNull(fastIndexMulti[asOfDate]!!.last()) }}
            return acctBalances
        }
        /**
         * Read-only view of the live list; later additions show through it.
         */
        fun getBalances(account: Account): List<TotalAmount?>? { return acctBalanceMap[account]?.let { l -> Collections.unmodifiableList(l) } }
        fun getBalances(account: Account, targetCurrency: CurrencyType): List<TotalAmount?>? {
            val balanceArray = acctBalanceMap[account]?:return null
            // Balance-type storage has no dates, so its single slot is converted with a null as-of
            // date.
            val safeAsOfDates = asOfDates?.takeIf { it.isNotEmpty() }?.toList() ?: listOf((null as Int?))
            val convertedBalances = MutableList<TotalAmount?>(safeAsOfDates.size){ null }
            safeAsOfDates.forEachIndexed { idx, asOfDate ->
                val bal = balanceArray[idx]
                convertedBalances[idx] = bal?.convertToCurrency(targetCurrency, asOfDate)
            }
            // The result must match the account's slot count, and must be free of nulls unless
            // outOfDateNull is set.
            return Collections.unmodifiableList(validateResult(convertedBalances, balanceArray.size))
        }

        fun getTotalBalance(currency: CurrencyType): TotalAmount? { return getTotalBalance(currency, asOfDates?.singleOrNull()) }
        fun getTotalBalance(currency: CurrencyType, asOfDate: Int?): TotalAmount? {
            // An as-of date that isn't stored gives null.
            fastIndexMulti[asOfDate]?.lastOrNull()?.let { asOfDateIdx ->
                // Return the specific idx amount for all accounts
                var existedOnDate = false
                val totalBalance = TotalAmount(currency).apply {
                    for ((acct, balanceArray) in acctBalanceMap) {
                        balanceArray[asOfDateIdx].let { bal ->
                            if (bal != null) {
                                existedOnDate = true
                                // Apply all of the balances to the total - including ZERO amounts
                                if (asOfDate == null) {
                                    incrementBy(bal.amount, acct.currencyType)
                                } else {
                                    incrementBy(bal.amount, acct.currencyType, asOfDate)
                                }
                            } else {
                                // Just skip because it's a NULL
                            }
                        }
                    }
                }

                // The total is null only with outOfDateNull set and no account holding data for
                // the date. Otherwise zero amounts still count.
                return validateResult(if(outOfDateNull && !existedOnDate) null else totalBalance)
            }
            return null
        }
        fun getTotalBalances(currency: CurrencyType): List<TotalAmount?> {
            val safeAsOfDates = asOfDates?.takeIf { it.isNotEmpty() }?.toList() ?: listOf((null as Int?))
            val totalAmounts = MutableList(safeAsOfDates.size){ TotalAmount(currency) }
            val existedOnDateFlags = BooleanArray(safeAsOfDates.size)
            for ((acct, balanceArray) in acctBalanceMap) {
                safeAsOfDates.forEachIndexed { index, asOfDate ->
                    val bal = balanceArray[index]
                    if( bal != null ) {
                        existedOnDateFlags[index] = true
                        if (asOfDate == null) {
                            totalAmounts[index].incrementBy(bal.amount, acct.currencyType)
                        } else {
                            totalAmounts[index].incrementBy(bal.amount, acct.currencyType, asOfDate)
                        }
                    } else {
                        // Just ignore nulls - the resulting totals will be 0 in these cases
                    }
                }
            }
            // With outOfDateNull, a date where no account had data stays null instead of zero.
            val result = totalAmounts.mapIndexed { index, totalAmount -> if(outOfDateNull && !existedOnDateFlags[index] ) null else totalAmount }
            return Collections.unmodifiableList(validateResult(result,safeAsOfDates.size))
        }

        // The as-of dates are compared by content
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AccountBalancesByAsOfDates) return false
            return accounts == other.accounts &&
                    (asOfDates == null && other.asOfDates == null ||
                            asOfDates != null && other.asOfDates != null && asOfDates.contentEquals(other.asOfDates)) &&
                    balanceType == other.balanceType &&
                    outOfDateNull == other.outOfDateNull
        }

        /**
         * Uses the array's content hash to stay consistent with the content-based equals.
         */
        override fun hashCode(): Int {
            var result = accounts.hashCode()
            result = 31 * result + (asOfDates?.contentHashCode() ?: 0)
            result = 31 * result + (balanceType?.hashCode() ?: 0)
            result = 31 * result + outOfDateNull.hashCode()
            return result
        }

        companion object {
            @JvmStatic
            fun preCalculateMinMaxRecordDates(book: AccountBook, accounts: Set<Account>, maxAsOfDate: Int): DateRange? {
                // Only the record-date range is computed; no balances are stored.
                return computeAccountBalancesByAsOfDates(book, accounts, intArrayOf(maxAsOfDate), preCalculateDates=true).getDateRange()
            }
        }
    }

    /**
     * The result of our last total amount computation.
     */
    private var total: TotalAmount = TotalAmount(currency)
    fun getNetWorthBalances(): AccountBalancesByAsOfDates? { return netWorthBalances }
    private var netWorthBalances: AccountBalancesByAsOfDates? = null

    val hasBeenCalculated: Boolean
        get() = netWorthBalances != null

    /**
     * The as-of-dates for the calculation.  Balances will be computed for each entry in this list.
     */
    var asOfDates: IntArray? = null
        set(value) { field = value; resetTotal() }

    var asOfDate: Int?
        set(value) { asOfDates = DateUtil.getNullIfToday(DateUtil.getValidYYYYMMDD(value))?.let { intArrayOf(it) }; resetTotal() }
          /**
           * Null whenever several as-of dates are set.
           */
          get () { return asOfDates?.let { if(it.size == 1) it[0] else null } }

    /**
     * The highest possible as-of-date for any calculation - transactions on or before this date will be computed.
     */
    var cutOffDate: Int? = null
        set(value) { field = value; resetTotal() }

    var balanceType = Account.BalanceType.CURRENT
        set(value) { field = value; resetTotal() }

    var ignoreAccountSpecificNetWorthFlags = false
        set(value) { field = value; resetTotal() }
    /**
     * Flag indicating whether parent accounts are applied to their children for Net Worth calculations.
     *
     * If true (the default) then when a net-worth eligible parent account is marked to be excluded, all of its
     * children will be excluded as well (even if they are marked to be included).
     */
    var excludeChildrenOfExcludedParents = true
        set(value) { field = value; resetTotal() }

    /**
     * The flags are read at match time, so a change takes effect at the next calculation.
     */
    val accountFilter = object: AcctFilter {
        override fun matches(acct: Account?): Boolean {
            if (acct == null) return false
            if (!acct.isAccountNetWorthEligible) return false

            if(!ignoreAccountSpecificNetWorthFlags) {
                if( !acct.includeInNetWorth ) return false
                // If the flag for excluding a parent-excluded account is set then exclude the current account if any
                // eligible ancestor is excluded.  Note: if it isn't set then just bypass parents
                if ( !excludeChildrenOfExcludedParents || acct.ancestors.none {
                        parentAccount ->
                            parentAccount.isAccountNetWorthEligible?.let { if(it) !parentAccount.includeInNetWorth else false } ?: false
                    }
                ) {
                    // Without an additional filter, an account that passes the checks above is
                    // included.
                    return additionalAccountFilter?.matches(acct) ?: true
                } else {
                    return false
                }
            } else {
                return additionalAccountFilter?.matches(acct) ?: true
            }
        }
        override fun format(acct: Account): String { return acct.fullAccountName }
    }

    var additionalAccountFilter: AcctFilter? = null

    constructor(book: AccountBook) : this(book, book.currencies.getBaseType())

    /**
     * The total is zeroed in place. Earlier getResult values are copies and are unaffected.
     */
    private fun resetTotal() {
        netWorthBalances = null
        total.setAmount(0)
    }

    var currency: CurrencyType
        get() = total.currency
        set(currencyType: CurrencyType) {
            // Switching currency regenerates the total from the stored balances without
            // recalculating. Before any calculation it stays zero in the new currency.
            if(currencyType !== currency) {
                total = TotalAmount(currencyType)
                updateTotal()
            }
        }

    /**
     * Returns the total value of all the inspected accounts in the currency
     * that this object is set to scan into.
     *
     * @return the earlier computed amount, converted to the specified currency if necessary
     */
    fun getResult(): TotalAmount {
        // A copy, so callers can't change the stored total.
        return total.duplicate()
    }

    /**
     * Regenerate the total (using the accumulated and computed account balances) in the currency with which
     * this object was initialized, or which was subsequently set via setCurrency().
     */
    private fun updateTotal() {
        // True for null, empty or single-date arrays.
        val singleAsOfDate = (asOfDates?.size ?: -1) <= 1
        netWorthBalances?.let {netWorthBalanceDataForRate ->
            total = if( singleAsOfDate && asOfDate == null ) {
                netWorthBalanceDataForRate.getTotalBalance(total.currency)
            } else {
                netWorthBalanceDataForRate.getTotalBalance(currency,asOfDates?.lastOrNull())
            } ?: TotalAmount(total.currency)
        }
    }

    /**
     * Pre-Calculate the MIN and MAX dates over which transactions are likely present for this Net-Worth calculator
     * object.  Note: the max-date can be supplied to filter any dates after it and the min-max dates will be
     * adjusted accordingly.
     */
    fun preCalculateMinMaxRecordDates(maxAsOfDate: Int?): DateRange? {
        val accountsList = AccountUtil.accountSetForFilter(book, accountFilter)
        // Without an explicit maximum, NORMAL balances use DateRange's end date and other types
        // use today.
        val maxAsOfDateToUse = maxAsOfDate ?: if(balanceType == Account.BalanceType.NORMAL) DateRange().getEndDateInt() else DateUtil.getStrippedDateInt()

        return AccountBalancesByAsOfDates.preCalculateMinMaxRecordDates(book, accountsList, maxAsOfDateToUse)
    }

    /**
     * Re-calculate the total.  Once computed the 'actual' total is available via the getResult() function.
     *
     * @return the earlier computed amount, converted to the specified currency if necessary
     */
    @JvmOverloads
    fun calculateTotal(highlightInLog: Boolean=false): TotalAmount {
        val singleAsOfDate = (asOfDates?.size ?: -1) <= 1
        // The balance-type path runs only when there is no specific as-of date. Otherwise balances
        // are built per as-of date, and the cut-off applies.
        this.netWorthBalances = if( singleAsOfDate && asOfDate == null ) {
            NetWorthCalculator.harvestAccountBalances(book, null, accountFilter, balanceType)
        } else {
            val accountSet = AccountUtil.accountSetForFilter(book, accountFilter)
            val asOfDates = asOfDates ?: intArrayOf()
            computeAccountBalancesByAsOfDates(book, accountSet, asOfDates, cutOffDate)
        }
        updateTotal()

        if (LOG.isEnabled) {
            val logPrefix = if(highlightInLog) ">>>" else "   "
            val dateInfo = if( singleAsOfDate ) { "asOfDate: ${asOfDate ?: "<today> (${DateUtil.getStrippedDateInt()})"}" } else { "asOfDates: ${asOfDates?.let { it.contentToString() } ?: "<none>" }" }
            val cutOffInfo = cutOffDate?.let { "cutOffDate: $cutOffDate" } ?: ""

            LOG.log("${logPrefix} Calculated Net Worth: (${currency.getPrefix()} ${currency.getIdString()}) ${currency.format(total.getAmount(), '.')}  (parameters: Balance type: '${balanceType}', ignore account specific Net Worth flags: $ignoreAccountSpecificNetWorthFlags, exclude children of excluded parent accounts: $excludeChildrenOfExcludedParents, $dateInfo, $cutOffInfo)")

            // Report the net-worth eligible accounts that are excluded by the account filter
            if( !ignoreAccountSpecificNetWorthFlags ) {
                var countExcluded = 0
                LOG.log("   --- accounts with specific Net Worth exclusion flag set:\n")
                // Counts every eligible account the filter rejects, including rejections by
                // additionalAccountFilter.
                AccountUtil.allMatchesForSearch(this.book, AcctFilter.ALL_ACCOUNTS_FILTER).forEach { acct ->
                    if (acct.isAccountNetWorthEligible && !accountFilter.matches(acct)) {
                        ++countExcluded
                        LOG.log("${("      type: ${acct.accountType} name: '${acct.fullAccountName}'")}")
                    }
                }
                if( countExcluded < 1 ) {
                    LOG.log("${("      <none>")}")
                }
            }
            LOG.log("---------------------------------------------")
        }
        return getResult()
    }

    override fun toString(): String {
        val singleAsOfDate = (asOfDates?.size ?: -1) <= 1
        val dateInfo = if( singleAsOfDate ) { "asOfDate: ${asOfDate ?: "<today> (${DateUtil.getStrippedDateInt()})"}" } else { "asOfDates: ${asOfDates?.let { it.contentToString() } ?: "<none>" }" }
        val cutOffInfo = cutOffDate?.let { "cutOffDate: $cutOffDate" } ?: ""
        return StringBuilder().apply {
            append("NetWorthCalculator: Result: ${total} (Currency: ${currency}) ")
            append("(BalanceType: ${balanceType}, ")
            append("$dateInfo, ")
            append("$cutOffInfo, ")
            append("excludeChildrenOfExcludedParents: $excludeChildrenOfExcludedParents, ")
            append("ignoreAccountSpecificNetWorthFlags: $ignoreAccountSpecificNetWorthFlags, ")
            append("additionalAccountFilter: ${if(additionalAccountFilter==null) "<not set>" else "<set>"}, ")
            append("hasBeenCalculated: ${hasBeenCalculated}) ")
        }.toString().let { it + ((if(AppDebug.ALL.isEnabled || LOG.isEnabled()) {"\nnetWorthBalances: ${getNetWorthBalances()}"} else { "" })) }
    }
}
