/*
 * Accepts only accounts whose type reports itself as a category, showing each by indented name.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

internal class CategoryTypeFilter : AcctFilter() {
  override fun matches(acct: Account?): Boolean {
    // A null account fails the first check, so its type is never read.
    return acct != null && acct.accountType.isCategory
  }

  override fun format(acct: Account): String {
    return acct.indentedName
  }
}
