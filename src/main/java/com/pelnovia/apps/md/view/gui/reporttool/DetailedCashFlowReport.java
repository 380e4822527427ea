/*
 * Builds a landscape report that walks the account tree and lists, for every selected income and
 * expense category, its matching transactions, subtotals and section totals, plus an overall net
 * figure. A Swing configuration panel collects the date range, the source accounts, tag, memo and
 * transfer options, a tax-related switch and a loan/liability switch, and these checkboxes rebuild
 * the account filters when toggled. generate() reads those widgets, runs one pass over every
 * transaction to bucket values per account in a table, and then walks the account tree recursively
 * with computeTotalAmount to emit rows. setParameters must run after the panel exists, and it
 * restores the same widgets from saved settings.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountTypeSet;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnIterator;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report of income and expenses according to categories and accounts, in that
 * order.
 */
public class DetailedCashFlowReport extends ReportGenerator {

	/**
	 * Suffix appended to the subtotal labels; it is empty until generate() loads it from
	 * resources, before any rows are built.
	 */
	private String TOTAL = "";
	/**
	 * Suffix for the row holding a parent category's own amount when it also has child rows; also
	 * loaded in generate().
	 */
	private String OTHER = "";

	private AccountSelectCombo _sourceAcctSelector; // Selector for source
													// accounts
	private JCheckBox _taxRelatedBox;
	/**
	 * When checked, loan and liability accounts become report categories instead of selectable
	 * source accounts; both filter builders read it.
	 */
	private JCheckBox includeLiabilitiesBox; // Whether or not to include
												// loan/liability accounts
	private AccountSelectList _accountList; // Selected accounts to display

	/**
	 * Its state is copied into includeMemos at generate time.
	 */
	private JCheckBox showMemoCheckbox;
	private TxnTagsField _tagsField; // Tags filter
	private JCheckBox _filterTagsCheckbox; // Whether to filter by tags
	private JCheckBox _includeTransfers; // Whether to include transfers

	/**
	 * Shared state: set by generate() and read deep inside the recursive computeTotalAmount to
	 * decide whether memo rows follow transaction rows.
	 */
	private boolean includeMemos = false;

	@Override
	public String getName() {
		return mdGUI.getStr("report_detailed_income_expenses");
	}

	/**
	 * Returns the cached panel unless a reset is requested; otherwise it rebuilds every widget, so
	 * earlier listeners and selections are replaced.
	 */
	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (!reset && _configPanel != null)
			return _configPanel;
		// Must come first, because the layout code below adds to _configPanel, which this call
		// prepares.
		setupConfigPanel(reset);

		showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"));
		includeLiabilitiesBox = new JCheckBox(mdGUI.getStr("inc_liabilities"), false);
		// Toggling liabilities changes which types count as categories and which as sources, so
		// both filters are rebuilt, carrying over prior per-account exclusions.
		includeLiabilitiesBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				// do a rebuild of the accounts...
				final AccountFilter oldFil = _accountList.getAccountFilter();
				final AccountFilter newFil = buildAccountFilter(oldFil);
				_accountList.setAccountFilter(newFil);

