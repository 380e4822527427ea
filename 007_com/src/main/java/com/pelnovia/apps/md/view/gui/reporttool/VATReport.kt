/*
 * Builds a VAT report from a Swing settings panel: a date range, a choice of transaction date or
 * tax date, and either all or selected income and expense accounts. setParameters fills the
 * panel's controls from saved settings and may leave a pending account list in selectedAccounts,
 * which generate uses only when the list itself has no selection. generate keeps accounts that
 * carry a "vat_pct" parameter and splits them into an expense group and an income group. For each
 * account, getTransactionsRow lists matching splits in two passes and returns per-account totals.
 * Those totals are summed, in the book's base currency, into group totals and a grand total.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.gui.AccountListModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.awt.GridC

import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.awt.event.ActionListener
import java.util.ArrayList

import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The controls are created lazily by getConfigPanel and reused until a reset, so setParameters and
 * generate both rely on that method having run first.
 */
class VATReport : ReportGenerator(), ActionListener {
    private var whichAcctsChoice: JComboBox<*>? = null
    private var acctScroller: JScrollPane? = null
    private var acctList: JList<*>? = null
    private var acctListModel: AccountListModel? = null
    /**
     * Holds three different things over time: the pending list from setParameters, the working
     * list while generate runs, and null after generate returns.
     */
    private var selectedAccounts: ArrayList<Account>? = null
    /**
     * Set at the start of generate and read by getTransactionsRow to filter transactions, so it is
     * only valid during or after a generate call.
     */
    private var dateRange: DateRange? = null

    private var _useTaxDateBox: JCheckBox? = null

    override fun getName(): String {
        return mdGUI.strings().report_vat
    }

    /**
     * Choice index 0 is the "all" entry, so the account list is shown only for index 1. validate()
     * re-lays out the panel after the visibility change.
     */
    private fun whichAccountsSelected() {
        acctScroller!!.isVisible = whichAcctsChoice!!.selectedIndex != 0
        configPanel.validate()
    }

    override fun isDefaultLandscape(): Boolean {
        return true
    }

