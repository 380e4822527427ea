/*
 * Builds a reconciliation report for one bank or credit-card account. A config panel collects the
 * account, a target ending balance, whether subaccounts are included, an as-of date, whether
 * reconciling transactions are listed, and two-line mode. setParameters restores those controls
 * from a saved SyncRecord. generate reads the controls back, loads payment and deposit register
 * models, sorts their transactions into cleared and uncleared sets, and writes sections,
 * subtotals, a total and balance rows into a Report2. getConfigPanel must run first, because it
 * creates every control that the other methods dereference with !!.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.pelnovia.model.TxnSortOrder
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.AccountRegTxnListModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JCurrencyField
import com.pelnovia.awt.JDateField
import com.pelnovia.util.UiUtil

import java.util.Locale

import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

class ReconciliationReport : ReportGenerator() {
    /**
     * Every control field stays null until getConfigPanel builds the panel, and is dereferenced
     * with !! everywhere else.
     */
    private var accountSelector: AccountSelector? = null
    private var beginBalanceField: JCurrencyField? = null
    private var endBalanceField: JCurrencyField? = null
    private var asOfDateField: JDateField? = null
    private var includeReconciling: JCheckBox? = null
    private var recurseCheckbox: JCheckBox? = null
    private var twoLineBox: JCheckBox? = null
    /**
     * Both labels are filled in generate before any rows are built; addTransaction wraps a split
     * count with them, giving label1 + 3 + label2 for a three-split parent.
     */
    private var _splitLabel1: String? = null
    private var _splitLabel2: String? = null
    override fun getName(): String {
        return mdGUI.getStr("report_reconciliation")
    }

    /**
     * Returns the cached panel unless reset is true or none exists yet; otherwise setupConfigPanel
     * starts a fresh panel and every control is recreated.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (!reset && configPanel != null) {
            return configPanel
        }
        setupConfigPanel(reset)
        val prefs = mdGUI.main.preferences
        // This is the alternate decimal separator handed to the currency fields: '.' when dec is
        // ',', and ',' for any other dec.
        val otherDec = if (dec == ',') '.' else ','
        // The selector offers only BANK and CREDIT_CARD accounts, listed by full name; a null
        // account never matches.
        val search = object : AcctFilter() {
            override fun matches(acct: Account?): Boolean {
                if (acct == null) return false
                return acct.accountType == Account.AccountType.BANK ||
                        acct.accountType == Account.AccountType.CREDIT_CARD
            }

            override fun format(acct: Account): String {
                return acct.fullAccountName
            }
        }
        accountSelector = AccountSelector(mdGUI, book, search, book.rootAccount)
        // With null selection disallowed and the first account preselected, a selection normally
        // exists; if none does, the root account supplies the starting currency.
        accountSelector!!.setNullSelectionAllowed(false)
        accountSelector!!.selectFirstAccount()
        var headerAcct = accountSelector!!.selectedAccount
        if (headerAcct == null) {
            headerAcct = book.rootAccount
        }
        var acctCurrency: CurrencyType = headerAcct.currencyType
        endBalanceField = JCurrencyField(acctCurrency, ctable, dec, otherDec)
        endBalanceField!!.setValue(0L)
        endBalanceField!!.setAllowQuickDecimal(true)
        endBalanceField!!.updatePreferences(prefs)
        beginBalanceField = JCurrencyField(acctCurrency, ctable, dec, otherDec)
        // The beginning balance is display-only; onAccountChanged and recursiveSelected fill it
        // from the account's cleared balance.
        beginBalanceField!!.setEditable(false)
        asOfDateField = JDateField(prefs.getShortDateFormatter())
        // The subaccount checkbox starts from the gui.recursive_reconcile preference, false when
        // unset.
        val recurse = prefs.getBoolSetting("gui.recursive_reconcile", false)
        recurseCheckbox = JCheckBox(mdGUI.getStr("inc_subaccts"), recurse)
        recurseCheckbox!!.addActionListener { recursiveSelected() }
        includeReconciling = JCheckBox(mdGUI.getStr("include_reconciling"))
        twoLineBox = JCheckBox(mdGUI.getStr("two_line_mode"))

        // lay out the dialog
        var y = 1
        configPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(1, y).label())
        configPanel.add(accountSelector!!, GridC.getc(2, y++).field())
        configPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "rec_begin_balance")), GridC.getc(1, y).label())
        configPanel.add(beginBalanceField!!, GridC.getc(2, y++).field())
        configPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "rec_end_balance")), GridC.getc(1, y).label())
        configPanel.add(endBalanceField!!, GridC.getc(2, y++).field())
        configPanel.add(recurseCheckbox!!, GridC.getc(2, y++).field())
        configPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")), GridC.getc(1, y).label())
        configPanel.add(asOfDateField!!, GridC.getc(2, y++).field())
        val iconPrompt = JLabel(
            mdGUI.images.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_reconciling.png"),
            JLabel.RIGHT
        )
        configPanel.add(iconPrompt, GridC.getc(1, y).label())
        configPanel.add(includeReconciling!!, GridC.getc(2, y++).field())
        configPanel.add(twoLineBox!!, GridC.getc(2, y++).field())
        configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1f))
        // The first sync passes false so the checkbox keeps the preference value just set; the
        // item listener is added afterwards, and later selection changes go through it with
        // checkbox updating on.
        onAccountChanged(headerAcct, false)
        // This relies on the selector never reporting a null selection, which
        // setNullSelectionAllowed(false) above is meant to ensure.
        accountSelector!!.addItemListener { onAccountChanged(accountSelector!!.selectedAccount!!, true) }
        return configPanel
    }

    /**
     * Runs when the subaccount checkbox is toggled. Checked shows the recursive cleared balance,
     * which includes subaccounts; unchecked shows the account's own cleared balance.
     */
    private fun recursiveSelected() {
        val account = accountSelector!!.selectedAccount
        if (recurseCheckbox!!.isSelected) {
            beginBalanceField!!.setValue(account!!.recursiveClearedBalance)
        } else {
            beginBalanceField!!.setValue(account!!.clearedBalance)
        }
    }

    /**
     * Brings every control in line with a newly selected account. When updateRecursionCheckbox is
     * true, the checkbox is enabled, with the preference value, only for accounts that have
     * subaccounts; otherwise it is cleared and disabled. Both currency fields switch to the
     * account's currency, but the end balance keeps its entered number. The beginning balance and
     * the as-of date are then recomputed for the account.
     */
    private fun onAccountChanged(account: Account, updateRecursionCheckbox: Boolean) {
        val currency: CurrencyType = account.currencyType
        if (updateRecursionCheckbox) {
            if (account.subAccountCount > 0) {
                val recurse = mdGUI.preferences.getBoolSetting("gui.recursive_reconcile", false)
                recurseCheckbox!!.setSelected(recurse)
                recurseCheckbox!!.setEnabled(true)
            } else {
                recurseCheckbox!!.setSelected(false)
                recurseCheckbox!!.setEnabled(false)
            }
        }
        beginBalanceField!!.setCurrencyType(currency)
        beginBalanceField!!.setValue(
            if (recurseCheckbox!!.isSelected) account.recursiveClearedBalance else account.clearedBalance
        )
        endBalanceField!!.setCurrencyType(currency)
        asOfDateField!!.setDate(getAsOfDateForAccount(account))
    }

    /**
     * checkForResetSignal decides whether the panel is rebuilt. checkForDefaultSettings then
     * supplies the saved key/value state applied below. Any key that is absent falls back to a
     * default.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val state = checkForDefaultSettings(settings, reset)

        // select the default account first
        accountSelector!!.selectDefaultAccount()
        if (state.containsKey("accounts")) {
            val acctIDStr = state.getStr("accounts", "")
            if (!StringUtils.isBlank(acctIDStr)) {
                try {
                    // A non-numeric ID throws NumberFormatException, which is swallowed. An
                    // existing account is applied only if the selector lists it, which means a
                    // bank or credit-card account.
                    val acct = book.getAccountByNum(acctIDStr!!.toInt())
                    if (acct != null && accountSelector!!.containsAccount(acct)) {
                        accountSelector!!.selectedAccount = acct
                    }
                } catch (e: NumberFormatException) {
                }
            }
        }
        // Without a saved balance, the end balance field keeps whatever value it already holds.
        if (state.containsKey("balance")) {
            val tgtBal = state.getLong("balance", 0L)
            endBalanceField!!.setValue(tgtBal!!)
        }
        // Unlike the panel setup, the default here is false and ignores the
        // gui.recursive_reconcile preference.
        recurseCheckbox!!.setSelected(state.getBoolean("include_subaccounts", false)!!)
        // A missing key or the literal "today" gives today's stripped date. Any other value is
        // parsed by MDURLUtil.getDate, with the field's current date as the fallback.
        if (state.containsKey("as_of")) {
            val dateStr = state.getStr("as_of", "today")
            if ("today" == dateStr) {
                asOfDateField!!.dateInt = DateUtil.getStrippedDateInt()
            } else {
                asOfDateField!!.dateInt = MDURLUtil.getDate(state, "as_of", asOfDateField!!.dateInt)
            }
        } else {
            asOfDateField!!.dateInt = DateUtil.getStrippedDateInt()
        }
        // Reconciling transactions are listed only if the lowercased flag string contains "r". For
        // example, "r" gives true and "u" gives false, while a blank value or a missing key gives
        // true.
        if (state.containsKey("cleared")) {
            val clearedSetting = state.getStr("cleared", "")!!
                .lowercase(Locale.getDefault())
            var includeReconcilingSetting = true
            if (!StringUtils.isBlank(clearedSetting)) {
                val flags = clearedSetting.lowercase(Locale.getDefault())
                includeReconcilingSetting = flags.contains("r")
            }
            includeReconciling!!.setSelected(includeReconcilingSetting)
        } else {
            includeReconciling!!.setSelected(true)
        }
        // Two-line mode falls back to the gui.two_line_transactions preference when the record has
        // no twolines entry.
        val defaultTwoLine =
            mdGUI.preferences.getBoolSetting("gui.two_line_transactions", false)
        twoLineBox!!.setSelected(state.getBoolean("twolines", defaultTwoLine)!!)

        // update the beginning balance
        val selectedAcct = accountSelector!!.selectedAccount
        onAccountChanged(selectedAcct!!, false)
    }

    /**
     * Each control value is also written into state, which storeReportSettings attaches to the
     * report so setParameters can restore it later. Returns null, with no report, when the account
     * has neither payments nor deposits.
     */
    override fun generate(): Any? {
        val state = SyncRecord()
        loadSettingsFromPreferences()
        val twoLines = twoLineBox!!.isSelected
        state.put("twolines", twoLines)
        val showFullPath = mdGUI.preferences.getBoolSetting("show_full_account_path", false)
        val searchInSubAccounts = recurseCheckbox!!.isSelected
        state.put("include_subaccounts", searchInSubAccounts)
        val includeClearedTransactions = includeReconciling!!.isSelected
        // The flag string built by SearchReport is stored under "cleared"; setParameters later
        // looks for "r" in it.
        val clearedVal =
            SearchReport.getClearedValue(false, includeClearedTransactions, true)
        state.put("cleared", clearedVal)
        var searchAccount = accountSelector!!.selectedAccount
        // With no selection, the root account's number is saved instead.
        state.put(
            "accounts",
            if (searchAccount == null) book.rootAccount.accountNum.toString() else searchAccount.accountNum.toString()
        )
        val targetBalance = endBalanceField!!.value
        state.put("balance", targetBalance)
        val rpt = createReport(twoLines, searchAccount)
        // Amounts are displayed in the selected account's currency, or in the book's base currency
        // when no account is selected.
        val displayAcctCurrency =
            if (searchAccount != null) searchAccount.currencyType else book.currencies.baseType

        // get the transaction list - put it in one of the two buckets: cleared or uncleared, then iterate later
        val paymentTxns = AccountRegTxnListModel(
            searchAccount,
            false,
            false,
            true,
            searchInSubAccounts,
            TxnSortOrder.DATE_THEN_AMOUNT,
            true
        )
        val depositTxns = AccountRegTxnListModel(
            searchAccount,
            false,
            true,
            false,
            searchInSubAccounts,
            TxnSortOrder.DATE_THEN_AMOUNT,
            true
        )
        _splitLabel1 = mdGUI.strings().split_label1
        _splitLabel2 = mdGUI.strings().split_label2
        if (paymentTxns.size == 0 && depositTxns.size == 0) {
            return null
        }

        // sort the transactions into cleared / uncleared buckets
        val uncleared = TxnSet()
        val cleared = TxnSet()
        // earliestDate starts at Int.MAX_VALUE so the first transaction always replaces it; it
        // later dates the starting-balance row.
        var earliestDate = Int.MAX_VALUE
        for (ii in 0 until paymentTxns.size) {
            val txn = paymentTxns.getTxnAt(ii)
            // Only UNRECONCILED goes to the uncleared set; any other status counts as cleared for
            // this report.
            if (txn.clearedStatus == AbstractTxn.ClearedStatus.UNRECONCILED) {
                uncleared.addTxn(txn!!)
            } else {
                cleared.addTxn(txn!!)
            }
            earliestDate = Math.min(earliestDate, txn.dateInt)
        }
        for (ii in 0 until depositTxns.size) {
            val txn = depositTxns.getTxnAt(ii)
            if (txn.clearedStatus == AbstractTxn.ClearedStatus.UNRECONCILED) {
                uncleared.addTxn(txn!!)
            } else {
                cleared.addTxn(txn!!)
            }
            earliestDate = Math.min(earliestDate, txn.dateInt)
        }

        // force the register to update its values
        paymentTxns.recalcBalances()
        depositTxns.recalcBalances()
        val startBal: Long
        // The start balance is the cleared balance, recursive when subaccounts are included,
        // matching the panel's beginning balance.
        startBal = if (searchInSubAccounts) {
            searchAccount!!.recursiveClearedBalance
        } else {
            searchAccount!!.clearedBalance
        }
        // The difference is target minus reconciling balance. For example, a target of 150000 and
        // a reconciling balance of 148500 give 1500, which addDifferenceRow shows in the deposit
        // column.
        val reconciledBal =
            if (searchInSubAccounts) searchAccount!!.recursiveReconcilingBalance else searchAccount!!.reconcilingBalance
        val difference = targetBalance - reconciledBal
        // Section totals are gaps between each model's three balances: uncleared = balance −
        // reconcilingBalance, and cleared = reconcilingBalance − clearedBalance. For example, a
        // payment balance of −5000 and a reconciling balance of −3000 give an uncleared total of
        // −2000.
        val paymentUnclearedTotal = paymentTxns.balance - paymentTxns.reconcilingBalance
        val withdrawUnclearedTotal = depositTxns.balance - depositTxns.reconcilingBalance
        val paymentClearedTotal = paymentTxns.reconcilingBalance - paymentTxns.clearedBalance
        val withdrawClearedTotal = depositTxns.reconcilingBalance - depositTxns.clearedBalance
        val unclearedSize = uncleared.size
        val clearedSize = cleared.size
        // The cleared section, and the combined total row further down, appear only when
        // reconciling transactions are requested and at least one exists. Payment totals are
        // negated so they display as positive amounts.
        if (includeClearedTransactions && clearedSize > 0) {
            addHeaderRow(rpt, strings.cleared)
            addTransactionsFromSet(
                rpt,
                searchAccount,
                searchInSubAccounts,
                cleared,
                twoLines,
                showFullPath,
                displayAcctCurrency
            )
            addSubtotalRow(
                rpt,
                displayAcctCurrency,
                strings.cleared,
                -paymentClearedTotal,
                withdrawClearedTotal
            )
            rpt.addSeparatorRow()
        }
        if (unclearedSize > 0) {
            addHeaderRow(rpt, strings.uncleared)
            addTransactionsFromSet(
                rpt,
                searchAccount,
                searchInSubAccounts,
                uncleared,
                twoLines,
                showFullPath,
                displayAcctCurrency
            )
            addSubtotalRow(
                rpt,
                displayAcctCurrency,
                strings.uncleared,
                -paymentUnclearedTotal,
                withdrawUnclearedTotal
            )
            rpt.addSeparatorRow()
        }
        if (includeClearedTransactions && clearedSize > 0) {
            addTotalRow(
                rpt,
                -(paymentClearedTotal + paymentUnclearedTotal),
                withdrawClearedTotal + withdrawUnclearedTotal,
                displayAcctCurrency
            )
        }
        // The starting-balance row is dated DateUtil.incrementDate(earliestDate, 0, 0, -1),
        // relative to the earliest listed transaction.
        addBalanceRow(
            rpt,
            strings.rec_start_bal,
            DateUtil.incrementDate(earliestDate, 0, 0, -1),
            displayAcctCurrency,
            startBal
        )
        // The current, target and difference rows are all dated at the as-of date shown in the
        // panel.
        addBalanceRow(
            rpt,
            strings.rec_curr_bal,
            asOfDateField!!.dateInt,
            displayAcctCurrency,
            reconciledBal
        )
        addBalanceRow(
            rpt,
            strings.rec_target_bal,
            asOfDateField!!.dateInt,
            displayAcctCurrency,
            targetBalance
        )
        addDifferenceRow(rpt, asOfDateField!!.dateInt, displayAcctCurrency, difference)
        storeReportSettings(state, rpt)
        return rpt
    }

    /**
     * The title joins the report name, with a label suffix, to the account's full name, or to the
     * book name when there is no account. The eight columns are created in a fixed order, and
     * every row builder in this class adds its cells in that order. In two-line mode each title
     * gains a second line after "\n", or a blank one, so all headers span two lines.
     */
    private fun createReport(twoLines: Boolean, searchAccount: Account?): Report2 {
        val rpt = Report2()

        // title & subtitle
        val subTitle = (UiUtil.addLabelSuffix(mdGUI, getName())
                + if (searchAccount != null) searchAccount.fullAccountName else book.name)
        val asOfLabel = strings.as_of
        rpt.setTitle(subTitle)
        rpt.setSubTitle(
            getLabelify(asOfLabel)
                    + asOfDateField!!.text
        )

        // column set up
        rpt.addColumn("date")
            .title(ColumnType.date.getTitle(strings) + if (twoLines) "\n" + ColumnType.tax_date.getTitle(
                strings
            ) else "")
            .defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("check")
            .title(ColumnType.check.getTitle(strings) + if (twoLines) "\n " else "")
            .defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("description")
            .title(ColumnType.description.getTitle(strings) + if (twoLines) "\n" + ColumnType.memo.getTitle(
                strings
            ) else "")
            .defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("category")
            .title(ColumnType.category.getTitle(strings) + if (twoLines) "\n" + ColumnType.notes.getTitle(
                strings
            ) else "")
            .defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("tag")
            .title(ColumnType.tag.getTitle(strings) + if (twoLines) "\n " else "")
            .defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("cleared")
            .title(ColumnType.cleared.getTitle(strings) + if (twoLines) "\n " else "")
            .defaultAlignment(CellStyle.Alignment.CENTER)
            .maxWidth(18)
        rpt.addColumn("payment")
            .title(ColumnType.payment.getTitle(strings) + if (twoLines) "\n" + ColumnType.rate.getTitle(
                strings
            ) else "")
            .defaultAlignment(CellStyle.Alignment.RIGHT)
        rpt.addColumn("deposit")
            .title(ColumnType.deposit.getTitle(strings) + if (twoLines) "\n " else "")
            .defaultAlignment(CellStyle.Alignment.RIGHT)

        // pin the date and payment columns
        if (!isDataExportMode) {
            rpt.setLeftPinnedColumnID("date")
            rpt.setRightPinnedColumnID("payment")
        }
        return rpt
    }

    /**
     * For each transaction in the set, picks the split to show and whether to flip the view.
     * Parents that belong to the searched account show split 0 when they have a single split, or
     * the "N splits" summary (index −1) otherwise. Any other transaction is a split seen from the
     * far side; it is flipped and located in its parent by findSplitIndex. The running total is
     * threaded through each addTransaction call.
     */
    private fun addTransactionsFromSet(
        rpt: Report2,
        searchAccount: Account,
        includeTxnsInSubAccounts: Boolean,
        txnSet: TxnSet,
        twoLines: Boolean,
        showFullPath: Boolean,
        displayAcctCurrency: CurrencyType
    ) {
        var total: Long = 0

        // list the transactions
        for (ii in 0 until txnSet.size) {
            val txn = txnSet.getTxn(ii)
            val ptxn = txn.parentTxn


            // figure out which split to display - -1 for one of the special columns
            var splitIndex = -1
            if (isSelectedAccountTxn(ptxn, searchAccount, includeTxnsInSubAccounts)) {
                // if only one split in the parent and that to the selected account, display it
                if (ptxn.splitCount == 1) {
                    splitIndex = 0 // a single entry; typically this is the selected account...
                } else {
                    splitIndex = -1 // use special placeholders, like "N splits"
                }
            } else {
                // find the corresponding split
                splitIndex = findSplitIndex(ptxn, txn)
            }
            total = addTransaction(
                rpt,
                ptxn,
                !isSelectedAccountTxn(
                    ptxn,
                    searchAccount,
                    includeTxnsInSubAccounts
                ),
                _dateFormat,
                total,
                displayAcctCurrency,
                splitIndex,
                twoLines,
                showFullPath
            )
        }
    }

    /**
     * Matches on oldTxnID. It returns −1 when no split matches, which sends addTransaction down
     * its parent-level branch.
     */
    private fun findSplitIndex(parent: ParentTxn, split: AbstractTxn): Int {
        for (ii in 0 until parent.splitCount) {
            val stxn = parent.getSplit(ii)!!
            if (stxn.oldTxnID == split.oldTxnID) {
                return ii
            }
        }
        return -1
    }

    /**
     * A negative balance is shown as its absolute value in the payment column, and zero or
     * positive in the deposit column; for example, −2500 appears as 2500 under payment. The cells
     * before it pad out the date, check, description, category, tag and cleared columns.
     */
    private fun addBalanceRow(
        rpt: Report2,
        labelStr: String,
        rowDate: Int,
        cType: CurrencyType,
        balance: Long
    ) {
        val subRow = rpt.addRow()
        subRow.addCell(_dateFormat.format(rowDate))
        subRow.addCell()
        subRow.addCell(labelStr)
        subRow.addCell()
        subRow.addCell()
        subRow.addCell()
        if (balance < 0) {
            subRow.addCell(cType.formatFancy(-balance, dec))
            subRow.addCell()
        } else {
            subRow.addCell()
            subRow.addCell(cType.formatFancy(balance, dec))
        }
    }

    /**
     * Same layout as a balance row, except that a zero difference prints 0 in both amount columns.
     * The row is bold and followed by a separator.
     */
    private fun addDifferenceRow(
        rpt: Report2,
        rowDate: Int,
        displayCurrency: CurrencyType,
        difference: Long
    ) {
        val subRow = rpt.addRow()
        subRow.addCell(_dateFormat.format(rowDate))
        subRow.addCell()
        subRow.addCell(strings.rec_diff)
        subRow.addCell()
        subRow.addCell()
        subRow.addCell()
        if (difference < 0) {
            subRow.addCell(displayCurrency.formatFancy(-difference, dec))
            subRow.addCell()
        } else if (difference == 0L) {
            subRow.addCell(displayCurrency.formatFancy(0, dec))
            subRow.addCell(displayCurrency.formatFancy(0, dec))
        } else {
            subRow.addCell()
            subRow.addCell(displayCurrency.formatFancy(difference, dec))
        }
        subRow.setDefaultStyle(CellStyle.Style.BOLD)
        rpt.addSeparatorRow()
    }

    /// adds one row for the transaction (two in two-line mode) and returns the
    /// running total converted to the account currency.
    protected fun addTransaction(
        rpt: Report2,
        ptxn: ParentTxn,
        flip: Boolean,
        dateFormat: CustomDateFormat,
        total: Long,
        accountCurrency: CurrencyType,
        splitIndex: Int,
        twoLines: Boolean,
        fullPath: Boolean
    ): Long {
        // With a single split or a known split index, the category is one account. A flipped row
        // shows the parent's account in brackets, and an unflipped row shows the split's account.
        // Either is drawn in the SECONDARY color when that account or a parent of it is inactive.
        // Otherwise the category reads as the split-count label.
        var catDisplay: String? = null
        var tagDisplay: String? = null
        var catColor = CellStyle.Color.PRIMARY
        if (ptxn.splitCount == 1 || splitIndex >= 0) {
            val split = ptxn.getSplit(splitIndex)!!
            val transferAcct = split.account
            if (flip) {
                catDisplay =
                    "[" + GraphReportUtil.getAccountName(ptxn.account, fullPath) + "]"
                if (ptxn.account.accountOrParentIsInactive) {
                    catColor = CellStyle.Color.SECONDARY
                }
            } else {
                catDisplay = GraphReportUtil.getAccountName(transferAcct, fullPath)
                if (transferAcct.accountOrParentIsInactive) {
                    catColor = CellStyle.Color.SECONDARY
                }
            }
            tagDisplay = GraphReportUtil.getTagText(ptxn.getSplit(splitIndex))
        } else {
            catDisplay = _splitLabel1 + ptxn.splitCount + _splitLabel2
            tagDisplay = GraphReportUtil.getTagText(ptxn)
        }
        val splitCurrency: CurrencyType = ptxn.account.currencyType
        var txnVal: Long = 0
        var description: String? = null
        var checkNumDisplay: String? = null
        var memoDisplay: String? = null
        var clearedChar: String? = null
        var notes: String? = null
        // A specific split supplies the amount, as its parentAmount negated when flipped. Brackets
        // mark text taken from the parent or from a flipped split: a blank split description falls
        // back to the parent's in brackets, and the check number and memo always come from the
        // parent in brackets.
        if (splitIndex >= 0) {
            val split = ptxn.getSplit(splitIndex)!!
            txnVal = if (flip) -split.parentAmount else split.parentAmount
            description = if (StringUtils.isBlank(split.description)) {
                if (StringUtils.isBlank(ptxn.description)) "" else "[" + ptxn.description + "]"
            } else {
                if (flip) "[" + split.description + "]" else split.description
            }
            checkNumDisplay =
                if (StringUtils.isBlank(ptxn.checkNumber)) "" else "[" + ptxn.checkNumber + "]"
            memoDisplay = if (StringUtils.isBlank(ptxn.memo)) "" else "[" + ptxn.memo + "]"
            // A security split's notes carry InvestUtil's balance info. Otherwise the notes name
            // the parent account's currency when it differs from the display currency.
            if (split.account.accountType == Account.AccountType.SECURITY) {
                notes = InvestUtil.getSecurityBalanceInfo(
                    split.account,
                    split.value,
                    split.dateInt,
                    accountCurrency,
                    dec
                )
            } else if (accountCurrency != splitCurrency) {
                notes = splitCurrency.idString
            } else {
                notes = null
            }
            // A flipped row shows the split's own cleared status; an unflipped row shows the
            // parent's.
            clearedChar =
                (if (flip) split.clearedStatus.character else ptxn.clearedStatus.character).toString()
        } else {
            // With no chosen split, the parent's own value, description, check number and memo are
            // shown without brackets.
            txnVal = ptxn.value
            description = ptxn.description
            checkNumDisplay = ptxn.checkNumber
            memoDisplay = ptxn.memo
            if (accountCurrency != splitCurrency) {
                notes = splitCurrency.idString
            } else {
                notes = null
            }
            clearedChar = ptxn.clearedStatus.character.toString()
        }
        // The running total is kept in the display currency; values from another currency are
        // converted at the transaction's date.
        var rowTotal = total
        rowTotal += if (accountCurrency == splitCurrency) {
            txnVal
        } else {
            CurrencyUtil.convertValue(txnVal, splitCurrency, accountCurrency, ptxn.dateInt)
        }

        // add columns for the parent transaction
        var subRow = rpt.addRow()
        subRow.addCell(dateFormat.format(ptxn.dateInt))
        subRow.addCell(checkNumDisplay)
        subRow.addCell(description)
        subRow.addCell(catDisplay).color(catColor)
        subRow.addCell(tagDisplay)
        subRow.addCell(clearedChar)
        // Negative amounts appear as their absolute value under payment, and zero or positive
        // amounts under deposit; for example, −1999 shows as 1999 under payment.
        subRow.addCell(if (txnVal < 0) splitCurrency.formatFancy(-txnVal, dec) else "")
        subRow.addCell(if (txnVal >= 0) splitCurrency.formatFancy(txnVal, dec) else "")
        // The main row's reference carries the amount and is marked included. The second line's
        // reference, set below, carries 0 and is not included.
        subRow.setDefaultReference(ReportRowItem(ptxn, txnVal, splitCurrency, splitIndex, true))

        // compute some extra info for the second line
        var rateStr: String? = null
        // A rate is computed only when a single split is identified, matching the category branch
        // above.
        if (ptxn.splitCount == 1 || splitIndex >= 0) {
            rateStr = GraphReportUtil.formatRate(ptxn.getSplit(splitIndex), ptxn.account.currencyType, dec)
        }
        // The second line follows the two-line headers: tax date under date, memo under
        // description, notes under category, and rate under payment.
        if (twoLines) {
            subRow = rpt.addRow()
            subRow.addCell(dateFormat.format(ptxn.taxDateInt))
            subRow.addCell()
            subRow.addCell(memoDisplay)
            subRow.addCell(notes)
            subRow.addCell()
            subRow.addCell()
            subRow.addCell(rateStr)
            subRow.addCell()
            subRow.setDefaultReference(ReportRowItem(ptxn, 0L, accountCurrency, -1, false))
        }
        return rowTotal
    }

    /**
     * Amounts arrive already signed for display, with payments negated by generate, and
     * colorForAmount colors each one by its sign. The first two cells are excluded from totaling,
     * and the row is marked SUBTOTAL.
     */
    private fun addSubtotalRow(
        rpt: Report2,
        displayCurrency: CurrencyType,
        labelStr: String,
        paymentTotal: Long,
        depositTotal: Long
    ) {
        val subRow = rpt.addRow()
        subRow.addCell().totalNone()
        subRow.addCell().totalNone()
        subRow.addCell(labelStr).alignRight()
        subRow.addCell()
        subRow.addCell()
        subRow.addCell()
        subRow.addCell(displayCurrency.formatFancy(paymentTotal, dec))
            .colorForAmount(paymentTotal)
        subRow.addCell(displayCurrency.formatFancy(depositTotal, dec))
            .colorForAmount(depositTotal)
        subRow.setDefaultTotal(CellStyle.Total.SUBTOTAL)
    }

    /**
     * Combines both sections as a GRAND total row followed by a separator. generate calls it only
     * when the cleared section was shown.
     */
    protected fun addTotalRow(
        rpt: Report2,
        payments: Long,
        deposits: Long,
        displayCurrency: CurrencyType
    ) {
        val subRow = rpt.addRow()
        subRow.addCell(strings.total)
        subRow.addCell()
        subRow.addCell(strings.cleared + " + " + strings.uncleared)
        subRow.addCell()
        subRow.addCell()
        subRow.addCell()
        subRow.addCell(displayCurrency.formatFancy(payments, dec))
            .colorForAmount(payments)
        subRow.addCell(displayCurrency.formatFancy(deposits, dec))
            .colorForAmount(deposits)
        subRow.setDefaultTotal(CellStyle.Total.GRAND)
        rpt.addSeparatorRow()
    }

    /**
     * Adds a single bold cell naming the section; the remaining columns are left without cells.
     */
    private fun addHeaderRow(rpt: Report2, labelStr: String) {
        val subRow = rpt.addRow()
        subRow.addCell(labelStr)
            .styleBold()
    }

    /**
     * Holds the reference object attached to each report row: the transaction, displayed amount,
     * currency, split index and whether the row counts toward totals. The invest field status is
     * set from the transaction at construction.
     */
    inner class ReportRowItem(
        transaction: AbstractTxn,
        val amount: Long,
        val currency: CurrencyType?,
        val splitIndex: Int,
        total: Boolean
    ) {
        val txn: AbstractTxn?
        val isIncluded: Boolean
        protected val investFields: InvestFields = InvestFields()

        init {
            txn = transaction
            isIncluded = total
            investFields.setFieldStatus(transaction)
        }
    }

    /**
     * Each constant maps to a localized column title; rate and the other secondary-line entries
     * appear only as second header lines in two-line mode.
     */
    private enum class ColumnType {
        date,
        tax_date,
        check,
        description,
        memo,
        category,
        tag,
        cleared,
        payment,
        rate,  // Goes under payment on the secondary row
        deposit,
        notes;

        fun getTitle(strings: MDStrings): String {
            when (this) {
                date -> return strings.table_column_date
                tax_date -> return strings.table_column_taxdate
                check -> return strings.table_column_checknum
                description -> return strings.table_column_description
                memo -> return strings.table_column_memo
                category -> return strings.category
                tag -> return strings.table_column_tags
                cleared -> return strings.table_column_clearedchar
                payment -> return strings.table_column_debit
                deposit -> return strings.table_column_credit
                notes -> return strings.notes
                rate -> return strings.table_column_rate
            }
        }
    }

    companion object {
        /**
         * Finds the as-of date through a chain of fallbacks, where 0 means not found at each step.
         * It tries the downloaded ledger balance date, then the most recent download update, then
         * the newest downloaded transaction in the account or its descendants, and finally today's
         * stripped date. The transaction-date step converts through Date.time, so the result is a
         * Long timestamp.
         */
        private fun getAsOfDateForAccount(account: Account): Long {
            var asOfDate: Long = 0
            val txns = account.downloadedTxns
            if (txns != null) {
                asOfDate = txns.onlineLedgerBalanceDate
            }
            if (asOfDate == 0L && txns != null) {
                asOfDate = txns.mostRecentTxnUpdate
            }
            if (asOfDate == 0L) {
                var lastTxnDate = 0
                val txnSet = account.book.transactionSet
                // The transaction set's monitor is held for the whole scan, so the loop never runs
                // while another holder of that lock is changing the set.
                synchronized(txnSet) {
                    for (txn in txnSet.iterableTxns()) {
                        if (account.isAncestorOf(txn.account)) {
                            if (txn.dateInt > lastTxnDate && TxnUtil.wasTxnDownloaded(txn)) {
                                lastTxnDate = txn.dateInt
                            }
                        }
                    }
                }
                if (lastTxnDate != 0) {
                    asOfDate = DateUtil.convertIntDateToLong(lastTxnDate).time
                }
            }
            if (asOfDate == 0L) {
                asOfDate = DateUtil.getStrippedDate()
            }
            return asOfDate
        }

        /**
         * With subaccounts included, a parent counts as selected when its account is a descendant
         * of the searched account; otherwise only an exact account match counts.
         */
        private fun isSelectedAccountTxn(
            ptxn: ParentTxn,
            searchAccount: Account,
            includeTxnsInSubAccounts: Boolean
        ): Boolean {
            return (includeTxnsInSubAccounts && ptxn.account.isDescendantOf(searchAccount)
                    || !includeTxnsInSubAccounts && ptxn.account == searchAccount)
        }
    }
}
