package com.zaltaria.tiksync

/**
 * Listener for sync status updates.
 */
fun interface SyncListener {
	/**
	 * Receives each status update. As a fun interface, it can be written as a lambda.
	 */
	fun syncStatusUpdated(status: SyncStatus)
}
