/*
 * Static helpers for text handling: joining, splitting and field lookup, hex and base64 encoding,
 * padding, a GMT date string, file-name and URL-parameter handling, and locale-aware number
 * parsing and formatting driven by a caller-supplied decimal character. Number parsing runs
 * parseDouble → parseDoubleWithException → stripNonNumbers, then one of the shared DecimalFormat
 * instances picked by the decimal character. Formula support runs parseRate → parseFormula →
 * parseDecimalFormula, which tokenizes into a list of BigDecimal values and Char operators.
 * evaluateFormula then reduces that list with one processFormula pass per precedence level, moving
 * tokens between two stacks. The month and weekday tables, the hex and base64 alphabets and the
 * formatters are fields shared by every caller.
 */
package com.zaltaria.util

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import java.util.Stack
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.UUID
import java.util.Vector

object StringUtils {
   /**
    * Indexed by Calendar.MONTH, which is zero-based; the thirteenth entry covers index 12,
    * Calendar.UNDECIMBER.
    */
   private val months = arrayOf(
      "Jan", "Feb", "Mar", "Apr", "May", "Jun",
      "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
      "Und"
   )
   /**
    * Indexed by Calendar.DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1 and Saturday as 7.
    */
   private val dow = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")


   /**
    * Same as the two-argument form with avoidRepeating false, so every non-blank entry is kept.
    */
   @JvmStatic
   fun combineWords(fields: List<String>?): String? {
      return combineWords(fields, false)
   }

   /**
    * Trims each non-blank entry and joins them with single spaces; a null or empty list gives "".
    * With avoidRepeating, an entry is skipped when it already occurs anywhere in the text built so
    * far. Example: ["red", " car ", "red"] gives "red car" with repeat-avoidance and "red car red"
    * without it.
    */
   @JvmStatic
   fun combineWords(fields: List<String>?, avoidRepeating: Boolean): String? {
      if (fields == null || fields.size == 0)  {
         return ""
      }
      val sb = StringBuilder()
      for (str in fields)  {
         if (!isBlank(str))  {
            // This is a substring search on the accumulated text, not a whole-word match, and it
            // searches for the untrimmed entry. So "cat" is skipped once "concatenate" has been
            // appended.
            if (avoidRepeating && sb.indexOf(str) >= 0) continue
            // A space is added only between kept entries, never before the first one.
            if (sb.length > 0)
               sb.append(' ')
            sb.append(str.trim())
         }
      }
      return sb.toString()
   }

   @JvmStatic
   fun createUniqueID(): String  {
      // Random (version 4) UUID in its 36-character hyphenated form.
      return UUID.randomUUID().toString()
   }

   /**
    * Upper-case digits, so encodeHex output is always upper case.
    */
   private val HEX_VALUES = charArrayOf(
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
   )

   /**
    * Produces two upper-case hex characters per byte; a null or empty array gives "".
    */
   @JvmStatic
   fun encodeHex(buf: ByteArray?, breaklines: Boolean): String  {
      if (buf == null || buf.size <= 0) return ""
      val sb = StringBuffer()
      for (i in buf.indices)  {
         // With breaklines, a newline goes before every sixteenth byte, so each line holds 16
         // bytes (32 characters) and no newline is added at the end.
         if (breaklines && i > 0 && i % 16 == 0)
            sb.append('\n')
         // Byte.toInt() sign-extends, so the value is masked before shifting. Byte -1 becomes
         // 0xFFFFFFFF, masked to 0xF0, shifted to 15, giving 'F'.
         sb.append(HEX_VALUES[(buf[i].toInt() and 0xf0) ushr 4])
         sb.append(HEX_VALUES[buf[i].toInt() and 0xf])
      }
      return sb.toString()
   }

   /**
    * Decodes hex case-insensitively and skips every character that is not 0-9 or A-F, so the
    * newlines written by encodeHex are ignored. An odd digit count leaves a final byte holding
    * only its upper nibble. Example: "a1 b" gives [0xA1, 0xB0].
    */
   @JvmStatic
   fun decodeHex(s: String): ByteArray {
      val s1 = s.uppercase()
      //allocate half in size
      val buf = ByteArray(s1.length / 2 + 1)
      for (i in buf.indices)
         buf[i] = 0

      var i = 0
      var lowNibble = false
      var ch = 0.toChar()
      // i indexes the byte being filled; lowNibble records whether its upper half has already been
      // written.
      for (c in 0 until s1.length) {
         ch = s1[c]
         if (ch >= '0' && ch <= '9') {
            if (lowNibble) {
               buf[i] = (buf[i].toInt() or (ch - '0')).toByte()  //lower nibble
               i++
            } else {
               // The upper nibble assigns the slot outright; the following lower nibble ORs into
               // it and then advances i.
               buf[i] = ((ch - '0') shl 4).toByte() //upper nibble
            }
            lowNibble = !lowNibble
         } else if (ch >= 'A' && ch <= 'F') {
            if (lowNibble) {
               buf[i] = (buf[i].toInt() or (ch - 'A' + 10)).toByte()  //lower nibble
               i++
            } else {
               buf[i] = ((ch - 'A' + 10) shl 4).toByte() //upper nibble
            }
            lowNibble = !lowNibble
         }
      }

      val realBuf: ByteArray
      // i counts completed bytes; one more is kept when a half-filled byte is pending.
      realBuf = if (!lowNibble)
         ByteArray(i)
      else
         ByteArray(i + 1)
      System.arraycopy(buf, 0, realBuf, 0, realBuf.size)

      return realBuf
   }

   /**
    * A null input counts as "". Text longer than limit keeps its first limit - suffix.length
    * characters plus the suffix, so the result is exactly limit long. Example: ("abcdefgh", 5,
    * "...") gives "ab...". The suffix must be no longer than limit, or substring gets a negative
    * end.
    */
   @JvmStatic
   fun shortenStringIfLongerThan(s: String?, limit: Int, suffix: String): String  {
      val s = s?:""
      return if (s.length > limit)
         s.substring(0, limit - suffix.length) + suffix
      else
         s
   }

   /**
    * Keeps the tail instead of the head. The start index s.length - limit + prefix.length makes
    * prefix plus tail exactly limit long. Example: ("abcdefgh", 5, "..") starts at 8 - 5 + 2 = 5
    * and gives "..fgh".
    */
   @JvmStatic
   fun truncateHead(s: String, limit: Int, prefix: String): String {
      return if (s.length > limit) {
         prefix + s.substring(s.length - limit + prefix.length)
      } else s
   }

   /**
    * Standard 64-character base64 alphabet; the 6-bit value 0 maps to 'A' and 63 maps to '/'.
    */
   private const val base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
   private const val base64Pad = '='

   /**
    * Operator and grouping characters used by the formula tokenizer and evaluator; both '*' and
    * 'x' mean multiplication.
    */
   private const val multChar1 = '*'
   private const val multChar2 = 'x'
   private const val powChar = '^'
   private const val divChar = '/'
   private const val plusChar = '+'
   private const val minusChar = '-'
   private const val leftParenChar = '('
   private const val rightParenChar = ')'

   @JvmStatic
   fun base64Encode(str: String): String {
      // Encodes the UTF-8 bytes of the string.
      return base64Encode(str.toByteArray(charset("UTF-8")))
   }

