/*
 * Writes two kinds of lot-details rows for one security account: short-position rows and sale-fee
 * rows. Each writer converts its amounts from the investment account's currency into the report
 * currency at a date chosen by getCurrencyConversionDate. It adds them to the caller's Totalizer
 * before checking the show flag, so hidden rows still count toward totals. Both writers read
 * useTaxDate and targetCurrency, and the fee writer also reads showStLt; these must be set before
 * either writer runs. setDateCells and markExcludedRow fill cells shared by both row kinds.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn

class SecurityLotDetailsReport : ReportGenerator() {
    // The variables to hold whether to date sales by the tax date (or the transaction date) and whether to show
    //  short-term and long-term sales separately.
    private var useTaxDate = false

    /**
     * When true, sale-fee rows also put the fee's negative into the long-term, short-term or
     * unknown-term gain columns.
     */
    private var showStLt = false

    private val fields: InvestFields

    /**
     * Both row writers dereference this with !!, so it must be non-null before they are called or
     * a NullPointerException is thrown.
     */
    private var targetCurrency: CurrencyType? = null

    private fun writeShortSaleRow(
        report: Report2,
        secAcct: Account,
        secCurr: CurrencyType,
        investCurr: CurrencyType,
        rowSumTotalizer: Totalizer,
        shortPos: CostCalculation.Position,
        asOfDate: Int,
        generalNWFilter: AcctFilter,
        showRow: Boolean,
    ): Long {
        // The negated shares of the short position are restated for splits between the position
        // date and asOfDate. This value is returned whether or not a row is written.
        val shortSharesAdjusted = secCurr.adjustValueForSplitsInt(shortPos.date, -shortPos.sharesAdded, asOfDate)
        // Basis is the negated cost basis plus the fee, e.g. costBasis -1000 and fee 10 give 1010.
        val basisAcct = -shortPos.costBasis + shortPos.fee
        // Proceeds come from the parent amount of the position's split; with no split the proceeds
        // are 0 and the gain is just the negated basis.
        val proceedsAcct: Long = shortPos.txn?.parentAmount ?: 0L
        val gainAcct = proceedsAcct - basisAcct
        val targetCurr = targetCurrency!!
        // Account-currency columns are skipped when they would repeat the report-currency columns,
        // but data-export mode still fills them.
        val localIsTarget = investCurr == targetCurr && !isDataExportMode
        val convDate = getCurrencyConversionDate(asOfDate, shortPos.date)
        val proceedsRpt = CurrencyUtil.convertValue(proceedsAcct, investCurr, targetCurr, convDate)
        val basisRpt = CurrencyUtil.convertValue(basisAcct, investCurr, targetCurr, convDate)
        // The report gain is taken from the two converted amounts, both converted at the same
        // convDate.
        val gainRpt = proceedsRpt - basisRpt

        // Totals are updated before the showRow check so that hidden rows still add to sums; a
        // null term leaves the amount unclassified.
        rowSumTotalizer.addRealized(proceedsAcct, basisAcct, proceedsRpt, basisRpt, null)

        if (!showRow)
            return shortSharesAdjusted

        val row = report.addRow().apply {
            if (!isDataExportMode) setDefaultStyle(CellStyle.Style.ITALIC)
        }

        val transaction: SplitTxn? = shortPos.txn
        // The action label comes from the transaction type, and falls back to the error string
        // when there is no split or no resource text.
        val saleAction = if (transaction == null) strings.error else {
            // setFieldStatus loads this transaction into the shared fields object, and it must run
            // before txnType is read from it.
            fields.setFieldStatus(transaction.parentTxn as Txn)
            res.getString(fields.txnType, true) ?: strings.error
        }
        row.getCell("account_action")?.text(saleAction)?.alignRight()
        row.getCell("action")?.text(saleAction)
        row.getCell("lot_status")?.text(strings.short_positions)
        row.getCell("lt_st_classification")?.text(strings.unknown)
        row.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
        row.getCell("security")?.text(secCurr.name)?.reference(secAcct)
        row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
        row.getCell("basis_type")?.text(getBasisType(secAcct))
        row.getCell("lot_count")?.text("0")

        // With no split, the position date serves as both the transaction and the tax date.
        setDateCells(row, shortPos.date, transaction?.taxDateInt ?: shortPos.date)

        row.getCell("shares_allocated")?.text(formatValue(secCurr, 0L, false, isDataExportMode))
        row.getCell("shares_sold")?.text(formatValue(secCurr, shortSharesAdjusted, false, isDataExportMode))

        if (!localIsTarget) {
            row.getCell("gross_sale_proceeds_acct")?.text(formatValue(investCurr, proceedsAcct, true, isDataExportMode))
            row.getCell("allocated_cost_basis_acct")?.text(formatValue(investCurr, basisAcct, true, isDataExportMode))
            row.getCell("realized_gain_acct")?.text(formatValue(investCurr, gainAcct, true, isDataExportMode))
            row.getCell("realized_gain_et_acct")?.text(formatValue(investCurr, gainAcct, true, isDataExportMode))
            row.getCell("account_currency")?.text(getCurrencyIDStr(investCurr))?.reference(investCurr)
        }
        row.getCell("gross_sale_proceeds_rpt")?.text(formatValue(targetCurr, proceedsRpt, true, isDataExportMode))
        row.getCell("allocated_cost_basis_rpt")?.text(formatValue(targetCurr, basisRpt, true, isDataExportMode))
        row.getCell("realized_gain_rpt")?.text(formatValue(targetCurr, gainRpt, true, isDataExportMode))
        row.getCell("realized_gain_et_rpt")?.text(formatValue(targetCurr, gainRpt, true, isDataExportMode))
        row.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurr))?.reference(targetCurr)
        row.setDefaultReference(shortPos.txn)
        addReportRowTail(row, RecordKey.LOTSHS, secAcct, generalNWFilter)

        return shortSharesAdjusted
    }

    private fun setDateCells(
        row: ReportRow,
        txnDate: Int,
        taxDate: Int,
        description: String? = null,
    ) {
        // The main date column follows useTaxDate. The separate tax and transaction date columns
        // stay blank unless the two dates differ or the report is in export mode.
        row.getCell("date")?.text(_dateFormat.format(if (useTaxDate) taxDate else txnDate))?.description(description)
        val showBoth = isDataExportMode || taxDate != txnDate
        row.getCell("tax_date")?.text(if (showBoth) _dateFormat.format(taxDate) else "")
        row.getCell("txn_date")?.text(if (showBoth) _dateFormat.format(txnDate) else "")
    }
    private val COST_BASIS_ERROR_FLAG: String
    private fun markExcludedRow(row: ReportRow) {
        val reasons = arrayOf(strings.cost_basis_invalid, strings.note_information_only)
        // Export mode joins the two reasons with "|", which keeps them in one field; the on-screen
        // text uses "; ".
        row.getCell("error_reason")?.text(reasons.joinToString(if (isDataExportMode) "|" else "; "))?.colorNegative()
        row.getCell("error_flag")?.text(COST_BASIS_ERROR_FLAG)?.colorNegative()
    }

    private fun writeSaleFeeRow(
        report: Report2,
        secAcct: Account,
        secCurr: CurrencyType,
        investCurr: CurrencyType,
        gainResult: CapitalGainResult,
        sellPos: CostCalculation.Position,
        asOfDate: Int,
        rowSumTotalizer: Totalizer,
        generalNWFilter: AcctFilter,
        lotCount: Int,
        showThisFee: Boolean,
        isSellZeroSale: Boolean = false,
    ) {
        val feeAcct = sellPos.fee
        val saleDate = sellPos.date
        // One over-matched buy lot among the allocations makes the whole sale's values invalid.
        val isValidValue = !sellPos.buyAllocations.any { it.allocatedPosition.isLotOverMatched }
        // the term is unknown when a buy lot is over-matched, nothing was allocated or the gain is invalid
        val isLongTerm = if (!isValidValue || sellPos.buyAllocations.isEmpty() || !gainResult.isValid) {
            null
        } else {
            // A sale counts as long-term only when no short-term shares were sold. For example,
            // totSaleSharesShort 0 gives true, and 5 gives false.
            gainResult.totSaleSharesShort == 0L
        }
        val targetCurr = targetCurrency!!
        val localIsTarget = investCurr == targetCurr && !isDataExportMode
        // Fees are converted at the sale date's conversion date, not the buy dates.
        val convDate = getCurrencyConversionDate(asOfDate, saleDate)
        val feeRpt = CurrencyUtil.convertValue(feeAcct, investCurr, targetCurr, convDate)

        // The fee is recorded as basis with zero proceeds, which lowers the realized gain in the
        // matching term bucket, or in none when isLongTerm is null.
        rowSumTotalizer.addRealized(0, feeAcct, 0, feeRpt, isLongTerm)

        if (!showThisFee)
            return

        val row = report.addRow().apply {
            if (!isDataExportMode) setDefaultStyle(CellStyle.Style.ITALIC)
        }

        row.getCell("account_action")?.text(strings.sale_fee)?.alignRight()
        row.getCell("action")?.text(strings.sale_fee)
        row.getCell("lot_status")?.text(strings.sale_fees)
        row.getCell("lt_st_classification")?.text(
            when {
                isLongTerm == null ->
                    strings.unknown

                isLongTerm ->
                    strings.sell_long_term
                else ->
                    strings.sell_short_term
            },
        )
        row.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
        row.getCell("security")?.text(secCurr.name)?.reference(secAcct)
        row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
        row.getCell("basis_type")?.text(getBasisType(secAcct))
        row.getCell("lot_count")?.text(lotCount.toString())
        setDateCells(row, saleDate, sellPos.txn?.taxDateInt ?: saleDate)
        if (!localIsTarget) {
            row.getCell("allocated_cost_basis_acct")?.text(formatValue(investCurr, feeAcct, true, isDataExportMode))
        }
        row.getCell("allocated_cost_basis_rpt")?.text(formatValue(targetCurr, feeRpt, true, isDataExportMode))
        if (!localIsTarget) {
            // The gain shown is the fee negated. For example, a fee of 500 shows a gain of -500.
            row.getCell("realized_gain_acct")?.text(formatValue(investCurr, -feeAcct, true, isDataExportMode))
        }
        row.getCell("realized_gain_rpt")?.text(formatValue(targetCurr, -feeRpt, true, isDataExportMode))
        // A zero-share sale never gets the excluded-row marking, even when its allocations are
        // empty or its gain is invalid.
        if (!isSellZeroSale && (!isValidValue || sellPos.buyAllocations.isEmpty() || !gainResult.isValid)) {
            markExcludedRow(row)
        }
        // A fee of unknown term goes to the et gain columns. Otherwise it goes to the long-term or
        // short-term columns, but only when showStLt is on.
        if (showStLt && isLongTerm == null) {
            if (!localIsTarget) {
                row.getCell("realized_gain_et_acct")?.text(formatValue(investCurr, -feeAcct, true, isDataExportMode))
            }
            row.getCell("realized_gain_et_rpt")?.text(formatValue(targetCurr, -feeRpt, true, isDataExportMode))
        } else if (showStLt) {
            // isLongTerm is non-null here because the null case was handled by the branch above.
            if (isLongTerm!!) {
                if (!localIsTarget) {
                    row.getCell("realized_gain_lt_acct")?.text(formatValue(investCurr, -feeAcct, true, isDataExportMode))
                }
                row.getCell("realized_gain_lt_rpt")?.text(formatValue(targetCurr, -feeRpt, true, isDataExportMode))
            } else {
                if (!localIsTarget) {
                    row.getCell("realized_gain_st_acct")?.text(formatValue(investCurr, -feeAcct, true, isDataExportMode))
                }
                row.getCell("realized_gain_st_rpt")?.text(formatValue(targetCurr, -feeRpt, true, isDataExportMode))
            }
        }
        if (!localIsTarget) {
            row.getCell("account_currency")?.text(getCurrencyIDStr(investCurr))?.reference(investCurr)
        }
        row.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurr))?.reference(targetCurr)
        row.setDefaultReference(sellPos.txn)
        // Fee rows end with the LOTFS record key, while short-position rows use LOTSHS.
        addReportRowTail(row, RecordKey.LOTFS, secAcct, generalNWFilter)
    }
}
