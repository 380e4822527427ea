/*
 * Shows the book's memorized report specs of one type in a Swing list with edit, rename and delete
 * buttons and a right-click menu, and runs the selected spec when asked to generate. The list is
 * rebuilt from book.memorizedItems at construction and on every add, remove or modify
 * notification; this object registers itself as the listener in init and unregisters in goneAway.
 * Selection changes decide which actions are enabled. generate, editSelection and editReportName
 * all resolve the selected spec, and only a spec with a reportGenerator yields a generator.
 * Deletion is recorded as an UndoableChange through the GUI's undo manager rather than by removing
 * rows from the list model.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.MemorizedItemListener
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.ActionContextType
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.graphtool.ReportComparator
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC

import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.Box
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Extends the memorized report/graph generator to add custom functionality to execute the
 * report/graph, and to open an edit window for it.
 */
class MemorizedReport(
    mdGUI: PelnoviaGUI,
    book: AccountBook,
    private val specType: ReportSpec.Type?,
) : GraphReportGenerator(), MemorizedItemListener {

    private val reportList = JList<MemorizedSpecWrapper>()
    /**
     * Refilled and reassigned to reportList on every loadReports call.
     */
    private val lmReport = DefaultListModel<MemorizedSpecWrapper>()
    /**
     * Fixes the display order of the specs in loadReports.
     */
    private val specComparator = ReportComparator(mdGUI.resources)

    /**
     * Enabled and disabled by selectionWasUpdated whenever the selection changes.
     */
    private val deleteAction = MDAction.make(mdGUI.strings().remove).callback { deleteSelection() }
    private val editAction = MDAction.make(mdGUI.strings().settings).callback { editSelection() }
    private val renameAction = MDAction.make(mdGUI.strings().rename___).callback { editReportName() }

    init {
        this.book = book
        setGUI(mdGUI)

        reportList.addListSelectionListener { selectionWasUpdated() }
        reportList.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // Selects the row under the pointer first, so the context menu acts on that row
                // and not on an older selection.
                if (AwtUtil.isPopupTrigger(e)) {
                    e.consume()
                    val index = reportList.locationToIndex(e.point)
                    // A negative index gives null, which clears the selection, so showPopup then
                    // returns without showing a menu.
                    val reportSpecWrapper = if (index >= 0) reportList.model.getElementAt(index) else null
                    reportList.setSelectedValue(reportSpecWrapper, false)
                    showPopup(e)
                }
            }

            override fun mouseClicked(e: MouseEvent) {
                // Consumes the click as well, so a popup trigger is not handled again as a plain
                // click.
                if (AwtUtil.isPopupTrigger(e)) e.consume()
            }
        })
        // Runs once while the list is still empty, so every action starts out disabled.
        selectionWasUpdated()
        book.memorizedItems.addListener(this)
        loadReports()
    }

    private fun showPopup(evt: MouseEvent) {
        val rsWrapper = reportList.selectedValue ?: return
        val rs = rsWrapper.spec
        val context = MDActionContext(
            this.mdGUI, ActionContextType.report, listOf(rs), evt.source as Component
        )
        val popupMenu = mdGUI.actions.buildContextMenu(context)
        popupMenu.show(evt.source as Component, evt.x, evt.y)
    }

    private fun selectionWasUpdated() {
        val selection = reportList.selectedValuesList
        val firstItem = if (selection.isNotEmpty()) selection[0] else null
        // Only the first selected item is checked for a missing generator.
        val isUnknown = firstItem != null && firstItem.spec.reportGenerator == null
        // Edit and rename need exactly one selected spec that has a generator; delete accepts any
        // non-empty selection, including specs without one.
        editAction.isEnabled = selection.size == 1 && !isUnknown
        renameAction.isEnabled = selection.size == 1 && !isUnknown
        deleteAction.isEnabled = selection.isNotEmpty()
    }

    override fun getName(): String {
        // Any type other than TEXT, including null, gets the graphs label.
        return if (specType == ReportSpec.Type.TEXT) {
            mdGUI.strings().memorized_reports
        } else {
            mdGUI.strings().memorized_graphs
        }
    }

    private fun loadReports() {
        lmReport.removeAllElements()
        val isGraph = specType == ReportSpec.Type.GRAPH
        val lst = book.memorizedItems .streamItems(true)
            .filter { it.isMemorized }
            .filter {
                // A graph view takes only GRAPH specs, while other views also take untyped specs.
                // For example, TEXT shows TEXT and null-typed specs, and a null specType shows
                // only null-typed ones.
                if (isGraph) {
                    it.reportType == specType
                } else {
                    it.reportType == specType || it.reportType == null
                }
            }
            .sorted(specComparator)
            .map { MemorizedSpecWrapper(mdGUI, it) }
            .toList()
        lmReport.addAll(lst)
        reportList.model = lmReport
    }

    @Synchronized
    protected override fun getConfigPanel(reset: Boolean): JPanel {
        // Returns the cached panel unless a rebuild is asked for.
        if (!reset && this.configPanel != null) return this.configPanel

        setupConfigPanel(reset)
        // The list spans rows 0 to 3 of column 0; the buttons fill column 1.
        configPanel.add(
            JScrollPane(reportList), GridC.getc(0, 0).wxy(1f, 1f).fillboth().insets(10, 10, 10, 10).rowspan(4)
        )
        configPanel.add(JButton(editAction), GridC.getc(1, 0).fillx().insets(10, 0, 0, 10))
        configPanel.add(JButton(renameAction), GridC.getc(1, 1).fillx().insets(10, 0, 0, 10))
        configPanel.add(JButton(deleteAction), GridC.getc(1, 2).fillx().insets(10, 0, 0, 10))
        // This strut takes all extra height, which keeps the buttons at the top.
        configPanel.add(Box.createVerticalStrut(10), GridC.getc(1, 3).wy(1f))
        return configPanel
    }

    override fun setParameters(settings: SyncRecord?) {
        // Only makes sure the panel exists; the settings argument is not read.
        getConfigPanel()
    }

    override fun getType(): ReportSpec.Type? {
        return specType
    }

    private fun getSelectedGenerator(): GraphReportGenerator? {
        val spec = getSelectedSpec() ?: return null
        // A spec without a generator gives null, the same case that selectionWasUpdated disables.
        spec.reportGenerator ?: return null
        return getGenerator(spec, mdGUI)
    }

    private fun getSelectedSpec(): ReportSpec? {
        val selection = this.reportList.selectedValue ?: return null
        return selection.spec
    }

    val selectedItemName: String?
        get() {
            val spec = getSelectedSpec() ?: return null
            return mdGUI.resources.getString(spec)
        }

    override fun generate(): Any? {
        // Returns null when nothing is selected, when the spec has no generator, or when that
        // generator has no info.
        loadSettingsFromPreferences()
        val repgen = getSelectedGenerator() ?: return null
        if (repgen.info == null) return null
        info = repgen.info
        val grObj = repgen.buildIt()
        // A Report result gets its title from the info's resource name and a link to its
        // generator; any other result is returned as built.
        if (grObj is Report) {
            val report = grObj
            val string = mdGUI.resources.getString(repgen.info)
            report.title = string
            grObj.setGenerator(repgen)
        }
        return grObj
    }

    fun editSelection() {
        val repGen = getSelectedGenerator() ?: return
        val win = BuildOneReportWindow(mdGUI, null, repGen, null)
        win.isVisible = true
    }

    private fun deleteSelection() {
        val selectedSpecs = reportList.selectedValuesList
            .mapNotNull { it?.spec }

        // With an empty selection, no question is asked.
        if (selectedSpecs.isNotEmpty()) {
            val delete_mem_report_q = mdGUI.strings().delete_mem_report_q
            if (mdGUI.askQuestion(configPanel, delete_mem_report_q)) {
                val change = UndoableChange()
                // All selected specs go into one change, so a single undo brings them all back.
                selectedSpecs.forEach { change.finishDeletion(it) }
                // Throws if the GUI has no undo manager.
                mdGUI.undoManager!!.recordChange(change)
            }
        }
    }

    fun editReportName() {
        val spec = getSelectedSpec() ?: return
        val oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, spec.name)
        val newName = JOptionPane.showInputDialog(
            mdGUI.strings().enter_rpt_name + ":\n\n  " + oldName + "\n",
            oldName
        )
        // Blank or unchanged input leaves the spec as it was.
        if (StringUtils.isBlank(newName)) return
        if (newName == oldName) return
        spec.name = newName
        spec.syncItem()
        // Finds the wrapper that holds the renamed spec and selects it without scrolling.
        val os = lmReport.toArray()
        for (updatedInfo in os) {
            // the list model holds wrappers, so match on the wrapped spec
            if (updatedInfo is MemorizedSpecWrapper && updatedInfo.spec == spec) {
                this.reportList.setSelectedValue(updatedInfo, false)
                break
            }
        }
    }

    override fun goneAway() {
        // Must be called when the view goes away, or the book keeps notifying this object.
        book.memorizedItems.removeListener(this)
    }

    override fun memorizedReportAdded(spec: ReportSpec?) {
        // Every notification reloads the whole list; the spec argument is ignored.
        loadReports()
    }

    override fun memorizedReportRemoved(spec: ReportSpec?) {
        loadReports()
    }

    override fun memorizedReportModified(spec: ReportSpec?) {
        loadReports()
    }

}
