/*
 * Builds a detailed transfer report whose Swing panel picks a date range, source accounts, an
 * optional tag filter, target accounts and memo layout. setParameters loads saved settings into
 * those controls, and generate reads them back and writes the same keys for storage. generate
 * scans the book's transactions and files each matching split in a per-account table as money in
 * or money out. It then walks the account tree once per direction to insert account, transaction,
 * memo, subtotal and total rows. The control fields start null and are created by getConfigPanel,
 * which setParameters calls first, so generate must not run before the panel exists.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Txn
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.Misc
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC

import java.awt.event.ActionEvent
import java.beans.PropertyChangeEvent
import java.util.ArrayList
import java.util.HashMap
import java.util.stream.IntStream

import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Open so subclasses can override addSpecificControls and setSpecificParameters to change the
 * extra controls shown between the source selector and the tag row.
 */
open class DetailedTransferReport: ReportGenerator() {

  /**
   * Both memo checkboxes are created in getConfigPanel; the same-line option is only enabled while
   * show memo is selected, kept in step by the listener there and by setSpecificParameters.
   */
  private var _showMemoCheckbox: JCheckBox? = null
  private var _sameLineDescMemoCheckbox: JCheckBox? = null

  /**
   * These controls stay null until getConfigPanel runs, and every later use dereferences them with
   * !!.
   */
  protected var _sourceAcctSelector: AccountSelectCombo? = null
  protected var _targetAccountList: AccountSelectList? = null
  protected var _tagsField: TxnTagsField? = null
  protected var _filterTagsCheckbox: JCheckBox? = null
  
  override fun getName(): String {
    return mdGUI.strings().report_detailed_transfers
  }

  /**
   * Returns the cached panel unless reset is requested; otherwise it rebuilds every control, so
   * earlier selections are dropped and the listeners are attached to the new checkboxes.
   */
  @Synchronized
  override fun getConfigPanel(reset: Boolean): JPanel {
    if (!reset && this.configPanel != null) {
      return this.configPanel
    }
    this.setupConfigPanel(reset)
    _showMemoCheckbox = JCheckBox(strings.show_memo)
    _sameLineDescMemoCheckbox = JCheckBox(strings.desc_memo_same_line)
    _filterTagsCheckbox = JCheckBox(mdGUI.resources.labelify(strings.filter_by_tag), false)
    _tagsField = TxnTagsField(mdGUI, book)
    // The source selector must exist before the target selector, because
    // setupTargetAccountSelector reads the source filter to exclude source accounts from the
    // targets.
    this.setupSourceAccountSelector(true)
    this.setupTargetAccountSelector()
    var y = 0
    // y is the next free grid row; each control row uses y and then advances it, and addToPanel
    // returns how many rows the date controls took.
    y += dateRanger.addToPanel(this.configPanel, 1, y, true)
    this.configPanel.add(JLabel(res.labelify(strings.source_accounts)), GridC.getc(1, y).label())
    this.configPanel.add(_sourceAcctSelector!!.view, GridC.getc(2, y++).field())
    // Subclasses insert their own rows here and return the next free row, so the tag and target
    // rows always follow them.
    y = addSpecificControls(this.configPanel, y)
    this.configPanel.add(_filterTagsCheckbox!!, GridC.getc(1, y).label())
    this.configPanel.add(_tagsField!!, GridC.getc(2, y++).field())
    _targetAccountList!!.layoutComponentUI()
    this.configPanel.add(JLabel(res.labelify(strings.target_accounts)), GridC.getc(1, y).label())
    // Only the target list gets weight in both directions, so it takes up any extra space when the
    // panel grows.
    this.configPanel.add(_targetAccountList!!.view, GridC.getc(2, y).field().wxy(1f, 1f).fillboth())
    // Unchecking show memo also clears the same-line option, so generate never gets a same-line
    // memo column while memos are hidden.
    _showMemoCheckbox!!.addActionListener { _: ActionEvent? ->
      _sameLineDescMemoCheckbox!!.isEnabled = _showMemoCheckbox!!.isSelected
      if (!_showMemoCheckbox!!.isSelected) {
        _sameLineDescMemoCheckbox!!.isSelected = false;
      }
    }
    _filterTagsCheckbox!!.addActionListener { evt: ActionEvent? -> _tagsField!!.isEnabled = _filterTagsCheckbox!!.isSelected }

    return this.configPanel
  }

