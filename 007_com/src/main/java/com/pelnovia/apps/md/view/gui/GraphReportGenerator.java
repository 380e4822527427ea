/*
 * Turns a ReportSpec into a concrete report or graph generator, runs it and shows the result.
 * getGenerator picks the subclass (switch first, then reflection), calls setGUI and then setInfo,
 * so the GUI, strings and resources are in place before setInfo hands the stored parameters to the
 * subclass's setParameters. showReport calls buildIt, which runs generate and links the result
 * back to the generator, then opens a graph window or a report window based on the result's
 * runtime type. Default parameters live in the book's local storage under a key built from the
 * generator's short ID, and static helpers parse report URIs into ReportSpec objects.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph;
import com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph;
import com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph;
import com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph;
import com.pelnovia.apps.md.view.gui.graphtool.SecurityPerformanceGraph;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport;
import com.pelnovia.apps.md.view.gui.reporttool.AccountDetailsReport;
import com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport;
import com.pelnovia.apps.md.view.gui.reporttool.BalancesOverTimeReport;
import com.pelnovia.apps.md.view.gui.reporttool.BudgetReport;
import com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport;
import com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.CategoryDetailsReport;
import com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport;
import com.pelnovia.apps.md.view.gui.reporttool.CurrencyHistoryReport;
import com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport;
import com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport;
import com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport;
import com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport;
import com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport;
import com.pelnovia.apps.md.view.gui.reporttool.PriceHistoryReport;
import com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport;
import com.pelnovia.apps.md.view.gui.reporttool.ReconciliationReport;
import com.pelnovia.apps.md.view.gui.reporttool.ReminderDetailsReport;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.Report2;
import com.pelnovia.apps.md.view.gui.reporttool.ReportCell;
import com.pelnovia.apps.md.view.gui.reporttool.ReportColumn;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ReportRow;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.reporttool.SecurityDetailsReport;
import com.pelnovia.apps.md.view.gui.reporttool.SecurityLotDetailsReport;
import com.pelnovia.apps.md.view.gui.reporttool.SecuritySplitsReport;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport;
import com.pelnovia.apps.md.view.gui.reporttool.TransferReport;
import com.pelnovia.apps.md.view.gui.reporttool.TxnReport;
import com.pelnovia.apps.md.view.gui.reporttool.VATReport;
import com.pelnovia.apps.md.view.resources.Resources;

import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GraphReportGenerator {
  /**
   * Keys used to read and write entries in the SyncRecord parameter records handed to
   * setParameters and stored with a ReportSpec.
   */
  public static final String PARAM_SELECTED_ACCOUNTS = "selected_accounts";
  public static final String PARAM_BUDGET_KEY = "budget_key";
  public static final String PARAM_BALANCE_TYPE = "balance";
  public static final String PARAM_ACCOUNT = "account";
  public static final String PARAM_GROUP_BY = "group_by";
  public static final String PARAM_ALL_ACCOUNTS = "all_accounts";
  public static final String PARAM_SOURCE_ACCOUNTS = "source_accts";
  public static final String PARAM_ALL_CATEGORIES = "all_categories";
  public static final String PARAM_SUBTOTAL_CATEGORIES = "subtotal_categories";
  public static final String PARAM_INCLUDE_SUBACCOUNTS = "include_subaccounts";
  public static final String PARAM_AS_OF = "as_of";
  public static final String PARAM_CURRENCY = "currency";
  public static final String PARAM_CURRENCIES = "currencies";
  public static final String PARAM_CURRENCY_FROM = "fm_curr_id";
  public static final String PARAM_CURRENCY_TO = "to_curr_id";
  public static final String PARAM_BY_INV_ACCT = "inv_acct";
  public static final String PARAM_BY_INV_ACCT_ID = "inv_acct_id";
  public static final String PARAM_BY_SECURITY = "security";
  public static final String PARAM_TAX_RELATED = "tax_related";
  public static final String PARAM_USE_TAX_DATE = "use_tax_date";
  public static final String PARAM_INC_LIABILITIES = "include_liabilities";
  public static final String PARAM_SHOW_MEMOS = "show_memos";
  public static final String PARAM_DESC_MEMO_SAME_LINE = "desc_memo_same_line";
  public static final String PARAM_SHOW_LEGEND = "show_legend";
  public static final String PARAM_SHOW_UNREALIZED = "show_unrealized";
  public static final String PARAM_SHOW_EXTRAINFO = "show_extra";
  public static final String PARAM_SHOW_LT_ST_CAPITAL_GAINS = "show_lt_st_details";
  public static final String PARAM_INCLUDE_ZERO_BAL_ACCTS = "inc_zero_balances";
  public static final String PARAM_INCLUDE_INVESTMENT_CASH_BALANCES = "inc_investment_cash_balances";
  public static final String PARAM_SHOW_TOP = "show_top";
  public static final String PARAM_RELATIVE_TO = "relative_to";
  public static final String PARAM_INCLUDE_SECURITIES = "include_securities";
  public static final String PARAM_FILTER_LEGACY_TAGS = "tags";
  public static final String PARAM_FILTER_TAGS = "tags2";
  public static final String PARAM_FILTER_TAGLOGIC = "taglogic";
  public static final String PARAM_ACCTS = "accounts";
  public static final String PARAM_SHOW_3D = "show_3d";
  public static final String PARAM_SHOW_ZEROES = "show_zeroes";
  public static final String PARAM_SHOW_TRANSFERS = "show_xfers";
  public static final String PARAM_COL_WIDTHS = "colWidths";
  public static final String PARAM_ORIENTATION = "landscape";
  public static final String PARAM_CUMULATIVE = "cumulative";
  public static final String PARAM_STACKED = "stacked";
  public static final String PARAM_COMBINE_TYPE = "combine";
  public static final String PARAM_AMOUNT = "amount";
  public static final String PARAM_DESC = "desc";
  public static final String PARAM_SEARCH_MEMO_FOR_DESC = "srch_memo_for_desc";
  public static final String PARAM_MEMO = "memo";
  public static final String PARAM_CHECKNUM = "cknum";
  public static final String PARAM_ACTIONS = "actions";
  public static final String PARAM_DATE = "date";
  public static final String PARAM_CLEARED = "cleared";
  public static final String PARAM_TWO_LINES = "twolines";
  public static final String PARAM_SHOW_SPLITS = "show_splits";
  public static final String PARAM_FULL_ACCT_PATH = "fullpath";
  public static final String PARAM_TAX_DATE = "useTaxDate";
  public static final String PARAM_CATEGORIES = "categories";
  protected static final String TODAY = "today";
  protected static final String DEFAULT = "default";
  static final String GRF_REP_DEFAULT_PARAMS = "grfRepDefaultParams";
  protected AccountBook book;
  protected CurrencyTable ctable;
  protected PelnoviaGUI mdGUI;
  protected MDStrings strings;
  protected Resources res;
  /**
   * Stays null until setupConfigPanel runs; a rebuild clears and reuses this same panel instead of
   * replacing it.
   */
  protected JPanel configPanel = null;
  protected DateRangeChooser dateRanger;
  /**
   * Holds '.' only until loadSettingsFromPreferences copies the user's decimal character in.
   */
  protected char dec = '.';
  protected CustomDateFormat _dateFormat;
  protected Locale _locale;
  /**
   * Set only by checkForDefaultSettings: true when the parameters came from
   * loadDefaultReportSettings, false when a non-empty record was supplied; the reset and memorized
   * branches leave it unchanged.
   */
  protected boolean _isDefaultSettings = false;
  /**
   * Null until setInfo runs; loadDefaultReportSettings, saveToDefaultSettings and
   * checkForDefaultSettings all read it, so they need setInfo to have been called.
   */
  private ReportSpec info;

  /**
   * Must run before setupConfigPanel, loadSettingsFromPreferences or applyExportParameters, which
   * all reach through mdGUI or strings.
   */
  public final void setGUI(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.strings = mdGUI.strings();
    this.res = mdGUI.getResources();
  }

  /**
   * The spec's book must be non-null, because its currency table is read straight away.
   * setParameters runs last, so a subclass sees book and ctable already set; the record passed may
   * be null, which checkForResetSignal treats as a reset.
   */
  public final void setInfo(ReportSpec newInfo) {
    this.info = newInfo;
    this.book = newInfo.getBook();
    this.ctable = this.book.getCurrencies();
    this.setParameters(newInfo.getReportParameters());
  }

  @NotNull
  public abstract String getName();

  public ReportSpec getInfo() {
    return this.info;
  }

  public String toString() {
    return this.getName();
  }

  public final String getClassName() {
    return this.getClass().getName();
  }

  /**
   * Returns the cached panel path by passing rebuildPanel as false to the subclass's
   * implementation.
   */
  public final JPanel getConfigPanel() {
    return this.getConfigPanel(false);
  }

  @NotNull
  protected abstract JPanel getConfigPanel(boolean rebuildPanel);

  public abstract void setParameters(@Nullable SyncRecord rec);

  /**
   * Defaults to no period offsets, and through the next overload to a year-to-date range with no
   * excluded options.
   */
  protected void setupConfigPanel(boolean rebuildPanel) {
    this.setupConfigPanel(rebuildPanel, false);
  }

  protected void setupConfigPanel(boolean rebuildPanel, boolean allowPeriodOffsets) {
    this.setupConfigPanel(rebuildPanel, DateRangeOption.DR_YEAR_TO_DATE, allowPeriodOffsets,
        new ArrayList<>());
  }

  protected void setupConfigPanel(boolean rebuildPanel, DateRangeOption defaultDateRange,
      boolean allowPeriodOffsets, ArrayList<DateRangeOption> excludeOptions) {
    // When a rebuild is asked for and a panel already exists, its children are removed so any
    // component already holding the panel sees the new content. In every other case, including a
    // rebuild before any panel exists, a fresh GridBagLayout panel with a 4/8 pixel empty border
    // takes its place.
    if(rebuildPanel && this.configPanel != null) {
      this.configPanel.removeAll();
    } else {
      this.configPanel = new JPanel(new GridBagLayout());
      this.configPanel.setBorder(
          BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }

    // A new chooser is built on every call, so any range chosen in the previous chooser is not
    // carried over.
    this.dateRanger = new DateRangeChooser(this.mdGUI, defaultDateRange, allowPeriodOffsets,
        excludeOptions);
    // Runs after the chooser is built so that dec, _dateFormat and _locale reflect current
    // preferences each time the panel is set up.
    this.loadSettingsFromPreferences();
  }

  protected void loadSettingsFromPreferences() {
    UserPreferences prefs = this.mdGUI.getMain().getPreferences();
    this.dec = prefs.getDecimalChar();
    this._dateFormat = prefs.getShortDateFormatter();
    this._locale = prefs.getLocale();
  }

  /**
   * Empty hook that subclasses may override; nothing here calls it.
   */
  public void goneAway() {
  }

  public abstract ReportSpec.Type getType();

  protected abstract Object generate();

  /**
   * Export rows and titles are written only when a subclass returns true here and the generator is
   * also in data-export mode.
   */
  public boolean canGenerateExportData() {
    return false;
  }

  public @NotNull Map<@NotNull String, @NotNull String> getExportKeyDescriptions() {
    return Map.of();
  }

  /**
   * Runs generate and links the result back to this generator. For a Report2 the export parameters
   * are applied before cleanupReport and setGenerator. A GraphSet, a null result or any other
   * object is returned unchanged.
   */
  public final Object buildIt() {
    Object reportObj = this.generate();
    if(reportObj instanceof Report) {
      ((Report)reportObj).setGenerator(this);
    } else if(reportObj instanceof Report2) {
      Report2 report = (Report2)reportObj;
      this.applyExportParameters(report);
      ((Report2)reportObj).cleanupReport();
      ((Report2)reportObj).setGenerator(this);
    } else if(reportObj instanceof GraphSet) {
      GraphSet graph = (GraphSet)reportObj;
    }

    return reportObj;
  }

  private void applyExportParameters(Report2 report) {
    // Only ReportGenerator subclasses have an export mode, so every other generator leaves the
    // report untouched.
    if(!(this instanceof ReportGenerator)) {
      return;
    }
    ReportGenerator repGen = (ReportGenerator)this;
    if(!(this.canGenerateExportData() && repGen.isDataExportMode())) {
      return;
    }
    // include simple info describing the report parameters as report title and subtitle
    AccountBook book = this.mdGUI.getCurrentBook();
    // Works on a clone so removing keys below does not change the report's own settings; a report
    // with no settings gets an empty record.
    SyncRecord rec = (report.getSettings()==null? new SyncRecord(): report.getSettings().clone());
    // Column widths and page orientation are layout choices rather than report parameters, so they
    // are kept out of the logged settings.
    rec.remove(GraphReportGenerator.PARAM_COL_WIDTHS);
    rec.remove(GraphReportGenerator.PARAM_ORIENTATION);
    SyncRecord recTemp = new SyncRecord();
    // besides other parameters, a _list_ of accounts, etc. can be part of a report's parameters
    for(String params: new String[]{PARAM_ACCTS, GraphReportGenerator.PARAM_SOURCE_ACCOUNTS,
        PARAM_CATEGORIES, PARAM_CURRENCIES}) {
       String param = rec.remove(params);
      if(param!=null) {
        recTemp.put(params, param);
      }
    }
    // Builds one line holding a local timestamp in yyyy-MM-dd HH:mm:ss form, the current book's
    // name (empty when there is no book), the build, the report's export info and both parameter
    // records. It is used as the subtitle and, in debug mode, as the parameters cell.
    String logInfo = this.strings.created + ": "
        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
        + ", DATASET=" + (book==null? "": book.getName())
        + ", MD_BUILD=" + this.mdGUI.getMain().getBuild()
        + ", INFO=" + report.getExportInfo()
        + ", SETTINGS=" + rec
        + ", LISTS=" + recTemp;

    // The labelified export string is prefixed to the existing title rather than replacing it.
    report.setTitle(StringUtilsKt.getLabelify(strings.report_export) + report.getTitle());
    report.setSubTitle(logInfo);
    List<ReportColumn> visibleCols = report.getVisibleColumns();
    // Pins the first visible column on the left; a report with no visible columns gets no left
    // pin.
    if(visibleCols.size()>0) {
      String colID = visibleCols.get(0).getColumnID();
      report.setLeftPinnedColumnID(colID);
    }
    // The record_key column, when the report has one, is pinned on the right.
    ReportColumn colExportKey = report.getColumn(EXPORT_RECORD_KEY_COLUMN_ID);
    if(colExportKey!=null) {
      report.setRightPinnedColumnID(EXPORT_RECORD_KEY_COLUMN_ID);
    }
    // Outside debug mode the work ends here, with only the title, subtitle and pins changed.
    if(!AppDebug.DEBUG.isEnabled()) {
      return;
    }
    // Without a record_key column the parameters row could not be keyed, so only a log line is
    // written.
    if(colExportKey==null) {
      // report has no column with key values
      AppDebug.ALL.log("info: applyExportParameters: no 'record_key' column in report '"
          + this.getName() + "' - parameters row not written");
      return;
    }
    // include the parameters on their own export row as well
    ReportColumn col = report.getColumn(EXPORT_PARAMETERS_COLUMN_ID);
    // Adds a parameters column, titled in upper case and kept visible even when blank, only if the
    // report lacks one, so repeated builds do not add a second column.
    if(col==null) {
      // report needs a new column for the parameters
      report.addColumn(EXPORT_PARAMETERS_COLUMN_ID)
          .title(this.strings.parameters.toUpperCase())
          .hideIfBlank(false);
    }
    // Appends one extra row whose key cell holds the fixed key "P" and whose parameters cell holds
    // the same text as the subtitle; each cell is written only if the row returns it.
    ReportRow row = report.addRow();
    ReportCell cell = row.getCell(EXPORT_RECORD_KEY_COLUMN_ID);
    if(cell!=null) {
      cell.text(EXPORT_PARAMETERS_RECORD_KEY)
          .description(this.strings.xprt_key_p);
    }
    cell = row.getCell(EXPORT_PARAMETERS_COLUMN_ID);
    if(cell!=null) {
      cell.text(logInfo);
    }
  }

  private static final String EXPORT_RECORD_KEY_COLUMN_ID = "record_key";
  private static final String EXPORT_PARAMETERS_COLUMN_ID = "parameters";
  private static final String EXPORT_PARAMETERS_RECORD_KEY = "P";

  /**
   * Returns null, after logging, when the spec has no generator ID. Known IDs map directly to a
   * class through the switch; others fall through to reflection. A generator is returned only
   * after setGUI and setInfo both succeed.
   */
  public static GraphReportGenerator getGenerator(ReportSpec info, PelnoviaGUI gui) {
    GraphReportGenerator repgen = null;
    ReportSpec.ReportGenerator reportType = info.getReportGenerator();
    if(reportType==null) {
      AppDebug.ALL.log("Unknown report type in info: " + info.getSyncInfo());
      return null;
    }

    switch(reportType) {
      case NETWORTH_G:
        repgen = new NetWorthGraph();
        break;
      case ACCBALANCE_G:
        repgen = new AccountBalanceGraph();
        break;
      case ASSETALLOCATE_G:
        repgen = new AssetAllocationGraph();
        break;
      case CURRENCY_G:
        repgen = new CurrencyGraph();
        break;
      case EXPENSES_G:
        repgen = new ExpensesGraph();
        break;
      case INCOME_EXPENSE_G:
        repgen = new IncomeExpenseGraph();
        break;
      case INCOME_G:
        repgen = new IncomeGraph();
        break;
      case SECPERF_G:
        repgen = new SecurityPerformanceGraph();
        break;
      case BALANCESOVERTIME_T:
        repgen = new BalancesOverTimeReport();
        break;
      case NETWORTH_T:
        repgen = new NetWorthReport();
        break;
      case ACCBALANCE_T:
        repgen = new AccountBalanceReport();
        break;
      case ACCT_DETAILS_T:
        repgen = new AccountDetailsReport();
        break;
      case CAT_DETAILS_T:
        repgen = new CategoryDetailsReport();
        break;
      case ASSETALLOCATE_T:
        repgen = new AssetAllocationReport();
        break;
      case DETAILEDCASHFLOW_T:
        repgen = new RealDetailedCashFlowReport();
        break;
      case CASHFLOW_T:
        repgen = new RealCashFlowReport();
        break;
      case INCEXP_T:
        repgen = new CashFlowReport();
        break;
      case DETAILEDINCEXP_T:
        repgen = new DetailedCashFlowReport();
        break;
      case TXN_T:
        repgen = new TxnReport();
        break;
      case XFER_T:
        repgen = new TransferReport();
        break;
      case DETAILEDXFER_T:
        repgen = new DetailedTransferReport();
        break;
      case SEARCH_T:
        repgen = new SearchReport();
        break;
      case INVSEARCH_T:
        repgen = new InvestTxnReport();
        break;
      case BUDGET_T:
        repgen = new BudgetReport();
        break;
      case MISSCHECKS_T:
        repgen = new MissingChecksReport();
        break;
      case COSTBASIS_T:
        repgen = new CostBasisReport();
        break;
      case CAPGAINS_T:
        repgen = new CapitalGainsReport();
        break;
      case INVESTPERF_T:
        repgen = new InvestmentPerformanceReport();
        break;
      case PORTFOLIO_T:
        repgen = new PortfolioReport();
        break;
      case VAT_T:
        repgen = new VATReport();
        break;
      case TAGTOTAL_T:
        repgen = new TagTotalReport();
        break;
      case REMINDER_DETAILS_T:
        repgen = new ReminderDetailsReport();
        break;
      case SECURITY_HISTORY_T:
        repgen = new PriceHistoryReport();
        break;
      case CURRENCY_HISTORY_T:
        repgen = new CurrencyHistoryReport();
        break;
      case RECONCILIATION_T:
        repgen = new ReconciliationReport();
        break;
      case SECURITY_DETAILS_T:
        repgen = new SecurityDetailsReport();
        break;
      case SECURITY_LOT_DETAILS_T:
        repgen = new SecurityLotDetailsReport();
        break;
      case SECURITY_SPLITS_T:
        repgen = new SecuritySplitsReport();
        break;
      default:
        repgen = null;
    }

    // Reflection fallback: the long ID is first tried as a fully qualified class name, then as a
    // simple name inside the graphtool or reporttool package, chosen by the report kind.
    if(repgen==null) {
      Class reportClass = null;
      try {
        // Lookup failures are swallowed on purpose, leaving reportClass null so the
        // package-prefixed lookups below get their turn.
        reportClass = Class.forName(reportType.getLongID());
      } catch(Exception e1) {
      }

      if(reportClass==null) {
        switch(reportType.getReportType()) {
          case GRAPH:
            try {
              reportClass = Class.forName("com.pelnovia.apps.md.view.gui.graphtool."
                                     + reportType.getLongID());
            } catch(Exception e) {
            }
            break;
          case TEXT:
            try {
              reportClass = Class.forName("com.pelnovia.apps.md.view.gui.reporttool."
                                     + reportType.getLongID());
            } catch(Exception e) {
            }
            break;
          default:
            AppDebug.ALL.log("Encountered unknown kind of report: " + reportType.getReportType());
        }
      }

      // The type check keeps an unrelated class with a matching name from being instantiated and
      // cast.
      if(reportClass!=null && GraphReportGenerator.class.isAssignableFrom(reportClass)) {
        try {
          // Needs an accessible no-argument constructor; any failure is logged and leaves repgen
          // null, so the method returns null.
          repgen = (GraphReportGenerator)reportClass.newInstance();
        } catch(Exception e) {
          AppDebug.ALL.log(e);
        }
      }
    }

    // An exception in setGUI or setInfo, including one thrown by the subclass's setParameters,
    // discards the generator and the method returns null.
    if(repgen!=null) {
      try {
        repgen.setGUI(gui);
        repgen.setInfo(info);
        return repgen;
      } catch(Exception e) {
        AppDebug.ALL.log(e);
      }
    }

    return null;
  }

  /**
   * A null record counts as a reset request; subclasses may override this to recognise other
   * signals.
   */
  protected boolean checkForResetSignal(SyncRecord rec) {
    return rec==null;
  }

  /**
   * Checked in strict order: a reset gives an empty record; a memorized spec always uses its own
   * stored parameters and ignores rec; a non-empty rec is used as given; otherwise the saved
   * defaults are loaded. For example, a non-memorized spec with an empty rec and no reset gets the
   * stored defaults and sets _isDefaultSettings to true.
   */
  protected SyncRecord checkForDefaultSettings(SyncRecord rec, boolean isReset) {
    if(isReset) {
      rec = new SyncRecord();
    } else if(this.info.isMemorized()) {
      rec = this.info.getReportParameters();
    } else if(rec!=null && !rec.isEmpty()) {
      this._isDefaultSettings = false;
    } else {
      this._isDefaultSettings = true;
      rec = this.loadDefaultReportSettings();
    }

    return rec;
  }

  /**
   * The key is "report_params." followed by the generator's short ID, so each generator type keeps
   * one set of defaults per book.
   */
  protected SyncRecord loadDefaultReportSettings() {
    LocalStorage storage = this.book.getLocalStorage();
    return storage.getSubset("report_params." + this.info.getReportGenerator().getShortID());
  }

  /**
   * Writes under the same key that loadDefaultReportSettings reads and saves the storage straight
   * away.
   */
  protected void saveToDefaultSettings(SyncRecord rec) {
    LocalStorage storage = this.book.getLocalStorage();
    storage.put("report_params." + this.info.getReportGenerator().getShortID(), rec);
    storage.save();
  }

  /**
   * Returns null for a blank string. Otherwise it drops everything from the first char 63 onward,
   * then keeps only the text after the last char 58; if there is no char 58, the whole base is
   * returned.
   */
  private static String getReportNameFromURI(String uri) {
    if(StringUtils.isBlank(uri)) {
      return null;
    } else {
      int qmIdx = uri.indexOf(63);
      String base = uri;
      if(qmIdx>=0) {
        base = uri.substring(0, qmIdx);
      }

      int colonIdx = base.lastIndexOf(58);
      if(colonIdx>=0) {
        return base.substring(colonIdx + 1);
      } else {
        return base;
      }
    }
  }

  /**
   * Everything after the first char 63 becomes the parameter string, prefixed with "&". With no
   * such char, null is passed to parseParams. The prefixes are stripped once each and only in this
   * order, so "showreport:pelnovia:x" keeps its "pelnovia:" part. The type may be null for an
   * unknown ID, and the returned spec still carries it with an empty name.
   */
  public static final ReportSpec reportInfoFromURI(AccountBook book, String uri) {
    // uri must be non-null, since indexOf is called on it with no check.
    int qmIdx = uri.indexOf(63);
    String params = null;
    String base = uri;
    if(qmIdx>=0) {
      params = "&" + uri.substring(qmIdx + 1);
      base = uri.substring(0, qmIdx);
    }

    // With no parameter string, parseParams receives null.
    SyncRecord rec = MDURLUtil.parseParams(params);
    if(base.startsWith("pelnovia:")) {
      base = base.substring("pelnovia:".length());
    }

    if(base.startsWith("showreport:")) {
      base = base.substring("showreport:".length());
    }

    if(base.startsWith("showgraph:")) {
      base = base.substring("showgraph:".length());
    }

    ReportSpec.ReportGenerator type = ReportSpec.ReportGenerator.reportTypeForID(base);
    ReportSpec newInfo = new ReportSpec(book, "", type);
    newInfo.setReportParameters(rec);
    return newInfo;
  }

  /**
   * A build failure shows an error dialog, logs it and returns without opening a window. A missing
   * generator or a null result shows the null-result message instead. The window title comes from
   * the spec's name, falling back to the generator's name when that is blank.
   */
  public static void showReport(ReportSpec info, PelnoviaGUI gui) {
    GraphReportGenerator report = getGenerator(info, gui);
    Object reportObj = null;
    if(report!=null) {
      try {
        reportObj = report.buildIt();
      } catch(Exception e) {
        gui.showErrorMessage(gui.strings().gen_report_error, e);
        AppDebug.ALL.log(gui.strings().gen_report_error + " '" + report.getName() + "'", e);
        return;
      }
    }

    if(report!=null && reportObj!=null) {
      String label = info.getName();
      if(StringUtils.isBlank(label)) {
        label = report.getName();
      }

      // Graphs open in a graph window and do not receive the label; only the two report branches
      // set a title.
      if(reportObj instanceof GraphSet) {
        ShowGraphWindow win = new ShowGraphWindow(gui, null, info);
        win.setGraph((GraphSet)reportObj);
        win.setVisible(true);
      } else if(reportObj instanceof Report) {
        // Older Report results are converted to Report2, so both report branches end in the same
        // ShowReportWindow.
        Report oldReport = (Report)reportObj;
        Report2 newReport = oldReport.convertToNewReport();
        if(label!=null) {
          newReport.setTitle(label);
        }

        new ShowReportWindow(gui, null, info, newReport).setVisible(true);
      } else if(reportObj instanceof Report2) {
        Report2 newReport = (Report2)reportObj;
        if(label!=null) {
          newReport.setTitle(label);
        }

        new ShowReportWindow(gui, null, info, newReport).setVisible(true);
      }
    } else {
      gui.showErrorMessage(GraphReportUtil.nullResultMessage(gui, report));
    }
  }

  /**
   * Both paths need a non-null urlStr. The memorized path parses the URI the same way as
   * reportInfoFromURI but returns null, after logging, for an unknown ID. The other path keeps a
   * spec whose type may be null and only sets its name.
   */
  public static ReportSpec findOrMakeReportInfo(AccountBook book, String name, String urlStr,
      boolean isMemorized) {
    if(isMemorized) {
      int qmIdx = urlStr.indexOf(63);
      String params = null;
      String base = urlStr;
      if(qmIdx>=0) {
        params = "&" + urlStr.substring(qmIdx + 1);
        base = urlStr.substring(0, qmIdx);
      }

      SyncRecord rec = MDURLUtil.parseParams(params);
      if(base.startsWith("pelnovia:")) {
        base = base.substring("pelnovia:".length());
      }

      if(base.startsWith("showreport:")) {
        base = base.substring("showreport:".length());
      }

      if(base.startsWith("showgraph:")) {
        base = base.substring("showgraph:".length());
      }

      ReportSpec.ReportGenerator reportGen = ReportSpec.ReportGenerator.reportTypeForID(base);
      // Returning null here keeps a memorized entry with an unrecognised ID from producing a spec
      // that has no generator type.
      if(reportGen==null) {
        AppDebug.ALL.log("received a null reportType for report/graph ID '" + base + "'; name='" + name
            + "'; memorized='" + isMemorized + "'; url:" + urlStr);
        return null;
      }

      ReportSpec newInfo = new ReportSpec(book, name, reportGen);
      newInfo.setReportParameters(rec);
      return newInfo;
    } else {
      ReportSpec info = reportInfoFromURI(book, urlStr);
      info.setName(name);
      return info;
    }
  }

}
