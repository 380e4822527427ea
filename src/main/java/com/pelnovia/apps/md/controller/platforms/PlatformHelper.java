package com.pelnovia.apps.md.controller.platforms;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

/**
 * A class with a couple of utility methods for dealing with the specifics of
 * Mac and Windows platforms.
 *
 */
public abstract class PlatformHelper {

  protected Main mainApp;
  protected static String DATA_DIRECTORY_NAME = "Pelnovia";
  protected static String rootPath = "";
  protected static String documentsPath = "";
  protected static String migrationDocumentsPath = "";

  static {
    // Every path hangs off user.home. For example, "/home/u" gives root "/home/u/.pelnovia",
    // documents "/home/u/.pelnovia/Documents" and migration source "/home/u/.pelnovia/Data".
    String userHome = System.getProperty("user.home");
    rootPath = userHome + File.separator + ".pelnovia";
    migrationDocumentsPath = rootPath + File.separator + "Data";
    documentsPath = rootPath + File.separator + "Documents";
  }

  /**
   * Final, so the Data-to-Documents move always runs before the subclass's initHelper. Any
   * migration error is only logged and initHelper still runs.
   */
  public final void init(Main mainApp) {
    this.mainApp = mainApp;
    // check for data directory existing - migrate it to our new location
    File oldDocsPath = new File(migrationDocumentsPath);
    File newDocsPath = new File(documentsPath);
    // earlier name of the directory "Data" will be changed to "Documents".
    try {
      // The move happens only when Documents is absent and Data exists. A failed rename is silent
      // and leaves both paths as they were.
      if(!newDocsPath.exists()) {
        if(oldDocsPath.exists()) {
          if(oldDocsPath.renameTo(newDocsPath)) {
            System.err.println("Migration success! "+oldDocsPath.getAbsolutePath()+" -> "+newDocsPath.getAbsolutePath());
          }
        }
      }
    } catch(Throwable t) {
      System.err.println("Migration Error: "+t);
      t.printStackTrace(System.err);
    }
    initHelper();
  }

  public abstract void initHelper();
  public abstract boolean isSandboxed();

  /**
   * True when the app runs in a sandbox that keeps it from writing to the user's home folder, so
   * files must be copied into the app's storage rather than used where they are.
   */
  public boolean isConstrainedToSandbox() {
    return isSandboxed() && !new java.io.File(System.getProperty("user.home", ".")).canWrite();
  }

  public String getRootPath() {
    return rootPath;
  }

  public String getDocumentsPath() {
    return documentsPath;
  }

  public boolean getUserCanChooseBrowser() {
    return true;
  }

  public void initializeWindow(Window w) {
  }

