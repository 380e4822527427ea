/*
 * Shows a report model as a transparent, gridless table whose tooltips use the cell description,
 * falling back to the row description when the cell's is blank.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.util.getNullIfBlank
import com.pelnovia.apps.md.view.gui.MDColors

import java.awt.event.MouseEvent

import javax.swing.JTable

internal class ReportTable(private val viewer: TableReportViewer, tableModel: TableReportViewer.ReportTableModel) : JTable(tableModel) {
    override fun updateUI() {
        super.updateUI()
        this.setOpaque(false)
        setBackground(MDColors.getSingleton().defaultBackground)
        setShowGrid(false)
    }

    override fun getToolTipText(event: MouseEvent): String? {
        val p = event.getPoint()
        val rowIdx = rowAtPoint(p)
        val colIdx = columnAtPoint(p)
        // rowAtPoint and columnAtPoint return -1 outside any cell, so no tooltip is shown there.
        return if (rowIdx >= 0 && colIdx >= 0) {
            // View indexes can differ from model indexes after sorting or column moves, so both
            // are converted before the report lookup.
            val modelRow = convertRowIndexToModel(rowIdx)
            val modelCol = convertColumnIndexToModel(colIdx)
            viewer.report.getRow(modelRow)?.let { row ->
                row.cell(modelCol)?.let { cell ->
                    cell.description.getNullIfBlank() ?: row.description.getNullIfBlank()
                }
            }
        } else {
            null
        }
    }
}
