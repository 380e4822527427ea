/*
 * Filters accounts to those whose currency type is the same object as the given security; null
 * accounts are rejected, and identity rather than equals is compared.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType

/**
 * Account filter for a given [CurrencyType] security
 */
internal class SecurityAccountFilter(private val security: CurrencyType) : AcctFilter() {
    override fun matches(acct: Account?): Boolean {
        return (acct != null) && (acct.currencyType === this.security)
    }

    override fun format(acct: Account): String {
        return ""
    }
}
