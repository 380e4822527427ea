package com.zaltaria.pelnovia.model

/**
 * A class that can be used to calculate the net worth of a user's book.
 *
 */
class NetWorthCalculator(private val book: AccountBook) {
    private var total: TotalAmount = TotalAmount(
        book.currencies.baseType /* start our calculation in the base currency */
    )
    var balanceType: Account.BalanceType = Account.BalanceType.CURRENT
    var isIgnoreInactiveAccounts = true
    var isObserveAccountSpecificNetWorthFlags = true

    var currency: CurrencyType
        get() = total.currency
        set(currency) {
            // Converts the running total. calculateTotal resets the amount to zero, so only the
            // chosen currency carries over.
            total = total.convertToCurrency(currency)
        }

    /**
     * Calculates and returns the total net worth in the account book, given all flags
     * set beforehand. The net worth is returned as a {@link TotalAmount} using the currently
     * selected {@link #getCurrency() currency}.
     *
     * @return the net worth of the account book.
     */
    fun calculateTotal(): TotalAmount {
        // Start from zero each call so repeated calls do not accumulate balances.
        total = TotalAmount(total.currency, 0L)
        getAccountBalance(book.rootAccount)
        return total.duplicate()
    }

    private fun getAccountBalance(acct: Account) {
        // Returning before the recursion skips the whole subtree, so every child of an inactive
        // account is skipped too.
        if (isIgnoreInactiveAccounts && acct.accountOrParentIsInactive) {
            return
        }
        var shouldIncludeAccount = true
        // The flag excludes only this account's own balance. Its subaccounts are still visited and
        // may be counted.
        if (isObserveAccountSpecificNetWorthFlags && !acct.getBooleanParameter(
                "applies_to_net_worth", true
            )
        ) {
            shouldIncludeAccount = false
        }
        when (acct.accountType) {
            // These types are never counted, whatever the flag says, but their children are still
            // recursed into.
            Account.AccountType.INCOME, Account.AccountType.EXPENSE, Account.AccountType.ROOT -> shouldIncludeAccount = false
            else -> {}
        }
        if (shouldIncludeAccount) {
            total.incrementBy(acct.getBalance(balanceType), acct.currencyType)
        }
        for (subacct in acct.subAccounts) {
            getAccountBalance(subacct)
        }
    }
}
