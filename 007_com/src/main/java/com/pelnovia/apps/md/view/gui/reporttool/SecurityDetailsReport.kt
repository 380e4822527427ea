/*
 * Builds a landscape report, with export data, that lists each selected security's holdings as of
 * a chosen date. Values are shown in a chosen report currency, with optional per-account rows,
 * investment account cash balances and a grand total. setParameters and getConfigPanel create and
 * fill the Swing option widgets. generate reads those widgets into a SyncRecord of settings,
 * writing current and legacy keys, configures the Report2 columns and calls
 * generateSecurityDetailsReport. That method walks the securities, then the cash accounts, then
 * the grand total, and emits every row through addReportRow. The widget fields stay null until
 * getConfigPanel runs, and setParameters and generate dereference them with !!, so the panel must
 * be built first; in export mode, WRITE_DATA_EXPORT_TOTALS also decides whether header and total
 * rows are written.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.pelnovia.model.SecurityType
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.pelnovia.model.TxnSearch
import com.zaltaria.pelnovia.model.TxnSet
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField

import java.util.Locale

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Report generator whose option widgets live in nullable fields and whose rows each carry a
 * RecordKey code in the record_key column.
 */
class SecurityDetailsReport : ReportGenerator() {

  /**
   * Reports of this type open in landscape by default and declare that they can produce export
   * data.
   */
  override fun isDefaultLandscape(): Boolean = true

  override fun canGenerateExportData(): Boolean = true

  /**
   * Each RecordKey name maps to its localized description, for example "SH" to
   * strings.xprt_key_sh. addRecordKey writes the same names into the record_key column, so the two
   * lists always match.
   */
  override fun getExportKeyDescriptions(): Map<String, String> =
    RecordKey.entries.associate { it.name to it.description(strings) }

  /**
   * Keys under which the options are stored in the settings SyncRecord. generate writes every one
   * of them and setParameters reads them back.
   */
  private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String = "only_show_networth_accts"
  private val PARAM_SHOW_ALL_COLUMNS: String = "show_all_columns"
  private val PARAM_SHOW_SEC_ACCT_ROWS: String = "show_sec_acct_rows"
  private val PARAM_SHOW_ZERO_BAL_SECS: String = "show_zero_bal_secs"
  /**
   * Read only as a fallback when only_show_active_accts is absent. generate still writes it with
   * the same value as the newer key, so the two keys stay in step.
   */
  private val PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY: String = "exclude_inactive"	// old value
  private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS: String = "only_show_active_accts"
  private val PARAM_SHOW_INVEST_ACCT_CASH_BALS: String = "show_invest_acct_cash_bals"
  private val PARAM_DEFAULT_ROUNDING: String = "default_rounding"

  /**
   * Option widgets, null until getConfigPanel builds them. On reset all of them are replaced, so a
   * reference held from before a reset points at the previous widget.
   */
  private var asOfDateField: JDateField? = null
  private var securityList: CurrencySelectList? = null
  private var currencyChoice: JComboBox<CurrencyType>? = null
  private var showSecAcctRowsCheckBox: JCheckBox? = null
  private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
  private var onlyShowNWAccountsBox: JCheckBox? = null
  private var showZeroBalSecuritiesCheckBox: JCheckBox? = null
  private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
  private var showInvestAcctCashBalsCheckBox: JCheckBox? = null
  private var showAllColumnsCheckBox: JCheckBox? = null

  override fun getName(): String {
    return strings.security_details
  }

  /**
   * Restores the widgets from saved settings. getConfigPanel runs first so the widgets exist, and
   * are rebuilt when a reset signal is present, before the !! reads below. Missing keys fall back
   * to defaults, and several options first fall back to a legacy key.
   */
  override fun setParameters(settings: SyncRecord?) {
    // first we have to make sure the config page is there
    var settings = settings
    val reset: Boolean = checkForResetSignal(settings)
    getConfigPanel(reset)
    settings = checkForDefaultSettings(settings, reset)
    val currencyChoice = this.currencyChoice!!
    val asOfDateField = this.asOfDateField!!
    val securityList = this.securityList!!
    val showZeroBalSecuritiesCheckBox = this.showZeroBalSecuritiesCheckBox!!
    val showSecAcctRowsCheckBox = this.showSecAcctRowsCheckBox!!
    val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
    val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
    val displayDecimalsChoice = this.displayDecimalsChoice!!
    val showInvestAcctCashBalsCheckBox = this.showInvestAcctCashBalsCheckBox!!
    val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!

    // The as-of date is saved as "today" when it matched the current date, so restoring it gives
    // the current stripped date rather than a fixed one. Any other value goes through
    // MDURLUtil.getDate, with today as the default.
    val dateStr: String? = settings.getStr("as_of", "today")
    if (dateStr == "today") asOfDateField.setDateInt(DateUtil.getStrippedDateInt())
    else asOfDateField.setDateInt(MDURLUtil.getDate(settings, "as_of", DateUtil.getStrippedDateInt()))

    securityList.restoreSelection(settings.getString("currencies"))
    // The newer key wins. When it is absent, the legacy inc_zero_balances is read instead, and the
    // option is false when neither key exists.
    showZeroBalSecuritiesCheckBox.setSelected(settings.getBoolean(PARAM_SHOW_ZERO_BAL_SECS, settings.getBoolean("inc_zero_balances", false)))
    showSecAcctRowsCheckBox.setSelected(settings.getBoolean(PARAM_SHOW_SEC_ACCT_ROWS, false))
    // Same fallback pattern: only_show_active_accts first, then exclude_inactive, then false.
    onlyShowActiveAccountsCheckBox.setSelected(settings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, settings.getBoolean(PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY, false)))
    onlyShowNWAccountsBox.setSelected(settings.getBoolean(PARAM_ONLY_SHOW_NETWORTH_ACCTS, false))

