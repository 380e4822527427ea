/*
 * A named logger that writes to standard error when enabled, with an optional timestamp prefix and
 * an optional error message and stack trace. setEnabled returns the logger for chaining and
 * notifies AppDebug listeners only when the value changes and notify is true.
 */
package com.zaltaria.util

import java.util.Date

class AppLogger(val id: String, isEnabled: Boolean = false) {
    var isEnabled: Boolean = isEnabled
    private set
    var showTimestamps: Boolean = true
    var includeInEnableAll: Boolean = true

    @JvmOverloads
    fun setEnabled(enable: Boolean, notify: Boolean = true): AppLogger {
        // The logger with id "ALL" cannot be disabled, because any request is turned into true.
        val newValue = if (id == "ALL") true else enable
        if (newValue != isEnabled) {
            isEnabled = newValue
            if (notify) {
                // notify debug listeners...
                AppDebug.notifyListeners()
            }
        }
        return this
    }

    fun log(
        message: String? = null,
        error: Throwable? = null,
        lazyMessage: (() -> String)? = null,
        showTimestamp: Boolean = this.showTimestamps) {

        if (!isEnabled) return
        var msgString = message ?: "<no message>"
        // A supplied lazyMessage wins over message, and it runs only after the enabled check, so a
        // disabled logger never builds it.
        if (lazyMessage != null) {
            msgString = lazyMessage()
        }
        if (showTimestamp) {
            System.err.println(timeFormat.format(Date()) + msgString)
        } else {
            System.err.println(msgString)
        }
        if (error != null) {
            System.err.println("Error: ${error.localizedMessage}")
            error.printStackTrace(System.err)
        }
    }

    /**
     * These overloads pass true for the timestamp and ignore the showTimestamps property; only the
     * default-argument form uses that property.
     */
    fun log(message: String) {
        this.log(message, null, null, true)
    }

    fun log(message: String, error: Throwable) {
        this.log(message, error, null, true)
    }

    fun log(message: String, error: Throwable, showTimestamp: Boolean) {
        this.log(message, error, null, showTimestamp)
    }

    fun log(lazyMessage: () -> String) {
        this.log(null, null, lazyMessage, true)
    }
    
    fun log(lazyMessage: () -> String, error: Throwable) {
        this.log(null, error, lazyMessage, true)
    }

    fun log(lazyMessage: () -> String, error: Throwable, showTimestamp: Boolean) {
        this.log(null, error, lazyMessage, showTimestamp)
    }
    
    fun log(error: Throwable) {
        this.log(null, error, null, true)
    }

    override fun toString(): String {
        return "AppLogger: id:'$id' isEnabled:$isEnabled showTimestamps:$showTimestamps includeInEnableAll:$includeInEnableAll"
    }
}
