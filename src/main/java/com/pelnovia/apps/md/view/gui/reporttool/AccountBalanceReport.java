/*
 * Builds a balance report that lists accounts grouped into sections by type, with a total for each
 * parent account, each section and an overall net worth. getConfigPanel creates the option widgets
 * once, setParameters restores them from a saved StreamTable, and generate reads them back,
 * records the same keys into a new StreamTable and builds the Report. Rows come from
 * addSubAccounts, which walks the account tree under the root, gets each balance through
 * getBalance and converts totals upward into the currency of the level above. generate reads the
 * widget fields directly, so getConfigPanel must have built them first.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.BalanceType;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AccountBalanceReport
  extends ReportGenerator
{
  /**
   * Section account types, indexed by the section number that generateAcctSection receives. Entry
   * i pairs with the header tag at the same index in ACCT_SECTION_HDR_TAGS, so both arrays must
   * keep the same order and length; for example, section 2 selects investment accounts and is
   * headed by "home_invst_balances".
   */
  private static final int[] SECTION_ACCT_TYPES = { Account.ACCOUNT_TYPE_BANK, Account.ACCOUNT_TYPE_CREDIT_CARD, Account.ACCOUNT_TYPE_INVESTMENT, Account.ACCOUNT_TYPE_ASSET, Account.ACCOUNT_TYPE_LIABILITY, Account.ACCOUNT_TYPE_LOAN, Account.ACCOUNT_TYPE_INCOME, Account.ACCOUNT_TYPE_EXPENSE };
  
  /**
   * Resource keys for each section's header and for its total label, parallel to
   * SECTION_ACCT_TYPES.
   */
  private static final String[] ACCT_SECTION_HDR_TAGS = { "home_bank_balances", "home_cc_balances", "home_invst_balances", "home_asset_balances", "home_liability_balances", "home_loan_balances", "report_incomes", "report_expenses" };
  
  private JComboBox balanceChoice = null;
  /**
   * Entries backing balanceChoice. setParameters selects an entry by its enum ordinal, so each
   * entry is expected to sit at the index equal to that ordinal.
   */
  private BalanceTypeChoice[] balanceTypeChoices = null;
  /**
   * Read only for the current balance type; the balanceChoice listener enables it only while that
   * type is chosen.
   */
  private JDateField asofField = null;
  /**
   * Account picker whose AccountFilter decides which accounts reach the report; its filter is
   * replaced whenever the categories box toggles.
   */
  private AccountSelectList _accountList;
  private JComboBox currencyChoice = null;
  private CurrencyModel currencyModel = null;
  private JCheckBox allAccountsCheckbox = null;
  /**
   * When cleared, zero-balance accounts are flagged in the account list, and leaf accounts with a
   * zero balance are dropped from the report.
   */
  private JCheckBox zeroBalCheckbox = null;
  
  public String getName() { return mdGUI.getStr("report_balances"); }
  
  /**
   * Builds the widgets only on reset or when no panel exists yet, so repeated calls return the
   * same panel and keep the user's choices.
   */
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    if ((reset) || (this._configPanel == null))
    {
      setupConfigPanel(reset);
      this.balanceTypeChoices = new BalanceTypeChoice[] { new BalanceTypeChoice(this.mdGUI, BalanceType.CURRENT_BALANCE), new BalanceTypeChoice(this.mdGUI, BalanceType.BALANCE), new BalanceTypeChoice(this.mdGUI, BalanceType.CLEARED_BALANCE) };
      

      this.balanceChoice = new JComboBox(this.balanceTypeChoices);
      

      UserPreferences prefs = this.mdGUI.getMain().getPreferences();
      this.asofField = new JDateField(prefs.getShortDateFormatter());
      

      // The currency model is built over the root's currency table; generate reads this combo as
      // the report currency even when its row is hidden.
      this.currencyModel = new CurrencyModel(this.rootAccount.getCurrencyTable(), 0);
      this.currencyChoice = new JComboBox(this.currencyModel);
      
      this.zeroBalCheckbox = new JCheckBox(this.mdGUI.getStr("show_zero_bal_accts"), false);
      // Recomputes which accounts are flagged as zero balance each time the box changes.
      this.zeroBalCheckbox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          AccountBalanceReport.this.markZeroBalanceAccounts(AccountBalanceReport.this.zeroBalCheckbox.isSelected());
        }
      });
      // Must exist before setupAccountSelector runs, because buildAccountFilter reads its selected
      // state.
      this.allAccountsCheckbox = new JCheckBox(this.mdGUI.getStr("report_include_categories"), false);
      // Rebuilds the filter so income and expense types are added or removed, passing the old
      // filter so earlier deselections survive.
      this.allAccountsCheckbox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          AccountFilter existing = AccountBalanceReport.this._accountList.getAccountFilter();
          AccountBalanceReport.this._accountList.setAccountFilter(AccountBalanceReport.this.buildAccountFilter(existing));
        }
      });
      setupAccountSelector();
      

      // Grid row counter; each field placement increments it, so the optional currency row shifts
      // every row below it down by one.
      int y = 0;
      this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "balance_type")), GridC.getc(1, y).label());
      

      this._configPanel.add(this.balanceChoice, GridC.getc(2, y++).field());
      this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "report_asofdate")), GridC.getc(1, y).label());
      this._configPanel.add(this.asofField, GridC.getc(2, y++).field());
      // The currency row appears only with multi-currency enabled; otherwise currencyChoice stays
      // hidden but generate still reads it.
      if (this.mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "currency")), GridC.getc(1, y).label());
        this._configPanel.add(this.currencyChoice, GridC.getc(2, y++).field());
      }
      this._configPanel.add(this.zeroBalCheckbox, GridC.getc(2, y++).field());
      this._accountList.layoutComponentUI();
      // Only the account list takes the extra space, with a weight of 1 in both directions.
      this._configPanel.add(this._accountList.getView(), GridC.getc(2, y++).field().wxy(1.0F, 1.0F).fillboth());
      this._configPanel.add(this.allAccountsCheckbox, GridC.getc(2, y).field());
      

      // Other balance types ignore the date, so the as-of field is enabled only for the current
      // balance type.
      this.balanceChoice.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          BalanceType balanceType = ((BalanceTypeChoice)AccountBalanceReport.this.balanceChoice.getSelectedItem()).getValue();
          AccountBalanceReport.this.asofField.setEnabled(BalanceType.CURRENT_BALANCE.equals(balanceType));
        }
      });
    }
    return this._configPanel;
  }
  

  /**
   * Applies saved report options to the widgets, calling getConfigPanel first so they exist. A
   * reset signal rebuilds the widgets and substitutes default settings.
   */
  public void setParameters(StreamTable settings)
  {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    
    settings = checkForDefaultSettings(settings, reset);
    

    // Matches on the stored config key; a key that matches no entry leaves the combo unchanged.
    String balanceTypeKey = settings.getStr("balance", BalanceType.DEFAULT.getConfigKey());
    if (this.balanceTypeChoices != null) {
      for (int i = 0; i < this.balanceTypeChoices.length; i++) {
        if (this.balanceTypeChoices[i].getValue().getConfigKey().equals(balanceTypeKey)) {
          this.balanceChoice.setSelectedIndex(this.balanceTypeChoices[i].getValue().ordinal());
          break;
        }
      }
    }
    

    // Both "today" and a missing key resolve to the date at run time, so a report saved as of
    // today rolls forward when reopened. Any other value is parsed, with the field's current date
    // as the fallback.
    if (settings.containsKey("as_of")) {
      String dateStr = settings.getStr("as_of", "today");
      if ("today".equals(dateStr)) {
        this.asofField.setDateInt(Util.getStrippedDateInt());
      } else {
        this.asofField.setDateInt(MDURLUtil.getDate(settings, "as_of", this.asofField.getDateInt()));
      }
    } else {
      this.asofField.setDateInt(Util.getStrippedDateInt());
    }
    // An id under "to_curr_id" takes precedence over a ticker under "currency"; an id or ticker
    // that matches nothing leaves the selection unchanged.
    if (settings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType)this.currencyChoice.getSelectedItem();
      String currIdString = settings.getStr("to_curr_id", ct.getIDString());
      CurrencyType currencyType = this.ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        this.currencyChoice.setSelectedItem(currencyType);
      }
    } else if (settings.containsKey("currency")) {
      CurrencyType ct = (CurrencyType)this.currencyChoice.getSelectedItem();
      String currType = settings.getStr("currency", ct.getTickerSymbol());
      CurrencyType currencyType = this.mdGUI.getCurrentAccount().getCurrencyTable().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        this.currencyChoice.setSelectedItem(currencyType);
      }
    }
    

    // setSelected fires the item listeners when the state changes, so the account filter is
    // rebuilt and the zero-balance marks recomputed before the saved account selection below is
    // applied to the rebuilt list.
    this.allAccountsCheckbox.setSelected(settings.getBoolean("all_accounts", false));
    this.zeroBalCheckbox.setSelected(settings.getBoolean("inc_zero_balances", true));
    

    if (settings.containsKey("accounts")) {
      GraphReportUtil.selectIndices(settings.getStr("accounts", ""), this._accountList);
    }
  }
  

  /**
   * Builds the report from the widget state and records the same settings into config, under the
   * keys setParameters reads, before storing them with the report.
   */
  public Object generate()
  {
    StreamTable config = new StreamTable();
    
    BalanceTypeChoice balanceKeyChoice = (BalanceTypeChoice)this.balanceChoice.getSelectedItem();
    int balanceTypeIndex = balanceKeyChoice.getValue().ordinal();
    config.put("balance", balanceKeyChoice.getValue().getConfigKey());
    

    loadSettingsFromPreferences();
    

    // Only the current balance type uses a date. For the other types asofDate becomes -1, which
    // later selects the undated convertValue call and makes getSecurityNotes use today's date.
    boolean useAsOfDate = BalanceType.CURRENT_BALANCE.equals(balanceKeyChoice.getValue());
    int asofDate = this.asofField.getDateInt();
    boolean isToday = false;
    if (useAsOfDate) {
      // Storing "today" rather than the number lets a reopened report follow the calendar; isToday
      // also lets getBalance read the account's current balance directly.
      if (asofDate == Util.getStrippedDateInt()) {
        config.put("as_of", "today");
        isToday = true;
      } else {
        MDURLUtil.putDate(config, "as_of", asofDate);
      }
    } else {
      asofDate = -1;
    }
    

    AccountFilter accountFilter = this._accountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(this._accountList));
    CurrencyType baseCurrency = (CurrencyType)this.currencyChoice.getSelectedItem();
    config.put("to_curr_id", baseCurrency.getIDString());
    boolean includeZeroBals = this.zeroBalCheckbox.isSelected();
    boolean showAllAccounts = this.allAccountsCheckbox.isSelected();
    config.put("all_accounts", showAllAccounts);
    config.put("inc_zero_balances", includeZeroBals);
    

    // The included accounts decide which sections appear and whether a notes column is needed.
    List<Account> accountSet = accountFilter.buildIncludedAccountList(this.rootAccount);
    

    Report rpt = null;
    // The report has three columns, weighted 40/25/35, when hasNotesColumn says notes are needed;
    // otherwise it has two, weighted 40/30.
    if (hasNotesColumn(accountSet, baseCurrency)) {
      rpt = new Report(new String[] { this.mdGUI.getStr("account"), balanceKeyChoice.toString(), this.mdGUI.getStr("notes") });
      rpt.setColumnWeight(0, 40);
      rpt.setColumnWeight(1, 25);
      rpt.setColumnWeight(2, 35);
    } else {
      rpt = new Report(new String[] { this.mdGUI.getStr("account"), balanceKeyChoice.toString() });
      rpt.setColumnWeight(0, 40);
      rpt.setColumnWeight(1, 30);
    }
    setColumnWeightsFromWidths(rpt);
    rpt.setTitle(getName());
    // With a date, the subtitle uses the field's text; otherwise it shows today's date in the
    // short format.
    if (useAsOfDate) {
      rpt.setSubTitle(UiUtil.getLabelText(this.mdGUI, "as_of") + this.asofField.getText());
    } else {
      StringBuilder builder = new StringBuilder(UiUtil.getLabelText(this.mdGUI, "table_column_date"));
      CustomDateFormat dateFormat = this.mdGUI.getPreferences().getShortDateFormatter();
      builder.append(dateFormat.format(Util.getStrippedDateInt()));
      rpt.setSubTitle(builder.toString());
    }
    

    // Sections 0 to 5 run in SECTION_ACCT_TYPES order, each only when some included account has
    // that type. Each returns its total already converted into baseCurrency.
    long netWorth = 0L;
    if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_BANK))
      netWorth += generateAcctSection(rpt, 0, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, false, asofDate, isToday);
    if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_CREDIT_CARD))
      netWorth += generateAcctSection(rpt, 1, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, false, asofDate, isToday);
    if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_INVESTMENT))
      netWorth += generateAcctSection(rpt, 2, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, false, asofDate, isToday);
    if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_ASSET))
      netWorth += generateAcctSection(rpt, 3, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, false, asofDate, isToday);
    if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_LIABILITY))
      netWorth += generateAcctSection(rpt, 4, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, false, asofDate, isToday);
    if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_LOAN)) {
      netWorth += generateAcctSection(rpt, 5, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, false, asofDate, isToday);
    }
    // Income and expense sections exist only when categories are included, and they pass
    // negate=true so their balances flip sign; an expense balance of 500 adds -500 to netWorth.
    if (showAllAccounts) {
      if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_INCOME)) {
        netWorth += generateAcctSection(rpt, 6, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, true, asofDate, isToday);
      }
      if (hasAnyOfType(accountSet, Account.ACCOUNT_TYPE_EXPENSE)) {
        netWorth += generateAcctSection(rpt, 7, accountFilter, baseCurrency, balanceTypeIndex, includeZeroBals, true, asofDate, isToday);
      }
    }
    

    // A blank row separates the sections from the overall total, which is shown in the base
    // currency.
    rpt.addRow(RecordRow.BLANK_ROW);
    rpt.addRow(getTotalRow(netWorth, baseCurrency));
    

    storeReportSettings(config, rpt);
    return rpt;
  }
  

  /**
   * A notes column is needed when any investment account is included, when no base currency is
   * chosen, or when any included account's currency differs from baseCurrency. For example, all
   * accounts in the base currency with no investments gives false and a two-column report.
   */
  private boolean hasNotesColumn(List<Account> accountList, CurrencyType baseCurrency)
  {
    if ((!hasAnyOfType(accountList, Account.ACCOUNT_TYPE_INVESTMENT)) && (baseCurrency != null)) {
      for (Account selectedAcct : accountList) {
        if (!baseCurrency.equals(selectedAcct.getCurrencyType())) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
  

  /**
   * Releases the currency model and the account list along with the generator's own resources.
   */
  public void goneAway()
  {
    super.goneAway();
    if (this.currencyModel != null)
      this.currencyModel.goneAway();
    if (this._accountList != null) {
      this._accountList.cleanUp();
    }
  }
  

  /**
   * A linear scan over the given list; an empty list gives false.
   */
  private boolean hasAnyOfType(List<Account> accountList, int accountType)
  {
    for (Account account : accountList) {
      if (account.getAccountType() == accountType) {
        return true;
      }
    }
    return false;
  }
  

  /**
   * Flags zero-balance accounts in the selector's special display, whose tooltip is set in
   * setupAccountSelector. With zero balances included, the flag set is simply cleared.
   */
  private void markZeroBalanceAccounts(boolean includeZeroBalance)
  {
    if (includeZeroBalance) {
      this._accountList.setSpecialDisplayFilter(null);
    } else {
      this._accountList.setSpecialDisplayFilter(null);
      // Copies the current filter and resets it before including the zero-balance accounts found
      // below.
      AccountFilter specialFilter = new AccountFilter(this._accountList.getAccountFilter());
      specialFilter.reset();
      List<Account> accountList = this._accountList.getAccountFilter().getFullList().getFullAccountList();
      BalanceTypeChoice balanceKeyChoice = (BalanceTypeChoice)this.balanceChoice.getSelectedItem();
      int balanceType = balanceKeyChoice.getValue().ordinal();
      boolean useAsOfDate = BalanceType.CURRENT_BALANCE.equals(balanceKeyChoice.getValue());
      // Uses the same balance type and as-of date as generate would, with negate false, since only
      // a zero result matters.
      int asofDate = useAsOfDate ? this.asofField.getDateInt() : -1;
      boolean isToday = asofDate == Util.getStrippedDateInt();
      for (Account account : accountList) {
        // Every account in the full list is checked, nested ones included, each on its own balance
        // without its children.
        if (getBalance(this.rootAccount, account, balanceType, false, asofDate, isToday) == 0L) {
          specialFilter.include(account);
        }
      }
      this._accountList.setSpecialDisplayFilter(specialFilter);
    }
  }
  

  /**
   * Builds the initial filter with no previous filter, so no exclusions are carried over.
   */
  private void setupAccountSelector()
  {
    AccountFilter accountFilter = buildAccountFilter(null);
    this._accountList = new AccountSelectList(this.mdGUI);
    this._accountList.setAccountFilter(accountFilter);
    this._accountList.setSpecialDisplayToolTip(this.mdGUI.getStr("zero_bal_asof_tip"));
  }
  
  /**
   * Rebuilds the filter for the current state of the categories box; income and expense types are
   * allowed only when it is checked.
   */
  private AccountFilter buildAccountFilter(AccountFilter existing) {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    boolean showAllAccounts = this.allAccountsCheckbox.isSelected();
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
    if (showAllAccounts) {
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
      accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
    }
    
    // The full account list is built from this new filter and attached to it, so the selector
    // lists accounts of the allowed types.
    FullAccountList fullAccountList = new FullAccountList(this.rootAccount, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    

    // Carries over deselections. An account is excluded again only if its type was allowed before
    // and the old filter rejected it; newly allowed income or expense accounts keep the new
    // filter's default.
    if (existing != null) {
      Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
      List<Account> accounts = accountFilter.buildIncludedAccountList(this.rootAccount);
      for (Account account : accounts) {
        if ((previouslyAllowedTypes.contains(Integer.valueOf(account.getAccountType()))) && 
          (!existing.filter(account))) {
          accountFilter.exclude(account);
        }
      }
    }
    
    return accountFilter;
  }
  
  /**
   * acctType here is a section index into SECTION_ACCT_TYPES, not an account type constant. Adds
   * the section's account rows and, only if any row was added, inserts a blank row and the header
   * at the starting position and appends the section total. Returns the section total in
   * baseCurrency.
   */
  private long generateAcctSection(Report rpt, int acctType, AccountFilter accountFilter, CurrencyType baseCurrency, int balanceType, boolean includeZeroBals, boolean negate, int asofDate, boolean isToday)
  {
    int origRow = rpt.getRowCount();
    long acctTypeTotal = addSubAccounts(rpt, this.rootAccount, acctType, accountFilter, baseCurrency, balanceType, true, includeZeroBals, negate, asofDate, isToday);
    if (rpt.getRowCount() != origRow) {
      // The blank row goes in first at origRow, so the header inserted at origRow + 1 lands
      // between it and the first account row.
      rpt.insertRow(RecordRow.BLANK_ROW, origRow);
      rpt.insertRow(getSectionHeader(acctType), origRow + 1);
      rpt.addRow(getSectionTotalRow(acctTypeTotal, baseCurrency, acctType));
    }
    return acctTypeTotal;
  }
  
  /**
   * Header text sits in the first column only; the same tag also labels the section total.
   */
  private RecordRow getSectionHeader(int acctType) {
    return new RecordRow(new String[] { this.mdGUI.getStr(ACCT_SECTION_HDR_TAGS[acctType]), "", "" }, new byte[] { 1, 1, 1 }, null, new byte[] { 2, 2, 2 }, null);
  }
  

  /**
   * Overall total row in the report currency, with the currency name in the third column; the
   * amount column's style code differs for negative values.
   */
  private RecordRow getTotalRow(long amount, CurrencyType curr)
  {
    return new RecordRow(new String[] { this.mdGUI.getStr("report_total"), curr.formatFancy(amount, this._dec), curr.getName() }, new byte[] { 1, 2, 1 }, new byte[] { 1, amount < 0L ? (byte) 2 : (byte) 1, 1 }, new byte[] { 2, 2, 2 }, new byte[] { 2, 2, 0 });
  }
  

  /**
   * The section total is labelled as the header text followed by " - " and the total string, and
   * its amount is prefixed with a space.
   */
  private RecordRow getSectionTotalRow(long amount, CurrencyType curr, int acctType)
  {
    return new RecordRow(new String[] { this.mdGUI.getStr(ACCT_SECTION_HDR_TAGS[acctType]) + " - " + this.mdGUI.getStr("total"), " " + curr.formatFancy(amount, this._dec), curr.getName() }, new byte[] { 1, 2, 1 }, new byte[] { 1, amount < 0L ? (byte) 2 : (byte) 1, 1 }, new byte[] { 2, 2, 2 }, new byte[] { 1, 1, 0 });
  }
  

  /**
   * The parent account's own balance plus its children's, in the parent's currency, with the
   * account kept as the row reference.
   */
  private RecordRow getAccountTotalRow(Account acct, long amount)
  {
    CurrencyType curr = acct.getCurrencyType();
    RecordRow result = new RecordRow(new String[] { acct.getIndentedName() + " - " + this.mdGUI.getStr("total"), curr.formatFancy(amount, this._dec), curr.getName() }, new byte[] { 1, 2, 1 }, new byte[] { 1, amount < 0L ? (byte) 2 : (byte) 1, 1 }, new byte[] { 4, 4, 4 }, new byte[] { 1, 1, 0 });
    result.reference = acct;
    return result;
  }
  

  /**
   * amt is in acct's own currency. Security rows are converted to baseCurrency, which in nested
   * calls is the parent's currency, and carry holdings info as notes; other rows show the amount
   * in their own currency, with its name as notes.
   */
  private RecordRow getAccountRow(Account acct, long amt, CurrencyType baseCurrency, int asofDate)
  {
    String amount;
    
    String notes;
    if (acct.getAccountType() == Account.ACCOUNT_TYPE_SECURITY) {
      long convertedAmt = CurrencyUtil.convertValue(amt, acct.getCurrencyType(), baseCurrency, asofDate);
      amount = baseCurrency.formatFancy(convertedAmt, this._dec);
      notes = getSecurityNotes((SecurityAccount)acct, amt, baseCurrency, asofDate);
    } else {
      amount = acct.getCurrencyType().formatFancy(amt, this._dec);
      notes = acct.getCurrencyType().getName();
    }
    RecordRow result = new RecordRow(new String[] { acct.getIndentedName(), amount, notes }, new byte[] { 1, 2, 1 }, new byte[] { 1, amt < 0L ? (byte) 2 : (byte) 1, 1 }, null, null);
    

    result.reference = acct;
    return result;
  }
  

  /**
   * Notes for a security: the currency name, two spaces, then balance info from InvestUtil for the
   * as-of date, or for today when asofDate is not positive.
   */
  private String getSecurityNotes(SecurityAccount acct, long amt, CurrencyType baseCurrency, int asofDate)
  {
    StringBuilder builder = new StringBuilder(baseCurrency.getName());
    builder.append("  ");
    int date = asofDate > 0 ? asofDate : Util.getStrippedDateInt();
    builder.append(InvestUtil.getSecurityBalanceInfo(acct, amt, date, baseCurrency, this._dec));
    return builder.toString();
  }
  
  /**
   * Maps the index through BalanceType.fromInt. The current balance uses the stored current
   * balance when isToday and otherwise computes it for asofDate; the plain balance uses
   * getBalance; any other type falls through to the cleared balance. negate multiplies the result
   * by -1.
   */
  private static long getBalance(RootAccount root, Account acct, int balanceType, boolean negate, int asofDate, boolean isToday) {
    long multiplier = negate ? -1L : 1L;
    BalanceType type = BalanceType.fromInt(balanceType);
    switch (type) {
    case CURRENT_BALANCE: 
      if (isToday) {
        return multiplier * acct.getCurrentBalance();
      }
      return multiplier * AccountUtil.getBalanceAsOfDate(root, acct, asofDate);
    
    case BALANCE: 
      return multiplier * acct.getBalance();
    }
    
    return multiplier * acct.getClearedBalance();
  }
  

  /**
   * Recursively adds rows for acct's children and returns their combined value converted into
   * returnCurr. At the top level filter is true and only children of the section's type are taken;
   * deeper levels pass false, so a child of any type shows under its parent.
   */
  private long addSubAccounts(Report rpt, Account acct, int acctType, AccountFilter accountFilter, CurrencyType returnCurr, int balanceType, boolean filter, boolean includeZeroBals, boolean negate, int asofDate, boolean isToday)
  {
    long totalVal = 0L;
    for (int i = 0; i < acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      int subType = subAcct.getAccountType();
      boolean isDifferentType = subType != SECTION_ACCT_TYPES[acctType];
      if ((!filter) || (!isDifferentType))
      {

        boolean isDisplayedType = accountFilter.isAllowedType(subType);
        // A child whose type the filter does not allow is still shown; a child of an allowed type
        // is shown only if the filter accepts it.
        if ((!isDisplayedType) || (accountFilter.filter(subAcct)))
        {

          CurrencyType acctCurr = subAcct.getCurrencyType();
          long acctVal = getBalance(this.rootAccount, subAcct, balanceType, negate, asofDate, isToday);
          

          // currentRow is the count after adding, so the child's row sits at currentRow - 1 and
          // any rows added after it belong to its descendants.
          rpt.addRow(getAccountRow(subAcct, acctVal, returnCurr, asofDate));
          int currentRow = rpt.getRowCount();
          // Descendants are totalled in the child's own currency, because acctCurr is passed as
          // their returnCurr.
          long subAcctsVal = addSubAccounts(rpt, subAcct, acctType, accountFilter, acctCurr, balanceType, false, includeZeroBals, negate, asofDate, isToday);
          

          int numSubAccts = rpt.getRowCount() - currentRow;
          // With descendant rows, a total row follows; for example, an own balance of 50 plus
          // descendants of 20 shows 70 in the child's currency. A leaf with a zero balance is
          // removed again when zero balances are excluded.
          if (numSubAccts > 0) {
            rpt.addRow(getAccountTotalRow(subAcct, acctVal + subAcctsVal));
          } else if ((numSubAccts == 0) && (acctVal == 0L) && (!includeZeroBals)) {
            rpt.removeRow(currentRow - 1);
          }
          // A positive as-of date converts at that date's rate; -1 uses the undated conversion.
          if (asofDate > 0) {
            totalVal += CurrencyTable.convertValue(subAcctsVal + acctVal, acctCurr, returnCurr, asofDate);
          } else {
            totalVal += CurrencyTable.convertValue(subAcctsVal + acctVal, acctCurr, returnCurr);
          }
        }
      }
    }
    return totalVal;
  }
}
