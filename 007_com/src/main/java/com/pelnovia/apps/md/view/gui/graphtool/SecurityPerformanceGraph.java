/*
 * Builds a time-series graph of the selected securities, showing either the average price per
 * interval or the value held per interval. getConfigPanel builds the widgets, setParameters loads
 * saved settings into them, and generate reads them back into a config record and calls the price
 * or the value path. Both paths call computeIntervals, which sets the shared fields interval,
 * numIntervals and intervals, and the loops that follow read those fields. So computeIntervals
 * must run before any interval array is indexed. The value path mirrors each security's
 * sub-account tree in AmountObj nodes and sums them with addAmounts.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

/**
 * The sub-graph for the Security Performance Graph.
 *
 */
public class SecurityPerformanceGraph extends GraphGenerator {

  // =========================================================
  // Member variables

  private JComboBox<CurrencyType> currencyChoice = null;
  private AccountSelectList accountList;
  private IntervalChooser intervalChoice;
  private DisplayChooser displayChoice;

  /**
   * Set by computeIntervals. intervals holds boundary dates, and a date falls in the first index
   * whose boundary is not less than it, because the cursors advance while date > intervals[i].
   */
  private TimeInterval interval;
  private int numIntervals;
  private int[] intervals;
  
  // =========================================================
  // Member functions
  @Override
  @NotNull
  public String getName() {
    return mdGUI.strings().graph_security_performance;
  }