    /**
     * Builds or resets the panel first, because every step below writes into its controls.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = ReportGenerator.checkForResetSignal(settings)
        getConfigPanel(reset)
        val loadedSettings = ReportGenerator.checkForDefaultSettings(settings, reset)

        dateRanger.loadFromParameters(loadedSettings!!)

        if (loadedSettings.containsKey("use_tax_date")) {
            _useTaxDateBox!!.isSelected = loadedSettings.getBoolean("use_tax_date", false)
        }


        // "all_accounts" drops any pending account list, so generate falls back to every income
        // and expense account.
        if (loadedSettings.containsKey("all_accounts")) {
            whichAcctsChoice!!.selectedIndex = 0
            if (selectedAccounts != null) {
                selectedAccounts = null
            }
        }

        // "accounts" wins over "selected_accounts". It selects rows in the list directly instead
        // of filling the pending list.
        if (loadedSettings.containsKey("accounts")) {
            whichAcctsChoice!!.selectedIndex = 1
            val str = loadedSettings.getStr("accounts", "")
            GraphReportUtil.selectIndices(str, acctList, acctList!!.model as AccountListModel)
        } else if (loadedSettings.containsKey("selected_accounts")) {
            whichAcctsChoice!!.selectedIndex = 1
            val accts = loadedSettings.getStr("selected_accounts", "")

            // A blank value leaves no pending list and ends the method here.
            if (accts.trim { it <= ' ' }.isEmpty()) {
                selectedAccounts = null
                return
            }
            selectedAccounts = ArrayList()
            // Each comma-separated token that is an integer is looked up as an account number; any
            // other token is matched by name in the list model. Tokens with no match are skipped,
            // so "12,Rent,Oops" can yield two accounts or fewer.
            val acctsArray = StringUtils.split(accts, ',')
            val alm = acctList!!.model as AccountListModel
            var match: Account? = null
            for (i in acctsArray.indices) {
                if (StringUtils.isInteger(acctsArray[i])) {
                    match = book.getAccountByNum(acctsArray[i].toInt())
                    if (match != null) {
                        selectedAccounts!!.add(match)
                    }
                } else {
                    match = alm.matchAccountName(acctsArray[i])
                    if (match != null) {
                        selectedAccounts!!.add(match)
                    }
                }
            }
        }
    }

    override fun generate(): Any? {
        val config = SyncRecord()

        loadSettingsFromPreferences()

        // Captured here because getTransactionsRow reads the field rather than the ranger.
        this.dateRange = dateRanger.dateRange
        dateRanger.storeToParameters(config)
        val useTaxDate = _useTaxDateBox!!.isSelected()
        config.put("use_tax_date", useTaxDate)

        val rpt = Report2()
        rpt.title = name
        rpt.setSubTitle(dateRange!!.format(_dateFormat))
        // The subtitle is the formatted date range.
        rpt.setSubTitle(dateRange!!.format(_dateFormat))

        rpt.addColumn("account").title(ColumnType.account.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("date").title(ColumnType.date.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("description").title(ColumnType.description.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn("net").title(ColumnType.net.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)
        rpt.addColumn("rate").title(ColumnType.rate.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)
        rpt.addColumn("vat").title(ColumnType.vat.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)
        rpt.addColumn("gross").title(ColumnType.gross.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)

        // Pinned columns apply only to on-screen display, not to data export.
        if (!isDataExportMode) {
            rpt.leftPinnedColumnID = "date"
            rpt.rightPinnedColumnID = "net"
        }

        // The pending list is taken and the field cleared, so settings loaded by setParameters
        // affect only one generate.
        val loadedAccounts = selectedAccounts
        selectedAccounts = null

        if (whichAcctsChoice!!.selectedIndex == 1) {
            val selAccts = GraphReportUtil.getAccountsMap(acctList)
            // An empty list selection falls back to the pending accounts, which are saved back as
            // "accounts". If both are empty, an empty list results, and the loop below then finds
            // no accounts.
            if (selAccts.isEmpty() && loadedAccounts != null) {
                config.put("accounts", GraphReportUtil.encodeAcctList(loadedAccounts.toSet()))
                selectedAccounts = loadedAccounts
            } else {
                config.put("accounts", GraphReportUtil.encodeAcctList(selAccts.keys))
                selectedAccounts = ArrayList(selAccts.keys)
            }
        }

        // Reached for the "all" choice: every income and expense account under the root is
        // collected.
        if (selectedAccounts == null) {
            selectedAccounts = ArrayList()
            loadAccount(book.rootAccount)
        }

        val expAccts: ArrayList<Account> = ArrayList<Account>()
        val incAccts: ArrayList<Account> = ArrayList<Account>()

        var tvt: TxnVATTotal? = null
        // Group accumulators are in the base currency. addValues converts each account's totals
        // into it.
        val totalExpense = TxnVATTotal(book.currencies.baseType, 0, 0, 0)
        val totalIncome = TxnVATTotal(book.currencies.baseType, 0, 0, 0)

        // Accounts with no "vat_pct" parameter are left out entirely. Any type other than INCOME
        // counts as expense.
        for (i in selectedAccounts!!.indices) {
            val acct = selectedAccounts!!.get(i)
            val aval = acct.getParameter("vat_pct")
            if (aval == null) {
                continue
            }
            if (acct.accountType == Account.AccountType.INCOME) {
                incAccts.add(acct)
            } else {
                expAccts.add(acct)
            }
        }

        if (expAccts.size > 0) {
            addAccountTypeRow(rpt, strings.report_expenses)
        }
        for (acct in expAccts) {
            tvt = getTransactionsRow(rpt, acct, useTaxDate)
            if (tvt != null) {
                totalExpense.addValues(tvt)
            }
        }
        // The expense total row appears only when the summed gross is positive.
        if (totalExpense.gross > 0) {
            addTotalRow(rpt, strings.report_expenses + strings.report_total_suffix, totalExpense, false)
            rpt.addSeparatorRow()
            rpt.addSeparatorRow()
        }

        if (incAccts.size > 0) {
            addAccountTypeRow(rpt, strings.report_incomes)
        }
        for (acct in incAccts) {
            tvt = getTransactionsRow(rpt, acct, useTaxDate)
            if (tvt != null) {
                totalIncome.addValues(tvt)
            }
        }
        // The income total appears whenever there are income accounts, with signs flipped for
        // display.
        if (incAccts.size > 0) {
            addTotalRow(rpt, strings.report_incomes + strings.report_total_suffix, totalIncome, true)
            rpt.addSeparatorRow()
        }

        // Income is added into the expense accumulator unflipped and then shown negated. For
        // example, gross 1200 plus −3000 gives −1800, displayed as 1800.
        totalExpense.addValues(totalIncome)
        addTotalRow(rpt, strings.report_ie_total, totalExpense, true)
        rpt.addSeparatorRow()

        // Cleared so a later setParameters or generate starts without leftover accounts.
        selectedAccounts = null

        storeReportSettings(config, rpt)

        return rpt
    }

    /**
     * Mutable running totals tagged with a currency. Each add or subtract converts the other
     * total's amounts into this one's currency before applying them.
     */
    private class TxnVATTotal(var currency: CurrencyType, var net: Long, var vat: Long, var gross: Long) {
        fun addValues(tvt: TxnVATTotal) {
            this.net += CurrencyUtil.convertValue(tvt.net, tvt.currency, this.currency)
            this.vat += CurrencyUtil.convertValue(tvt.vat, tvt.currency, this.currency)
            this.gross += CurrencyUtil.convertValue(tvt.gross, tvt.currency, this.currency)
        }

