/*
 * Matches each transaction whose own account, not its other side, is an investment account;
 * matchesAll always returns false.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch

internal class InvestmentAccountSearch : TxnSearch {
    override fun matches(txn: Txn): Boolean {
        return txn.getAccount().getAccountType() === Account.AccountType.INVESTMENT
    }

    override fun matchesAll(): Boolean {
        return false
    }
}
