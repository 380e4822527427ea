/*
 * Computes calendar-aligned interval boundaries, interval counts and labels for yyyymmdd integer
 * dates, and partitions a range into GraphInterval pieces for graphing. The instance methods share
 * one Calendar taken from Calendar.getInstance, so week boundaries follow the default locale's
 * first day of the week. Each method resets that Calendar from its input date before moving it.
 * They are synchronized so that concurrent calls on one instance cannot interleave changes to it.
 * The static methods need no instance and hand partitioning to GraphInterval.getIntervalList,
 * which calls back into getIntervalStart and getIntervalEnd.
 */
package com.pelnovia.apps.md.controller.time;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.time.TimeInterval;
import com.pelnovia.util.CustomDateFormat;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A utility class to help get various intervals, start and end points, etc
 *
 */
public class TimeIntervalUtil {
    /**
     * Mutable state shared by every synchronized method; no method depends on where a previous
     * call left it.
     */
    private final Calendar _calendar;

    public TimeIntervalUtil() {
        _calendar = Calendar.getInstance();
    }

    /**
     * Returns numIntervals dates stepping forward from startInterval by the given unit. A zero or
     * negative count returns an empty array.
     */
    public synchronized int[] getIntervalPoints(int numIntervals,
                                                int startInterval,
                                                TimeInterval interval) {
        int[] intervals = new int[numIntervals];
        if (numIntervals <= 0) return intervals;
        // The first point is the start date exactly as given; it is not aligned to an interval
        // boundary.
        intervals[0] = startInterval;

        _calendar.setTime(Util.convertIntDateToLong(startInterval));
        for(int i=1;i<numIntervals;i++) {
            switch(interval) {
            case DAY:
                _calendar.add(Calendar.DAY_OF_MONTH, +1);
                break;
            case WEEK:
                _calendar.add(Calendar.DAY_OF_MONTH, +7);
                break;
            case MONTH:
                _calendar.add(Calendar.MONTH, +1);
                break;
            case QUARTER:
                _calendar.add(Calendar.MONTH, +3);
                break;
            case YEAR:
                _calendar.add(Calendar.YEAR, +1);
                break;
            default:
                _calendar.add(Calendar.DAY_OF_MONTH, +1);
                break;
            }
            // The Calendar accumulates the additions, so each point is one step past the previous
            // point.
            intervals[i] = Util.convertCalToInt(_calendar);
        }

        return intervals;
    }

    /**
     * Produces one label per step from startInterval. Each label is formatted before the Calendar
     * advances, so labels[0] describes startInterval itself.
     */
    public synchronized String[] getIntervalLabels(CustomDateFormat fmt,
                                                   int numIntervals,
                                                   int startInterval,
                                                   TimeInterval interval) {
        CustomDateFormat fmtM = new CustomDateFormat("MM/yyyy");
        CustomDateFormat fmtY = new CustomDateFormat("yyyy");
        String[] labels = new String[numIntervals];
        if (numIntervals <= 0) return labels;

        _calendar.setTime(Util.convertIntDateToLong(startInterval));
        for(int i=0;i<numIntervals;i++) {

            switch(interval) {
            case DAY:
                labels[i] = fmt.format(Util.convertCalToInt(_calendar));
                _calendar.add(Calendar.DAY_OF_MONTH, +1);
                break;
            case WEEK:
                labels[i] = fmt.format(Util.convertCalToInt(_calendar));
                _calendar.add(Calendar.DAY_OF_MONTH, +7);
                break;
            case MONTH:
                // Month and quarter steps share the month/year pattern; only the step size
                // differs.
                labels[i] = fmtM.format(Util.convertCalToInt(_calendar));
                _calendar.add(Calendar.MONTH, +1);
                break;
            case QUARTER:
                labels[i] = fmtM.format(Util.convertCalToInt(_calendar));
                _calendar.add(Calendar.MONTH, +3);
                break;
            case YEAR:
                labels[i] = fmtY.format(Util.convertCalToInt(_calendar));
                _calendar.add(Calendar.YEAR, +1);
                break;
            default:
                labels[i] = fmt.format(Util.convertCalToInt(_calendar));
                _calendar.add(Calendar.DAY_OF_MONTH, +1);
                break;
            }
        }

        return labels;
    }


    /**
     * Approximates the count from the day span using average unit lengths rather than calendar
     * boundaries. For a 45-day span grouped by MONTH, the count is round(1.5) + 1 = 3. The order
     * of the two dates does not matter, because the span is made positive.
     */
    public synchronized int getNumIntervals(int startInterval,
                                            int lastInterval,
                                            TimeInterval interval) {
        int numDays = Util.calculateDaysBetween(startInterval, lastInterval);
        // get rid of negative numbers
        if (numDays < 0) {
            numDays = -numDays;
        }

        switch(interval) {
        case WEEK:
            return (int) Math.round(((double)numDays/7)) +1;
        case MONTH:
            return (int) Math.round(((double)numDays/30)) +1;
        case QUARTER:
            return (int) Math.round(((double)numDays/91)) +1;
        case YEAR:
            return (int) Math.round(((double)numDays/365)) +1;
        default:
            // DAY and any unlisted unit count one interval per day, inclusive of both ends.
            return numDays + 1;
        }

    }