   /**
    * Packs each run of three bytes into a 24-bit word and emits four characters, one per 6-bit
    * group from high to low. A trailing one or two bytes are handled after the loop and padded
    * with '='. The bytes argument must not be null.
    */
   @JvmStatic
   fun base64Encode(bytes: ByteArray?): String {
      val alphabetLen = base64Alphabet.length
      var byteNum = 0
      var currentWord = 0
      // Initial capacity is about 8/6 of the input length, close to the final size.
      val sb = StringBuffer(Math.round(bytes!!.size * 8 / 6.0).toInt())

      for (b in bytes)  {
         // Masking with 0xff stops negative bytes from sign-extending into the higher bits of the
         // word.
         currentWord = (currentWord shl 8) or (b.toInt() and 0xff)
         byteNum++
         if (byteNum == 3)  {
            // Shifts of 18, 12, 6 and 0 pick the four 6-bit groups of the 24-bit word, most
            // significant first.
            sb.append(base64Alphabet[currentWord shr 18 and 63])
            sb.append(base64Alphabet[currentWord shr 12 and 63])
            sb.append(base64Alphabet[currentWord shr 6 and 63])
            sb.append(base64Alphabet[currentWord and 63])
            // Resets the word so the next triple starts from zero and no older bits remain above
            // bit 23.
            currentWord = 0
            byteNum = 0
         }
      }

      if (byteNum != 0)  {
         var numChars = 4
         //last 3 bytes
         var numBits = byteNum * 8
         while (numBits > 0)  {
            sb.append(base64Alphabet[currentWord shr numBits and 63])
            numBits -= 6
            numChars--
         }
         // pad each chunk of four letters with "="
         while (numChars > 0)  {
            sb.append(base64Pad)
            numChars--
         }
      }

      return sb.toString()
   }

   /**
    * Splits on every occurrence of splitChar and keeps empty tokens, so the result always has
    * delimiter count + 1 entries. Examples: "a,,b" gives ["a", "", "b"], "a," gives ["a", ""], and
    * "" gives [""].
    */
   @JvmStatic
   fun splitIntoList(str: String, splitChar: Char): List<String>  {
      var sz = 0
      var idx = -1
      var nidx: Int

      //count the tokens first so the list can be sized up front
      do {
         // The do-while body runs once more than there are delimiters, because the final search
         // returns -1, so sz ends as delimiter count + 1.
         idx = str.indexOf(splitChar, idx + 1)
         sz++
      } while (idx >= 0)
      val tokens: MutableList<String> = ArrayList(sz)

      idx = -1
      // Each pass takes the text between the previous delimiter (idx) and the next one; the last
      // pass takes the rest of the string.
      for (i in 0 until sz) {
         nidx = str.indexOf(splitChar, idx + 1)
         if (nidx >= 0)
            tokens.add(str.substring(idx + 1, nidx))
         else
            tokens.add(str.substring(idx + 1))
         idx = nidx
      }
      return tokens
   }

   /**
    * Array version of splitIntoList with the same counting and the same handling of empty tokens.
    */
   @JvmStatic
   fun split(str: String, splitChar: Char): Array<String> {
      var sz = 0
      var idx = -1
      var nidx: Int
      do {
         idx = str.indexOf(splitChar, idx + 1)
         sz++
      } while (idx >= 0)

      // Pre-filled with "" so the array is non-null before each slot is overwritten.
      var tokens = Array(sz) { "" }

      idx = -1
      for (i in 0 until sz) {
         nidx = str.indexOf(splitChar, idx + 1)
         if (nidx >= 0)
            tokens[i] = str.substring(idx + 1, nidx)
         else
            tokens[i] = str.substring(idx + 1)
         idx = nidx
      }
      return tokens
   }
   @JvmStatic
   fun vectorToStringArray(v: Vector<*>): Array<String> {
      // Converts each element with toString; Kotlin's nullable toString turns a null element into
      // "null".
      return Array(v.size) { v.elementAt(it).toString() }
   }

   @JvmStatic
   fun getNLengthString(width: Int, fillChar: Char): String  {
      val sb = StringBuffer("")
      for (i in 0 until width)  {
         sb.append(fillChar)
      }
      return sb.toString()
   }

   /**
    * Renders the instant in GMT with the fixed English day and month tables, so the default time
    * zone and locale do not change the output. Day, hour, minute and second are zero-padded to two
    * digits; the year is printed as is.
    */
   @JvmStatic
   fun getGMTDateStr(dt: Date?): String  {
      // Date: Fri, 07 Mar 2003 21:42:42 GMT
      val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
      cal.time = dt

      val sb = StringBuffer(20)

      sb.append(dow[cal.get(Calendar.DAY_OF_WEEK) - 1])
      // fillLeft pads single-digit values, for example day 7 becomes "07".
      sb. append(", ")
            .append(fillLeft(cal.get(Calendar.DAY_OF_MONTH).toString(), 2, '0'))
      sb. append(' ')
            .append(months[cal.get(Calendar.MONTH)])
      sb. append(' ')
            .append(cal.get(Calendar.YEAR))
      sb. append(' ')
            .append(fillLeft(cal.get(Calendar.HOUR_OF_DAY).toString(), 2, '0'))
      sb. append(':')
            .append(fillLeft(cal.get(Calendar.MINUTE).toString(), 2, '0'))
      sb. append(':')
            .append(fillLeft(cal.get(Calendar.SECOND).toString(), 2, '0'))
      sb. append(' ')
           .append("GMT")


      return sb.toString()
   }

   /**
    * Demo entry point that prints sample date, fixed-decimal, percentage and rate formatting to
    * standard error.
    */
   @JvmStatic
   fun main(argv: Array<String>)  {
      System.err.println("TODAY: " + getGMTDateStr(Date()))

      // Shows formatFixedDecimals padding short fractions with zeroes and cutting long ones to
      // five digits, without rounding.
      System.err.println("5 decs         '77': " + formatFixedDecimals("77", '.', 5))
      System.err.println("5 decs        '77.': " + formatFixedDecimals("77.", '.', 5))
      System.err.println("5 decs       '77.1': " + formatFixedDecimals("77.1", '.', 5))
      System.err.println("5 decs      '77.12': " + formatFixedDecimals("77.12", '.', 5))
      System.err.println("5 decs     '77.123': " + formatFixedDecimals("77.123", '.', 5))
      System.err.println("5 decs    '77.1234': " + formatFixedDecimals("77.1234", '.', 5))
      System.err.println("5 decs   '77.12345': " + formatFixedDecimals("77.12345", '.', 5))
      System.err.println("5 decs  '77.123456': " + formatFixedDecimals("77.123456", '.', 5))
      System.err.println("5 decs '77.1234567': " + formatFixedDecimals("77.1234567", '.', 5))

      // The first group uses the default forceDecimal (false), the second forces two decimals.
      System.err.println("%  0: " + formatPercentage(0.05, '.'))
      System.err.println("%  1: " + formatPercentage(0.052, '.'))
      System.err.println("%  2: " + formatPercentage(0.0525, '.'))
      System.err.println("%  3: " + formatPercentage(0.05258, '.'))
      System.err.println("%  4: " + formatPercentage(0.052583, '.'))
      System.err.println("% f0: " + formatPercentage(0.05, '.', true))
      System.err.println("% f1: " + formatPercentage(0.052, '.', true))
      System.err.println("% f2: " + formatPercentage(0.0525, '.', true))
      System.err.println("% f3: " + formatPercentage(0.05258, '.', true))
      System.err.println("% f4: " + formatPercentage(0.052583, '.', true))

      run {
         // Starts near 3.3e-24 and multiplies by 100 each step until the value reaches 1e19, to
         // show formatRate across many magnitudes.
         var rateToPrint = 3.3333333333333334e-24
         while (rateToPrint < 1e19)  {
            System.err.println(" formatRate: " + rateToPrint + " -> " + formatRate(rateToPrint, '.'))

            rateToPrint *= 100.0
         }
      }
   }

