package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StreamTable
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

/**
 * A budget which is a collection of [BudgetItem]s, which actually describe
 * budgeted amounts over time for accounts. The Budget objects help organize and
 * describe how all the BudgetItems relate to each other.
 *
 *
 * BudgetItems are actually synchronized before the Budget is so the parameters
 * internal to the Budget object are saved after the BudgetItems in the list,
 * upon successful synchronization. You cannot create unsaved Budget objects at
 * this time. They must be created through the AccountBook (and its
 * TransactionSet) by instantiating the Budget in "edit" mode. Then by calling
 * syncItemsToRoot() and commitPendingSync() the BudgetItems and Budget will be
 * synchronized and properly save the data.
 *
 *
 */
class Budget : PelnoviaSyncableItem {

    override val syncItemType: String = SYNCABLE_TYPE_VALUE

    private val listeners: MutableList<BudgetListener> = ArrayList<BudgetListener>()

    val budgetList: BudgetList? = null

    var isModified: Boolean = false
        private set

    public constructor(book: AccountBook) : super(book)

    /**
     * This creates an Budget object from an existing synchronized budget.
     * Generally, this constructor is used only by the AccountBook. Use the
     * methods in the BudgetList to obtain an existing Budget object.
     */
    public constructor(book: AccountBook, key: String?, infoTable: StreamTable?) : super(book) {
        setEditingMode()

        /* --- begin budget item creation ---
         * since budget items rely on the existence of the Budget object
         * but a Budget does not rely on the BudgetItems, we will create
         * BudgetItem objects from the existing data in the Budget
         * StreamTable, putting them in local list. when the
         * syncItem() is called, we'll sync the BudgetItems first
         * and finally the Budget so all the additional vector data
         * can be saved with the data not related directly to the
         * items. */

        // create a list of budgetItems to write out. we do this to
        // get around the ConcurrentModificationException that is generated
        // if this budget list in an item that is being synchronized
        // when it's trying to be synchronized (i.e. right here.). same
        // deal in the deleteItem() call.
        val updatedItems: MutableList<BudgetItem> = ArrayList()

        // spin through our available data, and remove any of the 'item_k' types
        if (infoTable != null) {
            // Keys are collected first and removed after the scan, so the key set is never changed
            // while it is being walked.
            val cleanupKeys: MutableList<String> = ArrayList()
            for (moKey in infoTable.keySet()) {
                if (moKey.startsWith("item_")) {
                    cleanupKeys.add(moKey)
                    val budgetItemData = infoTable.get(moKey)
                    if (budgetItemData != null && budgetItemData is StreamTable) {
                        // Each item_ entry becomes a BudgetItem in edit mode, tied to this budget,
                        // but it is not synced until the end of the constructor.
                        val t = SyncRecord.createFrom(budgetItemData as StreamTable)
                        val newItem = BudgetItem(book)
                        newItem.itemWasUpdated(t)
                        newItem.setEditingMode()
                        newItem.setBudget(this)
                        updatedItems.add(newItem)
                    }
                }
            }
            // do a cleanup here so we don't get exceptions when trying
            // to load the item (a catchable exception through BudgetItem.itemWasUpdated()
            for (moKey in cleanupKeys) {
                infoTable.remove(moKey)
            }
        }
        // end BudgetItem creation phase


        // update this object with the rest of the parameters
        addParameters(SyncRecord.createFrom(infoTable!!))
        // The key argument always replaces any bdgt_key carried in the table.
        setParameter("bdgt_key", key)
        // The budget is synced before its items, and its record no longer contains the item_
        // entries removed above.
        syncItem()
        for (newItem in updatedItems) {
            newItem.syncItem()
        }
    }

    @Synchronized
    override fun itemWasUpdated() {
        // A missing periodType parameter falls back to order 2.
        periodType = PeriodType.fromOrder(getInfo().getInt("periodType", 2))
    }

    fun duplicateAsNew(newBudgetName: String?): Budget {
        val newBudget = Budget(getBook())
        newBudget.setName(newBudgetName ?: "")

        // copy parameters
        newBudget.setParameter("periodType", getParameter("periodType"))

        // The new budget is synced before any item is duplicated onto it. Only name and periodType
        // are copied. The key is not, so getKey on the copy falls back to its own UUID.
        newBudget.syncItem()

        // copy the items
        for (origBudgetItem in this.getAllItems()) {
            val newBudgetItem = origBudgetItem.duplicateAsNew(newBudget)
            newBudgetItem.syncItem()
        }

        return newBudget
    }

