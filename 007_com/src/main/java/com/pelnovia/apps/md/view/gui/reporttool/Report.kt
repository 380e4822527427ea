/*
 * Collects named columns, per-column width limits and an ordered list of RecordRow objects, then
 * converts them into a Report2. The constructor array fixes the column count, so any column index
 * passed to the name or width accessors must be below it, or the array access throws. Rows live in
 * a Vector and are read back by index.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import java.util.Vector

class Report
constructor(columnNames: Array<String>) {
  var title = ""
  var subTitle = ""
  var settings: SyncRecord? = null

  private val columnNames = columnNames
  // Every width starts at -1 until setMaxColumnWidth changes it.
  private val maxColumnWidths = IntArray(columnNames.size) {-1}
  private val rows = Vector<RecordRow>()

  var reference: Any? = null

  var generator: GraphReportGenerator? = null

  fun getColumnCount(): Int {
    return columnNames.size
  }

  fun getColumnName(col: Int): String {
    return columnNames[col]
  }

  fun getMaxColumnWidth(col: Int): Int {
    return maxColumnWidths[col]
  }

  fun setMaxColumnWidth(col: Int, maxWidth: Int) {
    maxColumnWidths[col] = maxWidth
  }

  @Deprecated("", ReplaceWith(""))
  fun setColumnWeight ( @Suppress("UNUSED_PARAMETER") column: Int, @Suppress("UNUSED_PARAMETER") weight: Int) {
    // No op
  }

  fun getRowCount(): Int {
    return rows.size
  }

  fun getRow(i: Int): RecordRow {
    return rows.elementAt(i)
  }

  fun addRow(row: RecordRow) {
    rows.addElement(row)
  }

  fun removeRow(rowIndex: Int) {
    rows.removeAt(rowIndex)
  }

  fun insertRow(row: RecordRow, where: Int) {
    rows.insertElementAt(row, where)
  }

  fun convertToNewReport(): Report2 {
    val r2  = Report2().title(title).subTitle(subTitle).settings(settings).reference(reference).generator(generator)

    columnNames.forEachIndexed { columnIdx, columnName ->
      val column = r2.addColumn()
      column.title = columnName
      column.maxWidth = maxColumnWidths.getOrNull(columnIdx)
    }

    rows.forEach { origRow ->
      var r2Row = r2.addRow()

      // Adds one cell per label, so a row with null labels gets no cells and a row with fewer
      // labels gets fewer cells; missing byte codes take the getters' defaults.
      origRow.labels?.forEachIndexed { colIdx, label ->
        r2Row.addCell(label, RecordRow.Alignment.alignmentForCode(origRow.getAlignment(colIdx)).newEnumValue,
                      RecordRow.ReportCellColor.colorForCode(origRow.getColor(colIdx)).newEnumValue,
                      RecordRow.Style.styleForCode(origRow.getStyle(colIdx)).newEnumValue,
                      RecordRow.Total.totalForCode(origRow.getTotal(colIdx)).newEnumValue,
                      reference = origRow.reference)
      }
    }

    return r2
  }

}
