/*
 * Hooks a sync run can call around its work, plus its attachment and txn-file choices and status
 * reports.
 */
package com.zaltaria.tiksync

interface SyncDelegate {
    fun performPreSyncProcessing(syncStorage: SyncStorage, syncFolder: SyncFolder)

    fun performPostSyncProcessing(syncStorage: SyncStorage, syncFolder: SyncFolder)

    fun shouldSyncAttachments(): Boolean

    fun shouldKeepTxnFiles(): Boolean

    fun syncStatusChanged(status: SyncStatus?)
}
