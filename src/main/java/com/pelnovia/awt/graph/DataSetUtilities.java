/*
 * Computes axis tick positions and value labels for graphs, using only static methods and no
 * shared state. getTickValues picks a generator by value type. Integer and general values step
 * through 1, 2 and 5 times powers of ten. Time values step through a fixed ladder of second counts
 * and hand over to date ticks when that ladder runs out. Date values climb through millisecond,
 * second, minute, hour, day, month and year steps. Each generator takes the smallest step for
 * which range divided by step stays within a budget derived from axis length and label width, then
 * emits about range/step plus three ticks beginning near the minimum.
 */
package com.pelnovia.awt.graph;

import java.util.Calendar;
import java.util.Date;

public abstract class DataSetUtilities {
  /**
   * Value-type codes that getTickValues switches on; GraphModel's default valueType of -204 equals
   * TYPE_INT.
   */
  public final static int TYPE_DATE = -201;
  
  public final static int TYPE_TIME = -202;
  
  public final static int TYPE_FLOAT = -203;
  
  public final static int TYPE_INT = -204;
  
  /**
   * valueType is ignored, so every type is labelled as a plain double, for example 3 becomes
   * "3.0".
   */
  public final static String getLabelForValue(double value, int valueType) {
    return String.valueOf(value);
  }
  
  /**
   * TYPE_FLOAT and any unknown type fall through to getOtherTicks. Int, time and date bounds are
   * rounded to long first.
   */
  public final static double[] getTickValues(int labelWidth, int axisLength, double minValue, double maxValue, int valueType) {
    switch (valueType) {
      case TYPE_INT:
        return getIntTicks(Math.round(minValue), Math.round(maxValue), axisLength, labelWidth);
      case TYPE_TIME:
        return getTimeTicks(Math.round(minValue), Math.round(maxValue), axisLength, labelWidth);
      case TYPE_DATE:
        return getDateTicks(Math.round(minValue), Math.round(maxValue), axisLength, labelWidth);
    } 
    return getOtherTicks(minValue, maxValue, axisLength, labelWidth);
  }
  
  /**
   * Example: min 3, max 47, axisLength 100, labelWidth 17 gives maxTicks 5 and range 44; steps 1,
   * 2 and 5 give 44, 22 and 8.8, all above 5, so step 10 is chosen (4.4), and the ticks are 0, 10,
   * …, 60.
   */
  public final static double[] getIntTicks(long minValue, long maxValue, int axisLength, int labelWidth) {
    // Each label is given its width plus 3 pixels, with a floor of one tick.
    int maxTicks = Math.max(1, axisLength / (labelWidth + 3));
    int multiplier = 1;
    int exponent = 0;
    int index;
    long tickValue;
    double[] ticks;
    // A zero range would give no usable step, so three ticks one unit apart around the value are
    // returned.
    if (maxValue - minValue == 0L) {
      ticks = new double[3];
      ticks[0] = (minValue - 1L);
      ticks[1] = minValue;
      ticks[2] = (minValue + 1L);
      return ticks;
    } 
    // step through 1, 2, 5 times each power of ten until the ticks fit
    while ((maxValue - minValue) / (multiplier * Math.pow(10.0D, exponent)) > maxTicks) {
      // A continue inside the switch restarts the while loop, so only multiplier 5 reaches the
      // reset below, which moves to 1 times the next power of ten; the step never drops below 1
      // because exponent only grows.
      switch (multiplier) {
        case 1:
          multiplier = 2;
          continue;
        case 2:
          multiplier = 5;
          continue;
      } 
      multiplier = 1;
      exponent++;
    } 
    double step = multiplier * Math.pow(10.0D, exponent);
    index = (int)((maxValue - minValue) / step);
    // The start is below minValue by less than one step, so the last of index+3 ticks lies past
    // maxValue.
    ticks = new double[index + 3];
    // Start at the largest multiple of the step not above minValue.
    for (tickValue = Math.round(Math.floor(minValue / step) * step), index = 0; index < ticks.length; index++) {
      ticks[index] = tickValue;
      tickValue = (long)(tickValue + step);
    } 
    return ticks;
  }
  
