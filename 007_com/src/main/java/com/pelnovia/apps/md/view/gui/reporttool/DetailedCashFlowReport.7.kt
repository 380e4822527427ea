package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.IncExpType
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.SaleCounts
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.RecordKey
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import javax.swing.JCheckBox

/**
 * Builds a detailed cash flow report that lists each category with its transactions, its own
 * remaining amount and its total. Rows are preallocated and then filled or removed, so each
 * category's lines stay together in order.
 */
class DetailedCashFlowReport : ReportGenerator() {

    private var accountList: AccountSelectList? = null
    // UI Controls

    private var includeTransfersBox: JCheckBox? = null
    private var includeSecurityActivityBox: JCheckBox? = null
    private var includeRealizedGainsBox: JCheckBox? = null

    companion object {
        // Report Column 0 name - i.e. the name of the first column of the report in which categories, accounts, transactions etc are listed
        private const val REPORT_COLUMN_0 = "category"

        // A report column that contains the count of sales
        private const val SALES_COUNT = "sales_count"
        // A report column that contains the count of sales that resulted in a capital gain
        private const val GAINS_COUNT = "gains_count"
        // A report column that contains the count of sales that resulted in a capital loss
        private const val LOSSES_COUNT = "losses_count"
        // A report column that contains the count of errors
        private const val ERROR_COUNT = "error_count"
    }

