/*
 * Manages the budgets of an AccountBook, which are kept in the book as items of type "bdgt" rather
 * than in a list of their own. The query methods each scan the book's items again on every call.
 * Adding and removing a budget go through the budget's own syncItem and deleteItem. The notify
 * methods tell registered listeners about changes. Legacy support reads budgets saved as a
 * StreamTable in the root account's "budget_info" parameter, or as per-account amount and interval
 * parameters, turns them into Budget items, and then removes the old data.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap

class BudgetList internal constructor(private val book: AccountBook) {
    private val listeners = ArrayList<BudgetListener>()
    /**
     * Orders budgets by their toString text, so the order of allBudgets follows each budget's
     * string form rather than when it was added.
     */
    private val comparator =
        Comparator<Budget> { o1, o2 -> o1.toString().compareTo(o2.toString()) }

    /**
     * Load budgets stored by older versions and delete the legacy budget data
     */
    fun loadFromLegacyStorage() {
        val infoStr = book.rootAccount.getParameter("budget_info", null as String?)
        // Returns early when the parameter is missing or empty, so calling this again after the
        // cleanup below does nothing.
        if (StringUtils.isEmpty(infoStr)) {
            return
        }
        val info = StreamTable()
        // A parse failure is only logged; the loop then works with whatever entries were read,
        // possibly none, and the legacy parameter is still removed afterwards.
        try {
            info.readFrom(infoStr)
        } catch (e: Exception) {
            System.err.println("Error reading budget info: $e:\n$infoStr")
        }
        val oldBudgets = ArrayList<Budget?>()
        for (key in info.keySet()) {
            // Only entries whose key starts with "budget_" and whose value is a nested StreamTable
            // become budgets; a budget that fails to build is logged and skipped.
            if (key.startsWith("budget_")) {
                val value = info[key]
                if (value is StreamTable) {
                    try {
                        val budget = Budget(book, key, value as StreamTable)
                        oldBudgets.add(budget)
                    } catch (e: Exception) {
                        System.err.println("Error loading budget: $e")
                    }
                }
            }
        }

        // there's no need to actually insert these items unless we save the data again
        // they'll be saved when we call syncItem on the new Budget object
        for (b in oldBudgets) {
            // syncItem is what stores each converted budget in the book.
            b!!.syncItem()
        }

        // remove the budget info
        book.rootAccount.removeParameter("budget_info")
        // The legacy key is removed from both the root account parameters and the book's local
        // storage map, which is cast to HashMap for the removal.
        val localStorage = book.localStorage
        (localStorage!! as HashMap<String, *>).remove("budget_info")
    }

    fun addListener(listener: BudgetListener?) {
        // Null listeners are rejected; adding the same listener twice stores it twice, so it is
        // then notified twice.
        if (listener == null) {
            throw NullPointerException()
        }
        listeners.add(listener)
    }

    fun removeListener(listener: BudgetListener?) {
        if (listener == null) {
            throw NullPointerException()
        }
        // ArrayList.remove takes out only the first matching entry.
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Find and convert an old model of budgets to the new model of budgets.
     */
    private fun convertFromOldModel() {
        for (i in 0 until MAX_BUDGETS) {
            val budget: Budget? = loadOldBudgetInfo(book.rootAccount, null, i)
            if (budget != null) {
            }
        }
        book.rootAccount.setPreference("budget_version", 1)
    }

    /**
     * Walks the account tree depth first. The budget found so far is passed down and returned, so
     * every sub-account with a nonzero amount in slot budgetID adds an item to one shared Budget,
     * which is created only when the first such amount is found.
     */
    private fun loadOldBudgetInfo(acct: Account, budg: Budget?, budgetID: Int): Budget? {
        var budg: Budget? = budg
        val modelVersion = book.rootAccount.getIntParameter("budget_version", 0)

        // check for older versions of the budget data
        if (modelVersion == 0) {
            convertFromOldModel()
        }
        for (i in 0 until acct.subAccountCount) {
            val sAcct = acct.getSubAccount(i)
            if (sAcct == null) {
                continue
            }
            // A zero amount means the account has no entry in this legacy slot.
            val amt = sAcct.getLongParameter(BUDGET_AMT_IDS[budgetID], 0L)
            if (amt != 0L) {
                val interval = sAcct.getParameter(BUDGET_INTERVAL_IDS[budgetID], "m")
                // map the legacy interval code to the budget item interval value
                val niv = when (interval) {
                    BUDGET_INTERVAL_MONTHLY -> 6
                    BUDGET_INTERVAL_WEEKLY  -> 2
                    BUDGET_INTERVAL_YEARLY  -> 10
                    BUDGET_INTERVAL_QUARTERLY -> 8
                    else -> 6
                }
                // A new budget is added to the book right away and named from the root parameter
                // "bdgt_name_<id>"; when that parameter is missing, slot 0 becomes "Budget 1".
                val b = budg ?: Budget(book)
                    .also { budg = it }
                    .also { addBudget(it) }
                    .also {
                        val name = acct.getRootAccount().getParameter("bdgt_name_$budgetID") ?: ("Budget " + (budgetID + 1))
                        it.setName(name)
                    }
                val bi = b.createItem()
                bi.setAccount(null)
                bi.setAmount(amt)
                bi.setInterval(niv)
                // Each converted item starts on the root account's creation date, and the
                // sub-account is set as its transfer account.
                bi.setIntervalStartDate(book.getRootAccount().getCreationDateInt())
                bi.setTransferAccount(sAcct)
            }
            // Recurses even when this account had no amount, because its children may still have
            // one.
            budg = loadOldBudgetInfo(sAcct, budg, budgetID)
        }
        return budg
    }

    fun notifyBudgetListModified() {
        // Iterates over a copy, so a listener can add or remove listeners during its callback
        // without breaking the loop.
        for (listener in ArrayList(listeners)) {
            listener?.budgetListModified(this)
        }
    }

    fun notifyBudgetAdded(budget: Budget) {
        // Each listener gets the specific event first and then budgetListModified.
        for (listener in ArrayList(listeners)) {
            listener?.let {
                it.budgetAdded(budget)
                it.budgetListModified(this)
            }
        }
    }

    fun notifyBudgetRemoved(budget: Budget) {
        for (listener in ArrayList(listeners)) {
            listener?.let {
                it.budgetRemoved(budget)
                it.budgetListModified(this)
            }
        }
    }

    fun notifyBudgetModified(budget: Budget) {
        for (listener in ArrayList(listeners)) {
            if (listener == null) {
                continue
            }
            listener.budgetModified(budget)
            listener.budgetListModified(this)
        }
    }

    val allBudgets: List<Budget>
        get() {
            // Builds a new sorted list on every call, so changes to the returned list do not
            // affect the book.
            val list = ArrayList<Budget>()
            for (pi in book.getItemsWithType("bdgt")) {
                if (pi is Budget) {
                    list.add(pi)
                }
            }
            Collections.sort(list, comparator)
            return list
        }

    fun getBudgetWithKey(key: String?): Budget? {
        if (key == null) {
            return null
        }

        // match either the budget key or its UUID
        for (pi in book.getItemsWithType("bdgt")) {
            if (pi is Budget) {
                val b = pi as Budget?
                val bkey = b!!.key
                if (bkey != null && bkey == key) {
                    return b
                }
                if (b.uuid == key) {
                    return b
                }
            }
        }
        return null
    }

    fun getBudgetWithID(budgetID: String?): Budget? {
        if (budgetID == null) {
            return null
        }
        val pi = book.getItemForID(budgetID)
        // An item with this ID that is not a Budget gives null, the same result as no item at all.
        return if (pi == null || pi !is Budget) {
            null
        } else {
            pi
        }
    }

    fun findCurrentBudget(): Budget? {
        val today = DateUtil.getStrippedDateInt()
        var b: Budget? = null
        // Returns the first budget containing today. Otherwise b holds the last budget scanned,
        // and it stays null when the book has no budgets.
        for (pi in book.getItemsWithType("bdgt")) {
            if (pi is Budget) {
                b = pi
                if (b.containsDate(today)) {
                    return b
                }
            }
        }

        // fallback in case there's no budget containing today's date
        return b
    }

    /**
     * Remove a budget.
     *
     * @param budget
     * a budget
     * @return true
     */
    fun removeBudget(budget: Budget?): Boolean {
        if (budget == null) {
            throw NullPointerException("Cannot remove null budget")
        }
        // The result is always true; failures can only show up as exceptions from deleteItem.
        budget.deleteItem()
        return true
    }

    @Synchronized
    fun addBudget(budget: Budget?) {
        // A null budget is silently ignored here, while removeBudget throws on null.
        if (budget == null) {
            return
        }
        budget.syncItem()
    }

    fun containsBudgetWithName(budgetName: String?): Boolean {
        for (pi in book.getItemsWithType("bdgt")) {
            if (pi is Budget) {
                val name = pi.name
                // The match ignores case, and a null budgetName never matches.
                if (name != null && name.equals(budgetName, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Legacy parameter keys, retained for conversion purposes
         */
        private val BUDGET_AMT_IDS = arrayOf(
            "budget_amt_0",
            "budget_amt_1",
            "budget_amt_2",
            "budget_amt_3",
            "budget_amt_4",
            "budget_amt_5",
            "budget_amt_6",
            "budget_amt_7",
            "budget_amt_8",
            "budget_amt_9"
        )
        private val BUDGET_INTERVAL_IDS = arrayOf(
            "budget_int_0",
            "budget_int_1",
            "budget_int_2",
            "budget_int_3",
            "budget_int_4",
            "budget_int_5",
            "budget_int_6",
            "budget_int_7",
            "budget_int_8",
            "budget_int_9"
        )
        private val BUDGET_CLASS_IDS = arrayOf(
            "budget_class_0",
            "budget_class_1",
            "budget_class_2",
            "budget_class_3",
            "budget_class_4",
            "budget_class_5",
            "budget_class_6",
            "budget_class_7",
            "budget_class_8",
            "budget_class_9"
        )

        /**
         * Maximum number of Budgets
         */
        private const val MAX_BUDGETS = 10

        /**
         * Budget interval types
         */
        const val BUDGET_INTERVAL_MONTHLY: kotlin.String = "m"
        const val BUDGET_INTERVAL_WEEKLY: kotlin.String = "w"
        const val BUDGET_INTERVAL_QUARTERLY: kotlin.String = "q"
        const val BUDGET_INTERVAL_YEARLY: kotlin.String = "y"

        /**
         * Budget classifications
         */
        const val BUDGET_CLASS_MISC: kotlin.String = "m"
        const val BUDGET_CLASS_DISCRETIONARY: kotlin.String = "d"
        const val BUDGET_CLASS_REQUIRED: kotlin.String = "r"
        const val BUDGET_CLASS_INCOME: kotlin.String = "i"
    }
}
