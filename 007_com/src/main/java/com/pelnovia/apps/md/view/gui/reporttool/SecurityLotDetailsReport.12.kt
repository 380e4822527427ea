/*
 * Supplies helpers for a report of security lots: filling the trailing account and record-key
 * cells of a row, colouring and describing cells by net-worth and active status, building currency
 * suffixes, sorting lots into sold, partly sold and open, filtering sales by the lots they draw
 * on, and spotting sales with no lot behind them. A position's lot status comes from
 * statusPriority, which feeMatchesLotFilter and statusPriorityKey both use. Data export mode turns
 * off cell colouring, separator rows, debug descriptions and, unless forced, currency suffixes.
 * The key lambdas at the end return Comparable values taken from positions, allocations and split
 * transactions.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.util.AppDebug
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.MDStrings
import kotlin.jvm.JvmField

class SecurityLotDetailsReport : ReportGenerator() {

    /**
     * toString returns only stringValue, so anything that renders a choice through toString shows
     * its label and not the data class form.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return stringValue
        }
    }

    /**
     * Nothing checks that defaultIndex lies within values.
     */
    private data class ListChoices<T> (
        val values: List<T>,
        val defaultIndex: Int,
    )

    companion object {
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    private enum class AcctScope {
        ALL,
        BY_INVEST_ACCT,
        BY_SEC_ACCT,
        BY_SECURITY
    }

    /**
     * The second search starts just past the first match, so matches never overlap; for example
     * replaceSecond("a-b-c", "-", "+") gives "a-b+c". With fewer than two matches the input comes
     * back unchanged.
     */
    private fun replaceSecond(str: String, oldValue: String, newValue: String): String {
        var idx = str.indexOf(oldValue)
        if (idx == -1) return str
        idx = str.indexOf(oldValue, idx + oldValue.length)
        if (idx == -1) return str
        return str.substring(0, idx) + newValue + str.substring(idx + oldValue.length)
    }

    /**
     * Each column is looked up by its enum name, and ids the report has no column for are skipped.
     */
    private inline fun Report2.forEachColumn(columns: List<ColumnID>, action: (ReportColumn) -> Unit) {
        columns.forEach { ct ->
            getColumn(ct.name)?.let { col -> action(col) }
        }
    }

    /**
     * Does nothing in data export mode or when all three cells are null. Net-worth exclusion wins
     * over the inactive and hidden colouring, so those cells get only the negative colour.
     */
    private fun addStatusColorAndDescriptionToCells(
            usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean = false, cell1: ReportCell?, cell2: ReportCell? = null, cell3: ReportCell? = null,
    ) {
        if (isDataExportMode()) return
        if (cell1 == null && cell2 == null && cell3 == null) return

        // Only cell1's existing description is carried forward, and the joined text replaces the
        // descriptions of cell2 and cell3. For example, an inactive account with no prior
        // description gives just account_is_inactive, and the cells are coloured inactive.
        val description = listOfNotNull(cell1?.getDescription(),
                if (usuallyExcludeNW) strings.net_worth.labelify + strings.no else null,
                if (isInactive) strings.account_is_inactive else null,
                if (isHidden) strings.hide else null,
        ).let { if (it.isEmpty()) null else it.joinToString("; ")  }

        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            val shouldColorInactive = isInactive || isHidden
            cell1?.colorInactive(shouldColorInactive)
            cell2?.colorInactive(shouldColorInactive)
            cell3?.colorInactive(shouldColorInactive)
        }
        description?.let {
            cell1?.description(it)
            cell2?.description(it)
            cell3?.description(it)
        }
    }

    /**
     * Both acct and generalNWFilter are needed to derive values; otherwise only the given labels
     * are written and the status cells are blanked. Explicit labels override derived ones in
     * either branch, and every path ends by adding the record key.
     */
    private fun ReportRow.addReportRowTail(recordKey: RecordKey, acct: Account?, generalNWFilter: AcctFilter?, fullAcctPathLabel: String? = null, baseAcctLabel: String? = null, acctTypeLabel: String? = null) {
        if (acct != null && generalNWFilter != null) {
            // Depth 1 is taken as the base account; it may be null, and then the cell gets no
            // reference.
            val baseAcct = acct.getParentAtDepth(1)
            getCell("full_account_path")?.text(fullAcctPathLabel ?: acct.fullAccountName)
            getCell("base_account")?.text(baseAcctLabel ?: baseAcct?.accountName)?.reference(baseAcct)
            getCell("account_type")?.text(acctTypeLabel ?: acct.accountType.toString())
            getCell("status_active")?.text(if (acct.accountOrParentIsInactive) strings.account_is_inactive else "")
            // The no flag marks an account that could count toward net worth but that the general
            // filter excludes.
            getCell("incl_networth")?.text(if (acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else "")
        } else {
            getCell("full_account_path")?.text(fullAcctPathLabel)
            getCell("base_account")?.text(baseAcctLabel)
            getCell("account_type")?.text(acctTypeLabel)
            getCell("status_active")?.text("")
            getCell("incl_networth")?.text("")
        }
        addRecordKey(recordKey)
    }

    /**
     * Returns the record_key cell, or null when the report has no such column.
     */
    private fun ReportRow.addRecordKey(key: RecordKey): ReportCell? {
        val descStr = (strings.xprt_key.labelify + key.description(strings)).labelify + "'${key.name}'"

        if (!isDataExportMode() && AppDebug.DEBUG.isEnabled) {
            // In debug mode outside export, the key text is appended after "; " to a non-blank row
            // description; otherwise it replaces the description.
            this.description = this.description?.takeIf { it.isNotBlank() }?.let { "$it; $descStr" } ?: descStr
        }
        return getCell("record_key")?.text(key.name)?.description(descStr)
    }

    private fun Report2.addSepRow(): ReportRow? {
        // Separator rows are left out of exports, and callers get null then.
        return if (!isDataExportMode()) addSeparatorRow() else null
    }

    private fun Account.getBasisType() = if (usesAverageCost) strings.avg_cost else strings.lot_match

    /**
     * With alwaysAdd set, both the export check and the same-currency check are skipped. For
     * example, differing currencies with lineBreak true give a newline followed by the currency id
     * in parentheses.
     */
    private fun getCurrencySuffix(thisCurr: CurrencyType, targetCurr: CurrencyType, alwaysAdd: Boolean, lineBreak: Boolean = false): String {
        if (!alwaysAdd) {
            if (isDataExportMode()) return ""
            if (thisCurr == targetCurr) return ""
        }
        return (if (lineBreak) "\n" else " ") + "(${thisCurr.getCurrencyIDStr()})"
    }

    /**
     * With constant currency on, every conversion uses the fixed end date instead of the
     * transaction's own date.
     */
    private fun getCurrencyConversionDate(fixedEndDateInt: Int, actualDateInt: Int) = if (useConstantCurrency) fixedEndDateInt else actualDateInt

    /**
     * Totals are skipped only in data export mode with WRITE_DATA_EXPORT_TOTALS turned off.
     */
    private fun shouldSkipTotalsWhenDataExport() = isDataExportMode() && !WRITE_DATA_EXPORT_TOTALS

    private enum class ColumnID {
        account_action, account, security, ticker, basis_type, action, error_flag,
        date, tax_date, txn_date, lot_status, lot_count, lt_st_classification, shares_purchased, shares_sold, shares_allocated, shares_open,
        split_factor, buy_price, cost_basis_per_share, sale_price,
        account_currency, original_cost_basis_acct, gross_sale_proceeds_acct, allocated_cost_basis_acct,
        realized_gain_acct, realized_gain_st_acct, realized_gain_lt_acct, realized_gain_et_acct,
        open_value_acct, open_cost_basis_acct, open_gain_acct, open_gain_st_acct, open_gain_lt_acct, open_gain_et_acct,
        rpt_currency, original_cost_basis_rpt, gross_sale_proceeds_rpt, allocated_cost_basis_rpt,
        realized_gain_rpt, realized_gain_st_rpt, realized_gain_lt_rpt, realized_gain_et_rpt,
        open_value_rpt, open_cost_basis_rpt, open_gain_rpt, open_gain_st_rpt, open_gain_lt_rpt, open_gain_et_rpt,
        error_reason, full_account_path, base_account, account_type, status_active, incl_networth, record_key
    }

    /**
     * Each key resolves its description lazily against the MDStrings passed in. The MAC_ set
     * mirrors the other set, except that the currency keys use the own-currency message.
     */
    private enum class RecordKey(private val desc: (MDStrings) -> String) {
        monure_0101a({ it.xprt_missing_acct }),
        monure_0201b({ it.xprt_missing_buy }),
        monure_0201c({ it.xprt_missing_sell }),
        monure_0202a({ it.xprt_missing_sell }),
        monure_0201d({ it.xprt_missing_acct }),
        monure_0201e({ it.xprt_null_pos }),
        monure_0201f({ it.xprt_no_sales }),
        monure_0202b({ it.xprt_missing_buy }),
        monure_0301a({ it.xprt_null_pos }),
        monure_0401a({ it.xprt_missing_acct }),
        monure_0901a({ it.xprt_missing_acct }),
        monure_1001a({ it.xprt_missing_acct }),
        monure_1001b({ it.xprt_missing_currency }),
        monure_1001c({ it.xprt_missing_acct }),
        monure_1001d({ it.xprt_missing_currency }),
        monure_1001e({ it.xprt_missing_acct }),
        monure_1001f({ it.xprt_missing_currency }),
        monure_1101a({ it.xprt_missing_acct }),
        monure_1101b({ it.xprt_missing_currency }),
        monure_1101c({ it.xprt_missing_acct }),
        monure_1101d({ it.xprt_missing_currency }),
        monure_1101e({ it.xprt_missing_acct }),
        monure_1101f({ it.xprt_missing_currency }),
        MAC_0101a({ it.xprt_missing_acct }),
        MAC_0201b({ it.xprt_missing_buy }),
        MAC_0201c({ it.xprt_missing_sell }),
        MAC_0202a({ it.xprt_missing_sell }),
        MAC_0201d({ it.xprt_missing_acct }),
        MAC_0201e({ it.xprt_null_pos }),
        MAC_0201f({ it.xprt_no_sales }),
        MAC_0202b({ it.xprt_missing_buy }),
        MAC_0301a({ it.xprt_null_pos }),
        MAC_0401a({ it.xprt_missing_acct }),
        MAC_0901a({ it.xprt_missing_acct }),
        MAC_1001a({ it.xprt_missing_acct }),
        MAC_1001b({ it.xprt_missing_own_currency }),
        MAC_1001c({ it.xprt_missing_acct }),
        MAC_1001d({ it.xprt_missing_own_currency }),
        MAC_1001e({ it.xprt_missing_acct }),
        MAC_1001f({ it.xprt_missing_own_currency }),
        MAC_1101a({ it.xprt_missing_acct }),
        MAC_1101b({ it.xprt_missing_own_currency }),
        MAC_1101c({ it.xprt_missing_acct }),
        MAC_1101d({ it.xprt_missing_own_currency }),
        MAC_1101e({ it.xprt_missing_acct }),
        MAC_1101f({ it.xprt_missing_own_currency }),
        ;

        fun description(strings: MDStrings): String = desc(strings)

        /**
         * Classification is by name prefix, so renaming a constant changes its result.
         */
        val isMACKey: Boolean
            get() = this.name.startsWith("MAC_")
    }

    // 0 = fully sold, 1 = partially sold, 2 = still fully open
    private fun statusPriority(p: CostCalculation.Position): Int {
        // Sold shares are shares added minus the unallotted ones. Example: 100 added and 40 open
        // gives 60 sold, so 1; 0 open gives 0; 100 open gives 2. Because the open check runs
        // first, a position with nothing open counts as fully sold even if none was added.
        val openRaw = p.unallottedSharesAdded
        val soldRaw = p.sharesAdded - openRaw
        return when {
            openRaw <= 0L -> 0
            soldRaw <= 0L -> 2
            else -> 1
        }
    }

    /**
     * A sale with no buy allocations appears only when errors are shown. Otherwise it passes if
     * any lot it draws on is over-matched while errors are shown, or falls in a status bucket that
     * is enabled.
     */
    private fun feeMatchesLotFilter(
        showErrors: Boolean,
        showFullySoldLots: Boolean,
        showPartiallySoldLots: Boolean,
        showOpenLots: Boolean,
        sellPos: CostCalculation.Position,
    ): Boolean {
        if (sellPos.buyAllocations.isEmpty()) {
            return showErrors
        }
        return sellPos.buyAllocations.any { alloc ->
            val lotPos = alloc.allocatedPosition
            // When errors are hidden, an over-matched lot falls through to the ordinary status
            // check.
            if (lotPos.isLotOverMatched && showErrors) return@any true
            when (statusPriority(lotPos)) {
                0 -> showFullySoldLots
                1 -> showPartiallySoldLots
                else -> showOpenLots
            }
        }
    }

    /**
     * True only when the result has a transaction other than the dummy unrealized sale, that
     * transaction is in invalidSales but not in attributedSales, its parent is not a short, and
     * the cost calculation has a position for it dated on or before asOfDate. Any missing piece
     * yields false.
     */
    private fun isOrphanSale(
        dummyUnrealizedSaleTxn: SplitTxn?,
        invalidSales: Set<SplitTxn>,
        attributedSales: Set<SplitTxn>,
        costCalculationWithUnrealized: CostCalculation,
        asOfDate: Int,
        gr: CapitalGainResult,
    ) = gr.txn?.takeIf {
        // The dummy transaction is rejected before the set checks, so it can never count as an
        // orphan.
        if (it == dummyUnrealizedSaleTxn) return@takeIf false
        (it in invalidSales) && (it !in attributedSales) && it.parentTxn.investTxnType != InvestTxnType.SHORT
    }?.let { tx ->
        costCalculationWithUnrealized.positions.firstOrNull { it.txn == tx }?.let { sellPos ->
            sellPos.date <= asOfDate
        }
    } ?: false

    private val statusPriorityKey: (CostCalculation.Position) -> Comparable<*> = { statusPriority(it) }
    private val txnOrTaxDateKey: (CostCalculation.Position) -> Comparable<*> = { it.txnOrTaxDate }
    private val dateKey: (CostCalculation.Position) -> Comparable<*> = { it.date }
    private val allocTxnOrTaxDateKey: (CostCalculation.Allocation) -> Comparable<*> = { it.allocatedPosition.txnOrTaxDate }
    private val allocDateKey: (CostCalculation.Allocation) -> Comparable<*> = { it.allocatedPosition.date }
    /**
     * A fixed fallback string keeps allocations without a transaction sortable.
     */
    private val allocTxnUuidKey: (CostCalculation.Allocation) -> Comparable<*> = { it.allocatedPosition.txn?.uuid ?: "" }
    /**
     * Matches by identity, unlike the equality lookup in isOrphanSale, and returns -1 when no
     * position holds t.
     */
    private fun positionIndexOf(costCalculation: CostCalculation, t: SplitTxn) = costCalculation.positions.indexOfFirst { it.txn === t }
    private val taxDateIntKey: (SplitTxn) -> Comparable<*> = { it.taxDateInt }
    /**
     * Simply applies the supplied key function to t.
     */
    private fun ccIndexKey(ccIndex: (SplitTxn) -> Comparable<*>, t: SplitTxn): Comparable<*> = ccIndex(t)
    private val positionDateKey: (Pair<CostCalculation.Position, Boolean>) -> Comparable<*> = { it.first.date }
    /**
     * Negating the flag makes pairs flagged true sort before false ones in ascending order.
     */
    private val negatedSecondKey: (Pair<CostCalculation.Position, Boolean>) -> Comparable<*> = { !it.second }
}
