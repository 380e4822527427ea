/*
 * Shows a modal dialog that asks how a file should be moved into internal storage: copy its data
 * in, keep it as an external reference, or cancel. Each of the three actions records a
 * MigrationOption and then closes the dialog. confirmMigrationOption shows the dialog and reads
 * that option back once the dialog is closed. A key listener watches the Alt modifier so that the
 * import button can switch its label and its result.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MigrateFileWindow extends SecondaryDialog {

  public enum MigrationOption { INGEST_DATA, REFERENCE_FILE, CANCELED };

  private MDAction importAction;
  private MDAction updateAction;

  /**
   * Set only in the constructor; when false, the reference button is left out and Alt does not
   * change the import button.
   */
  private boolean canImportByReference = false;
  /**
   * Stays CANCELED unless one of the button actions sets it.
   */
  private MigrationOption migrationOption = MigrationOption.CANCELED;
  /**
   * True while the import button shows the external-reference label.
   */
  private boolean importShowsReference = false;

  public MigrateFileWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, null, mdGUI.getStr("move_internal_storage_title"), true);
    canImportByReference = !mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox();

    importAction = new MDAction(mdGUI, "migrate_file_continue") {
      public void actionPerformed(ActionEvent evt) {
        // Reads the flag at click time, so a click while the external label is shown records
        // REFERENCE_FILE instead of INGEST_DATA.
        migrationOption = importShowsReference ? MigrationOption.REFERENCE_FILE
                                               : MigrationOption.INGEST_DATA;
        goAway();
      }
    };

    updateAction = new MDAction(mdGUI, "migrate_file_continue_external") {
      public void actionPerformed(ActionEvent evt) {
        migrationOption = MigrationOption.REFERENCE_FILE;
        goAway();
      }
    };

    MDAction cancelAction = new MDAction(mdGUI, "cancel") {
      public void actionPerformed(ActionEvent evt) {
        migrationOption = MigrationOption.CANCELED;
        goAwayNow();
      }
    };

    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JTextPanel(mdGUI.getStr("migrate_file_internal_desc")),
        GridC.getc(0,0).wxy(1,1).fillboth().insets(16,16,16,16));
    // Shares cell (0,0) with the text so the panel is at least 400 by 120.
    p.add(Box.createRigidArea(new Dimension(400,120)), GridC.getc(0,0));

    p.add(OKButtonPanel.getButtonPanel(
        new JButton(importAction),
        new JButton(cancelAction),
        (canImportByReference ? new JButton(updateAction) : null)), GridC.getc(0,1).wx(1).fillx());

    KeyListener alt = new KeyListener() {
      @Override public void keyTyped(KeyEvent keyEvent) {        }

      @Override
      public void keyPressed(KeyEvent keyEvent) {
        System.err.println("keyPressed:"+keyEvent);
        // extended modifiers: SHIFT:64 CTL:128 META:256 ALT:512
        updateButtonLabel((keyEvent.getModifiersEx()&512)!=0);
      }

      @Override
      public void keyReleased(KeyEvent keyEvent) {
        System.err.println("keyReleased:"+keyEvent);
        updateButtonLabel((keyEvent.getModifiersEx()&512)!=0);
      }
    };
    // Attached to both the dialog and its content panel, so key events that reach either one
    // update the label.
    addKeyListener(alt);
    p.addKeyListener(alt);

    setContentPane(p);
    pack();
    AwtUtil.setupWindow(this,450,200);
    AwtUtil.centerWindow(this);
  }

  public static MigrationOption confirmMigrationOption(PelnoviaGUI mdGUI) {
    MigrateFileWindow win = new MigrateFileWindow(mdGUI);
    win.setVisible(true); // runs modal
    // Read only after setVisible returns, once an action has closed the dialog.
    return win.getMigrationOption();
  }

  /**
   * Changes the label key of importAction. The option recorded by its actionPerformed follows the
   * label shown.
   */
  private void updateButtonLabel(final boolean isAltDown) {
    // Ignores Alt when reference import is not allowed, so the label never switches in that case.
    importShowsReference = canImportByReference && isAltDown;
    if(importShowsReference) {
      importAction.setLabelKey("migrate_file_continue_external");
    }
    else {
      importAction.setLabelKey("migrate_file_continue");
    }
  }

  public MigrationOption getMigrationOption() {
    return migrationOption;
  }
}
