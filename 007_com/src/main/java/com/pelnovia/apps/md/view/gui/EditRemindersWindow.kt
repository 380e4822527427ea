/*
 * Shows a non-modal dialog with a month calendar beside a list of reminders and a column of
 * buttons. Its companion object holds helpers to add, edit, delete, duplicate and announce
 * reminders; each helper picks a window by reminder type: loan transaction, other transaction, or
 * note. Button clicks and list double-clicks reach private wrappers, which call those helpers. The
 * init block registers the calendar as a listener on the book's reminder set, and goneAway removes
 * it and calls the list model's goneAway. Deletions, and duplicates that are not edited, reach the
 * book through the undo manager as UndoableChange objects, while addActions offers the same
 * helpers as popup-menu items.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.DateReminderPair
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.UndoableChange
import com.zaltaria.util.DateUtil
import com.zaltaria.util.removingSuffixContaining
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.apps.md.view.gui.print.MDPrintable
import com.pelnovia.apps.md.view.gui.print.MDPrinter
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.ResizingTextArea
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Frame
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Calendar
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder
import kotlin.jvm.JvmStatic

/**
 * Implements ActionListener so one method handles all of its own buttons, and MDPrintable so
 * MDPrinter can print it through printPage, isLandscape and usesWholePage.
 */
class EditRemindersWindow(parent: Frame?, book: AccountBook, mdGUI: PelnoviaGUI) : SecondaryDialog(mdGUI, parent, mdGUI.strings.edit_reminders_win_title, false), ActionListener, MDPrintable {
    private val book: AccountBook
    private val calendar: MonthView
    private val reminderList: JList<Reminder>
    private val doneButton: JButton
    private val printButton: JButton
    private val addBasicReminderButton: JButton
    private val addTxnReminderButton: JButton
    private val delReminderButton: JButton
    private val editReminderButton: JButton
    private val reminderListModel: ReminderListModel
    /**
     * Guards against re-entry: a second edit request while one is still in progress only beeps. If
     * the editor window blocks inside setVisible, the flag stays set until that window returns.
     */
    private var editing: Boolean = false

    /**
     * Balances the registrations made in init, so the reminder set stops notifying this closed
     * window's calendar.
     */
    override fun goneAway() {
        reminderListModel.goneAway()
        book.getReminders().removeReminderListener(calendar)
    }

    override fun isLandscape(): Boolean {
        return true
    }

    override fun usesWholePage(): Boolean {
        return false
    }

    /**
     * Wraps the companion editReminder with the re-entry guard, editing only the single selected
     * value even when several rows are selected.
     */
    private fun editReminder() {
        if (this.editing) {
            mdGUI!!.beep()
            return
        }
        this.editing = true
        try {
            val r = reminderList.getSelectedValue()
            // The companion returns true only when nothing was selected, after it has already
            // beeped, so the repaint is skipped in that case. The finally block clears the flag
            // even if opening the editor throws.
            if (editReminder(this, mdGUI, r)) return
            reminderList.repaint()
        } finally {
            this.editing = false
        }
    }

    /**
     * Passes every selected reminder. An empty selection makes the companion return at once
     * without asking anything.
     */
    private fun delReminder() {
        delReminder(mdGUI, reminderList.getSelectedValuesList())
    }

    override fun getTitle(): String {
        return mdGUI!!.getStr("cal")
    }

    /**
     * The double page size is truncated to whole units, so 612.9 by 792.4 becomes 612 by 792.
     * pageNum and resolution are ignored, so each call draws the same calendar.
     */
    override fun printPage(g: Graphics2D?, pageNum: Int, width: Double, height: Double, resolution: Int): Boolean {
        calendar.printCalendar(g, Dimension(width.toInt(), height.toInt()))
        return false // no more pages
    }

    override fun getSettingsKey(): String {
        return "calendar"
    }

    /**
     * MDPrinter calls back into printPage, getTitle and the layout flags above, with this window's
     * frame as the parent.
     */
    private fun printCalendar() {
        val printer: MDPrinter = MDPrinter.createPrinter(mdGUI)
        printer.print(this, AwtUtil.getFrame(this))
    }

