/*
 * Builds a detailed cash flow report: for the chosen date range it collects each transaction that
 * moves money out of a selected account into an account outside the selection, and groups them by
 * that outside account. Each group is listed with its transactions and a subtotal, followed by
 * grand totals and a summary of opening and closing balances. The Swing config panel must exist
 * before parameters are loaded or the report is generated, because both read its checkboxes, tag
 * field and account selector. generate runs buildAmounts, which fills CashFlowItem groups and also
 * sets primaryLocalCurrency; generate then reads that field to decide whether account-currency
 * total and summary rows appear alongside the base-currency ones. DisplayInfo carries the column
 * layout that the row-building methods share, and the chosen settings are stored back into a
 * SyncRecord with the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnIterator
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.pelnovia.model.getCurrencyValue
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.IAccountSelector
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.awt.Component
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.TreeSet

import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A cash flow report that shows all transactions involved in the report.
 */
open class RealDetailedCashFlowReport() : ReportGenerator() {
    /**
     * Created by getConfigPanel and null until then, so the non-null assertions on these controls
     * throughout the class rely on the panel having been built first.
     */
    protected var _accountList: AccountSelectList? = null
    protected var _tagsField: TxnTagsField? = null
    protected var _filterTagsCheckbox: JCheckBox? = null

    /**
     * If selected, transaction memos are included in the report
     */
    private var showMemoCheckbox: JCheckBox? = null
    /**
     * Enabled only while showMemoCheckbox is selected; when checked, memos get their own column
     * instead of an indented row under each transaction.
     */
    private var sameLineDescMemoCheckbox: JCheckBox? = null

    /**
     * [CurrencyType] for all accounts involved in the report (if there is only one)
     */
    protected var primaryLocalCurrency: CurrencyType? = null

    /**
     * The report title, also used as the report's heading in generate.
     */
    override fun getName(): String {
        return mdGUI.strings().report_detailed_cash_flow
    }

    /**
     * Builds the panel once and reuses it; a reset or a missing panel recreates every control and
     * listener. The lock keeps two threads from building it at the same time.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (reset || configPanel == null) {
            // Runs before any add call below, all of which dereference configPanel.
            setupConfigPanel(reset)
            sameLineDescMemoCheckbox =
                JCheckBox(strings.desc_memo_same_line)
            showMemoCheckbox = JCheckBox(strings.show_memo)
            _filterTagsCheckbox = JCheckBox(
                UiUtil.getLabelText(
                    mdGUI.getResources(),
                    "filter_by_tag"
                ), false
            )
            _tagsField = TxnTagsField(mdGUI, book)
            // Must run before the layout below, which adds _accountList's view.
            setupAccountSelector()
            var y = 0
            // The date ranger fills rows from y=0 in grid column 1 and returns how many rows it
            // used, so the following rows go beneath it.
            y += dateRanger!!.addToPanel(configPanel!!, 1, y, true)
            // Subclasses may add their own rows here; the base version adds the two memo
            // checkboxes and returns the next free row.
            y = addSpecificControls(y)
            configPanel!!.add(
                _filterTagsCheckbox as Component?,
                GridC.getc(1, y).label()
            )
            // The y++ moves past the tag row, so the account list takes the next row.
            configPanel!!.add(
                _tagsField as Component?,
                GridC.getc(2, y++).field()
            )
            _accountList!!.layoutComponentUI()
            configPanel!!.add(
                JLabel(
                    UiUtil.getLabelText(
                        mdGUI.getResources(),
                        "accounts"
                    )
                ) as Component?, GridC.getc(1, y).label()
            )
            // Weight 1 in both directions with fill lets the account list take all spare space in
            // the panel.
            configPanel!!.add(
                _accountList!!.getView(),
                GridC.getc(2, y).field().wxy(1f, 1f).fillboth()
            )
            // Clicking the filter checkbox enables or disables the tag field to match.
            _filterTagsCheckbox!!.addActionListener {
                _tagsField!!.setEnabled(
                    _filterTagsCheckbox!!.isSelected
                )
            }
            // Unchecking memos also clears the same-line choice, so no hidden same-line setting is
            // left behind.
            showMemoCheckbox!!.addActionListener {
                sameLineDescMemoCheckbox!!.isEnabled = showMemoCheckbox!!.isSelected
                if (!showMemoCheckbox!!.isSelected) {
                    sameLineDescMemoCheckbox!!.isSelected = false
                }
            }
            return configPanel!!
        }
        return configPanel!!
    }

    override fun setParameters(settings: SyncRecord?) {
        // A reset makes getConfigPanel rebuild the controls before the saved values are loaded
        // into them.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset) // forces panel to be created
        val finalSettings = checkForDefaultSettings(settings, reset)!!
        dateRanger!!.loadFromParameters(finalSettings)
        setSpecificParameters(finalSettings)
        // A legacy "tags" entry holds tag IDs in one string and takes precedence over "tags2".
        // generate removes "tags" when it saves, so a report saved again takes the tags2 path on
        // the next load.
        val oldTagFilter = finalSettings.getString("tags", null)
        _filterTagsCheckbox!!.setSelected(oldTagFilter != null)
        if (oldTagFilter != null) {
            _tagsField!!.setSelectedTags(
                LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter)
            )
        } else {
            val tagFilter = finalSettings.getStringList("tags2")
            // The filter checkbox is turned on exactly when the saved tag list is non-empty.
            _filterTagsCheckbox!!.setSelected(!tagFilter.isEmpty())
            _tagsField!!.setSelectedTags(tagFilter)
        }
        // Without an "accounts" key, the default selection from setupAccountSelector (every bank
        // account) stays in place.
        if (finalSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(
                book, finalSettings.getStr("accounts", ""),
                _accountList as IAccountSelector?
            )
        }
    }

    /**
     * Subclasses return the next free y coordinate on the config panel
     */
    protected open fun addSpecificControls(y: Int): Int {
        // Places the memo and same-line checkboxes in column 2 on consecutive rows; called with
        // y=3, it uses rows 3 and 4 and returns 5.
        var y2 = y
        configPanel!!.add(showMemoCheckbox as Component?, GridC.getc(2, y2++).field())
        configPanel!!.add(
            sameLineDescMemoCheckbox as Component?,
            GridC.getc(2, y2++).field()
        )
        return y2
    }

