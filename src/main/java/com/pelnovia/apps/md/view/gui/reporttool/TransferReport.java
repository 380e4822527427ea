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

import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Transfer totals per account and interval, shown in an incoming section, an outgoing section and
 * a net grand total row. This class adds only the group-by control to the parent's panel.
 */
public class TransferReport extends DetailedTransferReport {

	private IntervalChooser intervalChoice;

	/**
	 * @return the name of this report
	 */
	public String getName() {
		return mdGUI.getStr("report_transfers");
	}

	/**
	 * Generate the report
	 */
	public Object generate() {
		final StreamTable config = new StreamTable();
		loadSettingsFromPreferences();
		final CurrencyType baseCurrency = rootAccount.getCurrencyTable().getBaseType();

		// Tags go into the config only when filtering is on. buildTotalAmounts receives both the
		// flag and the tags.
		boolean filterTags = _filterTagsCheckbox.isSelected();
		TxnTag[] tags = _tagsField.getSelectedTags();
		if (filterTags) {
			config.put("tags", TxnTagSet.getIDStringForTags(tags));
		}
		// figure out the date range
		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);
		TimeInterval interval = intervalChoice.getSelectedInterval();
		config.put("group_by", interval.getConfigKey());
		GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
		final int numColumns = dateRanges.length;
		boolean totalColumn = numColumns > 1;
		// For example, 3 intervals give 5 columns: the account name, 3 interval columns and the
		// total.
		int columnCount = totalColumn ? numColumns + 2 : numColumns + 1;
		// columns: account name, interval columns, total column
		String[] columnHeaders = new String[columnCount];
		columnHeaders[0] = mdGUI.getStr("table_column_account"); // Account
		for(int i = 1; i <= numColumns; i++) {
			columnHeaders[i] = dateRanges[i - 1].toTitleString(_locale);
		}
		if (totalColumn) {
			columnHeaders[columnCount - 1] = mdGUI.getStr("total");
		}
		final DisplayInfo di = new DisplayInfo(mdGUI, _dec, _dateFormat, numColumns, 1, totalColumn, false, false);
		Report rpt = new Report(columnHeaders);
		rpt.setColumnWeight(0, 40);
		for(int i = 1; i < columnHeaders.length; i++) rpt.setColumnWeight(i, 10);
		if (totalColumn) {
			rpt.setColumnWeight(columnHeaders.length - 1, 15);
		}
		setColumnWeightsFromWidths(rpt);
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));

		// limit to target accounts
		AccountFilter targetAccounts = _targetAccountList.getAccountFilter();
		config.put("accounts", GraphReportUtil.encodeAcctList(_targetAccountList));
		AcctFilter tgtAcctFilter = targetAccounts.getAcctSearch();

		// limit to source (funding) accounts
		AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
		AcctFilter srcAcctFilter;
		if(sourceAccounts.isAllAccounts()) {
			config.put("all_accounts", true);
			srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		} else {
			config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
			srcAcctFilter = sourceAccounts.getAcctSearch();
		}
		// The totals are gathered once and shared by both the incoming and outgoing sections.
		Hashtable<Account,XferAccountData> accountTable = buildTotalAmounts(filterTags, tags, dateRange, dateRanges, srcAcctFilter, tgtAcctFilter, di);

		// total map: 1 col per interval + 1 for total
		// figure out how many columns to allocate for strings to show summary numbers
		final int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;
		String[] amtStr = new String[numericColumnCount];
		byte[] amtColor = new byte[numericColumnCount];

		// build transfers in summary
		String hdrStr = mdGUI.getStr("TRANSFERS_IN");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));
		// true selects the incoming side and false the outgoing side. Each call adds its
		// per-account rows to rpt before the section total row is added.
		long[] incAmt = computeTotalAmounts(rpt, rootAccount, baseCurrency, accountTable, targetAccounts, sourceAccounts, di, true);
		// format amounts for summary
		for (int i = 0; i < numericColumnCount; i++) {
			amtStr[i] = getAmountDisplay(baseCurrency, di.dec, incAmt[i]);
			amtColor[i] = (incAmt[i] < 0 ? (byte) 2 : (byte) 1);
		}
		rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
		rpt.addRow(RecordRow.BLANK_ROW);

		// build transfers out summary
		hdrStr = mdGUI.getStr("TRANSFERS_OUT");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, columnCount));
		long[] expAmt = computeTotalAmounts(rpt, rootAccount, baseCurrency, accountTable, targetAccounts, sourceAccounts, di, false);
		// format amounts for summary
		for (int i = 0; i < numericColumnCount; i++) {
			amtStr[i] = getAmountDisplay(baseCurrency, di.dec, expAmt[i]);
			amtColor[i] = (expAmt[i] < 0 ? (byte) 2 : (byte) 1);
		}
		rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
		rpt.addRow(RecordRow.BLANK_ROW);

		// add net total of transfers in and out
		for (int i = 0; i < numericColumnCount; i++) {
			// The net is the plain per-column sum of the incoming and outgoing totals.
			long total = incAmt[i] + expAmt[i];
			amtStr[i] = getAmountDisplay(baseCurrency, di.dec, total);
			amtColor[i] = total < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
		}
		rpt.addRow(RecordRow.BLANK_ROW);
		rpt.addRow(getGrandTotalRow(amtStr, amtColor, di.amountOffset));

		storeReportSettings(config, rpt);
		return(rpt);
	}

	/**
	 * Add the specific controls for this report to the specified config panel.
	 *
	 * @param configPanel   the panel to which controls are added
	 * @param y   the layout y position
	 */
	protected void addSpecificControls(JPanel configPanel, int y) {
		// intervalChoice stays null until this runs. setSpecificParameters and generate rely on it
		// having been called first.
		intervalChoice =
				new IntervalChooser(mdGUI, true,
						new TimeInterval[] {
								TimeInterval.NONE,
								TimeInterval.WEEK,
								TimeInterval.MONTH,
								TimeInterval.QUARTER,
								TimeInterval.YEAR
						},
						0);
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
		configPanel.add(intervalChoice, GridC.getc(2, y).field());
	}

	/**
	 * Set the parameters of the specific controls for this report
	 *
	 * @param settings StreamTable with values to set
	 */
	protected void setSpecificParameters(StreamTable settings) {
		// When the key is absent, the current grouping is kept.
		if (settings.containsKey("group_by")) {
			intervalChoice.selectFromParams(settings.getStr("group_by", ""));
		}
	}
}
