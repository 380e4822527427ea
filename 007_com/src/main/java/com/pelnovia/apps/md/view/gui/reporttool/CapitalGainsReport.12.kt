/*
 * Sums capital gain figures per account for a report, with each totalizer holding realized and
 * unrealized balance and basis plus long, short and error term gains in a single currency. A
 * public add call converts the local amounts into this totalizer's currency at the given date. It
 * then walks the chainedTotalizerLocal links, and each linked totalizer converts the same raw
 * amounts on its own. Target amounts travel unconverted along the chainedTotalizerTarget links.
 * Gains are read as balance minus basis, and adds reach only the links that are set when the call
 * is made.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil

class CapitalGainsReport : ReportGenerator() {

    // Local and target currency capital gain results for a security account.
    private data class TxnDateRecon(
        val secAcct: Account,
        val local: CapitalGainResult,
        val target: CapitalGainResult,
        val isCostBasisInvalid: Boolean
    )

    // Accumulates realized, unrealized and short/long/error term gains for an account and
    // passes each update on to the chained local and target totalizers.
    private inner class Totalizer
        (
        val curr: CurrencyType,
        val account: Account?,
    ) {
        // All four sums are in curr; for example, a realized balance of 1500 with a realized basis
        // of 1000 gives realized gains of 500.
        var realizedBalance: Long = 0
        var realizedBasis: Long = 0
        var unrealizedBalance: Long = 0
        var unrealizedBasis: Long = 0
        // incrementInvalidCount bumps the count on every totalizer in this list, and on this one
        // only if it is listed; with the default empty list the call does nothing.
        var allTotalizers: List<Totalizer> = emptyList()

        // A null link ends the chain; a cycle of links would make the add methods recurse without
        // end.
        var chainedTotalizerLocal: Totalizer? = null
        var chainedTotalizerTarget: Totalizer? = null
        // This is false when no account is given, even though no account status is checked.
        val inactive: Boolean = account != null && account!!.accountOrParentIsInactive
        var shortTermGains: Long = 0
        var longTermGains: Long = 0
        var errorTermGains: Long = 0
        val isSecurity: Boolean = account?.accountType == Account.AccountType.SECURITY
        val secAcct: Account? = if (isSecurity) account!! else null
        val secCurr: CurrencyType? = if (isSecurity) secAcct!!.currencyType else null
        val isInvestment: Boolean = account?.accountType == Account.AccountType.INVESTMENT
        // For an INVESTMENT account this is the account itself; for a SECURITY it is the parent,
        // which must be non-null or investCurr throws on the next line.
        val investAcct: Account? = if (isInvestment) account!! else if (isSecurity) secAcct!!.parentAccount else null
        val investCurr: CurrencyType? = if (isInvestment) investAcct!!.currencyType else if (isSecurity) secAcct!!.parentAccount!!.currencyType else null
        var countInvalidCostBasis: Int = 0
        fun getRealizedGains(): Long = realizedBalance - realizedBasis

        fun getUnrealizedGains(): Long = unrealizedBalance - unrealizedBasis

        fun getTotalGains(): Long = getRealizedGains() + getUnrealizedGains()

        fun getFormattedUnrealizedGains(): String = curr.formatValue(getUnrealizedGains(), true)

        fun getFormattedRealizedGains(): String = curr.formatValue(getRealizedGains(), true)

        fun getFormattedTotalGains(): String = curr.formatValue(getTotalGains(), true)

        // Only countInvalidCostBasis changes; no balance or gain value is touched.
        fun incrementInvalidCount() {
            for (t in allTotalizers) {
                t.countInvalidCostBasis++
            }
        }

        // This totalizer takes only the local pair, converted into curr; the target pair goes to
        // the chained target totalizer, and it is dropped if that link is null.
        fun addRealizedGains(
            rBalanceLocal: Long, rBasisLocal: Long,
            rBalanceTarget: Long, rBasisTarget: Long,
            fromCurr: CurrencyType, date: Int
        ) {
            addRealizedGainsLocal(rBalanceLocal, rBasisLocal, fromCurr, date)
            if (chainedTotalizerTarget != null) {
                chainedTotalizerTarget!!.addRealizedGainsTarget(rBalanceTarget, rBasisTarget)
            }
        }

        // Target amounts are added as given, without conversion, and passed further along the
        // target chain.
        private fun addRealizedGainsTarget(rBalanceTarget: Long, rBasisTarget: Long) {
            realizedBalance += rBalanceTarget
            realizedBasis += rBasisTarget
            if (chainedTotalizerTarget != null) {
                chainedTotalizerTarget!!.addRealizedGainsTarget(rBalanceTarget, rBasisTarget)
            }
        }

        private fun addRealizedGainsLocal(
            rBalanceLocal: Long, rBasisLocal: Long,
            fromCurr: CurrencyType, date: Int
        ) {
            // The conversion uses the transaction date, so the same amount can give different sums
            // on different dates.
            realizedBalance += CurrencyUtil.convertValue(rBalanceLocal, fromCurr, curr, date)
            realizedBasis += CurrencyUtil.convertValue(rBasisLocal, fromCurr, curr, date)
            if (chainedTotalizerLocal != null) {
                // The original amounts and fromCurr are forwarded, so each totalizer converts from
                // the source currency directly rather than from another totalizer's converted
                // figure.
                chainedTotalizerLocal!!.addRealizedGainsLocal(
                    rBalanceLocal,
                    rBasisLocal,
                    fromCurr,
                    date
                )
            }
        }

        // This follows the same split as addRealizedGains: the local pair is converted and kept
        // here, and the target pair goes only to the target chain.
        fun addUnrealizedGains(
            urBalanceLocal: Long, urBasisLocal: Long,
            urBalanceTarget: Long, urBasisTarget: Long,
            fromCurr: CurrencyType, date: Int
        ) {
            addUnrealizedGainsLocal(urBalanceLocal, urBasisLocal, fromCurr, date)
            if (chainedTotalizerTarget != null) {
                chainedTotalizerTarget!!.addUnrealizedGainsTarget(urBalanceTarget, urBasisTarget)
            }
        }

        private fun addUnrealizedGainsTarget(urBalance: Long, urBasis: Long) {
            unrealizedBalance += urBalance
            unrealizedBasis += urBasis
            if (chainedTotalizerTarget != null) {
                chainedTotalizerTarget!!.addUnrealizedGainsTarget(urBalance, urBasis)
            }
        }

        private fun addUnrealizedGainsLocal(
            urBalance: Long, urBasis: Long, fromCurr: CurrencyType,
            date: Int
        ) {
            // Balance and basis are converted separately, so the unrealized gain is the difference
            // of two converted values.
            unrealizedBalance += CurrencyUtil.convertValue(urBalance, fromCurr, curr, date)
            unrealizedBasis += CurrencyUtil.convertValue(urBasis, fromCurr, curr, date)
            if (chainedTotalizerLocal != null) {
                chainedTotalizerLocal!!.addUnrealizedGainsLocal(urBalance, urBasis, fromCurr, date)
            }
        }

        // The order long, short, error must match the fields each value is added to; swapping the
        // arguments would file gains under the wrong term.
        fun addLTSTETGains(
            ltLocal: Long, stLocal: Long, etLocal: Long,
            ltTarget: Long, stTarget: Long, etTarget: Long,
            fromCurr: CurrencyType, date: Int
        ) {
            addLTSTETGainsLocal(ltLocal, stLocal, etLocal, fromCurr, date)
            if (chainedTotalizerTarget != null) {
                chainedTotalizerTarget!!.addLTSTETGainsTarget(ltTarget, stTarget, etTarget)
            }
        }

        private fun addLTSTETGainsTarget(ltTarget: Long, stTarget: Long, etTarget: Long) {
            longTermGains += ltTarget
            shortTermGains += stTarget
            errorTermGains += etTarget
            if (chainedTotalizerTarget != null) {
                chainedTotalizerTarget!!.addLTSTETGainsTarget(ltTarget, stTarget, etTarget)
            }
        }

        private fun addLTSTETGainsLocal(
            ltLocal: Long, stLocal: Long, etLocal: Long,
            fromCurr: CurrencyType, date: Int
        ) {
            // Each term is converted on its own with the same currency pair and date before it is
            // summed.
            longTermGains += CurrencyUtil.convertValue(ltLocal, fromCurr, curr, date)
            shortTermGains += CurrencyUtil.convertValue(stLocal, fromCurr, curr, date)
            errorTermGains += CurrencyUtil.convertValue(etLocal, fromCurr, curr, date)
            if (chainedTotalizerLocal != null) {
                chainedTotalizerLocal!!.addLTSTETGainsLocal(ltLocal, stLocal, etLocal, fromCurr, date)
            }
        }
    }
}
