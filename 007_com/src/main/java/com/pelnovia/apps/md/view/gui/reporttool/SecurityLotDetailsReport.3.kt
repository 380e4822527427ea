/*
 * Builds a lot-level report of security holdings from the dialog's current control state. generate
 * reads each checkbox, radio button and combo box, records every choice in a SyncRecord config and
 * sets the shared fields targetCurrency, showStLt, showAllColumns, useTaxDate and
 * priceDecimalPlaces. It then maps investment accounts to their security sub-accounts through
 * resolveSecurityAccounts, which in turn uses findAllInvestAccounts for the broad scopes. With
 * that map it builds a Report2 and fills it. targetCurrency must be set before
 * resolveSecurityAccounts runs, because that method dereferences it with !!.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.JDateField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

/**
 * All control fields start as null and must be built before generate is called, since generate
 * dereferences most of them with !!.
 */
class SecurityLotDetailsReport(reportMgr: ReportMgr) : ReportGenerator(reportMgr) {
  /**
   * Keys under which generate saves each matching option into the config before
   * storeReportSettings receives it.
   */
  private val PARAM_BY_SECURITY_ACCT: String
  private val PARAM_SHOW_OPEN_LOTS: String
  private val PARAM_SHOW_NO_ACTIVITY: String
  private val PARAM_SHOW_PARTIALLY_SOLD_LOTS: String
  private val PARAM_SHOW_FULLY_SOLD_LOTS: String
  private val PARAM_SORT_LOTS_BY_STATUS: String
  private val PARAM_SHOW_LOT_DETAILS: String
  private val PARAM_SHOW_SHORT_COVERS: String
  private val PARAM_SHOW_ERRORS: String
  private val PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS: String
  private val PARAM_SHOW_LT_ST_CAPITAL_GAINS: String
  private val PARAM_SHOW_ALL_COLUMNS: String
  private val PARAM_DEFAULT_ROUNDING: String
  private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS: String
  private val PARAM_ONLY_SHOW_NETWORTH_ACCTS: String
  /**
   * Choose the account scope in generate; if none of the three is selected, the scope falls back
   * to ALL.
   */
  private var byInvAcctButton: JRadioButton? = null
  private var bySecAcctButton: JRadioButton? = null
  private var bySecButton: JRadioButton? = null
  private var invAcctList: AccountSelector? = null
  private var securityAcctList: AccountSelector? = null
  private var securityList: JComboBox<CurrencyType>? = null
  private var sortLotsByStatusCheckBox: JCheckBox? = null
  private var currencyChoice: JComboBox<CurrencyType>? = null
  private var asOfField: JDateField? = null
  private var onlyShowActiveAcctsCheckBox: JCheckBox? = null
  private var onlyShowNWAccountsCheckBox: JCheckBox? = null
  private var showOpenLotsCheckBox: JCheckBox? = null
  private var showSecuritiesWithNoActivityCheckBox: JCheckBox? = null
  private var showPartiallySoldLotsCheckBox: JCheckBox? = null
  private var showFullySoldLotsCheckBox: JCheckBox? = null
  private var showLotSalesCheckBox: JCheckBox? = null
  private var showShortCoversCheckBox: JCheckBox? = null
  private var showErrorsCheckBox: JCheckBox? = null
  private var showSellZeroTxnsWithNoGainsCheckBox: JCheckBox? = null
  private var showStLtCheckBox: JCheckBox? = null
  private var showAllColumnsCheckBox: JCheckBox? = null
  private var useTaxDateCheckBox: JCheckBox? = null
  private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
  // to determine whether to show the 'shares sold' column
  private var detectedSoldAllocatedMismatch = false
  /**
   * Reset to false at the start of every generate run.
   */
  private var detectedMixedCurrency = false
  private var showAllColumns = false
  private var showStLt = false
  private var useTaxDate = false
  /**
   * The currency picked in currencyChoice, or the book's base currency when nothing usable is
   * selected.
   */
  private var targetCurrency: CurrencyType? = null
  /**
   * Taken from the selected IntDisplayChoice value and saved under PARAM_DEFAULT_ROUNDING.
   */
  private var priceDecimalPlaces: Int? = null
  /**
   * Returns the finished Report2, or null when no account qualifies, generateNormalReport fails or
   * the report has no rows.
   */
  override fun generate(): Any? {
    // initialize any data that needs to be set up
    val config = SyncRecord()
    loadSettingsFromPreferences()
    // Cleared on every run so that a detection from an earlier report cannot decide whether this
    // report shows the shares_sold column.
    detectedMixedCurrency = false
    detectedSoldAllocatedMismatch = false
    // These local copies throw at once if the controls were never created, before any config entry
    // is written.
    val onlyShowActiveAcctsCheckBox = this.onlyShowActiveAcctsCheckBox!!
    val onlyShowNWAccountsCheckBox = this.onlyShowNWAccountsCheckBox!!
    val showLotSalesCheckBox = this.showLotSalesCheckBox!!
    val showSellZeroTxnsWithNoGainsCheckBox = this.showSellZeroTxnsWithNoGainsCheckBox!!
    val showShortCoversCheckBox = this.showShortCoversCheckBox!!
    val showErrorsCheckBox = this.showErrorsCheckBox!!
    val showStLtCheckBox = this.showStLtCheckBox!!
    val showAllColumnsCheckBox = this.showAllColumnsCheckBox!!
    val useTaxDateCheckBox = this.useTaxDateCheckBox!!
    val currencyChoice = this.currencyChoice!!
    // The radio buttons are checked in a fixed order, so if several report selected the first one
    // wins; if none is selected the scope is ALL.
    val acctScope = if (byInvAcctButton?.isSelected == true) {
      AcctScope.BY_INVEST_ACCT
    } else if (bySecAcctButton?.isSelected == true) {
      AcctScope.BY_SEC_ACCT
    } else if (bySecButton?.isSelected == true) {
      AcctScope.BY_SECURITY
    } else {
      AcctScope.ALL
    }
    // query the user preferences for what we display or not
    val showErrors = showErrorsCheckBox.isSelected
    config.put(PARAM_SHOW_ERRORS, showErrors)
    val showShortCovers = showShortCoversCheckBox.isSelected
    config.put(PARAM_SHOW_SHORT_COVERS, showShortCovers)
    val userAsOfDate = asOfField!!.dateInt
    // When the chosen date equals today's stripped date int, the literal "today" is stored instead
    // of a date, so the saved value names the current day rather than a fixed one.
    if (userAsOfDate == DateUtil.getStrippedDateInt()) {
      config["as_of"] = "today"
    } else {
      MDURLUtil.putDate(config, "as_of", userAsOfDate)
    }
    val onlyShowActiveAccounts = onlyShowActiveAcctsCheckBox.isSelected
    val onlyShowNWAccounts = onlyShowNWAccountsCheckBox.isSelected
    config.put(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, onlyShowActiveAccounts)
    config.put(PARAM_ONLY_SHOW_NETWORTH_ACCTS, onlyShowNWAccounts)
    val showOpenLots = showOpenLotsCheckBox!!.isSelected
    val showSecuritiesWithNoActivity = showSecuritiesWithNoActivityCheckBox!!.isSelected
    val showPartiallySoldLots = showPartiallySoldLotsCheckBox!!.isSelected
    val showFullySoldLots = showFullySoldLotsCheckBox!!.isSelected
    val sortLotsByStatus = sortLotsByStatusCheckBox!!.isSelected
    config.put(PARAM_SHOW_OPEN_LOTS, showOpenLots)
    config.put(PARAM_SHOW_NO_ACTIVITY, showSecuritiesWithNoActivity)
    config.put(PARAM_SHOW_PARTIALLY_SOLD_LOTS, showPartiallySoldLots)
    config.put(PARAM_SHOW_FULLY_SOLD_LOTS, showFullySoldLots)
    config.put(PARAM_SORT_LOTS_BY_STATUS, sortLotsByStatus)
    val showLotSales = showLotSalesCheckBox.isSelected
    config.put(PARAM_SHOW_LOT_DETAILS, showLotSales)
    val showSellZeroTxnsWithNoGains = showSellZeroTxnsWithNoGainsCheckBox.isSelected
    config.put(PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS, showSellZeroTxnsWithNoGains)
    showStLt = showStLtCheckBox.isSelected
    config.put(PARAM_SHOW_LT_ST_CAPITAL_GAINS, showStLt)
    showAllColumns = showAllColumnsCheckBox.isSelected
    // A plain cast, so a missing selection in displayDecimalsChoice throws here.
    priceDecimalPlaces = (displayDecimalsChoice!!.selectedItem as IntDisplayChoice).value
    config.put(PARAM_DEFAULT_ROUNDING, priceDecimalPlaces)
    config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)
    useTaxDate = useTaxDateCheckBox.isSelected
    config.put("use_tax_date", useTaxDate)
    // A safe cast: a null or non-currency selection leaves currencyType null, and the base
    // currency is then used.
    var currencyType = currencyChoice.selectedItem as? CurrencyType
    if (currencyType == null) {
      // if no currency selected use base currency
      currencyType = book.currencies.baseType
    }
    targetCurrency = currencyType
    // Must happen before resolveSecurityAccounts, whose NetWorthCalculator is built from
    // targetCurrency.
    config["to_curr_id"] = targetCurrency!!.idString

