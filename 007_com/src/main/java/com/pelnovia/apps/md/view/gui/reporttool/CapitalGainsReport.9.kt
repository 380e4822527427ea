/*
 * Builds the capital-gains report's total sections and supplies column helpers for filling its
 * rows. The reconciliation section lists each security's realized gains by transaction date under
 * its investment account, adds a subtotal whenever the account changes, and ends with a combined
 * grand total plus separate lot-matching and average-cost totals. The basis-type breakdown adds
 * realized and unrealized totals per cost-basis method. Both sections use the tail, formatting and
 * currency-label helpers below and behave differently in data-export mode. The
 * detectedMixedCurrency field records, across calls, whether any investment account's currency
 * differed from the report currency.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.MDStrings

class CapitalGainsReport : ReportGenerator() {

    /**
     * Column keys are looked up by each constant's name, and forEachColumn walks ranges by
     * declaration order, so reordering constants changes which columns a range covers.
     */
    private enum class ColumnID {
        account_action,
        account,
        security,
        ticker,                     // Mutual fund or stock ticker
        basis_type,                 // Calc method for this asset
        action,
        cost_basis_error,           // Set when there is a problem with the net cost basis of an asset, null otherwise
        date,
        tax_date,
        txn_date,
        shares,
        shares_adjusted,
        avail_shares_lt,
        avail_shares_st,
        sale_value_acct_curr,       // Sale value in investment currency when mixed currencies,
        basis_acct_curr,            //     cost basis in investment currency when mixed currencies,
        gains_acct_curr,            //     realized or unrealized gains in investment currency when mixed currencies,
        acct_currency,              // Investment account base currency when mixed currencies
        sale_value_rpt_curr,        // Sale value in report base currency
        basis_rpt_curr,             //     cost basis in report base currency
        gains_rpt_curr,             //     realized or unrealized gains in report base currency,
        classification,
        rpt_currency,               // Report base currency
        notes,
        error,
        full_account_path,
        base_account,
        account_type,
        status,
        incl_networth,
        record_key                  // Internal data
    }

    private val COST_BASIS_ERROR_FLAG: String

    /**
     * Set to true in the reconciliation loop when an investment account's currency differs from
     * the target currency, and never reset in this class.
     */
    private var detectedMixedCurrency = false

    private fun addTxnDateReconciliationRows(
        rpt: Report2,
        recons: List<TxnDateRecon>,
        shownRealizedGains: Map<Account, Pair<Long, Long>>,
        targetCurrency: CurrencyType,
        generalNWFilter: AcctFilter
    ) {
        // nifty rec between regular report and txn-date gains report
        if (shouldSkipTotalsWhenDataExport() || recons.isEmpty()) { return }
        // Outside export mode the section is skipped when it would add nothing, that is when every
        // recon's local and target gains equal the gains already shown for that security.
        if (!isDataExportMode()) {
            val recMatch = recons.all {
                // A security missing from shownRealizedGains counts as (0, 0), so a recon with
                // gains of (500, 700) for such a security forces the section to appear.
                val (local, target) = shownRealizedGains[it.secAcct] ?: Pair(0L, 0L)
                Pair(local, target) == Pair(it.local.totSaleGains, it.target.totSaleGains)
            }
            if (recMatch) { return }
        }
        val subtotalLabel = strings.report_subtotal_for.labelify + strings.gains_by_txn_date
        // Optional section header
        if (!isDataExportMode()) {
            rpt.addSepRow()
            rpt.addRow().apply {
                getCell(ColumnID.account_action.name)?.text(strings.gains_by_txn_date_section)
                defaultStyle = CellStyle.Style.BOLD
                defaultTotal = CellStyle.Total.SUBTOTAL
            }
        }
        // Grand totals are kept only in the target currency. Each recon's target gains go into the
        // combined total and into exactly one of the lot-match or average-cost totals.
        var grandCombinedTotal = 0L; var grandMatchFifo = 0L; var grandAcb = 0L
        var lastAcct: Account? = null
        var acctSubTotalLocalCurr = 0L;var acctSubTotal = 0L; var acctSubTotalAnyInvalid = false
        recons.forEach { recon ->
            val investAcct = recon.secAcct.parentAccount!!
            val investCurr = investAcct.currencyType
            // Outside export mode, the separate account-currency gain columns are left empty when
            // the account already uses the report currency.
            val localEqualsTarget = investCurr == targetCurrency && !isDataExportMode()
            if (investCurr != targetCurrency) {
                detectedMixedCurrency = true
            }
            // Subtotals
            if (lastAcct != investAcct) {
                // The first subtotal is written only when a second account starts, using the
                // totals collected for the previous account, before those totals are reset.
                lastAcct?.let { las ->
                    addAcctTotalRow(targetCurrency, this, rpt, subtotalLabel, generalNWFilter,
                        las, acctSubTotalLocalCurr, acctSubTotal, acctSubTotalAnyInvalid)
                }
                acctSubTotalLocalCurr = 0L; acctSubTotal = 0L; acctSubTotalAnyInvalid = false
                if (!isDataExportMode()) {
                    rpt.addRow().apply {
                        getCell(ColumnID.account_action.name)?.text(investAcct.accountName)
                        defaultStyle = CellStyle.Style.ITALIC
                        defaultReference = investAcct
                    }
                }
                lastAcct = investAcct
            }

            // SSTR
            val gainsLocal = recon.local.totSaleGains
            val gainsTarget = recon.target.totSaleGains
            acctSubTotalLocalCurr += gainsLocal; acctSubTotal += gainsTarget
            // Once any security in the account has an invalid cost basis, the account's subtotal
            // is flagged.
            acctSubTotalAnyInvalid = acctSubTotalAnyInvalid || recon.isCostBasisInvalid
            grandCombinedTotal += gainsTarget
            if (recon.secAcct.usesAverageCost) { grandAcb += gainsTarget } else { grandMatchFifo += gainsTarget }
            val r = rpt.addRow()

            val secNameCell =r.getCell(ColumnID.account_action.name)?.text(recon.secAcct.accountName)
            r.getCell(ColumnID.account.name)?.text(investAcct.accountName)
            r.getCell(ColumnID.security.name)?.text(recon.secAcct.accountName)
            r.getCell(ColumnID.ticker.name)?.text(recon.secAcct.currencyType.getCurrencyIDStr())?.reference(recon.secAcct.currencyType)
            r.getCell(ColumnID.basis_type.name)?.text(recon.secAcct.getBasisType())?.reference(recon.secAcct)
            // The flag text appears only for an invalid basis. Otherwise the cell is given null
            // text.
            r.getCell(ColumnID.cost_basis_error.name)?.text(if (recon.isCostBasisInvalid) COST_BASIS_ERROR_FLAG else null)?.colorNegative()
            var gainsLocalCell: ReportCell? = null
            // In export mode local gains are always written, even when the currencies match.
            if (!localEqualsTarget) {
                gainsLocalCell = r.getCell(ColumnID.gains_acct_curr.name)?.text(investCurr.formatValue(gainsLocal, true))
                r.getCell(ColumnID.acct_currency.name)?.text(investCurr.getCurrencyIDStr())?.reference(investCurr)
            }

            val sstrAcctTotalFragment = r.getCell(ColumnID.gains_rpt_curr.name)?.text(targetCurrency.formatValue(gainsTarget, true))
            r.getCell(ColumnID.rpt_currency.name)?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
            r.addReportRowTail(RecordKey.SSTR, recon.secAcct, generalNWFilter, strings,
                errorLabel = if (recon.isCostBasisInvalid) strings.cost_basis_invalid else null)
            // Right alignment, amount colouring and italics are applied only to on-screen output.
            // Export rows keep plain cells but still get the row reference.
            if (!isDataExportMode()) {
                secNameCell?.alignRight()
                gainsLocalCell?.colorForAmount(gainsLocal)
                sstrAcctTotalFragment?.colorForAmount(gainsTarget)
                r.defaultStyle = CellStyle.Style.ITALIC
            }
            r.defaultReference = recon.secAcct
        }

        // Writes the subtotal for the last account, which the loop never reaches because no
        // further account change follows it.
        lastAcct?.let { las ->
            addAcctTotalRow(targetCurrency, this, rpt, subtotalLabel, generalNWFilter,
                las, acctSubTotalLocalCurr, acctSubTotal, acctSubTotalAnyInvalid) }
        // GTR
        addGrandRow(rpt, this, targetCurrency, RecordKey.GTR, subtotalLabel, grandCombinedTotal, true)

        // GTLOTRR
        val gtLotrLabel = strings.xprt_key_gtlotrr
        // The value passed here comes only from lot-matching securities. Together with the
        // average-cost row below, it adds up to the combined total above.
        addGrandRow(rpt, this, targetCurrency, RecordKey.GTLOTRR, gtLotrLabel, grandMatchFifo, false)

        // GTAVGRR
        val gtAvgLabel = strings.xprt_key_gtavgrr;
        addGrandRow(rpt, this, targetCurrency, RecordKey.GTAVGRR, gtAvgLabel, grandAcb, false)

        // Adds an empty row marked as a grand total, closing the section visually on screen.
        if (!isDataExportMode()) {
            rpt.addRow().apply { defaultTotal = CellStyle.Total.GRAND }
        }
    }

    private fun addBasisTypeBreakdownRows(
        rpt: Report2,
        targetCurrency: CurrencyType,
        lotTotals: Totalizer,
        acbTotals: Totalizer
    ) {
        // Unlike the reconciliation section, this section has no check for empty data. When totals
        // are not skipped for export, all four rows are always written.
        if (shouldSkipTotalsWhenDataExport()) { return }
        // GTLOTR
        val gtLotrLabel = strings.xprt_key_gtlotr
        addOneRow(rpt, this, targetCurrency, RecordKey.GTLOTR, gtLotrLabel, lotTotals.realizedGains, true)
        // GTAVGR
        val gtAvgrLabel = strings.xprt_key_gtavgr
        addOneRow(rpt, this, targetCurrency, RecordKey.GTAVGR, gtAvgrLabel, acbTotals.realizedGains)
        // GTLOTU
        val gtLotuLabel = strings.xprt_key_gtlotu
        addOneRow(rpt, this, targetCurrency, RecordKey.GTLOTU, gtLotuLabel, lotTotals.unrealizedGains)
        val gtAvguLabel = strings.xprt_key_gtavgu
        addOneRow(rpt, this, targetCurrency, RecordKey.GTAVGU, gtAvguLabel, acbTotals.unrealizedGains)
        if (!isDataExportMode()) {
            rpt.addRow().apply { defaultTotal = CellStyle.Total.GRAND }
        }
    }

    //region Class-local methods for column access
    private fun ReportRow.addReportRowTail(
        recordKey: RecordKey,
        acct: Account?,
        generalNWFilter: AcctFilter?,
        strings: MDStrings,
        fullAcctPathLabel: String? = null,
        baseAcctLabel: String? = null,
        acctTypeLabel: String? = null,
        errorLabel: String? = null
    ) {
        // A null errorLabel writes null text, so rows without a cost-basis problem leave the error
        // column empty.
        getCell(ColumnID.error.name)?.text(errorLabel)
        // Account-derived values are filled in only when both the account and the net-worth filter
        // are present. Explicit labels still override each derived value.
        if (null != acct && null != generalNWFilter) {
            val baseAcct = acct.getParentAtDepth(1)
            getCell(ColumnID.full_account_path.name)?.text(fullAcctPathLabel ?: acct.fullAccountName)
            getCell(ColumnID.base_account.name)?.text(baseAcctLabel
                ?: if (null != baseAcct) baseAcct.accountName else null)?.reference(baseAcct)
            getCell(ColumnID.account_type
                .name)?.text(acctTypeLabel ?: acct.accountType.toString())

            getCell(ColumnID.status.name)?.text(if (acct.accountOrParentIsInactive) strings.account_is_inactive else "")
            // Shows "no" only for accounts that could count toward net worth but that the general
            // filter excludes.
            getCell(ColumnID.incl_networth.name)
                ?.text(if (acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else "")
        } else {
            // Without an account or filter, only the given labels are used, and the status and
            // net-worth columns are blanked.
            getCell(ColumnID.full_account_path.name)?.text(fullAcctPathLabel)
            getCell(ColumnID.base_account.name)?.text(baseAcctLabel)
            getCell(ColumnID.account_type.name)?.text(acctTypeLabel)
            getCell(ColumnID.status.name)?.text("")
            getCell(ColumnID.incl_networth.name)?.text("")
        }
        addRecordKey(recordKey)
    }

    //endregion

    private fun Report2.addSepRow(): ReportRow? {
        // Separators appear only on screen. In export mode no row is added and null is returned.
        return if (!isDataExportMode())
            addSeparatorRow()
        else null
    }

    private fun CurrencyType.getCurrencyIDStr(): String {
        // A SECURITY currency uses its ticker when the ticker is not blank. Otherwise, or for
        // other currency kinds, the ID string is used, and "?" if that is blank too.
        val s = (((if (currencyType == CurrencyType.Type.SECURITY) this else null)?.tickerSymbol?.takeIf { it.isNotBlank() }) ?: idString).takeIf { it.isNotBlank() } ?: "?"
        return s
    }

    private fun Account.getBasisType(): String {
        return (if (usesAverageCost) strings.avg_cost else strings.lot_match)
    }

    /**
     * Returns "" unless alwaysAdd is set, or the currencies differ outside export mode. For
     * example, alwaysAdd false with a differing currency on screen gives " (ID)", built from
     * getCurrencyIDStr.
     */
    private fun getCurrencySuffix(thisCurr: CurrencyType, targetCurr: CurrencyType, alwaysAdd: Boolean): String =
        if (!(alwaysAdd || (!isDataExportMode() && (thisCurr != targetCurr)))) {
            ""
        } else {
            " (" + thisCurr.getCurrencyIDStr() + ")"
        }

    /**
     * All three formats use the currency's own decimal places. Export mode uses the plain format
     * whatever the fancy flag says.
     */
    private fun CurrencyType.formatValue(value: Long, fancy: Boolean = false): String {
        return if (isDataExportMode()) {
            format(value, dec)
        } else if (fancy) {
            formatFancy(value, dec)
        } else {
            formatSemiFancy(value, dec)
        }
    }

    // Visits the columns from one ID to the other, in either order, that exist in the report
    private inline fun Report2.forEachColumn(from: ColumnID, to: ColumnID, action: (ReportColumn) -> Unit) {
        // From shares_adjusted to date visits date, tax_date, txn_date, shares and
        // shares_adjusted, inclusive, skipping any column the report lacks.
        val start = minOf(from.ordinal, to.ordinal)
        val end = maxOf(from.ordinal, to.ordinal)
        for (i in start..end) {
            val ct = ColumnID.entries[i]
            getColumn(ct.name)?.let { col -> action(col) }
        }
    }

    /**
     * Runs the action only if the report contains the column.
     */
    private inline fun Report2.forEachColumn(column: ColumnID, action: (ReportColumn) -> Unit) {
        getColumn(column.name)?.let {
            action(it)
        }
    }
}
