/*
 * Builds a transaction report for one account, that account plus its subaccounts, or every
 * account, over a chosen date range, optionally filtered by tags and subtotaled by period,
 * account, payee or check number. getConfigPanel creates the Swing controls, setParameters loads
 * saved settings into them, and generate reads them back, gathers matching transactions, writes
 * rows into a Report and records its settings. When there is no tag filter and the grouping is
 * none, day, week, month or year, the report has eight columns ending in a running balance;
 * otherwise it has seven. Each data row carries a ReportRowItem holding an amount and an include
 * flag, and the subtotal passes and the total row add only the flagged amounts. The currencyType
 * field is set during generate and then read by the split and subtotal helpers, so those helpers
 * only format correctly after generate has chosen it.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * a report that summarizes transactions in an account
 * or multiple accounts
 */
public class TxnReport extends ReportGenerator {

    /**
     * Rebuilt each time the config panel is reset; the previous selector is told goneAway before
     * it is replaced, and goneAway on this report passes the same call on.
     */
    private AccountSelector  accountChoice       = null;
    private JCheckBox        incSubAcctsCheckbox;
    private JCheckBox        showMemoCheckbox;
    private JCheckBox        allAccountsCheckbox;
    private JComboBox        subtotalByChoice;
    private TxnTagsField     tagsField;
    private JCheckBox        filterTagsCheckbox;
  /**
   * Chooses between formatFancy and formatSemiFancy in formatAmount; the total row ignores this
   * and always uses formatFancy.
   */
  private boolean fancyAmounts = true;
  /**
   * Report currency for the current generate run: the selected account's currency, or the base
   * currency when all accounts are shown or the matched transactions mix currencies. addSplitRow
   * and the subtotal passes format with it.
   */
  private CurrencyType currencyType = null;

  public String getName() { return mdGUI.getStr("report_transactions"); }

  public boolean isDefaultLandscape() { return true; }

  /**
   * Central formatter for row amounts and subtotals, so that every cell except the total row
   * follows one formatting style.
   */
  private String formatAmount(CurrencyType curr, long amt, char decimalChar) {
    return fancyAmounts ? curr.formatFancy(amt, decimalChar) : curr.formatSemiFancy(amt, decimalChar);
  }

