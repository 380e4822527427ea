/*
 * Builds the investment performance report: it reads the dialog's filter, currency and column
 * options, saves them to a SyncRecord for next time, and lays out a Report2 whose columns come
 * from ColumnType. It then fetches the investment transactions for the filtered accounts and
 * settles the effective date range from the user's choice and the dates found in the data. A
 * single pass over the transactions groups consecutive holders by investment account and security,
 * adding up buys, sells, income, realised gains and cost-basis adjustments in both the account's
 * currency and the target currency. It writes a security row, an account total row on each account
 * change, and a grand total row at the end, passing IRR cash flows up the same chain. Settings are
 * stored only when a report is actually returned.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.ROICashFlowEntry
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport.Companion.CurrencyOption
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

/**
 * Report generator whose option controls are held in nullable fields and dereferenced with !! in
 * generate, so they must be created before generate runs.
 */
class InvestmentPerformanceReport() : ReportGenerator() {
    /**
     * Source of both the account search filter and the encoded account list saved under
     * "accounts".
     */
    private var accountList: AccountSelectList? = null
    private var onlyShowNonZeroBalAcctsCheckbox: JCheckBox? = null
    /**
     * Its state is passed to the row builders as the invested/traded-during-period restriction.
     */
    private var onlyShowInvestOwndTxdDurPerCheckBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null
    private var showIRRCashFlowsCheckbox: JCheckBox? = null
    /**
     * If the selection is not a CurrencyType, generate falls back to the book's base currency.
     */
    private var currencyChoice: JComboBox<CurrencyType>? = null
    /**
     * The three radios are read in the order local, target, both, and the position of the selected
     * one is the code handed to CurrencyOption.fromCode.
     */
    private var showLocalCurrRadio: JRadioButton? = null
    private var showTargetCurrRadio: JRadioButton? = null
    private var showBothCurrRadio: JRadioButton? = null
    private var showAllColumnsCheckBox: JCheckBox? = null

    /**
     * Shared, reused field holder: setFieldStatus is called for every transaction, and
     * fields.txnType is read right after, so its value only applies to the transaction currently
     * in the loop.
     */
    private val fields = InvestFields()

