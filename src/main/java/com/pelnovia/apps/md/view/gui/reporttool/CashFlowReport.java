package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountTypeSet;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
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
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Misc;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Income/Expense report...report summarizing income and expenses,
 * with a column for every interval in the selected date range.
 */
public class CashFlowReport extends ReportGenerator {
	private String TOTAL = "";
	private String OTHER = "";
	private AccountSelectCombo _sourceAcctSelector;
	private IntervalChooser intervalChoice;
	private JCheckBox _taxRelatedBox; 
	private JCheckBox includeLiabilitiesBox;
	private AccountSelectList _accountList;
	private TxnTagsField _tagsField;
	private JCheckBox _filterTagsCheckbox;
	private JCheckBox _includeTransfers;
	
	@Override
	public String getName() {
		return mdGUI.getStr("report_income_expenses");
	}
	
	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
	  // returns the already-built panel if it exists
	  if (!reset && _configPanel!=null)
	    return _configPanel;
	  // else build it
	  setupConfigPanel(reset);
		intervalChoice = new IntervalChooser(mdGUI, true, new TimeInterval [] {TimeInterval.NONE, TimeInterval.WEEK, TimeInterval.MONTH,TimeInterval.QUARTER, TimeInterval.YEAR }, 0);
		includeLiabilitiesBox = new JCheckBox(mdGUI.getStr("inc_liabilities"), false);
		includeLiabilitiesBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent timeEvent) {
					// update the account filters when the inc liabilities box changes
					AccountFilter existing = _accountList.getAccountFilter();
					_accountList.setAccountFilter(buildAccountFilter(existing));
					AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
					_sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));
				}				
			});		
		
		_taxRelatedBox = new JCheckBox(mdGUI.getStr("use_tax_related"),false);
		_taxRelatedBox.addItemListener(new ItemListener() {			
				public void itemStateChanged(ItemEvent e) {
					// Deselecting the liabilities box fires its own listener, which rebuilds both
					// filters. That is why the filter is rebuilt here only when that box was
					// already clear. _taxRelatedBox already reads as selected at this point, so
					// the rebuild applies the tax-related rule.
					if(e.getStateChange()==ItemEvent.SELECTED) {
						if(includeLiabilitiesBox.isSelected()) {
							// deselect the liabilities box so we don't actually inc liab
							includeLiabilitiesBox.setSelected(false);
						} else {
							// rebuild the account filter
							AccountFilter existing = _accountList.getAccountFilter();
							_accountList.setAccountFilter(buildAccountFilter(existing));
						}
						includeLiabilitiesBox.setEnabled(false);
						_accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
						_accountList.getView().setEnabled(false);
					} else {
						includeLiabilitiesBox.setEnabled(true);
						_accountList.getView().setEnabled(true);
						// rebuild account filter
						AccountFilter existing = _accountList.getAccountFilter();
						_accountList.setAccountFilter(buildAccountFilter(existing));
						AccountFilter existingSources = _sourceAcctSelector.getAccountFilter();
						_sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(existingSources));						
					}
				}				
			});

		_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, rootAccount);
    _includeTransfers = new JCheckBox(UiUtil.getLabelText(mdGUI, "inc_exp_include_xfer"), false);
    
		// Both filter builders read includeLiabilitiesBox and _taxRelatedBox, so those boxes must
		// be created before these calls.
		setupSourceAccountSelector();
		setupAccountSelector();

		int y=0;
		_configPanel.add(_dateRanger.getChoiceLabel(),GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
		_configPanel.add(_dateRanger.getStartLabel(),GridC.getc(1, y).label());					
		_configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
		_configPanel.add(_dateRanger.getEndLabel(),GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
		_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
		_configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
		_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
		_configPanel.add(intervalChoice, GridC.getc(2, y++).field());
		_configPanel.add(_includeTransfers, GridC.getc(2, y++).field());
		_configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
		_configPanel.add(_tagsField, GridC.getc(2, y++).field());
		_configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
		_configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());
		_accountList.layoutComponentUI();
		_configPanel.add(_accountList.getView(), GridC.getc(2,y).field().wxy(1.0f,1.0f).fillboth());
		_filterTagsCheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
      }
		  
		});
		return _configPanel;
	}	

	/**
	 * Sets up the choices...
	 */
	@Override
	public void setParameters(StreamTable settings) {
		// check if this was called with a reset signal
		boolean reset = checkForResetSignal(settings);

		// setup the config panel
		getConfigPanel(reset);
		
		// check if we should use the default settings.
		StreamTable loadedSettings = checkForDefaultSettings(settings, reset);		

		// set the date range
		_dateRanger.loadFromParameters(loadedSettings);
		// select the graph 'group by' interval
		if (loadedSettings.containsKey("group_by")) intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
		// select the source accounts
		if (loadedSettings.containsKey("source_accts")) GraphReportUtil.selectIndices(loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
		// When all_accounts is set, the selector is reset to a fresh unrestricted filter. This
		// replaces any indices selected just above.
		if (loadedSettings.getBoolean("all_accounts", false)) setupSourceAccountSelector();
		// include transfers
		if (loadedSettings.containsKey("show_xfers")) _includeTransfers.setSelected(loadedSettings.getBoolean("show_xfers", false));
		// filter by tags
		String tagFilter = loadedSettings.getStr("tags", null);
		// A missing "tags" value leaves tag filtering off.
		_filterTagsCheckbox.setSelected(tagFilter != null);
		_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
		_tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tagFilter));
		// tax related checkbox
		_taxRelatedBox.setSelected(loadedSettings.getBoolean("tax_related", false));
		includeLiabilitiesBox.setSelected(loadedSettings.getBoolean("include_liabilities", false));
		// accounts
		if (loadedSettings.containsKey("accounts")) {
			GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
		} else {
			if (loadedSettings.containsKey("selected_accounts")) {				
				String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(rootAccount, loadedSettings.getStr("selected_accounts", ""));
				GraphReportUtil.selectIndices(paramAcctsStr, _accountList);
			}			
		}
	}

	/**
	 * Generates the income/expense report for the selected date range,
	 * with one column for each interval of the selected grouping.
	 */
	@Override
	public Object generate() {
	  StreamTable config = new StreamTable();
	  // load the user's preferences and selections
	  loadSettingsFromPreferences();
		
		// The suffixes are refreshed on each run. They stay empty until generate is first called.
		TOTAL = mdGUI.getStr("report_total_suffix");
		OTHER = mdGUI.getStr("report_other_suffix");

		CurrencyTable currencyTable = rootAccount.getCurrencyTable();

		boolean taxRelatedOnly = _taxRelatedBox.isSelected();
		config.put("tax_related", taxRelatedOnly);
		boolean includeLiabilities = includeLiabilitiesBox.isSelected();
		config.put("include_liabilities", includeLiabilities);
		
		TimeInterval interval = intervalChoice.getSelectedInterval();
		config.put("group_by", interval.getConfigKey());
		boolean includeTransfers = _includeTransfers.isSelected();
		config.put("show_xfers", includeTransfers);
		boolean filterTags = _filterTagsCheckbox.isSelected();
		TxnTag tags[] = _tagsField.getSelectedTags();
		if (filterTags) {
		  config.put("tags", TxnTagSet.getIDStringForTags(tags));
		}
		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);
		GraphInterval dateRanges[] = TimeIntervalUtil.getDateIntervalList(_dateFormat, dateRange, interval);
		
		// setup the report for output
		int numColumns = dateRanges.length;
		boolean totalColumn = (numColumns > 1); // only have a total column if we have multiple columns
		// setup the column headers
		int columnCount = (totalColumn ? numColumns+2 : numColumns+1);
		String columnHeaders[] = new String[columnCount];
		columnHeaders[0] = mdGUI.getStr("table_column_account");
		for (int i=1; i<(numColumns+1); i++) {
			columnHeaders[i] = dateRanges[i-1].toTitleString(_locale);
		}
		if (totalColumn) {
			columnHeaders[columnCount-1] = mdGUI.getStr("total");
		}
		
		// make the new report
		Report rpt = new Report(columnHeaders);
		rpt.setColumnWeight(0,40);
		for (int i=1; i<columnHeaders.length; i++) {
			rpt.setColumnWeight(i, 10);
		}
		// The total column's weight of 10 from the loop is overridden to 15.
		if (totalColumn)
		  rpt.setColumnWeight(columnHeaders.length-1,15);
		
		setColumnWeightsFromWidths(rpt);
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));

		AccountFilter accountFilter;
		// The filter is rebuilt here so the tax-related restriction reflects the current
		// categories. The user's exclusions are kept.
		if (taxRelatedOnly) {
			accountFilter = buildAccountFilter(_accountList.getAccountFilter());
		} else {
			accountFilter = _accountList.getAccountFilter();
		}
		config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
		AccountFilter sourceAccounts = getSourceAccounts();
		AcctFilter srcAcctFilter = null;
		// A null result means all accounts. That case is stored as the all_accounts flag instead
		// of an account list.
		if (sourceAccounts!=null) {
		  config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
		  srcAcctFilter = sourceAccounts.getAcctSearch();
		}
		else {
		  config.put("all_accounts", true);
		  srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
		}
		
		Hashtable<Account,IEAccountData> accountTable = new Hashtable<Account, IEAccountData>();
		// iterate over all the transactions, if they match the parameters then add them to the incomeExpense report
		// For each account, keep track of the categories...
		TxnIterator txnIterator = new TxnIterator(rootAccount.getTransactionSet());
		while (txnIterator.hasNext()) {
			Txn txn = txnIterator.next();

			if(!dateRange.containsInt(txn.getDateInt())) 
				continue;

			// A negative index means the date matched no interval, and the transaction is skipped.
			int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, txn.getDateInt());
			if (colIndex >= 0) {
				if (filterTags && GraphReportUtil.txnHasTagFromSet(txn, tags)==false)
				  continue;
				//check the source accounts
				if (srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())==false)
				  continue;
				// add the transaction to the account data by account
				boolean isTransfer = includeTransfers && DetailedCashFlowReport.isTransferTxn(txn, srcAcctFilter, accountFilter);
			  addTxnToAcctData(txn, accountTable, colIndex, numColumns, totalColumn, isTransfer);
			}
		}
		
		// This always equals columnCount minus the name column. The total, when present, sits at
		// index numColumns.
		int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;
		String amtStr[] = new String[numericColumnCount];
		CurrencyType baseCurrency = currencyTable.getBaseType();
		
		// get all the income categories
		String hdrStr = mdGUI.getStr("acct_type7000S");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, columnCount));	
		rpt.addRow(RecordRow.BLANK_ROW);	
		AccountTypeSet incomeAccts = new AccountTypeSet();
		incomeAccts.addType(Account.ACCOUNT_TYPE_INCOME);
		
		// compute income
		long [] incAmts = computeTotalAmounts(rpt, rootAccount, baseCurrency, accountTable, accountFilter, incomeAccts, numColumns, totalColumn, false);
		// The transfer rows are computed after the category rows. The section header is inserted
		// at the row where they began, and only if some transfer amount is non-zero.
		if (includeTransfers) {
		  int currentRow = rpt.getRowCount();		  
		  long [] xferAmts = computeTotalAmounts(rpt, rootAccount, baseCurrency, accountTable, accountFilter, incomeAccts, numColumns, totalColumn, true);
		  if (Misc.isZero(xferAmts, xferAmts.length)==false) {
		    rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_in"), columnCount), currentRow);
		    for (int i=0; i<xferAmts.length; i++) {
		      incAmts[i] += xferAmts[i]; // add in the transfers
		    }      
		  }
    }
		// compute the display amounts for the income total
		byte[] amtColor = new byte[amtStr.length];
		for (int i=0; i<numericColumnCount; i++) {
			// Income accumulates as negative values, so it is negated for display. Color 2 marks a
			// negative shown value and color 1 everything else.
			amtStr[i] = baseCurrency.getPrefix() +' '+ baseCurrency.formatSemiFancy(-incAmts[i], _dec) +' '+ baseCurrency.getSuffix();
			amtStr[i] = amtStr[i].trim();
			amtColor[i] = (-incAmts[i] < 0) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
		}
		// setup the total row
		rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, amtColor, columnCount));
		// extra blank row
		rpt.addRow(RecordRow.BLANK_ROW);

		// get all the expense categories
		hdrStr = mdGUI.getStr("acct_type6000S");
		rpt.addRow(getAcctTypeHeaderRow(hdrStr, columnCount));
		rpt.addRow(RecordRow.BLANK_ROW);	
		AccountTypeSet expenseAccounts = new AccountTypeSet();
		expenseAccounts.addType(Account.ACCOUNT_TYPE_EXPENSE);
		if (includeLiabilities) {
			//add liabilities to outflows
			expenseAccounts.addType(Account.ACCOUNT_TYPE_LOAN);
			expenseAccounts.addType(Account.ACCOUNT_TYPE_LIABILITY);
		}
		// compute expenses
		long [] expAmts = computeTotalAmounts(rpt, rootAccount, baseCurrency, accountTable, accountFilter, expenseAccounts, numColumns, totalColumn, false);
    if (includeTransfers) {
      int currentRow = rpt.getRowCount();     
      long [] xferAmts = computeTotalAmounts(rpt, rootAccount, baseCurrency, accountTable, accountFilter, expenseAccounts, numColumns, totalColumn, true);
      if (Misc.isZero(xferAmts, xferAmts.length)==false) {
        rpt.insertRow(getAcctTypeHeaderRow(mdGUI.getStr("transfers_out"), columnCount), currentRow);
        for (int i=0; i<xferAmts.length; i++) {
          expAmts[i] += xferAmts[i]; // add in the transfers
        }      
      }
    }
		
		// compute the display amounts and setup the total row
		amtColor = new byte[amtStr.length];
		for (int i=0; i<numericColumnCount; i++) {
			amtStr[i] = baseCurrency.getPrefix() +' '+ baseCurrency.formatSemiFancy(expAmts[i], _dec) +' '+ baseCurrency.getSuffix();
			amtStr[i] = amtStr[i].trim();
			amtColor[i] = (expAmts[i]<0) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
		}
		// setup the total row
		rpt.addRow(getAcctTypeTotalRow(hdrStr + TOTAL, amtStr, amtColor, columnCount));
		// setup the net amount
		rpt.addRow(RecordRow.BLANK_ROW);
		// net cash flow
		amtColor = new byte[amtStr.length];
		for (int i=0; i<numericColumnCount; i++) {
			// Net equals income, negated to positive, minus expenses. For example, incAmts -5000
			// and expAmts 3000 give 2000.
			long accum = -incAmts[i] - expAmts[i];
			amtStr[i] = baseCurrency.getPrefix() +' '+ baseCurrency.formatSemiFancy(accum, _dec) +' '+ baseCurrency.getSuffix();
			amtStr[i] = amtStr[i].trim();
			amtColor[i] = (accum < 0) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;			
		}
		// grand totals row
		rpt.addRow(RecordRow.BLANK_ROW);
		rpt.addRow(getGrandTotalRow(amtStr, amtColor));
		// save parameters
		storeReportSettings(config, rpt);
		return rpt;
	}

	
	/**
	 * Adds the value of the specified transaction to the account data of its account,
	 * creating the account data if it doesn't exist yet.
	 */
  private void addTxnToAcctData(Txn txn, 
					                  Hashtable<Account,IEAccountData> accountTable, 
					                  int txnColumn,
					                  int numColumns,
					                  boolean totalColumn,
					                  boolean isTransfer) {

		// get the account for this txn
		Account acct = txn.getAccount();
		// get the account data, will be created if it doesn't exist
		IEAccountData ad = accountTable.get(acct);
		if (ad == null) {
			// The transfer flag is fixed by the first transaction seen for this account. Later
			// transactions only choose which array they are added to.
			ad = new IEAccountData(numColumns, totalColumn, isTransfer);
			accountTable.put(acct, ad);
			ad.account = acct;
		}
		// add the value of this txn to the amounts
		long txnValue = ad.account.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
		// add the txn to the account data
		long[] values;
		if (isTransfer) {
		  // Transfer amounts are split by sign. Non-negative values go to expenseAmounts and
		  // negative values go to incomeAmounts, and these feed the "transfers out" and "transfers
		  // in" sections respectively.
		  if (txnValue >= 0) {
		    values = ad.expenseAmounts;
		  } else {
		    values = ad.incomeAmounts;
		  }
		} else {
		  values = ad.amounts;
		}
		values[txnColumn] += txnValue;
		// The total slot accumulates every transaction, regardless of its interval.
		if (totalColumn) {
			values[numColumns] += txnValue;
		}		
	}
	
  private AccountFilter getSourceAccounts() {
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
    // Returning null signals "no restriction" to generate.
    if (sourceAccountFilter.isAllAccounts())
      return null;
    return sourceAccountFilter;
  }
  
  private void setupSourceAccountSelector() {
    // A new filter is built every time, but the existing combo is reused.
    AccountFilter sourceAccountFilter = buildSourceAccountFilter(null);
    if (_sourceAcctSelector==null) {
      // create the source account list
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }
  
	private void setupAccountSelector() {
		AccountFilter accountFilter = buildAccountFilter(null);
		// set the account list
		if (_accountList != null) {
			_accountList.cleanUp();
		}
		_accountList = new AccountSelectList(mdGUI);
		// The category list is rebuilt from scratch, and any previous selection is lost.
		_accountList.setAccountFilter(accountFilter);
		_accountList.setMode(AccountSelectListMode.MODE_TYPE);
	}
	
	/**
	 * Asset-side types are always sources. Types 4600 and 5000 are sources only when liabilities
	 * are not counted as outflows, so a liability account is never both a source and an outflow
	 * category.
	 */
	private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
	  AccountFilter accountFilter = new AccountFilter("all_accounts");
	  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    boolean includeLiabilities = includeLiabilitiesBox.isSelected();
    if (includeLiabilities==false) {
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
    }
	  // build the full account list
    FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
        
    // Carried-over exclusions apply only to types that the previous filter also allowed. Types
    // that are newly allowed start out fully included.
    if(existing != null) {
      Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
      
      for(Account account : accountFilter.buildIncludedAccountList(rootAccount)) {
        if(previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
          accountFilter.exclude(account);
        }
      }
    }
    return accountFilter;
	}

	
	private AccountFilter buildAccountFilter(AccountFilter existing) {
    AccountFilter accountFilter = new AccountFilter("all_categories");
    
		boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();
		// add the two default account types (expense and income categories)
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
		// possibly add liability account types
		if(showLoansAndLiabilities) {
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
		}
		// build the full list
		FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
		accountFilter.setFullList(fullAccountList);
		
		if(existing != null) {
		  Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
		  
		  for(Account account : accountFilter.buildIncludedAccountList(rootAccount)) {
		    if(previouslyAllowedTypes.contains(account.getAccountType()) && !existing.filter(account)) {
		      accountFilter.exclude(account);
		    }
		  }
		}
		
		// The tax rule overrides any carried-over choice for 6000 and 7000 categories. Categories
		// that are not tax related are excluded regardless.
		if (_taxRelatedBox.isSelected()) {
			// only include the tax related expense and income categories
			for (Account account : fullAccountList.getFullAccountList()) {				
				if (account.getAccountType() == Account.ACCOUNT_TYPE_EXPENSE ||
						account.getAccountType() == Account.ACCOUNT_TYPE_INCOME) {
					if (GraphReportUtil.isTaxRelated(account)) {
						accountFilter.include(account);
					}
					else {
						accountFilter.exclude(account);
					}
				}
			}
		}
		return accountFilter;
	}
	
	/**
	 * Create a row with a single label and the overall net income.
	 */
	private RecordRow getGrandTotalRow(String amtStr[], byte[] color) {
		// One extra slot is added for the label in column 0.
		int length = amtStr.length+1;
		RecordRow r = new RecordRow(new String[length],
		                            new byte[length],
		                            new byte[length],
		                            new byte[length],
		                            new byte[length]);
		r.labels[0] = mdGUI.getResources().getString("report_ie_total");
		r.align[0] = RecordRow.ALIGN_LEFT;
		r.style[0] = RecordRow.STYLE_BOLD;
		for (int i=1; i<length; i++) {
		  r.labels[i] = amtStr[i-1];
		  r.color[i] = color[i-1];
		  r.align[i] = RecordRow.ALIGN_RIGHT;
		  r.style[i] = RecordRow.STYLE_BOLD;
		  r.total[i] = RecordRow.TOTAL_SUBTOTAL;
		}
		return r;
	}
	
	/**
	 * Returns a row representing the income/expense total for a specific
	 * account type...this is a derived value by summing all the accounts
	 * of the specific account type. 
	 */
	private RecordRow getAcctTypeTotalRow(String header, String[] amtStr, byte[] color, int totalColumns) {
	  RecordRow r = getAcctTypeHeaderRow(header, totalColumns);
	  // totalColumns includes the label column, so each amount at index i-1 lands in column i.
	  for(int i=1; i<totalColumns; i++) {
	    r.labels[i] = amtStr[i-1];
	    r.total[i] = RecordRow.TOTAL_SUBTOTAL;
	    r.color[i] = color[i-1];
	  }
	  return r;
	}
	
	/**
	 * Returns a row representing the header for a specific
	 * account type.
	 */
	private RecordRow getAcctTypeHeaderRow(String header, int totalColumns) {
		RecordRow r = new RecordRow(new String[totalColumns],
		                                       new byte[totalColumns],
		                                       new byte[totalColumns],
		                                       new byte[totalColumns],
		                                       new byte[totalColumns]);
		r.labels[0] = header;
		r.style[0] = RecordRow.STYLE_BOLD;
		r.align[0] = RecordRow.ALIGN_LEFT;
		for (int i=1; i<totalColumns; i++) {
		  r.style[i] = RecordRow.STYLE_BOLD;
		  r.align[i] = RecordRow.ALIGN_RIGHT;		  
		}
		return r;
	}
	
	private RecordRow getAccountSubtotalRow(String acctStr, Account account, String[] amounts) {
		int length = amounts.length + 1;
		RecordRow r = new RecordRow(new String[length],
		                                       new byte[length],
		                                       new byte[length],
		                                       new byte[length],
		                                       new byte[length]);
		r.labels[0] = acctStr;
		r.align[0] = RecordRow.ALIGN_LEFT;
		r.color[0] = RecordRow.COLOR_BLACK;
		r.style[0] = RecordRow.STYLE_BOLD;
		for (int i=1; i<length; i++) {
		  r.labels[i] = amounts[i-1];
		  r.align[i] = RecordRow.ALIGN_RIGHT;
		  r.color[i] = RecordRow.COLOR_BLACK;
		  r.style[i] = RecordRow.STYLE_BOLD;		  
		  r.total[i] = RecordRow.TOTAL_SUBTOTAL;
		}
		r.reference = account;
		return r;
	}
	
	private RecordRow getAccountRow(String acctStr, Account account, String amtStr[]) {
		int length = amtStr.length + 1;
		RecordRow r = new RecordRow(new String[length],
		                            new byte[length],
		                            new byte[length],
		                            new byte[length],
		                            null);
		r.labels[0] = acctStr;
		r.align[0] = RecordRow.ALIGN_LEFT;
		for (int i=1; i<length; i++) {
		  r.labels[i] = amtStr[i-1];
		  r.align[i] = RecordRow.ALIGN_RIGHT;
		}
		r.reference = account;				
		return r;
	}
	
	/**
	 * This is a recursive method for computing amounts.
	 * Adds the rows for the account and its sub accounts to the report and returns
	 * the total amounts for the account, converted to the parent currency.
	 */
	private long[] computeTotalAmounts(Report rpt, 
	                                   Account account, 
	                                   CurrencyType parentCurr, 
	                                   Hashtable<Account,IEAccountData> acctTable, 
	                                   AccountFilter accountFilter,
	                                   AccountTypeSet acctTypes,
	                                   int numColumns,
	                                   boolean totalColumn,
	                                   boolean showTransfers) {

		// setup the account data for this account get the amount accumulation array
		int accountType = account.getAccountType();
		// Type 0 is treated as the root. It gets no rows of its own and only passes its children's
		// totals upward.
		boolean isRoot = accountType == 0;
		IEAccountData acctData = acctTable.get(account);
		CurrencyType curr = account.getCurrencyType();

		if (acctData == null) {
			acctData = new IEAccountData(numColumns, totalColumn, false);
			acctData.account = account;
		}
		boolean isNegatedTransfer = false;
		int numericColumnCount = totalColumn ? numColumns+1 : numColumns;
		boolean isMatchingCategory = showTransfers==false && acctTypes.includesType(accountType) && accountFilter.filter(account);
		boolean isTransfer = showTransfers && acctData.isTransfer;
		boolean showAccount = isMatchingCategory || isTransfer;
		long[] amts;
		if (showAccount) {
		  if (isTransfer) {
		    if (acctTypes.includesType(Account.ACCOUNT_TYPE_INCOME)) {
		      amts = acctData.incomeAmounts;
		      isNegatedTransfer = true; // if it is income make it negative
		    } else {
		      amts = acctData.expenseAmounts;
		    }
		  } else {
		    amts = acctData.amounts;
		  }
		} else {
		  // Hidden accounts get a fresh zero array. Their children's totals still roll up, and no
		  // stored data is touched.
		  amts = new long[numericColumnCount];
		}
		

	  // This is checked before the subaccount sums are added, so it reflects only the account's
	  // own transactions. It covers just the interval columns, not the total slot.
	  boolean isZero = Misc.isZero(amts, numColumns);
		
		//compute the display amounts for the current account
		String amtStr[] = new String[numericColumnCount];
		// The sign is flipped for negated-balance accounts and for income-side transfers, so those
		// amounts display with the opposite sign.
		int multiplier = (account.balanceIsNegated() == false && isNegatedTransfer == false) ? 1 : -1;
		for (int i=0; i<numericColumnCount; i++) {					 
		  amtStr[i] = curr.getPrefix() +' '+ curr.formatSemiFancy(amts[i]*multiplier, _dec) +' '+ curr.getSuffix();
			amtStr[i] = amtStr[i].trim();
		}		

		RecordRow acctRow = getAccountRow("   " + account.getIndentedName(), account, amtStr);

		// note the current row so the account row can be inserted here if need be
		int acctRowLoc = rpt.getRowCount();

		// iterate over all the sub accounts
		for (int i=0; i<account.getSubAccountCount(); i++) {
			Account subtAcct = account.getSubAccount(i);
			long[] subAmts = computeTotalAmounts(rpt, subtAcct, curr, acctTable, accountFilter, acctTypes, numColumns, totalColumn, showTransfers);
			// add the sub amounts to the current amounts
			for (int index=0; index<numericColumnCount; index++) {
				// When the account is shown, amts is its stored array, so the subaccount sums are
				// added into the stored data itself. Each stored array must therefore be summed by
				// only one pass: category passes use amounts, income transfers use incomeAmounts,
				// and expense transfers use expenseAmounts.
				amts[index] += subAmts[index];
			}
		}

		// decide how to report/flatten the current account based on if it is a root account,
		//	and if it has any subaccounts or if it also has transactions in categories
		// if not a root account
		if(!isRoot) {
			// Subaccounts count only if the recursion actually added rows. Hidden or all-zero
			// children leave the row count unchanged, and the account is then treated as a leaf.
			boolean hasSubAccounts = rpt.getRowCount() != acctRowLoc;

			// if there are subaccounts...
			if(hasSubAccounts) {
				// compute the display amounts for the subtotal row
				for (int i=0; i<numericColumnCount; i++) {					 
				  amtStr[i] = curr.getPrefix() +' '+ curr.formatSemiFancy(amts[i]*multiplier, _dec) +' '+ curr.getSuffix();
					amtStr[i] = amtStr[i].trim();
				}		
				
				// if the account total is non-0
				if(!isZero && showAccount) {
					// construct the "account" other"
					String[] para = new String[((acctRow.labels.length) - 1)];
					System.arraycopy(acctRow.labels, 1, para, 0, ((acctRow.labels.length) - 1));

					// add the "account other" row
					rpt.addRow(getAccountRow("   " + account.getIndentedName()+OTHER, account, para));
				}

				// add the "account total row"

				// construct empty strings for the holder
				String[] para = new String[numericColumnCount];
				for(int i = 0; i < numericColumnCount; i++) {
					para[i] = "";
				}

				// insert the blank account holder
				rpt.insertRow(getAccountRow("   " + account.getIndentedName(), account, para), acctRowLoc);				

				// add the subtotal row
				rpt.addRow(getAccountSubtotalRow("   " + account.getIndentedName()+TOTAL, account, amtStr));
			}
			// if there are no sub-accounts and the account has transactions, then print out the account info
			// by ensuring the total is non-zero, we fall through if the account is csh flow neutral
			else if(showAccount && !isZero) {
				rpt.insertRow(acctRow, acctRowLoc);
			}
			// if there is no total, no subaccounts, and we are in a different category, then fall through and just ignore this
		}
			
		// convert the amount to the parent currency
		long resultValues[] = new long[numericColumnCount];
		for (int i=0; i<numericColumnCount; i++) {
			// Values are returned in the parent's currency so the caller can add them directly.
			// The top-level calls pass the base currency, so the section totals are in base units.
			resultValues[i] = CurrencyTable.convertValue(amts[i], curr, parentCurr);
		}
		return resultValues;
	}
	
  @Override
  public void goneAway() {
    // _accountList is null if the config panel was never built.
    if (_accountList!=null) {
      _accountList.cleanUp();
    }
    
  }

	/**
	 * Stores the accumulated amounts for a specific account
	 */
	class IEAccountData {
		Account account = null;
		final long[] amounts;
		final long[] incomeAmounts;
		final long[] expenseAmounts;
		final boolean totalColumn;
		final boolean isTransfer;
		
		IEAccountData(int numColumns, boolean hasTotal, boolean isTransferAcct) {
			totalColumn = hasTotal;
			isTransfer = isTransferAcct;
			int count = totalColumn ? numColumns+1 : numColumns;
			amounts = new long[count];
			incomeAmounts = new long[count];
			expenseAmounts = new long[count];
		}
	}

}
