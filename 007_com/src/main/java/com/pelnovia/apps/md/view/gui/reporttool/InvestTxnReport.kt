/*
 * Builds an investment transaction report from the book's transactions, both as an on-screen table
 * and as export data. getConfigPanel must run first, because it creates the controls that
 * setParameters fills from saved settings and that generate reads back. generate writes each
 * choice into a SyncRecord as it goes, so the choices can be stored with the report. It builds a
 * nested search from the panel, sorts the matches for the chosen grouping and adds one row per
 * transaction (two in two-line mode), summing amounts converted to the report currency. It then
 * hands the report to a subtotal engine and adds a grand total. The class is itself the engine's
 * delegate, so fields set during generate, such as the column references, subtotalGroupBy and
 * subtotalNWFilter, are read back by the engine callbacks further down.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.AggregateTxnSearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.GenericTxnSearch
import com.zaltaria.pelnovia.model.InvestActionTxnSearch
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.SecurityComparator
import com.zaltaria.pelnovia.model.SplitTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnUtil
import com.zaltaria.pelnovia.model.currencyValue
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.TagLogic
import com.pelnovia.apps.md.view.gui.TxnClearedSearch
import com.pelnovia.apps.md.view.gui.TxnDateSearch
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel
import com.pelnovia.apps.md.view.gui.TxnTagsSearch
import com.pelnovia.apps.md.view.resources.Resources
import com.pelnovia.awt.GridC
import java.util.Locale
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.jvm.JvmField
import kotlin.math.roundToLong

/**
 * "Investment Transaction Report"
 */
class InvestTxnReport : ReportGenerator(), AbstractSubtotalEngine.SubtotalEngineDelegate {

    override fun getName(): String {
        return mdGUI.strings().report_invest_txn
    }

    /**
     * Always true, so the report can also run in data-export mode, where columns marked
     * hidden(!isDataExportMode) appear and values are written unstyled.
     */
    override fun canGenerateExportData(): Boolean {
        return true
    }

    /**
     * Maps each record key name (TR, GST, GT) to its localized description, matching the text that
     * addRecordKey writes into the record_key column.
     */
    override fun getExportKeyDescriptions(): Map<String, String> = RecordKey.entries.associate { it.name to it.description(strings) }

    /**
     * Created once in getConfigPanel and kept across resets; holds the date, account, amount,
     * action, cleared and tag criteria that buildSearchQuery turns into a search.
     */
    private var _searchConfig: TxnSearchConfigPanel? = null
    /**
     * Filled by buildSubtotalChooser with one GroupingItem per supported grouping; its selection
     * in generate picks both the sort order and the subtotal engine.
     */
    private var _subtotalByChoice: JComboBox<GroupingItem?>? = null
    private var _twoLineBox: JCheckBox? = null
    private var _sameLineBox: JCheckBox? = null
    private var _showSplitsBox: JCheckBox? = null
    private var _incSubAcctsCheckbox: JCheckBox? = null
    private var _fullPathBox: JCheckBox? = null
    private var _showAllColumnsBox: JCheckBox? = null
    /**
     * Price rounding choice: the first entry has a null value meaning automatic, followed by
     * entries for 0 to 20 places.
     */
    private var _displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
    /**
     * Set in generate from the rounding choice and passed to getSharePrice, which uses it only
     * when the security has no price decimal places of its own.
     */
    private var priceDecimalPlaces: Int? = null
    private var _currencyChoice: JComboBox<CurrencyType?>? = null
    /**
     * Report currency from the last generate, kept so subtotal callbacks and the total row can
     * show its ID as a tip.
     */
    private var reportCurrency: CurrencyType? = null

    // Runtime flags and reused values
    private var showAllColumns = false
    /**
     * True only when the memo box is ticked and two-line mode is off; it keeps the memo column
     * visible on screen and stops the description cell from repeating the memo as a tip.
     */
    private var sameLineMemo = false

    // Used by SubtotalEngines for formatting subtotal values in the report
    private var descCol: ReportColumn? = null
    private var sharesCol: ReportColumn? = null
    private var sharesTodayCol: ReportColumn? = null
    /**
     * On screen the engines total into amtCol and feeCol; in export mode getAmountColumn and
     * getFeeColumn hand them the report-currency columns instead.
     */
    private var amtCol: ReportColumn? = null
    private var feeCol: ReportColumn? = null
    private var amtRptCol: ReportColumn? = null
    private var feeRptCol: ReportColumn? = null

    /**
     * All three are cleared at the start of every getConfigPanel call, so the search panel is
     * built without tag controls and the split and sub-account checkboxes are left out of the
     * layout.
     */
    private var _showTagCtrls: Boolean = true
    private var _showSplitCtrl: Boolean = true
    private var _showSubAccountCtrl: Boolean = true

    /**
     * Keys under which generate stores, and setParameters reads back, the show-all-columns flag
     * and the price rounding.
     */
    private val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"

    /**
     * Set by subtotalTransactions before the engine runs and read by addSubtotalRecordKey to
     * decide which column names each group.
     */
    private var subtotalGroupBy: ReportGrouping = ReportGrouping.NONE
    /**
     * Net-worth filter from the last generate; subtotal rows use it to mark accounts that are
     * net-worth eligible yet rejected by the filter.
     */
    private var subtotalNWFilter: AcctFilter? = null

    /**
     * True only when the search panel has a date criterion that is not set to all dates. It gates
     * the date search, the DATE_RANGE export text and the clamping of subtotal end dates.
     */
    private val hasDateLimit: Boolean
        get() = _searchConfig?.hasDateCriterion() == true && _searchConfig?.allDatesSelected == false

