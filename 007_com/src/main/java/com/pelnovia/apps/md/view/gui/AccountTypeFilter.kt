/*
 * Accepts only security, bank, credit card, investment, asset, liability and loan accounts, and
 * shows each by its indented name.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

internal class AccountTypeFilter : AcctFilter() {

  override fun matches(acct: Account?): Boolean {
    // Null is rejected before the type switch, so accountType is never read on a null account.
    if (acct == null) return false
    return when (acct.accountType) {
      Account.AccountType.SECURITY, Account.AccountType.BANK, Account.AccountType.CREDIT_CARD, Account.AccountType.INVESTMENT, Account.AccountType.ASSET, Account.AccountType.LIABILITY, Account.AccountType.LOAN -> true
      else -> false
    }
  }

  override fun format(acct: Account): String {
    return acct.indentedName
  }
}
