/*
 * Reads and writes the account hierarchy as data files and manages backups and autosaves around
 * them. Reading sniffs the first bytes of a stream to pick a reader: XML, V8, V8 encrypted, or the
 * older ID-prefixed formats (version 4 to 7, plain or passphrase-encrypted). Writing goes through
 * a DataWriter picked by format, and reports progress to the UI through a private status monitor.
 * File saves first make a dated backup, then write a "_"-prefixed temporary file and move it over
 * the target. On success they remove the "^" autosave file. Backups beyond the configured count
 * are pruned, oldest first.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnFilter;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StreamTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/*************************************************************************\
* Utilities for reading and writing data to streams.
\*************************************************************************/

public class FileUtils {
  /**
   * Each ID is the first writeUTF string of the older formats; readAccountsFromStream compares it
   * exactly to tell plain data from encrypted data.
   */
  public static final String PELNOVIA_ID = "PelnoVia DaTaStReAm";
  public static final String ENC_PELNOVIA_ID =
    "PelnoVia EnCrYpTeD DaTaStReAm";

  /**
   * Chooses the writer in writeAccountsToStream: FORMAT_XML gives the XML writer, and any other
   * value, not only FORMAT_MDNATIVE, gives the V8 writer.
   */
  public static final int FORMAT_MDNATIVE = 0;
  public static final int FORMAT_XML = 1;

  /**
   * 256 KB read buffer for account files; copyFile uses a buffer of the same size.
   */
  private static final int BUFFER_SIZE = 262144;


  /** Write accounts to an MD format (native) binary stream. */
  public static void writeAccountsToStream(RootAccount acct, OutputStream out)
     throws Exception
  {
    writeAccountsToStream(acct, out, FORMAT_MDNATIVE, null);
  }

  /** Write accounts to an MD format (native) binary stream. */
  public static void writeAccountsToStream(RootAccount acct, 
	OutputStream out, PelnoviaUI mdUI)
     throws Exception
  {
    writeAccountsToStream(acct, out, FORMAT_MDNATIVE, null, mdUI, false);
  }
  public static void writeAccountsToStream(RootAccount acct, 
	OutputStream out, int format, TxnFilter filter) throws Exception {
	  writeAccountsToStream(acct, out, format, filter, null, false);
  }
  public static void writeAccountsToStream(RootAccount acct, 
	OutputStream out, int format, TxnFilter filter, 
	PelnoviaUI mdUI, boolean isExport) throws Exception
  {
	  // The monitor's constructor already pushes the "saving" or "exporting" text to the UI, so
	  // progress shows before any data is written.
	  SaveStatusMonitor statusMonitor = new SaveStatusMonitor(mdUI, isExport);
	  // Secondary info is saved into the model before the writer runs, so it is included in what
	  // gets written.
	  acct.saveSecondaryInfo();
	  statusMonitor.setPercentComplete(.002f);
	  DataWriter writer;
	  if (format==FORMAT_XML) {
		  writer = new MDXMLDataWriter(out);
	  } else {
		  writer = new MDV8DataWriter(out);
	  }
	  writer.setTxnFilter(filter);
	  writer.writeAccounts(acct, statusMonitor);
	  String lastText;
	  // With a null UI the final text is empty and nothing is shown; otherwise the done message
	  // replaces the progress bar with percent 0.
	  if (mdUI!=null) {
		  if (isExport) {
			  lastText = mdUI.getStr("export_done");
		  } else {
			  lastText = mdUI.getStr("save_done");
		  }
	  } else lastText = "";		  
	  if (mdUI!=null) mdUI.setStatus(lastText, 0);
  }


    /** Read accounts from a binary input stream. */
  public static RootAccount readAccountsFromStream(InputStream in,
    SecretKeyCallback pwCallback) throws Exception
  {
    return readAccountsFromStream(null, in, pwCallback);
  }

