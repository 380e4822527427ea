/*
 * Builds a report that lists the balance of each selected account as of a chosen date, converted
 * into one chosen currency, and adds a subtotal below each parent and a grand total at the end.
 * getConfigPanel creates the input widgets, and setParameters fills them from saved settings.
 * generate works in four steps: it seeds a balance table from start balances, adds every
 * transaction dated on or before the as-of date, walks the account tree to emit rows, and stores
 * the settings it used. Investment accounts show either one combined row, or a cash row followed
 * by one row per security with its own subtotal.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NetWorthReport
  extends ReportGenerator
{
  /**
   * Stays null until getConfigPanel runs, so call getConfigPanel before setParameters or generate
   * use this field or the other widgets.
   */
  private JDateField asofField = null;
  private JComboBox _currencyChoice;
  private JCheckBox _includeSecurities;
  private AccountSelectList _accountList;
  
  public NetWorthReport() {}
  
  public String getName()
  {
    return mdGUI.getStr("net_worth");
  }
  
  /**
   * Rebuilds every widget when reset is true or no panel exists yet; otherwise it returns the
   * cached panel unchanged. Each grid row after the first takes the next y value, so the account
   * list always lands below the last row that was added.
   */
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    if ((reset) || (_configPanel == null)) {
      setupConfigPanel(reset);
      asofField = new JDateField(_dateFormat);
      
      CurrencyModel currencyModel = new CurrencyModel(rootAccount.getCurrencyTable(), 0);
      _currencyChoice = new JComboBox(currencyModel);
      _includeSecurities = new JCheckBox(mdGUI.getStr("inc_sec_bal"));
      
      setupAccountSelector();
      int y = 0;
      
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_asofdate")), GridC.getc(1, y).label());
      _configPanel.add(asofField, GridC.getc(2, y++).field());
      
      // The currency row only appears when multi-currency is enabled; the combo box is still
      // created, and generate still reads its selection.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(1, y).label());
        _configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
      }
      
      _configPanel.add(_includeSecurities, GridC.getc(2, y++).field());
      
      _accountList.layoutComponentUI();
      // Weights of 1.0 on both axes with fill let the account list take all the space left in the
      // panel.
      _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0F, 1.0F).fillboth());
    }
    return _configPanel;
  }
  
  /**
   * Loads saved settings into the widgets. The include flags only add account types to the list's
   * filter and never remove any, and the filter is written back only if at least one flag was set.
   */
  public void setParameters(StreamTable settings)
  {
    boolean reset = checkForResetSignal(settings);
    // The widgets must exist before they can be filled, so the panel is built (or rebuilt on
    // reset) first.
    getConfigPanel(reset);
    StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
    
    String dateStr = loadedSettings.getStr("as_of", "today");
    // A stored value of "today" makes the date follow the current day each time the report is
    // opened, instead of staying on a fixed date.
    if ("today".equals(dateStr)) {
      asofField.setDateInt(Util.getStrippedDateInt());
    } else
      asofField.setDateInt(MDURLUtil.getDate(loadedSettings, "as_of", asofField.getDateInt()));
    CurrencyType ctDefault;
    String currIdString;
    // An unknown currency ID finds no match and returns null, so the current selection is kept.
    if (loadedSettings.containsKey("to_curr_id")) {
      ctDefault = (CurrencyType)_currencyChoice.getSelectedItem();
      currIdString = loadedSettings.getStr("to_curr_id", ctDefault.getIDString());
      CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        _currencyChoice.setSelectedItem(currencyType);
      }
    }
    _includeSecurities.setSelected(loadedSettings.getBoolean("include_securities", false));
    if (loadedSettings.containsKey("accounts"))
      GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList);
    AccountFilter accountFilter = _accountList.getAccountFilter();
    boolean updated = false;
    
    if (loadedSettings.getBoolean("includebank", false)) {
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_BANK);
      updated = true;
    }
    
    if (loadedSettings.getBoolean("includecreditcard", false)) {
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_CREDIT_CARD);
      updated = true;
    }
    
    // Including investments also pulls in the security type, so the holdings under those accounts
    // are selected too.
    if (loadedSettings.getBoolean("includeinvestment", false)) {
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_INVESTMENT);
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_SECURITY);
      updated = true;
    }
    
    if (loadedSettings.getBoolean("includeliability", false)) {
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_LIABILITY);
      updated = true;
    }
    
    if (loadedSettings.getBoolean("includeloan", false)) {
      accountFilter.includeAllOfType(Account.ACCOUNT_TYPE_LOAN);
      updated = true;
    }
    
    if (updated) {
      _accountList.setAccountFilter(accountFilter);
    }
  }
  
  /**
   * Needs getConfigPanel to have run. Report rows are built in tree order: each account row is
   * inserted above the rows of its descendants, and each subtotal row is added after them.
   */
  public Object generate()
  {
    StreamTable config = new StreamTable();
    
    Report rpt = new Report(new String[] { mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_amount") });
    
    rpt.setColumnWeight(0, 50);
    
    rpt.setColumnWeight(1, 18);
    setColumnWeightsFromWidths(rpt);
    rpt.setTitle(getName());
    
    rpt.setSubTitle(UiUtil.getLabelText(mdGUI, "as_of") + asofField.getText());
    
    loadSettingsFromPreferences();
    
    int asofDate = asofField.getDateInt();
    // Stores "today" instead of a fixed date when the as-of date equals the current day, matching
    // how setParameters reads it back.
    if (asofDate == Util.getStrippedDateInt()) {
      config.put("as_of", "today");
    } else
      MDURLUtil.putDate(config, "as_of", asofDate);
    CurrencyType baseCurrency = (CurrencyType)_currencyChoice.getSelectedItem();
    config.put("to_curr_id", baseCurrency.getIDString());
    boolean includeSecurities = _includeSecurities.isSelected();
    config.put("include_securities", includeSecurities);
    AccountFilter accountFilter = _accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
    
    // Pre-seeds entries for filtered accounts that have a nonzero start balance and existed on the
    // as-of date. Any account that has no entry after the transaction pass is treated as skipped
    // when rows are built.
    Hashtable<Account, AccountData> accountTable = buildAccountData(accountFilter, asofDate);
    
    Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
    while (txns.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)txns.nextElement();
      int date = txn.getDateInt();
      // Transactions after the as-of date are ignored, so each balance is the start balance plus
      // all transactions up to and including that day.
      if (date <= asofDate)
      {
        Account account = txn.getAccount();
        if (isAccountIncluded(accountFilter, account))
        {
          AccountData acctData = getAccountData(account, accountTable);
          // Passes both the transaction date and the as-of date to the account's currency type, so
          // the value can be adjusted for splits between them. A first transaction on an account
          // creates its entry here, seeded with the start balance.
          acctData.amount += account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue(), asofDate);
        }
      } }
    // Starts at the root with a parent amount of 0, so the returned value is the grand total.
    addSubAccounts(rpt, rootAccount, 0L, accountTable, baseCurrency, asofDate, includeSecurities);
    
    storeReportSettings(config, rpt);
    
    return rpt;
  }
  
  // Security accounts count when their parent investment account passes the filter
  private boolean isAccountIncluded(AccountFilter accountFilter, Account account)
  {
    if (accountFilter.filter(account))
      return true;
    // A security under an investment account that fails the filter is left out, even when the
    // security account itself is in the table.
    if (account.getAccountType() == Account.ACCOUNT_TYPE_SECURITY)
    {
      return (accountFilter.filter(account.getParentAccount()));
    }
    return false;
  }
  
  /**
   * Skips the root account itself and walks only its descendants.
   */
  private Hashtable<Account, AccountData> buildAccountData(AccountFilter accountFilter, int asofDate)
  {
    Hashtable<Account, AccountData> accountTable = new Hashtable();
    for (int childIndex = 0; childIndex < rootAccount.getSubAccountCount(); childIndex++) {
      recurseBuildAccountData(rootAccount.getSubAccount(childIndex), accountFilter, asofDate, accountTable);
    }
    return accountTable;
  }
  
  private static void recurseBuildAccountData(Account parent, AccountFilter accountFilter, int asofDate, Hashtable<Account, AccountData> accountTable)
  {
    // Pre-creates an entry so that an account with a start balance but no transactions up to the
    // as-of date still appears.
    if ((accountFilter.filter(parent)) && 
      (parent.getStartBalance() != 0L) && (parent.getCreationDateInt() <= asofDate))
    {
      getAccountData(parent, accountTable);
    }
    // Security accounts always get an entry, even when the filter rejects them, so
    // addInvestmentAccount can look up every holding.
    if (parent.getAccountType() == Account.ACCOUNT_TYPE_SECURITY)
    {
      getAccountData(parent, accountTable);
    }
    
    for (int childIndex = 0; childIndex < parent.getSubAccountCount(); childIndex++) {
      recurseBuildAccountData(parent.getSubAccount(childIndex), accountFilter, asofDate, accountTable);
    }
  }
  
  /**
   * Returns the existing entry, or creates one seeded with the account's start balance, so
   * transactions add on top of it and no account is counted twice.
   */
  private static AccountData getAccountData(Account account, Hashtable<Account, AccountData> accountTable)
  {
    AccountData acctData = (AccountData)accountTable.get(account);
    if (acctData == null) {
      acctData = new AccountData();
      acctData.amount = account.getStartBalance();
      acctData.account = account;
      accountTable.put(account, acctData);
    }
    return acctData;
  }
  
  private void setupAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter();
    
    // Releases the previous list before a reset replaces it.
    if (_accountList != null) {
      _accountList.cleanUp();
    }
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(accountFilter);
    _accountList.setMode(AccountSelectListMode.MODE_TYPE);
    _accountList.setAutoSelectChildAccounts(true);
  }
  
  /**
   * Allows six types: bank, credit card, investment, asset, liability and loan. Security is not
   * among them, which is why isAccountIncluded falls back to the parent account.
   */
  private AccountFilter buildAccountFilter() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
    FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    return accountFilter;
  }
  
  /**
   * Returns parentAmt plus the converted totals of all descendants, and appends rows as a side
   * effect. A subtotal row is added only when this call emitted at least one row.
   */
  private long addSubAccounts(Report rpt, Account parentAccount, long parentAmt, Hashtable<Account, AccountData> accountTable, CurrencyType currencyType, int asofDate, boolean includeSecurities)
  {
    synchronized (this) {
      long amount = parentAmt;
      
      int initialRow = rpt.getRowCount();
      
      for (int i = 0; i < parentAccount.getSubAccountCount(); i++) {
        Account acct = parentAccount.getSubAccount(i);
        AccountData ad = (AccountData)accountTable.get(acct);
        long dollarAmt = 0L;
        boolean accountSkipped = false;
        
        // An account with no table entry adds no amount of its own, but its children are still
        // walked.
        if (ad == null) {
          accountSkipped = true;
        } else {
          dollarAmt = CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
        }
        
        // Remembers where this account's rows begin, so its own row can later be inserted above
        // any rows its children add.
        int acctRow = rpt.getRowCount();
        
        // Only an account that has its own entry and at least one visible child is shown in bold.
        boolean bold = (!accountSkipped) && (hasVisibleChildren(acct, accountTable, includeSecurities));
        
        boolean isInvestment = acct.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT;
        
        long subAcctAmt;
        if (isInvestment) {
          subAcctAmt = addInvestmentAccount(rpt, (InvestmentAccount)acct, dollarAmt, accountTable, currencyType, asofDate, includeSecurities);
        } else {
          // dollarAmt is passed as the starting amount, so subAcctAmt already includes this
          // account's own balance plus its children's totals.
          subAcctAmt = addSubAccounts(rpt, acct, dollarAmt, accountTable, currencyType, asofDate, includeSecurities);
        }
        
        boolean childrenExist = (accountSkipped) && (subAcctAmt != 0L);
        boolean parentExists = (!accountSkipped) && (dollarAmt != 0L);
        
        // Investment accounts write their own rows. Any other account gets a row if it has a
        // nonzero balance, if it is skipped but its children sum to nonzero, or if the recursion
        // added rows. For example, a zero-balance parent whose child has 100 still gets a header
        // row.
        boolean addAcctRow = (!isInvestment) && ((childrenExist) || (parentExists) || (rpt.getRowCount() != acctRow));
        
        if (addAcctRow) {
          rpt.insertRow(getAccountRow(acct, dollarAmt, 0L, asofDate, currencyType, false, bold), acctRow);
        }
        
        amount += subAcctAmt;
      }
      
      // Empty branches get no subtotal. The root's subtotal is labelled as the report total, and
      // subtotals at depth 1 or less are bold.
      if (rpt.getRowCount() != initialRow)
      {
        String label;
        if (parentAccount.getAccountType() == Account.ACCOUNT_TYPE_ROOT) {
          label = mdGUI.getStr("report_total");
        } else {
          label = UiUtil.getLabelText(mdGUI, "report_subtotal_for") + parentAccount.getFullAccountName();
        }
        
        rpt.addRow(getSubtotalRow(label, parentAccount, amount, currencyType, parentAccount.getDepth() <= 1));
      }
      
      return amount;
    }
  }
  
  /**
   * Returns cashBalance plus the converted value of every security in the table. No row is added
   * when both the cash and the securities are zero.
   */
  private long addInvestmentAccount(Report rpt, InvestmentAccount parentAccount, long cashBalance, Hashtable<Account, AccountData> accountTable, CurrencyType currencyType, int asofDate, boolean includeSecurities)
  {
    synchronized (this) {
      long amount = cashBalance;
      long securityTotal = 0L;
      
      for (int child = 0; child < parentAccount.getSubAccountCount(); child++) {
        Account acct = parentAccount.getSubAccount(child);
        
        if ((acct instanceof SecurityAccount)) {
          AccountData ad = (AccountData)accountTable.get(acct);
          
          if (ad != null)
          {
            securityTotal += CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
          }
        }
      }
      
      if ((cashBalance == 0L) && (securityTotal == 0L))
        return 0L;
      // The detailed layout is used only when the securities total is positive. A zero or negative
      // holdings total falls through to one combined row.
      if ((includeSecurities) && (securityTotal > 0L))
      {
        // In the detailed layout this bold row shows only the cash balance; the securities follow
        // as their own rows.
        rpt.insertRow(getAccountRow(parentAccount, cashBalance, 0L, asofDate, currencyType, includeSecurities, true), rpt.getRowCount());
        
        for (int child = 0; child < parentAccount.getSubAccountCount(); child++) {
          Account acct = parentAccount.getSubAccount(child);
          
          if ((acct instanceof SecurityAccount)) {
            AccountData ad = (AccountData)accountTable.get(acct);
            
            // Zero holdings are hidden, but since they add nothing, the subtotal still equals the
            // cash plus securityTotal.
            if ((ad != null) && (ad.amount != 0L))
            {
              long dollarAmount = CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
              rpt.insertRow(getAccountRow(acct, dollarAmount, ad.amount, asofDate, currencyType, includeSecurities, false), rpt.getRowCount());
              
              amount += dollarAmount;
            }
          }
        }
        
        String label = UiUtil.getLabelText(mdGUI, "report_subtotal_for") + parentAccount.getFullAccountName();
        
        rpt.addRow(getSubtotalRow(label, parentAccount, amount, currencyType, true));
      } else {
        // The combined row shows cash plus holdings, for example 500 cash and 1200 in securities
        // shows 1700.
        amount += securityTotal;
        
        rpt.insertRow(getAccountRow(parentAccount, amount, 0L, asofDate, currencyType, includeSecurities, false), rpt.getRowCount());
      }
      
      return amount;
    }
  }
  
  /**
   * Checks only direct children. An investment account counts as having visible children only when
   * securities are shown, whatever its holdings.
   */
  private boolean hasVisibleChildren(Account acct, Hashtable<Account, AccountData> accountTable, boolean includeSecurities)
  {
    if (acct.getSubAccountCount() == 0) {
      return false;
    }
    if (acct.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT) {
      return includeSecurities;
    }
    for (int child = 0; child < acct.getSubAccountCount(); child++) {
      Account childAcct = acct.getSubAccount(child);
      AccountData ad = (AccountData)accountTable.get(childAcct);
      
      if ((ad != null) && (ad.amount != 0L)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * shares is the security's unconverted table amount; it is used only for the balance text of
   * security rows.
   */
  private RecordRow getAccountRow(Account account, long amount, long shares, int asofDate, CurrencyType currency, boolean showSecurityBal, boolean bold)
  {
    RecordRow rec = new RecordRow(new String[2], new byte[2], new byte[2], new byte[2], new byte[2]);
    
    // Negation is applied before the colour is chosen, so red marks an amount that is negative as
    // it will be displayed.
    if (account.balanceIsNegated()) {
      amount *= -1L;
    }
    
    String nameText;
    // The holding details are appended only for security rows in the detailed layout; every other
    // row shows just the indented name.
    if ((showSecurityBal) && ((account instanceof SecurityAccount))) {
      StringBuilder sb = new StringBuilder(account.getIndentedName());
      sb.append(" ");
      sb.append(InvestUtil.getSecurityBalanceInfo((SecurityAccount)account, shares, asofDate, currency, _dec));
      nameText = sb.toString();
    } else {
      nameText = account.getIndentedName();
    }
    rec.labels[0] = nameText;
    rec.labels[1] = currency.formatFancy(amount, _dec);
    rec.align[0] = RecordRow.ALIGN_LEFT;
    rec.align[1] = RecordRow.ALIGN_RIGHT;
    
    rec.color[0] = RecordRow.COLOR_BLACK;
    rec.color[1] = (amount < 0L ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK);
    
    if (bold) {
      rec.style[0] = RecordRow.STYLE_BOLD;
      rec.style[1] = RecordRow.STYLE_BOLD;
    } else {
      rec.style[0] = RecordRow.STYLE_PLAIN;
      rec.style[1] = RecordRow.STYLE_PLAIN;
    }
    rec.reference = account;
    return rec;
  }
  
  /**
   * Flags the amount column as a subtotal and keeps a reference to the parent account. A null
   * parent gets no negation and no indent.
   */
  private RecordRow getSubtotalRow(String label, Account parentAcct, long amount, CurrencyType currency, boolean bold)
  {
    if ((parentAcct != null) && (parentAcct.balanceIsNegated())) {
      amount *= -1L;
    }
    RecordRow rec = new RecordRow(new String[2], new byte[2], new byte[2], new byte[2], new byte[2]);
    
    // Adds three spaces per level below depth 1; for example depth 3 prefixes six spaces, and the
    // root or a depth-1 parent gets none.
    int start = parentAcct != null ? parentAcct.getDepth() - 1 : 0;
    for (int i = start; i > 0; i--) {
      label = "   " + label;
    }
    rec.labels[0] = label;
    rec.labels[1] = currency.formatFancy(amount, _dec);
    rec.align[0] = RecordRow.ALIGN_LEFT;
    rec.align[1] = RecordRow.ALIGN_RIGHT;
    
    rec.color[0] = RecordRow.COLOR_BLACK;
    rec.color[1] = (amount < 0L ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK);
    
    if (bold) {
      rec.style[0] = RecordRow.STYLE_BOLD;
      rec.style[1] = RecordRow.STYLE_BOLD;
    } else {
      rec.style[0] = RecordRow.STYLE_PLAIN;
      rec.style[1] = RecordRow.STYLE_PLAIN;
    }
    rec.total[1] = RecordRow.TOTAL_SUBTOTAL;
    rec.reference = parentAcct;
    
    return rec;
  }
  
  /**
   * Holds one account's running balance in that account's own currency; conversion happens only
   * when rows are built.
   */
  static class AccountData {
    Account account;
    long amount = 0L;
    
    AccountData() {}
  }
  
  /**
   * Also releases the account list so it does not outlive the report.
   */
  public void goneAway()
  {
    super.goneAway();
    
    if (_accountList != null) {
      _accountList.cleanUp();
    }
  }
}
