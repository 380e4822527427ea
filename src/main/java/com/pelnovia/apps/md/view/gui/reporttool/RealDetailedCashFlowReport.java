/*
 * Builds a detailed cash-flow report. A Swing panel collects a date range, an optional tag filter,
 * a memo toggle and a set of source accounts, and generate turns those choices into a Report.
 * buildAmounts groups each in-range transaction that moves money from a selected account to an
 * unselected one under a CashFlowItem for that outside account. The items are then sorted and
 * written as groups, followed by a grand total and a summary of balances, inflows and outflows.
 * getConfigPanel must run before setParameters or generate touch the checkboxes, tag field or
 * account list. generate saves the same keys that setParameters reads back.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnIterator;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RealDetailedCashFlowReport extends ReportGenerator {
/**
 * Replaced by setupAccountSelector on every rebuild of the panel. Its filter decides both the
 * source accounts used by buildAmounts and the accounts whose balances appear in the summary.
 */
protected AccountSelectList _accountList;

/**
 * Indent for transaction rows under an item header; the memo indent is two spaces deeper, so memos
 * sit beneath their transaction.
 */
private static final String TXN_INDENT = "    "; //$NON-NLS-1$
private static final String MEMO_INDENT = "      "; //$NON-NLS-1$
  
protected TxnTagsField _tagsField;
protected JCheckBox _filterTagsCheckbox;
  private JCheckBox    showMemoCheckbox;

public String getName() {
  return mdGUI.getStr("report_detailed_cash_flow"); //$NON-NLS-1$
  }

protected synchronized JPanel getConfigPanel(boolean reset)
{
  // Returns the cached panel unless a reset is asked for. Any other path creates new checkboxes, a
  // new tag field and a new account list, so earlier selections in them are lost.
  if (!reset && _configPanel != null) return _configPanel;

  setupConfigPanel(reset);

  showMemoCheckbox    = new JCheckBox(mdGUI.getStr("show_memo")); //$NON-NLS-1$
  _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI,"filter_by_tag"), false); //$NON-NLS-1$
  _tagsField = new TxnTagsField(mdGUI, rootAccount);

  setupAccountSelector();

  // Row counter: rows 0 to 2 hold the date range, row 3 the memo checkbox from
  // addSpecificControls, row 4 the tag filter and row 5 the account list.
  int y = 0;
  _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
  _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
  _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
  _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
  _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
  _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
  addSpecificControls(y);
  y++;
  _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
  _configPanel.add(_tagsField, GridC.getc(2, y++).field());
  _accountList.layoutComponentUI();
  _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"accounts")), GridC.getc(1, y).label()); //$NON-NLS-1$
  _configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1, 1).fillboth());

  // setParameters sets the enabled state itself, since calling setSelected from code does not fire
  // ActionEvents.
  _filterTagsCheckbox.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent evt) {
      _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
    }
  });

  return _configPanel;
}

public void setParameters(StreamTable settings)
{
  boolean reset = checkForResetSignal(settings);
  getConfigPanel(reset);
  StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
  _dateRanger.loadFromParameters(loadedSettings);
  setSpecificParameters(loadedSettings);

  String tagFilter = loadedSettings.getStr("tags", null); //$NON-NLS-1$
  // Only the presence of a "tags" setting decides whether the filter is on; generate writes that
  // key only while filtering.
  _filterTagsCheckbox.setSelected(tagFilter != null);
  _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
  _tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tagFilter));

  // Without an "accounts" key the list keeps its current selection, which after a rebuild is the
  // bank-account default from setupAccountSelector.
  if (loadedSettings.containsKey("accounts")) //$NON-NLS-1$
  {
    GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList); //$NON-NLS-1$ //$NON-NLS-2$
  }
}

protected void addSpecificControls(int y)
{
  _configPanel.add(showMemoCheckbox, GridC.getc(2, y).field());
}

protected void setSpecificParameters(StreamTable settings)
{
  if (settings.containsKey("show_memos")) //$NON-NLS-1$
  {
    showMemoCheckbox.setSelected(settings.getBoolean("show_memos", false)); //$NON-NLS-1$
  }
}

