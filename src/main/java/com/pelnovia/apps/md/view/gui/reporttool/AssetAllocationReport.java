/*
 * Builds an asset allocation report that shows balances grouped by security type for one or more
 * date intervals. getConfigPanel creates the choosers for date range, grouping interval, currency
 * and accounts, and setParameters and generate both read them. generate asks
 * AssetAllocationGraph.buildTypeBalances for the per-type balances at the end date of each
 * interval. It then writes a header row, one row per account and a subtotal row for each type,
 * with every interval taking a block of three columns: balance, percent of the type and percent of
 * the grand total. Consecutive types that share the text before " : " are closed by a combined
 * bold total row when there is more than one of them, and the report ends with a grand total row.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AssetTypeGroup;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Generates an asset allocation report. */
public class AssetAllocationReport extends ReportGenerator {
	/**
	 * Put in front of each per-type subtotal label so it sits indented under the type's rows,
	 * unlike the unindented combined type total labels.
	 */
	private static final String SUBTOTAL_INDENT = "      ";

	/**
	 * The interval, currency and account choosers are created in getConfigPanel, and generate
	 * reads them without null checks, so the panel must be built first.
	 */
	private IntervalChooser _intervalChoice;
	private JComboBox _currencyChoice;
    private AccountSelectList _accountList;

