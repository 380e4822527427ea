/*
 * Matches transactions whose check number, upper-cased in the default locale, contains the search
 * string as a substring.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.util.StringUtils
import java.util.Locale

/**
 * [TxnSearch] implementation to search for transactions whose number contains the given string
 */
class CheckNumberTxnSearch(private val checkNum: String) : TxnSearch {
    override fun matchesAll(): Boolean {
        return false
    }

    override fun matches(txn: Txn): Boolean {
        val otherTxn = txn.getOtherTxn(0)
        // Uses the first other-side transaction's number when that transaction exists and its
        // number is not blank, and otherwise this transaction's own.
        val checkString = if ((otherTxn != null) && (!StringUtils.isBlank(otherTxn.checkNumber))) {
            otherTxn.checkNumber
        } else {
            txn.checkNumber
        }
        return checkString.uppercase(Locale.getDefault()).contains(this.checkNum)
    }
}
