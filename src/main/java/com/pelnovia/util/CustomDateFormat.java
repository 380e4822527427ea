package com.pelnovia.util;

import com.pelnovia.apps.md.controller.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats and parses dates as up to three numeric fields: a 4-digit year, a 2-digit month and a
 * 2-digit day, joined by one delimiter character. The instance methods are synchronized because
 * they share buf and cal.
 */
public class CustomDateFormat {
  private static final char[] NUMBERS = { 
                                         '0','1','2','3','4','5',
                                         '6','7','8','9'
                                        };
  
  private static final byte Y=0;
  private static final byte M=1;
  private static final byte D=2;
  private static final byte N=9; // NONE
     
  /**
   * Unused slots are set to N, and every loop over fields stops at the first N.
   */
  private byte[] fields   = {Y,M,D}; // default order is "yyyy/MM/dd" 
  
  /**
   * Ten chars hold the longest output: 4+2+2 digits plus two delimiters.
   */
  private char[] buf        = new char[10];
  private Calendar cal      = Calendar.getInstance();
  private String pattern    = "yyyy/MM/dd";
  private char delimiter    = '/';
  private boolean showDay   = true;
  
     
  /*------------------------------------------------------------------- init */
  public CustomDateFormat(String formatStr) {
    if (formatStr != null) {
      // Upper-casing lets 'y', 'm' and 'd' match the case labels. For example, "dd.MM.yyyy" gives
      // fields {D,M,Y} and delimiter '.'.
      formatStr = formatStr.trim().toUpperCase();
      int len = formatStr.length();
      // populate the char types...
      int lastChar = -1;
      int fieldIdx=0;
      for (int i=0; (fieldIdx<3) && (i<len); i++) {
        char thisChar = formatStr.charAt(i);
        // A repeated letter stays in the same field, so "yyyy" counts once. After a non-letter,
        // the same letter starts a new field. Only the first three fields are read, and the last
        // non-letter seen becomes the delimiter.
        if (thisChar==lastChar) {
          // those are all fine...
        } else {
        	lastChar = -1;
        	switch (thisChar) {
	          case 'D':
	            fields[fieldIdx++] = D;
	            lastChar = thisChar;
	            break;
	          case 'M':
	            fields[fieldIdx++] = M;
	            lastChar = thisChar;
	            break;
	          case 'Y':
	            fields[fieldIdx++] = Y;
	            lastChar = thisChar;
	            break;
	          default:
	            // delimiter
	            delimiter = thisChar;
	            lastChar = -1;
        	}
        }
      } // char loop
      // fill out the fields with default values...
      for (int i=fieldIdx;i<3;i++) {
        // With a null formatStr this is skipped, so fields stay {Y,M,D} and the delimiter stays
        // '/'.
        fields[i] = N;
      }
    } // if not null
    // generate a pattern string...
    StringBuffer patternBuf = new StringBuffer();
    // The pattern follows the field order, e.g. {D,M,Y} with '.' gives "dd.MM.yyyy".
    for (int i=0;(i<3) && (fields[i]!=N);i++) {
    	if (i>0) patternBuf.append(delimiter);
    	switch(fields[i]) {
    	  case Y:
    		  patternBuf.append("yyyy");
    		  break;
    	  case M:
    			patternBuf.append("MM");
    			break;
    	  case D:
    			patternBuf.append("dd");
    			break;
    	}
    }
    pattern = patternBuf.toString();
  }
  
  
  
  public void setShowDay(boolean showDay) {
    this.showDay = showDay;
  }
  
  
  public String getPattern() {
    return pattern;
  }
  
  /*-------------------------------------------------------------- format() */
  
  public final synchronized String format(Date date) {
    cal.setTime(date);
    return format(cal);
  }
  
  
  /*------------------------------------------------------------------- format(int) */
  /** date given in standard form yyyymmdd */
  public final synchronized String format(int date) {
	Util.setCalendarDate(cal, date);
    return format(cal);
  }
  
