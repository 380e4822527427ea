/*
 * Builds the settings panel for an investment portfolio report and turns the user's choices into
 * report parameters. It also declares the export column keys and small private holders for
 * transaction and total figures. getConfigPanel creates every control and lays it out. It must run
 * before getParameters, which dereferences those controls with !! and would throw while they are
 * still null. Selected checkboxes become "true" values under the PARAM_ keys, the currency radio
 * choice becomes a one-letter CurrencyOption id, and the rounding choice is stored through its
 * toString.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.IRR
import com.zaltaria.pelnovia.model.InvestFields
import com.zaltaria.util.AppLogger
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField

import java.awt.GridBagLayout
import java.awt.event.ItemEvent

import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

/**
 * Fills in ReportGenerator hooks for the report's name, its settings panel, its parameters and its
 * export column descriptions.
 */
class PortfolioReport : ReportGenerator() {
    companion object {
        private val IRR_LOG: AppLogger = IRR.LOG
        /**
         * Exposed to Java as a plain static field, so a change applies to every instance of this
         * report at once.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true
        /**
         * Also a shared static field, so toggling it affects every PortfolioReport in the process.
         */
        @JvmField
        var USE_CONSTANT_CURRENCY = true

        /**
         * The string values, not the constant names, are the keys written into ReportParameters.
         * Renaming a value stops it from matching parameters already stored under the old string.
         */
        const val PARAM_ONLY_SHOW_NETWORTH_ACCTS = "only_show_networth_accts"
        const val PARAM_ONLY_SHOW_INVESTS_OWND_TXD_DUR_PERD = "only_show_invests_ownd_txd_dur_per"
        const val PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS = "only_show_non_zero_bal_accts"
        const val PARAM_SHOW_INVEST_ACCT_CASH_BALS = "show_invest_acct_cash_bals"
        const val PARAM_SHOW_CURRENCY_OPTION = "show_curr_opt"
        const val PARAM_SHOW_IRR_CASHFLOWS = "show_irr_cashflows"
        const val PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS = "only_show_active_accts"
        const val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"
        const val PARAM_DEFAULT_ROUNDING = "default_rounding"

        const val DATA_EXPORT_VALUE_NONE = ""
        const val COST_BASIS_ERROR_FLAG = "*"
        /**
         * Long.MIN_VALUE serves as a marker that cannot be confused with a real zero amount.
         */
        const val NOT_INITIALIZED: Long = Long.MIN_VALUE
        const val SHOW_PERCENT_SIGN = false

        /**
         * matches rejects null as well as any account for which accountOrParentIsInactive is true.
         * format shows just the account name.
         */
        private val ACTIVE_ACCOUNTS_FILTER = object: AcctFilter {
            override fun matches(acct: Account?): Boolean {
                return acct != null && !acct.accountOrParentIsInactive
            }

            override fun format(acct: Account): String {
                return acct.accountName
            }
        }

        /**
         * Used for sorting individual transactions.
         **/
        private val TXN_SORT_COMPARATOR = object: Comparator<InvestmentTxn> {
            /**
             * Compares it1 to it2. <b>Returns 0 only if both wrap the same transaction.<b/>
             **/
            override fun compare(it1: InvestmentTxn, it2: InvestmentTxn): Int {
                // Ordering is account hierarchy, then cash markers, then security name ignoring
                // case, then date, then larger value, then date entered. For example, two same-day
                // buys of one security valued 500 and 300 sort with the 500 first.
                var cmp = AccountUtil.compareAccountsByHierarchy(it1.investmentAccount, it2.investmentAccount, false)
                if (cmp != 0) return cmp
                // same account, cash markers first
                cmp = it2.isCashMarker.compareTo(it1.isCashMarker)
                if (cmp != 0) return cmp
                // same account non-cash txn, order security
                cmp = CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR.compare(it1.security, it2.security)
                if (cmp != 0) return cmp
                // same security
                cmp = it1.date.compareTo(it2.date)
                if (cmp != 0) return cmp
                // larger value first
                cmp = it2.value.compareTo(it1.value)
                if (cmp != 0) return cmp
                // then by date entered
                cmp = it1.txn!!.dateEntered.compareTo(it2.txn!!.dateEntered)
                if (cmp != 0) return cmp
                // objects must be the same
                if (it1.txn == it2.txn) return 0
                // last resort
                return it1.hashCode().compareTo(it2.hashCode())
            }
        }

        /**
         * id is the short code that getParameters stores under PARAM_SHOW_CURRENCY_OPTION: "A" for
         * account currency, "R" for report currency and "B" for both. label gives the text shown
         * on the matching radio button.
         */
        private enum class CurrencyOption(val id: String) {
            account_currency("A"),
            report_currency("R"),
            both_currencies("B");

            fun label(strings: MDStrings): String  {
                return when (this) {
                    account_currency -> strings.currency_accountID
                    report_currency ->  strings.currency_reportID
                    both_currencies ->  strings.both_currencies
                }
            }

        }
    }

