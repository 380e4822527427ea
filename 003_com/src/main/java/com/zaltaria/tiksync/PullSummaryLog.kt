/*
 * Builds a sync summary line only when invoked, so the applied count and elapsed time are read
 * then, not at construction.
 */
package com.zaltaria.tiksync

import kotlin.jvm.internal.Ref

private class PullSummaryLog(val filesProcessed: Ref.IntRef,val txnFiles: List<Syncer.TxnFileInfo>,val startTime: Long) : Function0<String> {
    override fun invoke(): String {
        return "SYNC: applied ${filesProcessed.element} new txn files (of ${txnFiles.size} total) in ${System.currentTimeMillis()-startTime} ms"
    }
}
