/*
 * Holds the data and display options for one chart: a pie dataset, a stacked time table, a
 * time-series collection and an optional bar series of differences, plus title, link and flags.
 * addTimeSeries or addStackedTimeSeries opens a series, and the matching add*Data calls then write
 * into the most recently opened one, so points must follow their series. Each series carries a
 * LineGraphSection with its name, detail lines and link, also indexed by name. Pie slices and
 * difference bars are derived afterwards from the time or stacked data.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.tiksync.SyncRecord;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

// instances of this class store the data needed
// to draw a graph (pie, trends) as well as an additional URI to click to

public class GraphSet {
  private String graphTitle = "";
  private String subTitle   = null;
  private DefaultPieDataset pieData  = null;
  private TimeTableXYDataset stackedData = null;
  private TimeSeriesCollection timeData = null;
  private TimeSeriesCollection barData = null;
  private XYSeries lastXYSeries = null;
  private TimeSeries lastTimeSeries = null;
  private LegendItemCopier _legendCopier = null;
  private boolean _show3D = true;
  private boolean _vertical = false;
  private CurrencyType _currency = null;
  /**
   * Sections by series name. A later series with the same name replaces the earlier entry.
   */
  private final Map<String, LineGraphSection> _sectionMap = new HashMap<>();
  private boolean showKey = true;
  private boolean showZero = true;
  private String graphURI = null;
  
  private String rateFormatString = null;
  protected SyncRecord settings = null;

  public GraphSet(String title) {
    graphTitle = title;
  }

  public CurrencyType getCurrency() { return _currency; }

  public void setSettings(SyncRecord settings) {
    this.settings = settings;
  }
  
  public SyncRecord getSettings() {
    return settings;
  }

  public boolean getShowBarChart() {
    return barData != null;
  }
  
  public TimeSeriesCollection getBarData() {
      return barData;
  }

  public LineGraphSection getDetailsByName(String name) {
    return _sectionMap.get(name);
  }


  /**
   * The XYSeries is never added to a dataset; it only remembers the current section, so
   * addStackedTimeData knows which name to write under. Rows in stackedData are keyed by the plain
   * name string, not by the section.
   */
  public void addStackedTimeSeries(String name, String[] details, CurrencyType currency, String uri) {
    if (stackedData==null) {
      stackedData = new TimeTableXYDataset();
    }
    LineGraphSection section = new LineGraphSection(name, details, currency, uri);
    lastXYSeries = new XYSeries(section);
    _currency = currency;
    _sectionMap.put(name, section);
  }

  public void addStackedTimeData(RegularTimePeriod period, double value) {
    // Must follow addStackedTimeSeries; before any stacked series is opened, lastXYSeries is null
    // and this call fails.
    stackedData.add(period, value, ((LineGraphSection) lastXYSeries.getKey()).name);
  }

  public TimeSeries addTimeSeries(String name, String[] details, CurrencyType currency, String uri) {
    if (timeData == null) {
      timeData = new TimeSeriesCollection();
    }
    lastTimeSeries = new TimeSeries(name);
    LineGraphSection section = new LineGraphSection(name, details, currency, uri);
    // Keying the series by its section lets readers take details and the link straight from the
    // series key.
    lastTimeSeries.setKey(section);
    timeData.addSeries(lastTimeSeries);
    _currency = currency;
    _sectionMap.put(name, section);
    return lastTimeSeries;
  }

  public void addTimeData(RegularTimePeriod period, double value) {
      this.addTimeData( period, value, null, true );
  }

    /**
     * With updateExisting set, a value at an existing period is replaced. Otherwise adding an
     * existing period throws SeriesException, which is caught below, and the point is dropped.
     * Notes are stored under the item's index in the series, looked up after the insert, and are
     * kept only when the series key is a LineGraphSection.
     */
    public void addTimeData(RegularTimePeriod period, double value, @Nullable List<@NotNull String> notes, boolean updateExisting) {
    try {
        if ( updateExisting )
            lastTimeSeries.addOrUpdate(period, value);
        else
            lastTimeSeries.add(period, value);

        if ( notes!=null && lastTimeSeries.getKey() instanceof LineGraphSection ) {
            LineGraphSection lgs = (LineGraphSection) lastTimeSeries.getKey();
            Map<Integer, List<@NotNull String>> notesMap = lgs.pointNotes;
            int idx = lastTimeSeries.getIndex( period );
            if ( idx >=0 )
                notesMap.put( idx, notes );
        }
    } catch ( SeriesException se ) {
      // a duplicate period is reported and otherwise skipped
      System.err.println("possibly duplicate interval: "+se);
    }
  }

  public TimeSeries getTimeSeries() {
    return lastTimeSeries;
  }

  public void addPieSection(String name, String[] details, 
             String value, String uri, double portion) {
    addPieSection(name, details, value, uri, portion, null);
  }
  private void addPieSection(String name, String[] details, 
							 String value, String uri, double portion, Comparable seriesKey) {
    if (pieData==null) {
      pieData = new DefaultPieDataset();
    }

    PieGraphSection pgs = new PieGraphSection(name, details, value, uri, portion, seriesKey);
    pieData.setValue(pgs, portion);
  }

  public long makePieDataFromXYData(CurrencyType currency, char d) {
    return makePieDataFromXYData(currency, d, false);
  }
  
  /**
   * Uses the time-series collection, or the stacked table only when that is absent; with neither,
   * nothing is added and 0 is returned. In cumulative mode a series already ends on its running
   * total, so only its last value is taken. Otherwise all non-NaN values are summed.
   */
  public long makePieDataFromXYData(CurrencyType currency, char d, boolean cumulative) {
    XYDataset xyd = null;
    if ((timeData!=null)) xyd = timeData;
    else if (stackedData!=null) xyd = stackedData;
    if (xyd==null) return 0;
    long grandTotal = 0;
    // add all the data
    int ly = xyd.getSeriesCount();
    for (int i=0; i<ly; i++) {
      int lxi = xyd.getItemCount(i);
      double total = 0.0;
      if (cumulative && lxi > 0) {
        double value = xyd.getYValue(i, lxi-1);
        if (!Double.isNaN(value)) total = value;
      }
      else {
        for (int j=0; j<lxi; j++) {
          double value = xyd.getYValue(i,j);
          if (!Double.isNaN(value)) {
            total += value;
          }
        }
      }
      // Series from addTimeSeries carry their section as key. Stacked rows carry only the name, so
      // their details and link are looked up by name and may be null.
      Comparable seriesKey =  xyd.getSeriesKey(i);
      if (seriesKey instanceof LineGraphSection) {
    	  LineGraphSection lgs = (LineGraphSection) seriesKey;
	      addPieSection(lgs.name,
	                    lgs.details, // details,
	                    currency.formatFancy(Math.round(total), d), // amount
	                    lgs.uri,
	                    total,
	                    (Comparable) seriesKey);
      } else {
          String seriesName = String.valueOf(seriesKey);
          LineGraphSection lgs  = getDetailsByName(seriesName);
          addPieSection(seriesName, // name
        		  		lgs==null?null:lgs.details, // details,
                        currency.formatFancy(Math.round(total), d), // amount
                        lgs==null?null:lgs.uri,
                        total,
                        (Comparable) seriesKey);
      }
      // The compound assignment casts each step back to long and drops the fraction: totals 10.7
      // then 5.6 give 10, then 15.
      grandTotal += total;
    }
    return grandTotal;
  }

  /**
   * Needs exactly two time series and returns 0 otherwise. For every period found in either
   * series, in order through the TreeSet, it plots series 1 minus series 0, counting a missing
   * value as 0. Example: 300 in series 1 and nothing in series 0 gives 300. The returned sum
   * truncates the same way as the pie total.
   */
  public long makeDifferenceBarDataFromXYData() {
    if (timeData==null) return 0;
    long grandTotal = 0;
    int ly = timeData.getSeriesCount();
    if (ly!=2) return 0;
    barData = new TimeSeriesCollection();
    TimeSeries ts = new TimeSeries(new LineGraphSection("_diff_", null, _currency, null));
    barData.addSeries(ts);
    Set<RegularTimePeriod> periods = new TreeSet<RegularTimePeriod>();
    TimeSeries expSeries = timeData.getSeries(0);
    for(int j=0;j<expSeries.getItemCount();j++) {
      RegularTimePeriod p = expSeries.getDataItem(j).getPeriod();
      periods.add(p);
    }
    TimeSeries incSeries = timeData.getSeries(1);
    for(int j=0;j<incSeries.getItemCount();j++) {
      RegularTimePeriod p = incSeries.getDataItem(j).getPeriod();
      periods.add(p);
    }
    for(RegularTimePeriod p : periods)  {
      TimeSeriesDataItem pdata = incSeries.getDataItem(p);
      double val1 = pdata==null? 0 : pdata.getValue().doubleValue();
      pdata = expSeries.getDataItem(p);
      double val2= pdata==null? 0 : pdata.getValue().doubleValue();
      double diff = val1-val2;
      ts.addOrUpdate(p, diff);
      grandTotal += diff;
    }
    return grandTotal;
  }

  void setShowKey(boolean showKey) {
    this.showKey = showKey;
  }

  String getTitle() {
    return graphTitle;
  }

  void setTitle(String title) {
    graphTitle = title;
  }

  String getSubTitle() {
    return subTitle;
  }

  void setSubTitle(String title) {
    subTitle = title;
  }

  public void setURI(String graphURI) {
    this.graphURI = graphURI;
  }

  public void setLegendCopier(LegendItemCopier copier) {
    _legendCopier = copier;
  }

  public LegendItemCopier getLegendCopier() {
    return _legendCopier;
  }

  public void setShowIn3D(boolean show) {
    _show3D = show;
  }

  public boolean getShowIn3D() {
    return _show3D;
  }

  public void setIsVertical(boolean vertical) {
    _vertical = vertical;
  }

  public boolean getShowZero() {
    return showZero;
  }
  
  public void setShowZero(boolean showZero) {
    this.showZero = showZero;
  }
  
  public boolean isVertical() {
    return _vertical;
  }

  public String getURI() {
    return graphURI;
  }

  boolean showKey() {
    return showKey;
  }

  public boolean isCompact() {
    // Compact when there is no pie, or when there is no stacked or time data beside it.
    return (pieData == null || (stackedData == null && timeData == null));
  }

  PieDataset getPieGraph() {
    return (PieDataset) pieData;
  }

  XYDataset getMainGraph() {
    // Stacked data is chosen first here, whereas makePieDataFromXYData prefers the time data when
    // both exist.
    return stackedData != null ? (XYDataset)stackedData : timeData;
  }


  /**
   * Ordering, equality and hash all use the name alone, so two sections with the same name are
   * equal whatever their details or link. The currency is held weakly, so getCurrencyType can
   * return null once nothing else holds that currency strongly.
   */
  class LineGraphSection implements Comparable<LineGraphSection> {
    String name  = "";
    String[] details = null;
    String uri = null;
    /**
     * Notes for single points, keyed by item index in the owning series.
     */
    public final Map<Integer, List<@NotNull String>> pointNotes = new HashMap<>();
    WeakReference<CurrencyType> currency;

    LineGraphSection(String name, String[] details, CurrencyType currency, String uri) {
      this.name = name;
      this.details = details;
      this.uri = uri;
      this.currency = new WeakReference<>(currency);
    }

    public CurrencyType getCurrencyType() {
      return currency == null ? null : currency.get();
    }

    public String toString() {
      return name;
    }

    public int compareTo( final LineGraphSection other ) {
      return toString().compareTo( other.toString() );
    }

    public boolean equals(Object o) {
      if(o==this) return true;
      if(o instanceof LineGraphSection) {
        return this.compareTo((LineGraphSection)o)==0;
      }
      return false;
    }

    public int hashCode() {
      return name.hashCode();
    }
  }

  /**
   * Sorts by portion, then by name. equals also matches a LineGraphSection or a String with the
   * same name, while the hash uses the name alone.
   */
  public class PieGraphSection implements Comparable<PieGraphSection> {
    String name  = "";
    String[] details = null;
    String value = null;
    String uri = null;
    double portion = 0.0;
    Comparable linkedSeriesKey = null;

    PieGraphSection(String name, String[] details, String value, String uri, double portion, Comparable linkedSeriesKey) {
      this.name = name;
      this.details = details;
      this.value = value;
      this.uri = uri;
      this.portion=portion;
      this.linkedSeriesKey = linkedSeriesKey;
    }

    public String[] getDetails() {
      return details;
    }

    public String toString() {
      return name;
    }

    public int compareTo( final PieGraphSection other ) {
      if (this == other) {
        return 0;
      }
      if (portion < other.portion) {
        return -1;
      }
      if (portion > other.portion) {
        return 1;
      }
      return toString().compareTo( other.toString() );
    }

    public boolean equals(Object o) {
      if(o==this) return true;
      if(o instanceof PieGraphSection) {
        return this.compareTo((PieGraphSection)o)==0;
      }
      if(o instanceof LineGraphSection) {
        return this.toString().compareTo(o.toString())==0;
      }
      if(o instanceof String) {
        return this.toString().compareTo((String)o)==0;
      }
      return false;
    }

    public int hashCode() {
      return name.hashCode();
    }
  }

  public void setRateFormatString(String rateFormatString) {
    this.rateFormatString = rateFormatString;
  }

  public String getRateFormatString(char dec) {
    return rateFormatString;
  }
  
}
