/*
 * Builds a ten-column report of transactions in investment accounts. The account picker and the
 * search are both limited to investment accounts. Matching splits are mapped to their parent
 * transactions, each parent is kept once, and the set is sorted by the chosen subtotal grouping.
 * Each transaction becomes one or two rows; subtotals and a grand total in the base currency
 * follow. Groupings 0 to 6 are handled by the superclass, while groupings 7 to 11 use the
 * comparators and subtotal engines defined here, whose group keys match the sort keys.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.txnreg.InvestFields;
import com.pelnovia.apps.md.model.InvestTxnType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SearchTxnList;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.gui.TxnSearch;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.view.gui.AggregateTxnSearch;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class InvestTxnReport extends SearchReport {

  /**
   * The same localized string also becomes the report title in generate.
   */
  public String getName() { return mdGUI.getStr("report_invest_txn"); }

  /**
   * The three flags are set before the superclass call so they are already in place while it
   * builds the panel. The account filter is installed after that call and admits only investment
   * accounts.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    _showTagCtrls = false;
    _showSplitCtrl = false;
    _showSubAccountCtrl = false;

    JPanel result = super.getConfigPanel(reset);
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        // investment accounts only
        return (acct.getAccountType() == Account.ACCOUNT_TYPE_INVESTMENT);
      }

      // A null account is shown as the literal text "null"; any other account is shown by its full
      // name.
      public String format(Account acct) {
        if (acct == null)
          return "null";

        return acct.getFullAccountName();
      }
    };

    _searchConfig.setAccountFilter(search, null, true);
    return result;
  }

  /**
   * Runs after the superclass restores stored settings, so split display always ends up off and
   * sub-accounts always on, whatever was saved.
   */
  public void setParameters(StreamTable settings) {
    super.setParameters(settings);
    // don't display splits
    _showSplitsBox.setSelected(false);
    // include sub-accounts
    _incSubAcctsCheckbox.setSelected(true);
  }

  /**
   * Returns null when no transaction matches, showing an error dialog unless dialogs are
   * suppressed. Otherwise it fills the rows, sorts them by the grouping, subtotals, totals and
   * stores the settings, then returns the Report.
   */
  public Object generate() {
    // generate the report
    StreamTable config = new StreamTable();

    loadSettingsFromPreferences();

    // subtotal by choice
    final int groupBy = _subtotalByChoice.getSelectedIndex();
    // The grouping index and the two flags are written into config, which is passed to
    // storeReportSettings at the end so the choices are kept with the report.
    config.put("group_by", groupBy);

    // "two line" box
    final boolean twoLines = _twoLineBox.isSelected();
    config.put("twolines", twoLines);

    final boolean fullPath = _fullPathBox.isSelected();
    config.put("fullpath", fullPath);

    // create the report
    String acctHeader = mdGUI.getStr("table_column_account");
    // In two-line mode every header gets a second line. Columns with nothing on the second row get
    // "\n " so all headers are the same height; for example, the date header becomes the date
    // label, a newline, and the tax-date label.
    if (twoLines) acctHeader += "\n ";
    String dateHeader = mdGUI.getStr("table_column_date");
    if (twoLines) dateHeader += "\n" + mdGUI.getStr("table_column_taxdate");
    String actionHeader = mdGUI.getStr("table_column_action");
    if (twoLines) actionHeader += "\n" + mdGUI.getStr("table_column_checknum");
    String descHeader = mdGUI.getStr("table_column_description");
    if (twoLines) descHeader += "\n" + mdGUI.getStr("table_column_memo");
    String clearedHeader = mdGUI.getStr("table_column_clearedchar");
    if (twoLines) clearedHeader += "\n ";
    String securityHeader = mdGUI.getStr("sec");
    if (twoLines) securityHeader += "\n ";
    String shareHeader = mdGUI.getStr("table_column_shares");
    if (twoLines) shareHeader += "\n ";
    String priceHeader = mdGUI.getStr("table_column_price");
    if (twoLines) priceHeader += "\n ";
    String feeHeader = mdGUI.getStr("table_column_fee");
    if (twoLines) feeHeader += "\n" + mdGUI.getStr("table_column_feecat");
    String amtHeader = mdGUI.getStr("table_column_amount");
    if (twoLines) amtHeader += "\n" + mdGUI.getStr("table_column_category");

    // These must match the header order below: description is index 3 and amount is index 9. The
    // total row also writes into _amtCol.
    _descCol = 3;
    _amtCol = 9;
    Report rpt = new Report(new String[]{
      acctHeader, dateHeader, actionHeader, descHeader,
      clearedHeader, securityHeader, shareHeader, priceHeader,
      feeHeader, amtHeader
    });
    rpt.setTitle(getName());

    // Relative column weights. Description (50) and security (45) get the most room and the
    // one-character cleared column (2) the least.
    rpt.setColumnWeight(0, 20);
    rpt.setColumnWeight(1, 10);
    rpt.setColumnWeight(2, 10);
    rpt.setColumnWeight(3, 50);
    rpt.setColumnWeight(4,  2);
    rpt.setColumnWeight(5, 45);
    rpt.setColumnWeight(6, 15);
    rpt.setColumnWeight(7, 15);
    rpt.setColumnWeight(8, 10);
    rpt.setColumnWeight(9, 15);
    setColumnWeightsFromWidths(rpt);

    // generate the acct search options
    AggregateTxnSearch search = buildSearchQuery(config, true);

    // split labels
    _splitLabel1 = mdGUI.getStr("split_label1");
    // These two labels are fetched into fields here but are not used by the row code in this
    // class.
    _splitLabel2 = mdGUI.getStr("split_label2");

    // Every total and subtotal amount is expressed in this currency.
    CurrencyType baseCurr = rootAccount.getCurrencyTable().getBaseType();

    // find the matching transactions
    SearchTxnList resultSet = new SearchTxnList(rootAccount, search);
    if (resultSet.getRowCount() <= 0) {
      if (!_suppressMessageDialogs)
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));

      return null;
    }

    // Collects parent transactions only, so each report row stands for a whole transaction rather
    // than a split.
    TxnSet reportSet = new TxnSet();

    // retrieve all transactions (instead of splits), using tax date if applicable
    Set<Long> uniqueTxnIDs = new HashSet<>();
    int minDate = Integer.MAX_VALUE;
    // Controls the date tie-break in each comparator and is also passed to the subtotal pass.
    final boolean useTaxDate = _searchConfig.getTaxDateOnly();
    // A search can return several splits of one parent, so the set of parent IDs keeps the first
    // occurrence and skips the rest. For example, two matching splits of parent 42 add parent 42
    // once.
    for (final Enumeration<AbstractTxn> e = resultSet.getAllTransactions(); e.hasMoreElements(); ) {
      final AbstractTxn txn = e.nextElement();
      if (txn instanceof ParentTxn) {
        final Long key = txn.getTxnId();
        if (uniqueTxnIDs.contains(key))
          continue; // exclude duplicate

        reportSet.addTxn(txn);
        uniqueTxnIDs.add(key);
      }
      else {
        final Long key = txn.getParentTxn().getTxnId();
        if (uniqueTxnIDs.contains(key))
          continue; // exclude duplicate

        reportSet.addTxn(txn.getParentTxn());
        uniqueTxnIDs.add(key);
      }

      minDate = Math.min(minDate, useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
    }

    // sort the transactions
    if (groupBy == 6) // account
      AccountUtil.sortTransactions(reportSet, 14);
    else if (groupBy == 7) // security
      sortTransactions(reportSet, new SecurityComparator(useTaxDate));
    else if (groupBy == 8 || groupBy == 9) // category or fee category
      sortTransactions(reportSet, new CategoryComparator(groupBy == 9, useTaxDate));
    else if (groupBy == 10) // payee
      AccountUtil.sortTransactions(reportSet, 2);
    else if (groupBy == 11) // action
      sortTransactions(reportSet, new ActionComparator(useTaxDate));
    else {
      // tax date or date
      final int sortField = useTaxDate ? 15 : 8;
      // Indexes 0 to 5 (none, day, week, month, quarter, year) all fall through to a date sort, or
      // a tax-date sort when useTaxDate is set. Every branch puts rows with the same grouping key
      // next to each other, because the subtotal engines compare each row only with the one before
      // it.
      AccountUtil.sortTransactions(reportSet, sortField);
    }

    // Running grand total in the base currency; addTransaction returns the updated sum for each
    // transaction.
    long total = 0;
    for (int ii = 0; ii < reportSet.getSize(); ii++) {
      AbstractTxn txn = reportSet.getTxn(ii);
      ParentTxn ptxn = txn.getParentTxn();
      total = addTransaction(rpt, ptxn, _dateFormat, total, baseCurr, twoLines, fullPath);
    }

    // Subtotals are added only after all detail rows exist, and the grand total is written into
    // the amount column after them.
    subtotalTransactions(rpt, groupBy, baseCurr, _dec, useTaxDate, _dateFormat, mdGUI, fullPath);
    addTotalRow(rpt, total, false, _amtCol, 0, baseCurr);

    // final wrap-up
    enableDrillDown(rpt);
    // Saves the config entries gathered above with the finished report.
    storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * Sort the contents of the specified TxnSet using the specified Comparator
   */
  private static void sortTransactions(TxnSet reportSet, Comparator<AbstractTxn> comparator) {
    // Sorts the transactions from getVector with the given comparator, then empties the set and
    // re-adds them one by one in sorted order.
    final Vector<AbstractTxn> txns = reportSet.getVector();
    Collections.sort(txns, comparator);
    reportSet.removeAllTxns();
    for (AbstractTxn txn : txns) {
      reportSet.addTxn(txn);
    }
  }

  /**
   * The insertion order defines the groupBy indexes used in generate and subtotalTransactions: 0
   * none, 1 day, 2 week, 3 month, 4 quarter, 5 year, 6 account, 7 security, 8 category, 9 fee
   * category, 10 payee, 11 action. Inserting an item shifts every later index.
   */
  protected void buildSubtotalChooser() {
    _subtotalByChoice = new JComboBox<>();
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_quarter"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_security"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_category"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_fee_category"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));
    _subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_action"));
    // Twelve visible rows fit all twelve choices without scrolling.
    _subtotalByChoice.setMaximumRowCount(12);
  }

  /**
   * Indexes below 7 go to the superclass. Index 8 builds the category engine and 9 the
   * fee-category engine, differing only in the final flag. Any index above 11 returns without
   * subtotals.
   */
  protected void subtotalTransactions(Report rpt, int groupBy, CurrencyType currency, char dec, boolean useTaxDate, CustomDateFormat dateFormat, MDResourceProvider resources, boolean fullPath) {
    if (groupBy < 7) {
      super.subtotalTransactions(rpt, groupBy, currency, dec, useTaxDate, dateFormat, resources, fullPath);
      return;
    }

    final AbstractSubtotalEngine engine;
    if (groupBy==7) { // security
      engine = new SecuritySubtotalEngine(rpt, currency, dec, resources);
    }
    else if (groupBy==8) { // category
      engine = new CategorySubtotalEngine(rpt, currency, dec, resources, fullPath, false);
    }
    else if (groupBy==9) { // fee category
      engine = new CategorySubtotalEngine(rpt, currency, dec, resources, fullPath, true);
    }
    else if (groupBy==10) { // payee
      engine = new PayeeSubtotalEngine(rpt, currency, dec, resources);
    }
    else if (groupBy==11) { // action
      engine = new ActionSubtotalEngine(rpt, currency, dec, resources);
    }
    else {
      // no subtotal by
      return;
    }
    // Each engine detects a group change with the same key its comparator sorted on, so each group
    // forms one contiguous run of rows.
    engine.subtotal();
  }

  /**
   * Adds a criterion on top of the inherited query that keeps a transaction only if its parent's
   * account is an investment account.
   */
  protected AggregateTxnSearch buildSearchQuery(StreamTable config, boolean includeSubAccounts) {
    AggregateTxnSearch search = super.buildSearchQuery(config, includeSubAccounts);
    search.addCriteria(new TxnSearch() {
      public boolean matches(Txn txn) {
        int accountType = txn.getParentTxn().getAccount().getAccountType();
        // investment accounts only
        return (accountType == Account.ACCOUNT_TYPE_INVESTMENT);
      }
      public boolean matchesAll() { return false; }
    });
    return search;
  }

  protected RecordRow getBlankRow() {
    // Creates one labels array and four byte arrays, each sized for the ten report columns.
    return new RecordRow(new String[10], new byte[10], new byte[10], new byte[10], new byte[10]);
  }

  /**
   * The four numeric columns (shares, price, fee, amount) get a different alignment code from the
   * six text columns.
   */
  protected byte[] getDefaultColumnAlignment() {
    // account, date, action, description, clr, security, shares, price, fee, amount
    return new byte[]{
      1, 1, 1, 1,
      1, 1, 2, 2,
      2, 2
    };
  }

  protected byte[] getColumnTotalStyle() {
    return new byte[]{
      2, 2, 2, 2,
      2, 2, 2, 2,
      2, 2
    };
  }

  protected byte[] getColumnBoldStyle() {
    return new byte[]{
      2, 2, 2, 2,
      2, 2, 2, 2,
      2, 2
    };
  }

  /**
   * Puts value in the fee slot and total in the amount slot; shares and price are passed as zero,
   * so those columns stay black.
   */
  protected byte[] getColumnColors(long value, long total) {
    return getColumnColors(0, 0, value, total);
  }

  /**
   * Each of the four numeric columns turns red only when its own value is below zero; all other
   * columns are black.
   */
  private byte[] getColumnColors(final long shares, final double price, final long fee, final long amount) {
    final byte black = RecordRow.COLOR_BLACK;
    final byte red = RecordRow.COLOR_RED;
    // account, date, action, description, clr, security, shares, price, fee, amount
    return new byte[]{
      black, black, black, black,
      black, black, shares<0 ? red : black, price<0 ? red : black,
      fee<0 ? red : black, amount<0 ? red : black
    };
  }

  /**
   * Adds one detail row for ptxn, plus a second row in two-line mode, and returns total plus the
   * transaction value. The value is converted to the base currency at the transaction date when
   * the account currency differs.
   */
  private long addTransaction(Report rpt, ParentTxn ptxn, CustomDateFormat dateFormat, long total, CurrencyType baseCurr, boolean twoLines, boolean fullPath) {
    Account account = ptxn.getAccount();
    CurrencyType currency = account.getCurrencyType();

    long value = ptxn.getValue();
    String description = ptxn.getDescription();
    String checkNumDisplay = ptxn.getCheckNumber();
    String memoDisplay = ptxn.getMemo();
    String clearedStatusDisplay = String.valueOf(ptxn.getStatusChar());

    if (baseCurr.equals(currency)) {
      total += value;
    }
    else {
      total += CurrencyTable.convertValue(value, currency, baseCurr, ptxn.getDateInt());
    }

    // extract the security, fee, category, and price fields
    InvestReportRowItem rowItem = new InvestReportRowItem(ptxn, value, currency, true);
    // The row item parses the investment fields once. Those fields feed the display columns below
    // and are later read by the subtotal engines through the row reference.
    InvestFields fields = rowItem.investFields;

    String actionDisplay = mdGUI.getStr(fields.txnType.getResourceKey());

    // The security, share, price, fee and amount cells are blank (a single space) when the
    // transaction type lacks that field or the value is missing or zero.
    String securityDisplay = fields.hasSecurity && (fields.security != null) ? getAccountName(fields.security, fullPath) : " ";

    // The count is signed, so a sale appears as a negative, red share figure.
    final long shares = getShareCount(fields);
    final String shareDisplay = fields.hasShares && (shares != 0) ? GraphReportUtil.formatShares(shares, fields.secCurr.getDecimalPlaces(), fields.secCurr, _dec) : " ";

    RecordRow row = getBlankRow();

    String priceDisplay = fields.hasSecurity && fields.secCurr != null ? getSharePrice(fields, _dec) : " ";

    // The fee is shown negated, so a stored fee of 500 displays as -500 and is coloured red.
    final long fee = -fields.fee;
    final String feeDisplay = fields.hasFee && (fields.fee != 0) ? currency.formatSemiFancy(fee, _dec) : " ";

    final String amountDisplay = fields.hasAmount ? currency.formatSemiFancy(value, _dec) : " ";

    row.labels = new String[]{
      getAccountName(account, fullPath), dateFormat.format(ptxn.getDateInt()), actionDisplay, description,
      clearedStatusDisplay, securityDisplay, shareDisplay, priceDisplay,
      feeDisplay, amountDisplay
    };
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(shares, fields.price, fee, value);
    // The reference is the row item that the subtotal engines cast to InvestReportRowItem.
    row.reference = rowItem;

    rpt.addRow(row);

    // The second row holds tax date, check number, memo, fee category and category, in the same
    // columns as the headers' second lines.
    if (twoLines) {
      final String feeAccountName = fields.hasFee && fields.feeAcct != null ? getAccountName(fields.feeAcct, fullPath) : null;
      final String categoryName = fields.hasCategory && fields.category != null ? getAccountName(fields.category, fullPath) : null;

      row = getBlankRow();
      row.labels = new String[]{
        null, dateFormat.format(ptxn.getTaxDateInt()), checkNumDisplay, memoDisplay,
        null, null, null, null,
        feeAccountName, categoryName
      };
      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(0, 0, 0, 0);
      // This item is built with includeInTotal false, while the first row's item uses true.
      row.reference = new InvestReportRowItem(ptxn, value, currency, false);

      rpt.addRow(row);
    }

    return total;
  }

  /**
   * Return positive number of shares purchased, negative number if sold/shorted, 0 if no shares transferred
   */
  private static long getShareCount(final InvestFields fields) {
    // Only sell, sell-transfer and short flip the sign. For example, selling 100 shares returns
    // -100, buying 100 returns 100, and a type without shares returns 0.
    if (fields.hasShares) {
      switch (fields.txnType) {
        case SELL:
        case SELL_XFER:
        case SHORT: return -fields.shares;
        default: return fields.shares;
      }
    }
    return 0;
  }

  /**
   * The stored price is the reciprocal of a share price. For example, 0.04 becomes 25 before being
   * converted from the security currency to the transaction currency and formatted. A zero price
   * stays zero to avoid division by zero.
   */
  private static String getSharePrice(final InvestFields fields, final char dec) {
    double price = fields.price; // invert the price
    if (price != 0)
      price = 1/price;

    return StringUtils.formatShortRate(CurrencyUtil.getUserRate(fields.secCurr, fields.curr, price), dec);
  }

  /**
   * Return an index that should determine the order the action types are displayed in
   */
  private static int getActionSortOrder(InvestTxnType txnType) {
    // ActionComparator subtracts these ranks. Because they stay between 0 and 12, the difference
    // cannot overflow. Every unlisted type shares rank 12 and is then ordered by date and check
    // number.
    switch (txnType) {
      case BANK: return 0;
      case BUY: return 1;
      case BUY_XFER: return 2;
      case COVER: return 3;
      case SELL: return 4;
      case SELL_XFER: return 5;
      case SHORT: return 6;
      case DIVIDEND: return 7;
      case DIVIDENDXFR: return 8;
      case DIVIDEND_REINVEST: return 9;
      case MISCINC: return 10;
      case MISCEXP: return 11;
      default: return 12;
    }
  }

  /**
   * Extends the base row item with an InvestFields filled from the transaction when the item is
   * constructed. The subtotal engines read it instead of reparsing the transaction.
   */
  private class InvestReportRowItem extends ReportRowItem {
    private InvestFields investFields = new InvestFields();

    InvestReportRowItem(ParentTxn transaction, long amount, CurrencyType currency, boolean includeInTotal) {
      super(transaction, amount, currency, -1, includeInTotal);

      investFields.setFieldStatus(transaction);
    }
  }

  /**
   * Orders transactions with no security first, then by the name of the security's currency type,
   * then by date and check number. The two InvestFields are scratch objects overwritten on every
   * compare, so one instance must not be shared across threads.
   */
  private class SecurityComparator implements Comparator<AbstractTxn> {
    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean _useTaxDate;

    private SecurityComparator(boolean useTaxDate) {  _useTaxDate = useTaxDate; }

    public int compare(AbstractTxn t1, AbstractTxn t2) {
      _txn1.setFieldStatus(t1);
      _txn2.setFieldStatus(t2);

      Account lhs = _txn1.security;
      Account rhs = _txn2.security;
      if (lhs == null) {
        if (rhs == null)
          return AccountUtil.compDateCheckNum(t1, t2, _useTaxDate);

        return -1;
      }

      if (rhs == null)
        return 1;

      // Securities are compared by their currency type's name, which is the same key the subtotal
      // engine uses to find a group change.
      int result = lhs.getCurrencyType().getName().compareTo(rhs.getCurrencyType().getName());
      return result == 0 ? AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) : result;
    }
  }

  /**
   * Subtotals groups of the same security. Besides the amount, it sums the signed share count and
   * the negated fees, and writes them into the shares (6) and fee (8) columns of each subtotal
   * row.
   */
  protected class SecuritySubtotalEngine extends AbstractSubtotalEngine {
    private InvestFields _previousTxn = null;
    private long _shareSum = 0;
    private long _feeSum = 0;

    SecuritySubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      _shareSum += getShareCount(item.investFields);
      // Each fee is converted to the base currency at its transaction date and subtracted,
      // matching the negated fee display. For example, fees of 10 and 15 give -25.
      _feeSum -= CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, _baseCurrency, item.getTxn().getDateInt());

      return super.sumThisRow(currentSum, rowItem);
    }

    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      super.buildSubtotalRow(subtotalRow, subtotalAmt);

      // A group without a security gets only the base subtotal, with no share or fee figures.
      final Account security = _previousTxn == null ? null : _previousTxn.security;
      if (security == null)
        return;

      CurrencyType secCurr = security.getCurrencyType();
      if (_shareSum < 0) {
        subtotalRow.color[6] = RecordRow.COLOR_RED;
      }

      if (_feeSum < 0) {
        subtotalRow.color[8] = RecordRow.COLOR_RED;
      }

      // Shares are formatted with the security's own decimal places, and fees in the base
      // currency.
      subtotalRow.labels[6] = GraphReportUtil.formatShares(_shareSum, secCurr.getDecimalPlaces(), secCurr, _dec);
      subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
    }

    protected int getDescriptionColumn() {
      return 5;
    }

    /**
     * Clearing the previous row makes the first row of a run never count as a group change.
     */
    boolean init() {
      _previousTxn = null;
      return true;
    }

    /**
     * With no previous row, no transition is reported.
     * After that, the key is the currency-type name, matching SecurityComparator.
     */
    boolean detectTransition(ReportRowItem rowItem) {
      if (_previousTxn == null)
        return false;

      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      Account lhs = _previousTxn.security;
      Account rhs = item.investFields.security;
      if (lhs == null) {
        return (rhs != null);
      }
      if (rhs == null)
        return true;

      int result = lhs.getCurrencyType().getName().compareTo(rhs.getCurrencyType().getName());
      return (result != 0);
    }

    String getSubtotalDescription(String suffix) {
      final Account account = _previousTxn == null ? null : _previousTxn.security;
      if (account == null)
        return _resources.getStr("report_blank_security") + suffix;

      return account.getCurrencyType().getName() + suffix;
    }

    /**
     * Both sums are reset to zero so each group's share and fee totals start fresh.
     */
    boolean setupNextTransition() {
      _shareSum = 0;
      _feeSum = 0;
      return true;
    }

    /**
     * The scratch InvestFields is created lazily and then refilled from the previous row's
     * transaction. Until then, detectTransition reports no change.
     */
    void setupNextReportRow(ReportRowItem prevRowItem) {
      if (_previousTxn == null)
        _previousTxn = new InvestFields();

      _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
  }

  /**
   * Orders by the fee category when _isFeeCategory is set, otherwise by the category. Transactions
   * without one come first, then others by full account name, with ties broken by date and check
   * number.
   */
  private class CategoryComparator implements Comparator<AbstractTxn> {
    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean _isFeeCategory;
    private final boolean _useTaxDate;

    private CategoryComparator(boolean isFeeCategory, boolean useTaxDate) {
      _isFeeCategory = isFeeCategory;
      _useTaxDate = useTaxDate;
    }

    public int compare(AbstractTxn t1, AbstractTxn t2) {
      _txn1.setFieldStatus(t1);
      _txn2.setFieldStatus(t2);

      Account lhs = _isFeeCategory ? _txn1.feeAcct : _txn1.category;
      Account rhs = _isFeeCategory ? _txn2.feeAcct : _txn2.category;
      if (lhs == null) {
        if (rhs == null)
          return AccountUtil.compDateCheckNum(t1, t2, _useTaxDate);

        return -1;
      }

      if (rhs == null)
        return 1;

      int result = lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
      return result == 0 ? AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) : result;
    }
  }

  /**
   * Groups rows by category or fee category, keyed by full account name like CategoryComparator.
   * It also keeps a converted fee sum that is written into the fee column.
   */
  protected class CategorySubtotalEngine extends AccountSubtotalEngine {
    private final boolean _isFeeCategory;
    private InvestFields _previousTxn = null;
    private long _feeSum = 0;

    CategorySubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources, boolean showFullPath, boolean isFeeCategory) {
      super(rpt, currency, dec, resources, showFullPath, true);
      _isFeeCategory = isFeeCategory;
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      // The same conversion and negation as in the security engine: the fee is converted at the
      // transaction date and subtracted.
      _feeSum -= CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, _baseCurrency, item.getTxn().getDateInt());

      return super.sumThisRow(currentSum, rowItem);
    }

    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      super.buildSubtotalRow(subtotalRow, subtotalAmt);

      // The fee cell is left as the superclass built it only when the group has no category and no
      // fees.
      final Account category = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
      if (category == null && _feeSum == 0)
        return;

      if (_feeSum < 0) {
        subtotalRow.color[8] = RecordRow.COLOR_RED;
      }
      subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
    }

    /**
     * Returns null before any row has been seen, otherwise the grouping account of the previous
     * row.
     */
    public Account getSubtotalAccount() {
      if (_previousTxn == null)
        return null;

      return _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
    }

    boolean init() {
      _previousTxn = null;
      return true;
    }

    boolean detectTransition(ReportRowItem rowItem) {
      if (_previousTxn == null)
        return false;

      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      Account lhs = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
      Account rhs = _isFeeCategory ? item.investFields.feeAcct : item.investFields.category;
      if (lhs == null) {
        return (rhs != null);
      }
      if (rhs == null)
        return true;

      int result = lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
      return (result != 0);
    }

    String getSubtotalDescription(String suffix) {
      final Account account = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
      if (account == null)
        return _resources.getStr(_isFeeCategory ? "report_blank_fee_category" : "report_blank_category") + suffix;

      // _showFullPath chooses between the full account path and the short account name.
      return _showFullPath ? (account.getFullAccountName() + suffix) : (account.getAccountName() + suffix);
    }

    /**
     * Resets this engine's fee sum, then returns whatever the superclass reset returns.
     */
    boolean setupNextTransition() {
      _feeSum = 0;
      return super.setupNextTransition();
    }

    void setupNextReportRow(ReportRowItem prevRowItem) {
      if (_previousTxn == null)
        _previousTxn = new InvestFields();

      _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
  }

  /**
   * Orders by the fixed action ranks from getActionSortOrder, with ties broken by date and check
   * number.
   */
  private class ActionComparator implements Comparator<AbstractTxn> {
    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean _useTaxDate;

    private ActionComparator(boolean useTaxDate) { _useTaxDate = useTaxDate; }

    public int compare(AbstractTxn t1, AbstractTxn t2) {
      _txn1.setFieldStatus(t1);
      _txn2.setFieldStatus(t2);

      InvestTxnType lhs = _txn1.txnType;
      InvestTxnType rhs = _txn2.txnType;
      int result = getActionSortOrder(lhs)-getActionSortOrder(rhs);
      return result == 0 ? AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) : result;
    }
  }

  /**
   * Groups rows by transaction type and adds the converted, negated fee sum of each group to the
   * fee column.
   */
  protected class ActionSubtotalEngine extends AbstractSubtotalEngine {
    private InvestFields _previousTxn = null;
    private long _feeSum = 0;

    ActionSubtotalEngine(Report rpt, CurrencyType currency, char dec, MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      _feeSum -= CurrencyUtil.convertValue(item.investFields.fee, item.investFields.curr, _baseCurrency, item.getTxn().getDateInt());
      return super.sumThisRow(currentSum, rowItem);
    }

    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      super.buildSubtotalRow(subtotalRow, subtotalAmt);

      if (_previousTxn == null)
        return;

      if (_feeSum < 0) {
        subtotalRow.color[8] = RecordRow.COLOR_RED;
      }

      subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
    }

    boolean init() {
      _previousTxn = null;
      return true;
    }

    boolean detectTransition(ReportRowItem rowItem) {
      if (_previousTxn == null)
        return false;

      InvestReportRowItem item = (InvestReportRowItem)rowItem;
      InvestTxnType lhs = _previousTxn.txnType;
      InvestTxnType rhs = item.investFields.txnType;

      // A change of transaction type starts a new group. This matches the comparator only for
      // listed types, since every unlisted type shares one rank.
      return (!lhs.equals(rhs));
    }

    String getSubtotalDescription(String suffix) {
      // The group label is the localized name of the previous row's transaction type.
      return _resources.getStr(_previousTxn.txnType.getResourceKey()) + suffix;
    }

    boolean setupNextTransition() {
      _feeSum = 0;
      return true;
    }

    /**
     * The same lazy creation and refresh of the previous row's fields as in the other engines.
     */
    void setupNextReportRow(ReportRowItem prevRowItem) {
      if (_previousTxn == null)
        _previousTxn = new InvestFields();

      _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
  }

}
