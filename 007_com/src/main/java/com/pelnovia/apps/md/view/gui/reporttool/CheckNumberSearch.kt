/*
 * Matches a transaction when its check number, upper-cased with the default locale, contains
 * checkNum as a substring; for example, "a12b" becomes "A12B" and matches "12".
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

import java.util.Locale

internal class CheckNumberSearch(private val checkNum: String) : TxnSearch {
    override fun matches(txn: Txn): Boolean {
        val checkNumber = txn.getCheckNumber().uppercase(Locale.getDefault())
        return checkNumber.contains(checkNum)
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
