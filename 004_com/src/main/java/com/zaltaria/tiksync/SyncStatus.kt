package com.zaltaria.tiksync

import com.zaltaria.util.StringUtils

/**
 * A simple class to communicate the last known sync status. This does not attempt to communicate
 * sync state that has changed since the last time the Syncer was run, as that would mean
 * polling the backend. This only exists to communicate a simple status to the user of what the
 * last-known state of the sync is.
 *
 */
class SyncStatus(val statusCode: StatusCode, val message: String?, val processedCount: Int, val totalToProcessCount: Int) {

    /**
     * Default status: OK, no message, zero counts. It prints as "OK: OK".
     */
    constructor() : this(StatusCode.OK, null, 0, 0)

    /**
     * needsAttention is an exhaustive when with no else branch. A new constant will not compile
     * until it is placed in one of its lists.
     */
    enum class StatusCode {
        // Status codes that indicate an error state the user should investigate
        NOT_AUTHENTICATED,
        NOT_CONFIGURED,
        IO_ERROR,
        OFFLINE,
        OUTDATED_SYNC_DATA,

        // Status codes that indicate sync is in process, or hasn't begun yet -- should not alter behavior
        SYNCING,
        CHECKING_SYNC_STATE,
        RESETTING_SYNC_FOLDER,
        RESETTING_LOCAL_FOLDER,
        PULLING_CHANGES,
        PUSHING_CHANGES,
        PAUSED,
        STOPPED,

        // Final sync status codes -- make sure these match any code run at the end of the Sync task.
        OK;

        /**
         * Is this 'error' type status something the user needs to be aware of?
         */
        fun needsAttention(): Boolean = when (this) {
            // Status codes that indicate something the user needs to be informed of
            NOT_AUTHENTICATED, NOT_CONFIGURED, IO_ERROR, OFFLINE, OUTDATED_SYNC_DATA -> true
            // Status codes that _don't_ indicate something the user needs to be informed of
            OK, SYNCING, CHECKING_SYNC_STATE, RESETTING_SYNC_FOLDER, RESETTING_LOCAL_FOLDER, PULLING_CHANGES, PUSHING_CHANGES, PAUSED, STOPPED -> false
        }
    }


    /**
     * Always prints the code name followed by ": ". Only some codes add a description. Example:
     * "SYNCING: Syncing: pushing" or "NOT_CONFIGURED: ".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(statusCode).append(": ")
        when (statusCode) {
            StatusCode.NOT_AUTHENTICATED -> sb.append("Not authenticated")
            StatusCode.IO_ERROR -> sb.append("I/O Error")
            StatusCode.OFFLINE -> sb.append("Offline")
            StatusCode.OUTDATED_SYNC_DATA -> sb.append("Outdated sync data")
            StatusCode.SYNCING -> sb.append("Syncing")
            StatusCode.OK -> sb.append("OK")
            else -> { // no description for the other codes
            }
        }
        // The message is appended only when it is not empty.
        if (!StringUtils.isEmpty(message)) {
            sb.append(": ").append(message)
        }
        // Appended with no separator when either count is positive. Example: "OK: OKProcessed 3 of
        // 10 changes".
        if (processedCount > 0 || totalToProcessCount > 0) {
            sb.append("Processed $processedCount of $totalToProcessCount changes")
        }
        return sb.toString()
    }
}
