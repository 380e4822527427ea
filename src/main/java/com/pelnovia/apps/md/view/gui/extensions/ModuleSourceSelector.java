package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A wizard panel that asks the user where to get the extension from.
 */
class ModuleSourceSelector extends JPanel implements WizardPane {

  private AddModuleWizard addModuleWizard;
  private PelnoviaGUI mdGUI;
  private JRadioButton downloadRadio, fileRadio;

  /**
   * Called when this pane is first activated in the wizard.
   * @param wizard the wizard
   */
  public void activated(Wizard wizard) {
    wizard.setNextButtonEnabled(true);
  }

  /** Store any values in this pane the user has changed. */
  public WizardPane storeValues() {
    if(downloadRadio.isSelected()) {
      return new DownloadSelector(addModuleWizard, mdGUI);
    } else if(fileRadio.isSelected()) {
      return new FileSelector(addModuleWizard, mdGUI);
    } else {
      return null;
    }
  }

  /** Return the component to put in the wizard. */
  public JComponent getPanel() { return this; }

  /** Return true if this is the last pane in the wizard. */
  public boolean isLastPane() {
    return false;
  }

  /** The wizard has proceeded beyond this panel. */
  public void goneAway() { }

  ModuleSourceSelector(AddModuleWizard addModuleWizard,
                       PelnoviaGUI mdGUI)
  {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.addModuleWizard = addModuleWizard;
    int y = 0;
    ButtonGroup group = new ButtonGroup();
    group.add(downloadRadio=new JRadioButton(mdGUI.getStr("ext_download"), true));
    group.add(fileRadio=new JRadioButton(mdGUI.getStr("ext_from_file")));

    add(new JTextPanel(mdGUI.getStr("add_ext_desc")),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, false, false));
    add(Box.createVerticalStrut(18),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, false, false));
    add(downloadRadio,
        AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, true, false));
    add(new JTextPanel(mdGUI.getStr("ext_download_desc")),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    add(new JLabel(" "),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    add(fileRadio,
        AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, true, false));
    add(new JTextPanel(mdGUI.getStr("ext_file_desc")),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));

  }

}
