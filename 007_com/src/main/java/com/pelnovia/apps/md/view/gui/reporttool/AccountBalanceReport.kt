/*
 * Builds a balance report that lists accounts, and optionally income and expense categories, in
 * sections by account type, with a subtotal for each section and a grand total. getConfigPanel
 * creates the Swing controls once and stores them in nullable fields. setParameters restores those
 * controls from a saved SyncRecord, and generate reads them back with !!, so the panel must exist
 * before either call. generate writes the chosen options into a new SyncRecord, adds every
 * ColumnID column to a Report2, then walks the account tree through generateAcctSection and the
 * recursive addSubAccounts. HoldBalances nodes chained from child to parent carry each account's
 * balance up to its section total. The isDataExportMode flag switches rows, titles and styling
 * between the on-screen form and the export form.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.NetWorthCalculator.AccountBalancesByAsOfDates
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.BalanceType
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.IAccountSelector
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField
import com.pelnovia.util.UiUtil

import java.util.Date
import java.util.Locale

import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Report listing account (and optionally category) balances, grouped into sections by account type.
 */
class AccountBalanceReport : ReportGenerator() {

    override fun getName(): String {
        return mdGUI.strings().report_balances
    }

    /**
     * Builds the controls and reuses the existing panel unless reset is true or no panel exists
     * yet. Being synchronized on the report instance, two callers cannot interleave and build two
     * sets of controls. Later methods dereference the fields filled here with !!, so the fields
     * must be set before generate runs. setParameters calls this method itself for that reason.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if ((!reset) && (configPanel != null)) return configPanel
        this.setupConfigPanel(reset)

        asOfField = JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter())
        // Holds one choice per BalanceType entry, in enum order. The array is kept in a field so
        // setParameters can match a saved config key against the choices.
        balanceTypeChoices = BalanceType.entries.map { BalanceTypeChoice(mdGUI, it) }.toTypedArray()
        balanceChoice = JComboBox(balanceTypeChoices!!).apply {
            // An as-of date only applies to the current balance type, so the date field is enabled
            // only while that type is selected. Any other choice disables it.
            addActionListener {
                val balanceType = (it.source as JComboBox<BalanceTypeChoice>).selectedItem
                    .let { choice -> (choice as BalanceTypeChoice).value }
                asOfField?.let { dateField ->
                    dateField.isEnabled = balanceType == BalanceType.CURRENT_BALANCE
                }
            }
        }

        // Offers only currencies of CurrencyType.Type.CURRENCY from the book. The model is kept in
        // a field so goneAway can release it.
        currencyModel = CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY)
        currencyChoice = JComboBox<CurrencyType>(currencyModel as ComboBoxModel<CurrencyType>)

        onlyShowNonZeroBalAcctsCheckbox = JCheckBox(strings.only_show_non_zero_balance_accounts)
        showInvestAcctCashBalsCheckBox = JCheckBox(strings.show_investment_acct_cash_balances)
        showInactiveAccountsCheckBox = JCheckBox(mdGUI.strings.show_inactive_accounts)
        showOlLedgerBalanceCheckbox = JCheckBox(strings.show_online_ledger_balance)
        showOlAvailableBalanceCheckBox = JCheckBox(strings.show_online_available_balance)

        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)

        // Toggling categories rebuilds the selector's filter. buildAccountFilter reads this
        // checkbox's new state and carries over the current exclusions from the old filter. The
        // null guard covers a change that arrives before setupAccountSelector has created the
        // list.
        allAccountsCheckbox = JCheckBox(strings.report_show_categories).apply {
            addItemListener {
                accountList?.let {
                    it.setAccountFilter(buildAccountFilter(it.accountFilter))
                }
            }
        }

        // Passing null selects the first entry, which is 'automatic' with a null value.
        displayDecimalsChoice = getDecimalsPlacesChoice(null)

        // Must follow the creation of allAccountsCheckbox, because buildAccountFilter dereferences
        // it with !! to decide whether income and expense are allowed.
        setupAccountSelector()

        accountList!!.layoutComponentUI()

        // lay out the labels and fields in display order
        var gridY = 0
        // Each field placement increments gridY, so a label in column 1 and its field in column 2
        // share one row. The currency row is added only when multi-currency is enabled, and when
        // it is left out every later row moves up by one. Checkboxes take column 2 only, with no
        // label.
        configPanel.apply {
            add(JLabel(UiUtil.getLabelText(mdGUI, "balance_type")), GridC.getc(1, gridY).label())
            add(balanceChoice!!, GridC.getc(2, gridY++).field())

            add(JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")), GridC.getc(1, gridY).label())
            add(asOfField!!, GridC.getc(2, gridY++).field())

            if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
                add(JLabel(strings.report_currency.labelify), GridC.getc(1, gridY).label())
                add(currencyChoice!!, GridC.getc(2, gridY++).field())
            }

            add(onlyShowNonZeroBalAcctsCheckbox!!, GridC.getc(2, gridY++).field())
            add(showInvestAcctCashBalsCheckBox!!, GridC.getc(2, gridY++).field())
            add(showOlLedgerBalanceCheckbox!!, GridC.getc(2, gridY++).field())
            add(showOlAvailableBalanceCheckBox!!, GridC.getc(2, gridY++).field())
            add(showInactiveAccountsCheckBox!!, GridC.getc(2, gridY++).field())

            // Only the account list gets weight and fills both directions, so it absorbs any extra
            // space when the panel is resized.
            add(accountList!!.view, GridC.getc(2, gridY++).field().wxy(1f,1f).fillboth())
            add(allAccountsCheckbox!!, GridC.getc(2, gridY++).field())
            add(showAllColumnsCheckBox!!, GridC.getc(2, gridY++).field())
            add(JLabel(strings.default_price_rounding.labelify), GridC.getc(1, gridY).label())
            // The last row does not increment gridY, because nothing is placed after it.
            add(displayDecimalsChoice!!, GridC.getc(2, gridY).field())
        }

        return configPanel
    }

    override fun canGenerateExportData() = true

    /**
     * Maps each RecordKey name, which is the text written into the record_key column, to its
     * localized description for export consumers.
     */
    override fun getExportKeyDescriptions(): MutableMap<String, String> {
        return RecordKey.entries.associate { it.name to it.description(strings) }.toMutableMap()
    }

