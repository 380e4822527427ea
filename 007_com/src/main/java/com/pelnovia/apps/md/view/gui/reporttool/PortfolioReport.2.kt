/*
 * Restores the portfolio report's options panel from a saved settings record and builds an account
 * picker limited to investment and security accounts. setParameters checks for a reset signal,
 * calls getConfigPanel, takes the settings from checkForDefaultSettings, then copies each stored
 * value into its widget. Older keys are read as fallbacks when the newer key is missing.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.IAccountSelector
import com.pelnovia.awt.JDateField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

class PortfolioReport: ReportGenerator() {
  private var onlyShowNonZeroBalAcctsCheckbox: JCheckBox? = null
  private var onlyShowInvestOwndTxdDurPerCheckBox: JCheckBox? = null
  private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
  private var onlyShowNWAccountsBox: JCheckBox? = null
  private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null
  private var showIRRCashFlowsCheckbox: JCheckBox? = null
  private var currencyChoice: JComboBox<CurrencyType>? = null
  private var showLocalCurrRadio: JRadioButton? = null
  private var showTargetCurrRadio: JRadioButton? = null
  private var showBothCurrRadio: JRadioButton? = null
  private var showAllColumnsCheckBox: JCheckBox? = null
  private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
  private var asOfField: JDateField? = null
  private var _accountList: AccountSelectList? = null

  /**
   * The widget fields start as null, and each !! below throws unless they are assigned first, so
   * getConfigPanel(reset) runs before any widget is touched.
   */
  override fun setParameters(settings: SyncRecord?) {
    val reset = checkForResetSignal(settings)
    getConfigPanel(reset)
    // Every read below uses this record. A stored "as_of" of "today" is recomputed on each load,
    // so the report follows the current date. Any other value is parsed, and the field's current
    // date is the fallback.
    val loadedSettings = checkForDefaultSettings(settings, reset)
    // as of date
    when (val dateStr = loadedSettings.getStr("as_of", "today")) {
      "today" -> asOfField!!.dateInt = DateUtil.getStrippedDateInt()
      else -> asOfField!!.dateInt = MDURLUtil.getDate(loadedSettings, "as_of", asOfField!!.dateInt)
    }
    // If the newer key is absent, the older "inc_zero_balances" is inverted. For example, an old
    // value of true leaves this box unchecked.
    onlyShowNonZeroBalAcctsCheckbox!!.isSelected = loadedSettings.getBoolean(
      "only_show_non_zero_bal_accts",!loadedSettings.getBoolean("inc_zero_balances", false))
    onlyShowInvestOwndTxdDurPerCheckBox!!.isSelected = loadedSettings.getBoolean("only_show_invests_ownd_txd_dur_per", true)
    // The owned-or-traded option only applies while non-zero filtering is on, so it is enabled
    // only when that box is selected.
    onlyShowInvestOwndTxdDurPerCheckBox!!.isEnabled = onlyShowNonZeroBalAcctsCheckbox!!.isSelected
    // whether to show only active accounts
    onlyShowActiveAccountsCheckBox!!.isSelected = loadedSettings.getBoolean("only_show_active_accts", false)
    // whether to show only net worth accounts
    onlyShowNWAccountsBox!!.isSelected = loadedSettings.getBoolean("only_show_networth_accts", false)
    // whether to include investment account cash balances
    showInvestAcctCashBalancesCheckBox!!.isSelected = loadedSettings.getBoolean("show_invest_acct_cash_bals",
      loadedSettings.getBoolean("inc_investment_cash_balances", true)) // fallback to the older key
    // whether to include IRR cash flows
    showIRRCashFlowsCheckbox!!.isSelected = loadedSettings.getBoolean("show_irr_cashflows", false)
    // report currency option
    if (loadedSettings.containsKey("to_curr_id")) {
      // This sets the fallback ID to the currently selected currency, or to the book's base
      // currency when nothing is selected.
      val ct = (currencyChoice!!.selectedItem as? CurrencyType) ?: book.currencies.baseType
      val currIdString = loadedSettings.getString("to_curr_id", ct.idString)
      // An ID that matches no currency falls back to the table's base type.
      currencyChoice!!.selectedItem = ctable.getCurrencyByIDString(currIdString) ?: ctable.baseType
    }
    val option = CurrencyOption.fromCode(loadedSettings.getInt("show_curr_opt", 0))
    // The option code is used as an index into local, target and both, so code 0 selects the local
    // radio. The code must be 0, 1 or 2.
    listOf(showLocalCurrRadio!!, showTargetCurrRadio!!, showBothCurrRadio!!)[option.code].isSelected = true
    // whether to show all columns regardless activity
    showAllColumnsCheckBox!!.isSelected = loadedSettings.getBoolean("show_all_columns", false)
    // default display rounding
    getDecimalsPlacesChoice(loadedSettings.getInt("default_rounding"), displayDecimalsChoice)
    // next restore user-selected- accounts list
    if (loadedSettings.containsKey("accounts")) {
      // This runs only when "accounts" is stored. Otherwise the list keeps its current selection.
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), _accountList as IAccountSelector?)
    }
  }

  private fun setupAccountSelector() {
    // the list of accounts that we allow the user to select from ..
    // in this case we are filtering on investment and security accounts
    val afAllInvest = AccountFilter("all_securities")
    afAllInvest.addAllowedType(Account.AccountType.INVESTMENT)
    afAllInvest.addAllowedType(Account.AccountType.SECURITY)
    val fullList = FullAccountList(book, afAllInvest, true)
    // The filter and the full list reference each other, so the link is set after the list is
    // built from the filter.
    afAllInvest.setFullList(fullList)
    _accountList = AccountSelectList(mdGUI).apply {
      setAccountFilter(afAllInvest)
      // When a parent account is chosen, its child accounts are selected along with it.
      setAutoSelectChildAccounts(true)
    }
  }
}
