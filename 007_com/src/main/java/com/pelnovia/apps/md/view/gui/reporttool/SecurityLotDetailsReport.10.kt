/*
 * Builds the reconciliation row for one security in the lot details report. The method recomputes
 * open and realized figures from the account's share balance and its cost calculation. It
 * subtracts what the lot rows already summed (rowSumTotalizer) and, for the long- and short-term
 * gains, compares security totals (secTotalizer) with the same row sums. Every figure is kept
 * twice: in the account's investment currency and in the report currency held in targetCurrency,
 * which must be non-null before the method runs. When any difference remains and the filters allow
 * it, the differences go into one row, filled only for nonzero values and finished by
 * addReportRowTail.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.SplitTxn

class SecurityLotDetailsReport : ReportGenerator() {

    /**
     * Report currency, dereferenced with !! at the start of the reconciliation, so a null here
     * makes that method throw NullPointerException.
     */
    private var targetCurrency: CurrencyType? = null

    // Compares the open and realized figures of a security's lot rows against the account
    // totals and writes an adjustment row when they drift apart.
    private fun writeLotRealityCheckRowIfNeeded(
        report: Report2,
        secAcct: Account,
        secCurr: CurrencyType,
        investCurr: CurrencyType,
        rowSumTotalizer: Totalizer,
        secAcctSharesFromBalance: Long,
        secOpenShares: Long,
        costCalculationWithUnrealized: CostCalculation,
        gainsByTxn: Map<SplitTxn, CapitalGainResult>,
        dummyUnrealizedSaleTxn: SplitTxn,
        asOfDate: Int,
        generalNWFilter: AcctFilter,
        showOpenLots: Boolean,
        showPartiallySoldLots: Boolean,
        showFullySoldLots: Boolean,
        showErrors: Boolean,
        showShortCovers: Boolean,
        secErrorFlag: Boolean,
        invalidSales: Set<SplitTxn>,
        secTotalizer: Totalizer
    ) {
        // Captured once so the rest of the method works with a non-null currency.
        val targetCurr = targetCurrency!!
        // When the two currencies match, the account and report columns would repeat each other,
        // so the account-currency cells are skipped; in data export mode both sets are written.
        val localIsTarget = investCurr == targetCurr && !isDataExportMode()

        // Reality-check: compare current account values to sum of lot values
        val sharesOpen = secAcctSharesFromBalance - secOpenShares
        // The share balance is converted as an amount of the security currency, giving the
        // position's value in the investment currency at the as-of date rate.
        val refValueLocal = CurrencyUtil.convertValue(secAcctSharesFromBalance,
            secCurr,
            investCurr,
            getCurrencyConversionDate(asOfDate, asOfDate))
        // Converted directly from the security currency rather than from refValueLocal, so the
        // report value does not pass through an intermediate currency.
        val refValueTarget = CurrencyUtil.convertValue(secAcctSharesFromBalance,
            secCurr,
            targetCurr,
            getCurrencyConversionDate(asOfDate, asOfDate))
        // Each drift is reference minus what the lot rows summed, so zero means the rows
        // reconcile; a reference of 1000 against rows summing 990 leaves 10.
        val openValueAcct = refValueLocal - rowSumTotalizer.openValueLocal
        val openValueRpt = refValueTarget - rowSumTotalizer.openValueTarget
        // cost basis as of the report date, taken from the calculation that includes unrealized positions
        val refBasisLocal = costCalculationWithUnrealized.getSharesAndCostBasisForAsOf(true)?.costBasisAsOf ?: 0L
        // A missing as-of result counts as zero basis, so the whole row sum then shows up as
        // negative basis drift.
        val openBasisAcct = refBasisLocal - rowSumTotalizer.openBasisLocal
        // Open basis is converted once at the as-of date rate, unlike the realized figures below,
        // which use each transaction's own date.
        val refBasisRpt = CurrencyUtil.convertValue(refBasisLocal,
            investCurr,
            targetCurr,
            getCurrencyConversionDate(asOfDate, asOfDate))
        val openBasisRpt = refBasisRpt - rowSumTotalizer.openBasisTarget
        // No account-level long- or short-term split is computed here, so these gain drifts
        // compare the security totalizer with the row sums instead.
        val openGainLTAcct = secTotalizer.openGainLTLocal - rowSumTotalizer.openGainLTLocal
        val openGainLTRpt = secTotalizer.openGainLTTarget - rowSumTotalizer.openGainLTTarget
        val openGainSTAcct = secTotalizer.openGainSTLocal - rowSumTotalizer.openGainSTLocal
        val openGainSTRpt = secTotalizer.openGainSTTarget - rowSumTotalizer.openGainSTTarget
        // ET takes whatever open gain LT and ST do not explain; value drift 10, basis drift 4, LT
        // 3 and ST 1 leave ET 2.
        val openGainETAcct = openValueAcct - openBasisAcct - openGainLTAcct - openGainSTAcct
        val openGainETRpt = openValueRpt - openBasisRpt - openGainLTRpt - openGainSTRpt

        // Only buy positions carry sale allocations, so the set of sales that some lot absorbed is
        // built from them.
        val buyPositions = costCalculationWithUnrealized.positions.filter { it.isBuyTxn }
        // sale transactions that have been allocated against one of the buy lots
        val allocations = buyPositions
            .flatMap { bp -> bp.sellAllocations }                    // all sale allocations across all buys
        // Collected into a set, so a sale split across several lots is counted once.
        val attributedSales: Set<SplitTxn> = allocations
            .mapNotNull { alloc -> alloc.allocatedPosition.txn }     // the sell txn on each allocation
            .toSet()

        // valid sales up to the as-of date that are allocated to a buy lot
        val salesInRange = gainsByTxn.values.filter { gain ->
            val sellPos = gain.txn?.let { txn -> costCalculationWithUnrealized.positions.firstOrNull { p -> p.txn == txn } }
            // The dummy sale, which stands for the hypothetical sale of open shares, is dropped so
            // it never counts as realized; a gain whose txn has no matching position is dropped
            // too, because its date cannot be checked.
            gain.txn != dummyUnrealizedSaleTxn
                && gain.isValid
                && sellPos != null
                && sellPos.date <= asOfDate
                && gain.txn in attributedSales
        }

        // short sales up to the as-of date
        val shortPositionsInRange = costCalculationWithUnrealized.positions.filter { pos ->
            pos.isSellTxn
            && pos.txn?.parentTxn?.investTxnType == InvestTxnType.SHORT
            && pos.date <= asOfDate
        }

        // Proceeds of orphan sales are left out of the realized value and added back for the gains.
        val orphanSales = gainsByTxn.values.filter { gain ->
            isOrphanSale(dummyUnrealizedSaleTxn, invalidSales, attributedSales, costCalculationWithUnrealized, asOfDate, gain)
        }
        // Orphan proceeds in the investment currency at face value; an orphan gain without a txn
        // adds zero.
        val orphanProceedsAcct = orphanSales.sumOf { it.txn?.parentAmount ?: 0L }

        // Realized LT and ST drift, like the open ones, compares the security totals with the row
        // sums.
        val realizedGainLTAcct       = secTotalizer.realizedGainLTLocal       - rowSumTotalizer.realizedGainLTLocal
        val realizedGainLTRpt        = secTotalizer.realizedGainLTTarget      - rowSumTotalizer.realizedGainLTTarget
        val realizedGainSTAcct       = secTotalizer.realizedGainSTLocal       - rowSumTotalizer.realizedGainSTLocal
        val realizedGainSTRpt        = secTotalizer.realizedGainSTTarget      - rowSumTotalizer.realizedGainSTTarget

        // Realized basis and proceeds in the account's investment currency.
        val realizedBasisLocal = salesInRange.sumOf { it.totSaleBasis } +
            shortPositionsInRange.sumOf { pos -> -pos.costBasis + pos.fee }
        // Proceeds are the parent transaction amounts of the same sales and short sales used for
        // the basis.
        val realizedValueLocal = salesInRange.sumOf { it.txn?.parentAmount ?: 0L } +
            shortPositionsInRange.sumOf { it.txn?.parentAmount ?: 0L }
        // Each short sale adds its negated cost basis plus its fee to the basis; a short with
        // costBasis -500 and fee 10 adds 510.
        val realizedBasisAcct = realizedBasisLocal - rowSumTotalizer.realizedBasisLocal
        // Orphan proceeds are removed from the value drift; reference proceeds 1200, a row sum of
        // 1000 and orphans of 150 leave 50.
        val realizedValueAcct = realizedValueLocal - rowSumTotalizer.realizedValueLocal - orphanProceedsAcct
        // The same figures in the report currency, each converted at its own transaction date.
        val realizedBasisTarget = salesInRange.sumOf { scan ->
            CurrencyUtil.convertValue(scan.totSaleBasis,
                investCurr,
                targetCurr,
                getCurrencyConversionDate(asOfDate, scan.txn?.dateInt ?: asOfDate))
        } + shortPositionsInRange.sumOf { pos ->
            CurrencyUtil.convertValue(-pos.costBasis + pos.fee,
                investCurr,
                targetCurr,
                getCurrencyConversionDate(asOfDate, pos.date))
        }
        // A sale whose txn is null is converted at the as-of date and contributes a zero amount.
        val realizedValueTarget = salesInRange.sumOf { scan ->
            CurrencyUtil.convertValue(scan.txn?.parentAmount ?: 0L,
                investCurr,
                targetCurr,
                getCurrencyConversionDate(asOfDate, scan.txn?.dateInt ?: asOfDate))
        } + shortPositionsInRange.sumOf { pos ->
            CurrencyUtil.convertValue(pos.txn?.parentAmount ?: 0L,
                investCurr,
                targetCurr,
                getCurrencyConversionDate(asOfDate, pos.date))
        }
        // Report-currency basis drift built from per-transaction conversions, so rate changes
        // between sale dates do not collapse into one as-of rate.
        val realizedBasisRpt = realizedBasisTarget - rowSumTotalizer.realizedBasisTarget
        // Orphan proceeds are converted per sale date, the same way realizedValueTarget was
        // converted, so subtracting them matches up.
        val orphanProceedsRptForGains = orphanSales.sumOf { scan ->
            CurrencyUtil.convertValue(scan.txn?.parentAmount ?: 0L,
                investCurr,
                targetCurr,
                getCurrencyConversionDate(asOfDate, scan.txn?.dateInt ?: asOfDate))
        }
        val realizedValueRpt = realizedValueTarget - rowSumTotalizer.realizedValueTarget - orphanProceedsRptForGains

        // E.T. gain = proceeds (orphan proceeds included) - basis - LT - ST.
        val realizedGainETAcct      = realizedValueAcct + orphanProceedsAcct        - realizedBasisAcct - realizedGainLTAcct - realizedGainSTAcct
        // Orphan proceeds are added back here, so they still reach the ET gain; value drift 50
        // plus orphans 150, minus basis 120, LT 40 and ST 20, gives ET 20.
        val realizedGainETRpt       = realizedValueRpt  + orphanProceedsRptForGains - realizedBasisRpt  - realizedGainLTRpt  - realizedGainSTRpt

        // These are exact zero tests, so a difference of a single minor unit counts; the tolerance
        // below only affects the error-display path.
        val openRC  = openBasisAcct != 0L || openBasisRpt != 0L || openValueAcct != 0L || openValueRpt != 0L || sharesOpen != 0L ||
                openGainLTAcct != 0L || openGainLTRpt != 0L || openGainSTAcct != 0L || openGainSTRpt != 0L || openGainETAcct != 0L || openGainETRpt != 0L
        val realizedRC = realizedBasisAcct != 0L || realizedBasisRpt != 0L || realizedValueAcct != 0L || realizedValueRpt != 0L ||
                realizedGainLTAcct  != 0L || realizedGainLTRpt   != 0L ||
                realizedGainSTAcct  != 0L || realizedGainSTRpt   != 0L ||
                realizedGainETAcct  != 0L || realizedGainETRpt   != 0L
        // Any nonzero open or realized difference makes the security a candidate for a row; the
        // filter checks below then decide.
        val anyRCNonZero = openRC || realizedRC
        // Without a security error and with (almost) reconciled shares, money drift of up to
        // one unit of the figure's own currency is ignored.
        val hasRealMoneyDrift = if (!secErrorFlag && Math.abs(sharesOpen) <= secCurr.getLongValue(0.1)) {
            // A security error, or share drift above 0.1 share, always counts as real drift.
            // Otherwise account-currency differences are compared against one unit of the investment
            // currency, and report-currency differences against one unit of the report currency.
            sequenceOf(openBasisAcct, openValueAcct,
                    openGainLTAcct, openGainSTAcct, openGainETAcct,
                    realizedBasisAcct, realizedValueAcct,
                    realizedGainLTAcct, realizedGainSTAcct, realizedGainETAcct)
                .any { Math.abs(it) > investCurr.getLongValue(1.0) } ||
            sequenceOf(openBasisRpt, openValueRpt,
                    openGainLTRpt, openGainSTRpt, openGainETRpt,
                    realizedBasisRpt, realizedValueRpt,
                    realizedGainLTRpt, realizedGainSTRpt, realizedGainETRpt)
                .any { Math.abs(it) > targetCurr.getLongValue(1.0) }
        } else true

        // Only emit adjustment rows when all lot sub-filters are on, or when errors are shown
        // and structural drift is detected.
        if (anyRCNonZero && (
                    (showOpenLots && showPartiallySoldLots && showFullySoldLots && showErrors && showShortCovers) ||
                    (showErrors && hasRealMoneyDrift)
                )) {
            // With every lot filter and error display on, even differences inside the tolerance
            // are shown; with only showErrors, they must be real drift.
            val rcRow = report.addRow()
            if (!isDataExportMode()) rcRow.setDefaultStyle(CellStyle.Style.ITALIC)
            // Outside export mode the label is indented with five spaces; exports keep the bare
            // text.
            rcRow.getCell("account_action")?.text((if (isDataExportMode()) "" else "     ") + strings.report_adjustment)
            rcRow.getCell("action")?.text(strings.report_adjustment)
            rcRow.getCell("lot_status")?.text(strings.report_adjustment)
            rcRow.getCell("lt_st_classification")?.text(strings.unknown)
            rcRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
            rcRow.getCell("security")?.text(secCurr.name)?.reference(secAcct)
            rcRow.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
            // Identity columns mirror a lot row so the adjustment sorts and links like one.
            rcRow.getCell("basis_type")?.text(getBasisType(secAcct))
            // account-currency columns are only filled when the account currency differs from the report currency
            if (!localIsTarget) {
                // Each amount cell is written only when nonzero, leaving blanks for figures that
                // reconcile.
                if (openBasisAcct != 0L) rcRow.getCell("open_cost_basis_acct")?.text(formatValue(investCurr, openBasisAcct, true, isDataExportMode()))
                if (openValueAcct != 0L) rcRow.getCell("open_value_acct")?.text(formatValue(investCurr, openValueAcct, true, isDataExportMode()))
            }
            if (openBasisRpt != 0L) rcRow.getCell("open_cost_basis_rpt")?.text(formatValue(targetCurr, openBasisRpt, true, isDataExportMode()))
            if (openValueRpt != 0L) rcRow.getCell("open_value_rpt")?.text(formatValue(targetCurr, openValueRpt, true, isDataExportMode()))
            // By the ET formula above, this equals the sum of the LT, ST and ET open drifts.
            val rcOpenGainAcct = openValueAcct - openBasisAcct
            val rcOpenGainRpt  = openValueRpt  - openBasisRpt
            if (!localIsTarget) {
                if (rcOpenGainAcct != 0L) rcRow.getCell("open_gain_acct")?.text(formatValue(investCurr, rcOpenGainAcct, true, isDataExportMode()))
                if (openGainLTAcct != 0L) rcRow.getCell("open_gain_lt_acct")?.text(formatValue(investCurr, openGainLTAcct, true, isDataExportMode()))
                if (openGainSTAcct != 0L) rcRow.getCell("open_gain_st_acct")?.text(formatValue(investCurr, openGainSTAcct, true, isDataExportMode()))
                if (openGainETAcct != 0L) rcRow.getCell("open_gain_et_acct")?.text(formatValue(investCurr, openGainETAcct, true, isDataExportMode()))
            }
            if (rcOpenGainRpt  != 0L) rcRow.getCell("open_gain_rpt")?.text(formatValue(targetCurr, rcOpenGainRpt, true, isDataExportMode()))
            if (openGainLTRpt  != 0L) rcRow.getCell("open_gain_lt_rpt")?.text(formatValue(targetCurr, openGainLTRpt, true, isDataExportMode()))
            if (openGainSTRpt  != 0L) rcRow.getCell("open_gain_st_rpt")?.text(formatValue(targetCurr, openGainSTRpt, true, isDataExportMode()))
            if (openGainETRpt  != 0L) rcRow.getCell("open_gain_et_rpt")?.text(formatValue(targetCurr, openGainETRpt, true, isDataExportMode()))
            // Share drift is formatted in the security currency, where 0.1 share is the tolerance
            // used for hasRealMoneyDrift.
            if (sharesOpen != 0L) rcRow.getCell("shares_open")?.text(formatValue(secCurr, sharesOpen, false, isDataExportMode()))
            if (!localIsTarget) {
                if (realizedBasisAcct != 0L) rcRow.getCell("allocated_cost_basis_acct")?.text(formatValue(investCurr, realizedBasisAcct, true, isDataExportMode()))
                if (realizedValueAcct != 0L) rcRow.getCell("gross_sale_proceeds_acct")?.text(formatValue(investCurr, realizedValueAcct, true, isDataExportMode()))
            }
            if (realizedBasisRpt != 0L) rcRow.getCell("allocated_cost_basis_rpt")?.text(formatValue(targetCurr, realizedBasisRpt, true, isDataExportMode()))
            if (realizedValueRpt != 0L) rcRow.getCell("gross_sale_proceeds_rpt")?.text(formatValue(targetCurr, realizedValueRpt, true, isDataExportMode()))
            // realized gain drift: proceeds (orphan proceeds included) minus basis
            val rcRealizedGainAcct = realizedValueAcct + orphanProceedsAcct - realizedBasisAcct
            // As with the open gain, this equals the sum of the LT, ST and ET realized drifts,
            // because the ET formula includes the orphan proceeds.
            val rcRealizedGainRpt  = realizedValueRpt + orphanProceedsRptForGains - realizedBasisRpt
            if (!localIsTarget) {
                if (rcRealizedGainAcct != 0L) rcRow.getCell("realized_gain_acct")?.text(formatValue(investCurr, rcRealizedGainAcct, true, isDataExportMode()))
                if (realizedGainLTAcct != 0L) rcRow.getCell("realized_gain_lt_acct")?.text(formatValue(investCurr, realizedGainLTAcct, true, isDataExportMode()))
                if (realizedGainSTAcct != 0L) rcRow.getCell("realized_gain_st_acct")?.text(formatValue(investCurr, realizedGainSTAcct, true, isDataExportMode()))
                if (realizedGainETAcct != 0L) rcRow.getCell("realized_gain_et_acct")?.text(formatValue(investCurr, realizedGainETAcct, true, isDataExportMode()))
            }
            if (rcRealizedGainRpt != 0L) rcRow.getCell("realized_gain_rpt")?.text(formatValue(targetCurr, rcRealizedGainRpt, true, isDataExportMode()))
            if (realizedGainLTRpt != 0L) rcRow.getCell("realized_gain_lt_rpt")?.text(formatValue(targetCurr, realizedGainLTRpt, true, isDataExportMode()))
            if (realizedGainSTRpt != 0L) rcRow.getCell("realized_gain_st_rpt")?.text(formatValue(targetCurr, realizedGainSTRpt, true, isDataExportMode()))
            if (realizedGainETRpt != 0L) rcRow.getCell("realized_gain_et_rpt")?.text(formatValue(targetCurr, realizedGainETRpt, true, isDataExportMode()))
            // Labels which currency the account columns are in; it is omitted together with those
            // columns when it would repeat the report currency.
            if (!localIsTarget) rcRow.getCell("account_currency")?.text(getCurrencyIDStr(investCurr))?.reference(investCurr)
            rcRow.getCell("rpt_currency")?.text(getCurrencyIDStr(targetCurr))?.reference(targetCurr)
            rcRow.setDefaultReference(secAcct)
            // Finishes the row under the LOTRA record key with the net worth filter; it is the
            // last step and runs only when the row was added.
            addReportRowTail(rcRow, RecordKey.LOTRA, secAcct, generalNWFilter)
        }
    }
}
