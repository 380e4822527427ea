/*
 * Keeps the application's user preferences in one key-value table that is loaded from a file or
 * stream and can be written back out. Typed getters and setters store most values as strings
 * ("y"/"n" for booleans, "WxH" for sizes and points, decimal text for numbers) and fall back to a
 * caller-supplied default when a value is missing or does not parse. Derived values such as the
 * locale, decimal character, date and time formats and the resource bundle are computed from
 * stored settings. Some of these are cached in fields that their setters clear. Check-printing
 * profiles and the module list are nested tables that are created and stored the first time they
 * are read. Listeners are held weakly and are notified only when firePreferencesUpdated is called;
 * none of the setters call it.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StreamVector
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getNullIfBlank
import com.pelnovia.apps.md.view.resources.Resources
import java.awt.Dimension
import java.awt.Point
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.ResourceBundle

/**
 * Normally reached through the shared instance from getInstance. Each constructor calls
 * initialize, then reads settings, then pushes the stored locale into the JVM defaults.
 */
class UserPreferences {
    /**
     * Sole backing store for every setting. Nested StreamTable and StreamVector values live inside
     * it under their own keys, and the check-profile and module helpers change those nested tables
     * in place.
     */
    private val prefTable: StreamTable = StreamTable()
    /**
     * Weak references let a listener be garbage collected without calling removeListener. A caller
     * that passes a listener with no other strong reference may therefore find it silently stops
     * being notified.
     */
    private var listeners: MutableList<WeakReference<PreferencesListener>> = ArrayList()

    /**
     * A missing or unreadable file is not an error here. Any Throwable from reading is swallowed,
     * so the object starts with whatever readSettings loaded plus the defaults that settingsLoaded
     * seeds in its finally block.
     */
    constructor(preferencesFile: File?) {
        initialize()
        try {
            readSettings(preferencesFile)
        } catch (e: Throwable) {
            // Stack traces are printed only when Main.DEBUG is set; otherwise the failure leaves
            // no trace.
            if (Main.DEBUG) {
                System.err.println("Error reading preferences: $e")
                e.printStackTrace(System.err)
            }
        }
        // Runs after reading so that a locale stored in the file becomes the JVM default before
        // any formatter or bundle is built.
        updateDefaultLocale()
    }

    /**
     * Unlike the File constructor, this one silently discards only Exceptions, so an Error thrown
     * while reading still propagates to the caller.
     */
    constructor(preferencesStream: InputStream) {
        initialize()
        try {
            readSettings(preferencesStream)
        } catch (_: Exception) {
        }
        updateDefaultLocale()
    }

    var locale: Locale
        /** get the current locale  */
        get() {
            // The stored locale is used only when both country and language are present; either
            // one alone falls back to the JVM default.
            var loc = getSetting(LOCALE_COUNTRY)
            val lang = getSetting(LOCALE_LANGUAGE)
            if ((loc != null) && (lang != null)) {
                // Stored country "uk" is mapped to the ISO code "GB", so country "uk" with
                // language "en" yields en_GB.
                if (loc.equals("uk", ignoreCase = true)) {
                    loc = "GB"
                }
                return Locale.of(lang, loc)
            }
            return Locale.getDefault()
        }
        /** set the current locale  */
        @Synchronized set(loc) {
            // Both parts are written before updateDefaultLocale reads them back through the
            // getter, so the JVM default always follows the new value.
            setSetting(LOCALE_COUNTRY, loc.getCountry())
            setSetting(LOCALE_LANGUAGE, loc.getLanguage())
            updateDefaultLocale()
            // Dropping the cached bundle makes the next getResources call load strings for the new
            // locale.
            resources = null
        }
    /**
     * Cache for getResources; null means the bundle must be loaded again for the current locale.
     */
    private var resources: Resources? = null
    /**
     * Copied from the companion's fixed list when the instance is built, so the list and its order
     * are the same for every instance.
     */
    private val availableLocales: Array<Locale> = availableLocs

    /**
     * Only listeners whose weak reference is still live are called; cleared entries are skipped
     * but stay in the list until removeListener runs. An exception from one listener is caught so
     * the rest are still notified.
     */
    fun firePreferencesUpdated() {
        for (l in listeners.mapNotNull { it.get() }) {
            try {
                l.preferencesUpdated()
            } catch (e: Exception) {
                if (Main.DEBUG) {
                    System.err.println("Exception notifying preference listeners: $e")
                    e.printStackTrace(System.err)
                }
            }
        }
    }

    /** get the thousands separator  */
    val thousandsSeparator: Char
        get() = if (decimalChar == ',') '.' else ','

    /** get the current decimal separate (one char: , or .)  */
    val decimalChar: Char
        get() {
            // A stored value wins even if the locale changes later, because the first derived
            // value is persisted below.
            val charStr = getSetting(DECIMAL_CHAR)
            if (charStr == null) {
                // Formats 1.1 in the current locale and looks for a comma. For example, a German
                // locale gives "1,1", so ',' is chosen; an English locale gives "1.1", so '.' is
                // chosen.
                val fmtStr = NumberFormat.getInstance(locale).format(1.1)
                var theChar = '.'
                if ((fmtStr != null) && (fmtStr.indexOf(',') >= 0)) theChar = ','
                // Persisting the guess makes later calls, and thousandsSeparator, stable without
                // formatting again.
                setSetting(DECIMAL_CHAR, theChar.toString())
                return theChar
            }
            // An empty stored string falls through to '.'; otherwise only the first character
            // counts.
            if (charStr.length>0) return charStr[0]
            return '.'
        }

    /**
     * Returns UTF-8 in every case; no preference is consulted.
     */
    fun getExportCharset(): Charset {
        val charset : Charset = StandardCharsets.UTF_8
        return charset
    }
    /** get the (persisted) balance type for displaying balances in the sidebar  */
    val sideBarBalanceType: BalanceType
        get() {
            // The type is stored as its enum ordinal, so a missing or non-numeric value gives
            // BalanceType.DEFAULT's ordinal before it is converted back through fromInt.
            val balanceSetting = getIntSetting(SIDEBAR_BALANCE_TYPE, BalanceType.DEFAULT.ordinal)
            val type = BalanceType.fromInt(balanceSetting)
            return type
        }

    /** set the (persisted) balance type for displaying balances in the sidebar  */
    fun setSideBarBalanceType(newValue: BalanceType) {
        // Stored as the ordinal number, so reordering BalanceType's constants would change what
        // existing saved values mean.
        setSetting(SIDEBAR_BALANCE_TYPE, newValue.ordinal.toLong())
    }

