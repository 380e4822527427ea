/*
 * Builds a graph of one currency's price relative to a second currency, sampled at regular time
 * intervals. getConfigPanel creates the two currency combo boxes, their models and the interval
 * chooser, and it lays them out with the date ranger. setParameters rebuilds or reuses that panel
 * and then copies saved parameters into the controls. generate reads the controls back, records
 * them in a SyncRecord and builds a GraphSet through generateGraph, which the static getTimeSeries
 * overloads also use. goneAway releases the two currency models.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jfree.data.time.TimeSeries;

/**
 * Creates a currency price graph
 */
public class CurrencyGraph extends GraphGenerator
{
    /**
     * Stays null until getConfigPanel runs, which is why goneAway checks it before releasing it.
     */
    private CurrencyModel firstCurrencyModel = null;
    private CurrencyModel secondCurrencyModel;
    /**
     * Raw combo boxes whose selected items are cast to CurrencyType wherever they are read.
     */
    private JComboBox firstCurrencyChoice;
    private JComboBox secondCurrencyChoice;
    private IntervalChooser intervalChoice;

    @Override
    @NotNull
    public String getName() {
	    return mdGUI.strings().graph_currency;
    }

    @Override
    public void setParameters(SyncRecord paramsFromUser) {
	    // The panel must be built or rebuilt here, before any parameter is applied, because the
	    // combo boxes and the interval chooser only exist after getConfigPanel runs.
	    final boolean reset = checkForResetSignal(paramsFromUser);
        getConfigPanel(reset);

        // From here on, params may be the stored default settings rather than the record the user
        // passed in.
        SyncRecord params = checkForDefaultSettings(paramsFromUser, reset);
        dateRanger.loadFromParameters(params);

        if(params.containsKey("group_by"))
            intervalChoice.selectFromParams(params.getStr("group_by", "" ));

        // The ID key takes precedence, and the ticker key is read only when no ID key is present.
        // The current selection serves as the fallback, and an unknown ID or ticker leaves the
        // selection unchanged.
        if (params.containsKey("fm_curr_id")) {
            CurrencyType ct = (CurrencyType) firstCurrencyChoice.getSelectedItem();
            String currIdString = params.getStr("fm_curr_id", ct.getIDString());
            CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
            if(currencyType != null)
                firstCurrencyChoice.setSelectedItem(currencyType);
        }
        else if (params.containsKey("currency")) {
            CurrencyType ct = (CurrencyType) firstCurrencyChoice.getSelectedItem();
            String currType = params.getStr("currency", ct.getTickerSymbol());
            CurrencyType currencyType = ctable.getCurrencyByTickerSymbol(currType);
            if(currencyType != null)
                firstCurrencyChoice.setSelectedItem(currencyType);
        }

        // Same precedence for the second currency: to_curr_id first, relative_to only without it.
        if(params.containsKey("to_curr_id")) {
            CurrencyType ct = (CurrencyType) secondCurrencyChoice.getSelectedItem();
            String currIdString = params.getStr("to_curr_id", ct.getIDString());
            CurrencyType currencyType = ctable.getCurrencyByIDString(currIdString);
            if(currencyType != null)
                secondCurrencyChoice.setSelectedItem(currencyType);
        }
        else if (params.containsKey("relative_to")) {
            CurrencyType ct = (CurrencyType) secondCurrencyChoice.getSelectedItem();
            String currType = params.getStr("relative_to", ct.getTickerSymbol());
            // Unlike the other three lookups, this ticker is resolved through the GUI's current
            // book rather than ctable.
            CurrencyType currencyType = mdGUI.getCurrentBook().getCurrencies().getCurrencyByTickerSymbol(currType);
            if(currencyType != null)
                secondCurrencyChoice.setSelectedItem(currencyType);
        }
    }