  override fun isDefaultLandscape(): Boolean {
    return true
  }

  /**
   * Calls getConfigPanel first so that every control exists before saved values are loaded into
   * it; with a reset signal the controls are rebuilt from scratch.
   */
  override fun setParameters(settings: SyncRecord?) {
    val reset = checkForResetSignal(settings)
    this.getConfigPanel(reset)
    val loadedSettings = checkForDefaultSettings(settings, reset)!!
    dateRanger.loadFromParameters(loadedSettings)

    // Restores the explicit source selection first; if the all_accounts flag is also set, the next
    // step replaces the selector's filter with one that excludes no account type.
    if (loadedSettings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(
              book, loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true)
    }

    if (loadedSettings.getBoolean("all_accounts", false)) {
      this.setupSourceAccountSelector(false)
    }

    this.setSpecificParameters(loadedSettings)

    // The older tags key, holding an ID string, wins over tags2 and is converted to tag strings;
    // generate only ever writes tags2, and only when tag filtering is on.
    val oldTagFilter = loadedSettings.getString("tags", null)
    _filterTagsCheckbox!!.isSelected = (oldTagFilter != null)
    if ((oldTagFilter != null)) {
      // use the legacy tag
      _tagsField!!.setSelectedTags(LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter))
    } else {
      // use the new setting if it exists instead
      val tagFilter = loadedSettings.getStringList("tags2")
      // With no legacy key, the filter checkbox is selected exactly when the stored tags2 list is
      // non-empty.
      _filterTagsCheckbox!!.isSelected = !tagFilter.isEmpty()
      _tagsField!!.setSelectedTags(tagFilter)
    }

