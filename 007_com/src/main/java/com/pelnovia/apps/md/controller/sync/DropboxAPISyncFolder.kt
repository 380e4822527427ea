/*
 * Maps sync-folder operations onto a Dropbox account, rooting every path under a fixed base folder
 * plus an optional subpath that getPathToDocFile joins on. Listing methods page through results
 * with the listing cursor until no more entries remain. getPathInfo turns one recursive listing
 * into a tree, grouping entries by parent path. getModified and exists treat a not-found lookup as
 * absent and let other errors propagate. The two writeFile overloads chain: a stream is spooled to
 * a temporary file, which the file overload then uploads.
 */
package com.pelnovia.apps.md.controller.sync

import com.dropbox.core.DbxException
import com.dropbox.core.RateLimitException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.GetMetadataErrorException
import com.dropbox.core.v2.files.LookupError
import com.dropbox.core.v2.files.WriteMode
import com.zaltaria.tiksync.SyncFileInfo
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.Main

import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

class DropboxAPISyncFolder(
    dropbox: DbxClientV2,
    subpath: String?,
) : AbstractSyncFolder() {
    /**
     * Type key reported to the base class for this folder kind.
     */
    override val syncTypeID = "dropbox_api"

    /**
     * Client used by every remote call; createClonedFolder hands the same instance to the clone.
     */
    var dropbox: DbxClientV2

    init {
        this.dropbox = dropbox
        setSubpath(subpath)
    }

    /**
     * Executes the given block with automatic retry on [RateLimitException].
     * Retries up to [maxRetries] times, waiting [delayMs] milliseconds between attempts.
     */
    private inline fun <T> withRateLimitRetry(maxRetries: Int = 5, delayMs: Long = 30_000L, block: () -> T): T {
        // With the default of 5 the block runs at most five times: failures take the counter
        // 5→4→3→2→1 with a wait after each, and the fifth failure reaches 0 and rethrows the last
        // exception.
        var remainingRetries = maxRetries
        while (true) {
            try {
                // Any exception other than RateLimitException leaves at once without retry.
                return block()
            } catch (e: RateLimitException) {
                remainingRetries--
                if (remainingRetries <= 0) throw e
                runBlocking { delay(delayMs.milliseconds) }
            }
        }
    }

    /**
     * One flattened listing entry; its field order matters because buildNode destructures it
     * positionally as (path, isDir, timestamp).
     */
    private data class PathInfoResult(
        val relativePath: String,
        val isDirectory: Boolean,
        val timestamp: Long?,
    )

    /**
     * The clone shares the client and copies the subpath, so both address the same remote folder.
     */
    override fun createClonedFolder(): AbstractSyncFolder {
        return DropboxAPISyncFolder(dropbox, getSubpath())
    }

    override fun getPathInfo(
        relativePathFromBase: String?,
        isDirectory: Boolean,
        includeTimestamps: Boolean,
        recursive: Boolean,
        isCanceled: () -> Boolean,
    ): SyncFileInfo {
        // Only recursive directory requests use the single recursive listing; every other
        // combination is handled by the base class.
        if (isDirectory && recursive) {
            AppDebug.SYNC.log("DropboxAPISyncFolder:getPathInfo using fast recursive operation for '$relativePathFromBase'")
            val folderPath = getPathToDocFile(relativePathFromBase)
            // Trailing slash is dropped so the prefix cut below leaves relative paths without a
            // leading separator.
            val normalizedFolderPath = folderPath.removeSuffix("/")
            // entries of the recursive listing, grouped by the relative path of their parent folder
            val childrenByParent = HashMap<String, MutableList<PathInfoResult>>()

            // Rebuilds the subtree for a node by looking up its own full relative path as a parent
            // key, so keys and child paths must be built with the same concatenatePaths call.
            fun buildNode(path: String, isDir: Boolean, ts: Long?): SyncFileInfo {
                val kids = if (isDir) childrenByParent[path]?.map { (p, d, t) -> buildNode(p, d, t) } else null
                return SyncFileInfo(path, ts, isDir, kids)
            }

            // Cancellation is checked before the first request and before each continuation page,
            // not within a page.
            if (isCanceled()) {
                throw Exception("getPathInfo stopped early due to cancellation")
            }
            var result = withRateLimitRetry {
                dropbox.files().listFolderBuilder(folderPath).withRecursive(recursive).start()
            }
            while (true) {
                for (metadata in result.getEntries()) {
                    val fullPath = metadata.getPathDisplay() ?: continue
                    // Case is ignored here, yet the prefix is cut by length, so entries are
                    // matched assuming the display path has the same length prefix.
                    if (!fullPath.startsWith(normalizedFolderPath, ignoreCase = true)) {
                        continue
                    }
                    // Example: base ".../docs" and entry ".../docs/x/y.txn" give relPath "x/y.txn"
                    // and parentRelPath "x"; an entry equal to the folder itself trims to blank
                    // and is skipped.
                    val relPath = fullPath.substring(normalizedFolderPath.length).trim('/').nullIfBlank ?: continue
                    val parentRelPath = relPath.substringBeforeLast('/', "")
                    // Entries directly in the listed folder are keyed by relativePathFromBase (or
                    // "" when null), which is the key topChildren reads below.
                    val parentFullPath = if (parentRelPath.isEmpty()) {
                        relativePathFromBase ?: ""
                    } else {
                        StringUtils.concatenatePaths(relativePathFromBase, parentRelPath)
                    }
                    val isDir = metadata is FolderMetadata
                    // Only files carry a server-modified time; folders and timestamp-free requests
                    // get null.
                    val ts = if (includeTimestamps && metadata is FileMetadata) metadata.getServerModified().getTime() else null
                    childrenByParent.getOrPut(parentFullPath) { ArrayList() }
                        .add(PathInfoResult(StringUtils.concatenatePaths(relativePathFromBase, relPath), isDir, ts))
                }
                if (!result.getHasMore()) {
                    break
                }
                if (isCanceled()) {
                    throw Exception("getPathInfo stopped early due to cancellation")
                }
                // The cursor from the previous page continues the same listing; rate-limited pages
                // are retried like the first request.
                result = withRateLimitRetry { dropbox.files().listFolderContinue(result.getCursor()) }
            }
            val topPath = relativePathFromBase ?: ""
            val topChildren = childrenByParent[topPath]?.map { (p, d, t) -> buildNode(p, d, t) } ?: emptyList()
            // Root node never has a timestamp; an empty folder yields an empty child list.
            return SyncFileInfo(relativePathFromBase ?: "", null, true, topChildren)
        }
        return super.getPathInfo(relativePathFromBase, isDirectory, includeTimestamps, recursive, isCanceled)
    }

    override fun getUnderlyingPathOrURL(): String {
        // Web address built by appending the remote base path to the account home page.
        return "https://dropbox.com/home" + getPathToDocFile(null)
    }

    override fun toString(): String {
        return "DropboxAPI:" + getPathToDocFile(null)
    }

    /**
     * Example: subpath "s" and filename "f.txn" give the base folder + "/s/f.txn"; a blank subpath
     * or filename adds no segment, so null returns the folder root itself.
     */
    fun getPathToDocFile(filename: String?): String {
        val subpath = getSubpath()
        var pathToDoc = "/.moneydancesync" + (if (StringUtils.isBlank(subpath)) "" else "/" + subpath)
        pathToDoc = if (StringUtils.isBlank(filename)) {
            pathToDoc
        } else {
            "$pathToDoc/$filename"
        }
        return pathToDoc
    }

    override fun getModified(path: String?): Date? {
        // A trailing slash asks for a folder date: the newest server-modified time among the
        // folder's direct file entries, or null when it holds no files.
        if (path != null && path.endsWith("/")) {
            var resultsList = dropbox.files().listFolderBuilder(getPathToDocFile(path.trimEnd('/'))).start()
            var folderDate: Date? = null
            while (true) {
                for (md in resultsList.getEntries()) {
                    // Subfolders are skipped, so files nested deeper do not affect the folder's
                    // date.
                    if (md !is FileMetadata) {
                        continue
                    }
                    val fileDate = md.getServerModified()
                    if (folderDate == null || fileDate.getTime() > folderDate.getTime()) {
                        folderDate = fileDate
                    }
                }
                if (!resultsList.getHasMore()) {
                    break
                }
                resultsList = dropbox.files().listFolderContinue(resultsList.getCursor())
            }
            return folderDate
        }
        val filepath = getPathToDocFile(path)
        try {
            val md = dropbox.files().getMetadata(filepath)
            if (md is FileMetadata) {
                return md.getServerModified()
            } else if (md is FolderMetadata) {
                // A folder path without a slash is retried with one; null becomes "/", which trims
                // to "" and so resolves to the root folder.
                return this.getModified((path ?: "") + "/")
            }
        } catch (e: Exception) {
            // The message is printed for every failure, including the not-found case that then
            // returns null.
            System.err.println("Unable to get metadata for path $filepath: $e")
            // Only a not-found lookup is swallowed; any other exception is rethrown to the caller.
            if (e !is GetMetadataErrorException || e.errorValue.getPathValue() != LookupError.NOT_FOUND) {
                throw e
            }
        }
        return null
    }

    override fun exists(filename: String?): Boolean {
        var path = filename
        // Every trailing slash is removed, so "a//" checks "a" and null checks the root.
        while (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length - 1)
        }
        try {
            return (dropbox.files().getMetadata(getPathToDocFile(path)) != null)
        } catch (e: GetMetadataErrorException) {
            // Not-found means absent; other lookup errors are logged and rethrown.
            if (e.errorValue.getPathValue() == LookupError.NOT_FOUND) {
                return false
            }
            System.err.println("GetMetadataErrorException $e")
            throw e
        }
    }

    override fun getFileTimestamp(filename: String?): Long? {
        val lastModified = this.getModified(filename)
        return if (lastModified != null) lastModified.getTime() else null
    }

    override fun delete(filename: String) {
        dropbox.files().deleteV2(getPathToDocFile(filename))
    }

    /**
     * Both steps swallow their failures: an existence check that throws falls through to a
     * creation attempt, and a creation error is only logged.
     */
    override fun createParents() {
        val folder = getPathToDocFile(null)
        try {
            if (exists(null)) {
                return
            }
        } catch (e: Exception) {
            System.err.println("unable to check the existence of '$folder' to know if we should create it: $e")
        }
        try {
            // Autorename is off, so the root folder is created under its exact name.
            dropbox.files().createFolderV2(folder, false)
        } catch (e: DbxException) {
            System.err.println("error creating base folder '$folder' : $e")
        }
    }

    /**
     * Returns bare names, not paths, of entries in the root folder whose names end in ".txn",
     * whether file or folder.
     */
    override fun listTxnFiles(): Array<String> {
        val txnFiles = ArrayList<String>()
        val folderPath = getPathToDocFile(null)
        var result = dropbox.files().listFolderBuilder(folderPath).start()
        while (true) {
            for (metadata in result.getEntries()) {
                val filename = metadata.getName()
                if (filename.endsWith(".txn")) {
                    txnFiles.add(filename)
                }
            }
            if (!result.getHasMore()) {
                break
            }
            result = dropbox.files().listFolderContinue(result.getCursor())
        }
        AppDebug.SYNC_DATA.log { "Found " + txnFiles.size + " txn files in folder: " + folderPath }
        return txnFiles.toTypedArray()
    }

    /**
     * Returns names of file entries only in the given folder; folders are ignored.
     */
    override fun listFiles(dirPath: String?): List<String> {
        val txnFiles = ArrayList<String>()
        val folderPath = getPathToDocFile(dirPath)
        var result = dropbox.files().listFolderBuilder(folderPath).start()
        while (true) {
            for (metadata in result.getEntries()) {
                if (metadata is FileMetadata) {
                    txnFiles.add(metadata.getName())
                }
            }
            if (!result.getHasMore()) {
                break
            }
            result = dropbox.files().listFolderContinue(result.getCursor())
        }
        AppDebug.SYNC_DATA.log { "Found " + txnFiles.size + " files in folder: " + folderPath }
        return txnFiles
    }

    /**
     * Returns names of folder entries only in the given folder.
     */
    override fun listSubfolders(dirPath: String?): List<String> {
        val txnFiles = ArrayList<String>()
        val folderPath = getPathToDocFile(dirPath)
        var result = dropbox.files().listFolderBuilder(folderPath).start()
        while (true) {
            for (metadata in result.getEntries()) {
                if (metadata is FolderMetadata) {
                    txnFiles.add(metadata.getName())
                }
            }
            if (!result.getHasMore()) {
                break
            }
            result = dropbox.files().listFolderContinue(result.getCursor())
        }
        AppDebug.SYNC_DATA.log { "Found " + txnFiles.size + " subfolders in folder: " + folderPath }
        return txnFiles
    }

    /**
     * The returned source wraps the open download stream, so the caller must close it to release
     * the download.
     */
    override fun readFile(fileToRead: String): BufferedSource {
        val inputStream = dropbox.files().download(getPathToDocFile(fileToRead)).getInputStream()
        return inputStream.source().buffer()
    }

    override fun writeFile(
        path: String,
        streamToWrite: BufferedSource,
    ) {
        // the stream is copied to a temporary file which is then uploaded
        val tmpFileName = File.createTempFile("pelnovia_db_sync", "")
        if (Main.DEBUG) {
            System.err.println("uploading file " + path + " to path " + getPathToDocFile(path))
        }
        // The whole stream is drained into the temporary file and flushed before the upload
        // starts; use closes the file sink afterwards.
        tmpFileName.sink().use { fileSink ->
            val bufferedSink = fileSink.buffer()
            bufferedSink.writeAll(streamToWrite)
            bufferedSink.flush()
            fileSink.flush()
        }
        try {
            // The temporary file is removed after the upload whether it succeeded or threw.
            writeFile(path, tmpFileName)
        } finally {
            try {
                tmpFileName.delete()
            } catch (e: Exception) {
                System.err.println("error deleting tmp file " + tmpFileName.absolutePath + " after dropbox upload: " + e)
            }
        }
    }

    override fun writeFile(
        filename: String,
        sourceFile: File,
    ) {
        if (Main.DEBUG) {
            System.err.println("uploading file " + sourceFile.absolutePath + " to dropbox path " + filename)
        }
        val fileLength = sourceFile.length()
        val uploadBuilder =
            dropbox.files().uploadBuilder(getPathToDocFile(filename)).withMute(true).withMode(WriteMode.OVERWRITE).withAutorename(false)
        // The input stream is closed once the upload completes or fails.
        FileInputStream(sourceFile).use { uploadBuilder.uploadAndFinish(it) }
        if (Main.DEBUG) {
            System.err.println(" ...uploaded file to dropbox path " + filename + " with length " + fileLength)
        }
    }
}
