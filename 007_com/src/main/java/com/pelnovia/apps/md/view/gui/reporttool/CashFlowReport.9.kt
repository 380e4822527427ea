package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.pelnovia.model.TxnSort
import com.zaltaria.pelnovia.model.currencyValue
import com.pelnovia.apps.md.view.gui.MDStrings

class CashFlowReport : ReportGenerator() {

    /**
     * The culled and pre-computed data necessary to generate the report.
     */
    private class ReportData(
        val workCurr: CurrencyType,
        val incomeBucketList: List<BucketData>,
        val expenseBucketList: List<BucketData>,
        val totalIncBuckets: Int,
        val totalExpBuckets: Int,
        private val revals: List<RealizedSale>?) {
        /**
         * A null revaluation list means totals were not revalued. Callers get an empty list either
         * way and must use totalsRevalued to tell the cases apart.
         */
        fun getRevaluations(): List<RealizedSale> { return revals ?: emptyList() }
        val totalBuckets: Int get() = totalIncBuckets + totalExpBuckets
        val totalsRevalued: Boolean get() = revals != null
    }

    /**
     * Matches every [Txn] whose account is one of the given security accounts.
     */
    private class SecAcctsTxnSearch constructor(acctSet: Set<Account>) : TxnSearch {

        val secAccts = HashSet<Account?>(acctSet)

        override fun matchesAll(): Boolean { return false }
        override fun getSpecificAccounts(): MutableList<Account>? { return null }
        override fun getRootAccountToMatch(): Account? { return null }
        override fun getMatchesFilter(): Boolean { return false }
        override fun getSortOrder(): TxnSort { return TxnSort.DATE_ASCENDING }
        override fun includeTxn(txn: Txn?): Boolean {
            return txn!=null && this.secAccts.contains(txn.account)
        }
        override fun getUseSplits(): Boolean { return true }
    }

    interface ReportKeys {
        companion object {
            const val EXPORT_DATA = "excel_data"
        }
    }

