package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType

/**
 * Account filter for investment accounts (when cash balances are shown) and the security
 * accounts of the given securities; filters out all categories
 */
class SecurityInvestAccountFilter(
    private val showInvestAcctCashBals: Boolean,
    private val securities: List<CurrencyType> // securities to include
) : AcctFilter() {
    override fun matches(acct: Account?): Boolean {
        val type = acct?.accountType
        // Investment accounts pass only when cash balances are shown, and security accounts only
        // when their currency type is listed; null and every other type fail.
        return type != null && ((this.showInvestAcctCashBals && type == Account.AccountType.INVESTMENT) ||
                (type == Account.AccountType.SECURITY) && securities.contains(acct.currencyType))
    }

    override fun format(acct: Account): String {
        return acct.fullAccountName
    }
}