  public synchronized String format(Calendar cal) {
    byte[] fields = this.fields;
    // Calendar.MONTH is 0-based, so January is 0.
    int month = cal.get(Calendar.MONTH)+1; // 0-based
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int year = cal.get(Calendar.YEAR);
    int bufIdx = 0;
    for (int i=0; (i<3) && (fields[i]!=N); i++) {
    	// add a delimiter to all but the first...
    	 if (i>0) { buf[bufIdx++] = delimiter; }
       switch (fields[i]) {
         case Y: // all 4 digits
           // Taking each digit mod 10 always yields 4 digits. For example, 2024 gives
           // '2','0','2','4', and a year above 9999 keeps only its last four digits.
           buf[bufIdx++] = NUMBERS[((year/1000  ) % 10)];
           buf[bufIdx++] = NUMBERS[((year/100) % 10)];
           buf[bufIdx++] = NUMBERS[((year/10) % 10)];
           buf[bufIdx++] = NUMBERS[(year % 10)];
           break;
         case M:
           buf[bufIdx++] = NUMBERS[((month/10) % 10)];
           buf[bufIdx++] = NUMBERS[(month % 10)];
           break;
         case D:
           if (showDay) {
             buf[bufIdx++] = NUMBERS[((day/10) % 10)];
             buf[bufIdx++] = NUMBERS[(day % 10)];
           } else if (bufIdx>0) { bufIdx--; }
           break;
       } // switch
    } // field loop
    // new String copies buf, so reusing buf on the next call leaves this result intact.
    return (new String(buf,0, bufIdx)).intern();
  }
  
  
  /*--------------------------------------------------------------- parse() */

