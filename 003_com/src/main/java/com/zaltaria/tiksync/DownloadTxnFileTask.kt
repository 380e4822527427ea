/*
 * Downloads and applies one transaction file, setting the shared cleanup flag when that call
 * returns true.
 */
package com.zaltaria.tiksync

import kotlin.jvm.internal.Ref

private class DownloadTxnFileTask(val txnFileInfo: Syncer.TxnFileInfo,val v3Folder: SyncFolder,val needsCleanup: Ref.BooleanRef,val filesProcessed: Ref.IntRef) {
    operator fun invoke() {
        if (txnFileInfo.downloadAndApply(v3Folder)) {
            needsCleanup.element = true
        }
        // The file is counted even when the apply call returns false.
        filesProcessed.element++
    }
}
