/*
 * Builds pieces of a detailed cash flow report: it fills the trailing account and section cells of
 * a row, tags each row with a record key, formats currency values, dates and memos, and colors
 * cells for accounts outside net worth or inactive. Most helpers branch on the inherited
 * isDataExportMode: in export mode separators, currency suffixes and coloring are dropped, values
 * use plain formatting, and both date columns are always filled. IEAccountData gathers
 * per-category amounts and transactions, and keeps a separate transaction-date FX total only when
 * that revaluation option is chosen.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.RecordKey
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.JvmField

/**
 * Report rows are addressed by column name strings through getCell, and rows are finished with
 * addReportRowTail so that the record key cell is always written.
 */
class DetailedCashFlowReport : ReportGenerator() {

    //---------------------------------------------------------------------------------------------------------------------------------------------------

    private var today = -1

    //---------------------------------------------------------------------------------------------------------------------------------------------------

    private enum class ColumnID {

        /**
         * Constant names match the string ids passed to getCell, such as "category" and
         * "record_key".
         */
        category,

        date, tax_date, txn_date,
        check, other_cat_acct, description, memo, tags,

        cost_basis_error,

        sales_count, gains_count, losses_count, error_count,

        amount_acct_curr, account_currency, amount_report_curr, report_currency,

        is_parent_direct_value, multiplier,

        transfers, report_section, error,

        /**
         * These account-derived columns are filled only when addReportRowTail gets both an account
         * and a net worth filter; otherwise they are blanked.
         */
        full_account_path, base_account, acct_type, parent_acct, depth, status, incl_networth,

        record_key
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------

    private fun ReportRow.addReportRowTail(
        // record key and description is ALWAYS ADDED via 'addRecordKey'
        recordKey: RecordKey,
        acct: Account?, generalNWFilter: AcctFilter?,
        strings: MDStrings,
        sectionAcctType: AccountType?,
        fullAcctPathLabel: String? = null,
        baseAcctLabel: String? = null,
        acctTypeLabel: String? = null,
        sectionLabel: String? = null,
        transferStr: String? = null
    ) {
        // Categories never get a "no" in the net worth column.
        val isCat = acct?.accountType?.isCategory ?: false
        // Section name comes from the explicit label first, then the short name of the section
        // account type, and is empty when neither is given.
        val sectionName = sectionLabel ?: (sectionAcctType?.let { mdGUI.resources.getShortAccountType(it) }?: "")
        if (acct != null && generalNWFilter != null) {
            val depth = acct.getDepth()
            // Base is the ancestor at depth 1, shown as the base account and linked to it.
            val base = acct.getParentAtDepth(1)
            // For accounts at depth 0 or 1 no parent is shown, so the parent cell stays empty with
            // no link.
            val pad = if (depth <= 1) null else acct.getParentAccount()
            getCell("transfers")?.text(transferStr)
            getCell("report_section")?.text(sectionName)
            getCell("full_account_path")?.text(fullAcctPathLabel ?: acct.getFullAccountName())
            getCell("base_account")?.text(baseAcctLabel ?: base?.getAccountName())?.reference(base)
            getCell("acct_type")?.text(acctTypeLabel ?: acct.getAccountType().toString())
            getCell("parent_acct")?.text(pad?.getAccountName())?.reference(pad)
            getCell("depth")?.text(acct.getDepth().toString())
            getCell("status")?.text(if (acct.getAccountOrParentIsInactive()) strings.account_is_inactive else "")
            // Shows "no" only for a non-category, net-worth-eligible account that the filter does
            // not match; for example, an eligible bank account left out by the filter gets "no",
            // and all other accounts get a blank.
            getCell("incl_networth")?.text(if (isCat || !acct.isAccountNetWorthEligible() || generalNWFilter.matches(acct)) "" else strings.no)
        } else {
            getCell("transfers")?.text(transferStr)
            getCell("report_section")?.text(sectionName)
            getCell("full_account_path")?.text(fullAcctPathLabel)
            getCell("base_account")?.text(baseAcctLabel)
            // Without an account, the type cell falls back to the section type's toString, or to
            // an empty string.
            getCell("acct_type")?.text(acctTypeLabel ?: (sectionAcctType?.toString() ?: ""))
            getCell("parent_acct")?.text("")
            getCell("depth")?.text("")
            getCell("status")?.text("")
            getCell("incl_networth")?.text("")
        }
        // Runs in both branches, so every tailed row carries its record key.
        addRecordKey(recordKey)
    }

