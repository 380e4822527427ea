/*
 * Shows one security held in an investment account: a register of its transactions, a summary of
 * shares, price, value, cost basis and gain, and a price and volume chart. A change in the
 * security selector runs securitySelected. That moves the account listener to the new security,
 * points the register at it, queues a summary refresh on the Swing event thread and submits chart
 * generation to a single-thread executor. The active flag, set in activate and cleared in
 * goneAway, gates the refresh and chart paths and most listener callbacks. Bursts of summary
 * refreshes are merged through the updating flag, and each chart is built off the UI thread and
 * then installed into the chart panel on the UI thread.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SecurityType;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.TxnSet;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphGenerator;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.SecurityRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * Serves as its own listener for transactions, preferences, the currency table, buttons, the
 * register and accounts, and as the Runnable posted to the event thread for summary refreshes.
 */
public class SecurityDetailPanel
    extends AccountDetailPanel
    implements TransactionListener,
    PreferencesListener,
               CurrencyListener,
               ActionListener,
               AccountListener,
               Runnable
{
  /**
   * True only between activate and goneAway; updateSummaryInfo, updateSummaryInfoNow,
   * rebuildPerfGraph and most listener callbacks return early while it is false.
   */
  private boolean active = false;
  /**
   * Set when a refresh is queued and cleared in the finally block of updateSummaryInfoNow, so a
   * burst of events leaves at most one pending invokeLater.
   */
  private boolean updating = false;
    
  // my data
  private InvestAccountDetailPanel invstPanel;
  /**
   * The account whose sub-accounts are the selectable securities; setAccount casts to
   * InvestmentAccount, so any other account type throws ClassCastException there.
   */
  private InvestmentAccount account;
  
  // GUI
  private TxnRegister reg;

  /**
   * Filled by the AcctFilter built in the constructor, so it offers only strict descendants of
   * account.
   */
  private AccountSelector securityChoice;
  /**
   * Each pair is a right-aligned caption set in setLabels and a left-aligned value set in
   * updateSummaryInfoNow.
   */
  private JLabel priceLabel, priceValLabel;
  private JLabel sharesLabel, sharesValLabel;
  private JLabel costBasisLabel, costBasisValLabel;
  private JLabel gainLabel, gainValLabel;
  private JLabel valueLabel, valueValLabel;
  /**
   * Shown only while the selected security is a bond or CD.
   */
  private JLabel couponLabel, couponRateLabel;
  /**
   * Holds the list of the security's stock splits, or empty text when there are none.
   */
  private JLabel splitListLabel;
  
  private JButton newSecurityButton;
  private JButton editSecurityButton;
  private JButton delSecurityButton;
  /**
   * The split, history and lots buttons start disabled and are enabled in securitySelected once a
   * security is chosen.
   */
  private JButton splitButton;
  private JButton histButton;
  private JButton lotsButton;
  
  // performance graph
  private ChartPanel _perfChartPanel = null;
  /**
   * Replaced on every createChart run; still null when the constructor first builds the chart
   * panel.
   */
  private JFreeChart _perfChart = null;
  /**
   * Refreshed in preferencesUpdated and used to format split dates in the summary.
   */
  private CustomDateFormat dateFmt;

  // transaction filters
  private TxnSearch allTxnSearch;

  // monoThreadPool for background graph generation
  private ExecutorService _executor = Executors.newFixedThreadPool(1);

  /** Constructor */
  public SecurityDetailPanel(AccountPanel panel, InvestAccountDetailPanel invstPanel) {
    super(panel);
    this.invstPanel = invstPanel;
    setOpaque(true);
    setBackground(Color.white);
    setLayout(new GridBagLayout());
    
    // create reg
    SecurityRegisterType registerType=new SecurityRegisterType(mdGUI);
    // The register shows transactions from the whole root account, narrowed later by the search
    // that securitySelected installs.
    reg = new TxnRegister(mdGUI, rootAccount, registerType);

    // Used when no security is selected: it accepts only transactions whose account's direct
    // parent is the investment account, that is, those posted to any of its securities.
    allTxnSearch = new TxnSearch() {
        public boolean matches(Txn txn) {
          if (txn==null || account == null) return false;
          Account acct = txn.getAccount();
          if (acct == null) return false;
          return acct.getParentAccount() == account;
        }
        public boolean matchesAll() { return false; }
      };
      
    // Accepts strict descendants of the investment account and nothing while account is null.
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        if (account == null) { return false; }
        // accepts descendants, but not the account itself
        if (acct == account) { return false; }
        return acct.isDescendantOf(account);
      }
      public String format(Account acct) {
        if (acct == null) return "null";
        return acct.getAccountName();
      }
    };
    // security choice
    securityChoice  = new AccountSelector(mdGUI, rootAccount, search, null);
    // Selection comes only from the list, not from typed text.
    securityChoice.setTypeable(false);
      
    // labels
    priceLabel  = new JLabel("?", JLabel.RIGHT);
    priceValLabel  = new JLabel("?", JLabel.LEFT);
    sharesLabel  = new JLabel("?", JLabel.RIGHT);
    sharesValLabel  = new JLabel("?", JLabel.LEFT);
    costBasisLabel  = new JLabel("?", JLabel.RIGHT);
    costBasisValLabel  = new JLabel("?", JLabel.LEFT);
    gainLabel  = new JLabel("?", JLabel.RIGHT);
    gainValLabel  = new JLabel("?", JLabel.LEFT);
    valueLabel  = new JLabel("?", JLabel.RIGHT);
    valueValLabel  = new JLabel("?", JLabel.LEFT);
    couponLabel = new JLabel("?", JLabel.RIGHT);
    couponRateLabel = new JLabel("?", JLabel.LEFT);  
    // Starts blank until a refresh fills in the split list.
    splitListLabel  = new JLabel(" ", JLabel.CENTER);
    
    // build the graph panel
    _perfChartPanel = buildPerformanceGraph();
    
    // build buttons
    newSecurityButton  = new JButton(" ");
    editSecurityButton  = new JButton(" ");
    delSecurityButton  = new JButton(" ");
    splitButton  = new JButton(" ");
    lotsButton  = new JButton(" ");
    histButton  = new JButton(" ");

    // create balance panel
    JPanel secDetailPanel = new JPanel(new GridBagLayout());
    secDetailPanel.setOpaque(true);
    secDetailPanel.setBorder(new EmptyBorder(4, 10, 10, 10));
    secDetailPanel.setBackground(Color.white);
    // x stays 0 and y rises once per row, so each caption sits in column x and its value in column
    // x + 1 on its own row.
    int x = 0, y = 0;
    // security row
    secDetailPanel.add(securityChoice, AwtUtil.getConstraints(x, y++, 1f, 0f, 4, 1, true, true, 10, 10, 6, 10));
    // space out the rows below a bit
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1f, 1f, 4, 1, true, true));

    // add labels
    secDetailPanel.add(sharesLabel, AwtUtil.getConstraints(x, y, 1f, 0f, 1, 1, true, true));
    secDetailPanel.add(sharesValLabel, AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 1, 1, true, true));

    secDetailPanel.add(priceLabel, AwtUtil.getConstraints(x, y, 1f, 0f, 1, 1, true, true));
    secDetailPanel.add(priceValLabel, AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 1, 1, true, true));

    secDetailPanel.add(couponLabel, AwtUtil.getConstraints(x, y, 1f, 0f, 1, 1, true, true));
    secDetailPanel.add(couponRateLabel, AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 1, 1, true, true));
    // Hidden until updateSummaryInfoNow finds a bond or CD.
    couponLabel.setVisible(false);
    couponRateLabel.setVisible(false);
    
    secDetailPanel.add(valueLabel, AwtUtil.getConstraints(x, y, 1f, 0f, 1, 1, true, true));
    secDetailPanel.add(valueValLabel, AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 1, 1, true, true));

    secDetailPanel.add(costBasisLabel, AwtUtil.getConstraints(x, y, 1f, 0f, 1, 1, true, true));
    secDetailPanel.add(costBasisValLabel, AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 1, 1, true, true));

    secDetailPanel.add(gainLabel, AwtUtil.getConstraints(x, y, 1f, 0f, 1, 1, true, true));
    secDetailPanel.add(gainValLabel, AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 1, 1, true, true));

    // Blank spacer row that spans both columns above the split list.
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1f, 1f, 2, 1, true, true));
    secDetailPanel.add(splitListLabel, AwtUtil.getConstraints(x, y++, 1f, 1f, 2, 1, true, true));

    // space after
    secDetailPanel.add(new JLabel("   "), AwtUtil.getConstraints(x, y++, 1f, 0f, 1, 1, true, false));
    // buttons panel
    JPanel btnPanel = new JPanel(new GridLayout(2, 3));
    // Two rows of three buttons: the security actions on top, create/edit/delete below.
    btnPanel.setOpaque(false);
    btnPanel.add(splitButton);
    btnPanel.add(lotsButton);
    btnPanel.add(histButton);
    btnPanel.add(newSecurityButton);
    btnPanel.add(editSecurityButton);
    btnPanel.add(delSecurityButton);
    secDetailPanel.add(btnPanel, AwtUtil.getConstraints(x, y, 1f, 0f, 2, 1, true, false));

    // The register sits left of the detail panel, and this pair fills the top half with the chart
    // below it.
    JPanel midPanel = new JPanel(new GridLayout(1, 2));
    midPanel.setOpaque(false);
    midPanel.add(reg);
    midPanel.add(secDetailPanel);

    JPanel mainPanel = new JPanel(new GridLayout(2, 1));
    mainPanel.setOpaque(false);
    mainPanel.add(midPanel);
    mainPanel.add(_perfChartPanel);

    add(mainPanel, AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, true));

    // Kept disabled until a security is selected, since each of these actions needs one.
    splitButton.setEnabled(false);
    histButton.setEnabled(false);
    lotsButton.setEnabled(false);

    newSecurityButton.addActionListener(this);
    editSecurityButton.addActionListener(this);
    delSecurityButton.addActionListener(this);
    splitButton.addActionListener(this);
    histButton.addActionListener(this);
    lotsButton.addActionListener(this);
      
    // Any selection change, from the user or from setAccount and setSelectedSecurity, runs
    // securitySelected.
    securityChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        securitySelected();
      }
    });  
    // The buttons were created with blank text, so this fills in the labels and date formatter
    // before later preference changes arrive through the listener.
    preferencesUpdated();
    prefs.addListener(this);

    // Register actions reach actionPerformed with the register as the source.
    reg.addActionListener(this);
  }
  
  /**
   * The constructor calls this before any chart exists, so it creates the panel with a null chart.
   * Later calls from GenerateGraphTask.done install the newest _perfChart. setChartPanelProperties
   * skips its work until a chart with a plot is present.
   */
  private ChartPanel buildPerformanceGraph() {
    if(_perfChartPanel == null) {
      _perfChartPanel = new ChartPanel(_perfChart);
      _perfChartPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    } else {
      _perfChartPanel.setChart(_perfChart);
    }
    
    setChartPanelProperties();

    return _perfChartPanel;
  }
  
  /**
   * Builds a chart for the selected security. When volume data exist, volume bars are dataset 0 on
   * a second range axis and price is dataset 1 on the main axis. Without volume, price becomes
   * dataset 0. With neither, or with no security, an empty plot is used. The result is stored in
   * _perfChart as well as returned.
   */
  private JFreeChart createChart() {
    SecurityAccount secAccount = getSelectedSecurity();
    XYPlot plot = null;
    DateAxis domainAxis = new DateAxis();
    NumberAxis rangeAxis = new NumberAxis(mdGUI.getStr("sec_price"));
    domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    domainAxis.setDateFormatOverride(new SimpleDateFormat("MM-yyyy"));
    rangeAxis.setAutoRangeIncludesZero(false);

    // without a selected security, fall back to the base currency
    CurrencyType baseCurrency = secAccount != null ? getRelativeToCurrency(secAccount)
                                                   : rootAccount.getCurrencyTable().getBaseType();

    // Fixes the price axis to the currency's decimal places; with 2 places, 12.5 is shown as
    // 12.50.
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMinimumFractionDigits(baseCurrency.getDecimalPlaces());
    formatter.setMaximumFractionDigits(baseCurrency.getDecimalPlaces());
    rangeAxis.setNumberFormatOverride(formatter);
    
    String title;
    if(secAccount != null) {
      IntervalXYDataset data1 = createVolumeData(mdGUI,
                                                 secAccount.getCurrencyType());
      // Null when the security has no snapshots or every daily volume is zero.
      if(data1 != null) {
        XYBarRenderer volumeRenderer = new XYBarRenderer(0.2);
        volumeRenderer.setBaseToolTipGenerator(
            new StandardXYToolTipGenerator("{0}: ({1}, {2})", new SimpleDateFormat(prefs.getShortDateFormat()), new DecimalFormat("0.00")));
        plot = new XYPlot(data1, domainAxis, rangeAxis, volumeRenderer);
        ValueAxis volumeAxis = new NumberAxis(mdGUI.getStr("sec_vol"));
        plot.setRangeAxis(1, volumeAxis);
        // Puts the volume bars on their own scale so that large volumes do not flatten the price
        // line.
        plot.mapDatasetToRangeAxis(0, 1);
        volumeRenderer.setSeriesPaint(0, Color.RED);
        volumeRenderer.setShadowVisible(false);
      }

      TimeSeriesCollection perfData = createPerformanceData(mdGUI, baseCurrency, secAccount);
      if(perfData != null) {
        XYItemRenderer priceRenderer = new StandardXYItemRenderer();
        priceRenderer.setBaseToolTipGenerator(
            new StandardXYToolTipGenerator("{0}: ({1}, {2})", new SimpleDateFormat(prefs.getShortDateFormat()), new DecimalFormat("0.00")));
        // With no volume plot, the price series becomes the primary dataset.
        if(plot == null) {
          plot = new XYPlot(perfData, domainAxis, rangeAxis, priceRenderer);
        } else {
          // Price goes in slot 1 and is mapped back to the main price axis.
          plot.setDataset(1, perfData);
          plot.setRenderer(1, priceRenderer);
          plot.mapDatasetToRangeAxis(1, 0);
        }
        priceRenderer.setSeriesPaint(0, Color.BLUE);
      }
      title = secAccount.getCurrencyType().getName();
    } else {
      title = mdGUI.getStr("none");
    }
    
    // fall back to an empty plot so the chart always has one
    if(plot == null) {
      plot = new XYPlot(null, domainAxis, rangeAxis,
                        new StandardXYItemRenderer());
    }
    // FORWARD draws dataset 0 first, so the price line lands on top of the volume bars.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    plot.setOrientation(PlotOrientation.VERTICAL);

    // Bold form of the default Swing label font.
    Font titleFont = new JLabel().getFont().deriveFont(Font.BOLD);
    _perfChart = new JFreeChart(title, titleFont, plot, true);
    setChartProperties();
    return _perfChart;
  }  

  /**
   * A null background paint and full transparency let the panel's own background show through the
   * chart.
   */
  private void setChartProperties() {
    _perfChart.setBackgroundPaint(null);
    _perfChart.setBackgroundImageAlpha(0.0f);
    _perfChart.setBorderVisible(false);
  }

  /**
   * Returns early until a chart with a plot is installed. The tooltips appear at once and stay
   * until the mouse moves off, because the dismiss delay is Integer.MAX_VALUE.
   */
  void setChartPanelProperties() {
    if(_perfChartPanel == null || _perfChartPanel.getChart() == null ||
       _perfChartPanel.getChart().getPlot() == null) {
      return;
    }
    _perfChartPanel.setInitialDelay(0);
    _perfChartPanel.setReshowDelay(0);
    _perfChartPanel.setDismissDelay(Integer.MAX_VALUE);
    _perfChartPanel.setMouseZoomable(true);
    _perfChartPanel.setOpaque(false);
    _perfChartPanel.setBackground(mdGUI.getColors().homePageBG);
  }
  
  /**
   * Makes two passes over the snapshots: the first checks that at least one daily volume is
   * nonzero, and the second adds one daily point per snapshot. It returns null for a security with
   * no snapshots or only zero volumes.
   */
  private static IntervalXYDataset
      createVolumeData(MDResourceProvider resources, CurrencyType security) {
    int historyCount = security.getSnapshotCount();
    if(historyCount < 1) {
      return null;
    }
    // make sure we have volume data
    boolean hasVolumeData = false;
    for(int index = 0; index < historyCount; index++) {
      CurrencyType.Snapshot snap = security.getSnapshot(index);
      if(snap.getDailyVolume() != 0L) {
        hasVolumeData = true;
        break;
      }
    }
    if(!hasVolumeData) {
      return null;
    }
    TimeSeries series1 = new TimeSeries(resources.getStr("sec_vol"));
    for(int index = 0; index < historyCount; index++) {
      CurrencyType.Snapshot snap = security.getSnapshot(index);
      // Each snapshot's integer date becomes a one-day period keyed to its volume.
      series1.add(GraphGenerator.getIntervalObj(TimeInterval.DAY,
                                                snap.getDateInt()),
                  snap.getDailyVolume());
    }
    TimeSeriesCollection result = new TimeSeriesCollection(series1);
    // MIDDLE places each x value mid-day, matching the domain axis tick position set in
    // createChart.
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }

  /**
   * Asks CurrencyGraph for a daily series of the security's price against baseCurrency over the
   * all-dates range. It returns null when no series comes back; otherwise the series key is
   * renamed to the localized price label for the legend.
   */
  private static TimeSeriesCollection createPerformanceData(PelnoviaGUI    mdGui,
                                                            CurrencyType     baseCurrency,
                                                            SecurityAccount  secAccount) {
    DateRange drAll = DateRangeOption.DR_ALL_DATES.getDateRange();
    int beginDate = drAll.getStartDateInt();
    int endDate   = drAll.getEndDateInt();
    CurrencyType firstCurrency = secAccount.getCurrencyType();
    char dec = mdGui.getPreferences().getDecimalChar();
    TimeSeries perfSeries = CurrencyGraph.getTimeSeries(mdGui, dec, firstCurrency,
                              baseCurrency, TimeInterval.DAY, beginDate,
                              endDate);
    if(perfSeries == null) {
      return null;
    }
    perfSeries.setKey(mdGui.getStr("sec_price"));
    TimeSeriesCollection result = new TimeSeriesCollection(perfSeries);
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }

  /** Delegates to the investment account panel */
  @Override
  public boolean showOnlineTxns() {
    return invstPanel.showOnlineTxns();
  }

  // ==================================================
  // AccountListener interface
  // ==================================================

  @Override
  public void accountModified(Account account) {
    // The panel listens to the investment account and to the selected security; changes to the
    // investment account itself are ignored here, while other accounts trigger a refresh.
    if (!active) { return; }
    if (account == this.account) { return; }
    updateSummaryInfo();
  }
  
  @Override
  public void accountBalanceChanged(Account account) {
    if (!active) { return; }
    if (account == this.account) { return; }
    updateSummaryInfo();
  }

  /**
   * Refreshes only when the deleted account is the one currently shown.
   */
  @Override
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    if (!active) { return; }
    if (deletedAccount == getSelectedSecurity()) {
      // force the balances panel to update
      updateSummaryInfo();
    }
  }
  
  /**
   * Not gated by active: any new security under the investment account is handed to
   * setSelectedSecurity, which checks again that it belongs to this account.
   */
  @Override
  public void accountAdded(Account parentAccount, Account newAccount) {
    // if new security was added, select it
    if (newAccount instanceof SecurityAccount &&
        newAccount.isDescendantOf(account)) {
      SecurityAccount newSec = (SecurityAccount)newAccount;
      setSelectedSecurity(newSec);
    }
  }
      
  // ==================================================
  // CurrencyListener interface
  // ==================================================

  @Override
  public void currencyTableModified(CurrencyTable currTable) {
    // Currency changes can move prices and rates, so both the summary figures and the chart are
    // rebuilt.
    updateSummaryInfo();
    rebuildPerfGraph();
  }  

  // ==================================================
  // PreferencesListener interface
  // ==================================================

  @Override
  public void preferencesUpdated() {
    // The formatter is replaced first so the next summary refresh formats split dates with the new
    // setting.
    dateFmt = prefs.getShortDateFormatter();
    setLabels();
    reg.preferencesUpdated();
  }  
  
  /**
   * Captions come from the resource bundle. The validate call lets the layout adjust to the new
   * text widths.
   */
  private void setLabels() {
    ResourceBundle res = mdGUI.getResources();
    
    // set button labels
    newSecurityButton.setText(res.getString("sec_new_security"));
    editSecurityButton.setText(res.getString("sec_edit_security"));
    delSecurityButton.setText(res.getString("sec_del_security"));
    splitButton.setText(res.getString("sec_split"));
    histButton.setText(res.getString("sec_hist"));
    lotsButton.setText(res.getString("edit_lots"));
      
    // set labels
    priceLabel.setText(com.pelnovia.util.UiUtil.getLabelText(mdGUI, "sec_price"));
    sharesLabel.setText(com.pelnovia.util.UiUtil.getLabelText(mdGUI, "sec_shares"));
    couponLabel.setText(com.pelnovia.util.UiUtil.getLabelText(mdGUI, "bond_coupon"));
    costBasisLabel.setText(com.pelnovia.util.UiUtil.getLabelText(mdGUI, "sec_cost_basis"));
    gainLabel.setText(com.pelnovia.util.UiUtil.getLabelText(mdGUI, "sec_gain_loss_pcnt"));
    valueLabel.setText(com.pelnovia.util.UiUtil.getLabelText(mdGUI, "sec_value"));

    this.validate();
  }
  
  // ==================================================

  private Account listenAcct = null;
  /**
   * At most one security account is listened to at a time; this drops it.
   */
  private void unlisten() {
    if (listenAcct != null) {
      listenAcct.removeAccountListener(this);
      listenAcct = null;
    }
  }
  
  /**
   * Calls unlisten first so the previous security's registration is removed before the new one is
   * added.
   */
  private void listen(Account acct) {
    unlisten();
    if (acct != null) {
      listenAcct = acct;
      acct.addAccountListener(this);
    }
  }

  /** Regenerates the performance graph in the background. */
  private void rebuildPerfGraph() {
    if(!active) {
      return;
    }
    _executor.submit(new GenerateGraphTask());
  }

  @Override
  public Account getAccount() {
    return account;
  }

  @Override
  public synchronized void setAccount(Account newAccount) {
    if(account != null) {
      account.removeAccountListener(this);
    }
    account = (InvestmentAccount)newAccount;
    if(account != null) {
      account.addAccountListener(this);
      if(account.getSubAccountCount() > 0) {
        securityChoice.setSelectedAccount(account.getSubAccount(0));
      } else {
        securityChoice.setSelectedAccount(null);
      }
    } else {
      securityChoice.setSelectedAccount(null);
    }
  }

  @Override
  public void activate() {
    // goneAway shuts the executor down, so a fresh one is made here to allow reactivation.
    // securitySelected loads the current selection before the transaction and currency listeners
    // are added.
    active = true;
    if (_executor.isShutdown()) _executor = Executors.newFixedThreadPool(1);
    securitySelected();
    rootAccount.getTransactionSet().addTransactionListener(this);
    rootAccount.getCurrencyTable().addCurrencyListener(this);
  }
  
  /**
   * Picks the currency prices are shown in. If the security's relative_to_currid tag is absent,
   * the investment account's currency is used. If the tag resolves to a different currency, that
   * currency is used. If it resolves to null or to the security itself, the account currency
   * stays. A null result falls back to the base currency.
   */
  private CurrencyType getRelativeToCurrency(SecurityAccount secAccount) {
    CurrencyType invstCurr = account.getCurrencyType();
    // determine currency to use as "relative_to_currid", if any
    CurrencyType security = secAccount.getCurrencyType();
    CurrencyTable ctable = rootAccount.getCurrencyTable();
    String relativeID = security.getTag("relative_to_currid");
    CurrencyType tmpCurr = ((relativeID == null) ? invstCurr :
      ctable.getCurrencyByIDString(relativeID));
    // use relative-to curr if it's non-null and different from security
    if (tmpCurr != null && tmpCurr != security) {
      invstCurr = tmpCurr;
    }
    if (invstCurr == null) {
      invstCurr = ctable.getBaseType();
    }
    return invstCurr;
  }
  
  /**
   * Runs on each selector change: resets the listener, buttons and register filter to match the
   * current selection, then refreshes the summary and chart.
   */
  private void securitySelected() {
    // get currently selected security account
    SecurityAccount secAcct = (SecurityAccount) securityChoice.getSelectedAccount();
    // now we can unlisten
    unlisten();
    
    splitButton.setEnabled(secAcct != null);
    histButton.setEnabled(secAcct != null);
    // Lot editing is offered only for securities that do not use average cost.
    lotsButton.setEnabled(secAcct != null && !secAcct.getUsesAverageCost());
    
    // set TxnSearch in Register
    if (secAcct != null) {
      // The security's own changes then reach accountModified and accountBalanceChanged.
      listen(secAcct);
      reg.setTxnSearch(new TxnAccountSearch(secAcct));
      reg.setStartBalance(secAcct.getStartBalance(), secAcct.balanceIsNegated());
    } else
      reg.setTxnSearch(allTxnSearch);
    
    // update summary info and performance graph
    updateSummaryInfo();
    rebuildPerfGraph();
  }

  @Override
  public void createNewTransaction() {
    // nothing to do without a selected security
    SecurityAccount secAcct = (SecurityAccount) securityChoice.getSelectedAccount();
    if (secAcct == null) return;
    // create a parent txn with one split
    int today = Util.getStrippedDateInt();
    ParentTxn ptxn = new ParentTxn(today, today, System.currentTimeMillis(), "", account, "", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    // this is the security part
    ptxn.addSplit(new SplitTxn(ptxn, 0, 0, 1.0, (Account)secAcct, "", -1, AbstractTxn.STATUS_UNRECONCILED));
    invstPanel.editTxn(ptxn);
  }

  @Override
  public boolean setCurrentTransaction(AbstractTxn txn) {
    return invstPanel.setCurrentTransaction(txn);
  }

  /**
   * Search text is ignored by this panel.
   */
  @Override
  public void updateSearch(String searchText) {
  }

  /**
   * Queues this panel's run on the event thread only when active and no refresh is already
   * pending; otherwise the call is dropped.
   */
  private void updateSummaryInfo() {
    if(active && !updating) {
      updating = true;
      // run the update later on the Swing EDT
      SwingUtilities.invokeLater(this);
    }
  }

  /**
   * The finally block clears updating even if a step throws, so later refreshes are not blocked
   * for good.
   */
  private void updateSummaryInfoNow() {
    if(!active) {
      return;
    }
    try {
      SecurityAccount secAcct = getSelectedSecurity();
      if(secAcct == null) {
        priceValLabel.setText(" - ");
        sharesValLabel.setText(" - ");
        costBasisValLabel.setText(" - ");
        gainValLabel.setText(" - ");
        valueValLabel.setText(" - ");
        // With no security, the register also goes back to showing all of the account's security
        // transactions.
        reg.setTxnSearch(allTxnSearch);
      } else {
        lotsButton.setEnabled(!secAcct.getUsesAverageCost());
        char dec = prefs.getDecimalChar();
        CurrencyType sec = secAcct.getCurrencyType();
        CurrencyType costBasisCurr = account.getCurrencyType();
        long shares = secAcct.getBalance();
        // The label shows the reciprocal of the user rate in the cost-basis currency: a rate of
        // 0.025 displays as 1/0.025 = 40. Value converts the share balance into the same currency.
        double stockPrice = CurrencyUtil.getUserRate(costBasisCurr, sec);
        long value = CurrencyUtil.convertValue(shares, sec, costBasisCurr);

        if(SecurityType.BOND.equals(secAcct.getSecurityType()) ||
           SecurityType.CD.equals(secAcct.getSecurityType())) {
          couponLabel.setVisible(true);
          couponRateLabel.setVisible(true);
          // The coupon row shows the security's APR followed by a percent sign.
          couponRateLabel.setText(secAcct.getAPR() + "%");
        } else {
          couponLabel.setVisible(false);
          couponRateLabel.setVisible(false);
        }
      
        priceValLabel.setText(
            StringUtils.formatShortRate(1/stockPrice, dec) + " " +
            costBasisCurr.getIDString());
        sharesValLabel.setText(sec.format(shares, dec));
        valueValLabel.setText(costBasisCurr.formatSemiFancy(value, dec));
      
        // set the cost basis.  some accounts aren't using the lot based
        // method, so certain values just aren't valid right now.  detect
        // this with isCostBasisValid() and, if not valid, reset cost basis
        // panel and display the lot window to correct the problem
        long costBasis = InvestUtil.getCostBasis(secAcct);
        if(!InvestUtil.isCostBasisValid(secAcct)) {
          // The lot panel is modal, so the cost basis is read again afterwards for the label and
          // the gain figure.
          showLotPanel();
          // showLotPanel is a synchronous operation - the cost basis
          // should now be correct...
          costBasis = InvestUtil.getCostBasis(secAcct);
        }
        // costBasis here is the value read after any lot panel session.
        costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));

        // Gain is (value - costBasis) / costBasis: value 1200 and basis 1000 give 0.2. A zero
        // basis shows 0 and avoids dividing by zero.
        if (costBasis != 0) {
          gainValLabel.setText(StringUtils.formatPercentage((float)(value-costBasis)/(float)costBasis, dec));
        } else {
          gainValLabel.setText(StringUtils.formatPercentage(0.0, dec));
        }
      
        // get split info
        String splitTxt = null;
        // Builds text such as "Splits: <date1>: <ratio1>, <date2>: <ratio2>", with the prefix
        // added only before the first split.
        for (int i=0; i<sec.getStockSplitCount(); i++) {
          if (splitTxt == null)
            splitTxt = "Splits: ";
          else splitTxt += ", ";
          CurrencyType.StockSplit split = sec.getStockSplit(i);
          splitTxt += dateFmt.format(new Date(split.getDate()));
          splitTxt += ": ";
          splitTxt += StringUtils.formatRate(split.getSplitRatio(), dec);
        }
        // No splits leaves the label empty.
        if (splitTxt == null)
          splitListLabel.setText("");
        else
          splitListLabel.setText(splitTxt);
      }
    } finally {
      updating = false;
    }
  }

  /**
   * Returns the register's answer unchanged.
   */
  public boolean goingAway() {
    return reg.goingAway();
  }

  /**
   * active is cleared first so that queued refreshes and late events do nothing. Then each
   * listener registered here or in the constructor is removed and the executor is shut down;
   * activate recreates it.
   */
  public void goneAway() {
    active = false;
    reg.goneAway();
    if(account != null) {
      account.removeAccountListener(this);
    }
    rootAccount.getTransactionSet().removeTransactionListener(this);
    rootAccount.getCurrencyTable().removeCurrencyListener(this);
    unlisten();
    prefs.removeListener(this);
    _executor.shutdown();
  }

  /**
   * Opens the modal lot panel only if the security has at least one sale, meaning a buy/sell
   * transaction whose security split value is negative. Otherwise it shows an info message. When
   * called from updateSummaryInfoNow, updating is still true, so the trailing updateSummaryInfo is
   * a no-op and the caller re-reads the cost basis itself.
   */
  private void showLotPanel() {
    SecurityAccount secAcct = getSelectedSecurity();
    TransactionSet tset = secAcct.getRootAccount().getTransactionSet();
    TxnSet tSet = tset.getTransactionsForAccount(secAcct);
    if (tSet != null) {
      // look for any sells
      boolean sellCheck = false;
      for (int i=0; i<tSet.getSize(); i++) {
          AbstractTxn absTxn = tSet.getTxn(i);
          // Only the two buy/sell transfer types are inspected for a negative security part.
          String type = absTxn.getParentTxn().getTransferType();
          if (type.equals("xfrtp_buysell") || type.equals("xfrtp_buysellxfr")) {
              SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
              if (split.getValue() < 0) {
                  sellCheck = true;
                  break;
              }
          }
      }
      if (sellCheck) {
          HeavyLotIDPanel hlp = new HeavyLotIDPanel(secAcct, mdGUI);
          hlp.setVisible(true);	// blocks until the ID panel is closed
      } else
          mdGUI.showInfoMessage(mdGUI.getStr("no_sells"));
    }
    else
      mdGUI.showInfoMessage(mdGUI.getStr("no_txns"));
    
    // update summary info after using the lot panel, to correctly reflect
    // any new data that might be loaded or existing data that was fixed
    updateSummaryInfo();
  }

  /**
   * Casts the selector's choice; null when nothing is selected.
   */
  SecurityAccount getSelectedSecurity() {
    return (SecurityAccount) securityChoice.getSelectedAccount();
  }

  /**
   * Ignores null and any account that is not under the current investment account.
   */
  void setSelectedSecurity(SecurityAccount secAccount) {
    if(secAccount == null || !secAccount.isDescendantOf(account)) {
      return;
    }
    securityChoice.setSelectedAccount(secAccount);
  }

  /**
   * Opens the price history window for the selected security and rebuilds the chart once
   * setVisible returns.
   */
  private void editHistory() {
    Account securityAcct = securityChoice.getSelectedAccount();
    if(securityAcct == null) {
      return;
    }
    CurrencyType security = securityAcct.getCurrencyType();
    CurrencyTable currTable = rootAccount.getCurrencyTable();
    CurrHistoryWindow chw =
        new CurrHistoryWindow(currTable, security, mdGUI, mainPanel.mainFrame);
    
    chw.setVisible(true);
    rebuildPerfGraph();
  }

  /**
   * The ratio is sharesOut/sharesIn: a 2-for-1 split (in 1, out 2) gives 2.0, and a 3-for-2 split
   * gives 1.5 with the rounded counts 3 and 2 passed alongside.
   */
  private void newStockSplit() {
    Account secAccount = securityChoice.getSelectedAccount();
    if (secAccount == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }

    NewStockSplitWin splitWin = new NewStockSplitWin(mdGUI, this);
    splitWin.setVisible(true);

    // wait for user interaction to complete, then:
    if (splitWin.wasCancelled()) { return; }
        
    double in = splitWin.getSharesIn();
    double out = splitWin.getSharesOut();
    double ratio = out/in;

    // get date
    long newDate = splitWin.getDate();

    // add split info
    long oldDate = 0; // for checking below
    CurrencyType curr = secAccount.getCurrencyType();
    curr.addStockSplit(newDate, ratio, (int)Math.round(out), (int)Math.round(in));

    // performing price snapshot if we have one
    if(splitWin.getPrice() > 0) {
      // put one in if there's none for the split date
      boolean makeNewSnapshot = true;
      // Scans from the last snapshot index down and stops at the first matching date.
      for(int i = curr.getSnapshotCount() - 1; i >= 0; i--) {
        CurrencyType.Snapshot snap = curr.getSnapshot(i);
        if(snap.getDate() == newDate) {
          makeNewSnapshot = false;
          break;
        }
      }
      if(makeNewSnapshot) {
        curr.setSnapshot(newDate, 1/splitWin.getPrice());
      }

      // if we need, also fix current price
      if (curr.getTag("price_date") != null) {
        oldDate = Long.parseLong(curr.getTag("price_date"));
      }
      // oldDate stays 0 when there is no price_date tag, so the current price is then always
      // updated.
      if (oldDate < newDate) {
        double secPrice = splitWin.getPrice();
        // convert the price when the investment account's currency differs
        // from the root account's currency
        if (!account.getCurrencyType().equals(rootAccount.getCurrencyType())) {
          double newRate = CurrencyTable.getUserRate(account.getCurrencyType(),
                                                      rootAccount.getCurrencyType());
          secPrice = secPrice * newRate;
        }
        // The stored current rate is the reciprocal of the price, and price_date records the split
        // date so older prices do not overwrite it.
        curr.setUserRate(1/secPrice);
        curr.setTag("price_date", Long.toString(newDate));
      }
    }
    // Notifies currency listeners, including this panel, which then refreshes both the summary and
    // the chart.
    rootAccount.getCurrencyTable().fireCurrencyTableModified();
  }
  
  // button and register actions
	public void actionPerformed(ActionEvent evt) {
      // Dispatches on the event source: the five buttons plus the register.
      Object obj = evt.getSource();
      if (obj == splitButton)
        newStockSplit();
      else if (obj == reg) {
        AbstractTxn[] txns = reg.getSelectedTxns();
        // Beeps unless exactly one transaction is selected, then opens that transaction's parent
        // in the investment panel.
        if (txns == null || txns.length <= 0 || txns.length > 1) {
            getToolkit().beep();
        } else
            invstPanel.setCurrentTransaction(txns[0].getParentTxn());
      } else if (obj == histButton) {
          editHistory();
      } else if (obj == newSecurityButton) {
          invstPanel.createNewSecurity();
      } else if (obj == editSecurityButton) {
          // Editing needs a selected security; otherwise the GUI just beeps.
          Account securityAcct = securityChoice.getSelectedAccount();
          if(securityAcct == null) {
            mdGUI.beep();
            return;
          }
          mdGUI.editAccount(securityAcct, this);
      } else if (obj == delSecurityButton) {
          invstPanel.deleteSecurity();
      } else if (obj == lotsButton) {
          showLotPanel();
      }
  }

  /**
   * The panel takes focus first, then passes it to the register.
   */
  public void requestFocus() {
    // pass the focus on to the register
    super.requestFocus();
    reg.requestFocus();
  }

  // TransactionListener
  public void transactionRemoved(AbstractTxn t) {updateSummaryInfo();}
  /**
   * Every transaction event requests a refresh, whatever account it touches; updateSummaryInfo
   * merges bursts into one.
   */
  public void transactionAdded(AbstractTxn t) {updateSummaryInfo();}
  public void transactionModified(AbstractTxn t) {updateSummaryInfo();}

  /**
   * Runs on the event thread through invokeLater. It sets updating again so that updateSummaryInfo
   * calls made during the refresh, such as from showLotPanel, do not queue another run.
   */
  public void run() {
    updating = true;
    updateSummaryInfoNow();
  }
  
  /**
   * The callable runs createChart on the executor thread. done then posts buildPerformanceGraph to
   * the UI thread, which installs the _perfChart field rather than the task's own result.
   */
  private class GenerateGraphTask extends FutureTask<JFreeChart> {
    public GenerateGraphTask() {
      super(new Callable<JFreeChart>() {
        public JFreeChart call() throws Exception {
          return createChart();
        }
      });
    }
    
    /**
     * FutureTask calls this after the callable finishes, including when it throws, in which case
     * the panel reinstalls whatever _perfChart already holds.
     */
    @Override
    protected void done() {
      UiUtil.runOnUIThread(new Runnable() {
        public void run() {
          buildPerformanceGraph();
        }
      });
    }
  }
}
