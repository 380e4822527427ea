/*
 * Holds one graph series as paired x and y Number arrays, plus the types that decide how values
 * print and how axis ticks are spaced. The static tick helpers take the number of labels the pixel
 * height allows. They widen a step through a fixed ladder until the range divided by the step fits
 * that number, then return the step count plus three values. getBarTicks and getNumIntervals
 * instead take a fixed interval: a positive numeric width or a negative calendar code. Sorting
 * reorders xvalues and moves yvalues in step, and records the order so the x min and max read an
 * end instead of scanning. Callers fill the public arrays after construction; every slot must be
 * non-null before min, max or sorting, since each element is read with doubleValue().
 */
package com.pelnovia.awt.graph;

import com.pelnovia.apps.md.model.CurrencyType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataSet {

    /**
     * These two codes are stored in sorted, and getMinXValue and getMaxXValue read them to pick an
     * end of xvalues.
     */
    private static final int ASCENDING = 1;
    private static final int DESCENDING = 2;
    /**
     * getTicks sends this type to getTimeTicks together with TIME_TYPE, and formatValue prints it
     * as month/day and hours:minutes.
     */
    public static final int DATE_TIME_TYPE = 7;


    /**
     * Passed to CurrencyType.format, so the separator it uses comes from the caller through
     * setDecimalChar.
     */
    private char decimalChar = '.';
    private char commaChar = ',';
    /**
     * Must be set with setCurrency before formatValue is called with CURRENCY_TYPE, otherwise the
     * call dereferences null.
     */
    private CurrencyType currencyType;
    private String setName;
    /**
     * Starts empty rather than null, so getShortDescription returns "" until a description is set.
     */
    private String[] description = new String[0];
    /**
     * Index i of yvalues pairs with index i of xvalues; both arrays are created with the same
     * length and the sort swaps them together.
     */
    public Number[] yvalues;
    public Number[] xvalues;
    private int xType;
    private int yType;
    public static final int DATE_TYPE = 1;
    public static final int CURRENCY_TYPE = 2;
    public static final int FLOAT_TYPE = 3;
    public static final int INT_TYPE = 4;
    public static final int TIME_TYPE = 5;
    public static final int OTHER_TYPE = 6;
    //constants used for intervals
    public static final int DAY_INTERVAL = -1;
    public static final int WEEK_INTERVAL = -2;
    public static final int MONTH_INTERVAL = -3;
    public static final int YEAR_INTERVAL = -4;

    /**
     * Nothing in this class resets the flag when the public arrays are written after a sort, so
     * the min and max shortcuts assume xvalues keeps the order the last sort produced.
     */
    private int sorted = -1; //-1=unsorted, 1=ascending, 2=descending
    /**
     * These formats are static, so they are shared by every DataSet, and values are read as epoch
     * milliseconds.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd HH:mm");

    /**
     * Date, time and date-time types treat n as epoch milliseconds. Currency goes through
     * currencyType with the long value. Every other type, FLOAT_TYPE included, prints the long
     * value, so 2.7 prints as "2".
     */
    public String formatValue(Number n, int type) {
        if (type == CURRENCY_TYPE)
            return currencyType.format(n.longValue(), decimalChar);
        else if (type == DATE_TYPE) {
            Date d = new Date(n.longValue());
            return dateFormat.format(d);
        } else if (type == TIME_TYPE) {
            Date d = new Date(n.longValue());
            return timeFormat.format(d);
        }else if (type == DATE_TIME_TYPE) {
            Date d = new Date(n.longValue());
            return dateTimeFormat.format(d);
        }
        return String.valueOf(n.longValue());
    }


    /**
     * A positive interval gives the truncated count of steps, so min 0, max 95 and interval 10
     * give 9. A calendar code first turns the span into whole days and adds 2: a 45-day span with
     * WEEK_INTERVAL gives 45/7 + 2 = 8. An unrecognised negative code returns 1.
     */
    public static int getNumIntervals(int interval, Number min, Number max) {
        if (interval > 0) {
            return (int)((max.doubleValue()-min.doubleValue())/interval);
        } else {
            long msToDays = 24*60L*60L*1000L;
            long range = (max.longValue()-min.longValue())/msToDays;

            if (interval == DAY_INTERVAL) {
                return (int)range+2;
            } else if (interval == WEEK_INTERVAL) {
                // The cast binds to range before the division, which is still integer division of
                // the day count.
                return (int)range/7+2;
            } else if (interval == MONTH_INTERVAL) {
                return (int)range/30+2;
            } else if (interval == YEAR_INTERVAL) {
                return (int)range/365+2;
            }
        }
        return 1;
    }

    /**
     * Returns numSteps + 1 values. For numeric intervals the boxed type of min is kept, so an
     * Integer min of 5 with numSteps 3 and interval 10 gives 5, 15, 25, 35. Values of Byte and
     * Short wrap when they pass the type's range.
     */
    public static Number[] getBarTicks(Number min, int numSteps, int interval) {
        numSteps++;
        Number[] res = new Number[numSteps];
        if (interval > 0) {
            for (int i=0;i<numSteps;i++) {
                if (min instanceof Integer) {
                    res[i] = new Integer(min.intValue()+interval*i);
                } else if (min instanceof Long) {
                    res[i] = new Long(min.longValue()+interval*i);
                } else if (min instanceof Float) {
                    res[i] = new Float(min.floatValue()+interval*i);
                } else if (min instanceof Byte) {
                    res[i] = new Byte((byte)(min.byteValue()+interval*i));
                } else if (min instanceof Short) {
                    res[i] = new Short((short)(min.shortValue()+interval*i));
                } else {
                    res[i] = new Double(min.doubleValue()+interval*i);
                }
            }
            return res;
        } else {
            // Calendar.getInstance uses the default time zone and locale, so day and month steps
            // follow local calendar dates.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(min.longValue()));

            // These defaults mean an unrecognised negative code steps one day at a time.
            int field = Calendar.DATE;
            int amount = 1;
            if (interval == DAY_INTERVAL) {
                field = Calendar.DATE;
            } else if (interval == WEEK_INTERVAL) {
                field = Calendar.DATE;
                amount = 7;
            } else if (interval == MONTH_INTERVAL) {
                field = Calendar.MONTH;
            } else if (interval == YEAR_INTERVAL) {
                field = Calendar.YEAR;
            }
            for (int i = 0; i < numSteps; i++) {
                res[i] = new Long(c.getTime().getTime());
                // Calendar.add clamps to the end of a shorter month, so a monthly series starting
                // on the 31st lands on the last day of February.
                c.add(field, amount);
            }
            return res;
        }
    }

    /**
     * FLOAT_TYPE, OTHER_TYPE and any unknown type all go to getOtherTicks.
     */
    public static Number[] getTicks(Number min, Number max, int height, int axisType, int textHeight) {
        if (axisType == CURRENCY_TYPE) {
            return getCurrencyTicks(min, max, height, textHeight);
        } else if (axisType == DATE_TYPE) {
            return getDateTicks(min, max, height, textHeight);
        } else if ((axisType == TIME_TYPE) || (axisType == DATE_TIME_TYPE)) {
            return getTimeTicks(min, max, height, textHeight);
        } else if (axisType == INT_TYPE) {
            return getIntTicks(min, max, height, textHeight);
        } else {
            return getOtherTicks(min, max, height, textHeight);
        }
    }


    /**
     * Date labels get 13 pixels of spacing beyond the text height, so a height of 200 with
     * textHeight 12 allows 200/25 = 8 ticks.
     */
    private static Number[] getDateTicks(Number min, Number max, int height, int textHeight) {
        double error = .0000001;
        int numTicks = height / (textHeight + 13);

        // not enough room for more than one interval: just the end points
        if (numTicks <= 1) {
            Number[] dates = new Number[2];
            dates[0] = min;
            dates[1] = max;
            return dates;
        }


        long range = max.longValue() - min.longValue();
        long rollBy = 1;
        // unit: s=milliseconds, S=seconds, m=minutes, h=hours, d=days, M=months, y=years
        char s = 's';
        int amount = 1;

        // The ladder runs 1 ms, 100 ms, 1 s, 10 s, 30 s, 1, 10 and 30 minutes, 1, 2, 3, 4, 6 and
        // 12 hours, 1, 2, 4, 10 and 15 days, 1, 2, 3, 4 and 6 months, and then whole years with no
        // upper bound. The loop stops at the first step where range/rollBy is at most numTicks.
        // For example, 30 days with 8 ticks gives 15 at 2 days, which is too many, then 7.5 at 4
        // days, which stops the loop.
        while ((((double)range) / rollBy) > numTicks) {
            if (s == 's') {
                if (amount == 1) {
                    amount = 100;
                    rollBy = 100;
                    continue;
                }
                s = 'S';
                rollBy = 1000;
                amount = 1;
                continue;
            }
            else if (s == 'S') {
                if (amount == 1) {
                    amount = 10;
                    rollBy = 10 * 1000;
                    continue;
                }
                if (amount == 10) {
                    amount = 30;
                    rollBy = 30 * 1000;
                    continue;
                }
                s = 'm';
                rollBy = 60 * 1000;
                amount = 1;
                continue;
            }
            else if (s == 'm') {
                if (amount == 1) {
                    amount = 10;
                    rollBy = 10 * 60 * 1000;
                    continue;
                }
                if (amount == 10) {
                    amount = 30;
                    rollBy = 30 * 60 * 1000;
                    continue;
                }
                s = 'h';
                rollBy = 60 * 60 * 1000;
                amount = 1;
                continue;
            }
            else if (s == 'h') {
                if (amount == 1) {
                    amount = 2;
                    rollBy = 2 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 2) {
                    amount = 3;
                    rollBy = 3 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 3) {
                    amount = 4;
                    rollBy = 4 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 4) {
                    amount = 6;
                    rollBy = 6 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 6) {
                    amount = 12;
                    rollBy = 12 * 60 * 60 * 1000;
                    continue;
                }
                s = 'd';
                rollBy = 24 * 60 * 60 * 1000;
                amount = 1;
                continue;
            }
            else if (s == 'd') {
                if (amount == 1) {
                    amount = 2;
                    rollBy = 2 * 24 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 2) {
                    amount = 4;
                    rollBy = 4 * 24 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 4) {
                    amount = 10;
                    rollBy = 10 * 24 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 10) {
                    amount = 15;
                    rollBy = 15 * 24 * 60 * 60 * 1000;
                    continue;
                }
                s = 'M';
                // For sizing only, a month is counted as 31 days. The actual stepping below uses
                // calendar months.
                rollBy = 31L * 24 * 60 * 60 * 1000;
                amount = 1;
                continue;
            }
            else if (s == 'M') {
                if (amount == 1) {
                    amount = 2;
                    rollBy = 2 * 31L * 24 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 2) {
                    amount = 3;
                    rollBy = 3 * 31L * 24 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 3) {
                    amount = 4;
                    rollBy = 4 * 31L * 24 * 60 * 60 * 1000;
                    continue;
                }
                if (amount == 4) {
                    amount = 6;
                    rollBy = 6 * 31L * 24 * 60 * 60 * 1000;
                    continue;
                }
                s = 'y';
                rollBy = 365L * 24 * 60 * 60 * 1000;
                amount = 1;
                continue;
            }
            else if (s == 'y') {
                amount++;
                rollBy = (long)amount * 365 * 24 * 60 * 60 * 1000;
                continue;
            }
        }
        // Three extra slots past the truncated step count let the last ticks reach beyond max,
        // because the first tick is min itself and is not rounded. With 7.5 steps this gives 7 + 3
        // = 10 ticks.
        Number[] dates = new Number[((int)(((double)range) / rollBy) + 3)];
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(min.longValue()));

        long temp = 0;
        for (int i=0;i<dates.length;i++) {
            dates[i] = new Long(c.getTime().getTime());
            // Units from milliseconds up to days are added as fixed millisecond counts, so a day
            // step is always 86,400,000 ms even across a daylight-saving change. Months and years
            // move through the calendar instead.
            for (int j=0;j<amount;j++) {
                if (s == 's') {
                    c.setTime(new Date(c.getTime().getTime() + 1L));
                }
                else if (s == 'S') {
                    c.setTime(new Date(c.getTime().getTime() + 1000L));
                }
                else if (s == 'm') {
                    c.setTime(new Date(c.getTime().getTime() + 60000L));
                }
                else if (s == 'h') {
                    c.setTime(new Date(c.getTime().getTime() + 3600000L));
                }
                else if (s == 'd') {
                    c.setTime(new Date(c.getTime().getTime() + 86400000L));
                }
                else if (s == 'M') {
                    // Calendar.roll on MONTH leaves the year alone, so going from December to
                    // January moves the time backwards. Comparing with temp detects that wrap and
                    // rolls the year forward once.
                    temp = c.getTime().getTime();
                    c.roll(Calendar.MONTH, true);
                    if (temp > c.getTime().getTime()) {
                        c.roll(Calendar.YEAR, true);
                    }
                } else {
                    c.roll(Calendar.YEAR, true);
                }
            }
        }
        return dates;
    }

    /**
     * Steps are powers of ten (1, 10, 100, ...) because rollBy stays 1. With min 3, max 250,
     * height 100 and textHeight 15, numTicks is 5. The range 247 gives 247 at step 1 and 24.7 at
     * step 10, then 2.47 at step 100, which stops the loop. The result is 2 + 3 = 5 Doubles
     * starting at 0: 0, 100, 200, 300, 400.
     */
    private static Number[] getIntTicks(Number min, Number max, int height, int textHeight) {
        // Taking at least 1 keeps the loop finite when the height is smaller than one label.
        int numTicks = Math.max(1, height / (textHeight + 5));
        int power = 1;
        long range = max.longValue() - min.longValue();
        long rollBy = 1;
        // A zero range would give a zero-width axis, so min with one unit on each side is returned
        // instead.
        if (range == 0) {
            return new Number[]{new Double(min.longValue() - rollBy), new Double(min.longValue()), new Double(min.longValue() + rollBy)};
        }
        while ((((double)range) / (rollBy * Math.pow(10, power - 1))) > numTicks) {
            power++;
        }
        Number[] ints = new Number[((int) ((((double)range) / (rollBy * Math.pow(10, power - 1)))) + 3)];
        // Math.floor rounds negative values down as well, so min -35 with step 10 starts at -40.
        double val = Math.floor(min.doubleValue() / (rollBy * Math.pow(10, power - 1))) * (rollBy * Math.pow(10, power - 1));
        for (int i = 0; i < ints.length; i++) {
            ints[i] = new Double(val);
            val += rollBy * Math.pow(10, power - 1);
        }
        return ints;
    }

    /**
     * Same scheme as getIntTicks but with a double range. The step never drops below 1, so a range
     * of 0.5 still uses step 1 and returns int(0.5) + 3 = 3 values.
     */
    private static Number[] getOtherTicks(Number min, Number max, int height, int textHeight) {
        int numTicks = Math.max(1, height / (textHeight + 5));
        int power = 1;
        double range = max.doubleValue() - min.doubleValue();
        long rollBy = 1;
        if (range == 0) {
            return new Number[]{new Double(min.doubleValue() - rollBy), new Double(min.doubleValue()), new Double(min.doubleValue() + rollBy)};
        }
        while ((range / (rollBy * Math.pow(10, power - 1))) > numTicks) {
            power++;
        }
        Number[] numbers = new Number[((int) (range / (rollBy * Math.pow(10, power - 1))) + 3)];
        double val = Math.floor(min.doubleValue() / (rollBy * Math.pow(10, power - 1))) * (rollBy * Math.pow(10, power - 1));
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = new Double(val);
            val += rollBy * Math.pow(10, power - 1);
        }
        return numbers;
    }

    private static Number[] getTimeTicks(Number min, Number max, int height, int textHeight) {
        // If height is smaller than textHeight + 5, numTicks is 0, and any range of a second or
        // more passes straight to getDateTicks, which then returns just the end points.
        int numTicks = height / (textHeight + 5);
        int amount = 1;
        // range and rollBy are in seconds
        long range = (max.longValue() - min.longValue()) / 1000;
        long rollBy = 1;
        // Equal min and max give no span, so min with one millisecond on either side keeps the
        // axis from having zero width.
        if (max.longValue() == min.longValue()) {
            return new Number[]{new Long(min.longValue() - rollBy),
            new Long(min.longValue()),
            new Long(min.longValue() + rollBy)};
        }
        // The step ladder in seconds is 1, 15, 30, 60, 120, 180, 240, 360 and 720. If 12 minutes
        // still gives too many ticks, the work passes to getDateTicks, which uses its wider label
        // spacing.
        while ((((double)range) / rollBy) > numTicks) {
            if (rollBy == 1) {
                rollBy = 15;
                continue;
            }
            if (rollBy == 15) {
                rollBy = 30;
                continue;
            }
            if (rollBy == 30) {
                rollBy = 60;
                continue;
            }
            if (rollBy == 60) {
                rollBy = 60 * 2;
                continue;
            }
            if (rollBy == 120) {
                rollBy = 60 * 3;
                continue;
            }
            if (rollBy == 180) {
                rollBy = 60 * 4;
                continue;
            }
            if (rollBy == 240) {
                rollBy = 60 * 6;
                continue;
            }
            if (rollBy == 360) {
                rollBy = 60 * 12;
                continue;
            }
            return getDateTicks(min, max, height, textHeight);
        }
        Number[] dates = new Number[((int) ((((double)range) / rollBy)) + 3)];
        // The first tick is rounded down to a multiple of the step counted in milliseconds since
        // the epoch. With a 15-second step, min 10:00:07.5 starts at 10:00:00.
        long temp = min.longValue() - min.longValue() % (1000L * rollBy);
        for (int i = 0; i < dates.length; i++) {
            dates[i] = new Long(temp);
            temp += 1000 * rollBy;
        }
        return dates;
    }

    /**
     * The step starts at 10 and is multiplied in turn by 2.5, 2, 1.5 and 4/3, giving 10, 25, 50,
     * 75, 100, 250, 500, 750, 1000 and so on, capped once it reaches 10,000,000,000. With a range
     * of 600 and 8 ticks, the counts are 60, 24 and 12, then 8 at a step of 75, which stops the
     * loop and gives 11 ticks. The division is integer division of longs.
     */
    private static Number[] getCurrencyTicks(Number min, Number max, int height, int textHeight) {
        int numTicks = height / (textHeight + 5);
        long rollBy = 10;
        long range = (max.longValue() - min.longValue());
        int count = 0;
        while ((range / rollBy) > numTicks && rollBy < 10000000000L) {
            switch (count) {
                case 0:
                    rollBy = Math.round(rollBy * 2.5);
                    break;
                case 1:
                    rollBy = rollBy * 2;
                    break;
                case 2:
                    rollBy = Math.round(rollBy * 1.5);
                    break;
                default:
                    rollBy = Math.round(rollBy * 4.0 /3);
                    break;
            }
            count++;
            if (count==4) {
                count = 0;
            }
        }

        Number[] currencies = new Number[((int) (range / rollBy) + 3)];
        long currency;
        //rounding min down to the nearest rollBy

        if (min.longValue() >= 0) {
            currency = min.longValue() - min.longValue() % rollBy;
        } else {
            currency = min.longValue() - min.longValue() % rollBy - rollBy;
        }
        for (int i = 0; i < currencies.length; i++) {
            currencies[i] = new Long(currency);
            currency += rollBy;
        }
        return currencies;
    }

    public void setDecimalChar(char decimal) {
        decimalChar = decimal;
    }

    public void setCommaChar(char comma) {
        commaChar = comma;
    }


    public void setCurrency(CurrencyType c) {
        currencyType = c;
    }

    public int getYType() {
        return yType;
    }

    public int getXType() {
        return xType;
    }

    public void setYType(int type) {
        yType = type;
    }

    public void setXType(int type) {
        xType = type;
    }

    public String getName() {
        return setName;
    }

    /**
     * The array is stored as given, and getShortDescription also accepts null.
     */
    public void setDescription(String[] des) {
        description = des;
    }

    public String[] getDescription() {
        return description;
    }

    public String getShortDescription() {
        if ((description != null) && (description.length > 0)) {
            return description[0];
        } else {
            return "";
        }
    }

    /**
     * An empty array yields Integer 0. A sorted array returns an end element. Otherwise a scan
     * keeps the first of any equal maxima, because the comparison is strict.
     */
    public synchronized Number getMaxXValue() {
        if (xvalues.length <= 0) {
            return new Integer(0);
        } else if (sorted == ASCENDING) {
            return xvalues[xvalues.length - 1];
        } else if (sorted == DESCENDING) {
            return xvalues[0];
        } else {
            Number max = xvalues[0];

            for (int i = 1; i < xvalues.length; i++) {
                if (max.doubleValue() < xvalues[i].doubleValue()) {
                    max = xvalues[i];
                }
            }
            return max;
        }
    }

    /**
     * Mirrors getMaxXValue, with the ends reversed for each sort order.
     */
    public synchronized Number getMinXValue() {
        if (xvalues.length <= 0) {
            return new Integer(0);
        } else if (sorted == ASCENDING) {
            return xvalues[0];
        } else if (sorted == DESCENDING) {
            return xvalues[xvalues.length - 1];
        } else {
            Number min = xvalues[0];

            for (int i = 1; i < xvalues.length; i++) {
                if (min.doubleValue() > xvalues[i].doubleValue()) {
                    min = xvalues[i];
                }
            }
            return min;
        }
    }

    /**
     * The y values are never sorted, so this and getMinYValue always scan.
     */
    public synchronized Number getMaxYValue() {
        if (yvalues.length <= 0) {
            return new Integer(0);
        } else {
            Number max = yvalues[0];

            for (int i = 1; i < yvalues.length; i++) {
                if (max.doubleValue() < yvalues[i].doubleValue()) {
                    max = yvalues[i];
                }
            }
            return max;
        }
    }

    public synchronized Number getMinYValue() {
        if (yvalues.length <= 0) {
            return new Integer(0);
        } else {
            Number min = yvalues[0];

            for (int i = 1; i < yvalues.length; i++) {
                if (min.doubleValue() > yvalues[i].doubleValue()) {
                    min = yvalues[i];
                }
            }
            return min;
        }
    }

    /**
     * The count comes from xvalues alone, which the constructor sizes the same as yvalues.
     */
    public int getNumValues() {
        return xvalues.length;
    }

    public synchronized void sortAscending() {
        // With an empty array high is -1, so the sort does nothing, but sorted is still set.
        quicksortAscending(0, xvalues.length - 1);
        sorted = ASCENDING;
    }

    public synchronized void sortDescending() {
        quicksortDescending(0, xvalues.length - 1);
        sorted = DESCENDING;
    }

    /**
     * Partitions, then recurses on low..p-1 and p..high. The swaps in the partition carry yvalues
     * along, so each x keeps its y.
     */
    private void quicksortAscending(int low, int high) {
        if (low < high) {
            int p = partitionAscending(low, high);
            quicksortAscending(low, p - 1);
            quicksortAscending(p, high);
        }
    }

    private int partitionAscending(int low, int high) {
        Number v;
        Number temp;
        Number tempY;

        // The pivot value is taken from the middle before any swaps. Both scans stop at elements
        // equal to it, which keeps low and high inside the range.
        v = xvalues[(low + high) / 2];
        do {
            while (xvalues[low].doubleValue() < v.doubleValue()) {
                low++;
            }
            while (xvalues[high].doubleValue() > v.doubleValue()) {
                high--;
            }
            if (low <= high) {
                temp = xvalues[low];
                tempY = yvalues[low];

                xvalues[low] = xvalues[high];
                yvalues[low] = yvalues[high];

                xvalues[high] = temp;
                yvalues[high] = tempY;

                // After a swap both indices move past the pair, and the loop ends once they cross.
                // The returned low is the first index of the right part.
                low++;
                high--;
            }
        } while (low <= high);
        return low;
    }

    private void quicksortDescending(int low, int high) {
        if (low < high) {
            int p = partitionDescending(low, high);
            quicksortDescending(low, p - 1);
            quicksortDescending(p, high);
        }
    }

    /**
     * Same partition as partitionAscending with both comparisons reversed, so larger x values move
     * to the front.
     */
    private int partitionDescending(int low, int high) {
        Number v;
        Number temp;
        Number tempY;

        v = xvalues[(low + high) / 2];
        do {
            while (xvalues[low].doubleValue() > v.doubleValue()) {
                low++;
            }
            while (xvalues[high].doubleValue() < v.doubleValue()) {
                high--;
            }
            if (low <= high) {
                temp = xvalues[low];
                tempY = yvalues[low];

                xvalues[low] = xvalues[high];
                yvalues[low] = yvalues[high];

                xvalues[high] = temp;
                yvalues[high] = tempY;

                low++;
                high--;
            }
        } while (low <= high);
        return low;
    }

    /**
     * Both arrays start with size null slots, which the caller must fill through the public
     * fields. The name can only be set here.
     */
    public DataSet(String name, int size, int xType, int yType) {
        super();
        setName = name;
        yvalues = new Number[size];
        xvalues = new Number[size];
        this.xType = xType;
        this.yType = yType;
    }
}
