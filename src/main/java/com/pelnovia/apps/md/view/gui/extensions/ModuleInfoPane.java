/*
 * Final wizard pane that shows the extension AddModuleWizard has loaded and installs it when the
 * user proceeds. The displayed fields are read from AddModuleWizard in activated rather than in
 * the constructor, so the pane reflects whatever setModuleFile last loaded. storeValues calls
 * installModule and returns this pane on success, or shows the error and returns null.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class ModuleInfoPane extends JPanel implements WizardPane {

  private AddModuleWizard addModuleWizard;
  private Wizard wizard;
  private PelnoviaGUI mdGUI;
  private FeatureModule module;
  private String moduleID;
  private JLabel nameLabel, vendorLabel, vendorURLLabel, urlLabel;
  private JTextArea descArea;

  { module = null; moduleID = null; }

  /**
   * Called when this pane is first activated in the wizard.
   * @param wiz the wizard
   */
  public void activated(Wizard wiz) {
    this.wizard = wiz;
    moduleID = addModuleWizard.getModuleID();
    module = addModuleWizard.getModule();
    // A missing module blanks every field, and Next stays disabled below, so installation cannot
    // be started from this pane without a loaded module.
    nameLabel.setText(module==null?"":module.getName());
    vendorLabel.setText(module==null?"":module.getVendor());
    vendorURLLabel.setText(module==null?"":module.getVendorURL());
    descArea.setText(module==null?"":module.getDescription());
    wizard.setNextButtonEnabled(module!=null);
  }

  /** Store any values in this pane the user has changed. */
  public WizardPane storeValues() {
    try {
      // Installs from the file and ID that AddModuleWizard holds; the module object shown here is
      // not passed in.
      addModuleWizard.installModule();
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);
      return null;
    }
    // Success returns this pane itself rather than null.
    return this;
  }

  /** Return the component to put in the wizard. */
  public JComponent getPanel() { return this; }

  /** Return true if this is the last pane in the wizard. */
  public boolean isLastPane() {
    return true;
  }

  /** The wizard has proceeded beyond this panel. */
  public void goneAway() { }

  ModuleInfoPane(AddModuleWizard addModuleWizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.addModuleWizard = addModuleWizard;
    // y is the grid row counter: each label and value pair shares a row and advances y after the
    // value, and single-space labels add spacer rows between pairs.
    int y = 0;
    // The description area is made borderless, transparent and word-wrapped so it reads like the
    // neighbouring labels; its font is matched to a label at the end of the constructor.
    descArea = new JTextArea("", 5, 40);
    descArea.setBorder(null);
    descArea.setOpaque(false);
    descArea.setLineWrap(true);
    descArea.setWrapStyleWord(true);
    add(new JLabel(mdGUI.getStr("ext_info"), SwingUtilities.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    add(new JLabel(mdGUI.getStr("name")+": ", SwingUtilities.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(nameLabel=new JLabel("", SwingUtilities.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    add(new JLabel(" ", SwingUtilities.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));
    add(new JLabel(mdGUI.getStr("desc")+": ", SwingUtilities.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(descArea,
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 2, true, true));
    // The description spans two grid rows, so y is advanced once more to skip its second row.
    y++;
    add(new JLabel(" ", SwingUtilities.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));
    add(new JLabel(mdGUI.getStr("url")+": ", SwingUtilities.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(urlLabel=new JLabel("", SwingUtilities.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    add(new JLabel(" ", SwingUtilities.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));
    add(new JLabel(mdGUI.getStr("vendor")+": ", SwingUtilities.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(vendorLabel=new JLabel("", SwingUtilities.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    add(new JLabel(" ", SwingUtilities.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));
    add(new JLabel(mdGUI.getStr("vendor_url")+": ",SwingUtilities.RIGHT),
        AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, true));
    add(vendorURLLabel=new JLabel("", SwingUtilities.LEFT),
        AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    add(new JLabel(" ", SwingUtilities.CENTER),
        AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    // This comes after urlLabel is created, since its font is the one copied.
    descArea.setFont(urlLabel.getFont());
  }
}
