/*
 * Matches investment-account transactions whose amount, or failing that whose nonzero fee, has an
 * absolute value inside the inclusive range lo to hi. Each check refills one shared InvestFields
 * from the transaction before reading it.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

import kotlin.math.abs

internal class AmountRangeSearch(private val lo: Double, private val hi: Double) : TxnSearch {
    private val fields = InvestFields()
    override fun matches(txn: Txn): Boolean {
        if (txn.getAccount().getAccountType() !== Account.AccountType.INVESTMENT) {
            return false
        }
        // The one fields instance is refilled on every call and shared by all calls on this
        // search.
        fields.setFieldStatus(txn)
        var amount = txn.getAccount().getCurrencyType().getDoubleValue(fields.amount)
        amount = abs(amount)
        if ((lo <= amount) && (amount <= hi)) {
          return true
        }
        // A zero fee is never tested, so a range that includes 0 can match only through the
        // amount.
        if (fields.fee == 0L) { return false }
        amount = abs(txn.getAccount().getCurrencyType().getDoubleValue(fields.fee))
        if ((lo <= amount) && (amount <= hi)) {
            return true
        }
        return false
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
