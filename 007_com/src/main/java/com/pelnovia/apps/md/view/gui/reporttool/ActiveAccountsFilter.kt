package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

/**
 * Report tool ActiveAccountsFilter class implementing AcctFilter.
 * Used to limit report tool account selection to active accounts.
 */
internal class ActiveAccountsFilter : AcctFilter() {
    /**
     * A null account never matches, and any account whose accountOrParentIsInactive is true is
     * excluded.
     */
    override fun matches(acct: Account?) = acct?.let { !it.accountOrParentIsInactive } ?: false
    override fun format(acct: Account) = acct.accountName
}
