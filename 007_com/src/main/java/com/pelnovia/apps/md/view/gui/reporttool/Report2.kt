package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import java.util.Collections

/**
 * Holds a report's rows and columns plus title, settings and export data. Build it with addRow and
 * addColumn, then call cleanupReport before rendering.
 */
class Report2 {

    //
    // fields

    var title = ""
    var subTitle = ""
    var settings: SyncRecord? = null
    val exportInfo = LinkedHashMap<String, String>()

    private val _allRows = mutableListOf<ReportRow>()
    private val _allColumns = mutableListOf<ReportColumn>()

    /** anything to stash in the report */
    var reference: Any? = null
    var generator: GraphReportGenerator? = null
    /**
     * When set, visibleColumns returns this snapshot instead of re-filtering on isHidden.
     * visibleColumnCount always re-filters.
     */
    private var _compiledVisibleColumns: List<ReportColumn>? = null

    /** a read-only list of all rows */
    val allRows: List<ReportRow> = Collections.unmodifiableList(_allRows)

    /** a read-only list of all columns */
    val allColumns: List<ReportColumn>
        get() = _allColumns.toList()

    /** a list of visible columns */
    val visibleColumns: List<ReportColumn>
        get() = _compiledVisibleColumns ?: _allColumns.filter { !it.isHidden }

    /** the number of visible columns */
    val visibleColumnCount: Int
        get() = _allColumns.count { !it.isHidden }

    /** the total row count */
    val rowCount: Int
        get() = _allRows.size

    /** an identifier for a column to pin at the left side of the table, if such a column exists */
    var leftPinnedColumnID: String? = null

    /** an identifier for a column to pin at the right side of the table, if such a column exists */
    var rightPinnedColumnID: String? = null

    /** whether to hide blank columns */
    var hideBlankColumns = false

    /**
     * create and append new row at the end of the report
     * @return an initialized, empty row that has been appended to the report
     */
    fun addRow(): ReportRow = ReportRow(this).also { _allRows.add(it) }

    /**
     * creates, but does NOT APPEND, a row - you can use this if you want to insert it elsewhere, or with insertRow()
     * @original_deprecated_note -  Deprecated. Use Report2.addRow() instead.
     * @return an initialized, empty row that is NOT part of the report
     */
    @Deprecated(
        message="This legacy method is obsolete and should not be used.",
        replaceWith = ReplaceWith("addRow()"),
        level = DeprecationLevel.WARNING
    )
    fun createRow(): ReportRow = ReportRow(this)

    /**
     * insert an existing row, at the specified index (0..rowCount)
     * @param row - a ReportRow to insert
     * @param insertAt - the row index for insertion
     * @original_deprecated_note -  Deprecated. Use Report2.addRow() instead.
     */
    @Deprecated(
        message="This legacy method is obsolete and should not be used.",
        replaceWith = ReplaceWith("addRow()"),
        level = DeprecationLevel.WARNING
    )
    /**
     * An index outside 0..rowCount appends rather than throws. With 3 rows, insertAt 5 places the
     * row at index 3.
     */
    fun insertRow(row: ReportRow, insertAt: Int) { if (insertAt in 0.._allRows.size) _allRows.add(insertAt, row) else _allRows.add(row) }

    /** a convenience wrapper for addRow */
    fun addSeparatorRow(): ReportRow = addRow()

    /** removes specified row from the report */
    fun removeRow(row: ReportRow) { _allRows.remove(row) }

    /** get row for specified index, or null if no such row index exists */
    fun getRow(rowIndex: Int): ReportRow? = _allRows.getOrNull(rowIndex)

    /**
     * gets the reference object for the specified row/col
     * @param row the row index
     * @param colID optional: the column ID, for getting overriding row-level reference objects
     * @param col optional and usually unneeded: the column, for getting overriding row-level reference objects
     * @return the reference object, or null if none set
     */
    @JvmOverloads
    fun getReferenceObject(
        row: Int,
        colID: String? = null,
        col: Int? = null
    ): Any? {

        val theRow = getRow(row) ?: return null

        // Lookup order is the cell found by colID, then the cell at index col, then the row's
        // default reference. Each hit goes through resolvedReference.
        if (colID != null) {
            val columnReference = theRow.cell(colID)?.reference
            if (columnReference != null) {
                return columnReference.resolvedReference
            }
        }

        if (col != null) {
            theRow.cell(col)?.reference?.let { return it.resolvedReference }
        }

        return (theRow.defaultReference ?: return null).resolvedReference
    }

