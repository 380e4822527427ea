package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

/**
 * Search based on transactions which do NOT match the standard category filter; used
 * for identifying transactions which involve transfers between accounts.
 */
class NonCategoryTxnSearch : TxnSearch {
    override fun matches(txn: Txn): Boolean {
        // This tests the counterpart account, not txn.account, against the shared non-category
        // filter.
        return AcctFilter.NON_CATEGORY_FILTER.matches(txn.otherSideAccount)
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
