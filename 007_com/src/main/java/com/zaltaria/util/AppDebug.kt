/*
 * Keeps one logger per id, created on first request, and builds a set of shared loggers when the
 * object loads. Bulk enable and disable walk the registered loggers, skip those opted out, then
 * notify listeners once and log the change through ALL.
 */
package com.zaltaria.util

object AppDebug {

    /**
     * Declared before the logger fields because object properties initialize in order and logger()
     * reads this map.
     */
    private val loggers = mutableMapOf<String, AppLogger>()

    @JvmStatic
    fun logger(id: String) : AppLogger {
        // getOrPut returns the existing instance for a known id, so a later logger("SYNC") is the
        // same object as SYNC.
        return loggers.getOrPut(id) { AppLogger(id, false) }
    }

    // Right now we have a simple listener list that's strong-referenced.
    private var debugListeners = mutableListOf<AppDebugListener>()

    @JvmField
    val ALL = logger("ALL")
        .setEnabled(true, false)
        .friendlyName("General Information")
        .allowTogglingInUI(false)

    @JvmField
    val DEBUG = logger("DEBUG")
        .friendlyName("Debugging Information")

    @JvmField
    val UNDO = logger("UNDO")
        .friendlyName("Undoable/Redoable Changes")

    @JvmField
    val SYNC = logger("SYNC")
        .friendlyName("Syncing Information")

    /**
     * Left out of enableAllFlags and disableAllFlags, so bulk toggles leave it unchanged.
     */
    @JvmField
    val SYNC_DATA = logger("SYNC_DATA").apply {
        includeInEnableAll = false
        showTimestamps = true
        friendlyName("Contents of Synced Data")
    }

    @JvmStatic
    fun notifyListeners() {
        debugListeners.forEach {
            it.debugFlagsUpdated(this)
        }
    }

    @JvmStatic
    fun addFlagListener(listener: AppDebugListener)    { debugListeners.add(listener) }
    @JvmStatic
    fun removeFlagListener(listener: AppDebugListener) { debugListeners.remove(listener) }

    @JvmStatic
    val allLoggers: List<AppLogger> get() {
        // Copies the values so callers get a snapshot list rather than a live view of the map.
        return loggers.values.toList()
    }

    @JvmStatic
    fun enableAllFlags() {
        allLoggers.forEach {
            if (it.includeInEnableAll)
                it.setEnabled(true, false)
        }
        notifyListeners()
        ALL.log("All debug flags enabled")
    }

    @JvmStatic
    fun disableAllFlags() {
        allLoggers.forEach {
            if (it.includeInEnableAll)
                it.setEnabled(false, false)
        }
        notifyListeners()
        ALL.log("All debug flags disabled")
    }

    @JvmStatic
    fun main(argv: Array<String>) {
        val map = mutableMapOf<String,Any>()
        map["key1"] = 2024
        map["key2"] = "a nice simple string"
        val maps = arrayOf(
                mapOf("key1" to "val1", "key2" to "val2"),
                mapOf("key1b" to "val1b", "key2b" to "val2b")
        )
        map["listkey"] = listOf(*maps)
        ALL.logObject("without newlines", map, false)
        ALL.logObject("WITH newlines", map, true, "X>> ", 5)
    }
}
