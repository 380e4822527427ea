/*
 * Builds the settings panel for the investment performance report and loads saved settings into
 * it. getConfigPanel creates all the widgets the first time it runs and again whenever reset is
 * true. It then lays them out row by row in configPanel. setParameters calls getConfigPanel first,
 * so every nullable widget field exists before it is dereferenced with !!. It then copies values
 * from a SyncRecord into those widgets, falling back to older key names for some of them. The
 * export key descriptions and the currency radio labels come from PortfolioReport's RecordKey and
 * CurrencyOption.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppLogger
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.awt.GridC
import java.awt.GridBagLayout
import java.awt.event.ItemEvent
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import kotlin.jvm.JvmField

/**
 * Investment Performance Report
 */
class InvestmentPerformanceReport : ReportGenerator() {

    /**
     * Stays null until setupAccountSelector runs inside getConfigPanel.
     */
    private var accountList: AccountSelectList? = null

    /**
     * This and the widget fields below are null until getConfigPanel builds them.
     */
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

    private val _fields = InvestFields()

    override fun getName(): String {
        return mdGUI.strings().report_invest_perf
    }

    /**
     * Holds the object's lock so that two threads cannot both find configPanel null and build the
     * widgets twice.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (reset || configPanel == null) {
            val defRng = DateRangeOption.DR_YEAR_TO_DATE
            val dates = listOf(DateRangeOption.DR_NEXT_MONTH)
            setupConfigPanel(reset, defRng, true, ArrayList(dates))
            // Must run before the layout code below, which dereferences accountList with !!.
            setupAccountSelector()

            onlyShowNonZeroBalAcctsCheckbox = JCheckBox(strings.only_show_non_zero_balance_accounts)
            onlyShowInvestOwndTxdDurPerCheckBox = JCheckBox(strings.only_show_investments_owned_transacted_during_period)
            onlyShowActiveAccountsCheckBox = JCheckBox(strings.only_show_active_accounts)
            onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
            // Enables the "owned or transacted during period" option only while the
            // non-zero-balance option is checked.
            onlyShowNonZeroBalAcctsCheckbox!!.addItemListener { ev ->
                val onlyNonZeroSelected = ev.stateChange == ItemEvent.SELECTED
                onlyShowInvestOwndTxdDurPerCheckBox!!.isEnabled = onlyNonZeroSelected
            }

            showInvestAcctCashBalancesCheckBox = JCheckBox(
                    strings.show_investment_acct_cash_balances).apply {
                toolTipText = strings.note_irr_does_not_include_cash
            }

            showIRRCashFlowsCheckbox = JCheckBox(strings.show_irr_cashflows).apply {
                toolTipText = strings.note_irr
            }

            currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY)).apply {
                toolTipText = strings.note_constant_currency
            }

            showLocalCurrRadio = JRadioButton(
                    PortfolioReport.Companion.CurrencyOption.account_currency.label(strings), true)

            showTargetCurrRadio = JRadioButton(
                    PortfolioReport.Companion.CurrencyOption.report_currency.label(strings), false).apply {
                toolTipText = strings.note_constant_currency
            }

            showBothCurrRadio = JRadioButton(
                    PortfolioReport.Companion.CurrencyOption.both_currencies.label(strings), false).apply {
                toolTipText = strings.note_constant_currency
            }

            // Makes the three currency radios mutually exclusive; the account currency radio
            // starts selected because it is built with true.
            val bg = ButtonGroup()
            bg.add(showLocalCurrRadio)
            bg.add(showTargetCurrRadio)
            bg.add(showBothCurrRadio)

            showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)

            val currencyChoicePnl = JPanel(GridBagLayout()).apply {
                add(showLocalCurrRadio!!, GridC.getc(0, 0).fillboth().rightInset(10))
                add(showTargetCurrRadio!!, GridC.getc(1, 0).fillboth().rightInset(10))
                add(showBothCurrRadio!!, GridC.getc(2, 0).fillboth().rightInset(10))
                // The strut in column 3 has weight 1, so it takes the spare width and keeps the
                // radios packed to the left.
                add(Box.createHorizontalStrut(10),
                    GridC.getc(3, 0).wx(1f)
                )
            }

            // Row counter. A label at column 0 uses y without incrementing it, so it shares a row
            // with the field that follows at column 1.
            var y = 0

            // The date ranger's rows start at row 0, and the number it returns moves y past them.
            y += dateRanger.addToPanel(configPanel, 0, y, true)
            configPanel.add(onlyShowNonZeroBalAcctsCheckbox, GridC.getc(1, y++).field())
            configPanel.add(onlyShowInvestOwndTxdDurPerCheckBox, GridC.getc(1, y++).field())
            configPanel.add(onlyShowActiveAccountsCheckBox, GridC.getc(1, y++).field())
            configPanel.add(onlyShowNWAccountsBox, GridC.getc(1, y++).field())
            configPanel.add(showInvestAcctCashBalancesCheckBox, GridC.getc(1, y++).field())
            configPanel.add(JLabel(strings.report_currency_option.labelify), GridC.getc(0, y).label())
            configPanel.add(currencyChoicePnl, GridC.getc(1, y++).field())
            // The currency combo is built in every case but only shown in multi-currency mode, so
            // setParameters can still set it when it is hidden.
            if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
                configPanel.add(JLabel(strings.report_currency.labelify), GridC.getc(0, y).label())
                configPanel.add(currencyChoice, GridC.getc(1, y++).field())
            }
            configPanel.add(JLabel(
                    strings.report_account.labelify),
                    GridC.getc(0, y).label().northEast().topInset(3))
            accountList!!.layoutComponentUI()
            // Weight 1 on both axes with fillboth gives the account list all the spare space in
            // the panel.
            configPanel.add(accountList!!.view, GridC.getc(1, y++).field().wxy(1f, 1f).fillboth())
            configPanel.add(showIRRCashFlowsCheckbox, GridC.getc(1, y++).field())
            configPanel.add(showAllColumnsCheckBox, GridC.getc(1, y++).field())
        }

        return configPanel
    }


    private fun setupAccountSelector() {
        // Only investment and security accounts pass this filter.
        val accountFilter = AccountFilter("all_securities")

        accountFilter.addAllowedType(Account.AccountType.INVESTMENT)
        accountFilter.addAllowedType(Account.AccountType.SECURITY)

        val accountList = FullAccountList(book, accountFilter, true)

        // The filter and the full account list refer to each other, so the list is handed back
        // after it is built with the filter.
        accountFilter.setFullList(accountList)

        this.accountList = AccountSelectList(mdGUI)
        this.accountList!!.setAccountFilter(accountFilter)
        this.accountList!!.setAutoSelectChildAccounts(true)
    }

    override fun isDefaultLandscape(): Boolean {
        return true
    }

    //***************************************************************************
    // Export Data Functions
    //***************************************************************************

    override fun canGenerateExportData(): Boolean {
        return true
    }

    override fun getExportKeyDescriptions(): Map<String, String?> {
        // Keys are the enum constant names, and the values are their descriptions from strings.
        return PortfolioReport.RecordKey.entries.associate {
            it.name to it.description(strings)
        }
    }

    //***************************************************************************
    // End of Export Data Functions
    //***************************************************************************

    override fun setParameters(params: SyncRecord?) {
        val reset = checkForResetSignal(params)
        // Guarantees the widgets exist before the !! dereferences below.
        getConfigPanel(reset)

        val params = checkForDefaultSettings(params, reset)!!

        dateRanger!!.loadFromParameters(params)

        // The newer key wins. Without it, the legacy key is inverted: inc_zero_balances=true
        // leaves the box unchecked, and with neither key the result is true.
        onlyShowNonZeroBalAcctsCheckbox!!.isSelected =
            params.getBoolean(PARAM_ONLY_NONZERO_ACCTS, !params.getBoolean("inc_zero_balances", false))

        onlyShowInvestOwndTxdDurPerCheckBox!!.isSelected =
            params.getBoolean(PARAM_ONLY_INVESTS_OWND_TXD_DUR_PER, true)

        // Set explicitly because isSelected fires the item listener only when the state actually
        // changes.
        onlyShowInvestOwndTxdDurPerCheckBox!!.isEnabled = onlyShowNonZeroBalAcctsCheckbox!!.isSelected

        onlyShowActiveAccountsCheckBox!!.isSelected = params.getBoolean(PARAM_ONLY_ACTIVE_ACCTS, false)

        onlyShowNWAccountsBox!!.isSelected = params.getBoolean(PARAM_ONLY_NETWORTH_ACCTS, false)

        // Falls back to the legacy inc_investment_cash_balances key, and then to true.
        showInvestAcctCashBalancesCheckBox!!.isSelected =
            params.getBoolean(PARAM_SHOW_INVEST_CASH_BALS,
                params.getBoolean("inc_investment_cash_balances", true))

        showIRRCashFlowsCheckbox!!.isSelected =
            params.getBoolean(PARAM_SHOW_IRR_CASHFLOWS, false)

        showAllColumnsCheckBox!!.isSelected =
            params.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)

        // Without this key, the combo keeps its current selection.
        if (params.containsKey(PARAM_CURRENCY)) {
            // The fallback ID is the combo's current currency, or the book's base currency when
            // nothing valid is selected.
            val tempCurrency = currencyChoice!!.selectedItem as? CurrencyType ?: book.currencies.baseType
            val currId = params.getString(PARAM_CURRENCY, tempCurrency.idString)
            val ct = ctable.getCurrencyByIDString(currId)
            // An unknown currency ID falls back to the table's base currency.
            currencyChoice!!.selectedItem = ct ?: ctable.baseType
        }

        val currencyOption = PortfolioReport.Companion.CurrencyOption.fromCode(params.getInt(PARAM_SHOW_CURRENCY, 0))
        // The code indexes the array local, target, both, so it must lie in 0..2; the default 0
        // selects the account currency radio.
        arrayOf(showLocalCurrRadio!!, showTargetCurrRadio!!, showBothCurrRadio!!)[currencyOption.code].isSelected = true

        // If the key is absent, the current account selection is kept.
        if (params.containsKey(PARAM_ACCOUNTS)) {
            GraphReportUtil.selectIndices(book, params.getStr(PARAM_ACCOUNTS, ""), accountList)
        }
    }

    companion object {
        /**
         * These keys name the values stored in the SyncRecord, so renaming one stops saved
         * settings from loading.
         */
        private const val PARAM_ONLY_NONZERO_ACCTS = "only_show_non_zero_bal_accts"
        private const val PARAM_ONLY_INVESTS_OWND_TXD_DUR_PER = "only_show_invests_ownd_txd_dur_per"
        private const val PARAM_ONLY_ACTIVE_ACCTS = "only_show_active_accts"
        private const val PARAM_ONLY_NETWORTH_ACCTS = "only_show_networth_accts"
        private const val PARAM_SHOW_INVEST_CASH_BALS = "show_invest_acct_cash_bals"
        private const val PARAM_SHOW_IRR_CASHFLOWS = "show_irr_cashflows"
        private const val PARAM_CURRENCY = "to_curr_id"
        private const val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
        private const val PARAM_SHOW_CURRENCY = "show_curr_opt"
        private const val PARAM_ACCOUNTS = "accounts"

        /**
         * Shares PortfolioReport's IRR logger.
         */
        private val IRR_LOG: AppLogger = PortfolioReport.IRR_LOG

        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

}
