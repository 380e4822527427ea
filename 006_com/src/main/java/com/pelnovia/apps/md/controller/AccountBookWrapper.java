/*
 * Wraps an AccountBook so that its settings and files live encrypted under a "safe" subfolder,
 * using a main key that is itself stored, encrypted by a passphrase-derived key, in a "key" file
 * in the book's root folder. doInitialLoad is the entry point: it reads or creates that key
 * record, builds the cipher, and installs the inner LocalStorageWrapper as the book's storage. It
 * then either loads the book normally or, when a legacy root account file exists, archives the
 * folder, moves attachments into encrypted storage, imports the legacy data and deletes the old
 * files. The storage class reads the shared cipher and keyInfo fields, so doInitialLoad must
 * succeed before any storage I/O.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ReportSpecManager;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileOpeningContext;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.security.SecretKeyCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

/** a wrapper for the AccountBook class that provides encrypted storage, external
 * file access, password manangement, legacy data file access and migration */
public class AccountBookWrapper {
  private static final boolean COMPRESS = false;
  private static final boolean ENCRYPT = true;
  /**
   * Used to encrypt the main key whenever the user has set no passphrase; the "userpass" flag in
   * keyInfo records which case applies.
   */
  private static final String DEFAULT_PASSPHRASE = "DEFAULT_PASSPHRASE_PLACEHOLDER";
  private static final String USE_USER_PASSWORD_KEY = "userpass";
  private static final String SAFE_SUBFOLDER_NAME = "safe";
  
  public static final String CRYPTO_LEVEL_KEY = "md.crypto_level";
  public static final String STORE_PINS_KEY = "store_passwords";
  public static final String PASSWD_CACHE_KEY = "gen.passwd_cache";
  public static final String STORE_PINS_PARAM = "store_passwords";

  /**
   * Name of the encrypted settings file inside the safe folder; the legacy archive filter also
   * skips entries with this name.
   */
  private static final String LOCAL_SETTINGS_FILENAME = "settings";
  private static final String IS_MASTER_NODE_KEY = "_is_master_node";
  private static final String USER_PASSWORD_HINT_KEY = "hint";
  /**
   * keyInfo entry holding the hex-encoded encrypted main key; the key file has the same name, so
   * the archive filter's check against this constant keeps the key file out of the zip.
   */
  private static final String ENCRYPTION_KEY_KEY = "key";
    
  private AccountBook book;
  private ReportSpecManager reportSpecManager = null;
  private StreamTable publicMetaInfo = new StreamTable();
  /**
   * Only read by getEncryptionLevel, which falls back to "des" when no crypto level is stored
   * here.
   */
  private SyncRecord storageInfo = new SyncRecord();
  /**
   * Held by setEncryptionKey and saveKeyInfo so key-record updates cannot interleave; saveKeyInfo
   * re-enters it from setEncryptionKey, which works because Java monitors are reentrant.
   */
  private Object encryptionKeyLock = new Object();
  private FileOpeningContext openingContext = null;
  private LocalStorageCipher.MDCipherLevel cipherLevel = LocalStorageCipher.MDCipherLevel.GOOD;
  /**
   * Set by doInitialLoad; every stream opened by LocalStorageWrapper passes through this cipher,
   * so it must not be null when storage is used.
   */
  private LocalStorageCipher cipher = null;
  private SecretKey key = null;
  /**
   * Passphrase that last unlocked or re-protected the key; setEncryptionKey(null, ...) stores null
   * here even though DEFAULT_PASSPHRASE is then in use.
   */
  private String passphrase = null;
  /**
   * Parsed contents of the key file; updates build a new record and swap it in rather than
   * mutating this one.
   */
  private SyncRecord keyInfo = new SyncRecord();
      
  AccountBookWrapper(AccountBook book) {
    this.book = book;
  }

  public AccountBook getBook() {
    return book;
  }
  
  /**
   * Creates one manager per wrapper on first use; synchronized so concurrent first callers share
   * the same instance.
   */
  public synchronized ReportSpecManager getReportSpecManager() {
    if (reportSpecManager!=null) {
      return reportSpecManager;
    }
    return (reportSpecManager = new ReportSpecManager(book));
  }
  
