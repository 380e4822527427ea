/*
 * Matches transactions that transfer to the selected account or, when sub-accounts are included,
 * whose other-side account descends from it.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

/**
 * Search to find transactions matching a particular account or sub-accounts
 */
class SelectedAccountTxnSearch(
    private val selectedAcct: Account?,
    private val includeSubAccounts: Boolean,
) : TxnSearch {
    override fun matchesAll(): Boolean {
        return false
    }

    override fun matches(txn: Txn): Boolean {
        // The sub-account test runs only when the transfer test fails and includeSubAccounts is
        // true.
        return txn.isTransferTo(selectedAcct) || includeSubAccounts && txn.otherSideAccount!!.isDescendantOf(
            selectedAcct!!
        )
    }
}
