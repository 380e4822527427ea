/*
 * Static helpers that convert OFX dates and booleans to and from strings. All date work goes
 * through one lazily created OFXDateFormatter.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import java.util.Date;

public abstract class OFXValue {

  private static OFXDateFormatter staticFmt = null;

  /**
   * Synchronized, so concurrent first calls still create just one formatter. Calls on the
   * formatter itself are not synchronized here.
   */
  private synchronized static OFXDateFormatter getFormatter() {
    if (staticFmt==null) staticFmt = new OFXDateFormatter();
    return staticFmt;
  }

  public static Date parseOFXDate(String s) throws Exception {
    return getFormatter().parseDate(s);
  }

  public static String formatDateYYYYMMDD(Date d) {
    return getFormatter().formatDate(d, 4);
  }

  public static String formatDateYYYYMMDDHH(Date d) {
    return getFormatter().formatDate(d, 3);
  }

  public static String formatDateYYYYMMDDHHMM(Date d) {
    return getFormatter().formatDate(d, 2);
  }

  public static String formatDateYYYYMMDDHHMMSS(Date d) {
    return getFormatter().formatDate(d, 1);
  }

  public static String formatDateYYYYMMDDHHMMSS_MMM(Date d) {
    return getFormatter().formatDate(d, 0);
  }

  public static String formatBoolean(boolean flag) {
    return flag ? "Y" : "N";
  }

  /**
   * Null gives false. The check trims and ignores case, so " yes" is true, while "N" and "" are
   * false.
   */
  public static boolean parseBoolean(String s) {
    if (s == null)
      return false;
    return s.toUpperCase().trim().startsWith("Y");
  }

}
