/*
 * Provides a storage location that is both a SyncRecord and a SyncStorage and wraps a second
 * SyncStorage, folderStorage. Reads, metadata, subpath, unencrypted I/O, encryption, path info and
 * folder lookup are forwarded unchanged to folderStorage. Writes, existence and folder checks,
 * listing, deletion and moves stay abstract for subclasses. It also keeps a string cache of
 * authentication values, guarded by the object's lock, which needs a subclass to assign
 * authenticationCache before any cache method is called.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncFileInfo
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStorage
import okio.BufferedSink
import okio.BufferedSource
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

/**
 * Defines a location where data can be stored and retrieved within Pelnovia.
 */
abstract class LocalStorage(var book: AccountBook, val folderStorage: SyncStorage) : SyncRecord(), SyncStorage {

    /**
     * Null until a subclass assigns it; each cache method dereferences it with !!, so calling one
     * earlier throws NullPointerException.
     */
    @JvmField
    protected var authenticationCache: SyncRecord? = null

    /**
     * Called by cacheAuthentication after every change; the Boolean it returns is ignored there.
     */
    abstract fun save(): Boolean

    // LocalStorage SPECIFIC METHODS:

    @Throws(Exception::class)
    abstract fun writeFile(filename: String, dataToWrite: InputStream?)

    @Throws(Exception::class)
    abstract fun readFile(filename: String?, sinkStream: OutputStream?): Long

    /**
     * A null authVal removes the key instead of storing null, and every change is persisted at
     * once through save().
     */
    @Synchronized
    fun cacheAuthentication(key: String, authVal: String?) {
        if (authVal == null) {
            authenticationCache!!.remove(key)
        } else {
            authenticationCache!!.put(key, authVal)
        }
        save()
    }

    @Synchronized
    fun getCachedAuthentication(key: String?): String? {
        // A null key throws on the !!; a key that is absent yields null.
        return authenticationCache!!.getString(key!!, null)
    }

    /**
     * Unlike cacheAuthentication this does not call save(), so the removals persist only when
     * something else saves the record.
     */
    @Synchronized
    fun clearAuthenticationCache(prefix: String?) {
        // Matching keys are collected first and removed in a second loop, so the key set is not
        // changed while it is being iterated. Example: prefix "bank." removes "bank.token" and
        // "bank.user" but keeps "mail.token". An empty prefix removes every key.
        val keysToRemove = ArrayList<String>()
        for (o in authenticationCache!!.keySet()) {
            val key = o as String
            // A null prefix throws here, but only if the cache holds at least one key.
            if (key.startsWith(prefix!!)) {
                keysToRemove.add(key)
            }
        }
        for (keyToRemove in keysToRemove) {
            authenticationCache!!.remove(keyToRemove)
        }
    }


    /* ==================
     * PASS-THROUGH METHODS
     */

    override fun readFile(filename: String, sinkStream: BufferedSink): Long {
        // This and the following non-abstract overrides forward their arguments unchanged to
        // folderStorage and return its result.
        return folderStorage.readFile(filename, sinkStream)
    }

    override fun readFile(fileToRead: String): BufferedSource {
        return folderStorage.readFile(fileToRead)
    }

    /**
     * Unlike the neighbouring read and metadata calls, existence checks, folder checks and listing
     * are not forwarded to folderStorage; each subclass supplies them.
     */
    @Throws(Exception::class)
    abstract override fun isFolder(filename: String): Boolean

    override fun getModified(path: String?): Date? {
        return folderStorage.getModified(path)
    }

    @Throws(Exception::class)
    abstract override fun exists(filename: String?): Boolean


    override fun getSize(ofFile: String?): Long? {
        return folderStorage.getSize(ofFile)
    }

    abstract override fun listFiles(dirPath: String?): List<String>

    abstract override fun listSubfolders(dirPath: String?): List<String>

    override fun getSubpath(): String? {
        return folderStorage.getSubpath()
    }

    override fun setSubpath(s: String?) {
        folderStorage.setSubpath(s)
    }

    override fun getUnderlyingPathOrURL(): String? {
        return folderStorage.getUnderlyingPathOrURL()
    }

    override fun getSyncTypeID(): String? {
        return folderStorage.getSyncTypeID()
    }

    override fun readUnencrypted(fileToRead: String): BufferedSource {
        return folderStorage.readUnencrypted(fileToRead)
    }

    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) {
        folderStorage.writeUnencryptedFile(fileToWrite, streamToWrite)
    }

    @Throws(Exception::class)
    abstract override fun openFileForReading(filename: String): BufferedSource

    @Throws(Exception::class)
    abstract override fun writeFile(path: String, streamToWrite: BufferedSource)

    @Throws(Exception::class)
    abstract override fun openFileForWriting(filename: String): BufferedSink

    /**
     * Removes the file from this storage
     */
    @Throws(Exception::class)
    abstract override fun delete(filename: String)

    @Throws(IOException::class)
    abstract override fun moveFile(fromFile: String, toFileOrFolder: String)

    @Throws(Exception::class)
    abstract override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String)

    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
        return folderStorage.encryptBytes(bytesToEncrypt)
    }

    override fun getPathInfo(relativePathFromBase: String?,
                             isDirectory: Boolean,
                             includeTimestamps: Boolean,
                             recursive: Boolean,
                             isCanceled: () -> Boolean): SyncFileInfo {
        // isCanceled is handed through as is, so any polling for cancellation happens inside
        // folderStorage.
        return folderStorage.getPathInfo(relativePathFromBase, isDirectory, includeTimestamps, recursive, isCanceled)
    }

    override fun folderForPath(subfolderPath: String): SyncFolder {
        return folderStorage.folderForPath(subfolderPath)
    }

    override fun createParents() {
        folderStorage.createParents()
    }

}
