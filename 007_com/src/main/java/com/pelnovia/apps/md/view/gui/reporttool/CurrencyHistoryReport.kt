/*
 * Builds a report of each selected currency's exchange rate history over a chosen date range.
 * getConfigPanel creates the date ranger layout, the currency selector and the rounding combo.
 * setParameters and generate both depend on those widgets existing. generate reads the widgets,
 * saves their values into a SyncRecord, defines the columns, and calls generateRateReport. For
 * each currency, generateRateReport writes a header row, one row per in-range snapshot and an
 * average row. In data export mode, several hidden columns are shown, separators are dropped, and
 * header and average rows can be left out through the companion flag.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList
import com.pelnovia.awt.GridC

import java.awt.Component

import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class CurrencyHistoryReport : ReportGenerator() {

    companion object {
        @JvmField
        var WRITE_DATA_EXPORT_TOTALS = true
    }

    /**
     * Each constant's name is used as its column ID, and the declaration order fixes the column
     * order in generate.
     */
    private enum class ColumnID {
        currency, currency_id, date, rate, rate_inverted, status, record_key
    }

    /**
     * Tags each row by kind: CHH for the currency header row, CHR for each rate row, and CHT for
     * the average row.
     */
    private enum class RecordKey {
        CHH, CHR, CHT;

        fun description(strings: MDStrings): String {
            return when (this) { CHH -> strings.xprt_key_chh; CHR -> strings.xprt_key_chr; CHT -> strings.xprt_key_cht }
        }
    }

    /**
     * This settings key is written by generate and read back by setParameters.
     */
    private val PARAM_DEFAULT_ROUNDING = "default_rounding"

    /**
     * A null value stands for the automatic choice. toString supplies the label that the combo box
     * shows.
     */
    private data class IntDisplayChoice(val value: Int?, val stringValue: String) {
        override fun toString(): String = stringValue
    }

    private var currencyList: CurrencySelectList? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null

    override fun getName(): String = strings.currency_rate_history

    override fun canGenerateExportData(): Boolean = true

    override fun getExportKeyDescriptions() = RecordKey.entries.associate { it.name to it.description(strings) }

    /**
     * The panel is built first, with reset forcing a rebuild, so that currencyList and the
     * rounding combo exist before saved values are restored into them.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val loadedSettings = checkForDefaultSettings(settings, reset)!!
        dateRanger.loadFromParameters(loadedSettings)
        // Falls back to the "accounts" key when no "currencies" entry is stored.
        currencyList?.restoreSelection(loadedSettings.getString("currencies", loadedSettings.getString("accounts")))
        // Passing the existing combo means only its selection changes. No new box is created.
        getDecimalsPlacesChoice(loadedSettings.getInt(PARAM_DEFAULT_ROUNDING), strings.automatic, displayDecimalsChoice)
    }

    /* Build the parameter gui for this report type */
    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // Returns the cached panel unless a reset is requested.
        if (configPanel != null && !reset) return configPanel!!
        setupConfigPanel(reset)
        setupCurrencySelector()
        displayDecimalsChoice = getDecimalsPlacesChoice(null, strings.automatic, null)
        var y = 0
        // y moves down by the number of rows the date ranger used. The currency list then takes
        // the next row, and its weights let it absorb extra space.
        y += dateRanger.addToPanel(configPanel!!, 1, y, true)
        currencyList!!.layoutComponentUI()
        configPanel!!.add(currencyList!!.view as Component, GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
        configPanel!!.add(JLabel(strings.default_price_rounding.getLabelify()), GridC.getc(1, y).label())
        configPanel!!.add(displayDecimalsChoice as Component, GridC.getc(2, y++).field())
        return configPanel!!
    }

    /* Generate the report for the specified parameters and return the Report object */
    @Throws(Exception::class)
    override fun generate(): Any? {
        loadSettingsFromPreferences()
        val config = SyncRecord()
        val selectedCurrencies = currencyList!!
        // The combo always holds items, because getDecimalsPlacesChoice fills 22 entries.
        val roundingChoice = displayDecimalsChoice!!.selectedItem!!
        val dateRange = dateRanger.dateRange
        dateRanger.storeToParameters(config)
        config.put("currencies", selectedCurrencies.encodeSelection())
        // A null value means automatic, and it is stored as null.
        val defaultRounding = (roundingChoice as IntDisplayChoice).value
        config.put(PARAM_DEFAULT_ROUNDING, defaultRounding)
        val rpt = Report2()
        var subTitleStr: String
        // For all dates, the subtitle also shows the range's actual start and end dates.
        if (dateRange.isAllDates) {
            subTitleStr = strings.all_dates + " (" + _dateFormat.format(dateRange.startDateInt) + " - " + _dateFormat.format(dateRange.endDateInt) + ")"
        } else {
            subTitleStr = dateRange.format(_dateFormat)
        }
        // Export info receives only the bare all-dates label, without the expanded range.
        rpt.exportInfo["DATE_RANGE"] = if (dateRange.isAllDates) strings.all_dates else subTitleStr
        rpt.setTitle(getName())
        rpt.setSubTitle(subTitleStr)
        rpt.setHideBlankColumns(false)
        // The ID, date, status and record key columns are visible only in data export mode.
        for (col in ColumnID.entries) {
            when(col) {
                ColumnID.currency -> rpt.addColumn(col.name).title(strings.currency)
                ColumnID.currency_id -> rpt.addColumn(col.name).title(strings.currency_id).hidden(!isDataExportMode)
                ColumnID.date -> rpt.addColumn(col.name).title(strings.table_column_date).hidden(!isDataExportMode)
                ColumnID.rate -> rpt.addColumn(col.name).title(strings.table_column_rate).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.rate_inverted -> rpt.addColumn(col.name).title(strings.table_column_rate_inverted).defaultAlignment(CellStyle.Alignment.RIGHT)
                ColumnID.status -> rpt.addColumn(col.name).title(strings.status).hidden(!isDataExportMode)
                ColumnID.record_key -> rpt.addColumn(col.name).title(strings.export_record_key).hidden(!isDataExportMode).description(strings.xprt_key)
            }
        }
        if (!isDataExportMode) rpt.setLeftPinnedColumnID(ColumnID.currency.name)
        val success = generateRateReport(rpt, dateRange, selectedCurrencies.selectedCurrencies, defaultRounding)
        // Returns null when no currency passes the filter or no snapshot falls in the range. In
        // that case the settings are not stored.
        if (!success) return null
        storeReportSettings(config, rpt)
        return rpt
    }

    private fun generateRateReport(report: Report2,
                                   dateRange: DateRange,
                                   selectedCurrencies: List<CurrencyType>,
                                   defaultRounding: Int?): Boolean {
        // Drops non-currency types and duplicates. The result is made mutable so it can be sorted
        // in place.
        val currencies = selectedCurrencies
                .filter { currency -> currency.currencyType == CurrencyType.Type.CURRENCY }
                .distinct()
                .toMutableList()
        if (currencies.isEmpty()) return false
        currencies.sortWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)
        var overallNumRates = 0
        for (currency in currencies) {
            var totRates = 0.0
            var totInvertedRates = 0.0
            var numRates = 0
            // The currency's hideInUI flag marks every one of its rows as inactive.
            val lastCurrencyHidden = currency.hideInUI
            for (snap in currency.snapshots) {
                // The header is written only when the first in-range snapshot is met, so a
                // currency with no rates in the range produces no rows at all.
                if (!dateRange.containsInt(snap.dateInt)) continue
                if (numRates == 0 && !shouldSkipTotalsWhenDataExport()) {
                    // section header for each currency
                    val idString = currency.idString
                    val currPrefix = currency.prefix
                    val currSuffix = currency.suffix
                    // Trailing whitespace is trimmed. For id EUR with prefix € and an empty
                    // suffix, " € " becomes " €", giving " (EUR €)". With both empty, the result
                    // is " (EUR)".
                    val currNameSuffix = " ($idString${" $currPrefix $currSuffix".replace(Regex("\\s+$"), "")})"
                    val hdrRow = report.addRow()
                    val currCell = hdrRow.getCell(ColumnID.currency.name)?.text(currency.name + if (!isDataExportMode) currNameSuffix else "")
                    if (currCell != null && !isDataExportMode) {
                        addStatusColorAndDescriptionToCells(false, lastCurrencyHidden, false, currCell, null, null)
                        currCell.styleBold()
                    }
                    hdrRow.getCell(ColumnID.currency_id.name)?.text(currency.idString)
                    hdrRow.getCell(ColumnID.status.name)?.text(if (lastCurrencyHidden) strings.account_is_inactive else null)
                    addRecordKey(hdrRow, RecordKey.CHH)
                    hdrRow.defaultReference = currency
                }
                // The rate column shows the reciprocal of the stored rate, and the inverted column
                // shows the stored value. For example, a stored 0.8 displays as 1.25.
                val rate = invertRate(snap.rate)
                val invertedRate = snap.rate
                val row = report.addRow()
                // On screen, the header row already names the currency, so this cell shows the
                // date. In export, the name is repeated on every row.
                val currCell = row.getCell(ColumnID.currency.name)?.text(if (isDataExportMode) currency.name else _dateFormat.format(snap.dateInt))
                row.getCell(ColumnID.currency_id.name)?.text(currency.idString)
                row.getCell(ColumnID.date.name)?.text(_dateFormat.format(snap.dateInt))
                row.getCell(ColumnID.rate.name)?.text(formatRate(currency, rate, dec, defaultRounding))
                row.getCell(ColumnID.rate_inverted.name)?.text(formatRate(currency, invertedRate, dec, defaultRounding))
                row.getCell(ColumnID.status.name)?.text(if (lastCurrencyHidden) strings.account_is_inactive else null)
                addRecordKey(row, RecordKey.CHR)
                if (!isDataExportMode) {
                    addStatusColorAndDescriptionToCells(false, lastCurrencyHidden, false, currCell, null, null)
                    row.visibleCells.forEach { it.colorInactive(lastCurrencyHidden) }
                }
                row.defaultReference = currency
                // The sums add the displayed values, so the average is the mean of the
                // reciprocals. For example, stored rates of 0.5 and 0.25 give rates of 2 and 4, an
                // average of 3, and an inverted average of 0.375.
                totRates += rate
                totInvertedRates += invertedRate
                numRates++
            }
            overallNumRates += numRates
            if (numRates > 0 && !shouldSkipTotalsWhenDataExport()) {
                val avgRate = totRates / numRates
                val avgInvertedRate = totInvertedRates / numRates
                // add average line per currency
                val row = report.addRow()
                // In export, the currency name is appended to the average label. On screen, the
                // label stands alone and is right-aligned.
                val currCell = row.getCell(ColumnID.currency.name)?.text(strings.graph_avg + if (isDataExportMode) currency.name else "")?.also { cell -> if (!isDataExportMode) cell.alignRight() }
                row.getCell(ColumnID.currency_id.name)?.text(currency.idString)
                row.getCell(ColumnID.rate.name)?.text(formatRate(currency, avgRate, dec, defaultRounding))
                row.getCell(ColumnID.rate_inverted.name)?.text(formatRate(currency, avgInvertedRate, dec, defaultRounding))
                row.getCell(ColumnID.status.name)?.text(if (lastCurrencyHidden) strings.account_is_inactive else null)
                addRecordKey(row, RecordKey.CHT)
                if (!isDataExportMode) {
                    addStatusColorAndDescriptionToCells(false, lastCurrencyHidden, false, currCell, null, null)
                    row.visibleCells.forEach { it.colorInactive(lastCurrencyHidden) }
                    row.defaultStyle = CellStyle.Style.BOLD
                    row.defaultTotal = CellStyle.Total.SUBTOTAL
                }
                row.defaultReference = currency
                // add currency separator lines
                addSepRow(report)
            }
        }
        // Succeeds if at least one snapshot was written for any currency.
        return overallNumRates > 0
    }

    override fun goneAway() {
        super.goneAway()
        currencyList?.cleanUp()
    }

    private fun setupCurrencySelector() {
        // Offers only currency-type entries and excludes the book's base currency.
        currencyList = CurrencySelectList(mdGUI, book, object : CurrencySearch() {
            override fun matches(curr: CurrencyType?): Boolean {
                return (curr != null
                        && curr.currencyType == CurrencyType.Type.CURRENCY
                        && curr != curr.table.getBaseType())
            }
        })
    }

    /**
     * When no combo is passed, creates one with automatic (null) first, followed by 0 through 20.
     * Index 0 stays selected when initialSelection is null or matches no item.
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice>?): JComboBox<IntDisplayChoice> {
        val decimalChoice = (comboChoice ?: JComboBox<IntDisplayChoice>().apply {
            val choices = listOf(null) + (0..20).toList()
            choices.forEach { i -> this.addItem(IntDisplayChoice(i, i?.toString() ?: defaultLabel)) }
        })
        decimalChoice.selectedIndex = 0
        if (initialSelection == null) return decimalChoice
        for (i in 0 until decimalChoice.itemCount) {
            val item = decimalChoice.getItemAt(i)
            if (item.value != null && item.value == initialSelection) {
                decimalChoice.selectedIndex = i
                return decimalChoice
            }
        }
        // if the initial selection did not match any existing option, the first option stays selected
        return decimalChoice
    }

    private fun formatRate(currency: CurrencyType, rate: Double, decimalChar: Char, defaultMaxDecPlaces: Int?): String {
        // The currency's own price decimal setting overrides the report default. If both are null,
        // null is passed on.
        val maxDecimals = currency.priceDisplayDecimalPlaces ?: defaultMaxDecPlaces
        return StringUtils.formatRate(rate, decimalChar, maxDecimals)
    }

    private fun addSepRow(report: Report2): ReportRow? {
        // don't add separator rows in the data export
        return if (!isDataExportMode) report.addSeparatorRow() else null
    }

    private fun addRecordKey(row: ReportRow, key: RecordKey): ReportCell? {
        // Combines the labelled description of the key with its quoted name, for example the CHR
        // description followed by 'CHR'.
        val descStr = (strings.xprt_key.getLabelify() + key.description(strings)).getLabelify() + "'${key.name}'"
        if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
            // when debug is enabled, show the record key as part of the row's description
            val existingDesc = row.description?.ifBlank { null }
            // Appends the new text to any non-blank existing description, separated by "; ".
            row.description = existingDesc?.let { "$it; $descStr" } ?: descStr
        }
        return row.getCell(ColumnID.record_key.name)?.text(key.name)?.description(descStr)
    }

    private fun invertRate(rate: Double): Double {
        // A zero rate stays zero, so no division by zero is attempted.
        return if (rate == 0.0) 0.0 else 1.0/rate
    }

    /**
     * Every call in this class passes false for usuallyExcludeNW and isHidden, so only the
     * inactive colouring and note apply here.
     */
    private fun addStatusColorAndDescriptionToCells(usuallyExcludeNW: Boolean, isInactive: Boolean, isHidden: Boolean, cell1: ReportCell?, cell2: ReportCell?, cell3: ReportCell?) {
        if (isDataExportMode) return
        if (cell1 == null && cell2 == null && cell3 == null) return
        // Merges the first cell's existing description with the status notes, joined by "; ". The
        // result is null when there is nothing to add.
        val desc = listOfNotNull(
            cell1?.description,
            if (usuallyExcludeNW) strings.net_worth.getLabelify() + strings.no else null,
            if (isInactive) strings.account_is_inactive else null,
            if (isHidden) strings.hide else null,
        ).ifEmpty { null }?.joinToString("; ")
        if (usuallyExcludeNW) {
            cell1?.colorNegative()
            cell2?.colorNegative()
            cell3?.colorNegative()
        } else {
            cell1?.colorInactive(isInactive || isHidden)
            cell2?.colorInactive(isInactive || isHidden)
            cell3?.colorInactive(isInactive || isHidden)
        }
        if (desc != null) {
            cell1?.description(desc)
            cell2?.description(desc)
            cell3?.description(desc)
        }
    }

    /**
     * True only in data export mode when WRITE_DATA_EXPORT_TOTALS is false.
     */
    private fun shouldSkipTotalsWhenDataExport(): Boolean = isDataExportMode && !Companion.WRITE_DATA_EXPORT_TOTALS

}