   @JvmStatic
   fun fillLeft(str: String?, width: Int, fillChar: Char): String  {
      val strLen: Int
      if (str == null)
         return getNLengthString(width, fillChar)

      strLen = str.length
      if (strLen >= width)
         return str.substring(0, width)

      return getNLengthString(width - strLen, fillChar) + str
   }

   @JvmStatic
   fun fillRight(str: String?, width: Int, fillChar: Char): String  {
      val strLen: Int
      if (str == null)
         return getNLengthString(width, fillChar)

      strLen = str.length
      if (strLen >= width)
         return str.substring(0, width)

      return str + getNLengthString(width - strLen, fillChar)
   }

   @JvmStatic
   fun areStringsIdentical(s1: String?, s2: String?): Boolean {
      // Kotlin == is null-safe equality, so two nulls count as identical and null never equals a
      // non-null string.
      return s1 == s2
   }

   @JvmStatic
   fun fieldIndex(str: String, delimiter: Char, n: Int): String {
      var currentField = 0

      var strLen: Int
      var thisIndex: Int
      var lastIndex = 0
      var i = str.indexOf(delimiter)

      strLen = str.length
      // lastIndex is the start of the current field. The loop stops when it reaches the end, so an
      // empty trailing field (as in "a/b/" for n = 2) also returns "".
      do
      {
         if (currentField != n) {
            // Skipping a field needs another delimiter; without one the requested field does not
            // exist.
            thisIndex = str.indexOf(delimiter, lastIndex)
            if (thisIndex < 0) break
            currentField++
            lastIndex = thisIndex + 1
         } else {
            // At the requested field, its end is the next delimiter or the end of the string.
            thisIndex = str.indexOf(delimiter, lastIndex)
            return if (thisIndex >= 0) {
               str.substring(lastIndex, thisIndex)
            } else {
               str.substring(lastIndex, strLen)
            }
         }
      } while (lastIndex < strLen)
      return "";
   }

   @JvmStatic
   fun countFields(str: String?, delimiter: Char): Int {
      if (str == null) {
         return 0
      }

      var count = 0
      var idx = -1
      do {
         count++
         idx = str.indexOf(delimiter, idx+1)
      } while(idx >= 0)

      return count
   }

   @JvmStatic
   fun sortStringArray(array: Array<String>) {
      quicksortAscending(array, 0, array.size - 1)
   }

   private fun quicksortAscending(array: Array<String>, first: Int, last: Int) {
      // Ranges of zero or one element end the recursion.
      if (first < last) {
         val pivIndex: Int
         pivIndex = partitionAscending(array, first, last)
         quicksortAscending(array, first, pivIndex - 1)
         // The right part starts at pivIndex because the partition returns the first index of the
         // upper side.
         quicksortAscending(array, pivIndex, last)
      }
   }

   /**
    * Hoare-style partition around the middle element. The two indices move inward, stopping at
    * elements on the wrong side of the pivot, and swap them. The returned index is where the left
    * scan stopped, the start of the upper part.
    */
   private fun partitionAscending(array: Array<String>, first: Int, last: Int): Int {
      var first = first
      var last = last
      val pivot: String
      var temp: String
      // Taking the middle element as the pivot keeps already sorted input from producing the
      // deepest recursion.
      pivot = array[(first + last) / 2]
      while (first <= last) {
         while (array[first].compareTo(pivot) < 0) first++
         while (array[last].compareTo(pivot) > 0) last--
         if (first <= last) {
            temp = array[first]
            array[first] = array[last]
            array[last] = temp
            first++
            last--
         }
      }
      return first
   }

   /**
    * Keeps ASCII digits, the first decimalChar, and a '-' that comes before any kept character. A
    * '-' as the very last character is moved to the front. Example with '.': "$1,234.50-" gives
    * "-1234.50", because '$' and ',' are dropped.
    */
   @JvmStatic
   fun stripNonNumbers(str: String, decimalChar: Char): String {
      var str = str
      val length: Int
      var ch: Char
      var gotDec = false
      var firstChar = true

      if (decimalChar == ',' && str.indexOf('\uffac') >= 0) {
         str = str.replace('\uffac', ',')
      }
      val sb = StringBuffer("")
      length = str.length
      for (i in 0 until length)  {
         ch = str[i]
         if (ch >= '0' && ch <= '9')  {
            sb.append(ch)
            firstChar = false
         } else if (ch == decimalChar && !gotDec)  {
            // Only the first decimalChar is kept; later ones are dropped, so "1.2.3" becomes
            // "1.23".
            gotDec = true
            sb.append(ch)
            firstChar = false
         } else if (ch == '-' && firstChar)  {
            // firstChar is still true only when nothing has been appended yet, so "$-5" keeps its
            // sign.
            sb.append(ch)
            firstChar = false
         } else if (ch == '-' && i == str.length - 1 && sb[0] != '-')  {
            //negative at end
            sb.insert(0, '-')
         }
      }

      return sb.toString()
   }

   @JvmStatic
   fun isInteger(str: String): Boolean {
      // Trims first, then needs at least one character and ASCII digits only; " 42 " is true,
      // while "-1", "1.0" and "" are false.
      val str1 = str.trim()
      if (str1.length <= 0)
         return false

      for (i in str1.length - 1 downTo 0) {
         val ch = str1[i]
         if (ch < '0' || ch > '9')
            return false
      }
      return true
   }

   @JvmStatic
   fun isAllNumber(str: String): Boolean {
      // No sign allowed.
      return isAllNumber(str, false)
   }

   @JvmStatic
   fun isAllNumber(str: String, allowLeadingMinusSign: Boolean): Boolean {
      var sz: Int

      sz = str.length
      for (i in str.length - 1 downTo 0) {
         val ch = str[i]
         if (i == 0 && allowLeadingMinusSign && ch == '-') {
            sz--
         } else if (ch < '0' || ch > '9') {
            return false
         }
      }
      return sz > 0
   }

   @JvmStatic
   fun isNumeric(str: String): Boolean {
      var sz: Int

      sz = str.length
      for (i in str.length - 1 downTo 0) {
         val ch = str[i]
         if (ch < '0' || ch > '9') {
            when (ch) {
               ',', '.' -> {
               }
               else -> if (i != 0 || ch != '-')  {// ok for '-' to be in front
                  return false
               }
            }
         }
      }
      return sz > 0
   }

   @JvmStatic
   fun isDate(str: String): Boolean {
      var sz: Int

      sz = str.length
      for (i in str.length - 1 downTo 0) {
         val ch = str[i]
         if ((ch < '0' || ch > '9') && ch != '/') {
            return false
         }
      }
      return sz > 0
   }


