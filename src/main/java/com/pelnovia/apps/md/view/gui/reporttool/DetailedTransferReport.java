/*
 * Builds a landscape report of transfers into chosen target accounts, laid out as an account tree
 * with a Transfers In section, a Transfers Out section and a grand total. getConfigPanel creates
 * and lays out the controls: date range, source combo, memo checkbox, tag filter and target list.
 * setParameters restores those controls from a saved settings table. generate reads the controls
 * and records them into a new settings table, then calls buildTotalAmounts, which scans every
 * transaction and buckets the matches per target account in XferAccountData. It then walks the
 * account tree from the root twice through computeTotalAmounts, once per section, to emit rows and
 * sums. A listener on the source combo rebuilds the target list's filter whenever the source
 * choice changes, so the source and target selections never overlap.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnIterator;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.Misc;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DetailedTransferReport extends ReportGenerator {
  private static final String INDENT = "    ";
  /**
   * Source accounts; any account this combo's filter includes is removed from the target list's
   * filter by buildAccountFilter.
   */
  protected AccountSelectCombo _sourceAcctSelector;
  /**
   * Target accounts; replaced with a new list, after cleanUp on the old one, each time the config
   * panel is rebuilt.
   */
  protected AccountSelectList _targetAccountList;
  /**
   * Tags a transaction must carry when _filterTagsCheckbox is selected; the field is enabled only
   * while that box is ticked.
   */
  protected TxnTagsField _tagsField;
  protected JCheckBox _filterTagsCheckbox;
  private JCheckBox _showMemoCheckbox;

  @Override
  public String getName() {
    return mdGUI.getStr("report_detailed_transfers");
  }

  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // The panel and every control are rebuilt only on reset or on the first call; otherwise the
    // cached panel keeps its current selections.
    if (reset || _configPanel == null) {
      setupConfigPanel(reset);
      _showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"));
      _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
      _tagsField = new TxnTagsField(mdGUI, rootAccount);
      // The source selector must exist before the target selector, because
      // setupTargetAccountSelector reads the source filter to exclude source accounts from the
      // targets.
      setupSourceAccountSelector(true);
      setupTargetAccountSelector();
      // Row counter for the grid; each row puts a label in column 1 and its field in column 2.
      int y = 0;
      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
      _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
      _configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
      // The memo checkbox takes column 2 of row y with no label, so y is advanced here rather than
      // inside addSpecificControls.
      addSpecificControls(_configPanel, y);
      y++;
      _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
      _configPanel.add(_tagsField, GridC.getc(2, y++).field());
      _targetAccountList.layoutComponentUI();
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "target_accounts")),
          GridC.getc(1, y).label());
      // The target list gets all spare space (weight 1.0 both ways, fill both), so it grows with
      // the panel.
      _configPanel.add(_targetAccountList.getView(), GridC.getc(2, y).field().wxy(1.0f, 1.0f).fillboth());
      _filterTagsCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
        }
      });
    }
    return _configPanel;
  }

  @Override
  public boolean isDefaultLandscape() {
    return true;
  }

  @Override
  public void setParameters(StreamTable settings) {
    // A reset signal rebuilds the panel before anything is loaded; all values are then read from
    // the table that checkForDefaultSettings returns.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    StreamTable _settings = checkForDefaultSettings(settings, reset);
    _dateRanger.loadFromParameters(_settings);
    if (_settings.containsKey("source_accts"))
      GraphReportUtil.selectIndices(_settings.getStr("source_accts", ""), _sourceAcctSelector, true);
    // Applied after the index restore: a saved all-accounts flag replaces the combo's filter with
    // one that has none of the default type exclusions.
    if (_settings.getBoolean("all_accounts", false))
      setupSourceAccountSelector(false);
    setSpecificParameters(_settings);
    String tagFilter = _settings.getStr("tags", null);
    // generate writes "tags" only while tag filtering is on, so the mere presence of the key
    // restores the checkbox state.
    _filterTagsCheckbox.setSelected((tagFilter != null));
    _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
    _tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tagFilter));
    if (_settings.containsKey("accounts"))
      GraphReportUtil.selectIndices(_settings.getStr("accounts", ""), _targetAccountList);
  }

  @Override
  public Object generate() {
    // Collects the current choices, which storeReportSettings saves together with the report so
    // setParameters can restore them.
    StreamTable config = new StreamTable();
    loadSettingsFromPreferences();
    CurrencyType baseCurrency = this.rootAccount.getCurrencyTable().getBaseType();
    boolean includeMemos = this._showMemoCheckbox.isSelected();
    config.put("show_memos", includeMemos);
    boolean filterTags = this._filterTagsCheckbox.isSelected();
    TxnTag[] tags = this._tagsField.getSelectedTags();
    if (filterTags)
      config.put("tags", TxnTagSet.getIDStringForTags(tags));
    // One amount column placed at index 4 after four label columns, no extra total slot, detail
    // on, memos as chosen. Each row therefore has 1 + 4 = 5 cells, matching the five column
    // headers.
    DisplayInfo di = new DisplayInfo(this.mdGUI, this._dec, this._dateFormat, 1, 4, false, true, includeMemos);
    DateRange dateRange = this._dateRanger.getDateRange();
    this._dateRanger.storeToParameters(config);
    Report rpt = new Report(new String[] {
          this.mdGUI.getStr("table_column_target"), this.mdGUI.getStr("table_column_date"), this.mdGUI
          .getStr("table_column_source"), this.mdGUI.getStr("table_column_description"), this.mdGUI
          .getStr("table_column_amount") });
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(di.dateFormat));
    // Target and description get the widest shares, 30 each, out of 85.
    rpt.setColumnWeight(0, 30);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 15);
    rpt.setColumnWeight(3, 30);
    rpt.setColumnWeight(4, 5);
    setColumnWeightsFromWidths(rpt);
    AccountFilter targetAccounts = this._targetAccountList.getAccountFilter();
    config.put("accounts", GraphReportUtil.encodeAcctList(this._targetAccountList));
    AcctFilter tgtAcctFilter = targetAccounts.getAcctSearch();
    AcctFilter srcAcctFilter;
    AccountFilter sourceAccounts = this._sourceAcctSelector.getAccountFilter();
    // With all accounts chosen, only a flag is stored instead of an account list, and a filter
    // that matches everything is used.
    if (sourceAccounts.isAllAccounts()) {
      config.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
      srcAcctFilter = sourceAccounts.getAcctSearch();
    }
    // No intervals are passed, so each transaction's amount slot comes from
    // TimeIntervalUtil.getColumnIndex with null intervals.
    Hashtable<Account, XferAccountData> accountTable = buildTotalAmounts(filterTags, tags, dateRange, null, srcAcctFilter, tgtAcctFilter, di);
    String[] amtStr = new String[1];
    byte[] amtColor = new byte[1];
    String hdrStr = this.mdGUI.getStr("TRANSFERS_IN");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, 5));
    // The walk starts at the root with the base currency as the parent currency, so incAmt[0] is
    // the Transfers In sum converted to base currency.
    long[] incAmt = computeTotalAmounts(rpt, this.rootAccount, baseCurrency, accountTable, targetAccounts, sourceAccounts, di, true);
    amtStr[0] = getAmountDisplay(baseCurrency, di.dec, incAmt[0]);
    amtColor[0] = (incAmt[0] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);
    hdrStr = this.mdGUI.getStr("TRANSFERS_OUT");
    rpt.addRow(getAcctTypeHeaderRow(hdrStr, di.amountOffset, 5));
    // Same tree walk over the expense buckets, which hold only negative or zero amounts.
    long[] expAmt = computeTotalAmounts(rpt, this.rootAccount, baseCurrency, accountTable, targetAccounts, sourceAccounts, di, false);
    amtStr[0] = getAmountDisplay(baseCurrency, di.dec, expAmt[0]);
    amtColor[0] = (expAmt[0] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    rpt.addRow(getAcctTypeTotalRow(hdrStr + di.totalSuffix, amtStr, amtColor, di.amountOffset));
    rpt.addRow(RecordRow.BLANK_ROW);
    // Net of the two sections. Example: in 500.00 and out -200.00 give 300.00, shown black; a
    // negative result is shown red.
    long total = incAmt[0] + expAmt[0];
    amtStr[0] = getAmountDisplay(baseCurrency, di.dec, total);
    // Together with the blank row added after Transfers Out, this leaves two blank rows above the
    // grand total.
    rpt.addRow(RecordRow.BLANK_ROW);
    amtColor[0] = (total < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    rpt.addRow(getGrandTotalRow(amtStr, amtColor, di.amountOffset));
    storeReportSettings(config, rpt);
    return rpt;
  }

  protected static String getAmountDisplay(CurrencyType curr, char dec, long amount) {
    return curr.formatFancy(amount, dec);
  }

  /**
   * Visits every transaction and keeps only those that pass all of these checks: date range,
   * interval column, tags (when filtering), source filter and target filter. Accepted transactions
   * are summed per target account in the returned table.
   */
  protected Hashtable<Account, XferAccountData> buildTotalAmounts(boolean filterTags, TxnTag[] tags, DateRange dateRange, GraphInterval[] intervals, AcctFilter srcAcctFilter, AcctFilter tgtAcctFilter, DisplayInfo di) {
    Hashtable<Account, XferAccountData> accountTable = new Hashtable<Account, XferAccountData>();
    TxnIterator txnIterator = new TxnIterator(this.rootAccount.getTransactionSet());
    while (txnIterator.hasNext()) {
      Txn txn = txnIterator.next();
      if (!dateRange.containsInt(txn.getDateInt()))
        continue;
      int colIndex = TimeIntervalUtil.getColumnIndex(intervals, txn.getDateInt());
      if (colIndex < 0)
        continue;
      if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags))
        continue;
      // Only the account on the first other side (index 0) is tested against the source filter.
      if (!srcAcctFilter.matches(txn.getOtherTxn(0).getAccount()))
        continue;
      // The transaction's own account is the target, which becomes the key in the table.
      if (!tgtAcctFilter.matches(txn.getAccount()))
        continue;
      addTxnToAcctData(txn, accountTable, di.numAmtCols, di.hasTotal, colIndex);
    }
    return accountTable;
  }

  protected void addSpecificControls(JPanel configPanel, int y) {
    configPanel.add(this._showMemoCheckbox, GridC.getc(2, y).field());
  }

  protected void setSpecificParameters(StreamTable settings) {
    if (settings.containsKey("show_memos"))
      this._showMemoCheckbox.setSelected(settings.getBoolean("show_memos", false));
  }

  /**
   * Keys the bucket by the transaction's own account and adds the amount to the income or expense
   * side in slot txnColumn. When hasTotal is set, the amount is also added to the extra last slot,
   * numColumns.
   */
  void addTxnToAcctData(Txn txn, Hashtable<Account, XferAccountData> accountTable, int numColumns, boolean hasTotal, int txnColumn) {
    Account acct = txn.getAccount();
    XferAccountData ad = accountTable.get(acct);
    // On first sight of an account, the bucket records it as category and records the first other
    // side of that first transaction as account; later transactions don't change either.
    if (ad == null) {
      ad = new XferAccountData(numColumns, hasTotal);
      accountTable.put(acct, ad);
      ad.category = acct;
      ad.account = txn.getOtherTxn(0).getAccount();
    }
    // The value is negated and adjusted for splits on the transaction's date in the target
    // account's currency. Example: a value of -100 becomes +100 and counts as a transfer in; a
    // value of 250 becomes -250 and counts as a transfer out.
    long txnAmount = -ad.category.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
    // A zero amount counts as income only for income-type accounts; for every other type it goes
    // to the expense side.
    boolean isExpense = (txnAmount < 0L || (txnAmount == 0L && acct.getAccountType() != Account.ACCOUNT_TYPE_INCOME));
    if (isExpense) {
      ad.expenseAmounts[txnColumn] = ad.expenseAmounts[txnColumn] + txnAmount;
      ad.expenseTxns.add(txn);
      if (hasTotal)
        ad.expenseAmounts[numColumns] = ad.expenseAmounts[numColumns] + txnAmount;
    } else {
      ad.incomeAmounts[txnColumn] = ad.incomeAmounts[txnColumn] + txnAmount;
      ad.incomeTxns.add(txn);
      if (hasTotal)
        ad.incomeAmounts[numColumns] = ad.incomeAmounts[numColumns] + txnAmount;
    }
  }

  /**
   * With setDefaults, the source choices are narrowed by excluding expense, income, asset,
   * liability and loan types, which leaves bank, credit card, investment and security. Without it,
   * all nine types built by buildAccountFilter stay in.
   */
  private void setupSourceAccountSelector(boolean setDefaults) {
    AccountFilter sourceAccountFilter = buildAccountFilter(null, null);
    if (setDefaults) {
      sourceAccountFilter.excludeAllOfType(Account.ACCOUNT_TYPE_EXPENSE);
      sourceAccountFilter.excludeAllOfType(Account.ACCOUNT_TYPE_INCOME);
      sourceAccountFilter.excludeAllOfType(Account.ACCOUNT_TYPE_ASSET);
      sourceAccountFilter.excludeAllOfType(Account.ACCOUNT_TYPE_LIABILITY);
      sourceAccountFilter.excludeAllOfType(Account.ACCOUNT_TYPE_LOAN);
    }
    // The combo and its listener are created once; later calls only swap in the new filter.
    if (this._sourceAcctSelector == null) {
      this._sourceAcctSelector = new AccountSelectCombo(this.mdGUI);
      this._sourceAcctSelector.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
              // A null property name or the list property triggers a rebuild of the target filter.
              // It starts from the current target filter, so targets already excluded stay
              // excluded, and it drops whatever the source now includes.
              if (event.getPropertyName() == null || "acctSelectComboList".equals(event.getPropertyName())) {
                AccountFilter previous = (DetailedTransferReport.this._targetAccountList == null) ? null : DetailedTransferReport.this._targetAccountList.getAccountFilter();
                if (previous != null) {
                  AccountFilter newTargetFilter = DetailedTransferReport.this.buildAccountFilter(DetailedTransferReport.this._sourceAcctSelector.getAccountFilter(), previous);
                  DetailedTransferReport.this._targetAccountList.setAccountFilter(newTargetFilter);
                } 
              } 
            }
          });
    } 
    this._sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }

  private void setupTargetAccountSelector() {
    AccountFilter accountFilter = buildAccountFilter(this._sourceAcctSelector.getAccountFilter(), null);
    // The old list is cleaned up before being replaced, since a rebuilt panel gets a fresh list.
    if (this._targetAccountList != null)
      this._targetAccountList.cleanUp();
    this._targetAccountList = new AccountSelectList(this.mdGUI);
    this._targetAccountList.setAccountFilter(accountFilter);
    this._targetAccountList.setMode(AccountSelectListMode.MODE_TYPE);
  }

  /**
   * Builds a filter over nine account types backed by a full list of the root's accounts. An
   * account is then excluded if sourceFilter includes it, or if previous does not include it. The
   * result is previous minus source. Example: if the source includes Checking, Checking is dropped
   * from the targets. With both arguments null, every allowed account stays included.
   */
  private AccountFilter buildAccountFilter(AccountFilter sourceFilter, AccountFilter previous) {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_ASSET);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_BANK);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_CREDIT_CARD);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INVESTMENT);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_SECURITY);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LIABILITY);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_LOAN);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_INCOME);
    accountFilter.addAllowedType(Account.ACCOUNT_TYPE_EXPENSE);
    FullAccountList fullAccountList = new FullAccountList(this.rootAccount, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    if (sourceFilter != null || previous != null)
      for (Account account : accountFilter.buildIncludedAccountList(this.rootAccount)) {
        if (sourceFilter != null && sourceFilter.filter(account))
          accountFilter.exclude(account);
        if (previous != null && !previous.filter(account))
          accountFilter.exclude(account);
      }
    return accountFilter;
  }

  /**
   * Label cells are bold, left-aligned and black; amount cells are bold, right-aligned and marked
   * as subtotals. The label comes from the resources in column 0.
   */
  protected RecordRow getGrandTotalRow(String[] amtStr, byte[] amtColor, int amountOffset) {
    int totalColumns = amtStr.length + amountOffset;
    RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);
    row.labels[0] = this.mdGUI.getResources().getString("report_xfer_total");
    int i;
    for (i = 0; i < amountOffset; i++) {
      row.align[i] = RecordRow.ALIGN_LEFT;
      row.style[i] = RecordRow.STYLE_BOLD;
      row.color[i] = RecordRow.COLOR_BLACK;
    }
    for (i = amountOffset; i < totalColumns; i++) {
      row.labels[i] = amtStr[i - amountOffset];
      row.color[i] = amtColor[i - amountOffset];
      row.align[i] = RecordRow.ALIGN_RIGHT;
      row.style[i] = RecordRow.STYLE_BOLD;
      row.total[i] = RecordRow.TOTAL_SUBTOTAL;
    }
    return row;
  }

  /**
   * Reuses the header row's styling, then fills in the amounts, their colours and subtotal
   * markers.
   */
  protected RecordRow getAcctTypeTotalRow(String header, String[] amtStr, byte[] amtColor, int amountOffset) {
    int totalColumns = amtStr.length + amountOffset;
    RecordRow row = getAcctTypeHeaderRow(header, amountOffset, totalColumns);
    for (int i = amountOffset; i < totalColumns; i++) {
      row.labels[i] = amtStr[i - amountOffset];
      row.total[i] = RecordRow.TOTAL_SUBTOTAL;
      row.color[i] = amtColor[i - amountOffset];
    }
    return row;
  }

  /**
   * Amount cells get bold, right alignment but no text, so the row reads as a section heading.
   * generate passes 5 columns.
   */
  protected RecordRow getAcctTypeHeaderRow(String header, int amountOffset, int totalColumns) {
    RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);
    row.labels[0] = header;
    int i;
    for (i = 0; i < amountOffset; i++) {
      row.style[i] = RecordRow.STYLE_BOLD;
      row.align[i] = RecordRow.ALIGN_LEFT;
      row.color[i] = RecordRow.COLOR_BLACK;
    }
    for (i = amountOffset; i < totalColumns; i++) {
      row.style[i] = RecordRow.STYLE_BOLD;
      row.align[i] = RecordRow.ALIGN_RIGHT;
    }
    return row;
  }

  /**
   * Same layout as getAccountRow, but every cell is bold and the amount cells carry subtotal
   * markers. The account is kept as the row's reference.
   */
  private static RecordRow getAccountSubtotalRow(String acctStr, Account account, String[] amounts, byte[] amtColor, int amountOffset) {
    int totalColumns = amounts.length + amountOffset;
    RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns]);
    row.labels[0] = acctStr;
    int i;
    for (i = 0; i < amountOffset; i++) {
      row.align[i] = RecordRow.ALIGN_LEFT;
      row.color[i] = RecordRow.COLOR_BLACK;
      row.style[i] = RecordRow.STYLE_BOLD;
    }
    for (i = amountOffset; i < totalColumns; i++) {
      row.labels[i] = amounts[i - amountOffset];
      row.align[i] = RecordRow.ALIGN_RIGHT;
      row.color[i] = amtColor[i - amountOffset];
      row.style[i] = RecordRow.STYLE_BOLD;
      row.total[i] = RecordRow.TOTAL_SUBTOTAL;
    }
    row.reference = account;
    return row;
  }

  private static RecordRow getAccountRow(String acctStr, String[] amtStr, byte[] amtColor, int amountOffset, Account account) {
    int totalColumns = amtStr.length + amountOffset;
    // A null fifth array means the row carries no total markers, and no style is set, unlike the
    // subtotal rows.
    RecordRow row = new RecordRow(new String[totalColumns], new byte[totalColumns], new byte[totalColumns], new byte[totalColumns], null);
    row.labels[0] = acctStr;
    int i;
    for (i = 0; i < amountOffset; i++) {
      row.align[i] = RecordRow.ALIGN_LEFT;
      row.color[i] = RecordRow.COLOR_BLACK;
    }
    for (i = amountOffset; i < totalColumns; i++) {
      row.labels[i] = amtStr[i - amountOffset];
      row.align[i] = RecordRow.ALIGN_RIGHT;
      row.color[i] = amtColor[i - amountOffset];
    }
    row.reference = account;
    return row;
  }

  private static RecordRow getTxnMemoRow(ParentTxn txn) {
    // Fixed at five cells to match the report columns; the memo sits in the description column,
    // index 3.
    RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5], null, null);
    row.labels[3] = txn.getMemo();
    row.align[0] = RecordRow.ALIGN_LEFT;
    row.align[1] = RecordRow.ALIGN_LEFT;
    row.align[2] = RecordRow.ALIGN_LEFT;
    row.align[3] = RecordRow.ALIGN_LEFT;
    row.align[4] = RecordRow.ALIGN_RIGHT;
    row.reference = txn;
    return row;
  }

  /**
   * Column 0 is left empty because the target account is named on its heading row above. The other
   * cells hold date, source name, description and amount.
   */
  private static RecordRow getTxnRow(Txn txn, String acctStr, CustomDateFormat dateFormat, char dec) {
    RecordRow row = new RecordRow(new String[5], new byte[5], new byte[5], null, null);
    Account categoryAcct = txn.getAccount();
    // Negated as in addTxnToAcctData, so row signs agree with the section totals; the colour
    // follows the sign of this negated value.
    long value = -txn.getValue();
    CurrencyType curr = categoryAcct.getCurrencyType();
    row.labels[0] = null;
    row.labels[1] = dateFormat.format(txn.getDateInt());
    row.labels[2] = acctStr;
    row.labels[3] = GraphReportUtil.getTxnDescription(txn);
    row.labels[4] = curr.format(curr.adjustValueForSplitsInt(txn.getDateInt(), value), dec);
    row.color[4] = (value < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    row.align[0] = RecordRow.ALIGN_LEFT;
    row.align[1] = RecordRow.ALIGN_LEFT;
    row.align[2] = RecordRow.ALIGN_LEFT;
    row.align[3] = RecordRow.ALIGN_LEFT;
    row.align[4] = RecordRow.ALIGN_RIGHT;
    row.reference = txn.getParentTxn();
    return row;
  }

  /**
   * Recursive: emits rows for targetAccount and its subaccounts, and returns the account's own
   * plus descendant amounts converted to parentCurr. The root, type 0, only sums and emits no row
   * of its own.
   */
  protected static long[] computeTotalAmounts(Report rpt, Account targetAccount, CurrencyType parentCurr, Hashtable<Account, XferAccountData> acctTable, AccountFilter accountFilter, AccountFilter sourceAcctFilter, DisplayInfo di, boolean showTransfersIn) {
    int accountType = targetAccount.getAccountType();
    boolean isRoot = (accountType == 0);
    XferAccountData acctData = acctTable.get(targetAccount);
    CurrencyType curr = targetAccount.getCurrencyType();
    // Accounts with no matching transactions get an empty bucket, so their subaccounts are still
    // walked and summed.
    if (acctData == null) {
      acctData = new XferAccountData(di.numAmtCols, di.hasTotal);
      acctData.category = targetAccount;
    }
    int numericColumnCount = di.hasTotal ? (di.numAmtCols + 1) : di.numAmtCols;
    boolean showAccount = accountFilter.filter(targetAccount);
    long[] amts;
    ArrayList<Txn> txns;
    if (showAccount) {
      if (showTransfersIn) {
        // amts points at the bucket's own array, so adding subaccount sums below also changes the
        // stored bucket. The in and out passes touch separate arrays.
        amts = acctData.incomeAmounts;
        txns = acctData.incomeTxns;
      } else {
        amts = acctData.expenseAmounts;
        txns = acctData.expenseTxns;
      }
    } else {
      // An account the target filter hides contributes nothing of its own, but its subaccounts are
      // still summed into it.
      txns = new ArrayList<Txn>();
      amts = new long[numericColumnCount];
    }
    byte[] amtColor = new byte[amts.length];
    // Tested before subaccount sums are added, so it reflects only the account's own amounts in
    // the first numAmtCols slots.
    boolean isZero = Misc.isZero(amts, di.numAmtCols);
    String[] amtStr = new String[numericColumnCount];
    String[] blank = new String[numericColumnCount];
    for (int i = 0; i < numericColumnCount; i++) {
      amtStr[i] = getAmountDisplay(curr, di.dec, amts[i]);
      blank[i] = "";
      amtColor[i] = (amts[i] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
    }
    boolean hasSubAccounts = false;
    // Built with the account's own amounts before recursion; its labels are reused later for the
    // "other" row.
    RecordRow acctRow = getAccountRow("    " + targetAccount.getIndentedName(), amtStr, amtColor, di.amountOffset, targetAccount);
    // Rows for this account are inserted at this position, so its heading and transaction rows
    // come above the rows its subaccounts add.
    int acctRowLoc = rpt.getRowCount();
    for (int j = 0; j < targetAccount.getSubAccountCount(); j++) {
      int nextAcctRowLoc = rpt.getRowCount();
      Account subtAcct = targetAccount.getSubAccount(j);
      long[] subAmts = computeTotalAmounts(rpt, subtAcct, curr, acctTable, accountFilter, sourceAcctFilter, di, showTransfersIn);
      for (int k = 0; k < numericColumnCount; k++)
        amts[k] = amts[k] + subAmts[k]; 
      // A subaccount counts as shown only if its recursion added at least one row.
      hasSubAccounts |= (rpt.getRowCount() != nextAcctRowLoc);
    } 
    if (!isRoot)
      if (showAccount) {
        if (di.showDetail && (hasSubAccounts || !txns.isEmpty())) {
          // Each insert increments acctRowLoc, so the heading and transactions stay in order ahead
          // of the subaccount rows.
          rpt.insertRow(getAccountRow("    " + targetAccount.getIndentedName(), blank, amtColor, di.amountOffset, targetAccount), acctRowLoc++);
          Collections.sort(txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
          for (Txn txn : txns) {
            // One row per other side. Each row shows the whole transaction amount, so a
            // transaction with two other sides yields two rows with the same amount.
            for (int splitIdx = 0; splitIdx < txn.getOtherTxnCount(); splitIdx++) {
              AbstractTxn otherTxn = txn.getOtherTxn(splitIdx);
              // The source name is shown only when the source filter includes that account;
              // otherwise the cell holds a single space.
              Account txnAcct = sourceAcctFilter.filter(otherTxn.getAccount()) ? otherTxn.getAccount() : null;
              String acctStr = (txnAcct == null) ? " " : txnAcct.getFullAccountName();
              rpt.insertRow(getTxnRow(txn, acctStr, di.dateFormat, di.dec), acctRowLoc++);
            } 
            if (di.showMemos && !StringUtils.isBlank(txn.getParentTxn().getMemo()))
              rpt.insertRow(getTxnMemoRow(txn.getParentTxn()), acctRowLoc++); 
          } 
          // When the account has its own nonzero amounts as well as subaccount rows, an "other"
          // row lists its own amounts using the labels formatted before the sums were added. It is
          // added after the subaccount rows.
          if (!isZero && hasSubAccounts) {
            String[] amounts = new String[numericColumnCount];
            System.arraycopy(acctRow.labels, di.amountOffset, amounts, 0, numericColumnCount);
            rpt.addRow(getAccountRow("    " + targetAccount.getIndentedName() + di.otherSuffix, amounts, amtColor, di.amountOffset, targetAccount));
          } 
          // Reformatted from the summed amounts so the subtotal includes the subaccounts.
          for (int k = 0; k < numericColumnCount; k++) {
            amtStr[k] = getAmountDisplay(curr, di.dec, amts[k]);
            amtColor[k] = (amts[k] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
          } 
          rpt.addRow(getAccountSubtotalRow("    " + targetAccount.getIndentedName() + di.totalSuffix, targetAccount, amtStr, amtColor, di.amountOffset));
        } else if (hasSubAccounts) {
          // Heading only, with blank amounts; no subtotal is added in this case.
          rpt.insertRow(getAccountRow("    " + targetAccount.getIndentedName(), blank, amtColor, di.amountOffset, targetAccount), acctRowLoc);
        } else if (!isZero) {
          for (int k = 0; k < numericColumnCount; k++) {
            amtStr[k] = getAmountDisplay(curr, di.dec, amts[k]);
            amtColor[k] = (amts[k] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
          } 
          rpt.addRow(getAccountRow("    " + targetAccount.getIndentedName(), amtStr, amtColor, di.amountOffset, targetAccount));
        } 
      } else if (hasSubAccounts) {
        // A hidden account with visible subaccounts still gets a heading and a subtotal of its
        // children.
        rpt.insertRow(getAccountRow("    " + targetAccount.getIndentedName(), blank, amtColor, di.amountOffset, targetAccount), acctRowLoc);
        for (int k = 0; k < numericColumnCount; k++) {
          amtStr[k] = getAmountDisplay(curr, di.dec, amts[k]);
          amtColor[k] = (amts[k] < 0L) ? RecordRow.COLOR_RED : RecordRow.COLOR_BLACK;
        } 
        rpt.addRow(getAccountSubtotalRow("    " + targetAccount.getIndentedName() + di.totalSuffix, targetAccount, amtStr, amtColor, di.amountOffset));
      }  
    long[] results = new long[numericColumnCount];
    // Converting to the parent's currency lets the caller add the result straight into its own
    // sums. Example: a child account in another currency is converted before being added to a
    // base-currency parent.
    for (int i = 0; i < numericColumnCount; i++)
      results[i] = CurrencyTable.convertValue(amts[i], curr, parentCurr); 
    return results;
  }

  @Override
  public void goneAway() {
    if (this._targetAccountList != null)
      this._targetAccountList.cleanUp(); 
    if (this._sourceAcctSelector != null)
      this._sourceAcctSelector.cleanUp(); 
  }

  /**
   * Per-target-account buckets. The income and expense amount arrays are one slot longer when
   * hasTotal is set, and the extra last slot holds the running total.
   */
  static class XferAccountData {
    Account category = null;
    Account account = null;
    final long[] incomeAmounts;
    final long[] expenseAmounts;
    final ArrayList<Txn> incomeTxns = new ArrayList<Txn>();
    final ArrayList<Txn> expenseTxns = new ArrayList<Txn>();

    XferAccountData(int numColumns, boolean hasTotal) {
      int count = hasTotal ? (numColumns + 1) : numColumns;
      this.incomeAmounts = new long[count];
      this.expenseAmounts = new long[count];
    }
  }

  /**
   * Formatting and layout settings shared by every row built during one generate call.
   */
  static class DisplayInfo {
    final String totalSuffix;

    final String otherSuffix;

    final char dec;

    final CustomDateFormat dateFormat;

    final int numAmtCols;

    /**
     * Index of the first amount column; cells before it are label columns.
     */
    final int amountOffset;

    final boolean hasTotal;

    /**
     * When false, accounts are listed without their transaction rows.
     */
    final boolean showDetail;

    final boolean showMemos;

    DisplayInfo(MDResourceProvider resources, char decimal, CustomDateFormat format, int count, int offset, boolean total, boolean detail, boolean memo) {
      this.totalSuffix = resources.getStr("report_total_suffix");
      this.otherSuffix = resources.getStr("report_other_suffix");
      this.dec = decimal;
      this.dateFormat = format;
      this.numAmtCols = count;
      this.amountOffset = offset;
      this.hasTotal = total;
      this.showDetail = detail;
      this.showMemos = memo;
    }
  }
}
