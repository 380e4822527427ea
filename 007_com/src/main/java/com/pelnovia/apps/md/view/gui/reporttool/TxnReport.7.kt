/*
 * Fills the cells of transaction report rows in two modes: on screen, one formatted amount cell
 * carries colors and tooltip descriptions, while data-export mode spreads amounts, currencies,
 * tickers, prices and metadata over separate columns. Each ReportRow extension looks up cells by
 * key and sets text through safe calls, so a column absent from the row is skipped. The helpers
 * read shared flags (rptOnScreen, oneAccountCurrency, sharesShown, showAllColumns, heldTips), and
 * rptCurrency must be non-null whenever a report-currency cell is written. asofDate fixes one
 * "today" per instance for all split adjustments of share counts.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import kotlin.math.abs

class TxnReport : ReportGenerator() {
    private var currencyType: CurrencyType? = null
    private var rptCurrency: CurrencyType? = null
    private var priceDecimalPlaces: Int? = null
    private var oneAccountCurrency = false
    private var rptOnScreen = false
    private var showAllColumns = false
    private var heldTips = false
    private var sharesShown = false
    /**
     * Taken once at construction, so every row adjusts shares to the same day.
     */
    private val asofDate: Int = DateUtil.convertLongDateToInt(System.currentTimeMillis())

    /**
     * Turns today's split-adjusted share count back into the count held on onDate and returns a
     * tip only when the two differ. If unadjusting 200 gives 100, the tip shows 100; when no split
     * changes the value, or heldTips is off, it returns null.
     */
    private fun heldTip(todaysShares: Long, onDate: Int): String? {
        if (!heldTips)
            return null
        // Must be set whenever heldTips is true, or the !! throws.
        val currencyType = currencyType!!
        val heldShares = currencyType.unadjustValueForSplitsInt(onDate, todaysShares, asofDate)
        if (heldShares == todaysShares)
            return null
        val heldOnDate = mdGUI.main.preferences.shortDateFormatter.format(onDate)
        return strings.shares_held_on
            .replace("{date}", heldOnDate).labelify + formatAmount(currencyType, heldShares, dec)
    }

    /**
     * On screen, the tooltip joins the currency ID (prefixed with the shares label for securities)
     * and extraTip with "; ", dropping nulls. In export mode only securities get a cell,
     * shares_today; any other currency returns null.
     */
    private fun ReportRow.setAmountCell(curr: CurrencyType, amt: Long, extraTip: String? = null): ReportCell? {
        if (!isDataExportMode()) {
            return getCell("view_amount")?.text(formatAmount(curr, amt, dec))
                ?.description(listOf(
                    if (curr.currencyType == CurrencyType.Type.SECURITY) { strings.table_column_shares.labelify + curr.getCurrencyIDStr() } else { curr.getCurrencyIDStr() },
                    extraTip
                ).filterNotNull().joinToString("; "))
        }
        if (curr.currencyType == CurrencyType.Type.SECURITY)
            return getCell("shares_today")?.text(formatAmount(curr, amt, dec))
        return null
    }

    /**
     * On screen only the report amount is set, with color. In export, rpt_curr_amount is rewritten
     * as plain text at the end, and securities omit their amount; the account side still records
     * its currency ID, but the other side records neither value.
     */
    private fun ReportRow.setSideAndRptAmounts(acct: CurrencyAmount?, other: CurrencyAmount?, rptAmt: Long) {
        if (rptOnScreen) {
            getCell("rpt_curr_amount")?.text(formatAmount(rptCurrency!!, rptAmt, dec))
                ?.colorForAmount(rptAmt)
                ?.description(rptCurrency!!.getCurrencyIDStr())
        }
        if (!isDataExportMode())
            return
        if (acct != null) {
            if (acct.currency.currencyType != CurrencyType.Type.SECURITY) {
                getCell("account_amount")?.text(formatAmount(acct.currency, acct.amount, dec))
            }
            getCell("account_currency")?.text(acct.currency.getCurrencyIDStr())
        }
        if (other != null) {
            if (other.currency.currencyType != CurrencyType.Type.SECURITY) {
                getCell("other_amount")?.text(formatAmount(other.currency, other.amount, dec))
                getCell("other_currency")?.text(other.currency.getCurrencyIDStr())
            }
        }
        getCell("rpt_curr_amount")?.text(formatAmount(rptCurrency!!, rptAmt, dec))
        getCell("rpt_currency")?.text(rptCurrency!!.getCurrencyIDStr())
    }

    private fun ReportRow.setRunningBalances(curr: CurrencyType, balance: Long, rptBalance: Long, heldTip: String?) {
        // The account balance always appears on screen, but in export only when oneAccountCurrency
        // holds.
        if (!isDataExportMode() || oneAccountCurrency) {
            getCell("account_running_balance")?.text(formatAmount(curr, balance, dec))
                ?.colorForAmount(balance)
                ?.description(if (isDataExportMode()) null else listOf(curr.getCurrencyIDStr(), heldTip).filterNotNull().joinToString("; "))
        }
        // Trace for the report-currency balance: on screen it is written only if rptOnScreen. In
        // export with sharesShown false it is written uncolored. In export with sharesShown true
        // it is written only if rptOnScreen.
        if (!isDataExportMode() || sharesShown) {
            if (!rptOnScreen)
                return
        }
        getCell("rpt_curr_running_balance")?.text(formatAmount(rptCurrency!!, rptBalance, dec))
            ?.let {
                if (rptOnScreen)
                    it.colorForAmount(rptBalance).description(rptCurrency!!.getCurrencyIDStr())
            }
    }

    private fun ReportRow.setSubtotalAmounts(total: ExportTotal) {
        if (rptOnScreen) {
            getCell("rpt_curr_amount")?.text(formatAmount(rptCurrency!!, total.rpt, dec))
                ?.colorForAmount(total.rpt)
                ?.totalSubtotal()
                ?.description(rptCurrency!!.getCurrencyIDStr())
        }
        if (!isDataExportMode())
            return
        // The other side is null, so only the subtotal's local amount and the report amount are
        // written; both cells are then marked as subtotals again after this call fills them.
        setSideAndRptAmounts(total.localAmount, null, total.rpt)
        getCell("account_amount")?.totalSubtotal()
        getCell("rpt_curr_amount")?.totalSubtotal()
    }

    private fun ReportRow.setSecurityCells(secSplit: SplitTxn?) {
        if (!isDataExportMode())
            return
        val secCurr = secSplit?.account?.currencyType
        // The ticker cell is set even for a null split, leaving its text empty.
        getCell("ticker")?.text(secCurr?.let { it.getCurrencyIDStr() })
            ?.reference(secCurr)
        if (secSplit == null || secCurr == null)
            return
        getCell("shares_as_entered")?.text(formatAmount(secCurr, secSplit.value, dec))
        getCell("shares_today")?.text(formatAmount(secCurr, secCurr.adjustValueForSplitsInt(secSplit.dateInt, secSplit.value, asofDate), dec))
        // Price is skipped when either the share count or the parent amount is zero.
        if (secSplit.value != 0L && secSplit.parentAmount != 0L) {
            val rate = secSplit.rate
            // Price is the inverse of the split rate, so a rate of 0.04 gives 25; a zero rate
            // stays 0 instead of dividing by zero.
            val price = if (rate == 0.0) rate else 1 / rate
            getCell("price")?.text(secCurr.formatRate(
                CurrencyUtil.getUserRate(secCurr, secSplit.parentTxn.account.currencyType, price),
                dec, priceDecimalPlaces, false))
                ?.reference(secCurr)
        }
    }

    private fun ReportRow.setExtraCells(ptxn: ParentTxn, rowSplit: SplitTxn?, splits: List<SplitTxn>, otherAcct: Account?, tagText: String, splitLine: Boolean) {
        if (!isDataExportMode())
            return
        val investParent = if (ptxn.account.accountType == Account.AccountType.INVESTMENT) ptxn else null
        getCell("action")?.text(investParent?.let { mdGUI.resources.getString(it.investTxnType, true) })
        // Only split lines of investment transactions get a split type; the stored code maps to a
        // label, and unknown codes leave the cell empty.
        if (splitLine) {
            if (investParent != null) {
                getCell("split_type")?.text(when (rowSplit?.getParameter("invest.splittype", ""))
                {
                    "exp" -> strings.account_type_expense
                    "fee" -> strings.table_column_fee
                    "inc" -> strings.account_type_income
                    "sec" -> strings.sec
                    "xfr" -> strings.sec_xfr_acct
                    else -> null
                })
            }
        }
        getCell("tags")?.text(tagText.ifEmpty { null })
        if (!showAllColumns)
            return // rest of columns aren't exposed
        // A split line counts only its splits' attachments, while a parent line also adds the
        // parent's own.
        val attachments = (if (splitLine) 0 else ptxn.attachmentKeys.size) + splits.sumOf { it.attachmentKeys.size }
        getCell("date_entered")?.text(mdGUI.main.preferences.shortDateFormatter.format(DateUtil.convertLongDateToInt(ptxn.dateEntered)))
        getCell("transfer_type")?.text(otherAcct?.accountType?.toString())
        getCell("attachments")?.text(if (attachments > 0) attachments.toString() else null)
        // Keys are sorted so values come out in a stable order, blank values are dropped, and the
        // rest are joined with "|"; none left gives an empty cell.
        getCell("ol_fitid")?.text(
            ptxn.parameterKeys.filter { it.startsWith("ol_fitid_") }.sorted()
                .mapNotNull { ptxn.getParameter(it, null)?.ifBlank{null} }.joinToString("|").ifEmpty { null })
        getCell("ol_fi_id")?.text(ptxn.fiid)
        val secPart = TxnUtil.getSecurityPart(ptxn)
        // "Yes" only on a non-split line whose row is the parent or the security split itself,
        // when that security part has a non-blank cost_basis.
        val lotData = (!splitLine && (rowSplit == null || rowSplit === secPart) && secPart?.getParameter("cost_basis", null).isNullOrBlank() == false)
        getCell("lot_data")?.text(if (lotData) strings.yes else null)
        getCell("uuid")?.text(if (rowSplit != null) "${ptxn.uuid}:${rowSplit.uuid}" else ptxn.uuid)
    }

    /**
     * Gives a rate only between two different plain currencies with non-zero amounts. For 100 on
     * this side and 80 on the other, the ratio 1.25 goes through getUserRate; securities and zero
     * amounts give null.
     */
    private fun formatTxnRate(thisSide: CurrencyAmount, otherSide: CurrencyAmount): String? {
        if (thisSide.currency == otherSide.currency)
            return null
        if (thisSide.amount == 0L || otherSide.amount == 0L)
            return null
        if (thisSide.currency.currencyType == CurrencyType.Type.CURRENCY &&
            otherSide.currency.currencyType == CurrencyType.Type.CURRENCY) {
            return otherSide.currency.formatRate(CurrencyUtil.getUserRate(
                otherSide.currency, thisSide.currency,
                abs(thisSide.amount).toDouble() / abs(otherSide.amount)),
                dec, priceDecimalPlaces, false)
        }
        return null
    }

    /**
     * A security's non-blank ticker takes priority, then the ID string; "?" stands in when both
     * are blank.
     */
    private fun CurrencyType.getCurrencyIDStr(): String {
        val type = this
        if (type.currencyType == CurrencyType.Type.SECURITY) {
            type.tickerSymbol?.let {
                if (it.isNotBlank())
                    return it
            }
        }
        val idStr = type.idString
        return if (idStr.isNotBlank()) idStr else "?"
    }
}
