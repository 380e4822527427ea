package com.zaltaria.tiksync

import java.util.Date

import okio.BufferedSource

/** Generic interface over the folder (and the underlying files/folders) into which syncable items are stored */
@Suppress("UNUSED")
interface SyncFolder {

	/** Returns the path (with no subdirectory) pointing at this folder. For folders backed by e.g. the file system or GDrive this is the "real path".
	 * For HTTP,URL paths it will be a URL. Note that most methods on this class expect relative paths.  */
    val underlyingPathOrURL: String?

	/** Returns the subdirectory of the path (used for writing in shared folders) */
    var subpath: String?

	/** Returns an instance of SyncFolder against the specified subfolder path (which may not currently exist). */
	fun folderForPath(subfolderPath: String): SyncFolder

	/** Returns the type of this sync service, which is used as an opaque token to identify this type of storage. */
	val syncTypeID: String?

	/** Create directories between this folder and the specified path. Equivalent to "mkdir -p". */
	fun createParents()

	/** Reads the specified filename and then decrypts it with the streaming decrypter, returning any bytes decoded. */
	@Throws(Exception::class)
	fun readUnencrypted(fileToRead: String): BufferedSource

	/** Writes the specified filename using a streaming encrypter. */
	@Throws(Exception::class)
	fun writeUnencryptedFile(fileToWrite: String, streamToWrite: BufferedSource)

	/** Encrypts the specified bytes. */
	@Throws(Exception::class)
	fun encryptBytes(bytesToEncrypt: ByteArray): ByteArray

	/** Reads the specified (relative) filename, decrypting it on the way out. */
	@Throws(Exception::class)
	fun readFile(fileToRead: String): BufferedSource

	/** Gets the last modified time of the specified file. */
	@Throws(Exception::class)
	fun getModified(path: String?): Date?

	/** Writes the specified fully qualified path, encrypting it on the way out. */
	@Throws(Exception::class)
	fun writeFile(path: String, streamToWrite: BufferedSource)

	/** Lists files in the specified directory path, relative to this sync folder. */
	@Throws(Exception::class)
	fun listFiles(dirPath: String?): List<String?>

	/** Lists directories in the specified directory path, relative to this sync folder. */
	@Throws(Exception::class)
	fun listSubfolders(dirPath: String?): List<String?>

	/** Returns a hierarchy of folders/files relative to this to the relative subdirectory, or represent the file itself.
	 * This is a potentially expensive I/O operation. The timestamps will only be populated if requested.
	 * Non-atomic, so subject to changes between hitting the server.  */
	@Throws(Exception::class)
	fun getPathInfo(
		relativePathFromBase: String?,
		isDirectory: Boolean,
		includeTimestamps: Boolean,
		recursive: Boolean = false,
		isCanceled: () -> Boolean = { false }
	): SyncFileInfo

	/**
	 * Returns whether the named file exists. The name is nullable, so implementations decide the
	 * answer for null. Like most methods here, it takes a path relative to this folder, not the
	 * underlying path or URL.
	 */
	@Throws(Exception::class)
	fun exists(filename: String?): Boolean
	/**
	 * Deletes the named file, given as a path relative to this folder. It is declared to throw any
	 * Exception, so callers must handle failures themselves rather than expect a result code.
	 */
	@Throws(Exception::class)
	fun delete(filename: String)

}
