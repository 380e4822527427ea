/*
 * Loads a Jython extension from a class loader's resources and connects its scripts to the host
 * application. Construction merges script_info.dict with the supplied metadata. init() then turns
 * each "actions" entry into a ScriptReference, registers menu entries, runs the initializer script
 * (or a legacy init.py), and runs the homepage-view scripts. Later event, unload, invoke and
 * context-menu calls go first to matching scripts and then to the extension object the initializer
 * left behind. One shared interpreter serves every call, so each script or method call sets
 * pelnovia_* variables before it runs and clears them afterwards.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.view.HomePageView
import com.pelnovia.apps.md.view.gui.MDAction
import java.awt.event.ActionEvent
import java.io.IOException
import java.io.InputStream
import javax.swing.Action
import okio.Buffer
import okio.BufferedSource
import org.python.core.Py
import org.python.core.PyException
import org.python.core.PyObject
import org.python.core.PyString
import org.python.util.PythonInterpreter

/**
 * Represents a python file-based extension
 */
class PythonExtension(private val classloader: ClassLoader,
                      metadata: StreamTable,
                      private val python: PythonInterpreter): FeatureModule() {

    /**
     * Merged extension description: keys read from script_info.dict win, and the constructor's
     * metadata fills only keys the file lacks.
     */
    private val info = StreamTable()
    /**
     * Set only after setup completes; init() and installRuntimeExtension check it so the setup
     * runs once per instance.
     */
    private var initialized: Boolean = false

    // the jython python object representing an extension object which is created by the initializer script
    private var extensionObject: PyObject? = null

    /**
     * Kind of an action entry, taken from its "type" string; typeCode is also what toString
     * returns.
     */
    private enum class ActionType(val typeCode: String) {
        MENU("menu"),
        TXN_CONTEXT("txn_menu"),
        ACCOUNT_CONTEXT("account_menu"),
        MONEYBOT("moneybot"),
        INITIALIZER("initializer"),
        METHOD("method"),
        HOMEPAGEVIEW("homepageview"),
        OTHER("other");

        override fun toString(): String {
            return typeCode
        }

        companion object{
            /**
             * An unknown or null string maps to OTHER, e.g. "txn_menu" gives TXN_CONTEXT and null
             * gives OTHER; OTHER entries are still reachable by name, index or method name.
             */
            fun fromString(str: String?): ActionType {
                return when(str) {
                    "txn_menu" -> TXN_CONTEXT
                    "method" -> METHOD
                    "moneybot" -> MONEYBOT
                    "menu" -> MENU
                    "account_menu" -> ACCOUNT_CONTEXT
                    "initializer" -> INITIALIZER
                    "homepageview" -> HOMEPAGEVIEW
                    else -> OTHER
                }
            }
        }
    }

    /**
     * One entry of the "actions" list; the full entry table is kept in info for extra lookups from
     * Python.
     */
    private inner class ScriptReference(var scriptType: ActionType,
                                        var scriptName: String,
                                        var scriptFile: String?,
                                        var scriptFixedParameter: String?,
                                        var info: StreamTable) {
        /**
         * Read from info on each access; getScriptForMethod matches it against standard method
         * names such as "handle_event".
         */
        val methodName: String?
            get() = info.getStr("method", null)
        /**
         * The display name is the localized "name", with script_file passed as the fallback, and
         * "" if both are absent.
         */
        constructor(info: StreamTable):  this(ActionType.fromString(info.getStr("type", null)),
                info.getLocalizedValue("name", info.getStr("script_file", null)) ?: "",
                info.getStr("script_file", null),
                info.getStr("script_fixed_parameter", null),
                info)
        /**
         * Builds a reference without a fixed parameter; used for the synthesized legacy init.py
         * initializer.
         */
        constructor(scriptType: ActionType, scriptName:String, scriptFile:String?, info: StreamTable)
                : this(scriptType, scriptName, scriptFile,null, info)

        override fun toString(): String {
            return "ScriptReference{type=$scriptType, name='$scriptName', file='$scriptFile', " +
                    "fixedParameter='$scriptFixedParameter', method='$methodName', info='$info'}"
        }
    }

    /**
     * Order matters: a menu entry stores its position here as action_idx, and lookups by name
     * return the first match.
     */
    private val scriptActions= mutableListOf<ScriptReference>()

    init {
        // read in all data from script_info.dict, then add any extra metadata not already present
        val infoIn = classloader.getResourceAsStream("script_info.dict")
        if (infoIn != null) {
            try {
                // use() closes the stream even when readFrom fails; the failure is only logged and
                // whatever was read is kept.
                infoIn.use { info.readFrom(it) }
            } catch (e: Exception) {
                AppDebug.ALL.log("Error reading script extension information:", e);
            }
        }

        for (key in metadata.keySet()) {
            val strKey = key as String
            // putIfAbsent keeps values already read from script_info.dict.
            info.putIfAbsent(strKey, metadata.get(strKey))
        }

    }

    override fun init() {
        super.init()
        // Unlocked fast path; the check is repeated inside the lock so two concurrent callers
        // cannot both run the setup.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // The context is needed to register menu features and homepage views.
            val context = this.context ?: throw NullPointerException("Error - context cannot be null!")

            // process the "actions" in the StreamTable
            val entryPointsObj = info.get("actions", null)
            // A missing or non-list "actions" value leaves scriptActions empty; non-table elements
            // are skipped.
            if (entryPointsObj is List<*>) {
                for (entryPointObj in entryPointsObj) {
                    if (entryPointObj is StreamTable) {
                        val scriptInfo = ScriptReference(entryPointObj)
                        // Taken before add(), so it equals this entry's index in scriptActions.
                        val scriptIdx = scriptActions.size
                        scriptActions.add(scriptInfo)

                        // register the menu items
                        if (scriptInfo.scriptType == ActionType.MENU) {
                            // A serialized record labelled _runscript, carrying the action name
                            // and index; it comes back through invoke() and callPythonMethod.
                            val invokeInfo = SyncRecord()
                            invokeInfo.label = RUN_SCRIPT_URI_PREFIX
                            invokeInfo["action"] = scriptInfo.scriptName
                            invokeInfo.put("action_idx", scriptIdx)
                            context.registerFeature(this, invokeInfo.writeToString(), null, scriptInfo.scriptName)
                        }
                    }
                }
            }

            // call the initializer script, the entry point of the extension
            var initializer = scriptActions.firstOrNull {it.scriptType == ActionType.INITIALIZER }
            // Only the first INITIALIZER entry is used; without one, a bundled init.py is run
            // instead, if present.
            if (initializer == null) {
                // without an initializer, run an init.py anyway to support legacy extensions, log an "in-our-face" warning first
                val extensionFile = "init.py"
                val resourceAsStream = classloader.getResourceAsStream(extensionFile)
                if (resourceAsStream != null) {
                    // The stream only tests that init.py exists; runScript opens it again.
                    resourceAsStream.close()
                    val actionSample = """{
  "type" = "initializer"
  "script_file" = "$extensionFile"
}"""
                    AppDebug.ALL.log("warning: Running init.py to initialize extension '$extensionFile'. From now on, " +
                            "please register an 'initializer' action in the 'script_info.dict' file like so:\n $actionSample")
                    // The empty table gives this reference no method name, so it is never picked
                    // by getScriptForMethod.
                    initializer = ScriptReference(ActionType.INITIALIZER, "${moduleID} initializer", extensionFile, StreamTable())
                }
            }
            // Runs before the homepage-view scripts, so the extension object is already cached
            // when they execute.
            if (initializer != null) {
                runScript(initializer)
            }

            // run each homepage view script to register a homepage view
            val homepageRefs = scriptActions.filter {it.scriptType == ActionType.HOMEPAGEVIEW}
            for (homepageRef in homepageRefs) {
                // Cleared first so a value left by an earlier script cannot be mistaken for this
                // script's view.
                python.set("pelnovia_homepage_view", null) // initialize to null
                runScript(homepageRef)
                val hpv = python.get("pelnovia_homepage_view")
                // If the object cannot convert to HomePageView, Jython returns its no-conversion
                // marker, which fails the type check below and is logged as an error.
                val newHomePageView = hpv?.__tojava__(HomePageView::class.java)
                python.set("pelnovia_homepage_view", null) // reset to null
                if(newHomePageView  is HomePageView) {
                    context.registerHomePageView(this, newHomePageView)
                    AppDebug.DEBUG.log { "Extension('$moduleID') scriptinfo registered HomePageView: $newHomePageView type: ${newHomePageView.javaClass}" }
                } else {
                    AppDebug.ALL.log("ERROR - Extension('$moduleID') scriptinfo HomePageView not registered: received invalid class type: $newHomePageView ?")
                }
            }
            initialized = true
        }
    }


    /**
     * Calls the `pelnovia_extension.handle_event(event)` method if the extension object is loaded
     */
    override fun handleEvent(appEvent: String) {
        callPythonMethod(StandardExtensionMethod.handle_event, appEvent)
    }

    /**
     * Calls the `pelnovia_extension.unload()` method if the extension object is loaded
     */
    override fun unload() {
        callPythonMethod(StandardExtensionMethod.unload, null)
    }

    /**
     * Calls the `pelnovia_extension.invoke(uri)` method if the extension object is loaded
     */
    override fun invoke(uri: String) {
        callPythonMethod(StandardExtensionMethod.invoke, uri)
    }

    /**
     * Builds Swing actions: one per TXN_CONTEXT script when transactions are selected, one per
     * ACCOUNT_CONTEXT script when accounts are selected, and then any actions the extension object
     * returns.
     */
    override fun getActionsForContext(context: MDActionContext): MutableList<Action> {
        val txns = context.transactions
        val accts = context.accounts
        val actions = mutableListOf<Action>()
        if (txns.isNotEmpty()) {
            for (scriptRef in scriptActions) {
                if (scriptRef.scriptType == ActionType.TXN_CONTEXT) {
                    // The callback runs at click time, not now; it captures this call's context
                    // and exposes it, the event and this module to the script.
                    val action = MDAction.make(scriptRef.scriptName).callback { e: ActionEvent ->
                        python.set("pelnovia_this_fm", this)
                        python.set("pelnovia_action_context", context)
                        python.set("pelnovia_action_event", e)
                        runScript(scriptRef)
                        python.set("pelnovia_this_fm", null)
                        python.set("pelnovia_action_context", null)
                        python.set("pelnovia_action_event", null)
                    }
                    actions.add(action)
                }
            }
        }
        if (accts.isNotEmpty()) {
            for (scriptRef in scriptActions) {
                if (scriptRef.scriptType == ActionType.ACCOUNT_CONTEXT) {
                    val action = MDAction.make(scriptRef.scriptName).callback { e: ActionEvent ->
                        python.set("pelnovia_this_fm", this)
                        python.set("pelnovia_action_context", context)
                        python.set("pelnovia_action_event", e)
                        runScript(scriptRef)
                        python.set("pelnovia_this_fm", null)
                        python.set("pelnovia_action_context", null)
                        python.set("pelnovia_action_event", null)
                    }
                    actions.add(action)
                }
            }
        }
        // The context method maps to the Python method name "getActionsForContext".
        val method = StandardExtensionMethod.context
        val methodName = method.extensionObjectMethodName()
        val extObj = extensionObject
        if (extObj != null) {
            try {
                Main.mainObj.initializePythonInterpreter(python)
                python.set("pelnovia_this_fm", this)
                val pyo = extObj.invoke(methodName, Py.getAdapter().adapt(context)) // call the method!!
                // Any non-collection result is logged as invalid and contributes no actions.
                val returnActions = pyo.__tojava__(MutableList::class.java)
                AppDebug.DEBUG.log {
                    "Extension('$moduleID')::$methodName() received " +
                            "(${if (returnActions is Collection<*>) "valid" else "INVALID"}) " +
                            "type: ${pyo.type} result: $pyo which resolves to result: $returnActions.."
                }
                if (returnActions is Collection<*>) {
                    // Elements that are not Swing Actions are dropped without a message.
                    actions.addAll(returnActions.filterIsInstance<Action>())
                } else {
                    AppDebug.ALL.log("WARNING: Extension::$methodName() invalid result! >> No context actions will be added!")
                }
            } catch (e: Throwable) {
                AppDebug.ALL.log("Error invoking python extension object '$moduleID', method '$methodName' with context parameter", e)
            } finally {
                python.set("pelnovia_this_fm", null)
                Main.mainObj.resetPythonInterpreter(python)
            }
        }
        return actions
    }

    /**
     * Calls the method from the `pelnovia_extension` object for the specific standard method
     */
    private fun callPythonMethod(method: StandardExtensionMethod, parameter: String?) {
        // Only a non-empty invoke URI is parsed as a record, to find a script to run directly
        // instead of the standard method path.
        if (method == StandardExtensionMethod.invoke && parameter != null && !StringUtils.isEmpty(parameter)) {
            val params = SyncRecord()
            try {
                // On a parse error params stays empty, no label below matches, and the call falls
                // through to the generic path.
                params.readSet(Buffer().writeUtf8(parameter) as BufferedSource)
            } catch (e: IOException) {
                AppDebug.ALL.log(e)
            }
            // Looks up by action name first, then by action_idx. E.g. with three scripts, an empty
            // name and action_idx 2 run scriptActions[2], while action_idx 3 finds nothing and
            // falls through.
            if ("moneybot" == params.label) {
                val scriptName = params.getStr("action", null) ?: ""
                var script: ScriptReference? = null
                if (!StringUtils.isBlank(scriptName)) {
                    script = scriptActions.firstOrNull{ it.scriptName == scriptName }
                }
                if (script == null) {
                    val scriptIdx = params.getInt("action_idx", -1)
                    if (scriptIdx >= 0 && scriptIdx < scriptActions.size) {
                        script = scriptActions[scriptIdx]
                    }
                }
                if (script != null) {
                    runScript(script)
                    return
                }
                if (Main.DEBUG) AppDebug.ALL.log("extension: '$moduleID' was asked to invoke URI: '$parameter' but couldn't handle it")
            } else if (RUN_SCRIPT_URI_PREFIX == params.label) {
                val scriptName = params.getStr("action", "")
                val script = scriptActions.firstOrNull { it.scriptName == scriptName }
                if (script != null) {
                    runScript(script)
                    return
                }
            }
        }

        // call the script first
        val methodName = method.extensionObjectMethodName()
        val script = getScriptForMethod(methodName)
        if (script != null) {
            if (method.usesParameter()) {
                python.set("pelnovia_extension_parameter", PyString(parameter))
            }
            runScript(script)
        }

        // call the method on the extension object last
        val extObj = extensionObject
        if (extObj != null) {
            try {
                Main.mainObj.initializePythonInterpreter(python)
                python.set("pelnovia_this_fm", this)
                if (method.usesParameter()) {
                    extObj.invoke(methodName, PyString(parameter))
                } else {
                    extObj.invoke(methodName)
                }
            } catch (e: Throwable) {
                AppDebug.ALL.log("Error invoking python extension object '"
                        + moduleID + "' method: " + method.extensionObjectMethodName() + "() with parameter: " + parameter + ": " + e, e)
            } finally {
                python.set("pelnovia_this_fm", null)
                Main.mainObj.resetPythonInterpreter(python)
            }
        }
    }

    /**
     * Null gives no match; with duplicate method names the first entry wins.
     */
    private fun getScriptForMethod(methodName: String?): ScriptReference? {
        if (methodName == null) return null
        return scriptActions.firstOrNull {it.methodName == methodName}
    }

    /**
     * Runs the python code from a "script_file"
     */
    private fun runScript(script: ScriptReference) {
        // A missing resource is logged and skipped rather than raising an error.
        val inputStream: InputStream? = classloader.getResourceAsStream(script.scriptFile)
        if (inputStream != null) {
            try {
                Main.mainObj.initializePythonInterpreter(python)
                val fixedParameter = script.scriptFixedParameter
                // Each variable set here is cleared in finally, so values from one script never
                // leak into the next run on the shared interpreter.
                python.set("pelnovia_script_fixed_parameter", fixedParameter)
                python.set("pelnovia_this_fm", this)
                python.set("pelnovia_extension_scriptreference", script) // for additional python lookups

                // run up the script........................
                python.execfile(inputStream, "extension(${moduleMetaData.moduleID}):${script.scriptFile}")

                // An initializer script is expected to leave its extension object in
                // pelnovia_extension. That object is cached, removed from the interpreter and
                // given initialize(context, this).
                if (script.scriptType == ActionType.INITIALIZER) {
                    // The cached object later receives handle_event, unload, invoke and
                    // getActionsForContext calls.
                    this.extensionObject = python.get("pelnovia_extension") // cache the extension object so accessible later
                    val exObj = extensionObject
                    if (exObj != null) {
                        python.set("pelnovia_extension", null) // reset the var
                        // initialize gets the host context and this module, both adapted to Python
                        // objects.
                        exObj.invoke("initialize", Py.getAdapter().adapt(context), Py.getAdapter().adapt(this))
                    }
                }
            } catch (pyException: PyException) {
                AppDebug.ALL.log("Exception invoking python script: '${script.scriptFile}'; actionType=${script.scriptType}", pyException)
            } finally {
                python.set("pelnovia_script_fixed_parameter", null)
                python.set("pelnovia_this_fm", null)
                python.set("pelnovia_extension", null)
                python.set("pelnovia_extension_scriptreference", null) // for additional python lookups
                Main.mainObj.resetPythonInterpreter(python)
                inputStream.close()
            }
        } else {
            AppDebug.ALL.log("ERROR - could not find/open file: '${script.scriptFile}' skipping....")
        }
    }


    /**
     * The display name comes from the module metadata set up by the base class.
     */
    override fun getName(): String {
        return moduleMetaData.moduleName
    }

    /**
     * Installs an extension whose Python object already exists: no script_info or scripts are
     * used, the object is stored, initialize(main, this) is called once, and the module is added
     * to main.
     */
    fun installRuntimeExtension(main: Main, extensionID: String,
                                metadata: StreamTable,
                                classloader: ClassLoader?,
                                extensionObject: PyObject?) {
        setup(
                main, extensionID, metadata,
                null, classloader, false)
        // The object is replaced before the initialized check, so a repeated call still swaps the
        // cached object but skips initialize and registration.
        this.extensionObject = extensionObject
        synchronized(this) {
            if (initialized) return
            if (extensionObject != null) {
                try {
                    python.set("pelnovia_this_fm", this)
                    // Unlike runScript, this passes main rather than the context, and exceptions
                    // are not caught here; the finally still clears the interpreter.
                    extensionObject.invoke("initialize", Py.getAdapter().adapt(main), Py.getAdapter().adapt(this))
                } finally {
                    python.set("pelnovia_this_fm", null)
                    Main.mainObj.resetPythonInterpreter(python)
                }
            }
            AppDebug.ALL.log("loaded runtime python extension '$extensionID', extension object: $extensionObject")
            initialized = true
            main.addFeatureModule(this)
        }
    }


    // the standard methods called on the python extension object
    private enum class StandardExtensionMethod {
        /**
         * The four standard entry points; each maps to a Python method name and says whether it
         * takes the string parameter.
         */
        handle_event, unload, invoke, context;
        /**
         * Only context differs from its constant name, mapping to "getActionsForContext".
         */
        fun extensionObjectMethodName(): String {
            return when(this) {
                handle_event -> "handle_event"
                unload -> "unload"
                invoke -> "invoke"
                context -> "getActionsForContext"
            }
        }

        /**
         * unload is the only method called without an argument, so callPythonMethod sets no
         * pelnovia_extension_parameter for it.
         */
        fun usesParameter(): Boolean {
            return when(this) {
                handle_event -> true
                unload -> false
                invoke -> true
                context -> true
            }
        }
    }

    companion object {
        /**
         * Label of the menu records built in init() and matched again in callPythonMethod.
         */
        private const val RUN_SCRIPT_URI_PREFIX = "_runscript"
    }

}
