/*
 * Matches a transaction when the given account filter accepts the account on its other side;
 * matchesAll always returns false.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

internal class CategorySearch(private val categories: AcctFilter) : TxnSearch {
    override fun matches(txn: Txn): Boolean {
        return categories.matches(txn.getOtherSideAccount())
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
