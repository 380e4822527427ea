/*
 * Writes one open-lot row of a security lot report from a cost-calculation position. writeLotRow
 * restates the lot's share counts and per-share prices for splits up to asOfDate. It then works
 * out the open value, open cost basis and open gain, first in the investment currency and then in
 * the report's target currency, and adds these to the caller's Totalizer. When showRow is true it
 * also fills the row's cells. targetCurrency must be set before any call, and the shared fields
 * helper is reset for each row's transaction before its action is read.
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
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify

// Excerpt: this file shows part of the class SecurityLotDetailsReport. It covers writing one
// security lot row into a report. Members declared in other parts that this code uses:
// private fun setDateCells(row: ReportRow, txnDate: Int, taxDate: Int, description: String?)
// private fun markExcludedRow(row: ReportRow)
// private fun CurrencyType.formatValue(value: Long, fancy: Boolean, dataExport: Boolean): String
// private fun CurrencyType.getCurrencyIDStr(): String
// private fun ReportCell.markRestated(originalText: String): ReportCell
// private fun addReportRowTail(row: ReportRow, key: RecordKey, account: Account, filter: AcctFilter, s: String? = null, s1: String? = null, s2: String? = null)
// private fun Account.getBasisType(): String
// private fun getCurrencyConversionDate(fixedEndDateInt: Int, actualDateInt: Int): Int
// private class LotRowResult
// private enum class RecordKey
// private enum class Status (fun title(strings: MDStrings): String)
// private class Totalizer
class SecurityLotDetailsReport : ReportGenerator() {
    /**
     * When true, the open gain is also written into one of the long-term, short-term or "et" gain
     * columns, in both currencies.
     */
    private var showStLt = false
    /**
     * Read with !! in writeLotRow, so it must be assigned before the first row is written or the
     * call throws.
     */
    private var targetCurrency: CurrencyType? = null
    private val SPLIT_FACTOR_DECIMAL_PLACES: Int
    /**
     * Shared, stateful helper: setFieldStatus overwrites its state for each row's transaction just
     * before txnType is read.
     */
    private val fields: InvestFields
    /**
     * Passed straight to formatRate for buy price and cost basis per share; it may still be null
     * when rows are written.
     */
    private var priceDecimalPlaces: Int? = null

    /**
     * Returns a LotRowResult holding the row (null when showRow is false), the split-restated
     * shares purchased and open, and the status label; the totals are updated even when no row is
     * shown.
     */
    private fun writeLotRow(
        report: Report2, secAcct: Account, secCurr: CurrencyType, investCurr: CurrencyType,
        pos: CostCalculation.Position, dummyAlloc: CostCalculation.Allocation?,
        asOfDate: Int, openValuePricePerShare: Double? = null, openValuePricePerShareRpt: Double? = null,
        dummyUnrealizedSaleTxn: SplitTxn? = null, isOverMatched: Boolean,
        rowSumTotalizer: Totalizer, generalNWFilter: AcctFilter, showRow: Boolean,
        recordKeyOverride: RecordKey = RecordKey.LOT, isCoverRow: Boolean = false,
        costCalculationWithUnrealized: CostCalculation? = null
    ): LotRowResult {
        // Shares sold is derived rather than read: for example, 100 acquired with 30 unallotted
        // gives 70 sold.
        val sharesAcquired = pos.sharesAdded
        val sharesUnsold = pos.unallottedSharesAdded
        val sharesSold = sharesAcquired - sharesUnsold
        // Order matters: a lot with nothing unsold is FULLY_SOLD even if nothing was acquired;
        // with 100 acquired and 30 unsold the lot is PARTIALLY_SOLD.
        val openStatus = when {
            sharesUnsold <= 0 -> Status.FULLY_SOLD
            sharesSold <= 0 -> Status.OPEN
            else -> Status.PARTIALLY_SOLD
        }

        // Acquired shares are put through adjustValueForSplitsInt from the lot date to asOfDate;
        // splitFactor below compares this with the raw count.
        val totalSharesPurchasedInILDC = secCurr.adjustValueForSplitsInt(pos.date, sharesAcquired, asOfDate)
        // Only allocations with a real sale transaction count, other than the dummy unrealized
        // sale and any sale dated after asOfDate; each is adjusted from its own sale date.
        val sharesSoldForPos = pos.sellAllocations.filter {
            it.allocatedPosition.txn != null &&
                    it.allocatedPosition.txn != dummyUnrealizedSaleTxn &&
                    it.allocatedPosition.date <= asOfDate
        }.sumOf { secCurr.adjustValueForSplitsInt(it.allocatedPosition.date, it.sharesAllocated, asOfDate) }
        // Open shares as of asOfDate, on the same adjusted scale as totalSharesPurchasedInILDC.
        val totalSharesInILDC = totalSharesPurchasedInILDC - sharesSoldForPos

        // Cutoff is asOfDate shifted by incrementDate(-1, 0, 0); a lot whose txn-or-tax date is
        // strictly earlier is long-term, so a lot dated exactly on the cutoff is short-term.
        var ltDate = DateUtil.incrementDate(asOfDate, -1, 0, 0)
        val isLongTerm = pos.txnOrTaxDate < ltDate
        // price(true) feeds the buy-price column and price(false) the cost-basis-per-share column;
        // both are per unadjusted share.
        var buyPriceOriginal = pos.price(true)
        val costBasisPerUnitOriginal = pos.price(false)
        // Ratio of adjusted to raw shares, e.g. 200 / 100 = 2.0; either count being zero gives 1.0
        // to avoid dividing by zero.
        val splitFactor = if (totalSharesPurchasedInILDC != 0L && sharesAcquired != 0L)
            secCurr.getDoubleValue(totalSharesPurchasedInILDC) / secCurr.getDoubleValue(sharesAcquired) else 1.0
        // Whole-lot purchase amount in the investment currency, e.g. a price of 10.0 × 100 shares
        // = 1000.
        val lotBuyPrice0AsOf = investCurr.getLongValue(buyPriceOriginal * secCurr.getDoubleValue(sharesAcquired))
        // With a split the price is restated from the lot total: 1000 / 200 adjusted shares = 5.0
        // per share.
        val lotPriceAsDbl = if (splitFactor == 1.0 || totalSharesPurchasedInILDC == 0L) {
            buyPriceOriginal
        } else {
            investCurr.getDoubleValue(lotBuyPrice0AsOf) / secCurr.getDoubleValue(totalSharesPurchasedInILDC)
        }
        // Restated the same way from pos.costBasis, so the restated per-share cost basis times the
        // adjusted shares still equals the lot's cost basis.
        val costBasisPerUnit = if (splitFactor == 1.0 || totalSharesPurchasedInILDC == 0L) {
            costBasisPerUnitOriginal
        } else {
            investCurr.getDoubleValue(pos.costBasis) / secCurr.getDoubleValue(totalSharesPurchasedInILDC)
        }

        // Value of the unsold shares, based on the stock price
        val openValue = if (dummyAlloc != null && openValuePricePerShare != null) {
            CurrencyUtil.convertValue(dummyAlloc.sharesAllocated, secCurr, investCurr, openValuePricePerShare)
        } else if (dummyAlloc != null) {
            CurrencyUtil.convertValue(
                dummyAlloc.sharesAllocated, secCurr, investCurr, getCurrencyConversionDate(
                    asOfDate, asOfDate
                )
            )
        } else {
            0L
        }

        // For a cover row, give the open value the same sign as the shares currently held,
        // so that a short position shows a negative open value.
        var openValueInvestCurrency = openValue
        // Example: 50 shares held short (sharesOwnedAsOf = -50) and an open value of 500 give
        // -500; when either value is zero the sign is left alone.
        if (isCoverRow && costCalculationWithUnrealized != null) {
            // get sharesAndCostBasis from ccu including unrealized gains
            val sharesAndCostBasisForAsOf = costCalculationWithUnrealized.getSharesAndCostBasisForAsOf(true)
            if (sharesAndCostBasisForAsOf != null) {
                // use sharesOwnedAsOf to get the current holdings to determine if short or long
                val sharesOwnedAsOf = sharesAndCostBasisForAsOf.sharesOwnedAsOf
                if (sharesOwnedAsOf != 0L && openValueInvestCurrency != 0L && sharesOwnedAsOf < 0 != openValueInvestCurrency < 0) {
                    openValueInvestCurrency = -openValueInvestCurrency
                }
            }
        }

        // Cost basis still assigned to the unsold shares, or 0 when the lot has no open
        // allocation.
        val openCostBasis = if (dummyAlloc != null) dummyAlloc.costBasisAllocated else 0L
        val openGain = openValueInvestCurrency - openCostBasis
        val rTargetCurr = targetCurrency!!
        // When the account and report currencies match outside data export, the account-currency
        // columns are skipped, since they would only repeat the report-currency ones.
        val isIGrptCurr = investCurr == rTargetCurr && !isDataExportMode
        val openCostBasisRpt =
            CurrencyUtil.convertValue(openCostBasis, investCurr, rTargetCurr, getCurrencyConversionDate(asOfDate, asOfDate))
        // Cover rows never take the direct report-currency price path, which would drop the sign
        // flip; they convert the flipped investment-currency value instead.
        val openValueRpt: Long = if (dummyAlloc != null && openValuePricePerShareRpt != null && !isCoverRow) {
            CurrencyUtil.convertValue(dummyAlloc.sharesAllocated, secCurr, rTargetCurr, openValuePricePerShareRpt)
        } else {
            CurrencyUtil.convertValue(
                openValueInvestCurrency, investCurr, rTargetCurr, getCurrencyConversionDate(
                    asOfDate, asOfDate
                )
            )
        }
        // The report gain is the difference of the converted values, not a converted openGain;
        // totals are added next even when showRow is false, with a null long-term flag for cover
        // or overmatched rows.
        val openGainRpt = openValueRpt - openCostBasisRpt

        // Update the totals of the overall position
        rowSumTotalizer.addOpen(
            openValueInvestCurrency, openCostBasis, openValueRpt,
            openCostBasisRpt, if (!isCoverRow && !isOverMatched) isLongTerm else null
        )

        // Stays null when showRow is false, and is returned as null.
        var lotRow: ReportRow?=null
        if (showRow) {
            // Open lots
            lotRow = report.addRow()

            // cover rows for short positions are shown in italics
            if (isCoverRow && !isDataExportMode) {
                lotRow.setDefaultStyle(CellStyle.Style.ITALIC)
            }

            // Null when the position has no transaction; the parent transaction must be a Txn, or
            // the cast throws.
            var description = pos.txn?.let { txn ->
                // These must be set for the method below
                fields.setFieldStatus(txn.parentTxn as Txn)
                // Get the appropriate column value for display
                val action = fields.txnType
                res.getString(action, true)
            }

            if (isCoverRow) {
                // Cover rows show the action alone, right-aligned, or the error string when there
                // is no action.
                lotRow.getCell("account_action")?.text(description ?: strings.error)?.alignRight()
            } else {
                // Other rows show only the status in data export; otherwise an indented "<action>
                // (<status>)", or just the status when there is no action.
                lotRow.getCell("account_action")?.text(
                    if (isDataExportMode) openStatus.title(strings) else
                        "     ${description?.let { "$it (${openStatus.title(strings)})" } ?: openStatus.title(strings)}"
                )?.description(description)
            }

            lotRow.getCell("action")?.text(description)

            lotRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
            lotRow.getCell("security")?.text(secCurr.name)?.reference(secAcct)
            lotRow.getCell("ticker")?.text(secCurr.getCurrencyIDStr())?.reference(secCurr)
            lotRow.getCell("basis_type")?.text(secAcct.getBasisType())
            // The tax date falls back to the lot date when there is no transaction or it has no
            // tax date.
            setDateCells(lotRow, pos.date, pos.txn?.taxDateInt ?: pos.date, description)
            // Cover rows always read as short positions; overmatched rows are coloured as
            // negative.
            lotRow.getCell("lot_status")?.text(if (isCoverRow) strings.short_positions else openStatus.title(strings))
                ?.let { cell -> if (isOverMatched) cell.colorNegative() }

            // The classification is unknown for cover and overmatched rows; the "long term from"
            // hint appears only on short-term, non-export rows that still have open shares.
            lotRow.getCell("lt_st_classification")?.text(
                if (!isCoverRow && !isOverMatched) {
                    if (isLongTerm) strings.sell_long_term else strings.sell_short_term
                } else {
                    strings.unknown
                }
            )?.description(
                if (isDataExportMode || isLongTerm || isCoverRow || isOverMatched || totalSharesInILDC == 0L) "" else strings.long_term_from.labelify +
                        _dateFormat.format(DateUtil.incrementDate(pos.txnOrTaxDate, +1, 0, 1))
            )
            // Shows the adjusted count; the raw count is attached as the restated original further
            // down when a split changed it.
            lotRow.getCell("shares_purchased")?.text(
                secCurr.formatValue(
                    totalSharesPurchasedInILDC,
                    false,
                    isDataExportMode
                )
            )
            lotRow.getCell("shares_open")?.text(secCurr.formatValue(totalSharesInILDC, false, isDataExportMode))
            // Converted with the lot date as the actual date, whereas the open amounts use
            // asOfDate for both arguments.
            val originalCostBasisRpt = CurrencyUtil.convertValue(
                pos.costBasis,
                investCurr,
                rTargetCurr,
                getCurrencyConversionDate(asOfDate, pos.date)
            )
            if (!isIGrptCurr) {
                lotRow.getCell("original_cost_basis_acct")?.text(
                    investCurr.formatValue(
                        pos.costBasis,
                        true,
                        isDataExportMode
                    )
                )
            }
            lotRow.getCell("original_cost_basis_rpt")?.text(
                rTargetCurr.formatValue(
                    originalCostBasisRpt,
                    true,
                    isDataExportMode
                )
            )
            // The split factor cell is filled only when a split changed the share scale.
            if (splitFactor != 1.0) {
                lotRow.getCell("split_factor")?.text(secCurr.formatRate(splitFactor, dec, SPLIT_FACTOR_DECIMAL_PLACES))
            }
            if (splitFactor != 1.0) {
                // markRestated keeps the raw value alongside the adjusted one, only where the two
                // really differ.
                if (totalSharesPurchasedInILDC != sharesAcquired) {
                    lotRow.getCell("shares_purchased")?.let { it.markRestated(secCurr.formatValue(sharesAcquired, false, isDataExportMode)) }
                }
                if (totalSharesInILDC != sharesUnsold) {
                    lotRow.getCell("shares_open")?.let { it.markRestated(secCurr.formatValue(sharesUnsold, false, isDataExportMode)) }
                }
            }
            // The original buy price is attached only when the restated price differs from it,
            // e.g. 5.0 shown with 10.0 as the original.
            lotRow.getCell("buy_price")?.text(secCurr.formatRate(lotPriceAsDbl, dec, priceDecimalPlaces))?.let { cell ->
                if (splitFactor != 1.0 && lotPriceAsDbl != buyPriceOriginal) {
                    cell.markRestated(secCurr.formatRate(buyPriceOriginal, dec, priceDecimalPlaces))
                }
            }
            lotRow.getCell("cost_basis_per_share")?.text(
                secCurr.formatRate(costBasisPerUnit, dec, priceDecimalPlaces)
            )?.let { cell ->
                if (splitFactor != 1.0 && costBasisPerUnit != costBasisPerUnitOriginal) {
                    cell.markRestated(secCurr.formatRate(costBasisPerUnitOriginal, dec, priceDecimalPlaces))
                }
            }
            // Account-currency columns, skipped under isIGrptCurr.
            if (!isIGrptCurr) {
                lotRow.getCell("open_cost_basis_acct")?.text(investCurr.formatValue(openCostBasis, true, isDataExportMode))
                lotRow.getCell("open_value_acct")?.text(investCurr.formatValue(openValueInvestCurrency, true, isDataExportMode))
                lotRow.getCell("open_gain_acct")?.text(investCurr.formatValue(openGain, true, isDataExportMode))
                lotRow.getCell("account_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                // Exactly one of the three gain columns is filled: "et" for cover or overmatched
                // rows, otherwise long-term or short-term by isLongTerm.
                if (showStLt) {
                    if (isCoverRow || isOverMatched) {
                        lotRow.getCell("open_gain_et_acct")?.text(investCurr.formatValue(openGain, true, isDataExportMode))
                    } else {
                        if (isLongTerm) {
                            lotRow.getCell("open_gain_lt_acct")?.text(investCurr.formatValue(openGain, true, isDataExportMode))
                        } else {
                            lotRow.getCell("open_gain_st_acct")?.text(investCurr.formatValue(openGain, true, isDataExportMode))
                        }
                    }
                }
            }
            lotRow.getCell("open_cost_basis_rpt")?.text(rTargetCurr.formatValue(openCostBasisRpt, true, isDataExportMode))
            lotRow.getCell("open_value_rpt")?.text(rTargetCurr.formatValue(openValueRpt, true, isDataExportMode))
            lotRow.getCell("open_gain_rpt")?.text(rTargetCurr.formatValue(openGainRpt, true, isDataExportMode))
            lotRow.getCell("rpt_currency")?.text(rTargetCurr.getCurrencyIDStr())?.reference(rTargetCurr)
            // Same column choice as above, in the report currency.
            if (showStLt) {
                if (isCoverRow || isOverMatched) {
                    lotRow.getCell("open_gain_et_rpt")?.text(rTargetCurr.formatValue(openGainRpt, true, isDataExportMode))
                } else {
                    if (isLongTerm) {
                        lotRow.getCell("open_gain_lt_rpt")?.text(rTargetCurr.formatValue(openGainRpt, true, isDataExportMode))
                    } else {
                        lotRow.getCell("open_gain_st_rpt")?.text(rTargetCurr.formatValue(openGainRpt, true, isDataExportMode))
                    }
                }
            }

            // Overmatched lots are still written, but marked as excluded.
            if (isOverMatched) markExcludedRow(lotRow)
            lotRow.setDefaultReference(pos.txn)
            // The row tail is added with the record key override, so a cover row can use a key
            // other than LOT.
            addReportRowTail(lotRow, recordKeyOverride, secAcct, generalNWFilter)
        }

        // The label repeats the lot_status cell text, so callers get it even when no row was
        // built.
        return LotRowResult(lotRow, totalSharesPurchasedInILDC, totalSharesInILDC, (if (isCoverRow) strings.short_positions else openStatus.title(strings))!!)
    }

}
