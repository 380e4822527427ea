package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * An org.jfree.data.time.TimeSeriesCollection with actual spending and
 * reminders over time.
 */
public final class ReminderReviewTimeSeriesCollection {
	/**
	 * The name of the time series with actual spending.
	 */
	public static final String ACTUAL_TIME_SERIES_NAME = "Actual";

	/**
	 * The name of the time series with reminders.
	 */
	public static final String REMINDERS_TIME_SERIES_NAME = "Reminders";

    /**
     * The data set that the Chart is viewing.
     */
	private final TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

	private final TimeSeries actualSpendingTimeSeries = new TimeSeries(ACTUAL_TIME_SERIES_NAME);
	private final TimeSeries remindersTimeSeries = new TimeSeries(REMINDERS_TIME_SERIES_NAME);
	private CurrencyType referenceCurrencyType;

	private double actualTotal;
	private double reminderTotal;

	private final Set<String> includedCategoryIds = new HashSet<>();
	/**
	 * refresh stores a new value here without a null check. A null makes the first series update
	 * throw inside the worker.
	 */
	private CategoryCentric categoryCentric = CategoryCentric.INCOME;

	private SwingWorker<Void, Void> swingWorker;

	private final Object workerLock = new Object();

	/**
	 * Refresh the data set.
	 */
	public synchronized void refresh(LocalDate startDate, LocalDate endDate,
	                                 ReminderSet reminderSet, TransactionSet transactionSet,
	                                 CurrencyType newReferenceCurrencyType,
	                                 Set<String> includedCategoryIds,
	                                 CategoryCentric categoryCentric) {
		NullArgumentException.throwIfNull(startDate, "startDate");
		NullArgumentException.throwIfNull(endDate, "endDate");
		NullArgumentException.throwIfNull(reminderSet, "reminderSet");
		NullArgumentException.throwIfNull(transactionSet, "transactionSet");
		NullArgumentException.throwIfNull(newReferenceCurrencyType, "newReferenceCurrencyType");
		NullArgumentException.throwIfNull(includedCategoryIds, "includedCategoryIds");

		this.referenceCurrencyType = newReferenceCurrencyType;
		this.categoryCentric = categoryCentric;
		this.includedCategoryIds.clear();
		this.includedCategoryIds.addAll(includedCategoryIds);

		// The old worker writes to the same series and totals. It is cancelled before reset()
		// clears them so that its late writes do not mix into the new run.
		cancelExistingWorker();
		timeSeriesCollection.removeAllSeries();
		reset();

		swingWorker = new SwingWorker<Void, Void>() {
			// This is a field of the worker rather than a local so that done() sees the day the
			// loop stopped on. After a full run that is the day after endDate, and it stays
			// startDate when startDate is after endDate.
			LocalDate rollingDate = startDate;

			@Override
			protected Void doInBackground() {
				// Days run from startDate up to and including endDate. Each day's point
				// first takes the carried-over totals. Every later update that day overwrites the
				// point through addOrUpdate, so the point ends as the cumulative total after that
				// day. The day after endDate gets only the closing point from done().
				synchronized (workerLock) {
				while (!rollingDate.isAfter(endDate)) {
					if (isCancelled()) {
						return null;
					}

					// Record the running totals for the current day.
					actualSpendingTimeSeries.addOrUpdate(DateUtil.getDayFor(rollingDate), actualTotal);
					remindersTimeSeries.addOrUpdate(DateUtil.getDayFor(rollingDate), reminderTotal);

					// Add a zero value for the current day.
					addZeroValueTransactionToTimeSeries(rollingDate);

					// Add the reminders due on the current day.
					processRemindersForDay(reminderSet, rollingDate);

					// Add the transactions made on the current day.
					processTransactionsForDay(transactionSet, rollingDate);

					// Get ready for the next day.
					rollingDate = rollingDate.plusDays(1);
				}
				}

				return null;
			}

			@Override
			protected void done() {
				// This runs on the event dispatch thread once doInBackground returns or is
				// cancelled. The series join the collection only here.
				if (!isCancelled() && swingWorker == this) {
					updateDataSet(rollingDate);
				}
			}
		};

		swingWorker.execute();
	}

