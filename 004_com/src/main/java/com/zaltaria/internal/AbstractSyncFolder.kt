package com.zaltaria.internal

import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.util.StringUtils
import java.io.File
import okio.BufferedSource

/**
 * Base for sync folders. The unencrypted read/write calls go straight to readFile/writeFile, and
 * encryptBytes returns its input, so a subclass that encrypts has to override all three.
 */
abstract class AbstractSyncFolder : SyncFolder {

    @Throws(Exception::class)
    override fun readUnencrypted(fileToRead: String): BufferedSource = readFile(fileToRead)
    @Throws(Exception::class)
    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) = writeFile(fileToWrite, streamToWrite)
    @Throws(Exception::class)
    abstract override fun readFile(fileToRead: String): BufferedSource
    @Throws(Exception::class)
    abstract override fun writeFile(path: String, streamToWrite: BufferedSource)

    @Throws(Exception::class)
    abstract fun writeFile(filename: String, sourceFile: File)
    @Throws(Exception::class)
    abstract fun getFileTimestamp(filename: String?): Long
    @Throws(Exception::class)
    abstract override fun delete(filename: String)
    protected abstract fun createClonedFolder(): AbstractSyncFolder

    @Throws(Exception::class)
    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray = bytesToEncrypt
    @Throws(Exception::class)
    abstract override fun listSubfolders(dirPath: String): List<String>

    @Throws(Exception::class)
    abstract fun listTxnFiles(): Array<String>

    /**
     * The Class/Type of the sync. A unique and stable string which uniquely
     * represents this sync class in identification.
     */
    abstract val syncTypeID: String?

    // relative path of this folder
    open var subpath: String? = null

    /**
     * Returns a new folder instance, with the specified path.
     *
     * @param subfolderPath a relative (to this folder) path
     * @return a new folder instance
     */
    override fun folderForPath(subfolderPath: String): SyncFolder {
        // The copy comes from createClonedFolder, and its subpath is this folder's subpath joined
        // with the relative path.
        val out: AbstractSyncFolder = createClonedFolder()
        out.subpath = StringUtils.concatenatePaths(this.subpath, subfolderPath)
        return out
    }

    /**
     * Clone the folder from a superclass method call.
     *
     * @return a clone
     */
    fun cloneSyncFolder(): AbstractSyncFolder {
        // The copy keeps the same subpath, so it refers to the same location as this folder.
        val out: AbstractSyncFolder = createClonedFolder()
        out.subpath = subpath
        return out
    }
}
