package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * BudgetPeriod is a wrapper around date intervals used by the budget
 */
class BudgetPeriod {

	/**
	 * The period type is fixed before setStartDate runs, because endDate is derived from it.
	 */
	var periodType: PeriodType
		private set
	var startDate: Int = 0
		private set
	var endDate: Int = 0
		private set

	@Deprecated("please use the BudgetPeriod(int startDate, PeriodType periodType) constructor")
	constructor(startDate: Date, periodType: PeriodType) : this(DateUtil.convertDateToInt(startDate), periodType)

	/**
	 * Dates are yyyymmdd integers. endDate is derived here rather than passed in.
	 */
	constructor(startDate: Int, periodType: PeriodType) {
		this.periodType = periodType
		setStartDate(startDate)
	}

	fun setPeriodType(periodType: PeriodType) {
		// Setting the same type again keeps the current dates.
		if (this.periodType == periodType) {
			return
		}

		val oldPeriodType = this.periodType
		this.periodType = periodType

		val newDate = when(oldPeriodType) {
			/* if we are switching from WEEKLY to MONTHLY, we want to figure out the month that OVERLAPS the most with the
			 * current period start date. We do this by getting the first day of the current month
			 * (periodType.getFirstDayInPeriod(today)) and check if this date is within dateRange, and if so use
			 * the actual endDate (the end date of the current weekly cycle)
			 */
			null -> startDate
			PeriodType.WEEK -> {
				var periodDate = startDate

				if (periodType == PeriodType.MONTH) {
					val firstDayOfMonth = periodType.getFirstDayInPeriod(DateUtil.getStrippedDateInt())

					// This uses today's month, not the week's. If the current week straddles the
					// first of this month, the week's end date picks the month, so the period
					// lands on this month rather than the one before.
					if (dateRange.contains(firstDayOfMonth)) {
						periodDate = endDate
					}
				}

				periodType.getFirstDayInPeriod(periodDate)
			}

			PeriodType.MONTH -> {
				/* if we are switching from Month to Week, we want to generate weeks that end as the user would
				 * expect based on what the current budget's end date would be.
				 */
				when (periodType) {
					PeriodType.WEEK -> {
						val today = DateUtil.getStrippedDateInt()
						val currentDate = oldPeriodType.getFirstDayInPeriod(today)

						// If the budget already shows the current month, weeks start at the week
						// containing today.
						if (currentDate == startDate) {
							periodType.getFirstDayInPeriod(today)
						} else {
							// Otherwise walk forward from the first of the current month to the
							// locale's first day of the week. For example, a month starting on
							// Wednesday with Sunday-first weeks moves ahead 4 days.
							val cal = Calendar.getInstance()
							cal.time = DateUtil.convertIntDateToLong(PeriodType.MONTH.getFirstDayInPeriod(today))
							val firstDOW = cal.firstDayOfWeek
							while(cal.get(Calendar.DAY_OF_WEEK) != firstDOW) {
								cal.add(Calendar.DATE, 1)
							}

							DateUtil.convertCalToInt(cal)
						}
					}
					else -> this.periodType.getFirstDayInPeriod(startDate)
				}
			}
			// Leaving YEAR always re-anchors on today, not on the old start date.
			PeriodType.YEAR -> this.periodType.getFirstDayInPeriod(DateUtil.getStrippedDateInt())
			else -> startDate
		}

		setStartDate(newDate)
	}

	fun setStartDate(date: Int) {
		this.startDate = date
		// The end is one day before the next period begins, so the range is inclusive on both
		// ends.
		this.endDate = DateUtil.incrementDate(periodType.addPeriodToDate(startDate), 0, 0, -1)
	}

	val dateRange: DateRange
		get() = DateRange(this.startDate, this.endDate)

	val description: String
		get() {
			return when(periodType) {
				PeriodType.WEEK, PeriodType.BIWEEK -> weeklyFormat.format(DateUtil.convertIntDateToLong(startDate))
				PeriodType.MONTH -> monthFormat.format(DateUtil.convertIntDateToLong(startDate))
				// yyyymmdd divided by 10000 leaves the year, e.g. 20240315 gives 2024.
				PeriodType.YEAR -> "${startDate / 10000}"
				else -> throw IllegalArgumentException("Invalid PeriodType. Allowed values: WEEK|BIWEEKLY|MONTH|YEAR")
			}
		}

	fun overlap(item: BudgetItem): Boolean {
        val itemStart = item.intervalStartDate
        val itemEnd = item.intervalEndDate

        val myStart = startDate
        val myEnd = endDate

        // All bounds are inclusive, so sharing a single day counts as overlap.
        return (itemStart in myStart..myEnd) || (itemEnd in myStart..myEnd) || (myStart in itemStart..itemEnd) || (myEnd in itemStart..itemEnd)
	}

	operator fun contains(item: BudgetItem): Boolean {
        val startInterval = item.intervalStartDate
        val endInterval = item.intervalEndDate

        // The item must lie entirely within this period, with both ends inclusive.
        return startInterval >= startDate && endInterval <= endDate
	}

    private val previousPeriodStartDate: Int
        get() = periodType.incrementDateByPeriod(startDate, -1)

	private val nextPeriodStartDate: Int
        get() = periodType.incrementDateByPeriod(startDate, 1)

	fun getPreviousBudgetPeriod(): BudgetPeriod {
		return BudgetPeriod( previousPeriodStartDate, periodType)
	}

	fun getNextBudgetPeriod(): BudgetPeriod {
		return BudgetPeriod(nextPeriodStartDate, periodType)
	}

	override fun toString(): String {
		return "$startDate->$endDate"
	}

	companion object {

		// budget interval codes: 2 = weekly, 3 = biweekly, 6 = monthly, 10 = yearly
		fun getPeriodTypeForBudgetInterval(interval: Int): PeriodType {
			return when (interval) {
				2 -> PeriodType.WEEK
				3 -> PeriodType.BIWEEK
				6 -> PeriodType.MONTH
				10 -> PeriodType.YEAR
				else -> throw IllegalArgumentException("Invalid budget interval")
			}
		}

		fun getBudgetIntervalForPeriodType(periodType: PeriodType): Int {
            return when {
                periodType === PeriodType.WEEK -> 2
                periodType === PeriodType.BIWEEK -> 3
                periodType === PeriodType.MONTH -> 6
                periodType === PeriodType.YEAR -> 10
                else -> throw IllegalArgumentException("Invalid PeriodType")
            }
		}

        private val monthFormat = SimpleDateFormat("MMM yyyy")
        private val weeklyFormat = SimpleDateFormat("d MMM yy")
	}
}
