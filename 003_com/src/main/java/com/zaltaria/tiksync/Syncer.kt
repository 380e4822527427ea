/*
 * Keeps a SyncableDoc in step with a remote SyncFolder by exchanging files of SyncRecord
 * transactions. Local edits from addTxns are applied in memory and appended to a temporary file
 * under tiksync/out, which syncTxnLogToStorage renames to .txn. MainSyncTask then joins those
 * files into one .mdtxn upload, downloads and applies remote .mdtxn files through applyTxn's
 * timestamp rules, and rewrites the local trunk snapshot. processedTxnFiles, saved next to the
 * trunk, records which files were already applied. pushLock serializes work on the outgoing log,
 * uploads, trunk saves and archiving. setSyncFolder must come before runInBackground for the two
 * polling threads to do any work.
 */
package com.zaltaria.tiksync

import com.zaltaria.util.AppDebug
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.BadPaddingException
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

/**
 * Owns the sync threads and all local file bookkeeping for one document. Most methods use storage,
 * which init copies from syncedDocument.localStorage; a few methods read localStorage again
 * directly.
 */
class Syncer(val syncedDocument : SyncableDoc) {

    /**
     * Null until setSyncFolder is called. While it is null, the sync threads report NOT_CONFIGURED
     * and idle, and pushing or pulling returns false at once.
     */
    private var syncFolder: SyncFolder? = null
    /**
     * The last status sent to listeners; setStatus compares new values against it to avoid repeat
     * notifications.
     */
    private var status : SyncStatus = SyncStatus()
    /**
     * Read by each sync task under pauseLock at the top of its loop. A task already inside
     * performSyncTask finishes that pass before it pauses.
     */
    var isPausing: Boolean = false
        private set
    /**
     * When true, addTxns only applies records to the in-memory document and writes nothing to the
     * outgoing log.
     */
    internal var isFakeFile: Boolean = false
    private val storage: SyncStorage
    private val syncListeners: MutableList<SyncListener> = ArrayList()

    /**
     * applyTxn holds this lock, so records applied from the sync thread, from pull jobs and from
     * addTxns never interleave their changes to the document's item maps.
     */
    private val docLock = ReentrantLock()
    private val docCondition = docLock.newCondition()

    /**
     * Guards the open outgoing log and its path. It is held while pushing, saving the trunk,
     * archiving and deleting history, so none of those sees a log file half-written or
     * half-renamed. Because it is reentrant, pushOutgoingTxns and saveNewTrunkFile can call
     * syncTxnLogToStorage, which takes it again.
     */
    private val pushLock = ReentrantLock()
    private val pushCondition = pushLock.newCondition()
    /**
     * Tasks await pauseCondition, with a 30-second timeout, while paused or unconfigured;
     * resumeThread signals it.
     */
    private val pauseLock = ReentrantLock()
    private val pauseCondition = pauseLock.newCondition()

    /**
     * Cleared by stopSyncing and goneAway. The task loop, walkStorage and syncAttachments check it
     * between steps so they stop early. runInBackground and setSyncFolder set it back to true.
     */
    private var keepSyncing: Boolean = true
    /**
     * The temporary outgoing log that is open for appending, together with its path.
     * getOutgoingTxnFile sets both at once and syncTxnLogToStorage clears both at once.
     */
    private var possibleOutgoingTxnFile: BufferedSink? = null
    private var outgoingTxnFilePath: String? = null

    /**
     * Names outgoing log files. SimpleDateFormat keeps internal state, and this instance is only
     * used inside getOutgoingTxnFile while pushLock is held. init sets both formats to GMT.
     */
    private val logFileDateFormat = SimpleDateFormat("yyyyMMddHHmmss_SSS")
    /**
     * Minute-resolution suffix for uploaded trunk names. pullIncomingTxns finds the newest trunk
     * by sorting names, and that order matches time order because the fields run from year down to
     * minute.
     */
    private val trunkFileSuffixDateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmm")

    /**
     * Accepts finished local logs (.txn) and uploaded or downloaded files (.mdtxn). A name ending
     * in .txn-tmp matches neither, so a log still being written is never loaded.
     */
    private val txnFilenameFilter = FilenameFilter { filename ->
        filename != null && (filename.endsWith(".$TXN_FILE_EXTENSION") || filename.endsWith(".$OUTGOING_TXN_FILE_EXTENSION"))
    }
    /**
     * Accepts only .mdtxn, the extension of every txn file this class places in the remote v3
     * folder. Used to leave folders such as the attachments folder out of listings and deletions.
     */
    private val strictTxnFileFilter = FilenameFilter { filename ->
        filename != null && filename.endsWith(".$OUTGOING_TXN_FILE_EXTENSION")
    }

    fun getSyncFolder(): SyncFolder? {
        return syncFolder
    }

    fun getStatus(): SyncStatus? {
        return status
    }

    /**
     * Base class for the background threads. run repeats performSyncTask until keepSyncing is
     * cleared, sleeping up to 30 seconds between passes unless interruptSyncThread signals
     * syncThreadCondition first. Each task has its own lock and condition, so waking one task
     * leaves the others asleep.
     */
    internal abstract inner class SyncTask(name: String) : Thread(name) {
        protected val syncThreadLock = ReentrantLock()
        protected val syncThreadCondition = syncThreadLock.newCondition()

        /**
         * True only while performSyncTask runs; Syncer.isSyncing reads it without locking.
         */
        var isSyncing: Boolean = false

        abstract fun performSyncTask(syncFolder: SyncFolder)

        override fun run() {
            while (keepSyncing) {
                val sf = syncFolder
                // With no folder configured, the task waits on pauseCondition so resumeThread can
                // cut the 30-second wait short before the folder is checked again.
                if (sf == null) {
                    setStatus(SyncStatus(SyncStatus.StatusCode.NOT_CONFIGURED, null, 0, 0))
                    pauseLock.withLock {
                        pauseCondition.await(30, TimeUnit.SECONDS)
                    }
                    continue
                }
                // Pause this sync task if we've been asked to pause.
                pauseLock.withLock {
                    // Loops instead of waiting once because the wait can time out, or be
                    // signalled, while isPausing is still true. The status stays PAUSED until
                    // resumeThread clears the flag.
                    while (isPausing) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.PAUSED, null, 0, 0))
                        try {
                            pauseCondition.await(30, TimeUnit.SECONDS)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }
                // keepSyncing might have changed when we were paused, so need to check again
                if (!keepSyncing) {
                    break
                }
                // isSyncing is reset in finally, so an exception escaping performSyncTask does not
                // leave the task reported as busy.
                try {
                    isSyncing = true
                    performSyncTask(sf)
                }
                finally {
                    isSyncing = false
                }
                if (!keepSyncing) {
                    break
                }

                // Sleep until sync is requested or 30 seconds pass
                try {
                    // A signal sent while the task is not awaiting here has no effect on it, so a
                    // wake-up that arrives during performSyncTask does not shorten the sleep that
                    // follows.
                    syncThreadLock.withLock {
                        syncThreadCondition.await(30, TimeUnit.SECONDS)
                    }
                } catch (e: InterruptedException) {
                    if (!keepSyncing) {
                        DLOG.log({ "${debugPrefix}sync thread interrupted" }, e)
                    }
                }

            } // loop while (keepSyncing)
        }
        /**
         * Hook run on the caller's thread before the task is woken and joined; MainSyncTask uses
         * it for a final push.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        open fun performLastTask() {}
        /**
         * Called by stopSyncing after keepSyncing is cleared. The final task runs first, then the
         * wake-up lets the loop see the cleared flag and exit, and join waits at most 120 seconds.
         */
        fun waitForCompletion() {
            performLastTask()
            interruptSyncThread()
            try {
                join(120000)
            } catch (e: Exception) {
                ALL.log("Error waiting for sync task " + getName() + " to finish.  Will interrupt it", e)
                interruptSyncThread()
            }
        }

