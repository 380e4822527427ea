package com.zaltaria.pelnovia.model

import com.zaltaria.pelnovia.model.Account.AccountType

/**
 * A filter that only matches certain classes of accounts
 */
abstract class AcctFilter {
    /**
     * Tests whether or not the specified account matches.
     * <p>
     * This method must accept a `null` account argument.
     *
     * @param acct An account to test against this matcher of its class.
     * @return True if the filter matches; false otherwise.
     */
    abstract fun matches(acct: Account?): Boolean
    abstract fun format(acct: Account): String?

    companion object {
        /**
         * An account filter that excludes categories
         */
        @JvmField
        val NON_CATEGORY_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                // For non-null accounts this is the exact complement of CATEGORY_FILTER.
                when (acct.accountType) {
                    AccountType.INCOME, AccountType.EXPENSE -> return false
                    else -> return true
                }
            }
        }

        /**
         * An account filter that excludes inactive accounts and hidden accounts with a zero balance
         */
        @JvmField
        val ACTIVE_ACCOUNTS_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                // An inactive parent makes the account count as inactive. A hidden account still
                // matches while its balance is nonzero: hidden with balance 500 passes, hidden
                // with 0 fails.
                if (acct.accountOrParentIsInactive == true) {
                    return false
                }
                return acct.hideOnHomePage == false || acct.balance != 0L
            }
        }

        /**
         * An account filter that only includes inactive accounts and hidden accounts with a zero balance
         */
        @JvmField
        val INACTIVE_ACCOUNTS_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                // For non-null accounts this is the exact complement of ACTIVE_ACCOUNTS_FILTER, so
                // each account matches exactly one of the two. Null matches neither.
                if (acct.accountOrParentIsInactive == true) {
                    return true
                }
                return acct.hideOnHomePage == true && acct.balance == 0L
            }
        }

        /**
         * An account filter that only selects visible account types: Bank, Credit Card, Investment, Asset,
         * Liability. Also, this FILTER excludes any account that is inactive, or hidden on the Home Page
         * with a 0 balance.
         */
        @JvmField
        val VIEWABLE_ACCOUNTS_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                when (acct.accountType) {
                    // Applies the same inactive and hidden-with-zero-balance rule as
                    // ACTIVE_ACCOUNTS_FILTER, but only to these five types. Every other type never
                    // matches.
                    AccountType.BANK, AccountType.CREDIT_CARD, AccountType.INVESTMENT, AccountType.ASSET, AccountType.LIABILITY -> {
                        if (acct.accountOrParentIsInactive) return false
                        return !acct.hideOnHomePage || acct.balance != 0L // don't show empty, hidden, inactive accounts
                    }

                    else -> return false
                }
            }
        }

        /**
         * An account filter that only selects viewable accounts that are not investment accounts.
         * See also <code>Account.isEditable()</code>.
         */
        @JvmField
        val EDITABLE_ACCOUNTS_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                val acctType = acct.accountType
                // Investment accounts are never treated as editable here
                if (acctType == AccountType.INVESTMENT) {
                    return false
                }
                return VIEWABLE_ACCOUNTS_FILTER.matches(acct)
            }
        }

        /**
         * An account filter that only selects categories: INCOME, EXPENSE
         */
        @JvmField
        val CATEGORY_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                when (acct.accountType) {
                    AccountType.INCOME, AccountType.EXPENSE -> return true
                    else -> return false
                }
            }
        }

        /**
         * An account filter that selects for ALL Accounts
         */
        @JvmField
        val ALL_ACCOUNTS_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                // Null is the only account that fails.
                if (acct == null) {
                    return false
                }
                return true
            }
        }

        /**
         * An account filter that only selects account types that are valid for selection in the category choice dialog
         */
        @JvmField
        val CATEGORY_CHOICE_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                when (acct.accountType) {
                    // Both categories and ordinary accounts pass. Only root and security accounts
                    // are excluded.
                    AccountType.ROOT, AccountType.SECURITY -> return false
                    else -> return true
                }
            }
        }

        /**
         * An account filter that only selects active account types that are valid for selection in the category choice dialog
         */
        @JvmField
        val ACTIVE_CATEGORY_CHOICE_FILTER: AcctFilter = object : BaseAcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) {
                    return false
                }
                // Same as CATEGORY_CHOICE_FILTER, plus the inactive check, which also covers an
                // inactive parent.
                if (acct.accountOrParentIsInactive == true) {
                    return false
                }
                when (acct.accountType) {
                    AccountType.ROOT, AccountType.SECURITY -> return false
                    else -> return true
                }
            }
        }

        /**
         * Returns and account filter that checks both of the specified account filters.
         *
         * @param filter1 first account filter
         * @param filter2 last account filter
         *
         * @return          a new account filter which checks both of the specified filters.
         */
        @JvmStatic
        fun compoundFilter(filter1: AcctFilter, filter2: AcctFilter): AcctFilter {
            return object : AcctFilter() {
                override fun matches(acct: Account?): Boolean {
                    if (acct == null) {
                        return false
                    }
                    // Short-circuits, so filter2 is consulted only when filter1 matches.
                    return filter1.matches(acct) && filter2.matches(acct)
                }

                override fun format(acct: Account): String? {
                    // Display text comes from filter1 alone, so the argument order matters.
                    return filter1.format(acct)
                }
            }
        }

        /**
         * Test if a transaction matches the specified account filter, by checking each
         * of the accounts on the other side of the transaction.
         * @param txn   the transaction to test
         * @param accountFilter    the filter to check all accounts on the other side with
         * @return              true if any of the accounts matches the filter
         */
        @JvmStatic
        fun matchesOtherSide(txn: Txn, accountFilter: AcctFilter): Boolean {
            // Returns on the first matching counterpart account and skips splits that have no
            // account. A transaction with no other side returns false.
            for (i in txn.otherTxnCount - 1 downTo 0) {
                val oTxn = txn.getOtherTxn(i)
                val otherAcct = oTxn?.account
                if (otherAcct != null) {
                    if (accountFilter.matches(otherAcct)) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
