/*
 * Keeps a set of account uuids that marks which income and expense categories are chosen, and
 * fills it with every active income or expense account when constructed. included() and excluded()
 * ask AccountHelper for active income or expense accounts and split them by whether their uuid is
 * in the set. Ids for other accounts can sit in the set but are never returned by either.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.categories

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import java.util.function.Predicate

class CategorySelection(val accountHelper: AccountHelper) {
    private val includedCategoryIds: MutableSet<String> = HashSet()
    private val includedCategoryId = Predicate<Account> { acct -> includedCategoryIds.contains(acct.uuid) }
    private val isActive = Predicate<Account> { acct -> !acct.accountIsInactive }
    private val isIncome = Predicate<Account> { acct -> acct.accountType == Account.AccountType.INCOME }
    private val isExpense = Predicate<Account> { acct -> acct.accountType == Account.AccountType.EXPENSE }

    init {
        includeEverything()
    }

    fun includeEverything() {
        // Only adds ids, never clears, so ids already in the set stay there.
        accountHelper.getAccountStream(isActive.and(isIncome.or(isExpense))).forEach { acct -> includedCategoryIds.add(acct.uuid) }
    }

    fun included(): List<Account> = accountHelper.getAccounts(includedCategoryId.and(isActive).and(isExpense.or(isIncome)))

    fun excluded(): List<Account> = accountHelper.getAccounts(includedCategoryId.negate().and(isActive).and(isExpense.or(isIncome)))

    /**
     * A null argument leaves the set empty, so every active category then appears under
     * excluded().
     */
    fun setIncludedCategoryIds(includedCategoryIds: Set<String>?) {
        this.includedCategoryIds.clear()
        if (null != includedCategoryIds) {
            this.includedCategoryIds.addAll(includedCategoryIds)
        }
    }

    /**
     * Copies the set into a new list, so callers cannot change the selection through it; HashSet
     * gives no fixed order.
     */
    fun getIncludedCategoryIds(): List<String> = ArrayList(includedCategoryIds)
}