    // the returned HoldResult represents the computed total for this category and its sub-categories
    private fun computeTotalAmounts(rpt: Report2,
                                    catAcct: Account, parentCurr: CurrencyType, targetCurrency: CurrencyType, acctTable: Map<Account, IEAccountData>, categoryFilter: AccountFilter,
                                    acctTypes: List<Account.AccountType>,
                                    sourceAcctFilter: AccountFilter,
                                    showTransfers: Boolean,
                                    useTaxDate: Boolean,
                                    includeMemos: Boolean,
                                    sameLineDescMemo: Boolean,
                                    incExpType: IncExpType,
                                    currencyRevaluationOption: CurrencyRevaluationOption,
                                    reportEndDate: Int,
                                    totalStr: String,
                                    generalNWFilter: AcctFilter?): HoldResult {
        // convertToTxnDate is true if the report wants currency converted using the rate on the date of the individual txns
        val convertToTxnDate = currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date
        // Only income reports that show transfers reverse the sign. This is folded into the
        // multiplier below.
        val isIncomeTransfersIn = showTransfers && incExpType == IncExpType.income
        val accountType = catAcct.accountType
        val isRoot = accountType == Account.AccountType.ROOT
        // accounts without collected data get an empty data holder
        val acctData = acctTable[catAcct] ?: IEAccountData(catAcct, cro = currencyRevaluationOption)
        val curr = acctData.currency
        val localIsTargetCurrency = curr == targetCurrency
        var amt = 0L // amount in the account's currency
        var amtTarget = 0L // amount in the report currency
        var txns = acctData.txns
        // Categories only qualify when transfers are not being shown. In transfer mode an account
        // is shown only through isTransfer.
        val isMatchingCategory = !showTransfers && acctTypes.contains(accountType) && categoryFilter.filter(catAcct)
        val isTransfer = showTransfers && acctData.isTransfer
        val showAccount = isMatchingCategory || isTransfer
        var isNegatedTransfer = false
        if (showAccount) {
            if (isTransfer) {
                // Income reports use the incoming side of the transfer and mark the rows as
                // negated. Expense reports use the outgoing side.
                if (acctTypes.contains(Account.AccountType.INCOME)) {
                    amt = acctData.incomeAmount
                    txns = acctData.incomeTxns
                    isNegatedTransfer = true
                } else {
                    amt = acctData.expenseAmount
                    txns = acctData.expenseTxns
                }
            } else {
                amt = acctData.amount
            }
        } else {
            amt = 0
            txns = ArrayList<Txn>() // if we are showing no account then don't show any of its transactions either
        }

        // Use the txn comparator for sorting the list for display
        txns.sortWith(AccountUtil.DATE_THEN_AMOUNT_COMPARATOR)

        // An additional psuedo-amount-value used during remeasurement at the date of the transaction
        val amtTxnDate: Long?
        if (convertToTxnDate) {
            if (isTransfer) {
                if (acctTypes.contains(Account.AccountType.INCOME)) {
                    // When converting at the txn date, the txn-date amounts must have been
                    // collected, or this throws.
                    amtTxnDate = acctData.incomeAmountTxnFX!!
                } else {
                    amtTxnDate = acctData.expenseAmountTxnFX!!
                }
            } else {
                amtTxnDate = acctData.amountTxnFX!!
            }
        } else {
            // this is not used
            amtTxnDate = null
        }
        // In txn-date mode the converted amount decides zero-ness, because amt can be non-zero
        // while the converted total is zero, or the reverse.
        val isZero: Boolean = if (convertToTxnDate) amtTxnDate == 0L else amt == 0L

        var amtValue = 0L // amount * sign-multipler in the account's currency
        var amtValueTarget = 0L // amount * sign-multipler in the target currency
        // Flips the sign for negated balances and for income transfers. For example, an amt of 500
        // gives an amtValue of -500.
        val multiplier = if (catAcct.balanceIsNegated() || isIncomeTransfersIn) -1 else 1


        // the date whose exchange rate is used for the totals
        val effectiveDate = fxDateForTotal(reportEndDate, currencyRevaluationOption)

        amtTarget = if (convertToTxnDate) {
            // converting at the txn date: use the txn-date amount, or zero when the account is not shown
            if (showAccount) {
                amtTxnDate!!
            } else {
                0L
            }
        } else {
            CurrencyUtil.convertValue(amt, curr, targetCurrency, effectiveDate)
        }
        amtValue = amt * multiplier
        amtValueTarget = amtTarget * multiplier

        // set this before we add all the child accounts etc. - after we do that it will have changed
        val thisAcctsAmtValue = amtValue
        val thisAcctsAmtValueTarget = amtValueTarget

        // Reserved before the recursion so the header sits above any sub-account rows. Any
        // reserved row that goes unused is removed at the end.
        var preallocatedParentAcctRow: ReportRow? = rpt.addRow() // this preallocated row will be populated with parent account data if it turns out that we have account data to report
        var preallocatedCurrDriftRow: ReportRow? = rpt.addRow() // this preallocated row will be populated with currency drift data if it turns out that there is drift to report

        // pre-allocate rows for each txn (and its memo line, if shown on its own line) so they stay grouped under this category
        val preAllocatedTxnMemoRows = LinkedHashMap<Txn, TxnMemoRowStorage>()
        for (txn in txns) {
            // Each txn row is reserved here, ahead of the sub-accounts, so the transactions print
            // directly under the category header.
            val storage = TxnMemoRowStorage(catAcct, txn, rpt.addRow())
            // Memo rows are never reserved in data export mode.
            if (!isDataExportMode()) {
                // if we are going to show a memo line we also reserve a row for the memo text
                if (includeMemos && !sameLineDescMemo) {
                    val txnJustMemo = txnMemo(txn)
                    if (!StringUtils.isBlank(txnJustMemo)) {
                        storage.memoRowRef = rpt.addRow()
                    }
                }
            }
            preAllocatedTxnMemoRows[txn] = storage
        }

        // Taken after this category's own txn rows are reserved. Children remove their unused
        // rows, so the count only changes when a sub-account actually reported something.
        val beforeSubAcctsRowCount = rpt.rowCount
        // compute all subaccounts (if any)
        for (subtAcct in catAcct.subAccounts) {
            // This account's currency is passed as the parent currency, so each child returns its
            // value already converted into this account's currency.
            val holdResults = computeTotalAmounts(rpt, subtAcct, curr, targetCurrency, acctTable, categoryFilter, acctTypes, sourceAcctFilter, showTransfers, useTaxDate, includeMemos, sameLineDescMemo, incExpType, currencyRevaluationOption, reportEndDate, totalStr, generalNWFilter)

            // add the child accounts value to the combined parent account.sub-account value
            amt += holdResults.value
            amtTarget += holdResults.valueTarget
        }

        // The root gets no rows of its own but still returns the combined totals.
        if (!isRoot) {
            // see if the sub-accounts added any rows - the txn rows were allocated before the count was taken

            val hasSubAccounts = rpt.rowCount != beforeSubAcctsRowCount

            // Export mode uses the plain name. The display uses the indented name so the hierarchy
            // is visible.
            var catAcctNameStr = if (isDataExportMode()) {
                catAcct.accountName
            } else {
                "   " + catAcct.indentedName
            }

            // Recomputed now that the children's totals are included.
            amtValue = amt * multiplier
            amtValueTarget = amtTarget * multiplier

            if (showAccount) {
                if (hasSubAccounts || !txns.isEmpty()) {
                    //
                    // we will report the category as it has txns or it has other categories below it
                    //

                    // checks to see if the current category row also contains a non-zero amount of its own (i.e. over and above any sub-cats total)
                    val thisParentHasOwnAmount = thisAcctsAmtValue != 0L

                    // add the parent account row BEFORE its transactions
                    val row = addCatAcctRow(rpt, preallocatedParentAcctRow, catAcctNameStr, catAcct, 0L, 0L, incExpType, isTransfer, false, true, curr, targetCurrency, generalNWFilter)

                    // if a row was returned then the preallocated row was used
                    if (row != null) {
                        // Cleared so the cleanup at the end does not remove a row that is now in
                        // use.
                        preallocatedParentAcctRow = null
                    }

                    // add the txns for this category/account to the report
                    var totalTxnTargCurr = 0L
                    for (txn in txns) {
                        // each txn must be matched with exactly one other txn
                        if (txn.otherTxnCount != 1) {
                            val s = "Detailed Income and Expenses report - LOGIC ERROR: computeTotalAmounts() found txn.otherTxnCount: " + txn.otherTxnCount + " (should always be one - i.e. a split/parent 1:1 matched pair) for txn: " + txn + " for catAcct: '" + catAcct + "'"
                            throw IllegalStateException(s)
                        }

                        // used to hold the row array containing the txn and its pre-allocated memo row (if showing memos)
                        val txnRowRefs = preAllocatedTxnMemoRows[txn]!!
                        totalTxnTargCurr += addTxnRow(rpt, txnRowRefs.txnRowRef, txn, catAcct, catAcctNameStr, isNegatedTransfer, useTaxDate, incExpType, isTransfer, hasSubAccounts, curr, targetCurrency, currencyRevaluationOption, reportEndDate, generalNWFilter)

                        // the memo row is only pre-allocated when memos are shown on their own line
                        val memoRowRef = txnRowRefs.memoRowRef
                        if (memoRowRef != null) {
                            addTxnMemoRow(rpt, memoRowRef, txn)
                        }
                        // Whatever is left in the map is removed after the loop.
                        preAllocatedTxnMemoRows.remove(txn) // remove used entries so that only unused rows are cleaned up below
                    }

                    // if we are not in the target currency then a difference is caused by exchange rate drift between the txn dates and the date used for the total

                    // check for cross-currency drift between txn amounts and top-level account amount
                    if (!localIsTargetCurrency) {
                        // For example, an own target total of 1000 against txn rows summing to 990
                        // gives a drift row of 10. A single drift row holds the whole difference.
                        var targetCurrencyDiff = thisAcctsAmtValueTarget - totalTxnTargCurr
                        // if there is amount in the report currency...
                        if (targetCurrencyDiff != 0L) {
                            // This is the only place the drift row is used, and it runs at most
                            // once per call, so the row has not been consumed yet.
                            addCurrencyDriftRow(rpt, preallocatedCurrDriftRow!!, catAcct, catAcctNameStr, targetCurrencyDiff, hasSubAccounts, curr, targetCurrency, incExpType, isTransfer, generalNWFilter)
                            preallocatedCurrDriftRow = null
                        }
                    }

                    // add the summary value line if it has a value (we do not show 'other' category line if the value is zero)

                    if ((thisParentHasOwnAmount && hasSubAccounts) || isDataExportMode() && (thisParentHasOwnAmount || !txns.isEmpty())) {
                        // there is an unaccounted for amount at this level and we have sub-accounts then add the parent accounts remaining amount
                        addCatAcctRow(rpt, null, catAcctNameStr + if (isDataExportMode()) "" else strings.report_other_suffix, catAcct, thisAcctsAmtValue, thisAcctsAmtValueTarget, incExpType, isTransfer, hasSubAccounts, false, curr, targetCurrency, generalNWFilter)
                    }

                    // finish by adding the parent accounts total row
                    addCatAcctSubtotalRow(rpt, catAcctNameStr + if (isDataExportMode()) "" else totalStr, catAcct, amtValue, amtValueTarget, incExpType, isTransfer, curr, targetCurrency, currencyRevaluationOption, generalNWFilter)
                } else {
                    // nothing to show for this account - a non-zero amount here indicates a logic error

                    if (!isZero) {
                        // This is only logged and the report continues. The account still
                        // contributes its amount to the parent's totals.
                        AppDebug.DEBUG.log { "Detailed Income and Expenses report - LOGIC ERROR: computeTotalAmounts() cat/account: '" + catAcct + "' found with no sub-accounts, no txns, correct type, with non-zero amtValueTarget: " + amtValueTarget }
                    }
                }
            } else {
                // the category is not shown itself - if it has sub-accounts that were reported then add a header and subtotal so the values still total correctly
                if (hasSubAccounts) {
                    // The header carries zero values because the amounts appear only in the
                    // subtotal row.
                    val row = addCatAcctRow(rpt, preallocatedParentAcctRow, catAcctNameStr, catAcct, 0L, 0L, incExpType, isTransfer, false, true, curr, targetCurrency, generalNWFilter)

                    // if a row was returned then the preallocated row was used
                    if (row != null) {
                        preallocatedParentAcctRow = null
                    }

                    // add the subtotal row for the sub-accounts
                    addCatAcctSubtotalRow(rpt, catAcctNameStr + if (isDataExportMode()) "" else totalStr, catAcct, amtValue, amtValueTarget, incExpType, isTransfer, curr, targetCurrency, currencyRevaluationOption, generalNWFilter)
                }
            }
        }

        // clean up and discard any preallocated rows that were not used

        preallocatedParentAcctRow?.let {
            // Unused preallocated rows must be removed, otherwise blank lines would remain in the
            // report.
            rpt.removeRow(it)
        }
        if (preallocatedCurrDriftRow != null) {
            // no currency drift row was added
            rpt.removeRow(preallocatedCurrDriftRow)
        }
        // remove the txn and memo rows that were not used
        for (preAllocatedTxnMemoRow in preAllocatedTxnMemoRows.values) {
            rpt.removeRow(preAllocatedTxnMemoRow.txnRowRef)
            val memoRowRef = preAllocatedTxnMemoRow.memoRowRef
            if (memoRowRef != null) {
                rpt.removeRow(memoRowRef)
            }
        }

        // the value passed up to the parent, in the parent's currency (zero when converting at the txn date)
        val amtParentCurr: Long = if (convertToTxnDate) {
            // In txn-date mode the parent accumulates zero from its children, and only valueTarget
            // carries the totals upward.
            0L
        } else {
            // This uses the same rate date as the totals, so the parent's sum is in its own
            // currency.
            CurrencyUtil.convertValue(amt, curr, parentCurr, effectiveDate)
        }

        return HoldResult(amtParentCurr, amtTarget)
    }

