/*
 * Static text and number helpers for the rest of the program: padding, splitting and field lookup,
 * hex, Base64 and URL coding, filename and path cleanup, date text, separator-aware number parsing
 * and formatting, and a small arithmetic formula evaluator. The init block builds the
 * DecimalFormat parsers and two chains of DoubleRange formats, one for '.' and one for any other
 * decimal character; parseDoubleWithException and formatRate read them. Number parsing first runs
 * text through stripNonNumbers. parseRate tries parseFormula and, if that fails, sums
 * space-separated numbers and fractions. parseFormula turns text into Double and Char tokens,
 * which evaluateFormula reduces one precedence level per processFormula pass.
 */
package com.zaltaria.util

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Stack
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.Vector

object StringUtils {
  /**
   * Parse-side formats, assigned in the init block. parseDoubleWithException uses dotDecimalFormat
   * only when the decimal character is '.', and commaDecimalFormat for any other character.
   */
  private lateinit  var dotDecimalFormat: DecimalFormat
  private lateinit var commaDecimalFormat: DecimalFormat

  /**
   * These could come from the current Locale
   */
  private val months: Array<String> = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", "Und")
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1. months above
   * is indexed directly by Calendar.MONTH, which starts at 0.
   */
  private val dow: Array<String> = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
  /** Characters for converting to hex  */
  private val HEX_VALUES = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
  /**
   * Heads of two linked lists of DoubleRange, ordered from the largest threshold down to 0.0.
   * Their position above the init block matters. Kotlin runs property initializers and init blocks
   * in source order, so these null assignments happen first and init then fills them in. Placed
   * below init, they would reset both chains to null.
   */
  private var biggestRateFormatRangeDot: DoubleRange? = null
  private var biggestRateFormatRangeComma: DoubleRange? = null

  /**
   * Precedence levels passed to processFormula. evaluateFormula runs them in this numeric order,
   * so parentheses are reduced first and addition and subtraction last.
   */
  private val PARENS: Byte = 0
  private val POWERS: Byte = 1
  private val MULT_DIV: Byte = 2
  private val ADD_SUB: Byte = 3

  /**
   * Operator characters shared by the tokenizer delimiters in parseFormula, by looksLikeFormula
   * and by processFormula. 'x' is a second multiplication sign, so a letter x in a formula always
   * splits tokens.
   */
  private val multChar1  = '*'
  private val multChar2  = 'x'
  private val powChar    = '^'
  private val divChar    = '/'
  private val plusChar   = '+'
  private val minusChar  = '-'
  private val leftParenChar = '('
  private val rightParenChar = ')'

  /**
   * Compared against the lower-cased character in stripNonFilenameSafeCharacters, so upper-case
   * letters pass too. Space, '.', '^', '_' and '-' are the only non-alphanumerics kept.
   */
  private val FILENAME_SAFE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz.^_- "
  /**
   * Quote, space, tab and apostrophe. stripExtraCharacters peels any run of these off both ends of
   * a field.
   */
  private const val CHARACTERS_TO_STRIP_FROM_FIELD_EDGES = "\" \t'"

/**
 * Same as combineWords(fields, false), so every non-blank entry is kept.
 */
@JvmStatic
  fun combineWords(fields: List<String>?): String? {
    return combineWords(fields, false)
  }

/**
 * Joins the non-blank entries with single spaces, trimming each one. With avoidRepeating, an entry
 * is dropped when its text already occurs anywhere in the result built so far, as a substring and
 * not only as a whole word: for ["ab", "a", "c"] the result is "ab c". Null or empty input gives
 * "".
 */
@JvmStatic
  fun combineWords(fields: List<String>?, avoidRepeating: Boolean): String? {
    if (fields == null || fields.size == 0) { return "" }
    val sb = StringBuilder()
    for (str in fields) {
      if (!isBlank(str) && (!avoidRepeating || sb.indexOf(str) < 0)) {
        if (sb.length > 0) {
          sb.append(' ')
        }
        // trim { it <= ' ' } removes control characters and spaces at both ends, like Java's
        // String.trim, not every Unicode whitespace character.
        sb.append(str.trim({ it <= ' ' }))
      }
    }
    return sb.toString()
  }

  /**
   * Builds the rate format chains. The top range covers values of 1e12 and above with no decimals.
   * Each step down divides the threshold by 100 and allows two more decimal places, which keeps
   * roughly 12 significant digits. Values from 1 up to 100 get up to 12 decimals, and values from
   * 100 up to 10,000 get up to 10. The loop stops once the threshold falls to about 1e-6, with 18
   * decimals.
   */
  init {
    // Generate the decimal formats
    var dotSymbols = DecimalFormatSymbols()
    dotSymbols.decimalSeparator = '.'
    dotSymbols.groupingSeparator = ','

    var commaSymbols = DecimalFormatSymbols()
    commaSymbols.decimalSeparator = ','
    commaSymbols.groupingSeparator = '.'

    dotDecimalFormat = makeFormat(12, dotSymbols)
    commaDecimalFormat = makeFormat(12, commaSymbols)

    val numSignificantDigits = 12
    var numDecimalPlaces = 0
    var minThreshold = Math.pow(10.0, numSignificantDigits.toDouble())

    var currentDotRange: DoubleRange? = DoubleRange(minThreshold, makeFormat(numDecimalPlaces, dotSymbols))
    biggestRateFormatRangeDot = currentDotRange

    var currentCommaRange: DoubleRange? = DoubleRange(minThreshold, makeFormat(numDecimalPlaces, dotSymbols))
    biggestRateFormatRangeComma = currentCommaRange

    // Runs nine times from 1e12. Repeated multiplication by .01 is floating point, so the
    // thresholds are close to powers of ten but not exact.
    while (minThreshold > 0.00001) {
      minThreshold *= .01
      numDecimalPlaces += 2

      currentDotRange!!.nextSmallerRange = DoubleRange(minThreshold, makeFormat(numDecimalPlaces, dotSymbols))
      currentDotRange = currentDotRange.nextSmallerRange

      currentCommaRange!!.nextSmallerRange = DoubleRange(minThreshold, makeFormat(numDecimalPlaces, commaSymbols))
      currentCommaRange = currentCommaRange.nextSmallerRange
    }
    // Terminal range with threshold 0.0 and 25 decimals. formatForValue therefore always finds a
    // format for any non-negative value, including zero.
    currentDotRange!!.nextSmallerRange = DoubleRange(0.0, makeFormat(25, dotSymbols))
    currentCommaRange!!.nextSmallerRange = DoubleRange(0.0, makeFormat(25, commaSymbols))
  }

  /**
   * The pattern "#.##" prints no trailing zeros and no grouping, and only maximumFractionDigits
   * varies between ranges. So 2.5 prints as "2.5" and 3.0 as "3" in every range. DecimalFormat
   * rounds HALF_EVEN by default.
   */
  private fun makeFormat(maxDecPlaces: Int, symbols: DecimalFormatSymbols): DecimalFormat {
    val fmt = DecimalFormat("#.##", symbols)
    fmt.maximumFractionDigits = maxDecPlaces
    return fmt
  }