    /*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
    override fun actionPerformed(evt: ActionEvent) {
        // Sources are compared by reference. The add-basic branch passes this window's book's
        // reminder set, whereas addTxnReminder looks up the GUI's current book on its own.
        if (evt.getSource() === doneButton) {
            goAway()
        } else if (evt.getSource() === printButton) {
            printCalendar()
        } else if (evt.getSource() === addBasicReminderButton) {
            addBasicReminder(mdGUI, AwtUtil.getFrame(this), book.getReminders())
        } else if (evt.getSource() === addTxnReminderButton) {
            addTxnReminder(mdGUI, AwtUtil.getFrame(this))
        } else if (evt.getSource() === delReminderButton) {
            delReminder()
        } else if (evt.getSource() === editReminderButton) {
            editReminder()
        } else if (evt.getSource() === reminderList) {
            editReminder()
        }
    }

    /**
     * The layout places the calendar on the left and the reminder list with the button column on
     * the right. All listeners are attached only after every component exists.
     */
    init {
        this.book = book
        val p: JPanel = JPanel(GridBagLayout())
        contentPane.add(p)
        setBackground(mdGUI.colors.homePageBG)
        setForeground(mdGUI.colors.homePageFG)
        calendar = MonthView(mdGUI, book)
        val liss: CalendarMouseListener = CalendarMouseListener(mdGUI, calendar, book)
        // A non-null tooltip text registers the calendar with Swing's ToolTipManager, so tooltips
        // can be shown for it.
        calendar.setToolTipText(" ")
        reminderListModel = ReminderListModel(book.getReminders())
        reminderList = JList<Reminder>(reminderListModel)

        addBasicReminderButton = JButton(mdGUI.strings.r_add_basic)
        addTxnReminderButton = JButton(mdGUI.strings.r_add_txn)
        delReminderButton = JButton(mdGUI.strings.r_remove)
        editReminderButton = JButton(mdGUI.strings.r_edit)
        doneButton = JButton(mdGUI.strings.done)
        printButton = JButton(mdGUI.strings.print_cal)

        // Post-increment gives each button the next row, 0 through 7. The blank labels in rows 2
        // and 5 act as vertical spacers between the groups.
        var currentY: Int = 0

        val buttonPanel: JPanel = JPanel(GridBagLayout())
        buttonPanel.setBorder(EmptyBorder(0, 10, 10, 10))
        buttonPanel.add(addBasicReminderButton, GridC.getc(0, currentY++).fillboth())
        buttonPanel.add(addTxnReminderButton, GridC.getc(0, currentY++).fillboth())
        buttonPanel.add(JLabel(" "), GridC.getc(0, currentY++))
        buttonPanel.add(editReminderButton, GridC.getc(0, currentY++).fillx())
        buttonPanel.add(delReminderButton, GridC.getc(0, currentY++).fillx())
        buttonPanel.add(JLabel(" "), GridC.getc(0, currentY++))
        buttonPanel.add(printButton, GridC.getc(0, currentY++).fillx())
        buttonPanel.add(doneButton, GridC.getc(0, currentY++).fillx())

        val p2: JPanel = JPanel(GridBagLayout())

        val cp: JPanel = JPanel(BorderLayout())
        cp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0))
        cp.add(calendar)
        val rlist: JScrollPane = JScrollPane(reminderList)

        val rlistPanel: JPanel = JPanel(GridBagLayout())
        rlistPanel.add(rlist, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth())
        rlistPanel.setBorder(EmptyBorder(10, 10, 10, 10))

        // Only the calendar cell gets weights of 1.0 here, so it takes the extra space when the
        // window grows. rowspan(10) lets it stand beside both the list row and the button row in
        // column 1.
        p2.add(cp, GridC.getc(0, 0).wxy(1.0f, 1.0f).rowspan(10).fillboth())
        p2.add(rlistPanel, GridC.getc(1, 0).fillboth())
        p2.add(buttonPanel, GridC.getc(1, 1).fillboth())

        getContentPane().add(p2, BorderLayout.CENTER)

        doneButton.addActionListener(this)
        addBasicReminderButton.addActionListener(this)
        addTxnReminderButton.addActionListener(this)
        delReminderButton.addActionListener(this)
        editReminderButton.addActionListener(this)
        printButton.addActionListener(this)
        // Single clicks only change the selection. A double click opens the editor for the
        // selected reminder through the same guarded path as the Edit button.
        reminderList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.getClickCount() == 2) {
                    editReminder()
                }
            }
        })

        // Must stay paired with removeReminderListener in goneAway, or the calendar stays attached
        // to the set after the window closes.
        book.getReminders().addReminderListener(calendar)

        setEscapeKeyCancels(true)
        // With this setting Swing does not hide or dispose the dialog itself when the close box is
        // used. The Escape-key cancel above is configured through SecondaryDialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
        this.enableEvents(AWTEvent.COMPONENT_EVENT_MASK or AWTEvent.KEY_EVENT_MASK or AWTEvent.WINDOW_EVENT_MASK or AWTEvent.ACTION_EVENT_MASK)
        // The keys name where size and location are remembered. 700 by 500 is passed as the
        // default size.
        setRememberSizeLocationKeys("gui.reminder_win_size", "gui.reminder_win_loc", Dimension(700, 500))
    }

    companion object {
        /**
         * Always adds Edit, Remove and Duplicate. A separator and a "record next occurrence" item
         * follow only when the reminder has an upcoming occurrence.
         */
        fun addActions(menu: JPopupMenu, reminder: Reminder, context: MDActionContext, mdGUI: PelnoviaGUI) {
            val strings: MDStrings = mdGUI.getStrings()
            menu.add(
                MDAction.make(strings.r_edit).callback {
                    // The frame lookup is forced non-null, so this throws if the context component
                    // has no enclosing frame.
                    val frame: Frame = AwtUtil.getFrame(context.getComponent())!!
                    editReminder(frame, mdGUI, reminder)
                } as Action?
            )
            menu.add(MDAction.make(strings.r_remove).callback {
                delReminder(
                    mdGUI,
                    mutableListOf<Reminder>(reminder)
                )
            } as Action?)
            // Passing true makes the duplicate open in an editor instead of being recorded through
            // the undo manager.
            menu.add(MDAction.make(strings.make_duplicate).callback {
                duplicateReminder(
                    context.getComponent(),
                    mdGUI,
                    reminder,
                    true
                )
            } as Action?)

            // The search starts from today's stripped date adjusted by DateUtil.incrementDate. A
            // result of 0 or less means no occurrence was found, and the record item is left out.
            val nextDate: Int = reminder.getNextOccurance(
                DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 2, 0, 0)
            )
            if (nextDate > 0) {
                val p: DateReminderPair = DateReminderPair(nextDate, reminder)
                // The label shows the pair's occurrence date, while the callback below still
                // passes the raw nextDate to the notification window.
                val shownDate: Int = p.getOccurrenceDate()
                val record_next_occurrence: String = mdGUI.strings.record_next_occurrence
                // The "{date}" placeholder is replaced case-sensitively, because ignoreCase is
                // false, using the user's short date format.
                val label: String = record_next_occurrence.replace(
                    "{date}",
                    mdGUI.preferences.shortDateFormatter.format(shownDate), false
                )
                menu.addSeparator()
                menu.add(
                    MDAction.make(label).callback {
                        showNotification(
                            AwtUtil.getFrame(context.getComponent()),
                            mdGUI, reminder, nextDate, true
                        )
                    } as Action?
                )
            }
        }

        /**
         * Builds a blank note reminder dated today with the clock set to 12:00; only hour and
         * minute are set on the Calendar. The reminder is handed with the set to
         * BasicReminderInfoWindow, and nothing here adds it to the set.
         */
        fun addBasicReminder(mdGui: PelnoviaGUI?, parent: Frame?, set: ReminderSet) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 12)
            cal.set(Calendar.MINUTE, 0)
            val accountBook: AccountBook = set.getAccountBook()

            val newReminder: Reminder = Legacy.makeBasicReminder(
                accountBook,
                -1,
                "",
                DateUtil.convertCalToInt(cal),
                0,
                -1,
                null,
                0,
                null,
                0,
                false, ""
            )

            val riw: BasicReminderInfoWindow = BasicReminderInfoWindow(mdGui, newReminder, set, parent)
            riw.setVisible(true)
        }

        /**
         * Returns quietly when no book is open. The first viewable account is forced non-null, so
         * a book without one throws. An empty ParentTxn on that account gives the new transaction
         * reminder something to edit.
         */
        fun addTxnReminder(mdGUI: PelnoviaGUI, parent: Frame?) {
            val book: AccountBook? = mdGUI.getCurrentBook()
            if (null == book) return
            val account: Account =
                AccountUtil.firstMatchForSearch(book.getRootAccount(), AcctFilter.VIEWABLE_ACCOUNTS_FILTER)!!
            val txn: ParentTxn = ParentTxn.makeParentTxn(book, 0, 0, 0, "", account, "", "", -1)

            val newReminder: Reminder = Legacy.makeTransactionReminder(
                mdGUI.getCurrentBook()!!,
                -1,
                "",
                DateUtil.getStrippedDateInt(),
                0,
                -1,
                null,
                0,
                null,
                0,
                false, txn
            )

            val riw: TxnReminderInfoWindow = TxnReminderInfoWindow(mdGUI, parent, newReminder, book)
            riw.setVisible(true)
        }

        @JvmStatic
        fun editReminder(source: Window?, mdGUI: PelnoviaGUI, r: Reminder?): Boolean {
            if (r == null) {
                System.err.println("No reminder selected")
                mdGUI.beep()
                return true
            }

            val book: AccountBook? = mdGUI.getCurrentBook()
            // The editors get the current book's reminder set, not r.getBook(). The current book
            // is forced non-null here.
            val set: ReminderSet = mdGUI.getCurrentBook()!!.getReminders()
            if (r.getReminderType() === Reminder.Type.TRANSACTION) {
                if (r.isLoanReminder()) {
                    val frame: Frame? = AwtUtil.getFrame(source)
                    // For loan reminders, split 0's account is taken as the loan account and
                    // handed to the loan editor.
                    val split: SplitTxn = r.getTransaction().getSplit(0)!!
                    val lwin: LoanTxnReminderInfoWindow = LoanTxnReminderInfoWindow(
                        mdGUI,
                        frame,
                        r,
                        book,
                        split.getAccount()
                    )
                    lwin.setVisible(true)
                } else {
                    val win: TxnReminderInfoWindow =
                        TxnReminderInfoWindow(mdGUI, AwtUtil.getFrame(source), r, set.getAccountBook())
                    win.setVisible(true)
                }
            } else if (r.getReminderType() === Reminder.Type.NOTE) {
                val bwin: BasicReminderInfoWindow =
                    BasicReminderInfoWindow(mdGUI, r, set, AwtUtil.getFrame(source))
                bwin.setVisible(true)
            } else {
                System.err.println("Unknown reminder class: " + r.javaClass)
                mdGUI.beep()
            }
            return false
        }

        /**
         * Asks for confirmation and then deletes the given reminders as one undoable change
         */
        fun delReminder(mdGUI: PelnoviaGUI, remindersToDelete: MutableList<Reminder>) {
            val message: StringBuilder = StringBuilder()
            // Returns before building any prompt, so an empty list never shows a question.
            if (remindersToDelete.isEmpty()) {
                return
            }
            // One reminder gets the singular question plus its indented description. Several get
            // the plural text with the count substituted, so three reminders replace
            // "{num_reminders}" with "3".
            val singleSelection: Boolean = remindersToDelete.size == 1
            if (singleSelection) {
                message.append(mdGUI.strings().del_reminder_ques)
            } else {
                val del_reminders_q: String = mdGUI.strings().del_reminders_q
                message.append(
                    del_reminders_q.replace(
                        "{num_reminders}", remindersToDelete.size.toString() + "", false
                    )
                )
            }
            message.append(ResizingTextArea.NEWLINE)
            message.append(ResizingTextArea.NEWLINE)
            if (singleSelection) {
                message.append("     ")
                message.append(remindersToDelete.get(0).description)
                message.append(ResizingTextArea.NEWLINE)
                message.append(ResizingTextArea.NEWLINE)
            }

            if (mdGUI.askQuestion(message.toString())) {
                val change: UndoableChange = UndoableChange()
                for (r: Reminder in remindersToDelete) {
                    // For loan reminders, the loan account's reminder flag is cleared inside the
                    // same change, so one undo restores both the account flag and the reminder.
                    if (r.getReminderType() === Reminder.Type.TRANSACTION && r.isLoanReminder()) {
                        val split: SplitTxn = r.getTransaction().getSplit(0)!!
                        val lac = split.getAccount()
                        change.beginModification(lac)
                        lac.setReminder(false)
                        change.finishModification(lac)
                    }
                    change.finishDeletion(r)
                }

                val undoManager: MDUndoManager? = mdGUI.getUndoManager()
                undoManager!!.recordChange(change)
            }
        }

        /**
         * Duplicates the reminder under a unique description, then either opens it for editing or records it
         */
        fun duplicateReminder(parent: Component?, mdGUI: PelnoviaGUI, r: Reminder, editToo: Boolean) {
            // The unique title is searched in r's own book's reminders before the copy is made, so
            // the copy itself never collides with the search.
            val newTitle: String = getUniqueDescription(r.getDescription(), r.getBook().getReminders())
            val newRem: Reminder = r.duplicateAsNew()
            newRem.setDescription(newTitle)
            if (editToo) {
                val frame: Frame = AwtUtil.getFrame(parent)!!
                editReminder(frame, mdGUI, newRem)
            } else {
                val undoManager: MDUndoManager? = mdGUI.getUndoManager()
                // When not editing, the copy is recorded straight away as a modification in a new
                // UndoableChange.
                undoManager!!.recordChange(UndoableChange().finishModification(newRem))
            }
        }

        /**
         * Trims the name, then passes it to removingSuffixContaining with the digit, dot and slash
         * characters to get the base name. While any reminder's description matches the candidate,
         * ignoring case, it tries "base 2", "base 3" and so on. For example, with "Rent" and "Rent
         * 2" already present, the result is "Rent 3". An unused base name is returned unchanged.
         */
        private fun getUniqueDescription(reminderName: String, reminderSet: ReminderSet): String {
            val baseName: String = reminderName.trim().removingSuffixContaining("0123456789./")
            var countedName: String = baseName
            var nextCounter: Int = 2
            while (reminderSet.getAllReminders().stream()
                    .filter { r -> r.getDescription().equals(countedName, ignoreCase = true) }
                    .count() > 0) {
                countedName = baseName + " " + nextCounter
                nextCounter++
            }
            return countedName
        }

        @JvmStatic
        fun showNotification(
            parent: Frame?,
            mdGUI: PelnoviaGUI?, r: Reminder, nextOccurrence: Int, isRecordable: Boolean
        ) {
            // Uses the reminder's own book rather than the current one. The dispatch mirrors
            // editReminder, and a reminder of any other type opens no window.
            val book = r.getBook()
            if (r.getReminderType() === Reminder.Type.TRANSACTION) {
                if (r.isLoanReminder()) {
                    LoanTxnReminderNotificationWindow(
                        mdGUI,
                        parent,
                        book,
                        r,
                        nextOccurrence,
                        isRecordable
                    ).setVisible(true)
                } else {
                    TxnReminderNotificationWindow(mdGUI, parent, book, r, nextOccurrence, isRecordable).setVisible(
                        true
                    )
                }
            } else if (r.getReminderType() === Reminder.Type.NOTE) {
                BasicReminderNotificationWindow(
                    mdGUI,
                    book,
                    r,
                    nextOccurrence,
                    isRecordable,
                    parent
                ).setVisible(true)
            }
        }
    }
}
