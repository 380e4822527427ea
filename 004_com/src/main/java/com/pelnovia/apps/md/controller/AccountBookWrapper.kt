/*
 * Binds an AccountBook to its encrypted local storage, its key file, its sync folders and the
 * migration of old-format books. Loading runs in two steps that must come in order.
 * loadLocalStorage reads or creates the "key" file, recovers the main key with the default or a
 * user passphrase, and builds the cipher used by LocalFileStorage and LocalStorageWrapper.
 * loadDataModel then either migrates a root.mdinternal book or loads the book directly.
 * setSyncFolder wraps the sync folders with password-based ciphers read from that storage and
 * starts book syncing through DesktopBookSyncer, so it also needs the local storage loaded first.
 */
package com.pelnovia.apps.md.controller

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.pelnovia.model.LegacyTxnTags
import com.zaltaria.pelnovia.model.LocalStorage
import com.zaltaria.pelnovia.model.ReportSpecManager
import com.zaltaria.tiksync.SyncDelegate
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStatus
import com.zaltaria.tiksync.SyncStorage
import com.zaltaria.tiksync.Syncer
import com.zaltaria.util.CountingSource
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.io.AccountBookUtil
import com.pelnovia.apps.md.controller.io.FileOpeningContext
import com.pelnovia.apps.md.controller.io.FileUtils
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder
import com.pelnovia.apps.md.controller.sync.DocumentFolderSyncer
import com.pelnovia.apps.md.controller.sync.EncryptedSyncFolder
import com.pelnovia.apps.md.controller.sync.MDSyncCipher
import com.pelnovia.security.SecretKeyCallback
import com.pelnovia.security.SecretKeyVerifier
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.Charset
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.UUID
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipOutputStream
import javax.crypto.SecretKey
import kotlin.jvm.JvmStatic
import okio.BufferedSink
import okio.BufferedSource
import okio.CipherSink
import okio.CipherSource
import okio.GzipSink
import okio.GzipSource
import okio.Okio
import okio.Sink
import okio.Source

/**
 * Most state is filled lazily: storage, cipher, key and passphrase stay null until
 * loadLocalStorage succeeds. The members that dereference storage with !! must not run before
 * then. The loadedLocal and loadedModel flags make each load step take effect once per wrapper.
 */
class AccountBookWrapper(val book: AccountBook) {

  private var reportSpecManager: ReportSpecManager? = null

  var publicMetaInfo: StreamTable = StreamTable()
  private val storageInfo: SyncRecord = SyncRecord()

  /**
   * Assigned only through setSyncFolder. When syncing is enabled, it holds the EncryptedSyncFolder
   * wrapper rather than the folder the caller passed in.
   */
  var syncFolder: AbstractSyncFolder? = null
    private set

  /**
   * Handed to DocumentFolderSyncer after every sync. While syncing is enabled, it is wrapped with
   * the cipher built from secondarySyncEncryptionPassword.
   */
  private var secondarySyncFolder: AbstractSyncFolder? = null
  private val encryptionKeyLock = Any()

  /**
   * Created by the first getOpeningContext call and then reused. The callback given on that first
   * call is kept, and callbacks passed later are ignored.
   */
  private var openingContext: FileOpeningContext? = null

  /**
   * The same level is used for deriving meta keys from passphrases, generating main keys and
   * checking passphrases. A key file written at one level can only be read back at that level.
   */
  private val cipherLevel: LocalStorageCipher.MDCipherLevel = LocalStorageCipher.MDCipherLevel.GOOD

  /**
   * Every encrypted read or write in LocalFileStorage dereferences this with !!. No file in the
   * safe folder can be opened before loadLocalStorage has set it.
   */
  private var cipher : LocalStorageCipher? = null

  private var storage: LocalStorageWrapper? = null

  /**
   * The main data key. Files in the safe folder are encrypted with this key, while the passphrase
   * only protects the copy of it stored in the key file.
   */
  private var key: SecretKey? = null
  /**
   * The passphrase that unlocked the main key: DEFAULT_PASSPHRASE or the user's passphrase.
   * setEncryptionKey sets it to null when reverting to the default.
   */
  private var passphrase: String? = null
  /**
   * Parsed contents of the "key" file. It is never edited in place: each change builds a copy and
   * swaps it in through saveKeyInfo.
   */
  private var keyInfo = SyncRecord()

  /**
   * Read only by resetSyncInfoIfNecessary, which strips the sync identifiers when this flag is
   * set.
   */
  var uUIDResetFlag = false

  private var loadedLocal = false
  private var loadedModel = false

  /**
   * Answers true both when storage is not yet loaded and when no value is stored, so a new or
   * unloaded book counts as the master node.
   */
  fun isMasterSyncNode(): Boolean {
    return storage?.getBoolean(IS_MASTER_NODE_KEY, true) ?: true
  }

  /**
   * The value goes through LocalStorageWrapper.put, which also queues a background save when
   * Main.mainObj exists.
   */
  fun setIsMasterSyncNode(newIsMasterSyncNode: Boolean) {
    storage!!.put(IS_MASTER_NODE_KEY, newIsMasterSyncNode)
  }

  /**
   * Writes zero bytes through the encrypting writeToFileAtomically, so the marker file exists in
   * the safe folder afterwards. Storage must already be loaded.
   */
  fun setNeedsResetFromSyncFolder() {
    storage!!.writeToFileAtomically(byteArrayOf(), Syncer.FORCE_PULL_RESYNC_FILE)
  }

  /**
   * Syncing counts as enabled only for a non-null folder whose syncTypeID is not "none". Only then
   * are both folders wrapped in EncryptedSyncFolder. Otherwise they are stored as given, and
   * updateSyncState decides only on whether syncFolder is null.
   */
  fun setSyncFolder(newSyncFolder: AbstractSyncFolder?, secondarySyncFolder: AbstractSyncFolder?) {
    // The parameters are shadowed as vars so they can be replaced by their encrypted wrappers
    // before being stored.
    @Suppress("NAME_SHADOWING") var newSyncFolder = newSyncFolder
    @Suppress("NAME_SHADOWING") var secondarySyncFolder = secondarySyncFolder
    val isSyncingEnabled = (newSyncFolder != null && newSyncFolder.syncTypeID != "none")
    if (isSyncingEnabled) {
      // when syncing, the secondary folder is wrapped with its own encryption as well
      if (secondarySyncFolder != null) {
        // The secondary folder uses the secondary password while the primary folder uses
        // getSyncEncryptionPassword. The two differ once setSyncEncryptionPassword stores a new
        // primary while an older migrated key is still kept.
        secondarySyncFolder = EncryptedSyncFolder(
          secondarySyncFolder,
          MDSyncCipher.getSyncCipher(secondarySyncEncryptionPassword)
        )
      }

      val newEncryptedSyncFolder = EncryptedSyncFolder(
        newSyncFolder!!,
        MDSyncCipher.getSyncCipher(getSyncEncryptionPassword())
      )
      // Parent folders are created through the encrypted wrapper before it replaces the plain
      // folder.
      newEncryptedSyncFolder.createParents()
      newSyncFolder = newEncryptedSyncFolder
    }
    this.syncFolder = newSyncFolder
    this.secondarySyncFolder = secondarySyncFolder

    // This must run after both fields are assigned, because the post-sync step in
    // DesktopBookSyncer reads secondarySyncFolder at sync time.
    updateSyncState()
  }