    var timeFormat: String
        get() {
            // A blank stored format is treated the same as a missing one.
            val v = getNullIfBlank(getSetting(TIME_FORMAT, ""))
            if (v != null) return v

            // fall back to the default Java time format
            try {
                // Only a SimpleDateFormat exposes a pattern through toPattern, so other DateFormat
                // implementations skip straight to the hard-coded fallback.
                val guessedTimeFormatter = DateFormat.getTimeInstance()
                if (guessedTimeFormatter is SimpleDateFormat) {
                    val format = guessedTimeFormatter.toPattern()
                    if (format != null) {
                        // Writing the guess back through the setter persists it and clears
                        // timeFormatter, so later reads return the stored pattern directly.
                        timeFormat = format
                        return format
                    }
                }
            } catch (t: Exception) {
                System.err.println("Warning: unable to guess time format: $t")
            }
            // Reached when the platform formatter is not a SimpleDateFormat or guessing throws.
            return "h:mm a"
        }
        /** will alter all date formats in the context  */
        @Synchronized set(newFormat) {
            // The cached formatter is cleared before the new pattern is stored so that
            // getTimeFormatter rebuilds from the new value.
            timeFormatter = null
            setSetting(TIME_FORMAT, newFormat)
        }
    /**
     * Lazily built by getTimeFormatter from timeFormat and reset to null whenever timeFormat is
     * set.
     */
    private var timeFormatter: DateFormat? = null
    val shortDateFormat: String
        get() {
            // A blank stored value counts as missing and triggers the platform guess below.
            val v = getNullIfBlank(getSetting(DATE_FORMAT))
            if (v != null) return v

            // fall back to the default Java date format
            try {
                // The guessed short pattern is passed through setShortDateFormat, which normalises
                // it, stores it and returns the stored form, so the getter returns exactly what
                // was persisted.
                val guessedFormatter = DateFormat.getDateInstance(DateFormat.SHORT)
                if (guessedFormatter is SimpleDateFormat) {
                    val format = guessedFormatter.toPattern()
                    if (format != null) {
                        // be sure to store back the result
                        return setShortDateFormat(format)
                    }
                }
            } catch (t: Exception) {
                System.err.println("Warning: unable to guess date format: $t")
            }
            // Reached only when the platform formatter is not a SimpleDateFormat or guessing
            // throws; this value is not stored.
            return "MM/dd/yyyy"
        }

    /** will alter all date formats in the context  */
    @Synchronized
    fun setShortDateFormat(newFormat: String): String {
        // Patterns of 10 or more characters after trimming are stored unchanged; shorter ones are
        // rebuilt into a fixed-width day, month and year layout.
        var newFormat = newFormat
        newFormat = newFormat.trim()
        // Clearing the cached formatter makes shortDateFormatter rebuild from the new pattern.
        shortDateFmtCached = null
        if (newFormat.length < 10) {
            var delim = '/'
            var currentPos = 0
            val fields = CharArray(3)
            val newFormatUC = newFormat.uppercase(Locale.getDefault())
            // Each D, M or Y letter marks the kind of its field slot. Any other character moves to
            // the next slot and becomes the separator, so the last separator seen is used
            // throughout.
            for (i in 0..<newFormatUC.length) {
                val ch = newFormatUC[i]
                // Example: "d.M.yy" becomes "D.M.YY", giving slots D, M, Y with '.' as the
                // separator, and is rebuilt as "dd.MM.yyyy". Likewise "M/d/yy" becomes
                // "MM/dd/yyyy".
                when (ch) {
                    'D', 'M', 'Y' -> fields[currentPos] = ch
                    else -> {
                        currentPos++
                        delim = ch
                    }
                }
                // Stopping at the third separator keeps currentPos inside the three-slot array
                // before the next character is written.
                if (currentPos >= 3) break
            }
            val formatSB = StringBuffer(11)
            for (i in fields.indices) {
                when (fields[i]) {
                    'D' -> formatSB.append("dd")
                    'M' -> formatSB.append("MM")
                    'Y' -> formatSB.append("yyyy")
                }
                // The separator goes between slots only, never after the last one.
                if (i < fields.size - 1) {
                    formatSB.append(delim)
                }
            }
            newFormat = formatSB.toString()
        }
        // The normalised form, not the caller's input, is what gets stored and returned.
        setSetting(DATE_FORMAT, newFormat)
        return newFormat
    }

    /**
     * Cache for shortDateFormatter; cleared by setShortDateFormat.
     */
    private var shortDateFmtCached: CustomDateFormat? = null
    /**
     * Built once from shortDateFormat and reused until the date format is changed. Reading it can
     * therefore also store a guessed format on first use.
     */
    val shortDateFormatter: CustomDateFormat
        get() {
            if (shortDateFmtCached != null) return shortDateFmtCached!!
            val dateFormat = shortDateFormat
            if (dateFormat != null) {
                val format = CustomDateFormat(dateFormat)
                shortDateFmtCached = format
                return format
            }
            return CustomDateFormat(this.shortDateFormat)
        }

    /**
     * Built lazily from timeFormat, which may itself persist a guessed pattern, and reused until
     * the timeFormat setter clears it.
     */
    fun getTimeFormatter(): DateFormat {
        if (timeFormatter == null) {
            timeFormatter = SimpleDateFormat(this.timeFormat)
        }
        return timeFormatter!!
    }

    /**
     * Returns the same cached formatter as shortDateFormatter; no separate long pattern is kept.
     */
    val longDateFormatter: CustomDateFormat
        get() = this.shortDateFormatter

    /** get the list of supported locales  */
    fun getAvailableLocales(): Array<Locale> {
        // Always the fixed companion list, independent of the stored locale.
        return availableLocales
    }

    /** updates the default locale in Java  */
    private fun updateDefaultLocale() {
        // Sets the general default plus both FORMAT and DISPLAY categories, so number and date
        // formatting as well as UI text follow the stored locale. A failure is only logged,
        // leaving the previous defaults in place.
        try {
            val loc = locale
            Locale.setDefault(loc)
            Locale.setDefault(Locale.Category.FORMAT, loc)
            Locale.setDefault(Locale.Category.DISPLAY, loc)
        } catch (e: Throwable) {
            AppDebug.ALL.log(e)
        }
    }

    /**
     * No duplicate check is made, so a listener added twice is notified twice per
     * firePreferencesUpdated call.
     */
    fun addListener(l: PreferencesListener) {
        listeners.add(WeakReference(l))
    }

    /**
     * Removes every entry that refers to this exact instance, matched by identity, together with
     * any already-collected entries.
     */
    fun removeListener(l: PreferencesListener) {
        // also drops listeners that have already been garbage collected
        listeners.removeIf { wl ->
            val listener = wl.get()
            (listener == null) || (listener === l)
        }
    }

    /**
     * The GUI resources that match the selected locale, if any
     */
    @Synchronized
    fun getResources(): Resources {
        // The cached bundle is reused until the locale setter clears it.
        if (resources != null) return resources!!
        val loc = locale
        // The loaded bundle must be a Resources subclass for this cast to succeed; it is looked up
        // under the given base name for the current locale.
        val b = ResourceBundle.getBundle("com.pelnovia.apps.md.view.resources.Resources", loc) as Resources
        b.setLocale(loc)
        resources = b
        return b
    }

    /**
     * The table is emptied before reading, so settings absent from the stream are gone rather than
     * kept from before. settingsLoaded runs even if reading fails, while the exception still
     * reaches the caller.
     */
    @Throws(Exception::class)
    private fun readSettings(prefStream: InputStream) {
        try {
            prefTable.clear()
            prefTable.readFrom(prefStream)
        } finally {
            settingsLoaded()
        }
    }

    /**
     * Empties the contents of the current preferences table, and re-loads them from the given File.
     */
    @Throws(Exception::class)
    fun readSettings(prefFile: File?) {
        // Same clear-then-read order as the stream version. The finally block seeds home-page
        // defaults even after a failed read, leaving a table with whatever was read plus those
        // defaults.
        try {
            prefTable.clear()
            prefTable.readFromFile(prefFile)
        } finally {
            settingsLoaded()
        }
    }

    /**
     * Writes the contents of this UserPreferences object to the given File.
     */
    @Throws(Exception::class)
    fun writeSettings(prefFile: File?) {
        // Writes the whole table, nested profile and module tables included.
        prefTable.writeToFile(prefFile)
    }

    /**
     * Writes the contents of this UserPreferences object to the given OutputStream.
     */
    @Throws(Exception::class)
    fun writeSettings(prefStream: OutputStream) {
        // Stream counterpart of the File writer, using the same table.
        prefTable.writeTo(prefStream)
    }