  /** Read accounts from a binary input stream. */
  public static RootAccount readAccountsFromStream(
    String sourceName, InputStream in, 
    SecretKeyCallback pwCallback) throws Exception
  {
    StreamTable metaInfo = new StreamTable();
    InputStream xmlIn = null;
    byte[] passPhrase = null;
    try {
      // The pushback buffer must hold 20 bytes so the whole sniffed prefix can be unread and each
      // reader still sees the stream from its start.
      PushbackInputStream pin = new PushbackInputStream(in, 20);

      // read the first 20 bytes, and unread them
      byte[] firstBytes = new byte[20];
      int n=0,r;
      // A single read may return fewer bytes than asked, so this loops until 20 bytes arrive or
      // the stream ends; n then holds the count actually read.
      while (n<20) {
        // make sure we read the entire first 20 bytes
        r = pin.read(firstBytes, n, firstBytes.length-n);
        if (r<0) break;
        n += r;
        if (Main.DEBUG) System.err.println("read "+r+"  bytes ahead");
      };

      pin.unread(firstBytes,0,n);

      // A stream of 10 bytes or less is rejected before any format check; the check runs after the
      // unread, so the bytes are still put back.
      if (n<=10) {
        throw new Exception("Data file is too short!");
      }

      if (Main.DEBUG) System.err.println("reading data, first bytes: "+
        new String(firstBytes, 0, n));
      
      // The sniffing order matters: XML, then V8, then V8 encrypted. Only if none match is the
      // stream treated as the older UTF-ID format.
      if (MDXMLDataReader.fileStartsWith(firstBytes, n)) {
        return new MDXMLDataReader().readAccounts(
          new BufferedInputStream(pin));
      }

      if (MDV8DataReader.fileStartsWith(firstBytes, n)) {
        return new MDV8DataReader().readAccounts(pin);
      }

      if (MDV8EncryptedDataReader.fileStartsWith(firstBytes, n)) {
        return new MDV8EncryptedDataReader(sourceName, pwCallback)
          .readAccounts(pin);
      }

      DataInputStream fin = new DataInputStream(new BufferedInputStream(pin));

      String fileID = fin.readUTF();

      int version = -1;

      // Encrypted layout: ID, a plain metadata string (which may hold a password hint), then an
      // encrypted body starting with the version int.
      if (fileID.equals(ENC_PELNOVIA_ID)) {
        // encrypted

        // read meta data
        String metaStr = fin.readUTF();
        metaInfo.readFrom(metaStr);

	if (Main.DEBUG) System.err.println("file metadata: "+metaInfo);

        // get the passphrase
        passPhrase = pwCallback.getPassphrase(sourceName, 
		metaInfo.getStr("hint", null));
	// A null passphrase means the user gave none; the caller gets null instead of an exception,
	// and readAccountsFromFile then skips its post-load steps.
	if (passPhrase==null) {
		// no passphrase given, the file can't be read
		return null;
	}

        fin = new DataInputStream(KeyUtil.getDecryptionStream(passPhrase, fin));
        // we are now reading plain text data
        // if the passphrase was incorrect, the next readInt() here will
        // throw an exception.
        try {
          // A wrong passphrase shows up either as a failing readInt or as a version outside 4 to
          // 7; both are reported as WRONG_DECRYPTION_PASSWORD.
          version = fin.readInt();
        } catch (Exception e) {
          throw new MDException(MDException.WRONG_DECRYPTION_PASSWORD, String.valueOf(e));
        }
        if (version != 4 && version != 5 && version != 6 && version != 7) {
          throw new MDException(MDException.WRONG_DECRYPTION_PASSWORD);
        }
      } else if (fileID.equals(PELNOVIA_ID)) {
        // not encrypted .. do nothing
        version = fin.readInt();
      } else {
        throw new Exception("Invalid data format or file corrupted");
      }

      // Each supported version uses its own reader, then gets the same tagging: native format, the
      // public metadata (empty for plain files) and the passphrase (null for plain files), so a
      // later save can re-encrypt with it.
      if (version == 4) {
        RootAccount rootAccount = (new MDV4DataReader()).readAccounts(fin);
        rootAccount.setDataFileFormat(FORMAT_MDNATIVE);
        rootAccount.setPublicMetaData(metaInfo);
        rootAccount.setEncryptionKey(passPhrase);
        return rootAccount;

      } else if (version == 5) {
        RootAccount rootAccount = (new MDV5DataReader()).readAccounts(fin);
        rootAccount.setDataFileFormat(FORMAT_MDNATIVE);
        rootAccount.setPublicMetaData(metaInfo);
        rootAccount.setEncryptionKey(passPhrase);
        return rootAccount;

      } else if (version == 6) {
        RootAccount rootAccount = (new MDV6DataReader()).readAccounts(fin);
        rootAccount.setDataFileFormat(FORMAT_MDNATIVE);
        rootAccount.setPublicMetaData(metaInfo);
        rootAccount.setEncryptionKey(passPhrase);
        return rootAccount;
      } else if (version == 7) {
        RootAccount rootAccount = (new MDV7DataReader()).readAccounts(fin);
        rootAccount.setDataFileFormat(FORMAT_MDNATIVE);
        rootAccount.setPublicMetaData(metaInfo);
        rootAccount.setEncryptionKey(passPhrase);
        return rootAccount;
      }

      // unsupported
      throw new Exception("Invalid data version number: "+version);

    } finally {
      // The caller's stream is closed on every exit path, including early returns and exceptions,
      // so callers must not reuse it.
      if (in!=null) {
        try {
          in.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Read accounts from a data file.
   *
   * @see #writeAccountsToFile
   * @see #readAccountsFromStream(InputStream,SecretKeyCallback)
   */
  public static RootAccount readAccountsFromFile(
    File accountFile, SecretKeyCallback pwCallback) throws Exception
  {
    String fileName = null;
    try {
      fileName = accountFile.getName();
      // getPath overwrites the name at once, so the source name passed on to the passphrase prompt
      // is the path; the name is only a fallback if getPath throws.
      fileName = accountFile.getPath();
    } catch (Exception e) {
      // ignored
    }

    FileInputStream unbuffered = new FileInputStream(accountFile);
    BufferedInputStream buffered = new BufferedInputStream(unbuffered,
      BUFFER_SIZE);

    RootAccount acct = readAccountsFromStream(fileName, 
	buffered, pwCallback);

    if (acct!=null) {
      acct.setDataFile(accountFile);

      // A file read in a non-native format loses its data-file link, so it is not treated as a
      // native file to save over; the account is then marked native for the next save.
      if (acct.getDataFileFormat() != FORMAT_MDNATIVE) {
        acct.setDataFile(null);
        acct.setDataFileFormat(FORMAT_MDNATIVE);
      }

      acct.sortAccounts();

      // Dirty flags are cleared after sorting, so the freshly loaded data counts as unmodified,
      // and doneLoading runs last.
      acct.resetDirtyFlags();
      // tell everybody we are done loading
      acct.doneLoading();

    }

    return acct;
  }


  /**
   * Encrypt some test data to make sure the encryption works.
   */
  public static final boolean checkEncryptionOK(RootAccount account) {
    byte[] encKey = account.getEncryptionKey();
    String cryptoLevel = account.getEncryptionLevel();

    // With no key the account is unencrypted and there is nothing to test.
    if (encKey==null) { return true; }

    // Mimics the encrypted file layout into a memory buffer using the account's cipher level; any
    // failure, including a null level, is caught and yields false.
    try {
      DataOutputStream testOut = new DataOutputStream(new ByteArrayOutputStream());
      testOut.writeUTF(ENC_PELNOVIA_ID);
      testOut.writeUTF(account.getPublicMetaData().writeToString());
      if (cryptoLevel.equals("3des")) {
        testOut = new DataOutputStream(KeyUtil.getHarderEncryptionStream(encKey, testOut));
      } else if (cryptoLevel.equals("aes128")) {
        testOut = new DataOutputStream(KeyUtil.getAES128EncryptionStream(encKey, testOut));
      } else {
        testOut = new DataOutputStream(KeyUtil.getEncryptionStream(encKey, testOut));
      }
      testOut.writeUTF(account.getPublicMetaData().writeToString());

      testOut.close();
    } catch (Exception e) {
      if (Main.DEBUG) {
        System.err.println("Error testing encryption: " + e);
        e.printStackTrace(System.err);
      }
      return false;      
    }
    return true;
  }

  // sort some files by date modified
  public static final void sortByDateModified(File[] files) {
    // After sorting, validateSort prints any adjacent pair still out of order to stderr but does
    // not change the array.
    quicksortAscending(files, 0, files.length-1);
    validateSort(files);
  }

  /** for debugging */
  private static void validateSort(File[] files) {
    if (files.length<=0) { return; }
    for (int i=1; i<files.length; i++) {
      if (files[i-1].lastModified() > files[i].lastModified()) {
        System.err.println("Error: "+files[i-1]+" is supposed to be after "+files[i]);
      }
    }
  }

  /** Quicksort array in ascending order based on last update time */
  private static void quicksortAscending(File[] files, int first, int last) {
    // Hoare-style scheme: the partition index is included in the left half, not excluded, which is
    // why the left call ends at pivIndex.
    if (first<last) {
      int pivIndex = partitionAscending(files, first, last);
      if (first<pivIndex) {
        quicksortAscending(files, first, pivIndex);
      }
      if (pivIndex+1<last) {
        quicksortAscending(files, pivIndex+1, last);
      }
    }  
  }
  private static final int partitionAscending(File[] files, int first, int last) {
    // The pivot is taken from the middle. Example with times [3,1,2]: pivot 1; last stops at index
    // 1 and first at 0; they swap to [1,3,2] and 0 is returned. Sorting [3,2] then gives [1,2,3].
    File pivot = files[(last + first) / 2];
    while ( first < last) {
      // Both scans stop at an element equal to the pivot, and the pivot itself is in range, so the
      // inner loops stay within the array.
      while ( pivot.lastModified() < files[last].lastModified() ) {
        last--;
      }
      while ( pivot.lastModified() > files[first].lastModified() ) {
        first++;
      }
      if ( first < last) {
        File temp = files[first];
        files[first]=files[last];
        files[last]=temp;
        first++;
        last--;
      }
    }
    return last;
  }

  

  // ============================= Writing to Files ========================

  // write to a temporary file first, then rename it on success
  // remove autosave file

  /**
   * Write accounts to a data file in an atomic manner.
   *
   * A temporary file is actually written then renamed if the write was
   * successful.  Also, an autosave file is removed if it already existed.
   *
   * @see #readAccountsFromFile
   * @see #writeAccountsToStream(RootAccount,OutputStream,int,TxnFilter)
   */
  public static void writeAccountsToFile(RootAccount account, File file, 
		int format, UserPreferences prefs) throws Exception {
	  writeAccountsToFile(account, file, format, prefs, null);
  }
  public static void writeAccountsToFile(RootAccount account, File file,
		int format, UserPreferences prefs, TxnFilter filter) 
	throws Exception
  {
	  writeAccountsToFile(account, file, format, prefs, filter, null);
  }
  public static void writeExportFile(RootAccount account, File file,
		  int format, UserPreferences prefs, TxnFilter filter,
		  PelnoviaUI mdUI) throws Exception {
	  BufferedOutputStream out = null; 
	  // Export writes straight to the target, with no backup, temporary file or autosave cleanup,
	  // and the done message uses the export text.
	  out = new BufferedOutputStream(new FileOutputStream(file));
	  try {
		  writeAccountsToStream(account, out, format, filter, mdUI, true);
	  } finally {
		  out.close();
	  }
  } 
  public static void writeAccountsToFile(RootAccount account, File file,
		int format, UserPreferences prefs, TxnFilter filter, 
		PelnoviaUI mdUI) 
	throws Exception
  {
	// make backup if necessary
	try {
		// A failed backup does not stop the save; it is only shown to the user. A null UI makes
		// the call throw, which the inner catch swallows.
		backupFileIfNecessary(file, prefs);
	} catch (Exception e2) {
		try {
		mdUI.showErrorMessage("Error making backup: "+e2);
		} catch (Throwable t) {} // don't care
	}

	// The temporary file sits in the same directory as the target, so the rename stays on one file
	// system; a failed write leaves the existing file untouched.
	File tmpFile = new File(file.getParent(), "_" + file.getName());
	BufferedOutputStream out = new BufferedOutputStream(
		new FileOutputStream(tmpFile));
	try {
		writeAccountsToStream(account, out, format, filter, mdUI, false);
	} finally {
		// The stream must be closed so all buffered bytes are flushed before the temporary file is
		// moved or copied.
		out.close();
	}

	// copy over new file, and then remove old
	// try to rename first, if that doesn't work then copy over
	if (!tmpFile.renameTo(file)) {
		copyFile(tmpFile, file);
		tmpFile.delete();
	}

	// Flags are reset only after the file is in place, so a failed write keeps the data marked as
	// changed.
	account.resetDirtyFlags();

	// delete autosave file, if it exists
	File autoSaveFile = new File(file.getParent(), 
	getAutoSaveFileName(file.getName()));
	if (autoSaveFile.exists()) {
		autoSaveFile.delete();
	}
    }

    /** Get the name to use for the autosave file. */
    public static String getAutoSaveFileName(String fileName) {
      // Appending "^" keeps the autosave next to its data file; writeAccountsToFile deletes it
      // after every successful save.
      return fileName+"^";
    }

    /** Save an autosave file, but don't disturb the current account file. */
    public static void saveAutoSaveFile(RootAccount currentAccount, 
    	StatusMonitor statusMon) {
      File theAccountFile = currentAccount.getDataFile();

      // An account never saved to a file has no autosave target, so nothing is written.
      if (theAccountFile == null) return;

      theAccountFile = new File(
        theAccountFile.getParent(), theAccountFile.getName() + "^");

      BufferedOutputStream out = null;

      try {

        // write to a temporary file first, then rename it on success
        File tmpFile = new File(theAccountFile.getParent(), 
          "_" + theAccountFile.getName());

        out = new BufferedOutputStream(
          new FileOutputStream(tmpFile));

        // Autosaves always use the native format without filter or UI; errors go to the status
        // monitor and are not thrown.
        writeAccountsToStream(currentAccount, out, FORMAT_MDNATIVE, null);
        out.close();

        if (!tmpFile.renameTo(theAccountFile)) {
          copyFile(tmpFile, theAccountFile);
          tmpFile.delete();
        }

      } catch (Exception e) {
        statusMon.setStatus("Error autosaving file: " + e);
        System.err.println("Problem saving autosave file.");
      } finally {
        if (out!=null) {
          try {
            out.close();
          } catch (Exception e2) {}
        }
      }
    }

  // ============================= Backups ========================

  private static CustomDateFormat backupDateFormat = new CustomDateFormat(
    "yyyy-mm-dd");


  private static File getBackupDir(File dataFile, final UserPreferences prefs) {
    File backupDir = dataFile.getParentFile();

    try {
      // The default is the data file's own folder; a configured folder is used only if it exists,
      // is a directory and is writable. Otherwise, or on any exception, the default stands.
      if (prefs.getBoolSetting("backup.location_selected",false)) {
        // get the currently configured backup location
        String backupDirStr = prefs.getSetting("backup.location", null);
        if (backupDirStr != null) {
          File tmpBackupDir = new File(backupDirStr);
          if (tmpBackupDir.exists() && tmpBackupDir.isDirectory() 
		&& tmpBackupDir.canWrite()) {
            backupDir = tmpBackupDir;
          } else {
            System.err.println("Cannot access selected backup "+
              "folder: " + tmpBackupDir.getAbsolutePath());
          }
        }
      }
    } catch (Exception e) {
      // cannot determine backup dir for some reason
      System.err.println("Unable to determine backup location: " + e);
      e.printStackTrace(System.err);
    }
    return backupDir;
  }

  private static File getBackupFile(File fromFile, UserPreferences prefs) {
    File backupDir = getBackupDir(fromFile, prefs);
    final String backupType = prefs.getSetting("backup.backup_type", "every_x_days");

    // check if backup type is "no_backup"
    if (backupType.equals("no_backup")) { return null; }

    Calendar cal = Calendar.getInstance();

    // The backup name is the data file name plus "-" and the formatted current date. Saves whose
    // formatted dates match share one name, and copyFile overwrites the earlier backup.
    return new File(backupDir, fromFile.getName() + "-" + 
      backupDateFormat.format(cal.getTime()));
  }

  /** Check to see if we should delete older backups. */
  private static void destroyOldBackups(File accountFile, UserPreferences prefs) {
    try {
      File backupDir = getBackupDir(accountFile, prefs);

      String[] allFiles = backupDir.list();
      // get a subset of backups that match our current file
      ArrayList backups = new ArrayList();
      for (int count=0; allFiles!=null && count<allFiles.length; count++) {
        // The match is a case-insensitive prefix of name plus "-", the same form getBackupFile
        // produces.
        if (allFiles[count].toUpperCase().startsWith(accountFile.getName().toUpperCase() + "-")) {
          backups.add(new File(backupDir, allFiles[count]));
        }
      }

      int maxSizeInt = prefs.getIntSetting("backup.destroy_number", 5);

      // delete older files
      Collections.sort(backups, new Comparator() {
        public int compare(Object o1, Object o2) {
          try {
            long f1mod = ((File)o1).lastModified();
            long f2mod = ((File)o2).lastModified();
            if (f1mod < f2mod) { return -1; }
            if (f1mod > f2mod) { return 1; }
            return 0;
          } catch (Throwable t) {
            return 0;
          }
        }
        public boolean equals(Object o1, Object o2) {
          return o1.equals(o2);
        }
      });
      // The list is sorted oldest first, so the first numExtra entries are the oldest. Example: 7
      // backups with a limit of 5 deletes the 2 oldest. A limit of 0 or less keeps all.
      if (maxSizeInt > 0 && maxSizeInt<backups.size()) {
        int numExtra = backups.size()-maxSizeInt;
        for (int i=0; i<numExtra; i++) {
          ((File)backups.get(i)).delete();
        }
      }
    } catch (Throwable t) {
      t.printStackTrace(System.err);
      System.err.println("Backup error: " + t);
    }
  }

  /**
   * Overwrites destFile. The finally block closes both streams again, swallowing errors, including
   * a null output stream when the source cannot be opened.
   */
  public static void copyFile(File srcFile, File destFile) throws Exception {
    FileInputStream fin = null;
    FileOutputStream fout = null;
    try {
      fin = new FileInputStream(srcFile);
      byte[] buf = new byte[1024*256];
      int r;
      fout = new FileOutputStream(destFile);
      while ((r=fin.read(buf))>=0) {
        fout.write(buf, 0, r);
      }
      fout.close();
      fin.close();
    } finally {
      try {
        fin.close();
      } catch (Throwable t) {}
      try {
        fout.close();
      } catch (Throwable t) {}
    }
  }

  public static void backupFileIfNecessary(File dataFile, 
	UserPreferences prefs) throws Exception
  {
    // With no existing data file, such as on a first save, there is nothing to back up.
    if (!dataFile.exists()) return;
	File backupFile = getBackupFile(dataFile, prefs);
    if (backupFile==null) return; // no backup necessary
	
    // Comparing canonical paths without case also catches a configured backup folder that resolves
    // to the data file's own path on a case-insensitive file system.
    if (backupFile.equals(dataFile) || 
	backupFile.getCanonicalPath().equalsIgnoreCase(
	dataFile.getCanonicalPath())) {
      // this is a serious error condition .. we don't want to erase
      // data, no matter what
      throw new Exception("Data file and backup file are the same: "+
	backupFile.getCanonicalPath());
    }
    copyFile(dataFile, backupFile);

    // Pruning runs only after a new backup was copied, so the fresh copy counts toward the limit.
    destroyOldBackups(dataFile, prefs);
  }

  /**
   * Command-line tool, taking the file path and then the passphrase. It skips the ID, prints the
   * metadata, decrypts with the passphrase bytes in the platform charset, and writes
   * "decrypted.md" to the working folder.
   */
  public static final void main(String[] argv) throws Exception {
    String file = argv[0];
    String password = argv[1];
    DataInputStream fin = new DataInputStream(
      new FileInputStream(file));
    fin.readUTF();
    StreamTable metaInfo = new StreamTable();
    metaInfo.readFrom(fin.readUTF());

    System.err.println("file metadata: "+metaInfo);

    fin = new DataInputStream(KeyUtil.getDecryptionStream(
      password.getBytes(), fin));

    DataOutputStream fout = new DataOutputStream(
      new FileOutputStream("decrypted.md"));
    // Writing the plain ID before the decrypted bytes, which begin with the version int,
    // reproduces the unencrypted layout that readAccountsFromStream accepts.
    fout.writeUTF(FileUtils.PELNOVIA_ID);
    byte[] buf = new byte[10000];
    int r;
    while ((r=fin.read(buf))>=0) {
      fout.write(buf,0,r);
    }
    fout.close();
  }

  /** Check to see if one byte array matches another. */
  public static final boolean byteArraysMatch(byte[] b1, byte[] b2, int length) {
    // Compares the first length bytes; an array shorter than length must match the other's length
    // too. Example: lengths 3 and 5 with length 4 give 3 against 4, so false.
    if (b1==null && b2==null) return true;
    if (b1==null || b2==null) return false;
    if (Math.min(b1.length,length)!=Math.min(b2.length,length)) return false;

    for (int i = Math.min(length, Math.min(b1.length,b2.length))-1; i>=0; i--) {
      if (b1[i] != b2[i]) return false;
    }
    return true;
  }

  /**
   * Holds the latest text and percent and sends both to the UI on every change; with a null UI
   * every update does nothing.
   */
  private static class SaveStatusMonitor implements StatusMonitor {
	private final PelnoviaUI _mdUI;
	private String _text;
	/**
	 * The percent starts just above zero so the first update already shows a progress value;
	 * writeAccountsToStream then raises it to 0.002.
	 */
	private double _percent = 0.001;
	SaveStatusMonitor(PelnoviaUI mdUI, boolean isExport) {
		_mdUI = mdUI;
		if (isExport) {
			_text = mdUI!=null ? mdUI.getStr("exporting_file") : "";
		} else {
			_text = mdUI!=null ? mdUI.getStr("saving_file") : "";
		}
		update();
	}
	public void setPercentComplete(float percentComplete) {
		_percent = percentComplete;
		update();
	}
	public void setStatus(String descriptiveText) {
		_text = descriptiveText;
		update();
	}
	private void update() {
		if (_mdUI!=null) {
			_mdUI.setStatus(_text, _percent);
		}
	}
  }
}
