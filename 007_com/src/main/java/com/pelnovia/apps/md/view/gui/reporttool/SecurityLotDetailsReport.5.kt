/*
 * Builds a lot-by-lot capital gains report for lot-based security accounts, grouped under their
 * investment accounts. For each security it runs a `CostCalculation` as of the cut-off date, then
 * runs it again with a generated unrealized sale of the shares still held, so open lots also carry
 * a value and a gain. It writes rows for each lot and its sales, unmatched sales, sale fees,
 * shorts and covers, then a security total. Each security's `Totalizer` rolls into an account
 * `Totalizer` and then into a grand `Totalizer`. The class fields, above all `targetCurrency`,
 * must be set before `generateNormalReport` runs; the two `detected…` flags are set as side
 * effects while it runs.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.util.DateUtil
import kotlin.math.roundToLong

/**
 * A `ReportGenerator` that holds report-wide settings and warning flags in fields, which the
 * report-assembly method reads and sets while it builds rows.
 */
class SecurityLotDetailsReport : ReportGenerator() {

    /**
     * Set to true once any security's investment currency differs from `targetCurrency`; it is
     * never reset here, so it stays true for the rest of the run.
     */
    private var detectedMixedCurrency = false
    /**
     * Set to true once the adjusted shares allocated to some sale do not add up to the shares that
     * sale actually sold.
     */
    private var detectedSoldAllocatedMismatch = false
    /**
     * When true, each lot row also gets long-term, short-term and (if non-zero) error-term gain
     * cells, next to the combined gain.
     */
    private var showStLt = false
    /**
     * Chooses whether lots and sales are ordered, and classified, by `txnOrTaxDate` instead of the
     * plain transaction date; it is also passed to every `CostCalculation`.
     */
    private var useTaxDate = false
    /**
     * Report currency for every `*_rpt` column and every `Totalizer`; it is read with `!!`
     * throughout, so it must be non-null before a report is generated.
     */
    private var targetCurrency: CurrencyType? = null

    companion object

