package com.zaltaria.pelnovia.model

/**
 * this filter allows a user to select the default category for the current account (e.g. a [Txn])
 *
 */
class AccountDefaultCategoryFilter(
    private val filter: AcctFilter,
    private val thisAccount: Account,
    private val defaultCatID: String?,
) : AcctFilter() {

    /**
     * Matches only an account that passes the wrapped filter, is not thisAccount itself, and whose
     * uuid equals defaultCatID.
     */
    override fun matches(acct: Account?): Boolean {
        if (acct == null) {
            return false
        }
        if (!filter.matches(acct)) {
            return false
        }

        // we never match the thisAccount
        if (acct === thisAccount) {
            return false
        }

        // otherwise, match the default ID
        return (acct.uuid == defaultCatID)
    }

    override fun format(acct: Account): String? {
        return null
    }
}
