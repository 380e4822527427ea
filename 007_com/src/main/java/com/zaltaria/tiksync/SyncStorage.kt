package com.zaltaria.tiksync

import java.io.IOException
import java.util.Date

import okio.BufferedSink
import okio.BufferedSource

/** Interface for a storage type that we can attach syncing to. */
@Suppress("UNUSED")
interface SyncStorage : SyncFolder {
	@Throws(Exception::class)
	override fun exists(filename: String?): Boolean

	@Throws(Exception::class)
	fun isFolder(filename: String): Boolean

	@Throws(Exception::class)
	override fun listFiles(dirPath: String?): List<String?>

	@Throws(Exception::class)
	override fun listSubfolders(dirPath: String?): List<String?>

	@Throws(Exception::class)
	fun openFileForReading(filename: String): BufferedSource

	@Throws(Exception::class)
	fun openFileForWriting(filename: String): BufferedSink

	/**
	 * Overload of SyncFolder.readFile that writes into the given sink instead of returning a
	 * source.
	 */
	@Throws(Exception::class)
	fun readFile(filename: String, sinkStream: BufferedSink): Long

	@Throws(Exception::class)
	override fun writeFile(path: String, streamToWrite: BufferedSource)

	@Throws(Exception::class)
	override fun delete(filename: String)

	@Throws(Exception::class)
	fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String)

	/**
	 * Declared to throw only IOException, unlike the other methods here, which may throw any
	 * Exception.
	 */
	@Throws(IOException::class)
	fun moveFile(fromFile: String, toFileOrFolder: String)

	@Throws(Exception::class)
	override fun getModified(path: String?): Date?

	/** Returns the size of the given file, or null if this service doesn't track file size. Optional method.
	 * @param ofFile the filename to check.
	 * @return the size in bytes, or null if not applicable */
	@Throws(Exception::class)
	fun getSize(ofFile: String?): Long?
}
