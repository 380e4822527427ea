package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList
import com.pelnovia.awt.GridC

import java.util.Locale

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

import kotlin.jvm.JvmField
import kotlin.math.abs
import kotlin.math.floor

class SecuritySplitsReport() : ReportGenerator() {

    /**
     * Quantity and price arrows used in the ratio and estimated-price cells and their export
     * columns.
     */
    private val ARROW_UP = "↑"
    private val ARROW_DOWN = "↓"
    private val ARROW_LEFT_RIGHT = "⇆"

    //
    // Constants
    //

    /** Used to check whether the split ratio is 1.0. */
    private val EPSILON_RATIO_ONE = 1.0e-6               // Small absolute; flag if |ratio-1| < EPSILON_RATIO_ONE.

    /** Used to check if expected price is essentially zero before division. */
    private val EPSILON_EXPECTED = 1.0e-6                // Small absolute; avoid near-zero expected price.

    /** Used for general division-by-zero guards. */
    private val EPSILON = 1.0e-8

    /** Allowed relative error for the on-split price vs expected (TOL_ON = 0.05 -> 5 %). */
    private val TOL_ON = 0.05                     // Relative tolerance for arrival price (5 %).

    /** Allowed relative error for the post-split price vs expected (TOL_AFTER = 0.10 -> 10 %). */
    private val TOL_AFTER = 0.10                  // Relative tolerance for post-split price (10 %).

    private val PARAM_DEFAULT_ROUNDING = "default_rounding"
    private val PARAM_SHOW_SPLIT_PRICE_VAL_DATA = "show_split_price_val_data"
    private val PARAM_ONLY_SHOW_NON_ZERO_BAL_SECS = "only_show_non_zero_bal_secs"
    private val PARAM_ONLY_SHOW_ACTIVE_SECURITIES = "only_show_active_securities"
    private val PARAM_ONLY_SHOW_SPLITS_WITH_WARNINGS = "only_show_splits_with_warnings"

    /**
     * Declaration order is the column order, because generate adds columns by iterating entries.
     * Names double as the column IDs looked up by string in getCell and forEachColumn, so a rename
     * must be matched at each of those strings.
     */
    private enum class ColumnID {
        security,
        ticker,
        split_date,
        qty_split_ratio_vulgar,
        ratio_arrow,
        qty_split_ratio_decimal,
        pre_split_sec_bal,
        post_split_sec_bal,
        split_date_sec_bal,
        current_balance,
        rel_curr,
        prior_split_date,
        prior_split_days,
        prior_split_price,
        on_split_date_price,
        est_price_post_split,
        est_price_arrow,
        est_price_delta,
        post_split_date,
        post_split_days,
        post_split_price,
        post_split_price_delta,
        notes,
        status,
        record_key,
    }

    private var currencyList: CurrencySelectList? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice?>? = null
    private var showSplitPriceValDataCheckBox: JCheckBox? = null
    private var onlyShowNonZeroBalSecsCheckBox: JCheckBox? = null
    private var onlyShowSplitsWithWarningsCheckBox: JCheckBox? = null
    private var onlyShowActiveSecuritiesCheckBox: JCheckBox? = null

    /**
     * toString supplies the combo label. A null value stands for the "Automatic" choice.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return stringValue
        }
    }

    /**
     * The names are written as-is into the record_key column. SH marks security header rows, SS
     * split rows, and W the summary warning row.
     */
    private enum class RecordKey {
        SH,
        SS,
        W,

        ;

        fun description(strings: MDStrings): String = when(this)
        {
            SH -> strings.xprt_key_sh
            SS -> strings.xprt_key_ss
            W -> strings.xprt_key_w
        }
    }

    override fun getName(): String = strings.security_splits

    override fun canGenerateExportData() = true

    companion object {
        // Optionally include computed totals in export
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    override fun getExportKeyDescriptions(): Map<String, String> {
        return RecordKey.entries.associate { it.name to it.description(strings) }
    }

    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        // Builds the checkboxes the lines below dereference, so it must run before any of them.
        getConfigPanel(reset)
        val loadedSettings = checkForDefaultSettings(settings, reset)

        dateRanger.loadFromParameters(loadedSettings!!)
        showSplitPriceValDataCheckBox!!.setSelected(loadedSettings.getBoolean(PARAM_SHOW_SPLIT_PRICE_VAL_DATA, false))
        onlyShowNonZeroBalSecsCheckBox!!.setSelected(loadedSettings.getBoolean(PARAM_ONLY_SHOW_NON_ZERO_BAL_SECS, false))
        val onlyShowSplitsWithWarningsSaved = loadedSettings.getBoolean(PARAM_ONLY_SHOW_SPLITS_WITH_WARNINGS, false)
        // The warnings-only filter depends on the price-validation columns. Without them it is
        // forced off and disabled; otherwise the saved value is restored.
        if (!showSplitPriceValDataCheckBox!!.isSelected) {
            onlyShowSplitsWithWarningsCheckBox!!.setSelected(false)
            onlyShowSplitsWithWarningsCheckBox!!.setEnabled(false)
        } else {
            onlyShowSplitsWithWarningsCheckBox!!.setSelected(onlyShowSplitsWithWarningsSaved)
            onlyShowSplitsWithWarningsCheckBox!!.setEnabled(true)
        }
        onlyShowActiveSecuritiesCheckBox!!.setSelected(loadedSettings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_SECURITIES, false))
        currencyList?.also {
            val key = "currencies"
            // When "currencies" is absent, the "accounts" key is used as the fallback selection.
            it.restoreSelection(loadedSettings.getString(key, loadedSettings.getString("accounts")))
        }
        val defDisplayDecimals = loadedSettings.getInt(PARAM_DEFAULT_ROUNDING)
        getDecimalsPlacesChoice(defDisplayDecimals, strings.automatic, displayDecimalsChoice)
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // The panel is built once and reused unless a reset is requested.
        if (!reset && configPanel != null) return configPanel

        setupConfigPanel(reset, DateRangeOption.DR_ALL_DATES, true, arrayListOf(DateRangeOption.DR_NEXT_MONTH))
        setupSecuritySplitsSelector()
        showSplitPriceValDataCheckBox = JCheckBox(strings.show_split_price_val_data)
        onlyShowNonZeroBalSecsCheckBox = JCheckBox(strings.only_show_non_zero_balance_securities)

