/*
 * Top-level string helpers for building labels, splitting filenames and paths, turning blank or
 * empty values into null or "", copying to the clipboard, and picking number formats for doubles.
 * The Char.decimalFormatSymbols getter maps a separator character to one of two shared symbol
 * sets, which thresholdFormat and makeFormat use. getFormatterRange picks from a list of
 * FormatterRange objects built once for 0 to 27 decimal places.
 */
package com.zaltaria.util

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

val warningCharacter = "⚠"

internal val dotDecimalSymbols = DecimalFormatSymbols().apply { decimalSeparator = '.'; groupingSeparator=',' }
/**
 * The comma set swaps the grouping separator to '.', so it never matches the decimal separator.
 */
internal val commaDecimalSymbols = DecimalFormatSymbols().apply { decimalSeparator = ','; groupingSeparator='.' }
private val MAX_DOUBLE_DECIMAL_PLACES = 28
internal val DEC_PLACES_PAST_THRESHOLD = 15

/**
 * Uses '.' as the decimal separator, shows up to 28 fraction digits and drops trailing zeros.
 */
internal val thresholdFormat = DecimalFormat("#.#", '.'.decimalFormatSymbols).apply {
    maximumFractionDigits = MAX_DOUBLE_DECIMAL_PLACES
    minimumFractionDigits = 0
}

fun String.copyToClipboard() {
    try {
        Toolkit.getDefaultToolkit()
            .systemClipboard
            .setContents(StringSelection(this), null)
    } catch (e: Exception) {
        AppDebug.ALL.log("Failed to copy text to clipboard: $e")
    }
}

fun String.removingSuffixContaining(charactersToRemove: String): String {
    var baseName = trimEnd()
    // Trims trailing spaces first, then strips listed characters, then trims again: "Name :" with
    // ":" gives "Name".
    while (baseName.isNotEmpty() && baseName.last() in charactersToRemove) {
        baseName = baseName.substring(0, baseName.length - 1)
    }
    return baseName.trimEnd()
}

/**
 * "Name" and "Name:" both become "Name: "; a string already ending in ": " is returned as is.
 */
val String.labelify get() = if (endsWith(": ")) {
    this
} else if (trim().endsWith(":")) {
    "${trim()} "
} else {
    "$this: "
}

/**
 * Return the String as an ellipsis label, IE:
 * "String" -> "String…"
 */
val String.ellipsify get() = if (endsWith("...")) {
    // "Load..." becomes "Load…"; unlike the other branch, this one does not trim.
    dropLast(3) + "…"
} else {
    "${trim()}…"
}

val String.unellipsify get() = removeSuffix("…").removeSuffix("...")

val String.prependWarning get() = "$warningCharacter ${this}"

/**
 * Any character other than ',' gives the dot symbols.
 */
val Char.decimalFormatSymbols get() = if (this == ',') {
    commaDecimalSymbols
} else {
    dotDecimalSymbols
}

val String.countDecimalPlaces: Int? get() {
    val idx = lastIndexOf('.')
    if (idx < 0)
        return null
    // Counts every character after the last '.', trailing zeros included: "3.140" gives 5 - 1 - 1
    // = 3.
    return length - idx - 1
}

/**
 * Returns a copy of this String with the characters which are unsafe in a filename removed,
 * or null if nothing but blanks is left.
 */
val String?.withOnlyFilenameSafeCharacters: String? get() {
    if (this == null) {
        return null
    }
    return StringUtils.stripNonFilenameSafeCharacters(this).nullIfBlank
}

val String.fileExtension: String? get() {
    return StringUtils.getExtensionFromFilename(this).nullIfBlank
}

/**
 * Returns the basename of this filename, essentially the filename under consideration stripped of
 * the extension.
 */
val String.fileBasename: String get() {
    val pointIdx = lastIndexOf('.')
    // An index of 0 keeps dot files whole, so ".bashrc" stays as is, while "a.tar.gz" gives
    // "a.tar".
    if (pointIdx <= 0) {
        return this
    }
    return substring(0, pointIdx)
}

val String.fileWithoutPath: String? get() {
    return StringUtils.stripPath(this)
}

val String.parentPath: String? get() {
    // Trailing slashes are dropped first, so "a/b/" gives "a", "/x" gives "" and "x" gives null.
    val trimmed = trimEnd('/')
    val idx = trimmed.lastIndexOf('/')
    if (idx < 0) {
        return null
    }
    return trimmed.substring(0, idx)
}

val String?.nullIfBlank: String? get() {
    if (this == null || this.isBlank()) {
        return null
    }
    return this
}

val String?.blankIfNull: String get() {
    if (this == null || this.isBlank()) {
        return ""
    } else {
        return this
    }
}

val <T> List<T>?.nullIfEmpty: List<T>? get() {
    if (this == null) {
        return null
    }
    return if (size > 0) this else null
}


internal fun makeFormat(maxDecPlaces: Int, symbols: DecimalFormatSymbols): DecimalFormat {
    val format = DecimalFormat("#.#", symbols)
    format.maximumFractionDigits = maxDecPlaces
    // HALF_UP rounds the exact double 0.125 at two places to "0.13".
    format.roundingMode = RoundingMode.HALF_UP
    return format
}

private val decPlaces = (0 until MAX_DOUBLE_DECIMAL_PLACES).toList()
private val formatters = decPlaces.map { FormatterRange(it) }

/**
 * A limit of zero or less gives the first entry; a limit above 27 gives the last; with no limit,
 * it takes the first entry whose threshold is at most value.
 */
internal fun getFormatterRange(value: Double, maxDecPlaces: Int? = null, fillZeroes: Boolean = false): FormatterRange {
    if (maxDecPlaces != null && maxDecPlaces <= 0) {
        return formatters.first()
    } else if (maxDecPlaces != null) {
        if (fillZeroes) {
            return formatters.find { it.decPlaces == maxDecPlaces } ?: formatters.last()
        } else {
            return formatters.find { it.decPlaces == maxDecPlaces } ?: formatters.last()
        }
    } else {
        return formatters.find { it.threshold <= value } ?: formatters.last()
    }
}