    /**
     * A missing, blank or non-string value returns the default, as does any text that
     * SyncRecord.getBoolean maps to null. The "y"/"n" strings written by setSetting(Boolean) are
     * what this reads back.
     */
    fun getBoolSetting(key: String, defaultValue: Boolean): Boolean {
        val b : String? =
            getNullIfBlank(getSetting(key) as? String)
        if (b == null) return defaultValue
        val v : Boolean? = SyncRecord.getBoolean(b)
        return v ?: defaultValue
    }

    /**
     * Any value that is not a whole number in Int range, such as "1.5", "abc" or a number too
     * large for an Int, yields the default rather than an exception.
     */
    fun getIntSetting(key: String, defaultValue: Int): Int {
        val s = getSetting(key)
        if (s != null) {
            val value = s.toIntOrNull()
            return value ?: defaultValue
        }
        return defaultValue
    }

    /**
     * Same rules as getIntSetting but with the Long range.
     */
    fun getLongSetting(key: String, defaultValue: Long): Long {
        val s = getSetting(key)
        if (s != null) {
            val value = s.toLongOrNull()
            return value ?: defaultValue
        }
        return defaultValue
    }

    /**
     * Parses with Kotlin's '.'-based number syntax; setSetting(Double) writes with '.' passed as
     * the separator so the two match.
     */
    fun getDoubleSetting(key: String, defaultValue: Double): Double {
        val s = getSetting(key)
        if (s != null) {
            val v = s.toDoubleOrNull()
            return v ?: defaultValue
        }
        return defaultValue
    }

    /**
     * Returns the stored value only if it is a StreamVector; a string or table under the same key
     * yields the default.
     */
    fun getVectorSetting(key: String, defaultValue: StreamVector?): StreamVector? {
        val v: Any? = prefTable.get(key)
        if (v is StreamVector) return v
        return defaultValue
    }

    /**
     * Same type check as getVectorSetting, but for nested tables.
     */
    fun getTableSetting(key: String, defaultValue: StreamTable?): StreamTable? {
        val v: Any? = prefTable.get(key)
        if (v is StreamTable) return v
        return defaultValue
    }

    /**
     * Reads "WxH" text, so "800x600" gives Dimension(800, 600). A parse failure is swallowed, and
     * if the width part has already parsed it is kept while the height stays at dh.
     */
    fun getSizeSetting(key: String, dw: Int, dh: Int): Dimension {
        var w = dw
        var h = dh
        val s = getSetting(key)
        if (s != null) {
            val dim = s
            try {
                w = StringUtils.fieldIndex(dim, 'x', 0).toInt()
                h = StringUtils.fieldIndex(dim, 'x', 1).toInt()
            } catch (_: Exception) {
            }
        }
        return Dimension(w, h)
    }

    /**
     * Missing or unparsable sizes come back as 0 by 0.
     */
    fun getSizeSetting(key: String): Dimension {
        return getSizeSetting(key, 0, 0)
    }

    /**
     * Uses the same "AxB" layout as sizes, so "10x20" gives Point(10, 20). Any part that fails to
     * parse keeps its default.
     */
    fun getXYSetting(key: String, dx: Int, dy: Int): Point {
        var x = dx
        var y = dy
        val s = getSetting(key)
        if (s != null) {
            val dim = s
            try {
                x = StringUtils.fieldIndex(dim, 'x', 0).toInt()
                y = StringUtils.fieldIndex(dim, 'x', 1).toInt()
            } catch (_: Exception) {
            }
        }
        return Point(x, y)
    }

    /**
     * Writes the form that getSizeSetting parses, for example "800x600".
     */
    fun setSizeSetting(key: String, sz: Dimension) {
        setSetting(key, "${sz.width}x${sz.height}")
    }
    /**
     * Writes the form that getXYSetting parses, for example "10x20".
     */
    fun setXYSetting(key: String, p: Point) {
        setSetting(key, "${p.x}x${p.y}")
    }

    /**
     * Chosen over the Any? overload whenever the default is typed as a String. A stored non-string
     * value, such as a nested table, counts as missing here.
     */
    fun getSetting(key: String, defaultValue: String?): String? {
        return getSetting(key) ?: return defaultValue
    }

    /**
     * Returns the raw stored object of any type, so tables and vectors come back as they are
     * stored.
     */
    fun getSetting(key: String, defaultValue: Any?): Any? {
        val o = prefTable[key]
        return o ?: return defaultValue
    }

    /**
     * Non-string values, such as nested tables or vectors, come back as null through this
     * accessor.
     */
    fun getSetting(key: String): String? {
        val s = prefTable[key]
        return s as? String
    }

    fun setSetting(key: String, value: String?) {
        prefTable.put(key, value)
    }

    /**
     * Stored as decimal text so that getIntSetting and getLongSetting can parse it back.
     */
    fun setSetting(key: String, value: Long) {
        prefTable.put(key, value.toString())
    }

    /**
     * Formatting is delegated to StringUtils.formatRate with '.' so that getDoubleSetting can
     * parse the stored text.
     */
    fun setSetting(key: String, value: Double) {
        prefTable.put(key, StringUtils.formatRate(value, '.'))
    }

    fun setSetting(key: String, value: StreamTable?) {
        prefTable[key] = value
    }

    fun setSetting(key: String, value: StreamVector?) {
        prefTable[key] = value
    }

    /**
     * "y"/"n" is the encoding read back both by getBoolSetting and by getCheckBoolSetting.
     */
    fun setSetting(key: String, value: Boolean) {
        prefTable.put(key, if (value) "y" else "n")
    }

    /**
     * Reading checkProfiles first creates or tops up the default profiles, so the count reflects
     * that repair.
     */
    fun getCheckProfileCount(): Int {
        val v = this.checkProfiles
        return v!!.size
    }

    /**
     * Returns the default when the index is out of range, the profile is not a Map, or the key is
     * absent. Present values go through toString, so the integer 1 in the voucher profile comes
     * back as "1".
     */
    fun getCheckSetting(profileNum: Int, key: String?, defaultValue: String?): String? {
        val v = this.checkProfiles
        if ((profileNum >= 0) && (profileNum < v!!.size)) {
            val o = v[profileNum]
            if (o !is Map<*, *>) {
                return defaultValue
            }
            val ht = o
            if (ht.containsKey(key)) {
                return ht[key].toString()
            }
            return defaultValue
        }
        return defaultValue
    }


    /**
     * Only the exact string "y" counts as true; any other stored text is false, and an absent
     * value gives the default.
     */
    fun getCheckBoolSetting(profileNum: Int, key: String?, defaultValue: Boolean): Boolean {
        val s = getCheckSetting(profileNum, key, null)
            ?: return defaultValue
        return s == "y"
    }

    /**
     * A stored value that is not a valid Int gives the default rather than throwing.
     */
    fun getCheckIntSetting(profileNum: Int, key: String, defaultValue: Int): Int {
        val s = getCheckSetting(profileNum, key, null)
            ?: return defaultValue
        return try {
            s.toInt()
        } catch (_: Exception) {
            defaultValue
        }
    }

    /**
     * Stored as text so that getCheckIntSetting can parse it back.
     */
    fun setCheckSetting(profileNum: Int, key: String, value: Int) {
        setCheckSetting(profileNum, key, value.toString())
    }

    /**
     * Uses the same "y"/"n" encoding that getCheckBoolSetting compares against.
     */
    fun setCheckSetting(profileNum: Int, key: String, value: Boolean) {
        setCheckSetting(profileNum, key, if (value) "y" else "n")
    }

    /**
     * Never creates a profile. An out-of-range index, or an entry that is not a StreamTable, makes
     * the call do nothing, and a valid one is changed in place inside the stored vector.
     */
    fun setCheckSetting(profileNum: Int, key: String, value: String?) {
        val v = this.checkProfiles
        if ((profileNum >= 0) && (profileNum < v!!.size)) {
            val o = v[profileNum]
            if (o !is StreamTable) {
                return
            }
            val ht = o
            ht[key] = value
        }
    }

