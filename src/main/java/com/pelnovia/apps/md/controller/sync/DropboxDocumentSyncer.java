/*
 * Keeps an open document in step with a Dropbox folder by polling on a timer. Account and
 * transaction listeners only raise a dirty flag. Each poll decrypts and applies every transaction
 * file found remotely; if the flag is set, it then encrypts and uploads the full state plus a
 * small label file, and finally it deletes the transaction files that applied cleanly. The flag
 * and the cached cipher are shared between listener callbacks, the timer thread and the Swing
 * event thread, and polling stops once the GUI's current account is no longer this root.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.model.TransactionSet;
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
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class DropboxDocumentSyncer implements TransactionListener, AccountListener {

  public static final String BASE_STATE_FILENAME = "mdata-v1";

  public static final boolean DROPBOX_SYNCING_ENABLED_DEFAULT = false;

  private static final String LABEL_FILENAME = "mdsyncinfo.txt";
  
  private static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";

  /**
   * Period for the fixed-delay schedule in startSyncing: 30 * 1000 = 30,000 ms between polls.
   */
  private static final long POLLER_TIMEOUT = 30 * 1000;

  private static final String NETSYNC_ENCRYPT_KEY_KEY = "netsync.synckey";
  private static final String NETSYNC_DROPBOX_ENABLED_KEY = "netsync.dropbox_enabled";

  private MDSyncCipher cipher = null;
  protected RootAccount root;
  private SyncManager syncManager;
  /**
   * Volatile because listener callbacks set it while the timer thread reads and clears it in
   * sync(). It starts true, so the first poll pushes state unless the constructor finds the remote
   * state no older than the local file.
   */
  private volatile boolean fileWasModified = true;

  private DropboxInterface dropbox;

  private Timer syncTimer = null;
  private TimerTask timerTask = null;

  public DropboxDocumentSyncer(SyncManager syncManager, RootAccount root) {
    this.syncManager = syncManager;
    this.root = root;
    this.dropbox = DropboxInterface.getDropboxInterface(root, syncManager);
    this.syncTimer = null;
    this.fileWasModified = true;
    File dataFile = root.getDataFile();
    if(dropbox.isConnected()) {
      try {
        // Marks the data dirty when the remote state file is older than the local data file:
        // remote 1,000 against local 2,000 gives true. If the lookup throws, the flag stays true.
        fileWasModified = (dropbox.getFileTimestamp(BASE_STATE_FILENAME) < dataFile.lastModified());
      } catch (Exception ignored) {}
    }
    root.addAccountListener(this);
    root.getTransactionSet().addTransactionListener(this);
  }

  public DropboxInterface getDropbox() {
    return dropbox;
  }
  public RootAccount getRootAccount() {
    return root;
  }

  public synchronized String getPassword() {
    return root.getParameter(NETSYNC_ENCRYPT_KEY_KEY, null);
  }

  public boolean getSyncingEnabled() {
    return root.getBooleanParameter(NETSYNC_DROPBOX_ENABLED_KEY, DROPBOX_SYNCING_ENABLED_DEFAULT);
  }

  public void setSyncingEnabled(boolean enabled) {
    root.setParameter(NETSYNC_DROPBOX_ENABLED_KEY, enabled);
    resetSyncing();
  }

  public void setPassword(String newPassword) {
    root.setParameter(NETSYNC_ENCRYPT_KEY_KEY, newPassword);
    // Dropping the cached cipher makes the next getCipher build one from the new password before
    // the restarted poller uses it.
    cipher = null;
    resetSyncing();
  }

  private void resetSyncing() {
    try {
      cancel();
      // cancel() also detaches the listeners; this syncer stays in use, so they are attached again
      root.addAccountListener(this);
      root.getTransactionSet().addTransactionListener(this);
      startSyncing();
    } catch (Exception e) {
      System.err.println("There was an error resetting dropbox document syncer: " + e);
      e.printStackTrace(System.err);
    }
  }

  private void dataWasChanged() {
    fileWasModified = true;
  }

  public void transactionAdded(AbstractTxn txn) {
    dataWasChanged();
  }
  public void transactionModified(AbstractTxn txn) {
    dataWasChanged();
  }
  public void transactionRemoved(AbstractTxn txn) {
    dataWasChanged();
  }
  public void accountAdded(Account parent, Account child) {
    dataWasChanged();
  }
  public void accountBalanceChanged(Account account) {
    dataWasChanged();
  }
  public void accountDeleted(Account parent, Account victim) {
    dataWasChanged();
  }
  public void accountModified(Account account) {
    dataWasChanged();
  }
    
  
  /**
   * Runs sync() at once and then every POLLER_TIMEOUT ms on a new Timer thread. resetSyncing calls
   * cancel first, so the previous timer is stopped before this one is made.
   */
  public synchronized void startSyncing() {
    // create timertask
    timerTask = new TimerTask() {
      public void run()
      {
        sync();
      }
    };
    // create timer
    syncTimer = new Timer();
    syncTimer.schedule(timerTask, new Date(), POLLER_TIMEOUT);
  }

  /**
   * Stops the timer and detaches both listeners, then clears and cancels the task under the object
   * lock. It returns TimerTask.cancel's result, or true when no task was scheduled.
   */
  public boolean cancel() {
    if(syncTimer != null) {
      try {
        syncTimer.cancel();
      } catch(Exception ex) {
      }
    }
    if(root != null) {
      root.removeAccountListener(this);
      TransactionSet txns = root.getTransactionSet();
      if(txns != null) {
        txns.removeTransactionListener(this);
      }
    }
    synchronized(this) {
      if(timerTask != null) {
        TimerTask theTask = timerTask;
        timerTask = null;
        return theTask.cancel();
      }
    }
    return true;
  }
  
  /**
   * The cipher is built from the password once; later calls return the same instance until
   * setPassword drops it.
   */
  public synchronized MDSyncCipher getCipher() throws Exception {
    if (cipher != null) {
      return cipher;
    }
    return cipher = new MDSyncCipher(getPassword(), true);
  }

  /**
   * Reads 2 KB at a time until read returns -1 and closes the stream itself; an empty stream gives
   * a zero-length array.
   */
  private static final byte[] readFully(InputStream in) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buf = new byte[2048];
    
    int r;
    while((r=in.read(buf))>=0) {
      bout.write(buf, 0, r);
    }
    in.close();
    return bout.toByteArray();
  }

  /**
   * Applies the transaction files found on Dropbox and pushes the state file
   * when the data has changed.
   */
  private void sync() {
    // make sure the file is still open
    RootAccount currentRoot = syncManager.mdGUI.getCurrentAccount();
    // The comparison is by identity. If another document is open in the GUI, or none is, polling
    // for this root ends for good, since cancel also removes the listeners.
    if ((currentRoot == null) || (currentRoot != root)) {
      System.err.println("File no longer opened; canceling syncing!");
      cancel();
      return;
    }
    // While Dropbox is disconnected the whole poll is skipped and the dirty flag is left
    // untouched, so the push happens on a later poll.
    if (!dropbox.isConnected()) {
      return;
    }
    ArrayList<String> processedFiles = new ArrayList<String>();
    try {
      if (Main.DEBUG) {
        System.err.println("syncing with dropbox: "+ dropbox);
      }
      if (Main.DEBUG) {
        System.err.println("  checking for txn logs...");
      }
      String[] txnFiles = dropbox.listTxnFiles();
      if (Main.DEBUG) {
        printTXNsToConsole(txnFiles);
      }
      // A file whose apply fails is left out of processedFiles and stays on Dropbox. If an
      // exception escapes this loop, files already applied in this poll are still deleted below.
      for (String txnFile : txnFiles) {
        if (Main.DEBUG) {
          System.err.println("  processing txn log: "+ txnFile);
        }
        if (applyTransactionFile(txnFile)) {
          processedFiles.add(txnFile);
        }
      }
      if (Main.DEBUG) {
        System.err.println("  done checking txn files");
      }
    } catch (Exception e) {
      System.err.println("Syncing error with dropbox "+ dropbox +": " + e);
      e.printStackTrace(System.err);
    }
    // The flag is cleared before the push and set again if the push fails, so a failed push is
    // retried on the next poll.
    if (fileWasModified) {
      try {
        fileWasModified = false;
        System.err.println("pushing state file to dropbox");
        long startTime = System.currentTimeMillis();
        saveStateFileToDropbox();
        if (Main.DEBUG) {
          System.err.println("  done ("+ (System.currentTimeMillis() - startTime) +" ms)");
        }
      } catch (Exception e) {
        fileWasModified = true;
        System.err.println("  error pushing state to dropbox: "+ dropbox+ ": "+ e);
        e.printStackTrace(System.err);
      }
    }
    // we've processed the files - get rid of them
    if (processedFiles.size() > 0) {
      for (String processedFile : processedFiles) {
        if (Main.DEBUG) {
          System.err.println("  deleting processed txn file: "+ processedFile);
        }
        try {
          dropbox.deleteFile(processedFile);
          if (Main.DEBUG) {
            System.err.println("  deleted");
          }
        } catch(Exception e) {
          System.err.println("dropbox sync: error deleting processed txn file ("+ processedFile+"): "+ e);
        }
      }
    }
    if (Main.DEBUG) {
      System.err.println("syncing finished");
    }
  }

  private void printTXNsToConsole(String[] txnFiles) {
    if ((txnFiles == null) || (txnFiles.length <= 0)) {
      System.err.println("<no transaction files in "+ dropbox +">");
      return;
    }

    System.err.println("Transaction files in "+ dropbox +": ");
    for (String txnFile : txnFiles) {
      System.err.println("  "+ txnFile);
    }
  }

  /**
   * Returns true only when the file was read, decrypted and replayed without the reader reporting
   * an error; sync() deletes only such files.
   */
  boolean applyTransactionFile(String filename) {
    InputStream in = null;
    try {
      MDSyncCipher cipher = getCipher();
      SyncTxnReaderX syncer;
      // Holding the cipher's lock serializes decryption among callers that lock the same cached
      // instance.
      synchronized(cipher) {
        in = dropbox.readFile(filename);
        byte[] buf = readFully(in);
        byte[] decBuf = cipher.decryptBytes(buf);
        syncer = new SyncTxnReaderX(root, new ByteArrayInputStream(decBuf));
        // The reader is run on the Swing event thread, and invokeAndWait blocks the timer thread
        // until it finishes. When already on that thread it runs directly, because invokeAndWait
        // may not be called from the event thread.
        if(SwingUtilities.isEventDispatchThread()) {
          syncer.run();
        } else {
          SwingUtilities.invokeAndWait(syncer);
        }
      }
      if (syncer.error != null) {
        System.err.println("Error reading synced transactions: " + syncer.error);
        return false;
      }
    } catch (Exception e) {
      System.err.println("Error processing synced transaction file ("+ filename+"): " + e);
      return false;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Throwable t) {
      }
    }
    return true;
  }

  /**
   * Writes the encrypted state to a temp file and uploads it as BASE_STATE_FILENAME. It then
   * uploads the label file with four lines: the account name; the data file name without extension
   * plus the save time; the hex of ENCRYPTION_TEST_STRING encrypted with the current key; and the
   * build. The temp file is deleted in finally whether or not the upload succeeded.
   */
  void saveStateFileToDropbox() {
    System.err.println("Saving state file to dropbox");
    FileOutputStream out = null;
    File tmpFile = null;
    try {
      SyncStateWriter stateWriter = new SyncStateWriter(syncManager, root, syncManager.getSyncHistoryInDays());
      MDSyncCipher cipher = getCipher();
      tmpFile = File.createTempFile("pelnovia_db_sync_m", "");
      out = new FileOutputStream(tmpFile);
      if (Main.DEBUG) {
        System.err.println("dropboxsync: saving state to temp file: "+ tmpFile.getAbsolutePath());
      }
      // The encrypt side is reset before wrapping the output, so each state file starts from a
      // reset cipher rather than one left over from an earlier save.
      cipher.resetEncryptCipher();
      OutputStream cipherOutStream = cipher.getEncryptStream(out);
      BufferedWriter writer = new BufferedWriter(
          new OutputStreamWriter(cipherOutStream, "UTF8"));
      stateWriter.writeTo(writer);
      // Closing the writer flushes the buffered text through the encrypt stream before the temp
      // file is uploaded.
      writer.close();
      dropbox.writeFile(BASE_STATE_FILENAME, tmpFile);
      // write out the label info file
      byte[] cipherTestBytes = cipher.encryptBytesNoPadding(ENCRYPTION_TEST_STRING.getBytes(Charset.forName("UTF8")));
      String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a");
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      writer = new BufferedWriter(new OutputStreamWriter(bout, "UTF8"));
      writer.write(
          new StringBuilder()
          .append(root.getAccountName())
          .append("\n")
          .append(StringUtils.stripExtension(root.getDataFile().getName()))
          .append(" (")
          .append(dateFormat.format(new Date()))
          .append(")")
          .append("\n")
          .append(cipherHexString)
          .append("\n")
          .append(syncManager.mdGUI.getMain().getBuild())
          .append("\n").toString());
      writer.flush();
      writer.close();
      dropbox.writeFile(LABEL_FILENAME, new ByteArrayInputStream(bout.toByteArray()));
    } catch (Exception e) {
      System.err.println("Error writing current state: " + e);
      e.printStackTrace(System.err);
      // sync() keeps the state marked for pushing only when this throws
      throw new RuntimeException(e);
    } finally {
      try {
        out.close();
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      if (tmpFile != null) {
        tmpFile.delete();
      }
    }
  }
}