  /**
   * The context is cached on first call, so a callback passed on a later call is ignored.
   */
  private FileOpeningContext getOpeningContext(SecretKeyCallback callback) {
    if (openingContext!=null) {
      return openingContext;
    }
    return (openingContext = new FileOpeningContext(this, callback));
  }

  private boolean isLoaded = false;
  public synchronized boolean doInitialLoad(SecretKeyCallback callback) throws Exception {
    Syncer.DEBUG = Main.DEBUG;
    
    // isLoaded is set only after a full success, so a false return or an exception leaves the
    // wrapper able to retry.
    if (isLoaded) {
      return true;
    }

    File keyFile = new File(book.getRootFolder(), "key");

    // With no key file, keyInfo stays empty, keyString is null, and a fresh main key is generated
    // below.
    if (keyFile.exists()) {
      FileInputStream fin = new FileInputStream(keyFile);
      try {
        keyInfo.readSet(fin);
      } finally {
        fin.close();
      }
    }

    boolean needsPostCryptoMigration = false;
    String keyString = keyInfo.getString(ENCRYPTION_KEY_KEY, null);

    // First open: a random main key is encrypted with a key derived from DEFAULT_PASSPHRASE and
    // written to the key file, with userpass=false, before any data is encrypted with it.
    if (keyString==null) {
      SecretKey newKey = LocalStorageCipher.generateNewMainKey(cipherLevel);
      String newPassphrase = DEFAULT_PASSPHRASE;
      SecretKey metaKey = LocalStorageCipher.keyFromPassword(newPassphrase.toCharArray(), cipherLevel);
      LocalStorageCipher metaCipher = new LocalStorageCipher(metaKey, cipherLevel);
      SyncRecord newKeyInfo = new SyncRecord();
      // Existing entries are copied first so that any other fields already in the key record
      // survive the rewrite.
      newKeyInfo.putAll(keyInfo);

      
      newKeyInfo.put(ENCRYPTION_KEY_KEY, StringUtils.encodeHex(metaCipher.encryptBytes(newKey.getEncoded()),false));
      newKeyInfo.put(USE_USER_PASSWORD_KEY, false);
      IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile);
      cipher = new LocalStorageCipher(newKey, cipherLevel);
      keyInfo = newKeyInfo;
      passphrase = newPassphrase;
      key = newKey;
      
      needsPostCryptoMigration = true;
    }

    else {  //we have an existing key

      byte[] encryptedKeyBytes = StringUtils.decodeHex(keyString);

      String newPassphrase = DEFAULT_PASSPHRASE;
      // Only when userpass is set is the callback asked for a passphrase; it sees the book name
      // for internal storage or the folder's absolute path otherwise, plus any stored hint.
      if (keyInfo.getBoolean(USE_USER_PASSWORD_KEY,false)) {
        String dataName = AccountBookUtil.isWithinInternalStorage(book) ? book.getName() : book.getRootFolder().getAbsolutePath();
        newPassphrase = callback.getPassphrase(dataName, keyInfo.getString(USER_PASSWORD_HINT_KEY, null));
        if (newPassphrase==null) {
          //if no passphrase is returned, then the user has canceled password entry and we should abort file opening
          return false;
        }
      }
      // Decrypting the main key with the passphrase-derived key; any failure, such as a wrong
      // passphrase or a damaged record, becomes MDException 1004, and the passphrase field is not
      // updated.
      try {
        key = LocalStorageCipher.encryptionKeyFromBytesAndPassword(encryptedKeyBytes, newPassphrase.toCharArray(), cipherLevel);
        cipher = new LocalStorageCipher(key, cipherLevel);
      } catch (Exception e) {
        throw new MDException(1004, String.valueOf(e));
      }
      passphrase = newPassphrase;
    }
    
    // Storage is installed before either load branch so that migration and the book's own load
    // both read and write through the new cipher.
    LocalStorageWrapper storage = new LocalStorageWrapper(book, callback);
    book.setLocalStorage(storage);