public Object generate() {

  StreamTable config = new StreamTable();

  loadSettingsFromPreferences();

  boolean includeMemos  = showMemoCheckbox.isSelected();
  config.put("show_memos", includeMemos); //$NON-NLS-1$
  
  
  boolean filterTags = _filterTagsCheckbox.isSelected();
  TxnTag[] tags      = _tagsField.getSelectedTags();
  if (filterTags) {
    config.put("tags", TxnTagSet.getIDStringForTags(tags)); //$NON-NLS-1$
  }


  DateRange dateRange = _dateRanger.getDateRange();
  _dateRanger.storeToParameters(config);

  Report rpt = new Report(new String[] {
      mdGUI.getStr("table_column_source_dest"), //$NON-NLS-1$
      mdGUI.getStr("table_column_date"),	    //$NON-NLS-1$
      mdGUI.getStr("table_column_amount")	      //$NON-NLS-1$
  });
  // The source/destination column gets three times the weight of the date or amount column before
  // setColumnWeightsFromWidths is applied.
  rpt.setColumnWeight(0, 30);
  rpt.setColumnWeight(1, 10);
  rpt.setColumnWeight(2, 10);
  setColumnWeightsFromWidths(rpt);
  
  rpt.setTitle(getName());
  rpt.setSubTitle(dateRange.format(_dateFormat));

  // One amount column at index 2, after the label and date columns, with no extra total column.
  // numAmtCols sizes each item's amts, and amountOffset places the grand total.
  DisplayInfo di = new DisplayInfo(_dec, _dateFormat,
                                    1, 2,
                                    false,
                                    true,
                                    includeMemos);

  AccountFilter accountFilter = _accountList.getAccountFilter();
  List<Account> sourceAccounts = accountFilter.buildIncludedAccountList(rootAccount);
  config.put("accounts", GraphReportUtil.encodeAcctList(_accountList)); //$NON-NLS-1$
  AcctFilter srcAcctFilter = accountFilter.getAcctSearch();
  // A single interval spans the whole range. Every transaction inside it falls in column 0, and
  // any transaction outside it gets a negative index in buildAmounts and is skipped.
  GraphInterval[] interval = new GraphInterval[] { new GraphInterval(_dateFormat,
                                                           true, 
                                                           dateRange.getStartDateInt(),
                                                           dateRange.getEndDateInt()) };

  Map<Account, CashFlowItem> items = buildAmounts(filterTags,
                                                  tags,
                                                  interval,
                                                  srcAcctFilter,
                                                  di);

  long[] total = new long[1];

  List<CashFlowItem> itemList = new ArrayList<CashFlowItem>(items.values());
  Collections.sort(itemList);

  for (CashFlowItem item : itemList) {
    addItemWithTxns(rpt, item, includeMemos);
    // Each item's sum is converted, without a date, from the outside account's currency to the
    // base currency and then subtracted. For example, items of 1200 and -300 in the base currency
    // leave total[0] at -900.
    total[0] -= CurrencyUtil.convertValue(item.amts[0], item.outsideAcct.getCurrencyType(),
                                          rootAccount.getCurrencyTable().getBaseType());
  }

  rpt.addRow(getTotalRow(total, di.amountOffset, rootAccount.getCurrencyTable().getBaseType(), di.hasTotal));

  GraphInterval[] intervals = new GraphInterval[] { new GraphInterval(_dateFormat,
                                                           true, 
                                                           dateRange.getStartDateInt(),
                                                           dateRange.getEndDateInt()) };

  addCashFlowSummary(rpt, sourceAccounts, items, dateRange, intervals, di.amountOffset, di.hasTotal);

  storeReportSettings(config, rpt);

  return rpt;
}

/**
 * Makes one pass over every transaction of the root account. It returns one CashFlowItem per
 * outside account that received money from a source account inside an interval. If nothing
 * matches, the map is empty and the report shows only the total and the summary.
 */
