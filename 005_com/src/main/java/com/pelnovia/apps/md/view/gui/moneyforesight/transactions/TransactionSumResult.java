package com.pelnovia.apps.md.view.gui.moneyforesight.transactions;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class represent the result of an accumulation of transactions. The instance holds the total sum of
 * all transactions per account/category as well as the result of adding up all negative and positive amounts as well.
 */
public class TransactionSumResult {

    /**
     * Map of sums with the identifiers of the accounts/categories as keys in the map.
     */
    private final Map<String, AmountAndCount> sumByAccountId = new HashMap<>();

    /**
     * The combined sum of the incoming transactions that have this result been built with.
     */
    private final long positiveAmountTotal;

    /**
     * The combined sum of the outgoing transactions that have this result been built with.
     */
    private final long negativeAmountTotal;

    /**
     * The map is copied into this object's own HashMap, so later changes to the caller's map do
     * not affect this result. A null map throws NullPointerException.
     */
    public TransactionSumResult(Map<String, AmountAndCount> sumByAccountId, long positiveAmountTotal, long negativeAmountTotal) {
        this.sumByAccountId.putAll(sumByAccountId);
        this.positiveAmountTotal = positiveAmountTotal;
        this.negativeAmountTotal = negativeAmountTotal;
    }

    /**
     * Returns the sum by Account ID.
     */
    public Map<String, AmountAndCount> getSumByAccountId() {
        // This returns a copy, so callers cannot change the stored sums.
        return new HashMap<>(sumByAccountId);
    }

    /**
     * Returns the combined sum of the incoming transactions that have this result been built with.
     */
    public long getPositiveAmountTotal() {
        return positiveAmountTotal;
    }

    /**
     * Returns the combined sum of the outgoing transactions that have this result been built with.
     */
    public long getNegativeAmountTotal() {
        return negativeAmountTotal;
    }

    /**
     * Get the total incoming amount of the transactions that have been added to this aggregation.
     *
     * @param displayCurrency Currency to use for formatting the long amount value.
     */
    public String getAbsolutePositiveAmountFormatted(CurrencyType displayCurrency) {
        long outgoingAmountLongTotal = Math.abs(getPositiveAmountTotal());
        return getFormattedAmount(outgoingAmountLongTotal, displayCurrency);
    }

    /**
     * Get the total outgoing amount of the transactions that have been added to this aggregation.
     *
     * @param displayCurrency Currency to use for formatting the long amount value.
     */
    public String getAbsoluteNegativeAmountFormatted(CurrencyType displayCurrency) {
        long outgoingAmountLongTotal = Math.abs(getNegativeAmountTotal());
        return getFormattedAmount(outgoingAmountLongTotal, displayCurrency);
    }

    /**
     * Returns the difference of total outgoing and total incoming amounts of the transactions that have been added to
     * this aggregation.
     *
     * @param displayCurrency Currency to use for formatting the long amount value.
     */
    public String getDifferenceAmountFormatted(CurrencyType displayCurrency) {
        // The difference is |negative| minus |positive|. For example, a positive total of 15000
        // and a negative total of -12000 give 12000 - 15000 = -3000.
        long outgoingAmountLongTotal = Math.abs(getPositiveAmountTotal());
        long incomingAmountLongTotal = Math.abs(getNegativeAmountTotal());

        long differenceLong = incomingAmountLongTotal - outgoingAmountLongTotal;

        return getFormattedAmount(differenceLong, displayCurrency);
    }

    /**
     * Returns a long amount formatted according to chosen currency and locale.
     *
     * @param longAmount      A long representing the amount to format.
     * @param displayCurrency Currency to use for formatting.
     */
    private String getFormattedAmount(long longAmount, CurrencyType displayCurrency) {
        // No currency conversion happens here, so displayCurrency only sets the scale and format
        // of the total. For example, 12345 in a currency with two decimal places becomes 123.45.
        double doubleAmount = displayCurrency.getDoubleValue(longAmount);
        return AmountFormatter.getFormattedAmount(doubleAmount, displayCurrency);
    }

    /**
     * Returns the difference of total outgoing and total incoming amounts of the transactions that have been added to
     * this aggregation.
     */
    public long getDifferenceLong() {
        long outgoingAmountLongTotal = Math.abs(getPositiveAmountTotal());
        long incomingAmountLongTotal = Math.abs(getNegativeAmountTotal());

        // This is the same formula as getDifferenceAmountFormatted, and the two must stay in step.
        return incomingAmountLongTotal - outgoingAmountLongTotal;
    }

    /**
     * Returns the combined sum and transaction count of a given account.
     *
     * @param accountUUID Account to get the combined sum and transaction count for.
     * @return The combined sum and transaction count for an account as a {@link AmountAndCount} object.
     */
    public AmountAndCount getAmountAndCountBy(String accountUUID) {
        // An unknown UUID yields AmountAndCount.ZERO instead of null. Each call copies the whole
        // map.
        return getSumByAccountId().getOrDefault(accountUUID, AmountAndCount.ZERO);
    }
}
