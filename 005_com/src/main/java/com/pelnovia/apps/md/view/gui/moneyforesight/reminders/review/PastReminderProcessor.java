/*
 * Replays reminders over a date range and feeds their transactions into a sum accumulator. The
 * range is walked one day at a time, and each day's reminder events are taken from the reminder
 * set. Only transaction reminders count. For each one the parent transaction is accepted first,
 * then each of its splits in index order.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumAccumulator;

import java.time.LocalDate;
import java.util.Calendar;

public final class PastReminderProcessor {

    public static void processPastReminders(ReminderSet reminders, LocalDate startDate, LocalDate endDate,
                                            TransactionSumAccumulator transactionSumAccumulator) {
        LocalDate rollingDate = startDate;
        while (rollingDate.isBefore(endDate)) {
            processRemindersForDay(rollingDate, reminders, transactionSumAccumulator);
            rollingDate = rollingDate.plusDays(1);
        }
    }

    private static void processRemindersForDay(LocalDate rollingDate, ReminderSet reminderSet, TransactionSumAccumulator transactionSumAccumulator) {
        // The reminder set is queried with a Calendar, so each LocalDate is converted first. A
        // reminder that recurs on several days in the range is accumulated once for each day it
        // occurs.
        final Calendar day = DateUtil.getCalendarFor(rollingDate);
        reminderSet.getEventsInDay(day).stream()
                .filter(PastReminderProcessor::isTransactionReminder)
                .forEach(reminder -> {
                    final ParentTxn parentTxn = reminder.getTransaction();
                    transactionSumAccumulator.accept(parentTxn);
                    final int splitCount = parentTxn.getSplitCount();
                    // Splits are fetched by index from 0 to getSplitCount() - 1. A transaction
                    // with no splits contributes only the parent.
                    for (int i = 0; i < splitCount; i++) {
                        final SplitTxn splitTxn = parentTxn.getSplit(i);
                        transactionSumAccumulator.accept(splitTxn);
                    }
                });
    }

    private static boolean isTransactionReminder(Reminder reminder) {
        return reminder.getReminderType() == Reminder.Type.TRANSACTION;
    }

}
