package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportGenerator;
import com.pelnovia.apps.md.view.gui.reporttool.ShowReportWindow;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringEncodingException;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public abstract class GraphReportGenerator {

  // names of all the pluggable GraphGenerators
  public static final String GRFNAME_NETWORTH = "com.pelnovia.apps.md.view.gui.graphtool.NetWorthGraph";
  public static final String GRFNAME_ACCBALANCE = "com.pelnovia.apps.md.view.gui.graphtool.AccountBalanceGraph";
  public static final String GRFNAME_ASSETALLOCATE = "com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph";
  public static final String GRFNAME_CURRENCY = "com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph";
  public static final String GRFNAME_EXPENSES = "com.pelnovia.apps.md.view.gui.graphtool.ExpensesGraph";
  public static final String GRFNAME_INCOME_EXPENSE = "com.pelnovia.apps.md.view.gui.graphtool.IncomeExpenseGraph";
  public static final String GRFNAME_INCOME = "com.pelnovia.apps.md.view.gui.graphtool.IncomeGraph";
  public static final String GRFNAME_MEMORIZED = "com.pelnovia.apps.md.view.gui.graphtool.MemorizedGraph";

  // names of all the pluggable ReportGenerators
  public static final String REPNAME_NETWORTH = "com.pelnovia.apps.md.view.gui.reporttool.NetWorthReport";
  public static final String REPNAME_ACCBALANCE = "com.pelnovia.apps.md.view.gui.reporttool.AccountBalanceReport";
  public static final String REPNAME_ASSETALLOCATE = "com.pelnovia.apps.md.view.gui.reporttool.AssetAllocationReport";
  public static final String REPNAME_DETAILEDCASHFLOW = "com.pelnovia.apps.md.view.gui.reporttool.RealDetailedCashFlowReport";
  public static final String REPNAME_CASHFLOW = "com.pelnovia.apps.md.view.gui.reporttool.RealCashFlowReport";
  public static final String REPNAME_INCEXP = "com.pelnovia.apps.md.view.gui.reporttool.CashFlowReport";
  public static final String REPNAME_DETAILEDINCEXP = "com.pelnovia.apps.md.view.gui.reporttool.DetailedCashFlowReport";
  public static final String REPNAME_TXN = "com.pelnovia.apps.md.view.gui.reporttool.TxnReport";
  public static final String REPNAME_XFER = "com.pelnovia.apps.md.view.gui.reporttool.TransferReport";
  public static final String REPNAME_DETAILEDXFER = "com.pelnovia.apps.md.view.gui.reporttool.DetailedTransferReport";
  public static final String REPNAME_SEARCH = "com.pelnovia.apps.md.view.gui.reporttool.SearchReport";
  public static final String REPNAME_INVSEARCH = "com.pelnovia.apps.md.view.gui.reporttool.InvestTxnReport";
  public static final String REPNAME_BUDGET = "com.pelnovia.apps.md.view.gui.reporttool.BudgetReport";
  public static final String REPNAME_MISSCHECKS = "com.pelnovia.apps.md.view.gui.reporttool.MissingChecksReport";
  public static final String REPNAME_MEMORIZED = "com.pelnovia.apps.md.view.gui.reporttool.MemorizedReport";
  public static final String REPNAME_COSTBASIS = "com.pelnovia.apps.md.view.gui.reporttool.CostBasisReport";
  public static final String REPNAME_CAPGAINS = "com.pelnovia.apps.md.view.gui.reporttool.CapitalGainsReport";
  public static final String REPNAME_INVESTPERF = "com.pelnovia.apps.md.view.gui.reporttool.InvestmentPerformanceReport";
  public static final String REPNAME_PORTFOLIO = "com.pelnovia.apps.md.view.gui.reporttool.PortfolioReport";
  public static final String REPNAME_VAT = "com.pelnovia.apps.md.view.gui.reporttool.VATReport";
  public static final String REPNAME_TAGTOTAL = "com.pelnovia.apps.md.view.gui.reporttool.TagTotalReport";
  // parameter names

  public static final String PARAM_SELECTED_ACCOUNTS = "selected_accounts";
  public static final String PARAM_BUDGET_KEY = "budget_key";
  public static final String PARAM_BALANCE_TYPE = "balance";
  public static final String PARAM_ACCOUNT = "account";
  public static final String PARAM_GROUP_BY = "group_by";
  public static final String PARAM_ALL_ACCOUNTS = "all_accounts";
  public static final String PARAM_SOURCE_ACCOUNTS = "source_accts";
  public static final String PARAM_ALL_CATEGORIES = "all_categories";
  public static final String PARAM_INCLUDE_SUBACCOUNTS = "include_subaccounts";
  public static final String PARAM_AS_OF = "as_of";
  public static final String PARAM_CURRENCY = "currency";
  public static final String PARAM_CURRENCY_FROM = "fm_curr_id";
  public static final String PARAM_CURRENCY_TO = "to_curr_id";
  public static final String PARAM_BY_INV_ACCT = "inv_acct";
  public static final String PARAM_BY_SECURITY = "security";
  public static final String PARAM_TAX_RELATED = "tax_related";
  public static final String PARAM_INC_LIABILITIES = "include_liabilities";
  public static final String PARAM_SHOW_MEMOS = "show_memos";
  public static final String PARAM_SHOW_LEGEND = "show_legend";
  public static final String PARAM_SHOW_UNREALIZED = "show_unrealized";
  public static final String PARAM_SHOW_EXTRAINFO = "show_extra";
  public static final String PARAM_INCLUDE_ZERO_BAL_ACCTS = "inc_zero_balances";
  public static final String PARAM_SHOW_TOP = "show_top";
  public static final String PARAM_RELATIVE_TO = "relative_to";
  public static final String PARAM_INCLUDE_SECURITIES = "include_securities";
  public static final String PARAM_FILTER_TAGS = "tags";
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
  public static final String PARAM_MEMO = "memo";
  public static final String PARAM_CHECKNUM = "cknum";
  public static final String PARAM_DATE = "date";
  public static final String PARAM_CLEARED = "cleared";
  public static final String PARAM_TWO_LINES = "twolines";
  public static final String PARAM_SHOW_SPLITS = "show_splits";
  public static final String PARAM_FULL_ACCT_PATH = "fullpath";
  public static final String PARAM_TAX_DATE = "useTaxDate";
  
  // special keywords representing dates
  protected static final String TODAY = "today";
  protected static final String DEFAULT = "default";
  // the name we use to write default report settings to the root account
  static final String GRF_REP_DEFAULT_PARAMS = "grfRepDefaultParams";
  protected RootAccount rootAccount;
  protected CurrencyTable ctable;
  protected PelnoviaGUI mdGUI;
  protected JPanel _configPanel = null;
  protected DateRangeChooser _dateRanger;
  /**
   * Holds '.' only until loadSettingsFromPreferences replaces it with the user's decimal
   * character.
   */
  protected char _dec = '.';
  protected CustomDateFormat _dateFormat;
  protected Locale _locale;
  protected boolean _isDefaultSettings = false;

  /**
   * if true then any dialogs with messages don't show up: 
   * used during startup where the UI hasn't been brought up
   * yet
   */
  protected boolean _suppressMessageDialogs = false;
  /** the original uri parameter string used to initialise this UI */
  private String _originalUri = null;

  public final void setGUI(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  public final void setInfo(RootAccount rootAccount) {
    this.rootAccount = rootAccount;
    // rootAccount must be non-null; the currency table is read once here and kept.
    this.ctable = rootAccount.getCurrencyTable();
  }
  
  public void setSuppressMessageDialogs(boolean suppress) {
    _suppressMessageDialogs = suppress;
  }
  public abstract String getName();

  public String toString() {
    return getName();
  }

  /**
   * The fully qualified class name is the key for this generator's saved defaults, so renaming or
   * moving a subclass leaves its stored settings unreachable.
   */
  public final String getClassName() {
    return getClass().getName();
  }

  public final JPanel getConfigPanel() {
    return getConfigPanel(false);
  }

  /**
   * create or refresh the configuration panel for this generator and return its reference.
   * @param reset flag to say whether the whole panel should be cleared; if false
   * then only variable elements such as account names should be refreshed.
   * <p>
   * This method MUST return a non-null reference.
   */
  protected abstract JPanel getConfigPanel(boolean reset);

  public abstract void setParameters(StreamTable parameters);

  protected void setupConfigPanel(boolean reset) {
    // A reset with an existing panel clears it and keeps the same JPanel; any other call,
    // including a reset before a panel exists, builds a new one.
    if (reset && _configPanel != null)
      _configPanel.removeAll();
    else {
      _configPanel = new JPanel(new GridBagLayout());
      _configPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    }
    // The date chooser is rebuilt on every call, even when the panel is only cleared.
    _dateRanger = new DateRangeChooser(mdGUI);
    loadSettingsFromPreferences();
  }

  protected void loadSettingsFromPreferences() {
    UserPreferences preferences = mdGUI.getMain().getPreferences();
    _dec = preferences.getDecimalChar();
    _dateFormat = preferences.getShortDateFormatter();
    _locale = preferences.getLocale();
  }

  /**
   * called whenever the panel is replaced by a different panel due to type changing
   */
  public void goneAway() {
    // by default we do nothing
  }

  public abstract boolean isGraph();

  /**
   * Create the graph or report from the values entered.
   * Return a GraphSet, Report or null if no report can be produced
   */
  public abstract Object generate();

  // create the appropriate graph generator and initialise it
  public static GraphReportGenerator getGenerator(String generatorName, RootAccount r, PelnoviaGUI gui) {
    // The name is tried first as given, then in the graphtool package, then in the reporttool
    // package. If both packages hold a class of that name, the graph wins. Lookup failures are
    // ignored so the next form can be tried.
    Class c = null;
    try {
      c = Class.forName(generatorName);
    } catch (Exception ex) {
    }
    ;
    if (c == null) {
      try {
        c = Class.forName("com.pelnovia.apps.md.view.gui.graphtool." + generatorName);
      } catch (Exception ex) {
      }
      ;
    }
    if (c == null) {
      try {
        c = Class.forName("com.pelnovia.apps.md.view.gui.reporttool." + generatorName);
      } catch (Exception ex) {
      }
      ;
    }
    try {
      // If no class was found, c is null and the exception from this call lands in the catch
      // below, so the caller gets null. setInfo runs before setGUI, so the GUI is not yet set
      // while the root account is attached.
      GraphReportGenerator rg = (GraphReportGenerator) c.newInstance();
      rg.setInfo(r);
      rg.setGUI(gui);
      return rg;
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
    ;
    return null;
  }

  public String getURI(StreamTable settings) {
    StringBuffer uri = new StringBuffer();
    boolean firstParam = true;
    // Keys are joined in key-array order. For example, {a=1, b=x} gives "?a=1&b=x". Values are
    // appended as they are.
    for (String key : settings.getKeyArray()) {
      uri.append((firstParam ? "?" : "&"));
      firstParam = false;
      uri.append(key);
      uri.append("=");
      uri.append(settings.get(key));
    }
    return uri.toString();
  }

  protected boolean checkForResetSignal(StreamTable parameters) {
    return (parameters == null);
  }

  /**
   * A method to figure out if the passed in table is null and if so substitutes in the default report /graph settings
   * @param parameters the parameters
   * @param refresh is this a refresh ?
   * @return the parameters
   */
  protected StreamTable checkForDefaultSettings(StreamTable parameters, boolean refresh) {
    // Cleared on every call, so saveToDefaultSettings only skips a write when the current settings
    // came from stored defaults.
    _originalUri = null;
    // A refresh ignores the given parameters and leaves _isDefaultSettings unchanged.
    if (refresh) {
      // refreshing starts from an empty settings table
      parameters = new StreamTable();
    } else if (parameters == null || parameters.isEmpty()) {
      _isDefaultSettings = true;
      // it could be that parameters was not null but was empty
      // if we have no default settings to apply, then use an
      // empty settings table
      String params = loadDefaultReportSettings();
      // The raw stored string is kept so that saving an identical URI later writes nothing.
      _originalUri = params;
      parameters = StringUtils.isBlank(params) ? new StreamTable() : getReportSettingsFromURL(params);
    } else {
      _isDefaultSettings = false;
    }
    return parameters;
  }

  protected String loadDefaultReportSettings() {
    // Returns null when nothing is stored, when this class has no entry, or when the stored table
    // cannot be parsed.
    String paramTable = rootAccount.getParameter(GRF_REP_DEFAULT_PARAMS, "");
    String params = null;
    if (!StringUtils.isBlank(paramTable)) {
      StreamTable paramList = new StreamTable();
      try {
        paramList.readFrom(paramTable);
        String key = getClassName();
        params = paramList.getStr(key, null);
      } catch (StringEncodingException e) {
        e.printStackTrace();
        return null;
      }
    }
    return params;
  }

  protected void saveToDefaultSettings(String uri) {
    // uri must be non-null.
    if (uri.equals(_originalUri)) {
      // no differences so just return
      return;
    }
    // load the current table from the root account
    String paramTable = rootAccount.getParameter(GRF_REP_DEFAULT_PARAMS, "");
    // The whole table is read, updated and written back, so entries saved by other generator
    // classes are kept. If the stored table fails to parse, nothing is written.
    StreamTable paramList = new StreamTable();
    try {
      if (!StringUtils.isBlank(paramTable)) {
        paramList.readFrom(paramTable);
      }
      String key = getClassName();
      // save the current settings into this param table
      paramList.put(key, uri);
      rootAccount.setPreference(GRF_REP_DEFAULT_PARAMS, paramList.writeToString());
    } catch (StringEncodingException e) {
      e.printStackTrace();
    }
  }

  private static String getReportNameFromURI(String url) {
    if (StringUtils.isBlank(url)) {
      return null;
    }
    // we need to parse the name of the report, and the params in the URI
    int parIdx = url.indexOf('?');
    // Keeps the text after the last ':' that comes before the first '?'. For example,
    // "x:y:NetWorthReport?as_of=today" gives "NetWorthReport". With no ':' the whole part before
    // '?' is the name. A blank url gives null.
    String reportName = url;
    if (parIdx >= 0) {
      reportName = url.substring(0, parIdx);
    }
    parIdx = reportName.lastIndexOf(':');
    if (parIdx >= 0) {
      return reportName.substring(parIdx + 1);
    }
    return reportName;
  }

  protected static StreamTable getReportSettingsFromURL(String url) {
    // For example, "TxnReport?a=1&b=2" gives "&a=1&b=2". Without a '?', null is passed to
    // parseParams.
    int parIdx = url.indexOf('?');
    // now extract the parameters from the URL. Replace the first '?' with '&'
    // so we can use the parseParams method.
    String params = null;
    if (parIdx >= 0) {
      params = "&" + url.substring(parIdx + 1);
    }
    return MDURLUtil.parseParams(params);
  }

  // returns null if the generator cannot be loaded
  private static GraphReportGenerator getReportGenerator(String reportName, StreamTable paramSet, RootAccount rootAccount, PelnoviaGUI mdGUI) {
    GraphReportGenerator report = GraphReportGenerator.getGenerator(reportName, rootAccount, mdGUI);
    if (report == null) {
      // If the name as given cannot be loaded, it is tried again with each package prefix added.
      report = GraphReportGenerator.getGenerator("com.pelnovia.apps.md.view.gui.reporttool." + reportName, rootAccount, mdGUI);
    }
    if (report == null) {
      report = GraphReportGenerator.getGenerator("com.pelnovia.apps.md.view.gui.graphtool." + reportName, rootAccount, mdGUI);
    }
    // store the settings with the report
    if (report != null) {
      report.setParameters(paramSet);
    }
    return report;
  }

  public static GraphReportGenerator getReportGenerator(String url, RootAccount rootAccount, PelnoviaGUI mdGUI) {
    String reportName = getReportNameFromURI(url);
    StreamTable paramSet = getReportSettingsFromURL(url);
    return getReportGenerator(reportName, paramSet, rootAccount, mdGUI);
  }

  /**
   * To ensure that we can call a report from the URI, we are always going to present the report
   * with this call!
   * <br>All users of this API should call it instead of GraphReportGenerator.getGenerator etc
   * @param url - a String of format getURI or mdNav:makeReport
   * @param memorizedName - the memorized name passed on to the graph or report window
   * @param rootAccount
   * @param mdGUI
   */
  public static void showReport(String url, String memorizedName, RootAccount rootAccount, PelnoviaGUI mdGUI) {
    String reportName = getReportNameFromURI(url);
    StreamTable paramSet = getReportSettingsFromURL(url);
    GraphReportGenerator report = getReportGenerator(reportName, paramSet, rootAccount, mdGUI);
    if (report == null) {
      return;
    }
    // Only a GraphSet or a Report is shown. Any other result, including null, opens no window.
    Object graphReportObj = report.generate();
    // The "name" parameter is read for every URI but is applied only to reports, never to graphs.
    String reportLabel = paramSet.getStr("name", null);
    if (graphReportObj instanceof GraphSet) {
      // show graph
      ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, null, memorizedName);
      graphWin.setGraph((GraphSet) graphReportObj);
      graphWin.setVisible(true);
    } else if (graphReportObj instanceof Report) {
      // show report
      Report rpt = (Report) graphReportObj;
      // a "name" parameter in the url overrides the report title
      if (reportLabel != null) {
        rpt.setTitle(reportLabel);
      }
      // The generator that produced a Report is cast to ReportGenerator, so any generator
      // returning a Report must extend it.
      ReportGenerator reportGenerator = (ReportGenerator) report;
      ShowReportWindow reportWin = new ShowReportWindow(mdGUI, null, reportGenerator, rpt, memorizedName);
      reportWin.setVisible(true);
    }
  }
}
