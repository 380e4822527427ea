/*
 * Builds and shows up to two JFreeChart charts from a GraphSet: an XY chart of the main dataset
 * and a pie chart. Each chart sits in a ChartPanel, and a private layout manager stacks the pie
 * above the main chart when both exist. setGraph must run before printing, saving or toggling 3D,
 * because those read graphSet and the built charts. Each call rebuilds everything and passes a
 * key-to-paint map from the main-chart build to the pie build, so linked pie sections share
 * colours. renderGraphs redraws the same charts below a title line for image export, PNG saving
 * and MDPrintable printing, and the nested renderer, tooltip and format classes use the currency
 * and the decimal character read once at construction.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.awt.graph.ColorEnumerator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 *  Component used to display a chart.
 */
public class GraphViewer extends JPanel implements MDPrintable {
  /**
   * Centred on (0,0) so the renderer places it on each data point, 5 units across; one instance is
   * shared by every series of every chart.
   */
  private static final Shape circleShape = new Ellipse2D.Float(-2.5f, -2.5f, 5.0f, 5.0f);

  /**
   * Null until setGraph is called; getTitle, setThreeD and renderGraphs read it directly, so they
   * expect setGraph to have run first.
   */
  private GraphSet graphSet = null;
  /**
   * A chart and its panel stay null when the set lacks that dataset; the layout manager and
   * renderGraphs choose their split by which of these are null.
   */
  private JFreeChart pieGraph = null;
  private JFreeChart mainGraph = null;
  private ChartPanel piePanel = null;
  private ChartPanel mainPanel = null;
  private PelnoviaGUI mdGUI;
  /**
   * Read once in the constructor and used by every currency format and tooltip, so a later
   * preference change reaches this viewer only when a new one is built.
   */
  private final char dec;

  /**
   * mdGUI must already return preferences, because the decimal character is read here before
   * anything else.
   */
  public GraphViewer(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.dec = mdGUI.getPreferences().getDecimalChar();
    // The layout manager places the panels from the piePanel and mainPanel fields, not from the
    // order or constraints of the children.
    setLayout(new GraphLayoutManager());
    setBackground(Color.white);
  }

  public GraphSet getGraphSet() { return graphSet; }

  /**
   *  Set the graph to show.
   */
  public void setGraph(GraphSet graphSet) {
    // Rebuilds all child components on every call, so nothing from the previous set survives. The
    // legend goes on the main chart when there is no pie, else on the pie. It appears only when
    // the set asks for one.
    this.graphSet = graphSet;
    // Old ChartPanels must leave the container here, because the layout manager only positions the
    // panels held in the fields.
    removeAll();
    pieGraph = null;
    mainGraph = null;
    piePanel = null;
    mainPanel = null;
    // Either dataset may be null; with both null the viewer stays empty.
    XYDataset mainModel = graphSet.getMainGraph();
    PieDataset pieModel = graphSet.getPieGraph();
    // buildMainChart fills this and buildPieChart reads it, so the main chart must be built before
    // the pie.
    HashMap<Comparable, Paint> mainColors = new HashMap<Comparable, Paint>();
    if (mainModel != null) {
      // When a pie exists, it carries the subtitle and the legend instead of the main chart.
      mainGraph = buildMainChart(mainModel, pieModel == null && graphSet.showKey(),
                                 pieModel == null ? graphSet.getSubTitle() : null, mainColors);
      mainPanel = makePanel(mainGraph);
    }
    if (pieModel != null) {
      pieGraph = buildPieChart(pieModel, mainColors);
      piePanel = makePanel(pieGraph);
    }
    // Add components
    if (mainPanel != null)
      add(mainPanel);
    // The order of adding doesn't change placement, since the layout sets every bound explicitly.
    if (piePanel != null)
      add(piePanel);
    // revalidate makes the layout manager size the new panels; repaint then draws them.
    revalidate();
    repaint();
  }

