package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CostCalculation

/**
 * Orders allocations by the date of their allocated position.
 */
internal class AllocationDateComparator<T : Any> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Elements must be CostCalculation.Allocation; any other T throws ClassCastException.
        val a1 = o1 as CostCalculation.Allocation
        val a2 = o2 as CostCalculation.Allocation
        return compareValues(a1.allocatedPosition.date, a2.allocatedPosition.date)
    }
}
