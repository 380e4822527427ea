/*
 * Defines a transactions report generator that plugs into the report framework through base class
 * overrides. It supplies the report name, allows data export with one key description per
 * RecordKey entry, and asks for landscape layout. getConfigPanel builds the Swing options panel
 * once and caches it, placing controls row by row in a grid and adding listeners that enable or
 * disable dependent controls together. formatAmount picks an amount format depending on whether
 * the report is in data export mode. The other private fields hold the option widgets and report
 * state.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import com.pelnovia.awt.GridC
import java.util.Locale
import javax.swing.Box
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class TxnReport : ReportGenerator() {
    private val PARAM_SHOW_ALL_COLUMNS: String = "show_all_columns"
    private val PARAM_DEFAULT_ROUNDING: String = "default_rounding"
    private val PARAM_ONLY_NORMAL_ACCT_REGS: String = "only_show_normal_acct_regs"

    private var accountChoice: AccountSelector? = null
    private var useTaxDateCheckbox: JCheckBox? = null
    private var incSubAcctsCheckbox: JCheckBox? = null
    private var showMemoCheckbox: JCheckBox? = null
    private var sameLineDescMemoCheckbox: JCheckBox? = null
    private var allAccountsCheckbox: JCheckBox? = null
    private var onlyNormalAcctRegsCheckbox: JCheckBox? = null
    private var subtotalByChoice: JComboBox<String?>? = null
    private var tagsField: TxnTagsField? = null
    private var filterTagsCheckbox: JCheckBox? = null
    private var showAllColumnsCheckbox: JCheckBox? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
    private var currencyChoice: JComboBox<CurrencyType?>? = null
    private var priceDecimalPlaces: Int? = null
    private var memoShown: Boolean = false
    private var showAllColumns = false
    private val fancyAmounts: Boolean = true

    var currencyType: CurrencyType? = null
        private set
    private var subtotalNWFilter: AcctFilter? = null
    private var heldTips: Boolean = false
    private var openingBal: Long = 0L
    private var rptCurrency: CurrencyType? = null
    private var oneAccountCurrency: Boolean = false
    private var rptOnScreen: Boolean = false
    private var sharesShown: Boolean = false

    private val normalAcctRegTypes: Set<Account.AccountType> = setOf(
        Account.AccountType.BANK,
        Account.AccountType.CREDIT_CARD,
        Account.AccountType.INVESTMENT,
        Account.AccountType.ASSET,
        Account.AccountType.LIABILITY,
        Account.AccountType.LOAN
    )
    /**
     * Fixed at true for every instance; there is no setter.
     */
    private val detailOpenCloseBals: Boolean = true
    /**
     * Read once when the report object is constructed, so it keeps that day even if the report is
     * generated on a later day.
     */
    private val asofDate: Int = DateUtil.getStrippedDateInt()

    override fun getName(): String {
        return mdGUI.strings().report_transactions
    }

    override fun canGenerateExportData(): Boolean {
        return true
    }

    override fun getExportKeyDescriptions(): Map<String, String> {
        // Builds one map entry per RecordKey constant, keyed by the enum constant's name, so a new
        // constant becomes an export key with no other change. Descriptions come from the current
        // strings.
        return RecordKey.entries.associate { k: RecordKey -> k.name to k.description(strings) }
    }

    override fun isDefaultLandscape(): Boolean {
        return true
    }

    private fun formatAmount(curr: CurrencyType, amt: Long, decimalChar: Char): String {
        // Export mode skips the fancy styles. Securities go through the shares formatter with the
        // security's own decimal places, and all other currency types use plain format with the
        // given decimal character.
        if (isDataExportMode()) {
            if (curr.getCurrencyType() == CurrencyType.Type.SECURITY) {
                return GraphReportUtil.formatShares(
                    amt,
                    curr.getDecimalPlaces(),
                    curr,
                    decimalChar,
                    true,
                    null
                )
            } else {
                return curr.format(amt, decimalChar)
            }
        }
        if (fancyAmounts) {
            return curr.formatFancy(amt, decimalChar)
        } else {
            return curr.formatSemiFancy(amt, decimalChar)
        }
    }

    /**
     * Synchronized so two callers cannot build panels at the same time. Without reset, an existing
     * panel is returned as is. With reset, every control is created again, so earlier selections
     * in the old widgets are not carried over.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (!reset && configPanel != null) {
            return this.configPanel
        }
        // Must run before any add call below, since the controls are added to the configPanel
        // prepared here.
        setupConfigPanel(reset)
        showMemoCheckbox = JCheckBox(strings.show_memo, false)
        sameLineDescMemoCheckbox = JCheckBox(strings.desc_memo_same_line)
        allAccountsCheckbox = JCheckBox(strings.all_accounts, false)
        onlyNormalAcctRegsCheckbox = JCheckBox(strings.only_show_normal_acct_regs, false)
        incSubAcctsCheckbox = JCheckBox(strings.inc_subaccts, true)
        useTaxDateCheckbox = JCheckBox(strings.srch_use_tax_date, false)
        showAllColumnsCheckbox = JCheckBox(strings.show_all_columns, false)
        displayDecimalsChoice = getDecimalsPlacesChoice(null, null)
        currencyChoice = JComboBox<CurrencyType?>(
            CurrencyModel(
                book.getCurrencies(),
                CurrencyType.Type.CURRENCY
            )
        )
        // Searches every account type but leaves out root accounts. The selector below can't be
        // typed into and starts on the first account.
        var accts = DefaultAcctSearch()
        accts.showAllAccountTypes()
        accts.setShowRootAccounts(false)
        accts.setFormatMethod(0)
        accountChoice = AccountSelector(mdGUI, book, accts)
        accountChoice!!.setTypeable(false)
        accountChoice!!.selectFirstAccount()
        filterTagsCheckbox = JCheckBox(strings.filter_by_tag + ": ", false)
        tagsField = TxnTagsField(mdGUI, book)
        subtotalByChoice = JComboBox<String?>()
        // A JComboBox selects the first item added, so a new panel starts with no subtotal.
        subtotalByChoice!!.addItem(strings.report_subtotalby_none)
        subtotalByChoice!!.addItem(strings.report_subtotalby_day)
        subtotalByChoice!!.addItem(strings.report_subtotalby_week)
        subtotalByChoice!!.addItem(strings.report_subtotalby_month)
        subtotalByChoice!!.addItem(strings.report_subtotalby_year)
        subtotalByChoice!!.addItem(strings.report_subtotalby_category)
        subtotalByChoice!!.addItem(strings.report_subtotalby_payee)
        subtotalByChoice!!.addItem(strings.report_subtotalby_chknum)
        subtotalByChoice!!.addItem(strings.report_subtotalby_account)
        // y is the grid row. A label at column 1 shares its row with the field at column 2, and
        // only the field's y++ moves on to the next row.
        var y = 1
        this.configPanel.setBorder(EmptyBorder(6, 6, 6, 6))
        this.configPanel.add(allAccountsCheckbox!!, GridC.getc(2, y++).field())
        // The 20-pixel left inset indents this box under the all-accounts box to show that it
        // depends on it.
        this.configPanel.add(
            onlyNormalAcctRegsCheckbox!!,
            GridC.getc(2, y++).field().insets(1, 20, 2, 2)
        )
        this.configPanel.add(JLabel(strings.report_account + ": "), GridC.getc(1, y).label())
        this.configPanel.add(accountChoice!!, GridC.getc(2, y++).field())
        var dateranger = dateRanger
        // The date ranger places its own rows starting at y and returns how many it used, so the
        // next rows follow right after them.
        y += dateranger.addToPanel(configPanel, 1, y, true)
        this.configPanel.add(useTaxDateCheckbox!!, GridC.getc(2, y++).field())
        this.configPanel.add(incSubAcctsCheckbox!!, GridC.getc(2, y++).field())
        this.configPanel.add(showMemoCheckbox!!, GridC.getc(2, y++).field())
        this.configPanel.add(sameLineDescMemoCheckbox!!, GridC.getc(2, y++).field())
        this.configPanel.add(subtotalByChoice!!, GridC.getc(2, y++).field())
        this.configPanel.add(filterTagsCheckbox!!, GridC.getc(1, y).label())
        this.configPanel.add(tagsField!!, GridC.getc(2, y++).field())
        this.configPanel.add(showAllColumnsCheckbox!!, GridC.getc(2, y++).field())
        // The currency row is added only when multi-currency is enabled. Otherwise currencyChoice
        // is still built but never placed.
        if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            this.configPanel
                .add(JLabel(getLabelify(strings.report_currency)), GridC.getc(1, y).label())
            this.configPanel.add(currencyChoice!!, GridC.getc(2, y++).field())
        }
        this.configPanel
            .add(JLabel(getLabelify(strings.default_price_rounding)), GridC.getc(1, y).label())
        this.configPanel.add(displayDecimalsChoice!!, GridC.getc(2, y++).field())

        // With weighty 1 the strut takes up any extra height, so the rows above stay packed at the
        // top.
        this.configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y++).wy(1.0f))
        // add listener to the show memos check box so we can disable the separate line option
        showMemoCheckbox!!.addActionListener {
            // Desc and memo on the same line only applies when memos are shown. Unchecking show
            // memo also clears this box so it can't stay selected while disabled.
            sameLineDescMemoCheckbox!!.setEnabled(showMemoCheckbox!!.isSelected())
            if (!showMemoCheckbox!!.isSelected()) {
                sameLineDescMemoCheckbox!!.setSelected(false)
            }
        }
        filterTagsCheckbox!!.addActionListener {
            // The tags field can be edited only while filtering by tag is checked.
            tagsField!!.setEnabled(filterTagsCheckbox!!.isSelected())
        }
        // add listener to the checkbox so we can toggle whether you can select accounts
        allAccountsCheckbox!!.addActionListener {
            // Choosing all accounts disables the single-account selector and enables the
            // normal-registers restriction, which only applies across all accounts. Unchecking
            // reverses both.
            accountChoice!!.setEnabled(!allAccountsCheckbox!!.isSelected())
            onlyNormalAcctRegsCheckbox!!.setEnabled(allAccountsCheckbox!!.isSelected())
        }
        return this.configPanel
    }

    companion object {

        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true

        private fun String.addRptCurrSuffix(strings: MDStrings): String {
            // Appends the report currency label, lowercased with the default locale, in
            // parentheses. For example, "Amount" becomes "Amount (currency)" when the label is
            // "Currency".
            return this + " (" + strings.report_currency.lowercase(Locale.getDefault()) + ")"
        }
    }
}
