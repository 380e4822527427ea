package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AvailableSharesTracker;
import com.pelnovia.apps.md.model.CapitalGainBuy;
import com.pelnovia.apps.md.model.CapitalGainResult;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Capital gains report
 */
public class CapitalGainsReport extends ReportGenerator {
  /**
   * A txn whose description equals this marker is treated as a synthesized unrealized sale. It
   * sorts after every other txn on its date, and its row gets the unrealized action label instead
   * of the txn type.
   */
  private static final String UNREALIZED_MARKER = "|^Unreal^|";

  private AccountSelectList _accountList;
  private JCheckBox _unrealizedCheckbox = null;
  private JCheckBox _extraInfoCheckbox = null;
  private final InvestFields fields = new InvestFields();

  /**
   * Get the name of this report
   */
  public String getName()
  {
    return mdGUI.getStr("report_capital_gains");
  }

  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    // The panel is cached. A reset rebuilds it with new, unchecked checkboxes, and setParameters
    // then restores their state.
    if(!reset && _configPanel != null){
      return _configPanel;
    }

    setupConfigPanel(reset);
    _unrealizedCheckbox = new JCheckBox(mdGUI.getStr("show_unrealized"), false);
    _extraInfoCheckbox = new JCheckBox(mdGUI.getStr("show_average_doublecat"), false);
    setupAccountSelector();


