/*
 * Turns one capital-gain result of a security account into report rows, valued both in the
 * investment account's currency and in the report's target currency. addCapitalGainRow first works
 * out shares, sale value and basis along one of three paths: unrealized with no usable basis, a
 * valid result, or an invalid result. Unrealized results are also reconciled with the holdings a
 * cost calculation reports as of the range end. It then feeds the security totalizer and writes
 * the main row, optionally followed by an offsetting adjustment row, per-lot, fee and remainder
 * rows, and long-term, short-term and error split rows, whose gains also go to the totalizer. The
 * fields object is shared scratch state: each label lookup calls setFieldStatus on a parent txn
 * before reading txnType.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CapitalGainResult
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Writes its rows into a Report2 passed in by the caller rather than one it owns; the only mutable
 * state it keeps between calls is the mixed-currency flag.
 */
class CapitalGainsReport : ReportGenerator() {
    /**
     * Marker text for the cost_basis_error cell. It is written on invalid or over-matched main
     * rows, over-matched lot and fee rows, every remainder adjustment row, error split rows other
     * than realized shorts, and long-term or short-term rows with an over-matched lot.
     */
    private val COST_BASIS_ERROR_FLAG: String
    /**
     * Shared scratch object: setFieldStatus(parentTxn) has to run right before fields.txnType is
     * read through res.getString, or the label would belong to whichever txn was loaded last. The
     * main row, lot rows and fee row each repeat that pair.
     */
    private val fields: InvestFields
    /**
     * Set to true by addCapitalGainRow whenever a row's investment currency differs from the
     * target currency; the shown code never sets it back to false, so once any mixed row is seen
     * it stays true for this object.
     */
    private var detectedMixedCurrency = false

    /**
     * Column ids spelled the same as the string keys passed to row.getCell. Here they only feed
     * taxSubtotalColumns, whose entries are looked up by col.name, so renaming a constant silently
     * stops that cell from getting the subtotal underline.
     */
    private enum class ColumnID {
        account_action,
        account,
        security,
        ticker,
        basis_type,
        action,
        cost_basis_error,
        date,
        tax_date,
        txn_date,
        shares,
        shares_adjusted,
        avail_shares_lt,
        avail_shares_st,
        sale_value_acct_curr,
        basis_acct_curr,
        gains_acct_curr,
        acct_currency,
        sale_value_rpt_curr,
        basis_rpt_curr,
        gains_rpt_curr,
        classification,
        rpt_currency,
        notes,
        error,
        full_account_path,
        base_account,
        account_type,
        status,
        incl_networth,
        record_key
    }

