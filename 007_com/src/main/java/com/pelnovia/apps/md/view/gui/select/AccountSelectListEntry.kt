package com.pelnovia.apps.md.view.gui.select

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.controller.AccountFilter

/**
 * An entry in the list.
 * @param account the account or *null* for types
 * @param name the default display name for the entry.
 * @param type the type of the account.
 * @param accountType The account type OR null to use the string
 */
class AccountSelectListEntry internal constructor(
    val account: Account?,
    name: String,
    fullName: String,
    val type: String?,
    val accountType: Account.AccountType?
) {
    var name: String = name
    var isSelected: Boolean = false
    val toolTip: String?

    init {
        if (this.name.equals(fullName, ignoreCase = true)) {
            // same name
            this.toolTip = null
        } else {
            // Indent four spaces per level above the leaf. For example, fullName
            // "Assets:Bank:Checking" splits into 3 levels, so "Checking" gets 8 leading spaces and
            // the tooltip shows the full path. Trailing empty segments are not counted.
            val levels = fullName.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val builder = StringBuilder()
            for (ii in 0 until levels.size - 1) {
                builder.append("    ")
            }
            builder.append(this.name)

            this.name = builder.toString()
            this.toolTip = fullName
        }

    }

    /**
     * Type rows have no account, so they are matched by accountType instead.
     */
    fun matchesFilter(filter: AccountFilter): Boolean = if (this.account != null) {
        filter.filter(this.account)
    } else {
        filter.filterType(this.accountType)
    }
}
