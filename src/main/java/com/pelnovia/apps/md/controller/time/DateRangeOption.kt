package com.pelnovia.apps.md.controller.time

import com.pelnovia.apps.md.controller.DateRange
import com.pelnovia.apps.md.controller.UserPreferences
import com.pelnovia.apps.md.controller.Util
import java.util.Calendar

/**
 * sortKey is not unique. Variants share their group's key, for example all last-N-years options
 * use 7, so ordering among equal keys depends on the sort used.
 */
enum class DateRangeOption(private val _resourceKey: kotlin.String, hotKey: kotlin.Int, val sortKey: kotlin.Int, val paramBase: com.pelnovia.apps.md.controller.time.DateRangeOption? = null, val transform: DateRangeTransform? = null) : com.pelnovia.apps.md.view.resources.DisplayableObject {

    DR_YEAR_TO_DATE("year_to_date", java.awt.event.KeyEvent.VK_Y, 0),
    DR_FISCAL_YEAR_TO_DATE("fiscal_year_to_date", java.awt.event.KeyEvent.VK_E, 0),
    DR_QUARTER_TO_DATE("quarter_to_date", java.awt.event.KeyEvent.VK_U, 1),
    DR_MONTH_TO_DATE("month_to_date", java.awt.event.KeyEvent.VK_M, 2),
    DR_THIS_YEAR("this_year", java.awt.event.KeyEvent.VK_1, 3, transform = DateRangeTransform(DateRangeUnit.year)),
    DR_THIS_FISCAL_YEAR("this_fiscal_year", java.awt.event.KeyEvent.VK_F, 4, transform = DateRangeTransform(DateRangeUnit.year)),
    DR_THIS_QUARTER("this_quarter", java.awt.event.KeyEvent.VK_2, 5, transform = DateRangeTransform(DateRangeUnit.quarter)),
    DR_THIS_MONTH("this_month", java.awt.event.KeyEvent.VK_3, 6, transform = DateRangeTransform(DateRangeUnit.month)),
    DR_LAST_YEAR("last_year", java.awt.event.KeyEvent.VK_5, 7, transform = DateRangeTransform(DateRangeUnit.year)),
    /**
     * hotKey 0 means no accelerator, so keyStroke is null for this and every other hotKey = 0
     * option.
     */
    DR_LAST_TWO_YEARS("dr_last_two_years", hotKey = 0, 7, paramBase = DR_LAST_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 2)),
    DR_LAST_THREE_YEARS("dr_last_three_years", hotKey = 0, 7, paramBase = DR_LAST_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 3)),
    DR_LAST_FIVE_YEARS("dr_last_five_years", hotKey = 0, 7, paramBase = DR_LAST_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 5)),
    DR_LAST_FISCAL_YEAR("last_fiscal_year", java.awt.event.KeyEvent.VK_L, 8, transform = DateRangeTransform(DateRangeUnit.year)),
    DR_LAST_TWO_FISCAL_YEARS("dr_last_two_fiscal_years", hotKey = 0, 8, paramBase = DR_LAST_FISCAL_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 2)),
    DR_LAST_THREE_FISCAL_YEARS("dr_last_three_fiscal_years", hotKey = 0, 8, paramBase = DR_LAST_FISCAL_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 3)),
    DR_LAST_FIVE_FISCAL_YEARS("dr_last_five_fiscal_years", hotKey = 0, 8, paramBase = DR_LAST_FISCAL_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 5)),
    DR_LAST_FISCAL_QUARTER("last_fiscal_quarter", hotKey = 0, 0, transform = DateRangeTransform(DateRangeUnit.quarter)),
    DR_LAST_QUARTER("last_quarter", java.awt.event.KeyEvent.VK_6, 9, transform = DateRangeTransform(DateRangeUnit.quarter)),
    DR_LAST_MONTH("last_month", java.awt.event.KeyEvent.VK_7, 10, transform = DateRangeTransform(DateRangeUnit.month)),
    DR_LAST_12_MONTHS("last_12_months", java.awt.event.KeyEvent.VK_9, 11, paramBase = DR_LAST_MONTH, transform = DateRangeTransform(DateRangeUnit.month, 12)),
    DR_LAST_18_MONTHS("dr_last_18_months", hotKey = 0, 11, paramBase = DR_LAST_MONTH, transform = DateRangeTransform(DateRangeUnit.month, 18)),
    DR_LAST_24_MONTHS("dr_last_24_months", hotKey = 0, 11, paramBase = DR_LAST_MONTH, transform = DateRangeTransform(DateRangeUnit.month, 24)),
    DR_ALL_DATES("all_dates", java.awt.event.KeyEvent.VK_A, 15),
    DR_CUSTOM_DATE("custom_date", java.awt.event.KeyEvent.VK_D, 16),
    DR_THIS_WEEK("this_week", java.awt.event.KeyEvent.VK_4, 6, transform = DateRangeTransform(DateRangeUnit.week)),
    DR_LAST_WEEK("last_week", java.awt.event.KeyEvent.VK_8, 10, transform = DateRangeTransform(DateRangeUnit.week)),
    DR_LAST_1_DAY("last_1_day", java.awt.event.KeyEvent.VK_T, 14),
    DR_LAST_30_DAYS("last_30_days", java.awt.event.KeyEvent.VK_MINUS, 13, transform = DateRangeTransform(DateRangeUnit.day, 30)),
    DR_LAST_60_DAYS("dr_last_60_days", hotKey = 0, 13, transform = DateRangeTransform(DateRangeUnit.day, 60)),
    DR_LAST_90_DAYS("dr_last_90_days", hotKey = 0, 13, transform = DateRangeTransform(DateRangeUnit.day, 90)),
    DR_LAST_120_DAYS("dr_last_120_days", hotKey = 0, 13, transform = DateRangeTransform(DateRangeUnit.day, 120)),
    DR_LAST_180_DAYS("dr_last_180_days", hotKey = 0, 13, transform = DateRangeTransform(DateRangeUnit.day, 180)),
    DR_LAST_365_DAYS("last_365_days", java.awt.event.KeyEvent.VK_0, 12, transform = DateRangeTransform(DateRangeUnit.day, 365)),
    DR_YESTERDAY("dr_yesterday", hotKey = 0, 14, transform = DateRangeTransform(DateRangeUnit.day)),
    DR_TODAY("dr_today", hotKey = 0, 14, transform = DateRangeTransform(DateRangeUnit.day)),
    DR_NEXT_MONTH("dr_next_month", hotKey = 0, 14, transform = DateRangeTransform(DateRangeUnit.month));

    override fun getResourceKey(): kotlin.String = _resourceKey

    /**
     * The key stroke (hot key) that will activate the range (for hot keys), or null if no accelerator key is defined
     */
    val keyStroke: javax.swing.KeyStroke? = if (hotKey == 0) null else javax.swing.KeyStroke.getKeyStroke(hotKey, com.pelnovia.apps.md.view.gui.PelnoviaGUI.ACCELERATOR_MASK)

    /**
     * If true, we can set this DateRange to a parameterized DateRange effect (e.g. this month, offset by 3)
     */
    val isTransformable: Boolean get() = transform != null

    /**
     * For parameterizable date ranges, this method will return the date range for this item, applying the supplied
     * parameters.  For non-parameterizable date ranges, then `parameters` will be ignored.
     *
     * @param parameters an optional container for parameters used to determine the exact date range to use.
     * @return the DateRange referenced by this option and parameters.  sample usages:
     * * for DateRangeOption.DR_LAST_N_DAYS, the number of days before today will be used from the parameters
     * * For all DR_LAST_N_YEARS variants, the number of years (prior to the base year) will be used from the parameters
     */
    @JvmOverloads
    fun getDateRange(parameters: DateRangePeriodParameters? = null): DateRange {
        // Options with a paramBase compute nothing themselves. They take the base option's range
        // and apply their own transform, so they need no branch in the when below.
        if (paramBase != null) {
            var result: DateRange
            val base = paramBase
            assert(transform != null) {
                ("Coding error: Encountered a DateRangeOption " + name
                        + " with a base but no transform units")
            }
            // Only the caller's parameters reach this transform, and they may be null here; the
            // base range itself is computed with default parameters. If transform is null, this
            // line throws a NullPointerException whenever assertions are disabled.
            result = transform!!.transform(base.getDateRange(), parameters)
            return result
        }
        // Null parameters are replaced by a fresh default instance, so the transforms below never
        // receive null on this path.
        val useParameters = parameters
                ?: DateRangePeriodParameters()
        val todayInt = Util.getStrippedDateInt()
        val result: DateRange
        when (this) {
            DR_YEAR_TO_DATE -> result = DateRange(Util.firstDayInYear(todayInt), todayInt)
            DR_FISCAL_YEAR_TO_DATE -> result = DateRange(firstDayInFiscalYear(todayInt), todayInt)
            DR_QUARTER_TO_DATE -> result = DateRange(Util.firstDayInQuarter(todayInt), todayInt)
            DR_MONTH_TO_DATE -> result = DateRange(Util.firstDayInMonth(todayInt), todayInt)
            DR_THIS_YEAR -> result = DateRange(Util.firstDayInYear(todayInt), Util.lastDayInYear(todayInt))
            DR_THIS_FISCAL_YEAR -> result = DateRange(
                    firstDayInFiscalYear(todayInt), lastDayInFiscalYear(todayInt)
            )

            DR_THIS_QUARTER -> result = DateRange(Util.firstDayInQuarter(todayInt), Util.lastDayInQuarter(todayInt))
            DR_THIS_MONTH -> result = DateRange(Util.firstDayInMonth(todayInt), Util.lastDayInMonth(todayInt))
            // On 15 March 2024 this gives 1 January to 31 December 2023.
            DR_LAST_YEAR -> result = DateRange(
                    Util.firstDayInYear(Util.decrementYear(todayInt)), Util.lastDayInYear(Util.decrementYear(todayInt))
            )

            // Unlike DR_LAST_YEAR, this shifts the start of the current fiscal year back by a
            // year and ends the day before the current fiscal year, rather than shifting today first.
            DR_LAST_FISCAL_YEAR -> result = DateRange(
                    Util.decrementYear(firstDayInFiscalYear(todayInt)),
                    Util.incrementDate(firstDayInFiscalYear(todayInt), 0, 0, -1)
            )

            DR_LAST_FISCAL_QUARTER -> {
                // Stepping back three months always lands in the previous quarter. For example, 15
                // May becomes 15 February, which lies in the first quarter.
                val day = Util.incrementDate(todayInt, 0, -3, 0)
                result = DateRange(firstDayInFiscalQuarter(day), lastDayInFiscalQuarter(day))
            }

            DR_LAST_QUARTER -> {
                val day = Util.incrementDate(todayInt, 0, -3, 0)
                result = DateRange(Util.firstDayInQuarter(day), Util.lastDayInQuarter(day))
            }

            // This starts from the first of the month so that stepping back one month cannot
            // overflow the day of the month. On 31 March it gives 1 February through the last day
            // of February.
            DR_LAST_MONTH -> {
                val day = Util.firstDayInMonth(todayInt)
                result = DateRange(
                        Util.incrementDate(day, 0, -1, 0), Util.incrementDate(day, 0, 0, -1)
                )
            }

            DR_ALL_DATES -> result = DateRange()
            // The custom default runs from the zero date to one year after today.
            DR_CUSTOM_DATE -> result = DateRange(0, Util.incrementDate(todayInt, 1, 0, 0))
            DR_THIS_WEEK -> result = DateRange(firstDayInWeek(todayInt), lastDayInWeek(todayInt))
            DR_LAST_WEEK -> {
                val day = firstDayInWeek(todayInt)
                // Last week runs from seven days before the current week's first day to the day
                // before it. Its alignment therefore follows firstDayInWeek.
                result = DateRange(Util.incrementDate(day, 0, 0, -7), Util.incrementDate(day, 0, 0, -1))
            }

            // This spans two days, yesterday and today, whereas DR_YESTERDAY covers only
            // yesterday.
            DR_LAST_1_DAY -> result = DateRange(Util.incrementDate(todayInt, 0, 0, -1), todayInt)
            DR_YESTERDAY -> {
                val yday = Util.incrementDate(todayInt, 0, 0, -1)
                result = DateRange(yday, yday)
            }

            DR_TODAY -> result = DateRange(todayInt, todayInt)
            DR_NEXT_MONTH -> {
                val day = Util.incrementDate(todayInt, 0, 1, 0)
                result = DateRange(Util.firstDayInMonth(day), Util.lastDayInMonth(day))
            }

            // The N-days options start as a single-day range at today. The span of N days comes
            // only from the transform applied after the when, so without a transform they would
            // cover today alone.
            DR_LAST_30_DAYS, DR_LAST_60_DAYS, DR_LAST_90_DAYS, DR_LAST_120_DAYS, DR_LAST_180_DAYS, DR_LAST_365_DAYS -> result =
                    DateRange(todayInt, todayInt)

            else -> {
                // This is reached only by a constant with neither a paramBase nor a branch above.
                // With assertions disabled it silently returns an empty DateRange.
                assert(false) {
                    "Coding error! Encountered DateRangeOption " +
                            name + " with no relative base, but also no implementation in getDateRange()"
                }
                result = DateRange()
            }
        }
        // A null result from the transform falls back to the untransformed range, so a failed
        // transform still yields the base period.
        if (transform != null) {
            val transformed = transform.transform(result, useParameters)
            if (transformed != null) {
                return transformed
            }
        }
        return result
    }

    companion object {
        /** The first day (mmdd) of the fiscal year, from the preferences. */
        private fun fiscalYearStartMMDD(): Int =
                UserPreferences.getInstance().getIntSetting("gen.fiscal_year_start_mmdd", DEFAULT_FISCAL_YEAR_START)

        /** The first day of the fiscal year that contains the date. */
        private fun firstDayInFiscalYear(date: Int): Int {
            val mmdd = fiscalYearStartMMDD()
            var start = (date / 10000) * 10000 + mmdd
            if (start > date) start = Util.decrementYear(start)
            return start
        }

        private fun lastDayInFiscalYear(date: Int): Int =
                Util.incrementDate(Util.incrementYear(firstDayInFiscalYear(date)), 0, 0, -1)

        /** The first day of the fiscal quarter (three months from the fiscal year start) that contains the date. */
        private fun firstDayInFiscalQuarter(date: Int): Int {
            var start = firstDayInFiscalYear(date)
            while (Util.incrementDate(start, 0, 3, 0) <= date) {
                start = Util.incrementDate(start, 0, 3, 0)
            }
            return start
        }

        private fun lastDayInFiscalQuarter(date: Int): Int =
                Util.incrementDate(firstDayInFiscalQuarter(date), 0, 3, -1)

        /** The first day of the week (as the locale starts weeks) that contains the date. */
        private fun firstDayInWeek(date: Int): Int {
            val cal = Calendar.getInstance()
            cal.time = Util.convertIntDateToLong(date)
            while (cal.get(Calendar.DAY_OF_WEEK) != cal.firstDayOfWeek) {
                cal.add(Calendar.DAY_OF_MONTH, -1)
            }
            return Util.convertCalToInt(cal)
        }

        private fun lastDayInWeek(date: Int): Int = Util.incrementDate(firstDayInWeek(date), 0, 0, 6)

        const val CONFIG_KEY = "daterange_option"
        const val DEFAULT_FISCAL_YEAR_START: Int = 101
        @JvmField
        val DEFAULT: DateRangeOption = DR_YEAR_TO_DATE

        /**
         * @param value some integer.
         * @return a DateRangeOption for that number, or [DEFAULT] if no option has that ordinal.
         * @deprecated Please do not use enum ordinals, switch to the resource key and use [fromKey]
         */
        @JvmStatic
        @Deprecated("Please do not use enum ordinals, switch to the resource key and use DateRangeOption.fromKey()")
        fun fromInt(value: Int): DateRangeOption {
            // This matches by ordinal, so reordering or inserting constants changes what stored
            // integers resolve to. Any value with no matching ordinal, including negatives, yields
            // DEFAULT.
            for (type in DateRangeOption.values()) {
                if (type.ordinal == value) {
                    return type
                }
            }
            return DEFAULT
        }

        @JvmOverloads
        @JvmStatic
        fun fromKey(key: String?, defaultValue: DateRangeOption? = null): DateRangeOption? {
            if (key == null) {
                return defaultValue
            }
            // Matching is exact and case-sensitive against resourceKey. A null or unknown key
            // returns defaultValue, which is itself null unless one is supplied.
            for (type in DateRangeOption.values()) {
                if (type.getResourceKey() == key) {
                    return type
                }
            }
            return defaultValue
        }
    }
}

