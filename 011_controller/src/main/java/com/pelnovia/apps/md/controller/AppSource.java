/*
 * Loads a key/value table once, at construction, from a classpath resource and answers app
 * settings from it: links, names, resource paths, feature flags and GUI colour values. The
 * resource path comes from the pelnovia_source_info system property, or a built-in path when that
 * is unset. Each getter reads one key and passes its own default, so a missing or unreadable
 * resource leaves the table empty and the getters work from those defaults. Only the constructor
 * writes to the table, so the getters may be called in any order.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Provides simple access to app source information
 */
public class AppSource {

  private StreamTable sourceInfo = new StreamTable();

  /**
   * Package-private, so only code in this package builds it; failures while opening or reading the
   * resource are printed to standard error rather than thrown.
   */
  AppSource() {
    String appSourcePath = System.getProperty("pelnovia_source_info", "/com/pelnovia/apps/md/etc/source.info");
    try (InputStream sourceIn = getClass().getResourceAsStream(appSourcePath)) {
      // getResourceAsStream returns null when nothing exists at the path; that case is reported
      // but not treated as an error, and the table stays empty.
      if(sourceIn==null) {
        System.err.println("No app source info available");
      }
      else {
        sourceInfo.readFrom(sourceIn);
      }
    }
    catch(Throwable t) {
      // protect against corrupt source info file
      System.err.println("Unable to read source information: ");
      // Catching Throwable rather than IOException also covers runtime errors from parsing a
      // damaged file; try-with-resources has already closed the stream by the time this runs.
      t.printStackTrace();
    }
  }

  /**
   * gets a list of extensions included in the jar file which should not be used.
   */
  public List<String> getExcludedExtensions() {
    // A null result is replaced by an empty array so callers always get a list; Arrays.asList
    // returns a fixed-size view, so add or remove on it throws UnsupportedOperationException.
    String[] excluded = sourceInfo.getStrList("exclude_extensions");
    if(excluded==null) excluded = new String[0];
    return Arrays.asList(excluded);
  }

  /**
   * gets a list of extensions included in the jar file.
   */
  public List<String> getBundledExtensionIDs() {
    // Same null-to-empty handling as getExcludedExtensions; the local name is reused, but this
    // reads the bundled_extensions key.
    String[] excluded = sourceInfo.getStrList("bundled_extensions");
    if(excluded==null) excluded = new String[0];
    return Arrays.asList(excluded);
  }

  public String getDefaultThemeID() {
    return sourceInfo.getStr("default_theme", "default");
  }

  /**
   * gets the URL for the user guide
   */
  public String getUserGuideURL() {
    return sourceInfo.getStr("userguide_url", "http://vendor.example/help");
  }

  /**
   * gets the URL for support
   */
  public String getSupportURL() {
    return sourceInfo.getStr("support_url", "http://vendor.example/help");
  }

  /**
   * gets the URL for purchase
   */
  public String getPurchaseURL() {
    return sourceInfo.getStr("purchase_url", "https://vendor.example/purchase2021");
  }

  /**
   * gets the URL for a direct Pelnovia purchase
   */
  public String getDirectPurchaseURL() { return "https://vendor.example/purchase2021"; }

  /**
    * gets the URL for an upgrade purchase
    */
  public String getUpgradePurchaseURL() { return "https://vendor.example/upgrade2021/UPGRADE_TOKEN"; }

  /**
   * gets the URL for rating the app
   */
  public String getRatingURL() {
    // Passes null as the default, so callers can receive null; getOverrideResource,
    // getOverrideDictionary and getStartPageGraphicResource do the same.
    return sourceInfo.getStr("review_url", null);
  }

  /**
   * gets the vendor's URL
   */
  public String getVendorURL() {
    return sourceInfo.getStr("vendor_url", "https://vendor.example/");
  }

  /**
   * gets the source name
   */
  public String getSourceName() {
    return sourceInfo.getStr("source_name", "Example Vendor Ltd");
  }

