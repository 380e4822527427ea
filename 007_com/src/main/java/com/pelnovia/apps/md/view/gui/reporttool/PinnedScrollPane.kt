/*
 * Shows a table without scroll bars, with a bottom gap sized by the viewer and the default
 * background.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors

import javax.swing.BorderFactory
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ScrollPaneConstants

internal class PinnedScrollPane(table: JTable, private val viewer: TableReportViewer)
    : JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
    init {
        updateUI()
    }

    override fun updateUI() {
        super.updateUI()
        // The JScrollPane constructor calls updateUI before viewer is assigned, so viewer is null
        // then; the init call adds the border once it is set.
        @Suppress("SENSELESS_COMPARISON")
        if (viewer != null) {
            border = BorderFactory.createEmptyBorder(0, 0, viewer.pinnedBottomInset(), 0)
        }
        background = MDColors.getSingleton().defaultBackground
    }
}