  fun setSyncFolder(newSyncFolder: AbstractSyncFolder?) {
    setSyncFolder(newSyncFolder, null)
  }

  /**
   * A non-null folder starts book syncing with a fresh DesktopBookSyncer and the current
   * master-node flag on every call. A null folder stops syncing.
   */
  private fun updateSyncState() {
    val folderToUse = syncFolder
    if (folderToUse != null) {
      book.startSyncing(folderToUse, DesktopBookSyncer(), isMasterSyncNode())
    } else {
      book.stopSyncing()
    }
  }

  /**
   * Reads netsync.synckey and falls back to the secondary password when it is absent. With no
   * primary stored, both accessors therefore return the same value.
   */
  fun getSyncEncryptionPassword(): String? {
    synchronized(this) {
      return storage!!.getString(NETSYNC_ENCRYPT_KEY_KEY, secondarySyncEncryptionPassword)
    }
  }

  val secondarySyncEncryptionPassword: String?
    get() {
      synchronized(this) {
        val localStorage = storage!!
        // Lookups run in order and the first non-null wins: the migrated key through getStr, then
        // the migrated key through getString, then the primary key through getStr. The result is
        // null when none is set.
        var value = localStorage.getStr(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, null)
        if (value == null) {
          value = localStorage.getString(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, null)
          if (value == null) {
            value = localStorage.getStr(NETSYNC_ENCRYPT_KEY_KEY, null)
          }
        }
        return value
      }
    }

  fun setSyncEncryptionPassword(newSyncPassword: String) {
    synchronized(this) {
      // Both old values are read before the put, because afterwards the primary lookup returns the
      // new password.
      val oldSecondaryPassword = secondarySyncEncryptionPassword
      val oldPrimaryPassword = getSyncEncryptionPassword()
      // Example: old primary "a" and migrated key "a" are equal, so the migrated entries are
      // removed. After the put, the secondary lookup falls through to netsync.synckey and yields
      // the new password. If the migrated key were "x" instead, it would be kept and the secondary
      // would stay "x".
      if (oldSecondaryPassword != null && oldPrimaryPassword != null &&
          oldSecondaryPassword == oldPrimaryPassword
      ) {
        // if the secondary password was the same as the primary password, we no
        // longer need to keep it
        val localStorage = storage!!
        localStorage.remove(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY)
        localStorage.remove(NETSYNC_OVERWRITTEN_ENCRYPT_KEY_KEY)
      }
      storage!!.put(NETSYNC_ENCRYPT_KEY_KEY, newSyncPassword)
    }
  }

  /**
   * Applies the same test as setSyncFolder, but to the stored folder, which may be the encrypted
   * wrapper.
   */
  val isSyncingEnabled: Boolean
    get() = (syncFolder != null) && (syncFolder!!.syncTypeID != "none")

  /**
   * Lazily creates and caches the context; see openingContext.
   */
  private fun getOpeningContext(callback: SecretKeyCallback?): FileOpeningContext {
    if (openingContext != null) {
      return openingContext!!
    } else {
      val context = FileOpeningContext(this, callback)
      this.openingContext = context
      return context
    }
  }

  /**
   * The delegate passed to book.startSyncing. Pre-sync does nothing. Post-sync runs the
   * document-folder syncer with the folder just synced and the wrapper's current secondary folder.
   * It always asks for attachments to be synced and txn files to be kept, and forwards status
   * changes to the book.
   */
  private inner class DesktopBookSyncer : SyncDelegate {

    override fun performPreSyncProcessing(
      syncStorage: SyncStorage,
      syncFolder: SyncFolder
    ) {
    }

    override fun performPostSyncProcessing(
      syncStorage: SyncStorage,
      syncFolder: SyncFolder
    ) {
      // The cast throws ClassCastException if the sync engine hands back a folder that is not an
      // AbstractSyncFolder.
      oldSyncer.performSyncing(
        syncFolder as AbstractSyncFolder,
        secondarySyncFolder
      )
    }

    override fun shouldSyncAttachments(): Boolean {
      return true
    }

    override fun shouldKeepTxnFiles(): Boolean {
      return true
    }

    override fun syncStatusChanged(status: SyncStatus) {
      book.notifySyncingUpdated(status)
    }

    /**
     * Each DesktopBookSyncer gets its own DocumentFolderSyncer. Because updateSyncState builds a
     * new delegate on every call, no syncer instance is shared between sync sessions.
     */
    private val oldSyncer: DocumentFolderSyncer = DocumentFolderSyncer(this@AccountBookWrapper)
  }

