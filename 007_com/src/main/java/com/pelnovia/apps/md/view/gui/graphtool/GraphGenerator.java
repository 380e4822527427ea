/*
 * Turns per-account transaction lists into chart data for graph reports, and reports itself as a
 * graph type with no export data. Callers fill AmountObj holders with a name, an amount and
 * transactions. fillBarGraphModel then sorts each holder's transactions and finds the overall date
 * span. It splits that span into intervals through the shared interval helper and writes one
 * series per holder, with one point per interval, into a GraphSet. getPieGraphModel separately
 * folds a finished bar model into one pie slice per data set.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyGraphLabeler;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.awt.graph.BarGraphDataSet;
import com.pelnovia.awt.graph.BarGraphModel;
import com.pelnovia.awt.graph.PieGraphDataSet;
import com.pelnovia.awt.graph.PieGraphModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

public abstract class GraphGenerator 
extends GraphReportGenerator 
{
    @Override
    public final boolean canGenerateExportData() {
        return false;
    }

    @Override
    public ReportSpec.Type getType() {
        return ReportSpec.Type.GRAPH;
    }

  public GraphGenerator() {
  }

  /**
   * Maps a yyyymmdd integer to the period that contains it: d/10000 is the year, (d/100)%100 the
   * month and d%100 the day. Quarter and week periods are built from the long form of the date.
   * The clamp first pins out-of-range input to a bound, so a zero date becomes the lower bound
   * rather than an invalid period. DAY and any unlisted interval give a Day.
   */
  public static RegularTimePeriod getIntervalObj(TimeInterval interval, int d) {
      d = Math.max(19000101, Math.min(99990101, d));
      switch(interval) {
          case MONTH:       return new Month((d/100)%100, d/10000);
          case QUARTER:
          case FISCAL_QUARTER:   return new Quarter(Util.convertIntDateToLong(d));
          case YEAR:
          case FISCAL_YEAR: return new Year(d/10000);
          case WEEK:        return new Week(Util.convertIntDateToLong(d));
          default:          return new Day(d%100,(d/100)%100,d/10000);
      }
  }
  
  
  /** returns the earliest first-transaction date of the given objects, or 0 if none have transactions */
  private int getMinDateInt(Vector<? extends AmountObj> amtObjs) {
    int minDate = 0;
    for(int i = amtObjs.size()-1; i>=0; i--) {
      AmountObj amtObj = amtObjs.elementAt(i);
      // Only element 0 is read, so the result is the true minimum only when each list is sorted
      // ascending; fillBarGraphModel sorts first. The value 0 doubles as the "nothing found yet"
      // marker.
      if(amtObj.txns.size() > 0) {
        int firstDate = ((Txn) amtObj.txns.get(0)).getDateInt();
        if((minDate == 0) || (minDate > firstDate)) {
          minDate = firstDate;
        }
      }
    }
    return minDate;
  }

  /** returns the latest last-transaction date of the given objects, or 0 if none have transactions */
  private int getMaxDateInt(Vector<? extends AmountObj> amtObjs) {
    int maxDate = 0;
    for(int i = amtObjs.size()-1; i>=0; i--) {
      AmountObj amtObj = amtObjs.elementAt(i);
      if(amtObj.txns.size() > 0) {
        int lastDate = ((Txn) amtObj.txns.get(amtObj.txns.size()-1)).getDateInt();
        if((maxDate == 0) || (maxDate < lastDate)) {
          maxDate = lastDate;
        }
      }
    }
    return maxDate;
  }
  
  
  /**
   * One graph line: a display name, an opaque reference, a preset amount that feeds the grand
   * total, and the transactions that are bucketed into intervals. addTxn changes only the list,
   * while addSubTxns adds to both the list and the amount. shouldNegate flips the sign of every
   * value on this line.
   */
  class AmountObj<T> {
    String name;
    T reference;
    long amount = 0;
    ArrayList<Txn> txns;
    boolean shouldNegate = false;
    double[] yvalues = null;
    double[] xvalues = null;
    int intervalIndex = 0;
    
    AmountObj(String name, T reference) {
      this.name = name;
      this.reference = reference;
      txns = new ArrayList<Txn>();
    }
    
    void setIncludesSubAccounts() {
      // Appends the suffix once; repeated calls leave the name unchanged.
      if(!name.endsWith(":*")) name += ":*";
    }
    
    void addSubTxns(ArrayList<Txn> subTxns, long subAmount) {
      txns.addAll(subTxns);
      amount += subAmount;
    }
    
    void addTxn(Txn txn) {
      txns.add(txn);
    }

      public void sortTxns() {
          // Sorts in place by date, then amount. The min and max date scans and the interval walk
          // in fillBarGraphModel rely on this order, so it must run before them.
          Collections.sort(this.txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
      }

    public String toString() {
      return name+" "+amount;
    }
  }
  
  

    /**
     * Returns the sum of every holder's amount field, signed by shouldNegate, not the sum of its
     * transactions. Holders are processed from last to first. With cumulative set, each point is
     * the running total so far; otherwise it is that interval's own total.
     */
    protected long fillBarGraphModel(GraphSet graphData, Vector<? extends AmountObj> accts,
            TimeInterval interval, CurrencyType currency,
            boolean stacked, boolean cumulative)
    {
        char DEC = mdGUI.getPreferences().getDecimalChar();
        for (int i = accts.size() - 1; i >= 0; i--) {
            AmountObj<?> amtObj = accts.get(i);
            // make sure all the transactions are ascending for each account
            amtObj.sortTxns();
        }

        // get date range
        int minDate = getMinDateInt(accts);
        int maxDate = getMaxDateInt(accts);

        // convert these into regular time periods based on the interval
        int startInterval = getIntervalStart(minDate, interval);
        int lastInterval = getIntervalStart(maxDate, interval);
        // Both bounds are interval starts, so the count covers whole intervals spanning every
        // transaction.
        int numIntervals = getNumIntervals(startInterval, lastInterval, interval);

        long grandTotal = 0;

        // initialize the arrays
        for (int i = accts.size() - 1; i >= 0; i--) {
            AmountObj<?> amtObj = accts.elementAt(i);
            // negate this value if we're told to
            int multiplier = (amtObj.shouldNegate ? -1 : 1);
            grandTotal += (amtObj.amount * multiplier);

            amtObj.yvalues = new double[numIntervals];
            for (int v = amtObj.yvalues.length - 1; v >= 0; v--) {
                amtObj.yvalues[v] = Double.NaN;
            }
        }

        // intervalPoints[k] is the start of interval k. A date belongs to interval k when it is at
        // or past that start and before intervalPoints[k+1].
        int[] intervalPoints = getIntervalPoints(numIntervals, startInterval, interval);

        // add this set of values into the data array by adding into each interval
        for (int iAcct = accts.size() - 1; iAcct >= 0; iAcct--) {// for each account
            AmountObj<?> amtObj = accts.elementAt(iAcct);

            // The array goes to the series now but is filled only after its points are added. The
            // series section keeps this same array reference, so the later writes show up in its
            // details.
            String[] details = { "", "", "", "" };
            long max = 0;
            long min = 0;
            long total = 0;
            int count = 0;

            // negate this value if we're told to
            int multiplier = (amtObj.shouldNegate ? -1 : 1);
            if (stacked) {
                graphData.addStackedTimeSeries(amtObj.name, details, currency, null);
            } else {
                graphData.addTimeSeries(amtObj.name, details, currency, null);
            }

            // iterate over the transactions for this account
            // assign the values into their time interval based on date
            long intervalTotal = 0;
            int txnSize = amtObj.txns.size();
            int curIntervalIdx = 0;
            for (int i = 0; i < txnSize; i++) {
                Txn txn = amtObj.txns.get(i);
                int date = txn.getDateInt();
                // Converts each value from the account's currency into the graph currency at the
                // transaction date, adjusts it for splits at that date, then signs it.
                long cval = ((long) multiplier)
                        * currency.adjustValueForSplitsInt(date,
                                CurrencyUtil.convertValue(txn.getValue(), txn.getAccount().getCurrencyType(), currency, date));

                // Flushes the pending total and steps forward until the current interval holds
                // this date. Intervals skipped on the way are flushed with 0, so they count toward
                // min, max and the average. Example: with 50 pending in interval 0 and the next
                // transaction in interval 2, this writes 50 for interval 0 and 0 for interval 1.
                // The last interval never advances, so every later date lands in it.
                while ((curIntervalIdx != numIntervals - 1)
                        && (date >= intervalPoints[curIntervalIdx + 1])) {// need to go up to next interval
                    // record the total we just calculated in the current time interval before moving to next
                    if (count == 0) {
                        // initialize min max before we add this to our running totals
                        max = intervalTotal;
                        min = intervalTotal;
                    }

                    min = Math.min(min, intervalTotal);
                    max = Math.max(max, intervalTotal);
                    total += intervalTotal;
                    count++;

                    RegularTimePeriod period = getIntervalObj(interval, intervalPoints[curIntervalIdx]);
                    if (stacked) {
                        graphData.addStackedTimeData(period, (cumulative ? total : intervalTotal));
                    } else {
                        graphData.addTimeData(period, (cumulative ? total : intervalTotal));
                    }

                    intervalTotal = 0;
                    curIntervalIdx++;
                }

                intervalTotal += cval;
            }

            // add our last data point
            if ((intervalTotal != 0) || (cumulative && (total != 0))) {
                if (count == 0) {
                    // initialize min max before we add this to our running totals
                    max = intervalTotal;
                    min = intervalTotal;
                }

                min = Math.min(min, intervalTotal);
                max = Math.max(max, intervalTotal);
                total += intervalTotal;
                count++;

                RegularTimePeriod period = getIntervalObj(interval, intervalPoints[curIntervalIdx]);
                if (stacked) {
                    graphData.addStackedTimeData(period, (cumulative ? total : intervalTotal));
                } else {
                    graphData.addTimeData(period, (cumulative ? total : intervalTotal));
                }

                curIntervalIdx++;
            } else {
                curIntervalIdx++;
            }

            // fill in the remaining intervals if required
            while (cumulative && (curIntervalIdx < numIntervals)) {
                RegularTimePeriod period = getIntervalObj(interval, intervalPoints[curIntervalIdx]);
                if (stacked) {
                    graphData.addStackedTimeData(period, total);
                } else {
                    graphData.addTimeData(period, total);
                }
                curIntervalIdx++;
            }

            details[0] = mdGUI.strings().graph_max + currency.formatFancy(max, DEC);
            details[1] = mdGUI.strings().graph_min + currency.formatFancy(min, DEC);
            if (count != 0) {
                // Uses long division over the number of flushed intervals, so the average
                // truncates toward zero. It stays blank when nothing was flushed.
                details[2] = mdGUI.strings().graph_avg + currency.formatFancy(total / count, DEC);
            }

            // The share of the absolute grand total is rounded to two decimals: total 2500 against
            // grandTotal -10000 gives 25.0. With grandTotal 0 the value is not finite, so the
            // suffix below is skipped in that case.
            double percent = (100.0 * ((double) total)) / Math.abs(grandTotal);
            percent = Math.round(percent * 100) / 100.0;

            StringBuilder builder = new StringBuilder(StringUtilsKt.getLabelify(this.strings.report_total));
            builder.append(currency.formatFancy(total, DEC));
            if (grandTotal != 0) {
                builder.append("  (");
                builder.append(Double.toString(percent));
                builder.append("%)");
            }

            details[3] = builder.toString();
        }// for each line

        return grandTotal;
    }

	protected PieGraphModel getPieGraphModel(BarGraphModel barGraphModel, CurrencyType currency) {
		return getPieGraphModel(barGraphModel, currency, true);
	}

	/**
	 * Builds one slice per bar data set, valued by that set's sum of values. Labels show the
	 * fraction of the overall sum through the percentage formatter, plus the amount rounded to a
	 * whole unit. When includePercentage is false, the label shows the amount alone. Example: sets
	 * summing 30 and 70 pass fractions 0.3 and 0.7.
	 */
	protected PieGraphModel getPieGraphModel(BarGraphModel barGraphModel, CurrencyType currency, boolean includePercentage) {
		PieGraphDataSet[] pieDataSet = new PieGraphDataSet[barGraphModel.getDataSetCount()];
		double sum = 0.0;
		for (int i = 0; i < pieDataSet.length; i++) {
			sum += ((BarGraphDataSet) barGraphModel.getDataSet(i)).getSumOfValues();
		}
		
		// can't be zero else we get an infinite value in the chart
		if (sum == 0) sum = 0.00000000001;

        final char DEC = mdGUI.getMain().getPreferences().getDecimalChar();
		for (int i = 0; i < pieDataSet.length; i++) {
			BarGraphDataSet bgDataSet = (BarGraphDataSet) barGraphModel.getDataSet(i);
			double numberFormattedInCurrency = bgDataSet.getSumOfValues();

            String[] strings = null;
			if(includePercentage) {
			    strings = new String[]{StringUtils.formatPercentage((numberFormattedInCurrency/sum), DEC) + " %", currency.formatFancy(Math.round(numberFormattedInCurrency), DEC)};
			} else {
			    strings = new String[]{currency.formatFancy(Math.round(numberFormattedInCurrency), DEC)};
			}
			pieDataSet[i] = new PieGraphDataSet(bgDataSet.getName(),
											 strings, 
											 bgDataSet.getReference(), 
											 bgDataSet.getSumOfValues(), 
											 bgDataSet.getColor());
		}
		
		PieGraphModel reportModel = new PieGraphModel(pieDataSet);
		reportModel.setThreeD(false);

		reportModel.setValueLabeler(new CurrencyGraphLabeler(mdGUI, currency));
		return reportModel;
	}
  
  
  
  // Several methods and variables to manage the intervals .....

    protected synchronized int[] getIntervalPoints(int numIntervals, int startInterval, TimeInterval interval) {
        return _intervalUtil.getIntervalPoints(numIntervals, startInterval, interval);
    }

    protected synchronized String[] getIntervalLabels(int numIntervals, int startInterval, TimeInterval interval) {
        CustomDateFormat fmt = this.mdGUI.getMain().getPreferences().getShortDateFormatter();
        return _intervalUtil.getIntervalLabels(fmt, numIntervals, startInterval, interval);
    }

    protected synchronized int getNumIntervals(int startInterval, int lastInterval, TimeInterval interval) {
        return _intervalUtil.getNumIntervals(startInterval, lastInterval, interval);
    }
  
    private TimeIntervalUtil _intervalUtil = new TimeIntervalUtil();


  protected synchronized int getIntervalStart(int date, TimeInterval interval) {
    return _intervalUtil.getIntervalStart(date, interval);
  }

  protected synchronized int getIntervalEnd(int date, TimeInterval interval) {
    return _intervalUtil.getIntervalEnd(date, interval);
  }

}
