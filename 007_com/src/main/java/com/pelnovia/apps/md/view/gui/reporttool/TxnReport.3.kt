/*
 * Builds a transaction report from the current settings of the dialog's controls and returns it as
 * a Report2. generate first reads every control, both to decide what to show and to record each
 * choice in a SyncRecord that is saved with the report at the end. It then defines the columns,
 * most of which are hidden unless the report is in data export mode. Next it collects the matching
 * transactions from the book while holding a lock on the book's transaction set, and checks
 * whether they all share one currency. Rows are then produced in one of two ways: date-ordered
 * with running balances and opening rows, or sorted by the chosen grouping without balances.
 * Subtotals, closing balances, a total row and export flags follow. Per-run values such as
 * currencyType, memoShown and heldTips are kept in fields and are set before any rows are added.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import javax.swing.JCheckBox
import javax.swing.JComboBox

/**
 * The control fields are nullable, but generate dereferences each one with !!, so all of them must
 * be assigned before generate is called.
 */
class TxnReport : ReportGenerator() {
    /**
     * These three keys are written into the saved settings alongside literal keys such as
     * "group_by" and "tags2".
     */
    private val PARAM_SHOW_ALL_COLUMNS: String
    private val PARAM_DEFAULT_ROUNDING: String
    private val PARAM_ONLY_NORMAL_ACCT_REGS: String

    private var accountChoice: AccountSelector? = null
    private var useTaxDateCheckbox: JCheckBox? = null
    private var incSubAcctsCheckbox: JCheckBox? = null
    private var showMemoCheckbox: JCheckBox? = null
    private var sameLineDescMemoCheckbox: JCheckBox? = null
    private var allAccountsCheckbox: JCheckBox? = null
    private var onlyNormalAcctRegsCheckbox: JCheckBox? = null
    private var subtotalByChoice: JComboBox<String>? = null
    private var tagsField: TxnTagsField? = null
    private var filterTagsCheckbox: JCheckBox? = null
    private var showAllColumnsCheckbox: JCheckBox? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
    private var currencyChoice: JComboBox<CurrencyType?>? = null

    /**
     * Values from here to subtotalNWFilter are reassigned on each generate call from the controls
     * or from the collected transactions.
     */
    private var priceDecimalPlaces: Int? = null
    private var memoShown = false
    private var showAllColumns = false
    private var currencyType: CurrencyType? = null
    private var subtotalNWFilter: AcctFilter? = null

    /**
     * State describing the run in progress. It is reset or recomputed in generate before the
     * transaction rows are written.
     */
    private var heldTips = false
    private var openingBal = 0L
    private var rptCurrency: CurrencyType? = null
    private var oneAccountCurrency = false
    private var rptOnScreen = false
    private var sharesShown = false

    /**
     * Account types treated as normal registers. They limit which transactions are collected when
     * onlyNormalAcctRegs is in effect, and which accounts get a computed opening balance.
     */
    internal val normalAcctRegTypes: Set<Account.AccountType>
    /**
     * Per-account opening and closing rows are written only when this is true, the report is in
     * data export mode, and the opening balances come from the normal-register path.
     */
    private val detailOpenCloseBals: Boolean
    /**
     * As-of date passed to every SearchReport.amountIn conversion. It is also the closing date
     * whenever the date range covers all dates.
     */
    private val asofDate: Int

