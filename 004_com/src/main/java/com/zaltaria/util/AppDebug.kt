/*
 * Keeps process-wide debug flags in a singleton and tells weakly held listeners whenever one
 * changes. Each setter compares before assigning, so setting a flag to its current value sends
 * nothing, and notifyListeners passes this object to every live listener.
 */
package com.zaltaria.util

import java.lang.ref.WeakReference

object AppDebug {
    @JvmStatic
    var DEBUG: Boolean = false
        set(newValue) {
            if (field!=newValue) {
                field = newValue
                notifyListeners()
            }
        }
    var DEBUG_SYNC: Boolean = false
        set(newValue) {
            if (field!=newValue) {
                field = newValue
                notifyListeners()
            }
        }
    var DEBUG_UNDO_CHANGES: Boolean = false
        set(newValue) {
            if (field!=newValue) {
                field = newValue
                notifyListeners()
            }
        }
    @JvmStatic
    var DEBUG_OBSOLETE: Boolean = false
        set(newValue) {
            if (field!=newValue) {
                field = newValue
                notifyListeners()
            }
        }

    private var suppressNotifications = false

    var debugListeners: List<WeakReference<AppDebugListener>> = emptyList()

    private fun notifyListeners() {
        if (suppressNotifications) {
            return
        }
        // Cleared references yield null and are skipped, so a collected listener needs no
        // unregistering.
        for (listenerRef in debugListeners) {
            listenerRef.get()?.debugFlagsUpdated(this)
        }
    }

    /**
     * Each flag that actually changes notifies on its own, then one final call follows;
     * DEBUG_OBSOLETE is left untouched.
     */
    fun enableAllFlags() {
        DEBUG = true
        DEBUG_SYNC = true
        DEBUG_UNDO_CHANGES = true
        notifyListeners()
    }

    fun disableAllFlags() {
        DEBUG = false
        DEBUG_SYNC = false
        DEBUG_UNDO_CHANGES = false
        notifyListeners()
    }
}