    /**
     * All controls stay null until getConfigPanel builds them. getParameters relies on them being
     * set and throws if it is called first.
     */
    private var asOfField: JDateField? = null
    private var _accountList: AccountSelectList? = null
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
    private val _fields = InvestFields()

    override fun getName(): String {
        return strings.report_invest_portfolio
    }

    /**
     * Returns the cached panel unless reset is true or no panel exists yet. Otherwise it rebuilds
     * every control, replacing the fields above. Synchronization keeps two callers from building
     * the panel at the same time.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (!reset && configPanel != null) return configPanel
        setupConfigPanel(reset)
        setupAccountSelector()

        onlyShowNonZeroBalAcctsCheckbox = JCheckBox(strings.only_show_non_zero_balance_accounts)
        onlyShowInvestOwndTxdDurPerCheckBox = JCheckBox(strings.only_show_investments_owned_transacted_during_period)
        // A new JCheckBox starts unselected, so the period filter starts disabled to match the
        // non-zero-balance box.
        onlyShowInvestOwndTxdDurPerCheckBox!!.isEnabled = onlyShowNonZeroBalAcctsCheckbox!!.isSelected
        onlyShowActiveAccountsCheckBox = JCheckBox(mdGUI.getStrings().only_show_active_accounts)
        onlyShowNWAccountsBox = JCheckBox(strings.only_show_nw_accounts)
        // Keeps the period checkbox enabled only while the non-zero-balance box is selected. Its
        // own selected state is left unchanged when it is disabled, so getParameters still reports
        // it.
        onlyShowNonZeroBalAcctsCheckbox!!.addItemListener { ev ->
            val onlyNonZeroSelected = ev.stateChange == ItemEvent.SELECTED
            // the period filter is only offered while zero-balance accounts are hidden
            onlyShowInvestOwndTxdDurPerCheckBox!!.isEnabled = onlyNonZeroSelected
        }

        showInvestAcctCashBalancesCheckBox = JCheckBox(strings.show_investment_acct_cash_balances)
        showInvestAcctCashBalancesCheckBox!!.toolTipText = strings.note_irr_does_not_include_cash
        showIRRCashFlowsCheckbox = JCheckBox(strings.show_irr_cashflows)
        showIRRCashFlowsCheckbox!!.toolTipText = strings.note_irr
        // Lists the book's currencies of type CURRENCY. The book must be non-null here or the !!
        // throws.
        currencyChoice = JComboBox<CurrencyType>(CurrencyModel(book!!.getCurrencies(), CurrencyType.Type.CURRENCY))
        currencyChoice!!.toolTipText = strings.note_constant_currency
        // Account currency starts selected. The ButtonGroup below keeps exactly one of the three
        // radios selected, so one branch of the if/else chain in getParameters always applies.
        showLocalCurrRadio = JRadioButton(CurrencyOption.account_currency.label(strings), true)
        showTargetCurrRadio = JRadioButton(CurrencyOption.report_currency.label(strings), false)
        showTargetCurrRadio!!.toolTipText = strings.note_constant_currency
        showBothCurrRadio = JRadioButton(CurrencyOption.both_currencies.label(strings), false)
        showBothCurrRadio!!.toolTipText = strings.note_constant_currency
        val currencyRadioGroup = ButtonGroup()
        currencyRadioGroup.add(showLocalCurrRadio)
        currencyRadioGroup.add(showTargetCurrRadio)
        currencyRadioGroup.add(showBothCurrRadio)
        // Passes no initial selection and no existing combo, so SharedRounding decides both the
        // default and the combo instance.
        displayDecimalsChoice = getDecimalsPlacesChoice(null, null)
        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)
        asOfField = JDateField(_dateFormat)
        val currencyChoicePnl = JPanel(GridBagLayout())
        currencyChoicePnl.add(showLocalCurrRadio!!, GridC.getc(0, 0).fillboth().rightInset(10))
        currencyChoicePnl.add(showTargetCurrRadio!!, GridC.getc(1, 0).fillboth().rightInset(10))
        currencyChoicePnl.add(showBothCurrRadio!!, GridC.getc(2, 0).fillboth().rightInset(10))
        // The strut takes all extra width (weight 1), which keeps the three radio buttons packed
        // to the left.
        currencyChoicePnl.add(Box.createHorizontalStrut(10), GridC.getc(3, 0).wx(1f))

        // y is the current grid row. A label at column 1 shares its row with the field at column
        // 2, because only the field's add increments y.
        var y = 0
        configPanel!!.add(JLabel(strings.report_asofdate.getLabelify())!!, GridC.getc(1, y).label())
        configPanel!!.add(asOfField!!, GridC.getc(2, y++).field())
        configPanel!!.add(onlyShowNonZeroBalAcctsCheckbox!!, GridC.getc(2, y++).field())
        configPanel!!.add(onlyShowInvestOwndTxdDurPerCheckBox!!, GridC.getc(2, y++).field())
        configPanel!!.add(onlyShowActiveAccountsCheckBox!!, GridC.getc(2, y++).field())
        configPanel!!.add(onlyShowNWAccountsBox!!, GridC.getc(2, y++).field())
        configPanel!!.add(showInvestAcctCashBalancesCheckBox!!, GridC.getc(2, y++).field())
        configPanel!!.add(JLabel(strings.report_currency_option.getLabelify())!!, GridC.getc(1, y).label())
        configPanel!!.add(currencyChoicePnl, GridC.getc(2, y++).field())
        // The report-currency combo is always created, but it is placed on the panel only when
        // multi-currency is enabled. Otherwise the account list moves up a row.
        if (mdGUI!!.getMain().getSourceInformation().getMultiCurrencyEnabled() ) {
            configPanel!!.add(JLabel(mdGUI.getStrings().report_currency.getLabelify())!!, GridC.getc(1, y).label())
            configPanel!!.add(currencyChoice!!, GridC.getc(2, y++).field())
        }
        // The account list must lay out its own components before its view is added to the panel.
        _accountList!!.layoutComponentUI()
        // The list gets weight in both directions, so it absorbs any extra space when the panel is
        // resized.
        configPanel!!.add(_accountList!!.getView(), GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
        configPanel!!.add(showIRRCashFlowsCheckbox!!, GridC.getc(2, y++).field())
        configPanel!!.add(showAllColumnsCheckBox!!, GridC.getc(2, y++).field())
        configPanel!!.add(JLabel(strings.default_price_rounding.getLabelify())!!, GridC.getc(1, y).label())
        // This is the final row, so y is not incremented.
        configPanel!!.add(displayDecimalsChoice!!, GridC.getc(2, y).field())

        return configPanel!!
    }

    override fun isDefaultLandscape(): Boolean {
        return true
    }

    override fun canGenerateExportData(): Boolean {
        return true
    }

    /**
     * LinkedHashMap keeps RecordKey declaration order. Each key is its enum name, and its value is
     * the description, which is an empty string for most columns.
     */
    override fun getExportKeyDescriptions(): Map<String, String> {
        return LinkedHashMap<String, String>().also { map ->
            for (key in RecordKey.entries) map[key.name] = key.description(strings)
        }
    }