    // The report currency changes only when a to_curr_id key exists. The current selection, or the
    // book's base type, supplies the default ID, and an ID that ctable cannot resolve selects
    // ctable's base type.
    if (settings.containsKey("to_curr_id")) {
      val ct: CurrencyType = currencyChoice.getSelectedItem() as? CurrencyType ?: book.currencies.baseType
      val cIDStr: String? = settings.getString("to_curr_id", ct.idString)
      currencyChoice.setSelectedItem(ctable.getCurrencyByIDString(cIDStr) ?: ctable.baseType)
    }
    // Cash balances use the same fallback pattern, with inc_investment_cash_balances as the legacy
    // key.
    showInvestAcctCashBalsCheckBox.setSelected(settings.getBoolean(PARAM_SHOW_INVEST_ACCT_CASH_BALS, settings.getBoolean("inc_investment_cash_balances", false)))
    showAllColumnsCheckBox.setSelected(settings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false))

    // getInt may give null, which stands for the automatic entry. Passing the existing combo makes
    // getDecimalsPlacesChoice reselect an item in that box instead of building a new one.
    val selectedDecPlaces: Int? = settings.getInt(PARAM_DEFAULT_ROUNDING)
    getDecimalsPlacesChoice(selectedDecPlaces, strings.automatic, displayDecimalsChoice)
  }

  /**
   * Builds the option panel on the first call or on reset, and otherwise returns the existing
   * panel. Synchronized, so concurrent calls on this instance cannot build the widgets twice. The
   * !! reads below need setupConfigPanel to have set configPanel.
   */
  @Synchronized
  override fun getConfigPanel(reset: Boolean): JPanel {
    if (reset || this.configPanel == null) {
      setupConfigPanel(reset)
      // y is the grid row and is incremented after each field. Rows therefore stay contiguous when
      // the optional currency row is left out.
      var y: Int = 0
      asOfDateField = JDateField(_dateFormat)

      securityList = CurrencySelectList(this.mdGUI, book, CurrencySearch.ALL_SECURITIES_FILTER)
      showZeroBalSecuritiesCheckBox = JCheckBox(this.mdGUI.strings.show_zero_bal_securities)
      currencyChoice = JComboBox(CurrencyModel(book.currencies,
                                               CurrencyType.Type.CURRENCY))
      showSecAcctRowsCheckBox = JCheckBox(this.mdGUI.strings.show_security_acct_rows)
      onlyShowActiveAccountsCheckBox = JCheckBox(this.mdGUI.strings.only_show_active_accounts)
      onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
      showInvestAcctCashBalsCheckBox = JCheckBox(strings.show_investment_acct_cash_balances)
      showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)
      // Passing null as the initial selection creates a new combo with the automatic entry
      // selected.
      displayDecimalsChoice = getDecimalsPlacesChoice(null, strings.automatic)

      val configPanel = this.configPanel!!
      val currencyChoice = this.currencyChoice!!
      val asOfDateField = this.asOfDateField!!
      val securityList = this.securityList!!
      val showZeroBalSecuritiesCheckBox = this.showZeroBalSecuritiesCheckBox!!
      val showSecAcctRowsCheckBox = this.showSecAcctRowsCheckBox!!
      val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
      val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
      val showInvestAcctCashBalsCheckBox = this.showInvestAcctCashBalsCheckBox!!
      val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!
      val displayDecimalsChoice = this.displayDecimalsChoice!!

      configPanel.add(JLabel(strings.report_asofdate.labelify), GridC.getc(1, y).label())
      configPanel.add(asOfDateField, GridC.getc(2, y++).field())

      // The currency row is laid out only when multi-currency is enabled. The combo exists either
      // way, so generate always reads a selection from it.
      if (this.mdGUI.main.sourceInformation.multiCurrencyEnabled) {
        configPanel.add(JLabel(this.mdGUI.strings.report_currency.labelify), GridC.getc(1, y).label())
        configPanel.add(currencyChoice, GridC.getc(2, y++).field())
      }

      // The security list lays out its own UI before its view is added. It takes the only row that
      // stretches in both directions, with weights 1,1 and fill both.
      securityList.layoutComponentUI()
      configPanel.add(securityList.view, GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
      configPanel.add(showInvestAcctCashBalsCheckBox, GridC.getc(2, y++).field())
      configPanel.add(showSecAcctRowsCheckBox, GridC.getc(2, y++).field())
      configPanel.add(showZeroBalSecuritiesCheckBox, GridC.getc(2, y++).field())
      configPanel.add(onlyShowActiveAccountsCheckBox, GridC.getc(2, y++).field())
      configPanel.add(onlyShowNWAccountsBox, GridC.getc(2, y++).field())
      configPanel.add(showAllColumnsCheckBox, GridC.getc(2, y++).field())

      // The decimal places combo is anchored west rather than filled, unlike the fields above it.
      configPanel.add(JLabel(this.mdGUI.strings.currency_price_dec_places.labelify), GridC.getc(1, y).label())
      configPanel.add(displayDecimalsChoice, GridC.getc(2, y++).west())
    }
    return configPanel!!
  }

  // --------------------------------------------------> Report

  override fun generate(): Any? {
    // Preferences are loaded before the widgets are read. The widgets are then dereferenced with
    // !!, so the config panel must already exist.
    this.loadSettingsFromPreferences()
    // config collects the settings saved with the report. It is stored only when the report
    // produced rows.
    val config: SyncRecord = SyncRecord()
    val asOfDateField = this.asOfDateField!!
    val securityList = this.securityList!!
    val currencyChoice = this.currencyChoice!!
    val showZeroBalSecuritiesCheckBox = this.showZeroBalSecuritiesCheckBox!!
    val showSecAcctRowsCheckBox = this.showSecAcctRowsCheckBox!!
    val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
    val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
    val showInvestAcctCashBalsCheckBox = this.showInvestAcctCashBalsCheckBox!!
    val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!
    val displayDecimalsChoice = this.displayDecimalsChoice!!

    val asOfDateInt: Int = asOfDateField.getDateInt()
    // Storing "today" instead of the date makes a saved report follow the current date when it is
    // rerun, as setParameters shows.
    if (asOfDateInt == DateUtil.getStrippedDateInt()) config.put("as_of", "today")

    else {
      MDURLUtil.putDate(config, "as_of", asOfDateInt)
    }

    config.put("currencies", securityList.encodeSelection())
    // A missing selection, or one that is not a CurrencyType, falls back to the book's base type.
    val selectedCurrency: CurrencyType = currencyChoice.getSelectedItem() as? CurrencyType ?: book.currencies.baseType
    config.put("to_curr_id", selectedCurrency.idString)
    val showZeroBalSecurities: Boolean = showZeroBalSecuritiesCheckBox.isSelected
    config.put(PARAM_SHOW_ZERO_BAL_SECS, showZeroBalSecurities)
    // Legacy keys get the same value as the newer keys, so setParameters, which reads them as
    // fallbacks, agrees whichever key it finds.
    config.put("inc_zero_balances", showZeroBalSecurities)		// legacy
    val showSecAcctRows: Boolean = showSecAcctRowsCheckBox.isSelected
    config.put(PARAM_SHOW_SEC_ACCT_ROWS, showSecAcctRows)
    val onlyShowActiveAccounts: Boolean = onlyShowActiveAccountsCheckBox.isSelected
    config.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, onlyShowActiveAccounts)
    config.put(PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY, onlyShowActiveAccounts)	// legacy
    val onlyShowNWAccounts: Boolean = onlyShowNWAccountsBox.isSelected
    config.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNWAccounts)
    val showInvestAcctCashBals: Boolean = showInvestAcctCashBalsCheckBox.isSelected
    config.put(PARAM_SHOW_INVEST_ACCT_CASH_BALS, showInvestAcctCashBals)
    config.put("inc_investment_cash_balances", showInvestAcctCashBals)		// legacy

    val showAllColumns: Boolean = showAllColumnsCheckBox.isSelected
    config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)

    // A null value is the automatic choice. formatPrice then has only each security's own price
    // decimal places to go by.
    val selectedDecPlaces: Int? = (displayDecimalsChoice.getSelectedItem() as IntDisplayChoice).value
    config.put(PARAM_DEFAULT_ROUNDING, selectedDecPlaces)
    // fillZeroes is always false here and is passed down to every formatPrice call.
    val fillZeroes: Boolean = false

    val rpt: Report2 = Report2()
    // The export info records the formatted as-of date. BASE_CURRENCY is added only when the
    // chosen currency is the book's base type; otherwise the key is absent.
    rpt.exportInfo.put("AS_OF", _dateFormat.format(asOfDateInt))
    if (selectedCurrency == book.currencies.baseType)
      rpt.exportInfo.put("BASE_CURRENCY", "true")		// only add this if its the 'true' base currency
    rpt.title(name)
    rpt.subTitle(strings.as_of.labelify + _dateFormat.format(asOfDateInt))

    // Columns are added in ColumnType declaration order, so that order is the column order of both
    // the screen report and the export.
    ColumnType.entries.forEach { columnType -> rpt.addColumn(columnType.name).title(columnType.title(strings)).defaultAlignment(columnType.align) }
    // Blank columns are hidden on screen but kept in export mode. Hide-if-blank is then set only
    // for sec_scheme_ids and basis_error and cleared for every other column.
    rpt.setHideBlankColumns(!this.isDataExportMode)

    rpt.allColumns.forEach { column -> column.setHideIfBlank(column.columnID == ColumnType.sec_scheme_ids.name || column.columnID == ColumnType.basis_error.name) }

    // These four columns are also flagged onlyExport, so on screen they are hidden regardless.
    // This block only has an effect in export mode, where they hold per-account data.
    if (!showSecAcctRows) {
      rpt.getColumn(ColumnType.security_account.name)?.setHidden(true)
      rpt.getColumn(ColumnType.security_type.name)?.setHidden(true)
      rpt.getColumn(ColumnType.security_subtype.name)?.setHidden(true)
      rpt.getColumn(ColumnType.incl_networth.name)?.setHidden(true)
    }

    // The onlyExport columns are security_account, security_type, security_subtype, sec_ticker,
    // sec_scheme_ids, rel_currency, target_currency, incl_networth and record_key.
    if (!this.isDataExportMode) {
      ColumnType.entries.forEach { columnType ->
        if (columnType.onlyExport) {
          rpt.getColumn(columnType.name)?.setHidden(true)
        }
      }
    }

    // canHide columns stay hidden unless "show all columns" is ticked, in export mode as well.
    // These are the ID, decimal places, status, error, count, basis type and split columns.
    if (!showAllColumns) {
      ColumnType.entries.forEach { column ->
        if (column.canHide) {
          rpt.getColumn(column.name)?.setHidden(true)
        }
      }
    }

    // On screen the security name column is pinned to the left so it stays visible while
    // scrolling.
    if (!this.isDataExportMode) rpt.setLeftPinnedColumnID(ColumnType.sec_name.name)

    rpt.getColumn(ColumnType.record_key.name)?.description(this.strings.xprt_key)

    // The three money columns carry the report currency ID as their description. On screen their
    // titles get a " (ID)" suffix from getCurrencySuffix; in export they get a lowercased "(report
    // currency)" label from addRptCurrSuffix.
    rpt.getColumn(ColumnType.basis.name)?.description(selectedCurrency.idString)
    rpt.getColumn(ColumnType.balance.name)?.description(selectedCurrency.idString)
    rpt.getColumn(ColumnType.unrealised.name)?.description(selectedCurrency.idString)

    if(!this.isDataExportMode) {
      rpt.getColumn(ColumnType.basis.name)?.apply {
        setTitle(getTitle() + getCurrencySuffix(selectedCurrency, null, true))
      }
      rpt.getColumn(ColumnType.balance.name)?.apply {
        setTitle(getTitle() + getCurrencySuffix(selectedCurrency, null, true))
      }
      rpt.getColumn(ColumnType.unrealised.name)?.apply {
        setTitle(getTitle() + getCurrencySuffix(selectedCurrency, null, true))
      }
    } else {
      rpt.getColumn(ColumnType.basis.name)?.apply { setTitle(addRptCurrSuffix(getTitle())) }
      rpt.getColumn(ColumnType.balance.name)?.apply { setTitle(addRptCurrSuffix(getTitle())) }
      rpt.getColumn(ColumnType.unrealised.name)?.apply { setTitle(addRptCurrSuffix(getTitle())) }
    }

    // This call returns false when no security is selected and cash balances are off, and
    // otherwise reports whether any row was added.
    val success: Boolean = generateSecurityDetailsReport(
      rpt, asOfDateInt, selectedCurrency, securityList.selectedCurrencies, showZeroBalSecurities, showSecAcctRows,
      onlyShowActiveAccounts, showInvestAcctCashBals, selectedDecPlaces, fillZeroes, onlyShowNWAccounts
    )
    // Settings are saved only with a non-empty report. Otherwise null is returned and nothing is
    // stored.
    if (success && rpt.rowCount > 0) {
      storeReportSettings(config, rpt)
      return rpt
    }
    else return null
  }


  /**
   * Report columns in display order. align is the default cell alignment, canHide marks columns
   * shown only with the show-all-columns option, and onlyExport marks columns hidden whenever the
   * report is not in data export mode. generate applies all three.
   */
  private enum class ColumnType(val align: CellStyle.Alignment, val canHide: Boolean, val onlyExport: Boolean) {
    sec_name(CellStyle.Alignment.LEFT, false, false),
    security_account(CellStyle.Alignment.LEFT, false, true),
    security_type(CellStyle.Alignment.LEFT, false, true),
    security_subtype(CellStyle.Alignment.LEFT, false, true),
    sec_id(CellStyle.Alignment.LEFT, true, false),
    sec_ticker(CellStyle.Alignment.LEFT, false, true),
    sec_scheme_ids(CellStyle.Alignment.LEFT, true, true),
    curr_dec(CellStyle.Alignment.RIGHT, true, false),
    price_dec(CellStyle.Alignment.RIGHT, true, false),
    rel_currency(CellStyle.Alignment.LEFT, false, true),
    status(CellStyle.Alignment.LEFT, true, false),
    basis_error(CellStyle.Alignment.LEFT, true, false),
    num_accts(CellStyle.Alignment.RIGHT, true, false),
    basis_type(CellStyle.Alignment.LEFT, true, false),
    num_splits(CellStyle.Alignment.RIGHT, true, false),
    price_now(CellStyle.Alignment.RIGHT, false, false),
    shares_held(CellStyle.Alignment.RIGHT, false, false),
    price_on_date(CellStyle.Alignment.RIGHT, false, false),
    basis(CellStyle.Alignment.RIGHT, false, false),
    balance(CellStyle.Alignment.RIGHT, false, false),
    unrealised(CellStyle.Alignment.RIGHT, false, false),
    target_currency(CellStyle.Alignment.LEFT, false, true),
    incl_networth(CellStyle.Alignment.LEFT, false, true),
    record_key(CellStyle.Alignment.LEFT, false, true);

    /**
     * Maps each column to its localized header. The when is exhaustive, so a new column fails to
     * compile until it gets a title here.
     */
    fun title(strings: MDStrings): String {
      return when (this) {
        sec_name -> strings.sec_name
        security_account -> strings.sec_account
        security_type -> strings.sec_type
        security_subtype -> strings.sec_subtype
        sec_id -> strings.security_id
        sec_ticker -> strings.table_column_ticker
        sec_scheme_ids -> strings.security_scheme_ids
        curr_dec -> strings.currency_qty_dec_places
        price_dec -> strings.currency_price_dec_places

        rel_currency -> strings.rel_currency
        status -> strings.status
        basis_error -> strings.error
        num_accts -> strings.number_accounts
        basis_type -> strings.lot_average_flag
        num_splits -> strings.number_splits

        price_now -> strings.sec_current_price
        shares_held -> strings.sec_num_shares
        price_on_date -> strings.sec_price_share
        basis -> strings.cost_basis
        balance -> strings.balance
        unrealised -> strings.invst_unrealised_gains
        target_currency -> strings.report_currency
        incl_networth -> strings.net_worth
        record_key -> strings.export_record_key
      }
    }
  }

  /**
   * One entry of the decimal places combo; value is null for the automatic entry. toString returns
   * the label because the combo box renders its items through toString.
   */
  @JvmRecord
  private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
    override fun toString(): String {
      return this.stringValue
    }
  }

  /**
   * Row codes written into the record_key column and into each row's export description.
   * getExportKeyDescriptions lists the same set.
   */
  private enum class RecordKey {
    SH /* security header */, ST /* security totals */, SAT /* security sub-account total */,
    CH /* cash header */, CAT /* cash sub-account total */, CGT /* cash grand total */, GT /* grand total */;

    /**
     * The exhaustive when forces a description for every new key.
     */
    fun description(strings: MDStrings): String {
      return when (this) {
        SH -> strings.xprt_key_sh
        ST -> strings.xprt_key_st
        SAT -> strings.xprt_key_sat
        CH -> strings.xprt_key_ch
        CAT -> strings.xprt_key_cat
        CGT -> strings.xprt_key_cgt
        GT -> strings.xprt_key_gt
      }
    }
  }

  // --------------------------------------------------------> Supports the main logic for this Report class

  private fun generateSecurityDetailsReport(
    rpt: Report2, asOfDateInt: Int, selectedCurrency: CurrencyType, securityList: List<CurrencyType>,
    showZeroBalSecurities: Boolean, showSecAcctRows: Boolean, onlyShowActiveAccounts: Boolean, showInvestAcctCashBals: Boolean,
    selectedDecPlaces: Int?, fillZeroes: Boolean, onlyShowNWAccounts: Boolean
  ): Boolean {
    // Builds all rows: one block per selected security (optional header, per-account rows, totals
    // row), then an optional cash block, then a grand total. lastSecCurr holds the last security
    // that had an account pass the filters, so each security's header row is written only once.
    var lastSecCurr: CurrencyType? = null
    // Running totals in the report currency. totCash sums cash balances. grandTotShares sums
    // holding values plus cash, and grandTotCurrencyCost sums cost bases plus cash, so cash adds
    // nothing to the grand unrealised gain.
    var totCash: Long = 0L
    var grandTotShares: Long = 0L
    var grandTotCurrencyCost: Long = 0L

    // False only in export mode with WRITE_DATA_EXPORT_TOTALS off. It is passed as writeRow to
    // header and total rows, which are then dropped.
    val writeDataExportTotals: Boolean = !this.skipTotalsWhenDataExport

    // filter for the accounts the user wants to see (optionally only those included in the Net Worth)
    val mcRptAcctCurrFilter = NetWorthCalculator(book, selectedCurrency)
    // With the net worth option off, the per-account net worth flags are ignored. nwAcctFilter is
    // only consulted when onlyShowNWAccounts is true.
    mcRptAcctCurrFilter.ignoreAccountSpecificNetWorthFlags = !onlyShowNWAccounts
    val nwAcctFilter = mcRptAcctCurrFilter.accountFilter

    // used to flag accounts that are normally excluded from the Net Worth
    val mcActiveAcctCurrFilter = NetWorthCalculator(book, selectedCurrency)
    // This second filter uses current balances and is passed only to account rows. addReportRow
    // uses it to mark net-worth-eligible accounts that it rejects.
    mcActiveAcctCurrFilter.balanceType = Account.BalanceType.CURRENT
    val generalNWFilter = mcActiveAcctCurrFilter.accountFilter

    // Work out what securities to include
    val secList: MutableList<CurrencyType> = securityList
      .filter { currType -> currType.currencyType == CurrencyType.Type.SECURITY }
      .toMutableList()

    // Only SECURITY-type entries of the selection count, so a selection of plain currencies is
    // treated as empty.
    if (secList.isEmpty() and !showInvestAcctCashBals) return false		// nothing selected; this report cannot be run

    // the security accounts for the selected securities, plus the investment accounts when their cash balances are wanted
    val secInvestAccts: Set<Account> = AccountUtil.allMatchesForSearch(book, object : AcctFilter {
      // An investment account is included exactly when cash balances are requested, and a security
      // account only when its security is in secList. This set fixes which accounts get as-of
      // balances and transactions below. Both later loops look up only accounts that pass the same
      // test.
      override fun matches(acct: Account): Boolean {
        return if (acct.accountType == Account.AccountType.INVESTMENT) showInvestAcctCashBals
        else acct.accountType == Account.AccountType.SECURITY && secList.contains(acct.currencyType)
      }

      override fun format(acct: Account): String {
        return acct.fullAccountName
      }
    }).toSet()

    // Balances for every included account at the single as-of date, computed once here and looked
    // up per account below.
    val allSecAcctsAsOfBalance = NetWorthCalculator.computeAccountBalancesByAsOfDates(book, secInvestAccts, intArrayOf(asOfDateInt), null, false, false)

    // get the transactions for these accounts in one search
    val selSecTxns: TxnSet = book.transactionSet.getTransactions(object : TxnSearch {
      // matchesAll is false, and matches keeps only transactions whose account is in
      // secInvestAccts, so a single search covers all included accounts.
      override fun matchesAll(): Boolean {
        return false
      }

      override fun matches(txn: AbstractTxn): Boolean {
        return secInvestAccts.contains(txn.account)
      }
    })

    // group the txns by their account
    val txnSetByAcct: HashMap<Account, TxnSet> = HashMap()
    // Each account's transactions go into a TxnSet created on first use. Accounts with no
    // transactions get no entry and later receive an empty set.
    for (txn: AbstractTxn in selSecTxns) {
      txnSetByAcct.getOrPut(txn.account) { TxnSet() }.addTxn(txn)
    }

    // Sorting here fixes the order of the security blocks in the report.
    secList.sortWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)

    for (currSecurity: CurrencyType in secList) {
      // The split count belongs to the security as a whole. It appears only on the totals row, and
      // only when greater than zero.
      val currSecSplitCount: Int = currSecurity.splits.size
      // Cost method label for the whole security. It is empty until the first eligible account,
      // then holds that account's label, and becomes the mixed label once two accounts differ.
      var currSecurityCostFlag: String = ""

      // All SECURITY accounts holding this security. The loop below then drops inactive, non net
      // worth and parentless ones.
      val currSecurityAccounts: List<Account> = AccountUtil.allMatchesForSearch(book, object : AcctFilter {
        override fun matches(acct: Account): Boolean {
          return acct.accountType == Account.AccountType.SECURITY && acct.currencyType == currSecurity
        }

        override fun format(acct: Account): String {
          return acct.fullAccountName
        }
      })

      // Per-security totals over the accounts that pass every filter in the loop below.
      var subTotalAccts: Int = 0
      var totShares: Long = 0L
      var totBasis: Long = 0L
      var totAcctValue: Long = 0L
      var printedSecAcctRows: Boolean = false

      // add every security account that is eligible
      for (currSecAcct: Account in currSecurityAccounts) {
        // Inactive accounts are skipped only with the active-only option. Accounts rejected by the
        // net worth filter are skipped only with the net worth option.
        if ((onlyShowActiveAccounts && currSecAcct.accountOrParentIsInactive)
          || (onlyShowNWAccounts && !nwAcctFilter.matches(currSecAcct))
        ) {
          continue
        }

        val secAcctParent: Account = currSecAcct.parentAccount ?: continue		// there's no parent to check against

        // Every account reaching here is a SECURITY account of a selected security, so it belongs
        // to secInvestAccts and has a computed balance.
        val asOfBalSecAcct: TotalAmount = allSecAcctsAsOfBalance.getBalance(currSecAcct)
          ?: throw RuntimeException("ERROR: `asOfDateBalances.getBalance()` secAcct: '" + currSecAcct.fullAccountName + "' not found?")
        // A security account's balance amount is its share quantity, in the security's own units.
        val secAcctShares: Long = asOfBalSecAcct.amount
        val secTxnsGrp: TxnSet = txnSetByAcct.get(currSecAcct) ?: TxnSet()

        // The cost basis uses only this account's transactions up to the as-of date. A null result
        // counts as zero.
        val costCalc = CostCalculation(currSecAcct, asOfDateInt, secTxnsGrp)
        val sharesAndCostBasis = costCalc.getSharesAndCostBasisForAsOf()

        // the cost basis is held in the parent account's currency
        val secAcctCostBasis: Long = CurrencyUtil.convertValue(sharesAndCostBasis?.costBasisAsOf ?: 0L, secAcctParent.currencyType, selectedCurrency, asOfDateInt)

        // An account is dropped only when both shares and cost basis are zero and zero balances
        // are not wanted. For example, 0 shares with a 500 basis still shows.
        if (!showZeroBalSecurities && secAcctShares == 0L && secAcctCostBasis == 0L) continue

        // Counters grow only for accounts that survive all the skips above.
        totShares += secAcctShares
        subTotalAccts++
        val secAcctValue: Long = CurrencyUtil.convertValue(secAcctShares, currSecurity, selectedCurrency, asOfDateInt)
        // Value converts the share quantity through the security to the report currency at the
        // as-of date. Gains are value minus basis, for example 1500 - 1000 = 500.
        totAcctValue += secAcctValue
        totBasis += secAcctCostBasis
        val secAcctGains: Long = secAcctValue - secAcctCostBasis

        // Implied as-of price per share is value divided by shares as doubles; for example, 250.00
        // over 10 shares gives 25.0. It is zero when either side is zero, and the row then shows a
        // blank price.
        val asOfSecPrice: Double =
          if (secAcctShares != 0L && secAcctValue != 0L) selectedCurrency.getDoubleValue(
            secAcctValue
          ) / currSecurity.getDoubleValue(secAcctShares) else 0.0
        val secAcctCostFlag = if (currSecAcct.usesAverageCost) strings.avg_cost else strings.lot_match
        // Once the flag is the mixed label it never changes. For example, average then lot gives
        // mixed, and a later average account leaves it mixed.
        if (currSecurityCostFlag != strings.mixed_cost_basis) {
          currSecurityCostFlag =
            if (!currSecurityCostFlag.isBlank() && currSecurityCostFlag != secAcctCostFlag) strings.mixed_cost_basis else secAcctCostFlag
        }

        if (showSecAcctRows) {
          // The bold security header is written just before the security's first account row.
          // Comparing with lastSecCurr stops it from repeating.
          if (currSecurity != lastSecCurr) {
            addSepRow(rpt)
            this.addReportRow(
              rpt, showSecAcctRows, CellStyle.Style.BOLD, null, selectedCurrency, currSecurity, null /*acct*/,
              null /*secAcct*/, false /*noAccounts*/,
              currSecurity.hideInUI /*status*/, currSecurity /*ref*/,
              (if (!this.isDataExportMode) strings.curr_type_sec.labelify else "") + currSecurity.name +
                (if (!this.isDataExportMode) " (" + currSecurity.tickerSymbol + ")" else "") /*name*/,
              null /*id*/, currSecurity.tickerSymbol /*ticker*/,
              this.getSchemeIDsText(currSecurity) /*inc_sec_scheme_ids*/, null, null,
              currSecurity.relativeCurrency.idString /*rel_currency*/, null /*accts*/, null /*currCost*/, null /*splits*/,
              null /*currPrice*/, null /*numShares*/, null /*onDatePrice*/, null, null, null, false, writeDataExportTotals, RecordKey.SH, null, null
            )
          }

          // The current price inverts the rate that getRate returns for a date argument of 0,
          // while the as-of price comes from value and shares. A zero rate gives 0.0 rather than
          // infinity.
          val curSecPrice: Double = safeInvertRate(currSecurity.getRate(selectedCurrency, 0))
          // Account row. On screen its name is the parent account's name, indented and followed by
          // type text; in export it is the security name. The parent goes to the account column
          // and the security account to the type columns. An invalid cost basis fills basis_error.
          this.addReportRow(rpt, showSecAcctRows, null, null, selectedCurrency, currSecurity, secAcctParent, currSecAcct,
              false, currSecAcct.accountOrParentIsInactive, currSecAcct /*ref*/,
              (if (this.isDataExportMode) currSecurity.name else "    " + secAcctParent.accountName) +
                (if (!this.isDataExportMode) getSecurityTypeText(currSecAcct, false) else "") /*name*/,
              currSecurity.idString /*id*/, currSecurity.tickerSymbol /*ticker*/,
              this.getSchemeIDsText(currSecurity) /*inc_sec_scheme_ids*/,
              currSecurity.decimalPlaces.toString() /*curr_dec*/, currSecurity.priceDisplayDecimalPlaces?.toString() /*price_dec*/,
              currSecurity.relativeCurrency.idString /*rel_currency*/, null /*accts*/,
              secAcctCostFlag /*currCost*/,
              null /*splits*/,
              this.formatPrice(currSecurity, curSecPrice, dec, selectedDecPlaces, fillZeroes) /*currPrice*/,
              secAcctShares /*numShares*/,
              if (asOfSecPrice.isNaN() || asOfSecPrice == 0.0) "" else this.formatPrice(
                currSecurity,
                asOfSecPrice,
                dec,
                selectedDecPlaces,
                fillZeroes
              ) /*onDatePrice*/,
              secAcctCostBasis /*costBasis*/,
              secAcctValue /*totalValue*/,
              secAcctGains,
              false /*cashRow*/, true /*writeRow*/, RecordKey.SAT, generalNWFilter,
                if (costCalc.isCostBasisInvalid) strings.cost_basis_invalid else null
            )
          // Marks that this security already has account rows. This suppresses the placeholder
          // below and makes the totals row a subtotal.
          printedSecAcctRows = true
        }

        lastSecCurr = currSecurity
      }

      // skip securities with nothing to show unless zero balances are wanted
      if (!showZeroBalSecurities && totShares == 0L && totBasis == 0L && !printedSecAcctRows) continue

      // Account rows are wanted but none passed the filters. A header and a "no security accounts"
      // placeholder with zero amounts are written, so the subtotal still has rows above it.
      if (showSecAcctRows && !printedSecAcctRows) {
        addSepRow(rpt)
        this.addReportRow(
          rpt, showSecAcctRows, CellStyle.Style.BOLD, null, selectedCurrency, currSecurity,
          null, null /*secAcct*/,
          false, currSecurity.hideInUI /*status*/, currSecurity /*ref*/,
            (if (!this.isDataExportMode) strings.curr_type_sec.labelify else "") + currSecurity.name +
              (if (!this.isDataExportMode) " (" + currSecurity.tickerSymbol + ")" else "") /*name*/,
          null /*id*/, currSecurity.tickerSymbol /*ticker*/, this.getSchemeIDsText(currSecurity) /*inc_sec_scheme_ids*/,
          null, null, currSecurity.relativeCurrency.idString /*rel_currency*/, null /*accts*/,
            null /*currCost*/, null /*splits*/, null /*currPrice*/, null /*numShares*/, null /*onDatePrice*/,
          null,
          null,
          null,
          false, writeDataExportTotals, RecordKey.SH, null, null
        )
        this.addReportRow(
          rpt, showSecAcctRows, null, null, selectedCurrency, currSecurity, null, null /*secAcct*/,
          true, false, null /*ref*/,
            if (this.isDataExportMode) currSecurity.name else "    " + strings.no_security_accounts_found /*name*/,
          null /*id*/, null /*ticker*/,
          null /*inc_sec_scheme_ids*/, null, null, null /*rel_currency*/, null /*accts*/,
            null /*currCost*/, null /*splits*/, null /*currPrice*/, 0L, null /*onDatePrice*/,
          0L,
          0L,
          0L,
          false,
            writeDataExportTotals,
          RecordKey.SAT, null, null
        )

        printedSecAcctRows = true
      }

      // Average as-of price from the totals; for example, 3000.00 over 120 shares is 25.0. With no
      // shares or no value it falls back to the inverted as-of rate, and a zero denominator gives
      // 0.0.
      val priceOn: Double = if (totShares != 0L && totAcctValue != 0L) {
        val denom: Double = currSecurity.getDoubleValue(totShares)
        if (denom == 0.0) 0.0 else selectedCurrency.getDoubleValue(totAcctValue) / denom
      } else safeInvertRate(currSecurity.getRate(selectedCurrency, asOfDateInt))
      val curSecPrice: Double = safeInvertRate(currSecurity.getRate(selectedCurrency, 0))
      // Unrealised gain for the security, for example 3000 - 2400 = 600.
      val totUnrealGains: Long = totAcctValue - totBasis

      // add totals row for the security
      grandTotShares += totAcctValue
      // Both grand totals grow by this security's totals, even when its totals row is not written.
      grandTotCurrencyCost += totBasis

      // Totals row, bold when account rows are shown and a subtotal when account rows were
      // printed. It is always written when account rows are hidden, since it is then the
      // security's only row. The on-date price is blank for zero shares without account rows.
      this.addReportRow(
        rpt,
        showSecAcctRows,
        if (showSecAcctRows) CellStyle.Style.BOLD else null, if (printedSecAcctRows) CellStyle.Total.SUBTOTAL else null,
        selectedCurrency,
        currSecurity,
        null,
        null /*secAcct*/,
        false,
        currSecurity.hideInUI /*status*/,
        currSecurity /*ref*/,
          currSecurity.name + (if (!this.isDataExportMode) " (" + currSecurity.tickerSymbol + ")" else "") +
            (if (!this.isDataExportMode) " (" + currSecurity.relativeCurrency.idString + ")" else "") /*name*/,
        currSecurity.idString /*id*/, currSecurity.tickerSymbol /*ticker*/, this.getSchemeIDsText(currSecurity) /*inc_sec_scheme_ids*/,
        currSecurity.decimalPlaces.toString() /*curr_dec*/,
          currSecurity.priceDisplayDecimalPlaces?.toString() ?: "" /*price_dec*/,
          currSecurity.relativeCurrency.idString /*rel_currency*/, (if (subTotalAccts > 0) subTotalAccts.toString() else "") /*accts*/,
          currSecurityCostFlag /*currCost*/, (if (currSecSplitCount > 0) currSecSplitCount.toString() else "") /*splits*/,
        this.formatPrice(
          currSecurity,
          curSecPrice,
          dec,
          selectedDecPlaces,
          fillZeroes
        ) /*currPrice*/,
        totShares /*numShares*/,
        if (totShares == 0L && !showSecAcctRows) "" else if (priceOn.isNaN() || priceOn == 0.0) "" else this.formatPrice(
          currSecurity,
          priceOn,
          dec,
          selectedDecPlaces,
          fillZeroes
        ) /*onDatePrice*/,
        totBasis /*costBasis*/,
        totAcctValue /*totalValue*/,
        totUnrealGains,
        false /*cashRow*/, writeDataExportTotals || !showSecAcctRows, RecordKey.ST, null, null
      )

    }


    // now see if the user wants to see the investment cash balances
    if (showInvestAcctCashBals) {
      // All INVESTMENT accounts are searched here. Each is looked up in the earlier balances,
      // which include them because cash balances were requested when secInvestAccts was built.
      val investAccts: List<Account> =
        AccountUtil.allMatchesForSearch(book, Account.AccountType.INVESTMENT.filter())
      var numberInvestAccts: Int = 0
      var printedInvestAcctCashRows: Boolean = false

      for (currInvestAcct: Account in investAccts) {
        // Same two filters as for security accounts.
        if ((onlyShowActiveAccounts && currInvestAcct.accountOrParentIsInactive)
          || (onlyShowNWAccounts && !nwAcctFilter.matches(currInvestAcct))
        ) {
          continue
        }

        val balInvestAcct: TotalAmount = allSecAcctsAsOfBalance.getBalance(currInvestAcct)
          ?: throw RuntimeException("ERROR: `asOfDateBalances.getBalance()` investAcct: '" + currInvestAcct.fullAccountName + "' not found?")
        val secAcctCash: Long = balInvestAcct.amount
        // Zero-cash accounts are skipped unless zero balances are wanted, so the zero-balance
        // option governs cash as well as securities.
        if (!showZeroBalSecurities && secAcctCash == 0L) continue
        numberInvestAccts++

        val acctCashConverted: Long =
          CurrencyUtil.convertValue(secAcctCash, currInvestAcct.currencyType, selectedCurrency, asOfDateInt)
        // Cash is added to both grand totals, to value and cost alike.
        totCash += acctCashConverted
        grandTotCurrencyCost += acctCashConverted
        grandTotShares += acctCashConverted

        // When cash is the first output, a separator precedes it. addSepRow adds nothing in export
        // mode.
        if (rpt.rowCount == 0) addSepRow(rpt)

        if (showSecAcctRows) {
          // add the header for the investment account cash balances
          if (!printedInvestAcctCashRows) {
            addSepRow(rpt)
            this.addReportRow(
              rpt,
              showSecAcctRows,
              CellStyle.Style.BOLD,
              null,
              selectedCurrency,
              null /* security */,
              null /*acct*/,
              null /*secAcct*/,
              false,
              false,
              null /* ref */,
              (if (!this.isDataExportMode) strings.curr_type_sec.labelify else "") + strings.table_column_cashbal /*name*/,
              null /*id*/,
              null /*ticker*/,
              null /*inc_sec_scheme_ids*/,
              null,
              null,
              selectedCurrency.idString /*rel_currency*/,
              null /*accts*/,
              null /*currCost*/,
              null /*splits*/,
              null /*currPrice*/,
              null,
              null /*onDatePrice*/,
              null,
              null,
              null,
              false,
                writeDataExportTotals,
              RecordKey.CH,
              null,
              null
            )
          }

          // Cash row. The converted cash fills both cost basis and value, and gains stay null.
          // Decimal places and currency ID come from the account's own currency. The row is always
          // written, and isCashBalance true makes the type columns show OTHER and the cash
          // subtype.
          this.addReportRow(
            rpt, showSecAcctRows, null, null, selectedCurrency, null, currInvestAcct, null /*secAcct*/,
            false, currInvestAcct.accountOrParentIsInactive, currInvestAcct,
            (if (this.isDataExportMode) this.strings.table_column_cashbal else "    " + currInvestAcct.accountName) +
              (if (!this.isDataExportMode) getSecurityTypeText(null, true) else ""),
            null, null, null, currInvestAcct.currencyType.decimalPlaces.toString(),
            currInvestAcct.currencyType.priceDisplayDecimalPlaces?.toString(),
            currInvestAcct.currencyType.idString, null, null, null, null, null,
            null, acctCashConverted, acctCashConverted, null,
            true, true, RecordKey.CAT, generalNWFilter, null
          )

          printedInvestAcctCashRows = true
        }
      }

      // see if we need to add a totals row for any cash balances found
      if (totCash != 0L || showZeroBalSecurities || printedInvestAcctCashRows) {
        // Account rows are wanted but no cash row was printed, so a cash header and a zero-amount
        // placeholder are written first.
        if (showSecAcctRows && !printedInvestAcctCashRows) {
          addSepRow(rpt)
          this.addReportRow(
            rpt,
            showSecAcctRows,
            CellStyle.Style.BOLD,
            null,
            selectedCurrency,
            null /* security */,
            null /*acct*/,
            null /*secAcct*/,
            false,
            false,
            null /* ref */,
            (if (!this.isDataExportMode) strings.curr_type_sec.labelify else "") + strings.table_column_cashbal /*name*/,
            null /*id*/,
            null /*ticker*/,
            null /*inc_sec_scheme_ids*/,
            null,
            null,
            selectedCurrency.idString /*rel_currency*/,
            null /*accts*/,
            null /*currCost*/,
            null /*splits*/,
            null /*currPrice*/,
            null,
            null /*onDatePrice*/,
            null,
            null,
            null,
            false, writeDataExportTotals, RecordKey.CH, null, null
          )

          this.addReportRow(
            rpt, showSecAcctRows, null, null, selectedCurrency, null /* security */,
            null /*acct*/,
            null /*secAcct*/,
            true,
            false,
            null /* ref */,
            (if (this.isDataExportMode) strings.table_column_cashbal else "    " + strings.no_investment_cash_found) /*name*/,
            null /*id*/,
            null /*ticker*/,
            null /*inc_sec_scheme_ids*/,
            null,
            null,
            null /*rel_currency*/,
            null /*accts*/,
            null /*currCost*/,
            null /*splits*/,
            null /*currPrice*/,
            null,
            null /*onDatePrice*/,
            0L,
            0L,
            null,
            false,
              writeDataExportTotals,
            RecordKey.CAT,
            null,
            null
          )

          printedInvestAcctCashRows = true
        }

        // Cash total row. Both prices are fixed at 1.0 because cash is already in the report
        // currency. totCash fills cost and value, and the gain is null. The row is written when
        // account rows are hidden or export totals are allowed.
        this.addReportRow(
          rpt, showSecAcctRows, if (showSecAcctRows) CellStyle.Style.BOLD else null, if (printedInvestAcctCashRows) CellStyle.Total.SUBTOTAL else null,
          selectedCurrency, null, /* security */ null /*acct*/, null /*secAcct*/,
          false, false, null /* ref */,
          this.strings.table_column_cashbal /*name*/,
          null /*id*/, null /*ticker*/, null /*incl sec_scheme_ids*/,
          selectedCurrency.decimalPlaces.toString() /*curr_dec*/,
          selectedCurrency.priceDisplayDecimalPlaces?.toString() /*price_dec*/,
          selectedCurrency.idString /*rel_currency*/,
          if (numberInvestAccts <= 0) "" else numberInvestAccts.toString() /*accts*/, null /*currCost*/,
          null /*splits*/,
          formatPrice(selectedCurrency, 1.0, dec, selectedDecPlaces, fillZeroes) /*currPrice*/, null /*numShares*/,
          formatPrice(selectedCurrency, 1.0, dec, selectedDecPlaces, fillZeroes) /*onDatePrice*/,
          totCash /*costBasis*/, totCash /*totalValue*/, null /*gains*/,
          true, writeDataExportTotals || !showSecAcctRows, RecordKey.CGT, null, null
        )
      }
    }

    // The grand total needs at least one earlier row. For example, securities worth 1500 with
    // basis 1000 plus cash of 200 give value 1700, cost 1200 and gains 500.
    if (rpt.rowCount > 0) {
      val grandTotUnrealGains: Long = grandTotShares - grandTotCurrencyCost

      if (showSecAcctRows) addSepRow(rpt)

      this.addReportRow(
        rpt, showSecAcctRows, CellStyle.Style.BOLD, CellStyle.Total.GRAND, selectedCurrency, null, null /*acct*/, null /*secAcct*/,
        false, false, null /*ref*/,
        this.strings.report_total + (if (!this.isDataExportMode) getCurrencySuffix(
          selectedCurrency,
          null,
          true
        ) else "") /*name*/,
        null /*id*/, null, null, null, null, selectedCurrency.idString /*rel_currency*/, null /*accts*/,
        null /*currCost*/, null /*splits*/, null /*currPrice*/, null /*numShares*/,
        null /*onDatePrice*/, grandTotCurrencyCost /*costBasis*/, grandTotShares /*totalValue*/, grandTotUnrealGains,
        false, writeDataExportTotals, RecordKey.GT, null, null
      )
    }
  
    // Mirrors whether the report holds any row. generate checks rowCount again before saving.
    return (rpt.rowCount > 0)
  }

  /**
   * Writes one row, or nothing when writeRow is false. Money amounts are formatted in currency,
   * while shares use security and are blank without one. On screen, amounts are coloured by sign,
   * the row gets its total style, and status colour and description go to the name cell.
   */
  private fun addReportRow(
    report: Report2, showSecurityAcctRows: Boolean = false, boldType: CellStyle.Style? = null, totalType: CellStyle.Total? = null,
    currency: CurrencyType, security: CurrencyType?, investAccount: Account? = null, securityAccount: Account? = null,
    hasNoAccounts: Boolean = false, hidden: Boolean = false,
    referenceObject: Any? = null, name: String, id: String? = null, ticker: String? = null, schemeIDs: String? = null,
    qtyDecimalPlaces: String? = null, priceDecimalPlaces: String? = null, relCurr: String? = null, acctCount: String? = null,
    controlFlag: String? = null, splitCount: String? = null, currentPrice: String? = null, shares: Long? = null,
    asOfPrice: String? = null, costBasis: Long? = null, value: Long? = null, gains: Long? = null,
    isCashBalance: Boolean = false, writeRow: Boolean = false, exportRowKey: RecordKey,
    generalNWFilter: AcctFilter? = null, costBasisErrorLabel: String? = null
  ) {
    if(!writeRow) return

    // Grand total styling applies only on screen; other total types pass through unchanged.
    val grandTotalType: CellStyle.Total? = if (totalType == CellStyle.Total.GRAND && !this.isDataExportMode) totalType else null
    val isAccount: Boolean = referenceObject is Account
    val isSecurity: Boolean = referenceObject is CurrencyType
    // hidden means an inactive account for account rows and a hidden security for security rows.
    // Rows referring to neither get no status.
    val isAcctInactive: Boolean = isAccount && hidden
    val isSecHidden: Boolean = isSecurity && hidden
    // Flags rows whose account is net worth eligible yet rejected by the current-balance filter.
    // The security account is checked first, then the investment account. Rows without a filter
    // are never flagged.
    val usuallyExcludeNW: Boolean = if(generalNWFilter == null) false else if(securityAccount != null) (securityAccount.isAccountNetWorthEligible && !generalNWFilter.matches(securityAccount)) else if(investAccount != null) (investAccount.isAccountNetWorthEligible && !generalNWFilter.matches(investAccount)) else false

    val rowStyle: CellStyle.Style? = if (this.isDataExportMode) null else boldType
    // For security account rows the investAccount argument carries the parent account, whose name
    // fills security_account. Placeholder rows get the none code instead.
    val acctName: String? = if (hasNoAccounts) this.strings.data_export_code_none else investAccount?.accountName

    val r: ReportRow = report.addRow()
    val secNameCell = r.getCell(ColumnType.sec_name.name)?.text(name)?.style(rowStyle)
    r.getCell(ColumnType.security_account.name)?.text(acctName)?.reference(investAccount)
    r.getCell(ColumnType.security_type.name)?.text(getSecurityType(securityAccount, isCashBalance))?.reference(securityAccount)
    r.getCell(ColumnType.security_subtype.name)?.text(getSecuritySubType(securityAccount, isCashBalance))?.reference(securityAccount)
    r.getCell(ColumnType.sec_id.name)?.text(id)
    r.getCell(ColumnType.sec_ticker.name)?.text(ticker)
    r.getCell(ColumnType.sec_scheme_ids.name)?.text(schemeIDs)
    r.getCell(ColumnType.curr_dec.name)?.text(qtyDecimalPlaces)
    r.getCell(ColumnType.price_dec.name)?.text(priceDecimalPlaces)
    r.getCell(ColumnType.rel_currency.name)?.text(relCurr)
    // Inactive takes precedence over hidden; everything else gets an empty status.
    r.getCell(ColumnType.status.name)?.text(if (isAcctInactive) strings.account_is_inactive else (if (isSecHidden) strings.hide else ""))
    val basisErrorCell = r.getCell(ColumnType.basis_error.name)?.text(costBasisErrorLabel) // added regardless of error; the column is hidden when blank
    r.getCell(ColumnType.num_accts.name)?.text(acctCount)
    r.getCell(ColumnType.basis_type.name)?.text(controlFlag)
    r.getCell(ColumnType.num_splits.name)?.text(splitCount)
    r.getCell(ColumnType.price_now.name)?.text(currentPrice)?.style(rowStyle)

    // With account rows hidden, a row whose shares are 0 and whose other amounts are zero or null
    // shows blanks instead of zeros. A null shares value never triggers this.
    val isRowBlankOfNumericData: Boolean = !showSecurityAcctRows && shares != null && shares == 0L && (costBasis ?: 0L) == 0L && (value ?: 0L) == 0L && (gains ?: 0L) == 0L
    // A null amount leaves the cell text null. Shares use the security's formatting and the money
    // columns use the report currency's.
    val sharesHeld = r.getCell(ColumnType.shares_held.name)?.text(if (shares == null) null else if (isRowBlankOfNumericData || security == null) "" else this.formatValue(security, shares, false, this.isDataExportMode))?.style(rowStyle)
    r.getCell(ColumnType.price_on_date.name)?.text(asOfPrice)?.style(rowStyle)
    val costBasisString = r.getCell(ColumnType.basis.name)?.text(if (costBasis == null) null else if (isRowBlankOfNumericData) "" else this.formatValue(currency, costBasis, true, this.isDataExportMode))?.style(rowStyle)
    val valueString = r.getCell(ColumnType.balance.name)?.text(if (value == null) null else if (isRowBlankOfNumericData) "" else this.formatValue(currency, value, true, this.isDataExportMode))?.style(rowStyle)
    val gainsString = r.getCell(ColumnType.unrealised.name)?.text(if (gains == null) null else if (isRowBlankOfNumericData) "" else this.formatValue(currency, gains, true, this.isDataExportMode))?.style(rowStyle)
    r.getCell(ColumnType.target_currency.name)?.text(currency.idString)?.reference(currency)
    r.getCell(ColumnType.incl_networth.name)?.text(if (usuallyExcludeNW) this.strings.no else "")

    // The record key is written in every mode. The default reference then lets any cell of the row
    // point at the account or security.
    this.addRecordKey(r, exportRowKey)
    r.setDefaultReference(referenceObject)
    // Styling and colouring happen only on screen; export rows keep plain text.
    if (!this.isDataExportMode) {
      r.setDefaultTotal(if (totalType == null) grandTotalType else totalType)
      sharesHeld?.colorForAmount(shares)
      costBasisString?.colorForAmount(costBasis)
      valueString?.colorForAmount(value)
      gainsString?.colorForAmount(gains)

      // highlight the cost basis error
      if(costBasisErrorLabel != null) {
        // A cost basis error colours the error and basis cells as negative, and the basis cell
        // gets the label as its description.
        basisErrorCell?.colorNegative()
        costBasisString?.colorNegative()?.description(costBasisErrorLabel)
      }

      addStatusColorAndDescriptionToCells(usuallyExcludeNW, isAcctInactive, isSecHidden, secNameCell)

      // As the last colouring step, every visible cell is passed the row's hidden flag.
      r.visibleCells.forEach { cell -> cell.colorInactive(hidden) }
    }
  }

  /**
   * Sets colour and description on up to three cells from the status flags. Net worth exclusion
   * colours them as negative; otherwise, inactive or hidden greys them. The description joins
   * cell1's existing text and the status labels with "; ". Nothing happens in export mode or when
   * all cells are null.
   */
  private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean = false, cell1: ReportCell?,
                                                  cell2: ReportCell? = null, cell3: ReportCell? = null) {
    if(this.isDataExportMode) return

    if(cell1 == null && cell2 == null && cell3 == null) return
    val existingDesc: String? = cell1?.description
    val nwExcludeStr: String? = if(usuallyExcludeNW) strings.net_worth.labelify + strings.no else null
    val inactiveStr: String? = if(isInactive) strings.account_is_inactive else null
    val isHiddenStr: String? = if(isHidden) strings.hide else null
    val combinedDesc: String? = listOfNotNull(existingDesc, nwExcludeStr, inactiveStr, isHiddenStr)
      .let { if (it.isEmpty()) null else it.joinToString("; ") }
    if(usuallyExcludeNW) {
      cell1?.colorNegative()
      cell2?.colorNegative()
      cell3?.colorNegative()
    }
    else {
      cell1?.colorInactive(isInactive || isHidden)
      cell2?.colorInactive(isInactive || isHidden)
      cell3?.colorInactive(isInactive || isHidden)
    }
    if(combinedDesc != null) {
      cell1?.description(combinedDesc)
      cell2?.description(combinedDesc)
      cell3?.description(combinedDesc)
    }
	}

  /**
   * Uses the security account's type. Without one, cash rows report OTHER and all other rows an
   * empty string.
   */
  private fun getSecurityType(securityAccount: Account?, isCashBalance: Boolean): String {
    return securityAccount?.securityType?.toString() ?: if(isCashBalance) SecurityType.OTHER.toString() else ""
  }

  /**
   * Without a security account, cash rows report the localized cash label and all other rows an
   * empty string.
   */
  private fun getSecuritySubType(securityAccount: Account?, isCashBalance: Boolean): String {
      return securityAccount?.securitySubType ?: if(isCashBalance) this.strings.cash else ""
    }

  /**
   * For example, type T with subtype S gives " (T:S)", type T alone gives " (T)", and both blank
   * give "".
   */
  private fun getSecurityTypeText(securityAccount: Account?, isCashBalance: Boolean = false): String {
    val secType: String = this.getSecurityType(securityAccount, isCashBalance)
    val secSubType: String = this.getSecuritySubType(securityAccount, isCashBalance)

    return if(secType.isBlank() && secSubType.isBlank()) "" else " (" + secType + (if(secSubType.isBlank()) "" else (":" + secSubType)) + ")"
  }

  /**
   * Inverts a rate, for example 0.5 to 2.0, and maps 0.0 to 0.0 instead of infinity.
   */
  private fun safeInvertRate(rate: Double): Double {
    return if(rate == 0.0) 0.0 else (1 / rate)
  }

  /**
   * The security list is cleaned up before the base class tears down. It is still null if the
   * panel was never built.
   */
  override fun goneAway() {
    securityList?.cleanUp()
    super.goneAway()
  }

  // choices of "automatic" followed by 0 to 20 decimal places
  private fun getDecimalsPlacesChoice(initialSelection: Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice>? = null): JComboBox<IntDisplayChoice> {
    val decimalChoice: JComboBox<IntDisplayChoice> = comboChoice ?: JComboBox<IntDisplayChoice>().also { box ->
      for (places: Int? in listOf<Int?>(null) + (0..20)) {
        box.addItem(IntDisplayChoice(places, places?.toString() ?: defaultLabel))
      }
    }
    decimalChoice.setSelectedIndex(0)
    if (initialSelection != null) {
      for (i in 0 until decimalChoice.itemCount) {
        if (decimalChoice.getItemAt(i).value == initialSelection) {
          decimalChoice.setSelectedIndex(i)
          return decimalChoice
        }
      }
    }
    return decimalChoice
  }

  // --------------------------------------------------------> Data Export

  private fun getCurrencyIDStr(thisCurr: CurrencyType): String {
    // Securities use a non-blank ticker symbol. Otherwise, and for currencies, the non-blank ID
    // string is used, and "?" when both are blank or null.
    val secIDStr: String? = (if (thisCurr.currencyType == CurrencyType.Type.SECURITY) thisCurr else null)?.tickerSymbol?.let {
      if(it.isBlank()) null else it } ?: thisCurr.idString?.let { if(it.isBlank()) null else it }
    return secIDStr ?: "?"
  }

  /**
   * With alwaysAdd true the result is always " (ID)" from getCurrencyIDStr. Otherwise it is empty
   * in export mode or when thisCurr equals targetCurr. Every call in this class passes true.
   */
  private fun getCurrencySuffix(thisCurr: CurrencyType, targetCurr: CurrencyType?, alwaysAdd: Boolean): String {
    return (if(!alwaysAdd) (if(isDataExportMode) "" else  (if(thisCurr == targetCurr) "" else " (${getCurrencyIDStr(thisCurr)})")) else " (${getCurrencyIDStr(thisCurr)})")
  }

  /**
   * Appends the lowercased account currency label in parentheses, after a space or, with
   * lineBreak, a newline.
   */
  private fun addAcctCurrSuffix(thisStr: String?, lineBreak: Boolean = false): String {
    return "$thisStr${if(lineBreak) "\n" else " "}(${this.strings.account_currency.lowercase(Locale.getDefault())})"
  }

  /**
   * Same pattern with the report currency label; generate uses it for the money column titles in
   * export mode.
   */
  private fun addRptCurrSuffix(thisStr: String?, lineBreak: Boolean = false): String {
    return "$thisStr${if(lineBreak) "\n" else " "}(${this.strings.report_currency.lowercase(Locale.getDefault())})"
  }

  /**
   * Writes the key name into the record_key cell, described by the localized key label and
   * description followed by the quoted name, for example ending in 'SAT'. With debug on and not
   * exporting, it also appends that text to the row description, separated by "; ".
   */
  private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
    val descStr = "${(this.strings.xprt_key.labelify + key.description(strings)).labelify}'${key.name}'"
    if (!this.isDataExportMode && AppDebug.DEBUG.isEnabled) {
      val existing: String? = row.description?.let { if(it.isBlank()) null else it }
      row.description = if (existing != null) "$existing; $descStr" else descStr
    }
    return row.getCell(ColumnType.record_key.name)?.text(key.name)?.description(descStr)
  }

  /**
   * Export uses the plain format. On screen, addReportRow passes fancy for basis, value and gains,
   * and semi-fancy for shares.
   */
  private fun formatValue(currency: CurrencyType, value: Long, fancy: Boolean = false, dataExport: Boolean = false): String {
    return (if (dataExport) currency.format(value, dec)
            else (if (fancy) currency.formatFancy(value, dec) else currency.formatSemiFancy(value, dec)))
  }

  /**
   * The security's own price decimal places take precedence. defaultMaxDecPlaces, the user's
   * choice, applies only when the security has none, and null leaves the precision to formatRate.
   */
  private fun formatPrice(security: CurrencyType, rate: Double, decimalChar: Char, defaultMaxDecPlaces: Int? = null, fillZeroes: Boolean = false): String {
    return StringUtils.formatRate(
      rate, decimalChar, (security.priceDisplayDecimalPlaces ?: defaultMaxDecPlaces), fillZeroes
    )
  }

  // the non-blank IDs of each scheme, or null when there are none
  private fun getSchemeIDPairs(security: CurrencyType): List<Pair<String, List<String>>>? {
	  // Schemes whose IDs are all blank are dropped, so a security with only blank IDs yields null
	  // rather than an empty list.
	  val pairs: List<Pair<String, List<String>>> = security.allSchemeIDs
		  .mapNotNull {
			  val items = security.getIDsForScheme(it)
				  .filter { idStr -> idStr.isNotBlank() }
			  if(items.isEmpty()) null else Pair(it, items)
		  }
	  return if(pairs.isNotEmpty()) pairs else null
  }

  // Data Export: "scheme=id|scheme=id"; otherwise: "scheme: id, id; scheme: id"
  private fun getSchemeIDsText(security: CurrencyType): String? {
	  // For example, scheme A with IDs 1 and 2 plus scheme B with 3 give "A=1|A=2|B=3" in export
	  // and "A: 1, 2; B: 3" on screen. Null leaves the cell empty.
	  val schemeIDs: List<Pair<String, List<String>>> = getSchemeIDPairs(security) ?: return null
	  return if(isDataExportMode) schemeIDs.flatMap { (scheme, ids) -> ids.map { "${scheme}=${it}" } }.joinToString("|")
		else schemeIDs.joinToString("; ") { (scheme, ids) -> "$scheme: ${ids.joinToString(", ")}" }
  }

  /**
   * Evaluated on each access, so changing WRITE_DATA_EXPORT_TOTALS affects the next report run.
   */
  private val skipTotalsWhenDataExport: Boolean get() = this.isDataExportMode && !WRITE_DATA_EXPORT_TOTALS

  /**
   * Separators exist only on screen; in export mode nothing is added and null is returned.
   */
  private fun addSepRow(report: Report2): ReportRow? {
    return if (!this.isDataExportMode) report.addSeparatorRow() else null
  }

  /**
   * JvmField exposes this as a static field, so one assignment changes whether export totals are
   * written for every instance.
   */
  companion object {
    @JvmField
    var WRITE_DATA_EXPORT_TOTALS: Boolean = true
  }
}
