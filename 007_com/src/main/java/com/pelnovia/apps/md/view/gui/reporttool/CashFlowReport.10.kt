/*
 * Models the data behind a cash-flow report: realized security sales and their gains, per-security
 * sale tallies, currency-selection labels and per-category amount accumulators. A RealizedSale
 * takes its gain from the sale's parent amount minus the total sale basis. SecurityGains filters
 * its sales by report date into a SaleCounts, and SaleCounts values add field by field.
 * IEAccountData sizes its amount arrays from the interval count and allocates the transaction-date
 * FX arrays only for that revaluation option. RecordKey maps each key to a localized MDStrings
 * description.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.SplitTxn
import com.pelnovia.apps.md.view.gui.MDStrings

class CashFlowReport : ReportGenerator() {
    companion object {
        class RealizedSale(val result: CapitalGainResult, useTaxDate: Boolean) {
            val txn: SplitTxn = result.txn!!
            /**
             * Chooses the tax date or the posting date, and date-range filtering in
             * SecurityGains.counts uses this value.
             */
            val reportDate: Int = if (useTaxDate) txn.taxDateInt else txn.dateInt
            val isValid = result.isValid

            // Zero when the sale is not valid.
            val gain = if (isValid) txn.parentAmount - result.totSaleBasis else 0L

            /**
             * Converts the amount and the basis separately at fxDate and then subtracts, so both
             * use the same rate date; an invalid sale yields 0 without any conversion.
             */
            fun gainIn(investCurr: CurrencyType, toCurrency: CurrencyType, fxDate: Int): Long =
                if (!isValid) 0L else CurrencyUtil.convertValue(
                    txn.parentAmount,
                    investCurr,
                    toCurrency,
                    fxDate
                ) - CurrencyUtil.convertValue(result.totSaleBasis, investCurr, toCurrency, fxDate)
        }

        data class SaleCounts(
            val sales: Int = 0,
            val gains: Int = 0,
            val losses: Int = 0,
            val errors: Int = 0
        ) {
            /**
             * Field-by-field sum, so tallies from several securities can be folded starting from
             * the all-zero default SaleCounts().
             */
            operator fun plus(other: SaleCounts) =
                SaleCounts(
                    sales + other.sales,
                    gains + other.gains,
                    losses + other.losses,
                    errors + other.errors
                )
        }

        class SecurityGains(
            val secAcct: Account,
            val sales: List<RealizedSale>,
            val invalidSales: List<RealizedSale>,
            val isCostBasisInvalid: Boolean,
        ) {
            // Invalid sales within the range count both as sales and as errors.
            fun counts(dateRange: DateRange): SaleCounts {
                // Sales in the sales list are not rechecked for validity here; only the report
                // date decides inclusion.
                val validSales = sales.filter { dateRange.containsInt(it.reportDate) }
                val numErrors = invalidSales.count { dateRange.containsInt(it.reportDate) }
                val numGains = validSales.count { it.gain > 0 }
                val numLosses = validSales.count { it.gain < 0 }
                // For example, three in-range sales with gains 5, -2 and 0 plus one in-range
                // invalid sale give sales 4, gains 1, losses 1, errors 1; a zero gain counts as
                // neither a gain nor a loss.
                return SaleCounts(validSales.size + numErrors, numGains, numLosses, numErrors)
            }
        }
    }

    private enum class CurrencySelectionType { PER_ACCOUNT, SINGLE_CURRENCY }

    private data class CurrencySelection(
        val type: CurrencySelectionType = CurrencySelectionType.SINGLE_CURRENCY,
        val currVal: CurrencyType? = null,
    ) {
        /**
         * Declared in the class body, so it is left out of the data-class equals and copy; a
         * PER_ACCOUNT selection shows the currency text or placeholder until updateLabel runs.
         */
        var label: String = currVal?.toString() ?: "<unknown currency>"

        override fun toString() = label

        /**
         * Mutates the label in place and returns the same instance, so it can be chained after
         * construction.
         */
        fun updateLabel(strings: MDStrings): CurrencySelection {
            label = when (type) {
                CurrencySelectionType.SINGLE_CURRENCY -> currVal?.toString() ?: "<unknown currency>"
                CurrencySelectionType.PER_ACCOUNT -> strings.per_account
            }
            return this
        }
    }

    private class HoldResult(val values: LongArray, val valuesTarget: LongArray)

    private class IEAccountData(
        numIntervals: Int,
        totalColumn: Boolean,
        val catAcct: Account,
        val isTransfer: Boolean,
        val currencyRevaluationOption: Companion.CurrencyRevaluationOption
    ) {
        /**
         * One slot per interval plus an optional trailing total slot, for example 12 intervals
         * with a total column give 13.
         */
        val count = numIntervals + if (totalColumn) 1 else 0
        /**
         * Security accounts take the currency of their parent account, and the non-null assertion
         * throws if that parent is missing.
         */
        val currency: CurrencyType =
            if (catAcct.accountType != Account.AccountType.SECURITY) catAcct.currencyType else catAcct.parentAccount!!.currencyType
        val amounts: LongArray =  LongArray(this.count)
        val incomeAmounts: LongArray =  LongArray(this.count)
        val expenseAmounts: LongArray =  LongArray(this.count)

        // Only allocated when revaluing at transaction-date exchange rates.
        var amountsTxnFX: LongArray? =
            if (currencyRevaluationOption !== Companion.CurrencyRevaluationOption.revalue_fx_using_txn_date) null else LongArray(
                this.count
            )
        var incomeAmountsTxnFX: LongArray? =
            if (currencyRevaluationOption !== Companion.CurrencyRevaluationOption.revalue_fx_using_txn_date) null else LongArray(
                this.count
            )
        var expenseAmountsTxnFX: LongArray? =
            if (currencyRevaluationOption !== Companion.CurrencyRevaluationOption.revalue_fx_using_txn_date) null else LongArray(
                this.count
            )
    }

    enum class RecordKey {
        IESH,
        IEH,
        IER,
        IETR,
        IEAST,
        IEST,
        GT,
        W,
        IEGSH,
        IEGR,
        IEGTR,
        IEGAST,
        IEGIST,
        IEGST;

        /**
         * The when covers every constant, so adding a key requires adding its string here.
         */
        fun description(strings: MDStrings): String = when(this) {
            IESH -> strings.xprt_key_iesh
            IEH -> strings.xprt_key_ieh
            IER -> strings.xprt_key_ier
            IETR -> strings.xprt_key_ietr
            IEAST -> strings.xprt_key_ieast
            IEST -> strings.xprt_key_iest
            GT -> strings.xprt_key_gt
            W -> strings.xprt_key_w
            IEGSH -> strings.xprt_key_iegsh
            IEGR -> strings.xprt_key_iegr
            IEGTR -> strings.xprt_key_iegtr
            IEGAST -> strings.xprt_key_iegast
            IEGIST -> strings.xprt_key_iegist
            IEGST -> strings.xprt_key_iegst
        }
    }
}
