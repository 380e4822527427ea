package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.util.Misc
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel

@Suppress("UNCHECKED_CAST", "ktlint:standard:no-multi-spaces")
class CashFlowReport : ReportGenerator() {
    private val accountCurrencySelection = CurrencySelection(CurrencySelectionType.PER_ACCOUNT)

    private var accountList: AccountSelectList? = null
    private var includeTransfersBox: JCheckBox? = null
    private var includeSecurityActivityBox: JCheckBox? = null
    private var includeRealizedGainsBox: JCheckBox? = null
    private var gainsCountColumns = 0
    private var currencyChoice: JComboBox<CurrencySelection>? = null
    private var totalsCurrencyChoice: JComboBox<CurrencySelection>? = null
    private val perAcctTotalsCurrLabel: JLabel = JLabel()

    private class HoldResult(
        val values: LongArray,
        val valuesTarget: LongArray,
    )

    private fun addRealizedGainsRow(
        rpt: Report2,
        label: String,
        acct: Account?,
        recordKey: RecordKey,
        acctCurrValues: LongArray,
        targCurrValues: LongArray,
        dateRanges: Array<GraphInterval>,
        acctCurr: CurrencyType,
        targetCurrency: CurrencyType,
        outputAccountCurrency: Boolean,
        generalNWFilter: AcctFilter?,
        isError: Boolean = false,
        counts: SaleCounts? = null,
    ) {
        /**
         * Every key other than IEGR is styled as a total or subtotal.
         */
        val isTotal = recordKey != RecordKey.IEGR

        val row = rpt.addRow()
        row.getCell("category")?.text(label)
        if (isError) {
            row.getCell("cost_basis_error")?.text("*")?.colorNegative()
        }
        acct?.let { row.getCell("account_currency")?.text(acctCurr.getCurrencyIDStr())?.reference(acctCurr) }

        /**
         * Show the account's currency only when account-currency output is requested. Otherwise
         * use the target currency.
         */
        val rowOutputCurr = (if (outputAccountCurrency) acctCurr else null) ?: targetCurrency
        row.getCell("row_output_currency")?.text(rowOutputCurr.getCurrencyIDStr())?.reference(rowOutputCurr)

        val values = if (outputAccountCurrency) acctCurrValues else targCurrValues
        row.getCell("repeating_cols_start") // just a marker
        /**
         * values holds one entry per date range plus a final total entry. The total cell spans the
         * gains-count columns.
         */
        for ((index, v) in values.withIndex()) {
            val rowCell =
                row.addCell(rowOutputCurr.formatValue(v, true), null, null, null, null,
                    if (index == dateRanges.size) gainsCountColumns else 0, null, null)

            val asOfDateColStr =
                if (index == dateRanges.size) "total" else dateRanges[index].endDateInt.toString() + "_balance"
            // Cells are added positionally, so a mismatch here means the row layout has drifted
            // from the column definitions. check throws IllegalStateException.
            check(rowCell.column.columnID == asOfDateColStr) {
                ("addRealizedGainsRow::addCell() - LOGIC ERROR: " +
                    "columnID: '${rowCell.column.columnID}' != derived column ID: '$asOfDateColStr'")
            }

            if (!isDataExportMode) {
                rowCell.colorForAmount(v)
                if (isTotal) rowCell.totalSubtotal()
            }
        }
        counts?.let {
            row.getCell("sales_count")?.text(it.sales.toString())
            row.getCell("gains_count")?.text(it.gains.toString())
            row.getCell("losses_count")?.text(it.losses.toString())
            // A zero error count leaves the cell empty rather than showing "0".
            row.getCell("error_count")?.text(if (it.errors != 0) it.errors.toString() else null)
        }
        row.getCell("multiplier")?.text("1")
        if (isError) row.getCell("error")?.text(strings.cost_basis_invalid)
        addReportRowTail(
            row, recordKey, acct, generalNWFilter, strings, null, null, null, null,
            strings.report_capital_gains, null,
        )

        if (!isDataExportMode) {
            if (isTotal) {
                row.setDefaultStyle(CellStyle.Style.BOLD)
            }
            acct?.let { row.setDefaultReference(it) }
        }
    }

