/*
 * Builds the asset allocation report: a configuration panel collects the date range, grouping
 * interval, report currency, account filters and a debt toggle, and generate() turns them into a
 * Report2 table. The table lists balances per account, grouped by classification, type and
 * subtype, with a block of four columns for each interval end date. setParameters loads saved
 * settings into the widgets that getConfigPanel creates. generate reads those widgets back into a
 * SyncRecord, resolves the dates, fetches per-date type balances from AssetAllocationGraph, then
 * walks the ordered keys to add header, account, subtotal, type total and grand total rows. The
 * row builders share per-date total arrays that generate passes in. Data export mode hides the
 * display column, shows the export columns, drops separators and styling, and fills record keys.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.AssetTypeGroup
import com.pelnovia.apps.md.controller.AssetTypeGroup.AssetClassification.ASSET
import com.pelnovia.apps.md.controller.AssetTypeGroup.AssetClassification.DEBT
import com.pelnovia.apps.md.controller.AssetTypeGroup.AssetClassificationTypeSubType
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.gui.select.IAccountSelector
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import java.text.SimpleDateFormat
import java.util.TreeSet
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.collections.arrayListOf
import kotlin.math.max

/**
 * The widget fields stay null until getConfigPanel runs, and setParameters and generate
 * dereference them with !!, so the panel must be built before either is called.
 */
class AssetAllocationReport : ReportGenerator() {
  /**
   * Fixed column IDs, used through .name. repeating_cols_start is a hidden marker column; the
   * dated columns that follow it are named from each interval end date, for example
   * 20240331_value, not from these entries.
   */
  private enum class ColumnID {
    asset_type_account, classification, type, sub_type,
    account, ticker,
    report_currency,
    repeating_cols_start, value, type_pct, classification_pct, total_pct,
    full_account_path, base_account, account_type, status, incl_networth,
    record_key
  }

  override fun getName(): String {
    return strings.graph_asset_alloc
  }

  override fun isDefaultLandscape(): Boolean {
    return false
  }

  override fun canGenerateExportData(): Boolean {
    return true
  }

  /** Return a map of <KEY,DESCRIPTION> for export record keys.  Used in export headers for reference.  */
  override fun getExportKeyDescriptions(): Map<String, String> {
    // Keys are the enum constant names, the same text that addRecordKey writes into the record_key
    // column.
    return RecordKey.entries.associate { it.name to it.description(strings) }
  }

  // config panel UI
  private var intervalChoice: IntervalChooser? = null
  /**
   * Lists currencies only, not securities; generate falls back to the book base currency when
   * nothing usable is selected.
   */
  private var currencyChoice: JComboBox<CurrencyType>? = null
  private var accountList: AccountSelectList? = null
  private var onlyShowActiveAcctsCheckBox: JCheckBox? = null
  private var onlyShowNWAccountsBox: JCheckBox? = null
  /**
   * Switching this box rebuilds the account filter so debt types enter or leave the selector. It
   * also controls whether the %-of-classification columns and the separate asset, debt and net
   * grand total rows appear.
   */
  private var includeDebtNegativeBalancesCheckBox: JCheckBox? = null


