/*
 * Builds a tree of expense and income categories under an account, where each node holds its own
 * past transaction amount and count and its past reminder amount, all looked up by the account's
 * uuid. The constructor recurses into sub-accounts that are in the included set, and keeps only
 * children whose subtree totals in base currency are non-zero. Totals, differences and
 * base-currency conversions are recomputed from the stored per-account amounts on every call, so
 * the subtree totals walk the tree each time. Equality and hashing depend only on the account
 * uuid.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCount
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult
import java.util.function.Consumer
import java.util.stream.Collectors

class ReminderReviewTreeNode(
    val account: Account,
    pastTxnSumResult: TransactionSumResult,
    pastReminderSumByAccountId: TransactionSumResult,
    includedCategoryIds: Set<String>,
) {
    /**
     * Filled once by init and never changed afterwards; getChildren returns this same list, not a
     * copy.
     */
    private val childNodes: MutableList<ReminderReviewTreeNode> = ArrayList()

    private val pastTxnAmountAndCount = pastTxnSumResult.getAmountAndCountBy(account.uuid)
    private val pastReminderAmountAndCount = pastReminderSumByAccountId.getAmountAndCountBy(account.uuid)
    /**
     * Turns the raw stored amount into a decimal in this account's own currency; conversion to
     * base currency happens later, on each call.
     */
    private val pastTxnSum = txnSum(pastTxnAmountAndCount)
    private val pastReminderSum = txnSum(pastReminderAmountAndCount)


    /**
     * Each child's constructor runs its own init first, so the child's subtree is already built
     * and pruned when its totals are checked; a category whose own sums are 0.0 survives if a
     * descendant has, say, 5.0.
     */
    init {
        val childNodes = account.subAccounts
            .stream()
            .filter { includedCategoryIds.contains(it.uuid) }
            .filter { isExpenseOrIncomeAccount(it) }
            .map {
                ReminderReviewTreeNode(it, pastTxnSumResult, pastReminderSumByAccountId, includedCategoryIds)
            }
            // Drop sub-trees that have neither reminder nor transaction amounts.
            .filter { it.getReminderSumWithSubAccountsInBaseCurrency() != 0.0 || it.getTxnSumWithSubAccountsInBaseCurrency() != 0.0 }
            .collect(Collectors.toList())
        // The local val shadows the property, so this. is needed to reach the field.
        this.childNodes.addAll(childNodes)
    }

    private fun isExpenseOrIncomeAccount(account: Account) = when (account.accountType) {
        Account.AccountType.EXPENSE, Account.AccountType.INCOME -> true
        else -> false
    }

    private fun txnSum(amountAndCount: AmountAndCount) = account.currencyType.getDoubleValue(amountAndCount.amount)

    fun getChildCount(): Int {
        return childNodes.size
    }

    /**
     * Only an index at or beyond the size yields null.
     */
    fun getChild(index: Int): Any? {
        if (index >= childNodes.size) {
            return null
        }
        return childNodes.get(index)
    }

    /**
     * Nodes built from different sum results still compare equal when they wrap the same account
     * uuid; getIndexOfChild relies on this through indexOf.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass != other.javaClass) {return false}
        other as ReminderReviewTreeNode
        return this.account.uuid == other.account.uuid
    }

    override fun hashCode(): Int {
        return this.account.uuid.hashCode()
    }

    override fun toString(): String {
        return account.accountName
    }

    fun getAccountUuid(): String {
        return account.uuid
    }

    /**
     * Only descendants that survived the filtering in init are included, so excluded or all-zero
     * categories are missing from the set.
     */
    fun getAccountUuidsIncludingDescendants(): Set<String> {
        val ids: MutableSet<String> = HashSet()
        ids.add(getAccountUuid()) // Include this category.
        // Include all children/descendants.
        childNodes.forEach(Consumer { childNode: ReminderReviewTreeNode -> ids.addAll(childNode.getAccountUuidsIncludingDescendants()) })
        return ids
    }

    fun getIndexOfChild(child: ReminderReviewTreeNode): Int {
        return this.childNodes.indexOf(child)
    }

    fun getTxnSumInBaseCurrency(): Double {
        return getAmountInBaseCurrency(this.pastTxnSum)
    }

    // Returns the sum of expenses and incomes for one account, by adding the sum of all of its children.
    fun getTxnSumWithSubAccountsInBaseCurrency(): Double {
        var sum = this.getTxnSumInBaseCurrency()
        // Recurses through every descendant on each call; own 10.0 with children totalling 2.5 and
        // 7.5 gives 20.0.
        for (child in childNodes) {
            sum = sum + child.getTxnSumWithSubAccountsInBaseCurrency()
        }
        return sum
    }

    fun getReminderSumInBaseCurrency(): Double {
        return getAmountInBaseCurrency(this.pastReminderSum)
    }

    fun getReminderSumWithSubAccountsInBaseCurrency(): Double {
        var sum = this.getReminderSumInBaseCurrency()
        for (child in childNodes) {
            sum = sum + child.getReminderSumWithSubAccountsInBaseCurrency()
        }
        return sum
    }

    private fun getAmountInBaseCurrency(amount: Double): Double {
        return convertToBaseCurrency(amount)
    }

    /**
     * The amount is rounded into the account currency's long form, converted with CurrencyUtil,
     * then turned back into a double in the base currency.
     */
    private fun convertToBaseCurrency(accountCurrencyAmount: Double): Double {
        val baseCurrency = this.getBaseCurrency()
        val accountCurrency = getAccountCurrency()

        val accountCurrencyAmountLong = accountCurrency.getLongValue(accountCurrencyAmount)
        val baseCurrencyAmountAsLong = CurrencyUtil.convertValue(
            accountCurrencyAmountLong,
            accountCurrency,
            baseCurrency
        )

        return baseCurrency.getDoubleValue(baseCurrencyAmountAsLong)
    }

    private fun getAccountCurrency(): CurrencyType {
        return account.currencyType
    }

    fun getBaseCurrency(): CurrencyType {
        // Read from the book of the account's root account, so nodes from the same book share one
        // base currency.
        return account.rootAccount.book.currencies.baseType
    }

    /**
     * Covers this account only; a transaction sum of 120.0 and a reminder sum of 100.0 give 20.0.
     */
    fun getDiffInBaseCurrency(): Double {
        return this.getTxnSumInBaseCurrency() - this.getReminderSumInBaseCurrency()
    }

    fun getDiffWithSubAccountsInBaseCurrency(): Double {
        return this.getTxnSumWithSubAccountsInBaseCurrency() - this.getReminderSumWithSubAccountsInBaseCurrency()
    }

    /**
     * Depth-first and pre-order over descendants only: each child is visited before its own
     * children, and this node itself is never passed to the visitor.
     */
    fun visitChildren(visitor: Consumer<ReminderReviewTreeNode>) {
        childNodes.forEach(Consumer { childNode: ReminderReviewTreeNode ->
            visitor.accept(childNode)
            childNode.visitChildren(visitor)
        })
    }

    /**
     * The count is for this account alone and excludes sub-accounts.
     */
    fun getTxnCount(): Long {
        return pastTxnAmountAndCount.count
    }

    fun getChildren(): List<ReminderReviewTreeNode> {
        return childNodes
    }
}