    /**
     * Retrieves account entries from the specified category into the output
     * arrays.
     *
     * @return  the amounts grouped by date range, in the parent's currency and in the target currency.
     */
    private fun computeTotalAmounts(
        rpt: Report2,
        catAcct: Account,
        parentCurr: CurrencyType,
        targetCurrency: CurrencyType?,
        acctTable: Map<Account, IEAccountData>,
        categoryFilter: AccountFilter,
        acctTypes: List<AccountType>,
        numIntervals: Int,
        totalColumn: Boolean,
        showTransfers: Boolean,
        dateRanges: Array<GraphInterval>,
        incExpType: IncExpType,
        outputAccountCurrency: Boolean,
        currencyRevaluationOption: CurrencyRevaluationOption,
        generalNWFilter: AcctFilter?,
    ): HoldResult {
        val convertToTxnDate = currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date
        // get the information on the account we are starting with
        val outputAcctCurr = if (convertToTxnDate) false else outputAccountCurrency
        val isIncomeTransfersIn = showTransfers && (incExpType === IncExpType.income)
        val accountType = catAcct.accountType
        val isRoot = (accountType == AccountType.ROOT)
        // An account missing from acctTable gets a fresh IEAccountData, which still supplies
        // currency and zero-filled arrays.
        val acctData = acctTable[catAcct] ?: IEAccountData(numIntervals, totalColumn, catAcct, false, currencyRevaluationOption)
        val curr = acctData.currency
        var k: Int
        // setup our reporting arrays
        val len = if (totalColumn) (numIntervals + 1) else numIntervals
        val amtsTarget = LongArray(len)
        // determine whether we include this account's direct activity in the row we are to create for it
        val isMatchingCategory = !showTransfers && acctTypes.contains(accountType) && categoryFilter.filter(catAcct)
        val isTransfer = showTransfers && acctData.isTransfer
        val showAccount = isMatchingCategory || isTransfer
        var amts = if (showAccount) {
            if (isTransfer) {
                if (acctTypes.contains(AccountType.INCOME)) {
                    acctData.incomeAmounts
                } else {
                    acctData.expenseAmounts
                }
            } else {
                acctData.amounts
            }
        } else {
            LongArray(len)
        }
        // In transaction-date mode the TxnFX arrays must be present, or the !! throws.
        val amtsTxnDate =
            when {
                convertToTxnDate -> when {
                        isTransfer ->
                            if (acctTypes.contains(AccountType.INCOME)) {
                                acctData.incomeAmountsTxnFX!!
                            } else {
                                acctData.expenseAmountsTxnFX!!
                            }
                        else -> acctData.amountsTxnFX!!
                    }
                else -> null
            }
        // are there any non-zero amounts in this account's own activity ?
        val isZero = if (convertToTxnDate) Misc.isZero(amtsTxnDate!!, numIntervals) else Misc.isZero(amts, numIntervals)
        k = 0
        val amtValues = LongArray(len)
        val amtValuesTarget = LongArray(len)

        // reverse values for IE and NW
        val multiplier = if ((catAcct.balanceIsNegated() || isIncomeTransfersIn)) -1 else 1
        val reportEndDate = dateRanges.last().endDateInt
        for (i in 0 until len) {
            val effectiveDate =
                if (totalColumn && i == len - 1) {
                    fxDateForTotalColumn(reportEndDate, currencyRevaluationOption)
                } else {
                    fxDateForBucket(dateRanges[i].endDateInt, reportEndDate, currencyRevaluationOption)
                }
            // k and i advance together from 0, so both index the same bucket. In transaction-date
            // mode the target amounts come precomputed, and a hidden account contributes 0.
            // Otherwise each bucket is converted at the date fxDateForBucket picks, and the total
            // column at the report end date.
            amtsTarget[k] = if (convertToTxnDate) (if (showAccount) amtsTxnDate!![i] else 0) else CurrencyUtil.convertValue(amts.get(i), curr, targetCurrency, effectiveDate)
            amtValues[k] = amts.get(i) * multiplier
            amtValuesTarget[k++] = amtsTarget[i] * multiplier
        }

        // save current account data array
        val thisAcctsAmtsValues = amtValues.clone()
        val thisAcctsAmtsValuesTarget = amtValuesTarget.clone()

        // setup to add parent category row
        // (only necessary if it has sub-accounts.
        // For these we prepend the parent
        // category to the sub category name.
        // so that sub-categories are not
        // mistaken as main-category accounts.)
        var preallocatedParentAcctRow: ReportRow? = null
        // Reserve a row before recursing so the parent's heading sits above its sub-account rows.
        // If nothing claims it, it is removed near the end.
        preallocatedParentAcctRow = rpt.addRow()

        // recurse through the sub-accounts to determine
        // which contain direct entries.
        val beforeSubAcctsRowCount = rpt.getRowCount()
        for (subtAcct in catAcct.subAccounts) {
            val holdResult =
                computeTotalAmounts(
                    rpt, subtAcct, curr, targetCurrency, acctTable, categoryFilter, acctTypes,
                    numIntervals,
                    totalColumn, showTransfers, dateRanges, incExpType, outputAccountCurrency, currencyRevaluationOption,
                    generalNWFilter,
                )

            // add the sub-account's values in with the parent. Note that the computeTotalAmounts
            // method on the child has already converted its values into this account's currency
            // and into the target currency, so any currency conversions should already be in our values
            for (ii in 0..<len) {
                amts[ii] += holdResult.values.get(ii)
                amtsTarget[ii] += holdResult.valuesTarget.get(ii) // note we are working in the target currency
            }
        }

        // add value to row as normal, or output for folding if subrow
        if (!isRoot) {
            // if sub accounts add their values
            val hasSubAccounts = (rpt.getRowCount() != beforeSubAcctsRowCount)
            // create category row if not root. a category needs to be inserted if there were subAccounts that contributed values
            val catAcctNameStr = if (isDataExportMode) catAcct.accountName else "   " + catAcct.indentedName
            if (hasSubAccounts) {
                for (ii in 0..<len) {
                    amtValues[ii] = amts.get(ii) * multiplier
                    amtValuesTarget[ii] = amtsTarget[ii] * multiplier
                }
                val preallocatedParentAcctRow2: ReportRow?
                val blankValues = LongArray(len).apply { fill(0) } // zero
                preallocatedParentAcctRow2 =
                    addCatAcctRow(
                        rpt, preallocatedParentAcctRow, catAcctNameStr, catAcct, blankValues, blankValues,
                        incExpType,
                        showTransfers, false, true, dateRanges, curr, targetCurrency,
                        outputAcctCurr, generalNWFilter,
                    ) // add the main category parent that has sub-categories; fold in blank values
                // A non-null result is treated as the reserved row having been used, so it must
                // not be removed below.
                if (preallocatedParentAcctRow2 != null) {
                    preallocatedParentAcctRow = null
                }

                // add the category values that do not come from sub-categories
                if (!isZero && showAccount) {
                    addCatAcctRow(
                        rpt, null, catAcctNameStr + (if (!isDataExportMode) strings.report_other_suffix else ""), catAcct, thisAcctsAmtsValues,
                        thisAcctsAmtsValuesTarget, incExpType, isTransfer, true, false,
                        dateRanges, curr, targetCurrency, outputAccountCurrency, generalNWFilter,
                    )
                }
                // finalize this by adding the parent total
                addCatAcctSubtotalRow(
                    rpt, catAcctNameStr + (if (!isDataExportMode) strings.report_total_suffix else ""),
                    catAcct,
                    amtValues, amtValuesTarget, incExpType, isTransfer, dateRanges, curr, targetCurrency, outputAcctCurr,
                    generalNWFilter,
                )
            } else {
                // only add item if it has non-zero values
                if (!isZero && showAccount) {
                    val preallocatedParentAcctRow2 =
                        addCatAcctRow(
                            rpt, preallocatedParentAcctRow, catAcctNameStr, catAcct, amtValues,
                            amtValuesTarget, incExpType, isTransfer, false, false,
                            dateRanges, curr, targetCurrency, outputAccountCurrency, generalNWFilter,
                        )
                    if (preallocatedParentAcctRow2 != null) {
                        preallocatedParentAcctRow = null
                    }
                }
            }
        }
        // Drop the reserved row if neither this account nor its sub-accounts claimed it.
        preallocatedParentAcctRow?.let { rpt.removeRow(it) }

        // setup and return a holder for data summarized to be summarized into the previous caller
        val amtsParentCurr = LongArray(len)
        if (!convertToTxnDate) {
            for (i in 0..<len) {
                val effectiveDate =
                    if (totalColumn && i == len - 1) {
                        fxDateForTotalColumn(reportEndDate, currencyRevaluationOption)
                    } else {
                        fxDateForBucket(dateRanges[i].endDateInt, reportEndDate, currencyRevaluationOption)
                    }
                // In transaction-date mode the parent-currency amounts stay zero, so only the
                // target-currency totals roll up to the caller.
                amtsParentCurr[i] = CurrencyUtil.convertValue(amts[i], curr, parentCurr, effectiveDate)
            }
        }
        return HoldResult(amtsParentCurr, amtsTarget)
    }

    override fun goneAway() {
        accountList?.cleanUp()
    }

    private fun enforceGUIControls() {
        includeSecurityActivityBox!!.setEnabled(includeTransfersBox!!.isSelected())
        // Realized gains can be toggled unless both transfers and security activity are included.
        includeRealizedGainsBox!!.setEnabled(!includeTransfersBox!!.isSelected || !includeSecurityActivityBox!!.isSelected())
        // The totals currency picker is visible only for per-account currency output.
        val perAccount = currencyChoice?.currencySelection == accountCurrencySelection
        perAcctTotalsCurrLabel.isVisible = perAccount
        totalsCurrencyChoice?.isVisible = perAccount
    }
}
