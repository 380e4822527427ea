/*
 * Wraps a version-info table and answers questions about it through getters that each read one key
 * and fall back to a default when the key is absent. The constructor turns each map in the
 * "changes" list into its own table and wraps it as a change entry, skipping items that are not
 * maps. A missing or non-list "changes" key leaves the change list empty. The build checks compare
 * a caller's build number with one stored in the table.
 */
package com.pelnovia.apps.md.view.gui.updater;

import com.pelnovia.util.StreamTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VersionInfo {
  /**
   * Returned only when the table has no "fallback_url" key.
   */
  private static final String FALLBACK_FALLBACK_URL = "https://updates.example/update";

  private String url;
  private StreamTable info;
  private ArrayList<VersionUpdateInfo> changes = new ArrayList<VersionUpdateInfo>();
  private String latestLicensedVersion = null;

  public VersionInfo(StreamTable info) {
    this.info = info;
    Object changesObj = info.get("changes");
    if (changesObj instanceof List) {
      List changeList = (List) changesObj;
      for (Object changeObj : changeList) {
        if (changeObj instanceof Map) {
          StreamTable changeInfo = new StreamTable();
          changeInfo.putAll((Map) changeObj);
          changes.add(new VersionUpdateInfo(changeInfo));
        }
      }
    }
  }

  /**
   * @return current license ID
   */
  public String getLicenseID() {
    return info.getStr("current_license_id", "2019");
  }

  /**
   * @return IDs for license periods that have free upgrades
   */
  public List<String> getFreeUpgradeLicenses() {
    List<String> licenseIDs = new ArrayList<String>();

    Object freeLicenseIDs = info.get("free_upgrade_licenses");
    // Non-string entries are skipped, so a list holding no strings yields an empty list rather
    // than the fallback; only a missing or non-list key reaches the fallback below.
    if (freeLicenseIDs instanceof List) {
      List freeLicenseIDsList = (List) freeLicenseIDs;
      for (Object licenseIDObj : freeLicenseIDsList) {
        if (licenseIDObj instanceof String)
          licenseIDs.add((String) licenseIDObj);
      }

      return licenseIDs;
    }

    // The info has no list.  Use a fallback
    return List.of("2021", "2022");
  }

  public String getFallbackURL() {
    return info.getStr("fallback_url", FALLBACK_FALLBACK_URL);
  }

  public int getLatestBuild() {
    return info.getInt("current_build", 0);
  }

  public String getLatestVersion() {
    return info.getStr("current_version", "");
  }

  public String getDescriptionHTML() {
    return info.getStr("features", null);
  }

  public int getKeyVersion() {
    return info.getInt("current_jar_sig_version", 0);
  }

  public List<VersionUpdateInfo> getChangeList() {
    // Hands out a copy, so callers cannot alter the stored change list.
    return new ArrayList<VersionUpdateInfo>(changes);
  }

  public boolean needsUpdateFromBuild(int build) {
    // The large default makes a table without "current_build" report an update as needed; with
    // current_build 600, build 500 gives true and build 600 gives false.
    return build < info.getInt("current_build", 999999999);
  }

  public class VersionUpdateInfo {
    private StreamTable updateInfo;

    VersionUpdateInfo(StreamTable updateInfo) {
      // Failing here keeps every getter from meeting a null table later.
      if (updateInfo == null)
        throw new NullPointerException();
      this.updateInfo = updateInfo;
    }

    public int getBuild() {
      return updateInfo.getInt("build", 0);
    }

    public String getLabel() {
      return updateInfo.getStr("label", "");
    }

    public int getDateInt() {
      return updateInfo.getInt("date", 0);
    }

    public String getChangesHTML() {
      return updateInfo.getStr("release_notes", "");
    }
  }

  /**
   * Check if a particular extension needs an update. 
   */
  public boolean needsExtensionUpdate(int thisExtensionBuild) {
    // Without "required_updater_build" the default 0 makes this false for any non-negative build.
    return thisExtensionBuild < info.getInt("required_updater_build", 0);
  }

  /**
   * Check if a newer build of a particular extension is available. 
   */
  public boolean extensionUpdateIsAvailable(int thisExtensionBuild) {
    return thisExtensionBuild < getLatestExtensionBuild();
  }

  /**
   * @return the latest available extension build
   */
  public int getLatestExtensionBuild() {
    return info.getInt("current_updater_build", 0);
  }
}
