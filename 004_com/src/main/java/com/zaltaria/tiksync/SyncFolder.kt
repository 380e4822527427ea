/*
 * Models a sync destination addressed by string paths. It reads and writes files as okio streams,
 * lists files and subfolders, deletes, checks existence and modification dates, and encrypts bytes
 * with a key. Most methods may throw any Exception, so callers must handle failures, while
 * folderForPath and createParents declare none.
 */
package com.zaltaria.tiksync

import java.util.Date

import okio.BufferedSource

interface SyncFolder {
    /**
     * Opens an existing file on the sync destination that is not encrypted.
     */
    @Throws(Exception::class)
    fun readUnencrypted(fileToRead: String): BufferedSource

    @Throws(Exception::class)
    fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource)

    /**
     * encrypt the provided byte array with the encryption key
     */
    @Throws(Exception::class)
    fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray

    @Throws(Exception::class)
    fun readFile(fileToRead: String): BufferedSource

    @Throws(Exception::class)
    fun getModified(path: String): Date

    @Throws(Exception::class)
    fun writeFile(path: String, streamToWrite: BufferedSource)

    @Throws(Exception::class)
    fun listFiles(dirPath: String): List<String>

    @Throws(Exception::class)
    fun listSubfolders(dirPath: String): List<String>

    @Throws(Exception::class)
    fun delete(filename: String)

    /**
     * Returns a SyncFolder for a subpath, so the same operations can run on a nested folder.
     */
    fun folderForPath(subfolderPath: String): SyncFolder

    fun createParents()

    @Throws(Exception::class)
    fun exists(filename: String): Boolean
}
