/*
 * Builds and caches the configuration panel for a cost basis report: an as-of date, an optional
 * report currency, a choice of scope (all accounts, one investment account, one security account
 * or one security), account filters, a basis type filter and display checkboxes. getConfigPanel
 * returns the cached panel unless a reset is requested. Otherwise it creates every control, stores
 * each in a field, groups the four scope buttons, and disables scopes that have nothing to pick.
 * It then lays the controls out row by row in a grid. The scope buttons and the basis type combo
 * call updateConfigUIForSelection whenever they fire an action.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSeparator

class CostBasisReport : ReportGenerator() {
	companion object

	/**
	 * Every control field stays null until getConfigPanel builds it, and later code reads these
	 * fields with !!, so none of them may be read before the panel has been built once.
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
	/**
	 * Synchronized on the report instance, so two callers cannot interleave the cached-panel check
	 * with a rebuild that reassigns every control field.
	 */
	@Synchronized
	override fun getConfigPanel(reset: Boolean): JPanel {
		// Runs before the cache check, so it happens on every call, including calls that return
		// the cached panel unchanged.
		BasisTypeFilter.updateStrings(strings)
		if (!reset && this.configPanel != null) {
			return this.configPanel
		}
		// Runs before any control is added, since all later adds go to configPanel.
		setupConfigPanel(reset)

		val output = DefaultAcctSearch().apply {
			setShowInvestAccounts(true)
			setShowInactiveAccounts(true)
		}

		val securityInvestAccounts = DefaultAcctSearch().apply {
			setShowSecurityAccounts(true)
			setShowInactiveAccounts(true)
		}

		asOfField = JDateField(_dateFormat)
		currencyModel = CurrencyModel(this.book.currencies, CurrencyType.Type.CURRENCY)
		currencyChoice = JComboBox(currencyModel)
		// All accounts starts selected and the other three scopes start unselected, which is why
		// both account selectors below are created disabled.
		allAcctsButton = JRadioButton(strings.all_accts,true).apply {
			addActionListener {updateConfigUIForSelection()}
		}
		byInvAcctButton = JRadioButton(strings.by_inv_acct,false).apply {
			addActionListener {updateConfigUIForSelection()}
		}
		bySecAcctButton = JRadioButton(strings.acct_type4000,false).apply {
			addActionListener {updateConfigUIForSelection()}
		}
		bySecButton = JRadioButton(strings.by_sec,false).apply {
			addActionListener {updateConfigUIForSelection()}
		}
		invAcctList = AccountSelector(mdGUI,this.book, output).apply{
			selectDefaultAccount()
			isEnabled = false
		}
		securityAcctList = AccountSelector(mdGUI,this.book, securityInvestAccounts).apply{
			setShowFullAccountName(true)
			selectDefaultAccount()
			isEnabled = false
		}
		securityModel = CurrencyModel(this.book.currencies, CurrencySearch.ALL_SECURITIES_FILTER)
		securityList = JComboBox(securityModel).apply {
			renderer = SecurityListCellRenderer(mdGUI)
		}
		showCostBasisTxnsCheckBox = JCheckBox(mdGUI.strings.show_cost_basis_txns)
		showLotDataCheckBox = JCheckBox(strings.show_lot_sale_details).apply {
			// lot details follow the cost basis transactions option
			showCostBasisTxnsCheckBox!!.addActionListener {
				isEnabled = showCostBasisTxnsCheckBox!!.isSelected
			}
		}

		showInvestAcctCashBalancesCheckBox = JCheckBox(strings.show_investment_acct_cash_balances)
		showZeroBalCostBasisCheckBox = JCheckBox(mdGUI.strings.show_zero_bal_cost_basis)
		onlyShowActiveAccountsCheckBox = JCheckBox(mdGUI.strings.only_show_active_accounts)
		onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
		useTaxDateCheckBox = JCheckBox(strings.srch_use_tax_date)
		// Offers exactly three filters and preselects BasisTypeFilter.DEFAULT_METHOD.
		basisTypeFilterChoice = JComboBox<BasisTypeFilter>(arrayOf(BasisTypeFilter.both, BasisTypeFilter.lotOnly, BasisTypeFilter.avgOnly)).apply {
			selectedOption = BasisTypeFilter.DEFAULT_METHOD
			addActionListener {updateConfigUIForSelection()}
		}

		// Non-null local copies are taken once every field has been assigned, so the layout code
		// needs no !!. asOfField and useTaxDateCheckBox are not copied and use !! inline instead.
		val currencyChoice = this.currencyChoice!!
		val allAcctsButton = this.allAcctsButton!!
		val byInvAcctButton = this.byInvAcctButton!!
		val bySecAcctButton = this.bySecAcctButton!!
		val bySecButton = this.bySecButton!!
		val invAcctList = this.invAcctList!!
		val securityAcctList = this.securityAcctList!!
		val securityModel = this.securityModel!!
		val securityList = this.securityList!!
		val showCostBasisTxnsCheckBox = this.showCostBasisTxnsCheckBox!!
		val showLotDataCheckBox = this.showLotDataCheckBox!!
		val showInvestAcctCashBalancesCheckBox = this.showInvestAcctCashBalancesCheckBox!!
		val showZeroBalCostBasisCheckBox = this.showZeroBalCostBasisCheckBox!!
		val onlyShowActiveAccountsCheckBox = this.onlyShowActiveAccountsCheckBox!!
		val onlyShowNWAccountsBox = this.onlyShowNWAccountsBox!!
		val basisTypeFilterChoice = this.basisTypeFilterChoice!!


		// Grouping makes the four scope buttons mutually exclusive, so selecting one deselects
		// whichever was selected before.
		ButtonGroup().apply {
			add(allAcctsButton)
			add(byInvAcctButton)
			add(bySecAcctButton)
			add(bySecButton)
		}
		byInvAcctButton.apply {
			// A book with no investment account gives firstMatchForSearch a null result, so this
			// button is disabled and cannot be chosen.
			isEnabled = AccountUtil.firstMatchForSearch(this@CostBasisReport.book, output) != null
		}
		bySecAcctButton.apply {
			isEnabled = AccountUtil.firstMatchForSearch(this@CostBasisReport.book, securityInvestAccounts) != null
		}
		bySecButton.apply {
			// Enabled only when the security model holds at least one entry; an empty list of
			// securities disables this scope.
			isEnabled = securityModel.getSize() > 0
		}
		// yLoc is the grid row. It is post-incremented on the last cell of a row, so a label and
		// its field share a row. Example: the date label and field sit on row 0 and the separator
		// on row 1.
		var yLoc = 0
		configPanel.add(JLabel(strings.report_asofdate.labelify), GridC.getc(1,yLoc).label())
		configPanel.add(asOfField!!, GridC.getc(2,yLoc++).field())
		configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		// The currency row and its separator appear only when multi-currency is enabled. Otherwise
		// currencyChoice is still built but never shown, and every later row moves up by two.
		if(mdGUI.main.sourceInformation.multiCurrencyEnabled) {
			configPanel.add(JLabel(strings.report_currency.labelify), GridC.getc(1,yLoc).label())
			configPanel.add(currencyChoice, GridC.getc(2,yLoc++).field().colspan(2))
			configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		}
		configPanel.add(allAcctsButton,GridC.getc(2,yLoc++).field().colspan(2))
		// Each scope button sits in column 2 with its matching selector in column 3 on the same
		// row; yLoc advances only after the selector is added.
		configPanel.add(byInvAcctButton,GridC.getc(2,yLoc).field().wx(0f))
		configPanel.add(invAcctList,GridC.getc(3,yLoc++).field())
		configPanel.add(bySecAcctButton,GridC.getc(2,yLoc).field().wx(0f))
		configPanel.add(securityAcctList,GridC.getc(3,yLoc++).field())
		configPanel.add(bySecButton,GridC.getc(2,yLoc).field().wx(0f))
		configPanel.add(securityList,GridC.getc(3,yLoc++).field())
		configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		configPanel.add(onlyShowActiveAccountsCheckBox,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(onlyShowNWAccountsBox,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		configPanel.add(JLabel(strings.lot_average_flag.labelify), GridC.getc(1,yLoc).label())
		configPanel.add(basisTypeFilterChoice,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		configPanel.add(showCostBasisTxnsCheckBox,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(showLotDataCheckBox,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		configPanel.add(showInvestAcctCashBalancesCheckBox,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(showZeroBalCostBasisCheckBox,GridC.getc(2,yLoc++).field().colspan(2))
		configPanel.add(JSeparator(), GridC.getc(2,yLoc++).field().colspan(2).topInset(6).bottomInset(4))
		configPanel.add(useTaxDateCheckBox!!,GridC.getc(2,yLoc++).field().colspan(2))
		// An empty box goes in the row after the last control with a vertical weight; yLoc is not
		// advanced because nothing follows it.
		configPanel.add(Box.createVerticalBox(),GridC.getc(3,yLoc).wy(1f))
		return configPanel
	}

}
