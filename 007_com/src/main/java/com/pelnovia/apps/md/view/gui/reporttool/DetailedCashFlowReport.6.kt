/*
 * Builds the realized capital gains section of a detailed cash flow report from per-security gain
 * results. Sales are grouped by the security account's parent investment account, then by security
 * account, with both levels sorted by name, and only sales whose report date falls in the range
 * are listed, sorted by that date. Each sale row adds to running security totals, which roll up
 * into investment-account totals and then a grand total. Header and total rows are left out when
 * totals are skipped for data export, and explanatory notes follow the grand total only outside
 * export mode.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.util.StringUtils
import com.zaltaria.util.nullIfBlank

class DetailedCashFlowReport : ReportGenerator() {

    companion object

    /**
     * Writes the capital gains header, one block per investment account and security with its sale
     * rows and totals, then the grand total and up to three notes.
     */
    private fun addRealizedGainsSection(
        rpt: Report2,
        realizedGains: List<CashFlowReport.Companion.SecurityGains>,
        dateRange: DateRange,
        includeMemos: Boolean,
        sameLineDescMemo: Boolean,
        currencyRevaluationOption: CashFlowReport.Companion.CurrencyRevaluationOption,
        targetCurrency: CurrencyType,
        generalNWFilter: AcctFilter?,
        filtersIgnored: Boolean,
    ) {

        // With transaction-date revaluation, each sale is converted at its own transaction date;
        // otherwise every sale uses the single date fxDateForTotal derives from the report end
        // date.
        val convertToTxnDate = currencyRevaluationOption==CashFlowReport.Companion.CurrencyRevaluationOption.revalue_fx_using_txn_date
        val reportEndDate = dateRange.endDateInt
        // Only a target-currency grand total is kept, because investment accounts can hold
        // different currencies and their account-currency sums cannot be added together.
        var grandTotalAmountTargetCurrency = 0L
        var sectionTotalCounts = CashFlowReport.Companion.SaleCounts()
        // Counted over every SecurityGains entry, whatever its sales' dates, and drives both the
        // grand total's error flag and the cost basis note.
        val invalidCostBasisCount = realizedGains.count { it.isCostBasisInvalid }

        // realized capital gains
        addRealizedGainsHeaderRow(rpt, strings.report_capital_gains, null, null, targetCurrency, null)
        rpt.addSepRow()
        // Every security account must have a parent account, or the !! throws a
        // NullPointerException here.
        val resultsByInvestAccount = realizedGains.groupBy { it.secAcct.parentAccount!! }
        resultsByInvestAccount.entries.sortedBy { it.key.fullAccountName }.forEach {
            val investAcctResults = it.value
            val investAcct: Account = it.key
            val investAcctCurrency = investAcct.currencyType

            var sectionTotalAmountAcctCurrency = 0L
            var sectionTotalAmountTargetCurrency = 0L
            var sectionTotalCountsForInvestAcct = CashFlowReport.Companion.SaleCounts()
            addRealizedGainsHeaderRow(rpt, addRealizedGainsSectionAcctLabel(investAcct), investAcct, investAcctCurrency, targetCurrency, generalNWFilter)
            investAcctResults.sortedBy { it.secAcct.accountName }.forEach { secResults ->
                var securityTotalAmountAcctCurrency = 0L
                var securityTotalAmountTargetCurrency = 0L
                addRealizedGainsHeaderRow(rpt, addRealizedGainsSectionAcctLabel(secResults.secAcct), secResults.secAcct, investAcctCurrency, targetCurrency, generalNWFilter)
                // Invalid sales are listed next to valid ones so that their error markers show,
                // and the date filter applies to both lists.
                listOf(secResults.sales,secResults.invalidSales).flatten().filter {
                    dateRange.containsInt(it.reportDate)
                }.sortedBy { it.reportDate }.forEach { sale ->
                    val fxDate = if (convertToTxnDate) sale.txn.dateInt else fxDateForTotal(reportEndDate, currencyRevaluationOption)
                    val gainWithHistRateTargetCurrency = sale.gainIn(investAcctCurrency, targetCurrency, fxDate)

                    addRealizedGainTxnRow(rpt, sale, secResults, investAcct, gainWithHistRateTargetCurrency, targetCurrency, generalNWFilter)

                    val symbolAcctDesc: String? = GraphReportUtil.getTxnDescription(sale.txn)
                    // A separate memo row is added only outside export mode, when memos are
                    // requested, when they are not shown on the description line, and when the
                    // memo is not blank.
                    if (!isDataExportMode() && includeMemos && !sameLineDescMemo && !StringUtils.isBlank(txnMemo(sale.txn, symbolAcctDesc))) {
                        addTxnMemoRow(rpt, null, sale.txn, symbolAcctDesc)
                    }

                    // The account-currency total adds the unconverted gain while the target total
                    // adds the converted one; sales of 100 and -30 give a security total of 70 in
                    // the account currency.
                    securityTotalAmountAcctCurrency += sale.gain
                    securityTotalAmountTargetCurrency += gainWithHistRateTargetCurrency
                }
                // Counts come from the security's own counts for the range rather than being
                // tallied in the loop above, and they also feed the account-level counts.
                val securityTotalAmountTargetCurrencyCounts = secResults.counts(dateRange)
                if (!shouldSkipTotalsWhenDataExport()) addRealizedGainsTotalRow(rpt, addRealizedGainsSectionAcctLabel(secResults.secAcct) + if (!isDataExportMode()) strings.report_total_suffix else "", secResults.secAcct, CashFlowReport.RecordKey.IEGAST, securityTotalAmountAcctCurrency, securityTotalAmountTargetCurrency, investAcctCurrency, targetCurrency, currencyRevaluationOption, generalNWFilter, secResults.isCostBasisInvalid, securityTotalAmountTargetCurrencyCounts)

                sectionTotalAmountAcctCurrency += securityTotalAmountAcctCurrency
                sectionTotalAmountTargetCurrency += securityTotalAmountTargetCurrency
                sectionTotalCountsForInvestAcct += securityTotalAmountTargetCurrencyCounts
            }
            // The account total is flagged invalid if any one of its securities has an invalid
            // cost basis.
            if (!shouldSkipTotalsWhenDataExport()) addRealizedGainsTotalRow(rpt, addRealizedGainsSectionAcctLabel(investAcct) + if (!isDataExportMode()) strings.report_total_suffix else "", investAcct, CashFlowReport.RecordKey.IEGIST, sectionTotalAmountAcctCurrency, sectionTotalAmountTargetCurrency, investAcctCurrency, targetCurrency, currencyRevaluationOption, generalNWFilter, investAcctResults.any { it.isCostBasisInvalid }, sectionTotalCountsForInvestAcct)

            grandTotalAmountTargetCurrency += sectionTotalAmountTargetCurrency
            sectionTotalCounts += sectionTotalCountsForInvestAcct
        }
        // This early return also drops the grand total, the underline and every note.
        if (shouldSkipTotalsWhenDataExport()) return
        rpt.addSepRow()
        // The target-currency total is passed as both amounts, with targetCurrency as both
        // currencies, because no single account currency applies at this level.
        addRealizedGainsTotalRow(rpt, strings.report_capital_gains + strings.report_total_suffix, null, CashFlowReport.RecordKey.IEGST, grandTotalAmountTargetCurrency, grandTotalAmountTargetCurrency, targetCurrency, targetCurrency, currencyRevaluationOption, null, invalidCostBasisCount != 0, sectionTotalCounts)
        addFormattingUnderlineRow(rpt)

        if (!isDataExportMode()) {
            if (realizedGains.isNotEmpty()) addRealizedGainsSectionWarn(rpt, strings.note_gains_net_of_fees)
            if (filtersIgnored) addRealizedGainsSectionWarn(rpt, strings.note_gains_filters_ignored)
            // The {num} placeholder in the note is replaced with the number of securities whose
            // cost basis is invalid.
            if (invalidCostBasisCount != 0) addRealizedGainsSectionWarn(rpt, strings.note_cost_basis_errors_exist.replace("{num}", invalidCostBasisCount.toString()))

        }
    }

    /**
     * Adds a bold label row for the section, an investment account or a security, and shows the
     * account currency only when it differs from the report currency.
     */
    private fun addRealizedGainsHeaderRow(rpt: Report2, label: String, acct: Account?, acctCurr: CurrencyType?, targetCurrency: CurrencyType, generalNWFilter: AcctFilter?) {
        if (shouldSkipTotalsWhenDataExport()) return
        val row = rpt.addRow()
        row.getCell("category")?.text(label)

        if (acctCurr != null) {
            (if (acctCurr != targetCurrency) acctCurr else null)?.let {
                row.getCell("account_currency")?.text(it.getCurrencyIDStr())?.reference(it)
            }
        }
        row.getCell("report_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
        row.getCell("multiplier")?.text("1")

        row.addReportRowTail(CashFlowReport.RecordKey.IEGSH, acct, generalNWFilter, strings, null, categoryDesc = strings.report_capital_gains)
        if (!isDataExportMode()) {
            row.defaultStyle = CellStyle.Style.BOLD
            if (acct != null) row.defaultReference = acct
        }
    }

    /**
     * Adds one row per sale, showing the gain in the account currency only when that currency
     * differs from the target currency.
     */
    private fun addRealizedGainTxnRow(rpt: Report2, sale: CashFlowReport.Companion.RealizedSale, security: CashFlowReport.Companion.SecurityGains, investAcct: Account, gainTarget: Long, targetCurrency: CurrencyType, generalNWFilter: AcctFilter?) {
        val investCurr = investAcct.currencyType
        val isTargetCurrency = investCurr==targetCurrency
        val row = rpt.addRow()
        // In export mode there are no bold header rows to group by, so each sale row carries the
        // security name itself.
        if (isDataExportMode()) { row.getCell("category")?.text(security.secAcct.accountName)?.reference(security.secAcct) }
        if (!sale.isValid) {
            row.getCell("cost_basis_error")?.text("*")?.colorNegative()
            row.getCell("error")?.text(strings.cost_basis_invalid)
        }
        row.getCell("date")?.text(_dateFormat.format(sale.reportDate))
        row.setOtherDateCells(sale.txn.dateInt, sale.txn.taxDateInt)
        row.getCell("other_cat_acct")?.text(investAcct.fullAccountName)?.reference(investAcct)
        row.getCell("description")?.text(GraphReportUtil.getTxnDescription(sale.txn))
        row.getCell("memo")?.text(txnMemo(sale.txn, GraphReportUtil.getTxnDescription(sale.txn)))
        // A blank check number on the sale's transaction falls back to the parent transaction's
        // check number.
        row.getCell("check")?.text(sale.txn.checkNumber.nullIfBlank ?: sale.txn.parentTxn.checkNumber)
        row.getCell("tags")?.text(if (isDataExportMode()) SearchReport.getTagText(sale.txn, "|") else GraphReportUtil.getTagText(sale.txn))
        row.getCell("sales_count")?.text("1")
        // A sale with a zero gain, or with an invalid cost basis, adds to neither the gains count
        // nor the losses count; an invalid sale with a gain of 50 shows gains 0, losses 0 and
        // error 1.
        row.getCell("gains_count")?.text(if (sale.isValid && sale.gain>0L) "1" else "0")
        row.getCell("losses_count")?.text(if (sale.isValid && sale.gain<0L) "1" else "0")
        row.getCell("error_count")?.text(if (sale.isValid) null else "1")
        val acctCurrAmtCell = row.getCell("amount_acct_curr")?.text(if (isTargetCurrency) null else investCurr.formatValue(sale.gain, true))
        row.getCell("account_currency")?.text(if (isTargetCurrency) null else investCurr.getCurrencyIDStr())?.reference(investCurr)
        val targCurrAmtCell = row.getCell("amount_report_curr")?.text(targetCurrency.formatValue(gainTarget, true))
        row.getCell("report_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
        row.getCell("multiplier")?.text("1")
        row.addReportRowTail(CashFlowReport.RecordKey.IEGTR, security.secAcct, generalNWFilter, strings, null, categoryDesc = strings.report_capital_gains)
        // Amounts are colored by sign only outside export mode, each cell by its own value.
        if (!isDataExportMode()) {
            acctCurrAmtCell?.colorForAmount(sale.gain)
            targCurrAmtCell?.colorForAmount(gainTarget)
        }
        // The row links to the parent transaction, not to the sale's own transaction.
        row.defaultReference = sale.txn.parentTxn
    }

}
