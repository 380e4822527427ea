/*
 * Shows a book's reminders as a month calendar beside a selectable list, with add and delete
 * buttons under the list and a calendar print action. ReminderPanelLayout splits the width between
 * the two, and each list row is drawn by ReminderCellRenderer from a title and a schedule summary
 * built by getListTitle and getScheduleDescription. The calendar listens to the shared ReminderSet
 * only between activate and goneAway, so those calls must stay paired. searchUpdated passes the
 * search text to the list model and then reselects whichever previously selected reminders it
 * still holds.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.util.DateUtil
import com.zaltaria.util.unellipsify
import com.pelnovia.apps.md.controller.ActionContextType
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.print.MDPrintable
import com.pelnovia.apps.md.view.gui.print.MDPrinter
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.leftSubrect
import com.pelnovia.awt.rightSubrect
import com.pelnovia.util.UiUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.LayoutManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min

/**
 * The reminders detail panel, displayed in the main book window
 */
class RemindersDetailPanel(mdGUI: PelnoviaGUI, mainPanel: AccountPanel) : TitledDetailPanel(mdGUI, mainPanel), MDPrintable {
    private val strings: MDStrings = mdGUI.strings
    private val book: AccountBook = mainPanel.book
    /**
     * The same ReminderSet feeds the list model, the add-basic dialog and the calendar's listener
     * registration.
     */
    private val reminderSet: ReminderSet = book.reminders

    private val calendar: MonthView = MonthView(mdGUI, book)
    /**
     * searchUpdated changes this model's search string and uses its indexOf to map reminders back
     * to row indexes.
     */
    private val listModel = ReminderListModel(reminderSet)
    private val reminderList: JList<Reminder> = JList(listModel)
    private val mainDetailView = JPanel(ReminderPanelLayout())
    private val reminderListPanel = JPanel(BorderLayout())
    private val reminderScrollPane = JScrollPane(reminderList,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)

    /**
     * The plus button does not add anything itself; it opens a small menu offering the basic and
     * transaction reminder actions.
     */
    private val addAction = MDAction.make()
        .iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png")
        .callback { showAddMenu() }

    private val delAction = MDAction.make()
        .iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png")
        .callback { delSelectedItem() }

    private val addButton = PelnoviaLAF.makePlainButton(addAction)
    private var printCalendarAction: MDAction = MDAction.make(strings.print_cal).callback { printCalendar() }
    private var addBasicReminderAction: MDAction = MDAction.make(strings.r_add_basic).callback { addBasicReminder() }
    private var addTxnReminderAction: MDAction = MDAction.make(strings.r_add_txn).callback { addTxnReminder() }

    /**
     * Pixel bounds for the list column; ReminderPanelLayout clamps one third of the panel width
     * between these two values.
     */
    private val minReminderListWidth = 180.0
    private val maxReminderListWidth = 300.0

    init {
        // Only the constructor's side effects are wanted here; the listener object is not kept in
        // a field.
        CalendarMouseListener(mdGUI, calendar, book)
        this.calendar.toolTipText = "  " // registers the calendar with the tooltip manager

        val buttonPanel = JPanel(GridBagLayout())
        buttonPanel.isOpaque = false
        buttonPanel.add(this.addButton, GridC.getc(0, 0).fillboth().insets(2,0,2,0))
        buttonPanel.add(PelnoviaLAF.makePlainButton(delAction), GridC.getc(1, 0).fillboth().insets(2,6,2,0))
        // The strut is the only cell with horizontal weight, so it soaks up the spare width and
        // keeps both buttons at the left edge.
        buttonPanel.add(Box.createHorizontalStrut(200), GridC.getc(2, 0).wx(1.0f))
        this.reminderListPanel.add(buttonPanel, BorderLayout.SOUTH)
        this.reminderListPanel.add(this.reminderScrollPane, BorderLayout.CENTER)

        // Placement actually comes from ReminderPanelLayout, which implements only LayoutManager,
        // so these GridC constraints are never passed to it.
        this.mainDetailView.add(this.calendar, GridC.getc(0, 0).wxy(1f, 1f).fillboth())
        this.mainDetailView.add(this.reminderListPanel, GridC.getc(1, 0).wxy(0f, 1f).fillboth())
        this.reminderList.cellRenderer = ReminderCellRenderer()

        this.titleLabel.text = mdGUI.getStr("scheduled_items")

        // The print action is the only entry in the actions list, matching buildActionsMenu.
        this.setActionsList(listOf(this.printCalendarAction))

        //
        // handles double clicking on reminders and popping up the menu
        //

        this.setupReminderList(mdGUI)

        this.isFocusable = false
    }

