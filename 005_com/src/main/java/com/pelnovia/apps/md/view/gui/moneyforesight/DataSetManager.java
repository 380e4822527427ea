/*
 * Builds a day-by-day balance forecast for a set of accounts. It fills a JFreeChart time-series
 * collection, an optional table model of forecast rows, and a running sum of transactions. refresh
 * resets all shared state under the object's lock and computes each account's starting balance for
 * today, optionally including overdue reminders. It then registers the visible series, notifies
 * reset listeners and starts a SwingWorker. The worker applies reminders, future-dated
 * transactions and credit card payments to each account, day by day up to the future date. It then
 * pads every series to the same end date and passes the sum to the callback.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountNameComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder.CreditCardReminderInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTableRow;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTableRowFactory;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.ReminderUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumAccumulator;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingWorker;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class DataSetManager {

    /**
     * The collection handed to the chart. Its series order is the total line first, when shown,
     * then each visible account in timeSeriesMap order; seriesIndexByAccountUUID records those
     * positions.
     */
    private final TimeSeriesCollection accountBalancesDataSet = new TimeSeriesCollection();
    /**
     * Sorted by the comparator, so the order of the account series, and therefore their series
     * indexes, follows that comparator rather than the order in which accounts were passed to
     * refresh.
     */
    private final Map<Account, AccountTimeSeries> timeSeriesMap = new TreeMap<>(new AccountNameComparator());
    /**
     * Balance of each credit card on its latest forecast statement day, in the card's currency. It
     * is filled as statement days pass during a run, and read when a payment day comes.
     */
    private final Map<Account, Long> creditCardStatementBalancesByAccount = new HashMap<>();
    private final Map<String, Integer> seriesIndexByAccountUUID = new HashMap<>();
    /**
     * Sum of all visible account balances. It gets one point per forecast day, overwritten as that
     * day's transactions are applied.
     */
    private final TimeSeries totalTimeSeries = new TimeSeries("Total");
    /**
     * Accounts passed to refresh plus any credit cards pulled in because their payment account is
     * among them.
     */
    private final Set<Account> forecastedAccounts = new HashSet<>();
    private final List<ResetListener> resetListeners = new ArrayList<>();
    /**
     * Only transactions in expense, income, loan or liability accounts are counted by the
     * accumulator.
     */
    private final Predicate<Txn> txnPredicate = txn -> {
        Account.AccountType accountType = txn.getAccount().getAccountType();
        return accountType == Account.AccountType.EXPENSE ||
                accountType == Account.AccountType.INCOME ||
                accountType == Account.AccountType.LOAN ||
                accountType == Account.AccountType.LIABILITY;
    };
    private final TransactionSumAccumulator transactionSumAccumulator = new TransactionSumAccumulator(txnPredicate);
    /**
     * The worker of the latest refresh; done() compares itself with this field to ignore stale
     * runs.
     */
    private SwingWorker<Void, Void> swingWorker;
    /**
     * UUIDs of credit cards added only to drive payments. Their series, table rows and balances
     * are kept out of the chart, the table and the total.
     */
    private final Set<String> hiddenAccountIds = new HashSet<>();
    private final Optional<ForecastTransactionsTableModel> forecastTransactionsTableModel;
    private final AccountHelper accountHelper;
    /**
     * Running total of visible balances, accumulated from the values returned by
     * AccountTimeSeries.addTransactionValue.
     */
    private double totalBalance;
    /**
     * Set by addTimeSeriesToDataSet: true only when the total series was added at index 0.
     */
    private boolean showingTotalPlot = false;

    public DataSetManager(AccountHelper accountHelper) {
        // Without a table model no rows are built, and getForecastTransactionsTableModel throws.
        this(accountHelper, null);
    }

    /**
     * @param accountHelper helper class for looking things up in the account hierarchy
     * @param forecastTransactionsTableModel the model to populate the table with, or null if the table contents is not required.
     */
    public DataSetManager(AccountHelper accountHelper, ForecastTransactionsTableModel forecastTransactionsTableModel) {
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");
        this.accountHelper = accountHelper;
        // Wrapped in an Optional so every row-adding path can use ifPresent instead of null
        // checks.
        this.forecastTransactionsTableModel = Optional.ofNullable(forecastTransactionsTableModel);
    }

    public synchronized void refresh(Collection<Account> accounts,
                                     FuturePeriod futurePeriod,
                                     ReminderSet reminderSet,
                                     TransactionSet transactionSet,
                                     CurrencyType newReferenceCurrencyType,
                                     boolean includeOverdueReminders,
                                     boolean showTotalPlotLine,
                                     ForecastCalculationCallback forecastCalculationCallback) {
        NullArgumentException.throwIfNull(accounts, "accounts");
        NullArgumentException.throwIfNull(futurePeriod, "futurePeriod");
        NullArgumentException.throwIfNull(reminderSet, "reminderSet");
        NullArgumentException.throwIfNull(transactionSet, "transactionSet");
        NullArgumentException.throwIfNull(newReferenceCurrencyType, "newReferenceCurrencyType");
        // Cancelling first and holding the lock means the old worker can only resume after this
        // method returns. It then sees isCancelled() and stops, so it never writes into the newly
        // reset maps.
        cancelExistingWorker();
        reset(accounts);
        LocalDate futureDate = futurePeriod.getFutureDate();
        LocalDate startDate = LocalDate.now();
        // Built after reset, because the map's keys are the forecasted accounts, which now include
        // any credit cards added by reset.
        Map<Account, Set<Reminder>> remindersByAccountMap = buildRemindersByAccountMap(reminderSet);
        // Must precede addTimeSeriesToDataSet, which reads timeSeriesMap to assign series indexes
        // and decide whether to show the total line.
        populateTimeSeriesMap(startDate, remindersByAccountMap, includeOverdueReminders, newReferenceCurrencyType);
        addTimeSeriesToDataSet(showTotalPlotLine);
        // Listeners run on the calling thread after the series are registered but before any
        // forecast day is computed.
        resetListeners.forEach(ResetListener::onReset);
        swingWorker = new SwingWorker<Void, Void>() {
            // Day one of the loop is the day after today, because populateTimeSeriesMap already
            // wrote each starting balance on startDate. When done() finalises, rollingDate is one
            // day past the last day processed: futureDate plus one, or startDate plus one when no
            // day is processed.
            LocalDate rollingDate = startDate.plusDays(1);
            @Override protected Void doInBackground() {
                while (!rollingDate.isAfter(futureDate)) {
                    // Each day runs under the manager's lock, so refresh and clear, which hold it,
                    // never reset the maps and series while a day is half processed.
                    synchronized (DataSetManager.this) {
                        if (isCancelled())
                            return null;
                        // Seeds the total for this day with the previous day's total, so the total
                        // has a point even on days when no visible account changes.
                        totalTimeSeries.addOrUpdate(DateUtil.getDayFor(rollingDate), totalBalance);
                        // Accounts are processed in the TreeMap's comparator order. A credit card
                        // payment can update its payment account before or after that account's
                        // own entries for the day, depending on name order.
                        for (Account account : timeSeriesMap.keySet()) {
                            Set<Reminder> remindersForAccount = getRemindersForAccountNonNull(account, remindersByAccountMap);
                            processAccountForDay(account, remindersForAccount, transactionSet, rollingDate);
                        }
                        rollingDate = rollingDate.plusDays(1);
                    }
                }
                return null;
            }
            @Override protected void done() {
                // SwingWorker calls done() on the event dispatch thread, also after cancel. A
                // cancelled or replaced worker leaves the series and callback to the newer run.
                if (isCancelled() || swingWorker != this)
                    return;
                // rollingDate is futureDate plus one here, so every series is extended one day
                // past the forecast end.
                finaliseTimeSeries(rollingDate);
                // The callback is called on the event dispatch thread, and only for the run that
                // was not replaced or cancelled.
                forecastCalculationCallback.done( transactionSumAccumulator.getResult() );
            }
        };
        swingWorker.execute();
    }

    private void cancelExistingWorker() {
        if (swingWorker != null) {
            // Passing true interrupts the worker thread if it is running; it may still be blocked
            // waiting for the lock this method's caller holds.
            swingWorker.cancel(true);
            try {
                // Returns at once after cancel; the caller's lock keeps the worker out until the
                // caller is done, and the worker then stops at its isCancelled() check.
                swingWorker.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt(); // ignore/reset
            } catch (ExecutionException | CancellationException e) {
                // swallow it
            }
        }
    }

    /**
     * Accounts missing from the map get an immutable empty set, so callers can stream or loop
     * without a null check.
     */
    private Set<Reminder> getRemindersForAccountNonNull(Account account, Map<Account, Set<Reminder>> remindersByAccountMap) {
        Set<Reminder> transactionReminders = remindersByAccountMap.get(account);
        if (transactionReminders == null) {
            return Collections.emptySet();
        } else {
            return transactionReminders;
        }
    }

    /**
     * Clears all forecast data and rebuilds the set of forecasted accounts.
     * The credit card accounts are added last, as they depend on the forecasted accounts already being set.
     */
    private void reset(Collection<Account> accounts) {
        // Every piece of per-run state is cleared here, including the accumulator and table rows,
        // so results from an earlier refresh never mix into the new one.
        accountBalancesDataSet.removeAllSeries();
        seriesIndexByAccountUUID.clear();
        timeSeriesMap.clear();
        totalTimeSeries.clear();
        totalBalance = 0;
        transactionSumAccumulator.clear();
        forecastTransactionsTableModel.ifPresent(ForecastTransactionsTableModel::clear);
        forecastedAccounts.clear();
        forecastedAccounts.addAll(accounts);
        hiddenAccountIds.clear();
        creditCardStatementBalancesByAccount.clear();
        addCreditCardAccountsIfNecessary();
    }

    private void addCreditCardAccountsIfNecessary() {
        // Each active credit card is checked in turn against forecastedAccounts as it stands after
        // the caller's accounts were added.
        accountHelper.getActiveCreditCardAccounts()
                .forEach(this::addCreditCardAccountIfNecessary);
    }

    private void addCreditCardAccountIfNecessary(Account creditCardAccount) {
        // A card already chosen by the caller stays visible; only cards pulled in here are hidden.
        if (!forecastedAccounts.contains(creditCardAccount) && creditCardAffectsForecast(creditCardAccount)) {
            forecastedAccounts.add(creditCardAccount);
            // Hidden because the card is in the forecast only to move its statement balance out of
            // the payment account.
            hiddenAccountIds.add(creditCardAccount.getUUID());
        }
    }

    /**
     * A card affects the forecast only when it has reminder info and its payment account UUID
     * belongs to a forecasted account. For example, a card paid from a checking account is pulled
     * in only if that checking account is forecasted.
     */
    private boolean creditCardAffectsForecast(Account creditCardAccount) {
        CreditCardReminderInfo creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(creditCardAccount);
        if (creditCardReminderInfo == null)
            return false;
        String paymentAccountUUID = creditCardReminderInfo.getPaymentAccountUUID();
        return forecastedAccountsContainAccountById(paymentAccountUUID);
    }

    /**
     * Compares by UUID, because the payment account is known only by its UUID string. A null or
     * blank UUID never matches.
     */
    private boolean forecastedAccountsContainAccountById(String accountUUID) {
        if (StringUtil.isNullOrBlank(accountUUID))
            return false;
        for (Account account : forecastedAccounts) {
            if (accountUUID.equals(account.getUUID()))
                return true;
        }
        return false;
    }


    /**
     * The series is updated before the row is built, so the row's balance already includes this
     * transaction's value.
     */
    private void recordTransaction(Account account, String categoryName, ForecastTableRow.Type type, String txnDescription, long txnValueInAccountCurrency, LocalDate localDate) {
        AccountTimeSeries accountTimeSeries = getAccountTimeSeriesNonNull(account);
        // update time series
        updateTimeSeries(accountTimeSeries, txnValueInAccountCurrency, localDate);
        // update table
        addTableRowIfAccountNotHidden(account, () -> {
            double accountBalanceInAccountCurrency = accountTimeSeries.getAccountBalanceInAccountCurrency();
            ForecastTableRow tableRow = ForecastTableRowFactory.futureReminderRow(account, categoryName, type, txnDescription, txnValueInAccountCurrency, accountBalanceInAccountCurrency, localDate);
            return tableRow;
        });
    }

    /**
     * Every account that reaches the daily processing has a series from populateTimeSeriesMap. A
     * missing one therefore aborts the worker with a RuntimeException naming the account.
     */
    private AccountTimeSeries getAccountTimeSeriesNonNull(Account account) {
        AccountTimeSeries accountTimeSeries = timeSeriesMap.get(account);
        if (accountTimeSeries == null) {
            throw new RuntimeException("No accountTimeSeries exists for account " + account.getAccountName());
        }
        return accountTimeSeries;
    }

    /**
     * Hidden accounts still get their own series updated, since a credit card payment needs the
     * card's balance. Only the total skips them.
     */
    private void updateTimeSeries(AccountTimeSeries accountTimeSeries, long value, LocalDate localDate) {
        double refValue = accountTimeSeries.addTransactionValue(localDate, value);
        String accountUUID = accountTimeSeries.getAccountUUID();
        if (notHidden(accountUUID)) {
            totalBalance += refValue;
            // Rewrites the total's point for this day with the new running total. For example,
            // 1000 before and a visible value of -200 leave the day at 800.
            updateTimeSeries(totalTimeSeries, localDate, totalBalance);
        }
    }

    /**
     * addOrUpdate replaces an existing point for the same day, so the last call on a day sets that
     * day's value.
     */
    private void updateTimeSeries(TimeSeries timeSeries, LocalDate localDate, double balance) {
        // we don't need to check if we already have the day, since the underlying implementation does this for us.
        timeSeries.addOrUpdate(DateUtil.getDayFor(localDate), balance);
    }

    private void addTimeSeriesToDataSet(boolean showTotalLine) {
        int seriesIndex = 0;
        // add total line
        if (moreThanOneVisibleAccount() && showTotalLine) {
            accountBalancesDataSet.addSeries(totalTimeSeries);
            showingTotalPlot = true;
            seriesIndex++;
        } else {
            showingTotalPlot = false;
        }
        // add account data
        for (AccountTimeSeries accountTimeSeries : timeSeriesMap.values()) {
            String accountUUID = accountTimeSeries.getAccountUUID();
            if (notHidden(accountUUID)) {
                accountBalancesDataSet.addSeries(accountTimeSeries);
                seriesIndexByAccountUUID.put(accountUUID, seriesIndex);
                seriesIndex++;
            }
        }
    }

    // As the time series in an account time series may end early, this ensures that all
    // time series in the data set have them same last date.
    private void finaliseTimeSeries(LocalDate lastDay) {
        // The total is written at lastDay with the final running total, matching the account
        // series padded below.
        updateTimeSeries(totalTimeSeries, lastDay, totalBalance);
        for (AccountTimeSeries accountTimeSeries : timeSeriesMap.values()) {
            accountTimeSeries.finalizeTimeSeries(lastDay);
        }
    }

    private boolean moreThanOneVisibleAccount() {
        // Every hidden id is a key of timeSeriesMap, so this counts visible accounts. Example:
        // three series with one hidden card gives 2, which is more than 1.
        return timeSeriesMap.size() - hiddenAccountIds.size() > 1;
    }

    public synchronized TimeSeriesCollection getDataSet() {
        // Returns the live collection, which the worker and later refreshes keep modifying.
        return accountBalancesDataSet;
    }

    public synchronized void clear() {
        // Cancels first so no running worker writes into the collection after it is emptied. With
        // forecastedAccounts empty, affectsCurrentDataSet returns false until the next refresh.
        cancelExistingWorker();
        accountBalancesDataSet.removeAllSeries();
        forecastedAccounts.clear();
    }

    private void populateTimeSeriesMap(LocalDate startDate, Map<Account, Set<Reminder>> remindersByAccount, boolean includeOverdueReminders, CurrencyType referenceCurrencyType) {
        // Runs after reset, so this covers the caller's accounts and any credit cards pulled in,
        // each series starting on startDate with the computed balance.
        for (Account account : forecastedAccounts) {
            AccountTimeSeries timeSeries = new AccountTimeSeries(account, referenceCurrencyType);
            Set<Reminder> remindersForAccount = getRemindersForAccountNonNull(account, remindersByAccount);
            long startingBalance = getCurrentBalanceWithOverdueReminders(account, startDate, remindersForAccount, includeOverdueReminders);
            // Adding the whole starting balance as one value on startDate also adds it to
            // totalBalance when the account is visible.
            updateTimeSeries(timeSeries, startingBalance, startDate);
            timeSeriesMap.put(account, timeSeries);
        }
    }

    private long getCurrentBalanceWithOverdueReminders(Account account, LocalDate startDate, Set<Reminder> reminders, boolean includeOverdueReminders) {
        // The starting balance row is added whether or not overdue reminders are included.
        addStartingBalanceTableRow(account, startDate);
        if (!includeOverdueReminders) {
            return account.getCurrentBalance();
        }
        // Example: a current balance of 1000 and a reminder worth -200 to this account that is
        // overdue on two dates give rows at 800 and 600, and a start of 600.
        long runningBalance = account.getCurrentBalance();
        for (Reminder reminder : reminders) {
            // Reminders that are not past due, and reminders that do not touch this account (value
            // 0), leave the balance and table unchanged.
            if (ReminderUtil.isReminderNotPastDue(reminder))
                continue;
            long txnValue = getReminderTxnValueForAccount(reminder, account);
            if (txnValue == 0)
                continue;
            List<LocalDate> pastDueDates = getPastDueDatesFor(reminder, startDate);
            for (LocalDate txnDate : pastDueDates) {
                runningBalance += txnValue;
                // Copied into an effectively final local so the row supplier captures the balance
                // after this date, not the final one.
                long balance = runningBalance;
                addTableRowIfAccountNotHidden(account, () -> {
                    String categoryName = determineTransactionCategoryName(reminder, account);
                    String txnDescription = reminder.getDescription();
                    ForecastTableRow tableRow = ForecastTableRowFactory.overdueReminderRow(account, categoryName, ForecastTableRow.Type.REM, txnDescription, txnValue, balance, txnDate);
                    return tableRow;
                });
            }
        }
        return runningBalance;
    }

    private List<LocalDate> getPastDueDatesFor(Reminder reminder, LocalDate startDate) {
        // The reminder reports past-due dates relative to startDate through a Calendar. Each Date
        // is then converted to a LocalDate in the system default time zone.
        Calendar cal = DateUtil.getCalendarFor(startDate);
        List<Date> pastDueDates = reminder.getPastDueDates(cal);
        List<LocalDate> localDates = new ArrayList<>(pastDueDates.size());
        pastDueDates.forEach(date -> {
            Instant instant = date.toInstant();
            ZonedDateTime zdt = instant.atZone(ZoneId.systemDefault());
            LocalDate localDate = zdt.toLocalDate();
            localDates.add(localDate);
        });
        return localDates;
    }


    private void addStartingBalanceTableRow(Account account, LocalDate startDate) {
        addTableRowIfAccountNotHidden(account, () -> {
            ForecastTableRow startingBalanceRow = ForecastTableRowFactory.currentBalanceRow(account, startDate, ForecastTableRow.Type.BAL);
            return startingBalanceRow;
        });
    }

    /**
     * The supplier runs only when a table model exists and the account is visible, so rows for
     * hidden cards or table-less managers are never even built.
     */
    private void addTableRowIfAccountNotHidden(Account account, Supplier<ForecastTableRow> rowSupplier) {
        forecastTransactionsTableModel.ifPresent(model -> {
            if (notHidden(account)) {
                ForecastTableRow forecastTableRow = rowSupplier.get();
                model.addRow(forecastTableRow);
            }
        });
    }

    /*
       Maps each forecasted account to the transaction reminders whose parent or splits touch it.
    */
    private Map<Account, Set<Reminder>> buildRemindersByAccountMap(ReminderSet reminderSet) {
        // Every forecasted account gets an empty set up front, so addReminderForAccount can drop
        // reminders for accounts that are not forecast simply by missing the key.
        Map<Account, Set<Reminder>> remindersByAccountMap = new HashMap<>();
        for (Account account : forecastedAccounts) {
            remindersByAccountMap.put(account, new HashSet<>());
        }

        List<Reminder> reminders = reminderSet.getAllReminders();
        for (Reminder reminder : reminders) {
            // Only transaction reminders carry a ParentTxn; other reminder types are skipped.
            if (reminder.getReminderType() == Reminder.Type.TRANSACTION) {
                ParentTxn parentTxn = reminder.getTransaction();
                Account parentTxnAccount = parentTxn.getAccount();
                addReminderForAccount(reminder, parentTxnAccount, remindersByAccountMap);
                int splitCount = parentTxn.getSplitCount();
                for (int i = 0; i < splitCount; i++) {
                    SplitTxn splitTxn = parentTxn.getSplit(i);
                    Account splitTxnAccount = splitTxn.getAccount();
                    addReminderForAccount(reminder, splitTxnAccount, remindersByAccountMap);
                }
            }
        }
        return remindersByAccountMap;
    }

    private void addReminderForAccount(Reminder reminder, Account account, Map<Account, Set<Reminder>> remindersByAccountMap) {
        Set<Reminder> remindersForAccount = remindersByAccountMap.get(account);
        if (remindersForAccount != null) {
            // Because the value is a set, a reminder whose parent and a split both touch the same
            // account is stored once for that account.
            remindersForAccount.add(reminder);
        }
    }

    private void processAccountForDay(Account account, Set<Reminder> remindersForAccount, TransactionSet transactionSet, LocalDate localDate) {
        // Runs first so every account has a point on each forecast day, even with nothing to
        // record.
        addZeroValueTransactionToTimeSeries(account, localDate);
        processRemindersForDay(account, remindersForAccount, localDate);
        processFutureTransactionsForDay(account, transactionSet, localDate);
        // Runs last, after this day's reminders and transactions, so a statement balance taken
        // today includes them.
        processCreditCardRemindersForDay(account, localDate);
    }

    private void processRemindersForDay(Account account, Set<Reminder> reminders, LocalDate localDate) {
        int dateInt = DateUtil.getDateInt(localDate);
        Calendar cal = DateUtil.getCalendarFor(localDate);
        // The reminder is tested against noon of this day, and skipped if it has already been
        // acknowledged for this date.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        reminders.stream().filter(reminder -> reminder.occursOnDate(cal) && !reminder.hasBeenAcknowledgedInt(dateInt))
                .forEach(reminder -> recordReminderTransaction(account, localDate, reminder));
    }

    private void recordReminderTransaction(Account account, LocalDate localDate, Reminder reminder) {
        ParentTxn parentTxn = reminder.getTransaction();
        if (parentTxn == null)
            return;
        // When this account holds the parent, the parent's value is recorded, and the parent with
        // all its splits goes into the transaction sum.
        if (isTransactionForAccount(parentTxn, account)) {
            long parentTxnValue = parentTxn.getValue();
            String categoryName = determineTransactionCategoryName(reminder, account);
            String txnDescription = reminder.getDescription();
            recordTransaction(account, categoryName, ForecastTableRow.Type.REM, txnDescription, parentTxnValue, localDate);
            addTxnToSumByAccountId(parentTxn);
        }
        // Each split in this account is also recorded with its own value; splits are not added to
        // the sum on this path.
        for (int i = 0; i < parentTxn.getSplitCount(); i++) {
            SplitTxn splitTxn = parentTxn.getSplit(i);
            if (isTransactionForAccount(splitTxn, account)) {
                long txnValue = splitTxn.getValue();
                String categoryName = determineTransactionCategoryName(reminder, account);
                String txnDescription = reminder.getDescription();
                recordTransaction(account, categoryName, ForecastTableRow.Type.REM, txnDescription, txnValue, localDate);
            }
        }
    }

    private void processFutureTransactionsForDay(Account account, TransactionSet transactionSet, LocalDate localDate) {
        int dateInt = DateUtil.getDateInt(localDate);
        // A range whose start and end are the same date selects only this account's transactions
        // dated on this day.
        DateRange dateRange = new DateRange(dateInt, dateInt);
        TxnSearch search = TxnUtil.getSearch(account, dateRange);
        List<Txn> matchingTransactions = transactionSet.getListOfTxnNodes(search);
        for (Txn txn : matchingTransactions) {
            // record into the time series
            long txnValue = txn.getValue();
            String description = txn.getDescription();
            String categoryName = determineCategoryName(txn);
            recordTransaction(account, categoryName, ForecastTableRow.Type.TXN, description, txnValue, localDate);
            addTxnToSumByAccountId(txn);
        }
    }

    private void addTxnToSumByAccountId(Txn txn) {
        // The accumulator applies txnPredicate, so only transactions and splits in expense,
        // income, loan or liability accounts count.
        transactionSumAccumulator.accept( txn );
        if (txn instanceof ParentTxn) {
            ParentTxn parentTxn = (ParentTxn) txn;
            for (int i = 0; i < parentTxn.getSplitCount(); i++) {
                SplitTxn splitTxn = parentTxn.getSplit(i);
                transactionSumAccumulator.accept( splitTxn );
            }
        }
    }

    private void processCreditCardRemindersForDay(Account account, LocalDate localDate) {
        if (notCreditCard(account))
            return;
        CreditCardReminderInfo creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(account);
        // Cards without reminder info, or with info marked unusable, get neither payments nor
        // statement balances.
        if (creditCardReminderInfo == null || creditCardReminderInfo.isNotUsable()) {
            // Can't process the credit card if the fields are incorrect.
            return;
        }
        int dayOfMonth = localDate.getDayOfMonth();
        // A day past the end of a shorter month falls on its last day, as in getStatementDate.
        int paymentDay = Math.min(creditCardReminderInfo.getPaymentDay(), localDate.lengthOfMonth());
        int statementDay = Math.min(creditCardReminderInfo.getStatementDay(), localDate.lengthOfMonth());
        // The payment is handled before the statement check, so when both fall on the same day the
        // payment uses the earlier statement balance.
        if (paymentDay == dayOfMonth) {
            payCreditCardBalance(account, creditCardReminderInfo, localDate);
        }
        if (statementDay == dayOfMonth) {
            recordCreditCardStatementBalance(account);
        }
    }

    /**
     * The balance recorded here replaces any earlier one, so later payments use this statement.
     */
    private void recordCreditCardStatementBalance(Account creditCardAccount) {
        AccountTimeSeries accountTimeSeries = getAccountTimeSeriesNonNull(creditCardAccount);
        long accountBalanceInAccountCurrency = accountTimeSeries.getAccountBalanceInAccountCurrencyAsLong();
        creditCardStatementBalancesByAccount.put(creditCardAccount, accountBalanceInAccountCurrency);
    }

    private void payCreditCardBalance(Account creditCardAccount, CreditCardReminderInfo creditCardReminderInfo, LocalDate localDate) {
        Optional<Account> paymentAccountOpt = getPaymentAccount(creditCardReminderInfo);
        // If the payment account cannot be found by UUID, no payment is recorded on either side.
        if (!paymentAccountOpt.isPresent()) {
            return;
        }
        Account paymentAccount = paymentAccountOpt.get();
        String paymentAccountName = paymentAccount.getAccountName();
        String creditCardAccountName = creditCardAccount.getAccountName();
        String txnDescription = "Transfer from " + paymentAccountName + " to " + creditCardAccountName + " credit card";

        // Uses the statement balance saved during this run if there is one; otherwise it falls
        // back to the balance on the last real statement date.
        long valueInCreditCardAccountCurrency = getLatestStatementBalance(creditCardAccount);
        // A zero balance records nothing, so no table rows are added for an empty statement.
        if (valueInCreditCardAccountCurrency != 0) {
            CurrencyType fromCurrencyType = creditCardAccount.getCurrencyType();
            CurrencyType toCurrencyType = paymentAccount.getCurrencyType();
            long valueInPaymentAccountCurrency = CurrencyUtil.convertValue(valueInCreditCardAccountCurrency, fromCurrencyType, toCurrencyType);
            // Adjust the source and destination time series.
            if (forecastedAccounts.contains(paymentAccount)) {
                // Example with one currency: a statement balance of -500 records -500 in the
                // payment account and +500 on the card. The payment-account side is skipped if
                // that account is not forecasted.
                recordTransaction(paymentAccount, creditCardAccountName, ForecastTableRow.Type.CRED, txnDescription, valueInPaymentAccountCurrency, localDate);
            }
            recordTransaction(creditCardAccount, paymentAccountName, ForecastTableRow.Type.CRED, txnDescription, -valueInCreditCardAccountCurrency, localDate);
        }
    }

    private long getLatestStatementBalance(Account creditCardAccount) {
        Long savedBalance = creditCardStatementBalancesByAccount.get(creditCardAccount);
        if (savedBalance == null) {
            return getMostRecentStatementBalance(creditCardAccount);
        } else {
            return savedBalance;
        }
    }

    /**
     * Get the most recent statement balance.
     */
    private long getMostRecentStatementBalance(Account creditCardAccount) {
        CreditCardReminderInfo creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(creditCardAccount);
        // Without reminder info there is no statement day, so the balance is taken as zero.
        if (creditCardReminderInfo == null)
            return 0L; // not set up.
        int statementDay = creditCardReminderInfo.getStatementDay();
        int statementDate = getStatementDate(statementDay);
        return AccountUtil.getBalanceAsOfDate(accountHelper.getCurrentAccountBook(), creditCardAccount, statementDate );
    }

    /**
     * Finds the most recent statement date on or before today for the given statement day.
     * If the month has fewer days than the statement day, its last day is used.
     */
    private int getStatementDate(int statementDay) {
        LocalDate today = LocalDate.now();
        int dayOfMonth = today.getDayOfMonth();
        // Example: with a statement day of 31 on 30 April, min(31, 30) is 30, so today is the
        // statement date.
        if (dayOfMonth == Math.min(statementDay, today.lengthOfMonth())) {
            return DateUtil.getDateInt(today);
        } else {
            // if the statement day later in the month, then take the statement day from the previous month.
            LocalDate statementMonth = statementDay > dayOfMonth ? today.minusMonths(1) : today;
            int day = Math.min(statementDay, statementMonth.lengthOfMonth());
            LocalDate statementLocalDate = LocalDate.of(statementMonth.getYear(), statementMonth.getMonthValue(), day);
            return DateUtil.getDateInt(statementLocalDate);
        }
    }

    private Optional<Account> getPaymentAccount(CreditCardReminderInfo creditCardReminderInfo) {
        String accountId = creditCardReminderInfo.getPaymentAccountUUID();
        return accountHelper.getAccountByUUID(accountId);
    }

    private boolean notCreditCard(Account account) {
        return account.getAccountType() != Account.AccountType.CREDIT_CARD;
    }

    /**
     * Category shown for a future transaction: the other side of a one-split parent, "Split" for
     * several splits, or "UNKNOWN" for none. For a split, the split's own account is used; for
     * other types, the first other transaction's account.
     */
    private String determineCategoryName(Txn txn) {
        if (txn instanceof ParentTxn) {
            ParentTxn parentTxn = (ParentTxn) txn;
            int splitCount = parentTxn.getSplitCount();
            switch (splitCount) {
                case 0:
                    System.err.println("A parent txn has a split count of 0: " + parentTxn);
                    return "UNKNOWN";
                case 1:
                    SplitTxn splitTxn = parentTxn.getSplit(0);
                    Account splitTxnAccount = splitTxn.getAccount();
                    return splitTxnAccount.getFullAccountName();
                default:
                    return "Split";
            }
        } else if (txn instanceof SplitTxn) {
            SplitTxn splitTxn = (SplitTxn) txn;
            Account splitTxnAccount = splitTxn.getAccount();
            return splitTxnAccount.getFullAccountName();
        } else {
            AbstractTxn otherTxn = txn.getOtherTxn(0);
            Account account = otherTxn.getAccount();
            return account.getFullAccountName();
        }
    }

    /*
     * Add a zero value so that every forecast day has a data point, even without reminders or transactions.
     */
    private void addZeroValueTransactionToTimeSeries(Account account, LocalDate localDate) {
        AccountTimeSeries accountTimeSeries = getAccountTimeSeriesNonNull(account);
        accountTimeSeries.addZeroValueTransaction(localDate);
    }

    /**
     * A parent in this account contributes only its own value. Otherwise the values of this
     * account's splits are summed; for example, splits of 30 and 20 give 50, and no match gives 0.
     */
    private long getReminderTxnValueForAccount(Reminder reminder, Account account) {
        ParentTxn parentTxn = reminder.getTransaction();
        if (parentTxn == null)
            return 0L;
        if (isTransactionForAccount(parentTxn, account)) {
            return parentTxn.getValue();
        }
        long txnValue = 0L;
        for (int i = 0; i < parentTxn.getSplitCount(); i++) {
            SplitTxn splitTxn = parentTxn.getSplit(i);
            if (isTransactionForAccount(splitTxn, account)) {
                txnValue += splitTxn.getValue();
            }
        }
        return txnValue;
    }

    private boolean isTransactionForAccount(AbstractTxn txn, Account account) {
        // Accounts are matched by UUID rather than by object equality.
        return txn.getAccount().getUUID().equals(account.getUUID());
    }

    /**
     * When the forecasted account holds the parent, the category is the other side: the single
     * split's account, or "Split" for any other count. Otherwise it is the parent's account.
     */
    private String determineTransactionCategoryName(Reminder reminder, Account account) {
        ParentTxn parentTxn = reminder.getTransaction();
        Account parentTxnAccount = parentTxn.getAccount();
        if (account.equals( parentTxnAccount )) {
            int splitCount = parentTxn.getSplitCount();
            if (splitCount == 1) {
                return parentTxn.getSplit(0).getAccount().getFullAccountName();
            }
            return "Split";
        }
        return parentTxnAccount.getFullAccountName();
    }

    /**
     * Get all accounts affected by a transaction. This includes the parent account and the splits.
     */
    private Set<Account> getAffectedAccounts(AbstractTxn abstractTxn) {
        // A split yields its own account, and a parent yields its account plus every split's
        // account. Any other type gives an empty set.
        Set<Account> affectedAccounts = new HashSet<>();
        if (abstractTxn instanceof SplitTxn) {
            affectedAccounts.add(abstractTxn.getAccount());
        } else if (abstractTxn instanceof ParentTxn) {
            ParentTxn parentTxn = (ParentTxn)abstractTxn;
            affectedAccounts.add(parentTxn.getAccount());
            int splitCount = parentTxn.getSplitCount();
            for (int i = 0; i < splitCount; i++) {
                SplitTxn splitTxn = parentTxn.getSplit(i);
                affectedAccounts.add(splitTxn.getAccount());
            }
        }
        return affectedAccounts;
    }

    private boolean notHidden(String accountUUID) {
        return !hiddenAccountIds.contains(accountUUID);
    }

    private boolean notHidden(Account account) {
        return notHidden(account.getUUID());
    }

    /**
     * True when any account touched by the parent or its splits is forecasted in the current run.
     */
    public synchronized boolean affectsCurrentDataSet(ParentTxn parentTxn) {
        Set<Account> accounts = getAffectedAccounts(parentTxn);
        for (Account forecastedAccount : forecastedAccounts) {
            if (accounts.contains(forecastedAccount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the {@link ForecastTransactionsTableModel} containing all table rows in this data set
     */
    public ForecastTransactionsTableModel getForecastTransactionsTableModel() {
        // Throws when the manager was built without a table model.
        return forecastTransactionsTableModel.orElseThrow(() -> new IllegalStateException("forecastTransactionsTableModel is not populated."));
    }

    /**
     * Returns false if the account is not being displayed in the graph.
     */
    public boolean isDisplayingAccount(Account account) {
        // A hidden credit card counts as not displayed, even though it is forecasted.
        return forecastedAccounts.contains(account) && notHidden(account);
    }

    /**
     * Empty for hidden accounts and accounts not in the last refresh, because only visible
     * accounts are given an index.
     */
    public OptionalInt getSeriesIndexForAccount(String accountUUID) {
        Integer seriesIndex = seriesIndexByAccountUUID.get(accountUUID);
        if (seriesIndex == null) {
            return OptionalInt.empty();
        } else {
            return OptionalInt.of( seriesIndex );
        }
    }

    /**
     * Returns a copy of the series index by account UUID map in case calling code wants to change the map.
     */
    public Map<String, Integer> getSeriesIndexByAccountUUID() {
        return new HashMap<>( seriesIndexByAccountUUID );
    }

    public void forEachTimeSeries(Consumer<TimeSeries> consumer) {
        // Not synchronized; null series are skipped.
        getDataSet().getSeries().stream().filter(Objects::nonNull).forEach(consumer);
    }

    public void addResetListener(ResetListener resetListener) {
        // Listeners are called in the order they were added, once per refresh.
        resetListeners.add( resetListener );
    }

    public interface ResetListener {

        /**
         * Called after a refresh has reset the data set, before the forecast is calculated.
         */
        void onReset();

    }

    /**
     * Reflects the most recent refresh; it stays unchanged until the next refresh.
     */
    public boolean isShowingTotalPlot() {
        return showingTotalPlot;
    }

    public interface ForecastCalculationCallback {

        /**
         * Called when the forecast calculations (and subsequent data set refresh) are done
         * @param transactionSumResult the summed transactions of the forecast
         */
        void done(TransactionSumResult transactionSumResult);

    }

}
