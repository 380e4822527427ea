/*
 * Builds a cash-flow report: it adds each transaction's amount into per-account interval arrays,
 * sorts accounts into source accounts or categories, and writes section header, section total,
 * grand total and warning rows into a Report2. addTxnToAcctData fills IEAccountData entries on
 * demand. The two filter builders read the include-liabilities and tax-related checkboxes, so
 * those boxes must be set before either builder runs. The row helpers share gainsCountColumns as
 * the span of the final total cell and the data-export flag, which turns off styling and
 * formatting rows. The total helpers check that each amount lands in the column named for its
 * interval end date, or in "total".
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.getCurrencyValue
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import java.util.Locale
import javax.swing.JCheckBox

class CashFlowReport : ReportGenerator() {

    /**
     * The selector and checkbox fields stay null until assigned, and the methods below dereference
     * them with !!, so calling a method before its field is set throws.
     */
    private var sourceAcctSelector: AccountSelectCombo? = null
    private var taxRelatedBox: JCheckBox? = null
    private var includeLiabilitiesBox: JCheckBox? = null
    private var accountList: AccountSelectList? = null
    /**
     * Column count that the final "total" cell spans in every total row; it stays 0 until
     * assigned.
     */
    private var gainsCountColumns: Int = 0

    /**
     * Adds one transaction to its account's data, with txnColumn in 0 until numIntervals. When
     * totalColumn is true the arrays also need slot numIntervals for the running total. For
     * example, with numIntervals 3, a transaction of 500 in column 1 adds 500 to slot 1 and 500 to
     * slot 3.
     */
    private fun addTxnToAcctData(
        txn: Txn,
        accountTable: MutableMap<Account, IEAccountData>,
        txnColumn: Int,
        numIntervals: Int,
        totalColumn: Boolean,
        isTransfer: Boolean,
        currencyRevaluationOption: CurrencyRevaluationOption,
        targetCurrency: CurrencyType
    ) {
        val acct = txn.account
        // The entry is created only on the first transaction for each account, so isTransfer and
        // the revaluation option from that first call fix the entry's shape for later calls.
        val ad = accountTable.getOrPut(acct) {
            IEAccountData(numIntervals, totalColumn, acct, isTransfer, currencyRevaluationOption)
        }
        val txnValueObj = txn.getCurrencyValue()
        val txnValue = txnValueObj.amount
        var txnFX: Long? = null
        // The converted value is computed only for this option; for any other option txnFX stays
        // null and no FX array is touched.
        if (currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date) {
            val txnFXResult = txnValueCurr(txn, txn.dateInt, targetCurrency, true, true)
            txnFX = txnFXResult.amount
        }
        // Transfers are split into outflows (expense side) and inflows (income side)
        val values = if (isTransfer) {
            // Zero and positive amounts go to the expense side, negative ones to the income side:
            // -200 is added to incomeAmounts.
            if (txnValue >= 0L) ad.expenseAmounts else ad.incomeAmounts
        } else {
            ad.amounts
        }
        values[txnColumn] += txnValue
        var fxArray: LongArray? = null
        if (txnFX != null) {
            fxArray = if (isTransfer) {
                // The !! requires the entry to hold FX arrays whenever this option is set; the
                // side is chosen by the sign of the converted amount.
                if (txnFX >= 0L) ad.expenseAmountsTxnFX!! else ad.incomeAmountsTxnFX!!
            } else {
                ad.amountsTxnFX!!
            }
            fxArray[txnColumn] += txnFX
        }
        if (totalColumn) {
            // The last slot collects the sum of every column for this account.
            values[numIntervals] += txnValue
            fxArray?.let {
                it[numIntervals] += txnFX!!
            }
        }
    }

    /**
     * The combo is created once and kept, but its filter is rebuilt on every call; passing null
     * means no earlier exclusions carry over.
     */
    private fun setupSourceAccountSelector() {
        val sourceAccountFilter = buildSourceAccountFilter(null)
        if (sourceAcctSelector == null) {
            sourceAcctSelector = AccountSelectCombo(mdGUI)
        }
        sourceAcctSelector!!.setAccountFilter(sourceAccountFilter)
    }

    /**
     * A new list replaces any earlier one on each call, so selections made in the old list are
     * lost.
     */
    private fun setupAccountSelector() {
        val categoryFilter = buildCategoryFilter(null)
        accountList = AccountSelectList(mdGUI)
        accountList!!.setAccountFilter(categoryFilter)
        accountList!!.setMode(AccountSelectListMode.MODE_TYPE)
        accountList!!.setAutoSelectChildAccounts(true)
    }

    /**
     * Liability and loan accounts move between the two filters: with the box cleared they are
     * allowed here as sources, and with it ticked only buildCategoryFilter allows them, so no
     * account of those types is in both.
     */
    private fun buildSourceAccountFilter(existing: AccountFilter?): AccountFilter {
        val accountFilter = AccountFilter("all_accounts")
        accountFilter.addAllowedType(Account.AccountType.ASSET)
        accountFilter.addAllowedType(Account.AccountType.BANK)
        accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD)
        accountFilter.addAllowedType(Account.AccountType.INVESTMENT)
        val includeLiabilities = includeLiabilitiesBox!!.isSelected
        // Liabilities and loans are source accounts unless they are reported as categories
        if (!includeLiabilities) {
            accountFilter.addAllowedType(Account.AccountType.LIABILITY)
            accountFilter.addAllowedType(Account.AccountType.LOAN)
        }
        val fullAccountList = FullAccountList(book, accountFilter, true)
        accountFilter.setFullList(fullAccountList)
        // Accounts whose type was not allowed before, such as loans just added, start out
        // included.
        existing?.let {
            // Keep exclusions of the previous filter for types that were already allowed
            val previouslyAllowedTypes = it.allowedTypes
            accountFilter.buildIncludedAccountList(book).forEach { account ->
                if (previouslyAllowedTypes.contains(account.accountType) && !it.filter(account)) {
                    accountFilter.exclude(account)
                }
            }
        }
        return accountFilter
    }

    /**
     * Builds the category filter from income and expense types, plus liabilities and loans when
     * the include box is ticked.
     */
    private fun buildCategoryFilter(existing: AccountFilter?): AccountFilter {
        val categoryFilter = AccountFilter("all_categories")
        val showLoansAndLiabilities = includeLiabilitiesBox!!.isSelected
        categoryFilter.addAllowedType(Account.AccountType.EXPENSE)
        categoryFilter.addAllowedType(Account.AccountType.INCOME)
        if (showLoansAndLiabilities) {
            categoryFilter.addAllowedType(Account.AccountType.LIABILITY)
            categoryFilter.addAllowedType(Account.AccountType.LOAN)
        }
        val fullAccountList = FullAccountList(book, categoryFilter, true)
        categoryFilter.setFullList(fullAccountList)
        existing?.let {
            // Keep exclusions of the previous filter for types that were already allowed
            val previouslyAllowedTypes = it.allowedTypes
            categoryFilter.buildIncludedAccountList(book).forEach { account ->
                if (previouslyAllowedTypes.contains(account.accountType) && !it.filter(account)) {
                    categoryFilter.exclude(account)
                }
            }
        }
        // This pass runs after the carried-over exclusions, so for income and expense accounts the
        // tax-related test overrides any earlier choice.
        if (taxRelatedBox!!.isSelected) {
            // Only tax-related income and expense categories stay included
            fullAccountList.fullAccountList.forEach { account ->
                if (account.accountType != Account.AccountType.EXPENSE
                    && account.accountType != Account.AccountType.INCOME
                ) {
                    // Returning from the lambda skips this account, so liability and loan
                    // categories keep their inclusion state.
                    return@forEach
                }
                if (GraphReportUtil.isTaxRelated(account)) {
                    categoryFilter.include(account)
                } else {
                    categoryFilter.exclude(account)
                }
            }
        }
        return categoryFilter
    }

    /**
     * Adds an empty subtotal-styled row used as a separator. It returns null in export mode, so
     * callers must allow for no row.
     */
    private fun addFormattingUnderlineRow(rpt: Report2): ReportRow? {
        if (isDataExportMode) {
            return null
        }
        val formatingRow = rpt.addRow()
        formatingRow.getCell("record_key")?.text("")
        formatingRow.setDefaultTotal(CellStyle.Total.SUBTOTAL)
        return formatingRow
    }

    /**
     * Adds a row with the revaluation note in italics and a tail whose header is the upper-cased
     * warning string; in export mode it adds nothing.
     */
    private fun addPostReportMessages(rpt: Report2, currRevaluationOptStr: String) {
        if (isDataExportMode) {
            return
        }
        val row = rpt.addRow()
        val warnStr = strings.warning.uppercase(Locale.getDefault())
        row.getCell("category")?.text(currRevaluationOptStr)?.styleItalic()
        row.addReportRowTail(RecordKey.W, null, null, strings, null, headerValue = warnStr)
    }

    /**
     * Adds the grand total row. amtsAsValues may hold at most dateRanges.size + 1 values, because
     * any index beyond that would read past dateRanges.
     */
    private fun addGrandTotalRow(
        rpt: Report2,
        amtsAsValues: LongArray,
        dateRanges: Array<GraphInterval>,
        targetCurrency: CurrencyType
    ) {
        if (!shouldSkipTotalsWhenDataExport()) {
            val row = rpt.addRow()
            val categoryNameStr = strings.report_ie_total.run {
                this + if (!isDataExportMode) {
                    targetCurrency.getCurrencySuffix(null, true)
                } else {
                    ""
                }
            }
            row.getCell("category")?.text(categoryNameStr)
            row.getCell("row_output_currency")?.text(targetCurrency.getCurrencyIDStr())
                ?.reference(targetCurrency)
            row.getCell("repeating_cols_start")
            // The multiplier is fixed at 1, so amounts are shown unchanged and "1" is written to
            // the multiplier cell.
            val mult = 1
            // With 3 intervals, indexes 0 to 2 go into columns named "<endDate>_balance" and index
            // 3 goes into "total", which spans gainsCountColumns columns.
            amtsAsValues.forEachIndexed { index, amt ->
                val amtStr = targetCurrency.formatValue((amt * mult), true)
                val amtCell = row.addCell(
                    pValue = amtStr,
                    wideSpan = if (index == dateRanges.size) gainsCountColumns else 0
                )
                val asOfDateColStr =
                    if (index == dateRanges.size) {
                        "total"
                    } else {
                        "${dateRanges[index].endDateInt}_balance"
                    }
                // Verify that this column is a 'totals' column
                check(amtCell.column.columnID == asOfDateColStr){
                    "addGrandTotalRow::addCell() - LOGIC ERROR: columnID: '${amtCell.column.columnID}' != " +
                            "derived column ID: '$asOfDateColStr'"
                }
                // In export mode the cells get no colour, leaving only the values.
                if (!isDataExportMode) {
                    amtCell.colorForAmount(amt)
                }
            }
            row.getCell("multiplier")?.text("$mult")

            row.addReportRowTail(RecordKey.GT, null, null, strings, null,
                headerValue = strings.total)
            if (!isDataExportMode) {
                row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
                row.setDefaultStyle(CellStyle.Style.BOLD)
            }
            // Add a formatting row to separate the totals from the rows below
            addFormattingUnderlineRow(rpt)
        } else {
            // Intentionally a NO-OP
        }
    }

    /**
     * Adds a section total row whose amounts are scaled by the type's multiplier for the current
     * mode. Its index-to-column rule matches addGrandTotalRow's, and a mismatch throws.
     */
    private fun addIncExpSectionTotal(
        rpt: Report2,
        header: String,
        amtsAsValues: LongArray,
        incExpType: IncExpType,
        dateRanges: Array<GraphInterval>,
        targetCurrency: CurrencyType
    ) {
        if (!shouldSkipTotalsWhenDataExport()) {
            val row = rpt.addRow()
            row.getCell("category")?.text(header)?.description(res.getAccountType(incExpType.accountType))
            row.getCell("row_output_currency")?.text(targetCurrency.getCurrencyIDStr())
                ?.reference(targetCurrency)
            row.getCell("repeating_cols_start")
            // The multiplier written to the "multiplier" cell is the same one applied to the
            // values, so exported values and that cell agree.
            val mult = incExpType.exportMultiplier(isDataExportMode)
            val formatColorMult = incExpType.exportMultiplier(true) // same colouring regardless of the output mode
            // Loop through the Amounts, and add the total cell for each of the columns in the
            // report. NOTE: The spanning cell for 'grand total' will cause the column increment to skip the
            // requisite number of columns...
            amtsAsValues.forEachIndexed { index, amt ->
                val amtStr = targetCurrency.formatValue((amt * mult), true)
                val amtCell = row.addCell(pValue = amtStr,
                    wideSpan = if (index == dateRanges.size) gainsCountColumns else 0)
                val asOfDateColStr =
                    if (index == dateRanges.size) {
                        "total"
                    } else {
                        "${dateRanges[index].endDateInt}_balance"
                    }
                // Verify that this column is a 'totals' column
                check(amtCell.column.columnID == asOfDateColStr){
                    "addIncExpSectionTotal::addCell() - LOGIC ERROR: columnID: '${amtCell.column.columnID}' != " +
                            "derived column ID: '$asOfDateColStr'"
                }
                if (!isDataExportMode) {
                    amtCell.colorForAmount(amt * formatColorMult)
                }
            }
            row.getCell("multiplier")?.text("$mult")
            // The tail carries the section's account type so the row can be told apart from the
            // grand total row.
            row.addReportRowTail(RecordKey.IEST, null, null, strings, incExpType.accountType)
            if (!isDataExportMode) {
                row.setDefaultStyle(CellStyle.Style.BOLD)
                row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
            }
            // Add a formatting row to separate the totals from the rows below
            addFormattingUnderlineRow(rpt)
        } else {
            // Intentionally a NO-OP
        }
    }

    /**
     * Adds a section header with no amount cells, reusing rowRef when one is passed, such as a row
     * from addFormattingUnderlineRow, and otherwise appending a new row.
     */
    private fun addIncExpSectionHeader(
        rpt: Report2,
        header: String,
        rowRef: ReportRow?,
        incExpType: IncExpType,
        isTransfer: Boolean,
        targetCurrency: CurrencyType
    ) {
        if (!shouldSkipTotalsWhenDataExport()) {
            val row = rowRef ?: rpt.addRow()
            row.getCell("category")?.text(header)?.description(res.getAccountType(incExpType.accountType))
            row.getCell("row_output_currency")?.text(targetCurrency.getCurrencyIDStr())?.reference(targetCurrency)
            val mult = incExpType.exportMultiplier(isDataExportMode)
            row.getCell("multiplier")?.text("$mult")
            // The product type marks whether the section is a transfer section, through
            // incExpType.transferStr.
            row.addReportRowTail(RecordKey.IESH, null, null, strings, incExpType.accountType,
                productType = incExpType.transferStr(strings, isTransfer)
            )
            // Only the header is bolded here; unlike the total rows it gets no subtotal line.
            if (!isDataExportMode) {
                row.setDefaultStyle(CellStyle.Style.BOLD)
            }
        } else {
            // Intentionally a NO-OP
        }
    }
}
