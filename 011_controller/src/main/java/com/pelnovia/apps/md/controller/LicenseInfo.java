/*
 * Works out the license state once, in the constructor, and keeps it in a status field that the
 * query methods read and setRegistrationKey can raise to REGISTERED. A key stored in the user
 * preferences is checked first by a family of verifiers, each hashing a byte prefix from Main with
 * the key's hex id and comparing the digest to the key's second field. If that does not register,
 * a bundled license file is hashed and compared with a bundled hash. Keys in a bundled refund
 * list, loaded once per class, turn a valid key into REFUNDED.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Used to encapsulate the various license settings.
 */
public class LicenseInfo {

  /**
   * REFUNDED arises only when a key passes verify2021Key and is in the refund list; UPGRADEABLE
   * only when it fails that check but passes one of the older verifiers.
   */
  public enum LicenseStatus { UPGRADEABLE, REGISTERED, UNREGISTERED, REFUNDED }

  private LicenseStatus status;
  private final StreamTable licenseInfo;
  private final Main main;
  /**
   * Shared by all instances and filled once by loadDisabledKeys; only membership matters, as every
   * stored value is true.
   */
  private static final HashMap<String,Boolean> refundedKeys = new HashMap<>();
  /**
   * Preference names searched in list order by getLicenseKey, where the first with a value wins;
   * setRegistrationKey writes to the first entry, so a newly accepted key is the one found next
   * time.
   */
  private static final List<String> preferenceKeys = List.of(
          "gen.lic_key2021",
          "gen.lic_key2019",
          "gen.lic_key2017",
          "gen.lic_key2015",
          "gen.lic_key2014",
          "gen.lic_key2011",
          "gen.lic_key2010",
          "gen.lic_key2004",
          "gen.lic_key"
  );


  public LicenseInfo(final Main main) {
    // Runs first so the refund list is ready before statusFromLicenseKey consults it.
    loadDisabledKeys();
    this.main = main;
    licenseInfo = new StreamTable();

    // first get from the preferences, and default to the jar license if the preference doesn't have it
    LicenseStatus status = statusFromLicenseKey();
    // A bundled license file can only raise the result to REGISTERED, replacing an UPGRADEABLE or
    // REFUNDED status from the preference key; the two resource directories are tried in order
    // until one verifies.
    if (status != LicenseStatus.REGISTERED) {
      if (loadJarLicenseInfo("/com/pelnovia/apps/md/etc/") == LicenseStatus.REGISTERED) {
        status = LicenseStatus.REGISTERED;
      } else if (loadJarLicenseInfo("/com/examplevendor/apps/pelnovia/etc/") == LicenseStatus.REGISTERED) {
        status = LicenseStatus.REGISTERED;
      }
    }
    // The local variable shadows the field, so the field is set only here, once the whole decision
    // is made.
    this.status = status;
  }

  /**
   * Returns null when getSetting yields null for every name, which statusFromLicenseKey treats as
   * UNREGISTERED.
   */
  public String getLicenseKey() {
    final UserPreferences prefs = main.getPreferences();
    for (String prefKey : preferenceKeys) {
      String key = prefs.getSetting(prefKey, null);
      if (key != null) {
        return key;
      }
    }
    return null;
  }

  public LicenseStatus getStatus() {
    return this.status;
  }

  private LicenseStatus statusFromLicenseKey() {
    try {
      // check the license key in the preferences
      String key = getLicenseKey();
      if (key == null) {
        return LicenseStatus.UNREGISTERED;
      }
      // Passing true lets verify2021Key also accept a key that passes only verify2019Key's own
      // hash check, so such keys count as REGISTERED, not UPGRADEABLE.
      final boolean registered = verify2021Key(key, true);
      // Refund status is checked only for keys that registered; a listed key that is merely
      // upgradeable stays UPGRADEABLE.
      final boolean refunded = registered && hasBeenRefunded(key);
      if (refunded) {
        return LicenseStatus.REFUNDED;
      }
      if (registered) {
        return LicenseStatus.REGISTERED;
      }
      // Each older verifier runs with upgrades off. Example: a key matching only verify2017Key's
      // own hash fails verify2021Key (its fallback to verify2019Key goes no further without the
      // prefix), then verify2008Key through verify2015Key fail and verify2017Key succeeds, giving
      // UPGRADEABLE.
      if (verify2008Key(key, false) || verifyPre2008Key(key, false) || verify2010Key(key, false) || verify2011Key(key, false) || verify2014Key(key, false) || verify2015Key(key, false) || verify2017Key(key, false) || verify2019Key(key, false)) {
        return LicenseStatus.UPGRADEABLE;
      }
    } catch (Throwable t) {
      // Any throwable from the lookup or the verifiers is printed, and the key is treated as
      // UNREGISTERED.
      System.err.println("exception loading license info: " + t);
    }
    return LicenseStatus.UNREGISTERED;
  }