    /**
     * Unselected checkboxes add nothing, so a missing key means the option is off. For example,
     * choosing the "both" radio with only the cash balances box ticked adds
     * show_invest_acct_cash_bals=true and show_curr_opt=B, plus the rounding value.
     */
    override fun getParameters(): ReportParameters {
        val params: ReportParameters = super.getParameters()
        if (onlyShowNonZeroBalAcctsCheckbox!!.isSelected) params.setParameterValue(PARAM_ONLY_SHOW_NON_ZERO_BAL_ACCTS, "true")
        if (onlyShowInvestOwndTxdDurPerCheckBox!!.isSelected) params.setParameterValue(PARAM_ONLY_SHOW_INVESTS_OWND_TXD_DUR_PERD, "true")
        if (onlyShowActiveAccountsCheckBox!!.isSelected) params.setParameterValue(PARAM_ONLY_SHOW_ACTIVE_ACCOUNTS, "true")
        if (onlyShowNWAccountsBox!!.isSelected) params.setParameterValue(PARAM_ONLY_SHOW_NETWORTH_ACCTS, "true")
        if (showInvestAcctCashBalancesCheckBox!!.isSelected) params.setParameterValue(PARAM_SHOW_INVEST_ACCT_CASH_BALS, "true")
        if (showIRRCashFlowsCheckbox!!.isSelected) params.setParameterValue(PARAM_SHOW_IRR_CASHFLOWS, "true")
        if (showAllColumnsCheckBox!!.isSelected) params.setParameterValue(PARAM_SHOW_ALL_COLUMNS, "true")
        if (showLocalCurrRadio!!.isSelected) params.setParameterValue(PARAM_SHOW_CURRENCY_OPTION, CurrencyOption.account_currency.id)
        else if (showTargetCurrRadio!!.isSelected) params.setParameterValue(PARAM_SHOW_CURRENCY_OPTION, CurrencyOption.report_currency.id)
        else if (showBothCurrRadio!!.isSelected) params.setParameterValue(PARAM_SHOW_CURRENCY_OPTION, CurrencyOption.both_currencies.id)
        // The selected item is cast to IntDisplayChoice, and its toString form is what gets
        // stored.
        val defaultDecimals = displayDecimalsChoice!!.selectedItem as IntDisplayChoice
        params.setParameterValue(PARAM_DEFAULT_ROUNDING, defaultDecimals.toString())
        return params
    }


