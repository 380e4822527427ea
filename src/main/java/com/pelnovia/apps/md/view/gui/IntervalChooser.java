package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.time.TimeInterval;

import javax.swing.JComboBox;

/**
 * A choice of the time interval that a graph or report groups its values by. With groupBy the
 * items read "Group By Month" (graph_groupby_*), otherwise "Subtotal by Month"
 * (report_subtotalby_*). The selection is stored in settings under the interval's config key.
 */
public class IntervalChooser extends JComboBox<String> {
  /** The intervals a graph groups by when the caller names none. */
  private static final TimeInterval[] DEFAULT_INTERVALS = {
    TimeInterval.DAY, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.YEAR
  };

  private final TimeInterval[] intervals;

  public IntervalChooser(PelnoviaGUI mdGUI, boolean groupBy, int selectedIndex) {
    this(mdGUI, groupBy, DEFAULT_INTERVALS, selectedIndex);
  }

  public IntervalChooser(PelnoviaGUI mdGUI, boolean groupBy, TimeInterval[] intervals,
                         int selectedIndex) {
    super();
    this.intervals = intervals;
    String prefix = groupBy ? "graph_groupby_" : "report_subtotalby_";
    for (TimeInterval interval : intervals) {
      addItem(mdGUI.getStr(prefix + keySuffix(interval)));
    }
    if (selectedIndex >= 0 && selectedIndex < intervals.length) {
      setSelectedIndex(selectedIndex);
    }
  }

  private static String keySuffix(TimeInterval interval) {
    switch (interval.name()) {
      case "FISCAL_QUARTER":
        return "fquarter";
      case "FISCAL_YEAR":
        return "fyear";
      default:
        return interval.name().toLowerCase();
    }
  }

  /** The chosen interval; the first one if nothing is selected. */
  public TimeInterval getSelectedInterval() {
    int idx = getSelectedIndex();
    if (idx < 0 || idx >= intervals.length) {
      return intervals[0];
    }
    return intervals[idx];
  }

  /** Selects the interval whose config key is configKey; an unknown key changes nothing. */
  public void selectFromParams(String configKey) {
    if (configKey == null) return;
    for (int i = 0; i < intervals.length; i++) {
      if (configKey.equals(intervals[i].getConfigKey())) {
        setSelectedIndex(i);
        return;
      }
    }
  }
}
