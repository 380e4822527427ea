package com.zaltaria.tiksync

/**
 * Hooks the sync engine calls into its host. Resources set up in performPreSyncProcessing are
 * meant to be released in performPostSyncProcessing.
 */
interface SyncDelegate {
    /**
     * Notifies the delegate when the synchronization status changes.
     */
    fun syncStatusChanged(status: SyncStatus)

    /**
     * Notifies the delegate that a sync is about to take place, giving it a chance to make whatever
     * preparations it needs.
     */
    fun performPreSyncProcessing(syncStorage: SyncStorage, syncFolder: SyncFolder)

    /**
     * Notifies the delegate that all sync work has finished,
     * which is useful for cleanup (like releasing resources allocated in performPreSyncProcessing).
     */
    fun performPostSyncProcessing(syncStorage: SyncStorage, syncFolder: SyncFolder)

    /**
     * Gives the delegate the chance to decide whether attachments should be synced.
     */
    fun shouldSyncAttachments(): Boolean

    /**
     * Provide a value for this; return 'false' unless you need the txn files for debugging
     */
    fun shouldKeepTxnFiles(): Boolean
}
