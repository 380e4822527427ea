/*
 * An account filter that accepts only investment accounts, always rejects null, and formats each
 * account by its full account name.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

internal class InvestmentAccountFilter : AcctFilter() {
    override fun matches(acct: Account?): Boolean {
        if (acct == null) {
            return false
        }
        return (acct.getAccountType() === Account.AccountType.INVESTMENT)
    }

    override fun format(acct: Account): String {
        return acct.getFullAccountName()
    }
}
