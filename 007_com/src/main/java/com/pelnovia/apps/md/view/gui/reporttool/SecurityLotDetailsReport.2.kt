/*
 * Builds the options panel for a security lot details report and keeps it for reuse.
 * getConfigPanel creates every control, including the account and security choosers from
 * setupAccountSelector and setupSecuritySelector. It then lays them out in one grid, using a
 * running row counter. The four scope radio buttons share a listener that calls
 * updateConfigUIForScopeSelection, which enables only the chooser that matches the selected scope.
 * Both setup helpers must run before the layout code, because it reads their fields with !!.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.awt.GridC.getc
import com.pelnovia.awt.JDateField
import java.awt.event.ItemListener
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSeparator
import javax.swing.Box

/**
 * Every control is a nullable field that stays null until getConfigPanel runs.
 * updateConfigUIForScopeSelection reads the fields with safe calls, so calling it before then
 * changes nothing.
 */
class SecurityLotDetailsReport : ReportGenerator() {
    private var acctScopeGroup: ButtonGroup? = null
    private var allAcctsButton: JRadioButton? = null
    private var byInvAcctButton: JRadioButton? = null
    private var bySecAcctButton: JRadioButton? = null
    private var bySecButton: JRadioButton? = null
    private var invAcctList: AccountSelector? = null
    private var securityAcctList: AccountSelector? = null
    private var securityList: JComboBox<CurrencyType>? = null
    private var securityModel: CurrencyModel? = null
    private var investmentAccountsSearch: DefaultAcctSearch? = null
    private var securityAccountsSearch: DefaultAcctSearch? = null
    private var onlyShowActiveAcctsCheckBox: JCheckBox? = null
    private var onlyShowNWAccountsCheckBox: JCheckBox? = null
    private var showOpenLotsCheckBox: JCheckBox? = null
    private var showSecuritiesWithNoActivityCheckBox: JCheckBox? = null
    private var showPartiallySoldLotsCheckBox: JCheckBox? = null
    private var showFullySoldLotsCheckBox: JCheckBox? = null
    private var sortLotsByStatusCheckBox: JCheckBox? = null
    private var asOfField: JDateField? = null
    private var showLotSalesCheckBox: JCheckBox? = null
    private var showShortCoversCheckBox: JCheckBox? = null
    private var showErrorsCheckBox: JCheckBox? = null
    private var showSellZeroTxnsWithNoGainsCheckBox: JCheckBox? = null
    private var showStLtCheckBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    private var useTaxDateCheckBox: JCheckBox? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice?>? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    /**
     * The lock on this instance stops two threads from building the panel at once. The cached
     * configPanel is returned unless reset is true or no panel exists yet. A rebuild creates all
     * controls again and replaces the earlier field values.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        val existingPanel = this.configPanel
        if (!reset && existingPanel != null) {
            return existingPanel
        }
        // configPanel is dereferenced with !! further down, so this call is relied on to leave it
        // non-null.
        setupConfigPanel(reset)

        // create the account scope radio-button group
        allAcctsButton = JRadioButton(strings.all_accts)
        byInvAcctButton = JRadioButton(strings.by_inv_acct)
        bySecAcctButton = JRadioButton(strings.acct_type4000)
        bySecButton = JRadioButton(strings.by_sec)
        // The group makes the four buttons mutually exclusive. Nothing here selects one, so a new
        // panel starts with no scope chosen.
        acctScopeGroup = ButtonGroup().apply {
            add(allAcctsButton)
            add(byInvAcctButton)
            add(bySecAcctButton)
            add(bySecButton)
        }
        // One listener serves all four buttons. An ItemListener fires on deselection as well as
        // selection, so one switch can trigger two calls. The handler recomputes everything from
        // the current isSelected states, so the order of those calls does not matter.
        val acctScopeListener = ItemListener { updateConfigUIForScopeSelection() }
        allAcctsButton!!.addItemListener(acctScopeListener)
        byInvAcctButton!!.addItemListener(acctScopeListener)
        bySecAcctButton!!.addItemListener(acctScopeListener)
        bySecButton!!.addItemListener(acctScopeListener)

        // create the account and security choosers
        setupAccountSelector()
        setupSecuritySelector()
        asOfField = JDateField(_dateFormat)
        onlyShowActiveAcctsCheckBox = JCheckBox(strings.only_show_active_accounts)
        onlyShowNWAccountsCheckBox = JCheckBox(strings.only_show_nw_accounts)
        showOpenLotsCheckBox = JCheckBox(strings.show_open_lots)
        showSecuritiesWithNoActivityCheckBox = JCheckBox(strings.show_securities_with_no_activity)
        showPartiallySoldLotsCheckBox = JCheckBox(strings.show_partially_sold_lots)
        showFullySoldLotsCheckBox = JCheckBox(strings.show_fully_sold_lots)
        sortLotsByStatusCheckBox = JCheckBox(strings.sort_lots_by_status)
        showLotSalesCheckBox = JCheckBox(strings.show_lot_sale_details)
        showShortCoversCheckBox = JCheckBox(strings.show_short_covers)
        showErrorsCheckBox = JCheckBox(strings.show_errors)
        showSellZeroTxnsWithNoGainsCheckBox = JCheckBox(strings.show_sell_zero_txns_no_gains)
        showStLtCheckBox = JCheckBox(strings.show_st_lt_capital_gains)
        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)
        useTaxDateCheckBox = JCheckBox(strings.srch_use_tax_date)
        val sAutomatic = strings.automatic
        displayDecimalsChoice = getDecimalsPlacesChoice(null, sAutomatic)
        // The currency chooser is always created, but it is added to the panel only when
        // multi-currency is enabled.
        currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))

        // populate the configuration panel
        val thePanel = this.configPanel!!
        // y is the grid row. A label placed at getc(1, y) and a field at getc(2, y++) share one
        // row, and then y moves on. For example, the as-of label and field sit on row 0 and the
        // first separator on row 1.
        var y = 0
        thePanel.add(
            JLabel(strings.report_asofdate.getLabelify()),
            getc(1, y).label()
        )
        thePanel.add(asOfField, getc(2, y++).field())
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        // When multi-currency is off, these two rows are skipped and every later row moves up by
        // two.
        if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
            thePanel.add(
                JLabel(strings.report_currency.getLabelify()),
                getc(1, y).label()
            )
            thePanel.add(currencyChoice, getc(2, y++).field().colspan(2))
            thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        }
        // Both account choosers start disabled. The call at the end of the method sets their final
        // state from the selected button.
        invAcctList!!.isEnabled = false
        securityAcctList!!.isEnabled = false
        allAcctsButton!!.isEnabled = true
        // A scope button is usable only if at least one account in the book matches its search.
        // Both searches include inactive accounts, so an inactive investment account is enough to
        // enable this button.
        byInvAcctButton!!.isEnabled = AccountUtil.firstMatchForSearch(
            book,
            investmentAccountsSearch!!
        ) != null
        bySecAcctButton!!.isEnabled = AccountUtil.firstMatchForSearch(
            book,
            securityAccountsSearch!!
        ) != null
        // securityModel was set by setupSecuritySelector, so the null branch does not occur on
        // this path. An empty security list leaves the by-security button disabled.
        bySecButton!!.isEnabled = if (securityModel != null) securityModel!!.size > 0 else false
        thePanel.add(allAcctsButton, getc(2, y++).field().colspan(2))
        // Each scoped radio button and its chooser share one row: the button in column 2 and the
        // chooser in column 3.
        thePanel.add(byInvAcctButton, getc(2, y).field().wx(0f))
        thePanel.add(invAcctList, getc(3, y++).field())
        thePanel.add(
            bySecAcctButton, getc(2, y).field().wx(0f)
        )
        thePanel.add(securityAcctList, getc(3, y++).field())
        thePanel.add(bySecButton, getc(2, y).field().wx(0f))
        thePanel.add(securityList, getc(3, y++).field())
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        thePanel.add(
            onlyShowActiveAcctsCheckBox,
            getc(2, y++).topInset(10).field().colspan(2)
        )
        thePanel.add(onlyShowNWAccountsCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        thePanel.add(
            JLabel(strings.lot_status_filters_label),
            getc(2, y++).field().colspan(2)
        )
        thePanel.add(showOpenLotsCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(showPartiallySoldLotsCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(showFullySoldLotsCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(showShortCoversCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(showErrorsCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(sortLotsByStatusCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        thePanel.add(showSecuritiesWithNoActivityCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        thePanel.add(showLotSalesCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(
            showSellZeroTxnsWithNoGainsCheckBox,
            getc(2, y++).field().colspan(2)
        )
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        thePanel.add(showStLtCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(useTaxDateCheckBox, getc(2, y++).field().colspan(2))
        thePanel.add(JSeparator(), getc(2, y++).field().colspan(2).topInset(6).bottomInset(4))
        thePanel.add(showAllColumnsCheckBox, getc(2, y++).field().colspan(2))
        val sCurrencyPriceDecPlaces = mdGUI.strings.currency_price_dec_places
        thePanel.add(
            JLabel(sCurrencyPriceDecPlaces.getLabelify()),
            getc(1, y).label()
        )
        thePanel.add(displayDecimalsChoice, getc(2, y++).west())
        // An empty box is placed one row below the decimals row, because y was incremented at 172.
        // It is given a vertical weight of 1.
        thePanel.add(Box.createVerticalBox(), getc(3, y).wy(1f))
        // This syncs the choosers with the current selection. On a freshly built panel no button
        // is selected, so all three choosers end up disabled.
        updateConfigUIForScopeSelection()
        return thePanel
    }

    /**
     * Each chooser is enabled exactly when its own radio button is selected. Selecting "all
     * accounts", or nothing at all, disables all three.
     */
    private fun updateConfigUIForScopeSelection() {
        val byInvAcct = byInvAcctButton?.isSelected ?: false
        val bySecAcct = bySecAcctButton?.isSelected ?: false
        val bySecurity = bySecButton?.isSelected ?: false
        invAcctList?.isEnabled = byInvAcct
        securityAcctList?.isEnabled = bySecAcct
        securityList?.isEnabled = bySecurity
    }

