/*
 * Converts dates between java.util.Date, Calendar, LocalDate, epoch millis and yyyymmdd ints, and
 * does calendar arithmetic on them: adding days, months and years, finding month, quarter, fiscal,
 * year and week bounds, and measuring spans. Most methods borrow one shared Calendar, `cal`, and
 * lock on it for the whole set, compute and read sequence, because every such call overwrites its
 * fields. Int-date methods load `cal` through setCalendarDate at noon and read the result back
 * with convertCalToInt. Week bounds follow the global minDayOfWeek and maxDayOfWeek, fiscal bounds
 * follow fiscalYearStartMMDD, and `today` caches the current int date between refreshes by
 * strippedDateInt.
 */
package com.zaltaria.util

import java.time.LocalDate
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Date
import kotlin.math.max

/**
 * Date helpers working mostly with yyyymmdd int dates and a shared, synchronized Calendar.
 */
object DateUtil {
    /**
     * 86,400,000 ms; the product is computed as Int and then widened, which fits because it is far
     * below Int.MAX_VALUE.
     */
    const val MILLIS_PER_DAY = (24 * 60 * 60 * 1000).toLong()

    /**
     * Fiscal year start as month * 100 + day, added to year * 10000 by the fiscal methods; 101 is
     * January 1, so by default fiscal years match calendar years.
     */
    @JvmStatic
    var fiscalYearStartMMDD = 101

    /** Cached yyyymmdd of today, refreshed by [strippedDateInt] */
    var today = 0
    /**
     * Millis of the last refresh of today; starting at 0 makes the first read of strippedDateInt
     * always compute the date.
     */
    private var lastTodayCheck = 0L

    /**
     * Year, month and day split from a yyyymmdd int date.
     */
    data class TIKDate(val year: Int, val month: Int, val day: Int)

    /**
     * No validation: 20240315 splits as 20240315 / 10000 = 2024, 202403 % 100 = 3 and 15.
     */
    val Int.extractDate: TIKDate
        get() = TIKDate(this / 10000, this / 100 % 100, this % 100)

    /** @return this value if it looks like a yyyymmdd date, otherwise null */
    @JvmStatic
    val Int?.validYYYYMMDD: Int?
        get() = this?.takeIf { it > 10000000 && it < 40000000 }

    /** @return this value unless it equals [today], otherwise null */
    @JvmStatic
    val Int?.nullIfToday: Int?
        get() = this?.takeIf { it != today }

    /**
     * @return Current time in millis, unique and increasing across calls
     */
    @JvmStatic
    fun getUniqueCurrentTimeMillis(): Long {
        // The lock makes reading and advancing uniqueTimeMillis one step, so two threads never get
        // the same value.
        synchronized(uniqueTimeLock) {
            val now = System.currentTimeMillis()
            // Two calls in the same millisecond: the first returns now and stores now + 1, the
            // second gets max(now, now + 1) = now + 1, so under bursts values can run ahead of the
            // clock.
            val curTime = max(now, uniqueTimeMillis)
            uniqueTimeMillis = curTime + 1
            return curTime
        }
    }

    /** Lowest value that the next call to getUniqueCurrentTimeMillis may return */
    private var uniqueTimeMillis: Long = 0L

    /**
     * A lock separate from cal, so unique-time callers never wait on calendar work.
     */
    private val uniqueTimeLock = Any()

    /**
     * First day of the week used by the week calculations. Setting it also updates [maxDayOfWeek]
     * and the first day of week of the shared calendar.
     */
    @JvmStatic
    var minDayOfWeek = DayOfWeek.Companion.fromJavaCalInt(Calendar.getInstance().getMinimum(Calendar.DAY_OF_WEEK))
        set(value) {
            // The field is set before deriving maxDayOfWeek, e.g. monday gives sunday; Calendars
            // already returned by makeCal keep their old first day.
            field = value
            maxDayOfWeek = value.previous
            cal.setFirstDayOfWeek(value.javaCalValue)
        }
    /**
     * Shared by every locked method below; its first day of week is only changed when minDayOfWeek
     * is assigned, since the initial value does not run the setter.
     */
    private val cal = Calendar.getInstance()

