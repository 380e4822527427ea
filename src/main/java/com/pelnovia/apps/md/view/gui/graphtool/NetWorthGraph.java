/*
 * Builds a net-worth time series by summing, at each interval point, the balances of the root
 * account and of the sub-accounts the account filter passes, all converted to the chosen currency.
 * getConfigPanel creates the date range, grouping, currency and account controls; setParameters
 * fills them from stored settings and generate reads them, so the panel has to exist before either
 * runs. generate builds a tree of AmountObj balances, replays transactions in sorted order, and
 * records the tree's converted total at each interval point before applying later transactions.
 * The settings it used are encoded into a URI stored on the result and can also be saved as
 * defaults.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NetWorthGraph extends GraphGenerator {

   private JComboBox currencyChoice = null;
   private AccountSelectList _accountList;
   private IntervalChooser intervalChoice;

   public NetWorthGraph() {
   }

   public String getName() {
      return mdGUI.getStr("graph_net_worth");
   }

   /**
    * The panel is built or reset first because the controls filled below are created there; each
    * setting is applied only when its key is present, so absent keys leave a control's current
    * value.
    */
   public void setParameters(StreamTable settings) {
      boolean reset = checkForResetSignal(settings);
      getConfigPanel(reset);

      StreamTable loadedSettings = checkForDefaultSettings(settings, reset);

      _dateRanger.loadFromParameters(loadedSettings);

      if (loadedSettings.containsKey("group_by")) {
         intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
      }
      // to_curr_id is checked first, so the ticker key is read only when no ID is stored; the
      // current selection serves as the default, and a value with no matching currency leaves the
      // selection unchanged.
      if (loadedSettings.containsKey("to_curr_id")) {
         CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
         String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
         CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
         if (currencyType != null) {
            currencyChoice.setSelectedItem(currencyType);
         }
      } else if (loadedSettings.containsKey("currency")) {
         // older settings store the currency by ticker symbol
         CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
         String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
         CurrencyType currencyType = mdGUI.getCurrentAccount().getCurrencyTable().getCurrencyByTickerSymbol(currType);
         if (currencyType != null) {
            currencyChoice.setSelectedItem(currencyType);
         }
      }
      if (loadedSettings.containsKey("accounts")) {
         // Decodes the account list that generate writes through GraphReportUtil.encodeAcctList
         // back into list selections.
         GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
      }

   }


   protected synchronized JPanel getConfigPanel(boolean reset) {
      // Controls are recreated only when reset is true or no panel exists yet; otherwise the
      // cached panel keeps its current selections.
      if ((!reset) && (_configPanel != null))
         return _configPanel;

      setupConfigPanel(reset);

      intervalChoice = new IntervalChooser(mdGUI, true, 2);

      // The currency combo is created even when its row is hidden below, because generate reads
      // its selected item every time.
      CurrencyModel currencyModel = new CurrencyModel(rootAccount.getCurrencyTable(), 0);
      currencyChoice = new JComboBox(currencyModel);

      setupAccountSelector();

      int y = 0;
      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
      _configPanel.add(intervalChoice, GridC.getc(2, y++).field());

      // Without multi-currency the row is omitted and generate uses the combo's unseen selection.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
         _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
         _configPanel.add(currencyChoice, GridC.getc(2, y++).field());
      }

      _accountList.layoutComponentUI();
      _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1, 1).fillboth());

      return _configPanel;

   }

   public Object generate() {
      StreamTable config = new StreamTable();

      loadSettingsFromPreferences();

      int i;

      // config collects the keys setParameters reads back (group_by, to_curr_id, the date range
      // and accounts) and later becomes the graph's URI.
      config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
      CurrencyType ctype = (CurrencyType) currencyChoice.getSelectedItem();
      config.put("to_curr_id", ctype.getIDString());

      String title = mdGUI.getStr("graph_net_worth");
      GraphDataSet.resetColors();
      DateRange dateRange = _dateRanger.getDateRange();
      _dateRanger.storeToParameters(config);
      int endDate = dateRange.getEndDateInt();
      int beginDate = dateRange.getStartDateInt();

      // This copy, sorted with mode 7, is used only to find the transaction date span for the
      // all-dates case.
      TxnSet acctTxns = new TxnSet();
      for (Enumeration txns = rootAccount.getTransactionSet().getAllTransactions(); txns.hasMoreElements();) {
         acctTxns.addTxn((AbstractTxn) txns.nextElement());
      }
      AccountUtil.sortTransactions(acctTxns, 7);

      AccountFilter accountFilter = _accountList.getAccountFilter();

      config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

      int sz = acctTxns.getSize();
      TxnSet graphTxns = new TxnSet();
      for (i = 0; i < sz; i++) {
         AbstractTxn txn = acctTxns.getTxnAt(i);
         int txnDate = txn.getDateInt();

         // Only transactions up to the end date, and not in expense or income accounts, set the
         // date span.
         if (txnDate <= endDate) {
            // Get rid of any txns that should be excluded.
            if (txn.getAccount().getAccountType() != Account.ACCOUNT_TYPE_EXPENSE
                    && txn.getAccount().getAccountType() != Account.ACCOUNT_TYPE_INCOME) {
               graphTxns.addTxn(txn);
            }
         }
      }

      // Determine min/max dates of the transactions
      int maxDate = 0;
      int minDate = 0;
      // The first and last entries give the span, relying on the sort above leaving them in date
      // order; with no matching transactions both stay 0.
      if (graphTxns.getSize() > 0) { // Check that there are some txns
         minDate = graphTxns.getTxnAt(0).getDateInt();
         maxDate = graphTxns.getTxnAt(graphTxns.getSize() - 1).getDateInt();
      }

      // Grab a couple dates for our graph. What we use depends on the
      // state of the GUI.
      if (_dateRanger.getAllDatesSelected()) {
         // With all dates selected the chosen range is replaced by that span, so an empty span
         // yields begin and end dates of 0.
         beginDate = minDate;
         endDate = maxDate;
      }

      // Prep our time slices.
      TimeInterval interval = intervalChoice.getSelectedInterval();
      // The range is widened to whole intervals and turned into points; each point is the last
      // date counted in its slot, because the replay records a slot as soon as a transaction dated
      // after its point appears.
      int firstInterval = getIntervalStart(beginDate, interval);
      int lastInterval = getIntervalEnd(endDate, interval);
      int numIntervals = getNumIntervals(firstInterval, lastInterval, interval);
      int[] intervals = getIntervalPoints(numIntervals, firstInterval, interval);

      // Fewer than two points leaves nothing to plot; the dialog is skipped when message dialogs
      // are suppressed, and null is returned either way.
      if (intervals.length < 2) {
         if (!_suppressMessageDialogs) {
            mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
         }
         return null;
      }
      long[] totals = new long[numIntervals];

      // build a tree of the root account and the sub-accounts included by the filter
      HashMap<Account, AmountObj> acctTable = new HashMap<Account, AmountObj>();
      // The root always gets a node; a sub-account gets one only if the filter passes it, and a
      // rejected account's whole subtree is left out because recursion stops there. acctTable
      // gives the replay direct access to each node.
      AmountObj rootAmt = getAccountStructure(rootAccount, accountFilter, acctTable);

      // calculate the balance of the accounts and total net worth at various dates
      TxnSet allTxns = rootAccount.getTransactionSet().getAllTxns();
      // The replay stops at the first transaction past endDate, so it depends on this sort putting
      // the set in date order.
      AccountUtil.sortTransactions(allTxns, 0);

      int numTxns = allTxns.getSize();
      int currInterval = 0;
      for (int txIdx = 0; txIdx < numTxns; txIdx++) {
         AbstractTxn txn = allTxns.getTxn(txIdx);

         int txnDate = txn.getDateInt();
         if (txnDate > endDate)
            break;

         // ensure amounts are calculated up to this point
         while ((currInterval < numIntervals) && (txnDate > intervals[currInterval])) {
            totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval]);
            currInterval++;
         }
         // Once every point is recorded, later transactions cannot change the result.
         if (currInterval >= numIntervals)
            break;

         // Transactions in accounts without a node, those the filter kept out of the tree, are
         // skipped.
         AmountObj amtObj = acctTable.get(txn.getAccount());
         if (amtObj != null) {
            amtObj.applyTxn(txn, intervals[currInterval]);
         }
      }

      // add any remaining amounts to the graph data
      while (currInterval < numIntervals) {
         totals[currInterval] = addAmounts(rootAmt, ctype, intervals[currInterval]);
         currInterval++;
      }

      // Find min/max/avg using date interval points
      long minBalance = totals[0];
      long maxBalance = totals[0];
      long totalBal = 0;
      for (i = 0; i < numIntervals; i++) {
         long tmpVal = totals[i];
         totalBal += tmpVal;
         if (tmpVal < minBalance) {
            minBalance = tmpVal;
         }
         if (tmpVal > maxBalance) {
            maxBalance = tmpVal;
         }
      }

      String minBalStr = mdGUI.getStr("graph_min") + ' ' + ctype.formatSemiFancy(minBalance, _dec);
      String maxBalStr = mdGUI.getStr("graph_max") + ' ' + ctype.formatSemiFancy(maxBalance, _dec);
      String avgBalStr = mdGUI.getStr("graph_avg") + ' ' + ctype.formatSemiFancy(totalBal / numIntervals, _dec);

      GraphSet graphData = new GraphSet(title);
      graphData.addTimeSeries(mdGUI.getStr("graph_net_worth"), new String[]{minBalStr, maxBalStr, avgBalStr}, ctype, null);
      for (int j = 0; j < numIntervals; j++) {
         graphData.addTimeData(getIntervalObj(interval, intervals[j]), // Time interval for x axis
                 totals[j]);
      }

      // store the URI pointer within the graph and save it to default settings if requested
      String uri = getURI(config);
      if (_isDefaultSettings) {
         saveToDefaultSettings(uri);
      }
      graphData.setURI(getClassName() + uri);
      return graphData;
   }

   /**
    * _accountList is created with the panel, so this cleanup expects getConfigPanel to have run.
    */
   public void goneAway() {
      super.goneAway();
      // clean up account select listeners
      _accountList.cleanUp();
   }


   /**
    * The filter admits only asset, bank, credit card, investment, liability, loan and security
    * types, so expense and income accounts never appear for selection; child accounts are selected
    * along with their parents.
    */
   private void setupAccountSelector() {
      AccountFilter accountFilter = new AccountFilter("all_accounts");
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);

      FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
      accountFilter.setFullList(fullAccountList);
      _accountList = new AccountSelectList(mdGUI);
      _accountList.setAccountFilter(accountFilter);
      _accountList.setMode(AccountSelectListMode.MODE_TYPE);
      _accountList.setAutoSelectChildAccounts(true);
   }

   /**
    * Sums a node and its descendants as of date without changing them. A node counts only if its
    * balance date is not after date; its amount is adjusted for splits from dateOfAmt to date and
    * then converted into curr. Walking the children backwards does not change the sum.
    */
   private long addAmounts(AmountObj amtObj, CurrencyType curr, int date) {
      long amt = 0;

      if (amtObj.dateOfAmt <= date) {
         amt = amtObj.acct.getCurrencyType().adjustValueForSplitsInt(amtObj.dateOfAmt, amtObj.amt, date);
         // this AmountObj may be denominated in something different than what is displayed to user, so
         // convert it before adding
         amt = CurrencyUtil.convertValue(amt, amtObj.acct.getCurrencyType(), curr, date);
      }

      for (int i = amtObj.subAmts.size() - 1; i >= 0; i--) {
         amt += addAmounts(amtObj.subAmts.get(i), curr, date);
      }

      return amt;
   }

   private AmountObj getAccountStructure(Account acct, AccountFilter accountFilter, HashMap<Account, AmountObj> acctTable) {
      AmountObj amtObj = new AmountObj(acct);
      acctTable.put(acct, amtObj);
      for (int i = 0; i < acct.getSubAccountCount(); i++) {
         Account subAcct = acct.getSubAccount(i);
         if (accountFilter.filter(subAcct)) {
            amtObj.addSubAmt(getAccountStructure(subAcct, accountFilter, acctTable));
         }
      }
      return amtObj;
   }

   /**
    * Running balance of one account, always expressed as of dateOfAmt; it starts as the account's
    * start balance dated at the account's creation date, and subAmts holds the nodes of included
    * sub-accounts.
    */
   private class AmountObj {
      Account acct;
      long amt = 0;
      int dateOfAmt = 0;
      ArrayList<AmountObj> subAmts = new ArrayList<AmountObj>();
      CurrencyType curr;

      AmountObj(Account acct) {
         this.acct = acct;
         curr = acct.getCurrencyType();
         amt = acct.getStartBalance();
         dateOfAmt = acct.getCreationDateInt();
      }

      /**
       * Rolls the stored amount forward through any splits up to asOfDate, adds the transaction's
       * value adjusted from its own date to asOfDate, then moves dateOfAmt to asOfDate so the next
       * adjustment starts there.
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
}
