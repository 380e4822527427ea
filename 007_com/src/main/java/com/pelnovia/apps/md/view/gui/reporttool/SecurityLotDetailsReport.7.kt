/*
 * Turns security sales into rows of a lot details report and, for each one, adds realized totals
 * to a Totalizer. One writer handles a single lot allocation of a sale; the other handles a sale
 * matched to no lot. Both convert amounts from the investment currency into targetCurrency, add
 * them to the totalizer before deciding whether a row is shown, and then fill named cells. Both
 * writers reuse the shared fields object to read the transaction type, and both finish each row
 * with addReportRowTail. Both read targetCurrency with !!, so it must be set before either writer
 * is called.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn

/**
 * Cell filling, formatting, the currency conversion date and row tails all come from
 * ReportGenerator helpers that the writers call.
 */
class SecurityLotDetailsReport : ReportGenerator() {

    // adds the realized totals for one lot allocation of a sale and, if shown, writes its row
    private fun writeLotSaleRow(
        report: Report2,
        secAcct: Account,
        secCurr: CurrencyType,
        investCurr: CurrencyType,
        sellPos: CostCalculation.Position,
        alloc: CostCalculation.Allocation,
        lotCostBasis: Long,
        proceedsAcct: Long,
        soldRaw: Long,
        soldAdjusted: Long,
        isLongTerm: Boolean,
        saleDate: Int,
        asOfDate: Int,
        isErrorAllocation: Boolean,
        showLotSales: Boolean,
        rowSumTotalizer: Totalizer,
        generalNWFilter: AcctFilter,
        showLot: Boolean,
        parentLotStatus: String
    ): Triple<Long, Long, Long> {
        val basisAcct = lotCostBasis // CostBasis
        val proceeds = proceedsAcct // GrossSaleProceeds
        val netGain = proceeds - basisAcct // RealizedGain
        // This is the share count of this one allocation. It is not the whole sale, which arrives
        // as soldRaw and soldAdjusted.
        val sharesAllocated = alloc.getSharesAllocated()
        // adjust shares allocated for splits between sale date and asOfDate
        val sharesAllocatedAdjusted =
            secCurr.adjustValueForSplitsInt(saleDate, sharesAllocated, asOfDate)

        // compute the "adjusted" price based on the split adjusted sale quantity
        val splitFactor = if (sharesAllocated == 0L) {
            1.0
        } else {
            secCurr.getDoubleValue(sharesAllocatedAdjusted) /
                    secCurr.getDoubleValue(sharesAllocated)
        }
        // The raw price per share is proceeds over the unadjusted count, so 1000 over 100 shares
        // gives 10.0. With zero shares it is 0.0.
        val salePriceAcct = if (sharesAllocated == 0L) {
            0.0
        } else {
            investCurr.getDoubleValue(proceedsAcct) /
                    secCurr.getDoubleValue(sharesAllocated)
        }
        // The adjusted price uses the restated count, so the same 1000 over 200 shares gives 5.0.
        // If the restated count is zero, it falls back to the raw price.
        val salePriceAcctAdjusted = if (sharesAllocatedAdjusted == 0L) {
            salePriceAcct
        } else {
            investCurr.getDoubleValue(proceedsAcct) /
                    secCurr.getDoubleValue(sharesAllocatedAdjusted)
        }

        val rptCurr = targetCurrency !!
        // When this is false, the account-currency columns are filled as well. In data export mode
        // it is always false, so export always carries both currencies.
        val acctEqualsRpt = investCurr == rptCurr && !isDataExportMode() // never in export mode
        // Proceeds and basis are converted on this one date. Their difference, the report-currency
        // gain, therefore uses a single rate.
        val convertDateInt = getCurrencyConversionDate(asOfDate, saleDate)

        // proceeds in report currency
        val proceedsRpt =
            CurrencyUtil.convertValue(proceedsAcct, investCurr, rptCurr, convertDateInt)
        // basis in report currency
        val basisRpt =
            CurrencyUtil.convertValue(lotCostBasis, investCurr, rptCurr, convertDateInt)
        // net gain in report currency
        val netGainRpt = proceedsRpt - basisRpt

        // add totals to our accumulators
        rowSumTotalizer.addRealized(
            proceedsAcct, basisAcct, proceedsRpt, basisRpt,
            if (isErrorAllocation) null else isLongTerm
        )

        // A row is written for a shown lot sale or for any error allocation, but never when
        // showLot is false.
        if ((showLotSales || isErrorAllocation) && showLot) {
            val row = report.addRow()
            if (! isDataExportMode()) row.setDefaultStyle(CellStyle.Style.ITALIC)
            val tsx = sellPos.getTxn()
            // setFieldStatus must run first, because fields.txnType is read from the state it
            // sets. If there is no transaction, or the lookup gives null, the label falls back to
            // strings.error.
            val sellTxn = if (tsx != null) {
                fields.setFieldStatus(tsx.parentTxn as Txn?)
                res.getString(fields.txnType, true) ?: strings.error
            } else {
                strings.error
            }

            row.getCell("account_action")?.text(sellTxn)?.alignRight()
            row.getCell("action")?.text(sellTxn)
            // Error allocations are labelled as unmatched sales; all others take the status of the
            // lot they came from.
            row.getCell("lot_status")?.text(if (isErrorAllocation) strings.unmatched_sales else parentLotStatus)

            row.getCell("account")?.text(secAcct.getParentAccount()?.getAccountName())
            ?.reference(secAcct.getParentAccount())

            row.getCell("security")?.text(secCurr.name)?.reference(secAcct)
            row.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
            row.getCell("basis_type")?.text(getBasisType(secAcct))

            row.getCell("lot_count")?.text(sellPos.buyAllocations.size.toString()) // sell lot record contains # of allocations
            // If the sell position has no transaction, the tax date falls back to the sale date.
            setDateCells(
                row, saleDate,
                sellPos.txn?.taxDateInt ?: saleDate
            )
            // The classification is unknown for error allocations, otherwise long or short term
            // from isLongTerm.
            row.getCell("lt_st_classification")?.text(
                if (isErrorAllocation) strings.unknown
                else if (isLongTerm) strings.sell_long_term else strings.sell_short_term
            )

            // if there was a split, show the split factor
            if (splitFactor != 1.0) row.getCell("split_factor")
                ?.text(secCurr.formatRate(splitFactor, dec, SPLIT_FACTOR_DECIMAL_PLACES))
            // The cell shows the split-adjusted price. When that differs from the raw price,
            // markRestated attaches the raw value, for example 5.0 shown with 10.0 kept as the
            // restated value.
            val saleCell = row.getCell("sale_price")
                ?.text(secCurr.formatRate(salePriceAcctAdjusted, dec, priceDecimalPlaces))
            if (saleCell != null && (salePriceAcctAdjusted != salePriceAcct)) markRestated(
                saleCell, secCurr.formatRate(
                    salePriceAcct,
                    dec,
                    priceDecimalPlaces
                )
            )

            // add "restated" tooltip only if there were splits, add red color if sold and allocated shares differ
            val msgAdjusted =
                ! isDataExportMode() && soldAdjusted != sharesAllocatedAdjusted

            // add shares sold, with restated values, if any
            row.getCell("shares_allocated")
                ?.text(formatValue(secCurr, sharesAllocatedAdjusted, false, isDataExportMode()))
            ?.also { cell ->
                if (splitFactor != 1.0) markRestated(
                    cell,
                    formatValue(secCurr, sharesAllocated, false, isDataExportMode())
                )
                if (msgAdjusted) cell.colorNegative()
            }

            // The sold cells follow the same pattern for the whole sale, using soldAdjusted for
            // display and soldRaw as the restated value.
            row.getCell("shares_sold")
                ?.text(formatValue(secCurr, soldAdjusted, false, isDataExportMode()))
            ?.also { cell ->
                if (splitFactor != 1.0) markRestated(
                    cell,
                    formatValue(secCurr, soldRaw, false, isDataExportMode())
                )
                if (msgAdjusted) cell.colorNegative()
            }

            // add data in acct currency if different than target (except if in data export mode we always add)
            if (! acctEqualsRpt) {
                row.getCell("allocated_cost_basis_acct")
                    ?.text(formatValue(investCurr, lotCostBasis, true, isDataExportMode()))
                row.getCell("gross_sale_proceeds_acct")
                    ?.text(formatValue(investCurr, proceedsAcct, true, isDataExportMode()))
                row.getCell("realized_gain_acct")
                    ?.text(formatValue(investCurr, netGain, true, isDataExportMode()))
                row.getCell("account_currency")?.text(getCurrencyIDStr(
                    investCurr
                ))?.reference(investCurr)

                // With the ST/LT columns visible, the account-currency gain goes into exactly one
                // column: et for error allocations, otherwise lt or st by isLongTerm.
                if (showStLt) {
                    if (isErrorAllocation) {
                        row.getCell("realized_gain_et_acct")
                            ?.text(formatValue(investCurr, netGain, true, isDataExportMode()))
                    } else if (isLongTerm) {
                        row.getCell("realized_gain_lt_acct")
                            ?.text(formatValue(investCurr, netGain, true, isDataExportMode()))
                    } else {
                        row.getCell("realized_gain_st_acct")
                            ?.text(formatValue(investCurr, netGain, true, isDataExportMode()))
                    }
                }
            }

            // Report-currency columns are filled on every shown row, whatever the account
            // currency.
            row.getCell("allocated_cost_basis_rpt")
                ?.text(formatValue(rptCurr, basisRpt, true, isDataExportMode()))
            row.getCell("gross_sale_proceeds_rpt")
                ?.text(formatValue(rptCurr, proceedsRpt, true, isDataExportMode()))
            row.getCell("realized_gain_rpt")
                ?.text(formatValue(rptCurr, netGainRpt, true, isDataExportMode()))
            row.getCell("rpt_currency")?.text(getCurrencyIDStr(
                rptCurr
            ))?.reference(rptCurr)

            // The report-currency gain is split into the same single et, lt or st column as the
            // account-currency one.
            if (showStLt) {
                if (isErrorAllocation) {
                    row.getCell("realized_gain_et_rpt")
                        ?.text(formatValue(rptCurr, netGainRpt, true, isDataExportMode()))
                } else if (isLongTerm) {
                    row.getCell("realized_gain_lt_rpt")
                        ?.text(formatValue(rptCurr, netGainRpt, true, isDataExportMode()))
                } else {
                    row.getCell("realized_gain_st_rpt")
                        ?.text(formatValue(rptCurr, netGainRpt, true, isDataExportMode()))
                }
            }

            if (isErrorAllocation) {
                markExcludedRow(row)
            }
            row.setDefaultReference(sellPos.txn)

            // Error allocations are tagged LOTES and matched allocations LOTS, with the account
            // and net-worth filter passed to the row tail.
            addReportRowTail(
                row, if (isErrorAllocation) RecordKey.LOTES else RecordKey.LOTS,
                secAcct,
                generalNWFilter
            )
        }

        // return the basis and proceeds in report currency and the split-adjusted share count
        return Triple(basisRpt, sharesAllocatedAdjusted, proceedsRpt)
    }