    // map each investment account to its security sub-accounts
    val accountMap = resolveSecurityAccounts(acctScope, onlyShowActiveAccounts, onlyShowNWAccounts, config)
    // if there were no accounts or securities to process, we can stop now
    if (accountMap.isEmpty()) {
      return null
    }
    val report = Report2()
    // Blank columns are hidden only for on-screen display; in data export mode every column is
    // kept.
    report.hideBlankColumns = !isDataExportMode
    // set up standard report strings and export info
    val dateStr = strings.report_asofdate.labelify + _dateFormat.format(userAsOfDate)
    report.exportInfo["AS_OF"] = _dateFormat.format(userAsOfDate)
    // BASE_CURRENCY is added only when the target is the base currency; otherwise the key is
    // absent rather than "false".
    if (targetCurrency == book.currencies.baseType) {
      report.exportInfo["BASE_CURRENCY"] = "true"
    }
    report.exportInfo["USE_CONSTANT_CURRENCY"] = useConstantCurrency.toString()
    report.title(name)
    // listOfNotNull drops the tax-date label when useTaxDate is off, so the subtitle has two parts
    // joined by " - " instead of three.
    val viewParts = listOfNotNull(
      dateStr,
      strings.report_currency.labelify
          + targetCurrency!!.idString,
      if (useTaxDate) strings.tax_dates else null
    )
    report.subTitle(viewParts.joinToString(" - "))
    buildColumns(report)

