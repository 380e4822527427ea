/*
 * Shows an investment account's holdings as a table, with one row per security that has a non-zero
 * balance and columns for price, shares, cost basis, gain/loss percentage and value, followed by
 * totals rows and an asset-allocation pie chart. Transaction, account, currency and preference
 * callbacks all lead to rebuildPortfolioInfo, which rebuilds the table on the calling thread and
 * then calls rebuildDistGraph. That method builds the chart on a single worker thread, and
 * buildAllocationGraph later installs it on the UI thread. The active flag, set by activate and
 * cleared by goneAway, gates every rebuild, and activate also recreates the executor that goneAway
 * shut down.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.view.gui.graphtool.AssetAllocationGraph;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.JUnderlineLabel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;

/**
 * This panel manages the portfolio tab, with cash balance and value/cost
 * totals at the bottom, plus an allocation chart below. Selecting a specific
 * security by link is directed to the investment panel for that security.
 */
public class PortfolioPanel extends AccountDetailPanel implements TransactionListener, AccountListener,

PreferencesListener, CurrencyListener, JLinkListener {
    /**
     * The left and right borders add 6 pixels of outer padding to the first and last cells, so
     * shaded row stripes have a margin at both ends; middle cells pad only top and bottom.
     */
    public static final Border leftBorder = new EmptyBorder(3, 6, 3, 0);
    public static final Border midBorder = new EmptyBorder(3, 0, 3, 0);
    public static final Border rightBorder = new EmptyBorder(3, 0, 3, 6);
    /**
     * Receives delegated transaction calls and the navigation requests made by clicking a security
     * row.
     */
    private InvestAccountDetailPanel invstPanel;
    /**
     * Set by setAccount; while it is null, reallyRebuildPortfolioInfo draws nothing.
     */
    private InvestmentAccount account;
    private JPanel infoPanel;

    // --- Variables for Allocation Graph
    private ChartPanel _allocationGraphPanel = null;
    /**
     * Written on the worker thread by createChart and read on the UI thread by
     * buildAllocationGraph; it stays null when there is no allocation data.
     */
    private JFreeChart _allocationGraph = null;
    private final PieToolTipGenerator _allocationToolTipGenerator;
    /**
     * The size last applied to the chart panel, kept so a re-layout is queued only when the
     * computed size changes.
     */
    private Dimension _lastChartSize = null;

    /**
     * Set by rebuildPortfolioInfo before it rebuilds and cleared in the finally block of
     * reallyRebuildPortfolioInfo; requests that arrive while it is set are dropped.
     */
    private AtomicBoolean _buildingInfo = new AtomicBoolean(false);

    /**
     * True from the moment a graph task is submitted until its done() runs, so repeated requests
     * in that window start no second task.
     */
    private AtomicBoolean _buildingGraph = new AtomicBoolean(false);
    /**
     * Only the weight attribute is set, so the header labels keep the default label font's family
     * and size.
     */
    private Map<TextAttribute, Object> headerFontInfo;

    // --- Variables for background tasks.
    private ExecutorService _executor = Executors.newFixedThreadPool(1);

    /**
     * True only between activate and goneAway; every rebuild path checks it before doing any work.
     */
    private boolean active = false;

    /**
     * The info grid sits in the north of a scroll pane and the chart in its center. The
     * preferencesUpdated call at the end triggers no build, because active is still false at
     * construction.
     */
    public PortfolioPanel(AccountPanel panel, InvestAccountDetailPanel invstPanel) {
        super(panel);
        this.invstPanel = invstPanel;
        setOpaque(true);
        setBackground(mdGUI.getColors().homePageBG);
        // Created once and attached to every new chart through setChartProperties.
        _allocationToolTipGenerator = new AllocationChartToolTipGenerator();
        headerFontInfo = new HashMap<TextAttribute, Object>();
        headerFontInfo.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        GridBagLayout gridbag = new GridBagLayout();

        infoPanel = new JPanel(gridbag);
        infoPanel.setOpaque(true);
        infoPanel.setBackground(mdGUI.getColors().homePageBG);

        // _allocationGraph is still null here, so the chart panel is created hidden.
        _allocationGraphPanel = buildAllocationGraph();

        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(true);
        p.setBackground(mdGUI.getColors().homePageBG);
        p.add(infoPanel, BorderLayout.NORTH);
        infoPanel.setBorder(BorderFactory.createEmptyBorder(8, 20, 0, 20));
        p.add(_allocationGraphPanel, BorderLayout.CENTER);
        _allocationGraphPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 8, 20));
        setLayout(new GridBagLayout());
        // Horizontal scrolling is disabled, so the content is laid out to the viewport width and
        // only scrolls vertically.
        JScrollPane sp = new JScrollPane(p, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder());
        add(sp, GridC.getc(0, 0).wxy(1f, 1f).fillboth());
        preferencesUpdated();
    }

    // CurrencyListener
    public void currencyTableModified(CurrencyTable currTable) {
        // Rate changes alter the shown prices and converted values, so the whole table is rebuilt.
        rebuildPortfolioInfo();

    }

    @Override
    public void preferencesUpdated() {
        // The decimal character and date format from the preferences feed both the table and the
        // chart, hence the rebuild.
        super.preferencesUpdated();
        rebuildPortfolioInfo();
    }

    /**
     * Drops the request when the panel is inactive or a rebuild is already running; otherwise it
     * runs the rebuild on the calling thread.
     */
    private void rebuildPortfolioInfo() {
        if (!active) {
            return;
        }
        // If we are already building, just skip this request.
        if (_buildingInfo.get()) {
            return;
        }
        _buildingInfo.set(true);
        reallyRebuildPortfolioInfo();

    }

    /**
     * Clears the grid, adds a title, a spacer and a header row, then one row per held security and
     * five summary rows, totalling value and cost in the account currency. Its finally block then
     * requests a chart rebuild.
     */
    private void reallyRebuildPortfolioInfo() {
        if (!active) {
            return;
        }
        try {
            // Returning here still runs the finally block, which clears the flag and requests a
            // chart rebuild.
            if (account == null) {
                return;
            }
            char dec = prefs.getDecimalChar();
            // Removing every child first means each rebuild starts from an empty grid, with y
            // counting rows from 0.
            infoPanel.removeAll();
            int x = 0;
            int y = 0; // row index, also used for alternating row colors
            JLabel tmpLabel = null;
            // Title for info panel.
            infoPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "sec_portfolio_for") + account.getAccountName(),
                    SwingConstants.CENTER), AwtUtil.getConstraints(x, y++, 1f, 0f, 7, 1,
                            true, true));
            // An empty spacer row separates the title from the headers.
            infoPanel.add(new JLabel(" "), AwtUtil.getConstraints(x, y++, 0f, 0f, 1, 1, true,
                    true));
            // Row of headers
            tmpLabel = new JLabel(mdGUI.getStr("sec_name"), SwingConstants.LEFT);
            // The bold header font is derived once and reused for all six header labels.
            Font headerFont = tmpLabel.getFont().deriveFont(headerFontInfo);
            tmpLabel.setFont(headerFont);
            infoPanel.add(tmpLabel, AwtUtil.getConstraints(x, y, 1.0f, 0f, 1, 1, true, false, 0,
                    0, 10, 0));
            tmpLabel = new JLabel(mdGUI.getStr("sec_price"), SwingConstants.CENTER);
            tmpLabel.setFont(headerFont);
            infoPanel.add(tmpLabel, AwtUtil.getConstraints(x + 1, y, 0f, 0f, 1, 1, true, false,
                    0, 8, 10, 8));
            tmpLabel = new JLabel(mdGUI.getStr("sec_num_shares"), SwingConstants.CENTER);
            tmpLabel.setFont(headerFont);
            infoPanel.add(tmpLabel, AwtUtil.getConstraints(x + 2, y, 0f, 0f, 1, 1, true, false,
                    0, 8, 10, 8));
            tmpLabel = new JLabel(mdGUI.getStr("cost_basis"), SwingConstants.CENTER);
            tmpLabel.setFont(headerFont);
            infoPanel.add(tmpLabel, AwtUtil.getConstraints(x + 3, y, 0f, 0f, 1, 1, true, false,
                    0, 8, 10, 8));
            tmpLabel = new JLabel(mdGUI.getStr("sec_gain_loss_pcnt"), SwingConstants.CENTER);
            tmpLabel.setFont(headerFont);
            infoPanel.add(tmpLabel, AwtUtil.getConstraints(x + 4, y, 0f, 0f, 1, 1, true, false,
                    0, 8, 10, 8));
            tmpLabel = new JLabel(mdGUI.getStr("sec_value"), SwingConstants.CENTER);
            tmpLabel.setFont(headerFont);
            infoPanel.add(tmpLabel, AwtUtil.getConstraints(x + 5, y, 0f, 0f, 1, 1, true, false,
                    0, 8, 10, 8));
            y++;
            // Cost, value and totals are formatted in the account currency curr; only the share
            // balance uses the security's own currency.
            CurrencyType curr = account.getCurrencyType();

            // Running totals are kept as long amounts in the account currency, summed across the
            // security rows.
            long portfolioValue = 0;
            long totalCost = 0;
            // One row per security with a non-zero balance.
            for (int i = 0; i < account.getSubAccountCount(); i++) {
                SecurityAccount secAcct = (SecurityAccount) account.getSubAccount(i);
                // Securities with a zero balance get no row and add nothing to the value or cost
                // totals.
                if (secAcct.getBalance() != 0) {
                    CurrencyType secCurr = secAcct.getCurrencyType();
                    JLinkLabel acctNameLabel = new JLinkLabel(secAcct.getAccountName().trim() + "  ", secAcct,
                            SwingConstants.LEFT);
                    String bal = secCurr.formatSemiFancy(secAcct.getBalance(), dec);
                    // The market value is the share balance converted from the security's currency
                    // into the account currency, and it is this converted amount that
                    // portfolioValue sums.
                    long val = CurrencyTable.convertValue(secAcct.getBalance(), secAcct.getCurrencyType(),
                            account.getCurrencyType());
                    portfolioValue += val;
                    long cost = InvestUtil.getCostBasis(secAcct);
                    totalCost += cost;
                    String costStr = curr.formatSemiFancy(cost, dec);
                    // A zero cost gives a blank cell instead of dividing by zero. Example: val
                    // 1200 and cost 1000 give (1200-1000)/1000 = 0.2, formatted as a percentage.
                    String gainStr = cost == 0 ? " "
                            : StringUtils.formatPercentage((float) (val - cost) / (float) cost, dec);
                    String valStr = curr.formatSemiFancy(val, dec);
                    // The price shown is the user rate between the security's currency and the
                    // account currency.
                    String price = StringUtils.formatShortRate(CurrencyTable.getUserRate(secCurr, curr), dec);

                    // Every cell is a link carrying secAcct, so clicking anywhere in the row
                    // reaches linkActivated; the two trailing spaces pad every column except
                    // value.
                    JLinkLabel acctPriceLabel = new JLinkLabel(price + "  ", secAcct, SwingConstants.RIGHT);
                    JLinkLabel acctBalLabel = new JLinkLabel(bal + "  ", secAcct, SwingConstants.RIGHT);
                    JLinkLabel acctCostLabel = new JLinkLabel(costStr + "  ", secAcct, SwingConstants.RIGHT);
                    JLinkLabel acctGainLabel = new JLinkLabel(gainStr + "  ", secAcct, SwingConstants.RIGHT);
                    JLinkLabel acctValLabel = new JLinkLabel(valStr, secAcct, SwingConstants.RIGHT);

                    // The title, spacer and header fill rows 0 to 2, so the first security row is
                    // y=3 and stays plain, while y=4 is shaded, and they alternate from there.
                    if (y % 2 == 0) {
                        MDColors colors = mdGUI.getColors();
                        acctNameLabel.setOpaque(true);
                        acctNameLabel.setBackground(colors.homePageAltBG);
                        acctPriceLabel.setOpaque(true);
                        acctPriceLabel.setBackground(colors.homePageAltBG);
                        acctBalLabel.setOpaque(true);
                        acctBalLabel.setBackground(colors.homePageAltBG);
                        acctCostLabel.setOpaque(true);
                        acctCostLabel.setBackground(colors.homePageAltBG);
                        acctGainLabel.setOpaque(true);
                        acctGainLabel.setBackground(colors.homePageAltBG);
                        acctValLabel.setOpaque(true);
                        acctValLabel.setBackground(colors.homePageAltBG);
                    }
                    // With the underline off, the link cells look like plain table text.
                    acctNameLabel.setDrawUnderline(false);
                    acctPriceLabel.setDrawUnderline(false);
                    acctBalLabel.setDrawUnderline(false);
                    acctCostLabel.setDrawUnderline(false);
                    acctGainLabel.setDrawUnderline(false);
                    acctValLabel.setDrawUnderline(false);
                    acctNameLabel.setBorder(leftBorder);
                    acctPriceLabel.setBorder(midBorder);
                    acctBalLabel.setBorder(midBorder);
                    acctCostLabel.setBorder(midBorder);
                    acctGainLabel.setBorder(midBorder);
                    acctValLabel.setBorder(rightBorder);

                    // All six cells share row y; only the last add advances y to the next row.
                    infoPanel.add(acctNameLabel, AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true,
                            false));
                    infoPanel.add(acctPriceLabel, AwtUtil.getConstraints(x + 1, y, 0f, 0f, 1, 1,
                            true, false));
                    infoPanel.add(acctBalLabel, AwtUtil.getConstraints(x + 2, y, 0f, 0f, 1, 1,
                            true, false));
                    infoPanel.add(acctCostLabel, AwtUtil.getConstraints(x + 3, y, 0f, 0f, 1, 1,
                            true, false));
                    infoPanel.add(acctGainLabel, AwtUtil.getConstraints(x + 4, y, 0f, 0f, 1, 1,
                            true, false));
                    infoPanel.add(acctValLabel, AwtUtil.getConstraints(x + 5, y++, 0f, 0f, 1, 1,
                            true, false));
                    // Each cell reports clicks back to this panel's linkActivated with its
                    // security.
                    acctNameLabel.addLinkListener(this);
                    acctPriceLabel.addLinkListener(this);
                    acctBalLabel.addLinkListener(this);
                    acctValLabel.addLinkListener(this);
                    acctGainLabel.addLinkListener(this);
                    acctCostLabel.addLinkListener(this);
                }
            }
            // The overall gain uses the totals, so value 5000 and cost 4000 give 0.25; it is blank
            // when totalCost is 0.
            String totGainStr = totalCost == 0 ? " " : StringUtils.formatPercentage((float) (portfolioValue
                    - totalCost)
                    / (float) totalCost, dec);
            // Each summary label spans five columns, and its amount goes in column 5 under the
            // value column.
            infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_port_val")), AwtUtil.getConstraints(x, y, 1f, 0f,
                    5, 1, true, false, 20, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(portfolioValue, dec), SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x + 5, y++, 0f, 0f, 1, 1, true, false, 20, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(mdGUI.getStr("cost_basis")), AwtUtil.getConstraints(x, y, 1f, 0f,
                    5, 1, true, false, 0, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(totalCost, dec), SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x + 5, y++, 0f, 0f, 1, 1, true, false, 0, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(mdGUI.getStr("sec_gain_loss_pcnt")), AwtUtil.getConstraints(x, y, 1f, 0f,
                    5, 1, true, false, 0, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(totGainStr, SwingConstants.RIGHT), AwtUtil.getConstraints(x + 5, y++, 0f,
                    0f, 1, 1, true, false, 0, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(mdGUI.getStr("invst_cash_balance")), AwtUtil.getConstraints(x, y, 1f, 0f,
                    5, 1, true, false, 0, 0, 20, 0));
            // The cash line is the investment account's own balance, which the Total row then adds
            // to the securities' value.
            infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(account.getBalance(), dec), SwingConstants.RIGHT),
                    AwtUtil.getConstraints(x + 5, y++, 0f, 0f, 1, 1, true, false, 0, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(mdGUI.getStr("total")), AwtUtil.getConstraints(x, y, 1f, 0f,
                    5, 1, true, false, 0, 0, 20, 0));
            infoPanel.add(new JUnderlineLabel(curr.formatSemiFancy(account.getBalance() + portfolioValue, dec),
                    SwingConstants.RIGHT), AwtUtil.getConstraints(x + 5, y++, 0f, 0f, 1, 1, true,
                            false, 0, 0, 20, 0));
            // Fill remaining space
            infoPanel.add(Box.createVerticalStrut(1), AwtUtil.getConstraints(x, y, 0f, 1f, 1, 1,
                    false, false));
            // Lays out the newly added children, since the grid was rebuilt in place.
            infoPanel.validate();
        } finally {
            // Clearing the flag before calling rebuildDistGraph means a chart refresh follows
            // every table rebuild that passed the active check.
            _buildingInfo.set(false);
            rebuildDistGraph();
        }
    }

    /**
     * Creates the allocation chart panel if needed, or puts the current chart
     * into it, and shows it only when a chart exists.
     */
    private ChartPanel buildAllocationGraph() {
        // Called once from the constructor to create the panel and later on the UI thread after
        // each background chart build.
        boolean visibleChanged;
        if (_allocationGraphPanel == null) {
            _allocationGraphPanel = new ChartPanel(_allocationGraph);
            _allocationGraphPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        } else {
            _allocationGraphPanel.setChart(_allocationGraph);
        }

        // Make visible iff graph exists
        if (_allocationGraph == null) {
            // visibleChanged is true only when the visibility actually flips, and only then is
            // this panel revalidated.
            visibleChanged = _allocationGraphPanel.isVisible();
            _allocationGraphPanel.setVisible(false);
        } else {
            visibleChanged = !_allocationGraphPanel.isVisible();
            _allocationGraphPanel.setVisible(true);
        }
        // This runs even with no chart, but setChartPanelProperties returns at once when the chart
        // or its plot is missing.
        setChartPanelProperties();
        if (visibleChanged) {
            validate();
        }
        return _allocationGraphPanel;
    }

    /**
     * Method that kicks off a background thread to fetch the data for the
     * allocation chart and update the chart with new data.
     */
    private void rebuildDistGraph() {
        // Drops the request when the panel is inactive or a chart task is still pending, so at
        // most one task is queued at a time.
        if (!active) {
            return;
        }
        // If we are already building, just skip this request.
        if (_buildingGraph.get()) {
            return;
        }
        // Cleared again in GenerateGraphTask.done once the task finishes.
        _buildingGraph.set(true);

        // Build the graph. This is done in a background thread.
        _executor.submit(new GenerateGraphTask());
    }

    /**
     * Task that creates the chart in the background and, when finished,
     * updates the chart panel on the UI thread.
     */

    private class GenerateGraphTask extends FutureTask<JFreeChart> {
        /**
         * Wraps createChart as the task's callable, so running the task builds the chart and then
         * calls done().
         */
        public GenerateGraphTask() {

            // The returned chart is used only so that get() can surface errors;
            // buildAllocationGraph reads the chart from _allocationGraph, which createChart sets.
            super(new Callable<JFreeChart>() {
                public JFreeChart call() throws Exception {
                    return createChart();
                }
            });

        }

        @Override
        protected void done() {
            // The flag is cleared before the UI update is queued, so a new task may start while
            // the panel still shows the previous chart.
            _buildingGraph.set(false);
            try {
                get();
            } catch (Exception e) {
                // Errors from createChart arrive here from get(); they are printed, and
                // buildAllocationGraph still runs with whatever _allocationGraph holds.
                e.printStackTrace();
            }

            // Build the associated chart panel in UI thread.
            UiUtil.runOnUIThread(new Runnable() {
                public void run() {
                    // Runs on the UI thread because Swing components are changed there.
                    buildAllocationGraph();
                }
            });
        }
    }

    /**
     * Creates the chart for this account.
     * 
     * @return the chart that was created or null if there is no allocation
     *         data.
     */
    private JFreeChart createChart() {
        // Builds pie data for this single account as of today, in the account's currency and
        // formatted with the user's decimal character and short date format.
        List<Account> accountSet = new ArrayList<Account>();
        accountSet.add(account);
        char decimal = prefs.getDecimalChar();
        // Today's date as an integer, with the display text for it formatted by the user's short
        // date formatter.
        int asofDate = Util.getStrippedDateInt();
        CustomDateFormat dateFormat = prefs.getShortDateFormatter();
        String dateText = dateFormat.format(asofDate);
        PieDataset pieData = AssetAllocationGraph.getPieData(mdGUI, rootAccount, account.getCurrencyType(), decimal,
                accountSet, asofDate, dateText, true, false);

        // A null dataset clears the chart, and buildAllocationGraph then hides the panel.
        if (pieData == null) {
            _allocationGraph = null;
        } else {
            PiePlot plot = new PiePlot(pieData);
            // A circular plot stays round rather than stretching to the panel's aspect ratio.
            plot.setCircular(true);
            Font titleFont = new JLabel().getFont().deriveFont(Font.BOLD);
            String title = mdGUI.getStr("graph_asset_alloc");
            // The last argument turns off the legend, because the section labels already name each
            // slice.
            _allocationGraph = new JFreeChart(title, titleFont, plot, false);

            // _allocationGraph must be assigned first, since setChartProperties also changes the
            // chart itself.
            setChartProperties(plot);
        }

        return _allocationGraph;

    }

    /**
     * Set the common properties for all pie charts.
     * 
     * @param plot
     *            - pie plot to use for the properties.
     */
    private void setChartProperties(PiePlot plot) {
        // Make background transparent.
        plot.setBackgroundImageAlpha(0.0f);
        // The first slice starts at 135 degrees instead of the default start angle.
        plot.setStartAngle(135.0);

        // Remove insets
        plot.setInsets(new RectangleInsets(0, 0, 0, 0));
        plot.setToolTipGenerator(_allocationToolTipGenerator);
        // Each label shows the section key ({0}) followed by its percentage share ({2}) in
        // parentheses.
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));

        // Space around the pie
        plot.setInteriorGap(0.1);
        plot.setOutlineStroke(null);
        // Make background transparent
        plot.setBackgroundPaint(null);
        _allocationGraph.setBackgroundPaint(null);

        _allocationGraph.setBackgroundImageAlpha(0.0f);
        _allocationGraph.setBorderVisible(false);
    }

    /**
     * Set the common properties for the allocation chart panel.
     */
    void setChartPanelProperties() {
        // Skipped until a chart with a plot is installed, so the constructor's first call does
        // nothing.
        if (_allocationGraphPanel == null || _allocationGraphPanel.getChart() == null
                || _allocationGraphPanel.getChart().getPlot() == null) {
            return;
        }
        // Tool tip timing
        _allocationGraphPanel.setInitialDelay(0);
        _allocationGraphPanel.setReshowDelay(0);
        // Tooltips appear at once and stay for as long as the pointer hovers over a slice.
        _allocationGraphPanel.setDismissDelay(Integer.MAX_VALUE);
        _allocationGraphPanel.setMouseZoomable(true);

        // Make chart panel transparent
        _allocationGraphPanel.setOpaque(false);
        _allocationGraphPanel.setBackground(mdGUI.getColors().homePageBG);

        // The height is the space left below the grid, with 32 pixels for borders. Example: 700 -
        // 300 - 32 = 368 is used as is; 400 - 300 - 32 = 68 is under 180 and is replaced by 300.
        // The width follows the grid's width.
        int minHeight = 180;
        Dimension mainSize = this.getSize();
        Dimension infoSize = infoPanel.getSize();
        int height;
        int width = infoSize.width;
        int heightDiff = mainSize.height - infoSize.height - 32;
        if (heightDiff < minHeight) {
            heightDiff = 300;
        }
        height = heightDiff;

        Dimension newSize = new Dimension(width, height);
        _allocationGraphPanel.setPreferredSize(newSize);

        // Revalidating only when the size changes stops each layout pass from setting the same
        // size and queueing another layout.
        if (!newSize.equals(_lastChartSize)) {
            // A copy is stored so later changes to newSize cannot alter the remembered size.
            _lastChartSize = new Dimension(newSize.width, newSize.height);
            UiUtil.runOnUIThread(new Runnable() {
                public void run() {
                    validate();
                }
            });

        }
    }

    @Override
    public boolean showOnlineTxns() {
        // The view settings belong to the investment detail panel, so the call is forwarded there.
        return invstPanel.showOnlineTxns();
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public synchronized void setAccount(Account newAccount) {
        // Only stores the account, and requires an InvestmentAccount; the table changes on the
        // next rebuild request.
        this.account = (InvestmentAccount) newAccount;
    }

    @Override
    public void activate() {
        // active is set first so the rebuild below is not skipped, and the executor is recreated
        // because goneAway shut it down and a shut-down executor rejects new tasks.
        active = true;
        if (_executor.isShutdown()) {
            _executor = Executors.newFixedThreadPool(1);
        }
        rebuildPortfolioInfo();
        // Listeners are registered after the first build and are removed again in goneAway.
        rootAccount.getTransactionSet().addTransactionListener(this);
        rootAccount.getCurrencyTable().addCurrencyListener(this);
        rootAccount.addAccountListener(this);
    }

    @Override
    public void updateSearch(String searchText) {
    }

    @Override
    public boolean goingAway() {
        // Always allows the panel to be left.
        return true;
    }

    @Override
    public void goneAway() {
        // Clearing active stops further rebuilds; shutdown lets a running chart task finish but
        // accepts no new one.
        active = false;
        _executor.shutdown();
        rootAccount.getTransactionSet().removeTransactionListener(this);
        rootAccount.getCurrencyTable().removeCurrencyListener(this);
        rootAccount.removeAccountListener(this);

    }

    // / Account Listeners
    public void accountModified(Account account) {
        if (!active) {
            return;
        }
        // Changes are ignored unless isAncestorOf reports this panel's account as an ancestor of
        // the changed account.
        if (!this.account.isAncestorOf(account)) {
            return;
        }
        rebuildPortfolioInfo();
    }

    public void accountBalanceChanged(Account account) {
        if (!active) {
            return;
        }
        // The same ancestor check as accountModified limits rebuilds to balance changes under this
        // account.
        if (!this.account.isAncestorOf(account)) {
            return;
        }
        rebuildPortfolioInfo();
    }

    public void accountDeleted(Account parentAccount, Account deletedAccount) {
        if (!active) {
            return;
        }
        // A rebuild happens only when the deleted account was a descendant of this panel's
        // account.
        if (deletedAccount.isDescendantOf(account)) {
            rebuildPortfolioInfo();
        }
    }

    public void accountAdded(Account parentAccount, Account newAccount) {
        if (!active) {
            return;
        }
        // Both checks must pass: the parent must be under this account, and the new account must
        // be a descendant of it.
        if (!account.isAncestorOf(parentAccount)) {
            return;
        }
        if (newAccount.isDescendantOf(account)) {
            rebuildPortfolioInfo();
        }
    }

    @Override
    public void createNewTransaction() {
        // Creating transactions is left entirely to the investment detail panel.
        invstPanel.createNewTransaction();
    }

    @Override
    public boolean setCurrentTransaction(AbstractTxn txn) {
        // The investment detail panel decides whether the transaction can be shown, and its answer
        // is returned unchanged.
        return invstPanel.setCurrentTransaction(txn);
    }

    // TransactionListener
    public void transactionRemoved(AbstractTxn t) {
        // Rebuilds only while the root account reports getRecalcBalances as true; at other times a
        // transaction change alone does not refresh the table.
        if (rootAccount.getRecalcBalances()) {
            rebuildPortfolioInfo();
        }
    }

    public void transactionAdded(AbstractTxn t) {
        // Uses the same recalc-balances check as transactionRemoved.
        if (rootAccount.getRecalcBalances()) {
            rebuildPortfolioInfo();
        }
    }

    public void transactionModified(AbstractTxn t) {
        // Uses the same recalc-balances check as transactionRemoved.
        if (rootAccount.getRecalcBalances()) {
            rebuildPortfolioInfo();
        }
    }

    // Link Listeners
    public void linkActivated(Object linkTargetObj, InputEvent evt) {
        if (linkTargetObj == null) {
            return;
        }
        // The exact class is compared, so a subclass instance beeps just like any other target.
        if (linkTargetObj.getClass() == SecurityAccount.class) {
            SecurityAccount linkTarget = (SecurityAccount) linkTargetObj;
            // Security accounts outside this account's tree beep instead of navigating.
            if (linkTarget.isDescendantOf(account)) {
                invstPanel.gotoSecurity(linkTarget);
            } else {
                mdGUI.beep();
            }
        } else {
            mdGUI.beep();
        }
    }

    /**
     * Creates tool tips for allocation chart.
     */

    private static class AllocationChartToolTipGenerator extends StandardPieToolTipGenerator {
        /**
         * Adds nothing to the standard generator; only generateToolTip is overridden.
         */
        public AllocationChartToolTipGenerator() {
            super();
        }

        // -----------------------------------------------------------------------
        // Methods

        /**
         * Generates a tooltip for a pie section. Sections that are
         * PieGraphSection keys get an HTML tooltip headlined with the section
         * name followed by its non-null details, one per line; other keys use
         * the standard tooltip.
         */
        @Override
        public String generateToolTip(PieDataset dataset, Comparable key) {
            // Example: a section named Stocks with details {"10%", null, "500"} gives
            // <html><b>Stocks</b><br>10%<br>500<br></html>, with the null detail left out.
            if (key instanceof GraphSet.PieGraphSection) {
                GraphSet.PieGraphSection item = (GraphSet.PieGraphSection) key;
                StringBuffer sb = new StringBuffer("<html><b>");
                sb.append(item.toString());
                sb.append("</b><br>");
                String[] details = item.getDetails();
                for (String detail : details) {
                    if (detail != null) {
                        sb.append(detail);
                        sb.append("<br>");
                    }
                }
                sb.append("</html>");
                return sb.toString();
            } else {
                return super.generateToolTip(dataset, key);
            }
        }

    }

}
