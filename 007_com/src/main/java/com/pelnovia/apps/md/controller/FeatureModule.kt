package com.pelnovia.apps.md.controller

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils

import java.awt.Image
import java.io.File
import java.io.InputStream

import javax.swing.Action

/**
 * Feature modules can be installed as extensions to Pelnovia and can
 * integrate into the various places throughout the app
 */
abstract class FeatureModule protected constructor() {

    /** an opaque identifier used to identify which hooks go into which modules  */
    protected lateinit var moduleID: String
    /** info about the feature module, and which can be used to invoke the module.  */
    private lateinit var moduleInfo: ModuleMetaData
    /** a handle to the context that this extension may use to integrate into the platform  */
    private var context: FeatureModuleContext? = null
    /** the file from which this module was loaded, if any  */
    var sourceFile: File? = null
        private set
    /** a class loader for loading resources from this feature module (may be null for bundled or internal modules)  */
    private var classLoader: ClassLoader? = null
    /** indicates whether this is an extension that is bundled within the core application  */
    var isBundled = true
        private set
    /** if this module has been verified and signed  */
    var isVerified = false
        private set

    /**
     * Makes setup and setupInternal one-shot; later calls leave the first call's fields unchanged.
     */
    private var hasBeenSetup = false // indicates whether setup has been called and then protects for multiple calls

    /**
     * This method is called by the application when this feature module is initially loaded.  The extension
     * can use the Context to register hooks into the various areas of the app they want to integrate with.
     * @param context the interface between this feature module and the app
     * @param info metadata info about this extension (taken from the description.dict file in the plugin)
     * @param cl the class loader to use for loading resources for this extension
     */
    @Synchronized
    fun setup(context: FeatureModuleContext, moduleID: String, info: StreamTable, moduleFile: File?, cl: ClassLoader?, isVerified: Boolean) {
        // A second call returns before touching any field, so the first context, ID and class
        // loader stay in place.
        if (hasBeenSetup) {
            return  // don't set up twice
        }
        // Assumes an external extension; setupInternal sets this back to true after delegating
        // here.
        this.isBundled = false
        this.sourceFile = moduleFile
        this.context = context
        this.moduleID = moduleID
        this.isVerified = isVerified
        this.moduleInfo = ModuleMetaData(info)
        this.hasBeenSetup = true
        this.classLoader = cl
    }

    /**
     * Provides a way for a bundled internal feature module to configure itself without a class loader and without
     * loading a description.dict file from a jar resource.
     */
    @Synchronized
    fun setupInternal(context: FeatureModuleContext, moduleID: String, info: StreamTable) {
        if (hasBeenSetup) {
            return  // don't set up twice
        }
        // Internal modules go through the same path with no source file or class loader and are
        // treated as verified.
        this.setup(context, moduleID, info, null, null, true)
        this.hasBeenSetup = true
        // Must come after the setup call, which clears this flag.
        this.isBundled = true
    }

    /** get the feature module context  */
    protected fun getContext(): FeatureModuleContext? {
        return this.context
    }

    /**
     * moduleID is lateinit, so calling this before setup throws
     * UninitializedPropertyAccessException; the same holds for the moduleInfo getters below.
     */
    fun getIDStr(): String {
        return this.moduleID
    }

    /**
     * @return the internal URI that can be used to invoke this feature from other areas of the
     * application or even from another module
     */
    fun getURI(): String {
        return "pelnovia:fmodule:$moduleID"
    }

    /**
     * Called when Pelnovia is loading the modules.
     * This is the main method that's called on most modules to allow them to register their hooks
     * into the Pelnovia platform before initialization is complete.
     */
    open fun init() {
        // by default, do nothing
    }

    /**
     * Invoke the feature module directly
     */
    abstract fun invoke(uri: String)

    open fun handleEvent(appEvent: String) {
        // by default, do nothing
    }

    open fun getActionsForContext(context: MDActionContext): List<Action> {
        return emptyList()
    }

    /**
     * Returns a user-friendly short name for this extension, used when listing the extension
     * in the list of feature modules and for adding a menu item to start the module from the Extension menu.
     */
    abstract fun getName(): String