	private void cancelExistingWorker() {
		// Cancel any running worker and wait for it to finish.
		if (swingWorker != null) {
			// cancel(true) also interrupts the worker thread. The loop itself stops at its next
			// isCancelled() check.
			swingWorker.cancel(true);

			synchronized (workerLock) {
				// Waits until the worker's loop has exited.
			}

			try {
				swingWorker.get();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so code further up the stack can still see it.
				Thread.currentThread().interrupt();
			} catch (ExecutionException | CancellationException e) {
				// The worker was cancelled or failed; nothing more to do.
			}
		}
	}

	private void reset() {
		actualSpendingTimeSeries.clear();
		remindersTimeSeries.clear();

		actualTotal = 0;
		reminderTotal = 0;
	}

	private void processRemindersForDay(ReminderSet reminderSet, LocalDate localDate) {
		final Calendar day = DateUtil.getCalendarFor(localDate);

		// Only TRANSACTION-type reminders count. The parent and each split are checked against
		// includedCategoryIds separately, so only legs posted to included accounts add to the
		// total.
		reminderSet.getEventsInDay(day).stream()
				.filter(rem -> rem.getReminderType() == Reminder.Type.TRANSACTION)
				.forEach(reminder -> {
					ParentTxn parentTxn = reminder.getTransaction();

					addReminderTransactionValue(localDate, parentTxn);

					int splitCount = parentTxn.getSplitCount();
					for (int i = 0; i < splitCount; i++) {
						SplitTxn splitTxn = parentTxn.getSplit(i);
						addReminderTransactionValue(localDate, splitTxn);
					}
				});
	}

	private void processTransactionsForDay(TransactionSet transactionSet, LocalDate localDate) {
		// The whole transaction set is searched once per day, so the cost grows with the number of
		// days times the number of transactions.
		final TxnSearch search = new TxnSearch() {
			@Override
			public boolean matches(Txn txn) {
				int dateInt = DateUtil.getDateInt(localDate);
				return isExpenseOrIncome(txn) && txn.getDateInt() == dateInt;
			}

			private boolean isExpenseOrIncome(Txn txn) {
				Account account = txn.getAccount();
				return includedCategoryIds.contains(account.getUUID());
			}

			@Override
			public boolean matchesAll() {
				return false;
			}
		};

		transactionSet.getListOfTxnNodes(search)
				.forEach(txn -> addActualTransactionValue(localDate, txn));
	}

	/**
	 * Add a conceptual zero-value transaction to the reminder and actual time series on localDate.
	 */
	private void addZeroValueTransactionToTimeSeries(LocalDate localDate) {
		// Leaves the totals unchanged and only rewrites the day's points with the current totals.
		updateActualTimeSeries(localDate, 0d);
		updateReminderTimeSeries(localDate, 0d);
	}

	private void addReminderTransactionValue(LocalDate localDate, Txn txn) {
		NullArgumentException.throwIfNull(localDate, "localDate");

		Account txnAccount = txn.getAccount();
		if (includedCategoryIds.contains(txnAccount.getUUID())) {
			long transactionValueInAccountCurrency = txn.getValue();
			CurrencyType accountCurrencyType = txnAccount.getCurrencyType();

			// The value is converted as a long in reference-currency units and only then turned
			// into a double. For example, 1234 becomes 12.34 in a currency with two decimal
			// places.
			long txnValueInRefCurrencyAsLong = CurrencyUtil.convertValue(transactionValueInAccountCurrency,
					accountCurrencyType, referenceCurrencyType);
			double txnValueInRefCurrencyAsDouble = referenceCurrencyType.getDoubleValue(txnValueInRefCurrencyAsLong);
			updateReminderTimeSeries(localDate, txnValueInRefCurrencyAsDouble);
		}
	}

