/*
 * Builds, only when invoked, a log message saying a trunk file is skipped because a newer one
 * supersedes it.
 */
package com.zaltaria.tiksync

private class ObsoletedTrunkFileLog(val txnFileInfo: Syncer.TxnFileInfo,val mostRecentTrunkFileName: String) : Function0<String> {
    override fun invoke(): String {
        return "tiksync: ignoring trunk file '${txnFileInfo.filename} because it's obsoleted by $mostRecentTrunkFileName"
    }
}