    /**
     * Repairs the stored list before returning it. A missing or non-vector value, or an empty
     * vector, is replaced with the three defaults; a vector holding one or two entries gets a
     * single voucher profile appended. For example, a stored list holding standard and
     * checks_with_stubs grows to three.
     */
    private val checkProfiles: StreamVector?
        get() {
            val o : Any? = prefTable.get(CHECK_PRINTER_CONFIGS)
            if (o is StreamVector) {
                val v = o
                if (v.isEmpty()) {
                    initCheckPrinterConfigs()
                }
                else if (v.size<3) {
                    addVoucherCheckSettings(v)
                }
            }
            else initCheckPrinterConfigs()
            // Read again after any repair because initCheckPrinterConfigs stores a new vector; the
            // literal key is the same string as CHECK_PRINTER_CONFIGS.
            return prefTable.get("print.profiles") as StreamVector?
        }

    /**
     * Appends to the list passed in; its display name comes from getResources, so this loads the
     * resource bundle for the current locale.
     */
    private fun addVoucherCheckSettings(checkList: StreamVector) {
        var cfg: StreamTable
        cfg = StreamTable()
        cfg.put("print.checks_per_page", 1)
        cfg.put("print.check_type", "voucher_checks")
        val res = getResources()
        cfg.put("print.config_name", res.getString("voucher_checks"))
        checkList.addElement(cfg)
    }

    /**
     * The standard profile copies any existing top-level print margin and position settings and
     * falls back to fixed values for those not stored. The other two profiles get only a type,
     * checks-per-page and a localised name.
     */
    private fun initCheckPrinterConfigs() {
        val newConfigs = StreamVector()
        var cfg: StreamTable
        cfg = StreamTable()
        cfg.put("print.check_type", "standard")
        cfg.put("print.checks_per_page", "3")
        var res = getResources()
        cfg.put("print.config_name", res.getString("standard"))
        cfg.put("print.top-margin", getSetting("print.top-margin", "0"))
        cfg.put("print.bottom-margin", getSetting("print.bottom-margin", "50"))
        cfg.put("print.left-margin", getSetting("print.left-margin", "0"))
        cfg.put("print.right-margin", getSetting("print.right-margin", "0"))
        cfg.put("print.dateloc.x", getSetting("print.dateloc.x", "162"))
        cfg.put("print.dateloc.y", getSetting("print.dateloc.y", "19"))
        cfg.put("print.payeeloc.x", getSetting("print.payeeloc.x", "25"))
        cfg.put("print.payeeloc.y", getSetting("print.payeeloc.y", "42"))
        cfg.put("print.memoloc.x", getSetting("print.memoloc.x", "16"))
        cfg.put("print.memoloc.y", getSetting("print.memoloc.y", "85"))
        cfg.put("print.amountnumloc.x", getSetting("print.amountnumloc.x", "165"))
        cfg.put("print.amountnumloc.y", getSetting("print.amountnumloc.y", "43"))
        cfg.put("print.amounttextloc.x", getSetting("print.amounttextloc.x", "10"))
        cfg.put("print.amounttextloc.y", getSetting("print.amounttextloc.y", "55"))
        newConfigs.addElement(cfg)
        cfg = StreamTable()
        cfg.put("print.checks_per_page", "3")
        cfg.put("print.check_type", "checks_with_stubs")
        res = getResources()
        cfg.put("print.config_name", res.getString("checks_with_stubs"))
        newConfigs.addElement(cfg)
        addVoucherCheckSettings(newConfigs)
        // Replaces whatever was stored under this key with the new three-entry list.
        prefTable["print.profiles"] = newConfigs
    }

    /**
     * returns an array of strings representing the Module IDs of any modules installed to this Pelnovia instance
     */
    val moduleIDs: Array<String>
        get() {
            // Reading this creates and stores an empty module table if none exists.
            val moduleTable = modules
            return moduleTable.keyArray
        }

    /**
     * returns the StreamTable holding the info for the given Module ID, creating and storing an empty one
     * if there is none yet
     */
    fun getModuleInfo(moduleID: String): StreamTable {
        // An entry that is missing, or that is not a StreamTable, is replaced by a new empty
        // table, so the caller always gets a stored table it can change in place.
        val moduleTable = modules
        val o = moduleTable[moduleID]
        if ((o != null) && (o is StreamTable)) {
            return o
        }
        val moduleInfo = StreamTable()
        moduleTable[moduleID] = moduleInfo
        return moduleInfo
    }

    /**
     * Any read through this accessor can write to prefTable, because a missing or wrongly typed
     * entry is replaced by an empty table.
     */
    private val modules: StreamTable
        get() {
            var moduleTable = prefTable[GEN_FMODULE_LIST]
            if ((moduleTable != null) && (moduleTable is StreamTable)) return moduleTable
            moduleTable = StreamTable()
            prefTable[GEN_FMODULE_LIST] = moduleTable
            return moduleTable
        }

    /**
     * A new module gets a table with its id and verify flag. An existing entry keeps its other
     * keys and has only id and verify overwritten.
     */
    fun addModule(moduleID: String, verifySig: Boolean) {
        val moduleTable = modules
        if (!moduleTable.containsKey(moduleID)) {
            val moduleInfo = StreamTable()
            moduleInfo.put("id", moduleID)
            moduleInfo.put("verify", verifySig)
            moduleTable[moduleID] = moduleInfo
        } else {
            val moduleInfo = moduleTable[moduleID] as StreamTable?
            moduleInfo!!.put("id", moduleID)
            moduleInfo.put("verify", verifySig)
        }
    }

    /**
     * Removing an absent ID does nothing.
     */
    fun removeModule(moduleID: String) {
        val moduleTable = modules
        if (moduleTable.containsKey(moduleID)) {
            moduleTable.remove(moduleID)
        }
    }

    /**
     * Runs first in each constructor so that reading starts from an empty table and an empty
     * listener list.
     */
    protected fun initialize() {
        prefTable.clear()
        listeners = ArrayList()
    }

    /**
     * Unless GUI_VIEW_CFGRD is stored as true, the left and right home-page item lists are
     * overwritten with fixed defaults. Nothing here sets that flag, so the lists are rewritten on
     * each load until something else stores it as true.
     */
    private fun settingsLoaded() {
        if (!getBoolSetting(GUI_VIEW_CFGRD, false)) {
            var sv = StreamVector()
            sv.add("internal.bank_accts")
            sv.add("internal.cc_accts")
            sv.add("internal.invst_accts")
            sv.add("internal.asset_accts")
            sv.add("internal.liability_accts")
            sv.add("internal.loan_accts")
            sv.add("internal.networth")
            sv.add("internal.exch_rates")
            setSetting(GUI_VIEW_LEFT, sv)
            sv = StreamVector()
            sv.add("internal.reminders")
            sv.add("internal.calendar")
            sv.add("internal.shortcuts")
            sv.add("internal.versions")
            sv.add("internal.stock_prices")
            setSetting(GUI_VIEW_RIGHT, sv)
        }
    }

    /**
     * Return the current backup option selected.
     */
    val backupOption: BackupOption
        get() {
            // The newer key takes priority, and the older key is consulted only when the newer one
            // is absent. When both are absent, null is passed to forPreferenceValue.
            var scheme = getSetting(BACKUP_BACKUP_TYPE)
            if (scheme == null) {
                // fetch the old setting
                scheme = getSetting(BACKUP_BACKUP_TYPE_OLD)
            }
            return BackupOption.forPreferenceValue(scheme)
        }