protected Map<Account, CashFlowItem> buildAmounts(boolean filterTags, TxnTag[] tags, 
                                                  GraphInterval[] intervals,
                                                  AcctFilter srcAcctFilter,
                                                  DisplayInfo di)
{
  Map<Account, CashFlowItem> items = new HashMap<Account, CashFlowItem>();

  TxnIterator txnIterator = new TxnIterator(rootAccount.getTransactionSet());
  while (txnIterator.hasNext()) {
    Txn txn = txnIterator.next();

    int colIndex = TimeIntervalUtil.getColumnIndex(intervals, txn.getDateInt());
    if (colIndex < 0) {
      continue;
    }
    if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) {
      continue;
    }

    // The source side comes from the first counterpart alone, via getOtherTxn(0). The destination
    // is the account this transaction is recorded in.
    Account from = txn.getOtherTxn(0).getAccount();
    Account to = txn.getAccount();

    // for this report, only look for amounts where the "from" 
    // account is in the "srcAcctFilter" map but "to" is not:
    if (srcAcctFilter.matches(from) && !srcAcctFilter.matches(to)) {
      // Because both ends are tested, transfers between two selected accounts never reach an item.
      addTxnToAcctData(txn, to, items, di.numAmtCols, di.hasTotal, colIndex);
    }
  }

  return items;
}

private void addTxnToAcctData(Txn txn, Account outsideAcct,
                              Map<Account, CashFlowItem> items, 
                              int numAmtColumns, boolean hasTotal, int txnColumn)
{
  CashFlowItem item = items.get(outsideAcct);
  if (item == null) {         
    item = new CashFlowItem(outsideAcct, numAmtColumns, hasTotal);         
    items.put(outsideAcct, item);
  }

  item.addTxn(txn, txnColumn);
}

/**
 * Appends a bold Summary block in the base currency. It holds the combined start and end balances
 * of the source accounts and the inflows and outflows summed over all items. Only balance[0] of
 * each array is shown, because getBalanceRow displays nothing else.
 */
protected void addCashFlowSummary(Report rpt, List<Account> sourceAccounts, 
                                  Map<Account, CashFlowItem> items,
                                  DateRange dateRange, 
                                  GraphInterval[] intervals,
                                  int amountOffset,
                                  boolean hasTotal)
{
  CurrencyType baseCurr = rootAccount.getCurrencyTable().getBaseType();
  int numAmtColumns = intervals.length;
  int numericColumns = (hasTotal ? numAmtColumns+1 : numAmtColumns);

  // Holds two dates per interval: the day before its start and its end day. With one interval the
  // array has length 2.
  int[] dates = new int[numAmtColumns * 2];
  for (int index = 0; index < numAmtColumns; index++) {
    int dateIndex = index*2;
    // going back one day from the beginning means the balance at the
    // beginning of the day
    dates[dateIndex] = Util.incrementDate(intervals[index].getStartDateInt(), 0, 0, -1);
    dates[dateIndex+1] = intervals[index].getEndDateInt();
  }

  long[] startBalance = new long[numericColumns];
  long[] endBalance = new long[numericColumns];
  for (Account account : sourceAccounts) {
    long[] balances = AccountUtil.getBalancesAsOfDates(rootAccount, account, 
                                                         dates, true);
    for (int index = 0; index < numAmtColumns; index++) {
      int dateIndex = index*2;
      startBalance[index] += CurrencyUtil.convertValue(balances[dateIndex], 
                                                       account.getCurrencyType(), baseCurr, dates[dateIndex]);
      endBalance[index] += CurrencyUtil.convertValue(balances[dateIndex+1], 
                                                     account.getCurrencyType(), baseCurr, dates[dateIndex+1]);
    }
  }
  if (hasTotal) {
    int[] totalDates = new int[2];
    totalDates[0] = dateRange.getStartDateInt();
    totalDates[1] = dateRange.getEndDateInt();
    for (Account account : sourceAccounts) {
      long[] balances = AccountUtil.getBalancesAsOfDates(rootAccount, account, 
                                                           totalDates, true);
      startBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[0], 
                                                                  account.getCurrencyType(), baseCurr, dates[0]);
      endBalance[numericColumns-1] += CurrencyUtil.convertValue(balances[1], 
                                                                account.getCurrencyType(), baseCurr, dates[1]);
    }
  }


  long[] inflows = new long[numericColumns];
  long[] outflows = new long[numericColumns];
  for (CashFlowItem item : items.values()) {
    long totalInflows=0;
    long totalOutflows=0;
    for (int index = 0; index < numAmtColumns; index++) {
      // Items are converted without a date, unlike the balances above. For an item whose account
      // has balanceIsNegated true, an amount of -2000 raises inflows[index] by 2000. Any other
      // item with 1500 raises outflows[index] by 1500.
      long amount = CurrencyUtil.convertValue(item.amts[index], 
                                              item.outsideAcct.getCurrencyType(), baseCurr);

      if (item.outsideAcct.balanceIsNegated()) {
        // transactions will be positive if they were coming from income,
        // but negative if they were to income
        inflows[index] -= amount;
        totalInflows -= amount;
      } else {
        // transactions will be negative if they were coming from an expense,
        // but positive if they were to an expense
        outflows[index] += amount;
        totalOutflows += amount;
      }
    }
    if (hasTotal) {
      inflows[inflows.length-1] += totalInflows;
      outflows[outflows.length-1] += totalOutflows;
    }
  }

  rpt.addRow(RecordRow.BLANK_ROW);
  rpt.addRow(new RecordRow(new String[] {
      mdGUI.getStr("summary"), //$NON-NLS-1$
      null,
      null 
      }, null, null, new byte[] { RecordRow.STYLE_BOLD, RecordRow.STYLE_BOLD,
      RecordRow.STYLE_BOLD }, null));

  // The start row shows the first interval's start date and the end row the last interval's end
  // date. The income and expense rows pass null intervals, so they show no date.
  rpt.addRow(getBalanceRow("rec_start_bal", intervals, true, baseCurr, startBalance, //$NON-NLS-1$
                           amountOffset, hasTotal));
  rpt.addRow(getBalanceRow("total_income", null, true, baseCurr, inflows, //$NON-NLS-1$
                           amountOffset, hasTotal));
  rpt.addRow(getBalanceRow("total_expenses", null, true, baseCurr, outflows, //$NON-NLS-1$
                           amountOffset, hasTotal));
  rpt.addRow(getBalanceRow("rec_end_bal", intervals, false, baseCurr, endBalance, //$NON-NLS-1$
                           amountOffset, hasTotal));
  
}