   //returns the char that seems to be the decimal character.  If unknown, return '.' .
   // assumes that the currency string is parseable as a number.
   @JvmStatic
   fun guessDecimalType(currencyString: String): Char {
      // First counts commas, dots and digits over the whole string; the later rules depend only on
      // these counts and on positions.
      val sz = currencyString.length
      var ch: Char
      var numCommas = 0
      var numDecs = 0
      var numDigits = 0


      //step backwards thru string
      for (i in sz - 1 downTo 0) {
         ch = currencyString[i]
         when (ch) {
            ',' -> numCommas++
            '.' -> numDecs++
             else -> {}
         }
         if (ch >= '0' && ch <= '9')
            numDigits++
      }

      //if multiple decimals or commas, then probably grouping symbols
      if (numCommas > 1)  {
         // More than one comma means commas group thousands, as in "1,234,567", so the dot is the
         // decimal character; more than one dot means the reverse.
         return '.'
      } else if (numDecs > 1)  {
         return ','
      }

      // No separator at all defaults to '.'.
      if (numCommas == 0 && numDecs == 0)  {
         //default to dot
         return '.'
      } else if (numDecs + numCommas == 1)  {
         // A single separator with fewer than four digits, as in "12,5", or with seven or more, as
         // in "1234567,8", is taken as the decimal character. Four to six digits, as in "1,234",
         // stay ambiguous and fall through.
         if (numDigits < 4)  {
            //"100,00" to "999,99"
            return if (numDecs > 0) '.' else ','
         } else if (numDigits >= 7)  {
            //can't be grouping symbol 'cause there are too many digits
            return if (numDecs > 0) '.' else ','
         }
         //else we're still ambiguous
      } else if (numDecs == 1 && numCommas == 1)  {
         //if both commas and decimals present, then it's probably
         //an interpretable number (rather than a group sym)
         return if (currencyString.indexOf('.') > currencyString.indexOf(',')) '.' else ','
      }

      ch = 0.toChar()
      // A lone separator third from the end is taken as decimal; "12,50" gives ','.
      if (sz > 2)  {
         ch = currencyString[sz - 3]
         // if there is exactly one of last delimeter,
         // just return it
         if (ch == '.' && numDecs == 1) {
            return ch
         }
         if (ch == ',' && numCommas == 1) {
            return ch
         }
      }

      // Scans backwards and uses each separator's distance from the end, sz - i. Example: "1,234"
      // finds ',' at distance 4 and returns '.', treating the comma as a thousands group. If no
      // rule matches, firstSym ends as the leftmost separator seen and is returned.
      var digitNum = 0
      var lastSym = ' '       //last decimal symbol seen
      var lastPosition = sz   //position of last decimal symbol seen
      var firstSym = '.' // location of the first (from the end)

      //this logic assumes the numbers are well-formed, with consistand groupings of digits
      for (i in sz - 1 downTo 0) {
         ch = currencyString[i]
         when (ch) {
            ',', '.' -> {
               digitNum = sz - i
               if (ch == lastSym) {
                  // if we've seen two consequtive groupings at the same scale, 
                  //  then it must be the group symbol
                  when (ch) {
                     ',' -> return '.'
                     '.' -> return ','
                     else -> {}
                  }
               }
               when (digitNum) {
                  3 ->           //100s
                     return ch
                  4 ->           //4 digits
                     if (ch == '.') {
                        // if we see "1.000n" then we must assume that it is a group
                        //   and the right-most is the Decimal
                        return if (sz - i == 4) ',' else ch
                     } else if (ch == ',') {
                        // if we see "1,000." then we must assume that it is a group
                        //   and the right-most is the decimal   
                        return if (sz - i == 4) '.' else ch
                     }
                  else -> {}
               }
               lastSym = ch
               lastPosition = digitNum
               firstSym = ch
            }
         }
      }

      //failed - return first one
      return firstSym
   }

   @JvmStatic
   fun decodeURL(str: String): String  {
      return try {
         // URLDecoder form-decodes: '+' becomes a space and %XX sequences are read as UTF-8 bytes.
         // A malformed % sequence throws IllegalArgumentException.
         URLDecoder.decode(str, StandardCharsets.UTF_8)
      } catch (uee: UnsupportedEncodingException)  {
         URLDecoder.decode(str)
      }
   }

   @JvmStatic
   fun encodeURL(str: String?): String  {
      // Form-encodes as UTF-8, so a space becomes '+', not %20.
      return URLEncoder.encode(str, StandardCharsets.UTF_8)
   }

   @JvmStatic
   fun decode(str: String): String {
      val len = str.length
      val sb = StringBuffer(str.length)
      var currPos = 0
      while (currPos < len) {
         var ch = str[currPos]
         // The escaped character is read at currPos, then the shared currPos++ below moves past
         // it.
         if (ch == '\\') {
            currPos++
            if (currPos >= len) {
               sb.append(ch) //append lone slash
               break //end of string
            }
            ch = str[currPos]
            when (ch) {
               'n' -> sb.append('\n')
               't' -> sb.append('\t')
               else -> sb.append(ch)
            }
         } else {
            sb.append(ch)
         }
         currPos++
      }

      return sb.toString()
   }

   //  replace tab or newline w/ escaped equivalent
   @JvmStatic
   fun encode(str: String): String  {
      // Escapes only tab and newline; every other character, backslash included, is copied
      // unchanged.
      val sb = StringBuffer("")
      val length: Int
      length = str.length
      for (i in 0 until length)  {
         val ch: Char
         ch = str[i]
         when (ch) {
            '\t' -> sb.append("\\t")
            '\n' -> sb.append("\\n")
            else -> sb.append(ch)
         }
      }
      return sb.toString()
   }

   @JvmStatic
   fun convertToFileName(str: String): String {
      //  Strip all non-alphanumerics, and replace with dot and the ascii value 
      val sb = StringBuffer("")
      val length: Int
      length = str.length
      for (i in 0 until length)  {
         val ch: Char
         ch = str[i]
         if (ch >= 'A' && ch <= 'Z' ||
                 ch >= 'a' && ch <= 'z' ||
                 ch >= '0' && ch <= '9' ||
                 ch == '_' || ch == '-')  {
            sb.append(ch)
         } else  {
            sb.append('.').append(ch.code).append('-')
         }
      }
      return sb.toString()
   }


   //only show enough to be helpful
   @JvmStatic
   fun getAppropriateRateFormat(amount: Double, decimalChar: Char): DecimalFormat {
      return getFormatterRange(amount).forDecimal(decimalChar)
   }
   @JvmStatic
   @JvmOverloads
   fun formatRate(rate: Double, decimalChar: Char, maxDecPlaces: Int? = null, fillZeroes: Boolean = false): String {
      val fmt =
         if (fillZeroes) getFormatterRange(rate, maxDecPlaces, fillZeroes).fixedForDecimal(decimalChar)
         else getFormatterRange(rate, maxDecPlaces, fillZeroes).forDecimal(decimalChar)
      return fmt.format(rate)
   }

   /**
    * Shared formatters used by parseDoubleWithException; the choice between them depends only on
    * whether the decimal character is '.'.
    */
   private val dotDecimalFormat = makeFormat(12, dotDecimalSymbols)
   private val commaDecimalFormat = makeFormat(12, commaDecimalSymbols)

   /**
    * isParseBigDecimal makes parse return BigDecimal, which parseDecimalWithException relies on
    * when it casts the result.
    */
   val dotBigDecimalFormat = makeFormat(12, dotDecimalSymbols).apply { isParseBigDecimal = true }
   val commaBigDecimalFormat = makeFormat(12, commaDecimalSymbols).apply { isParseBigDecimal = true }