    // Adds a bold total row for realized gains, optionally with the sale counts and an error marker
    private fun addRealizedGainsTotalRow(rpt: Report2,
                                         label: String,
                                         acct: Account?,
                                         recordKey: RecordKey?,
                                         acctCurrValue: Long, targCurrValue: Long,
                                         acctCurr: CurrencyType, targetCurrency: CurrencyType,
                                         currencyRevaluationOption: CurrencyRevaluationOption,
                                         generalNWFilter: AcctFilter?,
                                         isError: Boolean = false,
                                         counts: SaleCounts? = null) {
        // true when the account currency is the report currency
        val localIsTargetCurrency = acctCurr == targetCurrency

        // true when exchange rates are taken at the date of the transaction
        val useTxnDate = currencyRevaluationOption == CurrencyRevaluationOption.revalue_fx_using_txn_date

        // when converting at the txn date the account-currency amount is left blank if the currencies differ
        val suppressAcctCurr = useTxnDate && !localIsTargetCurrency
        val row = rpt.addRow()
        row.getCell(REPORT_COLUMN_0)?.text(label)
        if (isError) {
            with(row) {
                getCell("cost_basis_error")?.text("*")?.colorNegative()
                getCell("error")?.text(strings.cost_basis_invalid)
            }
        }

        // When suppressed the cell stays null, so the coloring and subtotal styling below skip it.
        val acctCurrAmtCell: ReportCell? = if (!suppressAcctCurr)
            row.getCell("amount_acct_curr")?.text(if (!localIsTargetCurrency) formatValue(acctCurr, acctCurrValue, true) else null)
        else null

        row.getCell("account_currency")?.text(if (!localIsTargetCurrency) getCurrencyIDStr(acctCurr) else null)?.reference(acctCurr) // includes currency type to link to
        val targCurrAmtCell = row.getCell("amount_report_curr")?.text(formatValue(targetCurrency, targCurrValue, true))
        row.getCell("report_currency")?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)

