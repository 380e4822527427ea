/*
 * Builds a transaction-list report from the criteria in a transaction search panel, for on-screen
 * display and for data export. getConfigPanel creates the option widgets; setParameters fills them
 * from a SyncRecord, and generate reads them back into a fresh SyncRecord. generate then builds an
 * AggregateTxnSearch, collects the matching transactions, sorts them for the chosen grouping and
 * adds one row per transaction (two in two-line mode), with an optional running balance. A
 * subtotal engine picked by grouping then inserts subtotal rows, calling back into the delegate
 * methods here, and a grand-total row closes the report. Fields such as showSplits, sameLineMemo,
 * reportCurrency, search and subtotalGroupBy are set during generate and read by the row and
 * subtotal helpers, so the panel must exist before setParameters or generate run.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.AggregateTxnSearch
import com.zaltaria.pelnovia.model.CurrencyAmount
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestActionTxnSearch
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.SecurityComparator
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnIterator
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.TagLogic
import com.pelnovia.apps.md.view.gui.TxnAmountSearch
import com.pelnovia.apps.md.view.gui.TxnClearedSearch
import com.pelnovia.apps.md.view.gui.TxnDateSearch
import com.pelnovia.apps.md.view.gui.TxnDescriptionSearch
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel
import com.pelnovia.apps.md.view.gui.TxnTagsSearch
import com.pelnovia.apps.md.view.resources.Resources
import com.pelnovia.awt.GridC

import java.util.Locale

import javax.swing.Box
import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A transaction list report generator built from the criteria of the search panel.
 */