	public String getName() { return mdGUI.getStr("graph_asset_alloc"); }
	/**
	 * Rebuilds the choosers only on reset or on first use, so repeated calls keep the user's
	 * current selections. Each row takes the next y value, so the currency row is skipped when
	 * multi-currency is off and the account list moves up a row.
	 */
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (reset || _configPanel == null) {
		    setupConfigPanel(reset);
            _intervalChoice = new IntervalChooser(mdGUI, true,
			        new TimeInterval[] {TimeInterval.NONE,TimeInterval.WEEK,
                            TimeInterval.MONTH,TimeInterval.QUARTER,TimeInterval.YEAR}, 0);
			// The currency combo is created even when its row is not shown, because generate
			// always reads its selected item as the base currency.
			CurrencyModel currencyModel = new CurrencyModel(rootAccount.getCurrencyTable(), 0);
			_currencyChoice = new JComboBox(currencyModel);
            setupAccountSelector();
    
		    int y = 0;
		    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
		    _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
		    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
		    _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
		    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
		    _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
			_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
	                 GridC.getc(1, y).label());
	        _configPanel.add(_intervalChoice, GridC.getc(2, y++).field());
			if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
			    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")),
                                 GridC.getc(1, y).label());
			    _configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
		    }
		    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")),
			    		 GridC.getc(1, y).label());
	        // The account list gets weight 1.0 in both directions, so it takes all the panel space
	        // that the other rows leave.
	        _accountList.layoutComponentUI();
		    _configPanel.add(_accountList.getView(),
			    		 GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
	    }
	    return _configPanel;
	 }
	 
    /**
     * getConfigPanel runs first so the choosers exist before any saved values are applied to them.
     * Each setting is applied only if its key is present, and a missing key leaves the current
     * selection unchanged.
     */
    public void setParameters(final StreamTable settings) {
        boolean reset = checkForResetSignal(settings);
   	    getConfigPanel(reset);
		StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
		_dateRanger.loadFromParameters(loadedSettings);
		if (loadedSettings.containsKey("group_by")) {
			_intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
		}
		if (loadedSettings.containsKey("to_curr_id")) {
			// The current selection's ID is the fallback. An ID that ctable cannot resolve returns
			// null and leaves the combo as it was.
			CurrencyType ctDefault = (CurrencyType)_currencyChoice.getSelectedItem();
			String currIdString = loadedSettings.getStr("to_curr_id", ctDefault.getIDString());
			CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
			if (currencyType != null) {
	   			_currencyChoice.setSelectedItem(currencyType);
			}
		}
        if (loadedSettings.containsKey("accounts")) {
            GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
        }
    }
    
    /**
     * The null check covers the case where the config panel, and so the account list, was never
     * built.
     */
    public void goneAway() {
        if (_accountList != null) {
            _accountList.cleanUp();
        }
    }
    
 	@SuppressWarnings("unchecked")
    public Object generate() {
	    // Collects the settings used for this run, which storeReportSettings saves together with
	    // the finished report at the end.
	    StreamTable config = new StreamTable();
        loadSettingsFromPreferences();
	    
	    TimeInterval groupByInterval = _intervalChoice.getSelectedInterval();
	    config.put("group_by", groupByInterval.getConfigKey());
	    CurrencyType baseCurrency = (CurrencyType) _currencyChoice.getSelectedItem();
	    config.put("to_curr_id", baseCurrency.getIDString());
	    DateRange dateRange = _dateRanger.getDateRange();
	    _dateRanger.storeToParameters(config);
	    
	    TimeInterval interval = _intervalChoice.getSelectedInterval();
	    // One GraphInterval per column block. Its end date is the date the balances are taken at,
	    // and its start and end dates feed the header text.
	    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
        int numIntervals = dateRanges.length;

        // Example: three intervals give 3 * 3 + 1 = 10 columns.
        String[] columnHeaders = new String[getColumnCount(numIntervals)];
        // The leading blank line gives the account header two lines, like the interval headers.
        columnHeaders[0] = "  \n" + mdGUI.getStr("table_column_account");
        for (int index = 0; index < dateRanges.length; index++) {
        	// getColumnCount(index) is the first column of the interval's block. For example,
        	// index 2 gives columns 7, 8 and 9 for balance, type percent and total percent.
        	int column = getColumnCount(index);
        	// NONE and WEEK headers show the start and end dates on two lines, while the other
        	// intervals use the range's title string.
        	if ((TimeInterval.NONE.equals(interval)) || TimeInterval.WEEK.equals(interval)) {
        		columnHeaders[column++] = _dateFormat.format(dateRanges[index].getStartDateInt()) +
                "\n" + _dateFormat.format(dateRanges[index].getEndDateInt());
               columnHeaders[column++] = " % " + "\n" + mdGUI.getStr("sec_type");
               columnHeaders[column] = " % " + "\n" + mdGUI.getStr("report_total");
        	} else {
        		columnHeaders[column++] = dateRanges[index].toTitleString(_locale);
        		columnHeaders[column++] = mdGUI.getStr("sec_type");
        		columnHeaders[column] = mdGUI.getStr("report_total");
        	}
        }
	    Report rpt = new Report(columnHeaders);
        rpt.setColumnWeight(0, 40);
        // Columns 1, 4, 7 and so on (index % 3 == 1) hold balances and get weight 15, and the two
        // percent columns of each block get 8.
        for (int index = 1; index < columnHeaders.length; index++) {
            if (index % 3 == 1) {
                rpt.setColumnWeight(index, 15);
            } else {
                rpt.setColumnWeight(index, 8);
            }
        }
        setColumnWeightsFromWidths(rpt);
	    rpt.setTitle(getName());
	    rpt.setSubTitle(dateRange.format(_dateFormat));   

	    AccountFilter accountFilter = _accountList.getAccountFilter();
	    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
	    
	    List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(rootAccount);
	    List<Map<String, AssetTypeGroup>> reportData = new ArrayList<Map<String, AssetTypeGroup>>();
	    // reportData.get(i) matches dateRanges[i] and column block i. Each map sends a type name
	    // to its group of accounts and balances.
	    for (GraphInterval range : dateRanges) {
	    	reportData.add(AssetAllocationGraph.buildTypeBalances(mdGUI, rootAccount,
	    						sourceAccounts, baseCurrency, range.getEndDateInt()));
	    }
	    
	    // The report counts as empty only when every group in every interval has no accounts or a
	    // zero total. grandTotal[i] sums all group totals for interval i and is the denominator of
	    // every total-percent column.
	    boolean isEmptyReport = true;
	    // The TreeSet merges type names from all intervals and sorts them, which places names with
	    // the same prefix next to each other. The grouping below only counts types that are
	    // consecutive.
	    Set<String> securityTypes = new TreeSet<String>();
	    long[] grandTotal = new long[reportData.size()];
	    int index = 0;
	    for (Map<String, AssetTypeGroup> dateEntry : reportData) {
	    	securityTypes.addAll(dateEntry.keySet());
	    	for (AssetTypeGroup asset : dateEntry.values()) {
	    		if (asset != null) {
	    			grandTotal[index] += asset.getTotalBalance();
	    			isEmptyReport &= asset.getAccountList().isEmpty() ||
	    							 (asset.getTotalBalance() == 0L);
	    		}
	    	}
	    	index++;
	    }
	    // An empty report returns null, and shows a message only when dialogs are not suppressed.
	    if (isEmptyReport) {
	    	if (!_suppressMessageDialogs) {
	    		mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
	    	}
	    	return null;
	    }
	    
	    // lastType is the prefix of the group being built, typeCount counts its types, and
	    // typeTotal holds the group's per-interval sums for the combined total row.
	    String lastType = null;
	    int typeCount = 0;
	    long[] typeTotal = new long[reportData.size()];
	    for (String type : securityTypes) {
	    	String assetType = getAssetType(type);
	    	// A prefix equal to the previous one continues the group. Any other prefix closes the
	    	// previous group first.
	    	if ((lastType != null) && lastType.equals(assetType)) {
	    		typeCount++;
	    	} else {
	    		if (lastType != null) {
	    	    	// A group with two or more types gets a bold combined total row and a blank
	    	    	// row.
	    	    	if (typeCount > 1) {
	    	    		String typeLabel = lastType + mdGUI.getStr("report_total_suffix");
	    				rpt.addRow(getTypeTotalRow(typeLabel, baseCurrency, _dec,
	    										   typeTotal, grandTotal));
	    				rpt.addRow(RecordRow.BLANK_ROW);
	    	    	} else {
	    	    		// A single-type group gets no combined row. Instead its subtotal row,
	    	    		// which is two rows back from the end (just before the trailing blank
	    	    		// row), is made bold.
	    	    		RecordRow subtotalRow = rpt.getRow(rpt.getRowCount() - 2);
	    	    		for (index = 0; index < subtotalRow.style.length; index++) {
	    	    			subtotalRow.style[index] = RecordRow.STYLE_BOLD;
	    	    		}
	    	    	}
	    		}
	    		// Clears the group sums so the new group starts from zero. This also reuses the
	    		// outer index variable.
	    		for (index = 0; index < typeTotal.length; index++) {
	    			typeTotal[index] = 0L;
	    		}
	    		lastType = assetType;
	    		typeCount = 1;
	    	}
	    	rpt.addRow(getTypeHeaderRow(type, numIntervals));
	    	// Takes the union of accounts across all intervals, so an account held in any interval
	    	// gets a row, with empty cells for intervals where it is absent.
	    	Set<Account> accountSet = new HashSet<Account>();
	    	long[] subtotals = new long[reportData.size()];
	    	index = 0;
		    for (Map<String, AssetTypeGroup> dateEntry : reportData) {
		    	AssetTypeGroup assets = dateEntry.get(type);
		    	if (assets != null) {
		    		accountSet.addAll(assets.getAccountList());
		    		subtotals[index] += assets.getTotalBalance();
		    		typeTotal[index] += assets.getTotalBalance();
		    	}
		    	index++;
		    }
		    List<Account> accountList = new ArrayList<Account>(accountSet);
		    Collections.sort(accountList, AccountUtil.ACCOUNT_NAME_COMPARATOR);
		    for (Account account : accountList) {
		    	rpt.addRow(getAccountRow(account, type, reportData, grandTotal,
                                         baseCurrency, _dec));
		    }
		    // For example, type "Stock : Growth" gives an indented label of the type name followed
		    // by the localized total suffix.
		    String subtotalLabel = SUBTOTAL_INDENT + type + mdGUI.getStr("report_total_suffix");
		    rpt.addRow(getSubtotalRow(subtotalLabel, baseCurrency, _dec,
									  subtotals, grandTotal));
		    rpt.addRow(RecordRow.BLANK_ROW);
	    }
	    // Closes the last group after the loop, using the same rules as inside it.
	    if (lastType != null) {
	    	if (typeCount > 1) {
	    		String typeLabel = lastType + mdGUI.getStr("report_total_suffix");
				rpt.addRow(getTypeTotalRow(typeLabel, baseCurrency, _dec,
										   typeTotal, grandTotal));
				rpt.addRow(RecordRow.BLANK_ROW);
	    	} else {
	    		RecordRow subtotalRow = rpt.getRow(rpt.getRowCount() - 2);
	    		for (index = 0; index < subtotalRow.style.length; index++) {
	    			subtotalRow.style[index] = RecordRow.STYLE_BOLD;
	    		}
	    	}
	    } else {
	    	rpt.addRow(RecordRow.BLANK_ROW);
	    }
	    // Adds the grand total row last, after the blank row that closes the final group.
	    rpt.addRow(getGrandTotalRow(baseCurrency, _dec, grandTotal));
	    
	    storeReportSettings(config, rpt);
        return rpt;
	}

	/**
	 * Returns the text before the first " : ". For example, "Stock : Growth" gives "Stock" because
	 * indexOf finds position 5. Blank names and names without the separator come back unchanged.
	 */
	private String getAssetType(String type) {
		if (!StringUtils.isBlank(type) &&
					type.contains(" : ")) {
			int pos = type.indexOf(" : ");
			return type.substring(0, pos);
		}
		return type;
	}
	
	/**
	 * When given an interval index instead of a count, it gives that interval's first column. For
	 * example, getColumnCount(1) = 4.
	 */
	private static int getColumnCount(int numIntervals) {
		// account column plus three columns per time interval
		return numIntervals * 3 + 1;
	}

	/**
	 * Example: 0.123456 times 10000 is 1234.56, which rounds to 1235 and becomes 0.1235.
	 */
	private static String getRoundedPercent(double value, char dec) {
		// rounding to four decimal places
		double roundedValue = ((double) Math.round(value * 10000.0)) / 10000.0;
		return StringUtils.formatPercentage(roundedValue, dec, true);
	}

	/**
	 * Fills only the label column, so the interval cells stay null and print empty.
	 */
	private RecordRow getTypeHeaderRow(String type, int numIntervals) {
        int totalColumns = getColumnCount(numIntervals);
		RecordRow row = new RecordRow(new String[totalColumns],
				new byte[totalColumns], new byte[totalColumns],
				new byte[totalColumns], new byte[totalColumns]);
		row.labels[0] = type;
		row.style[0] = RecordRow.STYLE_BOLD;
		row.align[0] = RecordRow.ALIGN_LEFT;
		return row;
	}
	
    /**
     * Cleans up any earlier list before replacing it, so a reset does not leave the old list in
     * use.
     */
    private void setupAccountSelector() {
        AccountFilter accountFilter = buildAccountFilter();
    
        if (_accountList != null) {
            _accountList.cleanUp();
        }
        _accountList = new AccountSelectList(mdGUI);
        _accountList.setAccountFilter(accountFilter);
        _accountList.setMode(AccountSelectListMode.MODE_TYPE);
    }

	/**
	 * Limits selection to investment, asset and bank accounts. The FullAccountList built from the
	 * root account with this filter is then attached back to the same filter.
	 */
	private AccountFilter buildAccountFilter() {
	    AccountFilter accountFilter = new AccountFilter("all_accounts");
	    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
	    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
	    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
	    FullAccountList fullAccountList = new FullAccountList(rootAccount,
	    														accountFilter, true);
	    accountFilter.setFullList(fullAccountList);
	    return accountFilter;
	}
	
	/**
	 * The base for subtotal and type total rows. Their callers fill the interval columns, and the
	 * bold flag sets only the label style.
	 */
	private RecordRow getAcctTypeHeaderRow(String header, boolean bold, int numIntervals) {
		int totalColumns = getColumnCount(numIntervals);
		RecordRow row = new RecordRow(new String[totalColumns],
				new byte[totalColumns], new byte[totalColumns],
				new byte[totalColumns], new byte[totalColumns]);
		row.labels[0] = header;
		row.style[0] = bold ? RecordRow.STYLE_BOLD : RecordRow.STYLE_PLAIN;
		row.align[0] = RecordRow.ALIGN_LEFT;
		return row;
	}

	/**
	 * The total array is null because account rows carry no total marking. The three cells of an
	 * interval are filled only when that interval's group for this type contains the account. All
	 * three cells turn red when the balance is negative.
	 */
	private RecordRow getAccountRow(Account account, String type,
					List<Map<String, AssetTypeGroup>> reportData, long[] grandTotals,
                    CurrencyType baseCurrency, char dec) {
        int totalColumns = getColumnCount(reportData.size());
        RecordRow row = new RecordRow(new String[totalColumns],
                new byte[totalColumns], new byte[totalColumns],
                new byte[totalColumns], null);
        row.labels[0] = account.getFullAccountName();
        row.align[0] = RecordRow.ALIGN_LEFT;
        // Keeps the account with the row, so the row can be linked back to it.
        row.reference = account;
        
        for (int interval = 0; interval < reportData.size(); interval++) {
        	Map<String, AssetTypeGroup> dateEntry = reportData.get(interval);
        	AssetTypeGroup assets = dateEntry.get(type);
        	if (assets != null && assets.getAccountList().contains(account)) {
        		int index = getColumnCount(interval);
        		long balance = assets.getBalance(account);
        		row.labels[index] = baseCurrency.formatSemiFancy(balance, dec);
        		row.align[index] = RecordRow.ALIGN_RIGHT;
        		row.color[index] = (balance < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
        		index++;
        		// The type percent comes from the group itself, while the total percent below is
        		// worked out here from the grand total.
        		row.labels[index] = getRoundedPercent(assets.getPercent(account), dec);
        		row.align[index] = RecordRow.ALIGN_RIGHT;
        		row.color[index] = (balance < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
        		index++;
        		// A zero grand total gives 0.0 instead of dividing by zero. For example, a balance
        		// of 2500 against a total of 10000 gives 0.25.
        		double percent = (grandTotals[interval] == 0L) ? 0.0 :
        			baseCurrency.getDoubleValue(balance) /
        				baseCurrency.getDoubleValue(grandTotals[interval]);
        		row.labels[index] = getRoundedPercent(percent, dec);
        		row.align[index] = RecordRow.ALIGN_RIGHT;
        		row.color[index] = (balance < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
        	}
        }
        return row;
	}

	/**
	 * Built from a plain header row. The middle cell is always 100% because the subtotal is the
	 * whole of its own type.
	 */
	private RecordRow getSubtotalRow(String header, CurrencyType baseCurrency, char dec,
									 long[] subtotals, long[] grandTotals) {
		RecordRow row = getAcctTypeHeaderRow(header, false, subtotals.length);
        for (int interval = 0; interval < subtotals.length; interval++) {
    		int index = getColumnCount(interval);
    		row.labels[index] = baseCurrency.formatFancy(subtotals[interval], dec);
    		row.total[index] = RecordRow.TOTAL_SUBTOTAL;
    		row.color[index] = (subtotals[interval] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
    		index++;
    		row.labels[index] = getRoundedPercent(1.0, dec);
    		row.total[index] = RecordRow.TOTAL_SUBTOTAL;
    		row.color[index] = RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
    		index++;
    		double percent = (grandTotals[interval] == 0L) ? 0.0 :
    			baseCurrency.getDoubleValue(subtotals[interval]) /
    				baseCurrency.getDoubleValue(grandTotals[interval]);
    		row.labels[index] = getRoundedPercent(percent, dec);
    		row.total[index] = RecordRow.TOTAL_SUBTOTAL;
    		row.color[index] = RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
        }		
        return row;
    }

	/**
	 * Bold header row. The middle cell is a single space, since a share of one type means nothing
	 * for a total that spans several types.
	 */
	private RecordRow getTypeTotalRow(String header, CurrencyType baseCurrency, char dec,
									  long[] typeTotals, long[] grandTotals) {
		RecordRow row = getAcctTypeHeaderRow(header, true, typeTotals.length);
        for (int interval = 0; interval < typeTotals.length; interval++) {
    		int index = getColumnCount(interval);
    		row.labels[index] = baseCurrency.formatFancy(typeTotals[interval], dec);
    		row.total[index] = RecordRow.TOTAL_SUBTOTAL;
    		row.color[index] = (typeTotals[interval] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
    		row.style[index] = RecordRow.STYLE_BOLD;
    		index++;
    		row.labels[index] = " ";
    		row.total[index] = RecordRow.TOTAL_SUBTOTAL;
    		index++;
    		double percent = (grandTotals[interval] == 0L) ? 0.0 :
    			baseCurrency.getDoubleValue(typeTotals[interval]) /
    				baseCurrency.getDoubleValue(grandTotals[interval]);
    		row.labels[index] = getRoundedPercent(percent, dec);
    		row.total[index] = RecordRow.TOTAL_SUBTOTAL;
    		row.color[index] = RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
    		row.style[index] = RecordRow.STYLE_BOLD;
        }
        return row;
    }

    /**
     * The label and every filled cell are marked as grand total and bold. The middle cell is left
     * blank, and the last cell is always 100%.
     */
    private RecordRow getGrandTotalRow(CurrencyType baseCurrency, char dec, long[] grandTotals) {
    	int totalColumns = getColumnCount(grandTotals.length);
        RecordRow row = new RecordRow(new String[totalColumns],
                new byte[totalColumns], new byte[totalColumns],
                new byte[totalColumns], new byte[totalColumns]);
        row.labels[0] = mdGUI.getStr("report_total");
        row.style[0] = RecordRow.STYLE_BOLD;
        row.align[0] = RecordRow.ALIGN_LEFT;
        row.total[0] = RecordRow.TOTAL_GRANDTOTAL;
        
        for (int interval = 0; interval < grandTotals.length; interval++) {
    		int index = getColumnCount(interval);
    		row.labels[index] = baseCurrency.formatFancy(grandTotals[interval], dec);
    		row.total[index] = RecordRow.TOTAL_GRANDTOTAL;
    		row.color[index] = (grandTotals[interval] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
    		row.style[index] = RecordRow.STYLE_BOLD;
    		index++;
    		row.labels[index] = " ";
    		row.total[index] = RecordRow.TOTAL_GRANDTOTAL;
    		index++;
    		row.labels[index] = getRoundedPercent(1.0, dec);
    		row.total[index] = RecordRow.TOTAL_GRANDTOTAL;
    		row.color[index] = RecordRow.COLOR_BLACK;
    		row.align[index] = RecordRow.ALIGN_RIGHT;
    		row.style[index] = RecordRow.STYLE_BOLD;
        }
        return row;
    }
    
}
