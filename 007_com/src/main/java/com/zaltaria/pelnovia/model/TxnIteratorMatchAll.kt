/*
 * Search filter that accepts every transaction and reports matching all.
 */
package com.zaltaria.pelnovia.model

class TxnIteratorMatchAll : TxnSearch {
    override fun matches(txn: Txn): Boolean {
        return true
    }

    override fun matchesAll(): Boolean {
        return true
    }
}
