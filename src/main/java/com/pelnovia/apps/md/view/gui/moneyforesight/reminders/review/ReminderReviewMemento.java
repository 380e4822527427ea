/*
 * Holds an immutable review period with its start and end dates, all required to be non-null. The
 * plain getters return the stored values. The "ForReview" getters return the stored dates only for
 * CUSTOM_DATES, and otherwise ask the period for its own dates.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.time.LocalDate;

public class ReminderReviewMemento
{
	private final ReminderReviewPeriod reviewPeriod;
	private final LocalDate startDate;
	private final LocalDate endDate;
	
	public ReminderReviewMemento(
			final ReminderReviewPeriod reviewPeriod,
			final LocalDate startDate,
			final LocalDate endDate) {
		NullArgumentException.throwIfNull(reviewPeriod, "reviewPeriod");
		NullArgumentException.throwIfNull(startDate, "startDate");
		NullArgumentException.throwIfNull(endDate, "endDate");

		this.reviewPeriod = reviewPeriod;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public ReminderReviewPeriod getReviewPeriod() {
		return this.reviewPeriod;
	}

	public LocalDate getStartDate() {
		return this.startDate;
	}

	/**
	 * For any period other than CUSTOM_DATES the stored startDate is ignored here, and the same
	 * rule applies to the end date below.
	 */
	public LocalDate getStartDateForReview() {
		if (this.reviewPeriod == ReminderReviewPeriod.CUSTOM_DATES) {
			return this.startDate;
		}

		return this.reviewPeriod.getStartDate();
	}

	public LocalDate getEndDate() {
		return this.endDate;
	}

	public LocalDate getEndDateForReview() {
		if (this.reviewPeriod == ReminderReviewPeriod.CUSTOM_DATES) {
			return this.endDate;
		}

		return this.reviewPeriod.getEndDate();
	}
}
