/*
 * Builds a report of transactions that match the criteria set in a search panel, with optional
 * subtotals by period, account, category, payee or check number. The workflow depends on call
 * order. getConfigPanel creates the widgets. setParameters restores a saved SyncRecord into those
 * widgets. generate turns the widgets into an AggregateTxnSearch, writing each active criterion
 * back into a settings record, then scans every transaction and sorts the matches for the chosen
 * grouping. generate then emits one or two rows per transaction with an optional running balance
 * and a final total. During generation, each transaction row carries a ReportRowItem reference. A
 * subtotal engine walks those references and inserts subtotal rows where the group key changes.
 * The references are then swapped for the plain Txn so rows drill down to transactions.
 * memoOffset, set in generate, shifts every column index after the description column, and the row
 * builders all read it.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.TagLogic;
import com.pelnovia.apps.md.view.gui.TxnAmountSearch;
import com.pelnovia.apps.md.view.gui.TxnClearedSearch;
import com.pelnovia.apps.md.view.gui.TxnDateSearch;
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel;
import com.pelnovia.apps.md.view.gui.TxnTagsSearch;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////////
/// Search Report Tab

public class SearchReport extends ReportGenerator {

  /**
   * Created only once, when still null, so its criteria survive a rebuild of the config panel. The
   * checkboxes around it are recreated on every rebuild.
   */
  protected TxnSearchConfigPanel _searchConfig = null;
  /**
   * Filled by buildSubtotalChooser each time the panel is built. Each item pairs a ReportGrouping
   * with its display label.
   */
  protected JComboBox<GroupingItem> _subtotalByChoice;
  protected JCheckBox _twoLineBox, _sameLineBox, _showSplitsBox, _incSubAcctsCheckbox, _fullPathBox;
  /**
   * Refreshed from resources at the start of every generate call. Being static, the values are
   * shared by all instances.
   */
  protected static String _splitLabel1, _splitLabel2;
  /**
   * Index of the description column (account, date and check number come first). Subtotal engines
   * write their group label here unless they override getDescriptionColumn.
   */
  protected int _descCol = 3;
  /**
   * Index of the amount column when memo has no column of its own. Every use adds memoOffset, so
   * with a memo column the amount is at 7 + 1 = 8.
   */
  protected int _amtCol = 7;
  /**
   * Either 1 or 0. It is 1 only when "show memo" is checked and two-line mode is off, which
   * inserts a memo column after description. Set in generate before any row is built; getBlankRow,
   * the style arrays and the column getters all read it.
   */
  int memoOffset;

  /**
   * Read only in the TxnSearchConfigPanel constructor call and the panel layout below. Changing
   * them after the first build has no effect on the already created search panel.
   */
  protected boolean _showTagCtrls = true;
  protected boolean _showSplitCtrl = true;
  protected boolean _showSubAccountCtrl = true;

  public String getName() {
    return mdGUI.getStr("report_txn_search"); //$NON-NLS-1$
  }

  /**
   * Returns the cached panel unless reset is requested or none exists yet. Rebuilding creates
   * fresh checkboxes and a fresh chooser, so their state must be set again afterwards;
   * setParameters does that right after calling this. Rows are counted with y, and optional
   * controls that are hidden simply take no row.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if(!reset && configPanel!=null) return configPanel;
    setupConfigPanel(reset);
    if (_searchConfig == null) {
      _searchConfig = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), false, _showTagCtrls);
    }
    int y = 0;
    // Row 0: the search criteria panel spans both grid columns.
    configPanel.add(_searchConfig, GridC.getc(0, y++).colspan(2).field());

    _twoLineBox = new JCheckBox(mdGUI.getStr("two_line_mode")); //$NON-NLS-1$
    _sameLineBox = new JCheckBox(mdGUI.getStr("show_memo")); //$NON-NLS-1$
    _showSplitsBox = new JCheckBox(mdGUI.getStr("show_splits")); //$NON-NLS-1$
    // Starts checked. setParameters changes it only when the saved settings contain the
    // include_subaccounts key.
    _incSubAcctsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), true); //$NON-NLS-1$
    _fullPathBox = new JCheckBox(mdGUI.getStr("show_full_account_path")); //$NON-NLS-1$
    // Placed in column 0 at the same y as the chooser (y is not advanced). Its width equals the
    // search panel's label width, so the controls in column 1 line up with the search panel's
    // fields.
    configPanel.add(Box.createHorizontalStrut(_searchConfig.getLabelWidth()), GridC.getc(0, y));

    buildSubtotalChooser();

    configPanel.add(_subtotalByChoice, GridC.getc(1,y++).field());
    configPanel.add(_sameLineBox, GridC.getc(1,y++).field());
    configPanel.add(_twoLineBox, GridC.getc(1,y++).field());
    if (_showSplitCtrl) configPanel.add(_showSplitsBox, GridC.getc(1,y++).field());
    if (_showSubAccountCtrl) configPanel.add(_incSubAcctsCheckbox, GridC.getc(1,y++).field());
    configPanel.add(_fullPathBox, GridC.getc(1,y++).field());
    // Vertical weight 1 lets this strut absorb spare height, keeping the controls packed at the
    // top.
    configPanel.add(Box.createVerticalStrut(2), GridC.getc(1,y).wy(1));

    return configPanel;
  }
  
  public boolean isDefaultLandscape() {
      return true;
  }

  /**
   * Restores a saved report into the panel. getConfigPanel runs first so the widgets exist. The
   * search panel is then reset so no earlier criteria leak in. An empty record only sets the date
   * range to this year; otherwise each key found is applied. The display checkboxes are set in
   * both cases, falling back to the user preferences when a key is missing.
   */
  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    _searchConfig.reset();

    if (loadedSettings.isEmpty()) {
      setDatesToThisYear();
    } else {
      // The combine mode is saved as an int by buildSearchQuery. A missing key reads as 0, and
      // INTERSECTION is passed to fromInt as the fallback grouping type.
      AggregateTxnSearch.GroupingType grouping = AggregateTxnSearch.GroupingType.fromInt(loadedSettings.getInt("combine", 0), AggregateTxnSearch.GroupingType.INTERSECTION); //$NON-NLS-1$
      _searchConfig.setGroupingType(grouping);

      if (loadedSettings.containsKey("accounts")) { //$NON-NLS-1$
        // The value may be an account UUID or a legacy number; buildSearchQuery writes
        // getAccountNum as a string. If nothing resolves or parsing throws NumberFormatException,
        // the panel's account stays as reset.
        String strAcctId = loadedSettings.getStr("accounts", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if (!StringUtils.isBlank(strAcctId)) {
          try {
            Account account = book.getAccountByUUIDOrLegacyNumber(strAcctId);
            if (account != null) {
              _searchConfig.setAccount(account);
            }
          } catch (NumberFormatException e) {
            //ignore
          }
        }
      }
      if (loadedSettings.containsKey("group_by")) { //$NON-NLS-1$
        // Selects the first chooser item with the saved grouping. If no item carries that
        // grouping, the current selection is left alone.
        ReportGrouping configGrouping = ReportGrouping.fromPreferencesValue(loadedSettings.getString("group_by", "")); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i=0; i<_subtotalByChoice.getItemCount(); ++i) {
          if (_subtotalByChoice.getItemAt(i).grouping == configGrouping) {
            _subtotalByChoice.setSelectedIndex(i);
            break;
          }
        }
      }
      if (loadedSettings.containsKey("amount")) { //$NON-NLS-1$
        setAmountValues(loadedSettings.getStr("amount","")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (loadedSettings.containsKey("desc")) { //$NON-NLS-1$
        _searchConfig.setDescription(loadedSettings.getStr("desc", "")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Delegates to the helper that reads both the panel's own date keys and the legacy "date"
      // key.
      loadDateRangeFromParameters(loadedSettings);

      if (loadedSettings.containsKey("cknum")) { //$NON-NLS-1$
        _searchConfig.setCheckNum(loadedSettings.getStr("cknum", "")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (loadedSettings.containsKey("memo")) { //$NON-NLS-1$
        _searchConfig.setMemo(loadedSettings.getStr("memo", "")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (loadedSettings.containsKey("cleared")) { //$NON-NLS-1$
        setClearedValues(loadedSettings.getStr("cleared", "")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // The legacy "tags" key, when present, wins over "tags2". It is converted to tag strings
      // through LegacyTxnTags. buildSearchQuery removes "tags" from every record it writes, so
      // newly saved settings only use "tags2".
      String oldTagFilter = loadedSettings.getString("tags", null); //$NON-NLS-1$
      if(oldTagFilter != null) {
        // old way of saving the tag config - convert it to the new format
        LegacyTxnTags strategy = new LegacyTxnTags(book);
        List<String> tags = strategy.getTagStringsForIDString(oldTagFilter);
        setTagsValue(tags, loadedSettings.getStr("taglogic", null)); //$NON-NLS-1$
      } else {
        List<String> tags = loadedSettings.getStringList("tags2"); //$NON-NLS-1$
        // A missing or empty tag list leaves the tag criterion unset.
        if(tags!=null&&tags.size()>0) setTagsValue(tags, loadedSettings.getStr("taglogic", null)); //$NON-NLS-1$
      }
    }

    // twolines falls back to the global two-line preference, so a report saved without the key
    // follows the user's register setting.
    boolean defaultTwoLine = mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions", false); //$NON-NLS-1$
    _twoLineBox.setSelected(loadedSettings.getBoolean("twolines", defaultTwoLine)); //$NON-NLS-1$
    _sameLineBox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false)); //$NON-NLS-1$
    _showSplitsBox.setSelected(loadedSettings.getBoolean("show_splits", false)); //$NON-NLS-1$
    // Without the key the checkbox keeps its state, which is checked on a freshly built panel.
    if(loadedSettings.containsKey("include_subaccounts")) {
      _incSubAcctsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false)); //$NON-NLS-1$
    }

    boolean defaultFullPaths = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true); //$NON-NLS-1$
    _fullPathBox.setSelected(loadedSettings.getBoolean("fullpath",defaultFullPaths)); //$NON-NLS-1$
  }

  /**
   * Merges date settings from three sources into the search panel. First, the panel reads its own
   * keys. Second, the legacy "date" key holds "min|max". Third, "useTaxDate" is read. If any of
   * them applied, the date criterion is marked selected. Even a saved useTaxDate of false counts
   * as a change and selects the criterion.
   */
  private void loadDateRangeFromParameters(SyncRecord settings) {
    boolean changed = _searchConfig.loadDateRangeFromParameters(settings);
    if(settings.containsKey("date")) { //$NON-NLS-1$
      setDateValues(settings.getStr("date", "")); //$NON-NLS-1$ //$NON-NLS-2$
      changed = true;
    }
    if(settings.containsKey("useTaxDate")) {
      _searchConfig.setTaxDateOnly(settings.getBoolean("useTaxDate", false));
      changed = true;
    }
    if(changed) _searchConfig.setDateCriterionSelected();
  }
  
  /**
   * Stores the date criterion and the tax-date flag of the given panel into the settings.
   */
  public static void storeDateRangeToParameters(TxnSearchConfigPanel config,
      SyncRecord settings)
  {
    // Writes nothing when no date criterion is active. A reload then finds no date keys and leaves
    // the criterion unselected.
    if(config.hasDateCriterion()) {
      config.storeDateRangeToParameters(settings);
      settings.put("useTaxDate", config.getTaxDateOnly());
    }
  }

  /**
   * Produces the report, or null when no transaction matches. The steps are strictly ordered.
   * First, column layout flags and headers are built. Next, the search runs over all transactions
   * and the matches are sorted for the grouping. Then the starting balance and transaction rows
   * are added, followed by subtotals and the total row. Finally, ReportRowItem references are
   * replaced by Txn objects. Subtotaling must come before that replacement, because the engines
   * cast references to ReportRowItem.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    ReportGrouping groupBy = ReportGrouping.NONE;
    // If nothing is selected, or the selection is not a GroupingItem, the report runs ungrouped
    // (NONE).
    Object groupItemObj = _subtotalByChoice.getSelectedItem();
    if(groupItemObj instanceof GroupingItem) {
      groupBy = ((GroupingItem) groupItemObj).grouping;
    }
    config.put("group_by", groupBy.getPreferencesValue()); //$NON-NLS-1$

    boolean twoLines = _twoLineBox.isSelected();
    config.put("twolines", twoLines); //$NON-NLS-1$
    // The memo gets its own column only outside two-line mode, where the second line already shows
    // the memo under the description. The raw checkbox value is what gets saved. For example, with
    // both boxes checked, desc_memo_same_line is stored true but no memo column appears.
    boolean sameLineMemo = _sameLineBox.isSelected() && !twoLines;
    config.put("desc_memo_same_line", _sameLineBox.isSelected()); //$NON-NLS-1$
    boolean showSplits = _showSplitsBox.isSelected();
    config.put("show_splits", showSplits); //$NON-NLS-1$
    boolean fullPath = _fullPathBox.isSelected();
    config.put("fullpath", fullPath); //$NON-NLS-1$

    boolean includeTxnsInSubAccounts = _incSubAcctsCheckbox.isSelected();
    config.put("include_subaccounts", includeTxnsInSubAccounts); //$NON-NLS-1$

    // In two-line mode each header gains a second line naming what the second report row shows in
    // that column. Columns with nothing on the second line get "\n " so every header has two
    // lines.
    String dateHeader = mdGUI.getStr("table_column_date"); //$NON-NLS-1$
    if (twoLines) {
      dateHeader += "\n" + mdGUI.getStr("table_column_taxdate"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String descHeader = mdGUI.getStr("table_column_description"); //$NON-NLS-1$
    if (twoLines) {
			descHeader += "\n" + mdGUI.getStr("table_column_memo"); //$NON-NLS-1$ //$NON-NLS-2$
		}
    String memoHeader = mdGUI.getStr("table_column_memo"); //$NON-NLS-1$
    String amtHeader = mdGUI.getStr("table_column_amount"); //$NON-NLS-1$
    if (twoLines) {
			amtHeader += "\n" + mdGUI.getStr("table_column_rate"); //$NON-NLS-1$ //$NON-NLS-2$
		}
    String acctHeader = mdGUI.getStr("table_column_account"); //$NON-NLS-1$
    if (twoLines) {
			acctHeader += "\n "; //$NON-NLS-1$
		}
    String checkHeader = mdGUI.getStr("table_column_checknum"); //$NON-NLS-1$
    if (twoLines) {
			checkHeader += "\n "; //$NON-NLS-1$
		}
    String catHeader = mdGUI.getStr("category"); //$NON-NLS-1$
    if (twoLines) {
			catHeader += "\n" + mdGUI.getStr("notes"); //$NON-NLS-1$ //$NON-NLS-2$
		}
    String tagHeader = mdGUI.getStr("table_column_tags"); //$NON-NLS-1$
    if(twoLines) {
      tagHeader += "\n "; //$NON-NLS-1$
    }
    String clearedHeader = mdGUI.getStr("table_column_clearedchar"); //$NON-NLS-1$
    if (twoLines) {
			clearedHeader += "\n "; //$NON-NLS-1$
		}
    String totalHeader = mdGUI.getStr("table_column_running_total"); //$NON-NLS-1$
    if (twoLines) {
			totalHeader += "\n "; //$NON-NLS-1$
		}

    // no running balances with tag search
    boolean filterTags = _searchConfig.hasTagsCriterion();
    // A running-balance column appears only for groupings that report isTimeBased and only without
    // a tag criterion. For example, MONTH with no tags gets the column; CATEGORY never does.
    boolean hasRunningBalance = (!filterTags && groupBy.isTimeBased());
    memoOffset = sameLineMemo ? 1 : 0;
    // Column order is account, date, check, description, optional memo, category, tags, cleared,
    // amount, and optional running total. The fixed indices _descCol = 3 and _amtCol = 7 rely on
    // this order, shifted by memoOffset after the description.
    ArrayList<String> headerList = new ArrayList<String>();
    headerList.add(acctHeader);
    headerList.add(dateHeader);
    headerList.add(checkHeader);
    headerList.add(descHeader);
    if (sameLineMemo) {
			headerList.add(memoHeader);
		}
    headerList.add(catHeader);
    headerList.add(tagHeader);
    headerList.add(clearedHeader);
    headerList.add(amtHeader);
    if (hasRunningBalance) {
			headerList.add(totalHeader);
		}

    String[] headerArray = new String[headerList.size()];
    Report rpt = new Report(headerList.toArray(headerArray));
    rpt.setTitle(getName());

    // Weights follow the header order. Without a memo column, category, tags, cleared, amount and
    // total sit at 4 to 8; with one, they sit at 5 to 9 and the memo takes 4.
    rpt.setColumnWeight(0, 20);
    rpt.setColumnWeight(1, 10);
    rpt.setColumnWeight(2, 10);
    rpt.setColumnWeight(_descCol, 51);
    if (sameLineMemo) {
			rpt.setColumnWeight(4, 51);
		}
    rpt.setColumnWeight(4+memoOffset, 20);
    rpt.setColumnWeight(5+memoOffset, 45);
    rpt.setColumnWeight(6+memoOffset, 2);
    rpt.setColumnWeight(_amtCol+memoOffset, 10);
    if (hasRunningBalance) {
			rpt.setColumnWeight(8+memoOffset, 12);
		}
    setColumnWeightsFromWidths(rpt);
    // build search query for this report 
    AggregateTxnSearch search = buildSearchQuery(config, 
        includeTxnsInSubAccounts);

    _splitLabel1 = mdGUI.getStr("split_label1"); //$NON-NLS-1$
    _splitLabel2 = mdGUI.getStr("split_label2"); //$NON-NLS-1$

    CustomDateFormat dateFormat = mdGUI.getPreferences().getShortDateFormatter();
    CurrencyType baseCurr = book.getCurrencies().getBaseType();

    // get sorted list of txns & find start date
    List<Txn> resultSet = new ArrayList<Txn>();
    // Every transaction the iterator yields is tested. Only those accepted by the combined search
    // are kept, in iterator order until sorted.
    TxnIterator iterator = new TxnIterator(book.getTransactionSet());
    while (iterator.hasNext()) {
			Txn txn = iterator.next();
      if (search.matches(txn)) {
			  resultSet.add(txn);
		  }
    }
    
    // The error dialog is skipped when dialogs are suppressed, but null is returned either way, so
    // callers must handle a null report.
    if(resultSet.size() <= 0) {
      if (!_suppressMessageDialogs) {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));

      }
      
      return null;
    }
    
    List<Txn> reportSet = new ArrayList<Txn>(resultSet);
    // Finds the earliest date among the matches, using the tax date when the search is on tax
    // dates. The list is non-empty here, so the MAX_VALUE seed is always replaced.
    int minDate = Integer.MAX_VALUE;
    for (Txn txn : resultSet) {
      minDate = Math.min(minDate, _searchConfig.getTaxDateOnly() ? txn.getTaxDateInt() : txn.getDateInt());
    }
    // Sorts a copy so equal group keys become adjacent. The subtotal engines only compare each row
    // with the one before it, so an unsorted list would split a group into several subtotals.
    sortForGrouping(groupBy, reportSet);

    int startDate;
    // With a date criterion the balance starts at the range's minimum date even if the first match
    // is later. Otherwise it starts at the earliest matching transaction.
    if(_searchConfig.hasDateCriterion()) {
      startDate = _searchConfig.getMinimumDate();
    } else {
      startDate = minDate;
    }

    // starting balance
    long total = 0;
    // The starting balance row goes in before any transaction row, and its running total seeds the
    // per-row accumulation. It carries a null reference, so subtotaling and date-range detection
    // skip it.
    if (hasRunningBalance) {
      total = getInitialBalance(startDate, includeTxnsInSubAccounts, baseCurr);
      rpt.addRow(getStartingBalanceRow(dateFormat.format(startDate), baseCurr, total));
    }
    // Kept so the total row can show the net change. For example, a start of 1,000 and an end
    // total of 1,250 gives 250.
    long startBalance = total;
    AccountSubtotalEngine accountEngine;
    if (groupBy == ReportGrouping.ACCOUNT || groupBy == ReportGrouping.CATEGORY) {
      accountEngine = new AccountSubtotalEngine(rpt, baseCurr, dec, mdGUI, false, groupBy == ReportGrouping.CATEGORY);
    } else {
      accountEngine = null;
    }
    // Each call returns the previous total plus the transaction's value converted to base
    // currency, and the result feeds the next call. The sum accumulates even when no
    // running-balance column is shown.
    for (Txn txn : reportSet) {
      total = addTransaction(rpt, txn, dateFormat, total, baseCurr, twoLines, fullPath);
    }

    // add subtotal rows
    subtotalTransactions(rpt, groupBy, baseCurr, dec, _searchConfig.getTaxDateOnly(), dateFormat, mdGUI, fullPath);

    // add total row & enable drill-downs
    addTotalRow(rpt, total, hasRunningBalance, _amtCol+memoOffset, startBalance, baseCurr);
    enableDrillDown(rpt);

    // store settings
    storeReportSettings(config, rpt);
    // Replaces any ReportRowItem reference still on a row with its Txn, so every transaction row
    // leaves generate referencing a transaction.
    for (int i=0; i<rpt.getRowCount(); ++i) {
      RecordRow row = rpt.getRow(i);
      if (row.reference instanceof ReportRowItem) {
        row.setReference( ((ReportRowItem)row.reference).getTxn() );
      }
    }
    return rpt;
  }

  /**
   * Chooses the comparator that makes each grouping's key contiguous. The default branch covers
   * NONE and the time-based groupings: date or tax date, then check number, matching the date
   * ranges DateSubtotalEngine expects. CATEGORY uses the investment category comparator only when
   * this object is an InvestTxnReport. Collections.sort is stable, so ties keep their iterator
   * order.
   */
  protected void sortForGrouping(ReportGrouping groupBy, List<Txn> reportSet) {
    // sort txn set
    boolean useTaxDate = _searchConfig.getTaxDateOnly();
    switch (groupBy) {
      case ACCOUNT:
        Collections.sort(reportSet, TxnUtil.OTHER_ACCOUNT_THEN_DATE_COMPARATOR);
        break;
      case CATEGORY:
        if (this instanceof InvestTxnReport) {
          Collections.sort(reportSet, new CategoryComparator(false, useTaxDate));
        } else {
          Collections.sort(reportSet, TxnUtil.ACCOUNT_THEN_DATE_COMPARATOR);
        }
        break;
      case DESCRIPTION:
        Collections.sort(reportSet, TxnUtil.DESCRIPTION_DATE_AMOUNT_COMPARATOR);
        break;
      case CHECK_NUMBER:
        Collections.sort(reportSet, TxnUtil.CHECKNUM_PARENT_COMPARATOR);
        break;
      case SECURITY:
        Collections.sort(reportSet, new SecurityComparator(useTaxDate));
        break;
      case FEE_CATEGORY:
        Collections.sort(reportSet, 
            new CategoryComparator(true, useTaxDate));
        break;
      case INVESTMENT_ACTION:
        Collections.sort(reportSet, new ActionComparator(useTaxDate));
        break;
      default:
        if (useTaxDate) {
          Collections.sort(reportSet, TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR);
        } else {
          Collections.sort(reportSet, TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR);
        }
        break;
    }

  }

  ///////////////////////////////////////////////////////////////////////////////

  protected class GroupingItem {
    ReportGrouping grouping;
    String label;
    GroupingItem(ReportGrouping grouping, String label) {
      this.grouping = grouping;
      this.label = label;
    }
    public String toString() {
      return label;
    }
  }

  protected GroupingItem newGroupItem(ReportGrouping grouping) {
    // The label comes from the resource provider, looked up by the grouping value.
    return new GroupingItem(grouping, mdGUI.getResources().getString(grouping));
  }

  /**
   * Offers NONE, the five periods, account, category, description and check number. SECURITY,
   * FEE_CATEGORY and INVESTMENT_ACTION are handled by sortForGrouping and subtotalTransactions but
   * are not added here.
   */
  protected void buildSubtotalChooser() {
    _subtotalByChoice = new JComboBox<GroupingItem>();
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.NONE));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.DAY));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.WEEK));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.MONTH));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.QUARTER));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.YEAR));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.ACCOUNT));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.CATEGORY));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.DESCRIPTION));
    _subtotalByChoice.addItem(newGroupItem(ReportGrouping.CHECK_NUMBER));
  }

  /**
   * Replaces each ReportRowItem reference with its Txn. Rows with null or other references are
   * left as they are. It must run after subtotaling.
   */
  protected void enableDrillDown(Report rpt) {
    for (int index=0; index<rpt.getRowCount(); ++index) {
      RecordRow row = rpt.getRow(index); 
      if (row.reference instanceof ReportRowItem) {
        ReportRowItem subtotalHelper = (ReportRowItem)row.reference; 
        row.setReference( subtotalHelper.getTxn() );
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////

  protected static boolean shouldFlipTxnAccount(Account searchAccount, SplitTxn stxn, ParentTxn ptxn) {
    boolean flip;
    if (searchAccount.getAccountType() == Account.AccountType.EXPENSE || searchAccount.getAccountType() == Account.AccountType.INCOME) {
			flip = !stxn.getAccount().equals(searchAccount);
		} else {
			flip = !ptxn.getAccount().equals(searchAccount);
		}
    return flip;
  }

  /**
   * Without an account criterion the starting balance is 0. With one, it takes the account's
   * balance as of the date Util.incrementDate derives from startDate with a -1 offset. That
   * balance optionally includes sub-accounts and is then converted to base currency at startDate's
   * rate.
   */
  protected long getInitialBalance(int startDate, boolean includeTxnsInSubAccounts, CurrencyType baseCurr) {
    if(_searchConfig.hasAccountCriterion()) {
      Account selectedAcct = _searchConfig.getAccount();
      long accountBalance;
      int dateToCompute = Util.incrementDate(startDate, 0,0,-1);
      if(includeTxnsInSubAccounts) {
        // this is harder than calling getBalance(), since we have to consider all the subaccounts
        // and convert the balances to our target currency before adding them together
        accountBalance = getRecursiveStartBalance(book, selectedAcct, dateToCompute);
      } else {
        // add up the txns to the start balance
        accountBalance = AccountUtil.getBalanceAsOfDate(book, selectedAcct, dateToCompute);
      }
      return CurrencyTable.convertValue(accountBalance, 
          selectedAcct.getCurrencyType(), baseCurr, startDate);
    }
    return 0;
  }

  /**
   * Depth-first sum. Each child's own recursive total (already in the child's currency) is
   * converted into the parent's currency before being added. For example, a parent with 100 and
   * one child with 50 in another currency yields 100 plus the converted 50. This conversion passes
   * no date, unlike the final conversion in getInitialBalance.
   */
  private static long getRecursiveStartBalance(AccountBook book, Account account, int asofDate) {
    long bal = AccountUtil.getBalanceAsOfDate(book, account, asofDate);
    for (int index=account.getSubAccountCount()-1; index>=0; --index) {
      Account acct = account.getSubAccount(index);
      long value = getRecursiveStartBalance(book, acct, asofDate);
      bal += CurrencyTable.convertValue(value, acct.getCurrencyType(), account.getCurrencyType());
    }
    return bal;
  }

  /**
   * Builds the combined matcher and records each active criterion in config under the keys
   * setParameters reads back. The combine mode decides how the criteria join. An account criterion
   * is always added: either the selected account or, when none is chosen, a filter that accepts
   * only viewable accounts. Each other criterion is added only when the panel reports it active.
   */
  protected AggregateTxnSearch buildSearchQuery(SyncRecord config,
      final boolean includeSubAccounts)
  {
    AggregateTxnSearch search = new AggregateTxnSearch();

    // set grouping type
    AggregateTxnSearch.GroupingType combineGrouping = _searchConfig.getGroupingType();
    search.setGrouping(combineGrouping);
    config.put("combine", combineGrouping.intValue()); //$NON-NLS-1$

    // add account criteria (if present)
    final Account selectedAcct = _searchConfig.getAccount();
    if (_searchConfig.hasAccountCriterion()) {
      search.addCriteria(new TxnSearch() {
        public boolean matches(Txn txn) {
          // Compares the other-side account by identity, then accepts descendants when
          // sub-accounts are included. A transaction in a child of the selected account matches
          // only with includeSubAccounts true.
          if(txn.getOtherSideAccount() == selectedAcct) {
            return true;
          } else if (includeSubAccounts) {
            if(txn.getOtherSideAccount().isDescendantOf(selectedAcct)) return true;
          }
          return false;
        }
        public boolean matchesAll() {
          return false;
        }
      });
      // Saved as the account number in string form. setParameters resolves it with
      // getAccountByUUIDOrLegacyNumber.
      config.put("accounts", String.valueOf(selectedAcct.getAccountNum())); //$NON-NLS-1$
    } else {
      // if not specifying an account, just match all viewable accounts
      search.addCriteria(new TxnSearch() {
        public boolean matches(Txn txn) {
          // The criterion rejects transactions whose other-side account the viewable-accounts
          // filter rejects, so they never reach the report.
          return AcctFilter.VIEWABLE_ACCOUNTS_FILTER.matches(txn.getOtherSideAccount());
        }
        public boolean matchesAll() {
          return false;
        }
      });
    }

    // Passed as false to every amount and text criterion below.
    boolean checkBothSides = false;
    
    // add amount criteria (if present)
    if (_searchConfig.hasAmountCriterion()) {
      double min = _searchConfig.getMinimumAmount();
      double max = _searchConfig.getMaximumAmount();
      search.addCriteria(new TxnAmountSearch(min, max, checkBothSides));
      // Saved as "min|max" with the smaller value first; setAmountValues parses this back.
      config.put("amount", getAmountValues(min, max)); //$NON-NLS-1$
    }
    // add desc criteria (if present)
    if (_searchConfig.hasDescriptionCriterion()) {
      search.addCriteria(new GenericTxnSearch(
          GenericTxnSearch.Field.PAYEE, 
          _searchConfig.getDescription(), 
          checkBothSides, 
          mdGUI.getPreferences().getShortDateFormatter()
      ));
      config.put("desc", _searchConfig.getDescription()); //$NON-NLS-1$
    }
    // add date criteria (if present)
    if (_searchConfig.hasDateCriterion()) {
      search.addCriteria(new TxnDateSearch(_searchConfig.getMinimumDate(), 
          _searchConfig.getMaximumDate(), _searchConfig.getTaxDateOnly()));
      // Adds the date keys and useTaxDate only when a date criterion exists.
      storeDateRangeToParameters(_searchConfig, config);
    }
    // add check/ref num criteria (if present)
    if (_searchConfig.hasCheckNumCriterion()) {
      search.addCriteria(new GenericTxnSearch(
          GenericTxnSearch.Field.CHECKNUM, 
          _searchConfig.getCheckNum(), 
          checkBothSides, 
          mdGUI.getPreferences().getShortDateFormatter()
      ));
      config.put("cknum", _searchConfig.getCheckNum()); //$NON-NLS-1$
    }
    // add memo criteria (if present)
    if (_searchConfig.hasMemoCriterion()) {
      search.addCriteria(new GenericTxnSearch(
          GenericTxnSearch.Field.MEMO, 
          _searchConfig.getMemo(), 
          checkBothSides, 
          mdGUI.getPreferences().getShortDateFormatter()
      ));
      config.put("memo", _searchConfig.getMemo()); //$NON-NLS-1$
    }
    // add cleared criteria (if present)
    if (_searchConfig.hasClearedCriterion()) {
      search.addCriteria(new TxnClearedSearch(_searchConfig.getClearedCleared(), 
          _searchConfig.getClearedReconciling(), _searchConfig.getClearedUncleared()));
      // Saved as a letter code built by getClearedValue; setClearedValues reads it back.
      config.put("cleared", getClearedValue(_searchConfig.getClearedCleared(), _searchConfig.getClearedReconciling(), _searchConfig.getClearedUncleared())); //$NON-NLS-1$
    }
    // add tag criteria (if present)
    if (_searchConfig.hasTagsCriterion()) {
      search.addCriteria(new TxnTagsSearch(_searchConfig.getTags(), 
          _searchConfig.getTagLogic()));
      // Tags are stored as a string list plus the tag logic's config key, under "tags2".
      config.put("tags2", _searchConfig.getTags()); //$NON-NLS-1$
      config.put("taglogic", _searchConfig.getTagLogic().getConfigKey()); //$NON-NLS-1$
    } 
    else {
      // Cleared when tags are off, so a record reused between runs holds no stale list.
      config.remove("tags2"); //$NON-NLS-1$
    }
    // if this was present in the file, remove it
    config.remove("tags"); //$NON-NLS-1$
    
    return search;
  }
  
  private void setTagsValue(List<String> settings, String logicString) {
    // A null or empty list leaves the panel's tags untouched.
    if(settings == null || settings.size() <= 0) return;
    _searchConfig.setTags(settings, TagLogic.fromString(logicString));
  }

  /**
   * Encodes the three cleared-status flags as letters in a fixed order. For example, cleared plus
   * uncleared gives "cu". With no flag set it returns "n", so the stored string is never blank;
   * setClearedValues skips blank strings but turns "n" into all three flags false.
   */
  public static String getClearedValue(boolean cleared, boolean reconciling, boolean uncleared) {
    StringBuilder sb = new StringBuilder();
    if (cleared) {
      sb.append('c');
    }
    if (reconciling) {
      sb.append('r');
    }
    if (uncleared) {
      sb.append('u');
    }
    if (sb.length() == 0) {
      sb.append('n');
    }
    return sb.toString();
  }

  private void setClearedValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    // Matching is case-insensitive and ignores letter order. Any character other than c, r or u,
    // such as "n", adds no flag.
    String flags = settings.toLowerCase();
    boolean cleared = flags.contains("c"); //$NON-NLS-1$
    boolean reconciling = flags.contains("r"); //$NON-NLS-1$
    boolean uncleared = flags.contains("u"); //$NON-NLS-1$
    _searchConfig.setClearedFlags(cleared, reconciling, uncleared);
  }


  /**
   * Orders the bounds before joining them, so (50.0, -10.0) is stored as "-10.0|50.0" using
   * Double's string form.
   */
  public static String getAmountValues(double minimumAmount, double maximumAmount) {
    double min = Math.min(minimumAmount, maximumAmount);
    double max = Math.max(minimumAmount, maximumAmount);
    
    StringBuilder sb = new StringBuilder(String.valueOf(min));
    sb.append('|');
    sb.append(String.valueOf(max));
    return sb.toString();
  }

  /**
   * Parses "min|max". A single field sets both bounds, so "25" becomes 25 to 25. Reversed bounds
   * are reordered. If either number fails to parse, nothing is applied.
   */
  private void setAmountValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    try {
      double min = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 0));
      double max;
      if (StringUtils.countFields(settings, '|') > 1) {
        max = Double.parseDouble(StringUtils.fieldIndex(settings, '|', 1));
      } else {
        max = min;
      }
      _searchConfig.setAmounts(Math.min(min, max), Math.max(min, max));
    } catch (NumberFormatException e) {
      // ignore
    }
  }

  /**
   * Same format and rules as setAmountValues but with ints. For example, "20|10" sets the custom
   * range 10 to 20, and an unparsable field leaves the dates unchanged.
   */
  private void setDateValues(String settings) {
    if (StringUtils.isBlank(settings)) {
      return;
    }
    try {
      int min = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 0));
      int max;
      if (StringUtils.countFields(settings, '|') > 1) {
        max = Integer.parseInt(StringUtils.fieldIndex(settings, '|', 1));
      } else {
        max = min;
      }
      _searchConfig.setCustomDates(Math.min(min, max), Math.max(min, max));
    } catch (NumberFormatException e) {
      // ignore
    }
  }

  private void setDatesToThisYear() {
    _searchConfig.setDatesToThisYear();
  }

  ///////////////////////////////////////////////////////////////////////////////

  protected RecordRow getStartingBalanceRow(String startDate, CurrencyType totalCurrency, long balance) {
    RecordRow rec = getBlankRow();
    rec.labels[1] = startDate;
    rec.labels[3] = mdGUI.getStr("rec_start_bal"); //$NON-NLS-1$    
    rec.labels[8 + memoOffset] = totalCurrency.formatSemiFancy(balance, dec);
    rec.align[8 + memoOffset] = 2;
    if (balance < 0) {
			rec.color[8 + memoOffset] = 2;
		}
    rec.setReference(null);
    return rec;
  }

  /**
   * The label array is sized to end right after the running-total column (column + 2). With a
   * running balance, the amount column shows the net change (total minus startBalance) and the
   * next column shows the ending total. Otherwise only the total is shown. Colors from
   * getColumnColors are then overridden per column by each value's sign. A blank row follows.
   */
  protected void addTotalRow(Report rpt, long total, boolean hasRunningBalance, int column,
                             long startBalance, CurrencyType baseCurr) {
    RecordRow row = getBlankRow();
    row.total = getColumnTotalStyle();
    row.labels = new String[column+2];
    row.labels[0] = mdGUI.getStr("total"); //$NON-NLS-1$
    long sum = total-startBalance;
    if (hasRunningBalance) {
      row.labels[column] = formatBalance(sum, baseCurr, true);
      row.labels[column+1] = formatBalance(total, baseCurr, true);
    } else {
      row.labels[column] = formatBalance(total, baseCurr, true);
    }
    row.align = getDefaultColumnAlignment();
    row.style = getColumnBoldStyle();
    row.color = getColumnColors(0, total);
    if(hasRunningBalance) {
      row.color[column] = sum < 0 ? (byte) 2 : (byte) 1;
      row.color[column+1] = total < 0 ? (byte) 2 : (byte) 1;
    } else {
      row.color[column] = total < 0 ? (byte) 2 : (byte) 1;
    }
    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  protected String formatBalance(long balance, CurrencyType currency, boolean fancy) {
    // Long.MIN_VALUE is treated as "no value" and shown as a dash instead of a number.
    if (balance == Long.MIN_VALUE) {
			return "-"; //$NON-NLS-1$
		}
    return fancy 
      ? currency.formatFancy(balance, dec) 
      : currency.formatSemiFancy(balance, dec);
  }

  protected RecordRow getBlankRow() {
    // Builds the label array and four byte arrays with 9 + memoOffset entries. There is one slot
    // per possible column, including the running-total column even when the report has none.
    return new RecordRow( new String[9+memoOffset], new byte[9+memoOffset], new byte[9+memoOffset], new byte[9+memoOffset], new byte[9+memoOffset] );
  }

  protected byte[] getDefaultColumnAlignment() {
    // Code 2 for the last two columns (amount and running total) and 1 for the rest. The length
    // follows memoOffset so it matches getBlankRow.
    if(memoOffset==1) return new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 2, 2 };
    return new byte[] { 1, 1, 1, 1, 1, 1, 1, 2, 2 };
  }

  protected byte[] getColumnTotalStyle() {
    // Same code for every column, with a length matching the current column count.
    if(memoOffset==1) return new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    return new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2 };
  }

  protected byte[] getColumnBoldStyle() {
    // Uniform code for every column of the total row; the length tracks memoOffset.
    if(memoOffset==1) return new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    return new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2 };
  }

  protected byte[] getColumnColors(long value, long total) {
    // Color code 2 marks a negative amount (value) or running total (total); everything else gets
    // 1. For example, value -40 and total 960 give 2 on the amount and 1 on the total.
    if(memoOffset==1)
      return new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, value < 0 ? (byte) 2 : (byte) 1,
                          total < 0 ? (byte) 2 : (byte) 1 };
    return new byte[] { 1, 1, 1, 1, 1, 1, 1, value < 0 ? (byte) 2 : (byte) 1,
                        total < 0 ? (byte) 2 : (byte) 1 };
  }

  /**
   * Adds the transaction's row(s) and returns the updated running total in base currency. The
   * first column shows the other-side account. The category column shows txn.getAccount(), whose
   * currency is used for the amount. Foreign amounts are converted at the transaction date before
   * being added, so 10 in a foreign currency adds its base-currency equivalent on that date. In
   * two-line mode a second row carries the tax date, memo, notes and rate.
   */
  protected long addTransaction(Report rpt, Txn txn, CustomDateFormat dateFormat, 
      long total, CurrencyType baseCurr, boolean twoLines, boolean fullPath) {
    Account account = txn.getOtherSideAccount();
    Account otherAccount = txn.getAccount();
    String parentCatDisplay = GraphReportUtil.getAccountName(otherAccount, fullPath);
    String parentTagDisplay = GraphReportUtil.getTagText(txn);
    CurrencyType currency = otherAccount.getCurrencyType();
    long value = txn.getValue();

    String description = GraphReportUtil.getTxnDescription(txn);
    // Whether a check number shows depends on this transaction's check number, but the bracketed
    // text comes from the first other-side transaction.
    String checkNumDisplay = StringUtils.isBlank(txn.getCheckNumber()) 
        ? ""  //$NON-NLS-1$
        : ("["+txn.getOtherTxn(0).getCheckNumber()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
    String memoDisplay = GraphReportUtil.getTxnMemo(txn);

    // Notes appear only on the second line. A security account gets security balance info, a
    // non-base currency gets its ID string, and otherwise the notes are empty.
    String notes;
    if (account.getAccountType() == Account.AccountType.SECURITY) {
      notes = InvestUtil.getSecurityBalanceInfo(
          account, txn.getValue(), txn.getDateInt(), baseCurr, dec);
    } else if(!baseCurr.equals(currency)) {
      notes = currency.getIDString();
    } else {
      notes = null;
    }
        
    String clearedStatusDisplay = String.valueOf(txn.getStatusChar());

    long result = total;
    if(baseCurr.equals(currency)) {
      result += value;
    } else {
      result += CurrencyTable.convertValue(value, currency, baseCurr, txn.getDateInt());
    }

    RecordRow row = getBlankRow();
    ArrayList<String> labelsList = new ArrayList<String>();
    labelsList.add(GraphReportUtil.getAccountName(account, fullPath));
    labelsList.add(dateFormat.format(txn.getDateInt()));
    labelsList.add(checkNumDisplay);
    labelsList.add(description);
    if(memoOffset==1) labelsList.add(memoDisplay);
    labelsList.add(parentCatDisplay);
    labelsList.add(parentTagDisplay);
    labelsList.add(clearedStatusDisplay);
    labelsList.add(formatBalance(value, currency, true));    
    labelsList.add(formatBalance(result, baseCurr, false));

    String[] labelsArray = new String[labelsList.size()];
    row.labels = labelsList.toArray(labelsArray);
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(value, result);
    // Marked as included with the transaction's own value and currency, so subtotals convert it
    // from that currency.
    row.setReference(new ReportRowItem(txn, value, currency, true));
    rpt.addRow(row);
    
    String rateStr = GraphReportUtil.formatRate(
        txn, txn.getAccount().getCurrencyType(), dec);
    // Two-line mode forces memoOffset to 0, so these fixed nine labels line up. Tax date sits
    // under date, memo under description, notes under category and the rate under amount.
    if (twoLines) {
      // add 2nd line info
      row = getBlankRow();
      row.labels = new String[] { null, dateFormat.format(txn.getTaxDateInt()), null, memoDisplay, notes,
                                  null, null, rateStr, null };
      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(value, 0);
      // Amount 0 and not included. findNextSubtotaledRow skips this row, so each transaction is
      // counted only once in a subtotal.
      row.setReference(new ReportRowItem(txn, 0, baseCurr, false));
      rpt.addRow(row);
    }

    return result;
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Subtotaling Methods

  protected void subtotalTransactions(Report rpt, ReportGrouping groupBy,
      CurrencyType currency, char dec, boolean useTaxDate, CustomDateFormat dateFormat, 
      MDResourceProvider resources, boolean fullPath) {
    // Nothing to group when the report has no rows.
    if (rpt.getRowCount() == 0) {
			return;
		}
    AbstractSubtotalEngine engine;
    TimeInterval timeInterval = groupBy.getTimeInterval();
    // Any grouping that maps to a time interval uses the date engine. The remaining groupings pick
    // an engine by key. CATEGORY switches to the investment category engine for InvestTxnReport,
    // matching the comparator sortForGrouping chose.
    if (timeInterval != null) {
      Locale locale = mdGUI.getPreferences().getLocale();
      engine = new DateSubtotalEngine(rpt, currency, dec, resources, timeInterval, useTaxDate, dateFormat, locale);
    } else {
      switch (groupBy) {
        case ACCOUNT:
          engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, false);
          break;
        case CATEGORY:
          if (this instanceof InvestTxnReport) {
            engine = new InvestCategorySubtotalEngine(rpt, currency, dec, resources, fullPath, false);
          } else {
            engine = new AccountSubtotalEngine(rpt, currency, dec, resources, fullPath, true);
          }
          break;
        case DESCRIPTION:
          engine = new PayeeSubtotalEngine(rpt, currency, dec, resources);
          break;
        case CHECK_NUMBER:
          engine = new CheckNumSubtotalEngine(rpt, currency, dec, resources);
          break;
        case SECURITY:
          engine = new SecuritySubtotalEngine(rpt, currency, dec, resources);
          break;
        case FEE_CATEGORY:
          engine = new InvestCategorySubtotalEngine(rpt, currency, dec, resources, fullPath, true);
          break;
        case INVESTMENT_ACTION:
          engine = new ActionSubtotalEngine(rpt, currency, dec, resources);
          break;
        default:
          // A grouping with no engine gets a console message and returns, leaving the report
          // without subtotal rows.
          System.err.println("Unrecognized grouping type: "+groupBy); //$NON-NLS-1$
          return;
      }
    }
    engine.subtotal();
  }

  /**
   * In category mode the label is the transaction's own account name. Otherwise it is the
   * non-category account from AccountUtil, and when there is none it is the localized "transfers"
   * label. Full paths are used when requested.
   */
  private static String getAccountSubtotalDescription(Txn previousTxn, boolean showFullPath,
      boolean shouldBeCategory, MDResourceProvider resources, String subtotalSuffix) {
    if(shouldBeCategory) {
      Account category = previousTxn.getAccount();
      String displayName = showFullPath ? category.getFullAccountName() : category.getAccountName(); 
      return displayName+subtotalSuffix;
    } else {
      Account account = AccountUtil.getNonCategoryFromTxn(previousTxn);
      if (account == null) {
        return resources.getStr("report_cat_transfers")+subtotalSuffix; //$NON-NLS-1$
      } else {
        String displayName = showFullPath ? account.getFullAccountName() : account.getAccountName(); 
        return displayName+subtotalSuffix;
      } 
    }
    
  }

  /**
   * Periods flagged for titles (month, quarter, year and their fiscal forms) use the localized
   * title string; others use the interval's plain toString.
   */
  private static String getDateSubtotalDescription(GraphInterval dateRange, Locale locale, 
      boolean useDateRangeTitle, String subtotalSuffix) {
    if (useDateRangeTitle) {
      return dateRange.toTitleString(locale)+subtotalSuffix;
    } else {
      return dateRange.toString()+subtotalSuffix;
    }
  }

  private static String getPayeeSubtotalDescription(Txn previousTxn, 
      MDResourceProvider resources, String subtotalSuffix) {
    // A blank description gets the localized blank-payee label, so the subtotal row is never
    // unlabeled.
    String payee = GraphReportUtil.getTxnDescription(previousTxn);
    if (StringUtils.isBlank(payee)) {
			return resources.getStr("report_blank_payee")+subtotalSuffix; //$NON-NLS-1$
		} else {
			return payee+subtotalSuffix;
		}
  }

  private static String getCheckNumSubtotalDescription(Txn previousTxn, 
      MDResourceProvider resources, String subtotalSuffix) {
    // Reads the check number from the parent transaction; a blank one gets a localized placeholder
    // label.
    String checkNum = previousTxn.getParentTxn().getCheckNumber();
    if (StringUtils.isBlank(checkNum)) {
			return resources.getStr("report_blank_checknum")+subtotalSuffix; //$NON-NLS-1$
		} else {
			return checkNum+subtotalSuffix;
		}
  }

  /**
   * Returns the date of the first row with a transaction, or 0 when there is none. Each reference
   * is cast to ReportRowItem, so this must run before drill-down swaps references to Txn. It
   * relies on the date sort done for time groupings.
   */
  private static int getStartDate(Report rpt, boolean useTaxDate) {
    for (int row=0; row<rpt.getRowCount(); ++row) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
      if (rowItem != null) {
        Txn txn = rowItem.getTxn();
        if (txn != null) {
          return (useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
        }
      }
    }
    return 0;
  }

  private static int getEndDate(Report rpt, boolean useTaxDate) {
    // Mirror of getStartDate, scanning from the last row, with the same cast precondition and the
    // same 0 result when no transaction row exists.
    for (int row=rpt.getRowCount()-1; row>=0; --row) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
      if (rowItem != null) {
        Txn txn = rowItem.getTxn();
        if (txn != null) {
          return (useTaxDate ? txn.getTaxDateInt() : txn.getDateInt());
        }
      }
    }
    return 0;
  }

  /**
   * Returns the first row at or after startRow with an included ReportRowItem. Rows with null
   * references (starting balance, blank rows, inserted subtotals) and second lines are skipped.
   * When none remains it returns the row count, which ends the caller's loop.
   */
  private static int findNextSubtotaledRow(Report rpt, int startRow) {
    int row = startRow;
    for (; row<rpt.getRowCount(); ++row) {
      ReportRowItem rowItem = (ReportRowItem)rpt.getRow(row).reference;
      if (rowItem == null) {
        continue;
      } else if (rowItem.isIncluded()) {
        return row;
      }
    }
    return row;
  }

  protected static long getShareCount(InvestFields fields) {
    // Shares count negative for SELL, SELL_XFER and SHORT and positive for other types. Without
    // shares the count is 0. For example, selling 10 shares gives -10.
    if (fields.hasShares) {
      switch (fields.txnType) {
        case SELL:
        case SELL_XFER:
        case SHORT:
          return -fields.shares;
      }
      return fields.shares;
    }
    return 0;
    
  }

  /**
   * Links a report row to its transaction during subtotaling. amount is already in currency, and
   * included tells the engines whether to add it. investFields is filled from the transaction when
   * the item is constructed.
   */
  protected class ReportRowItem {
    private final Txn _transaction;
    private final long _reportAmount;
    private final CurrencyType _currency;
    private final boolean _includeInTotal;
    protected final InvestFields investFields;

    ReportRowItem(Txn transaction, long amount, CurrencyType currency, boolean total) {
      _transaction = transaction;
      _reportAmount = amount;
      _currency = currency;
      _includeInTotal = total;
      investFields = new InvestFields();
      investFields.setFieldStatus(transaction);
    }
    public Txn getTxn() {
      return _transaction;
    }
    long getAmount() {
      return _reportAmount;
    }
    CurrencyType getCurrency() {
      return _currency;
    }
    boolean isIncluded() {
      return _includeInTotal;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////

  protected abstract class AbstractSubtotalEngine {

    protected final Report _report;
    protected final CurrencyType _baseCurrency;
    protected final MDResourceProvider _resources;
    protected final char _dec;
    private final String _subtotalSuffix;

    AbstractSubtotalEngine(Report rpt, CurrencyType baseCurrency, char dec, 
        MDResourceProvider resources) {
      _report = rpt;
      _baseCurrency = baseCurrency;
      _dec = dec;
      _resources = resources;
      _subtotalSuffix = _resources.getStr("report_total_suffix"); //$NON-NLS-1$
    }

    /**
     * Contract for subclasses. init runs once and may return false to skip subtotaling. For each
     * included row, detectTransition compares it with the current group. On a change, the subtotal
     * row is built and setupNextTransition advances the state; returning false stops the walk.
     * setupNextReportRow then records the row as part of the current group.
     */
    abstract boolean init();
    abstract boolean detectTransition(ReportRowItem rowItem);
    abstract String getSubtotalDescription(String subtotalSuffix);
    abstract boolean setupNextTransition();
    abstract void setupNextReportRow(ReportRowItem prevRowItem);

    /**
     * Walks the rows once while inserting subtotal rows. After inserting a subtotal and a blank
     * row at the current index, row is advanced by two so it points back at the same transaction,
     * which then opens the new group. For example, with rows A, A, B at 0 to 2, the subtotal goes
     * to 2, the blank row to 3, and B, now at 4, is processed next.
     */
    public void subtotal() {
      RecordRow subtotalRow = getBlankRow();
      long subtotalAmt = 0L;

      if (!init()) {
        return;
      }

      int row = findNextSubtotaledRow(_report, 0);
      while (row < _report.getRowCount()) {
        // get report row item
        ReportRowItem rowItem = (ReportRowItem)_report.getRow(row).reference;
        // Guard for an item whose transaction is null; it is skipped like a row without an item.
        if (rowItem == null || rowItem.getTxn() == null) 
        {
          row = findNextSubtotaledRow(_report, ++row);
          continue;
        }

        // check if we're in the same group as the last txn
        if (detectTransition(rowItem)) {
          // finish off this subtotal
          buildSubtotalRow(subtotalRow, subtotalAmt);
          // The label comes from the previous group's state, because setupNextReportRow has not
          // yet seen the current row.
          _report.insertRow(subtotalRow, row++);
          _report.insertRow(RecordRow.BLANK_ROW, row++);

          // set up next subtotal
          subtotalRow = getBlankRow();
          subtotalAmt = 0L;
          if (!setupNextTransition()) {
            break;
          }
        }

        setupNextReportRow(rowItem);
        if (rowItem.isIncluded()) {
          subtotalAmt = sumThisRow(subtotalAmt, rowItem);
        }
        row = findNextSubtotaledRow(_report, ++row);
      }

      // A null description means the engine has no open group (the date engine past its last
      // interval), so no trailing subtotal is added.
      String subtotalDescription = getSubtotalDescription(_subtotalSuffix);
      if (subtotalDescription == null) {
        return;
      }

      buildSubtotalRow(subtotalRow, subtotalAmt);
      _report.addRow(subtotalRow);
      _report.addRow(RecordRow.BLANK_ROW);      
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      // Converts each row's amount into base currency at the transaction's date before adding it.
      currentSum += CurrencyTable.convertValue(
          rowItem.getAmount(), 
          rowItem.getCurrency(), 
          _baseCurrency, 
          rowItem.getTxn().getDateInt()
      );
      return currentSum;
    }

    /**
     * Fills the columns from the description column through the amount column with blank labels
     * and the subtotal style. It then writes the group label and the formatted sum, using color 2
     * for a negative sum. With memoOffset 0 that covers columns 3 to 7.
     */
    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      
      int descCol = getDescriptionColumn();
      int amtCol = getAmountColumn();
      for (int column=descCol; column<=amtCol; ++column) {
        subtotalRow.color[column] = 1;
        subtotalRow.total[column] = 1;
        subtotalRow.align[column] = 2;
        subtotalRow.labels[column] = " "; //$NON-NLS-1$
      }
      if (subtotalAmt < 0) {
        subtotalRow.color[amtCol] = 2;
      }
      subtotalRow.labels[descCol] = getSubtotalDescription(_subtotalSuffix);
      subtotalRow.labels[amtCol] = _baseCurrency.formatFancy(subtotalAmt, _dec);
    }

    protected int getDescriptionColumn() {
      return _descCol;
    }

    protected int getAmountColumn() {
      // Tracks memoOffset, so the subtotal lands in the amount column whether or not a memo column
      // exists.
      return _amtCol+memoOffset;
    }

    protected Txn getRelevantTxn(ReportRowItem rowItem) {
      // Hook for choosing which transaction a row's grouping key is read from; by default, the
      // row's own.
      return rowItem.getTxn();
    }

  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Date subtotal engine

  private class DateSubtotalEngine extends AbstractSubtotalEngine {

    private final boolean _useTaxDate;
    private final boolean _useDateRangeTitle;
    private final Locale _locale;
    private final GraphInterval[] _intervals;
    /**
     * Points at the interval currently being filled; it is -1 until init.
     */
    int _intervalIndex = -1;

    DateSubtotalEngine(Report rpt, CurrencyType currency, char dec, 
        MDResourceProvider resources, TimeInterval groupBy, boolean useTaxDate, 
        CustomDateFormat dateFormat, Locale locale) 
    {
      super(rpt, currency, dec, resources);
      _useTaxDate = useTaxDate;
      _useDateRangeTitle = (
          groupBy == TimeInterval.MONTH ||
          groupBy == TimeInterval.QUARTER ||
          groupBy == TimeInterval.YEAR ||
          groupBy == TimeInterval.FISCAL_QUARTER ||
          groupBy == TimeInterval.FISCAL_YEAR
      );
      _locale = locale;
      // generate list of date intervals for subtotaling
      int startDate = getStartDate(_report, useTaxDate);
      int endDate = getEndDate(_report, useTaxDate);
      // 0 means no transaction row was found. The intervals stay null and init returns false, so
      // no subtotals are built.
      if (startDate == 0 || endDate == 0) {
        _intervals = null;
      } else {
        TimeIntervalUtil timeUtil = new TimeIntervalUtil();
        startDate = timeUtil.getIntervalStart(startDate, groupBy);
        _intervals = TimeIntervalUtil.getDateIntervalList(
            dateFormat, new DateRange(startDate, endDate), groupBy);
      }
    }

    boolean init() {
      if (_intervals == null || _intervals.length == 0) {
        return false;
      } else {
        _intervalIndex = 0;
        return true;
      }
    }

    /**
     * Date of the row that crossed the current interval's end. setupNextTransition skips intervals
     * until it reaches the one ending on or after this date. For example, with monthly intervals,
     * a row dated in March after a January group skips February entirely, so no empty subtotal is
     * shown for it.
     */
    private int nextIntervalDate=0;
    boolean detectTransition(ReportRowItem rowItem) {
      int date = (_useTaxDate 
          ? rowItem.getTxn().getTaxDateInt() 
          : rowItem.getTxn().getDateInt());
      // Only the end is checked, since ascending order guarantees the date is not before the
      // current interval.
      boolean insideInterval = (date <= _intervals[_intervalIndex].getEndDateInt());
      if (!insideInterval) {
        nextIntervalDate = date;
      }
      return !insideInterval;
    }

    String getSubtotalDescription(String subtotalSuffix) {
      // Null once the walk has moved past the last interval, which suppresses the trailing
      // subtotal.
      if (_intervals == null || _intervalIndex == _intervals.length) {
        return null;
      }
      return getDateSubtotalDescription(
          _intervals[_intervalIndex], _locale, _useDateRangeTitle, subtotalSuffix);
    }

    boolean setupNextTransition() {
      // advance to next date, also skipping any empty intervals
      while(_intervalIndex < _intervals.length && 
          nextIntervalDate > _intervals[_intervalIndex].getEndDateInt()) {
        _intervalIndex++;
      }
      // False when the row's date lies beyond the last interval, which stops the walk in
      // subtotal().
      return _intervalIndex < _intervals.length;
    }

    void setupNextReportRow(ReportRowItem prevRowItem) {
      
    }

  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Account subtotal engine

  protected class AccountSubtotalEngine extends AbstractSubtotalEngine {

    private final boolean _shouldBeCategory;
    protected final boolean _showFullPath;
    private Txn _previousTxn;

    AccountSubtotalEngine(Report rpt, CurrencyType currency, char dec,
        MDResourceProvider resources, boolean showFullPath, boolean shouldBeCategory) {
      super(rpt, currency, dec, resources);
      _shouldBeCategory = shouldBeCategory;
      _showFullPath = showFullPath;
    }
    /**
     * The first row seen never counts as a transition, because there is no previous transaction to
     * compare.
     */
    public boolean detectTransition(Txn txnToUse) {
      if (_previousTxn == null) {
        return false;
      }
      int result;
      if(_shouldBeCategory) {
        result = AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare(
            _previousTxn.getAccount(), txnToUse.getAccount());
      } else {
        result = AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare(
            _previousTxn.getOtherSideAccount(), txnToUse.getOtherSideAccount());
      }
      return result != 0;
    }
    public void setupNextTransaction(Txn txnToUse) {
      _previousTxn = txnToUse;
    }
    /**
     * Null until a row has been recorded. Otherwise it returns the category or the non-category
     * account, matching the current mode.
     */
    public Account getSubtotalAccount() {
      if(_previousTxn == null) return null;
      if(_shouldBeCategory) return _previousTxn.getAccount();
      else return AccountUtil.getNonCategoryFromTxn(_previousTxn);
    }
    @Override
    boolean init() {
      _previousTxn = null;
      return true;
    }
    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      return detectTransition(getRelevantTxn(rowItem));
    }
    @Override
    String getSubtotalDescription(String subtotalSuffix) {
      return getAccountSubtotalDescription(
          _previousTxn, _showFullPath, _shouldBeCategory, _resources, subtotalSuffix);
    }
    @Override
    boolean setupNextTransition() {
      // Account groups never stop the walk early.
      return true;
    }
    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      setupNextTransaction(getRelevantTxn(prevRowItem));
    }
    
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Investment category subtotal engine

  protected class InvestCategorySubtotalEngine extends AccountSubtotalEngine {

    private final boolean _isFeeCategory;
    private InvestFields _previousTxn = null;
    private long _feeSum = 0L;

    InvestCategorySubtotalEngine(Report rpt, CurrencyType currency, char dec,
        MDResourceProvider resources, boolean showFullPath, boolean isFeeCategory) {
      super(rpt, currency, dec, resources, showFullPath, true);
      _isFeeCategory = isFeeCategory;
    }

    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      // Fees are subtracted, so a group with a fee of 5 shows -5 in the fee column, colored as
      // negative.
      _feeSum -= CurrencyUtil.convertValue(
          rowItem.investFields.fee, 
          rowItem.investFields.curr, 
          _baseCurrency, 
          rowItem.getTxn().getDateInt()
      );
      return super.sumThisRow(currentSum, rowItem);
    }

    @Override
    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      super.buildSubtotalRow(subtotalRow, subtotalAmt);
      
      Account category = _isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category;
      // Leaves the fee column blank only when the group has neither a category nor any fee.
      if (category == null && _feeSum == 0) return;
      if (_feeSum < 0) {
        subtotalRow.color[8] = 2;
      }
      // Column 8 is a fixed index and does not shift with memoOffset.
      subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
    }

    @Override
    public Account getSubtotalAccount() {
      if(_previousTxn == null) return null;
      if(_isFeeCategory) return _previousTxn.feeAcct;
      else return _previousTxn.category;
    }

    @Override
    boolean init() {
      _previousTxn = null;
      return true;
    }
    
    @Override
    boolean detectTransition(ReportRowItem item) {
      // The first row never starts a new group.
      if (_previousTxn == null) return false;
      Account lhs = (_isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category);
      Account rhs = (_isFeeCategory ? item.investFields.feeAcct : item.investFields.category);
      // Null categories form their own group. Named categories compare by full name, the same key
      // CategoryComparator sorts on.
      if(lhs == null) {
        return rhs != null;
      } else if(rhs == null) {
        return true;
      } else {
        int result = lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
        return result != 0;
      }
    }

    @Override
    String getSubtotalDescription(String suffix) {
      Account account = (_isFeeCategory ? _previousTxn.feeAcct : _previousTxn.category);
      // A null category or fee account gets a localized blank-category label.
      if (account == null) {
        return _resources.getStr((_isFeeCategory ? 
            "report_blank_fee_category" : "report_blank_category"))+suffix;
      } else {
        return _showFullPath ? account.getFullAccountName()+suffix : account.getAccountName()+suffix;
      }
    }

    @Override
    boolean setupNextTransition() {
      // Fee totals restart at zero for each new group.
      _feeSum = 0;
      return super.setupNextTransition();
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      // One InvestFields object is reused and refilled for each row, so only the last row of the
      // group is remembered.
      if (_previousTxn == null) _previousTxn = new InvestFields();
      _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }
    
  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Payee subtotal engine

  protected class PayeeSubtotalEngine extends AbstractSubtotalEngine {

    private Txn _previousTxn;

    PayeeSubtotalEngine(Report rpt, CurrencyType currency, char dec,
        MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    @Override
    boolean init() {
      _previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      // The first row never starts a new group.
      if (_previousTxn == null) {
        return false;
      }
      Txn txnToUse = getRelevantTxn(rowItem);
      int result = AccountUtil.compDescription(_previousTxn, txnToUse);
      return result != 0;
    }

    @Override
    String getSubtotalDescription(String subtotalSuffix) {
      return getPayeeSubtotalDescription(_previousTxn, _resources, subtotalSuffix);
    }

    @Override
    boolean setupNextTransition() {
      return true;
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      _previousTxn = getRelevantTxn(prevRowItem);
    }

  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Check num subtotal engine

  private class CheckNumSubtotalEngine extends AbstractSubtotalEngine {
    
    private Txn _previousTxn;

    CheckNumSubtotalEngine(Report rpt, CurrencyType currency, char dec,
        MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    @Override
    boolean init() {
      _previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      if (_previousTxn == null) {
        return false;
      }
      int result = AccountUtil.compCheckNumBoth(_previousTxn, rowItem.getTxn(), true);
      return result != 0;
    }

    @Override
    String getSubtotalDescription(String subtotalSuffix) {
      return getCheckNumSubtotalDescription(_previousTxn, _resources, subtotalSuffix);
    }

    @Override
    boolean setupNextTransition() {
      return true;
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      _previousTxn = prevRowItem.getTxn(); 
    }

  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Securities subtotal engine

  protected class SecuritySubtotalEngine extends AbstractSubtotalEngine {

    private InvestFields _previousTxn = null;
    private long _shareSum = 0L;
    private long _feeSum = 0L;

    SecuritySubtotalEngine(Report rpt, CurrencyType currency, char dec,
        MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    protected long sumThisRow(long currentSum, ReportRowItem item) {
      // Share counts are signed by getShareCount, so buying 10 and selling 4 shares nets 6.
      _shareSum += getShareCount(item.investFields);
      _feeSum -= CurrencyUtil.convertValue(
          item.investFields.fee, 
          item.investFields.curr, 
          _baseCurrency, 
          item.getTxn().getDateInt()
      );
      return super.sumThisRow(currentSum, item);
    }

    @Override
    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      super.buildSubtotalRow(subtotalRow, subtotalAmt);
      Account security = (_previousTxn == null ? null : _previousTxn.security);
      // Groups without a security show only the amount subtotal, with no share or fee figures.
      if (security == null) return;
      CurrencyType secCurr = security.getCurrencyType();
      if (_shareSum < 0) {
        subtotalRow.color[6] = 2;
      }
      if (_feeSum < 0) {
        subtotalRow.color[8] = 2;
      }
      // Shares are formatted with the security currency's decimal places, not the base currency's.
      subtotalRow.labels[6] = GraphReportUtil.formatShares(
          _shareSum, secCurr.getDecimalPlaces(), secCurr, _dec);
      subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
    }

    @Override
    protected int getDescriptionColumn() {
      return 5;
    }

    @Override
    boolean init() {
      _previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      ReportRowItem item = rowItem;
      // A missing previous record is treated like a null security, so it differs from any row that
      // has one.
      Account lhs = (_previousTxn == null) ? null : _previousTxn.security; 
      Account rhs = item.investFields.security;
      
      if(lhs == null) {
        return rhs != null;
      } else if(rhs == null) {
        return true;
      } else {
        int result = lhs.getCurrencyType().getName().compareTo(
            rhs.getCurrencyType().getName());
        return result != 0;
      }
    }

    @Override
    String getSubtotalDescription(String suffix) {
      Account account = (_previousTxn == null ? null : _previousTxn.security);
      if (account == null) {
        return _resources.getStr("report_blank_security")+suffix;
      } else {
        return account.getCurrencyType().getName()+suffix;
      }
    }

    @Override
    boolean setupNextTransition() {
      // Both the share and the fee sums restart for each new group.
      _shareSum = 0L;
      _feeSum = 0L;
      return true;
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      if (_previousTxn == null) _previousTxn = new InvestFields();
      _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }

  }

  ///////////////////////////////////////////////////////////////////////////////
  /// Action (e.g. Buy/Sell) subtotal engine

  protected class ActionSubtotalEngine extends AbstractSubtotalEngine {

    private InvestFields _previousTxn = null;
    private long _feeSum = 0;

    ActionSubtotalEngine(Report rpt, CurrencyType currency, char dec,
        MDResourceProvider resources) {
      super(rpt, currency, dec, resources);
    }

    @Override
    protected long sumThisRow(long currentSum, ReportRowItem rowItem) {
      ReportRowItem item = rowItem;
      _feeSum -= CurrencyUtil.convertValue(
          item.investFields.fee, 
          item.investFields.curr, 
          _baseCurrency, 
          item.getTxn().getDateInt()
      );
      return super.sumThisRow(currentSum, rowItem);
    }

    @Override
    protected void buildSubtotalRow(RecordRow subtotalRow, long subtotalAmt) {
      super.buildSubtotalRow(subtotalRow, subtotalAmt);
      Account security = (_previousTxn == null ? null : _previousTxn.security);
      // The fee figure is written only when the last row of the group has a security.
      if (security == null) return;
      if (_feeSum < 0) {
        subtotalRow.color[8] = 2;
      }
      subtotalRow.labels[8] = _baseCurrency.formatSemiFancy(_feeSum, _dec);
    }

    @Override
    boolean init() {
      _previousTxn = null;
      return true;
    }

    @Override
    boolean detectTransition(ReportRowItem rowItem) {
      if (_previousTxn == null) return false;
      InvestTxnType lhs = _previousTxn.txnType; 
      InvestTxnType rhs = rowItem.investFields.txnType;
      // The first row never starts a group because of the null check; after that, any change of
      // InvestTxnType starts a new one.
      return !lhs.equals(rhs);
    }

    @Override
    String getSubtotalDescription(String suffix) {
      return _resources.getStr(_previousTxn.txnType.getResourceKey())+suffix;
    }

    @Override
    boolean setupNextTransition() {
      _feeSum = 0L;
      return true;
    }

    @Override
    void setupNextReportRow(ReportRowItem prevRowItem) {
      if (_previousTxn == null) _previousTxn = new InvestFields();
      _previousTxn.setFieldStatus(prevRowItem.getTxn());
    }

  }

  /**
   * Orders by action rank from getActionSortOrder, then by date and check number. The two
   * InvestFields objects are refilled on every compare, so an instance must not be shared by
   * concurrent sorts.
   */
  private class ActionComparator implements Comparator<Txn> {

    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean _useTaxDate;

    private ActionComparator(boolean useTaxDate) {
      _useTaxDate = useTaxDate;
    }

    public int compare(Txn t1, Txn t2) {

      _txn1.setFieldStatus(t1);
      _txn2.setFieldStatus(t2);

      InvestTxnType lhs = _txn1.txnType;
      InvestTxnType rhs = _txn2.txnType;

      // Ranks are small non-negative ints, so the subtraction cannot overflow. For example, BUY
      // (1) minus SELL (4) gives -3, and BUY sorts first.
      int result = getActionSortOrder(lhs) - getActionSortOrder(rhs);
      
      return (0 == result) ? AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) : result;
    }

  }

  /**
   * Fixed display order of investment actions: bank, buys and cover first, then sells and short,
   * then dividend kinds and miscellaneous income and expense. Any type not listed ranks last, at
   * 12.
   */
  private static int getActionSortOrder(InvestTxnType txnType) {
    switch (txnType) {
      case SELL: return 4;
      case SELL_XFER: return 5;
      case SHORT: return 6;
      case BANK: return 0;
      case BUY: return 1;
      case BUY_XFER: return 2;
      case COVER: return 3;
      case DIVIDEND: return 7;
      case DIVIDENDXFR: return 8;
      case DIVIDEND_REINVEST: return 9;
      case MISCINC: return 10;
      case MISCEXP: return 11;
      default: return 12;
    }
  }

  /**
   * Sorts transactions without a category (or fee account) first, then by full account name,
   * breaking ties by date and check number. This is the key InvestCategorySubtotalEngine groups
   * on. The reused InvestFields objects make one instance usable by one sort at a time.
   */
  private class CategoryComparator implements Comparator<Txn> {

    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean _isFeeCategory;
    private final boolean _useTaxDate;

    private CategoryComparator(boolean isFeeCategory, boolean useTaxDate) {
      _isFeeCategory = isFeeCategory;
      _useTaxDate = useTaxDate;
    }

    public int compare(Txn t1, Txn t2) {
      _txn1.setFieldStatus(t1);
      _txn2.setFieldStatus(t2);
      Account lhs = (_isFeeCategory ? _txn1.feeAcct : _txn1.category);
      Account rhs = (_isFeeCategory ? _txn2.feeAcct : _txn2.category);
      
      if(lhs == null) {
        if(rhs==null) return AccountUtil.compDateCheckNum(t1, t2, _useTaxDate);
        else return -1;
      } else if(rhs == null) {
        return 1;
      } else {
        int result = lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
        return (0 == result) ? AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) : result;
      }
    }

  }

  /**
   * Sorts transactions without a security first, then by the security currency's name, then by
   * date and check number. This matches the key SecuritySubtotalEngine compares. It has the same
   * one-sort-at-a-time rule as the other comparators, because its InvestFields objects are reused.
   */
  private class SecurityComparator implements Comparator<Txn> {

    private final InvestFields _txn1 = new InvestFields();
    private final InvestFields _txn2 = new InvestFields();
    private final boolean _useTaxDate;

    private SecurityComparator(boolean useTaxDate) {
      _useTaxDate = useTaxDate;
    }

    public int compare(Txn t1, Txn t2) {
      _txn1.setFieldStatus(t1);
      _txn2.setFieldStatus(t2);
      Account lhs = _txn1.security; 
      Account rhs = _txn2.security;
      
      if(lhs == null) {
        if(rhs == null) return AccountUtil.compDateCheckNum(t1, t2, _useTaxDate);
        else return -1;
      } else if(rhs == null) {
        return 1;
      } else {
        int result = 
          lhs.getCurrencyType().getName().compareTo(rhs.getCurrencyType().getName());
        return (0 == result) ? AccountUtil.compDateCheckNum(t1, t2, _useTaxDate) : result;
      }
    }

  }

}