    private fun ReportRow.addRecordKey(key: RecordKey): ReportCell? {
        val xprt_key = strings.xprt_key.getLabelify()
        // Joins the labelified export-key prefix and the key's description, then appends the key
        // name in quotes.
        val descStr = ("$xprt_key${key.description(strings)}".getLabelify() + "'${key.name}'")
        // The key text is added to the row description only in debug GUI mode, after any non-blank
        // description and separated by "; ".
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            description = description?.takeIf { !it.isBlank() }?.let { "$it; $descStr" } ?: descStr
        }
        // Returns null when the row has no record_key column.
        return getCell("record_key")?.text(key.name)?.description(descStr)
    }

    /**
     * Export output has no separator rows, so callers must handle null.
     */
    private fun Report2.addSepRow(): ReportRow? = if (isDataExportMode) null else addSeparatorRow()

    /**
     * Adds " (id)" when alwaysAdd is set, or in GUI mode when this currency differs from the
     * target; for example, a security shown against a target currency gets its ticker in
     * parentheses.
     */
    private fun CurrencyType.getCurrencySuffix(targetCurr: CurrencyType?, alwaysAdd: Boolean): String =
        if (alwaysAdd || ((!isDataExportMode) && (this != targetCurr)))
            " (${getCurrencyIDStr()})"
        else
            ""

    private fun CurrencyType.getCurrencyIDStr(): String {
        val sec = if (this.getCurrencyType() == CurrencyType.Type.SECURITY) this else null
        // Securities prefer a non-blank ticker, then any currency falls back to a non-blank id
        // string, and finally "?".
        return (sec?.tickerSymbol?.takeIf { !it.isBlank() }) ?: (this.idString.takeIf { !it.isBlank() }) ?: "?"
    }

    private fun CurrencyType.formatValue(value: Long, fancy: Boolean): String =
        if (isDataExportMode) format(value, dec) else (if (fancy) formatFancy(value, dec) else formatSemiFancy(value, dec))

    private fun DateRange.formatRangeStr(): String =
        "${formatDate(startDateInt)} - ${formatDate(endDateInt)}"

    private fun formatDate(date: Int): String = _dateFormat.format(date)

    private fun txnMemo(txn: Txn, blankIfSameAs: String? = null): String {
        val lineMemo = GraphReportUtil.getTxnMemo(txn) ?: ""
        val memo = if (lineMemo != blankIfSameAs) lineMemo else ""
        val parentMemo = txn.getParentTxn().memo
        // For split lines, the parent memo is added in brackets when it is non-blank and differs
        // from the line memo, from blankIfSameAs and from the description; line "fuel" with parent
        // "trip" gives "fuel [trip]", and a blank line memo gives "[trip]".
        return if (txn is SplitTxn && !StringUtils.isBlank(parentMemo) && lineMemo != parentMemo && parentMemo != blankIfSameAs && parentMemo != GraphReportUtil.getTxnDescription(txn)) {
            if (StringUtils.isBlank(memo)) "[$parentMemo]" else ("$memo [$parentMemo]")
        } else memo
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------

    private fun ReportRow.setOtherDateCells(txnDate: Int, taxDate: Int) {
        // In the GUI, the tax and transaction date cells stay blank when the two dates are equal.
        val showBoth = isDataExportMode || (taxDate != txnDate)
        getCell("tax_date")?.text(if (showBoth) _dateFormat.format(taxDate) else "")
        getCell("txn_date")?.text(if (showBoth) _dateFormat.format(txnDate) else "")
    }

    /**
     * Does nothing in export mode or when no cells are given.
     */
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean = false, cell1: ReportCell?, cell2: ReportCell? = null, cell3: ReportCell? = null) {
        if (isDataExportMode)
            return
        if (cell1 == null && cell2 == null && cell3 == null)
            return
        // add descriptions based on 'yes' data
        val descA: String? = cell1?.description
        // The description collects cell1's existing text, then net-worth "no", inactive and hidden
        // notes, joined by "; ".
        val descB: String? = if (usuallyExcludeNW) (strings.net_worth.getLabelify() + strings.no) else null
        val descC: String? = if (isInactive) strings.account_is_inactive else null
        val descD: String? = if (isHidden) strings.hide else null
        val combined = listOfNotNull(descA, descB, descC, descD).let { if (it.isEmpty()) null else it.joinToString("; ")}

        // prioritize colors based on if it's usually not net worth or not
        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }

