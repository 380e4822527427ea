package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * First pane in the module installation wizard.  This allows you to select the file
 * which you wish to use.
 */

class FileSelector extends JPanel
  implements WizardPane,
              ActionListener
{

  private AddModuleWizard addModuleWizard;
  private PelnoviaGUI mdGUI;
  private Wizard wizard = null;

  private JTextField fileField;
  private JButton chooseFileButton;

  /**
   * Pane with a path field and a chooser button. Next is enabled as soon as the pane shows; the
   * file is checked only in storeValues.
   */
  FileSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    addModuleWizard = wizard;

    fileField = new JTextField("", 25);
    chooseFileButton = new JButton(mdGUI.getStr("choose_file"));

    add(new JTextPanel(mdGUI.getStr("ext_selectfile_desc")),
         AwtUtil.getConstraints(0,0,1,0,2,1,true,true));
    add(new JLabel(" "),
         AwtUtil.getConstraints(0,1,1,0,2,1,true,true));
    add(fileField,
         AwtUtil.getConstraints(0,2,1,0,1,1,true,false));
    add(chooseFileButton,
         AwtUtil.getConstraints(1,2,0,0,1,1,true,false));

    chooseFileButton.addActionListener(this);
  }

  public void activated(Wizard wiz) {
    wizard = wiz;
    wizard.setNextButtonEnabled(true);
  }

  /**
   * Reads the entered values.
   * Returns the next pane to go to if the values are valid.
   * If the values are not valid, this should display its own error message
   * and return <CODE>null</CODE>.
   */
  public WizardPane storeValues() {
    File moduleFile = null;
    // Make sure the file they selected is readable
    try {
      // The typed path is trimmed, and a relative path resolves against the working directory.
      moduleFile = new File(fileField.getText().trim());
      if(!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(
            mdGUI.getStr("unable_to_read_file")+": "+moduleFile);
        return null;
      }
    } catch (Exception e) {
      mdGUI.reportError(e);
      return null;
    }

    // Guess the module ID from the file
    String moduleID = ModuleLoader.guessModuleIDFromFile(moduleFile);

    // Set what the file is in the wizard so it can load it up and tell us what it contains
    try {
      // On false the wizard stays on this pane.
      if(!addModuleWizard.setModuleFile(moduleID, moduleFile, false)) {
        return null;
      }
      return new ModuleInfoPane(addModuleWizard, mdGUI);
    } catch (Throwable e) {
      mdGUI.reportError(e);
      return null;
    }
  }

  public void actionPerformed(ActionEvent evt) {
    if(evt.getSource() == chooseFileButton) {
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      // Shares the gen.last_ext_file_dir setting with ExtensionListView.addFromFile, so both
      // dialogs open in the last used directory.
      FileDialog fwin = new FileDialog((Frame) null, mdGUI.getStr("choose_ext_file"), FileDialog.LOAD);
      String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
      if(lastDirectory != null) fwin.setDirectory(lastDirectory);
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      // Both are null when the dialog is cancelled, and the field keeps its previous text.
      if(fileName == null || dirName == null) return;

      fileField.setText(new File(dirName, fileName).getAbsolutePath());
      prefs.setSetting("gen.last_ext_file_dir", dirName);
    }
  }

  // implementation of WizardPane

  public javax.swing.JComponent getPanel() { return this; }
  public void goneAway() { }

  public boolean isLastPane() { return false; }

}
