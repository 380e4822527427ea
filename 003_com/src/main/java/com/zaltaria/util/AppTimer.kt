package com.zaltaria.util

/**
 * Simple utility to help with timing code. Example use:
 *
 *        val timer = AppTimer("mytimer")
 *        ... do some stuff ...
 *        timer.log("part1")
 *        ... do some more stuff ...
 *        timer.log("part2")
 */
class AppTimer @JvmOverloads constructor(timerName: String = "", val logger: AppLogger = AppDebug.DEBUG) {
    private val started: Long = System.currentTimeMillis()
    private var lastCheckpoint: Long? = null
    private val timerPrefix = if (timerName.isBlank()) "" else timerName + " "

    fun log(message: String) {
        val thisTime = System.currentTimeMillis()
        if (logger.isEnabled) {
            val totalElapsed = (thisTime - started)/1000.0
            if (lastCheckpoint != null) {
                // The ?: 0 fallback is never taken. lastCheckpoint was checked above, but as a var
                // it cannot be smart-cast.
                val elapsedFromPrevious = (thisTime - (lastCheckpoint ?: 0)) / 1000.0
                logger.log(timerPrefix + message + " "  + totalElapsed + " (+" + elapsedFromPrevious +") seconds");
            } else {
                logger.log(timerPrefix + message + " "  + totalElapsed + " seconds")
            }
        }
        // The checkpoint advances even when logging is disabled. Example: calls at 1500 and 4000
        // ms after start give "4.0 (+2.5) seconds".
        lastCheckpoint = thisTime
    }
}
