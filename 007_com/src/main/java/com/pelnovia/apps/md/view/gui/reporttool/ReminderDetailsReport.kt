/*
 * Builds a reminder report from the book's reminders in one of two modes: a detail listing with
 * one row per reminder, plus optional split rows and account header rows, or a date-sorted list of
 * every occurrence up to a look-forward cutoff. setParameters first has getConfigPanel create the
 * Swing controls, then loads saved values into them. generate reads the controls back into a
 * SyncRecord, picks the mode, adds that mode's columns and then writes rows. Column keys are plain
 * strings shared between the column builders and the row writers, so both sides must agree on
 * them. Most output choices branch on isDataExportMode, which switches labels to raw values, drops
 * separators and reveals the uuid and record_key columns.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.DateReminderPair
import com.zaltaria.pelnovia.model.ParentTxn
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.awt.GridC

import java.awt.FlowLayout
import java.text.DateFormatSymbols
import java.text.ParseException

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The config controls are nullable fields that stay null until getConfigPanel builds them.
 * setParameters and generate assume that build has happened and unwrap them with !!.
 */
class ReminderDetailsReport : ReportGenerator() {
    // Report parameters
    private val PARAM_DAYS_LOOKFORWARD: String = "days_lookforward"
    private val PARAM_INCLUDE_NOTE_REMINDERS: String = "include_note_reminders"
    private val PARAM_INCLUDE_TXN_REMINDERS: String = "include_txn_reminders"
    private val PARAM_ONLY_SHOW_ACTIVE_REMINDERS: String = "only_show_active_reminders"
    private val PARAM_ONLY_SHOW_AUTO_COMMIT_REMINDERS: String = "only_show_auto_commit_reminders"
    private val PARAM_SHOW_SPLIT_DETAIL: String = "show_split_detail"
    private val PARAM_SORT_OPTION: String = "sort_option"
    private val PARAM_SHOW_ALL_COLUMNS: String = "show_all_columns"
    private val PARAM_MODE: String = "report_mode"

    // Assign a RecordKey to each place in the report where we output a row of data
    private enum class RecordKey {
        /**
         * The entry name itself is written to the record_key column and listed by
         * getExportKeyDescriptions, so renaming an entry changes exported data.
         */
        AH,             // Account header row
        RDR,            // Reminder row
        RSR,            // Reminder split row
        RFO;    // Future reminder occurrence row

        // Description of the key, used in the export key descriptions and tooltips
        fun description(strings: MDStrings): String = when (this) {
            AH -> strings.xprt_key_ah
            RDR -> strings.xprt_key_rdr
            RSR -> strings.xprt_key_rsr
            RFO -> strings.xprt_key_rfo
        }
    }

    // When false, account header rows are left out of data exports
    companion object {
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS: Boolean = true
    }

    // Filtering option for Split transactions. You can either show txns that match just the main split account, or
    //  scan through all the associated splits looking for a match
    private val matchSplitAccountsInFilter: Boolean = true

    // Default look-forward period in days
    private val DEFAULT_DAYS_LOOKFORWARD: Int = 30

    // Arbitrary large cutoff date (2099-12-31) in MD integer format
    private val FAR_FUTURE_DATE: Int = 20991231


    // UI Components
    private var accountList: AccountSelectList? = null
    /**
     * The spinner bounds 1..3650 are repeated in updateDaysLookForwardEndDateLabelFromText, so
     * both must change together.
     */
    private var daysLookForwardSpinner: JSpinner? = null
    /**
     * Shows the computed end date next to the spinner and is refreshed by both spinner listeners.
     */
    private var daysLookForwardEndDateLabel: JLabel? = null
    private var includeNoteRemindersCheckBox: JCheckBox? = null
    private var includeTxnRemindersCheckBox: JCheckBox? = null
    private var onlyShowActiveRemindersCheckBox: JCheckBox? = null
    private var onlyShowAutoCommitRemindersCheckBox: JCheckBox? = null
    private var showSplitDetailCheckBox: JCheckBox? = null
    /**
     * Items are enum constants: the combo box shows their toString text, while the settings store
     * their name.
     */
    private var sortOptionChoice: JComboBox<SortOption>? = null
    private var showAllColumnsCheckBox: JCheckBox? = null
    /**
     * Its state is copied into showFullAccountPaths only when generate runs.
     */
    private var fullPathBox: JCheckBox? = null
    /**
     * Changing the selection triggers updateControlsEnabledForMode through the listener added in
     * getConfigPanel.
     */
    private var modeChoice: JComboBox<ReportMode>? = null

    // Account-Display Preference (true/false flag)
    private var showFullAccountPaths: Boolean = true


    override fun getName() = strings.reminder_details

    // This report prefers landscape
    override fun isDefaultLandscape() = true

    // This report supports data export
    override fun canGenerateExportData() = true

    // Key/descriptions in XPRT mode
    override fun getExportKeyDescriptions(): Map<String, String> =
        RecordKey.entries.associate { it.name to it.description(strings) }

