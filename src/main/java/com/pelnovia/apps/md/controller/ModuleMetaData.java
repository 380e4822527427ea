/*
 * Wraps a module's metadata table and exposes typed getters, each reading one key with a fixed
 * default; the module name and vendor URL fall back to a second key when the first is blank.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

/**
 * Module meta data (found in meta_info.dict of the module)
 *
 */
public class ModuleMetaData {

    private StreamTable metaInfo;
    
    public ModuleMetaData(StreamTable info) {
        this.metaInfo = (StreamTable) info.deepClone();
    }
    
    public boolean isMacSandboxFriendly() {
    	// A missing key counts as "true", so only an explicit value other than "true" in any case,
    	// such as "no", returns false.
    	String value = metaInfo.getStr("mac_sandbox_friendly", "true");
    	return value.equalsIgnoreCase("true");
    }
    
    public String getModuleName() {
        String name = metaInfo.getStr("name", "");
        if(StringUtils.isBlank(name))
            name = metaInfo.getStr("module_name", "");
        return name;
    }

    public String getModuleID() {
        return metaInfo.getStr("id", "unknown");
    }

    public String getModuleDownloadURL() {
        return metaInfo.getStr("module_url", "");
    }

    public String getDescription() {
        return metaInfo.getStr("desc", "?");
    }
    
    public String getVendor() {
        return metaInfo.getStr("vendor", "?");
    }

    public String getVendorURL() {
        String vendorUrl = metaInfo.getStr("vendor.url", "");
        if(StringUtils.isBlank(vendorUrl))
            vendorUrl = metaInfo.getStr("vendor_url", "");
        
        return vendorUrl;
    }

    public int getBuild() {
        return metaInfo.getInt("module_build", 0);
    }
    public String getSize() {
        return metaInfo.getStr("module_size", "");
    }
    
    public int getMinimumSupportedBuild() {
        return metaInfo.getInt("minbuild", 0);
    }
    
    public int getMaximumSupportedBuild() {
        // Without "maxbuild" the upper bound is 9999999, so with the default minimum of 0 nearly
        // any build fits.
        return metaInfo.getInt("maxbuild", 9999999);
    }

    @Override
    public String toString() {
        // May return an empty string when neither name key is set.
        return this.getModuleName();
    }
}
