/*
 * Supplies the macOS platform behaviour. The constructor resolves the home, data, legacy-settings
 * and documents folders, preferring the ApplicationSupportDirectory and DocumentsDirectory system
 * properties and otherwise falling back to paths under the user's home. initHelper runs its work
 * once: it migrates legacy settings into the data folder, then sets the screen-menu-bar and
 * related system properties. The getters then report these folders and the sandbox flag in place
 * of the base class's static paths.
 */
package com.pelnovia.apps.md.controller.platforms;

import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.io.File;
import java.util.Properties;

public class MacHelper2 extends PlatformHelper {
  private boolean initialized = false;

  /**
   * Depends only on whether the SandboxEnabled property exists. Its value is ignored.
   */
  private boolean sandboxEnabled = false;
    
  private String SYNCLOCK = "MacHelper2"; 
  
  /**
   * Source folder for the settings migration in initHelper.
   */
  private File oldBaseFolder = null;
  private File homeFolder = null;
  private File baseFolder = null;
  private File docsFolder = null;
  
  public MacHelper2() {
    this.homeFolder = new File(System.getProperty("user.home", "/"));
    
    this.sandboxEnabled = System.getProperty("SandboxEnabled") != null;
    
    String appSupportDir = System.getProperty("ApplicationSupportDirectory");
    if(appSupportDir != null) {
      // For example, a property of /x/Support gives a base of /x/Support/Pelnovia and a legacy
      // folder of /x/Support/Pelnovia/oldsettings.
      this.baseFolder = new File(appSupportDir, DATA_DIRECTORY_NAME);
      this.oldBaseFolder = new File(baseFolder, "oldsettings");
    } else {
      // For example, home /Users/u gives /Users/u/Library/Application Support/Pelnovia, with
      // legacy settings read from /Users/u/.pelnovia.
      this.baseFolder = new File(homeFolder, "Library" + File.separator + "Application Support" + File.separator + DATA_DIRECTORY_NAME);
      this.oldBaseFolder = new File(this.homeFolder, ".pelnovia");
    }
    
    String docsDir = System.getProperty("DocumentsDirectory");
    if(docsDir != null) {
      this.docsFolder = new File(docsDir);
    } else {
      // Without the property, documents live inside the data folder.
      this.docsFolder = new File(baseFolder, "Documents");
    } 
    
    AppDebug.ALL.log("MacHelper2: loaded platform helper");
  }

  @Override
  public void runPostInitializationTasks() {
    super.runPostInitializationTasks();
  }
  
  @Override
  public void initHelper() {
  	// initialized is set only at the end, inside the lock, so a call that fails before then will
  	// redo the work next time.
  	if (initialized) {
  		return;
  	}

    StringBuilder sb = new StringBuilder("");

    // migrate settings from the old base folder into the new one
    
    try {
      File oldSettingsFile = new File(this.oldBaseFolder, "config.dict");
      File newSettingsFile = new File(this.baseFolder, "config.dict");

      // When the new folder is absent, the whole legacy folder is renamed into place. Success is
      // noted only if the rename reports true.
      if(this.oldBaseFolder.exists() && !this.baseFolder.exists()) {
        sb.append("Simple migration from "+oldBaseFolder.getAbsolutePath()+" to "+baseFolder.getAbsolutePath()+"\n");
        boolean didMigrate = this.oldBaseFolder.renameTo(this.baseFolder);
        if(didMigrate) {
          sb.append("Migration success!");
        }
      } else if(this.oldBaseFolder.exists() && this.oldBaseFolder.isDirectory() && !newSettingsFile.exists()) {
        sb.append("Migrating from "+this.oldBaseFolder.getAbsolutePath()+" to "+this.baseFolder.getAbsolutePath()+"\n");
        for(File file : this.oldBaseFolder.listFiles()) {
          File newFilePath = new File(this.baseFolder, file.getName());
          if(!newFilePath.exists()) {
            sb.append("  migrating "+file.getAbsolutePath()+" -> "+newFilePath.getAbsolutePath()+"\n");
            file.renameTo(newFilePath);
          } else {
            sb.append("  not migrating "+file.getAbsolutePath()+" to "+newFilePath.getAbsolutePath()+" because destination exists\n");
          }
        }    
      }
    } catch(Exception e) {
      sb.append("Error: "+e+"\n");
    }
    // The log is printed from a separate thread after a five-second sleep, so initHelper itself
    // never waits for it.
    if(sb.length() > 0) {
      final String logString = sb.toString();
      new Thread() {
        @Override
        public void run() {
          try { Thread.sleep(5000); } catch(Throwable t) { }
          System.err.println("Migration Info:\n"+logString);
        }
      }.start();
    }  
    
    synchronized(SYNCLOCK) {
      Properties props = System.getProperties();
      String favoritesKey = System.getProperty("os.name", "");

      // this determines whether the Mac menu will be rendered within the MacOS system menu bar
      props.put("com.apple.macos.useScreenMenuBar", "true");
      props.put("apple.laf.useScreenMenuBar", "true");
      
      // this puts the little "grow box" on the bottom right corner of Mac windows
      props.put("apple.awt.showGrowBox", "true");
      
      // hide the application's own quit menu item
      props.put("pelnovia.hide_quit_menu", "true");
           
      // Installs the edited properties and sets PelnoviaGUI.drawMacNative before marking
      // initialization done.
      System.setProperties(props);
      PelnoviaGUI.drawMacNative = true;
      
      initialized = true;
    }
  }
  
  @Override
  public boolean isSandboxed() {
    return this.sandboxEnabled;
  }
  
  @Override
  public boolean isConstrainedToSandbox() {
    // Constrained only when sandboxed and the home folder is not writable.
    return this.isSandboxed() && !this.homeFolder.canWrite();
  }
  
  
  @Override
  public String getDocumentsPath() {
    return this.docsFolder.getAbsolutePath();
  }
  
  @Override
  public String getRootPath() {
    return this.baseFolder.getAbsolutePath();
  }
  
  @Override
  public boolean getUserCanChooseBrowser() {
    return false;
  }
  
}