  @Override
  public void setParameters(SyncRecord settings) {
    // getConfigPanel runs first so the widgets exist, rebuilt when reset is set, before any saved
    // value is pushed into them.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    
    dateRanger.loadFromParameters(loadedSettings);
    
    if (loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }
    // The currency ID key takes precedence, and the ticker key is read only when no ID is stored.
    // An unknown ID or ticker leaves the current selection as it is.
    if (loadedSettings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    } else if (loadedSettings.containsKey("currency")) {
      CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
      String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
      CurrencyType currencyType = mdGUI.getCurrentBook()
          .getCurrencies().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        currencyChoice.setSelectedItem(currencyType);
      }
    }
    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), accountList);
    }
    // Any stored value other than "price" selects value mode. Both setters are called so the two
    // radio buttons agree.
    if (loadedSettings.containsKey("display_price")) {
      String selectedDisplay = loadedSettings.getStr("display_price", "price");
      displayChoice.setIsPrice(selectedDisplay.equals("price"));
      displayChoice.setIsValue(!selectedDisplay.equals("price"));
    }
  }  

  @Override
  @NotNull
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    // Widgets are rebuilt only on reset or on the first call. The method is synchronized, so the
    // check and the build run under the instance lock.
    if (reset || configPanel == null) {
      setupConfigPanel(reset);

      // Setup the widgets, get the default values
      intervalChoice      = new IntervalChooser(mdGUI, true, 2);
      CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
      currencyChoice      = new JComboBox<>(currencyModel);
      setupAccountSelector();
      displayChoice       = new DisplayChooser(true);
      // y is the grid row. Each row that is added increments it, so when the currency row is left
      // out, the rows below move up.
      int y = 0;

      // Setup the panel
      y += dateRanger.addToPanel(configPanel, 1, y, true);
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")),
          GridC.getc(1, y).label());
      configPanel.add(intervalChoice, GridC.getc(2, y++).field());
      // The currency combo is created even when it is not shown, so generate can always read a
      // selection from it.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")),
            GridC.getc(1, y).label());
        configPanel.add(currencyChoice, GridC.getc(2, y++).field());
      }
      configPanel.add(new JLabel(strings.show),
          GridC.getc(1, y).label());
      configPanel.add(displayChoice, GridC.getc(2, y++).west());
      accountList.layoutComponentUI();
      configPanel.add(accountList.getView(), 
          GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
    }
    return configPanel;
  }

  @Override
  public Object generate() {
    // The keys written here are the same keys setParameters reads, so the stored settings restore
    // the same widget state.
    loadSettingsFromPreferences();
    SyncRecord config = new SyncRecord();
    config.put("group_by",  intervalChoice.getSelectedInterval().getConfigKey());
    CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
    config.put("to_curr_id", ctype.getIDString());
    config.put("display_price", displayChoice.getSelectedItem());

    GraphDataSet.resetColors();
    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    AccountFilter accountFilter = accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(accountList));

    // Set the title and grab the list of items
    String title = (mdGUI.strings().graph_security_performance);
    GraphSet graphData = new GraphSet(title);
    
    // On failure null is returned before defaults are saved or the report info is replaced, so an
    // empty graph leaves the stored settings unchanged.
    boolean success = false;
    if (displayChoice.isPrice()) {
      success = generatePriceGraph(graphData, dateRange, accountFilter, ctype);
    } else {
      success = generateValueGraph(graphData, dateRange, accountFilter, ctype);
    }

    if (!success) {
      return null;
    }

    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }

    // A memorized copy of the info receives the new parameters and is then installed with setInfo.
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);
    return graphData;      
  }
  
  /**
   * Collects the distinct security accounts among the included accounts. When all dates are
   * selected, it widens the range to cover every snapshot of those securities. Each security's
   * snapshots are averaged per interval, adjusted for splits, inverted into a price, and added as
   * one series. Returns false when no security or fewer than two interval points exist, or when no
   * snapshot falls in range.
   */
  private boolean generatePriceGraph(final GraphSet graphData, final DateRange dateRange,
      final AccountFilter accountFilter, final CurrencyType ctype) 
  {
    int beginDate = dateRange.getStartDateInt();
    int endDate = dateRange.getEndDateInt();
    // Go through the account filter selections to build the list of selected securities
    // Then, go through the list of selected securities and build the list of securities to graph

    HashMap<String, CurrencyType> securities = new HashMap<String, CurrencyType>();
    for (Account acct : accountFilter.buildIncludedAccountList(book)) {
      if (acct != null && acct.getAccountType() == Account.AccountType.SECURITY) {
        String acctName = acct.getAccountName();
        // Securities are keyed by account name, so when two accounts share a name only the first
        // one met is graphed.
        if (securities.containsKey(acctName)) {
          continue;
        }
        CurrencyType acctCurrency = acct.getCurrencyType();
        securities.put(acctName, acctCurrency);
        if (dateRanger.getAllDatesSelected()) {
          List<CurrencySnapshot> snapshots =  acctCurrency.getSnapshots();
          for (CurrencySnapshot snap : snapshots) {
            int date = snap.getDateInt();
            beginDate = Integer.min(beginDate, date);
            endDate = Integer.max(endDate, date);
          }
        }
      }
    }
    if (securities.isEmpty()) {
      return false;
    }
    
    if (!computeIntervals(beginDate, endDate)) {
      return false;
    }

    // These bounds are shared by every security, so each series is scanned over the union of the
    // used intervals.
    int firstUsedInterval = Integer.MAX_VALUE;
    int lastUsedInterval = 0;
    for (Map.Entry<String, CurrencyType> entry : securities.entrySet()) {
      String securityName = entry.getKey();
      CurrencyType securityCurrency = entry.getValue();
      double[] priceTotal = new double[numIntervals];
      int[] priceCount = new int[numIntervals];
      double[] priceAvg = new double[numIntervals];

      // Loop through each interval and reset all of the summations and counts
      for (int i = 0; i < numIntervals; i++) {
        priceTotal[i] = 0.0;
        priceCount[i] = 0;
      }

      // For every price snapshot, determine the pertinent graph interval and
      // add the rate to that interval's totals
      int currInterval = 0;
      // currInterval only moves forward, so the snapshots are bucketed by interval only when
      // getSnapshots returns them in date order.
      for ( CurrencySnapshot snap : securityCurrency.getSnapshots()) {
        int date = snap.getDateInt();
        // endDate is exclusive here. For example, with boundaries {100, 200, 300}, date 150 moves
        // the cursor to 1, date 200 stays in bucket 1, and date 201 goes to bucket 2.
        if (date < beginDate || date >= endDate) {
          continue;
        }
        while (currInterval < numIntervals && date > intervals[currInterval]) {
          ++currInterval;
        }
        if (currInterval >= numIntervals) {
          break;
        }
        // Rates are summed as they are and split-adjusted only after averaging. The adjustment
        // uses the interval's boundary date.
        double rate = securityCurrency.getRate(ctype, snap.getDateInt());
        priceTotal[currInterval] += rate;
        priceCount[currInterval]++;   
        firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
        lastUsedInterval = Integer.max(lastUsedInterval, currInterval);
      }

      // maxPrice starts at 0, so it stays 0 when no bucket got a snapshot, and the series is then
      // skipped.
      double minPrice = Double.MAX_VALUE;
      double maxPrice = 0.0;
      // Run through the results and divide the totals by the number of results
      // Accounts for splits, converts to a more intuitive form
      for (int i = firstUsedInterval; i < lastUsedInterval + 1; i++) {
        if (priceCount[i] > 0) {
          double avg = priceTotal[i] / priceCount[i];
          double splitAdjusted = securityCurrency.adjustRateForSplitsInt(intervals[i], avg);
          // The averaged rate is inverted, so a split-adjusted rate of 0.04 gives a plotted price
          // of 25.
          double avgPrice = 1.0 /splitAdjusted;
          priceAvg[i] = avgPrice;
          minPrice = Double.min(minPrice, avgPrice);
          maxPrice = Double.max(maxPrice, avgPrice);
        } else {
          priceAvg[i] = 0.0;
        }
      }
      // Add the intervals that have prices to the graph.
      if (maxPrice != 0.0) {
        String minBalStr = (mdGUI.strings().graph_min + 
            ctype.formatRate(minPrice, dec, null, false));
        String maxBalStr = (mdGUI.strings().graph_max + 
            ctype.formatRate(maxPrice, dec, null, false));
        // The series header is added before its points. Buckets with no snapshots are skipped, not
        // plotted as zero.
        graphData.addTimeSeries(securityName, new String[]{minBalStr, maxBalStr}, ctype, null);
        for (int i = firstUsedInterval; i < lastUsedInterval + 1; i++) {
          if (priceCount[i] == 0) {
            continue;
          }
          // The double price becomes a long through the security's relative currency. A date label
          // is attached only for intervals coarser than a day.
          graphData.addTimeData(getIntervalObj(interval, intervals[i]),
              securityCurrency.getRelativeCurrency().getLongValue(priceAvg[i]),
              (interval != TimeInterval.DAY ? List.of(_dateFormat.format(intervals[i])) : null),
              false);
        }
      }
    }
    return firstUsedInterval != Integer.MAX_VALUE;
 
  }
  
  /**
   * Makes one pass over every transaction in the book and groups those of the included security
   * accounts dated before endDate into a TxnSet per account. When all dates are selected,
   * beginDate moves back to the earliest such transaction. Each account's balance tree is then
   * advanced through its transactions, and the total converted into ctype is recorded at each
   * boundary.
   */
  private boolean generateValueGraph(final GraphSet graphData, final DateRange dateRange,
                                     final AccountFilter accountFilter, final CurrencyType ctype) 
  {

    int beginDate = dateRange.getStartDateInt();
    int endDate = dateRange.getEndDateInt();
    
    List<Account> accounts = accountFilter.buildIncludedAccountList(book);
    TxnSet allTxns = book.getTransactionSet().getAllTxns();
    int sz = allTxns.getSize();
    HashMap<Account, TxnSet> txnSets = new HashMap<Account, TxnSet>();
    for (int i = 0; i < sz; i++) {
      AbstractTxn txn = allTxns.getTxnAt(i);
      Account acct = txn.getAccount();
      int txnDate = txn.getDateInt();
      if (txnDate >= endDate){
        continue;
      }
      if (txn.getAccount().getAccountType() == Account.AccountType.SECURITY && accounts.contains(acct)) {
        if (!txnSets.containsKey(acct)) {
          txnSets.put(acct, new TxnSet());
        }
        TxnSet acctSet = txnSets.get(acct);
        acctSet.addTxn(txn);
        if (dateRanger.getAllDatesSelected()) {
          beginDate = Integer.min(beginDate, txnDate);
          endDate = Integer.max(endDate, txnDate);
        }
      }
    }


    if (!computeIntervals(beginDate, endDate)) {
      return false;
    }

    int firstUsedInterval = Integer.MAX_VALUE;
    int lastUsedInterval = 0;

    for (Account acct : accounts) {
      if (acct == null || acct.getAccountType() != Account.AccountType.SECURITY) {
        continue;
      }
      long[] totals = new long[numIntervals];
      HashMap<Account, AmountObj> acctTable = new HashMap<Account, AmountObj>();
      // Builds a fresh tree for this account and its sub-accounts that pass the filter, each node
      // starting from its account's start balance and creation date.
      AmountObj amtObj = getAccountStructure(acct, accountFilter, acctTable);
      TxnSet acctTxns = txnSets.get(acct);
      if (acctTxns == null || acctTxns.getSize() == 0) {
        continue;  
      }
      // The transactions are sorted before the walk because the interval cursor only moves
      // forward.
      AccountUtil.sortTransactions(acctTxns, 0);
      int numTxns = acctTxns.getSize();

      int currInterval = 0;
      for (int i = 0; i < numTxns; i++) {
        AbstractTxn txn = acctTxns.getTxn(i);
        int txnDate = txn.getDateInt();
        if (txnDate > endDate) {
          break;
        }

        // Before a transaction past the current boundary is applied, the running totals are
        // recorded for each boundary it passes. With boundaries {100, 200} and a transaction on
        // 150, totals[0] is taken as of 100 and the transaction is then applied at 200.
        while (currInterval < numIntervals && txnDate > intervals[currInterval]) {
          totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
          ++currInterval;
        }
        if (currInterval >= numIntervals) {
          break;
        }

        // The transaction is folded into the root node only, rebased to the current boundary date.
        amtObj.applyTxn(txn, intervals[currInterval]);
        firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
        lastUsedInterval = Integer.max(lastUsedInterval, currInterval);
      }

      // After the last transaction, intervals keep being valued up to the currency's last snapshot
      // date. Later intervals stay 0 and are skipped when plotting.
      Integer lastSnap = amtObj.curr.getLastSnapshotDate();
      if (lastSnap != null) {
        int lastSnapInt = lastSnap.intValue();
        while (currInterval < numIntervals && intervals[currInterval] < lastSnapInt) {
          totals[currInterval] = addAmounts(amtObj, ctype, intervals[currInterval]);
          firstUsedInterval = Integer.min(firstUsedInterval, currInterval);
          lastUsedInterval = Integer.max(lastUsedInterval, currInterval);
          ++currInterval;
        }
      }

      // Zero totals are ignored. When the seed totals[0] is 0, minValue takes the first non-zero
      // total instead.
      long minValue = totals[0];
      long maxValue = totals[0];
      for (int i = firstUsedInterval; i < lastUsedInterval + 1; i++) {
        long tmpVal = totals[i];
        if (tmpVal != 0) {
          minValue = (minValue == 0) ? tmpVal : Long.min(minValue, tmpVal);
          maxValue = Long.max(maxValue, tmpVal);
        }
      }
      if (maxValue != 0) {
        String minBalStr = (strings.graph_min + ctype.formatFancy(minValue, dec));
        String maxBalStr = (strings.graph_max + ctype.formatFancy(maxValue, dec));
        graphData.addTimeSeries(acct.getFullAccountName(), 
            new String[]{minBalStr, maxBalStr, acct.getFullAccountName()}, ctype, null);
        for (int i = firstUsedInterval; i < lastUsedInterval + 1; i++) {
          if (totals[i] == 0) {
            continue;
          }
          graphData.addTimeData(getIntervalObj(interval, intervals[i]), totals[i], 
              (interval != TimeInterval.DAY ? List.of(_dateFormat.format(intervals[i])) : null),
              false);
        }
      }
    }
    return firstUsedInterval != Integer.MAX_VALUE;
          
  }
  
  /**
   * Stores the selected interval and the boundary points from beginDate to endDate in the shared
   * fields, using the superclass helpers. Returns false when fewer than two points result, since
   * the callers need at least one span.
   */
  private boolean computeIntervals(int beginDate, int endDate) {
    interval = intervalChoice.getSelectedInterval();
    
    int firstInterval = getIntervalStart(beginDate, interval);
    int lastInterval = getIntervalEnd(endDate, interval);
    numIntervals = getNumIntervals(firstInterval, lastInterval, interval);
    intervals = getIntervalPoints(numIntervals, firstInterval, interval);
    
    return intervals.length >= 2;
    
  }
  
  @Override
  public void goneAway() {
    super.goneAway();
    // The superclass teardown runs first, then the account list releases its own resources.
    accountList.cleanUp();
  }
  
  /**
   * The selector offers asset, investment and security accounts and excludes inactive ones. Child
   * accounts are selected together with their parent, so picking an investment account also picks
   * the securities under it.
   */
  private void setupAccountSelector() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.SECURITY);
    accountFilter.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);

    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);

    // Create the account selector and configure the filter
    accountList                   = new AccountSelectList(mdGUI);
    accountList.setAccountFilter(accountFilter);
    accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
    accountList.setAutoSelectChildAccounts(true);
    
  }
  
  /**
   * Sums a node and all of its descendants as of date, in currency curr. A node's own amount
   * counts only if its dateOfAmt is not after date. It is first split-adjusted from dateOfAmt to
   * date, then converted from the account's currency to curr at date. Children are added
   * recursively, so a node whose own amount is dated later can still return its children's sum.
   */
  private long addAmounts(AmountObj amtObj, CurrencyType curr, int date) {
    long amt = 0;
    if (amtObj.dateOfAmt <= date) {
      amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt, amtObj.amt, date);
      amt =             CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, date);
    }
    for (int i = amtObj.subAmts.size() - 1; i >= 0; i--) {
      amt += addAmounts(amtObj.subAmts.get(i), curr, date);
    }
    return amt;
  }

  /**
   * Depth-first, each filter-passing sub-account becomes a child node. Filtered-out sub-accounts
   * are dropped together with their whole subtree.
   */
  private AmountObj getAccountStructure(Account acct, AccountFilter accountFilter, HashMap<Account, AmountObj> acctTable) {
    AmountObj amtObj = new AmountObj(acct);
    acctTable.put(acct, amtObj);
    for (int i = 0; i < acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      if (!accountFilter.filter(subAcct)) {
        continue;  
      }
      amtObj.addSubAmt(getAccountStructure(subAcct, accountFilter, acctTable));
    }
    return amtObj;
  }  

  /**
   * Holds a running balance in the account's own currency units, expressed on the split basis of
   * dateOfAmt, together with its child nodes.
   */
  private class AmountObj {

    private Account acct;
    private long amt = 0;
    private int dateOfAmt = 0;
    private ArrayList<AmountObj> subAmts = new ArrayList<AmountObj>();
    private CurrencyType curr;

    AmountObj(Account acct) {
      this.acct = acct;
      this.curr = acct.getCurrencyType();
      this.amt = acct.getStartBalance();
      this.dateOfAmt = acct.getCreationDateInt();
      
    }
    
    /**
     * The stored amount is first rebased from dateOfAmt to asOfDate, and the transaction value is
     * rebased from its own date to asOfDate before being added. Both terms therefore share one
     * basis. When dateOfAmt already equals asOfDate, the first rebase is skipped.
     */
    void applyTxn(AbstractTxn txn, int asOfDate) {
      if (dateOfAmt != asOfDate) {
        amt = curr.adjustValueForSplitsInt(dateOfAmt, amt, asOfDate);
      }
      amt += curr.adjustValueForSplitsInt(txn.getDateInt(), txn.getValue(), asOfDate);
      dateOfAmt = asOfDate;
    }
    
    void addSubAmt(AmountObj amtObj) {
      subAmts.add(amtObj);
    }
    
  }

  /**
   * Two radio buttons share a ButtonGroup, so only one of them can be selected at a time.
   * getSelectedItem gives the "price" or "value" string that is stored under display_price.
   */
  private class DisplayChooser extends JPanel {
    
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JRadioButton priceButton;
    private JRadioButton valueButton;
    
    DisplayChooser(boolean isPrice) {
      priceButton = new JRadioButton(strings.sec_price, isPrice);
      valueButton = new JRadioButton(strings.value, !isPrice);
      
      buttonGroup.add(priceButton);
      add(priceButton);
      buttonGroup.add(valueButton);
      add(valueButton);
      
    }

    String getSelectedItem() {
      return priceButton.isSelected() ? "price" : "value";
    }
    
    public boolean isPrice() {
      return priceButton.isSelected();
    }
    
    public boolean isValue() {
      return valueButton.isSelected();
    }
    
    public void setIsPrice(boolean val) {
      priceButton.setSelected(val);
    }
    
    public void setIsValue(boolean val) {
      valueButton.setSelected(val);
    }
    
  }
  
  
}