   @JvmStatic
   fun formatRate(rate: BigDecimal, decimalChar: Char): String {
      // Any decimal character other than '.' uses the comma formatter.
      return if (decimalChar == '.') {
         dotBigDecimalFormat.format(rate)
      } else {
         commaBigDecimalFormat.format(rate)
      }
   }

   @JvmStatic
   fun formatShortRate(rate: Double, decimalChar: Char): String {
      // Same result as formatRate with its default arguments.
      return formatRate(rate, decimalChar)
   }

   @JvmStatic
   fun parseFraction(fraction: String, decimalChar: Char): Double {
      try {
         var denom = 1.0
         var numer = 0.0
         var wholePart = 0.0
         val slashIdx = fraction.indexOf('/')
         // The slash must have text before it; a leading '/' falls through to the plain-number
         // path.
         if (slashIdx > 0) {
            var numerStr = fraction.substring(0, slashIdx).trim()
            val spcIndex = numerStr.indexOf(' ')
            // A space inside the part before the slash separates a whole number from the
            // numerator.
            if (spcIndex >= 0) {
               wholePart = parseDouble(numerStr.substring(0, spcIndex).trim(), decimalChar)
               numerStr = numerStr.substring(spcIndex + 1).trim()
            }
            numer = parseDouble(numerStr, decimalChar)
            denom = parseDouble(fraction.substring(slashIdx + 1).trim(), decimalChar)

            return wholePart + numer / denom
         } else  {
            return parseDouble(fraction.trim(), decimalChar)
         }
      } catch (e: Exception)  {
         return 0.0
      }
   }

   @JvmStatic
   fun parseRate(rateStr: String, decimalChar: Char): Double {
      // Uses 1.0 as the value for tokens that cannot be parsed.
      return parseRate(rateStr, 1.0, decimalChar)
   }

   @JvmStatic
   fun parseRate(rateStr: String, defaultRate: Double, decimalChar: Char): Double {

      try {
         //first, try parsing as formula
         return parseFormula(rateStr, decimalChar)
      } catch (e: Exception) {
      }

      var rateStr = rateStr
      var value = 0.0
      var spcIndex: Int
      var firstSpace: String
      var gotFraction = false

      rateStr = rateStr.trim()

      // each space-separated token is parsed and added to the total
      while (true) {
         // Peels off one space-separated token per pass; the trim drops repeated spaces.
         spcIndex = rateStr.indexOf(' ')
         if (spcIndex >= 0) {
            firstSpace = rateStr.substring(0, spcIndex).trim()
            rateStr = rateStr.substring(spcIndex + 1).trim()
         } else  {
            firstSpace = rateStr
            rateStr = ""
         }

         // Any token containing '/' goes through parseFraction.
         if (firstSpace.indexOf('/') >= 0) {
            value += parseFraction(firstSpace, decimalChar)
            gotFraction = true
         } else  {
            //parse normal (non fractional) number
            value += parseDouble(firstSpace, defaultRate, decimalChar)
            gotFraction = true
         }

         if (rateStr.length <= 0)  {
            break
         }
         //otherwise, keep repeating
      }

      return value
   }

   @JvmStatic
   fun parseDouble(value: String, decimalChar: Char): Double {
      // An unparseable value gives 1.0, not 0.
      return parseDouble(value, 1.0, decimalChar) //calls parseDouble()
   }

   /**
    * extracts a double from a string, using the currency's decimal char
    * (i.e., "." or ","), so that it can correctly parse 123.45 in any locale.
    * Returns defaultVal if the string is null or can't be parsed.
    */
   @JvmStatic
   fun parseDouble(stringValue: String?, defaultVal: Double, decimalChar: Char): Double {
      if (stringValue == null) {
         return defaultVal
      }
      // Every failure, including a ParseException when stripping leaves no digits, results in
      // defaultVal.
      try {
         return parseDoubleWithException(stringValue, decimalChar)
      } catch (e: Exception) {
      }
      return defaultVal
   }

   @JvmStatic
   @Throws(Exception::class)
   fun parseDoubleWithException(stringValue: String, decimalChar: Char): Double  {
      // The text is cut down to digits, one decimal character and a sign before parsing. Example
      // with '.': "$1,234.50" becomes "1234.50" and parses to 1234.5. Text with no digits makes
      // DecimalFormat.parse throw ParseException.
      val result = if (decimalChar == '.') {
         dotDecimalFormat.parse(stripNonNumbers(stringValue, decimalChar))
      } else  {
         commaDecimalFormat.parse(stripNonNumbers(stringValue, decimalChar))
      }
      return result.toDouble()
   }

   @JvmStatic
   @Throws(Exception::class)
   fun parseDecimalWithException(stringValue: String, decimalChar: Char): BigDecimal  {
      // Same stripping as parseDoubleWithException, but the BigDecimal-parsing formatters keep the
      // exact decimal digits.
      return if (decimalChar == '.') {
         dotBigDecimalFormat.parse(stripNonNumbers(stringValue, decimalChar)) as BigDecimal
      } else  {
         commaBigDecimalFormat.parse(stripNonNumbers(stringValue, decimalChar)) as BigDecimal
      }
   }

   @JvmStatic
   @JvmOverloads
   fun formatPercentage(value: Double, decimalChar: Char, forceDecimal: Boolean = false): String {
      // Scales to percent first, so 0.0525 is formatted as 5.25.
      val sValue = formatRate(value * 100.0, decimalChar)
      val decimal = sValue.indexOf(decimalChar)
      // If the formatted value has a decimal part, or forceDecimal is set, it is brought to
      // exactly two decimals. Extra digits are cut, not rounded, so "5.2583" becomes "5.25"; with
      // forceDecimal, "5" becomes "5.00".
      if (forceDecimal || decimal >= 0) {
         return formatFixedDecimals(sValue, decimalChar, 2)
      }
      return sValue
   }
   
   @JvmStatic
   fun formatFixedDecimals(value: String, decimalChar: Char, numDecimals: Int): String  {
      // truncate = true: the result has exactly numDecimals decimals.
      return formatFixedDecimals(value, decimalChar, numDecimals, true)
   }

   @JvmStatic
   fun formatMinDecimals(value: String, decimalChar: Char, numDecimals: Int): String {
      // truncate = false: shorter fractions are padded, longer ones are kept whole.
      return formatFixedDecimals(value, decimalChar, numDecimals, false)
   }

   //if truncate is false, then longer decimal values are left as they are
   @JvmStatic
   private fun formatFixedDecimals(value: String, decimalChar: Char, numDecimals: Int, truncate: Boolean): String {
      // Works on the text alone, with no rounding. Traces from main with 5 decimals: "77" gives
      // "77.00000", "77." gives "77.00000", and "77.1234567" gives "77.12345" (or stays whole when
      // truncate is false).
      var s1: String
      var endIndex: Int

      val decimal = value.indexOf(decimalChar)
      if (decimal >= 0)  {
         // Counts the characters after the first decimal character; "77." has 0.
         val digitsAfter = value.length - decimal - 1
         if (digitsAfter == numDecimals) {
            return value
         } else if (digitsAfter > numDecimals) {
            if (truncate) {
               return value.substring(0, decimal + numDecimals + 1)
            } else {
               return value
            }
         }else  {
            // This branch has fewer than numDecimals digits, so endIndex is always value.length,
            // and fillRight pads the existing digits with '0'.
            s1 = value.substring(0, decimal)
            val sb = StringBuilder(s1)
            sb.append(decimalChar)
            endIndex = Math.min(decimal + numDecimals + 1, value.length)
            s1 = value.substring(decimal + 1, endIndex)
            sb.append(fillRight(s1, numDecimals, '0'))
            return sb.toString()
         }
      } else  {
         //value is integer, so need to add dot + X zeroes
         val sb = StringBuilder(value)
         sb.append(decimalChar)
         for (ii in 0 until numDecimals)  {
            sb.append('0')
         }
         return sb.toString()
      }
   }

