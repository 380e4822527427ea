/*
 * Keeps a sorted, filtered copy of a ReminderSet's reminders for a Swing list, and rebuilds it
 * whenever the search string or the set changes. Every change path ends in searchWasUpdated. It
 * clears currentReminders and refills it with reminders whose description contains the search
 * text, ignoring case, or whose transaction matches a GenericTxnSearch. It then sorts them by
 * description and fires a contents-changed event. The model registers itself as a listener when it
 * is built and stays registered until goneAway is called.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.GenericTxnSearch
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderListener
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.util.CustomDateFormat

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

import javax.swing.AbstractListModel

/**
 * List model of the reminders that match the current search string.
 */
class ReminderListModel(private val reminderSet: ReminderSet) : AbstractListModel<Reminder>(), ReminderListener {
    private val book = reminderSet.accountBook
    private val currentReminders = ArrayList<Reminder>()
    var searchString = ""
        set(value) {
            field = value
            searchWasUpdated()
        }

    init {
        // The list is filled before the model registers as a listener, so the first getSize
        // already reflects the set.
        searchWasUpdated()
        reminderSet.addReminderListener(this)
    }

    private fun searchWasUpdated() {
        val s = searchString
        currentReminders.clear()
        val txnSearch = GenericTxnSearch(GenericTxnSearch.Field.ANY, s, true, CustomDateFormat.dateFormatFromSystem()!!)
        reminderSet.allReminders
            .filter {
                // A blank or whitespace-only search string keeps every reminder.
                if (searchString.isBlank()) true
                else if (it.description.contains(s, true)) true
                else if (it.reminderType == Reminder.Type.TRANSACTION && txnSearch.matches(it.transaction as Txn)) true
                else false
            }
            .sortedWith(comparator)
            .forEach { currentReminders.add(it) }
        fireContentsChanged(this, 0, currentReminders.size - 1)
    }

    override fun getSize(): Int {
        return currentReminders.size
    }

    /**
     * Call this when the model is discarded, or the set keeps notifying it.
     */
    fun goneAway() {
        reminderSet.removeReminderListener(this)
    }

    fun recordDeletedReminder(r: Reminder?) {
        book.reminders.removeReminder(r)
    }


    @Synchronized
    override fun reminderRemoved(r: Reminder) {
        searchWasUpdated()
    }

    @Synchronized
    override fun reminderAdded(r: Reminder) {
        insertReminder(r);
    }

    /**
     * An edit triggers a full rebuild because a changed description can move the reminder or hide
     * it.
     */
    override fun reminderModified(r: Reminder) {
        searchWasUpdated()
    }

    private fun insertReminder(r: Reminder) {
        // A new reminder triggers a refresh when its description is blank or contains the
        // search string, ignoring case, or when it is a transaction reminder.
        if (r.description.isBlank() || r.description.contains(searchString, true) ||
            r.reminderType == Reminder.Type.TRANSACTION) searchWasUpdated()
    }

    fun getRowCount(): Int {
        return currentReminders.size
    }

    override fun getElementAt(txnNum: Int): Reminder {
        return currentReminders[txnNum]
    }

    /**
     * Returns null for a null reminder and -1 for one that is not in the filtered list.
     */
    fun indexOf(reminder: Reminder?): Int? {
        if (reminder == null) {
            return null
        }
        return currentReminders.indexOf(reminder)
    }

    companion object {

        /**
         * Orders by description ignoring case, so "apple" sorts before "Banana", which a plain
         * compareTo would place after it.
         */
        val comparator = Comparator<Reminder> { r1, r2 ->
            r1.description.compareTo(r2.description, true)
        }

        fun sortReminders(reminders: ArrayList<Reminder>) {
            Collections.sort(reminders, comparator)
        }
    }
}
