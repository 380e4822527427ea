/*
 * Draws a JFreeChart line chart of the series in a reminder review collection, with dates on the x
 * axis and amounts on the y axis. Series colours are set again by series key ("Reminders",
 * "Actual") whenever the collection changes. Every plot change rebuilds text annotations at the
 * domain crosshair: the date at the top of the data range, and each series' value for that day.
 * Public methods let callers relabel the amount axis and tooltips for another currency, and change
 * the title.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.moneyforesight.AccountTimeSeries;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart.CustomDrawingSupplier;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Date;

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
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.ui.TextAnchor;

public class ReminderReviewChart {

    /**
     * Also serves as the prefix of the dated title built in updateChartTitle.
     */
    private static final String DEFAULT_CHART_TITLE = "Reminder Review Chart";

    private final MDColors colors = MDColors.getSingleton();
    /**
     * Uses the default locale's number format with exactly two fraction digits, so 1234.5 becomes
     * "1,234.50" in an English locale. Used for annotation labels.
     */
    private final NumberFormat numberFormat2dp;
    private final JFreeChart chart;
    private final ChartPanel chartPanel;
    private final XYPlot plot;
    private final ReminderReviewTimeSeriesCollection reminderReviewTimeSeriesCollection;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private final XYLineAndShapeRenderer lineRenderer;
    private final NumberAxis balanceAxis;
    private final DateAxis dateAxis;
    private boolean showMarkers;

    /**
     * Uses the default title and title font, no axis font enlargement, a preferred size of 100 by
     * 300, and no minimum size.
     */
    public ReminderReviewChart(CurrencyType baseCurrencyType,
                               ReminderReviewTimeSeriesCollection reminderReviewTimeSeriesCollection,
                               PelnoviaDateFormatter pelnoviaDateFormatter) {
        this(DEFAULT_CHART_TITLE, baseCurrencyType, reminderReviewTimeSeriesCollection,
                pelnoviaDateFormatter, JFreeChart.DEFAULT_TITLE_FONT, 0, new Dimension(100, 300), null);
    }

    /**
     * The order of construction matters. The renderer and both axes must exist before createXYPlot
     * uses them, and the plot before the chart. The chart must exist before createChartPanel,
     * because that method reads the chart's legend.
     */
    public ReminderReviewChart(String chartTitle,
                               CurrencyType baseCurrencyType,
                               ReminderReviewTimeSeriesCollection reminderReviewTimeSeriesCollection,
                               PelnoviaDateFormatter pelnoviaDateFormatter,
                               Font chartTitleFont,
                               int axisFontSizeIncreaseInPixels,
                               Dimension chartPreferredSize,
                               Dimension chartMinimumSize) {
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;
        numberFormat2dp = NumberFormat.getNumberInstance();
        numberFormat2dp.setMinimumFractionDigits(2);
        numberFormat2dp.setMaximumFractionDigits(2);
        lineRenderer = createLineRenderer(baseCurrencyType.getPrefix());
        this.reminderReviewTimeSeriesCollection = reminderReviewTimeSeriesCollection;
        balanceAxis = new NumberAxis("Amount (" + baseCurrencyType.getIDString() + ")");
        dateAxis = new DateAxis("Date");
        dateAxis.setAutoRange(true);
        customiseAxis(balanceAxis, axisFontSizeIncreaseInPixels);
        customiseAxis(dateAxis, axisFontSizeIncreaseInPixels);
        plot = createXYPlot();
        boolean legend = true;
        // The legend is turned on here, so createChartPanel finds a legend to style.
        chart = new JFreeChart(chartTitle, chartTitleFont, plot, legend);
        chart.setBackgroundPaint(colors.homepageSectionBG);
        chartPanel = createChartPanel(chartPreferredSize, chartMinimumSize);
        // A series' index can change as series are added or removed, so colours are looked up
        // again by key on every dataset change instead of being fixed once.
        this.reminderReviewTimeSeriesCollection.addChangeListener(event -> {
            setSeriesColor("Reminders", colors.graphData1);
            setSeriesColor("Actual", colors.graphData2);
        });
    }

    private void setSeriesColor(String seriesKey, Color seriesColor) {
        int seriesIndex = reminderReviewTimeSeriesCollection.getSeriesIndex(seriesKey);
        // getSeriesIndex returns -1 for a key not in the collection. That series is skipped and
        // its colour is left unchanged.
        if (seriesIndex != -1)
            lineRenderer.setSeriesPaint(seriesIndex, seriesColor);
    }

    private XYLineAndShapeRenderer createLineRenderer(String currencyPrefix) {
        final XYToolTipGenerator toolTipGenerator = createToolTipGenerator(currencyPrefix);
        // Draws lines without point shapes. With auto-populate turned off, every series uses the
        // 3-pixel base stroke instead of a stroke chosen per series.
        final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setAutoPopulateSeriesStroke(false);
        renderer.setBaseStroke(new BasicStroke(3.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        renderer.setBaseToolTipGenerator(toolTipGenerator);
        return renderer;
    }

    private XYToolTipGenerator createToolTipGenerator(String currencyPrefix) {
        // {0} is the series key, {1} the x value shown through the short date format, and {2} the
        // y value with two decimals. The result looks like "Actual: (<short date>, $ 1,234.50)".
        String tooltipFormatString = "{0}: ({1}, " + currencyPrefix + " {2})";
        DateFormat tooltipDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        NumberFormat numberFormatter = NumberFormat.getInstance();
        numberFormatter.setMinimumFractionDigits(2);
        numberFormatter.setMaximumFractionDigits(2);
        return new StandardXYToolTipGenerator(tooltipFormatString, tooltipDateFormat, numberFormatter);
    }

    private XYPlot createXYPlot() {
        XYPlot plot = new XYPlot(reminderReviewTimeSeriesCollection.getDataSet(), dateAxis, balanceAxis, lineRenderer);
        plot.setDrawingSupplier(new CustomDrawingSupplier());
        plot.setDomainCrosshairLockedOnData(false);
        plot.setDomainCrosshairVisible(true);
        plot.setBackgroundPaint(colors.graphBGGradient);
        // Any plot change, including moving the crosshair, rebuilds the annotations. They are
        // added and removed with notify set to false, so the rebuild does not fire another change
        // event and call this listener again.
        plot.addChangeListener(event -> displayAnnotationsForCrosshair());
        return plot;
    }

    private void displayAnnotationsForCrosshair() {
        final double crosshairXValue = plot.getDomainCrosshairValue();
        // A crosshair value of 0 is taken to mean no crosshair position yet. In that case the
        // existing annotations are left as they are.
        if (crosshairXValue == 0)
            return;
        removeAllAnnotations();
        // On a DateAxis the crosshair x value is epoch milliseconds, so it converts directly to a
        // Date.
        final Date date = new Date((long) crosshairXValue);
        displayDateAnnotation(crosshairXValue, date);
        // The Day is used to look up each series' data item for the crosshair's calendar day. A
        // series with no item on that day gets no label.
        final Day day = new Day(date);
        reminderReviewTimeSeriesCollection.forEachTimeSeries(timeSeries -> {
            final TimeSeriesDataItem dataItem = timeSeries.getDataItem(day);
            if (dataItem != null) {
                final Number balance = dataItem.getValue();
                final String balanceText = getAnnotationText(timeSeries, (Double) balance);
                // The label sits 30 data units, not pixels, above the series value at the
                // crosshair x. The baseline-left anchor makes the text run rightward from the
                // crosshair line.
                final XYTextAnnotation xyTextAnnotation = new XYTextAnnotation(balanceText, crosshairXValue, (Double) balance + 30);
                xyTextAnnotation.setTextAnchor(TextAnchor.BASELINE_LEFT);
                plot.addAnnotation(xyTextAnnotation, false);
            }
        });

    }

    private void displayDateAnnotation(double crosshairXValue, Date date) {
        final String dateLabel = pelnoviaDateFormatter.format(date);
        // The date label is placed at the top of the amount axis' data range. When the plot has no
        // data the range is null and no date label is shown.
        final Range dataRange = plot.getDataRange(balanceAxis);
        if (dataRange != null) {
            final double upperBound = dataRange.getUpperBound();
            final XYTextAnnotation dateAnnotation = new XYTextAnnotation(dateLabel, crosshairXValue, upperBound);
            plot.addAnnotation(dateAnnotation, false);
        }
    }

    private String getAnnotationText(TimeSeries timeSeries, double balance) {
        // Values from an AccountTimeSeries are passed through that series' conversion method and
        // formatted in the series' own currency. Every other series is formatted in the
        // collection's reference currency.
        if (timeSeries instanceof AccountTimeSeries) {
            AccountTimeSeries accountTimeSeries = (AccountTimeSeries) timeSeries;
            final double currencyValue = accountTimeSeries.convertRefCurrencyValueToAccountCurrencyValue(balance);
            return formatCurrency(currencyValue, accountTimeSeries.getCurrencyType());
        }
        final CurrencyType referenceCurrencyType = reminderReviewTimeSeriesCollection.getReferenceCurrencyType();
        return formatCurrency(balance, referenceCurrencyType);
    }

    /**
     * A null currency gives the bare two-decimal number. Otherwise prefix and suffix surround it,
     * so a "$" prefix and 1234.5 give "$1,234.50" in an English locale.
     */
    private String formatCurrency(double amount, CurrencyType currencyType) {
        final StringBuilder sb = new StringBuilder();
        if (currencyType != null)
            sb.append(currencyType.getPrefix());
        sb.append(numberFormat2dp.format(amount));
        if (currencyType != null)
            sb.append(currencyType.getSuffix());
        return sb.toString();
    }

    private void removeAllAnnotations() {
        // Each annotation is removed with notify set to false, so clearing them does not trigger
        // another round of annotation rebuilding.
        for (Object xyAnnotation : plot.getAnnotations())
            plot.removeAnnotation((XYAnnotation) xyAnnotation, false);
    }

    private ChartPanel createChartPanel(Dimension preferredSize, Dimension minimumSize) {
        final LegendTitle legend = chart.getLegend();
        // The legend is null when the chart was built without one, so styling is skipped in that
        // case.
        if (legend != null) {
            legend.setBackgroundPaint(colors.defaultBackground);
            legend.setFrame(new BlockBorder(colors.headerBorder));
            legend.setItemPaint(colors.defaultTextForeground);
        }
        final ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.setPreferredSize(preferredSize);
        chartPanel.setMinimumSize(minimumSize);
        // Only clicks are acted on. Mouse movement is left empty, so hovering does not move the
        // crosshair or change the annotations.
        chartPanel.addChartMouseListener(new ChartMouseListener() {
            @Override
            public void chartMouseMoved(ChartMouseEvent event) {
            }

            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
                // Hands the panel's last anchor point and rendering info to the chart's click
                // handling. The coordinates are truncated to whole pixels.
                final Point2D anchor = chartPanel.getAnchor();
                final int x = (int) anchor.getX();
                final int y = (int) anchor.getY();
                ReminderReviewChart.this.chart.handleClick(x, y, chartPanel.getChartRenderingInfo());
            }
        });
        return chartPanel;
    }

    private void customiseAxis(Axis axis, int sizeIncreaseInPixels) {
        final Font labelFont = axis.getLabelFont();
        final int labelFontSize = labelFont.getSize();
        // Makes the axis label bold and enlarges it by the given number of points. For example, a
        // 12-point label with an increase of 2 becomes 14. An increase of 0 keeps the size and
        // only makes the label bold.
        final Font newLabelFont = labelFont.deriveFont(Font.BOLD, labelFontSize + sizeIncreaseInPixels);
        axis.setLabelFont(newLabelFont);
        axis.setTickLabelPaint(colors.defaultTextForeground);
        axis.setLabelPaint(colors.defaultTextForeground);
    }

    public ChartPanel getChartPanel() {
        return chartPanel;
    }

    /**
     * Changes only the axis label and the tooltip currency prefix. Plotted values are not
     * converted, and annotation labels keep using each series' currency or the reference currency.
     */
    public void updateDisplayCurrency(CurrencyType displayCurrencyType) {
        NullArgumentException.throwIfNull(displayCurrencyType, "displayCurrencyType");
        final String balanceAxisLabel = "Balance (" + displayCurrencyType.getIDString() + ")";
        balanceAxis.setLabel(balanceAxisLabel);
        final String currencyPrefix = displayCurrencyType.getPrefix();
        lineRenderer.setBaseToolTipGenerator(createToolTipGenerator(currencyPrefix));
    }

    /**
     * Builds a title covering today through futureDate, with both dates in the user's short date
     * format, and two spaces before the bracketed range.
     */
    public void updateChartTitle(LocalDate futureDate) {
        NullArgumentException.throwIfNull(futureDate, "futureDate");
        final LocalDate startDate = LocalDate.now();
        final String startDateString = pelnoviaDateFormatter.format(startDate);
        final String futureDateString = pelnoviaDateFormatter.format(futureDate);
        final String title = DEFAULT_CHART_TITLE + "  (" + startDateString + " to " + futureDateString + ")";
        chart.setTitle(title);
    }

    /**
     * Replaces the whole title text, with no date range added.
     */
    public void setChartTitle(String title) {
        chart.setTitle(title);
    }

}
