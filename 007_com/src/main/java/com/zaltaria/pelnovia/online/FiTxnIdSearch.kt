/*
 * Matches a transaction when its FI transaction ID for the stored protocol type equals the stored
 * ID; a missing ID never matches.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

class FiTxnIdSearch(protocolType: Int, fiTxnId: String) : TxnSearch {

    private val protocolType: Int
    private val fiTxnId: String?

    override fun matches(txn: Txn): Boolean {
        // Unchecked cast: a Txn that is not an AbstractTxn throws ClassCastException.
        val atxn = txn as AbstractTxn
        val fitid = atxn.getFiTxnId(protocolType)
        return fitid != null && (fitid == fiTxnId)
    }

    override fun matchesAll(): Boolean {
        return false
    }

    init {
        this.protocolType = protocolType
        this.fiTxnId = fiTxnId
    }
}
