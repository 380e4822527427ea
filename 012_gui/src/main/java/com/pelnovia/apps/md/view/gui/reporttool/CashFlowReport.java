/*
 * Builds an income-and-expense report, optionally grouped into time intervals, from a config panel
 * of Swing widgets. getConfigPanel creates and lays out every widget, setParameters restores their
 * state from a SyncRecord, and generate reads them back, so the panel must exist before either of
 * the other two runs. generate walks every transaction once and buckets its value per account and
 * column into IEAccountData entries. It then walks the account tree recursively, once for income
 * types and once for expense types, with an extra pass for each when transfers are shown. These
 * passes emit rows and return totals, and a final row shows income minus expenses.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.Misc;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CashFlowReport extends ReportGenerator {
  /**
   * TOTAL and OTHER stay empty until generate fills them from the strings, and computeTotalAmounts
   * appends them to account names for subtotal and own-amount rows.
   */
  private String TOTAL = "";
  private String OTHER = "";
  private AccountSelectCombo _sourceAcctSelector;	// source accounts
  private IntervalChooser intervalChoice;		// interval choice
  private JCheckBox _useTaxDateBox;		// use tax dates in report
  private JCheckBox _taxRelatedBox;
  private JCheckBox includeLiabilitiesBox;
  private AccountSelectList _accountList;		// categories

  private TxnTagsField _tagsField;
  private JCheckBox _filterTagsCheckbox;
  private JCheckBox _includeTransfers;

  /**
   * IDs the two fixed columns; interval columns are added without an ID.
   */
  public enum ColumnType {
    account,
    total;

    @NotNull
    public String getID() { return toString(); }

    @NotNull
    public String getTitle(@NotNull MDStrings strings) {
      switch (this) {
        case account: return strings.table_column_account;
        case total: return strings.total;
      }
      // Reached only if a constant lacks a case above; both current constants return.
      throw new MatchException(null,null);
    }
  }

  @Override
  public String getName() {
    return mdGUI.strings().report_income_expenses;
  }

  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // A cached panel is reused unless reset is requested; a reset rebuilds every widget and drops
    // current selections.
    if (!reset && configPanel != null) {
      return configPanel;
    }

    setupConfigPanel(reset, true);

    intervalChoice = new IntervalChooser(
            mdGUI, true,
            new TimeInterval[]{
                    TimeInterval.NONE
                    , TimeInterval.WEEK
                    , TimeInterval.MONTH
                    , TimeInterval.QUARTER
                    , TimeInterval.FISCAL_QUARTER
                    , TimeInterval.YEAR
                    , TimeInterval.FISCAL_YEAR
            },
            0
    );

    includeLiabilitiesBox = new JCheckBox(strings.inc_liabilities, false);
    // Rebuilds both filters from their current ones so earlier exclusions survive. Liability and
    // loan types move between the two lists: the category filter allows them only while this box
    // is checked, the source filter only while it is not.
    includeLiabilitiesBox.addItemListener(event -> {
      AccountFilter f = _accountList.getAccountFilter();
      _accountList.setAccountFilter(buildAccountFilter(f));
      AccountFilter sf = _sourceAcctSelector.getAccountFilter();
      _sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(sf));
    });

    _taxRelatedBox = new JCheckBox(strings.use_tax_related, false);

    _taxRelatedBox.addItemListener(event -> {
      // Clearing a checked liabilities box fires that box's own listener, which rebuilds both
      // filters, so the direct rebuild is needed only in the other branch. The list is then
      // switched to account mode and disabled, because buildAccountFilter now picks income and
      // expense accounts by their tax flag.
      if (event.getStateChange() == ItemEvent.SELECTED) {
        if (includeLiabilitiesBox.isSelected()) {
          includeLiabilitiesBox.setSelected(false);
        }
        else {
          AccountFilter f = _accountList.getAccountFilter();
          _accountList.setAccountFilter(buildAccountFilter(f));
        }
        includeLiabilitiesBox.setEnabled(false);
        _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
        _accountList.getView().setEnabled(false);
      }
      else {
        // Turning tax mode off re-enables both controls and rebuilds both filters, so the next
        // build drops the tax-only selection rule.
        includeLiabilitiesBox.setEnabled(true);
        _accountList.getView().setEnabled(true);
        AccountFilter f = _accountList.getAccountFilter();
        _accountList.setAccountFilter(buildAccountFilter(f));
        AccountFilter sf = _sourceAcctSelector.getAccountFilter();
        _sourceAcctSelector.setAccountFilter(buildSourceAccountFilter(sf));
      }
    });

    _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, book);
    _includeTransfers = new JCheckBox(UiUtil.getLabelText(mdGUI, "inc_exp_include_xfer"), false);
    _useTaxDateBox = new JCheckBox(strings.srch_use_tax_date, false);
    // These selectors come after both checkboxes are created, because the filter builders read
    // includeLiabilitiesBox and _taxRelatedBox.
    setupSourceAccountSelector();
    setupAccountSelector();

    // y is the grid row; each y++ moves to the next row, and addToPanel returns how many rows the
    // date controls took.
    int y = 0;

    y += dateRanger.addToPanel(configPanel, 1, y, true);

    configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "source_accounts")), GridC.getc(1, y).label());
    configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    configPanel.add(intervalChoice, GridC.getc(2, y++).field());

    configPanel.add(_includeTransfers, GridC.getc(2, y++).field());
    // The tag checkbox sits in the label column, with the tags field to its right on the same row.
    configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
    configPanel.add(_tagsField, GridC.getc(2, y++).field());
    configPanel.add(_taxRelatedBox, GridC.getc(2, y++).field());
    configPanel.add(includeLiabilitiesBox, GridC.getc(2, y++).field());
    _accountList.layoutComponentUI();
    // Only the account list gets weights of 1.0, so it takes any extra panel space.
    configPanel.add(_accountList.getView(), GridC.getc(2, y).field().wxy(1.0f,1.0f).fillboth());

    // Swing fires action events on user clicks, while setSelected calls in setParameters fire item
    // events only.
    _filterTagsCheckbox.addActionListener(evt -> {
                    _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
                }
    );

    return configPanel;
  }

  @Override
  public void setParameters(SyncRecord startParams) {
    // The panel is built (or rebuilt on reset) before any value is loaded into its widgets.
    boolean reset = checkForResetSignal(startParams);

    // set up the configPanel with default values
    getConfigPanel(reset);

    // load stored settings or default ones
    SyncRecord params = checkForDefaultSettings(startParams, reset);

    // set selected dates
    dateRanger.loadFromParameters(params);

    // set the group by
    if (params.containsKey("group_by"))
      intervalChoice.selectFromParams(params.getStr("group_by", ""));

    // set the source accounts
    if (params.containsKey("source_accts"))
      GraphReportUtil.selectIndices(book, params.getStr("source_accts", ""), _sourceAcctSelector, true);
    // An all_accounts flag replaces the source filter with a fresh one, which overrides any
    // source_accts selection applied just above.
    if (params.getBoolean("all_accounts", false)) {
      setupSourceAccountSelector();
    }

    if (params.containsKey("show_xfers"))
      _includeTransfers.setSelected(params.getBoolean("show_xfers", false));

    // set any selected tags
    String oldTagFilter = params.getString("tags", null);
    // A legacy tags value holds tag IDs that LegacyTxnTags turns into tag strings. Otherwise the
    // tags2 list is used, and the checkbox is checked only when that list is non-empty.
    _filterTagsCheckbox.setSelected(oldTagFilter != null);
    if (oldTagFilter != null) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    } else {
      List<String> tagFilter = params.getStringList("tags2");
      _filterTagsCheckbox.setSelected(!tagFilter.isEmpty());
      _tagsField.setSelectedTags(tagFilter);
    }

    // set the other choices
    _useTaxDateBox.setSelected(params.getBoolean("use_tax_date", false));
    // Setting these boxes fires their item listeners, which rebuild the filters. The category
    // selection is therefore applied afterwards, to the rebuilt list.
    _taxRelatedBox.setSelected(params.getBoolean("tax_related", false));
    includeLiabilitiesBox.setSelected(params.getBoolean("include_liabilities", false));

    // The current accounts key wins; the legacy selected_accounts value is converted to that
    // format before it is applied.
    if (params.containsKey("accounts"))
      GraphReportUtil.selectIndices(book, params.getStr("accounts", ""), _accountList);
    else if (params.containsKey("selected_accounts")) {
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, params.getStr("selected_accounts", ""));
      GraphReportUtil.selectIndices(book, paramAcctsStr, _accountList);
    }
  }

  @Override
  public Object generate() {
    // Collects the settings used for this run, which are stored with the report at the end.
    SyncRecord config = new SyncRecord();

    loadSettingsFromPreferences();

    // The suffixes must be set before computeTotalAmounts builds row labels from them.
    TOTAL = strings.report_total_suffix;
    OTHER = strings.report_other_suffix;
    CurrencyTable currencyTable = book.getCurrencies();

    boolean taxRelatedOnly = _taxRelatedBox.isSelected();
    config.put("tax_related", taxRelatedOnly);

    boolean useTaxDate = _useTaxDateBox.isSelected();
    config.put("use_tax_date", useTaxDate);

    boolean includeLiabilities = includeLiabilitiesBox.isSelected();
    config.put("include_liabilities", includeLiabilities);

    TimeInterval interval = intervalChoice.getSelectedInterval();
    config.put("group_by", interval.getConfigKey());

    boolean includeTransfers = _includeTransfers.isSelected();
    config.put("show_xfers", includeTransfers);

    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    // Tags are saved only while tag filtering is on; the legacy tags key is never written.
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags");

    // set up the interval date ranges for chosen grouping
    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);
    // Yields one GraphInterval per interval column, in column order.
    GraphInterval[] dateRanges = TimeIntervalUtil.getDateIntervalList(
            _dateFormat,
            dateRange,
            interval
    );

    // set up the columns
    int numColumns = dateRanges.length;
    // A total column is added only with more than one interval. For example, three months give 3
    // interval columns plus total plus account, so columnCount is 5; a single interval gives 2.
    boolean totalColumn = (numColumns > 1);
    int columnCount;
    if (totalColumn) {
      columnCount = numColumns + 2; // includes first column
    } else {
      columnCount = numColumns + 1; // includes first column
    }

    Report2 rpt = new Report2();
    rpt.setTitle(getName());
    rpt.setSubTitle(dateRange.format(_dateFormat));
    rpt.addColumn(ColumnType.account.getID()).title(ColumnType.account.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
    // Column 0 is the account column, so interval column index maps to dateRanges[index - 1].
    for (int index = 1; index < numColumns + 1; index++) {
      rpt.addColumn().title(dateRanges[index - 1].toTitleString(_locale)).defaultAlignment(CellStyle.Alignment.RIGHT);
    }
    if (totalColumn) {
      rpt.addColumn(ColumnType.total.getID()).title(ColumnType.total.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
    }

    // build account filter
    AccountFilter accountFilter;
    // In tax mode the filter is rebuilt here so the tax flags are re-applied to the list's current
    // filter.
    if (taxRelatedOnly) {
      accountFilter = buildAccountFilter(_accountList.getAccountFilter());
    } else {
      accountFilter = _accountList.getAccountFilter();
    }
    config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));

    // A null result means every source account is selected; that is saved as the all_accounts flag
    // instead of a list.
    AccountFilter sourceAccounts = getSourceAccounts();
    AcctFilter srcAcctFilter;
    if (sourceAccounts != null) {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
      srcAcctFilter = sourceAccounts.getAcctSearch();
    } else {
      config.put("all_accounts", true);
      srcAcctFilter = AcctFilter.ALL_ACCOUNTS_FILTER;
    }

    // build list of account data for each logical account
    Hashtable<Account, IEAccountData> accountTable = new Hashtable<Account, IEAccountData>();
    // collect account balances for all accounts in date range
    int columns;
    // Holding the transaction set's monitor keeps other code that synchronizes on it from changing
    // the set during iteration.
    synchronized (book.getTransactionSet()) {
      TxnIterator txnIterator = new TxnIterator(book.getTransactionSet());
      while (txnIterator.hasNext()) {
        Txn txn = txnIterator.next();

        // filter by date
        int dateInt;
        // The same tax-date choice is repeated in addTxnToAcctData for the value adjustment, so
        // the column and the adjustment use one date.
        if (useTaxDate) dateInt = txn.getTaxDateInt();
        else dateInt = txn.getDateInt();
        if (!dateRange.containsInt(dateInt)) {
          continue;
        }

        // find the date interval
        int colIndex = TimeIntervalUtil.getColumnIndex(dateRanges, dateInt);
        // A negative index means no interval holds the date, so the transaction is skipped.
        if (colIndex < 0) continue;

        // filter by tags
        // NOTE: Do not filter by accounts here as we might be looking at income/expenses split with the other side (liability or xfer)
        if (filterTags && !GraphReportUtil.txnHasTagFromSet(txn, tags)) continue;
        // The source check uses the account of the transaction's first other side. Category
        // filtering happens later, in computeTotalAmounts.
        if (!srcAcctFilter.matches(txn.getOtherTxn(0).getAccount())) continue;

        // we are querying: assets & liabilities, income, and expense accounts
        boolean isTransfer = (includeTransfers && DetailedCashFlowReport.isTransferTxn(txn, srcAcctFilter, accountFilter));
        addTxnToAcctData(txn, accountTable, colIndex, numColumns, totalColumn, isTransfer, useTaxDate);
      }

      // columns counts the numeric columns, the intervals plus the optional total, matching the
      // arrays in IEAccountData.
      if (totalColumn) {
        columns = numColumns + 1;
      } else {
        columns = numColumns;
      }
    }

    String hdrStr;

    int numericColumnCount = columns;
    String[] amtStr = new String[numericColumnCount];

    // start with income first
    CurrencyType baseCurrency = currencyTable.getBaseType();
    hdrStr = strings.report_income;
    addAcctTypeHeaderRow(rpt, hdrStr, null);
    rpt.addSeparatorRow();
    ArrayList<Account.AccountType> incomeAccts = new ArrayList<Account.AccountType>();
    incomeAccts.add(Account.AccountType.INCOME);
    // Returned totals carry their raw signs; income is negated for display below.
    long[] incAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, incomeAccts, numColumns, totalColumn, false, dateRanges);

    if (includeTransfers) {
      // A row is reserved before the transfer pass so that the header can sit above the transfer
      // rows. It gets a label if the transfer totals are non-zero and is removed otherwise.
      ReportRow headerRow = rpt.addRow();
      long[] xferAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, incomeAccts, numColumns, totalColumn, true, dateRanges);
      if (!Misc.isZero(xferAmts, xferAmts.length)) {
        addAcctTypeHeaderRow(rpt, strings.transfers_in, headerRow);
        for (int index = 0; index < xferAmts.length; index++) {
          // Transfers in are folded into the income totals.
          incAmts[index] += xferAmts[index];
        }
      } else {
        rpt.removeRow(headerRow); // if not values found for transfers or those are zero, don't show this section
      }
    }

    // One color list is reused for each summary row and cleared before each refill.
    ArrayList<CellStyle.Color> amtColor = new ArrayList<CellStyle.Color>();
    // convert total income amounts to string representation and determine color
    for (int index = 0; index < numericColumnCount; index++) {
      amtStr[index] = (baseCurrency.getPrefix() + " " + baseCurrency.formatSemiFancy(-incAmts[index], dec)
              + " " + baseCurrency.getSuffix()).trim();
      amtColor.add(((-incAmts[index]) < 0)? CellStyle.Color.NEGATIVE : CellStyle.Color.PRIMARY);
    }
    addAcctTypeTotalRow(rpt, hdrStr + TOTAL, amtStr, amtColor, columnCount);

    // now expenses
    rpt.addSeparatorRow();
    hdrStr = strings.report_expenses;
    addAcctTypeHeaderRow(rpt, hdrStr, null);
    rpt.addSeparatorRow();
    ArrayList<Account.AccountType> _expenseAccts = new ArrayList<Account.AccountType>();
    _expenseAccts.add(Account.AccountType.EXPENSE);
    // When checked, loan and liability accounts are summed with expenses, matching the category
    // filter, which allows those types in the same case.
    if (includeLiabilities) {
      _expenseAccts.add(Account.AccountType.LOAN);
      _expenseAccts.add(Account.AccountType.LIABILITY);
    }
    long[] expAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, _expenseAccts, numColumns, totalColumn, false, dateRanges);

    if (includeTransfers) {
      ReportRow headerRow = rpt.addRow();
      long[] xferAmts = computeTotalAmounts(rpt, book.getRootAccount(), baseCurrency, accountTable, accountFilter, _expenseAccts, numColumns, totalColumn, true, dateRanges);
      if (!Misc.isZero(xferAmts, xferAmts.length)) {
        addAcctTypeHeaderRow(rpt, strings.transfers_out, headerRow);
        for (int index = 0; index < xferAmts.length; index++) {
          expAmts[index] += xferAmts[index];
        }
      } else {
        rpt.removeRow(headerRow); // no transfers out - don't show this section
      }
    }
    amtColor.clear();
    for (int index = 0; index < numericColumnCount; index++) {
      amtStr[index] = (baseCurrency.getPrefix() + " " + baseCurrency.formatSemiFancy(expAmts[index], dec)
              + " " + baseCurrency.getSuffix()).trim();
      amtColor.add((expAmts[index] < 0)? CellStyle.Color.NEGATIVE : CellStyle.Color.PRIMARY);
    }
    addAcctTypeTotalRow(rpt, hdrStr + TOTAL, amtStr, amtColor, columnCount);
    rpt.addSeparatorRow();

    // compute the difference
    amtColor.clear();
    for (int index = 0; index < numericColumnCount; index++) {
      // Income is stored with the opposite sign, so it is negated first. For example, income
      // stored as -5000 and expenses of 3000 give 5000 - 3000 = 2000.
      long difference = (-incAmts[index]) - expAmts[index];
      amtStr[index] = (baseCurrency.getPrefix() + " " + baseCurrency.formatSemiFancy(difference, dec)
              + " " + baseCurrency.getSuffix()).trim();
      amtColor.add((difference < 0)? CellStyle.Color.NEGATIVE : CellStyle.Color.PRIMARY);
    }
    rpt.addSeparatorRow();
    addGrandTotalRow(rpt, amtStr, amtColor);
    storeReportSettings(config, rpt);
    // done
    return rpt;
  }

  /** add a transaction to the account data table */
  private void addTxnToAcctData(
          Txn txn,
          Hashtable<Account, IEAccountData> accountTable,
          int txnColumn,
          int numColumns,
          boolean totalColumn,
          boolean isTransfer,
          boolean useTaxDate) {

    // Entries are keyed by the iterated transaction's own account, and are created on first sight
    // with empty arrays.
    Account acct = txn.getAccount();

    // see if this account is already in the table
    IEAccountData ad = accountTable.get(acct);
    if (ad == null) {
      // add account to the table
      ad = new IEAccountData(numColumns, totalColumn, isTransfer);
      accountTable.put(acct, ad);
      ad.account = acct;
    }
    long txnValue;
    int dateInt;
    if (useTaxDate) dateInt = txn.getTaxDateInt();
    else dateInt = txn.getDateInt();
    // The raw value is adjusted by the account's currency for the transaction's date before it is
    // summed.
    txnValue = ad.account.getCurrencyType().adjustValueForSplitsInt(dateInt, txn.getValue());
    long[] values;
    // Transfer values are split by sign. A +200 and a -150 in one column add 200 to expenseAmounts
    // and -150 to incomeAmounts, so one account can feed both transfers out and transfers in.
    if (isTransfer) {
      if (txnValue >= 0) {
        values = ad.expenseAmounts;
      } else {
        values = ad.incomeAmounts;
      }
    } else {
      values = ad.amounts;
    }
    values[txnColumn] += txnValue;
    // The total slot sits at index numColumns, for example index 3 with three intervals, and
    // accumulates every value added to the row.
    if (totalColumn) {
      values[numColumns] += txnValue;
    }
  }

  /**
   * Returns null when the selector covers all accounts, which generate treats as no source
   * restriction.
   */
  private AccountFilter getSourceAccounts() {
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
    if ( sourceAccountFilter.isAllAccounts() ) return null;
    return sourceAccountFilter;
  }

