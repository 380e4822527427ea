/*
 * Transaction filter that never matches all transactions and accepts a transaction only when its
 * account is in the given account hash set.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

class CostBasisSelectedTxnSearch(private val selSecAccts : HashSet<Account>) : TxnSearch {
	override fun matchesAll(): Boolean {
		return false
	}

	override fun matches(txn: Txn): Boolean {
		return selSecAccts.contains(txn.account)
	}
}
