/*
 * Named date ranges for the reminder review, each computing its start and end from LocalDate.now()
 * at the moment of the call, so the results move with the clock. The rolling periods end today,
 * while the LAST_ periods cover the whole previous calendar week, month or year. toString gives
 * the display text passed to each constant.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

public enum ReminderReviewPeriod {
	ONE_WEEK_AGO("1 week ago") {
		@Override
		public LocalDate getStartDate() {
			// The start is the same weekday seven days earlier.
			return LocalDate.now().minusWeeks(1);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	/**
	 * The start moves the date a week back to its Monday, and the end is the latest Sunday
	 * strictly before today. If today is a Wednesday, the start is the Monday nine days earlier
	 * and the end is the Sunday three days earlier. If today is a Sunday, the range ends a week
	 * ago rather than today.
	 */
	LAST_WEEK("Last week") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().minusWeeks(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now().with(TemporalAdjusters.previous(DayOfWeek.SUNDAY));
		}
	},

	MONTH_TO_DATE("Month to date") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().withDayOfMonth(1);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	ONE_MONTH_AGO("1 month ago") {
		@Override
		public LocalDate getStartDate() {
			// minusMonths clamps to the last valid day of the target month, so from the 31st of
			// March the start is the last day of February.
			return LocalDate.now().minusMonths(1);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	LAST_MONTH("Last month") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().minusMonths(1).withDayOfMonth(1);
		}

		@Override
		public LocalDate getEndDate() {
			// Taking the first of this month and stepping back one day gives the last day of the
			// previous month, whatever its length.
			return LocalDate.now().withDayOfMonth(1).minusDays(1);
		}
	},

	THREE_MONTHS_AGO("3 months ago") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().minusMonths(3);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	SIX_MONTHS_AGO("6 months ago") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().minusMonths(6);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	YEAR_TO_DATE("Year to date") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().withDayOfYear(1);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	TWELVE_MONTHS_AGO("12 months ago") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().minusMonths(12);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now();
		}
	},

	LAST_YEAR("Last year") {
		@Override
		public LocalDate getStartDate() {
			return LocalDate.now().minusYears(1).withDayOfYear(1);
		}

		@Override
		public LocalDate getEndDate() {
			return LocalDate.now().withDayOfYear(1).minusDays(1);
		}
	},

	/**
	 * Both dates come from the default period, MONTH_TO_DATE.
	 */
	CUSTOM_DATES("Custom dates") {
		@Override
		public LocalDate getStartDate() {
			return getDefaultPeriod().getStartDate();
		}

		@Override
		public LocalDate getEndDate() {
			return getDefaultPeriod().getEndDate();
		}
	};

	private final String displayName;

	ReminderReviewPeriod(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
     * @return The start date of this period, inclusive.
     */
    public abstract LocalDate getStartDate();

	public abstract LocalDate getEndDate();

	/**
	 * No constant overrides this method, so every period reports MONTH_TO_DATE.
	 */
	public ReminderReviewPeriod getDefaultPeriod() {
		return ReminderReviewPeriod.MONTH_TO_DATE;
	}
}
