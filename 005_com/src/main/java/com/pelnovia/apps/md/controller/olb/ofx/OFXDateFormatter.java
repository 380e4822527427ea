/*
 * Converts between Date values and OFX date strings of the form yyyyMMddHHmmss.SSS, with an
 * optional [offset:zone] suffix. formatDate builds the full string from local-time Calendar fields
 * and cuts it to the length of the chosen format code. For the zone format it also appends the
 * current offset and short zone name. parseDate reads fixed-width digit fields from the front as
 * local wall time, then, if a bracketed offset is present, shifts the result so the fields are
 * read at that offset. parseDateInt wraps parseDate, and main prints each argument in all six
 * formats.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OFXDateFormatter
{
  /**
   * These codes are passed to formatDate. getDateLen has no case for FORMAT_YYYYMMDDHHMMSS_MMM_TZ,
   * so that code, like any unknown one, keeps the full 18 characters before the zone is appended.
   */
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM = 0;
  public static final int FORMAT_YYYYMMDDHHMMSS = 1;
  public static final int FORMAT_YYYYMMDDHHMM = 2;
  public static final int FORMAT_YYYYMMDDHH = 3;
  public static final int FORMAT_YYYYMMDD = 4;
  /**
   * timezone added
   */
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM_TZ = 5;


  private SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

  public OFXDateFormatter()
  {
    fmt.setTimeZone( TimeZone.getTimeZone("GMT") );
  }


  /**
   * Returns how many leading characters of the full 18-character string to keep: 14 digits, the
   * dot and 3 millisecond digits, down to 8 for a date only.
   */
  private
  int getDateLen(int format)
  {
    switch (format)
    {
      case FORMAT_YYYYMMDDHHMMSS_MMM:
        return "YYYYMMDDHHMMSS_MMM".length();
      case FORMAT_YYYYMMDDHHMMSS:
        return "YYYYMMDDHHMMSS".length();
      case FORMAT_YYYYMMDDHHMM:
        return "YYYYMMDDHHMM".length();
      case FORMAT_YYYYMMDDHH:
        return "YYYYMMDDHH".length();
      case FORMAT_YYYYMMDD:
        return "YYYYMMDD".length();
    }

    return "YYYYMMDDHHMMSS_MMM".length();
  }


  public
  String formatDate(Date date, int format)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);


    // MONTH is zero-based, hence the +1. Each field is left-padded with zeros, so month index 2
    // becomes "03" and 45 ms becomes "045".
    String formatted =
            StringUtils.fillLeft(String.valueOf(cal.get(Calendar.YEAR)), 4, '0')+
                    StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MONTH)+1), 2, '0')+
                    StringUtils.fillLeft(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2, '0')+
                    StringUtils.fillLeft(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')+
                    StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0')+
                    StringUtils.fillLeft(String.valueOf(cal.get(Calendar.SECOND)), 2, '0')+
                    "."+
                    StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MILLISECOND)), 3, '0');

    formatted = formatted.substring(0, getDateLen(format));

    // timezone identification: YYYYMMDDHHMMSS.XXX[gmt offset:tz name]
    if (format==FORMAT_YYYYMMDDHHMMSS_MMM_TZ)
    {
      TimeZone tz = cal.getTimeZone();
      // Current offset in minutes, including daylight saving: a raw -5 hours plus a 1-hour DST
      // offset gives -240.
      int offsetMinutes = (tz.getRawOffset() +
                      cal.get(Calendar.DST_OFFSET)) / (60*1000);
      // Whole hours print as an integer, so -240 gives "-4". Otherwise the offset prints as
      // decimal hours, so 330 minutes gives "5.5".
      String offset = (offsetMinutes % 60 == 0) ? String.valueOf(offsetMinutes / 60)
              : String.valueOf(offsetMinutes / 60.0);
      String offsetStr = (offsetMinutes >= 0 ? "+" + offset : offset);

      String tzStr = tz.getDisplayName(cal.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT);
      if ( tzStr.length() > 3 ) {
        tzStr = tzStr.substring(0,3);
      }

      formatted += "[" + offsetStr + ":" + tzStr + "]";
    }

    return formatted;
  }

  /**
   * A null input, a failed parse or any exception from conversion yields defaultDate.
   */
  public int parseDateInt(String str, int defaultDate) {
    if (str==null) {
      return defaultDate;
    }
    try {
      Date dt = parseDate( str );
      if (dt==null) {
        return defaultDate;
      }
      long dtLong = dt.getTime();
      // dates within one day of the epoch count as unset
      if (Math.abs(dtLong) <= 86400000L) {
        return 0;
      }
      return Util.convertLongDateToInt(dtLong);
    }
    catch (Exception e) {
      System.err.println("Invalid date string: " + str);
      return defaultDate;
    }
  }

  /**
   * Attempt to parse the specified string into a Date value.
   * Expected format: yyyyMMddHHmmss.SSS[gmt offset:tz name], where any trailing
   * part may be left out.
   * @param str the string representation of a date
   * @return a Date object
   * @throws ParseException
   */
  public Date parseDate(String str)
          throws ParseException
  {
    str = str.trim();
    
    Calendar cal = Calendar.getInstance();

    // add timezone to account for the fact that the date might not be local
    int    now_era       = cal.get(Calendar.ERA);

    int    used_year     = 0;
    int    used_month    = 1;
    int    used_day      = 0;

    int    used_hour     = 0;
    int    used_minute   = 0;
    int    used_second   = 0;
    int    used_millisec = 0;

    // Takes the first '[' and the last ']'. The suffix is used only when both exist and ']' comes
    // after '['.
    int    lbIdx = str.indexOf('[');
    int    rbIdx = str.lastIndexOf(']');

    String str_num = str;

    if ( lbIdx >= 0 & rbIdx >= 0 && rbIdx > lbIdx ) {

      str_num = str.substring(0, lbIdx);
    }

    // Parse the numeric part of the date/time in to day/time
    if ( str_num.length() > 0 ) {

      // Up to four characters form the year, so "99" means year 99. Non-digits throw
      // NumberFormatException rather than ParseException.
      used_year   = Integer.parseInt( str_num.substring( 0, Math.min( str_num.length(), 4 ) ) );

      if ( str_num.length() >= 6 ) {

        used_month  = Integer.parseInt( str_num.substring( 4, 6 ) );

        if ( str_num.length() >= 8 ) {

          used_day    = Integer.parseInt( str_num.substring( 6, 8 ) );

          if ( str_num.length() >= 10 ) {

            used_hour   = Integer.parseInt( str_num.substring( 8, 10 ) );

            if ( str_num.length() >= 12 ) {

              used_minute = Integer.parseInt( str_num.substring( 10, 12 ) );

              if ( str_num.length() >= 14 ) {

                used_second = Integer.parseInt( str_num.substring( 12, 14 ) );

                // Milliseconds need a '.' at index 14 and at least one digit after it. The rest is
                // read as a plain integer, so ".045" gives 45.
                if ( str_num.length() > 15 && str_num.charAt( 14 ) == '.' ) {

                  used_millisec = Integer.parseInt( str_num.substring( 15 ) );
                }
              }
            }
          }
        }
      }
    }

    cal.set( Calendar.YEAR, used_year );
    cal.set( Calendar.MONTH, used_month - 1 );
    cal.set( Calendar.DAY_OF_MONTH, used_day );

    cal.set( Calendar.HOUR_OF_DAY, used_hour );
    cal.set( Calendar.MINUTE, used_minute );
    cal.set( Calendar.SECOND, used_second );
    cal.set( Calendar.MILLISECOND, used_millisec );

    long    adjusted_millis = cal.getTime().getTime();

    if ( lbIdx >= 0 && rbIdx >= 0 && rbIdx > lbIdx ) {

      String    tz_str = str.substring(lbIdx + 1, rbIdx);

      try {

        int    colIdx    = tz_str.indexOf(':');
        TimeZone my_tz = cal.getTimeZone();

        // Only the part before ':' is used. With no colon, the whole bracket content is the
        // offset, and the zone name is never read.
        String  offset_str = ( 0 > colIdx ) ? tz_str : tz_str.substring(0, colIdx);

        if ( offset_str.startsWith( "+" ) ) {

          offset_str = offset_str.substring( 1 );
        }

        // Converts decimal hours to milliseconds: "-5" gives -18,000,000 and "5.5" gives
        // 19,800,000.
        long open_gmt_offset = Math.round(Double.parseDouble(offset_str) * 1000.0 * 60.0 * 60.0);

        // Subtracting the stated offset and adding back the local one re-reads the wall time at
        // the stated offset: 12:00 with [+2] becomes 10:00 UTC whatever the local zone.
        adjusted_millis -= open_gmt_offset;
        adjusted_millis += my_tz.getOffset(cal.getTimeInMillis());
      }
      catch ( Exception ex ) {

        ex.printStackTrace( System.err );

        // Any failure inside the bracket, such as "[abc]", becomes a ParseException whose error
        // offset is the position of '['.
        throw ( new ParseException("Invalid timezone specification: " + tz_str, lbIdx) );
      }
    }

    return ( new Date( adjusted_millis ) );
  }
  
  public static
  void main(String args[])
          throws Exception
  {
    OFXDateFormatter fmt = new OFXDateFormatter();

    for (String dateStr : args) {
      Date d = fmt.parseDate(dateStr);

      // test all formats
      for (int f=0;f<6;f++)
      {
          System.out.print(dateStr + " >> ");
          System.out.print(d + " >> ");
          System.out.println(fmt.formatDate(d, f));
      }
    }
  }

}
