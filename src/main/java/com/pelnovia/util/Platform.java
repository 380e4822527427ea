/*
 * Detects the running platform from system properties once, when the class loads. The static
 * initializer packs java.version into one number, sets OS flags from os.name, packs os.version
 * with versionNumber, and maps os.arch through Architecture.fromPropertyString. The static
 * accessors only read these fields, so their answers stay fixed for the life of the JVM. If the
 * initializer throws, the error is printed; fields set before the failure keep their new values
 * and the rest keep their defaults of 0, false or unknown.
 */
package com.pelnovia.util;

import java.util.Locale;

/**
 * OS, Java version and architecture are read once, when the class loads.
 */
public class Platform {
  private static final String OS = System.getProperty("os.name").toLowerCase(Locale.ROOT);
  private static final String VERSION = System.getProperty("os.version").toLowerCase();
  private static int javaVersion = 0;
  private static int osVersion = 0;
  private static boolean isLinux = false;
  private static boolean isWindows = false;
  private static boolean isMac = false;
  private static boolean isFreeBSD = false;
  private static Architecture architecture = Architecture.unknown;
  
  static {
    try {
      // When java.version is absent, the default "1.1.1" packs to 100100100.
      String v = System.getProperty("java.version", "1.1.1");
      String major_st = StringUtils.fieldIndex(v, '.', 0);
      String minor_st = StringUtils.fieldIndex(v, '.', 1);
      String micro_st = StringUtils.fieldIndex(v, '.', 2);
      major_st = StringUtils.stripNonNumbers(major_st, '$');
      minor_st = StringUtils.stripNonNumbers(minor_st, '$');
      micro_st = StringUtils.stripNonNumbers(micro_st, '$');
      // Each part is padded on the right with '0' and cut to three characters, so "17.0.2" gives
      // "170" + "000" + "200" = 170000200.
      String combined_st = StringUtils.fillRight(major_st, 3, '0').substring(0, 3) +
        StringUtils.fillRight(minor_st, 3, '0').substring(0, 3) +
        StringUtils.fillRight(micro_st, 3, '0').substring(0, 3);
      // A part with no usable digits leaves the combined string non-numeric, so this throws and
      // the catch block ends the initializer before any OS or architecture field is set.
      javaVersion = Integer.parseInt(combined_st);
      String osName = System.getProperty("os.name", "").toLowerCase();
      // Each flag is tested on its own, so more than one could be true for an odd os.name.
      isWindows = osName.contains("xp") || osName.contains("win");
      isMac = osName.contains("mac");
      isLinux = osName.contains("linux");
      isFreeBSD = osName.contains("freebsd");
      String  verString = System.getProperty("os.version", "").toLowerCase();
      // each version part takes three decimal digits, e.g. 10.16.0 -> 10016000
      osVersion = versionNumber(verString);
      // A missing os.arch passes null on, which fromPropertyString maps to unknown.
      final String archString = System.getProperty("os.arch", null);
      architecture = Architecture.fromPropertyString(archString);
      System.err.println("architecture: " + architecture + " (from string: " + archString + ")");
    } catch (Exception e) {
      System.err.println("Unable to parse java version string: " + e);
    }
  }

  public static boolean isWindows() {
    // This reads the OS field, not the isWindows flag, and is true when the name contains "xp" or
    // "windows" in any case.
    return OS.contains("xp") || OS.toUpperCase(Locale.ROOT).contains("WINDOWS");
  }
  public static boolean isMac() {
    return isMac;
  }
  public static boolean isBigSurOrLater() {
    // osVersion uses the same packing as versionNumber, so 11.0 gives 11000000 and 10.16 gives
    // 10016000.
    return isMac && (osVersion >= 11000000 || osVersion >= 10_016_000);
  }
  public static boolean isOSX() {
    return isMac;
  }
  
  public static boolean isFreeBSD() {
    return isFreeBSD;
  }

  public static boolean isUnix() {
    return isLinux;
  }
  /**
   * Compares the os.version string with the given version numerically, part by part.
   */
  public static boolean isOSXVersionAtLeast(String version) {
    // VERSION is the lowercased os.version, and nothing here checks that the platform is a Mac.
    return versionNumber(VERSION) >= versionNumber(version);
  }

  /**
   * Non-integer parts are skipped and leave the multiplier unchanged. So "10.16.2" gives
   * 10*1000000 + 16*1000 + 2*1 = 10016002. A fourth part is multiplied by 0, because integer
   * division turns 1/1000 into 0.
   */
  private static int versionNumber(String ver) {
    int mult = 1000000;
    int result = 0;
    for (String s : StringUtils.splitIntoList(ver, '.')) {
      s = StringUtils.stripNonNumbers(s, '.');
      if (StringUtils.isInteger(s)) {
        result += Integer.parseInt(s) * mult;
        mult /= 1000;
      }
    }
    return result;
  }

  public static Architecture architecture() {
    return architecture;
  }

  public static boolean isIntel() {
    // The unknown value counts as neither Intel nor ARM.
    switch (architecture) {
      case intel32:
      case intel64: return true;
      default:      return false;
    }
  }

  public static boolean isArm() {
    switch (architecture) {
      case arm32:
      case arm64: return true;
      default:    return false;
    }
  }

  /**
   * unknown is both the field's starting value and the fallback for unmatched strings.
   */
  public enum Architecture {
    intel32,
    intel64,
    arm32,
    arm64,
    unknown;

    /**
     * Null, blank or unrecognised values give unknown. Matching is on the trimmed value lowercased
     * with Locale.ROOT, so the default locale cannot change it.
     */
    public static Architecture fromPropertyString(String archString) {
      if (archString != null && archString.trim().length() > 0) {
        archString = archString.trim().toLowerCase(Locale.ROOT);
        if (archString.equals("x86")) {
          return intel32;
        } else if (archString.equals("amd64") || archString.equals("x86_64")) {
          return intel64;
        } else if (archString.equals("arm32")) {
          return arm32;
        } else if (archString.equals("aarch") || archString.equals("aarch64") || archString.equals("arm64")) {
          return arm64;
        } else {
          // After the message, control falls through to return unknown.
          System.err.println("Unrecognized architecture value: " + archString);
        }
      }
      return unknown;
    }
  }
}
