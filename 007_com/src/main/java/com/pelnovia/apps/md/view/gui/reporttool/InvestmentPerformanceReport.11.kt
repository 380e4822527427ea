/*
 * Accumulates investment performance totals for an account row or for a grand total, keeping each
 * figure twice: once in the row's local currency and once in a target currency. Each TotalValues
 * holds a pair of SecurityResults that are updated side by side. getCashBalances fills the cash
 * start and end balances from the book and converts them. The addToTotal overloads fold a child's
 * figures into this total. Cash balances must be filled before a row is added to its parent,
 * because addToTotal copies whatever cashStartBal and cashEndBal hold at that moment.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.util.DateUtil
import kotlin.math.min

class InvestmentPerformanceReport : ReportGenerator() {

    // keep the totals for either a specific row or the grand totals
    private inner class TotalValues(
        val label: String,
        val acct: Account?,
        val localCurr: CurrencyType?,
        val targetCurr: CurrencyType,
        val initialRow: Int,
        val isGrandTotal: Boolean
    ) {
        /**
         * A grand total has no account, so it is never marked inactive.
         */
        val inactive: Boolean = if (acct == null) false else acct.accountOrParentIsInactive
        /**
         * The local and converted results must stay in step field by field, since addToTotal
         * updates both from the matching source on each call.
         */
        val localSecurityResults: SecurityResults =
            SecurityResults(acct, localCurr, null, Int.MAX_VALUE)
        val convertedSecurityResults: SecurityResults =
            SecurityResults(acct, targetCurr, null, Int.MAX_VALUE)
        /**
         * Counts sources whose local results lack a valid cost basis; only addToTotal changes it.
         */
        var countInvalidCostBasis = 0
        /**
         * With no account this starts at Int.MAX_VALUE, so the first min in addToTotal takes any
         * real date.
         */
        var earliestDate: Int = if (acct == null) Int.MAX_VALUE else acct.creationDateInt

        /**
         * Needs a non-null acct (acct!!), so a grand total cannot call this.
         */
        fun getCashBalances(dateRange: DateRange, constantCurrency: Boolean) {
            // get the initial cash balances and end balances
            val priorStartDate = DateUtil.incrementDate(dateRange.startDateInt, 0, 0, -1)
            val startEndBals = AccountUtil.getBalancesAsOfDates(
                book, acct!!,
                intArrayOf(priorStartDate, dateRange.endDateInt),
                false
            )
            // This becomes the conversion date for the start balance. It moves to the creation
            // date when the user's starting balance is used.
            var correctedStartDate = priorStartDate
            localSecurityResults.cashStartBal = startEndBals[0]
            // If no balance is initialized before the range and the account was created inside it,
            // the account's own starting balance stands in.
            if (PortfolioReport.isNotInitialized(localSecurityResults.cashStartBal) &&
                dateRange.containsInt(acct.creationDateInt)
            ) {
                // the account starts in the middle of the date range -- use the user's starting balance
                localSecurityResults.cashStartBal = acct.userStartBalance
                correctedStartDate = acct.creationDateInt
            }
            // An uninitialized value is copied unconverted, so the converted side can still be
            // recognized as not initialized.
            if (PortfolioReport.isNotInitialized(localSecurityResults.cashStartBal)) {
                convertedSecurityResults.cashStartBal = localSecurityResults.cashStartBal
            } else {
                // getCurrencyConversionDate receives the constantCurrency flag, the range end date
                // and the corrected start date.
                convertedSecurityResults.cashStartBal = CurrencyUtil.convertValue(
                    localSecurityResults.cashStartBal,
                    localSecurityResults.investCurr!!, convertedSecurityResults.investCurr!!,
                    PortfolioReport.getCurrencyConversionDate(
                        constantCurrency, dateRange.endDateInt, correctedStartDate
                    )
                )
            }
            // The end balance uses the range end date for both date arguments.
            localSecurityResults.cashEndBal = startEndBals[1]
            if (PortfolioReport.isNotInitialized(localSecurityResults.cashEndBal)) {
                convertedSecurityResults.cashEndBal = localSecurityResults.cashEndBal
            } else {
                convertedSecurityResults.cashEndBal = CurrencyUtil.convertValue(
                    localSecurityResults.cashEndBal,
                    localSecurityResults.investCurr!!, convertedSecurityResults.investCurr!!,
                    PortfolioReport.getCurrencyConversionDate(
                        constantCurrency, dateRange.endDateInt, dateRange.endDateInt
                    )
                )
            }
        }

        /**
         * Delegates to the local results only; the converted side is not consulted.
         */
        fun isZeroEndBalanceWithCash(): Boolean {
            return localSecurityResults.isZeroEndBalanceWithCash
        }

        /**
         * Merges the count and earliest date, then the inner overload adds one more when the
         * source's local results lack a valid cost basis. For example, a source with count 2 and
         * an invalid basis raises this count by 3.
         */
        fun addToTotal(fromTotal: TotalValues) {
            countInvalidCostBasis += fromTotal.countInvalidCostBasis
            // The Int dates round-trip exactly through Double.
            earliestDate = min(earliestDate.toDouble(), fromTotal.earliestDate.toDouble()).toInt()
            addToTotal(
                fromTotal.localSecurityResults,
                fromTotal.convertedSecurityResults
            )
        }

        fun addToTotal(
            fromLocalSecResultTotals: SecurityResults,
            fromConvertedSecResultTotals: SecurityResults
        ) {
            // Throws IllegalArgumentException when the converted currencies differ; local
            // currencies are not compared.
            require(fromConvertedSecResultTotals.investCurr == convertedSecurityResults.investCurr)
            countInvalidCostBasis += if (fromLocalSecResultTotals.hasValidCostBasis) 0 else 1
            // Each balance pair is gated on the local value's test, so the converted side is added
            // exactly when the local side is.
            if (PortfolioReport.isNotZero(fromLocalSecResultTotals.periodStartBal)) {
                localSecurityResults.periodStartBal += fromLocalSecResultTotals.periodStartBal
                convertedSecurityResults.periodStartBal +=
                    fromConvertedSecResultTotals.periodStartBal
            }
            if (PortfolioReport.isNotZero(fromLocalSecResultTotals.periodEndBal)) {
                localSecurityResults.periodEndBal += fromLocalSecResultTotals.periodEndBal
                convertedSecurityResults.periodEndBal +=
                    fromConvertedSecResultTotals.periodEndBal
            }
            if (PortfolioReport.isNotZero(fromLocalSecResultTotals.cashStartBal)) {
                localSecurityResults.cashStartBal += fromLocalSecResultTotals.cashStartBal
                convertedSecurityResults.cashStartBal +=
                    fromConvertedSecResultTotals.cashStartBal
            }
            if (PortfolioReport.isNotZero(fromLocalSecResultTotals.cashEndBal)) {
                localSecurityResults.cashEndBal += fromLocalSecResultTotals.cashEndBal
                convertedSecurityResults.cashEndBal +=
                    fromConvertedSecResultTotals.cashEndBal
            }
            if (PortfolioReport.isNotZero(fromLocalSecResultTotals.costBasisStartBal)) {
                localSecurityResults.costBasisStartBal +=
                    fromLocalSecResultTotals.costBasisStartBal
                convertedSecurityResults.costBasisStartBal +=
                    fromConvertedSecResultTotals.costBasisStartBal
            }
            if (PortfolioReport.isNotZero(fromLocalSecResultTotals.costBasisEndBal)) {
                localSecurityResults.costBasisEndBal += fromLocalSecResultTotals.costBasisEndBal
                convertedSecurityResults.costBasisEndBal +=
                    fromConvertedSecResultTotals.costBasisEndBal
            }
            // Flow amounts are added unconditionally, unlike the gated balances above.
            localSecurityResults.buys += fromLocalSecResultTotals.buys
            localSecurityResults.sells += fromLocalSecResultTotals.sells
            localSecurityResults.income += fromLocalSecResultTotals.income
            localSecurityResults.realisedSalesValue +=
                fromLocalSecResultTotals.realisedSalesValue
            localSecurityResults.realisedSalesBasis +=
                fromLocalSecResultTotals.realisedSalesBasis
            localSecurityResults.adjCostBasis += fromLocalSecResultTotals.adjCostBasis
            convertedSecurityResults.buys += fromConvertedSecResultTotals.buys
            convertedSecurityResults.sells += fromConvertedSecResultTotals.sells
            convertedSecurityResults.income += fromConvertedSecResultTotals.income
            convertedSecurityResults.realisedSalesValue +=
                fromConvertedSecResultTotals.realisedSalesValue
            convertedSecurityResults.realisedSalesBasis +=
                fromConvertedSecResultTotals.realisedSalesBasis
            convertedSecurityResults.adjCostBasis +=
                fromConvertedSecResultTotals.adjCostBasis
            // The converted earliest date is copied from the local one rather than computed
            // separately.
            localSecurityResults.earliestDate = min(
                localSecurityResults.earliestDate.toDouble(),
                fromLocalSecResultTotals.earliestDate.toDouble()
            ).toInt()
            convertedSecurityResults.earliestDate = localSecurityResults.earliestDate
            // Keeps the total's own earliest date no later than any merged result.
            earliestDate = min(
                earliestDate.toDouble(), localSecurityResults.earliestDate.toDouble()
            ).toInt()
        }

        /**
         * A missing account or local currency prints as the text null.
         */
        override fun toString(): String {
            return "TotalValues{" +
                    "label=" + label +
                    ", acct=" + (if (acct == null) "null" else acct.fullAccountName) +
                    ", localCurr=" + (if (localCurr == null) "null" else localCurr.idString) +
                    ", targetCurr=" + targetCurr.idString +
                    ", initialRow=" + initialRow +
                    ", isGrandTotal=" + isGrandTotal +
                    ", inactive=" + inactive +
                    ", countInvalidCostBasis=" + countInvalidCostBasis +
                    ", earliestDate=" + earliestDate +
                    ", localSecurityResults=" + localSecurityResults +
                    ", convertedSecurityResults=" + convertedSecurityResults +
                    '}'
        }
    }

    companion object {
    }
}