/**
 * Builds a bold grand-total row: amountOffset label cells, then one cell per amount. labels[0] and
 * labels[1] are always written, so amounts.length plus amountOffset must be at least 2. With
 * hasTotal set, the last cell shows the running sum of the cells before it instead of its own
 * amount: amounts {300, 400, 0} with offset 2 give 300, 400 and 700.
 */
protected RecordRow getTotalRow(long[] amounts, int amountOffset,
                               CurrencyType currency, boolean hasTotal)
{
  int totalColumns = amounts.length + amountOffset;
  RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns],
      new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);

  row.labels[0] = mdGUI.getStr("report_total"); //$NON-NLS-1$
  row.labels[1] = ""; //$NON-NLS-1$

  for (int index = 0; index < amountOffset; index++) {
    row.align[index] = RecordRow.ALIGN_RIGHT;
    row.style[index] = RecordRow.STYLE_BOLD;
    row.color[index] = RecordRow.COLOR_BLACK;
  }

  long total = 0;
  for (int index = amountOffset; index < totalColumns; index++) {
    long amount = amounts[index - amountOffset];
    if (hasTotal) {
      if (index == totalColumns-1) {
        row.labels[index] = currency.formatFancy(total, _dec);
        row.color[index] = (total < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK);
      } else {
        total += amount;
        row.labels[index] = currency.formatFancy(amount, _dec);
        row.color[index] = (amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK);
      }
    } else {
      row.labels[index] = currency.formatFancy(amount, _dec);
      row.color[index] = (amount < 0 ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK);
    }
    row.align[index] = RecordRow.ALIGN_RIGHT;
    row.style[index] = RecordRow.STYLE_BOLD;
    row.total[index] = RecordRow.TOTAL_GRANDTOTAL;
  }

  return row;
}

/**
 * Builds a fresh filter that marks only bank accounts as included, while the other allowed types
 * stay listed. The previous list is cleaned up before the new one replaces it.
 */
