/*
 * Builds a report of account balances at a series of as-of dates. getConfigPanel creates and lays
 * out the Swing controls, and setParameters restores them from a SyncRecord. generate reads the
 * controls into a config record and turns the selected range and interval into as-of dates. It
 * asks NetWorthCalculator for each account's balance on those dates, then walks the account tree
 * section by section, writing header, account, subtotal and total rows into a Report2.
 * HoldBalances sums each account's balances into every ancestor, so section and grand totals come
 * from the same additions, and the grand total is cross-checked against the calculator's own
 * total. The controls must exist before setParameters or generate run, and
 * countSecAcctsWithsplitsReported is reset by each generate and raised by addReportRow.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencySplit
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.NetWorthCalculator.AccountBalancesByAsOfDates
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC

import java.awt.GridBagLayout
import java.util.Collections
import java.util.Locale

import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

/**
 * Relies on inherited state such as book, strings, mdGUI, configPanel, dateRanger, _dateFormat and
 * isDataExportMode, which every method below reads.
 */
class BalancesOverTimeReport : ReportGenerator() {
    /**
     * Keys are the account types that get their own report section, and values are resource keys
     * looked up through mdGUI.getStr. mapOf keeps insertion order, so generate emits sections in
     * this order: bank, credit card, investment, asset, liability, loan. buildAccountFilter allows
     * only these types in the selector, plus SECURITY.
     */
    private val ACCT_SECTION_MAP: Map<AccountType, String> =
        mapOf(
            AccountType.BANK to "home_bank_balances",
            AccountType.CREDIT_CARD to "home_cc_balances",
            AccountType.INVESTMENT to "home_invst_balances",
            AccountType.ASSET to "home_asset_balances",
            AccountType.LIABILITY to "home_liability_balances",
            AccountType.LOAN to "home_loan_balances"
        )

    private val DATA_EXPORT_VALUE_NONE = ""

    /**
     * Keys under which the check box states are written by generate and read back by
     * setParameters; both sides must use the same constant, or a saved setting silently falls back
     * to its default.
     */
    private val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
    private val PARAM_SHOW_SECURITY_LEVEL_BALANCES = "show_security_level_balances"
    private val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"
    private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"
    private val PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS = "only_show_non_zero_bal_accts"
    private val PARAM_SHOW_INVESTMENT_ACCT_CASH_BALS = "show_investment_acct_cash_bals"

    /**
     * Every control field stays null until getConfigPanel runs; setParameters and generate
     * dereference them with !!, so the panel must be built first.
     */
    private var intervalChoice: IntervalChooser? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null // target currency
    private var currencyModel: CurrencyModel? = null

    /**
     * Report filters. The NW box limits the report to net-worth accounts, and the active box adds
     * ACTIVE_ACCOUNTS_FILTER. The non-zero box prunes all-zero rows. The cash box controls whether
     * investment accounts' own balances are computed, and the security box chooses between
     * per-security rows and roll-up into the parent.
     */
    private var onlyShowNWAccountsBox: JCheckBox? = null
    private var showSecuritiesLevelBalancesBox: JCheckBox? = null
    private var onlyShowActiveAccountsBox: JCheckBox? = null
    private var onlyShowNonZeroBalAcctsCheckbox: JCheckBox? = null
    private var showInvestmentAcctCashBalancesBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null

    private var showAccountCurrRadio: JRadioButton? = null // show balances using the currency of each individual account
    private var showTargetCurrRadio: JRadioButton? = null // show balances using a common target currency

    /**
     * Chooses whether each interval's column uses its first or last day; generate forces the last
     * day for DAY and NONE intervals.
     */
    private var showFirstDayInPeriodRadio: JRadioButton? = null
    private var showLastDayInPeriodRadio: JRadioButton? = null

    /**
     * Stock split handling for security quantities. It only takes effect when security-level
     * balances are shown in account currency; otherwise generate forces unadjusted_qtys.
     */
    private var unadjustedQtysRadio: JRadioButton? = null
    private var splitAdjustedReportEndRadio: JRadioButton? = null
    private var splitAdjustedTodayRadio: JRadioButton? = null

    private var accountList: AccountSelectList? = null

    // only matches accounts that are active (neither the account nor a parent is inactive)
    private val ACTIVE_ACCOUNTS_FILTER: AcctFilter = object : AcctFilter {
        // Rejects an account when it or any ancestor is inactive, so a child of an inactive parent
        // is dropped too.
        override fun matches(acct: Account): Boolean = !acct.getAccountOrParentIsInactive()
        override fun format(obj: Any?): String = obj?.toString() ?: ""
    }

    /**
     * Incremented by addReportRow for each row whose security has splits inside the reported
     * window. generate resets it to zero before building rows and reads it afterwards to decide
     * whether to append the splits warning.
     */
    private var countSecAcctsWithsplitsReported = 0

    override fun getName(): String {
        return strings.balances_over_time
    }

    override fun isDefaultLandscape(): Boolean = true

    override fun canGenerateExportData(): Boolean {
        return true
    }

    /**
     * Maps each RecordKey name to its localized description, so an export can explain the codes
     * written to the record_key column.
     */
    override fun getExportKeyDescriptions(): Map<String, String> {
        return RecordKey.entries.associate { it.name to it.description(strings) }
    }

    /**
     * Constant names are used as column IDs through .name, while the column order comes from the
     * sequence of addColumn calls in generate. balance is only used as a suffix in the dated
     * column IDs "<as-of date int>_balance". repeating_cols_start is a hidden marker column that
     * sits directly before those dated columns.
     */
    private enum class ColumnID {
        account,
        account_currency,
        ticker,
        row_output_currency,
        earliest_date,
        splits,
        repeating_cols_start,
        balance,
        report_section,
        full_account_path,
        base_account,
        account_type,
        parent_account,
        depth,
        status,
        incl_networth,
        record_key,
    }

