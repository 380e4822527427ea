package com.zaltaria.tiksync

import com.zaltaria.util.StringUtils

/** Represents the current status of syncing. */
@Suppress("UNUSED")
class SyncStatus(
	/** The status code (a high level description as to why something went wrong). */
	val statusCode: StatusCode,

	/** A message (lower level information description). */
	val message: String?,

	/** An integer for the number of elements processed, or zero if none. */
	val processedCount: Int,

	/** An integer for the total number of elements to process. */
	val totalToProcessCount: Int
) {

	/**
	 * Default status: stopped, with no message and zero counts.
	 */
	constructor() : this(StatusCode.STOPPED, null, 0, 0)

	/**
	 * The status codes that can be communicated back to clients to indicate errors
	 * or successful status.
	 */
	enum class StatusCode {
		/** The user's credentials are invalid or have expired.  They need to log in again.*/
		NOT_AUTHENTICATED,
		/** The service isn't configured. */
		NOT_CONFIGURED,
		/** There was some low level error return by the IO stream. */
		IO_ERROR,
		/** The computer appears to be offline. */
		OFFLINE,
		/** This version is no longer compatible with the provided sync data. */
		OUTDATED_SYNC_DATA,
		/** Generic catch-all for syncing. */
		SYNCING,
		/** Checking for work to do (i.e. before syncing). */
		CHECKING_SYNC_STATE,
		/** Resetting the sync folder. */
		RESETTING_SYNC_FOLDER,
		/** Resetting the local folder. */
		RESETTING_LOCAL_FOLDER,
		/** Pulling changes from the sync folder. */
		PULLING_CHANGES,
		/** Pushing changes to the sync folder. */
		PUSHING_CHANGES,
		/** Sync is currently paused. */
		PAUSED,
		/** Sync is stopped. */
		STOPPED,
		/** No problems. */
		OK;

		// True only for the authentication, configuration, I/O, offline and outdated-data codes.
		// Progress, paused, stopped and OK states return false.
		fun needsAttention(): Boolean {
			return when (this) {
				NOT_AUTHENTICATED, NOT_CONFIGURED, IO_ERROR, OFFLINE, OUTDATED_SYNC_DATA -> true
				else -> false
			}
		}
	}

	override fun toString(): String {
		val sb = StringBuilder()
		sb.append(statusCode).append(": ")
		// Codes without a case here show only their enum name, e.g. "PAUSED: ".
		when (statusCode) {
			StatusCode.NOT_AUTHENTICATED -> sb.append("Not authenticated")
			StatusCode.IO_ERROR -> sb.append("I/O Error")
			StatusCode.OFFLINE -> sb.append("Offline")
			StatusCode.OUTDATED_SYNC_DATA -> sb.append("Outdated sync data")
			StatusCode.SYNCING -> sb.append("Syncing")
			StatusCode.OK -> sb.append("OK")
			else -> {}
		}

		if (!StringUtils.isEmpty(message)) {
			sb.append(": ").append(message)
		}

		// Counts are shown when either is positive, so "Processed 0 of 5 changes" still prints.
		if (processedCount > 0 || totalToProcessCount > 0) {
			sb.append("Processed " + processedCount + " of " + totalToProcessCount + " changes")
		}

		return sb.toString()
	}
}