  /**
   * Checks a bundled license.info against a bundled license.hash in the given resource directory.
   * The info bytes are loaded into the licenseInfo table whether or not they verify, then hashed
   * after each byte prefix from Main, but only the digests from Main.k8 and Main.k9 are compared.
   * A missing file or any exception gives UNREGISTERED.
   */
  private LicenseStatus loadJarLicenseInfo(String infoPath) {
    try {
      InputStream in = getClass().getResourceAsStream(infoPath+"license.info");
      if (in==null) {
        return LicenseStatus.UNREGISTERED;
      }
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte buf[] = new byte[1024];
      int r;
      // Copies the whole stream into memory so the same bytes can be both parsed and hashed.
      while ((r=in.read(buf))>=0) {
        bout.write(buf,0,r);
      }
      in.close();
      buf = bout.toByteArray();
      licenseInfo.readFrom(new ByteArrayInputStream(buf));


      // hash the license info with each key; only the 2019 and 2021 hashes are compared
      MessageDigest md5 = MessageDigest.getInstance("MD5");

      // The length of this first digest, 16 bytes for MD5, sizes the buffer read from
      // license.hash.
      md5.update(Main.k1);
      md5.update(buf);
      byte hash[] = md5.digest();

      md5.reset();
      md5.update(Main.k2);
      md5.update(buf);
      md5.digest();

      md5.reset();
      md5.update(Main.k3);
      md5.update(buf);
      md5.digest();

      md5.reset();
      md5.update(Main.k4);
      md5.update(buf);
      md5.digest();

      md5.reset();
      md5.update(Main.k5);
      md5.update(buf);
      md5.digest();

      md5.reset();
      md5.update(Main.k6);
      md5.update(buf);
      md5.digest();

      md5.reset();
      md5.update(Main.k7);
      md5.update(buf);
      md5.digest();

      md5.reset();
      md5.update(Main.k8);
      md5.update(buf);
      byte hash8[] = md5.digest();

      md5.reset();
      md5.update(Main.k9);
      md5.update(buf);
      byte hash9[] = md5.digest();

      byte realHash[] = new byte[hash.length];
      in = getClass().getResourceAsStream(infoPath+"license.hash");
      // A missing hash file is thrown so that the catch below turns it into UNREGISTERED.
      if (in==null) throw new Exception("license file not found ");

      int b, idx = 0;
      // Stores at most 16 bytes; if the file is shorter the rest of the buffer stays zero, and
      // bytes past 16 are ignored.
      while ((b=in.read())>=0 && idx<realHash.length) {
        realHash[idx++]=(byte)b;
      }

      // Accepting either digest means a license file hashed with either of those two prefixes
      // registers.
      if (Arrays.equals(realHash, hash9)||
              Arrays.equals(realHash, hash8)) {
        return LicenseStatus.REGISTERED;
      }

    } catch (Throwable e) {
      // Failures are silent unless Main.DEBUG is set.
      if (Main.DEBUG) System.err.println("exception loading license info: " + e);
    }
    return LicenseStatus.UNREGISTERED;
  }

  public boolean isRegistered() {
    return this.status == LicenseStatus.REGISTERED;
  }

  public boolean isUpgradeable() {
    return this.status == LicenseStatus.UPGRADEABLE;
  }