				final AccountFilter oldaFil = _sourceAcctSelector.getAccountFilter();
				final AccountFilter newaFil = buildSourceAccountFilter(oldaFil);
				_sourceAcctSelector.setAccountFilter(newaFil);
			}
		});
		_taxRelatedBox = new JCheckBox(mdGUI.getStr("use_tax_related"), false);
		// Tax-related mode limits categories to tax-related income and expense accounts and locks
		// the account list into per-account mode.
		_taxRelatedBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// Unchecking liabilities fires that box's own listener, which already rebuilds
					// both filters; only the else branch has to rebuild here.
					if (includeLiabilitiesBox.isSelected())
						includeLiabilitiesBox.setSelected(false); // auto-uncheck
																	// liabilities
					else {
						// do a rebuild of the accounts...
						final AccountFilter oldFil = _accountList.getAccountFilter();
						final AccountFilter newFil = buildAccountFilter(oldFil);
						_accountList.setAccountFilter(newFil);
					}
					// Liabilities stay disabled while tax mode is on, so the category filter holds
					// only income and expense types.
					includeLiabilitiesBox.setEnabled(false);
					// set account select mode to account
					_accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
					_accountList.getView().setEnabled(false);
				} else {
					// Leaving tax mode re-enables the controls and rebuilds both filters so the
					// tax-only include/exclude overrides are dropped.
					includeLiabilitiesBox.setEnabled(true);
					_accountList.getView().setEnabled(true);
					// do a rebuild of the accounts...
					final AccountFilter oldFil = _accountList.getAccountFilter();
					final AccountFilter newFil = buildAccountFilter(oldFil);
					_accountList.setAccountFilter(newFil);
					
					final AccountFilter oldaFil = _sourceAcctSelector.getAccountFilter();
					final AccountFilter newaFil = buildSourceAccountFilter(oldaFil);
					_sourceAcctSelector.setAccountFilter(newaFil);
				}
			}
		});

		_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);

		_tagsField = new TxnTagsField(mdGUI, rootAccount);

		_includeTransfers = new JCheckBox(UiUtil.getLabelText(mdGUI, "inc_exp_include_xfer"), false);

		// Must run after includeLiabilitiesBox and _taxRelatedBox are created, since both filter
		// builders read their state.
		setupSourceAccountSelector();
		setupAccountSelector();

		// now set up the layout
		int y = 0;
		// Column 1 holds labels and column 2 the fields; y moves to a new grid row after each
		// field.
		_configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
		_configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
		_configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

		_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")),
				GridC.getc(1, y).label());
		_configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

		_configPanel.add(_includeTransfers, GridC.getc(2, y++).field());

		_configPanel.add(showMemoCheckbox, GridC.getc(2, y++).field());

		_configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
		_configPanel.add(_tagsField, GridC.getc(2, y++).field());

		_configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
		_configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());
		// The account list goes last with full weight in both directions, so it takes whatever
		// space is left in the panel.
		_accountList.layoutComponentUI();
		_configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());

		// Keeps the tag field enabled only while tag filtering is checked; setParameters applies
		// the same rule when loading.
		_filterTagsCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
			}
		});
		return _configPanel;
	}

	/**
	 * The report opens in landscape by default.
	 */
	@Override
	public boolean isDefaultLandscape() {
		return true;
	}

	/**
	 * Restores widget state from saved settings; each key is applied only when present, so absent
	 * keys leave the current widget values alone.
	 */
	@Override
	public void setParameters(StreamTable settings) {
		boolean reset = checkForResetSignal(settings);
		// Ensures every widget exists before it is set below.
		getConfigPanel(reset);
		StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
		_dateRanger.loadFromParameters(loadedSettings);

		if (loadedSettings.containsKey("show_memos"))
			showMemoCheckbox.setSelected(loadedSettings.getBoolean("show_memos", false));
		if (loadedSettings.containsKey("source_accts"))
			GraphReportUtil.selectIndices(loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
		// The all_accounts flag rebuilds the source selector from scratch, overriding any
		// selection applied from source_accts just above.
		if (loadedSettings.getBoolean("all_accounts", false)) {
			setupSourceAccountSelector();
		}
		if (loadedSettings.containsKey("show_xfers")) {
			_includeTransfers.setSelected(loadedSettings.getBoolean("show_xfers", false));
		}
		// A missing tags key means tag filtering was off, so the checkbox is cleared and the field
		// disabled.
		String tagFilter = loadedSettings.getStr("tags", null);
		_filterTagsCheckbox.setSelected(tagFilter != null);
		_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
		_tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tagFilter));

		// Set before the account selection is restored, so any filter rebuild fired by these
		// checkboxes' listeners runs before the saved selection is applied.
		_taxRelatedBox.setSelected(loadedSettings.getBoolean("tax_related", false));
		includeLiabilitiesBox.setSelected(loadedSettings.getBoolean("include_liabilities", false));
		if (loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
		} else if (loadedSettings.containsKey("selected_accounts")) {
			String paramAcctsStr = loadedSettings.getStr("selected_accounts", "");
			paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(rootAccount, paramAcctsStr);
			GraphReportUtil.selectIndices(paramAcctsStr, _accountList);
		}
	}

	/**
	 * Builds the report and, alongside it, a settings table mirroring every option used, which is
	 * stored with the report at the end.
	 */
	@Override
	public Object generate() {
		StreamTable config = new StreamTable();
		loadSettingsFromPreferences();
		// Loaded before the tree walk because computeTotalAmount appends these suffixes to row
		// labels.
		TOTAL = mdGUI.getStr("report_total_suffix");
		OTHER = mdGUI.getStr("report_other_suffix");

		CurrencyTable currencyTable = rootAccount.getCurrencyTable();

		boolean taxRelatedOnly = _taxRelatedBox.isSelected();
		config.put("tax_related", taxRelatedOnly);

		boolean includeLiabilities = includeLiabilitiesBox.isSelected();
		config.put("include_liabilities", includeLiabilities);

		includeMemos = showMemoCheckbox.isSelected();
		config.put("show_memos", includeMemos);

		boolean includeTransfers = _includeTransfers.isSelected();
		config.put("show_xfers", includeTransfers);

		boolean filterTags = _filterTagsCheckbox.isSelected();
		TxnTag[] tags = _tagsField.getSelectedTags();
		// Tags are saved only when filtering is on, which is how setParameters tells filtering on
		// from off.
		if (filterTags) {
			config.put("tags", TxnTagSet.getIDStringForTags(tags));
		}

		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);
		// Five columns: category, date, account, description, amount; every row builder below
		// fills arrays of exactly five.
		Report rpt = new Report(new String[] { mdGUI.getStr("table_column_category"),
						mdGUI.getStr("table_column_date"),
						mdGUI.getStr("table_column_account"),
						mdGUI.getStr("table_column_description"),
						mdGUI.getStr("table_column_amount") });
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		rpt.setColumnWeight(0, 20);
		rpt.setColumnWeight(1, 5);
		rpt.setColumnWeight(2, 20);
		rpt.setColumnWeight(3, 30);
		rpt.setColumnWeight(4, 10);
		setColumnWeightsFromWidths(rpt);

		AccountFilter accountFilter;
		// In tax mode the filter is rebuilt so the tax-related include/exclude pass is applied
		// fresh over the list's current selection.
		if (taxRelatedOnly) {
			accountFilter = buildAccountFilter(_accountList.getAccountFilter());
		} else {
			accountFilter = _accountList.getAccountFilter();
		}

		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
		
		AccountFilter sourceAccounts = _sourceAcctSelector.getAccountFilter();

		AcctFilter srcAcctFilter;
		// "All accounts" is stored as a flag instead of an encoded list, and matching uses the
		// shared all-accounts filter.
		if (sourceAccounts.isAllAccounts()) {
			// store a special parameter to signify "all accounts"
			config.put("all_accounts", true);
			srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		} else {
			config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
			srcAcctFilter = sourceAccounts.getAcctSearch();
		}

		// Maps each transaction's own account (the category side) to its accumulated values and
		// transactions; filled in one pass, then read by the tree walk.
		Hashtable<Account, IEAccountData> accountTable = new Hashtable<Account, IEAccountData>();

		TxnIterator txnIterator = new TxnIterator(rootAccount.getTransactionSet());
		while (txnIterator.hasNext()) {
			Txn txn = txnIterator.next();
			// A transaction is kept only if its date falls in the range, it carries a selected tag
			// when tag filtering is on, and its first other side is a source account.
			if (!dateRange.containsInt(txn.getDateInt()))
				continue;
			if (filterTags && !(GraphReportUtil.txnHasTagFromSet(txn, tags))) {
				continue;
			}
			if (!srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())) {
				continue;
			}
			boolean isTransfer = false;
			// Without the transfer option nothing is marked as a transfer, so every kept value
			// lands in the plain amount bucket.
			if (includeTransfers) {
				isTransfer = isTransferTxn(txn, srcAcctFilter, accountFilter);
			}
			addTxnToAcctData(txn, accountTable, isTransfer);
		}

		CurrencyType baseCurrency = currencyTable.getBaseType();

		// i/e
		String hdrStr = mdGUI.getStr("acct_type7000S");
		// Income section: a header row, then one recursive walk from the root for categories and,
		// optionally, a second walk for transfers.
		rpt.addRow(getAcctTypeHeaderRow(hdrStr));
		AccountTypeSet incomeAccts = new AccountTypeSet();
		incomeAccts.addType(Account.ACCOUNT_TYPE_INCOME);

		long incAmt = computeTotalAmount(rpt, rootAccount, baseCurrency, accountTable, accountFilter, incomeAccts, sourceAccounts, false);
		if (includeTransfers) {
			// Row count before the transfer walk, so a "transfers in" header can be inserted ahead
			// of all rows that walk adds.
			int currentRow = rpt.getRowCount();
			long transferAmount = computeTotalAmount(rpt, rootAccount, baseCurrency, accountTable, accountFilter, incomeAccts, sourceAccounts, true);
			if (transferAmount != 0) {
				String headerStr = mdGUI.getStr("transfers_in");
				// The header is inserted, and the amount added, only when the transfer total is
				// non-zero.
				rpt.insertRow(getAcctTypeHeaderRow(headerStr), currentRow);
				incAmt += transferAmount;
			}
		}

		// The income sum is shown negated; prefix and suffix are joined with spaces and trimmed so
		// an empty prefix or suffix leaves no stray blank.
		String amtStr = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(-incAmt, _dec) + ' ' + baseCurrency.getSuffix()).trim();
		// Red when incAmt > 0, which is exactly when the displayed -incAmt is negative; for
		// example incAmt = -5000 shows 5000 in black.
		rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, incAmt > 0));
		rpt.addRow(RecordRow.BLANK_ROW);

		hdrStr = mdGUI.getStr("acct_type6000S");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr));
		AccountTypeSet expenseAccts = new AccountTypeSet();
		expenseAccts.addType(Account.ACCOUNT_TYPE_EXPENSE);
		// Loan and liability accounts join the expense section only when that box is checked,
		// matching the category filter.
		if (includeLiabilities) {
			expenseAccts.addType(Account.ACCOUNT_TYPE_LOAN);
			expenseAccts.addType(Account.ACCOUNT_TYPE_LIABILITY);
		}
		long expAmt = computeTotalAmount(rpt, rootAccount, baseCurrency, accountTable, accountFilter, expenseAccts, sourceAccounts, false);
		if (includeTransfers) {
			int currentRow = rpt.getRowCount();
			long transferAmount = computeTotalAmount(rpt, rootAccount, baseCurrency, accountTable, accountFilter, expenseAccts, sourceAccounts, true);
			if (transferAmount != 0) {
				String headerStr = mdGUI.getStr("transfers_out");
				rpt.insertRow(getAcctTypeHeaderRow(headerStr), currentRow);
				expAmt += transferAmount;
			}
		}

		amtStr = (baseCurrency.getPrefix() + ' '
				+ baseCurrency.formatSemiFancy(expAmt, _dec) + ' '
				+ baseCurrency.getSuffix()).trim();
		
		// Expenses are shown with their own sign, so red marks a negative expense total.
		rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, expAmt < 0));

		rpt.addRow(RecordRow.BLANK_ROW);

		// Net figure: with incAmt = -5000 and expAmt = 3000, total = 5000 - 3000 = 2000, shown in
		// black; a negative result is red.
		long total = -incAmt - expAmt;
		amtStr = (baseCurrency.getPrefix() + ' ' + baseCurrency.formatSemiFancy(total, _dec) + ' ' + baseCurrency.getSuffix()).trim();
		rpt.addRow(RecordRow.BLANK_ROW);
		rpt.addRow(getGrandTotalRow(amtStr, total < 0));

		// Saves the collected settings with the report so setParameters can restore them later.
		storeReportSettings(config, rpt);

		return rpt;
	}

	/**
	 * A transfer is a transaction whose own account is not a category type in the destination
	 * filter and is not itself a source account, such as a move between two bank accounts when
	 * only one is selected as a source.
	 */
	static boolean isTransferTxn(Txn txn, AcctFilter srcFilter, AccountFilter destFilter) {
		return !destFilter.isAllowedType(txn.getAccount().getAccountType())
				&& !srcFilter.matches(txn.getAccount());
	}

	/**
	 * Per-account bucket: plain values go to amount and txns; transfers are split by sign into
	 * income and expense buckets.
	 */
	class IEAccountData {
		Account category;
		Account account;
		long amount;
		long incomeAmount;
		long expenseAmount;
		boolean isTransfer;
		final ArrayList<Txn> txns;
		final ArrayList<Txn> incomeTxns;
		final ArrayList<Txn> expenseTxns;

		public IEAccountData() {
			category = null;
			account = null;
			amount = 0;
			incomeAmount = 0;
			expenseAmount = 0;
			isTransfer = false;
			txns = new ArrayList<Txn>();
			incomeTxns = new ArrayList<Txn>();
			expenseTxns = new ArrayList<Txn>();
		}
	}

	/**
	 * Adds one transaction to the bucket of its own account, creating the bucket on first sight.
	 */
	private void addTxnToAcctData(Txn txn, Hashtable<Account, IEAccountData> accountTable, boolean isTransfer) {
		Account acct = txn.getAccount();
		IEAccountData ad = accountTable.get(acct);
		if (ad == null) {
			ad = new IEAccountData();
			accountTable.put(acct, ad);
			ad.category = acct;
			// The bucket's other-side account and transfer flag are taken from the first
			// transaction seen and never updated by later ones.
			ad.account = txn.getOtherTxn(0).getAccount();
			ad.isTransfer = isTransfer;
		}
		// The value is adjusted for splits through the category's currency at the transaction date
		// before it is summed.
		long txnAmount = ad.category.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
		if (isTransfer) {
			// Transfer values of zero or more go to the expense bucket and negatives to the income
			// bucket; for example +150 adds to expenseAmount and -200 to incomeAmount.
			if (txnAmount >= 0) {
				ad.expenseAmount += txnAmount;
				ad.expenseTxns.add(txn);
			} else {
				ad.incomeAmount += txnAmount;
				ad.incomeTxns.add(txn);
			}
		} else {
			ad.amount += txnAmount;
			ad.txns.add(txn);
		}

	}

	/**
	 * Reuses an existing combo when there is one, only replacing its filter; the filter is built
	 * fresh with no carried-over exclusions.
	 */
	private void setupSourceAccountSelector() {
		AccountFilter sourceAccountFilter = buildSourceAccountFilter(null);
		if (_sourceAcctSelector == null)
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		_sourceAcctSelector.setAccountFilter(sourceAccountFilter);
	}
	/**
	 * Always creates a new list in per-type mode with a freshly built category filter.
	 */
	private void setupAccountSelector() {
		AccountFilter accountFilter = buildAccountFilter(null);
		_accountList = new AccountSelectList(mdGUI);
		_accountList.setAccountFilter(accountFilter);
		_accountList.setMode(AccountSelectListMode.MODE_TYPE);
	}
	
	/**
	 * Builds the source filter; when existing is given, accounts that filter rejected stay
	 * excluded, so user deselections survive a rebuild.
	 */
	private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
		
		AccountFilter accountFilter = new AccountFilter("all_accounts");
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
		boolean includeLiabilities = includeLiabilitiesBox.isSelected();
		// Loans and liabilities are offered as sources only when they are not being reported as
		// categories, so an account never plays both roles.
		if (!includeLiabilities) {
			accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
			accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
		}
		FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		if (existing != null) {
			Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
			for (Account a : accountFilter.buildIncludedAccountList(rootAccount)) {
				// Only accounts whose type the old filter already allowed inherit its choice;
				// accounts of newly allowed types start included.
				if (previouslyAllowedTypes.contains(a.getAccountType())) {
					if (!existing.filter(a)) {
						accountFilter.exclude(a);
					}
				}
			}
		}
		return accountFilter;
	}

	/**
	 * Builds the category filter for income and expense, plus loans and liabilities when that box
	 * is checked, carrying over prior exclusions as the source builder does.
	 */
	private AccountFilter buildAccountFilter(AccountFilter existing) {
		AccountFilter accountFilter = new AccountFilter("all_categories");
		boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
		accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
		if (showLoansAndLiabilities) {
			accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
			accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
		}
		FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		if (existing != null) {
			Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
			for (Account a : accountFilter.buildIncludedAccountList(rootAccount)) {
				if (previouslyAllowedTypes.contains(a.getAccountType())) {
					if (!existing.filter(a)) {
						accountFilter.exclude(a);
					}
				}

			}
		}
		// In tax mode every income or expense account is forced in or out by its tax-related flag,
		// overriding any carried-over choice.
		if (_taxRelatedBox.isSelected()) {
			for (Account account : fullAccountList.getFullAccountList()) {
				if (account.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE
						|| account.getAccountType() == Account.ACCOUNT_TYPE_INCOME) {
					if (GraphReportUtil.isTaxRelated(account)) {
						accountFilter.include(account);
					} else {
						accountFilter.exclude(account);
					}
				}
			}
		}
		return accountFilter;
	}

	/**
	 * Bold grand total row, with the label in the first column and the amount in the last.
	 */
	private RecordRow getGrandTotalRow(String amtStr, boolean isNegative) {
		RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5],
				new byte[5], new byte[5]);

		row.labels[0] = mdGUI.getResources().getString("report_ie_total");
		row.labels[4] = amtStr;
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.align[4] = RecordRow.ALIGN_RIGHT;
		row.style[0] = RecordRow.STYLE_BOLD;
		row.style[4] = RecordRow.STYLE_BOLD;
		row.total[4] = RecordRow.TOTAL_SUBTOTAL;
		row.color[4] = isNegative ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;

		return row;
	}

	/**
	 * Section total built on the header row style, adding the amount, subtotal marking and a red
	 * or black colour.
	 */
	private RecordRow getAcctTypeTotalRow(String header, String amtStr,
			boolean isNegative) {
		RecordRow row = getAcctTypeHeaderRow(header);
		row.labels[4] = amtStr;
		row.total[4] = RecordRow.TOTAL_SUBTOTAL;
		row.color[4] = isNegative ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
		return row;
	}

	/**
	 * Bold label in the first column; used both as a section header and as the base for section
	 * totals.
	 */
	private RecordRow getAcctTypeHeaderRow(String header) {
		RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5],
				new byte[5], new byte[5]);
		row.labels[0] = header;
		row.style[0] = RecordRow.STYLE_BOLD;
		row.style[4] = RecordRow.STYLE_BOLD;
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.align[4] = RecordRow.ALIGN_RIGHT;
		return row;
	}

	/**
	 * Bold subtotal row for a category, linked back to that account.
	 */
	private RecordRow getCategorySubtotalRow(String acctStr, String num, Account account) {
		RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5],
				new byte[5], new byte[5]);
		row.labels[0] = acctStr;
		row.labels[4] = num;
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.align[4] = RecordRow.ALIGN_RIGHT;
		row.color[0] = RecordRow.COLOR_BLACK;
		row.color[4] = RecordRow.COLOR_BLACK;
		row.style[0] = RecordRow.STYLE_BOLD;
		row.style[4] = RecordRow.STYLE_BOLD;
		row.total[4] = RecordRow.TOTAL_SUBTOTAL;
		row.reference = account;
		return row;
	}

	private RecordRow getCategoryRow(String acctStr, String amtStr, Account account) {
		// Only the label and alignment arrays are allocated, so this plain row gets no style,
		// colour or total marking.
		RecordRow row = new RecordRow(new String[5], new byte[5], null, null, null);
		row.labels[0] = acctStr;
		row.labels[4] = amtStr;
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.align[4] = RecordRow.ALIGN_RIGHT;
		row.reference = account;

		return row;
	}

	/**
	 * Puts the memo in the description column and links the row to the parent transaction.
	 */
	private RecordRow getTxnMemoRow(ParentTxn txn) {
		RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5],
				null, null);
		row.labels[3] = txn.getMemo();
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.align[1] = RecordRow.ALIGN_LEFT;
		row.align[2] = RecordRow.ALIGN_LEFT;
		row.align[3] = RecordRow.ALIGN_LEFT;
		row.align[4] = RecordRow.ALIGN_RIGHT;
		row.reference = txn;

		return row;
	}

	/**
	 * One transaction line; the amount is negated for accounts whose balance is negated or for
	 * income-side transfers, then adjusted for splits at the transaction date.
	 */
	private RecordRow getTxnRow(Txn txn, String acctStr, boolean isNegatedTransfer) {
		RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5],
				null, null);

		Account categoryAcct = txn.getAccount();
		int multiplier = (categoryAcct.balanceIsNegated() || isNegatedTransfer) ? -1 : 1;
		long value = txn.getValue() * multiplier;
		CurrencyType curr = categoryAcct.getCurrencyType();

		row.labels[0] = null;
		row.labels[1] = _dateFormat.format(txn.getDateInt());
		row.labels[2] = acctStr;
		row.labels[3] = GraphReportUtil.getTxnDescription(txn);
		row.labels[4] = curr.format(
				curr.adjustValueForSplitsInt(txn.getDateInt(), value), _dec);
		row.align[0] = RecordRow.ALIGN_LEFT;
		row.align[1] = RecordRow.ALIGN_LEFT;
		row.align[2] = RecordRow.ALIGN_LEFT;
		row.align[3] = RecordRow.ALIGN_LEFT;
		row.align[4] = RecordRow.ALIGN_RIGHT;

		// The row links to the parent transaction, even when txn is one of its splits.
		row.reference = txn.getParentTxn();

		return row;
	}

	/**
	 * Recursively emits rows for category and its subtree and returns the subtree total converted
	 * into parentCurr; the root call passes the base currency.
	 */
	private long computeTotalAmount(Report rpt, Account category,
			CurrencyType parentCurr,
			Hashtable<Account, IEAccountData> acctTable,
			AccountFilter accountFilter, AccountTypeSet acctTypes,
			AccountFilter sourceAcctFilter, boolean showTransfers) {
		int accountType = category.getAccountType();
		// Type 0 is taken as the root, which gets no rows of its own, only the sum of its
		// children.
		boolean isRoot = (accountType == 0);

		IEAccountData acctData = acctTable.get(category);
		CurrencyType curr = category.getCurrencyType();
		// Accounts with no bucket get an empty one, so parents without their own transactions can
		// still show subtotals.
		if (acctData == null) {
			acctData = new IEAccountData();
			acctData.category = category;
		}

		ArrayList<Txn> txns = acctData.txns;
		long amt = 0;
		// The plain walk shows matching category types that pass the filter; the transfer walk
		// shows only buckets flagged as transfers.
		boolean isMatchingCategory = !showTransfers
				&& acctTypes.includesType(accountType)
				&& accountFilter.filter(category);
		boolean isTransfer = showTransfers && acctData.isTransfer;

		boolean showAccount = isMatchingCategory || isTransfer;

		boolean isNegatedTransfer = false;
		if (showAccount) {
			if (isTransfer) {
				// In the income walk a transfer takes the negative bucket and is shown negated; in
				// the expense walk it takes the non-negative bucket.
				if (acctTypes.includesType(Account.ACCOUNT_TYPE_INCOME)) {
					amt = acctData.incomeAmount;
					txns = acctData.incomeTxns;
					isNegatedTransfer = true;
				} else {
					amt = acctData.expenseAmount; 
					txns = acctData.expenseTxns;
				}
			} else {
				amt = acctData.amount;
			}
		} else {
			txns = new ArrayList<Txn>();
		}
		// For example an income transfer bucket of -200 is displayed as 200.
		int multiplier = (category.balanceIsNegated() || isNegatedTransfer) ? -1 : 1;

		String amtStr = (curr.getPrefix() + ' '
						+ curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr
				.getSuffix()).trim();

		boolean hasSubAccounts = false;

		// Formatted before the children are added, so its amount column holds only this category's
		// own total, later reused for the "other" row.
		RecordRow acctRow = getCategoryRow("   "
				+ category.getIndentedName(), amtStr, category);
		long nonRecursiveAmt = amt;

		// Row position before any child rows, where this category's header and transaction rows
		// are inserted later so they precede the children.
		int acctRowLoc = rpt.getRowCount();

		for (int i = 0; i < category.getSubAccountCount(); i++) {
			int nextAcctRowLoc = rpt.getRowCount();
			Account subtAcct = category.getSubAccount(i);
			// Child totals come back already converted into this category's currency.
			amt += computeTotalAmount(rpt, subtAcct, curr, acctTable,
					accountFilter, acctTypes, sourceAcctFilter, showTransfers);
			// A child counts only if it actually added rows, so empty subtrees do not force a
			// header and subtotal.
			hasSubAccounts = hasSubAccounts
					|| (rpt.getRowCount() != nextAcctRowLoc);
		}

		if (!isRoot) {
			if (showAccount) {
				// With no child rows and no transactions, a single summary row is added, and only
				// for a non-zero total.
				if (!hasSubAccounts && txns.isEmpty()) {
					if (amt != 0) { // only report if non-zero total
						amtStr = (curr.getPrefix() + ' '
								+ curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr
								.getSuffix()).trim();
						rpt.addRow(getCategoryRow("   "
								+ category.getIndentedName(), amtStr, category));
					}
				} else {
					// Header goes at the saved position and acctRowLoc advances, so the
					// transaction rows that follow stay in order between the header and the child
					// rows.
					rpt.insertRow(getCategoryRow("   "
							+ category.getIndentedName(), "", category),
							acctRowLoc++);
					Collections.sort(txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
					for (Txn txn : txns) {
						// One row per other side of the transaction, each naming that side's
						// account when it is a source account and leaving the column blank
						// otherwise.
						for (int splitIdx = 0; splitIdx < txn.getOtherTxnCount(); splitIdx++) {
							AbstractTxn otherTxn = txn.getOtherTxn(splitIdx);
							Account txnAcct = sourceAcctFilter.filter(otherTxn.getAccount()) ? otherTxn.getAccount() : null;
							String acctStr = txnAcct == null ? " " : txnAcct.getFullAccountName();
							rpt.insertRow(getTxnRow(txn, acctStr, isNegatedTransfer), acctRowLoc++);
						}
						if (includeMemos) {
							if (!StringUtils.isBlank(txn.getParentTxn().getMemo())) {
								rpt.insertRow(getTxnMemoRow(txn.getParentTxn()), acctRowLoc++);
							}
						}
					}

					// When a parent has its own amount and child rows, its own share gets an
					// "other" row; for example Auto with 100 of its own and a child Fuel at 50
					// shows Auto Other 100, then Auto Total 150.
					if ((nonRecursiveAmt != 0) && hasSubAccounts) {
						rpt.addRow(getCategoryRow("   "
								+ category.getIndentedName() + OTHER,
								acctRow.labels[4], category));
					}

					amtStr = (curr.getPrefix() + ' '
							+ curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr
							.getSuffix()).trim();
					rpt.addRow(getCategorySubtotalRow("   "
							+ category.getIndentedName() + TOTAL, amtStr, category));
				}
			} else {
				// A category that is not shown but has shown descendants still gets a header above
				// them and a subtotal below.
				if (hasSubAccounts) {
					rpt.insertRow(getCategoryRow("   "
							+ category.getIndentedName(), "", category),
							acctRowLoc);

					amtStr = (curr.getPrefix() + ' '
							+ curr.formatSemiFancy(amt * multiplier, _dec) + ' ' + curr
							.getSuffix()).trim();
					rpt.addRow(getCategorySubtotalRow("   "
							+ category.getIndentedName() + TOTAL, amtStr, category));

				}
			}
		}

		// Converts the total from this category's currency into the caller's, so sums stay in one
		// currency at each level.
		return CurrencyTable.convertValue(amt, curr, parentCurr);
	}

	/**
	 * Releases the account list's resources when the report goes away; it is skipped if the panel
	 * was never built.
	 */
	@Override
	public void goneAway() {
		if (_accountList != null) {
			_accountList.cleanUp();
		}
	}
}
