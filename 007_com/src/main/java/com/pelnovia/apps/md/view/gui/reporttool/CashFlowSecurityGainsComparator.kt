/*
 * Orders security gains by their secAcct's full account name, lowercased so that letter case does
 * not change the order.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.SecurityGains

class CashFlowSecurityGainsComparator : Comparator<SecurityGains> {

    override fun compare(a: SecurityGains, b: SecurityGains): Int {
        val name1 = a.secAcct.fullAccountName.lowercase()
        val name2 = b.secAcct.fullAccountName.lowercase()
        return compareValues(name1, name2)
    }
}
