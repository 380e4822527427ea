/*
 * Shows a Swing window that compares reminder amounts with actual transaction sums per category
 * over a chosen review period, using two charts and a tree table. The criteria panel and the
 * category dialog feed refresh(), which recomputes the left chart and rebuilds the tree nodes and
 * the table model. Selecting table rows drives the right chart. A reminder listener on the current
 * account book calls refresh on every reminder change; it is detached during bulk additions, on
 * close and while the book is swapped. The Tools menu starts a generation flow that suggests
 * reminders for categories with transactions but no reminders, adds them to the book and lists
 * them in a dialog, where unapplied ones can be dropped on close.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderListener
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelection
import com.pelnovia.apps.md.view.gui.moneyforesight.categories.CategorySelectionDialog
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Objects
import java.util.function.Function
import java.util.stream.Collectors
import java.util.stream.Stream

import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.SwingWorker
import javax.swing.event.ListSelectionListener
import javax.swing.event.TreeModelListener
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

import org.jfree.chart.JFreeChart
import org.netbeans.swing.outline.DefaultOutlineModel
import org.netbeans.swing.outline.Outline
import org.netbeans.swing.outline.OutlineModel
import org.netbeans.swing.outline.RowModel

/**
 * The mdGUI and accountHelper arguments are dereferenced with !! during construction, so passing
 * null for either throws. The public entry points are show, toFront, reset, onAccountBookClosing
 * and cleanup; everything else is reached through Swing actions and listeners.
 */
