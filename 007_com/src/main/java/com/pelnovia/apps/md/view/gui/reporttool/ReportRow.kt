package com.pelnovia.apps.md.view.gui.reporttool

import kotlin.jvm.JvmOverloads
import kotlin.math.max

/**
 * The [ReportRow] class represents a row within a [Report2] and is used within the Report Tool to
 * group data into a model. The row consists of (typically) a list of [ReportCell] objects; each
 * cell within the row corresponds to a column within the [Report2]. A [ReportRow] also contains a
 * link to the parent [Report2].
 */
class ReportRow(
    val report: Report2,
    defaultStyle: CellStyle.Style? = null,
    defaultTotal: CellStyle.Total? = null,
    reference: Any? = null,
    callback: ((Any?, Any?) -> Unit)? = null,
) {
    private val cells = mutableListOf<ReportCell>()
    private var visibleCellsCache: List<ReportCell>? = null

    var defaultStyle: CellStyle.Style? = defaultStyle

    var defaultTotal: CellStyle.Total? = defaultTotal

    var defaultReference: Any? = reference

    var defaultCallback: ((reference: Any?, value: Any?) -> Unit)? = callback

    var description: String? = null

    /**
     * Returns the list of *visible* cells within the row -- note that hidden cells are excluded
     * from the list. This uses cached values where possible.
     */
    val visibleCells: List<ReportCell>
        get() = visibleCellsCache ?: cells.filter { !it.column.isHidden }

    /**
     * Indicates whether the row is blank -- a row is blank if it has no total setting or its
     * total setting is NONE and all cells are blank. (The row is typically skipped when rendering
     * the report for blank rows.)
     */
    fun isBlank(): Boolean {
        // A row with any total setting other than NONE is never blank, even if every cell is
        // empty.
        return if (defaultTotal == null || defaultTotal === CellStyle.Total.NONE) {
            visibleCells.all { it.isBlank }
        } else {
            false
        }
    }

    /**
     * Rebuilds the [ReportCell] list after changes have been made (e.g. a column was hidden or made visible)
     */
    internal fun compileVisibleCells() {
        // The getter returns the cache whenever it is non-null, so it must be cleared first or the
        // stale list would just be copied back.
        visibleCellsCache = null
        // Only this call fills the cache; the getter alone recomputes the filtered list on every
        // access without storing it.
        visibleCellsCache = visibleCells.toList()
    }

    /**
     * Gets the cell associated with the given [ReportColumn] -- note: this will include any
     * hidden cells.
     */
    fun cell(forColumn: ReportColumn): ReportCell? {
        return cells.firstOrNull { it.column == forColumn }
    }

    /**
     * Gets the cell associated with the given [ReportColumn]'s ID -- note: this will include any
     * hidden cells.
     */
    fun cell(forId: String): ReportCell? {
        return cells.firstOrNull { it.column.columnID == forId }
    }

    /**
     * If a cell exists with the given columnID, this function returns that cell. If no
     * cell exists, this function will attempt to expand the cells until it contains a
     * cell with that columnID; if no cell exists in the report with this ID, this function
     * returns null.
     */
    fun getCell(toColumnID: String): ReportCell? {
        val toColIdx = report.allColumns.indexOfFirst { it.columnID == toColumnID }
        return if (toColIdx >= 0) {
            // For example, a column at index 3 in a row holding 1 cell adds 3 blank cells, so
            // cells[3] then exists and matches that column.
            val cellsToSkip = max(0, (toColIdx + 1) - this.cells.size)
            for (i in 0..<cellsToSkip) {
                this.addCell()
            }
            this.cells[toColIdx]
        } else {
            null
        }
    }

    /**
     * Gets the visible cell associated with a visible index -- any cells which have been hidden
     * are excluded from this list.
     */
    fun cell(forVisibleIndex: Int): ReportCell? {
        // When the index is past the row's visible cells, this falls back to the report's visible
        // column, which may still give null if the row has no cell for it.
        visibleCells.getOrNull(forVisibleIndex)?.let { return it }
        report.visibleColumns.getOrNull(forVisibleIndex)?.let { return this.cell(it) }
        return null
    }

    /**
     * Add a [ReportCell] to the list of cells -- note the cell is added to the end of the
     * list and it may not correspond to the correct [ReportColumn] unless all such prior
     * cells have undergone at least a call to addCell in the same loop. This call involves prior
     * skipping any cells before the added one using [skipCells]
     */
    @JvmOverloads
    fun addCell(
        text: String? = null,
        alignment: CellStyle.Alignment? = null,
        color: CellStyle.Color? = null,
        style: CellStyle.Style? = null,
        total: CellStyle.Total? = null,
        skipCells: Int = 0,
        reference: Any? = null,
        callback: ((reference: Any?, value: Any?) -> Unit)? = null,
    ): ReportCell {
        if (skipCells > 0) {
            // The blank padding cells are added first so that they take the earlier columns and
            // this cell lands after them.
            this.skipCells(skipCells)
        }
        // Columns are picked by position, so cell i always belongs to report column i.
        val column = report.getOrMakeColumn(cells.size)
        // The new cell must show up in visibleCells, so any compiled list is dropped here.
        visibleCellsCache = null
        val cell = ReportCell(this, text, alignment, color, style, total, reference, callback, column)
        cells.add(cell)
        return cell
    }

    /**
     * Skips cells -- this is done by adding blank [ReportCell] objects to fill in gaps
     * when cells are added one at a time.
     */
    fun skipCells(cellsToSkip: Int = 1) {
        for (i in 0..<cellsToSkip) {
            this.addCell()
        }
    }

    /**
     * Set the label of each cell in the row, replacing the existing one (or adding new cells
     * if necessary) to fill in the list of labels
     */
    fun labels(texts: List<String>): ReportRow {
        texts.forEachIndexed { i, s ->
            if (i >= cells.size) {
                // Indices are visited in order, so cells.size equals i here and the appended cell
                // lines up with label i.
                addCell(s)
            } else {
                cells[i].text = s
            }
        }
        return this
    }

    /**
     * Sets a description for the row (which is applied when outputting an accessible report)
     */
    fun description(description: String?): ReportRow {
        this.description = description
        return this
    }
}