private void setupAccountSelector()
{
  // build the list of AccountFilter objects
  AccountFilter accountFilter = buildAccountFilter();
  accountFilter.reset();
  // we need to filter into items "by account" instead of by category...
  for (Account account : accountFilter.getFullList().getFullAccountList()) {
    if (account.getAccountType() == Account.ACCOUNT_TYPE_BANK) {
      accountFilter.include(account);
    }
  }

  if (_accountList != null) {
    _accountList.cleanUp();
  }
  _accountList = new AccountSelectList(mdGUI);
  _accountList.setAccountFilter(accountFilter);
}

private AccountFilter buildAccountFilter()
{
  AccountFilter accountFilter = new AccountFilter( "all_accounts" ); //$NON-NLS-1$
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
  accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
  // The full list is built after the allowed types are set and is then attached to the filter,
  // where setupAccountSelector reads it through getFullList.
  FullAccountList fullAccountList = new FullAccountList(rootAccount, accountFilter, true);
  accountFilter.setFullList(fullAccountList);

  return accountFilter;
}

/**
 * Writes one group: a bold header, one row per transaction, a gray memo row when asked for and the
 * memo isn't blank, then a bold subtotal and a blank spacer. Items with balanceIsNegated are
 * sign-flipped for display, so values -300 and -200 show as 300 and 200 with a subtotal of 500.
 */
private void addItemWithTxns(Report rpt, CashFlowItem item, boolean includeMemos) {
  RecordRow hdr = new RecordRow(new String[3], null, null, new byte[3], null);
  hdr.labels[0] = item.label;
  hdr.labels[1] = null;
  hdr.style[0] = hdr.style[1] = RecordRow.STYLE_BOLD;
  rpt.addRow(hdr);

  int multiplier = (item.outsideAcct.balanceIsNegated() ? -1 : 1);

  for (Txn txn : item.txns) {
    RecordRow row = new RecordRow(new String[3], new byte[3], null, null, null);
    row.labels[0] = TXN_INDENT + txn.getDescription();
    row.labels[1] = _dateFormat.format(txn.getDateInt());
    // Formatted in the transaction's own account, which buildAmounts made the outside account, so
    // it matches formatValue on the subtotal.
    row.labels[2] = txn.getAccount().getCurrencyType().formatFancy(multiplier*item.getTxnValue(txn), _dec);
    row.align[2] = RecordRow.ALIGN_RIGHT;
    // Transaction and memo rows refer to the parent transaction, while the subtotal row refers to
    // the outside account.
    row.reference = txn.getParentTxn();
    rpt.addRow(row);

    String memo = txn.getParentTxn().getMemo();
    if (includeMemos && !StringUtils.isBlank(memo))
    {
      RecordRow memoRow = new RecordRow(new String[] {MEMO_INDENT+memo, null, null},
                                        null,
                                        new byte[] {RecordRow.COLOR_GRAY,RecordRow.COLOR_GRAY,RecordRow.COLOR_GRAY},
                                        null,
                                        null);
      memoRow.reference = txn.getParentTxn();
      rpt.addRow(memoRow);
    }
  }

  RecordRow totalRow = new RecordRow(new String[3], new byte[3], null, new byte[3], new byte[3]);
  totalRow.labels[0] = item.label + ' ' + mdGUI.getStr("report_total"); //$NON-NLS-1$
  totalRow.labels[1] = null;
  totalRow.labels[2] = item.formatValue(multiplier*item.amts[0]);
  totalRow.style[0] = totalRow.style[1] = totalRow.style[2] = RecordRow.STYLE_BOLD;
  totalRow.align[2] = RecordRow.ALIGN_RIGHT;
  totalRow.reference = item.outsideAcct;
  
  rpt.addRow(totalRow);
  rpt.addRow(RecordRow.BLANK_ROW);
}

/**
 * Builds a three-column row: a label, an optional date, and balance[0] in the base currency, red
 * when negative. The date appears only when it is positive, so null intervals (date -1) leave that
 * cell empty. The total array is null, so getTotal gives TOTAL_NONE.
 */
