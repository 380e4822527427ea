/*
 * Orders realized sales by their reportDate, in ascending natural order, through compareValues.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.RealizedSale

class DetailedCashFlowRealizedSaleComparator : Comparator<RealizedSale> {

    override fun compare(a: RealizedSale, b: RealizedSale): Int {
        return compareValues(a.reportDate, b.reportDate)
    }
}
