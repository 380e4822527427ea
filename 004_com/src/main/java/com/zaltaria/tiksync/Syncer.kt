package com.zaltaria.tiksync

import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.BadPaddingException
import kotlin.concurrent.withLock
import kotlin.jvm.JvmField
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

/**
 * - incoming and outgoing txn log files:
 *   - incoming: txn log files downloaded from the sync folder (or pushed from here), stored under [INCOMING_PATH].
 *   - outgoing: local edits made to the syncable data, written to a temporary txn log file by [addTxns].
 *      [syncTxnLogToStorage] closes that file and gives it its final extension, and pushOutgoingTxns
 *      uploads the finished files to the sync folder.
 * - each txn is applied to the in-memory data immediately (via applyTxn), and also written to the
 *   outgoing txn log file so that it survives a restart.
 */
class Syncer(val syncedDocument: SyncableDoc) {

    companion object {

        /**
         * Deletion label, compared ignoring case in applyTxn.
         */
        val TXN_TYPE_DEL = "del"

        /**
         * Deletion label prefix, compared exactly.
         */
        val TXN_TYPE_DEL_PREFIX = "del."

        val UPLOAD_FILE_NAME = "txns.upload"

        val OUTGOING_PATH = "tiksync/out"

        val FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync"

        val DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info"

        /**
         * if this file exists, the local data is to be replaced with the data from the sync folder
         */
        @JvmField
        val FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync"

        val INCOMING_PATH = "tiksync/in"

        val TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl"

        val TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv"

        val TRUNK_FILE_NAME = "tiksync/trunk"

        val HISTORY_PATH = "tiksync/archive"

        /**
         * dictionary describing txn log files that we've processed to update our
         * local data.  Keys are filenames, values are the times (in ms since the epoch)
         * at which they were processed.
         */
        private const val PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct"


        val UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf"

        val TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp"

        val TXN_FILE_EXTENSION = "txn"

        // folder in the remote sync folder that holds the txn files
        private const val SYNC_FILE_TXN_PATH_PREFIX = "v3"

        // obsolete remote txn folder, removed after a successful sync
        private const val OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2"

        private const val ONLINE_OLD_TRUNK_FILENAME = "mdata-v1"

        private const val SYNCER_ORIG_FILE_KEY = "_txnfile"

        /**
         * Extension of txn files in the remote txn folder and in the local incoming folder.
         */
        val OUTGOING_TXN_FILE_EXTENSION = "mdtxn"

        /**
         * unencrypted file in the online sync folder holding the document's public sync info
         */
        @JvmField
        val SYNC_INFO_FILE = "tiksync_info.txt"

        @JvmField
        val SYNC_KEY_TEST_FILE = "key_test"

        @JvmField
        val SYNC_KEY_TEST_VALUE = "Hello, how are you?"

        @JvmField
        val SYNC_KEY_TEST_KEY = "test"


        @JvmField
        val ATTACHMENTS_FOLDER = "attach"


        @JvmField
        var DEBUG = false
        // test data
        @JvmField
        var DEBUG_DATA = false
    }


    private interface FilenameFilter {
        fun accepts(filename: String?): Boolean
    }


    internal var isFakeFile: Boolean = false
    private val storage: SyncStorage = syncedDocument.localStorage
    private var syncFolder: SyncFolder? = null

    private var syncCallback: SyncDelegate? = null

    private var status: SyncStatus = SyncStatus()
    private val syncListeners = ArrayList<SyncListener>()

    private val docLock = ReentrantLock()
    private val docCondition: Condition = docLock.newCondition()
    private val pushLock = ReentrantLock()
    private val pushCondition: Condition = pushLock.newCondition()
    private val pauseLock = ReentrantLock()
    private val pauseCondition: Condition = pauseLock.newCondition()
    private var keepSyncing: Boolean = true

    private var outgoingTxnFile: BufferedSink? = null
    private var outgoingTxnFilePath: String? = null

    private val deletedItems = HashMap<String, Long>()

    private val processedTxnFiles = StreamTable()

    private var syncTasks = ArrayList<SyncTask>()
    var isPausing = false
        private set

    private val logFileDateFormat = SimpleDateFormat("yyyyMMddHHmmss_SSS")
    private val trunkFileSuffixDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmm")

    // local txn log files, finished or still being written
    private val txnFilenameFilter: FilenameFilter = object : FilenameFilter {
        override fun accepts(filename: String?): Boolean {
            return filename != null && (filename.endsWith("." + TXN_FILE_EXTENSION) || filename.endsWith("." + TEMPORARY_TXN_FILE_EXTENSION))
        }
    }

    // txn files in the remote sync folder
    private val strictTxnFileFilter: FilenameFilter = object : FilenameFilter {
        override fun accepts(filename: String?): Boolean {
            return filename != null && filename.endsWith(".${OUTGOING_TXN_FILE_EXTENSION}")
        }
    }

