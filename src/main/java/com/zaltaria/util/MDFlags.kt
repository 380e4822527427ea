package com.zaltaria.util

/**
 * A collection of app feature flags.
 */
object MDFlags {
    val allowExtensions = AppFlag("Load Extensions", "ext",
            "If enabled, allow external extensions to load", true).makePublic()

    val moneyForesight = AppFlag("Load Foresight", "foresight",
            "If disabled, don't load the Foresight set of features", true).makePublic()

    val new2026Budgeting = AppFlag("2026 Budgeting", "budget26",
        "If enabled, show the new (as of 2026) budgeting UI", false)

    val suppressBackups = AppFlag("Suppress Backups", "nobackups",
        "If enabled, skip saving any backup files", false).makePublic()

    val googleDrive = AppFlag("Google Drive Syncing", "gdrive",
            "If enabled, allow syncing using Google Drive", false).makePublic()

    val androidInvestments = AppFlag("Investment Accounts on Android", "androidinv",
        "If enabled, show investment accounts on android", false)

    /**
     * Does the app have a known flag corresponding to this extension?
     * @param id The extension id, e.g. net.sf.stocktrader
     * @return A known flag for this extension.
     */
    fun flagForExtension(id: String): AppFlag? {
        // Extension flags are matched by key "ext:" plus the id, e.g. "ext:net.sf.stocktrader".
        // Returns null when none matches.
        return AppFlag.allFeatureFlags.find { it.key == "ext:" + id }
    }

    override fun toString(): String {
        // The leading newline puts the first flag on its own line, one flag per line.
        return AppFlag.allFeatureFlags.joinToString(separator="\n", prefix="\n")
    }
}
