package com.pelnovia.apps.md.view.gui.moneyforesight.transactions

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.Txn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Predicate
import java.util.stream.Collectors

/**
 * A thread-safe accumulator for sum of Txn objects.
 * Can be used in parallel.
 *
 * @param txnPredicate Transactions to include when summing.
 */
class TransactionSumAccumulator
@JvmOverloads
constructor(private val txnPredicate: Predicate<Txn> = Predicate { true })
{
    // Per-account sums keyed by account UUID. A concurrent map lets several threads call accept at
    // once.
    private val txnSumByAccountId: ConcurrentMap<String, AmountAndCountAccumulator> = ConcurrentHashMap()
    private val negativeAmountTotal = AtomicLong()
    private val positiveAmountTotal = AtomicLong()

    /**
     * See if we're interested in this Txn.
     * If we are continue to part where we record it.
     * If we're not, it's not counted.
     */
    fun accept(txn: Txn)
    {
        if (txnPredicate.test(txn))
        {
            val account = txn.account
            val accountUuid = account.uuid
            val value = txn.value

            val sum: AmountAndCountAccumulator = getOrCreateSumFor(accountUuid)
            sum.add(value)

            // Total up the positive numbers and the negative numbers separately too
            val amountInBaseCurrency = convertToBaseCurrency(account, value)
            // The sign is taken from the account-currency value, but the base-currency amount is
            // what gets added. Zero-value Txns still count in the per-account sum, but go into
            // neither total.
            if (value < 0)
            {
                negativeAmountTotal.addAndGet(amountInBaseCurrency)
            }
            if (value > 0)
            {
                positiveAmountTotal.addAndGet(amountInBaseCurrency)
            }
        }
    }

    private fun getOrCreateSumFor(accountId: String): AmountAndCountAccumulator
    {
        // check if the accumulator already exists: common case
        val existingSum = txnSumByAccountId[accountId]
        if (existingSum != null)
        {
            return existingSum
        }

        // this is expected to only happen when the first element for an account is processed
        val newSum = AmountAndCountAccumulator()
        // If another thread inserted first, putIfAbsent returns its accumulator. Both threads then
        // add to that one, so no value is lost to a discarded instance.
        val sumCreatedByDifferentThread = txnSumByAccountId.putIfAbsent(accountId, newSum)
        return sumCreatedByDifferentThread ?: newSum
    }

    // Builds a new result from the current map and totals on every read.
    val result: TransactionSumResult
        get()
        {
            txnSumByAccountId.entries
            val collect = txnSumByAccountId.entries
                .stream()
                .collect(
                    Collectors.toMap(
                        { it.key },
                        { it.value.result() }
                    )
                )
            return TransactionSumResult(
                collect,
                positiveAmountTotal.get(),
                negativeAmountTotal.get()
            )
        }

    // Resets the map and both totals so the accumulator can be reused.
    fun clear()
    {
        txnSumByAccountId.clear()
        positiveAmountTotal.set(0)
        negativeAmountTotal.set(0)
    }

    // Converts into the base currency of the account's own book.
    private fun convertToBaseCurrency(account: Account, accountCurrencyAmount: Long): Long
    {
        val baseCurrency = account.rootAccount.book.currencies.baseType
        val accountCurrency = account.currencyType
        val baseCurrencyAmountAsLong = CurrencyUtil.convertValue(accountCurrencyAmount, accountCurrency, baseCurrency)
        return baseCurrencyAmountAsLong
    }
}
