/*
 * Accepts only accounts in the set given at construction, rejects null, and shows each account by
 * its full name.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

/**
 * Report tool EffectiveAccountFilter class implementing AcctFilter.
 */
internal class EffectiveAccountFilter internal constructor(
    private val effectiveAccountSet: Set<Account>
) : AcctFilter() {
    /**
     * A null account never matches, and membership follows the set's equality for Account.
     */
    override fun matches(acct: Account?) = acct?.let { effectiveAccountSet.contains(it) } ?: false
    override fun format(acct: Account) = acct.fullAccountName
}