  /**
   * Returns the cached panel unless reset is requested; otherwise it rebuilds every widget and
   * lays them out with labels in grid column 1 and fields in column 2, with y advancing one row
   * per widget. Synchronized on the report instance.
   */
  @Synchronized
  override fun getConfigPanel(reset: Boolean): JPanel {
    if (!reset && configPanel != null) {
      return configPanel
    }
    // Year to date is passed as the default range option.
    setupConfigPanel(reset, DateRangeOption.DR_YEAR_TO_DATE, true, arrayListOf(DateRangeOption.DR_NEXT_MONTH))

    val mdGUI: MDResourceProvider = this.mdGUI as MDResourceProvider

    // setup interval choice
    val intervals = arrayOf(
      TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR, TimeInterval.FISCAL_YEAR
    )
    // Index 0 preselects NONE, which generate treats as a single as-of date report with one column
    // block.
    intervalChoice = IntervalChooser(mdGUI, true, intervals, 0)

    // setup currency choice
    // Only options are currencies. Could use user report currency instead.
    currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))

    onlyShowActiveAcctsCheckBox = JCheckBox(strings.only_show_active_accounts)
    onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
    // The listener hands the current filter to buildAccountFilter before replacing it, so
    // exclusions the user made earlier carry over to the rebuilt filter.
    includeDebtNegativeBalancesCheckBox = JCheckBox(strings.include_debt_negative_balances).apply {
      addItemListener {
        accountList?.let { accts ->
          accts.setAccountFilter(buildAccountFilter(accts.accountFilter))
        }
      }
    }

    // Runs after the debt checkbox exists, because buildAccountFilter reads that box's state.
    setupAccountSelector()

    // layout panel
    var y = 0
    // addToPanel returns the number of grid rows it used, so the later widgets start below the
    // date range controls.
    y += dateRanger.addToPanel(configPanel, 1, y, true)

    // group by
    configPanel.add(JLabel(strings.graph_groupby.getLabelify()), GridC.getc(1, y).label())
    configPanel.add(intervalChoice!!, GridC.getc(2, y).field())
    y += 1

    // currency
    if (this.mdGUI.main.sourceInformation.multiCurrencyEnabled) {
      configPanel.add(JLabel(strings.report_currency.getLabelify()), GridC.getc(1, y).label())
      configPanel.add(currencyChoice!!, GridC.getc(2, y).field())
      y += 1
    }

    configPanel.add(onlyShowActiveAcctsCheckBox!!, GridC.getc(2, y).field())
    y += 1

    configPanel.add(onlyShowNWAccountsBox!!, GridC.getc(2, y).field())
    y += 1

    // accounts
    configPanel.add(JLabel(strings.accounts.getLabelify()), GridC.getc(1, y).label())
    // The selector view gets both weights and fills both directions, so it takes the spare space
    // in the panel.
    accountList?.apply {
      layoutComponentUI()
      configPanel.add(view, GridC.getc(2, y).field().wxy(1f, 1f).fillboth())
      y += 1
    }

    configPanel.add(includeDebtNegativeBalancesCheckBox!!, GridC.getc(2, y).field())

    return configPanel
  }

  /**
   * Builds or resets the panel first so every widget exists. group_by, to_curr_id and accounts are
   * applied only when present; the three checkboxes are always set, to false when their key is
   * absent.
   */
  override fun setParameters(settings: SyncRecord?) {
    val reset: Boolean = checkForResetSignal(settings)
    getConfigPanel(reset)
    val loadSettings: SyncRecord = checkForDefaultSettings(settings, reset)

    // date range & other standard settings
    dateRanger.loadFromParameters(loadSettings)
    if (loadSettings.containsKey("group_by")) {
      intervalChoice!!.selectFromParams(loadSettings.getStr("group_by", ""))
    }
    // currency choice, if stored
    if (loadSettings.containsKey("to_curr_id")) {
      // The current selection, or else the base currency, is only the fallback ID; an ID that
      // ctable does not know leaves the selection unchanged.
      val ctDefault: CurrencyType = currencyChoice?.selectedItem as? CurrencyType ?: book.currencies.baseType
      val toCurrID: String = loadSettings.getStr("to_curr_id", ctDefault.idString)
      val ct: CurrencyType? = ctable.getCurrencyByIDString(toCurrID)
      ct?.let { currencyChoice?.selectedItem = ct }
    }

    onlyShowActiveAcctsCheckBox!!.setSelected(loadSettings.getBoolean("only_show_active_accts", false))
    onlyShowNWAccountsBox!!.setSelected(loadSettings.getBoolean("only_show_networth_accts", false))
    includeDebtNegativeBalancesCheckBox!!.setSelected(loadSettings.getBoolean("include_debt_negative_balances", false))

    if (loadSettings.containsKey("accounts")) {
      // Decodes the account list in the form that generate writes with encodeAcctList.
      GraphReportUtil.selectIndices(book, loadSettings.getStr("accounts", ""), accountList as IAccountSelector?)
    }
  }

  /**
   * Releases the account selector when the report goes away.
   */
  override fun goneAway() {
    accountList?.cleanUp()
  }

  /**
   * Returns null when no report can be built: no record dates are found, the date range is invalid
   * or reversed, every balance is empty or zero, or no rows were added. Otherwise the settings are
   * written to a SyncRecord under the keys setParameters reads, and stored with the report.
   */
  @Throws(Exception::class)
  override fun generate(): Any? {
    val settings = SyncRecord()

    // get report settings
    loadSettingsFromPreferences()

    // store non-preference settings
    settings.put("group_by", intervalChoice!!.selectedInterval.configKey)
    val s = currencyChoice!!.selectedItem
    // A null or non-currency selection falls back to the book base currency; ct is the target
    // currency for every amount in the report.
    val ct: CurrencyType = s as? CurrencyType ?: this.book.currencies.baseType
    settings.put("to_curr_id", ct.idString)

    val onlyShowActiveAccts = onlyShowActiveAcctsCheckBox!!.isSelected
    settings.put("only_show_active_accts", onlyShowActiveAccts)

    val onlyShowNWAccounts = onlyShowNWAccountsBox!!.isSelected
    settings.put("only_show_networth_accts", onlyShowNWAccounts)

    val includeDebtNegativeBalances = includeDebtNegativeBalancesCheckBox!!.isSelected
    settings.put("include_debt_negative_balances", includeDebtNegativeBalances)

    val requestedAccts = accountList!!.accountFilter
    // Saved in the encoding that setParameters decodes with selectIndices.
    settings.put("accounts", GraphReportUtil.encodeAcctList(accountList as IAccountSelector))

    // We follow user selection for showing/hiding Net Worth accounts here.
    val nwcRelaxed = NetWorthCalculator(this.book, ct).apply {
      // Relaxed calculator: when the net-worth-only box is off, account-level net worth flags are
      // ignored, so flagged accounts can still reach the account list.
      ignoreAccountSpecificNetWorthFlags = !onlyShowNWAccounts
    }
    val nwFilterRelaxedNWAccts = nwcRelaxed.getAccountFilter()

    // This filter always honours the account specific net worth flags
    val nwcExcludeDebtNWAccts = NetWorthCalculator(this.book, ct).apply {
      // The strict calculator does not pick accounts. Its filter goes to the row builders, which
      // mark accounts that are net worth eligible but rejected by it, using a coloured name cell
      // on screen and "no" in incl_networth.
      ignoreAccountSpecificNetWorthFlags = false
    }
    val nwFilterExcludeDebtNWAccts = nwcExcludeDebtNWAccts.accountFilter

    val requestedAcctList = requestedAccts.buildIncludedAccountList(this.book)

    // The active-only flag and the relaxed filter are handed to buildParentChildAccountList, which
    // produces the account set used for balances and date detection.
    val selectedAccts = AssetAllocationGraph.buildParentChildAccountList(requestedAcctList.filterNotNull(), onlyShowActiveAccts, nwFilterRelaxedNWAccts)

    // get date range and trim it to data if selected (or conflict with min/max dates)
    var dateRange = dateRanger.dateRange
    // Stored before any adjustment, so the saved settings keep the user's range rather than the
    // trimmed one.
    dateRanger.storeToParameters(settings)

    val today = DateUtil.getStrippedDateInt()
    var endDate = dateRange.endDateInt
    var beginDate = dateRange.startDateInt

    // determine if we should calculate the min/max dates from the records
    val autoDetectMinMaxDates = when {
      dateRanger.allDatesSelected -> true // select min & max
      dateRanger.isCustomAsOfDatesSelected && (beginDate == DateRange().startDateInt || endDate == DateRange().endDateInt) -> true
      else -> false
    }
    // Preset ranges, which are neither all as-of nor custom as-of, can only have their end date
    // trimmed.
    val autoRangeDates = !dateRanger.isAllAsOfDatesSelected && !dateRanger.isCustomAsOfDatesSelected

    // Record dates are scanned only when needed: for auto-detect, or when a preset range ends
    // after today. A null scan result ends generation with no report.
    if (autoDetectMinMaxDates || (autoRangeDates && endDate > today)) {
      val minMaxDatesDetected =
        NetWorthCalculator.AccountBalancesByAsOfDates.preCalculateMinMaxRecordDates(this.book, selectedAccts, endDate) ?: return null
      if (autoDetectMinMaxDates) {
        val minDate = minMaxDatesDetected.startDateInt
        val maxDate = minMaxDatesDetected.endDateInt
        if (dateRanger.allDatesSelected || beginDate == DateRange().startDateInt) beginDate = minDate
        // The end date is never earlier than today, so a book whose records stop in the past still
        // reports through today.
        if (dateRanger.allDatesSelected || endDate == DateRange().endDateInt) endDate = max(maxDate, today)
      } else if (autoRangeDates) {
        // set end date if there are no later transactions than today (so the last data point isn't beyond the end of the data)
        val maxTxnDate = minMaxDatesDetected.endDateInt
        // Example: today 20240615, range end 20240731 and latest record 20240620 give an end of
        // 20240620; a latest record of 20240601 gives today, 20240615. Ranges that start after
        // today are left as they are.
        if (beginDate <= today && endDate > today && maxTxnDate < endDate) {
          endDate = max(maxTxnDate, today)
        }
      }
    }

    // Stops before building intervals when either date fails YYYYMMDD validation or the start is
    // after the end.
    if (DateUtil.getValidYYYYMMDD(beginDate) == null || DateUtil.getValidYYYYMMDD(endDate) == null || beginDate > endDate) {
      AppDebug.ALL.log("LOGIC ERROR: Invalid date detected - start: $beginDate - end: $endDate")
      return null
    }
    // Read before the range is rebuilt from the adjusted dates, so the subtitle and export info
    // can still say all dates.
    val requestedAllDates = dateRange.allDates
    dateRange = DateRange(beginDate, endDate)

    // get the interval list
    val interval = intervalChoice!!.selectedInterval
    // Intervals span the adjusted range; each interval's end date becomes one as-of date and one
    // block of four columns.
    val intervalDateRanges = TimeIntervalUtil.getDateIntervalList(this._dateFormat, dateRange, interval, true)

    // make sure the interval list is valid
    val numIntervals = intervalDateRanges.size
    // An empty interval list throws IllegalArgumentException rather than returning null.
    require(numIntervals > 0)

    // determine if as of date or date range
    val singleAsOfDate = interval == TimeInterval.NONE

    // build report
    val rpt = Report2()

    // Build subtitle for report with date range and reporting currency
    val subTitleStr = if (singleAsOfDate) {
      // A single as-of report shows only the end date in its subtitle.
      strings.as_of.getLabelify() + _dateFormat.format(dateRange.endDateInt)
    } else {
      strings.date_range.getLabelify() + if (requestedAllDates) {
        strings.all_dates + " (" + _dateFormat.format(dateRange.startDateInt) + " - " + _dateFormat.format(dateRange.endDateInt) + ")"
      } else "" + dateRange.format(_dateFormat)
    }

    // cache dates for export
    if (singleAsOfDate) { // single date
      rpt.exportInfo.put("AS_OF", _dateFormat.format(dateRange.endDateInt))
    } else { // date range
      rpt.exportInfo.put("DATE_RANGE", if (requestedAllDates) {
        strings.all_dates + " (" + _dateFormat.format(dateRange.startDateInt) + " - " + _dateFormat.format(dateRange.endDateInt) + ")"
      } else dateRange.format(_dateFormat)
                         )
    }
    // cache reporting currency
    if (ct == book.currencies.baseType) {
      // The flag is written only when the report currency is the book base currency and is absent
      // otherwise.
      rpt.exportInfo.put("BASE_CURRENCY", "true")
    }

    rpt.title = getName()
    // The subtitle ends with the report currency ID, marked as the base currency when it is the
    // book's base.
    rpt.subTitle = subTitleStr + " - " + strings.report_currency.getLabelify() + ct.idString + if (ct == book.currencies.baseType) " (${strings.base_currency})" else ""
    rpt.setHideBlankColumns(false)
    // Column titles put their parts on separate lines on screen and on one line in export.
    val titleDelim = if (isDataExportMode) " " else "\n"

    // column headers
    rpt.addColumn(ColumnID.asset_type_account.name).title(strings.type + titleDelim + strings.table_column_account).hidden(isDataExportMode)
    // data export mode only
    rpt.addColumn(ColumnID.classification.name).title(strings.acct_type4300s + "_" + strings.debt).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.type.name).title(strings.sec_type).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.sub_type.name).title(strings.sec_subtype).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.account.name).title(strings.account).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.ticker.name).title(strings.table_column_ticker).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.report_currency.name).title(strings.report_currency).hidden(!isDataExportMode)

    // Example: a quarterly range with 3 intervals gives 12 dated columns, ordered value, % of
    // type, % of classification and % of total for each date.
    val numDatedColumns = numIntervals * 4  // one column for value, one for % of type, one for % of asset/debt, and one showing this as a % of total

    val datedColumnNames = Array(numDatedColumns) { "" }
    val datedColumnTitles = Array(numDatedColumns) { "" }
    val datedColumnTooltips = arrayOfNulls<String>(numDatedColumns)
    val datedColumnHidden = BooleanArray(numDatedColumns)
    var columnIdx = 0

    // build column titles
    for (id in intervalDateRanges) {
      val dt = id.endDateInt
      val formattedDateTitleStr = columnTitle(id, interval)

      // In export, the interval title is prefixed to each percent column title so that columns
      // from different dates can be told apart; on screen the prefix is empty.
      val columnTitlePrefix = when {
        isDataExportMode && !singleAsOfDate -> "${formattedDateTitleStr}_"
        else -> ""
      }

      // Names use the interval end date int, for example 20240331_value. The row builders rely on
      // these exact names when they check or look up cells.
      val columnCurrentBalance = "${dt}_value"

      datedColumnNames[columnIdx] = columnCurrentBalance
      datedColumnTooltips[columnIdx] = columnTooltip(id)
      datedColumnTitles[columnIdx] = when {
        singleAsOfDate -> strings.as_of + titleDelim + _dateFormat.format(id.endDateInt)
        else -> formattedDateTitleStr
      }
      datedColumnHidden[columnIdx] = false // never hidden
      columnIdx++

      val columnPercentOfType = "${dt}_type_pct"
      datedColumnNames[columnIdx] = columnPercentOfType
      datedColumnTitles[columnIdx] = "$columnTitlePrefix" + "%" + titleDelim + strings.sec_type
      datedColumnHidden[columnIdx] = false
      columnIdx++

      val columnPercentOfAsset = "${dt}_classification_pct"
      datedColumnNames[columnIdx] = columnPercentOfAsset
      datedColumnTitles[columnIdx] = "$columnTitlePrefix" + "%" + titleDelim + strings.home_asset_balances + " / " + strings.debt
      // Only the %-of-classification column is conditional: it is hidden when debt balances are
      // excluded.
      datedColumnHidden[columnIdx] = !includeDebtNegativeBalances
      columnIdx++

      val columnPercentOfTotal = "${dt}_total_pct"
      datedColumnNames[columnIdx] = columnPercentOfTotal
      datedColumnTitles[columnIdx] = "$columnTitlePrefix" + "%" + titleDelim + strings.report_total
      datedColumnHidden[columnIdx] = false
      columnIdx++
    }

    // Checks that exactly four columns were filled for each interval.
    require(columnIdx == numDatedColumns)

    // add columns (account cell + dated columns + reference + export cols)
    rpt.addColumn(ColumnID.repeating_cols_start.name).hidden(true)
    datedColumnTitles.indices.forEach { i ->
      rpt.addColumn(datedColumnNames[i]).title(datedColumnTitles[i]).description(datedColumnTooltips[i]).hidden(datedColumnHidden[i]).defaultAlignment(CellStyle.Alignment.RIGHT)
    }
    // data export mode only
    rpt.addColumn(ColumnID.full_account_path.name).title(strings.full_account_path).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.base_account.name).title(strings.acct_type0).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.account_type.name).title(strings.account_type).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.status.name).title(strings.status).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.incl_networth.name).title(strings.net_worth).hidden(!isDataExportMode)
    rpt.addColumn(ColumnID.record_key.name).title(strings.export_record_key).hidden(!isDataExportMode).description(strings.xprt_key)

    // lock down the account column
    if (!isDataExportMode) {
      // On screen, pins the combined type/account column to the left.
      rpt.setLeftPinnedColumnID(ColumnID.asset_type_account.name)
    }

    // Build asset account rows
    val intervalAsOfDates = intervalDateRanges.map { it.endDateInt }.toIntArray()

    // One map per as-of date, in the same order as intervalAsOfDates, from each
    // classification/type/subtype key to its AssetTypeGroup of accounts and balances.
    val results = AssetAllocationGraph.fastBuildTypeBalances(mdGUI.resources, book, selectedAccts, ct, intervalAsOfDates, includeDebtNegativeBalances)

    var isEmptyReport = true

    // build set of unique asset types for ordering
    val assetTypes: TreeSet<AssetClassificationTypeSubType> = TreeSet(AssetClassificationTypeSubType.COMPARATOR)
    // Per-date grand totals by classification; a group that is neither ASSET nor DEBT adds to
    // neither array.
    val assetTotals: LongArray = LongArray(results.size) { 0 } // total sum of asset accounts
    val debtTotals: LongArray = LongArray(results.size) { 0 } // total sum of debt accounts

    results.forEachIndexed { irc, resultsDatedRow ->
      assetTypes.addAll(resultsDatedRow.keys)
      // get total balances
      resultsDatedRow.values.forEach { atd ->
        val balance = atd.getTotalBalance(includeDebtNegativeBalances)
        if (atd.assetClassificationTypeSubType?.assetClassification() == ASSET) {
          assetTotals[irc] += balance
        }
        if (atd.assetClassificationTypeSubType?.assetClassification() == DEBT) {
          debtTotals[irc] += balance
        }
        // The report counts as empty only if every group on every date has no accounts or a zero
        // total; an empty results list also leaves it empty.
        isEmptyReport = isEmptyReport && (atd.accountList.isEmpty() || balance == 0L)
      }
    }
    if (isEmptyReport) return null

    // numInSameType counts consecutive subtypes of the current type, and typeAssetTotals and
    // typeDebtTotals accumulate across those subtypes until the type changes.
    var numInSameType = 0
    val typeAssetTotals = LongArray(results.size) // sum of asset accounts of the current type
    val typeDebtTotals = LongArray(results.size) // sum of debt accounts of the current type

    var lastAssetClassificationTypeSubType: AssetClassificationTypeSubType? = null
    // iterate by type (includes grouping breakdown and accounts)
    for (assetClassificationTypeSubType in assetTypes) {
      // Example: for keys (Stocks, Large), (Stocks, Small), (Bonds, none), the second Stocks key
      // raises the count to 2. Reaching Bonds adds a Stocks total row, clears the sums and
      // restarts the count at 1. Bonds has one subtype, so on screen it gets no type total.
      if (lastAssetClassificationTypeSubType != null && lastAssetClassificationTypeSubType.assetType() == assetClassificationTypeSubType.assetType()) {
        numInSameType++
      } else {
        lastAssetClassificationTypeSubType?.let {
          // add type total if there was more than a single subtype added (always in data export)
          if (numInSameType > 1 || isDataExportMode) {
            // The type total row is keyed by the type alone, with a null subtype.
            addTypeTotalRow(rpt, AssetClassificationTypeSubType(it.assetClassification(), it.assetType(), null), intervalAsOfDates, ct, typeAssetTotals, typeDebtTotals, assetTotals, debtTotals)
            addSepRow(rpt)
          }
        }
        // if finished with type, clear out type totals
        typeAssetTotals.fill(0L)
        typeDebtTotals.fill(0L)
        numInSameType = 1
      }

      addTypeHeaderRow(rpt, assetClassificationTypeSubType, ct)

      // prep set in case account shows up in multiple rows in result set (such as with securities held in multiple accounts)
      val accountSet = LinkedHashSet<Account>()
      val subTypeAssetTotals = LongArray(results.size)
      val subTypeDebtTotals = LongArray(results.size)

      // process typed accounts for each date
      results.forEachIndexed { di, datedRowResults ->
        val accountsByType = datedRowResults[assetClassificationTypeSubType]
        if (accountsByType == null) {
          // no accounts of this type found for given as of date
          return@forEachIndexed
        }
        accountSet.addAll(accountsByType.accountList)
        // Each date's total for this key is added to both the running type sums and this key's own
        // sums, split by classification.
        val balanceForDate = accountsByType.getTotalBalance(includeDebtNegativeBalances)
        if (accountsByType.assetClassificationTypeSubType?.assetClassification() == ASSET) {
          typeAssetTotals[di] += balanceForDate
          subTypeAssetTotals[di] += balanceForDate
        }
        if (accountsByType.assetClassificationTypeSubType?.assetClassification() == DEBT) {
          typeDebtTotals[di] += balanceForDate
          subTypeDebtTotals[di] += balanceForDate
        }
      }

      // sort accounts for minor type
      val sortedTypeAccountList = accountSet.sortedWith(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)

      // build row of results
      for (account in sortedTypeAccountList) {
        // Each account row looks up its own balance per date and leaves blank cells on dates where
        // the account is missing.
        addAccountRow(rpt, account, assetClassificationTypeSubType, intervalAsOfDates, results, assetTotals, debtTotals, ct, includeDebtNegativeBalances, nwFilterExcludeDebtNWAccts)
      }

      // add subtype total
      addSubtotalRow(rpt, assetClassificationTypeSubType, intervalAsOfDates, ct, subTypeAssetTotals, subTypeDebtTotals, assetTotals, debtTotals)

      lastAssetClassificationTypeSubType = assetClassificationTypeSubType

      addSepRow(rpt)
    }

    // add final type total
    if (lastAssetClassificationTypeSubType != null) {
      if (numInSameType > 1 || isDataExportMode) {
        val major = lastAssetClassificationTypeSubType.assetType()
        lastAssetClassificationTypeSubType = AssetClassificationTypeSubType(lastAssetClassificationTypeSubType.assetClassification(), major, null)
        addTypeTotalRow(rpt, lastAssetClassificationTypeSubType, intervalAsOfDates, ct, typeAssetTotals, typeDebtTotals, assetTotals, debtTotals)
        addSepRow(rpt)
      }
    }

    // report will be empty if there are no account rows
    if (rpt.rowCount <= 0) return null

    // add grand total
    addGrandTotalRow(rpt, intervalAsOfDates, ct, assetTotals, debtTotals, includeDebtNegativeBalances)

    // save config settings
    storeReportSettings(settings, rpt)
    return rpt
  }

  /**
   * Creates the selector in type mode with child accounts auto-selected, using a fresh filter with
   * no earlier exclusions.
   */
  private fun setupAccountSelector() {
    val accountFilter = buildAccountFilter(null)
    val accountList = AccountSelectList(mdGUI).apply {
      setAccountFilter(accountFilter)
      setMode(AccountSelectListMode.MODE_TYPE)
      setAutoSelectChildAccounts(true)
    }
    this.accountList = accountList
  }

  /**
   * Allows every asset type except SECURITY, plus the debt types when the debt box is checked;
   * before the box exists this counts as unchecked. Given an earlier filter, accounts whose type
   * it allowed but which it did not include stay excluded. Accounts of newly allowed types, such
   * as debt accounts just switched on, start included.
   */
  private fun buildAccountFilter(existing: AccountFilter?): AccountFilter {
    val includeDebtNegativeBalances = includeDebtNegativeBalancesCheckBox?.isSelected ?: false

    val filter = AccountFilter("all_accounts")
    AssetTypeGroup.ASSET_TYPES.filter { it != Account.AccountType.SECURITY }.forEach { at -> filter.addAllowedType(at) }
    if (includeDebtNegativeBalances) AssetTypeGroup.DEBT_TYPES.forEach { dt -> filter.addAllowedType(dt) }


    filter.setFullList(FullAccountList(book, filter, true))

    // allow previously excluded accounts to remain excluded
    existing?.let { prevSel ->
      val prevAllowedAccountTypes = prevSel.allowedTypes
      filter.buildIncludedAccountList(book).forEach { account ->
        if (prevAllowedAccountTypes.contains(account.accountType)) {
          if (!prevSel.filter(account)) {  // if not included by previous selection, set to excluded
            filter.exclude(account)
          }
        }
      }
    }

    return filter
  }

  /**
   * Prefixed to subtotal labels and, on screen, to the asset and debt grand total titles.
   */
  private val SUBTOTAL_INDENT = "      "
  /**
   * Adds a label row for one key ahead of its account rows. The row holds no amounts and, like the
   * total rows, is left out of an export when totals are switched off.
   */
  private fun addTypeHeaderRow(rpt: Report2, assetClassificationTypeSubType: AssetClassificationTypeSubType, targetCurrency: CurrencyType) {
    if (shouldSkipTotalsWhenDataExport()) return
    val type = assetClassificationTypeSubType.getDisplayName(res, false)
    val row: ReportRow = rpt.addRow()
    val atCell = row.getCell(ColumnID.asset_type_account.name)?.text(type)?.description(type)
    row.getCell(ColumnID.classification.name)?.text(assetClassificationTypeSubType.assetClassification()?.getDisplayName(res) ?: "?")
    row.getCell(ColumnID.type.name)?.text(assetClassificationTypeSubType.assetType())
    row.getCell(ColumnID.sub_type.name)?.text(assetClassificationTypeSubType.assetSubType())
    row.getCell(ColumnID.report_currency.name)?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)
    addRecordKey(row, RecordKey.ATH)
    if (!isDataExportMode) {
      atCell?.styleBold()
    }
  }

  /**
   * Adds one account's row for a key, with four cells per as-of date: the balance, the share of
   * the key from getPercent, the share of the classification grand total, and the share of the net
   * grand total. Example: a balance of 2,500 with an asset total of 10,000 and a net total of
   * 8,000 shows 25.00 and 31.25 on screen, or 0.25 and 0.3125 in export.
   */
  private fun addAccountRow(
    rpt: Report2,
    account: Account,
    assetClassificationTypeSubType: AssetClassificationTypeSubType,
    intervalAsOfDates: IntArray,
    assetResultsByDate: List<Map<AssetClassificationTypeSubType, AssetTypeGroup>>,
    assetTotals: LongArray,
    debtTotals: LongArray,
    targetCurrency: CurrencyType,
    includeDebtNegativeBalances: Boolean,
    generalNWFilter: AcctFilter
  ) {
    val netTotals = getNetTotals(assetTotals, debtTotals)

    // Flagged when the account is net worth eligible but the strict net worth filter rejects it.
    val usuallyExcludeNW = account.isAccountNetWorthEligible && !generalNWFilter.matches(account)
    val isInactive = account.accountOrParentIsInactive
    val isSecAcct = account.accountType == Account.AccountType.SECURITY

    val descTypeStr =
      assetClassificationTypeSubType.getDisplayName(res, true)

    val row = rpt.addRow()
    val acctCell = row.getCell(ColumnID.asset_type_account.name)?.text(account.fullAccountName)?.description(descTypeStr)
    row.getCell(ColumnID.classification.name)?.text(assetClassificationTypeSubType.assetClassification()?.getDisplayName(res) ?: "?")
    row.getCell(ColumnID.type.name)?.text(assetClassificationTypeSubType.assetType())
    row.getCell(ColumnID.sub_type.name)?.text(assetClassificationTypeSubType.assetSubType())
    row.getCell(ColumnID.account.name)?.text(account.accountName)
    if (isSecAcct) {
      row.getCell(ColumnID.ticker.name)?.text(getCurrencyIDStr(account.currencyType))?.reference(account.currencyType)
    }
    row.getCell(ColumnID.report_currency.name)?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)

    row.getCell(ColumnID.repeating_cols_start.name)
    intervalAsOfDates.forEachIndexed { idx, dt ->
      val balsForType = assetResultsByDate[idx]
      val balsForMinorType = balsForType[assetClassificationTypeSubType]
      // skipCells(4) keeps later dates aligned with their columns when the account is missing from
      // this key on some date.
      if (balsForMinorType == null || !balsForMinorType.accountList.contains(account)) {
        // this Account wasn't found for this result set, skip all four dated cells
        row.skipCells(4)
      } else {
        val balance = balsForMinorType.getBalance(account, includeDebtNegativeBalances)
        val balanceCell = row.addCell(formatValue(targetCurrency, balance, true))
        // Fails if the row's next cell is not this date's value column.
        require(balanceCell.column.columnID == "${dt}_value")
        if (!isDataExportMode) {
          balanceCell.colorForAmount(balance)
        }
        val typePctCell = row.addCell(formatPercent(balsForMinorType.getPercent(account, includeDebtNegativeBalances), false))
        if (!isDataExportMode) {
          typePctCell.colorForAmount(balance)
        }
        // The denominator is the grand total of the row's own classification; an unclassified key
        // gets 0 and therefore shows 0%.
        val balForMajorType = when (assetClassificationTypeSubType.assetClassification()) {
          ASSET -> assetTotals[idx]
          DEBT -> debtTotals[idx]
          else -> 0L
        }
        // A zero classification total gives 0 instead of dividing by zero.
        val assetType4300CellValue = when {
          balForMajorType == 0L -> 0.0
          else -> targetCurrency.getDoubleValue(balance) / targetCurrency.getDoubleValue(balForMajorType)
        }
        val assetCell = row.addCell(formatPercent(assetType4300CellValue))
        if (!isDataExportMode) {
          assetCell.colorForAmount(balance)
        }
        val totalCellPct = when {
          netTotals[idx] == 0L -> 0.0
          else -> targetCurrency.getDoubleValue(balance) / targetCurrency.getDoubleValue(netTotals[idx])
        }
        val totalCell = row.addCell(formatPercent(totalCellPct))
        if (!isDataExportMode) {
          totalCell.colorForAmount(balance)
        }
      }
    }
    // add data export report cols
    addReportRowTail(row, RecordKey.AAR, account, generalNWFilter, strings)

    // The default reference ties the whole row to the account.
    row.setDefaultReference(account)
    if (!isDataExportMode) {
      // Only the account name cell is recoloured and given status text.
      addStatusColorAndDescriptionToCells(usuallyExcludeNW, isInactive, false, acctCell)
    }
  }

  /**
   * Adds the total row for one key. The value is the key's asset plus debt sum, % of type is fixed
   * at 100%, % of classification is the key's classified sum over the classification grand total,
   * and % of total is the key's net sum over the net grand total.
   */
  private fun addSubtotalRow(
    rpt: Report2,
    assetClassificationTypeSubType: AssetClassificationTypeSubType,
    intervalAsOfDates: IntArray, targetCurrency: CurrencyType,
    subAssetTotals: LongArray, subDebtTotals: LongArray, grandAssetTotals: LongArray, grandDebtTotals: LongArray,
  ) {

    if (shouldSkipTotalsWhenDataExport()) return

    // a blank subtype is labeled as a type total (never in data export mode)
    val isMajorTypeOnly = when {
      isDataExportMode -> false
      else -> assetClassificationTypeSubType.assetSubType().isNullOrBlank()
    }

    val totalSubtotalLabel = "${(if (isMajorTypeOnly) strings.report_total else strings.report_subtotal_for).getLabelify()}${assetClassificationTypeSubType.getDisplayName(res, false)}"
    val header = "$SUBTOTAL_INDENT${assetClassificationTypeSubType.getDisplayName(res, false)}${if (isMajorTypeOnly) strings.report_total_suffix else strings.report_subtotal_suffix}"
    val recordKey = if (isMajorTypeOnly) RecordKey.ATT else RecordKey.ASTST

    // add net totals for each interval
    val netSubAssetTotals = getNetTotals(subAssetTotals, subDebtTotals)
    val netGrandAssetTotals = getNetTotals(grandAssetTotals, grandDebtTotals)

    val descTypeStr = assetClassificationTypeSubType.getDisplayName(res, true)
    val row = rpt.addRow()

    row.getCell(ColumnID.asset_type_account.name)?.text(header)?.description(descTypeStr)
    row.getCell(ColumnID.classification.name)?.text(assetClassificationTypeSubType.assetClassification()?.getDisplayName(res) ?: "?")
    row.getCell(ColumnID.type.name)?.text(assetClassificationTypeSubType.assetType())
    row.getCell(ColumnID.sub_type.name)?.text(assetClassificationTypeSubType.assetSubType())
    row.getCell(ColumnID.account.name)?.text(totalSubtotalLabel)
    row.getCell(ColumnID.report_currency.name)?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)

    row.getCell(ColumnID.repeating_cols_start.name)
    intervalAsOfDates.forEachIndexed { idx, dt ->
      val subtotalCell = row.addCell(formatValue(targetCurrency, netSubAssetTotals[idx], true))
      require(subtotalCell.column.columnID == "${dt}_value")
      if (!isDataExportMode) {
        subtotalCell.totalSubtotal()
        subtotalCell.colorForAmount(netSubAssetTotals[idx])
      }
      // A subtotal covers all of its key, so this cell is always 1.0.
      val pctOfMinorCell = row.addCell(formatPercent(1.0))
      if (!isDataExportMode) {
        pctOfMinorCell.totalSubtotal()
        pctOfMinorCell.colorForAmount(netSubAssetTotals[idx])
      }
      // The %-of-classification cell compares only the matching classification's sums, so the
      // share is taken within assets or within debt.
      val balForMinorType = when (assetClassificationTypeSubType.assetClassification()) {
        ASSET -> subAssetTotals[idx]
        DEBT -> subDebtTotals[idx]
        else -> 0L
      }
      val balForMajorType = when (assetClassificationTypeSubType.assetClassification()) {
        ASSET -> grandAssetTotals[idx]
        DEBT -> grandDebtTotals[idx]
        else -> 0L
      }
      val assetType4300CellValue = when {
        balForMajorType == 0L -> 0.0
        else -> targetCurrency.getDoubleValue(balForMinorType) / targetCurrency.getDoubleValue(balForMajorType)
      }
      val pctOfAssetTotalCell = row.addCell(formatPercent(assetType4300CellValue))
      if (!isDataExportMode) {
        pctOfAssetTotalCell.totalSubtotal()
        pctOfAssetTotalCell.colorForAmount(balForMinorType)
      }
      val pctCell = when {
        netGrandAssetTotals[idx] == 0L -> 0.0
        else -> targetCurrency.getDoubleValue(netSubAssetTotals[idx]) / targetCurrency.getDoubleValue(netGrandAssetTotals[idx])
      }
      val totalCell = row.addCell(formatPercent(pctCell))
      if (!isDataExportMode) {
        totalCell.totalSubtotal()
        totalCell.colorForAmount(netSubAssetTotals[idx])
      }
    }
    // data export: empty rest of data export report cols
    addReportRowTail(row, recordKey, null, null, strings)
    if (!isDataExportMode) {
      row.setDefaultStyle(CellStyle.Style.BOLD)
    }
  }

  /**
   * Adds the total across every subtype of one type, from the sums accumulated in generate. On
   * screen % of type is left blank because the row spans several subtypes; export writes 1.0
   * there.
   */
  private fun addTypeTotalRow(
    rpt: Report2,
    assetClassificationTypeSubType: AssetClassificationTypeSubType,
    intervalAsOfDates: IntArray,
    targetCurrency: CurrencyType,
    typeAssetTotals: LongArray,
    typeDebtTotals: LongArray,
    grandAssetTotals: LongArray,
    grandDebtTotals: LongArray
  ) {
    if (shouldSkipTotalsWhenDataExport()) return

    // Labels use the raw assetType() text, not the localized display name used by the other rows.
    val totalSubtotalLabel = "${strings.report_total.getLabelify()}${assetClassificationTypeSubType.assetType()}"
    val header = "${assetClassificationTypeSubType.assetType()}${strings.report_total_suffix}"

    // add net totals for each interval
    val netTypeAssetTotals = getNetTotals(typeAssetTotals, typeDebtTotals)
    val netGrandAssetTotals = getNetTotals(grandAssetTotals, grandDebtTotals)

    val descTypeStr = assetClassificationTypeSubType.getDisplayName(res, true)

    val row = rpt.addRow()
    row.getCell(ColumnID.asset_type_account.name)?.text(header)?.description(descTypeStr)
    row.getCell(ColumnID.classification.name)?.text(assetClassificationTypeSubType.assetClassification()?.getDisplayName(res) ?: "?")
    row.getCell(ColumnID.type.name)?.text(assetClassificationTypeSubType.assetType())
    row.getCell(ColumnID.sub_type.name)?.text(null)
    row.getCell(ColumnID.account.name)?.text(totalSubtotalLabel)
    row.getCell(ColumnID.report_currency.name)?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)

    row.getCell(ColumnID.repeating_cols_start.name)
    intervalAsOfDates.forEachIndexed { idx, dt ->
      val subAssetCell = row.addCell(formatValue(targetCurrency, netTypeAssetTotals[idx], true))
      require(subAssetCell.column.columnID == "${dt}_value")
      if (!isDataExportMode) {
        subAssetCell.totalSubtotal()
        subAssetCell.colorForAmount(netTypeAssetTotals[idx])
      }
      val pctOfMinorCell = row.addCell(if (!isDataExportMode) " " else formatPercent(1.0))
      if (!isDataExportMode) {
        pctOfMinorCell.totalSubtotal()
      }

      val balForMinorType = when (assetClassificationTypeSubType.assetClassification()) {
        ASSET -> typeAssetTotals[idx]
        DEBT -> typeDebtTotals[idx]
        else -> 0L
      }
      val balForMajorType = when (assetClassificationTypeSubType.assetClassification()) {
        ASSET -> grandAssetTotals[idx]
        DEBT -> grandDebtTotals[idx]
        else -> 0L
      }
      val assetType4300CellValue = when {
        balForMajorType == 0L -> 0.0
        else -> targetCurrency.getDoubleValue(balForMinorType) / targetCurrency.getDoubleValue(balForMajorType)
      }
      val pctOfAssetTotalCell = row.addCell(formatPercent(assetType4300CellValue))
      if (!isDataExportMode) {
        pctOfAssetTotalCell.totalSubtotal()
        pctOfAssetTotalCell.colorForAmount(balForMinorType)
      }
      val pctCell = when {
        netGrandAssetTotals[idx] == 0L -> 0.0
        else -> targetCurrency.getDoubleValue(netTypeAssetTotals[idx]) / targetCurrency.getDoubleValue(netGrandAssetTotals[idx])
      }
      val grandTotalCell = row.addCell(formatPercent(pctCell))
      if (!isDataExportMode) {
        grandTotalCell.totalSubtotal()
        grandTotalCell.colorForAmount(netTypeAssetTotals[idx])
      }
    }
    // data export: empty rest of data export report cols
    addReportRowTail(row, RecordKey.ATT, null, null, strings)
    if (!isDataExportMode) {
      row.setDefaultStyle(CellStyle.Style.BOLD)
    }
  }

  /**
   * With debts included it adds three rows (assets, debt, net); otherwise it adds one total of the
   * asset totals only. Each row takes its title, totals, style, record key and % of total from the
   * lists below at the same index, so those lists must stay the same length.
   */
  private fun addGrandTotalRow(
    rpt: Report2,
    intervalAsOfDates: IntArray, targetCurrency: CurrencyType,
    grandAssetTotals: LongArray,
    grandDebtTotals: LongArray,
    includeDebtNegativeBalances: Boolean
  ) {
    if (shouldSkipTotalsWhenDataExport()) return

    val netTotals = getNetTotals(grandAssetTotals, grandDebtTotals)

    // Screen titles append the currency ID in parentheses.
    val totalSuffix = when (isDataExportMode) {
      true -> ""
      false -> " (${targetCurrency.getIDString()})" // add currency to the displayed titles
    }
    val titlesList = when {
      includeDebtNegativeBalances -> listOf(
        "$SUBTOTAL_INDENT${strings.home_asset_balances}$totalSuffix",
        "$SUBTOTAL_INDENT${strings.debt}$totalSuffix",
        "${strings.n_total}$totalSuffix"
                                          )

      else -> listOf(
        "${strings.report_total}$totalSuffix"
                    )
    }
    val exportListTitles = when {
      includeDebtNegativeBalances -> listOf(
        "${strings.report_total.getLabelify()}${strings.home_asset_balances}",
        "${strings.report_total.getLabelify()}${strings.debt}",
        strings.n_total
                         )

      else -> listOf(
        strings.report_total
                    )
    }
    val totalsList = when {
      includeDebtNegativeBalances -> listOf(grandAssetTotals, grandDebtTotals, netTotals)
      else -> listOf(grandAssetTotals)
    }
    val styleTotalList = when {
      includeDebtNegativeBalances -> listOf(CellStyle.Total.GRAND, CellStyle.Total.NONE, CellStyle.Total.NONE)
      else -> listOf(CellStyle.Total.GRAND)
    }
    val recordKeyList = when {
      includeDebtNegativeBalances -> listOf(RecordKey.GTA, RecordKey.GTD, RecordKey.GT)
      else -> listOf(RecordKey.GT)
    }
    // get percent of net total
    val percentList: List<DoubleArray> = when {
      // Raw long amounts are divided directly because the currency scale cancels out. Example:
      // assets of 10,000 and a net of 6,000 give 1.6667, shown as 166.67; a zero net gives 0.
      includeDebtNegativeBalances -> listOf(
        grandAssetTotals.mapIndexed { idx, amt -> if (netTotals[idx] != 0L) amt.toDouble() / netTotals[idx] else 0.0 }.toDoubleArray(),
        grandDebtTotals.mapIndexed { idx, amt -> if (netTotals[idx] != 0L) amt.toDouble() / netTotals[idx] else 0.0 }.toDoubleArray(),
        grandAssetTotals.mapIndexed { _, _ -> 1.0 }.toDoubleArray()
                                           )

      else -> listOf(
        // 100% in as %-of-total column
        grandAssetTotals.mapIndexed { _, _ -> 1.0 }.toDoubleArray()
                    )
    }

    // add each row
    exportListTitles.forEachIndexed { idx, exportTitle ->
      val row = rpt.addRow()
      // Total and bold styling are set on the row before its cells are filled; export rows stay
      // unstyled.
      if (!isDataExportMode) {
        row.setDefaultTotal(styleTotalList[idx])
        row.setDefaultStyle(CellStyle.Style.BOLD)
      }
      row.getCell(ColumnID.asset_type_account.name)?.text(titlesList[idx])
      row.getCell(ColumnID.classification.name)?.text(exportListTitles[idx])
      row.getCell(ColumnID.account.name)?.text(exportListTitles[idx])
      row.getCell(ColumnID.report_currency.name)?.text(getCurrencyIDStr(targetCurrency))?.reference(targetCurrency)

      val grandBalTotals = totalsList[idx]
      val grandBalPercentTotals = percentList[idx]

      row.getCell(ColumnID.repeating_cols_start.name)
      intervalAsOfDates.forEachIndexed { idx2, dt ->

        val grandTotal = grandBalTotals[idx2]
        val balanceCell = row.addCell(formatValue(targetCurrency, grandTotal, true))
        require(balanceCell.column.columnID == "${dt}_value")
        if (!isDataExportMode) {
          balanceCell.colorForAmount(grandTotal)
        }

        row.getCell("${dt}_type_pct")?.text(if (!isDataExportMode) " " else "")
        // Only the asset and debt rows (index 0 and 1) show 100% in % of classification, and the
        // net row leaves it blank. Without debts, index 0 is the single total row, but that column
        // is hidden then.
        row.getCell("${dt}_classification_pct")?.let { typePctCell ->
          val typePctGrand = when (idx) {
            0, 1 -> 1.0 // asset/debt
            else -> null
          }
          typePctGrand?.let { typePct ->
            val typePctCell2 = typePctCell.text(formatPercent(typePct))
            if (!isDataExportMode) { typePctCell2.colorForAmount(grandTotal) }
          }
        }
        row.getCell("${dt}_total_pct")?.text(formatPercent(grandBalPercentTotals[idx2]))?.let { pctCell ->
          if (!isDataExportMode) { pctCell.colorForAmount(grandTotal) }
        }
      }
      // data export: empty rest of data export report cols
      addReportRowTail(row, recordKeyList[idx], null, null, strings)
    }
    // add one extra row at end with the grand total style
    if (!isDataExportMode && includeDebtNegativeBalances) {
      // On screen an empty GRAND-styled row follows the three rows; of those three, only the asset
      // row is styled GRAND.
      val row = rpt.addRow()
      row.setDefaultTotal(CellStyle.Total.GRAND)
    }
  }

  /**
   * Fills the export-only columns. Account rows get the full path, the depth-1 parent with a
   * reference, the account type, the inactive status, and "no" when the account is net worth
   * eligible but the filter rejects it. Other rows get the optional labels (every caller here
   * leaves them null) and blanks. The record key is always written last.
   */
  private fun addReportRowTail(
    row: ReportRow, recordKey: RecordKey,
    acct: Account?, generalNWFilter: AcctFilter?,
    strings: MDStrings,
    fullAcctPathLabel: String? = null,
    baseAcctLabel: String? = null,
    acctTypeLabel: String? = null
  ) {
    if (acct != null && generalNWFilter != null) {
      val major = acct.getParentAtDepth(1)
      row.getCell(ColumnID.full_account_path.name)?.text(fullAcctPathLabel ?: acct.fullAccountName)
      row.getCell(ColumnID.base_account.name)?.text(baseAcctLabel ?: major?.accountName)?.reference(major)
      row.getCell(ColumnID.account_type.name)?.text(acctTypeLabel ?: acct.accountType.toString())
      row.getCell(ColumnID.status.name)?.text(
        when {
          acct.accountOrParentIsInactive -> strings.account_is_inactive
          else -> ""
        }
                                             )
      row.getCell(ColumnID.incl_networth.name)?.text(
        when {
          acct.isAccountNetWorthEligible && !generalNWFilter.matches(acct) -> strings.no
          else -> ""
        }
                                                 )
    } else {
      row.getCell(ColumnID.full_account_path.name)?.text(fullAcctPathLabel)
      row.getCell(ColumnID.base_account.name)?.text(baseAcctLabel)
      row.getCell(ColumnID.account_type.name)?.text(acctTypeLabel)
      row.getCell(ColumnID.status.name)?.text("")
      row.getCell(ColumnID.incl_networth.name)?.text("")
    }

    addRecordKey(row, recordKey)
  }

  /**
   * Element-wise sum sized from assetTotals; debtTotals must be at least as long.
   */
  private fun getNetTotals(assetTotals: LongArray, debtTotals: LongArray): LongArray {
    return LongArray(assetTotals.size) { assetTotals[it] + debtTotals[it] }
  }

  /**
   * Export writes plain amounts and the screen uses fancy or semi-fancy formatting; every caller
   * here passes fancy = true.
   */
  private fun formatValue(currency: CurrencyType, value: Long, fancy: Boolean = false): String {
    return when {
      isDataExportMode -> currency.format(value, dec)
      fancy -> currency.formatFancy(value, dec)
      else -> currency.formatSemiFancy(value, dec)
    }
  }

  /**
   * Formats a ratio; in data export mode as a plain rate, otherwise as a percentage.
   *
   * @param percent ratio to format
   * @param showPercent append " %" to the displayed value
   */
  private fun formatPercent(percent: Double, showPercent: Boolean = false): String {
    // Kotlin compares statically typed Doubles by IEEE 754, so both 0.0 and -0.0 fail this test
    // and become 0.0, and a negative zero prints as zero. NaN passes through unchanged.
    val normd = when {
      percent != -0.0 -> percent
      else -> 0.0
    }
    // Export writes the rate as it is with 6 decimals, for example 0.25. The screen multiplies by
    // 100 and shows 2 decimals, for example 25.00, adding " %" only when showPercent is set.
    return when {
      isDataExportMode -> {
        StringUtils.formatRate(normd, dec, 6, true)
      }

      else -> {
        StringUtils.formatRate(normd * 100, dec, 2, true) + when (showPercent) {
          true -> " %"
          else -> ""
        }
      }
    }
  }

  /** don't add separator rows in export mode  */
  private fun addSepRow(rpt: Report2): ReportRow? {
    // Returns null in export so callers can ignore the result.
    return when {
      !isDataExportMode -> rpt.addSeparatorRow()
      else -> null
    }
  }

  /**
   * Uses the currency ID, or "?" when that is null or blank; a security shows its non-blank ticker
   * symbol instead.
   */
  private fun getCurrencyIDStr(currency: CurrencyType): String {
    var idStr = currency.idString?.takeIf { it.isNotBlank() } ?: "?"
    if (currency.currencyType == CurrencyType.Type.SECURITY) {
      currency.tickerSymbol?.let {
        if (it.isNotBlank()) {
          idStr = it
        }
      }
    }
    return idStr
  }

  /**
   * YEAR gives the start year, and QUARTER gives a calendar quarter from the start month (month 8
   * gives (8-1)/3+1 = 3). MONTH formats the end date as "MMM yyyy" in the report locale. Every
   * other interval, fiscal ones included, falls back to range.toString().
   */
  private fun columnTitle(range: GraphInterval, interval: TimeInterval): String {
    val extractDate = DateUtil.getExtractDate(range.startDateInt)
    return when (interval) {
      TimeInterval.YEAR -> extractDate.year.toString()
      TimeInterval.QUARTER -> strings.quarter_q + ((extractDate.month - 1) / 3 + 1) + " " + extractDate.year
      TimeInterval.MONTH -> SimpleDateFormat("MMM yyyy", _locale).format(DateUtil.convertIntDateToLong(range.endDateInt))
      else -> range.toString()
    }
  }

  private fun columnTooltip(range: GraphInterval): String {
    // Tooltip for a value column: the interval's as-of (end) date.
    return strings.as_of.getLabelify() + _dateFormat.format(range.endDateInt)
  }

  companion object {
    /**
     * A global switch shared by every instance. When it is false, an export leaves out the header
     * and total rows and writes only account rows.
     */
    @JvmField
    var WRITE_DATA_EXPORT_TOTALS: Boolean = true
  }

  // record keys written to a column for export
  private enum class RecordKey { ATH, AAR, ATT, ASTST, GTA, GTD, GT; // keys for unique rows in report
    /**
     * The when is exhaustive, so every new key needs a description string here.
     */
    fun description(strings: MDStrings): String {
      return when (this) {
        ATH -> strings.xprt_key_ath
        AAR -> strings.xprt_key_aar
        ATT -> strings.xprt_key_att
        ASTST -> strings.xprt_key_astst
        GTA -> strings.xprt_key_gta
        GTD -> strings.xprt_key_gtd
        GT -> strings.xprt_key_gt
      }
    }
  }

  /**
   * Writes the key name into the record_key column, with a description built from the localized
   * text followed by the quoted key name. In debug mode on screen it also appends that description
   * to the row's description, separated by "; ".
   */
  private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
    val desc = "${strings.xprt_key.getLabelify()}${key.description(strings)}".getLabelify() + "'${key.name}'"
    if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
      row.description = row.description?.takeIf { it.isNotBlank() }?.let {
        "$it; $desc"
      } ?: desc
    }
    return row.getCell(ColumnID.record_key.name)?.text(key.name)?.description(desc)
  }

  /**
   * Sets the text color of cells and adds associated description
   *
   * @param usuallyExcludeNW color cells as negative, add description
   * @param isInactive color cells as inactive, add description
   * @param isHidden color cells as inactive, add description
   * @param cell1
   * @param cell2
   * @param cell3
   */
  private fun addStatusColorAndDescriptionToCells(
    usuallyExcludeNW: Boolean,
    isInactive: Boolean,
    isHidden: Boolean = false,
    cell1: ReportCell?,
    cell2: ReportCell? = null,
    cell3: ReportCell? = null
  ) {
    // Screen only. Net worth exclusion colours the cells as negative and takes precedence over
    // inactive or hidden colouring. cell1's existing description and the text for each flag are
    // joined with "; " and set on every given cell.
    if (isDataExportMode) return
    if (cell1 == null && cell2 == null && cell3 == null) return
    val d1 = cell1?.description
    val d2 = when {
      usuallyExcludeNW -> "${strings.net_worth.getLabelify()}${strings.no}"
      else -> null
    }
    val d3 = when {
      isInactive -> strings.account_is_inactive
      else -> null
    }
    val d4 = when {
      isHidden -> strings.hide
      else -> null
    }
    val s = listOfNotNull(d1, d2, d3, d4).takeIf { it.isNotEmpty() }?.let {
      it.joinToString("; ")
    }
    when {
      usuallyExcludeNW -> {
        cell1?.colorNegative()
        cell2?.colorNegative()
        cell3?.colorNegative()
      }

      else -> {
        cell1?.colorInactive(isInactive || isHidden)
        cell2?.colorInactive(isInactive || isHidden)
        cell3?.colorInactive(isInactive || isHidden)
      }
    }
    s?.let {
      cell1?.description(it)
      cell2?.description(it)
      cell3?.description(it)
    }
  }


  /**
   * True only when exporting with totals switched off; each header and total row builder returns
   * early when it is true.
   */
  private fun shouldSkipTotalsWhenDataExport(): Boolean {
    return isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
  }

}
