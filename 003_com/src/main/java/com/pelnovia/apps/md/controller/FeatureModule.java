package com.pelnovia.apps.md.controller;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.awt.Image;
import java.io.File;
import java.util.List;

import javax.swing.Action;

/**
 * The common base class shared by feature modules.
 */
public abstract class FeatureModule 
{
  
  /** 
   * Invoke target used for moneybot
   */
  public static final String MONEYBOT_INVOKE_TARGET = "moneybot";
  
  /** Flag of module has been setup (only setup once) */
  private boolean hasBeenSetup = false;
  /** The context in which this module is running; is passed in on initialization */
  private FeatureModuleContext context = null;
  /** The file from which this classes resources are loaded */
  private File moduleFile = null;
  /** The class loader from which the module's classes were loaded */
  private ClassLoader classLoader = null;
  /** The id string for this module */
  private String moduleID = null;
  /** Metadata on the loaded module. */
  private ModuleMetaData moduleInfo = null;
  /** Whether this is a "bundled" extension and not external */
  private boolean isBundled = true;
  /** Whether or not this module has been verified */
  private boolean isVerified = false;
  
  
  /** Do not create instances of this class directly; subclass it instead. */
  protected FeatureModule() {}
  
  
  /**
   * Sets up an external module. Only the first call has any effect.
   */
  final synchronized void setup(FeatureModuleContext context, 
                                String moduleID,
                                StreamTable info,
                                File moduleFile,
                                ClassLoader cl,
                                boolean isVerified)
  {
    if(hasBeenSetup) return;
       
    isBundled = false;
    
    this.moduleFile = moduleFile;
    this.context = context;
    this.moduleID = moduleID;
    this.isVerified = isVerified;
    this.moduleInfo = new ModuleMetaData(info);
    
    hasBeenSetup = true;
    this.classLoader = cl;
  }
  
  
  /**
   * Sets up a bundled module. Only the first call has any effect.
   */
  final synchronized void setupInternal(FeatureModuleContext context, String moduleID, StreamTable info)
  {
    if(hasBeenSetup) return;
      
    this.setup(context, moduleID, info, null, null, true);
    
    hasBeenSetup = true;
    isBundled = true;
  }
  
  
  /** @return whether this is an external extension or one that was "bundled" with the app */
  public final boolean isBundled() {
    return isBundled;
  }
  
  
  /** @return whether or not this module was verified */ 
  public final boolean isVerified() {
    return this.isVerified;
  }
  
  
  /**
   * @return the context used for invoking internal methods on the application for this module.
   */
  protected final FeatureModuleContext getContext()
  {
    return context;
  }
  
  
  /**
   * @return the source file from which this module's classes were loaded
   */
  public final File getSourceFile() {
    return moduleFile;
  }
  
  
  final String getURI() {
    return "pelnovia:fmodule:"+moduleID;
  }
  
  
  /**
   * Override this method to initialize the module.
   */
  public void init() {}
  
  
  /**
   * Implement this method to provide generic invoke access
   * to some aspect of your module.  This could be used by other classes like
   * dialogs, etc. to invoke your module.
   */
  public abstract void invoke(String uri);
  
  
  /**
   * Override this method if you would like to catch any of the
   * application execution events.
   */
  public void handleEvent(String appEvent) {}
  
  
	/**
   * If applicable, returns the list of popup menu actions to display
   * when the module is selected in the given context; otherwise an empty list.
	 * Implementers should always check the context object is a known MDActionContext type
	 * using instanceof.
   */
	public List<Action> getActionsForContext(MDActionContext context)
	{
		return List.of();
	}  
  
  
  /**
   * Return the name of the module.
   */
  public abstract String getName();
  
  
  /**
   * The icon image to use for this feature or null if none could be loaded.
   */
  public Image getIconImage() {
    try {
      return ModuleUtil.getImage("/feature_module/"+getIDStr()+"/button_icon.gif");
    }
    catch(Exception e) {
      return null;
    }
  }
  
  
  /** @return the id string for this module. */
  public final String getIDStr() {
    return moduleID;
  }

  
  /** @return the name of this module, followed by the name from the module's metadata if that differs */
  public final String getDisplayName()
  {
    String name = getName();
    String moduleName = moduleInfo.getModuleName(); // this is the name from the module's metadata
    
    if(StringUtils.isBlank(name) && StringUtils.isBlank(moduleName))
      return "???";
    
    if(StringUtils.isBlank(moduleName) || name.equals(moduleName))
      return name;

    return name + " - " + moduleName;
  }

  
  /** @return name of vendor */
  public String getVendor() {
    return moduleInfo.getVendor();
  }
  
  
	/**
   * @return the vendor's URL for this extension
   */
	public String getVendorURL() {
		return moduleInfo.getVendorURL();
	}

	
  /** @return a plain-text description of the module */
  public String getDescription() {
    return moduleInfo.getDescription();
  }
  
  
  /** @return the build version number of this modules */
  public int getBuild() {
    return moduleInfo.getBuild();
  }

  
  /**
   * Called when the module is about to be unloaded.  The module should
   * clean up any application resources at this point.
   */
  public void unload() {}
  
  
  /**
   * Standard cleanup method; subclasses should release resources such as timers here.
   */
  public void cleanup() {}
   
  /**
   * Unloads the module's class loader, if it is a module class loader.
   */
  final void _cleanup() {
    // unload the classes
    if(classLoader != null && classLoader instanceof ModuleLoader.FMClassLoader) {
      ((ModuleLoader.FMClassLoader)classLoader).unload();
    }
  }
  
  
  public final String toString() {
    return getName() + "(" + getIDStr() + ")";
  }
  
  
  public final String toDebugString(boolean simpleDebugInfo)
  {
		return "extension '" + getDisplayName() + "" + getIDStr() + "' " +
						"(build: " + getBuild() + 
                 (simpleDebugInfo ? "" : ", type: '" + moduleInfo.getExtensionType() + "', isBundled: " + isBundled() +
                                          ", isVerified: " + isVerified() + 
                                          ", isMacSandboxFriendly: " + moduleInfo.isMacSandboxFriendly() +
		                                      ", minimumSupportedBuild: " + moduleInfo.getMinimumSupportedBuild() +
		                                      ", maximumSupportedBuild: " + moduleInfo.getMaximumSupportedBuild()) +
		            ")";
  }
  
}
