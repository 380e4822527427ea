/*
 * Builds a portfolio report as of a chosen date. It reads the dialog controls, records their
 * values in a SyncRecord of settings, and sets up the Report2 columns. It then walks a transaction
 * list that it expects to arrive grouped by investment account and then by security. Whenever the
 * group changes, the previous security row is folded into its account total, and each finished
 * account total is folded into the grand total. Cash flow entries are cloned upward at each step
 * so IRR can be worked out at every level. It returns null when there are no transactions or no
 * rows; otherwise it stores the settings with the report and returns it.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.awt.JDateField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

/**
 * The control fields are nullable but generate dereferences every one of them with !!, so each
 * must be assigned before generate runs or it throws NullPointerException.
 */
class PortfolioReport : ReportGenerator() {

    companion object {
        // When true, account cash flows are converted to the target currency as of the report date.
        @JvmField
        var USE_CONSTANT_CURRENCY = true
    }

    private var asOfField: JDateField? = null
    private var _accountList: AccountSelectList? = null
    private var onlyShowNonZeroBalAcctsCheckbox: JCheckBox? = null
    private var onlyShowInvestOwndTxdDurPerCheckBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null
    private var showIRRCashFlowsCheckbox: JCheckBox? = null
    /**
     * Only a CurrencyType selection is used; any other value, or no selection, makes the target
     * currency fall back to the book's base currency.
     */
    private var currencyChoice: JComboBox<CurrencyType>? = null
    /**
     * These three radios are later put in a list as local, target and both, and the position of
     * the selected one (0, 1 or 2) is passed as the CurrencyOption code.
     */
    private var showLocalCurrRadio: JRadioButton? = null
    private var showTargetCurrRadio: JRadioButton? = null
    private var showBothCurrRadio: JRadioButton? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    /**
     * Must have a selection when generate runs, because the require there throws
     * IllegalArgumentException on a null item.
     */
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    /**
     * Returns a Report2, or null when the filters give no transactions or the row builders add no
     * rows.
     */
    override fun generate(): Any? {
        val config = SyncRecord()
        loadSettingsFromPreferences()
        val asOfDate = asOfField!!.dateInt
        // An as-of date equal to today's stripped date is saved as the word "today" rather than as
        // a fixed date.
        if (asOfDate == DateUtil.getStrippedDateInt()) {
            config.put("as_of", "today")
        } else {
            MDURLUtil.putDate(config, "as_of", asOfDate)
        }

        val accountFilter = _accountList!!.accountFilter
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList))
        val onlyShowNonZeroBalAccts = onlyShowNonZeroBalAcctsCheckbox!!.isSelected
        config.put("only_show_non_zero_bal_accts", onlyShowNonZeroBalAccts)
        // The same checkbox is saved under two keys, the second holding the inverse value: checked
        // gives only_show_non_zero_bal_accts=true and inc_zero_balances=false.
        config.put("inc_zero_balances", !onlyShowNonZeroBalAccts)
        val onlyShowInvestsOwndTdxDurPer = onlyShowInvestOwndTxdDurPerCheckBox!!.isSelected
        config.put("only_show_invests_ownd_txd_dur_per", onlyShowInvestsOwndTdxDurPer)
        val onlyShowActiveAccts = onlyShowActiveAccountsCheckBox!!.isSelected
        config.put("only_show_active_accts", onlyShowActiveAccts)
        val onlyShowNWAccounts = onlyShowNWAccountsBox!!.isSelected
        config.put("only_show_networth_accts", onlyShowNWAccounts)
        val showInvestAcctCashBalances = showInvestAcctCashBalancesCheckBox!!.isSelected
        config.put("show_invest_acct_cash_bals", showInvestAcctCashBalances)
        // The cash-balance choice is likewise written under two keys with the same value.
        config.put("inc_investment_cash_balances", showInvestAcctCashBalances)
        val showIRRCashFlows = showIRRCashFlowsCheckbox!!.isSelected
        config.put("show_irr_cashflows", showIRRCashFlows)

        // Currency options
        val targetCurrency = (currencyChoice!!.selectedItem as? CurrencyType) ?: book.getCurrencies().baseType
        // The saved currency id is taken from targetCurrency after its fallback, so it is the base
        // currency's id when nothing valid was chosen.
        config.put("to_curr_id", targetCurrency.getIDString())
        // Example: with showBothCurrRadio selected, indexOfFirst returns 2, and that code selects
        // the option.
        val selectedCurrencyOption = CurrencyOption.fromCode(listOf(showLocalCurrRadio!!, showTargetCurrRadio!!, showBothCurrRadio!!).indexOfFirst { it.isSelected })
        config.put("show_curr_opt", selectedCurrencyOption.code)

        val showAllColumns = showAllColumnsCheckBox!!.isSelected
        config.put("show_all_columns", showAllColumns)
        require(displayDecimalsChoice!!.selectedItem != null)
        // Cast without a check, so the selected item must be an IntDisplayChoice; its value is the
        // rounding passed to every security row.
        val defaultRounding = (displayDecimalsChoice!!.selectedItem as IntDisplayChoice).value
        config.put("default_rounding", defaultRounding)

        val rpt = Report2()
        rpt.exportInfo.put("AS_OF", asOfField!!.text)
        // BASE_CURRENCY is added only when the target equals the book's base currency; otherwise
        // the key is absent rather than false.
        if (targetCurrency == book.currencies.baseType) {
            rpt.exportInfo.put("BASE_CURRENCY", "true")
        }
        rpt.exportInfo.put("USE_CONSTANT_CURRENCY", USE_CONSTANT_CURRENCY.toString())
        rpt.title = name
        // Only report_currency gets the "(label: id)" subtitle form; account_currency and
        // both_currencies both get the "(label → id)" form, pointing to the target currency.
        rpt.subTitle = mdGUI.strings().as_of.labelify + _dateFormat.format(asOfDate) + when (selectedCurrencyOption) {
            CurrencyOption.report_currency -> " (" + CurrencyOption.report_currency.label(strings).labelify + targetCurrency.getIdString() + ")"
            else -> " (" + CurrencyOption.account_currency.label(strings) + " \u2192 " + targetCurrency.getIdString() + ")"
        }

        // Blank columns are hidden on screen but kept in a data export.
        rpt.setHideBlankColumns(!isDataExportMode)

        // One column per ColumnType entry, added in declaration order, with the entry name as its
        // column ID; later lookups by name depend on this.
        for (columnType in ColumnType.entries) {
            val column = rpt.addColumn(columnType.name)
            column.title(columnType.title(strings))
            column.description(columnType.description(strings))
            column.defaultAlignment(columnType.align)
            if (!isDataExportMode && columnType.splitHeading) {
                // On screen only, the first space in a split heading becomes a line break, so the
                // title spans two lines.
                column.title = replaceFirst(column.title, " ", "\n")
            }
            column.setHideIfBlank(columnType.hideIfBlank)
            // hide columns that only apply to exports, or only to the screen
            if (!isDataExportMode && columnType.onlyExport) {
                column.setHidden(true)
            }
            if (isDataExportMode && columnType.onlyNonExport) {
                column.setHidden(true)
            }
            // optional columns are hidden unless all columns are shown; cash flow columns unless IRR cash flows are shown
            if (!showAllColumns && columnType.canHide) {
                column.setHidden(true)
            }
            if (!showIRRCashFlows && columnType.cashFlows) {
                column.setHidden(true)
            }
        }
        // describe the txn record key column
        val column = rpt.getColumn("record_key")
        // The safe call makes this a no-op if no record_key column exists.
        column?.description(strings.xprt_key)

        // both_currencies leaves both column sets and the separator visible; report_currency hides
        // the local set, and account_currency hides the target set.
        if (selectedCurrencyOption != CurrencyOption.both_currencies) {
            rpt.forEachColumn(ColumnType.currency_separator) { it.setHidden(true) }
            if (selectedCurrencyOption == CurrencyOption.report_currency) {
                rpt.forEachColumn(ColumnType.l_currency, ColumnType.l_cashflow_all_value) { it.setHidden(true) }
            } else {
                rpt.forEachColumn(ColumnType.t_currency, ColumnType.t_cashflow_all_value) { it.setHidden(true) }
            }
        }
        if (!isDataExportMode) {
            // The security/account column is pinned on the left on screen only.
            rpt.setLeftPinnedColumnID(ColumnType.security_acct.name)
            if (!showIRRCashFlows) {
                // pin the IRR column on the right unless the cash flow columns are shown
                val rightPinnedColumn = (if (selectedCurrencyOption == CurrencyOption.account_currency) ColumnType.l_irr_all else ColumnType.t_irr_all).name
                rpt.setRightPinnedColumnID(rightPinnedColumn)
            }
        }

        if (isDataExportMode) {
            // In exports, the local and target column ranges get a currency-label suffix so their
            // titles can be told apart.
            rpt.forEachColumn(ColumnType.l_basis, ColumnType.l_cashflow_all_value) {
                it.title = it.title + " (" + CurrencyOption.account_currency.label(strings) + ")"
            }
            rpt.forEachColumn(ColumnType.t_basis, ColumnType.t_cashflow_all_value) {
                it.title = it.title + " (" + CurrencyOption.report_currency.label(strings) + ")"
            }
        }

        // we set up the NetWorthCalculator that is used in the Networth Accounts option
        val explicitNWCalculator = NetWorthCalculator(book, targetCurrency)
        // This calculator respects per-account net worth flags only when the net-worth-only option
        // is checked; its filter is used only to narrow acctFilter.
        explicitNWCalculator.setIgnoreAccountSpecificNetWorthFlags(!onlyShowNWAccounts)
        val explicitNWFilter = explicitNWCalculator.accountFilter

        // another NetWorthCalculator flags the accounts included in net worth, regardless
        // of whether we are showing networth accounts only
        val generalNWCalculator = NetWorthCalculator(book, targetCurrency)
        // This calculator is fixed to the as-of date, uses current balances and always respects
        // per-account flags. Its filter is passed to every row builder to flag net worth accounts.
        generalNWCalculator.setAsOfDate(asOfDate)
        generalNWCalculator.setBalanceType(Account.BalanceType.CURRENT)
        generalNWCalculator.setIgnoreAccountSpecificNetWorthFlags(false)
        val generalNWFilter = generalNWCalculator.accountFilter

        // select the transactions to display
        val base = if (onlyShowActiveAccts) AcctFilter.compoundFilter(accountFilter.acctSearch, ACTIVE_ACCOUNTS_FILTER) else accountFilter.acctSearch
        // The account search is combined with the active-accounts filter if that option is
        // checked, and then with the explicit net worth filter if that one is checked.
        val acctFilter = if (onlyShowNWAccounts) AcctFilter.compoundFilter(explicitNWFilter, base!!) else base
        // Set once any investment account's currency differs from the target, and passed to the
        // grand total row.
        var detectedMixedCurrency = false
        // The companion flag is copied once, so every flush in this run uses the same value.
        val constantCurrency = USE_CONSTANT_CURRENCY
        // Filled by buildTransactionList per security account and used to build each
        // CostCalculation; a security with no entry gets an empty TxnSet.
        val txnsBySecAcct: MutableMap<Account, TxnSet> = HashMap()
        val txns = buildTransactionList(acctFilter!!, asOfDate, showInvestAcctCashBalances, txnsBySecAcct)
        // No transactions means no report at all, not an empty one.
        if (txns.isEmpty()) {
            return null
        }

        // now process all our transactions
        // The transactions are processed in groups by investment account, then security.
        // When we hit a new group, we flush the group above it.
        var lastAcct: Account? = null
        // lastAcct and lastSec hold the current group keys; a change in either triggers a flush of
        // the group before it.
        var lastSec: Account? = null
        // Placeholder results with no security, replaced when the first security group starts.
        var localSecResults = SecurityResults(null, null, null)
        var convertedSecResults = SecurityResults(null, null, null)
        // The grand total is labelled with the total string, has no account, and starts at row 0.
        val grandTotal = TotalValues(strings.total, null, null, targetCurrency, 0, true)
        var investCurr: CurrencyType = targetCurrency
        // Placeholder account total, replaced by addAccountHeaderRow's group at the first account.
        var acctTotal = TotalValues(" ", null, investCurr, targetCurrency, 0, false)
        // Three levels of cash flows: security flows are cloned into the account list when a row
        // is added, and account flows are cloned into the grand total list converted to the target
        // currency.
        val securityCashFlows: MutableList<ROICashFlowEntry> = ArrayList()
        val accountCashFlows: MutableList<ROICashFlowEntry> = ArrayList()
        val grandTotalCashFlows: MutableList<ROICashFlowEntry> = ArrayList()
        for (txnWrapper in txns) {
            val invstAcct = txnWrapper.investmentAccount
            var secAcct = txnWrapper.securityAccount
            investCurr = invstAcct.currencyType
            if (investCurr != targetCurrency) {
                detectedMixedCurrency = true
            }
            // A change of investment account flushes the previous security first and then the
            // previous account, so the account total includes its last security.
            if (invstAcct != lastAcct) {
                // we flush the previous security
                if (lastSec != null) {
                    // addSecurityRow reports whether it added a row; only then do the results join
                    // the account total and the flows move up. The flows are cleared either way.
                    if (addSecurityRow(
                            rpt, lastSec!!, asOfDate,
                            securityCashFlows, localSecResults, convertedSecResults,
                            selectedCurrencyOption, generalNWFilter, defaultRounding, onlyShowNonZeroBalAccts,
                            onlyShowInvestsOwndTdxDurPer, showIRRCashFlows, constantCurrency
                        )
                    ) {
                        acctTotal.addToTotal(localSecResults, convertedSecResults)
                        accountCashFlows.addAll(IRR.cloneCashFlows(securityCashFlows))
                    }
                    securityCashFlows.clear()
                }

                // flush the previous Acct
                if (lastAcct != null) {
                    if (addAcctTotalRow(
                            rpt, asOfDate, acctTotal, accountCashFlows, selectedCurrencyOption, generalNWFilter,
                            showInvestAcctCashBalances, onlyShowNonZeroBalAccts, onlyShowInvestsOwndTdxDurPer, showIRRCashFlows, constantCurrency
                        )
                    ) {
                        grandTotal.addToTotal(acctTotal)
                        // The account flows are converted to the target currency at the as-of date
                        // when constant currency is on; with null as the date the conversion uses
                        // no fixed date.
                        grandTotalCashFlows.addAll(IRR.cloneCashFlows(accountCashFlows, targetCurrency, if (constantCurrency) asOfDate else null))
                    }
                    accountCashFlows.clear()
                }

                // Set up the totals for the new account group
                val originalRow = rpt.rowCount
                addAccountHeaderRow(rpt, invstAcct, investCurr, targetCurrency, generalNWFilter)
                acctTotal = TotalValues(strings.total.labelify + invstAcct.accountName, invstAcct, investCurr, targetCurrency, originalRow, false).apply {
                    // The account's largest share decimals are shared by both result sets and
                    // later passed to getSecurityBalances.
                    localSecurityResults.decimals = getMaxShareDecimals(invstAcct, acctFilter)
                    convertedSecurityResults.decimals = localSecurityResults.decimals
                }

                // set the initial state for the first security of the new account group
                if (!txnWrapper.isCashMarker && secAcct != null) {
                    val costCalculation = CostCalculation(secAcct, asOfDate, txnsBySecAcct[secAcct] ?: TxnSet())
                    localSecResults = SecurityResults(secAcct, investCurr, costCalculation, txnWrapper.date).also {
                        convertedSecResults = SecurityResults(secAcct, targetCurrency, costCalculation, txnWrapper.date)
                    }
                    // Fills the local and converted results for this security as of the report
                    // date, using the account's share decimals.
                    getSecurityBalances(secAcct, asOfDate, localSecResults, convertedSecResults, acctTotal.localSecurityResults.decimals, constantCurrency)
                }
            } else if (!txnWrapper.isCashMarker && secAcct != null) {
                // we have a new group by security
                if (secAcct != lastSec) {
                    // we flush the previous security
                    if (lastSec != null) {
                        if (addSecurityRow(
                                rpt, lastSec!!, asOfDate, securityCashFlows,
                                localSecResults, convertedSecResults,
                                selectedCurrencyOption, generalNWFilter, defaultRounding, onlyShowNonZeroBalAccts,
                                onlyShowInvestsOwndTdxDurPer, showIRRCashFlows, constantCurrency
                            )
                        ) {
                            acctTotal.addToTotal(localSecResults, convertedSecResults)
                            accountCashFlows.addAll(IRR.cloneCashFlows(securityCashFlows))
                        }
                        securityCashFlows.clear()
                    }

                    // set the new initial state for the new security
                    val costCalculation = CostCalculation(secAcct, asOfDate, txnsBySecAcct[secAcct] ?: TxnSet())
                    localSecResults = SecurityResults(secAcct, investCurr, costCalculation, txnWrapper.date).also {
                        convertedSecResults = SecurityResults(secAcct, targetCurrency, costCalculation, txnWrapper.date)
                    }
                    getSecurityBalances(secAcct, asOfDate, localSecResults, convertedSecResults, acctTotal.localSecurityResults.decimals, constantCurrency)
                }
            } else {
                // this is a cash marker, we don't have a security account
                secAcct = null
            }
            lastAcct = invstAcct
            lastSec = secAcct

            // now we can process the actual txn
            if (txnWrapper.isCashMarker) {
                // This is a cash flow balance marker txn. We just skip this.
                continue
            }
            // Non-marker wrappers carry a transaction, so the !! holds for them.
            val stxn = txnWrapper.txn!!
            // a real txn always has a security account
            secAcct!!
            val dateOfTxn = stxn.dateInt
            // skip transactions after the as-of date
            if (dateOfTxn > asOfDate) {
                // A transaction after the as-of date still opened its group above, but contributes
                // no cash flow or earliest date.
                continue
            }
            val costCalculation = localSecResults.costCalculation
            // The current results must have been built for this exact security; a wrapper out of
            // group order fails with IllegalArgumentException.
            require(costCalculation != null && costCalculation.secAccount == secAcct)
            // Keeps the minimum date: earliest 20230105 and a transaction on 20221201 give
            // 20221201.
            localSecResults.earliestDate = localSecResults.earliestDate.coerceAtMost(dateOfTxn)
            // _fields is shared, mutable state; it is reset from each parent transaction before
            // txnType is read.
            _fields.setFieldStatus(stxn.parentTxn)
            if (InvestUtil.isUserCashFlow(_fields.txnType)) {
                // a user cash flow for this security
                val cashFlowEntry = ROICashFlowEntry(stxn, _fields.txnType, investCurr, 0)
                // Zero-valued user cash flows are kept only when the IRR cash flow columns are
                // shown.
                if (isNotZero(cashFlowEntry.longValue) || showIRRCashFlows) {
                    securityCashFlows.add(cashFlowEntry)
                }
            } else if (_fields.txnType == InvestTxnType.DIVIDEND_REINVEST && showIRRCashFlows) {
                // A dividend reinvestment is recorded with a zero amount, and only when cash flows
                // are shown.
                val cashFlowEntry = ROICashFlowEntry(stxn.dateInt, 0, investCurr, 0, _fields.txnType.idString, stxn)
                securityCashFlows.add(cashFlowEntry)
            }
        }
        // don't forget to flush the last security and acct.
        if (lastSec != null) {
            if (addSecurityRow(
                    rpt, lastSec!!, asOfDate, securityCashFlows, localSecResults, convertedSecResults, selectedCurrencyOption, generalNWFilter, defaultRounding, onlyShowNonZeroBalAccts,
                    onlyShowInvestsOwndTdxDurPer, showIRRCashFlows, constantCurrency
                )
            ) {
                acctTotal.addToTotal(localSecResults, convertedSecResults)
                accountCashFlows.addAll(IRR.cloneCashFlows(securityCashFlows))
            }
            securityCashFlows.clear()
        }
        if (lastAcct != null) {
            if (addAcctTotalRow(
                    rpt, asOfDate, acctTotal, accountCashFlows, selectedCurrencyOption, generalNWFilter, showInvestAcctCashBalances, onlyShowNonZeroBalAccts,
                    onlyShowInvestsOwndTdxDurPer, showIRRCashFlows, constantCurrency
                )
            ) {
                grandTotal.addToTotal(acctTotal)
                grandTotalCashFlows.addAll(IRR.cloneCashFlows(accountCashFlows, targetCurrency, if (constantCurrency) asOfDate else null))
            }
            accountCashFlows.clear()
        }
        // Transactions can exist while every row builder declines, for example under the
        // non-zero-balance filter; that case also returns null.
        if (rpt.rowCount <= 0) {
            return null
        }

        // The grand total row comes last and gets the mixed-currency flag found during the walk.
        addGrandTotalRow(
            rpt,
            asOfDate,
            grandTotal,
            grandTotalCashFlows,
            selectedCurrencyOption,
            showInvestAcctCashBalances,
            onlyShowNonZeroBalAccts,
            showIRRCashFlows,
            detectedMixedCurrency,
            constantCurrency
        )

        // show the cost basis error columns when some cost basis could not be calculated
        if (grandTotal.countInvalidCostBasis != 0) {
            rpt.forEachColumn(listOf(ColumnType.cost_basis_error, ColumnType.error)) { it.setHidden(false) }
        }
        // The saved settings are attached to the finished report before it is returned.
        storeReportSettings(config, rpt)
        return rpt
    }

    // fields we will use throughout the report
    private val _fields = InvestFields()
}