    // adds the realized totals for a sale not matched to any lot and, if shown, writes its row
    private fun writeOrphanLotseRow(
        report: Report2,
        secAcct: Account,
        investCurr: CurrencyType,
        orphanTxn: SplitTxn,
        asOfDate: Int,
        rowSumTotalizer: Totalizer?,
        generalNWFilter: AcctFilter,
        showRow: Boolean,
        sellZeroMessage: String? = null
    ): Long {
        // The security currency comes from the account here, unlike writeLotSaleRow, which
        // receives it as a parameter.
        val secCurr = secAcct.currencyType
        // shares sold: the negated txn value, restated for splits up to asOfDate
        val orphanShares = secCurr.adjustValueForSplitsInt(
            orphanTxn.getDateInt(),
            - orphanTxn.value, asOfDate
        )

        val rptCurr = targetCurrency !!
        val acctEqualsRpt = investCurr == rptCurr && !isDataExportMode() // never in export mode
        // proceeds in report currency
        val proceedsRpt: Long = CurrencyUtil.convertValue(
            orphanTxn.getParentAmount(), investCurr,
            rptCurr, getCurrencyConversionDate(asOfDate, orphanTxn.getDateInt())
        )

        // add these values to the accumulators
        rowSumTotalizer?.addRealized(
            0, 0, 0, 0,
            null
        )

        if (showRow) {
            val row = report.addRow()
            if (! isDataExportMode()) row.setDefaultStyle(CellStyle.Style.ITALIC)
            // As in writeLotSaleRow, setFieldStatus must run before fields.txnType is read.
            fields.setFieldStatus(orphanTxn.parentTxn as Txn?)
            val txnType = res.getString(fields.txnType, true)
            row.getCell("account_action")?.text(txnType)?.alignRight()

            row.getCell("action")?.text(txnType)
            row.getCell("lot_status")?.text(strings.unmatched_sales)
            row.getCell("lt_st_classification")?.text(strings.unknown)
            row.getCell("account")
                ?.text(secAcct.getParentAccount()?.getAccountName())
            ?.reference(secAcct.getParentAccount())

            row.getCell("security")?.text(secCurr.name)
            ?.reference(secAcct)

            row.getCell("ticker")?.text(getCurrencyIDStr(
                secCurr
            ))?.reference(secCurr)
            row.getCell("basis_type")?.text(getBasisType(secAcct))

            // No lots were matched, so the lot count is 0 and the allocated shares are 0.
            row.getCell("lot_count")?.text("0")
            setDateCells(row, orphanTxn.dateInt, orphanTxn.taxDateInt)

            row.getCell("shares_allocated")
                ?.text(formatValue(secCurr, 0, false, isDataExportMode()))
            row.getCell("shares_sold")?.text(formatValue(secCurr, orphanShares, false, isDataExportMode()))
            // With zero shares no price is computed, and the sale_price cell is left blank.
            val salePriceAcct = if (orphanShares == 0L) {
                0.0
            } else {
                investCurr.getDoubleValue(orphanTxn.parentAmount) /
                        secCurr.getDoubleValue(orphanShares)
            }
            if (orphanShares != 0L) {
                row.getCell("sale_price")
                    ?.text(secCurr.formatRate(salePriceAcct, dec, priceDecimalPlaces))
            }

            // show the lines that indicate the sales from orphan Lots in account currency, if needed
            if (! acctEqualsRpt) {
                row.getCell("gross_sale_proceeds_acct")
                    ?.text(formatValue(investCurr, orphanTxn.getParentAmount(), true, isDataExportMode()))
                    ?.colorNegative()?.description(strings.note_information_only)
            }

            // show the lines that indicate the sales from orphan Lots in report currency
            row.getCell("gross_sale_proceeds_rpt")
                ?.text(formatValue(rptCurr, proceedsRpt, true, isDataExportMode()))
                ?.colorNegative()?.description(strings.note_information_only)

            if (! acctEqualsRpt) {
                row.getCell("allocated_cost_basis_acct")
                    ?.text(formatValue(investCurr, 0, true, isDataExportMode()))
                    ?.colorNegative()?.description(strings.note_information_only)
            }
            row.getCell("allocated_cost_basis_rpt")
                ?.text(formatValue(rptCurr, 0, true, isDataExportMode()))
                ?.colorNegative()?.description(strings.note_information_only)

            if (! acctEqualsRpt) {
                row.getCell("realized_gain_acct")
                    ?.text(formatValue(investCurr, 0, true, isDataExportMode()))
                    ?.colorNegative()?.description(strings.note_information_only)
            }
            row.getCell("realized_gain_rpt")
                ?.text(formatValue(rptCurr, 0, true, isDataExportMode()))
                ?.colorNegative()?.description(strings.note_information_only)

            if (! acctEqualsRpt) row.getCell("account_currency")?.text(getCurrencyIDStr(
                investCurr
            ))?.reference(investCurr)
            row.getCell("rpt_currency")?.text(getCurrencyIDStr(
                rptCurr
            ))?.reference(rptCurr)

            // A supplied message is written as the error reason. Without one, the row is marked
            // excluded instead, so a row gets one or the other.
            if (sellZeroMessage != null)
                row.getCell("error_reason")?.text(sellZeroMessage)
            else
                markExcludedRow(row)

            row.setDefaultReference(orphanTxn)

            // Unmatched sales are always tagged LOTES.
            addReportRowTail(row, RecordKey.LOTES, secAcct, generalNWFilter)
        }
        // The split-adjusted share count goes back to the caller whether or not a row was shown.
        return orphanShares
    }



    /**
     * This is the decimal place count for the sale price, passed to formatRate. It stays null
     * until it is set.
     */
    private var priceDecimalPlaces: Int? = null
    /**
     * This is the report currency. Both writers read it with !!, so it must be assigned before
     * they run.
     */
    private var targetCurrency: CurrencyType? = null
    private val SPLIT_FACTOR_DECIMAL_PLACES: Int
    /**
     * These are shared InvestFields whose state setFieldStatus overwrites on each row. The
     * transaction type must be read right after that call.
     */
    private val fields: InvestFields

    private var showStLt = false        // if true, ST/LT gain/loss columns are visible
}
