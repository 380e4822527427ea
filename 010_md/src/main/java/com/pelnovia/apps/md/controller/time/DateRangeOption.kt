/*
 * Defines the fixed relative date-range choices shown to users, each with a resource key for its
 * label, an optional keyboard accelerator, a sort position, and optionally a base option and a
 * DateRangeTransform. getDateRange reads one reference date from DateUtil. It then builds a
 * concrete DateRange either from a per-constant branch or, for options with a paramBase, by
 * transforming the base option's range. A transform, when present, is applied last with the
 * caller's DateRangePeriodParameters or defaults. The companion maps stored values back to
 * constants by resource key or by the deprecated ordinal lookup, falling back to a default.
 */
package com.pelnovia.apps.md.controller.time

import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.DateRangePeriodParameters
import com.zaltaria.pelnovia.model.DateRangeTransform
import com.zaltaria.pelnovia.model.DateRangeUnit
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.resources.DisplayableObject

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/**
 * User-facing labels for the fixed [DateRange] options.
 *
 * This enum depends on utility functions in The DateUtil class to calculate the appropriate ranges for each option.
 */
enum class DateRangeOption(
    override val resourceKey: String,
    hotKey: Int,
    /**
     * A key used to sort the date options in a consistent and reasonable position in displayed lists.
     */
    val sortKey: Int,
    val paramBase: DateRangeOption? = null,
    val transform: DateRangeTransform? = null,
) : DisplayableObject {
    /**
     * fromInt relies on declaration order through ordinals, so inserting or reordering constants
     * changes what stored ordinals resolve to. List position comes from sortKey, grouped by tens:
     * weeks 10-11, months 20-26, quarters 30-32, years 40-45, day counts 50-56 and fiscal 60-66,
     * with all dates at 0, today 2, yesterday 3 and custom at 99.
     */
    DR_YEAR_TO_DATE("year_to_date", KeyEvent.VK_Y, 41),
    DR_FISCAL_YEAR_TO_DATE("fiscal_year_to_date", KeyEvent.VK_E, 61),
    DR_QUARTER_TO_DATE("quarter_to_date", KeyEvent.VK_U, 31),
    DR_MONTH_TO_DATE("month_to_date", KeyEvent.VK_M, 22),
    DR_THIS_YEAR("this_year", KeyEvent.VK_1, 40, transform = DateRangeTransform(DateRangeUnit.year)),
    DR_THIS_FISCAL_YEAR("this_fiscal_year", KeyEvent.VK_F, 60, transform = DateRangeTransform(DateRangeUnit.year)),
    DR_THIS_QUARTER("this_quarter", KeyEvent.VK_2, 30, transform = DateRangeTransform(DateRangeUnit.quarter)),
    DR_THIS_MONTH("this_month", KeyEvent.VK_3, 21, transform = DateRangeTransform(DateRangeUnit.month)),
    DR_LAST_YEAR("last_year", KeyEvent.VK_5, 42, transform = DateRangeTransform(DateRangeUnit.year)),
    /**
     * Options with a paramBase have no branch in getDateRange. Their range is the base option's
     * range passed through their own transform, here DR_LAST_YEAR's range with a year count of 2.
     * A hotKey of 0 leaves keyStroke null.
     */
    DR_LAST_TWO_YEARS("dr_last_two_years", 0, 43, paramBase = DR_LAST_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 2)),
    DR_LAST_THREE_YEARS("dr_last_three_years", 0, 44, paramBase = DR_LAST_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 3)),
    DR_LAST_FIVE_YEARS("dr_last_five_years", 0, 45, paramBase = DR_LAST_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 5)),
    DR_LAST_FISCAL_YEAR("last_fiscal_year", KeyEvent.VK_L, 63, transform = DateRangeTransform(DateRangeUnit.year)),
    DR_LAST_TWO_FISCAL_YEARS("dr_last_two_fiscal_years", 0, 64, paramBase = DR_LAST_FISCAL_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 2)),
    DR_LAST_THREE_FISCAL_YEARS("dr_last_three_fiscal_years", 0, 65, paramBase = DR_LAST_FISCAL_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 3)),
    DR_LAST_FIVE_FISCAL_YEARS("dr_last_five_fiscal_years", 0, 66, paramBase = DR_LAST_FISCAL_YEAR, transform = DateRangeTransform(DateRangeUnit.year, 5)),
    DR_LAST_FISCAL_QUARTER("last_fiscal_quarter", 0, 62, transform =DateRangeTransform(DateRangeUnit.quarter)),
    DR_LAST_QUARTER("last_quarter", KeyEvent.VK_6, 32, transform =DateRangeTransform(DateRangeUnit.quarter)),
    DR_LAST_MONTH("last_month", KeyEvent.VK_7, 23, transform =DateRangeTransform(DateRangeUnit.month)),
    DR_LAST_12_MONTHS("last_12_months", KeyEvent.VK_9, 24, paramBase = DR_LAST_MONTH, transform = DateRangeTransform(DateRangeUnit.month,12)),
    DR_LAST_18_MONTHS("dr_last_18_months", 0, 25, paramBase = DR_LAST_MONTH, transform = DateRangeTransform(DateRangeUnit.month,18)),
    DR_LAST_24_MONTHS("dr_last_24_months", 0, 26, paramBase = DR_LAST_MONTH, transform = DateRangeTransform(DateRangeUnit.month,24)),
    DR_ALL_DATES("all_dates", KeyEvent.VK_A, 0),
    DR_CUSTOM_DATE("custom_date", KeyEvent.VK_D, 99),
    DR_THIS_WEEK("this_week", KeyEvent.VK_4, 10, transform = DateRangeTransform(DateRangeUnit.week)),
    DR_LAST_WEEK("last_week", KeyEvent.VK_8, 11, transform = DateRangeTransform(DateRangeUnit.week)),
    DR_LAST_1_DAY("last_1_day", KeyEvent.VK_T, 50),
    /**
     * Day-count options have no paramBase, so getDateRange gives them the single reference day and
     * leaves the span to their day transform and its count.
     */
    DR_LAST_30_DAYS("last_30_days", KeyEvent.VK_MINUS, 51, transform = DateRangeTransform(DateRangeUnit.day, 30)),
    DR_LAST_60_DAYS("dr_last_60_days", 0, 52, transform = DateRangeTransform(DateRangeUnit.day, 60)),
    DR_LAST_90_DAYS("dr_last_90_days", 0, 53, transform = DateRangeTransform(DateRangeUnit.day, 90)),
    DR_LAST_120_DAYS("dr_last_120_days", 0, 54, transform = DateRangeTransform(DateRangeUnit.day, 120)),
    DR_LAST_180_DAYS("dr_last_180_days", 0, 55, transform = DateRangeTransform(DateRangeUnit.day, 180)),
    DR_LAST_365_DAYS("last_365_days", KeyEvent.VK_0, 56, transform = DateRangeTransform(DateRangeUnit.day, 365)),

    DR_YESTERDAY("dr_yesterday", 0, 3, transform = DateRangeTransform(DateRangeUnit.day)),
    DR_TODAY("dr_today", 0, 2, transform = DateRangeTransform(DateRangeUnit.day)),
    DR_NEXT_MONTH("dr_next_month", 0, 20, transform = DateRangeTransform(DateRangeUnit.month)),

    ;

    /**
     * Provides suitable keyboard accelerators to quickly pick an option from a list.
     */
    val keyStroke: KeyStroke? =
        if (hotKey == 0) {
            // A hotKey of 0 marks an option with no accelerator, for example DR_LAST_TWO_YEARS.
            null
        } else {
            // The listed key code is paired with the GUI's accelerator modifier mask.
            KeyStroke.getKeyStroke(hotKey, PelnoviaGUI.ACCELERATOR_MASK)
        }

    /**
     * Whether this option has a transform to apply to its range.
     */
    val isTransformable: Boolean
        get() = this.transform != null

    /**
     * @param dateParams Period parameters for the transform; defaults are used when null
     *
     * @return The [DateRange] represented by this option, optionally transformed
     */
    @JvmOverloads
    fun getDateRange(dateParams: DateRangePeriodParameters? = null): DateRange {
        // Example: DR_LAST_TWO_YEARS calls DR_LAST_YEAR.getDateRange() with no parameters, which
        // applies DR_LAST_YEAR's own year transform with defaults. The result is then transformed
        // again with a year count of 2 and the caller's parameters.
        if (this.paramBase != null) {
            // Kotlin assert runs only when JVM assertions are enabled. Every constant shown with a
            // paramBase also sets a transform.
            assert(this.transform != null) { "Coding error: Encountered a DateRangeOption ${this.name} with a base but no transform units" }
            // In this branch dateParams is passed as given and may be null, unlike the defaulted
            // parameters used for the other options.
            return this.transform!!.transform(
                this.paramBase.getDateRange(),
                dateParams
            )
        }
        
        // Default parameters are created only when the caller passed null.
        val defaultedParams = dateParams ?: run {
            DateRangePeriodParameters()
        }
        
        // The reference date is read once, so both ends of each range below come from the same
        // value.
        val strippedDateInt: Int = DateUtil.getStrippedDateInt()

        // Every constant without a paramBase has a branch here, so the else branch below is not
        // reached by the current constants.
        val dateRange: DateRange = when (this) {

            // The to-date options start at the period's first day and end at the reference date
            // itself.
            DR_YEAR_TO_DATE -> DateRange( DateUtil.firstDayInYear(strippedDateInt), strippedDateInt)
            DR_FISCAL_YEAR_TO_DATE -> DateRange( DateUtil.firstDayInFiscalYear(strippedDateInt), strippedDateInt)
            DR_QUARTER_TO_DATE -> DateRange( DateUtil.firstDayInQuarter(strippedDateInt), strippedDateInt)
            DR_MONTH_TO_DATE -> DateRange( DateUtil.firstDayInMonth(strippedDateInt), strippedDateInt)

            // The "this" options span the whole period that contains the reference date.
            DR_THIS_YEAR -> DateRange( DateUtil.firstDayInYear(strippedDateInt), DateUtil.lastDayInYear(strippedDateInt))
            DR_THIS_FISCAL_YEAR -> DateRange( DateUtil.firstDayInFiscalYear(strippedDateInt), DateUtil.lastDayInFiscalYear(strippedDateInt))
            DR_THIS_QUARTER -> DateRange( DateUtil.firstDayInQuarter(strippedDateInt), DateUtil.lastDayInQuarter(strippedDateInt))

            DR_THIS_MONTH -> DateRange( DateUtil.firstDayInMonth(strippedDateInt), DateUtil.lastDayInMonth(strippedDateInt))

            // Last year steps the reference date back a year and then takes that year's bounds.
            DR_LAST_YEAR -> DateRange( DateUtil.firstDayInYear(DateUtil.decrementYear(strippedDateInt)), DateUtil.lastDayInYear(DateUtil.decrementYear(strippedDateInt)))
            // Last fiscal year takes the current fiscal year's bounds and then steps each end back
            // a year.
            DR_LAST_FISCAL_YEAR -> DateRange( DateUtil.decrementYear(DateUtil.firstDayInFiscalYear(strippedDateInt)), DateUtil.decrementYear(DateUtil.lastDayInFiscalYear(strippedDateInt)))
            // The reference date is moved with incrementDate, and the fiscal-quarter bounds around
            // the moved date form the range.
            DR_LAST_FISCAL_QUARTER -> DateUtil.incrementDate(strippedDateInt, 0, -3, 0).let{ range -> DateRange( DateUtil.firstDayInFiscalQuarter(range), DateUtil.lastDayInFiscalQuarter(range)) }

            // Same shift as the fiscal variant, but bounded by the quarter helpers that do not use
            // the fiscal-year setting.
            DR_LAST_QUARTER -> DateUtil.incrementDate(strippedDateInt, 0, -3, 0).let{ range -> DateRange( DateUtil.firstDayInQuarter(range), DateUtil.lastDayInQuarter(range)) }
            // Both ends are derived from the first day of the current month: one offset earlier
            // for the start, one day earlier for the end.
            DR_LAST_MONTH -> DateUtil.firstDayInMonth(strippedDateInt).let{ range -> DateRange( DateUtil.incrementDate(range, 0, -1, 0), DateUtil.incrementDate(range, 0, 0, -1)) }

            // Uses DateRange's no-argument constructor, the same value the else branch falls back
            // to.
            DR_ALL_DATES -> DateRange()
            DR_CUSTOM_DATE -> DateRange( 0, DateUtil.incrementDate(strippedDateInt, 1,0, 0))

            DR_THIS_WEEK -> DateRange( DateUtil.firstDayInWeek(strippedDateInt), DateUtil.lastDayInWeek(strippedDateInt))
            // Last week spans from seven days before the current week's first day up to the day
            // before it.
            DR_LAST_WEEK -> DateUtil.firstDayInWeek(strippedDateInt).let{ range -> DateRange( DateUtil.incrementDate(range, 0, 0, -7), DateUtil.incrementDate(range, 0, 0, -1)) }

            DR_LAST_1_DAY -> DateRange( DateUtil.incrementDate(strippedDateInt, 0, 0, -1), strippedDateInt)
            // A single-day base range. The transform built with the option's day count sets the
            // actual span.
            DR_LAST_30_DAYS, DR_LAST_60_DAYS, DR_LAST_90_DAYS, DR_LAST_120_DAYS, DR_LAST_180_DAYS, DR_LAST_365_DAYS -> DateRange(strippedDateInt, strippedDateInt)

            DR_YESTERDAY -> DateUtil.incrementDate(strippedDateInt, 0, 0, -1).let { range -> DateRange(range, range) }
            DR_TODAY -> DateRange( strippedDateInt, strippedDateInt)
            // The month bounds are taken around the reference date after it is moved forward with
            // incrementDate.
            DR_NEXT_MONTH -> DateUtil.incrementDate(strippedDateInt, 0, 1, 0).let { range -> DateRange( DateUtil.firstDayInMonth(range), DateUtil.lastDayInMonth(range)) }

            else -> DateRange().also {
                // Reached only by a constant with neither a branch above nor a paramBase. With
                // assertions disabled it silently yields an empty DateRange().
                assert(false) { "Coding error! Encountered DateRangeOption ${this.name} with no relative base, but also no implementation in getDateRange()"}
            }
        }

        // Options without a transform, such as DR_ALL_DATES or DR_CUSTOM_DATE, return the branch's
        // range unchanged.
        return this.transform?.transform(dateRange, defaultedParams) ?: dateRange
    }

    companion object{
        const val CONFIG_KEY = "daterange_option"

        const val DEFAULT_FISCAL_YEAR_START = 101
        @JvmField
        val DEFAULT: DateRangeOption = DR_YEAR_TO_DATE

        /**
         * Returns [DEFAULT] when no option has the given ordinal.
         */
        @Deprecated("Please do not use enum ordinals, switch to the resource key and use DateRangeOption.fromKey()")
        @JvmStatic
        fun fromInt(value: Int): DateRangeOption {
            // Linear scan by ordinal: fromInt(0) gives DR_YEAR_TO_DATE, fromInt(3) gives
            // DR_MONTH_TO_DATE, and fromInt(99) or any negative value falls through to DEFAULT.
            DateRangeOption.values().forEach {
                if (it.ordinal == value)
                    return it
            }
            return DEFAULT
        }

        @JvmStatic
        @JvmOverloads
        fun fromKey(key: String?, defaultValue: DateRangeOption? = null): DateRangeOption? {
            key ?: return defaultValue
            // The match is exact and case-sensitive on resourceKey. A null key or an unmatched key
            // returns defaultValue, which is itself null unless supplied.
            return DateRangeOption.values().firstOrNull { it.resourceKey == key } ?: defaultValue
        }
    }
}
