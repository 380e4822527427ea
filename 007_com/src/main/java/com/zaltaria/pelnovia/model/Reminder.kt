/*
 * Models a reminder that stores its schedule in a sync record and answers which days the reminder
 * falls on. itemWasUpdated copies the record's keys into typed fields, and itemWillSync writes
 * them back. Each setter of a schedule field clears precalculatedDates when the value changes, so
 * the next precalculateDates call rebuilds the date list. Dates are walked one calendar day at a
 * time through occursOnDate, which tests the initial date, the end date and the yearly, daily,
 * weekly and monthly rules in turn. The linked ParentTxn is built from the "txn" subset on first
 * access and written back only if it was loaded.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.LinkedList

class Reminder : PelnoviaSyncableItem {

    enum class Type(val typeCode: Int) {
        TRANSACTION(BASIC_REMINDER_TYPE),
        NOTE(TXN_REMINDER_TYPE);

        fun code(): Int {
            return typeCode
        }

        companion object {
            @JvmStatic
            fun typeForCode(typeCode: Int): Type {
                // Only TXN_REMINDER_TYPE maps to NOTE, and every other code, including unknown
                // ones, maps to TRANSACTION.
                if (typeCode == TXN_REMINDER_TYPE) {
                    return NOTE
                }
                return TRANSACTION
            }
        }
    }

    internal var reminderType: Type = Type.NOTE

    @set:Synchronized
    var id: Long = 0

    @set:Synchronized
    var description: String = ""

    /**
     * The private setter does not update initialDateC, so setInitialDateInt and itemWasUpdated
     * each re-sync the calendar after assigning this.
     */
    internal var initialDate = 0
        get() {
            return field
        }
        private set(newInitialDate) {
            if (newInitialDate != field) {
                field = newInitialDate
                precalculatedDates = null
            }
        }

    /**
     * A day counts as acknowledged when it is at or before this value (see
     * hasBeenAcknowledgedInt), and date scans start after it.
     */
    var dateAcknowledgedInt: Int = 0
        private set(newAcknowledgedDate) {
            if (newAcknowledgedDate != field) {
                field = newAcknowledgedDate
                precalculatedDates = null
            }
        }

    @set:Synchronized
    var lastDateInt: Int = 0
        set(lastReminderDate) {
            if (lastReminderDate != field) {
                field = lastReminderDate
                precalculatedDates = null
            }
        }

    // calendar representation of the initial date
    private val initialDateC = Calendar.getInstance()

    var repeatWeeklyDays: IntArray? = null
        private set(newValue) {
            if (!Arrays.equals(newValue, field)) {
                field = newValue
                precalculatedDates = null
            }
        }

    var repeatWeeklyModifier = 0
        private set(newRepeatWeeklyModifier) {
            if (newRepeatWeeklyModifier != field) {
                field = newRepeatWeeklyModifier
                precalculatedDates = null
            }
        }

    var repeatMonthly: IntArray? = null
        private set(newValue) {
            if (!Arrays.equals(newValue, field)) {
                field = newValue
                precalculatedDates = null
            }
        }

    var repeatMonthlyModifier = 0
        private set(newRepeatMonthlyModifier) {
            if (newRepeatMonthlyModifier != field) {
                field = newRepeatMonthlyModifier
                precalculatedDates = null
            }
        }

    @set:Synchronized
    var repeatDaily = 0
        set(n) {
            if (n != field) {
                field = n
                precalculatedDates = null
            }
        }

    var autoCommitDays = -1

    var isLoanReminder = false
        private set

    @set:Synchronized
    var repeatYearly = false
        set(repYearly) {
            if (repYearly != field) {
                field = repYearly
                precalculatedDates = null
            }
        }

    private var txn: ParentTxn? = null

    var memo: String? = null

    /**
     * This is the cache of upcoming dates; it is null until first computed and after any schedule
     * change.
     */
    private var precalculatedDates: PrecalculatedReminderDates? = null

    data class PrecalculatedReminderDates(
            val maximumDate: Int,
            val calculatedDates: List<Int>
    ) {
        /**
         * A cached list built up to maximumDate can answer any query whose limit is at or before
         * it.
         */
        fun coversFutureDates(futureDate: Int) = futureDate <= maximumDate
    }

    constructor(book: AccountBook) : super(book)

    override val syncItemType: String = SYNCABLE_TYPE_VALUE

    override fun itemWasUpdated() {
        // The defaults here apply when a key is absent, so a new record gets type TRANSACTION,
        // weekly and monthly modifiers of EVERY, and no end date or auto-commit (-1).
        reminderType = Type.typeForCode(info.getInt("type", BASIC_REMINDER_TYPE))
        id = info.getLong("oldid", -1)
        description = info.getString("desc", "") ?: ""
        initialDate = info.getInt("sdt", 19700101)
        dateAcknowledgedInt = info.getInt("ackdt", 0)
        lastDateInt = info.getInt("ldt", 0)
        repeatWeeklyDays = info.getIntArray("weeklydays")
        repeatWeeklyModifier = info.getInt("weeklymod", WEEKLY_EVERY)
        repeatMonthlyModifier = info.getInt("monthlymod", MONTHLY_EVERY)
        repeatMonthly = info.getIntArray("monthlydays")
        repeatDaily = info.getInt("daily", 0)
        this.repeatYearly = info.getBoolean("yearly", false)
        memo = info.getString("memo", "")
        isLoanReminder = info.getBoolean("is_loan_reminder", false)
        autoCommitDays = info.getInt("acdays", -1)
        // Dropping the cached transaction makes the transaction getter rebuild it from the freshly
        // updated "txn" subset.
        txn = null

        // an end date at or before 1970-01-02 means no end date
        if (lastDateInt <= 19700102) {
            lastDateInt = 0
        }
        // The setter above skips the calendar, so it is synced here from the loaded start date.
        DateUtil.setCalendarDate(initialDateC, initialDate)
    }

    override fun itemWillSync() {
        info.put("type", reminderType.typeCode)
        info.put("oldid", id)
        info.put("desc", description)
        info.put("sdt", initialDate)
        info.put("ackdt", dateAcknowledgedInt)
        info.put("ldt", lastDateInt)
        info.put("weeklydays", repeatWeeklyDays)
        info.put("weeklymod", repeatWeeklyModifier)
        info.put("monthlymod", repeatMonthlyModifier)
        info.put("monthlydays", repeatMonthly)
        info.put("daily", repeatDaily)
        info.put("yearly", this.repeatYearly)
        info.put("memo", memo)
        info.put("is_loan_reminder", isLoanReminder)
        info.put("acdays", autoCommitDays)

        // The txn subset is replaced only when the transaction was loaded or set, and otherwise
        // the stored subset stays as it is.
        val t = txn
        if (t != null) {
            info.put("txn", t.syncInfo)
        }
    }

    fun getReminderType(): Type = reminderType

    fun setReminderType(newReminderType: Type) {
        reminderType = newReminderType
    }

    fun getInitialDateInt() = initialDate

    @Synchronized
    fun setInitialDateInt(date: Int) {
        initialDate = date
        DateUtil.setCalendarDate(initialDateC, initialDate)
    }

    @Synchronized
    fun setAcknowledgedInt(date: Int) {
        dateAcknowledgedInt = date
        precalculatedDates = null
    }

    @Synchronized
    fun setRepeatWeekly(daysOfWeekModifier: Int, daysOfWeek: IntArray?) {
        var daysOfWeekModifier = daysOfWeekModifier
        // Values below WEEKLY_EVERY are raised to it silently, so the warning below only fires for
        // values above WEEKLY_EVERY_LAST.
        if (daysOfWeekModifier < WEEKLY_EVERY) {
            daysOfWeekModifier = WEEKLY_EVERY
        }
        if (daysOfWeekModifier < WEEKLY_EVERY || daysOfWeekModifier > WEEKLY_EVERY_LAST) {
            System.err.println("warning:  Invalid weekly repetition: " + daysOfWeekModifier + "; will ignore and use WEEKLY_EVERY")
            daysOfWeekModifier = WEEKLY_EVERY
        }
        this.repeatWeeklyModifier = daysOfWeekModifier
        // An empty array is stored as null, which turns the weekly rule off in occursOnDate.
        if (daysOfWeek == null || daysOfWeek.isEmpty()) {
            this.repeatWeeklyDays = null
        } else {
            this.repeatWeeklyDays = IntArray(daysOfWeek.size)
            System.arraycopy(daysOfWeek, 0, this.repeatWeeklyDays, 0, daysOfWeek.size)
        }
        precalculatedDates = null
    }

    @Synchronized
    fun setRepeatMonthly(daysOfMonthModifier: Int, daysOfMonth: IntArray?) {
        var daysOfMonthModifier = daysOfMonthModifier
        if (daysOfMonthModifier < MONTHLY_EVERY || daysOfMonthModifier > MONTHLY_EVERY_SIXTH) {
            System.err.println("warning:  Invalid monthly repetition: " + daysOfMonthModifier + "; will ignore and use MONTHLY_EVERY")
            daysOfMonthModifier = MONTHLY_EVERY
        }
        this.repeatMonthlyModifier = daysOfMonthModifier
        // As with weekly days, an empty array is stored as null so the monthly rule is skipped;
        // the cache is cleared by the property setters when the values differ.
        if (daysOfMonth == null || daysOfMonth.isEmpty()) {
            this.repeatMonthly = null
        } else {
            this.repeatMonthly = IntArray(daysOfMonth.size)
            System.arraycopy(daysOfMonth, 0, this.repeatMonthly, 0, daysOfMonth.size)
        }
    }

    val transaction: ParentTxn
        get() {
            // The first access builds the transaction from the stored "txn" subset and caches it,
            // so later edits act on the same object until itemWasUpdated resets it.
            val t = txn
            if (t != null) {
                return t
            }
            val newT = ParentTxn(book)
            newT.itemWasUpdated(info.getSubset("txn"))
            txn = newT
            return newT
        }

    fun setTransaction(ptxn: ParentTxn) {
        // The transaction is put into editing mode before it is attached.
        ptxn.setEditingMode()
        txn = ptxn
    }

    val rateAdjustmentOption: RateAdjustmentOption?
        get() = RateAdjustmentOption.fromIDString(info.getStr("rateadj", null))

    fun setRateAdjustmentOption(rateAdjustmentOption: RateAdjustmentOption?) {
        setParameter("rateadj", rateAdjustmentOption?.idString)
    }

    fun setLoan(loan: Boolean) {
        isLoanReminder = loan
    }

    fun isPaymentReminderFor(loan: Account): Boolean {
        // Only transaction reminders flagged as loan reminders qualify, and this check runs before
        // the transaction is loaded.
        if (reminderType != Type.TRANSACTION || !this.isLoanReminder) {
            return false
        }
        val ptxn = transaction
        val loanFields = LoanFields()
        loanFields.loadFromTransaction(ptxn)
        return loanFields.loanAccount == loan
    }

    @JvmOverloads
    fun getPastDueDates(today: Calendar?, maxDates: Int = 10): List<Date> {
        // A null today throws here. The scan starts at the later of the day after acknowledgment
        // and the initial date.
        val tdate = DateUtil.convertCalToInt(today!!)
        val startDate = Math.max(
                DateUtil.incrementDate(dateAcknowledgedInt),
                initialDate
        )
        val cal = Calendar.getInstance() // we'll increment, day by day, for each of the dates
        DateUtil.setCalendarDate(cal, startDate)
        val pastDueDates = LinkedList<Date>()
        // The walk includes today and stops after maxDates matches, so with the default of 10 only
        // the oldest ten past-due dates are returned.
        while (DateUtil.convertCalToInt(cal) <= tdate && pastDueDates.size < maxDates) {
            if (occursOnDate(cal)) {
                pastDueDates.add(cal.time)
            }
            cal.add(Calendar.DAY_OF_MONTH, 1) // go to the next day
        }
        return pastDueDates
    }

    @Deprecated("use hasBeenAcknowledgedInt(int) instead")
    fun hasBeenAcknowledged(asOfDate: Date?): Boolean {
        val asOfDateInt = DateUtil.convertDateToInt(asOfDate)
        return hasBeenAcknowledgedInt(asOfDateInt)
    }

    fun hasBeenAcknowledgedInt(asOfDate: Int): Boolean {
        // A day is acknowledged when it is at or before the stored acknowledgment date, and with
        // the default of 0 any positive date reads as unacknowledged.
        return asOfDate <= dateAcknowledgedInt
    }

    fun getNextOccurance(maximumDate: Int): Int {
        // Zero means no occurrence up to maximumDate or up to the end of the cached range.
        return precalculateDates(maximumDate).calculatedDates.firstOrNull() ?: 0
    }

    /**
     * The list may contain dates past maximumDate when a cache built for a wider range is reused.
     */
    fun getNextOccurrences(maximumDate: Int? = null) = precalculateDates(maximumDate).calculatedDates.toList()

    /**
     * A cached result is reused when it reaches at least as far as the maximum asked for, or the
     * default range when none is given, so the list may run past proposedMaxDate. Every setter of a date-affecting field clears
     * the cache to keep this valid.
     */
    private fun precalculateDates(proposedMaxDate: Int? = null): PrecalculatedReminderDates {
        // Without a limit, the range ends at lastDayInMonth of incrementDate(today stripped, 0, 6,
        // 0).
        val maxDate = proposedMaxDate
                ?: DateUtil.lastDayInMonth(
                        DateUtil.incrementDate(
                                DateUtil.getStrippedDateInt(),
                                0,
                                6,
                                0
                        )
                )

        precalculatedDates?.let {
            if (it.coversFutureDates(maxDate)) {
                return it
            }
        }

        val dates = mutableListOf<Int>()

        val cal = Calendar.getInstance()
        // With an acknowledgment date set, the scan starts at the later of the initial date and
        // incrementDate(ack, 0, 0, 1); with ack 0 the max simply picks the initial date.
        DateUtil.setCalendarDate(cal, Math.max(
                getInitialDateInt(),
                dateAcknowledgedInt.takeIf { it > 0 }?.let { DateUtil.incrementDate(it, 0, 0, 1) } ?: dateAcknowledgedInt
        ))

        while (true) {
            val intDate = DateUtil.convertCalToInt(cal)

            if (intDate > maxDate) {
                break
            }

            if (occursOnDate(cal)) {
                dates.add(intDate)
            }
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // The new result replaces the cache even when it covers a shorter range than the old one.
        return PrecalculatedReminderDates(maxDate, dates).also {
            precalculatedDates = it
        }
    }

    fun occursOnDate(cal: Calendar): Boolean {
        // grab some data from the calendar representation of the date we're checking to see if it occurs
        val cmonth = cal.get(Calendar.MONTH)
        val cdayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        val cdayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        val testDate = DateUtil.convertCalToInt(cal)
        // This converts the instant to a whole day count (milliseconds to rounded seconds, then
        // ceiling of days), so the daily rule compares day numbers rather than calendar fields.
        val cdate = Math.round(Math.ceil(Math.round(cal.time.time / 1000.0) / 86400.0))

        // grab some data from the initial calendar representation of this reminder
        val imonth = initialDateC.get(Calendar.MONTH)
        val idayOfMonth = initialDateC.get(Calendar.DAY_OF_MONTH)
        val initDate = DateUtil.convertCalToInt(this.initialDateC)
        val idate = Math.round(Math.ceil(Math.round(this.initialDateC.time.time / 1000.0) / 86400.0))
        // First make sure we're not looking at dates before the original date
        if (testDate < initDate) {
            return false
        }
        // Always occurs on the initial date
        if (testDate == initDate) {
            return true
        }
        // Zero means there is no end date, and the end date itself still counts.
        if (lastDateInt != 0 && testDate > lastDateInt) {
            return false
        }

        // get the last day of month
        var lastDayOfMonth = cdayOfMonth
        val tmpTime = cal.time
        // The loop steps the passed calendar forward until the day of month wraps, for example
        // from 15 Jan through 31 to 1 Feb, which gives 31. The calendar's time is restored
        // afterwards, but callers should not share it across threads during the call.
        do {
            lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
            cal.add(Calendar.DAY_OF_MONTH, 1)
        } while (cal.get(Calendar.DAY_OF_MONTH) > lastDayOfMonth)
        cal.time = tmpTime
        val isLastDayOfMonth = lastDayOfMonth == cdayOfMonth

        // check yearly
        if (this.repeatYearly && cmonth == imonth) {
            if (cdayOfMonth == idayOfMonth) {
                return true
            }
            // on the last day of a month that is shorter than the initial day of month
            if (isLastDayOfMonth && idayOfMonth > cdayOfMonth) {
                return true
            }
        }

        // check daily
        if (repeatDaily != 0 && (idate - cdate) % repeatDaily == 0L) {
            return true
        }

        // check weekly
        if (repeatWeeklyDays != null) {
            var valid = true // use this to ensure that the day of month makes sense for our modifier
            // Each modifier limits matches to a seven-day block of the month by day number; FIFTH
            // covers day 29 to the month's end, LAST covers the final seven days, and unknown
            // modifiers never match.
            when (repeatWeeklyModifier) {
                WEEKLY_EVERY -> {}
                WEEKLY_EVERY_FIRST -> valid = cdayOfMonth < 8
                WEEKLY_EVERY_SECOND -> valid = cdayOfMonth >= 8 && cdayOfMonth < 15
                WEEKLY_EVERY_THIRD -> valid = cdayOfMonth >= 15 && cdayOfMonth < 22
                WEEKLY_EVERY_FOURTH -> valid = cdayOfMonth >= 22 && cdayOfMonth < 29
                WEEKLY_EVERY_FIFTH -> valid = cdayOfMonth >= 29 && cdayOfMonth < 36
                WEEKLY_EVERY_LAST -> valid = lastDayOfMonth - cdayOfMonth < 7
                else -> valid = false
            }
            if (valid) {
                for (repeatWeeklyDay in repeatWeeklyDays!!) {
                    // Each stored weekday is compared with Calendar.DAY_OF_WEEK values.
                    if (cdayOfWeek == repeatWeeklyDay) {
                        return true
                    }
                }
            }
        }

        // check monthly
        if (repeatMonthly != null) {
            var monthValid = true
            when (repeatMonthlyModifier) {
            // yes, MONTHLY_EVERY is not handled as it's just handled in the general code below
                MONTHLY_EVERY_OTHER -> monthValid = imonth % 2 == cmonth % 2
                MONTHLY_EVERY_THIRD -> monthValid = imonth % 3 == cmonth % 3
                MONTHLY_EVERY_FOURTH -> monthValid = imonth % 4 == cmonth % 4
                MONTHLY_EVERY_SIXTH -> monthValid = imonth % 6 == cmonth % 6
            }
            if (monthValid) {
                for (repeatMonthlyDay in repeatMonthly!!) {
                    if (repeatMonthlyDay == cdayOfMonth) {
                        return true
                    }
                    if (repeatMonthlyDay == LAST_DAY_OF_MONTH && isLastDayOfMonth) {
                        return true
                    }
                    // A day number the month lacks (such as 31 in a 30-day month) matches on the
                    // month's last day instead.
                    if (isLastDayOfMonth && repeatMonthlyDay > lastDayOfMonth) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @Synchronized
    fun duplicateAsNew(): Reminder {
        val newRem = Reminder(book)
        // The copy is put into editing mode first, and it gets no id, tags or deferred
        // transactions from the source.
        newRem.setEditingMode()

        newRem.reminderType = reminderType
        newRem.description = description
        newRem.memo = memo
        newRem.autoCommitDays = autoCommitDays
        newRem.initialDate = initialDate
        // Calling the setter here is what syncs the copy's initialDateC, which the plain property
        // assignment above does not do.
        newRem.setInitialDateInt(getInitialDateInt())
        newRem.lastDateInt = lastDateInt
        newRem.dateAcknowledgedInt = dateAcknowledgedInt
        newRem.repeatDaily = repeatDaily
        // Both reminders share the same repeat arrays, because the setter only assigns the
        // reference.
        newRem.repeatWeeklyDays = repeatWeeklyDays
        newRem.repeatWeeklyModifier = repeatWeeklyModifier
        newRem.repeatMonthly = repeatMonthly
        newRem.repeatMonthlyModifier = repeatMonthlyModifier
        newRem.repeatYearly = this.repeatYearly
        // A transaction reminder loads its transaction if needed before copying, while a note
        // reminder copies only a transaction that is already loaded.
        newRem.txn = (if (reminderType == Type.TRANSACTION) transaction else txn)?.duplicateAsNew()
        newRem.isLoanReminder = isLoanReminder

        // The option is copied only when the source actually stores one, so absent keys stay
        // absent.
        if (info.getStr("rateadj", null) != null) {
            newRem.setRateAdjustmentOption(rateAdjustmentOption)
        }
        return newRem
    }

    val tags: SyncRecord
        get() = info.getSubset("tags")

    override fun toString(): String {
        // build the description of our item.
        return if (description.trim().isEmpty()) "<null>" else description
    }

    fun setDeferredTxnInfo(eventDate: Int, txnInfo: ParentTxn?) {
        val key = "deferred_txn:$eventDate"
        // Passing null clears the deferred transaction for that date through setParameter.
        setParameter(key, txnInfo?.syncInfo)
    }

    fun getDeferredTxnInfo(eventDate: Int): ParentTxn? {
        val key = "deferred_txn:$eventDate"
        val deferredInfo = getSubsetParameter(key)
        // A subset with fewer than four entries counts as no deferred transaction.
        if (deferredInfo.size() < 4) {
            return null
        }
        val deferredTxn = ParentTxn(book)
        deferredTxn.itemWasUpdated(deferredInfo)
        return deferredTxn
    }

    fun getDeferredDates(): List<Int> {
        val keys = info.keys
        return keys
                .filter { it.startsWith("deferred_txn:") }
                .mapNotNull { it.substringAfter(':').substringBefore('.').toIntOrNull() }
                .distinct()
                .sorted()
    }

    fun hasEarlierOutstanding(date: Int): Boolean {
        // This is true when some scheduled, unacknowledged occurrence before date has no deferred
        // transaction stored.
        return getNextOccurrences(date).any { it < date && getDeferredTxnInfo(it) == null }
    }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "reminder"
        private const val DAY_OF_MONTH_MOD = "day_of_month_mod"

        /** variables for the reminder type  */
        const val TXN_REMINDER_TYPE = 0 // 0 = note reminder
        const val BASIC_REMINDER_TYPE = 1 // 1 = transaction reminder

        /** constants for relative repetition techniques  */
        const val REPEAT_BY_NONE = 0
        const val REPEAT_BY_DAY_OF_WEEK = 1
        const val REPEAT_BY_DAY_OF_MONTH = 2
        const val REPEAT_BY_NDAYS = 3
        const val REPEAT_BY_EVERY_YEAR = 4

        /** constants for monthly repetition options  */
        const val MONTHLY_EVERY = 0
        const val MONTHLY_EVERY_OTHER = 1
        const val MONTHLY_EVERY_THIRD = 2
        const val MONTHLY_EVERY_FOURTH = 3
        const val MONTHLY_EVERY_SIXTH = 4

        /** constants for weekly repetition options  */
        const val WEEKLY_EVERY = MONTHLY_EVERY
        const val WEEKLY_EVERY_FIRST = 1
        const val WEEKLY_EVERY_SECOND = 2
        const val WEEKLY_EVERY_THIRD = 3
        const val WEEKLY_EVERY_FOURTH = 4
        const val WEEKLY_EVERY_FIFTH = 5
        const val WEEKLY_EVERY_LAST = 6

        // marks the last day of the month in monthly days
        const val LAST_DAY_OF_MONTH = 32
    }
}
