package com.pelnovia.apps.md.view.gui.moneyforesight.transactions;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Txn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Thread-safe method to accumulating the transactions per account and category such that these accumulators can be
 * reused by several concurrent threads. Users of this class are advised that each of the methods of this may be called
 * concurrently with other methods (multiple threads accessing an instance of this class via these methods at the same
 * time is allowed).
 */
public final class TransactionSumAccumulator {

    /**
     * Map of {@link AmountAndCountAccumulator} keyed by the unique identifier of accounts.
     */
    private final ConcurrentMap<String, AmountAndCountAccumulator> txnSumByAccountId = new ConcurrentHashMap<>();

    /**
     * Sum of all negative transaction amounts that were accepted by this object.
     */
    private final AtomicLong negativeAmountTotal = new AtomicLong();

    /**
     * Sum of all positive transaction amounts that were accepted by this object.
     */
    private final AtomicLong positiveAmountTotal = new AtomicLong();

    /**
     * Predicate to test if the transactions should be accepted or disregarded.
     */
    private final Predicate<Txn> txnPredicate;

    /**
     * Constructor that accepts all transactions.
     */
    public TransactionSumAccumulator() {
        // The default predicate accepts every transaction.
        this(v -> true);
    }

    /**
     * Constructor.
     *
     * @param txnPredicate {@link Predicate} instance that is used to test if a transaction is to be accepted or ignored.
     */
    public TransactionSumAccumulator(Predicate<Txn> txnPredicate) {
        // The predicate is not checked for null. A null predicate fails on the first accept call.
        this.txnPredicate = txnPredicate;
    }

    /**
     * Call to accumulate a transaction.
     *
     * @param txn Transaction to calculate.
     */
    public void accept(Txn txn) {
        // Only accept the transaction if it matches the predicate given at construction-time.
        if (txnPredicate.test(txn)) {
            // Extract the interesting bits from the transactions
            Account account = txn.getAccount();
            // Per-account sums are keyed by UUID, so all transactions of one account share a
            // single accumulator.
            String accountUuid = account.getUUID();
            long value = txn.getValue();

            // First, add up the total sum of this part in the amount cell of the account/category the transaction
            // belongs to.
            AmountAndCountAccumulator sum = getOrCreateSumFor(accountUuid);
            // The per-account sum stays in the account's own currency. Only the totals below are
            // converted.
            sum.add(value);

            // For the total sums of negative amounts and positive amounts we need to convert the amount to the base
            // (aka root) currency.
            long amountInBaseCurrency = convertToBaseCurrency(account, value);
            // The sign test uses the unconverted value. A zero-valued transaction counts in the
            // per-account count but changes neither total.
            if (value < 0) {
                negativeAmountTotal.addAndGet(amountInBaseCurrency);
            }
            if (value > 0) {
                positiveAmountTotal.addAndGet(amountInBaseCurrency);
            }
        }
    }

    /**
     * Get the {@link AmountAndCountAccumulator} for an account/category.
     *
     * @param accountId Account/category to get the {@link AmountAndCountAccumulator} for.
     * @return The {@link AmountAndCountAccumulator} instance.
     */
    private AmountAndCountAccumulator getOrCreateSumFor(String accountId) {
        // First, see if anybody besides us have ever created an AmountAndCountAccumulator for this account.
        AmountAndCountAccumulator existingSum = txnSumByAccountId.get(accountId);
        // This fast path skips creating an accumulator for an account that has already been seen.
        if (existingSum != null) {
            return existingSum;
        } else {
            // We need to create an AmountAndCountAccumulator for this account. In multi-threaded environment more than
            // one thread could try to do this at the same time. In order to maintain thread-safety we need to make sure
            // that we don't overwrite an AmountAndCountAccumulator created and stored by a different thread for the
            // given account between the moment we check if a AmountAndCountAccumulator exists above and replace it
            // with a new AmountAndCountAccumulator.
            AmountAndCountAccumulator newSum = new AmountAndCountAccumulator();
            // putIfAbsent is atomic, so exactly one accumulator wins for each account. A plain put
            // could replace an accumulator that another thread has already added amounts to, and
            // those amounts would be lost.
            AmountAndCountAccumulator sumCreatedByDifferentThread = txnSumByAccountId.putIfAbsent(accountId, newSum);
            if (sumCreatedByDifferentThread != null) {
                // Another thread created a new AmountAndCountAccumulator very close to the moment we also tried
                // to create one. Use that instead (and disregard our own).
                return sumCreatedByDifferentThread;
            } else {
                return newSum;
            }
        }
    }

    /**
     * Method to get the result of transaction accumulation.
     *
     * @return Result of the accumulation as {@link TransactionSumResult} instance.
     */
    public TransactionSumResult getResult() {
        // ConcurrentHashMap iteration is weakly consistent, so accept calls running at the same
        // time may or may not be included. The two totals are read separately and may not match
        // the per-account sums.
        Map<String, AmountAndCount> collect = txnSumByAccountId.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().result()));
        return new TransactionSumResult(collect, positiveAmountTotal.get(), negativeAmountTotal.get());
    }

    /**
     * Clear all accumulated results. This method should not be called while other threads are still using this object.
     */
    public void clear() {
        // The three parts are cleared one after another, not atomically. A concurrent accept could
        // end up in some of them and not in others.
        txnSumByAccountId.clear();
        positiveAmountTotal.set(0);
        negativeAmountTotal.set(0);
    }

    /**
     * For statistics we eventually need to be able to add up the incoming and outgoing amount of all transactions even
     * on different accounts. In order to do so the amounts must be converted to the base (aka root) currency.
     *
     * @param account              Account to use for the conversion - the root currency is taken from this.
     * @param accountCurrencyAmount An amount as long in the currency of the given account.
     * @return Given amount converted to the base currency.
     */
    private long convertToBaseCurrency(Account account, long accountCurrencyAmount) {
        // The base currency is looked up from the account's book on every call.
        CurrencyType baseCurrency = account.getRootAccount().getBook().getCurrencies().getBaseType();
        CurrencyType accountCurrency = account.getCurrencyType();
        long baseCurrencyAmountAsLong = CurrencyUtil.convertValue(accountCurrencyAmount, accountCurrency, baseCurrency);
        return baseCurrencyAmountAsLong;
    }

}
