/*
 * Builds a cash flow report that splits a chosen date range into columns by interval and shows one
 * row per source or destination item, then total rows and balance summaries. The parent detailed
 * cash-flow report supplies the shared controls, settings loading, amount gathering and summary
 * rows. This class adds an interval chooser, lays out the columns, and overrides how item and
 * balance rows are drawn. addSpecificControls must run before setSpecificParameters or generate,
 * because both dereference the chooser it creates. generate collects settings into a SyncRecord,
 * adds sorted item rows while summing per-column totals in base currency and, when one exists, the
 * primary local currency, then appends total rows and summaries and stores the settings.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.TotalAmount
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.controller.time.GraphInterval
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import javax.swing.JLabel

class RealCashFlowReport : RealDetailedCashFlowReport() {

    /**
     * Stays null until addSpecificControls runs; the later uses of it with !! rely on that order.
     */
    private var intervalChoice: IntervalChooser? = null    // date interval selection widget


    override fun getName(): String {
        return mdGUI.strings().report_cash_flow
    }


    /**
     * Puts the label in grid column 1 and the chooser in column 2 on row y, then returns the next
     * free row so the caller can keep laying out controls below it.
     */
    override fun addSpecificControls(y: Int): Int {
        var y = y
        // add the date interval selection widget
        intervalChoice = IntervalChooser(mdGUI, true, arrayOf(
            TimeInterval.NONE,
            TimeInterval.WEEK,
            TimeInterval.MONTH,
            TimeInterval.QUARTER,
            TimeInterval.FISCAL_QUARTER,
            TimeInterval.YEAR,
            TimeInterval.FISCAL_YEAR
        ), 0)
        configPanel.add(JLabel(UiUtil.getLabelText(this.mdGUI, "graph_groupby")),
            GridC.getc(1, y).label())
        configPanel.add(intervalChoice, GridC.getc(2, y++).field())
        return y
    }

    override fun setSpecificParameters(settings: SyncRecord) {
        // The chooser changes only when a saved "group_by" value exists; without one it keeps its
        // current selection.
        if (settings.containsKey("group_by")) {
            intervalChoice!!.selectFromParams(settings.getStr("group_by", ""))
        }
    }


    override fun generate(): Any {
        val config = SyncRecord()                               // configuration
        loadSettingsFromPreferences()                           // load persistent settings
        val filterTags = _filterTagsCheckbox?.isSelected ?: false  // get setting from UI
        val tags = _tagsField?.selectedTags                     // get setting from UI
        if (filterTags) {                                       // store in report settings, but only
            config["tags2"] = tags                              // if it's enabled for this report
        }
        config.remove("tags")                     // remove old tag setting

        // load the configuration information
        val totalDateRange = dateRanger.dateRange             // get range of dates to report on
        dateRanger.storeToParameters(config)                  // store date range parameters in config
        val interval: TimeInterval = intervalChoice!!.selectedInterval    // get & store date interval setting
        config["group_by"] = interval.configKey
        // Each element of dateRanges becomes one amount column. For example, if MONTH splits the
        // range into three ranges, totalColumn is true and columnCount is 5: label, three months
        // and total.
        val dateRanges = TimeIntervalUtil.getDateIntervalList(             // split date range based on interval
                _dateFormat, totalDateRange, interval)
        val numColumns = dateRanges.size                        // set the column count
        val totalColumn = numColumns > 1                        // show total column if more than one date range
        var columnCount = if (totalColumn) // set total number of columns
            numColumns + 2
        else
            numColumns + 1
        val di = DisplayInfo(            // create DisplayInfo object
            dec, _dateFormat, numColumns, 1, totalColumn, false, false, false)

        // create report
        val rpt = Report2()
        rpt.title = name
        rpt.subTitle = totalDateRange.format(_dateFormat)

        // add columns for category and total
        rpt.addColumn("source_dest").title(ColumnType.source_dest.getTitle(strings)).defaultAlignment(
                        CellStyle.Alignment.LEFT)
        // columnCount is 2 only when a single range leaves no total column, and that case gets one
        // column named "amount" instead of a date-titled one.
        if (columnCount == 2) {
            rpt.addColumn("amount").title(ColumnType.amount.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT)
        } else {
            for (i in 1..numColumns) {
                rpt.addColumn().title(dateRanges[i - 1]!!.toTitleString(_locale)).defaultAlignment(
                                CellStyle.Alignment.RIGHT)
            }
            if (totalColumn) {
                rpt.addColumn("total").title(strings.total).defaultAlignment(CellStyle.Alignment.RIGHT)
            }
        }

        // Pinning keeps the label and total columns in view while scrolling wide reports; it is
        // skipped in data export mode and when there is no total column.
        if (!isDataExportMode && totalColumn) {
            rpt.leftPinnedColumnID = "source_dest"
            rpt.rightPinnedColumnID = "total"
        }

        // accumulate totals per category in the item arrays
        val baseCurr = book.currencies.baseType // base currency info
        val accountFilter = _accountList!!.accountFilter
        val sourceAccounts = accountFilter.buildIncludedAccountList(book)
        config["accounts"] = GraphReportUtil.encodeAcctList(_accountList)
        val srcAcctFilter = accountFilter.acctSearch

        // Amounts are gathered up to the end date of the last range, and the map's values become
        // the item rows.
        val items = buildAmounts(
            filterTags,
            tags,
            dateRanges!!,
            srcAcctFilter!!,
            di,
            dateRanges[dateRanges.size - 1]!!.endDateInt)
        // An empty result is only logged; the report still gets its total rows and summaries.
        if (items.isEmpty()) {
            AppDebug.DEBUG.log("RealCashFlowReport: No transactions found to report...")
        }

        // compute totals
        val numericColumnCount = if (totalColumn) // number of columns that can contain amounts
            numColumns + 1
        else
            numColumns
        val totalBase = arrayOfNulls<TotalAmount>(numericColumnCount)
        val totalLocal = arrayOfNulls<TotalAmount>(numericColumnCount)

        for (i in totalBase.indices) {
            // local totals are only kept when there is a primary local currency
            primaryLocalCurrency?.let {
                totalLocal[i] = TotalAmount(it)
            }
            totalBase[i] = TotalAmount(baseCurr)
        }

        // sort cash flow items
        val itemList = ArrayList(items.values)
        // The rows follow CashFlowItem's natural ordering.
        itemList.sort()

        // display cash flow items (collecting totals in the process)
        var grandTotalBase = 0L
        var grandTotalLocal = 0L

        for (item in itemList) {
            addItemRow(rpt, item, di.amountOffset, di.hasTotal)

            for (i in 0 until numericColumnCount) {
                // local totals are only kept when there is a primary local currency
                primaryLocalCurrency?.let {
                    if (totalLocal[i] == null) {
                        totalLocal[i] = TotalAmount(it)
                    }
                }

                if (totalBase[i] == null) {
                    totalBase[i] = TotalAmount(baseCurr)
                }

                // Index numColumns exists only when a total column is shown. It takes the last
                // range's end date, so with three monthly ranges slot 3 is dated at the end of the
                // third month, while slots 0 to 2 use the end of their own range.
                val colIntervalDateInt = if (i > dateRanges.size - 1)
                    dateRanges[dateRanges.size - 1]!!.endDateInt
                else
                    dateRanges[i]!!.endDateInt
                val colIntervalDate: Int = colIntervalDateInt

                // Local totals use each item's value currency, and base totals use the item's base
                // currency, each with the column's end date.
                if (primaryLocalCurrency != null) {
                    totalLocal[i]!!.incrementBy(item.amtsLocal[i], item.valueCurrType, colIntervalDate)
                }
                totalBase[i]!!.incrementBy(item.amtsBase[i], item.base, colIntervalDate)
            }

            // Grand totals come from each item's own totals, not from the per-column accumulators.
            grandTotalLocal += item.totalLocal
            grandTotalBase += item.totalBase
        }

        // add total rows
        primaryLocalCurrency?.let {
            // The local-currency total row comes first and is marked GRAND. The base row is marked
            // GRAND only when there is no local currency, so exactly one total row carries that
            // style.
            val totalRow = addTotalRow(
                rpt,
                totalLocal,
                grandTotalLocal,
                di.amountOffset,
                it,
                di.hasTotal,
                false,
                true)
            totalRow.defaultTotal = CellStyle.Total.GRAND
        }

        var totalRow: ReportRow = addTotalRow(rpt, totalBase, grandTotalBase, di.amountOffset, baseCurr, di.hasTotal, false, true)
        if (primaryLocalCurrency == null) {
            totalRow.defaultTotal = CellStyle.Total.GRAND
        }

        primaryLocalCurrency?.let {
            // With a local currency, its summary comes first, followed by a separator and then the
            // base-currency summary.
            addCashFlowSummary(rpt, sourceAccounts!!, items, totalDateRange, dateRanges, di, it)
            rpt.addSeparatorRow()
        }
        addCashFlowSummary(rpt, sourceAccounts!!, items, totalDateRange, dateRanges, di, baseCurr)


        // store report settings
        storeReportSettings(config, rpt)
        return rpt
    }

    /**
     * Draws one item row from its local amounts only, with an offset of amountOffset columns after
     * the label cell.
     */
    private fun addItemRow(
        rpt: Report2, item: CashFlowItem, amountOffset: Int, hasTotal: Boolean
    ) {
        // Every amount is shown negated, so inflows and outflows appear with the report's sign
        // convention.
        val SIGN = -1
        val totalColumns = item.amtsLocal.size + amountOffset
        val row = rpt.addRow()
        row.addCell(item.label).colorInactive(item.inactive)
            var runningTotal = 0L
            for (i in amountOffset until totalColumns) {
                val value = SIGN * item.amtsLocal[i - amountOffset]
                if (hasTotal) {
                    // The last slot's own stored value is ignored, and the cell shows the sum of
                    // the negated earlier columns. With offset 1 and amtsLocal [100, -50, x], the
                    // cells read -100, 50 and a bold total of -50.
                    if (i == totalColumns - 1) { // total column
                        row.addCell(item.formatValue(runningTotal)).colorForAmount(runningTotal).alignRight()
                            .styleBold()
                    } else { // just a regular column
                        runningTotal += value
                        row.addCell(item.formatValue(value)).colorForAmount(value).alignRight()
                    }
                } else {
                    row.addCell(item.formatValue(value)).colorForAmount(value).alignRight()
                }

            }
        // The outside account becomes the row's reference.
        row.defaultReference = item.outsideAcct
    }

    /**
     * Draws one balance row, applying shouldNegate to each column; in the total column the start
     * and end balances pick specific periods instead.
     */
    override fun addBalanceRow(
        rpt: Report2,
        labelKey: String?,
        intervals: Array<GraphInterval>?,
        starts: Boolean,
        currency: CurrencyType,
        balance: LongArray,
        di: DisplayInfo,
        shouldNegate: Boolean,
        isStartBalance: Boolean,
        isEndBalance: Boolean) {

        val totalColumns = balance.size + di.amountOffset
        val SIGN = (if (shouldNegate) -1L else 1L)
        val row = rpt.addRow()
        row.addCell(mdGUI.getStr(labelKey))
        var runningTotal: Long
        for (i in di.amountOffset until totalColumns) {
            // Despite its name, runningTotal holds only this column's signed value, because
            // nothing accumulates across columns.
            runningTotal = SIGN * balance[i - di.amountOffset]
            if (di.hasTotal) {
                if (i == totalColumns - 1) { // total column
                    // Start and end balances show the unsigned first-period and last-period
                    // values. With balance [1000, 1200, 1500, x], the start row's total reads 1000
                    // and the end row's total reads 1500.
                    if (isStartBalance) {
                        row.addCell(currency.formatFancy(balance[0], dec)).colorForAmount(balance[0]).alignRight()
                            .styleBold()
                    } else if (isEndBalance) {
                        row.addCell(currency.formatFancy(balance[balance.size - 2], dec)).colorForAmount(balance[balance.size - 2]).alignRight()
                            .styleBold()
                    } else {
                        row.addCell(currency.formatFancy(runningTotal, dec)).colorForAmount(runningTotal).alignRight()
                            .styleBold()
                    }
                } else { // just a regular column
                    row.addCell(currency.formatFancy(runningTotal, dec)).colorForAmount(runningTotal).alignRight()
                }
            } else {
                // Without a total column, every balance cell is bold.
                row.addCell(currency.formatFancy(runningTotal, dec)).colorForAmount(runningTotal).alignRight()
                    .styleBold()
            }
        }
        // Clearing the total marker and style keeps balance rows from being formatted like the
        // total rows.
        row.defaultTotal = CellStyle.Total.NONE
        row.defaultStyle = CellStyle.Style.PLAIN
    }

}
