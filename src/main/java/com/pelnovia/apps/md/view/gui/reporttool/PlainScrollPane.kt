/*
 * Scroll pane for a table with a constant vertical bar, a horizontal bar when needed, and no
 * border.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors

import javax.swing.BorderFactory
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ScrollPaneConstants

internal class PlainScrollPane(table: JTable) : JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
    override fun updateUI() {
        // Styling is set after super.updateUI so a look-and-feel change does not reset it.
        super.updateUI()
        setBorder(BorderFactory.createEmptyBorder())
        setBackground(MDColors.getSingleton().defaultBackground)
    }
}
