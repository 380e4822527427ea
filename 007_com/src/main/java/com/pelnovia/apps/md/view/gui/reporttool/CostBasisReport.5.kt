/*
 * Builds the cost basis section of a report for one security account at a time. A CostCalculation
 * run as of a given date supplies positions, validity and unmatched sells. Those positions become
 * header, transaction, lot allocation, drift, adjustment and totals rows on a Report2, with
 * amounts converted from the investment account currency to the report currency at the as-of date.
 * The generator's fields carry state across calls: whether any basis was invalid, how many
 * securities had invalid basis, whether shares are held, and whether currencies were mixed.
 * useTaxDate changes both how positions are ordered and which date is shown.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.util.AppDebug
import kotlin.comparisons.compareBy

class CostBasisReport : ReportGenerator() {
    /**
     * When true, positions and lot allocations are sorted by their tax-date keys, and setDateCells
     * shows the tax date in the main date column.
     */
    private var useTaxDate = false
    /**
     * These flags and the counter are only ever set or incremented, never cleared, so they add up
     * over every security account that passes through this instance.
     */
    private var invalidBasis = false
    private var holdsShares = false
    private var invalidBasisSecAccts = 0
    private var detectedMixedCurrency = false

    // builds the cost basis rows for one security account: the transaction, lot and drift rows and the totals
    private fun showCostBasisReport(
        rpt: Report2,
        secAcct: Account,
        asOfDate: Int,
        investAcctCurr: CurrencyType,
        reportCurrency: CurrencyType,
        showZeroBalanceSecurities: Boolean,
        showCostBasisTxns: Boolean,
        showLotData: Boolean,
        generalNWFilter: AcctFilter,
        investAcctTxns: TxnSet,
    ): HoldCostBasisResult {
        val secAcctCurr = secAcct.currencyType
        // noXlate means no currency translation is needed. It is later used to skip the
        // report-currency rounding adjustment row.
        val noXlate = (investAcctCurr == reportCurrency)
        if(investAcctCurr != reportCurrency)
            detectedMixedCurrency = true

        // first, let's see if this security account's basis is valid and get a list of its positions

        val rows = ArrayList<ReportRow?>()
        // The calculation covers only activity up to asOfDate. All validity, position and totals
        // data below comes from this one object.
        val costBasisCalc = CostCalculation(secAcct, asOfDate, investAcctTxns, useTaxDate = useTaxDate)
        val invalidCostBasis = costBasisCalc.isCostBasisInvalid
        val unmatchedSales = costBasisCalc.unmatchedSellTxns
        if(invalidCostBasis) {
            invalidBasis = true
            invalidBasisSecAccts++
        }

        // Running sum of the report-currency amounts, each converted on its own row. It is
        // compared later with the conversion of the overall total to catch rounding drift.
        var currRptCostBasisSum: Long = 0

        if(showCostBasisTxns) {
            // with no transactions for this security, only a zero row or a header row is shown

            val latestTxns = costBasisCalc.txns
            // This early exit happens before the totals row and the holdsShares check. A security
            // with no transactions therefore gets at most a zero row in export or a header plus
            // separator in the UI, and returns zero results.
            if(latestTxns.size == 0) {
                if(showZeroBalanceSecurities) {
                    if(isDataExportMode)
                        addTxnOrZeroRow(rpt, "", true, 0, 0, 0, 0, 0, 0, null, secAcct, secAcctCurr, investAcctCurr, reportCurrency, strings.currency, null, generalNWFilter, false, false)
                    else {
                        addAccountOrSecurityHeaderRow(rpt, secAcct, true, investAcctCurr, reportCurrency, generalNWFilter, false)
                        addSepRow(rpt)
                    }
                }
                return HoldCostBasisResult(0, investAcctCurr, 0, reportCurrency)
            }

            // add a header row for this security

            rows.add(addAccountOrSecurityHeaderRow(rpt, secAcct, false, investAcctCurr, reportCurrency, generalNWFilter, invalidCostBasis))
        }

        // now add the relevant transactions for this security

        var nextTotalsRowNeedsBottomBdr = false
        if(showCostBasisTxns) {
            // Without tax dates, positions keep the calculation's order. With them, the first key
            // sorts and the second breaks ties.
            val allPositions = (if(!useTaxDate) costBasisCalc.positions else costBasisCalc.positions.sortedWith(compareBy({ positionSortKeyA(it) },{ positionSortKeyB(it) })))
            for (pos in allPositions) {
                if(pos.txn == null)
                    continue   // positions without a transaction are not shown

                // require throws IllegalArgumentException if the calculation returns a position
                // dated after asOfDate.
                require(pos.date <= asOfDate)
                // Every position that has a transaction is expected to have a predecessor. The !!
                // throws if one does not.
                val prevPos = pos.previousPos!!

                // A position that is neither a buy nor a sell and has no shares or basis is hidden
                // only when the running cost is unchanged. If the running cost moved, the row is
                // logged and kept, so the running total still reconciles.
                if(!pos.isSellTxn && !pos.isBuyTxn && pos.sharesAdded == 0L && pos.costBasis == 0L) {
                    if(pos.runningCost == prevPos.runningCost)
                        continue
                    else
                        AppDebug.ALL.log("CostBasisReport - WARNING: '" + secAcct + "' " + pos.date + " has no shares and no cost basis, but the running total moved by " + (pos.runningCost - prevPos.runningCost) + ". Row retained for adjustment. Please report this data.")
                }

                val convertedAcctBasis = pos.costBasis

                // Amounts are converted at the as-of date rate, not the transaction date rate, so
                // every row of a security uses one rate.
                val convertedRptBasis = CurrencyUtil.convertValue(pos.costBasis, investAcctCurr, reportCurrency, asOfDate)
                val convertedAcctRunningBasis = pos.runningCost
                val convertedRptRunningBasis = CurrencyUtil.convertValue(pos.runningCost, investAcctCurr, reportCurrency, asOfDate)
                currRptCostBasisSum += convertedRptBasis

                val txnType: String = if(pos.isBuyTxn) strings.sec_buy else if(pos.isSellTxn) strings.sec_sell else strings.misc

                // The identity check (===) matches the same transaction object. Unmatched sales
                // are only flagged when the basis is invalid.
                val markedUnmatched = if(invalidCostBasis) (unmatchedSales != null && unmatchedSales.any { it === pos.txn }) else false

                rows.add(addTxnOrZeroRow(rpt, txnType, false, pos.date, pos.sharesAdded, convertedAcctBasis, convertedAcctRunningBasis, convertedRptBasis, convertedRptRunningBasis, pos.txn, secAcct, secAcctCurr, investAcctCurr, reportCurrency, null, null, generalNWFilter, invalidCostBasis, markedUnmatched, pos.sharesAddedAsOfAsOf, nextTotalsRowNeedsBottomBdr))
                // The bottom-border request applies to just one row, so it is cleared once a row
                // has taken it.
                nextTotalsRowNeedsBottomBdr = false

                // Lot allocation rows appear only under sells, only when lot data is requested,
                // and never for average-cost accounts.
                if(pos.isSellTxn && showLotData && !secAcct.usesAverageCost) {
                    // add the allocation rows following this transaction

                    val sortedAlloc = pos.buyAllocations.sortedWith(if(useTaxDate) compareBy<CostCalculation.Allocation>({ allocationSortKeyA(it) }, { allocationSortKeyB(costBasisCalc, it) }) else compareBy<CostCalculation.Allocation> { allocationSortKeyB(costBasisCalc, it) })
                    var shareBalance: Long = 0
                    var costBasisAcct: Long = 0
                    var costBasisRpt: Long = 0
                    var allocIter = 0
                    // Running totals of adjusted shares and allocated basis, in both currencies,
                    // feed the drift check below. allocIter marks the first allocation row.
                    for(alloc in sortedAlloc) {
                        val buyPos = alloc.allocatedPosition
                        val overMatchedBuy = buyPos.isLotOverMatched
                        shareBalance += alloc.sharesAllocatedAdjusted
                        val nextAcctCostBasisAdd = alloc.costBasisAllocated
                        costBasisAcct += nextAcctCostBasisAdd
                        val nextRptCostBasisAdd = CurrencyUtil.convertValue(alloc.costBasisAllocated, investAcctCurr, reportCurrency, asOfDate)
                        costBasisRpt += nextRptCostBasisAdd

                        rows.add(addLotAllocationRow(rpt, secAcct, secAcctCurr, investAcctCurr, reportCurrency, buyPos.date, alloc.sharesAllocated, alloc.sharesAllocatedAdjusted, alloc.costBasisAllocated, buyPos.txn, overMatchedBuy, allocIter == 0, generalNWFilter, asOfDate))
                        allocIter++
                    }

                    // check to see if these allocations are consistent with the original sale parent row; if not, add a reconciliation row

                    if(sortedAlloc.isNotEmpty()) {
                        // The sale row's shares and basis are negated, then the allocation totals
                        // are subtracted. For example, sharesAdded of -100 with allocations
                        // summing to 100 gives shareDrift = 100 - 100 = 0, so no drift row is
                        // added.
                        var diffSellCostBasis = -convertedAcctBasis  // flip the sign
                        var diffSellCostBasisRpt = -convertedRptBasis
                        if(invalidCostBasis) {
                            // With invalid basis the sale row shows no basis. The drift then
                            // becomes the negated allocation totals.
                            diffSellCostBasis = 0  // an invalid basis shows no basis for the sale itself
                            diffSellCostBasisRpt = 0
                        }
                        var shareDrift = -pos.sharesAdded
                        shareDrift -= shareBalance
                        diffSellCostBasis -= costBasisAcct
                        diffSellCostBasisRpt -= costBasisRpt
                        val thisDrift = (shareDrift != 0L) || (diffSellCostBasis != 0L) || (diffSellCostBasisRpt != 0L)

                        if(thisDrift) {
                            rows.add(addLotDriftRow(rpt, secAcct, secAcctCurr, investAcctCurr, reportCurrency, pos.date, pos.txn?.taxDateInt ?: pos.date, shareDrift, diffSellCostBasis, diffSellCostBasisRpt, generalNWFilter))
                        }
                    }
                    if(sortedAlloc.isNotEmpty())
                        // After lot rows, the next transaction, adjustment or totals row gets a
                        // bottom border to separate it from the allocations.
                        nextTotalsRowNeedsBottomBdr = true
                }
                // The rule here is runningCost = previous runningCost + costBasis. For example,
                // previous 1000 plus basis 200 with running 1250 produces a 50 adjustment row.
                // That amount is also added to the report-currency sum so the next check stays
                // balanced.
                if(!invalidCostBasis && (pos.runningCost != (prevPos.runningCost + pos.costBasis))) {   // we need to adjust the basis to match the total
                    val totalDifferenceAcct = (pos.runningCost - (prevPos.runningCost + pos.costBasis))
                    val totalDifferenceRpt = CurrencyUtil.convertValue(totalDifferenceAcct, investAcctCurr, reportCurrency, asOfDate)
                    rows.add(addTxnOrZeroRow(rpt, txnType, false, pos.date, 0, totalDifferenceAcct, pos.runningCost, totalDifferenceRpt, convertedRptRunningBasis, pos.txn, secAcct, secAcctCurr, investAcctCurr, reportCurrency, strings.adjust, null, generalNWFilter, false, false, null, nextTotalsRowNeedsBottomBdr,  RecordKey.SARRA  ))
                    nextTotalsRowNeedsBottomBdr = false
                    currRptCostBasisSum += totalDifferenceRpt
                }
            }
        }
        // add a row if the summed report currency amounts differ from the converted total
        val currAcctCostBasis = costBasisCalc.costBasisAsOfAsOf
        val totalRptCurrBF = CurrencyUtil.convertValue(currAcctCostBasis, investAcctCurr, reportCurrency, asOfDate)
        if(!invalidCostBasis && !noXlate && showCostBasisTxns) {  // only if user wants txn visibility
            // For example, if the per-row conversions sum to 10001 but the total converts to
            // 10000, a row of -1 is added.
            val totalDifferenceRpt2 = (totalRptCurrBF - currRptCostBasisSum)
            if(totalDifferenceRpt2 != 0L) {
                rows.add(addTxnOrZeroRow(rpt, "", false, asOfDate, 0, 0, currAcctCostBasis, totalDifferenceRpt2, totalRptCurrBF, null, secAcct, secAcctCurr, investAcctCurr, reportCurrency, strings.currency, strings.report_adjustment, generalNWFilter, false, false, null, false,  RecordKey.SARCA  ))
            }
        }

        // lastly, add the totals row for the security

        val totals = costBasisCalc.getSharesAndCostBasisForAsOf()
        // A null totals result counts as zero shares.
        val shares = totals?.sharesOwnedAsOf ?: 0L
        if(shares != 0L)
            holdsShares = true
        // rows holds only rows added while transactions are shown, with null header rows filtered
        // out. When transactions are hidden, nothing is removed and no totals row is written for
        // an empty security.
        if(!showZeroBalanceSecurities && (currAcctCostBasis == 0L) && (shares == 0L) && !invalidCostBasis) { // strip this security's rows if both cost basis and shares are zero
            rows.filterNotNull().forEach { rpt.removeRow(it) }
        }
        else {
            // The active flag passed here is the negation of the account-or-parent inactive state.
            addSecurityTotalRow(rpt, currAcctCostBasis, totalRptCurrBF, !secAcct.accountOrParentIsInactive, secAcct, investAcctCurr, reportCurrency, showCostBasisTxns, generalNWFilter, invalidCostBasis, nextTotalsRowNeedsBottomBdr)
            if(showCostBasisTxns)
                addSepRow(rpt)
        }

        // Both the account-currency basis and its as-of conversion are returned, even when the
        // rows were removed.
        return HoldCostBasisResult(currAcctCostBasis, investAcctCurr, totalRptCurrBF, reportCurrency)
    }

    /**
     * Returns null, adding nothing, when export mode skips totals. Security-type accounts show the
     * parent's name in the account column and fill the security, ticker and basis type cells.
     * Other accounts show their own name. The returned row lets the caller remove it later.
     */
    private fun addAccountOrSecurityHeaderRow(rpt: Report2, acct: Account, noTxns: Boolean, acctCurr: CurrencyType, targetCurr: CurrencyType, generalNWFilter: AcctFilter, invalidBasis: Boolean = false): ReportRow? {
        if(shouldSkipTotalsWhenDataExport())
            return null
        val secAcctCurr = acct.currencyType
        val belowInvestAcct = (acct.accountType == Account.AccountType.SECURITY)
        // An account is flagged as excluded from net worth when it is eligible but the general net
        // worth filter does not match it.
        val excludeFromNW = acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)
        val inactive = acct.accountOrParentIsInactive
        // In data export mode noXlate is always false, so account currency cells are always
        // filled.
        val noXlate = (acctCurr == targetCurr && !isDataExportMode)
        var errDescription: ReportCell? = null

        val row = rpt.addRow()
        val colAcctAct = row.getCell("account_action")?.text(acct.accountName + (if(belowInvestAcct) getCurrencySuffix(secAcctCurr, null, true) else "") + (if(!isDataExportMode && belowInvestAcct) " - " + getBasisType(acct) else ""))
        row.getCell("account")?.let { it.text(if(belowInvestAcct) (acct.parentAccount?.accountName) else acct.accountName)?.reference(if(belowInvestAcct) acct.parentAccount else acct) }
        if(belowInvestAcct) {
            row.getCell("security")?.let { it.text(secAcctCurr.name)?.reference(acct) }
            row.getCell("ticker")?.let { it.text(getCurrencyIDStr(secAcctCurr))?.reference(secAcctCurr) }
        }
        row.getCell("basis_type")?.let { it.text(if(belowInvestAcct) getBasisType(acct) else null)?.reference(if(belowInvestAcct) acct else null) }

        if(invalidBasis) {
            // In the UI the error text goes into the total column and is kept so it can be styled
            // bold and negative below. Export writes a zero amount instead.
            row.getCell("total_rpt_curr")?.let { errDescription = it.text(if(!isDataExportMode) strings.cost_basis_invalid else formatValue(targetCurr, 0, true)) }
            row.getCell("rpt_currency")?.let { it.text(targetCurr.idString)?.reference(targetCurr) }
            if(isDataExportMode) {
                row.getCell("acct_currency")?.let { it.text(if(noXlate) null else acctCurr.idString)?.reference(acctCurr) }
            }
        }
        else if(noTxns) {
            row.getCell("basis_acct_curr")?.let { it.text(if(noXlate) null else formatValue(acctCurr, 0, true)) }
            row.getCell("total_acct_curr")?.let { it.text(if(noXlate) null else formatValue(acctCurr, 0, true)) }
            row.getCell("acct_currency")?.let { it.text(if(noXlate) null else acctCurr.idString)?.reference(acctCurr) }

            row.getCell("basis_rpt_curr")?.let { it.text(formatValue(targetCurr, 0, true)) }
            row.getCell("total_rpt_curr")?.let { it.text(formatValue(targetCurr, 0, true)) }
            row.getCell("rpt_currency")?.let { it.text(targetCurr.idString)?.reference(targetCurr) }
        }
        else {
            if(isDataExportMode) {
                row.getCell("acct_currency")?.let { it.text(if(noXlate) null else acctCurr.idString)?.reference(acctCurr) }
                row.getCell("rpt_currency")?.let { it.text(targetCurr.idString)?.reference(targetCurr) }
            }
        }

        populateExportCells(row, null, acct, generalNWFilter)
        // Security headers and account headers get different record keys. The header row carries
        // no total.
        addRecordKey(row, if(belowInvestAcct) RecordKey.SH else RecordKey.AH)?.totalNone()

        if(!isDataExportMode) {
            if(belowInvestAcct)
                // Security headers are right-aligned under their investment account, and account
                // headers are left-aligned.
                colAcctAct?.alignment(CellStyle.Alignment.RIGHT)
            else
                colAcctAct?.alignment(CellStyle.Alignment.LEFT)
            addStatusColorAndDescriptionToCells(excludeFromNW, inactive, false, colAcctAct, null, null)
            row.defaultStyle = CellStyle.Style.BOLD
            errDescription?.styleBold()?.colorNegative()
        }
        row.defaultReference = acct

        return row
    }

    /**
     * The main date column shows the tax date or the transaction date, depending on useTaxDate.
     * When the two are equal outside export, the separate tax and transaction date columns are
     * left empty. Returns the main date cell, or null if the layout has none.
     */
    private fun setDateCells(row: ReportRow, txnDate: Int, taxDate: Int): ReportCell? {
        val dateCell = row.getCell("date")?.text(_dateFormat.format(if(useTaxDate) taxDate else txnDate))
        // both dates are shown when exporting or when they differ
        val showBoth = isDataExportMode || taxDate != txnDate
        row.getCell("tax_date")?.let { it.text(if(showBoth) _dateFormat.format(taxDate) else "") }
        row.getCell("txn_date")?.let { it.text(if(showBoth) _dateFormat.format(txnDate) else "") }
        return dateCell
    }

    /**
     * Each cell is filled only if the row's layout has that column, because getCell returning null
     * skips the write. The base account is the ancestor at depth 1, which may be null.
     */
    private fun populateExportCells(row: ReportRow, errorStr: String?, acct: Account, generalNWFilter: AcctFilter) {
        row.getCell("error")?.let { it.text(errorStr) }
        row.getCell("full_account_path")?.let { it.text(acct.fullAccountName) }
        val base = acct.getParentAtDepth(1)
        row.getCell("base_account")?.let { it.text(base?.accountName)?.reference(base) }
        row.getCell("account_type")?.let { it.text(acct.accountType.toString()) }
        row.getCell("status")?.let { it.text(if(acct.accountOrParentIsInactive) strings.account_is_inactive else "") }
        // Applies the same net worth exclusion rule as the header row, writing the "no" string
        // only for excluded accounts.
        row.getCell("incl_networth")?.let { it.text(if(acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else "") }
    }
}