        // All three cells get the same combined text, which starts from cell1's description, so
        // cell2 and cell3 lose their own.
        combined?.let {
            cell1?.description(it)
            cell2?.description(it)
            cell3?.description(it)
        }
    }

    /**
     * Transaction-date revaluation values totals at the today field, which starts at -1 until
     * assigned; any other option uses the report end date.
     */
    private fun fxDateForTotal(reportEndDate: Int, currencyRevaluationOption: CurrencyRevaluationOption): Int {
        return when (currencyRevaluationOption) {
            CurrencyRevaluationOption.revalue_fx_using_report_date -> reportEndDate
            CurrencyRevaluationOption.revalue_fx_using_txn_date -> today
            else -> reportEndDate
        }
    }

    /**
     * Totals are skipped only in export mode while WRITE_DATA_EXPORT_TOTALS is false.
     */
    private fun shouldSkipTotalsWhenDataExport(): Boolean = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
    /**
     * The GUI indents the name by three spaces plus the account's own indented form, while export
     * shows the bare name.
     */
    private fun addRealizedGainsSectionAcctLabel(acct: Account): String = if (isDataExportMode) acct.accountName else "   ${acct.indentedName}"
    /**
     * Adds an italic, negative-colored warning row with no account, record key W and the
     * upper-cased warning label as its section.
     */
    private fun addRealizedGainsSectionWarn(rpt: Report2, text: String): ReportRow {
        val row = rpt.addRow()
        row.getCell("category")?.text(text)?.styleItalic()?.colorNegative()
        row.addReportRowTail(RecordKey.W, null, null, strings, null, sectionLabel = strings.warning.uppercase(Locale.getDefault()))
        return row
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------

    private class HoldResult(val value: Long, val valueTarget: Long)

    /**
     * Accumulates one income or expense account's totals, with the net amount alongside separate
     * income and expense parts and matching transaction lists.
     */
    private class IEAccountData(
        val catAcct: Account,
        val isTransfer: Boolean = false,
        val currencyRevaluationOption: CurrencyRevaluationOption
    ) {
        // securities are valued in the currency of their parent account
        val currency: CurrencyType =
            if (catAcct.accountType != AccountType.SECURITY) catAcct.currencyType else catAcct.parentAccount!!.currencyType
        var amount: Long = 0
        var incomeAmount: Long = 0
        var expenseAmount: Long = 0
        var amountTxnFX: Long? = null
        var incomeAmountTxnFX: Long? = null
        var expenseAmountTxnFX: Long? = null
        /**
         * These transaction lists start empty and are filled alongside the amount fields.
         */
        val txns = ArrayList<Txn>()
        val incomeTxns = ArrayList<Txn>()
        val expenseTxns = ArrayList<Txn>()

        init {
            // The transaction-date FX totals are non-null only under this option, so a null value
            // means those totals are not being tracked.
            if (currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date) {
                amountTxnFX = 0L
                incomeAmountTxnFX = 0L
                expenseAmountTxnFX = 0L
            }
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------

    companion object {
        /**
         * JvmField exposes the flag as a plain static field; while it is true, totals are written
         * in data export.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------
}