    /**
     * Returns the finished Report2, or null when there are no transactions, when the resolved
     * dates are invalid, or when no rows were produced; each null return skips
     * storeReportSettings.
     */
    override fun generate(): Any? {
        // Gathers every option read below so storeReportSettings can persist them at the very end.
        val prefs = SyncRecord()
        this.loadSettingsFromPreferences()
        // dates is a var because it is later replaced with the resolved begin/end range.
        var dates = this.dateRanger!!.dateRange
        this.dateRanger!!.storeToParameters(prefs)

        // Read before the filters are combined; its acctSearch is the base of mainFilter below.
        val acctFilter1 = this.accountList!!.accountFilter

        // Extract next-time settings
        prefs.put("accounts", GraphReportUtil.encodeAcctList(this.accountList))

        // Holds the state of the non-zero-balance checkbox despite its name; it is stored as-is
        // and also negated under "inc_zero_balances", so the two keys always disagree.
        val showZeroBalance = this.onlyShowNonZeroBalAcctsCheckbox!!.isSelected
        prefs.put("only_show_non_zero_bal_accts",
            showZeroBalance)
        prefs.put("inc_zero_balances", !showZeroBalance)

        val showInvestedAndTradedAccountsOnly = this.onlyShowInvestOwndTxdDurPerCheckBox!!.isSelected
        prefs.put("only_show_invests_ownd_txd_dur_per", showInvestedAndTradedAccountsOnly)

        val showActiveAccountsOnly = this.onlyShowActiveAccountsCheckBox!!.isSelected
        prefs.put("only_show_active_accts", showActiveAccountsOnly)

        val showNWAccountsOnly = this.onlyShowNWAccountsBox!!.isSelected
        prefs.put("only_show_networth_accts", showNWAccountsOnly)

        // The same flag is saved under two keys, and it also decides whether cash-only data can
        // keep the report from returning early.
        val showCash = this.showInvestAcctCashBalancesCheckBox!!.isSelected
        prefs.put("show_invest_acct_cash_bals", showCash)
        prefs.put("inc_investment_cash_balances", showCash)

        val showIRRCashflowsOnly = this.showIRRCashFlowsCheckbox!!.isSelected
        prefs.put("show_irr_cashflows", showIRRCashflowsOnly)

        val showAdvancedColumns = this.showAllColumnsCheckBox!!.isSelected
        prefs.put("show_all_columns", showAdvancedColumns)

        val choice = this.currencyChoice!!.selectedItem
        // A non-CurrencyType selection, such as null, resolves to the base currency, and its ID is
        // saved as "to_curr_id".
        val target = if (choice is CurrencyType) choice else this.book!!.currencies.baseType
        prefs.put("to_curr_id",
            target!!.getIDString())
        // indexOfFirst gives -1 when no radio is selected; the result of fromCode is then
        // dereferenced with !!.
        val showCurrencyOption = CurrencyOption.fromCode(listOf<JRadioButton>(
            this.showLocalCurrRadio!!, this.showTargetCurrRadio!!, this.showBothCurrRadio!!
        ).indexOfFirst { it.isSelected })
        prefs.put("show_curr_opt",
            showCurrencyOption!!.code)

        val rpt = Report2()
        // Blank columns are hidden automatically only on screen; exports keep every column that is
        // not hidden explicitly.
        rpt.setHideBlankColumns(!this.isDataExportMode())
        // Each rule below can only set hidden(true) and none clears it, so a column is hidden if
        // any one condition matches.
        for (col in ColumnType.entries) {
            val adder = rpt.addColumn(col.name)
            adder!!.title(col.title(strings))
            adder.description(col.description(strings))
            adder.defaultAlignment(col.align)
            if (!this.isDataExportMode() && col.splitHeading) {
                // On screen, the first space of a split heading becomes a line break, so "Opening
                // Balance" displays over two lines.
                adder.title(PortfolioReport.replaceFirst(adder.title, " ", "\n"))
            }
            adder.setHideIfBlank(col.hideIfBlank)
            if (!this.isDataExportMode() && col.onlyExport) {
                adder.hidden(true)
            }
            if (this.isDataExportMode() && col.onlyNonExport) {
                adder.hidden(true)
            }
            if (!showAdvancedColumns && col.canHide) {
                adder.hidden(true)
            }
            if (!showIRRCashflowsOnly && col.cashFlows) {
                adder.hidden(true)
            }
        }

        // Pin security_acct and return_rate columns, so they don't scroll side to side
        if (!this.isDataExportMode()) {
            // Pinning is only applied on screen; an export has no scrolling to keep columns fixed
            // against.
            rpt.setLeftPinnedColumnID("security_acct")
            if (showIRRCashflowsOnly == false) {
                // The pinned return-rate column follows the currency option: account_currency pins
                // the l_ column, while report and both currencies pin the t_ column.
                rpt.setRightPinnedColumnID(
                    if (showCurrencyOption === CurrencyOption.account_currency) ColumnType.l_return_rate.name else ColumnType.t_return_rate.name
                )
            }
        }
        // The record key column is looked up by ID and may be absent, hence the null check.
        val adder1 = rpt.getColumn("record_key")
        if (adder1 != null) {
            adder1.description(strings.xprt_key)
        }
        // With a single currency shown, the separator between the two currency groups is not
        // needed.
        if (showCurrencyOption !== CurrencyOption.both_currencies) {
            forEachColumn(rpt, ColumnType.currency_separator) { col: ReportColumn ->
                col.hidden(
                    true
                )
            }
            // Reporting in target currency hides the l_ columns; otherwise, with account currency,
            // the t_ columns are hidden instead.
            if (showCurrencyOption === CurrencyOption.report_currency) {
                forEachColumn(
                    rpt,
                    ColumnType.l_currency, ColumnType.l_cashflow_value
                ) { col: ReportColumn -> col.hidden(true) }
            } else {
                forEachColumn(
                    rpt,
                    ColumnType.t_currency, ColumnType.t_cashflow_value
                ) { col: ReportColumn -> col.hidden(true) }
            }
        }
        // In export mode the opening-balance to cash-flow columns of both currency groups are
        // hidden; the argument to hidden is always true inside this branch.
        if (this.isDataExportMode()) {
            forEachColumn(
                rpt,
                ColumnType.l_opening_balance, ColumnType.l_cashflow_value
            ) { col: ReportColumn -> col.hidden(this.isDataExportMode()) }
            forEachColumn(
                rpt,
                ColumnType.t_opening_balance, ColumnType.t_cashflow_value
            ) { col: ReportColumn -> col.hidden(this.isDataExportMode()) }
        }

        // This calculator only supplies an account filter; when the net-worth-only option is off
        // it ignores per-account net worth flags.
        val nwCalc = NetWorthCalculator(this.book, target)
        nwCalc.setIgnoreAccountSpecificNetWorthFlags(!showNWAccountsOnly)
        val nwAcctFilter = nwCalc.accountFilter

        // Create main filter for the transaction set
        var mainFilter = acctFilter1!!.acctSearch
        if (showActiveAccountsOnly) {
            mainFilter = AcctFilter.compoundFilter(mainFilter, PortfolioReport.ACTIVE_ACCOUNTS_FILTER)
        }
        if (showNWAccountsOnly) {
            // The net worth filter is placed first in the compound filter, while the active filter
            // above was placed second.
            mainFilter = AcctFilter.compoundFilter(nwAcctFilter, mainFilter)
        }
        // The empty map goes to buildTransactionList and is later read per security account, so
        // that call is what fills it; missing entries fall back to an empty TxnSet.
        val txnsBySecAcct: MutableMap<Account, TxnSet> = HashMap<Account, TxnSet>()
        val txnList = this.buildTransactionList(mainFilter, dates, showCash, txnsBySecAcct)

        val txns = txnList.txns as List<PortfolioReport.InvestmentTxn>
        // The date span found in the data, or null when nothing was found; it is replaced by a
        // copy of the user range when null.
        var minMaxDatesDetected = txnList.dateRange as DateRange?
        var clientWantsAllDates = false

        // Exit if no transactions and no cash to report
        if (txns.isEmpty() || (!showCash && minMaxDatesDetected == null)) {
            // Nothing to show when there are no holders, or when cash is excluded and no dates
            // were found.
            return null
        }
        var beginDate: Int
        var endDate: Int

        //candidate date range start and end
        run {
            if (minMaxDatesDetected == null) {
                // A copy is taken so later changes to minMaxDatesDetected cannot alter the user's
                // range.
                minMaxDatesDetected = dates!!.duplicate() //No cash or income transactions -> use user date range
            }
            val dtNow = DateUtil.getStrippedDateInt()
            beginDate = dates!!.startDateInt
            endDate = dates.endDateInt

            // The start and end of a default DateRange() act as open-ended markers; "All dates" or
            // a custom range with either end left at its default fills those ends from the data.
            if (this.dateRanger!!.isAllAsOfDatesSelected() == true || (this.dateRanger!!.isCustomAsOfDatesSelected() == true && (beginDate == DateRange().startDateInt || endDate == DateRange().endDateInt))) {
                // "All dates", or an open-ended custom range => fill the open ends from the detected transactions
                val minTxnDate = minMaxDatesDetected!!.startDateInt
                val maxTxnDate = minMaxDatesDetected!!.endDateInt
                // Example: All dates with data from 20200105 to 20231110 and today 20240301 gives
                // begin 20200105 and end 20240301, since the end takes the later of the last
                // transaction and today.
                if (this.dateRanger!!.isAllAsOfDatesSelected() == true || beginDate == DateRange().startDateInt) {
                    beginDate =
                        minTxnDate //If start date is default start date, set start to earliest detected transaction
                }
                if (this.dateRanger!!.isAllAsOfDatesSelected() == true || endDate == DateRange().endDateInt) {
                    endDate = Math.max(
                        maxTxnDate.toDouble(),
                        dtNow.toDouble()
                    ).toInt() //If end date is default end date, set end date to later of latest detected transaction and today
                }
            } else if (this.dateRanger!!.isCustomAsOfDatesSelected() == false) {
                // Preset ranges only: when the range includes today and reaches past it, and the
                // last transaction falls before the end, the end becomes the later of that
                // transaction and today. Example: 20240101-20241231 with today 20240301 and last
                // transaction 20240215 gives end 20240301.
                val maxTxnDate = minMaxDatesDetected!!.endDateInt
                if (beginDate <= dtNow && endDate > dtNow && maxTxnDate < endDate) {  //Don't set end date to earlier than user input
                    endDate = Math.max(
                        maxTxnDate.toDouble(),
                        dtNow.toDouble()
                    ).toInt() // If to-date is today or future, then extend end date to later of latest detected transaction and today
                }
            }
            // Both ends must be valid yyyymmdd dates with begin not after end; otherwise the
            // problem is logged and no report is produced.
            if (DateUtil.getValidYYYYMMDD(beginDate) == null || DateUtil.getValidYYYYMMDD(endDate) == null || beginDate > endDate) {
                AppDebug.ALL.log("LOGIC ERROR: Invalid date detected - start: $beginDate - end: $endDate")
                return null
            }

            // Read from the user's range before it is replaced, so the subtitle can still say "all
            // dates".
            clientWantsAllDates = dates.allDates
            dates = DateRange(beginDate, endDate)

            // label the balance columns with the dates of the range
            if (!this.isDataExportMode()) {
                // A val copy gives the lambdas a fixed, non-null range; Kotlin cannot smart-cast a
                // var captured in a lambda.
                val finalDates = dates
                forEachColumn(
                    rpt,
                    listOf(ColumnType.l_opening_balance, ColumnType.t_opening_balance)
                ) { c: ReportColumn ->
                    c.title(c.title + "\n" + _dateFormat.format(finalDates.startDateInt))
                }
                forEachColumn(
                    rpt,
                    listOf(ColumnType.l_ending_balance, ColumnType.t_ending_balance)
                ) { c: ReportColumn ->
                    c.title(c.title + "\n" + _dateFormat.format(finalDates.endDateInt))
                }
            } else {
                // Exports use a space instead of a line break before the date, because headings
                // there are single-line.
                val finalDates = dates
                forEachColumn(
                    rpt,
                    listOf(ColumnType.l_opening_balance, ColumnType.t_opening_balance)
                ) { col: ReportColumn ->
                    col.title(col.title + " " + _dateFormat.format(finalDates.startDateInt))
                }
                forEachColumn(
                    rpt,
                    listOf(ColumnType.l_ending_balance, ColumnType.t_ending_balance)
                ) { col: ReportColumn ->
                    col.title(col.title + " " + _dateFormat.format(finalDates.endDateInt))
                }
            }
        }

        //record report parameters
        var reportDateRangeStr =
            if (clientWantsAllDates == true) strings.all_dates + " (" + _dateFormat.format(
                dates!!.startDateInt
            ) + " - " + _dateFormat.format(dates.endDateInt) + ")"
            else dates!!.format(_dateFormat)
        // The date string here does not yet have the currency suffix; the suffix is added only for
        // the on-screen subtitle below.
        rpt.getExportInfo().put("DATE_RANGE", reportDateRangeStr)

        // Exports are flagged as base currency only when the target is the book's base currency.
        if (target == this.book!!.currencies.baseType) {
            rpt.getExportInfo().put("BASE_CURRENCY", "true")
        }
        rpt.getExportInfo().put("USE_CONSTANT_CURRENCY", PortfolioReport.USE_CONSTANT_CURRENCY.toString())
        rpt.title(this.getName())
        // Report currency shows its label followed by the target ID; both other options show the
        // account currency label with an arrow to the target ID.
        reportDateRangeStr = reportDateRangeStr +
                (if (showCurrencyOption === CurrencyOption.report_currency) " (" + CurrencyOption.report_currency.label(
                    strings
                )
                    .labelify + target.getIdString() + ")" else " (" + CurrencyOption.account_currency.label(strings) + " \u2192 " + target.getIdString() + ")")
        rpt.setSubTitle(reportDateRangeStr)

        // Net worth filter as of the end of the range (shared by all accounts)
        val acctCalc = NetWorthCalculator(this.book, target)
        acctCalc.setAsOfDate(dates!!.endDateInt)
        acctCalc.setBalanceType(Account.BalanceType.CURRENT)
        acctCalc.setIgnoreAccountSpecificNetWorthFlags(false)
        val generalNWFilter = acctCalc.accountFilter

        // Becomes true once any investment account's currency differs from the target; it is given
        // only to the grand total row.
        var alienCurrencyDetected = false

        // Passed to each conversion below: with constant currency, amounts are converted at the
        // range end date rather than at each transaction's date.
        val constantCurrency = PortfolioReport.USE_CONSTANT_CURRENCY


        // Control-break state: lastAcct and lastSec are compared with each holder to detect when a
        // security or account group ends, so the loop depends on holders of the same account and
        // security being next to each other.
        var lastAcct: Account? = null
        var lastSec: Account? = null
        // Int.MAX_VALUE as earliest date lets the first Math.min below take the first
        // transaction's date.
        var local = SecurityResults(null, null, null, Int.Companion.MAX_VALUE)
        var converted = SecurityResults(null, null, null, Int.Companion.MAX_VALUE)
        val grandTotalValues =
            TotalValues(strings.total, null, null, target, 0, true)
        // Placeholder account totals; they are replaced at the first account change before any
        // amounts are added.
        var acctTotalValues: TotalValues = TotalValues(" ", null, target, target, 0, false)
        // Cash flows move up three levels: security entries are copied into the account list when
        // the security is shown, and account entries into the overall list when the account total
        // is shown.
        val cashFlowsSecurity = ArrayList<ROICashFlowEntry?>()
        val cashFlowsAcct = ArrayList<ROICashFlowEntry?>()
        val cashFlowsAll = ArrayList<ROICashFlowEntry?>()

        for (holder in txns) {
            val acct = holder.investmentAccount
            var secAcct = holder.securityAccount
            val invstCurr: CurrencyType = acct.currencyType
            alienCurrencyDetected =
                alienCurrencyDetected or (invstCurr != target)

            // On an account change the pending security row is written first, then the previous
            // account's total, then the new account's header; this order keeps totals below their
            // detail rows.
            if (acct != lastAcct) {
                // transitioned securities and accounts
                if (lastSec != null) {
                    val shouldShowSecurity = addSecurityRow(
                        rpt,
                        lastSec,
                        dates,
                        cashFlowsSecurity,
                        local,
                        converted,
                        showCurrencyOption,
                        generalNWFilter,
                        showZeroBalance,
                        showInvestedAndTradedAccountsOnly,
                        showIRRCashflowsOnly,
                        constantCurrency
                    )

                    // Only securities that addSecurityRow reports as shown feed the account total
                    // and cash flows; the security list is cleared in both cases.
                    if (shouldShowSecurity) {
                        acctTotalValues.addToTotal(local, converted)

                        // addAll copies references into cashFlowsAcct, so clearing
                        // cashFlowsSecurity below does not empty the account list.
                        cashFlowsAcct.addAll(IRR.cloneCashFlows(cashFlowsSecurity))
                    }

                    cashFlowsSecurity.clear()
                }
                if (lastAcct != null) {
                    val shouldShowAcctTotal = addAcctTotalRow(
                        rpt,
                        dates,
                        acctTotalValues,
                        cashFlowsAcct,
                        showCurrencyOption,
                        generalNWFilter,
                        showCash,
                        showZeroBalance,
                        showInvestedAndTradedAccountsOnly,
                        showIRRCashflowsOnly,
                        constantCurrency
                    )


                    if (shouldShowAcctTotal) {
                        grandTotalValues.addToTotal(acctTotalValues)
                        // At account level the flows are cloned with the target currency and,
                        // under constant currency, the range end date, so the overall list is in
                        // one currency for the grand-total calculation.
                        cashFlowsAll.addAll(
                            IRR.cloneCashFlows(
                                cashFlowsAcct,
                                target, if (constantCurrency) dates.endDateInt else null
                            )
                        )
                    }

                    cashFlowsAcct.clear()
                }

                // Header row - start new account
                val acctHeaderRow = rpt.rowCount
                addAccountHeaderRow(
                    rpt,
                    acct,
                    invstCurr,
                    target,
                    generalNWFilter
                )
                acctTotalValues =
                    TotalValues(
                        strings.total.labelify + acct.accountName,
                        acct,
                        invstCurr,
                        target,
                        acctHeaderRow,
                        false
                    )

                // When the first holder of a new account is a real security transaction, its
                // results start here; no row is written for it yet.
                if (holder.isCashMarker == false && secAcct != null) {
                    // Local and converted results share one CostCalculation over this security's
                    // transactions up to the range end, so both see the same lots and gains.
                    val secAcctTxns = txnsBySecAcct.get(secAcct) ?: TxnSet()
                    val calculation = CostCalculation(secAcct, dates.endDateInt, secAcctTxns)
                    local = SecurityResults(
                        secAcct,
                        invstCurr, calculation, holder.date
                    )
                    converted = SecurityResults(
                        secAcct,
                        target,
                        calculation, holder.date
                    )
                    this.getSecurityBalances(
                        secAcct,
                        dates,
                        local,
                        converted,
                        constantCurrency, secAcctTxns
                    )
                }
            } else if (holder.isCashMarker == false && secAcct != null) {
                // no transition in accounts, check whether there was any shift in securities -
                if (secAcct != lastSec) {
                    // Same account but a new security: the previous security is written and added
                    // to totals exactly as on an account change.
                    if (lastSec != null) {
                        val shouldShowSecurity = addSecurityRow(
                            rpt,
                            lastSec,
                            dates,
                            cashFlowsSecurity,
                            local,
                            converted,
                            showCurrencyOption,
                            generalNWFilter,
                            showZeroBalance,
                            showInvestedAndTradedAccountsOnly,
                            showIRRCashflowsOnly,
                            constantCurrency
                        )

                        if (shouldShowSecurity) {
                            acctTotalValues.addToTotal(local, converted)

                            cashFlowsAcct.addAll(IRR.cloneCashFlows(cashFlowsSecurity))
                        }
                        cashFlowsSecurity.clear()
                    }
                    val secAcctTxns = txnsBySecAcct.get(secAcct) ?: TxnSet()
                    val calculation = CostCalculation(secAcct, dates.endDateInt, secAcctTxns)
                    local = SecurityResults(
                        secAcct,
                        invstCurr, calculation, holder.date
                    )
                    converted = SecurityResults(
                        secAcct,
                        target,
                        calculation, holder.date
                    )
                    this.getSecurityBalances(
                        secAcct,
                        dates,
                        local,
                        converted,
                        constantCurrency, secAcctTxns
                    )
                }
            } else {
                // A cash marker, or a holder with no security, leaves lastSec null after this
                // step.
                secAcct = null
            }

            lastSec = secAcct
            lastAcct = acct

            if (holder.isCashMarker) {
                // Cash markers only start account groups; they carry no transaction to add up.
                continue  //No statistics to crunch if -cash- is reviewed.
            }

            val txn = holder.txn!!
            secAcct!!
            val dateOfTxn = txn.dateInt
            // Transactions outside the range still start security groups above, but add nothing to
            // the figures.
            if (!dates.containsInt(dateOfTxn)) continue

            val txnSecCostInfo = local.costCalculation
            // Invariant: local must hold the cost calculation of the current security; a mismatch
            // throws IllegalArgumentException.
            require(txnSecCostInfo != null && txnSecCostInfo.secAccount == secAcct)

            // The type is taken from the parent transaction, and fields.txnType drives every
            // branch below.
            fields.setFieldStatus(txn.getParentTxn())

            val netCashFlow = ROICashFlowEntry.getCashFlowAmount(txn, fields.txnType, invstCurr)
            if (InvestUtil.isUserCashFlow(fields.txnType)) {
                val cfi = ROICashFlowEntry(
                    txn,
                    fields.txnType,
                    invstCurr, dates.startDateInt
                )
                // Zero-value user cash flows are kept only when the IRR cash flow columns are
                // shown.
                if (PortfolioReport.isNotZero(cfi.longValue) || showIRRCashflowsOnly == true) {
                    cashFlowsSecurity.add(cfi)
                }
            } else if (fields.txnType == InvestTxnType.DIVIDEND_REINVEST) {
                // A dividend reinvestment moves no user cash, so it is added as a zero-amount
                // entry only to list it among the shown cash flows.
                if (showIRRCashflowsOnly == true) {
                    val cfi = ROICashFlowEntry(
                        txn.dateInt,
                        0,
                        invstCurr,
                        0,
                        fields.txnType.getIDString(),
                        txn as PelnoviaSyncableItem?
                    )
                    cashFlowsSecurity.add(cfi)
                }
            }

            var purchases = 0L
            var sales = 0L
            var income = 0L
            var realisedGains = 0L
            var adjustments = 0L
            var salesValue = 0L
            var costBasis = 0L
            // Example: a sale with netCashFlow -1500 gives sales 1500; with a parent amount of
            // 1500 and a valid basis of 1200, realisedGains is 300.
            if (InvestUtil.isSaleTransaction(fields.txnType)) {
                sales = -netCashFlow
                val gainInfo = txnSecCostInfo.getGainInfo(txn)
                if (gainInfo.isValid) {
                    salesValue = txn.getParentAmount()
                    costBasis = gainInfo.totSaleBasis
                    realisedGains = salesValue - costBasis
                }
            } else if (InvestUtil.isInvestmentIncome(fields.txnType)) {
                // A reinvested dividend counts both as income and as a purchase of the same
                // amount, using the positive sign; other income flips the sign like sales do.
                if (InvestTxnType.DIVIDEND_REINVEST == fields.txnType) {
                    purchases = +netCashFlow
                    income = +netCashFlow
                } else {
                    income = -netCashFlow
                }
            } else {
                purchases = +netCashFlow
            }

            // cost basis changes not explained by buys, sales and gains
            val costBasisImpact = txnSecCostInfo.getTxnCostBasisImpact(txn)
            if (costBasisImpact != null) {
                // Adjustments hold what the basis change does not explain. Example: the sale above
                // with impact -1200 gives -1200 - (0 - 1500 + 300) = 0; a buy of 1000 with impact
                // 1000 also gives 0.
                adjustments = costBasisImpact - (purchases - sales + realisedGains)
            }

            //Sum up to the local detail holder
            local.earliestDate = Math.min(local.earliestDate.toDouble(), dateOfTxn.toDouble()).toInt()
            local.buys += purchases
            local.sells += sales
            local.income += income
            local.realisedSalesValue += salesValue
            local.realisedSalesBasis += costBasis
            local.adjCostBasis += adjustments

            //sum up to the converted detail holder
            converted.earliestDate = local.earliestDate
            // Each amount is converted as it is added, so the target totals mix the rates of each
            // transaction date unless constant currency fixes the date at the range end.
            converted.buys += CurrencyUtil.convertValue(
                purchases,
                local.investCurr!!,
                converted.investCurr!!,
                PortfolioReport.getCurrencyConversionDate(
                    constantCurrency,
                    dates.endDateInt,
                    dateOfTxn
                )
            )
            converted.sells += CurrencyUtil.convertValue(
                sales,
                local.investCurr!!,
                converted.investCurr!!,
                PortfolioReport.getCurrencyConversionDate(
                    constantCurrency,
                    dates.endDateInt,
                    dateOfTxn
                )
            )
            converted.income += CurrencyUtil.convertValue(
                income,
                local.investCurr!!,
                converted.investCurr!!,
                PortfolioReport.getCurrencyConversionDate(
                    constantCurrency,
                    dates.endDateInt,
                    dateOfTxn
                )
            )
            converted.realisedSalesValue += CurrencyUtil.convertValue(
                salesValue,
                local.investCurr!!,
                converted.investCurr!!,
                PortfolioReport.getCurrencyConversionDate(
                    constantCurrency,
                    dates.endDateInt,
                    dateOfTxn
                )
            )
            converted.realisedSalesBasis += CurrencyUtil.convertValue(
                costBasis,
                local.investCurr!!,
                converted.investCurr!!,
                PortfolioReport.getCurrencyConversionDate(
                    constantCurrency,
                    dates.endDateInt,
                    dateOfTxn
                )
            )
            converted.adjCostBasis += CurrencyUtil.convertValue(
                adjustments,
                local.investCurr!!,
                converted.investCurr!!,
                PortfolioReport.getCurrencyConversionDate(
                    constantCurrency,
                    dates.endDateInt,
                    dateOfTxn
                )
            )
        }

        //last detail
        if (lastSec != null) {
            val shouldShowSecurity = addSecurityRow(
                rpt,
                lastSec,
                dates,
                cashFlowsSecurity,
                local,
                converted,
                showCurrencyOption,
                generalNWFilter,
                showZeroBalance,
                showInvestedAndTradedAccountsOnly,
                showIRRCashflowsOnly,
                constantCurrency
            )

            if (shouldShowSecurity) {
                acctTotalValues.addToTotal(local, converted)

                cashFlowsAcct.addAll(IRR.cloneCashFlows(cashFlowsSecurity))
            }
            cashFlowsSecurity.clear()
        }

        // The last account's total goes through the same show check and cash flow roll-up as the
        // totals written inside the loop.
        if (lastAcct != null) {
            val shouldShowAcctTotal = addAcctTotalRow(
                rpt,
                dates,
                acctTotalValues,
                cashFlowsAcct,
                showCurrencyOption,
                generalNWFilter,
                showCash,
                showZeroBalance,
                showInvestedAndTradedAccountsOnly,
                showIRRCashflowsOnly,
                constantCurrency
            )

            if (shouldShowAcctTotal) {
                grandTotalValues.addToTotal(acctTotalValues)
                cashFlowsAll.addAll(
                    IRR.cloneCashFlows(
                        cashFlowsAcct,
                        target,
                        if (constantCurrency) dates.endDateInt else null
                    )
                )
            }
            cashFlowsAcct.clear()
        }

        // With no rows at all, nothing is returned and the settings are not saved.
        if (rpt.rowCount <= 0) {
            return null
        } else {
            // add the grand total row
            addGrandTotalRow(
                rpt, dates,
                grandTotalValues,
                cashFlowsAll,
                showCurrencyOption,
                showCash,
                showZeroBalance,
                showIRRCashflowsOnly,
                alienCurrencyDetected,
                constantCurrency
            )


            // Inside this branch the count is non-zero, so hidden(false) is applied: the error
            // columns are shown only when some cost basis was invalid.
            if (grandTotalValues.countInvalidCostBasis != 0) {
                forEachColumn(
                    rpt,
                    listOf(ColumnType.cost_basis_error, ColumnType.error)
                ) { col: ReportColumn ->
                    col.hidden(grandTotalValues.countInvalidCostBasis == 0)
                }
            }

            // we are done... save any preferences for next time
            this.storeReportSettings(prefs, rpt)
            return rpt
        }
    }
}