    // columns
    enum class RecordKey {
        /**
         * toString returns the constant name, which matches the keys used in
         * getExportKeyDescriptions. The when in description has no else branch, so adding a
         * constant without a matching branch fails to compile.
         */
        ACCOUNT,
        ID,
        T_DATE,
        DESCRIPTION,
        NET_COST,
        COST,
        NET_MV,
        MV,
        NET_G_L_1,
        NET_G_L_2,
        UNITS,
        UNIT_PRICE,
        G_L,
        G_L_1,
        G_L_2,
        UPRICE,
        UPRICE_1,
        UPRICE_2,
        UPRICE_CONV,
        REALIZED_G_L,
        REALIZED_G_L_1,
        REALIZED_G_L_2,
        COST_BASIS,
        COST_BASIS_1,
        COST_BASIS_2,
        TOTAL_POSITION_MV,
        TOTAL_POSITION_R_MV,
        TOTAL_POSITION_G_L,
        TOTAL_POSITION_G_L_PCT,
        TOTAL_POSITION_G_L_NET,
        TOTAL_POSITION_G_L_PRTG_PCT,
        TOTAL_POSITION_NET_INCOME,
        TOTAL_POSITION_NET_INCOME_PCT,
        TOTAL_ACCOUNT_POSITIONS,
        TOTAL_ACCOUNT_MV,
        TOTAL_ACCOUNT_R_MV,
        TOTAL_ACCOUNT_G_L,
        TOTAL_ACCOUNT_G_L_NET,
        TOTAL_ACCOUNT_NET_INCOME,
        TOTAL_ACCOUNT_NET_INCOME_PCT,
        TOTAL_ACCOUNT_REALIZED_G_L,
        TOTAL_ACCOUNT_REALIZED_G_L_1,
        TOTAL_ACCOUNT_REALIZED_G_L_2,
        TOTAL_ACCOUNT_COST_BASIS,
        TOTAL_ACCOUNT_COST_BASIS_1,
        TOTAL_ACCOUNT_COST_BASIS_2,
        TOTAL_INVEST_CASH_ACCTS,
        TOTAL_INVEST_NET_INCOME,
        TOTAL_INVEST_MV,
        TOTAL_INVEST_R_MV,
        TOTAL_INVEST_G_L,
        TOTAL_INVEST_G_L_PCT,
        TOTAL_INVEST_G_L_NET,
        TOTAL_INVEST_REALIZED_G_L,
        TOTAL_INVEST_G_L_PRTG_PCT,
        TOTAL_INVEST_NET_INCOME_PCT,
        ;