///////////////////////////////////////////////////////////////////
// IEAccountData class
///////////////////////////////////////////////////////////////////

  /** utility class to hold amount data for a logical account */
  class IEAccountData {

    /**
     * Set by callers right after construction; the constructor leaves it null.
     */
    Account account = null;
    /**
     * Holds non-transfer sums; the two other arrays hold negative and non-negative transfer sums.
     * Each array has numColumns slots, plus one for the total when used.
     */
    final long[] amounts;
    final long[] incomeAmounts;
    final long[] expenseAmounts;	// for transfer accounts only
    final boolean totalColumn;
    final boolean isTransfer;

    /** constructor */
    IEAccountData(final int numColumns, final boolean hasTotal, final boolean isTransferAcct) {
      totalColumn = hasTotal;
      isTransfer = isTransferAcct;
      int count = (hasTotal ? numColumns+1 : numColumns);
      amounts = new long[count];
      incomeAmounts = new long[count];
      expenseAmounts = new long[count];
    }

  }

  //---------------------------------------------------------------------------

  private void setupSourceAccountSelector() {
    // Passing null carries no earlier exclusions, so every allowed source account becomes
    // selected. The existing combo is reused so the view already on the panel stays in place.
    AccountFilter filter = buildSourceAccountFilter(null);
    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(filter);
  }

  private void setupAccountSelector() {
    // A new list is created on every call; its view is placed on the panel by getConfigPanel after
    // this runs.
    AccountFilter filter = buildAccountFilter(null);
    _accountList = new AccountSelectList(mdGUI);
    _accountList.setAccountFilter(filter);
    _accountList.setMode(AccountSelectListMode.MODE_TYPE);
  }

  /**
   * Source types never overlap the category types, since liabilities and loans are allowed here
   * only while the category filter omits them.
   */
  private AccountFilter buildSourceAccountFilter(AccountFilter existing) {
    AccountFilter rval = new AccountFilter("all_accounts");
    rval.addAllowedType(Account.AccountType.ASSET);
    rval.addAllowedType(Account.AccountType.BANK);
    rval.addAllowedType(Account.AccountType.CREDIT_CARD);
    rval.addAllowedType(Account.AccountType.INVESTMENT);
    boolean includeLiabilities = includeLiabilitiesBox.isSelected();
    if (!includeLiabilities) {
      rval.addAllowedType(Account.AccountType.LIABILITY);
      rval.addAllowedType(Account.AccountType.LOAN);
    }
    FullAccountList facList = new FullAccountList(book, rval, true);
    rval.setFullList(facList);

    // Carries over earlier choices. An account now included is excluded only if its type was
    // allowed before and the old filter rejected it. Accounts of newly allowed types therefore
    // start selected, while earlier exclusions stay.
    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account acct : rval.buildIncludedAccountList(book)) {
        if (!previouslyAllowedTypes.contains(acct.getAccountType()) || existing.filter(acct)) {
          continue;
        }
        rval.exclude(acct);
      }
    }
    return rval;
  }

  /** Build the account filter type based on user input.
   *  If a filter is passed in, retain previous settings */
  private AccountFilter buildAccountFilter(AccountFilter existing) {
    AccountFilter rval = new AccountFilter("all_categories");
    boolean showLoansAndLiabilities = includeLiabilitiesBox.isSelected();

    rval.addAllowedType(Account.AccountType.EXPENSE);
    rval.addAllowedType(Account.AccountType.INCOME);
    if (showLoansAndLiabilities) {
      rval.addAllowedType(Account.AccountType.LIABILITY);
      rval.addAllowedType(Account.AccountType.LOAN);
    }
    FullAccountList facList = new FullAccountList(book, rval, true);
    rval.setFullList(facList);

    if (existing != null) {
      Set<Account.AccountType> previouslyAllowedTypes = existing.getAllowedTypes();
      for (Account acct : rval.buildIncludedAccountList(book)) {
        if (!previouslyAllowedTypes.contains(acct.getAccountType()) || existing.filter(acct)) {
          continue;
        }
        rval.exclude(acct);
      }
    }
    // Tax mode overrides earlier choices: each income or expense account is included exactly when
    // it is tax related.
    if (_taxRelatedBox.isSelected()) {
      // set the exclusion / inclusion based on the tax settings
      for (Account acct : facList.getFullAccountList()) {
        if (acct.getAccountType() == Account.AccountType.EXPENSE || acct.getAccountType() == Account.AccountType.INCOME) {
          if (GraphReportUtil.isTaxRelated(acct))
            rval.include(acct);
          else
            rval.exclude(acct);
        }
      }
    }
    return rval;
  }

  private void addGrandTotalRow(Report2 rpt, String[] amtStr, ArrayList<CellStyle.Color> amtColor) {
    // amtStr holds one entry per numeric column, and the label takes the first cell, so the loop
    // from 1 reads amtStr[index - 1].
    int totalColumns = amtStr.length + 1;
    ReportRow row = rpt.addRow();
    row.addCell(strings.report_ie_total).styleBold();
    for (int index = 1; index < totalColumns; index++) {
      row
              .addCell(amtStr[index - 1])
              .styleBold()
              .totalSubtotal()
              .color(amtColor.get(index - 1));
    }
  }

  /** add an account type summary row */
  private void addAcctTypeTotalRow(Report2 rpt, String header, String[] amtStr, ArrayList<CellStyle.Color> amtColor, int totalColumns) {
    // totalColumns from generate is columnCount, which is one more than the numeric columns,
    // matching amtStr plus the label cell.
    ReportRow row = addAcctTypeHeaderRow(rpt, header, null);
    for (int index = 1; index < totalColumns; index++) {
      row
              .addCell(amtStr[index - 1])
              .totalSubtotal()
              .color(amtColor.get(index - 1));
    }
  }

  /** add an account type header row */
  private ReportRow addAcctTypeHeaderRow(Report2 rpt, String header, ReportRow rowRef) {
    // A reserved row can be passed in so the header fills it in place and keeps its earlier
    // position.
    ReportRow row = (rowRef == null ? rpt.addRow() : rowRef);
    row.addCell(header).styleBold();
    row.setDefaultStyle(CellStyle.Style.BOLD);
    return row;
  }

  private void addAccountSubtotalRow(Report2 rpt, String acctStr, Account account, String[] amtsAsStr, long[] amtsAsValues) {
    // Subtotal cells are bold and marked as subtotals, with color chosen by each numeric value.
    int totalColumns = amtsAsStr.length + 1;
    ReportRow row = rpt.addRow();
    row
            .addCell(acctStr)
            .styleBold()
            .colorInactive(account.getAccountOrParentIsInactive());
    for (int index=1; index<totalColumns; index++) {
      row
              .addCell(amtsAsStr[index-1])
              .styleBold()
              .totalSubtotal()
              .colorForAmount(amtsAsValues[index-1]);
    }
    row.setDefaultReference(account);
  }

  private void addAccountRow(Report2 rpt, String acctStr, Account account, String[] amtsAsStr, long[] amtsAsValues, @Nullable ReportRow rowRef) {
    int totalColumns = amtsAsStr.length + 1;
    // Filling a reserved row keeps an account's label above the rows its subaccounts added after
    // it.
    ReportRow row = rowRef == null? rpt.addRow() : rowRef;
    row
            .addCell(acctStr)
            .colorInactive(account.getAccountOrParentIsInactive());
    for (int index=1; index<totalColumns; index++) {
      row
              .addCell(amtsAsStr[index-1])
              .colorForAmount(amtsAsValues[index-1]);
    }
    row.setDefaultReference(account);
  }

  /** 
   * Recursive routine to compute and print totals for sub accounts and current account.
   * Return computed values for a higher level account.
   */
  private long[] computeTotalAmounts(
          Report2 rpt, Account account, CurrencyType parentCurr,
          Hashtable<Account, IEAccountData> acctTable, AccountFilter accountFilter,
          List<Account.AccountType> acctTypes, int numColumns, boolean totalColumn,
          boolean showTransfers,
          GraphInterval[] dateRanges) {
    // Recurses from the given account down its subtree. Each call adds the rows for that subtree
    // and returns its summed amounts, converted into the parent's currency and left with raw
    // signs.
    Account.AccountType accountType = account.getAccountType();
    boolean isRoot = (accountType == Account.AccountType.ROOT);

    IEAccountData acctData = acctTable.get(account);
    CurrencyType curr = account.getCurrencyType();

    // Accounts without transactions get a temporary empty entry, which is not stored, so subtree
    // sums still pass through them.
    if (acctData == null) {
      acctData = new IEAccountData(numColumns, totalColumn, false);
      acctData.account = account;
    }

    int numericColumnCount = totalColumn ? numColumns + 1 : numColumns;

    // before we start printing this account, collect data for this account
    // Skip root category from printing all together
    boolean isMatchingCategory = !showTransfers && (acctTypes.contains(accountType) && accountFilter.filter(account));
	boolean isTransfer = showTransfers && acctData.isTransfer;
    boolean showAccount = (isMatchingCategory || isTransfer);

    long[] amts;
    boolean isNegatedTransfer = false;  // used for transfers that need to be reversed

    // amts may be the stored array itself, so the subtree sums added below also change that table
    // entry.
    if (showAccount) {

      boolean showTransferAmount = isTransfer;
      if (showTransferAmount) {
        if (acctTypes.contains(Account.AccountType.INCOME)) {
          amts = acctData.incomeAmounts;
          isNegatedTransfer = true;
        }
        else {
          amts = acctData.expenseAmounts;
        }
      }
      else {
        amts = acctData.amounts;
      }
    } else {
      amts = new long[numericColumnCount];
    }
    // Tested before children are added and over the interval columns only, so it reflects this
    // account's own activity.
    boolean isZero = Misc.isZero(amts, numColumns);

    long[] amtValues = new long[numericColumnCount];
    String[] amtStr = new String[numericColumnCount];
    // Display values are flipped for negated-balance accounts and income transfers; the returned
    // totals use amts unflipped.
    int multiplier = (account.balanceIsNegated() || isNegatedTransfer)? -1 : 1;
    for (int index=0; index<numericColumnCount; index++) {
      amtValues[index] = amts[index] * multiplier;
      amtStr[index] = (curr.getPrefix() + " " + curr.formatSemiFancy(amts[index] * multiplier, dec) + curr.getSuffix()).trim();
    }

    // The row is reserved before recursion so the account's label sits above its subaccounts. The
    // row count is recorded to detect whether any child added rows.
    ReportRow acctRow = rpt.addRow();
    // Copies keep this account's own values, because amtStr and amtValues are overwritten with
    // subtree totals below.
    String[] saveAmtStr = amtStr.clone();
    long[] saveAmtValues = amtValues.clone();
    int acctRowLoc = rpt.getRowCount();
    for (Account subtAcct: account.getSubAccounts()) {
      long[] subAmts = computeTotalAmounts(rpt, subtAcct, curr, acctTable, accountFilter, acctTypes, numColumns, totalColumn, showTransfers, dateRanges);

      // add this account's values to our totals
      for (int index=0; index<numericColumnCount; index++) amts[index] += subAmts[index];
    }

    // print sub accounts
    if (!isRoot) {
      // Children added rows exactly when the row count moved past the count recorded before
      // recursion.
      boolean hasSubAccounts = rpt.getRowCount() != acctRowLoc;
      // now that we're done with the sub accounts, print our account
      if (hasSubAccounts) {
        // we have printed sub account data - print $ for sub accounts as well

        for (int index=0; index<numericColumnCount; index++) {
          amtValues[index] = amts[index] * multiplier;
          amtStr[index] = (curr.getPrefix() + " " + curr.formatSemiFancy(amts[index] * multiplier, dec) + " " + curr.getSuffix()).trim();
        }

        // don't print empty accounts or accounts that would show totals only
        if (!isZero && showAccount) {
          // print the leaf account
          long[] amountsAsLong = saveAmtValues.clone();
          String[] amountAsStr = saveAmtStr.clone();
          addAccountRow(rpt, "   " + account.getIndentedName() + OTHER, account, amountAsStr, amountsAsLong, null);
        }

        long[] blankValues = new long[numericColumnCount];
        String[] blanks = new String[numericColumnCount];
        Arrays.fill(blanks, "");
        Arrays.fill(blankValues, 0);
        addAccountRow(rpt, "   " + account.getIndentedName(), account, blanks, blankValues, acctRow);

        addAccountSubtotalRow(rpt, "   " + account.getIndentedName() + TOTAL, account, amtStr, amtValues);

        acctRow = null; // used
      } else {
        // no sub accounts - just print our data
        // print our data if not zero and not total only

        if (showAccount && !isZero) {
          addAccountRow(rpt, "   " + account.getIndentedName(), account, amtStr, amtValues, acctRow);

          acctRow = null; // used
        }
      }
    }

    // A reserved row is removed when left unused, as for the root or for a zero or filtered-out
    // leaf.
    if (acctRow != null) {
      // row wasn't used - remove it
      rpt.removeRow(acctRow);
    }

    // Converts each column into the parent's currency, using the raw summed values rather than the
    // display-flipped ones.
    long[] results = new long[numericColumnCount];
    for (int index = 0; index < numericColumnCount; index++) {
      // The total column is converted without a date and the interval columns at the end date of
      // their interval. With a total column the last one is the total, which has no single
      // interval, and dateRanges has no entry at that index.
      if (totalColumn && index == numericColumnCount - 1) {
        results[index] = CurrencyUtil.convertValue(amts[index], curr, parentCurr);
      }
      else
        results[index] = CurrencyUtil.convertValue(amts[index], curr, parentCurr, dateRanges[index].getEndDateInt());
    }
    return results;
  }

  // ==============================================================

  @Override
  public void goneAway() {
    // The list exists only once the panel has been built; cleanUp is called when the report is
    // discarded.
    if (_accountList != null)
      _accountList.cleanUp();
  }

}
