/*
 * Detects the host operating system and Java runtime once, at class load, from system properties,
 * and answers platform questions through static methods. The static initializer parses
 * java.version into javaVersion and os.version into the integer osVersion, and caches Mac and
 * Linux flags from os.name. isMac, isOSX, isUnix and isBigSurOrLater read those cached values,
 * while isWindows tests the OS string on each call. isOSXVersionAtLeast compares encoded versions
 * and does not check whether the host is a Mac.
 */
package com.pelnovia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.zaltaria.util.StringUtils.fieldIndex;
import static com.zaltaria.util.StringUtils.fillRight;
import static com.zaltaria.util.StringUtils.isInteger;
import static com.zaltaria.util.StringUtils.splitIntoList;
import static com.zaltaria.util.StringUtils.stripNonNumbers;

public class Platform {
    /**
     * Lowercased with the root locale so the contains checks don't depend on the default locale;
     * isWindows upper-cases it again before looking for WINDOWS.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    /**
     * Raw os.version text, read only by isOSXVersionAtLeast.
     */
    private static final String VERSION = System.getProperty("os.version").toLowerCase();
    private static int javaVersion = 0;
    /**
     * Stays 0 if the static initializer fails, and isBigSurOrLater then returns false.
     */
    private static int osVersion = 0;
    private static boolean isLinux = false;
    private static boolean isWindows = false;
    private static boolean isMac = false;
    private static boolean isBigSur = false;

    public Platform() {
    }

    public static boolean isWindows() {
        return OS.contains("xp") || OS.toUpperCase(Locale.ROOT).contains("WINDOWS");
    }

    public static boolean isMac() {
        return isMac;
    }

    /**
     * Both thresholds are encoded versions: macOS 11.2 encodes to 11002000, which passes the
     * 10016000 test, as does 10.16 itself.
     */
    public static boolean isBigSurOrLater() {
        return isMac && (osVersion >= 16000000 || osVersion >= 10016000);
    }

    public static boolean isOSX() {
        return isMac;
    }

    public static boolean isUnix() {
        return isLinux;
    }

    public static boolean isOSXVersionAtLeast(String version) {
        // This compares the numeric parts, so "10.10" counts as later than "10.9".
        return encodeVersion(VERSION) >= encodeVersion(version);
    }

    /**
     * Non-numeric parts are skipped without using up a weight. After the third numeric part the
     * weight drops to 0 by integer division, so later parts add nothing. Example: "10.15.7" gives
     * 10*1000000 + 15*1000 + 7 = 10015007. A part of 1000 or more spills into the next place up.
     */
    private static int encodeVersion(String versionStr) {
        int multiplier = 1000000;
        int encoded = 0;
        for (String part : splitIntoList(versionStr, '.')) {
            String stripped = stripNonNumbers(part, '.');
            if (isInteger(stripped)) {
                encoded += Integer.parseInt(stripped) * multiplier;
                multiplier /= 1000;
            }
        }
        return encoded;
    }

    // read the version string and convert to integer that is easier to compare 1.x.y
    static {
        try {
            // Falls back to "1.1.1" when the property is absent. Each field is cleaned with
            // stripNonNumbers and forced to exactly three characters by fillRight and substring,
            // and the nine characters are parsed as one integer.
            String thisVersion = System.getProperty("java.version", "1.1.1");
            String majorVer = stripNonNumbers(fieldIndex(thisVersion, '.', 0), '$');
            String minorVer = stripNonNumbers(fieldIndex(thisVersion, '.', 1), '$');
            String microVer = stripNonNumbers(fieldIndex(thisVersion, '.', 2), '$');
            String versionStr = fillRight(majorVer, 3, '0').substring(0, 3) + fillRight(minorVer, 3, '0').substring(0, 3) + fillRight(microVer, 3, '0').substring(0, 3);
            javaVersion = Integer.parseInt(versionStr);

            // Cache the OS type
            String osName = System.getProperty("os.name", "").toLowerCase();
            isWindows = osName.contains("xp") || osName.contains("win");
            isMac = osName.contains("mac");
            isLinux = osName.contains("linux");

            // encode the OS version as major*1000000 + minor*1000 + micro
            String osVersionStr = System.getProperty("os.version", "").toLowerCase();
            // Parts that don't form an integer after stripping are dropped before weighting, so
            // they don't shift the weights of later parts.
            List<Integer> versionNumbers = new ArrayList<Integer>();
            for (String versionPart : splitIntoList(osVersionStr, '.')) {
                String strippedPart = stripNonNumbers(versionPart, '.');
                if (isInteger(strippedPart)) {
                    versionNumbers.add(Integer.parseInt(strippedPart));
                }
            }
            int versionMultiplier = 1000000;
            int version = 0;
            for (Integer versionPart : versionNumbers) {
                version += versionPart * versionMultiplier;
                versionMultiplier /= 1000;
            }
            osVersion = version;
        } catch (Exception e) {
            // Any failure, such as parseInt rejecting the joined Java version, skips every later
            // step, so the OS flags and osVersion keep their false and 0 defaults.
            System.err.println("Unable to parse java version string: " + e);
        }
    }

}
