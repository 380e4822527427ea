/*
 * Builds a report that totals transaction amounts per keyword tag, with one column per date
 * interval and an optional total column. getConfigPanel creates the date range control, a
 * source-account combo, a grouping interval chooser and an account list. setParameters restores
 * their state from a SyncRecord. generate reads those controls, walks every transaction while
 * holding the transaction set's lock, and adds each matching amount, converted to the base
 * currency, into a per-tag array of column sums. It then emits one row per tag in sorted order and
 * stores the settings with the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.TxnIterator
import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.gui.select.IAccountSelector
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.awt.Component
import java.util.ArrayList
import java.util.Collections

import javax.swing.JLabel
import javax.swing.JPanel

class TagTotalReport : ReportGenerator() {
    /**
     * The three controls stay null until getConfigPanel builds them; generate dereferences them
     * with !!, so the panel must exist before a report is generated.
     */
    private var _sourceAcctSelector: AccountSelectCombo? = null
    private var intervalChoice: IntervalChooser? = null
    private var _accountList: AccountSelectList? = null

    override fun getName(): String {
        return mdGUI.strings().report_txn_tag
    }

    /**
     * The panel is rebuilt only when a reset is asked for or none exists yet; otherwise the cached
     * panel and its selectors are returned unchanged.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (reset || this.configPanel == null) {
            this.setupConfigPanel(reset)
            val mdGUI = this.mdGUI as MDResourceProvider
            // Index 0 (NONE) is the default selection passed to the chooser below.
            val intervals = arrayOf<TimeInterval>(
                TimeInterval.NONE,
                TimeInterval.WEEK,
                TimeInterval.MONTH,
                TimeInterval.QUARTER,
                TimeInterval.FISCAL_QUARTER,
                TimeInterval.YEAR,
                TimeInterval.FISCAL_YEAR
            )
            this.intervalChoice = IntervalChooser(mdGUI, true, intervals, 0)
            this.setupSourceAccountSelector()
            this.setupAccountSelector()
            // Row counter for the grid: addToPanel returns how many rows the date controls used,
            // so the following rows start beneath them.
            var y = 0
            y += this.dateRanger.addToPanel(this.configPanel, 1, y, true)
            this.configPanel.add(
                JLabel(
                    UiUtil.getLabelText(this.mdGUI as MDResourceProvider, "accounts")
                ),
                GridC.getc(1, y).label()
            )
            this.configPanel.add(
                _sourceAcctSelector!!.view as Component,
                GridC.getc(2, y++).field()
            )
            this.configPanel.add(
                JLabel(
                    UiUtil.getLabelText(this.mdGUI as MDResourceProvider, "graph_groupby")
                ),
                GridC.getc(1, y).label()
            )
            this.configPanel.add(
                this.intervalChoice,
                GridC.getc(2, y++).field()
            )
            // The list gets no label and takes the remaining space through weight 1.0 in both
            // directions.
            this._accountList!!.layoutComponentUI()
            this.configPanel.add(
                _accountList!!.view as Component,
                GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth()
            )
            return this.configPanel
        } else {
            return this.configPanel
        }
    }

    /**
     * The panel is built first so that the selectors exist before saved values are applied to
     * them; loadedSettings!! throws if no settings come back.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = this.checkForResetSignal(settings)
        this.getConfigPanel(reset)
        val loadedSettings = this.checkForDefaultSettings(settings, reset)
        this.dateRanger.loadFromParameters(loadedSettings!!)
        if (loadedSettings.containsKey("source_accts")) {
            GraphReportUtil.selectIndices(
                book, loadedSettings.getStr("source_accts", ""),
                _sourceAcctSelector, true
            )
        }
        // When the all-accounts flag is set, the source filter is rebuilt in full, replacing any
        // selection applied from source_accts just above.
        if (loadedSettings.getBoolean("all_accounts", false)) {
            this.setupSourceAccountSelector()
        }
        if (loadedSettings.containsKey("group_by")) {
            this.intervalChoice!!.selectFromParams(loadedSettings.getStr("group_by", ""))
        }
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(
                book, loadedSettings.getStr("accounts", ""), _accountList
            )
        }
    }

    override fun generate(): Any? {
        val config = SyncRecord()
        this.loadSettingsFromPreferences()
        val currencyTable = book.currencies
        // config collects every setting used for this run so it can be stored with the report at
        // the end.
        config.put("group_by", intervalChoice!!.selectedInterval.configKey)
        val accountFilter = _sourceAcctSelector!!.accountFilter
        val srcAcctFilter: AcctFilter
        // Either the all-accounts flag or an encoded account list is saved, never both, and the
        // matching AcctFilter is chosen for the transaction loop.
        if (accountFilter.isAllAccounts) {
            config.put("all_accounts", true)
            srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER
        } else {
            config.put(
                "source_accts",
                GraphReportUtil.encodeAcctList(accountFilter)
            )
            srcAcctFilter = accountFilter.acctSearch
        }
        val dateRange = this.dateRanger.dateRange
        this.dateRanger.storeToParameters(config)
        val dateRanges = TimeIntervalUtil.getDateIntervalList(
            _dateFormat,
            dateRange,
            intervalChoice!!.selectedInterval
        )
        // Column layout example: three date intervals give numDataCol 3, a total column, and
        // numColumns 4, so sum indices 0 to 2 are the intervals and 3 is the total. A single
        // interval gives one data column and no total column.
        val rpt = Report2()
        rpt.title = getName()
        rpt.subTitle = dateRange.format(_dateFormat)
        val numDataCol = dateRanges.size
        val hasTotalColumn = numDataCol > 1
        val numColumns = if (hasTotalColumn) numDataCol + 1 else numDataCol
        rpt.addColumn("tag").title(strings.tag).defaultAlignment(CellStyle.Alignment.LEFT)
        for (c in 1..numDataCol) {
            rpt.addColumn().title(dateRanges.get(c - 1).toTitleString(_locale))
                .defaultAlignment(CellStyle.Alignment.RIGHT)
        }
        if (hasTotalColumn) {
            rpt.addColumn("total").title(strings.total).defaultAlignment(CellStyle.Alignment.RIGHT)
        }
        // Pinning is skipped in data-export mode and when there is no total column to pin.
        if (!isDataExportMode && hasTotalColumn) {
            rpt.leftPinnedColumnID = "tag"
            rpt.rightPinnedColumnID = "total"
        }

        val acctFilter = _accountList!!.accountFilter
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList as IAccountSelector))
        val baseCurrency = currencyTable.baseType
        val tagAmtTable = hashMapOf<String, TagData>()
        // The lock on the transaction set is held for the whole scan, so other code that
        // synchronizes on the same set cannot interleave with it.
        synchronized(book.transactionSet) {
            val txns = TxnIterator(book.transactionSet)
            while (txns.hasNext()) {
                val txn = txns.next()
                // negative when the transaction date lies outside every interval
                val colIx = TimeIntervalUtil.getColumnIndex(dateRanges, txn.dateInt)
                if (colIx >= 0) {
                    val txnAcct = txn.account
                    // The source filter is tested on the account of the first other side, while
                    // the account list filter is tested on the transaction's own account. The !!
                    // throws if there is no other side.
                    val origAcct = txn.getOtherTxn(0)!!.account
                    if (srcAcctFilter.matches(origAcct) && acctFilter.filter(txnAcct)) {
                        val curr = txnAcct.currencyType
                        var amount = 0L
                        // The split-adjusted value is negated, so a value of 500 becomes -500
                        // before it is converted to the base currency at the transaction date.
                        amount = amount - curr.adjustValueForSplitsInt(txn.dateInt, txn.value)
                        amount = CurrencyUtil.convertValue(amount, curr, baseCurrency, txn.dateInt)
                        // Each tag on the transaction receives the full amount. A transaction with
                        // two tags therefore counts in both rows, and an untagged one adds to no
                        // row.
                        val tgs = txn.keywords
                        val tagIter: Iterator<*> = tgs.iterator()
                        while (tagIter.hasNext()) {
                            val tag = tagIter.next() as String
                            // On first sight of a tag a zeroed array of numColumns sums is
                            // created.
                            val data = tagAmtTable.computeIfAbsent(
                                tag
                            ) { tag: String? -> TagData(numColumns) }
                            data!!.amounts[colIx] += amount
                            if (hasTotalColumn) {
                                // The total is kept in the last slot, numColumns - 1, alongside
                                // the interval slot.
                                data.amounts[numColumns - 1] += amount
                            }
                        }
                    }
                }
            }
        }
        val sortedLineItems: MutableList<String> = ArrayList(tagAmtTable.keys)
        // Tags use natural String order, which is case-sensitive, so uppercase tags come before
        // lowercase ones.
        Collections.sort(sortedLineItems)
        val itemIter: Iterator<*> = sortedLineItems.iterator()
        while (itemIter.hasNext()) {
            val tag = itemIter.next() as String
            val data = tagAmtTable.get(tag)!!
            this.addTagTotalRow(rpt, tag, baseCurrency, data, numColumns, hasTotalColumn)
        }
        this.storeReportSettings(config, rpt)
        // The settings are stored even when no tag produced a row; in that case null is returned
        // instead of the report.
        return if (rpt.rowCount > 0) rpt else null
    }

    /**
     * Only the account list is cleaned up here.
     */
    override fun goneAway() {
        if (_accountList != null) {
            _accountList!!.cleanUp()
        }
    }

    /**
     * Writes a bold tag label, then one cell per entry of the sums array, in order, each coloured
     * by the sign of its amount. When a total column exists, the last cell, which is the total, is
     * also made bold.
     */
    private fun addTagTotalRow(
        rpt: Report2,
        lineItem: String,
        curr: CurrencyType,
        data: TagData,
        numColumns: Int,
        hasTotalColumns: Boolean
    ) {
        val row = rpt.addRow()
        row.addCell(lineItem).styleBold()
        val columns = 1..numColumns
        var c: ReportCell? = null
        for (index in columns) {
            val amt = data.amounts[index - 1]
            c = row.addCell(this.getAmountDisplay(curr, amt)).colorForAmount(amt)
        }
        if (hasTotalColumns) {
            c?.styleBold()
        }
    }

    /**
     * Joins prefix, formatted amount and suffix with spaces and trims the ends, so an empty prefix
     * or suffix leaves no stray leading or trailing space.
     */
    private fun getAmountDisplay(curr: CurrencyType, amt: Long): String {
        return (curr.prefix + " " + curr.formatSemiFancy(
            amt,
            dec
        ) + " " + curr.suffix).trim { it <= ' ' }
    }

    /**
     * Same layout as addTagTotalRow, but every amount cell shows zero and no sign colouring is
     * applied.
     */
    private fun addNoDataRow(
        rpt: Report2,
        lineItem: String,
        curr: CurrencyType,
        numColumns: Int,
        hasTotalColumns: Boolean
    ) {
        val row = rpt.addRow()
        row.addCell(lineItem).styleBold()
        val columns = 1..numColumns
        var c: ReportCell? = null
        for (index in columns) {
            c = row.addCell(this.getAmountDisplay(curr, 0L))
        }
        if (hasTotalColumns) {
            c?.styleBold()
        }
    }

    /**
     * An existing combo is reused and only its filter is replaced, so any view already placed in
     * the panel stays attached.
     */
    private fun setupSourceAccountSelector() {
        val filter = this.buildSourceAccountFilter(null)
        if (this._sourceAcctSelector == null) {
            _sourceAcctSelector = AccountSelectCombo(this.mdGUI)
        }
        _sourceAcctSelector!!.setAccountFilter(filter)
    }

    /**
     * Unlike the source selector, this always creates a new list, which replaces the previous one.
     */
    private fun setupAccountSelector() {
        val filter = this.buildAccountFilter(null)
        val it = AccountSelectList(this.mdGUI)
        it.accountFilter = filter
        it.mode = AccountSelectListMode.MODE_TYPE
        _accountList = it
    }

    /**
     * Allows six balance-sheet style types. If an existing filter is passed, accounts whose type
     * it allows but which it rejects are excluded from the new filter. This class only passes
     * null, so the full type-based filter is returned.
     */
    private fun buildSourceAccountFilter(existingFilter: AccountFilter?): AccountFilter {
        val newFilter = AccountFilter("all_accounts")
        newFilter.addAllowedType(Account.AccountType.ASSET)
        newFilter.addAllowedType(Account.AccountType.BANK)
        newFilter.addAllowedType(Account.AccountType.CREDIT_CARD)
        newFilter.addAllowedType(Account.AccountType.INVESTMENT)
        newFilter.addAllowedType(Account.AccountType.LIABILITY)
        newFilter.addAllowedType(Account.AccountType.LOAN)
        val fullAcctList = FullAccountList(book, newFilter, true)
        newFilter.setFullList(fullAcctList)
        if (existingFilter != null) {
            val allowedTypes = existingFilter.allowedTypes
            val includedAccounts = newFilter.buildIncludedAccountList(book)
            val acctIter: Iterator<*> = includedAccounts.iterator()
            while (acctIter.hasNext()) {
                val acct = acctIter.next() as Account
                if (allowedTypes.contains(acct.getAccountType()) && !existingFilter.filter(acct)) {
                    newFilter.exclude(acct)
                }
            }
        }
        return newFilter
    }

    /**
     * Same pattern as buildSourceAccountFilter, but nine types are allowed, adding SECURITY,
     * EXPENSE and INCOME, so category accounts can be chosen here.
     */
    private fun buildAccountFilter(existingFilter: AccountFilter?): AccountFilter {
        val newFilter = AccountFilter("all_accounts")
        newFilter.addAllowedType(Account.AccountType.BANK)
        newFilter.addAllowedType(Account.AccountType.CREDIT_CARD)
        newFilter.addAllowedType(Account.AccountType.INVESTMENT)
        newFilter.addAllowedType(Account.AccountType.SECURITY)
        newFilter.addAllowedType(Account.AccountType.ASSET)
        newFilter.addAllowedType(Account.AccountType.LIABILITY)
        newFilter.addAllowedType(Account.AccountType.LOAN)
        newFilter.addAllowedType(Account.AccountType.EXPENSE)
        newFilter.addAllowedType(Account.AccountType.INCOME)
        val fullAcctList = FullAccountList(book, newFilter, true)
        newFilter.setFullList(fullAcctList)
        if (existingFilter != null) {
            val allowedTypes = existingFilter.allowedTypes
            val includedAccounts = newFilter.buildIncludedAccountList(book)
            val acctIter: Iterator<*> = includedAccounts.iterator()
            while (acctIter.hasNext()) {
                val acct = acctIter.next() as Account
                if (allowedTypes.contains(acct.getAccountType()) && !existingFilter.filter(acct)) {
                    newFilter.exclude(acct)
                }
            }
        }
        return newFilter
    }


    /**
     * Holds one tag's running sums, indexed by report column, with the total in the last slot when
     * a total column exists.
     */
    private inner class TagData(numColumns: Int) {
        val amounts: LongArray

        init {
            this.amounts = LongArray(numColumns)
        }
    }
}
