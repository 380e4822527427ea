/*
 * Keeps a review-period combo box and two date fields in step. Picking a preset period writes that
 * period's start and end dates into the fields, and a date change in either field switches the
 * combo to CUSTOM_DATES. Every programmatic date write detaches the date listeners first and
 * reattaches them afterwards, so the write does not flip the combo to custom. Setting the combo's
 * selected item fires its action listener, which is how setPeriod and reset drive the fields.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.awt.JDateField
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Vector
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

class ReviewPeriodSelectionComponents(val dateFormatter: PelnoviaDateFormatter) {
    private val dateChangedListener: DateChangedListener = DateChangedListener()

    /**
     * Declared before the date fields: the combo's default is selected before its listener is
     * attached, while the fields are still unassigned, so no update can reach them yet.
     */
    val reviewPeriodCombo: JComboBox<ReminderReviewPeriod> = createReviewPeriodCombo()
    val startDateField: JDateField = JDateField(dateFormatter.getShortDateFormatter(), 0, 2, null)
    val endDateField: JDateField = JDateField(dateFormatter.getShortDateFormatter(), 0, 2, null)

    /**
     * Runs after all property initializers, so both fields exist. Selecting THREE_MONTHS_AGO fires
     * the combo listener, which replaces the ONE_MONTH_AGO default and fills both fields.
     */
    init {
        addDateFieldListeners()
        setPeriod(ReminderReviewPeriod.THREE_MONTHS_AGO)
    }

    private fun createReviewPeriodCombo(): JComboBox<ReminderReviewPeriod> {
        val items = Vector<ReminderReviewPeriod>()
        items.addAll(ReminderReviewPeriod.entries)
        val model: ComboBoxModel<ReminderReviewPeriod> = DefaultComboBoxModel(items)
        val combo = JComboBox(model)
        combo.selectedItem = ReminderReviewPeriod.ONE_MONTH_AGO
        combo.addActionListener(ActionListener { e: ActionEvent? ->
            updateDateFields()
        })
        return combo
    }

    private fun updateDateFields() {
        val selectedItem =
            reviewPeriodCombo.selectedItem as ReminderReviewPeriod
        // Leaves the fields untouched for CUSTOM_DATES, so manually edited dates stay after the
        // edit switches the combo.
        if (selectedItem == ReminderReviewPeriod.CUSTOM_DATES) {
            return
        }
        // Detached so that these two writes do not reach DateChangedListener and switch the combo
        // straight back to CUSTOM_DATES.
        removeDateFieldListeners()
        startDateField.setDateInt(selectedItem.startDate)
        endDateField.setDateInt(selectedItem.endDate)
        addDateFieldListeners()
    }

    private fun removeDateFieldListeners() {
        startDateField.removePropertyChangeListener("dateChanged", dateChangedListener)
        endDateField.removePropertyChangeListener("dateChanged", dateChangedListener)
    }

    private fun addDateFieldListeners() {
        startDateField.addPropertyChangeListener("dateChanged", dateChangedListener)
        endDateField.addPropertyChangeListener("dateChanged", dateChangedListener)
    }

    /**
     * Choosing any period other than CUSTOM_DATES overwrites both dates through the combo's action
     * listener.
     */
    fun setPeriod(reviewPeriod: ReminderReviewPeriod?) {
        reviewPeriodCombo.selectedItem = reviewPeriod
    }

    private fun setCustomDatesReviewPeriod() {
        reviewPeriodCombo.selectedItem = ReminderReviewPeriod.CUSTOM_DATES
    }

    fun setEnabled(enabled: Boolean) {
        reviewPeriodCombo.setEnabled(enabled)
        startDateField.setEnabled(enabled)
        endDateField.setEnabled(enabled)
    }

    fun resetDateFormatter() {
        startDateField.setDateFormat(dateFormatter.getShortDateFormatter())
        endDateField.setDateFormat(dateFormatter.getShortDateFormatter())
    }

    fun getSelectedPeriod(): ReminderReviewPeriod {
        return reviewPeriodCombo.selectedItem as ReminderReviewPeriod
    }

    fun getStartDate(): Int {
        return startDateField.getDateInt()
    }

    fun getEndDate(): Int {
        return endDateField.getDateInt()
    }

    /**
     * The selection first fills the fields with the period's own dates, unless the period is
     * custom. The given dates then overwrite them with the listeners detached, so the combo keeps
     * period even when the dates differ from it.
     */
    fun reset(period: ReminderReviewPeriod?, startDate: Int, endDate: Int) {
        reviewPeriodCombo.selectedItem = period
        removeDateFieldListeners()
        startDateField.setDateInt(startDate)
        endDateField.setDateInt(endDate)
        addDateFieldListeners()
    }

    /**
     * An inner class, so it can reach the combo. A change in either field triggers it, and it
     * never reads the event.
     */
    private inner class DateChangedListener : PropertyChangeListener {
        override fun propertyChange(evt: PropertyChangeEvent) {
            setCustomDatesReviewPeriod()
        }
    }
}