  /**
   * Encodes the bytes as uppercase hex, optionally breaking lines every 16 bytes.
   * @return the hex string, or an empty string for a null or empty buffer
   */
@JvmStatic
  fun encodeHex(buf: ByteArray?, breaklines: Boolean): String {
    // A newline goes before byte 16, 32 and so on, never at the start or end. So 32 bytes give two
    // lines of 32 hex digits each.
    if (buf == null || buf.size <= 0) {
      return ""
    }
    val sb = StringBuffer()
    val length = buf.size

    for (i in 0 until length) {
      if (breaklines && i > 0 && i % 16 == 0) {
        sb.append('\n')
      }
      // Masking before the shift keeps a negative byte's sign out of the index. Byte -85 (0xAB)
      // and 0xf0 gives 0xA0, which shifts down to 10, 'A'. The low nibble 0xB then gives 'B'.
      sb.append(HEX_VALUES[(buf[i].toInt() and 0xf0) ushr 4])
      sb.append(HEX_VALUES[buf[i].toInt() and 0xf])
    }
    return sb.toString()
  }

/**
 * Reads hex digits in either case, two per byte with the high nibble first, and skips every other
 * character, so the newlines from encodeHex are ignored. An odd count leaves the last digit as the
 * high nibble of one extra byte: "A1 b" gives bytes 0xA1 and 0xB0. Input with no hex digits gives
 * an empty array.
 */
@JvmStatic
  fun decodeHex(s: String): ByteArray {
    val s = s.toUpperCase()
    // At most length/2 full bytes plus one half-filled byte can result, so the index never runs
    // past this buffer. The copy at the end trims the buffer to what was filled.
    val buf = ByteArray(s.length/2+1)
    val length = buf.size
    for (i in 0..length-1) {
      buf[i] = 0
    }
    var i = 0
    var lowNibble = false
    var ch = ' '
    val length1 = s.length
    for (c in 0..length1-1) {
      ch = s[c]
      if (ch >= '0' && ch <= '9') {
        if (lowNibble) {
          buf[i] = (buf[i].toInt() or (ch - '0')).toByte()
          i++
        } else {
          // The high nibble is assigned rather than OR-ed, so each new byte starts from a clean
          // slot.
          buf[i] = ((ch - '0') shl 4).toByte()
        }
        lowNibble = !lowNibble
      } else if (ch >= 'A' && ch <= 'F') {
        if (lowNibble) {
          buf[i] = (buf[i].toInt() or (ch - 'A' + 10)).toByte()
          i++
        } else {
          buf[i] = ((ch - 'A' + 10) shl 4).toByte()
        }
        lowNibble = !lowNibble
      }
    } // end for each char
    // i counts completed bytes, and a dangling high nibble adds one more.
    val realBuf = if (!lowNibble) ByteArray(i) else ByteArray(i + 1)
    System.arraycopy(buf, 0, realBuf, 0, realBuf.size)
    return realBuf
  }

/**
 * Only when s is longer than limit is it cut to exactly limit characters, ending with suffix; null
 * becomes "". Example: ("abcdefgh", 5, "..") keeps 3 characters and returns "abc..". limit must be
 * at least suffix.length, otherwise substring gets a negative end and throws.
 */
@JvmStatic
  fun shortenStringIfLongerThan(s: String?, limit: Int, suffix: String): String {
    var s = s
    if (s == null)
      s = ""

    val s2: String
    if (s.length > limit) {
      val s3 = s.substring(0, limit - suffix.length)
      s2 = s3 + suffix
    } else
      s2 = s

    return s2
  }

/**
 * Keeps the tail instead of the head. ("abcdefgh", 5, "..") starts at index 8 - 5 + 2 = 5 and
 * returns "..fgh", exactly limit characters. prefix.length must not exceed limit, otherwise the
 * start index passes the end and substring throws.
 */
@JvmStatic
  fun truncateHead(s: String, limit: Int, prefix: String): String {

    val s1: String
    if (s.length > limit) {
      val s2 = s.substring(s.length - limit + prefix.length)
      s1 = prefix + s2
    } else
      s1 = s

    return s1
  }

/**
 * Encodes the UTF-8 bytes of str with the standard Base64 alphabet and padding, via the byte-array
 * overload.
 */
@JvmStatic
  fun base64Encode(str: String): String {
    var bytes: ByteArray
    try {
      bytes = str.toByteArray(Charsets.UTF_8)
    } catch (ex: Exception) {
      bytes = str.toByteArray(Charsets.UTF_8)
    }
    return base64Encode(bytes)
  }

/**
 * A null array throws NullPointerException at the !! before the encoder is reached.
 */
@JvmStatic
  fun base64Encode(bytes: ByteArray?): String {
    return java.util.Base64.getEncoder().encodeToString(bytes!!)
  }

/**
 * Splits on every occurrence of splitChar and keeps empty pieces: "a,,b," gives ["a", "", "b",
 * ""], and "" gives [""]. The first loop counts delimiters plus one so the list is sized once. The
 * second loop walks the same delimiters, with ind holding the previous delimiter's position (-1
 * before the first).
 */
@JvmStatic
  fun splitIntoList(str: String, splitChar: Char): List<String> {
    var ind = -1
    var numTokens = 0

    do {
      ind = str.indexOf(splitChar, ind + 1)
      numTokens++
    } while (ind >= 0)
    val tokens = ArrayList<String>(numTokens)

    ind = -1
    for (ii in 0 until numTokens) {
      val nextInd = str.indexOf(splitChar, ind + 1)
      if (nextInd >= 0) {
        val s = str.substring(ind + 1, nextInd)
        tokens.add(s)
      } else {
        val s = str.substring(ind + 1)
        tokens.add(s)
      }
      ind = nextInd
    }
    return tokens
  }

/**
 * Array version of splitIntoList, with the same counting pass and the same empty-piece rule.
 * parseURLParameters relies on it.
 */
@JvmStatic
  fun split(str: String, splitChar: Char): Array<String> {
    var ind = -1
    var numTokens = 0

    do {
      ind = str.indexOf(splitChar, ind + 1)
      numTokens++
    } while (ind >= 0)
    val tokens = Array(numTokens) { "" }

    ind = -1
    for (ii in 0..numTokens-1) {
      val nextInd = str.indexOf(splitChar, ind + 1)
      if (nextInd >= 0) {
        val s = str.substring(ind + 1, nextInd)
        tokens[ii] = s
      } else {
        val s = str.substring(ind + 1)
        tokens[ii] = s
      }
      ind = nextInd
    }
    return tokens
  }

/**
 * Converts each element with toString, in index order.
 */
@JvmStatic
  fun vectorToStringArray(v: Vector<*>): Array<String> {
    val a = Array(v.size) { "" }
    val length = a.size
    for (i in 0..length-1) {
      a[i] = v.elementAt(i).toString()
    }
    return a
  }

/**
 * Returns fillChar repeated width times; a zero or negative width gives "".
 */
@JvmStatic
  fun getNLengthString(width: Int, fillChar: Char): String {
    val sb = StringBuffer("")

    for (i in 0..width-1) {
      sb.append(fillChar)
    }
    return sb.toString()
  }

/**
 * Builds text in GMT in the order weekday name, comma, two-digit day, month name, year,
 * zero-padded HH:mm:ss and "GMT". The English names come from dow and months, not from the default
 * Locale. The Calendar is set to GMT so the host time zone does not shift any field.
 */
@JvmStatic
  fun getGMTDateStr(dt: Date?): String {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
    cal.time = dt

    val sb = StringBuffer(20)

    sb.append(dow[cal.get(Calendar.DAY_OF_WEEK) - 1])
    sb.append(", ")
    // fillLeft pads single-digit values to two characters. Values here never exceed two digits, so
    // it never truncates.
    sb.append(fillLeft(cal.get(Calendar.DAY_OF_MONTH).toString(), 2, '0'))
    sb.append(' ')
    sb.append(months[cal.get(Calendar.MONTH)])
    sb.append(' ')
    sb.append(cal.get(Calendar.YEAR))
    sb.append(' ')
    sb.append(fillLeft(cal.get(Calendar.HOUR_OF_DAY).toString(), 2, '0'))
    sb.append(':')
    sb.append(fillLeft(cal.get(Calendar.MINUTE).toString(), 2, '0'))
    sb.append(':')
    sb.append(fillLeft(cal.get(Calendar.SECOND).toString(), 2, '0'))
    sb.append(' ')
    sb.append("GMT")

    return sb.toString()
  }


/**
 * Manual check that prints sample output to standard error. It shows the current GMT date text,
 * formatFixedDecimals on growing fractions, formatPercentage with and without forced decimals, and
 * formatRate on a value multiplied by 100 each step. That last loop reaches every range of the dot
 * chain, from below 1e-6 to above 1e12.
 */
@JvmStatic
  fun main(argv: Array<String>) {
    System.err.println("TODAY: " + getGMTDateStr(Date()))

    System.err.println("5 decs         '77': " + formatFixedDecimals("77", '.', 5))
    System.err.println("5 decs        '77.': " + formatFixedDecimals("77.", '.', 5))
    System.err.println("5 decs       '77.1': " + formatFixedDecimals("77.1", '.', 5))
    System.err.println("5 decs      '77.12': " + formatFixedDecimals("77.12", '.', 5))
    System.err.println("5 decs     '77.123': " + formatFixedDecimals("77.123", '.', 5))
    System.err.println("5 decs    '77.1234': " + formatFixedDecimals("77.1234", '.', 5))
    System.err.println("5 decs   '77.12345': " + formatFixedDecimals("77.12345", '.', 5))
    System.err.println("5 decs  '77.123456': " + formatFixedDecimals("77.123456", '.', 5))
    System.err.println("5 decs '77.1234567': " + formatFixedDecimals("77.1234567", '.', 5))

    System.err.println("%  0: " + formatPercentage(.05, '.'))
    System.err.println("%  1: " + formatPercentage(.052, '.'))
    System.err.println("%  2: " + formatPercentage(.0525, '.'))
    System.err.println("%  3: " + formatPercentage(.05258, '.'))
    System.err.println("%  4: " + formatPercentage(.052583, '.'))
    System.err.println("% f0: " + formatPercentage(.05, '.', true))
    System.err.println("% f1: " + formatPercentage(.052, '.', true))
    System.err.println("% f2: " + formatPercentage(.0525, '.', true))
    System.err.println("% f3: " + formatPercentage(.05258, '.', true))
    System.err.println("% f4: " + formatPercentage(.052583, '.', true))

    var rateToPrint = 3.3333333333333334e-24
    while (rateToPrint < 10000000000000000000.0) {
      System.err.println(" formatRate: " + rateToPrint + " -> " + formatRate(rateToPrint, '.'))
      rateToPrint *= 100.0
    }
  }

/**
 * Right-aligns str in width characters by prepending fillChar. A str that is already at least
 * width long is cut to its first width characters, so fillLeft("12345", 3, '0') gives "123". Null
 * counts as empty and gives width fill characters.
 */
@JvmStatic
  fun fillLeft(str: String?, width: Int, fillChar: Char): String {

    if (str == null) {
      return getNLengthString(width, fillChar)
    }
    val strLen = str!!.length
    val s: String
    if (strLen >= width) {
      s = str!!.substring(0, width)
    } else {
      s = getNLengthString(width - strLen, fillChar) + str
    }

    return s
  }

/**
 * Left-aligns by appending fill. Longer input is likewise cut to its first width characters, and
 * null gives width fill characters. formatFixedDecimals uses it to pad fraction digits with '0'.
 */
@JvmStatic
  fun fillRight(str: String?, width: Int, fillChar: Char): String {

    if (str == null) {
      return getNLengthString(width, fillChar)
    }
    val strLen = str!!.length
    val s: String
    if (strLen >= width) {
      s = str!!.substring(0, width)
    } else {
      s = str!! + getNLengthString(width - strLen, fillChar)
    }

    return s
  }


/**
 * Null-tolerant equality: two nulls match, one null does not, and otherwise String equality
 * decides.
 */
@JvmStatic
  fun areStringsIdentical(s1: String?, s2: String?): Boolean {

    if (s1 == null && s2 == null) {
      return true
    } else if (s1 == null || s2 == null) {
      return false
    } else {
      return s1 == s2
    }
  }

/**
 * Returns field n, counting from 0, between delimiters, or "" when the string has fewer fields.
 * Each pass before n moves lastDelimIndex just past the next delimiter, so ("a/b/c", '/', 1) skips
 * "a/" and returns "b". A delimiter as the last character also ends with "", so ("a/b/", '/', 2)
 * gives "". A negative n never matches and returns "" once the delimiters run out.
 */
@JvmStatic
  fun fieldIndex(str: String, delimiter: Char, n: Int): String {
    var thisDelimIndex = str.indexOf(delimiter)
    var currentField = 0
    var lastDelimIndex = 0
    var nextDelimIndex = 0
    val str = str
    val strLen = str.length
    val value = ""

    do {
      if (currentField == n) {
        nextDelimIndex = str.indexOf(delimiter, lastDelimIndex)
        val s: String
        if (nextDelimIndex >= 0) {
          s = str.substring(lastDelimIndex, nextDelimIndex)
        } else {
          s = str.substring(lastDelimIndex, strLen)
        }
        return s
      } else {
        nextDelimIndex = str.indexOf(delimiter, lastDelimIndex)
        if (nextDelimIndex < 0) {
          return ""
        }
        currentField++
        lastDelimIndex = nextDelimIndex + 1
        if (lastDelimIndex >= strLen) {
          return ""
        }
      }
    } while (true)
  }

/**
 * Counts delimiters plus one, so "" has 1 field and "a,b," has 3; null has 0.
 * looksLikeEmailAddress uses this to require exactly one '@'.
 */
@JvmStatic
  fun countFields(str: String?, delimiter: Char): Int {
    if (str == null) {
      return 0
    }
    var count = 0
    val str = str

    var thisIndex = -1

    do {
      count++
      thisIndex = str.indexOf(delimiter, thisIndex + 1)
    } while (thisIndex >= 0)

    return count
  }

/**
 * Sorts in place, ascending by String.compareTo, which compares UTF-16 code units. So upper-case
 * ASCII letters sort before lower-case ones. An empty or one-element array is left alone because
 * first < last fails.
 */
@JvmStatic
  fun sortStringArray(array: Array<String>) {
    quicksortAscending(array, 0, array.size - 1)
  }

