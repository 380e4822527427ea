/*
 * Supplies the Mac behaviour behind PlatformHelper, with a native library reporting whether the
 * app runs in the sandbox and where the Application Support and Documents folders are, from which
 * the root and documents paths derive. On its first call, initHelper sets the screen-menu-bar and
 * brushed-metal system properties. When the execution mode isn't 1, it also registers an
 * application listener with About and Preferences menu items. It then moves older settings into
 * the root path: from an oldsettings subfolder when sandboxed, or by renaming ~/.pelnovia
 * otherwise. Application events are forwarded to mainApp as internal URLs (exit, showabout,
 * showprefs) or as file imports.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.apple.eio.FileManager;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.IOUtils;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFrame;

public class MacHelper2 extends PlatformHelper {

  private boolean initialized = false;
  /**
   * Monitor for the one-time setup in initHelper.
   */
  private String SYNCLOCK = "MacHelper2";
  
  /**
   * initialize the library at load time, and, at the same time
   * find out whether we're running inside the sandbox or not.
   */
  static {
      // The library must load before the native call on the next line; if it can't be loaded,
      // initializing this class fails.
      System.loadLibrary("machelper");
      isInsideSandbox = isRunningInSandboxNative();
  }
  
  /**
   * Assigned by the static block above; having no initializer, this later declaration leaves that
   * value in place.
   */
  private static boolean isInsideSandbox;
  
  // native methods provided by the machelper library
  static native boolean isRunningInSandboxNative();
  /**
   * Used for the documents path only when sandboxed.
   */
  static native String getDocumentsDirectoryNative();
  /**
   * Base of getRootPath for both sandboxed and non-sandboxed runs.
   */
  static native String getApplicationSupportDirectoryNative();
  static native String getRootPathNative();


  public MacHelper2() {
    URLUtil.getPelnoviaURL("importprompt", new Hashtable());
  }

  @Override
  public void initHelper() {
    // Returning here skips the whole method on later calls, the settings migration included.
    if (initialized) {
      return;
    }
    
    synchronized(SYNCLOCK) {
      Properties p=System.getProperties();
      String osnm = System.getProperty("os.name", "");
      p.put("com.apple.macos.useScreenMenuBar", "true");
      p.put("apple.laf.useScreenMenuBar", "true");
      p.put("apple.awt.showGrowBox", "true");
      System.setProperties(p);
      
      // turn on brushed-metal GUI
      {
        // p is the live system properties object after setProperties, so this later put still
        // takes effect.
        p.put("apple.awt.brushMetalLook", "true");
        PelnoviaGUI.drawMacNative = true;
      }
      
      // only attempt to register JVM handlers upon initialization
      {
        // Set inside the lock and before registration, so later calls return at the top even if
        // registration below throws.
        initialized = true;

        // if the application is in full initialized mode, add the AWT listeners...
        if (mainApp.getExecutionMode() != 1) {
  
          Application app = Application.getApplication();
          app.addApplicationListener(new AppEvtAdapter());
          app.addAboutMenuItem();
          app.addPreferencesMenuItem();
          app.setEnabledAboutMenu(true);
          app.setEnabledPreferencesMenu(true);
  
          // turn off quit menu item
          if(osnm.toUpperCase().indexOf("OS X")>=0){
            // Matches os.name case-insensitively, e.g. "Mac OS X".
            p.put("pelnovia.hide_quit_menu", "true");
          }
  
  
        }
      }
    }
    
    // The root path is the native Application Support folder plus DATA_DIRECTORY_NAME.
    String rootPath = getRootPath();
    System.err.println("loading MacHelper2 with root path: "+rootPath);
    // In the sandbox, settings move out of the oldsettings folder inside the root. Outside it,
    // ~/.pelnovia is renamed to the root path.
    if (isSandboxed()) {
      // need to migrate from /oldsettings into the root path
      File oldSettingsDir = new File(rootPath, "oldsettings");
      File newSettingsDir = new File(rootPath);
      File oldSettingsFile = new File(oldSettingsDir, "config.dict");
      File newSettingsFile = new File(rootPath, "config.dict");

      // An existing config.dict in the root marks the migration as done, so it isn't repeated.
      if (oldSettingsDir.exists() && oldSettingsDir.isDirectory() && !newSettingsFile.exists()) {
        System.err.println("Migrating from "+oldSettingsDir.getAbsolutePath()+" to "+newSettingsDir.getAbsolutePath());
        for (File file : oldSettingsDir.listFiles()) {
          File newFilePath = new File(newSettingsDir, file.getName());
          if (newFilePath.exists()) {
            // if this document already exists in the new path, pick an unused numbered name
            int counter = 2;
            do {
              // For a clash on "config.dict" this tries "config.dict-2", then "config.dict-3", and
              // so on until a name is free.
              newFilePath = new File(newSettingsDir, file.getName()+"-"+counter);
              counter++;
            } while (newFilePath.exists());
          }
          // The result is ignored; a file that fails to move stays behind, so the folder isn't
          // empty and isn't deleted below.
          file.renameTo(newFilePath);
        }
      }
      // delete the oldsettings folder once nothing is left in it
      String[] remaining = oldSettingsDir.list();
      // list() returns null when the folder is missing or isn't a directory, so both cases skip
      // deletion.
      if (oldSettingsDir.exists() && remaining != null && remaining.length == 0) {
        try {
          IOUtils.deleteFolder(oldSettingsDir);
        } catch (IOException ex) {
          System.err.println("Couldn't delete oldsettings directory");
        }
      }
      
    } else {
      // if we aren't running in a sandbox, this code will migrate from the old
      // ~/.pelnovia folder to the new root path
      String userHome = System.getProperty("user.home");

      File oldBaseFolder = new File(userHome+File.separator+".pelnovia");
      File baseFolder = new File(rootPath);
      try {
        // Only renames when the new root is absent; if renameTo returns false, both folders stay
        // as they were.
        if (!baseFolder.exists() && oldBaseFolder.exists()) {
          System.err.println("Migrating from "+oldBaseFolder.getAbsolutePath()+" to "+baseFolder.getAbsolutePath());
          if(oldBaseFolder.renameTo(baseFolder)) {
            System.err.println("Migration success! "+oldBaseFolder.getAbsolutePath()+" -> "+baseFolder.getAbsolutePath());
          }
        }
      } catch(Throwable t) {
        System.err.println("Migration Error: "+t);
        t.printStackTrace(System.err);
      }
    }
    
  }

  @Override
  public void initializeWindow(final Window w) {
    // Anything other than a JFrame, null included, is left untouched.
    if (w == null || !(w instanceof JFrame)) return;

    JFrame frame = (JFrame)w;

    try {
      Class fullScreenUtilsClass = null;
      try {
        ProcessBuilder pb = new ProcessBuilder("ls");
        pb.redirectErrorStream(true);
        pb.start();
        // Looking the class up by name leaves a missing class to the catch below; any other
        // failure reaches the outer handler and is printed.
        fullScreenUtilsClass = Class.forName("com.apple.eawt.FullScreenUtilities");
        Method setWindowCanFullScreenMethod = fullScreenUtilsClass.getMethod("setWindowCanFullScreen", Window.class, boolean.class);
        setWindowCanFullScreenMethod.invoke(null, frame, Boolean.TRUE);
      } catch (ClassNotFoundException ex) {
        System.err.println("FullScreenUtilities class not found: "+ex);
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }

  }


  @Override
  public boolean isSandboxed() { return isInsideSandbox; }

  @Override
  public String getDocumentsPath() {
    // Sandboxed runs use the native Documents folder; otherwise Documents sits under the root
    // path.
    if (isSandboxed()) {
      return getDocumentsDirectoryNative();
    }
    return getRootPath()+File.separator+"Documents";
  }

  @Override
  public String getRootPath() {
    return getApplicationSupportDirectoryNative()+File.separator+DATA_DIRECTORY_NAME;
  }

  @Override
  public boolean getUserCanChooseBrowser() {
    return false;
  }

  @Override
  public boolean openURL(final String url) {
    try {
      FileManager.openURL(url);
      return true;
    } catch(Throwable t) {
      System.err.println("error trying to open URL: "+url+"\n "+t);
      return false;
    }
  }

  @Override
  public void openDirectory(File dir) {
    // Outside the sandbox the folder itself is opened.
    if (!isSandboxed()) {
      super.openDirectory(dir);
      return;
    }
    // inside the sandbox, open the parent folder instead
    super.openDirectory(dir.getParentFile());
  }

  private class AppEvtAdapter extends ApplicationAdapter {

    @Override
    public void handleOpenFile(final ApplicationEvent evt)
    {
      if (mainApp == null){
        return;
      }

      // The event is marked handled before the file is dispatched.
      evt.setHandled(true);
      // run() is called directly, so the work happens on the event's calling thread: the file is
      // imported once mainApp is initialized, and queued until then.
      new Runnable() {
        public void run() {
          if (mainApp.isInitialized()) {
            mainApp.getUI().importFile(evt.getFilename());
          } else {
            mainApp.queueFile(evt.getFilename());
          }
        }
      }.run();
    }

    @Override
    public void handleQuit(final ApplicationEvent evt)
    {
      if (mainApp != null)
      {
        // Quit is marked unhandled and routed through the exit URL instead.
        evt.setHandled(false);
        mainApp.showURL(URLUtil.getPelnoviaURL("exit"));
      }
    }

    @Override
    public void handleAbout(final ApplicationEvent evt)
    {
      if (mainApp != null)
      {
        // About and Preferences are marked handled only when mainApp exists to show them.
        mainApp.showURL(URLUtil.getPelnoviaURL("showabout"));
        evt.setHandled(true);
      }
    }

    @Override
    public void handlePreferences(final ApplicationEvent evt)
    {
      if (mainApp != null)
      {
        mainApp.showURL(URLUtil.getPelnoviaURL("showprefs"));
        evt.setHandled(true);
      }
    }
  }
}
