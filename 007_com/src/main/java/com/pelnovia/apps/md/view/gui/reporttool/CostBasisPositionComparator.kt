/*
 * Orders allocations by the index of each allocated position in the cost calculation's positions,
 * looked up on every compare; a missing position gives -1 and sorts first.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CostCalculation

class CostBasisPositionComparator(private val costCalculation : CostCalculation) : Comparator<CostCalculation.Allocation> {
    override fun compare(a: CostCalculation.Allocation, b: CostCalculation.Allocation): Int {
        val indexA = costCalculation.positions.indexOf(a.allocatedPosition)
        val indexB = costCalculation.positions.indexOf(b.allocatedPosition)
        return compareValues(indexA, indexB)
    }
}