    fun setModified() {
        // Nothing in this class ever sets isModified back to false.
        isModified = true
        fireBudgetModified()
    }

    fun addBudgetListener(listener: BudgetListener) {
        listeners.add(listener)
    }

    fun removeBudgetListener(listener: BudgetListener) {
        listeners.remove(listener)
    }

    fun fireBudgetModified() {
        // Listeners are called on the caller's thread. A listener that adds or removes listeners
        // during the callback changes the list while it is being iterated, which throws
        // ConcurrentModificationException.
        for (l in listeners) {
            l.budgetModified(this)
        }
    }

    fun setBudgetInfo(budget: Budget?) {
        if (budget == null) {
            throw NullPointerException()
        }
        // Copying onto itself would clear the source before putAll, leaving an empty info table.
        if (budget === this) {
            // do nothing
            return
        }
        budget.itemWillSync()
        // The whole info table is replaced, including name and bdgt_key. itemWasUpdated then
        // refreshes the cached periodType from the new data before syncing.
        getInfo().clear()
        getInfo().putAll(budget.getInfo())
        itemWasUpdated()
        syncItem()
    }

    /**
     * retrieves all items that are contained by this budget. a new list is
     * constructed on each invocation and is unsorted, so the caller is
     * responsible for sorting the list as they desire.
     */
    fun getAllItems(): MutableList<BudgetItem> {
        val newList = ArrayList<BudgetItem>()
        val myID = getUUID()
        // This is a linear scan of every item of type bdgtitem in the book on each call, and a new
        // list is returned each time. Every calculate call goes through here.
        for (moItem in getBook().getItemsWithType("bdgtitem")) {
            if (moItem !is BudgetItem) continue
            if ((moItem as BudgetItem).hasBudget(myID)) newList.add(moItem)
        }
        return newList
    }

    /**
     * deletes this item. this also deletes all of its budget items,
     * using the same process as the transaction. if an item cannot be deleted,
     * it returns false.
     */
    override fun deleteItem(): Boolean {
        // A budget still in editing mode cannot be deleted, and false is returned.
        if (isInEditingMode()) {
            return false
        }

        // Items are deleted first. On the first failure the loop stops: items deleted so far stay
        // deleted, and the budget itself is kept.
        for (currBudgetItem in this.getAllItems()) {
            if (!currBudgetItem.deleteItem()) {
                System.err.println("unable to delete budget item: $currBudgetItem")
                return false
            }
        }
        if (!super.deleteItem()) {
            System.err.println("unable to delete budget: $this")
            return false
        }
        return true
    }

    /**
     * Returns true if this budget contains any budget items having the dateInt
     */
    fun containsDate(dateInt: Int): Boolean {
        for (budgetItem in this.getAllItems()) {
            if (budgetItem.containsDate(dateInt)) {
                return true
            }
        }
        return false
    }

    fun getKey(): String? {
        // A budget without a bdgt_key parameter reports its UUID as its key.
        var out = getParameter("bdgt_key", null)
        if (out == null) {
            out = getUUID()
        }
        return out
    }

    fun setKey(newKey: String?) {
        setParameter("bdgt_key", newKey)
    }

    fun getName(): String {
        var out = getParameter("name")
        if (out == null) {
            out = ""
        }
        return out
    }

    fun setName(newName: String) {
        setParameter("name", newName)
    }

    /**
     * creates a BudgetItem off of this Budget; note that you must call
     * syncItemsToRoot() in the returned BudgetItem to save it when you have
     * finished editing it.
     */
    @Synchronized
    fun createItem(): BudgetItem {
        // The new item is not synced. It is tied to this budget only in memory until it is saved.
        val newItem = BudgetItem(getBook())
        newItem.setEditingMode()
        newItem.setBudget(this)
        return newItem
    }

    fun getItemList(): BudgetItemList {
        return BudgetItemList(this)
    }

    override fun toString(): String {
        return getName()
    }

