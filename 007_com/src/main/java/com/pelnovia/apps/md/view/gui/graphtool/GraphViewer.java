/*
 * Builds and shows JFreeChart graphs from a GraphSet: an XY chart (stacked area, time series with
 * optional difference bars, or plain line) and/or a pie chart, each wrapped in its own ChartPanel.
 * setGraph creates the charts and rebuilds every chart and panel from scratch each time it is
 * called. The private layout manager then puts the pie panel above the XY panel, and each takes
 * half the height when both exist. The tooltip generators and the axis number format read the
 * viewer's decimal character, rate format and current graphSet, so they follow whichever graph was
 * set last. For PNG export and printing, the same chart objects are redrawn directly onto a
 * Graphics beneath a centred title.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.ColorEnumerator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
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
import org.jfree.chart.title.Title;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * A panel that displays XY and pie graphs
 */
public class GraphViewer
  extends JPanel
  implements MDPrintable
{
  /**
   * Centred on the origin with a 5-pixel diameter, so each point marker sits centred on its data
   * point; it is shared by every series of every line chart.
   */
  private static final Shape circleShape = new Ellipse2D.Float(-2.5f, -2.5f, 5.0f, 5.0f);

  /**
   * Zero alpha, applied as the background image alpha of both plots (plotBGAlpha) and of the pie
   * chart (chartBGAlpha).
   */
  private static final float plotBGAlpha        = 0.0F;
  private static final float chartBGAlpha        = 0.0F;
  /**
   * Static, so all viewers share it; each constructor replaces it with a new vertical gradient
   * built from the home page background colours, and setGraph uses it for both gridline sets.
   */
  private static       Paint graphGridColor     = null;

  /**
   * Holds the graph last passed to setGraph; getTitle and the by-name tooltip lookup read it, and
   * goneAway clears it.
   */
  private GraphSet graphSet = null;
  /**
   * The charts and panels stay null until setGraph builds them and are reset at the start of each
   * call, so a null means that kind of graph is absent; layout and rendering both branch on these
   * nulls.
   */
  private ChartPanel pieChartPanel = null;
  private JFreeChart pieChart    = null;
  private JFreeChart mainChart   = null;
  private ChartPanel mainChartPanel = null;
  private final PelnoviaGUI mdGUI;
  /**
   * Decimal separator captured from preferences, used by the rate format and by all currency
   * formatting and parsing.
   */
  private final char         dec;
  private final CustomDateFormat   dateFormat;
  private final MDColors colors;
  private PieToolTipGenerator toolTipGenerator;
  private PieSectionLabelGenerator labelGenerator;
  private XYToolTipGenerator xyToolTipGenerator;
  /**
   * Formats tooltip values that have no currency; setGraph replaces it when the graph set supplies
   * its own pattern.
   */
  private DecimalFormat rateFormat;



  /**
   * Preferences are read once here and held in final fields, so the viewer keeps that decimal
   * character and date format for its lifetime. The default rate pattern keeps up to six fraction
   * digits with no grouping; for example, 0.1234567 prints as 0.123457 with the chosen separator.
   */
  public GraphViewer( PelnoviaGUI mdGUI ) {
    this.mdGUI = mdGUI;
    this.dec = mdGUI.getPreferences().getDecimalChar();
    this.dateFormat = mdGUI.getPreferences().getShortDateFormatter();
    colors = mdGUI.getColors();
    this.setLayout( new GraphLayoutManager() );
    setOpaque( true );
    setBackground( mdGUI.getColors().defaultBackground );
    graphGridColor = new GradientPaint( 0f, 0f, colors.homePageBG, 0f, 700f, colors.homePageAltBG );

    DecimalFormatSymbols rateSymbols = new DecimalFormatSymbols();
    rateSymbols.setDecimalSeparator( dec );
    rateFormat = new DecimalFormat( "#.######", rateSymbols );
    toolTipGenerator = new PieChartToolTipGenerator();
    // Legend labels show the section key followed by its percentage, for example "Rent (25%)".
    labelGenerator = new StandardPieSectionLabelGenerator( "{0} ({2})" );
    xyToolTipGenerator = new TimeSeriesToolTipGenerator();
  }



  /**
   * Passed to getBounds(Rectangle) so that each paint fills without allocating a new rectangle.
   */
  private java.awt.Rectangle paintBounds = new java.awt.Rectangle( 0, 0, 0, 0 );
  /**
   * Fills the gradient first, then restores the previous paint so that JPanel's own painting
   * starts from the caller's state.
   */
  public void paintComponent( java.awt.Graphics g ) {
    if( g instanceof java.awt.Graphics2D g2 ) {
      java.awt.Paint oldPaint = g2.getPaint();
      g2.setPaint( colors.graphBGGradient );
      g2.fill( getBounds( paintBounds ) );
      g2.setPaint(oldPaint);
    }
    super.paintComponent( g );
  }



  public GraphSet getGraphSet() {
    return graphSet;
  }



  public ChartPanel getPieChart() {
    return pieChartPanel;
  }



  /**
   * Order matters here: the XY chart is built first so that its series colours can be reused for
   * linked pie sections, and the panels are added only after both charts exist. Any earlier graph
   * is discarded through removeAll and the nulled fields.
   */
  public void setGraph( GraphSet graphSet ) {
    this.graphSet = graphSet;

    // A non-null pattern replaces the rate format for this graph and later ones; a null pattern
    // keeps whatever format is current, including an earlier graph's override.
    String overrideFormatString = graphSet.getRateFormatString(dec);
    if( overrideFormatString!=null ) {
      rateFormat = new DecimalFormat( overrideFormatString );
    }


    removeAll();
    // A fresh enumerator on each call, so series colours restart from the first colour whenever a
    // graph is set.
    ColorEnumerator colorEnum = new ColorEnumerator();
    Stroke stroke = new BasicStroke( 2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND );

    pieChartPanel = null;
    pieChart      = null;

    mainChart = null;
    mainChartPanel = null;

    XYDataset mainModel = graphSet.getMainGraph();
    PieDataset pieModel = graphSet.getPieGraph();

    HashMap<Comparable, Paint> mainColors = null;
    if( mainModel!=null ) {
      // When a pie is present, the XY chart gets neither a legend nor a subtitle; the pie chart
      // carries the subtitle instead.
      boolean showLegend = (pieModel==null) && graphSet.showKey();
      String subTitleStr = pieModel==null? graphSet.getSubTitle() : null;
      TextTitle subTitle = null;
      if( !StringUtils.isBlank(subTitleStr) ) {
        subTitle = new TextTitle(subTitleStr);
        subTitle.setPaint( colors.defaultTextForeground );
      }

      // The ChartFactory methods return the same chart type but accept different dataset classes.
      if( mainModel instanceof TimeTableXYDataset ) {
        // TimeTableXYDataset is tested before TimeSeriesCollection; the stacked area chart gets a
        // date axis with zero margins so the areas reach both edges.
        mainChart = ChartFactory.createStackedXYAreaChart( null, null, null, (TimeTableXYDataset)mainModel, PlotOrientation.VERTICAL, showLegend, true, true );
        DateAxis xAxis = new DateAxis( null );
        xAxis.setLowerMargin( 0d );
        xAxis.setUpperMargin( 0d );
        ((XYPlot)mainChart.getPlot()).setDomainAxis( xAxis );
        if( subTitle!=null ) { mainChart.addSubtitle( subTitle ); }
      }
      else if( mainModel instanceof TimeSeriesCollection ) {
        mainChart = ChartFactory.createTimeSeriesChart( null, null, null, mainModel, showLegend, true, true );
        // Bar data becomes dataset 1 with its own renderer and is drawn over the same axes as the
        // time series in dataset 0; each bar is coloured by the sign of its value.
        if( graphSet.getShowBarChart() ) {
          XYBarRenderer          barRenderer = new DifferenceBarRenderer( graphSet.getBarData() );
          barRenderer.setDefaultToolTipGenerator( new BarChartToolTipGenerator( mdGUI.strings().bdgt_diff ) );
          XYPlot plot        = (XYPlot) mainChart.getPlot();
          plot.setDataset( 1, graphSet.getBarData() );
          plot.setRenderer( 1, barRenderer );
        }
        if( subTitle!=null ) { mainChart.addSubtitle( subTitle ); }
      }
      else {
        // Any other dataset type becomes a line chart with horizontal orientation, so the domain
        // axis runs vertically.
        mainChart = ChartFactory.createXYLineChart( null, null, null, mainModel, PlotOrientation.HORIZONTAL, showLegend, true, true );
        if( subTitle!=null ) { mainChart.addSubtitle( subTitle ); }
      }

      mainChart.setBackgroundPaint( colors.defaultBackground );
      mainChart.setBackgroundImageAlpha( 1.0F );

      final XYPlot plot = ((XYPlot)mainChart.getPlot());
      plot.setRangeZeroBaselineVisible( graphSet.getShowZero() );
      CurrencyType curr = graphSet.getCurrency();

      // The graph set's currency takes priority; otherwise the currency of the first series key is
      // used when that key is a LineGraphSection. With a currency and a numeric range axis, tick
      // labels use CurrencyNumberFormat; an empty dataset skips all of this.
      if( mainModel.getSeriesCount()>0 ) {
        Comparable mainKey = mainModel.getSeriesKey( 0 );
        if( curr==null ) {
          // if no currency was specified, and the key is a line-graph section,
          // then use the currency from the line graph section.
          if( mainKey instanceof GraphSet.LineGraphSection ) {
            curr = ((GraphSet.LineGraphSection) mainKey).getCurrencyType();
          }
        }

        ValueAxis yAxis = plot.getRangeAxis();
        if( null!=curr && yAxis instanceof NumberAxis ) {
          ((NumberAxis) yAxis).setNumberFormatOverride( new CurrencyNumberFormat(curr) );
        }
      }

      // Only renderers derived from AbstractXYItemRenderer get colours, strokes and shapes.
      // mainColors maps each series key to its paint: series 0 gets the enumerator's first colour,
      // and a pie section linked to series 0's key later gets that same paint. getRenderer()
      // returns renderer 0, so the bar renderer is not touched.
      mainColors = new HashMap<>();
      XYItemRenderer existing = plot.getRenderer();
      if( existing instanceof AbstractXYItemRenderer ) {
        AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) existing;
        renderer.setDefaultToolTipGenerator( xyToolTipGenerator );
        renderer.setDefaultLegendTextPaint( colors.defaultTextForeground );
        for( int i=0; i<mainModel.getSeriesCount(); i++ ) {
          Paint seriesPaint = colorEnum.nextColor();
          renderer.setSeriesPaint( i, seriesPaint);
          renderer.setSeriesStroke(i, stroke);
          renderer.setSeriesShape(i, circleShape);
          mainColors.put( mainModel.getSeriesKey(i), seriesPaint );
        }
      }
      // Line renderers draw the filled circle markers set above at every point.
      if( existing instanceof XYLineAndShapeRenderer ) {
        ((XYLineAndShapeRenderer)existing).setDefaultShapesVisible( true );
        ((XYLineAndShapeRenderer)existing).setDefaultShapesFilled( true );
      }

      plot.setDomainGridlinePaint( graphGridColor );
      plot.setRangeGridlinePaint( graphGridColor );
      plot.setOutlineVisible( false );
      plot.setBackgroundPaint(colors.graphBGGradient);
      plot.setBackgroundImageAlpha( plotBGAlpha  );
      plot.setDomainCrosshairVisible( true );
      plot.setRangeCrosshairVisible( true );

      plot.getDomainAxis().setTickLabelPaint( colors.defaultTextForeground );
      plot.getRangeAxis().setTickLabelPaint( colors.defaultTextForeground );

      ValueAxis domainAxis = plot.getDomainAxis();
      if(domainAxis instanceof DateAxis) {
          DateAxis axis = (DateAxis) domainAxis;
          axis.setAxisLineVisible(false);
      }

      mainChart.setPadding( new RectangleInsets( 0, 0, 0, 0) );
      mainChart.setBorderVisible( false );

      // getLegend() exists only when the chart was created with a legend, which is why this is
      // guarded by showLegend.
      if( showLegend ) {
        mainChart.getLegend().setBackgroundPaint( colors.defaultBackground );
        mainChart.getLegend().setFrame( new BlockBorder(colors.headerBorder) );
      }

      mainChartPanel = new ChartPanel( mainChart, false );
      // Tooltips appear immediately and stay until the mouse moves off, with no time-out.
      mainChartPanel.setInitialDelay( 0 );
      mainChartPanel.setReshowDelay( 0 );
      mainChartPanel.setDismissDelay( Integer.MAX_VALUE );
      // Outside these draw sizes, ChartPanel draws at the limit and scales the result to fit the
      // panel.
      mainChartPanel.setMaximumDrawWidth( 2048 );
      mainChartPanel.setMaximumDrawHeight( 1536 );
      mainChartPanel.setMinimumDrawWidth( 32 );
      mainChartPanel.setMinimumDrawHeight( 32 );
      mainChartPanel.setMouseZoomable( true );
      mainChartPanel.setOpaque( false );
    }



    if( pieModel!=null ) {
      boolean showKey = graphSet.showKey();
      // Created without a legend; addLegend adds one only when the key is shown.
      pieChart = ChartFactory.createPieChart( null, pieModel, false, true, true );

			PiePlot plot = (PiePlot) pieChart.getPlot();
      // Negative-section styling runs before the linked colours below, so a section linked to a
      // main series ends up in the series colour rather than the income or expense tint.
      boolean hasNegativeSections = stylePie( plot );
      plot.setCircular( true );
      plot.setDefaultSectionOutlinePaint( colors.defaultBackground );
      plot.setDefaultSectionOutlineStroke( new BasicStroke(1.0f) );

      String subTitle = graphSet.getSubTitle();
      if( subTitle!=null && subTitle.length()>0 ) {
        List<Title> subTitles = new ArrayList<Title>();
        TextTitle   sub       = new TextTitle( subTitle );
        sub.setPaint( colors.defaultTextForeground );
        subTitles.add( sub );
        pieChart.setSubtitles( subTitles );
      }

      // addLegend clears the section labels, so the pie shows either a legend or labels, not both;
      // the BlockBorder set here replaces the LineBorder that addLegend sets.
      if( showKey ) {
        addLegend( graphSet, plot, pieChart );
        pieChart.getLegend().setItemPaint( colors.defaultTextForeground );
        pieChart.getLegend().setFrame( new BlockBorder(colors.headerBorder) );
      }
      else {
        // Percentages are dropped from the labels when any section key starts with "-": "Rent
        // (25%)" becomes just "Rent".
        plot.setLabelGenerator( new StandardPieSectionLabelGenerator("{0}"+(hasNegativeSections?"":" ({2})")) );
      }

      // mainColors is non-null only when an XY chart was built in this same call.
      if( mainColors!=null ) {
        for( int i=0; i<pieModel.getItemCount(); i++ ) {
          Comparable c = pieModel.getKey( i );
          if( c instanceof GraphSet.PieGraphSection ) {
            Comparable linkedSeriesKey = ((GraphSet.PieGraphSection) c).linkedSeriesKey;
            if( null!=linkedSeriesKey ) {
              if( mainColors.containsKey(linkedSeriesKey)) {
                plot.setSectionPaint( c, mainColors.get(linkedSeriesKey) );
              }
            }
          }
        }
      }

      plot.setBackgroundImageAlpha( plotBGAlpha );
      plot.setStartAngle( 135 );
      plot.setInsets( new RectangleInsets(4, 4, 4, 4) );
      plot.setToolTipGenerator( toolTipGenerator );
      plot.setLegendLabelGenerator( labelGenerator );
      plot.setInteriorGap( 0.05d );
      plot.setOutlineStroke( null );
      plot.setShadowPaint( null );
      plot.setBackgroundPaint( null );
      plot.setLabelLinkPaint(colors.defaultTextForeground);
      plot.setLabelLinkStroke( new BasicStroke(2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND) );

      pieChart.setBackgroundPaint( null );
      pieChart.setPadding( new RectangleInsets(4, 4, 4, 4) );
			pieChart.setBorderVisible( false );
      pieChart.setBackgroundPaint( null );
      pieChart.setBackgroundImageAlpha( chartBGAlpha );


			// Same tooltip timing and draw-size limits as the main panel, so both charts behave
			// alike.
			pieChartPanel = new ChartPanel( pieChart, false );
      pieChartPanel.setInitialDelay( 0 );
      pieChartPanel.setReshowDelay( 0 );
      pieChartPanel.setDismissDelay( Integer.MAX_VALUE );
			pieChartPanel.setBorder( null );
			pieChartPanel.setMouseZoomable( true );
			pieChartPanel.setMaximumDrawWidth( 2048 );
			pieChartPanel.setMaximumDrawHeight( 1536 );
			pieChartPanel.setMinimumDrawWidth( 32 );
			pieChartPanel.setMinimumDrawHeight( 32 );
      pieChartPanel.setBackground( colors.defaultBackground );
    }

    // Placement comes from GraphLayoutManager, which positions the panels from these two fields.
    if( mainChartPanel!=null ) {
      this.add( mainChartPanel, GridC.getc(0,1).wxy(1f,1f).fillboth() );
    }
    if( pieChartPanel!=null ) {
      this.add( pieChartPanel,  GridC.getc(0,0).wxy(1f,1f).fillboth() );
    }
    // Lays out the newly added panels immediately.
    validate();
  }



  /**
   * Uses the plot itself as the legend source. Vertical graph sets get a single column of items
   * below the pie; other graph sets get a flowing block on the right.
   */
  private static void addLegend( GraphSet graphSet, PiePlot plot, JFreeChart chart ) {
    plot.setLabelGenerator( null );
    Arrangement o;
    RectangleEdge edge;
    if( graphSet.isVertical() ) {
      o = new ColumnArrangement();
      edge = RectangleEdge.BOTTOM;
    }
    else {
      o = new FlowArrangement();
      edge = RectangleEdge.RIGHT;
    }
    LegendTitle legend = new LegendTitle( plot, o, new ColumnArrangement() );
    legend.setMargin( 0d, 0d, 0d, 12d );
    legend.setPadding( 8d, 12d, 8d, 12d );
    legend.setFrame( new LineBorder() );
    legend.setItemLabelPadding( new RectangleInsets(6, 6, 6, 6) );
    legend.setPosition( edge );
    legend.setBackgroundPaint( null );

    // When the graph set supplies a LegendItemCopier, it copies the items from the plot, which is
    // the only source, and replaces it, so the legend shows the copier's items.
    LegendItemSource[] sources = legend.getSources();
    LegendItemCopier copier = graphSet.getLegendCopier();
    if( copier!=null && sources!=null ) {
      copier.copyFrom( sources[0] );
      legend.setSources( new LegendItemSource[]{copier} );
    }

    // The chart listens to the legend, so any change to the legend triggers a redraw of the chart.
    legend.addChangeListener( chart );
    chart.addLegend( legend );
  }



  /**
   * A section counts as negative when its key's string form starts with "-". If none does, this
   * returns false and leaves the plot untouched. Otherwise, with keys "Salary" and "-Rent", Salary
   * gets the income tint and no offset, -Rent gets the expense tint and is pulled out by 3%, and
   * every section gets a 0.75 outline.
   */
  private boolean stylePie( PiePlot plot ) {
    List<Comparable<?>> keys = plot.getDataset().getKeys();
    boolean hasNegativeSections = false;
    for( Comparable<?> k : keys ) {
      String s = String.valueOf( k );
      if( s.startsWith("-") ) {
        hasNegativeSections = true;
        break;
      }
    }

    if( !hasNegativeSections ) {
      return false;
    }

    plot.setSectionOutlinesVisible(true);
    for( Comparable<?> k : keys ) {
      String s = String.valueOf( k );
      boolean isNeg = s.startsWith("-");
      if( !isNeg ) {
        plot.setSectionPaint( k, colors.incomeIconTint );
        plot.setExplodePercent( k, 0.00 );
      }
      else {
        plot.setSectionPaint( k, colors.expenseIconTint );
        plot.setExplodePercent( k, 0.03 );
      }
      plot.setSectionOutlineStroke( k, new BasicStroke( 0.75f ) );
    }

    return true;
  }



  /**
   * Writes a PNG at the viewer's current on-screen size, using the image built by getGraphAsImage.
   */
  public void saveGraph( OutputStream outStream ) throws IOException {
    BufferedImage img = getGraphAsImage();
    ChartUtils.writeBufferedImageAsPNG( outStream, img );
  }



  /**
   * Redraws the charts onto a background-filled ABGR image at the component's current size rather
   * than copying the panels. BufferedImage rejects a zero width or height, so the viewer must
   * already have been laid out.
   */
  public BufferedImage getGraphAsImage() {
    Dimension sz = getSize();
    BufferedImage img = new BufferedImage( sz.width, sz.height, BufferedImage.TYPE_4BYTE_ABGR );
    Graphics graphics = img.getGraphics();
    graphics.setColor( colors.defaultBackground );
    graphics.fillRect( 0, 0, sz.width, sz.height );
    renderGraphs( graphics, sz.width, sz.height );
    return img;
  }



  //***************************************************************************
  // methods for MDPrintable

  public boolean usesWholePage() { return false; }

  /**
   * Portrait whenever a pie chart exists, so a stacked pie and XY chart get the taller page; an XY
   * chart alone prints landscape.
   */
  public boolean isLandscape() {
    if( pieChart!=null ) return false;
    return true;
  }

  public String getTitle() { return graphSet==null? "" : graphSet.getTitle(); }

  public boolean printPage( Graphics2D g,
                            int        pageNum,
                            double     width,
                            double     height,
                            int        resolution )
  {
    // Page size is truncated to whole pixels, and the whole graph is drawn on this single call.
    renderGraphs( g, (int)width, (int)height );
    return false;
  }

  public String getSettingsKey() { return "graphs"; }



  //***************************************************************************
  // rendering for printing and image export

  private void renderGraphs( Graphics g, int w, int h ) {
    // Draws a header band holding the title, then the charts below it. The body font is the print
    // font in bold and 2 points larger; any exception is reported through the save-graph error
    // message instead of being thrown.
    try {
      MDFonts fonts = mdGUI.getFonts();
      Font font = fonts.print.deriveFont( Font.BOLD, fonts.print.getSize2D()+2f );
      try { g.setFont(font); }
      catch( Exception e ) { System.err.println( "Warning: unable to set preferred font: "+e ); }
      FontMetrics fm = g.getFontMetrics();
      int lineHeight = (fm.getMaxAscent()+fm.getMaxDescent()+2);

      // The header font is twice the body size. The band is its line height plus four pixels, and
      // it is reserved even when the title is blank.
      Font headerFont = g.getFont().deriveFont( Font.BOLD, font.getSize2D()*2f );
      FontMetrics fmHeader = g.getFontMetrics( headerFont );
      int hdrHeight = fmHeader.getMaxAscent()+fmHeader.getMaxDescent()+2+2;

      g.setColor( colors.defaultTextForeground );

      int currentX = 5;
      String str = getTitle();
      if( !StringUtils.isBlank( str ) ) {
        Rectangle2D bounds = fmHeader.getStringBounds( str, g );
        // Centres a title narrower than w: with w=800 and a 300-wide title, x becomes 250. A wider
        // title starts at x=5.
        if( bounds.getWidth()<w ) {
          currentX = (int)( (w - bounds.getWidth()) / 2.0);
        }
        // Places the baseline so that descenders end exactly at the bottom of the band.
        int currentY = hdrHeight - fmHeader.getMaxDescent();

        Object oldHint = null;
        // Antialiasing is switched on only for the title, and the old hint is restored afterwards.
        if( g instanceof Graphics2D ) {
          oldHint = ((Graphics2D)g).getRenderingHint( RenderingHints.KEY_ANTIALIASING );
          ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        Font oldFont = g.getFont();
        g.setFont( headerFont );
        g.drawString( str, currentX, currentY );
        g.setFont( oldFont );
        if( g instanceof Graphics2D ) {
          ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldHint );
        }
      }

      // The remaining height is split the same way as on screen. For example, h=600 with a
      // 40-pixel header gives gh=560, so the pie sits at y=40 with height 280 and the main chart
      // at y=320 with height 280.
      int gh = h-hdrHeight;
      if( pieChart!=null ) {
        if( mainChart==null ) {
          if( pieChart!=null )
            pieChart.draw( (Graphics2D)g, new Rectangle( 0, hdrHeight, w, gh ) );
        }
        else {
          pieChart.draw( (Graphics2D)g, new Rectangle( 0, hdrHeight, w, gh/2 ) );
          mainChart.draw( (Graphics2D)g, new Rectangle( 0, gh/2+hdrHeight, w, gh/2 ) );
        }
      }
      else if( mainChart!=null ) {
        mainChart.draw( (Graphics2D)g, new Rectangle( 0, hdrHeight, w, gh ) );
      }
    }
    catch(Exception e) {
      // This also catches a failed Graphics2D cast above when the Graphics given is not a
      // Graphics2D.
      mdGUI.showErrorMessage(
        mdGUI.strings().save_graph_err, e );
    }
  }



  /**
   * Removes both panels and clears graphSet; the chart fields keep their values.
   */
  public void goneAway() {
    if( mainChartPanel!=null ) {
      remove( mainChartPanel );
    }
    if( pieChartPanel!=null ) {
      remove( pieChartPanel );
    }
    graphSet = null;
  }



  //***************************************************************************
  // layout manager

  private class GraphLayoutManager implements LayoutManager {
    public void addLayoutComponent( String name, Component comp ) {}

    /**
     * Splits the usable height in half when both panels exist: a usable height of 451 gives the
     * pie 225 pixels at the top and the main chart 225 pixels below it. Otherwise the single panel
     * fills the whole area inside the insets.
     */
    public void layoutContainer( Container container ) {
      Dimension sz = container.getSize();
      Insets    insets = container.getInsets();
      int usableWidth  = sz.width  - (insets.left+insets.right);
      int usableHeight = sz.height - (insets.top+insets.bottom);

      if( pieChartPanel==null ) {
        if( mainChartPanel!=null ) mainChartPanel.setBounds( insets.left, insets.top, usableWidth, usableHeight );
      }
      else {
        int graphHeight = usableHeight;
        if( mainChartPanel!=null ) {
          graphHeight = usableHeight/2;
          mainChartPanel.setBounds( insets.left, insets.top+graphHeight, usableWidth, graphHeight );
        }
        pieChartPanel.setBounds( insets.left, insets.top, usableWidth, graphHeight );
      }
    }

    public Dimension minimumLayoutSize( Container container ) {
      return new Dimension( 20, 20 );
    }

    public Dimension preferredLayoutSize( Container container ) {
      return new Dimension( 500, 450 );
    }

    public void removeLayoutComponent( Component comp ) {
    }
  }



  /**
   * Colours bars by sign using two fixed colours, with fixed alignment and no shadow.
   */
  private static class DifferenceBarRenderer extends XYBarRenderer {
    private final java.awt.Paint _negPaint = new Color( 0xDC322F );
    private final java.awt.Paint _posPaint = new java.awt.Color( 0x268BD2 );
    private final TimeSeriesCollection _data;

    /**
     * The bar margin comes from the item count of series 0 of the bar data.
     */
    DifferenceBarRenderer( final TimeSeriesCollection data ) {
      super( calculateMargin(data.getItemCount( 0 )) );
      _data = data;
      setShadowVisible( false );
      setBarAlignmentFactor( 0.5d );
      setBarPainter( new StandardXYBarPainter() );
    }

    /**
     * row is the series and column the item in the renderer's own data; only values above zero get
     * the positive paint, so zero counts as negative.
     */
    public java.awt.Paint getItemPaint( final int row, final int column ) {
      if( _data.getYValue(row, column)>0.0d )
        return _posPaint;
      return _negPaint;
    }

    /**
     * The margin falls linearly with the bar count, which is clamped to 4..400: 4 or fewer bars
     * give 0.8, 100 bars give about 0.606, and 400 or more give 0, so more bars are drawn with
     * narrower gaps.
     */
    private static double calculateMargin( int numBars ) {
      return Math.max( 0.0d, -0.00202020202020202d * Math.max(4, Math.min(400, numBars)) + 0.8080808080808082d );
    }

  }



  private static class PieChartToolTipGenerator extends StandardPieToolTipGenerator {
    @Override
    public String generateToolTip( final PieDataset dataset, final Comparable key ) {
      // Pie sections become HTML with the name in bold and one detail per line; a null details
      // array gives the name only. Other keys get the standard tooltip.
      if( key instanceof GraphSet.PieGraphSection item ) {
        StringBuffer sb = new StringBuffer("<html><b>");
        sb.append( item.name );
        sb.append( "</b><br>" );
        String[] details = item.details;
        for( int i=0; details!=null && i<details.length; i++ ) {
          sb.append( details[i] );
          sb.append( "<br>" );
        }
        sb.append( "</html>" );
        return sb.toString();
      }
      return super.generateToolTip( dataset, key );
    }
  }



  private class TimeSeriesToolTipGenerator extends StandardXYToolTipGenerator {

    @Override
    public String generateToolTip( final XYDataset dataset, final int series, final int item ) {
      // Builds HTML with the series name, the period or date, any point notes and the value. Other
      // dataset types fall back to the standard tooltip.
      if( dataset instanceof AbstractSeriesDataset ) {
        AbstractSeriesDataset asData = (AbstractSeriesDataset)dataset;
        Comparable key = asData.getSeriesKey( series );
        GraphSet.LineGraphSection lgs;
        if( key instanceof GraphSet.LineGraphSection ) {
          lgs = (GraphSet.LineGraphSection) key;
        }
        else {
          // Keys that are not LineGraphSection are looked up by their string form in the current
          // graph set, which yields nothing after goneAway.
          lgs = graphSet==null? null : graphSet.getDetailsByName( String.valueOf(key) );
        }

        // A null return shows no tooltip for that point.
        if( lgs==null ) return null;
        StringBuilder sb = new StringBuilder( "<html><b>" ).append( lgs.name ).append( "</b>" );

        if( dataset instanceof TimeSeriesCollection ) {
          TimeSeries timeSeries = ((TimeSeriesCollection) dataset).getSeries( series );
          TimePeriod timePeriod = timeSeries.getTimePeriod( item );
          if( timePeriod!=null )
            sb.append( "<br>" ).append( timePeriod );
        }

        // Notes stored for this item index, one line each, with blank notes skipped.
        @Nullable List<@NotNull String> notes = lgs.pointNotes.get( item );
        if(notes!=null) {
          for( String note : notes ) {
            if( !StringUtils.isBlank( note ) ) {
              sb.append( "<br>" ).append( note );
            }
          }
        }

        if( dataset instanceof TimeTableXYDataset ) {
          // In a TimeTableXYDataset the x value is milliseconds, which is shown through the short
          // date format.
          Number timeInMs = dataset.getX(series, item);
          if( timeInMs!=null ) {
            sb.append("<br>").append( dateFormat.format(new Date(timeInMs.longValue())) );
          }
        }

        // Currency values are rounded to the nearest long before formatting, so 1234.6 becomes
        // 1235; without a currency, the rate format shows up to six decimals.
        final CurrencyType currency = lgs.getCurrencyType();
        sb.append( "<br>" ).append(mdGUI.getResources().labelify(mdGUI.strings().value)).append( " " );
        if( currency!=null )
          sb.append( currency.formatFancy( Math.round(dataset.getYValue(series, item)), dec ) );
        else
          sb.append( rateFormat.format( dataset.getYValue(series, item) ) );
        sb.append( "</html>" );

        return sb.toString();
      }
      return super.generateToolTip( dataset, series, item );
    }
  }


  /**
   * Produces plain text joined by "; ": the difference label, then the period, then the amount.
   */
  private class BarChartToolTipGenerator extends StandardXYToolTipGenerator {
    private final String _diffLabel;

    BarChartToolTipGenerator( final String differenceLabel ) {
      _diffLabel = differenceLabel;
    }

    @Override
    public String generateToolTip(final XYDataset dataSet, final int series, final int item) {
      if(!(dataSet instanceof TimeSeriesCollection)){
        return super.generateToolTip(dataSet, series, item);
      }
      final TimeSeriesCollection timeData = (TimeSeriesCollection) dataSet;
      final TimeSeries timeSeries = timeData.getSeries(series);
      // Expects every series key in the bar data to be a LineGraphSection; any other key type
      // makes this cast fail.
      GraphSet.LineGraphSection lgs = (GraphSet.LineGraphSection)timeData.getSeriesKey(series);

      final StringBuilder sb = new StringBuilder();
      sb.append(_diffLabel);

      final TimePeriod timePeriod = timeSeries.getTimePeriod(item);
      if (timePeriod != null) {
        sb.append("; ").append(timePeriod);
      }

      // With no currency, the amount is left out.
      final CurrencyType currency = lgs.getCurrencyType();
      if (currency != null) {
        sb.append("; ");
        sb.append(currency.formatFancy(Math.round(dataSet.getYValue(series, item)), dec));
      }

      return sb.toString();
    }
  }


  /**
   * Formats the y-axis tick labels in a currency's units. The currency is held weakly; once it has
   * been collected, format appends nothing and parse returns 0.
   */
  private class CurrencyNumberFormat extends NumberFormat {
    private WeakReference<CurrencyType> curr;

    CurrencyNumberFormat( final CurrencyType curr) {
      this.curr = new WeakReference<CurrencyType>(curr);
    }

    public CurrencyType getCurrencyType() {
      return curr==null? null : curr.get();
    }

    public final Number parse( String text, ParsePosition pos ) {
      CurrencyType curr = getCurrencyType();
      return curr==null? 0l : curr.parse( text, dec );
    }

    public final StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {
      CurrencyType curr = getCurrencyType();
      if( toAppendTo==null ) {
        toAppendTo = new StringBuffer();
      }
      if( curr==null ) {
        return toAppendTo;
      }

      toAppendTo.append( curr.formatSemiFancy(number, dec) );
      return toAppendTo;
    }

    public final StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {
      CurrencyType curr = getCurrencyType();
      if( toAppendTo==null ) {
        toAppendTo = new StringBuffer();
      }
      if( curr==null ) {
        return toAppendTo;
      }

      // Doubles are rounded to the nearest long first, so 12.5 becomes 13 and -12.5 becomes -12
      // before the currency formats them.
      toAppendTo.append( curr.formatSemiFancy(Math.round(number), dec) );
      return toAppendTo;
    }
  }
}