  /**
   * Picks the factory by dataset class, sets the currency format of the value axis and fills
   * mainColors with each series key and its paint.
   */
  private JFreeChart buildMainChart(XYDataset mainModel, boolean showLegend, String subTitleStr,
                                    HashMap<Comparable, Paint> mainColors) {
    JFreeChart chart;
    // The ChartFactory methods give the same chart type but take different dataset classes.
    if (mainModel instanceof TimeTableXYDataset) {
      // The default domain axis is replaced with a DateAxis without margins, so the stacked areas
      // reach both edges of the plot.
      chart = ChartFactory.createStackedXYAreaChart(null, null, null, (TimeTableXYDataset) mainModel,
                                                    PlotOrientation.VERTICAL, showLegend, true, false);
      DateAxis xAxis = new DateAxis(null);
      xAxis.setLowerMargin(0d);
      xAxis.setUpperMargin(0d);
      ((XYPlot) chart.getPlot()).setDomainAxis(xAxis);
    } else if (mainModel instanceof TimeSeriesCollection) {
      chart = ChartFactory.createTimeSeriesChart(null, null, null, mainModel, showLegend, true, false);
      if (graphSet.getShowBarChart()) {
        // The renderer colours by reading this same bar data, so it must be the collection put at
        // dataset index 1 below.
        XYBarRenderer barRenderer = new DifferenceBarRenderer(graphSet.getBarData());
        barRenderer.setBaseToolTipGenerator(new BarChartToolTipGenerator(mdGUI.getStr("bdgt_diff")));
        XYPlot plot = (XYPlot) chart.getPlot();
        // Index 1 keeps the bars apart from the primary series, whose renderer, got through
        // plot.getRenderer(), is the one styled below.
        plot.setDataset(1, graphSet.getBarData());
        plot.setRenderer(1, barRenderer);
      }
    } else {
      chart = ChartFactory.createXYLineChart(null, null, null, mainModel, PlotOrientation.VERTICAL,
                                             showLegend, true, false);
    }
    // An empty subtitle is treated the same as none.
    if (subTitleStr != null && subTitleStr.length() > 0) {
      chart.addSubtitle(new TextTitle(subTitleStr));
    }
    chart.setBackgroundPaint(Color.white);

    XYPlot plot = (XYPlot) chart.getPlot();
    CurrencyType curr = graphSet.getCurrency();
    // An explicit currency from the GraphSet takes precedence; otherwise the first series decides
    // the axis currency.
    if (curr == null && mainModel.getSeriesCount() > 0) {
      // Only the first series decides: if series 0 is a LineGraphSection with a currency, the
      // whole axis is labelled in that currency.
      Comparable mainKey = mainModel.getSeriesKey(0);
      if (mainKey instanceof GraphSet.LineGraphSection) {
        curr = ((GraphSet.LineGraphSection) mainKey).currency;
      }
    }
    ValueAxis yAxis = plot.getRangeAxis();
    // Only a NumberAxis takes a format override; any other axis keeps its default tick labels.
    if (curr != null && yAxis instanceof NumberAxis) {
      ((NumberAxis) yAxis).setNumberFormatOverride(new CurrencyNumberFormat(curr));
    }

    // Records each series paint by series key so the pie can reuse it.
    ColorEnumerator colorEnum = new ColorEnumerator();
    // One round-capped 2-pixel stroke, shared by every series.
    Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    XYItemRenderer existing = plot.getRenderer();
    // Without an AbstractXYItemRenderer no paints are set or recorded, so the pie keeps its
    // default section colours.
    if (existing instanceof AbstractXYItemRenderer) {
      AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) existing;
      renderer.setBaseToolTipGenerator(new TimeSeriesToolTipGenerator());
      for (int i = 0; i < mainModel.getSeriesCount(); i++) {
        Paint seriesPaint = colorEnum.nextColor();
        renderer.setSeriesPaint(i, seriesPaint);
        renderer.setSeriesStroke(i, stroke);
        renderer.setSeriesShape(i, circleShape);
        mainColors.put(mainModel.getSeriesKey(i), seriesPaint);
      }
    }
    // Draws the filled circle markers at each point of line charts.
    if (existing instanceof XYLineAndShapeRenderer) {
      ((XYLineAndShapeRenderer) existing).setBaseShapesVisible(true);
      ((XYLineAndShapeRenderer) existing).setBaseShapesFilled(true);
    }
    plot.setBackgroundPaint(Color.white);
    plot.setDomainGridlinePaint(Color.lightGray);
    plot.setRangeGridlinePaint(Color.lightGray);
    plot.setOutlineVisible(false);
    // Zero padding lets the chart fill its ChartPanel.
    chart.setPadding(new RectangleInsets(0, 0, 0, 0));
    chart.setBorderVisible(false);
    return chart;
  }

  /**
   * Chooses 2D or 3D from the set, shows either a legend or labels in the plot, and copies
   * main-series paints onto linked sections.
   */
  private JFreeChart buildPieChart(PieDataset pieModel, HashMap<Comparable, Paint> mainColors) {
    JFreeChart chart = graphSet.getShowIn3D()
        ? ChartFactory.createPieChart3D(null, pieModel, false, true, false)
        : ChartFactory.createPieChart(null, pieModel, false, true, false);
    PiePlot plot = (PiePlot) chart.getPlot();
    // Keeps the pie round even when its panel isn't square.
    plot.setCircular(true);
    String subTitle = graphSet.getSubTitle();
    if (subTitle != null && subTitle.length() > 0) {
      chart.addSubtitle(new TextTitle(subTitle));
    }
    if (graphSet.showKey()) {
      addLegend(plot, chart);
    } else {
      // In this pattern {0} is the section key and {2} its percentage of the total.
      plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
    }
    // A pie section linked to a series of the main graph gets the paint of that series.
    for (int i = 0; i < pieModel.getItemCount(); i++) {
      Comparable key = pieModel.getKey(i);
      if (key instanceof GraphSet.PieGraphSection) {
        Comparable linked = ((GraphSet.PieGraphSection) key).linkedSeriesKey;
        // A section whose linked series is absent from the main chart, or that has no main chart
        // at all, keeps the default paint.
        if (linked != null && mainColors.containsKey(linked)) {
          plot.setSectionPaint(key, mainColors.get(linked));
        }
      }
    }
    // The first section starts at 135 degrees.
    plot.setStartAngle(135);
    plot.setInsets(new RectangleInsets(4, 4, 4, 4));
    plot.setToolTipGenerator(new PieChartToolTipGenerator());
    plot.setLegendLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
    plot.setInteriorGap(0.05d);
    // A null shadow paint turns the pie's drop shadow off.
    plot.setShadowPaint(null);
    plot.setOutlineVisible(false);
    plot.setBackgroundPaint(null);
    chart.setBackgroundPaint(Color.white);
    chart.setPadding(new RectangleInsets(4, 4, 4, 4));
    chart.setBorderVisible(false);
    return chart;
  }

  /**
   * The pie is created without a legend, so this builds its own LegendTitle and attaches it to the
   * chart.
   */
  private void addLegend(PiePlot plot, JFreeChart chart) {
    // The legend shows the names, so the labels in the plot are left out.
    plot.setLabelGenerator(null);
    Arrangement arrangement;
    RectangleEdge edge;
    // A vertical graph stacks the legend items in a column below the pie; otherwise they go to
    // the right.
    if (graphSet.isVertical()) {
      arrangement = new ColumnArrangement();
      edge = RectangleEdge.BOTTOM;
    } else {
      arrangement = new FlowArrangement();
      edge = RectangleEdge.RIGHT;
    }
    // The plot is the legend's item source; the chosen arrangement applies to its items.
    LegendTitle legend = new LegendTitle(plot, arrangement, new ColumnArrangement());
    // Margin only on the right, 12 units, while the padding keeps the items off the frame.
    legend.setMargin(0d, 0d, 0d, 12d);
    legend.setPadding(8d, 12d, 8d, 12d);
    legend.setFrame(new LineBorder());
    legend.setItemLabelPadding(new RectangleInsets(6, 6, 6, 6));
    legend.setPosition(edge);
    legend.setBackgroundPaint(null);
    // A graph may supply its own legend items (e.g. with details), copied from the plot's.
    LegendItemSource[] sources = legend.getSources();
    LegendItemCopier copier = graphSet.getLegendCopier();
    // The copier takes the plot's place as the only source, so the legend shows whatever items the
    // copier returns; without a copier the plot's own items appear.
    if (copier != null && sources != null && sources.length > 0) {
      copier.copyFrom(sources[0]);
      legend.setSources(new LegendItemSource[] { copier });
    }
    chart.addLegend(legend);
  }

  /**
   * The false argument turns off the ChartPanel off-screen buffer; above 2048x1536 or below 32x32
   * the chart is drawn at the limit and scaled to the panel.
   */
  private ChartPanel makePanel(JFreeChart chart) {
    ChartPanel panel = new ChartPanel(chart, false);
    // Tooltips show at once and stay until the mouse leaves.
    panel.setInitialDelay(0);
    panel.setReshowDelay(0);
    panel.setDismissDelay(Integer.MAX_VALUE);
    panel.setMaximumDrawWidth(2048);
    panel.setMaximumDrawHeight(1536);
    panel.setMinimumDrawWidth(32);
    panel.setMinimumDrawHeight(32);
    panel.setMouseZoomable(true);
    return panel;
  }
  
  /**
   * Stores the flag on the set and rebuilds both charts; only the pie uses it.
   */
  public void setThreeD(boolean toggleOn) {
    graphSet.setShowIn3D(toggleOn);
    setGraph(graphSet);
  }

  /**
   *  The graph as drawn now (the size of this viewer) in an image, or null before it is laid out.
   */
  public BufferedImage getGraphAsImage() {
    // Width or height is zero until the viewer has been laid out, hence the null result.
    Dimension sz = getSize();
    if (sz.width <= 0 || sz.height <= 0) {
      return null;
    }
    BufferedImage img = new BufferedImage(sz.width, sz.height, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, sz.width, sz.height);
    // The title line is drawn inside this same size, so the charts get the height minus one header
    // line.
    renderGraphs(g, sz.width, sz.height);
    g.dispose();
    return img;
  }


  /**
   *  Draw the graph onto an image and save it to an output stream in PNG format (the save
   *  dialog in GraphReportUtil names the file .png), or throw an exception.
   */
  public void saveGraph(OutputStream out) throws Exception {
    Dimension sz = getSize();
    // 30 extra pixels of height are added; renderGraphs still takes its header line out of that
    // height, so the charts get the screen height plus 30, less the header.
    BufferedImage img = new BufferedImage(sz.width, sz.height+30, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, sz.width, sz.height+30);
    renderGraphs(g, sz.width, sz.height+30);
    ImageIO.write(img, "png", out);
  }

  public boolean usesWholePage() {
    return false;
  }

  /**
   * Landscape when at most one chart exists (both null also gives true); portrait only when the
   * pie and main chart are stacked.
   */
  public boolean isLandscape() {
    if (mainGraph==null)
      return true;
    if (pieGraph==null)
      return true;
    return false;
  }

  public String getTitle() {
    return graphSet.getTitle();
  }

  /**
   * Draws everything at once on the given page size and returns false; the page index and pixel
   * arguments aren't used.
   */
  public boolean printPage(Graphics g, int pageZeroBased, double wd, double ht, int pixels) {
    renderGraphs(g, (int)wd, (int)ht);
    return false;
  }

  public String getSettingsKey() { return "graphs"; }

  /**
   * Draws a title header in the print font, bold and 2 points larger, then the charts below it.
   * With ascent 12 and descent 3, lineHeight is 17, the title baseline sits at y 14 and the charts
   * start at y 17.
   */
  private void renderGraphs(Graphics g, int wd, int ht) {
    try {
      try {
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        Font currentFont = g.getFont();
        String fontName = prefs.getSetting("print.font_name",
                                              currentFont.getName());
        int fontSize = prefs.getIntSetting("print.font_size", 10);
        g.setFont(new Font(fontName, Font.BOLD, fontSize+2));
      } catch (Exception e) {
        System.err.println((new StringBuffer("Warning: unable to set preferred font: ")).append(e).toString());
      }
      FontMetrics fm = g.getFontMetrics();
      int lineHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;
      int hdrHeight = lineHeight;
      g.setColor(Color.black);
      int currentX = 5;
      int currentY = lineHeight-fm.getMaxDescent();
      String title = graphSet.getTitle();
      if (title != null && title.length() > 0) {
        g.drawString(title, currentX, currentY);
        currentX += fm.stringWidth(title) + 5;
      }
      // Draw the pie chart (with its key) and the main graph if they exist
      int gh = ht-hdrHeight;
      Graphics2D g2 = (Graphics2D) g;
      // With both charts each gets gh/2; for gh 401 both get 200 and the bottom pixel row stays
      // blank.
      if (pieGraph==null) {
        // Main graph only. Draw it and call it a day
        if (mainGraph != null) {
          mainGraph.draw(g2, new Rectangle(0, hdrHeight, wd, gh));
        }
      }
      else if (mainGraph==null) {
        pieGraph.draw(g2, new Rectangle(0, hdrHeight, wd, gh));
      }
      else {
        // pie chart + key in the upper half, the main graph in the lower half
        pieGraph.draw(g2, new Rectangle(0, hdrHeight, wd, gh/2));
        mainGraph.draw(g2, new Rectangle(0, (gh/2)+hdrHeight, wd, gh/2));
      }
    } catch (Exception e) {
      // Any drawing failure is shown as a message, not thrown, so saveGraph still writes whatever
      // image was drawn.
      mdGUI.showErrorMessage((new StringBuffer(String.valueOf(mdGUI.getStr("save_graph_err")))).append(e).toString());
    }
  }
  
  private class GraphLayoutManager implements LayoutManager {
    public void addLayoutComponent(String id, Component comp) {
    }
    public void layoutContainer(Container parent) {
      Dimension sz = parent.getSize();
      Insets insets = parent.getInsets();
      // Usable size inside the insets; all bounds below are relative to it.
      int wd = sz.width-(insets.left+insets.right);
      int ht = sz.height-(insets.top+insets.bottom);
      if (piePanel==null) {
        // Main graph only
        if (mainPanel != null) {
          mainPanel.setBounds(insets.left, insets.top, wd, ht);
        }
      }
      else {
        // A pie without a main chart takes the full inner height.
        int pieHt = ht;
        if (mainPanel!=null) {
          // When a main graph is present, it takes the bottom half and the pie the top half.
          pieHt = ht/2;
          // For ht 451 both halves are 225, the main panel starts 225 below the top and the last
          // pixel row is left empty.
          mainPanel.setBounds(insets.left, insets.top+pieHt, wd, pieHt);
        }
        piePanel.setBounds(insets.left, insets.top, wd, pieHt);
      }
    }
    /**
     * Fixed sizes, independent of which charts are present.
     */
    public Dimension minimumLayoutSize(Container parent) {
      return new Dimension(20,20);
    }
    public Dimension preferredLayoutSize(Container parent) {
      return new Dimension(500,450);
    }
    public void removeLayoutComponent(Component c) {
    }
  }

  /**
   * Colours bars by the sign of each difference: positive values in blue, zero or negative in red.
   */
  private static class DifferenceBarRenderer extends XYBarRenderer {
    private final Paint _negPaint = new Color(0xDC322F);
    private final Paint _posPaint = new Color(0x268BD2);
    private final TimeSeriesCollection _data;

    DifferenceBarRenderer(TimeSeriesCollection data) {
      // The bar margin depends on the item count of the first series; an empty collection gives 0,
      // which calculateMargin treats as 4.
      super(calculateMargin(data.getSeriesCount() > 0 ? data.getItemCount(0) : 0));
      _data = data;
      setShadowVisible(false);
      // Centres each bar on its x value.
      setBarAlignmentFactor(0.5d);
      setBarPainter(new StandardXYBarPainter());
    }

    @Override
    public Paint getItemPaint(int row, int column) {
      // Reads the stored collection, not the dataset being drawn, so row and column must index the
      // same bar data.
      if (_data.getYValue(row, column) > 0.0d)
        return _posPaint;
      return _negPaint;
    }

    /**
     * For 100 bars the margin is 0.60606, from minus 0.20202 plus 0.80808.
     */
    private static double calculateMargin(int numBars) {
      // 0.8 at 4 or fewer bars down to 0.0 at 400 or more, so dense series get wider bars.
      return Math.max(0.0d, -0.00202020202020202d * Math.max(4, Math.min(400, numBars)) + 0.8080808080808082d);
    }
  }

  /** Tooltip of a pie section: its name in bold and its detail lines. */
  private static class PieChartToolTipGenerator extends StandardPieToolTipGenerator {
    @Override
    public String generateToolTip(PieDataset dataset, Comparable key) {
      // Any other key falls back to the standard pie tooltip.
      if (key instanceof GraphSet.PieGraphSection) {
        GraphSet.PieGraphSection item = (GraphSet.PieGraphSection) key;
        StringBuilder sb = new StringBuilder("<html><b>");
        sb.append(item.name);
        sb.append("</b><br>");
        String[] details = item.details;
        for (int i = 0; details != null && i < details.length; i++) {
          sb.append(details[i]);
          sb.append("<br>");
        }
        sb.append("</html>");
        return sb.toString();
      }
      return super.generateToolTip(dataset, key);
    }
  }

  /** Tooltip of a point: the series name and details, the period and the value. */
  private class TimeSeriesToolTipGenerator extends StandardXYToolTipGenerator {
    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
      // Details come from the series key itself or, failing that, from the set by the key's name.
      Comparable key = dataset.getSeriesKey(series);
      GraphSet.LineGraphSection lgs;
      if (key instanceof GraphSet.LineGraphSection) {
        lgs = (GraphSet.LineGraphSection) key;
      } else {
        lgs = graphSet == null ? null : graphSet.getDetailsByName(String.valueOf(key));
      }
      if (lgs == null) {
        return super.generateToolTip(dataset, series, item);
      }
      StringBuilder sb = new StringBuilder("<html><b>").append(lgs.name).append("</b>");
      for (int i = 0; lgs.details != null && i < lgs.details.length; i++) {
        sb.append("<br>").append(lgs.details[i]);
      }
      // Only a TimeSeriesCollection adds the period; a stacked TimeTableXYDataset shows no period.
      if (dataset instanceof TimeSeriesCollection) {
        TimeSeries timeSeries = ((TimeSeriesCollection) dataset).getSeries(series);
        TimePeriod timePeriod = timeSeries.getTimePeriod(item);
        if (timePeriod != null)
          sb.append("<br>").append(timePeriod);
      }
      sb.append("<br>");
      // With a currency the value is rounded first, so 1234.6 is formatted as 1235; without one
      // the raw double is shown.
      double value = dataset.getYValue(series, item);
      if (lgs.currency != null)
        sb.append(lgs.currency.formatFancy(Math.round(value), dec));
      else
        sb.append(value);
      sb.append("</html>");
      return sb.toString();
    }
  }

  /** Tooltip of a difference bar: label, period and amount. */
  private class BarChartToolTipGenerator extends StandardXYToolTipGenerator {
    private final String _diffLabel;

    BarChartToolTipGenerator(String differenceLabel) {
      _diffLabel = differenceLabel;
    }

    @Override
    public String generateToolTip(XYDataset dataSet, int series, int item) {
      // Bars over data that isn't a time series get the standard tooltip.
      if (!(dataSet instanceof TimeSeriesCollection)) {
        return super.generateToolTip(dataSet, series, item);
      }
      TimeSeriesCollection timeData = (TimeSeriesCollection) dataSet;
      StringBuilder sb = new StringBuilder();
      sb.append(_diffLabel);
      TimePeriod timePeriod = timeData.getSeries(series).getTimePeriod(item);
      if (timePeriod != null) {
        sb.append("; ").append(timePeriod);
      }
      Comparable key = timeData.getSeriesKey(series);
      // The currency comes from the bar series key; without one the plain-text tooltip holds only
      // the label and the period.
      CurrencyType currency = (key instanceof GraphSet.LineGraphSection) ? ((GraphSet.LineGraphSection) key).currency : null;
      if (currency != null) {
        sb.append("; ").append(currency.formatFancy(Math.round(dataSet.getYValue(series, item)), dec));
      }
      return sb.toString();
    }
  }

  /** Formats the ticks of the value axis as amounts of a currency. */
  private class CurrencyNumberFormat extends NumberFormat {
    private final CurrencyType curr;

    CurrencyNumberFormat(CurrencyType curr) {
      this.curr = curr;
    }

    @Override
    public Number parse(String text, ParsePosition pos) {
      // The whole text counts as consumed, so NumberFormat.parse(String) won't see a partial
      // parse; the value is whatever the currency's parse returns.
      pos.setIndex(text.length());
      return Long.valueOf(curr.parse(text, dec));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
      return toAppendTo.append(curr.formatSemiFancy(number, dec));
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
      // Fractional ticks are rounded first, so 2500.5 is formatted as 2501.
      return toAppendTo.append(curr.formatSemiFancy(Math.round(number), dec));
    }
  }
}
