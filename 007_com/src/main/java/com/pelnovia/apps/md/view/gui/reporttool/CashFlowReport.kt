/*
 * Defines a report generator that holds Swing option controls for accounts, tags, interval,
 * currency and column choices, all of which start as null. Its display name comes from the income
 * and expenses report string of the GUI strings. It states that export data can be generated, and
 * it describes each export record key. A companion object holds a shared export-totals switch and
 * constant parameter strings.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel

class CashFlowReport : ReportGenerator {
    private var sourceAcctSelector: AccountSelectCombo? = null
    private var useTaxDateBox: JCheckBox? = null
    private var taxRelatedBox: JCheckBox? = null
    private var includeLiabilitiesBox: JCheckBox? = null
    private var accountList: AccountSelectList? = null

    /**
     * Tag filtering options.
     */
    private var tagsField: TxnTagsField? = null
    private var filterTagsBox: JCheckBox? = null
    private var includeTransfersBox: JCheckBox? = null
    private var intervalChoice: IntervalChooser? = null
    private var includeSecurityActivityBox: JCheckBox? = null
    private var includeRealizedGainsBox: JCheckBox? = null
    private var includeCategoryReclassificationsBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    private var gainsCountColumns = 0

    /**
     * Built once with the PER_ACCOUNT type and held as a val, so this one instance stays fixed for
     * the life of the report.
     */
    private val accountCurrencySelection = CurrencySelection(CurrencySelectionType.PER_ACCOUNT)
    private var currencyChoice: JComboBox<CurrencySelection?>? = null
    private var totalsCurrencyChoice: JComboBox<CurrencySelection?>? = null
    /**
     * Non-null, so the constructor must assign it before the object is used; it is built from the
     * totals string after labelify.
     */
    private val perAcctTotalsCurrLabel: JLabel
    private var currencyRevaluationChoice: JComboBox<CurrencyRevaluationOption?>? = null

    private var today: Int

    constructor() : super() {
        this.perAcctTotalsCurrLabel = JLabel(MDStrings.getSingleton().totals.labelify)
        this.today = -1
    }

    /**
     * PER_ACCOUNT is the type given to accountCurrencySelection above.
     */
    private enum class CurrencySelectionType {
        PER_ACCOUNT, SINGLE_CURRENCY
    }

    override fun getName(): String {
        return this.mdGUI.strings().report_income_expenses
    }

    override fun canGenerateExportData(): Boolean {
        return true
    }

    override fun getExportKeyDescriptions(): Map<String, String> {
        // Gives one entry per RecordKey constant, because enum constant names are unique and so
        // associate never overwrites a key.
        return RecordKey.entries.associate { it.name to it.description(strings) }
    }

    companion object {
        /*
			Write totals for data exports.
		*/
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true

        const val PARAM_PER_ACCT_TOTALS_CURR_OPT = "per_acct_totals_curr_opt"

        const val PARAM_SHOW_SECURITY_ACTIVITY = "show_security_activity"
        const val PARAM_SHOW_REALIZED_GAINS = "show_realized_gains"
        const val PARAM_SHOW_CAT_RECLASSIFICATIONS = "show_cat_reclass"
        const val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"

        const val COST_BASIS_ERROR_FLAG = "*"
    }
}
