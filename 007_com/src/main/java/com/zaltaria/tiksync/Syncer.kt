/*
 * Keeps a document's items in step with a shared sync folder by exchanging transaction-log files.
 * Local edits are written as records to a timestamped outgoing log (addTxns, getOutgoingTxnFile)
 * and applied to the document at once through applyTxn; later that log is closed and renamed
 * (syncTxnLogToStorage), merged with other logs into an upload buffer, and pushed under a random
 * name by pushOutgoingTxns. Two background threads (MainSyncTask and AttachmentsSyncTask) repeat a
 * pass about every 30 seconds until keepSyncing is cleared. The main pass resets local or remote
 * data when marker files exist, pushes, pulls and applies new remote files in parallel, and
 * rewrites the trunk file that snapshots every item. processedTxnFiles records which log files
 * were already applied, applyTxn settles conflicts by each record's "ts" value, and pushLock,
 * docLock and pauseLock serialize logging and pushing, document changes, and pausing.
 */
package com.zaltaria.tiksync

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.AppTimer
import com.zaltaria.util.DateUtil
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import com.zaltaria.util.logTimeFormat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.BadPaddingException
import kotlin.jvm.JvmField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

/**
 * Wraps one SyncableDoc and reads and writes all local files through that document's localStorage.
 * The remote side is a SyncFolder set later through setSyncFolder. Nothing syncs until
 * runInBackground starts the task threads.
 */
class Syncer( val syncedDocument: SyncableDoc) {
    /**
     * Local storage of the synced document. Every tiksync/... path in the companion object is
     * relative to it.
     */
    private val storage: SyncStorage
    /**
     * Remote folder. While it is null, each task reports NOT_CONFIGURED and waits up to 30 seconds
     * before checking again.
     */
    private var syncFolder: SyncFolder? = null
    /**
     * Optional delegate. It gets status changes, decides whether local history is kept, and runs
     * post-sync processing after each main pass.
     */
    private var syncCallback: SyncDelegate? = null
    /**
     * Last status sent out. setStatus compares against it, so an equal status is not sent again.
     */
    private var status: SyncStatus
    /**
     * When true, addTxns applies records to the document only and writes nothing to an outgoing
     * log.
     */
    internal var isFakeFile = false
    /**
     * Listeners told of each status change after the callback. The list has no locking of its own.
     */
    private val syncListeners: ArrayList<SyncListener>

    init {
        storage = syncedDocument.localStorage

        status = SyncStatus()
        syncListeners = ArrayList<SyncListener>()
    }

    /**
     * returns a string that identifies the document being synced by
     * this syncer, and the state of this syncer. Useful for disambiguating log
     * statements about syncing
     */
    val debugPrefix: String
        get() = syncedDocument.toString() + "[" + syncTasks.size + " tasks] "
    /**
     * Serializes applyTxn, so records from parallel downloads and from local edits change the
     * document one at a time.
     */
    private val docLock = ReentrantLock()
    private val docCondition =docLock.newCondition()
    /**
     * Held while the outgoing log is opened, written, closed or pushed, and during trunk rewrites,
     * archiving and history deletion. No local edit can be logged in the middle of those steps.
     */
    private val pushLock = ReentrantLock()
    /**
     * Signalled by addTxns after each batch is logged.
     */
    private val pushCondition =pushLock.newCondition()
    /**
     * Guards isPausing. Its condition wakes a task waiting for a resume or for a sync folder.
     */
    private val pauseLock = ReentrantLock()
    private val pauseCondition =pauseLock.newCondition()
    /**
     * Cleared by stopSyncing and goneAway, and set by setSyncFolder and runInBackground. Task
     * loops, long scans and polling waits check it so they can stop early.
     */
    private var keepSyncing = true
    /**
     * Open outgoing log, or null when none is open. It is set together with outgoingTxnFilePath by
     * getOutgoingTxnFile, and both are cleared by syncTxnLogToStorage.
     */
    private var outgoingTxnFile: BufferedSink? = null
    private var outgoingTxnFilePath: String? = null
    /**
     * Item id mapped to the timestamp of the deletion applied for it. It is kept only in memory
     * and stops an older update from bringing a removed item back.
     */
    private val deletedItems = HashMap<String, Long>()
    /**
     * Bare file name (no folder) mapped to the millis when that file was recorded as applied or
     * skipped. It is loaded in init and written to disk by saveNewTrunkFile. Because keys have no
     * folder, the same name in the incoming and outgoing folders shares one entry.
     */
    private val processedTxnFiles = StreamTable()
    /**
     * Item ids whose records get verbose before/after logging in applyTxn.
     */
    private val loggableIDs = HashSet<String>()
    val ALL: AppLogger = AppDebug.ALL
    /** a logger to be used for activities that will only need to be debugged while
     * diagnosing a problem.
     */
    val DLOG: AppLogger = AppDebug.SYNC
    /**
     * Its logger id is read from the companion var when each Syncer is built, so changing
     * DEBUG_LOGGER_OBSOLETE_ID affects only Syncers created afterwards.
     */
    val OBSOLETE: AppLogger =
        AppDebug.logger(DEBUG_LOGGER_OBSOLETE_ID).friendlyName("Out of Date Changes to Items When Syncing")
    val DATA: AppLogger = AppDebug.SYNC_DATA
    /**
     * Running task threads, guarded by synchronizing on the list itself. Each task removes itself
     * when its run loop exits.
     */
    private var syncTasks: ArrayList<SyncTask> = ArrayList()

    /**
     * Copies the list under its monitor, so callers can iterate without holding the lock while
     * tasks add or remove themselves.
     */
    private fun syncTasksSnapshot(): List<SyncTask> = synchronized(syncTasks) { ArrayList(syncTasks) }

    /**
     * normally false, set to true by pauseThread() and flipped back to false by
     * resumeThread()
     */
    var isPausing = false
        /**
         * Only pauseThread and resumeThread change it, and both do so under pauseLock.
         */
        private set
    /**
     * Names outgoing logs as 14 digits of date and time, an underscore and three millisecond
     * digits, in GMT (set in init).
     */
    private val logFileDateFormat = SimpleDateFormat("yyyyMMddHHmmss_SSS")
    /**
     * Minute-resolution suffix for uploaded trunk names. Together with the "trunk-" prefix, these
     * names sort by time in pullIncomingTxns.
     */
    private val trunkFileSuffixDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmm")
    /**
     * Non-null only while pullIncomingTxns runs. Download coroutines update it while holding the
     * processedTxnFiles monitor.
     */
    private var progressCounter: ProgressCounter? = null

    /** accepts local transaction log files */
    private val txnFilenameFilter: FilenameFilter = object : FilenameFilter {
        override fun accepts(filename: String?): Boolean {
            return filename != null && filename.endsWith("." + TXN_FILE_EXTENSION)
        }
    }

    /** accepts transaction files in the remote sync folder */
    private val strictTxnFileFilter: FilenameFilter = object : FilenameFilter {
        override fun accepts(filename: String?): Boolean {
            return filename != null && !filename.startsWith(".") && filename.endsWith("." + OUTGOING_TXN_FILE_EXTENSION)
        }
    }

    /**
     * Stats of the last finished main pass, assigned in the pass's finally block.
     */
    var lastSyncStats: SyncStatsMain? = null
        private set
    /**
     * Replaced with a fresh object at the start of each main pass. Push and pull add their file
     * infos to it.
     */
    var currentSyncStats: SyncStatsMain = SyncStatsMain()
        private set
    var lastAttachmentsSyncStats: SyncStatsMain? = null
        private set
    var currentAttachmentsSyncStats: SyncStatsMain = SyncStatsMain()
        private set