    companion object {

        enum class IncExpType {
            income, expense;

            val accountType: AccountType get() = when(this) {
                income -> AccountType.INCOME
                expense -> AccountType.EXPENSE
            }

            /**
             * Expenses flip sign only for data export. An expense of 50 exports as -50 but
             * displays as 50.
             */
            fun exportMultiplier(dataExport: Boolean): Int {
                if(!dataExport) return 1
                return when(this) {
                    income -> 1
                    expense -> -1
                }
            }

            fun transferStr(strings: MDStrings, isTransfer: Boolean): String? {
                if(!isTransfer) return null
                return when(this) {
                    income -> strings.transfers_in
                    expense -> strings.transfers_out
                }
            }
        }

        enum class CurrencyRevaluationOption(val methodID: String) {
            revalue_fx_using_txn_date("txn"),
            revalue_fx_using_interval_date("interval"),
            revalue_fx_using_report_end("report_end"),
            revalue_fx_using_today("today");

            /**
             * The label holds the method ID until updateStrings replaces it. toString returns the
             * label, so displayed text depends on that call having run.
             */
            var label = methodID
            override fun toString(): String { return label }

            companion object {
                const val PARAM_KEY = "curr_revaluation_opt"

                val DEFAULT_METHOD = revalue_fx_using_interval_date

                /**
                 * A null or unrecognized ID falls back to the interval-date method.
                 */
                fun fromMethodID(id: String?): CurrencyRevaluationOption {
                    entries.forEach { if(it.methodID==id) return it }
                    return DEFAULT_METHOD
                }

                fun updateStrings(strings: MDStrings) {
                    entries.forEach {
                        it.label = when(it) {
                            revalue_fx_using_txn_date -> strings.revalue_fx_using_txn_date
                            revalue_fx_using_interval_date -> strings.revalue_fx_to_interval_date
                            revalue_fx_using_report_end -> strings.revalue_fx_using_report_end
                            revalue_fx_using_today -> strings.revalue_fx_using_today
                        }
                    }
                }
            }
        }

        /**
         * Collects the realized gains within [dateRange] for every security account whose
         * parent account matches [srcAcctFilter].
         */
        internal fun selectRealizedGains(
            book: AccountBook,
            srcAcctFilter: AcctFilter,
            dateRange: DateRange,
            useTaxDate: Boolean): List<SecurityGains> {
            // Security accounts are gathered from every account, keeping those whose parent
            // matches the filter. An account without a parent never qualifies.
            val accounts = AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)
            val secAccts: Set<Account> = accounts.filter {acct->
                acct.accountType==AccountType.SECURITY &&
                        acct.parentAccount?.let { srcAcctFilter.matches(it) } == true}.toSet()
            // Get *ALL* transactions of the investment accounts
            val secAcctsTxns = book.transactionSet.getTransactions(SecAcctsTxnSearch(secAccts))
            // Transactions are grouped per security account, so each cost calculation receives
            // only its own history.
            val txnsBySecAcct = HashMap<Account,TxnSet>()
            for (txn in secAcctsTxns) {
                txnsBySecAcct.getOrPut(txn.account) { TxnSet() }.addTxn(txn)
            }
            // Now ask CostCalculation to compute the gains for every lot sold
            // during our date window
            val derivedTxnDateRanges = if (useTaxDate) {
                CostCalculation.deriveTxnDateRangesForTaxDates(book,
                    secAccts, dateRange, txns = secAcctsTxns)
            } else emptyMap<Account,DateRange>()
            // Accounts with neither valid nor qualifying invalid sales map to null and are
            // dropped. The result holds only accounts that sold something in the window.
            return secAccts.mapNotNull { secAcct->
                val endDateInt = dateRange.endDateInt
                // The as-of date is never earlier than the report end. If tax-date ranges extend
                // an account's window, the later end is used, so the cost calculation sees every
                // transaction needed for those sales.
                val asOfDate = maxOf(endDateInt,
                    derivedTxnDateRanges.get(secAcct)?.endDateInt?:dateRange.endDateInt)
                // A security account with no transactions still gets an empty set, so the
                // calculation runs without a null check.
                val set = txnsBySecAcct.get(secAcct)?:TxnSet()
                CostCalculation(secAcct, asOfDate, set, useTaxDate = useTaxDate).let {costCalculation->
                    val results = costCalculation.getListGainsForDateRange(dateRange, useTaxDate)
                    val sales = results.filter{it.isValid}.map{ RealizedSale(it,useTaxDate) }
                    // Invalid results are kept only when they carry a transaction and a
                    // cost-basis-invalid key. Other failures are dropped silently.
                    val invalidSales = results.filter{
                        // Keep only invalid results tied to a txn whose cost basis is invalid
                        it.run{ !isValid && txn!=null && errorMessageKey=="cost_basis_invalid" }
                    }.map{ RealizedSale(it,useTaxDate) }
                    when {
                        sales.isEmpty() && invalidSales.isEmpty() -> null
                        else -> SecurityGains(secAcct,sales,invalidSales,costCalculation.isCostBasisInvalid)
                    }
                }
            }
        }

        /**
         * Widens the detected range to cover every sale date, valid or invalid. With detected
         * 20240110..20240320 and a sale on 20240105, the result is 20240105..20240320. With no
         * sales, detected is returned unchanged, even if it is null.
         */
        internal fun includeSaleDates(detected: DateRange?, gains: List<SecurityGains>): DateRange? {
            val saleDates = gains.flatMap{it.sales+it.invalidSales}.map{it.reportDate}
            if(saleDates.isEmpty()) return detected
            return DateRange(
                if (detected==null) saleDates.min()
                else minOf(detected.startDateInt, saleDates.min()),
                if (detected==null) saleDates.max()
                else maxOf(detected.endDateInt, saleDates.max()))
        }

