/*
 * Graphs one account's balance over a chosen date range, with one point per interval, plotted
 * either as the average of the daily balances in each period or as the balance on the period's end
 * date. setParameters restores the controls from saved settings, and getConfigPanel builds those
 * controls. generate reads the controls and collects the account subtree's non-category
 * transactions in date order. It replays the transactions before the range into a tree of
 * AccountValue nodes, then walks the range day by day. The static addTxnValue finds a
 * transaction's node through a shared Hashtable, so only accounts with a node ever change balance.
 * The settings used are written back under the same keys that setParameters reads.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountBalanceGraph extends GraphGenerator {
	
	private AccountSelector accountChoice = null;
	private IntervalChooser intervalChoice;
	private JCheckBox includeSubAccountsCheckbox;
	private final String PARAM_VALUATION_METHOD = "valuation_method";
	private JRadioButton showPeriodAvgRadio, showPointInTimeRadio;

	@Override
	public @NotNull String getName() {
		return mdGUI.strings().graph_account_balance;
	}

	@Override
	public void setParameters(SyncRecord settings) {
		// The panel is built or rebuilt before any control is set, because the fields below are
		// created there and would be null on a first call.
		boolean reset=checkForResetSignal(settings);
		getConfigPanel(reset);
		SyncRecord loadedSettings=checkForDefaultSettings(settings, reset);
		dateRanger.loadFromParameters(loadedSettings);
		if(loadedSettings.containsKey("group_by"))
			intervalChoice.selectFromParams(loadedSettings.getString("group_by", ""));
		includeSubAccountsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
		if(loadedSettings.containsKey("account")) {
			String acctName = loadedSettings.getString("account","");
			accountChoice.setSelectedAccountByName(acctName);
		}
		// A missing or unrecognised ID falls back to period average through fromMethodID.
		ValuationMethod valuationOption = ValuationMethod.fromMethodID(loadedSettings.getString(PARAM_VALUATION_METHOD, ValuationMethod.DEFAULT_METHOD.methodID));
		switch (valuationOption) {
			case period_average -> showPeriodAvgRadio.setSelected(true);
			case point_in_time -> showPointInTimeRadio.setSelected(true);
		}
	}
	
	@Override
	protected synchronized @NotNull JPanel getConfigPanel(boolean reset) {
		// The panel is cached and reused unless a reset is requested; a reset rebuilds every
		// control, so previous selections are lost until settings are loaded again.
		if(!reset && configPanel!=null)
			return configPanel;
		setupConfigPanel(reset, true);
		// The old selector is shut down before it is replaced so it does not outlive the panel.
		if(accountChoice!=null)
			accountChoice.goneAway();
		accountChoice=new AccountSelector(mdGUI, book, new AcctFilter() {
			@Override
			public boolean matches(Account acct) {
				// Only account types that carry a balance can be chosen; every other type,
				// categories included, is filtered out.
				return switch (acct.getAccountType()) {
					case BANK, CREDIT_CARD, LOAN, LIABILITY, ASSET, SECURITY, INVESTMENT -> true;
					default -> false;
				};
			}

			@Override
			public String format(@NotNull Account acct) {
				return acct.getFullAccountName();
			}
		});
		accountChoice.setTypeable(false);
		accountChoice.selectDefaultAccount();
		intervalChoice = new IntervalChooser(mdGUI, true, 2);
		intervalChoice.setToolTipText(strings.plot_points_first_day_in_period);
		includeSubAccountsCheckbox = new JCheckBox(strings.inc_subaccts);
		showPeriodAvgRadio = new JRadioButton(ValuationMethod.period_average.label(strings));
		showPeriodAvgRadio.setToolTipText(ValuationMethod.period_average.description(strings));
		showPointInTimeRadio = new JRadioButton(ValuationMethod.point_in_time.label(strings));
		showPointInTimeRadio.setToolTipText(ValuationMethod.point_in_time.description(strings));

		// Grouping the radios makes the two valuation methods mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(showPeriodAvgRadio);
		bg.add(showPointInTimeRadio);
		JPanel valuationTypePnl = new JPanel(new GridBagLayout());
		valuationTypePnl.add(showPeriodAvgRadio, GridC.getc(0,0).fillboth().field());
		valuationTypePnl.add(showPointInTimeRadio, GridC.getc(0,1).fillboth().field());

        int y=0;
		// addToPanel returns how many rows the date controls used, so y points at the next free
		// row.
		y+=dateRanger.addToPanel(configPanel, 1, y,true);
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_account")), GridC.getc(1, y).label());
		configPanel.add(accountChoice, GridC.getc(2, y++).field());
		configPanel.add(includeSubAccountsCheckbox, GridC.getc(2, y++).field());
		configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
		configPanel.add(intervalChoice, GridC.getc(2, y++).field());
		configPanel.add(new JLabel(res.labelify(strings.valuation_method)), GridC.getc(1, y).label().northEast());
		configPanel.add(valuationTypePnl, GridC.getc(2, y++).field());
		// The strut takes all spare vertical weight, which keeps the rows above it packed at the
		// top.
		configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(1));
		return configPanel;
	}
	
	@Override
	public Object generate() {
		// This record collects the settings actually used; it is later stored in the report spec
		// and with the graph, and reused as defaults.
		SyncRecord config = new SyncRecord();
		config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
		boolean includeSubAccts=includeSubAccountsCheckbox.isSelected();
		config.put("include_subaccounts", includeSubAccts);
		loadSettingsFromPreferences();

        Account account=accountChoice.getSelectedAccount();
		config.put("account", account);
		// With no account selected nothing is graphed and the caller gets null.
		if(account==null)
			return null;
		// Any state other than point-in-time selected is treated as period average.
		ValuationMethod valuationType = showPointInTimeRadio.isSelected() ? ValuationMethod.point_in_time : ValuationMethod.period_average;
		config.put(PARAM_VALUATION_METHOD, valuationType.methodID);
		GraphDataSet.resetColors();
		dateRanger.storeToParameters(config);
		
		// parse out the date range from the dateRanger object
		DateRange dateRange=dateRanger.getDateRange();
		int endDate=dateRange.getEndDateInt();
		int beginDate=dateRange.getStartDateInt();

		TxnSet acctTxns=new TxnSet();
		TransactionSet txns=book.getTransactionSet();
		synchronized(txns) {
			for(AbstractTxn txn:txns.iterableTxns()) {
				Account txnAcct=txn.getAccount();
				// Sub-account transactions are collected even when sub-accounts are excluded; they
				// are dropped later because their accounts get no AccountValue node.
				if(account.isAncestorOf(txnAcct) && !txnAcct.getAccountType().isCategory())
					acctTxns.addTxn(txn);
			}
		}
		// The loops below rely on ascending date order, because each one stops at the first
		// transaction past its limit.
		AccountUtil.sortTransactions(acctTxns, 7);
		
		// Instantiate an AccountValue object representing this account's value
		int initialDate=getInitialDate(account, acctTxns);
		Hashtable<Account,AccountValue> acctValTable = new Hashtable<Account,AccountValue>();
		// The constructor registers every node it creates in acctValTable, which is how
		// addTxnValue locates the node for a transaction.
		AccountValue acctVal=new AccountValue(account, initialDate, acctValTable, includeSubAccts);
		
		// bring the account value up to date before the chart begins
		int sz=acctTxns.getSize(), intIdx;
		// Transactions dated on or before beginDate go straight into the opening balances; intIdx
		// is left at the first transaction after beginDate.
		for(intIdx=0; intIdx<sz; intIdx++) {
			AbstractTxn txn=acctTxns.getTxnAt(intIdx);
			int txnDate=txn.getDateInt();
			if(txnDate>beginDate)
				break;
			addTxnValue(acctValTable, txn);
		}
		
		// get all txns in the specified range
		TxnSet graphTxns=new TxnSet();
		// Picks up from intIdx and keeps transactions up to and including endDate; these are not
		// yet applied to any balance.
		for(; intIdx<sz; intIdx++) {
			AbstractTxn txn=acctTxns.getTxnAt(intIdx);
			int txnDate=txn.getDateInt();
			if(txnDate>endDate)
				break;
			graphTxns.addTxn(txn);
		}
		// Both bounds stay 0 when no transaction falls in the range, which the All Dates branch
		// below checks for.
		int maxDate=0, minDate=0;
		if(graphTxns.getSize()>0) {
			minDate=graphTxns.getTxnAt(0).getDateInt();
			maxDate=graphTxns.getTxnAt(graphTxns.getSize()-1).getDateInt();
		}

		// if the user has selected the "All Dates" option then base the graph range on minDate and maxDate
		boolean addFirstTxns=false;
		// With All Dates the range starts at the first in-range transaction, or at initialDate if
		// there is none, and ends at the later of today and the last transaction.
		if(dateRanger.getAllDatesSelected()) {
			// The daily walk begins the day after beginDate, so once beginDate becomes the first
			// transaction's date those first-day transactions must be applied separately.
			if(graphTxns.getSize()>0)
				addFirstTxns=true;
			if(minDate!=0)
				beginDate=minDate;
			else
				beginDate=initialDate;
			endDate=Math.max(maxDate, DateUtil.getStrippedDateInt());
		}
		
		TimeInterval interval = intervalChoice.getSelectedInterval();
		int firstInterval=getIntervalStart(beginDate, interval);
		int lastInterval=getIntervalEnd(endDate, interval);
		int numIntervals=getNumIntervals(firstInterval, lastInterval, interval);
        
        // the interval end dates
        int[] intervals=getIntervalPoints(numIntervals, firstInterval, interval);
        // At least two points are needed to draw a series; otherwise no graph is returned.
        if(intervals.length<2)
        	return null;
        
		// From this point forward, graphTxns represents the range included by the graph
		// Set the graph values to the account balance on intervals[] dates
        long[] yValues=new long[intervals.length];
        int txnIdx=0;
        int intervalIdx;
		CurrencyType ct=account.getCurrencyType();
		yValues[0]=acctVal.getTotalValue(ct, intervals[0]);
		long minDailyBal=0,maxDailyBal=0;
		long minAvgBal=0,maxAvgBal=0;
		boolean haveDailyBal=false, haveAvgBal=false;

		for(intervalIdx=0; intervalIdx<numIntervals; intervalIdx++) {
			// This is the point-in-time balance at the interval date; it is kept only for the
			// first point under point-in-time valuation and replaced below otherwise.
			yValues[intervalIdx]=acctVal.getTotalValue(ct, intervals[intervalIdx]);
			// if intervalIdx is 0, use beginDate as the start date
			long dailyBalanceTotal = 0;
			int numDailyBalances = 0;
			// The day walk starts the day after the previous interval point, or after beginDate
			// for the first interval, and never earlier than the day after beginDate.
			int curDate = DateUtil.incrementDate(Math.max(intervalIdx==0 ? beginDate : intervals[intervalIdx - 1], beginDate));
			// add starting transactions if needed
			if(addFirstTxns) {
				int firstDate=graphTxns.getTxnAt(0).getDateInt();
				for(AbstractTxn txn; txnIdx<graphTxns.getSize(); txnIdx++) {
					txn=graphTxns.getTxnAt(txnIdx);
					if(txn.getDateInt()!=firstDate)
						break;
					addTxnValue(acctValTable, txn);
				}
				addFirstTxns=false;
			}
			long intervalValuation = 0; // only used for point-in-time valuation
			// Each day first applies that day's transactions and then samples the balance. Because
			// txnIdx carries over between intervals, each transaction is applied exactly once.
			while(curDate<=intervals[intervalIdx]) {
				// incorporate changes
				for(AbstractTxn txn; txnIdx<graphTxns.getSize(); txnIdx++) {
					txn=graphTxns.getTxnAt(txnIdx);
					if(txn.getDateInt()!=curDate)
						break;
					addTxnValue(acctValTable, txn);
				}
				long dailyBalance = acctVal.getTotalValue(ct, curDate);
				// For point-in-time valuation only the balance on the interval's end date is kept;
				// it stays 0 if the walk never reaches that date.
				if (curDate == intervals[intervalIdx]) {
					intervalValuation= dailyBalance;
				}
				// The first sampled day seeds both extremes; later days widen them. The extremes
				// cover the whole graph, not one interval.
				if(!haveDailyBal) {
					minDailyBal=dailyBalance;
					maxDailyBal=dailyBalance;
					haveDailyBal=true;
				}
				else {
					minDailyBal=Math.min(minDailyBal, dailyBalance);
					maxDailyBal=Math.max(maxDailyBal, dailyBalance);
				}
				dailyBalanceTotal += dailyBalance;
				numDailyBalances ++;
				curDate=DateUtil.incrementDate(curDate);
			}
			// Example: daily balances 100 and 101 give 100.5, which rounds to 101. With no days
			// walked, the balance on the day before curDate is used.
			long avgBal = (numDailyBalances>0) ? Math.round(((double)dailyBalanceTotal) / numDailyBalances) : acctVal.getTotalValue(ct, DateUtil.incrementDate(curDate,0,0,-1));
			if(!haveAvgBal) {
				minAvgBal=avgBal;
				maxAvgBal=avgBal;
				haveAvgBal=true;
			}
			else {
				minAvgBal=Math.min(minAvgBal, avgBal);
				maxAvgBal=Math.max(maxAvgBal, avgBal);
			}
			// by default the graph will be period average, but we'll change this if the user has chosen this option
			if(!(valuationType== ValuationMethod.point_in_time && intervalIdx==0))
				yValues[intervalIdx] = valuationType== ValuationMethod.period_average ? avgBal : intervalValuation;
		}

		// generate one string for minimum balance including balance formatted as currency
		String minBalStr = strings.graph_min + ct.formatFancy(minDailyBal, dec);
		// and do equivalent for max
		String maxBalStr = strings.graph_max + ct.formatFancy(maxDailyBal, dec);

		// generate the graph data
		GraphSet graphData=new GraphSet(strings.graph_account_balance);
		// The series labels carry the lowest and highest daily balances found during the walk.
		graphData.addTimeSeries(account.getFullAccountName(), new String[] { minBalStr,maxBalStr }, ct, null);
		graphData.setSubTitle(includeSubAccts?strings.including_subaccts:"");

		for(int i=0; i<numIntervals; i++) {
			// Daily intervals get no tooltip. Otherwise the tooltip names the plotted date or the
			// end of the averaged period, depending on the valuation.
			@Nullable List<String> tooltipStr = interval == TimeInterval.DAY ? null : List.of(
					valuationType == ValuationMethod.point_in_time ? strings.plot_balance_on_date.replace("{date}", _dateFormat.format(intervals[i])) :
					strings.plot_average_period_ending.replace("{endDate}", _dateFormat.format(intervals[i])));
			graphData.addTimeData(getIntervalObj(interval, intervals[i]), yValues[i], tooltipStr, false);
		}

		// store the settings used for this graph
		if(_isDefaultSettings)
			saveToDefaultSettings(config);
		// The spec's memorized copy takes the new settings, so setParameters can restore this
		// graph from the same keys later.
		ReportSpec newInfo=getInfo().getMemorizedCopy();
		newInfo.setReportParameters(config);
		setInfo(newInfo);
		graphData.setSettings(config);
		return graphData;
	}
	
	/**
	 * Returns the day before the first transaction, or the creation date if that is earlier; a
	 * creation date of 0 counts as unset. Example: an account created on the 10th whose first
	 * transaction is on the 5th starts on the 4th. With no transactions it uses the creation date,
	 * or today if none is set.
	 */
	private int getInitialDate(Account account, TxnSet acctTxns) {
		int createDateInt=account.getCreationDateInt();
		if(acctTxns.getSize()>0) {
			// if we have transactions then we use the first date - 1 as the initial date
			int firstTxnDate=DateUtil.incrementDate(acctTxns.getTxnAt(0).getDateInt(), 0, 0, -1);
			if(createDateInt==0)
				createDateInt=firstTxnDate;
			return Math.min(createDateInt, firstTxnDate);
		}
		return createDateInt>0 ? createDateInt : DateUtil.getStrippedDateInt();
	}
	
	@Override
	public void goneAway() {
		if(accountChoice!=null)
			accountChoice.goneAway();
		super.goneAway();
	}

	/**
	 * A running balance for one account in its own currency, plus nodes for its non-category
	 * sub-accounts when sub-accounts are included. Category children keep a null slot, which
	 * getTotalValue skips.
	 */
	private class AccountValue {
		
		Account acct;
		int initialDate;
		AccountValue[] subAccounts;
		long value;
		
		/**
		 * The opening value is the account's start balance adjusted for splits as of initialDate.
		 * When recursive is false the node has no children, so only the selected account's own
		 * transactions count.
		 */
		AccountValue(Account acct, int initialDate, Hashtable<Account, AccountValue> acctTable, boolean recursive) {
			this.acct=acct;
			this.initialDate=initialDate;
			value=acct.getCurrencyType().adjustValueForSplitsInt(initialDate, acct.getStartBalance());
			if(recursive) {
				int len = acct.getSubAccountCount();
				subAccounts = new AccountValue[len];
				for (int i=0; i<len; i++) {
					Account subAcct = acct.getSubAccount(i);
					subAccounts[i] = !subAcct.getAccountType().isCategory() ? new AccountValue(subAcct, initialDate, acctTable, recursive) : null;
				}
			}
			else
				subAccounts=new AccountValue[0];
			// Registration makes this node reachable from addTxnValue by account.
			acctTable.put(acct, this);
		}
		
		/**
		 * Each transaction's value is split-adjusted as of its own date before it is added.
		 */
		public void addTxnValue(AbstractTxn txn) {
			value+=acct.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
		}
		
		/**
		 * Adds the node's own value, counted as zero before initialDate, converted into curr with
		 * a split-adjusted price for that date, to the totals of every non-null child. Each child
		 * converts its own currency, and a null curr means the account's own currency.
		 */
		long getTotalValue(CurrencyType curr, int date) {
			
			// if no currency was specified then use Account's native currency
			CurrencyType acctCurr=acct.getCurrencyType();
			if(curr==null)
				curr=acctCurr;
			
			// get our own value... but don't return anything for dates before the initial date
			long totalVal=initialDate<=date ? value : 0;

			// if curr is not our currency convert it... but we need to account for splits.
			if(!acctCurr.equals(curr)) {
				double splitAdjustedPrice = CurrencyUtil.getSplitAdjustedRelativeUserPrice(acctCurr, curr, date);
				totalVal = curr.getLongValue((acctCurr.getDoubleValue(totalVal)*(splitAdjustedPrice)));
			}
			
			// add the value of every sub-account
			for(int i=subAccounts.length-1; i>=0; i--)
				if(subAccounts[i]!=null)
					totalVal+=subAccounts[i].getTotalValue(curr, date);
			return totalVal;
		}
	}

	/**
	 * Transactions whose account has no node are ignored, for example sub-account activity when
	 * sub-accounts are excluded.
	 */
	private static void addTxnValue(Hashtable<Account,AccountValue> acctTable, AbstractTxn txn) {
		AccountValue val=acctTable.get(txn.getAccount());
		if(val!=null)
			val.addTxnValue(txn);
	}

	/**
	 * methodID is the string stored under the valuation_method setting; label and description
	 * supply the radio button text and tooltip.
	 */
	private enum ValuationMethod {
        period_average("avg"), point_in_time("pit");
		public final String methodID;
		ValuationMethod(String methodID) {
			this.methodID = methodID;
		}

		public String label(MDStrings strings) {
            return switch (this) {
                case period_average -> strings.prior_period_average_short;
                case point_in_time -> strings.point_in_time_short;
            };
		}

		public String description(MDStrings strings) {
			return switch (this) {
				case period_average -> strings.period_average_desc;
				case point_in_time -> strings.point_in_time_desc;
			};
		}

		public static final ValuationMethod DEFAULT_METHOD = period_average;
		/**
		 * Matches the stored ID exactly; an empty, null or unknown ID returns period average.
		 */
		public static ValuationMethod fromMethodID(String labelVal) {
			for (ValuationMethod method : ValuationMethod.values()) {
				if (method.methodID.equals(labelVal)) return method;
			}
			return DEFAULT_METHOD;
		}
	}
}
