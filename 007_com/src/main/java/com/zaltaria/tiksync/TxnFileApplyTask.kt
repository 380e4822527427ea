/*
 * Applies one transaction file to a sync folder, reporting through references the caller owns and
 * may share.
 */
package com.zaltaria.tiksync

import kotlin.jvm.internal.Ref

internal class TxnFileApplyTask(
    private val txnFileInfo: Syncer.TxnFileInfo,
    private val syncFolder: SyncFolder,
    private val needsCleanup: Ref.BooleanRef,
    private val filesProcessed: Ref.IntRef,
) {
    fun process() {
        // A true result only ever sets the cleanup flag, never clears it; the counter grows once
        // per call that returns.
        val didRemoteSave = txnFileInfo.downloadAndApply(syncFolder)
        if (didRemoteSave) {
            needsCleanup.element = true
        }
        filesProcessed.element++
    }
}
