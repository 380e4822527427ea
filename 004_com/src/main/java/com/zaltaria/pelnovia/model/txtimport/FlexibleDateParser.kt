package com.zaltaria.pelnovia.model.txtimport

import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import java.util.Collections
import java.util.Locale

/**
 * The FlexibleDateParser object takes a string in one of
 * a variety of formats, and determines the date.
 * The string is split into fields on common delimiters (such as
 * '.', '/', '-', spaces, etc), and each field may be a number or
 * a month name.
 * The years can be entered as 2-digit or 4-digit values.  If a 2-digit
 * year, then a value of 50 or less is interpreted as being in the 2000s,
 * otherwise it's interpreted as in the 1900s. If no year is given, the
 * current year is used unless that puts the date too far in the future,
 * in which case the previous year is used.
 * If the date can't be parsed in the intended field order, the other
 * field orders are tried.
 */
class FlexibleDateParser(
        dateFieldOrder: ImportDateFieldOrder,
        /**
         * the original string that was provided to the parser.
         */
        private val originalString: String) {
    /**
     * gets the field order, as specified in the constructor
     */
    val intendedDateFieldOrder: ImportDateFieldOrder = dateFieldOrder
    private var dateFieldIDs: List<TabularTextImportSpec.DateField>? = null
    /**
     * returns the actual field order that was discerned after parsing
     * the date.  This may differ from the constructed field order if
     * the date being parsed had values outside the typical ranges for
     * the intended field positions.
     * If the date could not be parsed, will return null
     */
    var actualDateFieldOrder: ImportDateFieldOrder? = null
        private set
    /**
     * gets the original values parsed out of the tab string as a list
     */
    val originalValues: List<String?>
    /**
     * returns the date parsed out of the string.  If the dates was null
     * or invalid, will return a 0.  This is a number in the format yyyyMMdd
     */
    var parsedDate: Int = 0

    private var dataFieldValues = mutableListOf<String?>()
    private var day = -1
    private var month = -1
    private var year = -1
    private var monthIndex = -1
    private var yearIndex = -1
    private var dayIndex = -1

    init {
        var orig = originalString
        // All leading and trailing quote characters are stripped, not just one pair, so
        // "\"\"3/4/21\"\"" becomes 3/4/21.
        while (orig.startsWith("\"")) {
            orig = orig.substring(1)
        }
        while (orig.endsWith("\"")) {
            orig = orig.substring(0, orig.length - 1)
        }
        dateFieldIDs = dateFieldOrder.getDateFieldList()
        dataFieldValues = parseDateFields(orig)
        // The copy is taken before readDate(), because readDate() replaces each field it claims
        // with null in dataFieldValues.
        originalValues = Collections.unmodifiableList(ArrayList(dataFieldValues))
        parsedDate = readDate()
        // if parsing was not successful, try the other field orders
        if (parsedDate <= 0) {
            // The intended order was already tried, so it is removed here and only the remaining
            // orders are attempted.
            val otherFieldOrders: MutableList<ImportDateFieldOrder> = ArrayList(ImportDateFieldOrder.allFields())
            otherFieldOrders.remove(dateFieldOrder)
            for (theFieldOrder in otherFieldOrders) {
                // The read*Field() methods return early once their index is set, so the indexes
                // must be cleared before each retry.
                resetFromInitial()
                dateFieldIDs = theFieldOrder.getDateFieldList()
                // The fields are re-split because the previous attempt nulled the ones it claimed.
                dataFieldValues = parseDateFields(orig)
                parsedDate = readDate()
                if (parsedDate > 0) {
                    // found a match
                    break
                }
            }
        }
        // set the actually date field order
        if (parsedDate != 0) {
            // This recomputes the order from the relative field positions and overwrites any value
            // set in readDate(). For example, year at 0, month at 1 and day at 2 gives YMD.
            val yearIsMin = yearIndex < monthIndex
            val monthIsMin = monthIndex < dayIndex
            val dayIsMin = dayIndex < yearIndex
            actualDateFieldOrder = if (yearIsMin) {
                if (monthIsMin) {
                    ImportDateFieldOrder.YMD
                } else if (dayIsMin) {
                    ImportDateFieldOrder.DYM
                } else {
                    ImportDateFieldOrder.YDM
                }
            } else {
                if (!dayIsMin) {
                    ImportDateFieldOrder.MYD
                } else if (monthIsMin) {
                    ImportDateFieldOrder.MDY
                } else {
                    ImportDateFieldOrder.DMY
                }
            }
        }
    }

    private fun resetFromInitial() {
        day = -1
        month = -1
        year = -1
        monthIndex = -1
        yearIndex = -1
        dayIndex = -1
    }

    /**
     * splits the date string into its fields on the date field delimiters
     */
    @Synchronized
    fun parseDateFields(dateStr: String): ArrayList<String?> {
        if (StringUtils.isBlank(dateStr)) {
            return ArrayList()
        }
        val dateStr2 = dateStr.trim { it <= ' ' }
        val len = dateStr2.length
        var thisChar = '\u0000'
        val fieldValues = ArrayList<String?>(3)
        val currentField = StringBuilder()
        for (i in 0 until len) {
            thisChar = dateStr2[i]
            // The apostrophe is a delimiter, so "Jan '21" splits into "Jan" and "21".
            if (DATE_FIELD_DELIMITERS.indexOf(thisChar) >= 0) {
                // matches a date field delimiter
                if (currentField.isNotEmpty()) {
                    // has some field build up so add it
                    fieldValues.add(currentField.toString())
                    currentField.setLength(0)
                }
            } else {
                // not a valid delimiter, so add to the current field token
                // (strip leading spaces)
                if (currentField.isNotEmpty() || !Character.isWhitespace(thisChar)) {
                    currentField.append(thisChar)
                }
            }
        }
        if (currentField.isNotEmpty()) {
            // Interior whitespace that is not a delimiter is kept, but the last field is also
            // trimmed.
            fieldValues.add(currentField.toString().trim { it <= ' ' })
        }
        return fieldValues
    }

    fun readDayField(): Boolean {
        if (dayIndex >= 0) {
            return true
        }
        for (idx in dataFieldValues.indices) {
            val fieldValue = dataFieldValues[idx] ?: continue
            if (!StringUtils.isAllNumber(fieldValue)) {
                continue
            }
            try {
                val intVal = fieldValue.toInt()
                if ((intVal > 0) && (intVal < 32)) {
                    day = intVal
                    dayIndex = idx
                    // Null marks the field as claimed so later readers skip it.
                    dataFieldValues[idx] = null
                    return true
                }
            } catch (nfe: NumberFormatException) {
                // do nothing, recovery is at end of loop
            }
        }
        System.err.println("Unable to find a day-of-month value in the list of date tokens: " + dataFieldValues)
        return false
    }

    fun readYearField(): Boolean {
        if (yearIndex >= 0) {
            return true
        }
        for (idx in dataFieldValues.indices) {
            val fieldValue = dataFieldValues[idx] ?: continue
            if (!StringUtils.isAllNumber(fieldValue)) {
                continue
            }
            try {
                val intVal = fieldValue.toInt()
                // sanity check
                if ((intVal < 0) || (intVal > 3000)) {
                    continue
                }
                // check if this looks like a year
                if (!((intVal in 1900..2999) || (intVal in 0..99))) {
                    // doesn't look like a year, let it go
                    continue
                }
                year = intVal
                yearIndex = idx
                dataFieldValues[idx] = null
                return true
            } catch (nfe: NumberFormatException) {
                System.err.println("Error parsing numeric date(year) field: '" + fieldValue
                        + "' as an integer: " + nfe)
            }
        }
        System.err.println("Unable to find a year in the list of date tokens: " + dataFieldValues)
        return false
    }

    /**
     * Looks through the fields to see if we can figure out the month from
     * a string value (such as 'January', 'Febuary', etc), and if so set the
     * month and return true.  Otherwise, return false.
     */
    fun readMonthNameField(): Boolean {
        if (monthIndex >= 0) {
            return true
        }
        for (idx in dataFieldValues.indices) {
            val fieldValue = dataFieldValues[idx] ?: continue
            // skip numeric fields
            if (StringUtils.isAllNumber(fieldValue)) {
                continue
            }
            var monthField = fieldValue.trim { it <= ' ' }.lowercase(Locale.getDefault())
            // keep just first three (such as 'Nov' or 'Dec', then continue
            if (monthField.length > 3) {
                monthField = monthField.substring(0, 3)
            }
            val monthNum = MONTH_NAME_MAP[monthField]
            if (monthNum != null) {
                // successfully parsed the field as a month name
                month = monthNum
                monthIndex = idx
                dataFieldValues[idx] = null
                return true
            }
        }
        return false
    }

    fun readMonthField(): Boolean {
        if (monthIndex >= 0) {
            return true
        }
        for (idx in dataFieldValues.indices) {
            val fieldValue = dataFieldValues[idx] ?: continue
            if (!StringUtils.isAllNumber(fieldValue)) {
                continue
            }   // not all digits
            try {
                val intVal = fieldValue.toInt()
                if (isValidMonth(intVal)) {
                    month = intVal
                    monthIndex = idx
                    dataFieldValues[idx] = null
                    return true
                } else if ((dayIndex >= 0) && isValidMonth(day) && isValidDay(intVal)) {
                    // looks like the current day value is a month, and this new value is a day
                    month = day
                    monthIndex = dayIndex
                    day = intVal
                    dayIndex = idx
                    dataFieldValues[idx] = null
                    return true
                }
            } catch (nfe: NumberFormatException) {
                // do nothing, recovery is at end of loop
            }
        }
        return false
    }

    private fun isValidMonth(intVal: Int): Boolean {
        return (intVal >= 1) && (intVal <= 12)
    }

    private fun isValidDay(intVal: Int): Boolean {
        return (intVal >= 1) && (intVal <= 31)
    }

    /**
     * Returns the date that was parsed.  If the date was invalid
     * or could not be parsed, then 0 is returned.
     * @return a value equivalent to a MDInt
     */
    private fun readDate(): Int {
        // see if one of the fields might be the month name (such as
        // 'Nov', 'November', etc)
        readMonthNameField()
        // try to discern the month, day, and year
        for (fieldType in dateFieldIDs!!) {
            when (fieldType) {
                TabularTextImportSpec.DateField.MONTH -> { readMonthField() }
                TabularTextImportSpec.DateField.DAY -> { readDayField() }
                TabularTextImportSpec.DateField.YEAR -> { readYearField() }
            }
        }
        // The year is optional, but a day and a month are both required.
        if (day <= 0) {
            return 0
        }
        if (month <= 0) {
            return 0
        }
        // fill in missing values using today's date as a reference
        val mmdd = month * 100 + day
        if (year < 0) {
            year = today / 10000
            // The year is guessed from today's date. If that date falls later than today moved
            // forward by this increment, the previous year is used instead.
            val slightlyFutureDate = DateUtil.incrementDate(today, 0, 2, 0)
            val guessedDate = year * 10000 + mmdd
            // don't let the guessed date be a future date
            if (guessedDate > slightlyFutureDate) {
                year--
            }
        } else if (year < 100) {
            // 2-digit year
            year = if (year > 50) {
                1900 + year
            } else {
                2000 + year
            }
        }
        // store date field type in case it's needed
        // (sometimes we try different options, so only override at last step)
        val fieldOrder = ImportDateFieldOrder.valueForYMDIndexes(yearIndex, monthIndex, dayIndex)
        if (fieldOrder != intendedDateFieldOrder) {
            actualDateFieldOrder = fieldOrder
        }
        // For example, year 2024, month 3 and day 15 give 20240315.
        return year * 10000 + mmdd
    }

    companion object {
        private const val DATE_FIELD_DELIMITERS = "./\\?-_ \t'"
        private val MONTH_NAME_MAP = HashMap<String, Int?>()
        /**
         * This is evaluated once, when the class is first used. A process that runs past midnight
         * keeps guessing missing years from that original date.
         */
        private val today = DateUtil.getStrippedDateInt()

        init {
            MONTH_NAME_MAP["january"] = 1
            MONTH_NAME_MAP["february"] = 2
            MONTH_NAME_MAP["march"] = 3
            MONTH_NAME_MAP["april"] = 4
            MONTH_NAME_MAP["may"] = 5
            MONTH_NAME_MAP["june"] = 6
            MONTH_NAME_MAP["july"] = 7
            MONTH_NAME_MAP["august"] = 8
            MONTH_NAME_MAP["september"] = 9
            MONTH_NAME_MAP["october"] = 10
            MONTH_NAME_MAP["november"] = 11
            MONTH_NAME_MAP["december"] = 12
            // also map the three-letter abbreviation of each month name
            for (fullName in ArrayList(MONTH_NAME_MAP.keys)) {
                if (fullName.length > 3) {
                    val s = fullName.substring(0, 3)
                    MONTH_NAME_MAP[s] = MONTH_NAME_MAP[fullName]
                }
            }
        }
    }
}