    /**
     * Two separate searches back the two account choosers, one for investment accounts and one for
     * security accounts. Both include inactive accounts. getConfigPanel reuses these same search
     * objects to decide whether the matching scope button is enabled.
     */
    private fun setupAccountSelector() {
        investmentAccountsSearch = DefaultAcctSearch().apply {
            setShowInvestAccounts(true)
            setShowInactiveAccounts(true)
        }
        securityAccountsSearch = DefaultAcctSearch().apply {
            setShowSecurityAccounts(true)
            setShowInactiveAccounts(true)
        }
        invAcctList = AccountSelector(
            mdGUI, book,
            investmentAccountsSearch!!
        ).apply {
            selectDefaultAccount()
            isEnabled = false
        }
        securityAcctList = AccountSelector(
            mdGUI, book,
            securityAccountsSearch!!
        ).apply {
            // Only the security-account chooser shows full account names.
            this.setShowFullAccountName(true)
            selectDefaultAccount()
            isEnabled = false
        }
    }

    /**
     * The model is kept in a field, not just inside the combo box, so that getConfigPanel can
     * check its size when enabling the by-security button.
     */
    private fun setupSecuritySelector() {
        // The model holds the book's currencies filtered to all securities, which is the same
        // source the report-currency chooser uses with a currency filter.
        securityModel =
            CurrencyModel(book.currencies, CurrencySearch.ALL_SECURITIES_FILTER)
        securityList = JComboBox(securityModel)
        // The custom renderer controls how each security row is drawn in the list.
        securityList!!.setRenderer(SecurityListCellRenderer(mdGUI))
    }

    companion object
}
