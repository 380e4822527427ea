/*
 * Turns an account filter into a transaction search that tests each transaction's own account.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

/**
 * Uses the standard filters within Pelnovia to filter transactions
 */
class CategoryFilterTxnSearch(private val categoryFilter: AcctFilter) : TxnSearch {
    /**
     * Never reports matching everything, so each transaction goes through matches.
     */
    override fun matchesAll(): Boolean {
        return false
    }

    override fun matches(txn: Txn): Boolean {
        return categoryFilter.matches(txn.account)
    }
}
