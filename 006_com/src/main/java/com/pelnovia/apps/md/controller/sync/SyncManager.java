/*
 * Coordinates folder synchronization for the currently open account book. It keeps one lazily
 * created DocumentFolderSyncer, a settings table read from the book's local storage under
 * SETTINGS_KEY, and at most one settings window. At construction and on every file-opened or
 * file-closed event, a background thread reloads: it cancels and drops the current syncer,
 * re-reads the table, builds a new syncer, and starts it only if that syncer reports syncing
 * enabled. The methods that touch the window and the syncer are synchronized on this manager, so
 * the reload thread and GUI calls don't interleave.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StreamTable;

/**
 * Class to manage synchronization folders of sync'ing to a common directory
 * (dropbox, etc). Manages the GUI and settings for sync'ing to such folders.
 */
public class SyncManager implements AppEventListener {

  final public static boolean DEBUG = false;
  PelnoviaGUI
      mdGUI;
  private SyncSettingsWindow
      settingsWindow = null;
  private StreamTable
      settingsTable = new StreamTable();
  private DocumentFolderSyncer
      docSyncer;

  final static String
      SETTINGS_KEY =
      "ext.netsync.settings";

  public SyncManager(PelnoviaGUI gui) {
    mdGUI = gui;
    // get permissions from dropbox, using the app's credentials
    DropboxAPISyncFolder.APP_KEY = "YOUR_DROPBOX_APP_KEY";
    DropboxAPISyncFolder.APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    // Registering here lets handleEvent trigger reloads when a file is opened or closed.
    mdGUI.getMain().addAppEventListener(this);

    // Settings load off the calling thread. Because reloadDocumentSettings is synchronized, GUI
    // calls to getDocumentSyncer or the window methods wait until the load finishes.
    new Thread("Async sync setup") {
      public void run() {
        reloadDocumentSettings();
      }
    }.start();
  }

  /**
   * Does nothing when no account book is open. Otherwise it reuses the existing window, so
   * repeated calls show one instance.
   */
  public synchronized void showSyncSettings(PelnoviaGUI mdGUI) {
    AccountBookWrapper root = mdGUI.getCurrentAccounts();
    if (root == null) {
      return;
    }
    if (settingsWindow == null) {
      settingsWindow = new SyncSettingsWindow(mdGUI, this);
    }
    settingsWindow.setVisible(true);
  }

  public synchronized void hideSyncSettings() {
    if (settingsWindow == null) {
      return;
    }
    settingsWindow.setVisible(false);
    // Dropping the reference means the next show builds a fresh window bound to whichever syncer
    // is current at that time.
    settingsWindow = null;
  }

  public synchronized void refreshSyncSettingsWindow() {
    if (settingsWindow != null) {
      settingsWindow.updateUIFromSettings();
    }
  }

  /**
   * After reloadDocumentSettings nulls the field, the next call creates a syncer for the accounts
   * the GUI holds at that moment.
   */
  public synchronized DocumentFolderSyncer getDocumentSyncer() {
    if (docSyncer != null) {
      return docSyncer;
    }

    AccountBookWrapper accounts = mdGUI.getCurrentAccounts();
    docSyncer = new DocumentFolderSyncer(this, accounts);
    return docSyncer;
  }

  private synchronized void reloadDocumentSettings() {
    try {
      AccountBookWrapper wrapper = mdGUI.getCurrentAccounts();
      // The old syncer is cancelled before the null check, so closing a file (null wrapper) also
      // stops syncing.
      if (docSyncer != null) {
        docSyncer.cancel();
        docSyncer = null;
      }
      if (wrapper == null) {
        return;
      }

      settingsTable.clear();
      // The "{}" default means a book with no stored settings yields an empty table.
      settingsTable.readFrom(wrapper.getBook().getLocalStorage().getString(SETTINGS_KEY, "{}"));

      DocumentFolderSyncer syncer = getDocumentSyncer();
      if (syncer == null) {
        return;
      }

      if (!syncer.isSyncingEnabled()) {
        return;
      }

      syncer.startSyncing();

    } catch (Exception e) {
      System.err.println("Could not create or reset dropboxSyncer" + e);
      e.printStackTrace(System.err);
    }
  }

  /**
   * Writes the whole settings table back to the current book's local storage. With no book open,
   * changes are not stored.
   */
  private void saveSettings() {
    AccountBookWrapper wrapper = mdGUI.getCurrentAccounts();
    if (wrapper != null) {
      wrapper.getBook().getLocalStorage().put(SETTINGS_KEY, settingsTable.writeToString());
    }
  }

  /**
   * newRoot is not read; the reload uses whatever accounts the GUI holds when the thread runs. The
   * window is hidden first so it isn't left pointing at the cancelled syncer.
   */
  private void fileChanged(final Account newRoot) {
    // asynchronously reload
    new Thread() {
      public void run() {
        hideSyncSettings();
        reloadDocumentSettings();
      }
    }.start();
  }

  @Override
  public void handleEvent(String appEvent) {
    // Prefix matching means an event string with text after these prefixes also triggers a reload.
    if (appEvent.startsWith("md:file:opened")) {
      this.fileChanged(mdGUI.getCurrentAccount());
    } else if (appEvent.startsWith("md:file:closed")) {
      this.fileChanged(null);
    }
  }
}
