/*
 * Builds and caches the option panel for a detailed cash-flow report, and describes its export
 * record keys. getConfigPanel creates every control and wires listeners so that changing one box
 * changes others. The tax-related box turns off and locks the liabilities box and the account
 * list, and the liabilities box rebuilds the account filters. It then places the controls in two
 * grid columns, using a running row counter. The nullable GUI fields are filled only inside
 * getConfigPanel, and the listeners dereference them with !!, so they must not fire before the
 * panel is built.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import com.pelnovia.awt.GridC
import java.awt.event.ItemEvent
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.jvm.JvmField

/**
 * A ReportGenerator whose controls are all null until the first call to getConfigPanel.
 */
class DetailedCashFlowReport() : ReportGenerator() {

    /**
     * Read by the liabilities and tax-related listeners when they rebuild the source-account
     * filter, so it must be set before either box changes.
     */
    private var sourceAcctSelector: AccountSelectCombo? = null

    // GUI fields
    private var useTaxDateBox: JCheckBox? = null
    private var taxRelatedBox: JCheckBox? = null
    private var includeLiabilitiesBox: JCheckBox? = null
    private var accountList: AccountSelectList? = null
    private var tagsField: TxnTagsField? = null
    private var filterTagsBox: JCheckBox? = null
    private var includeTransfersBox: JCheckBox? = null
    private var showMemoBox: JCheckBox? = null
    private var sameLineDescMemoBox: JCheckBox? = null
    private var includeSecurityActivityBox: JCheckBox? = null
    private var includeRealizedGainsBox: JCheckBox? = null
    private var includeCategoryReclassificationsBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null

    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var currencyRevaluationChoice: JComboBox<CurrencyRevaluationOption>? = null

    private var FX_ADJUST_SHORT_STR: String? = null
    private var FX_ADJUST_SHORT_STR_EXPORT: String? = null
    private var FX_ADJUST_LONG_STR: String? = null
    private var FX_ADJUST_LONG_STR_EXPORT: String? = null

    private var today = -1

    companion object {
        /**
         * JvmField exposes this as a plain static field to Java callers; it is mutable and shared
         * by every instance.
         */
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    override fun getName(): String {
        return mdGUI.strings().report_detailed_income_expenses
    }

    // we can do a version of the data export
    override fun canGenerateExportData(): Boolean {
        return true
    }

    override fun getExportKeyDescriptions(): Map<String, String> {
        // Maps each CashFlowReport.RecordKey constant name to its description in the current
        // strings.
        return CashFlowReport.RecordKey.entries.associate { it.name to it.description(strings) }
    }

    /**
     * Synchronized so two callers cannot build the panel at once; unless reset is true, a panel
     * that already exists is returned unchanged.
     */
    @Synchronized override fun getConfigPanel(reset: Boolean): JPanel {
        // Runs even when the cached panel is returned, so the option labels follow the current
        // strings.
        CurrencyRevaluationOption.updateStrings(strings)
        if (!reset) {
            val p = configPanel
            if (p != null) return p
        }

        setupConfigPanel(reset, true)
        sameLineDescMemoBox = JCheckBox(strings.desc_memo_same_line)
        showMemoBox = JCheckBox(strings.show_memo).apply {
            // The same-line option only means something when memos are shown, so unticking the
            // memo box also disables and clears it.
            addItemListener {
                sameLineDescMemoBox!!.isEnabled = isSelected
                if (!isSelected) {
                    sameLineDescMemoBox!!.isSelected = false
                }
            }
        }
        includeLiabilitiesBox = JCheckBox(strings.inc_liabilities).apply {
            addItemListener {
                // Each rebuild passes in the current filter, so the new filter is built from the
                // old one rather than from scratch.
                accountList!!.accountFilter = buildCategoryFilter(accountList!!.accountFilter)
                sourceAcctSelector!!.accountFilter = buildSourceAccountFilter(sourceAcctSelector!!.accountFilter)
            }
        }
        taxRelatedBox = JCheckBox(strings.use_tax_related).apply {
            // On select, if liabilities was ticked, unticking it fires that box's listener, which
            // rebuilds both filters. Otherwise only the category filter is rebuilt here. The list
            // is then locked in MODE_ACCOUNT. On deselect both controls are re-enabled and both
            // filters are rebuilt.
            addItemListener { e ->
                if (e.stateChange == ItemEvent.SELECTED) {
                    if (includeLiabilitiesBox!!.isSelected)
                        includeLiabilitiesBox!!.isSelected = false
                    else
                        accountList!!.accountFilter = buildCategoryFilter(accountList!!.accountFilter)
                    includeLiabilitiesBox!!.isEnabled = false
                    accountList!!.mode = AccountSelectListMode.MODE_ACCOUNT
                    accountList!!.view.isEnabled = false
                } else {
                    includeLiabilitiesBox!!.isEnabled = true
                    accountList!!.view.isEnabled = true
                    accountList!!.accountFilter = buildCategoryFilter(accountList!!.accountFilter)
                    sourceAcctSelector!!.accountFilter = buildSourceAccountFilter(sourceAcctSelector!!.accountFilter)
                }
            }
        }
        filterTagsBox = JCheckBox(strings.filter_by_tag.labelify)
        tagsField = TxnTagsField(mdGUI, book)
        includeTransfersBox = JCheckBox(strings.include_non_src_xfers).apply {
            addActionListener {
                enforceGUIControls()
            }
        }
        includeSecurityActivityBox = JCheckBox(strings.include_security_activity).apply {
            toolTipText = strings.include_security_activity_tip
            addActionListener {
                enforceGUIControls()
            }
        }
        includeRealizedGainsBox = JCheckBox(strings.include_realized_gains).apply {
            toolTipText = strings.note_gains_filters_ignored
        }
        includeCategoryReclassificationsBox = JCheckBox(strings.include_category_reclass).apply {
            toolTipText = strings.include_category_reclass_tip
        }
        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)
        useTaxDateBox = JCheckBox(strings.srch_use_tax_date)
        // Only entries of type CURRENCY are offered, sorted by name without regard to case, and
        // the book's base currency is preselected.
        currencyChoice = JComboBox(book.currencies.allCurrencies
                .filter{ currencyType -> currencyType.currencyType == CurrencyType.Type.CURRENCY }
                .sortedWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR).toTypedArray()).apply {
                    selectedItem = book.currencies.baseType
                }
        // These two calls must come before enforceGUIControls and the layout below, which
        // dereference sourceAcctSelector and accountList with !!.
        setupSourceAccountSelector()
        setupAccountSelector()
        // Offers three revaluation dates with report end preselected; any change reruns
        // enforceGUIControls.
        currencyRevaluationChoice = JComboBox(arrayOf(CurrencyRevaluationOption.revalue_fx_using_txn_date,
                CurrencyRevaluationOption.revalue_fx_using_report_end, CurrencyRevaluationOption.revalue_fx_using_today))
                .apply {
                    toolTipText = strings.currency_conversion_date_tooltip
                    CashFlowReport.setSelectedOption(this, CurrencyRevaluationOption.revalue_fx_using_report_end);
                    addActionListener { enforceGUIControls() }
                }
        // Called once after every control exists, so the starting enabled states match the
        // defaults.
        enforceGUIControls()

