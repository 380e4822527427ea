/*
 * Transaction filter that never matches all transactions and accepts a transaction only when its
 * account belongs to the given account set.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

class CashFlowRealizedGainsTxnSearch(private val secAccts : Set<Account>) : TxnSearch {

	override fun matchesAll(): Boolean {
		return false
	}

	override fun matches(txn: Txn): Boolean {
		return secAccts.contains(txn.account)
	}
}