    /**
     * Calls getConfigPanel before touching any control, because the controls are created only
     * there and each !! below would otherwise throw. checkForDefaultSettings returns the record
     * that is actually read, and it shadows the parameter. Every missing key falls back to a
     * default, and a stored sort or mode name that matches no enum entry falls back to description
     * or REMINDER_DETAILS.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val settings = checkForDefaultSettings(settings, reset)
        val accountList = accountList!!
        val daysLookForwardSpinner = daysLookForwardSpinner!!
        val includeNoteRemindersCheckBox = includeNoteRemindersCheckBox!!
        val includeTxnRemindersCheckBox = includeTxnRemindersCheckBox!!
        val onlyShowActiveRemindersCheckBox = onlyShowActiveRemindersCheckBox!!
        val onlyShowAutoCommitRemindersCheckBox = onlyShowAutoCommitRemindersCheckBox!!
        val showSplitDetailCheckBox = showSplitDetailCheckBox!!
        val sortOptionChoice = sortOptionChoice!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!
        val fullPathBox = fullPathBox!!
        val modeChoice = modeChoice!!

        // The account selection is applied only when one was saved; otherwise the list keeps the
        // selection it already has.
        if (settings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(book,settings.getStr("accounts",""),accountList)
        }
        daysLookForwardSpinner.value = settings.getInt(PARAM_DAYS_LOOKFORWARD, DEFAULT_DAYS_LOOKFORWARD)
        includeNoteRemindersCheckBox.isSelected = settings.getBoolean(PARAM_INCLUDE_NOTE_REMINDERS, true)
        includeTxnRemindersCheckBox.isSelected = settings.getBoolean(PARAM_INCLUDE_TXN_REMINDERS, true)
        onlyShowActiveRemindersCheckBox.isSelected = settings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_REMINDERS, false)
        onlyShowAutoCommitRemindersCheckBox.isSelected = settings.getBoolean(PARAM_ONLY_SHOW_AUTO_COMMIT_REMINDERS, false)
        showSplitDetailCheckBox.isSelected = settings.getBoolean(PARAM_SHOW_SPLIT_DETAIL, false)
        val sortOption = settings.getString(PARAM_SORT_OPTION, SortOption.description.name)
        sortOptionChoice.selectedItem = SortOption.entries.firstOrNull { it.name == sortOption } ?: SortOption.description
        showAllColumnsCheckBox.isSelected = settings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)
        // The default comes from the global preference, so a saved "fullpath" value overrides that
        // preference for this report only.
        val showFullAccountPathsDefault = mdGUI.preferences.getBoolSetting("show_full_account_path", true)
        fullPathBox.isSelected = settings.getBoolean("fullpath", showFullAccountPathsDefault)
        val mode = settings.getString(PARAM_MODE, ReportMode.REMINDER_DETAILS.name)
        modeChoice.selectedItem = ReportMode.entries.firstOrNull { it.name == mode } ?: ReportMode.REMINDER_DETAILS

        // Some controls are disabled depending on the selected mode
        updateControlsEnabledForMode()
    }

    /**
     * Synchronized, so concurrent callers cannot build two sets of controls. Controls are rebuilt
     * only on reset or when no panel exists yet; otherwise the cached panel returns early and the
     * layout below is skipped, so components are added just once per build.
     */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (reset || this.configPanel == null) {
            setupConfigPanel(reset)

            var y = 0

            // Calculated controls
            modeChoice = JComboBox<ReportMode>(ReportMode.entries.toTypedArray()).apply {
                // This listener reacts only to item changes. setParameters and the end of this
                // method also call updateControlsEnabledForMode, so the enabled states are right
                // even when no item event fires.
                addItemListener { updateControlsEnabledForMode() }
            }

            // The model holds Int values from 1 to 3650 in steps of 1, which is why generate can
            // cast its value with as Int.
            daysLookForwardSpinner = JSpinner(SpinnerNumberModel(DEFAULT_DAYS_LOOKFORWARD, 1, 3650, 1)).apply {
                val editor = JSpinner.NumberEditor(this)
                setEditor(editor)
                editor.textField.columns = 4
                editor.textField.horizontalAlignment = JTextField.LEFT
                // The change listener fires on committed values. The document listener below fires
                // on every keystroke, so the end-date label follows the typed text before it is
                // committed.
                addChangeListener { updateDaysLookForwardEndDateLabel() }
                editor.textField.document.addDocumentListener(object : DocumentListener {
                    override fun insertUpdate(e: DocumentEvent) = updateDaysLookForwardEndDateLabelFromText()
                    override fun removeUpdate(e: DocumentEvent) = updateDaysLookForwardEndDateLabelFromText()
                    override fun changedUpdate(e: DocumentEvent) = updateDaysLookForwardEndDateLabelFromText()
                })
            }
            daysLookForwardEndDateLabel = JLabel()
            includeNoteRemindersCheckBox = JCheckBox(strings.include_note_reminders)
            includeTxnRemindersCheckBox = JCheckBox(strings.include_transaction_reminders)
            onlyShowActiveRemindersCheckBox = JCheckBox(strings.only_show_active_reminders)
            onlyShowAutoCommitRemindersCheckBox = JCheckBox(strings.only_show_auto_commit_reminders)
            showSplitDetailCheckBox = JCheckBox(strings.show_split_detail)
            sortOptionChoice = JComboBox<SortOption>(SortOption.entries.toTypedArray())
            showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)
            fullPathBox = JCheckBox(strings.show_full_account_path)
            // Creates a fresh AccountSelectList with its own filter each time the panel is
            // rebuilt, and assigns accountList, which the layout below unwraps.
            setupAccountSelector()
        } else {
            return configPanel
        }

        var y = 0

        // Assumes setupConfigPanel has left configPanel non-null; otherwise this !! throws.
        val panel = configPanel!!
        val accountList = accountList!!
        val daysLookForwardSpinner = daysLookForwardSpinner!!
        val includeNoteRemindersCheckBox = includeNoteRemindersCheckBox!!
        val includeTxnRemindersCheckBox = includeTxnRemindersCheckBox!!
        val onlyShowActiveRemindersCheckBox = onlyShowActiveRemindersCheckBox!!
        val onlyShowAutoCommitRemindersCheckBox = onlyShowAutoCommitRemindersCheckBox!!
        val showSplitDetailCheckBox = showSplitDetailCheckBox!!
        val sortOptionChoice = sortOptionChoice!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!
        val fullPathBox = fullPathBox!!
        val modeChoice = modeChoice!!

        // Layout controls in configuration panel
        panel.add(JLabel(getLabelify(strings.type)), GridC.getc(1, y).label())
        // y++ moves to the next grid row after each field. Label cells use the current y without
        // incrementing it, so a label and its field share one row.
        panel.add(modeChoice, GridC.getc(2, y++).smallField())
        panel.add(includeNoteRemindersCheckBox, GridC.getc(2, y++).smallField())
        panel.add(includeTxnRemindersCheckBox, GridC.getc(2, y++).smallField())
        panel.add(onlyShowActiveRemindersCheckBox, GridC.getc(2, y++).smallField())
        panel.add(onlyShowAutoCommitRemindersCheckBox, GridC.getc(2, y++).smallField())
        panel.add(showSplitDetailCheckBox, GridC.getc(2, y++).smallField())
        panel.add(JLabel(getLabelify(strings.sort_by)), GridC.getc(1, y).label())
        panel.add(sortOptionChoice, GridC.getc(2, y++).smallField())
        panel.add(JLabel(getLabelify(strings.days_to_look_forward)), GridC.getc(1, y).label())
        // Puts the spinner and its end-date label side by side in a single grid cell.
        val daysPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            add(daysLookForwardSpinner)
            add(daysLookForwardEndDateLabel)
        }
        panel.add(daysPanel, GridC.getc(2, y++).smallField())
        accountList.layoutComponentUI()
        // Only the account list gets weight and fill in both directions, so it takes up the extra
        // space when the panel grows.
        panel.add(accountList.view, GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
        panel.add(showAllColumnsCheckBox, GridC.getc(2, y++).smallField())
        panel.add(fullPathBox, GridC.getc(2, y++).smallField())

        // Applies the mode-dependent enabled states to the controls just built.
        updateControlsEnabledForMode()

        // Return the completed panel
        return panel
    }

    /**
     * Returns without changing anything when the spinner is not built yet or its value is not an
     * Int.
     */
    private fun updateDaysLookForwardEndDateLabel() {
        val spinner = daysLookForwardSpinner ?: return
        val days = spinner.value as? Int ?: return
        updateDaysLookForwardEndDateLabelForDays(days)
    }

    /**
     * Parses the raw editor text. Text that is not a number, or lies outside 1..3650, leaves the
     * label at its previous value, so the label never shows an end date the spinner would reject.
     */
    private fun updateDaysLookForwardEndDateLabelFromText() {
        val spinner = daysLookForwardSpinner ?: return
        val editor = spinner.editor as? JSpinner.DefaultEditor ?: return
        val text = editor.textField?.text ?: return
        val days = text.toIntOrNull() ?: return
        if (days !in 1..3650) return
        updateDaysLookForwardEndDateLabelForDays(days)
    }

    /**
     * For example, with 30 days the label shows today moved forward 30 days, formatted with
     * _dateFormat and wrapped in parentheses. generate computes its cutoff with the same two
     * DateUtil calls, so the label and the report agree when both run on the same day.
     */
    private fun updateDaysLookForwardEndDateLabelForDays(days: Int) {
        val startDate = DateUtil.getStrippedDateInt()
        val endDate = DateUtil.incrementDate(startDate, 0, 0, days)
        daysLookForwardEndDateLabel?.text = "(${_dateFormat.format(endDate)})"
    }

    /**
     * Future-occurrence output ignores the sort, split-detail and extra-column options, so those
     * controls are disabled in that mode, and the look-forward spinner is enabled only there. The
     * ?. calls let this run from the mode listener before the other controls exist.
     */
    private fun updateControlsEnabledForMode() {
        val isFutureMode = modeChoice?.selectedItem as? ReportMode == ReportMode.FUTURE_OCCURRENCES
        sortOptionChoice?.isEnabled = !isFutureMode
        showSplitDetailCheckBox?.isEnabled = !isFutureMode
        showAllColumnsCheckBox?.isEnabled = !isFutureMode
        daysLookForwardSpinner?.isEnabled = isFutureMode
        daysLookForwardEndDateLabel?.isEnabled = isFutureMode
    }


    /**
     * Reads each control, records its value in reportSettings, then builds a Report2 in the chosen
     * mode. Returns null when neither reminder type is included or when no rows were written, and
     * stores the settings with the report only when the report is returned.
     */
    @Throws(Exception::class)
    override fun generate(): Any? {
        // Update our own local settings from the latest values stored by the GUI dialog
        loadSettingsFromPreferences()

        // Store our report parameters
        val reportSettings = SyncRecord()
        val accountList = accountList!!
        val daysLookForwardSpinner = daysLookForwardSpinner!!
        val includeNoteRemindersCheckBox = includeNoteRemindersCheckBox!!
        val includeTxnRemindersCheckBox = includeTxnRemindersCheckBox!!
        val onlyShowActiveRemindersCheckBox = onlyShowActiveRemindersCheckBox!!
        val onlyShowAutoCommitRemindersCheckBox = onlyShowAutoCommitRemindersCheckBox!!
        val showSplitDetailCheckBox = showSplitDetailCheckBox!!
        val sortOptionChoice = sortOptionChoice!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!
        val fullPathBox = fullPathBox!!
        val modeChoice = modeChoice!!

        val accountFilter = accountList.accountFilter
        // Saves the selection in encoded form under "accounts", the key that setParameters reads
        // back.
        reportSettings["accounts"] = GraphReportUtil.encodeAcctList(accountList)

        try {
            // Pushes any typed but uncommitted spinner text into the model, so the value read
            // below matches what the user sees.
            daysLookForwardSpinner.commitEdit()
        } catch (e: ParseException) {
            // If editor text can't be committed, keep the current spinner value
        }
        // The number model holds only Int values, so this cast succeeds.
        val daysLookForward = daysLookForwardSpinner.value as Int
        reportSettings.put(PARAM_DAYS_LOOKFORWARD, daysLookForward)

        val includeNoteReminders = includeNoteRemindersCheckBox.isSelected
        reportSettings.put(PARAM_INCLUDE_NOTE_REMINDERS, includeNoteReminders)

        val includeTxnReminders = includeTxnRemindersCheckBox.isSelected
        reportSettings.put(PARAM_INCLUDE_TXN_REMINDERS, includeTxnReminders)

        val onlyShowActiveReminders = onlyShowActiveRemindersCheckBox.isSelected
        reportSettings.put(PARAM_ONLY_SHOW_ACTIVE_REMINDERS, onlyShowActiveReminders)

        val onlyShowAutoCommitReminders = onlyShowAutoCommitRemindersCheckBox.isSelected
        reportSettings.put(PARAM_ONLY_SHOW_AUTO_COMMIT_REMINDERS, onlyShowAutoCommitReminders)

        val showSplitDetail = showSplitDetailCheckBox.isSelected
        reportSettings.put(PARAM_SHOW_SPLIT_DETAIL, showSplitDetail)

        // A missing or unexpected selection falls back to description, the same default that
        // setParameters uses.
        val sortOption = sortOptionChoice.selectedItem as? SortOption ?: SortOption.description
        reportSettings.put(PARAM_SORT_OPTION, sortOption.name)

        val showAllColumns = showAllColumnsCheckBox.isSelected
        reportSettings.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)

        // Must be set before any rows are written, because accountDisplayName reads this field.
        showFullAccountPaths = fullPathBox.isSelected
        reportSettings.put("fullpath", showFullAccountPaths)

        val modeValue = modeChoice.selectedItem as? ReportMode ?: ReportMode.REMINDER_DETAILS
        reportSettings.put(PARAM_MODE, modeValue.name)

        // If both checkboxes are false, return with no report (null)
        if (!includeNoteReminders && !includeTxnReminders) {
            // Returns before any Report2 is created, so no settings are stored in this case.
            return null
        }

        // Create our Report2 object
        val report = Report2()

        // To allow export of the report criteria, store in the extended header info any parameters
        //  that influence the report content
        val startDate = DateUtil.getStrippedDateInt()
        // Computed in both modes but used only in future-occurrence mode. For example,
        // daysLookForward 30 gives today plus 30 days.
        val lookForwardCutoff = DateUtil.incrementDate(startDate, 0, 0, daysLookForward)
        if (modeValue == ReportMode.FUTURE_OCCURRENCES) {
            // The exported criteria include the cutoff only in future mode, because detail mode
            // ignores it.
            report.exportInfo["LOOK_FORWARD_TO"] = _dateFormat.format(lookForwardCutoff)
        }

        // Set the report titles
        report.title(name)
        // For 30 days the subtitle reads future_reminder_occurrences, date_to, the formatted
        // cutoff, then "(30 " + r_e_2 + ")".
        if (modeValue == ReportMode.FUTURE_OCCURRENCES) {
            report.subTitle(
                strings.future_reminder_occurrences + " "
                        + strings.date_to + " "
                        + _dateFormat.format(lookForwardCutoff)
                        + " (" + daysLookForward + " " + strings.r_e_2 + ")"
            )
        }

        // Hide blank columns, except in data-export mode
        report.setHideBlankColumns(!isDataExportMode)

        var hasRows = false

        // When in future-occurrence mode, we produce a more simplified output than in the regular reminder-report mode
        if (modeValue == ReportMode.FUTURE_OCCURRENCES) {
            // Columns must be added before rows, because the row writers fetch cells by column key
            // and skip any column that is missing.
            buildFutureOccurrencesColumns(report)
            hasRows = generateFutureOccurrencesReport(
                report,
                accountFilter,
                lookForwardCutoff,
                includeNoteReminders,
                includeTxnReminders,
                onlyShowActiveReminders,
                onlyShowAutoCommitReminders
            )
        } else {
            buildReminderDetailsColumns(
                report,
                showAllColumns,
                showSplitDetail,
                sortOption,
                includeTxnReminders
            )
            hasRows = generateReminderDetailsReport(
                report,
                accountFilter,
                includeNoteReminders,
                includeTxnReminders,
                onlyShowActiveReminders,
                onlyShowAutoCommitReminders,
                showSplitDetail,
                sortOption
            )
        }

        // Return the report, or null if it has no rows
        return if (hasRows && report.rowCount > 0) {
            // The parameters are attached only to a report that is actually returned.
            storeReportSettings(reportSettings,report)
            report
        } else {
            null
        }
    }

    /**
     * Adds the short column set that writeFutureOccurrenceRow fills. The keys match those of the
     * detail layout, so shared helpers such as addRecordKey address the same cells. No column here
     * hides when blank, so the layout stays fixed.
     */
    private fun buildFutureOccurrencesColumns(report: Report2) {
        report.addColumn("next_due").title(strings.next_due).hideIfBlank(false)
        report.addColumn("account").title(strings.account).hideIfBlank(false)
        report.addColumn("description").title(strings.table_column_description).hideIfBlank(false)
        report.addColumn("net_amount").title(strings.net_amount).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)

        // Unhide the UUID and record key columns when in data-export mode
        report.addColumn("uuid").title("uuid").hidden(!isDataExportMode).hideIfBlank(false)
        report.addColumn("record_key").title(strings.export_record_key).hidden(!isDataExportMode).hideIfBlank(false).description(strings.xprt_key)
    }

    /**
     * Declaration order is the default column order, and each name doubles as the column key
     * passed to getCell. A new entry also needs a branch in buildReminderDetailsColumns, whose
     * when covers every entry.
     */
    private enum class ColumnID { description, txn_description, reminder_type, next_due, one_off_instances, expired, frequency, auto_commit_days, last_acknowledged, first_date, end_date, account, transfer_type, memo, tags, split_description, category, split_currency, split_amount, acct_currency, net_amount, uuid, base_account, account_type, record_key }

    /**
     * Columns marked hidden appear only when the matching option is on. Columns with
     * hideIfBlank(true) drop out when no row fills them, but generate turns that behaviour off in
     * data-export mode.
     */
    private fun buildReminderDetailsColumns(
        report: Report2,
        showAllColumns: Boolean,
        showSplitDetail: Boolean,
        sortOption: SortOption,
        includeTxnReminders: Boolean
    ) {
        val baseOrder = ColumnID.entries.toList()
        // Sorting by next due moves that column to the front, giving next_due, description,
        // txn_description and so on; data exports always keep the declared order.
        val columnOrder = if (!isDataExportMode && sortOption == SortOption.next_due) {
            listOf(ColumnID.next_due) + baseOrder.filterNot { it == ColumnID.next_due }
        } else {
            baseOrder
        }

        columnOrder.forEach {
            when (it) {
                ColumnID.description -> report.addColumn(it.name).title(strings.table_column_description).hideIfBlank(false)
                ColumnID.txn_description -> report.addColumn(it.name).title(strings.txn_description).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.reminder_type -> report.addColumn(it.name).title(strings.type).hidden(!showAllColumns).hideIfBlank(false)
                ColumnID.next_due -> report.addColumn(it.name).title(strings.next_due).hideIfBlank(false)
                ColumnID.one_off_instances -> report.addColumn(it.name).title(strings.saved_one_off_instances).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.expired -> report.addColumn(it.name).title(strings.expired).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.frequency -> report.addColumn(it.name).title(strings.frequency).hideIfBlank(false)
                ColumnID.auto_commit_days -> report.addColumn(it.name).title(strings.auto_commit_days).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(true)
                ColumnID.last_acknowledged -> report.addColumn(it.name).title(strings.last_acknowledged).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.first_date -> report.addColumn(it.name).title(strings.first_date).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.end_date -> report.addColumn(it.name).title(strings.end_date).hidden(!showAllColumns).hideIfBlank(true)
                // When rows are grouped by account, the header rows already name the account, so
                // this column is hidden outside export.
                ColumnID.account -> report.addColumn(it.name).title(strings.account).hidden((!isDataExportMode && sortOption == SortOption.account)).hideIfBlank(true)
                ColumnID.acct_currency -> report.addColumn(it.name).title(strings.account_currency).hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.net_amount -> report.addColumn(it.name).title(strings.net_amount).defaultAlignment(CellStyle.Alignment.RIGHT).hideIfBlank(false)
                ColumnID.transfer_type -> report.addColumn(it.name).title(strings.transfer_type).hidden(!showAllColumns).hideIfBlank(true)
                ColumnID.memo -> report.addColumn(it.name).title(strings.memo).hideIfBlank(true)
                ColumnID.tags -> report.addColumn(it.name).title(strings.table_column_tags).hideIfBlank(true)
                // The split columns hide when blank only if transaction reminders are excluded,
                // because only transaction reminders have splits.
                ColumnID.split_currency -> report.addColumn(it.name).title(strings.split_currency).hidden(!isDataExportMode || !showSplitDetail).hideIfBlank(!includeTxnReminders)
                ColumnID.split_amount -> report.addColumn(it.name).title(strings.split_amount).defaultAlignment(CellStyle.Alignment.RIGHT).hidden(!showSplitDetail).hideIfBlank(!includeTxnReminders)
                ColumnID.split_description -> report.addColumn(it.name).title(strings.split_description).hidden(!showSplitDetail).hideIfBlank(!includeTxnReminders)
                ColumnID.category -> report.addColumn(it.name).title(strings.category).hideIfBlank(true)
                ColumnID.uuid -> report.addColumn(it.name).title("uuid").hidden(!isDataExportMode).hideIfBlank(false)
                ColumnID.base_account -> report.addColumn(it.name).title(strings.acct_type0).hidden(!isDataExportMode || !includeTxnReminders).hideIfBlank(false)
                ColumnID.account_type -> report.addColumn(it.name).title(strings.account_type).hidden(!isDataExportMode || !includeTxnReminders).hideIfBlank(false)
                ColumnID.record_key -> report.addColumn(it.name).title(strings.export_record_key).hidden(!isDataExportMode).hideIfBlank(false).description(strings.xprt_key)
            }
        }

        // Titles listed here get a line break at their first space outside export, which gives
        // two-line headers.
        splitColumnTitles(
            report,
            ColumnID.next_due,
            ColumnID.net_amount,
            ColumnID.auto_commit_days,
            ColumnID.last_acknowledged,
            ColumnID.first_date,
            ColumnID.end_date,
            ColumnID.split_description,
            ColumnID.txn_description,
            ColumnID.transfer_type
        )
    }

    /**
     * For example, a title "Next Due" becomes "Next" over "Due", and a title without a space is
     * left unchanged. Columns that are absent are skipped by the ?.let.
     */
    private fun splitColumnTitles(report: Report2, vararg columnIDs: ColumnID) {
        if (isDataExportMode) return
        columnIDs.forEach {
            report.getColumn(it.name)?.let { column ->
                column.title(column.title.replaceFirst(" ", "\n"))
            }
        }
    }

    /**
     * Filters the reminders by type and account, optionally drops inactive ones and ones without
     * auto-commit, sorts them, then writes rows in that order. When sorting by account it inserts
     * an account header row before each group. Note reminders bypass the account filter entirely.
     */
    private fun generateReminderDetailsReport(
        report: Report2,
        accountFilter: AccountFilter,
        includeNoteReminders: Boolean,
        includeTxnReminders: Boolean,
        onlyShowActiveReminders: Boolean,
        onlyShowAutoCommitReminders: Boolean,
        showSplitDetail: Boolean,
        sortOption: SortOption
    ): Boolean {
        // Get filtered list of reminders
        var reminders = book.reminders.allReminders.filter {
            when (it.reminderType) {
                Reminder.Type.NOTE -> includeNoteReminders
                Reminder.Type.TRANSACTION -> includeTxnReminders && matchesAccountFilter(it, accountFilter)
            }
        }

        if (onlyShowActiveReminders) {
            reminders = reminders.filterNot { isInactiveOrExpired(it) }
        }
        if (onlyShowAutoCommitReminders) {
            // An autoCommitDays value below zero counts as no auto-commit, matching the blank
            // auto_commit_days cell.
            reminders = reminders.filter { it.autoCommitDays >= 0 }
        }

        reminders = when (sortOption) {
            // A next due date of 0 means no upcoming occurrence, so it is mapped to Int.MAX_VALUE
            // to put such reminders last. sortedWith is stable, so ties keep the book's order.
            SortOption.next_due -> reminders.sortedWith(compareBy { nextDueDate(it).takeIf { date -> date != 0 } ?: Int.MAX_VALUE })
            SortOption.description -> reminders.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.description })
            // Note reminders have no account and sort under the empty name, ahead of every named
            // account. Ties within one account fall back to the description.
            SortOption.account -> reminders.sortedWith(compareBy<Reminder, String>(String.CASE_INSENSITIVE_ORDER) { reminderAccount(it)?.let { acct -> accountDisplayName(acct) } ?: "" }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.description })
        }

        // Output the sorted list of reminders
        var lastHeaderAccount: Account? = null
        var firstRow = true
        for (reminder in reminders) {
            // Add a header when in account sort mode once the account changes
            if (sortOption == SortOption.account) {
                val acct = reminderAccount(reminder)
                // The firstRow check is needed because lastHeaderAccount starts as null, which
                // equals the null account of note reminders. Without it, a leading group of notes
                // would get no header.
                if (firstRow || acct != lastHeaderAccount) {
                    if (!firstRow) {
                        addSepRow(report)    // Avoid a separator row at the very top of the page
                    }
                    writeAccountHeaderRow(report, acct)
                    lastHeaderAccount = acct
                }
            }
            firstRow = false
            writeReminderRows(report, reminder, showSplitDetail)
        }

        // Did creating the report produce any output rows?
        return report.rowCount > 0
    }

    // Add a separator row to the report unless data-export mode is active (in which case, we don't want extra rows cluttering up our data)
    private fun addSepRow(report: Report2): ReportRow? = if (!isDataExportMode) report.addSeparatorRow() else null

    /**
     * Only transaction reminders have an account; note reminders give null, which the header logic
     * groups under the notes label.
     */
    internal fun reminderAccount(reminder: Reminder): Account? {
        return if (reminder.reminderType == Reminder.Type.TRANSACTION) {
            reminder.transaction.account
        } else {
            null
        }
    }

    // Write an account header row in Account-Sort mode
    private fun writeAccountHeaderRow(report: Report2, acct: Account?) {
        // If we're in data export mode but the 'write totals' option is disabled, don't append these 'total' lines to the data export
        if (shouldSkipTotalsWhenDataExport()) { return }

        // A null account, as for note reminders, is labelled with the notes text.
        val acctName = if (acct != null) accountDisplayName(acct) ?: strings.notes else strings.notes

        val row = report.addRow()
        // Exports put the name in the account column so it lines up with the data rows; on screen
        // it goes in the description column.
        if (isDataExportMode) {
            row.getCell("account")?.text(acctName)?.reference(acct)
        } else {
            row.getCell("description")?.text(acctName)?.reference(acct)
        }
        addRecordKey(row, RecordKey.AH)
        row.setDefaultReference(acct)

        // Outside data-export mode, style the header row as a bold subtotal
        if (!isDataExportMode) {
            row.setDefaultStyle(CellStyle.Style.BOLD)
            row.setDefaultTotal(CellStyle.Total.SUBTOTAL)
        }
    }

    // Transaction: check main account first, then splits (when switch is enabled)
    private fun matchesAccountFilter(reminder: Reminder, accountFilter: AccountFilter): Boolean {
        // Accepts the reminder when the parent transaction's account passes the filter. Because
        // matchSplitAccountsInFilter is true, it also accepts the reminder when any split's
        // account passes, and null splits are skipped. For example, a transaction from an
        // unselected bank account with one split to a selected expense category still matches.
        val txn = reminder.transaction
        if (accountFilter.filter(txn.account)) {
            return true
        }
        if (!matchSplitAccountsInFilter) {
            return false
        }
        for (i in 0 until txn.splitCount) {
            val split = txn.getSplit(i) ?: continue
            if (accountFilter.filter(split.account)) {
                return true
            }
        }

        return false
    }

    /**
     * Writes one RDR row for the reminder, then one RSR row per split when split detail is on. The
     * parent row's category depends on the split count. Exactly one split with detail off shows
     * that split's account. More than one split shows a count label, so three splits give
     * split_label1 + 3 + split_label2. One split with detail on leaves the category to the split
     * row.
     */
    private fun writeReminderRows(report: Report2, reminder: Reminder, showSplitDetail: Boolean) {
        val isTxnReminder = reminder.reminderType == Reminder.Type.TRANSACTION
        val txn = if (isTxnReminder) reminder.transaction else null
        val txnAccount = txn?.account
        val isExpired = isInactiveOrExpired(reminder)

        // Build our split list
        val allSplits = if (txn != null) (0 until txn.splitCount).mapNotNull { txn.getSplit(it) } else emptyList()
        val splitsToDisplay = if (showSplitDetail) allSplits else emptyList()
        val rdrCategoryAccount = if (allSplits.size == 1 && !showSplitDetail) allSplits.singleOrNull()?.account else null
        val rdrCategoryTextOverride = if (allSplits.size > 1) { strings.split_label1 + allSplits.size + strings.split_label2} else null
        val hasSplitRows = splitsToDisplay.isNotEmpty()

        // Parent row: the net amount is the transaction value (null for notes), and all
        // split-specific arguments are null.
        writeReminderCells(report, reminder, null, txnAccount, txn, txn?.value, rdrCategoryAccount, rdrCategoryTextOverride, null, null, null, allSplits, null, hasSplitRows, isExpired, RecordKey.RDR, true)

        // When split detail is shown, add a separate row for each split
        splitsToDisplay.forEachIndexed { index, split ->
            writeReminderCells(report, reminder, index + 1, txnAccount, txn, null, split.account, null, split.account.currencyType, split.value, split.description, allSplits, split, hasSplitRows, isExpired, RecordKey.RSR, false)
        }
    }

    /**
     * Fills one row from its arguments. Parent-level cells are written for parent rows, and in
     * data export for split rows too, so each exported line stands on its own. Amount, category
     * and split cells are written whenever their arguments are non-null, and any getCell that
     * finds no column yields null, so that write is skipped.
     */
    private fun writeReminderCells(
        report: Report2,
        reminder: Reminder,
        splitIndex: Int?,
        txnAccount: Account?,
        txn: ParentTxn?,
        netAmount: Long?,
        categoryAccount: Account?,
        categoryOverrideText: String?,
        splitCurrency: CurrencyType?,
        splitAmount: Long?,
        splitDescription: String?,
        allSplits: List<AbstractTxn>,
        singleSplit: AbstractTxn?,
        hasSplitRows: Boolean,
        isExpired: Boolean,
        recordKey: RecordKey,
        writeParentCells: Boolean
    ) {
        val isSplitRow = splitIndex != null
        val writeParentRowCells = writeParentCells || isDataExportMode
        // Inactive means the account or one of its parents is inactive; note reminders have no
        // account and count as active here.
        val isInactive = txnAccount?.accountOrParentIsInactive ?: false
        // For example, a reminder uuid R with a split uuid S gives R.S on the split row and R on
        // the parent row.
        val row = report.addRow()

        // UUID
        // In data-export mode every row gets a UUID (ReminderUUID.SplitUUID for split rows, ReminderUUID for parent rows).
        // Otherwise the UUID is only set when there are split rows, using the same scheme.
        row.getCell("uuid")?.text(
            if (isDataExportMode) ( if (isSplitRow) { reminder.uuid + "." + singleSplit?.uuid } else { reminder.uuid } )
            else if (!hasSplitRows) { null }
            else if (isSplitRow) { reminder.uuid + "." + singleSplit?.uuid } else { reminder.uuid }
        )

        if (writeParentRowCells) {
            // The description cell is kept so that status colouring and a tooltip can be applied
            // to it further down.
            val descCell = row.getCell("description")?.text(reminder.description)

            // Add Txn Description column if different from Reminder description
            val txnDescription = txn?.description
            if ( (txnDescription != null) && (txnDescription != reminder.description) ) { row.getCell("txn_description")?.text(txnDescription) }

            // Exports write the raw type name. On screen only note reminders are labelled, and
            // transaction reminders stay blank.
            row.getCell("reminder_type")?.text(if (isDataExportMode) reminder.reminderType.toString() else if (reminder.reminderType == Reminder.Type.NOTE) strings.notes else null)

            // Looks up the next occurrence up to the far-future date. An occurrence that is a
            // one-off instance gets an asterisk and a tooltip with its original date and amount.
            val nextOccurrence = DateReminderPair(reminder.getNextOccurance(FAR_FUTURE_DATE),reminder)
            row.getCell("next_due")?.let {
                // With no upcoming date, the cell shows the expired text for expired reminders and
                // stays empty otherwise.
                it.text(formatOptionalDate(nextOccurrence.occurrenceDate)?.let { it + oneOffMark(nextOccurrence) } ?: if (isExpired) { strings.expired } else { null })?.description(originalText(nextOccurrence))
            }

            row.getCell("one_off_instances")?.text(oneOffInstancesText(reminder))
            // Exports always say yes or no; on screen only expired reminders show yes.
            row.getCell("expired")?.text(if (isDataExportMode) { if (isExpired) { strings.yes } else { strings.no } } else { if (isExpired) { strings.yes } else { null } })
            row.getCell("frequency")?.text(buildFrequencyText(reminder))
            // A negative value leaves the cell blank: 0 shows "0", while -1 shows nothing.
            row.getCell("auto_commit_days")?.text(if (reminder.autoCommitDays >= 0) { reminder.autoCommitDays.toString() } else { null })
            row.getCell("last_acknowledged")?.text(formatOptionalDate(reminder.dateAcknowledgedInt))
            row.getCell("first_date")?.text(formatOptionalDate(reminder.initialDateInt))
            row.getCell("end_date")?.text(formatOptionalDate(reminder.lastDateInt))
            row.getCell("account")?.let { it.text(txnAccount?.let { acct -> accountDisplayName(acct) })?.reference(txnAccount) }
            row.getCell("acct_currency")?.let { it.text(txnAccount?.currencyType?.idString)?.reference(txnAccount?.currencyType) }
            row.getCell("transfer_type")?.text(txn?.transferType)

            val baseAcct: Account? = txnAccount?.getParentAtDepth(1)
            row.getCell("base_account")?.let { it.text(baseAcct?.accountName)?.reference(baseAcct) }
            row.getCell("account_type")?.text(txnAccount?.accountType?.toString())
            // Transaction reminders take the memo from their transaction and notes take it from
            // the reminder. Line breaks become a symbol so the cell stays on one line.
            row.getCell("memo")?.text(stripLineFeeds(if (reminder.reminderType == Reminder.Type.TRANSACTION) { txn?.memo } else { reminder.memo }))
            // singleSplit is passed only for split rows, so a parent row shows the tags gathered
            // from the transaction and all of its splits.
            row.getCell("tags")?.text(buildTagsText(reminder, allSplits, singleSplit.takeIf { isSplitRow }))

            // Add description info. Parent-row only.
            if (!isDataExportMode) {
                addStatusColorAndDescriptionToCells(false, isInactive, false, descCell, null, null)
            }
        } else {
            // Among the parent-level cells, on-screen split rows get only their tags.
            if (isSplitRow) { row.getCell("tags")?.text(buildTagsText(reminder, allSplits, singleSplit)) }   // Don't need descriptions or colors for split row
        }

        // Net amount
        if (netAmount != null) {
            // Formatted in the transaction account's currency; if there is no currency, the cell
            // is left blank.
            row.getCell("net_amount")?.let { it.text(txnAccount?.currencyType?.let { ct -> formatValue(ct, netAmount, true, isDataExportMode) }) }
        }

        // Category: the given category account if there is one, otherwise the override text (e.g. the number of splits)
        categoryAccount?.let {
            row.getCell("category")?.let { cell ->
                cell.text(categoryDisplayText(it, txnAccount?.currencyType))?.reference(it)
            }
        } ?: run {
            categoryOverrideText?.let { row.getCell("category")?.text(it) }
        }

        // Split Currency
        splitCurrency?.let {
            row.getCell("split_currency")?.text(it.idString)?.reference(it)
        }

        // Split Amount. Just left blank for parent rows, or formatted with category's currency for split-rows.
        splitAmount?.let {
            // Uses the split account's currency, so a split in another currency is shown in its
            // own units.
            row.getCell("split_amount")?.text(splitCurrency?.let { ct -> formatValue(ct, it, true, isDataExportMode) })
        }

        splitDescription?.let {
            row.getCell("split_description")?.text(it)
        }

        // Add a Record Key for this row (will be hidden unless we're in data-export mode)
        addRecordKey(row, recordKey)

        // Add a hidden reference to the Reminder
        row.setDefaultReference(reminder)

        // Set the color of inactive accounts
        if (!isDataExportMode && isInactive) {
            // Greys out every visible cell, not just the description, for reminders on inactive
            // accounts.
            row.visibleCells.forEach {
                it.colorInactive(true)
            }
        }
    }

    /**
     * Applies the same filters as generateReminderDetailsReport, so any filter change must be made
     * in both. Each reminder contributes its scheduled dates up to the cutoff plus its deferred
     * one-off dates, with duplicates removed per reminder. Dates outside 1..cutoff are then
     * dropped, and all pairs are sorted by occurrence date across every reminder.
     */
    private fun generateFutureOccurrencesReport(
        report: Report2,
        accountFilter: AccountFilter,
        lookForwardCutoff: Int,
        includeNoteReminders: Boolean,
        includeTxnReminders: Boolean,
        onlyShowActiveReminders: Boolean,
        onlyShowAutoCommitReminders: Boolean
    ): Boolean {
        var reminders = book.reminders.allReminders.filter {
            when (it.reminderType) {
                Reminder.Type.NOTE -> includeNoteReminders
                Reminder.Type.TRANSACTION -> includeTxnReminders && matchesAccountFilter(it, accountFilter)
            }
        }
        if (onlyShowActiveReminders) {
            reminders = reminders.filterNot { isInactiveOrExpired(it) }
        }
        if (onlyShowAutoCommitReminders) {
            reminders = reminders.filter { it.autoCommitDays >= 0 }
        }

        // Deferred dates can lie beyond the cutoff, which is why the range filter runs after the
        // merge; its lower bound also removes any date of 0.
        val occurrences: List<DateReminderPair> = reminders
            .flatMap { reminder ->
                (reminder.getNextOccurrences(lookForwardCutoff) + reminder.deferredDates)
                    .distinct().map { DateReminderPair(it,reminder) }
            }
            .filter { it.occurrenceDate in 1..lookForwardCutoff }
            .sortedBy { it.occurrenceDate }

        // Add rows for each of the reminders
        for (occ in occurrences) {
            writeFutureOccurrenceRow(report, occ)
        }

        // Did creating the report produce any output rows?
        return report.rowCount > 0
    }

    // Write a row for a 'future reminder' occurrence
    private fun writeFutureOccurrenceRow(report: Report2, occ: DateReminderPair) {
        val reminder = occ.reminder
        val isTxnReminder = reminder.reminderType == Reminder.Type.TRANSACTION
        // Uses the occurrence's own transaction, so a one-off instance shows its own amount rather
        // than the base transaction's.
        val txn: ParentTxn? = if (isTxnReminder) occ.occurrenceTxn else null
        val txnAccount = txn?.account

        val row = report.addRow()

        row.getCell("next_due")?.let {
            // The displayed date is occurrenceDate, while the originalText tooltip quotes the
            // pair's date, so one-off rows show both.
            it.text(_dateFormat.format(occ.occurrenceDate) + oneOffMark(occ))?.description(originalText(occ))
        }
        row.getCell("account")?.let { it.text(txnAccount?.let { acct -> accountDisplayName(acct) })?.reference(txnAccount) }
        row.getCell("description")?.text(reminder.description)
        txn?.let { t -> row.getCell("net_amount")?.let { it.text(txnAccount?.currencyType?.let { ct -> formatValue(ct, t.value, true, isDataExportMode) }) } }

        // Combines the reminder uuid with the pair's date, giving each occurrence its own id, for
        // example R.d for date d.
        row.getCell("uuid")?.text(reminder.uuid + "." + occ.date)
        addRecordKey(row, RecordKey.RFO)
        row.setDefaultReference(reminder)
    }

    // Find the next due date, using the deferred (one-off) date if the next occurrence has one
    private fun nextDueDate(reminder: Reminder): Int {
        // Searches up to the far-future date. A result of 0, meaning nothing was found, is
        // returned as is unless deferred info exists for it.
        val nextDate = reminder.getNextOccurance(FAR_FUTURE_DATE)
        val deferred = reminder.getDeferredTxnInfo(nextDate)
        return deferred?.dateInt ?: nextDate
    }

    // Marks one-off occurrences with an asterisk (not in data-export mode)
    private fun oneOffMark(occurrence: DateReminderPair): String {
        return if (occurrence.isOneOff && !isDataExportMode) "*" else ""
    }

    // For one-off occurrences, describe the original date and amount
    private fun originalText(occurrence: DateReminderPair): String? {
        // Only one-off pairs get this text. It fills {x} with the pair's date and the base
        // transaction's absolute amount, formatted in that transaction's account currency.
        if (!occurrence.isOneOff) return null
        val baseTxn = occurrence.reminder.transaction
        val baseAmount = formatValue(baseTxn.account.currencyType, Math.abs(baseTxn.value), true, false)
        return strings.r_t_original_x.replace("{x}", _dateFormat.format(occurrence.date) + " " + baseAmount)
    }

    // List the saved one-off instances as date and amount pairs
    private fun oneOffInstancesText(reminder: Reminder): String? {
        // Looks up the transaction for each deferred date and skips dates that have none. Exports
        // write dateInt|value pairs joined by "|", so two instances give d1|v1|d2|v2. On screen
        // each instance is a date plus an absolute amount, and the instances are joined by commas.
        // No instances give null rather than a blank string.
        val parts = reminder.deferredDates
            .mapNotNull { reminder.getDeferredTxnInfo(it) }
            .map { txn ->
                val curr = txn.account.currencyType
                if (isDataExportMode) {
                    "${txn.dateInt}|" + formatValue(curr, txn.value, false, true)
                } else {
                    _dateFormat.format(txn.dateInt) + " " + formatValue(curr, Math.abs(txn.value), true, false)
                }
            }
        return parts.joinToString(if (isDataExportMode) "|" else ", ").ifEmpty { null }
    }

    /**
     * A last date that is set but earlier than the first date counts as expired at once. Otherwise
     * the reminder counts as expired when no occurrence is found up to its last date, or up to the
     * far-future date when it has no last date; getNextOccurance returns 0 when it finds none.
     */
    private fun isInactiveOrExpired(reminder: Reminder): Boolean {
        if (reminder.lastDateInt != 0 && reminder.lastDateInt < reminder.initialDateInt) {
            return true
        }
        val searchWindow = if (reminder.lastDateInt > 0) reminder.lastDateInt else FAR_FUTURE_DATE
        return reminder.getNextOccurance(searchWindow) == 0
    }

    /**
     * Zero and negative values mean no date and give null, which keeps the cell blank.
     */
    private fun formatOptionalDate(dateInt: Int): String? {
        if (dateInt <= 0) return null
        return _dateFormat.format(dateInt)
    }

    /**
     * Joins every repeat pattern the reminder has, so a reminder that is both monthly and weekly
     * lists both, then lowercases the whole result, weekday names included. For example, monthly
     * days [1, 15] with modifier 1 give r_monthly + " (" + r_m_every_other + ", on 1st, 15th)",
     * lowercased. A reminder with no pattern gives an empty result.
     */
    private fun buildFrequencyText(reminder: Reminder): String {
        val parts = ArrayList<String>()
        if (reminder.repeatYearly) {
            parts.add(strings.r_annually)
        }

        val monthly = reminder.repeatMonthly
        // Zero entries in the day array are ignored, so an array holding only zeros adds nothing.
        if (monthly != null && monthly.any { it > 0 }) {
            val modifier = monthlyModifierText(reminder.repeatMonthlyModifier)
            val days = monthly.filter { it > 0 }.joinToString(", ") { monthDayText(it) }
            val detail = listOfNotNull(
                modifier.takeIf { it.isNotBlank() },
                (if (days.isNotBlank()) { "on $days" } else null)
            ).joinToString(", ")
            parts.add(if (detail.isNotBlank()) { strings.r_monthly + " (" + detail + ")" } else strings.r_monthly)
        }

        val weekly = reminder.repeatWeeklyDays
        if (weekly != null && weekly.any { it > 0 }) {
            val modifier = weeklyModifierText(reminder.repeatWeeklyModifier)
            val days = weekly.filter { it > 0 }.joinToString(", ") { weekdayName(it) }
            val detail = listOfNotNull(
                modifier.takeIf { it.isNotBlank() },
                (if (days.isNotBlank()) { "on $days" } else null)
            ).joinToString(", ")
            parts.add(if (detail.isNotBlank()) { strings.r_weekly + " (" + detail + ")" } else strings.r_weekly)
        }

        if (reminder.repeatDaily > 0) {
            // For example, repeatDaily 3 gives r_daily + " (3 " + r_e_2 + ")", while 1 gives
            // r_daily alone.
            parts.add(strings.r_daily + if (reminder.repeatDaily > 1) { " (${reminder.repeatDaily} ${strings.r_e_2})" } else "")
        }

        return if (parts.isEmpty()) "" else parts.joinToString(", ").lowercase()
    }

    /**
     * The value indexes DateFormatSymbols.weekdays for the default locale; an index outside that
     * array falls back to the number itself.
     */
    private fun weekdayName(value: Int): String {
        val symbols = DateFormatSymbols.getInstance()
        return symbols.weekdays.getOrNull(value) ?: value.toString()
    }

    /**
     * For example, 2 gives "2" followed by the nd suffix, and 11 gives "11" followed by th.
     */
    private fun monthDayText(day: Int): String {
        // 32 denotes the last day of the month
        if (day == 32) return strings.last_day
        return "$day" + ordinalSuffix(day)
    }

    /**
     * Days 4 to 20 and 24 to 30 take th. For the other days from 1 to 31 the last digit is 1, 2 or
     * 3 and picks the suffix: 1, 21 and 31 give st, 22 gives nd, 23 gives rd.
     */
    private fun ordinalSuffix(day: Int): String {
        if (day in 4..20 || day in 24..30) return strings.date_suffix_th
        val suffixes = arrayOf(strings.date_suffix_st, strings.date_suffix_nd, strings.date_suffix_rd)
        return suffixes[(day % 10) - 1]
    }

    /**
     * Codes 1 to 6 map to first through last; any other code produces no text, so
     * buildFrequencyText leaves the modifier out.
     */
    private fun weeklyModifierText(modifier: Int): String {
        return when (modifier) {
            1 -> strings.r_w_first
            2 -> strings.r_w_second
            3 -> strings.r_w_third
            4 -> strings.r_w_fourth
            5 -> strings.r_w_fifth
            6 -> strings.r_w_last
            else -> ""
        }
    }

    /**
     * Codes 1 to 4 map to every other, third, fourth and sixth month; any other code adds no
     * modifier.
     */
    private fun monthlyModifierText(modifier: Int): String {
        return when (modifier) {
            1 -> strings.r_m_every_other
            2 -> strings.r_m_every_third
            3 -> strings.r_m_every_fourth
            4 -> strings.r_m_every_sixth
            else -> ""
        }
    }

    // Build the tag list ("; " separated, or "|" separated in data-export mode)
    private fun buildTagsText(reminder: Reminder, allSplits: List<AbstractTxn>, thisSplit: AbstractTxn?): String? {
        // A split row shows only its own keywords. A transaction parent row shows the union of the
        // transaction's and the splits' keywords, each tag once, in first-seen order. Note
        // reminders use the reminder's own keywords.
        val keywords = if (thisSplit != null) {
            thisSplit.keywords
        } else {
            if (reminder.reminderType == Reminder.Type.TRANSACTION) {
                val txn = reminder.transaction
                val fromTxn = txn.keywords.toSet()
                val fromSplits = allSplits.flatMap { it.keywords }.toSet()
                (fromTxn + fromSplits).toList()
            } else {
                reminder.keywords
            }
        }
        if (keywords.isEmpty()) {
            return null
        }
        return keywords.joinToString(if (isDataExportMode) "|" else "; ")
    }

    /**
     * Releases the account list before the base class handles the rest of the teardown.
     */
    override fun goneAway() {
        accountList?.cleanUp()
        super.goneAway()
    }

    /**
     * Entry names are stored in the settings and matched back by name in setParameters, so
     * renaming an entry resets saved choices to the default. toString supplies the text shown in
     * the combo box.
     */
    private enum class SortOption {
        description, account, next_due;

        override fun toString(): String {
            val strings = MDStrings.getSingleton()
            return when (this) {
                description -> strings.sortby_description
                account -> strings.sortby_account + "/" + strings.sortby_description
                next_due -> strings.sortby_date
            }
        }
    }
    /**
     * Stored by name in the same way as SortOption, with toString supplying the combo box label.
     */
    private enum class ReportMode {
        REMINDER_DETAILS, FUTURE_OCCURRENCES;

        override fun toString(): String {
            val strings = MDStrings.getSingleton()
            return when (this) {
                REMINDER_DETAILS -> strings.reminder_details
                FUTURE_OCCURRENCES -> strings.future_reminder_occurrences
            }
        }
    }

    /**
     * Sets up the account list in account mode using the filter from buildAccountFilter. The
     * list's accountFilter is what generate later passes on to filter transaction reminders.
     */
    private fun setupAccountSelector() {
        val accountFilter = buildAccountFilter()
        accountList = AccountSelectList(mdGUI).apply {
            setAccountFilter(accountFilter)
            setMode(AccountSelectListMode.MODE_ACCOUNT)
            setAutoSelectChildAccounts(true)
        }
    }

    // Account Filter controls which accounts are visible/selectable by the user
    private fun buildAccountFilter(): AccountFilter {
        // Start with a new AccountFilter
        val accountFilter = AccountFilter("all_accounts")

        // Override default filter behavior, allowing only Bank+Credit+Invest+Asset+Liability+Loan+Income+Expense accounts to be used in the report
        with(accountFilter) {
            addAllowedType(Account.AccountType.BANK)
            addAllowedType(Account.AccountType.CREDIT_CARD)
            addAllowedType(Account.AccountType.INVESTMENT)
            addAllowedType(Account.AccountType.ASSET)
            addAllowedType(Account.AccountType.LIABILITY)
            addAllowedType(Account.AccountType.LOAN)
            addAllowedType(Account.AccountType.INCOME)
            addAllowedType(Account.AccountType.EXPENSE)

            // The allowed/disallowed account-types are marked / sorted / filtered using the master list
            fullList = FullAccountList(book, this, true)
        }

        return accountFilter
    }

    // Return the appropriate output names for accounts (full hierarchy, or just the simple account name)
    private fun accountDisplayName(acct: Account): String {
        // Reads the flag last set by generate; before the first generate it uses the field's
        // initial value of true.
        return if (showFullAccountPaths) {
            acct.fullAccountName
        } else {
            acct.accountName
        }
    }

    /**
     * On screen, a category whose currency differs from the transaction account's gets that
     * currency's id appended in parentheses after the name. Exports keep the bare name.
     */
    private fun categoryDisplayText(category: Account, primaryCurrency: CurrencyType?): String {
        val base = accountDisplayName(category)
        if (isDataExportMode) {
            return base
        }
        val catCurrency = category.currencyType
        return if (catCurrency != null && catCurrency != primaryCurrency) {
            "$base (${catCurrency.idString})"
        } else {
            base
        }
    }

    /**
     * In this report it is called only from writeReminderCells, with cell1 set and
     * usuallyExcludeNW and isHidden false. In practice it greys out the description cell of
     * reminders on inactive accounts and adds the inactive note to its tooltip.
     */
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean, cell1: ReportCell?, cell2: ReportCell?, cell3: ReportCell?) {
        if (isDataExportMode) return    // Skip if in data-export mode

        // If all cells are null (e.g., due to custom column layout) there's nothing to do
        if ( (cell1 == null) && (cell2 == null) && (cell3 == null) ) return

        // Build combined description for current cell
        val desc = listOfNotNull(
            cell1?.description,
            (if (usuallyExcludeNW) { getLabelify(strings.net_worth) + strings.no } else { null }),
            (if (isInactive) { strings.account_is_inactive } else { null }),
            (if (isHidden) { strings.hide } else { null }))
            .let { if (it.isEmpty()) null else it.joinToString("; ") }

        // The net-worth case colours cells as negative instead of inactive; only one of the two
        // colourings is applied.
        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }
        // The combined text starts with the first cell's existing description, followed by the
        // status notes, all joined by "; ".
        if (desc != null) {
            cell1?.description(desc)
            cell2?.description(desc)
            cell3?.description(desc)
        }

    }

    /**
     * The data-export flag takes precedence over fancy, and all three formats use the dec setting.
     */
    private fun formatValue(currencyType: CurrencyType, value: Long, fancy: Boolean, dataExport: Boolean): String {
        return if (dataExport) {
            currencyType.format(value, dec)
        } else if (fancy) {
            currencyType.formatFancy(value, dec)
        } else {
            currencyType.formatSemiFancy(value, dec)
        }
    }

    // Define hidden Record-keys (only shows up in data-export mode)
    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        // The description is the labelled export-key text followed by the quoted key name, for
        // example ending in 'RDR'.
        val description = getLabelify(getLabelify(strings.xprt_key) + key.description(strings)) + "'${key.name}'"
        // In debug builds the key is also appended to the row's on-screen description, after "; "
        // when one already exists.
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            val current = row.description
            val newDesc = if (!current.isNullOrBlank()) { "$current; $description" } else { description }
            row.setDescription(newDesc)
        }
        // Returns null when the report has no record_key column.
        return row.getCell("record_key")?.text(key.name)?.description(description)
    }

    // Symbol shown in place of line breaks in memo text
    private val LINEFEED_SYMBOL: String = "\u23CE"

    // Replace linefeed characters with the special symbol when used in memo fields
    private fun stripLineFeeds(inputStr: String?): String? {
        // CRLF is replaced first so that it becomes one symbol rather than two; "a\r\nb\nc" gives
        // a, symbol, b, symbol, c.
        return inputStr?.replace("\r\n", LINEFEED_SYMBOL)?.replace("\n", LINEFEED_SYMBOL)?.replace("\r", LINEFEED_SYMBOL)
    }

    /**
     * True only in data export when WRITE_DATA_EXPORT_TOTALS is off. The account header rows are
     * the only rows it suppresses.
     */
    private fun shouldSkipTotalsWhenDataExport(): Boolean {
        return isDataExportMode && !WRITE_DATA_EXPORT_TOTALS
    }

}
