/*
 * Defines a report generator that keeps, for one security over one period, a private holder of raw
 * figures and the values derived from them. The raw balances and flows are plain mutable Long
 * fields that callers fill in. The read-only properties recompute combined balances, gains and
 * deltas from those fields on every read, passing most of them through PortfolioReport.getValue,
 * isZero or isNotZero first. Because nothing is cached, toString and any derived value reflect the
 * fields as they stand at the moment of the call.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ROICashFlowEntry

class InvestmentPerformanceReport : ReportGenerator() {
    // Holds per-security balances, cost basis and return figures and renders them as text.
    private class SecurityResults(
        var secAcct: Account?,
        var investCurr: CurrencyType?,
        var costCalculation: CostCalculation?,
        var earliestDate: Int
    ) {
        /**
         * Starts true and is changed only by init when a cost calculation is supplied, so a null
         * costCalculation leaves the cost basis counted as valid.
         */
        var hasValidCostBasis: Boolean = true
        var periodStartBal: Long = 0
        var cashStartBal: Long = 0
        var costBasisStartBal: Long = 0
        var periodEndBal: Long = 0
        var cashEndBal: Long = 0
        var costBasisEndBal: Long = 0
        var buys: Long = 0
        var sells: Long = 0
        var income: Long = 0
        var realisedSalesValue: Long = 0
        var realisedSalesBasis: Long = 0
        var adjCostBasis: Long = 0
        var returnAmt: Long = 0
        var returnPercent: Double = 0.0
        var irr: Double = 0.0
        var cashFlows: List<ROICashFlowEntry?>? = null

        init {
            // Runs once at construction, so assigning costCalculation later does not update
            // hasValidCostBasis.
            if (this.costCalculation != null) {
                hasValidCostBasis = !this.costCalculation!!.isCostBasisInvalid
            }
        }

        /**
         * Uses the raw fields without getValue, so a sales value of 1500 against a basis of 1200
         * gives 300, and a basis above the value gives a negative result.
         */
        val realisedGains: Long
            get() = this.realisedSalesValue - this.realisedSalesBasis

        /**
         * These with-cash totals add the security balance and the cash balance after each goes
         * through getValue.
         */
        val startBalWithCash: Long
            get() = PortfolioReport.getValue(this.periodStartBal) + PortfolioReport.getValue(this.cashStartBal)

        val endBalWithCash: Long
            get() = PortfolioReport.getValue(this.periodEndBal) + PortfolioReport.getValue(this.cashEndBal)

        val costBasisStartBalWithCash: Long
            get() = PortfolioReport.getValue(this.costBasisStartBal) + PortfolioReport.getValue(this.cashStartBal)

        val costBasisEndBalWithCash: Long
            get() = PortfolioReport.getValue(this.costBasisEndBal) + PortfolioReport.getValue(this.cashEndBal)

        /**
         * Unrealised gain is market balance minus cost basis at the same point; if getValue gives
         * 10000 and 8000, this is 2000.
         */
        val startBalUnrealisedGains: Long
            get() = PortfolioReport.getValue(this.periodStartBal) - PortfolioReport.getValue(this.costBasisStartBal)

        val endBalUnrealisedGains: Long
            get() = PortfolioReport.getValue(this.periodEndBal) - PortfolioReport.getValue(this.costBasisEndBal)

        /**
         * Change in unrealised gain over the period, for example 2000 at the start and 2600 at the
         * end gives 600.
         */
        val unrealisedGainsDelta: Long
            get() = this.endBalUnrealisedGains - this.startBalUnrealisedGains

        /**
         * The cash term appears in both operands and cancels, so this always equals
         * startBalUnrealisedGains; the end-of-period version likewise equals
         * endBalUnrealisedGains.
         */
        val startBalUnrealisedGainsWithCash: Long
            get() = this.startBalWithCash - this.costBasisStartBalWithCash

        val endBalUnrealisedGainsWithCash: Long
            get() = this.endBalWithCash - this.costBasisEndBalWithCash

        val unrealisedGainsWithCashDelta: Long
            get() = this.endBalUnrealisedGainsWithCash - this.startBalUnrealisedGainsWithCash

        /**
         * Positive when cash grew over the period, negative when it shrank.
         */
        val cashDelta: Long
            get() = PortfolioReport.getValue(this.cashEndBal) - PortfolioReport.getValue(this.cashStartBal)

        /**
         * If getValue gives 2000 for adjCostBasis and cash goes from 300 to 500, the cash delta is
         * 200 and this returns 2200.
         */
        val adjCostBasisWithCashDelta: Long
            get() = PortfolioReport.getValue(this.adjCostBasis) + this.cashDelta

        /**
         * True only when both the security end balance and the end cash balance count as zero
         * under PortfolioReport.isZero.
         */
        val isZeroEndBalanceWithCash: Boolean
            get() = PortfolioReport.isZero(this.periodEndBal) && PortfolioReport.isZero(
                this.cashEndBal
            )

        /**
         * True if any of nine figures is non-zero: both start balances, buys, sells, income,
         * realised sales value, adjusted cost basis and both end balances; cost basis balances,
         * realised sales basis and the return figures are not checked.
         */
        val ownedOrTransactedInPeriod: Boolean
            get() = PortfolioReport.isNotZero(this.periodStartBal) || PortfolioReport.isNotZero(this.cashStartBal) || PortfolioReport.isNotZero(
                this.buys
            ) || PortfolioReport.isNotZero(
                this.sells
            ) || PortfolioReport.isNotZero(this.income) || PortfolioReport.isNotZero(this.realisedSalesValue) || PortfolioReport.isNotZero(
                this.adjCostBasis
            ) || PortfolioReport.isNotZero(
                this.periodEndBal
            ) || PortfolioReport.isNotZero(this.cashEndBal)

        /**
         * Each derived property here is recomputed during the call; realisedGains is printed in
         * place of the sales value and basis, and cashFlows is not printed.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("SecurityResults{")
            // The properties are vars, so the null check does not smart-cast and the non-null
            // assertion is needed; a null account or currency prints as the text null.
            sb.append("acct=").append(if (this.secAcct == null) "null" else this.secAcct!!.getFullAccountName())
            sb.append(", hasValidCostBasis=").append(this.hasValidCostBasis)
            sb.append(", curr=").append(if (this.investCurr == null) "null" else this.investCurr!!.getIdString())
            sb.append(", earliestDate=").append(this.earliestDate)
            sb.append(", periodStartBal=").append(this.periodStartBal)
            sb.append(", cashStartBal=").append(this.cashStartBal)
            sb.append(", startBalWithCash=").append(this.startBalWithCash)
            sb.append(", costBasisStartBal=").append(this.costBasisStartBal)
            sb.append(", costBasisStartBalWithCash=").append(this.costBasisStartBalWithCash)
            sb.append(", startBalUnrealisedGains=").append(this.startBalUnrealisedGains)
            sb.append(", startBalUnrealisedGainsWithCash=")
                .append(this.startBalUnrealisedGainsWithCash)
            sb.append(", buys=").append(this.buys)
            sb.append(", sells=").append(this.sells)
            sb.append(", income=").append(this.income)
            sb.append(", realisedGains=").append(this.realisedGains)
            sb.append(", adjCostBasis=").append(this.adjCostBasis)
            sb.append(", adjCostBasisWithCashDelta=").append(this.adjCostBasisWithCashDelta)
            sb.append(", unrealisedGainsWithCashDelta=")
                .append(this.unrealisedGainsWithCashDelta)
            sb.append(", periodEndBal=").append(this.periodEndBal)
            sb.append(", cashEndBal=").append(this.cashEndBal)
            sb.append(", cashDelta=").append(this.cashDelta)
            sb.append(", endBalWithCash=").append(this.endBalWithCash)
            sb.append(", costBasisEndBal=").append(this.costBasisEndBal)
            sb.append(", costBasisEndBalWithCash=").append(this.costBasisEndBalWithCash)
            sb.append(", endBalUnrealisedGains=").append(this.endBalUnrealisedGains)
            sb.append(", endBalUnrealisedGainsWithCash=")
                .append(this.endBalUnrealisedGainsWithCash)
            sb.append(", ownedOrTransactedInPeriod=").append(this.ownedOrTransactedInPeriod)
            sb.append(", returnAmt=").append(this.returnAmt)
            sb.append(", returnPercent=").append(this.returnPercent)
            sb.append(", irr=").append(this.irr)
            sb.append('}')
            return sb.toString()
        }
    }
}