    /**
     * Last day of the week, the day before [minDayOfWeek]
     */
    @JvmStatic
    var maxDayOfWeek = minDayOfWeek.previous
        /**
         * Only the minDayOfWeek setter writes it, which keeps it exactly one day before
         * minDayOfWeek.
         */
        private set

    /** Day of week matching the minimum DAY_OF_WEEK of the system calendar */
    @JvmStatic
    val defaultSystemDayOfWeek = DayOfWeek.Companion.fromJavaCalInt(cal.getMinimum(Calendar.DAY_OF_WEEK))

    /**
     * @return new Calendar object with its minDayOfWeek set (not the default behavior of java.util.Calendar)
     */
    @JvmStatic
    fun makeCal(): Calendar {
        // A fresh instance per call, so callers may use it without locking cal.
        val cal = Calendar.getInstance()
        cal.setFirstDayOfWeek(minDayOfWeek.javaCalValue)
        return cal
    }

    /**
     * Days of the week, with conversions to java.util.Calendar and java.time values.
     */
    enum class DayOfWeek {
        monday,
        tuesday,
        wednesday,
        thursday,
        friday,
        saturday,
        sunday;

        /**
         * @return the matching java.util.Calendar DAY_OF_WEEK value
         */
        val javaCalValue: Int
            get() {
                // for better readability, ISO week is used as reference (first day : Monday)
                return when (this) {
                    // Values follow the Calendar constants, where SUNDAY is 1 and SATURDAY is 7.
                    monday -> 2
                    tuesday -> 3
                    wednesday -> 4
                    thursday -> 5
                    friday -> 6
                    saturday -> 7
                    sunday -> 1
                }
            }

        /**
         * @see javaCalValue
         * @return DayOfWeek Monday is 1... Sunday is 7
         */
        val javaDOWValue: java.time.DayOfWeek
            get() = when (this) {
                monday -> java.time.DayOfWeek.MONDAY
                tuesday -> java.time.DayOfWeek.TUESDAY
                wednesday -> java.time.DayOfWeek.WEDNESDAY
                thursday -> java.time.DayOfWeek.THURSDAY
                friday -> java.time.DayOfWeek.FRIDAY
                saturday -> java.time.DayOfWeek.SATURDAY
                sunday -> java.time.DayOfWeek.SUNDAY
            }

        /**
         * Three-letter ids, the exact inverse of fromStringID.
         */
        val stringIDValue: String
            get() = when (this) {
                monday -> "mon"
                tuesday -> "tue"
                wednesday -> "wed"
                thursday -> "thu"
                friday -> "fri"
                saturday -> "sat"
                sunday -> "sun"
            }

        /**
         * Wraps around, so sunday.next is monday.
         */
        val next: DayOfWeek
            get() = when (this) {
                monday -> tuesday
                tuesday -> wednesday
                wednesday -> thursday
                thursday -> friday
                friday -> saturday
                saturday -> sunday
                sunday -> monday
            }

        /**
         * Wraps around, so monday.previous is sunday.
         */
        val previous: DayOfWeek
            get() = when (this) {
                monday -> sunday
                tuesday -> monday
                wednesday -> tuesday
                thursday -> wednesday
                friday -> thursday
                saturday -> friday
                sunday -> saturday
            }

        companion object {

            /**
             * @param calField A java.util.Calendar DAY_OF_WEEK value
             * @param defaultValue returned when [calField] is not a known day of week
             * @see javaCalValue
             */
            fun fromJavaCalInt(calField: Int, defaultValue: DayOfWeek = sunday): DayOfWeek {
                // Out-of-range input such as 0 or 8 yields defaultValue instead of throwing.
                when (calField) {
                    Calendar.SUNDAY -> return sunday
                    Calendar.MONDAY -> return monday
                    Calendar.TUESDAY -> return tuesday
                    Calendar.WEDNESDAY -> return wednesday
                    Calendar.THURSDAY -> return thursday
                    Calendar.FRIDAY -> return friday
                    Calendar.SATURDAY -> return saturday
                    else -> return defaultValue
                }
            }

            @JvmStatic
            fun fromStringID(stringID: String?): DayOfWeek? {
                // Null and unrecognised ids both give null; matching is case-sensitive, so "Mon"
                // is not found.
                if (stringID == null) return null
                when (stringID) {
                    "mon" -> return DayOfWeek.monday
                    "tue" -> return DayOfWeek.tuesday
                    "wed" -> return DayOfWeek.wednesday
                    "thu" -> return DayOfWeek.thursday
                    "fri" -> return DayOfWeek.friday
                    "sat" -> return DayOfWeek.saturday
                    "sun" -> return DayOfWeek.sunday
                }
                return null
            }
        }
    }

