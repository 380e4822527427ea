/*
 * Plain value holder for saving a SavedReminderReviewInfo, filled by getMemento and read back by
 * createFromMemento.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.time.LocalDate;
import java.util.List;

public final class SavedReminderReviewInfoMemento {

    private final String name;
    private final ReminderReviewPeriod reviewPeriod;
    private final List<String> includedCategoryIds;
    private final LocalDate startDate;
    private final LocalDate endDate;
    private final CategoryCentric categoryCentric;

    public SavedReminderReviewInfoMemento(String name,
                                          ReminderReviewPeriod reviewPeriod,
                                          LocalDate startDate,
                                          LocalDate endDate,
                                          List<String> includedCategoryIds,
                                          CategoryCentric categoryCentric) {
        // Only name and review period are checked. Dates, the id list and categoryCentric may be
        // null, and createFromMemento replaces a null categoryCentric with INCOME.
        NullArgumentException.throwIfNull(name, "name");
        NullArgumentException.throwIfNull(reviewPeriod, "reviewPeriod");
        this.name = name;
        this.reviewPeriod = reviewPeriod;
        this.startDate = startDate;
        this.endDate = endDate;
        // The list is kept by reference, not copied, so changes the caller makes to it later show
        // through getIncludedCategoryIds.
        this.includedCategoryIds = includedCategoryIds;
        this.categoryCentric = categoryCentric;
    }

    public final String getName() {
        return this.name;
    }

    public final ReminderReviewPeriod getReviewPeriod() {
        return this.reviewPeriod;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<String> getIncludedCategoryIds() {
        return this.includedCategoryIds;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public CategoryCentric getCategoryCentric() {
        return categoryCentric;
    }

}