        override fun toString(): String {
            return name
        }

        fun description(strings: MDStrings): String {
            return when (this) {
                ACCOUNT -> strings.account
                ID -> strings.id
                T_DATE -> strings.date
                DESCRIPTION -> strings.description
                NET_COST -> strings.cost_basis
                COST -> strings.local_cost
                NET_MV -> strings.market_value
                MV -> strings.local_mkt_value
                NET_G_L_1, NET_G_L_2 -> ""
                UNITS, UNIT_PRICE -> ""
                G_L -> strings.reltv_intlocal_cap_gain
                REALIZED_G_L -> strings.reltv_intlocal_realrz_cap_gain
                COST_BASIS -> strings.cost_basis
                TOTAL_POSITION_MV -> ""
                TOTAL_POSITION_R_MV -> ""
                TOTAL_POSITION_G_L -> ""
                TOTAL_POSITION_G_L_PCT -> ""
                TOTAL_ACCOUNT_POSITIONS -> ""
                TOTAL_ACCOUNT_MV -> ""
                TOTAL_ACCOUNT_R_MV -> ""
                TOTAL_ACCOUNT_G_L -> ""
                TOTAL_ACCOUNT_REALIZED_G_L -> ""
                TOTAL_ACCOUNT_COST_BASIS -> ""
                TOTAL_INVEST_CASH_ACCTS -> ""
                TOTAL_INVEST_MV -> ""
                TOTAL_INVEST_R_MV -> ""
                TOTAL_INVEST_G_L -> ""
                TOTAL_INVEST_G_L_PCT -> ""
                TOTAL_INVEST_REALIZED_G_L -> ""
                TOTAL_POSITION_NET_INCOME -> ""
                TOTAL_POSITION_NET_INCOME_PCT -> ""
                TOTAL_POSITION_G_L_NET -> ""
                TOTAL_POSITION_G_L_PRTG_PCT -> ""
                TOTAL_ACCOUNT_G_L_NET -> ""
                TOTAL_ACCOUNT_NET_INCOME -> ""
                TOTAL_ACCOUNT_NET_INCOME_PCT -> ""
                TOTAL_INVEST_NET_INCOME -> ""
                TOTAL_INVEST_NET_INCOME_PCT -> ""
                TOTAL_ACCOUNT_COST_BASIS_1, TOTAL_ACCOUNT_COST_BASIS_2,
                TOTAL_ACCOUNT_REALIZED_G_L_1, TOTAL_ACCOUNT_REALIZED_G_L_2,
                TOTAL_INVEST_G_L_NET, TOTAL_INVEST_G_L_PRTG_PCT,
                G_L_1, G_L_2,
                REALIZED_G_L_1, REALIZED_G_L_2, UPRICE, UPRICE_1, UPRICE_2,
                UPRICE_CONV, COST_BASIS_1, COST_BASIS_2 -> ""
            }
        }
    }

