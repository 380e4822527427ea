/*
 * One row of a table of suggested reminders. It wraps a reminder with a frequency text, a base
 * currency and a commit flag the table can toggle. The amount is converted to the base currency
 * once, when the row is built, while the other getters read the reminder each time.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;

import java.time.LocalDate;

public class SuggestedReminderTableRow {
    private final Reminder reminder;
    private final String frequencyDescription;
    private final CurrencyType baseCurrency;
    /**
     * Fixed at construction, so later changes to the reminder's transaction do not reach it.
     */
    private final Double amount;
    private boolean commit;

    public SuggestedReminderTableRow(Reminder reminder,
                                     String frequencyDescription,
                                     CurrencyType baseCurrency) {
        this.reminder = reminder;
        this.frequencyDescription = frequencyDescription;
        this.baseCurrency = baseCurrency;
        // Needs reminder and baseCurrency to be set already, which is why it runs last.
        this.amount = amount();
    }

    /**
     * Converts the parent transaction's value from its account's currency to the base currency
     * with CurrencyUtil. It then turns the resulting long into a Double through the base currency.
     */
    private Double amount() {
        ParentTxn parentTxn = this.reminder.getTransaction();
        long txnAmountInAccountCurrency = parentTxn.getValue();
        CurrencyType accountCurrencyType =
                parentTxn.getAccount().getCurrencyType();
        CurrencyType baseCurrencyType = this.baseCurrency;
        long txnAmountInBaseCurrencyAsLong = CurrencyUtil.convertValue(
                txnAmountInAccountCurrency,
                accountCurrencyType,
                baseCurrencyType);
        return baseCurrencyType.getDoubleValue(txnAmountInBaseCurrencyAsLong);
    }

    public Account getAccount() {
        return this.reminder.getTransaction().getAccount();
    }

    public String getReminderName() {
        return this.reminder.getDescription();
    }

    public String getAccountName() {
        return getAccount().getAccountName();
    }

    public Double getAmount() {
        return this.amount;
    }

    public LocalDate getInitialDate() {
        // Null when DateUtil finds no date for the reminder's stored date int.
        return DateUtil.getLocalDateFor(
                this.reminder.getInitialDateInt()).orElse(null);
    }

    public LocalDate getLastDate() {
        return DateUtil.getLocalDateFor(
                this.reminder.getLastDateInt()).orElse(null);
    }

    public String getCategoryId() {
        // Uses the account of the first split as the category, so the reminder's transaction must
        // have at least one split.
        return this.reminder.getTransaction().getSplit(0).getAccount().getUUID();
    }

    /**
     * False until setCommit is called.
     */
    public boolean getCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public String getFrequencyDescription() {
        return frequencyDescription;
    }
}