        fun subtractValues(tvt: TxnVATTotal) {
            this.net -= CurrencyUtil.convertValue(tvt.net, tvt.currency, this.currency)
            this.vat -= CurrencyUtil.convertValue(tvt.vat, tvt.currency, this.currency)
            this.gross -= CurrencyUtil.convertValue(tvt.gross, tvt.currency, this.currency)
        }
    }

    /**
     * Adds a header, transaction rows and a subtotal row for each of two passes, and returns the
     * account's combined totals in its own currency, or null if no split qualified.
     */
    private fun getTransactionsRow(rpt: Report2, acct: Account, useTaxDate: Boolean): TxnVATTotal? {
        val tset = book.transactionSet
        val ts = tset.getTransactionsForAccount(acct)
        // Sorting uses the same date kind (tax date or date) that filters rows below, with check
        // number as the tiebreak.
        ts.sortWithComparator(if (useTaxDate) TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR else TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR)
        val acctCurr = acct.currencyType
        var ptxn: ParentTxn? = null
        var stxn: SplitTxn? = null
        var cstxn: SplitTxn? = null
        var totalNet = 0L
        var totalVat = 0L
        var totalGross = 0L
        var subtotalNet = 0L
        var subtotalVat = 0L
        var subtotalGross = 0L
        var hasTo = false
        var hasFrom = false

        // Pass 0 lists splits with value ≥ 0 under a "to" header; pass 1 lists negative splits
        // under a "from" header. Each header is added first and removed if its pass produced no
        // row.
        for (pass in 0..1) {
            var saveHeaderRow: ReportRow? = null
            if (pass == 0) {
                saveHeaderRow = addAccountRow(rpt, strings.to_acct + " " + acct.fullAccountName)
            } else {
                saveHeaderRow = addAccountRow(rpt, strings.from_acct + " " + acct.fullAccountName)
            }
            // Subtotals restart for each pass, while the totals carry across both passes.
            subtotalNet = 0
            subtotalVat = 0
            subtotalGross = 0
            for (atxn in ts) {
                ptxn = atxn.parentTxn
                if (!this.dateRange!!.containsInt(if (useTaxDate) atxn.taxDateInt else atxn.dateInt)) {
                    continue
                }
                if (atxn is SplitTxn) {
                    // Splits whose "split_calc" parameter is "Y" are never listed.
                    if (atxn.getParameter("split_calc", "N") == "Y") {
                        continue
                    }

                    stxn = atxn
                    // Only splits for which a VAT/GST companion split is found in the same parent
                    // are listed; cstxn is that companion.
                    cstxn = TxnUtil.findVATGSTSplit(ptxn, stxn)
                    if (cstxn == null) {
                        continue
                    }

                    // A value of 0 goes to pass 0. Any split whose sign does not fit the current
                    // pass is skipped here and picked up in the other pass.
                    if (stxn.value >= 0 && pass == 0) {
                        hasTo = true
                    } else if (stxn.value < 0 && pass == 1) {
                        hasFrom = true
                    } else {
                        continue
                    }

                    addTxnRow(rpt, acct, stxn, cstxn, useTaxDate)
                    // The VAT amount is converted into the account's currency at the companion
                    // split's date (or tax date). Net adds the split value directly.
                    val vatAmount = CurrencyUtil.convertValue(cstxn.value, cstxn.account.currencyType, acctCurr, (if (useTaxDate) cstxn.taxDateInt else cstxn.dateInt))
                    subtotalNet += stxn.value
                    subtotalVat += vatAmount
                    subtotalGross += stxn.value + vatAmount
                }
            }
            totalNet += subtotalNet
            totalVat += subtotalVat
            totalGross += subtotalGross

            // hasTo and hasFrom are set only by their own pass, so each subtotal row depends on
            // that pass alone.
            if ((pass == 0 && hasTo) || (pass == 1 && hasFrom)) {
                getAcctTotalRow(rpt, (if (pass == 0) strings.total_to else strings.total_from) + " " + acct.fullAccountName, acctCurr, subtotalNet, subtotalVat, subtotalGross, acct.accountType == Account.AccountType.INCOME)
            } else {
                rpt.removeRow(saveHeaderRow)
            }
        }

        // Returning null lets generate skip accounts with no listed splits when summing group
        // totals.
        if (!hasTo && !hasFrom) {
            return null
        }
        return TxnVATTotal(acctCurr, totalNet, totalVat, totalGross)
    }