  /**
   * Example: min 0, max 600000 ms, axisLength 200, labelWidth 15 gives maxTicks 10 and 600
   * seconds; steps 1, 15 and 30 give 600, 40 and 20, and 60 gives exactly 10, so 13 ticks one
   * minute apart are returned.
   */
  public final static double[] getTimeTicks(long minValue, long maxValue, int axisLength, int labelWidth) {
    long stepSeconds = 1L;
    // Unlike the integer case there is no floor of one, so a budget of 0 makes the loop climb the
    // whole ladder and hand over to getDateTicks.
    int maxTicks = axisLength / (labelWidth + 5);
    // Truncated to whole seconds, so a range under one second passes the loop with step 1.
    long rangeSeconds = (maxValue - minValue) / 1000L;
    double[] ticks;
    long tickValue;
    int index;
    // An empty range returns three ticks one millisecond apart.
    if (maxValue - minValue == 0L) {
      ticks = new double[3];
      ticks[0] = (minValue - 1L);
      ticks[1] = minValue;
      ticks[2] = (minValue + 1L);
      return ticks;
    } 
    while ((double) rangeSeconds / stepSeconds > maxTicks) {
      if (stepSeconds == 1L) {
        stepSeconds = 15L;
        continue;
      } 
      if (stepSeconds == 15L) {
        stepSeconds = 30L;
        continue;
      } 
      if (stepSeconds == 30L) {
        stepSeconds = 60L;
        continue;
      } 
      if (stepSeconds == 60L) {
        stepSeconds = 120L;
        continue;
      } 
      if (stepSeconds == 120L) {
        stepSeconds = 180L;
        continue;
      } 
      if (stepSeconds == 180L) {
        stepSeconds = 240L;
        continue;
      } 
      if (stepSeconds == 240L) {
        stepSeconds = 360L;
        continue;
      } 
      if (stepSeconds == 360L) {
        stepSeconds = 720L;
        continue;
      } 
      // range too large for time steps, fall back to date ticks
      return getDateTicks(minValue, maxValue, axisLength, labelWidth);
    } 
    ticks = new double[(int)((double) rangeSeconds / stepSeconds) + 3];
    // For a non-negative minValue this rounds down to a multiple of the step in milliseconds.
    tickValue = minValue - minValue % (stepSeconds * 1000L);
    for (index = 0; index < ticks.length; index++) {
      ticks[index] = tickValue;
      tickValue += stepSeconds * 1000L;
    } 
    return ticks;
  }
  
  /**
   * Example: a 10-day range with axisLength 300 and labelWidth 17 gives maxTicks 10; every step up
   * to 12 hours yields 20 or more, one day yields exactly 10, so 13 ticks one day apart are
   * returned.
   */
  public final static double[] getDateTicks(long minValue, long maxValue, int axisLength, int labelWidth) {
    double epsilon = 1.0E-7D;
    // Date labels are budgeted 13 extra pixels, and a budget of one or zero returns just the two
    // endpoints.
    int maxTicks = axisLength / (labelWidth + 13);
    if (maxTicks <= 1)
      return new double[] { minValue, maxValue }; 
    int multiplier = 1;
    long step = 1L;
    // tick unit: 's' millis, 'S' seconds, 'm' minutes, 'h' hours, 'd' days, 'M' months, 'y' years
    char unit = 's';
    double[] ticks = null;
    // Steps are fixed millisecond sizes: months count as 31 days and years as 365 days, and only
    // these estimates size the array.
    while ((double) (maxValue - minValue) / step > maxTicks) {
      if (unit == 's') {
        if (multiplier == 1) {
          multiplier = 100;
          step = 100L;
          continue;
        } 
        unit = 'S';
        step = 1000L;
        multiplier = 1;
        continue;
      } 
      if (unit == 'S') {
        if (multiplier == 1) {
          multiplier = 10;
          step = 10000L;
          continue;
        } 
        if (multiplier == 10) {
          multiplier = 30;
          step = 30000L;
          continue;
        } 
        unit = 'm';
        step = 60000L;
        multiplier = 1;
        continue;
      } 
      if (unit == 'm') {
        if (multiplier == 1) {
          multiplier = 10;
          step = 600000L;
          continue;
        } 
        if (multiplier == 10) {
          multiplier = 30;
          step = 1800000L;
          continue;
        } 
        unit = 'h';
        step = 3600000L;
        multiplier = 1;
        continue;
      } 
      if (unit == 'h') {
        if (multiplier == 1) {
          multiplier = 2;
          step = 7200000L;
          continue;
        } 
        if (multiplier == 2) {
          multiplier = 3;
          step = 10800000L;
          continue;
        } 
        if (multiplier == 3) {
          multiplier = 4;
          step = 14400000L;
          continue;
        } 
        if (multiplier == 4) {
          multiplier = 6;
          step = 21600000L;
          continue;
        } 
        if (multiplier == 6) {
          multiplier = 12;
          step = 43200000L;
          continue;
        } 
        unit = 'd';
        step = 86400000L;
        multiplier = 1;
        continue;
      } 
      if (unit == 'd') {
        if (multiplier == 1) {
          multiplier = 2;
          step = 172800000L;
          continue;
        } 
        if (multiplier == 2) {
          multiplier = 4;
          step = 345600000L;
          continue;
        } 
        if (multiplier == 4) {
          multiplier = 10;
          step = 864000000L;
          continue;
        } 
        if (multiplier == 10) {
          multiplier = 15;
          step = 1296000000L;
          continue;
        } 
        unit = 'M';
        step = 2678400000L;
        multiplier = 1;
        continue;
      } 
      if (unit == 'M') {
        if (multiplier == 1) {
          multiplier = 2;
          step = 5356800000L;
          continue;
        } 
        if (multiplier == 2) {
          multiplier = 3;
          step = 8035200000L;
          continue;
        } 
        if (multiplier == 3) {
          multiplier = 4;
          step = 10713600000L;
          continue;
        } 
        if (multiplier == 4) {
          multiplier = 6;
          step = 16070400000L;
          continue;
        } 
        unit = 'y';
        step = 31536000000L;
        multiplier = 1;
        continue;
      } 
      if (unit == 'y') {
        multiplier++;
        // Beyond the month steps the year multiplier grows by one per pass with no upper bound.
        step = 31536000000L * multiplier;
        continue;
      } 
    } 
    ticks = new double[(int)((double) (maxValue - minValue) / step) + 3];
    // Ticks are laid out with a Calendar in the default time zone and locale, starting at minValue
    // itself rather than at a rounded boundary.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(minValue));
    long previousTime = 0L;
    for (int index = 0; index < ticks.length; index++) {
      ticks[index] = calendar.getTime().getTime();
      int count;
      for (count = 0; count < multiplier; count++) {
        if (unit == 's') {
          calendar.setTime(new Date(calendar.getTime().getTime() + 1L));
        } else if (unit == 'S') {
          calendar.setTime(new Date(calendar.getTime().getTime() + 1000L));
        } else if (unit == 'm') {
          calendar.setTime(new Date(calendar.getTime().getTime() + 60000L));
        } else if (unit == 'h') {
          calendar.setTime(new Date(calendar.getTime().getTime() + 3600000L));
        } else if (unit == 'd') {
          // Days add a fixed 86,400,000 ms, not a calendar day, so local time of day can shift
          // across daylight-saving changes.
          calendar.setTime(new Date(calendar.getTime().getTime() + 86400000L));
        } else if (unit == 'M') {
          previousTime = calendar.getTime().getTime();
          // Field 2 is Calendar.MONTH and field 1 is Calendar.YEAR; month and year steps follow
          // real calendar lengths, so their spacing can differ from the fixed step that sized the
          // array.
          calendar.add(2, 1);
          if (previousTime > calendar.getTime().getTime())
            calendar.add(1, 1); 
        } else {
          calendar.add(1, 1);
        } 
      } 
    } 
    return ticks;
  }
  
