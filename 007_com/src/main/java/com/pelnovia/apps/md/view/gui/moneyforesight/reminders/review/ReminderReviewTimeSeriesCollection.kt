/*
 * Builds two running-total series, one day at a time, in a reference currency. One series comes
 * from recorded transactions and one from transaction reminders, and both count only accounts in a
 * chosen set of category IDs. refresh cancels any tracked worker and then starts a SwingWorker
 * that fills a fresh GraphData in the background. When the worker finishes, done() loads both
 * series into the GraphData's TimeSeriesCollection, actual first and reminders second, and hands
 * the GraphData to each registered listener.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReminderSet
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TransactionSet
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.AsyncTimeSeries
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightDates
import com.pelnovia.apps.md.view.gui.moneyforesight.ForesightGraphValue
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.function.Consumer
import javax.swing.SwingWorker
import org.jfree.data.time.TimeSeries
import org.jfree.data.time.TimeSeriesCollection

class ReminderReviewTimeSeriesCollection {
    /**
     * The worker started by the latest refresh. It is set to null before it is cancelled, so only
     * the newest worker is tracked.
     */
    private var swingWorker: SwingWorker<Void, Void>? = null

    /**
     * Holds the results of one refresh. The worker mutates its totals and series in the
     * background, and listeners receive it once the collection has been filled.
     */
    class GraphData(
            var referenceCurrencyType: CurrencyType,
            // Default to income centric
            val categoryCentric: CategoryCentric = CategoryCentric.INCOME,
            val includedCategoryIds: Set<String> = HashSet()
    ) {
        /**
         * Running totals in reference-currency units. Each counted transaction moves them up or
         * down depending on categoryCentric.
         */
        var actualTotal: Double = 0.0
        var reminderTotal: Double = 0.0
        /**
         * Stays empty until done() calls updateDataSet.
         */
        val timeSeriesCollection: TimeSeriesCollection = TimeSeriesCollection()
        val actualSpendingTimeSeries: AsyncTimeSeries = AsyncTimeSeries(ACTUAL_TIME_SERIES_NAME, TimeSeries(ACTUAL_TIME_SERIES_NAME))
        val remindersTimeSeries: AsyncTimeSeries = AsyncTimeSeries(REMINDERS_TIME_SERIES_NAME, TimeSeries(REMINDERS_TIME_SERIES_NAME))
    }

    /**
     * Synchronized so that cancelling the old worker, starting the new one and storing it happen
     * as one step for each caller.
     */
    @Synchronized
    fun refresh(
            startDate: Int,
            endDate: Int,
            reminderSet: ReminderSet,
            transactionSet: TransactionSet,
            newReferenceCurrencyType: CurrencyType,
            categoryIDs: Set<String>,
            categoryCentric: CategoryCentric
    ) {
        cancelExistingWorker()

        val worker: SwingWorker<Void, Void> = object : SwingWorker<Void, Void>() {
            // toMutableSet copies the caller's set, so later changes to categoryIDs do not reach
            // this worker.
            val data: GraphData = GraphData(newReferenceCurrencyType, categoryCentric, categoryIDs.toMutableSet())
            var rollingDate = startDate

            override fun doInBackground(): Void? {
                // endDate is inclusive. If startDate is after endDate, the loop is skipped and a
                // single point at startDate with zero totals is recorded.
                while (rollingDate <= endDate) {
                    // Cancellation is checked once per day, so a cancelled run stops at the next
                    // day boundary.
                    if (isCancelled) {
                        return null
                    }

                    // Each day first gets a point that carries the totals left over from the day
                    // before.
                    data.actualSpendingTimeSeries.addOrUpdate(ForesightGraphValue(rollingDate, data.actualTotal))
                    data.remindersTimeSeries.addOrUpdate(ForesightGraphValue(rollingDate, data.reminderTotal))
                    // Adding 0.0 leaves both totals unchanged and records one more point for this
                    // day.
                    addZeroValueTransactionToTimeSeries(rollingDate)

                    // Reminders are handled before transactions. Both only move the totals and add
                    // points dated on this day.
                    processRemindersForDay(reminderSet, rollingDate)
                    processTransactionsForDay(transactionSet, rollingDate)
                    rollingDate = DateUtil.incrementDate(rollingDate, 0, 0, 1)
                }
                // Closing point on the day after endDate, holding the totals after the last
                // processed day.
                data.actualSpendingTimeSeries.addOrUpdate(ForesightGraphValue(rollingDate, data.actualTotal))
                data.remindersTimeSeries.addOrUpdate(ForesightGraphValue(rollingDate, data.reminderTotal))
                return null
            }

            // SwingWorker runs this on the event dispatch thread after doInBackground returns.
            override fun done() {
                updateDataSet()
                notifyDataListener(data)
            }

            private fun processRemindersForDay(reminderSet: ReminderSet, localDate: Int) {
                val day: Calendar = ForesightDates.getCalendarFor(localDate)
                // Only TRANSACTION reminders count. The parent transaction and each of its splits
                // go separately to addReminderTransactionValue, which keeps only those whose
                // account is in the included set.
                reminderSet.getEventsInDay(day).stream()
                        .filter { reminder -> (reminder.reminderType == Reminder.Type.TRANSACTION) }
                        .forEach(Consumer { reminder: Reminder ->
                            val parentTxn: ParentTxn = reminder.transaction
                            addReminderTransactionValue(localDate, parentTxn)
                            for (splitTxn: SplitTxn in parentTxn.allSplits) {
                                addReminderTransactionValue(localDate, splitTxn)
                            }
                        })
            }

            private fun processTransactionsForDay(transactionSet: TransactionSet, localDate: Int) {
                val search: TxnSearch = object : TxnSearch {
                    override fun matchesAll(): Boolean {
                        return false
                    }

                    // Matches transactions on this exact day whose account uuid is in the included
                    // set. addActualTransactionValue then further keeps only EXPENSE or INCOME
                    // accounts.
                    override fun matches(txn: Txn): Boolean {
                        return isExpenseOrIncome(txn) && txn.dateInt == localDate
                    }

                    private fun isExpenseOrIncome(txn: Txn): Boolean {
                        val account: Account = txn.account
                        return data.includedCategoryIds.contains(account.uuid)
                    }
                }
                transactionSet.getListOfTxnNodes(search).forEach { txn: Txn ->
                    addActualTransactionValue(localDate, txn)
                }
            }

            // Used only to add a same-total point. With 0.0, neither sign branch changes a total.
            private fun addZeroValueTransactionToTimeSeries(localDate: Int) {
                updateActualTimeSeries(localDate, 0.0)
                updateReminderTimeSeries(localDate, 0.0)
            }

            private fun addReminderTransactionValue(localDate: Int, txn: Txn) {
                val txnAccount: Account = txn.account
                // Unlike the actual path, no account-type check is made here; membership in the
                // included set is enough.
                if (data.includedCategoryIds.contains(txnAccount.uuid)) {
                    val transactionValueInAccountCurrency: Long = txn.value
                    val accountCurrencyType: CurrencyType = txnAccount.currencyType
                    // The value is converted from the account's currency to the reference currency
                    // as a long. The reference currency's getDoubleValue then turns it into the
                    // double used in the totals.
                    val txnValueInRefCurrencyAsLong: Long = CurrencyUtil.convertValue(transactionValueInAccountCurrency, accountCurrencyType, data.referenceCurrencyType)
                    val txnValueInRefCurrencyAsDouble: Double = data.referenceCurrencyType.getDoubleValue(txnValueInRefCurrencyAsLong)
                    updateReminderTimeSeries(localDate, txnValueInRefCurrencyAsDouble)
                }
            }

            private fun addActualTransactionValue(localDate: Int, txn: Txn) {
                val txnAccount: Account = txn.account
                if (txnAccount.getAccountType() == Account.AccountType.EXPENSE || txnAccount.getAccountType() == Account.AccountType.INCOME) {
                    val transactionValueInAccountCurrency: Long = txn.value
                    val accountCurrencyType: CurrencyType = txnAccount.currencyType
                    val txnValueInRefCurrencyAsLong: Long = CurrencyUtil.convertValue(transactionValueInAccountCurrency, accountCurrencyType, data.referenceCurrencyType)
                    val txnValueInRefCurrencyAsDouble: Double = data.referenceCurrencyType.getDoubleValue(txnValueInRefCurrencyAsLong)
                    updateActualTimeSeries(localDate, txnValueInRefCurrencyAsDouble)
                }
            }

            // Example: a converted value of -250.0 raises reminderTotal by 250.0 in INCOME mode
            // and lowers it by 250.0 in EXPENSE mode. A point with the new total is then recorded
            // for the day.
            private fun updateReminderTimeSeries(localDate: Int, txnValueInRefCurrencyAsDouble: Double) {
                when (data.categoryCentric) {
                    CategoryCentric.EXPENSE -> {
                        data.reminderTotal += txnValueInRefCurrencyAsDouble
                    }

                    CategoryCentric.INCOME -> {
                        data.reminderTotal -= txnValueInRefCurrencyAsDouble
                    }
                }
                data.remindersTimeSeries.addOrUpdate(ForesightGraphValue(localDate, data.reminderTotal))
            }

            // Same sign rule as updateReminderTimeSeries, applied to actualTotal and the actual
            // series.
            private fun updateActualTimeSeries(localDate: Int, txnValueInRefCurrencyAsDouble: Double) {
                when (data.categoryCentric) {
                    CategoryCentric.EXPENSE -> {
                        data.actualTotal += txnValueInRefCurrencyAsDouble
                    }

                    CategoryCentric.INCOME -> {
                        data.actualTotal -= txnValueInRefCurrencyAsDouble
                    }
                }
                data.actualSpendingTimeSeries.addOrUpdate(ForesightGraphValue(localDate, data.actualTotal))
            }

            // Clearing first leaves exactly two series: actual at index 0 and reminders at index
            // 1. getSeriesIndex relies on this order.
            private fun updateDataSet() {
                data.timeSeriesCollection.removeAllSeries()
                data.timeSeriesCollection.addSeries(data.actualSpendingTimeSeries.flushToTimeSeries())
                data.timeSeriesCollection.addSeries(data.remindersTimeSeries.flushToTimeSeries())
            }
        }
        worker.execute()
        swingWorker = worker
    }

    private fun cancelExistingWorker() {
        // Returns at once when no worker is tracked, as on the first refresh.
        val workerToCancel: SwingWorker<Void, Void> = swingWorker ?: return

        swingWorker = null
        // true allows the background thread to be interrupted, in addition to the isCancelled
        // check made each day.
        workerToCancel.cancel(true)

        try {
            // On a cancelled worker, get() throws CancellationException, which is ignored here. A
            // failure inside the worker surfaces as an ExecutionException and is also ignored.
            workerToCancel.get()
        } catch (ie: InterruptedException) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt()
        } catch (ee: ExecutionException) {
        } catch (ce: CancellationException) {
        }
    }

    fun addDataListener(listener: ReminderReviewDataListener) {
        listeners.add(listener)
    }

    /**
     * Called from done(), so listeners run on the event dispatch thread. They are called in the
     * order they were added, and a listener added twice is called twice.
     */
    fun notifyDataListener(data: GraphData) {
        for (listener: ReminderReviewDataListener in listeners) {
            listener.reminderDataUpdated(data)
        }
    }

    private val listeners: ArrayList<ReminderReviewDataListener> = ArrayList()

    /**
     * Returns the index that updateDataSet gives each series. A null or unknown name returns -1.
     */
    fun getSeriesIndex(timeSeriesName: String?): Int {
        return if ((timeSeriesName == ACTUAL_TIME_SERIES_NAME)) {
            0
        } else if ((timeSeriesName == REMINDERS_TIME_SERIES_NAME)) {
            1
        } else {
            -1
        }
    }

    companion object {
        /**
         * These names serve both as the series titles and as the keys that getSeriesIndex compares
         * against.
         */
        const val ACTUAL_TIME_SERIES_NAME: String = "Actual"
        const val REMINDERS_TIME_SERIES_NAME: String = "Reminders"
    }
}