    /**
     * Restores which log files were already handled. A missing file leaves the table empty. A read
     * error is logged and construction continues with whatever readFrom managed to load.
     */
    init {
        // Local log file names and the trunk name suffix use GMT, so trunk names from nodes in other
        // zones sort by time.
        logFileDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        trunkFileSuffixDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        var `in`: BufferedSource? = null
        try {
            val storage = syncedDocument.localStorage
            if (storage.exists(PROCESSED_TXN_FILES_FILENAME)) {
                // Stays null when no processed-state file exists yet, so the read below is
                // skipped.
                `in` = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME)
            }
            if (`in` != null) {
                processedTxnFiles.readFrom(`in`)
            }
        } catch (e: Exception) {
            ALL.log("Error reading processed transaction file state", e)
        } finally {
            if (`in` != null) {
                try {
                    `in`.close()
                } catch (e: IOException) {
                }

            }
        }
    }

    fun getSyncFolder(): SyncFolder? {
        return syncFolder
    }

    fun getStatus(): SyncStatus? {
        return status
    }

    /**
     * True while the force-push marker file exists. A marker survives restarts, so a pending reset
     * is retried on the next pass until it is deleted.
     */
    val needsForcePush: Boolean
        @Throws(Exception::class)
        get() = storage.exists(FORCE_PUSH_RESYNC_FILE)

    /**
     * Marks the state with a zero-byte file. Errors are logged and not thrown, so a failed update
     * leaves the old state on disk.
     */
    private fun setNeedsForcePush(f: Boolean) {
        try {
            if (f) {
                storage.writeToFileAtomically(ByteArray(0), FORCE_PUSH_RESYNC_FILE)
            } else {
                storage.delete(FORCE_PUSH_RESYNC_FILE)
            }
        } catch (t: Throwable) {
            ALL.log("Error updating " + FORCE_PUSH_RESYNC_FILE + " presence to " + f, t)
        }

    }

    /**
     * True while the force-pull marker exists. waitForRemoteData polls this, and it is cleared
     * after a successful local reset or after a new trunk file is applied.
     */
    val needsForcePull: Boolean
        get() = storage.exists(FORCE_PULL_RESYNC_FILE)

    /**
     * Same marker handling as setNeedsForcePush, applied to the force-pull file.
     */
    private fun setNeedsForcePull(f: Boolean) {
        try {
            if (f) {
                storage.writeToFileAtomically(ByteArray(0), FORCE_PULL_RESYNC_FILE)
            } else {
                storage.delete(FORCE_PULL_RESYNC_FILE)
            }
        } catch (t: Throwable) {
            ALL.log("Error updating " + FORCE_PULL_RESYNC_FILE + " presence to " + f, t)
        }

    }

    /**
     * Returns true if any of the sync threads are running in the background.
     */

    fun isRunningInBackground(): Boolean {
        for (task in syncTasksSnapshot()) {
            if (task.isAlive()) {
                return true
            }
        }
        return false
    }


    fun isPrimaryNode(): Boolean {
        return syncedDocument.isSyncMaster
    }


    /**
     * Returns false as soon as a stop is requested, even if a task is still in the middle of a
     * pass.
     */
    fun isSyncing(): Boolean {
        if (!keepSyncing) {
            return false
        }

        for (syncTask in syncTasksSnapshot()) {
            if (syncTask.isSyncing) {
                return true
            }
        }

        return false
    }

    fun setCallback(callback: SyncDelegate?) {
        this.syncCallback = callback
    }

    /**
     * Re-enables keepSyncing but starts no threads. Tasks already running pick up the new folder
     * on their next loop.
     */
    fun setSyncFolder(syncFolder: SyncFolder) {
        this.syncFolder = syncFolder
        keepSyncing = true
    }

    /**
     * loads the locally synced data, rewriting the trunk file if that is needed afterwards.
     */
    @Throws(Exception::class)
    fun doInitialLoad() {
        if (!storage.exists(FORCE_PULL_RESYNC_FILE)) {
            // A true result means some record was a deletion, an update or obsolete, so the trunk
            // is rewritten to hold only current item state.
            if (loadAllSyncedItems()) {
                saveNewTrunkFile(false)
            }
        }
    }

    /**
     * loads ALL synced items from disk (trunk + any other txn logs).  it returns true
     * if applying the logs means that the trunk data file should be rewritten.
     * @return
     * @throws Exception
     */
    @Throws(Exception::class)
    internal fun loadAllSyncedItems(): Boolean {
        var needsCleanup = false

        // Cleared here and set back to true only at the end of a main pass, so applyTxn logs no
        // per-item removals during this bulk load.
        syncedDocument.isFinishedInitialLoad = false


        try {
            val storage = syncedDocument.localStorage

            if (storage.exists(TRUNK_FILE_NAME)) {
                // go through our local trunk file (ie local synced transactions)
                // and apply all of the transactions to the document.

                ALL.log("reading trunk data $TRUNK_FILE_NAME")
                // allNewTxns is true for the trunk, so applyTxn skips the lookup of existing
                // items. Each record is handled as new unless it is a deletion or older than a
                // remembered deletion.
                if (applyTxnsFromStream(TRUNK_FILE_NAME, true)) {
                    needsCleanup = true
                }
            }

            // read in any un-synced txns, too.

            ALL.log("loading un-synced txn files...")
            // Local edit logs that were not yet pushed. pushOutgoingTxns deletes them after a
            // successful upload.
            for (filename in storage.listFiles(OUTGOING_PATH)) {
                if (!txnFilenameFilter.accepts(filename)) {
                    continue
                }

                if (processedTxnFiles.containsKey(filename)) {
                    continue
                }

                try {

                    ALL.log(" reading txn file $filename")
                    if (applyTxnsFromStream(OUTGOING_PATH + "/" + filename, false)) {

                        needsCleanup = true
                    }

                    // Recording the name stops this file from being applied again by a later load
                    // while the app is running.
                    processedTxnFiles.put(filename, System.currentTimeMillis())
                } catch (t: Exception) {
                    // A decryption padding failure will not improve on a retry, so the file is
                    // recorded and skipped. Any other error leaves it unrecorded, and it is tried
                    // again on the next load.
                    if(isBadPaddingError(t)) {
                        //record it so that we don't bother reading it again in the future
                        processedTxnFiles.put(filename, System.currentTimeMillis())

                        ALL.log({ "warning: outgoing txn file '" + filename + "' may have been corrupted. Skipping the remainder, but it may be best to delete it." }, t)
                    } else {

                        ALL.log({ "error loading txn file " + OUTGOING_PATH + "/" + filename + "; continuing. error: " + t },
                                t)
                    }
                } catch (ioe: IOException) {
                    val cause = ioe.cause
                    if (cause is javax.crypto.BadPaddingException) {
                        //mark the bad file as processed so we don't keep trying to load it
                        processedTxnFiles.put(filename, System.currentTimeMillis())
                    }
                    else {
                        throw ioe
                    }
                }

            }

            ALL.log("loading synced txn files...")

            // go through the txn files that were pulled from the sync folder and apply them
            for (filename in storage.listFiles(INCOMING_PATH)) {
                // Incoming files accepted here are "txns.out", names ending in ".txns", ".txn" or
                // ".mdtxn", and names starting with "._". Everything else in the folder is
                // ignored.
                if(!(filename == "txns.out" || filename.endsWith(".txns") || filename.endsWith(
                        ".txn") || filename.endsWith(".mdtxn") || filename.startsWith("._"))) {
                    continue
                }

                if (processedTxnFiles.containsKey(filename)) {
                    continue
                }

                try {

                    ALL.log(" reading txn file $filename")

                    if (applyTxnsFromStream(INCOMING_PATH + "/" + filename, false)) {

                        needsCleanup = true
                    }


                    // record the file as processed
                    processedTxnFiles.put(filename, System.currentTimeMillis())
                } catch (e: Exception) {

                    // Same rule as for outgoing files: a padding error marks the file as
                    // processed, while other errors leave it to be retried.
                    if(isBadPaddingError(e)) {
                        //record it so that we don't bother reading it again in the future
                        processedTxnFiles.put(filename, System.currentTimeMillis())

                        ALL.log({ "warning: incoming txn file '" + filename + "' may have been corrupted. Skipping the remainder, but it may be best to delete it." }, e)
                    }
                    else {
                        ALL.log({ "error loading txn file " + INCOMING_PATH + "/" + filename + "; continuing. error: " + e },
                                e)
                    }
                }

            }
        } finally {
            ALL.log("finished loading / updating trunk data file")
        }
        return needsCleanup
    }

    /**
     * Walks the cause chain and matches either the javax.crypto type or any class whose name ends
     * in "BadPaddingException". For example, an IOException caused by such an exception returns
     * true.
     */
    private fun isBadPaddingError(t: Throwable?): Boolean {
        var theFailure = t

        //the error is not necessarily the exception passed in.  search through the chain until we find it if it's there
        while(theFailure != null) {
            if(theFailure is javax.crypto.BadPaddingException) {
                return true;
            }

            val className = theFailure.javaClass.name
            if(className.endsWith("BadPaddingException")) {
                return true
            }

            theFailure = theFailure.cause
        }

        return false
    }

    @Throws(Exception::class)
    fun replaceLocalDataWithSynced() {
        syncedDocument.resetLocalData();

        loadAllSyncedItems();
    }

    /**
     * writes all of the document's items out to a new trunk file.  if resetSyncState is true,
     * the local .mdtxn files are deleted afterwards.
     */
    @Throws(Exception::class)
    fun saveNewTrunkFile(resetSyncState: Boolean) {

        var startedAt = System.currentTimeMillis()

        val storage = syncedDocument.localStorage

        // A deep copy serialized before the lock is taken. Entries added by a pull after this
        // point reach disk only with the next trunk save.
        val procTxnFiles = processedTxnFiles.deepClone()

        val pData = ByteArrayOutputStream()
        procTxnFiles.writeTo(pData)

        pushLock.lock()

        try {

            // The folder listings are taken before the log is flushed. The flush only renames a
            // .txn-tmp file, and that file is never one of the .mdtxn files deleted below.
            val txnOutFiles = storage.listFiles(OUTGOING_PATH)
            val txnInFiles = storage.listFiles(INCOMING_PATH)

            // flush any pending txns out to their log file
            syncTxnLogToStorage()

            // Writing to a separate name and moving it afterwards means an interrupted write
            // leaves the current trunk file untouched.
            val wout = storage.openFileForWriting(TRUNK_SAVE_FILE_NAME)

            try {
                // One record object is reused. Clearing it before each item keeps fields from the
                // previous item out of the next one.
                val info = SyncRecord()
                for (item in syncedDocument.allItems()) {
                    info.clear()
                    item.itemWillSync(info)
                    val itemType = item.syncItemType

                    // Every item is stored as a record labelled "mod." plus its type, the same
                    // shape applyTxn reads back as an update or a new item.
                    info.setLabel("mod." + itemType)
                    info.writeSet(wout)
                }
            } finally {
                wout.flush()
                wout.close()
            }
            this.DLOG.log { "DATA: finished writing in " + (System.currentTimeMillis() - startedAt) / 1000.0 + " seconds" }

            startedAt = System.currentTimeMillis()
            syncedDocument.localStorage.moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME)

            // The new trunk already contains the effect of every applied .mdtxn log, so those
            // copies can go. Unpushed .txn logs in the outgoing folder are not touched.
            if (resetSyncState) {

                for (f in txnOutFiles) {
                    if (f.endsWith(".mdtxn")) {
                        try {
                            storage.delete(OUTGOING_PATH + "/" + f)
                        } catch (e: Exception) {
                            // ignore!  timestamp resolution will take care of it

                            ALL.log { "error deleting outgoing transaction files (" + e + "). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU" }

                        }

                    }
                }

                for (f in txnInFiles) {
                    if (f.endsWith(".mdtxn")) {
                        try {
                            storage.delete(INCOMING_PATH + "/" + f)
                        } catch (e: Exception) {
                            // ignore!  timestamp resolution will take care of it

                            ALL.log { "error deleting incoming transaction file ($f): $e\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU" }

                        }

                    }
                }
            }
        } finally {
            pushLock.unlock()
        }

        this.DLOG.log { "DATA: renaming/pushing from temp file took an additional " + (System.currentTimeMillis() - startedAt) / 1000.0 + " seconds" }


        // Written after the trunk move and replaced atomically. A failure is only logged, and the
        // table in memory stays current.
        try {
            syncedDocument.localStorage.writeToFileAtomically(pData.toByteArray(), PROCESSED_TXN_FILES_FILENAME)

        } catch (e: Exception) {
            ALL.log("Error saving processed transaction log state", e)
        }


    }

    /**
     * Integer division by 100 drops the last two decimal digits of the date int returned by
     * DateUtil, so dates that differ only in those digits share one period name.
     * compressLocalStorage groups archives by this name.
     */
    private fun periodNameForDate(fileTimestamp: Long): String {
        var periodDate = DateUtil.convertLongDateToInt(fileTimestamp)
        periodDate /= 100

        return periodDate.toString();
    }

    @Throws(Exception::class)
    fun initializeAsNewSecondary() {
        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
        setNeedsForcePull(true);
    }


    /**
     * archives old incoming txn log files (and the outgoing ones too when no sync folder is set)
     * into zip archives, one per month.
     */
    fun compressLocalStorage() {

        // Period name mapped to the storage paths (folder included) of the files that go into that
        // period's archive.
        val tmpStorage = HashMap<String, MutableList<String>>()


        val storeStats = CompressionStats()


        // First day of the current month. The two steps below move it back one month and then one
        // day.
        val archiveDate = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt())


        // The result is the last day of the month two months back. For example, in a month M, only
        // files recorded on or before the last day of month M-2 are archived.
        var threeRolling = archiveDate
        //one month before the start of this month...
        threeRolling = DateUtil.incrementDate(threeRolling, 0, -1, 0)
        //and then one day earlier
        threeRolling = DateUtil.incrementDate(threeRolling, 0, 0, -1)
        //anything newer than that should be left alone.


        pushLock.lock()
        try {

            var storagePath = INCOMING_PATH

            ALL.log("Compacting old transaction logs")

            categorizeTxnsForArchiving(storagePath, tmpStorage, threeRolling)

            // Without a sync folder, outgoing logs can never be pushed, so they are archived along
            // with the incoming ones.
            val doBackups = syncFolder != null


            if (!doBackups) {
                storagePath = OUTGOING_PATH

                categorizeTxnsForArchiving(storagePath, tmpStorage, threeRolling)
            }

            if (tmpStorage.size > 0) {
                ALL.log { "Archiving transaction logs in " + tmpStorage.keys.size + " period(s)" }
                for (periodName in tmpStorage.keys) {
                    compressTxnFilesToArchive(periodName, tmpStorage[periodName])
                }
            }

        } finally {
            pushLock.unlock()
        }
    }

    /**
     * Picks an unused archive name, zips each file into it with its modification time, and deletes
     * the source files only after the archive closes. On any failure it removes the partial
     * archive and keeps the sources.
     */
    private fun compressTxnFilesToArchive(periodName: String?, txnFiles: List<String>?) {

        if (periodName == null || txnFiles == null) {
            ALL.log("compressTxnFilesToArchive: missing period name and/or txn file list")
            return
        }

        var `in`: InputStream? = null
        var zout: ZipOutputStream? = null


        var  zipName = 0
        var archiveFile = "<uninitialized>"
        try {
            var fileExists: Boolean
            // Probes for a free name. With zipName 0 there is no suffix; if
            // "archive/P.mdtxnarchive" exists it tries "archive/P-1.mdtxnarchive", then "-2", and
            // so on.
            do {
                val suffix = if (zipName == 0) "" else "-$zipName"
                archiveFile = "archive/$periodName$suffix.mdtxnarchive"
                zipName++
                fileExists = storage.exists(archiveFile)
            } while (fileExists == true)

        } catch (e: Exception) {
            ALL.log("Error determining existence of archive file '$archiveFile'", e)
            return
        }


        val startedAt = System.currentTimeMillis()
        ALL.log("Compressing " + txnFiles.size + " txn file(s) to '" + archiveFile + "'")


        try {

            val bits = storage.openFileForWriting(archiveFile)
            zout = ZipOutputStream(bits.outputStream())
            var zipEntry: ZipEntry
            for (s in txnFiles) {
                ALL.log("archiving $s")
                // The entry name is the full storage path, for example "tiksync/in/x.mdtxn", so
                // files from both folders stay apart inside one archive.
                zipEntry = ZipEntry(s)
                val modificationDate = storage.getModified(s)
                if (modificationDate != null) {

                    zipEntry.setTime(modificationDate.getTime())
                }
                zout.putNextEntry(zipEntry)

                `in` = storage.openFileForReading(s).inputStream()

                IOUtils.copyStream(`in`, zout)
                `in`.close()

                zout.closeEntry()
            }

            zout.close()

        } catch (t: Throwable) {
            ALL.log("Error archiving transaction log files: $t", t)
            try {
                `in`?.close()
            } catch (e: Exception) {
            }
            try {
                zout?.close()
            } catch (e: Exception) {
            }

            //this lets the process be retried, since the loop above
            //probes to see if the archive file already exists.
            try {
                storage.delete(archiveFile)
            } catch (e: Exception) {
                ALL.log("Unable to clean up incomplete archive file '" + archiveFile + "': " + e)
            }

            return
        }

        // all of the files were archived, so go ahead and remove them
        for (s in txnFiles) {
            try {
                ALL.log("removing archived txn file: '$s'")
                storage.delete(s)
            } catch (e: Exception) {
                ALL.log("warning: unable to removed archived txn file '" + s + "': " + e)
            }

        }

        ALL.log("archived and removed " + txnFiles.size + " file(s) in " + (System.currentTimeMillis() - startedAt) + " ms")
    }

    /**
     * Uses the time a file was recorded in processedTxnFiles, not the file's own date. Files never
     * recorded (timestamp 0) and files recorded after the cutoff are left in place.
     */
    private fun categorizeTxnsForArchiving(storagePath: String, tmpStorage: MutableMap<String, MutableList<String>>, threeRolling: Int) {
        val incomingTxns = storage.listFiles(storagePath)
        for (txnFilename in incomingTxns) {

            val timestamp = processedTxnFiles.getLong(txnFilename, 0L)


            val fileDate = if (timestamp == 0L) 0 else DateUtil.convertLongDateToInt(timestamp)
            if (fileDate == 0 || fileDate > threeRolling) {
                // either we've got some file that we don't know
                // anything about or it's a recent date
                continue
            }
            val periodName = periodNameForDate(timestamp)

            var txns: MutableList<String>? = tmpStorage[periodName]
            if (txns == null) {
                txns = ArrayList<String>()
                tmpStorage[periodName] = txns
            }
            // Stores the path with its folder, because compressTxnFilesToArchive opens and deletes
            // files by full path.
            txns.add(storagePath + "/" + txnFilename)

        }
    }


    /**
     * Byte and file counters whose toString reports the bytes saved, computed as bytesArchived
     * minus bytesInArchives.
     */
    private inner class CompressionStats {
        internal var filesArchived: Long = 0
        internal var bytesArchived: Long = 0
        internal var bytesInArchives: Long = 0


        override fun toString(): String {
            return "" + filesArchived + " files archived " +
                    bytesArchived + " -> " +
                    bytesInArchives + " bytes (" +
                    (bytesArchived - bytesInArchives) + " saved)"
        }
    }

    /**
     * Filename test with a nullable argument. Both filters in this class reject null.
     */
    private interface FilenameFilter {
        fun accepts(filename: String?): Boolean
    }

    @Throws(Exception::class)
    @Synchronized
    fun downloadTrunkFile(): String {

        val input = syncFolder!!.readFile(ONLINE_OLD_TRUNK_FILENAME)

        try {
            syncedDocument.localStorage.writeFile(TRUNK_DOWNLOAD_FILE_NAME, input)

            syncedDocument.localStorage.moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME)
        } finally {
            input.close()
        }

        return TRUNK_FILE_NAME
    }

    @Synchronized
    fun runInBackground() {
        AppDebug.ALL.log("Starting syncing using folder " + syncFolder?.underlyingPathOrURL)
        keepSyncing = true

        if (this.mainSyncTask == null) {
            val task = MainSyncTask()
            task.start()
            synchronized(syncTasks) { syncTasks.add(task) }

        }

        if (this.attachmentsSyncTask == null) {
            val task = AttachmentsSyncTask()
            task.start()
            synchronized(syncTasks) { syncTasks.add(task) }

        }
    }

    /**
     * Finds the running main task in a snapshot, or returns null when none is registered.
     */
    private val mainSyncTask: MainSyncTask?
        get() {
            for (syncTask in syncTasksSnapshot()) {
                if (syncTask is MainSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    private val attachmentsSyncTask: AttachmentsSyncTask?
        get() {
            for (syncTask in syncTasksSnapshot()) {
                if (syncTask is AttachmentsSyncTask) {
                    return syncTask
                }
            }
            return null
        }


    @Synchronized
    fun stopSyncing(waitForCurrentPass: Boolean = true) {
        syncedDocument.syncingStopping()

        //flush any pending changes out to data file
        ALL.log("Stopping syncing: writing queued changes to txn log")
        try {
            syncTxnLogToStorage()
        } catch (iox: IOException) {
            ALL.log("Error syncing transaction log to storage:", iox)
        }

        keepSyncing = false

        if (waitForCurrentPass) {
            ALL.log(debugPrefix + "Stopping syncing: waiting for " + syncTasks.size + " tasks to finish...")
            val startWaitTime = System.currentTimeMillis()
            while (true) {
                // Reads the first task under the monitor. The loop ends once the list is empty,
                // whether the tasks removed themselves or were removed below.
                val task = synchronized(syncTasks) { syncTasks.getOrNull(0) } ?: break
                task.waitForCompletion()

                // The task may already have removed itself in its run finally block, in which case
                // this removal does nothing.
                synchronized(syncTasks) { syncTasks.remove(task) }
            }
            val secondsWaited = (System.currentTimeMillis() - startWaitTime) / 1000.0
            ALL.log(debugPrefix + "Stopping syncing: finished waiting " + secondsWaited + " seconds")
        } else {
            ALL.log(debugPrefix + "Stopping syncing: interrupting " + syncTasks.size + " tasks...")
            for (task in syncTasksSnapshot()) {
                task.interruptSyncThread()
            }
            ALL.log(debugPrefix + "Stopping syncing: interrupted tasks")
        }
    }


    /**
     * Takes effect only when a task reaches its pause check before the next pass. A pass already
     * running is not stopped.
     */
    fun pauseThread() {
        this.pauseLock.lock()
        try {
            this.isPausing = true
        } finally {
            this.pauseLock.unlock()
        }
    }

    /**
     * signal wakes only one waiting task. Any other paused task sees the flag when its 30-second
     * wait times out.
     */
    fun resumeThread() {
        this.pauseLock.lock()
        try {
            this.isPausing = false
            this.pauseCondition.signal()
        } finally {
            this.pauseLock.unlock()
        }
    }

    fun addSyncListener(syncListener: SyncListener) {
        syncListeners.add(syncListener)
    }


    fun removeSyncListener(syncListener: SyncListener) {
        syncListeners.remove(syncListener)
    }

    /**
     * Skips notification when the new status equals the current one.
     */
    private fun setStatus(status: SyncStatus) {
        if (status == this.status) {
            return
        }

        this.status = status
        notifySyncStatusUpdate(status)
    }

    /**
     * Runs on the caller's thread, which is usually a sync task thread. The callback is told
     * first, then each listener in order.
     */
    private fun notifySyncStatusUpdate(status: SyncStatus) {

        syncCallback?.syncStatusChanged(status)

        for (syncListener in syncListeners) {
            syncListener.syncStatusUpdated(status)
        }
    }

    @Throws(Exception::class)
    fun forceResyncFromLocal() {

        saveNewTrunkFile(true) // reset state

        storage.writeToFileAtomically(ByteArray(0), Syncer.FORCE_PUSH_RESYNC_FILE)
    }

    /**
     * Starts the tasks and polls every 500 ms while a force-pull is pending and syncing has not
     * been stopped. It returns true only if the marker is gone, and returns false when the marker
     * check itself fails.
     */
    fun waitForRemoteData(): Boolean {
        this.runInBackground()

        //wait until we've pulled down the primary node's data, if we've gotta pull anything down

        try {
            while (needsForcePull && keepSyncing) {
                Thread.sleep(500)
            }
        } catch (e: Exception) {
            ALL.log("Error waiting on initial sync: $e", e)

        }

        var isFinished: Boolean = false
        try {
            isFinished = needsForcePull == false

        } catch (e: Exception) {

            ALL.log("Unable to determine if we've restored from initial sync (ie cannot determine if " + Syncer.FORCE_PULL_RESYNC_FILE + " exists): " + e)
            isFinished = false; //assume not
        }

        return isFinished
    }


    @Throws(Exception::class)
    fun resetSyncingAndWaitForRemoteData(): Boolean {

        storage.writeToFileAtomically(ByteArray(0), FORCE_PULL_RESYNC_FILE)

        this.runInBackground()

        //wait until we've pulled down the primary node's data, if we've gotta pull anything down

        while (needsForcePull && keepSyncing) {
            Thread.sleep(500)
        }

        var isFinished: Boolean = false
        isFinished = !needsForcePull

        return isFinished
    }

    @Throws(Exception::class)
    fun deleteLocalHistory() {
        val storeStats = CompressionStats()

        pushLock.lock()
        try {
            ALL.log("Gathering a list of deleteable txn files")
            val incomingTxns = storage.listFiles(INCOMING_PATH)
            for (txnFilename in incomingTxns) {
                if (processedTxnFiles.containsKey(txnFilename)) {
                    try {
                        ALL.log("removing ingested txn file: '$txnFilename'")
                        storage.delete(INCOMING_PATH + "/" + txnFilename)
                    } catch (e: Exception) {
                        ALL.log("warning: unable to removed ingested txn file '" + txnFilename + "': " + e)

                    }

                }
            }
        } finally {
            pushLock.unlock()
        }
    }

    /**
     * Signals every task's sleep condition so the next pass starts at once. A task that is
     * mid-pass or paused is not affected.
     */
    fun wakeUp() {

        for (syncTask in syncTasksSnapshot()) {
            syncTask.interruptSyncThread()
        }
    }

    /**
     * pushes local txns to the sync folder and pulls new txns from it
     */
    private inner class MainSyncTask : SyncTask("TIKSync async thread") {

        override fun performSyncTask(syncFolder: SyncFolder) {

            currentSyncStats = SyncStatsMain()
            currentSyncStats.state = SyncStatsState.running

            try {
                setStatus(SyncStatus(SyncStatus.StatusCode.SYNCING, null, 0, 0))

                // Sync info is pushed when the local marker is missing, or when the remote
                // key-test or info file is missing. A failed check leaves the previous value.
                var needsPushInfo = false


                try {
                    needsPushInfo = !storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
                } catch (e: Exception) {
                    ALL.log("warning: unable to check for existence of " + DELETE_TO_PUSH_NEW_SYNC_INFO_FILE + " in local storage; not a good sign", e)
                }

                if (!needsPushInfo) {
                    try {
                        needsPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE)
                    } catch (e: Exception) {
                        ALL.log("info: unable to check for existence of " + SYNC_INFO_FILE + " or possibly " + SYNC_KEY_TEST_FILE + " in remote storage. Message: " + e, e)

                        DLOG.log(e)
                    }

                }

                // Same storage object as the field, read from the document again.
                val storage = syncedDocument.localStorage

                try {
                    syncedDocument.syncingBegan()

                    // Creates the remote root before any path inside it is used.
                    if (!syncFolder.exists("")) {
                        syncFolder.createParents()
                    }

                    var needToResetRemote = needsForcePush
                    if (needToResetRemote) {
                        ALL.log(
                                "Need to reset the remote sync folder, because the local file " + FORCE_PUSH_RESYNC_FILE + " exists.")
                    }

                    val needToResetLocal = needsForcePull
                    if (needToResetLocal) {
                        ALL.log(
                                "Need to reset the local data folder from remote data, because the local file " + FORCE_PULL_RESYNC_FILE + " exists.")
                    }

                    var haveLocalChanges = false

                    // Only the primary node rebuilds the remote folder on its own: when the v3
                    // folder is missing, or when it holds no trunk .mdtxn file. An exception while
                    // checking existence leaves the flag false, but the listing below is not
                    // guarded and fails the whole pass.
                    if (isPrimaryNode() && !needToResetRemote) {
                        // check to see if the remote txn folder exists
                        try {

                            needToResetRemote = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)
                            if (needToResetRemote) {
                                ALL.log(
                                        "Need to resync, because the remote path " + SYNC_FILE_TXN_PATH_PREFIX + " doesn't exist")
                            }
                        } catch (e: Exception) {
                            ALL.log("Unable to check existence of " + SYNC_FILE_TXN_PATH_PREFIX + " sync folder: $e; perhaps we're offline?")
                        }

                        if (!needToResetRemote) {
                            //check for existing trunk file in the remote path...
                            setStatus(
                                    SyncStatus(SyncStatus.StatusCode.CHECKING_SYNC_STATE, null,
                                            0, 0))
                            val incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                            var hasTrunkFile = false
                            for (filename in incomingTxnFiles) {
                                if (!strictTxnFileFilter.accepts(filename)) {
                                    continue
                                }

                                val info = TxnFileInfo(filename)
                                if (info.isTrunkFile()) {
                                    hasTrunkFile = true
                                    break
                                }
                            }

                            if (!hasTrunkFile) {
                                needToResetRemote = true
                                ALL.log(
                                        "Need to resync, because there was no trunk file in the remote folder")
                            }
                        }
                    }

                    // A return here or below still runs the inner and outer finally blocks, so
                    // data-updated notification and stats run. Post-sync processing and the
                    // STOPPED status are skipped.
                    if (!keepSyncing) {
                        // interrupted
                        return
                    }

                    // A local reset takes precedence and cancels any remote reset. The log is
                    // closed first, then the trunk, incoming and outgoing folders are deleted,
                    // which includes unpushed local logs. The processed table is cleared so every
                    // remote file is fetched and applied again.
                    if (needToResetLocal) {
                        // wipe out the local data so that it is replaced with the data in the sync folder
                        currentSyncStats.neededForcePull = true
                        setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_LOCAL_FOLDER, null, 0, 0))
                        syncTxnLogToStorage()
                        if (storage.exists(TRUNK_FILE_NAME)) {
                            storage.delete(TRUNK_FILE_NAME)
                        }
                        if (storage.exists(INCOMING_PATH)) {
                            storage.delete(INCOMING_PATH)
                        }
                        if (storage.exists(OUTGOING_PATH)) {
                            storage.delete(OUTGOING_PATH)
                        }
                        syncedDocument.resetLocalData()
                        processedTxnFiles.clear()
                        syncedDocument.notifyDataReplaced()
                        needToResetRemote = false
                    } else if (needToResetRemote) {
                        currentSyncStats.neededForcePush = true
                        needsPushInfo = true

                        setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, 0, 0))

                        // replace the remote txn files with a new trunk file
                        saveNewTrunkFile(true)

                        var oldSyncLogs: List<String>
                        if (syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)) {
                            oldSyncLogs = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                        } else {
                            oldSyncLogs = ArrayList<String>()
                        }

                        // The GMT minute suffix makes trunk names sort by upload time when
                        // pullIncomingTxns picks the newest.
                        val txnFileName = "trunk-" + trunkFileSuffixDateFormat.format(Date()) + ".mdtxn"
                        val remoteTrunkFilePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName
                        ALL.log("uploading new trunk file $remoteTrunkFilePath to syncFolder")

                        val input = storage.openFileForReading(TRUNK_FILE_NAME)
                        // record the uploaded trunk file as processed so it isn't applied again

                        processedTxnFiles.put(txnFileName, System.currentTimeMillis())
                        haveLocalChanges = true

                        // One step for the trunk upload plus one per old log. For example, 4 old
                        // logs give progress 0/5, then 1/5 after the upload, and 5/5 after the
                        // last listed entry.
                        val filesToReset = oldSyncLogs.size + 1
                        var filesReset = 0
                        try {
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, filesReset,
                                    filesToReset))
                            syncFolder.writeFile(remoteTrunkFilePath, input)
                        } finally {
                            input.close()
                            filesReset++
                        }

                        // remove the old sync logs
                        for (s in oldSyncLogs) {

                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, "Deleting obsolete sync file " + SYNC_FILE_TXN_PATH_PREFIX + "/" + s, filesReset,
                                    filesToReset))
                            // Only names accepted by the strict filter are deleted, so the
                            // attachments folder and other entries in v3 remain.
                            if (strictTxnFileFilter.accepts(s)) {
                                DLOG.log {
                                        "deleting stale sync log file: " + SYNC_FILE_TXN_PATH_PREFIX + "/" + s }
                                syncFolder.delete(SYNC_FILE_TXN_PATH_PREFIX + "/" + s)
                            }
                            filesReset++
                        }

                        if (oldSyncLogs.isNotEmpty()) {
                            ALL.log("finished deleting " + oldSyncLogs.size + " stale sync log files")
                        }

                        //finally, reset the force-push state
                        storage.delete(FORCE_PUSH_RESYNC_FILE)
                    }

                    if (!keepSyncing) {
                        // interrupted
                        return
                    }

                    // After a local reset the outgoing folder is gone, so there is nothing to
                    // push.
                    if (!needToResetLocal) {
                        pushOutgoingTxns()
                    }

                    if (!keepSyncing) {
                        // interrupted
                        return
                    }

                    // pull any new changes from the remote txn sync logs.
                    haveLocalChanges = pullIncomingTxns()
                    if (haveLocalChanges) {
                        // if new changes were applied, write a fresh trunk file
                        saveNewTrunkFile(false)
                    }

                    val callback = syncCallback
                    // History is deleted only when a callback exists and says not to keep
                    // transaction files.
                    if (callback != null && !callback.shouldKeepTxnFiles()) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0))
                        deleteLocalHistory()
                    }

                    if (needsPushInfo) {
                        pushUpdatedInfo()
                    }

                    syncedDocument.syncingFinished(true, null)

                    // Reached only if no step above threw, so a failed reset is retried on the
                    // next pass.
                    if (needToResetLocal) {
                        // clear it AFTER doing everything else, since a problem
                        // above would have resulted in an exception, so that the
                        // next pass can try again
                        setNeedsForcePull(false)
                    }

                    if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {

                        // remove the old v2 folder
                        syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX)
                    }

                } catch (e: Exception) {
                    ALL.log(debugPrefix + "Syncing error; full sync likely not performed: $e")
                    DLOG.log(e)
                    syncedDocument.syncingFinished(false, e.localizedMessage)
                } finally {
                    syncedDocument.notifyDataUpdated()
                }

                // Runs after every pass that was not ended early, including failed ones. Its
                // errors are logged and do not stop the loop.
                try {
                    syncCallback?.performPostSyncProcessing(this@Syncer, storage, syncFolder)
                } catch (t: Throwable) {

                    ALL.log(debugPrefix + "Error syncing legacy mobile data: $t")
                    DLOG.log(t)
                }

                setStatus(SyncStatus(SyncStatus.StatusCode.STOPPED, null, 0, 0))
            } finally {
                currentSyncStats.finished = System.currentTimeMillis()
                currentSyncStats.state = SyncStatsState.finished

                syncedDocument.isFinishedInitialLoad = true

                AppDebug.DEBUG.log { "Finished sync pass:\n" + currentSyncStats.debugString }
                lastSyncStats = currentSyncStats
            }

        }

        /**
         * Runs on the thread calling stopSyncing, before the task is joined, so edits logged up to
         * now get one last push.
         */
        override fun performLastTask() {
            try {
                pushOutgoingTxns()
            } catch (e: Exception) {
                ALL.log("Error pushing changes when stopping syncing: $e", e)
            }

        }
    }

    /**
     * Per-pass counters. finished and state are set only inside this module, and the filtered
     * lists below are recomputed on every read.
     */
    class SyncStatsMain {
        var neededForcePush: Boolean = false
        var neededForcePull: Boolean = false

        val started = System.currentTimeMillis()
        var finished :Long? = null
            internal set
        var state = SyncStatsState.pending
            internal set

        //a list of the files scanned from storage
        val scannedTxnFiles: MutableList<TxnFileInfo> = ArrayList<TxnFileInfo>()
        //a list of files we've pushed
        val uploadedTxnFiles: MutableList<TxnFileInfo> = ArrayList<TxnFileInfo>()

        val scannedWithErrors: List<TxnFileInfo>
            get() = scannedTxnFiles.filter { it.exception != null }

        val pushedWithErrors: List<TxnFileInfo>
            get() = uploadedTxnFiles.filter { it.exception != null }

        val downloadedTxnFiles: List<TxnFileInfo>
            get() = scannedTxnFiles.filter { it.wasTransferred }

        /**
         * Uses the current time while the pass is unfinished. For example, a pass finished 2500 ms
         * after it started reports 2.5.
         */
        val elapsedTimeInSeconds: Double
            get() {

                val endTime = if (finished == null) System.currentTimeMillis() else finished
                return (endTime!! - started) / 1e3
            }

        /**
         * Multi-line summary that lists at most 5 failing files for scanning and 5 for pushing.
         */
        val debugString: String
            get() {
                val numDetailItemsToShow = 5
                val sb = StringBuilder()

                sb.append(" started: " + logTimeFormat.format(Date(started)) + "\n");
                finished?.let {
                    val secondsToSync = (it - started) / 1e3
                    sb.append(" finished: " + logTimeFormat.format(Date(it)) + " (" + secondsToSync + " seconds)\n");
                }
                sb.append(" state: " + state + "\n");
                sb.append(" neededForcePush: " + neededForcePush + "\n");
                sb.append(" neededForcePull: " + neededForcePull + "\n");

                var scanErrorFiles = scannedWithErrors;
                var pushErrorFiles = pushedWithErrors;
                var downloadedFiles = downloadedTxnFiles;

                sb.append(" scanned " + scannedTxnFiles.size + " file(s), downloaded " + downloadedFiles.size + ", with " + scanErrorFiles.size + " exceptions\n");

                for (errorFile in scanErrorFiles.take(numDetailItemsToShow)) {
                    sb.append("   error scanning: " + errorFile.localPath + " <- " + errorFile.remotePath + " " + errorFile.exception + "\n")
                }
                sb.append(" pushed " + uploadedTxnFiles.size + " file(s) with " + pushErrorFiles.size + " exceptions\n")
                for (errorFile in pushErrorFiles.take(numDetailItemsToShow)) {
                    sb.append("   error pushing: " + errorFile.localPath + " -> " + errorFile.remotePath + " " + errorFile.exception + "\n")
                }

                return sb.toString()
            }


        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("started: " + Date(started))

            finished?.let {
                sb.append(" finished: " + Date(it))
            }
            sb.append(" state=" + state)
            sb.append(" neededForcePush=" + neededForcePush)
            sb.append(" neededForcePull=" + neededForcePull)
            var numPullErrors :Int = scannedTxnFiles.count { it.exception != null }
            sb.append(" scanned " + scannedTxnFiles.size + " file(s) with " + numPullErrors + " exceptions;")
            var numPushErrors :Int = uploadedTxnFiles.count { it.exception != null }
            sb.append(" pushed " + uploadedTxnFiles.size + " file(s) with " + numPushErrors + " exceptions;")
            return sb.toString()
        }

    }

    enum class SyncStatsState {
        pending,
        running,
        finished
    }

    /**
     * Progress is cumulative. With totalItems 8, three calls adding 1 each report 3 of 8.
     */
    inner class ProgressCounter(val totalItems: Int) {
        var processedItems = 0

        fun updateProgress(statusCode: SyncStatus.StatusCode = SyncStatus.StatusCode.PULLING_CHANGES, newItemsProcessed: Int = 0) {
            processedItems += newItemsProcessed
            setStatus(SyncStatus(statusCode, null, processedItems, totalItems))
        }
    }

    /**
     * The same bare name maps to the local incoming folder and to the remote v3 folder. For
     * example, "a.mdtxn" becomes tiksync/in/a.mdtxn and v3/a.mdtxn.
     */
    inner class TxnFileInfo( val filename: String) {
        val localPath: String
        val remotePath: String
        var wasTransferred: Boolean = false
            internal set
        var exception : Throwable? = null
            internal set

        init {

            localPath = INCOMING_PATH + "/" + filename
            remotePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + filename

        }

         /**
          * Matches by prefix only, the same test pullIncomingTxns uses on processed names.
          */
         fun isTrunkFile(): Boolean {
            return filename.startsWith("trunk-")
        }


        /**
         * A file that is missing, empty or of unknown size counts as absent, so an empty leftover
         * from a failed download is fetched again. A storage error also counts as absent.
         */
        val existsLocally: Boolean
            get() {
                try {
                    if (storage.exists(localPath)) {
                        //need to check for a nonzero size since downloads may be partial
                        val existingLocalSize = storage.getSize(localPath)
                        val existingLocalLength = existingLocalSize ?: -1L
                        if (existingLocalLength > 0) {
                            return true
                        }
                    }
                } catch (storageError: Throwable) {
                    ALL.log({ "Unable to check local existence of $localPath" }, storageError)
                }

                return false
            }

        override fun toString(): String {
            return remotePath + " -> " + localPath
        }
        /**
         * downloads the file if it isn't already stored locally, then applies it.
         * returns true if the file was applied, or false if it could not be retrieved.
         */
        fun downloadAndApply(remoteFolder :SyncFolder) :Boolean{

            if (existsLocally) {
                DLOG.log({"tiksync: skipping retrieval of txn file because it exists locally: " + this})
            }
            else {
                DLOG.log({"tiksync: retrieving and re-encrypting txn file: " + this})

                try {
                    remoteFolder.readFile(remotePath).use({ txnIn ->
                        storage.writeFile(localPath , txnIn);
                    })
                    wasTransferred = true
                } catch(e: BadPaddingException) {

                    exception = e
                    //record it so that we don't bother reading it again in the future
                    synchronized(processedTxnFiles) {
                        processedTxnFiles.put(filename, System.currentTimeMillis());
                    }

                    ALL.log("warning: incoming txn file '" + filename + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.", e)
                    synchronized(processedTxnFiles) {
                        progressCounter?.updateProgress(SyncStatus.StatusCode.PULLING_CHANGES, 1)
                    }
                    wasTransferred = true; //despite error
                    return false

                } catch(t: Throwable) {
                    exception = t
                    ALL.log( "warning: error retrieving txn file '" + filename + "'", t)
                    //remove any partially downloaded file
                    try {
                        if(storage.exists(localPath)) {
                            storage.delete(localPath)
                        }
                    }
                    catch(cleanupError: Throwable) {
                        ALL.log({ "Unable to remove partial or corrupted download: " + localPath}, cleanupError)
                    }

                    return false
                }

            }

            // Data logging copies the raw file to standard error before it is applied.
            if(DATA.isEnabled) {
                DATA.log({"tiksync: pulling transactions from " + this});
                storage.openFileForReading(localPath).use { dumpIn ->
                    IOUtils.copyStream(dumpIn.inputStream(), System.err)
                }
                DATA.log({"tiksync: finished reading txns from " + this});

            }

            //now apply it
            try {
                // allNewTxns is false, so each record is checked against existing items and their
                // timestamps.
                applyTxnsFromStream(localPath, false);
                synchronized(processedTxnFiles) {
                    processedTxnFiles.put(filename, System.currentTimeMillis())
                    progressCounter?.updateProgress(SyncStatus.StatusCode.PULLING_CHANGES, 1);
                }
            }
            catch(e: Exception) {
                exception = e
            }

            // Applying any trunk file clears a pending force-pull, which ends the wait in
            // waitForRemoteData.
            if (isTrunkFile()) {
                // a new trunk file satisfies a pending force-pull
                if (needsForcePull) {
                    setNeedsForcePull(false);
                }
            }

            return true;
        }

    }



    /**
     * syncs attachment files in a separate thread.
     */
    private inner class AttachmentsSyncTask : SyncTask("TIKSync async attachments thread") {
        override fun performSyncTask(syncFolder: SyncFolder) {

            DLOG.log({ "Starting syncAttachments() task" })


            syncAttachments(syncFolder, syncedDocument.localStorage)

            DLOG.log({ "Finished syncAttachments() task" })
        }
    }

    /**
     * Compares relative path lists only: same path means same file, and nothing is deleted on
     * either side. It downloads remote-only files when the document asks for all attachments, then
     * uploads local-only files. A scan failure on either side ends this pass without transferring
     * anything.
     */
    private fun syncAttachments(remoteStorage: SyncFolder, localStorage: SyncStorage) {

        val localAttachments = ArrayList<String>()
        val remoteAttachments = ArrayList<String>()


        if (!keepSyncing) {
            return
        }

        try { //local
            if (localStorage.exists(Syncer.ATTACHMENTS_FOLDER)) {
                walkStorage(localStorage, Syncer.ATTACHMENTS_FOLDER, "", true, false, localAttachments)
            }
        } catch (e: Exception) {
            ALL.log("Syncing: error scanning local attachments: $e")
            DLOG.log(e)
            return
        }

        if (!keepSyncing) {
            return
        }

        try { //remote


            if (remoteStorage.exists(Syncer.SYNC_FILE_TXN_PATH_PREFIX + "/" + Syncer.ATTACHMENTS_FOLDER)) {
                walkStorage(remoteStorage, Syncer.SYNC_FILE_TXN_PATH_PREFIX + "/" + Syncer.ATTACHMENTS_FOLDER, "", true, false, remoteAttachments)
            }
        } catch (e: Exception) {

            AppDebug.ALL.log("Syncing: error scanning remote attachments: $e")
            DLOG.log(e)
            return
        }


        //download remote attachments that we don't have locally
        if (syncedDocument.shouldDownloadAllAttachments) {
            for (remoteAttachmentFile in remoteAttachments) {
                // Each contains call scans the whole local list.
                if (remoteAttachmentFile != null && !localAttachments.contains(remoteAttachmentFile)) {
                    if (!keepSyncing) {
                        break
                    }

                    // Matched case-insensitively, so ".DS_Store" in any folder is never
                    // downloaded.
                    if (remoteAttachmentFile.toLowerCase(Locale.ROOT).endsWith(".ds_store")) {

                        continue  // skip Finder metadata files
                    }
                    try {
                        remoteStorage.readFile(Syncer.SYNC_FILE_TXN_PATH_PREFIX + "/" + Syncer.ATTACHMENTS_FOLDER + "/" + remoteAttachmentFile).use { attIn ->
                            localStorage.writeFile(Syncer.ATTACHMENTS_FOLDER + "/" + remoteAttachmentFile, attIn)
                        }

                    } catch (e: Exception) {
                        AppDebug.ALL.log("Warning: error trying to retrieve attachment file: " + Syncer.ATTACHMENTS_FOLDER + "/" + remoteAttachmentFile + ": $e")

                    }

                }
            }
        }

        //push local attachments that the remote folder doesn't have
        for (localAttFile in localAttachments) {
            // A file already present remotely is skipped without comparing contents.
            if(remoteAttachments.contains(localAttFile)) {
                continue
            }

            if (!keepSyncing) {
                return
            }

            try {
                localStorage.readFile(StringUtils.concatenatePaths(Syncer.ATTACHMENTS_FOLDER, localAttFile)).use { attIn ->
                    remoteStorage.writeFile(StringUtils.concatenatePaths(StringUtils.concatenatePaths(Syncer.SYNC_FILE_TXN_PATH_PREFIX, Syncer.ATTACHMENTS_FOLDER), localAttFile), attIn)
                }

            } catch (e: Exception) {
                AppDebug.ALL.log("Warning: error trying to push attachment file: " + Syncer.ATTACHMENTS_FOLDER + "/" + localAttFile + ": $e")

            }

        }

    }

    /**
     * collects the paths under basePath/subfolder, relative to that folder, into allPaths
     * @throws Exception if the folder could not be scanned
     */
    @Throws(Exception::class)
    private fun walkStorage(storage: SyncFolder, basePath: String, subfolder: String, includeFiles: Boolean, includeFolders: Boolean, allPaths: MutableList<String>) {
        var basePath = basePath
        if (!keepSyncing) {
            return
        }

        if (basePath.length > 0 && !basePath.endsWith("/") && subfolder.length > 0) {
            basePath += "/"
        }

        val folderToWalk = basePath + subfolder
        try {
            val root = storage.getPathInfo(folderToWalk, true, false, true) { !keepSyncing }


            collectAttachmentPaths(root, folderToWalk.length, includeFiles, includeFolders, allPaths)


        } catch (e: Exception) {
            ALL.log("Error when scanning for attachment files/folders under folder '" + folderToWalk + "': " + e)
            throw e
        }

    }

    /**
     * Recurses through directories and adds paths relative to the walked folder. For example, with
     * basePathLen 9 for "v3/attach", a child "v3/attach/a/b.jpg" becomes "a/b.jpg" once the
     * leading slash is trimmed. A path no longer than the prefix is added whole.
     */
    private fun collectAttachmentPaths(node: SyncFileInfo, basePathLen: Int, includeFiles: Boolean, includeFolders: Boolean, allPaths: MutableList<String>) {
        val children = node.children
        children?.let {
            for (child in it) {
                val relPath = if ( child.path.length > basePathLen ) child.path.substring( basePathLen ).trimStart('/') else child.path
                if ( child.isDirectory ) {
                    if ( includeFolders ) {
                        allPaths.add( relPath )
                    }
                    collectAttachmentPaths( child, basePathLen, includeFiles, includeFolders, allPaths )
                } else if ( includeFiles ) {
                    allPaths.add( relPath )
                }
            }
        }
    }

    /**
     * handles the pulling / ingestion of incoming txns, downloading and applying new
     * txn files in parallel.  returns true if the trunk file should be rewritten afterwards.
     */
    private fun pullIncomingTxns(): Boolean = runBlocking {
        setStatus(SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, 0, 0))

        val syncFolder = getSyncFolder() ?: return@runBlocking false

        val txnFiles = ArrayList<TxnFileInfo>()
        var processingFilenames = "none"

        try {
            var needsCleanup = false

            // Caps the number of downloads and applies running at once through limitedParallelism
            // below.
            val IO_THREADS = 10

            val syncV3FilePath =  syncFolder.folderForPath(SYNC_FILE_TXN_PATH_PREFIX)
            syncV3FilePath.createParents()

            // Every listed log counts as scanned in the stats, including ones already processed
            // and skipped later.
            for (filename in syncV3FilePath.listFiles("")) {
                if (!strictTxnFileFilter.accepts(filename)) {
                    continue
                }

                val info = TxnFileInfo(filename)
                txnFiles.add(info)

                currentSyncStats.scannedTxnFiles.add(info)
            }

            //if we encounter new trunk files, only the most recent one is used
            val trunkFiles = ArrayList<TxnFileInfo>()
            for (txn in txnFiles.filter { it.isTrunkFile() }) {
                if (!processedTxnFiles.containsKey(txn.filename)) {
                    trunkFiles.add(txn)
                }
            }
            if (trunkFiles.size > 0) {
                //the names sort by date, so the last one is the most recent
                val allNewTrunkFiles = ArrayList<String>()
                for(trunkTxnInfo in trunkFiles) {
                    allNewTrunkFiles.add(trunkTxnInfo.filename)
                }
                //include the ones that we've already processed...
                for( processedTxnFile in processedTxnFiles.keyArray) {
                    if( processedTxnFile.startsWith("trunk-")) {
                        allNewTrunkFiles.add(processedTxnFile)
                    }
                }
                // Sorting is lexical. For example, if unprocessed trunk names T1 < T2 exist and a
                // processed trunk T3 sorts after both, T3 wins, both T1 and T2 are marked
                // processed, and no trunk is applied.
                Collections.sort(allNewTrunkFiles);

                val useTrunkFileName = allNewTrunkFiles[allNewTrunkFiles.size-1];

                AppDebug.ALL.log({"tiksync: found new trunk file: " + useTrunkFileName + " out of all known trunk files: " + trunkFiles});

                //ignore the obsolete trunk files from now on
                for(i in trunkFiles.size-1 downTo 0) {
                    val trunkTxnInfo = trunkFiles[i]
                    if (trunkTxnInfo.filename != useTrunkFileName) {
                        ALL.log({"tiksync: ignoring trunk file '" + trunkTxnInfo.filename + " because it's obsoleted by "
                                + useTrunkFileName
                        });

                        //mark it as processed so we can skip it from now on.
                        processedTxnFiles.put( trunkTxnInfo.filename, System.currentTimeMillis())

                        txnFiles.remove(trunkTxnInfo);
                        trunkFiles.removeAt(i);
                    }
                }


            }

            // The total counts every listed file, including already-processed ones that are
            // skipped below, so progress may stop short of it.
            progressCounter = ProgressCounter(txnFiles.size)

            //a non-primary node replaces its local data with the contents of the new trunk file
            val needToResetDataFromTrunk = isPrimaryNode() == false && trunkFiles.size > 0
            if (needToResetDataFromTrunk) {
                needsCleanup = true

                //move the trunk file we're using to the very front of the list for processing
                val theTrunkfile = trunkFiles[0]
                txnFiles.remove(theTrunkfile)
                txnFiles.add(0, theTrunkfile);

                val iter = txnFiles.iterator();
                while(iter.hasNext()) {
                    val t = iter.next();
                    if(!t.isTrunkFile()) {
                        //un-mark it as processed so we can reprocess it
                        processedTxnFiles.remove(t.filename);
                    }
                }


                //this will cause us to purge anything that exists already
                syncedDocument.resetLocalData()
            }

            val startTime = System.currentTimeMillis()

            var processedCount = 0;
            var newFilesApplied = 0;
            val jobs = ArrayList<Job>()
            // Jobs run concurrently, so within one pull the order of application is not fixed.
            // applyTxn's timestamp check, not list order, settles records for the same item.
            val dispatcher = Dispatchers.IO.limitedParallelism(IO_THREADS)
            for (txnFileInfo in txnFiles) {
                processedCount++;

                //if it's a new file that we haven't processed before
                if (synchronized(processedTxnFiles) { processedTxnFiles.containsKey(txnFileInfo.filename) } == false) {

                        //keep track of the filename for error reporting
                        processingFilenames = txnFileInfo.toString()

                        jobs.add(  launch( dispatcher) {
                            if (txnFileInfo.downloadAndApply(syncFolder)) {
                                // Both counters are shared by coroutines on different threads, so
                                // they change only under the monitor.
                                synchronized(processedTxnFiles) {
                                    newFilesApplied++
                                    needsCleanup = true
                                }
                            }
                        })
                }
            }

            //wait until all of the files have been processed
            jobs.joinAll()


            if(newFilesApplied > 0) {
                DLOG.log { "SYNC: applied " + newFilesApplied + " new txn files (of " + txnFiles.size + " total)" +
                        " in " + (System.currentTimeMillis() - startTime) + " ms" }
            }

            // Cleared so late status updates from this pull stop once it ends.
            progressCounter = null;

            setStatus(SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0))

            needsCleanup
        } catch (t: Exception) {

            ALL.log("error retrieving txn files: " + t + " while processing " + processingFilenames, t)

            false
        } finally {
            // Called once per pull, even after a failure, to close the willApplyUpdates calls made
            // for each applied file.
            try {
                syncedDocument.didApplyUpdates()
            } catch (t: Throwable) {
                ALL.log("error doing post-update processing: " + t, t)
            }
        }
    }


    /**
     * returns the currently open outgoing txn log, creating a new one if needed
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun getOutgoingTxnFile(): BufferedSink {
        this.pushLock.lock()

        try {
            if (this.outgoingTxnFile != null) {
                return this.outgoingTxnFile!!
            }

            var filesuffix = 0

            val timestamp = this.logFileDateFormat.format(Date())

            var newFilePath: String
            do {
                newFilePath = Syncer.OUTGOING_PATH + "/" + timestamp + (if (filesuffix > 0) "-" + filesuffix else "") + "." + Syncer.TEMPORARY_TXN_FILE_EXTENSION
                filesuffix++
            } while (this.storage.exists(newFilePath))


            this.outgoingTxnFile = this.storage.openFileForWriting(newFilePath)
            this.outgoingTxnFilePath = newFilePath

            return this.outgoingTxnFile!!
        } finally {
            this.pushLock.unlock()
        }
    }


    @Throws(Exception::class)
    fun applyTxnsFromStream(filename: String, allNewTxns: Boolean): Boolean {

        val isTrunk = filename == TRUNK_FILE_NAME

        DATA.log(
                ">>>reading txns from $filename")
        // The timer exists only for the trunk with debug logging on, and its memory figure comes
        // from the JVM's free-memory readings.
        val timer = if (isTrunk && DLOG.isEnabled) AppTimer("trunkLoad", DLOG) else null

        val freeMemory = Runtime.getRuntime().freeMemory()
        val startMillis = System.currentTimeMillis()

        var hasDeletion = false
        var txn = SyncRecord()
        syncedDocument.willApplyUpdates()


        var numTxns = 0
        try {
            storage.openFileForReading(filename).use({ `in` ->

                while (txn.readSet(`in`)) {

                    // With debug logging on, each record carries its source file name into
                    // applyTxn and the document handlers.
                    if (DLOG.isEnabled) {
                        // remember which file the txn came from
                        txn.put(Syncer.SYNCER_ORIG_FILE_KEY, filename)
                    }

                    try {
                        if (applyTxn(txn, allNewTxns, startMillis)) {
                            hasDeletion = true
                        }
                    } catch(e: Exception) {
                        ALL.log("warning: encountered error applying transaction: " + txn,  e)
                    }

                    numTxns++

                    txn = SyncRecord()
                }
            })
        } finally {
            if(timer != null) {
                timer.log({ "finished loading " + filename + " used "
                        + (Runtime.getRuntime().freeMemory() - freeMemory) / 1000 + "KB" })

            }
            DATA.log({"DATA: read " + numTxns + " entries " +
                    "in " + (System.currentTimeMillis() - startMillis) / 1000.0 + " seconds"});
        }

        return hasDeletion
    }

    @Throws(IOException::class)
    fun syncTxnLogToStorage(): Boolean {
        this.pushLock.lock()
        try {

            if (outgoingTxnFile != null && outgoingTxnFilePath != null) {
                this.outgoingTxnFile!!.close()


                if (outgoingTxnFilePath!= null && outgoingTxnFilePath!!.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
                    //only rename the file if it's got the temporary extension

                    val newFilePath: String
                    newFilePath = outgoingTxnFilePath!!.substring(0,
                            outgoingTxnFilePath!!.length - TEMPORARY_TXN_FILE_EXTENSION.length) + TXN_FILE_EXTENSION
                    if (newFilePath != outgoingTxnFilePath) {
                        this.storage.moveFile(this.outgoingTxnFilePath!!, newFilePath)
                    }
                }


                this.outgoingTxnFile = null
                this.outgoingTxnFilePath = null
                return true
            }
        } finally {
            this.pushLock.unlock()
        }


        return false
    }

    @Throws(Exception::class)
    private fun pushUpdatedInfo() {

        val syncFolder = syncFolder ?: return


        syncFolder.writeUnencryptedFile(Syncer.SYNC_INFO_FILE, syncedDocument.publicSyncInfo.getBuffer())


        // an encrypted record with a known value, for checking the sync key
        val encryptionTestInfo = SyncRecord()
        encryptionTestInfo.setLabel(StringUtils.shortenStringIfLongerThan(
                UUID.randomUUID().toString(), 12, ""))
        encryptionTestInfo.put(Syncer.SYNC_KEY_TEST_KEY, Syncer.SYNC_KEY_TEST_VALUE)
        syncFolder.writeFile(Syncer.SYNC_KEY_TEST_FILE, encryptionTestInfo.getBuffer())

        this.storage.writeToFileAtomically(ByteArray(0), Syncer.DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)

    }

    @Throws(Exception::class)
    private fun pushOutgoingTxns() {
        this.pushLock.lock()

        try {

            val syncFolder = this.syncFolder ?: return


            // A fresh random name per push, so pushes from different nodes never overwrite each
            // other in the remote folder.
            val targetSyncFilename = "" + StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + "." + OUTGOING_TXN_FILE_EXTENSION

            val pushTxnFileInfo = TxnFileInfo(targetSyncFilename)


            var bytesToBuffer = false
            var totalBytesCopied: Long = 0
            val filesToUpload = ArrayList<String>()

            // close the current txn log so that it is included in this push
            this.syncTxnLogToStorage()

            // scan storage for outgoing txn logs
            val outgoingDir = this.storage.listFiles(Syncer.OUTGOING_PATH)
            for (outgoingDirsFilename in outgoingDir) {
                // Only closed logs are pushed, because the open one still ends in .txn-tmp.
                if (outgoingDirsFilename.endsWith(".txn")) {
                    filesToUpload.add(OUTGOING_PATH + "/" + outgoingDirsFilename)
                }
            }

            setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 0))

            if (filesToUpload.size > 0) {
                bytesToBuffer = true
                // Removes any buffer left by an earlier failed push before writing a new one.
                this.storage.delete(UPLOAD_BUFFER_FILE_NAME)

                // concatenate the outgoing txn logs into a single upload buffer
                this.storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME).use { out ->
                    for (txnFileName in filesToUpload) {
                        ALL.log { debugPrefix + "adding local txn file to upload buffer: " + txnFileName }
                        var inStream: BufferedSource? = null
                        try {
                            inStream = this.storage.openFileForReading(txnFileName)
                            val numBytesCopied = out.writeAll(inStream)
                            totalBytesCopied += numBytesCopied
                            out.flush()
                            ALL.log { debugPrefix + "...added " + txnFileName + " (" + numBytesCopied + " bytes)" }
                        } catch (t: Throwable) {
                            // For a corrupt source a newline is written and the rest is skipped.
                            // The finally block still runs, so that file contributes two newlines.
                            // Any other error aborts the push.
                            if (isBadPaddingError(t)) {
                                ALL.log("warning: txn file '" + txnFileName + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.", t)
                                out.write("\n".encodeUtf8())
                                continue
                            }
                            throw t
                        } finally {
                            // A newline after each file keeps the last record of one log apart
                            // from the first record of the next.
                            out.writeByte(10)
                            out.flush()
                            inStream?.close()
                        }
                    }
                }

                if (DATA.isEnabled) {
                    // dump txn data to console
                    DATA.log("pushing transactions: >>>>>")
                    this.storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).use { bufIn ->
                        IOUtils.copyStream(bufIn.inputStream(), System.err)
                    }
                    DATA.log("<<<< pushing transactions")
                }
            }

            // Returning here still releases pushLock in the outer finally.
            if (!bytesToBuffer) {
                // there's no work here to do!
                return
            }

            // push buffer to the sync folder
            DLOG.log { "there are txns to buffer in the outgoing file (" + totalBytesCopied + " bytes)" }

            try {
                ALL.log({ debugPrefix + "uploading buffer file to " + pushTxnFileInfo.remotePath + " (size: " + totalBytesCopied + " bytes)" })

                currentSyncStats.uploadedTxnFiles.add(pushTxnFileInfo)

                setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 1))

                this.storage.openFileForReading(Syncer.UPLOAD_BUFFER_FILE_NAME).use { input ->
                    syncFolder.writeFile(pushTxnFileInfo.remotePath, input)
                }

                try {
                    // The pushed content stays locally as an incoming file and is marked
                    // processed, so the pull does not download this node's own upload.
                    this.storage.moveFile(UPLOAD_BUFFER_FILE_NAME, pushTxnFileInfo.localPath)

                    // record that the file we just pushed is already
                    // processed, so we won't try to apply it again
                    this.processedTxnFiles.put(pushTxnFileInfo.filename, System.currentTimeMillis())
                } catch (e: Exception) {
                    ALL.log(
                            "Error moving upload buffer into inbox after upload of " + totalBytesCopied + " bytes",
                            e)
                }

                // Sources are deleted only after the upload succeeded. One that cannot be deleted
                // is pushed again next pass inside a new file.
                for (s in filesToUpload) {
                    try {
                        this.storage.delete(s)
                    } catch (e: Exception) {
                        ALL.log("Error removing uploaded txn file: $s", e)
                    }
                }

                setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 1, 1))
            } catch (e: Exception) {

                ALL.log("Error uploading outgoing transactions", e)

                pushTxnFileInfo.exception = e
            }

        } finally {
            pushLock.unlock()
        }
    }


    @Synchronized
    fun goneAway() {
        if (keepSyncing == false) {
            return
        }

        keepSyncing = false

        //send interrupts out to all of them so that they can all start winding down sooner
        for (task in syncTasksSnapshot()) {
            task.interruptSyncThread()
        }
    }



    /**
     * Start time and state holder whose setters are private to the class.
     */
    class SyncStatsAttachments() {

        val started = System.currentTimeMillis();
        var finished :Long? = null
            private set
        var state: SyncStatsState = SyncStatsState.pending
            private set
    }

    @Throws(Exception::class)
    fun addTxn(txn: SyncRecord) {
        addTxns(listOf<SyncRecord>(txn));
    }

    @Throws(Exception::class)
    fun addTxns(txns: List<SyncRecord>) {
        val tStartMillis = System.currentTimeMillis()

        if (this.isFakeFile) {
            for (txn in txns) {
                applyTxn(txn, false, tStartMillis);
            }
        } else {

            this.pushLock.lock()
            var out :BufferedSink
            try {

                out = getOutgoingTxnFile()

                // set the txn timestamp so that it is later than any previous modification
                for (txn in txns) {
                    val txnTimestamp = txn.getLong("ts", 0L)
                    var sysTimestamp = System.currentTimeMillis()
                    if (txnTimestamp > sysTimestamp) {

                        sysTimestamp = txnTimestamp + 1
                    }

                    txn.put("ts", sysTimestamp)

                    txn.writeSet(out)
                    // Flushing each record puts it on disk before it changes the document.
                    out.flush(); //needed when using okio wrapping the usual streams

                    this.applyTxn(txn, false, tStartMillis);

                }


                this.pushCondition.signalAll()

            } finally {

                pushLock.unlock()
            }
        }

    }

    /**
     * applies a txn to the document; access is synchronized on the document lock
     *
     * @return true if the txn was obsolete, removed an item, or updated an existing item
     */
    internal fun applyTxn(txnDict: SyncRecord, allNewTxn: Boolean, defaultTimestamp: Long): Boolean {

        docLock.lock();
        try {

            val itemID = txnDict.get("id") as String?
            if (itemID == null) {
                return false;
            }
            val tagged = loggableIDs.contains(itemID)

            // For trunk loads into an empty document the lookup is skipped and every record
            // becomes a new item.
            var existing: SyncableItem? = if (allNewTxn) null else syncedDocument.itemForID(itemID)
            if (tagged) {
                ALL.log("handling special txn: " + txnDict.toMultilineHumanReadableString())
                ALL.log("existing value: $existing")
            }

            if (allNewTxn == false && existing == null) {
                existing = syncedDocument.itemForID(txnDict.get("netsync.guid") as String?)
            }

            val txnType = txnDict.label

            val deletedItemTimestamp: Long? = this.deletedItems[itemID]

            // The newest known change is either the item's own sync timestamp or the time it was
            // deleted, whichever is later. An unknown item gives 0.
            var maxTimestamp = Math.max(existing?.syncTimestamp ?: 0L,
                    deletedItemTimestamp ?: 0L)

            // check prev / new timestamp
            var newTimestamp = txnDict.getLong("ts", defaultTimestamp)

            val currMillis = System.currentTimeMillis()

            // A stored time later than now is replaced by the fallback, so a clock that ran ahead
            // once cannot block all later updates.
            if (maxTimestamp > currMillis) {
                //an existing timestamp in the future is replaced with the default timestamp
                maxTimestamp = defaultTimestamp
            }


            // A record time later than now is always replaced by the fallback for this comparison.
            // Only one more than a day ahead is also rewritten inside the record. For example,
            // now+2h is left in the record, while now+2 days is overwritten.
            if (newTimestamp > currMillis) {
                val tomorrow = currMillis + 24 * 60 * 60 * 1000


                //this can happen if the clock was set to an improper value (to the future).
                //in that case the timestamp is derived from the file date
                if (newTimestamp > tomorrow) {
                    ALL.log("warning: item timestamp (" + Date(newTimestamp) + ") is in the future (now=" + Date(currMillis) + ") sync file date=" + Date(defaultTimestamp))

                    txnDict.put("ts", defaultTimestamp)
                }

                newTimestamp = defaultTimestamp
            }

            // Strictly older records are dropped. One with an equal timestamp is applied again.
            if (newTimestamp < maxTimestamp) {

                OBSOLETE.log({ debugPrefix + "NOT updating (obsoleted): " + txnType + " (id=" + itemID + ") from "
                        + Date(newTimestamp) + " because it's older than "
                        + Date(maxTimestamp)
                })
                return true
            }

            if (tagged) {
                ALL.log("SPECIAL: applying " + txnType + " with date: "
                        + Date(newTimestamp) + " (previous update: "
                        + Date(maxTimestamp) + ")")
            }

            // "del" matches in any case, while the "del." prefix is case-sensitive. The deletion
            // time is kept even when no such item exists, so older updates for that id are ignored
            // later.
            if (txnType.equals(TXN_TYPE_DEL, ignoreCase = true) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
                if (DLOG.isEnabled && syncedDocument.isFinishedInitialLoad) {
                    DLOG.log({ "removing: " + itemID })
                }
                syncedDocument.handleItemRemoved(itemID)
                deletedItems[itemID] = newTimestamp

                this.syncedDocument.allSyncableItems.remove(itemID)
                return true
            }

            if (existing != null) {
                syncedDocument.handleItemUpdated(existing, txnDict)
                // Registered under the record's id even when the item was found by its guid.
                this.syncedDocument.allSyncableItems.put(itemID, existing)
                return true
            }

            // When the document returns null, the record is applied but nothing is registered.
            val newItem = syncedDocument.handleNewItem(txnDict)
            if (newItem != null) {
                this.syncedDocument.allSyncableItems.put(itemID, newItem)
            }

        } finally {
            this.docLock.unlock();

        }

        return false;
    }

    /**
     * Loop shared by both tasks: wait for a folder, wait while paused, run one pass, then sleep up
     * to 30 seconds or until signalled. The loop repeats while keepSyncing is true. An exception
     * escaping a pass ends the thread, and the finally block removes it from syncTasks.
     */
    private abstract inner class SyncTask(name: String) : Thread(name) {
        /**
         * Each task has its own lock and condition, so interruptSyncThread wakes that task's sleep
         * only.
         */
        protected val syncThreadLock = ReentrantLock()
        protected val syncThreadCondition: Condition = syncThreadLock.newCondition()
        var isSyncing = false

        abstract fun performSyncTask(syncFolder: SyncFolder)

        override fun run() {
            try {
                while (keepSyncing) {
                    val syncFolder = getSyncFolder()
                    if (syncFolder == null) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.NOT_CONFIGURED, null, 0, 0))
                        pauseLock.lock()
                        try {
                            // resumeThread can end this wait early, and setSyncFolder cannot, so a
                            // newly set folder is noticed within 30 seconds.
                            pauseCondition.await(30L, TimeUnit.SECONDS)
                        } finally {
                            pauseLock.unlock()
                        }
                        continue
                    }

                    pauseLock.lock()
                    try {
                        while (isPausing) {
                            setStatus(SyncStatus(SyncStatus.StatusCode.PAUSED, null, 0, 0))
                            try {
                                // An interrupt is printed and the loop keeps waiting while
                                // isPausing is true.
                                pauseCondition.await(30L, TimeUnit.SECONDS)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                    } finally {
                        pauseLock.unlock()
                    }

                    if (!keepSyncing) {
                        return
                    }

                    try {
                        isSyncing = true
                        performSyncTask(syncFolder)
                    } finally {
                        isSyncing = false
                    }

                    if (!keepSyncing) {
                        return
                    }

                    // sleep until the next pass, or until we're given a kick
                    try {
                        // A signal sent while the task is not waiting here is not kept, so it does
                        // not shorten a later sleep.
                        syncThreadLock.lock()
                        try {
                            syncThreadCondition.await(30L, TimeUnit.SECONDS)
                        } finally {
                            syncThreadLock.unlock()
                        }
                    } catch (e: InterruptedException) {
                        if (!keepSyncing) {
                            DLOG.log({ debugPrefix + "interrupted while sleeping after syncing" }, e)
                        }
                    }
                }
            } finally {
                synchronized(syncTasks) { syncTasks.remove(this) }
            }
        }

        /**
         * Default does nothing, and only the main task overrides it.
         */
        open fun performLastTask() {
        }

        /**
         * Runs the last task on the caller's thread, wakes the sleeping loop, and joins for up to
         * 120 seconds. A wait longer than 10 seconds is logged, with the thread's stack if it is
         * still alive.
         */
        fun waitForCompletion() {
            performLastTask()
            interruptSyncThread()
            val preJoinTime = System.currentTimeMillis()
            val maxJoinTime = 120000L
            try {
                join(maxJoinTime)
            } catch (e: Exception) {
                ALL.log("Error waiting for sync task " + name + " to finish.  Will interrupt it", e)
                interruptSyncThread()
            }
            val joinSeconds = (System.currentTimeMillis() - preJoinTime) / 1000.0
            if (joinSeconds > 10.0) {
                ALL.log("waited " + joinSeconds + " seconds for sync task " + name + " to finish. Current status: " + (if (isAlive) "alive" else "stopped"))
                if (isAlive) {
                    ALL.logStack(this)
                }
            }
        }

        /**
         * Signals the sleep condition only. The thread is not interrupted, so a running pass or a
         * pause wait continues.
         */
        fun interruptSyncThread() {
            DLOG.log({ debugPrefix + "giving sync task '" + name + "' a kick" })
            syncThreadLock.lock()
            try {
                syncThreadCondition.signalAll()
            } finally {
                syncThreadLock.unlock()
            }
        }
    }


    companion object {

        @JvmStatic
        var DEBUG_LOGGER_OBSOLETE_ID = "OBSOLETE"

        /**
         * Labels that applyTxn treats as deletions.
         */
        val TXN_TYPE_DEL = "del"
        val TXN_TYPE_DEL_PREFIX = "del."

        val UPLOAD_FILE_NAME = "txns.upload"

        /**
         * Local folder for this node's logs: .txn-tmp while open, .txn once closed and waiting to
         * be pushed.
         */
        val OUTGOING_PATH = "tiksync/out"

        /**
         * Marker files in local storage. Their presence, not their content, carries the state.
         */
        val FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync"
        val DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info"

        @JvmField
        val FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync"

        /**
         * Remote folder holding every .mdtxn log, the trunk uploads and the attachments folder.
         */
        private val SYNC_FILE_TXN_PATH_PREFIX = "v3"

        /**
         * Earlier remote folder, deleted at the end of a successful main pass if it still exists.
         */
        private val OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2"

        val TXN_FILE_EXTENSION = "txn"

        val OUTGOING_TXN_FILE_EXTENSION = "mdtxn"

        /**
         * Local folder for pulled logs and for copies of this node's own pushes.
         */
        val INCOMING_PATH = "tiksync/in"

        /**
         * Remote file that downloadTrunkFile copies over the local trunk.
         */
        private val ONLINE_OLD_TRUNK_FILENAME = "mdata-v1"

        /**
         * The trunk and its two temporary names are written and then moved over it, so readers
         * never see a half-written trunk.
         */
        val TRUNK_FILE_NAME = "tiksync/trunk"

        val TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl"

        val TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv"

        private val PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct"

        val UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf"

        /**
         * syncTxnLogToStorage strips this suffix from the end of the name and appends
         * TXN_FILE_EXTENSION.
         */
        val TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp"

        val HISTORY_PATH = "tiksync/archive"

        /**
         * Field added to records only while debug logging is on, naming the file each record came
         * from.
         */
        private const val SYNCER_ORIG_FILE_KEY = "_txnfile"

        /**
         * Remote file holding an encrypted record whose "test" field holds SYNC_KEY_TEST_VALUE.
         * Its absence makes the main pass push sync info again.
         */
        @JvmField
        val SYNC_KEY_TEST_FILE = "key_test"
        @JvmField
        val SYNC_KEY_TEST_VALUE = "Hello, how are you?"
        @JvmField
        val SYNC_KEY_TEST_KEY = "test"

        // path to the attachments, relative to the sync txn folder
        @JvmField
        val ATTACHMENTS_FOLDER = "attach"


        /**
         * Written unencrypted by pushUpdatedInfo. Its absence remotely makes the next pass push it
         * again.
         */
        @JvmField
        val SYNC_INFO_FILE = "tiksync_info.txt"
    }
}