   @JvmStatic
   fun parseQuickenDate(date: String): Long {
      val cal = Calendar.getInstance()
      // The time of day is fixed at 12:00:00; the millisecond field is left as it was.
      cal[Calendar.HOUR_OF_DAY] = 12
      cal[Calendar.MINUTE] = 0
      cal[Calendar.SECOND] = 0
      var mo: String?
      var day: String?
      var year: String?

      if (date.indexOf('/') >= 0) {
         // fieldIndex returns "" for a missing part; parseInt then throws and that field is
         // skipped.
         mo = fieldIndex(date, '/', 0).trim()
         day = fieldIndex(date, '/', 1).trim()
         year = fieldIndex(date, '/', 2).trim()
      } else if (date.indexOf('.') >= 0) {
         day = fieldIndex(date, '.', 0).trim()
         mo = fieldIndex(date, '.', 1).trim()
         year = fieldIndex(date, '.', 2).trim()
      } else if (date.indexOf('-') >= 0) {
         mo = fieldIndex(date, '-', 0).trim()
         day = fieldIndex(date, '-', 1).trim()
         year = fieldIndex(date, '-', 2).trim()
      } else {
         mo = null
         day = null
         year = null
      }

      try {
         // Calendar months are zero-based, hence the - 1. A null part throws on !! and is caught
         // like a parse failure. Calendar is lenient by default, so out-of-range numbers roll
         // over.
         cal[Calendar.MONTH] = Integer.parseInt(mo!!) - 1
      } catch (e: Exception) {
      }
      try {
         cal[Calendar.DAY_OF_MONTH] = Integer.parseInt(day!!)
      } catch (e: Exception) {
      }
      try {
         val yeari = Integer.parseInt(year!!)
         // Years above 1800 are used as given, below 50 become 20xx, and the rest become 19xx:
         // "03" gives 2003, "99" gives 1999.
         if (yeari > 1800) {
            cal[Calendar.YEAR] = yeari
         } else if (yeari < 50) {
            cal[Calendar.YEAR] = yeari + 2000
         } else {
            cal[Calendar.YEAR] = yeari + 1900
         }
      } catch (e: Exception) {
      }
      return cal.time.time
   }

   // true if the text has a digit, then an operator, then another digit
   @JvmStatic
   fun looksLikeFormula(expr: String): Boolean {
      // True only when a digit, then one of - * x / + after it, then another digit appear in that
      // order. "5-3" and "1/2" are true; "-5" and "5^2" are false.
      var gotNum = false
      var gotOp = false
      var gotAnotherNum = false
      for (i in 0 until expr.length) {
         val ch = expr[i]
         if (ch >= '0' && ch <= '9') {
            gotNum = true
            if (gotOp) {
               return true
            }
         } else if ((ch == minusChar || ch == multChar1 || ch == multChar2 || ch == divChar || ch == plusChar) && gotNum) {
            // An operator counts only after a digit, so a leading sign does not.
            gotOp = true
         }
      }
      return false
   }

   private fun isOperator(o: Any?): Boolean {
      return o is Char
   }

   /**
    * Just an alias to the decimal one
    */

   @JvmStatic
   @Throws(Exception::class)
   fun parseFormula(str: String?, dec: Char): Double {
      // Evaluates exactly with BigDecimal and converts only the final result to double.
      return parseDecimalFormula(str, dec).toDouble()
   }

   @JvmStatic
   @Throws(Exception::class)
   fun parseDecimalFormula(str: String?, dec: Char): BigDecimal {
      // Spaces, operators and parentheses are delimiters returned as tokens; whitespace tokens
      // trim to "" and are skipped.
      val tknzr = StringTokenizer(str, " +-*/x()^", true) //true: the delimiters are returned as tokens too
      val exprVect: MutableList<Any> = ArrayList()
      var token: String
      // needValue is true where a number, '(' or a unary minus may come next, and false right
      // after a number or ')'. This is how a binary operator is told apart from a sign.
      var needValue = true
      while (tknzr.hasMoreTokens()) {
         token = tknzr.nextToken()
         token = token.trim()
         if (token.length > 0) {
            // An operator is accepted as binary only right after a value. The in check is
            // substring containment, which works here because operator tokens are single
            // characters.
            needValue = if (!needValue && token in "+-/*x^") {
               exprVect.add(token[0])
               true
            } else if (needValue && token in "-" && exprVect.lastOrNull() == powChar) {
               //two operators in a row, with a negative after... special symbol operator
               val nextToken = tknzr.nextToken().trim()
               val negDecimal = parseDecimalWithException(nextToken, dec).negate()
               exprVect.add(negDecimal)
               false
            } else if (needValue && token in "-") {
               // A unary minus becomes -1 times the following operand. The multiply runs in the
               // MULT_DIV pass after powers, so "-2^2" is -1 * 4 = -4.
               exprVect.add(BigDecimal(-1.0))
               exprVect.add(multChar1)
               true
            } else if (needValue && token in "(") {
               // '(' is accepted only where a value is expected, and ')' only after a value.
               exprVect.add(token[0])
               true
            } else if (!needValue && token in ")") {
               exprVect.add(token[0])
               false
            } else if (token in "+-/*x^") {
               throw Exception("Invalid token: \"$token\", expecting value not operator")
            } else {
               // Number tokens go through stripNonNumbers, so "$5" reads as 5, while text with no
               // digits throws a ParseException.
               exprVect.add(parseDecimalWithException(token, dec))
               false
            }
         }
      }

      return evaluateFormula(exprVect)
   }

   @Throws(Exception::class)
   private fun evaluateFormula(exprVect: List<Any>): BigDecimal  {

      //evaluate in passes, one for each precedence level
      val exprStack1: Stack<Any> = Stack()
      // The tokens are pushed in reverse so popping stack2 yields them left to right. After each
      // pass, stack1 is poured back into stack2, which restores left-to-right order for the next
      // pass.
      val exprStack2: Stack<Any> = Stack()
      for (i in exprVect.indices.reversed()) {
         exprStack2.push(exprVect[i])
      }

      // Passes run in the order parentheses, powers, multiply/divide, add/subtract. Within a pass
      // operators apply left to right: "8/2/2" is (8/2)/2 = 2 and "2^3^2" is (2^3)^2 = 64.
      processFormula(exprStack1, exprStack2, Precedence.PARENS)
      while (!exprStack1.empty())
         exprStack2.push(exprStack1.pop())
      processFormula(exprStack1, exprStack2, Precedence.POWERS)
      while (!exprStack1.empty())
         exprStack2.push(exprStack1.pop())
      processFormula(exprStack1, exprStack2, Precedence.MULT_DIV)
      while (!exprStack1.empty())
         exprStack2.push(exprStack1.pop())
      processFormula(exprStack1, exprStack2, Precedence.ADD_SUB)
      while (!exprStack1.empty())
         exprStack2.push(exprStack1.pop())

      // A valid expression reduces to exactly one token; empty input leaves none, and two adjacent
      // values such as "1 1/2" leave two.
      if (exprStack2.size > 1) throw Exception("Invalid numeric expression: Too many tokens!")
      if (exprStack2.size < 1) throw Exception("Invalid numeric expression: not enough tokens!")

      val o = exprStack2.pop()
      if (o is BigDecimal) {
         return o
      } else  {
         throw Exception("Invalid numeric expression: \"$o\"")
      }
   }