    /** a fallback ID to use when no column name is provided */
    private var fallbackColumnID: Int = 99999999

    /**
    * create and add a new column
    * @param columnID - a unique identifier for this column. if not unique, will generate one
    */
    @JvmOverloads
    fun addColumn(columnID: String? = null): ReportColumn {
        // The default ID is the current column count, so a fourth column gets "3". On a clash, IDs
        // count down from 99999999, and every retry uses up one value.
        var uniqueID = columnID ?: _allColumns.size.toString()
        while (_allColumns.find { it.columnID == uniqueID } != null) {
            uniqueID = (fallbackColumnID--).toString()
        }
        val new = ReportColumn(columnID = uniqueID)
        _allColumns.add(new)
        return new
    }

    /** get a particular column, if it exists */
    fun getColumn(id: String): ReportColumn? = allColumns.find { it.columnID == id }

    /** gets a column at a particular index, or creates a new one and potentially intermediate ones if none exist */
    internal fun getOrMakeColumn(colIndex: Int): ReportColumn {
        val currentColumn = _allColumns.getOrNull(colIndex)
        if (currentColumn != null) return currentColumn
        // Adds every missing column up to colIndex. With 2 columns, colIndex 4 adds columns "2",
        // "3" and "4".
        while (_allColumns.size <= colIndex) {
            addColumn()
            // Drops the snapshot so later reads of visibleColumns include the new columns.
            _compiledVisibleColumns = null
        }
        return _allColumns[colIndex]
    }

    /** set the report title */
    fun title(title: String): Report2 {
        this.title = title
        return this
    }

    /** set the report subtitle */
    fun subTitle(subTitle: String): Report2 {
        this.subTitle = subTitle
        return this
    }

    /** set the report settings */
    fun settings(settings: SyncRecord?): Report2 {
        this.settings = settings
        return this
    }

    /** set the report reference */
    fun reference(reference: Any?): Report2 {
        this.reference = reference
        return this
    }

    /** set the report generator (ex. graph report) */
    fun generator(generator: GraphReportGenerator?): Report2 {
        this.generator = generator
        return this
    }

    /** compiles a list of visible columns */
    private fun compileVisibleColumns() {
        // Must be cleared first, because visibleColumns returns the snapshot whenever it is
        // non-null and would otherwise copy the stale list.
        _compiledVisibleColumns = null
        _compiledVisibleColumns = visibleColumns.toList()
    }

    /**
    * cleansup the report, specifically removal of extraneous blank cells and rows
    * this should be called before render (to speed it up), or before rendering on-the-fly (to avoid annoyance)
    */
    fun cleanupReport(): Report2 {

        // remove duplicated blank rows
        for (rowIt in rowCount - 1 downTo 1) {
            // Walks backwards so removeAt never shifts rows not yet checked. Only the first row of
            // each blank run survives, so [A, blank, blank, blank, B] becomes [A, blank, B].
            if (_allRows[rowIt].isBlank() && _allRows[rowIt - 1].isBlank()) {
                _allRows.removeAt(rowIt)
            }
        }

        // remove blank rows from the bottom (tail)
        while (_allRows.lastOrNull()?.isBlank() == true) {
            _allRows.removeAt(_allRows.count() - 1)
        }

        // remove blank rows from the top (head)
        while (_allRows.firstOrNull()?.isBlank() == true) {
            _allRows.removeAt(0)
        }

        // hide columns marked hide-if-blank that have no text in any row
        if (hideBlankColumns) {
            for (col in _allColumns) {
                // A column already hidden stays hidden. A missing cell counts as blank, and with
                // no rows all() is true, so every hide-if-blank column is hidden.
                col.isHidden = col.isHidden || (col.hideIfBlank && _allRows.all { it.cell(col)?.text.nullIfBlank == null })
            }
        }

        // Runs after the hiding pass so the snapshot and each row's visible cells reflect it.
        compileVisibleColumns()
        for (row in _allRows) {
            row.compileVisibleCells()
        }

        return this
    }

}

/** the object a stored reference stands for: the group object of a syncable item, or the parent of a txn */
private val Any.resolvedReference: Any?
    get() = when (this) {
        is PelnoviaSyncableItem -> this.groupObject
        is Txn -> this.parentTxn
        else -> this
    }
