/*
 * Builds a JFreeChart line chart of balance time series over a forecast window and wraps it in a
 * Swing ChartPanel. The constructor wires the DataSetManager's shared TimeSeriesCollection into an
 * XYPlot with a date axis, a balance axis and one line renderer, and re-colours series lines by
 * account whenever the dataset is reset. Any plot change redraws text annotations at the domain
 * crosshair, showing the date and each series' balance on that day. Horizontal balance markers are
 * kept per account UUID so they can be hidden, shown again or replaced one account at a time.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.moneyforesight.AccountTimeSeries;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class ForecastChart {

    private final MDColors colors;
    /**
     * Default-locale number format fixed at exactly two decimals, used for crosshair annotation
     * text; tooltips build their own formatter.
     */
    private final NumberFormat numberFormat2dp;


    private final JFreeChart chart;
    private final ChartPanel chartPanel;
    /**
     * Holds every account marker created, whether or not it is currently on the plot, so
     * setMarkersVisible can add them back after hiding.
     */
    private final Map<String, List<Marker>> currentAccountMarkersByAccountUUID =
        new HashMap<>();
    /**
     * One shared instance, so the exact object added by setZeroBalanceMarkerVisible(true) can
     * later be removed by identity.
     */
    private final Marker zeroBalanceMarker =
        new ValueMarker(0.0, Color.RED, new BasicStroke(1.0f));

    private final XYPlot plot;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private final TimeSeriesCollection timeseriesCollection;
    private final DataSetManager dataSetManager;
    private final XYLineAndShapeRenderer lineRenderer;
    private final NumberAxis balanceAxis;
    private final DateAxis dateAxis;

    /**
     * Starts false, so markers created before setMarkersVisible(true) are only stored in the map
     * and not drawn.
     */
    private boolean showMarkers;
    private boolean zeroBalanceMarkerVisible;
    /**
     * Used for annotation text of series that are not AccountTimeSeries, such as a total line;
     * changed by updateDisplayCurrency.
     */
    private CurrencyType displayCurrencyType;
    private final AccountHelper accountHelper;

    public ForecastChart(final CurrencyType baseCurrencyType,
        final DataSetManager datasetManager,
        final PelnoviaDateFormatter pelnoviaDateFormatter,
        final int axisFontSizeIncreaseInPixels,
        final Dimension preferredSize,
        final AccountHelper accountHelper
    ) {
        this.colors = MDColors.getSingleton();
        this.displayCurrencyType = baseCurrencyType;
        this.accountHelper = accountHelper;

        this.numberFormat2dp = NumberFormat.getNumberInstance();
        this.numberFormat2dp.setMinimumFractionDigits(2);
        this.numberFormat2dp.setMaximumFractionDigits(2);

        // The renderer, axes and collection must be assigned before createXYPlot, which reads
        // these fields.
        this.lineRenderer = createLineRenderer(baseCurrencyType.getPrefix());
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;
        this.dataSetManager = datasetManager;
        this.timeseriesCollection = datasetManager.getDataSet();
        this.balanceAxis =
            new NumberAxis("Balance (" + baseCurrencyType.getIDString() + ")");
        this.dateAxis = new DateAxis("Date");

        customiseAxis(this.balanceAxis, axisFontSizeIncreaseInPixels);
        customiseAxis(this.dateAxis, axisFontSizeIncreaseInPixels);

        this.plot = createXYPlot();
        // The chart must exist before createChartPanel, which styles this.chart's legend.
        this.chart = new JFreeChart(this.plot);
        this.chart.setBackgroundPaint(this.colors.homepageSectionBG);
        this.chartPanel = createChartPanel(preferredSize);

        // Account line colours are applied only when the dataset reports a reset, not here.
        this.dataSetManager.addResetListener(this::onDataSetReset);
    }

    private void onDataSetReset() {
        if (this.dataSetManager.isShowingTotalPlot()) {
            // When a total plot is shown, series 0 gets the fixed total-line colour; account
            // colours below may then apply per series index.
            this.lineRenderer.setSeriesPaint(0, Colors.CHART_TOTAL_PLOT_LINE);
        }

        // Also apply account colour paints to the lines
        Map<String, Integer> seriesIndexByAccountUUID =
            this.dataSetManager.getSeriesIndexByAccountUUID();
        seriesIndexByAccountUUID.forEach((accountUuid, seriesIndex) -> {
            Optional<Color> accountColor =
                this.accountHelper.getColorForAccountUuid(accountUuid);

            // Accounts with no colour keep whatever paint the renderer already has for that
            // series.
            accountColor.ifPresent(color ->
                this.lineRenderer.setSeriesPaint(seriesIndex, color));
        });
    }

    private XYLineAndShapeRenderer createLineRenderer(final String currencyPrefix) {
        XYToolTipGenerator toolTipGenerator = createToolTipGenerator(currencyPrefix);

        // Lines are drawn between points and no point shapes are drawn.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        // With auto-population off, every series uses the 3-pixel base stroke instead of
        // per-series strokes from the drawing supplier.
        renderer.setAutoPopulateSeriesStroke(false);
        renderer.setBaseStroke(
            new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        renderer.setBaseToolTipGenerator(toolTipGenerator);

        return renderer;
    }

    private XYToolTipGenerator createToolTipGenerator(final String currencyPrefix) {
        // Ensure that plot tooltips are localised and show currency and date
        String tooltipFormatString = "{0}: ({1}, " + currencyPrefix + " {2})";
        DateFormat tooltipDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        // Ensure that plot tooltips show monetary values to 2 decimal places
        NumberFormat numberFormatter = NumberFormat.getInstance();
        numberFormatter.setMinimumFractionDigits(2);
        numberFormatter.setMaximumFractionDigits(2);

        XYToolTipGenerator toolTipGenerator = new StandardXYToolTipGenerator(
            tooltipFormatString,
            tooltipDateFormat,
            numberFormatter);
        return toolTipGenerator;
    }

    private XYPlot createXYPlot() {
        XYPlot plot = new XYPlot(
            this.timeseriesCollection, this.dateAxis, this.balanceAxis, this.lineRenderer);
        plot.setDrawingSupplier(new CustomDrawingSupplier());
        // Unlocked, the crosshair sits at the clicked x position instead of snapping to the
        // nearest data item.
        plot.setDomainCrosshairLockedOnData(false);
        plot.setDomainCrosshairVisible(true);
        plot.setBackgroundPaint(this.colors.graphBGGradient);

        // Every plot change event redraws the annotations; they are added and removed with notify
        // set to false so those edits do not fire further change events and loop back here.
        plot.addChangeListener(event -> displayAnnotationsForCrosshair());
        return plot;
    }

    private void displayAnnotationsForCrosshair() {
        double crosshairXValue = this.plot.getDomainCrosshairValue();
        // Ignore an unset crosshair value
        if (crosshairXValue == 0) {
            return;
        }
        // Old labels are cleared first so only the current crosshair position is annotated.
        removeAllAnnotations();

        Date date = new Date((long) crosshairXValue);
        displayDateAnnotation(crosshairXValue, date);

        // Looks up each series by calendar day; a series with no item for that day gets no label.
        Day day = new Day(date);

        this.dataSetManager.forEachTimeSeries(
            timeSeries -> {
                TimeSeriesDataItem dataItem = timeSeries.getDataItem(day);
                if (dataItem != null) {
                    Number balance = dataItem.getValue();
                    String balanceText = getAnnotationText(timeSeries, balance.doubleValue());
                    XYTextAnnotation xyTextAnnotation =
                        new XYTextAnnotation(
                            balanceText,
                            crosshairXValue,
                            balance.doubleValue() + 30); // Offset above plot
                    xyTextAnnotation.setTextAnchor(TextAnchor.BASELINE_LEFT);
                    this.plot.addAnnotation(xyTextAnnotation, false);
                }
            });
    }

    private void displayDateAnnotation(final double crosshairXValue, final Date date) {

        String dateLabel = this.pelnoviaDateFormatter.format(date);

        // The date label is placed at the top of the balance data; with no data the range is null
        // and no date label is drawn.
        final Range dataRange = this.plot.getDataRange(this.balanceAxis);
        if (dataRange != null) {
            double upperBound = dataRange.getUpperBound();
            final XYTextAnnotation dateAnnotation =
                new XYTextAnnotation(
                    dateLabel, crosshairXValue, upperBound);
            this.plot.addAnnotation(
                dateAnnotation, false);
        }
    }

    private String getAnnotationText(final TimeSeries timeSeries, final double balance) {
        // Account series hold values in the reference currency, so the value is converted back to
        // the account's own currency before formatting; other series use the display currency.
        if (timeSeries instanceof AccountTimeSeries) {
            AccountTimeSeries accountTimeSeries = (AccountTimeSeries) timeSeries;
            double currencyValue =
                accountTimeSeries.convertRefCurrencyValueToAccountCurrencyValue(balance);
            return formatCurrency(currencyValue, accountTimeSeries.getCurrencyType());
        } else {
            return formatCurrency(balance, this.displayCurrencyType);
        }
    }

    /**
     * Wraps the two-decimal number in the currency's prefix and suffix; a null currency gives the
     * bare number, e.g. 1234.5 becomes "1,234.50", and with prefix "$" and an empty suffix,
     * "$1,234.50".
     */
    private String formatCurrency(final double amount, final CurrencyType currencyType) {
        final StringBuilder sb = new StringBuilder();
        if (currencyType != null) {
            sb.append(currencyType.getPrefix());
        }
        sb.append(this.numberFormat2dp.format(amount));
        if (currencyType != null) {
            sb.append(currencyType.getSuffix());
        }
        return sb.toString();
    }

    /**
     * Removal uses notify false so clearing labels does not fire a change event that would redraw
     * them.
     */
    private void removeAllAnnotations() {
        for (XYAnnotation annotation : this.plot.getAnnotations()) {
            this.plot.removeAnnotation(annotation, false);
        }
    }

    private ChartPanel createChartPanel(final Dimension preferredSize) {
        LegendTitle legend = this.chart.getLegend();
        // Legend styling is skipped when the chart has no legend.
        if (legend != null) {
            legend.setBackgroundPaint(this.colors.defaultBackground);
            legend.setFrame(new BlockBorder(this.colors.headerBorder));
            legend.setItemPaint(this.colors.defaultTextForeground);
        }
        ChartPanel chartPanel = new ChartPanel(this.chart);
        chartPanel.setBackground(this.colors.homePageAltBG);
        chartPanel.setPreferredSize(preferredSize);

        ChartMouseListener chartMouseListener = new ChartMouseListener() {
            @Override
            public void chartMouseMoved(final ChartMouseEvent event) {

            }

            @Override
            public void chartMouseClicked(final ChartMouseEvent event) {

                // Passes the panel's last recorded click point to the chart so the plot can handle
                // the click there; a resulting crosshair change then drives
                // displayAnnotationsForCrosshair through the plot listener.
                Point2D anchor = chartPanel.getAnchor();
                ForecastChart.this.chart.handleClick(
                    (int) anchor.getX(), (int) anchor.getY(), chartPanel.getChartRenderingInfo());
            }
        };
        chartPanel.addChartMouseListener(chartMouseListener);
        return chartPanel;
    }

    private void customiseAxis(final Axis axis, final int sizeIncreaseInPixels) {
        // Increase font on axis label and make it bold
        Font labelFont = axis.getLabelFont();
        int labelFontSize = labelFont.getSize();
        // Keeps the font family and makes it bold and larger, e.g. a 12-point label with an
        // increase of 2 becomes bold 14-point.
        Font newLabelFont = labelFont.deriveFont(Font.BOLD, labelFontSize + sizeIncreaseInPixels);
        axis.setLabelFont(newLabelFont);
        axis.setTickLabelPaint(this.colors.defaultTextForeground);
        axis.setLabelPaint(this.colors.defaultTextForeground);
    }

    public ChartPanel getChartPanel() {
        return this.chartPanel;
    }

    /**
     * The tooltip generator is rebuilt because the currency prefix is baked into its format
     * string; annotations already on screen keep the old currency until the next plot change.
     */
    public void updateDisplayCurrency(final CurrencyType displayCurrencyType) {
        NullArgumentException.throwIfNull(displayCurrencyType, "displayCurrencyType");
        this.displayCurrencyType = displayCurrencyType;
        String balanceAxisLabel = "Balance (" + displayCurrencyType.getIDString() + ")";
        this.balanceAxis.setLabel(balanceAxisLabel);
        final String currencyPrefix = displayCurrencyType.getPrefix();
        this.lineRenderer.setBaseToolTipGenerator(createToolTipGenerator(currencyPrefix));
    }

    public void setFutureDate(final LocalDate futureDate) {

        // Sets the date axis to run from today to futureDate, padded on each side by one fifteenth
        // of the span. For 150 days ahead the buffer is 10, so the axis runs from 10 days before
        // today to 10 days past futureDate; spans under 15 days get no padding, and a past date
        // gives a negative or zero buffer by truncating division.
        long numberOfDays =
            ChronoUnit.DAYS.between(LocalDate.now(), futureDate);
        long buffer = numberOfDays / 15;
        LocalDate minimumLocalDate =
            LocalDate.now().minusDays(buffer);
        LocalDate maximumLocalDate =
            futureDate.plusDays(buffer);

        this.dateAxis.setMinimumDate(DateUtil.getDateFor(minimumLocalDate));
        this.dateAxis.setMaximumDate(DateUtil.getDateFor(maximumLocalDate));
    }

    /**
     * Every existing account marker is taken off the plot and forgotten before the new set is
     * created.
     */
    public void resetAccountMarkers(final List<AccountMarkers> markers) {
        removeAllAccountMarkers();
        displayMarkers(markers);
    }

    private void displayMarkers(final List<AccountMarkers> markers) {
        for (AccountMarkers accountMarkers : markers) {
            for (AccountMarkerInfo markerInfo : accountMarkers.getMarkerInfos()) {
                // Each account's series index is passed on so its markers take that series' line
                // colour.
                displayMarker(markerInfo, accountMarkers.getSeriesIndex());
            }
        }
    }

    private void removeAllAccountMarkers() {
        hideAllAccountMarkers();
        this.currentAccountMarkersByAccountUUID.clear();
    }

    /**
     * Only takes markers off the plot; the map keeps them so they can be shown again.
     */
    private void hideAllAccountMarkers() {
        this.currentAccountMarkersByAccountUUID.values().forEach(this::removeMarkers);
    }

    private void removeMarkers(final List<Marker> markers) {
        markers.forEach(this.plot::removeRangeMarker);
    }

    private void displayMarker(final AccountMarkerInfo markerInfo, final int seriesIndex) {
        String accountUUID = markerInfo.getAccountUUID();
        double amount = markerInfo.getAmount();
        // A range marker draws a horizontal line at this balance, labelled with the marker's name
        // at the plot's right edge.
        ValueMarker marker = new ValueMarker(amount);
        marker.setLabel(markerInfo.getName());
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
        marker.setLabelAnchor(RectangleAnchor.RIGHT);
        marker.setStroke(new BasicStroke(1));

        Paint paint = this.lineRenderer.lookupSeriesPaint(seriesIndex);

        // If no series paint is found, the marker keeps its default paint.
        if (paint != null) {
            marker.setPaint(paint);
        }

        if (this.showMarkers) {
            this.plot.addRangeMarker(marker);
        }

        // Associate marker with account id
        List<Marker> accountMarkers = getMarkersForAccount(accountUUID);
        accountMarkers.add(marker);
    }

    private List<Marker> getMarkersForAccount(final String accountUUID) {
        return this.currentAccountMarkersByAccountUUID.computeIfAbsent(
            accountUUID, k -> new ArrayList<>());
    }

    public void updateMarkersForAccount(final Account account,
        final AccountMarkers markers) {

        // Drops this account's old markers from both the map and the plot, then creates the new
        // ones, which go on the plot only if markers are currently shown.
        String accountUUID = account.getUUID();
        List<Marker> existingMarkers =
            this.currentAccountMarkersByAccountUUID.remove(accountUUID);
        if (existingMarkers != null) {
            removeMarkers(existingMarkers);
        }
        displayMarkers(Collections.singletonList(markers));
    }

    public void setZeroBalanceMarkerVisible(final boolean visible) {
        this.zeroBalanceMarkerVisible = visible;
        if (visible) {
            this.plot.addRangeMarker(this.zeroBalanceMarker);
        } else {
            this.plot.removeRangeMarker(this.zeroBalanceMarker);
        }
    }

    public boolean isZeroBalanceMarkerVisible() {
        return this.zeroBalanceMarkerVisible;
    }

    public void setMarkersVisible(final boolean visible) {
        // Returning early when nothing changes keeps the same markers from being added to the plot
        // twice.
        if (this.showMarkers == visible) {
            return;
        }
        this.showMarkers = visible;
        if (this.showMarkers) {
            for (List<Marker> markers :
                this.currentAccountMarkersByAccountUUID.values()) {
                markers.forEach(this.plot::addRangeMarker);
            }
        } else {
            hideAllAccountMarkers();
        }
    }

    public boolean isMarkersVisible() {
        return this.showMarkers;
    }
}