    /**
     * Fills the seven report columns in order, leaving account-date-description filler, and rate
     * blank. negate flips every amount's sign for display.
     */
    private fun addTotalRow(rpt: Report2, totalStr: String, tvt: TxnVATTotal, negate: Boolean) {
        val multiplier = if (negate) -1 else 1

        rpt.addRow().let {
            it.addCell(totalStr)
            it.addCell()
            it.addCell()
            it.addCell(tvt.currency.formatFancy(multiplier * tvt.net, dec))
            it.addCell()
            it.addCell(tvt.currency.formatFancy(multiplier * tvt.vat, dec))
            it.addCell(tvt.currency.formatFancy(multiplier * tvt.gross, dec))
            it.defaultStyle = CellStyle.Style.BOLD
        }
    }

    /**
     * Same layout as addTotalRow, but with a right-aligned label and the account's own currency.
     */
    private fun getAcctTotalRow(rpt: Report2, label: String, curr: CurrencyType, net: Long, vat: Long, gross: Long, negate: Boolean) {
        val multiplier = if (negate) -1 else 1

        rpt.addRow().let {
            it.addCell(label).alignRight()
            it.addCell()
            it.addCell()
            it.addCell(curr.formatFancy(multiplier * net, dec))
            it.addCell()
            it.addCell(curr.formatFancy(multiplier * vat, dec))
            it.addCell(curr.formatFancy(multiplier * gross, dec))
            it.defaultStyle = CellStyle.Style.BOLD
        }
    }

    /**
     * One row per split: the net value, the rate, the VAT from the companion split, and the gross,
     * all converted into the account's currency.
     */
    private fun addTxnRow(rpt: Report2, acct: Account, stxn: SplitTxn, cstxn: SplitTxn, useTaxDate: Boolean) {
        // Income rows are negated, matching the negation of income totals.
        val multiplier = (if (acct.accountType == Account.AccountType.INCOME) -1 else 1)
        val curr = acct.currencyType
        val csDate: Int = if (useTaxDate) cstxn.taxDateInt else cstxn.dateInt
        val sDate: Int = if (useTaxDate) stxn.taxDateInt else stxn.dateInt

        rpt.addRow().let {
            it.addCell()
            it.addCell(_dateFormat.format(sDate))
            it.addCell(stxn.description)
            it.addCell(curr.formatFancy(multiplier * CurrencyUtil.convertValue(stxn.value, stxn.account.currencyType, curr, sDate), dec))

            val baseAmount: Long = multiplier * CurrencyUtil.convertValue(stxn.value, stxn.account.currencyType, curr, sDate)
            val vatAmount: Long = multiplier * CurrencyUtil.convertValue(cstxn.value, cstxn.account.currencyType, curr, csDate)
            val totalAmount = baseAmount + vatAmount
            // A missing "vat_pct" parameter gives 0.0.
            val acctTaxRate = acct.getDoubleParameter("vat_pct", 0.0)
            var vatRate: Double
            // Show the account's configured rate unless the actual VAT amount doesn't match it
            if (baseAmount != 0L && (Math.round(acctTaxRate * ((totalAmount) / (100.0 + acctTaxRate))) != vatAmount)) {
                // Example: with a 20% rate, net 10000 and VAT 2000, the gross is 12000, and
                // 20·12000/120 = 2000 matches, so 20 is shown. With VAT 1500, the gross is 11500
                // and 1916.67 rounds to 1917, which does not match, so 100·1500/10000 = 15.0 is
                // shown. A zero net skips this division.
                vatRate = (100 * vatAmount) / baseAmount.toDouble()
            } else {
                vatRate = acctTaxRate
            }
            it.addCell(StringUtils.formatShortRate(vatRate, dec) + " %")

            if (cstxn != null) {
                it.addCell(curr.formatFancy(vatAmount, dec))
                it.addCell(curr.formatFancy(totalAmount, dec)).styleBold()
            } else {
                it.addCell("")
                it.addCell(curr.formatFancy(multiplier * CurrencyUtil.convertValue(stxn.value, stxn.account.currencyType, curr, sDate), dec)).styleBold()
            }
        }
    }

