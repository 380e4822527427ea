package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

internal class NormalAcctFilter(private val txnReport: TxnReport) : AcctFilter() {
    /**
     * return true if <b>acct</b> is included in the filter.
     */
    override fun matches(acct: Account?): Boolean {
        // A null account never matches. Any other account matches only when its type is in
        // txnReport.normalAcctRegTypes.
        return acct != null && txnReport.normalAcctRegTypes.contains(acct.accountType)
    }

    /**
     * return the account name of <b>acct</b>.
     */
    override fun format(acct: Account): String {
        return acct.accountName
    }
}