    /** lay out the main regions of the reminder panel */
    private inner class ReminderPanelLayout : LayoutManager {
        /**
         * Components are reached through the calendar and reminderListPanel fields, so nothing
         * needs to be tracked as children are added or removed.
         */
        override fun addLayoutComponent(s: String, component: Component) {
            // do nothing
        }

        override fun removeLayoutComponent(component: Component) {
            // do nothing
        }

        /**
         * A fixed small size; the minimum is the same, so the panel can shrink down to it.
         */
        override fun preferredLayoutSize(parent: Container): Dimension {
            return Dimension(200, 50)
        }

        override fun minimumLayoutSize(parent: Container): Dimension {
            return preferredLayoutSize(parent)
        }

        override fun layoutContainer(parent: Container?) {
            if (parent == null) return

            val b = parent.bounds

            // Worked numbers: a width of 600 gives 200; 450 gives 150, raised to 180; 1200 gives
            // 400, lowered to 300.
            val listWidth = min(max(minReminderListWidth, (b.width*1.0)/3), maxReminderListWidth).toInt()

            // The calendar gets the width the list does not take, so any extra width goes to the
            // calendar once the list hits its 300 cap.
            calendar.bounds = b.leftSubrect(b.width - listWidth)
            reminderListPanel.bounds = b.rightSubrect(listWidth)
        }
    }

    /** remove the calendar as a reminder listener */
    override fun goneAway() {
        super.goneAway()
        // Without this removal the calendar would keep receiving reminder changes after the panel
        // is gone.
        this.reminderSet.removeReminderListener(calendar)
    }

    /** register the calendar as a reminder listener */
    override fun activate() {
        super.activate()
        this.reminderSet.addReminderListener(calendar)
        // Clears the search field each time the panel becomes active.
        mainPanel.resetSearchField("", true)

        // Moves keyboard focus to the calendar so it can take key input at once.
        this.calendar.getCalendarComponent().requestFocusInWindow()
    }

    override fun getName(): String? {
        // The safe call on titleLabel allows for it being unset when the name is asked for.
        return this.titleLabel?.text
    }

    override fun getURI(): String {
        return URLUtil.getPelnoviaURL("remindershome")
    }

    override fun getMainViewComponent(): JComponent {
        return this.mainDetailView
    }

    override fun buildActionsMenu(): JPopupMenu {
        val actionMenu = JPopupMenu()
        actionMenu.add(this.printCalendarAction)
        return actionMenu
    }

    override fun usesWholePage(): Boolean {
        return false
    }

    override fun getTitle(): String {
        return mdGUI.strings.cal
    }

    override fun isLandscape(): Boolean {
        return true
    }

    /**
     * Draws the whole calendar scaled to the page size in one call, whatever the pageIndex.
     */
    override fun printPage(g: Graphics2D, pageIndex: Int, width: Double, height: Double, resolution: Int): Boolean {
        this.calendar.printCalendar(g, Dimension(width.toInt(), height.toInt()))
        return false
    }

    override fun getSettingsKey(): String {
        return "calendar"
    }

    override fun updateUI() {
        super.updateUI()
        if (this.reminderList == null) return // called from the superclass constructor before fields are set
        this.reminderList.setBackground(mdGUI.colors.defaultBackground)
        // Icons are applied again so their foreground follows the new look and feel.
        this.addAction.iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png")
        this.delAction.iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png")
    }

    //
    // reminder selection and popup menu
    //

