/*
 * Reads and updates the reminder items of an AccountBook and turns due reminders into real
 * transactions. addReminder and removeReminder log changes into the book while holding a lock on
 * it. autoCommitReminders runs checkAutoCommits on every reminder; it finds past-due, upcoming and
 * deferred occurrences and hands each to autoCommitReminder, which builds and saves a new
 * transaction. Registered listeners hear about added, modified and removed reminders, and a
 * modification can also start the auto-commit check. The query methods filter reminders by
 * occursOnDate, acknowledgement and past-due dates.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.util.DateUtil
import java.util.Calendar
import java.util.Date

class ReminderSet(val accountBook: AccountBook) {
    private val listeners = mutableListOf<ReminderListener>()

    /**
     * A null reminder is ignored. A non-null one must also be a PelnoviaSyncableItem, or the cast
     * throws ClassCastException.
     */
    fun addReminder(r: Reminder?) {
        if (r != null)
            synchronized(this.accountBook) {
                this.accountBook.logModifiedItem(r as PelnoviaSyncableItem)
            }
    }

    /**
     * Unlike addReminder, a null argument throws NullPointerException from the !! operator.
     */
    fun removeReminder(r: Reminder?) {
        synchronized(this.accountBook) {
            this.accountBook.logRemovedItem(r!! as PelnoviaSyncableItem)
        }
    }

    /**
     * A negative auto-commit day count turns this off. Otherwise three passes commit occurrences:
     * past-due dates, the coming autoCommitRange days, and deferred entries whose date falls
     * within that range.
     */
    private fun checkAutoCommits(reminder: Reminder) {
        if (reminder.getAutoCommitDays() < 0) return  // not an autocommit reminder
        var wasModified = false
        val cal = Calendar.getInstance()
        // A past-due date is committed only when it has no deferred info. Dates that do have
        // deferred info are left to the deferred pass below.
        reminder.getPastDueDates(cal, 1000).forEach { date ->
            val dtInt = DateUtil.convertDateToInt(date)
            val pastDuePtxnInfo = reminder.getDeferredTxnInfo(dtInt)
            if (pastDuePtxnInfo == null) {
                this.autoCommitReminder(date, reminder, false)
                wasModified = true
            }
        }
        val autoCommitRange = reminder.getAutoCommitDays()
        if (autoCommitRange >= 0) {
            // The scan starts tomorrow and covers autoCommitRange days. With a range of 3 it
            // checks the next three days. An occurrence is skipped if it is already acknowledged
            // or deferred.
            DateUtil.setCalendarDate(cal, DateUtil.getStrippedDateInt())
            cal.add(Calendar.DATE, 1)
            for (i in 0 until autoCommitRange) {
                if (!reminder.hasBeenAcknowledgedInt(DateUtil.convertCalToInt(cal)) && reminder.occursOnDate(
                        cal
                    ) && reminder.getDeferredTxnInfo(
                        DateUtil.convertCalToInt(cal)
                    ) == null
                ) {
                    this.autoCommitReminder(cal.time, reminder, false)
                    wasModified = true
                }
                cal.add(Calendar.DATE, 1)
            }
        }
        // This bound is the date int incrementDate gives for today and autoCommitRange. It limits
        // which deferred entries are committed early.
        val lastCommitDate =
            DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, autoCommitRange)
        reminder.getDeferredDates().forEach { scheduledDate ->
            val deferredTxnInfo = reminder.getDeferredTxnInfo(scheduledDate)
            if (deferredTxnInfo != null) {
                // A deferred entry is compared by its own, possibly moved, date. It is committed
                // under its original scheduled date, and only if no earlier occurrence is still
                // outstanding.
                if (deferredTxnInfo.getDateInt() <= lastCommitDate && !reminder.hasEarlierOutstanding(
                        scheduledDate
                    )
                ) {
                    this.autoCommitReminder(
                        DateUtil.convertIntDateToLong(scheduledDate), reminder, false
                    )
                    wasModified = true
                }
            }
        }
        // Every commit call passes saveReminder false, so the reminder is saved once here rather
        // than once per occurrence.
        if (wasModified) {
            reminder.syncItem()
        }
    }

    fun autoCommitReminders() {
        // The book lock is held for the whole scan, so every generated transaction and reminder
        // save happens under it.
        synchronized(this.accountBook) {
            val list = allReminders
            list.forEach { r ->
                checkAutoCommits(r)
            }
        }
    }

    private fun autoCommitReminder(date: Date, txnRmdr: Reminder, saveReminder: Boolean) {
        val scheduledDate = DateUtil.convertDateToInt(date)
        val deferredTxn = txnRmdr.getDeferredTxnInfo(scheduledDate)
        // The deferred info, if any, overrides the reminder's template transaction as the source
        // to copy.
        val txn = deferredTxn ?: txnRmdr.transaction
        val ptxn = txn.duplicateAsNew()
        // The id is the reminder uuid, a dot, then the scheduled date int, for example "r1."
        // followed by that int.
        ptxn.setParameter("id", txnRmdr.uuid + "." + scheduledDate)
        ptxn.setOldTxnID(-1)
        // The posting and tax dates come from the deferred info when present, else from the
        // scheduled date.
        ptxn.setDateInt(deferredTxn?.getDateInt() ?: scheduledDate)
        ptxn.setTaxDateInt(deferredTxn?.getTaxDateInt() ?: scheduledDate)
        ptxn.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)
        val splitCount = ptxn.getSplitCount()
        for (i in 0 until splitCount) {
            val split = ptxn.getSplit(i)
            split!!.setOldTxnID(-1)
        }
        // For a loan reminder, the payment fields are recomputed from the loan account's current
        // state. The !! requires that the transaction names a loan account.
        if (txnRmdr.isLoanReminder) {
            val loanFields = LoanFields()
            loanFields.loadFromTransaction(ptxn)
            val loanAccount = loanFields.loanAccount!!
            loanFields.setFromCurrentLoanPayment(loanAccount)
            loanFields.saveToTransaction(ptxn)
        }
        val parentCurr = ptxn.getAccount().getCurrencyType()
        for (i in 0 until ptxn.getSplitCount()) {
            val split = ptxn.getSplit(i)
            if (split != null) {
                split.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)
                val splitCurr = split.getAccount().getCurrencyType()
                // A split in another currency gets its amount converted from the negated parent
                // amount at the transaction date. A split in the same currency calls takeAmounts
                // on itself.
                if (splitCurr !== parentCurr) {
                    split.setAmount(
                        CurrencyUtil.convertValue(
                            -split.getParentAmount(), parentCurr, splitCurr, ptxn.getDateInt()
                        ), -split.getParentAmount()
                    )
                } else split.takeAmounts(split)
            }
        }
        // A VAT failure is only logged, and the commit still goes ahead.
        try {
            if (ptxn.getAccount().shouldApplyVAT() == true) {
                TxnUtil.applyVAT(ptxn)
            }
        } catch (e: Exception) {
            System.err.println("Error checking VAT/GST settings: $e")
            e.printStackTrace(System.err)
        }
        var chk = ptxn.getCheckNumber()
        // A check number wrapped in angle brackets is treated as a placeholder. It is replaced
        // with the account's next check number, first on the parent and then on each split.
        if (chk.startsWith("<") && chk.endsWith(">")) {
            val acct: Account = ptxn.getAccount()
            ptxn.setCheckNumber(acct.getNextCheckNumber().toString())
        }
        for (i in 0 until ptxn.getSplitCount()) {
            val split = ptxn.getSplit(i)!!
            chk = split.getCheckNumber()
            if (chk.startsWith("<") && chk.endsWith(">")) {
                val acct: Account = split.getAccount()
                split.setCheckNumber(acct.getNextCheckNumber().toString())
            }
        }
        ptxn.syncItem()
        // Taking the max means the acknowledged date only moves forward. Clearing the deferred
        // info stops this occurrence from being committed again.
        txnRmdr.setAcknowledgedInt(Math.max(txnRmdr.getDateAcknowledgedInt(), scheduledDate))
        txnRmdr.setDeferredTxnInfo(scheduledDate, null)
        if (saveReminder) {
            txnRmdr.syncItem()
        }
    }

    fun addReminderListener(listener: ReminderListener) {
        this.listeners.add(listener)
    }

    fun removeReminderListener(listener: ReminderListener) {
        this.listeners.remove(listener)
    }

    fun notifyReminderAdded(r: Reminder) {
        // Each listener call is caught on its own, so one throwing listener does not stop the rest
        // from hearing the event.
        for (rl in this.listeners) try {
            rl.reminderAdded(r)
        } catch (th: Throwable) {
            th.printStackTrace(System.err)
        }
    }

    fun notifyReminderModified(r: Reminder, checkAutoCommit: Boolean) {
        for (rl in this.listeners) try {
            rl.reminderModified(r)
        } catch (th: Throwable) {
            th.printStackTrace(System.err)
        }
        // Only this reminder is checked, and no lock on accountBook is taken here.
        if (checkAutoCommit) {
            checkAutoCommits(r)
        }
    }

    fun notifyReminderRemoved(r: Reminder) {
        for (rl in this.listeners) try {
            rl.reminderRemoved(r)
        } catch (th: Throwable) {
            th.printStackTrace(System.err)
        }
    }

    /**
     * The passed calendar is changed: its date is reset to the date int, which drops the time.
     * Reminders already acknowledged for that day are left out.
     */
    fun getRemindersOnDay(day: Calendar?): MutableList<Reminder> {
        val list = mutableListOf<Reminder>()
        val dt = DateUtil.convertCalToInt(day!!)
        DateUtil.setCalendarDate(day, dt)
        this.accountBook.getItemsWithType("reminder").forEach { item ->
            if (item is Reminder && item.occursOnDate(day) && !item.hasBeenAcknowledgedInt(dt)) {
                list.add(item)
            }
        }
        return list
    }

    fun getOccurrencesInDay(queryDay: Calendar): List<DateReminderPair> {
        // The date int is taken before the time is stripped from queryDay, which this method also
        // changes.
        val day = DateUtil.convertCalToInt(queryDay)
        queryDay.time = DateUtil.stripTimeFromDate(queryDay.time)
        return allReminders.flatMap { r ->
            val dates = if (r.occursOnDate(queryDay)) {
                // The queried day is added to the deferred dates when the reminder occurs on it.
                // distinct stops the same date from yielding two pairs.
                r.getDeferredDates() + day
            } else r.getDeferredDates()
            dates.distinct().map { DateReminderPair(it.toInt(), r) }
        }.filter { it.getOccurrenceDate() == day }  // keep only occurrences dated on the queried day
    }

    fun getOverdueItems(today: Calendar?): List<DateReminderPair> {
        val list = mutableListOf<DateReminderPair>()
        this.accountBook.getItemsWithType("reminder")
            .forEach { item ->
                if (item is Reminder) {
                    val dates = item.getPastDueDates(today)
                    dates.forEach { d ->
                        list.add(DateReminderPair(DateUtil.convertDateToInt(d), item))
                    }
                }
            }
        // Pairs from every reminder are merged and then sorted by DateReminderPair's natural
        // order.
        return list.sorted()
    }

    val allReminders: List<Reminder>
        get() {
            // A new list is built on each access, so callers may change it without touching the
            // book.
            val list = mutableListOf<Reminder>()
            for (item: SyncableItem? in this.accountBook.getItemsWithType("reminder")) {
                if (item is Reminder) {
                    list.add(item)
                }
            }
            return list
        }

    fun clearListeners() {
        this.listeners.clear()
    }

    /**
     * The list of reminders we get dated today are not only
     * reminders that are scheduled for today. It's also any
     * event that occurs today.
     */
    fun getEventsInDay(queryDay: Calendar): MutableList<Reminder> {
        // Unlike getRemindersOnDay, acknowledged occurrences are kept. queryDay has its time
        // stripped in place.
        val list = mutableListOf<Reminder>()
        queryDay.time = DateUtil.stripTimeFromDate(queryDay.time)
        this.accountBook.getItemsWithType("reminder")
            .forEach { item ->
                if (item is Reminder && item.occursOnDate(queryDay)) {
                    list.add(item)
                }
            }
        return list
    }
}