        internal fun shouldIncludeTransaction(
            txn: Txn,
            filterTags: Boolean,
            srcAcctFilter: AcctFilter,
            tags: List<String>,
            includeCategoryReclassifications: Boolean,
            includeSecurityActivity: Boolean): Boolean {
            // Only the first other side is examined. A transaction without one is always excluded.
            val otherSideTxn = txn.getOtherTxn(0) ?: return false
            // Filter events for accounts we don't care about
            val thisSideAcct = txn.account
            val thisSideAcctType = thisSideAcct.accountType
            val otherSideAcct = otherSideTxn.account
            val otherSideAcctType = otherSideAcct.accountType
            if (!includeSecurityActivity) {
                // Exclude transactions where either side is a security account
                if(thisSideAcctType==AccountType.SECURITY ||
                    otherSideAcctType==AccountType.SECURITY) return false
            }
            // When the other side falls outside the selected accounts, the transaction survives
            // only if reclassifications are allowed and both sides are categories.
            if (!srcAcctFilter.matches(otherSideAcct)) {
                if (!includeCategoryReclassifications) {
                    // The other side is outside the selected accounts
                    return false
                }
                if (!thisSideAcctType.isCategory || !otherSideAcctType.isCategory) {
                    // Only category-to-category reclassifications are kept
                    return false
                }
            }

            // The tag test runs last, so it applies only to transactions that passed the account
            // checks.
            if (filterTags) {
                // Require the transaction to carry one of the selected tags
                if (!GraphReportUtil.txnHasTagFromSet(txn, tags)) return false
            }
            return true
        }

        /**
         * The "other" monetary value of this [Txn]. If the other side is in a security
         * and this side is in a currency, this side's value is returned negated instead.
         *
         * @return A non-`null` [CurrencyAmount] object.
         */
        internal val Txn.otherCurrencyValue: CurrencyAmount get() {
            val otherVal = otherValue
            // Any non-security other value is returned as is. If both sides are securities, the
            // other value is still returned.
            if (otherVal.currency.currencyType != CurrencyType.Type.SECURITY) {
                return otherVal
            }
            val thisVal = txnValue
            return if (thisVal.currency.currencyType==CurrencyType.Type.CURRENCY) {
                // The negated own value stands in for the security side, keeping the sign of an
                // other-side amount.
                thisVal.negated
            } else otherVal
        }

        /**
         * Converts the value of this [Txn] to the currency supplied. If the [Txn]'s own
         * currency value, or (when allowed) its "other" value, is already in the target
         * currency, it is used directly. Optionally the booked rate of the parent [Txn]
         * is applied; otherwise the value is converted with [CurrencyAmount.convertTo].
         *
         * @param asOfEndDate Conversion date. [CurrencyAmount] values are converted into `toCurrency`
         * as if they occurred on this date.
         * @param toCurrency The target [CurrencyType]
         * @param preferTxnEmbeddedRate `true` if the value on the other side of the [Txn]
         * or the booked rate of its parent may be used for the conversion.
         * @param useBookedRate `true` if the booked exchange rate of the parent [Txn] may
         * be used when the txn's value is in the parent's account currency.
         * @return A non-`null` [CurrencyAmount] object.
         */
        internal fun Txn.txnValueCurr(
            asOfEndDate: Int?,
            toCurrency: CurrencyType,
            preferTxnEmbeddedRate: Boolean,
            useBookedRate: Boolean): CurrencyAmount {

            val txnCashValue = currencyValue
            // A value already in the target currency is returned unconverted, whatever the other
            // flags say.
            val amount = txnCashValue
                .takeIf{it.currency.currencyType==CurrencyType.Type.CURRENCY && it.currency==toCurrency}
            if (amount!=null) return amount
            if (preferTxnEmbeddedRate) {
                otherCurrencyValue
                    .takeIf { it.currency.currencyType==CurrencyType.Type.CURRENCY && it.currency==toCurrency }
                    ?.let { return it.negated }
                // The booked rate applies only when the value is in the parent account's currency.
                // If no booked rate exists, control falls through to the dated conversion.
                if (useBookedRate && txnCashValue.currency==parentTxn.account.currencyType) {
                    // The txn's value is in the currency of the parent txn's account
                    SearchReport.bookedRate(parentTxn,toCurrency)?.toDouble()?.run {
                        return CurrencyAmount(toCurrency,
                            CurrencyUtil.convertValue(
                                txnCashValue.amount,txnCashValue.currency,toCurrency,this))
                    }
                }
            }
            // Fallback conversion uses the rate as of asOfEndDate.
            return txnCashValue.convertTo(toCurrency, asOfEndDate)
        }
    }

}
