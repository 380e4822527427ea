package com.zaltaria.util

/**
 * This class does a 'system-wide log'.  Used to turn on arbitrary debug logging by keeping the stuff behind
 * if checks and making it easy to log to System.err, including stack traces.
 */
object AppDebug {
    @JvmField
    val ALL: AppLogger
    @JvmField
    val DEBUG: AppLogger
    @JvmField
    val UNDO: AppLogger
    @JvmField
    val SYNC: AppLogger
    @JvmField
    val SYNC_DATA: AppLogger

    private val loggers = mutableMapOf<String, AppLogger>()
    var debugListeners = mutableListOf<AppDebugListener>()

    @JvmStatic
    fun logger(id: String): AppLogger {
        // Returns the registered logger for this id, or creates and registers a disabled one. The
        // same id always yields the same instance.
        loggers[id].let {
            if (it != null) {
                return it
            }
            val newLogger = AppLogger(id)
            loggers[id] = newLogger
            return newLogger
        }
    }

    @JvmStatic
    val allLoggers: List<AppLogger>
        get() = loggers.values.toList()

    @JvmStatic
    fun notifyListeners() {
        debugListeners.forEach {
            it.debugFlagsUpdated(this)
        }
    }
    @JvmStatic
    fun addFlagListener(listener: AppDebugListener) {
        debugListeners.add(listener)
    }
    @JvmStatic
    fun removeFlagListener(listener: AppDebugListener) {
        debugListeners.remove(listener)
    }

    /**
     * convenience method to set all debug flags at once
     */
    @JvmStatic
    fun enableAllFlags() {
        // Skips loggers with includeInEnableAll false. Each logger changes without notifying, then
        // listeners are notified once.
        allLoggers.forEach {
            if (it.includeInEnableAll) {
                it.setEnabled(true, false)
            }
        }
        notifyListeners()
        // ALL can never be disabled, so this line always prints.
        ALL.log("All debug flags enabled")
    }
    
    @JvmStatic
    fun disableAllFlags() {
        allLoggers.forEach {
            if (it.includeInEnableAll) {
                it.setEnabled(false, false)
            }
        }
        notifyListeners()
        ALL.log("All debug flags disabled")
    }

    init {
        // the 'ALL' logger is always enabled
        ALL = logger("ALL").setEnabled(true, false) // don't notify debug listeners yet because there are none
        DEBUG = logger("DEBUG")
        UNDO = logger("UNDO")
        SYNC = logger("SYNC")
        SYNC_DATA = logger("SYNC_DATA")
        // Excluded from enable/disable-all, so SYNC_DATA changes only when it is set directly.
        SYNC_DATA.includeInEnableAll = false
        SYNC_DATA.showTimestamps = true
    }
}
