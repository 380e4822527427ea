package com.zaltaria.pelnovia.model

// Matches transactions whose account is in the given set
class AccountSetTxnSearch internal constructor(private val accounts: Set<Account>) : TxnSearch {
    /**
     * Never matches everything, so each transaction is tested through matches().
     */
    override fun matchesAll(): Boolean {
        return false
    }

    override fun matches(txn: Txn): Boolean {
        return accounts.contains(txn.account)
    }
}
