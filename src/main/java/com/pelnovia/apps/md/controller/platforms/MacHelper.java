package com.pelnovia.apps.md.controller.platforms;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.pelnovia.apps.md.controller.URLUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class MacHelper extends PlatformHelper {
  
  private File baseFolder = null;
  private File oldBaseFolder = null;
  
  /**
   * Both folders are fixed here from user.home. For a home of /Users/x the target is
   * /Users/x/Library/Application Support/Pelnovia, and /Users/x/.pelnovia is the older
   * location.
   */
  public MacHelper() {
    String userHome = System.getProperty("user.home");
    this.oldBaseFolder = new File(userHome+File.separator+".pelnovia");
    this.baseFolder = new File(userHome+File.separator+"Library" +
        File.separator+"Application Support" +
        File.separator+"Pelnovia");
  }
  
  @Override
  public void initHelper() {
    // In execution mode 1 the helper skips both the folder migration and the property and handler
    // setup.
    if (mainApp.getExecutionMode() == 1) {
      return;
    }

    try {
      // The rename happens only when the new folder is missing and the old one exists, so data
      // already at the new location is never replaced.
      if (!baseFolder.exists() && oldBaseFolder.exists()) {
        if(oldBaseFolder.renameTo(baseFolder)) {
          System.err.println("Migration success! "+oldBaseFolder.getAbsolutePath()+" -> "+baseFolder.getAbsolutePath());
        } else {
          baseFolder = oldBaseFolder;
        }
      }
    } catch(Throwable t) {
      System.err.println("Migration Error: "+t);
      t.printStackTrace(System.err);
      // upon failure, switch base folder back
      baseFolder = oldBaseFolder;
    }

    try {
      Properties p=System.getProperties();
      String osnm = System.getProperty("os.name", "");
      // p is the live system Properties object, so these entries are visible as soon as they are
      // put.
      p.put("com.apple.macos.useScreenMenuBar", "true");
      p.put("apple.laf.useScreenMenuBar", "true");
      p.put("apple.awt.showGrowBox", "true");
      System.setProperties(p);

      MacHandler handler = new MacHandler();
      MRJApplicationUtils.registerOpenDocumentHandler(handler);
      MRJApplicationUtils.registerAboutHandler(handler);
      MRJApplicationUtils.registerQuitHandler(handler);
      MRJApplicationUtils.registerPrefsHandler(handler);
      // Since p is the live system Properties, this flag still takes effect although it is put
      // after setProperties.
      if(osnm.toUpperCase().indexOf("OS X")>=0){
        p.put("pelnovia.hide_quit_menu", "true");
      }
    } catch (Throwable t) {
      System.err.println("error initializing mac-specific environment: " + t);
      t.printStackTrace();
    }
  }
  
  @Override
  public boolean getUserCanChooseBrowser() {
    return false;
  }
  
  @Override
  public boolean openURL(final String url) {
    try {
      MRJFileUtils.openURL(url);
      return true;
    } catch(Throwable t) {
      System.err.println("error trying to open URL: "+url+"\n "+t);
      return false;
    }
  }
  
  @Override
  public boolean isSandboxed() { return false; }
  
  @Override
  public String getDocumentsPath() {
    // Documents sits under the root path, so it follows baseFolder, including the switch back to
    // .pelnovia after a migration error.
    return getRootPath()+File.separator+"Documents";
  }
  
  @Override
  public String getRootPath() {
    return baseFolder.getAbsolutePath();
  }
  
  private class MacHandler implements MRJQuitHandler, MRJOpenDocumentHandler,
                                      MRJAboutHandler, MRJPrefsHandler {
    /**
     * Only account files (.md, .pelnovia, .xml) and import files (.qif, .ofx, .ofc, .qfx) are
     * acted on; any other file is ignored. Before mainApp is initialized either kind is only
     * stored as the initial file. After that, account files open on the Swing event thread and
     * import files go through the importprompt URL.
     */
    public void handleOpenFile(File file) {
      if (mainApp == null){
        return;
      }
      
      String filename=file.getName().toLowerCase();
      filename = filename.toLowerCase();
      if(filename.endsWith(".md")
          || filename.endsWith(".pelnovia")
          || filename.endsWith(".xml")){
        if (mainApp.isInitialized()) {
          SwingUtilities.invokeLater(new FileOpener(file));
        } else {
          mainApp.setInitialFile(file);
        }
      }
      else if(
          filename.endsWith(".qif")
          || filename.endsWith(".ofx")
          || filename.endsWith(".ofc")
          || filename.endsWith(".qfx")
      ){
        if(mainApp.isInitialized()){
          Hashtable params = new Hashtable<>();
          params.put("file", file.getAbsolutePath());
          mainApp.showURL(URLUtil.getPelnoviaURL("importprompt", params));
        }else{
          mainApp.setInitialFile(file);
        }
      }
    }
    
    /**
     * Quit, About and Prefs all go through mainApp.showURL, and each is ignored while mainApp is
     * null.
     */
    public void handleQuit() {
      if (mainApp != null) {
        mainApp.showURL(URLUtil.getPelnoviaURL("exit"));
      }
    }
    
    public void handleAbout() {
      if (mainApp != null) {
        mainApp.showURL(URLUtil.getPelnoviaURL("showabout"));
      }
    }
    
    public void handlePrefs() {
      if (mainApp != null) {
        mainApp.showURL(URLUtil.getPelnoviaURL("showprefs"));
      }
    }
    
    private class FileOpener implements Runnable {
      private File file;
      
      FileOpener(File file) {
        this.file = file;
      }
      
      public void run() {
        mainApp.openAccountFile(file);
      }      
    }
  }
}