    fun setBackupOption(backupOption: BackupOption) {
        // Writes only the newer key; any value left under the older key is ignored from then on,
        // because the newer key now exists.
        setSetting(BACKUP_BACKUP_TYPE, backupOption.preferenceValue)
    }

    /**
     * Number of unique backups to keep. -1 means infinite.
     */
    fun getNumUniqueBackupDaysToKeep(): Int {
        // a stored value that is not a number means infinite
        val destroyNumStr = getSetting(BACKUP_DESTROY_NUMBER) ?: ""
        // Any non-empty text that StringUtils.isAllNumber rejects is read as -1, meaning keep all
        // backups.
        if ((destroyNumStr.isNotEmpty())
            && (!StringUtils.isAllNumber(destroyNumStr, true))
        ) {
            return BACKUP_DESTROY_NUMBER_INFINITY
        }

        // Missing or empty text gives 5. Values of -1 or any positive number are kept, while 0 or
        // anything below -1 also gives 5. For example, "10" gives 10, "0" gives 5 and "-7" gives
        // 5, while "-1" gives -1 whether or not the check above accepts it.
        val keepNumberUniqueBackupDays = getIntSetting(BACKUP_DESTROY_NUMBER, BACKUP_DESTROY_NUMBER_DEFAULT)
        return if (keepNumberUniqueBackupDays >= BACKUP_DESTROY_NUMBER_INFINITY
            && keepNumberUniqueBackupDays != 0
        ) {
            keepNumberUniqueBackupDays
        } else {
            BACKUP_DESTROY_NUMBER_DEFAULT
        }
    }

    /**
     * Applies the same rule as the getter before storing. For example, 0 or -3 is stored as 5,
     * while -1 and 7 are stored as given.
     */
    fun setNumUniqueBackupDaysToKeep(keepNumberUniqueBackupDays: Int) {
        val valueToUse = if (keepNumberUniqueBackupDays >= BACKUP_DESTROY_NUMBER_INFINITY
            && keepNumberUniqueBackupDays != 0
        ) {
            keepNumberUniqueBackupDays
        } else {
            BACKUP_DESTROY_NUMBER_DEFAULT
        }

        setSetting(BACKUP_DESTROY_NUMBER, valueToUse.toLong())
    }