        val firstCol = 1
        val secondCol = 2

        // cy is the grid row. A label and its field share a row, and only the field's cy++ moves
        // to the next row. For example, if dateRanger takes 2 rows, the tax-date box goes on row 2
        // and the next control on row 3.
        var cy = 0
        cy += dateRanger.addToPanel(configPanel!!, firstCol, cy, true)
        configPanel!!.add(useTaxDateBox!!, GridC.getc(secondCol, cy++).field())
        // The currency row is added only when multi-currency is enabled; without it, every later
        // row moves up by one.
        if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
            configPanel!!.add(JLabel(strings.currency.labelify), GridC.getc(firstCol, cy).label())
            configPanel!!.add(currencyChoice!!, GridC.getc(secondCol, cy++).field())
        }
        configPanel!!.add(JLabel(strings.currency_revaluation_option.labelify), GridC.getc(firstCol, cy).label())
        configPanel!!.add(currencyRevaluationChoice!!, GridC.getc(secondCol, cy++).field())

        configPanel!!.add(JLabel(strings.source_accounts.labelify), GridC.getc(firstCol, cy).label())
        configPanel!!.add(sourceAcctSelector!!.view, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(filterTagsBox!!, GridC.getc(firstCol, cy).label())
        configPanel!!.add(tagsField!!, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(includeCategoryReclassificationsBox!!, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(showMemoBox!!, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(sameLineDescMemoBox!!, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(taxRelatedBox!!, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(includeLiabilitiesBox!!, GridC.getc(secondCol, cy++).field())
        configPanel!!.add(includeTransfersBox!!, GridC.getc(secondCol, cy++).field())
        // The 20-pixel left inset places the security-activity box under the transfers box above
        // it.
        configPanel!!.add(includeSecurityActivityBox!!, GridC.getc(secondCol, cy++).field().leftInset(20))
        configPanel!!.add(includeRealizedGainsBox!!, GridC.getc(secondCol, cy++).field())
        accountList!!.layoutComponentUI()
        // Weights of 1 on both axes and fill in both directions give the account list all the
        // spare space in the panel.
        configPanel!!.add(accountList!!.view, GridC.getc(secondCol, cy++).field().wxy(1f, 1f).fillboth())
        // The last row, so cy is not advanced.
        configPanel!!.add(showAllColumnsCheckBox!!, GridC.getc(secondCol, cy).field())

        // when user picks tag checkbox, immediately enable/disable the tags field
        filterTagsBox!!.addActionListener {
            tagsField!!.isEnabled = filterTagsBox!!.isSelected
        }
        return configPanel!!
    }

}