        /**
         * Signals the condition instead of calling Thread.interrupt, so it only ends the sleep
         * between passes and does not abort work in progress.
         */
        fun interruptSyncThread() {
            DLOG.log { "${debugPrefix}waking up sync task ${getName()}" }
            syncThreadLock.withLock {
                syncThreadCondition.signalAll()
            }
        }
    }

    /**
     * Optional delegate. It receives status changes before the listeners do, decides through
     * shouldKeepTxnFiles whether local history is deleted after a sync, and runs post-sync
     * processing.
     */
    private var syncCallback : SyncDelegate? = null
    fun setCallback(callback : SyncDelegate) {
        this.syncCallback = callback
    }

    val debugPrefix: String
        get() = syncedDocument.toString() + "[" + syncTasks.size + " tasks] "

    /**
     * True while any started task thread is still alive. Tasks stay in syncTasks until stopSyncing
     * removes them.
     */
    fun isRunningInBackground(): Boolean {
        return syncTasks.any { it.isAlive }
    }

    val isSyncing: Boolean
        get() {
            for (syncTask: Syncer.SyncTask in syncTasks) {
                if (syncTask.isSyncing) return true
            }
            return false
        }

    /**
     * Rebuilds the document from local files in this order: the trunk snapshot, then finished
     * outgoing logs in tiksync/out, then downloaded files in tiksync/in. Any name already in
     * processedTxnFiles is skipped. The table on disk is saved together with the trunk, so names
     * it lists are already reflected in the trunk and only later files are replayed. Returns true
     * if any applied file reported obsolete, deleted or updated records, and callers take that as
     * the cue to write a new trunk.
     */
    @Throws(Exception::class)
    internal fun loadAllSyncedItems(): Boolean {
        // Keeps delete logging quiet in applyTxn during the bulk load. The finally block restores
        // it even if loading throws.
        syncedDocument.isFinishedInitialLoad = false
        var needsCleanup = false
        try {
            val storage = syncedDocument.localStorage
            val startTime = System.currentTimeMillis()

            if (storage.exists(TRUNK_FILE_NAME)) {
                ALL.log("reading trunk data " + TRUNK_FILE_NAME)
                // allNewTxns=true skips the lookup of existing items, so every non-deletion record
                // in the trunk goes through handleNewItem.
                if (applyTxnsFromStream(TRUNK_FILE_NAME,
                        true)
                ) {
                    needsCleanup = true
                }
            }

            ALL
                .log("trunk data loaded (" + (System.currentTimeMillis() - startTime) / 1000.0f + " seconds), checking for incremental updates")

            // first load all the local txn files that have not been sent to the server
            ALL.log("loading un-synced txn files...")
            // listFiles returns bare names. The same bare name is the key in processedTxnFiles for
            // files in both tiksync/in and tiksync/out.
            val txnFiles = storage.listFiles("tiksync/out")
            for (filename in txnFiles) {
                if (!txnFilenameFilter.accepts(filename)) continue
                if (processedTxnFiles.containsKey(filename)) continue

                try {
                    ALL.log(" reading txn file " + filename)
                    if (applyTxnsFromStream("tiksync/out/"
                                + filename, false)
                    ) {
                        needsCleanup = true
                    }
                    // A file is recorded only after a successful apply, so a file that failed for
                    // any reason other than bad padding is retried on the next load.
                    processedTxnFiles.put(filename, System.currentTimeMillis())
                } catch (t: Exception) {
                    // A padding failure anywhere in the cause chain means the file cannot be read
                    // past some point. The file is marked processed so it is not retried, and
                    // records read before the failure stay applied.
                    if (isBadPaddingError(t)) {
                        processedTxnFiles.put(
                            filename,
                            System.currentTimeMillis()
                        )
                        ALL
                            .log(
                                {
                                    "warning: outgoing txn file '" + filename +
                                            "' may have been corrupted. Skipping the remainder, but it may be best to delete it."
                                },
                                t
                            )
                    }
                    else {
                        ALL
                            .log(
                                { "error applying outgoing txn from processed log. skipping: " + filename + ": " + t },
                                t
                            )
                    }
                } catch (ioe: IOException) {
                    val cause = ioe.cause
                    if (cause is BadPaddingException) {
                        processedTxnFiles.put(
                            filename,
                            System.currentTimeMillis()
                        )
                    }
                    else {
                        throw ioe
                    }
                } catch (e: Exception) {
                    ALL.log({ "error applying outgoing txn from processed log. skipping: " + filename + ": " + e }, e)
                }
            }

            ALL.log("loading synced txn files...")
            val commitLogFiles = storage.listFiles("tiksync/in")
            for (filename in commitLogFiles) {
                // Accepts the listed older names and extensions as well as the current .mdtxn.
                // Names starting with "._" are accepted whatever their extension.
                if ((filename == "txns.out" || filename.endsWith(".txns")
                            || filename.endsWith(".txn") || filename.endsWith(".mdtxn") || filename
                        .startsWith("._"))
                    && !processedTxnFiles.containsKey(filename)
                ) {
                    try {
                        ALL.log(" reading txn file " + filename)
                        if (applyTxnsFromStream("tiksync/in/"
                                    + filename, false)
                        ) {
                            needsCleanup = true
                        }
                        processedTxnFiles.put(filename, System.currentTimeMillis())
                    } catch (e: Exception) {
                        if (isBadPaddingError(e)) {
                            processedTxnFiles.put(
                                filename,
                                System.currentTimeMillis()
                            )
                            ALL
                                .log(
                                    {
                                        "Warning: synced txn file '" + filename +
                                                "' may have been corrupted. Skipping the remainder, but it may be best to delete it."
                                    },
                                    e
                                )
                        } else {
                            ALL
                                .log(
                                    {
                                        "Error: couldn't apply synced txn file '" +
                                                filename + "': " + e
                                    }, e
                                )
                        }
                    }
                }
            }

        } finally {
            syncedDocument.isFinishedInitialLoad = true
            ALL.log("finished loading / updating trunk data file")
        }
        return needsCleanup
    }

    /**
     * Matches on the class name as well as on the type, so an exception whose class name ends in
     * BadPaddingException counts even if it is not that type.
     */
    private fun isBadPaddingError(t: Throwable): Boolean {
        // walk the cause chain looking for a padding failure
        var t1: Throwable? = t
        while (t1 != null) {
            if (t1 is BadPaddingException) {
                return true
            }
            if (t1.javaClass.name.endsWith("BadPaddingException")) {
                return true
            }
            t1 = t1.cause
        }
        return false
    }

    /**
     * Clears the in-memory document, then reloads it from local files. The in-memory
     * processedTxnFiles entries are kept, so only the trunk and files not yet recorded are applied
     * again.
     */
    @Throws(Exception::class)
    fun replaceLocalDataWithSynced() {
        syncedDocument.resetLocalData()
        loadAllSyncedItems()
    }

    /**
     * Writes every item as a "mod.<type>" record into a temporary file, then moves that file over
     * the trunk, so an interrupted write leaves the previous trunk intact. The processed-file
     * table is copied to memory before the trunk is written, so the saved table lists only files
     * whose records the new trunk already holds. With resetSyncState, .mdtxn files in tiksync/out
     * and tiksync/in, as listed before the trunk was written, are deleted because the trunk now
     * contains their effect.
     */
    @Throws(Exception::class)
    fun saveNewTrunkFile(resetSyncState: Boolean) {
        var startTime = System.currentTimeMillis()
        val storage = syncedDocument.localStorage

        val bout = ByteArrayOutputStream()
        processedTxnFiles.writeTo(bout)

        pushLock.withLock {
            val txnOutFiles = storage.listFiles("tiksync/out")
            val txnInFiles = storage.listFiles("tiksync/in")

            // Closes and renames the open outgoing log. Its edits, already applied in memory and
            // about to be captured in the trunk, are then also present as a finished .txn file for
            // the next push.
            syncTxnLogToStorage()

            val wout = storage.openFileForWriting(TRUNK_SAVE_FILE_NAME)
            try {
                // One SyncRecord is reused for all items; clear empties it before itemWillSync
                // fills it for the next item.
                val info = SyncRecord()
                for (item in syncedDocument.allItems()) {
                    info.clear()
                    item.itemWillSync(info)
                    val itemType = item.getSyncItemType()
                    info.label = "mod.$itemType"
                    info.writeSet(wout)
                }
            }
            finally {
                wout.flush()
                wout.close()
            }

            DLOG.log { "${debugPrefix}wrote trunk file in ${System.currentTimeMillis() - startTime} ms" }
            startTime = System.currentTimeMillis()

            // Rename the temporary save file to trunk
            syncedDocument.localStorage.moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME)

            // Only .mdtxn files are deleted. Finished .txn logs that have not been uploaded yet
            // survive the reset.
            if (resetSyncState) {
                for (outFilePath in txnOutFiles) {
                    if (outFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete("tiksync/out/$outFilePath")
                        } catch (e: Exception) {
                            ALL.log { "error deleting outgoing txn file: $e" }
                        }
                    }
                }
                for (inFilePath in txnInFiles) {
                    if (inFilePath.endsWith(".mdtxn")) {
                        try {
                            storage.delete("tiksync/in/$inFilePath")
                        } catch (e: Exception) {
                            ALL.log { "error deleting incoming txn file $inFilePath: $e" }
                        }
                    }
                }
            }
        }

        DLOG.log { "${debugPrefix}finished saving trunk file in ${System.currentTimeMillis() - startTime} ms" }
        try {
            val localStorage = syncedDocument.localStorage
            // Written atomically after the trunk move. A failure here is only logged and does not
            // undo the trunk.
            localStorage.writeToFileAtomically(bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME)
        } catch (e: Exception) {
            ALL.log("Error saving processed transaction log state", e)
        }
    }

    /**
     * Integer division by 100 drops the last two decimal digits of the converted date, which
     * leaves the YYYYMM period named in the comment.
     */
    private fun periodNameForDate(fileTimestamp: Long): String {
        // periods are of the form YYYYMM
        var date = com.zaltaria.util.DateUtil.convertLongDateToInt(fileTimestamp)
        date /= 100
        return date.toString()
    }

    /**
     * Creates the empty marker whose presence stops MainSyncTask from pushing this node's sync
     * info, unless the remote info file or key-test file is missing.
     */
    @Throws(Exception::class)
    fun initializeAsNewSecondary() {
        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }

    /**
     * Zips old txn files into one archive per period. The cut-off starts at the first day of the
     * current month, steps back one month and then one more day. Files whose recorded processing
     * time falls on or before the cut-off are archived.
     */
    fun compressLocalStorage() {
        val filesToArchiveByPeriod = HashMap<String, MutableList<String>>()
        CompressionStats()

        // Only check for files older than the past month
        var archiveDate = com.zaltaria.util.DateUtil.getStrippedDateInt()
        archiveDate = com.zaltaria.util.DateUtil.firstDayInMonth(archiveDate)
        archiveDate = com.zaltaria.util.DateUtil.incrementDate(archiveDate, 0, -1, 0)
        archiveDate = com.zaltaria.util.DateUtil.incrementDate(archiveDate, 0, 0, -1) // extra 1 day fudge factor

        // we lock pushLock to prevent compacting files that are being created
        pushLock.withLock {
            ALL.log("Compacting old transaction logs")
            categorizeTxnsForArchiving(INCOMING_PATH, filesToArchiveByPeriod, archiveDate)
            val syncingEnabled = this@Syncer.syncFolder != null
            if (!syncingEnabled) {
                // Outgoing files are only archived when we're not actively syncing
                categorizeTxnsForArchiving(OUTGOING_PATH, filesToArchiveByPeriod, archiveDate)
            }

            if (filesToArchiveByPeriod.size > 0) {
                ALL.log { "Archiving txn files for ${filesToArchiveByPeriod.size} period(s): ${filesToArchiveByPeriod.keys}" }
                for (periodName in filesToArchiveByPeriod.keys) {
                    compressTxnFilesToArchive(periodName, filesToArchiveByPeriod[periodName])
                }
            }
        }
    }

    /**
     * Picks the first free archive name, writes every listed file into it as a zip entry named by
     * its storage path, and deletes the originals only after the zip stream closed without error.
     * For example, if archive/P.mdtxnarchive exists, the loop tries archive/P-1.mdtxnarchive next,
     * then -2, and so on. Any failure while zipping deletes the partial archive and keeps every
     * original.
     */
    private fun compressTxnFilesToArchive(
        periodName: String?, txnFiles: List<String>?
    ) {
        if (periodName == null || txnFiles == null) {
            ALL.log("compressTxnFilesToArchive: missing period name and/or txn file list")
            return
        }

        var periodNameIdx = 0
        var archiveFile = "<uninitialized>"
        // Compute our archive file name, appending a counter if the name is already taken
        try {
            do {
                val periodSuffix = if (periodNameIdx == 0) "" else "-$periodNameIdx"
                archiveFile = "archive/" + periodName + periodSuffix + ".mdtxnarchive"
                periodNameIdx++
            } while (storage.exists(archiveFile))
        } catch (e: Exception) {
            ALL.log("Error determining existence of archive file '$archiveFile'", e)
            return
        }

        // Compress txnFiles into archiveFile
        val startTime = System.currentTimeMillis()
        ALL
            .log("Compressing " + txnFiles.size.toLong() + " txn file(s) to '" + archiveFile + "'")
        try {
            val bout: BufferedSink = storage.openFileForWriting(archiveFile)
            ZipOutputStream(bout.outputStream()).use { zout ->
                for (txnFile in txnFiles) {
                    ALL.log("archiving $txnFile")
                    val zipEntry = ZipEntry(txnFile)
                    // Each entry keeps the file's modification time when storage can report one.
                    val modDate = storage.getModified(txnFile)
                    if (modDate != null) {
                        zipEntry.setTime(modDate.time)
                    }
                    zout.putNextEntry(zipEntry)
                    storage.openFileForReading(txnFile).inputStream().use { txnIn ->
                        IOUtils.copyStream(txnIn, zout)
                    }
                    zout.closeEntry()
                }
            }
        } catch (t: Throwable) {
            ALL.log("Error archiving transaction log files: $t", t)
            // clean up after ourselves
            try {
                storage.delete(archiveFile)
            } catch (e: Exception) {
                ALL.log("Unable to clean up incomplete archive file '$archiveFile': $e")
            }
            return  // don't remove old files, let's preserve them!
        }
        // Deletion failures are logged and skipped, so a file can remain in place as well as in
        // the archive.
        for (txnFile in txnFiles) {
            try {
                ALL.log("removing archived txn file: '$txnFile'")
                storage.delete(txnFile)
            } catch (e: Exception) {
                ALL.log("warning: unable to removed archived txn file '$txnFile': $e")
                // keep going
            }
        }
        ALL
            .log(
                "archived and removed " + txnFiles.size.toLong() + " file(s) in "
                        + (System.currentTimeMillis() - startTime) + " ms"
            )
    }

    /**
     * Groups files by the period of the time recorded for them in processedTxnFiles, not by any
     * file date. Names absent from the table read as timestamp 0 and are never archived. Each
     * entry is a full path, storagePath/name, because compressTxnFilesToArchive reads and deletes
     * files by those paths.
     */
    private fun categorizeTxnsForArchiving(
        storagePath: String,
        filesToArchiveByPeriod: MutableMap<String, MutableList<String>>,
        archiveDate: Int
    ) {
        val txnFiles = storage.listFiles(storagePath)
        for (txnFilename in txnFiles) {
            val txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0)
            val txnFileDate = if (txnFileTimestamp == 0L) 0 else com.zaltaria.util.DateUtil.convertLongDateToInt(
                txnFileTimestamp
            )
            if (txnFileDate != 0 && txnFileDate <= archiveDate) {
                val periodName = periodNameForDate(txnFileTimestamp)
                var files = filesToArchiveByPeriod[periodName]
                if (files == null) {
                    files = ArrayList()
                    filesToArchiveByPeriod.put(periodName, files)
                }
                files.add("$storagePath/$txnFilename")
            }
        }
    }

    /**
     * Fetches the remote legacy trunk into a download buffer, then moves it over the local trunk,
     * so a failed download does not replace the existing trunk. A sync folder must be set; with
     * none, the !! throws. Synchronized on this Syncer, like runInBackground and stopSyncing.
     */
    @Synchronized
    @Throws(Exception::class)
    fun downloadTrunkFile(): String {
        val syncFolder: SyncFolder = this.syncFolder!!
        val input = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME)
        try {
            syncedDocument.localStorage
                .writeFile(TRUNK_DOWNLOAD_FILE_NAME, input)
            syncedDocument.localStorage.moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME)
        }
        finally {
            input.close()
        }
        return TRUNK_FILE_NAME
    }

    /**
     * Starts at most one main task and one attachments task. On repeat calls, a task of a kind
     * already in syncTasks is not started again, and only keepSyncing is reset.
     */
    @Synchronized
    fun runInBackground() {
        AppDebug.ALL.log("Starting syncing using folder " + this.syncFolder?.getUnderlyingPathOrURL())

        keepSyncing = true

        if (this.mainSyncTask == null) {
            val syncTask: Syncer.SyncTask = MainSyncTask()
            syncTask.start()
            syncTasks.add(syncTask)
        }
        if (this.attachmentsSyncTask == null) {
            val syncTask: Syncer.SyncTask = AttachmentsSyncTask()
            syncTask.start()
            syncTasks.add(syncTask)
        }
    }

    private val mainSyncTask: Syncer.MainSyncTask?
        get() {
            for (syncTask: Syncer.SyncTask in syncTasks) {
                if (syncTask is Syncer.MainSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    private val attachmentsSyncTask: Syncer.AttachmentsSyncTask?
        get() {
            for (syncTask: Syncer.SyncTask in syncTasks) {
                if (syncTask is Syncer.AttachmentsSyncTask) {
                    return syncTask
                }
            }
            return null
        }

    /**
     * Flushes the open outgoing log to a .txn file and clears keepSyncing. Then, for each task, it
     * runs the task's final step, wakes it and waits for it before removing it from syncTasks. The
     * list is empty on return, so a later runInBackground starts fresh tasks.
     */
    @Synchronized
    fun stopSyncing() {

        this.syncedDocument.syncingStopping()

        ALL.log("Stopping syncing: writing queued changes to txn log")
        try {
            syncTxnLogToStorage()
        } catch (e: IOException) {
            ALL.log("Error syncing transaction log to storage: ${e}", e)
        }

        keepSyncing = false
        ALL.log("$debugPrefix Stopping syncing: waiting for ${syncTasks.size} to finish...")
        val startWaitTime = System.currentTimeMillis()
        while (syncTasks.size > 0) {
            val firstTask = syncTasks[0]
            firstTask.waitForCompletion()
            syncTasks.remove(firstTask)
        }
        val secondsElapsed = (System.currentTimeMillis() - startWaitTime) / 1000.0
        ALL.log("Stopping syncing: finished waiting after $secondsElapsed seconds")
    }

    /**
     * Only sets the flag; running tasks notice it at the start of their next pass.
     */
    fun pauseThread() {
        pauseLock.withLock {
            isPausing = true
        }
    }

    /**
     * signal wakes a single waiter. If the other task is also paused, it sees the cleared flag
     * when its 30-second wait runs out.
     */
    fun resumeThread() {
        pauseLock.withLock {
            isPausing = false
            pauseCondition.signal()
        }
    }

    fun addSyncListener(syncListener: SyncListener) {
        syncListeners.add(syncListener)
    }
    fun removeSyncListener(syncListener: SyncListener) {
        syncListeners.remove(syncListener)
    }

    /**
     * Skips notification when the new status equals the current one under SyncStatus's equals, so
     * repeated updates with the same code and counts are not sent again.
     */
    private fun setStatus(newStatus : SyncStatus) {
        if (newStatus == status) return

        status = newStatus
        notifySyncStatusUpdate(newStatus)
    }

    /**
     * Runs on whichever thread set the status, usually a sync task thread, so listeners are called
     * off the caller's thread.
     */
    private fun notifySyncStatusUpdate(status : SyncStatus) {
        syncCallback?.syncStatusChanged(status)
        for (syncListener in syncListeners) {
            syncListener.syncStatusUpdated(status)
        }
    }


    /**
     * Rewrites the trunk and drops local .mdtxn files, then creates the force-push marker. On a
     * sync master, the next main pass uploads the trunk as the only remote txn file and deletes
     * the marker.
     */
    @Throws(Exception::class)
    fun forceResyncFromLocal() {
        saveNewTrunkFile(true)
        storage.writeToFileAtomically(ByteArray(0), Syncer.FORCE_PUSH_RESYNC_FILE)
    }

    /**
     * Starts the tasks and polls every 500 ms until the force-pull marker is gone or syncing
     * stops. The main task deletes that marker only at the end of a successful pass, so true means
     * remote data was loaded. If no marker exists, it returns true at once.
     */
    fun waitForRemoteData(): Boolean {
        runInBackground()
        try {
            while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
                Thread.sleep(500)
            }
        } catch (e: Exception) {
            ALL.log("Error waiting on initial sync: ${e}", e)
        }
        return try {
            !storage.exists(FORCE_PULL_RESYNC_FILE)
        } catch (e: Exception) {
            ALL.log("Unable to determine if we've restored from initial sync (ie cannot determine if " + FORCE_PULL_RESYNC_FILE + " exists): ${e}")
            false
        }
    }

    /**
     * Creating the marker first makes the next main pass on a non-master node delete the local
     * trunk and txn folders and reload everything from remote. Unlike waitForRemoteData, storage
     * errors reach the caller.
     */
    @Throws(Exception::class)
    fun resetSyncingAndWaitForRemoteData(): Boolean {
        storage.writeToFileAtomically(ByteArray(0), Syncer.FORCE_PULL_RESYNC_FILE)
        runInBackground()

        while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
            Thread.sleep(500)
        }
        return !storage.exists(FORCE_PULL_RESYNC_FILE)
    }

    /**
     * Deletes downloaded files in tiksync/in that are recorded as processed. Their entries stay in
     * processedTxnFiles, so the remote copies are not downloaded again.
     */
    @Throws(Exception::class)
    fun deleteLocalHistory() {
        CompressionStats()

        pushLock.withLock {
            ALL.log("Gathering a list of deleteable txn files")
            val txnFiles = storage.listFiles(INCOMING_PATH)
            for (txnFilename in txnFiles) {
                if (processedTxnFiles.containsKey(txnFilename)) {
                    try {
                        ALL.log("removing ingested txn file: '$txnFilename'")
                        storage.delete("$INCOMING_PATH/$txnFilename")
                    } catch (e: Exception) {
                        ALL.log("warning: unable to removed ingested txn file '$txnFilename': $e")
                        // keep going
                    }
                }
            }
        }
    }

    /**
     * Ends the sleep between passes for every task, so a sync starts now instead of after up to 30
     * seconds.
     */
    fun wakeUp() {
        for (syncTask: Syncer.SyncTask? in syncTasks) {
            syncTask!!.interruptSyncThread()
        }
    }

    /**
     * Lists .mdtxn files in the remote v3 folder, drops all but the newest unseen trunk, and
     * downloads and applies each file not yet in processedTxnFiles. Returns true if any file was
     * applied; returns false on error or when no sync folder is set. The launched jobs share
     * runBlocking's single event-loop thread, and downloadAndApply never suspends, so the jobs run
     * one after another in list order. That order is what makes a trunk moved to index 0 apply
     * before the other files.
     */
    private fun pullIncomingTxns(): Boolean = runBlocking {
        setStatus(SyncStatus(SyncStatus.StatusCode.PULLING_CHANGES, null, 0, 0))
        val syncFolder = this@Syncer.syncFolder ?: return@runBlocking false


        val txnFiles = ArrayList<TxnFileInfo>()
        var processingFilenames = "none"
        // Ref holders give the launched jobs a shared flag and counter they can update.
        val needsCleanup = Ref.BooleanRef()
        val filesProcessed = Ref.IntRef()
        var startTime: Long = 0

        try {
            // 1. Scan the remote log. See which txn files we haven't processed
            val v3Folder = syncFolder.folderForPath(SYNC_FILE_TXN_PATH_PREFIX)
            v3Folder.createParents()
            val commitLogFiles = v3Folder.listFiles("")
            for (filename in commitLogFiles) {
                if (strictTxnFileFilter.accepts(filename)) {
                    val localPath = "$INCOMING_PATH/$filename"
                    txnFiles.add(TxnFileInfo(filename, localPath, filename))
                }
            }


            // if we have any new trunk files, process them first. Anything older than the most
            // recent is never going to be read, so save ourselves the time by not downloading it.

            val newTrunkFiles = ArrayList<TxnFileInfo>()
            // Only trunk files not yet processed count as new.
            for (txnFile in txnFiles) if (txnFile.isTrunkFile && !processedTxnFiles.containsKey(txnFile.filename)) {
                newTrunkFiles.add(txnFile)
            }

            if (newTrunkFiles.size > 0) {
                val allKnownTrunkFiles = ArrayList<String>()
                for (txnFileInfo in newTrunkFiles) {
                    allKnownTrunkFiles.add(txnFileInfo.filename)
                }
                // Already-processed trunk names join the comparison, so a new trunk older than one
                // already applied is skipped too. Example: with trunk-B processed and trunk-A and
                // trunk-C new, sorting keeps trunk-C; if only trunk-A were new, it would be
                // dropped.
                for (processedFilename in processedTxnFiles.keyArray) {
                    if (processedFilename!!.startsWith("trunk-")) {
                        allKnownTrunkFiles.add(processedFilename)
                    }
                }
                allKnownTrunkFiles.sort()
                val mostRecentTrunkFileName = allKnownTrunkFiles[allKnownTrunkFiles.size - 1]

                // remove everything older from the incoming list
                ALL
                    .log {
                        "most recent trunk file is $mostRecentTrunkFileName; new trunk files: $newTrunkFiles"
                    }
                // Runs backwards so removeAt(i) does not shift indexes still to be visited.
                for (i in newTrunkFiles.size - 1 downTo 0) {
                    val txnFileInfo = newTrunkFiles[i]
                    if (txnFileInfo.filename != mostRecentTrunkFileName) {
                        ALL.log {
                            "skipping trunk file ${txnFileInfo.filename}, superseded by $mostRecentTrunkFileName"
                        }
                        processedTxnFiles.put(
                            txnFileInfo.filename,
                            System.currentTimeMillis()
                        )
                        txnFiles.remove(txnFileInfo)
                        newTrunkFiles.removeAt(i)
                    }
                }
            }

            // Counts every listed file; downloadAndApply advances the counter by one for each file
            // it handles.
            progressCounter = ProgressCounter(txnFiles.size)

            // If a new trunk arrived and we're not the sync master, reset the local data and apply the trunk first
            val resetDataFromNewTrunk = !this@Syncer.syncedDocument.isSyncMaster && newTrunkFiles.size > 0
            if (resetDataFromNewTrunk) {
                needsCleanup.element = true

                // After the filtering above, at most one new trunk is left, and it is moved to the
                // front.
                val trunkFile = newTrunkFiles[0]
                txnFiles.remove(trunkFile)
                txnFiles.add(0, trunkFile)
                // Reprocess every non-trunk file after the new trunk
                for (txnFileInfo in txnFiles) {
                    if (!txnFileInfo.isTrunkFile) {
                        processedTxnFiles.remove(txnFileInfo.filename)
                    }
                }

                this@Syncer.syncedDocument.resetLocalData()
            }

            // 2. Pull each file locally and apply the updates, if we haven't read it already
            startTime = System.currentTimeMillis()
            var i = 0
            val jobs = ArrayList<Job>()
            for (txnFileInfo in txnFiles) {
                i++

                if (!processedTxnFiles.containsKey(txnFileInfo.filename)) {
                    processingFilenames = txnFileInfo.toString()

                    val job = launch {
                        if (txnFileInfo.downloadAndApply(v3Folder)) {
                            needsCleanup.element = true
                        }
                        filesProcessed.element++
                    }
                    jobs.add(job)
                }
            }
            jobs.joinAll()

            if (filesProcessed.element > 0) {
                DLOG
                    .log {
                        "${debugPrefix}processed ${filesProcessed.element} of ${txnFiles.size} txn files in " +
                                "${System.currentTimeMillis() - startTime} ms"
                    }
            }
            progressCounter = null
            setStatus(SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0))
            needsCleanup.element
        } catch (e: Exception) {
            ALL.log("error retrieving txn files: $e while processing $processingFilenames", e)
            false
        } finally {
            try {
                syncedDocument.didApplyUpdates()
            } catch (t: Throwable) {
                ALL.log("error doing post-update processing: " + t, t)
            }
        }
    }


    /**
     * Returns the open temporary log, or creates tiksync/out/<GMT time>.txn-tmp when none is open,
     * as happens on first use and after each syncTxnLogToStorage. Example: if <time>.txn-tmp
     * exists, the loop tries <time>-1.txn-tmp, then <time>-2.txn-tmp. The .txn-tmp extension keeps
     * the file out of both the upload list and loadAllSyncedItems until it is renamed.
     */
    private fun getOutgoingTxnFile(): BufferedSink = pushLock.withLock {
        possibleOutgoingTxnFile ?: run {
            var counter = 0
            val dateTimeStr = logFileDateFormat.format(java.util.Date())
            var newFilePath = ""
            do {
                val counterStr = if (counter > 0) "-$counter" else ""
                newFilePath = "$OUTGOING_PATH/$dateTimeStr$counterStr.$TEMPORARY_TXN_FILE_EXTENSION"
                counter++
            }
            while (storage.exists(newFilePath))
            val it = storage
                .openFileForWriting(newFilePath)

            possibleOutgoingTxnFile = it
            outgoingTxnFilePath = newFilePath
            it
        }
    }


    /**
     * Reads SyncRecords one after another from a local file and applies each. A record that fails
     * to apply is logged and skipped, but a read error ends the file and propagates. Returns true
     * if applyTxn returned true for any record: an obsolete record, a deletion, or an update of an
     * existing item.
     */
    @Throws(Exception::class)
    fun applyTxnsFromStream(filename: String, allNewTxns: Boolean): Boolean {
        DATA.log(">>>reading txns from $filename")

        var hasDeletion = false
        val startTime = System.currentTimeMillis()
        var txn = SyncRecord()
        val updateDocument = this.syncedDocument
        updateDocument.willApplyUpdates()
        var txns = 0
        try {
            val inputStream: BufferedSource = storage.openFileForReading(filename)
            inputStream.use { inputBuffer ->
                while (txn.readSet(inputBuffer)) {
                    // The source file name is added only when debug logging is on, so the extra
                    // key normally never reaches the document.
                    if (DLOG.isEnabled) {
                        txn.put(SYNCER_ORIG_FILE_KEY, filename)
                    }

                    try {
                        if (applyTxn(txn, allNewTxns, startTime)) {
                            hasDeletion = true
                        }
                    } catch (e: Exception) {
                        ALL.log("warning: encountered error applying transaction: $txn", e)
                    }
                    txns++
                    txn = SyncRecord()
                }
            }
        } finally {
            DATA.log { "<<<read $txns txns in ${System.currentTimeMillis() - startTime} ms" }
        }
        return hasDeletion
    }

    /**
     * Closes the open temporary log and renames it from .txn-tmp to .txn, so tiksync/out/X.txn-tmp
     * becomes tiksync/out/X.txn and is picked up by the next push. Returns false when no log is
     * open. The next addTxns call starts a new file.
     */
    @Throws(IOException::class)
    fun syncTxnLogToStorage(): Boolean {
        return pushLock.withLock {
            if (possibleOutgoingTxnFile != null && outgoingTxnFilePath != null) {
                val file = possibleOutgoingTxnFile!!
                file.close()
                outgoingTxnFilePath?.let {
                    if (it.endsWith(Syncer.TEMPORARY_TXN_FILE_EXTENSION)) {
                        val endIndex: Int = it.length - Syncer.TEMPORARY_TXN_FILE_EXTENSION.length
                        val finalTxnFilePath: String = it.substring(0, endIndex) + Syncer.TXN_FILE_EXTENSION
                        if (finalTxnFilePath != outgoingTxnFilePath) {
                            storage.moveFile(it, finalTxnFilePath)
                        }
                    }
                }
                possibleOutgoingTxnFile = null
                outgoingTxnFilePath = null
                true
            }
            else false
        }
    }

    /**
     * Writes the public sync description unencrypted, and a small key-test record through
     * writeFile. It then creates the local marker, so later passes skip this step unless a remote
     * file is missing. The test label comes from a random UUID.
     */
    @Throws(Exception::class)
    private fun pushUpdatedInfo() {
        val syncFolder = this.syncFolder ?: return

        // Write out the main file that describes how sync has been set up
        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE,
            syncedDocument.publicSyncInfo.buffer)

        // Write out a test setup record, to check if we can successfully read this with a particular encryption key
        val encryptionTestInfo = SyncRecord()
        encryptionTestInfo.label = StringUtils.shortenStringIfLongerThan(java.util.UUID.randomUUID().toString(), 12, "")
        encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE)
        syncFolder.writeFile(SYNC_KEY_TEST_FILE, encryptionTestInfo.buffer)

        // Create the marker file so we don't keep pushing sync info
        storage.writeToFileAtomically(ByteArray(0), DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
    }


    /* In one pass, compare the attachments files between local and remote. */
    private fun syncAttachments(remoteStorage: SyncFolder, localStorage: SyncStorage) {
        // Files are matched by relative path only: a path present on both sides is never copied,
        // whatever its content. Remote files missing locally are downloaded only when the document
        // asks for all attachments, and .ds_store files are never downloaded. Local files missing
        // remotely are uploaded.
        val localAttachments = ArrayList<String>()
        val remoteAttachments = ArrayList<String>()

        // Get local attachments

        if (!keepSyncing) return

        try {
            // The cast requires the local storage to also be a SyncFolder. If it is not, the
            // exception is caught below and the pass ends before touching remote data.
            if (localStorage.exists(ATTACHMENTS_FOLDER)) {
                walkStorage(
                    localStorage as SyncFolder, ATTACHMENTS_FOLDER, "", true, false,
                    localAttachments
                )
            }
        } catch (e: Exception) {
            ALL.log("Syncing: error scanning local attachments: $e")
            DLOG.log(e)
            return // couldn't read local attachments, don't bother reading/writing remote data
        }

        if (!keepSyncing) return

        // Get remote attachments

        try {
            if (remoteStorage.exists(SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER)) {
                walkStorage(
                    remoteStorage, SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER, "", true, false,
                    remoteAttachments
                )
            }
        } catch (e: Exception) {
            ALL.log("Syncing: error scanning remote attachments: $e")
            DLOG.log(e)
            return // couldn't read remote attachments, and therefore couldn't write them.
        }

        if (syncedDocument.shouldDownloadAllAttachments) {
            for (remotePath in remoteAttachments) {
                if (!localAttachments.contains(remotePath)) {
                    if (!keepSyncing) return
                    if (!remotePath.lowercase(Locale.ROOT).endsWith(".ds_store")) {
                        try {
                            remoteStorage
                                .readFile(
                                    SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER
                                            + "/" + remotePath
                                )
                                .use { input ->
                                    localStorage.writeFile(
                                        ATTACHMENTS_FOLDER + "/" + remotePath, input
                                    )
                                }
                        } catch (e: Exception) {
                            ALL.log("Warning: error trying to retrieve attachment file: " + ATTACHMENTS_FOLDER + "/" + remotePath + ": " + e)
                        }
                    }
                }
            }
        }

        for (localPath in localAttachments) {
            if (!remoteAttachments.contains(localPath)) {
                if (!keepSyncing) return
                try {
                    localStorage
                        .readFile(
                            StringUtils.concatenatePaths(ATTACHMENTS_FOLDER, localPath)
                        )
                        .use { input ->
                            remoteStorage
                                .writeFile(
                                    StringUtils.concatenatePaths(
                                        StringUtils.concatenatePaths(
                                            SYNC_FILE_TXN_PATH_PREFIX,
                                            ATTACHMENTS_FOLDER
                                        ), localPath
                                    ), input
                                )
                        }
                } catch (e: Exception) {
                    ALL.log("Warning: error trying to push attachment file: " + ATTACHMENTS_FOLDER + "/" + localPath + ": " + e)
                }
            }
        }
    }

    /**
     * Recursively scan a path and add all file paths to a list (relative to the given base path)
     */
    private fun walkStorage(
        storage: SyncFolder, basePath: String, subfolder: String,
        includeFiles: Boolean, includeFolders: Boolean, allPaths: MutableList<String>
    ) {
        // Paths are built as subfolder/name. A file at the top of basePath is recorded with a
        // leading slash, as "/a.png", and one in subfolder x as "x/a.png". Both sides are walked
        // the same way, so their lists compare consistently.
        var basePath = basePath
        if (!keepSyncing) return

        // A separator is added only when descending, because folderToWalk joins basePath and
        // subfolder directly. For example, "v3/attach" with subfolder "x" becomes "v3/attach/x".
        if (basePath.isNotEmpty() && !basePath.endsWith("/") && subfolder.isNotEmpty()) {
            basePath = "$basePath/"
        }
        // list files
        val folderToWalk = basePath + subfolder
        if (includeFiles) {
            try {
                if (storage.exists(folderToWalk)) {
                    val files = storage
                        .listFiles(folderToWalk)
                    for (filename in files) {
                        allPaths.add("$subfolder/$filename")
                    }
                }
            } catch (e: Exception) {
                ALL.log("Error when scanning for attachment files under folder '$folderToWalk': $e")
            }
        }

        if (!keepSyncing) return

        // recurse into subfolders
        try {
            val subfolders = storage
                .listSubfolders(basePath + subfolder)
            for (dirname in subfolders) {
                val dirpath = subfolder + (if (subfolder.isNotEmpty()) "/" else "") + dirname
                if (includeFolders) {
                    allPaths.add(dirpath)
                }
                walkStorage(
                    storage, basePath, dirpath, includeFiles, includeFolders,
                    allPaths
                )
                // Checked after each subtree, so a stop request ends the walk without listing the
                // remaining sibling folders.
                if (!keepSyncing) return
            }
        } catch (e: Exception) {
            ALL.log("Error when scanning for attachment subfolders: $e")
        }
    }

    /**
     * Finalizes the open log, joins every .txn file in tiksync/out into the upload buffer, uploads
     * the buffer to v3 under a random .mdtxn name, then deletes the source files. The uploaded
     * name is recorded as processed and the buffer is moved into tiksync/in under that name, so
     * the next pull does not download this node's own upload. On an upload error the sources stay
     * in place and false is returned, so the same files are gathered again on the next pass.
     */
    @Throws(Exception::class)
    private fun pushOutgoingTxns(): Boolean = pushLock.withLock {
        val syncFolder = this.syncFolder ?: return false

        var hasOutgoingBuffer = false
        var totalBytesToUpload = 0L
        val filesToUpload = ArrayList<String>()

        syncTxnLogToStorage()

        // Consolidate all the outgoing files into our upload buffer
        for (outFilePath in storage.listFiles(OUTGOING_PATH)) {
            if (outFilePath.endsWith(".txn")) filesToUpload.add(OUTGOING_PATH + "/" + outFilePath)
        }

        setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 0))
        if (filesToUpload.size > 0) {
            hasOutgoingBuffer = true
            // A newline follows each file, so the next file's records start on a fresh line.
            storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME).use { out ->
                for (txnFileName in filesToUpload) {
                    DLOG.log { "${debugPrefix}adding local txn file to upload buffer: $txnFileName" }
                    var inStream : BufferedSource? = null
                    try {
                        val storage = storage
                        inStream = storage
                            .openFileForReading(txnFileName)

                        val bytesWritten: Long = out.writeAll(inStream)
                        totalBytesToUpload += bytesWritten
                        out.flush()
                    }
                    catch (t: Throwable) {
                        // A padding failure keeps what was copied before it and moves on to the
                        // next file. Any other error stops the push and propagates.
                        if (isBadPaddingError(t)) {
                            ALL
                                .log(
                                    "warning: txn file '" + txnFileName
                                            + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.",
                                    t
                                )
                            out.write("\n".encodeUtf8())
                        } else {
                            throw t
                        }
                    }
                    finally {
                        // ensure we end on our own line
                        out.writeByte('\n'.code)
                        out.flush()
                        inStream?.close()
                    }
                }
            }
            // Copies the whole buffer to standard error for data-level debugging.
            if (DATA.isEnabled) {

                DATA.log("pushing transactions: >>>>>")
                IOUtils.copyStream(storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).inputStream(), System.err)
                DATA.log("<<<< pushing transactions")
            }
        }
        if (!hasOutgoingBuffer) {
           return@withLock false
        }
        DLOG.log { "${debugPrefix}uploading $totalBytesToUpload bytes of outgoing txns" }

        try {
            // a random, filename-safe name for the uploaded txn file
            val txnFileName: String? = StringUtils
                .stripNonFilenameSafeCharacters(
                    java.util.UUID.randomUUID().toString()
                ) + "." + OUTGOING_TXN_FILE_EXTENSION
            val outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName

            DLOG.log { "${debugPrefix}uploading buffer file to syncFolder" }

            setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 0, 1))
            storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME).use { input ->
                syncFolder.writeFile(outgoingTxnFile, input)
            }
            processedTxnFiles.put(txnFileName!!, System.currentTimeMillis())

            // Keeping the uploaded data as a local incoming file means deleteLocalHistory and
            // archiving treat it like any downloaded file.
            storage.moveFile(UPLOAD_BUFFER_FILE_NAME, "$INCOMING_PATH/$txnFileName")

            for (txnFileToDelete in filesToUpload) {
                storage.delete(txnFileToDelete)
            }
            setStatus(SyncStatus(SyncStatus.StatusCode.PUSHING_CHANGES, null, 1, 1))
            true
        } catch (e: Exception) {
            ALL.log("Error uploading outgoing transactions: $e", e)
            false
        }
    }


    /**
     * Stops the loops without waiting: it clears keepSyncing and wakes every task. Unlike
     * stopSyncing, it does not flush the outgoing log, run the final push or remove tasks from
     * syncTasks. A second call returns at once.
     */
    @kotlin.jvm.Synchronized
    fun goneAway() {
        if (!keepSyncing) return

        keepSyncing = false

        for (t: Syncer.SyncTask in syncTasks) {
            t.interruptSyncThread()
        }
    }

    @Throws(Exception::class)
    fun addTxn(txn: SyncRecord) {
        addTxns(listOf(txn))
    }

    /**
     * Stamps each record with a "ts" no earlier than now, appends it to the temporary outgoing
     * log, flushes, and applies it in memory. All of this happens under pushLock, so the log
     * cannot be finalized or uploaded in the middle of a batch. The default timestamp passed to
     * applyTxn is taken once, at entry, and used for every record.
     */
    @Throws(Exception::class)
    fun addTxns(txns: List<SyncRecord>) {
        val now = System.currentTimeMillis()

        // fake files are only applied to the in-memory document
        if (isFakeFile) {
            for (txn in txns) {
                applyTxn(txn, false, now)
            }
        } else {
            pushLock.withLock {
                val out = getOutgoingTxnFile()

                for (txn in txns) {
                    val lastModTime = txn.getLong("ts", 0)
                    var time = System.currentTimeMillis()
                    // A record already stamped later than the clock moves forward instead of back.
                    // For example, ts 5000 with the clock at 4000 becomes 5001.
                    if (lastModTime > time) {
                        time = lastModTime + 1
                    }
                    txn.put("ts", time)
                    txn.writeSet(out)
                    out.flush()


                    // also apply here, so that the in-memory document reflects the change
                    applyTxn(txn, false, now)

                }
                pushCondition.signalAll()
            }
        }
    }


    /**
     * A record applies only if its timestamp is not older than the newer of the item's own sync
     * timestamp and any recorded deletion of that id. Returns true when the record was obsolete, a
     * deletion, or an update of an existing item. Returns false when it has no "id", when it
     * created a new item, or when handleNewItem returned null. Runs under docLock.
     */
    internal fun applyTxn(txnDict: SyncRecord, allNewTxn: Boolean, defaultTimestamp: Long): Boolean = docLock.withLock {
            val itemID : String? = txnDict.get("id") as String?
            if (itemID == null) {
                return false
            }

            // find out if there's a newer state of the item already
            var special = false
            // Existing items are looked up by "id" and then by "netsync.guid". With allNewTxn both
            // lookups are skipped, so trunk records are treated as new. Whatever is found is
            // stored under the "id" value.
            var item: SyncableItem? = if (allNewTxn) null else syncedDocument.itemForID(itemID)
            if (!allNewTxn && item == null) {
                item = syncedDocument.itemForID(txnDict.get("netsync.guid") as String?)
            }
            val txnType = txnDict.label

            // Deletion times make a delete stick. For example, an id deleted with ts 3000 ignores
            // a later-arriving record with ts 2500, even though no item exists any more.
            val deletedTime = deletedItems[itemID]
            var existingTimestamp = max(item?.getSyncTimestamp() ?: 0L, deletedTime ?: 0L)
            var newTimestamp = txnDict.getLong("ts", defaultTimestamp)
            val now = System.currentTimeMillis()

            // An existing timestamp in the future is replaced by the default, so records with
            // current times can still update the item.
            if (existingTimestamp > now) {
                existingTimestamp = defaultTimestamp
            }
            // Record times in the future: more than 24 hours ahead, the stored "ts" itself is
            // rewritten to the default. Less than that, the record keeps its "ts" but is compared
            // using the default. Example: now=1000, default=900 and ts=1500 compares as 900.
            if (newTimestamp > now) {
                val futureThresholdDate = now + 24 * 60 * 60 * 1000
                if (newTimestamp > futureThresholdDate) {
                    ALL.log("warning: item timestamp ("+ Date(newTimestamp) +") is in the future (now="+Date(now)+") sync file date="+Date(defaultTimestamp))
                    txnDict.put("ts", defaultTimestamp)
                }
                newTimestamp = defaultTimestamp
            }
            // Equal timestamps still apply, so replaying a record over itself updates the item
            // instead of skipping it.
            if (newTimestamp < existingTimestamp) {
                OBSOLETE
                    .log { debugPrefix + "NOT updating (obsoleted): " + txnType + " (id=" + itemID + ") from " + Date(newTimestamp) + " because it's older than " + Date(existingTimestamp) }
                return true
            }

            // Both the bare label "del" and labels starting with "del." count as deletions.
            if (txnType.equals(TXN_TYPE_DEL, ignoreCase = true) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
                if (DLOG.isEnabled && syncedDocument.isFinishedInitialLoad) {
                    DLOG.log { "${debugPrefix}deleting item (id=$itemID)" }
                }

                syncedDocument.handleItemRemoved(itemID)
                deletedItems.put(itemID, newTimestamp)
                syncedDocument.allSyncableItems.remove(itemID)
                return true
            }
            else if (item != null) {
                syncedDocument.handleItemUpdated(item, txnDict)
                syncedDocument.allSyncableItems.put(itemID, item)
                return true
            } else {
                // A null from handleNewItem means the record produced no item, and nothing is
                // stored.
                val newItem = syncedDocument.handleNewItem(txnDict) ?: return false
                syncedDocument.allSyncableItems.put(itemID, newItem)
                return false
            }
        }

    /**
     * Declared as a fun interface so filters can be written as lambdas, as the two filters above
     * are.
     */
    internal fun interface FilenameFilter {
        /**
         * Tests if a specified file should be included in a file list.
         *
         * @param filename the name of the file.
         * @return `true` if and only if the name should be
         * included in the file list; `false` otherwise.
         */
        fun accepts(filename: String?): Boolean
    }

    /**
     * Set only while a pull runs; downloadAndApply reads it from the pull's jobs.
     */
    private var progressCounter: ProgressCounter? = null

    /**
     * Reports pull progress. Each updateProgress adds to processedItems and publishes processed
     * and total counts; after 3 of 10 files, the status carries 3 and 10.
     */
    inner class ProgressCounter(val totalItems: Int) {
        var processedItems = 0

        fun updateProgress(statusCode: SyncStatus.StatusCode = SyncStatus.StatusCode.PULLING_CHANGES, newItemsProcessed: Int = 0) {
            processedItems += newItemsProcessed
            setStatus(SyncStatus(statusCode, null, processedItems, totalItems))
        }
    }

    /**
     * Loggers: ALL for general messages, DLOG for sync debugging, OBSOLETE for skipped stale
     * records, and DATA for raw transaction dumps.
     */
    val ALL = AppDebug.ALL
    val DLOG = AppDebug.SYNC
    val OBSOLETE = AppDebug.logger(DEBUG_LOGGER_OBSOLETE_ID)
    val DATA = AppDebug.SYNC_DATA

    // deletion times by item ID, so older txns for deleted items are ignored
    private val deletedItems = HashMap<String, Long>()
    /**
     * Maps bare txn file names to the time they were applied or skipped. init loads it from
     * tiksync/processed.dct, and only saveNewTrunkFile writes it back.
     */
    private val processedTxnFiles = StreamTable()
    /**
     * Started tasks: runInBackground adds them and only stopSyncing removes them.
     */
    private val syncTasks = ArrayList<SyncTask>()

    // MARK: Constructors
    init {
        this.storage = syncedDocument.localStorage

        // The default format uses the local timezone, which we don't want. Make
        // the formatters UTC, so trunk names from nodes in other zones sort by time too.
        logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))
        trunkFileSuffixDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))

        /* read the current state of our txns for this file */
        var processedIn: BufferedSource? = null
        try {
            val localStorage: SyncStorage = syncedDocument.localStorage
            // A missing or unreadable table leaves processedTxnFiles empty, which makes
            // loadAllSyncedItems apply every local txn file again.
            if (localStorage.exists(PROCESSED_TXN_FILES_FILENAME)) {
                processedIn = localStorage
                    .openFileForReading(PROCESSED_TXN_FILES_FILENAME)
            }
            if (processedIn != null) {
                processedTxnFiles.readFrom(processedIn)
            }
        } catch (e: Exception) {
            ALL.log("Error reading processed transaction file state", e)
        } finally {
            if (processedIn != null) {
                try {
                    processedIn.close()
                } catch (ignored: IOException) {
                }
            }
        }
    }

    private inner class CompressionStats {
        internal var filesArchived: Long = 0
        internal var bytesArchived: Long = 0
        internal var bytesInArchives: Long = 0

        override fun toString(): String {
            return filesArchived.toString() + " files archived " + bytesArchived + " -> " + bytesInArchives + " bytes (" + (bytesArchived - bytesInArchives) + " saved)"
        }
    }

    /**
     * Also turns keepSyncing back on, so a folder set after goneAway or stopSyncing lets later
     * task loops run.
     */
    fun setSyncFolder(syncFolder: SyncFolder) {
        this.syncFolder = syncFolder
        keepSyncing = true
    }

    /**
     * Skipped entirely while the force-pull marker exists, because the main task will discard
     * local data and reload it from remote. Otherwise it loads local files and, if any reported
     * obsolete, deleted or updated records, saves a new trunk without deleting txn files.
     */
    @Throws(Exception::class)
    fun doInitialLoad() {
        val forceSync = storage.exists(FORCE_PULL_RESYNC_FILE)
        if (forceSync == true) return

        val needsCleanup = loadAllSyncedItems()
        if (needsCleanup) {
            saveNewTrunkFile(false)
        }
    }

    /**
     * Pairs a bare remote file name with its local path. remotePath is resolved against the folder
     * passed to downloadAndApply.
     */
    internal inner class TxnFileInfo(
        internal var filename: String,
        internal var localPath: String,
        internal var remotePath: String
    ) {
        /**
         * The trunk test looks only at the name prefix, which matches the "trunk-" names
         * MainSyncTask uploads.
         */
        val isTrunkFile: Boolean
            get() = this.filename.startsWith("trunk-")

        override fun toString(): String {
            return remotePath + " -> " + localPath
        }

        /**
         * Copies the remote file to localPath, applies it, records it as processed and advances
         * progress. A BadPaddingException during the copy marks the file processed without
         * applying it; other exceptions propagate to the pull. Returns true whenever the file was
         * applied, whatever applyTxnsFromStream reported.
         */
        fun downloadAndApply(remoteFolder: SyncFolder): Boolean {
            var needsCleanup = false
            DLOG.log { "${debugPrefix}downloading ${this@TxnFileInfo}" }

            try {
                remoteFolder.readFile(remotePath)
                    .use { input -> storage.writeFile(localPath, input) }
            } catch (e: BadPaddingException) {
                processedTxnFiles.put(
                    filename,
                    System.currentTimeMillis()
                )
                ALL
                    .log(
                        "warning: incoming txn file '" + filename
                                + "' may have been corrupted. Skipping the remainder, but it may be best to delete it.",
                        e
                    )

                if (progressCounter != null) {
                    progressCounter!!.updateProgress(newItemsProcessed = 1)
                }
                return false
            }

            if (DATA.isEnabled) {
                DATA.log { "reading transactions from $localPath after writing local data: >>>>>" }
                IOUtils.copyStream(storage.openFileForReading(localPath).inputStream(), System.err)
                DATA.log { "<<<< reading transactions from $localPath" }
            }
            if (applyTxnsFromStream(localPath, false)) {
                needsCleanup = true
            }

            needsCleanup = true


            processedTxnFiles.put(filename, System.currentTimeMillis())
            if (progressCounter != null) {
                progressCounter!!.updateProgress(newItemsProcessed = 1)
            }
            return needsCleanup
        }
    }

    /**
     * Each pass decides whether to republish sync info. It then resets either the remote folder
     * (on a sync master) or local data (on other nodes) when requested or needed. Next come the
     * push, the pull, a trunk save if anything changed, an optional deletion of local history, and
     * notices to the document and callback. Errors inside the pass are reported through
     * syncingFinished(false, message), and the task loop carries on as scheduled.
     */
    internal inner class MainSyncTask() : SyncTask("TIKSync async thread") {
        override fun performSyncTask(syncFolder: SyncFolder) {
            setStatus(SyncStatus(SyncStatus.StatusCode.SYNCING, null, 0, 0))
            var shouldPushInfo = false
            try {
                // Sync info is pushed when the local marker is absent. When the marker exists, it
                // is still pushed if the remote key-test file or info file is missing.
                shouldPushInfo = !storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE)
            } catch (e: Exception) {
                ALL.log("warning: unable to check for existence of $DELETE_TO_PUSH_NEW_SYNC_INFO_FILE in local storage; not a good sign", e)
            }
            if (!shouldPushInfo) {
                try {
                    shouldPushInfo = !syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE)
                } catch (e: Exception) {
                    ALL.log("info: unable to check for existence of $SYNC_INFO_FILE or possibly $SYNC_KEY_TEST_FILE in remote storage. Message: $e", e)
                    DLOG.log(e)
                }
            }

            val storage = syncedDocument.localStorage
            var trunkDataReset = false
            try {
                syncedDocument.syncingBegan()

                var resetLocalData = false
                if (!syncFolder.exists("")) {
                    syncFolder.createParents()
                }

                var haveLocalChanges = false

                if (syncedDocument.isSyncMaster) {
                    // A master rebuilds the remote folder when the force-push marker exists, when
                    // v3 is missing, or when v3 holds no trunk file.
                    var needToFullyResync = storage.exists(FORCE_PUSH_RESYNC_FILE)
                    if (needToFullyResync) {
                        ALL.log("Need to resync, because the local file $FORCE_PUSH_RESYNC_FILE exists.")
                    }

                    if (!needToFullyResync) {
                        try {
                            needToFullyResync = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)
                            if (needToFullyResync) {
                                ALL.log("Need to resync, because the remote path $SYNC_FILE_TXN_PATH_PREFIX doesn't exist")
                            }
                        } catch (e: Exception) {
                            ALL.log("Unable to check existence of $SYNC_FILE_TXN_PATH_PREFIX sync folder: $e; perhaps we're offline?")
                        }
                        if (!needToFullyResync) {
                            // We need to ensure the remote folder has a trunk file.
                            // If we find that it doesn't then run a full resync.
                            setStatus(SyncStatus(SyncStatus.StatusCode.CHECKING_SYNC_STATE, null, 0, 0))

                            val incomingTxnFiles = syncFolder
                                .listFiles(SYNC_FILE_TXN_PATH_PREFIX)
                            var haveTrunkFile = false
                            for (filename in incomingTxnFiles) {
                                // Only .mdtxn names can be trunks, so folders and other files are
                                // ignored.
                                if (!strictTxnFileFilter.accepts(filename)) {
                                    continue
                                }
                                val localPath = "$INCOMING_PATH/$filename"
                                val remotePath = "$SYNC_FILE_TXN_PATH_PREFIX/$filename"
                                val txnFileInfo = TxnFileInfo(filename, localPath, remotePath)

                                if (txnFileInfo.isTrunkFile) {
                                    haveTrunkFile = true
                                    break
                                }
                            }

                            if (!haveTrunkFile) {
                                needToFullyResync = true //We've got no trunk file.  We need to resync
                                ALL.log("Need to resync, because there was no trunk file in the remote folder")
                            }
                        }
                    }
                    if (needToFullyResync == true) {
                        shouldPushInfo = true

                        setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, 0, 0))
                        // Writes the trunk and deletes local .mdtxn files, because the uploaded
                        // trunk replaces them.
                        saveNewTrunkFile(true)

                        // Listed before the upload, so the new trunk is not among the files
                        // deleted below.
                        val oldSyncLogs = if (syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX))
                            syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX) else ArrayList<String>()
                        // Marked processed before the upload, so this node never downloads its own
                        // trunk.
                        val txnFileName = "trunk-" + trunkFileSuffixDateFormat.format(Date()) + ".mdtxn"
                        val outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName

                        ALL.log("uploading new trunk file $outgoingTxnFile to syncFolder")
                        val input = storage.openFileForReading(TRUNK_FILE_NAME)
                        processedTxnFiles.put(txnFileName, System.currentTimeMillis())
                        haveLocalChanges = true

                        // Progress counts the upload as one file plus one for each old file, so 3
                        // old files give a total of 4.
                        val filesToReset = oldSyncLogs.size + 1
                        var filesReset = 0
                        try {
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, null, filesReset, filesToReset))
                            syncFolder.writeFile(outgoingTxnFile, input)
                        } finally {
                            input.close()
                            filesReset++
                        }

                        for (oldFile in oldSyncLogs) {
                            setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_SYNC_FOLDER, "Deleting obsolete sync file $SYNC_FILE_TXN_PATH_PREFIX/$oldFile", filesReset, filesToReset))

                            // Make sure we don't accidentally delete a folder (such as attachments)!
                            if (strictTxnFileFilter.accepts(oldFile)) {
                                DLOG.log { "${debugPrefix}deleting obsolete sync file $oldFile" }
                                syncFolder.delete("$SYNC_FILE_TXN_PATH_PREFIX/$oldFile")
                            }
                            filesReset++
                        }
                        if (!oldSyncLogs.isEmpty()) {
                            ALL.log("finished deleting " + oldSyncLogs.size + " stale sync log files")
                        }
                        // The marker is removed only after the upload and deletions have finished.
                        // An exception before this point leaves it in place, so the next pass
                        // retries the reset.
                        storage.delete(FORCE_PUSH_RESYNC_FILE)
                    }
                } else {
                    // A non-master with the force-pull marker discards unsent local edits along
                    // with tiksync/out, the trunk and all downloads. It also clears the processed
                    // table, so the following pull fetches every remote file again.
                    resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE)
                    if (resetLocalData) {
                        setStatus(SyncStatus(SyncStatus.StatusCode.RESETTING_LOCAL_FOLDER, null, 0, 0))

                        // Remove what we have, so we'll match the remote sync file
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
                    }
                }

                // Checked between steps, so stopSyncing does not wait for a full push and pull.
                // When this returns early, syncingFinished is not called for the pass.
                if (!keepSyncing) {
                    return
                }
                // 3. Update server: push each un-synced txn file we have
                if (pushOutgoingTxns()) {
                    haveLocalChanges = true
                }
                if (!keepSyncing) {
                    return
                }
                if (pullIncomingTxns()) {
                    haveLocalChanges = true
                }


                // Check if we have new changes and need to save to a trunk file
                if (haveLocalChanges) {
                    // Saved without resetting sync state, so downloaded .mdtxn files are kept for
                    // deleteLocalHistory or archiving.
                    saveNewTrunkFile(false)
                }

                val callback = syncCallback
                if (callback != null && !callback.shouldKeepTxnFiles()) {
                    setStatus(SyncStatus(SyncStatus.StatusCode.OK, null, 0, 0))
                    // Runs only when a callback is set and that callback declines to keep txn
                    // files.
                    deleteLocalHistory()
                }

                if (shouldPushInfo) {
                    pushUpdatedInfo()
                }

                syncedDocument.syncingFinished(true, null)
                if (resetLocalData) {
                    // The marker is deleted only after syncingFinished(true); waitForRemoteData
                    // polls for exactly this.
                    storage.delete(FORCE_PULL_RESYNC_FILE)
                }

                // Removes the older v2 remote folder once a v3 pass has succeeded.
                if (syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
                    syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX)
                }
            } catch (e: Exception) {
                ALL.log("${debugPrefix}Syncing error; full sync likely not performed: $e")
                DLOG.log(e)
                syncedDocument.syncingFinished(false, e.getLocalizedMessage())
            } finally {
                syncedDocument.notifyDataUpdated()
            }

            // Make our best attempt at letting the previous version of the app know of changes

            try {
                // Runs after every pass, whether it succeeded or not.
                val callback = syncCallback
                callback?.performPostSyncProcessing(storage, syncFolder)
            } catch (e: Throwable) {
                ALL.log("${debugPrefix}Error syncing legacy mobile data: $e")
                DLOG.log(e)
            }
            // STOPPED is published at the end of each pass, not only when the thread exits.
            setStatus(SyncStatus(SyncStatus.StatusCode.STOPPED, null, 0, 0))
        }

        /**
         * waitForCompletion runs this on the stopping thread, so changes queued since the last
         * pass are uploaded before the task is joined. pushLock keeps it from overlapping a push
         * the task itself may be running.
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
     * Runs one attachment comparison per pass on its own thread, so attachment copies do not hold
     * up transaction sync.
     */
    private inner class AttachmentsSyncTask() : SyncTask("TIKSync async attachments thread") {
        override fun performSyncTask(syncFolder: SyncFolder) {
            syncAttachments(syncFolder, syncedDocument.localStorage)
        }
    }

    companion object {

        /**
         * A var, so it can be changed before a Syncer is built; each instance looks up its
         * OBSOLETE logger at construction.
         */
        @JvmStatic
        var DEBUG_LOGGER_OBSOLETE_ID = "OBSOLETE"

        /**
         * Record labels that applyTxn treats as deletions.
         */
        val TXN_TYPE_DEL = "del"
        val TXN_TYPE_DEL_PREFIX = "del."
        val UPLOAD_FILE_NAME = "txns.upload"

        /**
         * Local folder for finished logs that have not been sent yet.
         */
        val OUTGOING_PATH = "tiksync/out"

        /**
         * Empty marker files: their existence, not their content, drives the reset and republish
         * decisions in MainSyncTask.
         */
        val FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync"
        val DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info"
        @JvmField
        val FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync"

        /**
         * Local folder for downloaded files and for copies of this node's own uploads.
         */
        val INCOMING_PATH = "tiksync/in"
        val TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl"   // temporary download buffer for the trunk file
        val TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv" // temporary save buffer for the trunk file
        val TRUNK_FILE_NAME = "tiksync/trunk"

        val HISTORY_PATH = "tiksync/archive"

        private val PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct"


        // this is the file used to buffer data we want to upload
        val UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf"


        // we write to the outgoing buffer with this temporary extension, so it won't get added to the upload list
        val TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp"

        // finished local txn files end with this extension.
        val TXN_FILE_EXTENSION = "txn"

        /**
         * Remote folder that holds all current txn files and, below it, the attachments folder.
         */
        @JvmField
        internal val SYNC_FILE_TXN_PATH_PREFIX = "v3"
        private val OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2"
        /**
         * Name of the remote trunk that downloadTrunkFile reads.
         */
        private val ONLINE_OLD_TRUNK_FILENAME = "mdata-v1"

        // records which file a txn was read from, when debug logging is enabled
        private const val SYNCER_ORIG_FILE_KEY = "_txnfile"

        /**
         * Extension of every txn file uploaded to v3 and of the downloaded copies in tiksync/in.
         */
        val OUTGOING_TXN_FILE_EXTENSION = "mdtxn"

        // this is the name of the sync info file stored online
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
    }

}