    // gets the start point for this interval containing the date
    public synchronized int getIntervalStart(int date,
                                             TimeInterval interval) {
        _calendar.setTime(Util.convertIntDateToLong(date));

        switch(interval) {
        case DAY:
            // DAY leaves the date as it is and falls through to the conversion after the switch.
            break;
        case WEEK:
            // Steps backward one day at a time until the locale's first day of the week is
            // reached; this takes at most six steps.
            while(_calendar.get(Calendar.DAY_OF_WEEK) != _calendar.getFirstDayOfWeek()) {
                _calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            return Util.convertCalToInt(_calendar);
        case MONTH:
            // The actual minimum of DAY_OF_MONTH is 1, so this moves to the first of the month.
            _calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            return Util.convertCalToInt(_calendar);
        case QUARTER: {
            int month = _calendar.get(Calendar.MONTH);
            // Snaps the zero-based Calendar month to the first month of its quarter: 0, 3, 6 or 9.
            if (month>=0 && month<=2) month = 0;
            else if (month>=3 && month<=5) month = 3;
            else if (month>=6 && month<=8) month = 6;
            else if (month>=9 && month<=11) month = 9;
            _calendar.set(Calendar.MONTH, month);
            _calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            return Util.convertCalToInt(_calendar);
        }
        case YEAR:
            // Uses the Util helper instead of the Calendar.
            return Util.firstDayInYear(date);
        }
        return Util.convertCalToInt(_calendar);
    }

    // gets the end point for this interval containing the date
    public synchronized int getIntervalEnd(int date, TimeInterval interval) {
        _calendar.setTime(Util.convertIntDateToLong(date));

        switch(interval) {
        case DAY:
            break;
        case WEEK:
            // The target is the day before the first day of the week, counted with the Calendar's
            // 1–7 weekday numbers. With Sunday (1) as the first day, (1+5)%7+1 = 7, which is
            // Saturday. With Monday (2), it is 1, which is Sunday.
            while(_calendar.get(Calendar.DAY_OF_WEEK) != (_calendar.getFirstDayOfWeek() + 5) % 7 + 1) {
                _calendar.add(Calendar.DAY_OF_MONTH, +1);
            }
            return Util.convertCalToInt(_calendar);
        case MONTH:
            // getActualMaximum gives the real length of this month, for example 29 for February in
            // a leap year.
            _calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            return Util.convertCalToInt(_calendar);
        case QUARTER: {
            int month = _calendar.get(Calendar.MONTH);
            // Snaps the zero-based month to the last month of its quarter: 2, 5, 8 or 11.
            if (month>=0 && month<=2) month = 2;
            else if (month>=3 && month<=5) month = 5;
            else if (month>=6 && month<=8) month = 8;
            else if (month>=9 && month<=11) month = 11;
            _calendar.set(Calendar.MONTH, month);
            _calendar.set(Calendar.DAY_OF_MONTH, _calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            return Util.convertCalToInt(_calendar);
        }
        case YEAR:
            // The last day of the year is day 365 or 366, depending on the year.
            _calendar.set(Calendar.DAY_OF_YEAR, _calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
            return Util.convertCalToInt(_calendar);
        }
        return Util.convertCalToInt(_calendar);
    }

    /**
     * A convenience method for getting date ranges given an interval (day, week, etc
     * @param dateFormat the short date format for non-interval ranges
     * @param dateRange the portion of the date range under consideration
     * @param interval the interval to use, i.e. weekly
     * @return an array of GraphInterval, partioning the given date range
     */
    public static GraphInterval[] getDateIntervalList(CustomDateFormat dateFormat,
                                                      DateRange dateRange,
                                                      TimeInterval interval) {
        // Equivalent to the four-argument form with the short format turned off.
        return getDateIntervalList(dateFormat, dateRange, interval, false);
    }

    public static GraphInterval[] getDateIntervalList(CustomDateFormat dateFormat,
                                                      DateRange dateRange,
                                                      TimeInterval interval,
                                                      boolean useShortDateFormat) {
        GraphInterval[] dateRanges;
        // NONE does not split the range: the result is a single interval that spans the whole
        // range.
        if (TimeInterval.NONE.equals(interval)) {
            dateRanges = new GraphInterval[1];
            dateRanges[0] = new GraphInterval(dateFormat,
                    useShortDateFormat,
                    dateRange.getStartDateInt(), dateRange.getEndDateInt());
        } else {
            ArrayList<GraphInterval> intervalList = GraphInterval.getIntervalList(dateRange,
                    interval,
                    dateFormat,
                    useShortDateFormat);
            dateRanges = intervalList.toArray(new GraphInterval[intervalList.size()]);
        }
        return dateRanges;
    }

    /** Given a list of GraphIntervals and a date, return the index of the interval that contains the date.
     */
    public static int getColumnIndex(GraphInterval[] dateRanges, int dateInt) {
        // A null array yields 0, unlike a date that matches no interval, which yields -1.
        if (dateRanges==null) return 0;
        // Scans in order and returns the first match, so if intervals overlapped, the earliest one
        // would win.
        for (int index = 0; index<dateRanges.length; index++) {
            if (dateRanges[index].contains(dateInt)) {
                return index;
            }
        }
        // date lies before the start or after the end date, outside the interval
        return -1;
    }

}
