/*
 * Pairs a quantity combo box with a unit combo box and fills neither. A unit shows its singular
 * text only when the selected quantity is exactly 1; otherwise it shows the plural.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast

import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.AbstractListCellRenderer
import javax.swing.JComboBox

class FuturePeriodComboBoxes {
    val quantityCombo = JComboBox<Int>()
    val unitCombo = JComboBox<FuturePeriod.Unit>()

    init {
        // Unit labels depend on the selected quantity (singular vs plural)
        quantityCombo.addActionListener { unitCombo.repaint() }
        unitCombo.setRenderer(object : AbstractListCellRenderer<FuturePeriod.Unit>() {
            // Compares the boxed selection with 1: a quantity of 1 gives singular, while 2 or no
            // selection gives plural.
            override fun getLabelText(unit: FuturePeriod.Unit): String = if (quantityCombo.selectedItem == 1) unit.toStringSingular()!! else unit.toStringPlural()!!
            override fun getLabelTooltipText(listItem: FuturePeriod.Unit): String? = null
        })
    }
}