    /**
     * A thin wrapper over SharedRounding.getDefaultPlacesChoice that passes both arguments through
     * unchanged.
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?, comboChoice: JComboBox<IntDisplayChoice>?): JComboBox<IntDisplayChoice> {
        val result = SharedRounding.getDefaultPlacesChoice(initialSelection, comboChoice)
        return result
    }

    /**
     * Pairs an account with a transaction quantity and a remaining quantity. All three are mutable
     * after construction.
     */
    private class TxnQtyCacheValue (account: Account, txsQty: Double, remainingQty: Double) {
        var savedAcct: Account = account
        var savedTxsQty: Double = txsQty
        var savedRemainingQty: Double = remainingQty
    }

    private enum class LineType {
        NORMAL,
        ENTER_BALANCE_LINE,
        TOTAL_OF_TOTALS_LINE,
        TOTAL_LINE,
        TOTAL_CASH_LINE,
        COST_BASIS_ERROR_LINE,
        INIT_TOTALS,
    }

    /**
     * Holds either a position (with null txns and empty text) or a list of transactions with a
     * label (with null position), depending on the constructor used.
     */
    private class TransactionSummary : Comparable<TransactionSummary> {
        constructor(position: Position) {
            txns = null
            this.position = position
            text = ""
        }

        /** transactions  */
        constructor(theTxns: List<InvestmentTxn>, s: String) {
            txns = theTxns
            position = null
            text = s
        }

        private val txns: List<InvestmentTxn>?
        private val position: Position?
        private val text: String?

        override fun compareTo(other: TransactionSummary): Int {
            // Positions are compared by reference. Two summaries for the same position, including
            // two that both have null position, are ordered by their text.
            if (this.position === other.position) return getText()!!.compareTo(other.getText()!!)
            // Different positions fall through to Position.compareTo. Both positions must be
            // non-null here, or the !! throws.
            return this.position!!.compareTo(other.position!!)
        }

        override fun toString(): String {
            return getText()!!
        }

        fun getTxns(): List<InvestmentTxn>? {
            return txns
        }

        fun getPosition(): Position? {
            return position
        }

        fun getText(): String? {
            return text
        }
    }

    /**
     * Accumulators for investment-level, position-level and account-level totals. Every Double
     * starts at 0.0 and investCapGainWOC starts at WOC_INIT.
     */
    private class TotalLine {
        private var investCashAcctsTotal: Double = 0.0
        private var investNetIncome: Double = 0.0
        private var investMktValue: Double = 0.0
        private var investReportingMktValue: Double = 0.0
        private var investCapGain: Double = 0.0
        private var investNetCapGain: Double = 0.0
        private var percentGainLossSelfRelative: Double = 0.0
        private var investRealizedCapGain: Double = 0.0
        private var positionNetIncome: Double = 0.0
        private var positionMktValue: Double = 0.0
        private var positionReportingMktValue: Double = 0.0
        private var positionCapGain: Double = 0.0
        private var positionNetCapGain: Double = 0.0
        private var percentGainLossTotalRelative: Double = 0.0
        private var investPendingCashAcctsTotal: Double = 0.0
        private var accountNetIncome: Double = 0.0
        private var accountMktValue: Double = 0.0
        private var accountReportingMktValue: Double = 0.0
        private var accountCapGain: Double = 0.0
        private var accountNetCapGain: Double = 0.0
        private var percentGainLossTotalInAccount: Double = 0.0
        private var accountCostBasis: Double = 0.0
        private var accountRealizedCapGain: Double = 0.0
        private var totalPositions: Double = 0.0
        private var totalAccounts: Double = 0.0
        private var investCapGainWOC: Double = WOC_INIT

