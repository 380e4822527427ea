package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CapitalGainBuy;
import com.pelnovia.apps.md.model.CapitalGainResult;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.ROICashFlowEntry;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  Investment Performance Report
 */
public class InvestmentPerformanceReport extends ReportGenerator {

  private AccountSelectList _accountList;
  private JCheckBox _zeroBalCheckbox;
  private final InvestFields _fields = new InvestFields();


  /**
   *  Gets the Name of the Report
   *
   *  @return                         The Name value
   */
  @Override
  public String getName() {
    return mdGUI.getStr("report_invest_perf");
  }


  /**
   *  Builds the configuration panel, or returns the existing one.
   *
   *  @param  reset                   true to rebuild the panel
   *  @return                         The ConfigPanel value
   */
  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {

    // The existing panel is kept, with its selections, unless a reset is asked for.
    if (!reset && _configPanel != null) {
      return _configPanel;
    }

    // layout the date options
    setupConfigPanel(reset);
    setupAccountSelector();

    _zeroBalCheckbox = new JCheckBox(mdGUI.getStr("show_zero_bal_accts"), false);

    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(),
      GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getChoice(),
      GridC.getc(1, y++).field());
    _configPanel.add(_dateRanger.getStartLabel(),
      GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getStartField(),
      GridC.getc(1, y++).field());
    _configPanel.add(_dateRanger.getEndLabel(),
      GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getEndField(),
      GridC.getc(1, y++).field());
    _configPanel.add(_zeroBalCheckbox,
      GridC.getc(1, y++).field());
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")),
      GridC.getc(0, y).label());
    _accountList.layoutComponentUI();
    _configPanel.add(_accountList.getView(),
      GridC.getc(1, y).field().wxy(1f, 1f).fillboth());
    return _configPanel;
  }

  @Override
  public boolean isDefaultLandscape() {
    return true;
  }

  /**
   *  Sets the Parameters attribute of the InvestmentPerformanceReport object
   *
   *  @param  settings  The new Parameters value
   */
  @Override
  public void setParameters(StreamTable settings) {
    // Must run first: whether the panel is rebuilt, and whether defaults are loaded, depends on
    // it.
    boolean reset = checkForResetSignal(settings); // do first
    // _zeroBalCheckbox and _accountList are only created in getConfigPanel, so this must come
    // before they are used below.
    getConfigPanel(reset); // Ensure config panel is created

    StreamTable loadedSettings = checkForDefaultSettings(settings, reset);

    _dateRanger.loadFromParameters(loadedSettings);
    _zeroBalCheckbox.setSelected(loadedSettings.getBoolean("inc_zero_balances", false));
    if (loadedSettings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
    }
  }


  /**
   *  Only investment and security accounts are selectable; child accounts
   *  are selected automatically.
   */
  private void setupAccountSelector() {

    AccountFilter filter = new AccountFilter("all_securities");
    filter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    filter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);

    FullAccountList list = new FullAccountList(rootAccount, filter, true);
    // The filter needs the full list it filters.
    filter.setFullList(list);

    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(filter);
    // Selecting an account also selects its children.
    _accountList.setAutoSelectChildAccounts(true);
  }


  /**
   *  Builds the report from the selected accounts and date range.
   *
   *  @return    the report, or null if there is nothing to report
   */
  @Override
  public Object generate() {

    StreamTable config = new StreamTable();
    loadSettingsFromPreferences();
    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    boolean includeZeroBals = _zeroBalCheckbox.isSelected();
    config.put("inc_zero_balances", includeZeroBals);

    String startColTitle = _dateFormat.format(dateRange.getStartDateInt());
    String endColTitle = _dateFormat.format(dateRange.getEndDateInt());

    Report rpt = new Report(new String[]{
        mdGUI.getStr("sec"),
        startColTitle,
        mdGUI.getStr("table_column_buys"),
        mdGUI.getStr("table_column_sales"),
        mdGUI.getStr("report_incomes"),
        endColTitle,
        mdGUI.getStr("table_column_gains"),
        mdGUI.getStr("table_column_return_period"),
        mdGUI.getStr("table_column_return_rate"),
        mdGUI.getStr("table_column_annual_return")
    });
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    rpt.setColumnWeight(0, 10);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 5);
    rpt.setColumnWeight(3, 5);
    rpt.setColumnWeight(4, 5);
    rpt.setColumnWeight(5, 5);
    rpt.setColumnWeight(6, 5);
    rpt.setColumnWeight(7, 5);
    rpt.setColumnWeight(8, 5);
    rpt.setColumnWeight(9, 5);
    setColumnWeightsFromWidths(rpt);

    // get the list of security transactions
    List<AbstractTxn> txns = buildTransactionList(accountFilter);
    Account lastAcct = null;
    SecurityAccount lastSec = null;
    SecurityResults secResult = new SecurityResults();
    CurrencyType investCurr = rootAccount.getCurrencyTable().getBaseType();

    TotalValues acctTotal = new TotalValues(" ", investCurr, 0, null);
    TotalValues grandTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total"),
                                             investCurr, 0, null);

    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    List<SplitTxn> previousSales = new ArrayList<SplitTxn>();
    List<ROICashFlowEntry> securityTimeSeries = new ArrayList<ROICashFlowEntry>();
    List<ROICashFlowEntry> accountTimeSeries = new ArrayList<ROICashFlowEntry>();
    List<ROICashFlowEntry> totalTimeSeries = new ArrayList<ROICashFlowEntry>();

    for (AbstractTxn txn : txns) {
      Account invstAcct = txn.getParentTxn().getAccount();
      if (invstAcct == null) {
        continue;
      }
      if ((txn.getAccount() instanceof SecurityAccount) == false) {
        continue; // the non-security side of the split
      }
      SecurityAccount secAcct = (SecurityAccount) txn.getAccount();
      if (txn instanceof SplitTxn == false) {
        System.err.println("Error: encountered ParentTxn in security: " + txn);
        continue;
      }

      // Rows are written whenever the account or security differs from the previous transaction.
      // Each account's and security's transactions must therefore be adjacent in the sorted list,
      // or a security gets a second row.
      boolean buildNewBuyMap = false;
      if (!invstAcct.equals(lastAcct)) {
        // add rows for the previous account and security
        if (lastSec != null) {
          // The pending security row must be written before the account total, because the total
          // may remove rows back to the account header.
          addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
          securityTimeSeries.clear();
        }
        if (lastAcct != null) {
          // Only accounts whose total rows were actually added are folded into the grand total.
          if (addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries)) {
            grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
          }
          accountTimeSeries.clear();
        }

        // add a new account row
        int originalRow = rpt.getRowCount();
        addAccountRow(rpt, invstAcct);
        acctTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total") +
                                       invstAcct.getAccountName(),
                                    invstAcct.getCurrencyType(),
                                    originalRow,
                                    invstAcct);
        secResult = new SecurityResults();
        // Balances and cash flows for the rest of this account are expressed in the account's
        // currency.
        investCurr = invstAcct.getCurrencyType();
        acctTotal.getCashBalances(invstAcct, dateRange);
        // getBalances also adds this security's start and end balances to the account totals.
        getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);
        buildNewBuyMap = true;

      } else if (!secAcct.equals(lastSec)) {
        // add a row for the previous security
        if (lastSec != null) {
          addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
          securityTimeSeries.clear();
        }

        secResult = new SecurityResults();
        getBalances(secAcct, dateRange, investCurr, secResult, acctTotal.total);
        buildNewBuyMap = true;
      }

      if (buildNewBuyMap) {
        // build a list of buy transactions
        buyTxns = InvestUtil.buildBuyTransactionList(secAcct);
      }

      SplitTxn stxn = (SplitTxn) txn;

      int dateOfTxn = stxn.getDateInt();
      // Out-of-range splits still update lastAcct and lastSec. A security whose only transactions
      // fall outside the range therefore still reaches addSecurityRow with its start and end
      // balances.
      if (!dateRange.containsInt(dateOfTxn)) {
        if (dateOfTxn < dateRange.getStartDateInt()) {
          previousSales.add(stxn);
        }
        lastAcct = invstAcct;
        lastSec = secAcct;
        continue; // outside of the date range
      }

      // Before the first in-range split, earlier splits from previousSales that belong to this
      // security are run against its buy lots. This uses up lots so that in-range sales get the
      // remaining cost basis. Their gain results are discarded.
      for (SplitTxn saleTxn : previousSales) {
        if (secAcct.equals(saleTxn.getAccount())) {
          // these sales transactions won't generate a capital gain but will
          // affect the cost basis of further sales.  We will discard the return
          InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
        }
      }
      previousSales.clear();

      // _fields is shared and overwritten for each transaction, so txnType is valid only for the
      // current split.
      _fields.setFieldStatus(stxn.getParentTxn());
      long dollarValue = ROICashFlowEntry.getCashFlowAmount(stxn, _fields.txnType,
                                                            investCurr);

      // The same entry object goes into the security, account and total series. Each series is
      // cleared after its row is written.
      if (InvestUtil.isUserCashFlow(_fields.txnType)) {
        // keep track of all user initiated cash flows for each security,
        // account and total
        ROICashFlowEntry timeSeriesEntry =
          new ROICashFlowEntry(stxn, _fields.txnType, investCurr,
                               dateRange.getEndDateInt());
        securityTimeSeries.add(timeSeriesEntry);
        accountTimeSeries.add(timeSeriesEntry);
        totalTimeSeries.add(timeSeriesEntry);
      }

      // keep track of the totals for each security and account
      if (InvestUtil.isSaleTransaction(_fields.txnType)) {
        // Sales and plain income subtract the cash-flow amount, while buys and reinvestments add
        // it. The two groups therefore use opposite signs of the same value.
        secResult.sales -= dollarValue;
        acctTotal.total.sales -= dollarValue;

        // add up the total gain from this sale
        long gainThisSale = calculateSaleGain(secAcct, buyTxns, stxn);
        secResult.gains += gainThisSale;
        acctTotal.total.gains += gainThisSale;

      } else if (InvestUtil.isInvestmentIncome(_fields.txnType)) {
        // The amount is added to both buys and income, so it cancels out of the return amount.
        // Example: a reinvestment of 50 adds 50 to each, net 0; the gain shows only through the
        // end balance.
        if (InvestTxnType.DIVIDEND_REINVEST.equals(_fields.txnType)) {
          // count a Reinvested Dividend as both a reinvested purchase and income
          secResult.buys += dollarValue;
          acctTotal.total.buys += dollarValue;
          secResult.income += dollarValue;
          acctTotal.total.income += dollarValue;
        } else {
          secResult.income -= dollarValue;
          acctTotal.total.income -= dollarValue;
        }

      } else {
        // count everything else as a buy
        secResult.buys += dollarValue;
        acctTotal.total.buys += dollarValue;
      }

      lastAcct = invstAcct;
      lastSec = secAcct;
    }

    // at the end of the loop add the previous lastSec, accountTotals and grandTotals
    if (lastSec != null) {
      addSecurityRow(rpt, lastSec, dateRange, includeZeroBals, securityTimeSeries, secResult);
    }
    // This check runs before the last account's totals are added. With no transactions, the
    // placeholder acctTotal built above is never used.
    if (rpt.getRowCount() <= 0) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }
    // This adds the total for the last account, which the loop never reaches a change for.
    if (addAcctTotalRow(rpt, dateRange, includeZeroBals, acctTotal, accountTimeSeries)) {
      grandTotal.addToTotal(acctTotal, dateRange.getEndDateInt());
    }
    addTotalRow(rpt, dateRange, grandTotal, totalTimeSeries);
    storeReportSettings(config, rpt);
    return rpt;
  }


  /**
   *  Stores the security's start and end balances, in the investment currency,
   *  and adds them to the account results.
   */
  private void getBalances(SecurityAccount secAcct, DateRange dateRange,
                                  CurrencyType investCurr,
                                  SecurityResults secResult,
                                  SecurityResults acctResult) {

    // get the balances at the start and ending of this period
    long shares = AccountUtil.getBalanceAsOfDate(rootAccount, secAcct,
      Util.incrementDate(dateRange.getStartDateInt(), 0, 0, -1), false);
    // Long.MIN_VALUE means there is no balance. The field then keeps its prior value and nothing
    // is added to the account totals.
    if (shares != Long.MIN_VALUE) {
      secResult.periodStartBal = CurrencyTable.convertValue(shares,
        secAcct.getCurrencyType(), investCurr, dateRange.getStartDateInt());
      acctResult.periodStartBal += secResult.periodStartBal;
    }
    shares = AccountUtil.getBalanceAsOfDate(rootAccount, secAcct,
      dateRange.getEndDateInt(), false);
    if (shares != Long.MIN_VALUE) {
      secResult.periodEndBal = CurrencyTable.convertValue(shares,
        secAcct.getCurrencyType(), investCurr, dateRange.getEndDateInt());
      acctResult.periodEndBal += secResult.periodEndBal;
    }
  }


  /**
   *  Computes the gain of a sale against the cost basis of earlier buys.
   */
  private static long calculateSaleGain(SecurityAccount secAcct,
                                        List<CapitalGainBuy> buyTxns, SplitTxn stxn) {

    // get what the buy cost for this transaction
    CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, stxn);
    // the proceeds for this sale minus the cost basis
    return stxn.getParentAmount() - costBasis.getBasis();
  }


  /**
   *  Build the list of transactions to go through.  Multiple investment
   *  accounts are processed together, so we go through all security
   *  transactions instead of looping through accounts.
   *
   *  @param  accountFilter
   *  @return
   */
  private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter) {
    List<AbstractTxn> txns = new ArrayList<AbstractTxn>();
    TransactionSet txnSet = rootAccount.getTransactionSet();
    Enumeration en = txnSet.getAllTransactions();
    while (en.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn) en.nextElement();
      // Only transactions in accounts of this type are collected; other splits are filtered out in
      // the loop.
      if (txn.getAccount().getAccountType() != Account.ACCOUNT_TYPE_SECURITY) {
        continue;
      }
      if (!accountFilter.filter(txn.getAccount())) {
        continue;
      }
      txns.add(txn);
    }

    // The loop in generate depends on this order to group transactions by account and security.
    Comparator<AbstractTxn> comparator = new CapitalGainsReport.TxnSortComparator();
    Collections.sort(txns, comparator);
    return txns;
  }




  /**
   *  Gets the DefaultAlignment attribute of the InvestmentPerformanceReport object
   *
   *  @return    The DefaultAlignment value
   */
  private byte[] getDefaultAlignment() {
    return new byte[]{
        1,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2};
  }


  /**
   *  Adds the grand total row to the report.
   */
  private void addTotalRow(Report rpt, DateRange dateRange, TotalValues grandTotal,
                           List<ROICashFlowEntry> timeSeries) {
    if (grandTotal == null) {
      return;
    }

    CurrencyType baseCurr = grandTotal._toCurr;

    postProcessResults(baseCurr, dateRange, timeSeries, grandTotal.total);

    RecordRow row = new RecordRow();
    row.total = new byte[]{
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2};

    // Grand total balances include cash, while its buys, sales and returns cover securities only.
    long startBalance = grandTotal.total.periodStartBal + grandTotal.cashStartBal;
    long endBalance = grandTotal.total.periodEndBal + grandTotal.cashEndBal;
    row.labels = new String[]{
        grandTotal.label,
        GraphReportUtil.formatBalance(startBalance, baseCurr, _dec, true),
        baseCurr.formatFancy(grandTotal.total.buys, _dec),
        baseCurr.formatFancy(grandTotal.total.sales, _dec),
        baseCurr.formatFancy(grandTotal.total.income, _dec),
        GraphReportUtil.formatBalance(endBalance, baseCurr, _dec, true),
        baseCurr.formatFancy(grandTotal.total.gains, _dec),
        baseCurr.formatFancy(grandTotal.total.returnAmt, _dec),
        StringUtils.formatPercentage(grandTotal.total.returnPercent, _dec, true),
        GraphReportUtil.formatROI(mdGUI, _dec,grandTotal.total.roi)
    };

    row.align = getDefaultAlignment();
    row.style = new byte[]{
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2,
        2};
    row.color = getColumnColors(grandTotal.total);

    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }


  /**
   *  Gets the column colors: red for negative values, black otherwise.
   *
   *  @param  total
   *  @return
   */
  private byte[] getColumnColors(SecurityResults total) {
    byte black = RecordRow.COLOR_BLACK;
    byte red = RecordRow.COLOR_RED;
    return new byte[]{
        black,
        total.periodStartBal < 0 ? red : black,
        total.buys < 0 ? red : black,
        total.sales < 0 ? red : black,
        total.income < 0 ? red : black,
        total.periodEndBal < 0 ? red : black,
        total.gains < 0 ? red : black,
        total.returnAmt < 0 ? red : black,
        total.returnPercent < 0 ? red : black,
        (Double.isNaN(total.roi) || total.roi < 0.0) ? red : black
    };
  }



  /**
   *  Adds the heading row for an investment account.
   */
  private void addAccountRow(Report rpt, Account acct) {
    RecordRow row = new RecordRow();
    row.labels = new String[]{acct.getAccountName()};
    row.style = new byte[]{2};
    row.reference = acct;
    rpt.addRow(row);
  }


  /**
   *  Adds the cash and total rows for an investment account.
   *
   *  @return    true if the rows were added
   */
  private boolean addAcctTotalRow(Report rpt, DateRange dateRange,
                                  boolean includeZeroBals, TotalValues acctTotal,
                                  List<ROICashFlowEntry> timeSeries) {
    if (acctTotal == null ) {
      return false;
    }

    CurrencyType investCurr = acctTotal._toCurr;
    // An account with no balances, flows or gains and no in-range cash flows is dropped. Every row
    // added since its header, the header included, is removed back to _initialRow, which was the
    // row count before addAccountRow ran.
    if (!includeZeroBals && acctTotal.isZero() && timeSeries.isEmpty()) {
      // make sure previous rows for this account are removed
      while (rpt.getRowCount() > acctTotal._initialRow) {
        rpt.removeRow(rpt.getRowCount() - 1);
      }
      return false;
    }

    postProcessResults(investCurr, dateRange, timeSeries, acctTotal.total);

    addAcctCashRow(rpt, acctTotal);

    RecordRow row = new RecordRow();
    row.total = new byte[]{
        0,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1};

    long startBalance = acctTotal.total.periodStartBal + acctTotal.cashStartBal;
    long endBalance = acctTotal.total.periodEndBal + acctTotal.cashEndBal;
    row.labels = new String[]{
        acctTotal.label,
        GraphReportUtil.formatBalance(startBalance, investCurr, _dec, false),
        investCurr.formatSemiFancy(acctTotal.total.buys, _dec),
        investCurr.formatSemiFancy(acctTotal.total.sales, _dec),
        investCurr.formatSemiFancy(acctTotal.total.income, _dec),
        GraphReportUtil.formatBalance(endBalance, investCurr, _dec, false),
        investCurr.formatSemiFancy(acctTotal.total.gains, _dec),
        investCurr.formatSemiFancy(acctTotal.total.returnAmt, _dec),
        StringUtils.formatPercentage(acctTotal.total.returnPercent, _dec, true),
        GraphReportUtil.formatROI(mdGUI, _dec,acctTotal.total.roi)
    };
    row.align = getDefaultAlignment();
    row.color = getColumnColors(acctTotal.total);
    row.reference = acctTotal._account;

    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
    return true;
  }


  /**
   *  Adds the cash balance row for an investment account, unless both
   *  cash balances are zero.
   */
  private void addAcctCashRow(Report rpt, TotalValues acctTotal) {
    // Cash is treated as zero when it is 0 or Long.MIN_VALUE.
    if (isZeroBalance(acctTotal.cashStartBal) && isZeroBalance(acctTotal.cashEndBal)) {
      return;
    }

    RecordRow row = new RecordRow();
    row.labels = new String[]{
        "   " + mdGUI.getStr("cash"),
        GraphReportUtil.formatBalance(acctTotal.cashStartBal, acctTotal._toCurr, _dec, false),
       null,null,null,
        GraphReportUtil.formatBalance(acctTotal.cashEndBal, acctTotal._toCurr, _dec, false),
        null,null,null,null
    };
    row.align = getDefaultAlignment();
    row.color = new byte[]{
        1,
        acctTotal.cashStartBal < 0 ? (byte) 2 : (byte) 1,
        1,
        1,
        1,
        acctTotal.cashEndBal < 0 ? (byte) 2 : (byte) 1,
        1,
        1,
        1,
        1
    };
    row.reference = acctTotal._account;

    rpt.addRow(row);
  }


  /**
   *  Adds the row for a single security.
   *
   *  @return    true if the row was added
   */
  private boolean addSecurityRow(Report rpt, SecurityAccount sec, DateRange dateRange,
                                 boolean includeZeroBals,
                                 List<ROICashFlowEntry> timeSeries,
                                 SecurityResults results) {

    // This uses the same skip test as accounts but removes nothing; the security's balances were
    // already added to the account totals.
    if (!includeZeroBals && results.isZero() && timeSeries.isEmpty()) {
      return false;
    }

	CurrencyType investCurr = sec.getParentAccount().getCurrencyType();

    postProcessResults(investCurr, dateRange, timeSeries, results);

    RecordRow row = new RecordRow();
    row.labels = new String[]{
        "   " + sec.getIndentedName(),
        GraphReportUtil.formatBalance(results.periodStartBal, investCurr, _dec, false),
        investCurr.formatSemiFancy(results.buys, _dec),
        investCurr.formatSemiFancy(results.sales, _dec),
        investCurr.formatSemiFancy(results.income, _dec),
        GraphReportUtil.formatBalance(results.periodEndBal, investCurr, _dec, false),
        investCurr.formatSemiFancy(results.gains, _dec),
        investCurr.formatSemiFancy(results.returnAmt, _dec),
        StringUtils.formatPercentage(results.returnPercent, _dec, true),
        GraphReportUtil.formatROI(mdGUI, _dec,results.roi)
    };
    row.align = getDefaultAlignment();
    row.color = getColumnColors(results);
    row.reference = sec;

    rpt.addRow(row);
    return true;
  }


  /**
   *  Computes the return amount, return percentage and ROI of the results.
   */
  private void postProcessResults(CurrencyType investCurr, DateRange dateRange,
                                  List<ROICashFlowEntry> timeSeries,
                                  SecurityResults results) {
    // determine the start balance value
    long startBalance = (results.periodStartBal == Long.MIN_VALUE) ? 0L : results.periodStartBal;
    // determine the end balance value
    long endBalance = (results.periodEndBal == Long.MIN_VALUE) ? 0L : results.periodEndBal;

    // calculate the return amount
    results.returnAmt = endBalance + results.sales + results.income
                          - (startBalance + results.buys);

    // calculate the return percentage
    long divisor = startBalance + results.buys;

    // if the starting balance was 0 and there were no buys, don't try to
    // calculate the return percentage
    if (divisor == 0L) {
      results.returnPercent = 0D;

    } else {
      results.returnPercent = roundPercent((double) investCurr.getDoubleValue(results.returnAmt) / investCurr.getDoubleValue(divisor));
    }

    // the ROI start date is the selected start date, unless all dates are
    // selected or there is no start balance
    Collections.sort(timeSeries);
    int roiStartDate;
    // A start balance of Long.MIN_VALUE counts as 0 here. A security with no balance before the
    // range therefore gets its ROI start date from its first cash flow.
    if (_dateRanger.getAllDatesSelected() || startBalance == 0L) {
      roiStartDate = InvestUtil.recomputeStartDate(timeSeries, dateRange.getStartDateInt());
    } else {
      roiStartDate = dateRange.getStartDateInt();
    }

    // Without an end balance the ROI is NaN, and getColumnColors shows NaN in the negative colour.
    if (results.periodEndBal == Long.MIN_VALUE) {
      // no ending balance, so the ROI is undefined
      results.roi = Double.NaN;
      return;
    }

    // add the starting and ending balance entries into the time series
    if (results.periodStartBal != Long.MIN_VALUE) {
      timeSeries.add(0,
        new ROICashFlowEntry(dateRange.getStartDateInt(), results.periodStartBal,
                             investCurr, roiStartDate));
    }
    // only add an ending entry for a non-zero ending balance
    if (results.periodEndBal != 0L) {
      // The end balance is entered negated at the end date, the opposite sign to the start
      // balance. A zero end balance adds no entry.
      timeSeries.add(new ROICashFlowEntry(dateRange.getEndDateInt(),
        -results.periodEndBal, investCurr, roiStartDate));
    }

    // guess a positive value if we have a positive return amount, otherwise
    // guess a negative value
    double seed = (results.returnAmt < 0) ? -.1 : .1;
    double rawRoi = InvestUtil.computeROI(timeSeries, seed);
    if (Double.isNaN(rawRoi)) {
      results.roi = rawRoi;
    } else {
      results.roi = roundPercent(rawRoi);
    }
  }

  // round the value to 4 decimal points
  private static double roundPercent(double percent) {
    // Math.round of the value times 10000 keeps four decimals. Example: 0.123456 becomes 1234.56,
    // rounds to 1235, and returns 0.1235.
    return Math.round(percent * 10000) / 10000.0;
  }


  /**  Running totals and cash balances for an account or the whole report */
  private class TotalValues {
    final String           label;
    final SecurityResults  total;
    private final CurrencyType _toCurr;
    private final Account      _account;
    private final int          _initialRow;
    private long cashStartBal = 0;
    private long cashEndBal = 0;

    TotalValues(String text, CurrencyType outputCurrency, int row, Account account) {
      label = text;
      total = new SecurityResults();
      _toCurr = outputCurrency;
      _account = account;
      _initialRow = row;
    }

    void getCashBalances(Account investAccount, DateRange dateRange) {
      cashStartBal =
        AccountUtil.getBalanceAsOfDate(rootAccount, investAccount,
                                       Util.incrementDate(dateRange.getStartDateInt(), 0, 0, -1),
                                       false);
      // If there is no cash balance before the range and the account was created inside it, the
      // user start balance is the opening cash.
      if (cashStartBal == Long.MIN_VALUE && dateRange.containsInt(
            investAccount.getCreationDateInt())) {
        cashStartBal = investAccount.getUserStartBalance();
      }
      cashEndBal =
        AccountUtil.getBalanceAsOfDate(rootAccount, investAccount,
                                       dateRange.getEndDateInt(),
                                       false);
    }

    boolean isZero() {
      return total.isZero() && isZeroBalance(cashStartBal) && isZeroBalance(cashEndBal);
    }

    /**
     * Every amount, start balances included, is converted at the single date passed in, which
     * callers give as the range end date. Balances that are zero or Long.MIN_VALUE are skipped so
     * the marker is never converted or summed.
     */
    void addToTotal(TotalValues subtotal, int date) {
      CurrencyType fromCurr = subtotal._toCurr;
      SecurityResults amount = subtotal.total;
      if (!isZeroBalance(amount.periodStartBal)) {
        total.periodStartBal += CurrencyUtil.convertValue(amount.periodStartBal, fromCurr, _toCurr, date);
      }
      if (!isZeroBalance(amount.periodEndBal)) {
        total.periodEndBal += CurrencyUtil.convertValue(amount.periodEndBal, fromCurr, _toCurr, date);
      }
      if (!isZeroBalance(subtotal.cashStartBal)) {
        cashStartBal += CurrencyUtil.convertValue(subtotal.cashStartBal, fromCurr, _toCurr, date);
      }
      if (!isZeroBalance(subtotal.cashEndBal)) {
        cashEndBal += CurrencyUtil.convertValue(subtotal.cashEndBal, fromCurr, _toCurr, date);
      }

      total.buys += CurrencyUtil.convertValue(amount.buys, fromCurr, _toCurr, date);
      total.sales += (CurrencyUtil.convertValue(amount.sales, fromCurr, _toCurr, date));
      total.income += (CurrencyUtil.convertValue(amount.income, fromCurr, _toCurr, date));
      total.gains += CurrencyUtil.convertValue(amount.gains, fromCurr, _toCurr, date);
    }
  }

  /**  Balances, flows and returns for a security or account */
  private class SecurityResults {
    long    periodStartBal, periodEndBal, buys, sales, income, gains, returnAmt;
    double  returnPercent, roi;
    boolean isZero() {
      return  isZeroBalance(periodStartBal) &&
        isZeroBalance(periodEndBal) &&
        buys == 0 &&
        sales == 0 &&
        income == 0 &&
        gains == 0;
    }
  }

  private static boolean isZeroBalance(long balance) {
    // Long.MIN_VALUE is the no-balance marker from getBalanceAsOfDate and is treated as zero
    // wherever balances are tested.
    return (balance == 0 || balance == Long.MIN_VALUE);
  }

}
