package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.util.AppDebug
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.PreferencesListener
import com.pelnovia.apps.md.view.gui.ContextPopupable
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDFonts
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.IOException
import java.io.OutputStream
import java.io.PrintStream
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet

import javax.swing.BorderFactory
import javax.swing.JCheckBoxMenuItem
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.JViewport
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.JTableHeader
import javax.swing.table.TableColumn
import javax.swing.table.TableColumnModel
import javax.swing.text.JTextComponent

import kotlin.math.max
import kotlin.math.min

open class TableReportViewer(private val mdGUI: PelnoviaGUI) : JPanel(),
  DocumentListener, PreferencesListener, ContextPopupable {

  private val colors: MDColors = mdGUI.colors

  val pinIcon = MDImages.getMDIconWithColor(
      "/com/pelnovia/apps/md/view/gui/glyphs/pin-down.png", colors.tertiaryTextFG
  )

  private val titleLabel = object : JTextField() {}
  private val dateLabel = object : JTextField() {}

  private var report = Report2()  // current report we are viewing
  var exportModeAction: MDAction? = null  // "Export Data" checkbox in the context menu

  private val tableModel = ReportTableModel()
  private val reportTable = createReportTable()
  private val leftTable = createReportTable()
  private val rightTable = createReportTable()
  private val allTables = listOf(leftTable, reportTable, rightTable)

  private val userResizedColumnIDs = HashSet<String>()  // IDs of columns the user has resized
  private val contentWidths = HashMap<Int, Int>()       // natural widths of each column, indexed by model index

  private var reportFonts: ReportFonts = ReportFonts.screenFonts
  private var fontMetrics = reportFonts.getMetrics(this)

  // The three scroll panes inside this component.
  private var centerScrollPane: JScrollPane? = null
  private var leftScrollPane: JScrollPane? = null
  private var rightScrollPane: JScrollPane? = null

  private var rebuildingTables = false
  private var syncingVerticalPosition = false

  // Whether each pin was set by the user, rather than coming with the report.
  private var userSetLeftPin = false
  private var userSetRightPin = false

  // The pin that the report already had when we were given the report.
  private var reportOwnLeftPin: String? = null
  private var reportOwnRightPin: String? = null

  // A user's pin that was taken off because it didn't fit; it is still kept in the captured layout.
  private var keptLeftPin: String? = null
  private var keptRightPin: String? = null

  private var userChangedLayout = false
  private var pinCheckPending = false

  private var reportIsExportMode = false
  private var reportCellRenderer: ReportCellRenderer? = null

  var isLandscape = false

  init {
    val prefs = mdGUI.main.preferences
    prefs.addListener(this)

    for (table in allTables) {
      table.showGrid = false
      // The three tables share one model and each shows only some of its columns, so JTable must
      // not create columns from the model itself.
      table.autoCreateColumnsFromModel = false
      table.autoResizeMode = JTable.AUTO_RESIZE_OFF
      table.rowSelectionAllowed = false
    }

    val gridbag = GridBagLayout()
    layout = gridbag

    val headerPanel = object : JPanel(gridbag) {}
    val reportPanel = object : JPanel(gridbag) {}
    add(headerPanel, GridC.getc(0, 0).wx(1f).fillboth())
    add(reportPanel, GridC.getc(0, 1).wxy(1f, 1f).fillboth())

    titleLabel.horizontalAlignment = SwingConstants.CENTER
    titleLabel.getDocument().addDocumentListener(this)

    dateLabel.horizontalAlignment = SwingConstants.CENTER
    dateLabel.getDocument().addDocumentListener(this)

    mdGUI.actions.listenForPopupClicks(reportTable)
    mdGUI.actions.listenForPopupClicks(leftTable)
    mdGUI.actions.listenForPopupClicks(rightTable)
    preferencesUpdated()

    headerPanel.add(
        this.titleLabel,
        GridC.getc(0, 0).wx(1f).fillx().insets(6, 10, 0, 10)
    )
    headerPanel.add(
        this.dateLabel,
        GridC.getc(0, 1).wx(1f).fillx().insets(4, 10, 10, 10)
    )

    val scrollPane = object : JScrollPane(reportTable) {}
    val leftPane = createPinnedScrollPane(leftTable)
    val rightPane = createPinnedScrollPane(rightTable)
    this.centerScrollPane = scrollPane
    this.leftScrollPane = leftPane
    this.rightScrollPane = rightPane

    // Scrolling any one of the panes up or down moves the others in step.
    for (pane in listOf(leftPane, scrollPane, rightPane)) {
      pane.viewport.addChangeListener { syncVerticalPositionFrom(pane.viewport) }
    }
    // The pinned panes pass their mouse wheel scrolling on to the middle pane.
    for (pane in listOf(leftPane, rightPane)) {
      // Wheel scrolling is off here so that the pinned panes don't scroll on their own.
      pane.isWheelScrollingEnabled = false
      // The event is converted to the middle pane's coordinates. Its scroll then reaches the
      // pinned panes through the viewport listeners.
      pane.addMouseWheelListener { e -> scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(pane, e, scrollPane)) }
    }
    scrollPane.horizontalScrollBar.addComponentListener(object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) { syncPinnedBottomInset() }
      override fun componentHidden(e: ComponentEvent) { syncPinnedBottomInset() }
      override fun componentResized(e: ComponentEvent) { syncPinnedBottomInset() }
    })

    val columnResizeListener: TableColumnModelListener = object : TableColumnModelListener {
      override fun columnAdded(e: TableColumnModelEvent) {}
      override fun columnRemoved(e: TableColumnModelEvent) {}
      override fun columnMoved(e: TableColumnModelEvent) {
        // Moves that leave a column where it was are not counted as a change.
        if (!rebuildingTables && e.fromIndex != e.toIndex) userChangedLayout = true
      }
      override fun columnMarginChanged(e: ChangeEvent) {
        if (rebuildingTables) return  // ignore column changes made by the program itself
        noteUserResize()
        // a pinned column was resized, so its pane is resized to match and the middle table
        // adjusted to the remaining width
        if (e.source != reportTable.columnModel) {
          updatePinnedPaneSizes(useCurrentWidths = true)
          updateStretchToFit()
        }
      }
      override fun columnSelectionChanged(e: ListSelectionEvent) {}
    }
    for (table in allTables) table.columnModel.addColumnModelListener(columnResizeListener)

    // add all the report components into the panel
    val tablePanel = JPanel(BorderLayout())
    tablePanel.add(leftPane, BorderLayout.WEST)
    tablePanel.add(scrollPane, BorderLayout.CENTER)
    tablePanel.add(rightPane, BorderLayout.EAST)
    updatePinnedPaneSizes()
    reportPanel.add(tablePanel, GridC.getc(0, 0).wxy(1f, 1f).fillboth())

    addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) {
        // The pin widths can only be checked once the viewer has a width.
        SwingUtilities.invokeLater { checkPinWidthsIfPending() }
        updateStretchToFit()
      }
    })
    addHierarchyListener { e ->
      if (e.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong() != 0L &&
          isShowing) {
        // A viewer that was given a report while hidden gets its pin check once it shows.
        SwingUtilities.invokeLater { checkPinWidthsIfPending() }
      }
    }
  }

  /** Get the report currently being viewed. */
  fun getReport() = report

  /** Set the new report for this viewer. */
  fun setReport(newValue: Report2) {
    // This must run before the report is replaced, since it reads the outgoing report's columns
    // and layout key.
    val outgoing = rememberLayout() // capture layout of the outgoing report, to apply to the new instance if possible
    val rememberedLayout = layoutKey(newValue, isExportMode(newValue))?.let { rememberedLayouts[it] }
    // A layout remembered for the new report's generator and mode wins. Otherwise the outgoing
    // layout carries over only when this is a re-run of the same report.
    val layout = rememberedLayout ?: if (outgoing != null && isReRun(newValue)) outgoing else null
    userResizedColumnIDs.clear()
    // A layout's widths are only those of resized columns, so their IDs count as resized again and
    // keep those widths.
    layout?.let { userResizedColumnIDs.addAll(it.widths.keys) }
    userChangedLayout = false
    // Pins are applied before the tables are rebuilt, so that rebuildTables places the columns by
    // them.
    applyPinsTo(newValue, layout)
    // Set before rebuilding, since dropping a user pin looks up the remembered layout by this
    // mode.
    this.reportIsExportMode = isExportMode(newValue)
    this.report = newValue
    titleLabel.text = report.title
    dateLabel.text = report.subTitle
    // With autoCreateColumnsFromModel off, this does not re-add every model column to each table;
    // rebuildTables places them.
    tableModel.fireTableStructureChanged()
    rebuildTables(layout)
    // The width check needs the viewer to be showing and to have a width. If it hasn't yet, the
    // resize and hierarchy listeners retry it.
    pinCheckPending = true
    checkPinWidthsIfPending()
  }

  override fun updateUI() {
    super.updateUI()
    val colors = MDColors.getSingleton()
    background = colors.defaultBackground
    updateFonts()
  }

  /* DocumentListener */
  override fun insertUpdate(e: DocumentEvent) {
    if (e.document == titleLabel.getDocument()) {
      report.title = titleLabel.text
    }
    else if (e.document == dateLabel.getDocument()) {
      report.subTitle = dateLabel.text
    }
    repaint()
  }

  /* DocumentListener */
  override fun changedUpdate(e: DocumentEvent) {
    repaint()
  }

  /* DocumentListener */
  override fun removeUpdate(e: DocumentEvent) {
    if (e.document == titleLabel.getDocument()) {
      report.title = titleLabel.text
    }
    else if (e.document == dateLabel.getDocument()) {
      report.subTitle = dateLabel.text
    }
    repaint()
  }

  /** Get the model indices of the columns, in the order they are displayed across the three tables. */
  fun getColumnOrder(): IntArray? {
    val columnOrder = ArrayList<Int>()
    for (table in allTables) {
      val columnCount = table.columnModel.columnCount
      for (i in 0 until columnCount) columnOrder.add(table.convertColumnIndexToModel(i))
    }
    return columnOrder.toIntArray()
  }

  /** Get the width of each column */
  @Deprecated("Saving and restoring report column widths is disabled.")
  fun getColumnWidths(usePreferred: Boolean): DoubleArray {
    reportTable.validate() // force a layout of all the items, so we know the column widths
    val columnModel = reportTable.columnModel
    val columnWidths = DoubleArray(columnModel.getColumnCount())
    for (c in columnWidths.indices.reversed()) {
      if (usePreferred) {
        columnWidths[c] = columnModel.getColumn(c).getPreferredWidth().toDouble()
      }
      else {
        columnWidths[c] = columnModel.getColumn(c).getWidth().toDouble()
      }
    }
    return columnWidths
  }


  final override fun preferencesUpdated() {
    updateFonts()
    // Rows are never less than 15 high. For example, a date field 22 high gives rows 26 high.
    reportTable.rowHeight = max(15.0, (this.dateLabel.preferredSize.getHeight() + 4).toDouble()).toInt()
    leftTable.rowHeight = reportTable.rowHeight
    rightTable.rowHeight = reportTable.rowHeight
    this.validate()
  }

  /**
   * Set the cell renderer for the columns of all three tables, and install the table headers, which show each column's
   * tooltip and pin icon.
   */
  private fun setColumnRenderer() {
    if (reportTable == null) {
      return // not initialised yet
    }
    for (table in allTables) {
      val colModel = table.columnModel
      for (i in 0 until colModel.columnCount) {
        colModel.getColumn(i).setCellRenderer(reportCellRenderer)
      }
      installHeaderWithTooltips(table)
    }
    equaliseHeaderHeights()
  }

  /**
   * Get the tooltip for a table column, by the model index of that column (as the view index depends on the pinned columns)
   */
  internal fun headerTooltipForModelIndex(modelIdx: Int): String? {
    return report.getVisibleColumns().getOrNull(modelIdx)?.description.nullIfBlank
  }

  /**
   * Get the view index of the end that is pinned in this table.
   */
  private fun getPinIndex(table: JTable): Int {
    // -1 matches no view index, so the middle table's headers get no pin icon.
    return if (table == leftTable) {
      table.columnCount - 1 // last column of the left table
    }
    else {
      if (table == rightTable) {
        0 // first column of the right table
      }
      else {
        -1 // no pin on the middle table
      }
    }
  }

  /** Put a [TooltipHeader] on the given table, which shows each column's description as the tooltip of its header */
  private fun installHeaderWithTooltips(table: JTable) {
    val cm = table.columnModel
    // The header is made once per table, so the pin menu listener is added only once. The
    // renderers are renewed each time, since the pin position can change.
    val header = table.tableHeader as? TooltipHeader ?: run {
      TooltipHeader(cm, this::headerTooltipForModelIndex).also {
        table.tableHeader = it
        installPinMenu(table, it)
      }
    }
    val pinIndex = getPinIndex(table)
    for (i in 0 until cm.columnCount) {
      val hdrRenderer = MDHeaderRenderer(mdGUI)
      if (i == pinIndex) {
        if (table == rightTable) {
          hdrRenderer.setLeftEdgeIcon(pinIcon)
          hdrRenderer.setDrawLeftDivider(true)
        }
        else {
          hdrRenderer.setRightEdgeIcon(pinIcon)
        }
      }
      // When there is a right table, the middle's last header leaves out its right divider, as the
      // right table's first header draws a left one.
      if (table == reportTable && i == cm.columnCount - 1) {
        if (rightTable.columnCount > 0) {
          hdrRenderer.setDrawRightDivider(false)
        }
      }
      report.getVisibleColumns().getOrNull(cm.getColumn(i).modelIndex)?.defaultAlignment?.let {
        hdrRenderer.setAlignment(when(it) {
          CellStyle.Alignment.LEFT -> MDHeaderRenderer.Align.LEFT
          CellStyle.Alignment.CENTER -> MDHeaderRenderer.Align.CENTER
          CellStyle.Alignment.RIGHT -> MDHeaderRenderer.Align.RIGHT
        })
      }
      cm.getColumn(i).headerRenderer = hdrRenderer
    }
    // A non-null tooltip registers the header with the tooltip manager; the text itself comes from
    // getToolTipText(MouseEvent).
    header.toolTipText = "" // enable tooltips to appear on the component
  }

  private fun updateFonts() {
    if (dateLabel == null) {
      return  // this method gets called from updateUI() before the fields are initialised
    }
    reportFonts = ReportFonts.screenFonts
    fontMetrics = reportFonts.getMetrics(this)
    dateLabel.setFont(reportFonts.subtitleFont)
    titleLabel.setFont(reportFonts.titleFont)
    reportCellRenderer = ReportCellRenderer()
    setColumnRenderer()
  }

  /** Set the column widths from the list of saved values. */
  @Deprecated("Saving and restoring report column widths is disabled.")
  private fun setColumnWidthsFromSaved(columnWidths: IntArray) {
    val numCols = min(report.getVisibleColumns().size, columnWidths.size)
    val colModel = reportTable.columnModel
    var index = 0
    while (index < numCols) {
      val col = colModel.getColumn(index)
      col.preferredWidth = columnWidths[index]
      ++index
    }
    reportTable.autoResizeMode = JTable.AUTO_RESIZE_OFF
  }

  /** Adjust the column widths to accommodate the contents of the columns in the report */
  private fun setColumnWidthsByContent() {
    reportTable.autoResizeMode = JTable.AUTO_RESIZE_OFF
    var totPrefSize = 0
    // iterate along the columns of the table
    for ((colIndex, column) in report.getVisibleColumns().withIndex()) {
      // A multi-line title is as wide as its longest line.
      var maxColW = column.title
        .split('\n')
        .maxOf { fontMetrics.normal.stringWidth(it) }
      val rows = report.getAllRows()
      for (row in rows) {
        // skip empty cells
        val cell = row.cell(colIndex) ?: continue
        val strValue = cell.text ?: continue
        val strWidth = getMetrics(cell.style).stringWidth(strValue)
        if (maxColW < 0 || strWidth > maxColW) {
          maxColW = strWidth
        }
      }
      // Centred columns get 6 pixels of padding and others 16. For example, text 84 wide in a
      // right-aligned column gives 100.
      val pad = if (column.defaultAlignment == CellStyle.Alignment.CENTER) 6 else 16
      val column = tableColumnForModelIndex(colIndex)
      column?.setPreferredWidth(maxColW + pad) // make a bit of a gap
      // contentWidths keeps this natural width for stretching and pin-width checks, apart from any
      // width the user sets.
      contentWidths[colIndex] = maxColW + pad
      totPrefSize += maxColW + pad
    }
    // Columns stretch to the viewer only when their total fits in it.
    reportTable.autoResizeMode =
        if (totPrefSize <= width) JTable.AUTO_RESIZE_ALL_COLUMNS else JTable.AUTO_RESIZE_OFF
    reportTable.sizeColumnsToFit(-1)
  }

  private fun createReportTable(): JTable {
    return object : JTable(tableModel) {
      override fun getToolTipText(e: MouseEvent): String? {
        val rowIdx = rowAtPoint(e.getPoint())
        val colIdx = columnAtPoint(e.getPoint())
        if (rowIdx < 0 || colIdx < 0) return null
        val row = report.getRow(convertRowIndexToModel(rowIdx))
        return row?.cell(convertColumnIndexToModel(colIdx))?.text
      }
      override fun getColumnClass(columnIndex: Int): Class<*> = java.lang.Object::class.java
    }
  }

  private fun createPinnedScrollPane(table: JTable): JScrollPane {
    val pane = JScrollPane(
        table,
        JScrollPane.VERTICAL_SCROLLBAR_NEVER,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
    )
    pane.border = BorderFactory.createEmptyBorder()
    return pane
  }

  /**
   * Rebuild the three tables from the report's columns, ordered as the user has arranged them, and with the report's pinned
   * columns in the pinned tables, using the given [layout] (the user's column order, and the widths of the columns they
   * resized).  If the result doesn't match the report, the layout is forgotten and the default one is used instead.
   */
  private fun rebuildTables(layout: ColumnLayout? = null) {
    val problem = tryRebuildTables(layout) ?: return
    AppDebug.ALL.log("TableReportViewer: column layout reset: $problem")
    forgetLayout()
    // A second failure is only logged; the tables stay as that attempt left them.
    tryRebuildTables(null)?.let { AppDebug.ALL.log("TableReportViewer: default column layout also failed: $it") }
  }

  /** Try to rebuild the tables with the given [layout]; if we can't, return a message saying why, otherwise null. */
  private fun tryRebuildTables(layout: ColumnLayout?): String? {
    try {
      // While the flag is set, the column model listener ignores the column changes made here.
      rebuildingTables = true
      try {
        setupTables(layout)
      }
      finally {
        rebuildingTables = false
      }
      // size the pinned panes to their new columns
      updatePinnedPaneSizes()
    }
    catch (e: Exception) {
      AppDebug.ALL.log(e)
      return e.toString()
    }
    return layoutProblem()
  }

  /** Check that the tables we have just built are consistent with the report. */
  private fun layoutProblem(): String? {
    val visibleCols = report.getVisibleColumns()
    val shown = getColumnOrder()!!.toList()
    // Comparing both the count and the set catches duplicated and missing columns alike. For
    // example, shown [0, 0, 2] against three columns has the right size but the set {0, 2}.
    if (shown.size != visibleCols.size || shown.toSet() != visibleCols.indices.toSet()) {
      return "tables show ${shown.size} columns, report has ${visibleCols.size}"
    }
    if (visibleCols.isNotEmpty() && reportTable.columnCount == 0) {
      return "no middle columns"
    }
    val left = report.getLeftPinnedColumnID()
    // The left pin must be the left table's last column. With no pin, the left table must be
    // empty, since null then matches null.
    if (left != leftTable.columnModel.columns.asSequence().toList().lastOrNull()
            ?.let { visibleCols.getOrNull(it.modelIndex) }?.columnID) {
      return "left pin $left does not match the left table"
    }
    val right = report.getRightPinnedColumnID()
    // The right pin must be the right table's first column, by the same rule.
    if (right != rightTable.columnModel.columns.asSequence().toList().firstOrNull()
            ?.let { visibleCols.getOrNull(it.modelIndex) }?.columnID) {
      return "right pin $right does not match the right table"
    }
    return null
  }

  private fun setupTables(layout: ColumnLayout?) {
    for (table in allTables) {
      // Clearing the header's drag and resize state first keeps it from holding columns that are
      // about to be removed.
      table.tableHeader?.let {
        it.draggedColumn = null
        it.resizingColumn = null
        it.draggedDistance = 0
      }
      // remove all the old columns
      for (j in table.columnCount - 1 downTo 0) {
        table.removeColumn(table.columnModel.getColumn(j))
      }
    }
    val visibleCols = report.getVisibleColumns()
    val displayOrder = displayOrder(layout)
    var leftEnd = -1
    var rightStart = -1
    // Pins are dropped until both fit the display order: a pin must name a shown column and leave
    // at least one column for the middle table. Each pass drops one end, and each end can be
    // dropped at most twice (a user pin gives way to the report's own, which, if also unusable, is
    // then cleared), so the loop ends.
    while (true) {
      val left = report.getLeftPinnedColumnID()
      val right = report.getRightPinnedColumnID()
      leftEnd = displayOrder.indexOfFirst { visibleCols[it].columnID == left }
      rightStart = displayOrder.indexOfFirst { visibleCols[it].columnID == right }
      when {
        left != null && leftEnd < 0 -> dropPin(left = true)
        right != null && rightStart < 0 -> dropPin(left = false)
        // The right pin must start at least two positions after the left end. For example, leftEnd
        // 2 with rightStart 3 would leave the middle table empty, as would a right pin on the
        // first column with no left pin.
        right != null && rightStart <= leftEnd + 1 -> dropPin(left = false)
        // A left pin on the last displayed column would leave nothing for the middle table.
        left != null && leftEnd >= displayOrder.size - 1 -> dropPin(left = true)
        else -> break
      }
    }
    // With no right pin, every position after the left end belongs to the middle table.
    if (rightStart < 0) rightStart = displayOrder.size
    // For example, with five columns, leftEnd 1 and rightStart 4, positions 0 and 1 go to the left
    // table, 2 and 3 to the middle and 4 to the right.
    displayOrder.forEachIndexed { pos, modelIdx ->
      val table = when {
        pos <= leftEnd -> leftTable
        pos < rightStart -> reportTable
        else -> rightTable
      }
      table.addColumn(TableColumn(modelIdx))
    }
    setColumnRenderer()
    // Columns that have no width in the layout are sized by their content; the layout's widths are then applied to
    // the columns they belong to.
    if (layout != null) {
      // Content sizing runs only when some shown column has no saved width; the saved widths are
      // then applied on top.
      if (displayOrder.any { !layout.widths.containsKey(visibleCols[it].columnID) }) setColumnWidthsByContent()
    }
    else {
      setColumnWidthsByContent()
    }
    if (layout != null) {
      for ((modelIdx, column) in visibleCols.withIndex()) {
        layout.widths[column.columnID]?.let { tableColumnForModelIndex(modelIdx)?.setPreferredWidth(it) }
      }
      // The saved widths are redistributed under the middle table's current auto-resize mode.
      reportTable.sizeColumnsToFit(-1)
    }
    updateStretchToFit()
  }

  /** The order of the columns, as column model indices, per the layout (inserting any columns not in it after the column before them), or the default. */
  private fun displayOrder(layout: ColumnLayout?): List<Int> {
    val visibleCols = report.getVisibleColumns()
    layout?.order?.let { order ->
      val modelIdxForID = visibleCols.withIndex().associate { (idx, column) -> column.columnID to idx }
      // IDs that the report no longer has are dropped.
      val order = order.mapNotNull(modelIdxForID::get).toMutableList()
      for (modelIdx in visibleCols.indices) {
        // A column missing from the layout goes right after the column with the model index before
        // it, or at the front if that one is absent too. For example, order [2, 0] for four
        // columns: 1 goes after 0, giving [2, 0, 1], then 3 goes after 2, giving [2, 3, 0, 1].
        if (!order.contains(modelIdx)) order.add(order.indexOf(modelIdx - 1) + 1, modelIdx)
      }
      return order
    }
    return visibleCols.indices.toList()
  }

  /** The user's column arrangement (the column order, the widths and the pins), by column ID. */
  private fun captureLayout(onlyResized: Boolean): ColumnLayout {
    val visibleCols = report.getVisibleColumns()
    val order = ArrayList<String>()
    val widths = HashMap<String, Int>()
    for (modelIdx in getColumnOrder()!!) {
      val colId = visibleCols.getOrNull(modelIdx)?.columnID ?: continue
      order.add(colId)
      // With onlyResized, only the widths of the columns the user resized are kept.
      if (!onlyResized || colId in userResizedColumnIDs) {
        widths[colId] = tableColumnForModelIndex(modelIdx)?.preferredWidth ?: continue
      }
    }
    // The order is null when it matches the report's own, so an unchanged order counts as default.
    return ColumnLayout(
        order = order.takeIf { it != visibleCols.map(ReportColumn::columnID) },
        widths = widths,
        leftPin = keptLeftPin ?: report.getLeftPinnedColumnID(),
        rightPin = keptRightPin ?: report.getRightPinnedColumnID(),
        userLeftPin = userSetLeftPin,
        userRightPin = userSetRightPin,
    )
  }

  /** Remember the user's column layout for the report that is currently being viewed.  (This is kept only in memory.) */
  private fun rememberLayout(): ColumnLayout? {
    if (report.getVisibleColumns().isEmpty()) return null
    val layout = captureLayout(onlyResized = true)
    // Only a layout the user has changed is stored. The captured layout is still returned, for use
    // as the outgoing layout in setReport.
    if (userChangedLayout) {
      layoutKey(report, reportIsExportMode)?.let { key ->
        // An arrangement that has made no difference to the default doesn't need remembering.
        if (layout.isDefault) rememberedLayouts.remove(key) else rememberedLayouts[key] = layout
      }
    }
    return layout
  }

  /** The key for the report's column layout (which is the same for reports from the same report generator in the same mode). */
  private fun layoutKey(forReport: Report2, exportMode: Boolean): String? {
    val reportID = forReport.generator?.info?.reportGeneratorID ?: return null
    // There is one key per generator and mode, so a generator's normal and export layouts are kept
    // apart. A report with no generator has no key, and nothing is remembered for it.
    return "$reportID|$exportMode"
  }

  /** Is this report the same as the current one, re-run?  We keep the user's column arrangement then; other reports get their own. */
  private fun isReRun(newReport: Report2): Boolean {
    val generator = newReport.generator ?: return false  // no generator, so no way to tell which report it was
    // The generator must be the same object, and the export mode the same.
    return generator === report.generator && isExportMode(newReport) == reportIsExportMode
  }

  private fun getDoesSupportExportMode(forReport: Report2): Boolean =
    forReport.generator?.canGenerateExportData() ?: false

  private fun isExportMode(forReport: Report2): Boolean =
      forReport.generator?.let { (it as? ReportGenerator)?.isDataExportMode } ?: false

  /** Apply the layout's pins to the new report; the user's pins override those that came with the report. */
  private fun applyPinsTo(newReport: Report2, layout: ColumnLayout?) {
    // The report's own pins are kept, so that a user pin which can't be used gives way to them.
    reportOwnLeftPin = newReport.getLeftPinnedColumnID()
    reportOwnRightPin = newReport.getRightPinnedColumnID()
    keptLeftPin = null
    keptRightPin = null
    userSetLeftPin = layout?.userLeftPin ?: false
    userSetRightPin = layout?.userRightPin ?: false
    // A user pin replaces the report's pin even when it is null, which unpins that end.
    if (userSetLeftPin) newReport.setLeftPinnedColumnID(layout?.leftPin)
    if (userSetRightPin) newReport.setRightPinnedColumnID(layout?.rightPin)
  }

  /** Take the given end's pin off the report; a pin the user set gives way to the report's own pin, if it had one. */
  private fun dropPin(left: Boolean) {
    val userSet = if (left) userSetLeftPin else userSetRightPin
    // A user pin that can't be placed is also taken out of the remembered layout, so it isn't
    // tried again.
    if (userSet) forgetRememberedPin(left)
    if (left) {
      userSetLeftPin = false
      report.setLeftPinnedColumnID(if (userSet) reportOwnLeftPin else null)
    }
    else {
      userSetRightPin = false
      report.setRightPinnedColumnID(if (userSet) reportOwnRightPin else null)
    }
  }

  /** Forget the given end's pin in the remembered layout, if it has one. */
  private fun forgetRememberedPin(left: Boolean) {
    val key = layoutKey(report, reportIsExportMode) ?: return
    val layout = rememberedLayouts[key] ?: return
    rememberedLayouts[key] = if (left) layout.copy(leftPin = null, userLeftPin = false)
                             else layout.copy(rightPin = null, userRightPin = false)
  }

  /** If there are pins whose width we couldn't check because we didn't have a width to check against, check them now. */
  private fun checkPinWidthsIfPending() {
    if (!pinCheckPending || width <= 0 || !isShowing) return
    pinCheckPending = false
    // Drop one pin at a time, checking the width again each time, until there is enough room.
    var dropped = false
    // With no pins, pinnedWidthFor returns 0, which always fits. So this loop runs at most twice,
    // dropping one pin per pass.
    while (!pinnedWidthFits(pinnedWidthFor(report.getLeftPinnedColumnID(), report.getRightPinnedColumnID()))) {
      val left = report.getLeftPinnedColumnID()
      val right = report.getRightPinnedColumnID()
      if (left == null && right == null) break
      // The wider pin is dropped first, the left one on a tie. With only one pin, that one goes.
      dropPinForWidth(left = right == null ||
          (left != null && pinnedWidthFor(left, null) >= pinnedWidthFor(null, right)))
      dropped = true
    }
    // Rebuild keeping the user's order and resized widths; a user pin dropped here is still
    // recorded by captureLayout.
    if (dropped) rebuildTables(captureLayout(onlyResized = true))
  }

  /** Take the end's pin off the report, remembering the user's own if it was theirs to keep. */
  private fun dropPinForWidth(left: Boolean) {
    if (left) {
      // Unlike dropPin, this keeps the user's pin in keptLeftPin, so it stays in the captured
      // layout.
      if (userSetLeftPin) keptLeftPin = report.getLeftPinnedColumnID()
      report.setLeftPinnedColumnID(null)
    }
    else {
      if (userSetRightPin) keptRightPin = report.getRightPinnedColumnID()
      report.setRightPinnedColumnID(null)
    }
  }

  override fun removeNotify() {
    // The layout is remembered when the viewer leaves its parent, as well as when its report
    // changes.
    rememberLayout()
    super.removeNotify()
  }

  /** Note which columns the user is resizing. */
  private fun noteUserResize() {
    for (table in allTables) {
      val header = table.tableHeader ?: continue
      val column = header.resizingColumn ?: continue
      report.getVisibleColumns().getOrNull(column.modelIndex)?.let { userResizedColumnIDs.add(it.columnID) }
      // Only a header that is resizing a column marks the layout as changed.
      userChangedLayout = true
    }
  }

  /** Get the table column that the model index is displayed at (whichever of the three tables): */
  private fun tableColumnForModelIndex(modelIdx: Int): TableColumn? {
    for (table in allTables) {
      val cm = table.columnModel
      for (i in 0 until cm.columnCount) if (cm.getColumn(i).modelIndex == modelIdx) return cm.getColumn(i)
    }
    return null
  }

  /** Do the pinned tables, at their columns' preferred widths, fit in the available width? */
  private fun validatePinnedWidth(): Boolean {
    var pinnedWidth = 0
    for (table in listOf(leftTable, rightTable)) {
      for (i in 0 until table.columnModel.columnCount) {
        pinnedWidth += table.columnModel.getColumn(i).preferredWidth
      }
    }
    return pinnedWidthFits(pinnedWidth)
  }

  /**
   * Do pins of this total width leave enough room for the report in the middle?
   */
  private fun pinnedWidthFits(pinnedWidth: Int): Boolean {
    // A width of 0 means the viewer hasn't been laid out yet, and any pins are allowed. For
    // example, at 800 pixels wide, the pins may take up to 600.
    return width <= 0 || pinnedWidth <= width * MAX_PINNED_WIDTH_FRACTION
  }

  /**
   * The width the pinned tables would take up if the pins were on the given columns, using each column's natural width
   * unless the user has resized it.
   */
  private fun pinnedWidthFor(leftColumnID: String?, rightColumnID: String?): Int {
    val visibleCols = report.getVisibleColumns()
    val order = getColumnOrder()!!
    val leftEnd = if (leftColumnID != null) order.indexOfFirst { visibleCols.getOrNull(it)?.columnID == leftColumnID } else -1
    val rightStartIdx = if (rightColumnID != null) order.indexOfFirst { visibleCols.getOrNull(it)?.columnID == rightColumnID } else -1
    val rightStart = if (rightStartIdx < 0) order.size else rightStartIdx
    var total = 0
    for ((pos, modelIdx) in order.withIndex()) {
      // Middle-table positions are skipped. For example, with five columns, leftEnd 1 and
      // rightStart 4, only positions 0, 1 and 4 count. A pin ID that isn't found counts no columns
      // at that end.
      if (pos in (leftEnd + 1) until rightStart) continue
      val current = tableColumnForModelIndex(modelIdx)?.preferredWidth ?: 0
      // A column that has been resized by the user keeps that size; all others are shown at their content width.
      val dragged = visibleCols.getOrNull(modelIdx)?.columnID in userResizedColumnIDs
      total += if (dragged) current else (contentWidths[modelIdx] ?: current)
    }
    return total
  }

  /** The pinned panes are only as wide as their tables, and the middle pane fills the rest. */
  private fun updatePinnedPaneSizes(useCurrentWidths: Boolean = false) {
    var changed = false
    // When there is a right-hand pin, the vertical scroll bar is shown in its pane, and the
    // middle pane's own scroll bar is shrunk to nothing.
    val rightPane = rightScrollPane
    val centerPane = centerScrollPane
    if (rightPane != null && centerPane != null) {
      val scrollBarOnRight = rightTable.columnCount > 0
      val policy = if (scrollBarOnRight) ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
                   else ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
      if (rightPane.verticalScrollBarPolicy != policy) {
        rightPane.verticalScrollBarPolicy = policy
        // A zero preferred size hides the middle pane's vertical scroll bar; null returns it to
        // its default size.
        centerPane.verticalScrollBar.preferredSize = if (scrollBarOnRight) Dimension(0, 0) else null
        centerPane.revalidate()
        changed = true
      }
    }
    for ((pane, table) in listOf(leftScrollPane to leftTable, rightScrollPane to rightTable)) {
      pane ?: continue
      val cm = table.columnModel
      // useCurrentWidths sizes the pane by the columns' actual widths rather than their preferred ones.
      val width = (0 until cm.columnCount).sumOf { if (useCurrentWidths) cm.getColumn(it).width else cm.getColumn(it).preferredWidth }
        // make room for the pane's own vertical scroll bar, if it shows one
        .let { if (pane.verticalScrollBarPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS) it + pane.verticalScrollBar.preferredSize.width else it }
      val visible = cm.columnCount > 0
      // Only revalidate when something has changed, as this runs on every pinned column resize.
      if (pane.isVisible != visible || !pane.isPreferredSizeSet || pane.preferredSize.width != width) {
        pane.isVisible = visible
        pane.preferredSize = Dimension(width, 0)
        changed = true
      }
    }
    if (changed) {
      revalidate()
      repaint()
    }
  }

  /** The columns resize proportionately to fill the window unless they would be wider at their natural size than they fit. */
  private fun updateStretchToFit() {
    if (width <= 0) return
    val naturalTotal = allTables.sumOf { table ->
      (0 until table.columnModel.columnCount).sumOf { naturalWidth(table.columnModel.getColumn(it)) }
    }
    // The total counts the pinned tables too, but only the middle table stretches.
    val mode = if (naturalTotal <= width) JTable.AUTO_RESIZE_ALL_COLUMNS else JTable.AUTO_RESIZE_OFF
    if (reportTable.autoResizeMode != mode) {
      if (mode == JTable.AUTO_RESIZE_OFF) {
        // Return the columns to their natural widths before switching stretching off.
        for (col in 0 until reportTable.columnModel.columnCount) {
          val c = reportTable.columnModel.getColumn(col)
          // A column being dragged keeps the width the user is dragging it to.
          if (!isBeingDragged(c)) c.preferredWidth = naturalWidth(c)
        }
      }
      reportTable.autoResizeMode = mode
      reportTable.sizeColumnsToFit(-1)
    }
  }

  /** The width the column asks for when the window is not being stretched to fit: its own, or its natural one. */
  private fun naturalWidth(column: TableColumn): Int = when {
    isBeingDragged(column) -> column.width  // a column being resized keeps its current width
    else -> {
      val modelIdx = column.modelIndex
      val colID = report.getVisibleColumns().getOrNull(modelIdx)?.columnID
      if (colID != null && colID !in userResizedColumnIDs) contentWidths[modelIdx] ?: column.preferredWidth
      else column.preferredWidth
    }
  }

  private fun isBeingDragged(column: TableColumn): Boolean =
    allTables.any { it.tableHeader?.resizingColumn == column }

  /**
   * The bottom inset the pinned panes need to line up with the middle pane: the height of its horizontal scroll bar, where it is showing.
   */
  internal fun pinnedBottomInset(): Int =
      centerScrollPane?.horizontalScrollBar?.takeIf { it.isVisible }?.preferredSize?.height ?: 0

  /** Give the pinned columns the bottom inset that keeps their rows level with those of the scrolling report. */
  private fun syncPinnedBottomInset() {
    val inset = pinnedBottomInset()
    for (pane in listOf(leftScrollPane, rightScrollPane)) {
      pane ?: continue
      // Only replace the border when the inset differs, since this runs on every show, hide and
      // resize of the scroll bar.
      if (pane.border?.getBorderInsets(pane)?.bottom != inset) {
        pane.border = BorderFactory.createEmptyBorder(0, 0, inset, 0)
      }
    }
  }

  /**
   * When one of the report's viewports scrolls up or down, the others follow it.
   */
  private fun syncVerticalPositionFrom(source: JViewport) {
    // Setting a viewport's position fires its change listener, which calls back here; the flag
    // stops that from syncing again.
    if (syncingVerticalPosition) return
    syncingVerticalPosition = true
    try {
      val y = source.viewPosition.y
      for (pane in listOf(leftScrollPane, centerScrollPane, rightScrollPane)) {
        pane ?: continue
        val viewport = pane.viewport
        if (viewport != source && viewport.viewPosition.y != y) {
          // Only the y is shared; each pane keeps its own horizontal position.
          viewport.viewPosition = Point(viewport.viewPosition.x, y)
        }
      }
    }
    finally {
      syncingVerticalPosition = false
    }
  }

  /** Make all column headers the same height: a header in a pinned pane may wrap its title more or less than in the report's pane. */
  private fun equaliseHeaderHeights() {
    val headers = allTables.mapNotNull { it.tableHeader as? TooltipHeader }
    // Reset first, so the tallest is taken from the headers' own heights and not from an earlier
    // minimum.
    headers.forEach { it.minHeight = 0 }
    val tallest = headers.maxOfOrNull { it.preferredSize.height } ?: return
    headers.forEach {
      it.minHeight = tallest
      it.revalidate()
    }
  }

  /** A click on a column header offers to pin that column. */
  private fun installPinMenu(table: JTable, header: JTableHeader) {
    // Only the middle table's columns can be dragged to a new place; the pinned tables keep each
    // pin at their inner edge.
    header.isReorderingAllowed = (table == reportTable)
    header.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { showPinMenu(table, e) }
    })
  }

  private fun getMenuTitle(column: ReportColumn): String =
    column.title.replace("\n", " ") // show multi-line titles on one line

  /** The pin options for the column that was clicked. */
  private fun showPinMenu(table: JTable, e: MouseEvent) {
    val viewIdx = table.columnModel.getColumnIndexAtX(e.x)
    if (viewIdx < 0) return
    val column = report.getVisibleColumns().getOrNull(table.columnModel.getColumn(viewIdx).modelIndex) ?: return
    val strings = mdGUI.strings
    val menu = JPopupMenu()
    val left = report.getLeftPinnedColumnID()
    val right = report.getRightPinnedColumnID()
    val middlePos = if (table == reportTable) viewIdx else -1
    val middleCount = reportTable.columnCount
    // Pinning the middle table's last column on the left would leave the middle empty. Columns
    // already in a pinned table get middlePos -1 and can't be pinned from here. For example, with
    // four middle columns, a left pin is offered at positions 0 to 2.
    val enableLeftPin = 0 <= middlePos && middlePos < (middleCount - 1)  // not the middle table's last column
        && pinnedWidthFits(pinnedWidthFor(column.columnID, right))
    menu.add(MDAction.make(strings.pin_column_left.replace("{name}", getMenuTitle(column)))
      .enabled(enableLeftPin)
      .callback { setPins(column.columnID, right) })
    // Likewise, the middle table's first column can't be pinned right; with four middle columns,
    // positions 1 to 3 can.
    val enableRightPin = 1 <= middlePos && middlePos < middleCount         // not the middle table's first column
        && pinnedWidthFits(pinnedWidthFor(left, column.columnID))
    menu.add(MDAction.make(strings.pin_column_right.replace("{name}", getMenuTitle(column)))
      .enabled(enableRightPin)
      .callback { setPins(left, column.columnID) })

    menu.addSeparator()
    // Counting components tells whether any unpin entries follow the separator.
    val preUnpinCount = menu.componentCount

    left?.let { leftColID ->
      report.getColumn(leftColID)?.also { leftCol ->
        menu.add(MDAction.make(strings.unpin_left_column.replace("{name}", getMenuTitle(leftCol)))
          .callback { setPins(null, right) })
      }
    }
    right?.let { rightColID ->
      report.getColumn(rightColID)?.also { rightCol ->
        menu.add(MDAction.make(strings.unpin_right_column.replace("{name}", getMenuTitle(rightCol)))
          .callback { setPins(left, null) })
      }
    }
    if (left != null && right != null) {
      menu.add(MDAction.make(strings.unpin_columns).callback { setPins(null, null) })
    }
    // If pin/unpin options were added after the separator, then we need another separator to
    // separate them from whatever we add here:
    if (menu.componentCount > preUnpinCount) {
      menu.addSeparator()
    }
    menu.add(MDAction.make(strings.reset_columns).callback { resetColumns() })
    exportModeAction?.also {
      if (getDoesSupportExportMode(report)) {
        val dataBox = JCheckBoxMenuItem(it)
        // Use this client property to prevent it from closing when you click on it
        dataBox.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
        menu.add(dataBox)
      }
    }
    menu.show(table.tableHeader, e.x, e.y)
  }

  private fun resetColumns() {
    forgetLayout()
    rebuildTables()
  }

  private fun forgetLayout() {
    // A reset clears even the report's own pins.
    report.setLeftPinnedColumnID(null)
    report.setRightPinnedColumnID(null)
    userResizedColumnIDs.clear()
    userSetLeftPin = false
    userSetRightPin = false
    keptLeftPin = null
    keptRightPin = null
    userChangedLayout = false
    layoutKey(report, reportIsExportMode)?.also { rememberedLayouts.remove(it) }
  }

  /**
   * Pin the given columns, putting the old pins back if the new ones leave no room for the middle table.
   */
  private fun setPins(leftColumnID: String?, rightColumnID: String?) {
    // Captured before the pins change, so the rebuild keeps the user's order and resized widths.
    val layout = captureLayout(onlyResized = true)
    // Taken before the rebuild moves columns between tables.
    val scrollAnchor = middleScrollAnchor()
    val oldLeft = report.getLeftPinnedColumnID()
    val oldRight = report.getRightPinnedColumnID()
    report.setLeftPinnedColumnID(leftColumnID)
    report.setRightPinnedColumnID(rightColumnID)
    rebuildTables(layout)
    // Put the old pins back if no middle column is left, or if the pins are too wide at their
    // preferred widths.
    if (reportTable.columnCount == 0 || !validatePinnedWidth()) {
      report.setLeftPinnedColumnID(oldLeft)
      report.setRightPinnedColumnID(oldRight)
      rebuildTables(layout)
    }
    else {
      // Only an end whose pin changed counts as the user's, and any kept pin for it no longer
      // applies.
      if (leftColumnID != oldLeft) {
        userSetLeftPin = true
        keptLeftPin = null
      }
      if (rightColumnID != oldRight) {
        userSetRightPin = true
        keptRightPin = null
      }
      userChangedLayout = true
    }
    restoreMiddleScroll(scrollAnchor)
  }

  /** The column that sits under the left edge of the middle table's viewport (by model index), and how far into it the viewport sits. */
  private fun middleScrollAnchor(): Pair<Int, Int>? {
    val x = centerScrollPane?.viewport?.viewPosition?.x ?: return null
    // At the left edge there is nothing to restore.
    if (x <= 0) return null
    val cm = reportTable.columnModel
    val viewIdx = cm.getColumnIndexAtX(x)
    if (viewIdx < 0) return null
    var columnStart = 0
    for (i in 0 until viewIdx) columnStart += cm.getColumn(i).width
    // For example, with middle columns 100 and 120 wide and the view at x 150, this gives the
    // second column, 50 pixels in.
    return cm.getColumn(viewIdx).modelIndex to (x - columnStart)
  }

  /** Put the middle table's viewport back over the column it was looking at, where it still exists. */
  private fun restoreMiddleScroll(anchor: Pair<Int, Int>?) {
    anchor ?: return
    val cm = reportTable.columnModel
    var x = 0
    var found = false
    for (i in 0 until cm.columnCount) {
      if (cm.getColumn(i).modelIndex == anchor.first) {
        x += anchor.second
        found = true
        break
      }
      x += cm.getColumn(i).preferredWidth
    }
    // If the column is no longer in the middle table, scroll back to the start.
    val newX = if (found) x else 0
    SwingUtilities.invokeLater {
      centerScrollPane?.viewport?.let { it.viewPosition = Point(newX, it.viewPosition.y) }
    }
  }

  /**
   * Generate HTML for the currently generated report.
   *
   * @param outStream Stream in which to output the report.
   */
  @Deprecated("")
  @Throws(IOException::class)
  fun saveReport(outStream: OutputStream) {
    val out = PrintStream(outStream)
    out.println("")
    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">")
    out.println("<HTML><HEAD>")
    out.println("   <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">")
    out.println("   <META NAME=\"GENERATOR\" CONTENT=\"Pelnovia\">")
    out.println("   <TITLE>" + htmlify(titleLabel.text) + "</TITLE>")
    out.println("</HEAD>")
    out.println("<BODY TEXT=\"#000000\" BGCOLOR=\"#FFFFFF\" LINK=\"#0000FF\" VLINK=\"#0000AA\" ALINK=\"#FFFF00\">")
    out.println("&nbsp;")
    out.println("<CENTER>")
    out.println("  <H1>" + htmlify(titleLabel.text) + "</H1>")
    out.println("  <H3>" + htmlify(dateLabel.text) + "</H3>")
    out.println("</CENTER>\n<P>")
    out.println("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\">")
    out.println(" <TR>")
    for (i in getColumnOrder()!!) {
      // Headers and cells follow the displayed order across all three tables.
      out.println("  <TH BGCOLOR=\"#AAAAAA\" ALIGN=\"CENTER\">" + htmlify(tableModel.getColumnName(i)) + "</TH>")
    }
    out.println(" </TR>")
    // iterate the rows
    for (row in report.getAllRows()) {
      out.println(" <TR>")
      for (colIdx in getColumnOrder()!!) {
        val cell = row.cell(colIdx)
        if (cell == null) {
          out.println("  <TD>&nbsp;</TD>")
          continue
        }
        val htmlColor = cell.color.htmlValue
        val bold = cell.style == CellStyle.Style.BOLD

        out.print("  <TD ALIGN=\"${cell.alignment.htmlValue}\">")
        if (htmlColor != null) {
          out.print("<FONT COLOR=\"$htmlColor\">")
        }
        if (bold) {
          out.print("<B>")
        }
        out.print("&nbsp;" + htmlify(cell.text ?: ""))
        if (bold) {
          out.print("</B>")
        }
        if (htmlColor != null) {
          out.print("</FONT>")
        }
        out.println("</TD>")
      }
      out.println(" </TR>")
    }
    out.println("</TABLE>")
    out.println("<HR>")
    val string = mdGUI.resources.getString("report_generated")
    out.println("<i>" + htmlify(string) + ": " + htmlify(Date().toString()) + "<br>")
    out.println(htmlify("Pelnovia 2027 (5513)") + "</i>")
    out.println("</BODY>")
    out.println("</HTML>")
    out.close()
  }

  /**
   * Substitute HTML codes for certain characters.
   */
  private fun htmlify(str: String): String {
    val sb = StringBuffer(str)
    var i = 0
    while (i < sb.length) {
      when (sb[i]) {
        ' ' -> {
          sb.setCharAt(i, '&')
          sb.insert(i+1, "nbsp;")
          // The entity replaces the character and adds 5 more, so with the i++ below the scan
          // resumes just past it; "a b" becomes "a&nbsp;b".
          i += 5
        }
        '<' -> {
          sb.setCharAt(i, '&')
          sb.insert(i+1, "lt;")
          // "lt;" adds 3 characters, and the same for "gt;" below.
          i += 3
        }
        '>' -> {
          sb.setCharAt(i, '&')
          sb.insert(i+1, "gt;")
          i += 3
        }
      }
      i++
    }
    return sb.toString()
  }

  override fun doubleClicked(source: Component, atPoint: Point) {
    // Events from components other than the tables use the middle table.
    val table = if (source is JTable) source else reportTable
    val rowIdx = table.convertRowIndexToModel(table.rowAtPoint(atPoint))
    val colIdx = table.convertColumnIndexToModel(table.columnAtPoint(atPoint))
    val reference = report.getReferenceObject(rowIdx, colIdx = colIdx) ?: return
    mdGUI.displayReferenceObject(reference)
  }

  override fun getContextMenuTargets(source: Component, atPoint: Point): List<Any>? {
    var reference: Any? = null
    var text: String? = null
    if (allTables.any { it == source }) {
      source as JTable
      val rowIdx = source.convertRowIndexToModel(source.rowAtPoint(atPoint))
      val colIdx = source.convertColumnIndexToModel(source.columnAtPoint(atPoint))
      report.getRow(rowIdx)?.also {
        text = it.getVisibleCells().getOrNull(colIdx)?.text
        reference = report.getReferenceObject(rowIdx, colIdx = colIdx)
      }
    }
    else if (source is JLabel || source is JTextComponent) {
      val t = (source as? JLabel)?.text ?: (source as? JTextComponent)?.text
      text = t.nullIfBlank
    }
    // The reference comes before the text; either one is left out when null.
    return listOfNotNull(reference, text)
  }

  fun getFont(style: CellStyle.Style?): Font = when(style) {
    null, CellStyle.Style.PLAIN -> reportFonts.normalFont
    CellStyle.Style.BOLD -> reportFonts.boldFont
    CellStyle.Style.ITALIC -> reportFonts.italicFont
  }

  fun getMetrics(style: CellStyle.Style?): FontMetrics = when(style) {
    CellStyle.Style.BOLD -> fontMetrics.bold
    CellStyle.Style.ITALIC -> fontMetrics.italic
    else -> fontMetrics.normal
  }

  /** The arrangement that the user has given the columns of the current report. */
  private data class ColumnLayout(
    /** The column IDs in the user's order, or null if they are in the order that the report gave. */
    val order: List<String>?,
    /** The widths of the columns the user resized. */
    val widths: Map<String, Int>,
    val leftPin: String?,
    val rightPin: String?,
    val userLeftPin: Boolean,
    val userRightPin: Boolean,
  ) {
    /**
     * A layout with the report's order, no resized widths and no user pins needs no remembering.
     */
    val isDefault: Boolean
      get() = order == null && widths.isEmpty() && !userLeftPin && !userRightPin
  }

  private inner class ReportCellRenderer : DefaultTableCellRenderer() {

    var theFont = MDFonts.getSingleton().print
    var label = ""
    var isSelected = false
    var hasFocus = false
    var fgColor: Color = colors.defaultTextForeground
    var alignment = CellStyle.Alignment.LEFT
    var total = false
    var row = 0

    init {
      setFont(reportFonts.normalFont)
    }

    override fun paint(g: Graphics) {
      AwtUtil.enableAntiAliasing(g)
      val sz = size
      // Odd and even rows get alternating backgrounds.
      g.color = if (row and 0x01 == 0x01) colors.registerBG1 else colors.registerBG2
      g.fillRect(0, 0, sz.width, sz.height)
      g.color = MDColors.getSingleton().defaultTextForeground
      if (total) {
        g.drawLine(0, 0, size.width + 1, 0) // top border of a subtotal or total row
      }

      val fm = g.getFontMetrics(theFont)
      g.setFont(theFont)
      g.setColor(fgColor)
      when(alignment) {
        CellStyle.Alignment.LEFT -> {
          // Text sits 10 pixels in from the aligned edge, with its baseline above the font's
          // descent.
          g.drawString(label, 10, sz.height - fm.getMaxDescent() - 1)
        }
        CellStyle.Alignment.RIGHT -> {
          g.drawString(label, sz.width - fm.stringWidth(label) - 10, sz.height - fm.getMaxDescent() - 1)
        }
        CellStyle.Alignment.CENTER -> {
          g.drawString(label, sz.width / 2 - fm.stringWidth(label) / 2, sz.height - fm.getMaxDescent() - 1)
        }
      }

      // if we have the focus, then draw this
      if (hasFocus) {
        g.setColor(colors.sidebarSelectedBG)
        g.drawRect(1, 1, sz.width - 2, sz.height - 2)
      }
    }

    override fun getTableCellRendererComponent(
        table: JTable,
        value: Any,
        isSelected: Boolean,
        hasFocus: Boolean,
        rowIdx: Int,
        viewColumnIdx: Int
    ): Component {
      this.isSelected = isSelected
      this.hasFocus = hasFocus
      this.row = rowIdx
      val columnIdx = table.convertColumnIndexToModel(viewColumnIdx)
      val row = getReport().getRow(rowIdx)
      val cell = row?.cell(columnIdx)
      // check to see what this cell looks like
      if (cell == null) {
        label = ""
        total = (row?.defaultTotal ?: CellStyle.Total.NONE) != CellStyle.Total.NONE
        theFont = reportFonts.normalFont
        alignment = CellStyle.Alignment.LEFT
      }
      else {
        label = (cell.text ?: "")
        total = (cell.total in listOf(CellStyle.Total.GRAND, CellStyle.Total.SUBTOTAL))
        theFont = getFont(cell.style)
        alignment = cell.alignment ?: CellStyle.Alignment.LEFT
        fgColor = cell.color.appColor
      }
      return this
    }
  }

  private inner class ReportTableModel : AbstractTableModel() {
    override fun getRowCount() = report.getRowCount()
    override fun getColumnCount() = report.getVisibleColumnCount()
    override fun getColumnName(col: Int): String = report.getVisibleColumns().getOrNull(col)?.title ?: ""

    override fun getValueAt(row: Int, col: Int): Any {
      // A cell with no text gives "", and a row or cell the report lacks gives "???".
      return report.getRow(row)?.cell(col)?.let { it.text ?: "" } ?: "???"
    }
  }

  /**
   * A [JTableHeader] that uses the given handler to produce tool tips for each column.
   *
   * Its preferred height is never less than [minHeight], so that the headers of all three tables can be given the same height.
   */
  private class TooltipHeader(cm: TableColumnModel, val tooltipForModelIndex: (Int) -> String?) : JTableHeader(cm) {
    var minHeight = 0

    override fun getPreferredSize(): Dimension {
      val dim = super.getPreferredSize()
      if (dim.height < minHeight) dim.height = minHeight
      return dim
    }

    override fun setDraggedColumn(aColumn: TableColumn?) {
      super.setDraggedColumn(aColumn)
      // When a drag ends, repaint the header and its table.
      if (aColumn == null) {
        repaint()
        table?.repaint()
      }
    }

    override fun processMouseEvent(e: MouseEvent) {
      try {
        super.processMouseEvent(e)
      }
      finally {
        // When the mouse is released, clear any column drag that is still recorded.
        if (e.getID() == MouseEvent.MOUSE_RELEASED && draggedColumn != null) {
          draggedDistance = 0
          draggedColumn = null
        }
      }
    }

    /** Get the correct tooltip text for whichever column is under the cursor, based on the handler provided. */
    override fun getToolTipText(e: MouseEvent?): String? {
      val x = e?.point?.x ?: return null
      val viewIdx = columnModel.getColumnIndexAtX(x)
      if (viewIdx < 0) return null
      val modelIdx = columnModel.getColumn(viewIdx).modelIndex
      return tooltipForModelIndex(modelIdx)
    }
  }

  private companion object {
    /** The largest fraction of the viewer's width that the pinned columns may take up. */
    const val MAX_PINNED_WIDTH_FRACTION: Double = 0.75

    /** The arrangement the user has given each report, by report generator and export mode, kept in memory only. */
    private val rememberedLayouts = HashMap<String, ColumnLayout>()
  }

}
