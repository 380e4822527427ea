/*
 * Applies one incoming transaction file, sets the caller's shared cleanup flag on a true result,
 * and counts the file as processed.
 */
package com.zaltaria.tiksync

import kotlin.jvm.internal.Ref

fun pullIncomingTxn(txnFileInfo: Syncer.TxnFileInfo, v3Folder: SyncFolder, needsCleanup: Ref.BooleanRef, filesProcessed: Ref.IntRef) {
    val didCleanup = txnFileInfo.downloadAndApply(v3Folder)
    if (didCleanup)
        needsCleanup.element = true
    filesProcessed.element++
}