  public synchronized Date parse(String dateStr) {
    // Null gives the current date and time, not noon.
    if (dateStr==null) return new Date();
    dateStr = dateStr.trim();
    int len = dateStr.length();
    int fieldIdx=0;
    int[] fieldValues = { -1,-1,-1 };
    // Digits accumulate into the current field, each delimiter moves to the next field, and other
    // characters are ignored. A field without digits stays -1.
    for (int i=0; (fieldIdx<3) && (i<len); i++) {
      char thisChar = dateStr.charAt(i);
        if ((thisChar >= '0') && (thisChar <= '9')) {
          if (fieldValues[fieldIdx]==-1) { fieldValues[fieldIdx] = 0; }
          fieldValues[fieldIdx] *= 10;
          fieldValues[fieldIdx] += (thisChar - '0');
        } else if (thisChar == delimiter) {
          fieldIdx++; 
        }
    } // char loop
    // now use our field formatting to pull out the appropriate values
    // everything set to -1 means it wasn't set
    int day = -1, month = -1, year = -1;
    // This is a single block: no delimiter was seen, or exactly one delimiter was followed by the
    // value 0.
    if ((fieldIdx == 0) || ((fieldIdx == 1) && (fieldValues[1]==0))) {
      // here we only have one field, which is either 0, or a block that could 
      // represent all or part of the date (presuming the template {Y,M,D})...
      if (fieldValues[0]==0) {
        // this simply means we want today...
        cal.setTime(new Date());
      } else if (fieldValues[0] > 9999) {
        // assume this is all of the date...
        boolean includesCentury = fieldValues[0] > 999999;
        cal.setTime(new Date());
        for (int i=2;i>=0;i--) {
        	int blah = i;
          switch (fields[i]) {
            case Y:
              year = fieldValues[0] % (includesCentury ? 10000 : 100 );
              if (!includesCentury) { year = guessCenturyForYear(year); }
              fieldValues[0] /= (includesCentury ? 10000 : 100 );
              break;
            case M:
              month = fieldValues[0] % 100;
              fieldValues[0] /= 100;
              break;
            case D:
              day = fieldValues[0] % 100;
              fieldValues[0] /= 100;
              break;
          } // switch
        } // 3-field loop
        // Only the values found are applied; the others keep today's.
        if (year>=0) {
          cal.set(Calendar.YEAR,year);
        }
        if (month>=1) {
          cal.set(Calendar.MONTH, month-1);
        }
        if (day >= 1) {
          cal.set(Calendar.DATE, day);
        }
      } else if (fieldValues[0] > 99) {
        // less than a YEAR, but greater than two chars...
        // currently this only will parse MMdd or ddMM
        cal.setTime(new Date());
        // Three or four digits are read as MMdd or ddMM, whichever of M and D comes first in
        // fields, in the current year. With month first, 1231 is Dec 31.
        year = cal.get(Calendar.YEAR);
        boolean monthFirst = true;
        for (int fi=0; fi<3;fi++) {
          if (fields[fi] == M) {
            // month comes first...
            monthFirst = true;
            break;                
          }
          if (fields[fi] == D) {
            // day comes first...
            monthFirst = false;
            break;                
          }
        } // field loop
        if (monthFirst) {
          month = fieldValues[0] / 100;
          day   = fieldValues[0] % 100;
        } else {
          day   = fieldValues[0] / 100;
          month = fieldValues[0] % 100;
        }
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DATE, day);
      } else {
        // we presume it's JUST THE DAY...
        cal.setTime(new Date());
        // One or two digits set the day of the current month.
        if (fieldValues[0] > 0) {
          cal.set(Calendar.DATE, fieldValues[0]); // sets the day (or tries to)...
        }
      }
    } else {          
     // we grab back what we can out of the parse, then replace
     // more recent stamp (now) with the intended date...
     cal.setTime(new Date());
     // Each present field is read by position, and the year goes through guessCenturyForYear.
     // Missing fields keep today's values.
     for (int i=2; i>=0; i--) {
      if (fieldValues[i]!=-1) {
        switch (fields[i]) {
          case Y:
            year = guessCenturyForYear(fieldValues[i]);
            break;
          case M:
            month = fieldValues[i];
            break;
          case D:
            day = fieldValues[i];
            break;
        } // switch
      } // if value is set
     }
     if (year>=0) {
       cal.set(Calendar.YEAR,year);
     }
     if (month>=1) {
       cal.set(Calendar.MONTH, month-1);
     }
     if (day >= 1) {
       cal.set(Calendar.DATE, day);
     }
    }
    // make the time noon, local
    cal.set(Calendar.HOUR_OF_DAY, 12); // HOUR_OF_DAY == 24-hour clock
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  } 
  
  /*----------------------------------------------------------- parseInt() */
  /** date given in standard form: yyyymmdd */
  
  public synchronized int parseInt(String dateStr) {
    if (dateStr==null) return Util.convertDateToInt(new Date());
    dateStr = dateStr.trim();
    int len = dateStr.length();
    int fieldIdx=0;
    int[] fieldValues = { -1,-1,-1 };
    for (int i=0; (fieldIdx<3) && (i<len); i++) {
      char thisChar = dateStr.charAt(i);
        if ((thisChar >= '0') && (thisChar <= '9')) {
          if (fieldValues[fieldIdx]==-1) { fieldValues[fieldIdx] = 0; }
          fieldValues[fieldIdx] *= 10;
          fieldValues[fieldIdx] += (thisChar - '0');
        } else if (thisChar == delimiter) {
          fieldIdx++; 
        }
    } // char loop
    // now use our field formatting to pull out the appropriate values
    // everything set to -1 means it wasn't set
    int day = -1, month = -1, year = -1;
    if ((fieldIdx == 0) || ((fieldIdx == 1) && (fieldValues[1]==0))) {
      // here we only have one field, which is either 0, or a block that could 
      // represent all or part of the date (presuming the template {Y,M,D})...
      if (fieldValues[0]==0) {
        // this simply means we want today...
        cal.setTime(new Date());
      } else if (fieldValues[0] > 9999) {
        // assume this is all of the date...
        // let's do this from the end...
        boolean includesCentury = fieldValues[0] > 999999;
        cal.setTime(new Date());
        for (int i=2;i>=0;i--) {
          switch (fields[i]) {
            case Y:
              year = fieldValues[0] % (includesCentury ? 10000 : 100 );
              if (!includesCentury) { year = guessCenturyForYear(year); }
              fieldValues[0] /= (includesCentury ? 10000 : 100 );
              break;
            case M:
              month = fieldValues[0] % 100;
              fieldValues[0] /= 100;
              break;
            case D:
              day = fieldValues[0] % 100;
              fieldValues[0] /= 100;
              break;
          } // switch
        } // 3-field loop
        if (year>=0) {
          cal.set(Calendar.YEAR,year);
        }
        if (month>=1) {
          cal.set(Calendar.MONTH, month-1);
        }
        if (day >= 1) {
          cal.set(Calendar.DATE, day);
        }
      } else if (fieldValues[0] > 99) {
        // less than a YEAR, but greater than two chars...
        // currently this only will parse MMdd or ddMM
        cal.setTime(new Date());
        year = cal.get(Calendar.YEAR);
        boolean monthFirst = true;
        for (int fi=0; fi<3;fi++) {
          if (fields[fi] == M) {
            // month comes first...
            monthFirst = true;
            break;                
          }
          if (fields[fi] == D) {
            // day comes first...
            monthFirst = false;
            break;                
          }
        } // field loop
        if (monthFirst) {
          month = fieldValues[0] / 100;
          day   = fieldValues[0] % 100;
        } else {
          day   = fieldValues[0] / 100;
          month = fieldValues[0] % 100;
        }
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DATE, day);
      } else {
        // we presume it's JUST THE DAY...
        cal.setTime(new Date());
        if (fieldValues[0] > 0) {
          cal.set(Calendar.DATE, fieldValues[0]); // sets the day (or tries to)...
        }
      }
    } else {          
     // we grab back what we can out of the parse, then replace
     // more recent stamp (now) with the intended date...
     cal.setTime(new Date());
     for (int i=2; i>=0; i--) {
      if (fieldValues[i]!=-1) {
        switch (fields[i]) {
          case Y:
            year = guessCenturyForYear(fieldValues[i]);
            break;
          case M:
            month = fieldValues[i];
            break;
          case D:
            day = fieldValues[i];
            break;
        } // switch
      } // if value is set
     }
     if (year>=0) {
       cal.set(Calendar.YEAR,year);
     }
     if (month>=1) {
       cal.set(Calendar.MONTH, month-1);
     }
     if (day >= 1) {
       cal.set(Calendar.DATE, day);
     }
    }
    return Util.convertCalToInt(cal);
  }
  
  
  /**
   * Years above 199 pass unchanged. 73 to 199 get 1900 added, and 0 to 72 get 2000 added. For
   * example, 99 gives 1999 and 72 gives 2072.
   */
  public static final int guessCenturyForYear(int year) {
	    // any number above 199 gets a pass...
	    if (year>199) return year;
	    // we make the assumption (yes, it could be wrong) that any year given
	    // out after 72 is in the 20th century, otherwise in the 21st...
	    if (year>72) return year + 1900;
	    return year + 2000;
	  }
  
  
  /*------------------------------------------------------------- testbed... */

  public static void main(String[] argv) {
    SimpleDateFormat sfmt = new SimpleDateFormat("MM/dd/yyyy");
    CustomDateFormat cfmt = new CustomDateFormat("MM/dd/yyyy");
    
    Calendar cal  = Calendar.getInstance();
    
    Calendar endCal = Calendar.getInstance();
    endCal.add(Calendar.MONTH, 5);
    cal.add(Calendar.MONTH, -4);
    long endTime    = endCal.getTime().getTime();
    long currentTime = cal.getTime().getTime();
    
    String sStr = "";
    String cStr = "";
    long sTime = 0;
    long cTime = 0;
    
    while(currentTime < endTime) {      
      Date dt = cal.getTime();
      sStr = sfmt.format(dt);
      cStr = cfmt.format(dt);
      System.err.print(".");
      if (! cStr.equals(sStr)) {
        System.err.print("\nformat: "+cStr+" != "+sStr+" <-- "+dt);
      }
      try {
        sTime = sfmt.parse(sStr).getTime();
        cTime = cfmt.parse(sStr).getTime();
      } catch (Exception e) {
        System.err.println("parse exception: "+e);
      }
      // parse() returns noon while SimpleDateFormat returns midnight, so about 12 hours'
      // difference is expected. The limit of 53,200,000 ms is about 14.8 hours.
      if (Math.abs(sTime-cTime)>53200000L) {
        System.err.println("\nparse: "+new Date(sTime)+" != "+new Date(cTime)+" <-- "+sStr);
      }
      cal.add(Calendar.DATE, 1);
      currentTime = cal.getTime().getTime();
    }
  }

}
