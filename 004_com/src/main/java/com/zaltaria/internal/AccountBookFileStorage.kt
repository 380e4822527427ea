package com.zaltaria.internal

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncStorage
import com.zaltaria.util.IOUtils
import com.zaltaria.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.FileSystemException
import java.nio.file.StandardCopyOption
import java.util.Date
import java.util.zip.GZIPOutputStream
import okio.BufferedSink
import okio.BufferedSource
import okio.CipherSink
import okio.CipherSource
import okio.GzipSink
import okio.GzipSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.gzip
import okio.sink
import okio.source

/**
 * Files resolve under book.rootFolder/safe. With a null cipher, bytes are stored as is. When
 * compress is true every file is gzipped; otherwise only names ending in ".gz" are.
 */
class AccountBookFileStorage(
    val book: AccountBook,
    var subfolderPath: String,
    val compress: Boolean,
    val cipher: AccountBookStorageCipher? ) : AbstractSyncFolder(), SyncStorage {

    override val syncTypeID: String = "local_storage"

    val safeFolder: File get() = File(book.rootFolder, "safe")
    protected val safeTempFolder: File get() = File(book.rootFolder, "safe/tmp")

    override fun createClonedFolder(): AbstractSyncFolder {
        // A null subpath becomes "" because subfolderPath cannot be null.
        return AccountBookFileStorage(book, subpath ?: "", compress, cipher)
    }

    @Throws(Exception::class)
    override fun openFileForReading(filename: String): BufferedSource {
        // A ".gz" suffix turns gzip on even when compress is false.
        val compress = filename.endsWith(".gz") || compress
        val f = File(safeFolder, filename)
        val input = f.source().buffer()
        // Decryption is the inner layer and gunzip the outer one. This is the reverse of
        // openFileForWriting, which compresses before it encrypts.
        var source = (cipher?.let {
            CipherSource(input, it.decryptCipher)
        } ?: input) as Source
        if (compress) {
            source = GzipSource(source)
        }
        return source.buffer()
    }

    @Throws(Exception::class)
    override fun openFileForWriting(filename: String): BufferedSink {
        val compress = filename.endsWith(".gz") || compress
        val f = File(safeFolder, filename)
        f.parentFile.mkdirs()
        val output = f.sink().buffer()
        // Gzip wraps the cipher sink, so data is compressed first and the compressed bytes are
        // encrypted.
        var sink = (cipher?.let {
            CipherSink(output, it.encryptCipher)
        } ?: output) as Sink
        if (compress) {
            sink = GzipSink(sink)
        }
        return sink.buffer()
    }

    @Throws(Exception::class)
    override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String) {
        val compress = destinationFilename.endsWith(".gz") || compress
        // The whole encoded file is built in memory so it can be passed to IOUtils.writeAtomically
        // as a single array.
        val bout = ByteArrayOutputStream(bytesToWrite.size)
        var out = cipher?.getEncryptStream(bout) ?: bout as OutputStream
        if (compress) {
            out = GZIPOutputStream(out, true)
        }
        out.write(bytesToWrite)
        // Closing has to happen before toByteArray. It writes the gzip trailer and flushes the
        // cipher layer; reading the buffer earlier would give truncated output.
        out.close()

        val f = File(safeFolder, destinationFilename)
        f.parentFile.mkdirs()
        IOUtils.writeAtomically(bout.toByteArray(), f)
    }


    /**
     * Returns a new folder instance, with the specified path.
     *
     * @param subfolderPath a relative (to this folder) path
     * @return a new folder instance
     */
    override fun folderForPath(subfolderPath: String): SyncFolder {
        val fileSync = AccountBookFileStorage(book, StringUtils.concatenatePaths(this.subfolderPath, subfolderPath), compress, cipher)
        return fileSync
    }

    @Throws(Exception::class)
    override fun readUnencrypted(filename: String): BufferedSource {
        val compress = filename.endsWith(".gz") || compress
        val f = File(safeFolder, filename)
        // The cipher is skipped here, but gzip still applies to ".gz" names and when compress is
        // true.
        val src = if (compress) f.source().gzip() else f.source()
        return src.buffer()
    }

    @Throws(Exception::class)
    override fun writeUnencryptedFile(filename: String, dataToWrite: BufferedSource) {
        val compress = filename.endsWith(".gz") || compress
        val f = File(safeFolder, filename)
        f.parentFile.mkdirs()
        // The sink is kept outside the use block so the finally block can close it. dataToWrite is
        // always closed, even when the write fails.
        var sink: BufferedSink? = null
        try {
            f.sink().use { fout ->
                var out = if (compress) fout.gzip() else fout
                sink = out.buffer()
                sink!!.writeAll(dataToWrite)
                sink!!.close()
            }
        } finally {
            sink?.close()
            dataToWrite.close()
        }
    }

    /**
     * Output the given "data" into the file.
     *
     * @param filename path to write
     * @param dataToWrite data to output
     * @throws IOException if the data cannot be written
     */
    @Throws(Exception::class)
    override fun writeFile(filename: String, dataToWrite: BufferedSource) {
        // Closing the sink finishes the gzip trailer and the cipher output. The caller still owns
        // dataToWrite, which is not closed here.
        openFileForWriting(filename).use { sink ->
            sink.writeAll(dataToWrite)
            sink.flush()
        }
    }

    @Throws(Exception::class)
    override fun writeFile(filename: String, sourceFile: java.io.File) {
        val fin = sourceFile.source().buffer()
        try {
            writeFile(filename, fin)
        } finally {
            fin.close()
        }
    }

    @Throws(Exception::class)
    override fun readFile(filename: String, sinkStream: BufferedSink): Long {
        // Returns the number of decoded bytes copied. sinkStream is flushed but left open.
        val byteCount = openFileForReading(filename).use { source ->
            val c = sinkStream.writeAll(source)
            sinkStream.flush()
            c
        }

        return byteCount
    }


    /** Open plaintext data stream for the named file. */
    @Throws(Exception::class)
    override fun readFile(filename: String): BufferedSource {
        return openFileForReading(filename)
    }

    @Throws(Exception::class)
    override fun exists(filename: String): Boolean {
        return File(safeFolder, filename).exists()
    }

    /**
     * Return a boolean indicating whether the named filename is an actual
     * file or folder.
     *
     * @param filename a path to check
     * @return  boolean
     * @throws Exception if the answer cannot be determined
     */
    @Throws(Exception::class)
    override fun isFolder(filename: String): Boolean {
        val f = File(safeFolder, filename)
        // A missing path answers false instead of throwing.
        if (!f.exists()) {
            return false
        }
        return f.isDirectory
    }

    /**
     * Returns a list of the filenames in the given directory path.
     *
     * @return a list of paths in the given folder
     * @param folderPath a relative path to list contents of
     *
     */
    override fun listFiles(folderPath: String): List<String> {
        val f = File(safeFolder, folderPath)
        if (f.exists() && f.isDirectory()) {
            // Only non-directory entries are kept. A missing folder gives an empty list.
            val ss = f.list({ dir, name ->
                val f2 = File(dir, name)
                !f2.isDirectory()
            })
            return ss.asList()
        } else {
            return ArrayList()
        }
    }

    /**
     * Returns a list of the subfolder names in the given directory path.
     *
     * @return a list of paths in the given folder
     * @param folderPath a relative path to list contents of
     */
    override fun listSubfolders(folderPath: String): List<String> {
        val f = File(safeFolder, folderPath)
        if (f.exists() && f.isDirectory())  {
            val ss = f.list({dir, filename -> File(dir, filename).isDirectory()})
            return ss.asList()
        }
        else {
            return ArrayList()
        }
    }

    /**
     * Delete the named file.
     *
     * @param filename path of the file to delete
     * @throws IOException if the file cannot be deleted
     */
    @Throws(Exception::class)
    override fun delete(filename: String) {
        val f = File(safeFolder, filename)
        if (f.exists()) {
            IOUtils.deleteFile(f)
        }
    }

    override fun listTxnFiles(): Array<String> {
        // The listing uses subfolderPath, not subpath, and keeps only names ending in ".txn".
        return listFiles(subfolderPath).filter { it -> it.endsWith(".txn") }.toTypedArray()
    }

    /**
     * Return the timestamp of the file, in milliseconds since 1970.
     *
     * @param filename path to file
     * @return a modification timestamp
     */
    override fun getFileTimestamp(filename: String?): Long {
        // A null name is mapped to "" instead of throwing.
        return getModified(filename ?: "").time
    }

    override fun createParents() {
        val baseDir = safeFolder
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
    }

    /**
     * Move the given file to a new name.  If the target folder doesn't exist, it may be created.
     *
     * @param fromFile path to file to move
     * @param toFileOrFolder path to destination containing folder.
     */
    @Throws(IOException::class)
    override fun moveFile(fromFile: String, toFileOrFolder: String) {
        val from = File(safeFolder, fromFile)
        val to = File(safeFolder, toFileOrFolder)
        val toParent = to.parentFile
        if (!toParent.exists()) {
            toParent.mkdirs()
        }
        //try to use NIO's nifty atomic move;
        //if it fails in some way, move over back to the old-fashioned file copy
        try {
            // Tries an atomic rename that replaces the target first. Any FileSystemException,
            // including an unsupported atomic move, falls back to a plain move.
            Files.move(from.toPath(), to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e1: FileSystemException) {
            try {
                //attempt to just "move" the file -- is this faster than copy-delete?
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e2: FileSystemException) {
                System.err.println("nio atomic move failed.  Reverting to old-fashioned copy-and-move. Errors were: e1:$e1; e2:$e2")
                //if all else fails, move the old-fashioned way
                try {
                    // Copy comes before delete, so if the delete fails the file exists in both
                    // places and the IOException is rethrown.
                    IOUtils.copyFile(from, to)
                    IOUtils.deleteFile(from)
                } catch (e3: IOException) {
                    System.err.println("old-fashioned file copy-and-delete failed: $e3")
                    e3.printStackTrace()
                    throw e3
                }

            }

        }
    }

    override fun getModified(path: String): Date {
        // File.lastModified returns 0 for a missing file, so this gives Date(0).
        return Date(File(safeFolder, path).lastModified())
    }

    @Deprecated("")
    @Throws(Exception::class)
    fun setModified(filename: String, modifiedTime: Long) {
        val f = File(safeFolder, filename)
        f.setLastModified(modifiedTime)
    }

    fun cleanTemporaryFiles() {
        // Both temporary folders are deleted with their contents and then recreated, so afterwards
        // they exist and are empty.
        val tmpFolder = book.temporaryFolder
        if (tmpFolder.exists()) {
            IOUtils.deleteFolder(tmpFolder)
        }
        tmpFolder.mkdirs()
        val secTmpFolder = safeTempFolder
        if (secTmpFolder.exists()) {
            IOUtils.deleteFolder(secTmpFolder)
        }
        secTmpFolder.mkdirs()
    }
}
