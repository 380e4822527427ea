/*
 * Holds one saved reminder review: a name, a review period, stored start and end dates, a set of
 * included category ids and a category-centric setting. It converts to and from
 * SavedReminderReviewInfoMemento, which carries the same values with the ids as a list. For preset
 * periods the review dates come from the period itself, so the stored dates matter only for
 * CUSTOM_DATES.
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

public final class SavedReminderReviewInfo
        implements Comparable<SavedReminderReviewInfo> {

    private final String name;
    private final ReminderReviewPeriod period;
    private final LocalDate startDate;
    private final LocalDate endDate;
    /**
     * This object's own copy of the ids given to the constructor. Duplicates in the list collapse
     * to one entry.
     */
    private final Set<String> includedCategoryIds = new HashSet<>();
    private final CategoryCentric categoryCentric;

    public SavedReminderReviewInfo(String name,
                                   ReminderReviewPeriod reviewPeriod,
                                   LocalDate startDate,
                                   LocalDate endDate,
                                   List<String> includedCategoryIds,
                                   CategoryCentric categoryCentric) {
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
        // A null list gives an empty set rather than an error.
        if (includedCategoryIds != null) {
            this.includedCategoryIds.addAll(includedCategoryIds);
        }
    }

    @Override
    public int compareTo(SavedReminderReviewInfo other) {
        // Orders by name alone, ignoring case. So "Rent" and "rent" compare as 0, while equals,
        // which is case-sensitive and checks more fields, returns false.
        return ObjectUtil.nullSafeCompareIgnoreCase(this.name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ( ! (obj instanceof SavedReminderReviewInfo)) {
            return false;
        }
        SavedReminderReviewInfo other = (SavedReminderReviewInfo) obj;

        // categoryCentric is left out here and in hashCode, so two infos that differ only in that
        // setting are equal.
        return Objects.equals(this.name, other.name) &&
                Objects.equals(this.period, other.period) &&
                Objects.equals(this.startDate, other.startDate) &&
                Objects.equals(this.endDate, other.endDate) &&
                Objects.equals(this.includedCategoryIds,
                        other.includedCategoryIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.period, this.startDate,
                this.endDate, this.includedCategoryIds);
    }

    public final String getName() {
        return this.name;
    }

    public final ReminderReviewPeriod getReviewPeriod() {
        return this.period;
    }

    public final Set<String> getIncludedCategoryIds() {
        // Returns a copy, so callers cannot change the saved set.
        return new HashSet<>(this.includedCategoryIds);
    }

    public LocalDate getStartDate() {
        return this.startDate;
    }

    public LocalDate getStartDateForReview() {
        // Only custom periods use the stored date. Every other period supplies its own through
        // getStartDate.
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
        return categoryCentric;
    }

    /**
     * The set is copied into a new list, so the memento does not share storage with this object.
     */
    public SavedReminderReviewInfoMemento getMemento() {
        return new SavedReminderReviewInfoMemento(this.name,
                this.period,
                this.startDate,
                this.endDate,
                new ArrayList<>(this.includedCategoryIds),
                this.categoryCentric);
    }

    public static SavedReminderReviewInfo createFromMemento(
            SavedReminderReviewInfoMemento memento) {
        NullArgumentException.throwIfNull(memento, "memento");
        String name = memento.getName();
        ReminderReviewPeriod period = memento.getReviewPeriod();
        LocalDate startDate = memento.getStartDate();
        LocalDate endDate = memento.getEndDate();
        List<String> includedCategoryIds = memento.getIncludedCategoryIds();
        // A memento without a category-centric value defaults to INCOME.
        CategoryCentric categoryCentric = Optional
                .ofNullable(memento.getCategoryCentric())
                .orElse(CategoryCentric.INCOME);
        // The memento allows null dates but this constructor does not, so a memento with a null
        // start or end date makes this throw NullArgumentException.
        return new SavedReminderReviewInfo(name,
                period,
                startDate,
                endDate,
                includedCategoryIds,
                categoryCentric);
    }

}
