/*
 * Represents an inclusive date range whose dates are integers in yyyymmdd form, able to render
 * itself as a graph or title label, and splits a longer range into consecutive calendar-aligned
 * pieces. getIntervalList asks TimeIntervalUtil for the aligned bounds that enclose the requested
 * range, walks them one interval at a time through nextInterval, and trims the first and last
 * pieces back to the requested range.
 */
package com.pelnovia.apps.md.controller.time;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.util.CustomDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Class that is used to allow "this week", "this month", etc.
 */
public class GraphInterval extends DateRange {
    /**
     * Passed to toString and used to render the end date or the whole range.
     */
    private final CustomDateFormat _dateFormat;
    /**
     * When true, toString shows only the end date instead of the full range.
     */
    private final boolean _useShortFormat;

    // the range is inclusive, so if startDate==endDate we have an interval of one day
    public GraphInterval(CustomDateFormat dateFormat, boolean useShortFormat, int startDate, int endDate) {
        super(startDate, endDate);
        _dateFormat = dateFormat;
        _useShortFormat = useShortFormat;
    }

    /**
     * Delegates to the superclass containment check; getColumnIndex relies on it to place a date
     * in a column.
     */
    public boolean contains(int date) {
        return super.containsInt(date);
    }

    @Override
    public String toString() {
        // Short form prints just the end date, so a weekly interval reads as its last day.
        if (_useShortFormat) {
            return _dateFormat.format(getEndDateInt());
        }
        return format(_dateFormat);
    }

    // returns a title string like 2004, Mar 2004 or Q1 2004
    public String toTitleString(Locale locale) {
        // note that we're using our super class variables to access start, etc
        int seedDate = getStartDateInt();
        // Splits the yyyymmdd integer by arithmetic: 20040315 gives year 2004 and month 3.
        int year = seedDate / 10000;
        int month = (seedDate / 100) % 100;

        // if start=first day in year, and end=last day in year then just return the year
        if (new DateRange(Util.firstDayInYear(seedDate), Util.lastDayInYear(seedDate)).equals(this)) {
            // The year test must come first, because a whole year would not match the quarter or
            // month tests anyway, but this keeps the cheapest label for the widest match.
            return String.valueOf(year);
        }

        // check for quarter
        if (new DateRange(Util.firstDayInQuarter(seedDate), Util.lastDayInQuarter(seedDate)).equals(this)) {
            // Maps months 1–3 to Q1, 4–6 to Q2 and so on; month 5 gives (4/3)+1 = 2, so the title
            // is "Q2 2004".
            int quarter = ((month-1) / 3) + 1;
            StringBuilder sb = new StringBuilder("Q");
            sb.append(quarter);
            sb.append(" ");
            sb.append(year);
            return String.valueOf(sb.toString());
        }

        // check for month
        if (new DateRange(Util.firstDayInMonth(seedDate), Util.lastDayInMonth(seedDate)).equals(this)) {
            // Uses the caller's locale, so the month abbreviation follows that locale.
            DateFormat format = new SimpleDateFormat("MMM yyyy", locale);
            return format.format(Util.convertIntDateToLong(seedDate));
        }

        // not a whole year, quarter or month: just return the regular string
        return toString();
    }


    /**
     * The do/while always yields at least one interval, even when the range lies inside a single
     * interval. Each step starts the next piece on the day after the previous piece ends, and the
     * loop stops once that day passes the aligned end.
     */
    public static ArrayList<GraphInterval> getIntervalList(DateRange dateRange,
                                                           TimeInterval groupBy,
                                                           CustomDateFormat dateFormat,
                                                           boolean useShortFormat) {
        ArrayList<GraphInterval> intervalList = new ArrayList<>();
        TimeIntervalUtil timeUtil = new TimeIntervalUtil();

        // Widens the range outward to whole intervals so that the middle pieces line up with
        // calendar boundaries.
        int firstIntervalStart = timeUtil.getIntervalStart(dateRange.getStartDateInt(), groupBy);
        int endDate = timeUtil.getIntervalEnd(dateRange.getEndDateInt(), groupBy);

        int tmpDate = firstIntervalStart;
        do {
            GraphInterval currInterval = nextInterval(dateFormat,useShortFormat, groupBy, tmpDate, endDate);
            // Must be read before tmpDate is advanced on the next line.
            boolean firstInterval = (tmpDate==firstIntervalStart);
            tmpDate = Util.incrementDate(currInterval.getEndDateInt(), 0, 0, 1);
            boolean lastInterval = (tmpDate>endDate);

            // The first piece starts at the requested start rather than the aligned start. If it
            // is also the last piece, it ends at the requested end too.
            if (firstInterval) {
                // a range within one interval also ends where the range ends
                intervalList.add(new GraphInterval(dateFormat, useShortFormat, dateRange.getStartDateInt(),
                        lastInterval ? dateRange.getEndDateInt() : currInterval.getEndDateInt()));
            } else if (lastInterval) {
                // The last piece keeps its aligned start but is cut short at the requested end.
                intervalList.add(new GraphInterval(dateFormat,useShortFormat,  currInterval.getStartDateInt(), dateRange.getEndDateInt()));
            } else {
                // Middle pieces are used unchanged, since they lie wholly inside the range.
                intervalList.add(currInterval);
            }
        } while (tmpDate<=endDate);
        return intervalList;
    }

    /**
     * Builds one interval starting at startDate. Each length is capped at endDate so that the walk
     * never passes the aligned end.
     */
    private static GraphInterval nextInterval(CustomDateFormat dateFormat,
                                              boolean useShortFormat, TimeInterval intervalType,
                                              int startDate, int endDate) {
        switch (intervalType) {
        case DAY:
            return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, startDate));
        case WEEK:
            return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 0, 0, 6)));
        case MONTH:
            return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 0, 1, -1)));
        case QUARTER:
            return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 0, 3, -1)));
        case YEAR:
            return new GraphInterval(dateFormat, useShortFormat, startDate, Math.min(endDate, Util.incrementDate(startDate, 1, 0, -1)));
        }
        // Reached for any other TimeInterval value, and covers the whole remaining span as one
        // interval.
        return new GraphInterval(dateFormat, useShortFormat, startDate, endDate);
    }

}
