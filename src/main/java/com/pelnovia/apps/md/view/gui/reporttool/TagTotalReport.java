/*
 * Builds a report that totals transaction amounts per tag, split into date-interval columns and
 * converted to the base currency. getConfigPanel creates the date, source-account, group-by and
 * account-list controls, and setParameters restores their selections from a StreamTable. generate
 * reads those controls, records the choices in a config table, and sums every matching transaction
 * into a per-tag array of amounts. It then emits one row per tag in sorted tag order. generate and
 * setParameters both rely on the controls that getConfigPanel creates, so the panel must be built
 * first.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnIterator;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TagTotalReport extends ReportGenerator {

	/**
	 * Accounts on the other side of a transaction. generate requires the other split's account to
	 * match this filter. The combo is created once, and later setups only replace its filter.
	 */
	private AccountSelectCombo _sourceAcctSelector;
	private IntervalChooser intervalChoice;
	/**
	 * Extra accounts whose own transactions are included. It is replaced on every setup, and the
	 * old list is cleaned up first.
	 */
	private AccountSelectList _accountList;

	/**
	 * @return the name of this report
	 */
	public String getName() {
		return mdGUI.getStr("report_txn_tag");
	}

	/**
	 * Creates a configuration panel with options
	 */
	protected synchronized JPanel getConfigPanel(boolean reset) {
		// The panel is rebuilt on the first call or when reset is requested. Otherwise the
		// existing controls and their selections are returned untouched. A rebuild creates a fresh
		// intervalChoice at index 0, which drops any earlier grouping choice.
		if(reset || _configPanel == null) {
			setupConfigPanel(reset);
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
			// The selectors must exist before the layout below adds their views.
			setupSourceAccountSelector();
			setupAccountSelector();
			// date parameters
			int y = 0;
			_configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
			_configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
			_configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
			_configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
			_configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
			_configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
			_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
			_configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
			_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
			_configPanel.add(intervalChoice, GridC.getc(2, y++).field());
			// accounts list
			_accountList.layoutComponentUI();
			// The account list takes the last row with weight 1.0 in both directions, so it
			// absorbs any extra space when the panel is resized.
			_configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
		}
		return(_configPanel);
	}

	/**
	 * @param settings StreamTable with values to set
	 */
	public void setParameters(StreamTable settings) {
		boolean reset = checkForResetSignal(settings);
		// The panel is built, or rebuilt on reset, before any values are loaded, so the controls
		// below exist and receive the loaded selections.
		getConfigPanel(reset);
		StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
		_dateRanger.loadFromParameters(loadedSettings);
		if(loadedSettings.containsKey("source_accts")) {
			GraphReportUtil.selectIndices(loadedSettings.getStr("source_accts",""), _sourceAcctSelector, true);
		}
		// This runs after the source_accts selection, so when both keys are present the
		// all-accounts flag wins and resets the combo to its default filter.
		if(loadedSettings.getBoolean("all_accounts",false)) {
			setupSourceAccountSelector();
		}
		if (loadedSettings.containsKey("group_by")) {
			intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
		}
		if(loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(loadedSettings.getStr("accounts",""), _accountList);
		}}

	/**
	 * Generate the report
	 */
	public Object generate() {
		// Collects the current selections under the same keys that setParameters reads. The table
		// is saved with the report at the end.
		StreamTable config = new StreamTable();
		loadSettingsFromPreferences();
		CurrencyTable currencyTable = rootAccount.getCurrencyTable();

		config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
		AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();
		AcctFilter srcAcctFilter;
		// An all-accounts choice is stored as a flag instead of an account list, and it uses the
		// shared filter that matches every account.
		if(sourceAccounts.isAllAccounts()) {
			config.put("all_accounts", true);
			srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		} else {
			config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
			srcAcctFilter = sourceAccounts.getAcctSearch();
		}
		// figure out the date range
		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);
		TimeInterval interval = intervalChoice.getSelectedInterval();
		// For example, MONTH over a three-month range gives 3 intervals. That enables the total
		// column, so numericColumnCount is 4 and columnCount is 5: the tag column, 3 months and
		// the total.
		GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
		final int numColumns = dateRanges.length;
		boolean totalColumn = numColumns > 1;
		final int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;
		final int columnCount = numericColumnCount + 1; // label column plus numeric columns
		String[] columnHeaders = new String[columnCount];
		columnHeaders[0] = mdGUI.getStr("tag");
		for(int i = 1; i <= numColumns; i++) {
			columnHeaders[i] = dateRanges[i - 1].toTitleString(_locale);
		}
		if (totalColumn) {
			columnHeaders[columnCount - 1] = mdGUI.getStr("total");
		}
		Report rpt = new Report(columnHeaders);
		// The tag column gets weight 40, interval columns 10, and the total column 15. The total
		// overrides the value set in the loop.
		rpt.setColumnWeight(0, 40); // override weight on first column
		for(int i = 1; i < columnHeaders.length; i++) rpt.setColumnWeight(i, 10);
		if (totalColumn) {
			rpt.setColumnWeight(columnHeaders.length - 1, 15);
		}
		setColumnWeightsFromWidths(rpt);
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));

		AccountFilter accountFilter = _accountList.getAccountFilter();
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

		TxnTagSet allTagSet = rootAccount.getTxnTagSet();
		// With no tags defined, an error is shown unless dialogs are suppressed. The method
		// returns null without storing settings, so callers must accept a null report.
		if(allTagSet.getNumTags() == 0) {
			if(!_suppressMessageDialogs) {
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
			}
			return(null);
		}

		CurrencyType baseCurrency = currencyTable.getBaseType();

		// build a list of data table entries for which to report
		TxnTag allTags[] = allTagSet.getSortedTags();
		Hashtable<TxnTag,TagData> tagAmtTable = new Hashtable<TxnTag,TagData>();
		// iterate over all transactions
		TxnIterator iterator = new TxnIterator(rootAccount.getTransactionSet());
		while (iterator.hasNext()) {
			Txn txn = iterator.next();
			// does its date fit the range?
			int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, txn.getDateInt());
			if(colIndex >= 0) {
				if(GraphReportUtil.txnHasTagFromSet(txn, allTags)) {
					Account txnAccount = txn.getAccount();
					// Only the first other split's account is tested against the source filter.
					Account otherAccount = txn.getOtherTxn(0).getAccount();
					// The other side must be a source account, and the transaction's own account
					// must either match the source filter too or pass the account list.
					if(srcAcctFilter.matches(otherAccount)
							&& (srcAcctFilter.matches(txnAccount) ||
									accountFilter.filter(txnAccount))) {
						// get amount for this split
						CurrencyType txnCurr = txnAccount.getCurrencyType();
						long txnAmount = 0;
						// The split-adjusted value is negated. For example, a value of 5000 is
						// recorded as -5000 before conversion.
						txnAmount -= txnCurr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
						// convert to the base currency
						long reportAmount = CurrencyUtil.convertValue(txnAmount, txnCurr, baseCurrency, txn.getDateInt());

						// A transaction with several tags adds its full amount to each tag, so the
						// sum of the tag rows can exceed the money actually moved.
						TxnTag[] splitTags = allTagSet.getTagsForTxn(txn);
						for(TxnTag tag : splitTags) {
							// record the amount for this tag
							TagData data = tagAmtTable.get(tag);
							if (data == null) {
								data = new TagData(numericColumnCount);
								tagAmtTable.put(tag, data);
							}
							// The interval slot and the total slot, which is the last one at
							// numericColumnCount - 1, both receive the same amount. The total slot
							// exists only when there is more than one interval.
							data.amounts[colIndex] += reportAmount;
							if (totalColumn) {
								data.amounts[numericColumnCount - 1] += reportAmount;
							}
						}
					}
				}
			}
		}

		// iterate over all tags and build rows
		for (TxnTag lineItemTag : allTags) {
			TagData data = tagAmtTable.get(lineItemTag);
			if (data == null) {
				// no data for this tag -- show zero amounts
				rpt.addRow(getNoDataRow(lineItemTag, baseCurrency, numericColumnCount));
			} else {
				rpt.addRow(
						getTagTotalRow(lineItemTag, baseCurrency, data, numericColumnCount)
				);
			}
		}
		storeReportSettings(config, rpt);
		return(rpt);
	}

	/**
	 * Clean up and release any resources because the report is going away.
	 */
	public void goneAway() {

		if (_accountList != null) {
			_accountList.cleanUp();
		}
	}

	/**
	 * numColumns is the count of numeric columns. Label index i shows amounts[i - 1], because
	 * index 0 holds the tag name.
	 */
	private RecordRow getTagTotalRow(TxnTag lineItemTag, CurrencyType curr, TagData data, int numColumns) {
		int totalColumns = numColumns + 1; // labels column plus numeric columns
		RecordRow row = new RecordRow(
				new String[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns]
		);
		row.labels[0] = lineItemTag.getName();
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.style[0] = RecordRow.STYLE_BOLD;
		for (int i = 1; i < totalColumns; i++) {
			long amount = data.amounts[i - 1];
			String displayAmount = getAmountDisplay(curr, amount);
			row.labels[i] = displayAmount;
			row.align[i] = RecordRow.ALIGN_RIGHT;
			row.style[i] = RecordRow.STYLE_PLAIN;
			// Negative totals are shown in red, and zero or positive totals in black.
			row.color[i] = amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
			row.total[i] = RecordRow.TOTAL_NONE;
		}
		return row;
	}

	/**
	 * Prefix, formatted amount and suffix are joined with single spaces. The trim then removes any
	 * space left at either end.
	 */
	private String getAmountDisplay(CurrencyType curr, long amount) {
		StringBuilder sb = new StringBuilder(curr.getPrefix());
		sb.append(' ');
		sb.append(curr.formatSemiFancy(amount, _dec));
		sb.append(' ');
		sb.append(curr.getSuffix());
		return sb.toString().trim();
	}

	/**
	 * Builds a row of the same shape as getTagTotalRow, with every numeric cell formatted from
	 * zero.
	 */
	private RecordRow getNoDataRow(TxnTag lineItemTag, CurrencyType curr, int numColumns) {
		int totalColumns = numColumns + 1; // labels plus numeric columns
		RecordRow row = new RecordRow(
				new String[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns],
				new byte[totalColumns]
		);
		row.labels[0] = lineItemTag.getName();
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.style[0] = RecordRow.STYLE_BOLD;
		for (int i = 1; i < totalColumns; i++) {
			row.labels[i] = getAmountDisplay(curr, 0);
			row.align[i] = RecordRow.ALIGN_RIGHT;
			row.style[i] = RecordRow.STYLE_PLAIN;
			row.total[i] = RecordRow.TOTAL_NONE;
		}
		return row;
	}

	/**
	 * The filter is always rebuilt with no prior selection, so this restores the default source
	 * choice on the reused combo.
	 */
	private void setupSourceAccountSelector() {
		AccountFilter sourceAccountFilter = buildSourceAccountFilter(null);
		if(_sourceAcctSelector == null) {
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		}
		_sourceAcctSelector.setAccountFilter(sourceAccountFilter);
	}

	/**
	 * The old list is cleaned up before it is replaced, so its resources are released.
	 */
	private void setupAccountSelector() {
		AccountFilter accountFilter = buildAccountFilter(null);
		if (_accountList != null) {
			_accountList.cleanUp();
		}
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setMode(AccountSelectListMode.MODE_TYPE);
	}

	/**
	 * Allows asset, bank, credit card, investment, liability and loan accounts. When an existing
	 * filter is given, accounts of a type it allowed but filtered out stay excluded, which carries
	 * over earlier exclusions.
	 */
	private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
		final FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		if(existing != null) {
			final Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
			for (Account account : accountFilter.buildIncludedAccountList(rootAccount)) {
				if(previouslyAllowedTypes.contains(account.getAccountType())) {
					// this account type has previously been allowed
					if(!existing.filter(account)) {
						accountFilter.exclude(account);
					}
				}
			}
		}
		return(accountFilter);
	}

	/**
	 * Same construction as buildSourceAccountFilter, but it also allows security, expense and
	 * income accounts.
	 */
	private AccountFilter buildAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
		final FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		if(existing != null) {
			final Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
			for (Account account : accountFilter.buildIncludedAccountList(rootAccount)) {
				if(previouslyAllowedTypes.contains(account.getAccountType())) {
					// this account type has previously been allowed
					if(!existing.filter(account)) {
						accountFilter.exclude(account);
					}
				}
			}
		}
		return(accountFilter);
	}

	/**
	 * Value parts for a single row
	 */
	private class TagData {

		/** Amounts per column (interval period and total) */
		final long[] amounts;

		/**
		 * Java initializes the array to zeros, so a tag with no amount in a column shows zero.
		 */
		TagData(int numColumns) {
			amounts = new long[numColumns];
		}
	}
}
