/*
 * Builds a transaction search report: the configuration panel collects search criteria and display
 * options, setParameters restores them from a StreamTable, and generate turns them into a report.
 * generate builds an AggregateTxnSearch, collects the matching transactions into a TxnSet with
 * duplicates removed by ID, sorts them and emits rows through addTransaction while carrying a
 * running total. A subtotal engine picked by the grouping choice then inserts subtotal rows, a
 * total row is appended, and each row's ReportRowItem reference is swapped for its transaction so
 * rows can be opened. getConfigPanel must run before setParameters or generate, because it creates
 * the controls both of them read and write.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SearchTxnList;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.gui.TxnSearch;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.AggregateTxnSearch;
import com.pelnovia.apps.md.view.gui.GenericTxnSearch;
import com.pelnovia.apps.md.view.gui.TagLogic;
import com.pelnovia.apps.md.view.gui.TxnAmountSearch;
import com.pelnovia.apps.md.view.gui.TxnClearedSearch;
import com.pelnovia.apps.md.view.gui.TxnDateSearch;
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel;
import com.pelnovia.apps.md.view.gui.TxnTagsSearch;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Report generator for searched transactions; it holds the Swing controls built by getConfigPanel
 * and the column positions that the row builders and subtotal engines share.
 */
public class SearchReport extends ReportGenerator {
	
	/**
	 * Stays null until getConfigPanel runs, and is replaced each time the panel is rebuilt with
	 * reset set.
	 */
	protected TxnSearchConfigPanel _searchConfig = null;
	/**
	 * The selected index is the groupBy code used throughout: the item order set in
	 * buildSubtotalChooser defines what each code from 0 to 9 means.
	 */
	protected JComboBox _subtotalByChoice;
	protected JCheckBox _twoLineBox;
	protected JCheckBox _showSplitsBox;
	protected JCheckBox _incSubAcctsCheckbox;
	protected JCheckBox _fullPathBox;
	
	/**
	 * Index of the description column; it receives the description column weight and the label of
	 * every subtotal row.
	 */
	protected int _descCol = 3;
	/**
	 * Index of the amount column; addTotalRow writes the net change here and the running total one
	 * column to the right.
	 */
	protected int _amtCol = 7;
	/**
	 * These three flags are read only when getConfigPanel builds the panel, and decide whether the
	 * tag, show-splits and sub-account controls are shown.
	 */
	protected boolean _showTagCtrls = true;
	protected boolean _showSplitCtrl = true;
	protected boolean _showSubAccountCtrl = true;
	
	/**
	 * Static and assigned in generate before any row is built; addTransaction puts the split count
	 * between the two labels for multi-split rows.
	 */
	protected static String _splitLabel1;
	protected static String _splitLabel2;

	@Override
	public String getName() {
		return mdGUI.getStr("report_txn_search");
	}

	/**
	 * Synchronized so two callers cannot build the panel at the same moment. Without reset it
	 * returns the cached panel; with reset, every control is created again, so any earlier
	 * selections on the old controls are lost.
	 */
	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if ((reset == false) && (_configPanel != null)) {
			return _configPanel;
		}
		setupConfigPanel(reset);

		// Running grid row index; each control added below takes the next row.
		int y=0;
		_searchConfig = new TxnSearchConfigPanel(
				mdGUI, mdGUI.getCurrentAccount(), false, _showTagCtrls);
		// The search criteria panel takes row 0 and spans both grid columns.
		_configPanel.add(_searchConfig, GridC.getc(0,y++).colspan(2).field());
		
		// add the check boxes
		
