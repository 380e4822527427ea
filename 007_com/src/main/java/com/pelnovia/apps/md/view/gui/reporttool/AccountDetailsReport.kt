package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.OnlineService
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.BalanceType
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport.Companion.BalanceResult
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice
import com.pelnovia.awt.GridC

import java.util.Locale

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class AccountDetailsReport : ReportGenerator() {

    /**
     * The return symbol U+23CE, used to keep a multi-line comment in one cell.
     */
    private val LINEFEED_SYMBOL = "\u23CE"

    /**
     * These keys are written to the stored settings in generate and read back in setParameters.
     * Renaming one loses previously saved choices.
     */
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"
    private val PARAM_ONLY_SHOW_ACCTS_WITH_DETAILS = "only_show_accts_with_details"
    private val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
    private val PARAM_SHOW_ACCT_BALANCES = "show_account_balances"
    private val PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS = "only_show_non_zero_bal_accts"
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"
    private val PARAM_SHOW_COMMENTS = "show_comments"
    private val PARAM_SHOW_OL_LEDGER_BALANCE = "show_ol_ledger_balance"
    private val PARAM_SHOW_OL_AVAILABLE_BALANCE = "show_ol_available_balance"

    /** the UI controls  */
    private var balanceTypeChoices: Array<BalanceTypeChoice>? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var balanceChoice: JComboBox<BalanceTypeChoice>? = null
    private var accountList: AccountSelectList? = null
    private var showAcctBalancesCheckBox: JCheckBox? = null
    private var onlyShowAcctsWithDetailsCheckBox: JCheckBox? = null
    private var onlyShowNonZeroBalAcctsCheckBox: JCheckBox? = null
    private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var showCommentsCheckBox: JCheckBox? = null
    private var showOlLedgerBalanceCheckbox: JCheckBox? = null
    private var showOlAvailableBalanceCheckBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null

    /**
     * The constant names are written as the record key in export, so renaming one changes the
     * exported data.
     */
    private enum class RecordKey {
        H, AD, ATST, GT;

        fun description(strings: MDStrings): String {
            return when (this) {
                H -> strings.xprt_key_h
                AD -> strings.xprt_key_ad
                ATST -> strings.xprt_key_atst
                GT -> strings.xprt_key_gt
            }
        }
    }


    /**
     * Columns are added in this declaration order, so reordering the constants reorders the
     * report, including exported columns. The names are also the column IDs used by every getCell
     * lookup.
     */
    private enum class ColumnID {
        account_type,
        account,
        bank_name,
        ol_ledger_balance,
        ol_ledger_date,
        ol_available_balance,
        ol_available_date,
        balance_acct_curr,
        account_currency,
        balance_report_curr,
        currency_report_curr,
        account_number,
        bank_code,
        expiry,
        status_flag,
        hide_summary_page_when_zero_flag,
        networth_flag,
        downloads_flag,
        online_account_number,
        online_bank_code,
        start_date,
        initial_balance,
        balance_adjustment,
        default_cat,
        full_account_path,
        base_account,
        parent_account,
        depth,
        comments,
        record_key
    }

  /**
   * Running totals for one account or a group, kept in the account's currency and in the report
   * currency. Anything added to a TotalBalances that has a grandTotal is added to the grandTotal
   * as well.
   */
  private class TotalBalances(
        val account: Account,
        val balanceType: BalanceType,
        val targetCurrency: CurrencyType,
        val grandTotal: TotalBalances?,
        skipBalance: Boolean = false,
        val showOlLedgerBalance: Boolean,
        val showOlAvailableBalance: Boolean
    ) {

        /**
         * the currency of the account (the local balance below is in this currency)
         */
        val accountCurrency: CurrencyType = account.currencyType

        /**
         * a running balance of all accounts added to this total, in terms of this
         * account's currency.
         */
        var localBalance: Long = 0

        /**
         * a running balance of all accounts added to this total, in terms of the
         * report currency.
         */
        var targetBalance: Long = 0

        // the balance details of this account, including online balances when requested
        val balanceResult = AccountBalanceReport.getBalance(
            account,
            balanceType,
            account.accountType.isCategory,
            true,
            showOlLedgerBalance,
            showOlAvailableBalance,
            null
        )

        /**
         * This block must stay below the balanceResult, localBalance and targetBalance
         * declarations. Kotlin runs initializers in declaration order, so moving it up would add
         * to totals that are not yet set and pass an unset balanceResult.
         */
        init {
            if (!skipBalance) {
                // The result computed for the property is passed on, so the account's balance is
                // not fetched a second time.
                addAcctBalToTotal(account, balanceResult)
            }
        }

        /**
         * Converts one account's balance into this total's account currency and into the report
         * currency. Both converted amounts are added here and to the grand total, if one is set.
         * The isCategory flag passed to getBalance is always that of this total's own account, not
         * of addAcct.
         */
        fun addAcctBalToTotal(addAcct: Account, balanceResult: BalanceResult? = null) {
            val result = balanceResult ?: AccountBalanceReport.getBalance(
                addAcct,
                balanceType,
                account.accountType.isCategory,
                true,
                showOlLedgerBalance,
                showOlAvailableBalance,
                null
            )
            val bal = result.balance
            val localBal = CurrencyUtil.convertValue(bal, addAcct.currencyType, accountCurrency)
            val targetBal = CurrencyUtil.convertValue(bal, addAcct.currencyType, targetCurrency)
            localBalance += localBal
            targetBalance += targetBal
            addToGrandTotals(localBal, targetBal)
        }

        private fun addToGrandTotals(localBal: Long, targetBal: Long) {
            grandTotal?.let {
                it.localBalance += localBal
                it.targetBalance += targetBal
            }
        }

        /**
         * create a copy of this TotalBalances
         */
        fun clone(): TotalBalances {
            // skipBalance is true, so the copy adds nothing to the grand total. It only carries
            // over the two running sums.
            val clonedBalance = TotalBalances(account, balanceType, targetCurrency, grandTotal, true, showOlLedgerBalance, showOlAvailableBalance)
            clonedBalance.localBalance = localBalance
            clonedBalance.targetBalance = targetBalance
            return clonedBalance
        }

        override fun toString(): String {
            return "TotalBalances: account: '$account' curr: ${accountCurrency.idString} balance type: $balanceType" +
                    " balance: ${accountCurrency.formatFancy(localBalance, '.')} target currency: ${targetCurrency.idString}" +
                    " balance: ${targetCurrency.formatFancy(targetBalance, '.')}" +
                    " (grandTotal: ${if (grandTotal != null) "<present>" else "<not present>"}) balanceResult: $balanceResult"
        }
    }

    // a map of account type to the string key of the section heading
    private val ACCOUNT_TYPE_TO_SECTION_TAG = mapOf(
        AccountType.BANK to "home_bank_balances",
        AccountType.CREDIT_CARD to "home_cc_balances",
        AccountType.INVESTMENT to "home_invst_balances",
        AccountType.ASSET to "home_asset_balances",
        AccountType.LIABILITY to "home_liability_balances",
        AccountType.LOAN to "home_loan_balances"
        // AccountType.SECURITY is excluded as we wouldn't use that here
    )

    /**
     * Set once per generate, so every row compares against the same date. The -1 start marks no
     * date as old before the first run.
     */
    private var oldOnlineBalanceDateCutoff = -1

    override fun getName(): String = strings.account_details

    override fun isDefaultLandscape(): Boolean = false

    override fun canGenerateExportData(): Boolean = true

    override fun getExportKeyDescriptions(): Map<String, String> {
        return RecordKey.entries.associate { it.name to it.description(strings) }
    }

    override fun setParameters(config: SyncRecord?) {
        val reset = checkForResetSignal(config)
        // The controls must exist before the !! lookups below. Without a reset this call reuses an
        // existing panel and creates nothing new.
        getConfigPanel(reset) // create if not done already

        // if we were given parameters, set them as the defaults
        val newDefaults = checkForDefaultSettings(config, reset)

        // the controls were created by getConfigPanel above
        val currencyChoice = this.currencyChoice!!
        val balanceChoice = this.balanceChoice!!
        val balanceTypeChoices = this.balanceTypeChoices!!
        val accountList = this.accountList!!
        val showAcctBalancesCheckBox = this.showAcctBalancesCheckBox!!
        val onlyShowNonZeroBalAcctsCheckBox = this.onlyShowNonZeroBalAcctsCheckBox!!
        val onlyShowAcctsWithDetailsCheckBox = this.onlyShowAcctsWithDetailsCheckBox!!
        val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
        val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
        val showOlLedgerBalanceCheckbox = this.showOlLedgerBalanceCheckbox!!
        val showOlAvailableBalanceCheckBox = this.showOlAvailableBalanceCheckBox!!
        val showCommentsCheckBox = this.showCommentsCheckBox!!
        val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!

        if (newDefaults.containsKey("to_curr_id")) {
            // An absent or unknown currency ID falls back first to the current selection, then to
            // the base currency.
            val ct = (currencyChoice.selectedItem as? CurrencyType) ?: book.currencies.baseType
            val currName = newDefaults.getString("to_curr_id", ct.idString)
            val currencyType = ctable.getCurrencyByIDString(currName) ?: ctable.baseType
            currencyChoice.selectedItem = currencyType
        }
        showAcctBalancesCheckBox.isSelected = newDefaults.getBoolean(PARAM_SHOW_ACCT_BALANCES, true)

        // set the chooser balance
        run {
            // If no choice matches the stored key, the previous selection is left unchanged.
            val balanceTypeKey = newDefaults.getString("balance") ?: BalanceType.DEFAULT.configKey
            for (balTypeChoice in balanceTypeChoices) {
                if (balTypeChoice.value.configKey == balanceTypeKey) {
                    balanceChoice.selectedItem = balTypeChoice
                    break
                }
            }
            // the balance chooser is only enabled while balances are shown
            balanceChoice.isEnabled = showAcctBalancesCheckBox.isSelected
        }
        // set the list of accounts option
        if (newDefaults.containsKey("accounts")) {
            GraphReportUtil.selectIndices(
                book,
                newDefaults.getStr("accounts", ""),
                accountList
            )
        }
        onlyShowNonZeroBalAcctsCheckBox.isSelected = newDefaults.getBoolean(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS, false)
        onlyShowActiveAccountsCheckBox.isSelected = newDefaults.getBoolean(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, false)
        onlyShowAcctsWithDetailsCheckBox.isSelected = newDefaults.getBoolean(PARAM_ONLY_SHOW_ACCTS_WITH_DETAILS, false)
        onlyShowNWAccountsBox.isSelected = newDefaults.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false)

        showOlLedgerBalanceCheckbox.isSelected = newDefaults.getBoolean(PARAM_SHOW_OL_LEDGER_BALANCE, false)
        showOlAvailableBalanceCheckBox.isSelected = newDefaults.getBoolean(PARAM_SHOW_OL_AVAILABLE_BALANCE, false)

        showCommentsCheckBox.isSelected = newDefaults.getBoolean(PARAM_SHOW_COMMENTS, false)

        showAllColumnsCheckBox.isSelected = newDefaults.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)
    }

    /**
     * @return the configPanel that contains components to customize the report
     */
    @Synchronized override fun getConfigPanel(reset: Boolean): JPanel {
        // Without a reset the panel and its controls are built once and reused. A reset rebuilds
        // all of them.
        if (!reset) {
            this.configPanel?.let { return it }
        }

        // create the controls
        setupConfigPanel(reset)
        var y = 0

        currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))

        balanceTypeChoices = BalanceType.entries.map { BalanceTypeChoice(mdGUI, it) }.toTypedArray()
        balanceChoice = JComboBox(balanceTypeChoices)
        onlyShowActiveAccountsCheckBox = JCheckBox(mdGUI.strings.only_show_active_accounts)
        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)

        showAcctBalancesCheckBox = JCheckBox(strings.show_acct_balances).apply {
            addItemListener { e ->
                val selected = (e.source as JCheckBox).isSelected
                balanceChoice?.isEnabled = selected
                showOlLedgerBalanceCheckbox?.isEnabled = selected
                showOlAvailableBalanceCheckBox?.isEnabled = selected
            }
        }
        onlyShowAcctsWithDetailsCheckBox = JCheckBox(strings.only_show_accts_with_details)
        onlyShowNonZeroBalAcctsCheckBox = JCheckBox(strings.only_show_non_zero_balance_accounts)
        onlyShowNWAccountsBox = JCheckBox(mdGUI.strings.only_show_nw_accounts)
        showOlLedgerBalanceCheckbox = JCheckBox(strings.show_online_ledger_balance)
        showOlAvailableBalanceCheckBox = JCheckBox(strings.show_online_available_balance)
        showCommentsCheckBox = JCheckBox(mdGUI.strings.show_comments)

        setupAccountSelector()

        // setup the panel containing our options
        val configPanel = this.configPanel!!
        val currencyChoice = this.currencyChoice!!
        val balanceChoice = this.balanceChoice!!
        val showAcctBalancesCheckBox = this.showAcctBalancesCheckBox!!
        val onlyShowNonZeroBalAcctsCheckBox = this.onlyShowNonZeroBalAcctsCheckBox!!
        val onlyShowAcctsWithDetailsCheckBox = this.onlyShowAcctsWithDetailsCheckBox!!
        val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
        val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
        val showOlLedgerBalanceCheckbox = this.showOlLedgerBalanceCheckbox!!
        val showOlAvailableBalanceCheckBox = this.showOlAvailableBalanceCheckBox!!
        val showCommentsCheckBox = this.showCommentsCheckBox!!
        val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!
        val accountList = this.accountList!!

        // Without multi-currency the chooser is not shown but still exists, so generate reads its
        // default selection.
        if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
            configPanel.add(
                JLabel(strings.report_currency.labelify),
                GridC.getc(1, y).label()
            )
            configPanel.add(currencyChoice, GridC.getc(2, y++).field())
        }

        configPanel.add(showAcctBalancesCheckBox, GridC.getc(2, y++).field())
        // offset the balance chooser from the other options
        configPanel.add(balanceChoice, GridC.getc(2, y++).field().leftInset(20))
        // follow with the various toggles
        configPanel.add(onlyShowNonZeroBalAcctsCheckBox, GridC.getc(2, y++).field())
        configPanel.add(onlyShowActiveAccountsCheckBox, GridC.getc(2, y++).field())

        configPanel.add(onlyShowNWAccountsBox, GridC.getc(2, y++).field())
        configPanel.add(onlyShowAcctsWithDetailsCheckBox, GridC.getc(2, y++).field())
        configPanel.add(showOlLedgerBalanceCheckbox, GridC.getc(2, y++).field())
        configPanel.add(showOlAvailableBalanceCheckBox, GridC.getc(2, y++).field())
        configPanel.add(showCommentsCheckBox, GridC.getc(2, y++).field())

        // and the account selector
        accountList.layoutComponentUI()
        val accountSelectPanel = accountList.view
        // The account list takes all spare space in the panel. The later show-all-columns box
        // stays at the bottom.
        configPanel.add(
            accountSelectPanel, GridC.getc(2, y++)
                .field()
                .wxy(1f, 1f)
                .fillboth()
        )
        // add show all columns at the bottom
        configPanel.add(showAllColumnsCheckBox, GridC.getc(2, y++).field())

        return configPanel
    }

    override fun generate(): Any? {
        // pull from preferences
        loadSettingsFromPreferences()

        // create the empty parameter config in case the user plans to export this data
        val config = SyncRecord()
        // turn the GUI options into parameters for the report
        val currencyChoice = this.currencyChoice!!
        val balanceChoice = this.balanceChoice!!
        val accountList = this.accountList!!
        val showAcctBalancesCheckBox = this.showAcctBalancesCheckBox!!
        val onlyShowNonZeroBalAcctsCheckBox = this.onlyShowNonZeroBalAcctsCheckBox!!
        val onlyShowAcctsWithDetailsCheckBox = this.onlyShowAcctsWithDetailsCheckBox!!
        val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
        val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
        val showOlLedgerBalanceCheckbox = this.showOlLedgerBalanceCheckbox!!
        val showOlAvailableBalanceCheckBox = this.showOlAvailableBalanceCheckBox!!
        val showCommentsCheckBox = this.showCommentsCheckBox!!
        val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!

        val selectedCurrency: CurrencyType = (currencyChoice.selectedItem as? CurrencyType)
            ?: book.currencies.baseType
        config.put("to_curr_id", selectedCurrency.idString)
        val balanceKeyChoice = (balanceChoice.selectedItem as BalanceTypeChoice).value
        config.put("balance", balanceKeyChoice.configKey)

        // get the selected accounts and convert indices to a list of ids
        val accountFilter = accountList.accountFilter
        // The stored settings keep the checkboxes as ticked, before the online flags are narrowed
        // below. A rerun therefore restores the user's choices, not the effective ones.
        config.put("accounts", GraphReportUtil.encodeAcctList(accountList))
        val showAcctBalances = showAcctBalancesCheckBox.isSelected
        config.put(PARAM_SHOW_ACCT_BALANCES, showAcctBalances)
        val onlyShowNonZeroBalAccts = onlyShowNonZeroBalAcctsCheckBox.isSelected
        config.put(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS, onlyShowNonZeroBalAccts)
        val onlyShowAcctsWithDetails = onlyShowAcctsWithDetailsCheckBox.isSelected
        config.put(PARAM_ONLY_SHOW_ACCTS_WITH_DETAILS, onlyShowAcctsWithDetails)
        val onlyShowActiveAccts = onlyShowActiveAccountsCheckBox.isSelected
        config.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, onlyShowActiveAccts)
        val onlyShowNWAccounts = onlyShowNWAccountsBox.isSelected
        config.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNWAccounts)
        var showOlLedgerBalance = showOlLedgerBalanceCheckbox.isSelected
        config.put(PARAM_SHOW_OL_LEDGER_BALANCE, showOlLedgerBalance)
        var showOlAvailableBalance = showOlAvailableBalanceCheckBox.isSelected
        config.put(PARAM_SHOW_OL_AVAILABLE_BALANCE, showOlAvailableBalance)

        val showComments = showCommentsCheckBox.isSelected
        config.put(PARAM_SHOW_COMMENTS, showComments)

        val showAllColumns = showAllColumnsCheckBox.isSelected
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)


        val report = Report2()
        // online balances are only shown along with the account balances
        showOlLedgerBalance = showAcctBalances && showOlLedgerBalance
        // Together with the line above, online balance columns and values appear only while
        // account balances are shown.
        showOlAvailableBalance = showAcctBalances && showOlAvailableBalance

        if (selectedCurrency == book.currencies.baseType) {
            // mark this report as being in the base currency
            report.exportInfo.put("BASE_CURRENCY", "true")
        }

        // title of the report
        report.title(getName())
        if (showAcctBalances) {
            report.subTitle(
                (mdGUI.getStr(balanceKeyChoice.resourceKey).labelify) +
                        strings.report_currency.labelify + selectedCurrency.idString
            )
        }
        // Export keeps blank columns so the column set does not depend on the data.
        report.setHideBlankColumns(!isDataExportMode)
        val balTypeStr = res.getBalanceType(balanceKeyChoice)

        // build the set of columns
        // hide certain columns based on user choice
        for (col in ColumnID.entries) {
            when (col) {
                ColumnID.account_type ->
                    report.addColumn(col.name)
                        .title(strings.account_type)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.account ->
                    report.addColumn(col.name)
                        .title(strings.account)
                        .hidden(false)
                        .hideIfBlank(false)

                ColumnID.bank_name ->
                    report.addColumn(col.name)
                        .title(strings.bank_name)
                        .hidden(false)
                        .hideIfBlank(false)

                ColumnID.ol_ledger_balance ->
                    report.addColumn(col.name)
                        .title(strings.ol_ledger_bal)
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(!showOlLedgerBalance)
                        .hideIfBlank(true)

                ColumnID.ol_ledger_date ->
                    report.addColumn(col.name)
                        .title(strings.ol_ledger_date)
                        .hidden(!showOlLedgerBalance)
                        .hideIfBlank(true)

                ColumnID.ol_available_balance ->
                    report.addColumn(col.name)
                        .title(strings.ol_avail_bal)
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(!showOlAvailableBalance)
                        .hideIfBlank(true)

                ColumnID.ol_available_date ->
                    report.addColumn(col.name)
                        .title(strings.ol_avail_date)
                        .hidden(!showOlAvailableBalance)
                        .hideIfBlank(true)

                ColumnID.balance_acct_curr ->
                    // the title is split over two lines in display mode
                    report.addColumn(col.name)
                        .title(
                            "$balTypeStr${if (isDataExportMode) " " else "\n"}" +
                                    "(${strings.account_currency.lowercase(Locale.getDefault())})"
                        )
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(!showAcctBalances)
                        .hideIfBlank(true)

                ColumnID.account_currency ->
                    // shown along with the account balances, and always in data export
                    report.addColumn(col.name)
                        .title(strings.account_currency)
                        .hidden(!showAcctBalances && !isDataExportMode)
                        .hideIfBlank(true)

                ColumnID.balance_report_curr ->
                    // in display mode the title includes the report currency's ID
                    report.addColumn(col.name)
                        .title(
                            if (!isDataExportMode) {
                                "$balTypeStr\n${getCurrencySuffix(selectedCurrency, null, true)}"
                            } else {
                                "$balTypeStr (${strings.report_currency.lowercase(Locale.getDefault())})"
                            }
                        )
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(!showAcctBalances)
                        .hideIfBlank(false)

                ColumnID.currency_report_curr ->
                    // only shown in data export, along with the report currency balances
                    report.addColumn(col.name)
                        .title(strings.report_currency)
                        .hidden(!showAcctBalances || !isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.account_number ->
                    report.addColumn(col.name)
                        .title(strings.account_number)
                        .hidden(false)
                        .hideIfBlank(false)

                ColumnID.bank_code ->
                    report.addColumn(col.name)
                        .title(strings.ofx_bank_id)
                        .hidden(false)
                        .hideIfBlank(false)

                ColumnID.expiry ->
                    report.addColumn(col.name)
                        .title(strings.cc_exp)
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.status_flag ->
                    report.addColumn(col.name)
                        .title(strings.status)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(true)

                ColumnID.hide_summary_page_when_zero_flag ->
                    report.addColumn(col.name)
                        .title(strings.hide)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(true)

                ColumnID.networth_flag ->
                    report.addColumn(col.name)
                        .title(strings.net_worth)
                        .hidden(!showAllColumns && !isDataExportMode)
                        .hideIfBlank(true)

                ColumnID.downloads_flag ->
                    report.addColumn(col.name)
                        .title(strings.download)
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.online_account_number ->
                    report.addColumn(col.name)
                        .title("OFX ${strings.account_number}")
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.online_bank_code ->
                    report.addColumn(col.name)
                        .title("OFX ${strings.ofx_bank_id}")
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)
                ColumnID.start_date ->
                    report.addColumn(col.name)
                        .title(strings.report_begindate)
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.initial_balance ->
                    report.addColumn(col.name)
                        .title(strings.start_bal)
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.balance_adjustment ->
                    report.addColumn(col.name)
                        .title(strings.balance_adjustment)
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.default_cat ->
                    report.addColumn(col.name)
                        .title(strings.default_category)
                        .hidden(!showAllColumns)
                        .hideIfBlank(true)

                ColumnID.full_account_path ->
                    report.addColumn(col.name)
                        .title(strings.full_account_path)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.base_account ->
                    report.addColumn(col.name)
                        .title(strings.acct_type0)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.parent_account ->
                    report.addColumn(col.name)
                        .title(strings.parent_acct)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.depth ->
                    report.addColumn(col.name)
                        .title(strings.depth)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(false)

                ColumnID.record_key ->
                    report.addColumn(col.name)
                        .title(strings.export_record_key)
                        .hidden(!isDataExportMode)
                        .hideIfBlank(false)
                        .description(strings.xprt_key)

                ColumnID.comments ->
                    report.addColumn(col.name)
                        .title(strings.sec_comments)
                        .hidden(!showComments)
                        .hideIfBlank(true)
            }
        }
        if (!isDataExportMode) {
            // pin the account name on the left for the interactive report
            report.setLeftPinnedColumnID(ColumnID.account.name)
        }

        val accountSet = accountFilter.buildIncludedAccountList(book).filterNotNull()
        // in display mode, wrap the currency column titles onto a second line
        if (!isDataExportMode) {
            // Only the first space becomes a line break. A title of "A B C" shows "A" over "B C".
            // Missing columns are passed over by forEachColumn.
            report.forEachColumn(listOf(ColumnID.account_currency, ColumnID.currency_report_curr)) {
                it.title(it.title.replaceFirst(" ", "\n"))
            }
        }

        // online balances dated before this cutoff are marked as not recent
        oldOnlineBalanceDateCutoff =
            DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -1, 0)

        val success = generateAccountDetailsReport(
            report,
            selectedCurrency,
            balanceKeyChoice,
            accountSet,
            accountFilter,
            onlyShowNonZeroBalAccts,
            onlyShowActiveAccts,
            onlyShowNWAccounts,
            onlyShowAcctsWithDetails,
            showAllColumns,
            showAcctBalances,
            showOlLedgerBalance,
            showOlAvailableBalance
        )
        // Settings are stored only for a report that has rows. Otherwise the caller gets null and
        // the previous settings stay.
        if (success && report.rowCount > 0) {
            // store the options for the next time the report is run
            storeReportSettings(config, report)
            return report
        }
        return null
    }

    /** called by the report manager after a report is removed and ready for memory cleanup  */
    override fun goneAway() {
        // The account list is released before the base cleanup runs.
        accountList?.cleanUp()
        super.goneAway()
    }

    private fun setupAccountSelector() {
        val accountFilter = buildAccountFilter(null)
        val components = AccountSelectList(mdGUI)
        components.accountFilter = accountFilter
        components.setMode(AccountSelectListMode.MODE_ACCOUNT)
        // Selecting a parent also selects its sub-accounts.
        components.setAutoSelectChildAccounts(true)
        this.accountList = components
    }

    /**
     * Build an AccountFilter for the Account Details Report that only allows certain
     * account types. Accounts excluded by an existing filter stay excluded.
     */
    private fun buildAccountFilter(existing: AccountFilter?): AccountFilter {
        val filter = AccountFilter("all_accounts")
        filter.addAllowedType(AccountType.BANK)
        filter.addAllowedType(AccountType.CREDIT_CARD)
        filter.addAllowedType(AccountType.INVESTMENT)
        filter.addAllowedType(AccountType.ASSET)
        filter.addAllowedType(AccountType.LIABILITY)
        filter.addAllowedType(AccountType.LOAN)
        // The full list is built from this same filter, so only the six allowed types are offered
        // for selection.
        filter.setFullList(FullAccountList(book, filter, true))

        val accountFilter = filter
        // Only accounts whose type the existing filter allowed, and which it rejected, are
        // excluded. Accounts of types it did not allow stay included.
        existing?.let {
            // pre-filter with accounts included in the existing
            val previouslyAllowedTypes = it.allowedTypes
            val includedAccounts = accountFilter.buildIncludedAccountList(book)
            for (a in includedAccounts) {
                if (previouslyAllowedTypes.contains(a.accountType)) {
                    if (!it.filter(a)) {
                        accountFilter.exclude(a)
                    }
                }
            }
        }
        return accountFilter
    }

    /**
     * generate a section for each account type found in the selected accounts,
     * followed by the grand total
     */
    private fun generateAccountDetailsReport(
        report: Report2,
        selectedCurrency: CurrencyType,
        balanceType: BalanceType,
        accountSet: List<Account>,
        accountFilter: AccountFilter,
        onlyShowNonZeroBalAccts: Boolean,
        onlyShowActiveAccts: Boolean,
        onlyShowNWAccounts: Boolean,
        onlyShowAcctsWithDetails: Boolean,
        showAllColumns: Boolean,
        showAcctBalances: Boolean,
        showOlLedgerBalance: Boolean,
        showOlAvailableBalance: Boolean
    ): Boolean {

        // net worth calculators used to filter the accounts and to flag those usually excluded from net worth
        val explicitNWCalculator = NetWorthCalculator(book, selectedCurrency).apply {
            this.balanceType = balanceType.standardBalanceType()
            // When only net worth accounts are wanted, per-account net worth flags decide which
            // accounts are listed. Otherwise every account passes those flags.
            ignoreAccountSpecificNetWorthFlags = !onlyShowNWAccounts
        }
        // This calculator always honours per-account flags. Its filter marks accounts that are
        // net-worth eligible but usually excluded, without removing them.
        val generalNWCalculator = NetWorthCalculator(book, selectedCurrency).apply {
            this.balanceType = balanceType.standardBalanceType()
            ignoreAccountSpecificNetWorthFlags = false
        }
        val generalNWFilter = generalNWCalculator.accountFilter

        // the grand total, accumulated by the accounts of every section
        val grandTotalBalances = TotalBalances(
            book.rootAccount,
            balanceType,
            selectedCurrency,
            null,
            false,
            showOlLedgerBalance,
            showOlAvailableBalance
        )

        // generate each account section, in the order of the section map
        val acctTypes = ACCOUNT_TYPE_TO_SECTION_TAG.keys
        // SECURITY has no entry in the map, so it never gets a section of its own.
        for (acctType in acctTypes) {
            // mapOf keeps insertion order, so sections follow the map's order. A section is
            // attempted only if a selected account has that type.
            if (hasAnyOfType(accountSet, acctType)) {
                generateAcctSection(
                    report,
                    acctType,
                    balanceType,
                    accountFilter,
                    selectedCurrency,
                    onlyShowNonZeroBalAccts,
                    onlyShowActiveAccts,
                    onlyShowAcctsWithDetails,
                    explicitNWCalculator,
                    generalNWFilter,
                    grandTotalBalances,
                    showAllColumns,
                    showAcctBalances,
                    showOlLedgerBalance,
                    showOlAvailableBalance
                )
            }
        }
        // generate the grand total
        if (showAcctBalances) {
            // In export with totals suppressed, generateTotalRow writes nothing, so no grand total
            // row appears.
            generateTotalRow(
                report,
                true,
                null,
                grandTotalBalances,
                showAcctBalances
            )
        } else if (!isDataExportMode) {
            // if we don't show totals on the last line, show a manual separator
            addSepRow(report)
            // and an empty grand total row
            val row = report.addRow()
            // Display mode still ends with a grand-total-styled row when balances are hidden.
            row.getCell(ColumnID.comments.name)
            row.setDefaultTotal(CellStyle.Total.GRAND)
        }

        // Separator and header rows count too, so any section header makes this true.
        return report.rowCount > 0
    }

    private fun hasAnyOfType(accountList: List<Account>, accountType: AccountType): Boolean {
        return accountList.any { it.accountType == accountType }
    }

    //////////////////////////////////////
    // field extractors
    //////////////////////////////////////

    /**
     * Returns the credit card expiry date as a string or null if Account is not a CC
     * or has no expiry date set.
     */
    private fun getCreditCardExpiry(acct: Account): String? {
        if (acct.accountType == AccountType.CREDIT_CARD) {
            // A month of 1 with year 2000 counts as no expiry set. Otherwise the result looks like
            // "03/2027".
            if (acct.cardExpirationMonth != 1 || acct.cardExpirationYear != 2000) {
                return String.format(
                    "%02d/%04d", acct.cardExpirationMonth, acct.cardExpirationYear
                )
            }
        }
        return null
    }

    private fun getBankName(acct: Account): String? {
        // Investment accounts keep their bank in institutionName, the others in bankName. Blank
        // values become null.
        val reportBank: String? = if (acct.accountType == AccountType.INVESTMENT) {
            acct.institutionName
        } else {
            acct.bankName
        }
        return reportBank.nullIfBlank
    }

    private fun getAccountNumber(acct: Account): String? {
        val reportNumber: String? = when (acct.accountType) {
            AccountType.INVESTMENT -> {
                acct.investAccountNumber
            }
            AccountType.CREDIT_CARD -> {
                acct.cardNumber
            }
            else -> {
                acct.bankAccountNumber
            }
        }
        return reportNumber.nullIfBlank
    }

    private fun hasAccountDetails(acct: Account, showAllColumns: Boolean): Boolean {
        // OFX numbers count as details only when all columns are shown. Those columns are hidden
        // otherwise.
        return getAccountNumber(acct).nullIfBlank != null ||
                acct.bankCode.nullIfBlank != null ||
                (showAllColumns &&
                        (getOfxAccountNumber(acct) != null || getOfxBankCode(acct) != null))
    }

    /**
     * for a given subsection, add total amounts converted to the report currency
     */
    private fun generateTotalRow(
        rpt: Report2,
        grandTotal: Boolean,
        acctType: AccountType?,
        totalBalances: TotalBalances,
        showAcctBalances: Boolean
    ) {
        // When export totals are suppressed, section and grand totals are both left out. The
        // section headers are dropped as well.
        if (shouldSkipTotalsWhenDataExport) {
            return
        }

        val acctTypeText: String? = acctType?.let {
            getSectionText(it)
        }
        val targetCurrency = totalBalances.targetCurrency

        // Without balances there is nothing to total. Display mode still gets a subtotal-styled
        // blank line as a visual break.
        if (!showAcctBalances) {
            // we don't show balances, so just add a blank subtotal line as a separator
            if (!isDataExportMode) {
                // when exporting data, skip total rows
                val row = rpt.addRow()
                row.getCell(ColumnID.account_type.name)
                row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
            }
            return
        }

        addSepRow(rpt)
        val row = rpt.addRow()
        val atc = row.getCell(ColumnID.account_type.name)
        atc?.text(acctType?.toString() ?: strings.total)

        val ac = row.getCell(ColumnID.account.name)
        // Gives "<section text> - <total>" plus " (<currency ID>)" in display mode. The grand
        // total has no section text.
        val cellText = acctTypeText?.let { "$it - " }.orEmpty() +
                strings.total +
                (if (!isDataExportMode) {
                    getCurrencySuffix(targetCurrency, null, true)
                } else {
                    ""
                })
        // Only section totals get the account type description. The grand total has no type.
        ac?.text(cellText)?.let {
            if (acctType != null) {
                it.description(res.getAccountType(acctType))
            }
        }

        val tc = row.getCell(ColumnID.balance_report_curr.name)
            ?.text(formatValue(targetCurrency, totalBalances.targetBalance, true))
        val cc = row.getCell(ColumnID.currency_report_curr.name)
        cc?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
        // Section totals get ATST and the grand total gets GT, so exported rows can be told apart
        // without their text.
        addRecordKey(row, if (grandTotal) RecordKey.GT else RecordKey.ATST) // always set

        // comments
        row.getCell(ColumnID.comments.name)

        if (!isDataExportMode) {
            // set the color while in display mode
            tc?.colorForAmount(totalBalances.targetBalance)

            // and make the row bold
            row.setDefaultTotal(if (grandTotal) CellStyle.Total.GRAND else CellStyle.Total.SUBTOTAL)
            row.setDefaultStyle(CellStyle.Style.BOLD)
        }

        // and add a blank row after a subtotal
        if (!grandTotal) {
            // Only section totals are followed by a spacer. The grand total ends the report.
            addSepRow(rpt)
        }
    }

    /**
     * generate the section for one account type: a header row, the rows of the
     * accounts of that type and a total row
     */
    private fun generateAcctSection(
        rpt: Report2,
        acctType: AccountType,
        balanceType: BalanceType,
        accountFilter: AccountFilter,
        selectedCurrency: CurrencyType,
        onlyShowNonZeroBalAccts: Boolean,
        onlyShowActiveAccts: Boolean,
        onlyShowAcctsWithDetails: Boolean,
        explicitNWCalculator: NetWorthCalculator,
        generalNWFilter: AcctFilter,
        grandTotalBalances: TotalBalances,
        showAllColumns: Boolean,
        showAcctBalances: Boolean,
        showOlLedgerBalance: Boolean,
        showOlAvailableBalance: Boolean
    ) {
        // output a blank spacer row
        val sectionBlank = addSepRow(rpt)
        // output a header row
        val sectionHeader = getSectionHeader(rpt, acctType, selectedCurrency)

        // clone the grand totals so the section total can be found at the end
        // as the change of the grand total
        val sectionBalances = grandTotalBalances.clone()
        // The clone starts with targetBalance equal to the grand total before this section. Its
        // localBalance is zeroed because a section mixes account currencies and only the report
        // currency total is printed.
        sectionBalances.localBalance = 0

        // Taken after the spacer and header rows, so the comparison below sees only account rows.
        val origRow = rpt.rowCount // save so we know if we added anything

        addSubAccounts(
            rpt,
            book.rootAccount,
            acctType,
            balanceType,
            accountFilter,
            selectedCurrency,
            true,
            onlyShowNonZeroBalAccts,
            onlyShowActiveAccts,
            onlyShowAcctsWithDetails,
            explicitNWCalculator,
            generalNWFilter,
            grandTotalBalances,  // recorded running total
            showAllColumns,
            showOlLedgerBalance,
            showOlAvailableBalance
        )
        // In export mode sectionBlank is null, and sectionHeader is null when totals are
        // suppressed, hence the null checks.
        if (rpt.rowCount == origRow) {
            // we added nothing so don't add any extra lines
            sectionBlank?.let { rpt.removeRow(it) }
            sectionHeader?.let { rpt.removeRow(it) }
        } else {
            // the section total is how much the grand total grew
            sectionBalances.targetBalance = -(sectionBalances.targetBalance -
                    grandTotalBalances.targetBalance)
            // By now sectionBalances.targetBalance holds the section's growth of the grand total,
            // not a balance of its own. For example, a grand total of 500 before the section and
            // 1250 after gives -(500 - 1250) = 750. This only holds while every account row in the
            // section adds to grandTotalBalances.
            generateTotalRow(
                rpt,
                false,
                acctType,
                sectionBalances,
                showAcctBalances
            )
        }
    }

    /**
     * get the section description
     *
     */
    private fun getSectionText(acctType: AccountType): String {
        // The section text comes from the map's string key, so only types in the map have a
        // section name.
        return mdGUI.getStr(ACCOUNT_TYPE_TO_SECTION_TAG[acctType])
    }


    /**
     * build the header row of an account type section
     *
     */
    private fun getSectionHeader(
        rpt: Report2,
        type: AccountType,
        selectedCurrency: CurrencyType
    ): ReportRow? {
        // Header rows follow the same export setting as total rows.
        if (shouldSkipTotalsWhenDataExport) {
            return null
        }
        val row = rpt.addRow()
        val cell = row.getCell(ColumnID.account_type.name)  // hidden in display mode
        cell?.text(type.toString())

        val atc = row.getCell(ColumnID.account.name)
        atc?.text(getSectionText(type))?.description(res.getAccountType(type))

        val cc = row.getCell(ColumnID.currency_report_curr.name)
        cc?.text(getCurrencyIDStr(selectedCurrency))?.reference(selectedCurrency)
        addRecordKey(row, RecordKey.H)

        if (!isDataExportMode) {
            // in display mode we want some visual distinction on the section headers
            row.setDefaultStyle(CellStyle.Style.BOLD)
        }

        return row
    }

    /**
     * Builds one account's detail row from its TotalBalances. Balances, online values and flags
     * are read from there and from the account.
     */
    private fun getAccountRow(
        rpt: Report2,
        totalBalances: TotalBalances,
        generalNWFilter: AcctFilter
    ): ReportRow {
        val acct: Account = totalBalances.account
        val acctType: AccountType = acct.accountType

        // the balance in the account's currency
        val localAmount: String = if (totalBalances.localBalance == 0L && !isDataExportMode) {
            "" // special case not printing a 0 value in the display version of the report
        } else {
            // A zero balance is blank in display mode but written in export, so every exported row
            // has an amount.
            formatValue(totalBalances.accountCurrency, totalBalances.localBalance, true)
        }

        // the balance in the report currency
        val targetAmount: String = if (totalBalances.targetBalance == 0L && !isDataExportMode) {
            "" // special case not printing a 0 value in the display version of the report
        } else {
            formatValue(totalBalances.targetCurrency, totalBalances.targetBalance, true)
        }

        val localIsTargetCurrency: Boolean = totalBalances.accountCurrency == totalBalances.targetCurrency

        // status flags, shown as text in data export and as colors in display mode
        val usuallyExcludeNW =
            acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)
        // Together with usuallyExcludeNW above, these only affect the text and colour of the row.
        // Filtering happened in addSubAccounts.
        val isInactive: Boolean =
            acct.accountOrParentIsInactive

        val row = rpt.addRow() // add the new detail row

        // acct type is hidden in display mode but included as a column in data export mode
        val atc = row.getCell(ColumnID.account_type.name)
        atc?.text(acctType.toString())

        val ac = row.getCell(ColumnID.account.name)
        // Export uses the plain name because the depth, path and parent columns carry the
        // hierarchy there.
        ac?.text(if (isDataExportMode) acct.accountName else acct.getIndentedName())
            ?.description(res.getAccountType(acctType))

        // investment accounts show the institution name
        val bankName: String? = getBankName(acct)
        row.getCell(ColumnID.bank_name.name)?.text(bankName)

        val br = totalBalances.balanceResult
        // The online ledger and available values appear only when both the date and the balance of
        // that pair are present.
        if (br.olLedgerDate != null || br.olAvailableDate != null) {
            br.olLedgerDate?.let {
                val olDate = it.toInt()
                br.olLedgerBalance?.let {
                    val olBal = it.toLong()
                    val cellBal = row.getCell(ColumnID.ol_ledger_balance.name)?.text(formatValue(totalBalances.accountCurrency, olBal, true))
                    val cellDate = row.getCell(ColumnID.ol_ledger_date.name)?.text(_dateFormat.format(olDate))

                    // The "not recent" marking applies to display mode only. Export always carries
                    // the bare date and balance.
                    if (!isDataExportMode && olDate < oldOnlineBalanceDateCutoff) {
                        cellDate?.description(strings.ol_bal_not_recent)?.colorNegative()
                        cellBal?.description(strings.ol_bal_not_recent)?.colorNegative()
                    }
                }
            }
            br.olAvailableDate?.let {
                val availOlDate = it.toInt()
                br.olAvailableBalance?.let {
                    val availOlBal = it.toLong()
                    val cellBal = row.getCell(ColumnID.ol_available_balance.name)?.text(formatValue(totalBalances.accountCurrency, availOlBal, true))
                    val cellDate = row.getCell(ColumnID.ol_available_date.name)?.text(_dateFormat.format(availOlDate))

                    if (!isDataExportMode && availOlDate < oldOnlineBalanceDateCutoff) {
                        cellDate?.description(strings.ol_bal_not_recent)?.colorNegative()
                        cellBal?.description(strings.ol_bal_not_recent)?.colorNegative()
                    }
                }
            }
        }

        // the account currency balance is only shown when it differs from the report currency
        val tac = row.getCell(ColumnID.balance_acct_curr.name)
        // In both modes the account currency balance stays blank when it equals the report
        // currency, so the same amount is not shown twice.
        tac?.text(if (!localIsTargetCurrency) localAmount else null)
        // The currency ID is written whenever the currencies differ, and always in export so every
        // row names its currency.
        val cac = row.getCell(ColumnID.account_currency.name)

        // the account currency, with the currency as the cell's reference
        val currObj = if (!localIsTargetCurrency || isDataExportMode) {
            totalBalances.accountCurrency
        } else {
            null
        }
        cac?.text(currObj?.idString)?.reference(currObj)

        // the report currency balance appears in both modes
        val curr = row.getCell(ColumnID.balance_report_curr.name)
        curr?.text(targetAmount)
        row.getCell(ColumnID.currency_report_curr.name)?.text(totalBalances.targetCurrency.idString)
            ?.reference(totalBalances.targetCurrency)

        val accountNumberText = getAccountNumber(acct)
        row.getCell(ColumnID.account_number.name)?.text(accountNumberText)
        val bankCode = acct.bankCode
        row.getCell(ColumnID.bank_code.name)?.text(bankCode)

        val expiry = getCreditCardExpiry(acct)
        row.getCell(ColumnID.expiry.name)?.text(expiry)

        // render status_flag as text in data export, color in display mode
        row.getCell(ColumnID.status_flag.name)
            ?.text(if (isInactive) strings.account_is_inactive else null)

        // render hide_in_summary_page as text in data export, color in display mode
        val isHidden = (acct.hideOnHomePage && acct.balance == 0L)
        // The text column shows the hide flag whenever it is set. isHidden, which greys the
        // account in display mode, also needs a zero balance.
        row.getCell(ColumnID.hide_summary_page_when_zero_flag.name)?.text(if (acct.hideOnHomePage) strings.hide else null)

        // flag accounts that are usually excluded from net worth
        row.getCell(ColumnID.networth_flag.name)?.text(if (usuallyExcludeNW) strings.no else "")

        row.getCell(ColumnID.downloads_flag.name)?.text(getDownloadStr(acct))

        row.getCell(ColumnID.online_account_number.name)?.text(getOfxAccountNumber(acct))
        row.getCell(ColumnID.online_bank_code.name)?.text(getOfxBankCode(acct))

        val creationDate = _dateFormat.format(acct.creationDateInt)
        // A creation date of 0 or one after today gets the upper-cased error string appended, for
        // example "<date> ERROR".
        val sourceError = if (acct.creationDateInt != 0 && acct.creationDateInt <= DateUtil.getStrippedDateInt()) "" else " ${strings.error.uppercase()}"
        val startDate = "$creationDate$sourceError"
        row.getCell(ColumnID.start_date.name)?.text(startDate)

        val initialBal = acct.userUnadjustedStartBalance
        val initBalStr = if (initialBal != 0L) {
            formatValue(totalBalances.accountCurrency, initialBal.toLong(), true)
        } else {
            null
        }
        row.getCell(ColumnID.initial_balance.name)?.text(initBalStr)

        val balAdjustment = acct.balanceAdjustment
        val balAdjustmentStr: String? =
            if (balAdjustment != 0L) formatValue(
                totalBalances.accountCurrency,
                balAdjustment.toLong(),
                true
            ) else null
        row.getCell(ColumnID.balance_adjustment.name)?.text(balAdjustmentStr)

        val accountDepth: Int = acct.depth
        row.getCell(ColumnID.default_cat.name)?.text(AccountUtil.getDefaultCategoryForAcct(acct).getAccountName().nullIfBlank)

        val fullPath = acct.getFullAccountName()
        row.getCell(ColumnID.full_account_path.name)?.text(fullPath)

        val base = acct.getParentAtDepth(1)
        row.getCell(ColumnID.base_account.name)?.text(base?.accountName)
            ?.reference(base)

        // Accounts at depth 1 get no parent. For them the base account column already names the
        // account itself.
        val parent = if (accountDepth > 1) acct.parentAccount else null
        row.getCell(ColumnID.parent_account.name)?.text(parent?.accountName)
            ?.reference(parent)

        row.getCell(ColumnID.depth.name)?.text(accountDepth.toString())

        addRecordKey(row, RecordKey.AD) // always set

        // and the comment
        row.getCell(ColumnID.comments.name)?.text(acct.comment.nullIfBlank.stripLineFeeds())

        // set the reference for the row's cells
        row.setDefaultReference(acct)
        ////////////////////////////////////
        // color cells based on type
        if (!isDataExportMode) {
            // set the color while in display mode
            row.getCell(ColumnID.account.name)?.let {
                // Only the account name cell gets the status colour and description. The flag text
                // columns carry the same information for export.
                addStatusColorAndDescriptionToCells(
                    usuallyExcludeNW,
                    isInactive,
                    isHidden, // make hidden items "inactive"
                    it
                )
            }
            // Colours follow the balance sign. A blank zero balance still gets its colour call.
            row.getCell(ColumnID.balance_acct_curr.name)?.colorForAmount(totalBalances.localBalance)
            row.getCell(ColumnID.balance_report_curr.name)?.colorForAmount(totalBalances.targetBalance)
        }
        return row
    }

    /**
     * recurse through the accounts
     *
     * the applicable filters are:
     * acctType: the account type of the current section
     * accountFilter: which sub-set of accounts is currently in use
     * explicitNWCalculator: match networth accounts
     * onlyShowNonZeroBalAccts: whether to remove 0 balance accounts without sub-accounts
     * onlyShowActiveAccts: whether to include inactive accounts in the report
     * onlyShowAcctsWithDetails: whether to skip accounts without account number or bank code
     */
    private fun addSubAccounts(
        rpt: Report2,
        acct: Account,
        acctType: AccountType,
        balanceType: BalanceType,
        accountFilter: AccountFilter,
        selectedCurrency: CurrencyType,
        filter: Boolean,
        onlyShowNonZeroBalAccts: Boolean,
        onlyShowActiveAccts: Boolean,
        onlyShowAcctsWithDetails: Boolean,
        explicitNWCalculator: NetWorthCalculator,
        generalNWFilter: AcctFilter,
        grandTotalBalances: TotalBalances,
        showAllColumns: Boolean,
        showOlLedgerBalance: Boolean,
        showOlAvailableBalance: Boolean
    ) {
        val accountType = acct.accountType
        if (accountType == AccountType.SECURITY) {
            return  // we don't display security accounts in the reports
        }

        val explicitNWFilter = explicitNWCalculator.accountFilter

        // process each sub-account
        val i: MutableIterator<Account> = acct.getSubAccounts().iterator()
        while (i.hasNext()) {
            val subAcct: Account = i.next()
            // The check happens before the recursion, so an inactive account takes its whole
            // subtree with it.
            if (onlyShowActiveAccts && subAcct.accountOrParentIsInactive) continue

            val subType = subAcct.accountType
            // Account types are enum constants, so identity comparison equals equality here.
            val isDifferentType = (subType !== acctType)

            // at the top level of a section, skip accounts that don't fall into the section's account type
            if (filter && isDifferentType) continue
            // Inside a category section a category is kept when per-account net worth flags are
            // ignored or it matches the net worth filter. Every other account must match the
            // explicit net worth filter.
            if ((acctType.isCategory) &&
                (subAcct.accountType.isCategory) &&
                (explicitNWCalculator.ignoreAccountSpecificNetWorthFlags || explicitNWFilter.matches(subAcct))
            ) {
                // categories are kept regardless of their net worth flag when those flags are ignored
            } else {
                if (!explicitNWFilter.matches(subAcct)) continue // skip accounts flagged to not include in net worth
            }

            // does this (sub) account fall in the allowed set of accounts (account list shown by user)
            val isDisplayedType = accountFilter.isAllowedType(subType)
            // Only types the account filter allows can count as unwanted. Accounts of other types
            // are never skipped by this check.
            val skipUnwantedParent = isDisplayedType && !accountFilter.filter(subAcct)
            // An unwanted account with no sub-accounts is dropped outright. One with sub-accounts
            // is kept until its children are processed, and its own row is removed further down.
            if (skipUnwantedParent && (subAcct.subAccountCount == 0)) continue
            // skip accounts without details if only those with details are wanted
            val skipAsNoDetails = onlyShowAcctsWithDetails && !hasAccountDetails(subAcct, showAllColumns)
            // create the balance and track the running balance
            val totalBalances: TotalBalances
            // A skipped account still gets a TotalBalances because getAccountRow needs one to
            // build the row that is removed later.
            if (skipAsNoDetails || skipUnwantedParent) {
                totalBalances = TotalBalances(
                    subAcct, balanceType, selectedCurrency,
                    grandTotalBalances,  // provides access to the grand total for accumulation
                    true,  // don't add the account's balance
                    showOlLedgerBalance,
                    showOlAvailableBalance
                )
            } else {
                totalBalances = TotalBalances(
                    subAcct, balanceType, selectedCurrency,
                    grandTotalBalances,  // provides access to the grand total for accumulation
                    false,  // add the account's total now
                    showOlLedgerBalance,
                    showOlAvailableBalance
                )
                // if it's an investment account, add the balances of its displayed sub-accounts
                if (subAcct.accountType == AccountType.INVESTMENT) {
                    // These get the same inactive and net worth checks as the recursion would give
                    // them, so the investment total matches what a nested listing would include.
                    subAcct.subAccounts
                        .filter { it -> !(onlyShowActiveAccts && it.accountOrParentIsInactive) }
                        .filter { it -> explicitNWFilter.matches(it) }
                        .forEach { subAcctInv ->
                            totalBalances.addAcctBalToTotal(subAcctInv)
                        }
                }
            }

            // output a blank spacer row
            val depth = subAcct.depth
            var accountBlank: ReportRow? = null
            // Spacers surround only top-level accounts. A spacer is kept only when sub-account
            // rows follow it.
            if (depth <= 1) accountBlank = addSepRow(rpt) // only add on the top level accounts

            // output the account row
            val acctRow = getAccountRow(rpt, totalBalances, generalNWFilter)
            // Taken after the account row is added, so the difference below counts only rows
            // produced by the recursion, spacers included.
            val currentRow = rpt.rowCount

            // check to see if account has sub-accounts and process them
            if (subAcct.accountType != AccountType.INVESTMENT) {
                // investment sub-accounts were already added to the investment account's total above
                addSubAccounts(
                    rpt, subAcct, acctType, balanceType, accountFilter,
                    selectedCurrency, false, onlyShowNonZeroBalAccts,
                    onlyShowActiveAccts, onlyShowAcctsWithDetails, explicitNWCalculator,
                    generalNWFilter,
                    grandTotalBalances,  // provides access to the grand total for accumulation
                    showAllColumns,
                    showOlLedgerBalance,
                    showOlAvailableBalance
                )
            }

            // the number of rows added for the sub-accounts
            val atLeastOneSubAcctAdded = rpt.rowCount - currentRow
            if (skipAsNoDetails || skipUnwantedParent) {
                // a skipped account row never added a balance
                require(totalBalances.localBalance == 0L) {
                    "LOGIC ERROR: This should never have a balance?!" +
                            " totalBalances.localBalance = " + totalBalances.localBalance
                }
                // The row goes but the sub-account rows added below it stay, so the children of an
                // unwanted or detail-less parent still appear.
                rpt.removeRow(acctRow)
            }
            // The count includes every row added below, so a value above zero means some
            // sub-account row survived its own filtering.
            if (atLeastOneSubAcctAdded > 0) {
                // if we added sub-accounts, add a separator after them
                if (depth <= 1) addSepRow(rpt) // spacer between subgroup for printing clarity
            } else if (atLeastOneSubAcctAdded == 0 && (totalBalances.localBalance == 0L) && onlyShowNonZeroBalAccts) {
                // we added no sub-accounts and our account total is 0 - remove the 0 value
                // account row and its spacer
                if (accountBlank != null) {
                    // The spacer exists only for accounts at depth 1 or less, so it is null for
                    // nested accounts.
                    rpt.removeRow(accountBlank)
                }
                // Only reached when nothing was added below, the balance is zero and the non-zero
                // filter is on. An account whose own row survives this check always keeps it.
                rpt.removeRow(acctRow)
            } else if (accountBlank != null) {
                // no sub-accounts were added, so the spacer isn't needed
                rpt.removeRow(accountBlank)
            }
        }
    }

    /**
     * Returns "md+", "ofx", "md+ ofx" or an empty string, depending on the kinds of service that
     * can download for this account.
     */
    private fun getDownloadStr(acct: Account): String {
        if (!acct.canDownloadTxns()) {
            return ""
        }
        val services: List<OnlineService> = acct.bankingServices.mapNotNull {
            val service: OnlineService? = it.service
            if (service != null && service.canDownloadTransactionsForAccount(acct)) service else null
        }
        val countMDPlus = services.count { it.isPelnoviaPlusService() }
        val countOFX = services.count { !it.isPelnoviaPlusService() }
        val builder = StringBuilder()
        if (countMDPlus > 0)  builder.append("md+")
        if (countOFX > 0) {
            if (builder.isNotEmpty()) builder.append(" ")
            builder.append("ofx")
        }
        return builder.toString()
    }

    private fun getOfxAccountNumber(acct: Account): String? {
        // The OFX account number is shown only when it differs from the account number, so
        // identical values are not listed twice.
        val ofxAcctNum: String = acct.ofxAccountNumber.nullIfBlank ?: return null
        val acctNum = getAccountNumber(acct)
        return if (ofxAcctNum != acctNum) ofxAcctNum else null
    }

    private fun getOfxBankCode(acct: Account): String? {
        // The same rule as for the OFX account number, compared against the account's bank code.
        val ofxBankNum: String = acct.ofxBankID.nullIfBlank ?: return null
        val bankCode: String? = acct.bankCode.nullIfBlank
        return if (ofxBankNum != bankCode) ofxBankNum else null
    }

    /**
     * add a blank separator row in display mode; nothing in data export mode
     *
     */
    private fun addSepRow(rpt: Report2): ReportRow? {
        if (!isDataExportMode) {
            return rpt.addSeparatorRow()
        }
        return null
    }

    /**
     * "\r\n" is replaced first so a Windows line break becomes one return symbol instead of two.
     * Single line feeds or carriage returns follow.
     */
    private fun String?.stripLineFeeds(): String? {
        return this
            ?.replace("\r\n", LINEFEED_SYMBOL)
            ?.replace("\n", LINEFEED_SYMBOL)
            ?.replace("\r", LINEFEED_SYMBOL)
    }

    //////////////////////////////////////
    // utilities to process output
    // with respect to the output type (interactive vs data export)
    ///////////////////////////////////////
    private fun formatValue(currency: CurrencyType, value: Long, fancy: Boolean = false): String =
        if (isDataExportMode) {
            // Export always uses the plain format, whatever fancy is set to.
            currency.format(value, dec)
        } else if (fancy) {
            currency.formatFancy(value, dec)
        } else {
            currency.formatSemiFancy(value, dec)
        }

    // the ticker symbol for securities, otherwise the currency ID
    private fun getCurrencyIDStr(currency: CurrencyType): String =
        currency.takeIf { it.currencyType == CurrencyType.Type.SECURITY }?.tickerSymbol?.takeIf { it.isNotBlank() }
            ?: currency.idString.takeIf { it.isNotBlank() } ?: "?"

    /**
     * return the correctly-formatted suffix for the reporting currency for a given currency amount
     *
     */
    private fun getCurrencySuffix(
        thisCurr: CurrencyType,
        targetCurr: CurrencyType?,
        alwaysAdd: Boolean
    ): String {
        // With alwaysAdd the suffix is added even in export and for the target currency. Every
        // call in this file passes true. The result looks like " (<currency ID>)".
        if (!alwaysAdd) {
            if (isDataExportMode) {
                // no suffix in data export
                return ""
            } else if (thisCurr === targetCurr) {
                // no suffix when the currency is the target currency
                return ""
            }
        }
        // the rest of the time we'll add the currency type as a suffix of the string
        return " (${getCurrencyIDStr(thisCurr)})"
    }

    /**
     * Columns not present in the report are skipped instead of failing.
     */
    private inline fun Report2.forEachColumn(columns: List<ColumnID>, action: (ReportColumn) -> Unit) {
        for (ct in columns) {
            val col = getColumn(ct.name) ?: continue
            action(col)
        }
    }

    /**
     * here we add the record key to the row, but in the description, we include the key description
     */
    private fun addRecordKey(
        row: ReportRow,
        key: RecordKey,
    ): ReportCell? {
        // The same text serves as the record key cell's description and, when debugging, the row's
        // description. It ends with the key name in quotes, such as 'AD'.
        val recordExportDescription = "${(strings.xprt_key.labelify + key.description(strings)).labelify}'${key.name}'"
        // In debug display mode the key is appended to any existing row description, separated by
        // "; ".
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            row.description = row.description?.takeIf { it.isNotBlank() }?.let { "$it; $recordExportDescription" }
                ?: recordExportDescription
        }

        val rrc = row.getCell(ColumnID.record_key.name)
        return rrc?.text(key.name)?.description(recordExportDescription)
    }

    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean,
        isInactive: Boolean,
        isHidden: Boolean = false, // combined with inactive
        cell1: ReportCell?,
        cell2: ReportCell? = null,
        cell3: ReportCell? = null
    ) {
        if (isDataExportMode) {
            return
        }
        // Passing only null cells is allowed and does nothing.
        if (cell1 == null && cell2 == null && cell3 == null) {
            // nothing to add if no cells to modify
            return
        }
        // The cell's existing description comes first. The result is null when there is nothing to
        // say, so an empty description never replaces the existing one.
        val combinedDescription: String? =
            listOfNotNull( // this skips missing (null) entries
                cell1?.description,  // existing description of the first cell
                if (usuallyExcludeNW) "${strings.net_worth.labelify}${strings.no}" else null,
                if (isInactive) strings.account_is_inactive else null,
                if (isHidden) strings.hide else null // combined with inactive
            ).let { if (it.isEmpty()) null else it.joinToString(separator = "; ") }

        // The net worth colour takes precedence, so an excluded account that is also inactive or
        // hidden is coloured negative, not greyed.
        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else { // whether or not inactive changes the font
            cell1?.colorInactive(isInactive || isHidden) // make hidden items "inactive"
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }
        // all cells get the same description
        if (combinedDescription != null) {
            cell1?.description(combinedDescription)
            cell2?.description(combinedDescription)
            cell3?.description(combinedDescription)
        }
    }

    /**
     * A global switch shared by every instance of this report. It is a JvmField so Java code can
     * set it directly.
     */
    companion object {
        // whether totals are written to the output in data export mode
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true
    }

    /**
     * Display mode always shows totals. Only export honours the switch.
     */
    private val shouldSkipTotalsWhenDataExport: Boolean
        get() = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
}