  /**
   * Example: min 0.2, max 0.7 gives step 1 because the exponent starts at 0 and only grows, so the
   * three ticks are 0, 1 and 2.
   */
  public final static double[] getOtherTicks(double minValue, double maxValue, int axisLength, int labelWidth) {
    int maxTicks = Math.max(1, axisLength / (labelWidth + 3));
    int multiplier = 1;
    int exponent = 0;
    double[] ticks;
    if (maxValue - minValue == 0.0D) {
      ticks = new double[3];
      ticks[0] = minValue - 1.0D;
      ticks[1] = minValue;
      ticks[2] = minValue + 1.0D;
      return ticks;
    } 
    // step through 1, 2, 5 times each power of ten until the ticks fit
    while ((maxValue - minValue) / (multiplier * Math.pow(10.0D, exponent)) > maxTicks) {
      switch (multiplier) {
        case 1:
          multiplier = 2;
          continue;
        case 2:
          multiplier = 5;
          continue;
      } 
      multiplier = 1;
      exponent++;
    } 
    double step = multiplier * Math.pow(10.0D, exponent);
    ticks = new double[(int)((maxValue - minValue) / step) + 3];
    double tickValue = Math.floor(minValue / step) * step;
    for (int index = 0; index < ticks.length; index++) {
      ticks[index] = tickValue;
      tickValue += step;
    } 
    return ticks;
  }
  
  /**
   * Skips leading NaN entries to seed the result with the first real value, then ignores any later
   * NaN; {NaN, 4, 2} gives 2, while null, empty or all-NaN input gives NaN.
   */
  public static final double getMinValue(double[] values) {
    double result = Double.NaN;
    if (values != null && values.length > 0) {
      int index;
      for (index = 0; index < values.length && 
        Double.isNaN(values[index]); index++);
      if (index < values.length)
        result = values[index]; 
      for (; index < values.length; index++) {
        if (!Double.isNaN(values[index]))
          if (values[index] < result)
            result = values[index];  
      } 
      return result;
    } 
    return Double.NaN;
  }
  
  /**
   * Same NaN handling as getMinValue, keeping the largest value instead.
   */
  public static final double getMaxValue(double[] values) {
    double result = Double.NaN;
    if (values != null && values.length > 0) {
      int index;
      for (index = 0; index < values.length && 
        Double.isNaN(values[index]); index++);
      if (index < values.length)
        result = values[index]; 
      for (; index < values.length; index++) {
        if (!Double.isNaN(values[index]))
          if (values[index] > result)
            result = values[index];  
      } 
      return result;
    } 
    return Double.NaN;
  }
}
