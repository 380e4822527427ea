package com.pelnovia.apps.md.view.gui.checks;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Picks a check profile, edits its settings and previews it. OK saves the settings of every
 * profile.
 */
public class CalibratePrinterWindow extends JDialog
  implements ActionListener, ItemListener, CheckListener {

  /** the check settings panel */
  private JScrollPane settingsPanel;
  /** the dropdown for selecting the check type */
  private JComboBox checkTypeChoice;
  /** the check preview window */
  private CheckPreviewer preview;
  /** the current active CheckRenderer */
  private CheckRenderer renderer = null;
  /** button to print a test check */
  private JButton printTestButton;
  /** the OK button of this window */
  private JButton okButton;
  /** the Cancel button of this window */
  private JButton cancelButton;
  /** passed around a bunch */
  private PelnoviaGUI mdGUI;

  /** constructor */
  public CalibratePrinterWindow(PelnoviaGUI mdGUI, CurrencyType currency) {
    super(mdGUI.getTopLevelFrame(),
          mdGUI.getResources().getString("calibrate_printer_title"), true);
    this.mdGUI = mdGUI;
    checkTypeChoice = new JComboBox();
    // One renderer per check profile index. With no profiles the combo stays empty and nothing is
    // shown in the settings area.
    int checkTypeCount = mdGUI.getMain().getPreferences().getCheckProfileCount();
    for (int i=0; i< checkTypeCount; i++) {
      checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI, currency, i));
    }
    preview = new CheckPreviewer(mdGUI);
    printTestButton = new JButton(mdGUI.getResources().getString("print_test_check"));
    okButton = new JButton(mdGUI.getResources().getString("ok"));
    cancelButton = new JButton(mdGUI.getResources().getString("cancel"));
    GridBagLayout gridbag = new GridBagLayout();
    JPanel p = new JPanel(gridbag);
    JPanel leftPanel = new JPanel(gridbag);
    settingsPanel = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    leftPanel.add(new JLabel("   "), // side spacer
                   AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
    leftPanel.add(new JLabel("   "), // side spacer
                   AwtUtil.getConstraints(2, 1, 0.0f, 0.0f, 1, 1, true, true));
    leftPanel.add(preview, // check preview
                   AwtUtil.getConstraints(1, 2, 1.0f, 1.0f, 1, 1, true, true));
    leftPanel.add(printTestButton, // print test button
                   AwtUtil.getConstraints(1, 3, 1.0f, 0.0f, 1, 1, false, false));
    leftPanel.add(okButton, // OK button
                   AwtUtil.getConstraints(1, 4, 1.0f, 0.0f, 1, 1, false, false));
    leftPanel.add(cancelButton, // Cancel button
                   AwtUtil.getConstraints(1, 5, 1.0f, 0.0f, 1, 1, false, false));
    // y_pos++ advances the right-hand rows: spacer row 0, check type row 1, settings row 2, spacer
    // row 3.
    int x_pos = 0;
    int y_pos = 0;
    // The left panel spans 20 rows so the right-hand rows all sit beside it.
    p.add(leftPanel, // the whole left panel
      AwtUtil.getConstraints(0, 0, 0.0f, 1.0f, 1, 20, false, false));
    p.add(new JLabel(" "),
      AwtUtil.getConstraints(x_pos + 3, y_pos++, 0.0f, 0.0f, 1, 1, true, true));
    // r.1: dropdown with the different kinds of checks
    p.add(new JLabel(mdGUI.getResources().getString("check_type") + " ",
                     JLabel.RIGHT),
      AwtUtil.getConstraints(x_pos + 1, y_pos, 0.0f, 0.0f, 1, 1, true, true));
    p.add(checkTypeChoice,
      AwtUtil.getConstraints(x_pos + 2, y_pos++, 1.0f, 0.0f, 1, 1, true, true));
    // r.2: a scrollable list of settings for the selected check format
    p.add(settingsPanel,
      AwtUtil.getConstraints(x_pos + 1, y_pos++, 1.0f, 1.0f, 2 ,1, true, true));
    p.add(new JLabel(" "),
      AwtUtil.getConstraints(x_pos + 3, y_pos++, 0.0f, 0.0f, 1, 1, true, true));
    this.getContentPane().add(p);
    // Packing first gives the preview a real size. Its render() draws nothing while its width or
    // height is zero.
    pack();
    showSettingsPanel();
    try {
      Frame f = mdGUI.getTopLevelFrame();
      Dimension sz = this.getSize();
      Dimension psz = f.getSize();
      Point ploc = f.getLocation();
      // Centres on the main frame. For example, a frame at (100,50) sized 800x600 and a 400x300
      // dialog give (300,200).
      setLocation(ploc.x + psz.width / 2 - sz.width / 2,
                  ploc.y + psz.height / 2 - sz.height / 2);
    } catch (Exception e) {
      // A failed placement only leaves the default position. The trace is printed only in debug
      // builds.
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
    }
    printTestButton.addActionListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    // Listeners are attached last, so filling the combo and the first showSettingsPanel call do
    // not trigger these handlers.
    checkTypeChoice.addItemListener(this);
  }

  /**
   * When the CalibratePrinterWindow is initialized or the user selects
   * a different check type, this method loads the right CheckRenderer
   * with any possible settings.
   */
  private void showSettingsPanel() {
    // Detach from the old renderer so only the selected one drives preview updates.
    if (renderer != null) {
      // remove listener on previous renderer:
      renderer.removeCheckListener(this);
    }
    renderer = (CheckRenderer) checkTypeChoice.getSelectedItem();
    preview.setCheckRenderer(renderer); // renders the sample check
    // The previewer ignores null and keeps its last renderer, so return before touching the
    // settings panel.
    if (renderer == null) {
      return;
    }
    checkUpdated(renderer); // draw preview
    settingsPanel.setViewportView(renderer.getConfigComponent());
    renderer.addCheckListener(this);
  }

  /**
   * When a new check type is selected, show the right settings.
   */
  public void itemStateChanged(ItemEvent evt) {
    // Item events fire for both deselection and selection. Running showSettingsPanel twice is
    // harmless because it detaches before it attaches.
    if (evt.getSource() == checkTypeChoice) {
      showSettingsPanel();
      try {
        pack();
      } catch (Exception e) {}
      Dimension sz = getPreferredSize();
      // Width follows the new preferred width plus 50, while the height is fixed at 400.
      AwtUtil.setupWindow(this, sz.width + 50, 400, 4);
    }
  }

  /**
   * Handle the most important actions: Printing, OK, and Cancel
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == printTestButton) {
      // The previewer holds the currently selected renderer. A full first page is requested so the
      // test page is filled.
      CheckRenderer checkRenderer = preview.getCheckRenderer();
      CheckPrinter checkPrinter = new CheckPrinter(mdGUI, checkRenderer, checkRenderer.getMaxChecksPerPage());
      checkPrinter.printTestPage();
    } else if (src == okButton) {
      // Every profile is saved, not just the selected one, so settings edited under another
      // profile are kept too.
      for (int i=0; i< checkTypeChoice.getItemCount(); i++) {
        ((CheckRenderer) checkTypeChoice.getItemAt(i)).saveSettings();
      }
      setVisible(false);
      dispose();
    } else if (src == cancelButton) {
      setVisible(false);
      dispose();
    }
  }

  /**
   * The argument is ignored: the previewer always redraws its own renderer into the buffer, then
   * repaints.
   */
  public void checkUpdated(CheckRenderer renderer) {
    preview.render(); // do internal calculations
    preview.repaint(); // and actually rerender
  }
}