  /**
   * Returns true at once when already loaded. Returns false only when a user passphrase is
   * required and the callback is null or yields no passphrase. Throws MDException 1004 when the
   * stored key cannot be unwrapped. loadedLocal is set only at the very end, so any failed attempt
   * can be retried.
   */
  @Synchronized
  fun loadLocalStorage(callback: SecretKeyCallback?): Boolean {
    // Runs on every call, including calls that return early because storage is already loaded.
    Syncer.DEBUG = Main.DEBUG

    if (loadedLocal) {
      return true
    }

    System.err.println("loading dataset: " + book.rootFolder.absolutePath)

    // encrypted storage for book-specific, persistent values
    val keyFile = File(book.rootFolder, "key")

    // load the key file, if present... create the local storage, which is a combination
    // of an encrypted database with some non-encrypted local preferences
    var needsPostCryptoMigration = false
    if (keyFile.exists()) {
      // The whole key file is parsed into keyInfo. Once it has been read, any key.previous backup
      // left by an interrupted saveKeyInfo is deleted.
      Okio.buffer(Okio.source(keyFile)).use { fin  -> keyInfo.readSet(fin) }
      val prevKeyFile = File(book.rootFolder, "key.previous")
      if (prevKeyFile.exists()) {
        prevKeyFile.delete()
      }
    }
    // Holds the main key, encrypted with the passphrase-derived meta key and hex-encoded.
    val keyString: String? = keyInfo.getString(ENCRYPTION_KEY_KEY, null)

    // The existing keyInfo entries are copied first, so other entries in a key file that lacks a
    // key survive. The new main key is wrapped with a meta key derived from the default
    // passphrase, so the user-password flag is written as false.
    if (keyString == null) {
      // nonexistent file or parameter: generate a new main key and store it,
      // encrypted with the default passphrase
      val newKey = LocalStorageCipher.generateNewMainKey(cipherLevel)

      val newPassphrase = DEFAULT_PASSPHRASE
      val passphraseCharArray = newPassphrase.toCharArray()
      val metaKey = LocalStorageCipher.keyFromPassword(passphraseCharArray, cipherLevel)
      val metaCipher = LocalStorageCipher(metaKey, cipherLevel)
      val newKeyInfo = SyncRecord()
      newKeyInfo.putAll(keyInfo)
      newKeyInfo.put(
        ENCRYPTION_KEY_KEY,
        StringUtils.encodeHex(metaCipher.encryptBytes(newKey.encoded), false)
      )
      newKeyInfo.put(USE_USER_PASSWORD_KEY, false)

      // write the file back, creating our local storage object
      val keyFileData = newKeyInfo.writeToString()
      // The key file is written before any field is assigned. If the write throws, key and cipher
      // stay unset and loadedLocal stays false.
      IOUtils.writeAtomically(keyFileData, keyFile)

      this.cipher = LocalStorageCipher(newKey, cipherLevel)
      this.keyInfo = newKeyInfo
      this.passphrase = newPassphrase
      this.key = newKey
      needsPostCryptoMigration = true
    } else {
      // load key details from pre-existing key file
      val encryptedKeyBytes = StringUtils.decodeHex(keyString)
      // When the flag is absent, the default passphrase is used.
      val usePassword = keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false)
      val newPassphrase = if (usePassword) {
        // The label shown with the prompt is the book name for books in internal storage and the
        // full folder path otherwise.
        val dataName: String = if (AccountBookUtil.isWithinInternalStorage(book)) {
          book.getName()
        } else {
          book.rootFolder.absolutePath
        }
        // The verifier is installed before asking, so the callback can test candidate passphrases
        // against the stored key. A null callback or a null answer returns false before anything
        // is loaded.
        callback?.setVerifier(PassphraseVerifier(encryptedKeyBytes))
        callback?.getPassphrase(dataName, keyInfo.getString(USER_PASSWORD_HINT_KEY, null))
        ?: return false

      } else {
        // otherwise use the default (non-user-defined) password
        DEFAULT_PASSPHRASE
      }
      // Any failure while unwrapping or building the cipher becomes MDException 1004 carrying the
      // cause's text. This includes a passphrase that does not match.
      try {
        val newCipher = newPassphrase.toCharArray()
        val loadedKey = LocalStorageCipher.encryptionKeyFromBytesAndPassword(
          encryptedKeyBytes,
          newCipher,
          cipherLevel
        )
        this.key = loadedKey
        this.cipher = LocalStorageCipher(loadedKey, cipherLevel)
      } catch (e: Exception) {
        throw MDException(1004, e.toString())
      }
      // The passphrase is recorded only after the key has been unwrapped successfully.
      this.passphrase = newPassphrase
    }

