/*
 * A window where the user picks a sync method (none, Dropbox or shared folder), starts or stops
 * syncing, and sets or views the encryption password. Each choice is a SyncFolderSettingsInfo that
 * pairs a display name and icon with an AbstractSyncFolder. Choosing one in the combo box hands
 * its folder to the manager's DocumentFolderSyncer without enabling it. The enable action then
 * asks for a password if none is set, connects the folder and turns syncing on. After each change,
 * updateButtons recomputes which controls are enabled and the start/stop label from the syncer's
 * enabled flag and the selected folder's type and connection.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SyncSettingsWindow extends SecondaryFrame {
  private SyncManager
      syncManager = null;
  /**
   * Fetched from the manager once at construction and used for every sync method, not only
   * Dropbox.
   */
  private DocumentFolderSyncer
      dropboxSyncer = null;
  private JComboBox
      syncMethodChoice;
  private JLabel
      notesLabel;
  private JLabel
      dropboxInfoLabel;
  private MDAction
      enableAction;
  private MDAction
      chooseFolderAction;
  private MDAction
      setDropboxPasswordAction;
  private MDAction
      showDropboxPasswordAction;


  // whichever option is active will transition the syncer to the given AbstractSyncFolder
  private SyncFolderSettingsInfo
      noSyncOption = null;
  private SyncFolderSettingsInfo
      dropboxOption = null;
  private SyncFolderSettingsInfo
      folderOption = null;


  private AccountBookWrapper
      data = null;


  public SyncSettingsWindow(PelnoviaGUI gui, SyncManager syncer) {
    super(gui, gui.getStr("sync_window_title"));
    syncManager = syncer;
    // getDocumentSyncer creates the syncer if none exists, so the window always has one to read
    // the current folder from.
    dropboxSyncer = syncer.getDocumentSyncer();
    AccountBookWrapper data = dropboxSyncer.getData();

    noSyncOption = new SyncFolderSettingsInfo(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/blank_64.png"),
        mdGUI.getStr("sync_method_none"), //"none"
        "none",
        null
    );
    // The Dropbox entry's folder is whatever the syncer's getBestDropboxFolder returns.
    dropboxOption = new SyncFolderSettingsInfo(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/dropbox_64.png"),
        mdGUI.getStr("dropbox"), //"Dropbox"
        "dropbox",
        dropboxSyncer.getBestDropboxFolder());
    // The shared-folder entry gets a new folder object built from the syncer's data and this
    // manager.
    folderOption = new SyncFolderSettingsInfo(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/images/folder_64.png"),
        mdGUI.getStr("sync_method_shared_folder"), // "Shared Folder"
        "folder",
        new SharedFSSyncFolder(data, syncManager));

    // Array order is the order shown in the combo box.
    SyncFolderSettingsInfo[] approachChoices = {noSyncOption, dropboxOption, folderOption};
    // Outside the sandbox the list shrinks to two entries: none and Dropbox.
    if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox()) {
      // if we're not in the sandbox, don't offer folder syncing
      approachChoices = new SyncFolderSettingsInfo[] {noSyncOption, dropboxOption};
    }

    // The initial entry is chosen from the syncer's current folder. The selection is set before
    // the listener is added, so this initial choice does not call syncMethodSelected.
    syncMethod = getMethodForFolder(approachChoices, dropboxSyncer.getSyncFolder());
    syncMethodChoice = new JComboBox(approachChoices);
    syncMethodChoice.setSelectedItem(syncMethod);
    syncMethodChoice.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        syncMethodSelected();
      }
    });
    dropboxInfoLabel = new JLabel(" ");
    dropboxInfoLabel.setForeground(Color.gray);
    notesLabel = new JLabel(" ");

    // ----- actions -----

    enableAction = new MDAction(mdGUI, null) {
      public void actionPerformed(ActionEvent evt) {
        toggleSyncingEnabled();
      }
    };

    setDropboxPasswordAction = new MDAction(mdGUI, "sync_change_pass") {
      public void actionPerformed(ActionEvent evt) {
        setDropboxEncryptionPassword();
      }
    };

    showDropboxPasswordAction = new MDAction(mdGUI, "sync_pass_show") {
      public void actionPerformed(ActionEvent evt) {
        showEncryptionPassword();
      }
    };

    chooseFolderAction = new MDAction(mdGUI, "sync_choose_folder") {
    };


    // ----- layout -----

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

    p.add(new JLabel(mdGUI.getStr("sync_method") + ":"), GridC.getc(0, 0).label());
    p.add(syncMethodChoice, GridC.getc(1, 0).colspan(2).field());
    p.add(new JButton(enableAction), GridC.getc(3, 0).insets(0, 16, 0, 0));
    p.add(new JLabel(mdGUI.getStr("sync_pass_label")+":"), GridC.getc(0, 1).label());
    p.add(new JButton(setDropboxPasswordAction), GridC.getc(1, 1).field());
    p.add(new JLinkLabel(showDropboxPasswordAction), GridC.getc(2, 1));
    p.add(dropboxInfoLabel, GridC.getc(1, 2).field().colspan(3));
    // wy(1) gives the notes row any extra vertical space.
    p.add(notesLabel, GridC.getc(1, 3).field().colspan(3).wy(1));

    setResizable(false);
    setContentPane(p);

    // The button labels are settled before pack measures the layout.
    updateUIFromSettings();

    pack();

    setSize(getPreferredSize());
    setLocationRelativeTo(null);
    updateButtons();
  }

  /**
   * Matches on the exact runtime class, and entries with no folder are skipped. A subclass, or a
   * shared folder when that entry was removed from the list, falls back to noSyncOption.
   */
  private SyncFolderSettingsInfo getMethodForFolder(SyncFolderSettingsInfo[] syncChoice,
                                                    AbstractSyncFolder syncFolder) {
    if (syncFolder == null) {
      return noSyncOption; // whatever is set to "none"
    }
    int i = 0;
    for (SyncFolderSettingsInfo info : syncChoice) {
      AbstractSyncFolder infoFolder = info.getSyncFolder();
      if (infoFolder != null && infoFolder.getClass().equals(syncFolder.getClass())) {
        return info;
      }
      ++i;
    }
    return noSyncOption;
  }

  /**
   * Holds the method last applied to the syncer. toggleSyncingEnabled acts on this value, not on
   * the combo box.
   */
  private SyncFolderSettingsInfo syncMethod = null;

  private void syncMethodSelected() {
    syncMethodSelected((SyncFolderSettingsInfo) syncMethodChoice.getSelectedItem());
  }

  /**
   * A null selection is treated as "none". Selecting a method only swaps the syncer's folder; it
   * never enables syncing.
   */
  private void syncMethodSelected(SyncFolderSettingsInfo settings) {
    // set up the syncer to use the new folder; do not enable

    if (settings == null) {
      settings = noSyncOption;
    }

    AbstractSyncFolder newSyncFolder = settings.getSyncFolder();
    // Either a missing folder or the "none" key clears the syncer's folder, so switching to none
    // also stops a folder that was syncing.
    if (newSyncFolder == null
        || settings.syncMethod.equals(("none"))) {
      // in case existing sync folder was enabled, remove
      dropboxSyncer.setSyncFolder(null);
      syncMethod = noSyncOption;
      updateButtons();
      return;
    }

    syncMethod = settings;
    dropboxSyncer.setSyncFolder(newSyncFolder);
    updateButtons();
  }

  /**
   * Works as stop when syncing is enabled and the folder is connected. Otherwise it works as
   * start: it requires a non-blank password (prompting, and aborting on cancel), connects through
   * getConnected, then enables. Every exit calls updateButtons so the label matches the resulting
   * state.
   */
  private void toggleSyncingEnabled() {
    SyncFolderSettingsInfo syncMethod = this.syncMethod;
    AbstractSyncFolder syncFolder = (syncMethod==null)? null : syncMethod.getSyncFolder();
    if (syncFolder == null) {
      updateButtons();
      return;
    }

    // An enabled but disconnected folder falls through to the start path, so pressing the button
    // reconnects instead of stopping.
    if (dropboxSyncer.isSyncingEnabled() && syncFolder.isConnected()) {
      dropboxSyncer.setSyncingEnabled(false);
      updateButtons();
      return;
    }

    // enable
    // first check for dropbox encryption password
    String dbPass = getEncryptionPassword();
    // A whitespace-only password such as "  " counts as missing and triggers the prompt.
    if (dbPass == null || dbPass.trim().length() <= 0) {
      if (!setDropboxEncryptionPassword()) {
        updateButtons();
        return;
      }
    }

    // getConnected reports its own errors to the user, so a failed connection here only refreshes
    // the buttons.
    if (!syncMethod.getConnected()) {
      // not connected; update to reflect the current state
      updateButtons();
      return;
    }

    // now start syncing...
    dropboxSyncer.setSyncingEnabled(true);
    updateButtons();
  }

  // if the syncer is enabled and available, should show "Stop sync"; changes relative to enabled, available, sync method
  public void updateButtons() {
    boolean enabled = dropboxSyncer.isSyncingEnabled();
    SyncFolderSettingsInfo syncMethod = (SyncFolderSettingsInfo) syncMethodChoice.getSelectedItem();
    AbstractSyncFolder syncFolder = syncMethod.getSyncFolder();
    boolean enableSync = (syncFolder != null);
    // Example: syncing is enabled and the folder is connected, so this is false. The label becomes
    // "sync_stop" and the method choice is locked; if the folder disconnects, both flip back.
    boolean syncNeedsEnabling = !enabled || (syncFolder == null || !syncFolder.isConnected());
    boolean canSetPassword = true;
    boolean canChooseFolder = false;
    boolean canChangeMethod = !enabled || (syncFolder == null || !syncFolder.isConnected());
    // The show-password link is enabled whenever a folder exists and the password is non-null,
    // even if it is empty.
    boolean canShowPassword = syncFolder != null && getEncryptionPassword() != null;

    // gui enable/disable rules configurable here
    if (syncFolder == null) {
      // no sync folder of any type
      enableSync = false;
      canSetPassword = false;
      syncNeedsEnabling = false;
    } else if (syncFolder instanceof DropboxFSSyncFolder || syncFolder instanceof DropboxAPISyncFolder) {
      // dropbox is probably accessible
      enableSync = true;
      canChooseFolder = false;
    } else if (syncFolder instanceof SharedFSSyncFolder) {
      enableSync = true;
      canChooseFolder = true;
    } else {
      // unknown
      enableSync = false;
      syncNeedsEnabling = true;
      canSetPassword = false;
      canChooseFolder = false;
    }

    enableAction.setEnabled(enableSync);
    enableAction.setLabelKey((syncNeedsEnabling) ? "sync_start" : "sync_stop");

    setDropboxPasswordAction.setEnabled(canSetPassword);

    // A blank account name becomes a single space so the label keeps its text height.
    String label = (syncFolder == null) ? null : syncFolder.getAccountName();
    dropboxInfoLabel.setText(StringUtils.isBlank(label) ? " " : label);

    syncMethodChoice.setEnabled(canChangeMethod);

    showDropboxPasswordAction.setEnabled(canShowPassword);
  }


  private String getEncryptionPassword() {
    return syncManager.getDocumentSyncer().getEncryptionPassword();
  }

  /**
   * The password sits in a read-only, borderless text field, so it can be selected and copied but
   * not edited.
   */
  private void showEncryptionPassword() {
    JPanel passwdPanel = new JPanel(new GridBagLayout());
    String passwd = getEncryptionPassword();
    JTextField passwdField = new JTextField(passwd);
    passwdField.setEditable(false);
    passwdField.setBackground(null);
    passwdField.setBorder(null);
    passwdPanel.add(new JLabel(mdGUI.getStr("sync_here_is_your_passwd")), GridC.getc(0, 0).fillboth());
    passwdPanel.add(passwdField, GridC.getc(0, 1).insets(8, 16, 8, 16));
    JOptionPane.showMessageDialog(this, passwdPanel);
  }

  // returns true if the user confirmed the password dialog.
  private boolean setDropboxEncryptionPassword() {
    JPanel passwdPanel = new JPanel(new GridBagLayout());
    String oldPasswd = syncManager.getDocumentSyncer().getEncryptionPassword();
    String message;
    if (oldPasswd != null && oldPasswd.trim().length() > 0) {
      message = mdGUI.getStr("sync_change_pass_msg"); // "Change your encryption password for synchronization."
    } else {
      message = mdGUI.getStr("sync_enter_pass_msg"); // "Enter an encryption password for synchronization.  This must be the same on all your computers."
    }

    JTextField passwdField = new JTextField(oldPasswd, 30);
    passwdPanel.add(new JLabel(message), GridC.getc(0, 0).colspan(2).fillboth());
    passwdPanel.add(Box.createVerticalStrut(30), GridC.getc(0, 0).colspan(2).fillboth());
    passwdPanel.add(new JLabel(mdGUI.getStr("sync_enc_pass")+":"), GridC.getc(0, 1).label());
    passwdPanel.add(passwdField, GridC.getc(1, 1).field());

    int result = JOptionPane.showOptionDialog(
            this,
            passwdPanel,
            mdGUI.getStr("sync_enter_pass_title"), // "Enter Encryption Key"
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

    if (result == JOptionPane.OK_OPTION) {
      syncManager.getDocumentSyncer().setPassword(passwdField.getText());
      return true;
    }
    return false;
  }

  private boolean updatingFromSettings = false;

  /**
   * The flag is cleared in finally, so it is reset even if updateButtons throws.
   */
  public synchronized void updateUIFromSettings() {
    updatingFromSettings = true;
    try {
      updateButtons();
    } finally {
      updatingFromSettings = false;
    }
  }

  // make a little container class
  class SyncFolderSettingsInfo {
    Icon syncMethodIcon;
    String syncMethodName;
    String syncMethod;
    AbstractSyncFolder folder = null;

    SyncFolderSettingsInfo(Icon icon, String name, String method,
                           AbstractSyncFolder folder) {
      this.syncMethodIcon = icon;
      this.syncMethodName = name;
      this.syncMethod = method;
      this.folder = folder;
    }

    public AbstractSyncFolder getSyncFolder() {
      return folder;
    }

    public String toString() {
      return syncMethodName;
    }

    /**
     * Passes this window to the folder's connect call. Any exception is shown as a Dropbox
     * authentication error, the buttons are refreshed, and false is returned, so callers only ever
     * see true or false.
     */
    public boolean getConnected() {
      System.err.println("need to connect to sync method: "+syncMethodName);
      if (folder == null) {
        return false;
      }
      try {
        return folder.getConnected(SyncSettingsWindow.this);
      }catch (Exception e) {
        e.printStackTrace(System.err);
        String errMessage = e.getMessage();
        if (errMessage == null) {
          errMessage = String.valueOf(e);
        }
        mdGUI.showErrorMessage(SyncSettingsWindow.this, mdGUI.getStr("dropbox_auth_err")+": "+errMessage);
        updateButtons();
        return false;
      }
    }
  }
}
