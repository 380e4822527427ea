package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;

public class AddModuleWizard {

  private PelnoviaGUI mdGUI;
  private Wizard wizard;

  private String moduleID = null;
  private File tempModuleFile = null;
  private boolean deleteFileWhenDone = false;
  private FeatureModule module = null;

  synchronized boolean setModuleFile(String moduleID, File tmpModuleFile,
                                  boolean deleteWhenDone) throws Exception {
    this.moduleID = moduleID;
    this.tempModuleFile = tmpModuleFile;
    this.deleteFileWhenDone = deleteWhenDone;

    module = null;
    try {
      module = mdGUI.getMain()
        .getExternalFeatureModule(moduleID, tmpModuleFile, true);
    } catch (MDException e) {
      // 1001: the extension's signature could not be verified
      if(e.getCode()==1001) {
        SignatureWarningWindow w = new SignatureWarningWindow(mdGUI, wizard);
        w.setVisible(true);
        if(w.shouldLoadAnyway()) {
          System.err.println("LOADING EXTENSION WITH INVALID SIGNATURE!");
          module = mdGUI.getMain()
              .getExternalFeatureModule(moduleID, tmpModuleFile, false);
        } else {
          throw e;
        }
      } else {
        throw e;
      }
    }
    // false when the extension could not be loaded from the file
    return module != null;
  }

  FeatureModule getModule() { return module; }
  File getModuleFile() { return tempModuleFile; }
  String getModuleID() { return moduleID; }

  void installModule() throws Exception {
    mdGUI.getMain().installModule(tempModuleFile, moduleID, true);
  }

  synchronized void cleanup() throws Exception {
    if(deleteFileWhenDone && tempModuleFile!=null)
      tempModuleFile.delete();
  }

  public void doIt() {
    wizard.setVisible(true);
  }

  public AddModuleWizard(JFrame parent, PelnoviaGUI gui) {
    mdGUI = gui;
    ModuleSourceSelector selector = new ModuleSourceSelector(this, gui);
    wizard =
      new Wizard(parent, gui, gui.getStr("add_module"), selector, false);
  }

  /**
   * A wizard for an extension that the home page has already downloaded to downloadedFile: the
   * extension is loaded (and its file deleted when done) and the wizard starts at its
   * information pane, from which it is installed.
   */
  public AddModuleWizard(Frame parent, PelnoviaGUI gui, ModuleMetaData metaData, File downloadedFile)
    throws Exception
  {
    mdGUI = gui;
    setModuleFile(metaData.getModuleID(), downloadedFile, true);
    wizard =
      new Wizard(parent, gui, gui.getStr("add_module"), new ModuleInfoPane(this, gui), false);
  }
}
