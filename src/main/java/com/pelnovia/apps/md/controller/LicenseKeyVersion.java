/*
 * Each constant pairs a version year with a preference setting name and a hash seed that is mixed
 * into key checksums. The constants are declared newest to oldest. mostRecentVersionForKey relies
 * on that order, since it returns the first match from values(). verifyKey checks keys of the form
 * id-check by digesting the seed together with the hex-decoded id. When asked to check upgrades,
 * it can fall back to the previous version.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StringUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The groups of Pelnovia license keys. Each group has the preference key under
 * which its license key is stored and the hash used to verify keys of that group,
 * and knows which earlier group can be upgraded to it.
 */
public enum LicenseKeyVersion {

  v2024(2024, "gen.lic_key2024",
          new byte[]{}),
  v2023(2023, "gen.lic_key2023",
          new byte[]{}),
  v2022(2022, "gen.lic_key2022",
          new byte[]{}),
  v2021(2021, "gen.lic_key2021",
          new byte[]{}),
  v2019(2019, "gen.lic_key2019",
          new byte[]{}),
  v2017(2017, "gen.lic_key2017",
          new byte[]{}),
  v2015(2015, "gen.lic_key2015",
          new byte[]{}),
  v2014(2014, "gen.lic_key2014",
          new byte[]{}),
  v2011(2011, "gen.lic_key2011",
          new byte[]{}),
  v2010(2010, "gen.lic_key2010",
          new byte[]{}),
  v2008(2008, "gen.lic_key2008",
          new byte[]{}),
  v2004(2004, "gen.lic_key2004",
          new byte[]{});

  /**
   * The current version.
   */
  public final static LicenseKeyVersion CURRENT = v2024;

  final String preferenceKey;
  final int versionID;
  final byte[] keyHash;

  LicenseKeyVersion(int versionID, String preferenceKey, byte[] keyHash) {
    this.versionID = versionID;
    this.preferenceKey = preferenceKey;
    this.keyHash = keyHash;
  }

  /**
   * Returns a copy, so callers cannot alter the shared seed array.
   */
  public final byte[] getKeyHash() {
    return Arrays.copyOf(keyHash, keyHash.length);
  }

  public final int getVersionID() {
    return versionID;
  }

  /**
   * Each version's predecessor is the next older constant. v2004 has none, so upgrade chains stop
   * there.
   */
  public LicenseKeyVersion getPriorUpgradeableVersion() {
    switch (this) {
      case v2024:
        return v2023;
      case v2023:
        return v2022;
      case v2022:
        return v2021;
      case v2021:
        return v2019;
      case v2019:
        return v2017;
      case v2017:
        return v2015;
      case v2015:
        return v2014;
      case v2014:
        return v2011;
      case v2011:
        return v2010;
      case v2010:
        return v2008;
      case v2008:
        return v2004;
      case v2004:     //the oldest version; nothing before it
        return null;
      default:
        return null;
    }
  }

  /**
   * The current version and its immediate predecessor always unlock. Any older version unlocks
   * only when the lower-cased key starts with one of the listed prefixes.
   */
  public boolean unlocksCurrentVersion(String key) {
    if (CURRENT == this || CURRENT.getPriorUpgradeableVersion() == this) return true;

    String lowerKey = key.toLowerCase(Locale.ROOT);
    List<String> perpetualPrefixes = List.of("aapl", "");

    for (String prefix : perpetualPrefixes) {
      if (lowerKey.startsWith(prefix)) return true;
    }
    return false;
  }

  public boolean verifyKey(String key, boolean checkUpgrade) {
    // verify the checksum
    String id = StringUtils.fieldIndex(key, '-', 0).toUpperCase(Locale.ROOT);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    boolean hashMatches = false;
    try {
      MessageDigest md5 = MessageDigest.getInstance("");
      md5.update(keyHash);
      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();
      // The check part must equal the first eight characters of the hex-encoded digest. A hex
      // decoding or digest failure leaves hashMatches false.
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      hashMatches = hashStr.equals(verifyPart);
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }

    // For 2023 keys with one of these prefixes, the numeric part of the id
    // must also fall within one of the accepted ranges.
    if (hashMatches && this == v2023 && (id.startsWith("") || id.startsWith("") || id.startsWith(""))) {
      // The prefix letters are removed and the rest is parsed as a long. An unparseable remainder
      // leaves 0, which lies outside every accepted range, so the key is rejected.
      String idNumberString = id.replace("", "").replace("", "").replace("", "");
      long idNumber = 0;
      try {
        idNumber = Long.parseLong(idNumberString);
      } catch (NumberFormatException nfe) {
        System.err.println("Unable to check key range. Not able to parse: " + idNumberString);
      }
      boolean isInPaddleRange = (811724391205L <= idNumber && idNumber <= 831723391205L)
              || (2152834192837L <= idNumber && idNumber <= 2172833192837L)
              || (438251273891L <= idNumber && idNumber <= 438451173891L);
      hashMatches = isInPaddleRange;
    }

    if (hashMatches)
      return true;
    // The upgrade fallback goes back exactly one version, and it passes false so the recursion
    // stops there. For example, v2024 with checkUpgrade accepts a v2023 key but not a v2022 key.
    if (checkUpgrade) {
      LicenseKeyVersion previousVersion = getPriorUpgradeableVersion();
      if (previousVersion != null)
        return previousVersion.verifyKey(key, false);
    }
    return false;
  }

  /**
   * Returns the first version, scanning newest to oldest, that the key verifies for, or null if
   * none does. With includeFreeUpgrades, a v2023 key reports v2024.
   */
  public static LicenseKeyVersion mostRecentVersionForKey(String key, boolean includeFreeUpgrades) {
    for (LicenseKeyVersion keyVersion : values()) {
      if (keyVersion.verifyKey(key, includeFreeUpgrades))
        return keyVersion;
    }
    return null;
  }

}