	private void addActualTransactionValue(LocalDate localDate, Txn txn) {
		NullArgumentException.throwIfNull(localDate, "localDate");

		Account txnAccount = txn.getAccount();
		// Unlike reminders, actual transactions must also post to an EXPENSE or INCOME account, on
		// top of the included-id check in the search.
		if (txnAccount.getAccountType() != Account.AccountType.EXPENSE
				&& txnAccount.getAccountType() != Account.AccountType.INCOME) {
			return;
		}

		long transactionValueInAccountCurrency = txn.getValue();
		CurrencyType accountCurrencyType = txnAccount.getCurrencyType();

		long txnValueInRefCurrencyAsLong = CurrencyUtil.convertValue(transactionValueInAccountCurrency,
				accountCurrencyType, referenceCurrencyType);
		double txnValueInRefCurrencyAsDouble = referenceCurrencyType.getDoubleValue(txnValueInRefCurrencyAsLong);
		updateActualTimeSeries(localDate, txnValueInRefCurrencyAsDouble);
	}

	private void updateReminderTimeSeries(LocalDate localDate, double txnValueInRefCurrencyAsDouble) {
		// Under EXPENSE a value is added to the total. Under INCOME it is subtracted, so a value
		// of -50.0 raises the total by 50.
		switch (categoryCentric) {
			case EXPENSE:
				reminderTotal += txnValueInRefCurrencyAsDouble;
				break;
			case INCOME:
				reminderTotal -= txnValueInRefCurrencyAsDouble;
				break;
			default:
				throw new IllegalArgumentException("Unknown CategoryCentric " + categoryCentric);
		}

		remindersTimeSeries.addOrUpdate(DateUtil.getDayFor(localDate), reminderTotal);
	}

	private void updateActualTimeSeries(LocalDate localDate, double txnValueInRefCurrencyAsDouble) {
		switch (categoryCentric) {
			case EXPENSE:
				actualTotal += txnValueInRefCurrencyAsDouble;
				break;
			case INCOME:
				actualTotal -= txnValueInRefCurrencyAsDouble;
				break;
			default:
				throw new IllegalArgumentException("Unknown CategoryCentric " + categoryCentric);
		}

		actualSpendingTimeSeries.addOrUpdate(DateUtil.getDayFor(localDate), actualTotal);
	}

	private void updateDataSet(LocalDate lastDay) {
		// The series are removed and re-added in a fixed order that getSeriesIndex relies on:
		// actual at index 0, reminders at index 1.
		timeSeriesCollection.removeAllSeries();

		// Add a point on which the time series will end, then add the time series for the total of the
		// transactions.
		actualSpendingTimeSeries.addOrUpdate(DateUtil.getDayFor(lastDay), actualTotal);
		timeSeriesCollection.addSeries(actualSpendingTimeSeries);

		remindersTimeSeries.addOrUpdate(DateUtil.getDayFor(lastDay), reminderTotal);
		timeSeriesCollection.addSeries(remindersTimeSeries);
	}

	public TimeSeriesCollection getDataSet() {
		return timeSeriesCollection;
	}

	public CurrencyType getReferenceCurrencyType() {
	    return referenceCurrencyType;
    }

	public void addChangeListener(DatasetChangeListener listener) {
		timeSeriesCollection.addChangeListener(listener);
	}

	/**
	 * Skips null entries. Until the first worker completes, the collection holds no series.
	 */
	public void forEachTimeSeries(Consumer<TimeSeries> consumer) {
		timeSeriesCollection.getSeries().stream()
				.filter(Objects::nonNull)
				.forEach(consumer);
	}

	/**
	 * Must match the order in which updateDataSet adds the series. Any other name gives -1.
	 */
	public int getSeriesIndex(String timeSeriesName) {
		switch (timeSeriesName) {
			case ACTUAL_TIME_SERIES_NAME: return 0;
			case REMINDERS_TIME_SERIES_NAME: return 1;
			default: return -1;
		}
	}
}