		_twoLineBox = new JCheckBox( mdGUI.getStr("two_line_mode") );
		// The show-splits and sub-account boxes are created even when their flags hide them, so
		// setParameters and generate can still read and set them.
		_showSplitsBox = new JCheckBox( mdGUI.getStr("show_splits") );
		// Starts checked, so sub-account transactions are included unless saved settings say
		// otherwise.
		_incSubAcctsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), true);
		_fullPathBox = new JCheckBox( mdGUI.getStr("show_full_account_path") );
		
		// A strut as wide as the search panel's labels fills column 0, which lines the options up
		// under the search panel's input fields.
		_configPanel.add(Box.createHorizontalStrut(_searchConfig.getLabelWidth()), GridC.getc(0,y));
		
		buildSubtotalChooser();
		_configPanel.add(_subtotalByChoice, GridC.getc(1, y++).field());
		_configPanel.add(_twoLineBox, GridC.getc(1,y++).field());
		if (_showSplitCtrl) {
			_configPanel.add(_showSplitsBox, GridC.getc(1,y++).field());
		}
		if (_showSubAccountCtrl) {
			_configPanel.add(_incSubAcctsCheckbox, GridC.getc(1,y++).field());
		}
		_configPanel.add(_fullPathBox, GridC.getc(1, y++).field());
		
		// The zero-size strut carries all the vertical weight and soaks up spare height, which
		// keeps the controls packed at the top.
		_configPanel.add(Box.createVerticalStrut(2), GridC.getc(1,y).wy(1.0f));
		
		return _configPanel;
	}
	
	@Override
	public boolean isDefaultLandscape() {
		return true;
	}
	
	//
	// Parameters Methods ....
	//

	@Override
	public void setParameters(StreamTable settings) {
		// Order matters: the controls must exist before the saved settings are applied, and
		// _searchConfig.reset clears earlier criteria, so only keys found in the settings become
		// criteria.
		boolean reset = checkForResetSignal(settings);
		 
		// initialize all the user interface components
		getConfigPanel(reset);
		
		// see if we need to load default settings ...
		StreamTable loadedSettings = checkForDefaultSettings(
				settings, reset);
		
		// apply the settings to the user control
		_searchConfig.reset();
		// With no saved settings, the only criterion set is a date range covering the current
		// year.
		if (loadedSettings.isEmpty()==true) {
			setDatesToThisYear();
		} else {
			// grouping
			int grouping = loadedSettings.getInt("combine", 2);
			_searchConfig.setGroupingType((byte)grouping);
			
			// account
			if (loadedSettings.containsKey("accounts")) {
				// The account is stored as a number string; text that doesn't parse and IDs with
				// no matching account are both ignored, so no account criterion is set.
				String strAcctId = loadedSettings.getStr("accounts","");
				if (StringUtils.isBlank(strAcctId)==false) {
					try {
						// maybe this is an account ID?
						int accountId = Integer.valueOf(strAcctId);
						Account account = rootAccount.getAccountById(accountId);
						if (account!=null) {
							_searchConfig.setAccount(account);
						}
					} catch (NumberFormatException ignore) {}
				}
			}
			
			// group by
			if (loadedSettings.containsKey("group_by")) {
				// Restores the groupBy code as a combo box index; see buildSubtotalChooser for
				// what each index means.
				_subtotalByChoice.setSelectedIndex(loadedSettings.getInt("group_by", 0));
			}
			
			// amount
			if (loadedSettings.containsKey("amount")) {
				setAmountValues(loadedSettings.getStr("amount", ""));
			}
			
			// description
			if (loadedSettings.containsKey("desc")) {
				_searchConfig.setDescription(loadedSettings.getStr("desc", ""));
			}

			// dates
			loadDateRangeFromParameters(loadedSettings);

			// check num
			if (loadedSettings.containsKey("cknum")) {
				_searchConfig.setCheckNum(loadedSettings.getStr("cknum", ""));
			}
			
			// memo
			if (loadedSettings.containsKey("memo")) {
				_searchConfig.setMemo(loadedSettings.getStr("memo", ""));
			}
			
			// cleared
			if (loadedSettings.containsKey("cleared")) {
				setClearedValues(loadedSettings.getStr("cleared", ""));
			}
			
			// tags
			if (loadedSettings.containsKey("tags")) {
				setTagsValue(loadedSettings.getStr("tags", ""));
			}
		}
		
		// these are special preferences
		boolean defaultTwoLine = mdGUI.getPreferences().getBoolSetting(
				"gui.two_line_transactions", false);
		// These options are applied even when the settings are empty; two-line mode falls back to
		// the user preference when no "twolines" key is present.
		_twoLineBox.setSelected(loadedSettings.getBoolean("twolines", defaultTwoLine));

		_showSplitsBox.setSelected(loadedSettings.getBoolean("show_splits", false));
		
		// Without the key, the checkbox keeps its current state, which is checked on a freshly
		// built panel.
		if( loadedSettings.containsKey("include_subaccounts") ) {
			_incSubAcctsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
		}
		
		boolean defaultFullPaths = mdGUI.getPreferences().getBoolSetting(
				"show_full_account_path", true);
		// Full account paths fall back to the "show_full_account_path" preference, which defaults
		// to true.
		_fullPathBox.setSelected(loadedSettings.getBoolean("fullpath", defaultFullPaths));
	}

	/**
	 * Turns on the date criterion when any date-related key was applied. The panel's loader
	 * reports whether it changed anything, and a "date" value in "min|max" form or a "useTaxDate"
	 * value also counts as a change.
	 */
	private void loadDateRangeFromParameters(StreamTable settings) {
		boolean changed = _searchConfig.loadDateRangeFromParameters(settings);
		if (settings.containsKey("date")) {
			setDateValues(settings.getStr("date", ""));
			changed = true;
		}
		if (settings.containsKey("useTaxDate")) {
			_searchConfig.setTaxDateOnly(settings.getBoolean("useTaxDate", false));
			changed = true;
		}
		if (changed) {
			_searchConfig.setDateCriterionSelected();
		}
	}
	
	/**
	 * Writes keys only when a date criterion is active, so a missing key on reload means there is
	 * no date filter.
	 */
	public static void storeDateRangeToParameters(TxnSearchConfigPanel config, StreamTable settings) {
		if (config.hasDateCriterion()) {
			config.storeDateRangeToParameters(settings);
			settings.put("useTaxDate", config.getTaxDateOnly());
		}
	}

	/**
	 * Returns the finished Report, or null when nothing matches. It saves group_by, the display
	 * flags and (through buildSearchQuery) every active criterion into config, which
	 * storeReportSettings keeps at the end.
	 */
	@Override
	public Object generate() {
		// these are the parameters & settings that we'll be saving ...
		StreamTable config = new StreamTable();
		
		// determine the selections the user made
		loadSettingsFromPreferences();
		
		// groupBy is an index into the subtotal chooser: 0 none, 1 to 5 date periods, 6 account, 7
		// category, 8 payee, 9 check number.
		int groupBy = _subtotalByChoice.getSelectedIndex();
		config.put("group_by", groupBy);
		
		// remember column settings for this report
		
		boolean twoLines = _twoLineBox.isSelected();
		config.put("twolines", twoLines);
		
		boolean showSplits = _showSplitsBox.isSelected();
		config.put("show_splits", showSplits);
		
		boolean fullPath = _fullPathBox.isSelected();
		config.put("fullpath", fullPath);

		boolean includeTxnsInSubAccounts = _incSubAcctsCheckbox.isSelected();
		config.put("include_subaccounts", includeTxnsInSubAccounts);
		
		String dateHeader = mdGUI.getStr("table_column_date");
		// In two-line mode each header gets a second line naming the value shown on the row's
		// second line; headers with nothing below them get "\n " so every header has the same
		// height.
		if (twoLines==true) {
			dateHeader += "\n" + mdGUI.getStr("table_column_taxdate");
		}
		String descHeader = mdGUI.getStr("table_column_description");
		if (twoLines==true) {
			descHeader += "\n" + mdGUI.getStr("table_column_memo");
		}
		String amtHeader = mdGUI.getStr("table_column_amount");
		if (twoLines==true) {
			amtHeader += "\n" + mdGUI.getStr("table_column_rate");
		}
		String acctHeader = mdGUI.getStr("table_column_account");
		if (twoLines==true) {
			acctHeader += "\n ";
		}
		String checkHeader = mdGUI.getStr("table_column_checknum");
		if (twoLines==true) {
			checkHeader += "\n ";
		}
		String catHeader = mdGUI.getStr("category");	// note: NOT "table_column_category"
		if (twoLines==true) {
			catHeader += "\n" + mdGUI.getStr("notes");
		}
		String tagHeader = mdGUI.getStr("table_column_tags");
		if (twoLines==true) {
			tagHeader += "\n ";
		}
		String clearedHeader = mdGUI.getStr("table_column_clearedchar");
		if (twoLines==true) {
			clearedHeader += "\n ";
		}
		String totalHeader = mdGUI.getStr("table_column_running_total");
		if (twoLines==true) {
			totalHeader += "\n ";
		}
		
	    boolean filterTags = _searchConfig.hasTagsCriterion();
		// A running balance column exists only for no grouping or date grouping (0 to 5) without a
		// tag filter. For codes 6 to 9 the rows are sorted on other fields, so the running total
		// would not follow date order.
		boolean hasRunningBalance = (filterTags==false) && (groupBy>=0 && groupBy<=5);
		
		Report rpt;
		if (hasRunningBalance==true) {
			// Nine columns with a running balance and eight without; the first eight are the same
			// in both layouts.
			rpt = new Report( new String[]{
					acctHeader,
					dateHeader,
					checkHeader,
					descHeader,
					catHeader,
					tagHeader,
					clearedHeader,
					amtHeader,
					totalHeader,
					} );
		} else {
			rpt = new Report( new String[]{
					acctHeader,
					dateHeader,
					checkHeader,
					descHeader,
					catHeader,
					tagHeader,
					clearedHeader,
					amtHeader,
					} );
		}
		rpt.setTitle(getName());
		// Default weights; the description and amount weights go through _descCol and _amtCol, and
		// the last column gets a weight only when it exists.
		rpt.setColumnWeight(0, 20);
		rpt.setColumnWeight(1, 10);
		rpt.setColumnWeight(2, 10);
		rpt.setColumnWeight(_descCol, 51);
		rpt.setColumnWeight(4, 20);
		rpt.setColumnWeight(5, 45);
		rpt.setColumnWeight(6, 2);
		rpt.setColumnWeight(_amtCol, 10);
		if (hasRunningBalance==true) {
			rpt.setColumnWeight(8, 12);
		}
		// Runs after the defaults are set, so it is applied on top of them.
		setColumnWeightsFromWidths(rpt);
		
		// build the search query
		
		AggregateTxnSearch search = buildSearchQuery(
				config, includeTxnsInSubAccounts);
		
		// set up a few other variables we will need later.
		_splitLabel1= mdGUI.getStr("split_label1");
		// The split labels must be set before addTransaction runs, because it reads these static
		// fields.
		_splitLabel2= mdGUI.getStr("split_label2");
		CustomDateFormat dateFormat = mdGUI.getPreferences().getShortDateFormatter();
		CurrencyType baseCurr = rootAccount.getCurrencyTable().getBaseType();
		TxnTagSet allTagSet = rootAccount.getTxnTagSet();
		
		// scan the transaction set for applicable transactions.
		
		SearchTxnList resultSet = new SearchTxnList(rootAccount, search);
		// Nothing matched: an error is shown unless dialogs are suppressed, and null is returned
		// without storing the settings.
		if (resultSet.getRowCount() <= 0 ) {
			if (_suppressMessageDialogs==false) {
				mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
			}
			return null;
		}

		// In splits-only mode, each matching split gets its own row; otherwise each transaction
		// appears once as its parent.
		boolean showSplitsOnly = getShowSplitsOnly(groupBy);
		// add all the transactions we will display into a TxnSet
		// so that we have them sorted in a nice order
		TxnSet reportSet = new TxnSet();
		// The search can return a parent along with its splits, or several splits of the same
		// parent, so IDs added so far are tracked to avoid duplicate rows.
		Set<Long> uniqueTxnIDs = new HashSet<Long>();	// a set of all the unique txn IDs we've added
		int minDate = Integer.MAX_VALUE;
		Enumeration<AbstractTxn> e = resultSet.getAllTransactions();
		while(e.hasMoreElements()) {
			AbstractTxn txn = (AbstractTxn)e.nextElement();

			// Example: if parent P with splits S1 and S2 matches as both P and S1, P adds S1 and
			// S2, and then S1 is skipped because its ID is already present.
			if(showSplitsOnly==true) {
				// we'll show each split in it's own line ...
				if (txn instanceof ParentTxn) {
					// for parents, add each of their splits that
					// hasn't been added yet
					for(int ii=txn.getOtherTxnCount()-1; ii>=0 ; ii--) {
						Long key = txn.getOtherTxn(ii).getTxnId();
						if (uniqueTxnIDs.contains(key)) {
							continue;
						}
						reportSet.addTxn(txn.getOtherTxn(ii));
						uniqueTxnIDs.add(key);
					}
				} else {
					// for non-parents, make sure we don't add the
					// same non-parent transaction twice.
					Long key = txn.getTxnId();
					if (uniqueTxnIDs.contains(key)) {
						continue;
					}
					reportSet.addTxn(txn);
					uniqueTxnIDs.add(key);
				}
			} else {
				// we'll show each transaction only once ...
				if (txn instanceof ParentTxn) {
					Long key = txn.getTxnId();
					if (uniqueTxnIDs.contains(key)) {
						// already added, don't add it again.
						continue;
					}
					reportSet.addTxn(txn);
					uniqueTxnIDs.add(key);
				} else {
					// this is a non-parent transaction.  We need to be
					// careful about finding both splits of any given
					// transaction.
					Long key = txn.getParentTxn().getTxnId();
					if (uniqueTxnIDs.contains(key)) {
						// we have the parent transaction already
						continue;
					}
					// we haven't seen the parent of this transaction,
					// so we need to add it now.
					reportSet.addTxn(txn.getParentTxn());
					uniqueTxnIDs.add(key);
				}
			}
			// Reached only when something was added, since each duplicate branch skips to the next
			// element. It uses the matched transaction's tax date or posted date; for example,
			// matches dated 20240305 and 20240110 leave minDate at 20240110.
			minDate = Math.min(minDate, (_searchConfig.getTaxDateOnly()?txn.getTaxDateInt():txn.getDateInt()));
		}
		// sort the txns by whatever criteria they wanted
		if (groupBy==6) {
			AccountUtil.sortTransactions(reportSet, 14);
		} else if (groupBy==7) {
			AccountUtil.sortTransactions(reportSet, 13);
		} else if (groupBy==8) {
			AccountUtil.sortTransactions(reportSet, 2);
		} else if (groupBy==9) {
			AccountUtil.sortTransactions(reportSet, 16);
		} else {
			int sortField = (_searchConfig.getTaxDateOnly()?15:8);
			AccountUtil.sortTransactions(reportSet, sortField);
		}
		
		// determine the initial balance
		int startDate;

		// The opening balance is taken as of the date criterion's start, or else as of the
		// earliest date among the added transactions.
		if (_searchConfig.hasDateCriterion()) {
			startDate = _searchConfig.getMinimumDate();
		} else {
			startDate = minDate;
		}

		// Without a running balance, total starts at 0, so the final total is just the sum of the
		// rows.
		long total = 0;
		if (hasRunningBalance==true) {
			// add the starting balance
			total = getInitialBalance(startDate, includeTxnsInSubAccounts, baseCurr);
			rpt.addRow(getStartingBalanceRow(
					dateFormat.format(startDate), baseCurr, total));
		}
		// Kept so the total row can show the net change: a start of 1000 with rows of +200 and -50
		// ends at 1150, with a net change of 150.
		long startBalance = total;
		
		// the account the user searched on, if any
		Account searchAccount = (_searchConfig.hasAccountCriterion() ? _searchConfig.getAccount() : null);
		
		// build the transaction report
		AccountSubtotalEngine accountEngine = ((groupBy==6) || (groupBy==7)) ?
				new AccountSubtotalEngine(rpt, baseCurr, _dec, mdGUI, false, groupBy==7) :
				null;
		Account subtotalAccount = null;
		for (int ii=0; ii<reportSet.getSize(); ii++) {
			AbstractTxn txn = reportSet.getTxn(ii);
			// In splits-only mode, only SplitTxn entries produce rows; any other entry in the set
			// is passed over.
			if( !showSplitsOnly || txn instanceof SplitTxn ) {
				SplitTxn stxn = (showSplitsOnly?(SplitTxn)txn:null);
				ParentTxn ptxn = txn.getParentTxn();
				
				// if this transaction has only one split, or we're only
				// showing splits, figure out which split index we want.
				int splitIndex;
				if (showSplitsOnly==true) {
					// A split is located by its position in its parent, which is how
					// addTransaction and ReportRowItem address it.
					splitIndex = ptxn.indexOfSplit(stxn);
				} else {
					// A single-split parent uses split 0 so its category column can show the other
					// side; multi-split parents use -1, and that path never reads the index.
					if (ptxn.getSplitCount()==1) {
						splitIndex = 0;
					} else {
						splitIndex = -1;
					}
				}
				
				// add the transaction row to the report
				boolean flip = false;
				if (searchAccount!=null) {
					// if the user searched by a specific account
					// we need to flip the transaction's account
					// and category for transactions related to this
					// account to make the report makes logical sense
					flip = shouldFlipTxnAccount(searchAccount, stxn, ptxn);
				} else if (accountEngine!=null) {
					// The transition check has to run before setupNextTransaction, because it
					// compares against the previous transaction that setupNextTransaction is about
					// to replace.
					boolean transition = accountEngine.detectTransition(stxn);
					accountEngine.setupNextTransaction(stxn);
					// The block's account is looked up on the first row and again whenever the
					// account or category changes.
					if ((subtotalAccount==null) || transition) {
						subtotalAccount = accountEngine.getSubtotalAccount();
					}
					if (subtotalAccount!=null) {
						flip = shouldFlipTxnAccount(
								subtotalAccount, stxn, ptxn);
					}
				}

        // The running total is threaded through each call; addTransaction returns it with this
        // row's base-currency value added.
        total = addTransaction(rpt, ptxn, flip, dateFormat, total, baseCurr, allTagSet, showSplits, showSplitsOnly, splitIndex, twoLines, fullPath);
			}
		}

		// do the sub-total
		subtotalTransactions(rpt, groupBy, baseCurr, _dec, _searchConfig.getTaxDateOnly(), dateFormat, mdGUI, fullPath);
		
		// add the totals
		addTotalRow(rpt, total, hasRunningBalance, _amtCol, startBalance, baseCurr);

		//enable double-clicking links in the search report
		enableDrillDown(rpt);
		
		// store the final values (columns, column widths)
		storeReportSettings(config, rpt);
		return rpt;
	}

	/**
	 * The order of the items defines the groupBy codes used by generate, getShowSplitsOnly,
	 * subtotalTransactions, getTimeInterval and setParameters, so reordering them changes what
	 * saved "group_by" values mean.
	 */
	protected void buildSubtotalChooser() {
		// add text items of the grouping options
		//
		_subtotalByChoice = new JComboBox();
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_quarter"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_category"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));
		_subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_chknum"));
		
		// Ten rows fit all ten options without a scrollbar.
		_subtotalByChoice.setMaximumRowCount(10);
	}
	
	/**
	 * Replaces each row's ReportRowItem reference with its transaction, either a parent or a
	 * split, so opening a row goes to that transaction. Rows with a null or different reference,
	 * such as the start balance, total and blank rows, are left as they are.
	 */
	protected void enableDrillDown(Report rpt) {
		for(int index = 0; index < rpt.getRowCount(); index++) {
			RecordRow row = rpt.getRow( index );
			if( row.reference instanceof ReportRowItem ) {
				ReportRowItem subtotalHelper = (ReportRowItem)row.reference;
				row.reference = subtotalHelper.getTxn();
			}
		}		
	}

	/**
	 * Returns true when the row's own account is not the focus account, so addTransaction swaps
	 * the account and category columns and negates the amount. For income and expense accounts the
	 * split's account is compared; otherwise the parent's. Example: with checking as the focus
	 * account, a split in checking whose parent is in savings flips, so checking appears in the
	 * account column.
	 */
	protected static boolean shouldFlipTxnAccount(Account searchAccount,
			SplitTxn stxn, ParentTxn ptxn) {
		boolean flip = false;
		// account types 6000 and 7000 are compared on the split side
		if ((searchAccount.getAccountType()==Account.ACCOUNT_TYPE_EXPENSE) ||
				(searchAccount.getAccountType()==Account.ACCOUNT_TYPE_INCOME)) {
			flip = !stxn.getAccount().equals(searchAccount);
		} else {
			flip = !ptxn.getAccount().equals(searchAccount);
		}
		return flip;
	}
	
	/**
	 * Gives the running balance's starting value in the base currency; it is 0 without an account
	 * criterion.
	 */
	protected long getInitialBalance(int startDate,
			boolean includeTxnsInSubAccounts, CurrencyType baseCurr) {
		long initialTotal = 0;
		if (_searchConfig.hasAccountCriterion()) {
			// calculate the starting total at the beginning of this report
			// this total must always be a signed number whose sign makes sense.
			Account selectedAcct = _searchConfig.getAccount();
			// Computed as of the previous day, because transactions on the start date appear as
			// report rows and must not be counted twice.
			int dateToCompute = Util.incrementDate(startDate, 0, 0, -1);	// one day prior to the start date
			long accountBalance;
			if (includeTxnsInSubAccounts == true) {
				accountBalance = getRecursiveStartBalance(rootAccount, selectedAcct, dateToCompute);
			} else {
				accountBalance = AccountUtil.getBalanceAsOfDate(
						rootAccount, selectedAcct, dateToCompute);
			}
			// The account's balance is in its own currency and is converted to the base currency
			// at the start date's rate.
			initialTotal = CurrencyTable.convertValue(accountBalance,
					selectedAcct.getCurrencyType(), baseCurr, startDate);
		}
		return initialTotal;
	}
	
	/**
	 * Adds the account's balance to the balances of its sub-accounts, recursing depth-first and
	 * converting each sub-account total into this account's currency. The result is in the
	 * account's own currency, which the caller converts to the base currency.
	 */
	private static long getRecursiveStartBalance( RootAccount root, Account account, int asofDate ) {
		long bal = AccountUtil.getBalanceAsOfDate( root, account, asofDate );
		for( int index=account.getSubAccountCount()-1; index>=0; index-- ) {
			Account acct = account.getSubAccount(index);
			bal += CurrencyTable.convertValue(getRecursiveStartBalance(root, acct, asofDate), acct.getCurrencyType(), account.getCurrencyType());
		}
		return bal;
	}

	/**
	 * Splits-only mode applies to account, category and payee grouping, and whenever an account,
	 * amount, description or tag criterion is active. Check-number grouping with only date,
	 * check-number, memo or cleared criteria keeps whole transactions.
	 */
	protected boolean getShowSplitsOnly(int groupBy) {
		boolean showSplitsOnly;
		if ((groupBy==6) || (groupBy==7) || (groupBy==8)) {
			showSplitsOnly = true;
		} else if ((_searchConfig.hasAccountCriterion()) ||
				(_searchConfig.hasAmountCriterion()) ||
				(_searchConfig.hasDescriptionCriterion()) ||
				(_searchConfig.hasTagsCriterion())) {
			showSplitsOnly = true;
		} else {
			showSplitsOnly = false;
		}
		return showSplitsOnly;
	}

	/**
	 * Each active criterion is added to the aggregate search, and its saved form is written into
	 * config under the keys setParameters reads back. The grouping type is always saved as
	 * "combine".
	 */
	protected AggregateTxnSearch buildSearchQuery(StreamTable config,
			final boolean includeSubAccounts) {
		AggregateTxnSearch search = new AggregateTxnSearch();
		byte combineGrouping = _searchConfig.getGroupingType();
		search.setGrouping(combineGrouping);
		config.put("combine", combineGrouping);

		final Account selectedAcct = _searchConfig.getAccount();
		if (_searchConfig.hasAccountCriterion()) {
			// Matches transactions posted to the selected account itself, plus those in any
			// descendant account when sub-accounts are included.
			search.addCriteria(new TxnSearch()
			{
				@Override
				public boolean matchesAll()
				{
					return false;
				}
				@Override
				public boolean matches(Txn txn) {
					if (txn.getAccount().equals(selectedAcct) ) {
						return true;
					}
					if( includeSubAccounts && txn.getAccount().isDescendantOf(selectedAcct) ) {
						return true;
					}
					return false;
				}}
					);
			// Saved as the account number in string form; setParameters parses it and looks it up
			// with getAccountById.
			config.put("accounts", String.valueOf(selectedAcct.getAccountNum()));
		}
		
		// The same false value is passed to the amount search and to every text search below.
		boolean checkBothSides = false;
		if (_searchConfig.hasAmountCriterion()) {
			double min = _searchConfig.getMinimumAmount();
			double max = _searchConfig.getMaximumAmount();
			search.addCriteria(new TxnAmountSearch(min, max, checkBothSides));
			// Saved as "min|max", with the smaller value first.
			config.put("amount", getAmountValues(min,max));
		}
		
		int fieldId = 1;	// description ("Payee")
		if (_searchConfig.hasDescriptionCriterion()) {
			TxnSearch descSearch = new GenericTxnSearch(
					fieldId, 
					_searchConfig.getDescription(), 
					checkBothSides);
			search.addCriteria(descSearch);
			config.put("desc", _searchConfig.getDescription());
		}
		
		if (_searchConfig.hasDateCriterion()) {
			TxnSearch dateSearch = new TxnDateSearch(
					_searchConfig.getMinimumDate(), 
					_searchConfig.getMaximumDate(),
					_searchConfig.getTaxDateOnly());
			search.addCriteria(dateSearch);
			// The range is saved only through storeDateRangeToParameters, which also records the
			// tax-date flag.
			storeDateRangeToParameters(_searchConfig, config);
		}
		
		fieldId = 0;	// check number
		if (_searchConfig.hasCheckNumCriterion()) {
			TxnSearch checkNumSearch = new GenericTxnSearch(
					fieldId, 
					_searchConfig.getCheckNum(), 
					checkBothSides);
			search.addCriteria(checkNumSearch);
			config.put("cknum", _searchConfig.getCheckNum());
		}
		
		fieldId = 3;	// memo
		if (_searchConfig.hasMemoCriterion()) {
			TxnSearch memoSearch = new GenericTxnSearch(
					fieldId, 
					_searchConfig.getMemo(), 
					checkBothSides);
			search.addCriteria(memoSearch);
			config.put("memo",_searchConfig.getMemo());
		}
		
		if (_searchConfig.hasClearedCriterion()) {
			TxnSearch clearedSearch = new TxnClearedSearch(
					_searchConfig.getClearedCleared(), 
					_searchConfig.getClearedReconciling(), 
					_searchConfig.getClearedUncleared());
			search.addCriteria(clearedSearch);
			config.put("cleared", getClearedValue(
					_searchConfig.getClearedCleared(), 
					_searchConfig.getClearedReconciling(), 
					_searchConfig.getClearedUncleared()));
		}
		
		if (_searchConfig.hasTagsCriterion()) {
			TxnSearch tagSearch = new TxnTagsSearch(
					_searchConfig.getTags(), 
					_searchConfig.getTagLogic());
			search.addCriteria(tagSearch);
			config.put("tags", getTagsValue(
					_searchConfig.getTags(), 
					_searchConfig.getTagLogic()));
		}
		
		return search;
	}
	
	
	//
	// Static Configuration Utilities
	//
	
	
	public static String getTagsValue(TxnTag[] tags, TagLogic tagLogic) {
		StringBuilder sb = new StringBuilder();
		String tagString = TxnTagSet.getIDStringForTags(tags);
		sb.append((tagString==null)?"":tagString);
		sb.append('+');
		sb.append(tagLogic.getConfigKey());
		return sb.toString();
	}

	/**
	 * Splits on the last '+', so the ID part can itself contain '+'. Without any '+', the whole
	 * value is taken as tag IDs with OR logic.
	 */
	private void setTagsValue(String settings) {
		if (StringUtils.isBlank(settings)) {
			return;
		}
		int delim = settings.lastIndexOf('+');
		TagLogic tagLogic=TagLogic.OR; String tagStr=settings;
		if (delim>=0) {
			String logic = settings.substring(delim+1);
			tagLogic = TagLogic.fromString(logic);
			tagStr = settings.substring(0, delim);
		}
		TxnTag[] tagList = rootAccount.getTxnTagSet().getTagsForIDString(tagStr);
		_searchConfig.setTags(tagList, tagLogic);
	}

	/**
	 * One letter per selected state, always in the order c, r, u; cleared plus uncleared gives
	 * "cu", and nothing selected gives "n".
	 */
	public static String getClearedValue(boolean cleared, boolean reconciling, boolean uncleared) {
		StringBuilder sb = new StringBuilder();
		if (cleared==true) {
			sb.append('c');
		}
		if (reconciling==true) {
			sb.append('r');
		}
		if (uncleared==true) {
			sb.append('u');
		}
		if (sb.length()==0) {
			sb.append('n');
		}
		return sb.toString();
	}

	/**
	 * Only the presence of each letter counts, after lowercasing, so order doesn't matter and "n"
	 * sets all three flags false.
	 */
	private void setClearedValues(String settings) {
		if (StringUtils.isBlank(settings)) {
			return;
		}
		settings = settings.toLowerCase();
		boolean cleared = settings.contains("c");
		boolean reconciling = settings.contains("r");
		boolean uncleared = settings.contains("u");
		_searchConfig.setClearedFlags(cleared, reconciling, uncleared);
	}

	/**
	 * Always stores the smaller bound first: (50, 10) gives "10.0|50.0".
	 */
	public static String getAmountValues(double minimumAmount, double maximumAmount) {
		double min = Math.min(minimumAmount, maximumAmount);
		double max = Math.max(minimumAmount, maximumAmount);
		StringBuilder sb = new StringBuilder(String.valueOf(min));
		sb.append('|');
		sb.append(String.valueOf(max));
		return sb.toString();
	}

	/**
	 * A value that doesn't parse leaves the panel's amounts unchanged; reversed bounds are put
	 * back in order.
	 */
	private void setAmountValues(String settings) {
		if (StringUtils.isBlank(settings)) {
			return;
		}
		try {
			double min = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 0));
			double max;
			if( StringUtils.countFields(settings, '|') > 1 ) {
				max = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 1));
			} else {
				// a single number is used for both ends of the range
				max = min;
			}
			_searchConfig.setAmounts(Math.min(min, max), Math.max(min, max));
		} catch (NumberFormatException ignore) {}
	}

	/**
	 * Same "min|max" rule as amounts, using integer dates; "20240101" alone gives a one-day range,
	 * and bad numbers are ignored.
	 */
	private void setDateValues(String settings) {
		if (StringUtils.isBlank(settings)) {
			return;
		}
		try {
			int min = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 0));
			int max;
			if( StringUtils.countFields(settings, '|') > 1 ) {
				max = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 1));
			} else {
				// a single number is used for both ends of the range
				max = min;
			}
			_searchConfig.setCustomDates(Math.min(min, max), Math.max(min, max));
		} catch (NumberFormatException ignore) {}
	}

	private void setDatesToThisYear() {
		_searchConfig.setDatesToThisYear();
	}

	//
	// Data Manipulation Methods
	//
	
	// creates the "start balance" report row
	protected RecordRow getStartingBalanceRow(String startDate,
			CurrencyType totalCurrency, long balance) {
		RecordRow rec = getBlankRow();
		rec.labels[1] = startDate;
		rec.labels[3] = mdGUI.getStr("rec_start_bal");
		rec.labels[8] = totalCurrency.formatSemiFancy(balance, _dec);
		rec.align[8] = RecordRow.ALIGN_RIGHT;	// right
		if (balance < 0) {
			rec.color[8] = RecordRow.COLOR_RED;	// red
		}
		rec.reference = null;
		return rec;
	}
	
	// creates the total balance report row
	protected void addTotalRow(Report rpt, long total, boolean hasRunningBalance,
			int column, long startBalance, CurrencyType baseCurr) {
		// labels is resized to column+2, which is 9 for the amount column 7, so the running
		// balance cell exists too.
		RecordRow row = getBlankRow();
		row.total = getColumnTotalStyle();
		row.labels = new String[column+2];
		row.labels[0] = mdGUI.getStr("total");
		
		// this total must always be a signed number
		// whose sign makes sense.
		long sum = total - startBalance;
		// With a running balance, the amount column shows the net change and the next column the
		// closing balance; without one, it shows the plain sum of the rows.
		if (hasRunningBalance==true) {
			row.labels[column] = formatBalance(sum, baseCurr, true);
			row.labels[column+1] = formatBalance(total, baseCurr, true);
		} else {
			row.labels[column] = formatBalance(total, baseCurr, true);
		}
		row.align = getDefaultColumnAlignment();
		row.style = getColumnBoldStyle();
		// Colours start from the defaults and are then overridden per amount cell, using the same
		// 1 and 2 codes as getColumnColors.
		row.color = getColumnColors(0, total);
		if (hasRunningBalance==true) {
			row.color[column] = ((sum<0)?(byte)2:(byte)1);
			row.color[column+1] = ((total<0)?(byte)2:(byte)1);
		} else {
			row.color[column] = ((total<0)?(byte)2:(byte)1);
		}				
		rpt.addRow(row);
		// A blank row follows the total, the same way each subtotal is followed by one.
		rpt.addRow(RecordRow.BLANK_ROW);

	}

	/**
	 * Fancy formatting is used for amounts and totals, and semi-fancy for running balances and
	 * split lines.
	 */
	protected String formatBalance(long balance, CurrencyType currency, boolean fancy) {
		// Long.MIN_VALUE marks a missing value, shown as '-'
		if(balance==Long.MIN_VALUE) {
			return "-";
		}
		if (fancy==true) {
			return currency.formatFancy(balance, _dec);
		} else {
			return currency.formatSemiFancy(balance, _dec);
		}
	}
	
	/**
	 * Returns the exchange rate text only when the split's account currency is a different object
	 * from curr. The stored rate is converted through CurrencyTable.getUserRate; on any exception
	 * the error is printed and null is returned, leaving the cell empty.
	 */
	protected String formatRate(SplitTxn split, CurrencyType curr) {
		CurrencyType otherCurr = split.getAccount().getCurrencyType();
		if (otherCurr!= curr) {
			try {
				double rate = split.getRate();
				rate = CurrencyTable.getUserRate(curr, otherCurr, rate);
				return StringUtils.formatRate(rate, _dec);
			} catch (Exception e) {
				System.err.println("Got exception: "+e);
				e.printStackTrace(System.err);
			}
		}
		return null;
	}
	
	//
	// Report Row & Column Methods
	//

	protected RecordRow getBlankRow() {
		// Nine slots per array, one for each column of the running-balance layout; the
		// eight-column layout uses the same width.
		return new RecordRow(new String[9],new byte[9],new byte[9],new byte[9],new byte[9]);
	}
	
	/**
	 * New arrays are returned on each call, so a row can change its own copy without affecting
	 * other rows. Amount and running balance share one code and every text column shares another.
	 */
	protected byte[] getDefaultColumnAlignment() {
		return new byte[] {
				1,	// account
				1,	// date
				1,	// checknum
				1,	// description
				1,	// category
				1,	// tags
				1,	// cleared 
				2,	// amount
				2	// running balance
		};						
	}
	
	/**
	 * Every column gets the same code; the array is fresh on each call.
	 */
	protected byte[] getColumnTotalStyle() {
		return new byte[] {
				2,	// account
				2,	// date
				2,	// checknum
				2,	// description
				2,	// category
				2,	// tags
				2,	// cleared 
				2,	// amount
				2	// running balance
		};
	}	
	
	protected byte[] getColumnBoldStyle() {
		return new byte[] {
				2,	// account
				2,	// date
				2,	// checknum
				2,	// description
				2,	// category
				2,	// tags
				2,	// cleared 
				2,	// amount
				2	// running balance
		};
	}

	/**
	 * Example: a value of -5 with a total of 20 colours only the amount cell red.
	 */
	protected byte[] getColumnColors(long value, long total) {
		// 1 is black, 2 is red
		return new byte[] {
				1, // account
				1, // date
				1, // checknum
				1, // description
				1, // category
				1, // tags
				1, // cleared 
				((value<0)?(byte)2:(byte)1), // amount
				((total<0)?(byte)2:(byte)1) // running balance
		};
	}	

	//
	// Utility Methods
	//

	protected static String getAccountName(Account account, boolean fullPath) {
		// Null in, null out; callers put the null straight into a report cell.
		if (account==null) {
			return null;
		}
		return (fullPath?account.getFullAccountName():account.getAccountName());
	}	

	/**
	 * Returns null when the file has no tags at all, and "" when neither side of the transaction
	 * has any. The transaction's own tags come first, then tags of the other side in brackets: own
	 * "Food" with other sides tagged "Trip", "Trip" and "Work" gives "Food, [Trip, Work]".
	 * Duplicates are removed only among other-side tags, so an own tag can appear again inside the
	 * brackets.
	 */
	protected static String getTagText(TxnTagSet allTagSet, AbstractTxn txn) {
		if ((allTagSet==null) || (allTagSet.getNumTags()==0)) {
			return null;
		}
		TxnTag[] tagList = allTagSet.getTagsForTxn(txn);
		StringBuilder sb = new StringBuilder();
		if ((tagList!=null) && (tagList.length>0)) {
			for(TxnTag tag:tagList) {
				if (sb.length()>0) {
					sb.append(", ");
				}
				sb.append(tag.getName());
			}
		}
		boolean addedOtherSide = false;
		Set<TxnTag> includedTags = new HashSet<TxnTag>();
		for (int ii=txn.getOtherTxnCount()-1; ii>=0; ii--) {
			AbstractTxn otherTxn = txn.getOtherTxn(ii);
			tagList = allTagSet.getTagsForTxn(otherTxn);
			for(TxnTag tag:tagList) {
				if (includedTags.contains(tag)) {
					continue;
				}
				includedTags.add(tag);
				if (sb.length()>0) {
					sb.append(", ");
				}
				if (addedOtherSide==false) {
					sb.append("[");
					addedOtherSide = true;
				}
				sb.append(tag.getName());
			}
		}
		if (addedOtherSide==true) {
			sb.append("]");
		}
		return sb.toString();
	}	

	//
	// Reporting Methods
	//

	// add a transaction row to a report
	protected long addTransaction(Report rpt, ParentTxn ptxn, boolean flip,
			CustomDateFormat dateFormat, long total, CurrencyType baseCurr,
			TxnTagSet allTagSet, boolean addSplits, boolean splitsOnly,
			int splitIndex, boolean twoLines, boolean fullPath) {
	    
		String parentCatDisplay;
        Account account;
        String parentTagDisplay;
        
		// first get the category text we will display
		if ((ptxn.getSplitCount()==1) || splitsOnly) {
			// if there's only one split, or we're showing only splits
			// then figure out which account/category should be displayed
			Account otherAccount = ptxn.getSplit(splitIndex).getAccount();
			if (flip) {
				parentCatDisplay = "[" + getAccountName(ptxn.getAccount(), fullPath) + "]";
				account = otherAccount;
			} else {
				parentCatDisplay = getAccountName(otherAccount, fullPath);
				account = ptxn.getAccount();
			}
			parentTagDisplay = getTagText(allTagSet, ptxn.getSplit(splitIndex));
		} else if (addSplits) {
			// we're showing splits, so don't show the other split in the parent
			account = ptxn.getAccount();
			// Split rows follow below and show the categories, so the parent's category cell is
			// left as a blank.
			parentCatDisplay = " ";
			parentTagDisplay = getTagText(allTagSet, ptxn);
		} else {
			// this is a multi-split transaction
			account = ptxn.getAccount();
			parentCatDisplay = _splitLabel1	+ ptxn.getSplitCount() + _splitLabel2; 
			parentTagDisplay = getTagText(allTagSet, ptxn);
		}

		// The parent account's currency; amounts on this row and its split rows are shown in it.
		CurrencyType currency = ptxn.getAccount().getCurrencyType();

		// get the appropriate transaction data variables to use
		// - value is the 'basic' amount of the transaction to show
		//   in the correct currency
		// - description is the 'basic' description of the transaction
		// - checkNumDisplay is the actual check/ref field to use
		// - memoDisplay is the second row description text for 2-line
		//   transactions.
		long value;
		String description;
		String checkNumDisplay;
		String memoDisplay;
		String notes;
		String clearedStatusDisplay;
		if (splitsOnly==true) {
			SplitTxn split = ptxn.getSplit(splitIndex);
			// The split's parent-side amount is negated when flipped, so the amount is seen from
			// the focus account's side.
			value = (flip ? -split.getParentAmount() : split.getParentAmount());
			// A split without its own description falls back to the parent's description in
			// brackets; the brackets mark text that comes from the parent.
			if (StringUtils.isBlank(split.getDescription())) {
				if (StringUtils.isBlank(ptxn.getDescription())) {
					description = "";
				} else {
					description = "["+ptxn.getDescription()+"]";
				}
			} else {
				description = (flip ? "[" + split.getDescription()+"]" : split.getDescription());
			}
			// The check number and memo always come from the parent, so in splits-only mode they
			// are bracketed too.
			checkNumDisplay = (StringUtils.isBlank(ptxn.getCheckNumber()) ? "" : "[" + ptxn.getCheckNumber()+"]");
			memoDisplay = (StringUtils.isBlank(ptxn.getMemo()) ? "" : "[" + ptxn.getMemo()+"]");
			// For a security account, the notes cell holds security balance details; otherwise it
			// holds the currency ID when that currency differs from the base currency.
			if (split.getAccount() instanceof SecurityAccount) {
				notes = InvestUtil.getSecurityBalanceInfo((SecurityAccount)split.getAccount(), split.getValue(),
						split.getDateInt(), baseCurr, _dec);
			} else if (!baseCurr.equals(currency)) {
				notes = currency.getIDString();
			} else {
				notes = null;
			}
			// A flipped row shows the split's cleared status, since the row now stands for that
			// side.
			clearedStatusDisplay = String.valueOf(flip?split.getStatusChar():ptxn.getStatusChar());
		} else {
			value = ptxn.getValue();
			description = ptxn.getDescription();
			checkNumDisplay = ptxn.getCheckNumber();
			memoDisplay = ptxn.getMemo();
			if (!baseCurr.equals(currency)) {
				notes = currency.getIDString();
			} else {
				notes = null;
			}
			clearedStatusDisplay = String.valueOf(ptxn.getStatusChar());
		}
		
		// update the total
		if (baseCurr.equals(currency)) {
			total += value;
		} else {
			total += CurrencyTable.convertValue(value, currency, baseCurr, ptxn.getDateInt());
		}

		// create the base row of information
		RecordRow row = getBlankRow();
		row.labels = new String[] {
				getAccountName(account, fullPath),
				dateFormat.format(ptxn.getDateInt()),
				checkNumDisplay,
				description,
				parentCatDisplay,
			    parentTagDisplay,
			    clearedStatusDisplay,
				formatBalance(value, currency, true),
				formatBalance(total, baseCurr, false),
		};
		row.align = this.getDefaultColumnAlignment();
		row.color = getColumnColors(value, total);
		// Only this main row has its amount included in subtotals; it records the split index only
		// in splits-only mode, and -1 otherwise.
		row.reference = new ReportRowItem(ptxn, value, currency, (splitsOnly?splitIndex:-1), true);
		
		rpt.addRow( row );

		// the second line of a two-line row
		String rateStr;
		// A rate is shown only when one split can be identified; a multi-split parent shown as a
		// whole gets none.
		if ((ptxn.getSplitCount()==1) || splitsOnly) {
			rateStr = formatRate(ptxn.getSplit(splitIndex), ptxn.getAccount().getCurrencyType());
		} else {
			rateStr = null;
		}

		if (twoLines==true) {
			row = getBlankRow();
			row.labels = new String[] {
					null,	// account
					dateFormat.format(ptxn.getTaxDateInt()),// date
					null,	// checknum
					memoDisplay,	// description
					notes,	// category
				    null,	// tags
				    null,  // cleared
					rateStr,	// amount
					null	// running balance
			};
			row.align = this.getDefaultColumnAlignment();
			row.color = getColumnColors(value, 0);
			// The second line is excluded from totals and has a zero amount, so the subtotal
			// engines skip it.
			row.reference = new ReportRowItem(ptxn, 0, baseCurr, -1, false);
			rpt.addRow( row );
		}

		// now add all the splits, if we are asked to and there is
		// more than one
		if ((splitsOnly!=true) && (addSplits==true) && (ptxn.getSplitCount()>1)) {
			for (int index=0; index<ptxn.getSplitCount(); index++) {
				SplitTxn split = ptxn.getSplit(index);
				row = getBlankRow();
				row.labels = new String[] {
						null,	// account
						null,	// date,
						null,	// checknum
						split.getDescription(),	// description
						getAccountName(split.getAccount(), fullPath), // category
					    getTagText(allTagSet, split),
					    null, // cleared
						formatBalance(split.getParentAmount(), currency, false),	// amount
						null	// running balance
				};
				row.align = getDefaultColumnAlignment();
				row.color = getColumnColors(split.getParentAmount(), 0);
				row.reference = new ReportRowItem(split, split.getParentAmount(), currency, index, false);
				rpt.addRow( row );
			}
		}
		
		return total;
	}

	// adds subtotal rows after transactions
	protected void subtotalTransactions(Report rpt, int groupBy,
			CurrencyType currency, char dec, boolean useTaxDate,
			CustomDateFormat dateFormat, MDResourceProvider resources, boolean fullPath) {
		if (groupBy==0) return;				// no work to do
		if (rpt.getRowCount()==0) return;	// no work to do
			
		AbstractSubtotalEngine engine;
		if (groupBy==1 ||		// day
				groupBy==2 ||	// week
				groupBy==3 ||	// month
				groupBy==4 ||	// quarter
				groupBy==5) {	// year

			Locale locale = mdGUI.getPreferences().getLocale();
			engine = new DateSubtotalEngine(
					rpt, currency, dec, resources,
					groupBy, useTaxDate, dateFormat, locale);

		} else if (groupBy==6) {	// account
			engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, false);
		} else if (groupBy==7) {	// category
			engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, true);
		} else if(groupBy==9) {		// check number
			engine = new CheckNumSubtotalEngine(rpt, currency, dec, resources);
		} else if (groupBy==8) {	// payee
			engine = new PayeeSubtotalEngine(rpt, currency, dec, resources);
		} else {
			return;
		}
		
		engine.subtotal();
	}
	
	/**
	 * Builds the label for an account or category subtotal block from its last transaction; when
	 * no category or account is found, the transfer labels are used instead.
	 */
	private static String getAccountSubtotalDescription(
			AbstractTxn previousTxn,
			boolean showFullPath,
			boolean shouldBeCategory,
			MDResourceProvider resources,
			String subtotalSuffix) {
		
		if (shouldBeCategory) {
			Account category = AccountUtil.getCategoryFromTxn(previousTxn);
			if (category == null) {
				return resources.getStr("report_noncat_transfers") + subtotalSuffix;
			}
			String displayName = (showFullPath? category.getFullAccountName() : category.getAccountName());
			return displayName + subtotalSuffix;
		} else {
			Account account = AccountUtil.getNonCategoryFromTxn(previousTxn);
			if( account == null ) {
				return resources.getStr("report_cat_transfers") +subtotalSuffix;
			}
			String displayName = (showFullPath? account.getFullAccountName() : account.getAccountName());
			return displayName + subtotalSuffix;
		}
	}
	
	/**
	 * Month, quarter and year groups use the interval's locale title; day and week groups use its
	 * plain string form.
	 */
	private static String getDateSubtotalDescription(
			GraphInterval dateRange,
			Locale locale,
			boolean useDateRangeTitle,
			String subtotalSuffix) {
		if (useDateRangeTitle) {
			return dateRange.toTitleString(locale) + subtotalSuffix;
		} else {
			return dateRange.toString() + subtotalSuffix;
		}
	}
		
	/**
	 * The split's own description takes priority, then the parent's; when both are blank, a "blank
	 * payee" label is used.
	 */
	private static String getPayeeSubtotalDescription(
			AbstractTxn previousTxn,
			MDResourceProvider resources,
			String subtotalSuffix) {
		String payee;
		if (StringUtils.isBlank(previousTxn.getDescription())) {
			payee = previousTxn.getParentTxn().getDescription();
		} else {
			payee = previousTxn.getDescription();
		}
		if (StringUtils.isBlank(payee)) {
			return resources.getStr("report_blank_payee") + subtotalSuffix;
		} else {
			return payee + subtotalSuffix;
		}
	}

	/**
	 * The check number is always read from the parent, since splits are grouped under their
	 * parent's number.
	 */
	private static String getCheckNumSubtotalDescription(
			AbstractTxn previousTxn,
			MDResourceProvider resources,
			String subtotalSuffix) {
		String checkNum = previousTxn.getParentTxn().getCheckNumber();
		if (StringUtils.isBlank(checkNum)) {
			return resources.getStr("report_blank_checknum") + subtotalSuffix;
		} else {
			return checkNum + subtotalSuffix;
		}
	}

	/**
	 * Turns date grouping codes 1 to 5 into intervals; any other code gets the default interval.
	 */
	private static TimeInterval getTimeInterval(int groupBy) {
		if (groupBy == 1) {
			return TimeInterval.DAY;
		} else if(groupBy == 2) {
			return TimeInterval.WEEK;
		} else if (groupBy == 3) {
			return TimeInterval.MONTH;
		} else if( groupBy == 4 ) {
			return TimeInterval.QUARTER;
		} else if (groupBy == 5) { 
			return TimeInterval.YEAR;
		}
		
		// should not call this with a grouping other than date.
		return TimeInterval.DEFAULT;
	}

	/**
	 * Walks forward to the first row that has a ReportRowItem with a transaction and returns its
	 * date, or 0 when there is none. It must run before enableDrillDown, because after that the
	 * references are no longer ReportRowItems.
	 */
	private static int getStartDate(Report rpt, boolean useTaxDate) {
		for (int row=0; row<rpt.getRowCount(); row++) {
			ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
			if (rowItem==null) {
				continue;
			}
			AbstractTxn txn = rowItem.getTxn();
			if (txn==null) {
				continue;
			}
			return (useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
		}
		return 0;
	}

	/**
	 * The same search as getStartDate, walking backward from the last row; with date-sorted rows,
	 * the two dates cover the report's whole span.
	 */
	private static int getEndDate(Report rpt, boolean useTaxDate) {
		for (int row=rpt.getRowCount()-1; row>=0; row--) {
			ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
			if (rowItem==null) {
				continue;
			}
			AbstractTxn txn = rowItem.getTxn();
			if (txn==null) {
				continue;
			}
			return (useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
		}
		return 0;
	}

	/**
	 * This method returns the row index into the report, {@literal rpt}, for
	 * the next subtotaled row starting at row index {@literal startRow}.  If
	 * it doesn't find a subtotaled row, it returns the report row count, as
	 * a convenience to prevent an extra check in the calling code.
	 */
	private static int findNextSubtotaledRow(Report rpt, int startRow) {
		// Rows with a null reference (start balance and blank rows) and excluded rows (second
		// lines and split rows) are both skipped.
		int row = startRow;
		while (row<rpt.getRowCount()) {
			ReportRowItem rowItem = (ReportRowItem)((ReportRowItem)rpt.getRow(row).reference);
			if (rowItem==null) {
				// can't process this row
				row++;
				continue;
			} else if (rowItem.isIncluded()==true) {
				// this is a valid row
				break;
			} else {
				row++;
			}
		}
		return row;
	}
	
	/**
	 * Reference stored on each row, linking it to its transaction, the amount it adds to subtotals
	 * in its own currency, the split it stands for (-1 for none) and whether it counts toward
	 * totals.
	 */
	protected class ReportRowItem {
		private final AbstractTxn _transaction;
		private final long _reportAmount;
		private final CurrencyType _currency;
		private final int _splitIndex;
		private final boolean _includeInTotal;
		
		ReportRowItem(AbstractTxn transaction, long amount,
				CurrencyType currency, int splitIndex, boolean total) {
			_transaction = transaction;
			_reportAmount = amount;
			_currency = currency;
			_splitIndex = splitIndex;
			_includeInTotal = total;
		}
		
		AbstractTxn getTxn() {
			return _transaction;
		}

		long getAmount() {
			return _reportAmount;
		}

		CurrencyType getCurrency() {
			return _currency;
		}

		int getSplitIndex() {
			return _splitIndex;
		}

		boolean isIncluded() {
			return _includeInTotal;
		}
	}

	/**
	 * Subtotalling template: subtotal walks the rows that count, asks the subclass whether each
	 * one starts a new block, inserts a subtotal row before the first row of each new block and
	 * appends one for the last block. Subclasses supply setup, the block test, the block label and
	 * how to move on.
	 */
	protected abstract class AbstractSubtotalEngine {
		protected final Report _report;
		protected final CurrencyType _baseCurrency;
		protected final MDResourceProvider _resources;
		protected final char _dec;

		private final String _subtotalSuffix;
		
		/**
		 * The subtotal suffix is looked up once here and appended to every block label.
		 */
		AbstractSubtotalEngine(Report rpt, CurrencyType baseCurrency, char dec, MDResourceProvider resources) {
			_report = rpt;
			_baseCurrency = baseCurrency;
			_dec = dec;
			_resources = resources;

			_subtotalSuffix = _resources.getStr("report_total_suffix");
		}
		
		abstract boolean init();
		
		abstract boolean detectTransition(ReportRowItem rowItem);
		
		abstract String getSubtotalDescription(String suffix);
		
		abstract boolean setupNextTransition();
		
		abstract void setupNextReportRow(ReportRowItem prevRowItem);
		
		/**
		 * Example with rows A1, A2 and B1 under account grouping: A1 and A2 add to the sum; at B1
		 * the block test fires, so A's subtotal and a blank row are inserted before B1 and the
		 * index moves up by two so B1 is still handled; at the end B's subtotal is appended. The
		 * label is built before setupNextReportRow records the new row, so it still describes the
		 * block that just ended.
		 */
		public void subtotal() {
			RecordRow subtotalRow = getBlankRow();
			long subtotalAmt = 0;
			
			// An engine with nothing to track, such as a date engine with no intervals, leaves the
			// report unchanged.
			if (init()==false) {
				return;
			}
			
			int row = findNextSubtotaledRow(_report, 0);
			while (row<_report.getRowCount()) {
				ReportRowItem rowItem =
						(ReportRowItem)_report.getRow(row).reference;
				// skip rows without a transaction
				if ((rowItem==null) || (rowItem.getTxn()==null)) {
					row++;
					row = findNextSubtotaledRow(_report, row);
					continue;
				}
				
				// if this is a transition to a new subtotal block,
				// add the subtotal row and reset the engine
				boolean bTransition = detectTransition(rowItem);
				if (bTransition) {
					// add the subtotal
					buildSubtotalRow(subtotalRow, subtotalAmt);
					_report.insertRow(subtotalRow, row++);
					_report.insertRow(RecordRow.BLANK_ROW, row++);
					
					// start the next block
					subtotalRow = getBlankRow();
					subtotalAmt = 0;
					// When no further interval exists, the loop stops; the remaining rows get no
					// subtotal, and the final label comes back null.
					if (setupNextTransition()==false) {
						break;
					}
				}
				
				// get on with the next subtotal block
				setupNextReportRow(rowItem);
				if (rowItem.isIncluded()==true) {
					subtotalAmt = sumThisRow(subtotalAmt, rowItem);
				}
				row = findNextSubtotaledRow(_report, ++row);
			}
			// A null label means there is no open block, so no trailing subtotal row is added.
			String subtotalDescription = getSubtotalDescription(_subtotalSuffix);
			if (subtotalDescription==null) {
				return;
			}
			// add the final subtotal
			buildSubtotalRow(subtotalRow, subtotalAmt);
			_report.addRow(subtotalRow);
			_report.addRow(RecordRow.BLANK_ROW);
		}
		
		/**
		 * Each row's amount is converted into the base currency at the rate for its transaction
		 * date.
		 */
		protected long sumThisRow(long subtotalAmt, ReportRowItem rowItem) {
			subtotalAmt += CurrencyTable.convertValue(
					rowItem.getAmount(), rowItem.getCurrency(), _baseCurrency,
					rowItem.getTxn().getDateInt());
			return subtotalAmt;
		}
		
		/**
		 * Styles the cells from the description column through the amount column as a subtotal;
		 * the running balance column is left untouched, and the amount is red when negative.
		 */
		protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
			int descCol = getDescriptionColumn();
			int amtCol = getAmountColumn();
			for (int column=descCol; column<=amtCol; column++) {
				subtotalRow.color[column] = RecordRow.COLOR_BLACK;	// black
				subtotalRow.total[column] = RecordRow.TOTAL_SUBTOTAL;
				subtotalRow.align[column] = RecordRow.ALIGN_RIGHT;	// right
				subtotalRow.labels[column] = " ";
			}
			if (subtotalAmt<0) {
				subtotalRow.color[amtCol] = RecordRow.COLOR_RED;	// red
			}
			subtotalRow.labels[descCol] = getSubtotalDescription(_subtotalSuffix);
			subtotalRow.labels[amtCol] = _baseCurrency.formatFancy(subtotalAmt, _dec);
		}
		
		protected int getDescriptionColumn() {
			return _descCol;
		}

		protected int getAmountColumn() {
			return _amtCol;
		}

		/**
		 * A parent row that names a split index stands for that split, so grouping uses the split;
		 * any other row uses its own transaction.
		 */
		protected AbstractTxn getRelevantTxn(ReportRowItem rowItem) {
			AbstractTxn txnToUse;
			if (((rowItem.getTxn() instanceof ParentTxn)==false) ||
					(rowItem.getSplitIndex()<0)) {
				txnToUse = rowItem.getTxn();
			} else {
				txnToUse = ((ParentTxn)rowItem.getTxn()).getSplit(rowItem.getSplitIndex());
			}
			return txnToUse;
		}
	}
	
	/**
	 * Splits dated rows into calendar intervals spanning the first to the last dated row; the
	 * engine keeps a current interval index and moves it forward as dates leave that interval.
	 */
	private class DateSubtotalEngine extends AbstractSubtotalEngine {
		private final boolean _useTaxDate;
		private final boolean _useDateRangeTitle;
		private final Locale _locale;
		
		private final GraphInterval[] _intervals;
		int _intervalIndex = -1;
		private int _lastDate;
		
		DateSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources,
				int groupBy, boolean useTaxDate, CustomDateFormat dateFormat,
				Locale locale) {
			super(rpt, currency, dec, resources);
			_useTaxDate = useTaxDate;
			// month, quarter and year use a title for the date range
			_useDateRangeTitle = ((groupBy==3) ||
					(groupBy==4) ||
					(groupBy==5));
			_locale = locale;

			// Both dates come from rows that exist before subtotalling; a 0 from either lookup
			// means there are no dated rows, so no intervals are built.
			int startDate = getStartDate(_report, useTaxDate);
			int endDate = getEndDate(_report, useTaxDate);
			if ((startDate==0) || (endDate==0)) {
				_intervals = null;
			} else {
				_intervals = TimeIntervalUtil.getDateIntervalList(
						dateFormat, new DateRange(startDate, endDate), 
						getTimeInterval(groupBy));
			}
		}
		
		boolean init() {
			if ((_intervals==null) || (_intervals.length==0)) {
				return false;
			}
			_intervalIndex = 0;
			return true;
		}
		
		/**
		 * Records the row's date so setupNextTransition can jump to the interval that holds it.
		 */
		boolean detectTransition(ReportRowItem rowItem) {
			int date = (_useTaxDate ?
					rowItem.getTxn().getTaxDateInt() :
					rowItem.getTxn().getDateInt());
			_lastDate = date;
			return ! _intervals[_intervalIndex].contains(date);
		}
		
		String getSubtotalDescription(String suffix) {
			// When the index has run past the last interval there is no open block, so the label
			// is null.
			if ((_intervals==null) || (_intervalIndex==_intervals.length)) {
				return null;
			}
			return getDateSubtotalDescription(
					_intervals[_intervalIndex], _locale,
					_useDateRangeTitle, suffix);
		}
		
		/**
		 * Skips intervals that hold no rows, which therefore get no subtotal: with monthly groups
		 * and rows only in January and April, the April row moves the index from January straight
		 * past February and March to April.
		 */
		boolean setupNextTransition() {
			_intervalIndex++;
			while ((_intervalIndex < _intervals.length) &&
					!_intervals[_intervalIndex].contains(_lastDate)) {
				_intervalIndex++;
			}
			return (_intervalIndex != _intervals.length);
		}
		
		void setupNextReportRow(ReportRowItem prevRowItem) {
			// date-based engine has no extra accounting to maintain
		}
	}
	
	/**
	 * Groups by account, or by category when _shouldBeCategory is set (groupBy 7). generate also
	 * calls the public methods directly to find each row's block account before any rows exist.
	 */
	protected class AccountSubtotalEngine extends AbstractSubtotalEngine {
		private final boolean _shouldBeCategory;
		protected final boolean _showFullPath;
		
		private AbstractTxn _previousTxn;
		
		AccountSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources,
				boolean showFullPath, boolean shouldBeCategory) {
			super(rpt, currency, dec, resources);
			_shouldBeCategory = shouldBeCategory;
			_showFullPath = showFullPath;
		}
		
		/**
		 * The first transaction never starts a new block; after that, any non-zero comparison of
		 * account or category with the previous transaction does.
		 */
		public boolean detectTransition(AbstractTxn txnToUse) {
			if (_previousTxn==null) {
				return false;
			}
			int result = AccountUtil.compCategoryOrAccount(
					_previousTxn, txnToUse, _shouldBeCategory);
			return (result != 0);
		}

		public void setupNextTransaction(AbstractTxn txnToUse) {
			_previousTxn = txnToUse;
		}

		/**
		 * Returns the account or category of the block being built, or null before any transaction
		 * has been seen.
		 */
		public Account getSubtotalAccount() {
			if (_previousTxn==null) {
				return null;
			}
			if (_shouldBeCategory) {
				return AccountUtil.getCategoryFromTxn(_previousTxn);
			} else {
				return AccountUtil.getNonCategoryFromTxn(_previousTxn);
			}
		}

		boolean init() {
			_previousTxn = null;
			return true;
		}

		boolean detectTransition(ReportRowItem rowItem) {
			return detectTransition(getRelevantTxn(rowItem));
		}
		
		String getSubtotalDescription(String suffix) {
			return getAccountSubtotalDescription(
					_previousTxn, _showFullPath, _shouldBeCategory,
					_resources, suffix);
		}
		
		boolean setupNextTransition() {
			// account is ready to continue as soon as it detects an
			// edge as it doesn't have any before or after kind of state
			return true;
		}
		
		void setupNextReportRow(ReportRowItem prevRowItem) {
			setupNextTransaction(getRelevantTxn(prevRowItem));
		}
	}
	
	/**
	 * Starts a new block whenever the description of the relevant transaction differs from the
	 * previous one, according to AccountUtil.compDescription.
	 */
	protected class PayeeSubtotalEngine extends AbstractSubtotalEngine {
		private AbstractTxn _previousTxn;

		PayeeSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources) {
			super(rpt, currency, dec, resources);
		}
		
		boolean init() {
			_previousTxn = null;
			return true;
		}
		
		boolean detectTransition(ReportRowItem rowItem) {
			if (_previousTxn==null) {
				return false;
			}
			AbstractTxn txnToUse = getRelevantTxn(rowItem);
			int result = AccountUtil.compDescription(
					_previousTxn, txnToUse);
			return (result != 0);
		}

		String getSubtotalDescription(String suffix) {
			return getPayeeSubtotalDescription(_previousTxn, _resources, suffix);
		}

		boolean setupNextTransition() {
			// Payee is ready to continue as soon as it detects an edge
			// as it doesn't have any before or after kind of state
			return true;
		}
		
		void setupNextReportRow(ReportRowItem prevRowItem) {
			_previousTxn = getRelevantTxn(prevRowItem);
		}
	}
	
	/**
	 * Compares the rows' own transactions, not the split picked by getRelevantTxn, and starts a
	 * new block when the check numbers differ.
	 */
	private class CheckNumSubtotalEngine extends AbstractSubtotalEngine {
		private AbstractTxn _previousTxn;

		CheckNumSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources) {
			super(rpt, currency, dec, resources);
		}
		
		boolean init() {
			_previousTxn = null;
			return true;
		}
		
		boolean detectTransition(ReportRowItem rowItem) {
			if (_previousTxn==null) {
				return false;
			}
			int result = AccountUtil.compCheckNumBoth(
					_previousTxn, rowItem.getTxn(), true);
			return (result != 0);
		}
		
		String getSubtotalDescription(String suffix) {
			return getCheckNumSubtotalDescription(_previousTxn, _resources, suffix);
		}
		
		boolean setupNextTransition() {
			// check num is ready to continue as soon as it detects an edge
			// as it doesn't have any before or after kind of state
			return true;
		}
		
		void setupNextReportRow(ReportRowItem prevRowItem) {
			_previousTxn = prevRowItem.getTxn();
		}
	}
}
