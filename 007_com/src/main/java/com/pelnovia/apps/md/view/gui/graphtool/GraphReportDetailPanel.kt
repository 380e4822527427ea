/*
 * Shows one graph or report in a card-layout panel, and builds it off the UI thread.
 * showGraphOrReport looks up a generator from the current ReportSpec and shows a spinner
 * placeholder. It then queues a GenerateGraphTask or GenerateReportTask on a single worker thread,
 * and the task's done() pushes the result to the graph or report card. Starting a new task cancels
 * the previous one, and account or currency changes in the open book trigger a rebuild with the
 * same generator. Report save and copy actions can rebuild the report in the other data-export
 * mode on the same worker. Afterwards they restore the generator's previous mode and switch back
 * to the report card.
 */
package com.pelnovia.apps.md.view.gui.graphtool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.zaltaria.util.copyToClipboard
import com.zaltaria.util.ellipsify
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.view.gui.AccountPanel
import com.pelnovia.apps.md.view.gui.FileExtensionFilter
import com.pelnovia.apps.md.view.gui.GraphReportGenerator
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.OKButtonListener
import com.pelnovia.apps.md.view.gui.TitledDetailPanel
import com.pelnovia.apps.md.view.gui.reporttool.BuildOneReportWindow
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil
import com.pelnovia.apps.md.view.gui.reporttool.Report
import com.pelnovia.apps.md.view.gui.reporttool.Report2
import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.awt.CardLayout
import java.awt.FileDialog
import java.awt.Font
import java.awt.GridBagLayout
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JProgressBar
import javax.swing.SwingUtilities