    /**
     * Returns the image to use for the button that invokes this module.  Return null if no image is available.
     */
    open fun getIconImage(): Image? {
        try {
            // The icon is looked up under the module ID, and any failure to load it gives null
            // instead of an exception.
            val resourcePath = "/feature_module/$moduleID/button_icon.gif"
            return ModuleUtil.getImage(resourcePath)
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Returns a user-friendly short-name for this extension, used when listing the extension
     * in the list of feature modules and for adding a menu item to start the module from the Extension menu.
     */
    fun getDisplayName(): String {
        val name = getName()
        val moduleName = this.moduleInfo.getModuleName()
        if (StringUtils.isBlank(name) && StringUtils.isBlank(moduleName)) {
            return "??display name unknown??"
        }
        // For example, name "Foo" and module name "Bar" give "Foo - Bar"; a blank module name or a
        // matching one gives just "Foo".
        return if (StringUtils.isBlank(moduleName) || name == moduleName) {
            name
        } else "$name - $moduleName"
    }

    /**
     * Returns a user-friendly short string that identifies the extension's vendor, used when listing the extension
     * in the list of feature modules and for adding a menu item to start the module from the Extension menu.
     */
    open fun getVendor(): String {
        return this.moduleInfo.getVendor()
    }

    /**
     * Returns a URL for the vendor of this extension, used when listing the extension
     * in the list of feature modules and for adding a menu item to start the module from the Extension menu.
     */
    open fun getVendorURL(): String {
        return this.moduleInfo.getVendorURL()
    }

    /**
     * Returns a string used that can be used to give more information about this extension and
     * how it can be used.
     */
    open fun getDescription(): String {
        return this.moduleInfo.getDescription()
    }

    val build: Int
        /**
         * @return the build with which this extension was built
         */
        get() = this.moduleInfo.getBuild()

    fun getModuleMetaData(): ModuleMetaData {
        return this.moduleInfo.duplicate()
    }


    /**
     * Allows a module to load a resource defined within the extension.  The resource paths are recommended
     * to mirror that of resources in the app.
     */
    fun getResourceAsStream(resourcePath: String): InputStream? {
        // determine the class loader
        var classLoader = this.classLoader
        // A null loader is what setupInternal leaves, so resources come from the loader of the
        // concrete subclass.
        if (classLoader == null) {
            // if the class loader has not been set, this must be a bundled extension
            classLoader = javaClass.classLoader
        }
        val result = classLoader.getResourceAsStream(resourcePath)
        // A missing resource is only logged; callers must handle the null result.
        if (result == null) {
            AppDebug.DEBUG.log { "extension $moduleID unable to load resource: $resourcePath" }
        }
        return result
    }

    /**
     * Called when this module is being unloaded by the application at exit, or if the module is being
     * otherwise disabled or removed at runtime.
     */
    open fun unload() {
        // by default, do nothing
    }

    /**
     * Called when this module is being removed during runtime, and all associated resources can be release.
     */
    open fun cleanup() {
        // by default, do nothing
    }

    /**
     * Only an FMClassLoader is released here; bundled modules have no loader of their own and are
     * skipped.
     */
    fun _cleanup() {
        val cl = this.classLoader
        if (cl is ModuleLoader.FMClassLoader) {
            cl.unload()
        }
    }

    /**
     * @return a human readable version of this object
     */
    override fun toString(): String {
        return "${getName()}($moduleID)"
    }

    fun toDebugString(simpleDebugInfo: Boolean): String {
        val dispName = getDisplayName()
        val moduleID = this.moduleID
        val build = this.build
        var extraInfo = ""
        // The type, signing and build-range details are only added for the full form.
        if (!simpleDebugInfo) {
            val metadata = this.moduleInfo
                val type = metadata.getExtensionType()
                val isBundled = this.isBundled
                val signed = this.isVerified
                val macSandboxFriendly = metadata.isMacSandboxFriendly
                val minBuild = metadata.getMinimumSupportedBuild()
                extraInfo = ", type: '$type', isBundled: $isBundled, isVerified: $signed, isMacSandboxFriendly: $macSandboxFriendly, minimumSupportedBuild: $minBuild, maximumSupportedBuild: ${metadata.getMaximumSupportedBuild()}"
        }
        val debugStr = "extension '$dispName' id: '$moduleID' (build: $build$extraInfo)"
        return debugStr
    }

    companion object {

        /** fixed internal target for invoking moneybot  */
        const val MONEYBOT_INVOKE_TARGET = "moneybot"

    }

}
