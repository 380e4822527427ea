/*
 * Maps where items open to and from short preference strings, and fromPreference and
 * preferenceValue are inverses for the three known values.
 */
package com.pelnovia.apps.md.view.gui

import com.pelnovia.apps.md.controller.UserPreferences
import kotlin.jvm.JvmOverloads

/**
 * Where items are opened; stored as a preference, by default under "openin.shortcuts".
 */
enum class OpenInSetting {
    miniWindow,
    newWindow,
    currentWindow;

    companion object {
        fun fromPreferences(prefs: UserPreferences, prefKey: String = "openin.shortcuts"): OpenInSetting {
            return fromPreference(prefs.getSetting(prefKey))
        }

        fun fromPreference(value: String?): OpenInSetting {
            // Null, empty or unknown stored values all fall back to newWindow, so a missing
            // preference opens items in a new window.
            return when (value ?: "") {
                "new" -> newWindow
                "mini" -> miniWindow
                "current" -> currentWindow
                else -> newWindow
            }
        }
    }

    /**
     * JvmOverloads lets Java callers omit the key and use the default one.
     */
    @JvmOverloads
    fun savePreference(prefs: UserPreferences, prefKey: String = "openin.shortcuts") {
        prefs.setSetting(prefKey, preferenceValue)
    }

    val preferenceValue: String get() {
        return when (this) {
            miniWindow -> "mini"
            newWindow -> "new"
            currentWindow -> "current"
        }
    }
}