    // The presence of the book's root account file in the root folder is what triggers the
    // one-time legacy migration.
    File legacyFile = new File(book.getRootFolder(), book.getRootAccountFile());
    if (legacyFile.exists()) {


      // The archive is a fresh file in the archive directory named from the book name with a
      // ".pelnovia.zip" extension; its folder is created if missing.
      File archiveFile = IOUtils.getUnusedFileNameWithBaseAndExtension(Common.getArchiveDirectory(), book.getName(), ".pelnovia.zip");
      archiveFile.getParentFile().mkdirs();
      ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(archiveFile));
      
      try {

        IOUtils.zipRecursively(zout, book.getRootFolder(), new FilenameFilter() {
          public boolean accept(File dir, String name) {
            
            if (name.equals(LOCAL_SETTINGS_FILENAME)) {
              return false;
            }


            if (name.equals(ENCRYPTION_KEY_KEY)) {
              return false;
            }


            return true;
          }
        });
      } catch (IOException e) {
        e.printStackTrace(System.err);
        // An archive failure aborts before any file is moved or deleted.
        throw new MDException("Unable to archive existing data");
      } finally {
        zout.close();
      }

      
      // Order matters: attachments are moved into encrypted storage, the book is marked as master,
      // old sync state is dropped, the book loads as master, and only then is the legacy file
      // imported; if the import fails, the method returns false before anything old is deleted.
      migrateFilesIntoProtection(storage);
            
      // This flag is what the non-legacy branch reads on later opens.
      book.getLocalStorage().put(IS_MASTER_NODE_KEY, true);
      book.getLocalStorage().save();
      
      //discard any previous sync state
      IOUtils.deleteFolder(new File(storage.getSafeFolder(), "tiksync"));

      book.doInitialLoad(true);
      
      System.err.println("loading legacy data file");
      if (!loadLegacyFile(legacyFile, getOpeningContext(callback))) {
        System.err.println("there was a problem loading the legacy data file.  bailing out");
        return false;
      }

      System.err.println("removing old format files and attachments (don't worry, they're zipped up in the archive folder)");

      legacyFile.delete();
      IOUtils.deleteFolder(new File(book.getRootFolder(), "attach"));
      IOUtils.deleteFolder(new File(book.getRootFolder(), "checkpt"));
      IOUtils.deleteFolder(new File(book.getRootFolder(), "data"));
      