    /**
     * Restores the controls from saved settings. It first makes sure the panel exists, rebuilding
     * it when the record signals a reset. It then reads each key, falling back to a default or to
     * the alternate key name that generate also writes, so a record holding either name still
     * loads.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = this.checkForResetSignal(settings)
        this.getConfigPanel(reset)
        val loadedSettings = this.checkForDefaultSettings(settings, reset)
        with (loadedSettings) {
            balanceChoice!!.apply {
                val thisSavedBalanceKey = this@with.getStr("balance", BalanceType.DEFAULT.configKey)
                // any works as a search that stops at the first choice whose configKey matches the
                // saved key. If none matches, the combo keeps its current selection.
                balanceTypeChoices!!.any {
                    if (it.value.configKey != thisSavedBalanceKey) return@any false
                    selectedItem = it
                    true
                }
            }

            // A missing as_of key and the literal 'today' both resolve to today's stripped date.
            // Any other value is parsed as a stored date, with the field's current value passed as
            // the fallback.
            if (containsKey("as_of")) {
                val asOfStr = getStr("as_of", "today")
                if ("today" == asOfStr) {
                    asOfField!!.dateInt = DateUtil.getStrippedDateInt()
                } else {
                    asOfField!!.dateInt = MDURLUtil.getDate(this, "as_of", asOfField!!.dateInt)
                }
            } else {
                asOfField!!.dateInt = DateUtil.getStrippedDateInt()
            }
            // to_curr_id is checked before the ticker-based currency key. In both branches, a
            // lookup that finds nothing leaves the current selection unchanged.
            if (containsKey("to_curr_id")) {
                currencyChoice!!.apply {
                    // The current selection supplies the getStr default, or the book's base
                    // currency when nothing is selected.
                    val currentSel = selectedItem as? CurrencyType ?: book.currencies.baseType
                    val currIdString = getStr("to_curr_id", currentSel.idString)
                    val selectedCurrency = ctable.getCurrencyByIDString(currIdString)
                    if (selectedCurrency != null) {
                        selectedItem = selectedCurrency
                    }
                }
            } else if (containsKey("currency")) {
                currencyChoice!!.apply {
                    val currentSel = selectedItem as? CurrencyType ?: book.currencies.baseType
                    val currencyString = getStr("currency", currentSel.tickerSymbol)
                    // A blank ticker skips the lookup entirely, so the combo keeps its selection.
                    if (!currencyString.isNullOrBlank()) {
                        val currencyType = book.currencies.getCurrencyByTickerSymbol(currencyString)
                        if (currencyType != null) {
                            selectedItem = currencyType
                        }
                    }
                }
            }

            allAccountsCheckbox!!.apply { isSelected = getBoolean("all_accounts", false) }

            // The explicit key wins. Without it, the inverse of inc_zero_balances is used:
            // inc_zero_balances=false gives a checked box, and a record with neither key gives an
            // unchecked one.
            onlyShowNonZeroBalAcctsCheckbox!!.apply {
                isSelected = getBoolean(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS,
                    !getBoolean("inc_zero_balances", true))
            }
            // Defaults to checked when neither the new key nor inc_investment_cash_balances is
            // present.
            showInvestAcctCashBalsCheckBox!!.apply {
                isSelected = getBoolean(PARAM_SHOW_INVEST_ACCT_CASH_BALS,
                    getBoolean("inc_investment_cash_balances", true))
            }
            // Inactive accounts default to shown only when the record has a balance key but no
            // show_inactive_accts key. For example, {balance=…} gives true and {} gives false, and
            // an explicit show_inactive_accts value overrides both.
            val showInactiveAccounts = containsKey("balance") && !containsKey(PARAM_SHOW_INACTIVE_ACCOUNTS)
            showInactiveAccountsCheckBox!!.apply {
                isSelected = getBoolean(PARAM_SHOW_INACTIVE_ACCOUNTS, showInactiveAccounts)
            }
            showOlLedgerBalanceCheckbox!!.apply { isSelected = getBoolean(PARAM_SHOW_OL_LEDGER_BALANCE, false) }
            showOlAvailableBalanceCheckBox!!.apply { isSelected = getBoolean(PARAM_SHOW_OL_AVAILABLE_BALANCE, false) }

            showAllColumnsCheckBox!!.apply { isSelected = getBoolean(PARAM_SHOW_ALL_COLUMNS, false) }

            // Reuses the existing combo and selects the entry whose value equals the saved int. A
            // null result leaves 'automatic' selected.
            getDecimalsPlacesChoice(getInt(PARAM_DEFAULT_ROUNDING), displayDecimalsChoice!!)

            // Runs after all_accounts has been restored. That checkbox's item listener may already
            // have rebuilt the selector's filter to include or drop categories before the saved
            // indices are applied.
            if (containsKey("accounts")) {
                val acctStr = getStr("accounts", "")
                GraphReportUtil.selectIndices(book, acctStr, accountList as IAccountSelector)
            }
        }
    }

    /**
     * Reads every control into a fresh SyncRecord that is stored with the report at the end. It
     * then builds a Report2: columns first, then one section per account type with nested accounts
     * and subtotals, then a grand total. It returns null without storing settings when no row was
     * produced.
     */
    override fun generate(): Any? {
        // Have the super-class load any settings that are stored in MD's preferences for this report
        loadSettingsFromPreferences()

        val config = SyncRecord()

        // check if we are using a balance type that requires an as-of date
        val balanceChoice = balanceChoice!!.selectedItem as BalanceTypeChoice
        val balanceTypeValue: BalanceType = balanceChoice.value
        config["balance"] = balanceTypeValue.configKey

        // check if we are using an as-of date, and if we are, record the as-of date that the user entered
        val useAsOfDate = (balanceTypeValue == BalanceType.CURRENT_BALANCE)
        var asOfDateInt = asOfField!!.dateInt
        var isToday = true
        // Only the current balance type uses the as-of date. For every other type, asOfDateInt
        // becomes -1, which addAccountRow's greater-than-zero check turns into today for exchange
        // rates. isToday stays true in that case as well, so historic balances are computed only
        // for a current balance on a date other than today.
        if (useAsOfDate) {
            // Today's date is stored as the word 'today' rather than as a date, so setParameters
            // maps it to the current day on a later run.
            if (asOfDateInt == DateUtil.getStrippedDateInt()) {
                config["as_of"] = "today"
            } else {
                MDURLUtil.putDate(config, "as_of", asOfDateInt)
                isToday = false
            }
        } else {
            asOfDateInt = -1
        }

        val accountFilter: AccountFilter = accountList!!.getAccountFilter()
        // Stores the selection in encoded form, which setParameters passes back to
        // GraphReportUtil.selectIndices.
        config["accounts"] = GraphReportUtil.encodeAcctList(accountList!!)

        // Falls back to the base currency when nothing is selected. The choice is saved by id, the
        // key that setParameters checks first.
        val targetCurrency: CurrencyType = this.currencyChoice!!.selectedItem as? CurrencyType ?: book.currencies.baseType
        config["to_curr_id"] = targetCurrency.idString

        val showAllAccounts = allAccountsCheckbox!!.isSelected
        config.put("all_accounts", showAllAccounts)
        val onlyShowNonZeroBalAccts = onlyShowNonZeroBalAcctsCheckbox!!.isSelected
        config.put(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS, onlyShowNonZeroBalAccts)
        // Both the explicit key and its inverted counterpart are written, so setParameters can
        // read either one.
        config.put("inc_zero_balances", !onlyShowNonZeroBalAccts)

        val showInvestAcctCashBals = showInvestAcctCashBalsCheckBox!!.isSelected
        config.put(PARAM_SHOW_INVEST_ACCT_CASH_BALS, showInvestAcctCashBals)
        // Mirrors the value under the second key that setParameters falls back to.
        config.put("inc_investment_cash_balances", showInvestAcctCashBals)

        val showOlLedgerBalance = showOlLedgerBalanceCheckbox!!.isSelected
        config.put(PARAM_SHOW_OL_LEDGER_BALANCE, showOlLedgerBalance)

        val showOlAvailableBalance = showOlAvailableBalanceCheckBox!!.isSelected
        config.put(PARAM_SHOW_OL_AVAILABLE_BALANCE, showOlAvailableBalance)

        val showInactiveAccts = showInactiveAccountsCheckBox!!.isSelected
        config.put(PARAM_SHOW_INACTIVE_ACCOUNTS, showInactiveAccts)

        val showAllColumns = showAllColumnsCheckBox!!.isSelected
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)

        // getDecimalsPlacesChoice always sets an index, so an item should be selected here. Its
        // value is null for 'automatic', which lets formatPrice fall back to each currency's own
        // setting.
        assert(displayDecimalsChoice!!.selectedItem != null)
        val defaultRounding = (displayDecimalsChoice!!.selectedItem as IntDisplayChoice).value
        config.put(PARAM_DEFAULT_ROUNDING, defaultRounding)

        // generate the report

        // structure of report:
        // - add accounts and subaccounts in sections
        // - after each section, add a total row
        // - after all sections, add a single grand total

        val rpt = Report2()

        // With an as-of date, the subtitle shows the field's text. Otherwise it shows today's date
        // under the date-column label.
        val asOfDateStr = if (useAsOfDate) {
            strings.as_of.labelify + asOfField!!.text
        } else {
            strings.table_column_date.labelify + _dateFormat.format(DateUtil.getStrippedDateInt())
        }

        // Export consumers get the same date without the label.
        rpt.exportInfo["AS_OF"] = if (useAsOfDate)
            asOfField!!.text
        else
            _dateFormat.format(DateUtil.getStrippedDateInt())

        // BASE_CURRENCY is written only when the target is the base currency; for any other
        // currency the key is simply absent.
        if (targetCurrency == book.currencies.baseType) {
            rpt.exportInfo["BASE_CURRENCY"] = "true"
        }
        rpt.title = name
        rpt.subTitle = "$asOfDateStr - ${strings.report_currency.labelify}${targetCurrency.idString}"

        // Only the on-screen report drops blank columns, so export output keeps every column.
        rpt.isHideBlankColumns = !isDataExportMode

        val balTypeStr = res.getBalanceType(balanceTypeValue)

