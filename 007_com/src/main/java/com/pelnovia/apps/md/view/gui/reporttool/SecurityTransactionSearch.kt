package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

/**
 * Search to find transactions in security accounts that belong to the given set of accounts
 */
class SecurityTransactionSearch(private val secInvestAccts: Set<Account>) : TxnSearch {
    override fun matchesAll(): Boolean {
        return false
    }

    override fun matches(txn: Txn): Boolean {
        // Both tests use the transaction's own account, so a security account outside
        // secInvestAccts never matches.
        return (txn.account.accountType === Account.AccountType.SECURITY) && this.secInvestAccts.contains(txn.account)
    }
}
