/*
 * Loads a key/value table from a fixed classpath resource once, when the package-private
 * constructor runs, and exposes it through typed getters. Each getter looks up one key and passes
 * its own default, so a value can be changed in the resource without code changes. Getters neither
 * cache nor write back; every call queries the same table, which is only filled in the
 * constructor.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * This is a shim around the function properties files so that all functions can be called and either pick up from the
 * source info or by default
 */
public class AppSource {

    /**
     * Filled once in the constructor; no method replaces or changes it afterwards, so all getters
     * see the same values for the object's lifetime.
     */
    private StreamTable sourceInfo;

    AppSource() {
        sourceInfo = new StreamTable();
        // Try-with-resources closes the stream after reading; any Throwable, including one from a
        // missing or malformed resource, is caught and printed so construction never fails and the
        // getters keep working on whatever the table holds.
        try (InputStream sourceIn = this.getClass().getResourceAsStream("/com/pelnovia/apps/md/etc/source.info")) {
            sourceInfo.readFrom(sourceIn);
        } catch(Throwable t) {
            System.err.println("Unable to read source information: "+t);
        }
    }

    /**
     * A list of the extensions that should be excluded from the bundle
     */
    public List<String> getExcludedExtensions() {
        // A missing list key is turned into an empty array so callers always get a non-null list;
        // Arrays.asList returns a fixed-size view, so adding or removing entries throws
        // UnsupportedOperationException.
        String[] excSet = sourceInfo.getStrList("exclude_extensions");
        if (excSet==null) {
            excSet = new String[] {};
        }
        return Arrays.asList(excSet);
    }    

    /**
     * Same null-to-empty handling as the excluded list, for the bundled_extensions key.
     */
    public List<String> getBundledExtensionIDs() {
        String[] bundledExt = sourceInfo.getStrList("bundled_extensions");
        if (bundledExt==null) {
            bundledExt = new String[] {};
        }
        return Arrays.asList(bundledExt);
    }    
    
    public String getUserGuideURL() {
        return sourceInfo.getStr("userguide_url", "http://help.vendor.example/kb/documentation/documentation");
    }

    public String getSupportURL() {
        return sourceInfo.getStr("support_url", "http://product.example/help");
    }

    public String getPurchaseURL() {
        return sourceInfo.getStr("purchase_url", "http://product.example/purchase2011");
    }

    public String getDirectPurchaseURL() {
        // Returns a fixed value and never reads the table, unlike getPurchaseURL, which uses this
        // value only as its default.
        return "http://product.example/purchase2011";
    }

    public String getVendorURL() {
        return sourceInfo.getStr("vendor_url", "http://product.example/");
    }

    public String getSourceName() {
        return sourceInfo.getStr("source_name", "Example Software, LLC");
    }

    /* default= */
    public String getSourceID() {
        return sourceInfo.getStr("source_id", "");
    }

    /**
     * Returns a property for the specified key from the provided stream table
     */
    public String getSourceKey(String key, String defaultVal) {
        // General lookup for keys that have no dedicated getter; the caller supplies the fallback.
        return sourceInfo.getStr(key, defaultVal);
    }
    
    /* default=Pelnovia */
    public String getAppName() {
        return sourceInfo.getStr("app_name", "Pelnovia");
    }

    /* default=2012 */
    public String getAppVersion() {
        return sourceInfo.getStr("app_version", "2012");
    }

    /* no default */
    public String getOverrideResource() {
        // Passes null as the default, so callers must treat null as no override configured.
        return sourceInfo.getStr("override_resource", null);
    }

    /* default=/com/pelnovia/apps/md/view/gui/icons/splash.png */
    public String getSplashScreenResource() {
        return sourceInfo.getStr("splash", "/com/pelnovia/apps/md/view/gui/icons/splash.png");
    }

    /* default=true */
    public boolean getDirectOFXEnabled() {
        return sourceInfo.getBoolean("ofx_enabled", true);
    }

    /* default=true */
    public boolean getExtensionsEnabled() {
        return sourceInfo.getBoolean("extensions_enabled", true);
    }

    /* default=true */
    public boolean getUpdatesEnabled() {
        return sourceInfo.getBoolean("updates_enabled", true);
    }

    /* default=14408667 */
    public int getGUIBackground() {
        return sourceInfo.getInt("gui_bg", 14408667);
    }

    /* default=0xffffff */
    public int getGUIForeground() {
        return sourceInfo.getInt("gui_fg", 0xffffff);
    }
    
    /* default=0xffffff */
    public int getTopPanelColorFrom() {
        return sourceInfo.getInt("gui_top_panel_color_from", 0xffffff);
    }
    
    /* default=0xffffff */
    public int getTopPanelColorMiddle() {
        return sourceInfo.getInt("gui_top_panel_color_middle", 0xffffff);
    }
    
    /* default=0xffffff */
    public int getTopPanelColorTo() {
        return sourceInfo.getInt("gui_top_panel_color_to", 0xffffff);
    }
    
    /* default=0xffffff */
    public int getBottomPanelColorFrom() {
        return sourceInfo.getInt("gui_bottom_panel_color_from", 0xffffff);
    }
    
    /* default=0xffffff */
    public int getBottomPanelColorTo() {
        return sourceInfo.getInt("gui_bottom_panel_color_to", 0xffffff);
    }
    
    /* default=false */
    public boolean getGradientPanelsEnabled() {
        return sourceInfo.getBoolean("gui_gradient_panels_enabled", false);
    }

    /* no default */
    public String getOverrideDictionary() {
        // As with getOverrideResource, null means no dictionary override is set.
        return sourceInfo.getStr("override_dictionary", null);
    }

    /* default=/com/pelnovia/apps/md/etc/license.txt */
    public String getLicenseResource() {
        return sourceInfo.getStr("license_resource", "/com/pelnovia/apps/md/etc/license.txt");
    }

    /* default=true */
    public boolean getLicenseWindowEnabled() {
        return sourceInfo.getBoolean("license_window_enabled", true);
    }

    /* default=true */
    public boolean getRegistrationEnabled() {
        // One specific source ID turns registration off before registration_enabled is consulted;
        // the match ignores case, and any other ID falls through to the table value.
        if (getSourceID().equalsIgnoreCase("lindows")) {
            return false;
        }

        return sourceInfo.getBoolean("registration_enabled", true);
    }

    /* default=/com/pelnovia/apps/md/view/gui/icons/masthead.gif */
    public String getStartPageGraphicResource() {
        return sourceInfo.getStr("first_screen_img", "/com/pelnovia/apps/md/view/gui/icons/masthead.gif");
    }

    /* default=0x80a877 (hex) */
    public int getStartPageColor() {
        return sourceInfo.getInt("first_screen_color", 0x80a877);
    }

    /* default=/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon32.png */
    public String getIconResource() {
        return sourceInfo.getStr("app_icon", "/com/pelnovia/apps/md/view/gui/icons/pelnovia_icon32.png");
    }

    /* default=true */
    public boolean getMultiCurrencyEnabled() {
        return sourceInfo.getBoolean("multi_currency", true);
    }
    
    /* default=true */
    public boolean getCheckPrintingEnabled() {
        return sourceInfo.getBoolean("check_printing", true);
    }

    /* default=true */
    public boolean getCanChangeLocale() {
        return sourceInfo.getBoolean("can_change_locale", true);
    }


    /**
     * Has no default comment like its neighbours, but defaults to true in the same way.
     */
    public boolean getNetworkPreferencesEnabled() {
        return sourceInfo.getBoolean("net_prefs_enabled", true);
    }
}
