/*
 * Base class for the per-OS helpers. The constructor registers desktop handlers for preferences,
 * about, open-URI, open-file and quit, and these route into the Main app. initPlatformHelper picks
 * a subclass by os.name and falls back to DefaultHelper. It then calls init, which stores mainApp,
 * flushes files that arrived earlier, migrates the documents folder and finally runs the
 * subclass's initHelper. Dropped or double-clicked files pass through a FileImporter, which
 * buffers them and delivers them on the Swing event thread.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Platform base class. initPlatformHelper picks the subclass from os.name, and the static defaults
 * place data under ~/.pelnovia.
 */
public abstract class PlatformHelper {
  /**
   * Null until init runs, yet the constructor's handlers can fire earlier. FileImporter and the
   * quit handler check for null.
   */
  protected Main mainApp;
  
  /**
   * Folder name that subclasses such as MacHelper2 put under their own data location.
   */
  protected static String DATA_DIRECTORY_NAME = "Pelnovia";
  
  protected static String rootPath = "";
  protected static String documentsPath = "";
  /**
   * Source folder for the documents migration in init. It defaults to the Data folder set in the
   * static block.
   */
  protected static String migrationDocumentsPath = "";
  
  protected PlatformHelper() {
      if(java.awt.Desktop.isDesktopSupported() ) {
          java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
          
          // override the default behavior of these application menu items
          
          if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
              // The preferences and about actions are dispatched through the app's URL handling
              // with pelnovia URLs.
              desktop.setPreferencesHandler(e -> mainApp.showURL(URLUtil.getPelnoviaURL("showprefs")));
          }
          if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
          	desktop.setOpenURIHandler(e -> mainApp.showURL(e.getURI().toString()));
          }
          if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
          	desktop.setOpenFileHandler(e -> handleDraggedOrDoubleClickedFiles(e.getFiles()));
          }
          if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
          	desktop.setAboutHandler(e -> mainApp.showURL(URLUtil.getPelnoviaURL("showabout")));
          }
          if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
          	// With an app present, shutdown goes through the UI. Before init, the quit proceeds
          	// immediately through the response.
          	desktop.setQuitHandler((e, response) -> {
          		// this is called if the user does CMD-Q on MacOS
            if(mainApp != null) {
                mainApp.getUI().shutdownApp(true);
            } else {
                response.performQuit();
            }
          	});
          }
      }
  }
  
  public final void init(Main mainApp) {
  	this.mainApp = mainApp;
  	// hand over any files that arrived before mainApp was set
  	SwingUtilities.invokeLater(fileImporter);
  	
    // check for migration need
    File oldDocsPath = new File(migrationDocumentsPath);
    File newDocsPath = new File(documentsPath);
    try {
      // Renames only when the new folder is missing and the old one exists. A false result leaves
      // both folders as they were without logging.
      if(!newDocsPath.exists() && oldDocsPath.exists()) {
          boolean didMigrate = oldDocsPath.renameTo(newDocsPath);
          if (didMigrate) {
              AppDebug.ALL.log(()->"Migration success! "+oldDocsPath.getAbsolutePath()+" -> "+newDocsPath.getAbsolutePath());
          }
      }
    } catch(Throwable t) {
      AppDebug.ALL.log("Migration Error", t);
    }
  	
    // allow the platform helper to do platform-specific init
  	initHelper();
  }
  
  public abstract void initHelper();
  
  public abstract boolean isSandboxed();
  
	public abstract boolean isConstrainedToSandbox();
  
  public String getRootPath() {
    return rootPath;
  }
  
  public String getDocumentsPath() {
    return documentsPath;
  }
  
  public boolean getUserCanChooseBrowser() {
      return false;
  }

  public void initializeWindow(java.awt.Window window) {
  }

  /**
   * Returns true after an IOException, which is only logged. It returns false when browsing is
   * unsupported or the URL is not a valid URI.
   */
  public boolean openURL(final String url) {
  	if (Desktop.isDesktopSupported()) {
  		Desktop desktop = Desktop.getDesktop();
  		if (desktop.isSupported(Desktop.Action.BROWSE)) {
  			try {
  				desktop.browse(new URI(url));
  			} catch (IOException ex) {
  				AppDebug.ALL.log(ex);
  			} catch (URISyntaxException use) {
  				AppDebug.ALL.log("Invalid URI: "+url);
  				return false;
  			}
  			return true;
  		}
  	}
  	return false;
  }
  
  public void runPostInitializationTasks() {
  }
  
  //================================================
  // static inits
  //================================================
  
	public static PlatformHelper initPlatformHelper(Main mainApp) {
		// Both "MacOS" and "Mac OS" prefixes select the Mac helper. Load failures inside the
		// branches are swallowed, leaving helper null so the check below supplies DefaultHelper.
		PlatformHelper helper = null;
		
		try {
		  Class c;
		  String os = System.getProperty("os.name", "");
		  if(os.startsWith("MacOS") || os.startsWith("Mac OS")) {
        try {
          c = Class.forName("com.pelnovia.apps.md.controller.platforms.MacHelper2");
          helper = (PlatformHelper)c.newInstance();        
        } catch( Throwable t) {
        }
        
		  } else if(os.startsWith("Win")) {
        try {
          c = Class.forName("com.pelnovia.apps.md.controller.platforms.WinHelper");
          helper = (PlatformHelper)c.newInstance();        
        }
        catch( Throwable t) {}
		  }
		 
		} catch(Throwable t) {
			// everything past here is non-fatal
		  AppDebug.ALL.log("Error loading platform-specific code", t);
			helper = new DefaultHelper();
		}

		if(helper == null) {
		  helper = new DefaultHelper();
		}
		
		// A failing init is logged, and the helper is still returned.
		try {
			helper.init(mainApp);
		} catch(Throwable t) {
			AppDebug.ALL.log("Error initializing platform-specific code", t);
		}
		
		return helper;
	}
  
	//================================================
	// opening folders on the native system
	//================================================
	
	public void openDirectory(File dir) {
    if (java.awt.Desktop.isDesktopSupported()) {
      java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
      // Prefers revealing the entry in the file manager. Otherwise it opens the directory itself,
      // or for a file its parent folder.
      if (desktop.isSupported(java.awt.Desktop.Action.BROWSE_FILE_DIR)) {
        desktop.browseFileDirectory(dir);
      }
      else if (desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
        try {
          if (dir.isDirectory()) {
            desktop.open(dir);
          }
          else {
            desktop.open(dir.getParentFile());
          }
        } catch (IOException ex) {
          AppDebug.DEBUG.log(ex);
        }
      }
    }
    else
    {
        // No AWT desktop, simulate by displaying a window with some selectable text.
        JTextField field = new JTextField(dir.getAbsolutePath());
        field.setEditable(false);
        field.setBorder(null);
        JOptionPane.showMessageDialog(null, field);
    }
	}
	
	//================================================
	// file handling
	//================================================
	
	public void handleDraggedOrDoubleClickedFile(File f) {
		fileImporter.importFile(f);
	}

	public void handleDraggedOrDoubleClickedFiles(List<File> files) {
		fileImporter.importFiles(files);
	}
	
    /**
     * filesToImport is guarded by this object's monitor. Each import schedules a run, and every
     * run drains the whole buffer, so runs scheduled for files already drained find it empty and
     * return. While mainApp is null, files simply stay buffered.
     */
    private class FileImporter implements Runnable {
      ArrayList<File> filesToImport = new ArrayList<>();

      public void importFiles(List<File> _files) {
          synchronized(this) {
              filesToImport.addAll(_files);
          }
          SwingUtilities.invokeLater(this);
      }

      public void importFile(File _file) {
          synchronized(this) {
              filesToImport.add(_file);
          }
          SwingUtilities.invokeLater(this);
      }

      @Override
      public void run() {
          ArrayList<File> files = new ArrayList<>();
          synchronized(this) {
              if(mainApp == null) {
                  return;
              }
              files.addAll(filesToImport);
              filesToImport.clear();
              if(files.size() <= 0) {
                  return;
              }
          }
          // Once Main is initialized, files go to the UI as one batch. Before that, each absolute
          // path is queued on Main.
          if(mainApp.isInitialized()) {
              mainApp.getUI().importFiles(files);
          } else {
              for(File f: files) {
                  mainApp.queueFile(f.getAbsolutePath());
              }
          }
      }
    }
    
    /**
     * Instance initializers run before the constructor body, so this exists when the open-file
     * handler is registered.
     */
    private FileImporter fileImporter = new FileImporter();
	
	// STATIC
	static {
		// root path / path to pelnovia folder
		String userHome = System.getProperty("user.home");
		// With a home of /home/u this gives /home/u/.pelnovia, with Data as the old documents
		// folder and Documents as the new one.
		rootPath = userHome + File.separator + ".pelnovia";
		// With a home of /home/u, this gives /home/u/.pelnovia/Data as the migration source.
		migrationDocumentsPath = rootPath + File.separator + "Data";
		documentsPath = rootPath + File.separator + "Documents";
	}
	
	public File getPreferencesFile() {
	  // Built from getRootPath, so a subclass that overrides the root, such as MacHelper2, moves
	  // config.dict with it.
	  return new File(getRootPath(), "config.dict");
	}
	
}
