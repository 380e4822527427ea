/*
 * Builds a graph comparing income with expenses over a date range, grouped into time intervals,
 * plus difference and pie data derived from the same two series. getConfigPanel builds the
 * selector widgets on first use or on reset, and setParameters calls it first so saved settings
 * can be loaded into existing widgets. generate reads the widgets back into a fresh settings
 * record and walks the book's transactions, summing those that pass the date, tag, source-account
 * and category filters into an income bucket and an expense bucket. The same record is stored in
 * the report spec and on the graph, so setParameters can rebuild the view later.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * <p> Income versus expenses graph.
 */
public class IncomeExpenseGraph extends GraphGenerator {

  /**
   * These widgets stay null until getConfigPanel first runs, so any method that reads them relies
   * on that call having happened.
   */
  private AccountSelectCombo _sourceAcctSelector;
  private AccountSelectList categoryList;
  private IntervalChooser intervalChoice;
  private TxnTagsField _tagsField;
  private JCheckBox _filterTagsCheckbox;
  private JCheckBox _show3dBox;

  @NotNull
  @Override
  public String getName() {
    return mdGUI.strings().graph_income_expenses;
  }

  @Override
  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);

    // Must run before any widget is touched below, since it creates them; on reset it replaces
    // them with fresh ones.
    getConfigPanel(reset);
    SyncRecord _oneTimeSettings = checkForDefaultSettings(settings, reset);
    dateRanger.loadFromParameters(_oneTimeSettings);

    if (_oneTimeSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(_oneTimeSettings.getStr("group_by", ""));
    }
    // The older "tags" key holds an ID string that LegacyTxnTags converts to tag strings; only
    // when it is absent is the "tags2" list used, and then the box is ticked only for a non-empty
    // list.
    String oldTagFilter = _oneTimeSettings.getString("tags", null);
    _filterTagsCheckbox.setSelected(oldTagFilter != null);
    if (oldTagFilter != null) {
      _tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    } else {
      List<String> tagFilter = _oneTimeSettings.getStringList("tags2");
      _filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
      _tagsField.setSelectedTags(tagFilter);
    }
    // The tag field's enabled state follows the checkbox here as well as in the listener, because
    // setSelected does not fire the action listener.
    _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
    // The older single "account" key wins over "source_accts" and is first converted to the newer
    // account-list format.
    if (_oneTimeSettings.containsKey("account")) {
      String acctName = _oneTimeSettings.getStr("account", "");
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(book, acctName);
      GraphReportUtil.selectIndices(book, paramAcctsStr, _sourceAcctSelector, true);
    } else if (_oneTimeSettings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(book, _oneTimeSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
    }
    // A true "all_accounts" flag gives the combo a freshly built filter, which discards any
    // selection applied just above.
    if (_oneTimeSettings.getBoolean("all_accounts", false))
      setupSourceAccountSelector();
    if (_oneTimeSettings.containsKey("categories")) {
      GraphReportUtil.selectIndices(book, _oneTimeSettings.getStr("categories", ""), categoryList);

    }
    _show3dBox.setSelected(_oneTimeSettings.getBoolean("show_3d", false));
  }

  @NotNull
  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // Widgets are rebuilt only on reset or on the first call; the method is synchronized, so two
    // callers cannot both find the panel null and build it twice.
    if (reset || configPanel == null) {
      setupConfigPanel(reset, true);

      // select source accounts and categories
      setupSourceAccountSelector();
      setupCategorySelector();

      // group by timeslice
      intervalChoice = new IntervalChooser(mdGUI, true, 2);
      _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
      _tagsField = new TxnTagsField(mdGUI, book);
      _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);

      // y is the next free grid row; dateRanger reports how many rows it used, and each
      // label/field pair below fills columns 1 and 2 before moving down one row.
      int y = 0;
      y += dateRanger.addToPanel(configPanel, 1, y, true);

      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), GridC.getc(1, y).label());
      configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());

      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
      configPanel.add(intervalChoice, GridC.getc(2, y++).field());

      configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
      configPanel.add(_tagsField, GridC.getc(2, y++).field());

      // The category list has no label and takes both weights of 1.0 with fill in both directions,
      // so it absorbs any extra panel space.
      configPanel.add(categoryList.getView(), GridC.getc(2, y++).field().wxy(1.0f, 1.0f).fillboth());
      _filterTagsCheckbox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
        }
      });
      _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
    }
    return configPanel;
  }

  private void setupSourceAccountSelector() {
    AccountFilter sourceAccountFilter = buildSourceAccountFilter();
    // The combo is created once and later only gets a new filter, while setupCategorySelector
    // builds a new list every time.
    if (_sourceAcctSelector == null) {
      _sourceAcctSelector = new AccountSelectCombo(mdGUI);
    }
    _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }

  private void setupCategorySelector() {
    AccountFilter catFilter = buildCategoryFilter();
    categoryList = new AccountSelectList(mdGUI);
    categoryList.setAccountFilter(catFilter);
    categoryList.setSelectionMode(AccountSelectListMode.MODE_ACCOUNT);
    categoryList.setAutoSelectChildAccounts(true);
    categoryList.layoutComponentUI();
  }

  /**
   * Source accounts are limited to asset, bank, credit card, investment, liability and loan types;
   * a full list built with this filter is attached back onto it.
   */
  private AccountFilter buildSourceAccountFilter() {
    AccountFilter accountFilter = new AccountFilter("all_accounts");
    accountFilter.addAllowedType(Account.AccountType.ASSET);
    accountFilter.addAllowedType(Account.AccountType.BANK);
    accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
    accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
    accountFilter.addAllowedType(Account.AccountType.LIABILITY);
    accountFilter.addAllowedType(Account.AccountType.LOAN);
    FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
    accountFilter.setFullList(fullAccountList);
    return accountFilter;
  }

  /**
   * Categories are limited to the expense and income types, so addTxnToAcctData sees only these
   * two.
   */
  private AccountFilter buildCategoryFilter() {
    AccountFilter categoryFilter = new AccountFilter("all_categories");
    categoryFilter.addAllowedType(Account.AccountType.EXPENSE);
    categoryFilter.addAllowedType(Account.AccountType.INCOME);
    FullAccountList fullAccountList = new FullAccountList(book, categoryFilter, true);
    categoryFilter.setFullList(fullAccountList);
    return categoryFilter;
  }

  @Override
  public Object generate() {
    // Every setting read below is written into this record, which later becomes the report
    // parameters and the graph's settings.
    SyncRecord config = new SyncRecord();

    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());
    loadSettingsFromPreferences();
    String title = mdGUI.getStr("graph_income_expenses");

    GraphDataSet.resetColors();

    // tag stuff
    boolean filterTags = _filterTagsCheckbox.isSelected();
    List<String> tags = _tagsField.getSelectedTags();
    // Tags are stored only while filtering is on, and only under "tags2", so the legacy key is
    // never written.
    if (filterTags) {
      config.put("tags2", tags);
    }
    config.remove("tags");

    // get date range
    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);

    // get accounts to show
    AccountFilter sourceAccounts = getSourceAccounts();
    // A null filter means all accounts: the record stores a flag rather than a list, and
    // transactions are matched against the all-accounts filter.
    if (sourceAccounts != null) {
      config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
    } else {
      config.put("all_accounts", true);
    }
    AcctFilter accountFilter = sourceAccounts == null ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAccounts.getAcctSearch();
    CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);

    // determine categories for accounts

    config.put("categories", GraphReportUtil.encodeAcctList(categoryList));
    AcctFilter categoryFilter = categoryList.getAccountFilter().getAcctSearch();

    // determine whether to show in 3d
    boolean show3d = _show3dBox.isSelected();
    config.put("show_3d", show3d);


    // add a pre-defined amount obj for income and expense.
    Hashtable<String, GraphGenerator.AmountObj<String>> acctTable = new Hashtable<String, GraphGenerator.AmountObj<String>>();
    acctTable.put("exp", new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense"));
    GraphGenerator.AmountObj<String> amtObj = new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_income"), "income");
    amtObj.shouldNegate = true;
    acctTable.put("inc", amtObj);
    // The lock on the transaction set is held for the whole loop, so other code that locks the
    // same set waits until the scan ends.
    synchronized(book.getTransactionSet()) {
      for (TxnIterator txnIterator = new TxnIterator(book.getTransactionSet()); txnIterator.hasNext();) {
        Txn txn = txnIterator.next();
        int txnDate = txn.getDateInt();
        if (!dateRange.containsInt(txnDate))
          continue;
        if (filterTags) {
          if (!GraphReportUtil.txnHasTagFromSet(txn, tags))
            continue;
        }
        // The source test uses the account on the transaction's first other side, while the
        // category test uses the transaction's own account. For example, a transaction in a
        // grocery expense category whose other side is a bank account counts only if that bank is
        // an included source and groceries is a selected category.
        if (!accountFilter.matches(txn.getOtherTxn(0).getAccount())) {
          continue;
        }
        if (!categoryFilter.matches(txn.getAccount()))
          continue;
        addTxnToAcctData(txn, acctTable, baseCurrency);
      }
    }

    // collect the income and expense data sets
    Vector<GraphGenerator.AmountObj<String>> dataSets = new Vector<GraphGenerator.AmountObj<String>>();
    amtObj = acctTable.get("inc");
    GraphGenerator.AmountObj<String> tmpObj = acctTable.get("exp");
    // If neither bucket collected a transaction, no graph is produced and null is returned.
    if (!(amtObj != null && amtObj.txns.size() > 0) && !(tmpObj != null && tmpObj.txns.size() > 0)) {
      return null;
    }
    if (amtObj == null) {
      amtObj = new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_income"), "income");
      amtObj.shouldNegate = true;
    }
    // Income is added first, so it is the first series and expenses the second.
    dataSets.addElement(amtObj);
    if (tmpObj == null) {
      tmpObj = new GraphGenerator.AmountObj<String>(mdGUI.getStr("graph_expenses"), "expense");
    }
    dataSets.addElement(tmpObj);
    GraphSet graphData = new GraphSet(title);
    boolean stacked = false;
    boolean cumulative = false;
    fillBarGraphModel(graphData, dataSets, intervalChoice.getSelectedInterval(), baseCurrency, false, false);

    // build the difference bars and get the resulting total
    long total = graphData.makeDifferenceBarDataFromXYData();

    graphData.makePieDataFromXYData(baseCurrency, dec);

    // set total
    StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
    sb.append("\n").append(StringUtilsKt.getLabelify(strings.report_total))
      .append(baseCurrency.formatFancy(total, dec));
    graphData.setSubTitle(sb.toString());

    graphData.setShowIn3D(show3d);

    if (_isDefaultSettings) {
      saveToDefaultSettings(config);
    }

    // save the parameters to the info for this report
    ReportSpec newInfo = getInfo().getMemorizedCopy();
    newInfo.setReportParameters(config);
    setInfo(newInfo);

    graphData.setSettings(config);
    return graphData;
  }

  /**
   * Income categories feed the "inc" bucket and every other type feeds "exp". The value is
   * converted from the category's currency to the output currency at the transaction date, then
   * passed through adjustValueForSplitsInt for that date. The transaction is also recorded, since
   * generate tests the bucket's transaction list rather than its amount for emptiness.
   */
  private void addTxnToAcctData(Txn txn, Hashtable<String, GraphGenerator.AmountObj<String>> acctTable, CurrencyType curr) {
    // find the amount object for this transaction's category type
    GraphGenerator.AmountObj<String> amtObj;
    Account categoryAcct = txn.getAccount();
    switch (categoryAcct.getAccountType()) {
      case INCOME:
        amtObj = acctTable.get("inc");
        break;
      default:
        amtObj = acctTable.get("exp");
    }
    long amt = curr.adjustValueForSplitsInt(txn.getDateInt(), CurrencyUtil.convertValue(txn.getValue(), categoryAcct.getCurrencyType(), curr, txn.getDateInt()));
    amtObj.amount += amt;
    amtObj.addTxn(txn);
  }

  /**
   * Returns null when the selector covers all accounts, which callers treat as no source
   * restriction.
   */
  private AccountFilter getSourceAccounts() {
    AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
    if (sourceAccountFilter.isAllAccounts()) {
      return null;
    } else {
      return sourceAccountFilter;
    }
  }

  /**
   * With all accounts, no included accounts or mixed currencies, the base currency is used;
   * otherwise it is the one currency shared by every source. For example, two accounts in currency
   * X give X, and adding an account in Y gives the base currency.
   */
  private CurrencyType getOutputCurrency(AccountFilter sourceFilter) {
    CurrencyTable ctable = book.getCurrencies();
    if (sourceFilter == null) {
      // just use base currency
      return ctable.getBaseType();
    }
    // null if not found yet, single currency if one found, otherwise the base currency
    CurrencyType candidateCurrency = null;
    List<Account> sourceList = sourceFilter.buildIncludedAccountList(book);
    for (Account a : sourceList) {
      if (candidateCurrency == null) {
        candidateCurrency = a.getCurrencyType();
      } else if (!candidateCurrency.equals(a.getCurrencyType())) {
        // difference found
        return ctable.getBaseType();
      }
    }
    return candidateCurrency == null ? ctable.getBaseType() : candidateCurrency;
  }

  @Override
  public void goneAway() {
    // Both checks are needed because this can run before getConfigPanel has created the selectors.
    if (_sourceAcctSelector != null) {
      _sourceAcctSelector.cleanUp();
    }
    if (categoryList != null) {
      categoryList.cleanUp();
    }
  }

}
