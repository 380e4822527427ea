/*
 * Sorts allocations by the index of their position in the given list, so they follow that list's
 * order; a position that is not found gets -1 and sorts first.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CostCalculation

class CapitalGainsAllocationComparator(private val ccPositions : List<CostCalculation.Position>) : Comparator<CostCalculation.Allocation> {

    override fun compare(a: CostCalculation.Allocation, b: CostCalculation.Allocation): Int {
        return compareValues(ccPositions.indexOf(a.allocatedPosition),ccPositions.indexOf(b.allocatedPosition))
    }
}