  // attempt to set the registration key, fails unless the key is accepted as a 2021 key
  public boolean setRegistrationKey(String key) {
    // The key must not be null, since trim would throw NullPointerException; surrounding spaces
    // are removed before it is checked and stored.
    key = key.trim();
    // Uses the same upgrade-inclusive check as statusFromLicenseKey, so a key passing only
    // verify2019Key's own check is accepted too.
    if (verify2021Key(key, true)) {
      this.status = LicenseStatus.REGISTERED;
      main.getPreferences().setSetting("gen.lic_key2021", key);
      // Status and preference are already updated, so a failed save is ignored and the key still
      // holds for this run.
      try {
        main.savePreferences();
      } catch (Throwable t) {
        // ignore
      }
      return true;
    }
    return false;
  }

  private boolean hasBeenRefunded(String key) {
    if (key == null) {
      return false;
    }
    // Normalises the key to trimmed lower case before looking it up.
    key = key.toLowerCase().trim();
    return refundedKeys.containsKey(key);
  }

  /** Pre 2008 stuff */
  private boolean verifyPre2008Key(String key, boolean includeUpgrades) {
    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    // Keys take the form id-verify: the id field is decoded from hex and hashed with MD5 after
    // Main.k1, and the first 8 characters of the hex digest must equal the second field exactly.
    // An exception from decoding or hashing is printed and gives false.
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k1);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      return hashStr.equals(verifyPart);
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }
    return false;
  }

  private boolean verify2008Key(String key, boolean includeUpgrades) {
    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // Same scheme as verifyPre2008Key, but with Main.k2.
      md5.update(Main.k2);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      return hashStr.equals(verifyPart);
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }
    return false;
  }

  private boolean verify2014Key(String key, boolean includeUpgrades) {
    // Null or empty keys are rejected before any parsing.
    if (key==null||key.length()<=0) return false;

    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k5);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if (registered) return true;
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }

    String strippedKey = StringUtils.stripNonNumbers(
            StringUtils.fieldIndex(key, '-', 0), '.');
    StringUtils.parseRate(strippedKey, '.');

    // After its own Main.k5 check fails, only keys starting with the fixed four-letter prefix are
    // retried against the older verifiers, each with upgrades off.
    return key.startsWith("AAPL") ? (verify2011Key(key, false) || verify2010Key(key, false) || verify2008Key(key, false) || verifyPre2008Key(key, false)) : false;
  }

  private boolean verify2017Key(String key, boolean includeUpgrades) {
    if (key==null||key.length()<=0) return false;

    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k7);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      if (hashStr.equals(verifyPart)) {
        return true;
      }

    } catch (Exception e) {
      System.err.println("License Hash error: " + e);

    }

    // With upgrades on, a key passing verify2015Key's own Main.k6 check is accepted before the
    // prefix fallback.
    if (includeUpgrades) {
      if (verify2015Key(key, false)) {
        return true;
      }
    }

    return key.startsWith("AAPL") ? (verify2014Key(key, false) || verify2011Key(key, false) || verify2010Key(key, false) || verify2008Key(key, false) || verifyPre2008Key(key, false)) : false;
  }

  private boolean verify2019Key(String key, boolean includeUpgrades) {
    if (key==null||key.length()<=0) return false;

    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // The own check uses Main.k8; verify2021Key calls this with upgrades off, so from there only
      // the prefixed older keys are tried after it.
      md5.update(Main.k8);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if (registered) return true;
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }

    String strippedKey = StringUtils.stripNonNumbers(
            StringUtils.fieldIndex(key, '-', 0), '.');
    StringUtils.parseRate(strippedKey, '.');

    if (includeUpgrades) {
      // check 2017 keys last
      if (verify2017Key(key, false)) {
        return true;
      }
    }

    return key.startsWith("AAPL") ? (verify2014Key(key, false) || verify2011Key(key, false) || verify2010Key(key, false) || verify2008Key(key, false) || verifyPre2008Key(key, false)) : false;
  }

  private boolean verify2021Key(String key, boolean includeUpgrades) {
    if (key==null||key.length()<=0) return false;

    // check that this key matches what we expect
    // for this user.
    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k9);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if (registered) return true;
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }

    String strippedKey = StringUtils.stripNonNumbers(
        StringUtils.fieldIndex(key, '-', 0), '.');
    StringUtils.parseRate(strippedKey, '.');

    // Reached only after the Main.k9 check fails; with upgrades on, a key passing verify2019Key
    // counts.
    if (includeUpgrades) {
      // check 2019 keys last
      if (verify2019Key(key, false)) {
        return true;
      }
    }

    return key.startsWith("AAPL") ? (verify2019Key(key, false) || verify2014Key(key, false) || verify2011Key(key, false) || verify2010Key(key, false) || verify2008Key(key, false) || verifyPre2008Key(key, false)) : false;
  }

  private boolean verify2015Key(String key, boolean includeUpgrades) {
    if (key==null||key.length()<=0) return false;

    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // Uses Main.k6, and with upgrades on falls back to verify2014Key.
      md5.update(Main.k6);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if (registered) return true;
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }

    // check 2014 keys last
    return includeUpgrades ? verify2014Key(key, false) : false;
  }

  /**
   * Uses Main.k4; allowUpgrades adds verify2010Key as a fallback.
   */
  private boolean verify2011Key(final String key, final boolean allowUpgrades) {
    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k4);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if (registered) return true;
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }

    // check 2010 keys last
    return allowUpgrades ? verify2010Key(key, false) : false;
  }

  /**
   * Uses Main.k3; allowUpgrades adds verify2008Key as a fallback.
   */
  private boolean verify2010Key(final String key, final boolean allowUpgrades) {
    // check that this key matches what we expect
    // for this user.

    String id = StringUtils.fieldIndex(key, '-', 0);
    String verifyPart = StringUtils.fieldIndex(key, '-', 1);

    // first check if it's a registered user
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(Main.k3);

      md5.update(StringUtils.decodeHex(id));
      byte[] hash = md5.digest();

      // first 8 of hash should match verifyPart
      String hashStr = StringUtils.encodeHex(hash, false).substring(0, 8);
      boolean registered = hashStr.equals(verifyPart);
      if (registered) return true;
    } catch (Exception e) {
      System.err.println("License Hash error: " + e);
    }
    // check 2008 keys last
    return allowUpgrades ? verify2008Key(key, false) : false;
  }





  /**
   * Set once the load has run, even when the resource is absent, so later instances skip it.
   */
  private static boolean loadedRefundKeys = false;
  private static Object loadDisabledKeysLock = new Object();
  private void loadDisabledKeys() {
    // The static lock lets only one thread perform the load and makes the filled map visible to
    // the others.
    synchronized (loadDisabledKeysLock) {
      if (loadedRefundKeys) {
        return;
      }
      final InputStream keysIn = getClass().getResourceAsStream("/com/pelnovia/apps/md/etc/disabledkeys");
      if( keysIn != null ) {
        final BufferedReader keysReader = new BufferedReader(new InputStreamReader(keysIn));
        try {
          String line;
          while ((line = keysReader.readLine()) != null) {
            line = line.trim();
            if (line.length() <= 0) {
              continue;
            }
            // Each non-blank line, trimmed, becomes one refund-list entry; duplicates simply
            // overwrite.
            refundedKeys.put(line, true);
          }
        } catch( IOException ex ) { ex.printStackTrace(); }
      }
      loadedRefundKeys = true;
    }
  }

  /**
   * Diagnostic entry point: building a LicenseInfo runs the normal status logic and refund load,
   * then each verifier's result is printed for every argument with upgrades off, though the prefix
   * fallbacks inside the newer verifiers still apply.
   */
  public static void main(final String argv[]) {
    LicenseInfo licenseInfo = new LicenseInfo(new Main());
    for(final String key : argv) {
      System.err.println("Verifying key: "+key);
      System.err.println("  2021: "+licenseInfo.verify2021Key(key, false));
      System.err.println("  2019: "+licenseInfo.verify2019Key(key, false));
      System.err.println("  2017: "+licenseInfo.verify2017Key(key, false));
      System.err.println("  2015: "+licenseInfo.verify2015Key(key, false));
      System.err.println("  2014: "+licenseInfo.verify2014Key(key, false));
      System.err.println("  2011: "+licenseInfo.verify2011Key(key, false));
      System.err.println("  2010: "+licenseInfo.verify2010Key(key, false));
      System.err.println("  2008: "+licenseInfo.verify2008Key(key, false));
      System.err.println("  pre-2008: "+licenseInfo.verifyPre2008Key(key, false));
    }
  }
}