/**
 * The units a date range can be stretched by.
 */
enum class DateRangeUnit { day, week, month, quarter, year }

/**
 * Parameters of a parameterised date range: the number of units it covers (for example the N of
 * "last N days"); null keeps the option's own number.
 */
class DateRangePeriodParameters @JvmOverloads constructor(val count: Int? = null)

/**
 * Stretches a date range so that it covers `count` units ending with the range's last unit: the
 * start moves back by (count - 1) units. For example last month with 12 months gives the last 12
 * whole months, and today with 30 days gives the last 30 days.
 */
class DateRangeTransform @JvmOverloads constructor(val unit: DateRangeUnit, val count: Int = 1) {
    fun transform(range: DateRange, parameters: DateRangePeriodParameters?): DateRange {
        val n = parameters?.count ?: count
        if (n <= 1) return range
        val back = n - 1
        val start = when (unit) {
            DateRangeUnit.day -> Util.incrementDate(range.startDateInt, 0, 0, -back)
            DateRangeUnit.week -> Util.incrementDate(range.startDateInt, 0, 0, -7 * back)
            DateRangeUnit.month -> Util.incrementDate(range.startDateInt, 0, -back, 0)
            DateRangeUnit.quarter -> Util.incrementDate(range.startDateInt, 0, -3 * back, 0)
            DateRangeUnit.year -> Util.incrementDate(range.startDateInt, -back, 0, 0)
        }
        return DateRange(start, range.endDateInt)
    }
}
