package com.zaltaria.pelnovia.model

import com.zaltaria.pelnovia.model.Account.AccountType

/**
 * Maintains a collection of [BudgetItem] objects for a budget, as well
 * as a number of useful utility functions for interacting with the items
 * involved.
 *
 * Different item lists can be used to interact with a budget: an editing
 * version and a non editing version. The non editing version of the items is
 * created by default.
 */
class BudgetItemList @JvmOverloads constructor(budget: Budget, itemList: List<BudgetItem> = budget.getAllItems()) : Iterable<BudgetItem> {
    /**
     * Returns the budget for this item list.
     */
    val budget: Budget
    private val items: MutableList<BudgetItem> = ArrayList()
    private val removedItems: MutableList<BudgetItem> = ArrayList()
    private val cacheActualAmountsByRange: MutableMap<DateRange, MutableMap<Account, Long>> =
        HashMap()

    init {
        this.budget = budget
        items.addAll(itemList)
        sortItems()
    }

    /**
     * Reloads the items from the budget, resetting the contents of the edit list
     */
    fun reload() {
        removedItems.clear()
        items.clear()
        items.addAll(budget.getAllItems())
        sortItems()
        // The cache is cleared so actual amounts are recomputed from current transactions.
        cacheActualAmountsByRange.clear()
    }

    /**
     * Returns a new list holding editing copies of the budget and of all its items
     */
    fun makeEditingCopy(): BudgetItemList {
        val editingItems: MutableList<BudgetItem> = ArrayList()
        // The copies are made from the budget's stored items, not from this list. Items added here
        // but not yet saved are not carried over.
        for (item1 in budget.getAllItems()) {
            val item = item1.duplicate() as BudgetItem
            item.setEditingMode()
            editingItems.add(item)
        }
        val editingBudget = budget.duplicate() as Budget
        editingBudget.setEditingMode()
        val editingList = BudgetItemList(editingBudget, editingItems)
        // Removals pending on this list carry over to the copy, so saving the copy deletes them.
        editingList.removedItems.addAll(removedItems)
        return editingList
    }

    /**
     * Syncs all dirty items and deletes all removed items
     */
    fun saveEdits() {
        // Dirty items are synced first. Removed items then leave editing mode before deletion, and
        // the budget is synced last.
        for (dirtyItem in items) {
            if (dirtyItem.isDirty()) {
                dirtyItem.syncItem()
            }
        }
        for (item in removedItems) {
            item.clearEditingMode()
            item.deleteItem()
        }
        budget.syncItem()
    }

    @Synchronized
    fun sortItems() {
        items.sort()
    }

    /**
     * Returns the number of items in this list.
     */
    val itemCount: Int get() = items.size

    /**
     * Returns the item at the given index.
     */
    fun getItem(i: Int): BudgetItem {
        return items.get(i)
    }

    fun toArray(): Array<BudgetItem> {
        return items.toTypedArray<BudgetItem>()
    }

    fun removeItem(item: BudgetItem?): Boolean {
        if (item == null) {
            throw NullPointerException("Cannot remove null budget item")
        }
        // Only items that were really in the list are queued for deletion on save.
        if (items.remove(item)) {
            removedItems.add(item)
            return true
        }
        return false
    }

    fun indexOf(item: BudgetItem): Int {
        return items.indexOf(item)
    }

    override fun iterator(): MutableIterator<BudgetItem> {
        return items.iterator()
    }

    /**
     * Returns the budget item for the given category and date range, if one exists.
     */
    fun getBudgetItemForCategory(category: Account?, budgetPeriod: BudgetPeriod): BudgetItem? {
        for (budgetItem in items) {
            val itemCategory = budgetItem.getTransferAccount()
            // Items without a transfer account never match, so a null category finds nothing.
            if (itemCategory == null || itemCategory != category) {
                continue
            }
            // The items are sorted, so the first overlapping item in sort order is the one
            // returned.
            if (budgetPeriod.overlap(budgetItem)) {
                return budgetItem
            }
        }
        return null
    }

    /**
     * Returns a list of all [BudgetItem] objects in this list that have the given
     * account and interval.
     */
    fun getBudgetItemsForAccountAndInterval(account: Account?, interval: Int): MutableList<BudgetItem> {
        val outItems: MutableList<BudgetItem> = ArrayList()
        for (item in items) {
            // When account is null, items with no transfer account are kept here. The other
            // lookups skip such items.
            if (item.getTransferAccount() != account) {
                val transferAccount = item.getTransferAccount()
                if (transferAccount == null || transferAccount != account) {
                    continue
                }
            }
            if (item.getInterval() == interval) {
                outItems.add(item)
            }
        }
        return outItems
    }