    /**
     * Writes the account, security, lot, sale, fee, short and cover rows for every selected security account,
     * followed by the account and grand totals. Returns whether the report has any rows.
     */
    private fun generateNormalReport(
        report: Report2,
        secAccountsByInvestAcct: Map<Account, List<Account>>,
        userAsOfDate: Int,
        showLotSales: Boolean,
        sortLotsByStatus: Boolean,
        showOpenLots: Boolean,
        showPartiallySoldLots: Boolean,
        showFullySoldLots: Boolean,
        showErrors: Boolean,
        showShortCovers: Boolean,
        showSecuritiesWithNoActivity: Boolean,
        showSellZeroTxnsWithNoGains: Boolean,
    ): Boolean {
        // `allFiltersOff` is true only when every lot/sale category is hidden; it then suppresses
        // the security header rows and the separators between securities.
        val allFiltersOff = !showOpenLots && !showPartiallySoldLots && !showFullySoldLots && !showErrors && !showShortCovers
        // `lotFiltersApplied` is true when at least one category is hidden; it only tells the
        // final warning row that some rows may be filtered out.
        val lotFiltersApplied = !showOpenLots || !showPartiallySoldLots || !showFullySoldLots || !showErrors || !showShortCovers

        // A single cut-off date drives balances, cost calculations, sale filtering and currency
        // conversion dates below.
        val asOfDate = userAsOfDate

        // In order to calculate gains at different points in time, retrieve capital gains from earliest valid date to 'asOfDate'
        val fullGainsDateRange = DateRange(DateRange.DATE_RANGE_EARLIEST_VALID, asOfDate)

        // Error trackers for the whole report, declared as `LinkedHashSet`s so that a lot,
        // security or sale flagged more than once is counted only once in the final warning row.
        val lotsWithErrors = LinkedHashSet<SplitTxn>()
        val securitiesWithErrors = LinkedHashSet<Account>()
        var totalShortSales = 0
        // Totals, in the report currency, of open gains from securities whose cost basis is
        // invalid and of error-term open gains; both are passed to the warning row.
        var errorUnrealizedGainTarget = 0L
        var errorTermGainsTarget = 0L
        val salesWithErrors = LinkedHashSet<SplitTxn>()

        // Initialise our Totalizer objects
        val grandTotalizer = Totalizer(targetCurrency!!)

        // --------------------------------------------------------------------------------------
        // Create data structures which allow rapid balance lookups by Account
        // --------------------------------------------------------------------------------------
        // Calculate the net worth eligibility/filtering for every account we intend to enumerate
        val generalNWCalculator = NetWorthCalculator(book, targetCurrency!!)
        // Passing false makes the calculator honour each account's own net-worth flags, so the
        // filter below reflects which accounts really count toward net worth.
        generalNWCalculator.setIgnoreAccountSpecificNetWorthFlags(false)
        // This filter is only used to pick status colours and to pass into each row tail; a
        // net-worth-eligible account that it rejects is marked as excluded.
        val generalNWFilter = generalNWCalculator.getAccountFilter()

        // Compute a map of Accounts to their balance values as of the report's cut-off date
        val asOfDateBalances = NetWorthCalculator.Companion.computeAccountBalancesByAsOfDates(
            book, secAccountsByInvestAcct.values.flatten().toSet(), intArrayOf(asOfDate), useTaxDate = false
        )

        // --------------------------------------------------------------------------------------
        // For speed, we want to get all transactions related to each Security Account
        // --------------------------------------------------------------------------------------
        // Get all Security Accounts we are inspecting
        val selSecAccts: Set<Account> = secAccountsByInvestAcct.values.flatten().toSet()

        // Find all transactions related to the Security Accounts in our selection
        val selSecAcctsTxns1 = book.transactionSet.getTransactions(object : TxnSearch {
            // Returns false so that the search checks each transaction with `matches` instead of
            // returning everything.
            override fun matchesAll(): Boolean = false
            // Only transactions posted directly to one of the selected security accounts are kept.
            override fun matches(txn: Txn): Boolean = selSecAccts.contains(txn.account)
        })

        // Create a Map by Account : TxnSet
        val txnsBySecAcct = HashMap<Account, TxnSet>()
        // Groups the single search result by account, so each security later reads its own
        // `TxnSet` without searching the book again.
        for (txn in selSecAcctsTxns1) {
            // `getOrPut` creates a `TxnSet` the first time an account appears and reuses it after
            // that, so all of that account's transactions end up in one set.
            txnsBySecAcct.getOrPut(txn.account) { TxnSet() }.addTxn(txn)
        }

        // --------------------------------------------------------------------------------------
        // Main report-assembly routine ...
        // --------------------------------------------------------------------------------------
        for ((investAcct, secAccounts) in secAccountsByInvestAcct) {
            // Prepare the Invest Account row (but DO NOT track the current row!)
            val ahRow: ReportRow?
            if (shouldSkipTotalsWhenDataExport()) {
                ahRow = null // Totals are skipped under 'data export' mode
            } else {
                // The account header row is written before its securities; it is removed again at
                // the end of this loop when none of them is shown.
                ahRow = report.addRow()
                val acctCell = ahRow
                    .getCell("account_action")?.text(investAcct.accountName)
                // The `account` column carries the investment account name on every row type, so
                // sorted or exported rows can still be grouped by account.
                ahRow.getCell("account")?.text(investAcct.accountName)?.reference(investAcct)
                ahRow.setDefaultReference(investAcct)
                // `RecordKey.AH` marks this as an account header record in the row tail.
                addReportRowTail(ahRow, RecordKey.AH, investAcct, generalNWFilter)

                // Set the account status colour and description text
                addStatusColorAndDescriptionToCells(
                    investAcct.isAccountNetWorthEligible && !generalNWFilter.matches(investAcct),
                    investAcct.getAccountOrParentIsInactive(),
                    acctCell = acctCell
                )
            }

            // Initialise the Account's totals
            val acctTotalizer = Totalizer(targetCurrency!!)
            // Becomes true when any security in this account has an invalid cost basis;
            // `writeAccountTotal` uses it to flag the account total row.
            var acctHasError = false
            // Counts the securities that survive the no-activity filter; zero means the account
            // header row is dropped.
            var securitiesShownForThisAccount = 0

            // Each security is handled on its own: its own cost calculations, its rows, then its
            // totals rolled into `acctTotalizer`.
            for (secAcct in secAccounts) {
                // Lot status: 0 = fully sold, 1 = partially sold, 2 = open
                fun statusPriority(pos: CostCalculation.Position): Int {
                    // Adds up the shares every sale took from this lot; for example, a lot with
                    // `sharesAdded` 100 and sales of 30 and 10 gives 40, which is partially sold
                    // (1).
                    val soldShares = pos.sellAllocations.sumOf { it.sharesAllocated }
                    return when {
                        // No shares taken means the lot is still fully open, so it ranks last (2)
                        // when lots are sorted by status.
                        soldShares == 0L -> 2
                        // Uses `>=` so that a lot over-allocated past its own size still counts as
                        // fully sold (0) rather than partially sold.
                        soldShares >= pos.sharesAdded -> 0
                        else -> 1
                    }
                }

                // A sale's fee is shown when any lot it draws from passes the lot filters
                fun feeMatchesLotFilter(sellPos: CostCalculation.Position): Boolean =
                    sellPos.buyAllocations.any { alloc ->
                        val lotPos = alloc.allocatedPosition
                        // Uses the same rule as `showThisLot` below: an over-matched lot passes
                        // when errors are shown, otherwise its sold status picks the filter, so a
                        // fee is visible when any lot behind its sale is visible.
                        if (lotPos.isLotOverMatched && showErrors) {
                            true
                        } else when (statusPriority(lotPos)) {
                            0 -> showFullySoldLots
                            1 -> showPartiallySoldLots
                            else -> showOpenLots
                        }
                    }

                // Average-cost accounts have no lots to list, so the caller must remove them
                // before this point; reaching here with one throws and stops the whole report.
                if (secAcct.usesAverageCost) {
                    // Only lot-based security accounts are handled here
                    throw IllegalArgumentException(
                        "SecurityLotDetailsReport: average-cost security account reached the main loop: '" + secAcct.fullAccountName + "'"
                    )
                }
                // Get the transactions relating to the current Account or an empty TxnSet if none exists
                val secAcctTxns = txnsBySecAcct.getOrDefault(secAcct, TxnSet())

                // Calculate values for this account at a point in time (without additional unrealized sale transactions)
                val costCalculation = CostCalculation(secAcct, asOfDate, secAcctTxns, useTaxDate = useTaxDate)

                run {
                    // Activity means at least one buy or sell position in the calculation without
                    // the unrealized sale; a security with neither is dropped later unless
                    // `showSecuritiesWithNoActivity` is set.
                    val hasActivityInRange = costCalculation.positions.any { it.isBuyTxn || it.isSellTxn }
                    // Was an 'error' encountered while performing this `CostCalculation`?
                    val secErrorFlag = costCalculation.isCostBasisInvalid
                    // An invalid cost basis marks both the security (for the warning row and
                    // column notes) and the whole investment account (for its total row).
                    if (secErrorFlag) {
                        securitiesWithErrors.add(secAcct)
                        acctHasError = true
                    }

                    // Get the Security Account's value from our Accounts-to-balances map
                    // NOTE: `getBalance()` will return 'null' if the current Account is not in our map
                    val balance = asOfDateBalances.getBalance(secAcct)
                    // The balances were computed for exactly the same set of accounts as
                    // `secAccounts`, so a missing entry stops the report instead of being treated
                    // as zero.
                    if (balance == null) {
                        throw RuntimeException("ERROR: `asOfDateBalances.getBalance()` secAcct: '" + secAcct.fullAccountName + "' not found?")
                    }
                    // The balance amount is used as the security's share count as of the cut-off
                    // date; it decides whether an unrealized sale is needed and sets the open
                    // value.
                    val secAcctSharesFromBalance = balance.amount
                    var shRow: ReportRow? = null
                    // No security header row is written when every filter is off or when totals
                    // are skipped for data export; `shRow` then stays null and is not removed
                    // later.
                    if (!allFiltersOff && !shouldSkipTotalsWhenDataExport()) {
                        /*
                         * Add the Security Account row (but DO NOT track the row!)
                         */
                        shRow = report.addRow()
                        val acctCell = shRow
                            .getCell("account_action")?.text("  " + secAcct.accountName + getCurrencySuffix(secAcct.currencyType, null, true))
                        shRow.getCell("account")?.text(investAcct.accountName)?.reference(investAcct)
                        shRow.getCell("security")?.text(secAcct.currencyType.name)?.reference(secAcct)
                        shRow.getCell("ticker")?.text(getCurrencyIDStr(secAcct.currencyType))?.reference(secAcct.currencyType)
                        shRow.getCell("basis_type")?.text(getBasisType(secAcct))
                        shRow.setDefaultReference(secAcct)
                        // `RecordKey.SH` marks a security header record.
                        addReportRowTail(shRow, RecordKey.SH, secAcct, generalNWFilter)

                        // Set the account status colour and description text
                        addStatusColorAndDescriptionToCells(
                            secAcct.isAccountNetWorthEligible && !generalNWFilter.matches(secAcct),
                            secAcct.getAccountOrParentIsInactive(),
                            acctCell = acctCell
                        )
                    }

                    // Initialise the Security Account's totals
                    val secTotalizer = Totalizer(targetCurrency!!)
                    // `secTotalizer` is filled below only from valid realized gains, while
                    // `rowSumTotalizer` is filled by the row writers with the values they put on
                    // rows; `writeSecurityTotal` gets both.
                    val rowSumTotalizer = Totalizer(targetCurrency!!)
                    // Share counters for the security total: shares bought, shares allocated and
                    // shares sold up to the cut-off date, and shares still open, each added up
                    // from the lot, orphan, short and cover rows.
                    var secPurchasedShares = 0L
                    var secAllocatedInRangeShares = 0L
                    var secSoldInRangeShares = 0L
                    var secOpenShares = 0L

                    // Stays null when no shares are held, so the second calculation is skipped and
                    // `costCalculation` is reused.
                    var dummyUnrealizedSaleTxn: SplitTxn? = null
                    // With, for example, 50 shares still held, the remaining lots as of the
                    // cut-off date become one generated sale so each open lot gets an allocation
                    // and an unrealized gain; the `!!` throws if no remaining lots are returned.
                    if (secAcctSharesFromBalance != 0L) {
                        // Generate an unrealized sale txn from remaining lots
                        val remainingLots = InvestUtil.getRemainingLots(book, secAcct, asOfDate)!!
                        dummyUnrealizedSaleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, remainingLots, asOfDate)
                    }

                    // Calculate CostCalculation values again with our dummy sell txn
                    val costCalculationWithUnrealized =
                        if (dummyUnrealizedSaleTxn != null) {
                            // The same transactions are run again with the generated sale; the
                            // first calculation stays in use for activity, errors, lot rows and
                            // orphan checks, so the generated sale does not appear there.
                            CostCalculation(secAcct, asOfDate, secAcctTxns, unrealizedSaleTxn = dummyUnrealizedSaleTxn, useTaxDate = useTaxDate)
                        } else costCalculation

                    // Currencies and the long-term cut-off come from the calculation that includes
                    // the unrealized sale; `secCurr` holds share quantities, `investCurr` holds
                    // money amounts.
                    val secCurr = costCalculationWithUnrealized.secCurr
                    val investCurr = costCalculationWithUnrealized.investCurr
                    if (investCurr != targetCurrency) {
                        // Any security priced in another currency raises the mixed-currency flag,
                        // which stays set for the rest of the run.
                        detectedMixedCurrency = true
                    }
                    // Used as the long-term boundary for a sale that has no usable classification
                    // date (date `<= 0`).
                    val ltCutoffDate = costCalculationWithUnrealized.longTermCutoffDate

                    // Takes every gain result from the earliest valid date up to the cut-off,
                    // including the unrealized one, keyed by its sale transaction; results without
                    // a transaction are dropped, and with duplicate keys `toMap` keeps the last
                    // one.
                    val gainsByTxn: Map<SplitTxn, CapitalGainResult> =
                        costCalculationWithUnrealized.getListGainsForDateRange(fullGainsDateRange)
                            .mapNotNull { gr -> gr.txn?.let { it to gr } }
                            .toMap()

                    // Track all sales which cause problems in cost-basis assignment so that we can include a warning row
                    var invalidSales: Set<SplitTxn> = costCalculation.unmatchedSellTxns?.toSet() ?: emptySet()
                    // Sales whose gain result is invalid but which still matched lots ('sell zero'
                    // sales) are added only when this option is on; the generated sale is left
                    // out.
                    if (showSellZeroTxnsWithNoGains) {
                        // NOTE: The dummy unrealized sale txn is not included because it is not a real sale
                        val sellZeroSalesSrc = gainsByTxn.values.filter { gr -> !gr.isValid && gr.txn != dummyUnrealizedSaleTxn }.mapNotNull { it.txn }
                        invalidSales += sellZeroSalesSrc
                    }

                    // `invalidSales` minus the unmatched sales leaves the 'sell zero' sales
                    val sellZeroSales: Set<SplitTxn> = invalidSales - (costCalculation.unmatchedSellTxns?.toSet() ?: emptySet())

                    // Map each buy transaction to its allocation against the dummy unrealized sale txn
                    val dummyAllocByBuyTxn: Map<SplitTxn, CostCalculation.Allocation> =
                        if (dummyUnrealizedSaleTxn != null) {
                            // For each buy lot, finds the allocation taken by the generated sale,
                            // which is the part of that lot still open; lots with nothing open are
                            // left out of the map.
                            costCalculationWithUnrealized.positions.filter { it.isBuyTxn }.mapNotNull { p ->
                                p.txn?.let { txn ->
                                    p.sellAllocations.firstOrNull { alloc -> alloc.allocatedPosition.txn === dummyUnrealizedSaleTxn }?.let { alloc ->
                                        txn to alloc
                                    }
                                }
                            }.toMap()
                        } else emptyMap()
                    // The total shares still open across all lots; for example, lots with 30 and
                    // 20 shares left give 50.
                    val totalDummyAllocShares: Long = dummyAllocByBuyTxn.values.sumOf { it.sharesAllocated }

                    // Calculate the OPEN-position price-per-share in BOTH the Account and Report currencies
                    val openValuePricePerShare: Double? =
                        if (totalDummyAllocShares != 0L) {
                            // Converts the held balance at the cut-off date into the investment
                            // currency; dividing by the open shares gives a per-share value, so a
                            // value of 5,000 over 50 open shares gives 100.
                            val realBalanceValueAcct = CurrencyUtil.convertValue(
                                secAcctSharesFromBalance, secCurr, investCurr,
                                getCurrencyConversionDate(asOfDate, asOfDate)
                            )
                            // Both sides are turned into decimals with their own currency's scale
                            // before dividing, so the result is a plain price per share.
                            investCurr.getDoubleValue(realBalanceValueAcct) / secCurr.getDoubleValue(totalDummyAllocShares)
                        } else null

                    // The same price in the report currency; both prices stay null when nothing is
                    // open, and the lot rows get no open value then.
                    val openValuePricePerShareRpt: Double? =
                        if (totalDummyAllocShares != 0L) {
                            // The conversion date comes from `getCurrencyConversionDate(asOfDate,
                            // asOfDate)`, so both prices use the same rate date.
                            val realBalanceValueRpt = CurrencyUtil.convertValue(
                                secAcctSharesFromBalance, secCurr, targetCurrency!!,
                                getCurrencyConversionDate(asOfDate, asOfDate)
                            )
                            targetCurrency!!.getDoubleValue(realBalanceValueRpt) / secCurr.getDoubleValue(totalDummyAllocShares)
                        } else null

                    // ----------------------------------------------
                    // Enumerate each 'buy' transaction (excluding short covers)
                    // ----------------------------------------------
                    val lotPositions = costCalculation.positions
                        .filter { it.isBuyTxn && it.txn?.parentTxn?.getInvestTxnType() != InvestTxnType.COVER }
                    // Without status sorting and without tax dates the lots keep the order the
                    // calculation produced; in tax-date mode the plain date only breaks ties.
                    val sortedLotPositions = if (!sortLotsByStatus) {
                        if (useTaxDate) {
                            lotPositions.sortedWith(compareBy<CostCalculation.Position>({ it.txnOrTaxDate }, { it.date }))
                        } else {
                            lotPositions
                        }
                    } else {
                        if (useTaxDate) {
                            // Status sorting puts fully sold lots first (0), then partially sold
                            // (1), then open (2), ordered by date within each group.
                            lotPositions.sortedWith(compareBy<CostCalculation.Position>({ statusPriority(it) }, { it.txnOrTaxDate }, { it.date }))
                        } else {
                            lotPositions.sortedWith(compareBy<CostCalculation.Position>({ statusPriority(it) }, { it.date }))
                        }
                    }

                    // Updated only for lots that are shown, so separators fall only between
                    // visible status groups, and no separator comes before the first one.
                    var prevStatusPriority: Int? = null
                    for (pos in sortedLotPositions) {
                        val thisStatusPriority = statusPriority(pos)

                        // An over-matched lot had more shares allocated to sales than it held; it
                        // is recorded for the warning row even when the lot itself is hidden.
                        val isOverMatched = pos.isLotOverMatched
                        if (isOverMatched) {
                            // An over-sell condition for this lot was encountered while performing our 'cost basis' calculations,
                            // track its presence so that we can warn the user later on.
                            pos.txn?.let { lotsWithErrors.add(it) }
                            securitiesWithErrors.add(secAcct)
                        }

                        // With errors shown, an over-matched lot is listed whatever its status;
                        // otherwise its sold status picks the filter that decides.
                        val showThisLot = if (isOverMatched && showErrors) {
                            true
                        } else when (thisStatusPriority) {
                            0 -> showFullySoldLots
                            1 -> showPartiallySoldLots
                            else -> showOpenLots
                        }

                        var dummyAlloc: CostCalculation.Allocation? = null
                        // Separators are only used when lots are grouped by status; with date
                        // order a status change adds no row.
                        if (sortLotsByStatus) {
                            if (showThisLot) {
                                // ----------------------------------------------
                                // Add row separators with each change in status
                                // ----------------------------------------------
                                if (prevStatusPriority != null && prevStatusPriority != thisStatusPriority) {
                                    addSepRow(report)
                                }
                                prevStatusPriority = thisStatusPriority
                            }
                        }

                        // Add buy position ['lot'] information
                        val txn = pos.txn
                        if (txn != null) {
                            // A lot without a transaction, or with no shares left, gets no open
                            // allocation, so `writeLotRow` writes no unrealized part for it.
                            dummyAlloc = dummyAllocByBuyTxn[txn]
                        }
                        // `writeLotRow` still runs for hidden lots and is told `showThisLot`; its
                        // `row` may be null, which is why the lot row is written to below with
                        // `?.`.
                        val lotRowResult = writeLotRow(
                            report, secAcct, secCurr, investCurr,
                            pos, dummyAlloc, asOfDate, openValuePricePerShare,
                            openValuePricePerShareRpt, dummyUnrealizedSaleTxn,
                            isOverMatched, rowSumTotalizer, generalNWFilter, showThisLot
                        )
                        val lotRow = lotRowResult.row
                        // Purchased and open shares are counted for every lot, shown or hidden, so
                        // the security total does not depend on the filters.
                        secPurchasedShares += lotRowResult.purchasedShares
                        secOpenShares += lotRowResult.openShares

                        // ----------------------------------------------
                        // Add sale transactions related to lot
                        // ----------------------------------------------
                        var lotAllocatedTotal = 0L
                        var lotAllocatedTotalRpt = 0L
                        var lotSalesCount = 0
                        var lotProceedsTotal = 0L
                        var lotProceedsTotalRpt = 0L
                        var lotGainLTAcct = 0L
                        var lotGainLTRpt = 0L
                        var lotGainSTAcct = 0L
                        var lotGainSTRpt = 0L
                        var lotGainETAcct = 0L
                        var lotGainETRpt = 0L
                        var lotAllocatedInRangeShares = 0L
                        var lotSoldInRangeShares = 0L

                        // Sort the sell-allocation records by the sale transactions' dates
                        // (by tax date first when in “tax date” mode).
                        val list3 = pos.sellAllocations
                            .filter { alloc ->
                                val sellTxn = alloc.allocatedPosition.txn
                                // Leaves out the generated unrealized sale and any sale dated
                                // after the cut-off, so only realized sales up to `asOfDate` are
                                // listed under the lot.
                                sellTxn != null && sellTxn !== dummyUnrealizedSaleTxn && alloc.allocatedPosition.date <= asOfDate
                            }
                            .let { allocs ->
                                if (useTaxDate) {
                                    allocs.sortedWith(
                                        compareBy<CostCalculation.Allocation>(
                                            { it.allocatedPosition.txnOrTaxDate },
                                            { it.allocatedPosition.date })
                                    )
                                } else allocs.sortedBy { it.allocatedPosition.date }
                            }

                        for (alloc in list3) {
                            val sellPos = alloc.allocatedPosition
                            // The filter above already dropped allocations without a sale
                            // transaction, so the `!!` holds here.
                            val saleTxn = sellPos.txn!!
                            val saleDate = sellPos.date
                            val saleClassDate = sellPos.txnOrTaxDate
                            // A sale that is unmatched, or 'sell zero' when that option is on, is
                            // an error sale; it is recorded even when its row is hidden.
                            val isErrorSale = invalidSales.contains(saleTxn)
                            if (isErrorSale) {
                                salesWithErrors.add(saleTxn)
                            }

                            // Steps the sale's classification date back with
                            // `DateUtil.incrementDate(saleClassDate, -1, 0, 0)`; when that date is
                            // not set (`<= 0`), the calculation's own long-term cut-off is used
                            // instead.
                            val ltDate = if (saleClassDate <= 0) ltCutoffDate else DateUtil.incrementDate(saleClassDate, -1, 0, 0)
                            val buyLotOverMatched = pos.isLotOverMatched
                            val isErrorAllocation = isErrorSale || buyLotOverMatched
                            // The lot is long-term only if its own date falls strictly before that
                            // boundary; a lot bought exactly on it counts as short-term.
                            val isLongTerm = pos.txnOrTaxDate < ltDate

                            // ----------------------------------------------
                            // Calculate allocated amounts from Sell-Allocation info (NOT redistributed)
                            // ----------------------------------------------
                            val lotCostBasis = alloc.costBasisAllocated
                            // This cost basis is the raw allocated amount from the calculation, in
                            // the investment currency, before any share rounding is spread out.
                            lotAllocatedTotal += lotCostBasis

                            // Sell positions add negative shares, so negating gives the positive
                            // number of shares sold; for example, -100 becomes 100.
                            val totalSharesForSale = -sellPos.sharesAdded
                            // Calculate PROPORTIONAL proceeds allocated to the current Buy Txn
                            val proceedsAcct = if (totalSharesForSale == 0L) {
                                // A sale of zero shares would divide by zero, so it gets no
                                // proceeds.
                                0L
                            } else {
                                (saleTxn.parentAmount.toDouble() * alloc.sharesAllocated / totalSharesForSale).roundToLong()
                            }

                            // ----------------------------------------------
                            // Apply new `sharesAllocatedAdjusted` values so that the ultimate number of shares
                            // allocated matches the number of shares sold (redistributes rounding error)
                            // NOTE: Yes, this will be run multiple times per Sell Txn. ('Stateless' algorithm)
                            // ----------------------------------------------
                            val saleAllocs = sellPos.buyAllocations.sortedWith(
                                compareBy<CostCalculation.Allocation>(
                                    { it.allocatedPosition.txnOrTaxDate },
                                    { it.allocatedPosition.date })
                            )
                            // Sums the adjusted allocations of every lot this sale drew from; when
                            // they differ from the shares sold, the mismatch flag is set and the
                            // rounding below spreads the difference.
                            val totalAllocForSale = saleAllocs.sumOf { it.sharesAllocatedAdjusted }
                            if (totalAllocForSale != totalSharesForSale) {
                                detectedSoldAllocatedMismatch = true
                            }

                            val soldRaw: Long
                            val soldAdjusted: Long
                            // `allocBefore` sums the lots ordered before this one; if this lot is
                            // missing from the list, `allocThis` is 0 and the lot gets no sold
                            // shares.
                            val allocBefore = saleAllocs.takeWhile { it.allocatedPosition != pos }.sumOf { it.sharesAllocatedAdjusted }
                            val allocThis = saleAllocs
                                .firstOrNull { it.allocatedPosition == pos }
                                ?.sharesAllocatedAdjusted ?: 0L
                            // Rounding the running total and subtracting the previous one keeps
                            // the per-lot parts adding up to the sale. For example, 10 shares sold
                            // over allocations 1, 1, 1 gives round(3.33)-0=3, round(6.67)-3=4,
                            // round(10)-7=3, which adds up to 10.
                            soldRaw = if (totalAllocForSale == 0L) 0L else {
                                (totalSharesForSale.toDouble() * (allocBefore + allocThis) / totalAllocForSale).roundToLong() -
                                        (totalSharesForSale.toDouble() * allocBefore / totalAllocForSale).roundToLong()
                            }
                            // Restates the sold shares in share units as of the cut-off date,
                            // applying splits between the sale date and `asOfDate`.
                            soldAdjusted = secCurr.adjustValueForSplitsInt(saleDate, soldRaw, asOfDate)
                            lotSoldInRangeShares += soldAdjusted
                            // Writes the sale row, which is hidden when the lot or the sale rows
                            // are hidden, and returns the basis in the report currency, the
                            // adjusted shares allocated and the proceeds in the report currency.
                            val rptOut = writeLotSaleRow(
                                report, secAcct, secCurr, investCurr,
                                sellPos, alloc, lotCostBasis, proceedsAcct,
                                soldRaw, soldAdjusted, isLongTerm, saleDate, asOfDate,
                                isErrorAllocation, showLotSales, rowSumTotalizer, generalNWFilter, showThisLot,
                                lotRowResult.statusText
                            )
                            // Values from the returned triple; the report-currency amounts are
                            // converted by `writeLotSaleRow`, not here.
                            val basisRpt = rptOut.first
                            val sharesAllocatedAdjusted = rptOut.second
                            val proceedsRpt = rptOut.third

                            lotAllocatedTotalRpt += basisRpt

                            lotSalesCount++
                            lotProceedsTotal += proceedsAcct
                            lotProceedsTotalRpt += proceedsRpt

                            // An error sale or an over-matched lot puts the gain in the error-term
                            // bucket, which takes priority over the long/short split; each
                            // allocation's gain goes into exactly one bucket.
                            if (isErrorAllocation) {
                                lotGainETAcct += proceedsAcct - lotCostBasis
                                lotGainETRpt += proceedsRpt - basisRpt
                            } else if (isLongTerm) {
                                lotGainLTAcct += proceedsAcct - lotCostBasis
                                lotGainLTRpt += proceedsRpt - basisRpt
                            } else {
                                lotGainSTAcct += proceedsAcct - lotCostBasis
                                lotGainSTRpt += proceedsRpt - basisRpt
                            }
                            lotAllocatedInRangeShares += sharesAllocatedAdjusted
                        }

                        // ----------------------------------------------
                        // Add final lot row values (totals from all allocations)
                        // ----------------------------------------------
                        // Sum of all cost basis allocations
                        if (investCurr != targetCurrency || isDataExportMode()) {
                            // Account-currency cells are only filled when that currency differs
                            // from the report currency, or always in data export, to avoid two
                            // identical columns.
                            lotRow?.getCell("allocated_cost_basis_acct")?.text(formatValue(investCurr, lotAllocatedTotal, true, isDataExportMode()))
                        }
                        lotRow?.getCell("allocated_cost_basis_rpt")?.text(formatValue(targetCurrency!!, lotAllocatedTotalRpt, true, isDataExportMode()))

                        // Add all gains data for this lot
                        if (lotSalesCount > 0) {
                            // Enter the SUM of gains from allocations

                            val lotGainAcct = lotProceedsTotal - lotAllocatedTotal
                            // The lot's gain is its total proceeds minus its total allocated
                            // basis, which equals the sum of its three term buckets.
                            val lotGainRpt = lotProceedsTotalRpt - lotAllocatedTotalRpt
                            if (investCurr != targetCurrency || isDataExportMode()) {
                                lotRow?.getCell("gross_sale_proceeds_acct")
                                    ?.text(formatValue(investCurr, lotProceedsTotal, true, isDataExportMode()))
                                lotRow?.getCell("realized_gain_acct")
                                    ?.text(formatValue(investCurr, lotGainAcct, true, isDataExportMode()))
                                // The term breakdown is only written when long-term/short-term
                                // display is on.
                                if (showStLt) {
                                    lotRow?.getCell("realized_gain_lt_acct")
                                        ?.text(formatValue(investCurr, lotGainLTAcct, true, isDataExportMode()))
                                    lotRow?.getCell("realized_gain_st_acct")
                                        ?.text(formatValue(investCurr, lotGainSTAcct, true, isDataExportMode()))
                                    // The error-term cell is left empty unless some of this lot's
                                    // gain fell into that bucket.
                                    if (lotGainETAcct != 0L) {
                                        lotRow?.getCell("realized_gain_et_acct")
                                            ?.text(formatValue(investCurr, lotGainETAcct, true, isDataExportMode()))
                                    }
                                }
                            }

                            lotRow?.getCell("gross_sale_proceeds_rpt")
                                ?.text(formatValue(targetCurrency!!, lotProceedsTotalRpt, true, isDataExportMode()))
                            lotRow?.getCell("realized_gain_rpt")
                                ?.text(formatValue(targetCurrency!!, lotGainRpt, true, isDataExportMode()))
                            // The same term breakdown in the report currency, filled even when the
                            // account currency matches it.
                            if (showStLt) {
                                lotRow?.getCell("realized_gain_lt_rpt")
                                    ?.text(formatValue(targetCurrency!!, lotGainLTRpt, true, isDataExportMode()))
                                lotRow?.getCell("realized_gain_st_rpt")
                                    ?.text(formatValue(targetCurrency!!, lotGainSTRpt, true, isDataExportMode()))
                                if (lotGainETRpt != 0L) {
                                    lotRow?.getCell("realized_gain_et_rpt")
                                        ?.text(formatValue(targetCurrency!!, lotGainETRpt, true, isDataExportMode()))
                                }
                            }
                        }

                        // The number of shares allocated from a lot should equal the number of shares sold from the lot.
                        // We flag a red font whenever this is NOT the case, but only when NOT in `data_export` mode.
                        val lotSoldDiffers = !isDataExportMode() && lotSoldInRangeShares != lotAllocatedInRangeShares
                        lotRow?.getCell("shares_allocated")?.text(formatValue(secCurr, lotAllocatedInRangeShares, false, isDataExportMode()))
                            ?.let { if (lotSoldDiffers) it.colorNegative() }
                        lotRow?.getCell("shares_sold")?.text(formatValue(secCurr, lotSoldInRangeShares, false, isDataExportMode()))
                            ?.let { if (lotSoldDiffers) it.colorNegative() }

                        // Lot share counts roll into the security counters even when the lot row
                        // is hidden.
                        secAllocatedInRangeShares += lotAllocatedInRangeShares
                        secSoldInRangeShares += lotSoldInRangeShares
                    }

                    // ----------------------------------------------
                    // Add Sale Transactions which have problems (e.g. over-sell warning)
                    // ----------------------------------------------
                    // Note: these may NOT exist if they are ENTIRELY beyond the report's cut-off date (different from over-sell)
                    val orphans = invalidSales.filter { txn ->
                        val flatSales = costCalculation.positions.filter { it.isBuyTxn }.flatMap { it.sellAllocations }
                        // Collects every sale that took shares from some buy lot; this set is
                        // rebuilt for each candidate sale in `invalidSales`.
                        val attributedSales = flatSales.mapNotNull { it.allocatedPosition.txn }.toSet()
                        // An orphan is an invalid sale no lot absorbed, dated on or before the
                        // cut-off and not a short sale, since shorts get their own section.
                        !attributedSales.contains(txn) &&
                                (txn.dateInt <= asOfDate) &&
                                (txn.getParentTxn().getInvestTxnType() != InvestTxnType.SHORT)
                    }.let { s ->
                        // Position index of a sale within the cost calculation
                        val ccIndex: (SplitTxn) -> Int = { txn -> costCalculation.positions.indexOfFirst { it.txn === txn } }
                        // Orphans keep the calculation's position order; in tax-date mode they are
                        // sorted by tax date first and the position index only breaks ties.
                        if (useTaxDate) s.sortedWith(compareBy<SplitTxn>({ it.taxDateInt }, { ccIndex(it) }))
                        else s.sortedBy { ccIndex(it) }
                    }

                    // The unmatched-sales label row is added only when errors are shown; the
                    // orphan rows themselves are still written below and told `showErrors`.
                    if (orphans.isNotEmpty() && showErrors) {
                        // Add appropriate label
                        val unmatchedRow = report.addRow()
                        if (!isDataExportMode()) {
                            unmatchedRow.setDefaultStyle(CellStyle.Style.ITALIC)
                        }
                        // Indents the label under the lots on screen; data export gets the plain
                        // text.
                        val tab = if (!isDataExportMode()) "        " else ""
                        unmatchedRow.getCell("account_action")?.text(tab + strings.unmatched_sales)
                        unmatchedRow.getCell("lot_status")?.text(strings.unmatched_sales)
                        unmatchedRow.getCell("lt_st_classification")?.text(strings.unknown)
                        unmatchedRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
                        unmatchedRow.getCell("security")?.text(secCurr.name)?.reference(secAcct)
                        unmatchedRow.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
                        unmatchedRow.getCell("basis_type")?.text(getBasisType(secAcct))
                        unmatchedRow.setDefaultReference(secAcct)
                        // `RecordKey.LOTE` marks the unmatched-sales label record.
                        addReportRowTail(unmatchedRow, RecordKey.LOTE, secAcct, generalNWFilter)
                    }
                    if (orphans.isNotEmpty()) {
                        for (orphanTxn in orphans) {
                            // 'Sell zero' sales get an explanatory note from their gain result's
                            // error key (with a default key) and are not counted as error sales;
                            // other orphans are.
                            val isSellZeroSale = sellZeroSales.contains(orphanTxn)
                            if (!isSellZeroSale) {
                                salesWithErrors.add(orphanTxn)
                            }

                            // ----------------------------------------------
                            // Add each sale transaction to its own row
                            // ----------------------------------------------
                            val note = if (isSellZeroSale) mdGUI.getStr(gainsByTxn[orphanTxn]?.errorMessageKey ?: "sell_zero_shares_assume_no_gain") else null
                            // The orphan writer returns that sale's shares, which count as sold
                            // for the security total.
                            val orphanShares = writeOrphanLotseRow(
                                report, secAcct, investCurr, orphanTxn,
                                asOfDate, rowSumTotalizer, generalNWFilter, showErrors, note
                            )
                            // Orphan shares are counted as sold even when errors are hidden.
                            secSoldInRangeShares += orphanShares
                        }
                    }

                    // ----------------------------------------------
                    // Add sale transactions with "selling fees" if the lot is in an included status
                    // ----------------------------------------------
                    val feeSalePositions = gainsByTxn.values.mapNotNull { gr ->
                        val grTxn = gr.txn ?: return@mapNotNull null
                        // The fee row needs the sale's own position from the calculation without
                        // the unrealized sale; results without one are skipped.
                        val sellPos = costCalculation.positions.find { pos -> pos.txn === grTxn } ?: return@mapNotNull null
                        // Fee rows skip short sales, invalid results that are not in
                        // `invalidSales`, sales after the cut-off, and sales without a fee.
                        if ((gr.txn?.getParentTxn()?.getInvestTxnType() == InvestTxnType.SHORT) ||
                            (!invalidSales.contains(gr.txn) && !gr.isValid) ||
                            (sellPos.date > asOfDate) ||
                            (sellPos.fee == 0L)
                        ) {
                            null
                        } else gr to sellPos
                    }

                    // A fee section label is only worth adding when at least one fee row will be
                    // visible under the lot filters.
                    val visibleFeeSalePositions = feeSalePositions.filter { pair ->
                        val sellPos = pair.second
                        feeMatchesLotFilter(sellPos)
                    }


                    // `RecordKey.LOTF` below marks the sale-fee label record.
                    if (visibleFeeSalePositions.isNotEmpty()) {
                        // Add appropriate label
                        val lotFeeSalesRow = report.addRow()
                        if (!isDataExportMode()) {
                            lotFeeSalesRow.setDefaultStyle(CellStyle.Style.ITALIC)
                        }
                        val tab = if (!isDataExportMode()) "        " else ""
                        lotFeeSalesRow.getCell("account_action")?.text(tab + strings.sale_fees)?.description(strings.sale_fees_tip)
                        lotFeeSalesRow.getCell("lot_status")?.text(strings.sale_fees)
                        lotFeeSalesRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
                        lotFeeSalesRow.getCell("security")?.text(secCurr.name)?.reference(secAcct)
                        lotFeeSalesRow.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
                        lotFeeSalesRow.getCell("basis_type")?.text(getBasisType(secAcct))
                        lotFeeSalesRow.setDefaultReference(secAcct)
                        addReportRowTail(lotFeeSalesRow, RecordKey.LOTF, secAcct, generalNWFilter)
                    }

                    // Every qualifying fee sale is written, visible or not; the writer gets the
                    // visibility, the number of lots the sale drew from, and whether it is a 'sell
                    // zero' sale.
                    for (pair in feeSalePositions) {
                        val gainResult = pair.first
                        val sellPos = pair.second
                        writeSaleFeeRow(
                            report, secAcct, secCurr, investCurr,
                            gainResult, sellPos, asOfDate, rowSumTotalizer, generalNWFilter, sellPos.buyAllocations.size,
                            feeMatchesLotFilter(sellPos),
                            sellZeroSales.contains(gainResult.txn)
                        )
                    }

                    // ----------------------------------------------
                    // Add sale transactions if this is a 'short' position sale
                    // ----------------------------------------------
                    // Sort by date, shorts before covers on the same date
                    val shortPositions = costCalculation.positions.filter {
                        // Short positions are sell positions whose parent transaction is a SHORT,
                        // up to the cut-off date.
                        it.isSellTxn && it.txn?.parentTxn?.getInvestTxnType() == InvestTxnType.SHORT && it.date <= asOfDate
                    }
                    // Covers are buy positions whose parent is a COVER; they were left out of the
                    // lot list above and are listed here instead.
                    val coverPositions = costCalculation.positions.filter {
                        it.isBuyTxn && it.txn?.parentTxn?.getInvestTxnType() == InvestTxnType.COVER && it.date <= asOfDate
                    }
                    // Each position is tagged true for a short and false for a cover, then sorted
                    // by date with the short first when both fall on the same day (1 before 2).
                    val shortAndCoverPositions = (
                            shortPositions.map { it to true } + coverPositions.map { it to false }
                            ).sortedWith(
                        compareBy<Pair<CostCalculation.Position, Boolean>>({ it.first.date }, { sp -> if (sp.second) 1 else 2 })
                    )

                    if (shortAndCoverPositions.isNotEmpty() && showShortCovers) {
                        // Add appropriate label
                        val shortSalesRow = report.addRow()
                        if (!isDataExportMode()) {
                            shortSalesRow.setDefaultStyle(CellStyle.Style.ITALIC)
                        }
                        // This label is indented less than the unmatched and fee labels.
                        val tab = if (!isDataExportMode()) "     " else ""
                        shortSalesRow.getCell("account_action")?.text(tab + strings.short_positions)
                        shortSalesRow.getCell("lot_status")?.text(strings.short_positions)
                        shortSalesRow.getCell("lt_st_classification")?.text(strings.unknown)
                        shortSalesRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
                        shortSalesRow.getCell("security")?.text(secCurr.name)?.reference(secAcct)
                        shortSalesRow.getCell("ticker")?.text(getCurrencyIDStr(secCurr))?.reference(secCurr)
                        shortSalesRow.getCell("basis_type")?.text(getBasisType(secAcct))
                        shortSalesRow.setDefaultReference(secAcct)
                        // `RecordKey.LOTSH` marks the short-positions label record.
                        addReportRowTail(shortSalesRow, RecordKey.LOTSH, secAcct, generalNWFilter)
                    }

                    for ((pos, isShort) in shortAndCoverPositions) {
                        if (isShort) {
                            // Every short sale up to the cut-off is counted for the warning row,
                            // even when short rows are hidden.
                            totalShortSales += 1
                            val shortSold = writeShortSaleRow(
                                report, secAcct, secCurr, investCurr,
                                rowSumTotalizer, pos, asOfDate, generalNWFilter, showShortCovers
                            )
                            // Shares sold short count toward the security's sold shares.
                            secSoldInRangeShares += shortSold
                            continue
                        }
                        // ----------------------------------------------
                        // Add each position (which contains one 'cover' txn) to its own row
                        // ----------------------------------------------
                        var dummyAlloc: CostCalculation.Allocation?
                        val isOverMatched = pos.isLotOverMatched
                        // Over-matched covers are recorded as lots with errors, the same as
                        // over-matched buy lots.
                        if (isOverMatched) {
                            // An over-sell condition for this lot was encountered while performing our 'cost basis' calculations,
                            // track its presence so that we can warn the user later on.
                            pos.txn?.let { lotsWithErrors.add(it) }
                            securitiesWithErrors.add(secAcct)
                        }

                        val txn = pos.txn
                        if (txn != null) {
                            dummyAlloc = dummyAllocByBuyTxn[txn]
                        } else {
                            dummyAlloc = null
                        }

                        // A cover is written with the lot-row writer, but with `RecordKey.LOTSHC`,
                        // the short/cover visibility, and the calculation that includes the
                        // unrealized sale.
                        val coverResult = writeLotRow(
                            report, secAcct, secCurr, investCurr,
                            pos, dummyAlloc, asOfDate, openValuePricePerShare,
                            openValuePricePerShareRpt, dummyUnrealizedSaleTxn,
                            isOverMatched, rowSumTotalizer, generalNWFilter, showShortCovers,
                            RecordKey.LOTSHC, true, costCalculationWithUnrealized
                        )
                        secPurchasedShares += coverResult.purchasedShares
                        secOpenShares += coverResult.openShares
                    }

                    // ----------------------------------------------
                    // Securities Totals
                    // ----------------------------------------------
                    for (gr in gainsByTxn.values) {
                        // Gain results without a sale transaction add nothing to the security
                        // totals.
                        val saleTxn = gr.txn ?: continue

                        // DO NOT include "pseudo" unrealized sale transactions as actualized gains
                        if (saleTxn !== dummyUnrealizedSaleTxn && gr.isValid) {
                            // Here the sale is looked up in the calculation that includes the
                            // unrealized sale; a sale not found there is skipped.
                            val salePos = costCalculationWithUnrealized.positions.find { txn -> txn.txn === saleTxn } ?: continue
                            // Need to know our currency conversion date, and then convert sale proceeds and cost basis to the Report Currency
                            if (salePos.date <= asOfDate) {
                                // The conversion date is chosen by `getCurrencyConversionDate`
                                // from the cut-off date and the sale date.
                                val convDate = getCurrencyConversionDate(asOfDate, salePos.date)

                                val proceedsAcct = saleTxn.parentAmount
                                val basisAcct = gr.totSaleBasis
                                val proceedsRpt = CurrencyUtil.convertValue(proceedsAcct, investCurr, targetCurrency!!, convDate)
                                val basisRpt = CurrencyUtil.convertValue(basisAcct, investCurr, targetCurrency!!, convDate)

                                // Short sales go into the totals with no term (`null`).
                                if (saleTxn.parentTxn.getInvestTxnType() == InvestTxnType.SHORT) {
                                    // Short sales are not classified as long- or short-term
                                    secTotalizer.addRealized(proceedsAcct, basisAcct, proceedsRpt, basisRpt, null)
                                } else {
                                    // The long/short split below is by shares; for example, 60
                                    // long and 40 short shares on proceeds of 1,000 give 600
                                    // long-term and 400 short-term.
                                    val totShares = gr.totSaleSharesLong + gr.totSaleSharesShort

                                    // Split the sale's proceeds and basis into long- and short-term parts by share count
                                    val basisLongAcct = gr.totSaleBasisLong
                                    // The short-term basis and proceeds are remainders, so long
                                    // plus short always equals the whole sale's basis and proceeds
                                    // with no rounding loss.
                                    val basisShortAcct = basisAcct - basisLongAcct
                                    val proceedsLongAcct = if (totShares == 0L) 0L else (proceedsAcct.toDouble() * gr.totSaleSharesLong / totShares).roundToLong()
                                    val proceedsShortAcct = proceedsAcct - proceedsLongAcct

                                    val basisLongRpt = CurrencyUtil.convertValue(basisLongAcct, investCurr, targetCurrency!!, convDate)
                                    // Only the long-term part is converted on its own; the
                                    // short-term part is what remains of the converted total, so
                                    // the two still add up exactly in the report currency.
                                    val basisShortRpt = basisRpt - basisLongRpt
                                    val proceedsLongRpt = if (totShares == 0L) 0L else (proceedsRpt.toDouble() * gr.totSaleSharesLong / totShares).roundToLong()
                                    val proceedsShortRpt = proceedsRpt - proceedsLongRpt

                                    // A term is added only when it has shares or basis, so a sale
                                    // entirely in one term does not add an empty entry to the
                                    // other.
                                    if (gr.totSaleSharesLong != 0L || basisLongAcct != 0L) {
                                        secTotalizer.addRealized(proceedsLongAcct, basisLongAcct, proceedsLongRpt, basisLongRpt, true)
                                    }

                                    if (gr.totSaleSharesShort != 0L || basisShortAcct != 0L) {
                                        secTotalizer.addRealized(proceedsShortAcct, basisShortAcct, proceedsShortRpt, basisShortRpt, false)
                                    }
                                    // A sale with no shares and no basis in either term would add
                                    // nothing above, so its whole amounts are added once with no
                                    // term.
                                    if (gr.totSaleSharesLong == 0L && gr.totSaleSharesShort == 0L && basisLongAcct == 0L && basisShortAcct == 0L) {
                                        secTotalizer.addRealized(proceedsAcct, basisAcct, proceedsRpt, basisRpt, null)
                                    }
                                }
                            }
                        }
                    }

                    // Write the 'Total per security' row
                    val stRow = writeSecurityTotal(
                        report, secAcct, secCurr, investCurr,
                        secTotalizer, rowSumTotalizer, secErrorFlag, costCalculationWithUnrealized, gainsByTxn,
                        dummyUnrealizedSaleTxn, secAcctSharesFromBalance, secPurchasedShares,
                        secAllocatedInRangeShares, secSoldInRangeShares, secOpenShares, asOfDate, generalNWFilter,
                        showOpenLots, showPartiallySoldLots, showFullySoldLots, showErrors, showShortCovers,
                        allFiltersOff,
                        invalidSales
                    )

                    // Roll up tracking statistics
                    if (secErrorFlag) {
                        // Open gains are collected as error amounts only for securities whose cost
                        // basis is invalid; the error-term open gains are collected from every
                        // security.
                        errorUnrealizedGainTarget += secTotalizer.openGainTarget
                    }
                    errorTermGainsTarget += secTotalizer.openGainETTarget

                    // Merge entire Securities Account totals into the Account totals...
                    acctTotalizer.addFrom(secTotalizer)

                    // Drop securities without activity unless they were requested
                    if (!hasActivityInRange && !showSecuritiesWithNoActivity) {
                        if (shRow != null) {
                            report.removeRow(shRow)
                        }
                        report.removeRow(stRow)
                    } else {
                        securitiesShownForThisAccount++
                        if (!allFiltersOff) {
                            // A separator follows each shown security unless every filter is off.
                            addSepRow(report)
                        }
                    }
                }
            }

            // An account with no shown securities loses its header row and gets no total row, but
            // its totals still roll into the grand total.
            if (securitiesShownForThisAccount == 0) {
                // Remove the invest acct row because it is only relevant when security-lot rows are being displayed.
                if (ahRow != null) report.removeRow(ahRow)
            } else {
                // Prepare the Account's totals row
                writeAccountTotal(report, investAcct, acctTotalizer, acctHasError, generalNWFilter)

                // Add an empty Report row
                addSepRow(report)
            }

            // Roll up Account values into a GRAND total
            grandTotalizer.addFrom(acctTotalizer)
        }
        // Prepare the Grand total row
        writeGrandTotal(report, grandTotalizer, securitiesWithErrors.isNotEmpty())
        // When any security has an invalid cost basis, the error columns get a description with
        // `{num}` replaced by the number of such securities.
        if (securitiesWithErrors.isNotEmpty()) {
            for (ct in listOf(ColumnID.error_flag, ColumnID.error_reason)) {
                report.getColumn(ct.name)
                    ?.setDescription(strings.note_cost_basis_errors_exist.replace("{num}", securitiesWithErrors.size.toString(), false))
            }
        }

        // Add an empty Report row
        addSepRow(report)

        // The warning row receives the counts collected across all accounts, the two error gain
        // totals and whether any filter was applied.
        writeWarningRowIfNeeded(
            report,
            salesWithErrors.size, lotsWithErrors.size,
            securitiesWithErrors.size, totalShortSales,
            errorUnrealizedGainTarget, errorTermGainsTarget, lotFiltersApplied
        )
        // Reports whether any row remains after the no-activity removals.
        return report.rowCount > 0
    }
}
