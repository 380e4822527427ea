package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncFolder;
import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.File;
import java.io.InputStream;

/** base sync folder implementation */
abstract public class AbstractSyncFolder implements SyncFolder {
  static public final String DROPBOX_SIGNUP_URL = "http://dropbox.com/";
  protected AccountBookWrapper bookWrapper;
  protected SyncManager syncManager;

  /**
   * Package-private, so every subclass has to live in this package.
   */
  AbstractSyncFolder(AccountBookWrapper bookWrapper, SyncManager syncManager) {
    this.bookWrapper = bookWrapper;
    this.syncManager = syncManager;
  }

  /**
   * Returns an ID that uniquely identifies the type of sync folder
   * (e.g. it could say "shared_folder", "dropbox_folder", or "dropbox_api").
   * The ID should be a-z separated by underscores.
   */
  public abstract String getSyncTypeID();

  /**
   * Returns true if the sync folder is currently connected
   * (i.e. the folder exists and the current credentials work).
   */
  public abstract boolean isConnected();

  /**
   * Attempts to get a connection to this type of sync folder.
   *
   * @return false if the user cancelled
   */
  public abstract boolean getConnected(SyncSettingsWindow settingsWindow) throws Exception;

  /**
   * Returns true if this sync type supports a user-initiated disconnect, so the
   * UI can show a disconnect button.
   */
  public abstract boolean canDisconnect();

  /**
   * Disconnects from this sync type.  Should only be called if canDisconnect() is true.
   * Should display informative error messages to the user.
   */
  public abstract void disconnect();

  /**
   * Lists the filenames of all transaction files in the sync folder
   */
  public abstract String[] listTxnFiles() throws Exception;

  @Override
  public abstract InputStream readFile(String filename) throws Exception;

  /**
   * The InputStream overload comes from SyncFolder. The File overload below is this class's own,
   * and the state upload uses it.
   */
  @Override
  public abstract void writeFile(String filename, InputStream in) throws Exception;

  /**
   * @param filename            the name of the file to write into the drop-box
   * @param sourceFile the src file to write
   */
  public abstract void writeFile(String filename, File sourceFile) throws Exception;

  /**
   * Returns the last modified date of the file, or 0 if the file doesn't exist
   */
  public abstract long getFileTimestamp(String filename) throws Exception;

  @Override
  public abstract void deleteFile(String filename) throws Exception;

  public abstract String getAccountName();

  /**
   * DocumentFolderSyncer.cancel() calls this after the timer is stopped and the listeners are
   * removed.
   */
  public abstract void syncingStopped();

}
