/*
 * Manages the reminders kept as "reminder" items in an AccountBook: it logs added and removed
 * reminders with the book, finds them by day or by overdue date, and turns due occurrences into
 * real transactions. Auto-commit runs from autoCommitReminders or notifyReminderModified into
 * checkAutoCommits, which picks past-due dates and dates inside the reminder's auto-commit window.
 * It then calls autoCommitReminder once per date to copy the reminder's transaction, set its
 * dates, amounts and check numbers, save it and mark the date acknowledged. Registered
 * ReminderListeners are told of changes in turn, each shielded from the others' failures.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import java.util.Calendar
import java.util.Collections
import java.util.Date

class ReminderSet(accountBook: AccountBook) {
    val accountBook: AccountBook
    /**
     * Listeners in registration order; a listener added twice is called once per entry.
     */
    private val listeners: MutableList<ReminderListener> = java.util.ArrayList<ReminderListener>()

    init {
        this.accountBook = accountBook
    }

    fun addReminder(r: Reminder?) {
        if (r == null) return
        // A null reminder is ignored; otherwise it is only logged as a modified item, under the
        // book's lock.
        synchronized(this.accountBook) { this.accountBook.logModifiedItem(r) }
    }

    fun removeReminder(r: Reminder?) {
        // Unlike addReminder, a null reminder throws NullPointerException from the !! before
        // anything is logged.
        synchronized(accountBook) { accountBook.logRemovedItem(r!!) }
    }

    /**
     * Skips reminders without a transaction or with negative auto-commit days. Example: with 3
     * days, every past-due date plus tomorrow and the two days after are considered; with 0, only
     * past-due dates are.
     */
    private fun checkAutoCommits(reminder: Reminder) {
        val base: ParentTxn? = reminder.getTransaction()
        if (base == null) return

        val autoCommitRange: Int = reminder.getAutoCommitDays()
        if (autoCommitRange < 0) return

        var wasModified = false

        val today: Calendar = Calendar.getInstance()
        // today still carries the current time of day here; it is reset to a plain date below.
        val pastDueDates: MutableList<Date> = reminder.getPastDueDates(today)
        for (pastDueDate in pastDueDates) {
            // saveReminder is false so the reminder is synced once at the end rather than once per
            // commit.
            autoCommitReminder(pastDueDate, reminder, false)
            wasModified = true
        }

        val autoCommitRange2: Int = reminder.getAutoCommitDays()
        if (autoCommitRange2 >= 0) {
            // The window starts tomorrow, never today, and the same Calendar is advanced one day
            // per pass.
            DateUtil.setCalendarDate(today, DateUtil.getStrippedDateInt())
            today.add(Calendar.DAY_OF_MONTH, 1)
            for (i in 0..<autoCommitRange2) {
                // autoCommitReminder marks each committed date with setAcknowledgedInt, and this
                // test skips dates the reminder reports as acknowledged.
                if (!reminder.hasBeenAcknowledged(today.time) && reminder.occursOnDate(today)) {
                    autoCommitReminder(today.time, reminder, false)
                    wasModified = true
                }
                today.add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        if (wasModified) reminder.syncItem()
    }

    fun autoCommitReminders() {
        // The book's lock is held for the whole pass over all reminders.
        synchronized(accountBook) {
            for (reminder in getAllReminders()) {
                checkAutoCommits(reminder)
            }
        }
    }

    /**
     * Builds and saves a new transaction from the reminder's template transaction for one date;
     * getTransaction() must be non-null, which checkAutoCommits checks first.
     */
    private fun autoCommitReminder(date: Date, txnRmdr: Reminder, saveReminder: Boolean) {
        val ptxn: ParentTxn = txnRmdr.getTransaction().duplicateAsNew()
        val txnDate: Int = DateUtil.convertDateToInt(date)
        // the new transaction's id is derived from the reminder and the date
        ptxn.setParameter("id", txnRmdr.getUUID() + "." + txnDate)
        // Example: a reminder with UUID u committed on a date whose int form is d gets id "u.d",
        // so the same reminder and date always give the same id.
        ptxn.setOldTxnID(-1)
        ptxn.setDateInt(txnDate)
        ptxn.setTaxDateInt(txnDate)
        ptxn.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)

        val splitCount: Int = ptxn.getSplitCount()
        for (i in 0..<splitCount) {
            val split: SplitTxn = ptxn.getSplit(i)!!
            split.setOldTxnID(-1)
        }

        // For loan reminders the principal, interest and escrow are replaced with the loan
        // account's current schedule values at commit time; lf.loanAccount must be set or !!
        // throws.
        val isLoanRmdr: Boolean = txnRmdr.isLoanReminder()
        if (isLoanRmdr) {
            val lf: LoanFields = LoanFields()
            lf.loadFromTransaction(ptxn)
            val loanAcct: Account = lf.loanAccount!!
            val schedule: PaymentSchedule = loanAcct.getPaymentSchedule()
            lf.principalAmount = schedule.getNxtPrincipal()
            lf.interestAmount = schedule.getNxtInterest()
            lf.interestCategory = loanAcct.getInterestAccount()
            lf.escrowAmount = loanAcct.getEscrowPayment()
            lf.escrowAccount = loanAcct.getEscrowAccount()
            lf.saveToTransaction(ptxn)
        }

        // A split whose account currency is a different CurrencyType object from the parent
        // account's gets the negated parent amount converted at txnDate, and both values go to
        // setAmount.
        val parentCurr: CurrencyType = ptxn.getAccount().getCurrencyType()
        val totalSplitCount: Int = ptxn.getSplitCount()
        for (i in 0..<totalSplitCount) {
            val split: SplitTxn? = ptxn.getSplit(i)
            if (split != null) {
                split.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)
                val splitCurr: CurrencyType = split.getAccount().getCurrencyType()
                if (splitCurr !== parentCurr) {
                    val newParentAmt: Long = CurrencyUtil.convertValue(-split.getParentAmount(), parentCurr, splitCurr, txnDate)
                    split.setAmount(newParentAmt, -split.getParentAmount())
                } else {
                    split.takeAmounts(split)
                }
            }
        }

        // VAT applies only when the root account has use_vat set; any exception is printed and
        // swallowed so the transaction is still saved.
        try {
            val root = accountBook.getRootAccount()
            val useVAT: Boolean = root.getBooleanParameter("use_vat", false)
            if (useVAT) {
                TxnUtil.applyVAT(ptxn)
            }
        } catch (e: Exception) {
            // don't let exceptions here block the saving
            System.err.println("Error checking VAT/GST settings: $e")
            e.printStackTrace(System.err)
        }

        // A check number wrapped in angle brackets, such as "<x>", is replaced with the account's
        // next check number, for the parent and then for each split using the split's own account;
        // "101" is kept.
        var chk: String = ptxn.getCheckNumber()
        if (chk.startsWith("<") && chk.endsWith(">")) {
            val acct: Account = ptxn.getAccount()
            val nxt: Int = acct.getNextCheckNumber()
            ptxn.setCheckNumber(nxt.toString())
        }
        for (i in 0..<ptxn.getSplitCount()) {
            val split: SplitTxn = ptxn.getSplit(i)!!
            chk = split.getCheckNumber()
            if (chk.startsWith("<") && chk.endsWith(">")) {
                val acct: Account = split.getAccount()
                val nxt: Int = acct.getNextCheckNumber()
                split.setCheckNumber(nxt.toString())
            }
        }
        ptxn.syncItem()

        // The transaction is saved before this date is recorded on the reminder.
        txnRmdr.setAcknowledgedInt(txnDate)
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

    /**
     * Each listener's failure, even an Error, is caught and printed so the remaining listeners are
     * still called.
     */
    fun notifyReminderAdded(r: Reminder?) {
        for (rl in listeners) {
            try {
                rl.reminderAdded(r)
            } catch (th: Throwable) {
                th.printStackTrace(System.err)
            }
        }
    }

    fun notifyReminderModified(r: Reminder, checkAutoCommit: Boolean) {
        for (rl in listeners) {
            try {
                rl.reminderModified(r)
            } catch (th: Throwable) {
                th.printStackTrace(System.err)
            }
        }
        // Auto-commit runs only after every listener has been told, and only for this reminder.
        if (checkAutoCommit) this.checkAutoCommits(r)
    }

    fun notifyReminderRemoved(r: Reminder?) {
        for (rl in listeners) {
            try {
                rl.reminderRemoved(r)
            } catch (th: Throwable) {
                th.printStackTrace(System.err)
            }
        }
    }

    /**
     * Returns reminders occurring on the day whose date int is not acknowledged; the caller's
     * Calendar is set to that date in place, and a null day throws.
     */
    fun getRemindersOnDay(day: Calendar?): MutableList<Reminder> {
        val list: MutableList<Reminder> = java.util.ArrayList<Reminder>()
        val dt: Int = DateUtil.convertCalToInt(day!!)
        DateUtil.setCalendarDate(day, dt)
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item !is Reminder) continue
            if (item.occursOnDate(day) && !item.hasBeenAcknowledgedInt(dt)) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * One pair per past-due date per reminder, so a reminder overdue on three dates appears three
     * times; sorting uses DateReminderPair's own ordering.
     */
    fun getOverdueItems(today: Calendar?): MutableList<DateReminderPair> {
        val list: MutableList<DateReminderPair> = java.util.ArrayList<DateReminderPair>()
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item !is Reminder) continue
            for (d in item.getPastDueDates(today)) {
                list.add(DateReminderPair(DateUtil.convertDateToInt(d), item))
            }
        }
        Collections.sort(list)
        return list
    }

    /**
     * Items of type "reminder" that are not Reminder instances are skipped; a new list is built on
     * each call.
     */
    fun getAllReminders(): MutableList<Reminder> {
        val list: MutableList<Reminder> = java.util.ArrayList<Reminder>()
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item !is Reminder) continue
            list.add(item)
        }
        return list
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Unlike getRemindersOnDay, acknowledged occurrences are included; the caller's Calendar loses
     * its time of day in place.
     */
    fun getEventsInDay(queryDay: Calendar): MutableList<Reminder> {
        val eventsForDay: MutableList<Reminder> = java.util.ArrayList<Reminder>()

        queryDay.setTime(DateUtil.stripTimeFromDate(queryDay.getTime()))
        for (item in accountBook.getItemsWithType("reminder")) {
            if (item !is Reminder) continue
            if (item.occursOnDate(queryDay)) {
                eventsForDay.add(item)
            }
        }
        return eventsForDay
    }
}