    /**
     * Synchronized on the report, so two callers cannot build the shared panel at once. The panel
     * is rebuilt only on reset or first use, but the account filter below is applied on every
     * call.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        _showTagCtrls = false
        _showSplitCtrl = false
        _showSubAccountCtrl = false

        // On reset the search panel itself is kept, since it is only created when null, while
        // every checkbox and choice is made anew.
        if (reset || configPanel == null) {
            setupConfigPanel(reset)
            if (_searchConfig == null) {
                // Requires a current account in the GUI; the !! throws if there is none when the
                // panel is first built.
                _searchConfig = TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount()!!, false, _showTagCtrls, false, true)
            }
            // y counts grid rows; each control placed on its own row increments it, so skipped
            // controls leave no gap.
            var y = 0
            configPanel.add(_searchConfig!!, GridC.getc(0, y++).colspan(2).field())

            _twoLineBox = JCheckBox(strings.two_line_mode)
            _sameLineBox = JCheckBox(strings.show_memo)
            _showSplitsBox = JCheckBox(strings.show_splits)
            _incSubAcctsCheckbox = JCheckBox(strings.inc_subaccts, true)
            _fullPathBox = JCheckBox(strings.show_full_account_path)
            _showAllColumnsBox = JCheckBox(strings.show_all_columns)
            _displayDecimalsChoice = getDecimalsPlacesChoice(null, null)
            // Lists only the book's currencies of type CURRENCY, so securities cannot be picked as
            // the report currency.
            _currencyChoice = JComboBox<CurrencyType?>(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))
            // An empty strut as wide as the search panel's labels fills column 0, so the subtotal
            // chooser lines up with the panel's fields.
            configPanel.add(Box.createHorizontalStrut(_searchConfig!!.labelWidth), GridC.getc(0, y))
            buildSubtotalChooser()
            configPanel.add(_subtotalByChoice!!, GridC.getc(1, y++).field())
            configPanel.add(_sameLineBox!!, GridC.getc(1, y++).field())
            configPanel.add(_twoLineBox!!, GridC.getc(1, y++).field())

            if (_showSplitCtrl) configPanel.add(_showSplitsBox!!, GridC.getc(1, y++).field())
            if (_showSubAccountCtrl) configPanel.add(_incSubAcctsCheckbox!!, GridC.getc(1, y++).field())
            configPanel.add(_fullPathBox!!, GridC.getc(1, y++).field())
            configPanel.add(_showAllColumnsBox!!, GridC.getc(1, y++).field())
            // The currency choice appears only when multiple currencies are enabled; otherwise it
            // keeps the saved or base currency selected by setParameters.
            if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
                configPanel.add(JLabel(strings.report_currency.labelify), GridC.getc(0, y).label())
                configPanel.add(_currencyChoice!!, GridC.getc(1, y++).field()) // currency choice
            }
            configPanel.add(JLabel(strings.default_price_rounding.labelify), GridC.getc(0, y).label())
            configPanel.add(_displayDecimalsChoice!!, GridC.getc(1, y++).field()) // rounding
            configPanel.add(Box.createVerticalStrut(2), GridC.getc(1, y).wy(1f))
        }

        // Restricts the panel's account list to investment and bank accounts.
        val accountFilter: AcctFilter = object : AcctFilter {
            override fun matches(acct: Account): Boolean {
                return acct.accountType == Account.AccountType.INVESTMENT ||
                    acct.accountType == Account.AccountType.BANK
            }
        }
        _searchConfig!!.setAccountFilter(accountFilter, null, false)
        return configPanel
    }

    /**
     * Restores the controls from saved settings. getConfigPanel runs first, so every !! below
     * refers to a built control. The search panel is then reset, so criteria from an earlier run
     * do not carry over.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        // set up the configuration panel, if need be
        getConfigPanel(reset)
        // and configure the controls
        val useSettings = checkForDefaultSettings(settings, reset)
        _searchConfig!!.reset()
        // With no saved settings the report defaults to this year's dates and the other criteria
        // stay cleared.
        if (useSettings.isEmpty()) {
            _searchConfig!!.setDatesToThisYear()
        } else {
            // A missing or unknown combine value falls back to intersection, so by default every
            // criterion must match.
            val grouping = AggregateTxnSearch.GroupingType
                .fromInt(useSettings.getInt("combine", 0), AggregateTxnSearch.GroupingType.INTERSECTION)
            _searchConfig!!.setGroupingType(grouping)

            if (useSettings.containsKey("accounts")) {
                val strAccts = useSettings.getStr("accounts", "")
                if (!StringUtils.isBlank(strAccts)) {
                    try {
                        // The saved value may be a UUID or a legacy account number. A number that
                        // fails to parse throws NumberFormatException, which is swallowed, leaving
                        // the account criterion unset.
                        val a = book.getAccountByUUIDOrLegacyNumber(strAccts)
                        if (null != a) {
                            _searchConfig!!.setAccount(a)
                        }
                    } catch (nfx: NumberFormatException) {
                        // must not be an account
                    }
                }
            }

            if (useSettings.containsKey("group_by")) {
                // Selects the chooser entry whose grouping matches; if none matches, the chooser
                // keeps its current selection.
                val eg = ReportGrouping.fromPreferencesValue(useSettings.getString("group_by", ""))
                for (i in 0 until _subtotalByChoice!!.itemCount) {
                    val item = _subtotalByChoice!!.getItemAt(i)
                    if (item!!.grouping == eg) {
                        _subtotalByChoice!!.selectedIndex = i
                        break
                    }
                }
            }

            if (useSettings.containsKey("amount")) {
                val rStr = useSettings.getStr("amount", "")
                setAmountValues(rStr!!)
            }
            // The panel loads its own keys here; the keys handled around this call are the ones
            // buildSearchQuery writes.
            _searchConfig!!.loadFromParameters(useSettings)

            loadDateRangeFromParameters(useSettings)

            if (useSettings.containsKey("cknum")) {
                _searchConfig!!.setCheckNum(useSettings.getStr("cknum", ""))
            }

            if (useSettings.containsKey("memo")) {
                _searchConfig!!.setMemo(useSettings.getStr("memo", ""))
            }
            // Action IDs that no longer map to an InvestTxnType are dropped; if none survive, no
            // action criterion is set.
            val actionTypes = useSettings.getStringList("actions")
                .map { InvestTxnType.txnTypeForStringID(it) }
                .filterNotNull()
            if (actionTypes.isNotEmpty()) {
                _searchConfig!!.setActions(actionTypes)
            }

            if (useSettings.containsKey("cleared")) {
                val rStr = useSettings.getStr("cleared", "")
                setClearedValues(rStr!!)
            }

            // The legacy tags key holds tag IDs and takes precedence over tags2 when both exist.
            // buildSearchQuery always removes it, so a report saved again moves to the newer
            // format.
            val tagsValue = useSettings.getString("tags")
            if (null != tagsValue) {
                // load the old format
                setTagsValue(LegacyTxnTags(book).getTagStringsForIDString(tagsValue), useSettings.getString("taglogic"))
            } else {
                val tags = useSettings.getStringList("tags2")
                if (tags.isNotEmpty())
                    setTagsValue(tags, useSettings.getString("taglogic"))
            }
        }

        // Display options fall back to the user's preferences when the settings lack them; for
        // example, two-line mode follows the global two-line transactions preference.
        _twoLineBox!!.isSelected = useSettings.getBoolean("twolines", mdGUI.preferences.getBoolSetting("gui.two_line_transactions", false))
        _sameLineBox!!.isSelected = useSettings.getBoolean("desc_memo_same_line", false)
        _showSplitsBox!!.isSelected = useSettings.getBoolean("show_splits", false)
        if (useSettings.containsKey("include_subaccounts")) {
            _incSubAcctsCheckbox!!.isSelected = useSettings.getBoolean("include_subaccounts", false)
        }
        _fullPathBox!!.isSelected = useSettings.getBoolean("fullpath", mdGUI.preferences.getBoolSetting("show_full_account_path", true))
        _showAllColumnsBox!!.isSelected = useSettings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)
        // Reselects an item in the existing rounding combo rather than building a new one; a null
        // value leaves it on Automatic.
        getDecimalsPlacesChoice(useSettings.getInt(PARAM_DEFAULT_ROUNDING), _displayDecimalsChoice)
        // Falls back to the base currency when no currency matches the saved ID.
        _currencyChoice!!.selectedItem = (
            book.currencies.getCurrencyByIDString(useSettings.getStr("to_curr_id", null))
            ?: book.currencies.baseType )
        // These two are forced after loading, so splits are off and sub-accounts are included
        // whatever the settings hold.
        _showSplitsBox!!.isSelected = false
        _incSubAcctsCheckbox!!.isSelected = true
    }

    /**
     * Returns a Report2, or null when no transaction matches; in that case nothing is stored. Each
     * control is read once and also written into config, which storeReportSettings saves with the
     * report so setParameters can restore the same choices.
     */
    override fun generate(): Any? {
        val config = SyncRecord()
        loadSettingsFromPreferences()
        var eg = ReportGrouping.NONE
        val o = _subtotalByChoice!!.selectedItem
        if (o is GroupingItem) {
            eg = o.grouping
        }
        config.put("group_by", eg.preferencesValue)

        // Two-line mode never applies in data export. The saved value is the raw checkbox, so the
        // GUI setting survives an export run.
        val twoLines = _twoLineBox!!.isSelected && !isDataExportMode

        config.put("twolines", _twoLineBox!!.isSelected)

        // Memo on the same line applies only without two-line mode, where the memo already has its
        // own second row.
        sameLineMemo = _sameLineBox!!.isSelected && !twoLines
        config.put("desc_memo_same_line", _sameLineBox!!.isSelected)

        // Export always writes full account paths, whatever the checkbox says.
        val showFullAcctPath = _fullPathBox!!.isSelected || isDataExportMode
        config.put("fullpath", _fullPathBox!!.isSelected)

        showAllColumns = _showAllColumnsBox!!.isSelected
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)

        priceDecimalPlaces = (_displayDecimalsChoice!!.selectedItem as IntDisplayChoice).value
        config.put(PARAM_DEFAULT_ROUNDING, priceDecimalPlaces)

        // A null selection falls back to the book's base currency.
        val reportCurr = (_currencyChoice!!.selectedItem as? CurrencyType)
            ?: book.currencies.baseType

        config.put("to_curr_id", reportCurr.idString)
        reportCurrency = reportCurr

        val rpt = Report2()
        rpt.title = getName()

        // DATE_RANGE is the formatted minimum and maximum dates joined by ' - ', or the all-dates
        // label when hasDateLimit is false.
        rpt.exportInfo["DATE_RANGE"] = if (hasDateLimit)
            _dateFormat.format(_searchConfig!!.minimumDate)+" - "+_dateFormat.format(_searchConfig!!.maximumDate)
        else strings.all_dates

        // BASE_CURRENCY is set only when the report currency is the base one; otherwise the key is
        // absent.
        if (reportCurr == book.currencies.baseType)
            rpt.exportInfo["BASE_CURRENCY"] = "true"

        // Columns are added in ColumnType declaration order. In two-line mode each visible title
        // gets a second line naming the field shown beneath it on the memo row, or a blank so all
        // headers have the same height. Columns marked hidden(!isDataExportMode) appear only in
        // exports.
        ColumnType.entries.forEach { ct ->
            when(ct) {
                ColumnType.account -> rpt.addColumn(ct.name).title(ct.getTitle(strings)+(if (!twoLines) "" else "\n "))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
                ColumnType.date -> rpt.addColumn(ct.name).title(ct.getTitle(strings)+(if (!twoLines) "" else "\n"+ColumnType.tax_date.getTitle(strings)))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
                ColumnType.tax_date -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)

                // These detail columns need both export mode and the show-all-columns box;
                // addTransactionRow fills them under the same condition.
                ColumnType.date_entered, ColumnType.attachments, ColumnType.ol_fitid,
                ColumnType.ol_fi_id, ColumnType.lot_data, ColumnType.uuid -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode || !showAllColumns)

