/*
 * Matches transactions in one selected account, either by identity or, when includeSubAccounts is
 * set, through isDescendantOf on the transaction's account.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

internal class SelectedAccountSearch(private val includeSubAccounts: Boolean, private val selectedAcct: Account?) :
    TxnSearch {
    override fun matches(txn: Txn): Boolean {
        val txnAccount = txn.getAccount()
        // When includeSubAccounts is true, selectedAcct must be non-null or the !! throws
        // NullPointerException; otherwise accounts are compared by identity, not equals.
        return (if (includeSubAccounts) txnAccount.isDescendantOf(selectedAcct!!) else txnAccount === selectedAcct)
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
