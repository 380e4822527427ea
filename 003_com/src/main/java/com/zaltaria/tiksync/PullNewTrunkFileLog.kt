/*
 * Builds, only when invoked, a log message naming the most recent trunk file alongside all known
 * trunk files.
 */
package com.zaltaria.tiksync

private class PullNewTrunkFileLog(val mostRecentTrunkFileName: String,val newTrunkFiles: List<Syncer.TxnFileInfo>) : Function0<String> {
    override fun invoke(): String {
        return "tiksync: found new trunk file: ${mostRecentTrunkFileName} out of all known trunk files: ${newTrunkFiles}"
    }
}
