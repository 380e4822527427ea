/*
 * Works out, once when the object is first used, the JVM version, OS family, OS version and CPU
 * architecture from system properties and exposes them as read-only flags. Versions are packed
 * into single Ints so callers can compare them with plain integer tests. If any step of the init
 * block throws, the exception is logged and every field not yet assigned keeps its default of
 * false, 0 or unknown.
 */
package com.pelnovia.util

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import java.util.Locale

object Platform {

    private val OS = System.getProperty("os.name").lowercase(Locale.ROOT)
    private val VERSION = System.getProperty("os.version").lowercase(Locale.ROOT)

    @JvmStatic
    var javaVersion: Int = 0 // as a number
        private set
    @JvmStatic
    var osVersion: Int = 0
        private set
    @JvmStatic
    var isUnix: Boolean = false
        private set
    @JvmStatic
    var isWindows: Boolean = false
        private set

    @JvmStatic
    val isOSX: Boolean
        get() = isMac

    @JvmStatic
    var isMac: Boolean = false
        private set
    @JvmStatic
    @get:JvmName("architecture")
    var architecture = Architecture.unknown
        private set

    @JvmStatic
    val isIntel: Boolean
        get() = when (architecture) {
            Architecture.intel32, Architecture.intel64 -> true
            else -> false
        }

    @JvmStatic
    val isArm: Boolean
        get() = when (architecture) {
            Architecture.arm32, Architecture.arm64 -> true
            else -> false
        }

    @JvmStatic
    val isBigSurOrLater: Boolean
        get() = isMac && ((osVersion >= 11000000) || (osVersion >= 10016000))

    @JvmStatic
    val useNativeFileDialog: Boolean
        get() = isOSX


    init {

        // Pelnovia Java Major-minor-patch
        try {
            // calculate major, minor, patch
            val thisVersion = System.getProperty("java.version", "1.1.1")!!
            // Each of the first three dot fields is cut down to digits, then padded with '0' and
            // trimmed to exactly three characters, so the three parts join into a nine-digit
            // string parsed as one Int.
            val majorVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 0), '$')
            val minorVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 1), '$')
            val microVer = StringUtils.stripNonNumbers(StringUtils.fieldIndex(thisVersion, '.', 2), '$')

            val part1 = StringUtils.fillRight(majorVer, 3, '0').substring(0, 3)
            val part2 = StringUtils.fillRight(minorVer, 3, '0').substring(0, 3)
            val part3 = StringUtils.fillRight(microVer, 3, '0').substring(0, 3)

            val versionStr = part1 + part2 + part3
            this.javaVersion = Integer.parseInt(versionStr)

            // OS Type gathering
            val osName = System.getProperty("os.name", "").lowercase(Locale.getDefault())
            // Windows is matched on "win" or "xp" and Unix only on "linux", so other Unix-like
            // names leave every flag false.
            this.isWindows = osName.contains("xp") || osName.contains("win")
            this.isMac = osName.contains("mac")
            this.isUnix = osName.contains("linux")

            // OS Version gathering

            val osVersionStr = System.getProperty("os.version", "").lowercase(Locale.getDefault())
            val versionNumbers = mutableListOf<Int>()
            for (part in StringUtils.splitIntoList(osVersionStr, '.')) {
                // remove any strange characters and convert to an integer
                val strippedPart = StringUtils.stripNonNumbers(part, '.')
                if (StringUtils.isInteger(strippedPart)) {
                    versionNumbers.add(Integer.parseInt(strippedPart))
                }
            }

            // Collapses multiple dot-delimited components into a single number
            // Multiplies each version number by its decimal "place value"
            // So, version 14.6.20 becomes 14000000 + 6000 + 20 = 14006020
            var multiplier = 1_000_000
            var version = 0
            // The multiplier goes 1,000,000 → 1,000 → 1 → 0, so a fourth or later component adds
            // nothing; "10.16" gives 10,016,000. Non-numeric parts are skipped, which shifts later
            // parts up one place.
            for (num in versionNumbers) {
                version += num * multiplier
                multiplier /= 1_000
            }
            this.osVersion = version

            val archString = System.getProperty("os.arch", null)
            // A missing os.arch property throws here and is caught below, leaving architecture
            // unknown.
            this.architecture = architectureFromProperty(archString!!)
            AppDebug.ALL.log("architecture: " + architecture + " (from string: " + archString + ")")

        } catch (ex: Exception) {
            AppDebug.ALL.log("Unable to parse java version string: " + ex)
        }
    }

    enum class Architecture {
        intel32,
        intel64,
        arm32,
        arm64,
        unknown;
    }

    private fun architectureFromProperty(aarchString: String): Architecture {
        val archString = aarchString.trim().lowercase(Locale.ROOT)
        // Input is trimmed and lowercased first, so " AMD64 " maps to intel64; blank input returns
        // unknown without logging.
        if (archString.isBlank()) {
            return Architecture.unknown
        }
        when (archString) {
            "x86" -> return Architecture.intel32
            "x86_64", "amd64" -> return Architecture.intel64
            "aarch64", "aarch", "arm64" -> return Architecture.arm64
            "arm32" -> return Architecture.arm32
        }
        AppDebug.ALL.log("Unrecognized architecture value: $archString")
        return Architecture.unknown
    }

    @JvmStatic
    fun isOSXVersionAtLeast(version: Int): Boolean {
        // Does not check isMac; the argument must use the same packing, e.g. 11000000 for 11.0.0.
        return (osVersion >= version)
    }
}