    // write to the local storage
    val fileStorage = LocalFileStorage("")
    // Deletes and recreates the book's temporary folder and safe/tmp on every fresh load.
    fileStorage.cleanTemporaryFiles()
    // The wrapper's init reads the encrypted settings file, which needs the cipher set above. The
    // cipher must therefore be assigned before this construction.
    val wrapper = LocalStorageWrapper(book, fileStorage, callback)
    this.storage = wrapper
    book.setLocalStorage(wrapper)
    loadedLocal = true
    return true
  }

  /**
   * When the flag is set, this assigns a new random file id and removes the sync identifiers from
   * both local storage and the root account, then marks this node as master. Local storage is
   * saved explicitly here; the root account changes are not saved by this method.
   */
  fun resetSyncInfoIfNecessary() {
    if (uUIDResetFlag) {
      // we're loading an archive data file.  we need to reset the sync UUID
      System.err.println("loading archive file. resetting sync uuid")
      val localStorage: LocalStorageWrapper = storage!!
      localStorage.put("netsync.dropbox.fileid", UUID.randomUUID())
      localStorage.remove("netsync.sync_type")
      localStorage.remove("netsync.subpath")
      localStorage.remove("netsync.dropbox_enabled")
      localStorage.remove("netsync.synckey")
      localStorage.remove("ext.netsync.settings")
      localStorage.remove("netsync.guid")
      localStorage.remove("migrated.netsync.dropbox.fileid")
      localStorage.remove("migrated.netsync.synckey")
      setIsMasterSyncNode(true)

      // Each put has only queued a background save when Main.mainObj exists. This call writes the
      // settings synchronously.
      localStorage.save()

      // also remove the sync info from the root account
      val root = book.rootAccount
      if (root != null) {
        root.removeParameter("netsync.dropbox.fileid")
        root.removeParameter("netsync.sync_type")
        root.removeParameter("netsync.subpath")
        root.removeParameter("netsync.dropbox_enabled")
        root.removeParameter("netsync.synckey")
        root.removeParameter("ext.netsync.settings")
        root.removeParameter("netsync.guid")
        root.removeParameter("migrated.netsync.dropbox.fileid")
        root.removeParameter("migrated.netsync.synckey")
      }
    }
  }

  /**
   * Returns true at once when already loaded. It returns false only when reading the legacy file
   * fails, and loadedModel stays false then.
   */
  @Synchronized
  fun loadDataModel(callback: SecretKeyCallback?): Boolean {
    if (loadedModel) {
      return true
    }

    // The result is not checked. When loading returns false, storage is still null and the next
    // line throws IllegalStateException.
    loadLocalStorage(callback)

    val localStorage = this.storage ?: throw IllegalStateException("Attempting to load Pelnovia data model before local storage initialised")

    // look for root.mdinternal file
    val legacyFile = File(this.book.rootFolder, "root.mdinternal")
    // Legacy migration order: zip the old folder into the archive directory, move attachments into
    // encrypted storage, save settings, drop any old safe/tiksync folder, load the book, read the
    // flat file, verify, and finally delete the old files. A failure while archiving throws before
    // any data has been moved.
    if (legacyFile.exists()) {
      // legacy books are treated as "master" nodes from here on
      setIsMasterSyncNode(true)

      // legacy root.mdinternal file system...
      // save an archive of the legacy base folder
      val archiveFile = IOUtils.getUnusedFileNameWithBaseAndExtension(Common.getArchiveDirectory(), book.getName(), ".pelnovia.zip")

      // make sure the parent dir is created before attempting to save to the file
      archiveFile.parentFile.mkdirs()

      val zout = ZipOutputStream(FileOutputStream(archiveFile))
      try {
        // The filter returns true to include an entry. It judges by name alone, so entries named
        // "key" or "settings" are left out.
        IOUtils.zipRecursively(zout, book.rootFolder) { dir : File, name: String ->
          // don't archive "settings" and "key" -- cypher data
          !(name == "key" || name == "settings")
        }
      } catch (e: IOException) {
        e.printStackTrace(System.err)
        throw MDException("Unable to archive existing data")
      } finally {
        // Closed in finally, so the archive stream is released even when zipping fails.
        zout.close()
      }

      // first, migrate any files (such as attachments) to the encrypted, compressed protection
      migrateFilesIntoProtection(localStorage)

      // and preemptively save our local storage onto disk
      localStorage.save()

      // if there's an existing sync folder, it's going to have old-fashioned data.  delete it
      IOUtils.deleteFolder(File(localStorage.safeFolder, "tiksync"))
      // loadLegacyFile later dereferences book.syncer with !!.
      book.doInitialLoad(isMasterSyncNode())

      // now, read in the legacy flat file format
      val success =
        loadLegacyFile(legacyFile, getOpeningContext(callback))
      // On failure the old files and the archive stay in place, but attachments already moved into
      // protected storage remain there.
      if (!success) {
        // failed to load the legacy data file!
        System.err.println("there was a problem loading the legacy data file.  bailing out")
        return false
      }
      book.performPostLoadVerification()

      // all done.  remove the old files
      System.err.println("removing old format files and attachments (don't worry, they're zipped up in the archive folder)")
      legacyFile.delete()
      IOUtils.deleteFolder(File(book.rootFolder, "attach"))
      IOUtils.deleteFolder(File(book.rootFolder, "checkpt"))
      IOUtils.deleteFolder(File(book.rootFolder, "data"))
      // indexOf > 0 matches names that contain ".mdinternal" after their first character. For
      // example, "root.mdinternal.bak" matches while ".mdinternal" alone does not.
      val possibleToDelete = book.rootFolder.listFiles { dir, name -> name.indexOf(".mdinternal") > 0 }
      if (possibleToDelete != null) {
        for (f in possibleToDelete) {
          f.delete()
        }
      }

    } else {
      book.doInitialLoad(isMasterSyncNode())

      // verify changes
      book.performPostLoadVerification()
    }
    loadedModel = true
    return true
  }

  /**
   * update ourselves from a legacy file.  if this method succeeds, the calling
   * program should archive the file and delete it.

   * @param legacyFile      the file (along with attachments if any) to load
   * @param callback        the decrypt context, so all info necessary to decrypt this file is available
   * @return                true if successful, false otherwise
   */
  fun loadLegacyFile(legacyFile: File?, callback: FileOpeningContext?): Boolean {
    // The FileOpeningContext doubles as the SecretKeyCallback. If storage is already loaded, this
    // call does nothing.
    loadLocalStorage(callback)

    // The finally block restores the finished flag to true whether the read returns null, succeeds
    // or throws.
    book.setFinishedInitialLoad(false)
    try {
      val account = FileUtils.readAccountsFromFile(legacyFile, callback)
      if (account == null) {
        // some problem with the file
        return false
      }
      book.performPostLoadVerification()
      updateLegacyData()
      // After the migrated data is in place, a full resync is forced from the local copy.
      book.syncer!!.forceResyncFromLocal()
    } finally {
      book.setFinishedInitialLoad(true)
    }
    return true
  }

  /**
   * Only the "attach" tree is migrated. Each file is re-written encrypted under the same relative
   * path.
   */
  @Throws(IOException::class)
  private fun migrateFilesIntoProtection(storage: LocalStorageWrapper) {
    // audit/attachment files
    val thingsToProtect = arrayOf("attach")
    System.err.println("migrating files into protected storage")
    for (toProtect in thingsToProtect) {
      val f = File(book.rootFolder, toProtect)
      migrateIntoProtection(f, storage, toProtect)
    }
  }

  /**
   * Recursion builds relative names such as "attach/sub/file.jpg". Each file is streamed through
   * the encrypting writeFile and the original is deleted. Deleting a directory only succeeds once
   * it is empty, so the attempt after each child succeeds only after the last one.
   */
  @Throws(IOException::class)
  private fun migrateIntoProtection(f: File, storage: LocalStorageWrapper, thingToProtect: String) {
    if (!f.exists()) {
      return
    }
    if (f.isDirectory) {
      // iterate down the tree
      System.err.println("migrating folder " + thingToProtect + " into protected storage")
      val ss = f.list()
      for (s in ss) {
        migrateIntoProtection(
          File(f, s),
          storage,
          thingToProtect + "/" + s
        )
        f.delete()
      }
    } else {
      System.err.print("migrating $thingToProtect into protected storage... ")
      CountingSource(Okio.source(f)).use { countIn ->
        storage.writeFile(thingToProtect, Okio.buffer(countIn))
        f.delete()
      }
      System.err.println("done")
    }
  }

  val encryptionHint: String?
    get() = this.keyInfo.getStr(USER_PASSWORD_HINT_KEY, null)

  /**
   * Copies keyInfo, sets or removes the hint, then persists the copy. keyInfo itself changes only
   * after saveKeyInfo has written the file.
   */
  fun setEncryptionHint(hint: String?) {
    val newKeyInfo = SyncRecord()
    newKeyInfo.putAll(keyInfo)
    if (hint == null) {
      newKeyInfo.remove(USER_PASSWORD_HINT_KEY)
    } else {
      newKeyInfo.put(USER_PASSWORD_HINT_KEY, hint)
    }
    saveKeyInfo(newKeyInfo)
  }

  /**
   * Exposes the passphrase only while a user password is in force. Otherwise it returns null, so
   * the default passphrase never leaves this class through here.
   */
  val encryptionKey: String?
    get() = if (keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false)) { passphrase } else { null }

  val encryptionLevel: String?
    get() {
      return storageInfo.getString(CRYPTO_LEVEL_KEY, "des")
    }

  /**
   * Re-wraps the same main key under a new passphrase, and data files are left untouched. A null
   * passphrase reverts to the default with the user flag false. The key must already be loaded, or
   * key!! throws.
   */
  fun setEncryptionKey(newPassphrase: String?, passphraseHint: String?) {
    synchronized(encryptionKeyLock) {
      val passphrase = newPassphrase ?: DEFAULT_PASSPHRASE
      val userPassphrase = newPassphrase != null
      val passphraseCharArray = passphrase.toCharArray()
      val metaKey: SecretKey = LocalStorageCipher.keyFromPassword(passphraseCharArray, cipherLevel)
      val metaCipher = LocalStorageCipher(metaKey, this.cipherLevel)
      val newKeyInfo = SyncRecord()
      newKeyInfo.putAll(keyInfo)
      newKeyInfo.put(
        ENCRYPTION_KEY_KEY,
        StringUtils.encodeHex(metaCipher.encryptBytes(this.key!!.encoded), false)
      )
      newKeyInfo.put(USER_PASSWORD_HINT_KEY, passphraseHint)
      newKeyInfo.put(USE_USER_PASSWORD_KEY, userPassphrase)
      saveKeyInfo(newKeyInfo)
      this.passphrase = newPassphrase
    }
  }

  /**
   * The non-empty key file is copied to key.previous before writing and the copy is deleted only
   * after the atomic write. If the write throws, the backup stays and keyInfo keeps its old value.
   * The next loadLocalStorage deletes that backup after reading the key file.
   */
  private fun saveKeyInfo(newKeyInfo: SyncRecord) {
    synchronized(encryptionKeyLock) {
      // write it to disk, making a backup in the meantime
      val keyFile = File(this.book.rootFolder, "key")
      val previousKeyFile = File(this.book.rootFolder, "key.previous")
      // make a backup of the previous key, if it exists
      if (keyFile.exists() && keyFile.length() > 0) {
        IOUtils.copyFile(keyFile, previousKeyFile)
      }
      IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile)
      // no error, so remove the previous
      if (previousKeyFile.exists()) {
        previousKeyFile.delete()
      }
      keyInfo = newKeyInfo
    }
  }

  /**
   * Moves data stored in the old flat-file model into the current structures. It ends by copying
   * the root account's sync info and cached authentication into local storage. book.localStorage
   * must already be set, which loadLocalStorage does.
   */
  private fun updateLegacyData() {
    System.err.println("updating from legacy data")
    val book = this.book

    // migrate address book
    System.err.println("  migrating address book")
    book.addresses.loadFromLegacyData()

    // migrate report and graph specs
    System.err.println("  migrating reports/graphs")
    Legacy.updateLegacyReports(book)

    // migrate budgets
    System.err.println("  migrating budgets")
    Legacy.updateLegacyBudgets(book)

    // migrate transaction tags
    System.err.println("  migrating tags")
    val legacy = LegacyTxnTags(book)
    legacy.upgradeFromLegacyData()

    // migrate settings
    System.err.println("  migrating settings")
    val localStorage = book.localStorage!!
    localStorage.putAll(book.rootAccount.getSyncInfo())

    // migrate password cache
    System.err.println("  migrating cached authentication")
    val passwordCacheStr = book.rootAccount.getParameter("gen.passwd_cache")
    if (passwordCacheStr != null) {
      try {
        val passwordCache = StreamTable()
        passwordCache.readFrom(passwordCacheStr)
        // Each entry of the parsed table is cached as one authentication. The parameter is removed
        // only when every entry succeeded. Errors are logged and do not abort the migration.
        for (key in passwordCache.keyArray) {
          localStorage.cacheAuthentication(key, passwordCache.getStr(key, null))
        }
        book.rootAccount.removeParameter("gen.passwd_cache")
      } catch (e: Exception) {
        System.err.println("Error migrating password cache from pre-MD2015 storage: $e")
      }
    }

    // save settings
    localStorage.save()
  }

  override fun toString(): String {
    return book.name
  }

  fun resetDirtyFlags() {
    System.err.println("un-setting dirty flags")
  }

  /**
   * Moves the book from its provisional folder to an unused name in the same parent folder. The
   * name must not be null.
   */
  fun promoteFromProvisionalFile(name: String?) {
    // move from a temporary folder to a permanent folder in our parent
    val permFolder = AccountBook.getUnusedFileNameWithBase(book.rootFolder.parentFile, name!!)
    book.moveToFolder(permFolder)
  }

  private fun copyFolderToDecryptedStore(folderPath: String, exportDir: File) {
    val targetFolder = File(exportDir, folderPath)
    targetFolder.mkdirs()
    val storage = storage!!
    val fileList = storage.listFiles(folderPath)
    for (file in fileList) {
      val outputFile = File(targetFolder, file)
      System.err.println("dumping " + file + " from folder " + folderPath + " to file " + outputFile.absolutePath)
      try {
        FileOutputStream(outputFile).use { out ->
          // careful with the slashes
          var path = folderPath
          // A separator is added only to non-empty paths without one. The root "" stays "", so a
          // root file is read as "name", while "attach" becomes "attach/".
          if (!path.endsWith("/") && !StringUtils.isEmpty(path)) {
            path += "/"
          }
          storage.readFile(path + file, out)
        }
      } catch (e: Exception) {
        // encryption error.  write exception to file instead...
        try {
          PrintWriter(File(targetFolder, "$file-decrypt_error.txt")).use { errWriter ->
            e.printStackTrace(errWriter)
          }
        } catch(e: Exception) {
          e.printStackTrace()
        }
      }
    }

    // add trailing slash if necessary
    var path = folderPath
    if (!path.endsWith("/") && !StringUtils.isEmpty(path)) {
      path += "/"
    }
    val subFolders = storage.listSubfolders(path)
    for (folder in subFolders) {
      System.err.println("recursing subfolder " + folder + " from in " + path)
      copyFolderToDecryptedStore(path + folder, exportDir)
    }
  }

  /**
   * Writes the export to tmp/decrypted under the book's root folder.
   */
  private fun copyToDecryptedStore() {
    val exportDir = File(book.rootFolder, "tmp/decrypted")
    exportDir.mkdirs()
    copyFolderToDecryptedStore("", exportDir)
  }

  /**
   * Every file operation resolves names against safeFolder, which does not depend on
   * subfolderPath. Only listTxnFiles uses subfolderPath. Files ending in ".gz" are compressed
   * before encryption on write and decompressed after decryption on read.
   */
  private inner class LocalFileStorage(var subfolderPath : String) : AbstractSyncFolder(), SyncStorage {
    override fun createClonedFolder(): AbstractSyncFolder {
      return LocalFileStorage(subpath)
    }

    /**
     * Read pipeline: file, then decrypt, then optional gunzip. For "a.txn.gz" the plaintext is
     * gunzipped; for "a.txn" the decrypted bytes are returned as they are.
     */
    override fun openFileForReading(filename: String): BufferedSource {
      val needsDecompression = filename.endsWith(".gz")
      val f = File(safeFolder, filename)
      var source: Source = Okio.buffer(Okio.source(f))
      val cipher = cipher!!
      source = CipherSource(source, cipher.createDecryptCipher())
      if (needsDecompression) {
        source = GzipSource(source)
      }
      return Okio.buffer(source)
    }

    /**
     * Gzip is the outer layer, so data is compressed before it is encrypted. The caller must close
     * the returned sink so the final cipher block is written.
     */
    override fun openFileForWriting(filename: String): BufferedSink {
      val needsCompression = filename.endsWith(".gz")
      val f = File(safeFolder, filename)
      f.parentFile.mkdirs()
      var sink: Sink = Okio.buffer(Okio.sink(f))
      val cipher = cipher!!
      sink = CipherSink(sink, cipher.getEncryptCipher())
      if (needsCompression) {
        sink = GzipSink(sink)
      }
      return Okio.buffer((sink))
    }

    /**
     * Builds the whole encrypted blob in memory, then writes it atomically. out.close must come
     * before toByteArray so the cipher padding and the gzip trailer are included.
     */
    override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String) {
      val needsCompression = destinationFilename.endsWith(".gz")
      val bout = ByteArrayOutputStream(bytesToWrite.size)
      var out: OutputStream = bout
      val cipher = cipher!!
      out = cipher.getEncryptStream(out)
      if(needsCompression) {
        out = GZIPOutputStream(out, true)
      }
      out.write(bytesToWrite)
      out.close()
      val f = File(safeFolder, destinationFilename)
      f.parentFile.mkdirs()
      IOUtils.writeAtomically(bout.toByteArray(), f)
    }

    override fun folderForPath(subfolderPath: String): SyncFolder {
      return LocalFileStorage(StringUtils.concatenatePaths(subpath, subfolderPath))
    }

    /**
     * Skips the cipher entirely, and only ".gz" names are gunzipped.
     */
    override fun readUnencrypted(filename: String): BufferedSource {
      val needsDecompression = filename.endsWith(".gz")
      val source = Okio.source(File(safeFolder, filename))
      return Okio.buffer(
        if (needsDecompression) {
          GzipSource(source)
        } else {
          source
        }
      )
    }

    /**
     * sink is set back to null after a normal close, so the finally block flushes only when
     * writeAll or close threw. dataToWrite is always closed.
     */
    override fun writeUnencryptedFile(filename: String, dataToWrite: BufferedSource) {
      val needsCompression = filename.endsWith(".gz")
      val f = File(safeFolder, filename)
      f.getParentFile().mkdirs()
      var sink: BufferedSink? = null
      try {
        Okio.sink(f).use { fout  ->
          var out: Sink = fout
          if (needsCompression) {
            out = GzipSink(out)
          }
          sink = Okio.buffer(out)
          sink!!.writeAll(dataToWrite)
          sink!!.close()
          sink = null
        }
      } finally {
        if(sink != null) {
          sink!!.flush()
        }
        dataToWrite.close()
      }
    }

    /**
     * Goes through the encrypting writer, and use closes the sink, which finalises the cipher.
     */
    override fun writeFile(filename: String, dataToWrite: BufferedSource) {
      openFileForWriting(filename).use { sink -> 
        sink.writeAll(dataToWrite)
        sink.flush()
      }
    }

    override fun writeFile(filename: String?, sourceFile: File) {
      val fin = Okio.buffer(Okio.source(sourceFile))
      try {
        writeFile(filename!!, fin)
      } finally {
        fin.close()
      }
    }

    /**
     * Returns the number of plaintext bytes written. sinkStream is flushed but not closed.
     */
    override fun readFile(filename: String, sinkStream: BufferedSink): Long {
      openFileForReading(filename).use { source ->
        val numBytes = sinkStream.writeAll(source)
        sinkStream.flush()
        return numBytes
      }
    }

    override fun readFile(filename: String): BufferedSource {
      return openFileForReading(filename)
    }

    override fun exists(filename: String): Boolean {
      return File(this.safeFolder, filename).exists()
    }

    override fun isFolder(filename: String): Boolean {
      val f = File(this.safeFolder, filename)
      if (!f.exists()) {
        return false
      } else {
        return f.isDirectory
      }
    }

    /**
     * Returns only plain files. A missing or non-directory path gives an empty list.
     */
    override fun listFiles(folderPath: String): List<String> {
      val f = File(this.safeFolder, folderPath)
      if (!f.exists() || !f.isDirectory) {
        return ArrayList<String>()
      } else {
        val ss = f.list { dir, name -> !File(dir, name).isDirectory }
        return Arrays.asList(*Arrays.copyOf(ss, ss.size))
      }
    }

    override fun listSubfolders(folderPath: String): List<String> {
      val f = File(this.safeFolder, folderPath)
      if (!f.exists() || !f.isDirectory) {
        return ArrayList<String>()
      } else {
        val ss = f.list { dir, name -> File(dir, name).isDirectory }
        return Arrays.asList(*Arrays.copyOf(ss, ss.size))
      }
    }

    override fun delete(filename: String) {
      val f = File(this.safeFolder, filename)
      if (f.exists()) {
        IOUtils.deleteFile(f)
      }
    }

    override fun getSyncTypeID(): String {
      return "local_storage"
    }

    /**
     * Lists subfolderPath and keeps only names ending in ".txn".
     */
    override fun listTxnFiles(): Array<String> {
      return listFiles(subfolderPath).filter { it.endsWith(".txn") }.toTypedArray()
    }

    /**
     * A null name becomes "", which gives the timestamp of the safe folder itself.
     */
    override fun getFileTimestamp(filename: String?): Long {
      val s = if (filename != null) { filename } else { "" }
      return this.getModified(s).getTime()
    }

    override fun createParents() {
      val baseDir = safeFolder
      if (!baseDir.exists()) {
        baseDir.mkdirs()
      }
    }

    /**
     * Tries three strategies in turn: an atomic replacing move, a plain replacing move, then copy
     * and delete. AtomicMoveNotSupportedException is a FileSystemException, so it also falls
     * through. Only an IOException from the last step is rethrown.
     */
    override fun moveFile(fromFileName: String, toFileName: String) {
      val from = File(safeFolder, fromFileName)
      val to = File(safeFolder, toFileName)

      val toParent = to.parentFile
      if (!toParent.exists()) {
        toParent.mkdirs()
      }
      try {
        // if it's passed, it was done atomically by the kernel
        Files.move(
          from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
        )
      } catch (e1: FileSystemException) {
        try {
          // try nio version of move. not 100% that this will work in all cases. if it does,
          // return
          Files.move(
            from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING
          )
        } catch (e2: FileSystemException) {
          System.err.println("nio atomic move failed.  Reverting to old-fashioned copy-and-move. Errors were: " + "e1:" + e1 + "; e2:" + e2)
          try {
            IOUtils.copyFile(from, to)
            IOUtils.deleteFile(from)
          } catch (ne: IOException) {
            System.err.println("old-fashioned file copy-and-delete failed: $ne")
            ne.printStackTrace()
            throw ne
          }
        }
      }
    }

    /**
     * File.lastModified returns 0 for a missing file, which gives the epoch Date.
     */
    override fun getModified(filename: String): Date {
      return Date(File(safeFolder, filename).lastModified())
    }

    @Deprecated("")
    fun setModified(filename: String?, modifiedTime: Long) {
      val f = File(safeFolder, filename)
      f.setLastModified(modifiedTime)
    }

    /**
     * Recomputed on every access from the book's root folder.
     */
    val safeFolder : File
      get() {
        return File(book.rootFolder, SAFE_SUBFOLDER_NAME)
      }

    protected val safeTempFolder : File
      get() {
        return File(book.rootFolder, SAFE_TMP_SUBFOLDER_NAME)
      }

    /**
     * Deletes and recreates the book's temporary folder and safe/tmp, so both exist and are empty
     * afterwards.
     */
    fun cleanTemporaryFiles() {
      val tmpFolder = book.temporaryFolder
      if (tmpFolder.exists()) {
        IOUtils.deleteFolder(tmpFolder)
      }
      tmpFolder.mkdirs()
      val secTmpFolder = this.safeTempFolder
      if (secTmpFolder.exists()) {
        IOUtils.deleteFolder(secTmpFolder)
      }
      secTmpFolder.mkdirs()
    }
  }

  // does not perform any encryption itself.  just delegates to a LocalFileStorage provider.
  // only the local store (encrypted) settings are tracked in this class
  private inner class LocalStorageWrapper(
    book: AccountBook, val fileStorage: LocalFileStorage, callback: SecretKeyCallback?
  ) : LocalStorage(
    book, fileStorage
  ), SyncStorage {

    /**
     * One Runnable is reused for every background save queued by put.
     */
    private val wrapperSaver : Runnable = Runnable { save() }

    /**
     * The safe folder is created before reload reads the encrypted settings from it.
     */
    init {
      this.safeFolder.mkdirs()
      this.reload()
    }

    override fun createParents() {
      fileStorage.createParents()
    }

    override fun delete(filename: String) {
      fileStorage.delete(filename)
    }

    override fun exists(filename: String): Boolean {
      return fileStorage.exists(filename)
    }

    override fun folderForPath(subfolderPath: String): SyncFolder {
      return fileStorage.folderForPath(subfolderPath)
    }

    override fun getModified(path: String): Date {
      return fileStorage.getModified(path)
    }


    override fun isFolder(filename: String): Boolean {
      return fileStorage.isFolder(filename)
    }

    override fun listFiles(dirPath: String): List<String> {
      return fileStorage.listFiles(dirPath)
    }

    override fun listSubfolders(dirPath: String): List<String> {
      return fileStorage.listSubfolders(dirPath)
    }

    override fun moveFile(fromFile: String, toFileOrFolder: String) {
      return fileStorage.moveFile(fromFile, toFileOrFolder)
    }

    override fun openFileForReading(filename: String): BufferedSource {
      return fileStorage.openFileForReading(filename)
    }

    override fun openFileForWriting(filename: String): BufferedSink {
      return fileStorage.openFileForWriting(filename)
    }

    override fun readFile(fileToRead: String): BufferedSource {
      return fileStorage.readFile(fileToRead)
    }

    override fun readFile(
      filename: String, sinkStream: BufferedSink
    ): Long {
      return fileStorage.readFile(filename, sinkStream)
    }

    override fun readUnencrypted(fileToRead: String): BufferedSource {
      return fileStorage.readUnencrypted(fileToRead)
    }

    /**
     * The stream must not be null. Its contents are encrypted, and the sink is closed to finish
     * the cipher.
     */
    override fun writeFile(filename: String, dataToWrite: InputStream?) {
      openFileForWriting(filename).use { sink ->
        sink.writeAll(Okio.source(dataToWrite!!))
        sink.flush()
      }
    }

    override fun writeFile(path: String, streamToWrite: BufferedSource) {
      fileStorage.writeFile(path, streamToWrite)
    }

    override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String) {
      fileStorage.writeToFileAtomically(bytesToWrite, destinationFilename)
    }

    override fun  writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource)  {
      fileStorage.writeUnencryptedFile(fileToWrite, streamToWrite)
    }

    /**
     * Unlike the BufferedSink overload, use closes the Okio sink here, and that closes sinkStream
     * as well.
     */
    override fun readFile(
      filename: String?, sinkStream: OutputStream?
    ): Long {
      openFileForReading(filename!!).use { source ->
        Okio.buffer(Okio.sink(sinkStream!!)).use { destination ->
          val numBytes = destination.writeAll(source)
          destination.flush()
          return numBytes
        }
      }
    }

    /**
     * Settings are read only from an existing, readable file. authenticationCache is taken from
     * the "_authentication" subset either way.
     */
    @Synchronized
    fun reload() {
      // parse the settings, which are stored in the encrypted settings file
      val localFile = File(this.safeFolder, LOCAL_SETTINGS_FILENAME)
      if (localFile.exists() && localFile.canRead()) {
        openFileForReading(LOCAL_SETTINGS_FILENAME).use { readSet(it) }
      }
      this.authenticationCache = getSubset("_authentication")
    }

    /**
     * Works on a copy, so the in-memory record is never changed. Cached authentication is written
     * only when both the user-password flag and STORE_PINS_KEY are true; otherwise it is removed
     * from the copy. The text is UTF-8 encoded, encrypted and written atomically. A failure is
     * logged and returns false.
     */
    @Synchronized
    override fun save(): Boolean {
      val settingsCopy = SyncRecord()
      settingsCopy.putAll(this)
      // cached authentication is only stored when a user passphrase protects the file
      if (keyInfo
                  .getBoolean(USE_USER_PASSWORD_KEY, false) && this.getBoolean(STORE_PINS_KEY, false)) {
        settingsCopy.put("_authentication", authenticationCache)
      } else {
        settingsCopy.removeSubset("_authentication")
      }
      try {
        val s = settingsCopy.writeToString()
        val b = s.toByteArray(Charset.forName("UTF8"))
        this.writeToFileAtomically(b, LOCAL_SETTINGS_FILENAME)
        return true
      } catch (e: Exception) {
        System.err.println("Unable to write local storage info: $e")
        e.printStackTrace(System.err)
        return false
      }
    }

    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
      return bytesToEncrypt
    }

    /**
     * Values are stored as their toString text, so a UUID or a Boolean becomes its string form.
     * When Main.mainObj exists, every put queues a full save on the background thread.
     */
    @Synchronized
    override fun put(key: String, value: Any?) {
      super.put(key, value.toString())
      if(Main.mainObj != null) {
        Main.mainObj.getBackgroundThread().runOnBackgroundThread(this.wrapperSaver)
      }
    }

    /**
     * The same path as LocalFileStorage.safeFolder. It is used here for mkdirs and the check that
     * the settings file exists.
     */
    val safeFolder : File
      get() {
        return File(this.book.rootFolder, SAFE_SUBFOLDER_NAME)
      }

    protected val safeTempFolder : File
      get() {
        return File(this.book.rootFolder, SAFE_TMP_SUBFOLDER_NAME)
      }
  }

  private inner class PassphraseVerifier(private val encryptedKeyBytes: ByteArray) : SecretKeyVerifier {

    /**
     * A candidate passes when unwrapping the stored key and building a cipher both succeed. Any
     * exception counts as a wrong passphrase and is logged.
     */
    override fun verifySecretKey(secretKey: String): Boolean {
      try {
        val key: SecretKey = LocalStorageCipher.encryptionKeyFromBytesAndPassword(
          encryptedKeyBytes,
          secretKey.toCharArray(),
          cipherLevel
        )
        LocalStorageCipher(key, cipherLevel)
        return true
      } catch (e: Exception) {
        // just means unsuccessful authentication.  log for the debugging
        System.err.println("exception checking passphrase: $e")
      }
      return false
    }

  }

  companion object {

    // whether attachment (.txn) files are compressed
    private const val COMPRESS = false

    // set true to encrypt the flat files, set to false for no encryption
    private const val ENCRYPT = true

    // default passphrase, used when no user passphrase is set
    private const val DEFAULT_PASSPHRASE = "Microph0ne Check Micr0phone Check, baby one 2 1 two"

    // keys for storage
    private const val USE_USER_PASSWORD_KEY = "userpass"
    /**
     * Settings key for the primary sync password, also used as the last fallback for the
     * secondary.
     */
    private const val NETSYNC_ENCRYPT_KEY_KEY = "netsync.synckey"
    private const val NETSYNC_MIGRATED_ENCRYPT_KEY_KEY = "migrated.netsync.synckey"
    private const val NETSYNC_OVERWRITTEN_ENCRYPT_KEY_KEY = "migrated.netsync.synckey"

    const val SAFE_SUBFOLDER_NAME = "safe"
    /**
     * Lies inside the safe folder, so it is cleared by cleanTemporaryFiles and not by folder
     * deletion elsewhere.
     */
    const val SAFE_TMP_SUBFOLDER_NAME = SAFE_SUBFOLDER_NAME + "/tmp"

    /**
     * Name of the encrypted settings file in the safe folder. The legacy archive filter also skips
     * files by this name.
     */
    const val LOCAL_SETTINGS_FILENAME = "settings"

    const val CRYPTO_LEVEL_KEY = "md.crypto_level"
    const val STORE_PINS_KEY = "store_passwords"
    const val PASSWD_CACHE_KEY = "gen.passwd_cache"
    const val STORE_PINS_PARAM = "store_passwords"

    /**
     * Stored in the encrypted local settings, not in the key file.
     */
    private const val IS_MASTER_NODE_KEY = "_is_master_node"
    private const val USER_PASSWORD_HINT_KEY = "hint"

    /**
     * An entry name inside the key file, separate from the file named "key".
     */
    private const val ENCRYPTION_KEY_KEY = "key"

    /**
     * create a wrapper for a provisional account book.  creates a temporary folder
     * in the default folder container, needed to store some temporary
     * files before creating a new account book
     */
    @JvmStatic
    fun createProvisionalWrapper(baseFolder: File?): AccountBookWrapper? {
      // The folder name is a random UUID reduced to filename-safe characters with
      // ".tempmoneydance" appended. The result is null only if that folder already holds a valid
      // book.
      val newFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + ".tempmoneydance"
      val tmpBookFolder = File(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, newFileName)
      tmpBookFolder.mkdirs()
      return createWrapperForNewFolder(tmpBookFolder)
    }

    /**
     * get an account book wrapper for an existing Pelnovia folder (unknown container).
     *
     * @param file    the existing file:  either the dataset folder itself, the dataset parent container folder, or a filename within the dataset folder
     * @return an account book wrapper, or null if this folder does not contain a valid book
     */
    @JvmStatic
    fun wrapperForFolder(file: File): AccountBookWrapper? {
      // Returns null when the resolved folder does not hold a valid book.
      val book = AccountBook.accountBookForFolder(file)
      return if (book.isValid) {
        AccountBookWrapper(book)
      } else {
        null
      }
    }

    /**
     * creates a wrapper for a brand new account book, which does not yet exist on disk.
     */
    @JvmStatic
    fun createWrapperForNewFolder(file: File?): AccountBookWrapper? {
      // The reverse of wrapperForFolder: it returns null when a valid book already exists, so an
      // existing book is never wrapped as a new one.
      val book = AccountBook.accountBookForFolder(file!!)
      if (book.isValid) {
        return null
      }

      // create and return a wrapper.  the book will automatically create the files on disk
      book.rootFolder.mkdirs()
      return AccountBookWrapper(book)
    }

    @JvmStatic
    fun wrapperForName(accountBookStr: String?): AccountBookWrapper? {
      // Internal containers are searched in order and the first valid book wins. A null name
      // throws at the !!.
      for (f in AccountBookUtil.INTERNAL_FOLDER_CONTAINERS) {
        if (AccountBook.isValidBookName(f, accountBookStr!!)) {
          val book = AccountBook.accountBookForFolder(
            AccountBook.getBookFileForName(
              f,
              accountBookStr
            )
          )
          if (book.isValid) {
            return AccountBookWrapper(book)
          }
        }
      }
      return null
    }

    @JvmStatic
    fun wrapperForName(containerFolder: File?, accountBookStr: String?): AccountBookWrapper? {
      // The same lookup as the overload above, limited to one container.
      if (AccountBook.isValidBookName(containerFolder, accountBookStr!!)) {
        val book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(containerFolder, accountBookStr))
        if (book.isValid) {
          return AccountBookWrapper(book)
        }
      }
      return null
    }
  }
}
