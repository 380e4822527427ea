/*
 * Shows one investment account's securities: a selector over its sub-accounts, a register of the
 * chosen security's transactions, summary labels (shares, price, value, cost basis, gains, coupon,
 * splits) and a JFreeChart of daily price and volume with buy/sell markers. setAccount installs
 * the selector filter and picks a default security, and securitySelected then points the register
 * at that security and queues a summary and chart refresh. Transaction, currency, account and
 * preference events also queue refreshes through CollapsibleRefresher objects, but those refreshes
 * do nothing until activate sets the active flag, and goneAway clears it and detaches the
 * listeners. The chart's maximum date range is read from and written to the book's local storage.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.DateRangePeriodParameters;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SecurityType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.gui.graphtool.CurrencyGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphGenerator;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.SecurityRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYDrawableAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimePeriodAnchor;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * A panel that displays the details of a security account.
 */
public class SecurityDetailPanel extends AccountDetailPanel
    implements TransactionListener, PreferencesListener,
                CurrencyListener, ActionListener,
                AccountListener, Runnable, ContextPopupable {

  /**
   * Key under which the register's preferences are loaded for each investment account in
   * setAccount.
   */
  private static final String preferencesKey = "secdetail";

  /**
   * Gates all refresh work: updateSummaryInfoNow and reallyRebuildPerfGraph return at once while
   * false, so events that arrive before activate or after goneAway change nothing on screen.
   */
  private boolean active = false;
  /**
   * Set to true by run before an immediate refresh and reset to false in the finally block of
   * updateSummaryInfoNow.
   */
  private boolean updating = false;

  /**
   * Owning investment panel; new securities, editing of new transactions and setting the current
   * transaction are delegated to it.
   */
  private InvestAccountDetailPanel invstPanel;
  /**
   * Investment account whose descendants are the securities; while null, both selector filters and
   * allTxnSearch match nothing.
   */
  private Account account;
  private TxnRegister reg;
  private AccountSelector securityChoice;
  private JLabel priceLabel, priceValLabel;
  private JLabel sharesLabel, sharesValLabel;
  private JLabel costBasisLabel, costBasisValLabel;
  private JLabel costBasisPerShareLabel, costBasisPerShareValLabel;
  private JLabel gainLabel, gainValLabel;
  private JLabel urgLabel, urgValLabel;  // unrealised gains
  private JLabel valueLabel, valueValLabel;
  private JLabel couponLabel, couponRateLabel;
  private JLabel splitListLabel;
  private JButton newSecurityButton, editSecurityButton, splitButton,
                  histButton, lotsButton;
  /**
   * An action rather than a button, so setLabels refreshes its text through preferencesUpdated
   * instead of setText.
   */
  private MDAction delSecurityAction;
  /**
   * Holds the title button in grid row 0 and the chart panel, which takes all spare space, in row
   * 1.
   */
  private JPanel perfChartWrapper = new JPanel( new GridBagLayout());
  private MDAction perfChartTitleAction;
  private JButton perfChartTitleButton;
  /**
   * Created once by buildPerformanceGraph and then reused; each new chart is swapped in with
   * setChart rather than replacing the component.
   */
  private ChartPanel perfChartPanel = null;
  /**
   * Replaced on every createChart call; null until the first rebuild, so the panel starts out
   * empty.
   */
  private JFreeChart perfChart = null;
  /**
   * Short date format, refreshed in preferencesUpdated and used for marker tooltips and the split
   * list.
   */
  private CustomDateFormat dateFmt;
  /**
   * Register search used when no security is selected: it matches transactions whose account has
   * the investment account as its direct parent, comparing by identity.
   */
  private TxnSearch allTxnSearch;
  /**
   * Prefix of the local-storage subset that holds the chart settings; GRAPH_PARAM_DATERANGE is the
   * entry inside it.
   */
  private final String GRAPH_PARAM_KEY = "gui.securitygraph.options.";
  private final String GRAPH_PARAM_DATERANGE = "daterange";
  /**
   * Chosen chart range option; null is read as all dates by getSecurityGraphMaxDRO.
   */
  private DateRangeOption securityGraphMaxDR = null;
  /**
   * When true, inactive securities with a zero balance are left out of the selector; flipped by
   * the selector's extra action.
   */
  private boolean hideInactiveSecurities = true;
  private final ExecutorService _executor = Executors.newFixedThreadPool(1);

  /**
   * Builds the register, selector, value labels, chart wrapper and buttons, then lays them out
   * with the register and details side by side above the chart. It ends by applying preferences
   * and registering for preference and register events; no account is set and the panel is not
   * active until setAccount and activate are called.
   */
  public SecurityDetailPanel(AccountPanel panel, InvestAccountDetailPanel invstPanel) {
    super(panel);
    this.invstPanel = invstPanel;
    setOpaque(true);
    setBackground(colors.defaultBackground);

    setLayout(new GridBagLayout());

    // set up our register

    SecurityRegisterType registerType = new SecurityRegisterType(mdGUI);
    reg = new TxnRegister(mdGUI, book, registerType);
    // The register gets a single detail panel that shows the fields of the selected transaction.
    reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[]{new TxnDetailsPanel(mdGUI,reg)}));

    allTxnSearch = new TxnSearch() {
      public boolean matches(Txn txn) {
        if(txn == null || account == null) {
          return false;
        }
        Account acct = txn.getAccount();
        if(acct==null) {
          return false;
        }
        return (acct.getParentAccount() == account);
      }

      // Returning false makes the register test each transaction with matches instead of taking
      // them all.
      public boolean matchesAll() {
        return false;
      }
    };

    // set up the security choice button
    AcctFilter search = new AcctFilter() {
      public boolean matches(Account acct) {
        if(account==null) {
          return false;
        }
        if((acct != account) && acct.isDescendantOf(account)) {
          // securityChoice is still null while the selector constructor runs with this filter, so
          // the selection is treated as none then.
          Account selectedAccount = securityChoice == null ? null : securityChoice.getSelectedAccount();
          if(acct == selectedAccount) return true;
          if(acct.getBalance() == 0 && acct.getAccountIsInactive()) {
            return !SecurityDetailPanel.this.hideInactiveSecurities;
          }
          return true;
        }
        return false;
      }

      @Override
      public String format(Account acct) {
        // A null account is shown as the literal text "null".
        return acct == null ? "null" : acct.getAccountName();
      }
    };

    MDFonts fonts = mdGUI.getFonts();
    securityChoice = new AccountSelector(mdGUI, book.getRootAccount(), search, null);
    // Typing is off and a null selection is allowed, so "no security" is a valid state that
    // switches the register to allTxnSearch.
    securityChoice.setTypeable(false);
    securityChoice.setNullSelectionAllowed(true);

    // set up the GUI elements for the details
    priceLabel = new JLabel("?",SwingConstants.RIGHT);
    // Value labels are popup labels so getContextMenuTargets can offer their text; the monospaced
    // font keeps the figures aligned.
    priceValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    priceValLabel.setFont(fonts.mono);

    sharesLabel = new JLabel("?",SwingConstants.RIGHT);
    sharesValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    sharesValLabel.setFont(fonts.mono);

    costBasisLabel = new JLabel("?",SwingConstants.RIGHT);
    costBasisValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    costBasisValLabel.setFont(fonts.mono);

    costBasisPerShareLabel = new JLabel("?",SwingConstants.RIGHT);
    costBasisPerShareValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    costBasisPerShareValLabel.setFont(fonts.mono);

    gainLabel = new JLabel("?",SwingConstants.RIGHT);
    gainValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    gainValLabel.setFont(fonts.mono);

    urgLabel = new JLabel("?",SwingConstants.RIGHT);
    urgValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    urgValLabel.setFont(fonts.mono);

    valueLabel = new JLabel("?",SwingConstants.RIGHT);
    valueValLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    valueValLabel.setFont(fonts.mono);

    couponLabel = new JLabel("?",SwingConstants.RIGHT);
    couponRateLabel = ViewUtilsKt.makePopupLabel(mdGUI, "?", SwingConstants.LEFT);
    couponRateLabel.setFont(fonts.mono);

    splitListLabel = ViewUtilsKt.makePopupLabel(mdGUI, " ", SwingConstants.CENTER);

    // create the performance chart graph
    perfChartTitleAction = MDAction.make("chart title")
        .icon("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.defaultTextForeground)
        .callback(e -> showChartTitlePopup());

    perfChartTitleButton = PelnoviaLAF.makePlainButton(perfChartTitleAction);
    PelnoviaLAF.addHoverBorder(perfChartTitleButton);
    perfChartTitleButton.setHorizontalTextPosition(SwingConstants.LEFT);
    perfChartWrapper.add(perfChartTitleButton, GridC.getc(0,0).center());
    // Here perfChartPanel and perfChart are both null, so buildPerformanceGraph creates an empty
    // panel and skips its chart-only settings.
    perfChartPanel = buildPerformanceGraph();
    perfChartWrapper.add(perfChartPanel, GridC.getc(0,1).wxy(1,1).fillboth());

    // set up the buttons themselves at the bottom
    newSecurityButton = new JButton(" ");
    editSecurityButton = new JButton(" ");
    // The delete action opens the delete-security window for the current selection.
    delSecurityAction = new MDAction(mdGUI, "sec_del_security")
            .callback(e -> deleteSecurity());
    splitButton = new JButton(" ");
    lotsButton = new JButton(" ");
    histButton = new JButton(" ");


    // do the laying out of the components
    JPanel secDetailPanel = new JPanel(new GridBagLayout());
    secDetailPanel.setOpaque(true);
    secDetailPanel.setBorder(new EmptyBorder(4,10,10,10));
    // x stays 0 and y grows by one per row, so each label sits in column 0 and its value in column
    // 1 of its own row.
    int x = 0;
    int y = 0;
    secDetailPanel.add(securityChoice, GridC.getc(x,y++).insets(10, 10, 6, 10).colspan(4));
    // add some space after the security name
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1, 1, 4, 1, true, true));

    secDetailPanel.add(sharesLabel, AwtUtil.getConstraints(x, y, 1, 0, 1, 1, true, true));
    secDetailPanel.add(sharesValLabel, AwtUtil.getConstraints(x + 1, y++, 1, 0, 1, 1, true, true));

    secDetailPanel.add(priceLabel,	AwtUtil.getConstraints(x, y, 1, 0, 1, 1, true, true));
    secDetailPanel.add(priceValLabel,	AwtUtil.getConstraints(x + 1, y++, 1, 0, 1, 1, true, true));

    secDetailPanel.add(couponLabel,	AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(couponRateLabel,AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    // The coupon row stays hidden until a bond or CD is selected in updateSummaryInfoNow.
    couponLabel.setVisible(false);
    couponRateLabel.setVisible(false);

    secDetailPanel.add(valueLabel,		AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(valueValLabel,	AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));

    secDetailPanel.add(costBasisLabel,	AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(costBasisValLabel,AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));

    secDetailPanel.add(costBasisPerShareLabel, AwtUtil.getConstraints(x, y, 1, 0, 1, 1, true, true));
    secDetailPanel.add(costBasisPerShareValLabel, AwtUtil.getConstraints(x + 1, y++, 1, 0, 1, 1, true, true));

    secDetailPanel.add(urgLabel,	AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(urgValLabel,		AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));

    secDetailPanel.add(gainLabel,	AwtUtil.getConstraints(x,y,1,0,1,1,true,true));
    secDetailPanel.add(gainValLabel,	AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,true));
    // add some more space
    secDetailPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 1, 1, 2, 1, true, true));

    // put the splits list below the data
    secDetailPanel.add(splitListLabel, AwtUtil.getConstraints(x, y++, 1, 1, 2, 1, true, true));
    // add some more space between the split information and the buttons below
    secDetailPanel.add(new JLabel("   "), AwtUtil.getConstraints(x, y++, 1, 0, 1, 1, true, false));

    // Two rows of three: split, lots and history on top; new, edit and delete below.
    JPanel btnPanel = new JPanel(new GridLayout(2,3));
    btnPanel.setOpaque(false);
    btnPanel.add(splitButton);
    btnPanel.add(lotsButton);
    btnPanel.add(histButton);
    btnPanel.add(newSecurityButton);
    btnPanel.add(editSecurityButton);
    btnPanel.add(new JButton(delSecurityAction));
    secDetailPanel.add(btnPanel, AwtUtil.getConstraints(x, y, 1, 0, 2, 1, true, false));

    // Register and details each take half the width; mainPanel then stacks that row above the
    // chart at equal heights.
    JPanel midPanel = new JPanel(new GridLayout(1, 2));
    midPanel.setOpaque(false);
    midPanel.add(reg);
    midPanel.add(secDetailPanel);

    JPanel mainPanel = new JPanel(new GridLayout(2,1));
    mainPanel.setOpaque(true);
    mainPanel.setBackground(colors.defaultBackground);
    mainPanel.add(midPanel);
    mainPanel.add(perfChartWrapper);
    add(mainPanel, AwtUtil.getConstraints(0,1,1,1,1,1,true,true));

    // These three act on a selected security; securitySelected enables them once one exists.
    splitButton.setEnabled(false);
    histButton.setEnabled(false);
    lotsButton.setEnabled(false);

    // hook up action listeners
    newSecurityButton.addActionListener(this);
    editSecurityButton.addActionListener(this);
    splitButton.addActionListener(this);
    histButton.addActionListener(this);
    lotsButton.addActionListener(this);

    // Any selection change rewires the register and queues summary and chart refreshes.
    securityChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        securitySelected();
      }
    });

    // Applied before the listener is added so dateFmt, labels and chart settings exist from the
    // start; register events reach the obj == reg branch of actionPerformed.
    preferencesUpdated();
    prefs.addListener(this);
    reg.addActionListener(this);
  }

  /**
   * Private method that creates (or renders) the chart panel based on local chart member variable.
   */
  private ChartPanel buildPerformanceGraph() {
    if(perfChartPanel == null) {
      perfChartPanel = new ChartPanel(perfChart, /*properties=*/false);
      perfChartPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      perfChartPanel.setMaximumDrawWidth(2048);
      perfChartPanel.setMaximumDrawHeight(1536);
      perfChartPanel.setMinimumDrawWidth(32);
      perfChartPanel.setMinimumDrawHeight(32);
    } else {
      perfChartPanel.setChart(perfChart);
    }
    // Some extra customizations
    if(perfChartPanel.getChart() != null && perfChartPanel.getChart().getPlot() != null) {
      perfChartPanel.setInitialDelay(0);
      perfChartPanel.setReshowDelay(0);
      perfChartPanel.setDismissDelay(Integer.MAX_VALUE);
      perfChartPanel.setMouseZoomable(true);
      perfChartPanel.setOpaque(false);
      perfChartPanel.setBackground(colors.homePageBG);
    }

    return perfChartPanel;
  }

  /**
   * Creates a chart from scratch.
   */
  private JFreeChart createChart() {

    Account secAccount = getSelectedSecurity();

    XYPlot plot = null;
    DateAxis dateAxis = new DateAxis();
    NumberAxis rangeAxis = new NumberAxis(mdGUI.getStr("sec_price"));

    dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    // Leaving zero out of the auto range lets the price line use the full plot height.
    rangeAxis.setAutoRangeIncludesZero(false);

    // Prices are drawn against getRelativeToCurrency, or against the base currency when nothing is
    // selected.
    CurrencyType baseCurrency = secAccount == null
            ? book.getCurrencies().getBaseType() // fall back to the base currency if the security account is null
            : getRelativeToCurrency(secAccount);

    // show prices with the currency's number of decimal places
    NumberFormat formatter = NumberFormat.getNumberInstance();
    // Fixing both minimum and maximum digits to the currency's decimal places gives, for a
    // two-place currency, 12.5 shown as 12.50.
    formatter.setMinimumFractionDigits(baseCurrency.getDecimalPlaces());
    formatter.setMaximumFractionDigits(baseCurrency.getDecimalPlaces());
    rangeAxis.setNumberFormatOverride(formatter);

    // Grab the max daterange for graph view for this book, from local storage.
    DateRangeOption dro = getSecurityGraphMaxDRO();
    DateRange dr = getSecurityGraphMaxDR();

    // setup labels, etc
    String title;
    if (secAccount != null) {
      // here we know we've got a real security account (not null)

      DateRange minMaxMarkerDates = detectMinMaxBuySellMarkerDates(dr);

      IntervalXYDataset data1 = createVolumeData(mdGUI, secAccount.getCurrencyType(), dr);
      if (data1 != null) {
        // Volume stats exist for this security
        XYBarRenderer volumeRenderer = new XYBarRenderer(0.2);
        volumeRenderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator(
                "{0}: ({1}, {2})", new SimpleDateFormat(prefs.getShortDateFormat()), new DecimalFormat("0.00")));
        plot = new XYPlot(data1, dateAxis, rangeAxis, volumeRenderer);
        ValueAxis volumeAxis = new NumberAxis(mdGUI.getStr("sec_vol"));
        // Mapping dataset 0 to axis 1 gives volume its own scale, so large volumes do not flatten
        // the price line.
        plot.setRangeAxis(1, volumeAxis);
        plot.mapDatasetToRangeAxis(0, 1);
        volumeAxis.setTickLabelPaint(colors.defaultTextForeground);
        volumeAxis.setLabelPaint(colors.defaultTextForeground);
        volumeRenderer.setSeriesPaint(0, colors.graphData1);
        volumeRenderer.setShadowVisible(false);
        volumeRenderer.setDefaultLegendTextPaint(colors.defaultTextForeground);
        volumeRenderer.setBarPainter(new StandardXYBarPainter());
      }

      TimeSeriesCollection perfData = createPerformanceData(mdGUI, baseCurrency, secAccount, dr, minMaxMarkerDates);
      if (perfData != null) {
        // Security price data exists for this security
        XYItemRenderer priceRenderer = new StandardXYItemRenderer();
        priceRenderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator(
                "{0}: ({1}, {2})", new SimpleDateFormat(prefs.getShortDateFormat()), new DecimalFormat("0.00")));
        // Without volume data the price series starts the plot; otherwise it is added as dataset 1
        // and mapped back to the primary price axis 0.
        if (plot == null) {
          plot = new XYPlot(perfData, dateAxis, rangeAxis, priceRenderer);
        } else {
          plot.setDataset(1, perfData);
          plot.setRenderer(1, priceRenderer);
          plot.mapDatasetToRangeAxis(1,0);
        }
        priceRenderer.setSeriesPaint(0, colors.graphData2);
        priceRenderer.setSeriesStroke(0, new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      }

      String drName = mdGUI.getStr(dro.getResourceKey());
      // The range suffix is left out for all dates; otherwise the title reads, for example, "Name
      // (Year to date: start - end)" with dates in the short format.
      String drRange = dro == DateRangeOption.DR_ALL_DATES ? "" : ": " + prefs.getShortDateFormatter().format(dr.getStartDateInt()) + " - " + prefs.getShortDateFormatter().format(dr.getEndDateInt());
      title = secAccount.getCurrencyType().getName() +" ("+drName+drRange+")";
    } else {
      // no security selected
      title = mdGUI.getStr("none");
    }

    // An empty plot is still needed because the chart, setChartProperties and addBuySellMarkers
    // all require one.
    if (plot == null) {
      // no data: still need an (empty) plot for the chart and the annotations
      plot = new XYPlot(null, dateAxis, rangeAxis, new StandardXYItemRenderer());
    }

    // FORWARD draws dataset 0 first, so the price line is painted over the volume bars.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

    plot.setOrientation(PlotOrientation.VERTICAL);
    plot.getDomainAxis().setTickLabelPaint(colors.defaultTextForeground);
    plot.getDomainAxis().setLabelPaint(colors.defaultTextForeground);
    plot.getRangeAxis().setTickLabelPaint(colors.defaultTextForeground);
    plot.getRangeAxis().setLabelPaint(colors.defaultTextForeground);
    plot.setBackgroundPaint(colors.defaultBackground);
    Font titleFont = new JLabel().getFont().deriveFont(Font.BOLD);
    // The chart title is empty because the name is shown on the title button; the legend flag must
    // stay true since setChartProperties reads getLegend.
    perfChart = new JFreeChart("", titleFont, plot, true);
    plot.getDomainAxis().setLabelFont(mdGUI.getFonts().mono);
    plot.getRangeAxis().setLabelFont(mdGUI.getFonts().mono);

    // Must follow the assignment to perfChart, which setChartProperties reads.
    setChartProperties();
    addBuySellMarkers(plot, dr);

    // the title is shown on the button above the chart
    perfChartTitleAction.name(title);

    return perfChart;
  }

  /**
   * Look through reg transactions for buy/sell on the current account's registers.
   *
   * @return NULL when no buy/sell transactions are detected, otherwise min/max Date range.
   */
  @Nullable
  private DateRange detectMinMaxBuySellMarkerDates(@NotNull DateRange userDateRange) {
    int earliestDate = -1;
    int latestDate = -1;
    InvestFields txnFields = new InvestFields();
    for (AbstractTxn txn : reg.getTxnModel()) {
      int dateInt = txn.getDateInt();
      if (DateUtil.getValidYYYYMMDD(dateInt) == null) continue;
      if (!userDateRange.containsInt(dateInt)) continue;

      ParentTxn pTxn = txn.getParentTxn();
      // One InvestFields object is reused; setFieldStatus overwrites it for each parent
      // transaction.
      txnFields.setFieldStatus(pTxn);

      // Trades without shares or price are skipped; this also keeps the 1/price step in
      // addBuySellMarkers from dividing by zero.
      if (txnFields.shares == 0 || txnFields.price == 0.0) continue;

      boolean includeMarker = false;
      switch (txnFields.txnType) {
        case BUY:
        case BUY_XFER:
        case DIVIDEND_REINVEST:
        case SELL:
        case SELL_XFER:
          includeMarker = true;
          break;
      }

      if (!includeMarker) continue; // Only buy/sell/etc markers required.

      if (earliestDate == -1 || dateInt < earliestDate) {
        earliestDate = dateInt;
      }
      if (latestDate == -1 || dateInt > latestDate) {
        latestDate = dateInt;
      }
    }

    if (earliestDate == -1) return null;

    return new DateRange(earliestDate, latestDate);
  }

  /**
   * Look through reg transactions for buy/sell on the current account's registers, and annotate marker
   * on the security price plot (on the xyplot).
   */
  private void addBuySellMarkers(XYPlot plot, DateRange dateRange) {
    Account secAccount = getSelectedSecurity();
    if (secAccount == null) return;

    CurrencyType sec = secAccount.getCurrencyType();

    InvestFields txnFields = new InvestFields();
    char dec = prefs.getDecimalChar();
    for (AbstractTxn txn : reg.getTxnModel()) {
      int dateInt = txn.getDateInt();
      if (DateUtil.getValidYYYYMMDD(dateInt) == null) continue;
      if (!dateRange.containsInt(dateInt)) continue;

      ParentTxn pTxn = txn.getParentTxn();
      txnFields.setFieldStatus(pTxn);

      if (txnFields.shares == 0 || txnFields.price == 0.0) continue;

      // Splits a YYYYMMDD int: the last two digits are the day, the middle two the month, and the
      // int divided by 10000 the year.
      Day day = new Day(dateInt%100, (dateInt/100)%100, dateInt/10000);

      // Localized name of the trade type; the "?" set for other types is never shown because those
      // are not marked.
      String op = mdGUI.getResources().getString( txnFields.txnType);
      Color color = colors.graphData5;
      boolean includeMarker = false;
      switch (txnFields.txnType) {
        case BUY:
        case BUY_XFER:
        case DIVIDEND_REINVEST:
          color = colors.graphData3;
          includeMarker = true;
          break;
        case SELL:
        case SELL_XFER:
          color = colors.graphData4;
          includeMarker = true;
          break;
        default:
          op = "?";
          break;
      }

      if (includeMarker) {
        CurrencyType curr = pTxn.getAccount().getCurrencyType();
        // The trade price is inverted into a rate and passed through getUserRate between the
        // security and the transaction account's currency to get the price in that currency.
        double basePrice = CurrencyUtil.getUserRate(sec, curr, 1d/txnFields.price);
        // adjust the price for splits
        basePrice /= sec.adjustRateForSplitsInt(dateInt, 1.0);

        // The tooltip reads, for example, "Buy 10 @ $25.00 " followed by the trade date, with the
        // currency's own prefix and suffix.
        Formatter formatter = new Formatter();
        String label = formatter
                .format("%s %s @ %s%.2f%s %s", op, sec.format(txnFields.shares, dec),
                        curr.getPrefix(), basePrice, curr.getSuffix(), dateFmt.format(dateInt))
                .toString();

        // prep the marker
        CircleDrawer cd = new CircleDrawer(color, new BasicStroke(1.0f), null);
        // x is the day's middle millisecond, matching the MIDDLE anchor of the datasets; the
        // circle is 9 by 9 units.
        XYDrawableAnnotation mark = new XYDrawableAnnotation(day.getMiddleMillisecond(), basePrice, 9.0, 9.0, cd );
        mark.setToolTipText(label);

        // add the marker to the chart
        plot.addAnnotation(mark);
      }
    }
  }

  /**
   * Sets basic properties of the chart: background, border, title and legend colours.
   */
  private void setChartProperties() {
    perfChart.setBackgroundPaint(colors.defaultBackground);
    perfChart.setBackgroundImageAlpha(0.0f);
    perfChart.setBorderVisible(false);
    perfChart.getTitle().setPaint(colors.defaultTextForeground);
    perfChart.getLegend().setBackgroundPaint(colors.defaultBackground);

    perfChart.getLegend().setItemPaint(colors.defaultTextForeground);
  }

  /**
   * Creates the daily volume data set for a security, or null if there is no volume data in the range.
   */
  private static IntervalXYDataset createVolumeData(MDResourceProvider resources, CurrencyType security, DateRange maxRange) {
    List<CurrencySnapshot> snapshots = security.getSnapshots();
    if (snapshots.isEmpty()) return null;  // Empty 'snapshots' -> no data.

    boolean hasVolumeData = false;
    for (CurrencySnapshot snap : snapshots) {
      if (!maxRange.containsInt(snap.getDateInt())) continue;
      if (snap.getDailyVolume()==0) continue; // Zero is a simple placeholder, not data.
      hasVolumeData = true;
      break;
    }

    if (!hasVolumeData) return null;

    TimeSeries series1 = new TimeSeries(resources.getStr("sec_vol")); // JFC TimeSeries for daily security volume data.
    for (CurrencySnapshot snap : snapshots) {
      if (!maxRange.containsInt(snap.getDateInt())) continue;
      series1.addOrUpdate(GraphGenerator.getIntervalObj(TimeInterval.DAY, snap.getDateInt()), snap.getDailyVolume());
    }

    TimeSeriesCollection result = new TimeSeriesCollection(series1);
    result.setXPosition(TimePeriodAnchor.MIDDLE);
    return result;
  }

  /**
   * Creates the daily price data set for a security, or null if there is none.
   */
  private static TimeSeriesCollection createPerformanceData(PelnoviaGUI mdGui, CurrencyType baseCurrency, Account secAccount, DateRange maxDateRange, @Nullable DateRange minMaxMarkerDates) {
    CurrencyType firstCurrency = secAccount.getCurrencyType();
    char dec = mdGui.getPreferences().getDecimalChar();

    TimeSeries perfSeries = CurrencyGraph.getTimeSeries(mdGui, dec, firstCurrency, baseCurrency,
            TimeInterval.DAY, maxDateRange, CurrencyGraph.SnapshotRangeStartOption.A, minMaxMarkerDates);
    if (perfSeries==null) {
      return null;
    }

    // now we set the key to something more appropriate
    perfSeries.setKey(mdGui.strings().sec_price);

    TimeSeriesCollection result = new TimeSeriesCollection(perfSeries);
    result.setXPosition(TimePeriodAnchor.MIDDLE); // This is how you make the plots bars centered on the dates you wish.
    return result;
  }

  public boolean showOnlineTxns() {
    return invstPanel.showOnlineTxns();
  }

  @Override
  public TxnRegister getRegister() {
   return null;
  }


	// AccountListener Methods
	
	public void accountModified(Account account) {
		if (!active)
			return;
		
		if (account == this.account)
			return;

		updateSummaryInfo();
        updateSecurityChoiceActions();
	}

	/**
	 * Same filtering as accountModified, without rebuilding the selector actions.
	 */
	public void accountBalanceChanged(Account account) {
		if (!active)
			return;
		
		if (account == this.account)
			return;
	
		updateSummaryInfo();
	}
	
	/**
	 * Only the deletion of the currently selected security triggers a refresh.
	 */
	public void accountDeleted(Account parentAccount, Account deletedAccount) {
		if (!active)
			return;
		
		if (deletedAccount == getSelectedSecurity()) {
			updateSummaryInfo();
		}
	}
	
	public void accountAdded(Account parentAccount, Account newAccount) {
		// don't care about this
	}

	/**
	 * Price and split changes alter the displayed price, value and chart; both paths return early
	 * while the panel is inactive.
	 */
	public void currencyTableModified(CurrencyTable currTable) {
		updateSummaryInfo();
        rebuildPerfGraph();
	}

  /**
   * Reloads the chart range from local storage as well, so the popup and chart follow the stored
   * setting.
   */
  public void preferencesUpdated() {
    dateFmt = prefs.getShortDateFormatter();
    setLabels();
    loadSecurityGraphSettings(book);
    reg.preferencesUpdated();
  }

	private void setLabels() {
		ResourceBundle res = mdGUI.getResources();
        delSecurityAction.preferencesUpdated();
		newSecurityButton.setText(res.getString("sec_new_security"));
		editSecurityButton.setText(res.getString("sec_edit_security"));
		splitButton.setText(res.getString("sec_split"));
		histButton.setText(res.getString("sec_hist"));
		lotsButton.setText(res.getString("edit_lots"));

		priceLabel.setText(UiUtil.getLabelText(mdGUI, "sec_price")+" ");
		sharesLabel.setText(UiUtil.getLabelText(mdGUI, "sec_shares")+" ");
		couponLabel.setText(UiUtil.getLabelText(mdGUI, "bond_coupon")+" ");
		costBasisLabel.setText(UiUtil.getLabelText(mdGUI, "sec_cost_basis") + " ");
		costBasisPerShareLabel.setText(UiUtil.getLabelText(mdGUI, "cost_per_share") + " ");
		urgLabel.setText(UiUtil.getLabelText(mdGUI, "invst_unrealised_gains")+" ");
		gainLabel.setText(UiUtil.getLabelText(mdGUI, "sec_gain_loss_pcnt")+" ");
		valueLabel.setText(UiUtil.getLabelText(mdGUI, "sec_value")+" ");
		
		// Re-lays out the panel because the new label texts can change component widths.
		validate();
	}

	/**
	 * Listening is registered on the whole book; listenAcct only records which security was last
	 * passed to listen.
	 */
	private Account listenAcct = null;
	private void unlisten() {
		if (book != null) {
			book.removeAccountListener(this);
			listenAcct=null;
		}
	}
	
	/**
	 * The previous registration is dropped before a new one is added, so repeated selections do
	 * not stack registrations.
	 */
	private void listen(Account acct) {
		unlisten();
		if (book != null) {
			listenAcct = acct;
			book.addAccountListener(this);
		} 
	}

  private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRebuildPerfGraph);

  /**
   * While refreshes are suspended the request is dropped rather than queued.
   */
  void rebuildPerfGraph() {
    if (mdGUI.getSuspendRefreshes())
      return;
    refresher.enqueueRefresh();
  }

  /**
   * Runs through refresher; createChart never returns null, so the new chart is always swapped
   * into the panel once active.
   */
  void reallyRebuildPerfGraph() {
    if (!active)
      return;

    if (createChart() != null) {
      buildPerformanceGraph();
    }
  }
	
	public Account getAccount() {
		return account;
	}

	/**
	 * Used while no investment account is set, so the selector lists nothing.
	 */
	private final AcctFilter emptyAccountFilter = new AcctFilter() {
		public boolean matches(Account acct) {
			return false;
		}
		@Override
		public String format(Account acct) {
			return "";
		}
		
	};

  /**
   * Replaces the constructor filter once an account is set: the chosen security and any security
   * with a non-zero balance are always shown, and inactive ones are hidden only while
   * hideInactiveSecurities is true.
   */
  private final AcctFilter securityFilter = new AcctFilter() {
    public boolean matches(Account acct) {
      if(account==null) {
        return false;
      }
      if((acct != account) && acct.isDescendantOf(account)) {
        Account selectedAccount = securityChoice == null ? null : securityChoice.getSelectedAccount();
        if(acct == selectedAccount) { // We always show currently chosen security
          return true;
        }
        if(acct.getBalance() != 0) {
          return true;
        }
        if(hideInactiveSecurities && acct.getAccountIsInactive()) {
          return false;
        }
        return true;
      }
      return false;
    }

    @Override
    public String format(@NotNull Account acct) {
        return acct.getAccountName();
    }
  };

	/**
	 * Re-registers for account events, loads register preferences for the new account, installs
	 * the filter with the first matching security as default, selects it and rewires the register.
	 * With null, the empty filter is used and no listener is added.
	 */
	public synchronized void setAccount(Account newAccount) {
		if (book!=null) {
			book.removeAccountListener(this);
		}
		this.account = newAccount;
		
		if (account != null) {
			book.addAccountListener(this);
			reg.loadPreferences(newAccount, preferencesKey);
		}

		if (account != null) {
			securityChoice.setAccountFilter(securityFilter, AccountUtil.firstMatchForSearch(account, securityFilter));
		} else {
			securityChoice.setAccountFilter(emptyAccountFilter, null);
		}

		securityChoice.selectDefaultAccount();
		securitySelected();

    rebuildPerfGraph();
	}

	/**
	 * active is set before securitySelected so the refreshes it queues are not discarded; the
	 * transaction and currency listeners added here are removed in goneAway.
	 */
	public void activate() {
		active = true;
		securitySelected();
		book.getTransactionSet().addTransactionListener(this);
		book.getCurrencies().addCurrencyListener(this);
	}

  /**
   * Returns the currency that the security's prices are graphed against: the security's
   * "relative_to_currid" parameter if set, else the investment account's currency, else
   * the base currency.
   */
  private CurrencyType getRelativeToCurrency(Account secAccount) {
    CurrencyType invstCurr = account.getCurrencyType();
    CurrencyType security = secAccount.getCurrencyType();
    CurrencyTable ctable = book.getCurrencies();
    CurrencyType tmpCurr = security.getCurrencyParameter(null, null, "relative_to_currid", invstCurr);
    if (tmpCurr != null && tmpCurr!=security) {
      invstCurr = tmpCurr;
    }
    if (invstCurr == null) {
      invstCurr = ctable.getBaseType();
    }
    return invstCurr;
  }

	
	
	/**
	 * Enables the buttons by selection (lots only for securities not using average cost), points
	 * the register at the security with its start balance, or at allTxnSearch when none, then
	 * queues refreshes.
	 */
	private void securitySelected() {
    Account secAcct = securityChoice.getSelectedAccount();

		unlisten();

		splitButton.setEnabled(secAcct != null);
		histButton.setEnabled(secAcct != null);
		lotsButton.setEnabled(secAcct != null && !secAcct.getUsesAverageCost());

		// set the account for the register to pick up
		if (secAcct != null) {
			listen(secAcct);
			reg.setTxnSearch(new TxnAccountSearch(secAcct));
			reg.setStartBalance(secAcct.getStartBalance(),
                    secAcct.balanceIsNegated());
		} else {
			reg.setTxnSearch(allTxnSearch);
    }

    updateSummaryInfo();
    rebuildPerfGraph();
	}

	/**
	 * Builds an unsaved parent transaction dated today in the investment account with one
	 * zero-amount split for the selected security at rate 1.0, and hands it to invstPanel for
	 * editing; does nothing with no selection.
	 */
	public void createNewTransaction() {
    Account secAcct = securityChoice.getSelectedAccount();
    if(secAcct == null) {
      return;
    }

    int today = DateUtil.getStrippedDateInt();
    ParentTxn ptxn = ParentTxn.makeParentTxn(book, today, today, System.currentTimeMillis(),
            "", account, "", "", -1, (byte)40);

    ptxn.addSplit(SplitTxn.makeSplitTxn(ptxn, 0, 0, 1.0, secAcct, "", -1, (byte)40));

    invstPanel.editTxn(ptxn);
  }

	public boolean setCurrentTransaction(AbstractTxn txn) {
		return invstPanel.setCurrentTransaction(txn);
	}

	public void reconcileAccount() {
	  // we can't reconcile on a security level
	}

	public void printRegister() {
		Account sec = getSelectedSecurity();
		if(sec != null) {
      reg.printRegister(sec.getFullAccountName());
    }
	}

  /**
   * Updates the security selector's extra action that shows or hides inactive securities.
   */
  private void updateSecurityChoiceActions() {
    if(account == null) {
      return;
    }
    List<Account> inactiveSec = account.getSubAccounts(new AcctFilter() {
      @Override
      public boolean matches(@Nullable Account acct) {
        return acct != null && acct.getAccountIsInactive();
      }

      @Override
      public String format(@NotNull Account acct) {
        return "";
      }
    });
    if(inactiveSec.isEmpty()) {
      securityChoice.setExtraActions(null);
    } else {
      String actionText;
      if(hideInactiveSecurities) {
        actionText = mdGUI.strings().show_x_inactive_securities.replace("{x}", String.valueOf(inactiveSec.size()));
      } else {
        actionText = mdGUI.strings().hide_x_inactive_securities.replace("{x}", String.valueOf(inactiveSec.size()));
      }
      securityChoice.setExtraActions(new MDAction[]{
          MDAction.make(actionText).callback(evt -> {
            hideInactiveSecurities = !hideInactiveSecurities;
            updateSecurityChoiceActions();
            securityChoice.setAccountFilter(securityFilter);
          })
      });
    }
  }

	public void updateSearch(String searchText) {
	}

	/**
	 * Dropped while refreshes are suspended; otherwise the real update runs later through
	 * summaryRefresher.
	 */
	private void updateSummaryInfo() {
		if (mdGUI.getSuspendRefreshes())
			return;
		summaryRefresher.enqueueRefresh();
	}
	
	private CollapsibleRefresher summaryRefresher = new CollapsibleRefresher(new Runnable() {
		public void run() {
			updateSummaryInfoNow();
		}		
	});
	
	/**
	 * With no selection every value shows " - " and the register falls back to allTxnSearch.
	 * Otherwise value is the share balance converted to the investment currency, and gains come
	 * from value minus cost basis: cost 1000.00 and value 1250.00 give 250.00 and 25%. An invalid
	 * cost basis shows " ? " and later opens the lot panel.
	 */
	private void updateSummaryInfoNow() {
		if (!active)
			return;
		
		updateSecurityChoiceActions();
		
		try {		
			Account secAcct = getSelectedSecurity();
			if (secAcct == null) {
				priceValLabel.setText(" - ");
				sharesValLabel.setText(" - ");
				costBasisValLabel.setText(" - ");
				urgValLabel.setText(" - ");
				gainValLabel.setText(" - ");
				valueValLabel.setText(" - ");
				costBasisPerShareValLabel.setText(" - ");
				splitListLabel.setText("");
				couponLabel.setVisible(false);
				couponRateLabel.setVisible(false);
				reg.setTxnSearch(allTxnSearch);
			} else {
				lotsButton.setEnabled(!secAcct.getUsesAverageCost());
				char dec = prefs.getDecimalChar();
				CurrencyType sec = secAcct.getCurrencyType();
				CurrencyType costBasisCurr = account.getCurrencyType();
				
				long shares = secAcct.getBalance();

				// update the summary info
				double stockPrice = CurrencyUtil.getUserRate(costBasisCurr, sec);
				long value = CurrencyUtil.convertValue(shares, sec, costBasisCurr);

				// only bonds or cd's have coupons
				if(SecurityType.BOND.equals(secAcct.getSecurityType()) ||
						   SecurityType.CD.equals(secAcct.getSecurityType()))
        {
					couponLabel.setVisible(true);
					couponRateLabel.setVisible(true);
					couponRateLabel.setText(secAcct.getAPR()+"%");
				} else {
					couponLabel.setVisible(false);
					couponRateLabel.setVisible(false);
				}
				
				priceValLabel.setText(
						StringUtils.formatRate(1.0D/stockPrice, dec, sec.getPriceDisplayDecimalPlaces(), false)
						+" "+costBasisCurr.getIDString());
				sharesValLabel.setText(sec.format(shares, dec));
        valueValLabel.setText(costBasisCurr.formatSemiFancy(value, dec));
				
				long costBasis = InvestUtil.getCostBasis(secAcct);
				boolean validCostBasis = InvestUtil.isCostBasisValid(secAcct);
				
				if(validCostBasis) {
					costBasisValLabel.setText(costBasisCurr.formatSemiFancy(costBasis, dec));
          // Done in doubles so scaled longs are not divided as integers: a cost of 1000.00 over 40
          // shares gives 25.00; zero shares give 0.
          long basisPerShare = shares == 0 ? 0 : costBasisCurr.getLongValue(costBasisCurr.getDoubleValue(costBasis) / sec.getDoubleValue(shares));
					costBasisPerShareValLabel.setText(costBasisCurr.formatSemiFancy(basisPerShare, dec));
				} else {
					costBasisValLabel.setText(" ? ");
					costBasisPerShareValLabel.setText(String.format("<%s>", mdGUI.getStrings().cost_basis_invalid));
				}
				
				// Computed even when the cost basis is invalid, but only displayed when it is
				// valid.
				long urg = (value - costBasis);  // unrealised gains
				if(!validCostBasis)
					gainValLabel.setText(" ? ");
				else if(costBasis != 0)
					gainValLabel.setText(StringUtils.formatPercentage(((float) urg/(float) costBasis), dec));
				else
					gainValLabel.setText(StringUtils.formatPercentage(0.0, dec));
				
				if(validCostBasis)
					urgValLabel.setText(costBasisCurr.formatSemiFancy(urg, dec));
				else
					urgValLabel.setText(" ? ");
		
				// splitTxt stays null until the first split, so a security without splits gets an
				// empty label; one split gives "Splits: " plus its date and ratio.
				String splitTxt = null;
				for(CurrencySplit split : sec.getSplits()) {
					if(splitTxt == null)
						splitTxt = "Splits: ";
					else
						splitTxt += ", ";
		
					splitTxt += dateFmt.format(new Date(split.getDate()));
					splitTxt += ": ";
					splitTxt += StringUtils.formatRate(split.getSplitRatio(), dec);
				}
		
				if(splitTxt == null) {
					splitListLabel.setText("");
				} else {
					splitListLabel.setText(splitTxt);
				}
				
				// Deferred to the event thread and skipped if the selection has changed by then;
				// after the lot panel, a now valid cost basis queues another refresh.
				if (!validCostBasis) {
				    SwingUtilities.invokeLater(() -> {
                        if (getSelectedSecurity()!=secAcct)
                            return;
                        showLotPanel();
                        if (InvestUtil.isCostBasisValid(secAcct)) {
                            // the cost basis can be calculated now, so refresh the summary
                            updateSummaryInfo();
                        }
                    });
				}
			}			
		} finally {
			updating = false;
		}
	}

	/**
	 * Register preferences are saved before the register is asked whether it may close.
	 */
	public boolean goingAway() {
    reg.savePreferences();
    return reg.goingAway();
  }

	/**
	 * active is cleared first so refreshes still queued do nothing; then every listener added by
	 * the constructor, listen, setAccount and activate is removed.
	 */
	public void goneAway() {
    active = false;
    reg.goneAway();
    book.removeAccountListener(this);
    book.getTransactionSet().removeTransactionListener(this);
    book.getCurrencies().removeCurrencyListener(this);
    unlisten();
    prefs.removeListener(this);

    cleanUp();
  }

  /**
   * Needs a selected security. The lot panel opens only if some buy or sell has a negative
   * security part, meaning shares left the account; otherwise an info message says there are no
   * sells or no transactions.
   */
  private void showLotPanel() {
    Account secAcct = getSelectedSecurity();
    TransactionSet tset = secAcct.getBook().getTransactionSet();
    TxnSet tSet = tset.getTransactionsForAccount(secAcct);
    if(tSet != null) {
      boolean sellCheck = false;
      for(int i=0; i<tSet.getSize(); i++) {
        AbstractTxn absTxn = tSet.getTxn(i);
        InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
        if(type.isBuy() || type.isSell()) {
          SplitTxn split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
          if(split.getValue() < 0) {
            sellCheck = true;
            break;
          }
        }
      }
      if(sellCheck) {
        HeavyLotIDPanel hlp = new HeavyLotIDPanel(secAcct, mdGUI);
        hlp.setVisible(true);
      } else {
        mdGUI.showInfoMessage(mdGUI.getStr("no_sells"));
      }
    } else {
      mdGUI.showInfoMessage(mdGUI.getStr("no_txns"));
    }
  }
	
	/**
	 * returns the selected security.  may be null.
	 */
	Account getSelectedSecurity() {
		return securityChoice.getSelectedAccount();
	}

	/**
	 * Ignores null and accounts outside the current investment account, so a cancelled
	 * new-security call leaves the selection unchanged.
	 */
	void setSelectedSecurity(Account secAccount) {
		if (secAccount == null)
			return;
		if (!secAccount.isDescendantOf(account))
			return;

		securityChoice.setSelectedAccount(secAccount);
	}


	/**
	 * Deletes the selected security
	 */
	void deleteSecurity() {
		Account security = getSelectedSecurity();
		if (security == null)
			return;

		DeleteSecurityWindow dsw = new DeleteSecurityWindow(AwtUtil.getFrame(this), account, mdGUI);
		dsw.setSelectedSecurityAccount(security);
		dsw.setVisible(true);
	}

	/**
	 * The graph rebuild and balance refresh run after setVisible returns, picking up any edited
	 * price history.
	 */
	private void editHistory() {
		Account securityAcct = securityChoice.getSelectedAccount();
		if (securityAcct == null)
			return;
		CurrencyType security = securityAcct.getCurrencyType();
		CurrencyTable currTable = book.getCurrencies();
		CurrHistoryWindow chw = new CurrHistoryWindow(currTable, security, mdGUI, mainPanel.mainFrame);
		
		chw.setVisible(true);
		
		// redraw the graph and refresh the balances with the edited history
		rebuildPerfGraph();
        book.refreshAccountBalances();
	}
	
	/**
	 * Brings up New Stock Split Window, and updates snapshot/rate as needed re: split ratio
     * and details.
	 */
	private void newStockSplit() {
		Account secAccount = securityChoice.getSelectedAccount();
		if (secAccount == null) {
			mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
			return;
		}

		NewStockSplitWin splitWin = new NewStockSplitWin(mdGUI, this);
		splitWin.setVisible(true);
		
		if (splitWin.wasCancelled()) {
			return;
		}

		// add the split to the selected account
		double in = splitWin.getSharesIn();
		double out = splitWin.getSharesOut();

		double ratio = out / in;
		int newDate = splitWin.getDate();
        // Default used when the currency has no "price_date" parameter.
        int oldDate = 0;
		CurrencyType curr = secAccount.getCurrencyType();
		curr.addStockSplitInt(newDate, ratio, (int)Math.round(out), (int)Math.round(in)).syncItem();
		
		// set price if user specified one
		if(splitWin.getPrice() > 0) {
		     boolean makeNewSnapshot = true;
		    for(CurrencySnapshot snap : curr.getSnapshots()) {
		      if(snap.getDateInt() == newDate) {
		        makeNewSnapshot = false;
		        break;
		      }
		    }
		    if(makeNewSnapshot)
            curr.setSnapshotInt(newDate, 1.0 / splitWin.getPrice()).syncItem();

            // only update the current price if the split is after the last price date
            oldDate = DateUtil.convertLongDateToInt(curr.getLongParameter("price_date", oldDate));
          if (oldDate < newDate) {
            double secPrice = splitWin.getPrice();
            // If currency is denominated in a foreign currency, we need to perform the following conversion.
            if (!account.getCurrencyType().equals(book.getRootAccount().getCurrencyType())) {
              double newRate = CurrencyUtil.getUserRate(account.getCurrencyType(),
                      book.getRootAccount().getCurrencyType());
              secPrice *= newRate;
            }

            curr.setBaseRate(1 / secPrice);
            curr.setParameter("price_date", DateUtil.convertIntDateToLong(newDate).getTime());
          }
		}
		
		curr.syncItem();

		book.getCurrencies().fireCurrencyTableModified();
        book.refreshAccountBalances();
	}
	
	/**
	 * A register event needs exactly one selected transaction; any other count beeps.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object obj = evt.getSource();

		if (obj == splitButton) {
			newStockSplit();

		} else if (obj == reg) {
			// called from Register
			AbstractTxn[] txns = reg.getSelectedTxns();
			if (txns == null || txns.length <= 0 || txns.length > 1) {
				getToolkit().beep();
				return;
			}
			invstPanel.setCurrentTransaction(txns[0].getParentTxn());
		} else if (obj == histButton) {
			editHistory();
		} else if (obj == newSecurityButton) {
			setSelectedSecurity(invstPanel.createNewSecurity());
		} else if (obj == editSecurityButton) {
			Account securityAcct = securityChoice.getSelectedAccount();
			if (securityAcct == null) {
				mdGUI.beep();
				return;
			}
			mdGUI.editAccount(securityAcct, this);
		} else if (obj == lotsButton) {
			showLotPanel();
		}
	}
	
	public void requestFocus() {
		super.requestFocus();
		reg.requestFocus();
	}
	
	// ---------------------------------------
	// TransactionListener methods

	public void transactionRemoved(AbstractTxn t) {
		updateSummaryInfo();
	}

	public void transactionAdded(AbstractTxn t) {
		updateSummaryInfo();
	}

	public void transactionModified(AbstractTxn t) {
		updateSummaryInfo();
	}

	// refreshes the summary information immediately
	public void run() {
		updating = true;
		updateSummaryInfoNow();
	}

  public void doubleClicked(@NotNull Component source, @NotNull Point atPoint) {
    // not used
  }

  @Nullable
  public List<Object> getContextMenuTargets(@NotNull Component source, @NotNull Point atPoint) {
    if(source instanceof JLabel label) {
      String text = label.getText();
      return StringUtils.isBlank(text) ? null : Collections.singletonList(text.trim());
    }
    if(source instanceof JTextComponent textComp) {
      String text = textComp.getText();
      return StringUtils.isBlank(text) ? null : Collections.singletonList(text.trim());
    }
    return null;
  }

  /**
   * This is a context-sensitive popup menu interface that lets the user choose the date-range maximum to show in the performance chart.
   */
  void showChartTitlePopup() {

    if (book == null) return;
    loadSecurityGraphSettings(book);

    List<DateRangeOption> possibleOptions = List.of(
      DateRangeOption.DR_ALL_DATES,
            DateRangeOption.DR_YEAR_TO_DATE,
            DateRangeOption.DR_FISCAL_YEAR_TO_DATE,
            DateRangeOption.DR_QUARTER_TO_DATE,
            DateRangeOption.DR_MONTH_TO_DATE,
            DateRangeOption.DR_LAST_30_DAYS,
            DateRangeOption.DR_LAST_60_DAYS,
            DateRangeOption.DR_LAST_90_DAYS,
            DateRangeOption.DR_LAST_120_DAYS,
            DateRangeOption.DR_LAST_180_DAYS,
            DateRangeOption.DR_LAST_365_DAYS,
            DateRangeOption.DR_LAST_TWO_YEARS,
            DateRangeOption.DR_LAST_THREE_YEARS,
            DateRangeOption.DR_LAST_FIVE_YEARS,
            DateRangeOption.DR_LAST_TEN_YEARS,
            DateRangeOption.DR_LAST_YEAR,
            DateRangeOption.DR_LAST_FISCAL_YEAR,
            DateRangeOption.DR_LAST_TWO_FISCAL_YEARS,
            DateRangeOption.DR_LAST_THREE_FISCAL_YEARS,
            DateRangeOption.DR_LAST_FIVE_FISCAL_YEARS,
            DateRangeOption.DR_LAST_FISCAL_QUARTER,
            DateRangeOption.DR_LAST_QUARTER,
            DateRangeOption.DR_LAST_MONTH,
            DateRangeOption.DR_LAST_12_MONTHS,
            DateRangeOption.DR_LAST_18_MONTHS,
            DateRangeOption.DR_LAST_24_MONTHS);


    JPopupMenu popup = new JPopupMenu();
    for( DateRangeOption drOption : possibleOptions) {
      JRadioButtonMenuItem rb = new JRadioButtonMenuItem(mdGUI.getStr(drOption.getResourceKey()));

      rb.setSelected( drOption==securityGraphMaxDR );
      rb.addActionListener(e -> {
        setSecurityGraphMaxDR(drOption);
        rebuildPerfGraph();
        saveSecurityGraphSettings(book);
      });
      popup.add( rb );
    }
    popup.pack();
    popup.show(perfChartTitleButton, perfChartTitleButton.getWidth() - popup.getPreferredSize().width,
            perfChartTitleButton.getHeight());
  }

  /**
   * Null is treated as all dates.
   */
  private DateRangeOption getSecurityGraphMaxDRO() {
    return securityGraphMaxDR == null ? DateRangeOption.DR_ALL_DATES : securityGraphMaxDR;
  }

  private DateRange getSecurityGraphMaxDR() {
    return getGraphTransformedDateRange( getSecurityGraphMaxDRO());
  }

  /**
   * Transforms the user selected option into an actual date range; the multi-year options
   * are computed as a number of 365 day periods.
   */
  private DateRange getGraphTransformedDateRange(DateRangeOption selectedOption) {
    DateRange dateRange;

    switch (selectedOption) {
      case DR_LAST_TWO_YEARS:
      case DR_LAST_THREE_YEARS:
      case DR_LAST_FIVE_YEARS:
      case DR_LAST_TEN_YEARS:
        dateRange = DateRangeOption.DR_LAST_365_DAYS.getDateRange(new DateRangePeriodParameters(0, selectedOption.getNumUnits()));
        break;
      default:
        dateRange = selectedOption.getDateRange();
    }
    return dateRange;
  }

  private void setSecurityGraphMaxDR( DateRangeOption drOptionSelected) {
    securityGraphMaxDR = drOptionSelected;
    saveSecurityGraphSettings(book);
  }

  /**
   * Retrieve saved settings that will be used in the performance graph.
   */
  private void loadSecurityGraphSettings(AccountBook book) {

    // read from subset
    SyncRecord grSettings = book.getLocalStorage().getSubset(GRAPH_PARAM_KEY);

    securityGraphMaxDR = DateRangeOption.fromKey(grSettings.getString(GRAPH_PARAM_DATERANGE));
    securityGraphMaxDR = getSecurityGraphMaxDRO(); // falls back to all dates when nothing is stored
  }

  /**
   * Save settings that will be used to render the graph next time.
   */
  private void saveSecurityGraphSettings(AccountBook book) {

    // save in subset
    SyncRecord grSettings = book.getLocalStorage().getSubset(GRAPH_PARAM_KEY);
    if (securityGraphMaxDR != null) {
      grSettings.put(GRAPH_PARAM_DATERANGE, securityGraphMaxDR.getResourceKey());
    }

    // persist -- store the sub-structure out to the relevant key
    LocalStorage storage = book.getLocalStorage();
    storage.put(GRAPH_PARAM_KEY, grSettings);
    storage.save();
  }




}
