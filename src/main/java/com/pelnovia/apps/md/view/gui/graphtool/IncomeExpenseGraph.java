/*
 * Builds an income-versus-expense graph from a config panel of date range, source accounts,
 * grouping interval, tag filter and 3D option, whose state is loaded from and saved back to a
 * StreamTable of settings. generate walks the transaction set and keeps transactions that are in
 * range, carry a selected tag when filtering, have a counterpart passing the source filter and sit
 * in a category account. It sums them into income and expense buckets in one output currency. The
 * buckets fill a GraphSet, which derives difference bars whose total goes into the subtitle, plus
 * pie slices. getConfigPanel must run before the controls are read or set.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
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
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * This class displays income and expenses over the time period.
 * 
 * To save/restore the user preference, does:
 * 
 * intervalChoice - group_by
 * multiple account selection - source_accts
 * 
 */
public class IncomeExpenseGraph extends GraphGenerator {

	private AccountSelectCombo _sourceAcctSelector;
	private IntervalChooser intervalChoice;
	
	private TxnTagsField _tagsField;
	private JCheckBox _filterTagsCheckbox, _show3dBox;

	
	public String getName() {
		return mdGUI.getStr("graph_income_expenses");
	}

	public void setParameters(StreamTable parameters) {
		// The panel is built first because the lines below write into its controls; a reset
		// rebuilds them.
		boolean reset = checkForResetSignal(parameters);
		getConfigPanel(reset);

		StreamTable p = checkForDefaultSettings(parameters, reset);

		_dateRanger.loadFromParameters(p);
		if (p.containsKey("group_by")) {
			intervalChoice.selectFromParams(p.getStr("group_by", ""));
		}

		// A present "tags" entry turns tag filtering on; without one the checkbox is cleared and
		// the tag field disabled.
		String tagList = p.getStr("tags", null);
		_filterTagsCheckbox.setSelected(tagList != null);
		_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
		_tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tagList));

		// The legacy "account" key is converted and wins over "source_accts" when both are
		// present.
		if (p.containsKey("account")) {
			String acctList = p.getStr("account", "");
			String newAccounts = GraphReportUtil.convertLegacyAccountListURL(rootAccount, acctList);
			GraphReportUtil.selectIndices(newAccounts, _sourceAcctSelector, true);
		} else if (p.containsKey("source_accts")) {
			GraphReportUtil.selectIndices(p.getStr("source_accts", ""), _sourceAcctSelector, true);
		}
		// A true all_accounts installs a freshly built filter in place of any selection made just
		// above.
		if (p.getBoolean("all_accounts", false))
			setupSourceAccountSelector();
		
		_show3dBox.setSelected(p.getBoolean("show_3d", false));

	}


	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (!reset && _configPanel!=null) return _configPanel;
		setupConfigPanel(reset);
		setupSourceAccountSelector();
		intervalChoice = new IntervalChooser(mdGUI, true, 2);
		_filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);

		_tagsField = new TxnTagsField(mdGUI, rootAccount);

		_show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);

		// y is the grid row: a label and its field share a row, and y advances after the field, so
		// the tag checkbox sits on row 5, the 3D box on row 6 and the weighted strut on row 7.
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

		_configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
		_configPanel.add(_tagsField, GridC.getc(2, y++).field());

		_configPanel.add(_show3dBox, GridC.getc(2, y++).field());

		_configPanel.add(Box.createVerticalStrut(4), GridC.getc(2, y).wy(1));

		// The listener only reacts to later clicks; setParameters sets the field's initial enabled
		// state.
		_filterTagsCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_tagsField.setEnabled(_filterTagsCheckbox.isSelected());
			}
		});
		return _configPanel;
	}

	
	private void setupSourceAccountSelector() {
		AccountFilter all = buildSourceAccountFilter();
		// An existing combo is kept and only given a new filter, so the view already placed in the
		// panel stays valid.
		if (_sourceAcctSelector == null)
			_sourceAcctSelector = new AccountSelectCombo(mdGUI);
		_sourceAcctSelector.setAccountFilter(all);
	}

	
	/**
	 * Admits asset, bank, credit card, investment and liability accounts; category accounts are
	 * checked separately in generate.
	 */
	private AccountFilter buildSourceAccountFilter() {
		AccountFilter all = new AccountFilter("all_accounts");
		all.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
		all.addAllowedType(Account.ACCOUNT_TYPE_BANK);
		all.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
		all.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
		all.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
		FullAccountList fullList = new FullAccountList(rootAccount, all, true);
		all.setFullList(fullList);
		return all;
	}
	
	
	public Object generate() {
		
		// retMe records each setting chosen here and later becomes the graph's URI and, for
		// default settings, the saved defaults.
		StreamTable retMe = new StreamTable();
		retMe.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
		
		loadSettingsFromPreferences();

		String title = mdGUI.getStr("graph_income_expenses");

		GraphDataSet.resetColors();
		
		boolean filteringTags = _filterTagsCheckbox.isSelected();
		TxnTag[] tagSet = _tagsField.getSelectedTags(); 
		if (filteringTags) {
			retMe.put("tags", TxnTagSet.getIDStringForTags(tagSet)); 
		}

		DateRange dr = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(retMe);
		
		AccountFilter sourceAccounts = getSourceAccounts();
		if (sourceAccounts != null)
			retMe.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
		else
			retMe.put("all_accounts", true);

		// With no source restriction, every counterpart account passes.
		AcctFilter acctFilter = sourceAccounts == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAccounts.getAcctSearch();
		AcctFilter categoryFilter = AcctFilter.CATEGORY_FILTER;

		CurrencyType ct = getOutputCurrency(sourceAccounts);
		boolean showIn3D = _show3dBox.isSelected();
		retMe.put("show_3d", showIn3D);

		//load up a hashtable from keys to AmtObjs
		Hashtable<String, AmountObj<String>> keysToInfos = new Hashtable<String, AmountObj<String>>();
		keysToInfos.put("exp", new AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense"));
		AmountObj<String> incInfo = new AmountObj<String>(mdGUI.getStr("graph_income"), "income");
		incInfo.shouldNegate = true;
		keysToInfos.put("inc", incInfo);

		TxnIterator txnIter = new TxnIterator(rootAccount.getTransactionSet());
		while (txnIter.hasNext()) {
			Txn txn = txnIter.next();
			int d = txn.getDateInt();
			if (!dr.containsInt(d))
				continue;
			boolean meetsTags = !filteringTags || GraphReportUtil.txnHasTagFromSet(txn, tagSet);
			if (!meetsTags)
				continue; 
			// Only the first counterpart of each transaction is checked against the source
			// accounts, and the transaction's own account must pass the category filter.
			if (!acctFilter.matches(txn.getOtherTxn(0).getAccount()))
				continue;
			if (!categoryFilter.matches(txn.getAccount()))
				continue;
			addTxnToAcctData(txn, keysToInfos, ct);
		}


		Vector<AmountObj<String>> dataSets = new Vector<AmountObj<String>>();

		AmountObj<String> incomeObj = keysToInfos.get("inc");
		AmountObj<String> expenseObj = keysToInfos.get("exp");
		// If neither bucket gathered a transaction, the user is told there is nothing to graph
		// unless dialogs are suppressed, and null is returned.
		if ((incomeObj == null || incomeObj.txns.size() <= 0)
				&& (expenseObj == null || expenseObj.txns.size() <= 0)) {
			if (!_suppressMessageDialogs) mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
			return null;
		}

		if (incomeObj == null) {
			incomeObj = new AmountObj<String>(mdGUI.getStr("graph_income"), "income");
			incomeObj.shouldNegate = true;
		}
		dataSets.addElement(incomeObj);

		if (expenseObj == null) {
			expenseObj = new AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense");
		}
		dataSets.addElement(expenseObj);

		GraphSet graphData = new GraphSet(title);
		boolean vertical = false;
		boolean cumulative = false;
		fillBarGraphModel(graphData, dataSets, intervalChoice.getSelectedInterval(), ct, vertical, cumulative);
		
		// Returns 0 and leaves no bar data unless the model holds exactly two time series.
		long total = graphData.makeDifferenceBarDataFromXYData();
		
		// Each slice sums its series over the whole range; the returned total is not used here.
		graphData.makePieDataFromXYData(ct, _dec);
		// The subtitle is the formatted date range, a line break, then the total label and the
		// difference total in the output currency.
		StringBuilder s = new StringBuilder(dr.format(_dateFormat));
		s.append("\n");
		s.append(UiUtil.getLabelText(mdGUI, "report_total"));
		s.append(ct.formatFancy(total, _dec));
		graphData.setSubTitle(s.toString());
		graphData.setShowIn3D(showIn3D);

		String retURI = getURI(retMe);

		if (_isDefaultSettings) {
			saveToDefaultSettings(retURI);
		}
		
		// The stored URI is the class name followed by the encoded settings.
		graphData.setURI(getClassName() + retURI);
		return graphData;		
	}

	/**
	 * Income accounts feed income and every other type feeds expense. The amount is converted
	 * to the output currency at the transaction date and then adjusted for splits.
	 */
	private void addTxnToAcctData(Txn txn, Hashtable<String, AmountObj<String>> keysToInfos, CurrencyType curr) {
		Account acct = txn.getAccount();
		AmountObj<String> obj;
		switch (acct.getAccountType()) {
			case Account.ACCOUNT_TYPE_INCOME:
				obj = keysToInfos.get("inc");
				break;
			default:
				obj = keysToInfos.get("exp");
				break;
		}
		long amt = curr.adjustValueForSplitsInt(txn.getDateInt(),
				CurrencyUtil.convertValue(txn.getValue(), acct.getCurrencyType(),
						curr, txn.getDateInt()));
		// The total and the transaction list grow together; generate tests the list, not the
		// total, to decide whether anything was found.
		obj.amount += amt;
		obj.addTxn(txn);
	}

	private AccountFilter getSourceAccounts() {
		// An all-accounts selection is reported as null, which generate treats as no source
		// restriction and getOutputCurrency as a reason to use the base currency.
		AccountFilter filt = _sourceAcctSelector.getAccountFilter();
		if (filt.isAllAccounts())
			return null;
		return filt;
	}
	
	private CurrencyType getOutputCurrency(AccountFilter accountFilter) {
		CurrencyTable ctable = rootAccount.getCurrencyTable();
		// Otherwise the included accounts' currency is used only when all share it: two accounts
		// in one currency give that currency, a third in another currency gives the base, and an
		// empty list also gives the base.
		if (accountFilter==null) return ctable.getBaseType();
		CurrencyType currency = null;
		List<Account> accounts = accountFilter.buildIncludedAccountList(rootAccount);
		Iterator<Account> accountIt = accounts.iterator();
		while(accountIt.hasNext()) {
			Account a = accountIt.next();
			if (currency==null) {
				currency = a.getCurrencyType();
			} else if (!currency.equals(a.getCurrencyType())) {
				// one account is different from prior account. Use default
				return ctable.getBaseType();
			}
		}
		return (currency==null)? ctable.getBaseType() : currency;
	}

	public void goneAway() {
		// The selector is null if the config panel was never built, so cleanup runs only once it
		// exists.
		if (_sourceAcctSelector != null)
			_sourceAcctSelector.cleanUp();
	}
}