    int y = 0;
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(1, y++).field());

    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(1, y++).field());

    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(0, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(1, y++).field());

    _configPanel.add(_unrealizedCheckbox, GridC.getc(1, y++).field());
    _configPanel.add(_extraInfoCheckbox, GridC.getc(1, y++).field());

    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(0, y).label());
    _accountList.layoutComponentUI();
    _configPanel.add(_accountList.getView(), GridC.getc(1, y).field().wxy(1.0f, 1.0f).fillboth());
    return _configPanel;
  }

  public boolean isDefaultLandscape() {
    return true;
  }

  public void setParameters(StreamTable settings)
  {
    boolean reset = checkForResetSignal(settings);
    // The checkboxes and account list are created inside getConfigPanel, so it must run before
    // they are read below.
    this.getConfigPanel(reset);
    StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
    _dateRanger.loadFromParameters(loadedSettings);

    _unrealizedCheckbox.setSelected(loadedSettings.getBoolean("show_unrealized", false));
    _extraInfoCheckbox.setSelected(loadedSettings.getBoolean("show_extra", false));
    // A saved account selection overrides all of the defaults below.
    if(loadedSettings.containsKey("accounts")){
      GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
    } else {
      AccountFilter accountFilter = _accountList.getAccountFilter();
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_INVESTMENT);
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_SECURITY);
      if(loadedSettings.containsKey("inv_acct")){
        Account acct = rootAccount.getAccountById(loadedSettings.getInt("inv_acct", -1));
        // An id that does not belong to a type 3000 account is ignored, and the default selection
        // is kept.
        if(acct != null && acct.getAccountType() != Account.ACCOUNT_TYPE_INVESTMENT){
          acct = null;
        }
        if (acct != null) {
          accountFilter.reset();
          accountFilter.include(acct);
          // Only direct children of type 4000 are added, not deeper descendants.
          for(int childIndex=0; childIndex<acct.getSubAccountCount(); childIndex++){
            Account subAcct = acct.getSubAccount(childIndex);
            if(subAcct.getAccountType() == Account.ACCOUNT_TYPE_SECURITY){
              accountFilter.include(subAcct);
            }
          }
        }

      }
      // This runs after the inv_acct step and narrows the selection to this single security,
      // replacing every other type 4000 account.
      if(loadedSettings.containsKey("security")) {
        Account sec = rootAccount.getAccountById(loadedSettings.getInt("security", -1));
        if(sec != null) {
          accountFilter.excludeAllOfType(Account.ACCOUNT_TYPE_SECURITY);
          accountFilter.include(sec);
        }
      }
      _accountList.setAccountFilter(accountFilter);
    }
  }

  private void setupAccountSelector()
  {
    AccountFilter accountFilter = new AccountFilter("all_securities"); // NOT LOCALIZED
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);
    FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setAutoSelectChildAccounts(true);
  }


  public Object generate()
  {
    StreamTable config = new StreamTable();

    // prepare to build the table
    Report rpt = new Report(new String[] {
      mdGUI.getStr("table_column_account"),
      mdGUI.getStr("sec"),
      mdGUI.getStr("table_column_action"),
      mdGUI.getStr("table_column_date"),
      mdGUI.getStr("table_column_shares"),
      mdGUI.getStr("table_column_cost_basis"),
      mdGUI.getStr("table_column_sale_curr_value"),
      mdGUI.getStr("table_column_gains"),
      ""
    });  // the string in this last column is for the GROUP titles, we make it wide-ish so it will fill the report
    rpt.setColumnWeight(0, 10);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 5);
    rpt.setColumnWeight(3, 5);
    rpt.setColumnWeight(4, 5);
    rpt.setColumnWeight(5, 5);
    rpt.setColumnWeight(6, 5);
    rpt.setColumnWeight(7, 5);
    rpt.setColumnWeight(8, 10);

    setColumnWeightsFromWidths(rpt);

    boolean showUnrealized = _unrealizedCheckbox.isSelected();
    // These keys match the ones read back in setParameters.
    config.put("show_unrealized", showUnrealized); // NOT LOCALIZED.  never visible to the user.
    boolean showExtraCostInfo = _extraInfoCheckbox.isSelected();
    config.put("show_extra", showExtraCostInfo);

    // get the selected accounts.
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

    // get the date range.
    // first, any settings the user has chosen.
    loadSettingsFromPreferences();
    // finally, any settings calculated by the date-picker just above this button.
    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);

    // set the title and subtitle
    rpt.setTitle(this.getName());
    rpt.setSubTitle(dateRange.format(_dateFormat)); // this text goes under the title

    // get the transactions, sorted by account, security and date
    List<AbstractTxn> txns = buildTransactionList(accountFilter, showUnrealized, dateRange.getEndDateInt());

    Account lastAcct = null;
    SecurityAccount lastSec = null;

    TotalValues acctTotal = null;
    TotalValues secTotal = null;
    TotalValues total = new TotalValues(UiUtil.getLabelText(mdGUI, "total"),
            rootAccount.getCurrencyTable().getBaseType(), 0, null);

    List<CapitalGainBuy> buyTxns = new ArrayList<CapitalGainBuy>();
    List<SplitTxn> previousSales = new ArrayList<SplitTxn>();
    for (AbstractTxn txn : txns) {

      // Buys (and zero-value txns) are not reported directly. Their lots come from
      // InvestUtil.buildBuyTransactionList when a security's group starts.
      if(txn.getValue() >= 0) {
        // ignore buys
        continue;
      }
      // invstAcct is the parent txn's account, which is used for grouping, totals and the sale
      // currency.
      Account invstAcct = txn.getParentTxn().getAccount();
      if (invstAcct == null || !(txn.getAccount() instanceof SecurityAccount)) {
        continue;
      }
      SecurityAccount secAcct = (SecurityAccount) txn.getAccount();
      if (!(txn instanceof SplitTxn)) {
        // why should a parent txn be in the security account?!  Complain and skip.
        System.err.println("Error:  encountered ParentTxn in security: " + txn);
        continue;
      }
      SplitTxn saleTxn = (SplitTxn) txn;
      int dateOfSale = saleTxn.getDateInt();
      // Sales after the range end are discarded. Sales before the start are kept only to reduce
      // the available lots.
      if (!dateRange.containsInt(dateOfSale)) {
        // this txn isn't in the date range so we're throwing it out
        if (dateOfSale < dateRange.getStartDateInt()) {
          // keep it for later, so we know if there are buys available when the txn is found
          previousSales.add(saleTxn);
        }
        continue;
      }

      // totalRow is captured before the new header rows are added, so the previous group's totals
      // are inserted above the new account or security header rather than under it.
      int totalRow = -1;
      boolean needAcctTotal = false;
      boolean buildNewBuyMap = false;
      if (invstAcct != lastAcct) {
        // if we were building a previous account, we need its total row too
        totalRow = rpt.getRowCount();
        addAccountRow(rpt, invstAcct);
        // however there is no start for the account total row, because we don't know it yet
        // so we need to remember this
        needAcctTotal = true;

        // if there's a new account, there's a new security too.
        // since a securityaccount is only allowed to trade with one account originally, it doesn't occur
        // to me to worry about two accounts using the same one.
        addSecurityRow(rpt, secAcct);
        buildNewBuyMap = true;
      }
      else if (!secAcct.equals(lastSec)) {
        // if we were building a previous security, we need its total row too
        // but the first time through, we didn't have a previous security.  so skip that.
        totalRow = rpt.getRowCount();
        addSecurityRow(rpt, secAcct);
        buildNewBuyMap = true;
      }

      // buyTxns is rebuilt only when the account or security changes. Successive sales of one
      // security share the same list, so they must arrive in date order.
      if (buildNewBuyMap) {
        // account and/or security changed, so rebuild the security buy transactions list
        buyTxns = InvestUtil.buildBuyTransactionList(secAcct);
        // previousSales can also hold earlier sales of securities that had no in-range sales. Only
        // those of this security are replayed, and the rest are dropped by the clear below.
        for (SplitTxn prevSaleTxn : previousSales) {
          if (secAcct.equals(prevSaleTxn.getAccount())) {
            // we only need to run getCostBasisCapGain to adjust the buy transactions list.
            InvestUtil.getCostBasisCapGain(secAcct, buyTxns, prevSaleTxn);
          }
        }
        previousSales.clear();
      }

      // now that the previous sec/acct totals are recorded, print them and start a new one
      if (totalRow >= 0) {
        // The account total goes in first and the security total is then inserted at the same
        // index, pushing it down. For totalRow 12 the result is: 12 security total, 13 account
        // total, 14 blank, 15 new account header.
        if (needAcctTotal) {
          addAcctTotalRow(rpt, totalRow, acctTotal);
          acctTotal = null;
        }
        addSecurityTotalRow(rpt, totalRow, secTotal);
        secTotal = null;
      }

      // start totals, if necessary
      if (acctTotal == null) {
        acctTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total") + invstAcct.getAccountName(),
                                    invstAcct.getCurrencyType(), 0, invstAcct);
      }
      if (secTotal == null) {
        // The security total is also kept in the investment account's currency.
        secTotal = new TotalValues(UiUtil.getLabelText(mdGUI, "total") + secAcct.getAccountName(),
                                   invstAcct.getCurrencyType(), 0, secAcct);
        // Only the security total is chained. The account total is not, so each gain reaches the
        // grand total exactly once.
        secTotal.chainedVal = total;  // the security total "chains onto" the grand total

      }
      // print out the sale transaction and its cost basis
      addSaleTxnRowCapGain(rpt, secAcct, buyTxns, saleTxn, secTotal, acctTotal, showExtraCostInfo);


      // set up for the next round
      lastAcct = invstAcct;
      lastSec = secAcct;
    }
    // after we've finished processing all the txns, we just need to print
    // the last total row - there's no next item to cause it to print.
    if (secTotal != null) {
      addSecurityTotalRow(rpt, rpt.getRowCount(), secTotal);
    }
    if (acctTotal != null) {
      addAcctTotalRow(rpt, rpt.getRowCount(), acctTotal);
    }

    // A row count of zero means no sale fell inside the range, so there are no totals to show
    // either.
    if (rpt.getRowCount() <= 0) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      // nothing to report?
      return null;
    }

    addTotalRow(rpt, total);

    storeReportSettings(config, rpt);

    return rpt;
  }

  private List<AbstractTxn> buildTransactionList(AccountFilter accountFilter,
                                                 boolean showUnrealized, int unrealizedAsOfDate)
  {
    List<AbstractTxn> txns = new ArrayList<AbstractTxn>();

    // get a list of all the transactions
    TransactionSet txnSet = rootAccount.getTransactionSet();
    Enumeration allTxns = txnSet.getAllTransactions();
    while (allTxns.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn) allTxns.nextElement();
      // Only txns on accounts of type 4000 that pass the selection filter are kept.
      if(txn.getAccount().getAccountType() != Account.ACCOUNT_TYPE_SECURITY
         || !accountFilter.filter(txn.getAccount())){
        continue;
      }
      txns.add(txn);
    }

    // Each selected security account gets one synthetic sale, dated at unrealizedAsOfDate (the
    // range end date), so it passes the date check in generate.
    if (showUnrealized) {

      List<Account> selectedAccounts = accountFilter.buildIncludedAccountList(rootAccount);
      for (Account account : selectedAccounts) {
        if (!(account instanceof SecurityAccount)) {
          continue;
        }
        SecurityAccount secAcct = (SecurityAccount) account;
        SplitTxn saleTxn;
        // Average-cost securities are sold as a single share balance as of the date. Other
        // securities are sold lot by lot from the remaining lots.
        if (secAcct.getUsesAverageCost()) {
          boolean outOfDateAsZero = true;
          long shares = AccountUtil.getBalanceAsOfDate(this.rootAccount, secAcct, unrealizedAsOfDate, outOfDateAsZero);
          saleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, shares, unrealizedAsOfDate);
        }
        else {
          Hashtable<Long, AvailableSharesTracker> lotsRemaining = InvestUtil.getRemainingLots(this.rootAccount, secAcct, unrealizedAsOfDate);
          saleTxn = InvestUtil.generateUnrealizedSaleTxn(secAcct, lotsRemaining, unrealizedAsOfDate);
        }
        // this is a little hokey.  but if I synthesize a sale txn, I'll at least get the right costbasis data
        // and put it next to the security when the report comes out.
        // the sale is dated at the end of the report range.
        txns.add(saleTxn);
      }
    }

    // sort the data by account, security currency and date
    Comparator<AbstractTxn> comparator = new TxnSortComparator();
    Collections.sort(txns, comparator);
    return txns;
  }

  /**
   * A new array is returned on each call, so callers can overwrite entries without affecting other
   * rows. It has nine entries, one per report column.
   */
  private byte[] getDefaultAlignment()
  {
    return new byte[] {
      1,
      1,
      4,
      4,
      2,
      2,
      2,
      2,
      1,
    };  // the total row also has an empty segment, just so it'll fill out the report
  }
  
  private void addTotalRow(Report rpt, TotalValues total)
  {
    if (total == null) return;

    // now make a row with the totals in it
    RecordRow row = new RecordRow();
    // this one is a TOTAL ROW, which gets a special type
    row.total = new byte[] {
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      0,
    };
    row.labels = new String[] {
      total.label,
      null,
      null,
      null,
      null,
      null,
      null,
      total.getFormattedValue(),
      null
    };
    row.align = getDefaultAlignment();
    rpt.addRow(row);
    // and a blank row
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  private void addAcctTotalRow(Report rpt, int rowIdx, TotalValues total)
  {
    if (total == null) return;

    // now make a row with the totals in it
    RecordRow row = new RecordRow();
    // this one is a TOTAL ROW, which gets a special type
    row.total = new byte[] {
      0,
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      0,
    };
    row.labels = new String[] {
      null,
      total.label,
      null,
      null,
      null,
      null,
      null,
      total.getFormattedValue(),
      null
    };
    row.align = getDefaultAlignment();
    row.reference = total.account;
    rpt.insertRow(row, rowIdx);
    // and a blank row
    rpt.insertRow(RecordRow.BLANK_ROW, rowIdx + 1);
  }

  private void addSecurityTotalRow(Report rpt, int rowIdx, TotalValues total)
  {
    if (total == null) return;

    // now make a row with the totals in it
    RecordRow row = new RecordRow();
    // this one is a TOTAL ROW, which gets a special type
    row.total = new byte[] {
      0,
      0,
      1,
      1,
      1,
      1,
      1,
      1,
      0,
    };
    row.labels = new String[] {
      null,
      null,
      total.label,
      null,
      null,
      null,
      null,
      total.getFormattedValue(),
      null
    };
    row.align = getDefaultAlignment();
    // align the security in with the total
    row.align[2] = RecordRow.ALIGN_LEFT;
    row.reference = total.account;
    rpt.insertRow(row, rowIdx);
  }

  private void addSaleTxnRowCapGain(Report rpt, SecurityAccount secAcct, List<CapitalGainBuy> buyTxns, SplitTxn saleTxn, TotalValues secTotal, TotalValues acctTotal, boolean showExtraCostInfo)
  {
    fields.setFieldStatus(saleTxn.getParentTxn());

    String action = this.mdGUI.getStr(this.fields.txnType.getResourceKey());
    if (UNREALIZED_MARKER.equals(saleTxn.getDescription())) {     // NOT LOCALIZED
      // this is a synthesized saleTxn for an unrealized gain/loss, so mark the action accordingly
      action = mdGUI.getStr("invst_txntype_unreal");
    }
    // Gains and totals for a sale are kept in the investment account's currency, not the
    // security's.
    CurrencyType curr = saleTxn.getParentTxn().getAccount().getCurrencyType();

    CapitalGainResult costBasis = InvestUtil.getCostBasisCapGain(secAcct, buyTxns, saleTxn);
    long saleValue = saleTxn.getParentAmount();
    long gains = saleValue - costBasis.getBasis();
    secTotal.addToTotal(gains, curr, saleTxn.getDateInt());
    acctTotal.addToTotal(gains, curr, saleTxn.getDateInt());

    addCostBasisRows(rpt, secAcct, saleTxn, action, costBasis, gains, showExtraCostInfo);
  }

  // returns the number of rows added
  private int addCostBasisRows(Report rpt, SecurityAccount secAcct, SplitTxn stxn, String action, CapitalGainResult costBasis, long gains, boolean showExtraCostInfo)
  {
    int rowsAdded = 0;
    
    CurrencyType curr = stxn.getParentTxn().getAccount().getCurrencyType();
    CurrencyType secCurr = secAcct.getCurrencyType();
    // work out the average sale price to report
    long saleValue = stxn.getParentAmount();
    long shares = Math.abs(stxn.getValue());
    // This is the average price per share of the whole sale, used to split the proceeds. Example:
    // 1000.00 for 10 shares gives 100 per share, so 4 long-term shares are shown as 400.00 of
    // proceeds.
    double salePrice = curr.getDoubleValue(saleValue) / secCurr.getDoubleValue(shares);

    String notes = null;
    // An error message from the cost-basis calculation takes precedence over the available-shares
    // note.
    if (costBasis.getErrorMessageKey() != null) {
      notes = mdGUI.getStr(costBasis.getErrorMessageKey());
    }
    else if (showExtraCostInfo && secAcct.getUsesAverageCost() &&
             (costBasis.getLongTermAvailableShares() != 0 || costBasis.getShortTermAvailableShares() != 0)) {
      // for average-cost securities, just report available shares from the simulation
      String format = mdGUI.getStr("shares_available_fmt"); // NOT LOCALIZED
      notes = String.format(format,
              secCurr.formatSemiFancy(costBasis.getLongTermAvailableShares(), _dec),  // NOT LOCALIZED
              secCurr.formatSemiFancy(costBasis.getShortTermAvailableShares(), _dec));// NOT LOCALIZED
    }

    RecordRow row = new RecordRow();
    row.labels = new String[] {
      null,
      null,
      action,
      _dateFormat.format(stxn.getDateInt()),
      secCurr.formatSemiFancy(shares, _dec),                  // shares
      curr.formatSemiFancy(costBasis.getBasis(), _dec),
      curr.formatSemiFancy(saleValue, _dec),
      curr.formatSemiFancy(gains, _dec),
      notes
    };
    row.align = getDefaultAlignment();
    row.reference = stxn;
    rpt.addRow(row);
    rowsAdded++;

    // A long- or short-term row is added only when its basis is nonzero. A portion with zero basis
    // gets no breakdown row.
    if (costBasis.getLongTermBasis() != 0) {
      long longTermSaleValue = CurrencyUtil.convertValue(costBasis.getLongTermShares(), secCurr, curr, salePrice);
      gains = longTermSaleValue - costBasis.getLongTermBasis();
      row = new RecordRow();
      row.labels = new String[] {
        null,
        null,
        mdGUI.getStr("sell_long_term"),
        _dateFormat.format(stxn.getDateInt()),
        secCurr.formatSemiFancy(costBasis.getLongTermShares(), _dec),
        curr.formatSemiFancy(costBasis.getLongTermBasis(), _dec),
        curr.formatSemiFancy(longTermSaleValue, _dec),
        curr.formatSemiFancy(gains, _dec),
        null
      };
      row.align = getDefaultAlignment();
      row.align[2] = RecordRow.ALIGN_RIGHT;
      row.reference = stxn;
      rpt.addRow(row);
      rowsAdded++;
    }
    if (costBasis.getShortTermBasis() != 0) {
      long shortTermSaleValue = CurrencyUtil.convertValue(costBasis.getShortTermShares(), secCurr, curr, salePrice);
      gains = shortTermSaleValue - costBasis.getShortTermBasis();
      row = new RecordRow();
      row.labels = new String[] {
        null,
        null,
        mdGUI.getStr("sell_short_term"),
        _dateFormat.format(stxn.getDateInt()),
        secCurr.formatSemiFancy(costBasis.getShortTermShares(), _dec),
        curr.formatSemiFancy(costBasis.getShortTermBasis(), _dec),
        curr.formatSemiFancy(shortTermSaleValue, _dec),
        curr.formatSemiFancy(gains, _dec),
        null
      };
      row.align = getDefaultAlignment();
      row.align[2] = RecordRow.ALIGN_RIGHT;
      row.reference = stxn;
      rpt.addRow(row);
      rowsAdded++;
    }

    return rowsAdded;

  }

  private void addAccountRow(Report rpt, Account acct) {
    // add the account, with a special account-type
    RecordRow row = new RecordRow();
    row.labels = new String[] { acct.getAccountName() };
    row.style = new byte[] { 2 };
    row.reference = acct;
    rpt.addRow(row);
  }
  private void addSecurityRow(Report rpt, Account sec) {
    // add the security, indented under its account
    RecordRow row = new RecordRow();
    row.labels = new String[] { "", sec.getAccountName() };
    row.style = new byte[] { 1, 2 };
    row.reference = sec;
    rpt.addRow(row);
  }

  private class TotalValues
  {
    final String label;
    final Account account;
    long total = 0L;
    final CurrencyType curr;

    TotalValues chainedVal = null;

    TotalValues(String label, CurrencyType curr, long val, Account account)
    {
      this.label = label;
      this.account = account;
      this.total = val;
      this.curr = curr;
    }

    void addToTotal(long amt, CurrencyType otherCurr, int date)
    {
      // The chained total receives the original amount and currency, not this converted total.
      // Each level converts once, at the sale date, straight into its own currency.
      total += CurrencyUtil.convertValue(amt, otherCurr, this.curr, date);
      // add it to the parent
      if (this.chainedVal != null) {
        this.chainedVal.addToTotal(amt, otherCurr, date);
      }
    }

    public String getFormattedValue() {
      return this.curr.formatFancy(this.total, _dec);
    }
  }

  /**
   * The generate loop detects group changes only by comparing each sale with the previous one.
   * This ordering must therefore keep each investment account's txns contiguous, and within it
   * each currency.
   */
  static class TxnSortComparator implements Comparator<AbstractTxn> {
    public int compare(AbstractTxn t1, AbstractTxn t2)
    {
      Account p1 = t1.getParentTxn().getAccount();
      Account p2 = t2.getParentTxn().getAccount();
      int cmp = p1.compareToAccount(p2);
      if (cmp != 0) {
        return cmp;
      }

      // same investment account, so order by the security's currency
      CurrencyType c1 = t1.getAccount().getCurrencyType();
      CurrencyType c2 = t2.getAccount().getCurrencyType();
      cmp = c1.compareToCurrency(c2);
      if (cmp != 0) {
        return cmp;
      }

      // then by security, so each security's txns stay together
      cmp = t1.getAccount().compareToAccount(t2.getAccount());
      if (cmp != 0) {
        return cmp;
      }

      // then by date
      cmp = t1.getDateInt() - t2.getDateInt();
      if (cmp != 0) {
        return cmp;
      }

      // Synthesized unrealized sales go last on their date, after every real buy and sale.
      if(UNREALIZED_MARKER.equals(t1.getDescription()) && !UNREALIZED_MARKER.equals(t2.getDescription()))
        return +1;
      if(UNREALIZED_MARKER.equals(t2.getDescription()) && !UNREALIZED_MARKER.equals(t1.getDescription()))
        return -1;

      // otherwise, they're both on the same date
      // so we use the value of the security part to figure out order
      // never mind the bank account, its the share-count that matters
      long v1 = t1.getValue();
      long v2 = t2.getValue();
      if ((v1 < 0 && v2 < 0) || (v1 >= 0 && v2 >= 0))
      {
      // they have the same sign, so just compare as usual
      long diff = t1.getValue() - t2.getValue();
      if (diff < 0) {
        return -1;
      }
      if (diff > 0) {
        return 1;
      }
        return 0;
      }

      // otherwise, buys come before sales
      if (v1 < 0 && v2 >= 0) {
        // v1 is a sale, so it comes after
        return 1;
      }
      if (v1 >= 0 && v2 < 0) {
        // v2 is a sale, so IT comes after
        return -1;
      }
      return 0;
    }
  }
}
