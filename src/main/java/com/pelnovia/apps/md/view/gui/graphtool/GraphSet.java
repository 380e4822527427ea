/*
 * Collects the data for one graph: a title and subtitle, display flags, and up to four JFreeChart
 * datasets. Series are opened with addTimeSeries or addStackedTimeSeries and filled through
 * addTimeData or addStackedTimeData, which write to the most recently opened series, so each
 * series must be opened before its data arrives. Each opening records a LineGraphSection under its
 * name in a shared map. The pie and difference-bar datasets are derived afterwards from whichever
 * XY data exists, and the map lets them recover details and link from a bare series name.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.model.CurrencyType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public class GraphSet {

	private String graphTitle = "";
	private String subTitle = null;	
	private DefaultPieDataset pieData = null;
	/**
	 * Stacked points are added under the section's name string rather than the section object, so
	 * this dataset's series keys are plain names.
	 */
	private TimeTableXYDataset stackedData = null;
	private TimeSeriesCollection timeData = null;
	private TimeSeriesCollection barData = null;
	
	/**
	 * Only its key is read, to give addStackedTimeData the current section name; the series itself
	 * is not placed in stackedData.
	 */
	private XYSeries lastXYSeries = null;
	/**
	 * Target of addTimeData; it stays null until addTimeSeries runs, so adding data before that
	 * throws a NullPointerException.
	 */
	private TimeSeries lastTimeSeries = null;
	
	private LegendItemCopier _legendCopier = null;
	private boolean _show3D = true;
	private boolean _vertical = false;
	
	private CurrencyType _currency = null;
	/**
	 * Keyed by series name, so a second series with the same name replaces the earlier entry.
	 */
	private final Map<String, LineGraphSection> _sectionMap = new HashMap<String, LineGraphSection>();

	
	private boolean showKey = true;	
	
	private String graphURI = null;

	
	public GraphSet( String t ) {
		graphTitle = t;
	}
	
	public CurrencyType getCurrency() {
		return _currency;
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
	
	public void addStackedTimeSeries( String n, String[] d,
			CurrencyType ct, String uri )
	{
		if (stackedData==null) stackedData = new TimeTableXYDataset();
		LineGraphSection section = new LineGraphSection(n, d, ct, uri);
		lastXYSeries = new XYSeries( section );
		// The latest series' currency wins; makeDifferenceBarDataFromXYData labels its bar series
		// with it.
		_currency = ct;
		_sectionMap.put(n, section);
	}
	
	public void addStackedTimeData( RegularTimePeriod rtp, double v )
	{
		// Requires a prior addStackedTimeSeries call, since stackedData and lastXYSeries both
		// start as null. Series with equal names share one name here, so their points land in the
		// same series.
		stackedData.add(rtp, v, ((LineGraphSection)lastXYSeries.getKey()).name);
	}
	
	public TimeSeries addTimeSeries(String n, String[] d, CurrencyType ct, String uri) {
		if (timeData==null) timeData = new TimeSeriesCollection();
		lastTimeSeries = new TimeSeries(n);
		LineGraphSection section = new LineGraphSection(n, d, ct, uri);
		lastTimeSeries.setKey(section);
		timeData.addSeries(lastTimeSeries);
		_currency = ct;
		_sectionMap.put(n, section);
		return lastTimeSeries;
	}
	
	public void addTimeData( RegularTimePeriod rtp, double v )
	{
		lastTimeSeries.add( rtp, v);
	}
	
	public TimeSeries getTimeSeries()
	{
		return lastTimeSeries;
	}
	
	public void addPieSection( String n, String[] d, 
			String v, String u, double val) {
		addPieSection(n, d, v, u, val, null);
	}
	
	private void addPieSection( String n, String[] d, 
			String v, String u, double val, Comparable key) {
		if (pieData==null) pieData = new DefaultPieDataset();
		PieGraphSection pgs = new PieGraphSection( n, d, v, u, val, key );
		pieData.setValue(pgs, val);
	}
	
	public long makePieDataFromXYData(CurrencyType dispCT, char decSep) {
		return makePieDataFromXYData(dispCT, decSep, false);
	}
	
	public long makePieDataFromXYData(CurrencyType dispCT, char decSep, boolean useLatest) {
		// Time data takes priority when both kinds exist; with neither, no slices are made and 0
		// is returned.
		Object dataset = timeData!=null ? timeData : stackedData;
		if (dataset==null) return 0;
		long grandTotal = 0;
		int numSeries = ((XYDataset)dataset).getSeriesCount();
		for (int i=0; i<numSeries; i++) {
			int numItems = ((XYDataset)dataset).getItemCount(i);
			double total = 0D;
			// With useLatest only the last item's Y value counts, and a NaN there leaves the slice
			// at 0. Otherwise NaN items are skipped in the sum, so values 5, NaN and 7 give 12.
			if (useLatest && numItems > 0) {
				double currentVal = ((XYDataset)dataset).getYValue(i, numItems-1);
				if (!Double.isNaN(currentVal)) {
					total = currentVal;
				}
			} else {			
				for (int j=0; j<numItems; j++) {
					double currentVal = ((XYDataset)dataset).getYValue(i, j);
					if (!Double.isNaN(currentVal)) {
						total += currentVal;
					}
				}
			}
			Comparable key = ((XYDataset)dataset).getSeriesKey(i);
			// Time series carry LineGraphSection keys, while stacked series carry name strings
			// that are looked up in the section map, with null details and link if no section was
			// registered.
			if (key instanceof LineGraphSection) {
				LineGraphSection s = (LineGraphSection) key; 
				// The label shows the rounded total in the display currency, while the slice value
				// keeps the unrounded total.
				addPieSection( s.name, s.details, 
						dispCT.formatFancy(Math.round(total), decSep),
						s.uri, total, key);
			} else {
				String name = String.valueOf(key);
				LineGraphSection s = getDetailsByName(name);
				addPieSection( name, s==null?null:s.details, 
						dispCT.formatFancy(Math.round(total), decSep),
						s==null?null:s.uri, total, key);
		
			}
			// Each total is rounded to long before it is added, as the slice label is. With
			// totals 10.6 and 10.6, the labels show 11 each and the grand total is 22.
			grandTotal += Math.round(total);
		}
		return grandTotal;
	}

	public long makeDifferenceBarDataFromXYData() {
		if (timeData==null) return 0;
		long grandTotal = 0;
		int numSeries = timeData.getSeriesCount();
		if (numSeries!=2) return 0; // we only handle 2 series (income and expense) 
		barData = new TimeSeriesCollection();
		TimeSeries barSeries = new TimeSeries(new LineGraphSection("_diff_", null, _currency, null));
		barData.addSeries(barSeries);
		// build a list of dates
		Set<RegularTimePeriod> dates = new TreeSet<RegularTimePeriod>();
		TimeSeries negSeries = timeData.getSeries(0);
		for (int j = 0; j < negSeries.getItemCount(); j++) {
			dates.add(negSeries.getDataItem(j).getPeriod());
		}
		TimeSeries posSeries = timeData.getSeries(1);
		for (int j = 0; j < posSeries.getItemCount(); j++) {
			dates.add(posSeries.getDataItem(j).getPeriod());
		}
		// for each date, add the difference
		for (RegularTimePeriod period : dates) {
			TimeSeriesDataItem item = posSeries.getDataItem(period);
			double negVal = item==null? 0D : item.getValue().doubleValue();
			item = negSeries.getDataItem(period);
			double posVal = item==null? 0D : item.getValue().doubleValue();
			double diff = negVal-posVal;
			barSeries.add(period, diff);
			grandTotal += diff;
		}
		return grandTotal;
	}

	void setShowKey(boolean t) { showKey = t; }

	String getTitle() { return graphTitle; }
	void setTitle(String t) { graphTitle = t; }
	
	String getSubTitle() {return subTitle; }
	void setSubTitle(String t) { subTitle = t; } 
	
	public void setURI(String uri) { graphURI = uri; }
	
	
	public void setLegendCopier(LegendItemCopier copier) {
		_legendCopier = copier;
	}
	public LegendItemCopier getLegendCopier() {
		return _legendCopier;
	}


	public void setShowIn3D(boolean enable) {
		_show3D = enable;
	}
	public boolean getShowIn3D() {
		return _show3D;
	}

	public void setIsVertical(boolean v) {
		_vertical = v;
	}
	
	public boolean isVertical() {
		return _vertical;
	}
	
	public String getURI() {
		return graphURI;
	}

	boolean showKey() { return showKey; }

	public boolean isCompact() {
		// True when there is no pie data, or when there is neither stacked nor time data; && binds
		// before ||.
		return (pieData==null || stackedData==null && timeData==null);
	}

	PieDataset getPieGraph() { return pieData; }
	
	XYDataset getMainGraph() { 
		// Stacked data takes priority here, the reverse of the order makePieDataFromXYData uses.
		return stackedData!=null ? stackedData : timeData; 
	}
	

	/**
	 * Series key carrying a name, detail lines, link and currency; ordering, equality and hash use
	 * only the name, so two sections with the same name act as the same key.
	 */
	class LineGraphSection implements Comparable<LineGraphSection> {
		String name = "";
		String[] details = null;
		String uri = null;
		CurrencyType currency = null;

		LineGraphSection( String n, String[] d, CurrencyType ct, String u )
		{
			name = n;
			details = d;
			uri = u;
			currency = ct;
		}

		public String toString() {
			return name;
		}
		
		public int compareTo(LineGraphSection g2) {
			return toString().compareTo(g2.toString());
		}

		public boolean equals(Object obj) {
			if (obj == this) return true;
			if ( (obj instanceof LineGraphSection) ) {
				LineGraphSection y = (LineGraphSection) obj; 
				return compareTo(y) == 0;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
		
	}
	
	/**
	 * Pie slice key that sorts by portion, then by name. Equality also accepts a LineGraphSection
	 * or String with the same name; hashCode uses the name alone, which agrees with each equals
	 * case.
	 */
	public class PieGraphSection implements Comparable<PieGraphSection> {
		
		String name = "";
		String[] details = null;
		String value = null;
		String uri = null;
		double portion = 0;
		Comparable linkedSeriesKey = null;
		
		PieGraphSection( String n, String[] d, 
				String v, String u, double p,
				Comparable key) 
		{
			name = n;
			details = d;
			value = v;
			uri = u;
			portion = p;
			linkedSeriesKey = key;
		}		
		
		public String[] getDetails() { return details; }

		public String toString() {
			return name;
		}
		
		public int compareTo(PieGraphSection g2) {
			if (this == g2) {
				return 0;
			}
			if (portion < g2.portion) {
				return -1;
			}
			if (portion > g2.portion) {
				return 1;
			}
			return toString().compareTo(g2.toString());
		}
		
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if ( (obj instanceof PieGraphSection) ) {
				PieGraphSection y = (PieGraphSection) obj;
				return compareTo(y)==0;				
			}
			if ( obj instanceof LineGraphSection) {
				LineGraphSection y = (LineGraphSection) obj;
				return this.toString().compareTo(y.toString())==0;
			}
			if ( obj instanceof String) {
				String y = (String) obj;
				return toString().compareTo(y)==0;
			}
			return false;
		}

		
		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}
}
