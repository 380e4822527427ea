// Stand-in for the Dropbox service (sign-in and storage), which can't be had here: the data file's
// Dropbox storage is a folder on this machine. Setting: system property pelnovia.dropbox.dir.
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/**
 * The Dropbox storage of a data file kept as a folder on this machine:
 * &lt;Dropbox folder&gt;/.pelnoviasync/&lt;sync id of the data file&gt;. The Dropbox folder is the
 * system property "pelnovia.dropbox.dir", else "Dropbox" in the user's home folder. The account
 * is the local user. The connection (and the data file's sync id) is kept in the data file's
 * root account.
 */
class DropboxFolder implements DropboxInterface {

  private static final String SYNC_ID_KEY = "netsync.dropbox_fileid";
  private static final String CONNECTED_KEY = "netsync.dropbox_connected";
  private static final String TXN_FILE_SUFFIX = ".txn";

  private final RootAccount root;

  DropboxFolder(RootAccount root) {
    this.root = root;
  }

  private static File getDropboxDir() {
    String dir = System.getProperty("pelnovia.dropbox.dir");
    if (dir != null && dir.trim().length() > 0) {
      return new File(dir.trim());
    }
    return new File(System.getProperty("user.home"), "Dropbox");
  }

  /** The folder of this data file; null while it has no sync id. */
  private File getFolder() {
    String syncID = root.getParameter(SYNC_ID_KEY, null);
    if (syncID == null) {
      return null;
    }
    return new File(new File(getDropboxDir(), ".pelnoviasync"), syncID);
  }

  private File getFile(String filename) throws IOException {
    File folder = getFolder();
    if (folder == null) {
      throw new IOException("Dropbox folder is not connected");
    }
    return new File(folder, filename);
  }

  public boolean isConnected() {
    File folder = getFolder();
    return root.getBooleanParameter(CONNECTED_KEY, false) && folder != null && folder.isDirectory();
  }

  public synchronized void getConnected() throws Exception {
    if (root.getParameter(SYNC_ID_KEY, null) == null) {
      root.setParameter(SYNC_ID_KEY, UUID.randomUUID().toString());
    }
    File folder = getFolder();
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("Unable to create the Dropbox folder " + folder.getAbsolutePath());
    }
    root.setParameter(CONNECTED_KEY, true);
  }

  public boolean canDisconnect() {
    return isConnected();
  }

  public void disconnect() {
    root.setParameter(CONNECTED_KEY, false);
  }

  public String getAccountName() {
    if (!isConnected()) {
      return null;
    }
    return System.getProperty("user.name") + " (" + getDropboxDir().getAbsolutePath() + ")";
  }

  public long getFileTimestamp(String filename) throws Exception {
    File f = getFile(filename);
    return f.exists() ? f.lastModified() : 0;
  }

  public String[] listTxnFiles() throws Exception {
    File folder = getFolder();
    if (folder == null || !folder.isDirectory()) {
      return new String[0];
    }
    File[] files = folder.listFiles();
    if (files == null) {
      return new String[0];
    }
    Arrays.sort(files, new Comparator<File>() {
      public int compare(File f1, File f2) {
        long cmp = f1.lastModified() - f2.lastModified();
        return cmp < 0 ? -1 : (cmp > 0 ? 1 : f1.getName().compareTo(f2.getName()));
      }
    });
    ArrayList<String> txnFiles = new ArrayList<String>();
    for (File f : files) {
      if (f.isFile() && f.getName().endsWith(TXN_FILE_SUFFIX) && !f.getName().startsWith("._")) {
        txnFiles.add(f.getName());
      }
    }
    return txnFiles.toArray(new String[txnFiles.size()]);
  }

  public InputStream readFile(String filename) throws Exception {
    return new FileInputStream(getFile(filename));
  }

  public void writeFile(String filename, File sourceFile) throws Exception {
    writeFile(filename, new FileInputStream(sourceFile));
  }

  /**
   * The data goes to a temporary file in the folder first, which then replaces the file, so a
   * reader never sees a half-written file. The stream is closed.
   */
  public void writeFile(String filename, InputStream in) throws Exception {
    File target = getFile(filename);
    File tmp = new File(target.getParentFile(), "." + filename + ".tmp");
    try {
      OutputStream out = new FileOutputStream(tmp);
      try {
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) >= 0) {
          out.write(buf, 0, r);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    if (target.exists() && !target.delete()) {
      throw new IOException("Unable to replace " + target.getAbsolutePath());
    }
    if (!tmp.renameTo(target)) {
      throw new IOException("Unable to write " + target.getAbsolutePath());
    }
  }

  public void deleteFile(String filename) throws Exception {
    File f = getFile(filename);
    if (f.exists() && !f.delete()) {
      throw new IOException("Unable to delete " + f.getAbsolutePath());
    }
  }

  public String toString() {
    File folder = getFolder();
    return "Dropbox folder " + (folder == null ? "(not connected)" : folder.getAbsolutePath());
  }
}