internal class SearchReport
    : ReportGenerator(),
        AbstractSubtotalEngine.SubtotalEngineDelegate {
    // Search criteria panel. It is created once, on the first getConfigPanel call, and survives
    // panel resets. Most methods dereference it with !!, so getConfigPanel has to run before them.
    private var _searchConfig: TxnSearchConfigPanel? = null
    private var _subtotalByChoice: JComboBox<GroupingItem>? = null
    private var _twoLineBox: JCheckBox? = null
    private var _sameLineBox: JCheckBox? = null
    private var _showSplitsBox: JCheckBox? = null
    private var _incSubAcctsCheckbox: JCheckBox? = null
    private var _fullPathBox: JCheckBox? = null
    private var _showAllColumnsBox: JCheckBox? = null
    // Holds IntDisplayChoice items: "automatic" (null) followed by 0 to 20 decimal places.
    private var _displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
    // Decimal places for prices and exchange rates, where null means automatic. generate sets it
    // from the combo box; formatTxnRate and the price cell read it.
    private var priceDecimalPlaces: Int? = null
    private var _currencyChoice: JComboBox<CurrencyType>? = null
    // Report currency chosen in the last generate. getReportCurrencyTip and addSubtotalRecordKey
    // read it.
    private var reportCurrency: CurrencyType? = null
    // Column handles captured while generate builds the columns. The subtotal engines reach them
    // through getDescriptionColumn and getAmountColumn.
    private var descColumn: ReportColumn? = null
    private var amtColumn: ReportColumn? = null
    private var amtRptColumn: ReportColumn? = null
    // True when the checkbox is set, and forced true for category grouping. When false, a parent
    // with several splits is collapsed into one row.
    private var showSplits: Boolean = false
    private var showAllColumns: Boolean = false
    // True when the memo gets its own column on the transaction row, and always true in export
    // mode.
    private var sameLineMemo: Boolean = false
    // The full search built in the last generate. addTransaction reuses it to check whether every
    // split of a parent matches before collapsing them.
    private var search: AggregateTxnSearch? = null
    private val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"
    // Grouping of the current run, set by subtotalTransactions before any engine runs.
    // addSubtotalRecordKey reads it to decide which cell names the group.
    private var subtotalGroupBy: ReportGrouping = ReportGrouping.NONE
    // Net-worth filter from generate. Row tails use it to mark accounts that are normally counted
    // in net worth but are excluded by the filter.
    private var subtotalNWFilter: AcctFilter? = null

    // True only when the panel has a date criterion that is not "all dates". It is false before
    // the panel exists. It drives the date-range label, the date search criterion, the start date
    // of the running balance and the clamping of subtotal dates.
    private val hasDateLimit: Boolean
        get() {
            _searchConfig?.let { return it.hasDateCriterion() && !it.allDatesSelected }
            return false
        }

    override fun getName(): String = strings.report_txn_search

    override fun canGenerateExportData(): Boolean = true

    // Maps each RecordKey name to its localized description, for example "GT" to
    // strings.xprt_key_gt, so exported key codes can be explained.
    override fun getExportKeyDescriptions(): Map<String, String> =
        RecordKey.entries.associate { Pair(it.name, it.description(strings)) }

    // Synchronized on the generator. The existing panel is returned unless reset is requested. On
    // reset, setupConfigPanel rebuilds the panel and every checkbox and combo is recreated with
    // default state, while _searchConfig keeps its criteria until setParameters resets it.
    override fun getConfigPanel(reset: Boolean): JPanel =
        synchronized(this) {
            configPanel?.let {
                if (!reset) return it
            }
            setupConfigPanel(reset)

            // The search panel is created only once, for the account current in the GUI at that
            // moment. The non-null assertion requires a current account on that first call.
            if (_searchConfig == null) {
                val mdGUI = this.mdGUI
                val currentAccount = this.mdGUI.currentAccount!!
                _searchConfig = TxnSearchConfigPanel(mdGUI, currentAccount, false, true, true, false)
            }
            // Grid row counter. Each y++ moves to a new row. The strut in column 0 shares its row
            // with the subtotal chooser.
            var y = 0
            configPanel.let {
                it.add(_searchConfig!!, GridC.getc(0, y++).colspan(2).field().wxy(1.0f, 1.0f).fillboth())
                _twoLineBox = JCheckBox(strings.two_line_mode)
                _sameLineBox = JCheckBox(strings.show_memo)
                _showSplitsBox = JCheckBox(strings.show_splits)
                _incSubAcctsCheckbox = JCheckBox(strings.inc_subaccts, true)
                _fullPathBox = JCheckBox(strings.show_full_account_path)
                _showAllColumnsBox = JCheckBox(strings.show_all_columns)
                // A fresh combo with "automatic" selected, because there is no initial value and
                // no existing combo.
                _displayDecimalsChoice = getDecimalsPlacesChoice(null, null)
                @Suppress("UNCHECKED_CAST")
                _currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY) as ComboBoxModel<CurrencyType>)
                // A strut as wide as the search panel's labels, so the options below line up with
                // the panel's fields.
                it.add(Box.createHorizontalStrut(_searchConfig!!.labelWidth), GridC.getc(0, y))
                buildSubtotalChooser()
                it.add(_subtotalByChoice!!, GridC.getc(1, y++).field())
                it.add(_sameLineBox!!, GridC.getc(1, y++).field())
                it.add(_twoLineBox!!, GridC.getc(1, y++).field())
                it.add(_showSplitsBox!!, GridC.getc(1, y++).field())
                it.add(_incSubAcctsCheckbox!!, GridC.getc(1, y++).field())
                it.add(_fullPathBox!!, GridC.getc(1, y++).field())
                it.add(_showAllColumnsBox!!, GridC.getc(1, y++).field())
                // The currency chooser is created in every case, so generate can read it, but it
                // is only shown when multi-currency is enabled. When hidden, it keeps the value
                // setParameters gave it, by default the base currency.
                if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
                    it.add(JLabel(strings.report_currency.labelify), GridC.getc(0, y).label())
                    it.add(_currencyChoice!!, GridC.getc(1, y++).field())
                }
                it.add(JLabel(strings.default_price_rounding.labelify), GridC.getc(0, y).label())
                it.add(_displayDecimalsChoice!!, GridC.getc(1, y++).field())
                // Takes all extra vertical space (y weight 1), so the controls stay at the top.
                configPanel.add(Box.createVerticalStrut(2), GridC.getc(1, y).wy(1f))
            }
            return configPanel
        }

    override fun isDefaultLandscape(): Boolean = true

    override fun setParameters(settings: SyncRecord?) {
        // The panel is built or rebuilt first, so every widget assigned below exists.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset) // ensure we are set up

        // With no stored settings, the criteria are cleared and the dates set to this year. The
        // options after this block then take their defaults.
        val loadedSettings = checkForDefaultSettings(settings, reset)
        _searchConfig!!.let {
            it.reset()
            // The stored-settings branch runs after reset(), so any key that is missing leaves
            // that criterion cleared.
            if (loadedSettings.isEmpty()) {
                setDatesToThisYear()
            } else {
                // "combine" is the int written by buildSearchQuery. Any value fromInt does not
                // recognise falls back to INTERSECTION.
                val grouping =
                    AggregateTxnSearch.GroupingType.fromInt(
                        loadedSettings.getInt("combine", 0),
                        AggregateTxnSearch.GroupingType.INTERSECTION,
                    )
                it.groupingType = grouping

                // Accepts a UUID or a legacy account number. A NumberFormatException is swallowed,
                // and an unknown ID leaves the account criterion unset.
                if (loadedSettings.containsKey("accounts")) {
                    val strAcctId = loadedSettings.getStr("accounts", "")
                    if (!StringUtils.isBlank(strAcctId)) {
                        try {
                            book.getAccountByUUIDOrLegacyNumber(strAcctId)?.let { acct ->
                                it.account = acct
                            }
                        } catch (_: NumberFormatException) {
                        }
                    }
                }
                // Picks the combo item whose grouping equals the stored value. If none matches,
                // for example a grouping not offered by buildSubtotalChooser, the selection stays
                // where it was.
                if (loadedSettings.containsKey("group_by")) {
                    val configGrouping =
                        ReportGrouping.fromPreferencesValue(
                            loadedSettings.getString("group_by", ""),
                        )
                    _subtotalByChoice!!.let { box ->
                        for (i in 0..<box.itemCount) {
                            if (box.getItemAt(i)!!.grouping == configGrouping) {
                                _subtotalByChoice!!.selectedIndex = i
                                break
                            }
                        }
                    }
                }
                if (loadedSettings.containsKey("amount")) {
                    // Stored as "min|max". setAmountValues ignores blank or unparsable text.
                    setAmountValues(loadedSettings.getStr("amount", "")!!)
                }
                // The panel loads its own keys first. loadDateRangeFromParameters then applies the
                // date keys, so those win over anything the panel loaded.
                it.loadFromParameters(loadedSettings)
                loadDateRangeFromParameters(loadedSettings)

                if (loadedSettings.containsKey("cknum")) {
                    it.checkNum = loadedSettings.getStr("cknum", "")
                }

                if (loadedSettings.containsKey("memo")) {
                    it.memo = loadedSettings.getStr("memo", "")
                }

                // Unknown action IDs are dropped by mapNotNull. When nothing is left, the actions
                // criterion is not touched.
                val actionTypes =
                    loadedSettings
                        .getStringList("actions")
                        .mapNotNull { actionID -> InvestTxnType.txnTypeForStringID(actionID) }
                if (actionTypes.isNotEmpty()) {
                    it.actions = actionTypes
                }

                if (loadedSettings.containsKey("cleared")) {
                    // Letters c, r and u select the cleared states. See getClearedValue.
                    setClearedValues(loadedSettings.getStr("cleared", "")!!)
                }

                it.categories = loadedSettings.getStr("categories", "")
                // "tags" is the legacy form, a tag ID string converted through LegacyTxnTags.
                // Otherwise the "tags2" list is used. buildSearchQuery always removes "tags", so a
                // saved report is rewritten in the newer form.
                val oldTagFilter = loadedSettings.getString("tags")
                if (oldTagFilter != null) {
                    val tags = LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter)
                    setTagsValue(tags.toMutableList(), loadedSettings.getString("taglogic"))
                } else {
                    val tags = loadedSettings.getStringList("tags2")
                    if (tags.isNotEmpty()) {
                        setTagsValue(tags, loadedSettings.getStr("taglogic", null))
                    }
                }
            }
        }
        // The two-line default follows the GUI preference when the stored settings lack
        // "twolines".
        val defaultTwoLine = mdGUI.preferences.getBoolSetting("gui.two_line_transactions", false)
        _twoLineBox!!.setSelected(loadedSettings.getBoolean("twolines", defaultTwoLine))
        _sameLineBox!!.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false))
        _showSplitsBox!!.setSelected(loadedSettings.getBoolean("show_splits", false))
        // Only applied when the key exists. Otherwise the checkbox keeps its current state, which
        // is checked on a freshly built panel.
        if (loadedSettings.containsKey("include_subaccounts")) {
            _incSubAcctsCheckbox!!.setSelected(loadedSettings.getBoolean("include_subaccounts", false))
        }
        val defaultFullPaths = mdGUI.preferences.getBoolSetting("show_full_account_path", true)
        _fullPathBox!!.setSelected(loadedSettings.getBoolean("fullpath", defaultFullPaths))
        _showAllColumnsBox!!.setSelected(loadedSettings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false))
        // The existing combo is reselected, not rebuilt. A missing value, or one that matches no
        // item, leaves "automatic" selected.
        getDecimalsPlacesChoice(loadedSettings.getInt(PARAM_DEFAULT_ROUNDING), _displayDecimalsChoice)

        // An unknown or missing currency ID falls back to the book's base currency.
        val currency =
            book.currencies.getCurrencyByIDString(loadedSettings.getStr("to_curr_id", null))
                ?: book.currencies.baseType
        _currencyChoice!!.selectedItem = currency
    }

    // Loads the date range from the panel's own keys, then the legacy "date" key ("min|max" as
    // date ints), then the tax-date flag. The date criterion is marked selected only if one of
    // these loaded something. The tax-date flag is forced off when the separate-tax-date
    // preference is off, even if it was stored as true.
    private fun loadDateRangeFromParameters(settings: SyncRecord) {
        var changed = false
        _searchConfig!!.let {
            if (it.loadDateRangeFromParameters(settings)) {
                changed = true
            }
            if (settings.containsKey("date")) {
                val dates = settings.getStr("date", "")!!
                setDateValues(dates)
                changed = true
            }
            if (settings.containsKey("useTaxDate")) {
                it.taxDateOnly = settings.getBoolean("useTaxDate", false)
                changed = true
            }
            if (!mdGUI.preferences.getBoolSetting("gen.separate_tax_date", false)) {
                it.taxDateOnly = false
            }
            if (changed) {
                it.setDateCriterionSelected()
            }
        }
    }

    // Returns null when no transaction matches, otherwise the filled Report2. The order of steps
    // matters: columns first, then the search, the rows, the subtotals, the total row, drill-down
    // and reference swapping, style clearing and finally settings storage. Each choice is written
    // to config as the checkbox state, so a stored setting reflects the user's choice rather than
    // the value forced by export mode.
    override fun generate(): Any? {
        val config = SyncRecord()
        loadSettingsFromPreferences()
        var groupBy = ReportGrouping.NONE
        _subtotalByChoice!!.let {
            val groupItemObj = it.selectedItem
            if (groupItemObj is GroupingItem) {
                groupBy = groupItemObj.grouping
            }
        }
        config.put("group_by", groupBy.preferencesValue)
        // Two-line mode never applies in export, but the stored value is still the checkbox state.
        val twoLines = _twoLineBox!!.isSelected && !isDataExportMode()
        config.put("twolines", _twoLineBox!!.isSelected)
        // In export the memo always gets its own column. On screen it does only when checked and
        // not in two-line mode, because two-line mode already puts the memo on the second row.
        // Example: checked with two lines on screen gives false.
        sameLineMemo = (_sameLineBox!!.isSelected && !twoLines) || isDataExportMode()
        config.put("desc_memo_same_line", _sameLineBox!!.isSelected)
        // Category grouping forces splits to be shown. A collapsed row's category cell shows a
        // split-count label instead of a category, so it could not be grouped.
        showSplits = _showSplitsBox!!.isSelected || groupBy == ReportGrouping.CATEGORY
        config.put("show_splits", showSplits)

        // Export always writes full account paths, whatever the checkbox says.
        val fullPath = _fullPathBox!!.isSelected || isDataExportMode()
        config.put("fullpath", _fullPathBox!!.isSelected)
        showAllColumns = _showAllColumnsBox!!.isSelected
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)
        // The cast assumes the combo holds only IntDisplayChoice items, as built by
        // getDecimalsPlacesChoice.
        priceDecimalPlaces = (_displayDecimalsChoice!!.selectedItem as IntDisplayChoice).value
        config.put(PARAM_DEFAULT_ROUNDING, priceDecimalPlaces)

        val includeTxnsInSubAccounts = _incSubAcctsCheckbox!!.isSelected
        config.put("include_subaccounts", includeTxnsInSubAccounts)
        config.put("categories", _searchConfig!!.categoriesString)
        // Falls back to the base currency if the selection is not a CurrencyType.
        val reportCurr =
            (_currencyChoice!!.selectedItem as? CurrencyType)
                ?: book.currencies.baseType
        config.put("to_curr_id", reportCurr.idString)
        reportCurrency = reportCurr

        val isFilterTags = _searchConfig!!.hasTagsCriterion()
        // A running balance is shown only for time-based groupings and only without a tag filter.
        // In every other case the balance column is left out and totals are plain sums.
        val hasRunningBalance = !isFilterTags && groupBy.isTimeBased

        val rpt = Report2()
        rpt.title = getName()
        // The header range uses the generator's _dateFormat. Rows use the short date format from
        // preferences.
        val s =
            if (hasDateLimit) {
                _dateFormat.format(_searchConfig!!.minimumDate) + " - " + _dateFormat.format(_searchConfig!!.maximumDate)
            } else {
                strings.all_dates
            }
        rpt.exportInfo.put("DATE_RANGE", s)
        // BASE_CURRENCY is added only when the report currency is the base currency. Otherwise the
        // key is absent.
        if (reportCurr == book.currencies.baseType) {
            rpt.exportInfo.put("BASE_CURRENCY", "true")
        }
        // Walks every ColumnType in declaration order, so the column order is the enum order.
        // Notes never gets a column, memo only with sameLineMemo, and the running total only with
        // hasRunningBalance. In two-line mode a title gains a second line naming the data on the
        // second row (date/tax date, description/memo, category/notes, amount/rate). Other titles
        // get "\n " so every header has the same height.
        ColumnType.entries.forEach { col ->
            when (col) {
                ColumnType.account -> rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n " else ""))
                    .defaultAlignment(
                        CellStyle.Alignment.LEFT,
                    )

                ColumnType.date -> rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n" + ColumnType.tax_date.getTitle(strings) else ""))
                    .defaultAlignment(CellStyle.Alignment.LEFT)

                ColumnType.tax_date -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode())

                // These columns appear only in an export with "show all columns" checked.
                ColumnType.date_entered, ColumnType.transfer_type, ColumnType.attachments, ColumnType.ol_fitid, ColumnType.ol_fi_id, ColumnType.uuid ->
                    rpt.addColumn(col.name).title(col.getTitle(strings))
                        .hidden(
                            !isDataExportMode() || !showAllColumns,
                        )

                ColumnType.check -> rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n " else ""))
                    .defaultAlignment(
                        CellStyle.Alignment.LEFT,
                    )

                ColumnType.action, ColumnType.split_type -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(
                    !isDataExportMode(),
                )

                ColumnType.description -> this.descColumn = rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n" + ColumnType.memo.getTitle(
                    strings,
                ) else "")).defaultAlignment(CellStyle.Alignment.LEFT)

                ColumnType.memo -> if (sameLineMemo) rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n " else ""))
                    .defaultAlignment(
                        CellStyle.Alignment.LEFT,
                    )

                ColumnType.category -> rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n" + ColumnType.notes.getTitle(strings) else ""))
                    .defaultAlignment(CellStyle.Alignment.LEFT)

                // Notes has no column of its own. In two-line mode the notes text goes in the
                // category cell of the second row.
                ColumnType.notes -> {}
                ColumnType.tags -> rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n " else ""))
                    .defaultAlignment(CellStyle.Alignment.LEFT)

                ColumnType.cleared -> rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n " else ""))
                    .defaultAlignment(CellStyle.Alignment.CENTER).maxWidth(18)

                ColumnType.account_amount, ColumnType.account_shares ->
                    rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode())

                ColumnType.account_currency, ColumnType.rpt_currency -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(
                    !isDataExportMode(),
                )

                ColumnType.rpt_curr_amount -> {
                    this.amtRptColumn =
                        rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(
                            !isDataExportMode(),
                        )
                }

                ColumnType.amount -> {
                    this.amtColumn = rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n" + ColumnType.rate.getTitle(strings) else "")).defaultAlignment(CellStyle.Alignment.RIGHT)
                }

                ColumnType.amount_currency, ColumnType.ticker -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(
                    !isDataExportMode(),
                )

                ColumnType.amount_shares, ColumnType.shares_today -> rpt.addColumn(
                    col.name,
                ).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode())

                ColumnType.price, ColumnType.rate -> rpt.addColumn(col.name).title(col.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode())
                ColumnType.rpt_curr_running_total -> if (hasRunningBalance) {
                    rpt.addColumn(col.name).title(col.getTitle(strings) + (if (twoLines) "\n " else "")).defaultAlignment(
                        CellStyle.Alignment.RIGHT,
                    )
                }

                ColumnType.full_account_path, ColumnType.base_account, ColumnType.parent_account, ColumnType.depth,
                ColumnType.account_type, ColumnType.status, ColumnType.incl_networth,
                -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode())

                ColumnType.record_key -> rpt.addColumn(col.name).title(col.getTitle(strings)).hidden(!isDataExportMode())
                    .description(strings.xprt_key)
            }
        }
        // Pinned columns apply only on screen. Exports keep every column unpinned.
        if (!isDataExportMode()) {
            rpt.leftPinnedColumnID = ColumnType.date.name
            rpt.rightPinnedColumnID = ColumnType.amount.name
        }
        // Built after the columns. It also writes every active criterion into config, and it is
        // kept in the search field for addTransaction.
        search =
            buildSearchQuery(
                config,
                includeTxnsInSubAccounts,
            )

        val dateFormat = mdGUI.preferences.getShortDateFormatter()
        val baseCurr = book.currencies.baseType
        // Account-specific net-worth flags are honoured, so this filter leaves out accounts the
        // user marked as not counted. Rows use it to flag such accounts.
        val generalNWCalculator = NetWorthCalculator(book, baseCurr)
        generalNWCalculator.ignoreAccountSpecificNetWorthFlags = false
        val generalNWFilter = generalNWCalculator.accountFilter
        subtotalNWFilter = generalNWFilter

        val resultSet = mutableListOf<Txn>()
        val iterator = TxnIterator(book.getTransactionSet(), search)

        while (iterator.hasNext()) {
            val txn = iterator.next()
            resultSet.add(txn)
        }
        // The caller gets null instead of an empty report.
        if (resultSet.isEmpty()) {
            return null
        }
        val reportSet = resultSet.toMutableList()
        // The earliest matching date, by tax date when tax-date mode is on. It is the start of the
        // running balance when the panel has no date limit.
        val minDate =
            resultSet.minOf {
                if (_searchConfig!!.taxDateOnly) {
                    it.taxDateInt
                } else {
                    it.dateInt
                }
            }
        // Sorts the copy so rows of each group are adjacent for the subtotal engine. resultSet
        // keeps the search order.
        sortForGrouping(groupBy, reportSet)
        val minimumDate = if (hasDateLimit) _searchConfig!!.minimumDate else minDate
        val startDate = minimumDate
        var total = 0L
        // A starting balance, and its row, exist only with a running balance and only in normal
        // date mode. In tax-date mode the total starts at 0. Example: the account balance before
        // the start is 500.00, so the first row shows 500.00 and each transaction adds its
        // report-currency amount.
        if (hasRunningBalance) {
            if (!_searchConfig!!.taxDateOnly) {
                total = getInitialBalance(startDate, includeTxnsInSubAccounts, reportCurr)
                addStartingBalanceRow(rpt, dateFormat.format(startDate), reportCurr, total)
            }
        }
        // Kept so the total row can show the net change, total minus startBalance, next to the
        // final running balance.
        val startBalance = total
        reportSet.forEach {
            total =
                addTransaction(rpt, it, dateFormat, total, reportCurr, twoLines, fullPath, hasRunningBalance, generalNWFilter)
        }
        // Runs after every transaction row exists, because the engines scan the finished rows and
        // read their TxnReportRow references.
        subtotalTransactions(
            rpt,
            groupBy,
            reportCurr,
            dec,
            _searchConfig!!.taxDateOnly,
            dateFormat,
            mdGUI.resources,
            fullPath,
        )
        addTotalRow(rpt, total, hasRunningBalance, startBalance, reportCurr)

        // Drill-down is enabled while rows still hold TxnReportRow references. Each reference is
        // then swapped for its bare transaction, so later consumers see the Txn itself.
        TxnReportRow.enableDrillDown(rpt)
        for (i in 0..<rpt.rowCount) {
            val row = rpt.getRow(i)
            if (row?.defaultReference is TxnReportRow) {
                val defaultReference = row.defaultReference as TxnReportRow
                row.defaultReference = defaultReference.txn
            }
        }
        clearStylesForExport(rpt)

        storeReportSettings(config, rpt)
        return rpt
    }

    // Every grouping that is not time-based gets its own comparator, and security and fee
    // groupings respect tax-date mode. NONE, DAY, WEEK, MONTH, QUARTER and YEAR fall to the else
    // branch and sort by date or tax date, then check number.
    private fun sortForGrouping(
        groupBy: ReportGrouping,
        reportSet: MutableList<Txn>,
    ) = when (groupBy) {
        ReportGrouping.ACCOUNT ->
            reportSet.sortWith(TxnUtil.OTHER_ACCOUNT_THEN_DATE_COMPARATOR)

        ReportGrouping.CATEGORY ->
            reportSet.sortWith(TxnUtil.ACCOUNT_THEN_DATE_COMPARATOR)

        ReportGrouping.DESCRIPTION ->
            reportSet.sortWith(TxnUtil.DESCRIPTION_DATE_AMOUNT_COMPARATOR)

        ReportGrouping.CHECK_NUMBER ->
            reportSet.sortWith(TxnUtil.CHECKNUM_PARENT_COMPARATOR)

        ReportGrouping.SECURITY ->
            reportSet.sortWith(SecurityComparator(_searchConfig!!.taxDateOnly))

        ReportGrouping.FEE_CATEGORY ->
            reportSet.sortWith(AccountUtil.getInvestmentCategoryComparator(true, _searchConfig!!.taxDateOnly))

        else ->
            if (_searchConfig!!.taxDateOnly) {
                reportSet.sortWith(TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR)
            } else {
                reportSet.sortWith(TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR)
            }
    }

    // A combo box entry pairing a grouping with its display label. toString supplies the shown
    // text and requires a non-null label.
    private class GroupingItem(grouping: ReportGrouping, name: String?) {
        var grouping: ReportGrouping
        var label: String?

        init {
            this.grouping = grouping
            this.label = name
        }

        override fun toString(): String = label!!
    }

    private fun newGroupItem(grouping: ReportGrouping): GroupingItem = GroupingItem(grouping, res.getString(grouping))

    // Offers ten groupings, NONE and five time periods first. SECURITY and FEE_CATEGORY are
    // handled by sorting and subtotalling but not offered here, so a stored value of either finds
    // no item in setParameters.
    private fun buildSubtotalChooser() {
        _subtotalByChoice = JComboBox()
        _subtotalByChoice!!.let {
            listOf(
                ReportGrouping.NONE,
                ReportGrouping.DAY,
                ReportGrouping.WEEK,
                ReportGrouping.MONTH,
                ReportGrouping.QUARTER,
                ReportGrouping.YEAR,
                ReportGrouping.ACCOUNT,
                ReportGrouping.CATEGORY,
                ReportGrouping.DESCRIPTION,
                ReportGrouping.CHECK_NUMBER,
            ).forEach { grouping -> it.addItem(newGroupItem(grouping)) }
        }
    }

    // Without an account criterion there is no single account to start from, so the running
    // balance starts at 0. Otherwise it is the selected account's balance, plus its sub-accounts
    // when included, converted to the report currency.
    private fun getInitialBalance(
        startDate: Int,
        includeTxnsInSubAccounts: Boolean,
        reportCurr: CurrencyType,
    ): Long {
        if (!_searchConfig!!.hasAccountCriterion()) {
            return 0
        }
        return openingBalance(book, _searchConfig!!.account!!, includeTxnsInSubAccounts, startDate, reportCurr)
    }

    // Builds an outer INTERSECTION search holding an inner search that combines the user's
    // criteria with the panel's grouping, AND or OR. A filter that must always apply, the
    // split-side filter, goes on the outer search, so an OR grouping cannot bypass it. Each
    // criterion also writes its settings into config for storage.
    private fun buildSearchQuery(
        config: SyncRecord,
        includeSubAccounts: Boolean,
    ): AggregateTxnSearch {
        val outerSearch = AggregateTxnSearch()
        val search = AggregateTxnSearch()
        outerSearch.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION)
        outerSearch.addCriteria(search)
        val combineGrouping = _searchConfig!!.groupingType
        search.setGrouping(combineGrouping)
        config.put("combine", combineGrouping.intValue())

        if (hasDateLimit) {
            val minimumDate = _searchConfig!!.minimumDate
            val maximumDate = _searchConfig!!.maximumDate
            search.addCriteria(TxnDateSearch(minimumDate, maximumDate, _searchConfig!!.taxDateOnly))
        }
        // Stored even without a date limit. The helper itself checks whether a date criterion
        // exists.
        storeDateRangeToParameters(_searchConfig!!, config)

        val selectedAcct = _searchConfig!!.account
        if (_searchConfig!!.hasAccountCriterion()) {
            search.addCriteria(
                object : TxnSearch {
                    override fun matchesAll(): Boolean = false

                    // matches the selected account, or one of its sub-accounts when requested
                    override fun matches(txn: Txn): Boolean {
                        // Climbs from the transaction's other-side account towards the root.
                        // Example: "Bank" is selected and a transaction is in "Bank:Savings". With
                        // sub-accounts it matches at the parent step; without them it fails after
                        // the first comparison.
                        var acct: Account? = txn.otherSideAccount
                        while (acct != null) {
                            if (acct == selectedAcct) return true
                            if (!includeSubAccounts) return false
                            acct = acct.parentAccount
                        }
                        return false
                    }
                },
            )
            // Saved as the UUID. setParameters also accepts legacy numbers.
            config.put("accounts", selectedAcct!!.uuid)
        } else {
            outerSearch.addCriteria(
                object : TxnSearch {
                    override fun matchesAll(): Boolean = false

                    // without an account criterion each transaction is listed once, from its split side
                    override fun matches(txn: Txn): Boolean = txn is SplitTxn
                },
            )
        }

        if (_searchConfig!!.hasCategoriesCriterion()) {
            val categories = _searchConfig!!.categories!!
            val categoryFilter = categories.acctSearch
            search.addCriteria(
                object : TxnSearch {
                    override fun matchesAll(): Boolean = false

                    // Tests the transaction's own account, the category side, against the chosen
                    // categories.
                    override fun matches(txn: Txn): Boolean = categoryFilter.matches(txn.account)
                },
            )
        }

        val checkBothSides = false // required by TxnAmountSearch
        if (_searchConfig!!.hasAmountCriterion()) {
            val min = _searchConfig!!.minimumAmount
            val max = _searchConfig!!.maximumAmount
            search.addCriteria(TxnAmountSearch(min, max, checkBothSides))
            // Written as "min|max" with the smaller value first. See getAmountValues.
            config.put("amount", getAmountValues(min, max))
        }
        // The panel adds its own description criterion and settings, if it has one.
        _searchConfig!!.addDescriptionCriterion(search, config)

        if (_searchConfig!!.hasCheckNumCriterion()) {
            val checkNum = _searchConfig!!.checkNum!!
            // Case-insensitive comparison. The transaction's number is trimmed but the entered
            // number is not, so " A12 " on a transaction matches "a12".
            val checkNum1 = checkNum.uppercase(Locale.getDefault())
            search.addCriteria(
                object : TxnSearch {
                    override fun matchesAll(): Boolean = false

                    override fun matches(txn: Txn): Boolean =
                        txn.parentTxn.checkNumber?.trim()?.uppercase(Locale.getDefault()) == checkNum1
                },
            )
            config.put("cknum", _searchConfig!!.checkNum)
        }

        if (_searchConfig!!.hasMemoCriterion()) {
            val memo = _searchConfig!!.memo!!
            search.addCriteria(TxnDescriptionSearch(memo, TxnDescriptionSearch.SearchTarget.memo, false))
            config.put("memo", _searchConfig!!.memo)
        }

        // Actions are stored by their string IDs, which setParameters maps back with
        // txnTypeForStringID.
        if (_searchConfig!!.hasActionsCriterion()) {
            val actionTypes = _searchConfig!!.actions
            search.addCriteria(InvestActionTxnSearch(actionTypes))
            config.put("actions", actionTypes.map { it.idString })
        }

        if (_searchConfig!!.hasClearedCriterion()) {
            val clearedCleared = _searchConfig!!.clearedCleared
            val clearedReconciling =
                _searchConfig!!.clearedReconciling
            val clearedUncleared = _searchConfig!!.clearedUncleared
            search.addCriteria(
                TxnClearedSearch(clearedCleared, clearedReconciling, clearedUncleared, true),
            )
            // Stored as letters. See getClearedValue and setClearedValues.
            config.put(
                "cleared",
                getClearedValue(clearedCleared, clearedReconciling, clearedUncleared),
            )
        }
        // Tags are stored in the "tags2" list form. The legacy "tags" key is always removed, so it
        // cannot override "tags2" on the next load.
        if (_searchConfig!!.hasTagsCriterion()) {
            val tags = _searchConfig!!.tags
            search.addCriteria(TxnTagsSearch(tags, _searchConfig!!.tagLogic))
            config.put("tags2", _searchConfig!!.tags)
            config.put(
                "taglogic",
                _searchConfig!!.tagLogic.configKey,
            )
        } else {
            config.remove("tags2")
        }
        config.remove("tags")
        return outerSearch
    }

    // Does nothing for a null or empty tag list. The logic string is parsed by
    // TagLogic.fromString.
    private fun setTagsValue(
        settings: List<String>?,
        logicString: String?,
    ) {
        if (settings?.isNotEmpty() == true) {
            val logic = TagLogic.fromString(logicString)
            _searchConfig!!.setTags(settings, logic)
        }
    }

    // Reads the letters c, r and u in any case and order. Example: "cr" selects cleared and
    // reconciling but not uncleared. "n", written when nothing was selected, sets all three to
    // false. Blank input leaves the panel unchanged.
    private fun setClearedValues(settings: String) {
        if (StringUtils.isBlank(settings)) {
            return
        }
        val flags = settings.lowercase(Locale.getDefault())
        val cleared = flags.contains("c")
        val reconciling = flags.contains("r")
        val uncleared = flags.contains("u")
        _searchConfig!!.setClearedFlags(cleared, reconciling, uncleared)
    }

    // Parses "min|max", or a single number used for both ends, and reorders them if reversed.
    // Example: "50|10" becomes 10 to 50, and "25" becomes 25 to 25. Unparsable text is ignored.
    private fun setAmountValues(settings: String) {
        if (StringUtils.isBlank(settings)) {
            return
        }
        try {
            val min = StringUtils.fieldIndex(settings, '|', 0).toDouble()
            val max = if (StringUtils.countFields(settings, '|') > 1) StringUtils.fieldIndex(settings, '|', 1).toDouble() else min
            _searchConfig!!.setAmounts(kotlin.math.min(min, max), kotlin.math.max(min, max))
        } catch (_: NumberFormatException) {
        }
    }

    // Same format as amounts but with integer dates. Reversed bounds are swapped, and bad numbers
    // leave the dates unchanged.
    private fun setDateValues(settings: String) {
        if (StringUtils.isBlank(settings)) {
            return
        }
        try {
            val min = StringUtils.fieldIndex(settings, '|', 0).toInt()
            val max = if (StringUtils.countFields(settings, '|') > 1) StringUtils.fieldIndex(settings, '|', 1).toInt() else min
            _searchConfig!!.setCustomDates(kotlin.math.min(min, max), kotlin.math.max(min, max))
        } catch (_: NumberFormatException) {
        }
    }

    private fun setDatesToThisYear() {
        _searchConfig!!.setDatesToThisYear()
    }

    // Adds the "starting balance" row, unless export totals are suppressed. In export the account
    // cell names the selected account, or the none code when no account criterion exists, and the
    // account detail columns are filled only when there is an account.
    private fun addStartingBalanceRow(
        rpt: Report2,
        startDate: String?,
        totalCurrency: CurrencyType,
        balance: Long,
    ) {
        if (shouldSkipTotalsWhenDataExport()) {
            return
        }
        rpt.addRow().apply {
            getCell("date")?.text(startDate)
            getCell("description")?.text(strings.rec_start_bal)
            getCell("rpt_curr_running_total")
                ?.text(formatValue(totalCurrency, balance, false))
                ?.colorForAmount(balance)
                ?.description(getReportCurrencyTip())
            getCell("rpt_currency")?.text(getCurrencyIDStr(totalCurrency))
            if (isDataExportMode()) {
                var balanceAcct: Account? = null
                if (_searchConfig!!.hasAccountCriterion()) {
                    balanceAcct = _searchConfig!!.account
                }
                getCell("account")?.text(
                    balanceAcct?.let { GraphReportUtil.getAccountName(it, true) } ?: strings.data_export_code_none,
                )
                addReportRowTail(
                    this,
                    RecordKey.SB,
                    balanceAcct,
                    if (balanceAcct == null) null else subtotalNWFilter,
                )
            } else {
                addReportRowTail(this, RecordKey.SB, null, null)
            }
        }
    }

    // The amount cell shows the net change when there is a running balance and the plain sum
    // otherwise. Example: a start of 500 and a final total of 650 give 150 in the amount cell and
    // 650 in the running-total cell. In export the figure goes to rpt_curr_amount, because the
    // amount column then holds category-currency values.
    private fun addTotalRow(
        rpt: Report2,
        total: Long,
        hasRunningBalance: Boolean,
        startBalance: Long,
        reportCurr: CurrencyType?,
    ) {
        val sum = total - startBalance
        if (!shouldSkipTotalsWhenDataExport()) {
            rpt.addRow().apply {
                getCell("account")?.text(strings.total)
                val amountCol = if (isDataExportMode()) ColumnType.rpt_curr_amount else ColumnType.amount
                if (hasRunningBalance) {
                    getCell(amountCol.name)
                        ?.text(reportCurr?.let { formatValue(it, sum, true) })
                        ?.colorForAmount(sum)
                        ?.description(getReportCurrencyTip())
                    getCell("rpt_curr_running_total")
                        ?.text(reportCurr?.let { formatValue(it, total, true) })
                        ?.colorForAmount(total)
                        ?.description(getReportCurrencyTip())
                } else {
                    getCell(amountCol.name)
                        ?.text(reportCurr?.let {
                            formatValue(
                                it,
                                total,
                                true,
                            )
                        })?.colorForAmount(total)?.description(getReportCurrencyTip())
                }
                getCell("rpt_currency")?.text(reportCurr?.let { getCurrencyIDStr(it) })
                addReportRowTail(this, RecordKey.GT, null, null)

                // Bold grand-total styling is set after the cells. clearStylesForExport later
                // strips it in export mode.
                defaultTotal = CellStyle.Total.GRAND
                defaultStyle = CellStyle.Style.BOLD
                addSepRow(rpt)
            }
        }
    }

    /**
     * Get the description column, for use by the subtotal engines.
     */
    override fun getDescriptionColumn(): ReportColumn? = this.descColumn

    /**
     * Get the amount column, for use in recording total amounts by subtotal
     * group.
     *
     * @return the amount column
     */
    override fun getAmountColumn(): ReportColumn? =
        if (isDataExportMode()) {
            this.amtRptColumn
        } else {
            this.amtColumn
        }

    /**
     * Add the given transaction to the report.
     *
     * @param rpt               the report to add it to
     * @param txn               the transaction
     * @param twoLines          whether to show two lines
     * @param fullPath          whether to show the full account path
     * @param hasRunningBalance whether to show the running balance
     * @return the new total
     */
    private fun addTransaction(
        rpt: Report2,
        txn: Txn,
        dateFormat: CustomDateFormat,
        total: Long,
        reportCurr: CurrencyType,
        twoLines: Boolean,
        fullPath: Boolean,
        hasRunningBalance: Boolean,
        generalNWFilter: AcctFilter,
    ): Long {
        val account = txn.otherSideAccount
        val otherAccount = txn.account
        var parentCatDisplay: String? = GraphReportUtil.getAccountName(otherAccount, fullPath)
        var parentTagDisplay: String? =
            if (isDataExportMode()) {
                // Export joins the tags with "|". The screen uses the shared tag text.
                getTagText(txn, "|")
            } else {
                GraphReportUtil.getTagText(txn)
            }
        val currency = otherAccount.currencyType
        var value = 0L

        // The opposite side of this line, that is the parent when txn is a split.
        val flippedTxn = txn.getOtherTxn(0)

        // Negated so the amount reads from the account side shown in the Account column.
        value = txn.value * -1

        val description = GraphReportUtil.getTxnDescription(txn)
        // The parent's check number is preferred. If it is blank, this line's own number is shown
        // in brackets. Example: a blank parent number and a split number "101" show "[101]".
        var checkNum = flippedTxn!!.checkNumber
        if (StringUtils.isBlank(checkNum)) {
            val otherCheckNum = txn.checkNumber
            checkNum = if (StringUtils.isBlank(otherCheckNum)) "" else "[$otherCheckNum]"
        }
        val checkNumDisplay = checkNum
        val memoDisplay = GraphReportUtil.getTxnMemo(txn)
        // The side that holds security shares, if either account is a security account. Its share
        // info goes into the notes.
        val securitySide: Txn? =
            if (account!!.accountType == Account.AccountType.SECURITY) {
                flippedTxn
            } else if (otherAccount.accountType == Account.AccountType.SECURITY) {
                txn
            } else {
                null
            }
        // The category currency code is shown in the notes only when it differs from the report
        // currency.
        val currencyCode =
            if (reportCurr != currency) {
                getCurrencyIDStr(currency)
            } else {
                null
            }
        var s: String? = null
        securitySide?.let {
            val txn2 = if (securitySide.value != 0L) it else null
            if (txn2 != null) {
                val currencyIDStr = getCurrencyIDStr(txn2.account.currencyType)
                // Leaves out the security's ticker when it equals the currency code already in the
                // notes.
                val ticker = if (currencyIDStr != currencyCode) currencyIDStr else null
                val info = InvestUtil.getSecurityBalanceInfo(txn2.account, txn2.value, txn.dateInt, reportCurr, dec)
                s = listOfNotNull(ticker, info).joinToString(" ")
            }
        }
        val sharesInfo = s
        // Joins currency code and share info. It is null when both are absent, so the second row's
        // category cell stays empty.
        val notes =
            listOfNotNull(currencyCode, sharesInfo)
                .joinToString(" ")
                .ifEmpty { null }

        val statusLabel =
            when (flippedTxn.clearedStatus) {
                AbstractTxn.ClearedStatus.CLEARED -> "\u2713"
                AbstractTxn.ClearedStatus.RECONCILING -> "\u25C6"
                else -> "\u25A1"
            }
        // Export writes the status character without padding. The screen shows a symbol per
        // status, with a tooltip added below.
        val clearedStatusDisplay: String =
            if (isDataExportMode()) {
                flippedTxn.clearedStatus.character.toString().trim()
            } else {
                statusLabel
            }
        // Collapse flags. Example: a parent with three splits and hidden splits. The row for split
        // 0 is the collapsed entry and carries the parent's whole value. The rows for splits 1 and
        // 2 are omitted with value 0. The SignMatching variants stay true only if the checks below
        // pass; otherwise every split is shown normally.
        val isParentCollapsed: Boolean = flippedTxn.otherTxnCount > 1 && !showSplits
        val isCollapsedSplit: Boolean = flippedTxn.getOtherTxn(0) === txn
        val isOmittedSplit: Boolean = isParentCollapsed && !isCollapsedSplit
        var isCollapsedSplitSignMatching: Boolean = isParentCollapsed
        var isOmittedSplitSignMatching: Boolean = isOmittedSplit
        // Collapsing needs the parent's account and every split to share this line's currency, and
        // every split to match the search. A single non-matching or foreign-currency split turns
        // collapsing off for all rows of that parent.
        if (isParentCollapsed) {
            if (flippedTxn.account.currencyType === currency) {
                // splits collapse only if all of them match the search and share this currency
                for (pos in flippedTxn.otherTxnCount - 1 downTo 0) {
                    val split: Txn = flippedTxn.getOtherTxn(pos)
                    if (search!!.matches(split)) {
                        if (split.account.currencyType !== currency) {
                            isCollapsedSplitSignMatching = false
                            isOmittedSplitSignMatching = false
                            break
                        }
                    } else {
                        isCollapsedSplitSignMatching = false
                        isOmittedSplitSignMatching = false
                        break
                    }
                }
            } else {
                isOmittedSplitSignMatching = false
                isCollapsedSplitSignMatching = false
            }
        }
        if (isCollapsedSplitSignMatching && isCollapsedSplit) {
            // We're displaying a collapsed entry of a split transaction
            val displayValue = (strings.split_label1 + flippedTxn.otherTxnCount + strings.split_label2).trim()
            parentCatDisplay = displayValue
            parentTagDisplay = displayValue
            // The collapsed row shows the parent's total value in place of this split's value.
            value = flippedTxn.value
        } else if (isOmittedSplitSignMatching) {
            value = 0
        }

        // Report-currency amount for the running total. A normal split uses lineAmountIn. The
        // parent side uses the negated amount of its first split. The collapsed row converts the
        // whole parent with amountIn. Omitted splits add 0, so the parent is counted only once.
        val rptValue =
            if (!isCollapsedSplitSignMatching) {
                if (txn is SplitTxn) {
                    lineAmountIn(reportCurr, txn, txn.dateInt, DateUtil.getStrippedDateInt())
                } else {
                    -lineAmountIn(reportCurr, flippedTxn as SplitTxn, txn.dateInt, DateUtil.getStrippedDateInt())
                }
            } else if (isCollapsedSplit) {
                // We're displaying a collapsed entry of a split transaction
                amountIn(reportCurr, flippedTxn, txn.getDateInt(), DateUtil.getStrippedDateInt())
            } else {
                // Omitted split entry
                0
            }

        val result = total + rptValue
        val isShares =
            otherAccount.accountType == Account.AccountType.SECURITY

        // Computed before the row, because it is shown on the second line in two-line mode.
        val rateStr = formatTxnRate(txn)
        var row = rpt.addRow().apply {
            // The account cell is coloured and described when the account is eligible for net
            // worth but excluded by the filter, or when it or a parent is inactive.
            getCell("account")?.text(GraphReportUtil.getAccountName(account, fullPath))?.reference(account)
                ?.let {
                    addStatusColorAndDescriptionToCells(
                        account.isAccountNetWorthEligible && !generalNWFilter.matches(account),
                        account.getAccountOrParentIsInactive(),
                        cell1 = it,
                    )
                }
            // On screen the tooltip lists the tax date, only when it differs from the date,
            // followed by the date entered. In export there is no tooltip.
            getCell("date")?.text(dateFormat.format(txn.dateInt))?.description(
                if (isDataExportMode()) {
                    null
                } else {
                    listOfNotNull(
                        if (txn.getTaxDateInt() != txn.getDateInt()) {
                            strings.table_column_taxdate.labelify + dateFormat.format(txn.getTaxDateInt())
                        } else {
                            null
                        },
                        strings.sortby_date_entered.labelify + dateFormat.format(DateUtil.convertLongDateToInt(txn.dateEntered)),
                    ).joinToString("; ")
                },
            )
            getCell("check")?.text(checkNumDisplay)
            val parentTxn = txn.getParentTxn()
            // Investment actions are shown only when the parent belongs to an investment account.
            val investParent: ParentTxn? =
                if (parentTxn.account.accountType == Account.AccountType.INVESTMENT) {
                    parentTxn
                } else {
                    null
                }
            getCell("action")?.text(investParent?.let { mdGUI.resources.getString(it.investTxnType, true) })
            // The split whose "invest.splittype" parameter labels the split_type cell. There is
            // none for non-investment parents or collapsed rows, whose splits differ.
            val split: SplitTxn? =
                if (investParent == null || (isCollapsedSplitSignMatching && isCollapsedSplit)) {
                    null
                } else {
                    if (txn is SplitTxn) {
                        txn
                    } else {
                        txn.getOtherTxn(0) as? SplitTxn
                    }
                }
            // Known split-type codes map to localized labels. Any other value, or no split, leaves
            // the cell empty.
            getCell("split_type")?.text(
                when (split?.getParameter("invest.splittype", "")) {
                    "exp" -> strings.account_type_expense
                    "fee" -> strings.table_column_fee
                    "inc" -> strings.account_type_income
                    "sec" -> strings.sec
                    "xfr" -> strings.sec_xfr_acct
                    else -> null
                },
            )
            // The memo is added as the description tooltip only on screen, when it is not shown
            // elsewhere (same-line column or two-line row) and is not blank.
            getCell("description")
                ?.text(if (isDataExportMode()) stripLineFeeds(description) else description)
                ?.description(
                    if (isDataExportMode() || sameLineMemo || twoLines || StringUtils.isBlank(memoDisplay)) {
                        null
                    } else {
                        strings.table_column_memo.labelify + memoDisplay
                    },
                )
            if (sameLineMemo) {
                getCell("memo")?.text(if (isDataExportMode()) stripLineFeeds(memoDisplay) else memoDisplay)
            }
            // A collapsed row stands for several categories, so its category cell gets no account
            // reference.
            getCell("category")?.text(parentCatDisplay)?.colorInactive(otherAccount.getAccountOrParentIsInactive())?.reference(
                if (isCollapsedSplitSignMatching && isCollapsedSplit) {
                    null
                } else {
                    otherAccount
                },
            )
            getCell("tags")?.text(parentTagDisplay)
            getCell("cleared")?.text(clearedStatusDisplay)?.description(
                if (isDataExportMode()) {
                    null
                } else {
                    when (flippedTxn.clearedStatus) {
                        AbstractTxn.ClearedStatus.CLEARED -> strings.cleared
                        AbstractTxn.ClearedStatus.RECONCILING -> strings.reconciling
                        else -> strings.uncleared
                    }
                },
            )
            // The amount is in the category side's currency. In export, share amounts are left out
            // here and written to amount_shares instead.
            getCell("amount")
                ?.text(if (isDataExportMode() && isShares) null else formatValue(currency, value, true))
                ?.colorForAmount(value)
                ?.description(
                    if (isDataExportMode()) {
                        null
                    } else if (isShares) strings.table_column_shares.labelify + getCurrencyIDStr(currency) else getCurrencyIDStr(currency),
                )
            getCell("tax_date")?.text(dateFormat.format(txn.taxDateInt))
            getCell("amount_currency")?.text(getCurrencyIDStr(currency))
            val accounts = listOf(otherAccount, account)
            // The security account, checking the category side first and then the Account column
            // side. Its ticker fills the ticker cell.
            val securityAcct = accounts.firstOrNull { it.accountType == Account.AccountType.SECURITY }
            getCell("ticker")?.text(securityAcct?.currencyType?.let { getCurrencyIDStr(it) })?.reference(securityAcct?.currencyType)
            val isAccountShares = account.accountType == Account.AccountType.SECURITY
            if (isShares) {
                getCell("amount_shares")?.text(formatValue(currency, value, false))
            }
            val secSplit: SplitTxn? =
                if (!isShares && !isAccountShares) {
                    null
                } else {
                    if (txn is SplitTxn) {
                        txn
                    } else {
                        txn.getOtherTxn(0) as? SplitTxn
                    }
                }
            // Price is the inverse of the split rate, or 0 when the rate is 0, shown through the
            // user's rate convention between the security and the parent account's currency.
            // Example: rate 0.04 gives price 25. It is skipped when either the value or the parent
            // amount is zero.
            if (secSplit != null && secSplit.value != 0L && secSplit.parentAmount != 0L) {
                val secCurr = secSplit.account.getCurrencyType()
                val rate = secSplit.rate
                val price = if (rate == 0.0) rate else 1 / rate
                getCell("price")?.text(
                    secCurr.formatRate(
                        CurrencyUtil.getUserRate(
                            secCurr,
                            secSplit.parentTxn.account
                                .getCurrencyType(),
                            price,
                        ),
                        dec,
                        priceDecimalPlaces,
                        false,
                    ),
                )?.reference(secCurr)
            }
            getCell("rate")?.text(formatTxnRate(txn))
            if (isDataExportMode()) {
                // A collapsed row reports the parent total in the category currency. Otherwise the
                // other side's own value is used. It lands in account_shares or account_amount,
                // depending on whether the Account column account is a security.
                val accountValue = if (isCollapsedSplitSignMatching && isCollapsedSplit) CurrencyAmount(currency, value) else txn.otherValue
                getCell(if (isAccountShares) ColumnType.account_shares.name else ColumnType.account_amount.name)
                    ?.text(formatValue(accountValue.getCurrency(), accountValue.getAmount(), false))
                val todayShares =
                    if (isAccountShares) {
                        accountValue
                    } else if (isShares) {
                        CurrencyAmount(currency, value)
                    } else {
                        null
                    }
                // Shares are re-expressed as of today through the currency's split adjustment,
                // from the transaction date to today.
                todayShares?.let {
                    getCell("shares_today")?.text(
                        formatValue(
                            it.currency,
                            it.currency.adjustValueForSplitsInt(
                                txn.dateInt,
                                it.amount,
                                DateUtil.getStrippedDateInt(),
                            ),
                            false,
                        ),
                    )
                }
                getCell("account_currency")?.text(getCurrencyIDStr(accountValue.getCurrency()))
                getCell("rpt_curr_amount")?.text(formatValue(reportCurr, rptValue, false))
                getCell("rpt_currency")?.text(getCurrencyIDStr(reportCurr))
            }
            // Extra export columns. Attachments are counted on the parent plus the row's split, or
            // plus all splits for a collapsed row. Online IDs are parent parameters named
            // ol_fitid_*, sorted by key, with blanks dropped, joined by "|". uuid is
            // "parent:split", or the parent alone for a collapsed row.
            if (isDataExportMode() && showAllColumns) {
                val ptxn = txn.getParentTxn()
                val rowSplit: SplitTxn? = if (isCollapsedSplitSignMatching && isCollapsedSplit) null else (if (txn is SplitTxn) txn else txn.getOtherTxn(0) as? SplitTxn)
                val splits: List<SplitTxn> =
                    if (isCollapsedSplitSignMatching && isCollapsedSplit) {
                        (0..<ptxn.splitCount).mapNotNull { i -> ptxn.getSplit(i) }
                    } else {
                        listOfNotNull(rowSplit)
                    }
                val attachmentCount = ptxn.attachmentKeys.size + splits.sumOf { it.attachmentKeys.size }
                getCell("date_entered")?.text(dateFormat.format(DateUtil.convertLongDateToInt(ptxn.dateEntered)))
                getCell("transfer_type")?.text(otherAccount.accountType.toString())
                getCell("attachments")?.text(if (attachmentCount > 0) attachmentCount.toString() else null)
                getCell("ol_fitid")?.text(
                    ptxn.parameterKeys.filter { key -> key.startsWith("ol_fitid_") }.sorted().mapNotNull { key ->
                        ptxn.getParameter(key, null)?.ifBlank { null }
                    }.joinToString("|").ifEmpty { null },
                )
                getCell("ol_fi_id")?.text(ptxn.fiid)
                getCell("uuid")?.text(rowSplit?.let { ptxn.uuid + ":" + it.uuid } ?: ptxn.uuid)
            }
            // Only when the running-balance column exists. The value is the total after this row.
            if (hasRunningBalance) {
                getCell("rpt_curr_running_total")
                    ?.text(formatValue(reportCurr, result, false))
                    ?.colorForAmount(result)
                    ?.description(getReportCurrencyTip())
            }

            // The account detail columns describe the Account column account.
            addReportRowTail(this, RecordKey.TR, account, generalNWFilter)
        }
        // The subtotal engines read this reference (transaction, category-currency value, report
        // amount). generate later replaces it with the bare Txn.
        val row1 = TxnReportRow(txn, value, currency, true)
        row1.rptAmount = rptValue
        row.defaultReference = row1

        // An omitted split's row is built and then removed. Its rptValue of 0 still passes
        // through, so the running total is unchanged.
        val showTheRow: Boolean = !isCollapsedSplitSignMatching || isCollapsedSplit
        if (!showTheRow) {
            rpt.removeRow(row)
        }

        // The second row carries tax date, memo, notes and exchange rate, with a zero-value
        // reference naming the report currency.
        if (twoLines && showTheRow) {
            row = rpt.addRow().apply {
                getCell("date")?.text(dateFormat.format(txn.taxDateInt))
                getCell("description")?.text(if (isDataExportMode()) stripLineFeeds(memoDisplay) else memoDisplay)
                getCell("category")?.text(notes)
                getCell("amount")?.text(rateStr)
                if (hasRunningBalance) {
                    getCell("rpt_curr_running_total")
                }
            }
            row.defaultReference = TxnReportRow(txn, 0L, reportCurr, false)
        }
        return result
    }

    // subtotalGroupBy is recorded before the early returns, because addSubtotalRecordKey depends
    // on it. Any grouping with a time interval uses the date engine. NONE adds no subtotals, and
    // an unknown grouping is logged and skipped.
    private fun subtotalTransactions(
        rpt: Report2,
        groupBy: ReportGrouping,
        currency: CurrencyType,
        dec: Char,
        useTaxDate: Boolean,
        dateFormat: CustomDateFormat,
        resources: Resources,
        fullPath: Boolean,
    ) {
        subtotalGroupBy = groupBy
        if (rpt.rowCount == 0) {
            return
        }
        val engine: AbstractSubtotalEngine
        val timeInterval: TimeInterval? = groupBy.timeInterval
        if (timeInterval != null) {
            val locale = mdGUI.preferences.getLocale()
            engine =
                DateSubtotalEngine(
                    this,
                    rpt,
                    currency,
                    dec,
                    resources,
                    timeInterval,
                    useTaxDate,
                    dateFormat,
                    locale,
                )
        } else {
            engine =
                when (groupBy) {
                    ReportGrouping.ACCOUNT ->
                        AccountSubtotalEngine(this, rpt, currency, dec, resources, fullPath, false)

                    ReportGrouping.CATEGORY ->
                        AccountSubtotalEngine(this, rpt, currency, dec, resources, fullPath, true)

                    ReportGrouping.DESCRIPTION ->
                        PayeeSubtotalEngine(this, rpt, currency, dec, resources)

                    ReportGrouping.CHECK_NUMBER ->
                        CheckNumSubtotalEngine(this, rpt, currency, dec, resources)

                    ReportGrouping.SECURITY ->
                        SecuritySubtotalEngine(this, rpt, currency, dec, resources)

                    ReportGrouping.FEE_CATEGORY ->
                        InvestCategorySubtotalEngine(
                            this,
                            rpt,
                            currency,
                            dec,
                            resources,
                            fullPath,
                            true,
                        )

                    ReportGrouping.NONE -> return
                    else -> {
                        AppDebug.ALL.log("Unrecognized grouping type: $groupBy")
                        return
                    }
                }
        }
        engine.subtotal()
    }

    // Category grouping names the transaction's own account. Otherwise it names the other-side
    // account, or the "transfers" label when there is none. The suffix is always appended.
    override fun getAccountSubtotalDescription(
        previousTxn: Txn,
        showFullPath: Boolean,
        shouldBeCategory: Boolean,
        resources: Resources,
        subtotalSuffix: String,
    ): String =
        if (shouldBeCategory) {
            val category = previousTxn.account
            (if (showFullPath) category.fullAccountName else category.accountName) + subtotalSuffix
        } else {
            previousTxn.otherSideAccount?.let {
                (if (showFullPath) it.fullAccountName else it.accountName) + subtotalSuffix
            } ?: (resources.strings().report_cat_transfers + subtotalSuffix)
        }

    override fun getDateSubtotalDescription(
        dateRange: GraphInterval,
        locale: Locale?,
        useDateRangeTitle: Boolean,
        subtotalSuffix: String,
    ): String =
        if (useDateRangeTitle) {
            dateRange.toTitleString(locale) + subtotalSuffix
        } else {
            dateRange.toString() + subtotalSuffix
        }

    override fun getPayeeSubtotalDescription(
        previousTxn: Txn,
        resources: Resources,
        subtotalSuffix: String,
    ): String {
        // Uses the raw description if it is not blank, otherwise the shared display description.
        // If both are blank, the blank-payee label is used.
        var payee = previousTxn.description.nullIfBlank ?: GraphReportUtil.getTxnDescription(previousTxn)
        if (StringUtils.isBlank(payee)) {
            payee = resources.strings().report_blank_payee + subtotalSuffix
        } else {
            payee += subtotalSuffix
        }
        return payee
    }

    override fun getCheckNumSubtotalDescription(
        previousTxn: Txn,
        resources: Resources,
        subtotalSuffix: String,
    ): String {
        // Check-number groups are named after the parent's check number, or the blank label when
        // it is missing.
        val checkNum = previousTxn.parentTxn.checkNumber
        return if (StringUtils.isBlank(checkNum)) {
            resources.strings().report_blank_checknum + subtotalSuffix
        } else {
            checkNum + subtotalSuffix
        }
    }

    // Scans from the top for the first row carrying a TxnReportRow with a transaction and returns
    // its date or tax date. Returns 0 when no row has one.
    override fun getStartDate(
        rpt: Report2,
        useTaxDate: Boolean,
    ): Int {
        for (row in 0..<rpt.rowCount) {
            val row1 = rpt.getRow(row)!!
            val rowItem = row1.defaultReference as TxnReportRow?
            rowItem?.txn?.let {
                return if (useTaxDate) it.taxDateInt else it.dateInt
            }
        }
        return 0
    }

    // Mirror of getStartDate, scanning from the bottom for the last transaction row.
    override fun getEndDate(
        rpt: Report2,
        useTaxDate: Boolean,
    ): Int {
        for (i in rpt.rowCount - 1 downTo 0) {
            val row = rpt.getRow(i)!!
            val rowItem = row.defaultReference as TxnReportRow?
            rowItem?.txn?.let {
                return if (useTaxDate) it.taxDateInt else it.dateInt
            }
        }
        return 0
    }

    // This report has no fee or shares subtotal column, so the engines get null.
    override fun getFeeColumn(): ReportColumn? = null

    override fun getSharesColumn(): ReportColumn? = null

    // Writes the key code into the record_key cell, with a tooltip such as "key: description
    // 'TR'". In debug mode on screen the same text is also appended to the row's description.
    private fun addRecordKey(
        row: ReportRow,
        key: RecordKey,
    ): ReportCell? {
        val descStr = (strings.xprt_key.labelify + key.description(strings)).labelify + "'" + key.name + "'"
        if (!isDataExportMode() && AppDebug.DEBUG.isEnabled()) {
            row.description = listOfNotNull(row.description?.ifBlank { null }, descStr).joinToString("; ")
        }
        return row.getCell("record_key")?.text(key.name)?.description(descStr)
    }

    // Fills the account detail columns for export. Without both an account and a filter, they get
    // the optional labels or empty text. With both, the parent is shown only for depth above 1,
    // and "no" marks an account that is eligible for net worth but excluded by the filter. The
    // record key is always written last.
    private fun addReportRowTail(
        row: ReportRow,
        recordKey: RecordKey,
        acct: Account?,
        generalNWFilter: AcctFilter?,
        fullAcctPathLabel: String? = null,
        baseAcctLabel: String? = null,
        acctTypeLabel: String? = null,
    ) {
        if (acct != null && generalNWFilter != null) {
            val base = acct.getParentAtDepth(1)
            val depth = acct.depth
            val pad = if (depth > 1) acct.parentAccount else null
            row.getCell("full_account_path")?.text(fullAcctPathLabel ?: acct.fullAccountName)
            row.getCell("base_account")?.text(baseAcctLabel ?: base?.accountName)?.reference(base)
            row.getCell("parent_account")?.text(pad?.accountName)?.reference(pad)
            row.getCell("depth")?.text(depth.toString())
            row.getCell("account_type")?.text(acctTypeLabel ?: acct.accountType.toString())
            row.getCell("status")?.text(if (acct.getAccountOrParentIsInactive()) strings.account_is_inactive else "")
            row.getCell("incl_networth")?.text(if (acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct)) strings.no else "")
        } else {
            row.getCell("full_account_path")?.text(fullAcctPathLabel)
            row.getCell("base_account")?.text(baseAcctLabel)
            row.getCell("parent_account")?.text("")
            row.getCell("depth")?.text("")
            row.getCell("account_type")?.text(acctTypeLabel)
            row.getCell("status")?.text("")
            row.getCell("incl_networth")?.text("")
        }
        addRecordKey(row, recordKey)
    }

    // Separator rows appear only on screen. Export gets null and no row.
    private fun addSepRow(rpt: Report2): ReportRow? = if (!isDataExportMode()) rpt.addSeparatorRow() else null

    // Builds 22 items when no combo is passed: "automatic" (null) followed by 0 to 20. It always
    // resets to index 0, then selects the item whose value equals initialSelection. Example: 4
    // selects index 5. A null or unmatched selection stays on "automatic".
    private fun getDecimalsPlacesChoice(
        initialSelection: Int?,
        comboChoice: JComboBox<IntDisplayChoice>? = null,
    ): JComboBox<IntDisplayChoice> {
        val decimalChoice = comboChoice ?: JComboBox()
        if (comboChoice == null) {
            val choices = listOf(null) + (0..20).toList()
            choices.forEach {
                decimalChoice.addItem(IntDisplayChoice(it, it?.toString() ?: strings.automatic))
            }
        }
        decimalChoice.selectedIndex = 0
        if (initialSelection != null) {
            (0..<decimalChoice.itemCount).forEach { i ->
                val integer = decimalChoice.getItemAt(i).value
                if (integer != null && integer == initialSelection) {
                    decimalChoice.selectedIndex = i
                    return decimalChoice
                }
            }
        }
        return decimalChoice
    }

    // Returns a rate only when both sides use different ordinary currencies and both amounts are
    // nonzero. Otherwise it returns null. The raw ratio of absolute amounts is passed to
    // getUserRate. Example: this side 10000 and other side 8000 give 1.25 before the user's rate
    // convention is applied.
    private fun formatTxnRate(txn: Txn): String? {
        val split = if (txn is SplitTxn) txn else txn.getOtherTxn(0) as? SplitTxn
        return split?.let {
            val thisSide = it.txnValue
            val otherSide = it.otherValue
            if (thisSide.currency != otherSide.currency &&
                thisSide.amount != 0L &&
                otherSide.amount != 0L
            ) {
                if (thisSide.currency.currencyType == CurrencyType.Type.CURRENCY &&
                    otherSide.currency.currencyType == CurrencyType.Type.CURRENCY
                ) {
                    otherSide.currency.formatRate(
                        CurrencyUtil.getUserRate(
                            otherSide.currency,
                            thisSide.currency,
                            kotlin.math.abs(thisSide.amount) / kotlin.math.abs(otherSide.amount.toDouble()),
                        ),
                        dec,
                        priceDecimalPlaces,
                        false,
                    )
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    // In export, clears every row and cell style, colour and total marker, so the data carries no
    // formatting.
    private fun clearStylesForExport(rpt: Report2) {
        if (!isDataExportMode()) {
            return
        }
        (0..<rpt.rowCount).forEach { i ->
            val row = rpt.getRow(i)
            row?.let {
                it.defaultStyle = null
                it.defaultTotal = null
                rpt.allColumns.forEach { col ->
                    it.cell(col)?.let { cell ->
                        cell.color = null
                        cell.style = null
                        cell.total = null
                    }
                }
            }
        }
    }

    // For securities, the ticker is used when it is not blank. Otherwise the ID string is used, or
    // "?" when that is blank too.
    private fun getCurrencyIDStr(type: CurrencyType): String {
        if (type.currencyType == CurrencyType.Type.SECURITY) {
            type.tickerSymbol?.let {
                if (!it.isBlank()) {
                    return it
                }
            }
        }
        val idString = type.idString
        return if (!idString.isBlank()) idString else "?"
    }

    // Screen only. Combines cell1's existing description with net-worth, inactive and hidden notes
    // and applies the result to every given cell. Net-worth exclusion colours the cells as
    // negative instead of as inactive.
    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean,
        isInactive: Boolean,
        isHidden: Boolean = false,
        cell1: ReportCell?,
        cell2: ReportCell? = null,
        cell3: ReportCell? = null,
    ) {
        if (isDataExportMode()) {
            return
        }
        if (cell1 == null && cell2 == null && cell3 == null) {
            return
        }
        val desc =
            listOfNotNull(
                cell1?.description,
                if (usuallyExcludeNW) strings.net_worth.labelify + strings.no else null,
                if (isInactive) strings.account_is_inactive else null,
                if (isHidden) strings.hide else null,
            ).let { if (it.isEmpty()) null else it.joinToString("; ") }
        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }
        desc?.let {
            cell1?.description(it)
            cell2?.description(it)
            cell3?.description(it)
        }
    }

    // Tooltip naming the report currency on screen. In export there is none.
    private fun getReportCurrencyTip(): String? =
        if (isDataExportMode()) {
            null
        } else {
            reportCurrency?.let { getCurrencyIDStr(it) }
        }

    // Export writes plain numbers. On screen, fancy formatting is used for totals and semi-fancy
    // for other cells.
    private fun formatValue(
        type: CurrencyType,
        value: Long,
        fancy: Boolean = false,
    ): String =
        if (isDataExportMode()) {
            type.format(value, dec)
        } else if (fancy) {
            type.formatFancy(value, dec)
        } else {
            type.formatSemiFancy(value, dec)
        }

    // Totals are dropped only from exports, and only when WRITE_DATA_EXPORT_TOTALS is off.
    override fun shouldSkipTotalsWhenDataExport(): Boolean = isDataExportMode() && !WRITE_DATA_EXPORT_TOTALS

    // Called by the engines for each subtotal row. Group cells are filled only in export, where
    // lastTxn is set: account, category or check number, or the period end date for other
    // groupings. An empty group cell then gets the none code. The filled column is described with
    // the grouping name, and the group account becomes the row's reference and fills the detail
    // columns.
    override fun addSubtotalRecordKey(
        subtotalRow: ReportRow,
        lastRowOfGroup: TxnReportRow?,
        periodEndDate: Int,
    ) {
        subtotalRow.getCell("amount")?.description(getReportCurrencyTip())
        subtotalRow.getCell("rpt_currency")?.text(reportCurrency?.let { getCurrencyIDStr(it) })
        val lastTxn = if (isDataExportMode()) lastRowOfGroup?.txn else null
        var groupAcct: Account? = null
        var filledColumn: ColumnType? = null
        when (subtotalGroupBy) {
            ReportGrouping.ACCOUNT -> {
                val account = lastTxn?.otherSideAccount
                subtotalRow.getCell("account")?.let { cell ->
                    account?.let {
                        filledColumn = ColumnType.account
                        cell.text(GraphReportUtil.getAccountName(it, true))
                    }
                }
                groupAcct = account
            }

            ReportGrouping.CATEGORY -> {
                val account = lastTxn?.account
                subtotalRow.getCell("category")?.let { cell ->
                    account?.let {
                        filledColumn = ColumnType.category
                        cell.text(GraphReportUtil.getAccountName(it, true))
                    }
                }
                groupAcct = account
            }

            ReportGrouping.CHECK_NUMBER -> {
                subtotalRow.getCell("check")?.let { cell ->
                    lastTxn?.let {
                        filledColumn = ColumnType.check
                        cell.text(it.parentTxn.checkNumber)
                    }
                }
            }

            else -> {
                subtotalRow.getCell("date")?.let { cell ->
                    if (lastTxn != null && periodEndDate > 0) {
                        filledColumn = ColumnType.date
                        // The period end is capped at the search's maximum date. Example: a
                        // quarter ending on the 31st with a search ending on the 15th shows the
                        // 15th.
                        val min =
                            if (hasDateLimit) {
                                kotlin.math.min(
                                    periodEndDate,
                                    _searchConfig!!.maximumDate,
                                )
                            } else {
                                periodEndDate
                            }
                        cell.text(_dateFormat.format(min))
                    }
                }
            }
        }
        var groupColumn: ColumnType? =
            when (subtotalGroupBy) {
                ReportGrouping.ACCOUNT -> ColumnType.account
                ReportGrouping.CATEGORY -> ColumnType.category
                ReportGrouping.CHECK_NUMBER -> ColumnType.check
                else -> null
            }
        if (lastTxn != null && groupColumn != null) {
            subtotalRow.getCell(groupColumn.name)?.let { cell ->
                if (cell.text.isNullOrBlank()) {
                    filledColumn = groupColumn
                    cell.text(strings.data_export_code_none)
                }
            }
        }
        groupColumn = filledColumn
        groupColumn?.let { column ->
            subtotalRow.getCell(column.name)?.description(res.getString(subtotalGroupBy))
        }
        groupAcct?.let {
            subtotalRow.defaultReference = groupAcct
        }

        addReportRowTail(
            subtotalRow,
            RecordKey.GST,
            groupAcct,
            if (groupAcct == null) null else subtotalNWFilter,
        )
    }

    // Declaration order is the column order, and each name is the column ID used by getCell.
    private enum class ColumnType() {
        account,
        date,
        tax_date,
        date_entered,
        check,
        action,
        split_type,
        description,
        memo,
        category,
        transfer_type,
        notes,
        tags,
        cleared,
        attachments,
        ol_fitid,
        ol_fi_id,
        ticker,
        account_amount,
        account_shares,
        account_currency,
        rate,
        price,
        amount,
        amount_currency,
        amount_shares,
        shares_today,
        rpt_curr_amount,
        rpt_curr_running_total,
        rpt_currency,
        uuid,
        full_account_path,
        base_account,
        parent_account,
        depth,
        account_type,
        status,
        incl_networth,
        record_key,
        ;

        fun getTitle(strings: MDStrings): String =
            when (this) {
                account -> strings.table_column_account
                date -> strings.table_column_date
                tax_date -> strings.table_column_taxdate
                date_entered -> strings.sortby_date_entered
                check -> strings.table_column_checknum
                action -> strings.table_column_action
                split_type -> strings.type
                description -> strings.table_column_description
                memo -> strings.table_column_memo
                category -> strings.category
                transfer_type -> strings.transfer_type
                notes -> strings.notes
                tags -> strings.table_column_tags
                cleared -> strings.table_column_clearedchar
                attachments -> strings.attachments
                // These columns use their raw enum names as titles.
                ol_fitid, ol_fi_id, uuid -> name
                account_amount -> strings.account_amount
                account_shares -> strings.account_shares
                account_currency -> strings.account_currency
                amount -> strings.table_column_amount
                amount_currency -> strings.amount_currency
                ticker -> strings.table_column_ticker
                amount_shares -> strings.amount_shares
                shares_today -> strings.table_column_shares_today
                price -> strings.table_column_price
                rate -> strings.table_column_rate
                rpt_curr_amount -> strings.table_column_amount.addRptCurrSuffix(strings)
                rpt_currency -> strings.report_currency
                rpt_curr_running_total -> strings.table_column_running_total
                full_account_path -> strings.full_account_path
                base_account -> strings.acct_type0
                parent_account -> strings.parent_acct
                depth -> strings.depth
                account_type -> strings.account_type
                status -> strings.status
                incl_networth -> strings.net_worth
                record_key -> strings.export_record_key
            }
    }

    // Export record types: TR for transaction rows, SB for the starting balance, GST for subtotals
    // and GT for the grand total.
    private enum class RecordKey {
        TR,
        SB,
        GST,
        GT,
        ;

        fun description(strings: MDStrings): String =
            when (this) {
                TR -> strings.xprt_key_tr
                SB -> strings.xprt_key_sb
                GST -> strings.xprt_key_gst
                GT -> strings.xprt_key_gt
            }
    }

    // A combo item for decimal places, where a null value means automatic. toString supplies the
    // shown label.
    @JvmRecord
    private data class IntDisplayChoice(
        val value: Int?,
        val stringValue: String,
    ) {
        override fun toString(): String = stringValue
    }

    companion object {
        /**
         * Settable from Java as a plain static field. When false, exports leave out
         * starting-balance and total rows.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true

        const val LINEFEED_SYMBOL = "\u23CE" // Return symbol
        const val TAB_SYMBOL = "\u2192"

        /**
         * "\r\n" is replaced first, so the pair becomes one symbol instead of two. Example:
         * "a\r\nb" becomes a, one symbol, b. Tabs become TAB_SYMBOL, and null stays null.
         */
        internal fun stripLineFeeds(inputStr: String?): String? =
            inputStr
                ?.replace("\r\n", LINEFEED_SYMBOL)
                ?.replace("\n", LINEFEED_SYMBOL)
                ?.replace("\r", LINEFEED_SYMBOL)
                ?.replace("\t", TAB_SYMBOL)

        /**
         * Appends the lowercased report-currency label in parentheses. Example: "Amount" with
         * label "Report Currency" gives "Amount (report currency)".
         */
        private fun String.addRptCurrSuffix(
            strings: MDStrings,
        ): String {
            val reportCurrency = strings.report_currency
            val s = reportCurrency.lowercase(Locale.getDefault())
            return "$this ($s)"
        }

        /**
         * Writes the range and the tax-date flag only when the panel has a date criterion.
         * Otherwise the settings are left untouched.
         */
        @JvmStatic
        fun storeDateRangeToParameters(
            config: TxnSearchConfigPanel,
            settings: SyncRecord,
        ) {
            if (config.hasDateCriterion()) {
                config.storeDateRangeToParameters(settings)
                settings.put("useTaxDate", config.taxDateOnly)
            }
        }

        /**
         * Encodes the selected states as letters in the fixed order c, r, u. Example: all three
         * give "cru". "n" marks an empty selection, so the stored value is never blank, and
         * setClearedValues reads "n" as all false.
         */
        @JvmStatic
        fun getClearedValue(
            cleared: Boolean,
            reconciling: Boolean,
            uncleared: Boolean,
        ): String {
            val sb = StringBuilder()
            if (cleared) {
                sb.append('c')
            }
            if (reconciling) {
                sb.append('r')
            }
            if (uncleared) {
                sb.append('u')
            }
            if (sb.isEmpty()) {
                sb.append('n')
            }
            return sb.toString()
        }

        /**
         * Always writes the smaller value first. Example: (50.0, 10.0) gives "10.0|50.0".
         */
        @JvmStatic
        fun getAmountValues(
            minimumAmount: Double,
            maximumAmount: Double,
        ) = "${kotlin.math.min(minimumAmount, maximumAmount)}|${kotlin.math.max(minimumAmount, maximumAmount)}"

        /**
         * Own tags come first. The other sides' tags follow inside one bracket, walked from the
         * last other side to the first, each added once. Example: own "a", other sides "b" and
         * "b,c" with "|" give "a|[b|c]". Duplicates are removed only among the other sides, so a
         * tag present on both sides appears twice.
         */
        internal fun getTagText(
            txn: Txn,
            separator: String,
        ): String {
            val sb = StringBuilder()
            for (tag in txn.keywords) {
                if (sb.isNotEmpty()) {
                    sb.append(separator)
                }
                sb.append(tag)
            }
            var addedOtherSide = false

            // tags of the other side are appended in brackets, each tag only once
            val includedTags = HashSet<String>()
            for (i in txn.otherTxnCount - 1 downTo 0) {
                val otherTxn = txn.getOtherTxn(i)!!
                for (s in otherTxn.keywords) {
                    if (includedTags.add(s)) {
                        if (sb.isNotEmpty()) {
                            sb.append(separator)
                        }
                        if (!addedOtherSide) {
                            sb.append("[")
                            addedOtherSide = true
                        }
                        sb.append(s)
                    }
                }
            }
            if (addedOtherSide) {
                sb.append("]")
            }
            return sb.toString()
        }

        /**
         * A parent sums the converted amounts of its splits. A split whose account already uses
         * the target currency returns its own value adjusted for share splits up to sharesAsOf.
         * Any other split returns the negated lineAmountIn.
         */
        internal fun amountIn(
            toCurr: CurrencyType,
            txn: AbstractTxn,
            date: Int,
            sharesAsOf: Int,
        ): Long {
            if (txn is ParentTxn) {
                var l = 0L
                repeat(txn.splitCount) { split ->
                    l += lineAmountIn(toCurr, txn.getSplit(split)!!, date, sharesAsOf)
                }
                return l
            } else {
                return if (txn.account.currencyType == toCurr) {
                    toCurr.adjustValueForSplitsInt(date, txn.value, sharesAsOf)
                } else {
                    -lineAmountIn(toCurr, txn as SplitTxn, date, sharesAsOf)
                }
            }
        }

        /**
         * Converts a split's parent-side amount into toCurr in three steps. If the parent account
         * already uses toCurr, the amount is adjusted for share splits. If the split account uses
         * toCurr, the negated split value is returned. Otherwise the rate booked in the parent is
         * used, or the rate on the given date when no booked rate exists.
         */
        internal fun lineAmountIn(
            toCurr: CurrencyType,
            split: SplitTxn,
            date: Int,
            sharesAsOf: Int,
        ): Long {
            val curr = split.parentTxn.account.currencyType
            if (curr == toCurr) {
                return curr.adjustValueForSplitsInt(date, split.parentAmount, sharesAsOf)
            } else {
                if (split.account.currencyType == toCurr) {
                    return -split.value
                }
                val d = bookedRate(split.parentTxn, toCurr)
                return d?.let {
                    CurrencyUtil.convertValue(split.parentAmount, curr, toCurr, d)
                }
                    ?: -CurrencyUtil.convertValue(-split.parentAmount, curr, toCurr, date)
            }
        }

        /**
         * Derives the rate booked inside a parent: it sums the negated values and parent amounts
         * of splits in toCurr that have both nonzero. At least one of them must be a transfer, not
         * a category. Example: parent amount 100.00 against a transfer of -90.00 in toCurr gives
         * 0.9. A zero sum or a non-positive ratio gives null.
         */
        internal fun bookedRate(
            ptxn: ParentTxn,
            toCurr: CurrencyType,
        ): Double? {
            var booked = 0L
            var moved = 0L
            var hasTransfer = false
            repeat(ptxn.splitCount) { splitIndex ->
                val split = ptxn.getSplit(splitIndex)!!
                if (split.account.currencyType == toCurr &&
                    split.value != 0L &&
                    split.parentAmount != 0L
                ) {
                    if (!split.account.accountType.isCategory()) {
                        hasTransfer = true
                    }
                    booked -= split.value
                    moved += split.parentAmount
                }
            }
            return if (hasTransfer && booked != 0L && moved != 0L) {
                val d = toCurr.getDoubleValue(booked) / ptxn.account.currencyType.getDoubleValue(moved)
                if (d > 0) d else null
            } else {
                null
            }
        }

        /**
         * Balances are taken as of the day before the start, for the account and optionally all
         * its sub-accounts. An account with no computed balance falls back to its start balance.
         * Each is converted at the start date and summed.
         */
        internal fun openingBalance(
            book: AccountBook,
            account: Account,
            includeSubAccounts: Boolean,
            startDate: Int,
            toCurr: CurrencyType,
        ): Long {
            val dateToCompute = DateUtil.incrementDate(startDate, 0, 0, -1) // the day before the start date
            val accounts =
                if (includeSubAccounts) {
                    setOf(account) + account.getSubAccounts(AcctFilter.ALL_ACCOUNTS_FILTER)
                } else {
                    setOf(account)
                }
            val balances =
                NetWorthCalculator.computeAccountBalancesByAsOfDates(
                    book,
                    accounts,
                    intArrayOf(dateToCompute),
                    null,
                    false,
                    true,
                )
            var l = 0L
            accounts.forEach { l += CurrencyUtil.convertValue(balances.getBalance(it)?.amount ?: it.startBalance, it.currencyType, toCurr, startDate) }
            return l
        }
    }
}
