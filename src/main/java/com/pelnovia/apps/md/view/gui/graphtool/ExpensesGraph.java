/*
 * Builds a graph of spending per category account over a date range, optionally limited to chosen
 * source accounts and transaction tags. setParameters restores the Swing controls from a settings
 * table, getConfigPanel builds them, and generate reads them back, totals matching transactions
 * per category through buildAmounts, keeps either the top N categories or the ones picked in the
 * list, and hands those to fillBarGraphModel while recording every setting into a config table
 * that becomes the graph's URI. The per-category totals are cached in the _cache fields, keyed by
 * source filter, tags, date range and currency, and both buildTopNAccountList and generate read
 * through that cache. The selected-categories path of generate clears the cache after adding
 * sub-account totals into entries it shares with it. getConfigPanel has to run before anything
 * that touches the controls, which setParameters ensures by calling it first.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnIterator;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectCombo;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.Misc;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExpensesGraph extends GraphGenerator implements ActionListener, PropertyChangeListener {
  /**
   * Expense and loan accounts count as categories; isCategoryType and buildCategoryFilter read
   * this array through getCategoryAccountTypes, so a subclass can swap in other types.
   */
  private static final int[] EXPENSE_ACCOUNT_TYPES = { Account.ACCOUNT_TYPE_EXPENSE, Account.ACCOUNT_TYPE_LOAN };
  /**
   * Accounts whose transactions may feed the graph; buildAmounts matches each transaction's other
   * side against a filter built from these types.
   */
  private static final int[] SOURCE_ACCOUNT_TYPES = { Account.ACCOUNT_TYPE_ASSET, Account.ACCOUNT_TYPE_BANK, Account.ACCOUNT_TYPE_CREDIT_CARD, Account.ACCOUNT_TYPE_INVESTMENT, Account.ACCOUNT_TYPE_LIABILITY };

  public String getName() {
    return mdGUI.getStr("graph_top_expenses");
  }

  protected String getTopCategoriesLabelKey() {
    return "graph_top_expenses...";
  }
  
  protected String getSelectCategoriesLabelKey() {
    return "graph_sel_expenses";
  }
  
  protected String getGraphTitleKey() {
    return "graph_expenses";
  }
  
  /**
   * When true, DescendingAmountComparator ranks by the negated amount, so the most negative totals
   * count as the largest.
   */
  protected boolean shouldNegate() {
    return false;
  }

  private AccountSelectCombo _sourceAcctSelector;

  private JCheckBox topAcctBox;
  private JComboBox topNumChoice;
  private JLabel _selCategoryLabel;
  private AccountSelectList _accountList;
  private IntervalChooser intervalChoice;

  private TxnTagsField _tagsField;      // tag filtering for transactions
  private JCheckBox _filterTagsCheckbox;
  private JCheckBox _show3dBox;
  private JCheckBox _cumulativeBox;
  private JCheckBox _stackedBox;
  
  
  /**
   * Cached amounts and the parameters they were built for
   */
  private AcctFilter _cacheSourceFilter = null;
  private TxnTag[] _cacheTags = null;
  private DateRange _cacheDateRange = null;
  private CurrencyType _cacheCurrency = null;
  /**
   * Copy of the last per-category table built by buildAmounts, valid only while the four _cache
   * keys above still match the request.
   */
  private Hashtable<Account, AmountObj<Account>> _cacheAmounts = null;
  
  /**
   * Initialize the appropriate settings from the command string.
   * @param settings  The table containing the settings.
   */
  public void setParameters(StreamTable settings) {
    boolean reset = checkForResetSignal(settings);
    // Builds the controls before any are set below; with reset true the panel and every control
    // are recreated with their defaults.
    getConfigPanel(reset);
    StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
    // Forces the next buildAmounts call to rescan transactions rather than reuse totals from
    // before the settings were loaded.
    clearCachedAmounts();
    _dateRanger.loadFromParameters(loadedSettings);
    if(loadedSettings.containsKey("group_by")) {
      intervalChoice.selectFromParams(loadedSettings.getStr("group_by",""));
    }
    // A missing "tags" key turns tag filtering off; a present key turns it on and selects the tags
    // its ID string names.
    String tagFilter = loadedSettings.getStr("tags", null);
    _filterTagsCheckbox.setSelected(tagFilter != null);
    _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
    _tagsField.setSelectedTags(rootAccount.getTxnTagSet().getTagsForIDString(tagFilter));
    // The legacy "account" key takes precedence over "source_accts" and is converted into the
    // current list format before selection.
    if(loadedSettings.containsKey("account")) {
      String acctName = loadedSettings.getStr("account", "");
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(rootAccount, acctName);
      GraphReportUtil.selectIndices(paramAcctsStr, _sourceAcctSelector, true);
    } else if(loadedSettings.containsKey("source_accts")) {
      GraphReportUtil.selectIndices(loadedSettings.getStr("source_accts", ""), _sourceAcctSelector, true);
    }
    if(loadedSettings.getBoolean("all_accounts", false)) {
      // Rebuilds the selector's filter from buildSourceAccountFilter, replacing whatever the keys
      // above selected.
      setupSourceAccountSelector();
    }
    if(loadedSettings.containsKey("show_top")) {
      int topNum = loadedSettings.getInt("show_top", 10);
      // The stored count is 1-based while the combo index is 0-based: show_top 5 selects index 4,
      // labelled "5"; the default 10 selects index 9.
      topNumChoice.setSelectedIndex(topNum - 1);
      topAcctBox.setSelected(true);
    } else if(loadedSettings.containsKey("accounts")) {
      // An explicit category list turns top mode off so the list, not the ranking, decides what is
      // graphed.
      topAcctBox.setSelected(false);
      GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), _accountList, true);
    } else if(loadedSettings.containsKey("selected_accounts")) {
      //// This block is here for backwards compatibility with
      // the legacy account list setting
      String paramAcctsStr = GraphReportUtil.convertLegacyAccountListURL(
          rootAccount, loadedSettings.getStr("selected_accounts", ""));
      topAcctBox.setSelected(false);
      GraphReportUtil.selectIndices(paramAcctsStr, _accountList, true);
    }
    _show3dBox.setSelected(loadedSettings.getBoolean("show_3d", false));
    _cumulativeBox.setSelected(loadedSettings.getBoolean("cumulative", false));
    // Stacked defaults to true when loading settings, although the checkbox is created unchecked.
    _stackedBox.setSelected(loadedSettings.getBoolean("stacked", true));

    // Rebuilds the category filter so the list and the top-N selection reflect the settings just
    // loaded.
    categoriesSelected();  
  }
  
  
  /**
   * Creates the configuration panel (if necessary) and sets up
   * all the relevant components.
   * @param reset  if true, reset settings to default values.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // The existing panel is reused unless a reset is requested.
    if(!reset && _configPanel != null)
      return _configPanel;

    setupConfigPanel(reset);
    intervalChoice = new IntervalChooser(mdGUI, true, 2);
    _filterTagsCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "filter_by_tag"), false);
    _tagsField = new TxnTagsField(mdGUI, rootAccount);
    _show3dBox = new JCheckBox(mdGUI.getStr("show_3d"), false);
    _cumulativeBox = new JCheckBox(mdGUI.getStr("cumulative"), false);
    _stackedBox = new JCheckBox(mdGUI.getStr("stacked"), false);

    topAcctBox = new JCheckBox(UiUtil.getLabelText(mdGUI,getTopCategoriesLabelKey()), true);
    // Twenty labels "1" to "20"; index i shows i + 1, so getSelectedIndex() + 1 is N everywhere,
    // and index 9 means top 10.
    String[] topNumLabels = new String[20];
    for(int i = 0; i < topNumLabels.length; i++) {
      topNumLabels[i] = String.valueOf(i + 1);
    }
    topNumChoice = new JComboBox<String>(topNumLabels);
    topNumChoice.setSelectedIndex(9);
    _selCategoryLabel = new JLabel(UiUtil.getLabelText(mdGUI, getSelectCategoriesLabelKey()));
    
    // The source selector has to exist first: topAcctBox starts checked, so setupAccountSelector
    // reaches buildTopNAccountList, which reads the source selector, the tag checkbox, the date
    // ranger and topNumChoice.
    setupSourceAccountSelector();
    setupAccountSelector();


    // Each row puts its label in column 1 and its field in column 2; y advances after each field
    // so the next control starts a new row.
    int y = 0;
    // date choice
    _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());
    
    // start date
    _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());

    // end date
    _configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
    _configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

    //// Select accounts for graph
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "accounts")), 
        GridC.getc(1, y).label());
    _configPanel.add(_sourceAcctSelector.getView(), GridC.getc(2, y++).field());
    
    // Date group choice
    _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "graph_groupby")), GridC.getc(1, y).label());
    _configPanel.add(intervalChoice, GridC.getc(2, y++).field());
    
    _configPanel.add(_filterTagsCheckbox, GridC.getc(1, y).label());
    _configPanel.add(_tagsField, GridC.getc(2, y++).field());
    // These checkboxes carry their own text, so they take only the field column of their rows.
    _configPanel.add(_cumulativeBox,GridC.getc(2, y++).field());
    _configPanel.add(_stackedBox,GridC.getc(2, y++).field());
    _configPanel.add(_show3dBox,GridC.getc(2, y++).field());
    
    //// Select Category accounts for graph
    _configPanel.add(topAcctBox, GridC.getc(1, y).label());      // "top" checkbox
    _configPanel.add(topNumChoice, GridC.getc(2, y++).field());  // "top #" choice

    _configPanel.add(_selCategoryLabel, GridC.getc(1, y).label());
    _accountList.layoutComponentUI();
    // The category list gets full weight and fills both ways so it absorbs any extra panel space.
    GridC gc = GridC.getc(2, y++).field();
    gc = gc.wxy(1f, 1f);
    gc = gc.fillboth();
    _configPanel.add(_accountList.getView(), gc);
    // we add this to make sure the content takes as little space as possible
    _configPanel.add(Box.createVerticalStrut(1), GridC.getc(2, y).wy(0.001f));

    // The panel itself handles topAcctBox, so toggling top mode goes through actionPerformed to
    // categoriesSelected.
    topAcctBox.addActionListener(this);
    topNumChoice.setEnabled(topAcctBox.isSelected());
    _accountList.getView().setVisible(!topAcctBox.isSelected());
    _selCategoryLabel.setVisible(!topAcctBox.isSelected());
    categoriesSelected();

    // Only enables or disables the tag field; the tags are read when a graph is generated or the
    // top-N set is rebuilt.
    _filterTagsCheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        _tagsField.setEnabled(_filterTagsCheckbox.isSelected());
      }
    });
    
    // Picking a different N recomputes which categories are included in the list's filter.
    topNumChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        categoriesSelected();
      }
    });

    return _configPanel;
  }

  /**
   * The combo and its listener are created only once, while the filter is replaced on every call,
   * so repeated calls never register this object twice.
   */
  private void setupSourceAccountSelector() {
      AccountFilter sourceAccountFilter = buildSourceAccountFilter();
      if (_sourceAcctSelector == null) {
          _sourceAcctSelector = new AccountSelectCombo(mdGUI);
          _sourceAcctSelector.addPropertyChangeListener(this);
      }
      _sourceAcctSelector.setAccountFilter(sourceAccountFilter);
  }
  
  /**
   * Creates a new list on each call; the filter starts with no earlier filter to carry
   * deselections from.
   */
  private void setupAccountSelector() {
      AccountFilter categoryFilter = buildCategoryFilter(null);
      _accountList = new AccountSelectList(mdGUI);
      _accountList.setAccountFilter(categoryFilter);

  }

  /** Build an account filter for all valid source accounts */
  private AccountFilter buildSourceAccountFilter() {
      // Allows every source type and attaches the full list of matching accounts under the root,
      // so the combo can offer them all.
      AccountFilter accountFilter = new AccountFilter("all_accounts");
      for (int accountType : getSourceAccountTypes()) {
          accountFilter.addAllowedType(accountType);
      }
      FullAccountList fullAccountList = new FullAccountList(rootAccount,  accountFilter, true);
      accountFilter.setFullList(fullAccountList);    
      return accountFilter;
  }

  /**
   * Builds a new category filter and, when an earlier filter is passed, carries its deselections
   * over: each account of a type the earlier filter also allowed stays excluded if the earlier
   * filter rejected it. For example, a category unchecked in the list stays unchecked after a
   * rebuild, while an account of a newly allowed type keeps the new filter's default.
   */
  private AccountFilter buildCategoryFilter(AccountFilter existing) {
    AccountFilter categoryFilter = new AccountFilter("all_categories");
      for (int expenseType : getCategoryAccountTypes()) {
        categoryFilter.addAllowedType(expenseType);
    }
    
    // full list of the allowed category accounts
    FullAccountList fullCategoryList = new FullAccountList(rootAccount,  categoryFilter, true);
    categoryFilter.setFullList(fullCategoryList);    
    
    if(existing != null) {
        Set<Integer> previouslyAllowedTypes = existing.getAllowedTypes();
        // exclude any accounts that were deselected in the previous filter
        for(Account theAcct : categoryFilter.buildIncludedAccountList(rootAccount)) {
          if(!previouslyAllowedTypes.contains(theAcct.getAccountType())) {
              // previously this account wasn't eligible for selection, so it couldn't
              // have been included in the old list
              continue;
          }
          boolean alreadySelected = existing.filter(theAcct);
          if (!alreadySelected) {
              // we had previously deselected this account
              categoryFilter.exclude(theAcct);
          }
        }
    }
    
    // In top mode the ranking overrides everything above: each category-typed account is included
    // exactly when it is among the top N and excluded otherwise.
    if (topAcctBox.isSelected()) {
        Set<Account> topNAccounts = buildTopNAccountList();
        for (Account account : fullCategoryList.getFullAccountList()) {
            if (isCategoryType(account.getAccountType())) {
                if (topNAccounts.contains(account)) {
                    categoryFilter.include(account);
                } else {
                    categoryFilter.exclude(account);
                }
            }
        }        
    }
    return categoryFilter;
  }

  /**
   * Hook for subclasses to graph a different set of category types.
   */
  protected int[] getCategoryAccountTypes() {
    return EXPENSE_ACCOUNT_TYPES;
  }
  
  /**
   * Hook for subclasses to draw from a different set of source account types.
   */
  protected int[] getSourceAccountTypes() {    
      return SOURCE_ACCOUNT_TYPES;
  }
  
  /**
   * Linear search of the category types, used to decide which transactions and accounts count as
   * categories.
   */
  private boolean isCategoryType(int accountType) {
      for (int type : getCategoryAccountTypes()) {
          if (type == accountType) {
              return true;
          }
      }
      return false;
  }
  /**
   * Returns early while the list or its view is not built yet.
   */
  private void categoriesSelected() {
      JPanel accountListView = _accountList != null ? _accountList.getView() : null;
      if(accountListView == null)
          return;
      
      // In top mode the hand-picked list and its label are hidden and the N choice is enabled;
      // outside top mode it is the reverse.
      accountListView.setVisible(!topAcctBox.isSelected());
      _selCategoryLabel.setVisible(!topAcctBox.isSelected());
      topNumChoice.setEnabled(topAcctBox.isSelected());
      // Passing the current filter lets buildCategoryFilter keep the user's deselections in the
      // rebuilt filter.
      AccountFilter existing = _accountList.getAccountFilter();
      _accountList.setAccountFilter(buildCategoryFilter(existing));
  }

  /**
   * Updates the category selection when the "top" checkbox changes.
   */
  public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      if (src == null) {
          return;
      }
      if (src == topAcctBox) {
          categoriesSelected();
      }
  }
  
  
  /**
   * Only selection changes in the source combo trigger a rebuild, because different sources change
   * the category totals and so the top N.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if (_configPanel == null)
      return; // panel is not loaded
    String eventName = event.getPropertyName();
    if ("acctSelectComboList".equals(eventName)) {
        categoriesSelected();
    }
  }

  /**
   * Build the graph data and all the URL settings for this graph.
   */
  public Object generate() {

    // Collects every setting under the same keys setParameters reads, so the resulting URI can
    // restore this graph.
    StreamTable config = new StreamTable();
    config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

    loadSettingsFromPreferences();
    
    String title = mdGUI.getStr(getGraphTitleKey());

    // create new dataset, which resets the available colors
    GraphDataSet.resetColors();

    TxnTag tags[] = getTagsForFiltering();
    
    // Any non-null array, even an empty one, counts as filtering and is written to the "tags" key.
    boolean filterTags = (tags != null);
    if(filterTags) {
      config.put("tags", TxnTagSet.getIDStringForTags(tags));
    }

    // Get date range
    DateRange dateRange = _dateRanger.getDateRange();
    _dateRanger.storeToParameters(config);
    AccountFilter categoryFilter = _accountList.getAccountFilter();
    
    //// Create the url for the selected accounts
    AccountFilter sourceAccounts = getSourceAccounts();
    // A null filter means all sources, stored as the all_accounts flag rather than an account
    // list.
    if (sourceAccounts != null) {
        config.put("source_accts", GraphReportUtil.encodeAcctList(sourceAccounts));
    } else {
        config.put("all_accounts", true);
    }
    
    // Chosen before totals are built, since every transaction amount is converted into this
    // currency.
    CurrencyType baseCurrency = getOutputCurrency(sourceAccounts);
    
    boolean show3d = _show3dBox.isSelected();
    config.put("show_3d", show3d);

    // With unchanged parameters this reuses the table buildTopNAccountList already built for the
    // list.
    Hashtable<Account,AmountObj<Account>> acctTable = buildAmounts(sourceAccounts, tags, dateRange, baseCurrency);
    Vector<AmountObj<Account>> expenseAccounts;
    if(topAcctBox.isSelected()) {
      // sort expense accounts by greatest expense categories
      int numAccounts = topNumChoice.getSelectedIndex() + 1;
      config.put("show_top", numAccounts);
      expenseAccounts = findTopNAccounts(acctTable, numAccounts);
    } else {
      expenseAccounts = new Vector<AmountObj<Account>>();
      // Graphs exactly the accounts the list's filter includes, in the order
      // buildIncludedAccountList returns them.
      List<Account> expenseAcctSet = categoryFilter.buildIncludedAccountList(rootAccount);

      config.put("accounts", GraphReportUtil.encodeAcctList(categoryFilter));
      
      // This logic allows us to include parent amounts with sub-account in the 
      // results 
      for(Account expenseAcct : expenseAcctSet) {
        // A selected account with no transactions of its own gets a zero entry, so amounts from
        // its sub-accounts still have somewhere to go.
        AmountObj<Account> amtObj = acctTable.get(expenseAcct);
        if(amtObj == null) {
          amtObj = new AmountObj<Account>(expenseAcct.getFullAccountName(), expenseAcct);
          amtObj.shouldNegate = shouldNegate();
          amtObj.amount = 0;
        }
        // Folds each direct sub-account's transactions and total into the parent entry;
        // sub-accounts without any matching transactions add nothing.
        for(int j=0; j<expenseAcct.getSubAccountCount(); j++) {
          amtObj.setIncludesSubAccounts();
          Account subAccount = expenseAcct.getSubAccount(j);
          AmountObj<Account> subAmtObj = acctTable.get(subAccount);
          if(subAmtObj != null) {
              amtObj.addSubTxns(subAmtObj.txns, subAmtObj.amount); 
          }
        }
        
        expenseAccounts.addElement(amtObj);
      }
      // the cached entries now hold their sub-accounts' amounts as well, so they are not reused
      clearCachedAmounts();
    }    
  
    // remove all zero entries from expense categories
    removeZeroEntries(expenseAccounts);
        
    // Returns null when nothing is left; the error dialog is skipped when messages are suppressed.
    if(expenseAccounts.isEmpty()) {
      if (!_suppressMessageDialogs) {
          mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_graph"));
      }
      return null;
    }

    GraphSet graphData = new GraphSet(title);
    boolean stacked = _stackedBox.isSelected();
    config.put("stacked", stacked);
    boolean cumulative = _cumulativeBox.isSelected();
    config.put("cumulative", cumulative);

    // The returned total of all plotted amounts is shown in the subtitle below.
    long total = fillBarGraphModel(graphData, expenseAccounts, 
                                   intervalChoice.getSelectedInterval(),
                                   baseCurrency, stacked, cumulative);
    // The pie view is derived from the same bar data, so both views show the same amounts.
    graphData.makePieDataFromXYData(baseCurrency, _dec, cumulative);
    // show the date range and the total in the subtitle
    StringBuilder sb = new StringBuilder(dateRange.format(_dateFormat));
    sb.append("\n").append(UiUtil.getLabelText(mdGUI, "report_total"));       
    sb.append(baseCurrency.formatFancy(total, _dec));
    graphData.setSubTitle(sb.toString());                          

    graphData.setShowIn3D(show3d); //check if we want 3D view

    // When these are the default settings, the URI is stored so the same graph is restored next
    // time.
    String uri = getURI(config);
    if(_isDefaultSettings) {
      saveToDefaultSettings(uri);
    }
      
    graphData.setURI(getClassName()+uri);
    return graphData;
  }

  /**
   * An entry is dropped only when its amount is zero and it has no transactions, so a category
   * whose transactions net to zero stays. Entries are collected first and removed afterwards so
   * the vector is not modified while it is being iterated.
   */
  private void removeZeroEntries(Vector<AmountObj<Account>> graphCats) {
    Vector<AmountObj<Account>> catsToDelete = new Vector<AmountObj<Account>>();
    for (AmountObj<Account> categoryResult : graphCats) {
        if (categoryResult.amount == 0l
                && categoryResult.txns.size() == 0) {
            catsToDelete.add(categoryResult);
        }
    }
    graphCats.removeAll(catsToDelete);
}
  /**
   * Returns null when every source account is selected; buildAmounts and getOutputCurrency treat
   * null as no restriction.
   */
  private AccountFilter getSourceAccounts() {
      AccountFilter sourceAccountFilter = _sourceAcctSelector.getAccountFilter();
      if (sourceAccountFilter.isAllAccounts()) {
          return null;
      }

      return sourceAccountFilter;
  }
  /** Get all tags from the tag selector as an array */
  private TxnTag[] getTagsForFiltering() {
    // With the checkbox unchecked, tags picked in the field are ignored.
    if(_filterTagsCheckbox.isSelected()) {
      return _tagsField.getSelectedTags();
    } else {
      return null;
    }
  }
  
  /** 
   * Determine the output currency: the common currency of the source
   * accounts, or the base currency if they differ or none are selected.
   */
  private CurrencyType getOutputCurrency(AccountFilter sourceFilter) {
      // For example, sources all in one currency graph in that currency; one source in a different
      // currency switches to the base currency, and an empty selection yields the base currency as
      // well.
      CurrencyTable ctable = rootAccount.getCurrencyTable();
      if (sourceFilter == null) {
          return ctable.getBaseType();
      }
      CurrencyType candidateCurrency = null;
      List<Account> sourceList = sourceFilter.buildIncludedAccountList(rootAccount);
      for (Account account : sourceList) {
          if (candidateCurrency == null) {
              candidateCurrency = account.getCurrencyType();
          } else if (!candidateCurrency.equals(account.getCurrencyType())) {
              return  ctable.getBaseType();
          }
      }
      return (candidateCurrency == null) ? ctable.getBaseType() : candidateCurrency;
  }
  
  /**
   * Returns the list of the top N accounts as determined by the total transaction
   * amount
   */
  private Set<Account> buildTopNAccountList() {
      // Uses the same source, tag, date and currency inputs as generate, so when nothing changes
      // in between, generate reads the totals built here from the cache.
      Set<Account> result = new HashSet<Account>();
      AccountFilter sourceAccounts = getSourceAccounts();
      TxnTag tags[] = getTagsForFiltering();
      DateRange dateRange = _dateRanger.getDateRange();
      CurrencyType ctype = getOutputCurrency(sourceAccounts);
      Hashtable<Account,AmountObj<Account>> acctTable = buildAmounts(sourceAccounts, tags, dateRange, ctype);
      int numAccounts = topNumChoice.getSelectedIndex() + 1;
      Vector<AmountObj<Account>> expenseAccounts = findTopNAccounts(acctTable, numAccounts);
      for (AmountObj<Account> amount : expenseAccounts) {
          result.add(amount.reference);
      }
      return result;
  }

  /**
   * Build the table that maps account to the total transaction amount,
   * reusing the cached table when the parameters are unchanged.
   */
  private Hashtable<Account,AmountObj<Account>> buildAmounts(AccountFilter sourceAcctFilter, 
          TxnTag tags[], DateRange dateRange, CurrencyType ctype) {
      
      // A null filter becomes the shared all-accounts filter, so the cache key for "all sources"
      // compares the same way every time.
      AcctFilter sourceAccounts = (sourceAcctFilter == null) 
              ? AcctFilter.ALL_ACCOUNTS_FILTER : sourceAcctFilter.getAcctSearch();
      Hashtable<Account,AmountObj<Account>> acctTable = getCachedAmounts(sourceAccounts, tags, dateRange, ctype);
      if (acctTable != null) {
          return acctTable;
      }
      // Disables the list while transactions are scanned; the null check covers calls made from
      // setupAccountSelector before the list exists.
      JPanel accountListView = _accountList != null ? _accountList.getView() : null;
      if (accountListView != null && accountListView.isVisible()) {
          accountListView.setEnabled(false);
      }

      acctTable = new Hashtable<Account,AmountObj<Account>>();
      boolean filterTags = (tags != null);
      
      // Scans every transaction and keeps those inside the date range, carrying a requested tag if
      // tags are filtered, and whose first other side is in a source account.
      for (TxnIterator txnIterator = new TxnIterator(rootAccount.getTransactionSet()); 
              txnIterator.hasNext();) {
          Txn txn = txnIterator.next();
          int txnDate  = txn.getDateInt();
          if (dateRange.containsInt(txnDate)) {
              if (!filterTags || GraphReportUtil.txnHasTagFromSet(txn, tags)) {
                  if (sourceAccounts.matches(txn.getOtherTxn(0).getAccount())) {
                      // addTxnToAcctData drops any transaction whose own account is not a category
                      // type.
                      addTxnToAcctData(txn, acctTable, ctype);
                  }
              }
          }
      }
      
      // setCachedAmounts stores a copy of the map, so later changes to the returned map do not
      // touch the cache.
      setCachedAmounts(sourceAccounts, tags, dateRange, ctype, acctTable);
      if (accountListView != null) {
          accountListView.setEnabled(true);
      }
      return acctTable;
  }

  /**
   * Add the transaction's value, converted to the result currency, to the
   * total of its category account. Transactions whose account is not a
   * category are ignored.
   *
   * @param txn                    the txn to add.
   * @param acctTable              the table of total amounts by account category.
   * @param curr                   the currency type for our result.
   */
  private void addTxnToAcctData(Txn txn, Hashtable<Account,AmountObj<Account>> acctTable, CurrencyType curr) {
    

    // The transaction's own account is the category side; its counterpart was already matched
    // against the source filter.
    Account categoryAcct = txn.getAccount();
    if(!isCategoryType(categoryAcct.getAccountType())) {
        return;
    }

    AmountObj<Account> amtObj = acctTable.get(categoryAcct);
    // Converts the value from the category account's currency into the result currency at the
    // transaction date, then adjusts it for splits of that currency at the same date.
    long amt = curr.adjustValueForSplitsInt(txn.getDateInt(), 
            CurrencyUtil.convertValue(txn.getValue(), categoryAcct.getCurrencyType(), curr, txn.getDateInt()));
    if(amtObj == null) {
      amtObj = new AmountObj<Account>(categoryAcct.getFullAccountName(), categoryAcct);
      amtObj.shouldNegate = shouldNegate();
      amtObj.amount += amt;
      acctTable.put(categoryAcct, amtObj);
    }
    else {
    	amtObj.amount += amt;
    }
    // The transaction is recorded even when its amount is zero, which keeps active categories
    // alive in removeZeroEntries.
    amtObj.addTxn(txn);
  }
    

  
  /**
   * Sorts every entry largest first and keeps the first N: with 15 categories and N 10 the ten
   * largest remain, with 4 categories all 4 remain.
   */
  private Vector<AmountObj<Account>> findTopNAccounts(Hashtable<Account,AmountObj<Account>> acctTable, int numCategories) {
    Vector<AmountObj<Account>> results = new Vector<AmountObj<Account>>();
    
    List<AmountObj<Account>> categories = new ArrayList<AmountObj<Account>>(acctTable.values());
    Collections.sort(categories, new DescendingAmountComparator(shouldNegate()));
    if(acctTable.size() <= numCategories) {
      results.addAll(categories);
    } else {
      for(int i=0; i<numCategories; i++) {
        results.add(categories.get(i));
      }
    }
    return results;
  }
  
  
  /**
   * Handle going away of view by releasing resources (account list view).
   */
  public void goneAway() {
    // Releases both selectors and drops the cached totals when the graph view is closed.
    if (_accountList != null)
      _accountList.cleanUp();
    if (_sourceAcctSelector != null)
      _sourceAcctSelector.cleanUp();
    clearCachedAmounts();
  }

  /** clear any cached results for the amounts table */
  private void clearCachedAmounts() {
      if (_cacheSourceFilter != null) {
          _cacheSourceFilter = null;
      }
      _cacheTags = null;
      _cacheDateRange = null;
      _cacheCurrency = null;
      if (_cacheAmounts != null) {
          // Clearing affects only the cache's own map, since getCachedAmounts hands out copies.
          _cacheAmounts.clear();
          _cacheAmounts = null;
      }
  }
  
  private void setCachedAmounts(AcctFilter sourceAccounts, TxnTag[] tags, DateRange dateRange, 
          CurrencyType ctype, Hashtable<Account,AmountObj<Account>> acctTable) {
      // Clears first so no key from an older table survives next to the new one.
      clearCachedAmounts();
      _cacheSourceFilter = sourceAccounts;
      _cacheTags = tags;
      _cacheDateRange = dateRange;
      _cacheCurrency = ctype;
      _cacheAmounts = new Hashtable<Account,AmountObj<Account>>(acctTable);
  }

  /** Get the cached values for the amounts table */
  private Hashtable<Account, AmountObj<Account>> getCachedAmounts(AcctFilter sourceAccounts,
          TxnTag[] tags, DateRange dateRange, CurrencyType ctype) {
      // All four keys have to match the last stored ones; a change to any of them means the
      // transactions are scanned again.
      if (    Misc.isEqual(sourceAccounts, _cacheSourceFilter)
              && Misc.isEqual(tags, _cacheTags)
              && Misc.isEqual(dateRange, _cacheDateRange)
              && Misc.isEqual(ctype, _cacheCurrency)) {
          // A hit returns a new map, so callers can add or remove entries without touching the
          // cache. The AmountObj values are not copied: they are the same objects held in the
          // cache, so a caller that changes an entry clears the cache (generate).
          return new Hashtable<Account,AmountObj<Account>>(_cacheAmounts);
      } else {
          return null;
      }
      
  }
  
  /**
   * Orders amounts largest first using explicit comparisons instead of subtraction, which could
   * overflow for extreme long values. For example, 500 sorts before 200; with negation, -500
   * becomes 500 and sorts before -200.
   */
  private class DescendingAmountComparator implements Comparator<AmountObj<Account>> {
      private final boolean _shouldNegate;

      DescendingAmountComparator(boolean shouldNegate) {
          _shouldNegate = shouldNegate;
      }
      
      @Override
      public int compare(AmountObj<Account> o1, AmountObj<Account> o2) {
          long amount1 = _shouldNegate ? (-o1.amount) : o1.amount;
          long amount2 = _shouldNegate ? (-o2.amount) : o2.amount;
          
          if (amount1 > amount2) {
              return -1;
          } else if (amount1 < amount2) {
              return 1;
          } else {
              return 0;
          }
      }
  }

}