    /**
     * All four arrays have intervalCount slots. Interval indexes must be 0 to intervalCount - 1,
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    class CalculationResults(intervalCount: Int) {

        val budgetedExpensesList = LongArray(intervalCount)

        val budgetedIncomeList = LongArray(intervalCount)

        val actualExpensesList = LongArray(intervalCount)

        val actualIncomeList = LongArray(intervalCount)

        private val items: MutableList<BudgetItemDetail> = ArrayList()

        fun addToActualIncome(interval: Int, actual: Long) {
            actualIncomeList[interval] += actual
        }

        fun getActualIncome(interval: Int): Long {
            return actualIncomeList[interval]
        }

        fun addToBudgetedIncome(interval: Int, budgeted: Long) {
            budgetedIncomeList[interval] += budgeted
        }

        fun getBudgetedIncome(interval: Int): Long {
            return budgetedIncomeList[interval]
        }

        fun addToActualExpense(interval: Int, actual: Long) {
            actualExpensesList[interval] += actual
        }

        fun getActualExpenses(interval: Int): Long {
            return actualExpensesList[interval]
        }

        fun addToBudgetedExpense(interval: Int, budgeted: Long) {
            budgetedExpensesList[interval] += budgeted
        }

        fun getBudgetedExpenses(interval: Int): Long {
            return budgetedExpensesList[interval]
        }

        fun getMaxValue(interval: Int): Long {
            // The maximum starts from the first list, not from zero, so it is negative when all
            // four values are negative.
            var max = actualIncomeList[interval]
            max = Math.max(max, budgetedIncomeList[interval])
            max = Math.max(max, actualExpensesList[interval])
            max = Math.max(max, budgetedExpensesList[interval])
            return max
        }

        fun resetItems() {
            items.clear()
        }

        fun addItem(item: BudgetItemDetail) {
            // Duplicates are found with equals by a linear search, so adding n items costs O(n²)
            // comparisons.
            if (items.contains(item)) {
                return
            }
            items.add(item)
        }

        fun sortItems() {
            Collections.sort(items)
        }

        /**
         * This returns the live list, not a copy. Changes made by callers affect later sortItems
         * and resetItems calls.
         */
        val itemList: MutableList<BudgetItemDetail>
            get() {
                return items
            }
    }

    /**
     * Calculates the budget values (actuals and budgeted) for any number of date
     * intervals. Actual values come from the transactions in the book. The
     * actuals and budgeted values for all intervals contained by this budget
     * item are returned in a calculation results object.
     */
    @Synchronized
    fun calculate(intervals: Array<DateRange>, showAllCategories: Boolean, showZeroes: Boolean): CalculationResults {
        // start with a copy of our interval list
        val ourIntervals = Array<DateRange>(intervals.size) { it ->
            intervals[it].duplicate()
        }

        // The static calculate works on duplicates, so nothing it does to the ranges reaches the
        // caller's array.
        val out = calculate(ourIntervals, getBook(), getAllItems(), showAllCategories, showZeroes)

        return out
    }

    /**
     * Calculates the budget values (actuals and budgeted) for any number of date
     * intervals. Actual values come from the transactions in the book. The
     * actuals and budgeted values for all intervals contained by this budget
     * item are returned in a calculation results object. <br></br>
     * Adds an option to NOT roll up unbudgeted accounts to their parent category.
     */
    @Synchronized
    fun calculate(intervals: Array<DateRange>, showAllCategories: Boolean, showZeroes: Boolean, rollupUnbudgetedCats: Boolean): CalculationResults {
        // start with a copy of our interval list
        val ourIntervals = Array<DateRange>(intervals.size) { it ->
            intervals[it].duplicate()
        }

        // calculate
        return calculate(ourIntervals, getBook(), getAllItems(), showAllCategories, showZeroes, rollupUnbudgetedCats)
    }

    /**
     * Calculates the budget values (actuals and budgeted) for a single date range.
     * Actual values come from the transactions in the book. The actuals and
     * budgeted values for all intervals contained by this budget item are
     * returned in a calculation results object.
     */
    @Synchronized
    fun calculate(startDate: Int, endDate: Int, showAllCategories: Boolean, showZeroes: Boolean): CalculationResults {
        // A single range gives results arrays of length 1, read at index 0.
        val interval: Array<DateRange> = arrayOf(DateRange(startDate, endDate))

        val out = calculate(interval, getBook(), getAllItems(), showAllCategories, showZeroes)

        return out
    }

    val isNewStyle: Boolean
        get() {
            return getInfo().containsKey("periodType")
        }

    /**
     * Passing null removes the parameter, so the next getPeriodType returns order 2 and isNewStyle
     * becomes false.
     */
    fun setPeriodType(periodType: PeriodType?) {
        if (periodType == null) {
            this.periodType = null
            removeParameter("periodType")
        } else {
            this.periodType = periodType
            setParameter("periodType", periodType.order)
        }
    }

    fun getPeriodType(): PeriodType {
        var type = periodType
        if (type == null) {
            // The period type is read lazily and cached until setPeriodType or itemWasUpdated
            // replaces it.
            type = PeriodType.fromOrder(getInfo().getInt("periodType", 2))
            periodType = type
        }
        return type
    }

    internal var periodType: PeriodType? = null

    companion object {
        const val SYNCABLE_TYPE_VALUE: String = "bdgt"

        /**
         * NOTE--read this before using this class
         *
         * -- For speed, this method does not check to be sure the account accepts the currency on the budget
         * item. If a user has a budget item that is in a different currency, and the account is not bound
         * to that currency, this will not work.
         * If that's likely in your case, use the Budget class.
         */
        @JvmStatic
        @JvmOverloads
        fun calculate(dateRanges: Array<DateRange>,
                      book: AccountBook,
                      items: MutableList<BudgetItem>,
                      showAllCategories: Boolean,
                      showZeroes: Boolean,
                      rollupUnbudgetedCats: Boolean = true): Budget.CalculationResults {
            // start by ordering the budget items from the most applicable. thus the first item
            // in the list will contain the actual values and reports of all others that
            // represent the same category.
            Collections.sort(items)

            // here's the result set. we're just getting started here.
            val out = CalculationResults(dateRanges.size)

            // we'll need this to combine budgeted values across currencies.
            val baseCurr: CurrencyType? = book.getCurrencies().getBaseType()

            // we start by creating the classes for each item that we will be displaying. when we
            // do this, we create items for income and expense, depending on the report direction.
            // each BudgetItem gets its own "reporting bucket" here.
            val catItems: MutableList<BudgetItemDetail> = ArrayList<BudgetItemDetail>(items.size)
            val budgetedCategories: MutableSet<Account> = HashSet<Account>()
            run {
                for (item in items) {
                    // find an existing row in the budget to hold our data
                    var catItem: BudgetItemDetail? = findExistingReportItem(item, catItems)
                    if (catItem == null) {
                        // create our catItem
                        catItem = BudgetItemDetail(dateRanges.size, item)
                        catItems.add(catItem)
                    } else {
                        catItem.addBudgetItem(item)
                    }

                    // keep track of budgeted categories so we can determine unbudgeted amounts
                    val transferAcct = item.getTransferAccount()
                    // Only categories recorded here are skipped by addUnbudgetedCategories when
                    // showAllCategories is set.
                    if (transferAcct != null) {
                        budgetedCategories.add(transferAcct)
                    }
                }
            }

            // if we are showing all categories we find those we've not met yet
            if (showAllCategories) {
                addUnbudgetedCategories(dateRanges.size, book, catItems, budgetedCategories)
            }

            // now with all the holders loaded up, trundle through the transaction set and credit the
            // raw amounts from every transaction where it is found.
            getRawActualAmounts(dateRanges, book, catItems, rollupUnbudgetedCats)

            // now the catItems array contains the raw amounts of every transaction that was added
            // to each one. it's not related to the budget at all... so we go through it, like a sweet
            // waft of hair, and use it to calculate the sum.
            for (intervalIdx in dateRanges.indices) {
                // start with an interval for which we wish to calculate the budget.
                val interval = dateRanges[intervalIdx]

                // calculate budget for this date range
                computeBudgetForDateRange(catItems, interval, intervalIdx, baseCurr, out, rollupUnbudgetedCats)
            }

            // finally add them to the output, but only if they contain data
            out.resetItems()
            for (catItem in catItems) {
                // With showZeroes set, rows with no data are still added to the output.
                if (!showZeroes && catItem.hasNoData()) {
                    // skip categories that have no values, if we're
                    // not told to show them.
                    continue
                }
                out.addItem(catItem)
            }

            // and there you go.
            out.sortItems()

            return out
        }

        /**
         * trundle through the transaction set and credit the raw amounts from
         * every transaction where it is found.
         */
        private fun getRawActualAmounts(dateRanges: Array<DateRange>, book: AccountBook, catItems: MutableList<BudgetItemDetail>) {
            getRawActualAmounts(dateRanges, book, catItems, true)
        }

        /**
         * Trundle through the transaction set and credit the raw amounts from every transaction
         * where it is found. Roll ups of unbudgeted accounts can be turned off.
         */
        private fun getRawActualAmounts(dateRanges: Array<DateRange>, book: AccountBook, catItems: MutableList<BudgetItemDetail>, rollupUnbudgetedCats: Boolean) {
            val tset = book.getTransactionSet()
            // The whole pass holds the transaction set's monitor, so other code locking the set
            // waits until every transaction has been credited.
            synchronized(tset) {
                for (txn in tset.iterableTxns()) {
                    val txnDate = txn.getDateInt()
                    // A negative index means the date is outside every range, and the transaction
                    // is ignored.
                    val intervalIdx = getIntervalIdx(dateRanges, txnDate)
                    // if no date found, continue
                    if (intervalIdx < 0) {
                        continue
                    }

                    // find the account in the list of accounts reported
                    var foundItem = false
                    var reportingIndex = catItems.size - 1
                    // Details are walked from the end of the list back to the start. A budget item
                    // impact sets foundItem and stops the walk. A bare category match does not
                    // stop it while rollupUnbudgetedCats is true, so earlier details can still
                    // pick up the same transaction.
                    while (!foundItem && 0 <= reportingIndex) {
                        val checkReportedItem = catItems.get(reportingIndex)
                        // txnRemaining starts again from the full transaction value for every
                        // detail visited, so each detail judges the whole amount rather than what
                        // a later detail in the list already claimed.
                        var txnRemaining: Long = txn.getValue()

                        // this is a budget item
                        if (!checkReportedItem.getBudgetItems().isEmpty()) {
                            for (currBudgetItem in checkReportedItem.getBudgetItems()) {
                                // does the transaction affect this budget item?
                                val impact = currBudgetItem.getBudgetImpact(txn)
                                // add whatever impact we find
                                checkReportedItem.addRawAmount(intervalIdx, impact)
                                // addRawAmount above runs even when the impact is zero. Only the
                                // first budget item with a non-zero impact in this detail is
                                // credited.
                                if (impact != 0L) {
                                    // yep. mark found item as true
                                    foundItem = true
                                    // reduce the remaining amount by that much
                                    txnRemaining -= impact
                                    // only the first affected budget item is credited
                                    break
                                }
                            }
                        }

                        // if no budgeted values are found, but the account is the same
                        // as that which is budgeted, we'll count that too.
                        val budgetCategory = checkReportedItem.getCategory()
                        // This is how roll-up works. A 50 expense in an unbudgeted child category
                        // adds 50 to the child's detail, and the walk goes on. If a parent's
                        // budget item reports an impact of 50, the parent's detail gets 50 as
                        // well. The child row is later left out of the totals by
                        // isNotAlreadyCounted, so the 50 is counted once.
                        if (txnRemaining != 0L && budgetCategory != null && budgetCategory == txn.getAccount()) {
                            val newAmount: Long = txnRemaining
                            checkReportedItem.addRawAmount(intervalIdx, newAmount)
                            if (!rollupUnbudgetedCats) {
                                // don't roll up unbudgeted
                                // if we found our item and we're not rolling up
                                // then we can simply exit this rigamarole
                                break
                            }
                        }

                        // if we found our account, the loop ends and no other
                        // categories are updated - this prevents us from double counting.
                        // otherwise we keep roll'n
                        reportingIndex--
                    }
                }
            }

        }

        /**
         * For each reporting interval, trundle through the [BudgetItemDetail] list and tally
         * up the actual and budgeted amounts for that interval.
         *
         * @param catItems - the category items to iterate through.
         * @param interval - the date range to calculate.
         * @param intervalIndex - the index of the interval being calculated.
         * @param baseCurr - PASS THE BASE CURRENCY because that's the one we convert to.
         * @param result - the CalculationResults to put values into.
         */
        private fun computeBudgetForDateRange(catItems: MutableList<BudgetItemDetail>, interval: DateRange, intervalIndex: Int, baseCurr: CurrencyType?, result: CalculationResults, rollupUnbudgetedCats: Boolean = true) {
            // declare a few important variables
            var curr: CurrencyType?
            var actual: Long
            var budgeted: Long
            var includeInTotals: Boolean

            // for each reporting item
            for (reportedItem in catItems) {
                // determine the currency we're working against
                // now, as this loop is traversed several times, we
                // should be smart about doing the same work multiple times.
                curr = reportedItem.getItemCurrency()
                actual = 0L
                budgeted = 0L
                includeInTotals = false

                // this is a budgeted item
                if (!reportedItem.getBudgetItems().isEmpty()) {
                    // Budgeted rows with no currency of their own are treated as base currency.
                    // Unbudgeted rows keep whatever getItemCurrency returned.
                    if (curr == null) curr = baseCurr

                    // for each budget item in here, add up the intervals
                    for (currBudgetItem in reportedItem.getBudgetItems()) {
                        // ensure the budget item crosses the date range at all
                        val prorationRatio: Double = currBudgetItem.getIntervalProration(interval.getStartDateInt(), interval.getEndDateInt())

                        val currValue: Long = currBudgetItem.getAmount()
                        val localizedAmount = CurrencyUtil.convertValue(currBudgetItem.getAmount(), curr, baseCurr)
                        // The budgeted amount uses the absolute amount scaled by the proration
                        // ratio and rounded. For example, an amount of -30000 with a ratio of 0.5
                        // adds 15000. Conversion from curr to baseCurr happens later, when results
                        // are added.
                        budgeted += Math.round(prorationRatio * Math.abs(currValue).toDouble())
                    }
                    // and we swap out the actual amount with the raw sum that
                    // was placed in here by the transfer call.
                    actual = reportedItem.getRawAmount(intervalIndex)
                    // we always want to count budgeted items
                    includeInTotals = true
                } else {
                    // With roll-up on, an unbudgeted row counts toward the results only if no
                    // other detail has a budget item whose transfer account is an ancestor of its
                    // category. Otherwise the parent's raw amount already contains it.
                    includeInTotals =
                            // unbudgeted items are included if we're not rolling up unbudgeted categories
                            !rollupUnbudgetedCats ||
                                    // or if no budgeted parent category already counts them
                                    isNotAlreadyCounted(catItems, reportedItem)
                    actual = reportedItem.getRawAmount(intervalIndex)
                    budgeted = 0L
                }

                if (includeInTotals) {
                    // and now we add the values into the results for the specific type
                    if (reportedItem.isIncome()) {
                        // income - report it like a savings chart
                        // so all income adds to the first column
                        actual = -actual // negate the actual
                        result.addToActualIncome(intervalIndex, CurrencyUtil.convertValue(actual, curr, baseCurr))
                        result.addToBudgetedIncome(intervalIndex, CurrencyUtil.convertValue(budgeted, curr, baseCurr))
                    } else {
                        // calculate how much the budget item has been budgeted over
                        // save the value into a report line, converted to the base
                        // currency
                        result.addToActualExpense(intervalIndex, CurrencyUtil.convertValue(actual, curr, baseCurr))
                        result.addToBudgetedExpense(intervalIndex, CurrencyUtil.convertValue(budgeted, curr, baseCurr))
                    }
                }

                // no matter what, we add to the overall budgeted and actual,
                // we just don't add already counted items to the totals above
                reportedItem.addToBudgeted(intervalIndex, budgeted)
                reportedItem.addToActual(intervalIndex, actual)
            }
        }

        /**
         * this method trundles through the catItems collection looking for each
         * other item that overlaps catItem
         */
        private fun isNotAlreadyCounted(catItems: MutableList<BudgetItemDetail>, categoryItem: BudgetItemDetail): Boolean {
            val searchAccount = categoryItem.getCategory()
            // Trundle through the accounts looking for a potential parent
            for (checkItem in catItems) {
                if (checkItem == categoryItem) continue

                // if we've got an account be sure that we verify it
                for (currBI in checkItem.getBudgetItems()) {
                    val checkParent = currBI.getTransferAccount()
                    if (checkParent == null) continue

                    // a budgeted ancestor already counts this category
                    if (checkParent.isAncestorOf(searchAccount)) {
                        return false
                    }
                }
            }

            // ok not found ... so go ahead
            return true
        }

        /**
         * Add any categories NOT part of budgetedCategories to the catItems list.
         */
        private fun addUnbudgetedCategories(numIntervals: Int, book: AccountBook, catItems: MutableList<BudgetItemDetail>, budgetedCategories: MutableSet<Account>) {
            for (cat in AccountUtil.allMatchesForSearch(book, AcctFilter.CATEGORY_FILTER)) {
                // don't add any categories that are currently being budgeted
                if (budgetedCategories.contains(cat)) {
                    continue
                }
                val budgetCat = BudgetItemDetail(numIntervals, cat)
                val newName: String = cat.getFullAccountName()
                var placeHere = -1

                for (i in catItems.indices) {
                    val testCatItem: BudgetItemDetail = catItems.get(i)
                    val testCat = testCatItem.getCategory()
                    // Rows without a category take no part in ordering, and the new row may be
                    // placed before or after them.
                    if (testCat == null) continue
                    // first compare by account type
                    var comparison: Int = cat.getAccountType().compareCodeTo(testCat.getAccountType())
                    // This is an insertion sort by account type code, then by full name. For
                    // existing rows of the same type named "A" and "C", a new "B" lands at index
                    // 1. An equal name goes after the existing row, because only a strictly
                    // smaller name claims the spot.
                    if (comparison > 0) {
                        // keep looking through the list
                        continue
                    } else if (comparison < 0) {
                        // this is our spot, we belong here
                        // put it above the last budget item
                        placeHere = i
                        break
                    } else {
                        // compare by names
                        val testAcctStr: String = testCat.getFullAccountName()
                        comparison = newName.compareTo(testAcctStr)
                        if (comparison < 0) {
                            // this is our spot, we belong here,
                            // put it above the last budget item
                            placeHere = i
                            break
                        } else {
                            // we haven't found our spot yet
                        }
                    }
                }
                // If no position was found, the category goes at the end.
                if (placeHere < 0) {
                    placeHere = catItems.size
                }
                catItems.add(placeHere, budgetCat)
            }
        }

        /**
         * Iterate backwards through the provided date ranges looking for the range containing the
         * given date and returning the index of the first hit.  -1 is returned if no date range
         * contains it.
         */
        @JvmStatic
        fun getIntervalIdx(intervals: Array<DateRange>, date: Int): Int {
            var idx = intervals.size - 1
            while (0 <= idx) {
                // Ranges are tested from last to first, so a date inside overlapping ranges goes
                // to the highest index. idx has already been decremented, hence idx + 1: with
                // three ranges and the date in the last one, idx becomes 1 and 2 is returned.
                val range = intervals[idx--]
                if (range.contains(date)) {
                    return idx + 1
                }
            }

            // didn't find one!
            return -1
        }

        /**
         * this method finds the existing category item, if any. this is important
         * for the case where a user has two items budgeted for the same category.
         */
        private fun findExistingReportItem(item: BudgetItem, catItems: MutableList<BudgetItemDetail>): BudgetItemDetail? {
            // account is used to find income vs. expense
            val searchAcct: Account? = item.getTransferAccount()
            // Items without a transfer account never merge. Each one gets its own detail, and none
            // is added to budgetedCategories.
            if (searchAcct == null) {
                // this is an error condition
                return null
            }

            for (checkItem in catItems) {
                // look for the category in this budget item
                val chkAcct = checkItem.getCategory()
                // Two budget items with the same transfer account share one detail, so their
                // amounts are summed in a single row.
                if (searchAcct == chkAcct) {
                    return checkItem
                }
            }

            // otherwise, return nothing
            return null
        }
    }
}