class GraphReportDetailPanel(
    mdGUI: PelnoviaGUI,
    mainPanel: AccountPanel?
) : TitledDetailPanel(mdGUI, mainPanel), AccountListener, CurrencyListener {
    private val graphViewer = GraphViewer(mdGUI)
    private val reportViewer = ReportViewer(mdGUI)
    private val nothingLabel = JLabel(mdGUI.strings.nothing_to_graph)
    /**
     * Indeterminate spinner under the placeholder label; setProgressMessage shows it only while
     * work is in progress.
     */
    private val emptyStateSpinner = JProgressBar().apply {
        isIndeterminate = true
    }

    /**
     * Assigned in init, where the three cards are added to mainDetailView.
     */
    private val cardLayout: CardLayout
    private val mainDetailView: JPanel

    /**
     * Set by showGraph and cleared by showReport; the save, copy, print and settings actions use
     * it to choose graph handling or report handling.
     */
    private var isGraph = false

    private val strings: MDStrings = mdGUI.strings

    private val editSettingsAction: MDAction
    private val printAction: MDAction
    private val memorizeAction: MDAction

    private var generator: GraphReportGenerator? = null
    /**
     * The task whose result should be shown; always read and written under synchronized(this).
     */
    private var currentTask: FutureTask<*>? = null

    /**
     * One worker thread, so generation, save and copy jobs run one at a time in the order they
     * were queued.
     */
    private val executor = Executors.newFixedThreadPool(1)

    /**
     * The spec currently shown; many actions dereference it with !!, so they assume
     * showGraphOrReport(ReportSpec) has already run.
     */
    private var info: ReportSpec? = null

    /**
     * Common report settings, updated through updateCommonReportSettingsInUri when settings are
     * saved or edited.
     */
    private var settings = SyncRecord()

    private var isDataModeEnabled = false
    /**
     * Flips the flag and rebuilds; ReportCalculateTask reads the flag and sets it on the generator
     * before building.
     */
    private val toggleExportModeAction = MDAction.make(strings.view_report_in_data_mode)
        .selected(isDataModeEnabled)
        .callback {
            isDataModeEnabled = !isDataModeEnabled
            regenerate()
        }

    /**
     * For a graph, saves the image at once. For a report, opens a popup with five format items
     * and, if the generator can produce export data, a disabled header followed by five data-mode
     * items. The popup sits below the clicked component when the event came from one.
     */
    private val saveButtonAction = MDAction.make(mdGUI.strings.report_save)
            .callback { evt ->
                if (isGraph) {
                    GraphReportUtil.saveGraph(mdGUI, graphViewer)
                } else {
                    val popupMenu = JPopupMenu()
                    getSaveActions().forEach(popupMenu::add)
                    getSaveDataActions()
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                popupMenu.addSeparator()
                                popupMenu.add(MDAction.make(strings.export_data_mode).enabled(false))
                                it.forEach(popupMenu::add)
                            }
                    (evt.source as? JComponent)?.let { c ->
                        popupMenu.show(c, 0, c.height)
                    } ?: run {
                        popupMenu.isVisible = true
                    }
                }
            }
    /**
     * Same layout as the save action, but each item copies to the clipboard instead of writing a
     * file.
     */
    private val copyButtonAction = MDAction.make(mdGUI.strings.edit_copy)
            .callback { evt ->
                if (isGraph) {
                    GraphReportUtil.copyGraph(mdGUI, graphViewer)
                } else {
                    val popupMenu = JPopupMenu()
                    getCopyActions().forEach(popupMenu::add)
                    getCopyDataActions()
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                popupMenu.addSeparator()
                                popupMenu.add(MDAction.make(strings.export_data_mode).enabled(false))
                                it.forEach(popupMenu::add)
                            }
                    (evt.source as? JComponent)?.let { c ->
                        popupMenu.show(c, 0, c.height)
                    } ?: run {
                        popupMenu.isVisible = true
                    }
                }
            }

    /**
     * Falls back to an empty string while the title label is not yet built.
     */
    override fun getName(): String {
        return if (titleLabel == null) "" else titleLabel.text
    }

    override fun getURI(): String? {
        return null
    }

    /**
     * Keeps the result of duplicate() rather than the caller's spec. Clearing the generator forces
     * the private overload to look up a new one for this spec.
     */
    fun showGraphOrReport(info: ReportSpec) {
        this.info = info.duplicate() as ReportSpec
        generator = null
        showGraphOrReport()
    }

    /**
     * Reuses the cached generator when there is one, so regenerate() keeps any settings edited on
     * it. If no generator can be found, it returns quietly and the previous view stays up.
     */
    private fun showGraphOrReport() {
        // if no generator is set yet, look one up from the report spec
        val gen = generator ?: GraphReportGenerator.getGenerator(info, mdGUI).also {
            generator = it
        }
        if (gen == null) return
        val info = info ?: return
        // Example: a spec with a blank name and a generator named "Net Worth" gives the title "Net
        // Worth". If the spec has no reportGenerator, the "unknown graph/report" label is added in
        // parentheses.
        val titleSet = info.name.nullIfBlank ?: gen.name
        val title = if (info.reportGenerator == null) "$titleSet (${mdGUI.strings().unknown_graph_report})" else titleSet
        titleLabel.text = title
        val message = mdGUI.strings.generating.labelify + " " + title
        // Switches to the placeholder card with a spinning bar until the task's done() replaces
        // it.
        setProgressMessage(message, true, true)
        if (gen.type == ReportSpec.Type.GRAPH) {
            val task = GenerateGraphTask(title, gen)
            setCurrentTask(task)
            executor.execute(task)
        } else {
            // Any type other than GRAPH is treated as a report, and the cached generator is cast
            // to ReportGenerator.
            val task = GenerateReportTask(title, generator as ReportGenerator)
            setCurrentTask(task)
            executor.execute(task)
        }
    }

    /**
     * Drops the generator after releasing it, so the next showGraphOrReport looks up a new one.
     */
    override fun goneAway() {
        super.goneAway()
        graphViewer.goneAway()
        generator?.goneAway()
        generator = null
    }

    /**
     * After shutdown the pool accepts no more jobs. It also removes the book listeners that init
     * registered.
     */
    fun cleanUp() {
        executor.shutdown()
        removeListeners(mdGUI)
    }

    /** Get the main content component. This is a simple panel with a card layout.  */
    override fun getMainViewComponent(): JComponent {
        return mainDetailView
    }

    /**
     * Runs from the tasks' done(); every action here depends only on whether a generator is set.
     */
    private fun updateButtons() {
        editSettingsAction.isEnabled = generator != null
        printAction.isEnabled = generator != null
        saveButtonAction.isEnabled = generator != null
        memorizeAction.isEnabled = generator != null
        copyButtonAction.isEnabled = generator != null
    }

    override fun buildActionsMenu(): JPopupMenu {
        val actionMenu = JPopupMenu()
        actionMenu.add(editSettingsAction)
        actionMenu.addSeparator()
        actionMenu.add(memorizeAction)
        actionMenu.add(printAction)
        addSaveMenu(actionMenu)
        addCopyMenu(actionMenu)
        return actionMenu
    }

    /**
     * For a graph, the single entry makes addSaveMenu add the plain save action instead of a
     * submenu.
     */
    private fun getSaveActions(): List<MDAction> {
        if (isGraph) return listOf(saveButtonAction)

        return listOf(
            makeSaveReportAction(ReportDelimitedExporter.ExportFormat.HTML).name(strings.format_html),
            makeSaveReportAction(ReportDelimitedExporter.ExportFormat.COMMADEL).name(strings.format_commadel),
            makeSaveReportAction(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM).name(strings.format_commadel_with_bom),
            makeSaveReportAction(ReportDelimitedExporter.ExportFormat.TABDEL).name(strings.format_tabdel),
            makeSaveReportAction(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM).name(strings.format_tabdel_with_bom),
        )
    }

    /**
     * Empty for graphs and for generators that cannot produce export data, which makes the popups
     * skip the separator and header.
     */
    private fun getSaveDataActions(): List<MDAction> {
        if (isGraph) return emptyList()
        return if (generator?.canGenerateExportData() == true)
            listOf(
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.HTML, exportMode = true).name(strings.format_html),
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.COMMADEL, exportMode = true).name(strings.format_commadel),
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM, exportMode = true).name(strings.format_commadel_with_bom),
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.TABDEL, exportMode = true).name(strings.format_tabdel),
                makeSaveReportAction(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM, exportMode = true).name(strings.format_tabdel_with_bom),
            )
        else
            emptyList()
    }

    private fun getCopyActions(): List<MDAction> {
        if (isGraph) return listOf(copyButtonAction)
        return listOf(
            makeCopyReportAction(ReportDelimitedExporter.ExportFormat.HTML).name(strings.format_html),
            makeCopyReportAction(ReportDelimitedExporter.ExportFormat.COMMADEL).name(strings.format_commadel),
            makeCopyReportAction(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM).name(strings.format_commadel_with_bom),
            makeCopyReportAction(ReportDelimitedExporter.ExportFormat.TABDEL).name(strings.format_tabdel),
            makeCopyReportAction(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM).name(strings.format_tabdel_with_bom),
        )
    }

    private fun getCopyDataActions(): List<MDAction> {
        if (isGraph) return emptyList()
        return if (generator?.canGenerateExportData() == true)
            listOf(
                makeCopyReportAction(ReportDelimitedExporter.ExportFormat.HTML, exportMode = true).name(strings.format_html),
                makeCopyReportAction(ReportDelimitedExporter.ExportFormat.COMMADEL, exportMode = true).name(strings.format_commadel),
                makeCopyReportAction(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM, exportMode = true).name(strings.format_commadel_with_bom),
                makeCopyReportAction(ReportDelimitedExporter.ExportFormat.TABDEL, exportMode = true).name(strings.format_tabdel),
                makeCopyReportAction(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM, exportMode = true).name(strings.format_tabdel_with_bom),
            )
        else
            emptyList()
    }

    /**
     * reportViewer.report is read when the action fires, not when the menu is built, so the report
     * currently shown is the one saved.
     */
    private fun makeSaveReportAction(
        format: ReportDelimitedExporter.ExportFormat,
        exportMode: Boolean = false,
    ): MDAction {
        val action = MDAction.make().callback {
            saveReportToFile(mdGUI, format, reportViewer.report, exportMode = exportMode)
        }
        return action
    }

    private fun makeCopyReportAction(
        format: ReportDelimitedExporter.ExportFormat,
        exportMode: Boolean = false,
    ): MDAction {
        val action = MDAction.make().callback {
            copyReportToClipboard(mdGUI, format, reportViewer.report, exportMode = exportMode)
        }
        return action
    }

    /**
     * Must run off the UI thread, because it may call buildIt synchronously. It returns the given
     * report unchanged when the generator is not a ReportGenerator, cannot export data, or is
     * already in the requested mode. Example: a report on screen with isDataExportMode false and a
     * data-mode copy requested (true) is rebuilt with true, and the mode is then set back to
     * false.
     */
    private fun reportInMode(report: Report2, exportMode: Boolean): Report2 {
        require(!SwingUtilities.isEventDispatchThread())

        val generator = report.generator
        return if (
                generator !is ReportGenerator
                || !generator.canGenerateExportData()
                || generator.isDataExportMode == exportMode
        ) {
            report
        } else {
            val previousExportMode = generator.isDataExportMode
            try {
                val message = if (exportMode) strings.export_started_message else strings.report_generation_started_message
                setProgressMessage(message, true, true)
                val statusMessage = if (exportMode) strings.export_started_message.ellipsify else strings.report_generation_started_message.ellipsify
                mdGUI.setStatus(statusMessage, 1.0)
                generator.setDataExportMode(exportMode)
                val tempReport: Any? = generator.buildIt()
                val statusCompletedMessage = if (exportMode) strings.export_completed_message else strings.report_generation_completed_message
                mdGUI.setStatus(statusCompletedMessage, 1.0)
                // With showPlaceholder false this call changes nothing, so the placeholder stays
                // up until the caller shows the report card.
                setProgressMessage("", false, false)
                // A build result that is neither Report2 nor Report throws here; the catch below
                // then falls back to the original report.
                val report2 = tempReport as? Report2 ?: (tempReport as? Report)?.convertToNewReport()!!
                report2
            } catch (e: Throwable) {
                AppDebug.ALL.log(mdGUI.strings.err_save_report, e)
                setProgressMessage(strings.err_save_report, true, false)
                report
            } finally {
                // Restores the mode in every case, so the on-screen generator and the toggle stay
                // in step.
                generator.setDataExportMode(previousExportMode)
            }
        }
    }

    /**
     * Called on the UI thread from a menu action. All exporting happens on the worker, behind any
     * generation already queued.
     */
    private fun copyReportToClipboard(
        mdGUI: PelnoviaGUI,
        format: ReportDelimitedExporter.ExportFormat,
        report: Report2,
        exportMode: Boolean = false,
    ) {
        require(SwingUtilities.isEventDispatchThread())

        executor.execute {
            val report = reportInMode(report, exportMode = exportMode)
            val byteOut = ByteArrayOutputStream()
            val bufOut = BufferedOutputStream(byteOut)
            try {
                exportReport(report, format, bufOut, exportMode = exportMode)
                bufOut.flush()
            } catch (e: Throwable) {
                // On failure it shows the error, returns to the report card and leaves the
                // clipboard untouched.
                mdGUI.showErrorMessage(mainPanel.mainFrame, mdGUI.strings.err_save_report, e)
                UiUtil.runOnUIThread {
                    cardLayout.show(mainDetailView, CARD_REPORT)
                }
                return@execute
            } finally {
                bufOut.flush()
                bufOut.close()
            }
            // Decodes with the same exportCharset that exportReport hands to the exporter, so the
            // bytes turn back into the text that was written.
            byteOut
                    .toString(mdGUI.preferences.exportCharset)
                    .copyToClipboard()
            UiUtil.runOnUIThread {
                cardLayout.show(mainDetailView, CARD_REPORT)
            }
        }
    }

    /**
     * Picks the file on the UI thread before queueing any work. Cancelling the chooser returns
     * without building or writing anything. The suggested name is the title of the report that was
     * passed in.
     */
    private fun saveReportToFile(
        mdGUI: PelnoviaGUI,
        format: ReportDelimitedExporter.ExportFormat,
        report: Report2,
        file: File? = null,
        exportMode: Boolean,
    ) {
        require(SwingUtilities.isEventDispatchThread())

        val exportFile = file ?: run {
            var chosenFile: File? = null
            UiUtil.runOnUIThreadSync {
                chosenFile = mdGUI
                        .getFileChooser(
                            mainPanel.mainFrame,
                            mdGUI.strings.choose_report_file_title,
                            FileDialog.SAVE,
                            FileExtensionFilter(listOf(format.saveFilenameExtension), format.saveFilenameExtension),
                            listOf("gen.report_dir")
                        )
                        .showAndReturnFile(report.title, fileExtension = format.saveFilenameExtension)
            }
            chosenFile ?: return
        }

        // Errors are logged and shown, and the report card is shown again whether the export
        // succeeded or not.
        executor.execute {
            val report = reportInMode(report, exportMode = exportMode)
            try {
                BufferedOutputStream(FileOutputStream(exportFile)).use { bout ->
                    exportReport(report, format, bout, exportMode = exportMode)
                }
            } catch (e: Throwable) {
                AppDebug.ALL.log(strings.err_save_report, e)
                mdGUI.showErrorMessage(mainPanel.mainFrame, mdGUI.strings.err_save_report, e)
            }
            UiUtil.runOnUIThread {
                cardLayout.show(mainDetailView, CARD_REPORT)
            }
        }
    }

    /**
     * Formats and decimal character come from the given format and the user's preferences. The
     * stream is closed here after export.
     */
    private fun exportReport(
        report: Report2,
        format: ReportDelimitedExporter.ExportFormat,
        bout: BufferedOutputStream,
        exportMode: Boolean,
    ) {
        ReportDelimitedExporter(
                format,
                decimalChar = mdGUI.preferences.decimalChar,
                charset = mdGUI.preferences.exportCharset
        ).export(
            report = report,
            out = bout,
            exportMode = exportMode
        )
        bout.close()
    }

    //region Menus

    fun addSaveMenu(menu: JPopupMenu) {
        val actions = getSaveActions()

        if (actions.size == 1) {
            menu.add(actions[0])
        } else if (actions.size > 1) {
            val saveMenu = JMenu(mdGUI.strings.report_save)
            actions.forEach(saveMenu::add)
            menu.add(saveMenu)
        }
    }

    fun addCopyMenu(menu: JPopupMenu) {
        val actions = getCopyActions()

        if (actions.size == 1) {
            menu.add(actions[0])
        } else if (actions.size > 1) {
            val copyMenu = JMenu(mdGUI.strings.edit_copy)
            actions.forEach(copyMenu::add)
            menu.add(copyMenu)
        }
    }

    //endregion

    private fun saveCommonReportSettings(override: Boolean) {
        if (generator !is ReportGenerator) {
            return
        }
        if (GraphReportUtil.saveCommonReportSettings(reportViewer, generator as ReportGenerator, override)) {
            if (isMemorized) {
                settings = (generator as ReportGenerator).updateCommonReportSettingsInUri(settings, override)
            }
        }
    }

    //region Listeners
    override fun currencyTableModified(table: CurrencyTable?) {
        regenerate()
    }

    override fun accountModified(account: Account?) {
        regenerate()
    }

    override fun accountBalanceChanged(account: Account?) {
        regenerate()
    }

    /**
     * Adding or deleting accounts does not trigger a rebuild.
     */
    override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {}

    override fun accountAdded(parentAccount: Account?, newAccount: Account?) {}
    //endregion

    private inner class GraphCalculateTask constructor(private val generator: GraphReportGenerator) :
        Callable<GraphSet?> {

        override fun call(): GraphSet? {
            // A build result that is not a GraphSet becomes null, which done() reports as "nothing
            // to graph".
            return generator.buildIt() as? GraphSet
        }
    }

    private inner class ReportCalculateTask constructor(private val generator: GraphReportGenerator) :
        Callable<Report2?> {

        override fun call(): Report2? {
            // Applies the data-mode toggle before each build, so a rebuild reflects the current
            // toggle state.
            if (generator is ReportGenerator) {
                generator.setDataExportMode(isDataModeEnabled)
            }
            val tempReport: Any? = generator.buildIt()
            val report = tempReport as? Report2 ?: (tempReport as? Report)?.convertToNewReport() ?: return null
            val spec = info
            if (spec != null) {
                val savedTitle = spec.name
                // A memorized spec with a name overrides the generator's report title.
                if (spec.isMemorized && savedTitle != null) {
                    report.title = savedTitle
                }
            }
            return report
        }
    }

    private inner class GenerateGraphTask(
        private val title: String,
        generator: GraphReportGenerator
    ) : FutureTask<GraphSet?>(GraphCalculateTask(generator)) {

        /**
         * Runs on whichever thread completes or cancels the task. A task cancelled by
         * setCurrentTask has been replaced by a newer one, so it exits without touching the UI.
         */
        override fun done() {
            if (isCancelled) {
                // we were cancelled, so out we go
                return
            }
            try {
                val result = get()
                updateButtons()

                if (result == null) {
                    // The message depends on the outer generator's type; setting null settings
                    // also disables memorize.
                    setProgressMessage(getNullResultMessage(generator), true, false)
                    setCurrentSettings(null)
                } else {
                    setCurrentSettings(result.settings)
                    UiUtil.runOnUIThread {
                        showGraph(title, result)
                        setProgressMessage("", false, false)
                    }
                }
            } catch (_: InterruptedException) {
            } catch (_: CancellationException) {
                // this is not a problem. clean it up.
            } catch (exex: ExecutionException) {
                AppDebug.ALL.log(exex)
                setProgressMessage(mdGUI.strings.gen_graph_error, true, false)
            }
            // Clears the current-task slot once the result has been handled.
            cleanUpTask()
        }
    }

    private inner class GenerateReportTask(
        private val title: String?,
        generator: ReportGenerator
    ) : FutureTask<Report2?>(ReportCalculateTask(generator)) {

        /**
         * Same flow as the graph task. Here showReport itself switches away from the placeholder,
         * because the empty progress message with showPlaceholder false changes nothing.
         */
        override fun done() {
            if (isCancelled) {
                // we were cancelled, so out we go
                return
            }
            try {
                val result = get()
                updateButtons()

                if (result == null) {
                    setCurrentSettings(null)
                    setProgressMessage(getNullResultMessage(generator), true, false)
                } else {
                    setCurrentSettings(result.settings)
                    UiUtil.runOnUIThread {
                        showReport(title, result)
                    }
                    setProgressMessage("", false, false)
                }
            } catch (_: InterruptedException) {
            } catch (_: CancellationException) {
                // this is not a problem. clean it up.
            } catch (exex: ExecutionException) {
                AppDebug.ALL.log(exex)
                setProgressMessage(mdGUI.strings.gen_report_error, true, false)
            }
            cleanUpTask()
        }
    }

    /**
     * Cancelling with interrupt stops a superseded build where it can, so only the newest request
     * reaches the screen.
     */
    private fun setCurrentTask(task: FutureTask<*>) {
        synchronized(this) {
            currentTask?.cancel(true)
            currentTask = task
        }
    }

    private fun cleanUpTask() {
        synchronized(this) {
            currentTask = null
        }
    }

    /**
     * A null title falls back to the graph's own title. Setting isGraph makes save and copy act on
     * the image.
     */
    private fun showGraph(title: String?, graph: GraphSet) {
        if (title == null) {
            titleLabel.text = graph.title
        } else {
            titleLabel.text = title
        }
        graphViewer.setGraph(graph)
        cardLayout.show(mainDetailView, CARD_GRAPH)
        isGraph = true
        refresh()
    }

    private fun showReport(title: String?, report: Report2) {
        // The title falls back to the generator name, then to "--". Page orientation follows the
        // generator that built the report.
        titleLabel.text = title ?: (generator?.name ?: "--")
        (report.generator as? ReportGenerator)?.let { reportGeneratorUsed ->
            reportViewer.setLandscape(reportGeneratorUsed.isLandscape)
        }
        reportViewer.setReport(report)
        cardLayout.show(mainDetailView, CARD_REPORT)
        isGraph = false
        refresh()
    }

    /**
     * Keeps the current generator, unlike showGraphOrReport(ReportSpec), so changes made in the
     * settings window are kept.
     */
    private fun regenerate() {
        UiUtil.runOnUIThread { showGraphOrReport() }
    }

    private fun refresh() {
        UiUtil.runOnUIThread {
            this.validate()
            this.repaint()
        }
    }

    /**
     * Acts only when showPlaceholder is true; with false nothing happens, so callers must switch
     * cards themselves.
     */
    private fun setProgressMessage(message: String, showPlaceholder: Boolean, processing: Boolean) {
        UiUtil.runOnUIThread {
            if (showPlaceholder) {
                nothingLabel.text = message
                cardLayout.show(mainDetailView, CARD_NOTHING)
                emptyStateSpinner.isVisible = processing
                this.validate()
                this.repaint()
            }
        }
    }

    /**
     * The settings window edits the cached generator directly; EditSettingsListener then decides
     * whether to keep or discard those edits.
     */
    private fun editSettings() {
        val gen = generator
        if (gen == null) {
            AppDebug.ALL.log("editSettings called when no graph/report generator is available!")
            return
        }
        val mainFrame = mainPanel.mainFrame
        val win = BuildOneReportWindow(mdGUI, mainFrame, gen, EditSettingsListener())
        win.setVisible(true)
    }

    private inner class EditSettingsListener : OKButtonListener {
        override fun buttonPressed(answerCode: Int) {
            // On OK, it stores the updated common settings and rebuilds with the edited generator.
            // On any other answer, it reloads from the stored spec, which discards the generator
            // and its edits.
            if (answerCode == 0 /* OK */) {
                if (generator is ReportGenerator) {
                    settings = (generator as ReportGenerator).updateCommonReportSettingsInUri(settings, true)
                }
                // regenerate the graph/report
                regenerate()
            } else {
                // just regenerate the graph/report as we were before
                info?.let {
                    showGraphOrReport(it)
                }
            }
        }
    }

    /**
     * Without an open book nothing is registered. cleanUp removes the listeners from whatever book
     * is current at that time.
     */
    private fun addListeners(mdGui: PelnoviaGUI) {
        val book = mdGui.currentBook
        if (book != null) {
            book.addAccountListener(this)
            book.currencies.addCurrencyListener(this)
        }
    }

    private fun removeListeners(mdGui: PelnoviaGUI) {
        val book = mdGui.currentBook
        if (book != null) {
            book.removeAccountListener(this)
            book.currencies.removeCurrencyListener(this)
        }
    }

    /**
     * Throws if no spec has been shown yet.
     */
    private val isMemorized: Boolean
        get() = info!!.isMemorized

    /**
     * Memorize is enabled only when there are settings to save. A null result resets the spec's
     * parameters to an empty record.
     */
    private fun setCurrentSettings(newSettings: SyncRecord?) {
        currentReportSettings = newSettings
        memorizeAction.isEnabled = newSettings != null
        info?.setReportParameters(newSettings ?: SyncRecord())
    }

    private var currentReportSettings: SyncRecord? = null

    /**
     * A missing generator, or a type other than TEXT or GRAPH, gets the generic "not available"
     * message.
     */
    private fun getNullResultMessage(gen: GraphReportGenerator?): String {
        return if (gen == null) {
            mdGUI.strings.nothing_to_graph_report_not_available
        } else {
            when (gen.type) {
                ReportSpec.Type.TEXT -> mdGUI.strings.nothing_to_report
                ReportSpec.Type.GRAPH -> mdGUI.strings.nothing_to_graph
                else -> mdGUI.strings.nothing_to_graph_report_not_available
            }
        }
    }

    /**
     * Card names used to switch mainDetailView between graph, report and placeholder.
     */
    companion object {
        private const val CARD_GRAPH = "graph"
        private const val CARD_REPORT = "report"
        private const val CARD_NOTHING = "nothing"
    }

    init {
        // For reports, common settings are saved without override before the settings window
        // opens; printing saves them with override.
        editSettingsAction = MDAction.make(mdGUI.strings.settings)
                .callback { e ->
                    if (!isGraph) {
                        saveCommonReportSettings(false)
                    }
                    editSettings()
                }
        printAction = MDAction.make(mdGUI.strings.report_print)
                .callback { e ->
                    if (isGraph) {
                        GraphReportUtil.printGraph(mdGUI, graphViewer)
                    } else {
                        saveCommonReportSettings(true)
                        GraphReportUtil.printReport(mdGUI, reportViewer)
                    }
                }
        // Enabled only after a build has produced settings, so info has been set by then. An
        // unnamed spec that is not yet memorized first gets a name from the resources.
        memorizeAction = MDAction.make(mdGUI.strings.report_memorize)
                .callback {
                    val gen = info!!.reportGenerator
                    if (!isGraph) {
                        saveCommonReportSettings(true)
                    }
                    if (gen != null && StringUtils.isBlank(info!!.name) && !info!!.isMemorized) {
                        info!!.name = mdGUI.resources.getString(info)
                    }
                    val newInfo = GraphReportUtil.memorize(mdGUI, this, info)
                    if (newInfo != null) {
                        titleLabel.text = info!!.name
                    }
                }

        // Example: a 12-point label font becomes 15-point bold.
        nothingLabel.font = nothingLabel.font.let { oldFont ->
            oldFont.deriveFont(Font.BOLD, oldFont.size + 3f)
        }
        nothingLabel.isOpaque = false
        setOpaque(false)
        val statusPanel = JPanel(GridBagLayout()).apply {
            add(nothingLabel, GridC.getc(0, 0).fillx().south())
            add(emptyStateSpinner, GridC.getc(0, 1).fillx().north())
        }

        // a card layout switches between the graph, the report and the status placeholder
        cardLayout = CardLayout()
        mainDetailView = JPanel(cardLayout)
        mainDetailView.add(graphViewer, CARD_GRAPH)
        mainDetailView.add(reportViewer, CARD_REPORT)
        mainDetailView.add(statusPanel, CARD_NOTHING)
        // Starts on the placeholder until the first graph or report arrives.
        cardLayout.show(mainDetailView, CARD_NOTHING)
        reportViewer.setExportModeAction(toggleExportModeAction)
        // set up the action list for this panel
        actionsList = listOf(
            editSettingsAction,
            memorizeAction,
            printAction,
            saveButtonAction,
            copyButtonAction
        )
        // Registered once here; cleanUp is the matching call that removes them.
        addListeners(mdGUI)
    }
}
