/*
 * Keeps a review-period combo box and start and end date fields in step. Picking a preset period
 * writes that period's dates into both fields, and editing either field switches the combo to
 * CUSTOM_DATES. The code detaches the date listeners whenever it writes dates itself and attaches
 * them again afterwards, so these two reactions do not feed each other. The constructor puts the
 * combo on THREE_MONTHS_AGO and fills in its dates.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.awt.JDateField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public final class ReviewPeriodSelectionComponents {

    /**
     * Both fields share one listener instance, so it can be removed and added again by reference.
     */
    private final DateChangedListener dateChangedListener =
            new DateChangedListener();

    private final PelnoviaDateFormatter pelnoviaDateFormatter;

    /** review period combo */
    private final JComboBox<ReminderReviewPeriod> reviewPeriodCombo;
    /** review start date field */
    private final JDateField startDateField;
    /** review end date field */
    private final JDateField endDateField;

    public ReviewPeriodSelectionComponents(
            PelnoviaDateFormatter pelnoviaDateFormatter) {
        NullArgumentException.throwIfNull(pelnoviaDateFormatter,
                "pelnoviaDateFormatter");
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;
        // The combo is built before the date fields exist. This works only because its action
        // listener is attached after its first selection is made.
        this.reviewPeriodCombo = createReviewPeriodCombo();

        this.startDateField =
                new JDateField(pelnoviaDateFormatter.getShortDateFormatter());
        this.endDateField =
                new JDateField(pelnoviaDateFormatter.getShortDateFormatter());
        addDateFieldListeners();

        // Changing the selection away from ONE_MONTH_AGO fires the combo's action listener, which
        // fills both fields now that they exist.
        setPeriod(ReminderReviewPeriod.THREE_MONTHS_AGO);
    }

    private JComboBox<ReminderReviewPeriod> createReviewPeriodCombo() {
        Vector<ReminderReviewPeriod> items = new Vector<>();
        items.addAll(Arrays.asList(ReminderReviewPeriod.values()));
        ComboBoxModel<ReminderReviewPeriod> model =
                new DefaultComboBoxModel<>(items);

        JComboBox<ReminderReviewPeriod> combo = new JComboBox<>(model);
        // The item is selected before the action listener is added on the next lines, so no event
        // reaches updateDateFields while the date fields are still null.
        combo.setSelectedItem(ReminderReviewPeriod.ONE_MONTH_AGO);

        combo.addActionListener(e -> updateDateFields());
        return combo;
    }

    private void updateDateFields() {
        ReminderReviewPeriod selectedItem =
                (ReminderReviewPeriod) this.reviewPeriodCombo.getSelectedItem();
        // Custom dates leave whatever the user typed in the fields.
        if (selectedItem == ReminderReviewPeriod.CUSTOM_DATES) {
            return;
        }

        // Without this, writing the preset dates would fire dateChanged and switch the combo back
        // to CUSTOM_DATES.
        removeDateFieldListeners();

        LocalDate startDate = selectedItem.getStartDate();
        int startDateInt = DateUtil.getDateInt(startDate);
        this.startDateField.setDateInt(startDateInt);

        LocalDate endDate = selectedItem.getEndDate();
        int endDateInt = DateUtil.getDateInt(endDate);
        this.endDateField.setDateInt(endDateInt);

        addDateFieldListeners();
    }

    private void removeDateFieldListeners() {
        this.startDateField.removePropertyChangeListener("dateChanged",
                this.dateChangedListener);
        this.endDateField.removePropertyChangeListener("dateChanged",
                this.dateChangedListener);
    }

    private void addDateFieldListeners() {
        this.startDateField.addPropertyChangeListener("dateChanged",
                this.dateChangedListener);
        this.endDateField.addPropertyChangeListener("dateChanged",
                this.dateChangedListener);
    }

    public void setPeriod(ReminderReviewPeriod reviewPeriod) {
        this.reviewPeriodCombo.setSelectedItem(reviewPeriod);
    }

    /**
     * Fires the combo's action listener, which returns at once for CUSTOM_DATES, so the fields
     * keep the edited dates.
     */
    private void setCustomDatesReviewPeriod() {
        this.reviewPeriodCombo.setSelectedItem(ReminderReviewPeriod.CUSTOM_DATES);
    }

    private class DateChangedListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setCustomDatesReviewPeriod();
        }
    }

    public JComboBox<ReminderReviewPeriod> getReviewPeriodCombo() {
        return reviewPeriodCombo;
    }

    public JDateField getStartDateField() {
        return startDateField;
    }

    public JDateField getEndDateField() {
        return endDateField;
    }

    public void setEnabled(boolean enabled) {
        this.reviewPeriodCombo.setEnabled(enabled);
        this.startDateField.setEnabled(enabled);
        this.endDateField.setEnabled(enabled);
    }

    /**
     * Gets the short formatter again from the shared formatter object, so both fields use its
     * current format.
     */
    public void resetDateFormatter() {
        this.startDateField.setDateFormat(
                this.pelnoviaDateFormatter.getShortDateFormatter());
        this.endDateField.setDateFormat(
                this.pelnoviaDateFormatter.getShortDateFormatter());
    }

    public ReminderReviewPeriod getSelectedPeriod() {
        return (ReminderReviewPeriod) this.reviewPeriodCombo.getSelectedItem();
    }

    public LocalDate getStartDate() {
        int startDateInt = this.startDateField.getDateInt();
        // Optional.get throws NoSuchElementException when DateUtil yields no date for the field's
        // value.
        return DateUtil.getLocalDateFor(startDateInt).get();
    }

    public LocalDate getEndDate() {
        int endDateInt = this.endDateField.getDateInt();
        return DateUtil.getLocalDateFor(endDateInt).get();
    }

    public void reset(ReminderReviewPeriod period,
                      LocalDate startDate,
                      LocalDate endDate) {

        // The action listener may write preset dates for the chosen period here. The lines after
        // overwrite them with the given dates while the listeners are detached, so the given dates
        // win and the combo stays on the given period.
        this.reviewPeriodCombo.setSelectedItem(period);
        removeDateFieldListeners();
        this.startDateField.setDateInt(DateUtil.getDateInt(startDate));
        this.endDateField.setDateInt(DateUtil.getDateInt(endDate));
        addDateFieldListeners();
    }

}