        // add a column for each ColumnID
        ColumnID.entries.forEach {
            // Columns are added in ColumnID declaration order. Export-only columns are hidden
            // unless in data export mode, and the optional columns follow their checkboxes.
            // Columns marked hideIfBlank(true) can disappear on screen when every cell is empty,
            // while the account and report-currency balance columns stay visible.
            when (it) {
                ColumnID.account -> rpt.addColumn(it.name).title(strings.account).hidden(false).hideIfBlank(false)
                ColumnID.ol_enabled ->
                    rpt.addColumn(it.name).title(strings.online_enabled).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.ol_ledger_balance ->
                    rpt.addColumn(it.name).title(strings.ol_ledger_bal).defaultAlignment(CellStyle.Alignment.RIGHT)
                       .hidden(!showOlLedgerBalance).hideIfBlank(true)
                ColumnID.ol_ledger_date ->
                    rpt.addColumn(it.name).title(strings.ol_ledger_date).hidden(!showOlLedgerBalance).hideIfBlank(true)
                ColumnID.ol_available_balance ->
                    rpt.addColumn(it.name).title(strings.ol_avail_bal).defaultAlignment(CellStyle.Alignment.RIGHT)
                       .hidden(!showOlAvailableBalance).hideIfBlank(true)
                ColumnID.ol_available_date ->
                    rpt.addColumn(it.name).title(strings.ol_avail_date).hidden(!showOlAvailableBalance).hideIfBlank(true)
                ColumnID.balance_acct_curr -> {
                    // On screen the title wraps under the balance type. Export titles are kept on
                    // one line by using a space instead.
                    val newline = if (!isDataExportMode) "\n" else " "
                    rpt.addColumn(it.name)
                        .title("${balTypeStr}${newline}(${strings.account_currency.lowercase(Locale.getDefault())})")
                        .defaultAlignment(CellStyle.Alignment.RIGHT)
                        .hidden(false).hideIfBlank(true)
                }
                ColumnID.account_currency ->
                    rpt.addColumn(it.name).title(strings.account_currency).hidden(!isDataExportMode).hideIfBlank(true)
                ColumnID.sec_price ->
                    rpt.addColumn(it.name).title(strings.sec_price_share).defaultAlignment(CellStyle.Alignment.RIGHT)
                       .hidden(!showAllColumns).hideIfBlank(true)
                // On screen the second title line is the target currency suffix from
                // getCurrencySuffix. Export uses the lowercase report-currency label instead.
                ColumnID.balance_report_curr ->
                    rpt.addColumn(it.name)
                        .title("$balTypeStr${if (!isDataExportMode) "\n${getCurrencySuffix(targetCurrency, null, true)}"
                                             else " (${strings.report_currency.lowercase(Locale.getDefault())})"}")
                        .defaultAlignment(CellStyle.Alignment.RIGHT).hidden(false).hideIfBlank(false)
                ColumnID.report_currency ->
                    rpt.addColumn(it.name).title(strings.report_currency).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.full_account_path ->
                    rpt.addColumn(it.name).title(strings.full_account_path).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.base_account ->
                    rpt.addColumn(it.name).title(strings.acct_type0).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.parent_account ->
                    rpt.addColumn(it.name).title(strings.parent_acct).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.depth ->
                    rpt.addColumn(it.name).title(strings.depth).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.report_section ->
                    rpt.addColumn(it.name).title(strings.report_section).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.account_type ->
                    rpt.addColumn(it.name).title(strings.account_type).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.status ->
                    rpt.addColumn(it.name).title(strings.status).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.incl_networth ->
                    rpt.addColumn(it.name).title(strings.net_worth).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.record_key ->
                    rpt.addColumn(it.name).title(strings.export_record_key).hidden(!isDataExportMode).hideIfBlank(false)
                        .description(strings.xprt_key)
            }
        }

        // Keeps the account column fixed at the left when scrolling on screen.
        if (!isDataExportMode) {
            rpt.leftPinnedColumnID = ColumnID.account.name
        }

        // we first create an instance of AcctFilter that we can use to test account net-worth eligibility
        val generalNWCalculator = NetWorthCalculator(book, targetCurrency)
        // The calculator is set up only to obtain its account filter. addAccountRow later uses
        // that filter to mark net-worth-eligible accounts the general calculation leaves out,
        // showing 'No' in the net-worth column and a negative color.
        generalNWCalculator.setAsOfDate(asOfDateInt)
        generalNWCalculator.setBalanceType(balanceTypeValue.standardBalanceType())
        generalNWCalculator.setIgnoreAccountSpecificNetWorthFlags(false)
        val generalNWFilter: AcctFilter = generalNWCalculator.accountFilter

        // sections are generated in the order of ACCOUNT_TYPE_TO_SECTION_TAG
        val sectionAcctTypes = ACCOUNT_TYPE_TO_SECTION_TAG.keys

        // Sum of every section's target-currency total. Category sections are added already
        // negated.
        var grandTotal = 0L

        // Only non-null entries are kept. This list drives both the categories scan and the as-of
        // balance table.
        val list = accountFilter.buildIncludedAccountList(book)
        val acctList: List<Account> = list.filterNotNull()
        var hasCats = false
        var hasAccounts = false
        // With categories enabled, the loop records whether categories, real accounts or both are
        // present, stopping as soon as both are found. Without categories only accounts can
        // appear, so the scan is skipped.
        if (showAllAccounts) {
            val includeAccounts = listOf(
                AccountType.BANK, AccountType.CREDIT_CARD, AccountType.INVESTMENT, AccountType.SECURITY,
                AccountType.ASSET, AccountType.LIABILITY, AccountType.LOAN,
                AccountType.INCOME, AccountType.EXPENSE)
            for (account in acctList) {
                val type = account.accountType
                if (includeAccounts.contains(type)) {
                    if (type.isCategory) hasCats = true else hasAccounts = true
                    if (hasCats && hasAccounts) break
                }
            }
        } else hasAccounts = true
        // A categories-only report relabels the account column and hides the security price and
        // online balance columns. A mixed report gets a combined 'account / category' title.
        if (hasCats) {
            rpt.title += " (${strings.categories})"
            if (hasAccounts) {
                rpt.getColumn(ColumnID.account.name)
                    ?.title("${strings.account} / ${strings.category}")
            } else {
                rpt.getColumn(ColumnID.account.name)?.title(strings.category)
                forEachColumn(rpt, listOf(ColumnID.sec_price, ColumnID.ol_ledger_balance, ColumnID.ol_ledger_date,
                        ColumnID.ol_available_balance, ColumnID.ol_available_date)
                ) { it.setHidden(true) }
            }
        }

        // NetWorthCalculator has a method to calculate balances as of dates ... let's use that...
        val balancesByAsOfDate = if (isToday) null else {
            // A date other than today needs historic balances. They are computed once for all
            // included accounts. includeSubAccounts is false, so each entry is that account's own
            // balance, and getBalance looks balances up here instead of reading current ones.
            NetWorthCalculator.computeAccountBalancesByAsOfDates(book, acctList.toSet(), intArrayOf(asOfDateInt),
                includeSubAccounts = false)
        }

