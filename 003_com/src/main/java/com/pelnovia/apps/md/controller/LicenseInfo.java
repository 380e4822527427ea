/*
 * Works out whether the application is licensed and keeps that result in memory and in user
 * preferences. The constructor first checks the stored preference keys. If that does not give
 * REGISTERED, it tries two bundled license.info resources, each checked against a license.hash
 * digest. It then starts a background thread that asks the license server about every stored key
 * and moves refunded keys aside. The status, key version and current key are shared fields, and
 * they change only through setStatus.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import okio.Buffer;

/**
 * Manages registration information for this license.
 */
public class LicenseInfo {

  /**
   * Endpoint that verifyWithServer posts its form data to.
   */
  final private static String LICENSE_CHECK_URL = "https://license.example/checkupgrade";

  public static final String MDPLUS_LICENSE_PREFIX = "";

  private static final String LICENSE_KEY = "gen.lic_key";

  /**
   * All the possible status for loaded license info.
   */
  public enum LicenseStatus {
    /**
     * User has a valid key for an earlier version that does not unlock the current version.
     */
    UPGRADEABLE,
    /**
     * User is currently licensed for the current version
     */
    REGISTERED,
    /**
     * User is not currently licensed.
     */
    UNREGISTERED,
    /**
     * The license key for this user has been refunded.
     */
    REFUNDED
  }

  /**
   * These three fields are always set together by setStatus. They stay null-keyed when
   * registration came from a bundled license file.
   */
  private LicenseKeyVersion keyVersion;
  private LicenseStatus status;
  private String currentKey;

  /**
   * Holds the parsed contents of the most recently read bundled license file, whether or not its
   * digest matched.
   */
  private final StreamTable licenseInfo;
  private final Main main;

  public LicenseInfo(Main main) {
    this.main = main;
    licenseInfo = new StreamTable();
    // A stored key takes precedence; the bundled files are consulted only when that key does not
    // give REGISTERED. Calling setStatus with a null key and version records the status without
    // writing anything to preferences.
    loadStatus();
    if (status != LicenseStatus.REGISTERED) {
      if (loadJarLicenseInfo("/com/pelnovia/apps/md/etc/") == LicenseStatus.REGISTERED) {
        setStatus(LicenseStatus.REGISTERED, null, null);
      } else if (loadJarLicenseInfo("/com/examplevendor/apps/pelnovia/etc/") == LicenseStatus.REGISTERED) {
        setStatus(LicenseStatus.REGISTERED, null, null);
      }
    }
    // Runs on every construction, whatever status was found.
    backgroundCheck();

  }

