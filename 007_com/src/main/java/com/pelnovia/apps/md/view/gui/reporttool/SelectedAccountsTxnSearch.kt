package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

/**
 * Txn search that only matches Txns in a Set of selected securities accounts
 */
class SelectedAccountsTxnSearch(private val selSecAccts: Set<Account>) : TxnSearch {
    override fun matchesAll(): Boolean = false
    /**
     * Membership uses Account equality; an empty set matches no Txn at all.
     */
    override fun matches(txn: Txn): Boolean = selSecAccts.contains(txn.account)
}