class ReminderReviewController(
        mdGUI: PelnoviaGUI?,
        featureModuleContext: FeatureModuleContext,
        pelnoviaDateFormatter: PelnoviaDateFormatter,
        accountHelper: AccountHelper?,
        shutdownCallback: ShutdownCallback) {

    /**
     * Owns every component built in init; disposing it in onCloseActionPerformed ends the review.
     */
    private val jframe: JFrame
    private val featureModuleContext: FeatureModuleContext
    private val reminderListener: ReminderListener
    private val shutdownCallback: ShutdownCallback
    /**
     * Holds two cards, chosen by updateCardLayout: a prompt when no table rows are selected,
     * otherwise the chart fed by categoriesSelectedInTableTimeSeriesCollection.
     */
    private val topRightCardsPanel: JPanel
    /**
     * Series for the left chart, computed from the category ids included through
     * categorySelection.
     */
    private val allCategoriesTimeSeriesCollection: ReminderReviewTimeSeriesCollection
    /**
     * Series for the right chart, computed only from the ids held in categoriesSelectedInTable.
     */
    private val categoriesSelectedInTableTimeSeriesCollection: ReminderReviewTimeSeriesCollection
    private val categorySelectionDialog: CategorySelectionDialog
    /**
     * The included category ids. refresh() and the saved memento read them. They are replaced by
     * the dialog's OK or Apply, by a restored memento, or by includeEverything when reminders are
     * generated.
     */
    private val categorySelection: CategorySelection
    /**
     * Column 0 holds ReminderReviewTreeNode objects and the other columns come from
     * reminderRowModel; its model is replaced on every refresh().
     */
    private val treeTable: Outline
    private val reviewPeriodSelectionComponents: ReviewPeriodSelectionComponents
    private val categoryCentricSelectionComponents: CategoryCentricSelectionComponents
    private val reminderRowModel: ReminderRowModel
    /**
     * Category nodes with reminder and transaction sums. refresh() rebuilds them, and the tree
     * model, the renderer's currency lookup and the suggestion search read them.
     */
    private val reminderReviewTreeNodes: ReminderReviewTreeNodes
    /**
     * The last table selection expanded to category ids. It is kept so that selection events
     * yielding the same ids do not recompute the right chart.
     */
    private val categoriesSelectedInTable: MutableSet<String>
    private val pelnoviaDateFormatter: PelnoviaDateFormatter
    /**
     * Null before reset and after onAccountBookClosing. Listener attach and detach and the chart
     * refresh check for null, while the suggestion paths dereference it with !!.
     */
    private var accountBook: AccountBook? = null
    /**
     * Both dialogs are created on first use and then reused for the life of the window.
     */
    private var generateRemindersDialog: GenerateRemindersDialog? = null
    private var suggestedRemindersDialog: SuggestedRemindersDialog? = null

    /**
     * Invoked as the last step of onCloseActionPerformed, after preferences are saved and the
     * window is disposed.
     */
    interface ShutdownCallback {
        fun onShutdown()
    }

    /**
     * Fields are assigned before the builder calls below because createCentrePanel and
     * createCriteriaPanel read treeTable, topRightCardsPanel, both time series collections and the
     * selection components. The window-closing listener sends the title bar close through the same
     * path as the Close button.
     */
    init {
        this.jframe = JFrame("Foresight Review")
        this.featureModuleContext = Objects.requireNonNull(featureModuleContext, "featureModuleContext")
        this.reminderListener = ReminderListenerImpl()
        this.topRightCardsPanel = JPanel(CardLayout())
        this.treeTable = Outline()
        this.categoryCentricSelectionComponents = CategoryCentricSelectionComponents()
        this.reminderRowModel = ReminderRowModel()
        this.reminderReviewTreeNodes = ReminderReviewTreeNodes()
        this.categoriesSelectedInTable = HashSet()
        this.shutdownCallback = Objects.requireNonNull(shutdownCallback, "shutdownCallback")
        this.pelnoviaDateFormatter = Objects.requireNonNull(pelnoviaDateFormatter, "moneydaneDateFormatter")
        this.allCategoriesTimeSeriesCollection = ReminderReviewTimeSeriesCollection()
        this.categoriesSelectedInTableTimeSeriesCollection = ReminderReviewTimeSeriesCollection()
        this.categorySelection = CategorySelection(accountHelper!!)
        this.reviewPeriodSelectionComponents = ReviewPeriodSelectionComponents(pelnoviaDateFormatter)
        jframe.setJMenuBar(createMenuBar())
        jframe.add(createCentrePanel())
        jframe.add(createCriteriaPanel(), BorderLayout.SOUTH)
        jframe.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                onCloseActionPerformed()
            }
        })
        // The preferred size is set before pack so that pack sizes the window to 1500 by 1000;
        // setLocationRelativeTo(null) then centres it on screen.
        jframe.preferredSize = Dimension(1500, 1000)
        jframe.pack()
        jframe.setLocationRelativeTo(null)
        // Built last and parented to the frame. Its OK action applies the selection and disposes
        // the dialog; Apply only applies it.
        this.categorySelectionDialog = CategorySelectionDialog(mdGUI!!,
                jframe, CategorySelectionOkAction(), CategorySelectionApplyAction())
    }

    private fun createMenuBar(): JMenuBar {
        val menuBar = JMenuBar()
        menuBar.add(createToolsMenu())
        return menuBar
    }

    private fun createToolsMenu(): JMenu {
        val menu = JMenu("Tools")
        val showGenerateRemindersDialogAction = JMenuItem(ShowGenerateRemindersDialogAction())
        menu.add(showGenerateRemindersDialogAction)
        return menu
    }

    /**
     * Charts go on top and the tree table below. The divider starts 300 pixels down, and extra
     * space is split evenly when the window is resized.
     */
    private fun createCentrePanel(): JComponent {
        val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, createTopPanelSplitPane(),
                createTreeTableScrollPane())
        splitPane.isOneTouchExpandable = true
        splitPane.dividerLocation = 300
        splitPane.resizeWeight = .5
        return splitPane
    }

    private fun createTreeTableScrollPane(): JScrollPane {
        treeTable.isColumnHidingAllowed = false
        treeTable.isRootVisible = true
        // This listener recomputes only the card choice and the right chart; the tree and the left
        // chart are untouched. Events with valueIsAdjusting set are skipped, so dragging across
        // rows produces a single update when the drag ends.
        treeTable.selectionModel.addListSelectionListener(ListSelectionListener { event ->
            if (event.valueIsAdjusting) {
                return@ListSelectionListener
            }
            val selectedCategoryIds = getSelectedCategoryIds()
            // Different rows can resolve to the same ids, for example a parent alone versus the
            // parent plus one of its children, so comparing ids avoids a redundant chart refresh.
            if (categoriesSelectedInTable == selectedCategoryIds) {
                return@ListSelectionListener
            }
            categoriesSelectedInTable.clear()
            categoriesSelectedInTable.addAll(selectedCategoryIds)
            updateCardLayout()
            refresh(categoriesSelectedInTableTimeSeriesCollection, categoriesSelectedInTable)
        })
        val scrollPane = JScrollPane()
        scrollPane.setViewportView(treeTable)
        scrollPane.preferredSize = Dimension(1500, 1000)
        scrollPane.minimumSize = Dimension(100, 50)
        return scrollPane
    }

    /**
     * Clearing the selection empties categoriesSelectedInTable and shows the prompt card;
     * selecting any row that yields ids shows the chart card.
     */
    private fun updateCardLayout() {
        val cardName = if (categoriesSelectedInTable.isEmpty())
            CARD_WITH_PROMPT
        else
            CARD_WITH_CHART
        val cardLayout = topRightCardsPanel.layout as CardLayout
        cardLayout.show(topRightCardsPanel, cardName)
    }

    /**
     * Column 0 of an Outline is the tree column, whose value is the node itself. Each node
     * contributes accountUuidsIncludingDescendants, so selecting a parent row also charts its
     * subcategories. toSet merges ids shared by overlapping selections.
     */
    private fun getSelectedCategoryIds(): Set<String> = treeTable.selectedRows
            .map { row -> treeTable.getValueAt(row, 0) as ReminderReviewTreeNode }
            .flatMap { node -> node.accountUuidsIncludingDescendants }
            .toSet()

    /**
     * The left chart is built over allCategoriesTimeSeriesCollection and sits to the left of the
     * card panel; both charts use the size constants from the companion object.
     */
    private fun createTopPanelSplitPane(): JSplitPane {
        val baseCurrency = getBaseCurrency()
        val reminderReviewChart = ReminderReviewChart("All Selected Categories",
                baseCurrency, allCategoriesTimeSeriesCollection, pelnoviaDateFormatter,
                JFreeChart.DEFAULT_TITLE_FONT, 5, chartPreferredSize, chartMinimumSize)
        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, reminderReviewChart.getChartPanel(),
                createTopRightPanel())
        splitPane.isOneTouchExpandable = true
        splitPane.resizeWeight = .5
        return splitPane
    }

    /**
     * Cards are registered under CARD_WITH_PROMPT and CARD_WITH_CHART, which must match the names
     * passed to CardLayout.show in updateCardLayout. The prompt card is added first, so CardLayout
     * shows it until a selection is made.
     */
    private fun createTopRightPanel(): JPanel {
        val cardWithPrompt = createCardWithPromptPanel()
        topRightCardsPanel.add(cardWithPrompt, CARD_WITH_PROMPT)
        val baseCurrency = getBaseCurrency()
        val reminderReviewChart = ReminderReviewChart("Categories Selected in Table",
                baseCurrency, categoriesSelectedInTableTimeSeriesCollection, pelnoviaDateFormatter,
                JFreeChart.DEFAULT_TITLE_FONT, 5, chartPreferredSize, chartMinimumSize)
        val chartPanel = reminderReviewChart.getChartPanel()
        topRightCardsPanel.add(chartPanel, CARD_WITH_CHART)
        return topRightCardsPanel
    }

    private fun createCardWithPromptPanel(): JPanel {
        val cardWithPrompt = JPanel(GridBagLayout())
        cardWithPrompt.background = Color.WHITE
        val promptLabel = JLabel("Click on one or more categories in the table below")
        promptLabel.foreground = Color.GRAY
        promptLabel.font = promptLabel.font.deriveFont(Font.BOLD, 16.0f)
        cardWithPrompt.add(promptLabel, GridC.getc(0, 0).center())
        return cardWithPrompt
    }

    /**
     * Refresh calls refresh() with the current criteria, and Close goes through
     * onCloseActionPerformed, the same path as closing the window.
     */
    private fun createCriteriaPanel(): JPanel {
        val criteriaPanel = JPanel(FlowLayout(FlowLayout.CENTER))
        criteriaPanel.add(JLabel("Review Period:"))
        criteriaPanel.add(reviewPeriodSelectionComponents.reviewPeriodCombo)
        criteriaPanel.add(reviewPeriodSelectionComponents.startDateField)
        criteriaPanel.add(reviewPeriodSelectionComponents.endDateField)
        criteriaPanel.add(JButton(object : AbstractAction("Select Categories...") {
            override fun actionPerformed(e: ActionEvent) {
                displayCategorySelectionDialog()
            }
        }))
        criteriaPanel.add(categoryCentricSelectionComponents.panel)
        criteriaPanel.add(JButton(object : AbstractAction("Refresh") {
            override fun actionPerformed(e: ActionEvent) {
                refresh()
            }
        }))
        criteriaPanel.add(JButton(object : AbstractAction("Close") {
            override fun actionPerformed(e: ActionEvent) {
                onCloseActionPerformed()
            }
        }))
        return criteriaPanel
    }

    /**
     * The dialog opens on the current excluded and included sets; its result is read back in
     * refreshFromCategorySelection.
     */
    private fun displayCategorySelectionDialog() {
        categorySelectionDialog.show(categorySelection.excluded(), categorySelection.included())
    }

    /**
     * Reached from the Tools menu or from a command uri containing showGenerateReminders=true. The
     * dialog's Next action starts reminder generation.
     */
    private fun onShowGenerateRemindersDialogActionPerformed() {
        if (null == generateRemindersDialog) {
            generateRemindersDialog = GenerateRemindersDialog(jframe,
                    MDAction.make("Next").callback { onGenerateRemindersDialogNextActionPerformed() })
        }
        generateRemindersDialog!!.show()
    }

    /**
     * The base currency, callbacks and context passed here are fixed when the dialog is first
     * built; later calls only pass a new list to show. Picking categories in the dialog selects
     * matching table rows, and deleting a suggestion removes it from the book.
     */
    private fun showSuggestRemindersDialog(suggestedReminders: List<SuggestedReminderTableRow>) {
        if (null == suggestedRemindersDialog)
            suggestedRemindersDialog = SuggestedRemindersDialog(jframe,
                    object : WindowAdapter() {
                        override fun windowClosing(e: WindowEvent) {
                            onSuggestedRemindersDialogClosing()
                        }
                    },
                    object : AbstractAction("Close") {
                        override fun actionPerformed(e: ActionEvent) {
                            onSuggestedRemindersDialogClosing()
                        }
                    }, pelnoviaDateFormatter, accountBook!!.currencies.baseType,
                    { categoryIds -> onSuggestedReminderCategoriesSelected(categoryIds) },
                    { reminder -> onReminderDeleted(reminder) },
                    featureModuleContext)
        suggestedRemindersDialog!!.show(suggestedReminders)
    }

    /**
     * Removal notifies the attached reminder listener, which also drops the reminder from the
     * suggestions dialog and refreshes.
     */
    private fun onReminderDeleted(reminder: Reminder) {
        accountBook!!.reminders.removeReminder(reminder)
    }

    /**
     * Response indices follow PROMPT_USER_TO_APPLY_OPTIONS. 0 (Apply) only closes, because the
     * suggestions were already added to the book during generation. 1 removes the unapplied ones
     * and then closes. 2 (Cancel) or dismissing the prompt (JOptionPane.CLOSED_OPTION, -1) matches
     * no branch, so the dialog stays open.
     */
    private fun onSuggestedRemindersDialogClosing() {
        if (anySuggestedRemindersAreUncommitted()) {
            val response = promptUserToApplySuggestedReminders()
            when (response) {
                PROMPT_TO_APPLY_SUGGESTIONS_OPTION__APPLY -> closeSuggestedRemindersDialog()
                PROMPT_TO_APPLY_SUGGESTIONS_OPTION__CLOSE_WITHOUT_APPLYING -> {
                    deleteUnappliedSuggestedReminders()
                    closeSuggestedRemindersDialog()
                }
            }
        } else {
            closeSuggestedRemindersDialog()
        }
    }

    private fun anySuggestedRemindersAreUncommitted(): Boolean {
        return suggestedRemindersDialog!!.anyUnappliedSuggestions()
    }

    /**
     * Each removal notifies the reminder listener when it is attached, so the dialog list and the
     * charts update once per reminder.
     */
    private fun deleteUnappliedSuggestedReminders() {
        suggestedRemindersDialog!!.unappliedReminders.forEach {
            reminder -> accountBook!!.reminders.removeReminder(reminder)
        }
    }

    /**
     * Does nothing if the dialog was never built.
     */
    private fun closeSuggestedRemindersDialog() {
        if (null != suggestedRemindersDialog)
            suggestedRemindersDialog!!.close()
    }

    /**
     * The prompt is parented to the suggestions dialog's frame, and Apply is the default button.
     */
    private fun promptUserToApplySuggestedReminders(): Int {
        return JOptionPane.showOptionDialog(
                suggestedRemindersDialog!!.frame,
                "Some suggestions have not been applied. Would you like to apply them?",
                "Apply Suggested Reminders?",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                PROMPT_USER_TO_APPLY_OPTIONS,
                PROMPT_USER_TO_APPLY_OPTIONS[0])
    }

    /**
     * When rows were selected, clearing the selection fires the table listener with an empty id
     * set and switches to the prompt card; an empty categoryIds leaves it there. Expansion runs
     * before selection because selectRowsFor only scans the rows the outline currently counts.
     */
    private fun onSuggestedReminderCategoriesSelected(categoryIds: Set<String>) {
        treeTable.selectionModel.clearSelection()
        if (categoryIds.isEmpty())
            return
        expandNodesFor(categoryIds)
        selectRowsFor(categoryIds)
    }

    /**
     * Paths are collected from the current outline model's root, so this works on the tree built
     * by the latest refresh().
     */
    private fun expandNodesFor(categoryIds: Set<String>) {
        val rootNode = treeTable.getOutlineModel().root as ReminderReviewTreeNode
        val rootTreePath = TreePath(rootNode)
        val treePaths = ArrayList<TreePath>()
        getPaths(rootTreePath, treePaths, categoryIds)
        val treePathSupport = treeTable.getOutlineModel().getTreePathSupport()
        treePaths.forEach { v -> treePathSupport.expandPath(v) }
    }

    /**
     * Each matching row is added as its own one-row interval, so non-adjacent rows can be selected
     * together. Each addition fires the selection listener, which recomputes the right chart
     * whenever the id set grows.
     */
    private fun selectRowsFor(categoryIds: Set<String>) {
        val rowCount = treeTable.rowCount
        for (i in 0..rowCount - 1) {
            val reminderReviewTreeNode = treeTable.getValueAt(i, 0) as ReminderReviewTreeNode
            val childAccountId = reminderReviewTreeNode.accountUuid
            if (categoryIds.contains(childAccountId)) {
                treeTable.selectionModel.addSelectionInterval(i, i)
            }
        }
    }

    /**
     * Depth-first walk over every descendant of parent. The parent node itself is never tested, so
     * the root is never matched. A path to a matching child is recorded even when its ancestors do
     * not match.
     */
    private fun getPaths(parent: TreePath, treePaths: MutableList<TreePath>, categoryIds: Set<String>) {
        val node = parent.lastPathComponent as ReminderReviewTreeNode
        node.children.forEach { childNode ->
            val childTreePath = parent.pathByAddingChild(childNode)
            if (categoryIds.contains(childNode.accountUuid))
                treePaths.add(childTreePath)
            getPaths(childTreePath, treePaths, categoryIds)
        }
    }

    /**
     * Steps run in this order: close the dialog, widen the criteria to every category and the
     * twelve-months-ago period, refresh, then generate on a worker thread. Generation reads the
     * tree sums and the date range that these settings produce. done() shows the suggestions
     * dialog first and then adds the same rows' reminders to the book.
     */
    private fun onGenerateRemindersDialogNextActionPerformed() {
        generateRemindersDialog!!.close()
        categorySelection.includeEverything()
        reviewPeriodSelectionComponents.setPeriod(ReminderReviewPeriod.TWELVE_MONTHS_AGO)
        refresh()
        object : SwingWorker<List<SuggestedReminderTableRow>, Void>() {
            override fun doInBackground(): List<SuggestedReminderTableRow> {
                return generateSuggestedReminders()
            }

            override fun done() {
                try {
                    val suggestedReminders = get()
                    showSuggestRemindersDialog(suggestedReminders)
                    addSuggestedRemindersToReminderSet(suggestedReminders)
                } catch (e: Exception) {

                }

            }
        }.execute()
    }

    /**
     * Fetches one date-range transaction list and narrows it for each category found to need
     * suggestions; each category can contribute several rows.
     */
    private fun generateSuggestedReminders(): List<SuggestedReminderTableRow> {
        val categoriesNeedingReminderSuggestions = findAllCategoriesThatHavePastTransactionsButNoReminder()
        val allTransactionsForSelectedDateRange = allTransactionsForSelectedDateRange
        return categoriesNeedingReminderSuggestions.stream()
                .flatMap { node -> createSuggesterRemindersFor(node, allTransactionsForSelectedDateRange) }
                .collect<List<SuggestedReminderTableRow>, Any>(Collectors.toList())
    }

    /**
     * The listener is detached while reminders are added so that each addReminder does not trigger
     * its own refresh; done() reattaches it and refreshes once. The reminders go to
     * featureModuleContext.currentAccountBook, and none are added when no book is current.
     */
    private fun addSuggestedRemindersToReminderSet(suggestedReminders: List<SuggestedReminderTableRow>) {
        object : SwingWorker<Void, Void>() {
            override fun doInBackground(): Void? {
                detachReminderListener()
                val currentAccountBook = featureModuleContext.currentAccountBook ?: return null
                currentAccountBook
                        .let { book -> suggestedReminders.forEach { row -> book.reminders.addReminder(row.reminder) } }
                return null
            }

            override fun done() {
                attachReminderListener()
                refresh()
            }
        }.run()
    }

    /**
     * Keeps only transactions whose account uuid equals the category's, then groups them by the
     * account of their parent transaction. Each counterpart account paired with this category
     * therefore gets its own suggestions. For example, four payments from one account and twelve
     * from another give one "Every third month" row and one "Every month" row.
     */
    private fun createSuggesterRemindersFor(reminderReviewTreeNode: ReminderReviewTreeNode,
                                            allTransactionsForSelectedDateRange: List<Txn>): Stream<SuggestedReminderTableRow> {
        val categoryId = reminderReviewTreeNode.accountUuid
        return allTransactionsForSelectedDateRange.stream()
                .filter { txn -> txn.getAccount().getUUID() == categoryId }
                .collect<Map<Account, List<Txn>>, Any>(Collectors.groupingBy(Function<Txn, Account> { txn -> txn.getParentTxn().getAccount() }))
                .entries.stream()
                .flatMap { entry -> createSuggestedRemindersFor(entry.value) }
    }

    /**
     * The cadence is inferred from how many transactions one group has in the review period. Up to
     * 3 gives one yearly reminder per transaction, and exactly 4 gives one reminder at the average
     * amount. Groups of 5–10, 11–19, 20–30 and over 30 give one reminder whose amount is the group
     * total divided by 6, 12, 26 or 52. For example, 12 transactions totalling 120000 give a
     * monthly 10000, and 7 totalling 1000 give 1000 / 6 = 166 because Long division truncates.
     */
    private fun createSuggestedRemindersFor(txns: List<Txn>): Stream<SuggestedReminderTableRow> {
        if (txns.size <= 3) // Most likely a one-off transaction, or one-off plus another unrelated one?
            return txns.stream().map { txn ->
                val reminder = createReminderForOneOffTxn(txn)
                reminder.setRepeatYearly(true)
                return@map SuggestedReminderTableRow(reminder, "One-off", accountBook!!.currencies.baseType)
            }

        if (txns.size == 4) // every three months?
            return Stream.of(
                    createMonthlyReminder(2, "Every third month", txns))

        if (txns.size <= 10) // Every second month?
            return Stream.of(
                    createMonthlyReminder(1, "Every other month", txns, 6))

        if (txns.size <= 19) // monthly
            return Stream.of(
                    createMonthlyReminder(0, "Every month", txns, 12))

        return if (txns.size <= 30) // Every second week?
            // The reminder is first built by createWeeklyReminder and then given a null weekly day
            // set and a 14-day daily repeat. The amount keeps the divisor 26, so 26 transactions
            // totalling 2600 give 100 per occurrence.
            Stream.of(
                    createWeeklyReminder(0, "Every second week", txns, 26)
                            .also { it.reminder.setRepeatWeekly(0, null); it.reminder.repeatDaily = 14 })

        else // must be weekly!
            Stream.of(
                    createWeeklyReminder(0, "Weekly", txns, 52))

    }

    /**
     * The divisor is one of the constants 6, 12, 26 or 52 passed from createSuggestedRemindersFor,
     * so it is never zero; the remainder is discarded.
     */
    private fun getTxnTotalDividedBy(txns: List<Txn>, dividedBy: Int): Long {
        return getTotalAmount(txns) / dividedBy
    }

    /**
     * The template is txns[0], the first transaction of the group in query order. Its parent is
     * trimmed to one split, which receives the computed amount, and the frequency is passed
     * together with the day array intArrayOf(1).
     */
    private fun createWeeklyReminder(frequency: Int, frequencyDescription: String, txns: List<Txn>, dividedBy: Int): SuggestedReminderTableRow {
        val reminderTxnAmount = getTxnTotalDividedBy(txns, dividedBy)
        val reminder = createReminder(txns[0], reminderTxnAmount)
        reminder.setRepeatWeekly(frequency, intArrayOf(1))
        return SuggestedReminderTableRow(reminder, frequencyDescription, baseCurrency)
    }

    /**
     * Only groups of exactly four reach this overload; the amount is their average. For example,
     * 300, 300, 300 and 400 give 1300 / 4 = 325.
     */
    private fun createMonthlyReminder(frequency : Int, frequencyDescription : String,
                                      txns : List<Txn>) : SuggestedReminderTableRow {
        val reminder = createReminderFor(txns)
        reminder.setRepeatMonthly(frequency,intArrayOf(1));
        return SuggestedReminderTableRow(reminder, frequencyDescription, baseCurrency);
    }

    private fun createMonthlyReminder(frequency: Int, frequencyDescription: String,
                                      txns: List<Txn>, dividedBy: Int): SuggestedReminderTableRow {
        val reminderTxnAmount = getTxnTotalDividedBy(txns, dividedBy)
        val reminder = createReminder(txns[0], reminderTxnAmount)
        reminder.setRepeatMonthly(frequency, intArrayOf(1))
        return SuggestedReminderTableRow(reminder, frequencyDescription, baseCurrency)
    }

    /**
     * Read through featureModuleContext on every access rather than from accountBook; it throws
     * when no book is current.
     */
    private val baseCurrency: CurrencyType
        get() = featureModuleContext.currentAccountBook!!.currencies.baseType

    private fun createReminderFor(txns: List<Txn>): Reminder {
        val averageTxnAmount = getAverageAmount(txns)
        val firstTxn = txns[0]
        return createReminder(firstTxn, averageTxnAmount)
    }

    /**
     * After duplication the parent has a single split, whose amount is overwritten. The reminder
     * is named after that split's account. Its initial date comes from today via
     * DateUtil.incrementDate with an offset of -12, and it is acknowledged as of today.
     */
    private fun createReminder(txn: Txn, txnAmount: Long): Reminder {
        val newParentTxn = duplicateNewParentTxn(txn)
        val firstSplitTxn = newParentTxn.getSplit(0)
        firstSplitTxn.setAmount(txnAmount)
        val fullAccountName = firstSplitTxn.getAccount().getFullAccountName()
        val reminder = newTransactionReminder(fullAccountName)
        reminder.setTransaction(newParentTxn)
        val today = DateUtil.getStrippedDateInt()
        reminder.setInitialDateInt(DateUtil.incrementDate(today, 0, -12, 0))
        reminder.setAcknowledgedInt(DateUtil.getStrippedDateInt())
        return reminder
    }

    /**
     * Truncating Long division. Its only caller passes four transactions, so txns.size is never
     * zero here.
     */
    private fun getAverageAmount(txns: List<Txn>): Long {
        val sum = txns.stream().mapToLong { it.getValue() }.sum()
        return sum / txns.size
    }

    private fun getTotalAmount(txns: List<Txn>): Long {
        return txns.stream().mapToLong { it.getValue() }.sum()
    }

    /**
     * Keeps the source amount and uses the source transaction's date as both the initial and the
     * acknowledged date. The caller then marks the reminder to repeat yearly.
     */
    private fun createReminderForOneOffTxn(txn: Txn): Reminder {
        val newParentTxn = duplicateNewParentTxn(txn)
        val split = newParentTxn.getSplit(0)
        val fullAccountName = split.getAccount().getFullAccountName()
        val reminder = newTransactionReminder(fullAccountName)
        reminder.setTransaction(newParentTxn)
        val txnDateInt = txn.getDateInt()
        reminder.setInitialDateInt(txnDateInt)
        reminder.setAcknowledgedInt(txnDateInt)
        return reminder
    }

    /**
     * duplicateAsNew is applied to the whole parent of txn, not to txn alone. Callers then read
     * getSplit(0) and rely on it being the only split left. The copy also gets a placeholder
     * description and an unreconciled status.
     */
    private fun duplicateNewParentTxn(txn: Txn): ParentTxn {
        val newParentTxn = txn.getParentTxn().duplicateAsNew()
        newParentTxn.setDescription("This is a placeholder. Edit me.")
        newParentTxn.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)
        if (newParentTxn.getSplitCount() > 1) {
            // remove from the end so the remaining indices stay valid
            for (i in newParentTxn.getSplitCount() - 1 downTo 1) {
                newParentTxn.removeSplit(i)
            }
        }
        return newParentTxn
    }

    /**
     * The suffix marks the reminder as a suggestion in the reminder list; accountBook must be
     * non-null here.
     */
    private fun newTransactionReminder(description: String): Reminder {
        val reminder = Reminder(accountBook!!)
        reminder.setDescription(description + " [Suggested by Foresight]")
        reminder.setReminderType(Reminder.Type.TRANSACTION)
        return reminder
    }

    /**
     * Recomputed on each read from the period's current start and end dates. It returns every
     * transaction in range across all accounts, which callers then filter per category.
     */
    private val allTransactionsForSelectedDateRange: List<Txn>
        get() {
            val transactionSet = accountBook!!.transactionSet
            val startDateInt = reviewPeriodSelectionComponents.getStartDate()
            val endDateInt = reviewPeriodSelectionComponents.getEndDate()
            val dateRange = DateRange(startDateInt, endDateInt)
            val search = TxnUtil.getSearch(dateRange)
            return transactionSet.getListOfTxnNodes(search)
        }

    /**
     * Keeps nodes visited from the root whose reminder sum is exactly 0.0 and whose transaction
     * sum is not. The sums come from the last reminderReviewTreeNodes.reset, so they reflect the
     * period and included categories in force then. A category with any reminder amount gets no
     * suggestions.
     */
    private fun findAllCategoriesThatHavePastTransactionsButNoReminder(): Set<ReminderReviewTreeNode> {
        val categoryIdsNeedingReminderSuggestions = HashSet<ReminderReviewTreeNode>()
        reminderReviewTreeNodes.getRootNode().visitChildren { node ->
            if (node.getReminderSumInBaseCurrency() == 0.0 && node.getTxnSumInBaseCurrency() != 0.0) {
                categoryIdsNeedingReminderSuggestions.add(node)
            }
        }
        return categoryIdsNeedingReminderSuggestions
    }

    /**
     * OK and Apply share refreshFromCategorySelection; only OK disposes the dialog.
     */
    private fun onCategorySelectionOkActionPerformed() {
        refreshFromCategorySelection()
        categorySelectionDialog.dispose()
    }

    private fun onCategorySelectionApplyActionPerformed() {
        refreshFromCategorySelection()
    }

    /**
     * The dialog's ids replace the included set before refresh(), so the left chart and the tree
     * are rebuilt with the new categories.
     */
    private fun refreshFromCategorySelection() {
        val includedCategoryIds = categorySelectionDialog.selectedCategoryIds
        categorySelection.setIncludedCategoryIds(includedCategoryIds)
        refresh()
    }

    /**
     * Wraps the current nodes in a fresh model with "Category" as the label of tree column 0; the
     * row model supplies the value columns.
     */
    private fun createTreeModel(): OutlineModel {
        val treeModel = ExpenseAccountTreeModel(reminderReviewTreeNodes)
        return DefaultOutlineModel.createOutlineModel(treeModel, reminderRowModel, true, "Category")
    }

    /**
     * The listener is detached first so that a reminder change cannot refresh a window being
     * disposed. Preferences are saved while accountBook is still set, and the shutdown callback
     * runs last.
     */
    private fun onCloseActionPerformed() {
        detachReminderListener()
        savePreferences()
        jframe.dispose()
        shutdownCallback.onShutdown()
    }

    private fun setPeriodEnabled(enabled: Boolean) {
        reviewPeriodSelectionComponents.setEnabled(enabled)
    }

    /**
     * reset rereads the current account book and its saved settings each time the window is shown.
     */
    fun show() {
        reset()
        jframe.setVisible(true)
    }

    /**
     * After showing the window, toFront may also open the generate dialog, depending on the uri.
     */
    fun show(commandUri: String) {
        show()
        toFront(commandUri)
    }

    /**
     * A plain substring test on the whole uri string.
     */
    private fun shouldWeShowTheGenerateRemindersDialog(commandUri: String) {
        if (commandUri.contains("showGenerateReminders=true"))
            onShowGenerateRemindersDialogActionPerformed()
    }

    /**
     * The book and memento are handled first so that refresh uses the restored period, dates and
     * categories.
     */
    fun reset() {
        resetAccountBook()
        reviewPeriodSelectionComponents.resetDateFormatter()
        refresh()
    }

    /**
     * The listener is detached from the previous book before the field is replaced. Otherwise it
     * would stay registered on a book this object no longer holds and could not remove it from.
     */
    private fun resetAccountBook() {
        detachReminderListener()
        this.accountBook = featureModuleContext.currentAccountBook
        applyMementoFromCurrentAccountBook()
        attachReminderListener()
    }

    private fun attachReminderListener() {
        if (this.accountBook != null) {
            accountBook!!.reminders.addReminderListener(reminderListener)
        }
    }

    private fun detachReminderListener() {
        if (this.accountBook != null) {
            accountBook!!.reminders.removeReminderListener(reminderListener)
        }
    }

    /**
     * A missing or blank memento keeps the current settings. A stored one restores the period,
     * start and end dates, the category-centric flag and the included ids, which are the same
     * fields savePreferences writes.
     */
    private fun applyMementoFromCurrentAccountBook() {
        if (this.accountBook == null) {
            return
        }
        val mementoJson = accountBook!!.getRootAccount().getParameter(MEMENTO_KEY)
        if (StringUtil.isNullOrBlank(mementoJson)) {
            return
        }
        try {
            val memento = ForesightGson.GSON.fromJson(mementoJson, SavedReminderReviewInfoMemento::class.java)
            val reminderReviewInfo = SavedReminderReviewInfo.createFromMemento(memento)
            val period = reminderReviewInfo.reviewPeriod
            val startDate = reminderReviewInfo.startDateForReview
            val endDate = reminderReviewInfo.endDateForReview
            val categoryCentric = reminderReviewInfo.categoryCentric
            reviewPeriodSelectionComponents.reset(period, startDate, endDate)
            categoryCentricSelectionComponents.setCategoryCentric(categoryCentric)
            val includedCategoryIds = memento.getIncludedCategoryIds()
            categorySelection.setIncludedCategoryIds(HashSet<String>(includedCategoryIds))
        } catch (ignored: Exception) {
        }

    }

    /**
     * Inside the UI-thread block the included ids are copied, so later changes to
     * categorySelection do not affect this pass. The left chart and the tree nodes are rebuilt for
     * the same ids and dates. Installing a new model rebuilds the table's columns, so configure
     * reapplies the renderers afterwards. The right chart only updates on selection changes.
     */
    private fun refresh() {
        val timeSeriesCollection = allCategoriesTimeSeriesCollection
        UiUtil.runOnUIThread {
            val includedCategoryIds = HashSet(categorySelection.includedCategoryIds)
            val startDate = reviewPeriodSelectionComponents.getStartDate()
            val endDate = reviewPeriodSelectionComponents.getEndDate()
            refresh(timeSeriesCollection, includedCategoryIds)
            reminderReviewTreeNodes.reset(accountBook, startDate, endDate, includedCategoryIds)
            treeTable.setModel(createTreeModel())
            reminderRowModel.configure(treeTable)
            treeTable.repaint()
        }
    }

    /**
     * When no book is open it returns without touching the collection, so the charts keep their
     * last data. The category-centric choice is read here on every call.
     */
    private fun refresh(timeSeriesCollection: ReminderReviewTimeSeriesCollection, includedCategoryIds: Set<String>) {
        val startDate = reviewPeriodSelectionComponents.getStartDate()
        val endDate = reviewPeriodSelectionComponents.getEndDate()
        if (accountBook == null) {
            return
        }
        val reminders = accountBook!!.reminders
        val transactionSet = accountBook!!.transactionSet
        val baseCurrency = accountBook!!.currencies.baseType
        val selectedCategoryCentric = categoryCentricSelectionComponents.getSelectedCategoryCentric()
        timeSeriesCollection.refresh(startDate, endDate, reminders, transactionSet, baseCurrency,
                includedCategoryIds, selectedCategoryCentric)
    }

    /**
     * Settings are saved against the closing book before the field is cleared. The following
     * refresh leaves both charts unchanged and passes a null book to
     * reminderReviewTreeNodes.reset.
     */
    fun onAccountBookClosing() {
        detachReminderListener()
        savePreferences()
        this.accountBook = null
        refresh()
    }

    /**
     * Writes the same fields applyMementoFromCurrentAccountBook restores, as JSON under
     * MEMENTO_KEY on the root account, using the no-notify setter. Nothing is written when no book
     * is open.
     */
    private fun savePreferences() {
        if (this.accountBook != null) {
            val memento = SavedReminderReviewInfoMemento("last_visible_reminder_review",
                    reviewPeriodSelectionComponents.getSelectedPeriod(),
                    reviewPeriodSelectionComponents.getStartDate(),
                    reviewPeriodSelectionComponents.getEndDate(),
                    categorySelection.getIncludedCategoryIds(),
                    categoryCentricSelectionComponents.getSelectedCategoryCentric())
            val jsonMemento = ForesightGson.GSON.toJson(memento)
            val rootAccount = accountBook!!.getRootAccount()
            rootAccount.setParameterNoNotify(MEMENTO_KEY, jsonMemento)
        }
    }

    /**
     * May also open the generate dialog when the uri asks for it.
     */
    fun toFront(commandUri: String) {
        jframe.toFront()
        shouldWeShowTheGenerateRemindersDialog(commandUri)
    }

    /**
     * Ends the same way as the Close button: it saves preferences, disposes the window and calls
     * the shutdown callback.
     */
    fun cleanup() {
        detachReminderListener()
        onCloseActionPerformed()
    }

    /**
     * Called from reminderRemoved, so a reminder deleted anywhere also disappears from the
     * suggestions list.
     */
    private fun removeSuggestedReminder(reminder: Reminder) {
        if (null != suggestedRemindersDialog)
            suggestedRemindersDialog!!.removeReminder(reminder)
    }

    private inner class ShowGenerateRemindersDialogAction : AbstractAction("Generate Reminders (beta)...") {
        override fun actionPerformed(e: ActionEvent) {
            onShowGenerateRemindersDialogActionPerformed()
        }
    }

    /**
     * Every reminder addition, change or removal rebuilds the left chart and the tree through
     * refresh(). It is registered only on the book held in accountBook.
     */
    private inner class ReminderListenerImpl : ReminderListener {
        override fun reminderRemoved(r: Reminder) {
            removeSuggestedReminder(r)
            refresh()
        }

        override fun reminderAdded(r: Reminder) {
            refresh()
        }

        override fun reminderModified(r: Reminder) {
            refresh()
        }
    }

    private inner class CategorySelectionApplyAction : AbstractAction("Apply") {
        override fun actionPerformed(e: ActionEvent) {
            onCategorySelectionApplyActionPerformed()
        }
    }

    private inner class CategorySelectionOkAction : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) {
            onCategorySelectionOkActionPerformed()
        }
    }

    /**
     * Read-only adapter over ReminderReviewTreeNodes. Listener registration is ignored, so
     * structural changes appear only when a new model is built, as refresh() does. getRoot reads
     * the current root on every call.
     */
    private class ExpenseAccountTreeModel(private val reminderReviewTreeNodes: ReminderReviewTreeNodes) : TreeModel {
        override fun addTreeModelListener(l: TreeModelListener) {}

        override fun getChild(parent: Any, index: Int): Any {
            val reminderReviewTreeNode = parent as ReminderReviewTreeNode
            // The index must be within childCount, or the !! throws.
            return reminderReviewTreeNode.getChild(index)!!
        }

        override fun getChildCount(parent: Any): Int {
            val reminderReviewTreeNode = parent as ReminderReviewTreeNode
            return reminderReviewTreeNode.childCount
        }

        override fun getIndexOfChild(parent: Any, child: Any): Int {
            return (parent as ReminderReviewTreeNode).getIndexOfChild(child as ReminderReviewTreeNode)
        }

        override fun getRoot(): Any {
            return reminderReviewTreeNodes.getRootNode()
        }

        override fun isLeaf(node: Any): Boolean {
            val reminderReviewTreeNode = node as ReminderReviewTreeNode
            return reminderReviewTreeNode.childCount == 0
        }

        override fun removeTreeModelListener(l: TreeModelListener) {}

        override fun valueForPathChanged(path: TreePath, newValue: Any) {}
    }

    /**
     * Six numeric columns whose order is assumed by getValueFor's indices and by the offset in
     * configure; all six share one renderer.
     */
    private inner class ReminderRowModel : RowModel {
        private val COLUMN_NAME_REMINDER = "Reminder"
        private val COLUMN_NAME_REMINDER_WITH_SUBS = "Reminder (inc. subs)"
        private val COLUMN_NAME_DIFF = "Diff"
        private val COLUMN_NAME_ACTUAL = "Actual"
        private val COLUMN_NAME_ACTUAL_WITH_SUBS = "Actual (inc. subs)"
        private val COLUMN_NAME_DIFF_WITH_SUBS = "Diff (inc. subs)"

        private val columnDescriptors: MutableList<TableColumnDescriptor>

        init {
            this.columnDescriptors = ArrayList()
            val renderer = MyRenderer()
            addColumn(COLUMN_NAME_REMINDER, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_ACTUAL, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_DIFF, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_REMINDER_WITH_SUBS, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_ACTUAL_WITH_SUBS, Double::class.javaPrimitiveType!!, renderer)
            addColumn(COLUMN_NAME_DIFF_WITH_SUBS, Double::class.javaPrimitiveType!!, renderer)
        }

        /**
         * The column name serves as both the descriptor's identifier and its label.
         */
        private fun addColumn(columnName: String, columnClass: Class<*>, columnCellRenderer: TableCellRenderer?) {
            val builder = TableColumnDescriptor.Builder(columnName, columnName)
            builder.columnClass(columnClass)
            if (columnCellRenderer != null)
                builder.cellRenderer(columnCellRenderer)
            columnDescriptors.add(builder.build())
        }

        override fun getColumnName(column: Int): String {
            return columnDescriptors[column].columnLabel
        }

        override fun getColumnCount(): Int {
            return columnDescriptors.size
        }

        override fun getColumnClass(columnIndex: Int): Class<*> {
            return columnDescriptors[columnIndex].columnClass
        }

        /**
         * Indices follow the addColumn order: 0–2 cover the category alone and 3–5 include
         * subcategories. For example, column 4 returns the transaction sum including sub-accounts.
         */
        override fun getValueFor(node: Any, column: Int): Any {
            val reminderReviewTreeNode = node as ReminderReviewTreeNode
            when (column) {
                0 -> return reminderReviewTreeNode.getReminderSumInBaseCurrency()
                1 -> return reminderReviewTreeNode.getTxnSumInBaseCurrency()
                2 -> return reminderReviewTreeNode.getDiffInBaseCurrency()
                3 -> return reminderReviewTreeNode.getReminderSumWithSubAccountsInBaseCurrency()
                4 -> return reminderReviewTreeNode.getTxnSumWithSubAccountsInBaseCurrency()
                5 -> return reminderReviewTreeNode.getDiffWithSubAccountsInBaseCurrency()
                else -> assert(false)
            }
            return ""
        }

        override fun isCellEditable(node: Any, column: Int): Boolean {
            return false
        }

        override fun setValueFor(node: Any, column: Int, value: Any) {

        }

        /**
         * Outline puts its tree column at index 0, so descriptor i goes to table column i + 1. It
         * must run after every setModel, as refresh() does.
         */
        fun configure(treeTable: Outline) {
            for (columnIndex in columnDescriptors.indices) {
                val columnDescriptor = columnDescriptors[columnIndex]
                val tableColumn = treeTable.getColumnModel().getColumn(columnIndex + 1)
                val cellRenderer = columnDescriptor.cellRenderer
                if (cellRenderer != null)
                    tableColumn.setCellRenderer(cellRenderer)
                val cellEditor = columnDescriptor.cellEditor
                if (cellEditor != null)
                    tableColumn.setCellEditor(cellEditor)
            }
        }

        /**
         * Formats each value in the tree's base currency and tints only the Diff columns.
         */
        private inner class MyRenderer : DefaultTableCellRenderer() {

            override fun getTableCellRendererComponent(table: JTable, value: Any, isSelected: Boolean,
                                                       hasFocus: Boolean, row: Int, column: Int): Component {
                val label = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column) as JLabel
                val amountInBaseCurrencyAsDouble = value as Double
                val formattedAmount = getFormattedAmount(amountInBaseCurrencyAsDouble)
                label.text = formattedAmount
                label.horizontalAlignment = SwingConstants.RIGHT
                // column is the table index, and subtracting one maps it back to a descriptor,
                // mirroring configure.
                val columnName = getColumnName(column - 1)
                // The selection colour takes precedence. Otherwise Diff columns are green when
                // negative, red when positive and white at zero, so -25.0 shows green and 40.0
                // shows red; all other columns are white.
                if (isSelected)
                    label.background = table.getSelectionBackground()
                else if ((columnName == COLUMN_NAME_DIFF
                                || columnName == COLUMN_NAME_DIFF_WITH_SUBS))
                    if (amountInBaseCurrencyAsDouble < 0)
                        label.background = Colors.GREEN_FOR_INCOME
                    else if (amountInBaseCurrencyAsDouble > 0)
                        label.background = Colors.RED_FOR_EXPENSE
                    else
                        label.background = Color.WHITE
                else
                    label.background = Color.WHITE
                return label
            }

            /**
             * The currency comes from reminderReviewTreeNodes, as set by its last reset.
             */
            private fun getFormattedAmount(amountInBaseCurrencyAsDouble: Double): String {
                val baseCurrency = reminderReviewTreeNodes.getBaseCurrency()
                return AmountFormatter.getFormattedAmount(amountInBaseCurrencyAsDouble, baseCurrency)
            }
        }
    }

    companion object {

        /**
         * Root-account parameter that applyMementoFromCurrentAccountBook reads and savePreferences
         * writes; changing it means settings stored under the old key are no longer found.
         */
        private val MEMENTO_KEY = "com.pelnovia.apps.md.view.gui.com.pelnovia.apps.md.view.gui.moneyforesight.moneyforesight.reminderreviewchart.memento"
        private val CARD_WITH_CHART = "Card with selected categories chart"
        private val CARD_WITH_PROMPT = "Card with prompt to select categories"
        /**
         * Indices returned by JOptionPane.showOptionDialog for the matching entries of
         * PROMPT_USER_TO_APPLY_OPTIONS; index 2 (Cancel) has no constant and is handled by doing
         * nothing.
         */
        private val PROMPT_TO_APPLY_SUGGESTIONS_OPTION__APPLY = 0
        private val PROMPT_TO_APPLY_SUGGESTIONS_OPTION__CLOSE_WITHOUT_APPLYING = 1
        private val PROMPT_USER_TO_APPLY_OPTIONS = arrayOf("Apply", "Close without applying", "Cancel")
        /**
         * Shared by both charts.
         */
        private val chartPreferredSize = Dimension(500, 400)
        private val chartMinimumSize = Dimension(100, 100)
    }
}