    // The accounts key holds the target selection that generate writes from the target list.
    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _targetAccountList)
    }
  }

  override fun generate(): Any? {
    val config = SyncRecord()
    this.loadSettingsFromPreferences()
    val baseCurrency = book.currencies.baseType
    val includeMemos = _showMemoCheckbox!!.isSelected
    config.put("show_memos", includeMemos)
    val sameLineDescMemo = _sameLineDescMemoCheckbox!!.isSelected
    config.put("desc_memo_same_line", sameLineDescMemo)
    // The amount column index depends on the column layout: target, date, source, description,
    // then amount is at 4; with the memo column added before amount it moves to 5.
    val amtIdx = if (sameLineDescMemo) 5 else 4 // amount column offset

    // are we filtering by tag?
    val filterTags = _filterTagsCheckbox!!.isSelected
    val tags = _tagsField!!.selectedTags
    if (filterTags) {
      config.put("tags2", tags)
    }
    config.remove("tags")

    // One amount column and no total column, so every amount array in this report has length 1 and
    // index 0 holds the only value.
    val di = DisplayInfo(mdGUI, dec, _dateFormat, 1, amtIdx, false, true, includeMemos, sameLineDescMemo)

    val dateRange = dateRanger.dateRange

    dateRanger.storeToParameters(config)

    // The columns added here must match the cell order written by getTxnRow: a blank target cell,
    // then date, source, description, an optional memo, and amount.
    val rpt = Report2()
    rpt.title = name
    rpt.subTitle = dateRange.format(di.dateFormat)
    rpt.addColumn("target").title(ColumnType.target.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.LEFT)
    rpt.addColumn("date").title(ColumnType.date.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.LEFT)
    rpt.addColumn("source").title(ColumnType.source.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.LEFT)
    rpt.addColumn("description").title(ColumnType.description.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.LEFT)
    if (sameLineDescMemo) {
      rpt.addColumn("memo").title(ColumnType.memo.getTitle(strings))
              .defaultAlignment(CellStyle.Alignment.LEFT)
    }
    rpt.addColumn("amount").title(ColumnType.amount.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.RIGHT)

    // pin the date and amount columns unless exporting data
    if (!isDataExportMode()) {
      rpt.leftPinnedColumnID = "date"
      rpt.rightPinnedColumnID = "amount"
    }

    // Keys written here are the ones setParameters reads: accounts for targets, and either the
    // all_accounts flag or a source_accts list for sources.
    val targetAccounts = _targetAccountList!!.accountFilter
    config.put("accounts", GraphReportUtil.encodeAcctList(_targetAccountList))
    val tgtAcctFilter = targetAccounts.acctSearch
    val sourceAccounts = _sourceAcctSelector!!.accountFilter
    val srcAcctFilter: AcctFilter
    if (sourceAccounts.isAllAccounts) {
      config.put("all_accounts", true)
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER
    } else {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts))
      srcAcctFilter = sourceAccounts.acctSearch
    }

    // Intervals are passed as null, so each transaction's column index comes from
    // TimeIntervalUtil.getColumnIndex with no interval list.
    val accountTable = buildTotalAmounts(filterTags, tags, dateRange, null, srcAcctFilter, tgtAcctFilter, di)
    var hdrStr = strings.TRANSFERS_IN
    val amtStr = arrayOf("")
    val amtColor = ArrayList<CellStyle.Color>()
    hdrStr = strings.TRANSFERS_IN

    // amount input
    addAcctTypeHeaderRow(rpt, hdrStr)
    // Starts the recursive walk at the root with the transfers-in buckets; the returned array
    // holds the total already converted to the base currency.
    val incAmt = computeTotalAmounts(
            rpt,
            book.rootAccount,
            baseCurrency,
            accountTable,
            targetAccounts,
            sourceAccounts,
            di,
            true)

    amtStr[0] = getAmountDisplay(baseCurrency, di.dec, incAmt[0])
    amtColor.add(if (incAmt[0] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
    // The header label gets the total suffix, and the amount lands at di.amountOffset so it lines
    // up under the amount column.
    addAcctTypeTotalRow(rpt, hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset)

    // amount output
    hdrStr = strings.TRANSFERS_OUT
    addAcctTypeHeaderRow(rpt, hdrStr)
    // Same walk over the transfers-out buckets, which only hold negative or zero amounts after the
    // sign flip in addTxnToAcctData.
    val expAmt = computeTotalAmounts(
            rpt,
            book.rootAccount,
            baseCurrency,
            accountTable,
            targetAccounts,
            sourceAccounts,
            di,
            false)

    amtStr[0] = getAmountDisplay(baseCurrency, di.dec, expAmt[0])
    amtColor.clear()
    amtColor.add(if (expAmt[0] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
    addAcctTypeTotalRow(rpt, hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset)

    // Because outgoing totals are negative, adding them nets the two sides; for example 500 in and
    // -200 out give a grand total of 300.
    val total = incAmt[0] + expAmt[0]
    amtStr[0] = getAmountDisplay(baseCurrency, di.dec, total)
    rpt.addSeparatorRow()

    // now we finally add the grand totals line
    amtColor.clear()
    amtColor.add(if (total < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
    addGrandTotalRow(rpt, amtStr, amtColor, di.amountOffset)
    this.storeReportSettings(config, rpt)
    return rpt
  }

  // build report: total amounts of xfers by account, by date if a valid date range is specified
  // returns table of values
  protected fun buildTotalAmounts(
    filterTags: Boolean,
    tags: List<String>?,
    dateRange: DateRange,
    intervals: Array<GraphInterval>?,
    srcAcctFilter: AcctFilter,
    tgtAcctFilter: AcctFilter,
    di: DisplayInfo
  ): HashMap<Account, XferAccountData> {

    // create table of categories being used for the summary
    val accountTable = HashMap<Account, XferAccountData>()
    // Iteration holds the transaction set's lock so the set is not changed while it is scanned.
    val tset = book.transactionSet
    synchronized(tset) {
      for (txn in tset.iterableTxns()) {
        if (!dateRange.containsInt(txn.dateInt)) {
          continue
        }
        // A negative column index means the date falls outside every interval, so the transaction
        // is skipped.
        val colIndex = TimeIntervalUtil.getColumnIndex(intervals, txn.dateInt)
        if (colIndex < 0) {
          continue  // transaction is outside of the interval
        }
        if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn as Txn, tags)) {
          continue
        }
        // The source test uses only the first other side of the split, while the target test uses
        // the transaction's own account.
        val otherTxn = txn.getOtherTxn(0)
        if (!srcAcctFilter.matches(otherTxn.account) || !tgtAcctFilter.matches(txn.account)) {
          continue
        }

        // add category amount and account associated with category to list
        addTxnToAcctData(txn as Txn, accountTable, di.numAmtCols, di.hasTotal, colIndex)
      }
    }
    return accountTable
  }

  /**
   * Places the two memo checkboxes in column 2 on consecutive rows; for example y of 3 uses rows 3
   * and 4 and returns 5.
   */
  protected open fun addSpecificControls(configPanel: JPanel, y: Int): Int {
    var y = y
    configPanel.add(_showMemoCheckbox, GridC.getc(2, y++).field())
    configPanel.add(_sameLineDescMemoCheckbox, GridC.getc(2, y++).field())
    return y
  }

  /**
   * A missing key leaves that checkbox as it is; the same-line option is then re-enabled only if
   * show memo is selected.
   */
  protected open fun setSpecificParameters(settings: SyncRecord) {
    if (settings.containsKey("show_memos")) {
      _showMemoCheckbox!!.isSelected = settings.getBoolean("show_memos", false)
    }
    if (settings.containsKey("desc_memo_same_line")) {
      _sameLineDescMemoCheckbox!!.isSelected = settings.getBoolean("desc_memo_same_line", false)
    }
    _sameLineDescMemoCheckbox!!.isEnabled = _showMemoCheckbox!!.isSelected
  }

  // processes a new overall transaction and records the amount in the table
  protected fun addTxnToAcctData(txn: Txn, accountTable: HashMap<Account, XferAccountData>, numColumns: Int,
                                 hasTotal: Boolean, txnColumn: Int) {
    // The table is keyed by the transaction's own account; on first sight that account becomes
    // category and the first other side becomes account, and later transactions do not change
    // either.
    val acct = txn.account
    var ad = accountTable[acct]
    if (ad == null) {
      ad = XferAccountData(numColumns, hasTotal)
      accountTable[acct] = ad
      ad.category = acct
      val otherTxn = txn.getOtherTxn(0)
      ad.account = otherTxn.account
    }
    // For categories, -value means money came in, which is desired,
    // so the sign is switched on everything to facilitate summation
    val txnAmount = -ad.category!!.currencyType.adjustValueForSplitsInt(txn.dateInt, txn.value)
    
    // if is an expense, or 0 and not in an income category, add txn to expenses list
    val isExpense = (txnAmount < 0 || (txnAmount == 0L && acct.accountType != Account.AccountType.INCOME))
    if (isExpense) {
      ad.expenseAmounts[txnColumn] += txnAmount
      ad.expenseTxns.add(txn)
      // With hasTotal the arrays have one extra slot at index numColumns that accumulates the sum
      // of all columns.
      if (hasTotal) {
        ad.expenseAmounts[numColumns] += txnAmount
      }
    } else {
      ad.incomeAmounts[txnColumn] += txnAmount
      ad.incomeTxns.add(txn)
      if (hasTotal) {
        ad.incomeAmounts[numColumns] += txnAmount
      }
    }
  }

  ///////////////////////////////////
  // account-related helper methods
  ///////////////////////////////////

  private fun setupSourceAccountSelector(setDefaults: Boolean) {
    // With defaults, expense, income, asset, liability and loan types are excluded, leaving bank,
    // credit card, investment and security accounts selected.
    val sourceAccountFilter = this.buildAccountFilter(null, null)
    if (setDefaults) {
      sourceAccountFilter.excludeAllOfType(Account.AccountType.EXPENSE)
      sourceAccountFilter.excludeAllOfType(Account.AccountType.INCOME)
      sourceAccountFilter.excludeAllOfType(Account.AccountType.ASSET)
      sourceAccountFilter.excludeAllOfType(Account.AccountType.LIABILITY)
      sourceAccountFilter.excludeAllOfType(Account.AccountType.LOAN)
    }
    // The selector and its listener are created only once; later calls just replace its filter.
    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = AccountSelectCombo(mdGUI)
      // On a change of the combo's list, the target filter is rebuilt from the new source filter
      // and the current target filter. During the first setup the target list is still null, so
      // nothing happens then.
      _sourceAcctSelector!!.addPropertyChangeListener { event: PropertyChangeEvent ->
        if (event.propertyName == null || event.propertyName == "acctSelectComboList") {
          // the source accounts changed, so update the target accounts
          val previous = if (_targetAccountList == null) null else _targetAccountList!!.accountFilter
          if (previous != null) {
            val newTargetFilter = this@DetailedTransferReport.buildAccountFilter(_sourceAcctSelector!!.accountFilter, previous)
            _targetAccountList!!.accountFilter = newTargetFilter
          }
        }
      }
    }
    _sourceAcctSelector!!.setAccountFilter(sourceAccountFilter)
  }

  private fun setupTargetAccountSelector() {
    val accountFilter = buildAccountFilter(_sourceAcctSelector!!.accountFilter, null)
    // Any earlier list is cleaned up before it is replaced, and the new list starts from a filter
    // that leaves out the current source accounts.
    _targetAccountList?.cleanUp()
    _targetAccountList = AccountSelectList(mdGUI)
    _targetAccountList!!.accountFilter = accountFilter
    _targetAccountList!!.mode = AccountSelectListMode.MODE_TYPE
  }

  /**
   * Allows nine account types. A source filter excludes every account it accepts, so an account
   * cannot be both source and target. A previous filter excludes every account it rejects, so
   * existing target choices narrow the result. With both null, no account is excluded.
   */
  private fun buildAccountFilter(sourceFilter: AccountFilter?, previous: AccountFilter?): AccountFilter {
    // build a filter allowing all regular account and category types
    val accountFilter = AccountFilter("all_accounts")
    accountFilter.addAllowedType(Account.AccountType.ASSET)
    accountFilter.addAllowedType(Account.AccountType.BANK)
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD)
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT)
    accountFilter.addAllowedType(Account.AccountType.SECURITY)
    accountFilter.addAllowedType(Account.AccountType.LIABILITY)
    accountFilter.addAllowedType(Account.AccountType.LOAN)
    accountFilter.addAllowedType(Account.AccountType.INCOME)
    accountFilter.addAllowedType(Account.AccountType.EXPENSE)

    val fullAccountList = FullAccountList(book, accountFilter, true)
    // The full list is attached before buildIncludedAccountList is called, which enumerates the
    // accounts to test.
    accountFilter.setFullList(fullAccountList)
    if (sourceFilter != null || previous != null) {
      for (account in accountFilter.buildIncludedAccountList(book)) {
        if (sourceFilter != null && sourceFilter.filter(account)) {
          accountFilter.exclude(account)
        }
        if (previous != null && !previous.filter(account)) {
          accountFilter.exclude(account)
        }
      }
    }
    return accountFilter
  }

  /**
   * The label goes in cell 0, blanks fill cells 1 to amountOffset-1, and amounts follow; with
   * amountOffset 4 and one amount the row has five cells.
   */
  protected fun addGrandTotalRow(
    rpt: Report2,
    amtStr: Array<String>,
    amtColor: ArrayList<CellStyle.Color>,
    amountOffset: Int) {
    val totalColumns = amountOffset + amtStr.size
    val row = rpt.addRow()
    row.addCell(strings.report_xfer_total)
    IntStream.range(1, amountOffset).forEach { i -> row.addCell() }
    for (i in amountOffset until totalColumns) {
      row.addCell(amtStr[i - amountOffset]).color(amtColor[i - amountOffset]).alignRight().totalSubtotal()
    }
    row.setDefaultStyle(CellStyle.Style.BOLD)
  }

  /**
   * Reuses the header row helper for the bold label, then adds a row of empty subtotal-styled
   * cells across every column and a separator below it.
   */
  protected fun addAcctTypeTotalRow(
    rpt: Report2,
    header: String?,
    amtStr: Array<String>,
    amtColor: ArrayList<CellStyle.Color>,
    amountOffset: Int) {
    val totalColumns = amountOffset + amtStr.size

    // header
    val row = addAcctTypeHeaderRow(rpt, header)
    row.setDefaultStyle(CellStyle.Style.BOLD)
    row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
    // blank
    IntStream.range(1, amountOffset).forEach { i -> row.addCell() }

    // amount
    for (i in amountOffset until totalColumns) {
      row.addCell(amtStr[i - amountOffset]).alignRight().color(amtColor[i - amountOffset])
    }
    val specialRow = rpt.addRow()
    IntStream.range(0, rpt.allColumns.size).forEach { i -> specialRow.addCell("").totalSubtotal() }
    rpt.addSeparatorRow()
  }

  /**
   * Returns the row so callers can append more cells after the header label.
   */
  protected fun addAcctTypeHeaderRow(rpt: Report2, header: String?): ReportRow {
    val row = rpt.addRow()
    row.addCell(header)
    row.setDefaultStyle(CellStyle.Style.BOLD)
    return row
  }

  /**
   * Releases both account selectors when the report goes away; either may still be null if the
   * panel was never built.
   */
  override fun goneAway() {
    if (_targetAccountList != null) {
      _targetAccountList!!.cleanUp()
    }
    if (_sourceAcctSelector != null) {
      _sourceAcctSelector!!.cleanUp()
    }
  }

  /**
   * Maps each report column to its localized title.
   */
  private enum class ColumnType {
    target,
    date,
    source,
    description,
    memo,
    amount;

    fun getTitle(strings: MDStrings): String {
      return when (this) {
        target -> strings.table_column_target
        date -> strings.table_column_date
        source -> strings.table_column_source
        description -> strings.table_column_description
        memo -> strings.table_column_memo
        amount -> strings.table_column_amount
      }
    }
  }

  /**
   * Carries the layout and formatting used by every row builder; the total and other suffixes are
   * read once from resources when it is built.
   */
  class DisplayInfo(
    resources: MDResourceProvider,
    val dec: Char,
    val dateFormat: CustomDateFormat,
    val numAmtCols: Int,
    val amountOffset: Int,
    val hasTotal: Boolean,
    val showDetail: Boolean,
    val showMemos: Boolean,
    val sameLineDescMemo: Boolean) {

    val totalSuffix: String?
    val otherSuffix: String?

    init {
      totalSuffix = resources.strings().report_total_suffix
      otherSuffix = resources.strings().report_other_suffix
    }
  }

  /**
   * count adds one slot for a total when hasTotal is set; for example numColumns 1 without a total
   * gives arrays of length 1.
   */
  class XferAccountData(numColumns: Int, hasTotal: Boolean) {
    var category: Account? = null
    var account: Account? = null
    val incomeTxns = ArrayList<Txn>()
    val expenseTxns = ArrayList<Txn>()
    val count = if (hasTotal) numColumns + 1 else numColumns
    val incomeAmounts = LongArray(count)
    val expenseAmounts = LongArray(count)
  }

  companion object {
    private const val INDENT = "    "

    fun getAmountDisplay(curr: CurrencyType, dec: Char, amount: Long): String {
      return curr.formatFancy(amount, dec)
    }

    /**
     * Appends a bold subtotal row at the end of the report and links it to the account; the cell
     * layout matches addGrandTotalRow.
     */
    private fun addAccountSubtotalRow(
      rpt: Report2,
      acctStr: String,
      account: Account?,
      amounts: Array<String>,
      amtColor: ArrayList<CellStyle.Color>,
      amountOffset: Int) {
      val totalColumns = amountOffset + amounts.size
      val row = rpt.addRow()
      row.addCell(acctStr)
      IntStream.range(1, amountOffset).forEach { i -> row.addCell() }
      for (i in amountOffset until totalColumns) {
        row.addCell(amounts[i - amountOffset]).alignRight().totalSubtotal()
                .color(amtColor[i - amountOffset])
      }
      row.setDefaultStyle(CellStyle.Style.BOLD)
      row.setDefaultReference(account)
    }

    /**
     * Creates the row without adding it, so the caller chooses where it goes with insertRow; the
     * name is shown as inactive when the account or its parent is inactive.
     */
    private fun getAccountRow(
      rpt: Report2,
      acctStr: String,
      amtStr: Array<String>,
      amtColor: ArrayList<CellStyle.Color>,
      amountOffset: Int,
      account: Account): ReportRow {
      // setup which columns are used for which content
      val totalColumns = amountOffset + amtStr.size
      val row: ReportRow = rpt.createRow()
      row.addCell(acctStr).colorInactive(account.accountOrParentIsInactive)
      IntStream.range(1, amountOffset).forEach { i -> row.addCell() }
      for (i in amountOffset until totalColumns) {
        row.addCell(amtStr[i - amountOffset])
                .alignRight().color(amtColor[i - amountOffset])
      }
      row.setDefaultReference(account)
      return row
    }

    private fun getTxnMemoRow(rpt: Report2, txn: ParentTxn): ReportRow {
      // row base skeleton
      val row: ReportRow = rpt.createRow()
      // Three blank cells push the memo into the fourth cell, which is the description column.
      IntStream.range(0, 3).forEach { i -> row.addCell() }

      // the memo goes in the description column
      row.addCell(txn.memo)
      row.setDefaultReference(txn)
      return row
    }

    /**
     * Cells follow the column order set in generate, and the first cell stays blank under the
     * target column; the row links to the parent transaction.
     */
    private fun getTxnRow(
      rpt: Report2,
      txn: Txn,
      acctStr: String,
      di: DisplayInfo,
      acctColor: CellStyle.Color): ReportRow {
      val categoryAcct = txn.account
      // For categories, -value means money came in, which is desired,
      // so the sign is switched on everything to facilitate summation
      val value = -txn.getValue()
      val curr = categoryAcct.currencyType

      //create the record that will become a row
      val row: ReportRow = rpt.createRow()
      row.addCell()
      row.addCell(di.dateFormat.format(txn.dateInt))
      row.addCell(acctStr).color(acctColor)
      row.addCell(GraphReportUtil.getTxnDescription(txn))
      if (di.sameLineDescMemo) {
        row.addCell(GraphReportUtil.getTxnMemo(txn))
      }
      // The shown amount is the negated value adjusted for splits in the category's currency,
      // while the color uses the negated value before adjustment.
      row.addCell(curr.format(curr.adjustValueForSplitsInt(txn.dateInt, value), di.dec))
              .colorForAmount(value).alignRight()
      row.setDefaultReference(txn.parentTxn)
      return row
    }

    // adds a row to the table if it has the correct account type and returns its totals
    fun computeTotalAmounts(
        rpt: Report2,
        targetAccount: Account,  // wanted target account
        parentCurr: CurrencyType,  // the "default" currency for reporting
        acctTable: HashMap<Account, XferAccountData>,
        accountFilter: AccountFilter,
        sourceAcctFilter: AccountFilter,
        di: DisplayInfo,
        showTransfersIn: Boolean): LongArray {

      // the root account itself gets no rows
      val accountType = targetAccount.accountType
      // The root gets no rows of its own but still sums its subaccounts and returns the total.
      val isRoot = (accountType == Account.AccountType.ROOT)

      // get data for working with rows and accounts
      var acctData = acctTable[targetAccount]
      // Accounts with no matching transactions get an empty entry, so the walk still reaches and
      // sums their subaccounts.
      if (acctData == null) {
        acctData = XferAccountData(di.numAmtCols, di.hasTotal)
        acctData.category = targetAccount
      }
      val curr = targetAccount.currencyType
      val numericColumnCount = if (di.hasTotal) di.numAmtCols + 1 else di.numAmtCols

      // does the target match the filter?
      val amts: LongArray
      val txns: ArrayList<Txn>
      val showAccount = accountFilter.filter(targetAccount)
      // When the filter rejects the account, its own amounts are zero and it has no transactions,
      // so only subaccount totals pass through.
      if (showAccount) {
        // do we want income or expense rows?
        if (showTransfersIn) {
          // These arrays belong to the table entry, so the merge below writes subaccount sums into
          // the stored data.
          amts = acctData.incomeAmounts
          txns = acctData.incomeTxns
        } else {
          amts = acctData.expenseAmounts
          txns = acctData.expenseTxns
        }
      } else {
        amts = LongArray(numericColumnCount)
        txns = ArrayList()
      }
      val amtColor = ArrayList<CellStyle.Color>()
      // Computed before subaccounts are merged, so isZero and saveAmtStr describe only this
      // account's own transfers.
      val isZero = Misc.isZero(amts, di.numAmtCols)

      // hold strings for row content for generating text
      val amtStr = Array(numericColumnCount) { "" }
      val blank = Array(numericColumnCount) { "" }
      for (i in 0 until numericColumnCount) {
        amtStr[i] = getAmountDisplay(curr, di.dec, amts[i])
        blank[i] = ""
        amtColor.add(if (amts[i] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
      }

      // add all subcategories of this category
      var hasSubAccounts = false
      val saveAmtStr = amtStr.clone()
      // Subaccount rows are appended after this position; this account's heading and transaction
      // rows are later inserted here, so they appear above their subaccounts.
      var acctRowLoc = rpt.rowCount
      for (subtAcct in targetAccount.getSubAccounts()) {
        // compute subaccount amounts
        val nextAcctRowLoc = rpt.rowCount
        val subAmts = computeTotalAmounts(
            rpt,
            subtAcct,
            curr,
            acctTable,
            accountFilter,
            sourceAcctFilter,
            di,
            showTransfersIn)

        // merge with current amounts
        for (i in 0 until numericColumnCount) {
          amts[i] += subAmts[i]
        }
        // A subaccount counts only if its recursive call added at least one row.
        hasSubAccounts = hasSubAccounts or (rpt.rowCount != nextAcctRowLoc)
      }
      if (!isRoot) {
        // unless we are the root, we extract the amount, apply the settings, and move on
        if (showAccount) {
          // conditions:
          // - at least 1 transaction in set
          // - at least 1 subaccount with rows other than root account

          // "normal" account with transactions or subaccounts that have rows
          if (di.showDetail && (hasSubAccounts || !txns.isEmpty())) {
            rpt.insertRow(getAccountRow(
                rpt,
                INDENT + targetAccount.indentedName,
                blank, amtColor, di.amountOffset, targetAccount), acctRowLoc++)
            txns.sortWith(AccountUtil.DATE_THEN_AMOUNT_COMPARATOR)
            for (txn in txns) {
              // for each split transaction, create a new row breaking it out
              val otherTxnCount = txn.otherTxnCount
              var i = 0
              while (i < otherTxnCount) {
                val otherTxn = txn.getOtherTxn(i)
                // The other side's name is shown only if the source filter accepts that account;
                // otherwise the source cell is a single space.
                val txnAcct = if (sourceAcctFilter.filter(otherTxn.account)) otherTxn.account else null

                // show the other side only if it matches the source filter
                val acctStr = if (txnAcct == null) " " else txnAcct.fullAccountName
                val acctColor = if (txnAcct != null && txnAcct.accountOrParentIsInactive) CellStyle.Color.SECONDARY else CellStyle.Color.PRIMARY
                val row = getTxnRow(rpt, txn, acctStr, di, acctColor)
                rpt.insertRow(row, acctRowLoc++)
                i++
              }
              // A separate memo row is added only when memos are shown, not on the same line, and
              // the parent memo is not blank.
              if (di.showMemos && !di.sameLineDescMemo && !StringUtils.isBlank(txn.parentTxn.memo)) {
                val row = getTxnMemoRow(rpt, txn.parentTxn)
                rpt.insertRow(row, acctRowLoc++)
              }
            }

            // add the "XX (other)" row if we have subaccounts with rows & a non-zero total
            if (!isZero && hasSubAccounts) {
              rpt.insertRow(
                  getAccountRow(
                      rpt,
                      INDENT + targetAccount.indentedName + di.otherSuffix, saveAmtStr, amtColor,
                      di.amountOffset, targetAccount),
                  -1)
            }
            // Strings and colors are rebuilt from the merged amounts so the subtotal includes the
            // subaccounts.
            amtColor.clear()
            for (i in 0 until numericColumnCount) {
              amtStr[i] = getAmountDisplay(curr, di.dec, amts[i])
              amtColor.add(if (amts[i] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
            }
            addAccountSubtotalRow(rpt,
                INDENT + targetAccount.indentedName + di.totalSuffix,
                targetAccount, amtStr, amtColor, di.amountOffset)
          } else if (hasSubAccounts) {
            rpt.insertRow(getAccountRow(
                rpt,
                INDENT + targetAccount.indentedName, blank, amtColor, di.amountOffset, targetAccount),
                acctRowLoc)
          } else if (!isZero) {
            // "normal" account but no subaccounts with rows and a non-zero totals
            // add the row to the report
            amtColor.clear()
            for (i in 0 until numericColumnCount) {
              amtStr[i] = getAmountDisplay(curr, di.dec, amts[i])
              amtColor.add(if (amts[i] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
            }
            rpt.insertRow(getAccountRow(
                rpt,
                INDENT + targetAccount.indentedName,
                amtStr, amtColor, di.amountOffset, targetAccount), -1)
          }
        } else if (hasSubAccounts) {
          // no rows in this account, but there are subaccounts that have rows
          rpt.insertRow(getAccountRow(rpt, INDENT + targetAccount.indentedName,
              blank, amtColor, di.amountOffset, targetAccount), acctRowLoc)
          amtColor.clear()
          for (i in 0 until numericColumnCount) {
            amtStr[i] = getAmountDisplay(curr, di.dec, amts[i])
            amtColor.add(if (amts[i] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
          }
          addAccountSubtotalRow(
              rpt,
              INDENT + targetAccount.indentedName + di.totalSuffix,
              targetAccount,
              amtStr, amtColor, di.amountOffset)
        }
      }

      // return the type totals converted to the parent's currency
      val results = LongArray(numericColumnCount)
      for (i in 0 until numericColumnCount) {
        results[i] = CurrencyUtil.convertValue(amts[i], curr, parentCurr)
      }
      return results
    }
  }
}
