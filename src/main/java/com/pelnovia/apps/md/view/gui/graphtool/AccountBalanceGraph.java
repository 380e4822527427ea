package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Graph generator that displays the average daily balance of an account,
 * optionally including its subaccounts, for each chosen time interval.
 *
 */
public class AccountBalanceGraph extends GraphGenerator {
  private AccountChoice        accountChoice;
  private IntervalChooser      intervalChoice;
  private JCheckBox            includeSubAccountsCheckbox;


  public AccountBalanceGraph(){
    accountChoice = null;
  }


  /** Returns a name for this graph used in graph menu */
  public String getName() {
    return mdGUI.getStr("graph_account_balance");
  }


  /** Sets the state of the configuration panel based on the string,
   * which could have been saved from a call to generate().  It allows
   * the generators of graphs to serialize themselves. */
  public void setParameters(StreamTable settings) {
    boolean reset = checkForResetSignal(settings);
    // This must run first, because it creates the controls that the steps below fill in. Keys
    // missing from settings leave each control at its default.
    getConfigPanel(reset);  // initialize the config panel

		settings = checkForDefaultSettings(settings, reset);

    _dateRanger.loadFromParameters(settings);

    if (settings.containsKey("group_by")) {
      String str = settings.getStr("group_by", "");
      intervalChoice.selectFromParams(str);
    }

    includeSubAccountsCheckbox.setSelected(settings.getBoolean("include_subaccounts", false));

    if (settings.containsKey("account")) {
  		String acctName = settings.getStr("account", "");
  		accountChoice.setSelectedAccountName(acctName);
		}
  }


  /** Get the configuration panel used by the graph configuration
   * dialog to choose the parameters of the graph. */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // The built panel is reused unless a reset is requested. A rebuild replaces every control
    // reference this class holds.
    if (reset == false && _configPanel != null) {
    	return _configPanel;
		}

    setupConfigPanel(reset);

    if (accountChoice != null)
      accountChoice.goneAway();
    accountChoice = new AccountChoice(rootAccount, mdGUI);
    accountChoice.setShowBankAccounts(true);
    accountChoice.setShowCreditCardAccounts(true);
    accountChoice.setShowLoanAccounts(true);
    accountChoice.setShowLiabilityAccounts(true);  // allow choose liability accounts
    accountChoice.setShowAssetAccounts(true);
    accountChoice.setShowSecurityAccounts(true);
    accountChoice.setShowInvestAccounts(true);
    if (accountChoice.getItemCount() > 0) {  // preselect the first account
	    accountChoice.setSelectedIndex(0);
		}

    intervalChoice = new IntervalChooser(mdGUI, true, 2);

    includeSubAccountsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), false);

    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getChoice(),      GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getStartField(),      GridC.getc(2, y++).field());

    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_account")), GridC.getc(1, y).label());
    _configPanel.add(accountChoice,                                          GridC.getc(2, y++).field());

    _configPanel.add(includeSubAccountsCheckbox,                             GridC.getc(2, y++).field());

    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),   GridC.getc(1, y).label());
    _configPanel.add(intervalChoice,  GridC.getc(2, y++).field());

    _configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(1.0F));

    return _configPanel;
  }


  /** Generate the graph and return it.  The configuration panel
   * must have been set with information needed to generate the graph. */
  public Object generate() {
    StreamTable config = new StreamTable();

    // save all of the state
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    boolean includeSubAccts = includeSubAccountsCheckbox.isSelected();
    config.put("include_subaccounts", includeSubAccts);

		loadSettingsFromPreferences();

    Account account = accountChoice.getSelectedAccount();
    config.put("account", URLUtil.encode(account.toString()));

    GraphDataSet.resetColors();

    _dateRanger.storeToParameters(config);

    DateRange dateRange = _dateRanger.getDateRange();
    int endDate = dateRange.getEndDateInt();
    int beginDate = dateRange.getStartDateInt();

    // collect all transactions of the account and its subaccounts
    TxnSet acctTxns = new TxnSet();
    Enumeration txnEnum = rootAccount.getTransactionSet().getAllTransactions();
    while (txnEnum.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn) txnEnum.nextElement();
      if (account.isAncestorOf(txn.getAccount())) {
        acctTxns.addTxn(txn);
      }
    }
    AccountUtil.sortTransactions(acctTxns, 7);

    // the initial date is the earlier of the account creation date and
    // the day before the first transaction
    int initialDate = getInitialDate(account, acctTxns);

    Hashtable<Account, AccountValue> acctValTable = new Hashtable<Account, AccountValue>();
    // This registers the account, and with subaccounts included every descendant, in acctValTable.
    // addTxnValue ignores transactions whose account is not in the table, so subaccount
    // transactions are dropped when the checkbox is off.
    AccountValue acctVal = new AccountValue(account, initialDate, acctValTable, includeSubAccts);

    // get the balance before the range begins
    int intIdx;
    int sz = acctTxns.getSize();
    for (intIdx = 0; intIdx < sz; intIdx++) {
      AbstractTxn txn = acctTxns.getTxnAt(intIdx);
      int txnDate = txn.getDateInt();
      // Transactions on or before beginDate go into the opening balance. intIdx is left at the
      // first later transaction so the next loop continues from it.
      if (txnDate > beginDate) break;
      addTxnValue(acctValTable, txn);
    }

    // get the transactions that affect the range
    TxnSet graphTxns = new TxnSet();
    for ( ; intIdx < sz; intIdx++) {
      AbstractTxn txn = acctTxns.getTxnAt(intIdx);
      int txnDate = txn.getDateInt();
      if (txnDate > endDate) break;
      graphTxns.addTxn(txn);
    }

    // now update the date range if it is "All Dates"
    int minDate = 0;
    int maxDate = 0;
		if (graphTxns.getSize() > 0) {
      minDate = graphTxns.getTxnAt(0).getDateInt();
      maxDate = graphTxns.getTxnAt(graphTxns.getSize() - 1).getDateInt();
		}

    boolean addFirstTxn = false;
    // All Dates narrows the range to the first and last transaction inside it. With no such
    // transactions it runs from initialDate to today.
    if (_dateRanger.getAllDatesSelected()) {
      addFirstTxn = true;
    	if (minDate != 0) {
        beginDate = minDate;
      } else {
    		beginDate = initialDate;
    	}
    	if (maxDate != 0) {
    		endDate = maxDate;
    	} else {
    		endDate = Util.getStrippedDateInt();
    	}
    }

    // now generate the graph data
    TimeInterval interval = intervalChoice.getSelectedInterval();
    int firstInterval = getIntervalStart(beginDate, interval);
    int lastInterval = getIntervalEnd(endDate, interval);
    int numIntervals = getNumIntervals(firstInterval, lastInterval, interval);
    int[] intervals = getIntervalPoints(numIntervals, firstInterval, interval);
    // if we only got one or zero, then we don't have any data to avg together
    if (intervals.length < 2) {
      if (!_suppressMessageDialogs) {
      	mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
    	}
    	return null;
    }
    double[] yValues = new double[intervals.length];

    int txnIdx = 0;

    CurrencyType currency = account.getCurrencyType();
    yValues[0] = acctVal.getTotalValue(currency, intervals[0]);

    if (Main.DEBUG) {
    	System.err.println("starting balance: " + yValues[0]);
    }

    long minDailyBal = 0;
    long maxDailyBal = 0;
    long minAvgBal = 0;
    long maxAvgBal = 0;
    boolean haveDailyBal = false;
    boolean haveAvgBal = false;

	  // for each interval, compute the avg daily balance
	  for (int i = 0; i < numIntervals; i++) {
	    yValues[i] = acctVal.getTotalValue(currency, intervals[i]);
	    long dailyBalanceTotal = 0;
	    int numDailyBalances = 0;
	    // Each interval covers the days after the previous interval's end point through
	    // intervals[i]; the first starts the day after beginDate.
	    int curDate = Util.incrementDate(i == 0 ? beginDate : intervals[i-1]);
	    // add the transactions for the date we started on
			if (addFirstTxn) {
				for ( ; txnIdx < graphTxns.getSize(); txnIdx++) {
					AbstractTxn txn = graphTxns.getTxnAt(txnIdx);
					if (txn.getDateInt() != beginDate) break;
			    addTxnValue(acctValTable, txn);
				}
				addFirstTxn = false;
			}
			for ( ; curDate <= intervals[i]; curDate = Util.incrementDate(curDate)) {
	      // graphTxns is in ascending date order, so each day applies every transaction dated
	      // curDate and stops at the first later one; txnIdx only moves forward.
	      for ( ; txnIdx < graphTxns.getSize(); txnIdx++) {
          AbstractTxn txn = graphTxns.getTxnAt(txnIdx);
          if (txn.getDateInt() == curDate) {
            addTxnValue(acctValTable, txn);
          } else {
            break;
          }
      	}
	      long dailyBalance = acctVal.getTotalValue(currency, curDate);
	      // Min and max are seeded from the first daily balance. These daily extremes, not the
	      // averages, are shown in the series labels.
	      if (!haveDailyBal) {
	      	minDailyBal = dailyBalance;
	      	maxDailyBal = dailyBalance;
	      	haveDailyBal = true;
	      }	else {
	      	minDailyBal = Math.min(minDailyBal, dailyBalance);
	      	maxDailyBal = Math.max(maxDailyBal, dailyBalance);
	      }
	      dailyBalanceTotal += dailyBalance;
	      numDailyBalances++;
    	}
	    // compute the average value for the interval
	    long avgBal = numDailyBalances > 0 ?
	            Math.round((double)dailyBalanceTotal / (double)numDailyBalances) :
	            acctVal.getTotalValue(currency, Util.incrementDate(curDate, 0, 0, -1));
	    // Min and max are seeded from the first average, so a starting value of zero can't skew
	    // them.
	    if (!haveAvgBal) {
	    	minAvgBal = avgBal;
	    	maxAvgBal = avgBal;
	    	haveAvgBal = true;
	    } else {
	    	minAvgBal = Math.min(minAvgBal, avgBal);
	    	maxAvgBal = Math.max(maxAvgBal, avgBal);
	    }
	    yValues[i] = avgBal;
	  }

	  String minBalStr = mdGUI.getStr("graph_min")+' '+currency.formatSemiFancy(minDailyBal, _dec);
	  String maxBalStr = mdGUI.getStr("graph_max")+' '+currency.formatSemiFancy(maxDailyBal, _dec);

    GraphSet graphData = new GraphSet(mdGUI.getStr("graph_account_balance"));
    graphData.addTimeSeries(account.getFullAccountName(), new String[] {minBalStr, maxBalStr, ""}, currency, null);
    for (int i = 0; i < numIntervals; i++) {
      graphData.addTimeData(getIntervalObj(interval, intervals[i]), yValues[i]);
    }
    String uri = getURI(config);
    // The generated URI is stored as the default only when default settings are in use.
    if (_isDefaultSettings) {
    	saveToDefaultSettings(uri);
    }
    graphData.setURI(this.getClassName()+uri);
    return graphData;
  }


  /**
   * Returns the earlier of the creation date and the day before the first transaction. An unset
   * (zero) creation date is replaced by the day before the first transaction. With no
   * transactions, firstTxnDate is Integer.MAX_VALUE, so the creation date wins.
   */
  private int getInitialDate(Account account, TxnSet acctTxns) {
    int createDate = account.getCreationDateInt();
    int firstTxnDate;
    if (acctTxns.getSize() > 0) {
      firstTxnDate = Util.incrementDate(acctTxns.getTxn(0).getDateInt(), 0, 0, -1);
      if (account.getCreationDate() == 0) {
        createDate = firstTxnDate;
      }
    } else {
      firstTxnDate = Integer.MAX_VALUE;
    }
    return Math.min(createDate, firstTxnDate);
  }


  /** Deletes the configuration panel used by the graph configuration
   * dialog to choose the parameters of the graph.  This allows
   * chooser panels to be garbage collected. */
  public void goneAway() {
    // accountChoice stays null until the config panel has been built.
    if (accountChoice != null)
      accountChoice.goneAway();
    super.goneAway();
  }


  private static void addTxnValue(Hashtable<Account, AccountValue> acctTable, AbstractTxn txn) {
    // Transactions for accounts outside the tree built for this graph are silently skipped.
    AccountValue val = acctTable.get(txn.getAccount());
    if (val != null) {
      val.addTxnValue(txn);
    }
  }


  /**
   * A value object for the balance of an account.  It stores a split-adjusted
   * value and keeps track of transactions that occur to it.  It can return an
   * aggregate total with subaccounts added in.
   *
   */
  private class AccountValue
  {
    Account acct;
    int     initialDate;
    AccountValue subAccounts[];
    long    value;

    AccountValue(Account acct, int initialDate, Hashtable<Account, AccountValue> acctTable, boolean recursive) {
      this.acct = acct;
      this.initialDate = initialDate;
      value = acct.getStartBalance();
      // The start balance is split-adjusted as of initialDate, while each transaction is adjusted
      // as of its own date.
      value = acct.getCurrencyType().adjustValueForSplitsInt(initialDate, value);
      if (recursive) {
        int len = acct.getSubAccountCount();
        subAccounts = new AccountValue[len];
        for (int i=0; i<len; i++) {
          subAccounts[i] = new AccountValue(acct.getSubAccount(i), initialDate, acctTable, recursive);
        }
      } else {
        // With an empty array, totals stop at this account and never include children.
        subAccounts = new AccountValue[0];
      }
      acctTable.put(acct, this);
    }

    public void addTxnValue(AbstractTxn txn) {
      // Each transaction's value is split-adjusted as of its own date before it is added to the
      // running balance.
      value += acct.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
      if (Main.DEBUG) {
        System.err.println("add "+txn.getDateInt()+" "+txn.getValue()+" -> "+value);
      }
    }

    long getTotalValue(CurrencyType curr, int date) {
      // the total is just the value times the conversion rate into the currency
      CurrencyType acctCurr = acct.getCurrencyType();
      if (curr == null) {
        curr = acctCurr;
      }
      double splitAdjustedPrice = CurrencyUtil.getSplitAdjustedRelativeUserPrice( acctCurr, curr, date);
      // Before initialDate the account has no balance, so an earlier date counts as zero.
      long totalVal = initialDate <= date ? value : 0L;
      if (!acctCurr.equals(curr)) {
        totalVal = curr.getLongValue(acctCurr.getDoubleValue(totalVal) * splitAdjustedPrice);
      }
      // and add the totals of any subaccount if they exist.
      for (int i=subAccounts.length-1; i >= 0; i--) {
        totalVal += subAccounts[i].getTotalValue(curr, date);
      }
      return totalVal;
    }
  }

}
