/*
 * Extends SyncFolder with storage operations: folder checks, raw okio read and write streams,
 * copying a file into a sink, atomic byte writes and moving files. Several inherited members are
 * declared again only to restate their Exception throws clauses, and moveFile alone declares just
 * IOException.
 */
package com.zaltaria.tiksync

import java.io.IOException
import java.util.Date

import okio.BufferedSink
import okio.BufferedSource

interface SyncStorage : SyncFolder {
    @Throws(Exception::class)
    override fun exists(filename: String): Boolean

    @Throws(Exception::class)
    fun isFolder(filename: String): Boolean

    @Throws(Exception::class)
    override fun listFiles(dirPath: String): List<String>

    @Throws(Exception::class)
    override fun listSubfolders(dirPath: String): List<String>

    @Throws(Exception::class)
    fun openFileForReading(filename: String): BufferedSource

    @Throws(Exception::class)
    fun openFileForWriting(filename: String): BufferedSink

    @Throws(Exception::class)
    override fun writeFile(path: String, streamToWrite: BufferedSource)

    /**
     * Differs from the inherited readFile by its sink parameter, and returns a Long rather than a
     * source.
     */
    @Throws(Exception::class)
    fun readFile(filename: String, sinkStream: BufferedSink): Long

    @Throws(Exception::class)
    override fun delete(filename: String)

    @Throws(Exception::class)
    fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String)

    @Throws(IOException::class)
    fun moveFile(fromFile: String, toFileOrFolder: String)

    @Throws(Exception::class)
    override fun getModified(path: String): Date
}
