package com.pelnovia.apps.qemconvert;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates in the QEM data file are Core Data time stamps: seconds since 1 January 2001, 00:00 UTC.
 */
public class QEMDate {
  /** milliseconds from 1 January 1970 to 1 January 2001, 00:00 UTC */
  private static final long REFERENCE_DATE_MILLIS = 978307200000L;

  public static Date convertDate(double seconds) {
    return new Date(REFERENCE_DATE_MILLIS + Math.round(seconds * 1000.0));
  }

  /**
   * The day of the time stamp in the local time zone, as a date int (yyyymmdd).
   */
  public static int convertDateInt(double seconds) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(convertDate(seconds));
    return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
  }
}
