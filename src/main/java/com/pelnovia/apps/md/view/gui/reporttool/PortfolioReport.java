/*
 * Builds an investment portfolio report: for each selected investment account it lists its
 * securities with shares, price, cost basis, unrealized gain, market value and 1-, 3-, 5-year and
 * all-time ROI, followed by a cash row, an account total and a grand total. generate walks the
 * sorted security transactions and watches for a change of investment account or security. At each
 * change it flushes the finished security through computeCostBasis and addSecurityRow, and the
 * finished account through addAcctTotalRow into the grand total. getBalances fills a
 * SecurityResults with balances at the ROI horizons, and postProcessResults turns the accumulated
 * cash flows into ROI figures.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AvailableSharesTracker;
import com.pelnovia.apps.md.model.CapitalGainBuy;
import com.pelnovia.apps.md.model.CapitalGainResult;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.ROICashFlowEntry;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report generator whose widgets are created lazily in getConfigPanel, so setParameters and
 * generate both depend on that method having run first.
 */
public class PortfolioReport
  extends ReportGenerator
{
  /**
   * As-of date for every balance, price and cost basis; stays null until getConfigPanel builds the
   * panel.
   */
  private JDateField _asofField = null;
  private AccountSelectList _accountList;
  /**
   * When unchecked, securities and accounts whose as-of value is zero are left out of the report.
   */
  private JCheckBox zeroBalCheckbox;
  /**
   * Reused for every transaction in generate: setFieldStatus reloads it from a parent transaction,
   * and txnType is then read back from it.
   */
  private final InvestFields _fields = new InvestFields();
  
  public String getName()
  {
    return mdGUI.getStr("report_invest_portfolio");
  }
  
  /**
   * Rebuilds the widgets only on a reset or on first use, so repeated calls return the same panel
   * with its current selections. The rows are laid out in order: as-of date at row 0, the
   * zero-balance checkbox at row 1, and the account list at row 2, which takes all spare space.
   */
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    if ((reset) || (_configPanel == null))
    {
      setupConfigPanel(reset);
      setupAccountSelector();
      
      this.zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);
      
      this._asofField = new JDateField(this._dateFormat);
      
      int y = 0;
      this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "report_asofdate")), GridC.getc(1, y).label());
      this._configPanel.add(this._asofField, GridC.getc(2, y++).field());
      this._configPanel.add(this.zeroBalCheckbox, GridC.getc(2, y++).field());
      
      this._accountList.layoutComponentUI();
      this._configPanel.add(this._accountList.getView(), GridC.getc(2, y).field().wxy(1.0F, 1.0F).fillboth());
    }
    return this._configPanel;
  }
  
  public boolean isDefaultLandscape()
  {
    return true;
  }
  
  public void setParameters(StreamTable settings)
  {
    // The panel is built before the settings are read, because the values below are written into
    // the widgets it creates.
    boolean reset = checkForResetSignal(settings);
    
    getConfigPanel(reset);
    
    StreamTable s = checkForDefaultSettings(settings, reset);
    
    // The keyword "today" keeps a saved report floating to the current date. Any other value is
    // parsed as a date, and the field's current value is the fallback if parsing fails.
    String dateStr = s.getStr("as_of", "today");
    if ("today".equals(dateStr)) {
      this._asofField.setDateInt(Util.getStrippedDateInt());
    } else {
      this._asofField.setDateInt(MDURLUtil.getDate(s, "as_of", this._asofField.getDateInt()));
    }
    this.zeroBalCheckbox.setSelected(s.getBoolean("inc_zero_balances", false));
    // The account selection is left as it is unless the settings name accounts.
    if (s.containsKey("accounts")) {
      GraphReportUtil.selectIndices(s.getStr("accounts", ""), this._accountList);
    }
  }
  
  private void setupAccountSelector()
  {
    // The account list offers investment accounts and their security subaccounts. Auto-selecting
    // children means that picking an investment account also selects its securities.
    AccountFilter accountFilter = new AccountFilter("all_securities");
    
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);
    
    FullAccountList fullAccountList = new FullAccountList(this.rootAccount, accountFilter, true);
    
    accountFilter.setFullList(fullAccountList);
    
    this._accountList = new AccountSelectList(this.mdGUI);
    this._accountList.setAccountFilter(accountFilter);
    
    this._accountList.setAutoSelectChildAccounts(true);
  }
  
  public Object generate()
  {
    // Collects the current choices so that storeReportSettings can save them with the report.
    StreamTable config = new StreamTable();
    AccountFilter accountFilter = this._accountList.getAccountFilter();
    
    config.put("accounts", GraphReportUtil.encodeAcctList(this._accountList));
    boolean includeZeroBals = this.zeroBalCheckbox.isSelected();
    config.put("inc_zero_balances", includeZeroBals);
    
    Report rpt = new Report(new String[] {this.mdGUI.getStr("sec"), this.mdGUI.getStr("table_column_ticker"), this.mdGUI
      .getStr("table_column_shares"), this.mdGUI.getStr("table_column_price"), this.mdGUI
      .getStr("table_column_cost_basis"), this.mdGUI.getStr("table_column_gains"), this.mdGUI
      .getStr("table_column_balance"), this.mdGUI.getStr("table_column_roi_1yr"), this.mdGUI
      .getStr("table_column_roi_3yr"), this.mdGUI.getStr("table_column_roi_5yr"), this.mdGUI
      .getStr("table_column_roi_all") });
    
    rpt.setTitle(getName());
    rpt.setSubTitle(UiUtil.getLabelText(this.mdGUI, "as_of") + this._asofField.getText());
    
    loadSettingsFromPreferences();
    
    int asofDate = this._asofField.getDateInt();
    // When the as-of date equals today, "today" is stored instead of the date so that a saved copy
    // follows the calendar.
    if (asofDate == Util.getStrippedDateInt()) {
      config.put("as_of", "today");
    } else {
      MDURLUtil.putDate(config, "as_of", asofDate);
    }
    // The security name gets weight 15 and each numeric column gets 5; setColumnWeightsFromWidths
    // then adjusts these.
    rpt.setColumnWeight(0, 15);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 5);
    rpt.setColumnWeight(3, 5);
    rpt.setColumnWeight(4, 5);
    rpt.setColumnWeight(5, 5);
    rpt.setColumnWeight(6, 5);
    rpt.setColumnWeight(7, 5);
    rpt.setColumnWeight(8, 5);
    rpt.setColumnWeight(9, 5);
    rpt.setColumnWeight(10, 5);
    setColumnWeightsFromWidths(rpt);
    
    // The change detection in the loop below only works if all transactions of one investment
    // account, and of one security within it, arrive next to each other in the sorted list.
    List<AbstractTxn> txns = buildTransactionList(accountFilter);
    
    Account lastAcct = null;
    SecurityAccount lastSec = null;
    SecurityResults secResult = new SecurityResults();
    // Starts as the base currency and is replaced by each investment account's currency when that
    // account's first transaction is reached.
    CurrencyType investCurr = this.rootAccount.getCurrencyTable().getBaseType();
    
    // Placeholder with no account. The first transaction always counts as an account change while
    // lastAcct is still null, so this placeholder is replaced before it is ever totaled.
    TotalValues acctTotal = new TotalValues(" ", null, investCurr, 0);
    TotalValues total = new TotalValues(UiUtil.getLabelText(this.mdGUI, "total"), this.rootAccount, investCurr, 0);
    // Per-security state: buyTxns serves average-cost securities and buyLots serves lot-based
    // ones. Both are cleared each time a security is flushed.
    List<CapitalGainBuy> buyTxns = new ArrayList();
    Hashtable<Long, AvailableSharesTracker> buyLots = new Hashtable();
    
    // Cash-flow series at three levels: the current security, the current account, and the whole
    // report.
    List<ROICashFlowEntry> securityTimeSeries = new ArrayList();
    List<ROICashFlowEntry> accountTimeSeries = new ArrayList();
    List<ROICashFlowEntry> totalTimeSeries = new ArrayList();
    
    Iterator<AbstractTxn> txnIterator = txns.iterator();

    while (txnIterator.hasNext() ) {

      AbstractTxn txn = txnIterator.next();
      Account invstAcct = txn.getParentTxn().getAccount();
      if ((invstAcct != null) && ((txn.getAccount() instanceof SecurityAccount)))
      {
        SecurityAccount secAcct = (SecurityAccount)txn.getAccount();
        if (!(txn instanceof SplitTxn))
        {
          System.err.println("Error: encountered ParentTxn in security: " + txn);
        }
        else
        {
          // Account change. Flush the previous security first, then the previous account, because
          // the account total needs that security's balance, cost basis and earliest date already
          // added in.
          if (!invstAcct.equals(lastAcct))
          {
            if (lastSec != null)
            {
              computeCostBasis(lastSec, asofDate, buyTxns, buyLots, secResult, 
                acctTotal.total);
              if (addSecurityRow(rpt, lastSec, asofDate, includeZeroBals, securityTimeSeries, secResult))
              {
                // A security hidden for a zero balance does not push the account's earliest date
                // back.
                acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate, secResult.earliestDate);
              }
              securityTimeSeries.clear();
              buyTxns.clear();
              buyLots.clear();
            }
            if (lastAcct != null)
            {
              if (addAcctTotalRow(rpt, asofDate, includeZeroBals, acctTotal, accountTimeSeries)) {
                total.addToTotal(acctTotal, asofDate);
              }
              accountTimeSeries.clear();
            }
            // Row count before the heading row. addAcctTotalRow rolls the report back to this
            // point if the whole account turns out to be zero.
            int originalRow = rpt.getRowCount();
            
            addAccountRow(rpt, invstAcct);
            
            acctTotal = new TotalValues(UiUtil.getLabelText(this.mdGUI, "total") + invstAcct
              .getAccountName(), invstAcct, invstAcct
              .getCurrencyType(), originalRow);
            

            // Gives the account total the widest share precision of the account's securities;
            // getBalances uses it as a floor for each security.
            getMaxShareDecimals(invstAcct, acctTotal.total);
            
            secResult = new SecurityResults();
            // The first transaction of a new security in the sort order becomes its earliest date.
            // This sets which horizon slot getBalances inserts the all-time date into.
            secResult.earliestDate = txn.getDateInt();
            investCurr = invstAcct.getCurrencyType();
            getBalances(secAcct, asofDate, investCurr, secResult, acctTotal.total);
          }
          else if (!secAcct.equals(lastSec))
          {
            if (lastSec != null)
            {
              computeCostBasis(lastSec, asofDate, buyTxns, buyLots, secResult, 
                acctTotal.total);
              if (addSecurityRow(rpt, lastSec, asofDate, includeZeroBals, securityTimeSeries, secResult))
              {
                acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate, secResult.earliestDate);
              }
              securityTimeSeries.clear();
              buyTxns.clear();
              buyLots.clear();
            }
            secResult = new SecurityResults();
            secResult.earliestDate = txn.getDateInt();
            getBalances(secAcct, asofDate, investCurr, secResult, acctTotal.total);
          }
          // Safe cast: a non-split transaction was rejected above.
          SplitTxn stxn = (SplitTxn)txn;
          int dateOfTxn = stxn.getDateInt();
          // Transactions after the as-of date still update lastAcct and lastSec, so grouping
          // continues. They add nothing to cost basis or cash flows.
          if (dateOfTxn > asofDate)
          {
            lastAcct = invstAcct;
            lastSec = secAcct;
          }
          else
          {
            // Average-cost securities pool buys, and a sale consumes from that pool. Lot-based
            // securities track each lot in buyLots, using the security's full transaction set.
            if (secAcct.getUsesAverageCost()) {
              if (stxn.getValue() >= 0L) {
                buyTxns.add(InvestUtil.getBuyTracker(secAcct, secAcct.getCurrencyType(), investCurr, stxn));
              } else {
                InvestUtil.getCostBasisCapGain(secAcct, buyTxns, stxn);
              }
            } else {
              TxnSet acctTxns = this.rootAccount.getTransactionSet().getTransactionsForAccount(secAcct);
              InvestUtil.processLotBasedTxn(acctTxns, stxn, secAcct.getCurrencyType(), asofDate, buyLots);
            }
            this._fields.setFieldStatus(stxn.getParentTxn());
            // The cash-flow type comes from the parent transaction; only flows that InvestUtil
            // counts as user cash flows feed the ROI.
            if (InvestUtil.isUserCashFlow(this._fields.txnType))
            {
              // One entry object is placed in all three series.
              ROICashFlowEntry timeSeriesEntry = new ROICashFlowEntry(stxn, this._fields.txnType, investCurr, 0);
              securityTimeSeries.add(timeSeriesEntry);
              accountTimeSeries.add(timeSeriesEntry);
              totalTimeSeries.add(timeSeriesEntry);
            }
            lastAcct = invstAcct;
            lastSec = secAcct;
          }
        }
      }
    }
    // Flush the last security and account, since no later change will trigger them.
    if (lastSec != null)
    {
      computeCostBasis(lastSec, asofDate, buyTxns, buyLots, secResult, acctTotal.total);
      if (addSecurityRow(rpt, lastSec, asofDate, includeZeroBals, securityTimeSeries, secResult)) {
        acctTotal.total.earliestDate = Math.min(acctTotal.total.earliestDate, secResult.earliestDate);
      }
    }
    if ((lastAcct != null) && (addAcctTotalRow(rpt, asofDate, includeZeroBals, acctTotal, accountTimeSeries))) {
      total.addToTotal(acctTotal, asofDate);
    }
    // Checked before the grand total row is added, so an empty result (for example, every account
    // hidden for a zero balance) yields null and optionally an error dialog.
    if (rpt.getRowCount() <= 0)
    {
      if (!this._suppressMessageDialogs) {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }
    addTotalRow(rpt, asofDate, total, totalTimeSeries);
    
    storeReportSettings(config, rpt);
    
    return rpt;
  }
  
  private void getMaxShareDecimals(Account invstAcct, SecurityResults total)
  {
    // Only direct subaccounts are checked. For example, securities with 2 and 4 decimal places
    // give 4, and the result is never lower than the value already in total.decimals.
    int securityCount = invstAcct.getSubAccountCount();
    for (int child = 0; child < securityCount; child++)
    {
      Account childAcct = invstAcct.getSubAccount(child);
      if ((childAcct instanceof SecurityAccount))
      {
        SecurityAccount secAcct = (SecurityAccount)childAcct;
        total.decimals = Math.max(total.decimals, secAcct.getCurrencyType().getDecimalPlaces());
      }
    }
  }
  
  private static void getBalances(SecurityAccount secAcct, int asofDate, CurrencyType investCurr, SecurityResults secResult, SecurityResults acctResult)
  {
    // Slots in ascending order: 5 years back, 3 years back, 1 year back, then the as-of date. The
    // fifth slot is filled by insertEarliestDate.
    int[] dates = new int[5];int index5 = 0;int index3 = 1;int index1 = 2;int indexNow = 3;
    dates[index5] = Util.incrementDate(asofDate, -5, 0, 0);
    dates[index3] = Util.incrementDate(asofDate, -3, 0, 0);
    dates[index1] = Util.incrementDate(asofDate, -1, 0, 0);
    dates[indexNow] = asofDate;
    int indexAll = insertEarliestDate(dates, secResult.earliestDate);
    // Every horizon at or after the inserted all-time date moves one slot right. For example, an
    // earliest date between the 3-year and 1-year marks returns 2, which shifts index1 and
    // indexNow by one.
    if (indexAll == 0)
    {
      index5++; index3++; index1++; indexNow++;
    }
    else if (indexAll == 1)
    {
      index3++; index1++; indexNow++;
    }
    else if (indexAll == 2)
    {
      index1++; indexNow++;
    }
    else if (indexAll == 3)
    {
      indexNow++;
    }
    // One lookup returns share counts for all five dates. Long.MIN_VALUE in a slot is treated as
    // "no balance" for that date.
    long[] shares = AccountUtil.getBalancesAsOfDates(secAcct.getRootAccount(), secAcct, dates, false);
    
    CurrencyType secCurr = secAcct.getCurrencyType();
    // Never fewer decimals than the account-wide maximum set by getMaxShareDecimals.
    secResult.decimals = Math.max(secCurr.getDecimalPlaces(), acctResult.decimals);
    secResult.shares = shares[indexNow];
    // The price is the user rate from security to investment currency at the as-of date, stored as
    // a long in the investment currency's units.
    double stockPrice = CurrencyUtil.getUserRate(secCurr, investCurr, asofDate);
    secResult.sharePrice = investCurr.getLongValue(stockPrice);
    if (shares[indexNow] != Long.MIN_VALUE)
    {
      // Each horizon balance is converted at its own date's rate. It is added to the account total
      // only when present, so a missing balance never pollutes the sum.
      secResult.balance = CurrencyTable.convertValue(shares[indexNow], secCurr, investCurr, dates[indexNow]);
      acctResult.balance = addBalance(acctResult.balance, secResult.balance);
    }
    else
    {
      secResult.balance = Long.MIN_VALUE;
    }
    if (shares[index1] != Long.MIN_VALUE)
    {
      secResult.balance1year = CurrencyTable.convertValue(shares[index1], secCurr, investCurr, dates[index1]);
      acctResult.balance1year = addBalance(acctResult.balance1year, secResult.balance1year);
    }
    else
    {
      secResult.balance1year = Long.MIN_VALUE;
    }
    if (shares[index3] != Long.MIN_VALUE)
    {
      secResult.balance3year = CurrencyTable.convertValue(shares[index3], secCurr, investCurr, dates[index3]);
      acctResult.balance3year = addBalance(acctResult.balance3year, secResult.balance3year);
    }
    else
    {
      secResult.balance3year = Long.MIN_VALUE;
    }
    if (shares[index5] != Long.MIN_VALUE)
    {
      secResult.balance5year = CurrencyTable.convertValue(shares[index5], secCurr, investCurr, dates[index5]);
      acctResult.balance5year = addBalance(acctResult.balance5year, secResult.balance5year);
    }
    else
    {
      secResult.balance5year = Long.MIN_VALUE;
    }
    if (shares[indexAll] != Long.MIN_VALUE)
    {
      secResult.balanceEarly = CurrencyTable.convertValue(shares[indexAll], secCurr, investCurr, dates[indexAll]);
      acctResult.balanceEarly = addBalance(acctResult.balanceEarly, secResult.balanceEarly);
    }
    else
    {
      secResult.balanceEarly = Long.MIN_VALUE;
    }
  }
  
  /**
   * Inserts earliestDate into the sorted first four slots, shifting later slots right, and returns
   * its index. A date equal to a horizon goes before it. A date after the as-of date lands in slot
   * 4, and no shift is needed.
   */
  private static int insertEarliestDate(int[] dates, int earliestDate)
  {
    if (earliestDate <= dates[0])
    {
      for (int index = 4; index >= 1; index--) {
        dates[index] = dates[(index - 1)];
      }
      dates[0] = earliestDate;
      return 0;
    }
    if (earliestDate <= dates[1])
    {
      for (int index = 4; index >= 2; index--) {
        dates[index] = dates[(index - 1)];
      }
      dates[1] = earliestDate;
      return 1;
    }
    if (earliestDate <= dates[2])
    {
      for (int index = 4; index >= 3; index--) {
        dates[index] = dates[(index - 1)];
      }
      dates[2] = earliestDate;
      return 2;
    }
    if (earliestDate <= dates[3])
    {
      for (int index = 4; index >= 4; index--) {
        dates[index] = dates[(index - 1)];
      }
      dates[3] = earliestDate;
      return 3;
    }
    dates[4] = earliestDate;
    return 4;
  }
  
  private static void computeCostBasis(SecurityAccount secAcct, int asofDate, List<CapitalGainBuy> buyTxns, Hashtable<Long, AvailableSharesTracker> lotsRemaining, SecurityResults secResult, SecurityResults acctResult)
  {
    // With no current share count or market value there is nothing to value, so cost basis and
    // gains stay at 0.
    if ((secResult.balance == Long.MIN_VALUE) || (secResult.shares == Long.MIN_VALUE)) {
      return;
    }
    SplitTxn saleTxn;
    // Cost basis is found by simulating the sale of all remaining shares at the as-of date.
    // Average-cost securities use the share total; lot-based ones first refresh each remaining lot
    // to the as-of date and sell those lots.
    if (secAcct.getUsesAverageCost()) {
      saleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, secResult.shares, asofDate);
    } else {
      for (AvailableSharesTracker lot : lotsRemaining.values()) {
        lot.updateDate(secAcct.getCurrencyType(), asofDate);
      }
      saleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, lotsRemaining, asofDate);
    }
    CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
    if (costBasis.isValid())
    {
      secResult.costBasis = costBasis.getBasis();
      acctResult.costBasis += costBasis.getBasis();
      
      // Unrealized gain equals market value minus basis. For example, a balance of 12000 against a
      // basis of 9000 gives 3000, which is also added to the account.
      long gainThisSale = secResult.balance - costBasis.getBasis();
      secResult.gains = gainThisSale;
      acctResult.gains += gainThisSale;
    }
    else
    {
      // Gains are left at their existing value, and nothing is added to the account totals.
      secResult.costBasis = 0L;
    }
  }
  
  private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter)
  {
    // Collects every transaction posted to a security-type account that passes the report's
    // account filter.
    List<AbstractTxn> txns = new ArrayList();
    TransactionSet txnSet = this.rootAccount.getTransactionSet();
    
    Enumeration allTxns = txnSet.getAllTransactions();
    while (allTxns.hasMoreElements())
    {
      AbstractTxn txn = (AbstractTxn)allTxns.nextElement();
      if ((txn.getAccount().getAccountType() == Account.ACCOUNT_TYPE_SECURITY) && 
        (accountFilter.filter(txn.getAccount()))) {
        txns.add(txn);
      }
    }
    Comparator<AbstractTxn> comparator = new CapitalGainsReport.TxnSortComparator();
    Collections.sort(txns, comparator);
    return txns;
  }
  
  private byte[] getDefaultAlignment()
  {
    // One entry per report column, in the same order as the eleven column headers.
    return new byte[] { 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
  }
  
  private void addTotalRow(Report rpt, int asofDate, TotalValues grandTotal, List<ROICashFlowEntry> timeSeries)
  {
    if (grandTotal == null) {
      return;
    }
    CurrencyType baseCurr = grandTotal._toCurr;
    

    // The grand total uses every user cash flow in the report. Account figures were already
    // converted into base currency by addToTotal.
    postProcessResults(baseCurr, asofDate, grandTotal.total.earliestDate, timeSeries, grandTotal.total);
    
    RecordRow row = new RecordRow();
    row.total = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    row.labels = new String[] { grandTotal.label, null, null, null, baseCurr
      .formatFancy(grandTotal.total.costBasis, this._dec), baseCurr
      .formatFancy(grandTotal.total.gains, this._dec), 
      GraphReportUtil.formatBalance(grandTotal.total.balance, 
      baseCurr, this._dec, true), GraphReportUtil.formatROI(this.mdGUI, this._dec, grandTotal.total.roi1year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, grandTotal.total.roi3year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, grandTotal.total.roi5year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, grandTotal.total.roiAll) };
    row.align = getDefaultAlignment();
    row.style = new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    row.color = getColumnColors(grandTotal.total);
    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }
  
  private byte[] getColumnColors(SecurityResults total)
  {
    byte black = RecordRow.COLOR_BLACK;byte red = RecordRow.COLOR_RED;
    // A negative value is shown in red. The first two columns have fixed codes. A NaN ROI compares
    // false, so it stays black.
    return new byte[] { 1, 1, total.shares < 0L ? red : black, total.sharePrice < 0L ? red : black, total.costBasis < 0L ? red : black, total.gains < 0L ? red : black, total.balance < 0L ? red : black, total.roi1year < 0.0D ? red : black, total.roi3year < 0.0D ? red : black, total.roi5year < 0.0D ? red : black, total.roiAll < 0.0D ? red : black };
  }
  
  private void addAccountRow(Report rpt, Account acct)
  {
    RecordRow row = new RecordRow();
    row.labels = new String[] { acct.getAccountName() };
    row.style = new byte[] { 2 };
    // The reference links the row to the account it names.
    row.reference = acct;
    rpt.addRow(row);
  }
  
  private boolean addAcctTotalRow(Report rpt, int asofDate, boolean includeZeroBals, TotalValues acctTotal, List<ROICashFlowEntry> timeSeries)
  {
    if (acctTotal == null) {
      return false;
    }
    // The investment account's own balance is treated as uninvested cash.
    long cashBalance = AccountUtil.getBalanceAsOfDate(this.rootAccount, acctTotal.account, asofDate);
    // Securities plus cash net to zero. Remove every row added since the account heading,
    // including its security rows, and return false so the grand total leaves this account out.
    if ((!includeZeroBals) && (acctTotal.total.balance + cashBalance == 0L))
    {
      while (rpt.getRowCount() > acctTotal._initialRow) {
        rpt.removeRow(rpt.getRowCount() - 1);
      }
      return false;
    }
    // Cash counts as its own cost basis, so it adds to value and basis but not to gains; this
    // matches the zero gain shown in the cash row.
    acctTotal.total.balance = addBalance(acctTotal.total.balance, cashBalance);
    acctTotal.total.costBasis += cashBalance;
    CurrencyType investCurr = acctTotal._toCurr;
    

    postProcessResults(investCurr, asofDate, acctTotal.total.earliestDate, timeSeries, acctTotal.total);
    
    // The cash row sits under the securities and above the account total.
    addAcctCashRow(rpt, cashBalance, acctTotal);
    
    RecordRow row = new RecordRow();
    row.total = new byte[] { 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    row.labels = new String[] { acctTotal.label, null, null, null, 
      GraphReportUtil.formatBalance(acctTotal.total.costBasis, investCurr, this._dec, true), 
      GraphReportUtil.formatBalance(acctTotal.total.gains, investCurr, this._dec, true), 
      GraphReportUtil.formatBalance(acctTotal.total.balance, investCurr, this._dec, true), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, acctTotal.total.roi1year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, acctTotal.total.roi3year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, acctTotal.total.roi5year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, acctTotal.total.roiAll) };
    row.align = getDefaultAlignment();
    row.color = getColumnColors(acctTotal.total);
    row.reference = acctTotal.account;
    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
    
    return true;
  }
  
  private void addAcctCashRow(Report rpt, long cashBalance, TotalValues acctTotal)
  {
    // An account without cash gets no cash row.
    if (cashBalance == 0L) {
      return;
    }
    RecordRow row = new RecordRow();
    row.labels = new String[] { "   " + this.mdGUI.getStr("cash"), acctTotal._toCurr.getIDString(), null, null, acctTotal._toCurr
      .formatSemiFancy(cashBalance, this._dec), acctTotal._toCurr
      .formatSemiFancy(0L, this._dec), acctTotal._toCurr
      .formatSemiFancy(cashBalance, this._dec), null, null, null, null };
    row.align = getDefaultAlignment();
    // Cost basis and balance columns switch to color code 2 when cash is negative.
    row.color = new byte[] { 1, 1, 1, 1, cashBalance < 0L ? (byte) 2 : (byte) 1, 1, cashBalance < 0L ? (byte) 2 : (byte) 1, 1, 1, 
      1, 1 };
    row.reference = acctTotal.account;
    rpt.addRow(row);
  }
  
  private boolean addSecurityRow(Report rpt, SecurityAccount sec, int asofDate, boolean includeZeroBals, List<ROICashFlowEntry> timeSeries, SecurityResults results)
  {
    // Only an exact zero is hidden. A balance of Long.MIN_VALUE (no data) still gets a row.
    if ((!includeZeroBals) && (results.balance == 0L)) {
      return false;
    }
    // Values are shown in the parent investment account's currency, which is the currency
    // getBalances converted into.
    CurrencyType investCurr = sec.getParentAccount().getCurrencyType();
    CurrencyType secCurr = sec.getCurrencyType();
    

    postProcessResults(investCurr, asofDate, results.earliestDate, timeSeries, results);
    
    String shareDisplay = GraphReportUtil.formatShares(results.shares, results.decimals, secCurr, this._dec);
    RecordRow row = new RecordRow();
    row.labels = new String[] { sec.getIndentedName(), secCurr.getTickerSymbol(), shareDisplay, investCurr
      .formatSemiFancy(results.sharePrice, this._dec), investCurr
      .formatSemiFancy(results.costBasis, this._dec), investCurr
      .formatSemiFancy(results.gains, this._dec), 
      GraphReportUtil.formatBalance(results.balance, investCurr, this._dec, false), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, results.roi1year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, results.roi3year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, results.roi5year), 
      GraphReportUtil.formatROI(this.mdGUI, this._dec, results.roiAll) };
    row.align = getDefaultAlignment();
    row.color = getColumnColors(results);
    row.reference = sec;
    rpt.addRow(row);
    return true;
  }
  
  /**
   * Works on a sorted copy so the caller's list keeps its order. The ROI calls below mutate the
   * copy.
   */
  private void postProcessResults(CurrencyType investCurr, int asofDate, int earliestDate, List<ROICashFlowEntry> timeSeries, SecurityResults results)
  {
    List<ROICashFlowEntry> computeList = new ArrayList(timeSeries);
    Collections.sort(computeList);
    

    // Without cash flows, the earliest transaction date is the all-time start.
    int firstDate = earliestDate;
    if (computeList.size() > 0) {
      firstDate = computeList.get(0).getDateInt();
    }
    int startDate = InvestUtil.recomputeStartDate(computeList, firstDate);
    // The closing value enters the series as a negative flow at the as-of date, which closes the
    // cash-flow series.
    computeList.add(new ROICashFlowEntry(asofDate, -results.balance, investCurr, startDate));
    

    startDate = firstDate;
    if (results.balanceEarly == Long.MIN_VALUE) {
      results.roiAll = Double.NaN;
    } else {
      results.roiAll = computeROIForPreviousDate(investCurr, startDate, asofDate, results.balanceEarly, results.balance, computeList);
    }
    startDate = Util.incrementDate(asofDate, -5, 0, 0);
    // A horizon is skipped when history starts after it. For example, with two years of history
    // the 5- and 3-year ROI are NaN and the 1-year ROI is computed.
    if ((results.balance5year == Long.MIN_VALUE) || (startDate < earliestDate))
    {
      results.roi5year = Double.NaN;
    } else {
      results.roi5year = computeROIForPreviousDate(investCurr, startDate, asofDate, results.balance5year, results.balance, computeList);
    }
    startDate = Util.incrementDate(asofDate, -3, 0, 0);
    if ((results.balance3year == Long.MIN_VALUE) || (startDate < earliestDate))
    {
      results.roi3year = Double.NaN;
    }
    else
    {
      // Drops the head of the list, which after a preceding computeROIForPreviousDate call is the
      // opening-balance entry that call prepended.
      computeList.remove(0);
      results.roi3year = computeROIForPreviousDate(investCurr, startDate, asofDate, results.balance3year, results.balance, computeList);
    }
    startDate = Util.incrementDate(asofDate, -1, 0, 0);
    if ((results.balance1year == Long.MIN_VALUE) || (startDate < earliestDate))
    {
      results.roi1year = Double.NaN;
    }
    else
    {
      computeList.remove(0);
      results.roi1year = computeROIForPreviousDate(investCurr, startDate, asofDate, results.balance1year, results.balance, computeList);
    }
  }
  
  /**
   * Mutates timeSeries in place. It removes entries dated on or before startDate (the opening
   * balance, a balance as of the end of startDate, already holds them), resets each remaining
   * entry's start date, and prepends the opening balance as an entry at startDate.
   */
  private static double computeROIForPreviousDate(CurrencyType investCurr, int startDate, int endDate, long startBalance, long endBalance, List<ROICashFlowEntry> timeSeries)
  {
    new DateRange(startDate, endDate);
    List<ROICashFlowEntry> itemsToRemove = new ArrayList();
    for (ROICashFlowEntry entry : timeSeries) {
      if (entry.getDateInt() <= startDate) {
        itemsToRemove.add(entry);
      }
    }
    timeSeries.removeAll(itemsToRemove);
    for (ROICashFlowEntry entry : timeSeries) {
      entry.setStartDate(startDate);
    }
    timeSeries.add(0, new ROICashFlowEntry(startDate, startBalance, investCurr, startDate));
    // The solver seed takes the sign of the balance change. For example, a start of 1000 and an
    // end of 800 gives -0.1.
    double seed = endBalance - startBalance < 0L ? -0.1D : 0.1D;
    double rawRoi = InvestUtil.computeROI(timeSeries, seed);
    // A failed solve passes NaN through without rounding; it is displayed through formatROI.
    if (Double.isNaN(rawRoi)) {
      return rawRoi;
    }
    return GraphReportUtil.roundPercent(rawRoi);
  }
  
  /**
   * A running total plus the label, account and currency used for its row. Balances inside it stay
   * in _toCurr.
   */
  private class TotalValues
  {
    final String label;
    

    /**
     * Null for the placeholder in generate, and the root account for the grand total.
     */
    final Account account;
    
    final SecurityResults total;
    
    private final CurrencyType _toCurr;
    
    /**
     * Row count before the account's heading row; it is the rollback point used by
     * addAcctTotalRow.
     */
    private final int _initialRow;
    
    TotalValues(String aLabel, Account acct, CurrencyType outputCurrency, int row)
    {
      this.label = aLabel;
      this.total = new SecurityResults();
      this.account = acct;
      this._toCurr = outputCurrency;
      this._initialRow = row;
    }
    
    /**
     * Folds an account total into this total. Every amount is converted at the single given date,
     * including the historical horizon balances. Missing balances are skipped, while cost basis
     * and gains are always added.
     */
    void addToTotal(PortfolioReport.TotalValues subTotal, int date)
    {
      CurrencyType fromCurr = subTotal._toCurr;
      PortfolioReport.SecurityResults accountTotal = subTotal.total;
      if (accountTotal.balance != Long.MIN_VALUE) {
        this.total.balance = PortfolioReport.addBalance(this.total.balance, CurrencyUtil.convertValue(accountTotal.balance, fromCurr, this._toCurr, date));
      }
      if (accountTotal.balance1year != Long.MIN_VALUE) {
        this.total.balance1year = PortfolioReport.addBalance(this.total.balance1year, CurrencyUtil.convertValue(accountTotal.balance1year, fromCurr, this._toCurr, date));
      }
      if (accountTotal.balance3year != Long.MIN_VALUE) {
        this.total.balance3year = PortfolioReport.addBalance(this.total.balance3year, CurrencyUtil.convertValue(accountTotal.balance3year, fromCurr, this._toCurr, date));
      }
      if (accountTotal.balance5year != Long.MIN_VALUE) {
        this.total.balance5year = PortfolioReport.addBalance(this.total.balance5year, CurrencyUtil.convertValue(accountTotal.balance5year, fromCurr, this._toCurr, date));
      }
      if (accountTotal.balanceEarly != Long.MIN_VALUE) {
        this.total.balanceEarly = PortfolioReport.addBalance(this.total.balanceEarly, CurrencyUtil.convertValue(accountTotal.balanceEarly, fromCurr, this._toCurr, date));
      }
      this.total.costBasis += CurrencyUtil.convertValue(accountTotal.costBasis, fromCurr, this._toCurr, date);
      this.total.gains += CurrencyUtil.convertValue(accountTotal.gains, fromCurr, this._toCurr, date);
      this.total.earliestDate = Math.min(this.total.earliestDate, subTotal.total.earliestDate);
    }
  }
  
  /**
   * Long.MIN_VALUE means "nothing yet". For example, addBalance(Long.MIN_VALUE, 500) returns 500
   * and addBalance(200, 500) returns 700.
   */
  private static long addBalance(long currentBalance, long amount)
  {
    if (currentBalance == Long.MIN_VALUE) {
      return amount;
    }
    return currentBalance + amount;
  }
  
  /**
   * Per-security or per-account figures. Long.MIN_VALUE balances mean a value is unknown, NaN ROIs
   * mean not computed, and Integer.MAX_VALUE lets the first Math.min with a real date take that
   * date.
   */
  private class SecurityResults
  {
    long shares;
    long sharePrice;
    long costBasis;
    long gains;
    long balance = Long.MIN_VALUE;
    long balance1year = Long.MIN_VALUE;
    long balance3year = Long.MIN_VALUE;
    long balance5year = Long.MIN_VALUE;
    long balanceEarly = Long.MIN_VALUE;
    double roi1year = Double.NaN;
    double roi3year = Double.NaN;
    double roi5year = Double.NaN;
    double roiAll = Double.NaN;
    int earliestDate = Integer.MAX_VALUE;
    int decimals;
    
    SecurityResults() {}
  }
}
