/*
 * Converts between Dates and OFX date strings of the form yyyyMMddHHmmss.SSS with an optional
 * "[offset:zone]" suffix. formatDate builds the full 18-character form from a default-zone
 * Calendar and cuts it to the length the format code selects. parseDate reads as many leading
 * fields as the string holds, takes them as local time and then shifts them when a bracketed
 * offset is given. parseDateInt wraps parseDate for callers that want a day integer and a fallback
 * value.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 *  Turns a date into a string for OFX purposes
 *  NOTE: OFX date strings are in GMT
 */

public class OFXDateFormatter {

  /**
   * Codes select how many characters of the full string getDateLen keeps. Code 5 also appends the
   * zone suffix.
   */
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM = 0;
  public static final int FORMAT_YYYYMMDDHHMMSS     = 1;
  public static final int FORMAT_YYYYMMDDHHMM       = 2;
  public static final int FORMAT_YYYYMMDDHH         = 3;
  public static final int FORMAT_YYYYMMDD           = 4;
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM_TZ = 5;

  private SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

  public OFXDateFormatter() {
    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Returns 14, 12, 10 or 8 for the shorter formats. Both millisecond formats and any unknown code
   * keep all 18 characters: 14 digits, the dot and 3 digits.
   */
  private int getDateLen(int format) {
    switch (format) {
      case FORMAT_YYYYMMDDHHMMSS:
        return "YYYYMMDDHHMMSS".length();
      case FORMAT_YYYYMMDDHHMM:
        return "YYYYMMDDHHMM".length();
      case FORMAT_YYYYMMDDHH:
        return "YYYYMMDDHH".length();
      case FORMAT_YYYYMMDD:
        return "YYYYMMDD".length();
      case FORMAT_YYYYMMDDHHMMSS_MMM:
      case FORMAT_YYYYMMDDHHMMSS_MMM_TZ:
      default:
        return "YYYYMMDDHHMMSS_MMM".length();
    }
  }

  /**
   * Fields come from a Calendar in the default time zone. The TZ format appends that zone's offset
   * in hours, so +5:30 gives +5.5, followed by up to three letters of its short name, as in
   * "[-5:EST]".
   */
  public String formatDate(java.util.Date date, int format) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    String formatted = StringUtils.fillLeft(String.valueOf(cal.get(Calendar.YEAR)), 4, '0') +
                       StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MONTH)+1), 2, '0') +
                       StringUtils.fillLeft(String.valueOf(cal.get(Calendar.DATE        )), 2, '0') +
                       StringUtils.fillLeft(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, '0') +
                       StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0') +
                       StringUtils.fillLeft(String.valueOf(cal.get(Calendar.SECOND)), 2, '0') +
                       "." +
                       StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MILLISECOND)), 3, '0');
    // For example, FORMAT_YYYYMMDDHHMM keeps the first 12 characters, so the result ends at the
    // minutes.
    formatted = formatted.substring(0, getDateLen(format));
    if (format == FORMAT_YYYYMMDDHHMMSS_MMM_TZ) {
      TimeZone tz = cal.getTimeZone();
      // Includes the daylight offset in force at this date. An offset of -210 minutes is not a
      // whole hour, so it becomes "-3.5", and zero becomes "+0".
      int offsetMinutes = (tz.getRawOffset()+cal.get(Calendar.DST_OFFSET)) / (60*1000);
      String offset = offsetMinutes%60==0 ? String.valueOf(offsetMinutes/60) : String.valueOf(offsetMinutes/60.0);
      String offsetStr = offsetMinutes>=0 ? "+"+offset : offset;
      // The daylight-time short name is used whenever a daylight offset applies to this date.
      String tzStr = tz.getDisplayName(cal.get(Calendar.DST_OFFSET)!=0, TimeZone.SHORT);
      if (tzStr.length()>3) {
        tzStr = tzStr.substring(0,3);
      }
      formatted += "["+offsetStr+":"+tzStr+"]";
    }

    return formatted;
  }

  /**
   * Returns defaultDate for null or unparsable input, after printing a message in the second case.
   */
  public int parseDateInt(String dateStr, int defaultDate) {
    if (dateStr==null) return defaultDate;
    try {
      Date dt = parseDate(dateStr);
      if (dt==null) return defaultDate;

      long dtLong = dt.getTime();
      // Any instant within one day of the epoch, in either direction, is reported as 0 rather than
      // converted.
      if (Math.abs(dtLong)<=24*60*60*1000) {
        return 0;
      }
      return Util.convertLongDateToInt(dtLong);
    } catch (Exception e) {
      System.err.println("Invalid date string: "+dateStr);
      return defaultDate;
    }
  }

  // yyyyMMddHHmmss.SSS[gmt offset:tz]

  public Date parseDate(String dateStr) throws ParseException {

    // Null input throws NullPointerException here.
    dateStr = dateStr.trim();
    Calendar cal = Calendar.getInstance();

    // Fields the string lacks keep these values. Day 0 is rolled by the lenient Calendar to the
    // last day of the preceding month, so a string with only year and month lands there.
    int year = 0;
    int month = 1;
    int day = 0;
    int hour = 0;
    int minute = 0;
    int seconds = 0;
    int millisecs = 0;

    int lbIdx = dateStr.indexOf('[');
    int rbIdx = dateStr.lastIndexOf(']');

    String basicStr = dateStr;
    // The suffix is removed only when both brackets exist in order. Otherwise the whole string
    // goes to Integer.parseInt, and a NumberFormatException escapes instead of a ParseException.
    if (((lbIdx >= 0) & (rbIdx >= 0)) && rbIdx > lbIdx) {
      basicStr = dateStr.substring(0, lbIdx);
    }

    if (basicStr.length() > 0) {
      year = Integer.parseInt(basicStr.substring(0, Math.min(basicStr.length(), 4)));
      if (basicStr.length() >= 6) {
        month = Integer.parseInt(basicStr.substring(4, 6));
        if (basicStr.length() >= 8) {
          day = Integer.parseInt(basicStr.substring(6, 8));
          if (basicStr.length() >= 10) {
            hour = Integer.parseInt(basicStr.substring(8, 10));
            if (basicStr.length() >= 12) {
              minute = Integer.parseInt(basicStr.substring(10, 12));
              if (basicStr.length() >= 14) {
                seconds = Integer.parseInt(basicStr.substring(12, 14));
                // The digits after the dot are taken as a plain integer. ".5" therefore gives 5
                // ms, and ".1234" gives 1234 ms, which the Calendar rolls into the next second.
                if (basicStr.length() > 15) {
                  if (basicStr.charAt(14) == '.') {
                    millisecs = Integer.parseInt(basicStr.substring(15));
                  }
                }
              }
            }
          }
        }
      }
    }

    cal.set(cal.YEAR, year);
    cal.set(cal.MONTH, month - 1);
    cal.set(cal.DATE, day);
    cal.set(cal.HOUR_OF_DAY, hour);
    cal.set(cal.MINUTE, minute);
    cal.set(cal.SECOND, seconds);
    cal.set(cal.MILLISECOND, millisecs);

    long dt = cal.getTime().getTime();

    // The fields were read as local time. Subtracting the stated offset and adding the local
    // offset reinterprets them in the stated zone. With "[-5:EST]" and a local zone of +1, the
    // result moves forward by 6 hours.
    if (((lbIdx >= 0) & (rbIdx >= 0)) && rbIdx > lbIdx) {
      String tzStr = dateStr.substring(lbIdx + 1, rbIdx);
      try {
        int colIdx = tzStr.indexOf(':');
        TimeZone myTZ = cal.getTimeZone();
        String tzOffsetStr = colIdx < 0 ? tzStr : tzStr.substring(0, colIdx);
        if (tzOffsetStr.startsWith("+"))
          tzOffsetStr = tzOffsetStr.substring(1);
        long tzOffset = Math.round(Double.parseDouble(tzOffsetStr)*1000*60*60);
        dt -= tzOffset;
        //adjust to our DST
        dt += myTZ.getOffset(cal.getTimeInMillis());
      } catch (Exception e) {
        e.printStackTrace(System.err);
        // A missing or non-numeric offset, such as "[EST]", is reported with the position of '['.
        throw new ParseException("Invalid timezone specification: " + tzStr, lbIdx);
      }
    }

    return new Date(dt);
  }

  /**
   * Parses each argument and prints it in all six format codes, 0 to 5.
   */
  public static void main(String[] argv) throws Exception {
    OFXDateFormatter fmt = new OFXDateFormatter();
    for (int i=0; i<argv.length; i++) {
      Date d = fmt.parseDate(argv[i]);
      for (int f=0; f<6; f++) {
        System.out.print(""+argv[i]+" >> ");
        System.out.print(""+d+" >> ");
        System.out.println(fmt.formatDate(d, f));
      }
    }
  }

}