    /**
     * Returns the cached panel unless a reset is requested or none exists yet. Otherwise it
     * rebuilds every control with its default selection, runs enforceGUIControls once all controls
     * exist, and lays them out in label/field rows.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (!reset && configPanel != null) {
            return configPanel!!
        }

        // The layout below uses configPanel!! and dateRanger, so this inherited setup has to have
        // produced them before any rows are added.
        setupConfigPanel(
            reset,
            DateRangeOption.DR_TODAY,
            true,
            arrayListOf(DateRangeOption.DR_NEXT_MONTH)
        )

        val mdGUI: MDResourceProvider = mdGUI as MDResourceProvider
        // Offers NONE through FISCAL_YEAR. The listener re-runs enforceGUIControls so the
        // first/last-day radios are disabled as soon as DAY or NONE is picked.
        intervalChoice = IntervalChooser(
            mdGUI, true,
            arrayOf(
                TimeInterval.NONE,
                TimeInterval.DAY,
                TimeInterval.WEEK,
                TimeInterval.MONTH,
                TimeInterval.QUARTER,
                TimeInterval.FISCAL_QUARTER,
                TimeInterval.YEAR,
                TimeInterval.FISCAL_YEAR
            ),
            0
        ).apply {
            addActionListener { enforceGUIControls() }
        }
        // Lists only CURRENCY-type entries from the book, so securities can never be chosen as the
        // report's target currency.
        currencyModel = CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY)
        currencyChoice = JComboBox<CurrencyType>(currencyModel as ComboBoxModel<CurrencyType>)
        onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
        showInvestmentAcctCashBalancesBox = JCheckBox(strings.show_investment_acct_cash_balances)
        // Its listener matters because the stock split radios are enabled only while this box is
        // checked and account currency is selected.
        showSecuritiesLevelBalancesBox = JCheckBox(strings.show_sec_bal).also {
            it.toolTipText = strings.show_sec_bal_tip
            it.addActionListener { enforceGUIControls() }
        }
        onlyShowNonZeroBalAcctsCheckbox = JCheckBox(strings.only_show_non_zero_balance_accounts)
        onlyShowActiveAccountsBox = JCheckBox(strings.only_show_active_accounts)
        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)

        // Radio pair for first or last day of each interval; the ButtonGroup keeps them exclusive
        // and last day starts selected, matching IntervalFirstLastDayOption.DEFAULT_METHOD.
        showFirstDayInPeriodRadio = JRadioButton(IntervalFirstLastDayOption.first_day_in_period.label(strings))
        showLastDayInPeriodRadio = JRadioButton(IntervalFirstLastDayOption.last_day_in_period.label(strings))
        ButtonGroup().apply {
            add(showFirstDayInPeriodRadio)
            add(showLastDayInPeriodRadio)
        }
        showLastDayInPeriodRadio?.isSelected = true

        // The three split options share one tooltip and one ButtonGroup. The today option starts
        // selected, matching StockSplitsOption.DEFAULT_METHOD.
        unadjustedQtysRadio = JRadioButton(StockSplitsOption.unadjusted_qtys.label(strings)).also { rb ->
            rb.toolTipText = strings.stock_splits_option_tooltip
        }
        splitAdjustedReportEndRadio = JRadioButton(StockSplitsOption.split_adjusted_to_report_end.label(strings)).also { rb ->
            rb.toolTipText = strings.stock_splits_option_tooltip
        }
        splitAdjustedTodayRadio = JRadioButton(StockSplitsOption.split_adjusted_to_today.label(strings)).also { rb ->
            rb.toolTipText = strings.stock_splits_option_tooltip
        }
        ButtonGroup().apply {
            add(unadjustedQtysRadio)
            add(splitAdjustedReportEndRadio)
            add(splitAdjustedTodayRadio)
        }
        splitAdjustedTodayRadio?.isSelected = true

        // Both currency radios re-run enforceGUIControls, because switching to report currency
        // must disable the split options. Report currency starts selected, matching
        // CurrencyOption.DEFAULT_METHOD.
        showAccountCurrRadio = JRadioButton(CurrencyOption.account_currency.label(strings)).also {
            it.addActionListener { enforceGUIControls() }
        }
        showTargetCurrRadio = JRadioButton(CurrencyOption.report_currency.label(strings)).also {
            it.addActionListener { enforceGUIControls() }
        }
        ButtonGroup().apply {
            add(showAccountCurrRadio)
            add(showTargetCurrRadio)
        }
        showTargetCurrRadio?.isSelected = true


        // The selector must exist and be laid out before its view is added to the panel further
        // down.
        setupAccountSelector()
        accountList?.layoutComponentUI()

        // Each radio group sits in its own GridBag panel. A horizontal strut in column 3 with
        // weight 1 takes up the spare width, so the radios stay packed to the left.
        val currencyChoicePnl = JPanel(GridBagLayout()).apply {
            add(showAccountCurrRadio!!, GridC.getc(0, 0).fillboth().rightInset(10))
            add(showTargetCurrRadio!!, GridC.getc(1, 0).fillboth().rightInset(10))
            add(Box.createHorizontalStrut(10), GridC.getc(3, 0).wx(1f))
        }

        val intervalFirstLastDayChoicePnl = JPanel(GridBagLayout()).apply {
            add(showFirstDayInPeriodRadio!!, GridC.getc(0, 0).fillboth().rightInset(10))
            add(showLastDayInPeriodRadio!!, GridC.getc(1, 0).fillboth().rightInset(10))
            add(Box.createHorizontalStrut(10), GridC.getc(3, 0).wx(1f))
        }

        val stockSplitsAdjustChoicePnl = JPanel(GridBagLayout()).apply {
            add(unadjustedQtysRadio!!, GridC.getc(0, 0).fillboth().rightInset(10))
            add(splitAdjustedReportEndRadio!!, GridC.getc(1, 0).fillboth().rightInset(10))
            add(splitAdjustedTodayRadio!!, GridC.getc(2, 0).fillboth().rightInset(10))
            add(Box.createHorizontalStrut(10), GridC.getc(3, 0).wx(1f))
        }

        // Called only after every control is created, because it dereferences
        // showSecuritiesLevelBalancesBox with !! and sets the enabled state of the radios.
        enforceGUIControls()

        // y is the next free grid row. dateRanger.addToPanel returns how many rows it used, labels
        // go in column 1 and fields in column 2, and the y++ on each field call moves to the next
        // row once the pair is placed.
        var y = 0
        val configPanel: JPanel = configPanel!!
        y += dateRanger.addToPanel(configPanel, 1, y, true)
        configPanel.add(JLabel(getLabelify(strings.graph_groupby)), GridC.getc(1, y).label())
        configPanel.add(intervalChoice!!, GridC.getc(2, y++).field())
        configPanel.add(JLabel(getLabelify(strings.report_interval_option)), GridC.getc(1, y).label())
        configPanel.add(intervalFirstLastDayChoicePnl, GridC.getc(2, y++).field())
        configPanel.add(JLabel(getLabelify(strings.report_currency_option)), GridC.getc(1, y).label())
        configPanel.add(currencyChoicePnl, GridC.getc(2, y++).field())
        // The target currency combo is only placed on the panel in multi-currency mode. It is
        // still created either way, and generate reads its selection either way.
        if (this.mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            configPanel.add(JLabel(getLabelify(strings.currency)), GridC.getc(1, y).label())
            configPanel.add(currencyChoice!!, GridC.getc(2, y++).field())
        }
        configPanel.add(onlyShowNonZeroBalAcctsCheckbox!!, GridC.getc(2, y++).field())
        configPanel.add(onlyShowNWAccountsBox!!, GridC.getc(2, y++).field())
        configPanel.add(onlyShowActiveAccountsBox!!, GridC.getc(2, y++).field())
        configPanel.add(showInvestmentAcctCashBalancesBox!!, GridC.getc(2, y++).field())
        configPanel.add(showSecuritiesLevelBalancesBox!!, GridC.getc(2, y++).field())
        configPanel.add(JLabel(getLabelify(strings.stock_splits_option)), GridC.getc(1, y).label())
        configPanel.add(stockSplitsAdjustChoicePnl, GridC.getc(2, y++).field())
        // Only the account list gets weight in both directions, so it absorbs any extra space when
        // the panel is resized.
        configPanel.add(accountList!!.getView(), GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth())
        // The last row does not advance y since nothing follows it.
        configPanel.add(showAllColumnsCheckBox!!, GridC.getc(2, y).field())
        return configPanel
    }

    /**
     * Restores the controls from saved settings. A missing key leaves either the value
     * getConfigPanel chose or the default given here, and an unknown option ID falls back to that
     * option's DEFAULT_METHOD.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset: Boolean = checkForResetSignal(settings)
        // Builds or rebuilds the controls first, so every !! dereference below finds a live
        // component.
        getConfigPanel(reset)
        var paramSettings: SyncRecord? = checkForDefaultSettings(settings, reset)
        dateRanger.loadFromParameters(paramSettings!!)
        // group_by and accounts are applied only when present, so a record without them keeps the
        // chooser's and selector's current state.
        if (paramSettings.containsKey("group_by")) {
            intervalChoice!!.selectFromParams(paramSettings.getStr("group_by", ""))
        }
        // The fallback ID is the currently selected currency or the book's base currency. If the
        // stored ID no longer resolves to a currency, the base type is selected instead.
        if (paramSettings.containsKey("to_curr_id")) {
            val ct = currencyChoice!!.getSelectedItem() as? CurrencyType ?: book.getCurrencies().getBaseType()
            val currIdString = paramSettings.getStr("to_curr_id", ct.getIDString())
            val currencyType = ctable.getCurrencyByIDString(currIdString)
            currencyChoice!!.setSelectedItem(currencyType ?: ctable.getBaseType())
        }

        val intervalOption = IntervalFirstLastDayOption.fromMethodID(paramSettings.getStr(
            IntervalFirstLastDayOption.PARAM_KEY, IntervalFirstLastDayOption.DEFAULT_METHOD.methodID))
        // The when covers both enum values, so exactly one radio of the pair ends up selected.
        when (intervalOption) {
            IntervalFirstLastDayOption.first_day_in_period -> showFirstDayInPeriodRadio?.isSelected = true
            IntervalFirstLastDayOption.last_day_in_period -> showLastDayInPeriodRadio?.isSelected = true
        }
        val currencyOption = CurrencyOption.fromMethodID(paramSettings.getStr(
            CurrencyOption.PARAM_KEY, CurrencyOption.DEFAULT_METHOD.methodID))
        when (currencyOption) {
            CurrencyOption.account_currency -> showAccountCurrRadio?.isSelected = true
            CurrencyOption.report_currency -> showTargetCurrRadio?.isSelected = true
        }
        val splitsOption = StockSplitsOption.fromMethodID(paramSettings.getStr(
            StockSplitsOption.PARAM_KEY, StockSplitsOption.DEFAULT_METHOD.methodID))
        when (splitsOption) {
            StockSplitsOption.unadjusted_qtys -> unadjustedQtysRadio?.isSelected = true
            StockSplitsOption.split_adjusted_to_report_end -> splitAdjustedReportEndRadio?.isSelected = true
            StockSplitsOption.split_adjusted_to_today -> splitAdjustedTodayRadio?.isSelected = true
        }

        // Defaults when a key is absent: NW-only off, investment cash on, security-level balances
        // on, non-zero-only on, active-only off, all columns off.
        onlyShowNWAccountsBox!!.setSelected(paramSettings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false))
        showInvestmentAcctCashBalancesBox!!.setSelected(paramSettings.getBoolean(PARAM_SHOW_INVESTMENT_ACCT_CASH_BALS, true))
        showSecuritiesLevelBalancesBox!!.setSelected(paramSettings.getBoolean(PARAM_SHOW_SECURITY_LEVEL_BALANCES, true))
        onlyShowNonZeroBalAcctsCheckbox!!.setSelected(paramSettings.getBoolean(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS, true))
        onlyShowActiveAccountsBox!!.setSelected(paramSettings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, false))
        showAllColumnsCheckBox!!.setSelected(paramSettings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false))
        if (paramSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(
                book,
                paramSettings.getStr("accounts", ""),
                accountList
            )
        }
        // Runs after all radios and boxes are restored, so the enabled states match the restored
        // selections rather than the earlier defaults.
        enforceGUIControls()
    }

    /**
     * Returns null when the resolved dates are invalid or no account rows are produced. In either
     * case the settings are not stored, because storeReportSettings is reached only on success.
     */
    @Throws(Exception::class)
    public override fun generate(): Report2? {

        // Runs before any control is read, so the values captured below reflect the loaded
        // preferences.
        loadSettingsFromPreferences()

        // Records what the user selected. Later steps may override some choices for this run, but
        // the config keeps the user's original selection.
        val config = SyncRecord()
        var dateRange: DateRange = dateRanger.getDateRange()
        dateRanger.storeToParameters(config)

        config.put("group_by", intervalChoice!!.getSelectedInterval().configKey)
        // The selection is written to the config before the DAY/NONE override below, so a saved
        // first-day choice is kept even though this run uses the last day.
        var selectedIntervalFirstLastDayOption = when {
            showFirstDayInPeriodRadio?.isSelected == true -> IntervalFirstLastDayOption.first_day_in_period
            else -> IntervalFirstLastDayOption.last_day_in_period
        }
        config.put(IntervalFirstLastDayOption.PARAM_KEY, selectedIntervalFirstLastDayOption.methodID)

        val selectedCurrencyOption = when {
            showAccountCurrRadio?.isSelected == true -> CurrencyOption.account_currency
            else -> CurrencyOption.report_currency
        }
        config.put(CurrencyOption.PARAM_KEY, selectedCurrencyOption.methodID)
        var selectedStockSplitsOption = when {
            unadjustedQtysRadio?.isSelected == true -> StockSplitsOption.unadjusted_qtys
            splitAdjustedReportEndRadio?.isSelected == true -> StockSplitsOption.split_adjusted_to_report_end
            else -> StockSplitsOption.split_adjusted_to_today
        }
        config.put(StockSplitsOption.PARAM_KEY, selectedStockSplitsOption.methodID)
        // Falls back to the book's base currency when the combo has no CurrencyType selected.
        val targetCurrency = currencyChoice!!.getSelectedItem() as? CurrencyType ?: book.getCurrencies().getBaseType()
        config.put("to_curr_id", targetCurrency.getIDString())
        val onlyShowNWAccounts: Boolean = onlyShowNWAccountsBox!!.isSelected
        config.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNWAccounts)
        val showInvestmentAcctCashBals = showInvestmentAcctCashBalancesBox!!.isSelected
        config.put(PARAM_SHOW_INVESTMENT_ACCT_CASH_BALS, showInvestmentAcctCashBals)
        val showSecurityLevelBalances: Boolean = showSecuritiesLevelBalancesBox!!.isSelected
        config.put(PARAM_SHOW_SECURITY_LEVEL_BALANCES, showSecurityLevelBalances)
        val onlyShowNonZeroBalAccts = onlyShowNonZeroBalAcctsCheckbox!!.isSelected
        config.put(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS, onlyShowNonZeroBalAccts)
        val onlyShowActiveAccts: Boolean = onlyShowActiveAccountsBox!!.isSelected
        config.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, onlyShowActiveAccts)
        // Supplies both the accounts the user ticked, through buildIncludedAccountList, and the
        // search filter combined below.
        val accountFilter: AccountFilter = accountList!!.getAccountFilter()
        config.put("accounts", GraphReportUtil.encodeAcctList(accountList))
        val showAllColumns = showAllColumnsCheckBox!!.isSelected
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)

        val outputAccountCurrency = selectedCurrencyOption == CurrencyOption.account_currency

        // for the 'DAY' and 'NONE' intervals the LAST DAY of the interval is always used
        if (intervalChoice?.getSelectedInterval() == TimeInterval.DAY) {
            // A daily interval has a single day, and NONE has no periods, so first and last day
            // cannot differ there.
            selectedIntervalFirstLastDayOption = IntervalFirstLastDayOption.last_day_in_period
        }
        else if (intervalChoice?.getSelectedInterval() == TimeInterval.NONE) {
            selectedIntervalFirstLastDayOption = IntervalFirstLastDayOption.last_day_in_period
        }
        // stock split adjustments only apply to security level balances shown in account currency
        if (!outputAccountCurrency || !showSecurityLevelBalances) {
            // Example: security-level balances on but report currency selected gives unadjusted
            // quantities, even if the saved option says adjust to today; the config still stores
            // the user's choice.
            selectedStockSplitsOption = StockSplitsOption.unadjusted_qtys
        }

        // Reset on every run so the warning decision at the end reflects only the rows of this
        // report.
        countSecAcctsWithsplitsReported = 0

        val useLastDayInInterval = (selectedIntervalFirstLastDayOption == IntervalFirstLastDayOption.last_day_in_period)
        // Told to ignore the account-specific net worth flags unless only net-worth accounts were
        // requested, so its filter, combined into masterAccountFilter, drops flagged accounts only
        // when that box is checked.
        val explicitNWCalculator = NetWorthCalculator(book, targetCurrency).apply {
            setIgnoreAccountSpecificNetWorthFlags(!onlyShowNWAccounts)
        }
        // Built from a calculator with its default settings. It is used to mark accounts that are
        // net-worth eligible yet not matched, shown as colouring and as the incl_networth column,
        // independent of the NW-only box.
        val generalNWFilter = NetWorthCalculator(book, targetCurrency).getAccountFilter()
        val baseFilter = when {
            // The active-only option wraps the selector's search in a compound filter, so an
            // account must pass both the search and ACTIVE_ACCOUNTS_FILTER.
            onlyShowActiveAccts -> AcctFilter.compoundFilter(accountFilter.getAcctSearch(), ACTIVE_ACCOUNTS_FILTER)
            else -> accountFilter.getAcctSearch()
        }
        // build the account filter we'll use to get the general list of accounts that match what was selected
        val masterAccountFilter = AcctFilter.compoundFilter(baseFilter, explicitNWCalculator.getAccountFilter())
        // Starts from the accounts the selector includes, drops nulls, keeps only those the master
        // filter accepts, and collapses duplicates into a set.
        val filteredAccountSet = accountFilter.buildIncludedAccountList(book).filterNotNull()
            .filter { masterAccountFilter.matches(it) }.toSet()
        // This set feeds the balance computation. Removing investment accounts here means their
        // own cash balances are never computed when cash is not shown, while their security
        // children remain.
        var filteredAccountSetNoCash: Set<Account> = filteredAccountSet.filter {
            // filter out the "hidden" $ cash balances of Investment accounts if we were not asked to show
            !(it.accountType == AccountType.INVESTMENT && !showInvestmentAcctCashBals)
        }.toSet()
        var effectiveAccountSet: Set<Account>
        // When securities are rolled up, each security's parent investment account is added even
        // if it was not selected, so addSubAccounts has a parent row to carry the rolled-up total.
        // The LinkedHashSet keeps first-seen order.
        if (!showSecurityLevelBalances) {
            // the security accounts are not showing, so include the PARENT investment account of each security account
            effectiveAccountSet = LinkedHashSet<Account>().apply {
                for (acct in filteredAccountSet) {
                    add(acct)
                    if (acct.accountType == AccountType.SECURITY) {
                        acct.parentAccount?.let { add(it) }
                    }
                }
            }
        }
        else {
            effectiveAccountSet = filteredAccountSet
        }
        // only matches accounts in the effective account set
        val effectiveAccountFilter1: AcctFilter = object : AcctFilter {
            // Wraps the effective set as an AcctFilter so addSubAccounts can test membership
            // during the tree walk.
            override fun matches(acct: Account): Boolean = effectiveAccountSet.contains(acct)
            override fun format(obj: Any?): String = obj?.toString() ?: ""
        }

        // Dates are ints checked with DateUtil.getValidYYYYMMDD. today has its time stripped, so
        // it compares directly with range bounds.
        var today: Int = DateUtil.getStrippedDateInt()
        var endDate: Int = dateRange.getEndDateInt()
        var beginDate: Int = dateRange.getStartDateInt()
        // detect min and max record dates if 1. we need all the dates or 2. was given a CUSTOM range but expects unbounded min/max dates
        val autoDetectMinMaxDates: Boolean = (dateRanger.getAllDatesSelected() || dateRanger.isCustomAsOfDatesSelected()
                && (beginDate == DateRange().getStartDateInt() || endDate == DateRange().getEndDateInt())
                )
        // True when a single preset option was chosen, neither all-as-of nor custom dates.
        val autoRangeDates: Boolean = (!dateRanger.isAllAsOfDatesSelected()
                && !dateRanger.isCustomAsOfDatesSelected()
                ) // single val option was used
        // The record date scan runs only when bounds must be detected, or a preset range reaches
        // past today. A null result falls back to the selected range, so the adjustments below
        // leave the dates unchanged.
        if (autoDetectMinMaxDates || (autoRangeDates && endDate > today)) {
            val minMaxDatesDetected: DateRange = AccountBalancesByAsOfDates.preCalculateMinMaxRecordDates(
                book,
                filteredAccountSet,
                endDate
            ) ?: dateRange
            if (autoDetectMinMaxDates) {
                val minDate = minMaxDatesDetected.getStartDateInt()
                val maxDate = minMaxDatesDetected.getEndDateInt()
                // Only unbounded sides are replaced. A custom range with a fixed start and an open
                // end keeps its start and gets an end of max(last record date, today).
                if (dateRanger.getAllDatesSelected() || beginDate == DateRange().getStartDateInt()) {
                    beginDate = minDate
                }
                if (dateRanger.getAllDatesSelected() || endDate == DateRange().getEndDateInt()) {
                    // The end never falls before today, so the latest column always includes the
                    // current balance even when the last record is older.
                    endDate = maxOf(maxDate, today)
                }
            } else if (autoRangeDates) {
                val maxTxnDate: Int = minMaxDatesDetected.getEndDateInt()
                // Example: today is the 10th, the preset ends on the 31st and the last transaction
                // is on the 5th; the end becomes the 10th. A future transaction on the 20th would
                // make it the 20th.
                if (beginDate <= today && endDate > today && maxTxnDate < endDate) {
                    endDate = maxOf(maxTxnDate, today)
                }
            }
        }

        // Rejects ints that are not real dates or a reversed range. The null return tells the
        // caller no report was produced.
        if (DateUtil.getValidYYYYMMDD(beginDate) == null || DateUtil.getValidYYYYMMDD(endDate) == null || beginDate > endDate) {
            AppDebug.ALL.log("LOGIC ERROR: Invalid date detected - start: $beginDate - end: $endDate")
            return null
        }

        // Taken from the range as selected, before it is replaced by the resolved bounds, so the
        // subtitle can still say "all dates".
        val requestedAllDates = dateRange.getAllDates()
        dateRange = DateRange(beginDate, endDate)
        var interval: TimeInterval = intervalChoice!!.getSelectedInterval()
        // START: Generate dates
        var intervalDateRanges: Array<GraphInterval> = TimeIntervalUtil.getDateIntervalList( // list dates between the start and end as daily/monthly/quarterly/etc intervals
            _dateFormat,
            dateRange,
            interval,
            true // weekEndingDates
        )
        var numIntervals: Int = intervalDateRanges.size
        // check throws IllegalStateException, so an empty interval list aborts the report instead
        // of producing a report with no date columns.
        check(numIntervals > 0) // There must be at least one interval among the asOfDates if 'some' dates were given

        val first: GraphInterval = intervalDateRanges.first()
        val last: GraphInterval = intervalDateRanges.last()
        // Example: monthly, last-day option, range starting on the 15th: the first interval ends
        // at month end, after the start, so needStart is true and the start date gets its own
        // column. With the first-day option and a range starting on the 1st, needStart is false.
        val needStart = dateRange.getStartDateInt() < if (useLastDayInInterval) first.getEndDateInt() else first.getStartDateInt()
        val needEnd = dateRange.getEndDateInt() > if (useLastDayInInterval) last.getEndDateInt() else last.getStartDateInt()
        // for each interval of dates, we'll populate a column with the LAST DAY or FIRST DAY of the interval
        // if the date of the first interval is after the start date, put in the START DATE as the first asOfDate
        // if the date of the last interval is before the end date, put in the END DATE as the last asOfDate
        var intervalAsOfDates = IntArray(
            numIntervals
                    + (if (needStart) 1 else 0)
                    + (if (needEnd) 1 else 0)
        )
        var i = 0
        if (needStart) intervalAsOfDates[i++] = dateRange.getStartDateInt()
        for (r in intervalDateRanges) intervalAsOfDates[i++] = if (useLastDayInInterval) r.getEndDateInt() else r.getStartDateInt()
        if (needEnd) intervalAsOfDates[i++] = dateRange.getEndDateInt()
        // END: Generate dates
        val util = TimeIntervalUtil()
        // Both checks assert that the range's start and end each fall inside the interval
        // containing them; a failure throws IllegalStateException.
        val intervalStart: Int = util.getIntervalStart(dateRange.getStartDateInt(), interval)
        val intervalEnd: Int = util.getIntervalEnd(dateRange.getStartDateInt(), interval)
        check(!(dateRange.getStartDateInt() < intervalStart
                || dateRange.getStartDateInt() > intervalEnd))
        val intervalStart1: Int = util.getIntervalStart(dateRange.getEndDateInt(), interval)
        val intervalEnd1: Int = util.getIntervalEnd(dateRange.getEndDateInt(), interval)
        check(!(dateRange.getEndDateInt() < intervalStart1
                || dateRange.getEndDateInt() > intervalEnd1))
        // the first and last columns always use the exact start and end of the date range
        intervalAsOfDates[0] = dateRange.getStartDateInt()
        intervalAsOfDates[intervalAsOfDates.size - 1] = dateRange.getEndDateInt()

        // A one-day range collapses to a single column. Forcing NONE makes the rest of the method
        // use the single as-of wording and skip the group-by text.
        if (dateRange.getStartDateInt() == dateRange.getEndDateInt()) {
            // the incoming range was only one date
            intervalAsOfDates = intArrayOf(dateRange.getStartDateInt())
            interval = TimeInterval.NONE
        }

        // From here on numIntervals counts as-of columns, which may exceed the number of
        // GraphIntervals by the extra start and end slots.
        numIntervals = intervalAsOfDates.size
        val isSingleAsOfDate = (interval == TimeInterval.NONE)
        val isGroupByDay = (interval == TimeInterval.DAY)

        // the date up to which stock splits are adjusted, or null for unadjusted quantities
        val stockSplitsOptionEndDate =  when (selectedStockSplitsOption) {
            //we're not doing split adjustments, null this out
            StockSplitsOption.unadjusted_qtys -> null
            // stock splits option is ON - until the end of the report's date range 
            StockSplitsOption.split_adjusted_to_report_end -> dateRange.getEndDateInt()
            // stock splits option is ON - until the current date
            StockSplitsOption.split_adjusted_to_today -> DateUtil.getStrippedDateInt()
        }

        // tables are initialized and dates set, time to start output...
        val rpt = Report2()

        // A single date reads "as of <end>". A range reads "all dates (<start> - <end>)" when all
        // dates were requested, else the range's own formatting.
        val subTitleStr: String = if (isSingleAsOfDate) {
            getLabelify(strings.as_of) + _dateFormat.format(dateRange.getEndDateInt())
        } else {
            getLabelify(strings.date_range) +
                    if (requestedAllDates) { // for 'all dates'
                        (strings.all_dates + " ("
                                + _dateFormat.format(dateRange.getStartDateInt()) + " - " + _dateFormat.format(
                            dateRange.getEndDateInt()) + ")")
                    } else {
                        "" + dateRange.format(_dateFormat)
                    }
        }

        val str = mdGUI.getStr(interval.groupResourceKey)
        // Shows the interval's group label with the first/last-day choice actually in effect, so
        // after the override DAY and NONE always show last day.
        var groupByOptStr = "($str - ${selectedIntervalFirstLastDayOption.label(strings)})"



        // Export metadata uses the same wording as the subtitle, under AS_OF for a single date and
        // DATE_RANGE otherwise. BASE_CURRENCY is added only when the target is the base currency.
        if (isSingleAsOfDate) {
            rpt.getExportInfo().put("AS_OF", _dateFormat.format(dateRange.getEndDateInt()))
        } else {
            val exportStr: String =
                if (requestedAllDates) {
                    strings.all_dates + " (" +
                            _dateFormat.format(dateRange.getStartDateInt()) + " - " +
                            _dateFormat.format(dateRange.getEndDateInt()) + ")"
                } else {
                    "" + dateRange.format(_dateFormat)
                }
            rpt.getExportInfo().put("DATE_RANGE", exportStr)
        }
        if (targetCurrency == book.getCurrencies().getBaseType()) {
            rpt.getExportInfo().put("BASE_CURRENCY", "true")
        }

        rpt.setTitle(getName())

        // Appended only when balances are shown in each account's own currency, since the subtitle
        // otherwise names just the report currency.
        val accountCurrSuffix = if (outputAccountCurrency) "- " + strings.account_currency else ""
        val report_currency: String = strings.report_currency
        // The group-by text is left out for single-date and daily reports, where the
        // first/last-day choice has no effect.
        rpt.setSubTitle(
            subTitleStr + " " +
                    (if (isSingleAsOfDate || isGroupByDay) "" else groupByOptStr) +
                    accountCurrSuffix +
                    " \u00BB " + getLabelify(report_currency) + targetCurrency.getIdString() +
                    if (targetCurrency == book.getCurrencies().getBaseType()) " (" + strings.base_currency + ")" else ""
        )

        // Outside export, columns marked hideIfBlank are dropped when empty; exports keep every
        // column.
        rpt.setHideBlankColumns(!isDataExportMode)
        // Checked against the effective set. That set always contains the selected securities, so
        // this is true whenever any security account is selected, even when securities are rolled
        // up.
        val hasSecurities = hasAnyOfType(effectiveAccountSet, AccountType.SECURITY)

        // Column order is the order of these calls: identity columns, earliest date, splits, the
        // hidden marker, one balance column per as-of date, then the export-only columns.
        rpt.addColumn(ColumnID.account.name)
            .title(strings.account)
            .hidden(false)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.account_currency.name)
            .title(strings.account_currency)
            .hidden(false)
            .hideIfBlank(false)
        // The ticker column appears only in exports that show security-level rows and contain
        // securities; on screen the ticker is folded into the account currency cell instead.
        rpt.addColumn(ColumnID.ticker.name)
            .title(strings.table_column_ticker)
            .hidden(!isDataExportMode || !showSecurityLevelBalances || !hasSecurities)
            .hideIfBlank(false)
        // Shown on screen only when each row may use its own currency; when everything is in the
        // report currency, the subtitle already names it.
        rpt.addColumn(ColumnID.row_output_currency.name)
            .title(strings.report_currency)
            .hidden(!isDataExportMode && !outputAccountCurrency)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.earliest_date.name)
            .title(strings.earliest_date)
            .description(strings.note_earliest_date)
            .hidden(!showAllColumns)
            .hideIfBlank(false)

        // hideIfBlank(true) lets the splits column disappear when no security row in range has a
        // split.
        val splitsColumn = rpt.addColumn(ColumnID.splits.name)
            .title(strings.curr_splits)
            .hidden(!showSecurityLevelBalances || !hasSecurities)
            .hideIfBlank(true)
        // The description is added only when an adjustment date exists. The {date} placeholder is
        // replaced with that date, formatted.
        stockSplitsOptionEndDate?.let {
            splitsColumn.description(
                strings.stock_splits_option_column.replace(
                    "{date}", _dateFormat.format(it), false
                )
            )
        }
        // balance date columns
        val datedColumnIDs = Array(numIntervals * 1) { "" }
        val datedColumnTitles = Array(numIntervals * 1) { "" }
        val datedColumnTooltips = arrayOfNulls<String>(numIntervals * 1)
        val datedColumnHidden: BooleanArray = BooleanArray(numIntervals * 1) { false }
        var i1 = 0

        for (intervalAsOfDate in intervalAsOfDates) {

            val formattedDateTitleStr: String = _dateFormat.format(intervalAsOfDate)
            datedColumnIDs[i1] = intervalAsOfDate.toString() + "_" + ColumnID.balance.name
            datedColumnTooltips[i1] = columnTooltip(intervalAsOfDate)

            datedColumnTitles[i1] =
                (if (isSingleAsOfDate) getLabelify(strings.as_of)
                else "") + formattedDateTitleStr

            datedColumnHidden[i1] = false
            i1++
        }
        // Confirms each array slot was filled exactly once.
        check(i1 == datedColumnIDs.size)

        // Must sit immediately before the dated columns. addReportRow touches this cell and then
        // appends one cell per as-of date with addCell, checking each one's column ID.
        rpt.addColumn(ColumnID.repeating_cols_start.name).hidden(true).hideIfBlank(false)

        // The dated columns are added in asOfDates order, which is the same order addReportRow
        // walks the balances, so index i of a balance list always lands in column i.
        for (i2 in datedColumnTitles.indices) {
            rpt.addColumn(datedColumnIDs[i2])
                .title(datedColumnTitles[i2])
                .description(datedColumnTooltips[i2])
                .defaultAlignment(CellStyle.Alignment.RIGHT)
                .hidden(datedColumnHidden[i2])
                .hideIfBlank(false)
        }

        //all columns shown for data export
        rpt.addColumn(ColumnID.report_section.name)
            .title(strings.report_section)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.account_type.name)
            .title(strings.account_type)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.full_account_path.name)
            .title(strings.full_account_path)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.base_account.name)
            .title(strings.acct_type0)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.parent_account.name)
            .title(strings.parent_acct)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.depth.name)
            .title(strings.depth)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.status.name)
            .title(strings.status)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        rpt.addColumn(ColumnID.incl_networth.name)
            .title(strings.net_worth)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)

        rpt.addColumn(ColumnID.record_key.name)
            .title(strings.export_record_key)
            .description(strings.xprt_key)
            .hidden(!isDataExportMode)
            .hideIfBlank(false)
        // Pins the account name on screen only when there is more than one date column to scroll
        // past.
        if (!isDataExportMode && numIntervals > 1) {
            rpt.setLeftPinnedColumnID(ColumnID.account.name)
        }

        // pull in the date range balances
        val accountBalancesByAsOfDates = NetWorthCalculator.computeAccountBalancesByAsOfDates(
            book, filteredAccountSetNoCash, intervalAsOfDates,
            null, //callback
            false
        )

        // Root of every HoldBalances chain, with no parent of its own. Each section's HoldBalances
        // uses it as parent, so every addBalances call ends up here.
        val grandTotalBalances = HoldBalances(book.getRootAccount(), null, targetCurrency, intervalAsOfDates)

        // Investment also opens when only security accounts are present, because securities are
        // rendered inside the investment section.
        for (sectionAcctType in ACCT_SECTION_MAP.keys) {
            if (hasAnyOfType(effectiveAccountSet, sectionAcctType) // note that the effective accounts account for the "hide sec accounts" option
                || // also, check if we have Security accounts type instead.
                ((sectionAcctType == AccountType.INVESTMENT) && hasAnyOfType(
                    effectiveAccountSet,
                    AccountType.SECURITY
                ))
            ) {
                generateAcctSection(
                    rpt, sectionAcctType, targetCurrency,
                    intervalAsOfDates, grandTotalBalances,
                    accountBalancesByAsOfDates, effectiveAccountFilter1, generalNWFilter,
                    outputAccountCurrency, showInvestmentAcctCashBals, showSecurityLevelBalances,
                    onlyShowNonZeroBalAccts, stockSplitsOptionEndDate
                )
            }
        }

        // DEBUG: Make sure the grand total balances are the same between the accountBalancesByAsOfDates and our grandTotalBalances!!
        val gtAsOfBalances: List<TotalAmount?> = accountBalancesByAsOfDates.getTotalBalances(targetCurrency)
        val gtTargetBalances = grandTotalBalances.targetTotalAmounts
        check(gtAsOfBalances.size == gtTargetBalances.size)
        for (i2 in gtAsOfBalances.indices) {
            val gtAsOfBal = gtAsOfBalances[i2]
            val gtTargetBal = gtTargetBalances[i2]

            val amountsEqual = (gtAsOfBal?.amount ?: 0L) == (gtTargetBal?.amount ?: 0L)
            val currenciesMatch = (gtAsOfBal == null || gtTargetBal == null ||
                    gtAsOfBal.currency == null || gtTargetBal.currency == null ||
                    gtAsOfBal.currency == gtTargetBal.currency)

            if (!(amountsEqual && currenciesMatch)) {
                error(
                    "Grand total mismatch between `gtAsOfBalances` and `gtTargetBalances` at index: $i2 — asOf=$gtAsOfBal target=$gtTargetBal"
                )
            }
        }

        // now output the GT row using balances for the attached currency
        if (rpt.rowCount <= 0) {
            return null
        }
        // The grand total row takes the calculator's totals, which have just been shown to equal
        // the rolled-up HoldBalances sums, with earliestDate from the rolled-up values.
        addReportRow(
            rpt,
            recordKey = RecordKey.GT,
            asOfDates = intervalAsOfDates,
            balances = gtAsOfBalances,
            earliestDate = grandTotalBalances.earliestDate,
            stockSplitsOptionEndDate = stockSplitsOptionEndDate,
            outputAccountCurrency = outputAccountCurrency,
            targetCurrency = targetCurrency
        )

        // The warning is appended only if at least one security row actually reported splits in
        // range under the adjusting settings.
        if (showSecurityLevelBalances && outputAccountCurrency && hasSecurities && countSecAcctsWithsplitsReported != 0) {
            addReportMessage(rpt, selectedStockSplitsOption)
        }
        storeReportSettings(config, rpt)
        return rpt
    }

    /**
     * Releases the currency model and the account selector after the inherited cleanup.
     */
    public override fun goneAway() {
        super.goneAway()
        currencyModel?.goneAway()
        accountList?.cleanUp()
    }

    /**
     * Keeps the panel consistent with what generate will enforce: split radios only with
     * security-level balances in account currency, and the first/last-day choice only for
     * intervals longer than a day.
     */
    private fun enforceGUIControls() {
        val currOpt = when {
            showAccountCurrRadio?.isSelected == true -> CurrencyOption.account_currency
            else -> CurrencyOption.report_currency
        }
        val splitsEnabled = (showSecuritiesLevelBalancesBox!!.isSelected) && currOpt == CurrencyOption.account_currency
        unadjustedQtysRadio?.isEnabled = splitsEnabled
        splitAdjustedReportEndRadio?.isEnabled = splitsEnabled
        splitAdjustedTodayRadio?.isEnabled = splitsEnabled
        val sel = intervalChoice?.getSelectedInterval()
        val disableOpt = sel == TimeInterval.DAY || sel == TimeInterval.NONE
        showFirstDayInPeriodRadio?.isEnabled = !disableOpt
        showLastDayInPeriodRadio?.isEnabled = !disableOpt
    }

    /**
     * An empty split list means the currency has never split, which lets countSplits return null
     * without scanning.
     */
    private fun hasSplits(splitsCache: List<CurrencySplit>): Boolean {
        return splitsCache.isNotEmpty()
    }

    /**
     * Counts splits dated within the inclusive range. Example: splits on day 5 and day 20 with a
     * range of days 5 to 20 gives 2; a range of days 21 to 30 gives null, as does an empty list,
     * so callers can treat null as "nothing to report".
     */
    private fun countSplits(splitsCache: List<CurrencySplit>, fromDateInt: Int, toDateInt: Int): Int? {
        if (!hasSplits(splitsCache)) return null
        var countSplits = 0
        for (split in splitsCache) {
            val dateInt: Int = split.getDateInt()
            if (fromDateInt <= dateInt && dateInt <= toDateInt) countSplits++
        }
        return if (countSplits == 0) null else countSplits
    }

    private fun hasAnyOfType(accountList: Set<Account>, accountType: AccountType): Boolean {
        return accountList.any { it.accountType == accountType }
    }

    /**
     * The selector uses the section-type filter built below. Auto-selecting child accounts means
     * ticking a parent also selects its descendants.
     */
    private fun setupAccountSelector() {
        val buildAccountFilter = buildAccountFilter()
        accountList = AccountSelectList(mdGUI).apply {
            setAccountFilter(buildAccountFilter)
            setAutoSelectChildAccounts(true)
        }
    }

    /**
     * Allows exactly the section types in ACCT_SECTION_MAP plus SECURITY, so the selector cannot
     * offer accounts of a type no section would render.
     */
    private fun buildAccountFilter(): AccountFilter {
        val accountFilter = AccountFilter("all_accounts")
        for ((at, _) in ACCT_SECTION_MAP) {
            accountFilter.addAllowedType(at)
            // if INVESTMENT is allowed, then SECURITY is also allowed since security accounts belong to the investment section
            if (at == AccountType.INVESTMENT) accountFilter.addAllowedType(AccountType.SECURITY)
        }
        val fullAccountList = FullAccountList(
            book,
            accountFilter,
            true
        )
        accountFilter.setFullList(fullAccountList)
        return accountFilter
    }

    /**
     * Section titles come from ACCT_SECTION_MAP; a type outside the map is looked up under "???".
     */
    private fun getReportSectionName(acctType: AccountType): String {
        val s = ACCT_SECTION_MAP[acctType] ?: "???"
        return mdGUI.getStr(s)
    }

    /**
     * Writes one section: separator and header, then the account tree under a section HoldBalances
     * whose parent is the grand total, then a section total. If the tree adds no rows, the
     * separator and header are removed. In export, separator and header may be null, and the ?.let
     * calls handle that.
     */
    private fun generateAcctSection(
        rpt: Report2,
        sectionAcctType: AccountType,
        targetCurrency: CurrencyType,
        asOfDates: IntArray,
        grandTotalBalances: HoldBalances,
        accountBalancesByAsOfDates: AccountBalancesByAsOfDates,
        effectiveAccountFilter: AcctFilter,
        generalNWFilter: AcctFilter,
        outputAccountCurrency: Boolean,
        showInvestmentAcctCashBals: Boolean,
        showSecurityLevelBalances: Boolean,
        onlyShowNonZeroBalAccts: Boolean,
        stockSplitsOptionEndDate: Int?
    ) {
        val sectionBlank = addSepRow(rpt) // blank row at the start of a new section (not under Account Name)
        // Root Account section header
        val sectionHeader = addReportRow(
            rpt,
            recordKey = RecordKey.H,
            sectionAcctType = sectionAcctType,
            asOfDates = asOfDates,
            stockSplitsOptionEndDate = stockSplitsOptionEndDate,
            outputAccountCurrency = outputAccountCurrency,
            targetCurrency = targetCurrency
        )

        val sectionBalances =
            HoldBalances(book.getRootAccount(), grandTotalBalances, targetCurrency, asOfDates)
        // Captured after the header is added, so equality below means the tree walk left no rows
        // behind; rows it adds and later prunes do not count.
        val origRow = rpt.rowCount
        addSubAccounts(
            rpt,
            book.getRootAccount(),
            sectionAcctType,
            true,
            asOfDates,
            accountBalancesByAsOfDates,
            outputAccountCurrency,
            stockSplitsOptionEndDate,
            targetCurrency,
            sectionBalances,
            effectiveAccountFilter,
            generalNWFilter,
            showInvestmentAcctCashBals,
            showSecurityLevelBalances,
            onlyShowNonZeroBalAccts
        )
        if (rpt.rowCount == origRow) {
            // no accounts will be output, so remove the section header
            sectionBlank?.let {
                rpt.removeRow(it)
            }
            sectionHeader?.let {
                rpt.removeRow(it)
            }
        } else {

            // The section total always uses target-currency totals, even in account-currency mode,
            // since one section can hold accounts in several currencies.
            addReportRow(
                rpt,
                recordKey = RecordKey.ATST,
                sectionAcctType = sectionAcctType,
                asOfDates = asOfDates,
                balances = sectionBalances.targetTotalAmounts,
                earliestDate = sectionBalances.earliestDate,
                stockSplitsOptionEndDate = stockSplitsOptionEndDate,
                outputAccountCurrency = outputAccountCurrency,
                targetCurrency = targetCurrency
            )
        }
    }

    /**
     * Recursive depth-first walk. For each child account it creates a HoldBalances chained to the
     * parent's, adds the account's own balances, writes a row, recurses, then fills in totals or
     * prunes rows. Because sums propagate up the chain, a parent's totals include its descendants
     * only after its recursive call returns.
     */
    private fun addSubAccounts(
        rpt: Report2,
        acct: Account,
        sectionAcctType: AccountType,
        filterSection: Boolean,  // true if root acct, false if recursive call
        asOfDates: IntArray,
        accountBalancesByAsOfDates: AccountBalancesByAsOfDates,
        outputAccountCurrency: Boolean,
        stockSplitsOptionEndDate: Int?,
        targetCurrency: CurrencyType,
        parentBalances: HoldBalances,
        effectiveAccountFilter: AcctFilter,
        generalNWFilter: AcctFilter,
        includeCashBalances: Boolean,
        showSecurityLevelBalances: Boolean,
        onlyShowNonZeroBalAccts: Boolean
    ) {
        for (subAcct: Account in acct.getSubAccounts()) {
            val subAcctType = subAcct.accountType
            val isInvestmentAcct = subAcctType == AccountType.INVESTMENT
            val isSecurityAcct = subAcctType == AccountType.SECURITY
            val isAcctNotThisSection = subAcctType != sectionAcctType
            // At the section root only accounts of the section's type are taken; deeper levels
            // keep any child, so a bank account's children of other types still appear under it.
            if (filterSection && isAcctNotThisSection) {
                continue  // looking at the highest level, only include the accounts for the target section
            }

            // if show security level balances is NOT selected, we filter out all the Individual Security accounts and instead
            // leave their balances with the Parent Investment accounts
            val unwantedAccount = !effectiveAccountFilter.matches(subAcct)
            // An unwanted leaf is skipped entirely. An unwanted account with children is still
            // walked so its selected descendants appear, and its own row is removed afterwards.
            if (unwantedAccount && subAcct.subAccountCount == 0) {
                continue
            }

            // Status tracking is only needed when securities are rolled up into their investment
            // account, because then one row stands for accounts that may differ in net worth or
            // active status.
            val needsRollupStatusCheck =
                !showSecurityLevelBalances && (isSecurityAcct || isInvestmentAcct)
            val storeNWStatus = if (needsRollupStatusCheck) {
                subAcct.isAccountNetWorthEligible && generalNWFilter.matches(subAcct)
            } else {
                null
            }
            val storeActiveStatus = if (needsRollupStatusCheck) {
                !subAcct.getAccountOrParentIsInactive()
            } else {
                null
            }

            // prepare the balance structure with the starting balance
            val accountDateRange = accountBalancesByAsOfDates.getAccountDateRange(subAcct)
            // Chaining to parentBalances means every addBalances on this object also adds into
            // each ancestor up to the grand total.
            val balances = HoldBalances(
                subAcct, parentBalances, targetCurrency, asOfDates,
                accountDateRange?.getStartDateInt(), storeNWStatus, storeActiveStatus
            )
            // Own balances are added only for wanted accounts, and for investment accounts only
            // when cash balances are shown. Inside, a missing list is tolerated only for an
            // investment account whose securities are rolled up; any other null or length mismatch
            // throws.
            if (!unwantedAccount && (!isInvestmentAcct || includeCashBalances)) {
                val balances1 = accountBalancesByAsOfDates.getBalances(subAcct)
                if (balances1 != null || (!isInvestmentAcct || showSecurityLevelBalances || !includeCashBalances)) {
                    if (balances1 == null) {
                        throw IllegalStateException("balances should never be null for account: '$subAcct'")
                    }
                    if (balances1.size != asOfDates.size) {
                        throw IllegalStateException("balances and asOfDates sizes differ (${balances1.size} vs ${asOfDates.size})...")
                    }
                    // Adds into this account and every ancestor at once, so the sums reach section
                    // and grand totals even when this row is later pruned.
                    balances.addBalances(balances1)
                    // only roll up the earliest date when the row is not hidden as an all zero row
                    if (!onlyShowNonZeroBalAccts || !balances.isAllZeroOrNull()) {
                        balances.rollupEarliestDates()
                    }
                }
            }
            val holdBalances = balances

            // A separator precedes each top-level account on screen. It is removed below unless
            // the account ends up with visible children and a subtotal.
            val acctHeadingBlankRow = if (subAcct.getDepth() > 1) null else addSepRow(rpt)
            var acctHeadingRow: ReportRow? = null
            var needAccountHeadingRow = true
            // True for investment and security accounts when security-level rows are off; their
            // balances are shown only on the investment account's row.
            val isSecurityRollup =
                (isInvestmentAcct || isSecurityAcct) && !showSecurityLevelBalances
            // Three cases. A normal account writes its AT row now, holding only its own balance
            // because children have not been summed yet. A rolled-up security writes no row at
            // all. A rolled-up investment reserves an empty row, filled after its securities have
            // been summed.
            if (!isSecurityRollup) {
                // output the account row before its sub accounts
                acctHeadingRow = addReportRow(
                    rpt,
                    recordKey = RecordKey.AT,
                    sectionAcctType = sectionAcctType,
                    asOfDates = asOfDates,
                    acct = subAcct,
                    balances = if (outputAccountCurrency) holdBalances.accountTotalAmounts else holdBalances.targetTotalAmounts,
                    hasMixedNWStatus = holdBalances.hasMixedNetWorthStatus,
                    hasMixedActiveStatus = holdBalances.hasMixedActiveStatus,
                    stockSplitsOptionEndDate = stockSplitsOptionEndDate,
                    outputAccountCurrency = outputAccountCurrency,
                    targetCurrency = targetCurrency,
                    generalNWFilter = generalNWFilter
                )
                needAccountHeadingRow = false
            } else if (isSecurityAcct) {
                // security balances are put at the parent level and we dont
                // paste in any dates until we are done summing the balances
                needAccountHeadingRow = false
            } else {
                // paste in a blank row that will be filled in once the sub account balances are summed
                acctHeadingRow = rpt.addRow()
            }
            // Row count before recursion, used to tell whether any descendant rows were kept.
            val currentRow = rpt.rowCount

            // output child accounts
            addSubAccounts(
                rpt,
                subAcct,
                sectionAcctType,
                false,
                asOfDates,
                accountBalancesByAsOfDates,
                outputAccountCurrency,
                stockSplitsOptionEndDate,
                targetCurrency,
                holdBalances,
                effectiveAccountFilter,
                generalNWFilter,
                includeCashBalances,
                showSecurityLevelBalances,
                onlyShowNonZeroBalAccts
            )

            // Net rows added by descendants; rows added and then removed in deeper calls do not
            // count.
            val numSubAcctsAddedToRpt = rpt.rowCount - currentRow
            if (needAccountHeadingRow) {
                // Fills the reserved investment row with totals that now include every rolled-up
                // security. acctHeadingRow is non-null here because only the investment roll-up
                // case keeps needAccountHeadingRow true.
                addReportRow(
                    rpt,
                    acctHeadingRow,
                    RecordKey.AT,
                    sectionAcctType,
                    asOfDates,
                    subAcct,
                    if (outputAccountCurrency) holdBalances.accountTotalAmounts
                    else holdBalances.targetTotalAmounts,
                    null,
                    holdBalances.hasMixedNetWorthStatus,
                    holdBalances.hasMixedActiveStatus,
                    stockSplitsOptionEndDate,
                    outputAccountCurrency,
                    targetCurrency,
                    generalNWFilter
                )
            }

            // An unwanted account loses its own row unless it is an investment account that still
            // has visible children.
            if (unwantedAccount && (!isInvestmentAcct || numSubAcctsAddedToRpt == 0)) {
                acctHeadingRow?.let {
                    rpt.removeRow(it)
                }
            }

            // Set after the recursion, so the date reflects the earliest date rolled up from
            // descendants.
            acctHeadingRow?.getCell(ColumnID.earliest_date.name)?.text(formatEarliestDate(holdBalances.earliestDate))

            // An account with visible children, outside roll-up, gets a subtotal row with its own
            // and descendants' sums, plus a trailing separator at top level.
            if (numSubAcctsAddedToRpt > 0 && !isSecurityRollup) {
                if (!isDataExportMode) {
                    // accounts with sub accounts get a bold heading row
                    acctHeadingRow?.setDefaultStyle(CellStyle.Style.BOLD)
                }
                addReportRow(
                    rpt,
                    recordKey = RecordKey.AST,
                    sectionAcctType = sectionAcctType,
                    asOfDates = asOfDates,
                    acct = subAcct,
                    balances = if (outputAccountCurrency) holdBalances.accountTotalAmounts else holdBalances.targetTotalAmounts,
                    earliestDate = holdBalances.earliestDate,
                    hasMixedNWStatus = holdBalances.hasMixedNetWorthStatus,
                    hasMixedActiveStatus = holdBalances.hasMixedActiveStatus,
                    stockSplitsOptionEndDate = stockSplitsOptionEndDate,
                    outputAccountCurrency = outputAccountCurrency,
                    targetCurrency = targetCurrency,
                    generalNWFilter = generalNWFilter
                )

                if (subAcct.getDepth() <= 1) {
                    addSepRow(rpt)
                }
            } else if ((numSubAcctsAddedToRpt == 0 || isSecurityRollup) && holdBalances.isAllZeroOrNull() && onlyShowNonZeroBalAccts) {
                acctHeadingBlankRow?.let {
                    rpt.removeRow(it)
                }
                acctHeadingRow?.let {
                    rpt.removeRow(it)
                }
            } else {
                // Otherwise only the separator goes, since it is kept just for accounts that also
                // get a subtotal.
                acctHeadingBlankRow?.let {
                    rpt.removeRow(it)
                }
            }
        }
    }

    /**
     * Appends a screen-only note naming the split option in effect, in italic negative colour. The
     * tail marks the export columns with an uppercased warning label and record key W.
     */
    private fun addReportMessage(rpt: Report2, selectedStockSplitsOption: StockSplitsOption) {
        if (isDataExportMode) return
        addSepRow(rpt)

        val row = rpt.addRow()
        val labelify = getLabelify(strings.stock_splits_option)
        var msgStr = labelify + selectedStockSplitsOption.label(strings)
        var warnStr = strings.warning.uppercase(Locale.getDefault())

        row.getCell(ColumnID.account.name)?.text(msgStr)?.styleItalic()?.colorNegative()

        addReportRowTail(
            row, RecordKey.W, null, null, strings,
            sectionTypeNetWorth = null, fullAcctPathLabel = warnStr, baseAcctLabel = warnStr, acctTypeLabel= warnStr, sectionLabel = warnStr,
            netWorthLabel = null, activeLabel = null
        )
    }

    /**
     * Shared row writer for every record kind. It returns null when the kind is left out in the
     * current mode, and reuses preAllocatedRow when given so a reserved row can be filled in
     * place. The dated cells are appended in asOfDates order after the marker column.
     */
    private fun addReportRow(
        rpt: Report2,
        preAllocatedRow: ReportRow? = null,
        recordKey: RecordKey, //identifies the key in the data export CSV
        sectionAcctType: AccountType? = null, //used to derive the section name
        asOfDates: IntArray,
        acct: Account? = null,
        balances: List<TotalAmount?>? = null,
        earliestDate: Int? = null,
        hasMixedNWStatus: Boolean = false,
        hasMixedActiveStatus: Boolean = false,
        stockSplitsOptionEndDate: Int?,
        outputAccountCurrency: Boolean,
        targetCurrency: CurrencyType,
        generalNWFilter: AcctFilter? = null
    ): ReportRow? {
        var row: ReportRow
        var accountNameStr: String? = null
        var skipDetails = false
        var splitsCache: List<CurrencySplit>? = null

        var defaultRef: Any? = null // use this as the default reference for the row
        var defaultStyle: CellStyle.Style? = null
        var defaultTotal: CellStyle.Total? = null

        // ensure GT rows are separated/labeled correctly
        if (recordKey == RecordKey.GT) {
            // The separator before the grand total is added before the export-skip check below;
            // addSepRow returns null in export mode anyway.
            addSepRow(rpt)
        }

        val acctCurr = acct?.currencyType
        val isSecurity = acct?.accountType == AccountType.SECURITY

        // True for an account that could count in net worth but is excluded by the general net
        // worth filter, which colours its name cell on screen.
        val usuallyExcludeNW = acct != null
                && acct.isAccountNetWorthEligible
                && generalNWFilter != null
                && !generalNWFilter.matches(acct) // the account is net worth eligible but not matched by the general net worth filter

        val isInactive = acct?.getAccountOrParentIsInactive() ?: false

        // Sets the name, style and detail flags per record kind. Header, section total and grand
        // total may be skipped in export; account subtotals are always left out of exports;
        // warning rows are never built here.
        when (recordKey) {
            RecordKey.H -> {
                if (shouldSkipTotalsWhenDataExport()) return null
                checkNotNull(sectionAcctType)
                accountNameStr = getReportSectionName(sectionAcctType)
                skipDetails = true
                defaultStyle = CellStyle.Style.BOLD
            }

            RecordKey.AT -> {
                checkNotNull(sectionAcctType)
                checkNotNull(acct)
                checkNotNull(acctCurr)
                // Only security accounts load their currency's split list, so split counts appear
                // on security rows alone.
                if (isSecurity) splitsCache = acctCurr.splits
                accountNameStr = if (isDataExportMode) acct.accountName else acct.indentedName
                defaultRef = acct
            }

            RecordKey.ATST -> {// Total for the section specified in 'sectionAcctType'
                if (shouldSkipTotalsWhenDataExport()) return null
                checkNotNull(sectionAcctType)
                accountNameStr = getReportSectionName(sectionAcctType) + " - " + strings.total
                defaultStyle = CellStyle.Style.BOLD
                defaultTotal = CellStyle.Total.SUBTOTAL
            }

            RecordKey.GT -> {// Grand Total
                if (shouldSkipTotalsWhenDataExport()) return null
                // On screen the grand total label always carries the target currency ID, because
                // alwaysAdd bypasses the checks in getCurrencySuffix.
                accountNameStr =
                    strings.total + (if (!isDataExportMode) getCurrencySuffix(targetCurrency, null, true) else "")
                defaultStyle = CellStyle.Style.BOLD
                defaultTotal = CellStyle.Total.GRAND
            }

            RecordKey.AST -> {// Total for ACCOUNT
                if (isDataExportMode) return null
                checkNotNull(sectionAcctType)
                checkNotNull(acct)
                checkNotNull(acctCurr)
                accountNameStr = if (isDataExportMode) acct.accountName else (acct.indentedName
                        + " - " + strings.total)
                defaultStyle = CellStyle.Style.BOLD
                defaultTotal = CellStyle.Total.SUBTOTAL
                defaultRef = acct
            }

            RecordKey.W -> {
                // warning rows are built by addReportMessage
                return null
            }
        }

        row = preAllocatedRow ?: rpt.addRow()

        row.getCell(ColumnID.account.name)?.text(accountNameStr)

        // output the currency as a ref so we can style/color amount cells properly
        if (acctCurr != null) {
            // On screen a security's currency cell is prefixed with the ticker label, so the
            // column reads as a ticker for those rows.
            var labelify = if (!isDataExportMode && isSecurity) getLabelify(strings.table_column_ticker) else ""
            var acctCurrStr = labelify + getCurrencyIDStr(acctCurr)
            row.getCell(ColumnID.account_currency.name)?.text(acctCurrStr)?.reference(acctCurr)?.stylePlain()
        }
        // Gets the security's symbol only for security rows; any other row writes null text here.
        row.getCell(ColumnID.ticker.name)?.text(if (isSecurity) acctCurr?.let { getCurrencyIDStr(it) } else null)?.reference(acctCurr)?.stylePlain()

        // Example: a security row in account-currency mode shows the security itself as its output
        // currency; headers, totals and any row in report-currency mode show the target currency.
        val rowOutputCurr: CurrencyType = acctCurr?.let { if (outputAccountCurrency) acctCurr else null } ?: targetCurrency
        val labelify = if (!isDataExportMode && isSecurity && outputAccountCurrency) getLabelify(strings.table_column_ticker) else ""
        val rowOutputCurrStr = labelify + getCurrencyIDStr(rowOutputCurr)
        row.getCell(ColumnID.row_output_currency.name)?.text(rowOutputCurrStr)?.reference(rowOutputCurr)?.stylePlain()

        // Only section headers skip details, so they carry no earliest date, splits or balance
        // cells.
        if (!skipDetails) {
            row.getCell(ColumnID.earliest_date.name)?.text(formatEarliestDate(earliestDate))?.stylePlain()

            // Counts splits from the first as-of date to the adjustment date, or to the last as-of
            // date when quantities are unadjusted.
            val nSplits: Int? = splitsCache?.let { splitsList ->
                val countSplits = countSplits(
                    splitsList,
                    asOfDates.first(),
                    stockSplitsOptionEndDate ?: asOfDates.last()
                )
                countSplits?.takeIf { it > 0 }
            }
            // Balances are converted only when an adjustment date exists and amounts are in
            // account currency.
            val doConvertSplits = (nSplits != null && stockSplitsOptionEndDate != null && outputAccountCurrency)
            if (nSplits != null) {
                // Every row that shows a split count raises the counter, whether or not its
                // amounts are adjusted.
                countSecAcctsWithsplitsReported++
                // add split count
                row.getCell(ColumnID.splits.name)?.text( nSplits.toString() + if (doConvertSplits) "*" else "")?.stylePlain()?.reference(acctCurr)?.let {
                    if (doConvertSplits) {
                        it.colorNegative()
                        it.setDescription(strings.stock_splits_option_split_ajusted.replace(
                            "{date}", _dateFormat.format(stockSplitsOptionEndDate!!), false
                        ))
                    }
                }
            }

            // populate data for each asof date
            row.getCell(ColumnID.repeating_cols_start.name)

            // A row with no balance list, such as a header, gets no dated cells.
            if (balances != null) {
                for ((idx, asOfDate) in asOfDates.withIndex()) {
                    // one cell per asOf date; a null balance leaves its cell empty
                    var amount: TotalAmount? = balances[idx]

                    val currentRelativeDate = (asOfDate) // for EACH balance / asOfDate column
                    if (doConvertSplits && amount != null) {
                        // balances is either the targetTotalAmounts or the acctTotalAmounts -depends on the outputAccountCurr arg
                        val acctCurr1 = amount.currency
                        // The amount is replaced by the currency's adjustValueForSplitsInt result
                        // for this column's date and the adjustment date; the currency stays the
                        // same.
                        amount = TotalAmount(
                            acctCurr1,
                            acctCurr1.adjustValueForSplitsInt(
                                currentRelativeDate,
                                amount.amount,
                                stockSplitsOptionEndDate!!
                            )
                        )
                    }
                    // The check below makes each appended cell prove it belongs to the dated
                    // column for its as-of date, failing fast if columns and balances fall out of
                    // step.
                    val cell = row.addCell()
                    val columnID: String? = cell.getColumn().getColumnID()
                    check(columnID == currentRelativeDate.toString() + "_" + ColumnID.balance.name) { "addReportRow::addCell() - LOGIC ERROR: columnID: '" + columnID + "' != derived column ID: '" + currentRelativeDate + "_" + ColumnID.balance.name + "'" }
                    // A null balance leaves the cell blank. On screen the amount also sets the
                    // cell colour.
                    amount?.let {
                        cell.text(formatValue(it.currency, it.amount, true))
                        // only color non-data export cells
                        if (!isDataExportMode) cell.colorForAmount(it.amount)
                    }
                }
            }
        }


        // Grand total rows label both account type and section as "total"; other rows derive them
        // from the account or section type.
        addReportRowTail(
            row, recordKey, acct, generalNWFilter, strings,
            sectionTypeNetWorth = sectionAcctType,
            null, null,
            acctTypeLabel = if (recordKey == RecordKey.GT) strings.total else null ,
            sectionLabel = if (recordKey == RecordKey.GT) strings.total else null,
            netWorthLabel = if (hasMixedNWStatus) strings.data_export_code_na else null,
            activeLabel = if (hasMixedActiveStatus) strings.data_export_code_na else null,
        )
        // On screen only, the account name cell gets colour and notes for net worth exclusion or
        // inactivity, and styles and total markers are applied to the row.
        if (!isDataExportMode) {
            if (acct != null) {
                row.getCell(ColumnID.account.name)?.let {
                    addStatusColorAndDescriptionToCells(
                        usuallyExcludeNW,
                        isInactive,
                        false,
                        it,
                        null,
                        null
                    )
                }
            }
            defaultStyle?.let { row.setDefaultStyle(it) }
            defaultTotal?.let { row.setDefaultTotal(it) }
        }
        // The reference is set in export mode as well, since it carries no visual styling.
        defaultRef?.let { row.setDefaultReference(it) }
        return row
    }

    /**
     * Fills the export-only columns. A row with an account and a filter gets path, base, parent,
     * depth and status derived from the account, unless an explicit label overrides them. Rows
     * without those get section and type text with blank hierarchy fields. Every row ends with its
     * record key.
     */
    private fun addReportRowTail(
        row: ReportRow,
        recordKey: RecordKey,
        acct: Account?,
        generalNWFilter: AcctFilter?,
        strings: MDStrings,
        sectionTypeNetWorth: AccountType?,
        fullAcctPathLabel: String?,
        baseAcctLabel: String?,
        acctTypeLabel: String?,
        sectionLabel: String?,
        netWorthLabel: String?,
        activeLabel: String?,
    ) {
        // A mixed status is explained with a description only in exports, where the NA code would
        // otherwise be unexplained.
        val nwDesc = if (isDataExportMode && netWorthLabel != null) strings.sec_accts_status_mixed else null
        val statusDesc = if (isDataExportMode && activeLabel != null) strings.sec_accts_status_mixed else null

        // An explicit section label wins over the name derived from the section type; with
        // neither, the column is left empty.
        val sectionName = sectionLabel ?: sectionTypeNetWorth?.let { st -> getReportSectionName(st) } ?: ""
        if (acct != null && generalNWFilter != null) {
            val depth = acct.getDepth()
            // The base is the ancestor at depth 1. The parent column is filled only below depth 1,
            // where the parent is a real account rather than the root.
            val base = acct.getParentAtDepth(1)
            val pad = if (depth > 1) acct.getParentAccount() else null

            row.getCell(ColumnID.report_section.name)?.text(sectionName)
            row.getCell(ColumnID.full_account_path.name)?.text(fullAcctPathLabel ?: acct.getFullAccountName())
            row.getCell(ColumnID.base_account.name)?.text(baseAcctLabel ?: base?.getAccountName())?.reference(base)
            row.getCell(ColumnID.account_type.name)?.text(acctTypeLabel ?: acct.getAccountType().toString())
            row.getCell(ColumnID.parent_account.name)?.text(pad?.getAccountName())?.reference(pad)
            row.getCell(ColumnID.depth.name)?.text(acct.getDepth().toString())
            row.getCell(ColumnID.status.name)?.text(activeLabel ?: (if (acct.getAccountOrParentIsInactive()) strings.account_is_inactive else ""))?.description(statusDesc)
            // Writes the "no" label when the account is eligible but excluded by the general
            // filter, unless a mixed-status label replaces it.
            row.getCell(ColumnID.incl_networth.name)?.text(netWorthLabel ?: (if (acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else ""))?.description(nwDesc)
        }
        else {
            // rows without account details (headers, totals and warnings)
            row.getCell(ColumnID.report_section.name)?.text(sectionName)
            row.getCell(ColumnID.full_account_path.name)?.text(fullAcctPathLabel)
            row.getCell(ColumnID.base_account.name)?.text(baseAcctLabel)
            row.getCell(ColumnID.account_type.name)?.text(acctTypeLabel ?: sectionTypeNetWorth?.toString() ?: "")
            row.getCell(ColumnID.parent_account.name)?.text("")
            row.getCell(ColumnID.depth.name)?.text("")
            row.getCell(ColumnID.status.name)?.text(activeLabel ?: "")?.description(statusDesc)
            row.getCell(ColumnID.incl_networth.name)?.text(netWorthLabel ?: "")?.description(nwDesc)
        }
        addRecordKey(row, recordKey)
    }

    /**
     * Writes the key code with a description into the record_key column. With debug logging on
     * screen, the same text is also appended to the row description, after any existing one,
     * separated by "; ".
     */
    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        val xprtKey = getLabelify(strings.xprt_key)
        val descStr = getLabelify(xprtKey + key.description(strings)) + "'" + key.name + "'"
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled()) {
            val description: String? = row.getDescription()
            val existing: String? = if (description == null || description.isBlank()) null else description
            row.setDescription(if (existing == null) descStr else "$existing; $descStr")
        }

        return row.getCell(ColumnID.record_key.name)?.text(key.name)?.description(descStr)
    }

    private enum class RecordKey {
        H,  //header: section name (all accounts) such as 'bank' or 'inv' with columns configured for balances
        AT,  //acct total: total for a specific account
        AST,  //acct subtotal: total for a specific account and all of its sub accounts
        ATST,// Acct type section subtotal: total for all accounts in a section (e.g.: 'credit card' or 'inv' accts)
        GT,  //grand total: total across currencies all unique accounts
        W;     //not normally output; for 'warning' where it is helpful to report extraneous info (like # of splits)

        fun description(strings: MDStrings): String {
            return when (this) {
                H -> strings.xprt_key_h
                AT -> strings.xprt_key_at
                AST -> strings.xprt_key_ast
                ATST -> strings.xprt_key_atst
                GT -> strings.xprt_key_gt
                W -> strings.xprt_key_w
            }
        }
    }

    /**
     * Separator rows exist only on screen. Callers therefore receive null in export mode and must
     * guard any later removal.
     */
    private fun addSepRow(rpt: Report2): ReportRow? {
        return if (isDataExportMode) null else rpt.addSeparatorRow()
    }

    /**
     * With alwaysAdd false, the suffix is left out in export mode or when the currency equals the
     * target. Example: a non-target currency on screen gives " (<its ID>)".
     */
    private fun getCurrencySuffix(currency: CurrencyType, targetCurr: CurrencyType?, alwaysAdd: Boolean): String {
        if (!alwaysAdd) {
            if (isDataExportMode) return ""
            if (currency == targetCurr) return ""
        }
        return " (" + getCurrencyIDStr(currency) + ")"
    }

    /**
     * Prefers a non-blank ticker for securities, then a non-blank ID string, and "?" when both are
     * blank.
     */
    private fun getCurrencyIDStr(currency: CurrencyType): String {
        val type1 = if (currency.getCurrencyType() == CurrencyType.Type.SECURITY) currency else null
        return type1?.getTickerSymbol()?.takeUnless { it.isBlank() }
            ?: currency.getIdString().takeUnless { it.isBlank() } ?: "?"
    }

    /**
     * Exports use the plain format; on screen, fancy formatting is used when requested, else the
     * semi-fancy form.
     */
    private fun formatValue(currency: CurrencyType, value: Long, fancy: Boolean): String {
        if (isDataExportMode) {
            return currency.format(value, dec)
        }

        return if (fancy)
            currency.formatFancy(value, dec)
        else
            currency.formatSemiFancy(value, dec)
    }

    /**
     * A valid date is formatted. Otherwise exports get the export placeholder and the screen gets
     * "--".
     */
    private fun formatEarliestDate(date: Int?): String {
        return if (date != null && DateUtil.getValidYYYYMMDD(date) != null
            && _dateFormat.format(date) != null
        ) _dateFormat.format(date)
        else if (isDataExportMode && DATA_EXPORT_VALUE_NONE != null) DATA_EXPORT_VALUE_NONE
        else if (isDataExportMode) strings.data_export_code_none
        else "--"

    }

    /**
     * Gives each dated column a tooltip with the as-of label and that column's date.
     */
    private fun columnTooltip(date: Int): String {
        return getLabelify(strings.as_of) + _dateFormat.format(date)
    }

    /**
     * Appends the lowercased account-currency label in parentheses, after a newline or a space.
     */
    private fun addAcctCurrSuffix(str: String, lineBreak: Boolean = false): String {
        val s1 = strings.account_currency.lowercase(Locale.getDefault())
        return str + (if (lineBreak) "\n" else " ") + "(" + s1 + ")"
    }

    /**
     * Same as addAcctCurrSuffix, but with the report-currency label.
     */
    private fun addRptCurrSuffix(str: String, lineBreak: Boolean = false): String {
        val s1 = strings.report_currency.lowercase(Locale.getDefault())
        return str + (if (lineBreak) "\n" else " ") + "(" + s1 + ")"
    }

    /**
     * Screen-only styling for up to three cells. The first cell's existing description is joined
     * with notes for net worth exclusion, inactivity and hidden status using "; ". Net worth
     * exclusion colours the cells negative, and otherwise inactive or hidden sets the inactive
     * colour.
     */
    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean,
        isInactive: Boolean,
        isHidden: Boolean,
        cell1: ReportCell?,
        cell2: ReportCell?,
        cell3: ReportCell?
    ) {
        if (isDataExportMode) return
        if (cell1 == null && cell2 == null && cell3 == null) return

        val descA = cell1?.getDescription()
        val descB = if (usuallyExcludeNW) getLabelify(strings.net_worth) + strings.no else null
        val descC = if (isInactive) strings.account_is_inactive else null
        val descD = if (isHidden) strings.hide else null

        val parts = listOfNotNull(descA, descB, descC, descD)
        val combined = if (parts.isEmpty()) null else parts.joinToString("; ")

        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            val inactive = isInactive || isHidden
            cell1?.colorInactive(inactive)
            cell2?.colorInactive(inactive)
            cell3?.colorInactive(inactive)
        }

        if (combined != null) {
            cell1?.description(combined)
            cell2?.description(combined)
            cell3?.description(combined)
        }
    }


    // used as the balance of each account built from its sub account(s) plus its own balance by
    // rolling up all of the sub accounts
    private class HoldBalances(
        val account: Account,
        private val parentBalances: HoldBalances?,
        val targetCurrency: CurrencyType,
        val asOfDates: IntArray,
        var earliestDate: Int? = null,
        var netWorthStatus: Boolean? = null,
        var activeStatus: Boolean? = null
    ) {
        /**
         * Guards rollupEarliestDates so a single account's date is passed to its ancestors at most
         * once.
         */
        private var earliestDateRolledUp = false
        /**
         * Set by security children's init blocks when their status differs from this parent's;
         * read when writing the parent's row, which then shows the NA code.
         */
        var hasMixedNetWorthStatus: Boolean = false
            private set
        var hasMixedActiveStatus: Boolean = false
            private set

        /**
         * Example: an investment account stored as net worth eligible with one security stored as
         * not eligible marks the investment mixed. Only rolled-up securities pass a status, and
         * their parent is always the investment account's HoldBalances, which the !! relies on.
         */
        init {
            if (netWorthStatus != null && account.accountType == AccountType.SECURITY) {
                parentBalances!!.hasMixedNetWorthStatus =
                    parentBalances.hasMixedNetWorthStatus || netWorthStatus != parentBalances.netWorthStatus
            }
            if (activeStatus != null && account.accountType == AccountType.SECURITY) {
                parentBalances!!.hasMixedActiveStatus =
                    parentBalances.hasMixedActiveStatus || activeStatus != parentBalances.activeStatus
            }
        }

        val acctCurrency: CurrencyType = account.currencyType

        /**
         * A slot stays null until some addBalances touches that date index, so an account with no
         * data at a date reads as missing rather than zero.
         */
        private val accountTotals: MutableList<TotalAmount?> = MutableList(asOfDates.size) { null }
        private val targetTotals: MutableList<TotalAmount?> = MutableList(asOfDates.size) { null }

        /**
         * Read-only views over the live lists, so they show later additions without letting
         * callers change them.
         */
        val accountTotalAmounts: List<TotalAmount?>
            get() = Collections.unmodifiableList(accountTotals)

        val targetTotalAmounts: List<TotalAmount?>
            get() = Collections.unmodifiableList(targetTotals)

        /**
         * Only account-currency totals are checked; a null slot counts as zero.
         */
        fun isAllZeroOrNull(): Boolean {
            return accountTotals.none { (it?.amount ?: 0L) != 0L }
        }

        // passes this account's earliest date up to all parents (only once per account)
        fun rollupEarliestDates() {
            if (earliestDateRolledUp) {
                return
            }
            earliestDate?.let {
                var p = parentBalances
                while (p != null) {
                    // Example: a parent with no date takes the child's date; a later child with an
                    // earlier date lowers it, while a later date leaves it unchanged.
                    p.earliestDate = Math.min(p.earliestDate ?: it, it)
                    p = p.parentBalances
                }
            }
            earliestDateRolledUp = true
        }

        /**
         * Returns the existing entry or stores a new zero amount in the given currency, so the
         * incrementBy calls always have a target.
         */
        private fun ensureSlot(list: MutableList<TotalAmount?>, idx: Int, currency: CurrencyType): TotalAmount {
            return list[idx] ?: TotalAmount(currency, 0L).also { list[idx] = it }
        }

        /**
         * Each source amount must be in this account's currency. It is added to this object's
         * account and target slots and to the same slots of every ancestor. incrementBy receives
         * the source currency and the column date, so combining with a slot in another currency is
         * left to TotalAmount.
         */
        fun addBalances(balances: List<TotalAmount?>?) {
            if (balances == null) return
            asOfDates.forEachIndexed { asOfDateIdx, asOfDate ->
                balances[asOfDateIdx]?.let { sourceTargetAmount ->
                    check(sourceTargetAmount.currency == acctCurrency) {
                        "Unexpected source currency ${sourceTargetAmount.currency} for account $account. Expected $acctCurrency"
                    }
                    val bal: Long = sourceTargetAmount.amount
                    val acctEntry: TotalAmount = ensureSlot(accountTotals, asOfDateIdx, acctCurrency)
                    val targetEntry: TotalAmount = ensureSlot(targetTotals, asOfDateIdx, targetCurrency)
                    acctEntry.incrementBy(bal, acctCurrency, asOfDate)
                    targetEntry.incrementBy(bal, acctCurrency, asOfDate)

                    //update all parents
                    var pBal: HoldBalances? = parentBalances
                    while (pBal != null) {
                        // Ancestor slots are created in the ancestor's own currency, so a
                        // security's quantity is added into its investment account's currency
                        // slot.
                        val pAcc: TotalAmount = ensureSlot(pBal.accountTotals, asOfDateIdx, pBal.acctCurrency)
                        val pTgt: TotalAmount = ensureSlot(pBal.targetTotals, asOfDateIdx, pBal.targetCurrency)
                        pAcc.incrementBy(bal, acctCurrency, asOfDate)
                        pTgt.incrementBy(bal, acctCurrency, asOfDate)
                        pBal = pBal.parentBalances
                    }
                }
            }
        }
    }

    /**
     * methodID is the value persisted under PARAM_KEY. fromMethodID maps a null or unknown ID to
     * DEFAULT_METHOD, so old or damaged settings still load.
     */
    private enum class CurrencyOption(val methodID: String) {
        account_currency("acct"),
        report_currency("rpt");

        fun label(strings: MDStrings): String {
            return when (this) {
                account_currency -> strings!!.account_currency
                report_currency -> strings!!.report_currency
            }
        }


        companion object {
            const val PARAM_KEY = "curr_opt"
            val DEFAULT_METHOD = report_currency


            fun fromMethodID(id: String?): CurrencyOption {
                return CurrencyOption.entries.firstOrNull {it.methodID == id } ?: DEFAULT_METHOD
            }
        }
    }

    /**
     * Same persistence scheme as CurrencyOption, with last day as the fallback.
     */
    private enum class IntervalFirstLastDayOption(val methodID: String) {
        first_day_in_period("first"),
        last_day_in_period("last");

        fun label(strings: MDStrings): String {
            return when (this) {
                first_day_in_period -> strings!!.first_day_in_period
                last_day_in_period -> strings!!.last_day_in_period
            }
        }


        companion object {
            const val PARAM_KEY = "int_first_last_day_opt"
            val DEFAULT_METHOD = last_day_in_period


            fun fromMethodID(id: String?): IntervalFirstLastDayOption {
                return IntervalFirstLastDayOption.entries.firstOrNull {it.methodID == id } ?: DEFAULT_METHOD
            }
        }
    }

    /**
     * Same persistence scheme, defaulting to adjusting quantities up to today.
     */
    private enum class StockSplitsOption(val methodID: String) {
        unadjusted_qtys("unadj"),
        split_adjusted_to_report_end("rpt_end"),
        split_adjusted_to_today("today");

        fun label(strings: MDStrings) = when (this) {
            unadjusted_qtys -> strings.unadjusted_qtys
            split_adjusted_to_report_end -> strings.split_adjusted_to_report_end
            split_adjusted_to_today -> strings.split_adjusted_to_today
        }

        companion object {
            const val PARAM_KEY = "stock_splits_opt"
            val DEFAULT_METHOD = split_adjusted_to_today

            fun fromMethodID(id: String?): StockSplitsOption {
                return entries.firstOrNull { it.methodID == id } ?: DEFAULT_METHOD
            }
        }
    }

    companion object {

        // when false, the header and total rows are left out of data exports
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true
    }
}
