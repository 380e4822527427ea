/*
 * Defines the option state for a cost basis report generator: parameter key strings, nullable
 * Swing controls for date, currency, grouping, checkbox and basis-filter choices, and flags for
 * tracking during generation. It reports its localized name, allows export data, and describes
 * each export record key through the RecordKey enum. Every control field starts null, so code that
 * reads one must handle null until it is assigned.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.InvestFields
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.JDateField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JRadioButton

class CostBasisReport : ReportGenerator() {
  companion object {
    @JvmField
    var WRITE_DATA_EXPORT_TOTALS = true
  }

  /**
   * Each parameter key is a distinct string, so no two options share a key.
   */
  private val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"
  private val PARAM_SHOW_INVEST_ACCT_CASH_BALS = "show_invest_acct_cash_bals"
  private val PARAM_SHOW_COST_BASIS_TXNS = "show_cost_basis_txns"
  private val PARAM_SHOW_LOT_DETAILS = "show_lot_details"
  private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"
  private val PARAM_SHOW_ZERO_BAL_COST_BASIS = "show_zero_bal_cost_basis"

  private val PARAM_BY_SECURITY_ACCT = "by_sec_acct"
  /**
   * Starts null; must be assigned before it is dereferenced.
   */
  private var asOfField: JDateField? = null
  private var currencyModel: CurrencyModel? = null
  private var currencyChoice: JComboBox<CurrencyType>? = null
  private var allAcctsButton: JRadioButton? = null
  private var byInvAcctButton: JRadioButton? = null
  private var bySecAcctButton: JRadioButton? = null
  private var bySecButton: JRadioButton? = null
  private var invAcctList: AccountSelector? = null
  private var securityAcctList: AccountSelector? = null
  private var securityModel: CurrencyModel? = null
  private var securityList: JComboBox<CurrencyType>? = null
  private var showCostBasisTxnsCheckBox: JCheckBox? = null
  private var showLotDataCheckBox: JCheckBox? = null
  private var showInvestAcctCashBalancesCheckBox: JCheckBox? = null
  private var showZeroBalCostBasisCheckBox: JCheckBox? = null
  private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
  private var onlyShowNWAccountsBox: JCheckBox? = null
  private var useTaxDateCheckBox: JCheckBox? = null
  private var basisTypeFilterChoice: JComboBox<BasisTypeFilter>? = null

  // internal tracking variables
  private var useTaxDate = false
  private var invalidBasis = false
  private var holdsShares = false
  /**
   * A count that starts at zero, unlike the Boolean flags above it.
   */
  private var invalidBasisSecAccts = 0
  private val fields = InvestFields()

  // falls back to the default method when no valid filter is selected
  private var JComboBox<BasisTypeFilter>.selectedOption : BasisTypeFilter
    get() {
      // The safe cast yields null when the selection is null or not a BasisTypeFilter, such as a
      // typed string, and the elvis operator then returns DEFAULT_METHOD.
      return (this.selectedItem as? BasisTypeFilter) ?: BasisTypeFilter.DEFAULT_METHOD
    }
    set(newValue) {
      this.selectedItem = newValue
    }

  override fun getName(): String {
    return mdGUI.strings().report_cost_basis
  }

  override fun canGenerateExportData(): Boolean {
    return true
  }

  override fun getExportKeyDescriptions(): Map<String, String> {
    // Iterates enum entries in declaration order, so the map runs from section to
    // offset_account_name, and its keys are unique because enum names are.
    return RecordKey.entries.associate { it.name to it.description(strings) }
  }

  private var detectedMixedCurrency = false

  // keys for the exported record data
  private enum class RecordKey {
    /**
     * Entry names are lowercase because each name is used as the export key exactly as written.
     */
    section, version, column_name, line_name, value, currency, position, offset_account_sequence, offset_account_name;

    // a description of our particular key, in context
    fun description(strings : MDStrings): String {
      // The when covers every entry with no else branch, so a new entry will not compile until it
      // gets a description; the last three return fixed English text.
      return when (this) {
        section -> strings.getValue("report_column_title_section")
        version -> strings.getValue("report_col_title_version")
        column_name -> strings.getValue("report_column_title_names")
        line_name -> strings.getValue("report_col_title_lines")
        value -> strings.getValue("report_bal_value")
        currency -> strings.getValue("cr")
        position -> "Position"
        offset_account_sequence -> "Offset Account Sequence"
        offset_account_name -> "Offset Account Name"
      }
    }
  }

  /**
   * A read-only list of nine column types, kept in this order.
   */
  private val underlineSpanCBR = listOf(
    ColumnType.date,
    ColumnType.tax_date,
    ColumnType.txn_date,
    ColumnType.shares,
    ColumnType.shares_adjusted,
    ColumnType.basis_acct_curr,
    ColumnType.total_acct_curr,
    ColumnType.basis_rpt_curr,
    ColumnType.total_rpt_curr
  )
}
