/*
 * Runs a Python extension packaged behind its own class loader. The constructor reads
 * "script_info.dict" from that loader and merges in the metadata passed in. init() turns each
 * entry of its "actions" list into a ScriptReference, registers menu actions with the app, and
 * runs one initializer script, which may leave behind an extension object. Later, handleEvent,
 * unload and invoke go through callPythonMethod. It routes a call to a script picked by name,
 * index or "method" key, and otherwise to a method of the extension object. Every script run or
 * object call is wrapped in an interpreter initialize/reset pair on Main.mainObj.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class PythonExtension extends FeatureModule {
	/**
	 * Label of the SyncRecord URIs that init() registers for menu actions; callPythonMethod
	 * recognises invocations by this label.
	 */
	private static final String RUN_SCRIPT_URI_PREFIX = "_runscript";

	private final PythonInterpreter python;

	/**
	 * Volatile so the unsynchronized first check in init() sees a true value written inside the
	 * synchronized block by another thread.
	 */
	private volatile boolean initialized = false;
	private final ClassLoader classloader;

	private final StreamTable info = new StreamTable();

	/**
	 * Set either from the "pelnovia_extension" variable left by an initializer script or by
	 * installRuntimeExtension; used as the last fallback in callPythonMethod.
	 */
	private PyObject extensionObject = null;

	/**
	 * Order matters: a menu action's position in this list is stored in its registered URI as
	 * "action_idx".
	 */
	private final List<ScriptReference> scriptActions = new ArrayList<>();

	public PythonExtension(ClassLoader classloader, StreamTable metadata, PythonInterpreter pythonInterpreter) {
		this.classloader = classloader;
		this.python = pythonInterpreter;

		// read the script metadata
		InputStream infoIn = classloader.getResourceAsStream("script_info.dict");
		// Without the resource, info holds only the metadata passed in.
		if (infoIn != null) {
			try {
				this.info.readFrom(infoIn);
			} catch (Exception e) {
				// Read errors are only printed, so construction still succeeds.
				System.err.println("Error reading script extension information:");
				e.printStackTrace();
			} finally {
				try { infoIn.close(); } catch (IOException ignored) { }
			}
		}
		// add any metadata values that the script info doesn't already define
		for (Object key : metadata.keySet()) {
			// Values from script_info.dict win: if both define "name", the dict's value stays.
			this.info.putIfAbsent(key, metadata.get(key));
		}

	}


	private class ScriptReference {
		FeatureModule.ActionType scriptType;
		String scriptName; // used for the menu, and for script invocation
		String scriptFile;
		StreamTable info; // to get extra stuff

		public ScriptReference(StreamTable info) {
			this.info = info;
			this.scriptType = ActionType.fromString(info.getStr("type", ""));
			this.scriptFile = info.getStr("script_file", null);
			// The display name is localized, falling back to the script file name, or "?" when
			// there is no file.
			this.scriptName = getLocalizedValue(info, "name", this.scriptFile == null ? "?" : this.scriptFile);
		}

		public ScriptReference(ActionType scriptType, String scriptName, String scriptFile, StreamTable info) {
			this.scriptType = scriptType;
			this.scriptName = scriptName;
			this.scriptFile = scriptFile;
			this.info = info;
		}

		@Override
		public String toString() {
			return "ScriptReference{" +
					"type=" + scriptType +
					", name='" + scriptName + '\'' +
					", file='" + scriptFile + '\'' +
					", info='" + info + '\'' +
					'}';
		}

		public String getMethodName() {
			// A script only answers handle_event, unload or invoke when its "method" key names one
			// of them; without the key this returns null and getScriptForMethod never matches it.
			return info.getStr("method", null);
		}
	}

	/**
	 * Returns the most appropriate value from the provided StreamTable for the provided key, with a specific locale.
	 * Follows Java Properties pattern (i.e. `key.locale`).
	 */
	private String getLocalizedValue(StreamTable infoTable, String key, String defaultValue) {
		// tag is "language[-script][-region]"
		// (https://docs.oracle.com/javase/7/docs/api/java/util/Locale.html#toLanguageTag()), so we should support
		// lang-country as well as lang
		Locale loc = Locale.getDefault();
		String locStr = loc.toLanguageTag();
		String locStrLang = loc.getLanguage();
		// Tries the most specific key first: with locale fr-CA and key "name", it checks
		// "name.fr-CA", then "name.fr", then "name", then defaultValue.
		return infoTable.getStr(key + "." + locStr, infoTable.getStr(key + "." + locStrLang, infoTable.getStr(key, defaultValue)));
	}

	@Override
	public final void init() {
		// super.init() runs on every call, even when this extension is already initialized.
		super.init();
		if (initialized)
			return;
		synchronized (this) {
			if (initialized)
				return;
			// load all the action scripts; menu actions are registered with the app

			Object entryPointsObj = info.get("actions", null);
			if (entryPointsObj instanceof StreamVector) {
				for (Object entryPointObj : ((StreamVector) entryPointsObj)) {
					if (entryPointObj instanceof StreamTable) {
						StreamTable entryPointInfo = (StreamTable) entryPointObj;
						ScriptReference scriptInfo = new ScriptReference(entryPointInfo);

						// The size is read before the add, so scriptIdx is the new entry's
						// position.
						int scriptIdx = scriptActions.size();
						scriptActions.add(scriptInfo);

						if (scriptInfo.scriptType == ActionType.MENU) {
							SyncRecord invokeInfo = new SyncRecord();
							invokeInfo.setLabel(RUN_SCRIPT_URI_PREFIX);
							invokeInfo.put("action", scriptInfo.scriptName);
							invokeInfo.put("action_idx", scriptIdx);
							// The record is registered in its serialized form; when the user picks
							// the menu item it comes back through invoke(uri) with the
							// RUN_SCRIPT_URI_PREFIX label.
							getContext().registerFeature(this, invokeInfo.writeToString(), null, scriptInfo.scriptName);
						}
					}
				}
			}

			// run the initializer, if we have one
			ScriptReference initializer = scriptActions.stream().filter(s -> s.scriptType == ActionType.INITIALIZER).findFirst().orElse(null);
			if (initializer == null) {
				// run "init.py", if it exists
				String moduleID = getIDStr();
				String extensionFile = "init.py";
				InputStream in = classloader.getResourceAsStream(extensionFile);
				if (in != null) {
					// The stream only tests that init.py exists; runScript opens it again.
					try { in.close(); } catch (IOException ignored) { }
					String actionSample = "{\n" +
							"  \"type\" = \"initializer\"\n" +
							"  \"script_file\" = \"" + extensionFile + "\"\n" +
							"}";
					System.err.println("warning: Running init.py to initialize extension '" + extensionFile + "'. From now on, please register an 'initializer' action in the script_info.dict like so:\n " + actionSample);
					// A synthetic reference with an empty info table, so it has no "method" key
					// and is not added to scriptActions.
					initializer = new ScriptReference(ActionType.INITIALIZER, moduleID + " initializer", extensionFile, new StreamTable());
				}
			}
			if (initializer != null) {
				runScript(initializer);
			}
			// Set even if the initializer raised a Python error, because runScript catches
			// PyException itself.
			initialized = true;
		}
	}

	/**
	 * The constant names are also the Python method names that scripts and the extension object
	 * are matched against.
	 */
	private enum StandardExtensionMethod {
		handle_event, unload, invoke;

		/**
		 * Get the extension method name
		 */
		String extensionObjectMethodName() {
			switch (this) {
				case handle_event: return "handle_event";
				case unload: return "unload";
				case invoke: return "invoke";
			}
			return null;
		}

		public boolean usesParameter() {
			switch (this) {
				case handle_event: return true;
				case unload: return false;
				case invoke: return true;
			}
			return false;
		}
	}

	@Override
	public final void handleEvent(final String appEvent) {
		callPythonMethod(StandardExtensionMethod.handle_event, appEvent);
	}

	@Override
	public final void unload() {
		callPythonMethod(StandardExtensionMethod.unload, null);
	}

	@Override
	public final void invoke(String uri) {
		callPythonMethod(StandardExtensionMethod.invoke, uri);
	}

	private void callPythonMethod(StandardExtensionMethod method, String parameter) {
		// Only invoke calls with a non-empty parameter are parsed as a URI; every other call goes
		// straight to the method lookup below.
		if (method == StandardExtensionMethod.invoke && !StringUtils.isEmpty(parameter)) {
			SyncRecord params = new SyncRecord();
			try {
				// A parse error is only printed, and routing goes on with whatever params holds.
				params.readSet(new StringReader(parameter));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// For this label a script is looked up by "action" name first, and by "action_idx"
			// only when no name matches: with three scripts, index 2 picks the third and index 3
			// picks none.
			if("moneybot".equals(params.getLabel())) {
				String scriptName = params.getStr("action", null);
				ScriptReference script = null;
				if (!StringUtils.isBlank(scriptName)) {
					script = scriptActions.stream().filter(s -> scriptName.equals(s.scriptName)).findFirst().orElse(null);
				}
				if (script == null) {
					int scriptIdx = params.getInt("action_idx", -1);
					if (scriptIdx >= 0 && scriptIdx < scriptActions.size()) {
						script = scriptActions.get(scriptIdx);
					}
				}
				if (script != null) {
					runScript(script);
					// Returning here skips the method-based routing and the extension object.
					return;
				} else if (Main.DEBUG) {
					System.err.println("extension " + getIDStr() + " was asked to invoke URI " + parameter + " but couldn't handle it");
				}
			}
			else if (RUN_SCRIPT_URI_PREFIX.equals(params.getLabel())) {
				String scriptName = params.getStr("action", "");
				// Matches by name only; with no "action" value it looks for a script named "".
				ScriptReference script = scriptActions.stream().filter(action -> scriptName.equals(action.scriptName)).findFirst().orElse(null);
				if(script != null) {
					runScript(script);
					return;
				}
			}
		}

		// look for a script action with a method that matches this invocation
		String methodName = method.extensionObjectMethodName();
		ScriptReference script = getScriptForMethod(methodName);
		if (script != null) {
			if (method.usesParameter()) {
				// Hands the parameter to the script as an interpreter global; unload sets nothing
				// here.
				python.set("pelnovia_extension_parameter", new PyString(parameter));
			}
			runScript(script);
		}

		// fallback to the extension object, if we've got one
		else if (extensionObject != null && methodName != null) {
			try {
				// The same bracketing as runScript: prepare the interpreter and expose the class
				// loader before the call, and reset in finally.
				Main.mainObj.initializePythonInterpreter(python);
				python.set("pelnovia_extension_loader", this.classloader);
					
				if (method.usesParameter())
					extensionObject.invoke(methodName, new PyString(parameter));
				else
					extensionObject.invoke(methodName);

			}
			catch (Throwable e) {
				System.err.println("Error invoking python extension object '" + getIDStr() + "' with parameter: " + parameter + ": " + e);
				e.printStackTrace(System.err);
			}
			finally {
				Main.mainObj.resetPythonInterpreter(this.python);
			}
		}
	}

	private ScriptReference getScriptForMethod(String methodName) {
		if (methodName == null) {
			return null;
		}
		// When several scripts declare the same method, the first one in actions order is used.
		return scriptActions.stream().filter(s -> methodName.equals(s.getMethodName())).findFirst().orElse(null);
	}

	private void runScript(ScriptReference script) {
		// tell the interpreter to read the script so it can invoke its handling code
		InputStream in = classloader.getResourceAsStream(script.scriptFile);
		// A script file the class loader cannot find is skipped without any message.
		if (in != null) {
			try {
				Main.mainObj.initializePythonInterpreter(python);
				python.set("pelnovia_extension_loader", this.classloader);
				python.execfile(in, "extension(" + getIDStr() + "):" + script.scriptFile);
				// Only an initializer run captures the extension object; other scripts leave
				// extensionObject as it was.
				if (script.scriptType == ActionType.INITIALIZER) {
					// get the new extension object, now instantiated by that extension's code
					extensionObject = python.get("pelnovia_extension");
					// if we got an Extension object, initialize it
					if (extensionObject != null) {
						// clear the variable from the interpreter state before initializing
						python.set("pelnovia_extension", null);
						extensionObject.invoke("initialize", Py.getAdapter().adapt(getContext()), Py.getAdapter().adapt(this));
					}
				}
			}
			catch (PyException pyException) {
				// Only PyException is caught; other throwables propagate, but the finally block
				// still resets the interpreter and closes the stream.
				System.err.println("Exception invoking python script: " + script.scriptFile + "; actionType=" + script.scriptType);
				pyException.printStackTrace(System.err);
			}
			finally {
				Main.mainObj.resetPythonInterpreter(python);
				try { in.close(); } catch (IOException ignored) { }
			}
		}
	}


	@Override
	public final String getName() {
		// The module name is localized the same way as script names, falling back to the extension
		// ID.
		return getLocalizedValue(this.info, "module_name", getIDStr());
	}

	/**
	 * Adds this extension to the running app and initializes it. If there's an
	 * extension object, its "initialize" method is invoked.
	 */
	public void installRuntimeExtension(Main main, String extensionID, StreamTable metadata,
				ClassLoader classloader, PyObject extensionObject)
	{
		// setup and the extensionObject assignment happen even if the early return below is taken.
		setup(main, extensionID, metadata, null, classloader, false);
		this.extensionObject = extensionObject;

		synchronized (this) {
			// If already initialized, this returns without calling initialize or adding the module
			// again.
			if (initialized)
				return;
			// let the extension object do its registrations, etc
			if (extensionObject != null) {
				try {
					// No catch here: an exception from initialize propagates after the reset, so
					// the extension is neither marked initialized nor added to the app.
					extensionObject.invoke("initialize", Py.getAdapter().adapt(main), Py.getAdapter().adapt(this));
				}
				finally {
					Main.mainObj.resetPythonInterpreter(python);
				}
			}
				
			System.err.println("loaded runtime python extension " + getIDStr() + ", extension object: " + extensionObject);
			// Reached only after initialize succeeded, or when there is no object; the module is
			// then added to main's list.
			initialized = true;
			// succesfully loaded, add the module to our module list
			main.addFeatureModule(this);
		}
	}
}
