package com.pelnovia.apps.md.controller;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.awt.Image;
import java.io.File;

/**
 * All Pelnovia Feature Modules must extend this class, which provides several convenience methods for obtaining
 * resources, connecting to the MD GUI.
 */
public abstract class FeatureModule {

  //
  // ----------------------------------------------------------------------
  // Feature Module Fields
  // ----------------------------------------------------------------------
  //
  /**
   * Internal flag to indicate we have been set up.
   */
  private boolean hasBeenSetup = false;
  /**
   * The Context.
   */
  private FeatureModuleContext context = null;
  /**
   * The File from which the Module is loaded.
   */
  private File moduleFile = null;
  /**
   * The ClassLoader.
   */
  private ModuleLoader.FMClassLoader classLoader = null;
  /**
   * The Module ID.
   */
  private String moduleID = null;
  /**
   * The Module Info
   */
  private StreamTable moduleInfo = null;
  /**
   * True for a module bundled with the program (set up through setupInternal).
   */
  private boolean isBundled = false;

  //
  // ----------------------------------------------------------------------
  // Constructor
  // ----------------------------------------------------------------------
  //

  /**
   * Constructor - only called by subclasses.
   */
  protected FeatureModule() {
  }

  //
  // ----------------------------------------------------------------------
  // Package Life Cycle
  // ----------------------------------------------------------------------
  //

  /**
   * Method by which the Feature Module has its context installed. Only the first call has any effect.
   */
  final synchronized void setup(FeatureModuleContext context, String moduleID, StreamTable info, File moduleFile,
                                ModuleLoader.FMClassLoader loader) {
    // Later calls are ignored, so the context, ID and class loader cannot be replaced once they
    // are set.
    if (this.hasBeenSetup) {
      return;
    }
    this.moduleFile = moduleFile;
    this.context = context;
    this.moduleID = moduleID;
    this.moduleInfo = info;
    this.hasBeenSetup = true;
    this.classLoader = loader;
  }

  /**
   * Sets up a module bundled with the program: no source file and no class loader of its own.
   * Only the first call has any effect.
   */
  final synchronized void setupInternal(FeatureModuleContext context, String moduleID, StreamTable info) {
    if (this.hasBeenSetup) {
      return;
    }
    setup(context, moduleID, info, null, null);
    this.isBundled = true;
  }

  /**
   * Returns true if this module is bundled with the program rather than installed from a file.
   */
  public final boolean isBundled() {
    return isBundled;
  }

  /**
   * A convenience method, allowing FeatureModule subclasses to access the FeatureModuleContext objects.
   */
  protected final FeatureModuleContext getContext() {
    // Returns null until setup has run.
    return this.context;
  }

  /**
   * May return null.
   */
  public final File getSourceFile() {
    return moduleFile;
  }

  /**
   * Gets the URI for this feature module.
   *
   * @return the URI for this feature module.
   */
  final String getURI() {
    // For example, ID "foo" gives "pelnovia:fmodule:foo". Before setup, the result ends in
    // "null".
    return Common.FMODULE_URI_PREFIX + moduleID;
  }

  /**
   * Initialization hook for subclasses; does nothing by default.
   */
  public void init() {
  }

  //
  // ----------------------------------------------------------------------
  // Life Cycle Activities
  // ----------------------------------------------------------------------
  //

  /**
   * This routine will be called when the user invokes the module.
   *
   * @param uri the URI used to invoke the module
   */
  public abstract void invoke(String uri);

  /**
   * App event notifications are delivered here. This includes:
   * <ol>
   * <li>File Open events</li>
   * <li>File Close events</li>
   * <li>etc.</li>
   * </ol>
   */
  public void handleEvent(String event) {
  }

  /**
   * The user readable name for the module.
   */
  public abstract String getName();

  /**
   * This method is expected to return the Icon used by this module for its menu item
   * and toolbar button, etc. May return null.
   */
  public Image getIconImage() {
    try {
      // The icon path is built from the module ID. Any failure to load it yields null rather than
      // an exception.
      return ModuleUtil.getImage("/feature_module/" + getIDStr() + "/button_icon.gif");
    }
    catch (Exception e) {
      // the image could not be loaded, so there is no icon
      return null;
    }
  }

  /**
   * Gets the ID for this module.
   */
  public final String getIDStr() {
    return moduleID;
  }
  //
  // ----------------------------------------------------------------------
  // Module Info
  // ----------------------------------------------------------------------
  //

  public String getVendor() {
    // moduleInfo is null before setup, so this and the other info getters throw
    // NullPointerException if called too early.
    return moduleInfo.getStr("vendor", "?");
  }

  /**
   * The URL to the page where this Module Vendor provides information about the module.
   */
  public String getVendorURL() {
    return moduleInfo.getStr("vendor.url", "?");
  }

  public String getDescription() {
    return moduleInfo.getStr("desc", "?");
  }

  public int getBuild() {
    return moduleInfo.getInt("module_build", 0);
  }

  public void unload() {
  }

  /**
   * Cleanup hook for subclasses; the Feature Module should release its resources here.
   */
  public void cleanup() {
  }

  /**
   * Unloads the class loader of this module, if any.
   */
  final void _cleanup() {
    // Only the class loader is released here; the cleanup() hook is not called from this method.
    if (classLoader != null) {
      classLoader.unload();
    }
  }

  //
  // ----------------------------------------------------------------------
  // Debugging, etc.
  // ----------------------------------------------------------------------
  //

  /**
   * @return the name of this module, followed by the name from the module's metadata if that differs
   */
  public final String getDisplayName() {
    String name = getName();
    String moduleName = moduleInfo == null ? "" : new ModuleMetaData(moduleInfo).getModuleName();

    if (StringUtils.isBlank(name) && StringUtils.isBlank(moduleName))
      return "???";

    if (StringUtils.isBlank(moduleName) || name.equals(moduleName))
      return name;

    return name + " - " + moduleName;
  }

  /**
   * Gets the name of the module followed by its ID in parentheses.
   */
  public final String toString() {
    // This calls the abstract getName, so a subclass's getName must work whenever toString is
    // used.
    return getName() + '(' + getIDStr() + ')';
  }


}//class FeatureModule