                ColumnType.action -> rpt.addColumn(ct.name).title(ct.getTitle(strings)+
                    (if (!twoLines) "" else "\n"+ColumnType.check.getTitle(strings)))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
                ColumnType.check -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)
                // descCol, sharesCol, sharesTodayCol, feeCol, amtCol and the two report-currency
                // columns are captured here for the subtotal engine's getter callbacks.
                ColumnType.description -> descCol = rpt.addColumn(ct.name).title(ct.getTitle(strings)+
                    (if (!twoLines) "" else "\n"+ColumnType.memo.getTitle(strings)))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
                // On screen the memo column is shown only in same-line memo mode; in two-line mode
                // the memo goes to the second row instead.
                ColumnType.memo -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode && !sameLineMemo)
                ColumnType.cleared -> rpt.addColumn(ct.name).title(ct.getTitle(strings)+ (if (!twoLines) "" else "\n "))
                    .defaultAlignment(CellStyle.Alignment.LEFT).maxWidth(18)
                ColumnType.security -> rpt.addColumn(ct.name).title(ct.getTitle(strings)+ (if (!twoLines) "" else "\n "))
                    .defaultAlignment(CellStyle.Alignment.LEFT)
                ColumnType.ticker -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)
                ColumnType.shares -> sharesCol = rpt.addColumn(ct.name).title(ct.getTitle(strings)+(if (!twoLines) "" else "\n "))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnType.shares_today -> sharesTodayCol = rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!isDataExportMode)
                ColumnType.price -> rpt.addColumn(ct.name).title(ct.getTitle(strings)+(if (!twoLines) "" else "\n "))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnType.fee -> feeCol = rpt.addColumn(ct.name).title(ct.getTitle(strings)+
                    (if (!twoLines) "" else "\n"+ColumnType.fee_category.getTitle(strings)))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnType.fee_category -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)
                ColumnType.amount -> amtCol = rpt.addColumn(ct.name).title(ct.getTitle(strings)+
                    (if (!twoLines) "" else "\n"+ColumnType.category.getTitle(strings)))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)

                ColumnType.account_currency -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)
                ColumnType.category -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)

                ColumnType.transfer_acct, ColumnType.transfer_amount, ColumnType.cash_impact,
                ColumnType.rpt_currency -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)
                ColumnType.rpt_curr_amount -> amtRptCol = rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnType.rpt_curr_fee -> feeRptCol = rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode).defaultAlignment(CellStyle.Alignment.RIGHT)

                ColumnType.full_account_path,
                ColumnType.base_account,
                ColumnType.parent_account,
                ColumnType.depth,
                ColumnType.account_type,
                ColumnType.status,
                ColumnType.incl_networth -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode)
                ColumnType.record_key -> rpt.addColumn(ct.name).title(ct.getTitle(strings))
                    .hidden(!isDataExportMode).description(strings.xprt_key)
            }
        }

        // On screen the date column is pinned to the left and, with single lines, the amount
        // column to the right; exports get no pinning.
        if (!isDataExportMode) {
            rpt.setLeftPinnedColumnID(ColumnType.date.name)
            if (!twoLines) rpt.setRightPinnedColumnID(ColumnType.amount.name)
        }

        // build a search based on the current search panel values
        val search = buildSearchQuery(config, true)
        _splitLabel1 = strings.split_label1
        _splitLabel2 = strings.split_label2

        // The calculator's account filter decides which accounts count toward net worth. Rows for
        // net-worth eligible accounts that it rejects are coloured and labelled as excluded.
        val generalNWCalculator = NetWorthCalculator(book, book.currencies.baseType)
        generalNWCalculator.ignoreAccountSpecificNetWorthFlags = false
        val generalNWFilter = generalNWCalculator.accountFilter
        subtotalNWFilter = generalNWFilter

        // generate the list of transactions
        val reportSet = ArrayList<Txn>()
        // Fills reportSet in place with the transactions accepted by the outer search from
        // buildSearchQuery.
        book.transactionSet.getTransactions(search, reportSet)

        // if there are no transactions, then skip the report creation
        if (reportSet.isEmpty()) {
            return null
        }

        // sort the list and create the report structure
        sortForGrouping(eg, reportSet)

        // compute the earliest date in the report
        var minDate = Integer.MAX_VALUE
        val useTaxDate = _searchConfig!!.taxDateOnly
        for (txn in reportSet) {
            val txnDate = if (useTaxDate) txn.taxDateInt else txn.dateInt
            minDate = Math.min(minDate, txnDate)
        }

        // print all of the transactions to the report
        var totalValue: Long = 0
        for (txn in reportSet) {
            // Each call adds the transaction's rows and returns the running total plus the
            // transaction's amount in the report currency, so totalValue ends as the grand total
            // in that currency.
            totalValue = addTransactionRow(rpt, txn, _dateFormat, totalValue, reportCurr, twoLines, showFullAcctPath, generalNWFilter)
        }

        // put subtotals in, if required
        subtotalTransactions(rpt, eg, reportCurr, dec, useTaxDate, _dateFormat, mdGUI.getResources(), showFullAcctPath)

        // add a total row
        addTotalRow(rpt, totalValue, reportCurr)

        // set drill-down handlers
        TxnReportRow.enableDrillDown(rpt)

        // Runs after the subtotal and total rows are added, so export strips styling from them
        // too.
        clearStylesForExport(rpt)

        // Saves config, which by now holds every search and display choice, with the report.
        storeReportSettings(config, rpt)

        return rpt
    }

    /**
     * Labels each grouping with its localized resource string.
     */
    private fun newGroupItem(grouping: ReportGrouping): GroupingItem {
        return GroupingItem(grouping, mdGUI.getResources().getString(grouping))
    }

    private fun buildSubtotalChooser() {
        val chooser = JComboBox<GroupingItem?>()
        chooser.addItem(newGroupItem(ReportGrouping.NONE))
        chooser.addItem(newGroupItem(ReportGrouping.DAY))
        chooser.addItem(newGroupItem(ReportGrouping.WEEK))
        chooser.addItem(newGroupItem(ReportGrouping.MONTH))
        chooser.addItem(newGroupItem(ReportGrouping.QUARTER))
        chooser.addItem(newGroupItem(ReportGrouping.YEAR))
        chooser.addItem(newGroupItem(ReportGrouping.ACCOUNT))
        chooser.addItem(newGroupItem(ReportGrouping.CATEGORY))
        chooser.addItem(newGroupItem(ReportGrouping.DESCRIPTION))
        chooser.addItem(newGroupItem(ReportGrouping.CHECK_NUMBER))
        chooser.addItem(newGroupItem(ReportGrouping.SECURITY))
        chooser.addItem(newGroupItem(ReportGrouping.FEE_CATEGORY))
        chooser.addItem(newGroupItem(ReportGrouping.INVESTMENT_ACTION))
        // Shows all thirteen entries without scrolling.
        chooser.setMaximumRowCount(chooser.getItemCount())
        _subtotalByChoice = chooser
    }

    /**
     * Builds a two-level search. The outer level requires both the inner search and a
     * parent-transaction test. The inner level combines the panel's criteria using the grouping
     * the user chose. Each criterion added also writes its setting into config under the key that
     * setParameters reads.
     */
    private fun buildSearchQuery(config: SyncRecord, includeSubAccounts: Boolean): AggregateTxnSearch {
        val outerSearch = AggregateTxnSearch()
        val search = AggregateTxnSearch()
        // default case
        outerSearch.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION)

        // add the top level search grouping logic
        outerSearch.addCriteria(search)
        val searchConfig = _searchConfig
        val combineGrouping = searchConfig!!.groupingType
        search.setGrouping(combineGrouping)
        config.put("combine", combineGrouping.intValue())
        // The date criterion is added only when there is a real limit, so 'all dates' adds no
        // filter.
        if (hasDateLimit)
            search.addCriteria(TxnDateSearch(searchConfig.minimumDate, searchConfig.maximumDate, searchConfig.taxDateOnly))
        SearchReport.storeDateRangeToParameters(searchConfig, config)

        // get the account criterion
        val srchBothSides = false
        // An account criterion wins over a categories criterion; at most one of the two is added.
        if (searchConfig.hasAccountCriterion()) {
            val selectedAcct = searchConfig.account
            search.addCriteria(object : TxnSearch {
                override fun matches(txn: Txn): Boolean {
                    // With sub-accounts included, any account in the transaction can match;
                    // otherwise the transaction's own account must have the selected UUID.
                    // generate always passes true.
                    return if (includeSubAccounts) {
                        txn.containsAccount(selectedAcct)
                    } else {
                        (txn.account.uuid == selectedAcct?.uuid)
                    }
                }
            })
            config.put("accounts", selectedAcct!!.uuid)
        } else if (searchConfig.hasCategoriesCriterion()) {
            val categories = searchConfig.categories!!
            val acctSearch = categories.acctSearch
            search.addCriteria(object : TxnSearch {
                override fun matches(txn: Txn): Boolean {
                    // Matches on the transaction's own account or on any other account in it.
                    return acctSearch.matches(txn.account) || acctSearch.matchesAnyAccountInTxn(txn)
                }
            })
        }

        // get the amount criterion
        if (searchConfig.hasAmountCriterion()) {
            val min = searchConfig.minimumAmount
            val max = searchConfig.maximumAmount
            // Amounts are compared by magnitude, with the bounds also ordered by magnitude. For
            // min -50 and max 20 the range is 20 to 50, so a value of -30 or 30 matches and 10
            // does not.
            val rngMin: Double = Math.min(Math.abs(min), Math.abs(max))
            val rngMax: Double = Math.max(Math.abs(min), Math.abs(max))
            search.addCriteria(object : TxnSearch {
                override fun matches(txn: Txn): Boolean {
                    return Math.abs(txn.value.toDouble()) in rngMin..rngMax
                }
            })
            config.put("amount", SearchReport.getAmountValues(min, max))
        }

        searchConfig.addDescriptionCriterion(search, config)

        if (searchConfig.hasCheckNumCriterion()) {
            // Case-insensitive substring match, since both sides are upper-cased; 'ab' matches
            // check number '1AB2'.
            val checkNum = searchConfig.checkNum!!.uppercase(Locale.getDefault())
            search.addCriteria(object : TxnSearch {
                override fun matches(txn: Txn): Boolean {
                    return (StringUtils.containsStr(txn.checkNumber.uppercase(), checkNum, false))
                }
            })
            config.put("cknum", searchConfig.checkNum)
        }
        if (searchConfig.hasMemoCriterion()) {
            search.addCriteria(GenericTxnSearch(GenericTxnSearch.Field.MEMO, searchConfig.memo!!, srchBothSides, mdGUI.getPreferences().shortDateFormatter))
            config.put("memo", searchConfig.memo)
        }
        if (searchConfig.hasActionsCriterion()) {
            val actionTypes = searchConfig.actions
            search.addCriteria(InvestActionTxnSearch(actionTypes))
            // Actions are saved as their string IDs, which setParameters maps back through
            // InvestTxnType.txnTypeForStringID.
            config.put("actions", actionTypes.map { it.idString })

        }
        if (searchConfig.hasClearedCriterion()) {
            search.addCriteria(
                TxnClearedSearch(searchConfig.clearedCleared, searchConfig.clearedReconciling, searchConfig.clearedUncleared)
            )
            // Saved in the form that setClearedValues parses back into three flags.
            config.put(
                "cleared",
                SearchReport.getClearedValue(
                    searchConfig.clearedCleared,
                    searchConfig.clearedReconciling,
                    searchConfig.clearedUncleared
                )
            )
        }
        // Tags are saved as tags2 together with their logic. Without a tag criterion tags2 is
        // removed, so a stale value from earlier settings is not reloaded.
        if (searchConfig.hasTagsCriterion()) {
            search.addCriteria(TxnTagsSearch(searchConfig.tags, searchConfig.tagLogic))
            config.put("tags2", searchConfig.tags)
            config.put("taglogic", searchConfig.tagLogic.configKey)
        } else {
            config.remove("tags2")
        }
        // The legacy tags key is always dropped here, so it is only ever read, never written.
        config.remove("tags") // legacy

        outerSearch.addCriteria(object : TxnSearch {
            // the top most level of the search only matches parent transactions
            override fun matches(txn: Txn): Boolean {
                return txn.isParentTxn
            }
        })

        return outerSearch
    }

    /**
     * Adds the grand total row unless export is running with totals turned off. On screen the
     * total goes in the amount column with the report currency ID as its tip; in export it goes in
     * the report-currency amount column.
     */
    private fun addTotalRow(rpt: Report2, totalValue: Long, reportCurr: CurrencyType?) {
        if (shouldSkipTotalsWhenDataExport()) return
        val row = rpt.addRow()
        row.getCell(ColumnType.account.name)?.text(strings.total)
        row.getCell((if (isDataExportMode) ColumnType.rpt_curr_amount else ColumnType.amount).name)?.
            text( reportCurr?.let{formatValue(it, totalValue, true)})?.
            colorForAmount(totalValue)?.description(getReportCurrencyTip())
        row.getCell(ColumnType.rpt_currency.name)?.text(reportCurr?.let{ getCurrencyIDStr(it) })
        // GT marks the grand total record; no account is passed, so the hierarchy columns get only
        // empty labels.
        addReportRowTail(row, RecordKey.GT, null, null, null, null, null)
        row.setDefaultTotal(CellStyle.Total.GRAND)
        row.setDefaultStyle(CellStyle.Style.BOLD)
        // A separator follows on screen only, since addSepRow does nothing in export.
        addSepRow(rpt)
    }

    override fun getDescriptionColumn(): ReportColumn? {
        return descCol
    }

    /**
     * Subtotal engines total the column returned here; in export that is the report-currency
     * amount column, so export subtotals stay in one currency.
     */
    override fun getAmountColumn(): ReportColumn? {
        return if (isDataExportMode) amtRptCol else amtCol
    }

    override fun getFeeColumn(): ReportColumn? {
        return if (isDataExportMode) feeRptCol else feeCol
    }

    override fun getSharesColumn(): ReportColumn? {
        return sharesCol
    }

    override fun getSharesTodayColumn(): ReportColumn? {
        return sharesTodayCol
    }

    /**
     * Adds one row for t, plus a memo row in two-line mode, and returns ttlValue plus t's amount
     * in the report currency. The TxnReportRow built here supplies the amount and also becomes the
     * row's reference, which drill-down and the date callbacks read back.
     */
    private fun addTransactionRow(rpt: Report2, t: Txn, sdf: CustomDateFormat, ttlValue: Long, reportCurr: CurrencyType,
            twoLines: Boolean, showFullAcctPath: Boolean, generalNWFilter: AcctFilter): Long {
        var totalValue = ttlValue
        val a = t.account
        val acctCurrType = a.currencyType
        val rptRow = TxnReportRow(t, 0, acctCurrType, true)

        // regenerate the amount from the invest fields before reading it
        rptRow.updateAmountFromInvestFields()
        // txnValue is in the account's currency; it feeds the amount column and the conversion
        // below.
        val txnValue = rptRow.getAmount()

        // A blank description falls back to the parent transaction's description.
        val description = (t.description.nullIfBlank ?: t.parentTxn.description)
        val checkNum = t.checkNumber
        var clearedChar = t.clearedStatus.character.toString()
        // The cleared character is trimmed for export, so any padding spaces are removed.
        if (isDataExportMode) clearedChar = clearedChar.trim()

        val ifcs = rptRow.investFields!!

        // rptAmount and rptFee are also stored on the row reference, so later readers of the row
        // see the converted figures.
        val (rptAmount, rptFee) = rptAmountAndFee(t, ifcs, txnValue, ifcs.fee, acctCurrType, reportCurr)
        rptRow.rptAmount = rptAmount
        rptRow.rptFee = rptFee

        totalValue += rptAmount
        val memo = if (!ifcs.hasMemo) "" else ifcs.memo
        val action = mdGUI.getResources().getString(ifcs.txnType, true)
        // Empty cells hold a single space on screen and an empty string in export.
        val emptyStr = if (isDataExportMode) "" else " "
        val security = if (ifcs.hasSecurity && ifcs.security != null) GraphReportUtil.getAccountName(ifcs.security!!, showFullAcctPath) else emptyStr
        // Counts as active when there is no security, or when neither the security nor any parent
        // is inactive.
        val securityActive = !ifcs.hasSecurity || ifcs.security == null || !ifcs.security!!.accountOrParentIsInactive

        // shares is reused below: first the count as of the transaction, then the count after
        // split adjustment for today.
        var shares = SecuritySubtotalEngine.getShareCount(ifcs)
        val shareStr = if (!ifcs.hasShares || shares == 0L) emptyStr
            else GraphReportUtil.formatShares(shares, ifcs.secCurr!!.decimalPlaces, ifcs.secCurr, dec, isDataExportMode, null)

        val splits = t.parentTxn
        // The price is shown only when the fields have a price, a security currency and a non-zero
        // share count, and the security split's parent amount is non-zero.
        val showPrice = ifcs.hasPrice && (ifcs.secCurr != null) && (0L != ifcs.shares) &&
            (TxnUtil.getSecurityPart(splits)?.parentAmount ?: 0L) != 0L
        val priceStr = if (showPrice) getSharePrice(ifcs, dec, priceDecimalPlaces) else emptyStr
        val feeStr = if (!ifcs.hasFee || ifcs.fee == 0L) emptyStr else formatValue(acctCurrType, ifcs.fee)
        val amtStr = if (!ifcs.hasAmount) emptyStr else formatValue(acctCurrType, txnValue)

        val row = rpt.addRow()
        row.getCell(ColumnType.account.name)?.text(GraphReportUtil.getAccountName(a, showFullAcctPath))?.
                reference(a)?.let {
            // Colours the account cell as excluded from net worth when the account is eligible but
            // the general filter rejects it, or as inactive when the account or a parent is
            // inactive.
            addStatusColorAndDescriptionToCells(a.isAccountNetWorthEligible && (!generalNWFilter.matches(a)),
                a.accountOrParentIsInactive, cell1 = it)
        }

        // On screen the date tip lists the tax date when it differs from the date, then the date
        // entered, joined by '; '.
        row.getCell(ColumnType.date.name)?.text(sdf.format(t.dateInt))?.description(
            if (isDataExportMode) null else {
                listOfNotNull(
                    if (t.taxDateInt != t.dateInt) strings.table_column_taxdate.labelify+sdf.format(t.taxDateInt) else null,
                    strings.sortby_date_entered.labelify+sdf.format(DateUtil.convertLongDateToInt(t.dateEntered)))
                    .joinToString("; ")
            }
        )

        row.getCell(ColumnType.action.name)?.text(action)

        // Export strips line feeds from the description. On screen the memo becomes the
        // description's tip only when the memo is not blank and is not already shown in same-line
        // or two-line mode.
        row.getCell(ColumnType.description.name)?.text(if (isDataExportMode)
            SearchReport.stripLineFeeds(description) else description)?.
        description(if (isDataExportMode || sameLineMemo || twoLines || StringUtils.isBlank(memo))
            null else strings.table_column_memo.labelify+memo)

        row.getCell(ColumnType.cleared.name)?.text(clearedChar)?.
            description(if (isDataExportMode) null else
                when (t.clearedStatus) {
                AbstractTxn.ClearedStatus.RECONCILING -> strings.reconciling
                AbstractTxn.ClearedStatus.CLEARED -> strings.cleared
                else -> strings.uncleared
            })

        // The security cell is greyed and given a tip when the security or a parent is inactive.
        row.getCell(ColumnType.security.name)?.text(security)?.colorInactive(!securityActive)?.
            reference(if (ifcs.hasSecurity) ifcs.security else null)?.description(if (isDataExportMode || securityActive) null
                else strings.account_is_inactive)


        val secCurr = if (ifcs.hasSecurity) ifcs.security?.currencyType else null
        row.getCell(ColumnType.ticker.name)?.text(secCurr?.let{ getCurrencyIDStr(it) })?.
            reference(secCurr)

        row.getCell(ColumnType.shares.name)?.text(shareStr)

        // shares_today rescales the share count through adjustValueForSplitsInt, from the
        // transaction date to today's stripped date; zero or missing shares leave the cell empty.
        if (ifcs.hasShares && shares != 0L) {
            shares = ifcs.secCurr!!.adjustValueForSplitsInt(t.dateInt, shares, DateUtil.getStrippedDateInt())
            row.getCell(ColumnType.shares_today.name)?.text(GraphReportUtil.formatShares(shares,
                ifcs.secCurr!!.decimalPlaces, ifcs.secCurr, dec, isDataExportMode, null))
        }

        // The price colour follows its sign; the tip gives the ID of the fields' currency.
        row.getCell(ColumnType.price.name)?.text(priceStr)?.colorForAmount(ifcs.price)?.
            reference(if (showPrice) ifcs.secCurr else null)?.
            description(if (isDataExportMode || !showPrice) null else
                if (ifcs.curr != null) getCurrencyIDStr(ifcs.curr!!) else null)

        row.getCell(ColumnType.fee.name)?.text(feeStr)?.colorForAmount(ifcs.fee)?.
            description(if (isDataExportMode || feeStr.isBlank()) null else getCurrencyIDStr(acctCurrType))

        row.getCell(ColumnType.amount.name)?.text(amtStr)?.
            description(if (isDataExportMode || amtStr.isBlank()) null else getCurrencyIDStr(acctCurrType))

        // The fee-account and category names are also used by the memo row in two-line mode.
        val feeAcctStr = if (!ifcs.hasFee || ifcs.feeAcct == null) null
            else {
                GraphReportUtil.getAccountName(ifcs.feeAcct!!, showFullAcctPath)
            }
        val catAcctStr = if (!ifcs.hasCategory || ifcs.category == null) null
            else {
               GraphReportUtil.getAccountName(ifcs.category!!, showFullAcctPath)
            }
        row.getCell(ColumnType.tax_date.name)?.text(sdf.format(t.taxDateInt))
        row.getCell(ColumnType.check.name)?.text(checkNum)
        row.getCell(ColumnType.memo.name)?.text(if (isDataExportMode) SearchReport.stripLineFeeds(memo) else memo)
        row.getCell(ColumnType.fee_category.name)?.text(feeAcctStr)
        row.getCell(ColumnType.account_currency.name)?.text(getCurrencyIDStr(acctCurrType))
        row.getCell(ColumnType.category.name)?.text(catAcctStr)?.
            reference(if (!ifcs.hasCategory) null else ifcs.category)

        // Export-only columns: transfer account and amount, cash impact, and the report-currency
        // figures.
        if (isDataExportMode) {
            val ptxn = t.parentTxn
            val baseXfrAcct = if (!ifcs.hasXfrAcct) null else ifcs.xfrAcct

            // sum of the parent amounts of all splits that go to the transfer account
            val xfrValue = baseXfrAcct?.let {
                // For a split the transfer amount is the split's own value; otherwise it is the
                // sum of parentAmount over every split whose account is the transfer account, so
                // two such splits of 300 and 200 give 500.
                if (t is SplitTxn) t.value else
                    ptxn.let {
                        var v = 0L
                        (0 until it.splitCount).mapNotNull { i -> it.getSplit(i) }
                            .filter { s -> s.account == baseXfrAcct }
                            .forEach { s -> v += s.parentAmount }

                        v
                    }
            }


            // Cash impact is the split's value for a split, otherwise the whole parent
            // transaction's value.
            val cashImpact = if (t is SplitTxn) t.value else ptxn.value
            row.getCell(ColumnType.transfer_acct.name)?.
                text(baseXfrAcct?.let{ GraphReportUtil.getAccountName(it, showFullAcctPath)})?.
                reference(baseXfrAcct)

            row.getCell(ColumnType.transfer_amount.name)?.text(xfrValue?.let{formatValue(acctCurrType, it)})
            row.getCell(ColumnType.cash_impact.name)?.text(formatValue(acctCurrType, cashImpact))
            // The report-currency amount and fee are written under the same conditions as their
            // account-currency counterparts.
            if (ifcs.hasAmount) row.getCell(ColumnType.rpt_curr_amount.name)?.text(formatValue(reportCurr, rptAmount))
            if (ifcs.hasFee && ifcs.fee != 0L) row.getCell(ColumnType.rpt_curr_fee.name)?.text(formatValue(reportCurr, rptFee))
            row.getCell(ColumnType.rpt_currency.name)?.text(getCurrencyIDStr(reportCurr))
        }

        // The detail columns need both export mode and show-all-columns, matching the hidden rule
        // in generate.
        if (isDataExportMode && showAllColumns) {
            val p = t.parentTxn
            // Counts the parent's attachments plus, for a split, the split's own attachments.
            val attCount = p.attachmentKeys.size +
                ((t as? SplitTxn)?.run{ attachmentKeys?.size } ?: 0)
            // lots is true when the parent's security split carries a non-blank cost_basis
            // parameter.
            val lots = TxnUtil.getSecurityPart(p)?.getParameter("cost_basis", null)
                .run{ !isNullOrBlank() }

            row.getCell(ColumnType.date_entered.name)?.text( sdf.format(DateUtil.convertLongDateToInt(p.dateEntered)) )
            row.getCell(ColumnType.attachments.name)?.text( if (attCount > 0) attCount.toString() else null )
            // Joins the parent's non-blank ol_fitid_ parameters in key order with '|', or leaves
            // the cell empty when there are none.
            row.getCell(ColumnType.ol_fitid.name)?.text( p.parameterKeys.filter { k -> k.startsWith("ol_fitid_") }
                .sorted().map { k -> p.getParameter(k, null) ?: "" }
                .filter { v -> v.isNotBlank() }.joinToString("|").let{ str -> str.ifEmpty { null } } )
            row.getCell(ColumnType.ol_fi_id.name)?.text( p.fiid )
            row.getCell(ColumnType.lot_data.name)?.text( if (lots && t !is SplitTxn) strings.yes else null )
            // A split is identified as parentUUID:splitUUID, a parent by its UUID alone.
            row.getCell(ColumnType.uuid.name)?.text( if (t is SplitTxn) p.uuid+":"+t.uuid else p.uuid )
        }

        // TR marks a transaction record; the account and filter fill the hierarchy columns.
        addReportRowTail(row, RecordKey.TR, a, generalNWFilter, null, null, null)

        // The row's reference is the TxnReportRow, which getStartDate, getEndDate and drill-down
        // read.
        row.setDefaultReference(rptRow)

        if (!twoLines) return totalValue

        // The memo row fills in the second field of each two-line header: tax date under date,
        // check number under action, memo under description, fee category under fee and category
        // under amount.
        val memoRow = rpt.addRow()
        memoRow.getCell(ColumnType.date.name)?.text(sdf.format(t.taxDateInt))
        memoRow.getCell(ColumnType.action.name)?.text(checkNum)
        memoRow.getCell(ColumnType.description.name)?.text(if (isDataExportMode) SearchReport.stripLineFeeds(memo) else memo)
        memoRow.getCell(ColumnType.fee.name)?.text(feeAcctStr)
        memoRow.getCell(ColumnType.amount.name)?.text(catAcctStr)
        // The memo row gets its own TxnReportRow, built with txnValue and false where the main row
        // used 0 and true.
        memoRow.setDefaultReference(TxnReportRow(t, txnValue, acctCurrType, false))
        return totalValue
    }

    /**
     * Sorts reportSet in place so each group's rows are contiguous for the subtotal engine. Time
     * groupings and NONE sort by date then check number, using the tax date when the panel asks
     * for it.
     */
    private fun sortForGrouping(groupBy: ReportGrouping, reportSet: MutableList<Txn>) {
        val useTaxDate = _searchConfig!!.taxDateOnly
        val comp: Comparator<in Txn>
        when (groupBy) {
            ReportGrouping.ACCOUNT -> comp = TxnUtil.ACCOUNT_THEN_DATE_COMPARATOR
            ReportGrouping.CATEGORY -> comp = AccountUtil.getInvestmentCategoryComparator(false, useTaxDate)
            ReportGrouping.DESCRIPTION -> comp = TxnUtil.DESCRIPTION_DATE_AMOUNT_COMPARATOR
            ReportGrouping.CHECK_NUMBER -> comp = TxnUtil.CHECKNUM_PARENT_COMPARATOR
            ReportGrouping.SECURITY -> comp = SecurityComparator(useTaxDate)
            ReportGrouping.FEE_CATEGORY -> comp = AccountUtil.getInvestmentCategoryComparator(true, useTaxDate)
            ReportGrouping.INVESTMENT_ACTION -> comp = ActionComparator(useTaxDate)
            else -> comp = if (useTaxDate) TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR else TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR
        }
        reportSet.sortWith(comp)
    }

    /**
     * Picks the subtotal engine for the grouping. Groupings with a timeInterval use
     * DateSubtotalEngine; the others map one to one, with CATEGORY and FEE_CATEGORY sharing
     * InvestCategorySubtotalEngine through its last flag. NONE and unrecognised groupings add no
     * subtotals, and unrecognised ones are logged.
     */
    private fun subtotalTransactions(rpt: Report2, groupBy: ReportGrouping, currency: CurrencyType, dec: Char, useTaxDate: Boolean,
                                     sdf: CustomDateFormat, resources: Resources, showFullAcctPath: Boolean) {
        // Stored before the empty check, so addSubtotalRecordKey always sees the current grouping.
        subtotalGroupBy = groupBy

        // no subtotals needed?
        if (rpt.rowCount == 0) return

        // OK, at least one transaction exists, so create the subtotal engine requested
        val subtotal: AbstractSubtotalEngine = run {
            val ti = groupBy.timeInterval
            if (ti != null) {
                DateSubtotalEngine(this, rpt, currency, dec, resources, ti, useTaxDate, sdf, mdGUI.preferences.locale)
            } else {
                when (groupBy) {
                    ReportGrouping.ACCOUNT -> AccountSubtotalEngine(this, rpt, currency, dec, resources, showFullAcctPath, true)
                    ReportGrouping.CATEGORY -> InvestCategorySubtotalEngine(this, rpt, currency, dec, resources, showFullAcctPath, false)
                    ReportGrouping.DESCRIPTION -> PayeeSubtotalEngine(this, rpt, currency, dec, resources)
                    ReportGrouping.CHECK_NUMBER -> CheckNumSubtotalEngine(this, rpt, currency, dec, resources)
                    ReportGrouping.SECURITY -> SecuritySubtotalEngine(this, rpt, currency, dec, resources)
                    ReportGrouping.FEE_CATEGORY -> InvestCategorySubtotalEngine(this, rpt, currency, dec, resources, showFullAcctPath, true)
                    ReportGrouping.INVESTMENT_ACTION -> ActionSubtotalEngine(this, rpt, currency, dec, resources)
                    // run is inline, so this return leaves subtotalTransactions itself.
                    ReportGrouping.NONE -> return
                    else -> {
                        AppDebug.ALL.log("InvestTxnReport:: Unrecognized grouping type: '$groupBy'")
                        return
                    }
                }
            }
        }

        subtotal.subtotal()

    }

    /**
     * An empty list leaves the panel's tags unchanged.
     */
    private fun setTagsValue(settings: List<String>, tagLogic: String?) {
        if (settings.isEmpty()) return

        _searchConfig!!.setTags(settings, TagLogic.fromString(tagLogic))
    }

    /**
     * Reads the three flags from the presence of 'c', 'r' and 'u' anywhere in the lowercased
     * string; 'CR' sets cleared and reconciling but not uncleared.
     */
    private fun setClearedValues(settings: String) {
        if (StringUtils.isBlank(settings)) return

        val s = settings.lowercase(Locale.getDefault())
        _searchConfig!!.setClearedFlags(s.contains("c"), s.contains("r"), s.contains("u"))
    }

    /**
     * Parses 'a|b' into an ordered range: '12.5|3' sets 3.0 to 12.5, and '7' sets 7.0 to 7.0. A
     * value that fails to parse leaves the panel unchanged.
     */
    private fun setAmountValues(settings: String) {
        if (StringUtils.isBlank(settings)) return

        try {
            val c1 = StringUtils.fieldIndex(settings, '|', 0).toDouble()
            val c2 = if (StringUtils.countFields(settings, '|') > 1) {
                StringUtils.fieldIndex(settings, '|', 1).toDouble()
            } else c1
            _searchConfig!!.setAmounts(Math.min(c1, c2), Math.max(c1, c2))
        } catch (nfx: NumberFormatException) {
            // bad settings, so we do nothing
        }
    }

    /**
     * Loads the panel's own date range, then the legacy date and useTaxDate keys, which override
     * it when present.
     */
    private fun loadDateRangeFromParameters(settings: SyncRecord) {
        var loaded = _searchConfig!!.loadDateRangeFromParameters(settings)
        // legacy check for date|date
        if (settings.containsKey("date")) {
            setDateValues(settings.getStr("date", "")!!)
            loaded = true
        }
        // legacy check for useTaxDate
        if (settings.containsKey("useTaxDate")) {
            _searchConfig!!.taxDateOnly = settings.getBoolean("useTaxDate", false)
            loaded = true
        }
        // Without the separate tax date preference, tax-date searching is turned off whatever was
        // loaded.
        if (!mdGUI.getPreferences().getBoolSetting("gen.separate_tax_date", false)) {
            _searchConfig!!.taxDateOnly = false
        }

        // If any of the three sources supplied a range, the date criterion is selected so that it
        // applies.
        if (loaded) {
            _searchConfig!!.setDateCriterionSelected()
        }
    }

    /**
     * Same parsing as setAmountValues but with integer dates, ordered so the smaller comes first;
     * a single date gives a one-day range.
     */
    private fun setDateValues(settings: String) {
        if (StringUtils.isBlank(settings)) return

        try {
            val d1 = StringUtils.fieldIndex(settings, '|', 0).toInt()
            val d2 = if (StringUtils.countFields(settings, '|') > 1) {
                StringUtils.fieldIndex(settings, '|', 1).toInt()
            } else d1
            _searchConfig!!.setCustomDates(Math.min(d1, d2), Math.max(d1, d2))
        } catch (nfx: NumberFormatException) {
            // bad settings, so we do nothing
        }
    }

    /**
     * Returns the date of the first row from the top whose reference is a TxnReportRow with a
     * transaction, or 0 if there is none.
     */
    override fun getStartDate(rpt: Report2, useTaxDate: Boolean): Int {
        for (i in 0 until rpt.rowCount) {
            val row = rpt.getRow(i)!!
            val ref = row.defaultReference as TxnReportRow?
            if (ref != null) {
                val txn = ref.getTxn()
                if (txn != null) {
                    return if (useTaxDate) txn.taxDateInt else txn.dateInt
                }
            }
        }
        return 0
    }

    /**
     * Mirror of getStartDate, scanning upward from the last row.
     */
    override fun getEndDate(rpt: Report2, useTaxDate: Boolean): Int {
        for (i in rpt.rowCount - 1 downTo 0) {
            val row = rpt.getRow(i)!!
            val ref = row.defaultReference as TxnReportRow?
            if (ref != null) {
                val txn = ref.getTxn()
                if (txn != null) {
                    return if (useTaxDate) txn.taxDateInt else txn.dateInt
                }
            }
        }
        return 0
    }

    /**
     * Appends the suffix to either the interval's title string for the locale or its plain
     * toString.
     */
    override fun getDateSubtotalDescription(dateRange: GraphInterval, locale: Locale?, useDateRangeTitle: Boolean, subtotalSuffix: String): String {
        return if (useDateRangeTitle) {
            dateRange.toTitleString(locale) + subtotalSuffix
        } else {
            dateRange.toString() + subtotalSuffix
        }
    }

    /**
     * For categories, names the transaction's own account. Otherwise it names the non-category
     * account found by AccountUtil, or the transfers label when there is none. Full paths follow
     * showFullPath.
     */
    override fun getAccountSubtotalDescription(previousTxn: Txn, showFullPath: Boolean, shouldBeCategory: Boolean, resources: Resources, subtotalSuffix: String): String {
        if (shouldBeCategory) {
            val a = previousTxn.account
            return (if (showFullPath) a.fullAccountName else a.accountName) + subtotalSuffix
        } else {
            val nonCatAcct = AccountUtil.getNonCategoryFromTxn(previousTxn)
            if (nonCatAcct == null) return resources.strings().report_cat_transfers + subtotalSuffix
            return (if (showFullPath) nonCatAcct.fullAccountName else nonCatAcct.accountName) + subtotalSuffix
        }
    }

    /**
     * Uses the transaction's description, then its parent's, then the blank-payee label.
     */
    override fun getPayeeSubtotalDescription(previousTxn: Txn, resources: Resources, subtotalSuffix: String): String {
        var d = previousTxn.description.nullIfBlank
        if (d == null) {
            // check parent
            d = previousTxn.parentTxn.description.nullIfBlank ?: strings.report_blank_payee
        }
        return d + subtotalSuffix
    }

    /**
     * Uses the parent's check number, falling back to the blank-number label.
     */
    override fun getCheckNumSubtotalDescription(previousTxn: Txn, resources: Resources, subtotalSuffix: String): String {
        val ptxn = previousTxn.parentTxn
        val numstr = ptxn.checkNumber.nullIfBlank ?: strings.report_blank_checknum
        return numstr + subtotalSuffix
    }

    /**
     * Writes the key name into record_key, with a tip combining the export key label, the key's
     * description and the quoted key name. With debugging on, the GUI row tip gets it too,
     * appended after any existing tip with '; '.
     */
    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        val descStr = (strings.xprt_key.labelify+key.description(strings)).labelify+
            "'"+key.name+"'"
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled)
            row.description = row.description?.takeIf { it.isNotBlank() }?.let{"$it; $descStr"} ?: descStr
        return row.getCell(ColumnType.record_key.name)?.text(key.name)?.description(descStr)
    }

    /**
     * Fills the account hierarchy columns and the record key for any row. With both an account and
     * a filter, base_account is the ancestor at depth 1, parent_account is empty at depth 1 or
     * less, and incl_networth says no when the account is eligible but the filter rejects it.
     * Otherwise only the given labels are written.
     */
    private fun addReportRowTail(row: ReportRow, recordKey: RecordKey, acct: Account?, generalNWFilter: AcctFilter?,
                                 fullAcctPathLabel: String?, baseAcctLabel: String?, acctTypeLabel: String?) {
        if (acct!= null && generalNWFilter != null) {
            val parentAcct = acct.getParentAtDepth(1)
            val depth = acct.depth
            val parent = if (depth <= 1) null else acct.parentAccount

            row.getCell(ColumnType.full_account_path.name)?.text(fullAcctPathLabel ?: acct.fullAccountName)
            row.getCell(ColumnType.base_account.name)?.text(baseAcctLabel ?: parentAcct?.accountName)?.reference(parentAcct)
            row.getCell(ColumnType.parent_account.name)?.text(parent?.accountName)?.reference(parent)
            row.getCell(ColumnType.depth.name)?.text(depth.toString())
            row.getCell(ColumnType.account_type.name)?.text(acctTypeLabel ?: acct.accountType.toString())
            row.getCell(ColumnType.status.name)?.text(if (acct.accountOrParentIsInactive) strings.account_is_inactive else "")
            row.getCell(ColumnType.incl_networth.name)?.text(if (acct.isAccountNetWorthEligible && (!generalNWFilter.matches(acct)))
                strings.no else "" )
        } else {
            row.getCell(ColumnType.full_account_path.name)?.text(fullAcctPathLabel)
            row.getCell(ColumnType.base_account.name)?.text(baseAcctLabel)
            row.getCell(ColumnType.parent_account.name)?.text("")
            row.getCell(ColumnType.depth.name)?.text("")
            row.getCell(ColumnType.account_type.name)?.text(acctTypeLabel)
            row.getCell(ColumnType.status.name)?.text("")
            row.getCell(ColumnType.incl_networth.name)?.text("")
        }


        addRecordKey(row, recordKey)
    }

    /**
     * Returns null in export, where no separator is added.
     */
    private fun addSepRow(rpt: Report2) = if (!isDataExportMode) rpt.addSeparatorRow() else null

    /**
     * Builds a combo with Automatic followed by 0 to 20, 22 entries in all, or reuses comboChoice
     * when one is given. It then selects initialSelection, so 4 selects index 5; a null or
     * unmatched selection leaves index 0, Automatic.
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?,
                                        comboChoice: JComboBox<IntDisplayChoice>? = null): JComboBox<IntDisplayChoice> {
        val decimalChoice = comboChoice ?: JComboBox<IntDisplayChoice>().also {
            (listOf<Int?>(null) + IntRange(0, 20))
                .forEach { i ->
                    it.addItem(IntDisplayChoice(i, if (i == null) strings.automatic else i.toString()))
                }
            }

        decimalChoice.selectedIndex = 0
        if (initialSelection != null) {
            var continue_ = true
            var i = 0
            while ((i < decimalChoice.itemCount) && continue_) {
                val listDecimals = decimalChoice.getItemAt(i).value
                if (listDecimals != null && listDecimals == initialSelection) {
                    decimalChoice.selectedIndex = i
                    continue_ = false
                }
                i++
            }
        }
        return decimalChoice
    }

    /**
     * Export output carries no styling: each row's default style and total type, and every cell's
     * colour, style and total, are cleared.
     */
    private fun clearStylesForExport(rpt: Report2) {
        if (!isDataExportMode) return
        for (i in 0 until rpt.rowCount) {
            val row = rpt.getRow(i)
            if (null != row) {
                row.defaultStyle = null
                row.defaultTotal = null

                for (col in rpt.getAllColumns()) {
                    val cell = row.cell(col)
                    if (cell != null) {
                        cell.color = null
                        cell.style = null
                        cell.total = null
                    }
                }
            }
        }
    }

    // securities show their ticker symbol when they have one
    private fun getCurrencyIDStr(currency: CurrencyType) = (
        if (currency.currencyType == CurrencyType.Type.SECURITY) {
            // A blank ticker falls through to the ID string, and a blank ID to '?'.
            currency.tickerSymbol?.takeIf { it.isNotBlank() }
        } else null ) ?: currency.idString.takeIf { it.isNotBlank() } ?: "?"

    /**
     * Shared status styling for account cells. Exclusion from net worth colours the cells negative
     * and takes precedence over inactive or hidden greying. The tip joins cell1's existing tip
     * with the status notes and is put on every given cell. Does nothing in export or when no cell
     * is given.
     */
    private fun addStatusColorAndDescriptionToCells(excludeNetWorth: Boolean, isInactive: Boolean, isHidden: Boolean = false,
        cell1: ReportCell?, cell2: ReportCell? = null, cell3: ReportCell? = null) {
            if (isDataExportMode) return
            if (cell1 == null && cell2 == null && cell3 == null) return
            val existingDesc = cell1?.description
            val description = listOfNotNull(existingDesc,
                if (excludeNetWorth) strings.net_worth.labelify+strings.no else null,
                if (isInactive) strings.account_is_inactive else null,
                if (isHidden) strings.hide else null,
                ).let{ arr ->
                    if (arr.isEmpty()) null else arr.joinToString("; ")
                }
            if (excludeNetWorth) {
                cell1?.colorNegative()
                cell2?.colorNegative()
                cell3?.colorNegative()
            } else {
                cell1?.colorInactive(isInactive || isHidden)
                cell2?.colorInactive(isInactive || isHidden)
                cell3?.colorInactive(isInactive || isHidden)
            }
            if (description != null) {
                cell1?.description(description)
                cell2?.description(description)
                cell3?.description(description)
            }
    }

    /**
     * Null in export, so these tips are never set there.
     */
    private fun getReportCurrencyTip() = if (isDataExportMode) null else (this.reportCurrency)?.let{ getCurrencyIDStr(it) }

    /**
     * Export uses the plain format; on screen, totals use the fancy format and other values the
     * semi-fancy one.
     */
    private fun formatValue(type: CurrencyType, value: Long, fancy: Boolean = false) = if(isDataExportMode) {type.format(value, dec) }else
        if (fancy) type.formatFancy(value, dec) else type.formatSemiFancy(value, dec)

    /**
     * Exports skip total rows only while WRITE_DATA_EXPORT_TOTALS is false.
     */
    override fun shouldSkipTotalsWhenDataExport(): Boolean = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
    /**
     * Subtotal callback for each group row. On screen it only adds currency tips and the
     * rpt_currency cell. In export it uses the group's last transaction row to write the grouping
     * value into its column, falling back to a none code. It gives that column the grouping name
     * as a tip and fills the account tail when the group has an account.
     */
    override fun addSubtotalRecordKey(subtotalRow: ReportRow, lastRowOfGroup: TxnReportRow?, periodEndDate: Int) {
        subtotalRow.getCell(ColumnType.amount.name)?.description(getReportCurrencyTip())
        subtotalRow.cell(ColumnType.fee.name)?.takeIf {
            !it.text.isNullOrBlank()
        }?.description(getReportCurrencyTip())
        subtotalRow.getCell(ColumnType.rpt_currency.name)?.text(reportCurrency?.let{ getCurrencyIDStr(it) })

        val ifd = if (isDataExportMode) lastRowOfGroup else null
        val ifcs = ifd?.investFields

        var filledColumn: ColumnType? = null
        // acct is non-null only for account, category, security and fee-category groupings; it
        // becomes the row reference and drives the hierarchy columns.
        val acct: Account? = when (subtotalGroupBy) {
            ReportGrouping.ACCOUNT -> ifd?.txn?.account?.also { groupAcct ->
                subtotalRow.getCell(ColumnType.account.name)?.also { filledColumn = ColumnType.account }
                    ?.text(GraphReportUtil.getAccountName(groupAcct, true))
            }
            ReportGrouping.CATEGORY -> ifcs?.category?.also { groupAcct ->
                subtotalRow.getCell(ColumnType.category.name)?.also { filledColumn = ColumnType.category }
                    ?.text(GraphReportUtil.getAccountName(groupAcct, true))
            }
            ReportGrouping.CHECK_NUMBER -> {
                ifd?.let { lastRow ->
                    subtotalRow.getCell(ColumnType.check.name)?.also { filledColumn = ColumnType.check }
                        ?.text(lastRow.txn.parentTxn.checkNumber)
                }
                null
            }
            ReportGrouping.SECURITY -> ifcs?.security?.also { groupAcct ->
                subtotalRow.getCell(ColumnType.security.name)?.also { filledColumn = ColumnType.security }
                    ?.text(GraphReportUtil.getAccountName(groupAcct, true))
                subtotalRow.getCell(ColumnType.ticker.name)?.text(getCurrencyIDStr(groupAcct.currencyType))?.reference(groupAcct.currencyType)
            }
            ReportGrouping.FEE_CATEGORY -> ifcs?.feeAcct?.also { groupAcct ->
                subtotalRow.getCell(ColumnType.fee_category.name)?.also { filledColumn = ColumnType.fee_category }
                    ?.text(GraphReportUtil.getAccountName(groupAcct, true))
            }
            ReportGrouping.INVESTMENT_ACTION -> {
                ifcs?.let { fields ->
                    subtotalRow.getCell(ColumnType.action.name)?.also { filledColumn = ColumnType.action }
                        ?.text(mdGUI.getResources().getString(fields.txnType, true))
                }
                null
            }
            else -> { // includes time intervals
                // The period end is capped at the search's maximum date when there is a date
                // limit, so the smaller of the two ints is shown.
                if (ifd != null && periodEndDate > 0) {
                    subtotalRow.getCell(ColumnType.date.name)?.also { filledColumn = ColumnType.date }
                        ?.text(_dateFormat.format(if (hasDateLimit)
                            Math.min(periodEndDate, _searchConfig!!.maximumDate) else periodEndDate))
                }
                null
            }
        }

        val groupingColumnType = when (subtotalGroupBy) {
            ReportGrouping.ACCOUNT -> ColumnType.account
            ReportGrouping.CATEGORY -> ColumnType.category
            ReportGrouping.CHECK_NUMBER -> ColumnType.check
            ReportGrouping.SECURITY -> ColumnType.security
            ReportGrouping.FEE_CATEGORY -> ColumnType.fee_category
            ReportGrouping.INVESTMENT_ACTION -> ColumnType.action
            else -> null
        }

        // An empty grouping cell in export gets the none code, so every subtotal record names its
        // group.
        if ((ifd != null) && (groupingColumnType != null)) {
            subtotalRow.getCell(groupingColumnType.name)?.let { cell ->
                if (cell.text.isNullOrBlank()) {
                    cell.text(strings.data_export_code_none)
                    filledColumn = groupingColumnType
                }
            }
        }

        filledColumn?.also{ subtotalRow.getCell(it.name)?.description(res.getString(subtotalGroupBy)) }
        acct?.also { subtotalRow.defaultReference = it }

        // The filter is passed only with an account, so rows without one take the label branch of
        // addReportRowTail.
        addReportRowTail(subtotalRow, RecordKey.GST, acct, acct?.let{subtotalNWFilter}, null, null, null)

    }

    /**
     * Declaration order is the report's column order, since generate adds one column per entry in
     * sequence.
     */
    private enum class ColumnType {
        account,
        date,
        tax_date,

        date_entered,
        action,
        check,

        description,
        memo,
        cleared,
        attachments,
        ol_fitid,

        ol_fi_id,
        security,
        ticker,
        shares,
        shares_today,
        price,
        lot_data,
        fee,

        fee_category,
        category,
        transfer_acct,
        transfer_amount,
        cash_impact,
        amount,

        account_currency,
        rpt_curr_fee,
        rpt_curr_amount,
        rpt_currency,
        uuid,

        full_account_path,
        base_account,
        parent_account,
        depth,
        account_type,
        status,
        incl_networth,
        record_key;


        /**
         * ol_fi_id, ol_fitid and uuid use their enum names as titles; the two report-currency
         * columns get the lowercased report-currency label in parentheses.
         */
        fun getTitle(strings: MDStrings): String = when (this) {
            account -> strings.table_column_account
            date -> strings.table_column_date
            tax_date -> strings.table_column_taxdate

            date_entered -> strings.sortby_date_entered
            attachments -> strings.attachments
            ol_fi_id, ol_fitid, uuid -> name
            lot_data -> strings.lot_data

            action -> strings.table_column_action
            check -> strings.table_column_checknum
            description -> strings.table_column_description
            memo -> strings.table_column_memo

            cleared -> strings.table_column_clearedchar
            security -> strings.sec
            ticker -> strings.table_column_ticker
            shares -> strings.table_column_shares

            shares_today -> strings.table_column_shares_today
            price -> strings.table_column_price
            fee -> strings.table_column_fee
            fee_category -> strings.table_column_feecat

            amount -> strings.table_column_amount
            account_currency -> strings.account_currency
            category -> strings.table_column_category
            transfer_acct -> strings.sec_xfr_acct

            transfer_amount -> strings.transfer_amount
            cash_impact -> strings.cash_impact
            rpt_curr_amount -> addRptCurrSuffix(strings.table_column_amount, strings)
            rpt_curr_fee -> addRptCurrSuffix(strings.table_column_fee, strings)

            rpt_currency -> strings.report_currency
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

    /**
     * TR tags transaction rows, GST subtotal rows and GT the grand total row in the record_key
     * column.
     */
    private enum class RecordKey {
        TR, GST, GT;

        fun description(strings: MDStrings) = when (this) {
            TR -> strings.xprt_key_tr
            GST -> strings.xprt_key_gst
            GT -> strings.xprt_key_gt
        }
    }

    /**
     * Combo entry whose text is the localized label; toString throws if the label is null.
     */
    private class GroupingItem(var grouping: ReportGrouping, var label: String?) {
        override fun toString(): String {
            return label!!
        }
    }

    /**
     * A null value stands for automatic rounding.
     */
    @JvmRecord
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString() = stringValue
    }

    /**
     * Orders by action rank, then by date and check number through AccountUtil. The two
     * InvestFields are reused, so each compare overwrites them.
     */
    private class ActionComparator(private val _useTaxDate: Boolean) : Comparator<Txn> {
        private val _txn1 = InvestFields()
        private val _txn2 = InvestFields()

        override fun compare(t1: Txn, t2: Txn): Int {
            _txn1.setFieldStatus(t1)
            _txn2.setFieldStatus(t2)

            val at1 = _txn1.txnType
            val at2 = _txn2.txnType

            // The ranks are small, so subtracting them cannot overflow; SELL 4 minus BUY 1 is 3,
            // which puts sells after buys.
            val comp = getActionSortOrder(at1) - getActionSortOrder(at2)
            return if (comp == 0) AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) else comp
        }

    }

    companion object {
        /**
         * Global flag, visible to Java as a static field, read by shouldSkipTotalsWhenDataExport.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true

        private var _splitLabel1: String? = null
        private var _splitLabel2: String? = null
        private fun addRptCurrSuffix(str: String, strings: MDStrings) =
            str+" ("+strings.report_currency.lowercase(Locale.getDefault())+")"

        // returns the amount and the fee converted to the report currency
        private fun rptAmountAndFee(txn: Txn, ifd: InvestFields, amount: Long, fee: Long,
                                     acctCurr: CurrencyType, rptCurr: CurrencyType): Pair<Long, Long>{
            // no conversion needed if the account currency is the report currency
            if (acctCurr == rptCurr) return Pair(amount, fee)

            val d = txn.dateInt
            val t = txn.parentTxn
            // The fee uses the commission split only when that split's parentAmount is exactly
            // -fee; otherwise the fee is converted at the rate for the transaction date d.
            val f = if (fee == 0L) null else
                TxnUtil.getCommissionPart(t)?.takeIf{
                    -it.parentAmount == fee
                }
            val rptFee = if (f != null) f.rptAmountAndFeeRpt(rptCurr, d) else CurrencyUtil.convertValue(fee, acctCurr, rptCurr, d)
            // Split rows never take the transfer path.
            val s = if (txn is SplitTxn) null else TxnUtil.getXfrPart(t)

            // the transfer side is booked in the report currency
            if (s != null && s.parentAmount != 0L && s.value != 0L && s.account.currencyType == rptCurr) {
                // Uses the booked rate when SearchReport finds one, otherwise the transfer split's
                // ratio.
                val rate = SearchReport.bookedRate(t, rptCurr)
                // When the transfer matches the amount in size, its value is used directly with
                // the amount's sign: amount -1000 with a transfer of parentAmount 1000 and value
                // 1350 gives -1350. Otherwise the amount is converted, so 500 at the ratio
                // 1350/1000 gives 675.
                val amt = if (Math.abs(s.parentAmount) == Math.abs(amount)) {
                    if (amount < 0L) -Math.abs(s.value) else Math.abs(s.value)
                } else rate.rptAmountAndFeeAtRate(acctCurr, rptCurr, s, amount)
                // if the fee is booked in report currency then no need to convert at an inferred rate
                val xfrFee = if (f?.rptAmountAndFeeIsBooked(rptCurr) == true) rptFee
                    else -rate.rptAmountAndFeeAtRate(acctCurr, rptCurr, s, -fee)
                return Pair(amt, xfrFee)
            }

            val secPart = TxnUtil.getSecurityPart(t)
            // Buy, sell, cover, short and reinvest use the security split; dividends and misc
            // income use the income split; misc expense uses the expense split; bank uses the row
            // itself for a split, otherwise every split.
            val direct: List<SplitTxn> = when(ifd.txnType) {
                InvestTxnType.BUY, InvestTxnType.BUY_XFER, InvestTxnType.COVER, InvestTxnType.DIVIDEND_REINVEST,
                InvestTxnType.SELL, InvestTxnType.SELL_XFER, InvestTxnType.SHORT
                -> listOfNotNull(secPart)
                InvestTxnType.DIVIDEND, InvestTxnType.DIVIDENDXFR, InvestTxnType.MISCINC -> listOfNotNull(TxnUtil.getIncomePart(t))
                InvestTxnType.MISCEXP -> listOfNotNull(TxnUtil.getExpensePart(t))
                InvestTxnType.BANK -> if (txn is SplitTxn) listOf(txn) else (0 until t.splitCount).mapNotNull { i -> t.getSplit(i) }
            }

            // If the chosen splits, combined in account currency by the action's formula, do not
            // reproduce ifd.amount, the whole amount is converted at the date's rate instead of
            // part by part.
            if (txn !is SplitTxn && ifd.rptAmountAndFeeAmountFrom(secPart, f, direct, txn) {
                    p -> -(p?.parentAmount ?: 0L) } != ifd.amount) {
                return Pair(-CurrencyUtil.convertValue(-amount, acctCurr, rptCurr, d), rptFee)
            }
            // Otherwise each part is taken in the report currency, and investAmountSign sets the
            // sign to match the amount column.
            return Pair(ifd.rptAmountAndFeeAmountFrom(secPart, f, direct, txn) { p -> p.rptAmountAndFeeRpt(rptCurr, d) }
                * TxnReportRow.investAmountSign(ifd), rptFee)
        }

        /**
         * True when the split's own value or its other-currency value is in the report currency.
         */
        private fun Txn.rptAmountAndFeeIsBooked(rptCurr: CurrencyType) = currencyValue.currency == rptCurr ||
            CashFlowReport.getOtherCurrencyValue(this).currency == rptCurr

        /**
         * Negated line amount in rptCurr at date d; a null split contributes 0.
         */
        private fun SplitTxn?.rptAmountAndFeeRpt(rptCurr: CurrencyType, d: Int): Long =
            if (this == null) 0L else -SearchReport.lineAmountIn(rptCurr, this, d, d)

        // converts at the booked rate, or at the ratio of the transfer split when there is none
        private fun Double?.rptAmountAndFeeAtRate(acctCurr: CurrencyType, rptCurr: CurrencyType, s: SplitTxn, amount: Long): Long {
            // Without a rate, amount 500 with value 1350 and parentAmount 1000 gives 675. The
            // transfer split's signs are dropped, so the result keeps amount's sign.
            return if (this != null) CurrencyUtil.convertValue(amount, acctCurr, rptCurr, this)
                else (amount.toDouble() * Math.abs(s.value) / Math.abs(s.parentAmount)).roundToLong()
        }

        /**
         * Combines split amounts by action: buys add the security and fee parts, sells negate that
         * sum, income and expense take the first main part's magnitude, and bank negates the sum
         * of all parts unless the row is itself a split.
         */
        private fun InvestFields.rptAmountAndFeeAmountFrom(secPart: SplitTxn?, feePart: SplitTxn?, mainParts: List<SplitTxn>,
                txn: Txn, part: (SplitTxn?) -> Long): Long =
                when (txnType) {
            InvestTxnType.BUY, InvestTxnType.BUY_XFER, InvestTxnType.COVER, InvestTxnType.DIVIDEND_REINVEST ->
                part(secPart) + part(feePart)
            InvestTxnType.SELL, InvestTxnType.SELL_XFER, InvestTxnType.SHORT ->
                -(part(secPart) + part(feePart))
            InvestTxnType.DIVIDEND, InvestTxnType.DIVIDENDXFR, InvestTxnType.MISCINC, InvestTxnType.MISCEXP ->
                Math.abs(part(mainParts.firstOrNull()))
            InvestTxnType.BANK -> if (txn is SplitTxn) part(txn) else
                -mainParts.sumOf { s -> part(s) }
        }

        /**
         * Inverts a non-zero price before turning it into a user rate between the security and the
         * fields' currency, so 0.04 becomes 25.0; a zero price stays zero. The security's price
         * decimal places take precedence over the chosen rounding.
         */
        private fun getSharePrice(ifcs: InvestFields, dec: Char, decPlaces: Int?): String {
            var price = ifcs.price
            if (price != 0.0) price = 1 / price
            val rate = CurrencyUtil.getUserRate(ifcs.secCurr!!, ifcs.curr!!, price)
            val p = ifcs.secCurr!!.priceDisplayDecimalPlaces ?: decPlaces
            return StringUtils.formatRate(rate, dec, p, false)
        }

        /**
         * Sort ranks for ActionComparator: bank comes first at 0, followed by buys, covers, sells,
         * shorts, dividends, reinvestments and misc income and expense, ranked 1 to 11.
         */
        private fun getActionSortOrder(txnType: InvestTxnType): Int {
            return when (txnType) {
                InvestTxnType.BUY -> 1
                InvestTxnType.BUY_XFER -> 2
                InvestTxnType.COVER -> 3
                InvestTxnType.SELL -> 4
                InvestTxnType.SELL_XFER -> 5
                InvestTxnType.SHORT -> 6
                InvestTxnType.DIVIDEND -> 7
                InvestTxnType.DIVIDENDXFR -> 8
                InvestTxnType.DIVIDEND_REINVEST -> 9
                InvestTxnType.MISCINC -> 10
                InvestTxnType.MISCEXP -> 11
                InvestTxnType.BANK -> 0
            }
        }
    }
}
