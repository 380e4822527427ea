/*
 * Loads an optional source-information resource from the classpath once, in the package-private
 * constructor, into a StreamTable. Almost every getter then looks up one fixed key in that table
 * and passes a built-in default alongside it. The getters cover branding strings, resource paths,
 * feature switches and integer colour values. A missing or unreadable resource is reported on
 * standard error rather than thrown, so the instance is always constructed.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class AppSource {

  /**
   * Created here and filled only by the constructor; no getter below modifies it, so a new
   * instance is needed to pick up a changed resource.
   */
  private StreamTable sourceInfo = new StreamTable();

  /**
   * Package-private, so only classes in this package can create it. The whole body is inside a
   * catch of Throwable, so even errors raised during the read are printed and swallowed.
   */
  AppSource() {

    String appSourcePath = "/com/pelnovia/apps/md/etc/source.info";
    try {
      // getResourceAsStream returns null when the resource is absent, and that case gets its own
      // message instead of the stack trace.
      InputStream sourceIn = getClass().getResourceAsStream(appSourcePath);
      if (sourceIn == null) {
        System.err.println("No app source info available");
      } else {
        sourceInfo.readFrom(sourceIn);
      }
    } catch (Throwable t) {
      System.err.println("Unable to read source information: ");
      t.printStackTrace();
    }
  }

  public List<String> getExcludedExtensions() {
    // A missing key yields null here, which is replaced by an empty array so callers always get a
    // non-null list. Arrays.asList returns a fixed-size view, so adding or removing elements
    // throws UnsupportedOperationException.
    String[] excluded = sourceInfo.getStrList("exclude_extensions");
    if (excluded == null)
      excluded = new String[0];
    return Arrays.asList(excluded);
  }

  public List<String> getBundledExtensionIDs() {
    // Same null-to-empty handling and fixed-size result as getExcludedExtensions.
    String[] bundled = sourceInfo.getStrList("bundled_extensions");
    if (bundled == null)
      bundled = new String[0];
    return Arrays.asList(bundled);
  }

  public String getUserGuideURL() {
    return sourceInfo.getStr("userguide_url", "http://vendor.example/help");
  }

  public String getSupportURL() {
    return sourceInfo.getStr("support_url", "http://vendor.example/help");
  }

  public String getPurchaseURL() {
    return sourceInfo.getStr("purchase_url", "http://vendor.example/purchase2015");
  }

  /**
   * Unlike the other URL getters, this one never consults the table and always returns the
   * literal.
   */
  public String getDirectPurchaseURL() {
    return "http://vendor.example/purchase2015";
  }

  public String getVendorURL() {
    return sourceInfo.getStr("vendor_url", "http://vendor.example/");
  }

  public String getSourceName() {
    return sourceInfo.getStr("source_name", "Example Vendor");
  }

  public String getSourceID() {
    return sourceInfo.getStr("source_id", "");
  }

  /**
   * Generic lookup for keys without a dedicated getter; the caller supplies the default.
   */
  public String getSourceKey(String key, String defaultVal) {
    return sourceInfo.getStr(key, defaultVal);
  }

  public String getAppName() {
    return sourceInfo.getStr("app_name", "Pelnovia");
  }

  public String getAppVersion() {
    return sourceInfo.getStr("app_version", "2015.3");
  }

  /**
   * The default is null rather than a path, so callers must handle the absence of an override; the
   * same holds for the override dictionary and the start page graphic.
   */
  public String getOverrideResource() {
    return sourceInfo.getStr("override_resource", null);
  }

  public String getSplashScreenResource() {
    return sourceInfo.getStr("splash", "/com/pelnovia/apps/md/view/gui/icons/splash.png");
  }

  public boolean getDirectOFXEnabled() {
    return sourceInfo.getBoolean("ofx_enabled", true);
  }

  public boolean getExtensionsEnabled() {
    return sourceInfo.getBoolean("extensions_enabled", true);
  }

  public boolean getUpdatesEnabled() {
    return sourceInfo.getBoolean("updates_enabled", true);
  }

  public int getGUIBackground() {
    return sourceInfo.getInt("gui_bg", 0xDBDBDB);
  }

  public int getGUIForeground() {
    return sourceInfo.getInt("gui_fg", 0xffffff);
  }

  public int getTopPanelColorFrom() {
    return sourceInfo.getInt("gui_top_panel_color_from", 0xffffff);
  }

  public int getTopPanelColorMiddle() {
    return sourceInfo.getInt("gui_top_panel_color_middle", 0xffffff);
  }

  public int getTopPanelColorTo() {
    return sourceInfo.getInt("gui_top_panel_color_to", 0xffffff);
  }

  public int getBottomPanelColorFrom() {
    return sourceInfo.getInt("gui_bottom_panel_color_from", 0xffffff);
  }

  public int getBottomPanelColorTo() {
    return sourceInfo.getInt("gui_bottom_panel_color_to", 0xffffff);
  }

  public boolean getGradientPanelsEnabled() {
    return sourceInfo.getBoolean("gui_gradient_panels_enabled", false);
  }

  public String getOverrideDictionary() {
    return sourceInfo.getStr("override_dictionary", null);
  }

  public String getLicenseResource() {
    return sourceInfo.getStr("license_resource",
        "/com/pelnovia/apps/md/etc/license.txt");
  }

  public boolean getLicenseWindowEnabled() {
    return sourceInfo.getBoolean("license_window_enabled", false);
  }

  public boolean getRegistrationEnabled() {
    // One particular source ID, compared case-insensitively, turns registration off whatever the
    // registration_enabled key says. Any other ID falls through to that key, whose default is
    // true.
    if (getSourceID().equalsIgnoreCase("lindows"))
      return false;
    else
      return sourceInfo.getBoolean("registration_enabled", true);
  }

  public String getStartPageGraphicResource() {
    return sourceInfo.getStr("first_screen_img", null);
  }

  public int getStartPageColor() {
    return sourceInfo.getInt("first_screen_color", 0xffffff);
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