  private void backgroundCheck() {

    // Uses its own thread because each stored key triggers a blocking HTTP request.
    new Thread(() -> {
      boolean updatedPreferences = false;

      UserPreferences prefs = main.getPreferences();
      for (LicenseKeyVersion licenseVersion : LicenseKeyVersion.values()) {
        String key = prefs.getSetting(licenseVersion.preferenceKey, null);
        if (!StringUtils.isBlank(key)) {
          LicenseStatus status = verifyWithServer(key, licenseVersion);
          // A refunded key is copied to the setting named preferenceKey plus "-refunded", and its
          // original setting is cleared, so later calls to getLicenseKey skip it. A null or any
          // other status leaves the key where it is.
          if (status == LicenseStatus.REFUNDED) {
            System.err.println("key for " + licenseVersion.name() + " was refunded. setting aside.");
            prefs.setSetting(licenseVersion.preferenceKey + "-" + "refunded", key);
            prefs.setSetting(licenseVersion.preferenceKey, (String) null);
            updatedPreferences = true;
          }
        }
      }
      // Preferences are saved once, after every key has been checked. The save runs on the event
      // dispatch thread, and failures are printed rather than thrown.
      if (updatedPreferences) {
        // save the preferences on the AWT thread
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try {
              LicenseInfo.this.main.savePreferences();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }, "license check").start();
  }

  /**
   * Returns the key stored for the newest version that has a non-blank setting, or null if none
   * has. values() runs from v2024 down to v2004, so once a key is found every later, older version
   * fails the versionID test. For example, with keys stored for 2021 and 2015, the 2021 key is
   * returned.
   */
  public String getLicenseKey() {
    UserPreferences prefs = main.getPreferences();
    LicenseKeyVersion foundVersion = null;
    String foundKey = null;

    for (LicenseKeyVersion licenseVersion : LicenseKeyVersion.values()) {
      if (foundVersion == null || foundVersion.versionID <= licenseVersion.versionID) {
        String key = prefs.getSetting(licenseVersion.preferenceKey, null);
        if (!StringUtils.isBlank(key)) {
          foundVersion = licenseVersion;
          foundKey = key;
        }
      }
    }
    return foundKey;
  }

  public LicenseKeyVersion getKeyVersion() {
    return keyVersion;
  }

  public LicenseStatus getStatus() {
    return status;
  }

  //attempts to load registration status locally
  private LicenseStatus loadStatus() {
    // A missing key gives UNREGISTERED. Otherwise the key is matched against versions without
    // upgrade fallback. It is REGISTERED if the matching version unlocks the current one and
    // UPGRADEABLE if some version matches but does not. Anything else, including any exception,
    // gives UNREGISTERED. Because setStatus writes the key under the matched version's setting,
    // the key may be re-stored under a different preference than the one it was read from.
    String key = getLicenseKey();
    LicenseKeyVersion versionOfKey = null;
    try {
      if (key == null) return setStatus(LicenseStatus.UNREGISTERED, key, null);
      versionOfKey = LicenseKeyVersion.mostRecentVersionForKey(key, false);
      if (versionOfKey != null && versionOfKey.unlocksCurrentVersion(key)) {
        return setStatus(LicenseStatus.REGISTERED, key, versionOfKey);
      }
      if (versionOfKey != null) {
        return setStatus(LicenseStatus.UPGRADEABLE, key, versionOfKey);
      }
    } catch (Throwable t) {
      System.err.println("exception loading license info: " + t);
    }
    return setStatus(LicenseStatus.UNREGISTERED, key, versionOfKey);
  }

  /**
   * A missing license.info returns UNREGISTERED at once. Otherwise the whole file is read, parsed
   * into licenseInfo and digested, with the v2024 key hash first and then the file bytes.
   * REGISTERED is returned only if that digest equals the bytes of license.hash. A missing hash
   * file or any error gives UNREGISTERED.
   */
  private LicenseStatus loadJarLicenseInfo(String infoPath) {
    // read the license info, if available
    try {
      InputStream in = getClass().getResourceAsStream(infoPath + "license.info");
      if (in == null) return LicenseStatus.UNREGISTERED;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int r;
      while ((r = in.read(buf)) >= 0)
        bout.write(buf, 0, r);
      in.close();
      // The same byte array is both parsed and digested, so the check covers exactly what was
      // loaded.
      buf = bout.toByteArray();
      licenseInfo.readFrom(new ByteArrayInputStream(buf));
      // check the checksum
      MessageDigest md5 = MessageDigest.getInstance("");
      md5.reset();
      md5.update(LicenseKeyVersion.v2024.keyHash);
      md5.update(buf);
      byte[] hash = md5.digest();
      in = getClass().getResourceAsStream(infoPath + "license.hash");
      if (in == null) throw new Exception("license file not found ");
      if (Arrays.equals(IOUtils.readFully(in), hash)) {
        return LicenseStatus.REGISTERED;
      }
    } catch (Throwable e) {
      // Failures are reported only in debug mode.
      if (Main.DEBUG) System.err.println("exception loading license info: " + e);
    }

    return LicenseStatus.UNREGISTERED;
  }

  public boolean isRegistered() {
    return status == LicenseStatus.REGISTERED;
  }

  public boolean isUpgradeable() {
    return status == LicenseStatus.UPGRADEABLE;
  }

  /**
   * Returns false when no version verifies the trimmed key, when the matching version does not
   * unlock the current one, or when the server reports REFUNDED. A null server result, as when the
   * server cannot be reached, does not block registration.
   */
  public boolean setRegistrationKey(String key) {
    key = key.trim();
    LicenseKeyVersion versionOfKey = LicenseKeyVersion.mostRecentVersionForKey(key, false);
    if (versionOfKey == null) return false;

    if (versionOfKey.unlocksCurrentVersion(key)) {
      LicenseStatus status = verifyWithServer(key, versionOfKey);
      if (status != LicenseStatus.REFUNDED) {
        setStatus(LicenseStatus.REGISTERED, key, versionOfKey);
        // A failed save is ignored; the key is already in memory and in the in-memory preferences.
        try {
          this.main.savePreferences();
        } catch (Throwable e) {
          // ignore
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the status it was given, so callers can set and return it in one statement.
   */
  private LicenseStatus setStatus(LicenseStatus status, String key, LicenseKeyVersion keyVersion) {
    this.keyVersion = keyVersion;
    this.currentKey = key;
    this.status = status;
    if (key == null || keyVersion == null) return status;

    main.getPreferences().setSetting(keyVersion.preferenceKey, key);
    return status;
  }

  /**
   * Performs verification with the server.
   *
   * @return the status reported by the server, or null if verification failed
   */
  public LicenseStatus verifyWithServer(String key, LicenseKeyVersion versionOfKey) {
    // The form carries the key, the action "check", the running application's version and the key
    // version's name.
    Map<String, String> params = new HashMap<>();
    params.put("key", key);
    params.put("action", "check");
    params.put("", Main.mainObj.getVersion());
    params.put("", versionOfKey.name());
    final HttpRequest request = HttpRequest.newBuilder()
            .POST(ofFormData(params))
            .uri(URI.create(LICENSE_CHECK_URL))
            .header("User-Agent", "Pelnovia 2024.2 (5136)")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .build();

    HttpResponse<String> response = null;
    try {
      response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      // A non-200 reply gives null, which callers treat differently from REFUNDED.
      if (response.statusCode() != 200) return null;          //server didnt respond correctly
      SyncRecord responseInfo = new SyncRecord();
      Buffer writer = new Buffer();
      writer.writeUtf8(response.body());
      responseInfo.readSet(writer);
      // The reply body is parsed as a SyncRecord and its flags are checked in priority order. If
      // both refunded and registered are true, REFUNDED is returned. If none of the three flags is
      // set, the result is null.
      if (responseInfo.getBoolean("refunded", false)) return LicenseStatus.REFUNDED;
      if (responseInfo.getBoolean("registered", false)) return LicenseStatus.REGISTERED;
      if (!responseInfo.getBoolean("upgradeable", false)) return null;  //some error occurred
      return LicenseStatus.UPGRADEABLE;
    } catch (IOException | InterruptedException e) {
      e.printStackTrace(System.err);
    }
    return null;
  }

  /**
   * Joins the entries as URL-encoded key=value pairs separated by "&". The field order follows
   * HashMap iteration, so it is not fixed.
   */
  private static HttpRequest.BodyPublisher ofFormData(Map<String, String> data) {
    var builder = new StringBuilder();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      if (builder.length() > 0) {
        builder.append("&");
      }
      builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
      builder.append("=");
      builder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
    }
    return HttpRequest.BodyPublishers.ofString(builder.toString());
  }

  /**
   * Diagnostic entry point. Constructing LicenseInfo also starts the background server check. Each
   * argument is then verified against the listed versions, first without and then with the
   * one-step upgrade fallback.
   */
  public static void main(String[] argv) {
    new LicenseInfo(new Main());
    for (String key : argv) {
      System.err.println("Verifying key: " + key);
      for (boolean updateable : new boolean[]{false, true}) {
        System.err.println(updateable ? " Key is upgradeable to version:" : " Key was purchased for version:");
        System.err.println("  2023: " + LicenseKeyVersion.v2023.verifyKey(key, updateable));
        System.err.println("  2022: " + LicenseKeyVersion.v2022.verifyKey(key, updateable));
        System.err.println("  2021: " + LicenseKeyVersion.v2021.verifyKey(key, updateable));
        System.err.println("  2019: " + LicenseKeyVersion.v2019.verifyKey(key, updateable));
        System.err.println("  2017: " + LicenseKeyVersion.v2017.verifyKey(key, updateable));
        System.err.println("  2015: " + LicenseKeyVersion.v2015.verifyKey(key, updateable));
        System.err.println("  2014: " + LicenseKeyVersion.v2014.verifyKey(key, updateable));
        System.err.println("  2011: " + LicenseKeyVersion.v2011.verifyKey(key, updateable));
        System.err.println("  2010: " + LicenseKeyVersion.v2010.verifyKey(key, updateable));
        System.err.println("  2008: " + LicenseKeyVersion.v2008.verifyKey(key, updateable));
        System.err.println("" + LicenseKeyVersion.v2004.verifyKey(key, updateable));
      }
    }
  }
}