  /**
   * Recurses on both sides of the index returned by partitionAscending. The right side starts at
   * that index, not one past it, because the index marks the start of the upper part rather than
   * the pivot's final slot.
   */
  private fun quicksortAscending(array: Array<String>, first: Int, last: Int) {
    var piv_index = 0

    if (first < last) {
      piv_index = partitionAscending(array, first, last)

      quicksortAscending(array, first, piv_index - 1)
      quicksortAscending(array, piv_index, last)
    }
  }

  /**
   * Hoare-style partition around the middle element's value. The inner scans stop at elements not
   * below and not above the pivot, then swap them. When first passes last, every element before
   * first compares at most equal to the pivot and every element from first on compares at least
   * equal. first is therefore returned as the split point.
   */
  private fun partitionAscending(array: Array<String>, first: Int, last: Int): Int {
    var first = first
    var last = last
    val pivot = array[(first + last) / 2]
    var temp: String

    while (first <= last) {
      while (array[first].compareTo(pivot) < 0) {
        first++
      }
      while (array[last].compareTo(pivot) > 0) {
        last--
      }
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
   * Strips out all characters that are not numbers
   */
@JvmStatic
  fun stripNonNumbers(str: String, decimalChar: Char): String {
    // Keeps digits, the first decimalChar, and a minus sign that comes before anything else kept.
    // Everything else is dropped, including grouping separators and any later decimal characters.
    // With '.', "$ 1,234.56" gives "1234.56" and "1.2.3" gives "1.23". A '-' as the very last
    // character also makes the result negative: "12.50-" gives "-12.50".
    var str = str
    if (decimalChar == ',' && str.indexOf('\uFFAC') >= 0) {
      // These sneak in sometimes and throw things off
      str = str.replace('\uFFAC', ',') // (char)0xFFAC is a weird sneaky comma-like thingy that shows up
    }
    val sb = StringBuffer("")
    val strLen = str.length
    var gotDec = false
    var firstChar = true
    val length = str.length
    for (i in 0 until length) {
      val ch = str[i]
      if (ch >= '0' && ch <= '9') {
        sb.append(ch)
        firstChar = false
      } else if ((ch == decimalChar) && !gotDec) {
        gotDec = true
        sb.append(ch)
        firstChar = false
      } else if (ch == '-' && firstChar) {
        sb.append(ch)
        firstChar = false
      } else if (ch == '-' && i == str.length - 1 && sb[0] != '-') {
        // A trailing minus sign also marks a negative number
        sb.insert(0, '-')
      }
    }
    return sb.toString()
  }

/**
 * True only for a non-empty trimmed string of ASCII digits. Signs, decimal points and grouping
 * characters make it false, so "-5" and "1,000" are not integers here.
 */
@JvmStatic
  fun isInteger(str: String): Boolean {
    var ch: Char
    val str = str.trim()
    var allIntegers = false

    if (str.length > 0) { allIntegers = true }
    // Every character must be a digit
    for (i in str.length - 1 downTo 0) {
      ch = str[i]
      if (ch >= '0' && ch <= '9') {
        continue
      }
      allIntegers = false

      break
    }
    return allIntegers
  }

/**
 * Same as isAllNumber(str, false), so no minus sign is allowed.
 */
@JvmStatic
  fun isAllNumber(str: String): Boolean {
    return isAllNumber(str, false)
  }

/**
 * Unlike isInteger, this does not trim. sz counts the characters other than an allowed leading
 * minus. So "-" alone and "" both give false, while "-12" gives true when the sign is allowed.
 */
@JvmStatic
  fun isAllNumber(str: String, allowLeadingMinusSign: Boolean): Boolean {
    var ch: Char
    var allDigits = false
    var sz = str.length
    // Every character must be a digit, apart from an optional leading minus sign
    for (i in str.length - 1 downTo 0) {
      ch = str[i]
      if (i == 0 && allowLeadingMinusSign && ch == '-') {
        sz--
        continue
      }
      if (ch >= '0' && ch <= '9') {
        continue
      }
      return false
    }
    allDigits = sz > 0
    return allDigits
  }

/**
 * Checks characters only. Digits, '.' and ',' pass anywhere, in any order or count, and '-' passes
 * in the first position, so both "1,234.5" and "1.234,5" are accepted. An empty string gives
 * false.
 */
@JvmStatic
  fun isNumeric(str: String): Boolean {
    var ch: Char
    var allNums = false
    var sz = str.length
    // Only digits, decimal points and commas are allowed
    for (i in str.length - 1 downTo 0) {
      ch = str[i]
      if (ch >= '0' && ch <= '9' || ch == '.' || ch == ',') {
        continue
      }
      if (i == 0 && ch == '-') {
        // We allow the first char to be a minus
        continue
      }
      return false
    }
    allNums = sz > 0
    return allNums
  }

/**
 * Character check only: a non-empty string of digits and '/' passes, with no check on field count
 * or value ranges.
 */
@JvmStatic
  fun isDate(str: String): Boolean {
    var ch: Char
    var isDate = false
    var sz = str.length
    // Only digits and slashes are allowed
    for (i in str.length - 1 downTo 0) {
      ch = str[i]
      if (ch >= '0' && ch <= '9' || ch == '/') {
        continue
      }
      return false
    }
    isDate = sz > 0
    return isDate
  }

/**
 * Guesses whether '.' or ',' is the decimal separator, trying rules in order. A repeated symbol
 * must be the grouping one, so the other is decimal. No symbol defaults to '.'. A lone symbol with
 * fewer than 4 or at least 7 digits is decimal. With one of each, the later one wins. Then a lone
 * symbol third from the end is decimal, and finally the right-to-left scan below decides.
 * Examples: "1,234,567" gives '.', "1.50" gives '.', "12,50" gives ','.
 */
@JvmStatic
  fun guessDecimalType(currencyString: String): Char {
    var numCommas = 0
    var numDecs = 0
    // number of digits
    var numDigits = 0
    // if we have two in a row
    var lastSym = ' '
    // position of the previous separator, counted from the end
    var lastPosition = 0

    val sz = currencyString.length
    lastPosition = sz
    var ch: Char
    // First count all the commas and decimal points:
    for (i in sz - 1 downTo 0) {
      ch = currencyString[i]
      when (ch) {
        '.' -> {
          numDecs++
        }
        ',' -> {
          numCommas++
        }
      }

      if (ch >= '0' && ch <= '9') {
        numDigits++
      }
    }

    if (numCommas > 1)
      return '.'

    if (numDecs > 1)
      return ','

    if (numCommas == 0 && numDecs == 0)
      return '.'

    if (numDecs + numCommas == 1) {
      // There is one decimal point or comma only
      // With fewer than 4 digits, the separator is taken as the decimal one
      if (numDigits < 4)
        return if (numDecs > 0) '.' else ','
      // With at least 7 digits, the separator is taken as the decimal one as well
      else if (numDigits >= 7)
        return if (numDecs > 0) '.' else ','
    }

    if (numDecs == 1 && numCommas == 1) {
      // There is one decimal point and one comma:
      // whichever comes later is the decimal separator
      return if (currencyString.indexOf('.') > currencyString.indexOf(',')) '.' else ','
    }

    if (sz > 2) {
      ch = currencyString[sz - 3]
      if (ch == '.' && numDecs == 1) {
        // the third-to-last symbol is a decimal point and there is only 1 point
        return ch
      }
      if (ch == ',' && numCommas == 1) {
        return ch
      }
    }

    var digitNum: Int
    var firstSym = '.'
    var gotFirstSym = false

    // Walks right to left. digitNum is the symbol's 1-based position from the end, so 3 means two
    // characters follow it and 4 means three follow. Three following characters mark a thousands
    // group, so the other symbol is returned: "1.000" has '.' at digitNum 4 and gives ','. A
    // symbol equal to the last one seen also marks grouping. If no rule fires, the leftmost symbol
    // found is returned.
    for (i in sz - 1 downTo 0) {
      ch = currencyString[i]
      if (ch == '.' || ch == ',') {
        digitNum = sz - i
        if (ch == lastSym)
          return if (ch == '.') ',' else '.'
        when (digitNum) {
          3                                       // sth.xy or xy,zy
          -> return ch

          4 -> if (ch == '.') {
            // 1.000 or 1000.40
            return if (sz - i == 4) ',' else ch
          } else if (ch == ',') {
            // 1,000 or 1000,040
            return if (sz - i == 4) '.' else ch
          }
        }
        lastSym = ch
        lastPosition = digitNum               // for next iteration, in which we might see the thousands separator
        firstSym = ch
      }
    }

    return firstSym
  }

/**
 * Decodes form-encoded text as UTF-8, so '+' becomes a space and %XX sequences become bytes. A
 * malformed % escape makes URLDecoder throw IllegalArgumentException.
 */
@JvmStatic
  fun decodeURL(str: String): String {
    var s: String = ""
    try {
      if (true) {
        s = URLDecoder.decode(str, StandardCharsets.UTF_8)
      } else {
        throw UnsupportedEncodingException()
      }
    } catch (e: UnsupportedEncodingException) {
      s = URLDecoder.decode(str)
    }
    return s
  }

/**
 * Form-encodes as UTF-8. Spaces become '+' and reserved characters such as '&' and '=' become %XX,
 * so values can sit inside the query strings built by formatURLParameters.
 */
@JvmStatic
  fun encodeURL(str: String?): String {
    return URLEncoder.encode(str, StandardCharsets.UTF_8)
  }

/**
 * Turns backslash-n into a newline and backslash-t into a tab. A backslash before any other
 * character yields that character alone, so a doubled backslash becomes one. A lone backslash at
 * the very end is kept.
 */
@JvmStatic
  fun decode(str: String): String {
    val len = str.length
    val sb = StringBuffer(str.length)
    var currPos = 0
    while (currPos < len) {
      var ch = str[currPos]
      if (ch == '\\') {
        currPos++
        if (currPos >= len) {
          sb.append(ch)
          break
        }
        ch = str[currPos]
        if (ch == 'n')
          sb.append('\n')
        else if (ch == 't')
          sb.append('\t')
        else
          sb.append(ch)
      } else {
        sb.append(ch)
      }
      currPos++
    }
    return sb.toString()
  }

/**
 * Escapes only tab and newline as backslash sequences; every other character, backslash included,
 * is copied unchanged.
 */
@JvmStatic
  fun encode(str: String): String {
    val sb = StringBuffer("")
    var ch = ' '
    val length = str.length

    for (i in 0 until length) {
      ch = str[i]

      if (ch == '\t') {
        sb.append("\\t")
      } else if (ch == '\n') {
        sb.append("\\n")
      } else {
        sb.append(ch)
      }
    }
    return sb.toString()
  }

/**
 * Keeps ASCII letters, digits, '_' and '-', and rewrites any other character as '.', its UTF-16
 * code in decimal, and '-'. So "a b" becomes "a.32-b". Because '.' itself is always encoded, every
 * '.' in the output starts an escape.
 */
@JvmStatic
  fun convertToFileName(str: String): String {
    val sb = StringBuffer("")
    var ch = ' '
    val length = str.length
    for (i in 0 until length) {
      ch = str[i]
      if (
        ch >= 'A' && ch <= 'Z' ||
        ch >= 'a' && ch <= 'z' ||
        ch >= '0' && ch <= '9' ||
        ch == '_' || ch == '-') {
        sb.append(ch)
      } else {
        // It's not one of the simple characters which do not need encoding,
        // so place a period ('.') which signifies the conversion, followed
        // by the integer value of the character, followed by a dash.
        sb.append('.')
        // ch.toInt() gives the character's code, so append receives an Int and writes its digits,
        // not the character.
        sb.append(ch.toInt())
        sb.append('-')
      }
    }
    return sb.toString()
  }

/**
 * Picks the dot chain only for '.' and the comma chain for any other character. The chain is
 * walked with the magnitude, so a negative amount gets the same decimals as its positive
 * counterpart.
 */
@JvmStatic
  fun getAppropriateRateFormat(amount: Double, decimalChar: Char): DecimalFormat? {
    val range: DoubleRange?

    if (decimalChar == '.')
      range = biggestRateFormatRangeDot
    else
      range = biggestRateFormatRangeComma

    return range!!.formatForValue(Math.abs(amount))
  }

/**
 * Formats rate with the range format for its size, keeping the sign. Example: 1234.5678 falls in
 * the range starting at 100 and may show up to 10 decimals. 0.000123 falls in the range starting
 * near 0.0001 and may show up to 16.
 */
@JvmStatic
  fun formatRate(rate: Double, decimalChar: Char): String {
    val appropriateRateFormat = getAppropriateRateFormat(rate, decimalChar)
    return appropriateRateFormat!!.format(rate)
  }

/**
 * Delegates to formatRate, so it uses the same ranges.
 */
@JvmStatic
  fun formatShortRate(rate: Double, decimalChar: Char): String {
    return formatRate(rate, decimalChar)
  }

/**
 * Parse fractional stock prices into double, e.g. "20 7/8" -> 20.875
 */
@JvmStatic
  fun parseFraction(fraction: String, decimalChar: Char): Double {
    // Splits at the first '/'. Text before it may hold a whole part and a numerator separated by a
    // space, and text after it is the denominator. Each piece goes through parseDouble, which
    // substitutes 1.0 for a piece it cannot read, so "x/4" gives 0.25. A zero denominator gives
    // infinity, because double division does not throw. With no '/' after the first character, the
    // whole text is parsed as one number.
    try {
      var denom = 1.0
      var numer = 0.0
      var wholePart = 0.0
      val slashIdx = fraction.indexOf('/')
      if (slashIdx > 0) {
        val s = fraction.substring(0, slashIdx)
        var numerStr = s.trim({ it <= ' ' })
        val spcIndex = numerStr.indexOf(' ')
        if (spcIndex >= 0) {
          val s = numerStr.substring(0, spcIndex)
          wholePart = parseDouble(s.trim({ it <= ' ' }), decimalChar)        // whole number
          val s2 = numerStr.substring(spcIndex + 1)
          numerStr = s2.trim({ it <= ' ' })
        }
        numer = parseDouble(numerStr, decimalChar)                    // numerator
        val s3 = fraction.substring(slashIdx + 1)
        denom = parseDouble(s3.trim({ it <= ' ' }), decimalChar)               // denominator
        return wholePart + numer / denom
      } else {
        return parseDouble(fraction.trim({ it <= ' ' }), decimalChar)
      }
    } catch (e: Exception) {
      return 0.0
    }

  }

/**
 * Unreadable pieces count as 1.0.
 */
@JvmStatic
  fun parseRate(rateStr: String, decimalChar: Char): Double {
    return parseRate(rateStr, 1.0, decimalChar)
  }

/**
 * Tries parseFormula first. If it throws, splits on spaces and sums the pieces: a piece containing
 * '/' goes to parseFraction, any other to parseDouble with defaultRate. "20 7/8" fails as a
 * formula, because 20 and 0.875 are left with no operator between them. It then sums to 20.875.
 * Each unreadable piece adds defaultRate, so two such pieces add it twice.
 */
@JvmStatic
  fun parseRate(rateStr: String, defaultRate: Double, decimalChar: Char): Double {
    var rateStr = rateStr
    try {
      return parseFormula(rateStr, decimalChar)
    } catch (e: Exception) {
    }

    var value = 0.0
    var spcIndex = -1
    var token: String
    var changed = false
    // Trimming first keeps the loop from producing an empty leading token, which would add
    // defaultRate.
    rateStr = rateStr.trim({ it <= ' ' })
    do {
      spcIndex = rateStr.indexOf(' ')
      if (spcIndex >= 0) {
        val s = rateStr.substring(0, spcIndex)
        token = s.trim({ it <= ' ' })
        val s2 = rateStr.substring(spcIndex + 1)
        rateStr = s2.trim({ it <= ' ' })
      } else {
        token = rateStr
        rateStr = ""
      }
      if (token.indexOf('/') >= 0) {
        value += parseFraction(token, decimalChar)
        changed = true
      } else {
        value += parseDouble(token, defaultRate, decimalChar)
        changed = true
      }
    } while (rateStr.length > 0)
    return value
  }

/**
 * Returns 1.0, not zero, when the text holds no readable number.
 */
@JvmStatic
  fun parseDouble(`val`: String, decimalChar: Char): Double {
    return parseDouble(`val`, 1.0, decimalChar)
  }

/**
 * Any exception from parsing gives defaultVal, including text that strips down to nothing.
 */
@JvmStatic
  fun parseDouble(`val`: String, defaultVal: Double, decimalChar: Char): Double {
    var result: Double
    try {
      result = parseDoubleWithException(`val`, decimalChar)
    } catch (e: Exception) {
      result = defaultVal
    }

    return result
  }

/**
 * Strips the text with stripNonNumbers to digits, one decimal character and a sign, then parses it
 * with the matching DecimalFormat. With ',', "1.234,50" strips to "1234,50" and parses as 1234.5.
 * Text without digits strips to "" or a bare sign, and DecimalFormat.parse throws ParseException.
 * parseFormula lets that exception propagate.
 */
@JvmStatic
@Throws(Exception::class)
  fun parseDoubleWithException(`val`: String, decimalChar: Char): Double {
    val doubleValue: Double
    if (decimalChar == '.')
      doubleValue = dotDecimalFormat.parse(stripNonNumbers(`val`, decimalChar)).toDouble()
    else
      doubleValue = commaDecimalFormat.parse(stripNonNumbers(`val`, decimalChar)).toDouble()

    return doubleValue
  }

  /**
   * Multiplies by 100 and formats with formatRate. If the text has a fraction part, or
   * forceDecimal is set, it is then cut to two decimals without rounding; otherwise a whole
   * percentage stays without decimals. With forceDecimal, "5" becomes "5.00". "5.258" becomes
   * "5.25" either way.
   */
  @JvmStatic
  @JvmOverloads fun formatPercentage(value: Double, decimalChar: Char, forceDecimal: Boolean = false): String {
    var value = value
    value *= 100.0
    val sValue = formatRate(value, decimalChar)
    val decimal = sValue.indexOf(decimalChar)
    val s: String
    if (forceDecimal || decimal >= 0)
      s = formatFixedDecimals(sValue, decimalChar, 2)
    else
      s = sValue
    return s
  }

  /**
   * Return a decimal formatted string of a value with an specific number
   * of decimal places.

   * Examples:
   * value: 100.0    numDecimals: 3       result: "100.000"
   * value: 1.56     numDecimals: 2       result: "1.56"
   * value: 1.5679   numDecimals: 2       result: "1.56"
   */
@JvmStatic
  fun formatFixedDecimals(value: String, decimalChar: Char, numDecimals: Int): String {
    // Truncates longer fractions and pads shorter ones with zeros; the private overload below
    // handles each case.
    return formatFixedDecimals(value, decimalChar, numDecimals, true)
  }

/**
 * Pads to at least numDecimals fraction digits but leaves longer fractions untouched. ("1.5679",
 * '.', 2) stays "1.5679", and ("1.5", '.', 3) gives "1.500".
 */
@JvmStatic
  fun formatMinDecimals(value: String, decimalChar: Char, numDecimals: Int): String {
    return formatFixedDecimals(value, decimalChar, numDecimals, false)
  }

/**
 * Works on the text only and never rounds. With exactly numDecimals digits after the decimal
 * character, value is returned unchanged. More digits are cut when truncate is set, and fewer are
 * padded with '0' through fillRight. Text without decimalChar gets the character plus numDecimals
 * zeros. So ("77", '.', 5) and ("77.", '.', 5) both give "77.00000", and a numDecimals of 0 turns
 * "77" into "77.".
 */
@JvmStatic
  private fun formatFixedDecimals(value: String, decimalChar: Char, numDecimals: Int, truncate: Boolean): String {
    val decimal = value.indexOf(decimalChar)
    val s: String
    if (decimal >= 0) {
      val digitsAfter = value.length - decimal - 1
      if (digitsAfter == numDecimals)
      // no work to do, so don't bother
        return value
      else if (digitsAfter > numDecimals) {
        val s1: String

        if (truncate)
          s1 = value.substring(0, decimal + numDecimals + 1)
        else
          s1 = value

        return s1
      } else {
        val s1 = value.substring(0, decimal)
        val sb = StringBuilder(s1)
        sb.append(decimalChar)
        // In this branch fewer than numDecimals digits follow the decimal character, so the min
        // always resolves to value.length.
        sb.append(fillRight(value.substring(decimal + 1, Math.min(decimal + numDecimals + 1, value.length)), numDecimals, '0'))
        val s2 = sb.toString()
        s = s2
      }
    } else {
      val sb = StringBuilder(value)
      sb.append(decimalChar)
      for (ii in 0..numDecimals-1)
        sb.append('0')
      val s1 = sb.toString()
      s = s1
    }

    return s
  }


/**
 * Reads a three-part date and returns epoch milliseconds at 12:00:00 local time. The separator
 * sets the field order: '/' and '-' mean month, day, year, while '.' means day, month, year.
 * Months are 1-based in the text. A year above 1800 is used as is, one below 50 gets 2000 added,
 * and any other gets 1900 added. A missing or unreadable part keeps that field's current value, so
 * text with no separator yields today at noon.
 */
@JvmStatic
  fun parseQuickenDate(date: String): Long {
    val cal = Calendar.getInstance()
    cal.set(Calendar.HOUR_OF_DAY, 12)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    var mo: String? = null
    var day: String? = null
    var year: String? = null

    if (date.indexOf('/') >= 0) {
      mo = fieldIndex(date, '/', 0).trim({ it <= ' ' })
      day = fieldIndex(date, '/', 1).trim({ it <= ' ' })
      year = fieldIndex(date, '/', 2).trim({ it <= ' ' })
    } else if (date.indexOf('.') >= 0) {
      day = fieldIndex(date, '.', 0).trim({ it <= ' ' })
      mo = fieldIndex(date, '.', 1).trim({ it <= ' ' })
      year = fieldIndex(date, '.', 2).trim({ it <= ' ' })
    } else if (date.indexOf('-') >= 0) {
      mo = fieldIndex(date, '-', 0).trim({ it <= ' ' })
      day = fieldIndex(date, '-', 1).trim({ it <= ' ' })
      year = fieldIndex(date, '-', 2).trim({ it <= ' ' })
    }

    // Each field is set in its own try, so one bad part does not stop the others. The same holds
    // for a null part when no separator matched: its !! throws NullPointerException, which the
    // catch absorbs.
    try {
      cal.set(Calendar.MONTH, mo!!.toInt() - 1)
    } catch (e: Exception) {
    }

    try {
      cal.set(Calendar.DATE, day!!.toInt())
    } catch (e: Exception) {
    }

    try {
      var yeari = year!!.toInt()
      if (yeari > 1800)
        cal.set(Calendar.YEAR, yeari)
      else if (yeari < 50)
        cal.set(Calendar.YEAR, yeari + 2000)
      else
        cal.set(Calendar.YEAR, yeari + 1900)
    } catch (e: Exception) {
    }

    return cal.time.time
  }

/**
 * Becomes true once a digit, then one of - * x / +, then another digit appear in that order, with
 * anything allowed in between. "2 - 3" and "3/4" are true, while "-3" and "2-" are false. '^' and
 * parentheses play no part.
 */
@JvmStatic
  fun looksLikeFormula(expr: String): Boolean {
    var gotNum = false
    var gotOp = false
    var gotAnotherNum = false
    val length = expr.length

    for (i in 0 until length) {
      val ch = expr[i]

      if (ch < '0' || ch > '9') {
        if ((ch == minusChar || ch == multChar1 || ch == multChar2 || ch == divChar || ch == plusChar) && gotNum) {
          // if we got "2-" we now probably have a formula
          gotOp = true
        }
      } else {
        gotNum = true
        if (gotOp)
        // if we got "2 + 3" we now definitely have a formula
          return true
      }// this is a number
    }
    return false
  }

  /**
   * In the token lists built by parseFormula, operators and parentheses are Char and values are
   * Double, so a Char check tells them apart.
   */
  private fun isOperator(o: Any): Boolean {
    return o is Char
  }

  /**
   * Only works on + - * x / ^ ( )
   */
@JvmStatic
@Throws(Exception::class)
  fun parseFormula(str: String?, dec: Char): Double {
    // Tokenizes on spaces, operators and parentheses, keeping delimiters as tokens, and builds a
    // list of Double values and Char operators for evaluateFormula. needValue tracks whether a
    // value is expected next. A '-' in that position becomes -1.0 followed by '*', so "2*-3" is
    // read as 2 * -1.0 * 3. Any other token not accepted as an operator here is parsed as a
    // number, so "2(3)" throws on "(".
    val tknzr = StringTokenizer(str, " " + plusChar + minusChar + multChar1 + divChar + multChar2 + leftParenChar + rightParenChar + powChar, true)
    var token: String
    var needValue = true
    val exprVect = ArrayList<Any>()

    while (tknzr.hasMoreTokens()) {
      token = tknzr.nextToken()
      token = token.trim({ it <= ' ' })
      if (token.length <= 0) {
        continue
      }
      if (!needValue && token in "+-/*x^") {
        exprVect.add(token[0])
        needValue = true
      } else if (needValue && token in "-") {
        exprVect.add(-1.0)
        exprVect.add(multChar1)
        needValue = true
      } else if (needValue && token in "(") {
        exprVect.add(token[0])
        needValue = true
      } else if (!needValue && token in ")") {
        exprVect.add(token[0])
        needValue = false
      } else if (token in "+-/*x^") {
        throw Exception("Invalid token: \"$token\", expecting value not operator")
      } else {
        exprVect.add(parseDoubleWithException(token, dec))
        needValue = false
      }
    }

    return evaluateFormula(exprVect)
  }

  /**
   * Evaluates a tokenized formula of values and operator characters,
   * one precedence level at a time.
   */
@Throws(Exception::class)
  private fun evaluateFormula(exprVect: List<Any>): Double {
    // Pushing the list in reverse onto exprStack2 puts the first token on top. Each processFormula
    // pass moves tokens onto exprStack1, which reverses them, and popping back into exprStack2
    // restores left-to-right order for the next pass. A valid expression ends as exactly one
    // Double. "8-3-2" reduces left to right to 3, and "2^3^2" to 64, because powers also group
    // from the left.
    var exprStack1 = Stack<Any>()

    var exprStack2 = Stack<Any>()

    for (ii in exprVect.size - 1 downTo 0)
      exprStack2.push(exprVect[ii])

    // If paren, then we need to do a subproblem
    processFormula(exprStack1, exprStack2, PARENS)

    while (!exprStack1.empty())
      exprStack2.push(exprStack1.pop())
    processFormula(exprStack1, exprStack2, POWERS)

    while (!exprStack1.empty())
      exprStack2.push(exprStack1.pop())
    processFormula(exprStack1, exprStack2, MULT_DIV)

    while (!exprStack1.empty())
      exprStack2.push(exprStack1.pop())
    processFormula(exprStack1, exprStack2, ADD_SUB)

    while (!exprStack1.empty())
      exprStack2.push(exprStack1.pop())

    // More than one item left means values with no operator between them. Nothing left means empty
    // input, or input holding only "()".
    if (exprStack2.size > 1) {
      throw Exception("Invalid numeric expression: Too many tokens!")
    } else if (exprStack2.size < 1) {
      throw Exception("Invalid numeric expression: not enough tokens!")
    }

    var result = 0.0
    val o1 = exprStack2.pop()
    if (o1 is Double)
      result = o1
    else
      throw Exception("Invalid numeric expression: \"$o1\"")

    return result
  }

  /**
   * Run the operation
   */
@Throws(Exception::class)
  private fun processFormula(exprStack1: Stack<Any>, exprStack2: Stack<Any>, precedence: Byte) {

    // One left-to-right pass for a single precedence level; tokens not handled at this level move
    // to exprStack1 unchanged. At an operator of this level, the left operand is the Double on top
    // of exprStack1 and the right operand is the Double on top of exprStack2. The result replaces
    // the left operand, so 8-3-2 folds as (8-3)-2. On the PARENS pass, a '(' collects tokens up to
    // its matching ')' and evaluates them recursively.
    var o1: Any
    var o2: Any
    var o3: Any
    var isOperation: Boolean
    var isGrouping: Boolean
    var parenDepth: Int
    var exprVect: ArrayList<Any>
    var d1 = 0.0
    var d2 = 0.0

    while (!exprStack2.empty()) {
      o1 = exprStack2.pop()
      isOperation = false
      isGrouping = false

      // Which characters count as operators depends on the level. '+' and '-' wait for the ADD_SUB
      // pass, so multiplication and division bind first, and only '(' is special on the PARENS
      // pass.
      if (precedence == MULT_DIV && (o1 == multChar1 || o1 == multChar2 || o1 == divChar) ||
        precedence == POWERS && o1 == powChar ||
        precedence == ADD_SUB && (o1 == plusChar || o1 == minusChar)) {
        isOperation = true
      } else if (precedence == PARENS && o1 == leftParenChar) {
        isGrouping = true
      }

      if (isGrouping) {
        // recursively calculate parens
        exprVect = ArrayList<Any>()
        // parenDepth counts nested '(' so that only the matching ')' ends the group. Inner
        // parentheses stay in exprVect for the recursive call.
        parenDepth = 1

        while (parenDepth > 0 && !exprStack2.empty()) {
          o3 = exprStack2.pop()
          if (o3 == leftParenChar) {
            exprVect.add(o3)
            parenDepth++
          } else if (o3 == rightParenChar) {
            parenDepth--
            if (parenDepth <= 0)
              break

            exprVect.add(o3)
          } else {
            exprVect.add(o3)
          }
        }
        // Input ran out before the matching ')' was found.
        if (parenDepth != 0)
          throw Exception("Error: unmatched \"" + leftParenChar + "\"")

        // An empty group such as "()" contributes nothing. "2+()" then fails with a missing
        // operand for '+'.
        if (exprVect.size > 0) {
          exprStack1.push(evaluateFormula(exprVect))
        }
      } else if (isOperation) {
        // An operator at the start or end, or next to another operator, has no Double on one side
        // and throws here.
        if (!exprStack1.empty() && exprStack1.peek() is Double) {
          if (!exprStack2.empty() && exprStack2.peek() is Double) {
            if (precedence == POWERS && o1 == powChar) {
              o1 = exprStack2.pop()
              d1 = o1 as Double
              o2 = exprStack1.pop()
              d2 = o2 as Double
              exprStack1.push(Math.pow(d2, d1))
            } else if (precedence == MULT_DIV && (o1 == multChar2 || o1 == multChar1)) {
              o1 = exprStack2.pop()
              d1 = o1 as Double
              o2 = exprStack1.pop()
              d2 = o2 as Double
              exprStack1.push(d2 * d1)
            } else if (precedence == MULT_DIV && o1 == divChar) {
              // just silently refuse to allow a division by 0
              o1 = exprStack2.pop()
              d1 = o1 as Double
              o2 = exprStack1.pop()
              d2 = o2 as Double
              // Example: 5 / 0 is computed as 5 / 0.00001 = 500000.
              if (d1 == 0.0)
                d1 = 0.00001

              exprStack1.push(d2 / d1)
            } else if (precedence == ADD_SUB && o1 == plusChar) {
              o1 = exprStack2.pop()
              d1 = o1 as Double
              o2 = exprStack1.pop()
              d2 = o2 as Double
              exprStack1.push(d2 + d1)
            } else if (precedence == ADD_SUB && o1 == minusChar) {
              o1 = exprStack2.pop()
              d1 = o1 as Double
              o2 = exprStack1.pop()
              d2 = o2 as Double
              exprStack1.push(d2 - d1)
            } else if (o1 == rightParenChar) {
              throw Exception("Error: got unopened grouping end char: $o1")
            } else {
              // this shouldn't happen because it would cause an operation type to be missed
              // we should have previously encountered the same operation, that operation would
              // have removed the one we're looking at, so we will never get here!!!
              exprStack1.push(o1)
            }
          } else {
            throw Exception("Invalid expression: unexpected: \"$o1\"")
          }
        } else {
          throw Exception("Invalid expression: unexpected: \"$o1\"")
        }
      } else {
        // Nothing Special. Just push that value
        exprStack1.push(o1)
      }
    }
  }

  /**
   * Writes an empty string to standard error and has no other effect.
   */
  fun doNothing() {
    System.err.print("")
  }

/**
 * Replaces every non-overlapping literal occurrence, not a regex, scanning on from the end of each
 * match: replacing "aa" in "aaa" with "b" gives "ba". A null or empty replaceWith deletes the
 * matches. Text without a match is returned as the same instance.
 */
@JvmStatic
  fun replaceAll(str: String, toReplace: String, replaceWith: String?): String {
    if (str.indexOf(toReplace) < 0)
      return str

    var ii: Int
    var lastI = 0

    val sb = StringBuilder(str.length)

    do {
      ii = str.indexOf(toReplace, lastI)
      if (ii < 0)
        break

      sb.append(str.substring(lastI, ii))
      if (!isEmpty(replaceWith))
        sb.append(replaceWith)

      lastI = ii + toReplace.length
    } while (true)

    sb.append(str.substring(lastI))
    return sb.toString()
  }

/**
 * Unlike isBlank, a string of spaces does not count as empty.
 */
@JvmStatic
  fun isEmpty(candidate: String?): Boolean {
    return candidate == null || candidate.length == 0
  }

/**
 * True for null, empty, or text made only of Character.isWhitespace characters. The loop scans
 * from the end and stops at the first non-whitespace character.
 */
@JvmStatic
  fun isBlank(candidate: String?): Boolean {
    var index: Int
    var isBlank = true

    if (candidate != null) {
      isBlank = isEmpty(candidate)
      if (!isBlank) {

        index = candidate!!.length - 1
        while (index >= 0 && isBlank) {
          isBlank = Character.isWhitespace(candidate[index])
          index--
        }
      }
    }
    return isBlank
  }

/**
 * Removes everything from the last '.', wherever it is: "a.tar.gz" gives "a.tar". A name without a
 * dot is returned whole.
 */
@JvmStatic
  fun stripExtension(fileName: String): String {
    val pointIdx = fileName.lastIndexOf('.')
    if (pointIdx != -1)
      return fileName.substring(0, pointIdx)
    else
      return fileName
  }

/**
 * Returns the text after the last '.'. There is "" when there is no dot or the name ends with one,
 * and null only for null input.
 */
@JvmStatic
  fun getExtensionFromFilename(fileName: String?): String? {
    if (fileName != null) {
      val s: String
      val pointIdx = fileName!!.lastIndexOf('.')
      if (pointIdx < 0)
        s = ""
      else
        s = fileName!!.substring(pointIdx + 1)
      return s
    } else
      return null
  }


/**
 * Removes every character outside FILENAME_SAFE_CHARS, comparing case-insensitively but keeping
 * the original case. The loop runs from the end, so a deletion never shifts the indexes still to
 * be visited. Null becomes "".
 */
@JvmStatic
  fun stripNonFilenameSafeCharacters(filename: String?): String {
    val sb = StringBuilder(filename ?: "")
    for (i in sb.length - 1 downTo 0) {
      if (FILENAME_SAFE_CHARS.indexOf(Character.toLowerCase(sb[i])) < 0)
        sb.replace(i, i+1, "")
    }
    return sb.toString()
  }

/**
 * Keeps the text after whichever comes later of the last '/' and the last backslash, so mixed
 * separators work. Null is returned as null.
 */
@JvmStatic
  fun stripPath(filename: String?): String? {
    if (filename == null)
      return filename
    val slashIndex = filename.lastIndexOf('/')
    val backSlashIndex = filename.lastIndexOf('\\')
    val s: String
    if (slashIndex < 0 && backSlashIndex < 0)
      s = filename
    else
      s = filename.substring(Math.max(slashIndex, backSlashIndex) + 1)
    return s

  }

/**
 * Maps null to "" and returns any other string as is.
 */
@JvmStatic
  fun getNonNull(str: String?): String {
    var str = str
    if (str == null)
      str = ""
    return str
  }

  /**
   * Returns the chosen string with its first letter set to upper case.
   *
   * @param string The string to capitalize.
   * @return The string with an upper case initial.
   */
@JvmStatic
  fun capitalizeFirst(string: String): String {
    // Upper-cases only the first character and leaves the rest unchanged. An empty string makes
    // substring(1) throw StringIndexOutOfBoundsException.
    val s = string.substring (1)
    return Character.toUpperCase (string [0]) + s
  }

  /**
   * Smallest of three values, used for each cell of the edit-distance table.
   */
  private fun minimum(a: Int, b: Int, c: Int): Int {
    return Math.min(Math.min(a, b), c)
  }

  /**
   * Returns the Levenshtein distance between the given two strings.
   */
@JvmStatic
  fun computeLevenshteinDistance(str1: CharSequence, str2: CharSequence): Int {
    // Fills a table of (str1.length + 1) by (str2.length + 1) cells, where cell [i][j] is the
    // distance between the first i characters of str1 and the first j of str2. Row 0 and column 0
    // hold the cost of inserting or deleting everything. Every other cell takes the cheapest of a
    // deletion, an insertion, or a diagonal match or substitution. "kitten" and "sitting" give 3.
    // Time and memory grow with the product of the lengths.
    val distance = Array<IntArray>(str1.length + 1) { IntArray(str2.length + 1) }
    for (i in 0..str1.length) {
      distance[i][0] = i
    }
    for (j in 1..str2.length) {
      distance[0][j] = j
    }
    for (i in 1..str1.length) {
      for (j in 1..str2.length) {
        distance[i][j] = minimum(distance[i - 1][j] + 1,
          distance[i][j - 1] + 1,
          distance[i - 1][j - 1] + if (str1[i - 1] == str2[j - 1]) 0 else 1)
      }
    }

    return distance[str1.length][str2.length]
  }

/**
 * Adds decoded pairs from a query string to map, allowing an optional leading '?'. Pairs split on
 * '&'. A pair without '=' maps to "", and only the first '=' splits, so "a=b=c" maps a to "b=c". A
 * later repeat of a key overwrites the earlier value: "x=1&y&x=2" leaves x as "2" and y as "".
 * Decoding happens after splitting, so encoded '&' or '=' never split a pair.
 */
@JvmStatic
  fun parseURLParameters(parameterString: String, map: MutableMap<String, String>) {
    var parameterString = parameterString
    if (parameterString.startsWith("?"))
      parameterString = parameterString.substring(1)
    val paramArray = split(parameterString, '&')

    for (str in paramArray) {
      if (str != null) {
        val eqIdx = str.indexOf('=')
        if (eqIdx < 0) {
          map.put(decodeURL(str), "")
        } else {
          val s = str.substring(0, eqIdx)
          val s2 = decodeURL(s)
          val s3 = str.substring(eqIdx + 1)
          map.put(s2, decodeURL(s3))
        }
      }
    }
  }

  /**
   * Form-encodes each key and value and joins them as key=value with '&', in the map's iteration
   * order. A '?' is prepended only when requested and at least one pair was written, so an empty
   * map gives "".
   */
  fun formatURLParameters(parameters: Map<String, String>, includeQuestionMarkIfNonEmpty: Boolean): String? {
    val sb = StringBuilder()

    for (key in parameters.keys) {
      val value = parameters[key]

      if (sb.length != 0)
        sb.append('&')
      sb.append(encodeURL(key))
      sb.append("=")
      sb.append(encodeURL(value))
    }

    if (includeQuestionMarkIfNonEmpty && sb.length > 0)
      sb.insert(0, '?')

    return sb.toString()
  }

  /**
   * Strip off any extraneous characters that may be at the beginning or end of the given string, such as quotes,
   * spaces, and such.
   * @param string
   * @return
   */
@JvmStatic
  fun stripExtraCharacters(string: String?): String? {
    // Trims, then repeatedly removes a quote, apostrophe, space or tab from the front, re-trimming
    // each time, and does the same at the end. Only the edges change: a field like 'abc' wrapped
    // in quotes and spaces becomes abc, while a quote in the middle stays. Null gives "", not
    // null.
    if (string == null)
      return ""
    var str: String = string.trim { it <= ' ' }

    while (str.length > 0 && CHARACTERS_TO_STRIP_FROM_FIELD_EDGES.indexOf(str[0]) >= 0) {
      str = str.substring(1).trim { it <= ' ' }
    }

    while (str.length > 0 && CHARACTERS_TO_STRIP_FROM_FIELD_EDGES.indexOf(str[str.length-1]) >= 0) {
      str = str.substring(0, str.length - 1).trim { it <= ' ' }
    }

    return str
  }

/**
 * Joins with joinString between items; null or empty input gives "", and a single element is
 * returned as is. The separator is added only once the builder holds text, so leading empty
 * strings add no separators. ["", "b"] with "," gives "b", while ["a", ""] gives "a,".
 */
@JvmStatic
  fun join(strings: List<String>?, joinString: String): String {
    if (strings == null)
      return ""
    when(strings.size) {
      0    -> return ""
      1    -> {
        val s = strings.get(0)
        return if (s == null) "" else s
      }
      else ->
      {
        val sb = StringBuilder()
        for (s in strings) {
          if (sb.length != 0)
            sb.append(joinString)
          sb.append(s)
        }
        return sb.toString()
      }
    }
  }

@JvmStatic
  fun looksLikeEmailAddress(email: String?): Boolean {
    if (email == null)
      return false
    val email = email.trim { it <= ' ' }
    if (StringUtils.countFields(email, '@') != 2)
      return false

    val fields = StringUtils.splitIntoList(email, '@')
    if (fields.size != 2)
      return false

    for (field in fields) {
      if (field.indexOf(' ') >= 0)
        return false
    }
    if (StringUtils.isBlank(fields[0]))
      return false
    if (fields[1].length <= 2)
      return false

    return true
  }

/**
 * Joins two path pieces with exactly one '/' at the seam, after dropping trailing slashes from
 * basepath and leading ones from relativePath, and trims each piece. If either piece is empty
 * after that, the other is returned trimmed with no slash added. ("a/", "/b") gives "a/b", ("/",
 * "/b") gives "b", and nulls count as empty.
 */
@JvmStatic
  fun concatenatePaths(basepath: String?, relativePath: String?): String {
    var basepath = basepath ?: ""
    var relativePath = relativePath ?: ""

    while (basepath.endsWith("/"))
      basepath = basepath.substring(0, basepath.length - 1)

    while (relativePath.startsWith("/"))
      relativePath = relativePath.substring(1)

    val combined: String
    if (!StringUtils.isEmpty(basepath) && !StringUtils.isEmpty(relativePath))
      combined = basepath.trim() + "/" + relativePath.trim()
    else
      combined = (basepath + relativePath).trim()

    return combined
  }

/**
 * Prints up to numFrames frames to standard error, starting with the direct caller and moving
 * outward. The loop also stops at the end of the trace, so a large numFrames is fine.
 */
@JvmStatic
  fun printRecentStackFrames(numFrames: Int) {
    val stack = Thread.currentThread().stackTrace
    var ii = 2 // skip first frame called inside Thread class and 2nd call inside this function

    while (ii < stack.size && ii < numFrames + 2) {
      System.err.println("   " + stack[ii])
      ii++
    }

  }

  /**
   * Node of a singly linked list of formats ordered by descending minValue. The init block builds
   * two such lists and keeps only their heads.
   */
  private class DoubleRange(val minValue: Double, val format: DecimalFormat) {
    var nextSmallerRange: DoubleRange? = null

    /**
     * Returns this node's format when value reaches minValue; otherwise it asks the next smaller
     * range. The last node, having no next range, answers for everything left, even values below
     * its 0.0 threshold. Example: 250.0 passes the nodes from 1e12 down to 1e4 and stops at the
     * one starting at 100.
     */
    fun formatForValue(value: Double): DecimalFormat {
      return if (value >= minValue || nextSmallerRange == null) format else nextSmallerRange!!.formatForValue(value)

    }
  }
}
