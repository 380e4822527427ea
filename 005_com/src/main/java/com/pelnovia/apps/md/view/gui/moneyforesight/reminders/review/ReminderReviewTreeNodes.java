/*
 * Builds the root of a reminder review tree for an account book and a date range, setting actual
 * transaction totals beside totals from reminders over the same dates. Each call to reset replaces
 * the root, and getRootNode and getBaseCurrency then read it. reset must therefore run with a
 * non-null book before getBaseCurrency is called. Past transactions come from a date search on the
 * book's transaction set. Reminder occurrences come from PastReminderProcessor and pass through
 * the account-type filter held in txnPredicate.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCountAccumulator;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumAccumulator;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

public final class ReminderReviewTreeNodes {

    /**
     * Keeps a transaction only when its account is an expense, income, loan or liability account.
     * It is given to the reminder accumulator only, not to the past-transaction one.
     */
    private final Predicate<Txn> txnPredicate = txn -> {
        Account.AccountType accountType = txn.getAccount().getAccountType();
        return accountType == Account.AccountType.EXPENSE ||
               accountType == Account.AccountType.INCOME ||
               accountType == Account.AccountType.LOAN ||
               accountType == Account.AccountType.LIABILITY;
    };

    /**
     * Null until reset runs, and set back to null when reset gets a null book.
     */
    private ReminderReviewTreeNode rootNode;

    void reset(AccountBook accountBook, LocalDate startDate,
            LocalDate endDate, Set<String> includedCategoryIds) {
        if (accountBook == null) {
            this.rootNode = null;
        } else {
            final Account rootAccount = accountBook.getRootAccount();
            final ReminderSet reminders = accountBook.getReminders();

            // Actual transactions and reminder occurrences are summed over the same start and end
            // dates, so the tree node can compare one with the other.
            TransactionSumResult pastTxnSumSumResult =
                    sumPastTransactions(accountBook, startDate, endDate);

            TransactionSumAccumulator reminderTransactionConsumer =
                    new TransactionSumAccumulator(this.txnPredicate);
            PastReminderProcessor.processPastReminders(reminders,
                    startDate,
                    endDate,
                    reminderTransactionConsumer);

            TransactionSumResult reminderTransactionSumResult =
                    reminderTransactionConsumer.getResult();

            // The included category ids go to the node unchanged, since this class does no
            // filtering by category itself.
            this.rootNode = new ReminderReviewTreeNode(rootAccount,
                    pastTxnSumSumResult,
                    reminderTransactionSumResult,
                    includedCategoryIds);
        }
    }

    private TransactionSumResult sumPastTransactions(AccountBook accountBook,
                                                     LocalDate startDate,
                                                     LocalDate endDate) {
        final TransactionSumAccumulator pastTransactionConsumer = new TransactionSumAccumulator();

        ConcurrentMap<String, AmountAndCountAccumulator> txnSumByAccountId =
                new ConcurrentHashMap<>();
        final TransactionSet transactionSet = accountBook.getTransactionSet();
        final int startDateInt = DateUtil.getDateInt(startDate);
        final int endDateInt = DateUtil.getDateInt(endDate);

        // Both ends are turned into date ints before the range for the search is built.
        final DateRange dateRange = new DateRange(startDateInt, endDateInt);
        final TxnSearch search = TxnUtil.getSearch(dateRange);
        final List<Txn> matchingTransactions = transactionSet.getListOfTxnNodes(search);
        // Each matching transaction is added to its account's entry in txnSumByAccountId and also
        // fed to the accumulator. Only the accumulator's result is returned.
        matchingTransactions.forEach(txn -> {
            Account account = txn.getAccount();
            String uuid = account.getUUID();
            long value = txn.getValue();
            AmountAndCountAccumulator sum = getOrCreateSumFor(uuid, txnSumByAccountId);
            sum.add(value);
            pastTransactionConsumer.accept(txn);
        });
        return pastTransactionConsumer.getResult();
    }

    /**
     * Returns the accumulator stored under the account id, creating and storing one when none
     * exists. If another thread stores a value between the get and the put, putIfAbsent returns
     * that value and it is used instead of the new one, so each id ends with a single accumulator.
     */
    private AmountAndCountAccumulator getOrCreateSumFor(String accountId, ConcurrentMap<String, AmountAndCountAccumulator> sumByAccountId) {
        AmountAndCountAccumulator existingSum = sumByAccountId.get(accountId);
        if (existingSum != null) {
            return existingSum;
        }
        AmountAndCountAccumulator newSum = new AmountAndCountAccumulator();
        AmountAndCountAccumulator sumCreatedByDifferentThread = sumByAccountId.putIfAbsent(accountId, newSum);
        if (sumCreatedByDifferentThread != null) {
            return sumCreatedByDifferentThread;
        }
        return newSum;
    }

    public ReminderReviewTreeNode getRootNode() {
        return this.rootNode;
    }

    /**
     * Throws NullPointerException if reset has not run or last got a null book.
     */
    public CurrencyType getBaseCurrency() {
        return this.rootNode.getBaseCurrency();
    }

}