   /**
    * Order of the reduction passes in evaluateFormula, from highest to lowest binding.
    */
   private enum class Precedence {
      PARENS,
      POWERS,
      MULT_DIV,
      ADD_SUB,
   }

   @Throws(Exception::class)
   private fun processFormula(exprStack1: Stack<Any>, exprStack2: Stack<Any>, precedence: Precedence) {
      var o3: Any
      var o: Any
      var isOperation = false
      var isGrouping = false

      while (!exprStack2.empty()) {
         o = exprStack2.pop()

         isOperation = false
         isGrouping = false

         // Only operators that belong to the current precedence are acted on; in the PARENS pass
         // only '(' is special.
         if (precedence == Precedence.MULT_DIV && (o == multChar1 || o == multChar2 || o == divChar)
            || precedence == Precedence.POWERS && o == powChar
            || precedence == Precedence.ADD_SUB && (o == plusChar || o == minusChar)
         ) {
            isOperation = true
         } else if (precedence == Precedence.PARENS && o == leftParenChar) {
            isGrouping = true
         }


         if (isGrouping) {
            //pull out tokens until the matching ')' is found
            val exprVect: MutableList<Any> = ArrayList()
            // Depth counting lets nested groups be collected whole; they are evaluated by the
            // recursive call below.
            var parenDepth = 1
            do {
               if (exprStack2.empty()) {
                  break
               }
               o3 = exprStack2.pop()
               if (o3 == '(') {
                  parenDepth++
                  exprVect.add(o3)
               } else if (o3 != ')') {
                  exprVect.add(o3)
               } else {
                  parenDepth--
                  if (parenDepth <= 0) {
                     break
                  } else {
                     exprVect.add(o3)
                  }
               }
            } while (true)

            // Running out of tokens before the depth returns to zero means a '(' was never closed.
            if (parenDepth != 0) {
               throw Exception("Error: unmatched \"(\"")
            }

            // An empty group "()" pushes nothing, so an operator next to it later fails the
            // operand check.
            if (exprVect.size > 0) {
               val res = evaluateFormula(exprVect)
               exprStack1.push(res)
            }
         } else if (isOperation) {

            // The left operand must already be a number on stack1; "*2" or two operators in a row
            // fail here.
            if (!exprStack1.empty() && exprStack1.peek() is BigDecimal) {
            } else {
               throw Exception("Invalid expression: unexpected: \"$o\"")
            }

            // The right operand must be the next token and must be a number; after the parentheses
            // pass, groups have already become numbers.
            if (!exprStack2.empty() && exprStack2.peek() is BigDecimal) {
            } else {
               throw Exception("Invalid expression: unexpected: \"$o\"")
            }

            if (precedence == Precedence.POWERS && o == powChar) {
               //do power operation
               val o2 = exprStack2.pop() as BigDecimal
               val o1 = exprStack1.pop() as BigDecimal
               // Only the integer part of the exponent is used. A negative exponent is computed as
               // a reciprocal rounded HALF_UP to 12 decimal places, so 2^-2 gives 0.250000000000.
               val exp = o2.toInt()
               val res = if (exp < 0) BigDecimal.ONE.divide(o1.pow(-exp), 12, RoundingMode.HALF_UP) else o1.pow(exp)

               exprStack1.push(res)

            } else if (precedence == Precedence.MULT_DIV && (o == 'x' || o == '*')) {
               //do multiply operation
               val o2 = exprStack2.pop() as BigDecimal
               val o1 = exprStack1.pop() as BigDecimal

               val res = o1.multiply(o2)

               exprStack1.push(res)
            } else if (precedence == Precedence.MULT_DIV && o == '/') {
               //do divide operation
               val o2 = exprStack2.pop() as BigDecimal
               val o1 = exprStack1.pop() as BigDecimal

               // Division keeps 12 decimal places, rounded HALF_UP: 1/3 gives 0.333333333333. A
               // zero divisor throws ArithmeticException, which propagates to the caller like the
               // other errors.
               val res = o1.divide(o2, 12, RoundingMode.HALF_UP)

               exprStack1.push(res)

            } else if (precedence == Precedence.ADD_SUB && o == '+') {
               //do adding operation
               val o2 = exprStack2.pop() as BigDecimal
               val o1 = exprStack1.pop() as BigDecimal

               val res = o1.add(o2)

               exprStack1.push(res)
            } else if (precedence == Precedence.ADD_SUB && o == '-') {
               //do subtract operation
               val o2 = exprStack2.pop() as BigDecimal
               val o1 = exprStack1.pop() as BigDecimal

               val res = o1.subtract(o2)
               exprStack1.push(res)
            } else if (o == ')') {
               throw Exception("Error: got unopened grouping end char: $o")
            } else {
               //just put it back
               exprStack1.push(o)//just pass it along
            }
         } else {
            //if not operations then it's a value, so just pop it on the stack
            exprStack1.push(o)
         }

      }
   }

   fun doNothing() {
      java.lang.System.err.print("")
   }

   @JvmStatic
   fun replaceAll(str: String, toReplace: String, replaceWith: String?): String {
      var ii: Int
      var lastI = 0

      // With no match the original string is returned without building a copy.
      if (str.indexOf(toReplace) < 0) {
         return str
      }

      val sb = StringBuilder(str.length)
      while (str.indexOf(toReplace, lastI).also { ii = it } >= 0) {
         sb.append(str.substring(lastI, ii))
         if (!isEmpty(replaceWith)) {
            sb.append(replaceWith)
         }

         // Resumes after the match, so overlapping occurrences are not replaced twice.
         lastI = ii + toReplace.length
      }
      
      //one last time...
      sb.append(str.substring(lastI))

      return sb.toString()
   }

   /**
    * returns true if (and only if) the candidate is null or empty: ""
    */
   @JvmStatic
   fun isEmpty(candidate: String?): Boolean {
      return candidate == null || candidate.isEmpty()
   }

   /**
    * Returns true if (and only if) the candidate is empty or whitespace
    */
   @JvmStatic
   fun isBlank(candidate: String?): Boolean {
      return candidate == null || candidate.isBlank()
   }

   @JvmStatic
   fun stripExtension(fileName: String): String {
      val indexBefore = fileName.lastIndexOf('.')
      return if (indexBefore != -1) {
         fileName.substring(0, indexBefore)
      } else {
         fileName
      }
   }

   @JvmStatic
   fun getExtensionFromFilename(fileName: String?): String? {
      // Text after the last '.', so "a.tar.gz" gives "gz"; no dot or a trailing dot gives "", and
      // null stays null.
      return if (fileName != null) {
         val indexBefore = fileName.lastIndexOf('.')
         if (indexBefore < 0) "" else fileName.substring(indexBefore + 1)
      } else null
   }

   /**
    * Checked after lowercasing each character, so upper-case ASCII letters are kept too; all other
    * characters, non-ASCII letters included, are dropped.
    */
   private val FILENAME_SAFE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz.^_- "

