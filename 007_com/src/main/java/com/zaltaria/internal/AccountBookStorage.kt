/*
 * Keeps an account book's settings in a "settings" file under the book's safe folder, and offers
 * file operations for syncing by forwarding them to an AccountBookFileStorage. Construction
 * creates the safe folder and loads the settings at once. Every put records a value and then calls
 * storageNeedsSaving, leaving the subclass to decide when save runs. save copies all entries, adds
 * or strips the "_authentication" subset, and writes the result as UTF-8; reload reads that file
 * back and refreshes the authentication cache.
 */
package com.zaltaria.internal

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.LocalStorage
import com.zaltaria.tiksync.SyncFileInfo
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStorage
import okio.BufferedSink
import okio.BufferedSource
import okio.Okio
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.Date

abstract class AccountBookStorage(book: AccountBook, fileStorage: AccountBookFileStorage) : LocalStorage(book, fileStorage),
	SyncStorage {

	val fileStorage: AccountBookFileStorage

	init {
		// Must be assigned before reload runs, because reload reads the settings through
		// openFileForReading, which forwards to this field.
		this.fileStorage = fileStorage
		safeFolder.mkdirs()
		reload()
	}

	abstract fun storageNeedsSaving()

	@Synchronized
	override fun put(key: String, value: Any?) {
		// The value is stored as its string form, so a null value is stored as the text "null".
		super.put(key, value.toString())
		storageNeedsSaving()
	}

	/**
	 * @return the folder where safe files are stored
	 */
	val safeFolder: File
		get() = File(book.getRootFolder(), "safe")

	/**
	 * @return the temporary folder inside the safe folder
	 */
	protected val safeTempFolder: File
		get() = File(book.getRootFolder(), "safe/tmp")

	@Synchronized
	@Throws(Exception::class)
	fun reload() {
		val f: File = File(safeFolder, "settings")
		// If the file is missing or unreadable, the entries already held are left as they are.
		if (f.exists() && f.canRead()) {
			readSet(openFileForReading("settings"))
		}
		// Runs even when no file was read, so the cache always mirrors the "_authentication"
		// subset currently held.
		authenticationCache = getSubset("_authentication")
	}

	@Synchronized
	override fun save(): Boolean {
		// save the current settings
		val settingsCopy: SyncRecord = SyncRecord()
		// Working on a copy lets the "_authentication" subset be added or removed for the file
		// without changing the live entries.
		settingsCopy.putAll(this)
		// keep the authentication settings in the file only if this storage asks for it
		if (shouldStoreAuthenticationInFile()) {
			settingsCopy.put("_authentication", authenticationCache)
		} else {
			settingsCopy.removeSubset("_authentication")
		}
		try {
			val settingsStr = settingsCopy.writeToString()
			val bytesToWrite = settingsStr.toByteArray(Charset.forName("UTF8"))
			// Forwarded to the file storage's atomic write, which replaces the whole settings file
			// in one call.
			writeToFileAtomically(bytesToWrite, "settings")
			return true
		} catch (e: Exception) {
			// Failures are printed and reported as a false result rather than thrown to the
			// caller.
			System.err.println("Unable to write local storage info: " + e)
			e.printStackTrace(System.err)
		}
		return false
	}

	abstract fun shouldStoreAuthenticationInFile(): Boolean

	@Throws(Exception::class)
	override fun writeFile(filename: String, dataToWrite: InputStream?) {
		// The sink is closed by use after the copy; a null input stream fails at the non-null
		// assertion.
		openFileForWriting(filename).use { sink ->
			sink.writeAll(Okio.source(dataToWrite!!))
			sink.flush()
		}
	}

	@Throws(Exception::class)
	override fun readFile(filename: String?, sinkStream: OutputStream?): Long {
		// Copies the whole file into the given stream and returns the byte count. Closing the
		// buffered wrapper also closes the caller's stream.
		openFileForReading(filename!!).use { source ->
			Okio.buffer(Okio.sink(sinkStream!!)).use { destination ->
				val numBytes = destination.writeAll(source)
				destination.flush()
				return numBytes
			}
		}
	}

	override fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray {
		// no encryption at this level; the bytes are returned unchanged
		return bytesToEncrypt
	}

	/**
	 * From here on, each operation is passed unchanged to fileStorage.
	 */
	override fun exists(filename: String?): Boolean {
		return fileStorage.exists(filename)
	}

	override fun isFolder(filename: String): Boolean {
		return fileStorage.isFolder(filename)
	}

	override fun listFiles(dirPath: String?): List<String> {
		return fileStorage.listFiles(dirPath)
	}

	override fun listSubfolders(dirPath: String?): List<String> {
		return fileStorage.listSubfolders(dirPath)
	}

	override fun openFileForReading(filename: String): BufferedSource {
		return fileStorage.openFileForReading(filename)
	}

	override fun openFileForWriting(filename: String): BufferedSink {
		return fileStorage.openFileForWriting(filename)
	}

	override fun writeFile(path: String, streamToWrite: BufferedSource) {
		fileStorage.writeFile(path, streamToWrite)
	}

	override fun readFile(filename: String, sinkStream: BufferedSink): Long {
		return fileStorage.readFile(filename, sinkStream)
	}

	override fun readFile(fileToRead: String): BufferedSource {
		return fileStorage.readFile(fileToRead)
	}

	override fun delete(filename: String) {
		fileStorage.delete(filename)
	}

	override fun moveFile(fromFile: String, toFileOrFolder: String) {
		fileStorage.moveFile(fromFile, toFileOrFolder)
	}

	override fun writeToFileAtomically(bytesToWrite: ByteArray, destinationFilename: String) {
		fileStorage.writeToFileAtomically(bytesToWrite, destinationFilename)
	}

	override fun getModified(path: String?): Date? {
		return fileStorage.getModified(path)
	}

	override fun getSize(ofFile: String?): Long? {
		return fileStorage.getSize(ofFile)
	}

	override fun getSubpath(): String? {
		return fileStorage.getSubpath()
	}

	override fun setSubpath(s: String?) {
		fileStorage.setSubpath(s)
	}

	override fun getUnderlyingPathOrURL(): String? {
		return fileStorage.getUnderlyingPathOrURL()
	}

	override fun getSyncTypeID(): String? {
		return fileStorage.getSyncTypeID()
	}

	override fun readUnencrypted(fileToRead: String): BufferedSource {
		return fileStorage.readUnencrypted(fileToRead)
	}

	override fun writeUnencryptedFile(fileToWrite: String,
									  streamToWrite: BufferedSource) {
		fileStorage.writeUnencryptedFile(fileToWrite, streamToWrite)
	}

	override fun getPathInfo(relativePathFromBase: String?, isDirectory: Boolean, includeTimestamps: Boolean,
							 recursive: Boolean, isCanceled: () -> Boolean): SyncFileInfo {
		return fileStorage.getPathInfo(relativePathFromBase, isDirectory, includeTimestamps, recursive, isCanceled)
	}

	override fun folderForPath(subfolderPath: String): SyncFolder {
		return fileStorage.folderForPath(subfolderPath)
	}

	override fun createParents() {
		fileStorage.createParents()
	}
}
