/*
 * Builds the settings panel for a capital gains report and gives the report its name, its
 * landscape default and its export key descriptions. The panel's controls are created, then added
 * one grid row at a time, with a running row counter. Two item listeners link them: turning on tax
 * date enables "select gains by tax date", and that option, while selected, clears and disables
 * unrealized gains. The built panel is cached and returned again unless a reset is asked for.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CostCalculation
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.awt.GridC

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

class CapitalGainsReport : ReportGenerator() {

	/**
	 * These are JVM static fields, so a change to any flag is seen by every instance of this
	 * report.
	 */
	companion object {
		@JvmField var WRITE_DATA_EXPORT_TOTALS = true
		@JvmField var USE_CONSTANT_CURRENCY = false
		@JvmField var SHOW_TXN_DATE_RECONCILIATION = true
	}

	private val COST_BASIS_ERROR_FLAG = "*"

	private val PARAM_EXCLUDE_INACTIVE_ACCOUNTS_LEGACY = "exclude_inactive" // deprecated
	private val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"
	private val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"
	private val PARAM_SHOW_SELL_ZERO_TXNS_WITH_NO_GAINS = "show_sell_zero_txns_with_no_gains"
	private val PARAM_SHOW_LOT_DETAILS = "show_lot_details"
	private val PARAM_SELECT_GAINS_BY_TAX_DATE = "select_gains_by_tax_date"

	private val fields = InvestFields()

	private var unrealizedCheckbox: JCheckBox? = null
	private var showAvgCostDblCatInfoCheckbox: JCheckBox? = null
	private var showLtStDetailsCheckBox: JCheckBox? = null
	private var useTaxDateCheckBox: JCheckBox? = null
	private var selectGainsByTaxDateCheckBox: JCheckBox? = null
	private var onlyShowActiveAccountsCheckBox: JCheckBox? = null
	private var onlyShowNWAccountsBox: JCheckBox? = null
	private var currencyChoice: JComboBox<CurrencyType>? = null
	private var showSellZeroTxnsWithNoGainsCheckBox: JCheckBox? = null
	private var showSaleLotDetailsCheckBox: JCheckBox? = null
	private var _accountList: AccountSelectList? = null
	private var detectedMixedCurrency = false

	private var basisTypeFilterChoice: JComboBox<BasisTypeFilter>? = null

	/**
	 * Falls back to DEFAULT_METHOD when nothing is selected or the selection is not a
	 * BasisTypeFilter, so callers always get a non-null filter.
	 */
	private fun getSelectedOption(selectedOption: JComboBox<BasisTypeFilter>): BasisTypeFilter {
		val selected = selectedOption.selectedItem
		var currentOption: BasisTypeFilter? = if (selected is BasisTypeFilter) selected else null
		currentOption = currentOption ?: BasisTypeFilter.DEFAULT_METHOD
		return currentOption
	}

	private fun setSelectedOption(selectedOption: JComboBox<BasisTypeFilter>, newValue: BasisTypeFilter?) {
		selectedOption.selectedItem = newValue
	}

	override fun getName(): String {
		return strings!!.report_capital_gains
	}

	/**
	 * The lock stops two threads from building the panel at the same time. Labels on
	 * BasisTypeFilter are refreshed before the cache check, so even a cached panel picks up the
	 * current strings.
	 */
	@Synchronized
	override fun getConfigPanel(reset: Boolean): JPanel {
		BasisTypeFilter.updateStrings(strings!!)
		if ((!reset) && (configPanel != null)) {
			return configPanel
		}
		// This runs before any component is added, because every add below goes into configPanel.
		setupConfigPanel(reset, true)

		unrealizedCheckbox = JCheckBox(strings!!.show_unrealized)
		showAvgCostDblCatInfoCheckbox = JCheckBox(strings!!.show_average_doublecat).apply {
			toolTipText = strings!!.note_irs_dbl_cat_avg_cost
		}
		showLtStDetailsCheckBox = JCheckBox(strings!!.show_st_lt_capital_gains).apply {
			toolTipText = strings!!.note_lt_st_gains_allocation
		}
		onlyShowActiveAccountsCheckBox = JCheckBox(mdGUI.strings.only_show_active_accounts)
		onlyShowNWAccountsBox = JCheckBox(strings!!.only_show_nw_accounts)
		showSellZeroTxnsWithNoGainsCheckBox = JCheckBox(strings!!.show_sell_zero_txns_no_gains)
		showSaleLotDetailsCheckBox = JCheckBox(strings!!.show_lot_sale_details)
		selectGainsByTaxDateCheckBox = JCheckBox(strings!!.select_gains_by_tax_date).apply {
			toolTipText = strings!!.select_gains_by_tax_date_tip
			// Starts disabled because the tax date box starts unselected; only the tax date
			// listener enables it.
			isEnabled = false
			// Item listeners fire on both select and deselect, so unrealized gains is re-enabled
			// as soon as this box is cleared, but it is not re-checked.
			addItemListener {
				// selecting by tax date turns off and disables unrealized gains
				unrealizedCheckbox!!.isEnabled = !this.isSelected
				if (this.isSelected) unrealizedCheckbox!!.isSelected = false
			}
		}
		useTaxDateCheckBox = JCheckBox(strings!!.srch_use_tax_date).apply {
			// Deselecting tax date clears this box as well, which in turn fires the listener above
			// and re-enables unrealized gains, so clearing tax date undoes both restrictions.
			addItemListener {
				// "Select by Tax Date" is only available while the tax date is used
				selectGainsByTaxDateCheckBox!!.isEnabled = this.isSelected
				if (! this.isSelected) selectGainsByTaxDateCheckBox!!.isSelected = false
			}
		}
		val options = arrayOf(BasisTypeFilter.both, BasisTypeFilter.lotOnly, BasisTypeFilter.avgOnly)
		basisTypeFilterChoice = JComboBox(options)
		// The default is applied right after creation, so the combo never starts on an arbitrary
		// item.
		basisTypeFilterChoice!!.also { setSelectedOption(it, BasisTypeFilter.DEFAULT_METHOD) }
		// The currency combo is created even when multi-currency is off, so later code can use it
		// without a null check.
		currencyChoice = JComboBox(CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY))
		setupAccountSelector()

		// y is the next free grid row. dateRanger reports how many rows it filled, so if it fills
		// 3 rows the separator after it goes on row 3.
		var y = 0
		y += dateRanger.addToPanel(this.configPanel, 0, y, true)

		// line separator
		configPanel.add(JSeparator(), GridC.getc(0, y++).field().colspan(2).topInset(6).bottomInset(4))

		// report currency
		if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
			configPanel.add(JLabel(strings!!.report_currency.getLabelify()), GridC.getc(0, y).label())
			configPanel.add(currencyChoice!!, GridC.getc(1, y++).field())

			// line separator
			configPanel.add(JSeparator(), GridC.getc(0, y++).field().colspan(2).topInset(6).bottomInset(4))
		}

		configPanel.add(onlyShowActiveAccountsCheckBox!!, GridC.getc(1, y++).field())
		configPanel.add(onlyShowNWAccountsBox!!, GridC.getc(1, y++).field())

		// line separator
		configPanel.add(JSeparator(), GridC.getc(0, y++).field().colspan(2).topInset(6).bottomInset(4))

		configPanel.add(JLabel(strings!!.lot_average_flag.getLabelify()), GridC.getc(0, y).label())
		configPanel.add(basisTypeFilterChoice!!, GridC.getc(1, y++).field())

		// line separator
		configPanel.add(JSeparator(), GridC.getc(0, y++).field().colspan(2).topInset(6).bottomInset(4))

		configPanel.add(unrealizedCheckbox!!, GridC.getc(1, y++).field())
		// The double-category checkbox is always created but only shown while this CostCalculation
		// flag is on; when it is hidden, the rows below move up by one.
		if (CostCalculation.CALCULATE_AVG_COST_DOUBLE_CATEGORY) {
			configPanel.add(showAvgCostDblCatInfoCheckbox!!, GridC.getc(1, y++).field())
		}
		configPanel.add(showLtStDetailsCheckBox!!, GridC.getc(1, y++).field())
		configPanel.add(showSaleLotDetailsCheckBox!!, GridC.getc(1, y++).field())
		configPanel.add(showSellZeroTxnsWithNoGainsCheckBox!!, GridC.getc(1, y++).field())

		// line separator
		configPanel.add(JSeparator(), GridC.getc(0, y++).field().colspan(2).topInset(6).bottomInset(4))

		configPanel.add(useTaxDateCheckBox!!, GridC.getc(1, y++).field())
		configPanel.add(selectGainsByTaxDateCheckBox!!, GridC.getc(1, y++).field())

		// line separator
		configPanel.add(JSeparator(), GridC.getc(0, y++).field().colspan(2).topInset(6).bottomInset(4))

		// account/security selection
		configPanel.add(JLabel(strings!!.report_account.getLabelify()), GridC.getc(0, y).label())
		// The list lays out its UI before its view is added. It is the last row, so y is not
		// advanced, and its weights of 1.0 with fill in both directions let it take all spare
		// space.
		_accountList!!.layoutComponentUI()
		configPanel.add(_accountList!!.view, GridC.getc(1, y).field().wxy(1.0f, 1.0f).fillboth())
		return configPanel
	}

	override fun isDefaultLandscape(): Boolean {
		return true
	}

	override fun canGenerateExportData(): Boolean {
		return true
	}

	/** used to obtain the metadata for this export data set */
	override fun getExportKeyDescriptions(): Map<String, String> {
		// associate keeps the order in which the enum constants are declared, and each constant's
		// name is mapped to its description in the current strings.
		return RecordKey.entries.associate { it.name to it.description(strings!!) }
	}

}