    /**
     * A key missing from the settings leaves its checkbox as it is.
     */
    protected open fun setSpecificParameters(settings: SyncRecord) {
        if (settings.containsKey("show_memos")) {
            showMemoCheckbox!!.setSelected(settings.getBoolean("show_memos", false))
        }
        if (settings.containsKey("desc_memo_same_line")) {
            sameLineDescMemoCheckbox!!.setSelected(
                settings.getBoolean("desc_memo_same_line", false)
            )
        }
        // Re-applies the rule the memo listener keeps for clicks, since loading values here does
        // not go through that listener.
        sameLineDescMemoCheckbox!!.isEnabled = showMemoCheckbox!!.isSelected
    }

    override fun generate(): Any? {
        val config = SyncRecord()
        loadSettingsFromPreferences()
        val showMemos = showMemoCheckbox!!.isSelected
        config.put("show_memos", showMemos)
        val sameLineDescMemo = sameLineDescMemoCheckbox!!.isSelected
        config.put("desc_memo_same_line", sameLineDescMemo)
        // DisplayInfo gets amountOffset = 2 + this value. The amount sits at column index 2
        // (source_dest, date, amount), or at index 3 when the memo column is inserted. DisplayInfo
        // also gets one amount column and no total column.
        val otherColumnsOffset = if (sameLineDescMemo) 1 else 0

        // perform the necessary parsing of parameters
        val filterByTag = _filterTagsCheckbox!!.isSelected
        val tagList = _tagsField!!.getSelectedTags()
        if (filterByTag) config.put("tags2", tagList)
        // Saved settings use only the "tags2" list form, which keeps setParameters off the legacy
        // path.
        config.remove("tags")
        val dateInfo =
            dateRanger!!.dateRange
        dateRanger!!.storeToParameters(config)

        // build the report object
        val rpt = Report2()
        rpt.setTitle(getName())
        rpt.setSubTitle(dateInfo.format(_dateFormat))
        // Column order must match the order in which the row builders add cells: label, optional
        // memo, date, amount.
        if (sameLineDescMemo) {
            rpt.addColumn("source_dest")
                .title(ColumnType.source_dest.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.LEFT
                )
            rpt.addColumn("memo")
                .title(ColumnType.memo.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.LEFT
                )
            rpt.addColumn("date")
                .title(ColumnType.date.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.LEFT
                )
            rpt.addColumn("amount")
                .title(ColumnType.amount.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.RIGHT
                )
        } else {
            rpt.addColumn("source_dest")
                .title(ColumnType.source_dest.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.LEFT
                )
            rpt.addColumn("date")
                .title(ColumnType.date.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.LEFT
                )
            rpt.addColumn("amount")
                .title(ColumnType.amount.getTitle(strings)).defaultAlignment(
                    CellStyle.Alignment.RIGHT
                )
        }

        // build the display info
        val di = DisplayInfo(
            dec, _dateFormat,
            1, 2 + otherColumnsOffset, false, true, showMemos, sameLineDescMemo
        )

        // prepare the account selector options
        val base = book.currencies.baseType
        val filter = _accountList!!.accountFilter
        // These included accounts feed the opening and closing balances in the summary.
        val accounts = filter!!.buildIncludedAccountList(book)
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList as IAccountSelector?))
        // This matcher decides, per transaction, which side lies inside the selection.
        val fullAcctFilter = filter.acctSearch

        // perform the main work of adding - build the intervals...
        val periodIntervals = arrayOf<GraphInterval?>(
            GraphInterval(
                _dateFormat, true,
                dateInfo.startDateInt, dateInfo.endDateInt
            )
        )

        // ...and build the amounts
        val categories: Map<Account, CashFlowItem> =
            buildAmounts(filterByTag, tagList, periodIntervals, fullAcctFilter!!, di, dateInfo.endDateInt)
        // An empty result still produces a report, with zero totals and the balance summary.
        if (categories.isEmpty()) {
            AppDebug.DEBUG.log("RealDetailedCashFlowReport: No transactions found to report...")
        }
        // Both sums run over every item. The local sum is shown only when primaryLocalCurrency is
        // set, because only then are all item amounts in one currency.
        var grandTotalBase: Long = 0
        var grandTotalLocal: Long = 0
        val itemList = ArrayList(
            categories.values
        )
        // Items sort by account type, then by full account name (see CashFlowItem.compareTo).
        Collections.sort<CashFlowItem>(itemList)
        for (item in itemList) {
            addItemWithTxns(rpt, item, di)
            grandTotalLocal += item.totalLocal
            grandTotalBase += item.totalBase
        }

        // add the grand totals
        val totalLocal = arrayOfNulls<TotalAmount>(1)
        val totalBase = arrayOfNulls<TotalAmount>(1)
        // totalLocal[0] stays null otherwise; addTotalRow dereferences every entry, so the local
        // row is added only under this same condition.
        if (primaryLocalCurrency != null) {
            totalLocal[0] = TotalAmount(primaryLocalCurrency!!, grandTotalLocal)
        }
        totalBase[0] = TotalAmount(base, grandTotalBase)
        var row: ReportRow? = null
        // Whichever total row comes first is marked as the grand total: the account-currency row
        // if it exists, otherwise the base row.
        if (primaryLocalCurrency != null) {
            row = addTotalRow(
                rpt,
                totalLocal,
                grandTotalLocal,
                di.amountOffset,
                primaryLocalCurrency!!,
                di.hasTotal,
                di.sameLine,
                false
            )
            row.setDefaultTotal(CellStyle.Total.GRAND)
        }
        row = addTotalRow(
            rpt,
            totalBase,
            grandTotalBase,
            di.amountOffset,
            base,
            di.hasTotal,
            di.sameLine,
            false
        )
        if (primaryLocalCurrency == null) row.setDefaultTotal(CellStyle.Total.GRAND)

        // add the summary of all cash flows
        val summaryIntervals = arrayOf<GraphInterval?>(
            GraphInterval(
                _dateFormat, true,
                dateInfo.startDateInt, dateInfo.endDateInt
            )
        )
        // The account-currency summary goes first, followed by a separator and then the
        // base-currency summary.
        if (primaryLocalCurrency != null) {
            addCashFlowSummary(
                rpt, accounts!!, categories, dateInfo, summaryIntervals, di,
                primaryLocalCurrency!!
            )
            rpt.addSeparatorRow()
        }
        addCashFlowSummary(rpt, accounts!!, categories, dateInfo, summaryIntervals, di, base)
        storeReportSettings(config, rpt)
        return rpt
    }

    /**
     * Builds the money data for a report for the given column intervals
     *
     * @param tags           List of tags to filter on when filtering by tag.
     * @param endDate        Used to convert the category totals at the exchange rate of this date
     */
    protected fun buildAmounts(
        filterByTag: Boolean,
        tags: List<String>?,
        columnIntervals: Array<GraphInterval?>,
        fullAcctFilter: AcctFilter,
        di: DisplayInfo,
        endDate: Int
    ): Map<Account, CashFlowItem> {
        // Scans every transaction in the book, keeps those inside an interval and passing the tag
        // and account tests, and groups them by destination account.
        val baseCurr = book.currencies.baseType
        val categories: MutableMap<Account, CashFlowItem> =
            HashMap<Account, CashFlowItem>()
        // Holds the transaction set's lock for the whole scan, so the set is iterated under that
        // lock.
        synchronized(book.transactionSet) {
            val txns: TxnIterator = TxnIterator(book.transactionSet)
            while (txns.hasNext()) {
                val txn: Txn = txns.next()
                // A negative index means the date falls in no interval; generate passes one
                // interval, so this skips anything outside the report range.
                val txnColumn = TimeIntervalUtil.getColumnIndex(columnIntervals, txn.dateInt)
                if (txnColumn < 0) continue
                if (filterByTag && !GraphReportUtil.txnHasTagFromSet(txn, tags)) continue
                // The other side of the split supplies the source account; the assertion requires
                // every transaction to have one.
                val parentTxn: AbstractTxn = txn.getOtherTxn(0)!!
                val fromAccount: Account? = parentTxn.getAccount()
                val toAccount: Account? = txn.getAccount()
                // Keeps only flows from a selected account into an unselected one. A
                // bank-to-expense payment with only the bank selected is kept; a transfer between
                // two selected accounts is skipped because both sides match.
                if (!fullAcctFilter.matches(fromAccount) || fullAcctFilter.matches(toAccount)) continue
                addTxnToAcctData(
                    txn, toAccount!!, categories, di.numAmtCols,
                    di.hasTotal, txnColumn, columnIntervals[txnColumn]!!.endDateInt,
                    baseCurr, endDate
                )
            }
        }

        // see if all transactions are in a single currency - we will show debits/credits using their price
        var checkCurrency: CurrencyType? = null
        // Identity comparison across all items. If all items value in one currency that differs
        // from base, that currency becomes primaryLocalCurrency; mixed currencies, or all items in
        // base, give null.
        for (item: CashFlowItem in categories.values) {
            if (checkCurrency == null) checkCurrency = item.valueCurrType
            if (item.valueCurrType !== checkCurrency) {
                checkCurrency = null
                break
            }
        }
        primaryLocalCurrency = if (checkCurrency == null || checkCurrency === baseCurr) null
        else checkCurrency

        return categories
    }

    /**
     * Keeps track of the transaction and the spending total, and which time period it was incurred
     */
    private fun addTxnToAcctData(
        txn: Txn, outsideAcct: Account, categories: MutableMap<Account, CashFlowItem>,
        numAmtColumns: Int, hasTotal: Boolean, txnColumn: Int, intervalEndDate: Int,
        baseCurr: CurrencyType, endDate: Int
    ) {
        // Each outside account gets one item, created on its first transaction.
        var item: CashFlowItem? = categories.get(outsideAcct)
        if (item == null) {
            item = CashFlowItem(outsideAcct, numAmtColumns, hasTotal, baseCurr, endDate)
            categories.put(outsideAcct, item)
        }
        item.addTxn(txn, txnColumn, intervalEndDate)
    }

    /**
     * Adds a summary of all cash flow totals, and the opening/closing balances
     */
    protected fun addCashFlowSummary(
        rpt: Report2, accounts: List<Account>, categories: Map<Account, CashFlowItem>,
        dateInfo: DateRange, columnIntervals: Array<GraphInterval?>, di: DisplayInfo,
        currency: CurrencyType
    ) {
        // When currency is base, every account balance is converted to base; otherwise balances
        // are summed as stored in their own account currencies.
        val baseCurr = book.currencies.baseType
        val useBase = currency === baseCurr
        val numAmtColumns: Int = columnIntervals.size
        // One extra slot is reserved for a total column when di.hasTotal is set.
        val numDataColumns = if (di.hasTotal) numAmtColumns + 1 else numAmtColumns

        // start/end date for each time period
        val dates: IntArray = IntArray(numAmtColumns * 2)
        // dates holds a (day before start, end) pair per interval, so balance-as-of gives the
        // opening and closing balances. An interval starting on day 10 reads its opening balance
        // at day 9.
        for (i in 0..<numAmtColumns) {
            dates[i * 2] = DateUtil.incrementDate(columnIntervals[i]!!.startDateInt, 0, 0, -1)
            dates[i * 2 + 1] = columnIntervals[i]!!.endDateInt
        }
        val startBalance = LongArray(numDataColumns)
        val endBalance = LongArray(numDataColumns)
        for (acct: Account in accounts) {
            // The returned values line up with dates: index i*2 is interval i's opening balance
            // and i*2+1 its closing balance.
            val values: LongArray =
                AccountUtil.getBalancesAsOfDates(book, acct, dates, true)
            for (i in 0..<numAmtColumns) {
                // Each balance converts at the date it was read, so opening and closing amounts
                // may use different rates.
                if (useBase) {
                    startBalance[i] += CurrencyUtil.convertValue(
                        values[i * 2], acct.currencyType,
                        baseCurr, dates[i * 2]
                    )
                    endBalance[i] += CurrencyUtil.convertValue(
                        values[i * 2 + 1], acct.currencyType,
                        baseCurr, dates[i * 2 + 1]
                    )
                } else {
                    startBalance[i] += values[i * 2]
                    endBalance[i] += values[i * 2 + 1]
                }
            }
        }
        // The total column reads balances at the range's own start and end dates rather than at
        // the day before the start.
        if (di.hasTotal) {
            val totalDates = IntArray(2)
            totalDates[0] = dateInfo.startDateInt
            totalDates[1] = dateInfo.endDateInt
            for (acct: Account in accounts) {
                val values: LongArray =
                    AccountUtil.getBalancesAsOfDates(book, acct, totalDates, true)
                if (useBase) {
                    startBalance[numDataColumns - 1] += CurrencyUtil.convertValue(
                        values[0],
                        acct.currencyType, baseCurr, totalDates[0]
                    )
                    endBalance[numDataColumns - 1] += CurrencyUtil.convertValue(
                        values[1], acct.currencyType,
                        baseCurr, totalDates[1]
                    )
                } else {
                    startBalance[numDataColumns - 1] += values[0]
                    endBalance[numDataColumns - 1] += values[1]
                }
            }
        }

        // sum up the total cash inflows/outflows
        val inflows: LongArray = LongArray(numDataColumns)
        val outflows: LongArray = LongArray(numDataColumns)
        var totalInflows: Long = 0
        var totalOutflows: Long = 0
        // Accounts whose balance is negated (the income side) are subtracted into inflows, and the
        // others are added to outflows. An income item holding -500 adds 500 to inflows.
        for (catItem: CashFlowItem in categories.values) {
            for (amtIdx in 0..<numAmtColumns) {
                val amt = if (useBase) catItem.amtsBase[amtIdx] else catItem.amtsLocal[amtIdx]
                if (catItem.outsideAcct.balanceIsNegated()) inflows[amtIdx] -= amt
                else outflows[amtIdx] += amt
            }
            val `val` = if (useBase) catItem.totalBase else catItem.totalLocal
            if (catItem.outsideAcct.balanceIsNegated()) totalInflows -= `val`
            else totalOutflows += `val`
            // This runs inside the item loop, so the last slot ends up holding the totals after
            // the final item.
            if (di.hasTotal) {
                inflows[numDataColumns - 1] = totalInflows
                outflows[numDataColumns - 1] = totalOutflows
            }
        }

        // finally we can print  the summary rows
        rpt.addSeparatorRow()
        // The header row is padded with empty grand-total cells so that its styling spans every
        // report column.
        var row = rpt.addRow()
        if (currency === baseCurr) row.addCell(
            strings.summary + " (" + strings.base_currency + ")"
        ).styleBold().totalGrandtotal()
        else row.addCell(
            strings.summary + " (" + strings.account_currency + ")"
        ).styleBold().totalGrandtotal()
        var i = 1
        val s = rpt.getAllColumns().size
        while (i < s) {
            row.addCell().totalGrandtotal()
            i++
        }
        // The four rows run in order: opening balance dated at the first interval's start,
        // inflows, outflows negated for display, and closing balance dated at the last interval's
        // end.
        addBalanceRow(
            rpt, "rec_start_bal", columnIntervals, true, currency,
            startBalance, di, false, true, false
        )
        addBalanceRow(
            rpt, "total_income", null, true, currency, inflows,
            di, false, false, false
        )
        addBalanceRow(
            rpt, "total_expenses", null, true, currency, outflows,
            di, true, false, false
        )
        addBalanceRow(
            rpt, "rec_end_bal", columnIntervals, false, currency, endBalance,
            di, false, false, true
        )
        // A closing row of empty grand-total cells, one per column, ends the summary.
        row = rpt.addRow()
        i = 0
        val s2 = rpt.getAllColumns().size
        while (i < s2) {
            row.addCell().totalGrandtotal()
            i++
        }
    }

    /**
     * Adds a total row for all categories
     * @param skipDateColumn If true, no empty cell is added for the date column
     * @return the populated [ReportRow] for the row
     */
    protected fun addTotalRow(
        rpt: Report2, amounts: Array<TotalAmount?>, totalBase: Long,
        amountOffset: Int, currency: CurrencyType, hasTotal: Boolean, sameLine: Boolean,
        skipDateColumn: Boolean
    ): ReportRow {
        // The label names the currency kind, and the amount cells are negated to match the sign
        // used on transaction rows.
        val baseCurr = book.currencies.baseType
        val numAmtColumns: Int = amounts.size
        // The loop maps column i to amounts[i - amountOffset]. With one amount and offset 2, only
        // i=2 runs, reading amounts[0].
        val totalColumns = numAmtColumns + amountOffset
        val row = rpt.addRow()
        if (currency === baseCurr) row.addCell(
            strings.report_total + " (" + strings.base_currency + ")"
        )
        else row.addCell(
            strings.report_total + " (" + strings.account_currency + ")"
        )
        // These empty cells fill the date column and, in same-line mode, the memo column, so the
        // amount lands under the amount heading.
        if (!skipDateColumn) row.addCell()
        if (sameLine) row.addCell()
        val grandTotal = totalBase * -1
        for (i in amountOffset..<totalColumns) {
            val totalAmts = amounts[i - amountOffset]
            // Requires every entry of amounts to be non-null.
            val valueTotal = totalAmts!!.getAmount() * -1
            // When a total column exists, its last cell shows the negated totalBase instead of an
            // amounts entry.
            if (hasTotal && i == totalColumns - 1) {
                row.addCell(" " + currency.formatFancy(grandTotal, dec))
                    .colorForAmount(grandTotal)
                    .alignRight()
                continue
            }
            row.addCell(" " + currency.formatFancy(valueTotal, dec))
                .colorForAmount(valueTotal)
                .alignRight()
        }
        row.setDefaultStyle(CellStyle.Style.BOLD)
        return row
    }

    /**
     * By default the selection holds every bank account from the filter's full list; the user can
     * then change it in the selector.
     */
    private fun setupAccountSelector() {
        val filter = buildAccountFilter()
        // Clears any earlier inclusions before the bank accounts are added.
        filter.reset()
        for (acct: Account? in filter.fullList!!.fullAccountList) {
            if (acct!!.accountType == Account.AccountType.BANK) filter.include(acct)
        }
        _accountList = AccountSelectList(mdGUI)
        _accountList!!.accountFilter = filter
    }

    /**
     * Only these nine account types can appear in the selector; accounts of any other type can
     * never be selected.
     */
    private fun buildAccountFilter(): AccountFilter {
        val filter = AccountFilter("all_accounts")
        filter.addAllowedType(Account.AccountType.BANK)
        filter.addAllowedType(Account.AccountType.CREDIT_CARD)
        filter.addAllowedType(Account.AccountType.INVESTMENT)
        filter.addAllowedType(Account.AccountType.SECURITY)
        filter.addAllowedType(Account.AccountType.ASSET)
        filter.addAllowedType(Account.AccountType.LIABILITY)
        filter.addAllowedType(Account.AccountType.LOAN)
        filter.addAllowedType(Account.AccountType.EXPENSE)
        filter.addAllowedType(Account.AccountType.INCOME)
        filter.setFullList(FullAccountList(book, filter, true))
        return filter
    }

    /**
     * For source/destination accounts: populate with the transactions and totals
     */
    private fun addItemWithTxns(rpt: Report2, item: CashFlowItem, di: DisplayInfo) {
        // The header row carries only the account label, with empty cells for the date and memo
        // columns and no amount.
        val hdr = rpt.addRow()
        hdr.addCell(item.label).styleBold().colorInactive(item.inactive)
        hdr.addCell()
        if (di.sameLine) hdr.addCell()
        val c = -1 // flip signs for most reports

        for (txn: Txn in item.txns) {
            val amt: CurrencyAmount = txn.getCurrencyValue()
            val `val` = amt.getAmount() * c
            val row = rpt.addRow()
            // The description is indented under the header, and greyed when the transaction's
            // account or its parent is inactive.
            row.addCell(TXN_INDENT + GraphReportUtil.getTxnDescription(txn))
                .colorInactive(txn.getAccount()!!.getAccountOrParentIsInactive())
            if (di.sameLine) row.addCell(GraphReportUtil.getTxnMemo(txn))
            row.addCell(_dateFormat.format(txn.dateInt))
            row.addCell(item.formatValue(`val`)).colorForAmount(`val`)
            // Rows point to the parent transaction, so the report can link the row back to that
            // transaction.
            row.setDefaultReference(txn.getParentTxn())
            val memo = GraphReportUtil.getTxnMemo(txn)
            // A separate memo row is added only in the separate-line layout, and only when the
            // memo is non-blank and differs from the description shown above it.
            if (di.showMemos && !di.sameLine && !StringUtils.isBlank(memo) && memo != GraphReportUtil.getTxnDescription(
                    txn
                )
            ) {
                val row2 = rpt.addRow()
                row2.addCell(MEMO_INDENT + memo).colorSecondary()
                row2.setDefaultReference(txn.getParentTxn())
            }
        }
        val totalRow = rpt.addRow()
        // Column 0 covers the whole range, because generate uses a single interval. The subtotal
        // is in the item's value currency and negated like the rows above it.
        val amt = item.amtsLocal[0] * c
        totalRow.addCell(item.label.labelify + strings.report_total)
            .colorInactive(item.inactive).styleBold()
        totalRow.addCell()
        if (di.sameLine) totalRow.addCell()
        totalRow.addCell(item.formatValue(amt)).colorForAmount(amt).styleBold()
            .totalSubtotal()
        totalRow.setDefaultReference(item.outsideAcct)
        rpt.addSeparatorRow()
    }

    /**
     * Adds a row with the labelled amount of the first column of the given balances
     */
    protected open fun addBalanceRow(
        rpt: Report2, labelKey: String?, intervals: Array<GraphInterval?>?,
        starts: Boolean, currency: CurrencyType, balance: LongArray, di: DisplayInfo,
        shouldNegate: Boolean, isStartBalance: Boolean, isEndBalance: Boolean
    ) {
        // Only the expense row passes shouldNegate, which turns its outflow sum negative for
        // display.
        val c: Long = if (shouldNegate) -1 else 1
        val rec = rpt.addRow()
        val date: Int
        // With no intervals the date is -1, and the date > 0 test below leaves that cell empty.
        if (intervals == null) date = -1
        else if (starts) date = intervals[0]!!.startDateInt
        else date = intervals[intervals.size - 1]!!.endDateInt
        rec.addCell(mdGUI.getStr(labelKey))
        if (di.sameLine) rec.addCell()
        if (date > 0) {
            rec.addCell(_dateFormat.format(date))
        } else rec.addCell()
        // Only the first column of balance is printed.
        val amt = balance[0] * c
        rec.addCell(
            " " + currency.formatFancy(amt, dec)
        ).alignRight().colorForAmount(amt).styleBold()
    }

    override fun goneAway() {
        // The account list exists only once the config panel has been built.
        if (_accountList != null) _accountList!!.cleanUp()
    }

    protected enum class ColumnType {
        source_dest,  // for figuring out what column index things are in rows
        memo,
        date,
        amount;

        /**
         * Maps each column type to its localized column heading.
         */
        fun getTitle(strings: MDStrings): String {
            return when (this) {
                source_dest -> strings.table_column_source_dest
                memo -> strings.table_column_memo
                date -> strings.table_column_date
                amount -> strings.table_column_amount
            }
        }
    }

    /**
     * Collects the transactions into one outside account, with per-column and overall sums in both
     * the account currency and the base currency.
     */
    protected inner class CashFlowItem(
        val outsideAcct: Account, numColumns: Int, hasTotal: Boolean,
        val base: CurrencyType, val endDate: Int
    ) : Comparable<CashFlowItem> {
        /**
         * Amounts balances in the account currency (debits and credits)
         */
        val amtsLocal: LongArray

        /**
         * Amount balances in the base currency
         */
        val amtsBase: LongArray
        /**
         * Kept ordered by date, then amount, for listing in the report.
         */
        val txns: TreeSet<Txn>
        val label: String
        val inactive: Boolean
        val isSecurity: Boolean
        val valueCurrType: CurrencyType
        /**
         * totalBase converts each transaction at the report end date, while amtsBase converts at
         * its interval's end date.
         */
        var totalBase: Long = 0
        var totalLocal: Long = 0

        init {
            amtsLocal = LongArray(if (hasTotal) numColumns + 1 else numColumns)
            amtsBase = LongArray(if (hasTotal) numColumns + 1 else numColumns)
            txns = TreeSet<Txn>(TxnUtil.DATE_THEN_AMOUNT_TXN_COMPARATOR)
            isSecurity = outsideAcct.accountType == Account.AccountType.SECURITY
            // Security accounts take their value currency from the parent account; others use
            // their own currency.
            val accountDisplay: Account? = if (this.isSecurity) outsideAcct.parentAccount else outsideAcct
            this.valueCurrType = accountDisplay!!.currencyType
            var acctStr = outsideAcct.getFullAccountName()
            // A blank account name is replaced by two single quotes so the label is never empty.
            if (StringUtils.isBlank(acctStr)) acctStr = "''"
            // The suffix marks negated-balance accounts as income and all others as expenses.
            label = acctStr + (if (outsideAcct.balanceIsNegated())
                " (" + strings.graph_income + ")"
            else " (" + strings.graph_expenses + ")")
            inactive = outsideAcct.getAccountOrParentIsInactive()
        }

        /**
         * A -100 transaction in column 0 adds -100 to amtsLocal[0] and to totalLocal, plus its
         * base-converted value to amtsBase[0] and totalBase. In generate both conversion dates are
         * the report end date, so the two base sums agree.
         */
        fun addTxn(txn: Txn, column: Int, intervalEndDate: Int) {
            this.txns.add(txn)
            val amt: CurrencyAmount = txn.getCurrencyValue()
            val value = amt.getAmount()
            amtsLocal[column] += value
            totalLocal += value
            amtsBase[column] += CashFlowReport.Companion.txnValueCurr(
                txn, intervalEndDate,
                book.currencies.baseType, true, false
            ).getAmount()
            totalBase += CashFlowReport.Companion.txnValueCurr(
                txn, this.endDate,
                book.currencies.baseType, true, false
            ).getAmount()
        }

        /**
         * Formats with the item's value currency and the report's decimal character.
         */
        fun formatValue(value: Long): String {
            return this.valueCurrType.formatFancy(value, dec)
        }

        /**
         * Orders items by the enum order of account type, then by full account name; two items
         * compare equal only when both match.
         */
        override fun compareTo(other: CashFlowItem): Int {
            // sort by category type
            var tmp = 0
            val cat1 = this.outsideAcct
            val cat2 = other.outsideAcct
            tmp = cat1.accountType.compareTo(cat2.accountType)
            if (tmp != 0) return tmp
            // then name
            tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName())
            return tmp
        }
    }

    /**
     * Layout shared by the row builders: amountOffset is the index of the first amount column, and
     * hasTotal adds one extra total column.
     */
    protected class DisplayInfo(
        val dec: Char,
        val dateFormat: CustomDateFormat?,
        val numAmtCols: Int,
        val amountOffset: Int,
        val hasTotal: Boolean,
        val showDetail: Boolean,
        val showMemos: Boolean,
        val sameLine: Boolean
    )

    companion object {
        /**
         * Memo rows are indented further than transaction rows, so they read as part of the line
         * above.
         */
        private const val MEMO_INDENT = "      "
        private const val TXN_INDENT = "    "
    }
}