        /**
         * Resets exactly the fields declared above, using the same starting values. A field added
         * to the class must also be reset here, or teardown leaves a stale value behind.
         */
        private fun init() {
            investCashAcctsTotal = 0.0
            investPendingCashAcctsTotal = 0.0
            investNetIncome = 0.0
            investMktValue = 0.0
            investReportingMktValue = 0.0
            investCapGain = 0.0
            investNetCapGain = 0.0
            percentGainLossSelfRelative = 0.0
            investRealizedCapGain = 0.0
            investCapGainWOC = WOC_INIT
            positionReportingMktValue = 0.0
            positionNetIncome = 0.0
            positionMktValue = 0.0
            positionCapGain = 0.0
            positionNetCapGain = 0.0
            percentGainLossTotalRelative = 0.0
            accountNetIncome = 0.0
            accountMktValue = 0.0
            accountReportingMktValue = 0.0
            accountCapGain = 0.0
            accountNetCapGain = 0.0
            percentGainLossTotalInAccount = 0.0
            accountRealizedCapGain = 0.0
            totalPositions = 0.0
            accountCostBasis = 0.0
            totalAccounts = 0.0
        }

        /**
         * Reuses init so that clearing an instance matches its state when first constructed.
         */
        fun teardown() {
            init()
        }

        init {
            init()
        }
    }

    /**
     * Tracks the totals of the transactions.
     * Note *not thread safe*.
     */
    private class TxnsTotalsRecords {
        /**
         * Per-position running totals. position is fixed at construction, and every counter starts
         * at 0.0.
         */
        var position: Position
        var transactionQty: Double = 0.0
        var commissionAccumulator: Double = 0.0
        var gainLossCum: Double = 0.0
        var costBasisCum: Double = 0.0
        var realizedCostBasisCum: Double = 0.0
        var unrealizedCostBasisCum: Double = 0.0
        var realizedCostBasisUncvt: Double = 0.0
        var unrealizedCostBasisUncvt: Double = 0.0
        var realizedGainLossToBasis: Double = 0.0
        var realizedGainLossFifo: Double = 0.0
        var remainingQty: Double = 0.0

        constructor(position: Position) {
            this.position = position
        }

        /**
         * Copies every counter into a separate snapshot, but shares the same Position object. A
         * new field must also be copied here, or the copy silently starts it at 0.0.
         */
        constructor(txnsTotalsRecords: TxnsTotalsRecords) {
            this.position = txnsTotalsRecords.position
            this.transactionQty = txnsTotalsRecords.transactionQty
            this.commissionAccumulator = txnsTotalsRecords.commissionAccumulator
            this.gainLossCum = txnsTotalsRecords.gainLossCum
            this.costBasisCum = txnsTotalsRecords.costBasisCum
            this.realizedCostBasisCum = txnsTotalsRecords.realizedCostBasisCum
            this.unrealizedCostBasisCum = txnsTotalsRecords.unrealizedCostBasisCum
            this.realizedCostBasisUncvt = txnsTotalsRecords.realizedCostBasisUncvt
            this.unrealizedCostBasisUncvt = txnsTotalsRecords.unrealizedCostBasisUncvt
            this.realizedGainLossToBasis = txnsTotalsRecords.realizedGainLossToBasis
            this.realizedGainLossFifo = txnsTotalsRecords.realizedGainLossFifo
            this.remainingQty = txnsTotalsRecords.remainingQty
        }

        /**
         * Adds the same amount to all five basis totals and leaves quantities, commission and
         * gain/loss untouched. For example, a change of 250 on costBasisCum 1000 gives 1250, and
         * each of the other four also rises by 250.
         */
        fun adjustBasis(change : Long) {
            costBasisCum += change
            realizedCostBasisCum += change
            unrealizedCostBasisCum += change
            realizedCostBasisUncvt += change
            unrealizedCostBasisUncvt += change
        }

        override fun toString(): String {
            // A non-cash position must have a security, or the !! throws while building this debug
            // text.
            return "TT:${if (position.isCash) "cash" else position.security!!.name}:${position.hashCode()}:Qty:$transactionQty:Comm:$commissionAccumulator" +
                    ":fCB:$costBasisCum:rCB:$realizedCostBasisCum:uCB:${unrealizedCostBasisCum}:rCBu:$realizedCostBasisUncvt:uCBu:$unrealizedCostBasisUncvt" +
                    ":rGLB:$realizedGainLossToBasis:rGLFIFO:$realizedGainLossFifo:remaining:$remainingQty"
        }
    }

}