        // The cutoff is today shifted by the (0, -1, 0) increment. Online balances dated before it
        // are flagged as not recent in addAccountRow. It is reset on each generate, so it follows
        // the current day.
        oldOnlineBalanceDateCutoff = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -1, 0)

        // TODO: iterate over root accounts instead of AccountType?
        sectionAcctTypes.forEach { acctType ->
            // an investment section is also needed when only securities are included
            if (hasAnyOfType(acctList, acctType) || (
                    (acctType == AccountType.INVESTMENT) &&
                    hasAnyOfType(acctList, AccountType.SECURITY))
            ) {

                // Income and expense sections get negated balances and are skipped entirely unless
                // categories are shown. Sections come from the map's keys, so SECURITY has no
                // section of its own. Securities appear only beneath investment accounts, which is
                // why the condition above also opens the investment section when only securities
                // are included.
                val negate = acctType.isCategory
                if (negate && !showAllAccounts) return@forEach
                    // add section for each account type that is in the user's accounts to include
                    val total = this.generateAcctSection(
                        rpt,
                        acctType,
                        accountFilter,
                        targetCurrency,
                        balanceTypeValue,
                        onlyShowNonZeroBalAccts,
                        negate,
                        asOfDateInt,
                        isToday,
                        showInvestAcctCashBals,
                        showInactiveAccts,
                        generalNWFilter,
                        defaultRounding,
                        showOlLedgerBalance,
                        showOlAvailableBalance,
                        balancesByAsOfDate
                    )
                // Adds the section's target-currency total, which generateAcctSection returns even
                // when the section's rows were removed.
                grandTotal += total
            }
        }

        // check to see if we had any sections with values in the first place...
        if (rpt.rowCount <= 0) return null

        // Reached only when rows exist, because an empty report returns null just above.
        addGrandTotalRow(rpt, grandTotal, targetCurrency)

        // Saves the options read above together with the report, so a later setParameters call can
        // restore them.
        storeReportSettings(config, rpt)
        return rpt
    }

    /**
     * Releases the currency model and the account selector built in getConfigPanel. The null
     * checks let this run when the panel was never built.
     */
    override fun goneAway() {
        super.goneAway()
        if (currencyModel != null) currencyModel?.goneAway()
        if (accountList != null) accountList?.cleanUp()
    }

    private fun hasAnyOfType(accountList: List<Account>, accountType: AccountType): Boolean {
        return accountList.any { it.accountType == accountType }
    }

    /**
     * Builds the selector with a filter made without an earlier filter, so no exclusions carry
     * over on first creation.
     */
    private fun setupAccountSelector() {
        val filter = buildAccountFilter(null)

        accountList = AccountSelectList(mdGUI)
        accountList!!.setAccountFilter(filter)
        accountList!!.autoSelectChildAccounts = true
    }

    /**
     * Allows the seven balance-sheet and investment types, plus income and expense when categories
     * are shown, backed by a full account list. When an existing filter is given, any account of a
     * type it already allowed that fails its filter() check is excluded again. User deselections
     * therefore survive toggling categories, while accounts of newly allowed types start included.
     */
    private fun buildAccountFilter(existingFilter: AccountFilter?): AccountFilter {
        val showAllAccounts = allAccountsCheckbox!!.isSelected
        val filter = AccountFilter("all_accounts")
        filter.addAllowedType(AccountType.BANK)
        filter.addAllowedType(AccountType.CREDIT_CARD)
        filter.addAllowedType(AccountType.INVESTMENT)
        filter.addAllowedType(AccountType.SECURITY)
        filter.addAllowedType(AccountType.ASSET)
        filter.addAllowedType(AccountType.LIABILITY)
        filter.addAllowedType(AccountType.LOAN)
        if (showAllAccounts) {
            filter.addAllowedType(AccountType.EXPENSE)
            filter.addAllowedType(AccountType.INCOME)
        }
        val accountList = FullAccountList(book, filter, true)
        filter.fullList = accountList

        // carry over exclusions from the existing filter for accounts whose type it already allowed
        if (existingFilter != null) {
            val allowedTypes = existingFilter.allowedTypes
            filter.buildIncludedAccountList(book).forEach { account ->
                if (allowedTypes.contains(account.accountType) && !existingFilter.filter(account)) {
                    filter.exclude(account)
                }
            }
        }

        return filter
    }

    /**
     * Adds one section: a separator, a header, the accounts and then a section total. If the
     * accounts add no visible rows, the separator and header are removed and no total is written.
     * Returns the section's target-currency total for the grand total.
     */
    private fun generateAcctSection(
        rpt: Report2,
        acctType: AccountType,
        accountFilter: AccountFilter,
        targetCurrency: CurrencyType,
        balanceType: BalanceType,
        onlyShowNonZeroBalAccts: Boolean,
        negate: Boolean,
        asOfDate: Int,
        isToday: Boolean,
        showInvestAcctCashBals: Boolean,
        showInactiveAccts: Boolean,
        generalNWFilter: AcctFilter,
        defaultRounding: Int?,
        showOlLedgerBalance: Boolean,
        showOlAvailableBalance: Boolean,
        balancesByAsOfDate: AccountBalancesByAsOfDates?
    ): Long {
        // a section is built from the root account's sub-accounts of the given type

        val sectionBlank = addSepRow(rpt)
        // Null in data export mode when totals are skipped, so the removal below null-checks it.
        val sectionHeader = getSectionHeader(rpt, acctType, targetCurrency)
        // This is the root of the HoldBalances chain. Every account's addBalance call propagates
        // up to it, so its targetBalance ends as the section sum in the target currency.
        val sectionBalances = HoldBalances(book.rootAccount, null, targetCurrency)

        // Row count taken after the separator and header, so any growth below comes only from
        // accounts.
        val origRow = rpt.rowCount
        // filter is true at this top level, so only the root's direct children of this section's
        // type are taken. Deeper levels accept any type.
        addSubAccounts(
            rpt, book.rootAccount, acctType, accountFilter, balanceType,
            true, onlyShowNonZeroBalAccts, negate, asOfDate, isToday,
            showInvestAcctCashBals, showInactiveAccts, targetCurrency,
            sectionBalances, generalNWFilter, defaultRounding, showOlLedgerBalance, showOlAvailableBalance,
            balancesByAsOfDate
        )

        // Comparing counts works because addSubAccounts removes the rows it decides not to show,
        // so an unchanged count means no visible account rows.
        if (rpt.rowCount == origRow) {
            // We appended nothing, so remove last separator and section header.
            if (sectionBlank != null) rpt.removeRow(sectionBlank)
            if (sectionHeader != null) rpt.removeRow(sectionHeader)
        } else {
            addSectionTotalRow(rpt, sectionBalances.targetBalance, acctType)
        }

        return sectionBalances.targetBalance.amount
    }

    private fun getSectionText(acctType: AccountType): String {
        // Looks up the localized section title through the tag in ACCOUNT_TYPE_TO_SECTION_TAG.
        return mdGUI.getStr(ACCOUNT_TYPE_TO_SECTION_TAG[acctType])
    }

    private fun getSectionHeader(rpt: Report2, acctType: AccountType, targetCurrency: CurrencyType): ReportRow? {
        // Returns null instead of a row when export totals are turned off, and callers treat null
        // as 'no header'.
        if (shouldSkipTotalsWhenDataExport()) return null
        val sectionHeaderRow = rpt.addRow()
        val txt = getSectionText(acctType)
        sectionHeaderRow.getCell(ColumnID.account.name)?.text(txt)?.description(res.getAccountType(acctType))
        sectionHeaderRow.getCell(ColumnID.report_currency.name)?.text(getCurrencyIDStr(targetCurrency))
            ?.reference(targetCurrency)
        sectionHeaderRow.getCell(ColumnID.report_section.name)?.text(txt)
        sectionHeaderRow.getCell(ColumnID.account_type.name)?.text(acctType.toString())
        // Sections of categories get the not-applicable code in the net-worth column; account
        // sections leave it empty.
        sectionHeaderRow.getCell(ColumnID.incl_networth.name)?.text(if (acctType.isCategory) strings.data_export_code_na else null)

        // Tags the row as a section header for export consumers.
        addRecordKey(sectionHeaderRow, RecordKey.H)

        if (!isDataExportMode) {
            sectionHeaderRow.defaultStyle = CellStyle.Style.BOLD
        }

        return sectionHeaderRow
    }

    /**
     * Adds a separator and then the grand total row in the target currency. Nothing is added when
     * export totals are turned off.
     */
    private fun addGrandTotalRow(rpt: Report2, total: Long, targetCurrency: CurrencyType) {
        if (shouldSkipTotalsWhenDataExport()) return
        addSepRow(rpt)
        val grandTotalRow = rpt.addRow()

        // On screen, the label carries the target currency suffix, for example 'Total (EUR)' for a
        // currency whose id string is EUR. Export keeps the bare label.
        grandTotalRow.getCell(ColumnID.account.name)
            ?.text("${strings.report_total}${if (!isDataExportMode) getCurrencySuffix(targetCurrency, null, true) else ""}")

        grandTotalRow.getCell(ColumnID.balance_report_curr.name)
            ?.text(formatValue(targetCurrency, total, true))

        grandTotalRow.getCell(ColumnID.report_currency.name)
            ?.let { cell -> cell.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency) }

        grandTotalRow.getCell(ColumnID.account_type.name)
            ?.text(strings.total)

        addRecordKey(grandTotalRow, RecordKey.GT)

        if (!isDataExportMode) {
            // Colored by the sign of the total and styled bold as a grand total, on screen only.
            grandTotalRow.getCell(ColumnID.balance_report_curr.name)?.colorForAmount(total)
            grandTotalRow.defaultStyle = CellStyle.Style.BOLD
            grandTotalRow.defaultTotal = CellStyle.Total.GRAND
        }
    }

    /**
     * Adds the total row that closes a section, with the amount in the section's target currency.
     * The record key is CTST for categories and ATST for accounts. Nothing is added when export
     * totals are turned off.
     */
    private fun addSectionTotalRow(rpt: Report2, total: TotalAmount, acctType: AccountType) {
        if (shouldSkipTotalsWhenDataExport()) return
        val isCat = acctType.isCategory
        val totalRow = rpt.addRow()
        val text = getSectionText(acctType)
        totalRow.getCell(ColumnID.account.name)
            ?.text("$text - ${strings.total}${if (!isDataExportMode) getCurrencySuffix(total.currency, null, true) else ""}")
            ?.description(res.getAccountType(acctType))

        // On screen the amount gets a leading space; export keeps the bare formatted value.
        totalRow.getCell(ColumnID.balance_report_curr.name)
            ?.text((if (isDataExportMode) "" else " ")
                    + formatValue(total.currency, total.amount, true))

        totalRow.getCell(ColumnID.report_currency.name)
            ?.let { cell -> cell.text(getCurrencyIDStr(total.currency))?.reference(total.currency) }

        totalRow.getCell(ColumnID.report_section.name)
            ?.text(text)

        totalRow.getCell(ColumnID.account_type.name)
            ?.text(acctType.toString())

        totalRow.getCell(ColumnID.incl_networth.name)
            ?.text(if (isCat) strings.data_export_code_na else null)

        addRecordKey(totalRow, if (isCat) RecordKey.CTST else RecordKey.ATST)

        if (!isDataExportMode) {
            totalRow.getCell(ColumnID.balance_report_curr.name)
                ?.colorForAmount(total.amount)

            totalRow.defaultStyle = CellStyle.Style.BOLD
            totalRow.defaultTotal = CellStyle.Total.SUBTOTAL
        }
    }
    /**
     * Adds the subtotal row that follows an account whose sub-accounts produced rows. The row
     * holds the account's own balance plus its descendants' balances, in both its own currency and
     * the target currency. Nothing is added in data export mode.
     */
    private fun addAccountTotalRow(rpt: Report2,
                                   acct: Account,
                                   acctType: AccountType,
                                   localAmount: TotalAmount,
                                   targetAmount: TotalAmount,
                                   generalNWFilter: AcctFilter
    ) {
        if (isDataExportMode) return
        val isCat = acct.accountType.isCategory
        // Set when the account itself is net-worth eligible but the general calculator's filter
        // rejects it. Categories never get the flag.
        val usuallyExcludeNW: Boolean = acct.isAccountNetWorthEligible
                && !generalNWFilter.matches(acct)
                && !isCat
        val isInactive = acct.accountOrParentIsInactive
        val acctCurr = acct.currencyType
        val targetCurr = targetAmount.currency
        // Holds as long as localAmount is the accountTotal that HoldBalances created from this
        // account's currency.
        assert(acctCurr == localAmount.currency)
        // When the account currency equals the target currency, the account-currency amount and id
        // cells are left empty, so the same number is not shown twice.
        val localIsTargetCurrency = (acctCurr == targetCurr)
        with (rpt.addRow()) {
            val totalLabel = "${strings.total}${getCurrencySuffix(acctCurr, targetCurr, false)}"
            val acctNameStr = if (isDataExportMode) {
                acct.accountName
            } else {
                "${acct.indentedName} - $totalLabel"
            }

            getCell(ColumnID.account.name)
                ?.text(acctNameStr)
                ?.description(res.getAccountType(acctType))
            getCell(ColumnID.balance_acct_curr.name)
                ?.text(if (!localIsTargetCurrency) formatValue(acctCurr, localAmount.amount, true) else null)
            getCell(ColumnID.account_currency.name)
                ?.let { cell ->
                    cell.text(if (!localIsTargetCurrency) getCurrencyIDStr(acctCurr) else null)
                        ?.reference(if (!localIsTargetCurrency) acctCurr else null)
                }
            getCell(ColumnID.balance_report_curr.name)
                ?.text(formatValue(targetCurr, targetAmount.amount, true))
            getCell(ColumnID.report_currency.name)
                ?.let { cell -> cell.text(targetCurr.idString)?.reference(targetCurr) }
            getCell(ColumnID.full_account_path.name)
                ?.text(acct.fullAccountName)

            // base_account names the ancestor at depth 1, the top-level account under the root.
            val parentAcct: Account? = acct.getParentAtDepth(1)
            getCell(ColumnID.base_account.name)
                ?.let { cell -> cell.text(parentAcct?.accountName)?.reference(parentAcct) }

            val depth = acct.getDepth()
            // parent_account is filled only for depth greater than 1, so top-level accounts leave
            // that cell empty.
            val aboveAcct = if (depth > 1) acct.getParentAccount() else null
            getCell(ColumnID.parent_account.name)
                ?.let { cell -> cell.text(aboveAcct?.accountName)?.reference(aboveAcct) }

            getCell(ColumnID.depth.name)
                ?.text(depth.toString())

            val sectionName = getSectionText(acctType)
            getCell(ColumnID.report_section.name)
                ?.text(sectionName)

            getCell(ColumnID.account_type.name)
                ?.text(acct.accountType.toString())

            getCell(ColumnID.status.name)
                ?.text(if (isInactive) strings.account_is_inactive else "")

            // Categories get the not-applicable code, accounts the general calculation leaves out
            // get 'No', and all others are left blank.
            getCell(ColumnID.incl_networth.name)
                ?.text(when {
                    isCat -> strings.data_export_code_na
                    usuallyExcludeNW -> strings.no
                    else -> ""
                })

            addRecordKey(this, if (isCat) RecordKey.CST else RecordKey.AST)

            // On screen the account cell gets the status coloring and its subtotal marker is
            // cleared. The balances are colored by sign, and the whole row is bold and marked as a
            // subtotal.
            if (!isDataExportMode) {
                getCell(ColumnID.account.name)?.let {
                    addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, it)
                    it.totalNone()
                }
                getCell(ColumnID.balance_acct_curr.name)?.colorForAmount(localAmount.amount)
                getCell(ColumnID.balance_report_curr.name)?.colorForAmount(targetAmount.amount)

                defaultStyle = CellStyle.Style.BOLD
                defaultTotal = CellStyle.Total.SUBTOTAL
            }

            defaultReference = acct
        }
    }

    /**
     * Adds the row for one account and returns it. addSubAccounts can then restyle or remove the
     * row once it knows what the account's children added.
     */
    private fun addAccountRow(rpt: Report2,
                              acct: Account,
                              localAmt: Long,
                              targetAmt: Long,
                              targetCurrency: CurrencyType,
                              balanceResult: BalanceResult,
                              asOfDate: Int,
                              generalNWFilter: AcctFilter,
                              defaultRounding: Int?,
                              acctType: AccountType): ReportRow {
        val isCat = acctType.isCategory
        val acctCurr = acct.currencyType
        val usuallyExcludeNW: Boolean = acct.isAccountNetWorthEligible
                && !generalNWFilter.matches(acct)
                && !isCat
        val isInactive = acct.accountOrParentIsInactive
        val localIsTargetCurrency = acctCurr == targetCurrency
        // Securities always get a currency suffix after their name, even when it matches the
        // target currency, because getCurrencySuffix is called with alwaysAppend true for them.
        val isSecurity = (acct.accountType == AccountType.SECURITY)
        val localAmtStr: String = formatValue(acctCurr, localAmt, true)
        val targetAmtStr = formatValue(targetCurrency, targetAmt, true)
        // On screen the name is the indented name plus a suffix when the currencies differ or the
        // account is a security; export uses the plain account name.
        val acctNameStr = if (isDataExportMode) acct.accountName
                                           else "${acct.indentedName}${getCurrencySuffix(acctCurr, targetCurrency, isSecurity)}"

        // add a row for this account
        val row = rpt.addRow()

        // A blank category name is shown on screen as a bracketed placeholder. In every other case
        // takeIf yields null and setText is skipped.
        row.getCell(ColumnID.account.name)?.let {
            it.text(acctNameStr)
                ?.description(res.getAccountType(acctType))
                ?.takeIf { !isDataExportMode && isCat && acctNameStr.isBlank() }
                ?.setText("<${strings.report_blank_category.lowercase(Locale.getDefault())}>")
        }

        // use the rate as of the report date, or today when there is no as-of date
        val sec = CurrencyUtil.getUserRate(acctCurr, targetCurrency,
            if (asOfDate > 0) asOfDate else DateUtil.getStrippedDateInt()
        )
        // Left empty when the account is already in the target currency or its local amount is
        // zero. Otherwise it shows the getUserRate rate, rounded to the currency's own price
        // decimals or, failing that, to the chosen rounding.
        row.getCell(ColumnID.sec_price.name)
            ?.text(if (localIsTargetCurrency || localAmt == 0L) null else formatPrice(acctCurr, sec, dec, defaultRounding))
            ?.reference(acctCurr)

        // Dates are present only when getBalance found online balances with a non-zero timestamp
        // and the matching option was on.
        if (balanceResult.olLedgerDate != null || balanceResult.olAvailableDate != null) {
            // we have some online balance info, so show it in this row
            if (acct.isOnlineEnabled) {
                row.getCell(ColumnID.ol_enabled.name)
                    ?.text(strings.yes)
            }

            // online balances older than the cutoff are flagged as not recent
            balanceResult.olLedgerDate?.let { olDate ->
                balanceResult.olLedgerBalance?.let { olBal ->
                    val cellBal = row.getCell(ColumnID.ol_ledger_balance.name)
                        ?.text(formatValue(acctCurr, olBal, true))
                    val cellDate = row.getCell(ColumnID.ol_ledger_date.name)
                        ?.text(_dateFormat.format(olDate))
                    // On screen, a ledger balance dated before the cutoff gets a not-recent note
                    // and negative coloring on both its date and amount cells.
                    if (!isDataExportMode && olDate < oldOnlineBalanceDateCutoff) {
                        cellDate?.description(strings.ol_bal_not_recent)?.colorNegative()
                        cellBal?.description(strings.ol_bal_not_recent)?.colorNegative()
                    }
                }
            }
            balanceResult.olAvailableDate?.let { olDate ->
                balanceResult.olAvailableBalance?.let { olBal ->
                    val cellBal = row.getCell(ColumnID.ol_available_balance.name)
                        ?.text(formatValue(
                            acctCurr,
                            olBal,
                            true
                        ))

                    val cellDate = row.getCell(ColumnID.ol_available_date.name)
                        ?.text(_dateFormat.format(olDate))
                    // The same not-recent check applies to the available balance.
                    if (!isDataExportMode && olDate < oldOnlineBalanceDateCutoff) {
                        cellDate?.description(strings.ol_bal_not_recent)?.colorNegative()
                        cellBal?.description(strings.ol_bal_not_recent)?.colorNegative()
                    }
                }
            }
        }

        // As in the subtotal row, the account-currency amount is shown only when it differs from
        // the target currency.
        row.getCell(ColumnID.balance_acct_curr.name)
            ?.text(if (!localIsTargetCurrency) "${localAmtStr}" else null)

        row.getCell(ColumnID.account_currency.name)
            ?.let { cell ->
                cell.text(if (!localIsTargetCurrency) "${getCurrencyIDStr(acctCurr)}" else null)
                    ?.reference(acctCurr)
            }

        // The target-currency amount is always shown, even when it is zero.
        row.getCell(ColumnID.balance_report_curr.name)
            ?.text(targetAmtStr)

        row.getCell(ColumnID.report_currency.name)
            ?.let { cell -> cell.text(targetCurrency.idString)?.reference(targetCurrency) }

        row.getCell(ColumnID.full_account_path.name)
            ?.text(acct.fullAccountName)

        val parentAcct: Account? = acct.getParentAtDepth(1)
        row.getCell(ColumnID.base_account.name)
            ?.let { cell -> cell.text(parentAcct?.accountName)?.reference(parentAcct) }

        val depth = acct.getDepth()
        val aboveAcct = if (depth > 1) acct.getParentAccount() else null
        row.getCell(ColumnID.parent_account.name)
            ?.let { cell -> cell.text(aboveAcct?.accountName)?.reference(aboveAcct) }

        row.getCell(ColumnID.depth.name)
            ?.text(depth.toString())

        val sectionName = getSectionText(acctType)
        row.getCell(ColumnID.report_section.name)
            ?.text(sectionName)

        row.getCell(ColumnID.account_type.name)
            ?.text(acct.accountType.toString())

        row.getCell(ColumnID.status.name)
            ?.text(if (isInactive) strings.account_is_inactive else "")

        row.getCell(ColumnID.incl_networth.name)
            ?.text(when {
                isCat -> strings.data_export_code_na
                usuallyExcludeNW -> strings.no
                else -> ""
            })

        // Tags the row as a category row or an account row for export.
        addRecordKey(row, if (isCat) RecordKey.CT else RecordKey.AT)

        // Links the row to the account, separately from the per-cell references set above.
        row.defaultReference = acct

        // On screen, the account cell gets the status coloring and description, and the balances
        // are colored by sign.
        if (!isDataExportMode) {
            row.getCell(ColumnID.account.name)?.let { addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, it) }
            row.getCell(ColumnID.balance_acct_curr.name)?.colorForAmount(localAmt)
            row.getCell(ColumnID.balance_report_curr.name)?.colorForAmount(targetAmt)
        }

        return row
    }

    /**
     * Visits acct's direct sub-accounts depth first. For each one it adds a row, recurses into its
     * children, then adds a subtotal, removes the row or keeps it depending on what the children
     * added. Balances flow upward through HoldBalances nodes chained from parentBalances, so each
     * ancestor's totals include all of its descendants. Only the top-level call filters by type;
     * recursive calls pass false, so children of any type, such as securities under an investment
     * account, are included.
     */
    private fun addSubAccounts(rpt: Report2,
                               acct: Account,
                               acctType: AccountType,
                               accountFilter: AccountFilter,
                               balanceType: BalanceType,
                               filter: Boolean,    // true means skip sub-accounts whose type differs from acctType
                               onlyShowNonZeroBalAccts: Boolean,
                               negate: Boolean,
                               asOfDate: Int,
                               isToday: Boolean,
                               showInvestAcctCashBals: Boolean,
                               showInactiveAccts: Boolean,
                               targetCurrency: CurrencyType,
                               parentBalances: HoldBalances,
                               generalNWFilter: AcctFilter,
                               defaultRounding: Int?,
                               showOlLedgerBalance: Boolean,
                               showOlAvailableBalance: Boolean,
                               balancesByAsOfDate: AccountBalancesByAsOfDates?) {
        val subList = acct.subAccounts
        for (subAcct in subList) {
            // When inactive accounts are hidden, an account is skipped along with its whole
            // subtree before any type check, so none of their balances reach the totals.
            if (!showInactiveAccts && subAcct.accountOrParentIsInactive) continue
            val subAcctType = subAcct.accountType
            val skipByType: Boolean = filter && subAcctType != acctType
            if (skipByType) continue
            // skip accounts that the user excluded in the report configuration
            val skipByPolicy: Boolean = accountFilter.isAllowedType(subAcctType) && !accountFilter.filter(subAcct)
            // excluded accounts without sub-accounts are skipped entirely
            if (skipByPolicy && subAcct.getSubAccountCount() == 0) {
                continue
            }

            // now generate the output for the row
            val totalAmt = HoldBalances(subAcct, parentBalances, targetCurrency)
            // An excluded account with children contributes zero of its own but stays in the walk,
            // so its included children can still appear. An investment account contributes zero
            // when investment cash is hidden. Otherwise its balance is fetched and added to
            // totalAmt, which also pushes it up to every ancestor. For example, a child balance of
            // 100 adds 100 to the child, its parent and the section root.
            val balanceResult = if (skipByPolicy ||
                (subAcct.accountType == AccountType.INVESTMENT && !showInvestAcctCashBals)
            ) BalanceResult(0, balanceType, null, null, null, null)
                else getBalance(subAcct, balanceType, negate, isToday, showOlLedgerBalance, showOlAvailableBalance, balancesByAsOfDate)
                    .also { totalAmt.addBalance(it.balance, asOfDate) }

            // Only top-level accounts, at depth 1 or less, get a separator before them; nested
            // accounts are listed without one.
            val blankRow = if (subAcct.depth > 1) null else { addSepRow(rpt) }
            // The row is added before the children, so it shows only this account's own balance.
            // The children's balances land in totalAmt during the recursion below and appear in
            // the subtotal row.
            val startRow = addAccountRow(rpt,
                subAcct,
                totalAmt.accountTotal.amount,
                totalAmt.targetBalance.amount,
                targetCurrency,
                balanceResult,
                asOfDate,
                generalNWFilter,
                defaultRounding,
                acctType
            )
            // Marks the count before the children, so acctsAdded counts the rows the children left
            // after their own removals.
            val returnRow = rpt.rowCount
            // Recurses with filter false and totalAmt as the parent holder, so the children's
            // balances accumulate into this account and every ancestor above it.
            addSubAccounts(rpt,
                subAcct,
                acctType,
                accountFilter,
                balanceType,
                false,
                onlyShowNonZeroBalAccts,
                negate,
                asOfDate,
                isToday,
                showInvestAcctCashBals,
                showInactiveAccts,
                targetCurrency,
                totalAmt,
                generalNWFilter,
                defaultRounding,
                showOlLedgerBalance,
                showOlAvailableBalance,
                balancesByAsOfDate
            )
            val acctsAdded = rpt.rowCount - returnRow

            // An excluded account's row is dropped, unless it is an investment account that still
            // has visible children, which keeps investment accounts heading their securities.
            if (skipByPolicy && (subAcct.accountType != AccountType.INVESTMENT || acctsAdded == 0)) {
                // an excluded account's row is dropped, unless it is an investment account with displayed sub-accounts
                rpt.removeRow(startRow)
            }

            // With visible children, the account row becomes bold on screen and gets a subtotal
            // row, plus a closing separator at the top level.
            if (acctsAdded > 0) {
                if (!isDataExportMode) startRow.defaultStyle = CellStyle.Style.BOLD  // show subtotal
                addAccountTotalRow(rpt, subAcct, acctType, totalAmt.accountTotal, totalAmt.targetBalance, generalNWFilter)
                if (subAcct.depth <= 1) { addSepRow(rpt) }
            } else if (acctsAdded == 0 && totalAmt.accountTotal.amount == 0L && onlyShowNonZeroBalAccts) {
                // if subaccount total is 0, and non-zero selected, remove empty rows
                blankRow?.let { rpt.removeRow(it) }
                // With no remaining children, a zero own total and the non-zero-only option on,
                // both the separator and the account row are removed.
                rpt.removeRow(startRow)
            } else {
                // remove any blank row associated
                blankRow?.let { rpt.removeRow(it) }
            }
        }
    }

    /**
     * Separators exist only on screen. In export this returns null, and callers check for null
     * before removing it.
     */
    private fun addSepRow(report: Report2): ReportRow? {
        if (isDataExportMode) return null
        return report.addSeparatorRow()
    }

    /**
     * With alwaysAppend, ' (ID)' is always added. Without it, the suffix is empty in export mode
     * or when the two currencies are equal. For example, an account whose currency id string is
     * EUR, shown on screen against another target with alwaysAppend false, gives ' (EUR)'.
     */
    private fun getCurrencySuffix(thisCurr: CurrencyType, targetCurr: CurrencyType?, alwaysAppend: Boolean): String {
        if (!alwaysAppend && isDataExportMode) {
            return ""
        }
        if (!alwaysAppend && (thisCurr == targetCurr)) {
            // don't add "(USD)" if account is USD and target currency is USD
            return ""
        }
        return " (${getCurrencyIDStr(thisCurr)})"
    }

    /**
     * Uses a security's non-blank ticker symbol first, then the currency's id string, and '?' when
     * both are blank.
     */
    private fun getCurrencyIDStr(currency: CurrencyType): String {
        val sec : CurrencyType? = when (currency.currencyType) {
            CurrencyType.Type.SECURITY -> currency.takeIf { it.currencyType == CurrencyType.Type.SECURITY }
            else -> null
        }
        return if (sec != null && !sec.tickerSymbol.isNullOrBlank()) {
            sec.tickerSymbol
        } else if (currency.idString.isNotBlank()) {
            currency.idString
        } else {
            "?"
        }
    }

    /**
     * toString makes the combo display the text. Being a data class, two choices with the same
     * value and text compare equal.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString() = stringValue
    }

    /**
     * Creates the combo when none is passed: 'automatic' with a null value first, then 0 through
     * 20, for 22 items. Otherwise it reuses the given combo. It then selects index 0 and, when
     * initialSelection is not null, the first item with a matching value, so a value outside 0..20
     * leaves 'automatic' selected.
     */
    private fun getDecimalsPlacesChoice(
        initialSelection: Int?,
        comboChoice: JComboBox<IntDisplayChoice>? = null
    ): JComboBox<IntDisplayChoice> {
        val decimalChoice = comboChoice ?: run {
            JComboBox<IntDisplayChoice>().also { combo ->
                listOf(null).plus(0..20).forEach {
                    combo.addItem(IntDisplayChoice(it, it?.toString() ?: strings.automatic))
                }
            }
        }

        decimalChoice.selectedIndex = 0

        if (initialSelection == null) return decimalChoice

        for (i in 0 until decimalChoice.itemCount) {
            val dc = decimalChoice.getItemAt(i)
            if (dc.value == initialSelection) {
                decimalChoice.selectedIndex = i
                break
            }
        }

        return decimalChoice
    }

    private fun formatPrice(security: CurrencyType, rate: Double, decimalChar: Char, maxPriceDecPlaces: Int?): String {
        // The security's own price decimal places win, and the chosen rounding applies only when
        // that is null. When both are null, null is passed to formatRate.
        val prefDec = security.priceDisplayDecimalPlaces ?: maxPriceDecPlaces

        return StringUtils.formatRate(rate, decimalChar, prefDec, false)
    }

    /**
     * On screen, values use the fancy or semi-fancy form; data export uses the plain format.
     */
    private fun formatValue(currency: CurrencyType, value: Long, fancy: Boolean): String {
        if (!isDataExportMode) {
            return if (fancy) currency.formatFancy(value, dec)
                   else currency.formatSemiFancy(value, dec)
        } else {
            return currency.format(value, dec)
            }
    }

    /**
     * Columns missing from the report are skipped instead of failing.
     */
    private fun forEachColumn(rpt: Report2, columns: List<ColumnID>, action: (ReportColumn) -> Unit) {
        columns.forEach { col ->
            rpt.getColumn(col.name)?.let { action(it) } }
    }

    /**
     * Writes the key name into the record_key cell along with a labelled description, and returns
     * that cell, or null when the cell is missing. On screen with debug enabled, the same
     * description is also appended to the row's description.
     */
    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        val descStr = "${(strings.xprt_key.labelify + key.description(strings)).labelify}" +
                "'${key.name}'"
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            // A blank or missing row description is replaced; any other description is joined with
            // '; '.
            row.description = row.description?.takeUnless { it.isNullOrBlank() }?.let { "$it; $descStr" } ?: descStr
        }
        return row.getCell(ColumnID.record_key.name)?.text(key.name)?.description(descStr)
    }

    /**
     * Colors every given cell negative when the account is normally left out of net worth.
     * Otherwise the cells get inactive coloring when the account is inactive or hidden. The note
     * combines the first cell's existing description with the status notes, joined by '; ', and is
     * then applied to every cell.
     */
    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean,
        isInactive: Boolean,
        isHidden: Boolean,
        vararg cellA: ReportCell?
    ) {
        if (isDataExportMode) {
            return
        }

        // Nothing to color or describe when every cell is null.
        if (cellA.all { it == null }) return

        // combine the first cell's existing description with the status notes
        val isPreferNW = usuallyExcludeNW
        val toStatusList = listOf(
            cellA.getOrNull(0)?.description,
            if (isPreferNW) "${strings.net_worth.labelify}${strings.no}" else null,
            if (isInactive) strings.account_is_inactive else null,
            if (isHidden) strings.hide else null).filterNotNull()

        val toStatus =
            toStatusList.takeIf { it.isNotEmpty() }?.joinToString("; ")

        if (usuallyExcludeNW) {
            // style the account title in a special color
            cellA.forEach { it?.colorNegative() }
        } else {
            // style the account title in a "disabled" color
            cellA.forEach { it?.colorInactive(isInactive || isHidden) }
        }
        // When there is neither a prior description nor a status note, the cells keep their
        // descriptions untouched.
        if (toStatus == null) { return }
        cellA.forEach { it?.description(toStatus) }
    }

    private fun shouldSkipTotalsWhenDataExport(): Boolean {
        // Totals are skipped only in data export mode with the shared flag turned off; on screen
        // they are always written.
        return isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
    }

    /**
     * A pair of running totals for one account: accountTotal in the account's own currency and
     * targetBalance in the report currency. Each holder points to its parent's holder, forming a
     * chain up to the section root that generateAcctSection creates.
     */
    private class HoldBalances(account: Account, val parent: HoldBalances?, targetCurrency: CurrencyType) {
        val accountTotal = TotalAmount(account.currencyType)
        val targetBalance = TotalAmount(targetCurrency)

        /**
         * Adds amt, in this account's currency, to both totals here, and then adds the same native
         * amount, tagged with this account's currency and the as-of date, to every ancestor up the
         * chain. For example, 50 in a child raises the child, its parent and the section root by
         * 50 each. The root holder has no parent and returns after updating itself.
         */
        fun addBalance(amt: Long, asOfDate: Int) {
            val nativeCurr = accountTotal.currency
            accountTotal.incrementBy(amt, nativeCurr)
            targetBalance.incrementBy(amt, nativeCurr, asOfDate)
            var hBal: HoldBalances? = parent ?: return
            while (hBal != null) {
                hBal.targetBalance.incrementBy(amt, accountTotal.currency, asOfDate)
                hBal.accountTotal.incrementBy(amt, accountTotal.currency, asOfDate)
                hBal = hBal.parent
            }
        }
    }

    /**
     * Declaration order sets the report's column order, and each name serves as the column id used
     * by getCell and getColumn.
     */
    private enum class ColumnID
        {
        account,
        ol_enabled, ol_ledger_balance, ol_ledger_date, ol_available_balance, ol_available_date,
        balance_acct_curr, account_currency, sec_price,
        balance_report_curr, report_currency
        , full_account_path, base_account, parent_account, depth, report_section, account_type, status,
        incl_networth,
        record_key
    }

    /**
     * Tags written into the record_key column: H on section headers, AT and CT on account and
     * category rows, AST and CST on account subtotals, ATST and CTST on section totals, and GT on
     * the grand total.
     */
    private enum class RecordKey {
        H, AT, AST, ATST, CT, CST, CTST, GT;
        fun description(strings: MDStrings): String {
            return when(this) {
                H -> strings.xprt_key_h
                AT -> strings.xprt_key_at
                AST -> strings.xprt_key_ast
                ATST -> strings.xprt_key_atst
                CT -> strings.xprt_key_ct
                CST -> strings.xprt_key_cst
                CTST -> strings.xprt_key_ctst
                GT -> strings.xprt_key_gt
            }
        }
    }

    /**
     * Keys written by generate and read by setParameters. Renaming one stops previously saved
     * values from loading.
     */
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"
    private val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
    private val PARAM_SHOW_OL_LEDGER_BALANCE = "show_ol_ledger_balance"
    private val PARAM_SHOW_OL_AVAILABLE_BALANCE = "show_ol_available_balance"
    private val PARAM_SHOW_INVEST_ACCT_CASH_BALS = "show_invest_acct_cash_bals"
    private val PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS = "only_show_non_zero_bal_accts"
    private val PARAM_SHOW_INACTIVE_ACCOUNTS = "show_inactive_accts"

    /**
     * This and the control fields below are null until getConfigPanel builds them.
     */
    private var currencyModel: CurrencyModel? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null

    private var balanceTypeChoices: Array<BalanceTypeChoice>? = null
    private var balanceChoice: JComboBox<BalanceTypeChoice>? = null
    private var asOfField: JDateField? = null

    private var accountList: AccountSelectList? = null

    private var onlyShowNonZeroBalAcctsCheckbox: JCheckBox? = null
    private var showInvestAcctCashBalsCheckBox: JCheckBox? = null
    private var showInactiveAccountsCheckBox: JCheckBox? = null
    private var showOlLedgerBalanceCheckbox: JCheckBox? = null
    private var showOlAvailableBalanceCheckBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    private var allAccountsCheckbox: JCheckBox? = null

    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    /**
     * Stays -1 until generate sets it before any account rows are built.
     */
    private var oldOnlineBalanceDateCutoff: Int = -1

    /**
     * mapOf keeps insertion order, so the order here is the order of the report's sections.
     * SECURITY has no entry, so it never gets a section of its own.
     */
    private val ACCOUNT_TYPE_TO_SECTION_TAG: Map<AccountType, String> = mapOf(
        AccountType.BANK to "home_bank_balances",
        AccountType.CREDIT_CARD to "home_cc_balances",
        AccountType.INVESTMENT to "home_invst_balances",
        AccountType.ASSET to "home_asset_balances",
        AccountType.LIABILITY to "home_liability_balances",
        AccountType.LOAN to "home_loan_balances",
        AccountType.INCOME to "report_incomes",
        AccountType.EXPENSE to "report_expenses"
    )

    companion object {

        // A single flag shared by every instance. When false, data export omits the section
        // header, section total and grand total rows.
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true

        // Returns an account's balance, negated through mult when negate is set. For bank, credit
        // card and investment accounts it also fills the requested online ledger and available
        // balances when they exist with a non-zero timestamp. The balance comes from the
        // precomputed as-of table when one is given; otherwise it is the account's own balance of
        // the standard type.
        internal fun getBalance(
            acct: Account,
            balType: BalanceType,
            negate: Boolean,
            isToday: Boolean,
            showOlLedgerBalance: Boolean,
            showOlAvailableBalance: Boolean,
            balancesByAsOfDate: AccountBalancesByAsOfDates?
        ): BalanceResult {
            val mult: Long = if (negate) -1 else 1

            var olLedgerDate: Int? = null
            var olLedgerBalance: Long? = null
            var olAvailableDate: Int? = null
            var olAvailableBalance: Long? = null

            if ((showOlLedgerBalance || showOlAvailableBalance) &&
                    (acct.accountType == AccountType.BANK
                        || acct.accountType == AccountType.CREDIT_CARD
                        || acct.accountType == AccountType.INVESTMENT
                    ) &&
                    !acct.accountType.isCategory) {
                    acct.downloadedTxns?.let { dlTxns ->
                        if (showOlLedgerBalance) {
                            val date = dlTxns.getOnlineLedgerBalanceDate()
                            // A zero timestamp counts as no balance. Otherwise the millisecond
                            // timestamp is converted to an int date through Date.
                            if (dlTxns.hasOnlineLedgerBalance() && date != 0L) {
                                olLedgerDate = DateUtil.convertDateToInt(Date(date))
                                olLedgerBalance = mult * dlTxns.onlineLedgerBalance
                            }
                        }
                        if (showOlAvailableBalance) {
                            val date = dlTxns.getOnlineAvailBalanceDate()
                            if (dlTxns.hasOnlineAvailBalance() && date != 0L) {
                                olAvailableDate = DateUtil.convertDateToInt(Date(date))
                                olAvailableBalance = mult * dlTxns.onlineAvailBalance
                            }
                        }
                    }
            }

            if (balancesByAsOfDate != null) {
                // The table is built only for a current balance on a date other than today, and
                // require throws IllegalArgumentException for any other combination.
                require(!isToday && balType == BalanceType.CURRENT_BALANCE)
                // An account missing from the table raises an error instead of counting as a zero
                // balance.
                val balance = balancesByAsOfDate.getBalance(acct)
                    ?: throw RuntimeException("ERROR: `asOfDateBalances.getBalance()` acct: '${acct.fullAccountName}' not found?")
                return BalanceResult(mult * balance.amount, balType, olLedgerBalance, olLedgerDate, olAvailableBalance, olAvailableDate)
            }
            // Without a table, the account's live balance of the matching standard type is used,
            // negated for categories.
            return BalanceResult(mult * acct.getBalance(balType.standardBalanceType()), balType, olLedgerBalance, olLedgerDate, olAvailableBalance, olAvailableDate)
        }

        // Balance of an account together with its online ledger and available balances, if any.
        data class BalanceResult(val balance: Long, val balanceType: BalanceType,
                        val olLedgerBalance: Long?, val olLedgerDate: Int?,
                        val olAvailableBalance: Long?, val olAvailableDate: Int?
        )
    }
}
