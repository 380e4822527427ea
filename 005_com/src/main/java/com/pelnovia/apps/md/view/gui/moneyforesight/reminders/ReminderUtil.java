/*
 * Decides whether a reminder is past due by comparing its acknowledged and initial dates with
 * today, all in DateUtil's int form.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders;

import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;

import java.time.LocalDate;

public final class ReminderUtil {

    public static boolean isReminderNotPastDue(Reminder reminder) {
        return !isReminderPastDue(reminder);
    }

    public static boolean isReminderPastDue(Reminder reminder) {
        final LocalDate today = LocalDate.now();
        final int todayInt = DateUtil.getDateInt(today);
        final int dateAcknowledgedInt = reminder.getDateAcknowledgedInt();
        final int initialDateInt = reminder.getInitialDateInt();
        // Takes the larger of the two date ints. A reminder whose later date is today itself
        // already counts as past due, because the comparison uses <=.
        return Math.max(dateAcknowledgedInt, initialDateInt) <= todayInt;
    }

}