    // generate the report using the desired preferences
    val success = generateNormalReport(
      report,
      accountMap,
      userAsOfDate,
      showLotSales,
      sortLotsByStatus,
      showOpenLots,
      showPartiallySoldLots,
      showFullySoldLots,
      showErrors,
      showShortCovers,
      showSecuritiesWithNoActivity,
      showSellZeroTxnsWithNoGains
    )
    // if failure occurred or no data, bail out now
    if (!success || report.rowCount <= 0) {
      return null
    }
    // hide some columns
    if (!isDataExportMode && !detectedSoldAllocatedMismatch) {
      val sharesSoldCol = report.getColumn("shares_sold")
      sharesSoldCol?.hidden(true)
    }
    // Settings are stored only after a report with rows was produced; every early return skips
    // this step.
    storeReportSettings(config, report)
    return report
  }

  // *********** DATA GATHERING ***********
  /**
   * Maps each investment account in the chosen scope to its security sub-accounts that
   * don't use average cost, saving the selection into the given config.
   */
  private fun resolveSecurityAccounts(
    scope: AcctScope,
    onlyActive: Boolean,
    onlyNW: Boolean,
    config: SyncRecord
  ): Map<Account, List<Account>> {
    // With onlyNW false the calculator ignores per-account net worth flags, so its filter does not
    // exclude accounts for those flags; the filter is then passed to every includeAccount call
    // below.
    val explicitNWCalculator = NetWorthCalculator(book, targetCurrency!!)
    explicitNWCalculator.ignoreAccountSpecificNetWorthFlags = !onlyNW
    val explicitNWFilter = explicitNWCalculator.accountFilter
    val invAccounts: MutableList<Account> = ArrayList()
    when (scope) {
      AcctScope.BY_INVEST_ACCT -> {
        // Without a selection, an empty map is returned and generate returns null.
        val invAccount = invAcctList?.selectedAccount ?: return emptyMap()
        config.put("inv_acct", invAccount.accountNum)
        config["inv_acct_id"] = invAccount.uuid
        // If the chosen account fails includeAccount, invAccounts stays empty and the result is an
        // empty map.
        if (invAccount.includeAccount(onlyActive, onlyNW, explicitNWFilter)) {
          invAccounts.add(invAccount)
        }
      }

      AcctScope.BY_SEC_ACCT -> {
        val subAcct = securityAcctList?.selectedAccount ?: return emptyMap()

        // save the config parameter
        config[PARAM_BY_SECURITY_ACCT] = subAcct.uuid

        // add the parent element...we will filter it out when we look at its sub-accounts
        val parent = subAcct.parentAccount ?: return emptyMap()
        // The inclusion test applies to the selected sub-account, yet its parent is what gets
        // added; the loop below then narrows the parent's sub-accounts to that one.
        if (subAcct.includeAccount(onlyActive, onlyNW, explicitNWFilter)) {
          invAccounts.add(parent)
        }
      }

      AcctScope.BY_SECURITY -> {
        // The security is saved by ticker symbol, or by its idString when the ticker is blank.
        val security = securityList?.selectedItem as? CurrencyType ?: return emptyMap()

        // set parameters for save or restore
        config["security"] = security.tickerSymbol.nullIfBlank ?: security.idString

        // get a list of all of the investment accounts
        findAllInvestAccounts(book.rootAccount, invAccounts, onlyActive, onlyNW, explicitNWFilter)
        // Sorting fixes the order of the result, since the map below keeps insertion order.
        invAccounts.sortWith(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
      }

      AcctScope.ALL -> {
        // get a list of all of the investment accounts
        findAllInvestAccounts(book.rootAccount, invAccounts, onlyActive, onlyNW, explicitNWFilter)
        // sort the accounts
        invAccounts.sortWith(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
      }
    }
    // For other scopes these stay null, and the matching filter clauses are skipped by their scope
    // checks.
    val selSecAcct = if (scope == AcctScope.BY_SEC_ACCT) securityAcctList?.selectedAccount else null
    val selSecurity = if (scope == AcctScope.BY_SECURITY) securityList?.selectedItem as? CurrencyType else null
    // A LinkedHashMap keeps the investment accounts in the order they were added or sorted.
    val returnVal = LinkedHashMap<Account, List<Account>>()
    for (invAcct in invAccounts) {
      // find all the security sub-accounts
      val securityAccounts = invAcct.subAccounts.filter { subAcct ->
        subAcct.accountType == Account.AccountType.SECURITY
            && !subAcct.usesAverageCost
            && (scope != AcctScope.BY_SEC_ACCT || subAcct == selSecAcct)
            && (scope != AcctScope.BY_SECURITY || subAcct.currencyType == selSecurity)
            && subAcct.includeAccount(onlyActive, onlyNW, explicitNWFilter)
      }
      // Investment accounts with no matching sub-accounts are left out, so an empty result means
      // there is nothing to report.
      if (securityAccounts.isNotEmpty()) {
        returnVal[invAcct] = securityAccounts
      }
    }
    return returnVal
  }

  /** Finds all of the investment accounts of interest to our report  */
  private fun findAllInvestAccounts(
    acct: Account,
    invAccounts: MutableList<Account>,
    onlyShowActiveAccounts: Boolean,
    onlyShowNWAccounts: Boolean,
    explicitNWFilter: AcctFilter
  ) {
    // let's see whether this investment account should be included
    if (acct.includeAccount(onlyShowActiveAccounts, onlyShowNWAccounts, explicitNWFilter)
      && acct.accountType == Account.AccountType.INVESTMENT
    ) {
      invAccounts.add(acct)
    }
    val currentSubAccounts: List<Account> = acct.subAccounts
    // The recursion visits every sub-account, even one that failed the test above, so an excluded
    // or non-investment parent does not hide investment accounts beneath it; parents are added
    // before their descendants.
    for (currentAcct in currentSubAccounts) {
      findAllInvestAccounts(currentAcct, invAccounts, onlyShowActiveAccounts, onlyShowNWAccounts, explicitNWFilter)
    }
  }

  // *********** SETTINGS ***********
  private enum class AcctScope {
    /**
     * ALL is the scope used when no scope radio button is selected.
     */
    ALL, BY_INVEST_ACCT, BY_SEC_ACCT, BY_SECURITY
  }
}
