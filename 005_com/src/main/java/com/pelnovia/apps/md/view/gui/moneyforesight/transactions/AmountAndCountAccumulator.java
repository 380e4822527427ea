package com.pelnovia.apps.md.view.gui.moneyforesight.transactions;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for accumulating a sum of transaction amounts in the smallest defined currency unit and a count of
 * transactions for arbitrary accounts or category. The class is intended to be used in {@link TransactionSumAccumulator}
 * and in order to be thread-safe it must be made sure that whatever calls methods in this class makes sure that each
 * instance of this class will only be accessed in one thread at a time.
 */
public class AmountAndCountAccumulator {

    /**
     * The amount we have accumulated so far as a long value.
     */
    private final AtomicLong amount = new AtomicLong();

    /**
     * The count of transactions we've accumulated so far.
     */
    private final AtomicLong count = new AtomicLong();

    /**
     * This method must only be called from one thread at a time.
     *
     * @param value Amount to add/accumulate
     */
    public void add(long value) {
        // The amount and the count are updated separately, not as one atomic step. A result() call
        // made between them could see the new amount with the old count, which is why only one
        // thread may use an instance at a time.
        amount.addAndGet(value);
        count.incrementAndGet();
    }

    /**
     * Method to view the current result.
     *
     * @return The result as {@link AmountAndCount} instance.
     */
    public AmountAndCount result() {
        // This returns a snapshot, and later add calls do not change it.
        return new AmountAndCount(amount.longValue(), count.longValue());
    }
}