   @JvmStatic
   fun stripNonFilenameSafeCharacters(filename: String?): String {
      val sb = StringBuilder(filename ?: "")
      // Walks from the end so that deleting a character does not shift positions that have not
      // been checked yet.
      var i = sb.length - 1
      var ch: Char
      while (i >= 0) {
         // Lowercasing is only for the test; kept characters keep their case, so "My File?.TXT"
         // gives "My File.TXT".
         ch = sb.get(i).lowercaseChar()
         if (FILENAME_SAFE_CHARS.indexOf(ch) < 0) {
            sb.replace(i, i + 1, "")
         }
         i--
      }
      return sb.toString()
   }

   @JvmStatic
   fun stripPath(filename: String?): String? {
      if (filename == null) {
         return filename
      }
      // Both separators are searched so Unix and Windows paths work, including mixed ones:
      // "C:\dir/x.txt" gives "x.txt".
      val slashIndex = filename.lastIndexOf('/')
      val backSlashIndex = filename.lastIndexOf('\\')

      return if (slashIndex < 0 && backSlashIndex < 0) {
         filename
      } else {
         filename.substring(Math.max(slashIndex, backSlashIndex) + 1)
      }
   }

   @JvmStatic
   fun getNonNull(str: String?): String {
      // Maps null to "" and returns any other string unchanged.
      return str?:""
   }

   @JvmStatic
   fun capitalizeFirst(string: String): String {
      // The string must be non-empty, since index 0 is read directly.
      val first = string[0].uppercaseChar()
      val s = string.substring(1)
      return first + s
   }

   private fun minimum(a: Int, b: Int, c: Int): Int {
      return Math.min(Math.min(a, b), c)
   }

   /**
    * Edit distance between the two sequences, computed with the usual dynamic-programming table.
    */
   @JvmStatic
   fun computeLevenshteinDistance(str1: CharSequence, str2: CharSequence): Int {
      // distance[i][j] holds the edit distance between the first i characters of str1 and the
      // first j of str2. The table takes (m + 1) × (n + 1) ints; for example "kitten" and
      // "sitting" give 3.
      val distance = Array(str1.length + 1) { IntArray(str2.length + 1) }
      // Against an empty string the distance is the other prefix's length (all deletions or all
      // insertions).
      for (i in 0..str1.length) {
         distance[i][0] = i
      }
      for (j in 1..str2.length) {
         distance[0][j] = j
      }
      for (i in 1..str1.length) {
         for (j in 1..str2.length) {
            // The three candidates are deleting from str1, inserting into str1, and substituting,
            // which costs 0 when the characters match.
            distance[i][j] = minimum(
               distance[i - 1][j] + 1,
               distance[i][j - 1] + 1,
               distance[i - 1][j - 1] + (if (str1[i - 1] == str2[j - 1]) 0 else 1)
            )
         }
      }
      return distance[str1.length][str2.length]
   }

   @JvmStatic
   fun parseURLParameters(parameterString: String, map: MutableMap<String, String>) {
      var p = parameterString
      if (p.startsWith("?")) {
         p = p.substring(1)
      }
      // split keeps empty segments, so "" or a trailing '&' adds an entry with the empty key "".
      val paramArray = split(p, '&')
      for (param in paramArray) {
         val eqIdx = param.indexOf('=')
         if (eqIdx < 0) {
            map[decodeURL(param)] = ""
         } else {
            val key = decodeURL(param.substring(0, eqIdx))
            val value = decodeURL(param.substring(eqIdx + 1))
            map[key] = value
         }
      }
   }

   @JvmStatic
   fun formatURLParameters(parameters: Map<String, String>, includeQuestionMarkIfNonEmpty: Boolean): String? {
      val sb = StringBuilder()
      // Output order follows the map's key iteration order; each key and value is form-encoded.
      for (key in parameters.keys) {
         val value = parameters[key]
         if (sb.length > 0) {
            sb.append('&')
         }
         sb.append(encodeURL(key)).append("=").append(encodeURL(value))
      }

      // The '?' is added only when at least one parameter was written.
      if (includeQuestionMarkIfNonEmpty && sb.length > 0) {
         sb.insert(0, '?')
      }

      return sb.toString()
   }

   //these are some weird characters that show up and that we can't parse, just toss them
   private val CHARACTERS_TO_STRIP_FROM_FIELD_EDGES = "\" \t'"

   @JvmStatic
   fun stripExtraCharacters(string: String?): String? {
      if (string == null) {
         return ""
      } else {
         var str = string.trim()

         // Trimming after each removal also strips other whitespace that the edge set lacks, such
         // as a newline.
         while (str.length > 0 && CHARACTERS_TO_STRIP_FROM_FIELD_EDGES.indexOf(str[0]) >= 0) {
            str = str.substring(1).trim()
         }

         while (str.length > 0 && CHARACTERS_TO_STRIP_FROM_FIELD_EDGES.indexOf(str[str.length - 1]) >= 0) {
            str = str.substring(0, str.length - 1).trim()
         }

         return str
      }
   }

   @JvmStatic
   fun join(strings: List<String>?, joinString: String): String {
      if (strings == null) {
         return ""
      }
      when (strings.size) {
         0 -> return ""
         1 -> return strings[0] ?: ""
         else -> {
            val sb = StringBuilder()
            for (s in strings) {
               // The separator is added only once the builder holds text, so leading empty entries
               // add no separator.
               if (sb.length != 0) {
                  sb.append(joinString)
               }
               sb.append(s)
            }
            return sb.toString()
         }
      }
   }

   /**
    * Kind of a hack
    */
   @JvmStatic
   fun looksLikeEmailAddress(email: String?): Boolean {
      if (email == null) {
         return false
      } else {
         val email = email.trim()

         // countFields returns '@' count + 1, so 2 means exactly one '@'.
         if (countFields(email, '@') != 2) {
            return false
         }

         val fields = splitIntoList(email, '@')

         if (fields.size != 2) {
            return false
         }

         for (field in fields) {
            if (field.indexOf(' ') >= 0) {
               return false
            }
         }

         if (isBlank(fields[0])) {
            return false
         }

         // The domain must be at least three characters long.
         if (fields[1].length <= 2) {
            return false
         }

         return true
      }
   }

   /**
    * Joins paths by making sure that there is exactly one slash separating
    * a base path from a relative path.
    */
   @JvmStatic
   fun concatenatePaths(basepath: String?, relativePath: String?): String {
      // Null arguments count as "".
      var basepath = basepath?:""
      var relativePath = relativePath?:""
      // All trailing slashes of the base and all leading slashes of the relative part are removed,
      // so exactly one '/' joins them: ("a//", "/b") gives "a/b".
      while (basepath.endsWith("/")) {
         basepath = basepath.substring(0, basepath.length - 1)
      }
      while (relativePath.startsWith("/")) {
         relativePath = relativePath.substring(1)
      }
      // When either side is empty, the other is returned trimmed with no slash added: (null, "/b")
      // gives "b".
      if (!isEmpty(basepath) && !isEmpty(relativePath)) {
         return basepath.trim() + "/" + relativePath.trim()
      }
      return (basepath + relativePath).trim()
   }

   @JvmStatic
   fun printRecentStackFrames(numFrames: Int) {
      // Starts at element 2 to skip the frames for getStackTrace and this method, then prints up
      // to numFrames caller frames to standard error.
      val stack = Thread.currentThread().stackTrace
      for (i in 2 until stack.size) {
         if (i < numFrames + 2) {
            System.err.println("   " + stack[i])
         }
      }
   }
}