    /**
     * Returns the row so getTransactionsRow can remove the header when its pass lists nothing.
     */
    private fun addAccountRow(rpt: Report2, label: String): ReportRow {
        rpt.addRow().let {
            it.addCell(label).styleBold()
            return it
        }
    }

    /**
     * Group heading ("expenses" or "incomes"), styled bold and with the positive colour.
     */
    private fun addAccountTypeRow(rpt: Report2, type: String) {
        rpt.addRow().let {
            it.addCell(type).colorPositive().styleBold()
        }
    }

    /**
     * Depth-first walk that visits every descendant, whatever its type, and adds only INCOME and
     * EXPENSE accounts, each parent before its children. The caller must first set
     * selectedAccounts to a non-null list.
     */
    private fun loadAccount(acct: Account) {
        val subAccountCount = acct.subAccountCount
        for (i in 0..<subAccountCount) {
            val subAcct = acct.getSubAccount(i)
            val acctType = subAcct.accountType
            if (acctType == Account.AccountType.INCOME || acctType == Account.AccountType.EXPENSE) {
                selectedAccounts!!.add(subAcct)
            }
            loadAccount(subAcct)
        }
    }

    override fun actionPerformed(evt: ActionEvent) {
        val src = evt.source ?: return
    }

    /**
     * Returns the cached panel unless a reset is asked for. Synchronized so concurrent callers
     * cannot build the controls twice.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (!reset && this.configPanel != null) {
            return this.configPanel
        }

        setupConfigPanel(reset)

        // The order of the choices sets the meaning of selectedIndex 0 ("all") and 1 ("selected")
        // used throughout the class.
        val whichAcctsChoices = arrayOf<String?>(strings.all_categories, strings.sel_categories)

        whichAcctsChoice = JComboBox<String?>(whichAcctsChoices)

        // The model is built from the root account with income and expense accounts switched on.
        acctListModel = AccountListModel(this.book.rootAccount)
        acctListModel!!.setShowIncomeAccounts(true)
        acctListModel!!.setShowExpenseAccounts(true)
        acctList = JList<Any?>(this.acctListModel)

        this._useTaxDateBox = JCheckBox(strings.srch_use_tax_date, false)


        var y = 0

        // addToPanel returns the number of grid rows it used, so the following controls go below
        // it.
        y += dateRanger.addToPanel(configPanel, 1, y, true)

        configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field())

        configPanel.add(this.whichAcctsChoice, GridC.getc(2, y++).field())

        acctScroller = JScrollPane(acctList)
        // The scroller and an empty vertical box share the same cell, both with full weight and
        // fill.
        configPanel.add(acctScroller, GridC.getc(2, y).field().wxy(1f, 1f).fillboth())
        configPanel.add(Box.createVerticalBox(), GridC.getc(2, y).field().wxy(1f, 1f).fillboth())

        whichAcctsChoice!!.addItemListener(object : ItemListener {
            override fun itemStateChanged(evt: ItemEvent) {
                whichAccountsSelected()
            }
        })

        // Applies the initial visibility for the default choice without waiting for a change
        // event.
        whichAccountsSelected()

        return this.configPanel
    }

    /**
     * Constant names match the column ids given to addColumn in generate; getTitle maps each one
     * to its localized heading.
     */
    private enum class ColumnType {
        account, date, description, net, rate, vat, gross;

        fun getTitle(strings: MDStrings): String {
            return when (this) {
                account -> strings.table_column_account
                date -> strings.table_column_date
                description -> strings.table_column_description
                net -> strings.table_column_net
                rate -> strings.table_column_rate
                vat -> strings.table_column_vat
                gross -> strings.table_column_gross
            }
        }
    }
}