    //region Convenience Date-to-Int & Cal-to-Int methods
    /**
     * Compares [date] with the first day of the current month.
     */
    @JvmStatic
    fun dateIsAfterCurrentMonth(date: Date?): Boolean {
        // Both sides become yyyymmdd, so the result is true for any date on or after the first day
        // of the current month, including dates within it.
        val intDate = convertDateToInt(date)
        val c = Calendar.getInstance()
        setToBeginningOfMonth(c)
        val calDate = convertCalToInt(c)
        return intDate >= calDate
    }

    @JvmStatic
    fun setCalendarDate(c: Calendar, date: Int) {
        // clear() drops leftover fields, such as time zone-independent offsets set earlier, before
        // the full set below.
        c.clear()
        // Months are zero-based in Calendar, hence the - 1; noon keeps the date stable when a DST
        // shift moves the clock by an hour. The default lenient Calendar rolls overflow, so
        // 20240231 becomes March 2.
        c.set(date / 10000, date / 100 % 100 - 1, date % 100, 12, 0, 0)
    }

    @JvmStatic
    fun convertDateToInt(longDt: Date?): Int {
        var intDate: Int
        // Locked because setting cal.time and reading its three fields must not interleave with
        // another thread.
        synchronized(cal) {
            cal.time = longDt
            intDate = cal[YEAR] * 10000 + (cal[MONTH] + 1) * 100 + cal[Calendar.DAY_OF_MONTH]
        }
        return intDate
    }

    @JvmStatic
    fun convertLongDateToInt(longDt: Long): Int {
        // Values strictly between 19000101 and 30000101 are taken as already being yyyymmdd;
        // anything else is treated as epoch millis.
        if (longDt > 19000101L && longDt < 30000101L) {
            // let this be assumed as intDate
            return longDt.toInt()
        }
        return convertDateToInt(Date(longDt))
    }

    @JvmStatic
    fun convertCalToInt(c: Calendar): Int {
        // Reads the caller's Calendar, so no lock on cal is taken.
        return c[YEAR] * 10000 + (c[MONTH] + 1) * 100 + c[Calendar.DAY_OF_MONTH]
    }

    /**
     * @return [localDate] as yyyymmdd, or 0 when it is null
     */
    @JvmStatic
    fun convertLocalDateToInt(localDate: LocalDate?): Int {
        // A null date maps to 0 rather than throwing.
        return if (localDate == null) 0 else localDate.year * 10000 +
                localDate.month.getValue() * 100 +
                localDate.dayOfMonth
    }

    @JvmStatic
    fun convertIntToLocalDate(intDate: Int): LocalDate {
        // Unlike the lenient Calendar path, LocalDate.of throws DateTimeException for an
        // impossible day such as 20240231.
        return LocalDate.of(intDate / 10000, intDate / 100 % 100, intDate % 100)
    }

    @JvmStatic
    fun convertDateToLocalDate(date: Date): LocalDate {
        // The day is taken in the default time zone through the shared cal.
        val intDate = convertDateToInt(date)
        return convertIntToLocalDate(intDate)
    }

    @JvmStatic
    fun convertIntDateToLong(intDt: Int): Date {
        synchronized(cal) {
            cal.clear()
            // Same noon setup as setCalendarDate, so the returned Date is 12:00 local time on that
            // day.
            cal.set(intDt / 10000, intDt / 100 % 100 - 1, intDt % 100, 12, 0, 0)
            return cal.time
        }
    }
    //endregion

    @JvmStatic
    val strippedDate: Long
        get() = stripTimeFromDate(System.currentTimeMillis())

    /**
     * @return today's yyyymmdd date, looked up again at most every 30 seconds
     */
    @JvmStatic
    val strippedDateInt: Int
        get() {
            // Refreshes only when more than 30,000 ms have passed, so just after midnight the old
            // date can be returned for up to 30 seconds.
            if (lastTodayCheck + 30000 < System.currentTimeMillis()) {
                today = convertDateToInt(Date())
                lastTodayCheck = System.currentTimeMillis()
            }
            return today
        }

