package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;
import java.io.InputStream;

/**
 * The Dropbox storage that a data file is synced through (see DropboxDocumentSyncer): the state
 * file and label file are written to it, and the transaction files (".txn") that other devices
 * leave there are read and deleted.
 */
public interface DropboxInterface {

  /** True when the storage is connected and can be used. */
  public boolean isConnected();

  /** Connects the storage (creating what it needs); throws when that is not possible. */
  public void getConnected() throws Exception;

  /** True if the storage is connected and may be disconnected. */
  public boolean canDisconnect();

  public void disconnect();

  /** The name of the connected account; null when not connected. */
  public String getAccountName();

  /** The time (milliseconds) the file was last modified; 0 if it does not exist. */
  public long getFileTimestamp(String filename) throws Exception;

  /** The names of the transaction files waiting to be applied, oldest first. */
  public String[] listTxnFiles() throws Exception;

  public InputStream readFile(String filename) throws Exception;

  public void writeFile(String filename, File sourceFile) throws Exception;

  public void writeFile(String filename, InputStream in) throws Exception;

  public void deleteFile(String filename) throws Exception;

  /**
   * The storage for a data file. The Dropbox service itself is not available to this program, so
   * this is a folder on this machine (see DropboxFolder) that a Dropbox client may keep in sync.
   */
  public static DropboxInterface getDropboxInterface(RootAccount root, SyncManager syncManager) {
    return new DropboxFolder(root);
  }
}