      // indexOf > 0 matches names containing ".mdinternal" after the first character, e.g.
      // "a.mdinternal" is deleted but a name starting with ".mdinternal" is kept.
      File[] furtherFilesToDelete = book.getRootFolder().listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.indexOf(".mdinternal") > 0; 
        }});
      for (File f : furtherFilesToDelete) {
        f.delete();
      }
    }
    
    else {
      // Normal open: the master-node flag comes from the decrypted settings and defaults to true
      // when unset.
      book.doInitialLoad(book.getLocalStorage().getBoolean(IS_MASTER_NODE_KEY, true));
    }
    
    isLoaded = true;

    return true;
  }
  
  public boolean loadLegacyFile(File legacyFile, FileOpeningContext callback) throws Exception {
    // The finished-initial-load flag is cleared for the whole import and restored in finally, even
    // when reading fails or throws.
    book.setFinishedInitialLoad(false);
    try {
      Account newRoot = FileUtils.readAccountsFromFile(legacyFile, callback);

      // A null root means the legacy file could not be read; nothing is migrated and the caller
      // gets false.
      if (newRoot==null) {
        return false;
      }

      updateLegacyData();
      // After legacy data is converted, the syncer is forced to treat the local copy as the source
      // for resync.
      book.getSyncer().forceResyncFromLocal();
    } finally {
      book.setFinishedInitialLoad(true);    
    }
    
    return true;
  }

  //migrate existing files/folders that are not currently stored within MD's encrypted storage
  private void migrateFilesIntoProtection(LocalStorageWrapper storage) throws Exception {
    // Paths relative to the root folder that are copied into encrypted storage under the same
    // relative path.
    String[] thingsToProtect = {
      "attach",
    };
    
    System.err.println("migrating files into protected storage");
    for (String toProtect : thingsToProtect) {
      File f = new File(book.getRootFolder(), toProtect);
      migrateIntoProtection(f, storage, toProtect);
    }
  }

  /**
   * Recurses with a growing relative path, e.g. "attach" then "attach/x/y.jpg", so the safe folder
   * mirrors the original layout; a missing path is silently skipped.
   */
  private void migrateIntoProtection(File f, LocalStorageWrapper storage, String thingToProtect) throws Exception {
    if (!f.exists()) {
      return;
    }
    
    if (f.isDirectory()) {
      System.err.println("migrating folder "+thingToProtect+" into protected storage");
      for (String s : f.list()) {
        migrateIntoProtection(new File(f, s), storage, thingToProtect+"/"+s);
        
        //once the items have been migrated, we can remove the older/insecure files
        f.delete();
      }
    }
    
    else {  //it's a file
      System.err.print("migrating "+thingToProtect+" into protected storage... ");
      long bytes = 0;
      InputStream in = new FileInputStream(f);
      OutputStream out = null;
      try {
        // Writing through storage encrypts the copy, and gzips it as well when the name ends in
        // ".gz".
        out = storage.openFileForWriting(thingToProtect);
        bytes = IOUtils.copyStream(in, out);
        // The output is closed before the source is deleted so encrypted bytes are flushed first;
        // setting it to null stops finally from closing it again.
        out.close();
        out = null;
        //once the items have been migrated, we can remove the older/insecure files
        f.delete();
      } finally {
        if (in!=null) {
          in.close();
        }
        if (out!=null) {
          out.close();
        }
      }
      
      System.err.println("moved "+bytes+" bytes.");
    }
  }
  

  public StreamTable getPublicMetaInfo() {
    return publicMetaInfo;
  }
  public void setPublicMetaInfo(StreamTable newMetaInfo) {
    // A null table is replaced with an empty one so getPublicMetaInfo never returns null.
    if (newMetaInfo==null) {
      newMetaInfo = new StreamTable();
    }
    
    this.publicMetaInfo = newMetaInfo;
  }

  public void setEncryptionHint(String hint) throws IOException {
    SyncRecord newKeyInfo = new SyncRecord();
    newKeyInfo.putAll(keyInfo);
    
    // A null hint removes the entry rather than storing null.
    if (hint==null) {
      newKeyInfo.remove(USER_PASSWORD_HINT_KEY);
    } else {
      newKeyInfo.put(USER_PASSWORD_HINT_KEY, hint);
    }
    
    saveKeyInfo(newKeyInfo);
  }
  
  public String getEncryptionHint() {
    return keyInfo.getStr(USER_PASSWORD_HINT_KEY, null);
  }
  
  public String getEncryptionKey() {
    // The passphrase is returned only when a user passphrase protects the key; with the default
    // passphrase the caller gets null.
    return keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false) ? passphrase : null;
  }
  
  public String getEncryptionLevel() {
    return storageInfo.getString(CRYPTO_LEVEL_KEY, "des");
  }
    
  public void setEncryptionKey(String newPassphrase, String passphraseHint) throws Exception {
    synchronized (encryptionKeyLock) {
      // The local variable shadows the field; null selects DEFAULT_PASSPHRASE and records
      // userpass=false.
      String passphrase = newPassphrase==null ? DEFAULT_PASSPHRASE : newPassphrase;
      boolean userPassphrase = newPassphrase!=null;
  
      SecretKey metaKey = LocalStorageCipher.keyFromPassword(passphrase.toCharArray(), cipherLevel);
      LocalStorageCipher metaCipher = new LocalStorageCipher(metaKey, cipherLevel);
      SyncRecord newKeyInfo = new SyncRecord();
      newKeyInfo.putAll(keyInfo);
      // Only the main key is re-encrypted under the new passphrase; data files need no rewrite
      // because the main key itself is unchanged.
      newKeyInfo.put(ENCRYPTION_KEY_KEY, StringUtils.encodeHex(metaCipher.encryptBytes(key.getEncoded()),false));
      newKeyInfo.put(USER_PASSWORD_HINT_KEY, passphraseHint);
      newKeyInfo.put(USE_USER_PASSWORD_KEY, userPassphrase);
  
      saveKeyInfo(newKeyInfo);
      this.passphrase = newPassphrase;
    }
  }
    
  private void saveKeyInfo(SyncRecord newKeyInfo) throws IOException {
    synchronized (encryptionKeyLock) {
      File keyFile = new File(book.getRootFolder(), "key");
      // A non-empty existing key file is copied to "key.previous" before being overwritten;
      // keyInfo is replaced only after the write returns.
      if (keyFile.exists() && keyFile.length()>0) {
        IOUtils.copyFile(keyFile, new File(book.getRootFolder(), "key.previous"));
      }
      IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile);
      keyInfo = newKeyInfo;
    }
  }

  /** @return an AccountBookWrapper if the supplied file references a valid Pelnovia account book, null otherwise */
  public static AccountBookWrapper wrapperForFolder(File file) {
    // Returns null when the folder does not hold a valid book.
    AccountBook book = AccountBook.accountBookForFolder(file);
    if (book.isValid()) {
      return new AccountBookWrapper(book);
    } else {
      return null;
    }
  }
  
  public static AccountBookWrapper createWrapperForNewFolder(File file) {
    AccountBook book = AccountBook.accountBookForFolder(file);
    // The reverse of wrapperForFolder: null when a valid book already exists, otherwise the folder
    // is created and a wrapper returned.
    if (book.isValid()) {
      return null;  //the folder already exists and points to a valid account book
    } else {
      book.getRootFolder().mkdirs();
      return new AccountBookWrapper(book);
    }
  }
  
  public static AccountBookWrapper wrapperForName(String accountBookStr) {
    // Searches each internal container in order and returns the first valid book found, or null
    // when none matches.
    for (File f : AccountBookUtil.INTERNAL_FOLDER_CONTAINERS) {
      if (!AccountBook.isValidBookName(f, accountBookStr)) {
        //the book does not exist in this container folder  
      } else {
        AccountBook book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(f, accountBookStr));
        if (book.isValid()) {
          return new AccountBookWrapper(book);
        }
      }
    }
    return null;
  }
  
  public static AccountBookWrapper wrapperForName(File containerFolder, String accountBookStr) {
    // Unlike the single-argument form, this accepts any non-null book without checking isValid.
    if (AccountBook.isValidBookName(containerFolder, accountBookStr)) {
      AccountBook book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(containerFolder, accountBookStr));
      if (book!=null) {
        return new AccountBookWrapper(book);
      }
    }
    return null;
  }
  
  /**
   * Converts addresses, reports, budgets, tags, settings and cached passwords from legacy form,
   * then saves storage once at the end.
   */
  private void updateLegacyData() {
    System.err.println("updating from legacy data");

    AccountBook book = getBook();
    System.err.println("  migrating address book");

    book.getAddresses().loadFromLegacyData();

    System.err.println("  migrating reports/graphs");

    Legacy.updateLegacyReports(book);

    System.err.println("  migrating budgets");

    Legacy.updateLegacyBudgets(book);

    System.err.println("  migrating tags");

    new LegacyTxnTags(getBook()).upgradeFromLegacyData();

    System.err.println("  migrating settings");

    
    // The root account's sync info is copied into local storage as settings.
    book.getLocalStorage().putAll(book.getRootAccount().getSyncInfo());
    
    System.err.println("  migrating cached authentication");


    LocalStorage storage = book.getLocalStorage();
    // The legacy cache is a StreamTable string held as a root-account parameter; each entry moves
    // into the authentication cache and the parameter is then removed, while a parse error is
    // logged and leaves the parameter in place.
    String oldPasswdCache = book.getRootAccount().getParameter(PASSWD_CACHE_KEY);
    if (oldPasswdCache!=null) {
      try {
        StreamTable passwdCache = new StreamTable();
        passwdCache.readFrom(oldPasswdCache);
        for (String key : passwdCache.getKeyArray()) {
          storage.cacheAuthentication(key, passwdCache.getStr(key, null));
        }
        book.getRootAccount().removeParameter(PASSWD_CACHE_KEY);
      } catch (Exception e) {
        System.err.println("Error migrating password cache from pre-MD2015 storage: "+e);
      }
    }


    storage.save();
  }
  
  public String toString() {
    return book.getName();
  }
  
  /**
   * Only logs; no flag or field is changed.
   */
  public void resetDirtyFlags() {

    System.err.println("un-setting dirty flags");

  }

  /** local storage implementation that is protected with user passphrase */
  private class LocalStorageWrapper extends LocalStorage {
    
    /**
     * Lets put hand a full save to the background thread; each put schedules another save.
     */
    private Runnable wrapperSaver = new Runnable() {
      public void run() {
        save();
      }
    };
    
    /**
     * Creates the safe folder and loads any existing encrypted settings; the book used is the
     * outer wrapper's field.
     */
    LocalStorageWrapper(AccountBook book, SecretKeyCallback callback) throws Exception {
      getSafeFolder().mkdirs();
      reload();
    }
    
    @Override
    public void put(String key, Object value) {
      // Values are stored as strings, e.g. true becomes "true", which the getBoolean reads used
      // elsewhere accept.
      super.put(key, String.valueOf(value));
      Main.mainObj.getBackgroundThread().runOnBackgroundThread(wrapperSaver);
    }
    
    private File getSafeFolder() {
      return new File(book.getRootFolder(), SAFE_SUBFOLDER_NAME);
    }
    
    synchronized void reload() throws Exception {
      File localFile = new File(getSafeFolder(), LOCAL_SETTINGS_FILENAME);
      if (localFile.exists() && localFile.canRead()) {
        readSet(openFileForReading(LOCAL_SETTINGS_FILENAME));
      }
      
      // authenticationCache is rebuilt from the "_authentication" subset of what was just read.
      authenticationCache = getSubset("_authentication");

    }
    
    public synchronized boolean save() {
    
      // Saving works on a copy so that removing the authentication subset does not clear the
      // in-memory cache.
      SyncRecord settingsCopy = new SyncRecord();
      settingsCopy.putAll(this);
      
      // Cached authentication is persisted only when a user passphrase protects the key and the
      // store_passwords setting is true.
      if (keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false)  && getBoolean(STORE_PINS_KEY, false)) {
        settingsCopy.put("_authentication", authenticationCache);
      } else {
        settingsCopy.removeSubset("_authentication");
      }

      
      try {
        // Settings are serialized as UTF-8, then encrypted and written atomically by the override
        // below.
        writeToFileAtomically(settingsCopy.writeToString().getBytes("UTF8"), LOCAL_SETTINGS_FILENAME);
        return true;
      } catch (Exception e) {
        System.err.println("Unable to write local storage info: "+e);
        e.printStackTrace(System.err);
        return false;
      }
    }
    
    @Override
    public InputStream openFileForReading(String filename) throws Exception {
      // A ".gz" name means decrypt first, then decompress, the reverse of the write order of
      // compress then encrypt.
      boolean compress = filename.endsWith(".gz");
      
      InputStream in = new FileInputStream(new File(getSafeFolder(), filename));
      in = cipher.getDecryptStream(in);
      if (compress) {
         in = new GZIPInputStream(in);
      }
      
      return in;
    }
    
    @Override
    public OutputStream openFileForWriting(String filename) throws Exception {
      boolean compress = filename.endsWith(".gz");
      
      File f = new File(getSafeFolder(), filename);
      f.getParentFile().mkdirs();
      
      OutputStream out = new FileOutputStream(f);
      out = cipher.getEncryptStream(out);
      if (compress) {
         // The second argument enables sync flush, so flush pushes compressed bytes through to the
         // cipher stream.
         out = new GZIPOutputStream(out, true);
      }

      return out;
    }

    @Override
    public long writeToFile(String filename, InputStream dataToWrite) throws Exception
    {
      boolean compress = filename.endsWith(".gz");
      
      File f = new File(getSafeFolder(), filename);
      f.getParentFile().mkdirs();
      
      OutputStream out = new FileOutputStream(f);
      out = cipher.getEncryptStream(out);
      if (compress) {
         out = new GZIPOutputStream(out, true);
      }
      
      long bytes = 0;
      try 
      {
        // The caller's input stream is closed only when the copy succeeds; the output is always
        // closed.
        bytes = IOUtils.copyStream(dataToWrite, out);
        dataToWrite.close();
      } 
      finally 
      {
        out.close();
      }
      
      return bytes;
    }

    @Override
    public void writeToFileAtomically(byte[] bytesToWrite, String destinationFilename) throws Exception
    {
      boolean compress = destinationFilename.endsWith(".gz");
      
      // Encrypting into memory first means the atomic write receives complete ciphertext; the
      // buffer starts at the plaintext length.
      ByteArrayOutputStream bout = new ByteArrayOutputStream(bytesToWrite.length);
      OutputStream out = bout;
      out = cipher.getEncryptStream(bout);
      if (compress) 
      {
        out = new GZIPOutputStream(out, true);
      }
      
      out.write(bytesToWrite);
      // Closing before toByteArray flushes the trailing gzip and cipher bytes into the buffer.
      out.close();
      
      IOUtils.writeAtomically(bout.toByteArray(), new File(getSafeFolder(), destinationFilename));
    }


    @Override
    public long readFromFile(String filename, OutputStream sinkStream) throws Exception {
      boolean compress = filename.endsWith(".gz");
      
      InputStream in = new FileInputStream(new File(getSafeFolder(), filename));
      in = cipher.getDecryptStream(in);
      if (compress) {
         in = new GZIPInputStream(in);
      }

      long bytes;
      try {
        bytes = IOUtils.copyStream(in, sinkStream);
      } finally {
        in.close();
      }
      // The sink is closed only after a successful copy; if copying throws, it stays open.
      sinkStream.close();
      return bytes;
    }

    @Override
    public boolean exists(String filename) throws Exception {
      return new File(getSafeFolder(), filename).exists();
    }
    
    @Override
    public boolean isFolder(String filename) throws Exception {
      File f = new File(getSafeFolder(), filename);
      if (!f.exists()) {
        return false;
      }
      
      return f.isDirectory();
    }
    
    @Override
    public String[] listFiles(String folderPath) {
      File f = new File(getSafeFolder(), folderPath);
      if (!f.exists() || !f.isDirectory()) {
        return new String[0];
      }
      
      return f.list(new FilenameFilter() {
        public boolean accept(File dir, String name)
        {
          return !new File(dir, name).isDirectory();
        }});
    }
    
    @Override
    public String[] listSubfolders(String folderPath) {
      File f = new File(getSafeFolder(), folderPath);
      if (!f.exists() || !f.isDirectory()) {
        return new String[0];
      }
      
      return f.list(new FilenameFilter() {
        public boolean accept(File dir, String name)
        {
          return new File(dir, name).isDirectory();
        }});
    }
    
    @Override
    public boolean delete(String filename) {
      File f = new File(getSafeFolder(), filename);
      if (!f.exists()) {
        return false;
      }
      
      IOUtils.delete(f);
      return true;
    }
    
    @Override
    public void moveFile(String fromFileName, String toFileName) throws Exception {
      File from = new File(getSafeFolder(), fromFileName);
      File to = new File(getSafeFolder(), toFileName);
      File toParent = to.getParentFile();
      
      if (!toParent.exists()) {
        toParent.mkdirs();
      }
      
      // ATOMIC_MOVE makes Files.move throw AtomicMoveNotSupportedException when an atomic rename
      // is impossible, for example across file stores.
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    
    @Override
    public long getLastModified(String filename) {
      // File.lastModified returns 0 for a missing file.
      return new File(getSafeFolder(), filename).lastModified();
    }
  }
}