    @Deprecated("use getStrippedDateInt() instead", ReplaceWith("getStrippedDateInt()"))
    @JvmStatic
    val strippedDateObj: Date
        get() = stripTimeFromDate(Date(System.currentTimeMillis()))

    /**
     * @return the given time moved to noon (12:00) of the same day, for timezone robustness
     */
    @JvmStatic
    fun stripTimeFromDate(date: Long): Long {
        // Delegates to the Date overload and unwraps millis.
        return stripTimeFromDate(Date(date)).time
    }

    @JvmStatic
    fun stripTimeFromDate(date: Date?): Date {
        synchronized(cal) {
            // Noon rather than midnight, so a one-hour shift in either direction stays on the same
            // day.
            cal.setTime(date)
            stripTimeFromCal(cal)
            return cal.getTime()
        }
    }

    /**
     * Sets the time of [c] to noon, leaving its date unchanged.
     */
    @JvmStatic
    fun stripTimeFromCal(c: Calendar) {
        c[HOUR_OF_DAY] = 12
        c[MINUTE] = 0
        c[SECOND] = 0
        c[MILLISECOND] = 0
    }

    /**
     * Moves [c] to the first moment of its month.
     */
    @JvmStatic
    fun setToBeginningOfMonth(c: Calendar) {
        // getActualMinimum gives day 1 and zero for the time fields, the first instant of the
        // month.
        c[DAY_OF_MONTH] = c.getActualMinimum(DAY_OF_MONTH)
        c[HOUR_OF_DAY] = c.getActualMinimum(HOUR_OF_DAY)
        c[MINUTE] = c.getActualMinimum(MINUTE)
        c[SECOND] = c.getActualMinimum(SECOND)
        c[MILLISECOND] = c.getActualMinimum(MILLISECOND)
    }

    /**
     * Moves [c] to the last moment of its month.
     */
    @JvmStatic
    fun setToEndOfMonth(c: Calendar) {
        // getActualMaximum takes the month's real length, e.g. 29 for February 2024, and
        // 23:59:59.999.
        c[DAY_OF_MONTH] = c.getActualMaximum(DAY_OF_MONTH)
        c[HOUR_OF_DAY] = c.getActualMaximum(HOUR_OF_DAY)
        c[MINUTE] = c.getActualMaximum(MINUTE)
        c[SECOND] = c.getActualMaximum(SECOND)
        c[MILLISECOND] = c.getActualMaximum(MILLISECOND)
    }

