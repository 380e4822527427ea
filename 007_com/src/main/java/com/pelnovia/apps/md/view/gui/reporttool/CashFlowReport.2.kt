/*
 * Builds and caches the settings panel for a cash flow report, with date range, grouping interval,
 * source accounts, currency and revaluation choices, tag filtering, inclusion checkboxes and a
 * category/account list. The panel and its controls are created only when a reset is requested or
 * no panel exists yet; otherwise the existing panel is returned. Checkbox listeners keep the
 * account list and source selector in step by passing each one's current filter to
 * buildCategoryFilter or buildSourceAccountFilter and installing the result. Most other controls
 * call enforceGUIControls whenever they change.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class CashFlowReport : ReportGenerator() {
    /**
     * Per-account currency option; it heads the list of the main currency combo but is never
     * offered in the totals currency combo.
     */
    private val accountCurrencySelection: CurrencySelection = CurrencySelection(CurrencySelectionType.PER_ACCOUNT)
    /**
     * These nullable controls are assigned only inside getConfigPanel, and the listeners
     * dereference them with !!, so they assume the panel has already been built.
     */
    private var sourceAcctSelector: AccountSelectCombo? = null
    private var useTaxDateBox: JCheckBox? = null
    private var taxRelatedBox: JCheckBox? = null
    private var includeLiabilitiesBox: JCheckBox? = null
    private var accountList: AccountSelectList? = null
    private var tagsField: TxnTagsField? = null
    private var filterTagsBox: JCheckBox? = null
    private var includeTransfersBox: JCheckBox? = null
    private var intervalChoice: IntervalChooser? = null
    private var includeSecurityActivityBox: JCheckBox? = null
    private var includeRealizedGainsBox: JCheckBox? = null
    private var includeCategoryReclassificationsBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    private var currencyChoice: JComboBox<CurrencySelection>? = null
    private var totalsCurrencyChoice: JComboBox<CurrencySelection>? = null
    /**
     * Created once with the report rather than on each rebuild; no text is set for it here.
     */
    private val perAcctTotalsCurrLabel: JLabel = JLabel()
    private var currencyRevaluationChoice: JComboBox<CurrencyRevaluationOption>? = null

    /**
     * Synchronized so concurrent callers cannot build the panel and its fields at the same time.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // Runs on every call, including calls that return the cached panel.
        CurrencyRevaluationOption.updateStrings(strings)
        if (reset || configPanel == null) {
            this.setupConfigPanel(reset, true)
            val mdgui = this.mdGUI as MDResourceProvider
            intervalChoice = IntervalChooser(
                mdgui, true,
                arrayOf<TimeInterval>(
                    TimeInterval.NONE,
                    TimeInterval.WEEK,
                    TimeInterval.MONTH,
                    TimeInterval.QUARTER,
                    TimeInterval.FISCAL_QUARTER,
                    TimeInterval.YEAR,
                    TimeInterval.FISCAL_YEAR
                ), 0
            )
            val clb = JCheckBox(strings.inc_liabilities)
            // Fires on both check and uncheck; both the category list and the source selector get
            // filters rebuilt from their current ones.
            clb.addItemListener(ItemListener { _: ItemEvent? ->
                var f = accountList!!.getAccountFilter()
                this@CashFlowReport.accountList!!.setAccountFilter(this@CashFlowReport.buildCategoryFilter(f))
                f = sourceAcctSelector!!.getAccountFilter()
                this@CashFlowReport.sourceAcctSelector!!.setAccountFilter(
                    this@CashFlowReport.buildSourceAccountFilter(
                        f
                    )
                )
            })
            includeLiabilitiesBox = clb
            val taxcb = JCheckBox(strings.use_tax_related)
            // When checked and liabilities was on, unchecking it fires the liabilities listener
            // above, which already rebuilds both filters, so the category filter is rebuilt here
            // only when that does not happen. The list is then forced into account mode and
            // locked.
            taxcb.addItemListener(ItemListener { e: ItemEvent? ->
                if (e!!.getStateChange() == ItemEvent.SELECTED) {
                    if (includeLiabilitiesBox!!.isSelected()) {
                        includeLiabilitiesBox!!.setSelected(false)
                    } else {
                        val f = accountList!!.getAccountFilter()
                        this@CashFlowReport.accountList!!.setAccountFilter(this@CashFlowReport.buildCategoryFilter(f))
                    }
                    includeLiabilitiesBox!!.setEnabled(false)
                    accountList!!.setMode(AccountSelectListMode.MODE_ACCOUNT)
                    accountList!!.getView().setEnabled(false)
                } else {
                    // Unchecking reverses the lock and rebuilds both filters directly.
                    includeLiabilitiesBox!!.setEnabled(true)
                    accountList!!.getView().setEnabled(true)
                    val f = accountList!!.getAccountFilter()
                    this@CashFlowReport.accountList!!.setAccountFilter(this@CashFlowReport.buildCategoryFilter(f))
                    val f2 = sourceAcctSelector!!.getAccountFilter()
                    this@CashFlowReport.sourceAcctSelector!!.setAccountFilter(this@CashFlowReport.buildSourceAccountFilter(f2))
                }
            })
            taxRelatedBox = taxcb
            filterTagsBox = JCheckBox(getLabelify(strings.filter_by_tag))
            // Its enabled state follows filterTagsBox only through the listener added at the end
            // of the build.
            tagsField = TxnTagsField(mdGUI, book)
            val includeNonSourceXfers = JCheckBox(strings.include_non_src_xfers)
            includeNonSourceXfers.addActionListener(ActionListener { _: ActionEvent? -> this@CashFlowReport.enforceGUIControls() })
            includeTransfersBox = includeNonSourceXfers
            val includeSecurityActivity = JCheckBox(strings.include_security_activity)
            includeSecurityActivity.setToolTipText(strings.include_security_activity_tip)
            includeSecurityActivity.addActionListener(ActionListener { _: ActionEvent? -> this@CashFlowReport.enforceGUIControls() })
            includeSecurityActivityBox = includeSecurityActivity
            val realizedGainsCheckbox = JCheckBox(strings.include_realized_gains)
            realizedGainsCheckbox.setToolTipText(strings.note_gains_filters_ignored)
            includeRealizedGainsBox = realizedGainsCheckbox
            val includeCategoryReclass = JCheckBox(strings.include_category_reclass)
            includeCategoryReclass.setToolTipText(strings.include_category_reclass_tip)
            includeCategoryReclassificationsBox = includeCategoryReclass
            showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)
            this.useTaxDateBox = JCheckBox(strings.srch_use_tax_date)
            // Keeps only entries of type CURRENCY, sorted by name ignoring case, each wrapped in a
            // labelled selection.
            val currAndPer = book.getCurrencies().getAllCurrencies()
                .filter { t: CurrencyType -> t.getCurrencyType() == CurrencyType.Type.CURRENCY }
                .sortedWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)
                .map { t: CurrencyType ->
                    CurrencySelection(
                        currVal = t
                    ).updateLabel(strings)
                }
            // Mutable copy so the per-account option can go at index 0 without changing
            // currAndPer, which the totals combo uses.
            val currenciesAndPerAcct = currAndPer.toMutableList()
            currenciesAndPerAcct.add(0, accountCurrencySelection.updateLabel(strings))
            val baseType = book.getCurrencies().getBaseType()
            // reuse the listed selection for the base currency so the combo boxes can select it
            val base = currAndPer.firstOrNull { it.currVal == baseType } ?: CurrencySelection(currVal = baseType)
            // If the base currency was not in the listed entries, base is a new object that this
            // non-editable combo will not select, and the first item stays selected.
            currencyChoice = JComboBox<CurrencySelection>(currenciesAndPerAcct.toTypedArray<CurrencySelection>())
            currencyChoice!!.setSelectedItem(base)
            currencyChoice!!.addActionListener(ActionListener { _: ActionEvent? -> enforceGUIControls() })
            totalsCurrencyChoice = JComboBox<CurrencySelection>(currAndPer.toTypedArray<CurrencySelection>())
            totalsCurrencyChoice!!.setSelectedItem(base)
            totalsCurrencyChoice!!.addActionListener(ActionListener { _: ActionEvent? -> enforceGUIControls() })
            currencyRevaluationChoice = JComboBox<CurrencyRevaluationOption>(
                arrayOf<CurrencyRevaluationOption>(
                    CurrencyRevaluationOption.revalue_fx_using_txn_date,
                    CurrencyRevaluationOption.revalue_fx_using_interval_date,
                    CurrencyRevaluationOption.revalue_fx_using_report_end,
                    CurrencyRevaluationOption.revalue_fx_using_today
                )
            )
            currencyRevaluationChoice!!.setToolTipText(strings.currency_conversion_date_tooltip)
            currencyRevaluationChoice!!.selectedOption = CurrencyRevaluationOption.DEFAULT_METHOD
            currencyRevaluationChoice!!.addActionListener(ActionListener { _: ActionEvent? -> enforceGUIControls() })

            // Runs after every control above has been assigned, so the setup calls and the initial
            // enforceGUIControls see them all.
            setupSourceAccountSelector()
            setupAccountSelector()
            enforceGUIControls() // initialize component states

            // Row counter: the label in column 1 and its control in column 2 share a row, and y++
            // on the control moves to the next row. For example, if dateRanger adds two rows
            // starting at 0, y becomes 2 and the tax-date box goes on row 2.
            var y = 0
            y += dateRanger.addToPanel(this.configPanel, 1, y, true)
            this.configPanel.add(useTaxDateBox!!, GridC.getc(2, y++).field())
            this.configPanel.add(JLabel(getLabelify(strings.graph_groupby)), GridC.getc(1, y).label())
            this.configPanel.add(intervalChoice!!, GridC.getc(2, y++).west())
            this.configPanel.add(JLabel(getLabelify(strings.source_accounts)), GridC.getc(1, y).label())
            this.configPanel.add(sourceAcctSelector!!.view, GridC.getc(2, y++).field())
            // Without multi-currency the currency combos are still built but not added, and no row
            // is used.
            if (this.mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
                this.configPanel.add(JLabel(getLabelify(strings.currency)), GridC.getc(1, y).label())
                val currPanel = JPanel(GridBagLayout())
                currPanel.add(currencyChoice!!, GridC.getc(0, 0).west())
                currPanel.add(
                    perAcctTotalsCurrLabel,
                    GridC.getc(1, 0).west().leftInset(12)
                ) // label to the left of totals currency choice
                // Totals combo sits to the right of the label, 4 pixels apart.
                currPanel.add(totalsCurrencyChoice!!, GridC.getc(2, 0).west().leftInset(4))
                this.configPanel.add(currPanel, GridC.getc(2, y++).west())
            }
            this.configPanel.add(JLabel(getLabelify(strings.currency_revaluation_option)), GridC.getc(1, y).label())
            this.configPanel.add(currencyRevaluationChoice!!, GridC.getc(2, y++).west())
            // Checkbox placed in the label column so it reads as the caption of the tags field.
            this.configPanel.add(filterTagsBox!!, GridC.getc(1, y).label())
            this.configPanel.add(tagsField!!, GridC.getc(2, y++).field())
            this.configPanel.add(includeCategoryReclassificationsBox!!, GridC.getc(2, y++).field())
            this.configPanel.add(taxRelatedBox!!, GridC.getc(2, y++).field())
            this.configPanel.add(includeLiabilitiesBox!!, GridC.getc(2, y++).field())
            this.configPanel.add(includeTransfersBox!!, GridC.getc(2, y++).field())
            // Indented 20 pixels under the transfers checkbox.
            this.configPanel.add(
                includeSecurityActivityBox!!,
                GridC.getc(2, y++).field().leftInset(20)
            )
            this.configPanel.add(includeRealizedGainsBox!!, GridC.getc(2, y++).field())
            // Laid out before its view is added to the panel.
            accountList!!.layoutComponentUI()
            // Only this row gets weight in both directions and fills both ways, so extra panel
            // space goes to the account list.
            this.configPanel.add(
                accountList!!.view,
                GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth()
            )
            // Last row, so y is not advanced.
            this.configPanel.add(showAllColumnsCheckBox!!, GridC.getc(2, y).field())
            // Each rebuild creates a new checkbox, so this listener is attached once per checkbox.
            filterTagsBox!!.addActionListener(ActionListener { _: ActionEvent? ->
                tagsField!!.isEnabled = filterTagsBox!!.isSelected
            })
        }

        // configPanel is set by setupConfigPanel on a rebuild; otherwise the cached panel is
        // returned.
        return configPanel!!
    }
}