    /**
     * Reads all settings before building anything, so the config and the locals agree on what was
     * chosen for this run.
     */
    override fun generate(): Any? {
        // Collects every selection under a string key. storeReportSettings saves it together with
        // the finished report.
        val config = SyncRecord()
        val groupBy = subtotalByChoice!!.getSelectedIndex()
        config.put("group_by", groupBy)
        // With no account selected, the report falls back to the book's root account.
        val account = accountChoice!!.getSelectedAccount() ?: book.getRootAccount()
        config.put("account", account.toString())
        config.put("accounts", account!!.getUUID())
        dateRanger.storeToParameters(config)
        val dateRange = dateRanger.dateRange
        val filterTags = filterTagsCheckbox!!.isSelected()
        val tags = tagsField!!.selectedTags
        // Tags are stored only while tag filtering is on, and the "tags" key is removed in every
        // case.
        if (filterTags) {
            config.put("tags2", tags)
        }
        config.remove("tags")

        val allAccounts = allAccountsCheckbox!!.isSelected()
        config.put("all_accounts", allAccounts)
        // The raw checkbox state is saved. The effective flag on the next line also requires "all
        // accounts", because a single-account report never applies the register-type filter.
        config.put(PARAM_ONLY_NORMAL_ACCT_REGS, onlyNormalAcctRegsCheckbox!!.isSelected)

        val onlyNormalAcctRegs = allAccounts && onlyNormalAcctRegsCheckbox!!.isSelected
        // A null or non-currency selection falls back to the book's base currency.
        val reportCurr = (currencyChoice!!.getSelectedItem() as? CurrencyType) ?: book.getCurrencies().getBaseType()
        config.put("to_curr_id", reportCurr!!.getIDString())
        var includeTxnsInSubAccounts = incSubAcctsCheckbox!!.isSelected()
        config.put("include_subaccounts", includeTxnsInSubAccounts)

        val useTaxDate = useTaxDateCheckbox!!.isSelected()
        config.put("use_tax_date", useTaxDate)
        val includeMemos = showMemoCheckbox!!.isSelected()
        config.put("show_memos", includeMemos)
        // Export mode always puts the memo on the description line. The config, however, records
        // only the checkbox, so exporting does not change the saved preference.
        val sameLineDescMemo = sameLineDescMemoCheckbox!!.isSelected() || isDataExportMode()
        config.put("desc_memo_same_line", sameLineDescMemoCheckbox!!.isSelected())
        memoShown = includeMemos || sameLineDescMemo
        showAllColumns = showAllColumnsCheckbox!!.isSelected()
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)
        // The selected item must be an IntDisplayChoice, or this cast throws.
        priceDecimalPlaces = (displayDecimalsChoice!!.getSelectedItem() as IntDisplayChoice).value()
        config.put(PARAM_DEFAULT_ROUNDING, priceDecimalPlaces)

        // This override comes after "include_subaccounts" was stored, so the saved setting keeps
        // the user's choice even for investment accounts.
        if (account!!.getAccountType() === Account.AccountType.INVESTMENT) {
            // investment accounts never include the transactions of their sub-accounts
            includeTxnsInSubAccounts = false
        }

