/*
 * Shared helpers for a portfolio report. They format values, prices, percents and dates either for
 * on-screen display or for data export, convert currencies and add currency labels. They also
 * detect short positions and build a decimal-places combo box. Long amounts use Long.MIN_VALUE to
 * mean "never set", and the extension properties below turn that into "--", an export none code or
 * zero. Most formatters branch on dataExport first: export gets raw codes and plain numbers,
 * display gets dashes and fancier formatting.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.util.AppLogger
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.MDStrings
import java.util.Locale
import javax.swing.JComboBox

class PortfolioReport : ReportGenerator() {
    companion object {
        val IRR_LOG: AppLogger = IRR.LOG

        /**
         * Returns true only when both a filter and an account are given, the account is net-worth
         * eligible and the filter rejects it. A null filter or a null account never excludes.
         */
        fun usuallyExcludeNW(
            generalNWFilter: AcctFilter?,
            acct: Account?
        ): Boolean {
            if (generalNWFilter == null) return false
            if (acct == null) return false
            return acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)
        }

        /**
         * Export output gets the export none code. Display output wraps the localized "none" in
         * angle brackets, lowercased with the default locale.
         */
        fun cashFlowNoneStr(strings: MDStrings, dataExport: Boolean): String {
            if (dataExport) return strings.data_export_code_none
            return "<${strings.none.lowercase(Locale.getDefault())}>"
        }

        /**
         * Long.MIN_VALUE marks an amount that was never set. isZero counts it as zero and value
         * maps it to 0, so unset amounts add nothing to arithmetic.
         */
        val Long.isInitialized: Boolean
            get() = this != Long.MIN_VALUE

        val Long.isNotInitialized: Boolean
            get() = !isInitialized

        val Long.isZero: Boolean
            get() = this == 0L || isNotInitialized

        val Long.isNotZero: Boolean
            get() = !isZero

        val Long.value: Long
            get() = if (isNotInitialized) 0 else this

        fun Account.getBasisType(strings: MDStrings): String {
            return if (this.usesAverageCost) strings.avg_cost else strings.lot_match
        }

        fun Int.formatStartDate(
            strings: MDStrings,
            fmt: CustomDateFormat,
            dataExport: Boolean,
            exportNoneStr: String?
        ): String {
            // The int is formatted only if it passes the YYYYMMDD validity check. Otherwise export
            // gets exportNoneStr, or the export none code when that is null, and display gets
            // "--".
            val formatted = DateUtil.getValidYYYYMMDD(this)?.let { fmt.format(this) }
            if (formatted != null) return formatted
            return if (dataExport && exportNoneStr != null) {
                exportNoneStr
            } else if (dataExport) {
                strings.data_export_code_none
            } else {
                "--"
            }
        }

        fun formatPrice(
            security: CurrencyType,
            rate: Double,
            decimalChar: Char,
            defaultMaxDecPlaces: Int?
        ): String {
            // The security's own price decimal count wins. defaultMaxDecPlaces is used only when
            // that count is null, and it may itself be null.
            var decimals = security.priceDisplayDecimalPlaces
            if (decimals == null) decimals = defaultMaxDecPlaces
            return StringUtils.formatRate(rate, decimalChar, decimals, false)
        }

        fun formatPercent(
            percent: Double,
            decimalChar: Char,
            showPercent: Boolean = false,
            dataExport: Boolean = false
        ): String {
            // Export keeps the raw fraction with 4 decimals, so 0.1234 stays 0.1234. Display
            // scales by 100 with 2 decimals, so 0.1234 becomes "12.34", or "12.34 %" with
            // showPercent.
            if (dataExport) {
                return StringUtils.formatRate(percent, decimalChar, 4, true)
            } else {
                val value = StringUtils.formatRate(percent * 100.0, decimalChar, 2, true)
                return if (showPercent) {
                    "$value %"
                } else {
                    value
                }
            }
        }

        fun CurrencyType.formatValue(
            strings: MDStrings,
            value: Long,
            fancy: Boolean,
            dec: Char,
            dataExport: Boolean = false,
            exportNoneStr: String?,
        ): String {
            // The unset sentinel is checked before any formatting, so MIN_VALUE is never printed
            // as a number. Set values are then formatted plainly for export, or fancy or
            // semi-fancy for display.
            return if (value.isNotInitialized) {
                if (dataExport && exportNoneStr != null) {
                    exportNoneStr
                } else if (dataExport) {
                    strings.data_export_code_none
                } else {
                    "--"
                }
            } else if (dataExport) {
                format(value, dec)
            } else if (fancy) {
                formatFancy(value, dec)
            } else {
                formatSemiFancy(value, dec)
            }
        }

        /**
         * With constant currency, every rate lookup uses the one fixed end date instead of each
         * value's own date.
         */
        fun getCurrencyConversionDate(
            constantCurrency: Boolean,
            fixedEndDateInt: Int,
            actualDateInt: Int
        ): Int {
            return if (constantCurrency) fixedEndDateInt else actualDateInt
        }

        fun convertShares(
            shares: Long,
            secCurr: CurrencyType,
            investCurr: CurrencyType,
            targetCurr: CurrencyType,
            priceDate: Int,
            rateDate: Int
        ): Long {
            // When both dates match, one direct conversion at that date is enough. Otherwise two
            // rates are chained: security to investment currency at the price date, then
            // investment to target currency at the rate date, multiplied together.
            return if (priceDate == rateDate) {
                CurrencyUtil.convertValue(shares, secCurr, targetCurr, priceDate)
            } else {
                val rate =
                    investCurr.getRate(secCurr, priceDate) * targetCurr.getRate(investCurr, rateDate)
                CurrencyUtil.convertValue(shares, secCurr, targetCurr, rate)
            }
        }

        /**
         * Walks the positions in order and stops at the first one past endDate, so it relies on
         * positions being sorted by date.
         */
        fun isShortInPeriod(
            costCalculation: CostCalculation,
            startDate: Int,
            endDate: Int
        ): Boolean {
            val positions = costCalculation.getPositions()
            positions.forEachIndexed { idx, pos ->
                if (pos.date > endDate) return false  //## exit - no short position in the range
                val txn = pos.txn ?: return@forEachIndexed  // = continue
                // The last position has no successor and gets Int.MAX_VALUE, so a negative holding
                // before the start with no later entry still counts as short across the start.
                val nextDate = positions.getOrNull(idx + 1)?.date ?: Int.MAX_VALUE
                if (pos.date < startDate) {
                    // Before the range, only the last position dated before startDate matters,
                    // being the one whose next entry is on or after startDate. Negative shares
                    // there means the holding is already short when the range opens.
                    if (nextDate >= startDate && pos.sharesOwnedAsOfThisTxn < 0) {
                        return true  //## exit - short position at start of range
                    }
                    return@forEachIndexed   // = continue
                }

                // Inside the range, only the last position of each date is checked for negative
                // shares, so same-day intermediate states are ignored.
                if (nextDate != pos.date && pos.sharesOwnedAsOfThisTxn < 0) {
                    return true  //## exit - short sales
                }
                // Any SHORT or COVER transaction inside the range counts, even if the shares owned
                // end up non-negative.
                when (txn.parentTxn.investTxnType) {
                    InvestTxnType.SHORT -> return true  //## exit - short sales
                    InvestTxnType.COVER -> return true  //## exit - short sales
                    else -> {}
                }
            }
            return false  // no short position in the range
        }

        val CurrencyType.currencyIDStr: String
            get() {
                // A security prefers a non-blank ticker. Every other case falls back to idString,
                // or "?" when that is blank.
                if (currencyType == CurrencyType.Type.SECURITY) {
                    val ticker = tickerSymbol
                    if (!ticker.isNullOrBlank()) return ticker
                }
                val id = idString
                return id.ifBlank { "?" }
            }

        fun Report2.addSepRow(dataExport: Boolean): ReportRow? {
            // Export output has no separator rows, so callers get null instead of a row.
            return if (dataExport) null else addSeparatorRow()
        }

        fun replaceFirst(str: String, oldValue: String, newValue: String): String {
            return str.replaceFirst(oldValue, newValue)
        }

        fun String.addAcctCurrSuffix(
            strings: MDStrings,
            lineBreak: Boolean = false
        ): String {
            return "$this${if (lineBreak) "\n" else " "}(${strings.account_currency.lowercase(Locale.getDefault())})"
        }

        fun String.addRptCurrSuffix(
            strings: MDStrings,
            lineBreak: Boolean = false
        ): String {
            return "$this${if (lineBreak) "\n" else " "}(${strings.report_currency.lowercase(Locale.getDefault())})"
        }


        fun CurrencyType.getCurrencySuffix(
            targetCurr: CurrencyType?,
            alwaysAdd: Boolean,
            dataExport: Boolean,
        ): String {
            // alwaysAdd forces the suffix. Otherwise it is left out for export and when this
            // currency equals the target.
            if (!alwaysAdd) {
                if (dataExport) return ""
                if (this == targetCurr) return ""
            }
            return " (${this.currencyIDStr})"
        }


        /**
         * toString returns only the label, so the combo box shows "automatic" or the number.
         */
        data class IntDisplayChoice(val value: Int?, val stringValue: String) {
            override fun toString(): String {
                return stringValue
            }
        }

        fun getDecimalsPlacesChoice(
            initialSelection: Int?,
            comboChoice: JComboBox<IntDisplayChoice>? = null,
            strings: MDStrings
        ): JComboBox<IntDisplayChoice> {
            val decimalChoice = comboChoice ?: run {
                // A null entry for "automatic" comes first, followed by 0 through 20, giving 22
                // items.
                val list = listOf(null) + (0..20).map { it }
                val choice = JComboBox<IntDisplayChoice>()
                list.forEach { value -> choice.addItem(IntDisplayChoice(value, value?.toString() ?: strings.automatic)) }
                choice
            }

            // Resets to the first item, so a reused combo with a stale selection, or an
            // initialSelection that matches no item, ends on automatic.
            decimalChoice.setSelectedIndex(0)
            if (initialSelection == null) return decimalChoice

            val choiceCnt = decimalChoice.itemCount
            for (i in 0 until choiceCnt) {
                val item = decimalChoice.getItemAt(i)
                if (item.value == initialSelection) {
                    decimalChoice.setSelectedIndex(i)
                    break
                }
            }

            return decimalChoice
        }

        /**
         * A sentinel balance is replaced by the amount, because adding to MIN_VALUE would give a
         * meaningless total.
         */
        private fun addBalance(currentBalance: Long, amount: Long) =
            if (currentBalance.isNotInitialized) amount else currentBalance + amount

        /**
         * code is the stored int form of the option. fromCode falls back to account_currency for
         * any unknown code.
         */
        enum class CurrencyOption(val code: Int) {
            account_currency(0),
            report_currency(1),
            both_currencies(2);

            fun label(strings: MDStrings): String {
                return when (this) {
                    account_currency -> strings.account_currency
                    report_currency -> strings.report_currency
                    both_currencies -> strings.both_currencies
                }
            }

            companion object {
                fun fromCode(code: Int): CurrencyOption {
                    return entries.find { it.code == code } ?: account_currency
                }
            }
        }

    }
}