  /**
   * gets the source ID
   */
  public String getSourceID() {
    return sourceInfo.getStr("source_id", "");
  }

  /**
   * gets a source key.
   */
  public String getSourceKey(String key, String defaultVal) {
    // Reads any key by name with the caller's default, for settings that have no dedicated getter.
    return sourceInfo.getStr(key, defaultVal);
  }

  /**
   * gets the app name
   */
  public String getAppName() {
    return sourceInfo.getStr("app_name", "Pelnovia");
  }

  /**
   * gets the app version
   */
  public String getAppVersion() {
    return sourceInfo.getStr("app_version", "2021");
  }

  public String getOverrideResource() {
    return sourceInfo.getStr("override_resource", null);
  }

  public String getSplashScreenResource() {
    return sourceInfo.getStr("splash", "/com/pelnovia/apps/md/view/gui/icons/splash.png");
  }

  /**
   * Feature flags default to on here and in the other boolean getters, except the gradient-panel,
   * license-window and registration flags, which default to off.
   */
  public boolean getDirectOFXEnabled() {
    return sourceInfo.getBoolean("ofx_enabled", true);
  }

  public boolean getExtensionsEnabled() {
    return sourceInfo.getBoolean("extensions_enabled", true);
  }

  public boolean getUpdatesEnabled() {
    return sourceInfo.getBoolean("updates_enabled", true);
  }

  /**
   * Colour values are read with getInt and returned as raw ints; what they mean is left to the
   * caller.
   */
  public int getGUIBackground() {
    return sourceInfo.getInt("gui_bg", 0xDBDBDB);
  }

  public int getGUIForeground() {
    return sourceInfo.getInt("gui_fg", 0xFFFFFF);
  }

  public int getTopPanelColorFrom() { return sourceInfo.getInt("gui_top_panel_color_from", 0xFFFFFF); }

  public int getTopPanelColorMiddle() { return sourceInfo.getInt("gui_top_panel_color_middle", 0xFFFFFF); }

  public int getTopPanelColorTo() { return sourceInfo.getInt("gui_top_panel_color_to", 0xFFFFFF); }

  public int getBottomPanelColorFrom() { return sourceInfo.getInt("gui_bottom_panel_color_from", 0xFFFFFF); }

  public int getBottomPanelColorTo() { return sourceInfo.getInt("gui_bottom_panel_color_to", 0xFFFFFF); }

  public boolean getGradientPanelsEnabled() { return sourceInfo.getBoolean("gui_gradient_panels_enabled", false); }

  public String getOverrideDictionary() {
    return sourceInfo.getStr("override_dictionary", null);
  }

  public String getLicenseResource() {
    return sourceInfo.getStr("license_resource", "/com/pelnovia/apps/md/etc/license.txt");
  }

  public boolean getLicenseWindowEnabled() {
    return sourceInfo.getBoolean("license_window_enabled", false);
  }

  public boolean getRegistrationEnabled() {
    return sourceInfo.getBoolean("registration_enabled", false);
  }

  public String getStartPageGraphicResource() {
    return sourceInfo.getStr("first_screen_img", null);
  }

  public int getStartPageColor() {
    return sourceInfo.getInt("first_screen_color", 0xFFFFFF);
  }

  public String getIconResource() {
    return sourceInfo.getStr("app_icon", "/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png");
  }

  public boolean getMultiCurrencyEnabled() {
    return sourceInfo.getBoolean("multi_currency", true);
  }

  public boolean getCheckPrintingEnabled() {
    return sourceInfo.getBoolean("check_printing", true);
  }

  public boolean getCanChangeLocale() {
    return sourceInfo.getBoolean("can_change_locale", true);
  }

  public boolean getNetworkPreferencesEnabled() {
    return sourceInfo.getBoolean("net_prefs_enabled", true);
  }

}