        // Running balances need a pure date order over whole transactions. Tag filtering or a
        // grouping index outside 0..4 turns them off. For example, groupBy 5 takes the
        // sort-by-grouping branch with no balance columns.
        val hasRunningBalance = !filterTags && groupBy in 0..4
        val rpt = Report2()
        // Every ColumnType gets a when branch. Most columns are always added but hidden by mode,
        // while the memo and running-balance columns are left out entirely when not needed.
        for (col in ColumnType.entries) {
            when (col) {
                ColumnType.account -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
                // In export mode the date column is titled after whichever date actually fills it:
                // tax date or transaction date.
                ColumnType.date -> rpt.addColumn(col.name).title(if (!isDataExportMode) 
                    col.getTitle(strings) else (if (useTaxDate) 
                    strings.table_column_taxdate else 
                    strings.transaction_date)).defaultAlignment(CellStyle.Alignment.LEFT)

                // With useTaxDate true, the main date column already holds the tax date. So in
                // export tax_date is hidden and txn_date is shown, and the reverse when useTaxDate
                // is false.
                ColumnType.tax_date -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode || useTaxDate)
                ColumnType.txn_date -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode || !useTaxDate)
                // These extra fields appear only in export mode with "show all columns" checked.
                ColumnType.date_entered, ColumnType.transfer_type, ColumnType.attachments, ColumnType.ol_fitid, ColumnType.ol_fi_id, ColumnType.lot_data, ColumnType.uuid -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode || !showAllColumns)
                ColumnType.check -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
                ColumnType.action, ColumnType.split_type, ColumnType.tags -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.description -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
                // The memo column exists only when memos share the description line. Otherwise
                // memos are written as separate rows through addMemoRow.
                ColumnType.memo -> if (sameLineDescMemo) {
                    rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
                }

                ColumnType.category -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT)
                ColumnType.cleared -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT).maxWidth(18)
                // view_amount is the on-screen amount and account_amount its export counterpart.
                // Exactly one of the two is visible in either mode.
                ColumnType.view_amount -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(isDataExportMode)
                ColumnType.account_amount -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                ColumnType.account_currency -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.rate -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                ColumnType.other_amount -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                ColumnType.other_currency -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.ticker -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.shares_as_entered -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                ColumnType.shares_today -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                ColumnType.price -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                // Balance columns are not added at all when there is no running balance, so
                // getColumn returns null for them later.
                ColumnType.account_running_balance -> if (hasRunningBalance) {
                    rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)
                }

                // On screen, the title carries the report currency's ID on a second line, e.g.
                // "Amount" then "(ID)".
                ColumnType.rpt_curr_amount -> rpt.addColumn(col.name).title(if (isDataExportMode) 
                    col.getTitle(strings) else strings.table_column_amount + "\n(" + getCurrencyIDStr(reportCurr) + ")").defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnType.rpt_curr_running_balance -> if (hasRunningBalance) {
                    rpt.addColumn(col.name).title(if (isDataExportMode) 
                        col.getTitle(strings) else strings.table_column_balance + "\n(" + getCurrencyIDStr(reportCurr) + ")").defaultAlignment(CellStyle.Alignment.RIGHT)
                }

                ColumnType.rpt_currency -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.full_account_path -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.base_account -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.parent_account -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.depth -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.account_type -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.status -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.incl_networth -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode)
                ColumnType.record_key -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode).description(strings.xprt_key)
            }
        }
        // On screen, empty columns may be hidden. Only the two report-currency columns are flagged
        // hideIfBlank, and columns never added are skipped by the null check.
        rpt.hideBlankColumns = !isDataExportMode
        for (col in ColumnType.entries) {
            val column = rpt.getColumn(col.name)
            if (column != null) {
                column.hideIfBlank = (col == ColumnType.rpt_curr_amount || col == ColumnType.rpt_curr_running_balance)
            }
        }
        val prefs = mdGUI.getMain().getPreferences()
        val dateFormat = prefs.getShortDateFormatter()
        // The calculator uses the base currency and respects account-specific net worth flags. Its
        // account filter is passed to every row tail and kept as subtotalNWFilter.
        val generalNWCalculator = NetWorthCalculator(book, book.getCurrencies().getBaseType())
        generalNWCalculator.setIgnoreAccountSpecificNetWorthFlags(false)
        val generalNWFilter = generalNWCalculator.getAccountFilter()
        subtotalNWFilter = generalNWFilter
        // create list of matching transactions
        val currencyTable = book.getCurrencies()
        // The display currency starts as the account's own currency for a single account, and as
        // the report currency for all accounts. The collection loop may later replace it.
        if (!allAccounts) {
            rpt.setTitle(getName().labelify + account.getFullAccountName())
            currencyType = account.getCurrencyType()
        } else {
            rpt.setTitle(getName().labelify + strings.all_accounts)
            currencyType = reportCurr
        }
        rpt.setSubTitle(dateRange.format(dateFormat))
        // Export info holds either the "all dates" label or the formatted start and end dates
        // joined by " - ".
        rpt.exportInfo.put("DATE_RANGE", if (dateRange.allDates) strings.all_dates else (dateFormat.format(dateRange.startDateInt) + " - " + dateFormat.format(dateRange.endDateInt)))
        // totalCurrency is the currency of the running balance and the total row. It diverges from
        // the report currency only for a single-currency, single-account report.
        var totalCurrency = currencyType
        val txnSet = TxnSet()
        // if all transactions are in the same currency, we display the account balance and the transaction amounts in
        // the currency of the account. If there are multiple currencies involved, we convert everything to the
        // report currency.
        var sameCurrency = true
        // Iteration holds the transaction set's monitor, so the set is not walked while another
        // thread holding that lock changes it.
        val txns = book.getTransactionSet()
        synchronized(txns) {
            for (txn in txns.iterableTxns()) {
                // A transaction matches in one of three ways: any account in all-accounts mode
                // (optionally only normal register types), a descendant account when sub-accounts
                // are included, or the selected account itself.
                if ((allAccounts && (!onlyNormalAcctRegs || normalAcctRegTypes.contains(txn.getAccount().getAccountType()))) || (!allAccounts && includeTxnsInSubAccounts && account.isAncestorOf(txn.getAccount())) || (!allAccounts && account == txn.getAccount())) {
                    // A transaction with no other side is logged and skipped. Later code reads
                    // getOtherTxn(0) with !!, which needs at least one other line to be present.
                    if (txn.getOtherTxnCount() == 0) {
                        AppDebug.ALL.log(
                            ("Transactions report: left out a transaction with no splits: " 
                            + txn.getUUID() + " (" + txn.getAccount().getFullAccountName() + ", " + txn.getDateInt() + ")")
                        )
                        continue
                    }
                    txnSet.addTxn(txn)
                    // The currency check runs over every matching transaction, including those
                    // outside the date range. One account in a different currency switches the
                    // whole report to the report currency.
                    if (sameCurrency) {
                        if (currencyType!! != txn.getAccount().currencyType) {
                            sameCurrency = false
                        }
                    }
                }
            }
        }
        // In the mixed case, both the displayed amounts and the balance totals move to the report
        // currency.
        if (!sameCurrency) {
            totalCurrency = reportCurr
            currencyType = reportCurr
        }
        var balance = 0L
        var rptBalance = 0L
        openingBal = 0 // value of holdings on opening date
        heldTips = false // are any of the balance values in security currency
        rptCurrency = reportCurr
        oneAccountCurrency = sameCurrency
        // A separate report-currency amount matters on screen only when the display currency
        // differs from the report currency and is a true currency rather than a security. It also
        // picks which amount column is pinned on the right.
        rptOnScreen = !isDataExportMode && currencyType != reportCurr && currencyType!!.getCurrencyType() === CurrencyType.Type.CURRENCY
        if (!isDataExportMode) {
            rpt.setLeftPinnedColumnID(ColumnType.date.name)
            rpt.setRightPinnedColumnID((if (rptOnScreen) ColumnType.rpt_curr_amount else ColumnType.view_amount).name)
        }
        // A security display currency means the amounts are share counts rather than money.
        sharesShown = currencyType!!.getCurrencyType() === CurrencyType.Type.SECURITY
        // acctOpenings keeps insertion order for writing opening rows. Both maps hold pairs of
        // [value in account currency, value in report currency].
        val acctOpenings: MutableMap<Account?, LongArray?> = LinkedHashMap<Account?, LongArray?>()
        val acctMoves: MutableMap<Account?, LongArray> = HashMap<Account?, LongArray>()

        // Running-balance mode. Rows must be in the same order the balance accumulates, so the set
        // is sorted before any row is written.
        if (hasRunningBalance) {
            // compute the opening balance and transaction ordering depending on which date we are using
            if (useTaxDate) {
                // sort by tax date
                AccountUtil.sortTransactions(txnSet, 15)
            } else {
                // order by transaction date
                val rptAmts = HashMap<AbstractTxn, Long>() // local cache for report amounts
                // Memoizes each transaction's report-currency amount, so the comparator does not
                // repeat the conversion every time a transaction is compared.
                fun rptAmt(txn: AbstractTxn): Long =
                    rptAmts.getOrPut(txn) { SearchReport.amountIn(reportCurr, txn, txn.getDateInt(), asofDate) }
                // Orders by date, then by larger report amount first, then by date entered. For
                // example, +100 and −50 on the same day put the +100 first.
                txnSet.sortWithComparator({ t1: AbstractTxn?, t2: AbstractTxn? ->  // keep in order based on date
                    val dateCompare = t1!!.getDateInt().compareTo(t2!!.getDateInt())
                    if (dateCompare != 0) {
                        dateCompare
                    } else {
                        // for transactions on the same day, we want to keep deposits before withdrawals
                        val l2 = rptAmt(t2)
                        val amtCompare = l2.compareTo(rptAmt(t1))
                        if (amtCompare != 0) {
                            amtCompare
                        } else {
                            // for transactions on the same day for the same total amount, keep them in date-entered order
                            AccountUtil.DATE_ENTERED_COMPARATOR.compare(t1, t2)
                        }
                    }
                })
            }


            // figure out what our opening balance should be and the opening date for the report
            val startDate = if (!dateRange.allDates) dateRange.startDateInt else (if (txnSet.size > 0) txnSet.getTxnAt(0).getDateInt() else 0)
            // Becomes true only in the normal-register branch below. It gates per-account tracking
            // of openings and movements.
            var writeDetailBals = false
            // if we are reporting on normal account registers, we compute the opening balance for each account
            if (onlyNormalAcctRegs && !useTaxDate && startDate > 0) {
                val normalAccts = book.getRootAccount().getSubAccounts(object : AcctFilter {
                    override fun matches(acct: Account): Boolean = normalAcctRegTypes.contains(acct.getAccountType())
                    override fun format(acct: Account): String = acct.getFullAccountName()
                })
                val set = normalAccts.toSet()
                // Balances are taken at the end of the day before the start date. Transactions on
                // the start date itself then fall inside the range and are added as rows.
                val asOfDates = intArrayOf(DateUtil.incrementDate(startDate, 0, 0, -1))
                // An account with no computed balance falls back to its start balance.
                val dayBefore = NetWorthCalculator.computeAccountBalancesByAsOfDates(book, set, asOfDates, null, false, true)
                val ownOpenings: Map<Account, Long> = normalAccts.associateWith { acct: Account -> dayBefore.getBalance(acct)?.amount ?: acct.startBalance }

                // sum the balances to figure out the openings
                balance = ownOpenings.entries
                    .sumOf { (acct, own) -> CurrencyUtil.convertValue(own, acct.getCurrencyType(), totalCurrency!!, startDate)}.toLong()
                // Here all-accounts mode is in effect, so totalCurrency was set to reportCurr
                // either way and the summed balance is already in the report currency.
                rptBalance = balance // this should be the same regardless of currency
                // Detail rows are written only in export mode with detailOpenCloseBals set.
                writeDetailBals = detailOpenCloseBals && isDataExportMode
                if (writeDetailBals) {
                    for ((acct, own) in ownOpenings) {
                        // Index 0 holds the opening in the account's own currency. Index 1 holds
                        // it converted to the report currency at the start date.
                        val valArray = LongArray(2)
                        valArray[0] = own
                        valArray[1] = CurrencyUtil.convertValue(own, acct.getCurrencyType(), reportCurr, startDate)
                        acctOpenings.put(acct, valArray)
                    }
                }
            } else if (!allAccounts && !useTaxDate && startDate > 0) {
                // if we are looking at just one account, we can easily grab the opening balance for all its subaccounts or for the account itself
                // figure out how much we are opening holding before the opening date
                balance = SearchReport.openingBalance(book, account, includeTxnsInSubAccounts, startDate, totalCurrency!!)
                // Share counts before the start date are restated for splits between the day
                // before the start date and asofDate, so they line up with later amounts.
                if (totalCurrency.getCurrencyType() === CurrencyType.Type.SECURITY) {
                    // adjust the opening balance for security splits as of the day before the start date
                    balance = totalCurrency.adjustValueForSplitsInt(DateUtil.incrementDate(startDate, 0, 0, -1), balance, asofDate)
                }
                // The report-currency opening is computed separately only when totalCurrency
                // differs from the report currency.
                rptBalance = if ((totalCurrency == reportCurr)) balance else SearchReport.openingBalance(book, account, includeTxnsInSubAccounts, startDate, reportCurr)
            }
            // openingBal and heldTips record the opening state for this run before the rows are
            // written.
            openingBal = balance
            heldTips = !isDataExportMode && !useTaxDate && currencyType!!.getCurrencyType() === CurrencyType.Type.SECURITY

            // Ensures the opening rows are written once, just before the first transaction that
            // falls inside the range.
            var firstMatch = true
            var txnCurr: CurrencyType? = null


            val size = txnSet.size
            for (i in 0..<size) {
                val txn = txnSet.getTxnAt(i)
                // The tax date controls ordering and range checks, but amounts are always
                // converted at the transaction date.
                val date = if (useTaxDate) txn!!.getTaxDateInt() else txn!!.getDateInt()
                txnCurr = txn!!.getAccount().getCurrencyType()
                // Transactions before the start are skipped. The containsInt checks below also
                // drop those after the end date.
                if (dateRange.allDates || date >= dateRange.startDateInt) {
                    if (firstMatch && dateRange.containsInt(date)) {
                        // With all dates selected, the opening rows use the first in-range
                        // transaction's date in place of a start date.
                        writeAcctOpenings(rpt, acctOpenings, startDate, if (dateRange.allDates) date else dateRange.startDateInt, dateFormat, generalNWFilter)
                        // No starting balance row is written in tax-date mode, since no opening
                        // balance was computed for it.
                        if (!useTaxDate) {
                            getStartingBalanceRow(rpt, dateFormat.format(if (dateRange.allDates) date else dateRange.startDateInt), totalCurrency!!, balance, rptBalance, if (allAccounts) null else account, generalNWFilter, heldTip(balance, DateUtil.incrementDate(startDate, 0, 0, -1)))
                        }
                        firstMatch = false
                    }
                    if (dateRange.containsInt(date)) {
                        // balance accumulates in totalCurrency and rptBalance in the report
                        // currency, each through the same amountIn conversion.
                        balance += SearchReport.amountIn(totalCurrency!!, txn, txn!!.getDateInt(), asofDate)
                        val rptAmt = SearchReport.amountIn(reportCurr, txn, txn.getDateInt(), asofDate)
                        rptBalance += rptAmt
                        // track the movements per account for the closing balances
                        if (writeDetailBals) {
                            // Each transaction's movement is kept per account, in the account's
                            // currency and in the report currency, for the closing rows.
                            val moves = acctMoves.getOrPut(txn.getAccount()) { LongArray(2) }
                            moves[0] += txn.getValue()
                            moves[1] += rptAmt
                        }
                        val row = rpt.addRow()
                        val otherTxn = txn.getOtherTxn(0)
                        // The first other line's account represents the other side. The count lets
                        // the columns show more than one line.
                        fillInTxnColumns(txn, otherTxn!!.getAccount(), txn.getOtherTxnCount(), dateFormat, row, sameLineDescMemo, useTaxDate)
                        // set the amount shown on screen
                        val amt = SearchReport.amountIn(currencyType!!, txn, txn.getDateInt(), asofDate)
                        var cell: ReportCell?
                        if (sameCurrency) {
                            // With one currency, the cell carries the account's own currency and
                            // an as-entered tip. Otherwise it uses totalCurrency with no tip.
                            cell = row.setAmountCell(txnCurr, amt, asEnteredTip(txn, amt))
                            cell?.colorForAmount(amt)
                        } else {
                            cell = row.setAmountCell(totalCurrency, amt)
                            cell?.colorForAmount(amt)
                        }

                        // compute amount in the account and the other account
                        val acctAmt = CurrencyAmount(txn.getAccount().getCurrencyType(), txn.getValue())
                        // The other side's value is shown only when there is exactly one other
                        // line and it is not shown as a solo split line.
                        row.setSideAndRptAmounts(acctAmt, if ((txn.getOtherTxnCount() == 1 && !soloSplitLine(txn, 1))) txn.getOtherValue() else null, rptAmt)
                        // Each row shows the running balances after its own amount has been added.
                        setRunningBalances(row, totalCurrency, balance, rptBalance, heldTip(balance, txn.getDateInt()))
                        // add reference information
                        row.addReportRowTail(RecordKey.TR, txn.getAccount(), generalNWFilter)
                        // A ReportRowItem holding the amounts is the row's reference until the
                        // final loop replaces it with the bare transaction.
                        row.defaultReference = ReportRowItem(txn, amt, true, false, acctAmt, rptAmt)
                        // add a subrow for each split line if the transaction has multiple splits or is shown as a solo split line
                        if (txn is ParentTxn && (txn.getOtherTxnCount() > 1 || soloSplitLine(txn, 1))) {
                            val ptxn = txn.getParentTxn()
                            val otherTxnCount = ptxn.getOtherTxnCount()
                            for (splitIdx in 0..<otherTxnCount) {
                                val splitTxn = ptxn.getSplit(splitIdx)
                                addSplitRow(rpt, splitTxn!!, false, sameLineDescMemo, useTaxDate, generalNWFilter)
                            }
                        }
                        // add the optional memo row
                        if (includeMemos && !sameLineDescMemo && !StringUtils.isBlank(GraphReportUtil.getTxnMemo(txn))) {
                            addMemoRow(rpt, txn)
                        }
                    }
                }
            }
        } else { // no running balance: sort according to the grouping
            // Without balances, rows follow the chosen grouping. Indexes 5 to 8 pick their own
            // sort, and any other index sorts by tax date or transaction date.
            when (groupBy) {
                5 -> txnSet.sortWithComparator(TxnUtil.CATEGORY_DATE_AMOUNT_COMPARATOR)
                6 -> AccountUtil.sortTransactions(txnSet, 2)
                7 -> AccountUtil.sortTransactions(txnSet, 16)
                8 -> AccountUtil.sortTransactions(txnSet, 5)
                else -> AccountUtil.sortTransactions(txnSet, if (useTaxDate) 15 else 8)
            }
            val size = txnSet.size
            var txnIndex = 0
            while (txnIndex < size) {
                var txn = txnSet.getTxnAt(txnIndex)
                val date = if (useTaxDate) txn!!.getTaxDateInt() else txn!!.getDateInt()
                // Only the date range filters here, with no opening-row handling.
                if (dateRange.containsInt(date)) {
                    var numOtherTxns = txn.getOtherTxnCount()
                    var amt = SearchReport.amountIn(currencyType!!, txn, txn.getDateInt(), asofDate)
                    // get info for a single split line, null if we don't want a single split line
                    var otherTxn = txn.getOtherTxn(0)
                    var otherAcct: Account = otherTxn!!.getAccount()
                    var acctValue = txn.getValue()
                    // The other side's value is known only when there is exactly one other line.
                    var otherValue: CurrencyAmount? = if (txn.getOtherTxnCount() == 1) txn.getOtherValue() else null
                    var rptAmt = SearchReport.amountIn(reportCurr, txn, txn.getDateInt(), asofDate)
                    // When filtering by tags, the amounts restart at zero and only matching lines
                    // are added back. numOtherTxns drops by one for each line that does not match.
                    if (filterTags) {
                        // if we are filtering on tag values, adjust things accordingly
                        amt = 0
                        acctValue = amt
                        rptAmt = acctValue
                        val otherTxnCount = txn.getOtherTxnCount()
                        var txnidx = 0
                        while (txnidx < otherTxnCount) {
                            otherTxn = txn.getOtherTxn(txnidx)
                            if (GraphReportUtil.txnHasTagFromSet(otherTxn, tags) || (txn is SplitTxn && GraphReportUtil.txnHasTagFromSet(txn, tags))) {
                                // this line has one of our tags, so we should count it
                                otherAcct = otherTxn!!.getAccount()
                                // A split line contributes its own line amount. A non-split other
                                // side contributes the whole transaction amount.
                                amt += if (otherTxn is SplitTxn) SearchReport.lineAmountIn(currencyType!!, otherTxn, txn.getDateInt(), asofDate) else SearchReport.amountIn(currencyType!!, txn, txn.getDateInt(), asofDate)
                                acctValue += (if (otherTxn is SplitTxn) (otherTxn as SplitTxn).getParentAmount() else txn.getValue())
                                rptAmt += (if (otherTxn is SplitTxn) (SearchReport.lineAmountIn(reportCurr, otherTxn, txn.getDateInt(), asofDate)) else SearchReport.amountIn(reportCurr, txn, txn.getDateInt(), asofDate))
                                otherValue = (if (otherTxn is SplitTxn) (otherTxn as SplitTxn).getTxnValue() else txn.getOtherValue())
                            } else {
                                numOtherTxns--
                            }
                            txnidx++
                        }
                        // For example, 3 lines with 1 tagged leave numOtherTxns at 1 and keep that
                        // line's value. With 2 tagged, it is 2 and otherValue becomes null.
                        if (numOtherTxns != 1) {
                            otherValue = null
                        }
                    }
                    // A transaction whose lines were all filtered out produces no row.
                    if (numOtherTxns > 0) {
                        // only show transactions with at least one matching split line
                        val acctAmt = CurrencyAmount(txn.getAccount().getCurrencyType(), acctValue)
                        val row = rpt.addRow()
                        fillInTxnColumns(txn, otherAcct, numOtherTxns, dateFormat, row, sameLineDescMemo, useTaxDate)
                        // With several lines, the main row holds a zero-amount reference and shows
                        // amounts only in export mode. The split rows below carry the per-line
                        // amounts.
                        if (numOtherTxns > 1) {
                            row.defaultReference = ReportRowItem(txn, 0L, false, false, null, 0L)
                            // we have multiple transaction lines to show, so add each one
                            if (isDataExportMode) {
                                row.setSideAndRptAmounts(acctAmt, null, rptAmt)
                            }
                            val ptxn = txn.getParentTxn()
                            val otherTxnCount = ptxn.getOtherTxnCount()
                            // Splits are filtered again by tag, so only matching lines get their
                            // own rows.
                            for (splitIdx in 0..<otherTxnCount) {
                                val splitTxn = ptxn.getSplit(splitIdx)
                                if (!filterTags || GraphReportUtil.txnHasTagFromSet(splitTxn, tags)) {
                                    addSplitRow(rpt, splitTxn!!, true, sameLineDescMemo, useTaxDate, generalNWFilter)
                                }
                            }
                        } else {
                            // For a single line, the main row carries the full reference and the
                            // amount cell.
                            row.defaultReference = ReportRowItem(txn, amt, true, false, acctAmt, rptAmt)
                            val cell = row.setAmountCell(currencyType!!, amt, asEnteredTip(txn, amt))
                            cell?.colorForAmount(amt)
                            // we only have one line; if it is shown as a solo split line, the split is added as its own row
                            val solo = soloSplitLine(txn, numOtherTxns)
                            // A solo split line has its value shown on its own row, so the main
                            // row omits the other side's value.
                            row.setSideAndRptAmounts(acctAmt, if (solo) null else otherValue, rptAmt)
                            if (solo) {
                                // add one line for the first matching split
                                val ptxn = txn.getParentTxn()
                                // Null splits are dropped, and only the first split that passes
                                // the tag filter is added as a row.
                                val otherTxns = (0 until ptxn.getSplitCount())
                                    .mapNotNull { ptxn.getSplit(it) }
                                otherTxns.firstOrNull { !filterTags || GraphReportUtil.txnHasTagFromSet(it, tags) }
                                    ?.let { addSplitRow(rpt, it, false, sameLineDescMemo, useTaxDate, generalNWFilter) }
                            }
                        }
                        // add tail columns
                        row.addReportRowTail(RecordKey.TR, txn.getAccount(), generalNWFilter)
                        // add the optional memo row
                        if (includeMemos && !sameLineDescMemo && !StringUtils.isBlank(GraphReportUtil.getTxnMemo(txn))) {
                            addMemoRow(rpt, txn)
                        }
                    }
                }
                txnIndex++
            }
        }

        // add subtotal rows
        subtotalTransactions(rpt, groupBy, useTaxDate)

        // write out the closing balances per account
        writeAcctClosings(rpt, acctOpenings, acctMoves, if (dateRange.allDates) asofDate else dateRange.endDateInt, dateFormat, generalNWFilter)
        // generate the final total row
        addTotalRow(rpt, totalCurrency!!, hasRunningBalance, balance, rptBalance, if (dateRange.allDates) asofDate else dateRange.endDateInt)

        // any reference that is a report row item is replaced by just its txn
        for (i in 0 until rpt.getRowCount()) {
            val row = rpt.getRow(i)
            if (row != null && row.getDefaultReference() is ReportRowItem) {
                row.setDefaultReference((row.getDefaultReference() as ReportRowItem).txn)
            }
        }
        // set a flag in the export info to denote this is the base currency report
        if (totalCurrency == currencyTable.getBaseType()) {
            rpt.exportInfo.put("BASE_CURRENCY", "true")
        }
        // Export styles are cleared and the config is saved with the report before it is returned.
        clearStylesForExport(rpt)
        storeReportSettings(config, rpt)
        return rpt
    }
}
