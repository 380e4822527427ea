/*
 * Builds a cash flow report whose columns are time intervals chosen with a group-by control, on
 * top of the detailed cash flow report it extends. generate splits the date range into intervals,
 * adds one amount column per interval plus a total column when there are several, then writes a
 * row per item from buildAmounts, a totals row and a summary. The interval chooser is created by
 * addSpecificControls during panel setup and later read by setSpecificParameters and generate, so
 * the panel must be set up before either runs. The tag filter, date range, grouping and accounts
 * are written into a settings record stored with the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

public class RealCashFlowReport extends RealDetailedCashFlowReport {
    /**
     * Created in addSpecificControls, so it is null until the config panel is laid out.
     */
    private IntervalChooser intervalChoice;

    @Override
    public String getName() {
        return mdGUI.strings().report_cash_flow;
    }

    @Override
    protected int addSpecificControls(int y) {
        // A new chooser is made each time the specific controls are added, offering no grouping,
        // week, month, quarter, fiscal quarter, year and fiscal year.
        this.intervalChoice = new IntervalChooser(this.mdGUI, true, new TimeInterval[] {
                TimeInterval.NONE,
                TimeInterval.WEEK,
                TimeInterval.MONTH,
                TimeInterval.QUARTER,
                TimeInterval.FISCAL_QUARTER,
                TimeInterval.YEAR,
                TimeInterval.FISCAL_YEAR
        }, 0);
        configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_groupby")), GridC.getc(1, y).label());
        this.configPanel.add(this.intervalChoice, GridC.getc(2, y).field());
        ++y;
        // Returns the next free grid row so the caller can keep laying out below the chooser.
        return y;
    }

    @Override
    protected void setSpecificParameters(SyncRecord settings) {
        // Without a saved "group_by" entry the chooser keeps its current selection.
        if (settings.containsKey("group_by")) {
            this.intervalChoice.selectFromParams(settings.getStr("group_by", ""));
        }
    }

    @Override
    public Object generate() {
        SyncRecord config = new SyncRecord();
        this.loadSettingsFromPreferences();
        boolean filterTags = this._filterTagsCheckbox.isSelected();
        List<String> tags = this._tagsField.getSelectedTags();
        // Tags are saved only while tag filtering is switched on.
        if (filterTags) {
            config.put("tags2", tags);
        }
        config.remove("tags");
        DateRange totalDateRange = this.dateRanger.getDateRange();
        this.dateRanger.storeToParameters(config);
        TimeInterval interval = this.intervalChoice.getSelectedInterval();
        config.put("group_by", interval.getConfigKey());
        // One GraphInterval per amount column; numColumns is their count.
        GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(this._dateFormat, totalDateRange, interval);
        int numColumns = dateRanges.length;
        // For a quarter grouped by month, 3 intervals give totalColumn true and columnCount 5
        // (label, 3 amounts, total); a single interval gives columnCount 2 and one plain "amount"
        // column.
        boolean totalColumn = numColumns > 1;
        int columnCount = totalColumn ? numColumns + 2 : numColumns + 1;
        DisplayInfo di = new DisplayInfo(this.dec, this._dateFormat, numColumns, 1, totalColumn, false, false, false);
        Report2 rpt = new Report2();
        rpt.setTitle(this.getName());
        rpt.setSubTitle(totalDateRange.format(this._dateFormat));
        rpt.addColumn(ColumnType.source_dest.getID()).title(ColumnType.source_dest.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        if (columnCount == 2) {
            rpt.addColumn(ColumnType.amount.getID()).title(ColumnType.amount.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        } else {
            // Interval columns follow the source/destination column in order, each titled from its
            // interval.
            for(int index = 1; index < numColumns + 1; ++index) {
                rpt.addColumn().title(dateRanges[index - 1].toTitleString(this._locale)).defaultAlignment(CellStyle.Alignment.RIGHT);
            }

            if (totalColumn) {
                rpt.addColumn().title(this.strings.total).defaultAlignment(CellStyle.Alignment.RIGHT);
            }
        }

        AccountFilter accountFilter = this._accountList.getAccountFilter();
        List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(this.book);
        config.put("accounts", GraphReportUtil.encodeAcctList(this._accountList));
        AcctFilter srcAcctFilter = accountFilter.getAcctSearch();
        Map<Account, CashFlowItem> items = this.buildAmounts(filterTags, tags, dateRanges, srcAcctFilter, di);
        // An empty result is only logged; the report is still built, with a totals row of zeros.
        if (items.size() <= 0) {
            AppDebug.DEBUG.log("RealCashFlowReport: No transactions found to report...");
        }

        // One base-currency total per numeric column, including the total column when there is
        // one.
        int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;
        TotalAmount[] total = new TotalAmount[numericColumnCount];

        for(int i = 0; i < total.length; ++i) {
            total[i] = new TotalAmount(this.book.getCurrencies().getBaseType());
        }

        List<CashFlowItem> itemList = new ArrayList<>(items.values());
        // Row order comes from CashFlowItem's natural ordering.
        Collections.sort(itemList);

        for (CashFlowItem item : itemList) {
            this.addItemRow(rpt, item, di.amountOffset, di.hasTotal);

            for(int index = 0; index < numericColumnCount; ++index) {
                if (total[index] == null) {
                    total[index] = new TotalAmount(this.book.getCurrencies().getBaseType());
                }

                // Each item's amounts are added together with its outside account's currency type.
                total[index].incrementBy(item.amts[index], item.outsideAcct.getCurrencyType());
            }
        }

        this.addTotalRow(rpt, total, di.amountOffset, this.book.getCurrencies().getBaseType(), di.hasTotal, false, true);
        this.addCashFlowSummary(rpt, sourceAccounts, items, totalDateRange, dateRanges, di);
        this.storeReportSettings(config, rpt);
        return rpt;
    }

    private void addItemRow(Report2 rpt, CashFlowItem item, int amountOffset, boolean hasTotal) {
        int multiplier = -1;
        // totalColumns is an end index: with amountOffset 1 and 4 amounts, cells are written for
        // indexes 1 to 4.
        int totalColumns = item.amts.length + amountOffset;
        ReportRow row = rpt.addRow();
        row.addCell(item.label).colorInactive(item.inactive);

        long total = 0L;
        for(int index = amountOffset; index < totalColumns; ++index) {
            // Each stored amount is negated before display, so -500 shows as 500.
            long amount = item.amts[index - amountOffset] * -1L;
            if (hasTotal) {
                // The total cell shows the running sum of the negated interval amounts rather than
                // the item's own last entry, e.g. interval amounts -100 and -50 give 150.
                if (index == totalColumns - 1) {
                    row.addCell(item.formatValue(total)).colorForAmount(total).alignRight();
                } else {
                    total += amount;
                    row.addCell(item.formatValue(amount)).colorForAmount(amount).alignRight();
                }
            } else {
                row.addCell(item.formatValue(amount)).colorForAmount(amount).alignRight();
            }
        }
        row.setDefaultReference(item.outsideAcct);
    }

    protected void addBalanceRow(Report2 rpt, String labelKey, GraphInterval[] intervals, boolean starts, CurrencyType baseCurr, long[] balance, DisplayInfo di) {
        // Same cell layout as addItemRow, but balances are shown without negation and formatted in
        // the base currency.
        int totalColumns = balance.length + di.amountOffset;
        ReportRow row = rpt.addRow();
        row.addCell(this.mdGUI.getStr(labelKey));
        long total = 0L;
        for(int index = di.amountOffset; index < totalColumns; ++index) {
            long amount = balance[index - di.amountOffset];
            if (di.hasTotal) {
                if (index == totalColumns - 1) {
                    // With a total column, the last cell shows the first interval's balance for
                    // starting rows, or the last interval's balance for ending rows; rows without
                    // intervals (income, expenses) show the sum of the preceding amounts.
                    long value = intervals == null ? total : starts ? balance[0] : balance[balance.length - 2];
                    row.addCell(baseCurr.formatFancy(value, this.dec)).colorForAmount(value).alignRight();
                } else {
                    total += amount;
                    row.addCell(baseCurr.formatFancy(amount, this.dec)).colorForAmount(amount).alignRight();
                }
            } else {
                row.addCell(baseCurr.formatFancy(amount, this.dec)).colorForAmount(amount).alignRight();
            }
        }
        // Plain, non-total styling keeps balance rows from being drawn like the totals row.
        row.setDefaultTotal(CellStyle.Total.NONE);
        row.setDefaultStyle(CellStyle.Style.PLAIN);
    }
}
