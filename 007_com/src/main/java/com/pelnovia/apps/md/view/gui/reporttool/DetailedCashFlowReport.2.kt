/*
 * Restores the detailed cash flow report's option controls from a saved settings record. The Swing
 * controls are nullable fields dereferenced with !! only after getConfigPanel(reset) has run, so
 * they must be non-null by then. setParameters reads each key into its control and derives some
 * defaults from which keys are present, so older saved settings keep their old behaviour. It ends
 * with enforceGUIControls.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption.Companion.fromMethodID
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption.revalue_fx_using_report_end
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.CurrencyRevaluationOption.revalue_fx_using_today
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport.Companion.setSelectedOption
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import javax.swing.JCheckBox
import javax.swing.JComboBox

class DetailedCashFlowReport : ReportGenerator() {
        private var sourceAcctSelector: AccountSelectCombo? = null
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

        /**
         * Always true, so this report defaults to landscape orientation.
         */
        override fun isDefaultLandscape(): Boolean {
            return true
        }

        override fun setParameters(settings: SyncRecord?) {
            // The reset flag is checked first because it is passed both to getConfigPanel and to
            // checkForDefaultSettings, and the map that call returns is the only source read
            // below.
            val reset = this.checkForResetSignal(settings)
            getConfigPanel(reset)
            val loadedSettings = this.checkForDefaultSettings(settings, reset)

            // Retain original (historical) default behavior for this report, which omitted reclassifications
            // whenever the LoadedSettings contained the "show_xfers" flag, but not the newer "show_cat_reclass".
            fun keysIndicateOldVersion(): Boolean {
                // For example, settings with show_xfers but no show_cat_reclass count as old,
                // while settings holding both keys, or neither, do not.
                return (loadedSettings.containsKey("show_xfers")
                    && !loadedSettings.containsKey("show_cat_reclass"))
            }

            if (loadedSettings.containsKey("to_curr_id")) {
                // The current selection, or the book's base currency if none is selected, supplies
                // the fallback id used when to_curr_id holds no string.
                val ct = this.currencyChoice!!.selectedItem as? CurrencyType ?: this.book.currencies.baseType
                val currIdString = loadedSettings.getStr("to_curr_id", ct.idString)

                val ctTo = this.ctable.getCurrencyByIDString(currIdString)
                // An id that matches no currency falls back to the table's base currency, so the
                // combo never ends up with a null selection from this path.
                this.currencyChoice!!.selectedItem = ctTo ?: this.ctable.baseType
            }

            // This default is used only when curr_revaluation_opt is absent: old-style settings
            // revalue at today's rates, all others at the report end date.
            val oldItemID = if (keysIndicateOldVersion()) revalue_fx_using_today.methodID else revalue_fx_using_report_end.methodID
            setSelectedOption(
                this.currencyRevaluationChoice!!,
                fromMethodID(loadedSettings.getString("curr_revaluation_opt") ?: oldItemID))
            this.dateRanger.loadFromParameters(loadedSettings)
            this.showMemoBox!!.isSelected = loadedSettings.getBoolean("show_memos", false)
            this.sameLineDescMemoBox!!.isSelected = loadedSettings.getBoolean("desc_memo_same_line", false)
            // Source accounts are selected from an index string, and setupSourceAccountSelector
            // runs afterwards when all_accounts is set.
            if (loadedSettings.containsKey("source_accts")) {
                GraphReportUtil.selectIndices(this.book, loadedSettings.getStr("source_accts", ""), sourceAcctSelector, true)
            }
            val allAccounts = loadedSettings.getBoolean("all_accounts", false)
            if (allAccounts) {
                setupSourceAccountSelector()
            }

            val includeTransfers = loadedSettings.getBoolean("show_xfers", false)
            this.includeTransfersBox!!.isSelected = includeTransfers
            // Example: all_accounts false, show_xfers true and no show_security_activity key gives
            // a checked box, while an explicit show_security_activity value always wins.
            val defaultSecurityActivity = !allAccounts && includeTransfers && !loadedSettings.containsKey("show_security_activity")
            this.includeSecurityActivityBox!!.isSelected = loadedSettings.getBoolean("show_security_activity", defaultSecurityActivity)
            this.includeRealizedGainsBox!!.isSelected = loadedSettings.getBoolean("show_realized_gains", false)
            this.showAllColumnsCheckBox!!.isSelected = loadedSettings.getBoolean("show_all_columns", false)
            // Example: old-style settings with all_accounts true give a checked box, and with
            // all_accounts false an unchecked one; newer settings default to checked.
            val defaultCatReclass = if (keysIndicateOldVersion()) allAccounts else true
            this.includeCategoryReclassificationsBox!!.isSelected = loadedSettings.getBoolean("show_cat_reclass", defaultCatReclass)

            // The legacy single-tag key takes precedence over tags2. When it is present, it checks
            // the filter box and is converted to tag strings.
            val oldTagFilter = loadedSettings.getString("tags", null)
            this.filterTagsBox!!.isSelected = (oldTagFilter != null)
            if (oldTagFilter != null) {
                // User options still have the older setting of a single tag, so translate the setting to its newer equivalent
                this.tagsField!!.setSelectedTags(LegacyTxnTags(this.book).getTagStringsForIDString(oldTagFilter))
            } else {
                // Set new style tag filter.
                val tagFilter = loadedSettings.getStringList("tags2")
                // With no legacy tag, filtering is on only when tags2 holds at least one tag, so
                // an empty list leaves it unchecked.
                this.filterTagsBox!!.isSelected = tagFilter.isNotEmpty()
                this.tagsField!!.setSelectedTags(tagFilter)
            }

            this.useTaxDateBox!!.isSelected = loadedSettings.getBoolean("use_tax_date", false)

            this.taxRelatedBox!!.isSelected = loadedSettings.getBoolean("tax_related", false)

            val includeLiabilities = loadedSettings.getBoolean("include_liabilities", false)
            this.includeLiabilitiesBox!!.isSelected = includeLiabilities

            // The accounts key wins over the legacy selected_accounts key, whose value is
            // converted to the newer format before the same index selection.
            if (loadedSettings.containsKey("accounts")) {
                GraphReportUtil.selectIndices(this.book, loadedSettings.getStr("accounts", ""), this.accountList)
            } else if (loadedSettings.containsKey("selected_accounts")) {
                val paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(this.book, loadedSettings.getStr("selected_accounts", ""))
                GraphReportUtil.selectIndices(this.book, paramAcctsStr, this.accountList)
            }

            // This runs last so that it sees every control in its final restored state.
            enforceGUIControls()
        }

}