    /**
     * @param date The date to use
     * @return [date] at 23:59 of the same day
     */
    @JvmStatic
    fun lastMinuteInDay(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            // Seconds and millis are zeroed, so the result is 23:59:00.000, not the last instant
            // of the day.
            cal[HOUR_OF_DAY] = 23
            cal[MINUTE] = 59
            cal[SECOND] = 0
            cal[MILLISECOND] = 0
            return cal.getTime()
        }
    }

    @JvmStatic
    fun lastMinuteInDay(date: Long): Long {
        return lastMinuteInDay(Date(date)).time
    }

    @JvmStatic
    fun firstMinuteInDay(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            // Only hour and minute are set, so the input's seconds and milliseconds are kept.
            cal[HOUR_OF_DAY] = 0
            cal[MINUTE] = 1
            return cal.getTime()
        }
    }

    @JvmStatic
    fun firstMinuteInDay(date: Long): Long {
        return firstMinuteInDay(Date(date)).time
    }

    @JvmStatic
    fun incrementDate(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            // add() rolls across month and year ends, e.g. Dec 31 becomes Jan 1.
            cal.add(Calendar.DATE, 1)
            return cal.getTime()
        }
    }

    @JvmStatic
    fun incrementDate(date: Int): Int {
        synchronized(cal) {
            // Loads the int date at noon, steps one day and converts back: 20240228 gives
            // 20240229.
            setCalendarDate(cal, date)
            cal.add(Calendar.DATE, 1)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun getDate(year: Int, month: Int, day: Int): Int {
        // Each part is only truncated by modulo, with no range check: (2024, 3, 15) gives
        // 20240315.
        return year % 10000 * 10000 + month % 100 * 100 + day % 100
    }

    @JvmStatic
    fun incrementDate(date: Int, numYears: Int, numMonths: Int, numDays: Int): Int {
        synchronized(cal) {
            // Years, then months, then days; each add clamps the day, so 20240229 plus one year
            // gives 20250228 and 20240131 plus one month gives 20240229.
            setCalendarDate(cal, date)
            cal.add(Calendar.YEAR, numYears)
            cal.add(Calendar.MONTH, numMonths)
            cal.add(Calendar.DATE, numDays)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun calculateDaysBetween(beginDate: Int, endDate: Int): Int {
        synchronized(cal) {
            // Both ends are at noon, and the millis difference is divided by a day and rounded, so
            // 23- or 25-hour DST days still count as one: 20240101 to 20240301 is 60.
            setCalendarDate(cal, beginDate)
            val startDt = cal.getTime().time
            setCalendarDate(cal, endDate)
            val endDt = cal.getTime().time
            return Math.round((endDt - startDt) / (1000f * 60f * 60f * 24f))
        }
    }

    @JvmStatic
    fun calculateDaysInMonth(date: Int): Int {
        synchronized(cal) {
            // Counts forward from the current day until the month changes: for 20240215 there are
            // 15 steps, giving 15 + 15 = 30, and the final decrement yields 29.
            setCalendarDate(cal, date)
            var daysInMonth = cal.get(DAY_OF_MONTH)
            val thisMonth = cal.get(MONTH)
            do {
                daysInMonth++
                cal.add(Calendar.DAY_OF_MONTH, 1)
            } while (cal.get(MONTH) == thisMonth)
            daysInMonth--
            return daysInMonth
        }
    }

    @JvmStatic
    fun calculateDaysInYear(date: Int): Int {
        var yearStart = 0
        var nextYearStart = 0
        synchronized(cal) {
            // Moves to January 1, then one year on, and counts days between them, giving 365 or
            // 366.
            setCalendarDate(cal, date)
            cal.set(DAY_OF_YEAR, 1)
            yearStart = convertCalToInt(cal)
            cal.add(Calendar.YEAR, 1)
            nextYearStart = convertCalToInt(cal)
        }
        return calculateDaysBetween(yearStart, nextYearStart)
    }

    @JvmStatic
    fun monthsInPeriod(start: Int, end: Int): Float {
        var start = start
        var result = 0f
        val first = start
        // Each candidate is first plus n months, not the previous candidate plus one, so day
        // clamping cannot drift (Jan 31 stays the 31st where a month has one).
        do {
            start = incrementDate(first, 0, result.toInt() + 1, 0)
            result++
        } while (start <= end)
        // Undoes the month that passed end. For 20240115 to 20240401 this gives 2 whole months
        // from 20240315, plus 17 / 31 days, about 2.548; an end within the first month gives only
        // the fraction.
        result--
        start = incrementDate(first, 0, result.toInt(), 0)
        return result + calculateDaysBetween(start, end).toFloat() / calculateDaysInMonth(start)
    }

    @JvmStatic
    fun yearsInPeriod(start: Int, end: Int): Float {
        var start = start
        var result = 0f
        synchronized(cal) {
            setCalendarDate(cal, start)
            // Adds years on cal until passing end, then backs off one: 20200301 to 20230901 gives
            // 3 years from 20230301, and monthsInPeriod adds 6 / 12, returning 3.5.
            do {
                cal.add(Calendar.YEAR, 1)
                start = convertCalToInt(cal)
                result++
            } while (start <= end)
            result--
            cal.add(Calendar.YEAR, -1)
            start = convertCalToInt(cal)
        }
        return result + monthsInPeriod(start, end) / 12f
    }

    @JvmStatic
    fun incrementDate(date: Long): Long {
        return incrementDate(Date(date)).time
    }

    @JvmStatic
    fun decrementDate(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal.add(Calendar.DATE, -1)
            return cal.getTime()
        }
    }

    @JvmStatic
    fun decrementMonth(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal.add(Calendar.MONTH, -1)
            return cal.getTime()
        }
    }

    @JvmStatic
    fun incrementMonth(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal.add(Calendar.MONTH, 1)
            return cal.getTime()
        }
    }

    @JvmStatic
    fun decrementDate(date: Long): Long {
        return decrementDate(Date(date)).time
    }

    @JvmStatic
    fun incrementYear(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal.add(Calendar.YEAR, 1)
            return cal.getTime()
        }
    }

    @JvmStatic
    fun incrementYear(date: Int): Int {
        return incrementDate(date, 1, 0, 0)
    }

    @JvmStatic
    fun decrementYear(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal.add(Calendar.YEAR, -1)
            return cal.getTime()
        }
    }

    @JvmStatic
    fun decrementYear(date: Int): Int {
        return incrementDate(date, -1, 0, 0)
    }

    @JvmStatic
    fun firstDayInQuarter(date: Date?): Date {
        synchronized(cal) {
            // firstDayInMonth takes the same lock again, which is allowed for the same thread, and
            // rewrites cal, so cal is reloaded from its result here.
            cal.setTime(firstDayInMonth(date))
            // MONTH is zero-based, so quarters start at 0, 3, 6 and 9; this steps back at most two
            // months.
            while (cal[MONTH] % 3 != 0) {
                cal.add(Calendar.MONTH, -1)
            }
            return cal.getTime()
        }
    }

    @JvmStatic
    fun firstDayInQuarter(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            // Day 1 before stepping months avoids clamping the day, e.g. a 31st landing in a
            // 30-day month.
            cal[DAY_OF_MONTH] = 1
            while (cal[MONTH] % 3 != 0) {
                cal.add(Calendar.MONTH, -1)
            }
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun firstDayInFiscalQuarter(date: Int): Int {
        return firstDayInFiscalQuarter(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun firstDayInFiscalQuarter(date: Int, fiscalYearStartMMDD: Int): Int {
        val fyStartMMDD = fiscalYearStartMMDD
        val year = date / 10000
        // Starts at the fiscal start in the date's own year. With start 401, 20240215 steps back
        // once to 20240101; 20240815 steps forward through 20240701 until 20241001 is past the
        // date, returning 20240701.
        var quarterStart = year * 10000 + fyStartMMDD
        if (quarterStart == date) {
            return quarterStart
        }
        if (quarterStart > date) {
            while (quarterStart > date) {
                quarterStart = incrementDate(quarterStart, 0, -3, 0)
            }
            return quarterStart
        }
        while (true) {
            val nextQDate = incrementDate(quarterStart, 0, 3, 0)
            if (nextQDate > date) {
                return quarterStart
            }
            quarterStart = nextQDate
        }
    }

    @JvmStatic
    fun lastDayInFiscalQuarter(date: Int): Int {
        return lastDayInFiscalQuarter(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun lastDayInFiscalQuarter(date: Int, fiscalYearStartMMDD: Int): Int {
        val firstDay = firstDayInFiscalQuarter(date, fiscalYearStartMMDD)
        // Three months on, one day back: 20240701 gives 20240930.
        return incrementDate(firstDay, 0, 3, -1)
    }

    @JvmStatic
    fun lastDayInQuarter(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(firstDayInMonth(date))
            // Moves forward to March, June, September or December (MONTH 2, 5, 8, 11), then takes
            // that month's last day.
            while (cal[MONTH] % 3 != 2) {
                cal.add(Calendar.MONTH, 1)
            }
            return lastDayInMonth(cal.getTime())
        }
    }

    @JvmStatic
    fun lastDayInQuarter(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal[DAY_OF_MONTH] = 1
            while (cal[MONTH] % 3 != 2) {
                cal.add(Calendar.MONTH, 1)
            }
            val tmpDate = convertCalToInt(cal)
            return lastDayInMonth(tmpDate)
        }
    }

    @JvmStatic
    fun firstDayInMonth(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal[DATE] = 1
            return cal.getTime()
        }
    }

    @JvmStatic
    fun firstDayInMonth(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal[DAY_OF_MONTH] = 1
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun lastDayInMonth(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            val days = cal.getActualMaximum(DATE)
            cal[DATE] = days
            return cal.getTime()
        }
    }

    @JvmStatic
    fun lastDayInMonth(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            // Day 1, next month, back one day, which avoids clamping: 20240215 gives 20240229.
            cal[DAY_OF_MONTH] = 1
            cal.add(Calendar.MONTH, 1)
            cal.add(Calendar.DATE, -1)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun firstDayInYear(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            cal[DAY_OF_YEAR] = 1
            return cal.getTime()
        }
    }

    @JvmStatic
    fun firstDayInYear(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            cal[DAY_OF_YEAR] = 1
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun lastDayInYear(date: Date?): Date {
        synchronized(cal) {
            cal.setTime(date)
            val year = cal[YEAR]
            // getLeastMaximum(DAY_OF_YEAR) is the shortest year's length; stepping day by day
            // until the year changes lands on day 366 in leap years. The input's time of day is
            // kept.
            cal[DAY_OF_YEAR] = cal.getLeastMaximum(DAY_OF_YEAR)
            var tmpDate = cal.getTime()
            while (cal[YEAR] == year) {
                tmpDate = cal.getTime()
                cal.add(Calendar.DATE, 1)
            }
            return tmpDate
        }
    }

    @JvmStatic
    fun lastDayInYear(date: Int): Int {
        synchronized(cal) {
            setCalendarDate(cal, date)
            // January 1, one year on, one day back: always December 31 of the date's year.
            cal[DAY_OF_YEAR] = 1
            cal.add(Calendar.YEAR, 1)
            cal.add(Calendar.DATE, -1)
            return convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun lastDayInFiscalYear(date: Int): Int {
        return lastDayInFiscalYear(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun lastDayInFiscalYear(date: Int, fiscalYearStartMMDD: Int): Int {
        val fyStartMMDD = fiscalYearStartMMDD
        // A date before the fiscal start belongs to the fiscal year that began last year. With
        // start 401, 20240215 gives 20240331 and 20240501 gives 20250331; with 101, mmdd is never
        // smaller, so the result is December 31.
        val mmdd = date % 10000
        val thisYear = date / 10000
        val fyDate = thisYear * 10000 + fyStartMMDD
        return if (mmdd < fyStartMMDD) incrementDate(fyDate, 0, 0, -1) else incrementDate(fyDate, 1, 0, -1)
    }

    @JvmStatic
    fun firstDayInFiscalYear(date: Int): Int {
        return firstDayInFiscalYear(date, fiscalYearStartMMDD)
    }

    @JvmStatic
    fun firstDayInFiscalYear(date: Int, fiscalYearStartMMDD: Int): Int {
        val fyStartMMDD = fiscalYearStartMMDD
        // Same split as lastDayInFiscalYear: with start 401, 20240215 gives 20230401 and 20240501
        // gives 20240401.
        val mmdd = date % 10000
        val thisYear = date / 10000
        return if (mmdd < fyStartMMDD) (thisYear - 1) * 10000 + fiscalYearStartMMDD else thisYear * 10000 + fiscalYearStartMMDD
    }

    @JvmStatic
    fun firstDayInWeek(date: Int): Int {
        // Read before locking; the walk goes back at most six days, e.g. with monday first, Sunday
        // 20240317 gives 20240311.
        val minDOW = minDayOfWeek.javaCalValue
        return synchronized(cal) {
            setCalendarDate(cal, date);
            while (cal[DAY_OF_WEEK] != minDOW) {
                cal.add(Calendar.DATE, -1)
            }
            convertCalToInt(cal)
        }
    }

    @JvmStatic
    fun lastDayInWeek(date: Int): Int {
        // Walks forward at most six days, e.g. with sunday last, Wednesday 20240313 gives
        // 20240317.
        val maxDOW = maxDayOfWeek.javaCalValue
        return synchronized(cal) {
            setCalendarDate(cal, date)
            while (cal[DAY_OF_WEEK] != maxDOW) {
                cal.add(Calendar.DATE, 1)
            }
            convertCalToInt(cal)
        }
    }

    /**
     * @param targetCal Calendar instance for which the executed calculation will be based on
     * @return seconds PASSED since midnight
     */
    @JvmStatic
    @JvmOverloads
    fun getSecondsSinceMidnight(targetCal: Calendar = Calendar.getInstance()): Long {
        // The clone keeps the caller's Calendar unchanged; midnight is in that calendar's own
        // zone, and the difference is real elapsed time, so 14:30 on a normal day gives 52200.
        val midnight = targetCal.clone() as Calendar
        midnight[HOUR_OF_DAY] = 0
        midnight[MINUTE] = 0
        midnight[SECOND] = 0
        midnight[MILLISECOND] = 0
        return (targetCal.getTimeInMillis() - midnight.getTimeInMillis()) / 1000
    }
}