    /**
     * Holds the shared instance together with the persisted key names. Changing any key's string
     * value would leave values already saved under the old name unread.
     */
    companion object {
        @JvmStatic
        fun getInstance(): UserPreferences {
            return getInstance(null)
        }
        @JvmStatic
        fun getInstance(prefsFile: File?): UserPreferences {
            if (userPrefs==null) {
                val f = prefsFile ?: Common.getPreferencesFile()
                val upInstance = UserPreferences(f)
                userPrefs = upInstance
            }
            return userPrefs!!
        }

        /**
         * Set once by getInstance and never cleared here.
         */
        private var userPrefs: UserPreferences? = null

        /** get list of supported locales  */
        private val availableLocs = arrayOf(
                Locale.of("en", "US"),
                Locale.of("en", "GB"),
                Locale.of("en", "AU"),
                Locale.of("fr", "FR"),
                Locale.of("de", "DE"),
                Locale.of("da", "DK"),
                Locale.of("es", "ES"),
                Locale.of("no", "NO"),
                Locale.of("en", "IN"),
                Locale.of("hi", "IN"),
                Locale.of("it", "IT"),
                Locale.of("el", "GR"), Locale.of("pt", "BR"), Locale.of("pt", "PT"), Locale.of("ko", "KR"),
                Locale.of("fa", "IR"),
                Locale.of("ru", "RU"),
                Locale.of("nl", "NL")
        )

        /**
         * Every constant below is a literal key in the persisted table. The PRINT_* position and
         * margin keys are the same strings that initCheckPrinterConfigs copies into the standard
         * profile.
         */
        const val SHOW_FULL_ACCT_PATH: String = "show_full_account_path"
        const val PRINT_STUB_SIZE: String = "print.stub_size"
        const val PRINT_STUB_ACCT_Y: String = "print.stub_acct_y"
        const val PRINT_STUB_ACCT_X: String = "print.stub_acct_x"
        const val PRINT_STUB_CAT_Y: String = "print.stub_cat_y"
        const val PRINT_STUB_CAT_X: String = "print.stub_cat_x"
        const val PRINT_STUB_MEMO_Y: String = "print.stub_memo_y"
        const val PRINT_STUB_MEMO_X: String = "print.stub_memo_x"
        const val PRINT_STUB_AMT_Y: String = "print.stub_amt_y"
        const val PRINT_STUB_AMT_X: String = "print.stub_amt_x"
        const val PRINT_STUB_PAYEE_Y: String = "print.stub_payee_y"
        const val PRINT_STUB_PAYEE_X: String = "print.stub_payee_x"
        const val PRINT_STUB_DATE_Y: String = "print.stub_date_y"
        const val PRINT_STUB_DATE_X: String = "print.stub_date_x"
        const val DEFAULT_CHECK_TYPE: String = "print.default_check_type"
        const val PRINT_CONFIG_NAME: String = "print.config_name"
        const val PRINT_CHECKS_PER_PAGE: String = "print.checks_per_page"
        /**
         * Same string as the literal used by checkProfiles and initCheckPrinterConfigs.
         */
        const val CHECK_PRINTER_CONFIGS: String = "print.profiles"
        const val PRINT_VOUCHER_P_A_Y: String = "print.voucher_payee_address_loc.y"
        const val PRINT_VOUCHER_P_A_X: String = "print.voucher_payee_address_loc.x"
        const val PRINT_VOUCHERPAYEELOC_Y: String = "print.voucher_payee_loc.y"
        const val PRINT_VOUCHERPAYEELOC_X: String = "print.voucher_payee_loc.x"
        const val PRINT_LAST_SELECTED_CHKTYPE: String = "print.last_check_type"
        const val PRINT_RIGHT_MARGIN: String = "print.right-margin"
        const val PRINT_LEFT_MARGIN: String = "print.left-margin"
        const val PRINT_BOTTOM_MARGIN: String = "print.bottom-margin"
        const val PRINT_TOP_MARGIN: String = "print.top-margin"
        const val PRINT_VOUCHERDATELOC_Y: String = "print.voucher_date_loc.y"
        const val PRINT_VOUCHERDATELOC_X: String = "print.voucher_date_loc.x"
        const val PRINT_VOUCHERCATEGORY_X: String = "print.voucher_category.x"
        const val PRINT_VOUCHERCATEGORY_Y: String = "print.voucher_category.y"
        const val PRINT_VOUCHERAMOUNT1NUM_X: String = "print.voucher_amount1_num.x"
        const val PRINT_VOUCHERAMOUNT1NUM_Y: String = "print.voucher_amount1_num.y"
        const val PRINT_VOUCHERACCOUNT_X: String = "print.voucher_account.x"
        const val PRINT_VOUCHERACCOUNT_Y: String = "print.voucher_account.y"
        const val PRINT_VOUCHERMEMO_X: String = "print.voucher_memo.x"
        const val PRINT_VOUCHERMEMO_Y: String = "print.voucher_memo.y"
        const val PRINT_VOUCHERAMOUNT2NUM_X: String = "print.voucher_amount2_num.x"
        const val PRINT_VOUCHERAMOUNT2NUM_Y: String = "print.voucher_amount2_num.y"
        const val PRINT_PAYEELOC_Y: String = "print.payeeloc.y"
        const val PRINT_PAYEELOC_X: String = "print.payeeloc.x"
        const val PRINT_AMOUNTTEXTLOC_Y: String = "print.amounttextloc.y"
        const val PRINT_AMOUNTTEXTLOC_X: String = "print.amounttextloc.x"
        const val PRINT_AMOUNTNUMLOC_Y: String = "print.amountnumloc.y"
        const val PRINT_AMOUNTNUMLOC_X: String = "print.amountnumloc.x"
        const val PRINT_MEMOLOC_Y: String = "print.memoloc.y"
        const val PRINT_MEMOLOC_X: String = "print.memoloc.x"
        const val PRINT_ADDRLOC_Y: String = "print.addrloc.y"
        const val PRINT_ADDRLOC_X: String = "print.addrloc.x"
        const val PRINT_DATELOC_Y: String = "print.dateloc.y"
        const val PRINT_DATELOC_X: String = "print.dateloc.x"
        const val PRINT_BOTH_VOUCHERS: String = "print.both_vouchers"
        const val PRINT_SHOW_ADDRESS: String = "print.show_address"
        const val PRINT_SHOW_MEMO: String = "print.show_memo"
        const val PRINT_CHECK_TYPE: String = "print.check_type"
        const val PRINT_API: String = "print.api"

        const val USE_VAT: String = "gen.use_vat"
        const val HOME_PAGE_MANAGER: String = "gui.home_page_manager"
        const val SPLIT_COL_WIDTHS: String = "gui.split_column_widths"

        /** seek transaction when recording  */
        const val GUI_SEEK_TXN_ON_RECORD: String = "gui.seek_txn_on_record"
        const val GUI_EXPENSERPT_EDATE: String = "gui.expense_report_end_date"
        const val GUI_EXPENSERPT_SDATE: String = "gui.expense_report_start_date"
        const val SPLASH_DELAY: String = "splash_delay"
        const val GUI_NEW_TRANSACTION_ON_RECORD: String = "gui.new_txn_on_record"
        const val GUI_COA_SHOW_ALL: String = "gui.coa_show_all_accounts"
        const val GUI_REC_CREDIT_SORT_ASCENDING: String = "gui.rec_credit_sort_ascend"
        const val GUI_REC_CREDIT_SORT_ORDER: String = "gui.rec_credit_sort_order"
        const val GUI_REC_DEBIT_SORT_ASCENDING: String = "gui.rec_debit_sort_ascend"
        const val GUI_REC_DEBIT_SORT_ORDER: String = "gui.rec_debit_sort_order"
        const val GUI_SORT_ASCENDING: String = "gui.transaction_sort_ascend"
        const val GUI_SORT_ORDER: String = "gui.transaction_sort_order"
        const val GUI_CAT_WIN_ACTIVE: String = "gui.category_window_isopen"
        const val GUI_COA_WIN_ACTIVE: String = "gui.coa_window_isopen"
        /**
         * These end in an underscore, so they are meant to have a further suffix appended rather
         * than be used as full keys.
         */
        const val GUI_CAT_WIN_PREFIX: String = "gui.cat_window_"
        const val GUI_COA_WIN_PREFIX: String = "gui.coa_window_"
        const val GUI_BUDGET_LOC: String = "gui.budget_location"
        const val GUI_BUDGET_SIZE: String = "gui.budget_size"
        const val GUI_REMINDERWIN_LOC: String = "gui.reminder_win_loc"
        const val GUI_REMINDERWIN_SIZE: String = "gui.reminder_win_size"
        const val GUI_BUDGETLISTWIN_LOC: String = "gui.budget_list_location"
        const val GUI_BUDGETLISTWIN_SIZE: String = "gui.budget_list_size"
        const val GUI_VATTXNS_LOC: String = "gui.vattxns_location"
        const val GUI_VATTXNS_SIZE: String = "gui.vattxns_size"
        const val GUI_EXPVATED_LOC: String = "gui.expvated_location"
        const val GUI_EXPVATED_SIZE: String = "gui.expvated_size"
        const val GUI_LOANCALC_LOC: String = "gui.loancalc_location"
        const val GUI_LOANCALC_SIZE: String = "gui.loancalc_size"
        const val GUI_ADDRBOOK_LOC: String = "gui.addrbook_location"
        const val GUI_ADDRBOOK_SIZE: String = "gui.addrbook_size"
        const val GUI_BALRPT_SHOWALL: String = "gui.bal_report_showall"
        const val GUI_BALRPT_CURR: String = "gui.bal_report_currency"
        const val GUI_BALRPT_EDATE: String = "gui.bal_report_end_date"
        const val GUI_TXNRPT_SEL_ACCT: String = "gui.txn_report_account"
        const val GUI_TXNRPT_SUBT: String = "gui.txn_report_subtotal_by"
        const val GUI_TXNRPT_EDATE: String = "gui.txn_report_end_date"
        const val GUI_TXNRPT_SDATE: String = "gui.txn_report_start_date"
        const val GUI_TXNRPT_LOC: String = "gui.txn_report_location"
        const val GUI_TXNRPT_SIZE: String = "gui.txn_report_size"
        const val GUI_TXNXML_LOC: String = "gui.txn_report_location"
        const val GUI_TXNXML_SIZE: String = "gui.txn_report_size"
        const val GUI_UPCOMINGWIN_LOC: String = "gui.upcoming_location"
        const val GUI_UPCOMINGWIN_SIZE: String = "gui.upcoming_size"
        const val GUI_CURRHISTWIN_LOC: String = "gui.currency_hist_location"
        const val GUI_CURRHISTWIN_SIZE: String = "gui.currency_hist_size"
        const val GUI_PRERECONCILE_LOC: String = "gui.prereconcile_location"
        const val GUI_PRERECONCILE_SIZE: String = "gui.prereconcile_size"
        const val GUI_HEAVYLOTPAN_LOC: String = "gui.heavy_lot_location"
        const val GUI_HEAVYLOTPAN_SIZE: String = "gui.heavy_lot_size"
        const val GUI_MEMORIZEGRAPHREPWIN_LOC: String = "gui.mem_graph_rep_location"
        const val GUI_MEMORIZEGRAPHREPWIN_SIZE: String = "gui.mem_graph_rep_size"
        const val GUI_ONEGRAPHREPWIN_LOC: String = "gui.one_graph_rep_location"
        const val GUI_ONEGRAPHREPWIN_SIZE: String = "gui.one_graph_rep_size"
        const val GUI_GRAPHREPSELWIN_LOC: String = "gui.graph_rep_sel_location"
        const val GUI_GRAPHREPSELWIN_SIZE: String = "gui.graph_rep_sel_size"
        const val GUI_REPORT_LOC: String = "gui.report_location"
        const val GUI_REPORT_SIZE: String = "gui.report_size"
        const val GUI_REPORT_TYPE: String = "gui.report_type"
        const val GUI_GRAPH_LOC: String = "gui.graph_location"
        const val GUI_GRAPH_SIZE: String = "gui.graph_size"
        const val GUI_RECONCILE_RECURSE: String = "gui.recursive_reconcile"
        const val GUI_TXN_REC_COL_WIDTHS: String = "gui.reconciler_column_widths"
        const val GUI_INVST_TXN_REC_COL_WIDTHS: String = "gui.reconciler_invst_column_widths"
        const val GUI_SEC_TXN_COL_WIDTHS: String = "gui.security_txn_column_widths"
        const val GUI_LOAN_TXN_COL_WIDTHS: String = "gui.loan_txn_column_widths"
        const val GUI_INVST_TXN_COL_WIDTHS: String = "gui.invst_txn_column_widths"
        const val GUI_CCTXN_COL_WIDTHS: String = "gui.cctxn_column_widths"
        const val GUI_TXN_COL_WIDTHS: String = "gui.txn_column_widths"
        /**
         * The trailing hyphen means this is a prefix that has more text appended, like
         * GUI_SIZE_PREFIX and GUI_LOC_PREFIX below.
         */
        const val GUI_WINDOW_IS_MAX: String = "gui.is_maximized-"
        const val GUI_WINDOW_SIZE: String = "gui.screen_size"
        const val GUI_WINDOW_LOC: String = "gui.screen_location"
        /**
         * Read and, on first use, written by decimalChar.
         */
        const val DECIMAL_CHAR: String = "decimal_character"
        /**
         * Read together with LOCALE_COUNTRY by the locale getter; the stored locale is used only
         * if both are set.
         */
        const val LOCALE_LANGUAGE: String = "locale.language"
        const val LOCALE_COUNTRY: String = "locale.country"
        /**
         * Blank or missing values make timeFormat guess and store a platform pattern.
         */
        const val TIME_FORMAT: String = "time_format"
        /**
         * Holds the normalised pattern written by setShortDateFormat.
         */
        const val DATE_FORMAT: String = "date_format"
        /**
         * Holds a BalanceType ordinal as decimal text.
         */
        const val SIDEBAR_BALANCE_TYPE: String = "sidebar_bal_type"

        const val RESTORE_DESKTOP_AT_START: String = "restore_desktop_on_startup"
        const val BEEP_ON_TXN_CHANGE: String = "beep_on_transaction_change"

        /**
         * If the user does not want to see updates older than a certain version, they
         * can set that as the last version they should see here.  Note that this does *not*
         * include that version.
         */
        const val SUPPRESS_NOTIFICATIONS_UP_TO_BUILD: String = "updater.suppress_until_after"

        /** versions to track, in addition to the current  */
        const val VERSIONS_TO_TRACK: String = "updater.version_to_track"

        /** checks to see if there is a newer version when starting  */
        const val CHECK_VERSION_AT_START: String = "updater.check_version_at_startup"
        const val CONFIRM_TXN_CHANGES: String = "confirm_transaction_changes"

        // --- GUI Colors --- //
        const val GUI_TWO_LINE_TXNS: String = "gui.two_line_transactions"
        const val GUI_CALPASTRMDR_BG: String = "gui.cal_overdue_rmdr_bg"
        const val GUI_CALORMDR_BG: String = "gui.cal_overdue_rmdr_bg"
        const val GUI_CALRMDR_BG: String = "gui.cal_rmdr_bg"

        /** size of the source-list (left-hand), in the main frame, if visible  */
        const val GUI_SOURCE_LIST_WIDTH: String = "gui.source_list_width"

        /** true if the source-list (left-hand) in the main frame should be visible  */
        const val GUI_SOURCE_LIST_VISIBLE: String = "gui.source_list_visible"

        /** ID of the special currency to use in the popup window instead of the selected accounts currency  */
        const val GUI_POPUP_USER_CURR_ID_OVERRIDE: String = "gui.selected_transactions_currencyid"
        const val GUI_DASH_FG: String = "gui.dash_fg"
        const val GUI_DASH_BG2: String = "gui.dash_bg2"
        const val GUI_DASH_BG1: String = "gui.dash_bg1"
        const val GUI_HOMEPG_FG: String = "gui.home_fg"
        const val GUI_HOMEPGALT_BG: String = "gui.home_alt_bg"
        const val GUI_HOMEPG_BG: String = "gui.home_bg"

        /**
         * The background color of the Transaction Editor
         */
        const val GUI_TXN_EDIT_BG: String = "gui.txn_edit_bg"
        const val GUI_TXN_LIST_FUT_2: String = "gui.txn_list_color_fut_2"
        const val GUI_TXN_LIST_FUT: String = "gui.txn_list_color_fut"
        const val GUI_TXN_LIST_C2: String = "gui.txn_list_color2"
        const val GUI_TXN_LIST_C1: String = "gui.txn_list_color1"
        const val GUI_HDR_FG: String = "gui.header_fg"
        const val GUI_HDR_BG: String = "gui.header_bg"
        const val GUI_ACCT_HEADER_BG: String = "gui.acct_header_bg"
        const val GUI_ACCT_HEADER_FG: String = "gui.acct_header_fg"
        const val GUI_NEGATIVE_BAL_FG: String = "gui.negative_bal_fg"
        const val GUI_POSITIVE_BAL_FG: String = "gui.positive_bal_fg"
        const val GUI_TXN_LIST_FG_SEL: String = "gui.txn_list_fgsel"
        const val GUI_TXN_LIST_BG_SEL: String = "gui.txn_list_bgsel"

        // === registration info ====
        const val REG_NAME: String = "reg.name"
        const val REG_EMAIL: String = "reg.email"
        const val REG_ADDRESS1: String = "reg.address1"
        const val REG_ADDRESS2: String = "reg.address2"
        const val REG_CITY: String = "reg.city"
        const val REG_STATE: String = "reg.state"
        const val REG_COUNTRY: String = "reg.country"
        const val REG_ZIP: String = "reg.zip"
        const val REG_PHONE: String = "reg.phone"
        const val REG_CONTACTOK: String = "reg.contactok"

        // === backup prefs
        const val BACKUP_DESTROY_NUMBER: String = "backup.destroy_number"
        /**
         * Sentinel meaning keep all backups; the backup getter and setter accept it along with any
         * positive count.
         */
        private const val BACKUP_DESTROY_NUMBER_INFINITY = -1
        /**
         * Used whenever the stored count is missing, zero or below the sentinel.
         */
        private const val BACKUP_DESTROY_NUMBER_DEFAULT = 5
        const val BACKUP_OPEN_LOCATION: String = "backup.last_browsed"
        const val BACKUP_SAVE_LOCATION: String = "backup.last_saved"
        const val BACKUP_LOCATION: String = "backup.location"
        /**
         * Older key, read by backupOption only when BACKUP_BACKUP_TYPE is absent.
         */
        const val BACKUP_BACKUP_TYPE_OLD: String = "backup.backup_type"
        const val BACKUP_BACKUP_TYPE: String = "backup.scheme"
        const val BACKUP_LOCATION_SELECTED: String = "backup.location_selected"

        // === font prefs
        const val PRINT_FONT_SIZE: String = "print.font_size"
        const val PRINT_FONT_NAME: String = "print.font_name"
        const val CODE_FONT_NAME: String = "code_font"
        const val MONO_FONT_NAME: String = "mono_font"
        const val MAIN_FONT_NAME: String = "main_font"

        // === recent files ====
        const val GEN_RECENT_FILES: String = "gen.recent_files"

        /**
         * The last folder (not file) explicitly browsed for external files.
         */
        const val GEN_LAST_MOD_FILE_DIR: String = "gen.last_ext_file_dir"
        const val GEN_CASE_SENSITIVE_AUTOCOMPLETE: String = "gen.case_sensitive_ac"
        /**
         * Its value is the nested table of per-module tables managed by getModuleInfo, addModule
         * and removeModule.
         */
        const val GEN_FMODULE_LIST: String = "gen.fmodules"
        const val GEN_DONT_BOTHER_REGISTER: String = "gen.dont_bother_register"
        const val GEN_HAS_REGISTERED: String = "gen.has_registered"
        const val GEN_HAS_ACCPT_LICENSE: String = "gen.has_accpt_license"
        const val GEN_HAS_SEEN_LIMIT_MSG: String = "gen.has_seen_limit_msg"
        const val GUI_SHOW_IE_IN_POPUP: String = "gui.show_all_accts_in_popup"
        const val GUI_QUICK_GRAPH_TYPE: String = "gui.quick_graph_type"
        const val SYNC_MOBILE_DATA: String = "sync_mobile_data"
        const val DO_AUTOCOMMITS: String = "do_autocommits"
        const val TXN_MATCH_NUM_DAY_THRESHOLD: String = "net.downloaded_txn_date_window"
        const val CLEAR_CONFIRMED_TXNS: String = "net.clear_confirmed_txns"

        /** automatic downloads  */
        const val NET_AUTO_SYNC: String = "net.auto_download"

        /** preferred browser  */
        const val NET_DEFAULT_BROWSER: String = "net.default_browser"
        const val NET_PROXY_PASS: String = "net.proxy_pass"
        const val NET_PROXY_USER: String = "net.proxy_user"
        const val NET_AUTH_PROXY: String = "net.auth_proxy"
        const val NET_PROXY_PORT: String = "net.proxy_port"
        const val NET_PROXY_HOST: String = "net.proxy_host"
        const val NET_USE_PROXY: String = "net.use_proxy"

        /** currency ID for importing OFX files manually  */
        const val GUI_IMPORT_CURR: String = "gui.import_curr_id"

        /** decimal separate index for importing OFX files manually  */
        const val GUI_IMPORT_DEC_IDX: String = "gui.import_dec_idx"
        const val GUI_IMPORT_DT_FMT_IDX: String = "gui.import_dt_fmt_idx"
        const val GUI_FONT_DIFF: String = "gui.font_increment"

        /**
         * column widths in the transaction search window
         */
        const val GUI_BASIC_TXN_COL_WIDTHS: String = "gui.srch_txn_column_widths"
        const val GUI_HOME_INVERT_RATES: String = "gui.home.invert_rates"
        /**
         * When this is not stored as true, settingsLoaded rewrites GUI_VIEW_LEFT and
         * GUI_VIEW_RIGHT on every load.
         */
        const val GUI_VIEW_CFGRD: String = "gui.home.configured"
        const val GUI_VIEW_UNUSED: String = "gui.home.unused"
        /**
         * Written by settingsLoaded as a StreamVector of item IDs, so read it with
         * getVectorSetting rather than getSetting.
         */
        const val GUI_VIEW_RIGHT: String = "gui.home.righties"
        const val GUI_VIEW_LEFT: String = "gui.home.lefties"
        const val GUI_DASH_ITEM: String = "gui.dashboard.item"
        const val GUI_SEC_SUBTYPE_OTHER: String = "gui.secSubType_other"
        const val GUI_SEC_SUBTYPE_OPTION: String = "gui.secSubType_option"
        const val GUI_SEC_SUBTYPE_CD: String = "gui.secSubType_cd"
        const val GUI_SEC_SUBTYPE_STOCK: String = "gui.secSubType_stock"
        const val GUI_SEC_SUBTYPE_BOND: String = "gui.secSubType_bond"
        const val GUI_SEC_SUBTYPE_MUTUAL: String = "gui.secSubType_mutual"
        const val GUI_HOME_LOAN_EXP: String = "gui.home.loan_expanded"
        const val GUI_HOME_LIABILITY_EXP: String = "gui.home.liability_expanded"
        const val GUI_HOME_ASSET_EXP: String = "gui.home.asset_expanded"
        const val GUI_HOME_CC_EXP: String = "gui.home.cc_expanded"
        const val GUI_HOME_INVST_EXP: String = "gui.home.invst_expanded"
        const val GUI_HOME_BANK_EXP: String = "gui.home.bank_expanded"
        const val GUI_HOME_LOAN_BAL: String = "gui.home.loan_bal_type"
        const val GUI_HOME_LIABILITY_BAL: String = "gui.home.liability_bal_type"
        const val GUI_HOME_ASSET_BAL: String = "gui.home.asset_bal_type"
        const val GUI_HOME_CC_BAL: String = "gui.home.cc_bal_type"
        const val GUI_HOME_INVST_BAL: String = "gui.home.invst_bal_type"
        const val GUI_HOME_BANK_BAL: String = "gui.home.bank_bal_type"
        const val OFX_OBSERVE_BILLPAY_WINDOW: String = "ofx.observe_bp_window"
        const val BILLPAY_COUNTRY: String = "ofx.bp_country"
        const val GUI_REG_WIN_H: String = "gui.reg_win_h"
        const val GUI_REG_WIN_W: String = "gui.reg_win_w"
        const val GUI_REG_WIN_Y: String = "gui.reg_win_y"
        const val GUI_REG_WIN_X: String = "gui.reg_win_x"
        const val GUI_OFX_WIN_ACTIVE: String = "gui.ofx_window_isopen"
        const val GUI_OFX_WIN_H: String = "gui.ofx_window_h"
        const val GUI_OFX_WIN_W: String = "gui.ofx_window_w"
        const val GUI_OFX_WIN_Y: String = "gui.ofx_window_y"
        const val GUI_OFX_WIN_X: String = "gui.ofx_window_x"
        const val IMPORT_DT_FMT_IDX: String = "gen.import_dt_fmt_idx"
        const val IMPORT_DIR: String = "gen.import_dir"
        const val GRAPH_DIR: String = "gen.graph_dir"
        const val REPORT_DIR: String = "gen.report_dir"
        const val PYTHON_DEFAULT_FILE : String = "gen.python_default_file"
        const val PYTHON_DIR: String = "gen.python_dir"
        const val DATA_DIR: String = "gen.data_dir"
        const val GUI_GRAPH_3D: String = "gui.graph_3d"
        const val CURRENT_ACCOUNT_BOOK: String = "current_accountbook"
        const val GEN_SEPARATE_TAX_DATE: String = "gen.separate_tax_date"
        const val CURRENT_THEME: String = "gui.current_theme"
        const val GUI_TICKER_LOC: String = "gui.ticker_loc"
        const val AINT_TO_PROUD: String = "gui.initwin"
        const val OLB_USE_BANK_DATES: String = "olb.prefer_bank_dates"
        const val DETAILS_VIEW_MODE: String = "details_view_mode"
        const val PREFER_AMT_SIGN_TO_TXN_TYPE: String = "prefer_amt_sign_to_txn_type"
        const val STARTUP_ACTION: String = "startup_action"
        const val OPEN_SHORTCUT_OPTION: String = "openin.shortcuts"
        const val SAVE_AUTOMATICALLY: String = "save_periodically"
        const val LAST_APPROVED_EXT_VERSION: String = "confirmedext"
        const val FIRST_DOW: String = "gen.first_dow"
        const val FISCAL_YEAR_START_MMDD: String = "gen.fiscal_year_start_mmdd"
        const val PREPROCESS_DOWNLOADED_TXNS: String = "gen.preprocess_dwnlds"
        /**
         * Default to pass to getBoolSetting together with PREPROCESS_DOWNLOADED_TXNS.
         */
        const val PREPROCESS_DOWNLOADED_TXNS_DEFAULT: Boolean = false

        /**
         * The last budget period used in the budget panel.
         */
        const val LAST_USED_BUDGET_PERIOD: String = "budget.last_used_period"
        const val EXTERNAL_ACCT_BOOK_LIST: String = "external_files"

        const val HIGH_CONTRAST: String = "high_contrast"
        /**
         * A file name rather than a preferences-table key, so it is never looked up in prefTable
         * here.
         */
        const val SUPPRESS_SPLASH_FILENAME : String = "no-splash.txt"

        const val GUI_AUTO_INSERT_DEC: String = "gui.quickdecimal"
        /**
         * Prefixes for per-window keys, meant to have a further suffix appended; values stored
         * under them use the "WxH" and "XxY" forms of setSizeSetting and setXYSetting.
         */
        const val GUI_SIZE_PREFIX: String = "gui.winsize-"
        const val GUI_LOC_PREFIX: String = "gui.winloc-"
    }
}