        onlyShowSplitsWithWarningsCheckBox = JCheckBox(strings.only_show_splits_with_warnings)
        onlyShowSplitsWithWarningsCheckBox!!.setEnabled(showSplitPriceValDataCheckBox!!.isSelected)

        // Unticking price data also clears the warnings-only box. A hidden filter could otherwise
        // remove rows with no visible reason.
        showSplitPriceValDataCheckBox!!.addActionListener {
            val enabled = showSplitPriceValDataCheckBox!!.isSelected
            if (!enabled) {
                onlyShowSplitsWithWarningsCheckBox!!.setSelected(false)
            }

            onlyShowSplitsWithWarningsCheckBox!!.setEnabled(enabled)
        }

        onlyShowActiveSecuritiesCheckBox = JCheckBox(strings.only_show_active_securities)

        displayDecimalsChoice = getDecimalsPlacesChoice(null, strings.automatic)

        var y = 0
        y += dateRanger.addToPanel(configPanel, 1, y, true)
        configPanel.add(showSplitPriceValDataCheckBox!!, GridC.getc(2, y).field()); y++
        configPanel.add(onlyShowSplitsWithWarningsCheckBox!!, GridC.getc(2, y).field()); y++
        configPanel.add(onlyShowActiveSecuritiesCheckBox!!, GridC.getc(2, y).field()); y++
        configPanel.add(onlyShowNonZeroBalSecsCheckBox!!, GridC.getc(2, y).field()); y++

        currencyList!!.also {
            it.layoutComponentUI()
            configPanel.add(it.view, GridC.getc(2, y).field().wxy(1f, 1f).fillboth())
            y += 1
        }


        configPanel.add(JLabel(getLabelify(strings.default_price_rounding)), GridC.getc(1, y).label())
        configPanel.add(displayDecimalsChoice!!, GridC.getc(2, y).field()); y++

