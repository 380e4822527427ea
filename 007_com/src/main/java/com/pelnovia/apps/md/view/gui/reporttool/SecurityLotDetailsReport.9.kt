/*
 * Builds the subtotal row that closes one security account in a lot details report.
 * writeSecurityTotal first adds the account's open position to secTotals, splitting it into long-
 * and short-term parts when the lot result for the unused sale allows it. It then calls
 * writeLotRealityCheckRowIfNeeded and adds the subtotal row, whose money cells are read back from
 * secTotals. targetCurrency must be set before the call, and showStLt decides whether the lt, st
 * and et gain columns are filled.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.util.getLabelify
import kotlin.math.roundToLong

class SecurityLotDetailsReport : ReportGenerator() {

    /**
     * When true, the subtotal fills the lt, st and et open and realized gain cells, in account
     * currency (if shown) and in report currency.
     */
    private var showStLt = false
    /**
     * Text written to the error_flag cell, colored negative, only on rows where needsRealityCheck
     * is true.
     */
    private val COST_BASIS_ERROR_FLAG: String
    /**
     * Report currency for every *_rpt cell; writeSecurityTotal dereferences it with !!, so it
     * throws if this is still null.
     */
    private var targetCurrency: CurrencyType? = null

    /**
     * Adds the open amounts to secTotals, lets the reality check step run with the same totals,
     * then writes and returns the subtotal row; realized figures in secTotals are only read here,
     * so they must already be accumulated by the caller.
     */
    private fun writeSecurityTotal(
        reportBuilder: Report2, account: Account, currency: CurrencyType,
        costCurrency: CurrencyType, secTotals: Totalizer, acctTotals: Totalizer,
        needsRealityCheck: Boolean, costBasis: CostCalculation,
        results: Map<SplitTxn, CapitalGainResult>, unusedSale: SplitTxn?,
        realSharesBalance: Long, sharesPurchasedInRangeLong: Long,
        sharesAllocatedInRange: Long, sharesSoldInRange: Long,
        realSharesBalanceAsOf: Long, asOf: Int, filter: AcctFilter?,
        showOpenLots: Boolean, showPartiallySoldLots: Boolean,
        showFullySoldLots: Boolean, showCostBasisErrorLots: Boolean,
        showShortSellDetail: Boolean, hideAll: Boolean,
        errorLot: MutableSet<SplitTxn>
    ): ReportRow {
        // Throws NullPointerException when targetCurrency was never assigned.
        val baseCurrency = targetCurrency!!

        val tgtCurr = baseCurrency
        // In data export mode this is always false, so exports carry the account-currency columns
        // even when both currencies match.
        val sameCurrency = (costCurrency == tgtCurr) && !this.isDataExportMode

        // Null when there is no unused sale or when results holds no entry for it; either case
        // sends the open amounts down the single-row branch below.
        val open: CapitalGainResult? = unusedSale?.let { results[it] }

        // Market value of the open shares in the cost currency, converted at the asOf date.
        var openValueAcct = CurrencyUtil.convertValue(realSharesBalance, currency, costCurrency,
            getCurrencyConversionDate(asOf, asOf))
        // A basis needing a reality check is counted as 0; otherwise the as-of basis is used,
        // again 0 when none is returned.
        var openBasisAcct =
            if (needsRealityCheck) 0L
            else costBasis.getSharesAndCostBasisForAsOf(true)?.costBasisAsOf ?: 0L
        val openValueRpt = CurrencyUtil.convertValue(realSharesBalance, currency, baseCurrency,
            getCurrencyConversionDate(asOf, asOf))
        var openBasisRpt = CurrencyUtil.convertValue(openBasisAcct, costCurrency, baseCurrency,
            getCurrencyConversionDate(asOf, asOf))
        // Split the open value and basis into long- and short-term parts; any remaining basis
        // difference is added without a term.
        val openTotShares = (open?.totSaleSharesLong ?: 0L) + (open?.totSaleSharesShort ?: 0L)
        // The split needs a valid basis, a lot result, a non-negative balance and a non-zero lot
        // share total, which also keeps the divisions below from dividing by zero.
        val separateOpen = (!needsRealityCheck && open != null && realSharesBalance >= 0 && openTotShares != 0L)
        if (separateOpen) {
            val openTotalBasisAcct = open!!.totSaleBasis
            val openTotalBasisRpt = CurrencyUtil.convertValue(openTotalBasisAcct, costCurrency, baseCurrency,
                getCurrencyConversionDate(asOf, asOf))
            val openBasisLongAcct = open.totSaleBasisLong
            val openBasisShortAcct = openTotalBasisAcct - openBasisLongAcct
            // Value is shared out by share count, e.g. value 10000 with 30 long and 10 short
            // shares gives 7500 long; the short part is the remainder, 2500, so the two parts
            // always add up to the full value despite rounding.
            val openValueLongAcct = ((openValueAcct.toDouble() * open.totSaleSharesLong) / openTotShares).roundToLong()
            val openValueShortAcct = openValueAcct - openValueLongAcct
            val openBasisLongRpt = CurrencyUtil.convertValue(openBasisLongAcct, costCurrency, baseCurrency,
                getCurrencyConversionDate(asOf, asOf))
            // The short report-currency basis is taken as the remainder of the converted total,
            // not converted on its own, so long plus short equals the converted total exactly.
            val openBasisShortRpt = openTotalBasisRpt - openBasisLongRpt
            val openValueLongRpt = ((openValueRpt.toDouble() * open.totSaleSharesLong) / openTotShares).roundToLong()
            val openValueShortRpt = openValueRpt - openValueLongRpt
            // A term with no shares adds nothing, so no empty long or short entry reaches the
            // totals.
            if (open.totSaleSharesLong != 0L)
                secTotals.addOpen(openValueLongAcct, openBasisLongAcct, openValueLongRpt, openBasisLongRpt, true)
            if (open.totSaleSharesShort != 0L)
                secTotals.addOpen(openValueShortAcct, openBasisShortAcct, openValueShortRpt, openBasisShortRpt, false)
            // Any gap between the cost basis figure and the lot total is added with no term and
            // zero value, e.g. basis 5200 against lot total 5000 adds 200, so the open basis in
            // secTotals still sums to openBasisAcct.
            if (openBasisAcct != openTotalBasisAcct || openBasisRpt != openTotalBasisRpt)
                secTotals.addOpen(0, openBasisAcct - openTotalBasisAcct, 0, openBasisRpt - openTotalBasisRpt, null)
        } else {
            // Without a usable split the whole open value and basis go in as one entry with no
            // term.
            secTotals.addOpen(openValueAcct, openBasisAcct, openValueRpt, openBasisRpt, null)
        }

        // The as-of balance is what the reality check compares against; the check runs before the
        // subtotal row is added, so any row it writes sits above the subtotal.
        var correctedSecOpen = realSharesBalanceAsOf

        // Write the reality check row if one is needed.
        writeLotRealityCheckRowIfNeeded(reportBuilder, account, currency,
            costCurrency, acctTotals, realSharesBalance, correctedSecOpen, costBasis, results, unusedSale,
            asOf, filter, showOpenLots, showPartiallySoldLots, showFullySoldLots, showCostBasisErrorLots,
            showShortSellDetail, needsRealityCheck, errorLot, secTotals)

        // Subtotal row
        val reportRow = reportBuilder.addRow()
        // Cells are looked up by column key and skipped through ?. when getCell gives null, so a
        // layout lacking a column just drops that value.
        reportRow.getCell("account_action")?.apply {
            text("  " + getLabelify(strings.report_subtotal_for) + account.accountName)
        }
        reportRow.getCell("account")?.apply {
            // Accounts without a parent get a null name, and the ?. chain then skips the
            // reference.
            text(account.parentAccount?.accountName)?.reference(account.parentAccount)
        }
        reportRow.getCell("security")?.apply { text(currency.name)?.reference(account) }
        reportRow.getCell("ticker")?.apply { text(currency.currencyIDStr)?.reference(currency) }
        reportRow.getCell("basis_type")?.apply { text(account.basisType) }

        reportRow.getCell("shares_purchased")?.apply {
            text(currency.formatValue(sharesPurchasedInRangeLong, false, this@SecurityLotDetailsReport.isDataExportMode))
        }
        // Highlight the allocated and sold share counts when they differ.
        val sharesMismatch = !this.isDataExportMode && (sharesSoldInRange != sharesAllocatedInRange)
        // Allocated and sold counts are colored negative when they differ, except in data export
        // mode.
        reportRow.getCell("shares_allocated")?.apply {
            text(currency.formatValue(sharesAllocatedInRange, false, this@SecurityLotDetailsReport.isDataExportMode))
                ?.let { if (sharesMismatch) it.colorNegative() }
        }
        reportRow.getCell("shares_sold")?.apply {
            text(currency.formatValue(sharesSoldInRange, false, this@SecurityLotDetailsReport.isDataExportMode))
                ?.let { if (sharesMismatch) it.colorNegative() }
        }
        // The open count is the current real balance, not the as-of balance passed to the reality
        // check.
        reportRow.getCell("shares_open")?.apply {
            text(currency.formatValue(realSharesBalance, false, this@SecurityLotDetailsReport.isDataExportMode))
        }

        // account currency values
        if (!sameCurrency) {
            // Account-currency cells are written only when sameCurrency is false, i.e. the
            // currencies differ or the report is being exported.
            reportRow.getCell("open_cost_basis_acct")?.apply {
                text(costCurrency.formatValue(secTotals.openBasisLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("open_value_acct")?.apply {
                text(costCurrency.formatValue(secTotals.openValueLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("open_gain_acct")?.apply {
                text(costCurrency.formatValue(secTotals.openGainLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("allocated_cost_basis_acct")?.apply {
                text(costCurrency.formatValue(secTotals.realizedBasisLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("gross_sale_proceeds_acct")?.apply {
                text(costCurrency.formatValue(secTotals.realizedValueLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("realized_gain_acct")?.apply {
                text(costCurrency.formatValue(secTotals.realizedGainLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("account_currency")?.apply {
                text(costCurrency.currencyIDStr)?.reference(costCurrency)
            }
            // The term-split gains come from the long, short and no-term entries added to
            // secTotals above.
            if (showStLt) {
                reportRow.getCell("open_gain_lt_acct")?.apply {
                    text(costCurrency.formatValue(secTotals.openGainLTLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
                }
                reportRow.getCell("open_gain_st_acct")?.apply {
                    text(costCurrency.formatValue(secTotals.openGainSTLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
                }
                reportRow.getCell("open_gain_et_acct")?.apply {
                    text(costCurrency.formatValue(secTotals.openGainETLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
                }
                reportRow.getCell("realized_gain_lt_acct")?.apply {
                    text(costCurrency.formatValue(secTotals.realizedGainLTLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
                }
                reportRow.getCell("realized_gain_st_acct")?.apply {
                    text(costCurrency.formatValue(secTotals.realizedGainSTLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
                }
                reportRow.getCell("realized_gain_et_acct")?.apply {
                    text(costCurrency.formatValue(secTotals.realizedGainETLocal, true, this@SecurityLotDetailsReport.isDataExportMode))
                }
            }
        }
        // report currency values
        reportRow.getCell("open_cost_basis_rpt")?.apply {
            // Report-currency cells are written in every case, whatever sameCurrency is.
            text(baseCurrency.formatValue(secTotals.openBasisTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
        }
        reportRow.getCell("open_value_rpt")?.apply {
            text(baseCurrency.formatValue(secTotals.openValueTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
        }
        reportRow.getCell("open_gain_rpt")?.apply {
            text(baseCurrency.formatValue(secTotals.openGainTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
        }
        reportRow.getCell("allocated_cost_basis_rpt")?.apply {
            text(baseCurrency.formatValue(secTotals.realizedBasisTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
        }
        reportRow.getCell("gross_sale_proceeds_rpt")?.apply {
            text(baseCurrency.formatValue(secTotals.realizedValueTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
        }
        reportRow.getCell("realized_gain_rpt")?.apply {
            text(baseCurrency.formatValue(secTotals.realizedGainTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
        }
        reportRow.getCell("rpt_currency")?.apply { text(baseCurrency.currencyIDStr)?.reference(baseCurrency) }

        if (showStLt) {
            reportRow.getCell("open_gain_lt_rpt")?.apply {
                text(baseCurrency.formatValue(secTotals.openGainLTTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("open_gain_st_rpt")?.apply {
                text(baseCurrency.formatValue(secTotals.openGainSTTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("open_gain_et_rpt")?.apply {
                text(baseCurrency.formatValue(secTotals.openGainETTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("realized_gain_lt_rpt")?.apply {
                text(baseCurrency.formatValue(secTotals.realizedGainLTTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("realized_gain_st_rpt")?.apply {
                text(baseCurrency.formatValue(secTotals.realizedGainSTTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
            reportRow.getCell("realized_gain_et_rpt")?.apply {
                text(baseCurrency.formatValue(secTotals.realizedGainETTarget, true, this@SecurityLotDetailsReport.isDataExportMode))
            }
        }

        // optional cost basis error flag cell
        if (needsRealityCheck) {
            // Marks the row whose open basis was counted as 0 above because it could not be
            // trusted.
            reportRow.getCell("error_reason")
                ?.text(strings.cost_basis_invalid)
                ?.colorNegative()
            reportRow.getCell("error_flag")
                ?.apply { text(COST_BASIS_ERROR_FLAG)?.colorNegative() }
        }

        // set row defaults
        reportRow.setDefaultReference(account)
        // Tags the row with the SST record key for this account and filter.
        addReportRowTail(reportRow, RecordKey.SST, account, filter)
        // Bold styling and subtotal marking apply only outside data export mode, and hideAll
        // further suppresses the subtotal marking.
        if (!this.isDataExportMode) {
            reportRow.setDefaultStyle(CellStyle.Style.BOLD)
            if (!hideAll) reportRow.setDefaultTotal(CellStyle.Total.SUBTOTAL)
        }

        // The caller gets the finished row; secTotals keeps the open amounts added here.
        return reportRow
    }

}
