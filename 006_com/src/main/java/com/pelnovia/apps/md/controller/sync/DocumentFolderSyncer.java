package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Syncs an account book with a sync folder, polling it with a timer.<br/> Make
 * sure to call cancel() on this class when it is no longer in use, so that it
 * can stop syncing with the database and stop syncing timers.<br/><br/>
 *
 * Calling startSyncing() below will start syncing if it is set up properly.
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {
  /**
   * The full-state file that every upload overwrites. The constructor also compares its timestamp
   * with the book's.
   */
  public static final String BASE_STATE_FILENAME = "mdata-v1";
  public static final boolean DROPBOX_SYNCING_ENABLED_DEFAULT = false;

  private static final String LABEL_FILENAME = "mdsyncinfo.txt";
  /**
   * Its encrypted hex form goes on the third line of the label file.
   */
  private static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";
  /**
   * Poll period in ms. The first poll runs at once, then every 30 000 ms.
   */
  private static final long POLLER_TIMEOUT = 30 * 1000;

  //////////////////////////////////////////////////////////////////////////////////////
  private static final String NETSYNC_ENCRYPT_KEY_KEY = "netsync.synckey";
  private static final String NETSYNC_DROPBOX_ENABLED_KEY = "netsync.dropbox_enabled";
  //////////////////////////////////////////////////////////////////////////////////////

  private MDSyncCipher cipher = null;

  /**
   * The account information for the database
   */
  protected AccountBookWrapper wrapper;
  /**
   * The actual account database
   */
  protected AccountBook book;
  /**
   * The sync owner
   */
  private SyncManager syncManager;
  /**
   * Indicates if the local data changed since the state file was last saved
   */
  private boolean fileWasModified = true;
  private AbstractSyncFolder syncFolder;
  private Timer syncTimer = null;
  private TimerTask timerTask = null;
  private boolean isSyncing = false;

  public DocumentFolderSyncer(SyncManager theManager, AccountBookWrapper abw) {
    syncManager = theManager;
    wrapper = abw;
    book = abw.getBook();
    syncFolder = getSyncFolderFromSettings();
    syncTimer = null;

    // Starts true so the first poll uploads state. It starts false only when the folder is
    // connected and the remote state file is at least as new as the book. A lookup exception
    // leaves it true.
    fileWasModified = true;
    if (syncFolder != null && syncFolder.isConnected()) {
      try {
        fileWasModified = syncFolder.getFileTimestamp(BASE_STATE_FILENAME) < book.getLastModified();
      } catch (Exception ignored) {
      }
    }

    // These listeners set fileWasModified. Only the constructor adds them, and cancel() removes
    // them.
    book.addAccountListener(this);
    book.getTransactionSet().addTransactionListener(this);
  }

  /**
   * Attempts to read the sync folder type from local settings, and then returns the SyncFolder
   * that matches it.
   */
  private AbstractSyncFolder getSyncFolderFromSettings() {
    // Recognised values are "dropbox_api", "dropbox_folder", "shared_folder" and "none"
    // (case-insensitive). Anything else, including a missing value, falls through to detection.
    String syncType = wrapper.getBook().getLocalStorage().getStr("netsync.sync_type", null);

    if (syncType != null) {
      if (syncType.equals("dropbox_api")) {
        return new DropboxAPISyncFolder(wrapper, syncManager);
      } else if (syncType.equals("dropbox_folder")) {
        return new DropboxFSSyncFolder(wrapper, syncManager);
      } else if (syncType.equals("shared_folder")) {
        return new SharedFSSyncFolder(wrapper, syncManager);
      } else if (syncType.equalsIgnoreCase("none")) {
        return null;
      }
    }

    // Detection order is API if connected, then Dropbox folder if connectable, then shared folder
    // if connected.
    System.err.println("invalid or null sync type ID;  detecting best method...");

    DropboxAPISyncFolder dbAPI = new DropboxAPISyncFolder(wrapper, syncManager);
    if (dbAPI.isConnected()) {
      System.err.println("Dropbox API method is valid.  Using it: " + dbAPI);
      return dbAPI;
    }

    DropboxFSSyncFolder db = new DropboxFSSyncFolder(wrapper, syncManager);
    if (db.isConnectable()) {
      System.err.println("Dropbox folder method is valid.  Using it: " + db);
      return db;
    }

    SharedFSSyncFolder fsDir = new SharedFSSyncFolder(wrapper, syncManager);
    if (fsDir.isConnected()) {
      System.err.println("Generic folder method is valid.  Using it: " + fsDir);
      return fsDir;
    }

    System.err.println("No default syncing method could be determined.  Using null");
    // If no method qualifies, the unconnected API folder is returned, so this path never yields
    // null.
    return dbAPI;
  }

  /**
   * Returns the dropbox folder method if it is connectable.
   *
   * If it isn't, it returns the api method
   */
  public AbstractSyncFolder getBestDropboxFolder() {
    // The local Dropbox folder is preferred. The API folder is returned without checking its
    // connection.
    System.err.println("getting the best dropbox folder...");
    DropboxFSSyncFolder db = new DropboxFSSyncFolder(wrapper, syncManager);
    if (db.isConnectable()) {
      System.err.println("...which seems to be the dropbox file method: " + db);
      return db;
    }

    DropboxAPISyncFolder dbAPI = new DropboxAPISyncFolder(wrapper, syncManager);
    System.err.println("...which seems to be the dropbox API folder: " + dbAPI);
    return dbAPI;
  }

  /**
   * Gets the syncFolder object that this document syncer uses, or null if syncing
   * is disabled.
   */
  public AbstractSyncFolder getSyncFolder() {
    // Returns null whenever the enabled flag is off, even if a folder object is held.
    if (!isSyncingEnabledForAccount(getData())) {
      return null;
    }
    return syncFolder;
  }

  /**
   * Sets the type of syncing this DocumentFolderSyncer should use (e.g. DropBox API)
   * and stores the type in the user's local settings.
   *
   * Passing null for sync folder is allowed and means "disable document syncing"
   *
   * @param newSyncFolder
   */
  public void setSyncFolder(AbstractSyncFolder newSyncFolder) {
    System.err.println("Setting sync folder to: " + newSyncFolder);
    // Disabling runs cancel() before the type is stored.
    if (newSyncFolder == null) {
      System.err.println("  disabling syncing due to setting a null sync folder");
      setSyncingEnabled(false);
    }

    // "none" is the value getSyncFolderFromSettings reads back as disabled.
    String newSyncTypeID = newSyncFolder == null ? "none" : newSyncFolder.getSyncTypeID();
    System.err.println("new sync type ID: " + newSyncTypeID);

    if (syncFolder != null && !syncFolder.getSyncTypeID().equals(newSyncTypeID)) {
      System.err.println("sync folder type hasn't changed");
    }

    // book.startSyncing is not re-run here. A running timer uses the new folder from its next
    // poll.
    syncFolder = newSyncFolder;

    wrapper.getBook().getLocalStorage().put("netsync.sync_type", newSyncTypeID);
    wrapper.getBook().getLocalStorage().save();
    System.err.println("saved new sync type to local storage");
  }

  /**
   * Returns the account data wrapper that this syncer watches and syncs with the database
   * folder.
   */
  public AccountBookWrapper getData() {
    return wrapper;
  }

  /**
   * Returns the password that is used to encrypt data uploaded to the syncing folder.  This
   * password is set once for the user and should be used on any future devices where the
   * user decides to sync data.
   */
  public synchronized String getEncryptionPassword() {
    // Null until a password has been set.
    return book.getLocalStorage().getString(NETSYNC_ENCRYPT_KEY_KEY, null);
  }

  public boolean isSyncingEnabled() {
    return isSyncingEnabledForAccount(wrapper);
  }

  public static boolean isSyncingEnabledForAccount(AccountBookWrapper abw) {
    return abw.getBook().getLocalStorage().getBoolean(NETSYNC_DROPBOX_ENABLED_KEY,
        DROPBOX_SYNCING_ENABLED_DEFAULT);
  }

  /**
   * The flag is persisted before acting. Disabling cancels and only logs errors. Enabling calls
   * startSyncing.
   */
  public void setSyncingEnabled(boolean isEnabled) {
    System.err.println("Setting syncing enabled: " + isEnabled);
    book.getLocalStorage().put(NETSYNC_DROPBOX_ENABLED_KEY, isEnabled);
    book.getLocalStorage().save();
    if (!isEnabled) {
      try {
        cancel();
      } catch (Exception e) {
        System.err
            .println("There was an error resetting syncFolder document syncer: " + e);
        e.printStackTrace(System.err);
      }
    } else {
      startSyncing();
    }
  }

  public void setPassword(String newPassword) {
    book.getLocalStorage().put(NETSYNC_ENCRYPT_KEY_KEY, newPassword);
    book.getLocalStorage().save();
    // restart syncing if it is running
    resetSyncing();
  }

  /**
   * Only restarts when a start has succeeded and no cancel has happened since. Otherwise new
   * settings apply at the next start.
   */
  private synchronized void resetSyncing() {
    if (!isSyncing) {
      return;
    }
    try {
      cancel();
      startSyncing();
    } catch (Exception e) {
      System.err.println("There was an error resetting syncFolder document syncer: " + e);
      e.printStackTrace(System.err);
    }
  }

  private void dataWasChanged() {
    fileWasModified = true;
  }

  @Override
  public void transactionAdded(AbstractTxn txn) {
    dataWasChanged();
  }

  @Override
  public void transactionModified(AbstractTxn txn) {
    dataWasChanged();
  }

  @Override
  public void transactionRemoved(AbstractTxn txn) {
    dataWasChanged();
  }

  @Override
  public void accountAdded(Account parent, Account theAccount) {
    dataWasChanged();
  }

  @Override
  public void accountBalanceChanged(Account account) {
    dataWasChanged();
  }

  @Override
  public void accountDeleted(Account parent, Account account) {
    dataWasChanged();
  }

  @Override
  public void accountModified(Account account) {
    dataWasChanged();
  }

  /**
   * Starts syncing the book with the sync folder and schedules the polling timer.
   */
  @SuppressWarnings("unused")
  public synchronized boolean startSyncing() {
    final AbstractSyncFolder folder = syncFolder;
    // Returns false without scheduling anything if there is no folder or wrapper, or if
    // book.startSyncing throws.
    if (folder == null) {
      return false;
    }
    final AccountBookWrapper data = getData();
    if (data == null) {
      return false;
    }

    final AccountBook book = data.getBook();

    try {
      book.startSyncing(syncFolder, true);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      System.err.println("Unable to start syncing on folder " + syncFolder + ": " + e);
      return false;
    }

    timerTask = new TimerTask() {
      @Override
      public void run() {
        sync();
      }
    };
    // Each successful start creates a new Timer thread. The first sync() runs immediately on it.
    syncTimer = new Timer();
    syncTimer.schedule(timerTask, new Date(), POLLER_TIMEOUT);

    // Set only after a successful start. resetSyncing relies on it.
    isSyncing = true;
    return true;
  }

  /**
   * Attempts to cancel the syncing process.
   */
  public boolean cancel() {
    // The listeners removed here are not re-added by startSyncing.
    getData().getBook().stopSyncing();
    final AbstractSyncFolder folder = syncFolder;

    if (syncTimer != null) {
      try {
        syncTimer.cancel();
      } catch (Exception ignored) {
      }
    }
    if (book != null) {
      book.removeAccountListener(this);
      TransactionSet txns = book.getTransactionSet();
      if (txns != null) {
        txns.removeTransactionListener(this);
      }
    }

    if (folder != null) {
      folder.syncingStopped();
    }

    synchronized (this) {
      isSyncing = false;
      if (timerTask != null) {
        TimerTask theTask = timerTask;
        timerTask = null;
        // Passes on TimerTask.cancel()'s result. Returns true when no task was scheduled.
        return theTask.cancel();
      } else {
        return true;
      }
    }
  }

  /**
   * Returns the encryption/decryption object that can be used to encrypt or decrypt sync messages from the
   * database folder.  The password is kept in the book's local storage, and the user needs to enter this
   * same password on other devices in order to use the sync files.
   */
  public synchronized MDSyncCipher getCipher() throws Exception {
    // Built from the stored password on first use, then cached for the life of this object.
    if (cipher != null) {
      return cipher;
    } else {
      return cipher = new MDSyncCipher(getEncryptionPassword(), true);
    }
  }

  /**
   * Reads to end of stream, closes the input, and holds the whole file in memory.
   */
  private static final byte[] readFully(InputStream in) throws IOException {

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buf = new byte[2048];
    int r;
    while (true) {
      r = in.read(buf);
      if (r < 0) {
        break;
      }
      bout.write(buf, 0, r);
    }
    in.close();
    return bout.toByteArray();
  }

  /**
   * Checks for txn files in the dropbox folder, to see if any have been written by
   * another instance of MD, and uploads the current state if the data was modified.
   */
  @SuppressWarnings("ThrowablePrintedToSystemOut")
  private void sync() {
    // check if the account is still open in the GUI.  if it isn't, it has been closed and we should
    // stop the timer...
    AccountBookWrapper currentWrapper = syncManager.mdGUI.getCurrentAccounts();
    // Identity comparison, so a different open wrapper also cancels syncing.
    if ((currentWrapper == null) || (currentWrapper != wrapper)) {
      System.err.println("File no longer opened; canceling syncing!");
      cancel();
      return;
    }

    final AbstractSyncFolder folder = syncFolder;
    // A disconnected poll neither reads nor uploads, and fileWasModified stays set for the next
    // poll.
    if (folder == null || !folder.isConnected()) {
      if (Main.DEBUG) {
        System.err.println("Not connected to syncFolder; not attempting to sync");
      }
      return;
    }

    // Only files applied without error are deleted. Failed ones stay and are retried on the next
    // poll.
    ArrayList<String> processedFiles = new ArrayList<String>();

    try {
      System.err.println("syncing with " + folder);

      // check the feed for new files to consume
      if (Main.DEBUG) {
        System.err.println("  checking for txn logs...");
      }
      // An exception here ends the loop, but files already applied are still deleted below and the
      // state upload still runs.
      String[] txnFiles = folder.listTxnFiles();
      if (Main.DEBUG) {
        printTXNsToConsole(txnFiles);
      }
      for (String txnFile : txnFiles) {
        if (Main.DEBUG) {
          System.err.println("  processing txn log: " + txnFile);
        }
        if (applyTransactionFile(txnFile)) {
          processedFiles.add(txnFile);
        }
      }
      if (Main.DEBUG) {
        System.err.println("  done checking txn files");
      }
    } catch (Exception e) {
      System.err.println("Syncing error with syncFolder " + folder + ": " + e);
      e.printStackTrace(System.err);
    }

    // Runs after the incoming files are applied. The flag is cleared only if
    // saveStateFileToDropbox returns normally.
    if (fileWasModified) {
      try {
        long startTime = System.currentTimeMillis();
        saveStateFileToDropbox();
        if (Main.DEBUG) {
          System.err.println("  done (" + (System.currentTimeMillis() - startTime) + " ms)");
        }
        fileWasModified = false;
      } catch (Exception e) {
        System.err.println("  error pushing state to syncFolder: " + folder + ": " + e);
        e.printStackTrace(System.err);
      }
    }

    // remove processed files
    if (processedFiles.size() > 0) {
      // Deletion happens after the state upload. A failed delete is only logged, so that file is
      // applied again on a later poll.
      for (String processedFile : processedFiles) {
        if (Main.DEBUG) {
          System.err.println("  deleting processed txn file: " + processedFile);
        }
        try {
          folder.deleteFile(processedFile);
          if (Main.DEBUG) {
            System.err.println("  deleted");
          }
        } catch (Exception e) {
          System.err.println("syncFolder sync: error deleting processed txn file ("
              + processedFile + "): " + e);
        }
      }
    }

    if (Main.DEBUG) {
      System.err.println("syncing finished");
    }
  }

  /**
   * Prints out the txn filenames to the console, preceded by a message
   */
  private void printTXNsToConsole(String[] txnFiles) {
    // Null and empty arrays print the same "no transaction files" line.
    if (txnFiles != null && txnFiles.length > 0) {
      System.err.println("Transaction files in " + syncFolder + ": ");
      for (String txnFile : txnFiles) {
        System.err.println("  " + txnFile);
      }
    } else {
      System.err.println("<no transaction files in " + syncFolder + ">");
    }
  }

  /**
   * Reads the given SyncTXN file from the sync folder, to apply it...
   * <p/>
   * This method synchronizes itself on the MD encryption cipher, and it will also
   * call SyncTxnReaderX.run() on the Swing event thread (directly if already on it,
   * otherwise via SwingUtilities.invokeAndWait).
   *
   * @param filename the remote filename to read...
   */
  boolean applyTransactionFile(String filename) {
    InputStream in = null;
    try {
      MDSyncCipher cipher = getCipher();
      final SyncTxnReaderX syncer;
      // Reading, decrypting and applying all happen under the cached cipher's lock, so two files
      // never use it at once.
      synchronized (cipher) {
        byte[] buf = DocumentFolderSyncer.readFully(syncFolder.readFile(filename));
        byte[] decBuf = cipher.decryptBytes(buf);
        in = new ByteArrayInputStream(decBuf);
        syncer = new SyncTxnReaderX(wrapper, in);
        // invokeAndWait blocks the timer thread until the reader finishes on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
          // already on the event thread: run directly, since invokeAndWait can't be called here
          syncer.run();
        } else {
          SwingUtilities.invokeAndWait(syncer);
        }
      }

      // The reader reports failure through its error field rather than throwing. A non-null error
      // keeps the file in the folder.
      if (syncer.error != null) {
        System.err.println("Error reading synced transactions: " + syncer.error);
        syncer.error.printStackTrace(System.err);
        return false;
      }
    } catch (Exception e) {
      // Any exception returns false, so the file is not deleted.
      System.err.println("Error processing synced transaction file (" + filename + "): " + e);
      return false;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Throwable ignored) {
      }
    }
    return true;
  }

  /**
   * Saves the current local database to the sync folder, usually so that other machines can pick it up.
   * This overwrites previous syncs, so that all synced machines will always have the most recent
   * version of the database.  Also writes a label file with the book name, date, a cipher test
   * value and the build number.
   */
  void saveStateFileToDropbox() {
    System.err.println("Saving state file to syncFolder");
    FileOutputStream out = null;
    try {
      SyncStateWriter w = new SyncStateWriter(syncManager, wrapper);
      MDSyncCipher cipher = getCipher();
      // The state goes to a temp file because it is uploaded through the writeFile(File) overload.
      // deleteOnExit covers a temp file left behind when an exception skips the delete.
      File tmpFile = File.createTempFile("pelnovia_db_sync_m", "");
      tmpFile.deleteOnExit();
      out = new FileOutputStream(tmpFile);
      if (Main.DEBUG) {
        System.err.println("dropboxsync: saving state to temp file: " + tmpFile.getAbsolutePath());
      }

      // Reset so each state upload starts a fresh encryption stream.
      cipher.resetEncryptCipher();
      OutputStream cipherOutStream = cipher.getEncryptStream(out);
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(cipherOutStream, "UTF8"));
      w.writeTo(writer);
      // Closing the writer flushes and closes the cipher stream and out, completing the encryption
      // before the upload.
      writer.close();
      syncFolder.writeFile(BASE_STATE_FILENAME, tmpFile);
      tmpFile.delete();

      // Label lines are: book name, wrapper text with the save time, hex of the encrypted test
      // string, and build number.
      byte[] cipherTestBytes = cipher.encryptBytesNoPadding(ENCRYPTION_TEST_STRING.getBytes("UTF8"));
      String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a");

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      writer = new BufferedWriter(new OutputStreamWriter(bout, "UTF8"));
      writer.write(book.getName() + "\n" +
          wrapper.toString() + " (" + dateFormat.format(new Date()) + ")" + "\n" +
          cipherHexString + "\n" +
          syncManager.mdGUI.getMain().getBuild() + "\n");
      writer.flush();
      writer.close();

      // Written after the state file, so a failed state write leaves the old label in place.
      syncFolder.writeFile(LABEL_FILENAME, new ByteArrayInputStream(bout.toByteArray()));
    } catch (Exception e) {
      System.err.println("Error writing current state: " + e);
      e.printStackTrace(System.err);
    } finally {
      try {
        out.close();
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

}