    /**
     * Populate the outItems list with BudgetItem objects that are included in this list
     * for the given account and date range.
     * @return the given outItems list, or a new list instance if null was passed in
     */
    fun getBudgetItemsForAccountInRange(account: Account?, dateRange: DateRange, outItems: ArrayList<BudgetItem>?): ArrayList<BudgetItem> {
        // A list passed in is cleared and reused. Its earlier contents are lost.
        val retItems = if (outItems == null) ArrayList<BudgetItem>() else outItems.also { it.clear() }
        for (i in 0..<itemCount) {
            val budgetItem = getItem(i)
            val budgetItemCategory = budgetItem.getTransferAccount()
            if (budgetItemCategory == null || budgetItemCategory != account) {
                continue
            }
            if (dateRange.overlap(budgetItem.getDateRange())) {
                retItems.add(budgetItem)
            }
        }
        return retItems
    }

    /**
     * Returns the amount for a single account budgeted within the given period.
     */
    fun getBudgetedAmount(account: Account?, budgetPeriod: BudgetPeriod): Long {
        if (account == null) {
            throw IllegalArgumentException("Account can't be null.")
        }
        var total: Long = 0
        val budgetItems = getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null)
        for (budgetItem in budgetItems) {
            // Each item's amount is scaled to the period and expressed in the account's currency
            // before summing.
            total += budgetItem.getAmountRelativeToPeriod(budgetPeriod, account.getCurrencyType())
        }
        return total
    }

    /**
     * Returns the actual amount spent or received for the given category within the given date range.
     * For income categories the sign of the net amount is reversed in order to aid in the display of
     * revenue and expenses in a tabular format.
     * @return net total of debits and credits for the given [Account] within the given period
     */
    fun getActualAmount(account: Account, budgetPeriod: BudgetPeriod): Long {
        val actualAmtByAcct = rawActualAmountsForRange(budgetPeriod.getDateRange())
        // An account with no transactions in the range totals 0.
        var accountActualAmount = actualAmtByAcct[account] ?: 0L
        if (account.getAccountType() == AccountType.INCOME) {
            // Income totals have their sign flipped, so a raw total of -500 is returned as 500.
            accountActualAmount *= -1L
        }
        return accountActualAmount
    }

    /**
     * Caches the actual amounts for all accounts in the given collection of date ranges
     */
    fun preCacheActualAmounts(dateRanges: Collection<DateRange>) {
        rawActualAmountsForRanges(dateRanges)
    }

    private fun rawActualAmountsForRange(dateRange: DateRange): Map<Account, Long> {
        return rawActualAmountsForRanges(listOf(dateRange)).getValue(dateRange)
    }

    private fun rawActualAmountsForRanges(dateRanges: Collection<DateRange>): Map<DateRange, Map<Account, Long>> {
        // Only ranges not yet cached are scanned, and distinct() stops a range listed twice from
        // being scanned twice. A single pass over the transactions then fills every uncached
        // range.
        val uncachedRanges = dateRanges.filter { !cacheActualAmountsByRange.containsKey(it) }.distinct()
        if (uncachedRanges.isNotEmpty()) {
            val categoryAccounts = AccountUtil.allMatchesForSearch(budget.getBook(), AcctFilter.CATEGORY_FILTER)
            val accountSet = HashSet(categoryAccounts)
            val txnsInRange = budget.getBook().getTransactionSet().getTransactions(object : TxnSearch {
                override fun matches(txn: Txn): Boolean {
                    // Only category accounts count. Transactions in other accounts are left out of
                    // every total.
                    if (!accountSet.contains(txn.getAccount())) return false
                    return uncachedRanges.any { it.containsInt(txn.getDateInt()) }
                }

                override fun matchesAll(): Boolean {
                    return false
                }
            })
            // Every uncached range gets a map even when no transaction falls in it. The getValue
            // lookups below depend on this and would throw without it.
            val rawByRange = uncachedRanges.associateWith { HashMap<Account, Long>() }
            for (txn in txnsInRange) {
                for (range in uncachedRanges) {
                    if (range.containsInt(txn.getDateInt())) {
                        // Ranges may overlap, so one transaction adds its value to every range
                        // that contains its date.
                        rawByRange.getValue(range).merge(txn.getAccount(), txn.getValue(), Long::plus)
                    }
                }
            }
            for ((range, raw) in rawByRange) {
                cacheActualAmountsByRange[range] = raw
            }
        }
        // The result is keyed by the requested ranges, so a duplicated range appears only once.
        return dateRanges.associateWith { cacheActualAmountsByRange.getValue(it) }
    }


    /**
     * Returns the actual amount spent or received for all categories of the given type within the given
     * date range, converted to the given result currency.
     * For income categories the sign of the net amount is reversed in order to aid in the display of
     * revenue and expenses in a tabular format.
     * @param resultCurrency the desired result currency
     * @param accountType an income or expense account type
     */
    fun getActualAmountForAllCategoriesInPeriod(budgetPeriod: BudgetPeriod, resultCurrency: CurrencyType, accountType: AccountType): Long {
        val categories = AccountUtil.allMatchesForSearch(budget.getBook(), accountType.filter())

        var total: Long = 0

        for (category in categories) {
            // Each category total is converted at the rate for the period's start date.
            total += CurrencyUtil.convertValue(getActualAmount(category, budgetPeriod),
                                               category.getCurrencyType(),
                                               resultCurrency,
                                               budgetPeriod.getStartDate())
        }
        return total
    }

    /**
     * Returns the total budgeted amount for the given income/expense type items in the given period.
     * The amounts are converted to the base currency.
     */
    fun getBudgetedAmountForAllCategoriesInPeriod(budgetPeriod: BudgetPeriod, accountType: AccountType): Long {
        // With an empty list the total is 0 and the base currency is never looked up.
        if (itemCount == 0) {
            return 0
        }

        var total: Long = 0
        val baseCurrency = budget.getBook().getCurrencies().getBaseType()
        // Items are split only by their isIncome flag. Every non-income type selects the
        // non-income items.
        val getIncome = accountType == AccountType.INCOME

        for (itemI in items) {
            if (budgetPeriod.overlap(itemI) && itemI.isIncome() == getIncome) {
                total += itemI.getAmountRelativeToPeriod(budgetPeriod, baseCurrency)
            }
        }
        return total
    }

    /**
     * Sets the budget amount for the given category and date range.  This should
     * only be used for simple budgets.
     */
    fun setBudgetedAmount(account: Account, amount: Long, budgetPeriod: BudgetPeriod) {
        // check and see if there's an existing budget item for this category and range
        val budgetItems = getBudgetItemsForAccountInRange(account, budgetPeriod.getDateRange(), null)
        var firstItem: BudgetItem? = null

        val extraItems: MutableList<BudgetItem> = ArrayList()

        // look through the collected list, find the first item, and remove any extras
        for (item in budgetItems) {
            // The first matching item in sort order is kept, and any other match for the same
            // category and range is deleted.
            if (firstItem == null) {
                firstItem = item
            } else {
                extraItems.add(item)
            }
        }

        if (firstItem != null) {
            // A zero amount is stored by deleting the item, never as a zero-amount item.
            if (amount == 0L) {
                // remove if 0
                removeItem(firstItem)
                // The deletion happens at once and is not left for saveEdits.
                firstItem.deleteItem()
            } else {
                // update
                firstItem.setAmount(amount)
                firstItem.setBudgetPeriod(budgetPeriod)
                firstItem.syncItem()
            }

            // remove any extra items
            if (extraItems.size > 0) {
                for (item in extraItems) {
                    removeItem(item)
                    item.deleteItem()
                }
            }
        } else {
            // no entry exists, so create a new one
            if (amount != 0L) {
                firstItem = budget.createItem()
                firstItem.setTransferAccount(account)
                firstItem.setAmount(amount)
                firstItem.setBudgetPeriod(budgetPeriod)
                items.add(firstItem)
                firstItem.syncItem()

                // The new item was appended, so the list is sorted again to restore order.
                sortItems()
            }
        }
    }

    /**
     * Create a new budget item on this list
     */
    fun createItem(): BudgetItem {
        val newItem = budget.createItem()
        // The list is not re-sorted here, so the new item stays at the end until sortItems is
        // called.
        items.add(newItem)
        return newItem
    }

    companion object {
        @JvmStatic
        fun makeEditableList(budget: Budget): BudgetItemList {
            // The temporary list is used only to reach makeEditingCopy, which reads the items from
            // the budget again.
            return BudgetItemList(budget).makeEditingCopy()
        }
    }
}
