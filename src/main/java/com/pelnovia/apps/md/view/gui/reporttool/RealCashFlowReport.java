/*
 * Builds a cash flow report whose amounts are grouped by a chosen time interval, with one column
 * per interval plus a total column when there is more than one interval. generate gathers the
 * settings, splits the date range, gets one item per account from buildAmounts, and writes a
 * sorted row per item. It then adds a totals row and a summary, and stores the settings with the
 * report. addSpecificControls must run before setSpecificParameters or generate, because both read
 * the chooser it creates. The item and balance rows share one layout: label cells up to
 * amountOffset, then amount cells, and when hasTotal the last cell holds a derived total.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

public class RealCashFlowReport extends RealDetailedCashFlowReport {
    /**
     * Holds the grouping choice; its config key is saved under group_by and restored from it.
     */
    private IntervalChooser intervalChoice;

    public String getName() {
        return this.mdGUI.getStr("report_cash_flow");
    }

    protected void addSpecificControls(int row) {
        this.intervalChoice = new IntervalChooser(this.mdGUI, true, new TimeInterval[]{TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.YEAR}, 0);
        this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_groupby")), GridC.getc(1, row).label());
        this._configPanel.add(this.intervalChoice, GridC.getc(2, row).field());
    }

    protected void setSpecificParameters(StreamTable config) {
        // A config without group_by leaves the chooser's current selection untouched.
        if (config.containsKey("group_by")) {
            this.intervalChoice.selectFromParams(config.getStr("group_by", ""));
        }
    }

    public Object generate() {
        StreamTable config = new StreamTable();
        loadSettingsFromPreferences();
        boolean filterTags = this._filterTagsCheckbox.isSelected();
        TxnTag[] tags = this._tagsField.getSelectedTags();
        // Tags are recorded only when filtering is on, but the selected tags and the flag both
        // still reach buildAmounts.
        if (filterTags) {
            config.put("tags", TxnTagSet.getIDStringForTags(tags));
        }
        DateRange totalDateRange = this._dateRanger.getDateRange();
        this._dateRanger.storeToParameters(config);
        TimeInterval interval = this.intervalChoice.getSelectedInterval();
        config.put("group_by", interval.getConfigKey());
        // One GraphInterval per period of the chosen interval inside the date range, and each
        // becomes an amount column.
        GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(this._dateFormat, totalDateRange, interval);
        int numColumns = dateRanges.length;
        // For example, three monthly intervals give a label column, three month columns and a
        // total column, so columnCount is 5; one interval gives columnCount 2 and no total.
        boolean totalColumn = numColumns > 1;
        int columnCount = totalColumn ? numColumns + 2 : numColumns + 1;
        String[] columnHeaders = new String[columnCount];
        columnHeaders[0] = this.mdGUI.getStr("table_column_source_dest");
        // A single interval, with no total column, gets a generic amount header instead of a
        // period title.
        if (columnCount == 2) {
            columnHeaders[1] = this.mdGUI.getStr("table_column_amount");
        } else {
            int i;
            for (i = 1; i < numColumns + 1; i++) {
                columnHeaders[i] = dateRanges[i - 1].toTitleString(this._locale);
            }
            if (totalColumn) {
                columnHeaders[columnCount - 1] = this.mdGUI.getStr("total");
            }
        }
        DisplayInfo di = new DisplayInfo(this._dec, this._dateFormat, numColumns, 1, totalColumn, false, false);
        Report rpt = new Report(columnHeaders);
        rpt.setColumnWeight(0, 50);
        for (int i = 1; i < columnHeaders.length; i++) {
            rpt.setColumnWeight(i, 10);
        }
        // Overrides the weight of 10 that the loop gave the last column.
        if (totalColumn) {
            rpt.setColumnWeight(columnHeaders.length - 1, 15);
        }
        setColumnWeightsFromWidths(rpt);
        rpt.setTitle(getName());
        rpt.setSubTitle(totalDateRange.format(this._dateFormat));
        AccountFilter accountFilter = this._accountList.getAccountFilter();
        List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(this.rootAccount);
        config.put("accounts", GraphReportUtil.encodeAcctList(this._accountList));
        AcctFilter srcAcctFilter = accountFilter.getAcctSearch();
        Map<Account, CashFlowItem> items = buildAmounts(filterTags, tags, dateRanges, srcAcctFilter, di);
        // One amount slot per interval plus one for the total, which is the length each item's
        // amts is indexed with.
        int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;
        long[] total = new long[numericColumnCount];
        List<CashFlowItem> itemList = new ArrayList<>(items.values());
        // Rows follow CashFlowItem's own comparison order.
        Collections.sort(itemList);
        for (CashFlowItem item : itemList) {
            addItemRow(rpt, item, di.amountOffset, di.hasTotal);
            for (int i = 0; i < numericColumnCount; i++) {
                // The footer accumulates the negation of the raw amounts, before the per-row sign
                // flip in addItemRow; item amounts of 100 and -40 in a column give -60.
                total[i] = total[i] - item.amts[i];
            }
        }
        // The totals row is formatted in the root account's base currency.
        rpt.addRow(getTotalRow(total, di.amountOffset, this.rootAccount.getCurrencyTable().getBaseType(), di.hasTotal));
        addCashFlowSummary(rpt, sourceAccounts, items, totalDateRange, dateRanges, di.amountOffset, di.hasTotal);
        storeReportSettings(config, rpt);
        return rpt;
    }

    private void addItemRow(Report rpt, CashFlowItem item, int amountOffset, boolean hasTotal) {
        int i;
        // Amounts for an outside account whose balance is negated are shown with the opposite
        // sign.
        int multiplier = item.outsideAcct.balanceIsNegated() ? -1 : 1;
        // Row width is the label cells plus one cell per amount slot, so it must match the header
        // count.
        int totalColumns = item.amts.length + amountOffset;
        RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);
        row.labels[0] = item.label;
        // Cells before the amount offset hold the label and get the label alignment, style and
        // color codes.
        for (i = 0; i < amountOffset; i++) {
            row.align[i] = (byte) 1;
            row.style[i] = (byte) 1;
            row.color[i] = (byte) 1;
        }
        long total = 0;
        for (i = amountOffset; i < totalColumns; i++) {
            long amount = item.amts[i - amountOffset] * ((long) multiplier);
            if (hasTotal) {
                // The last slot's stored amount is ignored; the cell shows the sum of the
                // displayed amounts to its left, so amts {100, -30, x} show 100, -30 and 70.
                if (i == totalColumns - 1) {
                    row.labels[i] = item.formatValue(total);
                    row.color[i] = total < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
                } else {
                    total += amount;
                    row.labels[i] = item.formatValue(amount);
                    row.color[i] = amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
                }
            } else {
                row.labels[i] = item.formatValue(amount);
                row.color[i] = amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
            }
            row.align[i] = (byte) 2;
            row.style[i] = (byte) 1;
            row.total[i] = (byte) 0;
        }
        // Links the row to the outside account, while the balance rows get no reference.
        row.reference = item.outsideAcct;
        rpt.addRow(row);
    }

    /**
     * Builds a starting or ending balance row with the same cell layout as the item rows, taking
     * amounts from balance without any sign flip.
     */
    protected RecordRow getBalanceRow(String labelKey, GraphInterval[] graphIntervals, boolean isStartingBal, CurrencyType baseCurr, long[] balance, int amountOffset, boolean hasTotal) {
        int totalColumns = balance.length + amountOffset;
        RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);
        row.labels[0] = this.mdGUI.getStr(labelKey);
        for (int i = 0; i < amountOffset; i++) {
            row.align[i] = (byte) 1;
            row.style[i] = (byte) 1;
            row.color[i] = (byte) 1;
        }
        long total = 0;
        for (int i = amountOffset; i < totalColumns; i++) {
            long amount = balance[i - amountOffset];
            if (hasTotal) {
                // As with item rows, the total column sums the displayed amounts, and the last
                // entry is not shown; a balance row shows its first or last interval's balance.
                if (i == totalColumns - 1) {
                    if (graphIntervals != null) {
                        // With balance {500, 650, 720, t}, a starting row shows 500 and an ending
                        // row shows 720, since length-2 skips the total slot; with null
                        // graphIntervals the running sum is kept.
                        total = balance[isStartingBal ? 0 : balance.length - 2];
                    }
                    row.labels[i] = baseCurr.formatFancy(total, this._dec);
                    row.color[i] = total < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
                } else {
                    total += amount;
                    row.labels[i] = baseCurr.formatFancy(amount, this._dec);
                    row.color[i] = amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
                }
            } else {
                row.labels[i] = baseCurr.formatFancy(amount, this._dec);
                row.color[i] = amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
            }
            row.align[i] = (byte) 2;
            row.style[i] = (byte) 1;
            row.total[i] = (byte) 0;
        }
        row.reference = null;
        return row;
    }
}
