/*
 * Models one portfolio report's data: investment transactions, per-security results, and running
 * totals. InvestmentTxn wraps either a split transaction or a dated cash marker for an account.
 * SecurityResults holds one security's figures in one currency, and TotalValues keeps two of them:
 * one in the local currency and one converted to the target currency. Totals are built by folding
 * child results or other totals into a parent with addToTotal. RecordKey maps each report record
 * kind to its label text.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.pelnovia.model.SplitTxn
import com.pelnovia.apps.md.view.gui.MDStrings

class PortfolioReport : ReportGenerator() {

    /**
     * Built either from a split (a real trade) or from a date plus cash account (a cash marker
     * with no split); the constructor used decides which getters return data.
     */
    class InvestmentTxn {
        private var cashAccount: Account? = null
        val txn: SplitTxn?
        val date: Int

        /**
         * Cash-marker form: txn stays null, so isCashMarker is true and value is 0.
         */
        constructor(date: Int, cashAccount: Account) {
            this.date = date
            this.cashAccount = cashAccount
            txn = null
        }

        /**
         * Trade form: cashAccount stays null and the date is taken from the split.
         */
        constructor(txn: SplitTxn) {
            this.txn = txn
            date = txn.getDateInt()
        }

        fun isCashMarker(): Boolean {
            return txn == null
        }

        /**
         * A cash marker returns its own account; a trade returns the account of the split's parent
         * transaction.
         */
        fun getInvestmentAccount(): Account {
            if (cashAccount != null) {
                return cashAccount!!
            }
            return txn!!.getParentTxn().getAccount()
        }

        fun getSecurityAccount(): Account? {
            return if (txn != null) txn.getAccount() else null
        }

        /**
         * A trade returns its security account's currency when both are present; otherwise it
         * falls back to the base currency of the cash account's book, which only the cash-marker
         * constructor sets.
         */
        fun getSecurity(): CurrencyType {
            if (txn != null) {
                val acct = txn.getAccount()
                if (acct != null && acct.getCurrencyType() != null) {
                    return acct.getCurrencyType()!!
                }
            }
            return cashAccount!!.getBook().getCurrencies().getBaseType()
        }

        val value: Long
            get() {
                if (txn != null) {
                    return txn.getValue()
                }
                return 0
            }
    }

    /**
     * Inner so addToTotal can call the enclosing generator's addBalance. The local and converted
     * results are merged in lockstep, so both describe the same holdings in two currencies.
     */
    private inner class TotalValues(
        val label: String?,
        val acct: Account?,
        val localCurr: CurrencyType?,
        val targetCurr: CurrencyType,
        initialRow: Int,
        isGrandTotal: Boolean
    ) {
        val localSecurityResults: SecurityResults
        val convertedSecurityResults: SecurityResults
        val inactive: Boolean
        val initialRow: Int
        val isGrandTotal: Boolean
        var earliestDate: Int
        var countInvalidCostBasis: Int

        init {
            this.initialRow = initialRow
            this.isGrandTotal = isGrandTotal
            // Inactive if the account or any parent is inactive; a total with no account, such as
            // a grand total, is never inactive.
            inactive = acct != null && acct.getAccountOrParentIsInactive()
            // Built with a null cost calculation, so hasValidCostBasis stays true for these
            // results, and invalid bases are tracked only through countInvalidCostBasis.
            localSecurityResults = SecurityResults(acct, localCurr, null)
            convertedSecurityResults = SecurityResults(acct, targetCurr, null)
            // Int.MAX_VALUE when there is no account, so the first min in addToTotal takes the
            // child's date.
            earliestDate = if (acct != null) acct.getCreationDateInt() else Int.MAX_VALUE
            countInvalidCostBasis = 0
        }

        val isZeroBalanceWithCash: Boolean
            get() {
                return localSecurityResults.isZeroBalanceWithCash
            }

        fun ownedOrTransacted(asOfDate: Int): Boolean {
            return localSecurityResults.ownedOrTransacted(asOfDate)
        }

        /**
         * Merges another total: adds its invalid count and takes the earlier date, then merges its
         * local and converted results. Because this total's own results always have a valid basis,
         * the second overload adds 0 more to the count here.
         */
        fun addToTotal(fromTotal: TotalValues) {
            countInvalidCostBasis += fromTotal.countInvalidCostBasis

            earliestDate = kotlin.math.min(earliestDate, fromTotal.earliestDate)

            addToTotal(fromTotal.localSecurityResults, fromTotal.convertedSecurityResults)
        }

        fun addToTotal(
            fromLocalSecResultTotals: SecurityResults,
            fromConvertedSecResultTotals: SecurityResults
        ) {
            // Requires the converted results to share this total's target currency; adding figures
            // in different currencies would be meaningless, so a mismatch throws
            // IllegalArgumentException.
            require(!(fromConvertedSecResultTotals.investCurr != this.convertedSecurityResults.investCurr))

            // Each merged result with an invalid cost basis adds one, so a parent counts how many
            // children lack a valid basis.
            countInvalidCostBasis += if (fromLocalSecResultTotals.hasValidCostBasis) 0 else 1

            // Each balance horizon is merged only when the source's isInitialized check passes,
            // and the converted balance follows the local one under that same check.
            if (fromLocalSecResultTotals.balance.isInitialized()) {
                this.localSecurityResults.balance = addBalance(
                    this.localSecurityResults.balance,
                    fromLocalSecResultTotals.balance
                )
                this.convertedSecurityResults.balance = addBalance(
                    this.convertedSecurityResults.balance,
                    fromConvertedSecResultTotals.balance
                )
            }
            if (fromLocalSecResultTotals.balance1year.isInitialized()) {
                this.localSecurityResults.balance1year = addBalance(
                    this.localSecurityResults.balance1year,
                    fromLocalSecResultTotals.balance1year
                )
                this.convertedSecurityResults.balance1year = addBalance(
                    this.convertedSecurityResults.balance1year,
                    fromConvertedSecResultTotals.balance1year
                )
            }
            if (fromLocalSecResultTotals.balance3year.isInitialized()) {
                this.localSecurityResults.balance3year = addBalance(
                    this.localSecurityResults.balance3year,
                    fromLocalSecResultTotals.balance3year
                )
                this.convertedSecurityResults.balance3year = addBalance(
                    this.convertedSecurityResults.balance3year,
                    fromConvertedSecResultTotals.balance3year
                )
            }
            if (fromLocalSecResultTotals.balance5year.isInitialized()) {
                this.localSecurityResults.balance5year = addBalance(
                    this.localSecurityResults.balance5year,
                    fromLocalSecResultTotals.balance5year
                )
                this.convertedSecurityResults.balance5year = addBalance(
                    this.convertedSecurityResults.balance5year,
                    fromConvertedSecResultTotals.balance5year
                )
            }
            if (fromLocalSecResultTotals.balanceEarly.isInitialized()) {
                this.localSecurityResults.balanceEarly = addBalance(
                    this.localSecurityResults.balanceEarly,
                    fromLocalSecResultTotals.balanceEarly
                )
                this.convertedSecurityResults.balanceEarly = addBalance(
                    this.convertedSecurityResults.balanceEarly,
                    fromConvertedSecResultTotals.balanceEarly
                )
            }
            // Cost basis and cash are summed without any initialized check.
            this.localSecurityResults.costBasis += fromLocalSecResultTotals.costBasis
            this.convertedSecurityResults.costBasis += fromConvertedSecResultTotals.costBasis
            this.localSecurityResults.cash += fromLocalSecResultTotals.cash
            this.convertedSecurityResults.cash += fromConvertedSecResultTotals.cash

            // Keeps the earlier start date: merging 12 into a total holding 30 leaves 12.
            this.localSecurityResults.earliestDate = kotlin.math.min(
                this.localSecurityResults.earliestDate,
                fromLocalSecResultTotals.earliestDate
            )
            // Copied rather than merged separately, so both currency views always report the same
            // start date.
            this.convertedSecurityResults.earliestDate = this.localSecurityResults.earliestDate

            // Lowers the total's own date too, so it never reads later than its results.
            this.earliestDate = kotlin.math.min(this.earliestDate, this.localSecurityResults.earliestDate)
        }
    }

    /**
     * One security's figures in one currency. Balances start uncomputed and IRRs start as NaN
     * until the report fills them in.
     */
    private class SecurityResults(
        val secAcct: Account?,
        val investCurr: CurrencyType?,
        val costCalculation: CostCalculation?,
        var earliestDate: Int = Int.MAX_VALUE,
    ) {
        /**
         * Set once in init from the cost calculation; a null calculation leaves it true.
         */
        var hasValidCostBasis: Boolean = true
            private set
        var shares: Long = 0
        var sharePriceX: Double = 0.0
        var costBasis: Long = 0
        var cash: Long = 0
        // Long.MIN_VALUE marks a balance that has not been computed yet
        var balance: Long = Long.MIN_VALUE
        var balance1year: Long = Long.MIN_VALUE
        var balance3year: Long = Long.MIN_VALUE
        var balance5year: Long = Long.MIN_VALUE
        var balanceEarly: Long = Long.MIN_VALUE

        var irr1year: Double = Double.NaN
        var irr3year: Double = Double.NaN
        var irr5year: Double = Double.NaN
        var irrAll: Double = Double.NaN


        var decimals: Int = 0
        var cashFlows1: List<ROICashFlowEntry?>? = null
        var cashFlows3: List<ROICashFlowEntry?>? = null
        var cashFlows5: List<ROICashFlowEntry?>? = null
        var cashFlowsAll: List<ROICashFlowEntry?>? = null

        init {
            if (costCalculation != null) {
                this.hasValidCostBasis = !costCalculation.isCostBasisInvalid
            }
        }

        /**
         * Market value minus cost basis, e.g. balance 1000 and basis 700 give 300.
         */
        val unrealisedGains: Long
            get() {
                return balance.value - costBasis.value
            }

        /**
         * Both sides add the same cash.value, so cash cancels: balance 1000, cash 200, basis 700
         * gives 1200 minus 900, which is 300, the same as unrealisedGains.
         */
        val unrealisedGainsWithCash: Long
            get() {
                return balanceWithCash - costBasisWithCash
            }

        val costBasisWithCash: Long
            get() {
                return costBasis.value + cash.value
            }

        val balanceWithCash: Long
            get() {
                return balance.value + cash.value
            }

        /**
         * True only when both the balance and the cash are zero.
         */
        val isZeroBalanceWithCash: Boolean
            get() {
                return balance.isZero() && cash.isZero()
            }

        /**
         * True if the security started on or before asOfDate, or still holds a balance or cash. A
         * result whose earliestDate is still Int.MAX_VALUE and that holds nothing returns false.
         */
        fun ownedOrTransacted(asOfDate: Int): Boolean {
            return (earliestDate <= asOfDate) || !isZeroBalanceWithCash
        }

        /**
         * Prints every field and derived value on one line for debugging.
         */
        override fun toString(): String {
            return "SecurityResults:  currency: $investCurr" +
                " account: $secAcct" +
                " hasValidCostBasis: $hasValidCostBasis" +
                " shares: $shares" +
                " sharePriceX: $sharePriceX" +
                " costBasis: $costBasis" +
                " costBasisWithCash: $costBasisWithCash" +
                " cashTotal: $cash" +
                " unrealisedGains: $unrealisedGains" +
                " unrealisedGainsWithCash: $unrealisedGainsWithCash" +
                " balance: $balance" +
                " balanceWithCash: $balanceWithCash" +
                " balance1year: $balance1year" +
                " balance3year: $balance3year" +
                " balance5year: $balance5year" +
                " balanceEarly: $balanceEarly" +
                " irr1year: $irr1year" +
                " irr3year: $irr3year" +
                " irr5year: $irr5year" +
                " irrAll: $irrAll" +
                " earliestDate: $earliestDate" +
                " decimals: $decimals"
        }
    }

    enum class RecordKey {
        RST,
        CGT,
        GT,
        IAH,
        SAT,
        IASST,
        CAT,
        IAT,
        SACF,
        IACF,
        GTCF,
        W;

        /**
         * The when is exhaustive over the enum, so adding a constant fails to compile until it
         * gets its own label here.
         */
        fun description(strings: MDStrings): String {
            return when (this) {
                RST -> strings.xprt_key_rst
                CGT -> strings.xprt_key_cgt
                GT -> strings.xprt_key_gt
                IAH -> strings.xprt_key_iah
                SAT -> strings.xprt_key_sat
                IASST -> strings.xprt_key_iasst
                CAT -> strings.xprt_key_cat
                IAT -> strings.xprt_key_iat
                SACF -> strings.xprt_key_sacf
                IACF -> strings.xprt_key_iacf
                GTCF -> strings.xprt_key_gtcf
                W -> strings.xprt_key_w
            }
        }
    }
}