    @Override
    @NotNull
    protected synchronized JPanel getConfigPanel(final boolean reset) {
        // Returns the cached panel unless a reset is requested, so repeated calls keep the same
        // controls and their selections.
        if(!reset && this.configPanel!=null) {
            return this.configPanel;
        }
        setupConfigPanel(reset);

        // Each combo box gets its own model so the two selections are independent.
        this.firstCurrencyModel = new CurrencyModel(this.book.getCurrencies());
        this.secondCurrencyModel = new CurrencyModel(this.book.getCurrencies());
        this.firstCurrencyChoice = new JComboBox<>(this.firstCurrencyModel);
        this.secondCurrencyChoice = new JComboBox<>(this.secondCurrencyModel);
        // Defaults: the first currency in the list, shown relative to the book's base currency.
        this.firstCurrencyChoice.setSelectedIndex(0);
        this.secondCurrencyChoice.setSelectedItem(this.book.getCurrencies().getBaseType());
        this.intervalChoice = new IntervalChooser(mdGUI, true, 2);
        int y=0;

        // The date ranger places its rows from column 1, row y and returns the number of rows it
        // used, so the following rows start below it.
        y+=super.dateRanger.addToPanel(this.configPanel, 1, y, true);

        this.configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_currency")), GridC.getc(1, y).label());
        this.configPanel.add(this.firstCurrencyChoice, GridC.getc(2, y++).field());

        this.configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_relative_to_currency")), GridC.getc(1, y).label());
        this.configPanel.add(this.secondCurrencyChoice, GridC.getc(2, y++).field());

        this.configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_groupby")), GridC.getc(1, y).label());
        this.configPanel.add(this.intervalChoice, GridC.getc(2, y++).field());

        // A strut with vertical weight 1 takes up the leftover height, which keeps the rows packed
        // at the top.
        this.configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1.0f));
        return this.configPanel;

    }

    @Override
    public Object generate() {
        SyncRecord config =  new SyncRecord();

        // The interval is stored by its config key, the same form setParameters passes to
        // selectFromParams.
        config.put("group_by", intervalChoice.getSelectedInterval().getConfigKey());

        loadSettingsFromPreferences();

        CurrencyType firstCurrency=(CurrencyType)this.firstCurrencyChoice.getSelectedItem();
        // Currencies are stored by ID string, so setParameters takes the fm_curr_id branch when
        // these settings are reloaded.
        config.put("fm_curr_id", firstCurrency.getIDString());

        CurrencyType secondCurrency=(CurrencyType)this.secondCurrencyChoice.getSelectedItem();
        config.put("to_curr_id", secondCurrency.getIDString());

        // force resetting the graph colors for this graph
        GraphDataSet.resetColors();

        // The range is stored into config so it persists with the other settings. Its start and
        // end ints are then copied into a new DateRange for the graph.
        DateRange dateRange = this.dateRanger.getDateRange();
        this.dateRanger.storeToParameters(config);
		 int endDate = dateRange.getEndDateInt();
		 int beginDate = dateRange.getStartDateInt();

        // get the graph set
       GraphSet graphData = generateGraph(mdGUI,
               dec,
               firstCurrency,
               secondCurrency,
               intervalChoice.getSelectedInterval(),
               new DateRange(beginDate, endDate),
               SnapshotRangeStartOption.UNION,
               null);
        // generateGraph is called with UNION and no marker dates. A null result means fewer than
        // two snapshot dates or intervals, and in that case nothing is saved or changed in the
        // report spec.
        if(graphData==null)
            return null;

        if( _isDefaultSettings ) {
            saveToDefaultSettings( config );
        }

        // store the parameters into the copy
    	ReportSpec newInfo = this.getInfo().getMemorizedCopy();
    	// The parameters go on a memorized copy of the report spec, which then replaces the
    	// current one through setInfo.
    	newInfo.setReportParameters( config );
    	this.setInfo( newInfo );
    	graphData.setSettings( config );

        // last, but not least, return the dataset
        return graphData;
    }

    /**
     * Convenience overload: it only starts where both currencies have snapshots (INTERSECTION) and
     * uses no marker dates.
     */
    public static TimeSeries getTimeSeries(PelnoviaGUI mdGUI,
                                           char dec,
                                           CurrencyType firstCurrency, 
                                           CurrencyType secondCurrency,
                                           TimeInterval interval,
                                           DateRange maxRange) {

        return getTimeSeries(mdGUI, dec, firstCurrency, secondCurrency, interval, maxRange, SnapshotRangeStartOption.INTERSECTION, null);
    }

    public static TimeSeries getTimeSeries(PelnoviaGUI mdGUI,
                                           char dec,
                                           CurrencyType firstCurrency,
                                           CurrencyType secondCurrency,
                                           TimeInterval interval,
                                           DateRange maxRange,
                                           SnapshotRangeStartOption rangeOption,
                                           @Nullable DateRange minMaxMarkerDates) {

        // Returns null whenever generateGraph does, for example when the range holds at most one
        // snapshot date.
        GraphSet graphData = generateGraph(mdGUI, dec, firstCurrency, secondCurrency, interval, maxRange, rangeOption, minMaxMarkerDates);
        if(graphData==null)
            return null;
        return graphData.getTimeSeries();
    }

    /**
     * Collects snapshot dates, widens them to whole intervals and samples one relative price per
     * interval point. It labels the series with the min, max and average and returns null when
     * there is too little data.
     */
    private static GraphSet generateGraph(PelnoviaGUI mdGUI,
                                          char dec,
                                          CurrencyType firstCurrency,
                                          CurrencyType secondCurrency,
                                          TimeInterval interval,
                                          DateRange maxRange,
                                          SnapshotRangeStartOption rangeOption,
                                          @Nullable DateRange minMaxMarkerDates) {
        // find all of the price snapshots
        final List<Integer> dates = getSnapshotDates(firstCurrency, secondCurrency, maxRange, rangeOption);
        // A single date cannot form a line, so at least two distinct snapshot dates are needed.
        if(dates.size() <= 1)
            return null;

        // first, we sort the dates!!
        Collections.sort(dates);


        // override the date range to be the same as the starting and ending snapshot date
        final int realFirstDate = minMaxMarkerDates == null ? dates.getFirst() : Math.min(minMaxMarkerDates.getStartDateInt(), dates.getFirst());
        // Marker dates can only widen the span. For example, with markers from 20200101 to
        // 20201231 and snapshots from 20200315 to 20210630, the range becomes 20200101 to
        // 20210630.
        final int realLastDate = minMaxMarkerDates == null ? dates.getLast() : Math.max(minMaxMarkerDates.getEndDateInt(), dates.getLast());

        DateRange range = new DateRange(realFirstDate, realLastDate);

        TimeIntervalUtil intervalUtil = new TimeIntervalUtil();
        // The span is expanded to TimeIntervalUtil's interval boundaries, and one point is
        // produced per interval between them.
        int firstInterval = intervalUtil.getIntervalStart(range.getStartDateInt(), interval);
        int lastInterval  = intervalUtil.getIntervalEnd(range.getEndDateInt(), interval);
        int numIntervals  = intervalUtil.getNumIntervals(firstInterval, lastInterval, interval);
        int[] intervals   = intervalUtil.getIntervalPoints(numIntervals, firstInterval, interval);

        // Two snapshot dates can still fall inside one interval, for example two days within the
        // same month when grouping by month.
        if(intervals.length<2) // if there's only one interval, there's nothing to graph!
            return null;

        double yValues[]  = new double[intervals.length];
        for(int i=0;i<yValues.length;i++) {
	        // Each point is the first currency's split-adjusted price relative to the second
	        // currency on that interval date.
	        yValues[i] = CurrencyUtil.getSplitAdjustedRelativeUserPrice(firstCurrency, secondCurrency, intervals[i]);
        }

        // determine the min, max, and average balance
        double yAverage = 0;
        // Seeding min and max with the first value keeps them correct for any sign. The loop
        // direction does not affect the result.
        double yMax = yValues[0];
        double yMin = yValues[0];
        double tmpVal;

        // Every value is added to yAverage, which holds the sum until it is divided by the count
        // below.
        for(int i=yValues.length-1; i>=0; i--){
            tmpVal = yValues[i];
            yAverage += tmpVal;
            if(tmpVal < yMin) yMin = tmpVal;
            if(tmpVal > yMax) yMax = tmpVal;
        }//for

        MDStrings strings = mdGUI.getStrings();
        // All three summary labels use the first currency's price decimal places and the caller's
        // decimal separator.
        String minBalStr = strings.graph_min+ StringUtils.formatRate(yMin, dec, firstCurrency.getPriceDisplayDecimalPlaces());
        String maxBalStr = strings.graph_max+ StringUtils.formatRate(yMax, dec, firstCurrency.getPriceDisplayDecimalPlaces());
        String avgBalStr = strings.graph_avg+ StringUtils.formatRate(yAverage / (double) yValues.length, dec, firstCurrency.getPriceDisplayDecimalPlaces());

        GraphSet graphData = new GraphSet(strings.graph_currency);
        graphData.addTimeSeries(firstCurrency.getName(),
                new String[] { minBalStr, maxBalStr, avgBalStr },
                null, // selected indexes
                null  // colors
        );
        
        CustomDateFormat sdf=mdGUI.getPreferences().getShortDateFormatter();
        // Every point is labelled with its formatted date except under DAY grouping, where the
        // label is null.
        for(int i=0; i<intervals.length; i++) {
            graphData.addTimeData(getIntervalObj(interval, intervals[i]),
                    yValues[i],
                    (interval != TimeInterval.DAY? List.of(sdf.format(intervals[i])) : null), false);
        }

        return graphData;

    }

    /**
     * Uses ALL, so no start cutoff is applied to either currency's dates.
     */
    private static List<Integer> getSnapshotDates(CurrencyType firstCurrency, CurrencyType secondCurrency, DateRange maxRange) {
        return getSnapshotDates(firstCurrency, secondCurrency, maxRange, SnapshotRangeStartOption.ALL);
    }

    /**
     * Chooses the earliest date kept: A or B uses that currency's first snapshot, UNION uses the
     * earlier first snapshot, INTERSECTION uses the later one, and ALL keeps every date.
     */
    public enum SnapshotRangeStartOption {
        A,
        B,
        UNION,
        INTERSECTION,
        ALL
    }

    private static List<Integer> getSnapshotDates(CurrencyType firstCurrency,
                                                  CurrencyType secondCurrency,
                                                  DateRange    maxRange,
                                                  final SnapshotRangeStartOption rangeOption) {

        // Only dates inside maxRange are collected. A skips the second currency's snapshots and B
        // skips the first's.
        List<Integer> aDates = rangeOption != SnapshotRangeStartOption.B
                ? firstCurrency.getSnapshots().stream().map(CurrencySnapshot::getDateInt).filter(maxRange::containsInt).toList()
                : new ArrayList<>();

        List<Integer> bDates = rangeOption != SnapshotRangeStartOption.A
                ? secondCurrency.getSnapshots().stream().map(CurrencySnapshot::getDateInt).filter(maxRange::containsInt).toList()
                : new ArrayList<>();

        // With aDates {20200105, 20200301} and bDates {20200210, 20200401}, UNION starts at
        // 20200105 and keeps all four dates, while INTERSECTION starts at 20200210 and drops
        // 20200105. A start of -1 applies no cutoff.
        int startDate = switch (rangeOption) {
            case A -> aDates.isEmpty() ? -1 : Collections.min(aDates);
            case B -> bDates.isEmpty() ? -1 : Collections.min(bDates);
            case UNION -> aDates.isEmpty() && bDates.isEmpty()
                    ? -1
                    : aDates.isEmpty()
                            ? Collections.min(bDates)
                            : bDates.isEmpty()
                                    ? Collections.min(aDates)
                                    : Math.min(Collections.min(aDates), Collections.min(bDates));
            case INTERSECTION -> aDates.isEmpty() || bDates.isEmpty()
                    ? -1
                    : Math.max(Collections.min(aDates), Collections.min(bDates));
            case ALL -> -1;
        };

        // The TreeSet removes duplicate dates and orders them ascending.
        Set<Integer> combinedDates = new TreeSet<>();
        combinedDates.addAll(aDates.stream().filter(date -> date >= startDate).toList());
        combinedDates.addAll(bDates.stream().filter(date -> date >= startDate).toList());

        // A new ArrayList is returned because the stream toList results are unmodifiable, while
        // generateGraph sorts the list in place.
        return new ArrayList<>(combinedDates);
    }

    /**
     * Sorts all the elements in <code>array</code> using a recursive quicksort
     * algorithm.
     */
    public static final void sortLongArray(List<Integer> array) {
        // An empty list gives last = -1, so nothing is sorted and no element is read.
        quicksortAscending (array, 0, array.size() - 1);
    }
    
    /**
     * Quicksorts an array (really a section of it) recursively.
     *
     * @param array  the array to sort.
     * @param first  the start index.
     * @param last   the end index.
     */
    private static final void quicksortAscending(List<Integer> array, int first, int last) {
        // Lists of zero or one element stop the recursion. The left call ends just before the
        // split index, and the right call starts at it.
        if(first < last) {
            int piv_index = partitionAscending(array, first, last);
            quicksortAscending (array, first, piv_index - 1);
            quicksortAscending (array, piv_index, last);
        }
    }
    
    /**
     *  Partitions a section of an array around its middle element so that the
     *  elements before the returned index are <= the pivot and the elements
     *  from the returned index on are >= the pivot.
     *  
     *  @param array  the array to partition.
     *  @param first  the start index of the array.
     *  @param last   the end index of the array.
     *  
     *  @return  the index where the second part of the partition begins.
     */
    private static final int partitionAscending(List<Integer> array, int first, int last) {
        // The pivot value is read once before any swap, so later swaps cannot change what elements
        // are compared against.
        int pivot = array.get((first + last) / 2);
        while(first <= last) {
            // Each scan stops at an element equal to the pivot, so both scans stay inside the
            // section.
            while(array.get(first) < pivot) {
                first++;
            }
            while(array.get(last) > pivot) {
                last--;
            }
            // Swapping out-of-place pairs and stepping past them ensures the loop always advances.
            // For [3,1,2] with pivot 1, the elements 3 and 1 swap to give [1,3,2], the loop ends,
            // and 1 is returned.
            if(first <= last) {
                int temp = array.get(first);
                array.set(first, array.get(last));
                array.set(last, temp);
                first++;
                last--;
            }//if
        }//while    
        return first;
    }

	@Override
	public void goneAway() {
		// The null checks cover the case where the config panel was never built.
		if(this.firstCurrencyModel != null) this.firstCurrencyModel.goneAway();
		if(this.secondCurrencyModel != null) this.secondCurrencyModel.goneAway();
		super.goneAway();
	}

}
