/*
 * Orders map entries by the full name of their key account, lowercased so that letter case does
 * not change where an entry falls.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.model.Account

class CashFlowAccountNameComparator : Comparator<Map.Entry<Account, *>> {

    override fun compare(a: Map.Entry<Account, *>, b: Map.Entry<Account, *>): Int {
        val name1 = a.key.fullAccountName.lowercase()
        val name2 = b.key.fullAccountName.lowercase()
        return compareValues(name1, name2)
    }
}
