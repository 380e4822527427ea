package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.tiksync.SyncListener
import com.zaltaria.tiksync.SyncStatus
import com.zaltaria.tiksync.Syncer

class SyncStatusMonitor(
    /** main gui reference */
    val mdGUI: PelnoviaGUI,
    /** the book being synced */
    val book: AccountBook,
    /** the Syncer  */
    val syncer: Syncer)
{
    /** the task window */
    val taskWin = TaskIndicator(mdGUI, null, true)

    fun waitForLocalReset() {
        // run the reset wait on the task window
        taskWin.invokeTask(SyncResetTask(), mdGUI.strings.initial_sync_msg)
    }

    /**
     * Waits until the syncer no longer needs a forced pull, showing sync progress in the task window.
     */
    inner class SyncResetTask : Runnable, SyncListener {
        override fun run() {
            // Registers before any sync work starts so progress updates reach the task window from
            // the beginning.
            syncer.addSyncListener(this)
            try {
            // -1 is the value this code uses when progress cannot be measured.
            taskWin.setValue(-1.0)
            if (!syncer.isSyncing()) {
                syncer.runInBackground()
            }
            // Blocks this task's thread, polling once a second with no time limit, until no forced
            // pull is needed.
            while (syncer.needsForcePull) {
                Thread.sleep(1000)
            }
            } finally {
                syncer.removeSyncListener(this)
            }
        }

        override fun syncStatusUpdated(status: SyncStatus) {
            taskWin.setLabel(status.message ?: mdGUI.strings.initial_sync_msg)
            val proc = status.processedCount
            val total = status.totalToProcessCount
            // A fraction is shown only when the total is positive, which also avoids dividing by
            // zero. For example, 30 of 120 gives 0.25.
            if (proc >= 0 && total > 0) {
                taskWin.setValue(1.0*proc/total)
            } else {
                taskWin.setValue(-1.0)
            }
        }
    }
}
