/*
 * Builds the rows of a cost basis report. There are three kinds: a transaction row (or a "zero"
 * row), a lot-drift adjustment row and a lot-allocation row for a buy lot matched against a sale.
 * Each builder adds a row to the Report2 and fills the account, security, ticker and basis type
 * cells, then dates, shares, and basis in both the investment account currency and the report
 * currency. It then fills the export cells and a record key, and applies styling only when not in
 * data export mode. The class fields are shared by all three builders, and the two lateinit fields
 * must be assigned before the branches that read them run.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn

class CostBasisReport : ReportGenerator() {
    /**
     * When true, the total_acct_curr and total_rpt_curr cells of transaction rows are left blank,
     * even though basis cells are still filled.
     */
    private var useTaxDate: kotlin.Boolean = false
    /**
     * Reused for every split transaction: setFieldStatus is called with the parent transaction
     * right before txnType is read, so the value left by an earlier call never leaks into a row.
     */
    private lateinit var fields: InvestFields
    /**
     * Columns that get a SUBTOTAL line on the first lot row of a sale, and only outside export
     * mode.
     */
    private lateinit var underlineSpanCBR: List<ColumnType>

    /**
     * Adds one transaction row, or a "zero" row that keeps the identifying and amount cells but
     * skips the action, date and shares cells; the defaulted flags select the invalid-basis,
     * unmatched-sell and top-line variants.
     */
    private fun addTxnOrZeroRow(rpt: Report2,
                                buySellStr: kotlin.String?, isZeroRow: kotlin.Boolean, date: Int, shares: Long,
                                basisLocalAmt: Long, totalLocalAmt: Long, basisTargetAmt: Long,
                                totalTargetAmt: Long, txn: AbstractTxn?, secAcct: Account,
                                secCurr: CurrencyType, investAcctCurr: CurrencyType,
                                targetCurrency: CurrencyType, label: kotlin.String?,
                                errorStr: kotlin.String?, generalNWFilter: AcctFilter,
                                isCostBasisInvalid: kotlin.Boolean = false, isUnmatchedSellTxn: kotlin.Boolean = false,
                                sharesAdjusted: Long? = null, applyTopLine: kotlin.Boolean = false,
                                recordKey: RecordKey = RecordKey.SAR): ReportRow {
        // On screen, when the account currency equals the report currency, the local basis and
        // total cells are blanked so the same amount is not shown twice; export mode always fills
        // both. Example: USD account, USD report, screen gives an empty basis_acct_curr.
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        val row = rpt.addRow()
        // Only split transactions get a type label, resolved from their parent transaction through
        // the shared fields object.
        var txnTypeTip: kotlin.String? = if (txn is SplitTxn) {
            val st = txn as SplitTxn
            fields.setFieldStatus(st.getParentTxn() as Txn)
            res.getString(fields.txnType, true)
        } else {
            null
        }
        // Action text priority: an SARRA record always shows the adjustment string; otherwise the
        // transaction type wins, then label, then buySellStr. Example: a split with label "X"
        // shows its type as text and "X" as the description.
        val reportAdjustment = if (recordKey == RecordKey.SARRA)
            strings.report_adjustment
        else (if (txnTypeTip != null) txnTypeTip else if (label != null) label else buySellStr)
        val mainActionText: kotlin.String? = reportAdjustment
        // The label or buy/sell text becomes a tooltip only when the transaction type displaced it
        // from the main text, so nothing is shown twice.
        val lossyTip: kotlin.String? = if (txnTypeTip != null) (if (label != null) label else buySellStr) else null
        val colAcctAct = row.getCell("account_action")?.text(mainActionText)?.description(lossyTip)
        row.getCell("account")?.text(secAcct.getParentAccount()?.getAccountName())?.reference(secAcct.getParentAccount())
        row.getCell("security")?.text(secCurr.getName())?.reference(secAcct)
        row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
        row.getCell("basis_type")?.text(getBasisType(secAcct))?.reference(secAcct)

        var colShares: ReportCell? = null
        if (!isZeroRow) { // the rest does not apply for the "zero" rows
            row.getCell("action")?.text(mainActionText)?.description(lossyTip)
            // The tax date falls back to the row date when no transaction is given.
            setDateCells(row, date, txn?.getTaxDateInt() ?: date)
            // applyTopLine draws a subtotal line above this row across the date, shares,
            // shares_adjusted and both basis columns.
            if (applyTopLine && !isDataExportMode()) {
                arrayOf(ColumnType.date, ColumnType.tax_date, ColumnType.txn_date)
                    .forEach { row.getCell(it.name)?.totalSubtotal() }
            }
            colShares = row.getCell("shares")
                ?.text(formatValue(secCurr, shares, false))
                ?.also { if (applyTopLine && !isDataExportMode()) it.totalSubtotal() }
            // The adjusted share count is written only when given and different. Example: shares
            // 100 and adjusted 200 shows 200, while an adjusted 100 leaves the cell blank.
            row.getCell("shares_adjusted")?.apply {
                if (sharesAdjusted != null && sharesAdjusted != shares) text(formatValue(secCurr, sharesAdjusted, false))
                if (applyTopLine && !isDataExportMode()) totalSubtotal()
            }
        }

        var colBuySellAmtLocal: ReportCell? = null
        var colTotalLocal: ReportCell? = null
        var colBuySellAmtTarget: ReportCell? = null
        var colTotalTarget: ReportCell? = null

        // With an invalid basis no amounts are written. total_rpt_curr shows the invalid marker
        // only for an unmatched sell, and in export mode it writes a formatted zero instead so the
        // column stays numeric.
        if (isCostBasisInvalid) {
            row.getCell("basis_acct_curr")
                ?.text(null)
                ?.apply { if (applyTopLine && !isDataExportMode()) apply {totalSubtotal()} }
            row.getCell("total_acct_curr")?.text(null)
            row.getCell("acct_currency")?.text(investAcctCurr.getIdString())?.reference(investAcctCurr)
            row.getCell("basis_rpt_curr")
                ?.text(null)
                ?.apply { if (applyTopLine && !isDataExportMode()) apply { totalSubtotal() } }
            colTotalTarget = row.getCell("total_rpt_curr")
                ?.text(if (isUnmatchedSellTxn)
                    (if (isDataExportMode()) formatValue(targetCurrency, 0L, true) else strings.cost_basis_invalid) else null)
            row.getCell("rpt_currency")?.text(targetCurrency.getIdString())?.reference(targetCurrency)
        } else {
            colBuySellAmtLocal = row.getCell("basis_acct_curr")
                ?.text(if (localIsTarget) null else formatValue(investAcctCurr, basisLocalAmt, true))
                ?.also {
                    if (applyTopLine && !isDataExportMode()) {
                        it.totalSubtotal()
                    }
                }
            colTotalLocal = row.getCell("total_acct_curr")
                ?.text(if (localIsTarget || useTaxDate) null else formatValue(investAcctCurr, totalLocalAmt, true))
            row.getCell("acct_currency")?.text(investAcctCurr.getIdString())?.reference(investAcctCurr)
            colBuySellAmtTarget = row.getCell("basis_rpt_curr")
                ?.text(formatValue(targetCurrency, basisTargetAmt, true))
                ?.also {
                    if (applyTopLine && !isDataExportMode()) {
                        it.totalSubtotal()
                    }
                }
            colTotalTarget = row.getCell("total_rpt_curr")
                ?.text(if (useTaxDate) null else formatValue(targetCurrency, totalTargetAmt, true))
            row.getCell("rpt_currency")?.text(targetCurrency.getIdString())?.reference(targetCurrency)
        }
        // An unmatched sell overrides any errorStr in the export error column.
        populateExportCells(row, if (isUnmatchedSellTxn) strings.cost_basis_invalid else errorStr, secAcct, generalNWFilter)
        // The record key cell is kept out of totals.
        addRecordKey(row, recordKey)?.totalNone()
        //----------------------------------------------------------------
        // cosmetics
        //----------------------------------------------------------------
        if (!isDataExportMode()) {
            // Amounts are coloured by their sign. The report-currency total of an unmatched sell
            // is forced bold and negative, whatever totalTargetAmt holds.
            colAcctAct?.alignRight()
            colShares?.colorForAmount(shares)
            colBuySellAmtLocal?.stylePlain()?.colorForAmount(basisLocalAmt)
            colBuySellAmtTarget?.stylePlain()?.colorForAmount(basisTargetAmt)
            colTotalLocal?.colorForAmount(totalLocalAmt)
            if (isUnmatchedSellTxn) {
                colTotalTarget?.styleBold()?.colorNegative()
            } else {
                colTotalTarget?.colorForAmount(totalTargetAmt)
            }
        }
        // set the transaction itself as the default reference
        row.setDefaultReference(txn)
        return row
    }

    /**
     * Add an adjustment row carrying the given drift in shares and basis at the sale date.
     */
    private fun addLotDriftRow(rpt: Report2, secAcct: Account, secCurr: CurrencyType, investAcctCurr: CurrencyType,
        targetCurrency: CurrencyType, saleDate: Int, saleTaxDate: Int, driftShares: Long, driftBasisLocal: Long,
        driftBasisTarget: Long, generalNWFilter: AcctFilter): ReportRow {
        // Same blanking rule as transaction rows when the account currency is the report currency
        // on screen.
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        val row = rpt.addRow()
        row.getCell("account_action")?.text(strings.report_adjustment)?.alignRight()
        row.getCell("action")?.text(strings.report_adjustment)
        row.getCell("account")?.text(secAcct.getParentAccount()?.getAccountName())?.reference(secAcct.getParentAccount())
        row.getCell("security")?.text(secCurr.getName())?.reference(secAcct)
        row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
        row.getCell("basis_type")?.text(getBasisType(secAcct))?.reference(secAcct)
        setDateCells(row, saleDate, saleTaxDate)
        // Only non-zero drift values are written. Example: driftShares 0 and driftBasisTarget -500
        // fill only basis_rpt_curr, and the shares and local basis cells stay empty.
        val colShares = if (driftShares != 0L) row.getCell("shares")
            ?.text(formatValue(secCurr, driftShares, false)) else null
        // The local drift is also omitted whenever the local currency is the report currency on
        // screen.
        val colBasisLocal = if (driftBasisLocal != 0L && !localIsTarget) row.getCell("basis_acct_curr")
            ?.text(formatValue(investAcctCurr, driftBasisLocal, true)) else null
        row.getCell("acct_currency")?.text(investAcctCurr.getIdString())?.reference(investAcctCurr)
        val colBasisTarget = if (driftBasisTarget != 0L)
            row.getCell("basis_rpt_curr")?.text(formatValue(targetCurrency, driftBasisTarget, true)) else null
        row.getCell("rpt_currency")?.text(targetCurrency.getIdString())?.reference(targetCurrency)
        populateExportCells(row, null, secAcct, generalNWFilter)
        // SARLOTRA marks drift adjustments apart from SARLOT lot rows and SARRA adjustment rows.
        addRecordKey(row, RecordKey.SARLOTRA)?.totalNone()

        //----------------------------------------------------------------
        // cosmetics
        //----------------------------------------------------------------
        if (!isDataExportMode()) {
            // Italic sets adjustment and lot rows apart from the transaction rows they belong to.
            row.setDefaultStyle(CellStyle.Style.ITALIC)

            colShares?.colorForAmount(driftShares)
            colBasisLocal?.colorForAmount(driftBasisLocal)
            colBasisTarget?.colorForAmount(driftBasisTarget)
        }
        return row
    }

    /**
     * Add a row representing a buy lot matched against a sale.
     */
    private fun addLotAllocationRow(rpt: Report2, secAcct: Account,
        secCurr: CurrencyType, investAcctCurr: CurrencyType, targetCurrency: CurrencyType,
        buyDate: Int, sharesAllocated: Long, sharesAllocatedAdjusted: Long,
        costBasisAllocated:Long, buyTxn: AbstractTxn?, isOverMatched: Boolean, isFirstLotRow: Boolean,
        generalNWFilter: AcctFilter, asOfDate: Int): ReportRow {
        val localIsTarget = investAcctCurr == targetCurrency && !isDataExportMode()
        val row = rpt.addRow()
        // Same split-type lookup as in addTxnOrZeroRow, reusing the shared fields object.
        val txnTypeTip: kotlin.String? = if (buyTxn is SplitTxn) {
            val st = buyTxn as SplitTxn
            fields.setFieldStatus(st.getParentTxn() as Txn)
            res.getString(fields.txnType, true)
        } else {
            null
        }
        // A lot from a split shows as the lot label followed by the type in parentheses, and any
        // other lot shows the bare label.
        val mainText: kotlin.String = if (txnTypeTip != null) strings.lot_label + " (" + txnTypeTip + ")" else strings.lot_label
        row.getCell("account_action")?.text(mainText)?.alignRight()
        row.getCell("action")?.text(mainText)
        row.getCell("account")?.text(secAcct.getParentAccount()?.getAccountName())?.reference(secAcct.getParentAccount())
        row.getCell("security")?.text(secCurr.getName())?.reference(secAcct)
        row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
        row.getCell("basis_type")?.text(getBasisType(secAcct))?.reference(secAcct)
        setDateCells(row, buyDate, buyTxn?.getTaxDateInt() ?: buyDate)
        val colShares = row.getCell("shares")?.text(formatValue(secCurr, sharesAllocated, false))
        // shares_adjusted is filled only when it differs from the allocated shares.
        if (sharesAllocatedAdjusted != sharesAllocated)
            row.getCell("shares_adjusted")?.text(formatValue(secCurr, sharesAllocatedAdjusted, false))
        // The allocated basis is held in account currency and converted to report currency at
        // asOfDate, not at the buy date.
        val basisTargetAmt = CurrencyUtil.convertValue(costBasisAllocated, investAcctCurr, targetCurrency, asOfDate)
        val colBasisLocal = row.getCell("basis_acct_curr")
            ?.text(if (localIsTarget) null else formatValue(investAcctCurr, costBasisAllocated, true))
        row.getCell("acct_currency")?.text(investAcctCurr.getIdString())?.reference(investAcctCurr)
        val colBasisTarget = row.getCell("basis_rpt_curr")?.text(formatValue(targetCurrency, basisTargetAmt, true))
        row.getCell("rpt_currency")?.text(targetCurrency.getIdString())?.reference(targetCurrency)
        // An over-matched lot is flagged invalid in the export error column and shown as bold
        // negative basis below.
        populateExportCells(row, if (isOverMatched) strings.cost_basis_invalid else null, secAcct, generalNWFilter)
        addRecordKey(row, RecordKey.SARLOT)?.totalNone()

        //----------------------------------------------------------------
        // cosmetics
        //----------------------------------------------------------------
        if (!isDataExportMode()) {
            row.setDefaultStyle(CellStyle.Style.ITALIC)
            // The first lot under a sale draws a subtotal line across the configured columns,
            // separating the lots from the sale row above.
            if (isFirstLotRow) {
                underlineSpanCBR.forEach { row.getCell(it.name)?.total(CellStyle.Total.SUBTOTAL) }
            }

            colShares?.colorForAmount(sharesAllocated)
            if (isOverMatched) {
                colBasisLocal?.styleBold()?.colorNegative()
                colBasisTarget?.styleBold()?.colorNegative()
            } else {
                colBasisLocal?.colorForAmount(costBasisAllocated)
                colBasisTarget?.colorForAmount(basisTargetAmt)
            }
        }
        // set the transaction itself as the default reference
        row.setDefaultReference(buyTxn)
        return row
    }
}
