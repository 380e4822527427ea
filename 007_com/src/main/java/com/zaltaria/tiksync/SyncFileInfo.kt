package com.zaltaria.tiksync

import com.zaltaria.util.AppLogger
import com.zaltaria.util.logTimeFormat

import java.util.Date

/** A helper class representing the files/folders in a sync folder */
class SyncFileInfo(
	/** The path relative to the sync folder */
    val path: String,

	/** The modification time for the file, if known */
	val timestamp: Long? = null,

	/** True if this is a directory */
	val isDirectory: Boolean,

	/** For directories, the children. Otherwise null */
	val children: List<SyncFileInfo>?
) {

	/**
	 * Logs this entry, then its files in path order at the same prefix, then its subdirectories in
	 * path order with a deeper prefix.
	 */
	fun writeToLog(log: AppLogger, prefix: String = "") {
		log.log(prefix + path + (if (isDirectory) "/" else "") + (timestamp?.let { " " + logTimeFormat.format(Date(it)) } ?: ""))
		if (children != null) {
			val orderedChildren = children.sortedBy { it.path }
			for (subfile in orderedChildren.filter { !it.isDirectory }) {
				subfile.writeToLog(log, prefix)
			}

			// An empty prefix nests subdirectories by three spaces.
			val subNesting = if (prefix.isEmpty()) "   " else "   $prefix/"
			for (subdir in orderedChildren.filter { it.isDirectory }) {
				subdir.writeToLog(log, subNesting)
			}
		}
	}

}