  /**
   * Try to open the specified URL in an external browser.  Pelnovia will not
   * wait for the process to finish.
   */
  public boolean openURL(String url) {
    // The preference is trimmed, and an empty value means no preferred browser.
    String browser = mainApp.getPreferences().getSetting("net.default_browser", "").trim();
    String osName = System.getProperty("os.name", "");

    // try using java 6 API first
    if (PelnoviaGUI.javaVersion >= 100600000) {
      // Any failure here is logged and falls through to the command-line approaches below.
      try {
        // use reflection to preserve compatibility with java 1.5
        Class dtClass = Class.forName("java.awt.Desktop");
        Method hasDTMethod = dtClass.getMethod("isDesktopSupported");
        Object val = hasDTMethod.invoke(dtClass);
        // If the desktop is unsupported, the method falls through without logging.
        if ((val != null) && val.equals(Boolean.TRUE)) {
          Object desktop = dtClass.getMethod("getDesktop").invoke(dtClass);
          Method browseMethod = dtClass.getMethod("browse", java.net.URI.class);
          browseMethod.invoke(desktop, new java.net.URI(url));
          return true;
        }
      } catch(Throwable t) {
        System.err.println("Error trying to use java6 API for Desktop.browse(): "+t);
        t.printStackTrace(System.err);
      }
    }

    Runtime rt = Runtime.getRuntime();
    // The preferred browser is tried only when set. It counts as success once the process starts,
    // and the method does not wait for it.
    if (browser.length() > 0) {
      try {
        Process p = rt.exec(new String[] {browser, url});
        if (p != null) {
          return true;
        }
      } catch (Exception e) {
        if (Main.DEBUG) {
          e.printStackTrace(System.err);
        }
      }
    }

    try {
      if (osName.startsWith("Windows")) {
        rt.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url});
        return true;
      } else if (osName.startsWith("Mac OS")){
          Class fileMgr = Class.forName("com.apple.eio.FileManager");
          Method openURL = fileMgr.getDeclaredMethod("openURL",new Class[] {String.class});
          openURL.invoke(null, new Object[] {url});
          return true;
      }
      else {
        // assume Unix or Linux
        String[] browsers = {
            "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
        browser = null;
        // The first name that "which" finds (exit code 0) wins, so the array order is the
        // preference order.
        for (int count = 0; count < browsers.length && browser == null; count++) {
          if (Runtime.getRuntime().exec(
              new String[] {"which", browsers[count]}).waitFor() == 0) {
            browser = browsers[count];
          }
        }
        if (browser == null) {
          // This is caught below, so the method returns false.
          throw (new Exception("Could not find web browser"));
        }
        else {
          Runtime.getRuntime().exec(new String[] {browser, url});
          return true;
        }
      }
    } catch(Throwable t) {
      System.err.println("Error opening URL in external browser: "+t);
      t.printStackTrace(System.err);
      return false;
    }
  }

  /**
   * Tries to load the correct helper class for the current platform, if
   * possible.  Otherwise, returns an object that does nothing.
   */

  public static PlatformHelper initPlatformHelper(Main mainApp) {
    PlatformHelper helper = null;

    try {
      String os = System.getProperty("os.name", "");
      // Both "MacOS" and "Mac OS" spellings are accepted.
      if (os.startsWith("MacOS") || os.startsWith("Mac OS")) {

        try {
          Class c = Class.forName(
            "com.pelnovia.apps.md.controller.platforms.MacHelper2");

          // MacHelper2 is tried first. If it can't be loaded or created, MacHelper is used. If
          // that also fails, the outer catch falls back to DefaultHelper.
          helper = (PlatformHelper) c.newInstance();
        }
        catch (Throwable t) {
          // fall back to the older Mac helper
          Class c = Class.forName(
            "com.pelnovia.apps.md.controller.platforms.MacHelper");
          helper = (PlatformHelper) c.newInstance();
        }
      }
      else if(os.startsWith("Win")) {
        try {
          Class c = Class.forName(
            "com.pelnovia.apps.md.controller.platforms.WinHelper");
          // A Windows helper failure is swallowed and leaves helper null. The null check below
          // then supplies DefaultHelper, as it does for any other OS.
          helper = (PlatformHelper) c.newInstance();
        } catch(Throwable t) {
        }
      }
    }
    catch (Throwable t) {
      System.err.println("Error loading platform-specific code: "+t);
      helper = new DefaultHelper();
    }

    if(helper == null) {
      helper = new DefaultHelper();
    }
    System.err.println("loaded helper: "+helper.getClass());

    // Init failures are logged but the helper is still returned, so callers never get null.
    try {
      helper.init(mainApp);
    } catch(Throwable t) {
      System.err.println("Error initializing platform-specific code: "+t);
      t.printStackTrace(System.err);
    }
    return helper;
  }

  public void openDirectory(File dir) {
    Desktop desktop = null;
    // Without desktop support the directory is not opened; this is only logged.
    if (Desktop.isDesktopSupported()) {
      desktop = Desktop.getDesktop();
    }
    if (desktop == null) {
      System.err.println("Couldn't open dir: "+dir);
      return;
    }
    try {
      desktop.open(dir);
    } catch (IOException ex) {
      System.err.println("Couldn't open dir: "+dir);
      ex.printStackTrace(System.err);
    }
  }

}
