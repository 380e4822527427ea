/*
 * Builds a line graph of one currency's price relative to a second currency, over a chosen date
 * range and grouping interval. getConfigPanel creates the two currency combo boxes, the interval
 * chooser and the date rows. setParameters uses those widgets, so it builds the panel before
 * applying stored settings. generate reads the widgets, records them in a settings table whose URI
 * is attached to the result, and passes the values to generateGraph, which getTimeSeries also
 * calls without any panel. generateGraph merges both currencies' snapshot dates, spans them with
 * interval points and samples the relative price at each point.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.IntervalChooser;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.graph.GraphDataSet;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

public class CurrencyGraph extends GraphGenerator {
  private JComboBox firstCurrencyChoice;
  private JComboBox secondCurrencyChoice;
  /**
   * Models behind the two combo boxes. They are replaced on each panel rebuild and released
   * through goneAway, both then and when this graph goes away.
   */
  private CurrencyModel firstCurrencyModel = null;
  private CurrencyModel secondCurrencyModel;
  private IntervalChooser intervalChoice;

  public CurrencyGraph() {
  }

  public String getName() {
    return this.mdGUI.getStr("graph_currency");
  }

  /**
   * Applies a stored settings table to the widgets. getConfigPanel runs first because the combo
   * boxes and interval chooser only exist after it. With a reset signal they are recreated with
   * their default selections before the settings are applied.
   */
  public void setParameters(StreamTable settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    StreamTable loadedSettings = checkForDefaultSettings(settings, reset);
    this._dateRanger.loadFromParameters(loadedSettings);
    if (loadedSettings.containsKey("group_by")) {
      this.intervalChoice.selectFromParams(loadedSettings.getStr("group_by", ""));
    }

    // The ID key fm_curr_id takes precedence over the ticker key currency. When the lookup finds
    // no currency, the current selection stays as it is.
    CurrencyType currencyType;
    if (loadedSettings.containsKey("fm_curr_id")) {
      CurrencyType ct = (CurrencyType)this.firstCurrencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("fm_curr_id", ct.getIDString());
      currencyType = this.ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        this.firstCurrencyChoice.setSelectedItem(currencyType);
      }
    } else {
      CurrencyType ct;
      if (loadedSettings.containsKey("currency")) {
        ct = (CurrencyType)this.firstCurrencyChoice.getSelectedItem();
        String currType = loadedSettings.getStr("currency", ct.getTickerSymbol());
        currencyType = this.ctable.getCurrencyByTickerSymbol(currType);
        if (currencyType != null) {
          this.firstCurrencyChoice.setSelectedItem(currencyType);
        }
      }
    }

    // The second currency uses the same precedence, to_curr_id before relative_to. Its ticker
    // lookup goes through the current account's currency table rather than ctable.
    if (loadedSettings.containsKey("to_curr_id")) {
      CurrencyType ct = (CurrencyType)this.secondCurrencyChoice.getSelectedItem();
      String currIdString = loadedSettings.getStr("to_curr_id", ct.getIDString());
      currencyType = this.ctable.getCurrencyByIDString(currIdString);
      if (currencyType != null) {
        this.secondCurrencyChoice.setSelectedItem(currencyType);
      }
    } else if (loadedSettings.containsKey("relative_to")) {
      CurrencyType ct = (CurrencyType)this.secondCurrencyChoice.getSelectedItem();
      String currType = loadedSettings.getStr("relative_to", ct.getTickerSymbol());
      currencyType = this.mdGUI.getCurrentAccount().getCurrencyTable().getCurrencyByTickerSymbol(currType);
      if (currencyType != null) {
        this.secondCurrencyChoice.setSelectedItem(currencyType);
      }
    }
  }

  /**
   * Rebuilds only on reset or when no panel exists yet, so repeated calls return the same panel
   * and widgets. Synchronized, so concurrent calls run one at a time and a later call sees the
   * panel an earlier one built.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || this._configPanel == null) {
      setupConfigPanel(reset);
      // The previous models are released before new ones replace them.
      if (this.firstCurrencyModel != null) {
        this.firstCurrencyModel.goneAway();
      }
      if (this.secondCurrencyModel != null) {
        this.secondCurrencyModel.goneAway();
      }
      this.firstCurrencyModel = new CurrencyModel(this.rootAccount.getCurrencyTable());
      this.secondCurrencyModel = new CurrencyModel(this.rootAccount.getCurrencyTable());
      this.firstCurrencyChoice = new JComboBox(this.firstCurrencyModel);
      this.secondCurrencyChoice = new JComboBox(this.secondCurrencyModel);
      // By default the graphed currency is the model's first entry, and the currency it is
      // relative to is the table's base type.
      this.firstCurrencyChoice.setSelectedIndex(0);
      this.secondCurrencyChoice.setSelectedItem(this.rootAccount.getCurrencyTable().getBaseType());
      this.intervalChoice = new IntervalChooser(this.mdGUI, true, 2);
      // Each label goes in column 1 and its field in column 2 on the same row. y advances only
      // after the field, giving six rows, 0 to 5.
      int y = 0;
      this._configPanel.add(this._dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      this._configPanel.add(this._dateRanger.getChoice(), GridC.getc(2, y++).field());
      this._configPanel.add(this._dateRanger.getStartLabel(), GridC.getc(1, y).label());
      this._configPanel.add(this._dateRanger.getStartField(), GridC.getc(2, y++).field());
      this._configPanel.add(this._dateRanger.getEndLabel(), GridC.getc(1, y).label());
      this._configPanel.add(this._dateRanger.getEndField(), GridC.getc(2, y++).field());
      this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_currency")), GridC.getc(1, y).label());
      this._configPanel.add(this.firstCurrencyChoice, GridC.getc(2, y++).field());
      this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_relative_to_currency")), GridC.getc(1, y).label());
      this._configPanel.add(this.secondCurrencyChoice, GridC.getc(2, y++).field());
      this._configPanel.add(new JLabel(UiUtil.getLabelText(this.mdGUI, "graph_groupby")), GridC.getc(1, y).label());
      this._configPanel.add(this.intervalChoice, GridC.getc(2, y++).field());

      // The strut on row 6 gets the vertical weight of 1.0, so spare height falls below the
      // fields.
      this._configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1.0F));
    }

    return this._configPanel;
  }

  /**
   * Records the widget values in config (group_by, fm_curr_id, to_curr_id and the date range keys)
   * and builds the graph. When there is nothing to graph it returns null, showing an error unless
   * message dialogs are suppressed.
   */
  public Object generate() {
    StreamTable config = new StreamTable();
    config.put("group_by", this.intervalChoice.getSelectedInterval().getConfigKey());
    this.loadSettingsFromPreferences();
    CurrencyType firstCurrency = (CurrencyType)this.firstCurrencyChoice.getSelectedItem();
    config.put("fm_curr_id", firstCurrency.getIDString());
    CurrencyType secondCurrency = (CurrencyType)this.secondCurrencyChoice.getSelectedItem();
    config.put("to_curr_id", secondCurrency.getIDString());
    GraphDataSet.resetColors();
    DateRange dateRange = this._dateRanger.getDateRange();
    this._dateRanger.storeToParameters(config);
    int endDate = dateRange.getEndDateInt();
    int beginDate = dateRange.getStartDateInt();
    GraphSet graphData = generateGraph(this.mdGUI, this._dec, firstCurrency, secondCurrency, this.intervalChoice.getSelectedInterval(), beginDate, endDate);
    if (graphData == null) {
      if (!this._suppressMessageDialogs) {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("nothing_to_graph"));
      }
      return null;
    } else {
      String uri = this.getURI(config);

      // When default settings are active, the URI built from config is saved as the default. It is
      // then attached to the graph, prefixed by the class name.
      if (_isDefaultSettings) {
        saveToDefaultSettings(uri);
      }

      graphData.setURI(this.getClassName() + uri);
      return graphData;
    }
  }

  /**
   * Static entry point that needs no panel. It returns the series of the graph generateGraph
   * builds, or null when there is nothing to graph.
   */
  public static TimeSeries getTimeSeries(MDResourceProvider resources, char dec, CurrencyType firstCurrency, CurrencyType secondCurrency, TimeInterval interval, int beginDate, int endDate) {
    GraphSet graphData = generateGraph(resources, dec, firstCurrency, secondCurrency, interval, beginDate, endDate);
    return graphData == null ? null : graphData.getTimeSeries();
  }

  private static GraphSet generateGraph(MDResourceProvider resources, char dec, CurrencyType firstCurrency, CurrencyType secondCurrency, TimeInterval interval, int beginDate, int endDate) {
    int[] dates = getSnapshotDates(firstCurrency, secondCurrency, beginDate, endDate);
    // The requested range narrows to the first and last merged snapshot dates. Fewer than two
    // dates cannot form a line, so the method returns null.
    if (dates.length <= 1) {
      return null;
    } else {
      beginDate = dates[0];
      endDate = dates[dates.length - 1];
      // The span widens to whole intervals, from the start of the interval holding the first date
      // to the end of the one holding the last, and is then turned into interval points.
      TimeIntervalUtil intervalUtil = new TimeIntervalUtil();
      int firstInterval = intervalUtil.getIntervalStart(beginDate, interval);
      int lastInterval = intervalUtil.getIntervalEnd(endDate, interval);
      int numIntervals = intervalUtil.getNumIntervals(firstInterval, lastInterval, interval);
      int[] intervals = intervalUtil.getIntervalPoints(numIntervals, firstInterval, interval);
      if (intervals.length < 2) {
        return null;
      } else {
        // Holds one relative price per interval point, computed by CurrencyUtil for that point's
        // date.
        double[] yValues = new double[intervals.length];

        for(int i = 0; i < yValues.length; ++i) {
          yValues[i] = CurrencyUtil.getSplitAdjustedRelativeUserPrice(firstCurrency, secondCurrency, intervals[i]);
        }

        // Min and max start from the first value and the total from zero, so the scan order does
        // not matter. Values 1.0, 1.5 and 2.0 give min 1.0, max 2.0 and avg 1.5 (totalRate 4.5
        // over 3 points).
        double minRate = yValues[0];
        double maxRate = yValues[0];
        double totalRate = 0.0D;

        for(int i = yValues.length - 1; i >= 0; --i) {
          double tmpVal = yValues[i];
          totalRate += tmpVal;
          if (tmpVal < minRate) {
            minRate = tmpVal;
          }

          if (tmpVal > maxRate) {
            maxRate = tmpVal;
          }
        }

        // The three summary texts become the series' detail strings. Each is a localized label, a
        // space, and the rate formatted with the given decimal character.
        String minBalStr = resources.getStr("graph_min") + ' ' + StringUtils.formatRate(minRate, dec);
        String maxBalStr = resources.getStr("graph_max") + ' ' + StringUtils.formatRate(maxRate, dec);
        String avgBalStr = resources.getStr("graph_avg") + ' ' + StringUtils.formatRate(totalRate / (double)yValues.length, dec);
        GraphSet graphData = new GraphSet(resources.getStr("graph_currency"));
        TimeSeries series = graphData.addTimeSeries(firstCurrency.getName(), new String[]{minBalStr, maxBalStr, avgBalStr}, null, null);

        for(int i = 0; i < intervals.length; ++i) {
          series.add(getIntervalObj(interval, intervals[i]), yValues[i]);
        }

        return graphData;
      }
    }
  }

  // Collects the sorted, distinct snapshot dates of both currencies that lie within (begin, end);
  // the first entry falls back to begin when the earliest snapshot is out of range.
  private static int[] getSnapshotDates(CurrencyType firstCurrency, CurrencyType secondCurrency, int begin, int end) {
    int[] dates = new int[firstCurrency.getSnapshotCount() + secondCurrency.getSnapshotCount()];
    int i;
    for(i = 0; i < firstCurrency.getSnapshotCount(); ++i) {
      dates[i] = firstCurrency.getSnapshot(i).getDateInt();
    }

    for(int j = 0; j < secondCurrency.getSnapshotCount(); ++j) {
      dates[i] = secondCurrency.getSnapshot(j).getDateInt();
      ++i;
    }

    sortLongArray(dates);
    // Trace: the first currency has snapshots 5 and 9, the second has 9 and 3, begin is 4 and end
    // is 10. Sorted, they are 3, 5, 9, 9. Slot 0 gets begin, since 3 is not above 4. Then 5 and 9
    // are copied, and the second 9 repeats its neighbour, so newSize drops from 4 to 3. The result
    // is 4, 5, 9.
    int newSize = dates.length;
    int[] newDates = new int[dates.length];
    // When there is any date, slot 0 is filled in both branches and counts toward newSize even
    // when it holds begin. An empty input leaves newSize at 0 and returns an empty array.
    int index = 1;
    if (dates.length > 0) {
      if (newSize > 0 && dates[0] > begin && dates[0] < end) {
        newDates[0] = dates[0];
      } else {
        newDates[0] = begin;
      }

    }

    for(i = 1; i < dates.length; ++i) {
      // Both bounds are exclusive. Each entry is compared with the previous sorted entry, so equal
      // dates collapse to one.
      if (dates[i] > begin && dates[i] < end && dates[i] != dates[i - 1]) {
        newDates[index] = dates[i];
        ++index;
      } else {
        --newSize;
      }
    }

    dates = new int[newSize];

    for(i = 0; i < newSize; ++i) {
      dates[i] = newDates[i];
    }

    return dates;
  }

  /**
   * Sorts the array in place, ascending. An empty array gives last = -1, so nothing is done.
   */
  public static final void sortLongArray(int[] array) {
    quicksortAscending(array, 0, array.length - 1);
  }

  /**
   * Recurses on the part before the index partitionAscending returns and on the part from that
   * index onward.
   */
  private static final void quicksortAscending(int[] array, int first, int last) {
    if (first < last) {
      int piv_index = partitionAscending(array, first, last);
      quicksortAscending(array, first, piv_index - 1);
      quicksortAscending(array, piv_index, last);
    }

  }

  /**
   * Partitions around the middle element's value: first moves right past smaller values, last
   * moves left past larger ones, and pairs out of place are swapped. Once the indices cross,
   * entries before the returned first are no larger than the pivot, and entries from first on are
   * no smaller.
   */
  private static final int partitionAscending(int[] array, int first, int last) {
    int pivot = array[(first + last) / 2];

    while(first <= last) {
      while(array[first] < pivot) {
        ++first;
      }

      while(array[last] > pivot) {
        --last;
      }

      if (first <= last) {
        int temp = array[first];
        array[first] = array[last];
        array[last] = temp;
        ++first;
        --last;
      }
    }

    return first;
  }

  /**
   * Releases both currency models, if they were created, before the base class's own cleanup.
   */
  public void goneAway() {
    if (this.firstCurrencyModel != null) {
      this.firstCurrencyModel.goneAway();
    }

    if (this.secondCurrencyModel != null) {
      this.secondCurrencyModel.goneAway();
    }

    super.goneAway();
  }
}