    private fun setupReminderList(mdGui: PelnoviaGUI) {
        val source = this.mainPanel.mainFrame
        // Multiple selection lets delSelectedItem act on several reminders at once.
        this.reminderList.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        this.reminderList.addMouseListener(object: MouseAdapter() {
            override fun mousePressed(mouseEvent: MouseEvent) {
                // The row under the pointer becomes the only selection before the menu opens, so
                // the context menu acts on the clicked reminder rather than an older selection.
                if (AwtUtil.isPopupTrigger(mouseEvent)) {
                    mouseEvent.consume()
                    val rem = this@RemindersDetailPanel.reminderList.model.getElementAt(this@RemindersDetailPanel.reminderList.locationToIndex(mouseEvent.point))
                    this@RemindersDetailPanel.reminderList.setSelectedValue(rem, false)
                    this@RemindersDetailPanel.showPopup(mouseEvent)
                }
            }

            override fun mouseClicked(mouseEvent: MouseEvent) {
                // A popup-trigger click is consumed so it is not also treated as a double-click
                // edit.
                if (AwtUtil.isPopupTrigger(mouseEvent)) {
                    mouseEvent.consume()
                } else if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.clickCount > 1) {
                    // A double left click edits the first selected reminder, then revalidates and
                    // repaints the panel.
                    val rem = reminderList.selectedValue ?: return
                    EditRemindersWindow.editReminder(source, mdGui, rem)
                    this@RemindersDetailPanel.refresh()
                }
            }
        })

    }

    private fun showPopup(evt: MouseEvent) {
        // The context menu is built for just one reminder, the first selected, even when several
        // are selected.
        val rem = this.reminderList.selectedValue?:return
        val context = MDActionContext(mdGUI, ActionContextType.reminders, listOf(rem), evt.source as Component)
        val popupMenu = this.mdGUI.actions.buildContextMenu(context)
        popupMenu.show(evt.source as Component, evt.x, evt.y)
    }

    /** bring up the add menu  */
    private fun showAddMenu() {
        val actionMenu = JPopupMenu()
        actionMenu.add(this.addBasicReminderAction)
        actionMenu.add(this.addTxnReminderAction)

        val xLoc = this.addButton.x
        // Aligns the menu's bottom with the button's bottom: a button at y 2 and height 24 with a
        // 50 pixel menu gives yLoc -24, so the menu extends upward.
        val yLoc = this.addButton.y + this.addButton.height - actionMenu.preferredSize.height
        actionMenu.show(this.addButton, xLoc, yLoc)
        actionMenu.requestFocus()
    }

    /** delete the selected reminder  */
    private fun delSelectedItem() {
        // Every selected reminder is passed, not just the first.
        EditRemindersWindow.delReminder(this.mdGUI, this.reminderList.selectedValuesList)
    }

    /** add a basic reminder  */
    private fun addBasicReminder() {
        EditRemindersWindow.addBasicReminder(this.mdGUI, this.mainPanel.mainFrame, this.reminderSet)
    }

    /** add a transaction reminder  */
    private fun addTxnReminder() {
        // Unlike addBasicReminder, no ReminderSet is passed here.
        EditRemindersWindow.addTxnReminder(mdGUI, this.mainPanel.mainFrame)
    }

    /** refresh components  */
    private fun refresh() {
        // Layout and repaint are routed through runOnUIThread, since Swing components should be
        // touched on that thread.
        UiUtil.runOnUIThread {
            this.validate()
            this.repaint()
        }
    }

    /** print the main part of the page  */
    private fun printCalendar() {
        val printer = MDPrinter.createPrinter(mdGUI)
        printer.print(this, mainPanel.mainFrame)
    }

    /** respond to search updates  */
    fun searchUpdated(searchString: String) {
        // The selection is captured before the model changes; afterwards each saved reminder is
        // looked up again, and those indexOf cannot find (null) are dropped. For example, if
        // reminders A and C were selected and the search hides C, only A's new row is reselected.
        val selection = this.reminderList.selectedValuesList
        this.listModel.setSearchString(searchString)
        val selectionModel = this.reminderList.selectionModel
        selectionModel.clearSelection()
        selection.map { listModel.indexOf(it) }.filterNotNull().forEach {
            index -> selectionModel.addSelectionInterval(index, index)
        }
    }

    //
    // inner class that renders the cells in the reminders list
    //

    private fun getListTitle(reminder: Reminder): String {
        var valueStr = reminder.description
        // An amount is appended only to transaction reminders whose transaction value is nonzero,
        // formatted in the account's currency with the user's decimal character.
        if (reminder.reminderType == Reminder.Type.TRANSACTION) {
            val txn = reminder.transaction
            if (txn.value != 0L) {
                valueStr += (" " + reminder.transaction.account.currencyType.formatFancy(txn.value,
                        this.mdGUI.preferences.decimalChar))
            }
        }
        return valueStr
    }

    private fun getScheduleDescription(reminder: Reminder): String {
        var s = ""

        // next occurrence
        val sdf = this.mdGUI.preferences.shortDateFormatter
        // The search for the next occurrence starts after the latest of today, the initial date
        // and the acknowledged date, so dates already acknowledged are not shown again.
        val maxDate = max(max(DateUtil.getStrippedDateInt(), reminder.initialDateInt), reminder.dateAcknowledgedInt)
        val dateStart = DateUtil.incrementDate(maxDate, 1, 0, 0)
        val nextDate = reminder.getNextOccurrences(dateStart).firstOrNull()
        if (nextDate == null) {
            s += strings.no_more_dates
        } else {
            // A deferred transaction's own date replaces the scheduled date and is marked with an
            // asterisk.
            val deferredTxn = reminder.getDeferredTxnInfo(nextDate)
            val oneOffTxnDate = if (deferredTxn != null) deferredTxn.dateInt else null
            val dateToShow = oneOffTxnDate ?: nextDate
            val dateStr = sdf.format(dateToShow) + (if (oneOffTxnDate != null) "*" else "")
            // Only a date earlier than today counts as overdue; today itself shows as upcoming.
            if (dateToShow < DateUtil.getStrippedDateInt()) {
                s += strings.overdue + ": $dateStr"
            } else {
                s += strings.upcoming + ": $dateStr"
            }
        }

        // repeating annually
        if (reminder.repeatYearly) {
            s += ", " + strings.r_annually
        }

        // repeating monthly
        val repeatingDaysCount = reminder.repeatMonthly?.count { it > 0 }?:0
        if (repeatingDaysCount >  0) {
            // Modifiers outside 0 to 4 add no monthly text at all.
            when (reminder.repeatMonthlyModifier) {
                0 -> s += ", " + strings.r_monthly
                1 -> s += ", " + strings.r_monthly + " (" +strings.r_m_every_other   + ")"
                2 -> s += ", " + strings.r_monthly + " (" +strings.r_m_every_third   + ")"
                3 -> s += ", " + strings.r_monthly + " (" +strings.r_m_every_fourth  + ")"
                4 -> s += ", " + strings.r_monthly + " (" +strings.r_m_every_sixth   + ")"
            }
        }

        // e.g. 3rd Sunday of every month
        val repeatingWeekDaysCount = reminder.repeatWeeklyDays?.count { it > 0 }?:0
        if (repeatingWeekDaysCount > 0) {
            // Modifiers 0 to 6 map to plain weekly, first to fifth and last; unellipsify is
            // applied to those labels, and any other value adds nothing.
            when (reminder.repeatWeeklyModifier) {
                0 -> s += ", " + strings.r_weekly
                1 -> s += ", " + strings.r_weekly + " (" +strings.r_w_first.unellipsify + ")"
                2 -> s += ", " + strings.r_weekly + " (" +strings.r_w_second.unellipsify + ")"
                3 -> s += ", " + strings.r_weekly + " (" +strings.r_w_third.unellipsify + ")"
                4 -> s += ", " + strings.r_weekly + " (" +strings.r_w_fourth.unellipsify + ")"
                5 -> s += ", " + strings.r_weekly + " (" +strings.r_w_fifth.unellipsify + ")"
                6 -> s += ", " + strings.r_weekly + " (" +strings.r_w_last.unellipsify + ")"
            }
        }

        // repeating daily
        if (reminder.repeatDaily > 0) {
            s += ", " + strings.r_daily
            // The interval is spelled out only when it is greater than one; a value of 1 shows
            // just the daily label.
            if (reminder.repeatDaily > 1) {
                s += " (" + reminder.repeatDaily + " " + strings.r_e_2 + ")"
            }
        }

        // Strips a leading separator and lowercases the whole summary, localized labels included.
        return s.removePrefix(", ").lowercase()
    }

    // renders each reminder with its title and schedule description
    private inner class ReminderCellRenderer : JPanel(GridBagLayout()), ListCellRenderer<Reminder> {
        /**
         * A single renderer component is reused for every row, so each field must be set on every
         * call.
         */
        val label = JLabel("--")
        val scheduleLabel = JLabel("")

        val colors = mdGUI.colors

        init {
            this.add(this.label, GridC.getc(0, 0).wx(1f).fillboth())
            this.add(this.scheduleLabel, GridC.getc(0, 1).wx(1f).fillboth().leftInset(10))
            this.border = BorderFactory.createEmptyBorder(4, 6, 4, 4)
        }

        override fun getListCellRendererComponent(list: JList<out Reminder>, reminder: Reminder, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            this.isOpaque = true
            // Background and both foregrounds are reset on each call because the reused component
            // keeps the previous row's values.
            this.background = if (isSelected) colors.sidebarSelectedBG else colors.listBackground

            val labelStr = getListTitle(reminder)
            val scheduleStr = getScheduleDescription(reminder)

            this.label.isEnabled = isEnabled
            this.label.text = labelStr
            this.label.foreground = if (isSelected) colors.sidebarSelectedFG else colors.defaultTextForeground

            this.scheduleLabel.text = scheduleStr
            this.scheduleLabel.foreground = if (isSelected) colors.sidebarSelectedFG else colors.secondaryTextFG
            this.scheduleLabel.font = mdGUI.fonts.mini

            this.isEnabled = isEnabled

            // set tooltip string - contains html
            this.toolTipText = (("<html><b>$labelStr</b><br/>$scheduleStr</html>").trim())

            // Validation makes the GridBagLayout size the labels for their new text before the row
            // is painted.
            this.validate()

            return this
        }
    }
}
