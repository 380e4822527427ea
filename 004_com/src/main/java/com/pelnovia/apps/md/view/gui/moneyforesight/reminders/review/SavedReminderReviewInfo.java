/*
 * An immutable saved review setting made of a name, a period, the stored custom dates, the
 * included category ids and a category-centric mode. getMemento and createFromMemento convert it
 * to and from the memento form that is written as JSON. Ordering uses only the name, ignoring
 * case, while equality compares name, period, dates and category ids.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.lang.ObjectUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class SavedReminderReviewInfo implements Comparable<SavedReminderReviewInfo> {

    private final String name;
    private final ReminderReviewPeriod period;
    private final LocalDate startDate;
    private final LocalDate endDate;
    /**
     * Private set filled from the constructor's list, so duplicate ids collapse;
     * getIncludedCategoryIds hands out a copy, so callers cannot change it.
     */
    private final Set<String> includedCategoryIds = new HashSet<>();
    private final CategoryCentric categoryCentric;

    /**
     * A null name, period, date or mode throws NullArgumentException, while a null category list
     * just means no categories. Example: a list of "a", "a", "b" is stored as the set {a, b}.
     */
    public SavedReminderReviewInfo(
            final String name,
            final ReminderReviewPeriod reviewPeriod,
            final LocalDate startDate,
            final LocalDate endDate,
            final List<String> includedCategoryIds,
            final CategoryCentric categoryCentric) {
        NullArgumentException.throwIfNull(name, "name");
        NullArgumentException.throwIfNull(reviewPeriod, "reviewPeriod");
        NullArgumentException.throwIfNull(startDate, "startDate");
        NullArgumentException.throwIfNull(endDate, "endDate");
        NullArgumentException.throwIfNull(categoryCentric, "categoryCentric");

        this.name = name;
        this.period = reviewPeriod;
        this.startDate = startDate;
        this.endDate = endDate;
        this.categoryCentric = categoryCentric;

        if (includedCategoryIds != null) {
            this.includedCategoryIds.addAll(includedCategoryIds);
        }
    }

    @Override
    public int compareTo(final SavedReminderReviewInfo other) {
        // Compares names only, ignoring case, so "Alpha" and "alpha" compare as 0 even when equals
        // returns false for them.
        return ObjectUtil.nullSafeCompareIgnoreCase(this.name, other.name);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SavedReminderReviewInfo)) {
            return false;
        }
        final SavedReminderReviewInfo other = (SavedReminderReviewInfo) obj;
        // categoryCentric is left out of both equals and hashCode, so two infos that differ only
        // in mode are equal.
        return Objects.equals(this.name, other.name)
                && Objects.equals(this.period, other.period)
                && Objects.equals(this.startDate, other.startDate)
                && Objects.equals(this.endDate, other.endDate)
                && Objects.equals(this.includedCategoryIds, other.includedCategoryIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.period, this.startDate, this.endDate, this.includedCategoryIds);
    }

    public final String getName() {
        return this.name;
    }

    public final ReminderReviewPeriod getReviewPeriod() {
        return this.period;
    }

    public final Set<String> getIncludedCategoryIds() {
        return new HashSet<>(this.includedCategoryIds);
    }

    /**
     * The stored date as given. getStartDateForReview decides which date is actually used for a
     * review.
     */
    public LocalDate getStartDate() {
        return this.startDate;
    }

    /**
     * Only CUSTOM_DATES returns the stored date. Any other period returns its own start date at
     * the time of the call, so a saved relative period moves with the calendar.
     */
    public LocalDate getStartDateForReview() {
        if (this.period == ReminderReviewPeriod.CUSTOM_DATES) {
            return this.startDate;
        }
        return this.period.getStartDate();
    }

    public LocalDate getEndDate() {
        return this.endDate;
    }

    public LocalDate getEndDateForReview() {
        if (this.period == ReminderReviewPeriod.CUSTOM_DATES) {
            return this.endDate;
        }
        return this.period.getEndDate();
    }

    public CategoryCentric getCategoryCentric() {
        return this.categoryCentric;
    }

    /**
     * The ids go into a new list in HashSet iteration order, which need not match the order in
     * which they were first given.
     */
    public SavedReminderReviewInfoMemento getMemento() {
        return new SavedReminderReviewInfoMemento(this.name, this.period, this.startDate, this.endDate, new ArrayList<>(this.includedCategoryIds), this.categoryCentric);
    }

    /**
     * A memento without a mode gets INCOME. Null names, periods or dates are still rejected by the
     * constructor with NullArgumentException, which loadSavedInfo catches.
     */
    public static SavedReminderReviewInfo createFromMemento(final SavedReminderReviewInfoMemento memento) {
        NullArgumentException.throwIfNull(memento, "memento");
        final String name = memento.getName();
        final ReminderReviewPeriod period = memento.getReviewPeriod();
        final LocalDate startDate = memento.getStartDate();
        final LocalDate endDate = memento.getEndDate();
        final List<String> includedCategoryIds = memento.getIncludedCategoryIds();
        final CategoryCentric categoryCentric = Optional.ofNullable(memento.getCategoryCentric()).orElse(CategoryCentric.INCOME);
        return new SavedReminderReviewInfo(name, period, startDate, endDate, includedCategoryIds, categoryCentric);
    }
}