        if (counts != null) {
            with(row) {
                getCell(SALES_COUNT)?.text(counts.sales.toString())
                getCell(GAINS_COUNT)?.text(counts.gains.toString())
                getCell(LOSSES_COUNT)?.text(counts.losses.toString())
                // A count of zero errors leaves the cell blank.
                getCell(ERROR_COUNT)?.text(if (counts.errors == 0) null else counts.errors.toString())
            }
        }

        row.getCell("multiplier")?.text("1")

        addReportRowTail(row, recordKey, acct, generalNWFilter, strings, null, null, null, null, strings.report_capital_gains, null)

        // Coloring, bold style and the row link are applied only outside data export mode.
        if (!isDataExportMode()) {
            acctCurrAmtCell?.colorForAmount(acctCurrValue)?.totalSubtotal()
            targCurrAmtCell?.colorForAmount(targCurrValue)?.totalSubtotal()
            row.defaultStyle = CellStyle.Style.BOLD
            if (acct != null) row.setDefaultReference(acct)
        }
    }

    // The totals of a category: in the parent's currency and in the report currency
    private class HoldResult(val value: Long, val valueTarget: Long)

    override fun goneAway() {
        /**
         * Releases the account list when the report goes away. It does nothing if the list was
         * never created.
         */
        accountList?.cleanUp()
    }

    // security activity needs transfers; realized gains are disabled while security activity is included
    private fun enforceGUIControls() {
        // All three checkboxes must already exist, or the !! throws.
        includeSecurityActivityBox!!.isEnabled = includeTransfersBox!!.isSelected
        includeRealizedGainsBox!!.isEnabled = !(includeTransfersBox!!.isSelected && includeSecurityActivityBox!!.isSelected)
    }
}
