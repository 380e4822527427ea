package com.pelnovia.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class StringUtils {
  
   private static boolean systemUsesDotDecimal = true;
  
   private static DecimalFormat dotDecimalFormat;
   private static DecimalFormat commaDecimalFormat;
   
   private static DecimalFormat shortDotDecimalFormat;
   private static DecimalFormat shortCommaDecimalFormat;
  
   private static final String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                           "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", "Und"};
   
   private static final String[] dow    = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri",
                                           "Sat"};
   
   private static final char[] HEX_VALUES = {'0', '1', '2', '3',
                                             '4', '5', '6', '7',
                                             '8', '9', 'A', 'B',
                                             'C', 'D', 'E', 'F'};

   // passes of the formula evaluator
   private static final byte PARENS   = 0;
   private static final byte MULT_DIV = 1;
   private static final byte ADD_SUB  = 2;
  
   static {
          // make sure we can detect the decimal character of
          // this system.  
          try {
             // Parsing 5,5 either throws, which keeps the dot default, or yields 5.5 and marks a
             // comma system.
             double testValue = (new Double("5,5")).doubleValue();
             systemUsesDotDecimal = (testValue == 5.5) ? false : true;
          } catch (Exception exc) {
             systemUsesDotDecimal = true;
          }
          
          // initialize the dot value decimal format objects
          dotDecimalFormat      = new DecimalFormat("#.#################");
          shortDotDecimalFormat = new DecimalFormat("#.####");
          // The dot formats get '.' as decimal and ',' as grouping whatever the default locale;
          // the comma formats below get the reverse.
          DecimalFormatSymbols dfs = dotDecimalFormat.getDecimalFormatSymbols();
          dfs.setDecimalSeparator('.');
          dfs.setGroupingSeparator(',');
          dotDecimalFormat.setDecimalFormatSymbols(dfs);
          shortDotDecimalFormat.setDecimalFormatSymbols(dfs);
                    
          // initialize the comma decimal format objects
          commaDecimalFormat      = new DecimalFormat("#.################");
          shortCommaDecimalFormat = new DecimalFormat("#.####");
          dfs = commaDecimalFormat.getDecimalFormatSymbols();
          dfs.setDecimalSeparator(',');
          dfs.setGroupingSeparator('.');
          commaDecimalFormat.setDecimalFormatSymbols(dfs);
          shortCommaDecimalFormat.setDecimalFormatSymbols(dfs);          
   }

   /** converts a byte array to hex values ready for display */
   public static final String encodeHex(byte[]ba, boolean addNewlines) {
          if ((ba==null) || (ba.length<=0)) return "";
          StringBuffer sb = new StringBuffer();
          for(int i=0;i<ba.length;i++) {
            // A newline goes before every 16th byte after the first and never at either end, so 32
            // bytes make two lines of 32 characters.
            if ((addNewlines) && (i>0) && ((i%16)==0)) sb.append('\n');
            // Masking before the shift keeps the sign bits of a negative byte out of the index: -1
            // gives F and F.
            sb.append(HEX_VALUES[(ba[i] & 0xF0)>>>4]);
            sb.append(HEX_VALUES[ba[i]&0x0F]);
          } /* for(int i=0; i<ba.length; i++) */
          return sb.toString();          
   }
   
   /** this method takes a hexidecimal string and 
       converts it to an array of bytes */
   public static final byte[] decodeHex(String hexString) {
          // Uppercasing accepts lower-case digits. Any character that is not a hex digit is
          // skipped, so spaces and the newlines from encodeHex are ignored.
          String hex = hexString.toUpperCase();
          // The spare slot holds a trailing lone nibble.
          byte[] ba = new byte[hex.length()/2+1];
          for(int i=0;i<ba.length;i++)
            ba[i] = 0;
          int baInd = 0;          
          boolean secondNibble = false;
          for(int i=0;i<hex.length();i++) {
            char c = hex.charAt(i);
            if ((c>='0') && (c<='9')) {
               // Compound |= narrows the int back to byte; the high nibble was stored on the
               // previous digit.
               if (secondNibble)   ba[baInd++] |= ((int)c) - (int)'0';
               else                ba[baInd]    = (byte)((((int)c) - (int)'0')<<4);
               secondNibble = !secondNibble;
            } else if ((c>='A') && (c<='F')) {
               if (secondNibble)   ba[baInd++] |= ((((int)c) - (int)'A') + 10);               
               else                ba[baInd]    = (byte)(((((int)c) - (int)'A') + 10) << 4);
               secondNibble = !secondNibble;                             
            }
          } /* for(int i=0; i<hex.length(); i++) */
          byte[] result;
          // An odd digit count keeps the last digit as a high nibble: ABC gives the bytes AB and
          // C0. An empty string gives an empty array.
          if (secondNibble==false)  result = new byte[baInd];
          else                      result = new byte[baInd+1];
          System.arraycopy(ba,0,result,0,result.length);
          return result;          
   }
   
   /** this method takes a delimited input string and returns an array containing
       the separated fields. */
   public static final String[] split(String input, char delimiter) {
          // There is one field more than there are delimiters, and empty fields are kept. So a,,b
          // gives a, an empty string and b; a trailing delimiter adds a final empty field; and
          // empty input gives one empty string.
          int size = 0;
          int ind  = -1;
          do {
            ind = input.indexOf(delimiter, ind+1);
            size++;
          } while (ind>=0);
          String[] retval = new String[size];
          int lastInd = -1;
          for(int i=0;i<retval.length;i++) {
            ind = input.indexOf(delimiter, lastInd+1);
            if (ind>=0)   retval[i] = input.substring(lastInd+1, ind);
            else          retval[i] = input.substring(lastInd+1);
            lastInd = ind;
          }
          return retval;                    
   }

   
   public static final String[] vectorToStringArray(Vector v) {
          String[] retval = new String[v.size()];
          for(int i=0;i<retval.length;i++)
            retval[i] = String.valueOf(v.elementAt(i));
          return retval;
   }
  
   /** this methods takes a length and a char and returns a String containing that
       number of chars. */
   public static final String getNLengthString(int length, char c) {
          StringBuffer sb = new StringBuffer("");
          // Zero or a negative length gives an empty string.
          for(int i = 0; i < length; i++) sb.append(c);
          return sb.toString();
   }
   
   
   /** this method takes a date and converts it to a formatted string in GMT time */
   public static final String getGMTDateStr(java.util.Date date) {
          // Fields are read in GMT whatever the default zone. The form is Day, DD Mon YYYY
          // HH:MM:SS GMT, with day, hour, minute and second padded to two digits.
          Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          c.setTime(date);
          StringBuffer sb = new StringBuffer(20);
                    
          // DAY_OF_WEEK runs from 1 for Sunday to 7, hence the -1 index into dow.
          sb.append(dow[c.get(Calendar.DAY_OF_WEEK) - 1]);
          sb.append(", ");
          sb.append(fillLeft(String.valueOf(c.get(Calendar.DATE)), 2, '0'));
          sb.append(' ');

          // MONTH is zero-based; months has a 13th entry, so index 12 (UNDECIMBER) stays in range.
          sb.append(months[c.get(Calendar.MONTH)]);
          sb.append(' ');
          
          sb.append(c.get(Calendar.YEAR));
          sb.append(' ');
          
          sb.append(fillLeft(String.valueOf(c.get(Calendar.HOUR_OF_DAY)), 2, '0'));
          sb.append(':');
          
          sb.append(fillLeft(String.valueOf(c.get(Calendar.MINUTE)), 2, '0'));
          sb.append(':');
          
          sb.append(fillLeft(String.valueOf(c.get(Calendar.SECOND)), 2, '0'));
          sb.append(' ');
          
          sb.append("GMT");
          
          return sb.toString();          
   }

   public static final void main(String[]args) {
          System.err.println("TODAY: " + getGMTDateStr(new java.util.Date()));
   }
  
   /** this method takes a string, makes sure its of length len, if it is longer
       it is cut off at len, if it is shorter than len, a fill is placed on the
       left of the string. if input is null, a new string is constructed containing
       len repetitions of fill is returned. */
   public static final String fillLeft(String str, int len, char fill) {
          // Longer input is cut to its first len characters: fillLeft of 123 to 2 gives 12, and 7
          // padded with '0' to 2 gives 07.
          if (str==null) return getNLengthString(len, fill);   
          int strLength = str.length();
          if (strLength>=len) {
             return str.substring(0, len);
          } else {
             int fillLength   = len - strLength;
             return getNLengthString(fillLength, fill) + str;
          }
   }
   
  public static final String fillRight(String str, int len, char fill) {
          // Same truncation as fillLeft, with the fill appended: 5 padded with '0' to 2 gives 50.
          if (str==null) return getNLengthString(len, fill);   
          int strLength = str.length();
          if (strLength>=len) {
             return str.substring(0, len);
          } else {
             int fillLength   = len - strLength;
             return str + getNLengthString(fillLength, fill);
          }
  }  

   
      public static final String fieldIndex(String input, char fieldDelimeter, int ind) {
             // field zero is the text before the first delimiter
             input.indexOf(fieldDelimeter);
             // Fields count from zero: field 1 of a/b/c is b. A field beyond the last delimiter
             // gives an empty string, as does the field after a trailing delimiter (field 2 of
             // a/b/). A negative index walks past every delimiter to the same result.
             int currentField   = 0;
             int start          = 0;
             int slen           = input.length();
             String s           = "";
             for(; currentField != ind;) {
               int nextInd = input.indexOf(fieldDelimeter, start);
               if (nextInd<0) return "";
               start = nextInd+1;
               // watch for case where delimeter is the last char in the
               // string, in which case the entire string has been crunched
               if (start<slen) {
                  s = input;
                  currentField++;
               } else {
                  return "";
               } /* if (start<slen) */
             } /* for(; currentField < ind; ) */
             // now return the substring of the original input starting at the
             // beginning of the field we're looking for and ending with either
             // a delimeter or the end of the string.
             int nextInd = input.indexOf(fieldDelimeter, start);
             if (nextInd>=0) s = input.substring(start, nextInd);
             else            s = input.substring(start, slen);
             return s;
      }
      
      public static final int countFields(String input, char fieldDelimiter) {
             // Same count as split: an empty string gives 1, and only null gives 0.
             if (input==null) return 0;
             int cnt = 0;
             int ind = -1;
             for(;;) {
               cnt++;
               ind = input.indexOf(fieldDelimiter, ind+1);
               if (ind<0) break;
             }
             return cnt;
      }
      
      
      /**
       *   This method is called to sort an array.  The array passed into
       *   this method will be sorted when the method returns.
       *  @param strArray  This is the array to be sorted.
       */
      public static final void sortStringArray(String[] strArray) {
          // Order is String.compareTo, by UTF-16 code unit, so upper case sorts before lower case.
          // A null element throws, and an empty array passes right as -1 so nothing happens.
          quicksortAscending(strArray, 0, strArray.length-1);
      }
      
      /**
       *  This method is used to actually sort the array, using a recursive
       *  quicksort algorithm.
       *  @param inArray  The array to be sorted.
       *  @param left  The index of the starting point for the portion of the
       *               array to be sorted.
       *  @param right  The index of the ending point for the portion of the
       *                array to be sorted.
       */
      private static final void quicksortAscending(String[] inArray, int left, int right) {
   
         // Indexes below p hold strings no greater than the pivot, and indexes from p onward hold
         // none smaller; p is always above left.
         if(left < right) {
            int p = partitionAscending(inArray, left, right);
            quicksortAscending(inArray, left, p-1);
            quicksortAscending(inArray, p, right);
         }
      }
   
      /**
       *  This method is called to partition the array for the recursive
       *  quicksort algorithm used in this class.
       *  @param inArray  The array to be sorted.
       *  @param first  The index of the starting point for the portion of the
       *                array to be sorted.
       *  @param last  The index of the ending point for the portion of the
       *               array to be sorted.
       *
       *  @return p  The index that the the recursion is to resume on.
       */
      private static final int partitionAscending(String[] inArray, int first, int last) {
   
         int l = first;
         int r = last;
         String pivot = inArray[(l+r) / 2];
   
         while(l<=r) {
            // Strings equal to the pivot stop both scans and get swapped, which spreads duplicates
            // over both halves.
            for(; inArray[l].compareTo(pivot)<0; l++);
            for(; inArray[r].compareTo(pivot)>0; r--);
            if(l<=r) {
               String tmpStr = inArray[l];
               inArray[l] = inArray[r];
               inArray[r] = tmpStr;
               l++;
               r--;
            }
         }
         return l;
      }

      /** this method takes an input string and finds all of the numbers and returns those.
          the decimalSeparator parameter tells which character is to be used as the 
          decimal point.  */
      public static final String stripNonNumbers(String startingString, char decimalSeparator) {
             String retval        = "";
             StringBuffer CBuf    = new StringBuffer("");
             int strLength        = startingString.length();
             boolean foundPeriod  = false;
             boolean allowNeg     = true;
             char c;
             // Keeps digits, the first decimalSeparator, and a minus met before any digit or
             // separator. With '.', $-1,234.50 gives -1234.50 and 12-3 gives 123.
             for(int i=0; i<startingString.length();i++) {
               c = startingString.charAt(i);
               if ((c>='0') && (c<='9')) {
                  CBuf.append(c);
                  allowNeg = false;                  
               } else if ((c==decimalSeparator) && (!foundPeriod)) {
                  foundPeriod = true;
                  CBuf.append(c);
                  allowNeg = false;                                    
               } else if ((c=='-') && (allowNeg)) {
                  // keep the negative sign character, but add it to the 
                  // beginning of the number only
                  CBuf.append(c);
                  allowNeg = false;                                    
               }
             }
             retval = CBuf.toString();
             return(retval);
      }
      
      public static final boolean isInteger(String s) {
          // Trimmed first, so surrounding spaces pass, but a sign fails: -5 is false.
          s = s.trim();
          final int sLen = s.length();
          if (sLen<=0) return false;
          for(int i=sLen-1;i>=0;i--) {
            char c = s.charAt(i);
            if ((c<'0') || (c>'9'))
               return false;
          } /* for(int i=sLen-1;i>=0;i--) */
          return true;
      }

      public static final boolean isAllNumber(String startingString) {
             String retval        = "";
             StringBuffer CBuf    = new StringBuffer("");
             int strLength        = startingString.length();
             char c;
             // Unlike isInteger there is no trim: a space anywhere gives false, as does an empty
             // string.
             for(int i=startingString.length()-1; i>=0;i--) {
               c = startingString.charAt(i);
               if ((c<'0') || (c>'9'))
                  return false;              
             }
             return startingString.length()>0;
      }
      
      public static final char guessDecimalType(String startingString) {
             int strLen     = startingString.length();
             char c         = ' ';
             int commaCount = 0;
             int periodCount= 0;
             int digitCount = 0;
             for(int i=strLen-1; i>=0; i--) {
               c = startingString.charAt(i);
               switch(c) {
                 case(','):
                    commaCount++;
                    break;
                 case('.'):
                    periodCount++;
                    break;                    
               }    
               if ((c>='0') && (c<='9')) {
                  digitCount++;
               }
             }
             
             // Two or more of one separator mark it as the grouping char: 1,234,567 gives '.' and
             // 1.234.567 gives ','. No separator at all defaults to '.'.
             if (commaCount>1)          return '.';
             if (periodCount>1)         return ',';
             if ((commaCount==0) && 
                 (periodCount==0))      return '.';
             // With one separator, fewer than 4 digits or at least 7 digits make it the decimal
             // char: 0.33 gives '.' and 1234567,8 gives ','. Counts of 4 to 6 digits are left to
             // the rules below.
             if ((commaCount+periodCount)==1) {
                // the implication in these rules is that the character
                // separating the thousands and millions will be in a 
                // group of three digits, where as the decimal point will
                // have other than 3 digits after it
                if (digitCount<4) return (periodCount>0 ? '.' : ',');  // .33
                if (digitCount>=7) return (periodCount>0 ? '.' : ','); // 1,234,567.            

             }
             // With one of each, the later one is the decimal char, so 1.234,56 gives ','.
             if ((periodCount==1) && (commaCount==1)) {
                // whichever separator comes last is the decimalChar
                // and the other one is the groupChar
                int posPer = startingString.indexOf('.');
                int posCom = startingString.indexOf(',');
                return (posPer>posCom ? '.' : ',');
             } /* if ((periodCount==1) && (commaCouunt==1)) */
             // a single separator in the (len-3) position is the decimal char
             if (strLen>2) {
                // From here exactly one separator is present, since every other count has returned
                // above. One sitting two places from the end is the decimal char: 12,50 gives ','.
                // The strLen>2 guard keeps charAt in range.
                char a = startingString.charAt(strLen-3);
                if ((a=='.') && (periodCount==1))
                   return a;
                if ((a==',') && (commaCount==1))
                   return a;
             } /* if (strLen>2) */
             // check for a grouping char every 3 spaces
             char prev = ' ';
             for(int i=strLen-1;i>=0;i--) {
               c = startingString.charAt(i);
               if ((c=='.') || (c==',')) {
                  int pos = strLen-i;
                  // the same separator seen twice must be the grouping char
                  if (c==prev) {
                     if (c=='.') return ',';
                     if (c==',') return '.';
                  }
                  // if 3 can't be grouping since this must be a decimal
                  if (pos==3) return c;
                  // A separator followed by three characters is taken as grouping, so the other
                  // character is returned: 1,234 gives '.' and 1.234 gives ','.
                  if (pos==4) {
                     // a separator followed by three digits is taken as
                     // the grouping char, so the decimal char is the other one
                     if (c=='.') return (strLen-i==4 ? ',' : c);
                     if (c==',') return (strLen-i==4 ? '.' : c);
                  }
                  prev = c;
               }
             } /* for(int i=strLen-1;i>=0;i--) */
             // Otherwise the one separator present is returned as the decimal char: 12345,6 gives
             // ','.
             return prev;                          
      }
      
      public static final String decode(String input) {
             final int len = input.length();
             final StringBuffer sb = new StringBuffer(input.length());
             char c     = ' ';
             for(int i=0;i<len;i++) {
              c = input.charAt(i);
              // A backslash escapes the next char: n and t become newline and tab, any other char
              // is kept as is, so two backslashes give one. A lone backslash at the end is kept.
              if (c=='\\') {
                 i++;
                 if (i>=len) {
                    // a \ character at end of string
                    sb.append(c);
                    break;
                 }
                 c = input.charAt(i);
                 if (c=='n')      sb.append('\n');
                 else if (c=='t') sb.append('\t');
                 else             sb.append(c);                  
                 continue;
              } else {
                 sb.append(c);
              }
             }
             return sb.toString();
             
      }
      
      public static final String encode(String inStr) {
             StringBuffer tempBuf = new StringBuffer("");
             char nextC = ' ';
             for(int i = 0; i < inStr.length(); i++) {
               nextC = inStr.charAt(i);
               // Only tab and newline are escaped, as the two sequences decode turns back.
               if      (nextC == '\t')      tempBuf.append("\\t");
               else if (nextC == '\n')      tempBuf.append("\\n");
               else                         tempBuf.append(nextC);
             }
             return tempBuf.toString();
      }

     /** this method takes a string and converts certain problematic chars to _
         A-Z, a-z, 0-9, _ and . are left intact. Other disalowed values are replaced with
         the _ char. */
   public static final String makeFileName(String in) {
          StringBuffer sb = new StringBuffer("");
          for(int i=0;i<in.length();i++) {
            char c = in.charAt(i);
            // Only ASCII letters, digits, dot and underscore survive. Every other char, accented
            // letters included, becomes one _, so the length never changes.
            if (
                 // letters
                 ((c >= 'A') && (c <= 'Z')) ||
                 ((c >= 'a') && (c <= 'z')) ||
                 // numbers
                 ((c >= '0') && (c <= '9')) ||
                 // ok other other
                 (c=='.') || (c=='_')
               ) sb.append(c);
            else sb.append('_');
          }
          return sb.toString();
   }    
      
      
      public static final String formatRate(double rate, char decimalSeparator) {
             // Any separator other than '.' selects the comma format. Neither pattern groups
             // digits or keeps trailing zeros: 1234.50 formats as 1234.5 and 5.0 as 5. The dot
             // format shows up to 17 fraction digits, the comma one up to 16.
             return (decimalSeparator == '.' ? dotDecimalFormat.format(rate) : 
                                               commaDecimalFormat.format(rate));      
      }
      
      public static final String formatShortRate(double rate, char decimalSeparator) {
             // Rounded to at most four fraction digits: 0.123456 gives 0.1235.
             return (decimalSeparator == '.' ? shortDotDecimalFormat.format(rate) : 
                                               shortCommaDecimalFormat.format(rate));      
      }
      
      
      /** this method attempts to parse a rate value that may be a fraction, optionally
          preceded by an integer part separated by a space. if the value contains no "/"
          after its first character it is parsed as a normal floating point number.
          returns 0 if parsing fails. */
      public static final double parseFraction(String input, char decimalSeparator) {
             try {
               double signCoeff = 1D;
               double lastSum   = 0D;
               double sum       = 0D;
               double totalSum  = 0D;
               // ind>0 means a / that is not the first character. So 3/4 gives 0.75, while /2 and
               // 2.5 go straight to parseDouble.
               int ind = input.indexOf('/');
               if(ind>0) {
                  double den  = 0;
                  double num  = 0;
                  String denStr= "";
                  String numStr= "";
                  // check for a number in front which we'll add to the total sum
                  // if it is present.
                  numStr       = input.substring(0, ind).trim();
                  int spaceInd = numStr.indexOf(' ');
                  if (spaceInd>=0) {
                     // we have an integer portion on the input before the
                     // actual fraction. 
                     String intPart = numStr.substring(0, spaceInd).trim();
                     // The integer part is the text before the first space; num/den is added to
                     // it, so 1 1/2 gives 1.5.
                     lastSum        = parseDouble(intPart, decimalSeparator);
                     numStr         = numStr.substring(spaceInd+1).trim();
                     // process the num and denominator
                     num            = parseDouble(numStr, decimalSeparator);
                     denStr         = input.substring(ind+1).trim();
                     den            = parseDouble(denStr, decimalSeparator);
                     // A zero denominator does not reach the catch: double division yields
                     // Infinity or NaN, which is returned.
                     sum            = num / den;
                     sum           *= signCoeff;                                       
                     lastSum       += sum;                  
                     totalSum       = lastSum;
                  } else {
                     // it's a fraction with no integer portion so we simply
                     // perform the division and set this as the totalSum
                     num           = parseDouble(numStr, decimalSeparator);
                     denStr        = input.substring(ind+1).trim();
                     den           = parseDouble(denStr, decimalSeparator);
                     sum           = num / den;
                     sum          *= signCoeff;                                       
                     totalSum      = sum;                  
                  }                  
               } else {
                 return parseDouble(input.trim(), decimalSeparator);
               } /* if(ind>0) */               
               return totalSum;
             } catch (Exception exc) {
               return 0;
             }
      }
      
      /** this routine parses a string and returns a corresponding double.  */
      public static final double parseRate(String input, char decimalSeparator) {
        return parseRate(input, 1D, decimalSeparator);
      }

      /** as parseRate(input, decimalSeparator), but a piece that does not parse counts as
          defaultRate */
      public static final double parseRate(String input, double defaultRate, char decimalSeparator) {
        // The formula reading is tried first. The input 1 1/2 fails there, because the space
        // leaves two values, 1 and 0.5, after evaluation.
        try {
          return parseFormula(input, decimalSeparator);
        } catch (Exception exc) {
          // do nothing -- just keep trying.
        }
        // it's still possible that the input contains spaces separating integer
        // parts and fractional parts, so it's time to try to parse them all and
        // see if we get any joy.
        double lastSum   = 0D;
        double sum       = 0D;
        double totalSum  = 0D;        
        boolean parsedIt = false;
        String token = "";
        // The fallback splits on spaces and sums the pieces, reading those with / as fractions: 1
        // 1/2 gives 1 + 0.5 = 1.5. A piece with no digits counts as defaultRate through parseDouble.
        String workInput = input.trim();
        do {
          int ind = workInput.indexOf(' ');
          if (ind>=0) {
             token = workInput.substring(0, ind).trim();
             workInput = workInput.substring(ind+1).trim();
          } else {
             token = workInput;
             workInput = "";
          }
          // now we have a token to parse
          if (token.indexOf('/')>=0) {
             // we have a fraction, so handle it
             sum = parseFraction(token, decimalSeparator);
             totalSum += sum;              
             parsedIt=true;
          } else {
             // it's a number
             sum = parseDouble(token, defaultRate, decimalSeparator);
             totalSum += sum;
             parsedIt = true;
          }
        } while (workInput.length()>0);         
        // it may have been a whole number
        if (parsedIt) return totalSum;
        return totalSum;
      }
      
      /** this attempts to parse a string as double format and returns 1
          if the string cannot be parsed. */
      public static final double parseDouble(String inNum, char decimalSeparator) {
             return parseDouble(inNum, 1D, decimalSeparator);
      }

      /** this attempts to parse a string as double format and returns defaultVal
          if the string cannot be parsed. */
      public static final double parseDouble(String inNum, double defaultVal, char decimalSeparator) {
             try {
               return parseDoubleWithException(inNum, decimalSeparator);
             } catch (Exception exc) {
               // Callers get defaultVal (1 from the two-argument form), not 0, for text that
               // cannot be parsed, including text with no digits.
               return defaultVal;
             }             
      }

      public static final double parseDoubleWithException(String inNum, char decimalSeparator)
                                                          throws Exception {
             double retval = -1;
             // Everything except digits, the first decimalSeparator and a leading minus is
             // stripped before parsing, so grouping symbols never take part: 1.234,50 with ','
             // parses as 1234.5. Any separator other than '.' selects the comma format.
             Number n = (decimalSeparator == '.' ? dotDecimalFormat.parse(StringUtils.stripNonNumbers(inNum, decimalSeparator)) : 
                                                   commaDecimalFormat.parse(StringUtils.stripNonNumbers(inNum, decimalSeparator)));      
             retval = n.doubleValue();
             return(retval);
      }
      
      /** as formatPercentage(in, decimalSeparator); with forceDecimal a whole result gets two
          zero decimals too: 0.5 gives 50.00 */
      public static final String formatPercentage(double in, char decimalSeparator, boolean forceDecimal) {
             String s = formatPercentage(in, decimalSeparator);
             if (forceDecimal && s.indexOf('.')<0)
                return s + ".00";
             return s;
      }

      public static final String formatPercentage(double in, char decimalSeparator) {
             // The fraction is cut, not rounded, to two digits and then padded: 0.125 gives 12.50
             // and 0.03125 gives 3.12. The output always uses '.', and a whole result such as 0.5
             // comes back as 50 with no fraction.
             String s = formatRate(in*100, decimalSeparator);
             int ind = s.indexOf(decimalSeparator);
             if (ind>=0)
                return s.substring(0, ind) + "." + fillRight(s.substring(ind+1, Math.min(ind+3, s.length())), 2, '0');
             return s;
      }
      
      
      // this routine parses a date in the format used by quicken
      public static final long parseQuickenDate(String inNum) {
             // parse this format:
             //    mm/dd/yy hh:mm
             Calendar c = Calendar.getInstance();
             // Starts from now in the default zone with the time set to noon; only hour, minute
             // and second are reset. A field that fails to parse, or a string with none of the
             // separators, keeps the current value.
             c.set(Calendar.HOUR_OF_DAY, 12);
             c.set(Calendar.MINUTE, 0);
             c.set(Calendar.SECOND, 0);             
             String month = null;
             String day = null;
             String year = null;
             // / and - are read month first and . day first; / wins when several are present.
             if (inNum.indexOf('/')>=0) {
                month = (StringUtils.fieldIndex(inNum, '/', 0)).trim();
                day   = (StringUtils.fieldIndex(inNum, '/', 1)).trim();
                year  = (StringUtils.fieldIndex(inNum, '/', 2)).trim(); // may have time field       
             } else if (inNum.indexOf('.')>=0) {
                day   = (StringUtils.fieldIndex(inNum, '.', 0)).trim();                
                month = (StringUtils.fieldIndex(inNum, '.', 1)).trim();
                year  = (StringUtils.fieldIndex(inNum, '.', 2)).trim(); // may have time field                                      
             } else if (inNum.indexOf('-')>=0) {
                month = (StringUtils.fieldIndex(inNum, '-', 0)).trim();
                day   = (StringUtils.fieldIndex(inNum, '-', 1)).trim();
                year  = (StringUtils.fieldIndex(inNum, '-', 2)).trim(); // may have time field
             }
             try { c.set(Calendar.MONTH, Integer.parseInt(month)-1);        } catch (Exception exc) {}                
             try { c.set(Calendar.DATE, Integer.parseInt(day));             } catch (Exception exc) {}                                                                                          
             try {                           
               // if the year is greater than 1800 we assume
               // that the year is correct
               // if the year is less than 50 we assume
               // we add 2000
               // if the year is greater 50 
               // and less than 1800 
               // we assume that 
               // the year is 1900 + value               
               int yearI = 0;
               yearI = Integer.parseInt(year);
               // Two-digit years pivot at 50: 49 becomes 2049 and 50 becomes 1950. A year above
               // 1800 is taken as is.
               if (yearI>1800)              c.set(Calendar.YEAR, yearI);
               else if (yearI<50)           c.set(Calendar.YEAR, yearI+2000);
               else if (yearI>=50)          c.set(Calendar.YEAR, yearI+1900);
             } catch (Exception exc) {}
             return c.getTime().getTime();
      }
          
      private static final Character multChar1     = new Character('*');
      private static final Character multChar2     = new Character('x');
      private static final Character divChar       = new Character('/');
      private static final Character plusChar      = new Character('+');
      private static final Character minusChar     = new Character('-');
      private static final Character leftParenChar = new Character('(');
      private static final Character rightParenChar= new Character(')');

      
      /** this method simply checks to see if the value contains a numeral followed
          by one of the operators + * x / - and then by another numeral */
      public static final boolean looksLikeFormula(String inNum) {
             // True only when a digit follows an operator that itself follows a digit; other
             // characters are skipped. So 5-3 and 1 x 2 give true, while -5 and 12x give false.
             boolean foundNumber        = false;
             boolean foundNumberFirst   = false;
             for(int i=0;i<inNum.length();i++) {
               char c = inNum.charAt(i);
               // check for a numeral
               if ((c>='0') && (c<='9')) {
                  foundNumber = true;
                  if (foundNumberFirst==true) return true;
               }
               // operator follows a number
               else if ((c=='-')
                         || (c=='*')
                         || (c=='x')                         
                         || (c=='/')
                         || (c=='+')
                       ) {
                  if (foundNumber) {
                     foundNumberFirst = true;
                  }
               }
               // else ignore char
             } /* for(int i=0;i<inNum.length();i++) */
             return false;
      }
      

      /** handle the case where the method may contain a suffix for the currency value */
      public static final long parseCurrencyExpression(String amount,
                                                       char decimalChar,
                                                       com.pelnovia.apps.md.model.CurrencyType defaultCType,
                                                       com.pelnovia.apps.md.model.CurrencyTable ctable)
                                                       throws Exception {
             return parseCurrencyExpression(amount, decimalChar, defaultCType, ctable, false);
      }

      /** as above; with allowQuickDecimal a plain amount typed without a decimal character is
          read in the currency's smallest unit, as CurrencyType.parse does with the same flag */
      public static final long parseCurrencyExpression(String amount,
                                                       char decimalChar,
                                                       com.pelnovia.apps.md.model.CurrencyType defaultCType,
                                                       com.pelnovia.apps.md.model.CurrencyTable ctable,
                                                       boolean allowQuickDecimal)
                                                       throws Exception {

             com.pelnovia.apps.md.model.CurrencyType cType = null;                                                 

             // String.valueOf turns null into the text null.
             amount = String.valueOf(amount).trim();

             // check potential suffix
             int suffixInd = amount.lastIndexOf(' ');
             // The last space-separated word is tried as a currency ID and is removed only when
             // the table knows it.
             if ((ctable!=null) && (suffixInd>0)) {
                // we might have a currency code at the end
                String suffix = amount.substring(suffixInd+1);
                cType = ctable.getCurrencyByIDString(suffix);
                if (cType!=null) {
                   // strip off the suffix
                   amount = amount.substring(0, suffixInd).trim();                   
                }
             }
          
             if (StringUtils.looksLikeFormula(amount)) {
                double v = StringUtils.parseFormula(amount, decimalChar);
                if (cType!=null) {
                   // The formula result is scaled by ten to the power of the currency's decimal
                   // places and rounded: 3.0 with 2 places gives 300.
                   return com.pelnovia.apps.md.model.CurrencyTable.convertValue(Math.round(v * Math.pow(10, cType.getDecimalPlaces())), cType, defaultCType);
                } else {
                   return Math.round(v * Math.pow(10, defaultCType.getDecimalPlaces()));
                }                
             } else {
                if (cType!=null) {
                   long l = cType.parse(amount, decimalChar, allowQuickDecimal);
                   l = com.pelnovia.apps.md.model.CurrencyTable.convertValue(l, cType, defaultCType);                   
                   return l;
                } else {
                   return defaultCType.parse(amount, decimalChar, allowQuickDecimal);                   
                }                
             }             
      }
      
      private static boolean isOperator(Object obj) {
           if (obj instanceof Character) return true;
           // else
           return false;
      }

      /** this is the primary formula parsing routine */
      public static final double parseFormula(String inNum, char decimalSeparator)
                                              throws Exception {
           // separate the values and operators and put them into a list
           Vector displayList = new Vector();
           // Delimiters come back as tokens. Spaces come back too and are dropped below once
           // trimmed. Because x is a delimiter, 1x2 reads as 1*2, and any value text containing x
           // is split there.
           StringTokenizer fieldSeparate = new StringTokenizer(inNum, " +-/*x()", true);
           // expectVal alternates between value and operator positions. Only ( may open where a
           // value is expected, and only ) may follow a value. A ( after a value, or a ) in value
           // position, falls to the value parser and fails there, so 2(3) throws.
           boolean expectVal = true;
           Vector tempDisplayList = new Vector();
           while(fieldSeparate.hasMoreTokens()) {
             String token = fieldSeparate.nextToken().trim();
             if (token.length()<=0) continue;
             // ok, let's look at the token we got...
             
             if ((expectVal==false)
                 && ("+-/*x".indexOf(token)>=0)) {
                displayList.addElement(new Character(token.charAt(0)));
                // ok, we have the operator but
                // we had better find the value for
                // the value next
                expectVal = true;
             } else if ((expectVal==true) 
                         && ("-".indexOf(token)>=0)) {
                // it was a leading minus sign, so
                // put a -1 and a multiply on
                // the list
                displayList.addElement(new Double(-1D));
                // A minus where a value is expected becomes -1 followed by *, so it binds tighter
                // than + and -. For example, -3+2 gives -1, 1--2 gives 3 and -(2+3) gives -5.
                displayList.addElement(multChar1);                
                expectVal = true;
             } else if ((expectVal==true)
                        && ("(".indexOf(token)>=0)) {
                // it is an opening grouping character
                // so add it to the list
                displayList.addElement(new Character(token.charAt(0)));
                expectVal = true;
             } else if ((expectVal==false)
                        && (")".indexOf(token)>=0)) {
                // it is a closing grouping character
                // so add it to the list
                displayList.addElement(new Character(token.charAt(0)));
                expectVal = false;             
             } else if ("+-/*x".indexOf(token)>=0) {
                // we must have gotten the operator
                // before the value which would
                // be an error or the math operator
                // isn't handled yet
                System.err.println("not expecting operator: " + token);
                // Two operators in a row, or a leading + * x or /, end parsing with an exception.
                // parseRate relies on this to fall back to its space-separated reading.
                throw new Exception("Invalid token: \""+token+"\", expecting value not operator");
             } else {
                // finally parse the value and store it
                double val = parseDoubleWithException(token, decimalSeparator);
                displayList.addElement(new Double(val));
                expectVal = false;
             }
           }
           // Empty or all-space input leaves displayList empty, which evaluateFormula rejects as
           // not enough tokens.
           return evaluateFormula(displayList);
      }
      
      /** this method takes a vector that displayList contains the
          values and operators, and pushes the operators and values
          onto a stack.  The result of processing are stored
          as Double objects on the result stack. */
      private static final double evaluateFormula(Vector displayList)
                                                  throws Exception {
           // Evaluation runs three passes over one token stack. Groups are collapsed first, then *
           // x and /, then + and -, so 2+3*4 gives 14. Each pass leaves its output reversed on
           // resultStack, and popping it back onto l restores left-to-right order for the next
           // pass.
           Stack resultStack                 = new Stack();
           Stack l                           = new Stack();
           double total                      = 0D;
           // turn the order around so that we can pop the elements properly
           for(int i=displayList.size()-1;i>=0;i--)
             l.push(displayList.elementAt(i));
           
           // do parens to handle sub-chunks of the equation
           processFormula(resultStack, l, PARENS);
           
           // then do the mult and do the result
           while(!resultStack.empty())
             l.push(resultStack.pop());
           processFormula(resultStack, l, MULT_DIV);
                      
           // then do the add and subtract a pass over the results.
           while(!resultStack.empty())
             l.push(resultStack.pop());
           processFormula(resultStack, l, ADD_SUB);
           
           while(!resultStack.empty())
             l.push(resultStack.pop());

           // A well-formed expression leaves exactly one Double after all passes. A stray )
           // survives every pass, so 2) shows up here as too many tokens.
           if (l.size()>1) {
              throw new Exception("Invalid numeric expression: Too many tokens!");
           } else if (l.size()<1) {
              throw new Exception("Invalid numeric expression: not enough tokens!");
           } else {
              // we should have one item on the stack and it should be the final result
              total = 0;
              Object obj = l.pop();
              if (obj instanceof Double) {
                 total = ((Double)obj).doubleValue();
              } else {
                 throw new Exception("Invalid numeric expression: \""+obj+"\"");
              }
           }
   
           return total;
      }
      
      
      
      /*
       *  Process the list for one pass of the evaluation: resolving
       *  parenthesised groups, multiplication and division, or
       *  addition and subtraction, depending on opType.
       *  Leaving behind the values and other operator types on resultStack.
       *  @param resultStack  Receives the processed values and operators.
       *  @param l  The stack of values and operators to process.
       *  @param opType  Which pass to perform.
       */
      private static final void processFormula(Stack resultStack,
                                               Stack l,
                                               byte opType)
                                               throws Exception {
        byte state = opType;
        for(; !l.empty(); ) {
          // grab the next object to parse
          boolean processOp  = false;
          boolean doGrouping = false;
          Object o = l.pop();
          // Each pass acts only on its own operators, or on ( in the PARENS pass. Every other
          // token is pushed to resultStack unchanged for a later pass.
          if ((opType==MULT_DIV)
                  && (
                       (o.equals(multChar1))
                       || (o.equals(multChar2))
                       || (o.equals(divChar))
                     )
                  ) {
              processOp = true;              
          } else if (((opType==ADD_SUB)) && (
                       (o.equals(plusChar))
                       || (o.equals(minusChar))                       
                     )) {
              processOp = true;
          } else if ((opType==PARENS) && (o.equals(leftParenChar))) {
              doGrouping = true;
          }
          if (doGrouping) {
             // ok, we're dealing with a grouping character, so we should
             // jump into the grouping function and try to resolve
             // this thing.
             // we're going to recurse here on this issue
             Vector subList = new Vector();
             // Everything up to the matching ) is gathered in left-to-right order, the same shape
             // as displayList, and evaluated recursively. Nested ( and ) stay in subList for the
             // inner call, and the closing ) itself is consumed.
             int groupLevel = 1;
             // collect everything up to the matching ")"
             for(; (groupLevel>0) && (!l.empty()); ) {
                 Object tmpO = l.pop();    
                 if (tmpO.equals(rightParenChar)) {
                    // reduce the level of recursion since
                    // we're no longer supposed to search for
                    // an ending ")"
                    groupLevel--;
                    if (groupLevel<=0) break;
                    subList.addElement(tmpO);
                 } else if (tmpO.equals(leftParenChar)) {
                    // increase the level of recursion whenever
                    // we find another starting grouping char                    
                    groupLevel++;
                    subList.addElement(tmpO);
                 } else {
                    subList.addElement(tmpO);
                 }
             } /* for(; (groupLevel<=0) */
             // Running out of tokens before the matching ) leaves groupLevel above zero, so (2+3
             // throws. An empty group adds nothing to resultStack.
             if (groupLevel!=0)
                throw new Exception("Error: unmatched \"(\"");
             else {
                // if the sublist has at least one thing,
                // then evaluate it and put it on the stack
                if (subList.size()>0)
                resultStack.push(new Double(evaluateFormula(subList)));
             }             
          } else if (processOp==false) {
              resultStack.push(o);
          } else {
             // the operator needs a number on the result stack
             // as its left operand
             if ((resultStack.empty()) || (!(resultStack.peek() instanceof Double))) {
                throw new Exception("Invalid expression: unexpected: \""+o+"\"");             
             }
             // and a number next in the list as its right operand
             else if ((l.empty()) || (!(l.peek() instanceof Double))) {
                throw new Exception("Invalid expression: unexpected: \""+o+"\"");             
             } else {
                if (((opType==MULT_DIV)) && 
                     ((o.equals(multChar2)) || (o.equals(multChar1)))) {
                   // Both operands must already be numbers: the left is the last value on
                   // resultStack, the right is the next one on l. Operators are applied as they
                   // are met, so each pass is left-associative: 8/2/2 gives 2 and 10-2-3 gives 5.
                   double rightVal = ((Double)l.pop()).doubleValue();
                   double leftVal  = ((Double)resultStack.pop()).doubleValue();
                   resultStack.push(new Double(leftVal * rightVal));                   
                } else if (((opType==MULT_DIV))
                             && (o.equals(divChar))) {
                   double rightVal = ((Double)l.pop()).doubleValue();
                   double leftVal  = ((Double)resultStack.pop()).doubleValue();
                   // A zero dividend divides normally, so 0/4 yields 0. A zero divisor raises an
                   // exception rather than giving Infinity or NaN.
                   if (rightVal==0)
                      throw new Exception("Invalid expression: division by zero");
                   resultStack.push(new Double(leftVal / rightVal));                                
                } else if (((opType==ADD_SUB))
                                && (o.equals(plusChar))) {
                   double rightVal = ((Double)l.pop()).doubleValue();
                   double leftVal  = ((Double)resultStack.pop()).doubleValue();
                   resultStack.push(new Double(leftVal + rightVal));                                                
                } else if (((opType==ADD_SUB))
                             && (o.equals(minusChar))) {
                   double rightVal = ((Double)l.pop()).doubleValue();
                   double leftVal  = ((Double)resultStack.pop()).doubleValue();
                   resultStack.push(new Double(leftVal - rightVal));                                                             
                } else {
                   if ((o.equals(rightParenChar))) {
                      throw new Exception("Error: got unopened grouping end char: " + o);
                   } else {
                      resultStack.push(o);
                   }
                }
             }
          } /* if (processOp==false) */
        } /* for(; !l.empty(); ) */
      }

   /** characters that stripNonFilenameSafeCharacters keeps (compared in lower case) */
   private static final String FILENAME_SAFE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz.^_- ";

   /** true if str is null, empty or only whitespace */
   public static final boolean isBlank(String str) {
      if (str == null)
         return true;
      // Character.isWhitespace is used, so a no-break space does not count as blank.
      for (int i = str.length() - 1; i >= 0; i--) {
         if (!Character.isWhitespace(str.charAt(i)))
            return false;
      }
      return true;
   }

   /** replaces every occurrence of toReplace (literal text, not a regular expression), left to
       right without overlap; a null or empty replaceWith deletes each match */
   public static final String replaceAll(String str, String toReplace, String replaceWith) {
      if (str.indexOf(toReplace) < 0)
         return str;
      StringBuilder sb = new StringBuilder(str.length());
      int lastI = 0;
      while (true) {
         int ii = str.indexOf(toReplace, lastI);
         if (ii < 0)
            break;
         sb.append(str, lastI, ii);
         if (replaceWith != null)
            sb.append(replaceWith);
         lastI = ii + toReplace.length();
      }
      sb.append(str.substring(lastI));
      return sb.toString();
   }

   /** the file name without its last extension: "a.tar.gz" gives "a.tar", ".profile" gives "" */
   public static final String stripExtension(String fileName) {
      int pointIdx = fileName.lastIndexOf('.');
      if (pointIdx != -1)
         return fileName.substring(0, pointIdx);
      return fileName;
   }

   /** the last part of a path after either '/' or '\' */
   public static final String stripPath(String filename) {
      if (filename == null)
         return filename;
      int slashIndex = filename.lastIndexOf('/');
      int backSlashIndex = filename.lastIndexOf('\\');
      if (slashIndex < 0 && backSlashIndex < 0)
         return filename;
      return filename.substring(Math.max(slashIndex, backSlashIndex) + 1);
   }

   /** true if str is not empty and holds only digits, '.' and ',', with an optional leading '-' */
   public static final boolean isNumeric(String str) {
      for (int i = str.length() - 1; i >= 0; i--) {
         char ch = str.charAt(i);
         if ((ch >= '0' && ch <= '9') || ch == '.' || ch == ',')
            continue;
         if (i == 0 && ch == '-')
            continue;
         return false;
      }
      return str.length() > 0;
   }

   /** the base64 form of the string's UTF-8 bytes */
   public static final String base64Encode(String str) {
      return base64Encode(str.getBytes(java.nio.charset.StandardCharsets.UTF_8));
   }

   /** the base64 form (standard alphabet, '=' padding) of the bytes */
   public static final String base64Encode(byte[] bytes) {
      return java.util.Base64.getEncoder().encodeToString(bytes);
   }

   /** the string with its first letter in upper case; the string must not be empty */
   public static final String capitalizeFirst(String string) {
      return Character.toUpperCase(string.charAt(0)) + string.substring(1);
   }

   /** keeps letters, digits, '_' and '-'; any other character becomes '.', its code and '-',
       so "a b" gives "a.32-b" and the result can be decoded without ambiguity */
   public static final String convertToFileName(String str) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);
         if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-') {
            sb.append(ch);
         } else {
            sb.append('.');
            sb.append((int)ch);
            sb.append('-');
         }
      }
      return sb.toString();
   }

   /** decodes a URL-encoded (form encoded, UTF-8) string: '+' becomes a space */
   public static final String decodeURL(String str) {
      return java.net.URLDecoder.decode(str, java.nio.charset.StandardCharsets.UTF_8);
   }

   /** the number text with exactly numDecimals decimals: extra digits are cut, not rounded, and
       missing ones are filled with '0'. "1.5679" with 2 gives "1.56", "100" with 3 "100.000" */
   public static final String formatFixedDecimals(String value, char decimalChar, int numDecimals) {
      return formatFixedDecimals(value, decimalChar, numDecimals, true);
   }

   /** the number text with at least numDecimals decimals: extra digits are kept */
   public static final String formatMinDecimals(String value, char decimalChar, int numDecimals) {
      return formatFixedDecimals(value, decimalChar, numDecimals, false);
   }

   private static final String formatFixedDecimals(String value, char decimalChar, int numDecimals, boolean truncate) {
      int decimal = value.indexOf(decimalChar);
      if (decimal >= 0) {
         int digitsAfter = value.length() - decimal - 1;
         if (digitsAfter == numDecimals)
            return value;
         if (digitsAfter > numDecimals)
            return truncate ? value.substring(0, decimal + numDecimals + 1) : value;
         return value.substring(0, decimal) + decimalChar + fillRight(value.substring(decimal + 1), numDecimals, '0');
      }
      StringBuilder sb = new StringBuilder(value);
      sb.append(decimalChar);
      for (int i = 0; i < numDecimals; i++)
         sb.append('0');
      return sb.toString();
   }

   /** removes every character that is not safe in a file name (letters, digits, ".^_- ") */
   public static final String stripNonFilenameSafeCharacters(String filename) {
      StringBuilder sb = new StringBuilder(filename);
      for (int i = sb.length() - 1; i >= 0; i--) {
         if (FILENAME_SAFE_CHARS.indexOf(Character.toLowerCase(sb.charAt(i))) < 0)
            sb.deleteCharAt(i);
      }
      return sb.toString();
   }

   /** splits at every splitChar, keeping empty pieces: "a,,b" gives [a, "", b] */
   public static final java.util.List<String> splitIntoList(String str, char splitChar) {
      java.util.List<String> tokens = new java.util.ArrayList<String>();
      int ind = -1;
      while (true) {
         int nextInd = str.indexOf(splitChar, ind + 1);
         if (nextInd < 0) {
            tokens.add(str.substring(ind + 1));
            return tokens;
         }
         tokens.add(str.substring(ind + 1, nextInd));
         ind = nextInd;
      }
   }

}