  /**
   * Synchronized so that two callers cannot build the panel at the same time. The controls are
   * created only on the first call or when reset is true; otherwise the existing panel and its
   * current selections come back unchanged.
   */
  public synchronized JPanel getConfigPanel(boolean reset) {
    if(reset||_configPanel==null) {
      setupConfigPanel(reset);

      UserPreferences prefs = mdGUI.getMain().getPreferences();
      dec = prefs.getDecimalChar();

      showMemoCheckbox           = new JCheckBox(mdGUI.getStr("show_memo"),          false);
      allAccountsCheckbox        = new JCheckBox(mdGUI.getStr("all_accounts"),       false);
      incSubAcctsCheckbox        = new JCheckBox(mdGUI.getStr("inc_subaccts"),       true);

     DefaultAcctSearch accts = new DefaultAcctSearch();
      accts.showAllAccountTypes();
      accts.setShowRootAccounts(false);
      accts.setFormatMethod(0);
      // Releases the old selector before a reset replaces it, so that only the newest one stays
      // active.
      if (accountChoice != null) accountChoice.goneAway();
      accountChoice = new AccountSelector(mdGUI, rootAccount, accts);
      accountChoice.setTypeable(false);
      // select the first account in the list:
      accountChoice.selectFirstAccount();
    
      filterTagsCheckbox = new JCheckBox(mdGUI.getStr("filter_by_tag")+": ",false);
      tagsField          = new TxnTagsField(mdGUI,rootAccount);
    
      // The position of each item is the groupBy code used everywhere else: 0 none, 1 day, 2 week,
      // 3 month, 4 year, 5 account, 6 payee, 7 check number. Adding or reordering items changes
      // those codes and also the saved "group_by" values.
      subtotalByChoice = new JComboBox();
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_chknum"));

      // Grid row counter; a label and its field share one row, and only the field's add moves y on
      // to the next row.
      int y = 1;
      _configPanel.setBorder(new EmptyBorder(6,6,6,6));
      _configPanel.add(allAccountsCheckbox, GridC.getc(2, y++).field());
      _configPanel.add(new JLabel(mdGUI.getStr("report_account")+": "), GridC.getc(1, y).label());
      _configPanel.add(accountChoice, GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
      _configPanel.add(incSubAcctsCheckbox, GridC.getc(2, y++).field());
      _configPanel.add(showMemoCheckbox, GridC.getc(2,y++).field());
      _configPanel.add(subtotalByChoice, GridC.getc(2, y++).field());
      _configPanel.add(filterTagsCheckbox,GridC.getc(1,y).label());
      _configPanel.add(tagsField,         GridC.getc(2,y++).field());
      // The strut has vertical weight 1 and takes up the spare height, which keeps the controls
      // packed at the top.
      _configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y++).wy(1.0f));

      // Only the user's clicks reach these listeners; setParameters syncs the enabled states
      // itself after loading values.
      filterTagsCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          tagsField.setEnabled(filterTagsCheckbox.isSelected());
        }
      });
  
      allAccountsCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          accountChoice.setEnabled(!allAccountsCheckbox.isSelected());
        }
      });
    }
    return _configPanel;
  }

  /**
   * getConfigPanel must run first, because a reset rebuilds the controls that the rest of this
   * method writes into. Each setting is applied only when its key is present, so a missing key
   * leaves the control's current or default value.
   */
  public void setParameters(StreamTable settings)  {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    settings = checkForDefaultSettings(settings, reset);
    _dateRanger.loadFromParameters(settings);

    if(settings.containsKey("account")) {
      String acctName = settings.getStr("account", "");
      accountChoice.setSelectedAccountByName(acctName);
    }

    if(settings.containsKey("group_by")) {
      // The stored index is used directly as the combo selection, so it has to be one of the codes
      // 0 to 7 listed for subtotalByChoice.
      subtotalByChoice.setSelectedIndex(settings.getInt("group_by", 0));
    }

    if(settings.containsKey("all_accounts")) {
      allAccountsCheckbox.setSelected(settings.getBoolean("all_accounts", false));
    }

    if(settings.containsKey("show_memos")) {
      showMemoCheckbox.setSelected(settings.getBoolean("show_memos", false));
    }

    if(settings.containsKey("include_subaccounts")) {
      incSubAcctsCheckbox.setSelected(settings.getBoolean("include_subaccounts", false));
    }

    // The tag filter is on exactly when a "tags" key exists, which matches generate storing that
    // key only while filtering is on.
    String tag_ids = settings.getStr("tags",null);
    filterTagsCheckbox.setSelected(tag_ids!=null);
    tagsField.setEnabled(filterTagsCheckbox.isSelected());
    tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tag_ids));
    
    // A programmatic setSelected raises no ActionEvent, so the listener that normally enables or
    // disables the account selector does not run and is repeated here.
    accountChoice.setEnabled(!allAccountsCheckbox.isSelected());
  }

  /**
   * Today's stripped date, fixed when this object is built; it is passed as the third argument of
   * every adjustValueForSplitsInt call.
   */
  private int asofDate = Util.getStrippedDateInt();
  private char dec;

  /**
   * Reads the controls into config, which later becomes the report URI and the stored settings,
   * picks the layout, collects the matching transactions, builds rows in one of two modes, then
   * adds subtotals and a total.
   */
  public Object generate() {
    StreamTable config = new StreamTable();

    int groupBy = subtotalByChoice.getSelectedIndex();
    config.put("group_by", groupBy);

    Account account = accountChoice.getSelectedAccount();
    // With nothing selected the root account is used, so account is never null below.
    if(account==null) account = rootAccount;
    config.put("account",URLEncoder.encode(account.toString()));

    _dateRanger.storeToParameters(config);
    DateRange dateRange = _dateRanger.getDateRange();
    
    boolean filterTags = filterTagsCheckbox.isSelected();
    TxnTag[] tags = tagsField.getSelectedTags();
    // Tags are stored only while filtering; setParameters reads the presence of the key as the
    // filter switch.
    if (filterTags) config.put("tags",TxnTagSet.getIDStringForTags(tags));    
    
    boolean allAccounts = allAccountsCheckbox.isSelected();
    config.put("all_accounts", allAccounts);

    boolean includeTxnsInSubAccounts = incSubAcctsCheckbox.isSelected();
    config.put("include_subaccounts", includeTxnsInSubAccounts);

    boolean includeMemos = showMemoCheckbox.isSelected();
    config.put("show_memos", includeMemos);

    // if this is an investment account, we don't include sub-accounts
    if(account!=null && account instanceof InvestmentAccount) {
      includeTxnsInSubAccounts = false;
    }

    // running balances are only shown when grouping by none, day, week, month or year
    boolean hasRunningBalance =
           !filterTags &&
            (groupBy==0
          || groupBy==1
          || groupBy==2
          || groupBy==3
          || groupBy==4);

    Report rpt;
    if(hasRunningBalance) {
      rpt = new Report(new String[]
      {mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_date"),
       mdGUI.getStr("table_column_checknum"), mdGUI.getStr("table_column_description"), mdGUI.getStr("category"),
       mdGUI.getStr("table_column_clearedchar"), mdGUI.getStr("table_column_amount"),
       mdGUI.getStr("table_column_balance")});
    }
    else {
      rpt = new Report(new String[]
      {mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_date"),
       mdGUI.getStr("table_column_checknum"), mdGUI.getStr("table_column_description"), mdGUI.getStr("category"),
       mdGUI.getStr("table_column_clearedchar"), mdGUI.getStr("table_column_amount")});
    }

      UserPreferences  prefs          = mdGUI.getMain().getPreferences();
      CustomDateFormat dateFormat     = prefs.getShortDateFormatter();
      dec = prefs.getDecimalChar();

    CurrencyTable currencyTable = rootAccount.getCurrencyTable();

    // Sets the starting currency; the collection loop below may still replace it with the base
    // currency.
    if(!allAccounts) {
      rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName())+account.getFullAccountName());
      currencyType = account.getCurrencyType();
    }
    else {
      rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName())+mdGUI.getStr("all_accounts"));
      currencyType = currencyTable.getBaseType();
    }

    rpt.setSubTitle(dateRange.format(dateFormat));
    // Column indexes: 0 account, 1 date, 2 check number, 3 description, 4 category, 5 cleared, 6
    // amount, 7 balance, where the balance column exists only with a running balance.
    rpt.setMaxColumnWidth   (5, 18);
    rpt.setColumnWeight     (0, 15);
    rpt.setColumnWeight     (1, 15);
    rpt.setColumnWeight     (2, 8);
    rpt.setColumnWeight     (3, 30);
    rpt.setColumnWeight     (4, 15);
    rpt.setColumnWeight     (6, 12);
    if(hasRunningBalance) rpt.setColumnWeight     (7, 15);

    // if we have mixed currencies, totals are converted to the base currency
    CurrencyType totalCurrency = currencyType;

    // combine all the transactions that meet the filters
    TxnSet txnSet = new TxnSet();
    // Stays true only while every matched transaction's account uses currencyType; a single
    // mismatch switches both totalCurrency and currencyType to the base currency.
    boolean sameCurrency = true;
    for(Enumeration txns = rootAccount.getTransactionSet().getAllTransactions(); txns.hasMoreElements(); ) {
      AbstractTxn txn = (AbstractTxn)txns.nextElement();
      // A transaction matches if all accounts are selected, if subaccounts are included and the
      // account is an ancestor of the transaction's account, or if the account is the same. The
      // date range is not checked here, so transactions outside the range are collected too.
      if(allAccounts
        || (includeTxnsInSubAccounts && account.isAncestorOf(txn.getAccount()))
        || account.equals(txn.getAccount())) {
        txnSet.addTxn(txn);
        // see if we have mixed currencies
        if(sameCurrency && !currencyType.equals(txn.getAccount().getCurrencyType())) sameCurrency = false;
      }

    }

    // not same, so get the base and use it when totaling!
    if(!sameCurrency) totalCurrency = currencyType = currencyTable.getBaseType();

    // we keep a running balance at times below...
    long balance = 0L;

    // Running-balance mode needs date order, because the balance is built up one row after
    // another; sort key 7 is passed to AccountUtil for this.
    if (hasRunningBalance) {
      AccountUtil.sortTransactions(txnSet, 7);

      // The starting point matches the scope of the collected transactions: the recursive start
      // balance when subaccounts were added, the account's own start balance otherwise.
      if(includeTxnsInSubAccounts) {
        balance = account.getRecursiveStartBalance();
      }
      else {
        balance = account.getStartBalance();
      }

      // Makes sure the starting-balance row is emitted only once.
      boolean firstMatch = true;
      for(int i = 0; i < txnSet.getSize(); i++) {
        AbstractTxn     txn  = txnSet.getTxnAt(i);
        int         date = txn.getDateInt();
        CurrencyType txnCurr = txn.getAccount().getCurrencyType();

        // The starting-balance row is emitted once, just before the first transaction inside the
        // range. By then balance holds the account's start balance plus every earlier transaction,
        // because the accumulation below runs for transactions before the range too. If nothing falls
        // in the range, no starting row is added.
        if(firstMatch && dateRange.containsInt(date)) {
          rpt.addRow(getStartingBalanceRow(dateFormat.format(dateRange.getStartDateInt()),
              totalCurrency, balance));
          firstMatch = false;
        }

        // adjust the value for splits before converting the currency
        if(dateRange.containsInt(date) || date < dateRange.getStartDateInt())
          balance += CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate),
              txnCurr, totalCurrency, date);

        // don't add any rows that aren't in the range
        if(dateRange.containsInt(date)) {
          // set up the row
          RecordRow rec = new RecordRow(new String[8],  new byte[8],  new byte[8],  new byte[8], null);

          // Uses the first counterpart's account for the category column; fillInTxnColumns swaps
          // in a split label when there are several counterparts.
          fillInTxnColumns(txn, txn.getOtherTxn(0).getAccount(), dateFormat, rec);

          // put the amount in the "amount" column, converted to the correct currency
          // as needed
          long amt = CurrencyUtil.convertValue(
              txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate),
              txnCurr, totalCurrency, date);

          // With a single currency the amount is shown in the transaction's own currency; with
          // mixed currencies it is shown in the base currency it was converted to.
          if(sameCurrency) rec.labels[6] = formatAmount(txnCurr, amt, dec);
          else rec.labels[6] = formatAmount(totalCurrency,    amt, dec);

          rec.align[6] = RecordRow.ALIGN_RIGHT;
          if(amt<0L) rec.color[6] = RecordRow.COLOR_RED;

          // Shows the balance after this transaction, because the accumulation above has already
          // added its amount.
          rec.labels[7] = formatAmount(totalCurrency, balance, dec);
          rec.align[7] = RecordRow.ALIGN_RIGHT;
          if(balance<0L) rec.color[7] = RecordRow.COLOR_RED;

          // add the row
          rec.reference = new ReportRowItem(txn, amt, true);
          rpt.addRow(rec);

          // if the transaction has splits...
          if(txn instanceof ParentTxn && txn.getOtherTxnCount() > 1) {
            ParentTxn ptxn = txn.getParentTxn();

            // output splits
            for(int splitIdx = 0; splitIdx < ptxn.getOtherTxnCount(); splitIdx++) {
              SplitTxn splitTxn = ptxn.getSplit(splitIdx);
              addSplitRow(rpt, splitTxn, txnCurr, false);

            } // end of for(...) over splits

          } // end of if(txn has splits)

          // if this transaction has a memo
          if(includeMemos && !StringUtils.isBlank(txn.getParentTxn().getMemo())) {
            addMemoRow(rpt, txn);
          } // end of if(txn has memo)
        } // end of if(inside date range)
      }
    }
    else {
      // Each grouping gets its own sort key for AccountUtil. The subtotal passes start a new group
      // whenever the key changes between neighbouring rows, so groups hold together only if this
      // order puts equal keys next to each other.
      if (groupBy==5) {
        AccountUtil.sortTransactions(txnSet, 5);
      }
      else if (groupBy==7) {
        AccountUtil.sortTransactions(txnSet, 9);
      }
      else if (groupBy==6) {
        AccountUtil.sortTransactions(txnSet, 2);
      }
      else {
        AccountUtil.sortTransactions(txnSet, 8);
      }

      for(int txnIndex = 0; txnIndex < txnSet.getSize(); txnIndex++) {
        AbstractTxn txn = txnSet.getTxnAt(txnIndex);
        int     date = txn.getDateInt();

        if(dateRange.containsInt(date)) {
          CurrencyType  txnCurr    = txn.getAccount().getCurrencyType();
          // Starts as the full counterpart count; the tag filter lowers it for each counterpart
          // without a matching tag, and the result decides whether a row is shown and whether it
          // appears as a split.
          int           numOtherTxns = txn.getOtherTxnCount();
          long          amt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate),
              txnCurr, currencyType, date);
          
          // default to first other account in Set
          Account otherAcct = txn.getOtherTxn(0).getAccount();
          
          // if we are filtering by tag get the values and accounts for the txns that match.
          // account will be the last matching one found.
          if (filterTags) {
            // The amount is rebuilt from matching counterparts only, with a split's parent amount
            // used for splits and the full value otherwise. For example, splits of -60 (tagged)
            // and -40 (untagged) leave amt = -60, numOtherTxns = 1 and otherAcct set to the tagged
            // split's account.
            amt     = 0L;            
            for (int txnidx=0;txnidx<txn.getOtherTxnCount();txnidx++) {
              AbstractTxn otherTxn = txn.getOtherTxn(txnidx);
              if (!GraphReportUtil.txnHasTagFromSet(otherTxn,tags)) {
                numOtherTxns--;
              }
              else {
                otherAcct = otherTxn.getAccount();
                long splitPAmt = txn.getValue();
                if (otherTxn instanceof SplitTxn) splitPAmt = ((SplitTxn)otherTxn).getParentAmount();
                amt     += CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, splitPAmt, asofDate),
                    txnCurr, currencyType, date);
              }
            }
          }
            
          // A transaction with no counterpart left after tag filtering produces no rows at all,
          // not even a memo row.
          if (numOtherTxns>0) {          
          
            RecordRow rec = new RecordRow(new String[7], new byte[7], new byte[7], new byte[7], null);
        
            fillInTxnColumns(txn, otherAcct, dateFormat, rec);
            rpt.addRow(rec);
            
            // For several counterparts, the parent row is shown with no amount and is excluded
            // from totals (0, false), while each shown split row counts (total=true); with a tag
            // filter only tagged splits are shown or counted.
            if (numOtherTxns>1) {
              rec.reference = new ReportRowItem(txn, 0L, false);
              // show each split, only the ones matching the tags when filtering by tags
              ParentTxn ptxn = txn.getParentTxn();
              // output splits
              for(int splitIdx = 0; splitIdx < ptxn.getOtherTxnCount(); splitIdx++) {
                SplitTxn splitTxn = ptxn.getSplit(splitIdx);
                if (!filterTags||GraphReportUtil.txnHasTagFromSet(splitTxn,tags))                 
                  addSplitRow(rpt, splitTxn, txnCurr, true);
              }          
            }
            else {
              // A single counterpart puts its amount on the parent row itself and counts it.
              rec.reference = new ReportRowItem(txn, amt, true);            
              rec.labels[6] = formatAmount(currencyType,    amt, dec);
              rec.align[6] = RecordRow.ALIGN_RIGHT;
              if(amt<0L) rec.color[6] = RecordRow.COLOR_RED;     
            }

            if(includeMemos && !StringUtils.isBlank(txn.getParentTxn().getMemo())) {
              addMemoRow(rpt, txn);
            } // end of if(txn has memo)
          } // end of if numOtherTxns
        }
      }
    }

    // fill up the subtotals
    subtotalTransactions(rpt, groupBy, 6);

    // add a total row
    rpt.addRow(getTotalRow(rpt, totalCurrency, 6, hasRunningBalance, 7, balance));

    // The URI combines the class name with the encoded config, so the same settings can rebuild
    // this report.
    rpt.setURI(getClassName()+getURI(config));

    // config holds only the values put in during this run.
    storeReportSettings(config, rpt);

    return rpt;
  }

  /**
   * Always built with eight columns because it is used only in the running-balance layout. Its
   * null reference keeps it out of subtotals and the total.
   */
  private RecordRow getStartingBalanceRow(String startDate, CurrencyType totalCurrency, long balance) {
    RecordRow rec = new RecordRow(new String[8],  new byte[8],  new byte[8],  new byte[8], null);
    rec.labels[1] = startDate;
    rec.labels[3] = mdGUI.getStr("rec_start_bal");
    rec.labels[7] = formatAmount(totalCurrency, balance, dec);
    rec.align[7] = RecordRow.ALIGN_RIGHT;
    if(balance<0L) rec.color[7] = RecordRow.COLOR_RED;
    rec.reference = null;
    return rec;
  }

  /**
   * Fills a seven-column row with the split's description, account and status. The amount is the
   * split's parent amount, adjusted with asofDate and converted into currencyType. total decides
   * whether the row counts toward subtotals and the total: false in running-balance mode, where
   * the parent already counts, and true in grouped mode.
   */
  private void addSplitRow(Report rpt, SplitTxn splitTxn, CurrencyType txnCurr, boolean total) {
    int date = splitTxn.getDateInt();
    RecordRow splitRec = new RecordRow(new String[7],  new byte[7],  new byte[7], new byte[7], null);
    splitRec.labels[0] = "";
    splitRec.labels[1] = "";
    splitRec.labels[2] = "";
    splitRec.labels[3] = splitTxn.getDescription();
    splitRec.labels[4] = splitTxn.getAccount().getFullAccountName();
    splitRec.labels[5] = String.valueOf(splitTxn.getStatusChar());

    // convert the split's parent amount into the report currency
    long splitAmt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, splitTxn.getParentAmount(), asofDate),
        txnCurr, currencyType, date);

    splitRec.labels[6] = formatAmount(txnCurr,  splitAmt, dec);
    splitRec.align[6] = RecordRow.ALIGN_RIGHT;
    if(splitAmt<0L) splitRec.color[6] = RecordRow.COLOR_RED;
    splitRec.reference = new ReportRowItem(splitTxn, splitAmt, total);

    rpt.addRow(splitRec);
  }

  /**
   * The memo row is given no reference, so the totalling loops skip it; in both modes it follows
   * its transaction's rows.
   */
  private void addMemoRow(Report rpt, AbstractTxn txn) {
    RecordRow memoRec = new RecordRow(new String[8],  new byte[8],  new byte[8],  new byte[8], null);
    memoRec.labels[0] = "";
    memoRec.labels[1] = "";
    memoRec.labels[2] = "";
    memoRec.labels[3] = txn.getParentTxn().getMemo();
    memoRec.labels[4] = "";
    rpt.addRow(memoRec);
  }

  /**
   * Fills columns 0 to 5, which both layouts share; the amount and balance columns are left to the
   * caller.
   */
  private void fillInTxnColumns(AbstractTxn txn, Account otherAcct,
                                CustomDateFormat dateFormat, RecordRow rec) {
    rec.labels[0] = txn.getAccount().getFullAccountName();
    rec.labels[1] = dateFormat.format(txn.getDateInt());
    rec.labels[2] = txn.getCheckNumber();
    // If the transaction has no check number and exactly one counterpart, the counterpart's number
    // is shown in brackets instead. For example, "" with a counterpart numbered 1042 shows
    // "[1042]".
    if(rec.labels[2].length()==0 && txn.getOtherTxnCount() == 1) {
      rec.labels[2] = txn.getOtherTxn(0).getCheckNumber();
      if(rec.labels[2].length() > 0) rec.labels[2] = "[" + rec.labels[2] + "]";
    }
    rec.labels[3] = txn.getDescription();
    // Several counterparts show a split label instead of one account, and otherAcct is ignored
    // then.
    if(txn.getOtherTxnCount()>1) rec.labels[4] = "[" + mdGUI.getStr("split") + "]";
    else  rec.labels[4] = otherAcct.getFullAccountName();
    rec.labels[5] = String.valueOf(txn.getStatusChar());
  }

  /**
   * Sums every row that has a reference and whose include flag is set, so rows with no reference
   * and split or parent rows marked excluded add nothing. balance is shown as given, and only when
   * the layout has a balance column.
   */
  private RecordRow getTotalRow(Report rpt, CurrencyType currency, int amountColumn,
                                boolean hasRunningBalance, int balanceColumn, long balance) {
    int cols = rpt.getColumnCount();
    RecordRow rec = new RecordRow(new String[cols],  new byte[cols],  new byte[cols],  new byte[cols], new byte[cols]);
    long amount = 0L;

    for(int rowIndex = 0; rowIndex < rpt.getRowCount(); rowIndex++) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(rowIndex).reference;
      if (rowItem==null) continue;
      if(rowItem.isIncluded()) {
        amount += rowItem.getAmount();
      }
    }

    rec.labels[0] = mdGUI.getStr("report_total");

    rec.labels[amountColumn] = currency.formatFancy(amount, dec);

    if (hasRunningBalance) rec.labels[balanceColumn] = currency.formatFancy(balance, dec);

    rec.align[0] = RecordRow.ALIGN_LEFT;
    rec.align[amountColumn] = RecordRow.ALIGN_RIGHT;
    if (hasRunningBalance) rec.align[balanceColumn] = RecordRow.ALIGN_RIGHT;
    rec.color[0] = RecordRow.COLOR_BLACK;
    rec.color[amountColumn] = amount<0L? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    if (hasRunningBalance) rec.color[balanceColumn] = balance<0L? (byte) 2: (byte) 1;
    rec.style[0] = RecordRow.STYLE_BOLD;
    rec.style[amountColumn] = RecordRow.STYLE_BOLD;
    if (hasRunningBalance) rec.style[balanceColumn] = RecordRow.STYLE_BOLD;
    rec.total[amountColumn] = RecordRow.TOTAL_SUBTOTAL;
    if (hasRunningBalance) rec.total[balanceColumn] = RecordRow.TOTAL_SUBTOTAL;
    return rec;
  }

  /**
   * Uses the groupBy codes of subtotalByChoice: 0 to 4 go to date grouping (where 0 inserts
   * nothing), 5 and 6 to account or payee, and 7 to check number.
   */
  private void subtotalTransactions(Report rpt, int groupBy, int amountColumn) {
    if (groupBy==0
        || groupBy==1
        || groupBy==2
        || groupBy==3
        || groupBy==4) {
      subtotalByDate(rpt, groupBy, amountColumn);
    }
    else if (groupBy==5 || groupBy==6) {
      subtotalByAccountOrPayee(rpt, groupBy, amountColumn);
    }
    else if (groupBy==7) {
      subtotalByCheckNum(rpt, amountColumn);
    }
  }

  /**
   * Goes through the rows in order, maps each transaction date to its period, and before the first
   * row of a new period inserts a subtotal row and a blank row. A closing subtotal follows the
   * last period. Daily grouping (1) uses the raw date as its key.
   */
  private void subtotalByDate(Report rpt, int groupBy, int amountColumn) {
    int 		lastDate       = 0;
    RecordRow   strow          = new RecordRow(new String[7],  new byte[7], new byte[7], new byte[7], new byte[7]);
    long 		subtotalAmt    = 0;
    Calendar    cal            = Calendar.getInstance();

    for(int i = 0; i < rpt.getRowCount(); i++) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(i).reference;
      if (rowItem==null) continue;

      AbstractTxn txn = rowItem.getTxn();
      if (txn==null) continue;

      Util.setCalendarDate(cal, txn.getDateInt());
      // round the date down to the start of its period
      if(groupBy == 3)                 cal.set(Calendar.DAY_OF_MONTH, 0);
      else if(groupBy == 2)             while(cal.get(Calendar.DAY_OF_WEEK)!=cal.getMinimum(Calendar.DAY_OF_WEEK)) cal.add(Calendar.DAY_OF_WEEK, -1);
      else if(groupBy == 4)           cal.set(Calendar.DAY_OF_YEAR, 0);
      // The period key as a date int; any change from the previous key starts a new group, and
      // lastDate>0 skips the very first row.
      int date = Util.convertCalToInt(cal);

      // if we moved into a new period
      if(groupBy!=0 && Math.abs(date-lastDate)>0 && lastDate>0) {
        // add a subtotal row
        if(subtotalAmt<0) strow.color[amountColumn] = RecordRow.COLOR_RED;
        strow.total[amountColumn]  = RecordRow.TOTAL_SUBTOTAL;
        strow.align[amountColumn]  = RecordRow.ALIGN_RIGHT;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
        // Inserting at i pushes the current row down, and the two post-increments leave i back on
        // that row, so it is still processed in this pass and the loop's own i++ then moves past
        // it.
        rpt.insertRow(strow, i++);

        // add a blank row
        rpt.insertRow(RecordRow.BLANK_ROW, i++);

        // start up a new row
        strow = new RecordRow(new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
        // The new period's sum starts at zero; the current row is added to it just below, after
        // lastDate is updated.
        subtotalAmt = 0;
      }

      // set up the lastDate
      lastDate = date;

      // add the row to the total
      if(rowItem.isIncluded()) subtotalAmt += rowItem.getAmount();

    } // end of for(...) over all rows

    // add a total row at the end if required
    if(lastDate > 0 && groupBy!=0 ) {
      // add a subtotal row
      if(subtotalAmt<0) strow.color[amountColumn] = RecordRow.COLOR_RED;
      // The trailing subtotal is written only when at least one row was grouped and grouping is
      // on, so groupBy 0 gets none.
      strow.total[amountColumn]  = RecordRow.TOTAL_SUBTOTAL;
      strow.align[amountColumn]  = RecordRow.ALIGN_RIGHT;
      strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
      rpt.addRow(strow);

      // add a blank row
      rpt.addRow(RecordRow.BLANK_ROW);
    }
    
  }

  /**
   * Groups neighbouring rows by counterpart account (5) or by description (6), using the same
   * insert-at-i logic as date grouping. The closing subtotal and blank row are added even when no
   * row had a reference, which then gives a zero subtotal.
   */
  private void subtotalByAccountOrPayee(Report rpt, int groupBy, int amountColumn) {
    Account lastAccount = null;
    String  lastDesc    = "";
    RecordRow strow     = new RecordRow(new String[7],  new byte[7],  new byte[7],  new byte[7], new byte[7]);
    long 		subtotalAmt = 0;

    for (int i = 0; i<rpt.getRowCount(); i++) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(i).reference;
      if (rowItem==null) continue;

      AbstractTxn txn = rowItem.getTxn();
      if (txn==null) continue;

      // Split transactions map to null, so all split rows that sit next to each other form one
      // account group. Accounts are compared by identity, not equals.
      Account otherAcct = txn.getOtherTxnCount()>1? null : txn.getOtherTxn(0).getAccount();
      String otherDesc = txn.getDescription();

      // need to increment the index if required...
      if(i!=0 && ( (groupBy == 5 && otherAcct!=lastAccount)
          || (groupBy == 6 && !otherDesc.equals(lastDesc)) ) ) {
        // add a subtotal row
        if(subtotalAmt<0) strow.color[amountColumn] = RecordRow.COLOR_RED;
        // i!=0 stops a subtotal from being placed before the first row; a row without a reference
        // at index 0 still lets the next row compare with the initial null account or empty
        // description.
        strow.total[amountColumn]  = RecordRow.TOTAL_SUBTOTAL;
        strow.align[amountColumn]  = RecordRow.ALIGN_RIGHT;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        subtotalAmt = 0;
        strow = new RecordRow(new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
      }

      lastDesc = otherDesc;
      lastAccount = otherAcct;

      if(rowItem.isIncluded()) subtotalAmt += rowItem.getAmount();
    }

    // add a subtotal row
    if(subtotalAmt<0) strow.color[amountColumn] = RecordRow.COLOR_RED;
    strow.total[amountColumn]  = RecordRow.TOTAL_SUBTOTAL;
    strow.align[amountColumn]  = RecordRow.ALIGN_RIGHT;
    strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
    rpt.addRow(strow);
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * Puts all neighbouring numeric check numbers in one group whatever their values; a non-numeric
   * check number starts a new group whenever its text changes. For example, 101, 102, then "ATM"
   * gives one group for 101 and 102 and a second group for "ATM".
   */
  private void subtotalByCheckNum(Report rpt, int amountColumn) {
    String lastCheckNum = null;
    boolean lastWasNum = false;

    RecordRow   strow   = new RecordRow(new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
    long 		subtotalAmt = 0;

    for(int i = 0; i < rpt.getRowCount(); i++) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(i).reference;
      if (rowItem==null) continue;

      AbstractTxn txn = rowItem.getTxn();
      if (txn==null) continue;

      String chkNum = txn.getCheckNumber();
      // Passed on as lastWasNum so that the next row can tell whether both numbers are numeric.
      boolean isNum = StringUtils.isInteger(chkNum);

      // need to increment the index if required...
      if(i != 0
          && (!chkNum.equals(lastCheckNum)
                && !(isNum && lastWasNum && lastWasNum==isNum) ) ) {
        // add a subtotal row
        if(subtotalAmt<0) strow.color[amountColumn] = RecordRow.COLOR_RED;
        // Shaped like the other subtotal rows: a red color when negative, a subtotal marker, right
        // alignment, and the report currency.
        strow.total[amountColumn] = RecordRow.TOTAL_SUBTOTAL;
        strow.align[amountColumn]  = RecordRow.ALIGN_RIGHT;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);

        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        subtotalAmt = 0;
        strow = new RecordRow(new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);

      }

      // set up the last check number
      lastCheckNum = chkNum;
      // Keeps numeric runs together: the next row is split off only if its text differs and the
      // two rows are not both numeric.
      lastWasNum = isNum;

      // add the row to the total
      if(rowItem.isIncluded()) subtotalAmt += rowItem.getAmount();

    } // end of for(...) over all rows

    // add a subtotal row
    if(subtotalAmt<0) strow.color[amountColumn] = RecordRow.COLOR_RED;
    strow.total[amountColumn] = RecordRow.TOTAL_SUBTOTAL;
    strow.align[amountColumn]  = RecordRow.ALIGN_RIGHT;
    strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
    rpt.addRow(strow);
    rpt.addRow(RecordRow.BLANK_ROW);

  }


    /**
     * holds the reference data for a report row
     */
    private class ReportRowItem {
        /**
         * The transaction the row came from; every subtotal pass reads its date, counterpart,
         * description or check number.
         */
        private final AbstractTxn _transaction;
        /**
         * The amount already converted into the report currency, or 0 for a grouped split parent
         * whose splits carry the amounts.
         */
        private final long    _reportAmount;
        private final boolean _includeInTotal;

        /**
         * total=false keeps the row visible in the report while leaving its amount out of all
         * subtotals and the total row.
         */
        ReportRowItem(AbstractTxn transaction, long amount, boolean total) {
            _transaction = transaction;
            _reportAmount = amount;
            _includeInTotal = total;
        }

        AbstractTxn getTxn() {
            return _transaction;
        }

        long getAmount() {
            return _reportAmount;
        }

        boolean isIncluded() {
            return _includeInTotal;
        }
    }

  /**
   * Passes release on to the account selector, which is the only component here that is given
   * goneAway.
   */
  public void goneAway() {
    if(accountChoice!=null) accountChoice.goneAway();
  }
}
