/*
 * Holds one table row for a reminder: its name, account, dates and yearly average amount. The
 * constructor derives the weekly and monthly averages from the yearly one once, and all fields are
 * final and read only through getters.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.summary;

import com.pelnovia.apps.md.model.Account;

import java.time.LocalDate;

public class ReminderSummaryTableRow {

    private final Account account;
    private final String reminderName;
    private final String accountName;
    private final LocalDate initialDate;
    private final LocalDate lastDate;
    private final Double weeklyAverage;
    private final Double monthlyAverage;
    private final Double yearlyAverage;

    public ReminderSummaryTableRow(String reminderName,
                                   Account account,
                                   LocalDate initialDate,
                                   LocalDate lastDate,
                                   double yearlyAverage) {

        this.reminderName = reminderName;
        this.account = account;
        // The account name is copied at construction, so it shows the account as it was when the
        // row was built.
        this.accountName = account.getFullAccountName();
        this.initialDate = initialDate;
        this.lastDate = lastDate;

        // The weekly figure spreads the yearly one over 365 days and takes seven of them, and the
        // monthly figure is a twelfth. Example: a yearly 1200.0 gives weekly about 23.01 and
        // monthly 100.0.
        this.weeklyAverage = (yearlyAverage / 365) * 7;
        this.monthlyAverage = yearlyAverage / 12;
        this.yearlyAverage = yearlyAverage;
    }

    public Account getAccount() {
        return account;
    }

    public String getReminderName() {
        return reminderName;
    }

    public String getAccountName() {
        return accountName;
    }

    public Double getWeeklyAverage() {
        return weeklyAverage;
    }

    public Double getMonthlyAverage() {
        return monthlyAverage;
    }

    public Double getYearlyAverage() {
        return yearlyAverage;
    }

    public LocalDate getInitialDate() {
        return initialDate;
    }

    public LocalDate getLastDate() {
        return lastDate;
    }
}
