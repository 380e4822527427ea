/*
 * Shared base for graph generators. It turns YYYYMMDD ints into JFreeChart time periods, turns
 * per-series transaction lists into bar-graph time series, and derives a pie model from a bar
 * model. fillBarGraphModel sorts each AmountObj's transactions and spans their dates with interval
 * points. It then adds one series per object, with max, min, average and total details. The
 * interval helpers all share one TimeIntervalUtil instance.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyGraphLabeler;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.awt.graph.BarGraphDataSet;
import com.pelnovia.awt.graph.BarGraphModel;
import com.pelnovia.awt.graph.PieGraphDataSet;
import com.pelnovia.awt.graph.PieGraphModel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

public abstract class GraphGenerator extends GraphReportGenerator {
  public boolean isGraph() {
    return true;
  }

  /**
   * date / 10000 gives the year, date / 100 % 100 the month and date % 100 the day. Quarter and
   * week are built from Util.convertIntDateToLong's value, and any other interval becomes a day.
   */
  public static RegularTimePeriod getIntervalObj(TimeInterval interval, int date) {
    switch (interval) {
      case MONTH:
        return new Month(date / 100 % 100, date / 10000);
      case YEAR:
        return new Year(date / 10000);
      case QUARTER:
        return new Quarter(Util.convertIntDateToLong(date));
      case WEEK:
        return new Week(Util.convertIntDateToLong(date));
      default:
        return new Day(date % 100, date / 100 % 100, date / 10000);
    }
  }

  /**
   * Returns the earliest first-transaction date over all objects, or 0 when none has transactions;
   * 0 marks "not set yet". Only each list's first entry is read, so the lists must already be in
   * date order, which fillBarGraphModel ensures by sorting first.
   */
  private int getMinDateInt(Vector<? extends AmountObj> amtObjs) {
    int minDate = 0;

    for(int i = amtObjs.size() - 1; i >= 0; --i) {
      AmountObj amtObj = (AmountObj)amtObjs.elementAt(i);
      if (amtObj.txns.size() > 0) {
        int firstDate = ((Txn)amtObj.txns.get(0)).getDateInt();
        if (minDate == 0 || minDate > firstDate) {
          minDate = firstDate;
        }
      }
    }

    return minDate;
  }

  /**
   * Mirrors getMinDateInt, reading each list's last transaction; 0 again means no transactions.
   */
  private int getMaxDateInt(Vector<? extends AmountObj> amtObjs) {
    int maxDate = 0;

    for(int i = amtObjs.size() - 1; i >= 0; --i) {
      AmountObj amtObj = (AmountObj)amtObjs.elementAt(i);
      if (amtObj.txns.size() > 0) {
        int lastDate = ((Txn)amtObj.txns.get(amtObj.txns.size() - 1)).getDateInt();
        if (maxDate == 0 || maxDate < lastDate) {
          maxDate = lastDate;
        }
      }
    }

    return maxDate;
  }

  /**
   * Returns the grand total of the signed amounts. In cumulative mode each point is the running
   * total; otherwise it is that interval's sum. Trace with intervals starting p0, p1 and p2, a
   * transaction of 5 in the first and one of 3 in the second: non-cumulative gives 5 at p0, 3 at
   * p1 and no point at p2. Cumulative gives 5, 8, 8.
   */
  protected long fillBarGraphModel(GraphSet graphData, Vector<? extends AmountObj> accts, TimeInterval interval, CurrencyType currency, boolean stacked, boolean cumulative) {
    char dec = mdGUI.getPreferences().getDecimalChar();

    // Sorting first lets the min and max helpers read only the ends of each list. It also lets the
    // walk below move through the intervals in a single pass.
    for(int i = accts.size() - 1; i >= 0; --i) {
      ((AmountObj)accts.get(i)).sortTxns();
    }

    int minDate = this.getMinDateInt(accts);
    int maxDate = this.getMaxDateInt(accts);
    int startInterval = this.getIntervalStart(minDate, interval);
    int lastInterval = this.getIntervalStart(maxDate, interval);
    int numIntervals = this.getNumIntervals(startInterval, lastInterval, interval);
    long grandTotal = 0L;

    // grandTotal uses each object's stored amount, not its transactions, with the sign flipped for
    // shouldNegate objects. Each yvalues array is reset to numIntervals NaN entries.
    for(int i = accts.size() - 1; i >= 0; --i) {
      AmountObj amtObj = (AmountObj)accts.get(i);
      int multiplier = amtObj.shouldNegate ? -1 : 1;
      grandTotal = grandTotal + amtObj.amount * multiplier;
      amtObj.yvalues = new double[numIntervals];

      for(int v = amtObj.yvalues.length - 1; v >= 0; --v) {
        amtObj.yvalues[v] = Double.NaN;
      }
    }

    int[] intervalStartPoints = this.getIntervalPoints(numIntervals, startInterval, interval);

    for(int acctIndex = accts.size() - 1; acctIndex >= 0; --acctIndex) {
      AmountObj amtObj = (AmountObj)accts.get(acctIndex);
      // details goes to the series now and is filled at the end of this iteration, in the same
      // array object.
      String[] details = new String[]{"", "", "", ""};
      long min = 0L;
      long max = 0L;
      long total = 0L;
      int intervalCount = 0;
      int multiplier = amtObj.shouldNegate ? -1 : 1;
      if (stacked) {
        graphData.addStackedTimeSeries(amtObj.name, details, currency, null);
      } else {
        graphData.addTimeSeries(amtObj.name, details, currency, null);
      }

      int numTxns = amtObj.txns.size();
      int intervalIdx = 0;
      long txnTotal = 0L;

      for(int txnIdx = 0; txnIdx < numTxns; ++txnIdx) {
        Txn txn = (Txn)amtObj.txns.get(txnIdx);
        int txnDate = txn.getDateInt();
        // Each value is converted into the graph currency at the transaction date, split-adjusted,
        // and given the object's sign.
        long amt = currency.adjustValueForSplitsInt(txnDate, CurrencyUtil.convertValue(txn.getValue(), txn.getAccount().getCurrencyType(), currency, txnDate));
        amt *= (long)multiplier;
        // close every interval that ends before this transaction's date
        while(intervalIdx != numIntervals - 1 && txnDate >= intervalStartPoints[intervalIdx + 1]) {
          if (intervalCount == 0) {
            min = txnTotal;
            max = txnTotal;
          }

          min = Math.min(min, txnTotal);
          max = Math.max(max, txnTotal);
          total += txnTotal;
          ++intervalCount;
          RegularTimePeriod timePeriod = getIntervalObj(interval, intervalStartPoints[intervalIdx]);
          if (stacked) {
            graphData.addStackedTimeData(timePeriod, cumulative ? (double)total : (double)txnTotal);
          } else {
            graphData.addTimeData(timePeriod, (double)(cumulative ? total : txnTotal));
          }

          ++intervalIdx;
          txnTotal = 0L;
        }

        txnTotal += amt;
      }

      // The trailing interval is plotted unless it is empty and, in cumulative mode, nothing has
      // accumulated. Either way the index moves past it, so the cumulative fill below starts after
      // it.
      if (txnTotal == 0L && (!cumulative || total == 0L)) {
        ++intervalIdx;
      } else {
        if (intervalCount == 0) {
          max = txnTotal;
          min = txnTotal;
        }

        min = Math.min(min, txnTotal);
        max = Math.max(max, txnTotal);
        total += txnTotal;
        ++intervalCount;
        RegularTimePeriod timePeriod = getIntervalObj(interval, intervalStartPoints[intervalIdx]);
        if (stacked) {
          graphData.addStackedTimeData(timePeriod, cumulative ? (double)total : (double)txnTotal);
        } else {
          graphData.addTimeData(timePeriod, (double)(cumulative ? total : txnTotal));
        }

        ++intervalIdx;
      }

      // In cumulative mode the remaining intervals repeat the final total, so the line runs to the
      // last interval.
      while(cumulative && intervalIdx < numIntervals) {
        RegularTimePeriod timePeriod = getIntervalObj(interval, intervalStartPoints[intervalIdx]);
        if (stacked) {
          graphData.addStackedTimeData(timePeriod, (double)total);
        } else {
          graphData.addTimeData(timePeriod, (double)total);
        }

        ++intervalIdx;
      }

      // Max and min are taken over per-interval sums, not running totals. The average is a long
      // division that truncates: a total of 7 over 2 intervals gives 3.
      details[0] = mdGUI.getStr("graph_max") + currency.formatFancy(max, dec);
      details[1] = mdGUI.getStr("graph_min") + currency.formatFancy(min, dec);
      if (intervalCount != 0) {
        details[2] = mdGUI.getStr("graph_avg") + currency.formatFancy(total / intervalCount, dec);
      }

      // The share is taken of the absolute grand total and rounded to two decimals: a total of 250
      // against -1000 gives 25.0. It is appended only for a non-zero grand total.
      double percent = 100.0D * (double)total / (double)Math.abs(grandTotal);
      percent = (double)Math.round(percent * 100.0D) / 100.0D;
      StringBuilder sb = new StringBuilder(UiUtil.getLabelText(this.mdGUI, "report_total"));
      sb.append(currency.formatFancy(total, dec));
      if (grandTotal != 0L) {
        sb.append("  (");
        sb.append(Double.toString(percent));
        sb.append("%)");
      }

      details[3] = sb.toString();
    }

    return grandTotal;
  }

  protected PieGraphModel getPieGraphModel(BarGraphModel barGraphModel, CurrencyType currency) {
    return this.getPieGraphModel(barGraphModel, currency, true);
  }

  /**
   * Each bar data set becomes a slice sized by its sum of values, and its percentage is that sum
   * over the sum of all sets. A zero overall sum is replaced by 1.0E-11 to avoid dividing by zero.
   * The amount text rounds the sum to a long.
   */
  protected PieGraphModel getPieGraphModel(BarGraphModel barGraphModel, CurrencyType currency, boolean includePercentage) {
    PieGraphDataSet[] dataSets = new PieGraphDataSet[barGraphModel.getDataSetCount()];
    double totalValues = 0.0D;

    for(int i = 0; i < dataSets.length; ++i) {
      totalValues += ((BarGraphDataSet)barGraphModel.getDataSet(i)).getSumOfValues();
    }

    if (totalValues == 0.0D) {
      totalValues = 1.0E-11D;
    }

    char dec = this.mdGUI.getMain().getPreferences().getDecimalChar();

    for(int i = 0; i < dataSets.length; ++i) {
      BarGraphDataSet bgDataSet = (BarGraphDataSet)barGraphModel.getDataSet(i);
      double values = bgDataSet.getSumOfValues();
      String[] details = null;
      if (includePercentage) {
        details = new String[]{StringUtils.formatPercentage(values / totalValues, dec) + " %", currency.formatFancy(Math.round(values), dec)};
      } else {
        details = new String[]{currency.formatFancy(Math.round(values), dec)};
      }

      dataSets[i] = new PieGraphDataSet(bgDataSet.getName(), details, bgDataSet.getReference(), bgDataSet.getSumOfValues(), bgDataSet.getColor());
    }

    PieGraphModel pieModel = new PieGraphModel(dataSets);
    pieModel.setThreeD(false);
    pieModel.setValueLabeler(new CurrencyGraphLabeler(this.mdGUI, currency));
    return pieModel;
  }

  /**
   * These helpers share the single _intervalUtil instance, and synchronized makes calls on one
   * generator run one at a time.
   */
  protected synchronized int[] getIntervalPoints(int numIntervals, int startInterval, TimeInterval interval) {
    return this._intervalUtil.getIntervalPoints(numIntervals, startInterval, interval);
  }

  protected synchronized String[] getIntervalLabels(int numIntervals, int startInterval, TimeInterval interval) {
    CustomDateFormat fmt = this.mdGUI.getMain().getPreferences().getShortDateFormatter();
    return this._intervalUtil.getIntervalLabels(fmt, numIntervals, startInterval, interval);
  }

  protected synchronized int getNumIntervals(int startInterval, int lastInterval, TimeInterval interval) {
    return this._intervalUtil.getNumIntervals(startInterval, lastInterval, interval);
  }

  /**
   * Initialized at construction, although it is declared after the methods that use it.
   */
  private TimeIntervalUtil _intervalUtil = new TimeIntervalUtil();

  protected synchronized int getIntervalStart(int date, TimeInterval interval) {
    return this._intervalUtil.getIntervalStart(date, interval);
  }

  protected synchronized int getIntervalEnd(int date, TimeInterval interval) {
    return this._intervalUtil.getIntervalEnd(date, interval);
  }

  /**
   * Per-series accumulator. name labels the series and reference is stored as given. amount feeds
   * the grand total and the percentage. shouldNegate flips the sign of both the amount and the
   * transaction values.
   */
  class AmountObj<T> {
    String name;
    T reference;
    long amount = 0L;
    ArrayList<Txn> txns;
    boolean shouldNegate = false;
    double[] yvalues = null;
    double[] xvalues = null;
    int intervalIndex = 0;

    AmountObj(String name, T reference) {
      this.name = name;
      this.reference = reference;
      this.txns = new ArrayList<>();
    }

    /**
     * Appends ":*" only once, so repeated calls leave the name unchanged.
     */
    void setIncludesSubAccounts() {
      if (!this.name.endsWith(":*")) {
        this.name = this.name + ":*";
      }

    }

    /**
     * Merges another object's transactions and amount. The combined list is not re-sorted here;
     * fillBarGraphModel sorts it before use.
     */
    void addSubTxns(ArrayList<Txn> subTxns, long subAmount) {
      this.txns.addAll(subTxns);
      this.amount += subAmount;
    }

    void addTxn(Txn txn) {
      this.txns.add(txn);
    }

    /**
     * getMinDateInt, getMaxDateInt and the interval walk in fillBarGraphModel all rely on this
     * date order.
     */
    public void sortTxns() {
      Collections.sort(this.txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
    }

    public String toString() {
      return this.name + ' ' + String.valueOf(this.amount);
    }
  }
}