    /**
     * Writes every row for one gain result. costCalculationWithOptionalSynthetic supplies
     * positions, validity and the unrealized pseudo-sale; cleanCostCalculation, when given, is
     * preferred for holdings as of the range end and is the one checked for over-matched lots.
     * remainingShares is needed only for unrealized results. Rows come out in a fixed order: main
     * row, an optional offset row for an invalid sale, lot, fee and remainder rows, then error,
     * long-term and short-term rows and a closing separator or underline.
     */
    private fun addCapitalGainRow(rpt: Report2, secAcct: Account, gainInfo: CapitalGainResult, costCalculationWithOptionalSynthetic: CostCalculation, cleanCostCalculation: CostCalculation?, remainingShares: Long?, secTotalizerLocal: Totalizer, investCurr: CurrencyType, targetCurrency: CurrencyType, dateRange: DateRange, showExtraCostInfo: Boolean, showLtStDetails: Boolean, showSaleLotDetails: Boolean, useTaxDate: Boolean, generalNWFilter: AcctFilter) {
        // Precondition: an invalid cost basis is accepted only when the calculation also has a
        // non-null unmatchedSellTxns; otherwise require throws IllegalArgumentException before any
        // row is written.
        val validCostBasis = !costCalculationWithOptionalSynthetic.isCostBasisInvalid
        val unmatchedSellTxns = costCalculationWithOptionalSynthetic.unmatchedSellTxns
        require(validCostBasis || unmatchedSellTxns != null)
        // The totalizer must already carry its security currency, or the !! throws. secCurr
        // formats share counts and is the source currency when an unrealized value is converted
        // from shares.
        val secCurr = secTotalizerLocal.secCurr!!
        // When both currencies match on screen, the account-currency amount columns stay empty so
        // the same numbers don't appear twice. In data export mode this is false, so both sets of
        // columns are written.
        val curr_is_target = investCurr == targetCurrency && !isDataExportMode
        if (investCurr != targetCurrency) { this.detectedMixedCurrency = true }
        val gainTxn = gainInfo.txn
        // Identity with the calculation's unRealizedSaleTxn marks the pseudo-sale that values
        // holdings at the end of the range instead of a real sale; a null gainTxn is never
        // unrealized.
        val isUnrealized = gainTxn != null && gainTxn == costCalculationWithOptionalSynthetic.unRealizedSaleTxn
        // True only when the sale's parent txn is a SHORT. Such rows get an unknown classification
        // and, when realized, go to an error split row without the cost-basis flag.
        val isShortTxn = gainTxn?.parentTxn?.investTxnType == InvestTxnType.SHORT
        // An unrealized result must bring remainingShares, which the no-basis path uses as its
        // share count.
        require(!isUnrealized || remainingShares != null)
        // Can only be true when the cost basis is invalid; then a missing txn, the unrealized
        // pseudo-sale or an invalid gainInfo each make the row invalid. Example: an invalid basis
        // with a realized sale and a valid gainInfo gives false.
        val txnIsInvalid = !validCostBasis && (gainTxn == null || isUnrealized || !gainInfo.isValid)
        // With a valid basis the txn must exist (the !! throws), the row may not be invalid, and
        // the txn's account currency must be the investment currency passed in. With an invalid
        // basis, a txn-less row must already count as invalid.
        if (validCostBasis) {
            gainTxn!!; require(!txnIsInvalid); require(investCurr == gainTxn.parentTxn.account.currencyType)
        } else
            require(txnIsInvalid || gainTxn != null)
        // without a txn, use the end date of the report's range
        val txnDateInt = if (gainTxn != null) gainTxn.dateInt else dateRange.endDateInt
        // With no txn there is no tax date either, so the tax date falls back to the txn date
        // chosen above.
        val txnTaxDateInt = if (gainTxn != null) gainTxn.taxDateInt else txnDateInt
        // Found by reference identity. It is null when gainTxn is null or has no position, which
        // leaves no allocations to list and no fee row.
        val sellPos = costCalculationWithOptionalSynthetic.positions.find { it.txn === gainTxn }
        // The allocations below are sorted by their lot's index in this positions list, with the
        // lot's txnOrTaxDate as the primary key when tax dates are used. A lot missing from the
        // list would have index -1 and sort first.
        val ccPositions = costCalculationWithOptionalSynthetic.positions
        // order the lot rows (by tax date first when tax dates are used)
        val buyAllocations = (sellPos?.buyAllocations ?: emptyList()).sortedWith(
            if (useTaxDate)
                compareBy<CostCalculation.Allocation>({ it.allocatedPosition.txnOrTaxDate }, { ccPositions.indexOf(it.allocatedPosition) })
            else
                compareBy<CostCalculation.Allocation> { ccPositions.indexOf(it.allocatedPosition) }
        )
        // Shifts the sale date (or the tax date, per useTaxDate) by the (-1, 0, 0) offset. Lots
        // whose txnOrTaxDate is on or after the result count as short term and earlier ones as
        // long term, both for lot classification and for the long-term and short-term over-match
        // flags. Just below, the sale is flagged over-matched when any one of its lots is
        // over-matched in cleanCostCalculation.
        val shortTermLtThresholdDate = DateUtil.incrementDate(if (useTaxDate) txnTaxDateInt else txnDateInt, -1, 0, 0)

        // a sale is flagged as over-matched only when one of its lots is
        val thisSaleOverMatched = buyAllocations.any { lotOverMatched(cleanCostCalculation, it.allocatedPosition) }

        // Action label: the unrealized pseudo type, else the sale txn's type name read through
        // fields after setFieldStatus, else the error string when there is no txn.
        val action = when {
            isUnrealized -> strings.invst_txntype_unreal                // pseudo txn type for unrealized
            gainTxn != null -> {
                fields.setFieldStatus(gainTxn.parentTxn)
                res.getString(fields.txnType, true)
            }
            else -> strings.error
        }
        // Working values are in the investment currency unless prefixed target_. Each branch below
        // fills them in, and a value a branch doesn't touch stays zero.
        var shares_for_display = 0L
        var local_gainSaleProceeds = 0L; var local_gains = 0L; var local_gainBasis = 0L
        // Set when unrealized holdings can't be reconciled with the lot-based numbers. It forces
        // an unknown classification and routes the whole gain to the error split row instead of
        // the long-term and short-term rows.
        var basisInvalidDueToLotDiscrepancy = false
        // Extra basis found when holdings agree in shares but not in basis. It is added to the
        // shown basis, kept out of the short-term basis and shown on its own error row.
        var basisDriftLocal = 0L
        // Sale value, or market value for unrealized rows, in the target currency.
        var target_endMktValForReport = 0L

        // unrealized without a usable cost basis: value the remaining shares with no basis
        if (isUnrealized && (!validCostBasis || !gainInfo.isValid)) {
            // Unrealized with no usable basis: the remaining shares are converted from the
            // security currency, giving market value with a zero basis, so the whole value counts
            // as gain. If the basis itself is valid, the failure lies in gainInfo, so the
            // lot-discrepancy flag is set.
            shares_for_display = remainingShares!!
            local_gainSaleProceeds = CurrencyUtil.convertValue(shares_for_display, secCurr, investCurr, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
            target_endMktValForReport = CurrencyUtil.convertValue(shares_for_display, secCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
            local_gainBasis = 0
            local_gains = local_gainSaleProceeds - local_gainBasis
            if (validCostBasis)
                basisInvalidDueToLotDiscrepancy = true
        } else if (gainInfo.isValid) {
            // Valid result: shares come from the sale txn's absolute value. A differing
            // totSaleShares is only logged, and the txn value wins.
            shares_for_display = abs(gainTxn!!.value)
            if (gainInfo.totSaleShares != shares_for_display)
                AppDebug.ALL.log("CapitalGainsReport#addCapitalGainRow - WARNING: security account: '$secAcct' gainInfo.totSaleShares: ${gainInfo.totSaleShares} != txn's sell abs(shares): ${abs(gainTxn.value)} >> txn date: $txnDateInt")

            // The parent amount serves as the sale value in the investment currency.
            local_gainSaleProceeds = gainTxn.parentAmount
            // Unrealized values convert the negated split amount from the security currency;
            // realized ones convert the sale value from the investment currency. Both use the same
            // conversion-date rule as every other conversion here.
            target_endMktValForReport = if (isUnrealized) {
                // unrealized: convert the split amount from the security currency
                CurrencyUtil.convertValue(-gainTxn.splitAmount, secCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
            } else {
                CurrencyUtil.convertValue(local_gainSaleProceeds, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
            }

            // Basis comes from the gain result and gain is value minus basis; for unrealized
            // results all three may change below.
            local_gainBasis = gainInfo.totSaleBasis
            local_gains = local_gainSaleProceeds - local_gainBasis

            if (isUnrealized) {
                // compare with the shares and basis actually held
                val balanceCalc = cleanCostCalculation ?: costCalculationWithOptionalSynthetic
                val balance = balanceCalc.getSharesAndCostBasisForAsOf(true)
                val asOfShares = balance?.sharesOwnedAsOf

                // Scales the value to the shares actually held, guarded against division by zero.
                // Example: a txn for 100 shares worth 5,000.00 with holdings of 80 gives a
                // proportion of 0.8 and a value of 4,000.00, and the target value scales by the
                // same 0.8. Signs are ignored here and fixed next.
                if (asOfShares != null && local_gainSaleProceeds != 0L && shares_for_display != 0L
                    && abs(asOfShares) != shares_for_display
                ) {
                    val asOfSaleProportion = abs(secCurr.getDoubleValue(asOfShares)) / abs(secCurr.getDoubleValue(shares_for_display))

                    val local_endMktVal_Dbl = investCurr.getDoubleValue(local_gainSaleProceeds) * asOfSaleProportion
                    local_gainSaleProceeds = investCurr.getLongValue(local_endMktVal_Dbl)

                    val target_endMktValForReport_Dbl = targetCurrency.getDoubleValue(target_endMktValForReport) * asOfSaleProportion
                    target_endMktValForReport = targetCurrency.getLongValue(target_endMktValForReport_Dbl)
                }
                // the sale value takes the sign of the shares held
                if (asOfShares != null && asOfShares != 0L && local_gainSaleProceeds != 0L && (asOfShares < 0L) != (local_gainSaleProceeds < 0L)) {
                    // The value takes the sign of the holdings: holdings of -50 against a value of
                    // 2,000.00 give -2,000.00 in both currencies. Zero holdings, a zero value or
                    // matching signs leave it unchanged.
                    local_gainSaleProceeds = -local_gainSaleProceeds
                    target_endMktValForReport = -target_endMktValForReport
                }

                // Taken before shares_for_display is overwritten, so it compares the holdings with
                // the txn's share count.
                val sharesAgree = asOfShares != null && asOfShares == shares_for_display
                // When holdings differ, the holdings become the displayed shares. Zero or negative
                // holdings can't be expressed by the lots, so the basis is marked unreliable.
                if (asOfShares != null && asOfShares != shares_for_display) {
                    local_gains = local_gainSaleProceeds - local_gainBasis
                    val asOfLotsCannotExpressPosition = asOfShares < 0L || asOfShares == 0L
                    shares_for_display = asOfShares
                    if (asOfLotsCannotExpressPosition)
                        basisInvalidDueToLotDiscrepancy = true
                }

                // The as-of basis replaces the lot basis whenever the two differ. The difference
                // is kept as basis drift only when shares match, holdings are positive, the long
                // plus short share total is non-zero and no earlier flag was set; in every other
                // case the basis is marked unreliable. Example: lot basis 1,000.00, as-of basis
                // 1,050.00 and 100 shares on both sides give a drift of 50.00, a shown basis of
                // 1,050.00 and a gain lowered by 50.00.
                val asOfBasis = balance?.costBasisAsOf ?: 0L
                if (local_gainBasis != asOfBasis) {
                    if (!basisInvalidDueToLotDiscrepancy && sharesAgree) {
                        // sharesAgree implies asOfShares is non-null here.
                        if (asOfShares!! > 0L && gainInfo.totSaleSharesLong + gainInfo.totSaleSharesShort != 0L)
                            basisDriftLocal = asOfBasis - local_gainBasis
                        else
                            basisInvalidDueToLotDiscrepancy = true
                    } else
                        basisInvalidDueToLotDiscrepancy = true
                    // display the basis of the shares held
                    local_gainBasis = asOfBasis
                    local_gains = local_gainSaleProceeds - local_gainBasis
                }
            }
        } else {
            // Invalid result: shares and value come from the txn if there is one, with basis and
            // gain left at zero.
            shares_for_display = abs(gainTxn?.value ?: 0L)
            local_gainSaleProceeds = gainTxn?.parentAmount ?: 0L
            target_endMktValForReport = CurrencyUtil.convertValue(local_gainSaleProceeds, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        }

        // The target basis is converted once. The target gain just below is zero for an invalid
        // realized sale and otherwise target value minus target basis, not a conversion of the
        // local gain.
        val target_basisForReport = CurrencyUtil.convertValue(local_gainBasis, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        // invalid realized results show no gain
        val target_gainsForReport = if (!gainInfo.isValid && !isUnrealized) 0L else target_endMktValForReport - target_basisForReport
        // Drift in the target currency is the difference of two conversions, of the shown basis
        // and of the basis without drift, so long-term plus short-term plus drift add up to the
        // converted basis. Example: a basis of 1,050.00 with a drift of 50.00 gives
        // convert(1,050.00) - convert(1,000.00).
        val basisDriftTarget = if (basisDriftLocal == 0L) 0L
            else target_basisForReport - CurrencyUtil.convertValue(local_gainBasis - basisDriftLocal, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        // Unrealized values always reach the totalizer, but realized ones only when valid, so an
        // invalid sale adds nothing here.
        if (isUnrealized) {
            secTotalizerLocal.addUnrealizedGains(local_gainSaleProceeds, local_gainBasis, target_endMktValForReport, target_basisForReport, investCurr, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        } else if (gainInfo.isValid) {
            // only valid realized gains go into the security totals
            secTotalizerLocal.addRealizedGains(local_gainSaleProceeds, local_gainBasis, target_endMktValForReport, target_basisForReport, investCurr, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        }

        // error message mirrored to the export's error column
        var exportErrorMsg: String? = null
        // The first matching branch wins, and the first three also copy the note into
        // exportErrorMsg. The key "sell_short" gives an empty note, and
        // "sell_zero_shares_assume_no_gain" on an unrealized row shows the unknown text; other
        // keys go through mdGUI.getStr. The shares-available note appears only for average-cost
        // accounts with extra cost info and is not treated as an export error.
        val notes = when {
            isUnrealized && !validCostBasis -> strings.cost_basis_invalid.also { exportErrorMsg = it }
            gainInfo.errorMessageKey != null -> (
                if (gainInfo.errorMessageKey == "sell_short") null      // show nothing (ie, empty)
                else if (isUnrealized && gainInfo.errorMessageKey == "sell_zero_shares_assume_no_gain") strings.unknown
                else mdGUI.getStr(gainInfo.errorMessageKey)
            ).also { exportErrorMsg = it }
            !gainInfo.isValid -> strings.invalid_gain_result.also { exportErrorMsg = it }
            showExtraCostInfo && secAcct.usesAverageCost && (gainInfo.totSaleSharesAvailableLong != 0L || gainInfo.totSaleSharesAvailableShort != 0L) ->
                strings.shares_available_fmt.format(
                    secCurr.formatValue(gainInfo.totSaleSharesAvailableLong, false),
                    secCurr.formatValue(gainInfo.totSaleSharesAvailableShort, false)
                )
            else -> null
        }

        // Handles for cells that are colored only after the row tail is added; they are reassigned
        // for the error, long-term and short-term rows further down.
        var actionCell: ReportCell? = null
        var cellBasisLocal: ReportCell? = null
        var cellGainsLocal: ReportCell? = null
        var cellEndMktValLocal: ReportCell? = null
        var cellBasisTarget: ReportCell? = null
        var cellGainsTarget: ReportCell? = null
        var cellEndMktValTarget: ReportCell? = null

        // The investment account is the security account's parent and may be null, in which case
        // the account cell gets null text and reference.
        val secAcctInvestAcct = secAcct.parentAccount
        // On screen the basis and gain amounts of an invalid row are prefixed with "?? "; exports
        // get no prefix.
        val errMsgAdjustmentForAcctCurr = if (txnIsInvalid && !isDataExportMode) "?? " else ""
        val row = rpt.addRow()
        actionCell = row.getCell("account_action")?.text(action)?.alignRight()
        row.getCell("account")?.text(secAcctInvestAcct?.accountName)?.reference(secAcctInvestAcct)
        row.getCell("security")?.text(secAcct.accountName)?.reference(secAcct)
        row.getCell("ticker")?.text(secCurr.getCurrencyIDStr())?.reference(secCurr)
        row.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
        row.getCell("action")?.text(action)
        // Flagged for an invalid row, or when any lot of this sale is over-matched.
        val costBasisError = row.getCell("cost_basis_error")?.text(if (txnIsInvalid || thisSaleOverMatched) COST_BASIS_ERROR_FLAG else null)
        setDateCells(row, txnDateInt, txnTaxDateInt, useTaxDate)

        row.getCell("shares")?.text(secCurr.formatValue(shares_for_display))

        if (showExtraCostInfo && secAcct.usesAverageCost) {
            // available long-term and short-term shares
            row.getCell("avail_shares_lt")?.text(secCurr.formatValue(gainInfo.totSaleSharesAvailableLong, true))
            // Available long-term and short-term shares are shown only for average-cost accounts
            // with extra cost info turned on.
            row.getCell("avail_shares_st")?.text(secCurr.formatValue(gainInfo.totSaleSharesAvailableShort, true))
        }

        if (!curr_is_target) {      // avoid duplicate cells for rows where currencies are the same
            cellEndMktValLocal = row.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(local_gainSaleProceeds, true))
            cellBasisLocal = row.getCell("basis_acct_curr")?.text(errMsgAdjustmentForAcctCurr + investCurr.formatValue(local_gainBasis, true))
            cellGainsLocal = row.getCell("gains_acct_curr")?.text(errMsgAdjustmentForAcctCurr + investCurr.formatValue(local_gains, true))
        }
        // The account currency ID is written even when the account-currency amounts are skipped.
        row.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)

        // Target-currency amount cells are always written.
        cellEndMktValTarget = row.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(target_endMktValForReport, true))
        cellBasisTarget = row.getCell("basis_rpt_curr")?.text(errMsgAdjustmentForAcctCurr + targetCurrency.formatValue(target_basisForReport, true))
        cellGainsTarget = row.getCell("gains_rpt_curr")?.text(errMsgAdjustmentForAcctCurr + targetCurrency.formatValue(target_gainsForReport, true))
        row.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
        // && binds tighter than ||, so a short sale, or an unrealized row that is invalid or has
        // an unreliable basis, shows an unknown classification when LT/ST details are on.
        val unknownClassificationRow = isShortTxn || (txnIsInvalid || basisInvalidDueToLotDiscrepancy) && isUnrealized
        if (showLtStDetails && unknownClassificationRow) {
            // the classification is unknown until the error gets fixed
            row.getCell("classification")?.text(strings.unknown)
        }
        val notesCell = row.getCell("notes")?.text(notes)

        // record key for the export
        val recordKey = when {
            // SGUE marks an invalid unrealized row, SGU other unrealized rows, and SGR realized
            // ones.
            isUnrealized -> if (txnIsInvalid) RecordKey.SGUE else RecordKey.SGU
            else -> RecordKey.SGR
        }
        // The tail is added before any coloring; its export error message is whatever the notes
        // step recorded.
        row.addReportRowTail(recordKey, secAcct, generalNWFilter, strings, exportErrorMsg = exportErrorMsg)

        // color the amounts unless exporting data
        if (!isDataExportMode) {
            // Each amount cell is colored from its own value. The notes cell gets the negative
            // color whenever the cost basis is invalid, even when the notes are empty.
            cellEndMktValLocal?.colorForAmount(local_gainSaleProceeds)
            cellGainsLocal?.colorForAmount(local_gains)
            cellBasisLocal?.colorForAmount(local_gainBasis)
            cellEndMktValTarget?.colorForAmount(target_endMktValForReport)
            cellGainsTarget?.colorForAmount(target_gainsForReport)
            cellBasisTarget?.colorForAmount(target_basisForReport)
            costBasisError?.colorNegative()
            if (!validCostBasis)
                notesCell?.colorNegative()

            // unrealized rows get an italic action
            if (isUnrealized)
                if (!isDataExportMode) actionCell?.styleItalic()
        }

        // default reference: the sale txn, or the security for unrealized rows
        row.setDefaultReference(if (!isUnrealized) gainTxn else secAcct)

        // an invalid realized sale gets an adjustment row that offsets its sale value
        if (!isUnrealized && gainTxn != null && !gainInfo.isValid && target_endMktValForReport != 0L) {
            // Offsetting row for an invalid realized sale with a non-zero target value: it repeats
            // the negated sale value and leaves basis and gain empty, so summing the sale value
            // column cancels the unmatched sale. Example: a target value of 2,000.00 gives
            // -2,000.00 here. It is italic on screen and its classification is always unknown.
            val thisRow = rpt.addRow()
            if (!isDataExportMode) { thisRow.setDefaultStyle(CellStyle.Style.ITALIC) }
            thisRow.getCell("account_action")?.text(strings.report_adjustment)?.alignRight()
            thisRow.getCell("action")?.text(strings.report_adjustment)
            thisRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
            thisRow.getCell("security")?.text(secAcct.currencyType.name)?.reference(secAcct)
            thisRow.getCell("ticker")?.text(secAcct.currencyType.getCurrencyIDStr())?.reference(secAcct.currencyType)
            thisRow.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
            setDateCells(thisRow, txnDateInt, txnTaxDateInt, useTaxDate)
            // negate the sale value to offset it
            if (!curr_is_target) {      // avoid duplicate cells for rows where currencies are the same
                // Unlike on the main row, the account currency ID here is written only together
                // with the account-currency amount.
                thisRow.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(-local_gainSaleProceeds, true))
                thisRow.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
            }
            thisRow.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(-target_endMktValForReport, true))
            thisRow.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
            thisRow.getCell("classification")?.text(strings.unknown)
            thisRow.setDefaultReference(gainTxn)
            // Keyed SGRRA, with no export error message.
            thisRow.addReportRowTail(RecordKey.SGRRA, secAcct, generalNWFilter, strings)
        }

        // Columns underlined as a subtotal on the first lot row, on the fee row when there are no
        // lots, on the first split row, or on a closing row.
        val taxSubtotalColumns = listOf(
            ColumnID.date,
            ColumnID.tax_date,
            ColumnID.txn_date,
            ColumnID.shares,
            ColumnID.shares_adjusted,
            ColumnID.avail_shares_lt,
            ColumnID.avail_shares_st,
            ColumnID.sale_value_acct_curr,
            ColumnID.basis_acct_curr,
            ColumnID.gains_acct_curr,
            ColumnID.acct_currency,
            ColumnID.sale_value_rpt_curr,
            ColumnID.basis_rpt_curr,
            ColumnID.gains_rpt_curr,
            ColumnID.classification
        )

        // optionally list the lots matched to the sale, then a fee row and an adjustment row for any remainder
        var lotsExpanded = false
        // a realized, non-short sale with a fee gets its own fee row
        val feeOnUnmatched = !isUnrealized && !isShortTxn && sellPos != null && sellPos.fee != 0L
        // Lots are listed only when requested, for non-average-cost accounts with a txn, and only
        // when there are allocations or a fee. The fee counts only for a realized, non-short sale
        // whose position has a non-zero fee. Once this block runs, lotsExpanded later decides the
        // closing underline.
        if (showSaleLotDetails && !secAcct.usesAverageCost && gainTxn != null &&
            (buyAllocations.isNotEmpty() || feeOnUnmatched)) {
            // The sale's total shares are lotShares summed over all allocations. A realized sale
            // prefers the negated sharesAdded of its position (-100 gives 100) and falls back to
            // the allocated total when there is no position or no value.
            lotsExpanded = true
            // the sale shares allocated across the lots
            val allocatedTotalShares = buyAllocations.sumOf { lotShares(it) }
            // realized sales use the shares removed by the sale position
            val sellTotalShares = if (isUnrealized) allocatedTotalShares else sellPos?.sharesAdded?.unaryMinus() ?: allocatedTotalShares
            // accumulate the per-lot amounts so the remainder can be derived
            var allocSharesSum = 0L
            // Running totals of what the lot and fee rows show, used to derive the remainder row.
            var allocUnitsSum = 0L; var allocBasisSum = 0L; var allocGainsSum = 0L
            var allocUnitsSumRpt = 0L; var allocBasisSumRpt = 0L; var allocGainsSumRpt = 0L

            buyAllocations.forEachIndexed { i, allocation ->
                val alloc_pos = allocation.allocatedPosition
                val alloc_txn_date = alloc_pos.date
                // Short term when on or after the threshold date.
                val lot_is_ST = alloc_pos.txnOrTaxDate >= shortTermLtThresholdDate
                val buyTxn = alloc_pos.txn
                // a lot from a cover can't be classified
                val lot_is_uncovered_short = buyTxn?.parentTxn?.investTxnType == InvestTxnType.COVER
                // A lot is unclassifiable when it comes from a COVER txn, the gain result is
                // invalid, or the clean calculation shows it over-matched.
                val lot_over_matched = lotOverMatched(cleanCostCalculation, alloc_pos)
                // classification is unknown when the gain is unreliable or this lot is over-matched
                val lot_unknownStLt = lot_is_uncovered_short || !gainInfo.isValid || lot_over_matched

                // convert the allocated basis and apportion the sale proceeds by share count
                val lot_gains_convertedBasis = allocation.costBasisAllocated
                // allocation.costBasisAllocated is already in the investment currency; only the
                // target copy is converted.
                val rpt_gains_convertedBasis = CurrencyUtil.convertValue(lot_gains_convertedBasis, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
                val lot_shares = lotShares(allocation)

                // The sale value is split in proportion to the lot's adjusted share count and
                // rounded per lot. Example: a value of 3,000.01 with lots of 40 and 80 out of 120
                // shares gives 1,000.00 and 2,000.01. Any rounding difference ends up in the
                // remainder row, and a zero share total gives zero.
                val lot_gains_convertedSaleProceeds = if (sellTotalShares == 0L) 0L
                    else (local_gainSaleProceeds.toDouble() * lot_shares / sellTotalShares).roundToLong()
                val rpt_gains_convertedSaleProceeds = CurrencyUtil.convertValue(lot_gains_convertedSaleProceeds, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
                val lot_gains_gain = lot_gains_convertedSaleProceeds - lot_gains_convertedBasis
                val rpt_gains_gain = rpt_gains_convertedSaleProceeds - rpt_gains_convertedBasis

                allocSharesSum += lot_shares
                // Totals are summed from the rounded per-lot values rather than recomputed, so the
                // remainder captures all rounding.
                allocUnitsSum += lot_gains_convertedSaleProceeds; allocBasisSum += lot_gains_convertedBasis; allocGainsSum += lot_gains_gain
                allocUnitsSumRpt += rpt_gains_convertedSaleProceeds; allocBasisSumRpt += rpt_gains_convertedBasis; allocGainsSumRpt += rpt_gains_gain

                // label the lot with its buy txn type when known
                val alloc_txn_typename = (alloc_pos.txn as? SplitTxn)?.let {
                    // Buy lots that are SplitTxn get their parent txn's type in the label, using
                    // the same setFieldStatus-then-read order.
                    fields.setFieldStatus(it.parentTxn)
                    res.getString(fields.txnType, true)
                }
                val alloc_typename_to_write = if (alloc_txn_typename != null) strings.lot_label + " (" + alloc_txn_typename + ")" else strings.lot_label

                val thisRow = rpt.addRow()
                thisRow.getCell("account_action")?.text(alloc_typename_to_write)?.alignRight()
                thisRow.getCell("action")?.text(alloc_typename_to_write)
                thisRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
                thisRow.getCell("security")?.text(secAcct.currencyType.name)?.reference(secAcct)
                thisRow.getCell("ticker")?.text(secAcct.currencyType.getCurrencyIDStr())?.reference(secAcct.currencyType)
                thisRow.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
                if (lot_over_matched) {
                    val lotOverMatchedCell = thisRow.getCell("cost_basis_error")?.text(COST_BASIS_ERROR_FLAG)
                    lotOverMatchedCell?.colorNegative()
                }
                // Lot rows use the buy lot's own date and tax date, falling back to its date when
                // it has no txn.
                setDateCells(thisRow, alloc_txn_date, alloc_pos.txn?.taxDateInt ?: alloc_txn_date, useTaxDate)
                // Shows the shares as allocated. The lotShares value, which drives every amount,
                // appears in shares_adjusted only when it differs.
                thisRow.getCell("shares")?.text(secAcct.currencyType.formatValue(allocation.sharesAllocated))
                // show the adjusted share count when it differs
                if (lot_shares != allocation.sharesAllocated)
                    thisRow.getCell("shares_adjusted")?.text(secAcct.currencyType.formatValue(lot_shares))

                if (!curr_is_target) {      // avoid duplicate cells for rows where currencies are the same
                    thisRow.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(lot_gains_convertedSaleProceeds, true))
                    thisRow.getCell("basis_acct_curr")?.text(investCurr.formatValue(lot_gains_convertedBasis, true))
                    thisRow.getCell("gains_acct_curr")?.text(investCurr.formatValue(lot_gains_gain, true))
                    thisRow.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                }
                thisRow.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(rpt_gains_convertedSaleProceeds, true))
                thisRow.getCell("basis_rpt_curr")?.text(targetCurrency.formatValue(rpt_gains_convertedBasis, true))
                thisRow.getCell("gains_rpt_curr")?.text(targetCurrency.formatValue(rpt_gains_gain, true))
                // Classification is unknown, short term or long term, and is written only when
                // LT/ST details are on.
                if (showLtStDetails)
                    thisRow.getCell("classification")?.text(
                        if (lot_unknownStLt) strings.unknown
                        else if (lot_is_ST) strings.sell_short_term else strings.sell_long_term
                    )
                thisRow.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
                // Keyed SGULOT or SGRLOT; an over-matched lot also carries the invalid-cost-basis
                // message in the export.
                thisRow.addReportRowTail(if (isUnrealized) RecordKey.SGULOT else RecordKey.SGRLOT, secAcct, generalNWFilter, strings,
                    exportErrorMsg = if (lot_over_matched) strings.cost_basis_invalid else null)
                // default reference: the lot's buy txn
                thisRow.setDefaultReference(alloc_pos.txn)
                // On screen lot rows are italic, and the first one is underlined in the subtotal
                // columns to set it off from the main row.
                if (!isDataExportMode) {
                    thisRow.setDefaultStyle(CellStyle.Style.ITALIC)
                    if (i == 0)
                        for (col in taxSubtotalColumns)
                            thisRow.getCell(col.name)?.total(CellStyle.Total.SUBTOTAL)
                }
            }

            // the sale fee gets its own row: it adds to the basis and reduces the gain
            if (feeOnUnmatched) {
                // Fee row: the fee adds to the basis and subtracts from the gain in both
                // currencies.
                val feeAmount = sellPos!!.fee
                val rpt_feeAmount = CurrencyUtil.convertValue(feeAmount, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
                // over-matched if any of the sale's buy lots is over-matched
                val fee_over_matched = sellPos.buyAllocations.any {
                    lotOverMatched(cleanCostCalculation, it.allocatedPosition)
                }
                // Classification is unknown when there are no lots, a lot is over-matched or the
                // result is invalid. Otherwise the fee is long term exactly when the result has no
                // short-term shares.
                val fee_unknownStLt = buyAllocations.isEmpty() || fee_over_matched || !gainInfo.isValid
                val fee_is_long_term: Boolean? = if (fee_unknownStLt) null else gainInfo.totSaleSharesShort == 0L
                // The fee counts in the basis and gain sums but not the value sum, so the
                // remainder row won't charge it again.
                allocBasisSum += feeAmount
                allocGainsSum += -feeAmount
                allocBasisSumRpt += rpt_feeAmount
                allocGainsSumRpt += -rpt_feeAmount
                val sell_txn_typename = (sellPos.txn as? SplitTxn)?.let {
                    fields.setFieldStatus(it.parentTxn)
                    res.getString(fields.txnType, true)
                }
                val feeLabel = if (sell_txn_typename != null) strings.sale_fee + " (" + sell_txn_typename + ")" else strings.sale_fee
                val thisRow = rpt.addRow()
                thisRow.getCell("account_action")?.text(feeLabel)?.alignRight()
                thisRow.getCell("action")?.text(feeLabel)
                // Mirrors the over-match flag of the sale's lots.
                if (fee_over_matched)
                    thisRow.getCell("cost_basis_error")?.text(COST_BASIS_ERROR_FLAG)?.colorNegative()
                thisRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
                thisRow.getCell("security")?.text(secAcct.currencyType.name)?.reference(secAcct)
                thisRow.getCell("ticker")?.text(secAcct.currencyType.getCurrencyIDStr())?.reference(secAcct.currencyType)
                thisRow.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
                // Uses the sale's dates; the fee row has no sale value or share cells.
                setDateCells(thisRow, txnDateInt, txnTaxDateInt, useTaxDate)
                if (!curr_is_target) {
                    thisRow.getCell("basis_acct_curr")?.text(investCurr.formatValue(feeAmount, true))
                    thisRow.getCell("gains_acct_curr")?.text(investCurr.formatValue(-feeAmount, true))
                    thisRow.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                }
                thisRow.getCell("basis_rpt_curr")?.text(targetCurrency.formatValue(rpt_feeAmount, true))
                thisRow.getCell("gains_rpt_curr")?.text(targetCurrency.formatValue(-rpt_feeAmount, true))
                if (showLtStDetails)
                    thisRow.getCell("classification")?.text(
                        if (fee_is_long_term == null) strings.unknown
                        else if (fee_is_long_term) strings.sell_long_term
                        else strings.sell_short_term
                    )
                thisRow.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
                // Keyed SGRLOTF.
                thisRow.addReportRowTail(RecordKey.SGRLOTF, secAcct, generalNWFilter, strings,
                    exportErrorMsg = if (fee_over_matched) strings.cost_basis_invalid else null)
                thisRow.setDefaultReference(gainTxn)
                // On screen the fee row is italic, and it is underlined only when no lot row was
                // written above it.
                if (!isDataExportMode) {
                    thisRow.setDefaultStyle(CellStyle.Style.ITALIC)
                    // without lot rows the fee row is the first line item, so underline it
                    if (buyAllocations.isEmpty())
                        for (col in taxSubtotalColumns)
                            thisRow.getCell(col.name)?.total(CellStyle.Total.SUBTOTAL)
                }
            }

            // whatever the lot and fee rows don't account for goes into an adjustment row
            val rem_shares = if (buyAllocations.isEmpty()) 0L else shares_for_display - allocSharesSum
            // What the lot and fee rows leave unexplained. With no lots, the shares and value
            // remainders are forced to zero, so a fee-only expansion can leave only a basis or
            // gain remainder. Example: a value of 3,001.00 against lot values summing 3,000.00
            // leaves 1.00. The basis remainder is the shown basis minus the lot bases minus the
            // fee.
            val rem_units = if (buyAllocations.isEmpty()) 0L else local_gainSaleProceeds - allocUnitsSum
            val rem_basis = local_gainBasis - allocBasisSum
            val rem_gains = local_gains - allocGainsSum
            val rem_units_rpt = if (buyAllocations.isEmpty()) 0L else target_endMktValForReport - allocUnitsSumRpt
            val rem_basis_rpt = target_basisForReport - allocBasisSumRpt
            val rem_gains_rpt = target_gainsForReport - allocGainsSumRpt
            // Any non-zero remainder in either currency yields one adjustment row. That row is
            // always flagged with the cost basis error marker, and only its non-zero amounts are
            // written.
            val anyRemainder = rem_shares != 0L || rem_units != 0L || rem_basis != 0L ||
                rem_gains != 0L || rem_units_rpt != 0L || rem_basis_rpt != 0L || rem_gains_rpt != 0L
            if (anyRemainder) {
                val thisRow = rpt.addRow()
                val adjLabel = strings.report_adjustment
                thisRow.getCell("account_action")?.text(adjLabel)?.alignRight()
                thisRow.getCell("action")?.text(adjLabel)
                if (showLtStDetails)
                    thisRow.getCell("classification")?.text(strings.unknown)
                thisRow.getCell("cost_basis_error")?.text(COST_BASIS_ERROR_FLAG)?.colorNegative()
                thisRow.getCell("account")?.text(secAcct.parentAccount?.accountName)?.reference(secAcct.parentAccount)
                thisRow.getCell("security")?.text(secAcct.currencyType.name)?.reference(secAcct)
                thisRow.getCell("ticker")?.text(secAcct.currencyType.getCurrencyIDStr())?.reference(secAcct.currencyType)
                thisRow.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
                setDateCells(thisRow, txnDateInt, txnTaxDateInt, useTaxDate)
                if (rem_shares != 0L) thisRow.getCell("shares")?.text(secCurr.formatValue(rem_shares))
                if (!curr_is_target) {
                    if (rem_units != 0L) thisRow.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(rem_units, true))
                    if (rem_basis != 0L) thisRow.getCell("basis_acct_curr")?.text(investCurr.formatValue(rem_basis, true))
                    if (rem_gains != 0L) thisRow.getCell("gains_acct_curr")?.text(investCurr.formatValue(rem_gains, true))
                    thisRow.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                }
                if (rem_units_rpt != 0L) thisRow.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(rem_units_rpt, true))
                if (rem_basis_rpt != 0L) thisRow.getCell("basis_rpt_curr")?.text(targetCurrency.formatValue(rem_basis_rpt, true))
                if (rem_gains_rpt != 0L) thisRow.getCell("gains_rpt_curr")?.text(targetCurrency.formatValue(rem_gains_rpt, true))
                thisRow.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
                // Keyed SGULOTRA for unrealized rows and SGRLOTRA for realized ones.
                thisRow.addReportRowTail(if (isUnrealized) RecordKey.SGULOTRA else RecordKey.SGRLOTRA, secAcct, generalNWFilter, strings)
                thisRow.setDefaultReference(if (!isUnrealized) gainTxn else secAcct)
            }
        }

        // split the gain into long-term, short-term and error (unclassifiable) rows
        var ltGains = 0L; var stGains = 0L; var errGains = 0L
        var ltGains_rpt = 0L; var stGains_rpt = 0L; var errGains_rpt = 0L
        // Long share fraction of the result; a zero total puts everything in short term. Example:
        // 60 long and 40 short with 100 shares shown and a value of 2,500.00 give a fraction of
        // 0.6, split into 60 and 40 shares and 1,500.00 and 1,000.00. Short-term shares and values
        // are taken as remainders, so both parts always add up to the totals.
        val totSaleShares = gainInfo.totSaleSharesLong + gainInfo.totSaleSharesShort
        val longNetEvaluator = if (totSaleShares == 0L) 0.0 else gainInfo.totSaleSharesLong.toDouble() / totSaleShares.toDouble()
        val lt_totSaleShares = (shares_for_display * longNetEvaluator).roundToLong()
        val st_totSaleShares = shares_for_display - lt_totSaleShares
        val lt_totSaleSalesProceeds = (local_gainSaleProceeds.toDouble() * longNetEvaluator).roundToLong()
        val st_totSaleSalesProceeds = local_gainSaleProceeds - lt_totSaleSalesProceeds
        val lt_totSaleSalesProceeds_rpt = (target_endMktValForReport.toDouble() * longNetEvaluator).roundToLong()
        val st_totSaleSalesProceeds_rpt = target_endMktValForReport - lt_totSaleSalesProceeds_rpt
        // the long basis in the account currency
        val lt_totSaleBasis = gainInfo.totSaleBasisLong
        // The long basis comes from the result and the short basis is the shown basis minus drift
        // minus long basis, so long plus short plus drift equals the shown basis.
        val st_totSaleBasis = local_gainBasis - basisDriftLocal - lt_totSaleBasis             // compute so the result nets to the total
        // amounts in the report currency
        val lt_totSaleBasis_rpt = CurrencyUtil.convertValue(lt_totSaleBasis, investCurr, targetCurrency, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        val st_totSaleBasis_rpt = target_basisForReport - basisDriftTarget - lt_totSaleBasis_rpt // compute so the result nets to the total

        // Realized shorts and unreliable unrealized rows put the whole gain on the error row.
        // Otherwise a non-zero drift gets an error row carrying only the drift.
        val isRealizedShort = !isUnrealized && isShortTxn
        val unrealizedUnknownStLt = (txnIsInvalid || basisInvalidDueToLotDiscrepancy) && isUnrealized
        val unknownStLtEtRows = unrealizedUnknownStLt || isRealizedShort
        val basisDriftAlreadyShownAsEtRow = !unknownStLtEtRows && (basisDriftLocal != 0L || basisDriftTarget != 0L)
        // a basis drift alone puts only the drift into the ET row
        val etShares = if (basisDriftAlreadyShownAsEtRow) 0L else shares_for_display
        val etSaleProceedsLocal = if (basisDriftAlreadyShownAsEtRow) 0L else local_gainSaleProceeds
        val etSaleProceedsRpt = if (basisDriftAlreadyShownAsEtRow) 0L else target_endMktValForReport
        val etBasisLocal = if (basisDriftAlreadyShownAsEtRow) basisDriftLocal else local_gainBasis
        val etBasisRpt = if (basisDriftAlreadyShownAsEtRow) basisDriftTarget else target_basisForReport
        // An error row needs one of those two cases, an unrealized or valid result, and some
        // non-zero shares, basis or gain.
        val hasEt = (unknownStLtEtRows || basisDriftAlreadyShownAsEtRow) && (isUnrealized || gainInfo.isValid)
                && (shares_for_display != 0L || local_gainBasis != 0L || local_gains != 0L)
        // Rows are appended in the order error, long, short, and only when LT/ST details are
        // shown; the has flags alone still drive the totalizer.
        val etRow = if (hasEt && showLtStDetails) rpt.addRow() else null
        // Long and short rows need a row that isn't routed to the error row and isn't invalid,
        // with non-zero long (or short) shares or basis.
        val hasLt = !unknownStLtEtRows && !txnIsInvalid && (gainInfo.totSaleSharesLong != 0L || gainInfo.totSaleBasisLong != 0L)
        val ltRow = if (hasLt && showLtStDetails) rpt.addRow() else null
        val hasSt = !unknownStLtEtRows && !txnIsInvalid && (gainInfo.totSaleSharesShort != 0L || gainInfo.totSaleBasisShort != 0L)
        val stRow = if (hasSt && showLtStDetails) rpt.addRow() else null
        // under the lot rows, underline the first LT/ST/ET row
        if (lotsExpanded && !isDataExportMode) {
            (etRow ?: ltRow ?: stRow)?.let { firstSegmentRow ->
                for (col in taxSubtotalColumns)
                    // Under expanded lots, the first of the split rows is underlined.
                    firstSegmentRow.getCell(col.name)?.total(CellStyle.Total.SUBTOTAL)
            }
        }

        if (hasEt) {
            // In the drift case the error gain is the negated drift, because the added basis
            // lowers the gain; otherwise the error row takes the whole gain. Example: a drift of
            // 50.00 gives -50.00.
            errGains = if (basisDriftAlreadyShownAsEtRow) -basisDriftLocal else local_gains
            errGains_rpt = if (basisDriftAlreadyShownAsEtRow) -basisDriftTarget else target_gainsForReport

            if (etRow != null) {
                val thisRow = etRow
                // The label is unknown for realized shorts and error otherwise; realized shorts
                // also get no cost basis flag and no note.
                val actn_str = if (isRealizedShort) strings.unknown else strings.error

                // label the row with the error type
                actionCell = thisRow.getCell("account_action")?.text(actn_str)?.alignRight()
                thisRow.getCell("account")?.text(secAcctInvestAcct?.accountName)?.reference(secAcctInvestAcct)
                thisRow.getCell("security")?.text(secAcct.accountName)?.reference(secAcct)
                thisRow.getCell("ticker")?.text(secCurr.getCurrencyIDStr())?.reference(secCurr)
                thisRow.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
                thisRow.getCell("action")?.text(actn_str)
                val lotOverMatchedCell = thisRow.getCell("cost_basis_error")?.text(if (isRealizedShort) null else COST_BASIS_ERROR_FLAG)
                setDateCells(thisRow, txnDateInt, txnTaxDateInt, useTaxDate)
                thisRow.getCell("shares")?.text(if (basisDriftAlreadyShownAsEtRow) null else secCurr.formatValue(etShares))
                if (!curr_is_target) {
                    cellEndMktValLocal = thisRow.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(etSaleProceedsLocal, true))
                    cellBasisLocal = thisRow.getCell("basis_acct_curr")?.text(investCurr.formatValue(etBasisLocal, true))
                    cellGainsLocal = thisRow.getCell("gains_acct_curr")?.text(investCurr.formatValue(errGains, true))
                }
                thisRow.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                cellEndMktValTarget = thisRow.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(etSaleProceedsRpt, true))
                cellBasisTarget = thisRow.getCell("basis_rpt_curr")?.text(targetCurrency.formatValue(etBasisRpt, true))
                cellGainsTarget = thisRow.getCell("gains_rpt_curr")?.text(targetCurrency.formatValue(errGains_rpt, true))
                thisRow.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
                if (showLtStDetails) {
                    thisRow.getCell("classification")?.text(strings.unknown)
                }
                // Note and export message: none for realized shorts, the invalid-cost-basis text
                // when the basis is neither flagged unreliable nor drift, and the
                // invalid-gain-result text otherwise.
                val et_exportErrorMsg: String? = when {
                    isRealizedShort -> null
                    !basisInvalidDueToLotDiscrepancy && !basisDriftAlreadyShownAsEtRow -> strings.cost_basis_invalid
                    else -> strings.invalid_gain_result
                }
                val rowNotes = thisRow.getCell("notes")?.text(et_exportErrorMsg)

                // Keyed SGUET or SGRET.
                thisRow.addReportRowTail(if (isUnrealized) RecordKey.SGUET else RecordKey.SGRET, secAcct, generalNWFilter, strings, exportErrorMsg = et_exportErrorMsg)

                if (!isDataExportMode) {
                    // color the amounts unless exporting data
                    cellEndMktValLocal?.colorForAmount(etSaleProceedsLocal)
                    cellGainsLocal?.colorForAmount(errGains)
                    cellBasisLocal?.colorForAmount(etBasisLocal)
                    cellEndMktValTarget?.colorForAmount(etSaleProceedsRpt)
                    cellGainsTarget?.colorForAmount(errGains_rpt)
                    cellBasisTarget?.colorForAmount(etBasisRpt)
                    lotOverMatchedCell?.colorNegative()
                    rowNotes?.colorNegative()

                    // unrealized rows get an italic action
                    if (isUnrealized)
                        if (!isDataExportMode) actionCell?.styleItalic()
                }
                // Reference: the sale txn for realized rows, the security account for unrealized
                // ones.
                thisRow.setDefaultReference(if (!isUnrealized) gainTxn else secAcct)
            }
        }

        if (hasLt) {
            // LONG
            val lt_totSaleShares_thisRow = lt_totSaleShares
            // Long values come straight from the split computed above; the gains are value minus
            // basis in each currency separately.
            val lt_totSaleBasis_thisRow = lt_totSaleBasis
            val lt_totSaleBasis_rpt_thisRow = lt_totSaleBasis_rpt
            val lt_totSaleSalesProceeds_thisRow = lt_totSaleSalesProceeds
            val lt_totSaleSalesProceeds_rpt_thisRow = lt_totSaleSalesProceeds_rpt
            ltGains = lt_totSaleSalesProceeds_thisRow - lt_totSaleBasis_thisRow
            ltGains_rpt = lt_totSaleSalesProceeds_rpt_thisRow - lt_totSaleBasis_rpt_thisRow

            // flag the row when any long-term lot is over-matched
            val anyLtLotOverMatched = buyAllocations
                .filter { it.allocatedPosition.txnOrTaxDate < shortTermLtThresholdDate }
                .any { lotOverMatched(cleanCostCalculation, it.allocatedPosition) }
            // Flagged when any lot dated before the threshold is over-matched.
            if (ltRow != null) {
                val row = ltRow
                actionCell = row.getCell("account_action")?.text(strings.sell_long_term)?.alignRight()
                row.getCell("account")?.text(secAcctInvestAcct?.accountName)?.reference(secAcctInvestAcct)
                row.getCell("security")?.text(secAcct.accountName)?.reference(secAcct)
                row.getCell("ticker")?.text(secCurr.getCurrencyIDStr())?.reference(secCurr)
                row.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
                if (anyLtLotOverMatched) {
                    val lotOverMatchedCell = row.getCell("cost_basis_error")?.text(COST_BASIS_ERROR_FLAG)
                    lotOverMatchedCell?.colorNegative()
                }
                row.getCell("action")?.text(strings.sell_long_term)
                setDateCells(row, txnDateInt, txnTaxDateInt, useTaxDate)
                row.getCell("shares")?.text(secCurr.formatValue(lt_totSaleShares_thisRow))

                if (!curr_is_target) {
                    cellEndMktValLocal = row.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(lt_totSaleSalesProceeds_thisRow, true))
                    cellBasisLocal = row.getCell("basis_acct_curr")?.text(investCurr.formatValue(lt_totSaleBasis_thisRow, true))
                    cellGainsLocal = row.getCell("gains_acct_curr")?.text(investCurr.formatValue(ltGains, true))
                }
                row.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                cellEndMktValTarget = row.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(lt_totSaleSalesProceeds_rpt_thisRow, true))
                cellBasisTarget = row.getCell("basis_rpt_curr")?.text(targetCurrency.formatValue(lt_totSaleBasis_rpt_thisRow, true))
                cellGainsTarget = row.getCell("gains_rpt_curr")?.text(targetCurrency.formatValue(ltGains_rpt, true))

                row.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
                // The sale-level export message takes precedence over the long-term lot flag.
                val lt_exportErrorMsg = exportErrorMsg ?: if (anyLtLotOverMatched) strings.cost_basis_invalid else null
                // Keyed SGULT or SGRLT.
                row.addReportRowTail(if (isUnrealized) RecordKey.SGULT else RecordKey.SGRLT, secAcct, generalNWFilter, strings, exportErrorMsg = lt_exportErrorMsg)

                if (!isDataExportMode) {
                    // color the amounts unless exporting data
                    cellEndMktValLocal?.colorForAmount(lt_totSaleSalesProceeds_thisRow)
                    cellGainsLocal?.colorForAmount(ltGains)
                    cellBasisLocal?.colorForAmount(lt_totSaleBasis_thisRow)
                    cellEndMktValTarget?.colorForAmount(lt_totSaleSalesProceeds_rpt_thisRow)
                    cellGainsTarget?.colorForAmount(ltGains_rpt)
                    cellBasisTarget?.colorForAmount(lt_totSaleBasis_rpt_thisRow)

                    // unrealized rows get an italic action
                    if (isUnrealized)
                        if (!isDataExportMode) actionCell?.styleItalic()
                }
                row.setDefaultReference(if (!isUnrealized) gainTxn else secAcct)
            }
        }

        if (hasSt) {
            // SHORT
            val st_totSaleShares_thisRow = st_totSaleShares
            val st_totSaleBasis_thisRow = st_totSaleBasis
            val st_totSaleBasis_rpt_thisRow = st_totSaleBasis_rpt
            val st_totSaleSalesProceeds_thisRow = st_totSaleSalesProceeds
            val st_totSaleSalesProceeds_rpt_thisRow = st_totSaleSalesProceeds_rpt
            // The local short gain is value minus basis. The target short gain is instead what
            // remains of the target gain after the long gain and any drift error gain, so the
            // three parts add to the total even after rounding. Example: a target gain of 900.00,
            // a long gain of 600.00 and a drift error of -30.00 give 330.00.
            stGains = st_totSaleSalesProceeds_thisRow - st_totSaleBasis_thisRow
            // the short-term gain in the report currency is the remainder of the total
            stGains_rpt = target_gainsForReport - ltGains_rpt - (if (basisDriftAlreadyShownAsEtRow) errGains_rpt else 0L)

            // flag the row when any short-term lot is over-matched
            val anyStLotOverMatched = buyAllocations
                .filter { it.allocatedPosition.txnOrTaxDate >= shortTermLtThresholdDate }
                .any { lotOverMatched(cleanCostCalculation, it.allocatedPosition) }

            // Flagged when any lot dated on or after the threshold is over-matched.
            if (stRow != null) {
                val row = stRow
                actionCell = row.getCell("account_action")?.text(strings.sell_short_term)?.alignRight()
                row.getCell("account")?.text(secAcctInvestAcct?.accountName)?.reference(secAcctInvestAcct)
                row.getCell("security")?.text(secAcct.accountName)?.reference(secAcct)
                row.getCell("ticker")?.text(secCurr.getCurrencyIDStr())?.reference(secCurr)
                row.getCell("basis_type")?.text(secAcct.getBasisType())?.reference(secAcct)
                if (anyStLotOverMatched) {
                    val lotOverMatchedCell = row.getCell("cost_basis_error")?.text(COST_BASIS_ERROR_FLAG)
                    lotOverMatchedCell?.colorNegative()
                }
                row.getCell("action")?.text(strings.sell_short_term)
                setDateCells(row, txnDateInt, txnTaxDateInt, useTaxDate)
                row.getCell("shares")?.text(secCurr.formatValue(st_totSaleShares_thisRow))

                if (!curr_is_target) {
                    cellEndMktValLocal = row.getCell("sale_value_acct_curr")?.text(investCurr.formatValue(st_totSaleSalesProceeds_thisRow, true))
                    cellBasisLocal = row.getCell("basis_acct_curr")?.text(investCurr.formatValue(st_totSaleBasis_thisRow, true))
                    cellGainsLocal = row.getCell("gains_acct_curr")?.text(investCurr.formatValue(stGains, true))
                }
                row.getCell("acct_currency")?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
                cellEndMktValTarget = row.getCell("sale_value_rpt_curr")?.text(targetCurrency.formatValue(st_totSaleSalesProceeds_rpt_thisRow, true))
                cellBasisTarget = row.getCell("basis_rpt_curr")?.text(targetCurrency.formatValue(st_totSaleBasis_rpt_thisRow, true))
                cellGainsTarget = row.getCell("gains_rpt_curr")?.text(targetCurrency.formatValue(stGains_rpt, true))

                row.getCell("rpt_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)

                // The sale-level export message comes first, else the short-term lot flag.
                val st_exportErrorMsg = exportErrorMsg ?: if (anyStLotOverMatched) strings.cost_basis_invalid else null
                // Keyed SGUST or SGRST.
                row.addReportRowTail(if (isUnrealized) RecordKey.SGUST else RecordKey.SGRST, secAcct, generalNWFilter, strings, exportErrorMsg = st_exportErrorMsg)

                if (!isDataExportMode) {
                    // color the amounts unless exporting data
                    cellEndMktValLocal?.colorForAmount(st_totSaleSalesProceeds_thisRow)
                    cellGainsLocal?.colorForAmount(stGains)
                    cellBasisLocal?.colorForAmount(st_totSaleBasis_thisRow)
                    cellEndMktValTarget?.colorForAmount(st_totSaleSalesProceeds_rpt_thisRow)
                    cellGainsTarget?.colorForAmount(stGains_rpt)
                    cellBasisTarget?.colorForAmount(st_totSaleBasis_rpt_thisRow)

                    // unrealized rows get an italic action
                    if (isUnrealized)
                        if (!isDataExportMode) actionCell?.styleItalic()
                }
                row.setDefaultReference(if (!isUnrealized) gainTxn else secAcct)
            }
        }

        // a separator row after LT/ST/ET rows, otherwise an underlined row after the lot rows
        if (!isDataExportMode) {
            // On screen a separator follows any split rows. Without split rows but with expanded
            // lots, an empty underlined row closes the lot block instead.
            val containsLtStRows = etRow != null || ltRow != null || stRow != null
            if (containsLtStRows)
                addSepRow(rpt)
            else if (lotsExpanded)
                rpt.addRow().apply { for (col in taxSubtotalColumns) getCell(col.name)?.total(CellStyle.Total.SUBTOTAL) }
        }

        // add the split gain/loss portions to the security totals
        if (hasEt || hasLt || hasSt) {
            // Called whenever any split part exists, even when the LT/ST rows are hidden; parts
            // that don't apply pass zero.
            secTotalizerLocal.addLTSTETGains(ltGains, stGains, errGains, ltGains_rpt, stGains_rpt, errGains_rpt, investCurr, getCurrencyConversionDate(dateRange.endDateInt, txnDateInt))
        }
    }

}
