package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStorage

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import okio.BufferedSink
import okio.BufferedSource

/* Base class for accessing folders and files on local storage.  Most file operations are
   delegated to the folder storage. */
abstract class LocalStorage(
    var book: AccountBook,
    /* The storage used for local file access */
    val folderStorage: SyncStorage
) : SyncRecord(), SyncStorage {
    /**
     * These overrides pass straight to folderStorage. File listing, reading, writing and moving
     * are left to subclasses.
     */
    override fun createParents() {
        folderStorage.createParents()
    }

    override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
        return folderStorage.encryptBytes(bytesToEncrypt)
    }

    override fun folderForPath(subfolderPath: String): SyncFolder {
        return folderStorage.folderForPath(subfolderPath)
    }

    override fun getModified(path: String): Date {
        return folderStorage.getModified(path)
    }

    override fun readFile(fileToRead: String): BufferedSource {
        return folderStorage.readFile(fileToRead)
    }

    override fun readFile(filename: String, sinkStream: BufferedSink): Long {
        return folderStorage.readFile(filename, sinkStream)
    }

    override fun readUnencrypted(fileToRead: String): BufferedSource {
        return folderStorage.readUnencrypted(fileToRead)
    }

    override fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource) {
        folderStorage.writeUnencryptedFile(fileToWrite, streamToWrite)
    }

    abstract fun save(): Boolean

    @Throws(Exception::class)
    abstract override fun exists(filename: String): Boolean

    @Throws(Exception::class)
    abstract override fun isFolder(filename: String): Boolean

    abstract override fun listFiles(folderPath: String): List<String>

    abstract override fun listSubfolders(folderPath: String): List<String>

    @Throws(Exception::class)
    abstract override fun openFileForReading(filename: String): BufferedSource

    @Throws(Exception::class)
    abstract override fun openFileForWriting(filename: String): BufferedSink

    @Throws(Exception::class)
    abstract override fun writeFile(filename: String, dataToWrite: BufferedSource)

    /*
     * InputStream / OutputStream based variants of writing and reading a file.
     */
    @Throws(Exception::class)
    abstract fun writeFile(filename: String, dataToWrite: InputStream?)
    @Throws(Exception::class)
    abstract fun readFile(filename: String?, sinkStream: OutputStream?): Long

    @Throws(Exception::class)
    abstract override fun delete(filename: String)

    @Throws(IOException::class)
    abstract override fun moveFile(fromFile: String, toFileOrFolder: String)

    @Throws(Exception::class)
    abstract override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String)

    /** Cached authentication values, keyed by sync key.  */
    @JvmField
    protected var authenticationCache: SyncRecord? = null

    /** Cache the authentication password for the specified sync key  */
    @Synchronized
    fun cacheAuthentication(key: String, authVal: String?) {
        // A null value removes the entry instead of storing null. Each change is followed by
        // save() so the cache is persisted.
        if (authVal == null) {
            (authenticationCache as HashMap<*, *>?)!!.remove(key)
        } else {
            authenticationCache!!.put(key, authVal)
        }
        save()
    }

    /** Get the cached authentication password for the specified key  */
    @Synchronized
    fun getCachedAuthentication(key: String?): String? {
        // Returns null when the key has no cached value. A null key throws.
        return authenticationCache!!.getString(key!!, null)
    }

    /** Remove all authentication records that start with the specified key prefix  */
    @Synchronized
    fun clearAuthenticationCache(prefix: String?) {
        // Keys are collected first so the cache is not modified while its key set is being
        // iterated. Unlike cacheAuthentication, this method does not call save().
        val keysToRemove = ArrayList<String>()
        for (key in authenticationCache!!.keySet()) {
            // An empty prefix matches every key and clears the whole cache.
            if (key.startsWith(prefix!!)) {
                keysToRemove.add(key)
            }
        }
        for (keyToRemove in keysToRemove) {
            (authenticationCache as HashMap<*, *>?)!!.remove(keyToRemove)
        }
    }

    companion object {
        /* Removes all leading and trailing slashes from the folder and all leading slashes from the file,
           then joins them with a single slash */
        @JvmStatic
        fun joinPath(folder: String, file: String): String {
            // Example: joinPath("/a/b/", "//c.txt") gives "a/b/c.txt". An empty or all-slash
            // folder still yields a leading slash: joinPath("/", "x") gives "/x". Trailing slashes
            // on the file are kept.
            var folder = folder
            var file = file
            while (folder.startsWith("/")) folder = folder.substring(1)
            while (folder.endsWith("/")) folder = folder.substring(0, folder.length - 1)
            while (file.startsWith("/")) file = file.substring(1)
            return "$folder/$file"
        }
    }
}
