/*
 * Builds a SyncFileInfo tree for a path from listFiles and listSubfolders of any SyncFolder,
 * recursing through the folder's own getPathInfo. Subfolders are handled first and their joined
 * paths are recorded, so a name listed both as a folder and as a file yields one folder entry.
 * isCanceled is checked once before this level is listed and is handed to every child call.
 */
@file:JvmName("SyncFolderKt")

package com.zaltaria.tiksync

import com.zaltaria.util.StringUtils

/**
 * Generic helper implementation for getPathInfo that supports any SyncFolder implementation,
 * built on listFiles and listSubfolders.
 */
fun getSlowPathInfo(
	syncFolder: SyncFolder,
	relativePathFromBase: String?,
	isDirectory: Boolean,
	includeTimestamps: Boolean,
	recursive: Boolean,
	isCanceled: () -> Boolean
): SyncFileInfo {
	val children: List<SyncFileInfo>?
	if (isDirectory && !isCanceled()) {
		val subfiles: List<String?> = syncFolder.listFiles(relativePathFromBase)
		val subDirs: List<String?> = syncFolder.listSubfolders(relativePathFromBase)
		val visitedPaths: MutableSet<String?> = HashSet<String?>()
		val results: MutableList<SyncFileInfo> = ArrayList<SyncFileInfo>()

		for (subDir: String? in subDirs) {
			val subDirPath = StringUtils.concatenatePaths(relativePathFromBase, subDir)
			if (!visitedPaths.contains(subDirPath)) {
				visitedPaths.add(subDirPath)
				if (recursive) {
					// isDirectory is true on this branch, so each subfolder is described as a
					// directory.
					results.add(syncFolder.getPathInfo(subDirPath, isDirectory, includeTimestamps, recursive, isCanceled))
				} else {
					results.add(SyncFileInfo(
						subDirPath ?: "",
						if (includeTimestamps) syncFolder.getModified(subDirPath)?.time else null,
						true,
						null
					))
				}
			}
		}

		for (subFile: String? in subfiles) {
			val subFilePath = StringUtils.concatenatePaths(relativePathFromBase, subFile)
			if (!visitedPaths.contains(subFilePath)) {
				results.add(syncFolder.getPathInfo(subFilePath, false, includeTimestamps, false, isCanceled))
			}
		}
		children = results
	} else {
		children = null
	}

	// When canceled or not a directory, the node is still returned, with null children.
	return SyncFileInfo(
		relativePathFromBase ?: "",
		if (includeTimestamps) syncFolder.getModified(relativePathFromBase)?.time else null,
		isDirectory,
		children
	)
}