    init {
        // Log file names and trunk name suffixes use GMT, so names from nodes in other zones sort by time.
        logFileDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        trunkFileSuffixDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        var processedIn: BufferedSource? = null
        try {
            try {
                val storage = syncedDocument.localStorage
                if (storage.exists(PROCESSED_TXN_FILES_FILENAME)) {
                    processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME)
                }
                processedIn?.let { processedTxnFiles.readFrom(it) }
            } catch (e: Exception) {
                System.err.println("Error reading processed transaction file state")
            }
        } finally {
            try {
                processedIn?.close()
            } catch (e: IOException) {
                // just closing it; no worries
            }
        }
    }

    val debugPrefix: String
        get() = syncedDocument.toString() + "[" + syncTasks.size + " tasks] "

    val isRunningInBackground: Boolean
        get() =
            syncTasks.any { it.isAlive }

    fun getStatus(): SyncStatus? {
        return status
    }

    val isSyncing: Boolean
        get() = syncTasks.any { it.isSyncing }

    fun setCallback(callback: SyncDelegate) {
        this.syncCallback = callback
    }

    fun setSyncFolder(syncFolder: SyncFolder) {
        this.syncFolder = syncFolder
        keepSyncing = true
    }

    /**
     * when a syncer is started, this should be called *and completed* before [runInBackground] is called,
     * because we don't want any incoming txn files downloaded from the cloud to interfere with this
     * initial data load (which reads from both "local" txn files in the txn\out directory AND
     * "remote" (synced) txn files in txn\in
     */
    fun doInitialLoad() {
        // While the pull-resync marker exists, nothing is loaded; the sync thread deletes the
        // local files and reloads from remote.
        if (!storage.exists(FORCE_PULL_RESYNC_FILE)) {
            if (loadAllSyncedItems()) {
                // A trunk is saved only when the load reported an update, deletion or obsolete
                // txn. Txn files are kept.
                saveNewTrunkFile(false)
            }
        }
    }

    internal fun loadAllSyncedItems(): Boolean {
        syncedDocument.isFinishedInitialLoad = false
        var needsCleanup = false
        try {
            val storage = this.syncedDocument.localStorage
            val startTime = System.currentTimeMillis()
            // first, read the trunk file and apply all of its items
            if (storage.exists(TRUNK_FILE_NAME)) {
                System.err.println("reading trunk data $TRUNK_FILE_NAME")
                // Trunk records are created without lookups. The trunk is loaded first so that the
                // txn files layered on it win by timestamp.
                needsCleanup = applyTxnsFromStream(TRUNK_FILE_NAME, true)
            }

            System.err.println("trunk data loaded (" + ((System.currentTimeMillis() - startTime) / 1000.0f) + " seconds), " + "checking for incremental updates")
            System.err.println("loading un-synced txn files...")

            // then, iterate over the txn\out folder and apply all changes to local data
            for (filename in storage.listFiles(OUTGOING_PATH)) {
                // ".txn-tmp" is accepted too, since a log left open when the process ended still
                // holds edits.
                if (txnFilenameFilter.accepts(filename) && !processedTxnFiles.containsKey(filename)) {
                    try {
                        System.err.println(" reading txn file $filename")

                        if (applyTxnsFromStream("$OUTGOING_PATH/$filename", false)) {
                            needsCleanup = true
                        }
                        // A file counts as processed only after it loads. Padding failures are
                        // marked so they aren't retried; other errors leave the file unmarked, so
                        // it is tried on the next load.
                        processedTxnFiles.put(filename, System.currentTimeMillis())
                    } catch (t: Exception) {
                        if (isBadPaddingError(t)) {
                            // just skip it
                            processedTxnFiles.put(filename, System.currentTimeMillis())
                            System.err.println("warning: outgoing txn file '$filename' may have been corrupted. Skipping the remainder, but it may be best to delete it.")
                            t.printStackTrace() // but in case there's something else horribly wrong with it...
                            continue
                        }

                        System.err.println("error loading txn file $OUTGOING_PATH/$filename; continuing. error: $t")
                    } catch (ioe: IOException) {
                        if (ioe.cause is BadPaddingException) {
                            // just skip it
                            processedTxnFiles.put(filename, System.currentTimeMillis())
                            continue
                        }
                        throw ioe
                    } catch (e: Exception) {
                        System.err.println("error loading txn file $OUTGOING_PATH/$filename; continuing. error: $e")
                    }
                }
            }

            // then, iterate over the txn\in folder and apply all transactions to local data
            System.err.println("loading synced txn files...")
            for (filename in storage.listFiles(INCOMING_PATH)) {
                // Only "txns.out", names ending ".txns", ".txn" or ".mdtxn", and names starting
                // with "._" are read from the incoming folder.
                if (filename != "txns.out"
                        && !filename.endsWith(".txns")
                        && !filename.endsWith(".txn")
                        && !filename.endsWith(".mdtxn")
                        && !filename.startsWith("._")) {
                    continue
                }

                // processedTxnFiles keys are bare filenames, shared by both folders.
                if (processedTxnFiles.containsKey(filename)) {
                    continue
                }

                try {
                    System.err.println(" reading txn file $filename")

                    if (applyTxnsFromStream("$INCOMING_PATH/$filename", false)) {
                        needsCleanup = true
                    }
                    processedTxnFiles.put(filename, System.currentTimeMillis())
                } catch (e: Exception) {
                    if (isBadPaddingError(e)) {
                        // just skip it
                        processedTxnFiles.put(filename, System.currentTimeMillis())
                        System.err.println("warning: incoming txn file '$filename' may have been corrupted. Skipping the remainder, but it may be best to delete it.")
                        e.printStackTrace()
                        continue
                    }

                    System.err.println("error loading txn file $INCOMING_PATH/$filename; continuing. error: $e")
                }

            }
        } finally {
            // The flag is restored even when loading throws.
            syncedDocument.isFinishedInitialLoad = true
        }
        return needsCleanup
    }

    /**
     * The whole cause chain is walked. Matching by class-name suffix also catches same-named
     * exceptions from other crypto providers.
     */
    private fun isBadPaddingError(t: Throwable): Boolean {
        var t: Throwable? = t
        while (t != null) {
            if (t is BadPaddingException) {
                return true
            }
            val name = t.javaClass.name
            if (name.endsWith("BadPaddingException")) {
                return true // assume that the local key has changed or something in
                // which case we can recover elsewhere, but let's not throw
                // a fit here
            }
            t = t.cause
        }
        return false
    }

    fun replaceLocalDataWithSynced() {
        // Resetting first means loaded records aren't matched against the old items.
        syncedDocument.resetLocalData()
        loadAllSyncedItems()
    }

    /**
     * Used to write all in-memory, synced data to a new trunk file, and then optionally remove the
     * local incoming and outgoing .mdtxn files.
     */
    fun saveNewTrunkFile(resetSyncState: Boolean) {
        var startTime: Long = 0
        if (Syncer.DEBUG) {
            startTime = System.currentTimeMillis()
        }
        val storage = this.syncedDocument.localStorage
        // the data is written to a temporary file first, so an interrupted save doesn't destroy the
        // previously-saved data in TRUNK_FILE_NAME
        val bout = ByteArrayOutputStream()
        // The processed-file table is snapshotted before the trunk is built and only written out
        // after it is in place.
        this.processedTxnFiles.writeTo(bout)
        val pushLock = this.pushLock
        // Holding pushLock keeps addTxns and pushOutgoingTxns from touching the log files while
        // the trunk is built.
        pushLock.lock()
        try {
            // These listings are taken before syncTxnLogToStorage renames the open log.
            val txnOutFiles = storage.listFiles(OUTGOING_PATH)
            val txnInFiles = storage.listFiles(INCOMING_PATH)

            // make sure that everything in the outgoing buffer is written to the outgoing txn log file
            // so that it gets incorporated into this trunk file and perhaps deleted

            // ** (this doesn't cause a commit to the cloud, which may indeed lead to a wasted call
            // to it)
            this.syncTxnLogToStorage()

            val wout = storage.openFileForWriting(TRUNK_SAVE_FILE_NAME)
            try {
                val info = SyncRecord()
                val allItems = syncedDocument.allItems()
                for (item in allItems) {
                    info.clear()
                    item.itemWillSync(info)

                    val itemType = item.syncItemType
                    // Every record gets the label "mod.<syncItemType>", never a deletion label, so
                    // loading the trunk with allNewTxns recreates each item.
                    info.label = "mod.$itemType"
                    info.writeSet(wout)
                }
            } finally {
                wout.flush()
                wout.close()
            }

            if (Syncer.DEBUG) {
                System.err.println("DATA: finished writing in " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds")
            }
            if (Syncer.DEBUG) {
                startTime = System.currentTimeMillis()
            }
            // TRUNK_FILE_NAME is replaced only after the whole trunk has been written.
            this.syncedDocument.localStorage.moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME)

            // In both folders only names ending ".mdtxn" are deleted.
            if (resetSyncState) {
                // get rid of all incoming and outgoing txn files
                // Note that there is always a small chance that something is changed while we're doing this, but
                // I'm going to not lock on that possibility, and just take it as a risk.
                for (outFilePath in txnOutFiles) {
                    if (outFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete(OUTGOING_PATH + "/" + outFilePath)
                        } catch (e: Exception) {
                            System.err.println("error deleting outgoing transaction files ($e). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU")
                        }
                    }
                }

                for (inFilePath in txnInFiles) {
                    if (inFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete(INCOMING_PATH + "/" + inFilePath)
                        } catch (e: Exception) {
                            System.err.println("error deleting incoming transaction file ($inFilePath): $e"
                                    + "\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU")
                        }

                    }
                }

            }
        } finally {
            pushLock.unlock()
        }

        if (Syncer.DEBUG) {
            System.err.println("DATA: renaming/pushing from temp file took an additional " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds")
        }


        try {
            val localStorage = this.syncedDocument.localStorage
            // Written atomically. A failure is only logged and leaves the previous state, so some
            // files may be read again on the next load.
            localStorage.writeToFileAtomically(bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME)
        } catch (e: Exception) {
            System.err.println("Error saving processed transaction log state")
        }

    }

    fun initializeAsNewSecondary() {
        // The marker stops this instance from pushing its own info unless a remote info or
        // key-test file is missing.
        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }


    private fun periodNameForDate(fileTimestamp: Long): String {
        var date = DateUtil.convertLongDateToInt(fileTimestamp)
        // Dropping the last two decimal digits of the date int groups files whose dates differ
        // only in those digits under one period name.
        date /= 100
        return date.toString()
    }

    /**
     * Moves old processed txn log files into zip archives, one per month.
     *
     * locks on the push lock so this operation is threadsafe
     */
    fun compressLocalStorage() {
        val filesToArchiveByPeriod = HashMap<String, MutableList<String>?>()
        val stats = CompressionStats()
        var archiveDate = 0
        // archive txn log files dated up to the end of the month before last
        archiveDate = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt())
        archiveDate = DateUtil.incrementDate(archiveDate, 0, -1, 0)
        archiveDate = DateUtil.incrementDate(archiveDate, 0, 0, -1)
        val pushLock = this.pushLock
        pushLock.lock()
        try {
            System.err.println("Compacting old transaction logs")
            categorizeTxnsForArchiving(INCOMING_PATH, filesToArchiveByPeriod, archiveDate)
            val syncingEnabled = this.syncFolder != null
            // With a sync folder set, outgoing files are left for pushOutgoingTxns and not
            // archived.
            if (!syncingEnabled) {
                categorizeTxnsForArchiving(OUTGOING_PATH, filesToArchiveByPeriod, archiveDate)
            }

            // then, create an appropriately-named archive file in the archive folder, and add to it all txn log files that are ready
            if (filesToArchiveByPeriod.size > 0) {
                System.err.println("Archiving transaction logs in ${filesToArchiveByPeriod.keys.size} period(s)")
                for (periodName in filesToArchiveByPeriod.keys) {
                    compressTxnFilesToArchive(periodName, filesToArchiveByPeriod[periodName])
                }
            }

        } finally {
            pushLock.unlock()
        }
    }

    private fun compressTxnFilesToArchive(periodName: String?, txnFiles: List<String>?) {
        if (periodName == null || txnFiles == null) {
            System.err.println("compressTxnFilesToArchive: missing period name and/or txn file list")
            return
        }
        var periodNameIdx = 0
        var archiveFile = "<uninitialized>"
        try {
            // Tries "archive/<period>.mdtxnarchive", then "-1", "-2" and so on until an unused
            // name is found.
            do {
                val periodSuffix = if (periodNameIdx == 0) "" else "-$periodNameIdx"
                archiveFile = "archive/$periodName$periodSuffix.mdtxnarchive"
                periodNameIdx++
            } while (this.storage.exists(archiveFile))
        } catch (e: Exception) {
            System.err.println("Error determining existence of archive file '$archiveFile'")
            return
        }

        val startTime = System.currentTimeMillis()
        System.err.println("Compressing ${txnFiles.size} txn file(s) to '$archiveFile'")

        try {
            val bout = storage.openFileForWriting(archiveFile)
            ZipOutputStream(bout.outputStream()).use { zout ->
            for (txnFile in txnFiles) {
                println("archiving $txnFile")
                // Entry names are the full storage paths, such as "tiksync/in/<name>.mdtxn".
                val zipEntry = ZipEntry(txnFile)
                val modDate = this.storage.getModified(txnFile)
                if (modDate != null) {
                    zipEntry.time = modDate.time
                }
                zout.putNextEntry(zipEntry)
                this.storage.openFileForReading(txnFile).inputStream().use { txnIn ->
                    IOUtils.copyStream(txnIn, zout)
                }
                zout.closeEntry()
            }
            }

        } catch (t: Throwable) {
            System.err.println("Error archiving transaction log files: " + t)
            t.printStackTrace(System.err)
            try {
                // On failure the partial archive is removed and the originals are kept.
                storage.delete(archiveFile)
            } catch (e: Exception) {
                System.err.println("Unable to clean up incomplete archive file '$archiveFile': $e")
            }
            return
        }

        // Originals are deleted only after the zip has been closed successfully.
        for (txnFile in txnFiles) {
            try {
                System.err.println("removing archived txn file: '$txnFile'")
                storage.delete(txnFile)
            } catch (e: Exception) {
                System.err.println("warning: unable to removed archived txn file '$txnFile': $e")
            }
        }

        System.err.println("archived and removed ${txnFiles.size} file(s) in ${System.currentTimeMillis() - startTime} ms")
    }

    private fun categorizeTxnsForArchiving(storagePath: String, filesToArchiveByPeriod: MutableMap<String, MutableList<String>?>, archiveDate: Int) {
        val txnFiles = storage.listFiles(storagePath)
        for (txnFilename in txnFiles) {
            val txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0L)
            val txnFileDate = if (txnFileTimestamp == 0L) 0 else DateUtil.convertLongDateToInt(txnFileTimestamp)

            // Files with no processed time are never archived. The date used is when a file was
            // processed, not when it was written.
            if (txnFileDate != 0 && txnFileDate <= archiveDate) {
                val periodName = periodNameForDate(txnFileTimestamp)
                var files: MutableList<String>? = filesToArchiveByPeriod[periodName]
                if (files == null) {
                    files = ArrayList()
                    filesToArchiveByPeriod[periodName] = files
                }
                files!!.add("$storagePath/$txnFilename")
            }
        }
    }


    /**
     * Downloads the trunk file, or throws an exception
     *
     * synchronized so the same file isn't downloaded twice at the same time
     */
    @Synchronized
    @Throws(Exception::class)
    fun downloadTrunkFile(): String {
        // Throws if no sync folder has been set.
        val syncFolder = this.syncFolder!!

        val input = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME)
        try {
            // Downloading to a temporary file means a partial download never replaces the trunk.
            this.syncedDocument.localStorage.writeFile(TRUNK_DOWNLOAD_FILE_NAME, input)
            this.syncedDocument.localStorage.moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME)
        } finally {
            input.close()
        }
        return TRUNK_FILE_NAME
    }

    @Synchronized
    fun runInBackground() {
        // this method is synchronized so we don't start multiple threads because of multiple callers
        this.keepSyncing = true

        // Only missing tasks are started. After stopSyncing has emptied the list, new threads are
        // created.
        if (this.mainSyncTask == null) {
            val task = MainSyncTask()
            task.start()
            syncTasks.add(task)
        }

        if (this.attachmentsSyncTask == null) {
            val task = AttachmentsSyncTask()
            task.start()
            syncTasks.add(task)
        }

    }

    private val mainSyncTask: MainSyncTask?
        get() {
            for (syncTask in syncTasks) {
                if (syncTask is MainSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    private val attachmentsSyncTask: AttachmentsSyncTask?
        get() {
            for (syncTask in syncTasks) {
                if (syncTask is AttachmentsSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    @Synchronized
    fun stopSyncing() {
        syncedDocument.syncingStopping()

        println("Stopping syncing: writing queued changes to txn log")
        try {
            // first, write any currently-buffered transactions to the outgoing txn log file
            syncTxnLogToStorage()
        } catch (e: IOException) {
            System.err.println("Error syncing transaction log to storage: " + e)
            e.printStackTrace(System.err)
        }

        // tell the sync threads to stop
        this.keepSyncing = false

        // wait for the sync threads to finish
        println(debugPrefix + " Stopping syncing: waiting for ${syncTasks.size} to finish...")
        val startWaitTime = System.currentTimeMillis()
        while (syncTasks.size > 0) {
            val firstTask = syncTasks[0]
            // waitForCompletion runs the task's last step on this thread, wakes the task, then
            // joins for at most 120000 ms (2 minutes). The task is dropped from the list even if
            // it is still running.
            firstTask.waitForCompletion()
            syncTasks.remove(firstTask)
        }
        val secondsElapsed = (System.currentTimeMillis() - startWaitTime) / 1000.0
        println("Stopping syncing: finished waiting after $secondsElapsed seconds")
    }

    /**
     * similar to stop syncing, this allows you to pause for a bit, but will not await completion or
     * ensure the txn log file saves
     */
    fun pauseThread() {
        val pauseLock = this.pauseLock
        pauseLock.lock()
        try {
            // Tasks check isPausing only between passes, so a pass already running finishes first.
            isPausing = true
        } finally {
            pauseLock.unlock()
        }
    }

    fun resumeThread() {
        val pauseLock = this.pauseLock
        pauseLock.lock()
        try {
            isPausing = false
            // signal wakes a single waiter; the other task notices within its 30-second wait.
            pauseCondition.signal()
        } finally {
            pauseLock.unlock()
        }
    }

    fun addSyncListener(syncListener: SyncListener) {
        this.syncListeners.add(syncListener)
    }


    fun removeSyncListener(syncListener: SyncListener) {
        this.syncListeners.remove(syncListener)
    }

    private fun setStatus(newStatus: SyncStatus) {
        // Notifications are skipped when the new status equals the current one.
        if (newStatus == this.status) {
            return
        }
        this.status = newStatus
        notifySyncStatusUpdate(newStatus)
    }

    private fun notifySyncStatusUpdate(status: SyncStatus) {
        if (this.syncCallback != null) {
            this.syncCallback!!.syncStatusChanged(status)
        }

        for (listener in this.syncListeners) {
            listener.syncStatusUpdated(status)
        }
    }


    fun forceResyncFromLocal() {
        // The trunk is saved and the ".mdtxn" files are deleted first. The marker then makes the
        // master task rebuild the remote folder on its next pass.
        saveNewTrunkFile(true)
        storage.writeToFileAtomically(ByteArray(0), FORCE_PUSH_RESYNC_FILE)
    }

    fun waitForRemoteData(): Boolean {
        this.runInBackground()
        try {
            // Polls every 500 ms. Returns true only once the marker is gone.
            while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
                Thread.sleep(500)
                // probably would be more efficient to vary this in some way
            }
        } catch (e: Exception) {
            System.err.println("Error waiting on initial sync: " + e)
            e.printStackTrace(System.err)
        }
        try {
            return !storage.exists(FORCE_PULL_RESYNC_FILE)

        } catch (e: Exception) {
            System.err.println("Unable to determine if we've restored from initial sync " + "(ie cannot determine if " + FORCE_PULL_RESYNC_FILE + " exists): " + e)
            return false
        }

    }


    /**
     * This only returns once the sync thread has completed pulling data and the local store has been updated
     * from it, or once syncing is stopped.
     */
    @Throws(Exception::class)
    fun resetSyncingAndWaitForRemoteData(): Boolean {
        // the sync thread replaces the local data with the remote data while this file exists
        storage.writeToFileAtomically(ByteArray(0), FORCE_PULL_RESYNC_FILE)
        runInBackground()
        // Also stops waiting when syncing is stopped.
        while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
            Thread.sleep(500)
            // probably would be more efficient to vary this in some way
        }
        return !storage.exists(FORCE_PULL_RESYNC_FILE)
    }

    /**
     * removes the incoming txn files that have already been processed
     */
    fun deleteLocalHistory() {
        val stats = CompressionStats()
        val pushLock = this.pushLock
        pushLock.lock()
        try {
            System.err.println("Gathering a list of deleteable txn files")
            val txnFiles = storage.listFiles(INCOMING_PATH)

            // delete all files in txns\in that have entries in processedTxnFiles
            for (txnFilename in txnFiles) {
                // The deleted files keep their processedTxnFiles entries, so pull doesn't download
                // them again.
                if (processedTxnFiles.containsKey(txnFilename)) {
                    try {

                        if (Syncer.DEBUG) {
                            System.err.println("removing ingested txn file: '$txnFilename'")
                        }
                        storage.delete(INCOMING_PATH + "/" + txnFilename)

                    } catch (e: Exception) {
                        System.err.println("warning: unable to removed ingested txn file '$txnFilename': $e")
                    }

                }
            }
        } finally {
            pushLock.unlock()
        }
    }


    fun wakeUp() {
        // This only ends a task's 30-second sleep early; a task busy syncing is unaffected.
        for (task in syncTasks) {
            task.interruptSyncThread()
        }
    }

    private fun pullIncomingTxns(): Boolean {
        // The launched jobs share the runBlocking thread. downloadAndApply never suspends, so they
        // run one after another in launch order. That keeps the trunk file first and keeps
        // needsCleanup and filesProcessed on this one thread.
        return runBlocking {
            setStatus(SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, 0, 0))
            val syncFolder = this@Syncer.syncFolder ?: return@runBlocking false
            val txnFiles: MutableList<TxnFileInfo> = ArrayList()
            var processingFilenames = "none"
            try {
                var needsCleanup = false
                // list all txn files in the remote folder
                val v3Folder = syncFolder.folderForPath(SYNC_FILE_TXN_PATH_PREFIX)
                v3Folder.createParents()
                for (filename in v3Folder.listFiles("")) {
                    if (strictTxnFileFilter.accepts(filename)) {
                        val localPath = INCOMING_PATH + "/" + filename
                        // The remote path is the bare filename because reads go through v3Folder.
                        txnFiles.add(TxnFileInfo(filename, localPath, filename))
                    }
                }

                // find the most recent trunk and remove others
                val newTrunkFiles: MutableList<TxnFileInfo> = ArrayList()
                for (txnFile in txnFiles) {
                    // Only trunk files not yet processed count as new.
                    if (txnFile.isTrunkFile && !processedTxnFiles.containsKey(txnFile.filename)) {
                        newTrunkFiles.add(txnFile)
                    }
                }
                if (newTrunkFiles.size > 0) {
                    // grab all trunk files from already-processed and newTrunkFiles
                    val allKnownTrunkFiles: MutableList<String> = ArrayList()
                    for (tf in newTrunkFiles) {
                        allKnownTrunkFiles.add(tf.filename)
                    }
                    for (aProcessedFile in processedTxnFiles.keyArray) {
                        if (aProcessedFile.startsWith("trunk-")) {
                            allKnownTrunkFiles.add(aProcessedFile)
                        }
                    }
                    // Trunk names are "trunk-" plus fixed-width yyyyMMddHHmm digits, so string
                    // order is time order and the last one is the newest. If the newest is already
                    // processed, every new trunk file is dropped below.
                    allKnownTrunkFiles.sort()
                    val mostRecentTrunkFileName = allKnownTrunkFiles[allKnownTrunkFiles.size - 1]

                    System.err.println("tiksync: found new trunk file: $mostRecentTrunkFileName out of all known trunk files: $newTrunkFiles")
                    for (i in newTrunkFiles.indices.reversed()) {
                        val trunkFileInfo = newTrunkFiles[i]
                        if (trunkFileInfo.filename != mostRecentTrunkFileName) {
                            System.err.println("tiksync: ignoring trunk file '${trunkFileInfo.filename} because it's obsoleted by $mostRecentTrunkFileName")
                            // Obsolete trunk files are marked processed so they are never
                            // downloaded.
                            processedTxnFiles.put(trunkFileInfo.filename, System.currentTimeMillis())
                            txnFiles.remove(trunkFileInfo)
                            newTrunkFiles.removeAt(i)
                        }
                    }
                }

                // on a secondary instance, a new trunk file replaces all of the local data
                val resetDataFromNewTrunk = !syncedDocument.isSyncMaster && newTrunkFiles.size > 0
                if (resetDataFromNewTrunk) {
                    needsCleanup = true
                    // apply the trunk file first
                    val trunkFile = newTrunkFiles[0]
                    txnFiles.remove(trunkFile)
                    // The trunk goes first so that the other txn files are applied on top of it.
                    txnFiles.add(0, trunkFile)

                    // all other txn files have to be re-applied on top of the new trunk
                    for (txnFileInfo in txnFiles) {
                        if (!txnFileInfo.isTrunkFile) {
                            // Unmarking makes every incremental file download and apply again
                            // after the reset. Trunk files stay marked.
                            processedTxnFiles.remove(txnFileInfo.filename)
                        }
                    }

                    syncedDocument.resetLocalData()
                }


                val startTime = System.currentTimeMillis()
                // download and apply all txn files that aren't in processedTxnFiles
                var filesProcessed = 0
                var i = 0
                val allTxnFiles = txnFiles
                val jobs = ArrayList<Job>()
                for (txnFileInfo in txnFiles) {
                    // The progress count includes files skipped as already processed.
                    setStatus(SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, i, allTxnFiles.size))
                    i++
                    if (processedTxnFiles.containsKey(txnFileInfo.filename)) {
                        continue
                    }
                    processingFilenames = txnFileInfo.toString()
                    jobs += launch {
                        if (txnFileInfo.downloadAndApply(v3Folder)) {
                            needsCleanup = true
                        }
                        filesProcessed++
                    }
                }
                jobs.joinAll()
                if (Syncer.DEBUG && filesProcessed > 0) {
                    println("SYNC: applied $filesProcessed new txn files (of ${txnFiles.size} total) in ${System.currentTimeMillis() - startTime} ms")
                }
                // downloadAndApply always reports true, so this is true whenever at least one file
                // was downloaded.
                needsCleanup
            } catch (e: Exception) {
                System.err.println("error retrieving txn files: $e while processing $processingFilenames")
                e.printStackTrace(System.err)
                // Any failure is reported as "no changes"; files not yet marked processed are
                // retried on the next pull.
                false
            } finally {
                try {
                    // notify delegates that they should re-generate whatever db state they have
                    syncedDocument.didApplyUpdates()
                } catch (t: Throwable) {
                    System.err.println("error doing post-update processing: $t")
                    t.printStackTrace(System.err)
                }
            }
        }
    }

    private fun getOutgoingTxnFile(): BufferedSink {
        val pushLock = this.pushLock
        pushLock.lock() // this should be reentrant
        try {
            // One file stays open for all edits until syncTxnLogToStorage closes it.
            val outgoingTxnFile = this.outgoingTxnFile
            if (outgoingTxnFile != null) {
                return outgoingTxnFile
            }

            var counter = 0
            val storage = this.storage
            val dateTimeStr = logFileDateFormat.format(Date())
            var newFilePath: String = ""

            // looking for filename
            do {
                // The name is "<yyyyMMddHHmmss_SSS in GMT>.txn-tmp". A clash within the same
                // millisecond adds "-1", then "-2", and so on.
                val counterStr = if (counter > 0) "-$counter" else ""
                newFilePath = OUTGOING_PATH + "/" + dateTimeStr + counterStr + "." + TEMPORARY_TXN_FILE_EXTENSION
                counter++
            } while (storage.exists(newFilePath))

            val it = storage.openFileForWriting(newFilePath)
            this.outgoingTxnFile = it
            this.outgoingTxnFilePath = newFilePath
            return it
        } finally {
            pushLock.unlock()
        }
    }


    /**
     * @param allNewTxns - if this bool is true, we assume that all of these transactions actually
     * represent newly-added data (ie a data-save operation) and therefore don't look up existing items
     * for them (which is used in the processing of a trunk file)
     *
     * @return true if any of the transactions was applied as an update or deletion, or was obsolete
     */
    fun applyTxnsFromStream(filename: String, allNewTxns: Boolean): Boolean {
        if (Syncer.DEBUG) {
            System.err.println(">>>reading txns from $filename")
        }

        val startTime = System.currentTimeMillis()
        var txns: Int

        var hasDeletion = false
        var txn = SyncRecord()
        syncedDocument.willApplyUpdates()
        txns = 0
        try {
            this.storage.openFileForReading(filename).use { input ->
                while (txn.readSet(input)) {
                    if (Syncer.DEBUG) {
                        txn.put(SYNCER_ORIG_FILE_KEY, filename)
                    }

                    try {
                        // an error with one transaction in the file won't prevent the others from being processed
                        if (applyTxn(txn, allNewTxns, startTime)) {
                            hasDeletion = true
                        }
                    } catch (e: Exception) {
                        System.err.println("warning: encountered error applying transaction: $txn")
                        e.printStackTrace()
                    }

                    txns++
                    txn = SyncRecord()
                }
            }
        } finally {
            if (Syncer.DEBUG) {
                val endTime = System.currentTimeMillis()
                System.err.println("DATA: read $txns entries in " + ((endTime - startTime) / 1000.0) + " seconds")
            }
        }
        return hasDeletion
    }

    fun syncTxnLogToStorage(): Boolean {
        val pushLock = this.pushLock
        pushLock.lock()
        try {
            val outgoingTxnFile = this.outgoingTxnFile
            val outgoingTxnFilePath = this.outgoingTxnFilePath

            if (outgoingTxnFile != null && outgoingTxnFilePath != null) {
                outgoingTxnFile.close()

                // give the finished file its final extension so it gets picked up for pushing
                if (outgoingTxnFilePath.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
                    // Example: "tiksync/out/X.txn-tmp" loses its 7-char "txn-tmp" and gains "txn",
                    // giving "tiksync/out/X.txn". That is the name pushOutgoingTxns picks up.
                    val finalTxnFilePath = outgoingTxnFilePath.substring(0, outgoingTxnFilePath.length - TEMPORARY_TXN_FILE_EXTENSION.length) + TXN_FILE_EXTENSION
                    if (finalTxnFilePath != this.outgoingTxnFilePath) {
                        this.storage.moveFile(outgoingTxnFilePath, finalTxnFilePath)
                    }
                }

                // The next addTxns opens a fresh file. Returns true only if a file was open.
                this.outgoingTxnFile = null
                this.outgoingTxnFilePath = null
                return true
            }
        } finally {
            pushLock.unlock()
        }
        return false
    }


    private fun pushUpdatedInfo() {
        val syncFolder = syncFolder ?: return

        // update info file
        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE, syncedDocument.publicSyncInfo.buffer)

        // also upload the encrypted test file
        val encryptionTestInfo = SyncRecord()
        // The label is a random string of at most 12 characters.
        encryptionTestInfo.label = StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, "")
        encryptionTestInfo[SYNC_KEY_TEST_KEY] = SYNC_KEY_TEST_VALUE
        syncFolder.writeFile(SYNC_KEY_TEST_FILE, encryptionTestInfo.buffer)
        // The marker is written after both uploads. If either throws, it stays missing and the
        // info is pushed again next pass.
        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }

    private fun syncAttachments(remoteStorage: SyncFolder, localStorage: SyncStorage) {
        val localAttachments = ArrayList<String>()
        val remoteAttachments = ArrayList<String>()

        if (!this.keepSyncing) {
            return
        }

        try {
            if (localStorage.exists(ATTACHMENTS_FOLDER)) {
                walkStorage(localStorage, ATTACHMENTS_FOLDER, "", true, false, localAttachments)
            }
        } catch (e: Exception) {
            System.err.println("Syncing: error scanning local attachments: $e")
            if (Syncer.DEBUG) {
                e.printStackTrace()
            }
            return
        }

        if (!this.keepSyncing) {
            return
        }

        try {
            if (remoteStorage.exists("$SYNC_FILE_TXN_PATH_PREFIX/$ATTACHMENTS_FOLDER")) {
                walkStorage(remoteStorage, "$SYNC_FILE_TXN_PATH_PREFIX/$ATTACHMENTS_FOLDER", "", true, false, remoteAttachments)
            }
        } catch (e: Exception) {
            System.err.println("Syncing: error scanning remote attachments: $e")
            if (Syncer.DEBUG) {
                e.printStackTrace()
            }
            return
        }

        // download all attachments that are stored in remote storage but not in local

        if (syncedDocument.shouldDownloadAllAttachments) {
            // Downloads happen only when shouldDownloadAllAttachments is set; uploads always
            // happen.
            for (remotePath in remoteAttachments) {
                if (localAttachments.contains(remotePath)) {
                    continue
                }
                if (!this.keepSyncing) {
                    // stop processing requests
                    return
                } else if (remotePath.lowercase(Locale.ROOT).endsWith(".ds_store")) {
                    // skip Finder metadata files
                    continue
                }

                try {
                    val input: BufferedSource
                    input = remoteStorage.readFile("$SYNC_FILE_TXN_PATH_PREFIX/$ATTACHMENTS_FOLDER/$remotePath")

                    input.use { localStorage.writeFile("$ATTACHMENTS_FOLDER/$remotePath", it) }
                } catch (e: Exception) {
                    System.err.println("Warning: error trying to retrieve attachment file: $ATTACHMENTS_FOLDER/$remotePath: $e")
                }

            }
        }

        // upload all attachments that are stored locally but not remotely
        for (localPath in localAttachments) {
            if (remoteAttachments.contains(localPath)) {
                continue
            } else if (!this.keepSyncing) {
                return
            }

            try {
                val input = localStorage.readFile(StringUtils.concatenatePaths(ATTACHMENTS_FOLDER, localPath))
                input.use { remoteStorage.writeFile(StringUtils.concatenatePaths(StringUtils.concatenatePaths(SYNC_FILE_TXN_PATH_PREFIX, ATTACHMENTS_FOLDER), localPath), it) }
            } catch (e: Exception) {
                System.err.println("Warning: error trying to push attachment file: $ATTACHMENTS_FOLDER/$localPath: $e")
            }

        }

    }

    /**
     * recursively scans the given basePath, adding the paths of the files (and optionally folders) it finds
     *
     * @param allPaths     to append paths relative to basePath
     */
    private fun walkStorage(storage: SyncFolder, basePath: String, subfolder: String, includeFiles: Boolean,
                            includeFolders: Boolean, allPaths: MutableList<String>) {
        if (!this.keepSyncing) {
            // stop processing requests
            return
        }

        // Examples: ("v3/attach", "") gives "v3/attach"; ("v3/attach", "a/b") gives
        // "v3/attach/a/b".
        val myBasePath = when {
            basePath.isEmpty() -> subfolder
            basePath.endsWith("/") || subfolder.isEmpty() -> basePath + subfolder
            else -> "$basePath/$subfolder"
        }

        if (includeFiles) {
            // list *files* that are at this path
            try {
                if (storage.exists(myBasePath)) {
                    for (filename in storage.listFiles(myBasePath)) {
                        // Top-level files come out as "/name" and nested ones as "a/b/name". Local
                        // and remote lists use the same scheme, so they compare equal.
                        allPaths.add("$subfolder/$filename")
                    }
                }
            } catch (e: Exception) {
                System.err.println("Error when scanning for attachment files under folder '$myBasePath': $e")
            }

        }

        if (!this.keepSyncing) {
            // stop processing requests
            return
        }


        // recursively list folders at location
        try {
            for (dirname in storage.listSubfolders(myBasePath)) {
                val dirpath = subfolder + (if (subfolder.isNotEmpty()) "/" else "") + dirname
                if (includeFolders) {
                    allPaths.add(dirpath)
                }

                // basePath stays fixed while subfolder accumulates, so every path stays relative
                // to basePath.
                walkStorage(storage, basePath, dirpath, includeFiles, includeFolders, allPaths)
                if (!this.keepSyncing) {
                    // stop processing requests
                    return
                }

            }
        } catch (e: Exception) {
            // swallow the error
            System.err.println("Error when scanning for attachment subfolders: $e")
        }

    }

    /**
     * the bulk of logic for this method is to ensure that if we fail mid-way, we don't accidentally
     * delete any files from storage, nor lose any transaction outside of that stored in the uploadBuffer
     *
     * @return true if there were any outgoing transactions that were pushed; false if there was nothing to push
     */
    private fun pushOutgoingTxns(): Boolean {
        val pushLock = this.pushLock
        pushLock.lock() // yes, this is the same lock that generates new buffer files
        try {
            val syncFolder = this.syncFolder ?: return false
            var hasOutgoingBuffer = false
            var totalBytesToUpload = 0L
            val filesToUpload = ArrayList<String>()
            // The open log is finalized first so that its txns are part of this push.
            this.syncTxnLogToStorage()
            for (outFilePath in this.storage.listFiles(OUTGOING_PATH)) {
                // Only finished ".txn" files are taken; a ".txn-tmp" file is never uploaded.
                if (outFilePath.endsWith(".txn")) {
                    filesToUpload.add(OUTGOING_PATH + "/" + outFilePath)
                }
            }

            this.setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 0))

            if (filesToUpload.size > 0) {
                hasOutgoingBuffer = true
                // All files are concatenated, with a newline after each, into one buffer that is
                // uploaded as a single remote file.
                this.storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME).use { out ->
                    for (txnFileName in filesToUpload) {
                        if (Syncer.DEBUG) {
                            System.err.println("${debugPrefix}adding local txn file to upload buffer: $txnFileName")
                        }
                        var inStream: BufferedSource? = null

                        try {
                            inStream = this.storage.openFileForReading(txnFileName)
                            totalBytesToUpload += out.writeAll(inStream)
                            out.flush()

                        } catch (t: Throwable) {
                            if (isBadPaddingError(t)) {
                                System.err.println("warning: txn file '$txnFileName' may have been corrupted. Skipping the remainder, but it may be best to delete it.")
                                t.printStackTrace() // but in case there's something else horribly wrong with it...
                                // For a corrupted file a newline stands in for its content; the
                                // finally block adds another one.
                                out.write("\n".encodeUtf8())
                                continue
                            }
                            throw t
                        } finally {
                            out.writeByte('\n'.code)
                            out.flush()
                            inStream?.close()
                        }
                    }
                }

                if (Syncer.DEBUG_DATA) {
                    System.err.println("pushing transactions: >>>>>")
                    IOUtils.copyStream(this.storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).inputStream(), System.err)
                    System.err.println("<<<< pushing transactions")
                }
            }


            // Returns false when there were no ".txn" files to send.
            if (!hasOutgoingBuffer) {
                return false
            } else if (Syncer.DEBUG) {
                System.err.println("there are txns to buffer in the outgoing file " + "(numbytes: $totalBytesToUpload)")
            }

            try {
                // A random UUID-based name keeps pushes from different instances from colliding.
                val txnFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + "." + OUTGOING_TXN_FILE_EXTENSION
                val outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName
                if (Syncer.DEBUG) {
                    System.err.println(debugPrefix + "uploading buffer file to syncFolder")
                }
                this.setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 1))
                // The upload happens before any local change. If it throws, the ".txn" files are
                // kept, and the buffer is rewritten on the next push.
                this.storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).use { input -> syncFolder.writeFile(outgoingTxnFile, input) }

                // The file is marked processed before it moves into the incoming folder, so pull
                // skips it. Its txns were already applied locally when added.
                this.processedTxnFiles.put(txnFileName, System.currentTimeMillis())
                this.storage.moveFile(UPLOAD_BUFFER_FILE_NAME, INCOMING_PATH + "/" + txnFileName)

                // Local ".txn" files are deleted only after the upload and move succeed. A failed
                // delete lands in the catch and returns false, and that file is uploaded again
                // under a new name.
                for (txnFileToDelete in filesToUpload) {
                    this.storage.delete(txnFileToDelete)
                }

                this.setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 1, 1))
                return true
            } catch (e: Exception) {
                System.err.println("Error uploading outgoing transactions: $e")
                e.printStackTrace(System.err)
                return false
            }

        } finally {
            pushLock.unlock()
        }
    }

    @Synchronized
    fun goneAway() {
        if (!this.keepSyncing) {
            return
        }

        // tell the sync threads to stop syncing
        this.keepSyncing = false

        // wake up the sync threads so they notice
        for (syncTask in syncTasks) {
            syncTask.interruptSyncThread()
        }
    }

    fun addTxn(txn: SyncRecord) {
        addTxns(listOf(txn))
    }

    /**
     * Adds new Txns to the outgoing txn log and applies them to the local data.
     *
     * The "ts" value of each txn is set to the current time (or just after its previous "ts" value,
     * if that is in the future), so the txns themselves are modified.
     * @param txns txns to add to the sync log
     */
    fun addTxns(txns: List<SyncRecord>) {
        // Taken once, so every txn in the batch shares the same defaultTimestamp.
        val now = System.currentTimeMillis()

        // For fake files the "ts" is not rewritten and nothing is logged or pushed.
        if (isFakeFile) {
            // fake files only apply the txns to the local data
            for (txn in txns) {
                applyTxn(txn, false, now)
            }
            return
        }

        val pushLock = this.pushLock
        pushLock.lock()
        try {
            // This re-locks pushLock while it is held here; ReentrantLock allows that.
            val out = getOutgoingTxnFile()
            for (txn in txns) {
                // Example: stored ts 5000 with clock 4000 gives 5001; stored ts 3000 with clock
                // 4000 gives 4000. Each edit stays newer than the version it replaces, even when
                // that came from a clock running ahead.
                val lastModTime = txn.getLong("ts", 0L)
                var txnTimestamp = System.currentTimeMillis()
                if (lastModTime > txnTimestamp) {
                    txnTimestamp = lastModTime + 1
                }
                txn.put("ts", txnTimestamp)
                // Each txn is logged and flushed before it is applied. If applyTxn throws, the
                // rest of the batch is neither logged nor applied.
                txn.writeSet(out)
                out.flush()
                applyTxn(txn, false, now)
            }
            pushCondition.signalAll()
        } finally {
            pushLock.unlock()
        }
    }


    /**
     * The logic in this method can be summarized like so:
     *
     * - if the timestamp of the existing item (or of its deletion) is more recent than
     * the timestamp in the transaction, the transaction is obsolete and is ignored
     * - timestamps in the future are replaced with defaultTimestamp
     * - otherwise the transaction deletes, updates or creates the item
     *
     * locks around the document being updated, to prevent modifications in the data
     * while it's being queried
     *
     * @param txnDict      the dictionary that represents the item and or transaction to be applied
     * @param allNewTxn    if this bool is true, we assume that all of these transactions actually
     * represent newly-added data (ie a data-save operation) and therefore don't look up existing items
     * for them (which is used in the processing of a trunk file)
     * @param defaultTimestamp - used as the transaction's timestamp if it has none, or if its
     * timestamp is in the future
     */
    internal fun applyTxn(txnDict: SyncRecord, allNewTxn: Boolean, defaultTimestamp: Long): Boolean {
        // The lookup, the timestamp comparison and the update all happen under docLock, so two
        // txns for one item can't interleave.
        docLock.withLock {
            // A record without a string "id" is skipped and reported as not applied.
            val itemCompatID = txnDict["id"] as String? ?: return false

            var special: Boolean
            special = false

            // With allNewTxn nothing is looked up, so every record goes through handleNewItem.
            // Otherwise, if "id" finds nothing, "netsync.guid" is tried.
            var item = if (allNewTxn) null else syncedDocument.itemForID(itemCompatID)
            if (!allNewTxn && item == null) {
                item = syncedDocument.itemForID(txnDict["netsync.guid"] as String?)
            }
            val txnType = txnDict.label
            val deletedTime = deletedItems[itemCompatID]

            // The newer of the item's sync timestamp and its recorded deletion time decides. With
            // neither it is 0, so any txn with a non-negative "ts" applies.
            var existingTimestamp = Math.max(item?.syncTimestamp ?: 0L, deletedTime ?: 0L)
            var timestamp = txnDict.getLong("ts", defaultTimestamp)

            val now = System.currentTimeMillis()

            // An existing timestamp in the future would make every later txn obsolete, so it is
            // capped to defaultTimestamp.
            if (existingTimestamp > now) {
                existingTimestamp = defaultTimestamp
            }

            // Timestamps more than a day ahead (1000*60*60*24 = 86,400,000 ms) are also rewritten
            // in the record itself. A timestamp less than a day ahead only uses defaultTimestamp
            // for this comparison and keeps its stored "ts".
            if (timestamp > now) {
                // timestamps more than a day in the future are also replaced in the txn itself
                if (timestamp > now + 1000 * 60 * 60 * 24) {
                    System.err.println("warning: item timestamp (" + Date(timestamp) + ") is in the future (now="
                            + Date(now) + ") sync file date=" + Date(defaultTimestamp))
                    txnDict.put("ts", defaultTimestamp)
                }

                timestamp = defaultTimestamp
            }

            // Only a strictly older txn loses. With equal timestamps the txn applies, so of two
            // txns with the same "ts" the one applied later wins. An obsolete txn still returns
            // true.
            if (timestamp < existingTimestamp) {
                if (AppDebug.getDEBUG_OBSOLETE()) {
                    System.err.println("${debugPrefix}NOT updating (obsoleted): $txnType (id=$itemCompatID) from ${Date(timestamp)} " + "because it's older than ${Date(existingTimestamp)}")
                }
                return true
            } else if (txnType.equals(TXN_TYPE_DEL, true) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {

                if (Syncer.DEBUG && syncedDocument.isFinishedInitialLoad) {
                    System.err.println("removing: $itemCompatID")
                }

                syncedDocument.handleItemRemoved(itemCompatID)
                // The deletion time is remembered so that an older modification arriving later is
                // rejected even though the item is gone. deletedItems lives only in this Syncer's
                // memory.
                deletedItems[itemCompatID] = timestamp
                syncedDocument.allSyncableItems.remove(itemCompatID)
                return true
            } else if (item != null) {
                syncedDocument.handleItemUpdated(item, txnDict)
                syncedDocument.allSyncableItems[itemCompatID] = item
                return true
            } else {
                // A newly created item returns false. If handleNewItem gives null, nothing is
                // registered.
                val newItem = syncedDocument.handleNewItem(txnDict)
                if (newItem != null) {
                    syncedDocument.allSyncableItems[itemCompatID] = newItem
                }
            }
        }
        return false
    }

    //************************************************************
    // inner classes
    //***********************************************************

    private inner class CompressionStats {

        internal var filesArchived: Long = 0
        internal var bytesArchived: Long = 0
        internal var bytesInArchives: Long = 0

        override fun toString(): String {
            // Example: 1000 bytes archived into 300 prints "(700 saved)".
            return "${filesArchived} files archived ${bytesArchived} -> ${bytesInArchives} bytes (${bytesArchived - bytesInArchives} saved)"
        }
    }

    private abstract inner class SyncTask(name: String) : Thread(name) {

        protected val syncThreadLock = ReentrantLock()
        protected val syncThreadCondition: Condition = syncThreadLock.newCondition()

        var isSyncing: Boolean = false

        abstract fun performSyncTask(syncFolder: SyncFolder)

        override fun run() {
            while (keepSyncing) {
                val syncFolder = this@Syncer.syncFolder
                // With no folder, the task waits on pauseCondition, so resumeThread can also wake
                // it early.
                if (syncFolder == null) {
                    setStatus(SyncStatus(SyncStatus.StatusCode.NOT_CONFIGURED, null, 0, 0))
                    // if we get instantiated & started without a folder (ie syncfile), we'll just check occasionally
                    // to see if one got set in the interval
                    pauseLock.withLock {
                        pauseCondition.await(30, TimeUnit.SECONDS)
                    }
                    continue
                }

                // allows others to pause our process, which is useful if you're doing big batch updates and
                // want to defer syncing until later
                pauseLock.withLock {

                    while (isPausing) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.PAUSED, null, 0, 0))
                        // sleep the thread and release the lock temporarily
                        try {
                            pauseCondition.await(30, TimeUnit.SECONDS)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                }
                if (!keepSyncing) {
                    // stop processing requests
                    return
                }


                // actual code to be performed by this thread iteration
                try {
                    this.isSyncing = true

                    performSyncTask(syncFolder)
                } finally {
                    this.isSyncing = false
                }
                if (!keepSyncing) {
                    return
                }

                // sleep for a bit, then do it all again
                try {
                    // A 30-second sleep between passes; interruptSyncThread ends it early.
                    syncThreadLock.withLock {
                        syncThreadCondition.await(30, TimeUnit.SECONDS)
                    }
                } catch (e: InterruptedException) {
                    if (!keepSyncing && Syncer.DEBUG) {
                        System.err.println(debugPrefix + "interrupted while sleeping after syncing")
                        e.printStackTrace()
                    }
                }
            }
        }

        open fun performLastTask() {}

        fun waitForCompletion() {
            performLastTask()
            interruptSyncThread()
            // wait for the thread to finish, but not forever
            try {
                join(120000)
            } catch (e: Exception) {
                System.err.println("Error waiting for sync task $name to finish.  Will interrupt it")
                e.printStackTrace(System.err)
                interruptSyncThread()
            }

        }

        fun interruptSyncThread() {
            if (Syncer.DEBUG) {
                System.err.println(debugPrefix + "giving sync task '" + name + "' a kick")
            }
            // This only signals the condition and never calls Thread.interrupt, so a running pass
            // is not disturbed.
            syncThreadLock.withLock {
                syncThreadCondition.signalAll()
            }
        }
    }

    private inner class TxnFileInfo(internal var filename: String, internal var localPath: String, internal var remotePath: String) {

        val isTrunkFile: Boolean
            get() = filename.startsWith("trunk-")

        override fun toString(): String {
            return "$remotePath -> $localPath"
        }

        fun downloadAndApply(remoteFolder: SyncFolder): Boolean {
            var needsCleanup = false
            if (Syncer.DEBUG) {
                System.err.println("tiksync: retrieving and re-encrypting txn file: $this")
            }

            // The file is stored in the incoming folder before applying, so loadAllSyncedItems can
            // replay it after a restart.
            remoteFolder.readFile(this.remotePath).use { input ->
                storage.writeFile(this.localPath, input)
            }
            if (Syncer.DEBUG_DATA) {
                System.err.println("tiksync: pulling transactions from $this")
                IOUtils.copyStream(storage.openFileForReading(this.localPath).inputStream(), System.err)
                System.err.println("tiksync: finished reading txns from $this")
            }
            if (applyTxnsFromStream(this.localPath, false)) {
                needsCleanup = true
            }
            needsCleanup = true
            // A file is marked processed only after applyTxnsFromStream returns. If reading
            // throws, it stays unmarked and is fetched again next pull.
            processedTxnFiles.put(this.filename, System.currentTimeMillis())
            return needsCleanup
        }
    }

    private inner class AttachmentsSyncTask : SyncTask("TIKSync async attachments thread") {

        override fun performSyncTask(syncFolder: SyncFolder) {
            syncAttachments(syncFolder, syncedDocument.localStorage)
        }
    }

    private inner class MainSyncTask : SyncTask("TIKSync async thread") {

        /**
         * The push runs on the thread calling stopSyncing, before the join, so txns flushed there
         * are uploaded.
         */
        override fun performLastTask() {
            try {
                pushOutgoingTxns()
            } catch (e: Exception) {
                System.err.println("Error pushing changes when stopping syncing: $e")
                e.printStackTrace(System.err)
            }

        }

        override fun performSyncTask(syncFolder: SyncFolder) {
            setStatus(SyncStatus(SyncStatus.StatusCode.SYNCING, null, 0, 0))

            var shouldPushInfo: Boolean = false
            try {
                // No marker file means the info files are pushed.
                shouldPushInfo = !this@Syncer.storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
            } catch (e: Exception) {
                System.err.println("warning: unable to check for existence of $DELETE_TO_PUSH_NEW_SYNC_INFO_FILE in local storage; not a good sign")
                e.printStackTrace()
            }
            if (!shouldPushInfo) {
                try {
                    // Even with the marker present, they are pushed when either remote file is
                    // missing. If this check fails, nothing is pushed.
                    shouldPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE)
                } catch (e: Exception) {
                    System.err.println("info: unable to check for existence of " + SYNC_INFO_FILE + " or possibly " + SYNC_KEY_TEST_FILE
                            + " in remote storage. Message: " + e)
                    if (Syncer.DEBUG) {
                        e.printStackTrace()
                    }
                }

            }

            val storage = this@Syncer.syncedDocument.localStorage
            var trunkDataReset = false

            try {
                this@Syncer.syncedDocument.syncingBegan()

                var resetLocalData = false

                // make sure the remote folder exists
                if (!syncFolder.exists("")) {
                    syncFolder.createParents()
                }

                var haveLocalChanges = false

                // The sync master rebuilds the remote folder if a push-resync was requested or no
                // remote trunk exists.
                if (syncedDocument.isSyncMaster) {
                    var needToFullyResync = storage.exists(FORCE_PUSH_RESYNC_FILE)
                    if (needToFullyResync) {
                        System.err.println("Need to resync, because the local file " + FORCE_PUSH_RESYNC_FILE + " exists.")
                    }

                    // if there is no remote txn folder, or no trunk file in it, first delete all
                    // existing remote transactions, then upload a trunk file
                    if (!needToFullyResync) {
                        try {
                            // If this check throws, for example while offline, needToFullyResync
                            // stays false and the listing below is tried.
                            needToFullyResync = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)
                            if (needToFullyResync) {
                                System.err.println("Need to resync, because the remote path " + SYNC_FILE_TXN_PATH_PREFIX + " doesn't exist")
                            }

                        } catch (e: Exception) {
                            System.err.println("Unable to check existence of " + SYNC_FILE_TXN_PATH_PREFIX + " sync folder: " + e
                                    + "; perhaps we're offline?")
                        }


                        if (!needToFullyResync) {
                            setStatus(SyncStatus(SyncStatus.StatusCode.CHECKING_SYNC_STATE, null, 0, 0))
                            val incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                            var haveTrunkFile = false
                            for (filename in incomingTxnFiles) {
                                if (!strictTxnFileFilter.accepts(filename)) {
                                    continue
                                }

                                val localPath = INCOMING_PATH + "/" + filename
                                val remotePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + filename

                                val txnFileInfo = TxnFileInfo(filename, localPath, remotePath)
                                // Any remote trunk file is enough, whether or not it has been
                                // processed.
                                if (txnFileInfo.isTrunkFile) {
                                    haveTrunkFile = true
                                    break
                                }
                            }
                            if (!haveTrunkFile) {
                                needToFullyResync = true
                                System.err.println("Need to resync, because there was no trunk file in the remote folder")
                            }
                        }
                    }

                    if (needToFullyResync) {
                        // re-upload the sync info file as well
                        shouldPushInfo = true

                        setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, 0, 0))

                        // write a new trunk file, removing the local txn files
                        saveNewTrunkFile(true)

                        // Old remote files are listed before the upload, so the new trunk is never
                        // among those deleted.
                        val oldSyncLogs = if (syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX))
                            syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                        else
                            ArrayList()

                        // The name is "trunk-<yyyyMMddHHmm in GMT>.mdtxn"; the
                        // "trunk-" prefix is what isTrunkFile tests.
                        val txnFileName = "trunk-" + trunkFileSuffixDateFormat.format(Date()) + "." + OUTGOING_TXN_FILE_EXTENSION
                        val outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName
                        System.err.println("uploading new trunk file $outgoingTxnFile to syncFolder")
                        val input = storage.openFileForReading(TRUNK_FILE_NAME)
                        // The trunk was built from local data, so it is marked processed and pull
                        // won't download it back.
                        this@Syncer.processedTxnFiles.put(txnFileName, System.currentTimeMillis())
                        haveLocalChanges = true
                        // Example: 3 old remote files give 4 progress steps, counting the trunk
                        // upload.
                        val filesToReset = oldSyncLogs.size + 1
                        var filesReset = 0


                        try {
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, filesReset, filesToReset))
                            syncFolder.writeFile(outgoingTxnFile, input)
                        } finally {
                            input.close()
                            filesReset++
                        }
                        // these have been obsoleted with the writing of the trunk file, so they're free to be deleted
                        for (oldFile in oldSyncLogs) {
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, "Deleting obsolete sync file " + SYNC_FILE_TXN_PATH_PREFIX + "/"
                                    + oldFile, filesReset, filesToReset))
                            // Only ".mdtxn" files are deleted from the remote txn folder.
                            if (strictTxnFileFilter.accepts(oldFile)) {
                                if (Syncer.DEBUG) {
                                    System.err.println("deleting stale sync log file: " + SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile)
                                }
                                syncFolder.delete(SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile)
                            }

                            filesReset++
                        }

                        if (oldSyncLogs.size > 0) {
                            System.err.println("finished deleting ${oldSyncLogs.size} stale sync log files")
                        }

                        // The marker is removed only after the upload and deletions succeed. An
                        // exception keeps it, so the next pass retries.
                        storage.delete(FORCE_PUSH_RESYNC_FILE)
                    }
                } else {
                    // A secondary rebuilds from remote while FORCE_PULL_RESYNC_FILE exists.
                    resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE)

                    if (resetLocalData) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_LOCAL_FOLDER, null, 0, 0))

                        // close the outgoing txn log file
                        this@Syncer.syncTxnLogToStorage()

                        // delete trunk, processed incoming transactions, outgoing buffer file
                        if (storage.exists(TRUNK_FILE_NAME)) {
                            storage.delete(TRUNK_FILE_NAME)
                        }
                        if (storage.exists(INCOMING_PATH)) {
                            storage.delete(INCOMING_PATH)
                        }
                        if (storage.exists(OUTGOING_PATH)) {
                            storage.delete(OUTGOING_PATH)
                        }
                        // delete everything from memory (ie in local instance)
                        syncedDocument.resetLocalData()

                        // With the table cleared, every remote file is downloaded and applied
                        // again.
                        this@Syncer.processedTxnFiles.clear()

                        syncedDocument.notifyDataReplaced()
                    }
                }

                // Returning here still runs notifyDataUpdated in the finally block, but skips
                // post-sync processing and the STOPPED status.
                if (!this@Syncer.keepSyncing) {
                    // stop processing requests
                    return@performSyncTask
                }

                // sync outgoing TXNs before pulling remote TXNs
                if (pushOutgoingTxns()) {
                    haveLocalChanges = true

                }

                if (!this@Syncer.keepSyncing) {
                    // stop processing requests!
                    return@performSyncTask
                }

                // get remote changes
                haveLocalChanges = pullIncomingTxns() || haveLocalChanges

                // save a new local trunk file after applying remote changes
                if (haveLocalChanges) {
                    saveNewTrunkFile(false)
                }

                val callback = this@Syncer.syncCallback
                // Local history is deleted only when a callback is set and it says not to keep txn
                // files.
                if (callback != null && !callback.shouldKeepTxnFiles()) {
                    setStatus(SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0))
                    deleteLocalHistory()
                }

                if (shouldPushInfo) {
                    pushUpdatedInfo()
                }

                this@Syncer.syncedDocument.syncingFinished(true, null)

                if (resetLocalData) {
                    // The pull-resync marker goes only at the end of a successful pass.
                    // waitForRemoteData and resetSyncingAndWaitForRemoteData poll for this.
                    storage.delete(FORCE_PULL_RESYNC_FILE)
                }

                // remove the obsolete remote txn folder if it still exists
                if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
                    syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX)
                }

            } catch (e: Exception) {
                System.err.println(debugPrefix + "Syncing error; full sync likely not performed: " + e)
                if (Syncer.DEBUG) {
                    e.printStackTrace(System.err)
                }
                this@Syncer.syncedDocument.syncingFinished(false, e.localizedMessage)
            } finally {
                this@Syncer.syncedDocument.notifyDataUpdated()
            }

            try {
                val callback = this@Syncer.syncCallback
                // This runs after failed passes too.
                callback?.performPostSyncProcessing(storage, syncFolder)
            } catch (e: Throwable) {
                System.err.println(debugPrefix + "Error syncing legacy mobile data: " + e)
                if (Syncer.DEBUG) {
                    e.printStackTrace(System.err)
                }
            }

            setStatus(SyncStatus(SyncStatus.StatusCode.STOPPED, null, 0, 0))
        }
    }
}
