/*
 * Builds a transfers report from the user's settings. It splits the chosen date range into
 * intervals using the group-by choice and makes one right-aligned amount column per interval, plus
 * a total column when there is more than one interval. It then fills a transfers-in section, a
 * transfers-out section and a grand-total row. While it builds the report, generate records every
 * setting it uses into a SyncRecord and stores that record with the report. addSpecificControls
 * creates the group-by chooser that generate and setSpecificParameters dereference with !!, so it
 * must run before either of them.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.time.TimeInterval
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil
import com.pelnovia.apps.md.view.gui.IntervalChooser
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import com.pelnovia.util.UiUtil

import java.util.ArrayList

import javax.swing.JLabel
import javax.swing.JPanel

class TransferReport : DetailedTransferReport() {

    /**
     * Stays null until addSpecificControls creates the chooser.
     */
    private var intervalChoice: IntervalChooser? = null

    override fun getName(): String {
        return mdGUI.strings().report_transfers
    }

    override fun generate(): Any {
        val config = SyncRecord()
        loadSettingsFromPreferences()
        val baseCurrency = book.currencies.baseType
        // The tags are stored under "tags2" only when tag filtering is on, and any "tags" key is
        // removed in both cases.
        val filterTags = _filterTagsCheckbox!!.isSelected
        val tags = _tagsField!!.selectedTags
        if (filterTags) {
            config.put("tags2", tags)
        }
        config.remove("tags")
        val dr = dateRanger.dateRange
        dateRanger.storeToParameters(config)
        val interval = intervalChoice!!.selectedInterval
        config["group_by"] = interval.configKey
        // Each entry becomes one amount column; for example, a list of 3 intervals gives
        // numColumns 3, totalColumn true and c 4 further down.
        val dates = TimeIntervalUtil.getDateIntervalList(_dateFormat, dr, interval)
        val numColumns = dates.size
        val totalColumn = numColumns > 1
        val rpt = Report2()
        rpt.title = name
        rpt.subTitle = dr.format(_dateFormat)
        rpt.addColumn("account").title(strings.table_column_account).defaultAlignment(CellStyle.Alignment.LEFT)

        // The loop counts from 1, so the list is read at i - 1.
        for (i in 1..numColumns) {
            val di = dates[i - 1]
            val `when` = di!!.toTitleString(_locale)
            rpt.addColumn().title(`when`).defaultAlignment(CellStyle.Alignment.RIGHT)
        }
        if (totalColumn) {
            rpt.addColumn("total").title(strings.total).defaultAlignment(CellStyle.Alignment.RIGHT)
        }
        // Columns are pinned only in interactive mode, and only when a total column exists to pin
        // on the right.
        if (!isDataExportMode && totalColumn) {
            rpt.leftPinnedColumnID = "account"
            rpt.rightPinnedColumnID = "total"
        }
        val di = DetailedTransferReport.DisplayInfo(mdGUI as MDResourceProvider, dec, _dateFormat, numColumns, 1,
                totalColumn, false, false, false)

        val targetAccounts = _targetAccountList!!.accountFilter
        config["accounts"] = GraphReportUtil.encodeAcctList(_targetAccountList)
        val tgtAcctFilter = targetAccounts.acctSearch
        val sourceAccounts: AccountFilter = _sourceAcctSelector!!.accountFilter
        val srcAcctFilter: AcctFilter
        // When all accounts are chosen, the config records only a flag and no account list.
        if (sourceAccounts.isAllAccounts) {
            config["all_accounts"] = true
            srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER
        } else {
            config["source_accts"] = GraphReportUtil.encodeAcctList(sourceAccounts)
            srcAcctFilter = sourceAccounts.acctSearch
        }
        val accountTable = buildTotalAmounts(filterTags, tags, dr, dates, srcAcctFilter, tgtAcctFilter!!, di)
        var hdrStr = strings.TRANSFERS_IN
        // c is the number of amount cells per row: one per interval, plus one for the total when
        // that column exists.
        val c = if (totalColumn) numColumns + 1 else numColumns
        val amtStr = arrayOfNulls<String>(c)
        val amtColor = ArrayList<CellStyle.Color?>()
        addAcctTypeHeaderRow(rpt, hdrStr)
        // The last argument picks the section: true here for transfers in, false below for
        // transfers out. The result holds one amount per column, indexed like amtStr.
        val amt = computeTotalAmounts(rpt, book.rootAccount, baseCurrency, accountTable, targetAccounts,
                sourceAccounts, di, true)
        for (i in 0 until c) {
            amtStr[i] = DetailedTransferReport.getAmountDisplay(baseCurrency, di.dec, amt[i])
            amtColor.add(if (amt[i] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
        }
        addAcctTypeTotalRow(rpt, hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset)
        hdrStr = strings.TRANSFERS_OUT
        addAcctTypeHeaderRow(rpt, hdrStr)
        val amt2 = computeTotalAmounts(rpt, book.rootAccount, baseCurrency, accountTable, targetAccounts,
                sourceAccounts, di, false)
        // amtStr and amtColor are reused for each row. amtColor is cleared because it is appended
        // to, while amtStr is overwritten index by index.
        amtColor.clear()
        for (i in 0 until c) {
            amtStr[i] = DetailedTransferReport.getAmountDisplay(baseCurrency, di.dec, amt2[i])
            amtColor.add(if (amt2[i] < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
        }
        addAcctTypeTotalRow(rpt, hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset)
        amtColor.clear()
        for (i in 0 until c) {
            // The grand total adds the two sections per column; for example, 500 and -200 give
            // 300, coloured PRIMARY.
            val total = amt[i] + amt2[i]
            amtStr[i] = DetailedTransferReport.getAmountDisplay(baseCurrency, di.dec, total)
            amtColor.add(if (total < 0) CellStyle.Color.NEGATIVE else CellStyle.Color.PRIMARY)
        }
        addGrandTotalRow(rpt, amtStr, amtColor, di.amountOffset)
        // The settings are stored only after every row has been added.
        storeReportSettings(config, rpt)
        return rpt
    }

    override fun addSpecificControls(configPanel: JPanel, y: Int): Int {
        val mdGUI = mdGUI as MDResourceProvider
        var y = y

        intervalChoice = IntervalChooser(mdGUI, true, arrayOf(TimeInterval.NONE, TimeInterval.WEEK,
                TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.FISCAL_QUARTER, TimeInterval.YEAR,
                TimeInterval.FISCAL_YEAR), 0)

        configPanel.add(JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label())
        configPanel.add(intervalChoice, GridC.getc(2, y).field())
        // Returns the next free grid row so the caller can keep laying out controls below.
        y++
        return y
    }

    override fun setSpecificParameters(settings: SyncRecord) {
        // Without a saved "group_by" key, the chooser keeps whatever it currently shows.
        if (settings.containsKey("group_by")) {
            intervalChoice!!.selectFromParams(settings.getStr("group_by", ""))
        }
    }

}