protected RecordRow getBalanceRow(String labelKey, GraphInterval[] intervals, boolean starts,
                                CurrencyType baseCurr, long[] balance,
                                int amountOffset, boolean hasTotal)
{
  RecordRow rec = new RecordRow(new String[3], new byte[3], new byte[3], new byte[3], null);
  
  int date;
  if (intervals == null) {
    date = -1;
  } else if (starts) {
    date = intervals[0].getStartDateInt();
  } else {
    date = intervals[intervals.length - 1].getEndDateInt();
  }
  rec.labels[0] = mdGUI.getStr(labelKey);
  rec.labels[1] = date > 0 ? _dateFormat.format(date) : null;
  rec.labels[2] = baseCurr.formatFancy(balance[0], _dec);
  
  rec.align[2] = RecordRow.ALIGN_RIGHT;
  if (balance[0] < 0) {
    rec.color[2] = RecordRow.COLOR_RED;
  }  
  rec.reference = null;
  
  return rec;
  
}

public void goneAway() {
  if (_accountList!=null) {
    _accountList.cleanUp();
  }
}

/**
 * Collects the transactions sent to one outside account. txns keeps them in the order buildAmounts
 * meets them, and amts holds one sum per interval, plus a trailing slot when hasTotal is set. The
 * label gets an income or expenses suffix chosen by balanceIsNegated, and a blank name becomes two
 * single quotes.
 */
protected class CashFlowItem implements Comparable<CashFlowItem> {

  final Account outsideAcct;  
  final String  label;
  final long[]  amts;
  final List<Txn>  txns;

  CashFlowItem(Account outsideAcct, int numColumns, boolean hasTotal) {   
    this.outsideAcct = outsideAcct;
    this.amts        = new long[hasTotal ? numColumns+1 : numColumns];
    this.txns        = new ArrayList<Txn>();
    String acctStr = outsideAcct.getFullAccountName();
    if (StringUtils.isBlank(acctStr)) {
      acctStr = "''"; //$NON-NLS-1$
    }
    this.label       = acctStr +    
        (outsideAcct.balanceIsNegated() ? " ("+mdGUI.getStr("graph_income")+")" : " ("+mdGUI.getStr("graph_expenses")+")"); //$NON-NLS-1$ //$NON-NLS-2$
        
  }

  void addTxn(Txn txn, int column) {
    txns.add(txn);
    // column must be a valid index into amts; buildAmounts passes only non-negative indices.
    amts[column] += getTxnValue(txn);
  }

  /**
   * Both the sums in addTxn and the per-row figures in addItemWithTxns read values through this
   * method, so they agree.
   */
  long getTxnValue(Txn txn) {    
    return txn.getValue();
  }

  String formatValue(long val) {
    return outsideAcct.getCurrencyType().formatFancy(val, _dec);
  }

  // orders by account type first, then by full account name
  public int compareTo(CashFlowItem other) {
    Account cat1 = this.outsideAcct;
    Account cat2 = other.outsideAcct;
    // Items with equal type and name compare as 0, and Collections.sort is stable, so such items
    // keep the order they had beforehand.
    int tmp = cat1.getAccountType()-cat2.getAccountType();
    if (tmp != 0) {
      return tmp;
    }
    tmp = cat1.getFullAccountName().compareTo(cat2.getFullAccountName());
    return tmp;
  }
}

/**
 * Holds the layout choices passed from generate to buildAmounts. numAmtCols and hasTotal size each
 * item's amts.
 */
static class DisplayInfo {

  final char dec;
  final CustomDateFormat dateFormat;
  final int numAmtCols;
  final int amountOffset;
  final boolean hasTotal;
  final boolean showDetail;
  final boolean showMemos;

  DisplayInfo(char dec, CustomDateFormat dateFormat, 
              int numAmtCols, int amountOffset, boolean hasTotal, 
              boolean showDetail, 
              boolean showMemos)
  {
    this.dec          = dec;
    this.dateFormat   = dateFormat;
    this.numAmtCols   = numAmtCols;
    this.amountOffset = amountOffset;
    this.hasTotal     = hasTotal;
    this.showDetail   = showDetail;
    this.showMemos    = showMemos;
  }
}
}
