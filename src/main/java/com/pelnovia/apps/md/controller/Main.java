/*
 * Runs the application: it parses the command line, prepares the settings folder, preferences and
 * error log, loads bundled and then installed feature modules, opens a starting data file and
 * hands control to the UI or to a single URI. The class also owns the open data file and its book.
 * It handles saving, opening, archiving, importing and exporting that data, and keeps the lists of
 * features, home-page views and account editors that modules register. The static main creates one
 * instance and must call initializeApp before startApplication, because preferences, the license
 * and the event manager are created there. Applet mode uses startApplet instead. Other code
 * reaches the instance through the static mainObj.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.controller.io.QIFDataReader;
import com.pelnovia.apps.md.controller.io.QIFDataWriter;
import com.pelnovia.apps.md.controller.io.TabDelDataWriter;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.HttpsHelper;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.apps.md.controller.uri.Dispatcher;
import com.pelnovia.apps.md.extensionapi.AccountEditor;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountBook;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.ReminderSet;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnFilter;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.util.IOUtils;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.awt.Image;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the status monitor, passphrase source, context handed to feature modules and link
 * handler, so many collaborators receive this one object and call back into it.
 */
public class Main
    implements StatusMonitor, SecretKeyCallback, FeatureModuleContext, JLinkListener {

    /**
     * Created lazily by getUI. It stays null in invoke-and-quit mode, so the methods that test ui
     * for null skip their UI work there.
     */
    private PelnoviaUI ui = null;

    private Dispatcher dispatcher = null;

    /**
     * Static because main sets it in its finally block after startup ends, whether startup
     * succeeded or failed; waitForUI polls it.
     */
    private static boolean finishedStartup = false;

    private PlatformHelper  platformHelper  = null;
    private ModuleLoader    moduleLoader    = null;
    /**
     * Holds the loaded modules in slots 0 to numFeatureModules-1, and slots past that count are
     * unused. The array starts at two slots and doubles when full.
     */
    private FeatureModule[] featureModules  = null;
    private int             numFeatureModules = 0;
    /**
     * Receives moduleListUpdated calls from fireModulesUpdated whenever a module is added or
     * unloaded.
     */
    private Vector moduleListeners = new Vector();

    /**
     * Atomic so another thread can read through isInitialized whether initializeApp finished; it
     * turns true only when that method gets through to its last line.
     */
    private AtomicBoolean   isInitialized = new AtomicBoolean(false);
    
    /**
     * The data file now open, or null. setCurrentAccount is the normal way to change it, because
     * it fires the file events and saves unsaved data first.
     */
    private RootAccount currentAccount   = null;
    /**
     * The book folder that wraps currentAccount. An account read from a plain file path can be
     * open with no book, and saveCurrentAccount then asks for a book name only when both the book
     * and the account's data file are missing.
     */
    private AccountBook currentBook      = null;

    private UserPreferences preferences = null;

    public static final boolean BETA_VERSION   = false;
    public static final String  FILE_EXTENSION = "md";

    /** this is the short name of the app */
    public static final String  APPLICATION_NAME = "pelnovia";

    /** this is the version string appearing in about boxes, help menus, etc. */
    public static final String  CURRENT_VERSION  = "2012";

    /** this is the build number string appearing in about boxes, etc. */
    public static final int CURRENT_BUILD = 825;

    /** this is a text status string -- "beta 1", "beta 2", "release canidate", etc. */
    public static final String CURRENT_STATUS = "";

    /** this is the long, human-readable string that describes the product.
        Appears in about boxes, etc */
    public static final String DESCRIPTIVE_NAME = "Pelnovia " + CURRENT_VERSION + " (" + CURRENT_BUILD + ")";

    public static final int EXEC_MODE_APPLET = 1;
    public static final int EXEC_MODE_APP    = 2;

    // key material
    //
    public static final byte k1[] = {0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static final byte k2[] = {0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static final byte k3[] = {0,0,0,0,0,0,0,0,0,0,0,0,0};
    public static final byte k4[] = {0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Set by -d. When it is false, initializeApp sends standard error to errlog.txt, and most
     * extra traces in this class print only when it is true.
     */
    public static boolean DEBUG = false;
    public static boolean BETA_FEATURES = true;

    // set by -memdebug to periodically print the memory in use
    private static boolean MEM_DEBUG = false;

    /////////////////////////
    // static invocation members
    private static String invokeAndQuitURI = null;
    /**
     * Filled by main from "-invoke"; startApplication passes it to showURL after opening the
     * starting file and before the UI's go().
     */
    private static String invokeURI = null;
    /**
     * The first non-option argument, or a path given through setInitialFile. startApplication
     * clears it once it has read it as a data file, or when the path is treated as an import file.
     */
    private static String initialFile = null;
    /////////////////////////

    // global reference to ourself
    //
    public static Main mainObj = null;

    /**
     * Decides which branch saving, saving preferences and shutdown take; the applet constructor
     * sets the applet mode.
     */
    private int executionMode = EXEC_MODE_APP;
    private MainApplet mainApplet = null;

    private HttpsHelper httpsHelper = null;

    /**
     * Created in initializeApp or startApplet. Methods that fire events without a null check, such
     * as setCurrentAccount and addAppEventListener, need one of those to have run.
     */
    private AppEventManager appEventManager = null;
    /**
     * Created with the event manager. isRegistered tests it for null, but setRegistrationKey calls
     * it directly and so needs initialization first.
     */
    private LicenseInfo licenseInfo;

    // this is built-in information about the app source -- extensions, excluded extension ids, 
    // language overrides, links, etc
    //
    private AppSource appSource = null;

    // featureInvokers is a list of FeatureInvokers.  The list is maintained in sorted order
    // by the invoker URI.  An external mechanism can be notified of updates to this
    // list via addFeatureListener.  At this time, the registerFeature method provides a hook
    // for extension modules to add a button to the application.
    private Vector featureInvokers = new Vector();
    /**
     * Feature, view and account-editor entries are kept with their owning module, so unloadModule
     * can drop every entry of one module by identity.
     */
    private Vector featureListeners = new Vector();
    private Vector externalViews    = new Vector();
    private Vector externalAcctEditors = new Vector();
    private Vector viewListeners    = new Vector();

    private MDWorkerManager workerManager = new MDWorkerManager();

    private InvokerComparator featureComparator = new InvokerComparator();
    /**
     * Started the first time getUI builds the UI, and started again by startBackgroundSyncing if
     * the old thread no longer reports running.
     */
    private BackgroundOpsThread backgroundThread;
    /**
     * Paths added by queueFile before startApplication runs. A non-empty list makes
     * startApplication import these files instead of starting the UI in the normal way.
     */
    private ArrayList<String> queuedFilePath = new ArrayList<String>();

    /**
     * Orders invokers by plain String.compareTo on their URIs, which is case-sensitive: "Zeta:x"
     * sorts before "alpha:x" because upper-case letters come first.
     */
    private class InvokerComparator extends Util.Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return ((FeatureInvoker)o1).getURI().compareTo(((FeatureInvoker)o2).getURI());
        }
    }

    public UserPreferences getPreferences() {return preferences;}
    public MDWorkerManager getWorkerManager() {return workerManager;}
    public Resources getResources() { return this.getPreferences().getResources(); }
    
    /**
     * Entry point for the desktop application; it reads flags into static fields before any
     * instance exists, then builds and starts one Main.
     */
    public static void main(String argv[]){

        boolean jitEnabled = true;

        // Accepts both "-invoke URI" and "-invoke=URI", and likewise for -invoke_and_quit. When
        // the two-token form is the last argument, its guard fails, no later test matches, and it
        // is reported as an invalid argument.
        for(int i=0; i<argv.length; i++){
            String arg = argv[i].trim();
            // Arguments that are empty after trimming are skipped without a message.
            if (arg.length() > 0) {
                if (arg.startsWith("-")) {
                    if (arg.equals("-d")) {
                        System.err.println("debugging...");
                        DEBUG = true;
                        System.setProperty("pelnovia.debug", "true");
                    } else if (arg.equals("-v") || arg.equals("-V") || arg.equals("--version")) {
                        System.out.println(DESCRIPTIVE_NAME);
                        return;
                    } else if (arg.equals("-nojit")) {
                        jitEnabled = false;
                    } else if (arg.equals("-nobeta")) {
                        BETA_FEATURES = false;
                    } else if (arg.equals("-memdebug")) {
                        MEM_DEBUG = true;
                    } else if (arg.equals("-invoke_and_quit") && i+1<argv.length) {
                        i++;
                        invokeAndQuitURI = argv[i];
                    } else if (arg.startsWith("-invoke_and_quit=")) {
                        invokeAndQuitURI = arg.substring("-invoke_and_quit=".length());
                    } else if (arg.equals("-invoke") && i+1<argv.length) {
                        i++;
                        invokeURI = argv[i];
                    } else if (arg.startsWith("-invoke=")) {
                        invokeURI = arg.substring("-invoke=".length());
                    } else {
                        System.err.println("ignoring invalid argument: " + arg);
                    }
                } else {
                    // Only the first bare argument is kept; for example "a.md b.md" opens a.md and
                    // prints a message that b.md is ignored.
                    if (initialFile==null) { initialFile = arg; } 
                    else System.err.println("ignoring argument: " + arg);
                }
            }
        }

        // Any failure while disabling the JIT is swallowed, so -nojit never stops startup.
        if (!jitEnabled) {
            if (DEBUG) System.err.println("Disabling JIT");
            try { Compiler.disable(); } catch (Throwable t) {}
        }
        else {
            if (DEBUG) System.err.println("Leaving JIT enabled.  To disable, use the -nojit parameter");
        }
        
        // With -memdebug, a daemon thread prints used/total heap every five seconds; being a
        // daemon it does not keep the JVM alive on exit.
        if (MEM_DEBUG) {
            try {
                Thread memDebugThread = new Thread(new Runnable() {
                    public void run() {
                        Runtime r = Runtime.getRuntime();
                        while (true) {
                            try { Thread.currentThread(); Thread.sleep(5000); } catch (Throwable t) {}
                            long totalMem = r.totalMemory();                            
                            long freeMem  = r.freeMemory(); 
                            System.err.println("used: "+(totalMem-freeMem)+" / "+totalMem);
                        }
                    }
                });
                memDebugThread.setDaemon(true);
                memDebugThread.start();
            }
            catch (Throwable t) {
                System.err.println("Unable to start memory debug thread: "+t);
            }
        }
        
        try {
            // use LCD sub-pixel font anti-aliasing
            System.setProperty("awt.useSystemAAFontSettings", "lcd_hrgb");
            
            // Order matters: initializeApp creates the preferences, license and event manager that
            // startApplication and every save or open path use.
            Main main = new Main();
            main.initializeApp();
            main.startApplication();
        } catch(Exception e) {
            System.err.println("Unable to start pelnovia: " + e);
            e.printStackTrace(System.err);
        } finally {
            // Set even when startup throws, so a caller blocked in waitForUI stops polling early
            // instead of waiting the full limit.
            finishedStartup = true;
        }
    }

    /** used to start up when running as an applet */
    public Main(MainApplet applet) {
        // Applet constructor; like the other constructor it overwrites mainObj, so the most
        // recently built instance is the global one.
        mainApplet = applet;
        executionMode = EXEC_MODE_APPLET;
        mainObj = this;
    }

    /** starts up when running as an application */
    public Main() {
        executionMode = EXEC_MODE_APP;
        mainObj = this;
    }

    public int getExecutionMode() { return this.executionMode; }

    /**
     * Returns false rather than throwing when the license has not been created yet.
     */
    public final boolean isRegistered() {
        return licenseInfo!=null && licenseInfo.isRegistered();
    }

    public LicenseInfo getLicenseInfo() { return licenseInfo; }

    /**
     * The licenseupdated event fires whether or not the key was accepted; listeners must call
     * isRegistered to learn the outcome.
     */
    public final boolean setRegistrationKey(final String key) {
        boolean result = licenseInfo.setRegistrationKey(key);
        appEventManager.fireEvent("md:licenseupdated");
        return result;
    }

    public final boolean isLimited() {
        return !isRegistered();
    }

    /** this provides information about this specific instance, such as bundled extensions,
        excluded extensions, language overrides, etc */
    public AppSource getSourceInformation() {
        // Returns the cached object without locking once it exists. The second null test inside
        // the lock stops two first callers from each creating an instance.
        if (appSource != null) return appSource;
        synchronized(this) {
            if (appSource == null) appSource = new AppSource();
        }
        return appSource;
    }

    /** queues file to be imported on startup */
    public void queueFile(String filePath) {
        // Only read by startApplication, so paths queued after that call are not imported.
        queuedFilePath.add(filePath);
    }

    /** returns true if initializeApp() has completed */
    public boolean isInitialized() {
        return isInitialized.get();
    }    
    
    /**
     * Writes the static field that startApplication reads, so it only has effect when called
     * before startApplication.
     */
    public void setInitialFile(File initialFile) {
        Main.initialFile = initialFile.getAbsolutePath();
    }

    public PlatformHelper getPlatformHelper() { return this.platformHelper; }

    public File getLogFile() {
        return new File(Common.getRootDirectory(), "errlog.txt");
    }

    /**
     * Startup steps for application mode, in order: dispatcher, platform helper, folders,
     * preferences, log redirect, license, event manager, and a default data directory. An
     * exception from an unguarded step propagates to main, and isInitialized then stays false.
     */
    public void initializeApp() throws Exception {
        getDispatcher(); // create it
        
        try {
            // A platform helper failure is only reported, leaving platformHelper null;
            // Common.initialiseDirectories then receives null.
            platformHelper = PlatformHelper.initPlatformHelper(this);
        }
        catch (Throwable t) {
            System.err.println("Warning: unable to initialize platform-specific helper");
        }
        Common.initialiseDirectories(platformHelper);

        // ensure the directory exists
        File dataRootDirectory = Common.getRootDirectory();
        if (!dataRootDirectory.exists()) {
            dataRootDirectory.mkdirs();
        }

        // Preferences are loaded before standard error is redirected, so messages printed up to
        // this point still reach the console.
        preferences = UserPreferences.getInstance(Common.getPreferencesFile());
        if (DEBUG) {
            System.err.println("loaded platform-specific helper");
        }

        // Outside debug mode, later diagnostics go to errlog.txt. FileOutputStream without append
        // mode truncates the file, so each start replaces the previous log.
        if (!DEBUG) {
            try {
                File logFile = getLogFile();
                // make sure the parent directories exist
                logFile.getParentFile().mkdirs();
                // If opening the log fails, the old standard error stays in place and the failure
                // is printed there.
                System.setErr(new PrintStream(new FileOutputStream(logFile)));
            }
            catch (Throwable t) {
                System.err.println("Could not redirect debug output to the log file: "+getLogFile());
                t.printStackTrace(System.err);
            }
        }

        // These startup lines are the first entries in the log file when standard error was
        // redirected.
        System.err.println("Starting "+DESCRIPTIVE_NAME);
        System.err.println("Settings Folder: "+dataRootDirectory.getPath());
        System.err.println("Platform Handler: "+getPlatformHelper());
        System.err.println("OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
        System.err.println("Java: "+System.getProperty("java.version")+" ("+System.getProperty("java.vendor")+")");

        // add UI override stuff if specified in the jar
        Resources.OVERRIDE_DICTIONARY = getSourceInformation().getOverrideDictionary();
        
        // Created after preferences exist and before the event manager; setRegistrationKey needs
        // both.
        licenseInfo = new LicenseInfo(this);

        if (Platform.isFreeBSD()) {
            try { Thread.sleep(1000); }
            catch (Exception e) { }
        }

        // From here on fireAppEvent, addAppEventListener and setCurrentAccount can be used.
        appEventManager = new AppEventManager(this);

        // Set up https override
        initHTTPS();

        preferences.setSetting("current_version", CURRENT_VERSION);

        // Load up defaults if we have never used the program before
        String defaultDir = preferences.getSetting("gen.data_dir", null);
        // Only runs when no data directory has been stored yet. It tries "My Documents" and then
        // "Documents" under user.home, for example choosing /home/u/Documents when only that
        // folder exists.
        if (defaultDir == null) {
            String homeDir = System.getProperty("user.home", null);
            if (homeDir != null) {
                try {
                    File docDir = new File(homeDir, "My Documents");
                    if (docDir.exists() && docDir.isDirectory()) {
                        defaultDir = docDir.getAbsolutePath();
                    }
                } catch (Exception ex) {
                    if (DEBUG) {
                        System.err.println("Error trying to locate ~/Documents directory");
                        ex.printStackTrace(System.err);
                    }
                }

                // Reached only if the first folder was missing or its check threw.
                if (defaultDir == null) {
                    try {
                        File docDir = new File(homeDir, "Documents");
                        if (docDir.exists() && docDir.isDirectory()) {
                            defaultDir = docDir.getAbsolutePath();
                        }
                    } catch (Exception ex)
                    {
                        if (DEBUG) {
                            System.err.println("Error trying to locate ~/Documents directory");
                            ex.printStackTrace(System.err);
                        }
                    }
                }
            }
            // When neither folder exists nothing is stored, so the search runs again on the next
            // start.
            if (defaultDir != null) preferences.setSetting("gen.data_dir", defaultDir);
        }

        // Set last, so isInitialized reports true only when every earlier step completed without
        // throwing.
        isInitialized.set(true);
    }

    /** allows an object to listen for application events, such as:
     * "md:file:closing", "md:file:closed", "md:file:opening", "md:file:opened" - fired when the
     * current file changes (first file:closing, then file:opening, file:closed and file:opened)
     * "md:file:presave", "md:file:postsave" - fired before and after saving the current file
     * "md:licenseupdated" - fired when the registration key is set
     * "md:app:exiting" - fired on shutdown
     */
    public void addAppEventListener(AppEventListener listener) {
        // Delegates to the event manager, so it needs initializeApp or startApplet to have run
        // first.
        appEventManager.addAppEventListener(listener);
    }

    public boolean removeAppEventListener(AppEventListener listener) {
        return appEventManager.removeAppEventListener(listener);
    }

    public void fireAppEvent(String eventID) {
        appEventManager.fireEvent(eventID);
    }

    private final void initHTTPS() {
        boolean httpsInitialized = false;
        if(httpsInitialized) {
            CustomURLStreamHandlerFactory.setDefaultAgent("Mozilla/5.0 (compatible; MSIE 5.01; Windows 2000)");
            System.err.println("TRUSTMGR:  initialized custom stream handler factor...");
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory(this));
        }
    }

    /**
     * Creates the module loader on first use; the method is synchronized, so concurrent first
     * calls share one loader.
     */
    public synchronized FeatureModule getExternalFeatureModule(String moduleID, File moduleFile, boolean verifySig) 
            throws Exception {
        if (moduleLoader==null) moduleLoader = new ModuleLoader(this);
        return moduleLoader.loadFeatureModule(moduleID, moduleFile, verifySig);
    }
    
    /** loads the specified module from the supplied set of modules in the jar */
    public synchronized FeatureModule getInternalFeatureModule(String moduleID) throws Exception {
        if (moduleLoader==null) moduleLoader = new ModuleLoader(this);
        return moduleLoader.loadInternalModule(moduleID);
    }
    
    /** returns the file location for a specified module */
    public final File getFileForExternalModule(String moduleID) throws Exception {
        // The installed file for a module is <id>.mxt in the feature modules folder; for example
        // ID "budget" maps to budget.mxt.
        File modulesDir = Common.getFeatureModulesDirectory();
        return new File(modulesDir, moduleID + ".mxt");
    }

    /**
     * Loads from the modules packed with the application and then registers the result through
     * addFeatureModule, which also initializes it.
     */
    public synchronized FeatureModule loadInternalFeatureModule(String moduleID) 
            throws Exception {
        FeatureModule module = getInternalFeatureModule(moduleID);
        addFeatureModule(module);
        return module;        
    }
    
    /**
     * Load a feature module from an extension module file.
     *
     * @return the loaded feature module.
     * @throws Exception if the feature module can't be loaded.
     */
    public synchronized FeatureModule loadExternalFeatureModule(final String moduleID, final File moduleFile, final boolean verifySig) 
            throws Exception {
        FeatureModule module = getExternalFeatureModule(moduleID, moduleFile, verifySig);        
        addFeatureModule(module);
        return module;        
    }

    /**
     * Reads the per-module preference entry; a missing "verify" value defaults to true, so
     * signature checking is on unless it was stored as false.
     */
    public synchronized FeatureModule loadInstalledExternalFeatureModule(final String moduleID) throws Exception {
        StreamTable moduleInfo = preferences.getModuleInfo(moduleID);
        boolean verifySig = moduleInfo.getBoolean("verify", true);
        return loadExternalFeatureModule(moduleID, getFileForExternalModule(moduleID), verifySig);
    }

    /**
     * Registers a module: it unloads any loaded module with the same ID, stores the new one
     * (growing the array when needed), calls init and tells module listeners.
     */
    private synchronized void addFeatureModule(FeatureModule module) {
        try {
            // A reload replaces the older copy; errors while unloading it are logged in debug mode
            // only, and the new module is still added.
            for (int i = 0; i < numFeatureModules; i++) {
                if (module.getIDStr().equals(featureModules[i].getIDStr())) {
                    unloadModule(featureModules[i]);
                }
            }
        }
        catch (Exception e) {
            if (DEBUG) {
                System.err.println("Error unloading old version of extension: " + e);
                e.printStackTrace(System.err);
            }
        }
        // Capacity goes 2, 4, 8 and so on: with two slots full, a third module causes a copy into
        // a four-slot array before it is stored.
        if (featureModules == null) {
            featureModules = new FeatureModule[2];
        } else if (numFeatureModules >= featureModules.length) {
            FeatureModule[] tmp = featureModules;
            featureModules = new FeatureModule[tmp.length * 2];
            System.arraycopy(tmp, 0, featureModules, 0, tmp.length);
        }
        featureModules[numFeatureModules++] = module;
        // The module is already counted as loaded before init runs, and it stays loaded when init
        // throws; the failure is shown through getUI, which builds the UI if none exists yet.
        try {
            module.init();
        }
        catch (Throwable t) {
            System.err.println("Error loading extension module "+module.getIDStr()+": ");
            t.printStackTrace();
            this.getUI().showInfoMessage(this.getResources().getString("error_loading_module")+": "+t);
        }
        // Listeners are told only after init, so the module they see has already had its init
        // call.
        fireModulesUpdated();
    }

    public void addModuleListener(ModuleListener l) {
        // Skips a listener that is already registered, so each one is called once per update.
        if (!moduleListeners.contains(l)) moduleListeners.addElement(l);
    }
    public void removeModuleListener(ModuleListener l) {
        moduleListeners.removeElement(l);
    }
    private void fireModulesUpdated() {
        // Each listener runs in its own try block, so one failing listener does not stop the
        // others from hearing about the change.
        for (Iterator it=moduleListeners.iterator(); it.hasNext(); ) {
            try {
                ((ModuleListener)it.next()).moduleListUpdated();
            }
            catch (Throwable t) {
                if (DEBUG) t.printStackTrace(System.err);
            }
        }
    }

    /**
     * Returns a new array trimmed to the loaded count; for example three modules in a four-slot
     * array give a length-three result, and changing it does not affect the registry.
     */
    public synchronized FeatureModule[] getLoadedModules() {
        FeatureModule[] tmp = new FeatureModule[numFeatureModules];
        if (numFeatureModules > 0) {
            System.arraycopy(featureModules, 0, tmp, 0, numFeatureModules);
        }
        return tmp;
    }

    /**
     * Stops a module and removes everything it registered: invokers, home-page views, account
     * editors and its slot in the module list. Its own unload and cleanup errors are ignored so
     * removal always continues.
     */
    private synchronized void unloadModule(FeatureModule module) throws Exception {
        // if it's running, stop it.
        // stop all the running instances
        try { module.unload(); }
        catch (Throwable t) {}
        try { module._cleanup(); }
        catch (Throwable t) {}

        // remove the feature invokers
        for (int i = featureInvokers.size() - 1; i >= 0; i--) {
            // Removal walks from the end so that removeElementAt does not shift entries that have
            // not been visited yet.
            FeatureInvoker invoker = (FeatureInvoker) featureInvokers.elementAt(i);
            if (invoker.getModule() == module) {
                featureInvokers.removeElementAt(i);
            }
        }
        // remove all the views
        for (int i=externalViews.size()-1; i>=0; i--) {
            ExternalViewInfo viewInfo = (ExternalViewInfo) externalViews.elementAt(i);
            if (viewInfo.getExtension()==module) {
                externalViews.removeElementAt(i);
            }
        }
        // remove all the account editors
        for (int i=externalAcctEditors.size()-1; i>=0; i--) {
            ExternalAcctEditor editorInfo = (ExternalAcctEditor) externalAcctEditors.elementAt(i);
            if (editorInfo.getExtension()==module) {
                externalAcctEditors.removeElementAt(i);
            }
        }
        // make sure it isn't put back on the list
        if (featureModules != null) {
            int j = 0;
            FeatureModule[] newFeatureModules = new FeatureModule[featureModules.length];
            for (int i = 0; i < numFeatureModules; i++) {
                if (featureModules[i] != module) {
                    newFeatureModules[j++] = featureModules[i];
                }
            }
            featureModules = newFeatureModules;
            numFeatureModules = j;
        }

        // Feature, view and module listeners are told after all three registries and the module
        // list are consistent.
        notifyFeatureListeners();
        notifyViewListeners();
        fireModulesUpdated();
    }

    /**
     * Unloads the module, removes it from preferences and saves them, ignoring save errors, then
     * deletes the module's source file if it has one.
     */
    public synchronized void uninstallModule(FeatureModule module) throws Exception {
        unloadModule(module);
        preferences.removeModule(module.getIDStr());
        try { savePreferences(); } catch (Exception e) {}
        System.gc();

        // deleting the file may fail, so fall back to renaming it
        try {
            File moduleFile = module.getSourceFile();
            if (moduleFile != null) {
                // When deletion fails the file is renamed to the same name plus ".old", for
                // example budget.mxt to budget.mxt.old; a failed rename is only reported in debug
                // mode.
                if (!moduleFile.delete()) {
                    // rename the file
                    File newPath = new File(moduleFile.toString() + ".old");
                    if (DEBUG) {
                        System.err.println("renaming " + moduleFile + " to " + newPath);
                    }
                    if (!moduleFile.renameTo(newPath) && DEBUG) {
                        System.err.println("can't rename " + moduleFile);
                    }
                }
            }
        }
        catch (Exception ex) {
            if (DEBUG) {
                System.err.println("Unable to clean out module file: " + ex);
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Replaces or adds an installed module: it unloads the first loaded copy with that ID, moves
     * the old file aside, copies the new file in, records the module in preferences, loads it and
     * saves preferences.
     */
    public synchronized void installModule(File fromFile, String moduleID, boolean verifySig) throws Exception {
        // first, if the module is already loaded, stop it.
        if (featureModules != null) {
            // Stops after the first module whose ID matches.
            for (int i = 0; i < numFeatureModules; i++) {
                if (featureModules[i].getIDStr().equals(moduleID)) {
                    unloadModule(featureModules[i]);
                    break;
                }
            }
        }
        // copy the file to the right place
        File toFile = getFileForExternalModule(moduleID);

        // deleting the file may fail, so fall back to renaming it
        try {
            // An existing target file is deleted, or renamed to ".old" when deletion fails, so the
            // copy writes to a free path; any error in this step is swallowed.
            if (toFile.exists()) {
                if (!toFile.delete()) {
                    // rename the file
                    File newPath = new File(toFile.toString() + ".old");
                    if (DEBUG) {
                        System.err.println("renaming " + toFile + " to " + newPath);
                    }
                    if (!toFile.renameTo(newPath) && DEBUG) {
                        System.err.println("can't rename " + toFile);
                    }
                }

                // Recomputes the same <id>.mxt path for the copy that follows.
                toFile = getFileForExternalModule(moduleID);
            }
        }
        catch (Throwable t) {}

        // A copy failure propagates to the caller after the old module has already been unloaded,
        // and before the preferences are changed.
        IOUtils.copyFile(fromFile, toFile);

        // add it to the list of prefs, and restart it
        preferences.addModule(moduleID, verifySig);
        // Loads the copy just written, with the verify flag that addModule has just stored.
        loadInstalledExternalFeatureModule(moduleID);

        try { savePreferences(); } catch (Exception e) {}
    }

    /**
     * Applet startup: it reads preferences and the starting data from streams the applet provides,
     * instead of from local files, and then starts the UI.
     */
    public void startApplet() throws Exception {
        // the helpers know applet mode (they then leave the local folders and handlers alone)
        platformHelper = PlatformHelper.initPlatformHelper(this);
        Common.initialiseDirectories(platformHelper);
        // Unlike initializeApp, preferences come from the applet's stream rather than from the
        // preferences file.
        preferences = new UserPreferences(mainApplet.getOpenPreferencesStream());
        
        licenseInfo = new LicenseInfo(this);

        appEventManager = new AppEventManager(this);

        RootAccount startAccount = null;
        InputStream dataStream = mainApplet.getOpenDataStream();
        // A null data stream leaves startAccount null, so the UI starts with no file open.
        if (dataStream != null) startAccount = FileUtils.readAccountsFromStream(dataStream, this);

        if (startAccount != null)
            startAccount.autoCommitReminders();

        setCurrentAccount(startAccount);

        getUI().go();
    }

    /**
     * Second startup phase: it loads modules, applies network preferences, picks a starting file,
     * then either runs one URI and quits, imports queued files, or starts the UI.
     */
    public void startApplication() {
        // load up the bundled extensions
        List<String> bundledExtIDs = getSourceInformation().getBundledExtensionIDs();
        // Bundled IDs are loaded first; blank entries are skipped and a failing module is only
        // logged, so the others still load.
        if (bundledExtIDs!=null) {
            for (String extID: bundledExtIDs) {    
                if (extID!=null && extID.trim().length()>0) {
                    try { 
                        loadInternalFeatureModule(extID); 
                    }
                    catch (Throwable e) {
	                System.err.println("Error loading extension: "+e+" for supposedly bundled extension '"+extID+"'");                  
                    }
                }
            }
        }

        // Installed modules are loaded in sorted order of their IDs after the bundled ones.
        String[] moduleIDs = preferences.getModuleIDs();

        // sort modules in alphabetical order
        StringUtils.sortStringArray(moduleIDs);

        // load up the modules that are installed
        List<String> excludeExtIDs = getSourceInformation().getExcludedExtensions();
        for (int i = 0; i<moduleIDs.length; i++) {
            // The ID is trimmed and lower-cased before it is looked up, so the exclusion list
            // matches only lower-case entries; for example "Budget " is skipped when the list
            // holds "budget".
            if (excludeExtIDs == null || !excludeExtIDs.contains(moduleIDs[i].trim().toLowerCase())) {
                try {
                    loadInstalledExternalFeatureModule(moduleIDs[i]);
                }
                catch (Throwable e) {
                    System.err.println("Error loading extension: " + e + " for module '" + moduleIDs[i] + "'");
                    e.printStackTrace(System.err);
                }
            }
        }

        if (DEBUG) {
            System.err.println("loaded all modules");
        }

        // Copies network preferences into JVM system properties and the default Authenticator. It
        // is registered so that later preference changes apply it again, and it is called once at
        // once to apply the current values.
        PreferencesListener pl = new PreferencesListener() {
            public void preferencesUpdated() {
                Properties props = System.getProperties();

                // set all user agents to msie
                props.setProperty("http.agent", "Mozilla/5.0 (compatible; MSIE 5.01; Windows 2000)");

                // The same host and port serve both http and https; "localhost" and "80" are used
                // only when the proxy is turned on but no value was stored.
                if (preferences.getBoolSetting("net.use_proxy", false)) {
                    String proxyHost = preferences.getSetting("net.proxy_host", "localhost");
                    String proxyPort = preferences.getSetting("net.proxy_port", "80");
                    props.setProperty("http.proxyHost", proxyHost);
                    props.setProperty("http.proxyPort", proxyPort);
                    props.setProperty("https.proxyHost", proxyHost);
                    props.setProperty("https.proxyPort", proxyPort);

                    if (preferences.getBoolSetting("net.auth_proxy", false)) {
                        // The authenticator reads the user and password on each request, so
                        // changed credentials apply without registering a new authenticator.
                        Authenticator.setDefault(new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                // Returns no credentials for requests that are not proxy
                                // challenges.
                                if (getRequestorType() != RequestorType.PROXY) {
                                    return null;
                                }
                                String proxyUser = preferences.getSetting("net.proxy_user", "");
                                String proxyPass = preferences.getSetting("net.proxy_pass", "");
                                return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
                            }
                        });
                    } else {
                        Authenticator.setDefault(null);
                    }
                } else {
                    // With the proxy off, all four proxy properties are removed and the
                    // authenticator is cleared, undoing an earlier setting made by this listener.
                    props.remove("http.proxyHost");
                    props.remove("http.proxyPort");
                    props.remove("https.proxyHost");
                    props.remove("https.proxyPort");
                    Authenticator.setDefault(null);
                }
                // app id and version
                OFXConnection.DEFAULT_APP_ID = preferences.getSetting("ofx.app_id", OFXConnection.DEFAULT_APP_ID);
                OFXConnection.DEFAULT_APP_VER = preferences.getSetting("ofx.app_version", OFXConnection.DEFAULT_APP_VER);
            }
        };

        preferences.addListener(pl);
        // Applies the settings now, before any file is opened or any network use starts.
        pl.preferencesUpdated();

        // In invoke-and-quit mode no UI is created here, and ui stays null unless some later step
        // calls getUI.
        if (invokeAndQuitURI == null) {
            ui = this.getUI();
        }

        // process command-line arguments asking for a file where necessary
        RootAccount startAccount = null;

        String initialImportFile = null;
        // The suffix test ignores case, so "bank.qfx" or "Bank.OFX" become an import file that is
        // offered after the UI starts, instead of being opened as a data file.
        if (initialFile != null && (initialFile.toUpperCase().endsWith(".OFX")
                || initialFile.toUpperCase().endsWith(".QIF")
                || initialFile.toUpperCase().endsWith(".QFX")
                || initialFile.toUpperCase().endsWith(".OFC"))) {
            initialImportFile = initialFile;
            initialFile = null;
        }

        // startAccount is still null at this point, so the file from the command line, when
        // present, takes priority over the book stored in preferences.
        if (startAccount == null && initialFile != null) {
            try {
                File dataFile = new File(initialFile);

                // A failure here leaves startAccount null and is printed only in debug mode, so
                // the application starts with no file.
                startAccount = readFileCheckBackups(dataFile);
                // we have used it up.
                initialFile = null;
            } catch(Exception e) {
                if (DEBUG) {
                    System.err.println("error opening file: " + e);
                    e.printStackTrace(System.err);
                }
            }
        } else if (startAccount == null) {
            // Without a command-line file, the last book recorded in preferences is reopened.
            String accountBookStr = preferences.getSetting("current_accountbook");
            String accountFileStr = null;

            if (accountBookStr != null) {
                // They re-opened an existing book
                currentBook = new AccountBook(accountBookStr);

                // Only a book that reports itself valid supplies a root file path; otherwise
                // nothing is opened.
                if (currentBook.isValid()) {
                    accountFileStr = currentBook.getRootAccountFile().getAbsolutePath();
                }
            } else {
                // They may have upgraded from an old version that didn't support books
                // yet.  If so, we'll create a book for it

                String oldAccountPath = preferences.getSetting("current_account_file");
                // Upgrade path for the older setting that held a plain file path; an existing file
                // is wrapped in a book named after that file.
                if (oldAccountPath != null && !oldAccountPath.equals("")) {
                    File oldAccountFile = new File(oldAccountPath);
                    if (oldAccountFile.exists() && oldAccountFile.isFile()) {
                        // This means we should turn this into a book
                        String name = StringUtils.stripPath(oldAccountPath);

                        // The book name is the text after the last '/' or '\', e.g. "/home/u/Money.md"
                        // gives "Money.md".
                        currentBook = new AccountBook(name);

                        accountFileStr = currentBook.getRootAccountFile().getAbsolutePath();
                    } else {
                        // The old account file was not found.  Reset the value so this doesn't happen again
                        preferences.setSetting("current_account_file", "");
                    }
                }
            }

            // Reaching here with a null path means no file is opened and the UI starts empty.
            if (accountFileStr != null) {
                try {
                    File dataFile = new File(accountFileStr);

                    startAccount = readFileCheckBackups(dataFile);
                } catch(Exception e) {
                    if (DEBUG) {
                        System.err.println("error opening file: " + e);
                        e.printStackTrace(System.err);
                    }
                }
            }
        }

        // Opens the starting account, runs the URI, saves only if data changed and then calls
        // shutdown, which exits the JVM in application mode.
        if (invokeAndQuitURI != null) {
            // first set up the file we're going to work with
            try {
                this.setCurrentAccount(startAccount);

                this.showURL(invokeAndQuitURI);
                // Any failure in these steps is printed; shutdown is then skipped, because the
                // exception leaves the block before it.
                if (getCurrentAccount() != null && getCurrentAccount().isUnsavedData()) this.saveCurrentAccount();
                this.shutdown();
            } catch (Exception ex) {
                System.err.println("Error invoking pelnovia: " + ex);
                ex.printStackTrace(System.err);
            }
        } else if (queuedFilePath.size() > 0) {
            // Each queued path goes to the UI importer in queue order; this branch neither opens
            // startAccount nor passes invokeURI to showURL.
            for (String queuedFile: queuedFilePath) {
                getUI().importFile(queuedFile);
            }
        } else {
            // normally go ahead and start up the ui.
            // if we have a starting account, use it, otherwise go.
            if (startAccount != null) setCurrentAccount(startAccount);

            // The invoke URI runs after the starting file is set, so commands sent through it can
            // work on that data.
            if (invokeURI != null) showURL(invokeURI);

            // go() starts the UI; the import dialog below is only shown after this.
            this.getUI().go();

            if (initialImportFile != null) {
                // The import UI receives the path as a URL-encoded "file=" parameter, so spaces
                // and separators in the path survive parsing.
                this.getUI().showImportUI("file="+URLUtil.encode(initialImportFile), null);
            }
        }
    }

    /**
     * The dispatcher is built once, on first use; initializeApp calls this so it exists before any
     * URI is handled.
     */
    protected synchronized Dispatcher getDispatcher() {
        if (dispatcher == null) {
            dispatcher = new Dispatcher(this);
        }
        return dispatcher;
    }

    public synchronized PelnoviaUI getUI() {
        // The first call builds the GUI and starts background syncing; the method is synchronized,
        // so concurrent first calls share one UI.
        if (ui==null) { ui = new PelnoviaGUI(this); startBackgroundSyncing(); }
        return ui;
    }

    /**
     * Reads a data file. It first offers a newer auto-save, then retries while the password is
     * wrong, and on any other failure offers a backup chosen by the user. When no backup is used,
     * it rethrows the original failure.
     */
    private RootAccount readFileCheckBackups(File dataFile) throws Exception {
        // check if there is an auto saved file which is more recent.
        // if there is use that instead.
        if (dataFile.exists()) {
            try {
                File autoSaveFile = new File(dataFile.getParent(), FileUtils.getAutoSaveFileName(dataFile.getName()));
                // The auto-save is offered only when it exists and is newer than the data file; if
                // the user declines, the data file itself is read below.
                if (autoSaveFile.exists()
                        && (autoSaveFile.lastModified() > dataFile.lastModified())) {
                    // An accepted auto-save is tied to the original path and marked dirty, so the
                    // next save writes the recovered data to the real file.
                    if (getUI().askQuestion(this.getResources().getString("a_s_question"))) {
                        RootAccount acct = FileUtils.readAccountsFromFile(autoSaveFile, this);
                        acct.setDataFile(dataFile);
                        acct.setDirtyFlag();
                        return acct;
                    }
                }
            }
            catch (Throwable t) {
                // A failure while checking or reading the auto-save is reported, and reading
                // continues with the data file.
                System.err.println("Warning: got exception trying to check auto-save file");
                t.printStackTrace(System.err);
                getUI().showErrorMessage(getResources().getString("unable_to_read_file")+": "+t);
            }
        }

        // Starts true so the loop runs at least once; only the wrong-password error code sets it
        // back to true and causes another read.
        boolean badPassword = true;
        Exception exception = null;
        while (badPassword) {
            badPassword = false;
            try {
                return FileUtils.readAccountsFromFile(dataFile, this);
            } catch(MDException mde) {
                // 1004: bad password, so try again
                if(mde.getCode()==MDException.WRONG_DECRYPTION_PASSWORD) {
                    // After the error message the file is read again, so the user is asked for the
                    // password once more.
                    badPassword = true;
                    getUI().showErrorMessage(this.getResources().getString("bad_password"));
                } else {
                    mde.printStackTrace(System.err);
                    badPassword = false;
                    exception = mde;
                }
            } catch(Exception t) {
                t.printStackTrace(System.err);
                badPassword = false;
                exception = t;
            }
        }

        // If a problem occurred when reading the main file, try to read from a backup.

        File[] backups = findBackups(dataFile);

        File backupFile = null;
        // With no backups found, or when the user picks none, the original read error is rethrown;
        // that value is set whenever the loop ends without returning.
        if (backups.length > 0) {
            backupFile = getUI().selectBackup(dataFile, backups);
            if (backupFile != null) {
                try {
                    RootAccount acct = FileUtils.readAccountsFromFile(backupFile, this);
                    acct.setDataFile(dataFile);
                    acct.setDirtyFlag();
                    return acct;
                } catch (Exception ee) {
                    System.err.println("error opening backup file: " + ee);
                    if (DEBUG) {
                        ee.printStackTrace(System.err);
                    }
                    throw ee;
                }
            }
        }
        // Reached only after the read loop stored an error, so exception is not null here.
        throw exception;
    }

    private void copyFileOver(File origFile, File destFile) {
        try {
            FileUtils.copyFile(origFile, destFile);
        }
        catch (Exception ex) {
            System.err.println("Backup could not be restored.");
        }
    }

    /**
     * Collects backup candidates in this order: the "~" copy in the backup folder, the "~" copy
     * next to the file (unless it is the same path), the auto-save in the backup folder, and every
     * file in the backup folder whose name starts with the file name plus "-".
     */
    private File[] findBackups(File theBrokenFile) {
        System.err.println("looking for backups for " + theBrokenFile);
        String baseFileName = theBrokenFile.getName();
        String parentDir = theBrokenFile.getParent();

        // A bare file name has no parent, so the current directory "." stands in for it.
        if (parentDir == null) {
            parentDir = ".";
        }

        String backupDir = parentDir;
        // The configured backup folder is used only when backup.location_selected is true;
        // otherwise backups are looked for next to the file.
        if (preferences.getBoolSetting("backup.location_selected", false)) {
            backupDir = preferences.getSetting("backup.location", ".");
        }

        Vector resultVector = new Vector();

        File backupFile;
        try {
            // Check for an "every time backup" in the backup
            // directory (e.g. "MyAccounts.md~")
            //
            backupFile = new File(backupDir, theBrokenFile.getName() + "~");

            // For "Money.md" this looks for "Money.md~"; each lookup has its own try block, so one
            // failure does not stop the others.
            if (backupFile.exists()) {
                resultVector.addElement(backupFile);
            }
        } catch (Exception ex) {
            System.err.println("Exception looking for every-time backup: " + ex);
        }

        try {
            // Check for an "every time backup" in the same
            // directory as the original file (e.g. "MyAccounts.md~")
            //
            backupFile = new File(parentDir, theBrokenFile.getName() + "~");

            if (backupFile.exists()) {
                // When the backup folder is the file's own folder both paths are equal, and the
                // contains check keeps a single entry.
                if (!resultVector.contains(backupFile)) {
                    resultVector.addElement(backupFile);
                }
            }
        } catch (Exception ex) {
            System.err.println("Exception looking for every-time backup: " + ex);
        }

        try {
            // Now check for an auto-save in the backup directory
            backupFile = new File(backupDir, FileUtils.getAutoSaveFileName(theBrokenFile.getName()));
            if (backupFile.exists()) {
                resultVector.addElement(backupFile);
            }
        } catch (Exception ex) {
            System.err.println("Exception looking for autosave file: " + ex);
        }

        try {
            backupFile = new File(backupDir);
            // list() returns null for a missing or unreadable folder; the loop condition then adds
            // nothing.
            String[] allFiles = backupFile.list();
            for (int count = 0; allFiles != null && count < allFiles.length; count++) {
                // For "Money.md" this matches names such as "Money.md-old", but not "Money.md~",
                // because the next character must be "-".
                if (allFiles[count].startsWith(theBrokenFile.getName() + "-")) {
                    resultVector.addElement(new File(backupDir, allFiles[count]));
                }
            }
        } catch (Exception ex) {
            System.err.println("Exception looking for backup files: " + ex);
        }

        File[] result = new File[resultVector.size()];
        resultVector.copyInto(result);

        return result;
    }

    private void startBackgroundSyncing() {
        // if there is not a background syncing thread running, start one
        if (backgroundThread == null || !backgroundThread.isRunning()) {
            // A thread is created and started only when none exists or the old one no longer
            // reports running, so repeated calls do not pile up threads.
            backgroundThread = new BackgroundOpsThread(this);
            backgroundThread.start();
        }
    }

    public BackgroundOpsThread getBackgroundThread() {
        return backgroundThread;
    }

    /**
     * Link targets are turned into strings and routed through showURL like any other URI.
     */
    public void linkActivated(Object target, InputEvent evt) {
        this.showURL(String.valueOf(target));
    }

    /**
     * Routes a URI by its scheme: http and https go to the UI browser, the app's own scheme goes
     * to a module or the dispatcher, and any other scheme is ignored.
     */
    public void showURL(String url) {
        // The scheme is lower-cased for matching, so "HTTPS" also opens in the UI browser.
        String command = URLUtil.parseNextItem(url).toLowerCase();
        if (command.equals("http") || command.equals("https")){
            // With no UI, as in invoke-and-quit mode, web links are dropped.
            if (ui != null)
                getUI().showInternetURL(url);
        } else if (command.equals(URLUtil.getPelnoviaURLPrefix())) {
            // Cuts off the scheme by its length and one following colon; for
            // "<scheme>:fmodule:budget:show" the rest becomes "fmodule:budget:show".
            String restOfCommand = url.substring(command.length());
            if (restOfCommand.startsWith(":")) restOfCommand = restOfCommand.substring(1);
            String mdCommand = URLUtil.parseNextItem(restOfCommand).toLowerCase();
            // A second cut leaves the subcommand's arguments; in the example above, "budget:show".
            restOfCommand = restOfCommand.substring(mdCommand.length());
            if (restOfCommand.startsWith(":")) restOfCommand = restOfCommand.substring(1);
            // "fmodule" sends its arguments to invokeFeatureModuleURI; every other subcommand is
            // handed to the dispatcher with its arguments.
            if (mdCommand.equals("fmodule")) {
                this.invokeFeatureModuleURI(restOfCommand);
            } else {
                getDispatcher().invoke(mdCommand, restOfCommand);
            }
        }
    }

    /**
     * Use this method to show a link with a URL that starts with http or https.
     */
    public void showWebsite(String url) {
        // Same http/https handling as showURL, but other schemes are ignored, so a link cannot run
        // an app command through this method.
        String command = URLUtil.parseNextItem(url).toLowerCase();
        if (command.equals("http") || command.equals("https")) {
            if (ui != null) {
                getUI().showInternetURL(url);
            }
        }
    }

    /** waits for up to 20 seconds for the UI to be ready before returning, returns whether
        UI is ready after this waiting period */
    public boolean waitForUI() {
        // Polls once a second for up to 20 seconds until main's startup finishes.
        long startedWaiting = System.currentTimeMillis();
        long waitLimit = startedWaiting + 20000; // 20 seconds
        // finishedStartup is set only by the static main, so when started another way this waits
        // the full limit.
        while (!finishedStartup && waitLimit>System.currentTimeMillis()) {
            try { Thread.sleep(1000); } catch (Throwable t) {}
        }
        // The result shows whether a UI exists, whatever caused the loop to end.
        return this.ui!=null;
    }

    /**
     * Passphrases for encrypted data are requested through the UI; this one-argument form passes
     * no file name.
     */
    public byte[] getPassphrase(String hint) {
        return getUI().getPassphrase(null, hint);
    }

    public byte[] getPassphrase(String filename, String hint) {
        return getUI().getPassphrase(filename, hint);
    }

    public HttpsHelper getHttpsHelper() {return httpsHelper;}


    // ====================================================
    // EXPORTING & IMPORTING
    // ====================================================

    private final void checkCanSaveWithEncryption(RootAccount account)
    {
        // When encryption cannot be used, the user is warned and the account's key is cleared, so
        // the following write stores the data unencrypted.
        if (!FileUtils.checkEncryptionOK(account))
        {
            getUI().showErrorMessage(getResources().getString("encrypt_not_available"));
            account.setEncryptionKey(null);
        }
    }

    /**
     * Builds an archive: the account is deep-copied through a temporary file. Transactions not
     * selected are removed from the copy, and with keepOldTxns false the selected ones are removed
     * from the live account, with their values moved into start balances. The copy is then written
     * to archiveFile.
     */
    public final void archiveTxns(File archiveFile, RootAccount rootAccount, long cutoffDate, boolean onlyClearedTxns, boolean keepOldTxns) throws Exception {
        FileOutputStream archOut = null;
        FileInputStream fin = null;
        RootAccount newRootAccount = null;
        File tempFile = null;
        try {
            checkCanSaveWithEncryption(rootAccount);

            // make a copy of the data through a temporary file
            tempFile = File.createTempFile("mdarch", "tmp");
            // Also deleted in the finally block; the exit hook covers the case where that delete
            // does not happen.
            tempFile.deleteOnExit();

            archOut = new FileOutputStream(tempFile);

            FileUtils.writeAccountsToStream(rootAccount, archOut);
            archOut.close();
            fin = new FileInputStream(tempFile);
            // Reading back what was just written gives a fully separate account graph, so later
            // changes to the copy do not touch the live data.
            newRootAccount = FileUtils.readAccountsFromStream(null, fin, this);
        } catch (Exception e) {
            // On a failed copy the user sees an error and the method returns before any
            // transaction is touched. If the temporary file was never created, tempFile is null
            // and the delete in the finally block fails inside its own catch.
            try { if (archOut != null) archOut.close(); } catch (Throwable t) {}
            archOut = null;
            System.gc();
            System.runFinalization();
            e.printStackTrace(System.err);
            getUI().showErrorMessage(this.getResources().getString("archive_error") + ": " + e);
            return;
        } finally {
            archOut = null;
            try { if (fin != null) fin.close(); } catch (Throwable t) {}
            try{
                tempFile.delete();
            } catch (Throwable t) {};
        }

        ReminderSet newReminders = newRootAccount.getReminderSet();
        // Removes index 0 until none remain, so the archive file carries no reminders.
        while (newReminders.getReminderCount() > 0) {
            newReminders.removeReminder(newReminders.getReminder(0));
        }
        System.gc();

        TransactionSet newTxns = newRootAccount.getTransactionSet();
        TransactionSet currentTxns = rootAccount.getTransactionSet();
        // Moves the cutoff to the last minute of the previous day, so a transaction dated on the
        // cutoff day itself is kept in the live account.
        cutoffDate = Util.lastMinuteInDay(Util.decrementDate(cutoffDate));
        // This list comes from the copy; matching live transactions are later found by ID because
        // the copy's objects are separate.
        Vector txns = newTxns.getTxnsForAllAccounts();
        AbstractTxn atxn;
        ParentTxn ptxn;

        boolean archiveIt = false;

        // Balance recalculation is switched off during the bulk removal and turned back on for the
        // live account in the finally block, even if the loop throws.
        rootAccount.setRecalcBalances(false);
        newRootAccount.setRecalcBalances(false);

        long findTxnTime = 0;
        long rmTxnTime = 0;
        long startTimeTA = System.currentTimeMillis();
        try {
            // Walks from the end, so removing items from the copy's transaction set does not
            // affect entries not yet visited.
            for (int i=txns.size()-1; i>=0; i--) {
                atxn = (AbstractTxn)txns.elementAt(i);
                archiveIt = false;
                // Only objects whose class is exactly ParentTxn are considered; splits are handled
                // through their parent.
                if (atxn.getClass() == ParentTxn.class) {
                    ptxn = (ParentTxn)atxn;

                    // transactions touching accounts of type 3000 or 4000 are never archived
                    //
                    boolean touchesInvestment = false;
                    int tmpAcctType = ptxn.getAccount().getAccountType();
                    if(tmpAcctType == Account.ACCOUNT_TYPE_INVESTMENT || tmpAcctType == Account.ACCOUNT_TYPE_SECURITY) {
                        touchesInvestment = true;
                    }
                    // Checks each split's account and stops as soon as one matching account type
                    // is found.
                    for(int splitIdx = ptxn.getSplitCount() - 1; !touchesInvestment && splitIdx >= 0; splitIdx--) {
                        tmpAcctType = ptxn.getSplit(splitIdx).getAccount().getAccountType();
                        if(tmpAcctType == Account.ACCOUNT_TYPE_INVESTMENT || tmpAcctType == Account.ACCOUNT_TYPE_SECURITY) {
                            touchesInvestment = true;
                        }
                    }
                    // A transaction is selected when it is on or before the adjusted cutoff and
                    // touches no account of the two excluded types.
                    if(ptxn.getDate()<=cutoffDate && !touchesInvestment) {
                        archiveIt = true;
                        // With onlyClearedTxns, a part that is not cleared blocks archiving unless
                        // its account is an income or expense account; for example an uncleared
                        // bank side blocks it, while an uncleared expense split does not.
                        if (onlyClearedTxns) {
                            // every part outside accounts of type 6000 or 7000 must have status 20
                            if(ptxn.getStatus()!=AbstractTxn.STATUS_CLEARED) {
                                int acctType = ptxn.getAccount().getAccountType();
                                if (acctType != Account.ACCOUNT_TYPE_INCOME && acctType != Account.ACCOUNT_TYPE_EXPENSE) archiveIt = false;
                            }
                            for(int sn = ptxn.getSplitCount() - 1; archiveIt && sn >= 0; sn--) {
                                SplitTxn split = ptxn.getSplit(sn);
                                if(split.getStatus()!=AbstractTxn.STATUS_CLEARED) {
                                    int acctType = split.getAccount().getAccountType();
                                    if (acctType != Account.ACCOUNT_TYPE_INCOME && acctType != Account.ACCOUNT_TYPE_EXPENSE) archiveIt = false;
                                }
                            }
                        }
                    }
                    // Unselected transactions leave the copy, so the archive holds only the
                    // selected ones.
                    if(!archiveIt) {
                        newTxns.removeTxn(ptxn);
                    }
                    if(archiveIt && !keepOldTxns) {
                        long time1 = System.currentTimeMillis();
                        // Found by ID in the live account, because ptxn belongs to the copy.
                        ParentTxn ptxn2 = (ParentTxn)currentTxns.getTxnByID(ptxn.getTxnId());
                        findTxnTime += System.currentTimeMillis() - time1;
                        time1 = System.currentTimeMillis();
                        currentTxns.removeTxn(ptxn2);
                        rmTxnTime += System.currentTimeMillis() - time1;

                        // move the removed amounts into the accounts' start balances
                        Account acct = ptxn2.getAccount();
                        int acctType = acct.getAccountType();
                        if(acctType!=Account.ACCOUNT_TYPE_INCOME && acctType!=Account.ACCOUNT_TYPE_EXPENSE) {
                            // Income and expense accounts get no start-balance change; each other
                            // account touched by the removed transaction gets the removed part's
                            // value added through adjustStartBalance.
                            acct.adjustStartBalance(ptxn2.getValue());
                        }
                        for(int sn = ptxn2.getSplitCount() - 1; sn >= 0; sn--) {
                            SplitTxn split = ptxn2.getSplit(sn);
                            acct = split.getAccount();
                            acctType = acct.getAccountType();
                            if(acctType!=Account.ACCOUNT_TYPE_INCOME && acctType!=Account.ACCOUNT_TYPE_EXPENSE) {
                                acct.adjustStartBalance(split.getValue());
                            }
                        }

                    }
                }
            }
        }
        finally {
            // Only the live account has recalculation turned back on here.
            rootAccount.setRecalcBalances(true);
        }

        try {
            checkCanSaveWithEncryption(newRootAccount);

            // Written with format 0; a write failure is shown, but by this point the live account
            // has already lost the archived transactions when keepOldTxns is false.
            FileUtils.writeAccountsToFile(newRootAccount, archiveFile, 0, preferences);
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
            getUI().showErrorMessage(this.getResources().getString("error_saving_file") + ": " + ex);
        }

    }

    /**
     * Fires presave, writes the open data and fires postsave. In applet mode it writes to the
     * applet's stream; otherwise it writes to the account's file, asking for a book name when
     * there is neither a book nor a file.
     */
    public boolean saveCurrentAccount() {
        if (appEventManager!=null) appEventManager.fireEvent("md:file:presave");
        boolean result = false;
        // Applet saves go to a stream from the applet, which is closed in the finally block
        // whether or not writing succeeded.
        if (getExecutionMode() == EXEC_MODE_APPLET) {
            System.err.println("saving data via servlet...");
            OutputStream saveStream = null;

            try {
                saveStream = mainApplet.getSaveDataStream();
                checkCanSaveWithEncryption(currentAccount);
                FileUtils.writeAccountsToStream(currentAccount, saveStream);
                currentAccount.resetDirtyFlags();
                result = true;
            } catch (Exception e) {
                getUI().showErrorMessage(this.getResources().getString("error_saving_file") + ": " + e);
                e.printStackTrace(System.err);
            } finally {
                try {
                    if (saveStream != null) {
                        saveStream.close();
                    }
                } catch (Throwable t) {
                }
            }
        } else {
            // Returns false with nothing open; this early return, like a cancelled prompt, skips
            // the postsave event.
            if(currentAccount==null) { // no data to save
                return false;
            }

            // An account read from a plain path keeps that path, so it is saved there without a
            // prompt.
            File accountFile = currentAccount.getDataFile();

            // make sure there is an account file to save
            // and it is a valid filename
            if ((currentBook == null) && (accountFile == null)) {
                // A null result means the user cancelled, and nothing is saved.
                File book = getUI().askForAccountBookNameToSave();
                if (book == null) {
                    return false;
                } else {
                    currentBook = new AccountBook(book.getName());
                    currentBook.setRootAccount(currentAccount);

                    accountFile = currentBook.getRootAccountFile();
                }
            }

            // Format 0 is also what saveAccountBook and archiveTxns pass for a normal data file.
            result = saveFile(currentAccount, accountFile, 0);
        }
        if (appEventManager!=null) appEventManager.fireEvent("md:file:postsave");
        return result;
    }

    /**
     * Saves the data of the given account book to its root data file.
     */
    public boolean saveAccountBook(AccountBook book) {
        // A book with no loaded root account returns false without writing.
        RootAccount rootAccount = book.getRootAccount();
        if (rootAccount == null) return false;
        return saveFile(rootAccount, book.getRootAccountFile(), 0);
    }

    public boolean saveFile(RootAccount rootAccount, File f, int format) {
        return saveFile(rootAccount, f, format, null);
    }

    /**
     * Returns true on success; on any exception the error is printed and shown, and the method
     * returns false instead of throwing.
     */
    public boolean saveFile(RootAccount rootAccount, File f, int format, TxnFilter filter) {
        try {
            System.err.println("Saving to "+f.getAbsolutePath());
            // ui may be null here, as in invoke-and-quit mode, and is passed on as it is.
            FileUtils.writeAccountsToFile(rootAccount, f, format, preferences, filter, ui);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            getUI().showErrorMessage(this.getResources().getString("error_saving_file") + ": " + e);
            return false;
        }
    }

    public boolean exportFile(RootAccount rootAccount, File f, int format, TxnFilter filter) {
        try {
            // Unlike saveFile, exports run the encryption check first and may clear the account's
            // key.
            checkCanSaveWithEncryption(rootAccount);
            FileUtils.writeExportFile(rootAccount, f, format, preferences, filter, ui);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            getUI().showErrorMessage(this.getResources().getString("error_saving_file") + ": " + e);
            return false;
        }
    }

    /**
     * Switches to a book's root account. A null book clears the current account first, so
     * setCurrentAccount neither saves it nor fires a closing event.
     */
    public boolean setCurrentBook(AccountBook book) {
        currentBook = book;

        RootAccount rootAccount = null;

        if (book != null) {
            rootAccount = currentBook.getRootAccount();
        } else {
            currentAccount = null;
        }
        boolean result = setCurrentAccount(rootAccount);
        // Fires closed when no account is open afterward, which also covers the null-book path
        // where setCurrentAccount fired no closed event.
        if (currentAccount == null) {
            appEventManager.fireEvent("md:file:closed");
        }
        return result;
    }

    /**
     * Replaces the open data: fires closing, saves unsaved changes, cleans up the old account,
     * fires opening, installs the new account and fires closed for the old one. Opened is fired
     * only if the UI accepts the new data, or when there is no UI.
     */
    public boolean setCurrentAccount(RootAccount rootAccount) {
        boolean hadOpenFile = false;
        if (currentAccount != null) {
            hadOpenFile = true;
            // Closing is fired before the save, so listeners can still see the old data.
            appEventManager.fireEvent("md:file:closing");
            // save the file before we go on
            if (getRootAccount().isUnsavedData()) {
                // A failed or cancelled save returns false and leaves the old account current,
                // after closing was fired without a matching closed event.
                if(!saveCurrentAccount()) {
                    return false; // it couldn't be saved
                }
            }
            // cleanUp runs only after a successful save or when nothing needed saving.
            currentAccount.cleanUp();
        }
        // Opening fires before currentAccount changes, and closed fires after it.
        appEventManager.fireEvent("md:file:opening");
        currentAccount = rootAccount;
        if (hadOpenFile) {
            appEventManager.fireEvent("md:file:closed");
        }
        if (currentAccount != null) {
            currentAccount.autoCommitReminders();
        }
        boolean returnVal = true;
        // With no UI the result is true, so opened fires.
        if (ui != null) returnVal = getUI().dataFileOpened(currentAccount);
        if (returnVal) appEventManager.fireEvent("md:file:opened");
        return returnVal;
    }

    public AccountBook getCurrentAccountBook() {
        return currentBook;
    }

    public RootAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Copies the whole book folder into the documents folder under a newly chosen name, renames
     * files that match the old root file name and opens the copy. It needs a current book, or it
     * throws IllegalStateException.
     */
    public boolean saveCurrentAccountAs() {
        if (currentBook == null) {
            throw new IllegalStateException("The current book is null, which shouldn't be possible at this stage.");
        }

        // Unsaved changes are written first, so the copy holds current data.
        if (getCurrentAccount().isUnsavedData()) {
            saveCurrentAccount();
        }

        // This method saves a new version of the current
        // account book, and then opens it

        File newAccountFile = getUI().askForAccountBookNameToSave();

        if (newAccountFile == null) {
            return false;
        }

        // Now copy the existing account
        File oldBookPath = new File(currentBook.getLocation());
        // The new folder is always placed in the documents directory, whatever folder the user
        // chose.
        File newBookPath = new File(Common.getDocumentsDirectory(), newAccountFile.getName());

        try {
            IOUtils.copyFolder(oldBookPath, newBookPath);
        } catch (IOException ex) {
            System.err.println("Couldn't copy: " + currentBook.getLocation());
            return false;
        }

        // Now replace the account book name in any filenames
        String oldRootAccountName = currentBook.getRootAccountFile().getName();
        // For a chosen name "Work.md" the new root file name is expected to be "Work.mdinternal",
        // the form that openAccountBook looks for.
        String newRootAccountName = StringUtils.stripExtension(newAccountFile.getName()) + ".mdinternal";

        // This renaming must happen before the open below, which checks that the root file exists.
        IOUtils.renameFilesMatching(oldRootAccountName, newRootAccountName, newBookPath);

        // Finally try to open the new account book
        if (openAccountBook(newBookPath)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean openAccountBook(File bookDir) {
        // The root file's name is the folder name without its extension plus ".mdinternal", the
        // same rule saveCurrentAccountAs applies when renaming.
        String accountRootName = StringUtils.stripExtension(bookDir.getName()) + ".mdinternal";
        File rootAccountFile = new File(bookDir, accountRootName);

        // A folder without that file is rejected before anything is read or closed.
        if (!rootAccountFile.exists()) {
            System.err.println("File is not a valid .pelnovia file, missing internal root account: " + bookDir.getAbsolutePath());
            return false;
        }

        boolean result = openAccountFile(rootAccountFile);

        if (result) {
            // The book object is made only after a successful open, and it wraps the account that
            // is now current.
            currentBook = new AccountBook(bookDir.getName());
            currentBook.setRootAccount(currentAccount);
        }

        return result;
    }

    public boolean openAccountFile(File accountFile) {
        RootAccount newAccount = null;

        try {
            // May prompt for a newer auto-save, a password or a backup; returns false when no
            // account results.
            newAccount = readFileCheckBackups(accountFile);
            if (newAccount == null) {
                return false;
            }

            // setCurrentAccount commits reminders again for the new account.
            newAccount.autoCommitReminders();
            return setCurrentAccount(newAccount);
        } catch(Exception e) {
            e.printStackTrace(System.err);
            getUI().showErrorMessage("Error: " + String.valueOf(e));
            return false;
        }
    }

    /**
     * Lets the UI refuse shutdown; otherwise it records the workspace, saves preferences, fires
     * app:exiting, cleans up the open account and then logs out the applet or exits the JVM.
     */
    public void shutdown() {
        boolean saveWorkspace = preferences.getBoolSetting("save_workspace_on_exit", true);
        // A UI that refuses leaves the application running with nothing saved, and the method
        // returns.
        if (ui != null && !ui.shutdown(saveWorkspace)) {
            if (DEBUG) {
                System.err.println("UI shutdown failed!");
            }
            return;
        }

        // Must run before savePreferences, because it writes the current book name into the
        // preferences that are saved next.
        saveWorkSpace();

        // make sure the settings are saved
        try {
            savePreferences();
        }
        catch (Exception ex) {
            System.err.println("Error saving preferences file: " + ex);
            ex.printStackTrace(System.err);
        }

        // Fired after preferences are saved but while the account is still open, so listeners can
        // still reach the data.
        appEventManager.fireEvent("md:app:exiting");
        // trigger the cleanup method on the current account
        if (currentAccount != null) {
            currentAccount.cleanUp();
            currentAccount = null;
        }

        // In application mode System.exit(0) ends the JVM, so nothing after this call runs.
        if (getExecutionMode() == EXEC_MODE_APPLET) {
            mainApplet.logout();
        } else {
            System.exit(0);
        }
    }

    public void savePreferences() throws Exception {
        // Applet preferences go to the applet's stream and the stream is closed even when writing
        // fails; application preferences go to the preferences file.
        if (getExecutionMode() == Main.EXEC_MODE_APPLET) {
            // closing the stream sends the preferences to the server
            OutputStream prefsOut = mainApplet.getSavePreferencesStream();
            try { getPreferences().writeSettings(prefsOut); } finally { prefsOut.close(); }
        } else {
            getPreferences().writeSettings(Common.getPreferencesFile());
        }
    }

    /**
     * Stores the current book's name so the next start can reopen it through current_accountbook,
     * and resets that book's BACKUP_LAST_DATE parameter to "0".
     */
    public void saveWorkSpace() {
        if (currentBook != null) {
            preferences.setSetting("current_accountbook", currentBook.getName());
            RootAccount account = currentBook.getRootAccount();
            if (account != null) {
                // reset the "BACKUP_LAST_DATE" parameter of the current account
                account.setParameter("BACKUP_LAST_DATE", "0");
            }
        }
    }

    // ======================================================
    // STATUS BAR
    // ======================================================


    public void setPercentComplete(float percentComplete) {
    }

    public void setStatus(String descriptiveText) {
        if (ui != null) {
            // Status text always gets a progress value of 0 here, and nothing is shown when no UI
            // exists.
            getUI().setStatus(descriptiveText, 0);
        }
    }

    // ======================================================
    // Feature Access
    // ======================================================

    public RootAccount getRootAccount() { return currentAccount; }
    public String getVersion() { return CURRENT_VERSION; }
    public int getBuild() { return CURRENT_BUILD; }

    /**
     * The iterator runs over the live Vector; it fails fast, so registering or unloading features
     * while a caller iterates throws ConcurrentModificationException.
     */
    public Iterator getFeatureInvokers() {
        return featureInvokers.iterator();
    }

    private void notifyFeatureListeners() {
        // Listeners are called from last to first; an exception from one is not caught and stops
        // the rest.
        for (int i = featureListeners.size() - 1; i >= 0; i--) {
            FeatureListener listener = (FeatureListener) featureListeners.elementAt(i);
            listener.featureListModified();
        }
    }

    public void addFeatureListener(FeatureListener listener) {
        featureListeners.addElement(listener);
    }

    public void removeFeatureListener(FeatureListener listener) {
        // addFeatureListener allows duplicates, so this loops until every copy of the listener is
        // gone.
        while (featureListeners.removeElement(listener)) {
            ; // do nothing
        }
    }

    public void registerFeature(FeatureModule module, String parameters, Image buttonImage, String buttonText) {
        // The invoker URI is the module URI, a colon and the parameters; for example "budget" with
        // "show" gives "budget:show".
        featureInvokers.addElement(new FeatureInvoker(module, module.getURI() + ':' + parameters, buttonImage, buttonText));
        // The list is sorted again after every add, so getFeatureInvokers always returns invokers
        // in URI order.
        Util.sortVector(featureInvokers, featureComparator);
        notifyFeatureListeners();
    }


    // ======================================================
    // views
    // ======================================================

    private class ExternalViewInfo {
        /**
         * Keeps the owning module with each view so unloadModule can remove a module's views by
         * identity.
         */
        FeatureModule extension;
        HomePageView view;

        ExternalViewInfo(FeatureModule ext, HomePageView hpv) {
            extension = ext;
            view = hpv;
        }

        FeatureModule getExtension() {
            return extension;
        }

        HomePageView getView() {
            return view;
        }
    }

    private void notifyViewListeners() {
        // Same order and error behaviour as notifyFeatureListeners: last to first, with exceptions
        // not caught.
        for (int i = viewListeners.size() - 1; i >= 0; i--) {
            ViewListener listener = (ViewListener) viewListeners.elementAt(i);
            listener.viewListModified();
        }
    }

    public void addViewListener(ViewListener listener) {
        viewListeners.addElement(listener);
    }

    public void removeViewListener(ViewListener listener) {
        // Removes every copy of the listener, since addViewListener does not check for duplicates.
        while (viewListeners.removeElement(listener)) {
            ; // do nothing
        }
    }

    public void registerHomePageView(FeatureModule module, HomePageView view) {
        // Null arguments are rejected at once, before anything is added, so each stored entry has
        // an owner that unloadModule can match.
        if (module==null || view==null) throw new NullPointerException();
        externalViews.addElement(new ExternalViewInfo(module, view));
        notifyViewListeners();
    }
    
    public void registerAccountEditor(FeatureModule module, int accountType, AccountEditor editor) {
        if (module==null || editor==null) throw new NullPointerException();
        // Editors are kept with their owning module for removal on unload; unlike views, adding
        // one does not notify any listener.
        externalAcctEditors.add(new ExternalAcctEditor(module, editor));
    }

    private class ExternalAcctEditor {
        /**
         * Holds the owner that unloadModule compares against, next to the editor that callers
         * receive.
         */
        FeatureModule extension;
        AccountEditor editor;

        ExternalAcctEditor(FeatureModule ext, AccountEditor editor) {
            this.extension = ext;
            this.editor = editor;
        }

        FeatureModule getExtension() {
            return this.extension;
        }

        AccountEditor getEditor() {
            return this.editor;
        }
    }
    
    public Iterator getExternalViews() {
        // Wraps the live iterator so callers get the views themselves, not their wrappers.
        return new ExternalViewIterator(externalViews.iterator());
    }

    /**
     * Yields the AccountEditors themselves, not the wrappers.
     */
    public Iterator getExternalAccountEditors() {
        // Builds a separate list, so later registrations or unloads do not affect an iterator
        // already handed out.
        Vector editors = new Vector();
        for (int i=0; i<externalAcctEditors.size(); i++) {
            editors.addElement(((ExternalAcctEditor) externalAcctEditors.elementAt(i)).getEditor());
        }
        return editors.iterator();
    }
    /**
     * Hands out each view from the wrapped iterator and refuses removal, so callers cannot change
     * the registry through it.
     */
    private class ExternalViewIterator implements Iterator {
        private Iterator eviEnum;

        ExternalViewIterator(Iterator eviEnum) {
            this.eviEnum = eviEnum;
        }

        public boolean hasNext() {
            return eviEnum.hasNext();
        }

        public Object next() {
            return ((ExternalViewInfo) eviEnum.next()).getView();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * This method deletes the entire current account book.
     */
    public boolean deleteAccountBook() {
        // Needs a current book. The folder is deleted before the book is cleared, so the open
        // account is dropped without being saved.
        String bookPath = currentBook.getLocation();

        try {
            // An IOException is printed and false is returned, and the current book and account
            // stay set.
            IOUtils.deleteFolder(new File(bookPath));
    
            // set the current book and account to null
            this.setCurrentBook(null);
    
            // Clears both fields again after setCurrentBook, which may have fired its events with
            // a null account.
            currentAccount = null;
            currentBook    = null;
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        return false;
    }
    
    /**
     * Send a non-specific message to all extensions.
     */
    public synchronized void sendEventToExtensions(final String eventID) {
        // Modules are called from last to first; a failing module is reported and the loop goes on
        // to the others.
        for (int i=numFeatureModules-1; i>=0; i--) {
            try {
                this.featureModules[i].handleEvent(eventID);
            }
            catch (Throwable t) {
                System.err.println("Exception dispatching event "+eventID+" to extension");
                t.printStackTrace(System.err);
                this.getUI().showErrorMessage(String.valueOf(t));
            }
        }
    }
    
    /**
     * Passes the remainder of the uri to the desired feature module.
     */
    public synchronized void invokeFeatureModuleURI(final String u) {
        // Splits at the first colon: "budget:show:5" gives module "budget" and URI "show:5", while
        // "budget" alone gives an empty URI.
        String uri = u;
        int colIdx = uri.indexOf(':');
        String moduleID = uri;
        if (colIdx>=0) {
            moduleID = uri.substring(0, colIdx);
            uri = uri.substring(moduleID.length()+1);
        }
        else {
            uri = "";
        }
        // Only the last loaded module with a matching ID is invoked; an unknown ID does nothing.
        for (int i=numFeatureModules-1; i>=0; i--) {
            if (moduleID.equals(this.featureModules[i].getIDStr())) {
                try {
                    this.featureModules[i].invoke(uri);
                }
                catch (Throwable t) {
                    t.printStackTrace(System.err);
                    this.getUI().showErrorMessage(String.valueOf(t));
                }
                return;
            }
        }
    }
    

    
    public void importQIFIntoAccount(RootAccount rootAccount, File qifFile, byte dateFormat, char dec, CurrencyType currency, Account account, byte importMode, boolean acctsOnly) throws Exception {
        // Imports into the given existing account; investment commissions are filed under the
        // root's commission account, or under a resource name when there is none.
        QIFDataReader qifReader = new QIFDataReader(rootAccount, qifFile, ui, dec, currency, account, importMode, acctsOnly, dateFormat, getResources());

        Account commissionAcct = rootAccount.getInvstCommissionAcct();
        if(commissionAcct==null) {
            qifReader.setCommissionAcctStr(getResources().getString("sec_commission"));
        } else {
            qifReader.setCommissionAcctStr(commissionAcct.getFullAccountName());
        }

        qifReader.readTransactions(this);
    }

    public void importQIFIntoNewAccount(RootAccount rootAccount, File qifFile, byte dateFormat, char dec, CurrencyType currency, byte importMode, boolean acctsOnly) throws Exception {
        // Same as importQIFIntoAccount, but the reader is built without a target account, since
        // the data goes into a new one.
        QIFDataReader qifReader = new QIFDataReader(rootAccount, qifFile, ui, dec, currency, importMode, acctsOnly, dateFormat, getResources());

        Account commissionAcct = rootAccount.getInvstCommissionAcct();
        if(commissionAcct==null) {
            qifReader.setCommissionAcctStr(getResources().getString("sec_commission"));
        } else {
            qifReader.setCommissionAcctStr(commissionAcct.getFullAccountName());
        }

        qifReader.readTransactions(this);
    }

    //////////////////////////
    //Export functionality
    //////////////////////////
    public void exportAllAccountsIntoQIF(RootAccount rootAccount, File qifFile, CurrencyType currencyType, TxnFilter txnFilter) throws Exception {
        // Passes a null account filter, while the tab-delimited export below passes
        // ALL_ACCOUNTS_FILTER; what null means is up to QIFDataWriter.
        exportAllAccountsIntoQIF(rootAccount, qifFile, currencyType, txnFilter, null);
    }
    
    public void exportAllAccountsIntoQIF(RootAccount rootAccount, File qifFile, CurrencyType currencyType, TxnFilter txnFilter, AcctFilter acctFilter) throws Exception {
        QIFDataWriter qifWriter = new QIFDataWriter(qifFile, currencyType);
        
        qifWriter.setTxnFilter(txnFilter);
        qifWriter.setAccountFilter(acctFilter);

        // Progress goes to the UI when one exists; with a null UI the monitor does nothing.
        StatusMonitor statusMonitor = new ExportStatusMonitor(ui);
        qifWriter.writeAccounts(rootAccount, statusMonitor);
        if (ui != null) {
            ui.setStatus(ui.getStr("export_done"), 0);
        }
    }


    public void exportAllAccountsIntoTD(RootAccount rootAccount, File file, TxnFilter filter) throws Exception {
        // Exports every account by passing ALL_ACCOUNTS_FILTER.
        exportAllAccountsIntoTD(rootAccount, file, filter, AcctFilter.ALL_ACCOUNTS_FILTER);
    }
    
    public void exportAllAccountsIntoTD(RootAccount rootAccount, File file, TxnFilter filter, AcctFilter accountFilter) throws Exception {
        // Mirrors the QIF export: filters are set, the accounts are written with progress
        // reporting, and a done message is shown when a UI exists.
        TabDelDataWriter writer = new TabDelDataWriter(file);

        writer.setTxnFilter(filter);
        writer.setAccountFilter(accountFilter);

        StatusMonitor statusMonitor = new ExportStatusMonitor(ui);
        writer.writeAccounts(rootAccount, statusMonitor);
        if (ui != null) {
            ui.setStatus(ui.getStr("export_done"), 0);
        }
    }

    /**
     * Forwards each text or percent change to the UI as a pair; static, so it needs no Main
     * instance.
     */
    private static class ExportStatusMonitor implements StatusMonitor {

        private final PelnoviaUI _mdUI;

        private String _text;

        private double _percent = 0.001;

        ExportStatusMonitor(PelnoviaUI mdUI) {
            _mdUI = mdUI;
            // The constructor shows the initial text at once; with no UI the text is empty and
            // nothing is shown.
            _text = mdUI != null ? mdUI.getStr("exporting_file") : "";
            update();
        }

        public void setPercentComplete(float percentComplete) {
            _percent = percentComplete;
            update();
        }

        public void setStatus(String descriptiveText) {
            _text = descriptiveText;
            update();
        }

        /**
         * Every update sends the latest text together with the latest percent, so changing one
         * keeps the other.
         */
        private void update() {
            if (_mdUI != null) {
                _mdUI.setStatus(_text, _percent);
            }
        }
    }


}