        return configPanel
    }

    override fun generate(): Any? {
        loadSettingsFromPreferences()

        val config = SyncRecord()

        val currencyList = currencyList!!
        val dateRange = dateRanger.dateRange
        dateRanger.storeToParameters(config)

        val showSplitPriceValData = showSplitPriceValDataCheckBox!!.isSelected
        config.put(PARAM_SHOW_SPLIT_PRICE_VAL_DATA, showSplitPriceValData)
        val onlyShowNonZeroBalSecs = onlyShowNonZeroBalSecsCheckBox!!.isSelected
        config.put(PARAM_ONLY_SHOW_NON_ZERO_BAL_SECS, onlyShowNonZeroBalSecs)
        val onlyShowSplitsWithWarnings = onlyShowSplitsWithWarningsCheckBox!!.isSelected
        config.put(PARAM_ONLY_SHOW_SPLITS_WITH_WARNINGS, onlyShowSplitsWithWarnings)
        val onlyShowActiveSecurities = onlyShowActiveSecuritiesCheckBox!!.isSelected
        config.put(PARAM_ONLY_SHOW_ACTIVE_SECURITIES, onlyShowActiveSecurities)

        config.put("currencies", currencyList.encodeSelection())
        require(displayDecimalsChoice != null && displayDecimalsChoice!!.selectedItem != null)

        val defaultRounding = (displayDecimalsChoice!!.selectedItem as IntDisplayChoice).value
        config.put(PARAM_DEFAULT_ROUNDING, defaultRounding)

        val report = Report2()
        val subTitleStr = if (dateRanger.allDatesSelected) strings.all_dates else dateRange.format(_dateFormat)
        report.exportInfo["DATE_RANGE"] = subTitleStr
        report.title = name
        // The subtitle is set only for a bounded range, while DATE_RANGE is always exported.
        if (!dateRange.allDates) {
            report.subTitle = subTitleStr!!
        }

        // Hide blank columns only when not exporting
        report.isHideBlankColumns = !isDataExportMode

        for (col in ColumnID.entries) {
            when (col) {
                ColumnID.security -> report.addColumn(col.name).title(strings.sec)
                // On screen the ticker already appears in the header row suffix, so its column
                // starts hidden.
                ColumnID.ticker -> report.addColumn(col.name).title(strings.table_column_ticker).hidden(!isDataExportMode) //default hide
                ColumnID.split_date -> report.addColumn(col.name).title(strings.report_split_date)
                ColumnID.qty_split_ratio_vulgar -> report.addColumn(col.name)
                    .title(strings.report_split_qty_new_for_old)
                    .defaultAlignment(if (isDataExportMode) CellStyle.Alignment.CENTER else CellStyle.Alignment.RIGHT)
                ColumnID.ratio_arrow -> {
                    // Arrow columns are exported separately. On screen the arrow is appended to
                    // the ratio and price text instead.
                    report.addColumn(col.name).title(col.name).isHidden = !isDataExportMode
                }
                ColumnID.qty_split_ratio_decimal -> report.addColumn(col.name)
                    .title(strings.table_column_splitratio)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.rel_curr -> report.addColumn(col.name).title(strings.rel_currency)
                ColumnID.pre_split_sec_bal -> report.addColumn(col.name)
                    .title(strings.report_pre_split_balance)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.post_split_sec_bal -> report.addColumn(col.name)
                    .title(strings.report_post_split_balance)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.split_date_sec_bal -> report.addColumn(col.name)
                    .title(strings.report_split_date_balance)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.current_balance -> report.addColumn(col.name)
                    .title(strings.rec_curr_bal)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.prior_split_date -> report.addColumn(col.name)
                    .title(strings.report_prior_split_price_date)
                ColumnID.prior_split_days -> report.addColumn(col.name)
                    .title(strings.report_prior_split_price_days)
                ColumnID.prior_split_price -> report.addColumn(col.name)
                    .title(strings.report_prior_split_price)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.on_split_date_price -> report.addColumn(col.name)
                    .title(strings.report_split_date_price)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.est_price_post_split -> report.addColumn(col.name)
                    .title(strings.report_est_post_split_price)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.est_price_arrow -> {
                    report.addColumn(col.name).title(col.name).isHidden = !isDataExportMode
                }
                ColumnID.est_price_delta -> report.addColumn(col.name)
                    .title(strings.report_est_price_delta)
                    .description(strings.note_split_est_price_pct_delta.replace("{tol}", TOL_ON.toString()))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.post_split_date -> report.addColumn(col.name)
                    .title(strings.report_post_split_price_date)
                ColumnID.post_split_days -> report.addColumn(col.name)
                    .title(strings.report_post_split_price_days)
                ColumnID.post_split_price -> report.addColumn(col.name)
                    .title(strings.report_post_split_price)
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.post_split_price_delta -> report.addColumn(col.name)
                    .title(strings.report_est_post_split_price_delta)
                    .description(strings.note_split_price_pct_delta.replace("{tol}", TOL_AFTER.toString()))
                    .defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.notes -> report.addColumn(col.name).title(strings.notes)
                ColumnID.status -> report.addColumn(col.name).title(strings.status).hidden(!isDataExportMode) //hide if not needed
                ColumnID.record_key -> report.addColumn(col.name).title(strings.export_record_key).hidden(!isDataExportMode)
                    .description(strings.xprt_key)
            }
        }


        // Every column except these is kept even when blank.
        val autoHideIfBlankColumns = setOf(ColumnID.notes, ColumnID.split_date_sec_bal)
        // Every column except notes and split_date_sec_bal stays visible even when all its cells
        // are blank.
        for (columnID in ColumnID.entries) {
            if (autoHideIfBlankColumns.contains(columnID)) continue

            report.getColumn(columnID.name)?.also { column ->
                column.isHideIfBlank = false
            }
        }

        if (!showSplitPriceValData) {
            val data_columns = listOf(
                "prior_split_date",
                "prior_split_days",
                "prior_split_price",
                "split_date_sec_bal",
                "est_price_post_split",
                "est_price_arrow",
                "est_price_delta",
                "post_split_date",
                "post_split_days",
                "post_split_price",
                "post_split_price_delta",
                "notes"
            )
            forEachColumn(report, data_columns) { col -> col.isHidden = true }
        }

        // On screen the current balance appears only when filtering by non-zero balance. Export
        // always includes it.
        if (!onlyShowNonZeroBalSecs && !isDataExportMode) {
            forEachColumn(report, listOf("current_balance")) { col -> col.isHidden = true }
        }

        // Pin the split date column when viewing on screen.
        if (!isDataExportMode) {
            report.leftPinnedColumnID = "split_date"
        }

        /*
            Add line breaks in these Column titles, but only for on-screen interactive viewing and printing.
         */
        if (!isDataExportMode) {
            val reports_cols_to_wrap = listOf(
                "qty_split_ratio_vulgar",
                "qty_split_ratio_decimal",
                "rel_curr",
                "pre_split_sec_bal",
                "post_split_sec_bal",
                "split_date_sec_bal",
                "current_balance",
                "prior_split_date",
                "prior_split_days",
                "prior_split_price",
                "on_split_date_price",
                "est_price_post_split",
                "est_price_delta" ,
                "post_split_date",
                "post_split_days",
                "post_split_price"
            )
            // The second space in each title becomes a line break, so "A B C" becomes "A B\nC".
            // Titles with only one space break at that space, since defaultToLast is false.
            forEachColumn(report, reports_cols_to_wrap) { col ->
                col.title(replaceNth(col.title, " ", "\n", 2, false))
            }

            // This title breaks at its third space, with the same fallback to the first space.
            forEachColumn(report, listOf("post_split_price_delta")) { col ->
                col.title(replaceNth(col.title, " ", "\n", 3, false))
            }
        }

        // Copied because generateSplitsReport sorts the list in place.
        val selectedSecurities = currencyList.getSelectedCurrencies().toMutableList()
        val success = generateSplitsReport(
            report = report,
            dateRange = dateRange,
            showSplitPriceValData = showSplitPriceValData,
            onlyShowSplitsWithWarnings = onlyShowSplitsWithWarnings,
            onlyShowActiveSecurities = onlyShowActiveSecurities,
            onlyShowNonZeroBalanceSecurities = onlyShowNonZeroBalSecs,
            selectedSecurities = selectedSecurities,
            defaultRounding = defaultRounding,
        )
        // With no rows, nothing is returned and the settings are not stored.
        if (!success) return null

        storeReportSettings(config, report)

        return report
    }

    /**
     * Builds and populates the Security Splits report.
     *
     * This method loops over selected securities (optionally only active ones),
     * examines their splits within [dateRange], and emits one row per split.
     * For each split it tries to:
     * - Compute balances pre/post split
     * - Find prior, on-split, and post-split snapshots
     * - Compute inverted security rates to estimate share price
     * - Classify data-quality issues (multiple splits on same date,
     *   ratio == 1, missing prices, price anomalies).
     *
     * “Inverted” means 1 / rate.
     *
     * Validation logic uses relative tolerances:
     * - [TOL_ON] for on-split vs prior*ratio
     * - [TOL_AFTER] for post-split consistency
     * Changing those changes sensitivity of the “OK” vs warning cases.
     *
     * @param report Output report to populate.
     * @param dateRange Date range filter for splits.
     * @param showSplitPriceValData Whether to include price & anomaly columns.
     * @param onlyShowSplitsWithWarnings If true, suppress fully “OK” rows.
     * @param onlyShowActiveSecurities If true, filter out inactive (hidden) securities.
     * @param onlyShowNonZeroBalanceSecurities If true, skip securities whose current balance is zero.
     * @param selectedSecurities Mutable list of selected securities (sorted internally).
     * @param defaultRounding Fallback price display precision.
     * @return true if at least one split row emitted; false otherwise.
     */
    private fun generateSplitsReport(
        report: Report2,
        dateRange: DateRange,
        showSplitPriceValData: Boolean,
        onlyShowSplitsWithWarnings: Boolean,
        onlyShowActiveSecurities: Boolean,
        onlyShowNonZeroBalanceSecurities: Boolean,
        selectedSecurities: MutableList<CurrencyType>,
        defaultRounding: Int?
    ): Boolean {
        // Sorts the caller's list in place by name, ignoring case, which fixes the row order.
        selectedSecurities.sortWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)
        val sdf: CustomDateFormat = _dateFormat
        var notReallyEmpty = 0
        var problemCount = 0

        var lastSec: CurrencyType? = null
        for (sec in selectedSecurities) {
            if (onlyShowActiveSecurities && sec.hideInUI) continue

            val secSplits = sec.splits
            if (secSplits.isEmpty()) continue

            // Counts cover every split of the security, before the date-range filter. Splits
            // sharing a date are all inside or all outside the range, so a duplicate is always
            // flagged alongside its twin.
            val dateCounts: Map<Int, Int> = secSplits.groupingBy { it.dateInt }.eachCount()

            for (split in secSplits) {
                val date = split.dateInt
                if (!dateRange.containsInt(date)) continue

                // The split's date always comes from the counted list, so the default of 0 is
                // never used.
                val splitCount: Int = dateCounts.getOrDefault(date, 0)
                val multipleSplitsSameDay = splitCount > 1

                val ratio = split.splitRatio
                val ratioOneToOne = abs(ratio - 1.0) < EPSILON_RATIO_ONE
                val balanceDateInt = date
                val secCurrentBalance = CurrencyUtil.getSecurityBalance(book, sec)

                // Checked per split, but the current balance is the same for all splits of a
                // security, so either all of them are skipped or none.
                if (onlyShowNonZeroBalanceSecurities && secCurrentBalance == 0L) continue

                // Snapshot on the split date, if any
                val onOrAfterS = sec.snapshotOnOrAfter(date)
                // A snapshot counts as the split-date price only when the first snapshot on or
                // after the split date falls exactly on it; a later snapshot is left for afterSnap
                // instead.
                val onDateSnap = when(onOrAfterS?.dateInt != null && onOrAfterS.dateInt == date) { true -> onOrAfterS; else-> null}
                // Searching from date - 1 keeps a snapshot dated on the split day out of the prior
                // price, so priorSnap always comes from before the split.
                val priorSnap = sec.snapshotOnOrBefore(date - 1)
                // With no snapshot on the split date, the first snapshot on or after the date is
                // already a later one. With a split-date snapshot, the search starts one day later
                // so that snapshot is not counted twice, as both the on-split and the post-split
                // price.
                val afterSnap = if (onDateSnap == null) sec.snapshotOnOrAfter(date) else sec.snapshotOnOrAfter(date + 1)
                val priorRate: Double? = priorSnap?.rate
                val onSplitRate: Double? = onDateSnap?.rate
                val nextRate: Double? = afterSnap?.rate
                // The expected on-split rate is the prior rate scaled by the split ratio. Rates
                // are the inverse of prices, so for a prior price of 100 (rate 0.01) and a 2-for-1
                // split (ratio 2), the expected rate is 0.02, which inverts to an expected price
                // of 50. A missing prior rate or a ratio within EPSILON of zero yields null.
                val expectedOnSplitRate: Double? = if (priorRate == null || abs(ratio) <= EPSILON) null else  priorRate * ratio

                // Inverted rates are the prices shown in the report
                val invertedPrior = safeInvert(priorRate)
                val invertedOnSplit = safeInvert(onSplitRate)
                val invertedNext = safeInvert(nextRate)
                val invertedExpected = safeInvert(expectedOnSplitRate)

                val priorDateInt = priorSnap?.dateInt
                val afterDateInt = afterSnap?.dateInt
                val daysBeforeStr = daysBetweenSplits(date, priorDateInt)
                val daysAfterStr = daysBetweenSplits(date, afterDateInt)

                // The post-split price is only validated when there is no price on the split date
                val doPostSplitValidation = onSplitRate == null
                var splitOK = true
                var warningDesc: String? = null
                var actionDesc: String? = null
                // Checks run in a fixed order and the first failure decides: same-day duplicates,
                // then ratio 1, then a missing prior price, then a missing split-date price, then
                // on-split price against expected within TOL_ON. classifyIssueColorCells applies
                // the same order to pick its message.
                if (multipleSplitsSameDay) {
                    splitOK = false
                } else if (ratioOneToOne) {
                    splitOK = false
                } else if (priorRate == null) {
                    splitOK = false
                } else if (onSplitRate == null) {
                    splitOK = false
                } else if (invertedExpected == null || !withinRelativeTolerance(invertedOnSplit, invertedExpected, TOL_ON)) {
                    splitOK = false
                } else {
                    if (doPostSplitValidation && invertedNext != null && !withinRelativeTolerance(
                            invertedNext, invertedExpected, TOL_AFTER
                        )
                    ) splitOK = false
                }

                // Passing rows are dropped before balances are read and before any header row is
                // written, so a security whose splits all pass gets no header row.
                if (splitOK && onlyShowSplitsWithWarnings) continue

                // A real calendar day before the split, unlike the plain integer offsets used for
                // the snapshot searches.
                val dateBeforeSplit = DateUtil.incrementDate(date, 0, 0, -1)
                val secPreSplitBalance = CurrencyUtil.getSecurityBalance(book, sec, false, dateBeforeSplit)
                // The post-split balance is the balance from the day before, adjusted for splits
                // up to the split date. It leaves out other transactions on the split date, and
                // split_date_sec_bal shows those.
                val secPostSplitBalance = sec.adjustValueForSplitsInt(dateBeforeSplit, secPreSplitBalance, balanceDateInt)
                val secSplitDateBalance = CurrencyUtil.getSecurityBalance(book, sec, false, balanceDateInt)

                val status: String? = if (sec.hideInUI) strings.account_is_inactive else null

               //add sec name group row if this rowset is the first for this sec
                if (lastSec != sec) {
                    if (lastSec != null) addSepRow(report)

                    // Header rows are left out of export when WRITE_DATA_EXPORT_TOTALS is false.
                    // Split rows are written in either case.
                    if (!shouldSkipTotalsWhenDataExport()) {
                        val row = report.addRow()
                        // The ticker suffix is added only on screen; in export takeIf yields null,
                        // which orEmpty turns into "".
                        row.getCell("security")?.text(sec.name + getCurrencySuffix(sec, null, true).takeIf { !isDataExportMode }.orEmpty())
                            ?.also {
                                if (!isDataExportMode) {
                                    it.styleBold()
                                    addStatusColorAndDescriptionToCells(false, false, sec.hideInUI, it)
                                }
                            }
                        row.getCell("ticker")?.text(sec.tickerSymbol)
                        row.getCell("status")?.text(status)
                        addRecordKey(row, RecordKey.SH)
                        row.setDefaultReference(sec)
                        notReallyEmpty++
                    }
                }

                lastSec = sec

                val dataRow = report.addRow()
                // Header rows count toward notReallyEmpty as well, so the return value is true
                // whenever any row was added.
                notReallyEmpty++

                if (multipleSplitsSameDay && !isDataExportMode && showSplitPriceValData) {
                    for (col in listOf("split_date", "qty_split_ratio_vulgar", "qty_split_ratio_decimal"))
                        dataRow.getCell(col)?.colorNegative()
                }

                // Classify issue
                val classification: Pair<String, String> = if (multipleSplitsSameDay) {
                    dataRow.getCell("notes")?.colorNegative()
                    Pair(strings.note_split_warn_mult_splits_same_date, strings.note_split_warn_review_combined_split_validation)
                }
                else if (splitOK) {
                    Pair(strings.ok, "")
                }
                else {
                    classifyIssueColorCells(
                        row = dataRow,
                        applyColourValidation = showSplitPriceValData,
                        doPostSplitValidation = doPostSplitValidation,
                        ratioOneToOne = ratioOneToOne,
                        priorRate = priorRate,
                        onSplitRate = onSplitRate,
                        priorDateInt = priorDateInt,
                        afterSnapExists = (afterDateInt != null),
                        invertedOnSplit = invertedOnSplit,
                        invertedNext = invertedNext,
                        invertedExpected = invertedExpected
                    )
                }
                warningDesc = classification.first
                actionDesc = classification.second

                if (!splitOK) {
                    if (!isDataExportMode) {
                        dataRow.getCell("notes")?.colorNegative()
                    }
                    problemCount++
                }

                val priorDateStr = priorDateInt?.let { sdf.format(it) } ?: getMissingStr()
                val afterDateStr = afterDateInt?.let { sdf.format(it) } ?: getMissingStr()
                val expectedChangePct = percentageDifference(invertedOnSplit, invertedExpected)
                val postChangePct = percentageDifference(invertedNext, invertedExpected)
                val ratioFormatted = formatSplitRatioStrings(ratio)
                // ratio < 1 is tested before the ratio-one check, so a ratio just below 1 but
                // within EPSILON_RATIO_ONE shows a down arrow rather than ⇆. A reverse split
                // lowers the share count and raises the price, hence the opposite arrows.
                val ratioOutcome = if (ratio < 1.0) ARROW_DOWN else if (ratioOneToOne) ARROW_LEFT_RIGHT else ARROW_UP
                val priceOutcome = if (ratio < 1.0) ARROW_UP else if (ratioOneToOne) ARROW_LEFT_RIGHT else ARROW_DOWN

                dataRow.getCell("security")?.text(sec.name)
                dataRow.getCell("ticker")?.text(sec.tickerSymbol)
                dataRow.getCell("split_date")?.text(sdf.format(date))

                // The arrow follows the fraction on screen only.
                dataRow.getCell("qty_split_ratio_vulgar")?.text(ratioFormatted.first + if (isDataExportMode) "" else " $ratioOutcome")
                dataRow.getCell("ratio_arrow")?.text(ratioOutcome)
                dataRow.getCell("qty_split_ratio_decimal")?.text(ratioFormatted.second)
                dataRow.getCell("rel_curr")?.text(sec.relativeCurrency.idString + " " + sec.relativeCurrency.prefix)
                dataRow.getCell("pre_split_sec_bal")?.text(formatValue(sec, secPreSplitBalance, false))
                dataRow.getCell("post_split_sec_bal")?.text(formatValue(sec, secPostSplitBalance, false))
                // On screen the split-date balance is blanked when it equals the post-split
                // balance, which means no other transactions on that day. This blank lets the
                // column auto-hide. Export always writes it.
                dataRow.getCell("split_date_sec_bal")?.text(formatValue(sec, secSplitDateBalance, false).takeUnless { !isDataExportMode && secPostSplitBalance == secSplitDateBalance })
                dataRow.getCell("current_balance")?.text(formatValue(sec, secCurrentBalance, false))
                dataRow.getCell("prior_split_date")?.text(priorDateStr)
                dataRow.getCell("prior_split_days")?.text(daysBeforeStr)
                dataRow.getCell("prior_split_price")?.text(formatPrice(sec, invertedPrior, defaultRounding))
                dataRow.getCell("on_split_date_price")?.text(formatPrice(sec, invertedOnSplit, defaultRounding))
                // The price arrow is added only when there is an expected price to point from.
                dataRow.getCell("est_price_post_split")?.text(formatPrice(sec, invertedExpected, defaultRounding) + if (invertedExpected != null && !isDataExportMode) " $priceOutcome" else "")
                dataRow.getCell("est_price_arrow")?.text(priceOutcome)
                dataRow.getCell("est_price_delta")?.text(formatPercent(expectedChangePct, true))
                dataRow.getCell("post_split_date")?.text(afterDateStr)
                dataRow.getCell("post_split_days")?.text(daysAfterStr)
                dataRow.getCell("post_split_price")?.text(formatPrice(sec, invertedNext, defaultRounding))
                dataRow.getCell("post_split_price_delta")?.text(formatPercent(postChangePct, true))

                // warningDesc and actionDesc come from the non-null pair just above. Passing rows
                // have an empty action and show only the OK label. Otherwise the format is
                // "warning | action".
                val notesText = if (actionDesc.isNotEmpty() && warningDesc.isNotEmpty()) "$warningDesc | $actionDesc" else warningDesc
                dataRow.getCell("notes")?.text(notesText)

                dataRow.getCell("status")?.text(status)
                addRecordKey(dataRow, RecordKey.SS)
                dataRow.setDefaultReference(sec)
                if (!splitOK) {
                    // Only failing rows carry the note as the row description.
                    dataRow.description = notesText
                }
                if (!isDataExportMode) {
                    val secCell = dataRow.getCell("security")
                    if (secCell != null) {
                        addStatusColorAndDescriptionToCells(false, false, sec.hideInUI, cell1 = secCell)
                    }
                    dataRow.getCell("pre_split_sec_bal")?.colorForAmount(secPreSplitBalance)
                    dataRow.getCell("post_split_sec_bal")?.colorForAmount(secPostSplitBalance)
                    dataRow.getCell("split_date_sec_bal")?.colorForAmount(secSplitDateBalance)
                }
            }

        } // end securities loop

        // The problem total is written only when price validation columns are
        // shown. It counts every row with splitOK false, including same-day duplicates.
        if (showSplitPriceValData) {
            if (problemCount > 0) {
                addSepRow(report)

                val reportWarningRow = report.addRow()
                val report_warning_txt = strings.warning_sec_splits_validation.replace("{num}", problemCount.toString())
                when(isDataExportMode) {
                    true -> {
                        reportWarningRow.getCell("security")?.text(getLabelify(strings.warning.uppercase(Locale.getDefault())))
                        reportWarningRow.getCell("notes")?.text(report_warning_txt)
                        addRecordKey(reportWarningRow, RecordKey.W)
                    }
                    false -> {
                        reportWarningRow.getCell("security")?.text(report_warning_txt)?.colorNegative()
                    }
                }
            }
        }

        return notReallyEmpty > 0
    }

    /**
     * Classifies the primary reason this split row is flagged (if at all).
     *
     * Logic order: single unit ratio -> missing data -> mismatch vs expected -> OK.
     * Returns a pair of (warning, action). Warning label is empty if no issue.
     *
     * @param row Current report row to paint cells on.
     * @param applyColourValidation Whether to colour the problem cells.
     * @param doPostSplitValidation Whether the post-split price is validated.
     * @param ratioOneToOne Whether ratio equals 1 (usually remove).
     * @param priorRate Raw prior snapshot rate.
     * @param onSplitRate Raw snapshot rate on split date.
     * @param priorDateInt Prior snapshot date (int) or null.
     * @param afterSnapExists Whether a post-split snapshot exists.
     * @param invertedOnSplit Inverted on-split rate (price).
     * @param invertedNext Inverted post-split rate (price).
     * @param invertedExpected Inverted expected rate (price).
     * @return Pair of (warningLabel, actionInstruction).
     */
    private fun classifyIssueColorCells(
        row: ReportRow,
        applyColourValidation:Boolean,
        doPostSplitValidation: Boolean,
        ratioOneToOne: Boolean,
        priorRate: Double?,
        onSplitRate: Double?,
        priorDateInt: Int?,
        afterSnapExists: Boolean,
        invertedOnSplit: Double?,
        invertedNext: Double?,
        invertedExpected: Double?
    ): Pair<String,String> {
        // A ratio of 1 returns ahead of all missing-price checks, so such a row never reports a
        // missing price.
        if (ratioOneToOne) {
            if (!isDataExportMode && applyColourValidation) {
                row.getCell("split_date")?.colorNegative()
                row.getCell("qty_split_ratio_vulgar")?.colorNegative()
                row.getCell("ratio_arrow")?.colorNegative()
                row.getCell("qty_split_ratio_decimal")?.colorNegative()
            }

            return Pair(
                strings.note_split_warn_ratio_one,
                strings.note_split_action_remove_split
            )
        }

        val afterDateOrNullExists = afterSnapExists

        // Colouring marks every problem found. The returned pair names only the first one in
        // priority order, so a row may show more red cells than its note explains.
        if (!isDataExportMode && applyColourValidation) {
            if (priorDateInt == null) {
                row.getCell("prior_split_date")?.colorNegative()
            }
            if (doPostSplitValidation && !afterDateOrNullExists) {
                row.getCell("post_split_date")?.colorNegative()
            }
            if (priorRate == null) {
                row.getCell("prior_split_date")?.colorNegative()
                row.getCell("prior_split_days")?.colorNegative()
                row.getCell("prior_split_price")?.colorNegative()
            }
            if (onSplitRate == null) {
                row.getCell("on_split_date_price")?.colorNegative()
            }
            if (priorRate == null || onSplitRate == null) {
                row.getCell("est_price_post_split")?.colorNegative()
                row.getCell("est_price_delta")?.colorNegative()
            }
            if (invertedExpected != null&& !withinRelativeTolerance(invertedOnSplit, invertedExpected, TOL_ON)) {
                row.getCell("on_split_date_price")?.colorNegative()
                row.getCell("est_price_post_split")?.colorNegative()
                row.getCell("est_price_delta")?.colorNegative()
            }
            if (
                doPostSplitValidation &&
                (!afterDateOrNullExists ||
                invertedExpected == null ||
                invertedNext == null ||
                        !withinRelativeTolerance(invertedNext, invertedExpected, TOL_AFTER)
                        )) {
                row.getCell("post_split_date")?.colorNegative()
                row.getCell("post_split_days")?.colorNegative()
                row.getCell("post_split_price")?.colorNegative()
                row.getCell("post_split_price_delta")?.colorNegative()
            }
        }


        if (priorRate == null) {
            return Pair(
                strings.note_split_warn_no_prior_split_price_found,
                strings.note_split_action_add_price_before_split_date
            )
        }
        if (onSplitRate == null) {
            // With no split-date price, a later price is still compared with the expected price
            // using TOL_AFTER. This only chooses the wording of the note; the row has already
            // failed.
            if (afterDateOrNullExists && invertedExpected != null && invertedNext != null) {
                if (withinRelativeTolerance(invertedNext, invertedExpected, TOL_AFTER)) {
                    return Pair(
                        strings.note_split_warn_no_split_date_price_found + " (" + strings.note_split_warn_later_price_consistent + ")",
                        strings.note_split_action_add_price_on_split_date
                    )
                }
                else
                {
                    return Pair(
                        strings.note_split_warn_no_split_date_price_found + " (" + strings.note_split_warn_later_price_inconsistent + ")",
                        strings.note_split_action_add_price_on_split_date
                    )
                }
            }
            else {
                return Pair(
                    strings.note_split_warn_no_split_date_price_found,
                    strings.note_split_action_add_price_on_split_date
                )
            }
        }

        if (invertedExpected != null && invertedOnSplit != null && !withinRelativeTolerance(invertedOnSplit, invertedExpected, TOL_ON)) {
            return Pair(
                strings.note_split_warn_split_date_found_exp_diff,
                strings.note_split_action_review_correct_split_price
            )
        }
        if (doPostSplitValidation && invertedNext != null && invertedExpected != null && !withinRelativeTolerance(invertedNext, invertedExpected, TOL_AFTER)) {
            return Pair(
                strings.note_split_warn_post_split_date_price_inconsistent,
                strings.note_split_action_review_correct_post_split_price
            )
        }

        // OK
        return Pair("", "")
    }

    override fun goneAway() {
        super.goneAway()
        currencyList?.cleanUp()
    }

    // --------------------------------------------------------------------------------------------------
    // Helper functions
    // --------------------------------------------------------------------------------------------------

    /** Check |actual - expected| <= tol * |expected| with zero guard. */
    private fun withinRelativeTolerance(
        actual: Double?,
        expected: Double?,
        tol: Double
    ): Boolean {
        // A null on either side, or an expected value within EPSILON of zero, returns false, so
        // the row counts as failing rather than passing. For expected = 50 and tol = 0.05, actual
        // must be between 47.5 and 52.5 inclusive.
        if (actual == null || expected == null) return false
        val denom = abs(expected)
        if (denom < EPSILON) return false // cannot test if expected is ~0
        return abs(actual - expected) <= tol * denom
    }

    /**
     * Percentage difference between actual and expected.
     *
     * Positive = actual higher; negative = lower. Returned as a fraction (0.05 = 5%).
     *
     * @param actual Actual price
     * @param expected Expected price.
     * @return Fractional difference i.e. 0.05 = 5%.
     */
    private fun percentageDifference(actual: Double?, expected: Double?): Double? {
        // The result is a fraction of expected. Actual 52 against expected 50 gives 0.04. Null
        // input, or expected within EPSILON_EXPECTED of zero, returns null, which is shown as the
        // missing placeholder.
        if (actual == null || expected == null) return null
        if (abs(expected) < EPSILON_EXPECTED) return null
        return (actual - expected) / expected
    }

    /**
     * Invert a security rate (1 / rate) if ~nonzero.
     *
     * @param rate Snapshot rate.
     * @return Inverted rate (price) or null if near zero.
     */
    private fun safeInvert(rate: Double?): Double? =
        rate?.let { if (abs(it) < EPSILON) null else 1.0 / it }

    /** Missing placeholder. */
    private fun getMissingStr(): String =
        if (isDataExportMode) strings.data_export_code_none else "<" + strings.none.lowercase(Locale.getDefault()) + ">"

    /**
     * Format a price using the security's price display precision.
     *
     * @param currency Security currency.
     * @param rate Inverted rate.
     * @param defaultMaxDecPlaces Fallback precision.
     * @return Formatted price or placeholder if null.
     */
    private fun formatPrice(currency: CurrencyType, rate: Double?, defaultMaxDecPlaces: Int?): String {
        return if (rate != null) {
            // The security's own price decimals take precedence. The report-wide rounding applies
            // only when the security has none, and a null value there is the "Automatic" choice.
            val decimals = currency.getPriceDisplayDecimalPlaces() ?: defaultMaxDecPlaces
            currency.formatRate(rate, dec, decimals, false)
        } else getMissingStr()
    }

    /**
     * Format an integer money value for display or export.
     *
     * @param currency Security currency.
     * @param value Raw integer amount.
     * @param fancy Whether to use fancy formatting.
     * @return Formatted amount.
     */
    private fun formatValue(currency:CurrencyType, value: Long, fancy:Boolean = false):String {
        val securityBalanceText = when {
            isDataExportMode -> currency.format(value, dec)
            fancy -> currency.formatFancy(value, dec)
            else -> currency.formatSemiFancy(value, dec)
        }
        return securityBalanceText
    }

    /**
     * Format a percentage to either a rate pattern (export mode) or human % string.
     *
     * @param percent Fractional percent (0.05 = 5%).
     * @param showPercent Whether to append '%'.
     * @return Formatted percentage or placeholder.
     */
    private fun formatPercent(percent: Double?, showPercent: Boolean = false): String {
        if (percent == null) return getMissingStr()

        if (isDataExportMode) {
            // Export writes the raw fraction with four decimals (0.0412). The screen shows it
            // times 100 with two decimals and an optional " %" suffix (4.12 %).
            return StringUtils.formatRate(percent, dec, 4, true)
        }
        else {
            val text = StringUtils.formatRate(percent * 100, dec, 2, true) + if (showPercent) " %" else ""
            return text
        }
    }

    /**
     * Convert a decimal ratio to a simplified vulgar fraction.
     * @param ratio Raw decimal ratio.
     * @param maxDen Maximum allowed denominator.
     * @return Pair (formatted fraction, decimal string).
     */
    private fun formatSplitRatioStrings(
        ratio: Double,
        maxDen: Int = 1000,
    ): Pair<String, String> {
        // Non-finite, zero and negative ratios cannot be expanded into a fraction and are shown as
        // "?:?" with the raw decimal.
        if (!ratio.isFinite() || ratio <= 0.0) return Pair("?:?", ratio.toString())

        // Continued fraction expansion
        var x = ratio
        var a0 = floor(x).toLong()
        if (a0 < 0) a0 = 0

        var p0 = a0
        var q0 = 1L
        var p1 = 1L
        var q1 = 0L

        var frac = x - a0

        // Builds successive convergents p0/q0 of the continued fraction. For 1.5: a0 = 1,
        // remainder 0.5, next term 2, so p = 2*1 + 1 = 3 and q = 2*1 + 0 = 2, giving 3:2. For 0.5
        // it gives 1:2. The 1e-12 cutoff stops on float noise; 1/3 ends at 1:3 instead of chasing
        // a remainder near 1e-16.
        while (q0 <= maxDen && frac > 1e-12) {
            x = 1.0 / frac
            val ai = floor(x).toLong()
            val p2 = ai * p0 + p1
            val q2 = ai * q0 + q1
            // shift
            p1 = p0; q1 = q0
            p0 = p2; q0 = q2
            if (q0 > maxDen) break
            a0 = ai
            frac = x - a0
        }

        // Fall back to the previous convergent if the denominator is too large
        var num = p0
        var den = q0
        // If the last convergent's denominator is over maxDen, the previous one is used. That
        // keeps the denominator at most maxDen (1000 by default), at the cost of exactness.
        if (den > maxDen) {
            num = p1
            den = q1
        }

        val vulgar = if (isDataExportMode)  "$num:$den" else strings.vulgar_ratio_format.replace("{antecedent}", num.toString()).replace("{consequent}", den.toString())
        // The decimal form always keeps six places, because the fraction may be an approximation.
        val decimal = StringUtils.formatRate(ratio, dec, 6, false)
        return Pair(vulgar, decimal)
    }

    /**
     * Days difference formatted with explicit sign, empty if either date missing.
     *
     * @param firstDateInt Base date.
     * @param secondDateInt Other date.
     * @return ("+X" | "-X" | blank).
     */
    private fun daysBetweenSplits(firstDateInt: Int?, secondDateInt: Int?): String {
        if (firstDateInt== null || secondDateInt== null) return ""

        val days = DateUtil.calculateDaysBetween(firstDateInt, secondDateInt)
        // "%+d" always writes a sign, e.g. "+3", "-2" or "+0". A missing date gives an empty
        // string rather than the missing placeholder.
        return String.format("%+d", days)
    }

    /** Initialize security selection UI. */
    private fun setupSecuritySplitsSelector() {
        // Only securities with at least one split are offered for selection.
        currencyList?.cleanUp()
        currencyList = CurrencySelectList(mdGUI, book, object : CurrencySearch {
            override fun matches(curr: CurrencyType): Boolean =
                curr.getCurrencyType() == CurrencyType.Type.SECURITY && curr.splits.isNotEmpty()
        })
    }

    /**
     * Get or build the rounding precision choice combo box.
     *
     * @param initialSelection If non-null attempt to pre-select this value.
     * @param defaultLabel Label for the 'Automatic' option.
     * @param comboChoice Existing combo (optional).
     * @return Populated combo box.
     */
    private fun getDecimalsPlacesChoice(initialSelection : Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice?>? = null) : JComboBox<IntDisplayChoice?> {
        val decimalChoice = comboChoice ?: run {
            JComboBox<IntDisplayChoice?>().also { combo ->
                val min  = 0
                val max = 20
                // Entries are the null "Automatic" choice followed by 0 to 20, 22 items in all.
                for (num in listOf<Int?>(null) + (min..max)) {
                    val rateDisplayDec = num?.toString() ?: defaultLabel
                    combo.addItem(IntDisplayChoice(num, rateDisplayDec))
                }
            }
        }

        // The combo is reset to the first entry, "Automatic" (null), on each call. Only a non-null
        // saved value within 0..20 is reselected; anything else stays Automatic.
        decimalChoice.selectedIndex = 0
        if (initialSelection != null) {
            for (i in 0 until decimalChoice.itemCount) {
                val item = decimalChoice.getItemAt(i)
                if (item?.value != null && item.value == initialSelection) {
                    decimalChoice.selectedIndex = i
                    break
                }
            }
        }

        return decimalChoice
    }

    /**
     * Add a separator row (display-only). Returns null when exporting.
     *
     * @param report The report to add the separator row to.
     * @return ReportRow or null in export mode.
     */
    private fun addSepRow(report: Report2): ReportRow? {
        // Separators are screen-only. Export gets null and no row.
        return if (!isDataExportMode) report.addSeparatorRow() else null
    }

    /**
     * Helper which runs action on each present column.
     *
     * @param report Target report.
     * @param columns Column IDs.
     * @param action Lambda executed per column.
     */
    private fun forEachColumn(report: Report2, columns: List<String>, action: (ReportColumn) -> Unit) {
        for (cName in columns) {
            report.getColumn(cName)?.let { action(it) }
        }
    }

    /**
     * Replaces the nth occurrence of [old] with [replacement] in [text].
     *
     * @param text Source string.
     * @param old Substring to search for.
     * @param replacement New substring.
     * @param which 1-based occurrence index.
     * @param defaultToLast If occurrence missing, use last instead of first.
     * @return Possibly modified string.
     */
    private fun replaceNth(
        text: String,
        old: String,
        replacement: String,
        which: Int = 1,
        defaultToLast: Boolean = true
    ): String {
        // Finds every start position of old. For ("a b c d", " ", "\n", 2) the result is "a b\nc
        // d". With fewer than which matches, the last or first match is used per defaultToLast.
        // With no match, the text is returned unchanged.
        val indices = text.indices.filter { text.startsWith(old, it) }
        if (indices.isEmpty()) return text

        val targetIndex = when {
            which in 1..indices.size -> indices[which - 1]
            defaultToLast -> indices.last()
            else -> indices.first()
        }

        // Manual replace at index
        return buildString(text.length + (replacement.length - old.length)) {
            append(text.substring(0, targetIndex))
            append(replacement)
            append(text.substring(targetIndex + old.length))
        }
    }

    /**
     * Appends the currency ID (namely ticker for security accounts and ISO id for other currencies) to the secId name
     * for displayed tables in the Pelnovia UI, where this relationship is not already clear.
     */
    private fun getCurrencySuffix(type:CurrencyType, targetCurr: CurrencyType?, alwaysAdd: Boolean): String {
        return when {
            !alwaysAdd && isDataExportMode -> ""
            alwaysAdd -> " (${getCurrencyIDStr(type)})"
            type == targetCurr -> ""
            else -> " (${getCurrencyIDStr(type)})"
        }
    }

    /**
     * Get a string representing the currency type passed into the method
     */
    private fun getCurrencyIDStr(type:CurrencyType):String {
        // A security's non-blank ticker is preferred, then a non-blank ID string, then "?".
        val idString = type.takeIf { it.getCurrencyType() == CurrencyType.Type.SECURITY}?.tickerSymbol?.takeIf { it.isNotBlank() }
            ?: type.getIDString().takeIf { it.isNotBlank() }
            ?: "?"

        return idString
    }

    /**
     * Set the record key for the ReportRow
     *
     * @param row the ReportRow to set the key on
     * @param key the value which should be set as the record key for this row
     */
    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell?
    {
        val xprt_key_str = getLabelify(getLabelify(strings.xprt_key) + key.description(strings))
        val recKeyDescription = "$xprt_key_str'${key.name}'"

        // The record key is added to the row tooltip only on screen with debug enabled, appended
        // after any existing description.
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            row.description = row.description?.takeIf { it.isNotBlank() }
                ?.let { "$it; $recKeyDescription" }
                    ?: recKeyDescription
        }

        return row.getCell("record_key")?.text(key.name)?.description(recKeyDescription)
    }

    /**
     * Colours the cells as negative or inactive as appropriate to the state, and adds a combined
     * status description to them.
     */
    private fun addStatusColorAndDescriptionToCells(
        usuallyExcludeNW: Boolean,
        isInactive: Boolean,
        isHidden: Boolean = false,
        cell1: ReportCell?,
        cell2: ReportCell? = null,
        cell3: ReportCell? = null
    ) {
        if (isDataExportMode) return
        if (cell1 == null && cell2 == null && cell3 == null) return

        val existingDescription = cell1?.description
        // The net-worth flag takes precedence: those cells are coloured negative, and the inactive
        // state is not shown as inactive colouring.
        val netWorthDescription = if (usuallyExcludeNW) getLabelify(strings.net_worth) + strings.no else null
        val accountInactive = if (isInactive) strings.account_is_inactive else null
        val hidden = if (isHidden) strings.hide else null

        // An existing description on cell1 is kept first and becomes part of the description given
        // to all three cells.
        val description = listOfNotNull(existingDescription, netWorthDescription, accountInactive, hidden)
            .let { if (it.isEmpty()) null else it.joinToString("; ") }

        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        }
        else {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }

        description?.also {
            cell1?.description(it)
            cell2?.description(it)
            cell3?.description(it)
        }
    }
    /**
     * True only in export with totals switched off.
     */
    private fun shouldSkipTotalsWhenDataExport() = isDataExportMode && !WRITE_DATA_EXPORT_TOTALS

}
