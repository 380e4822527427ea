package com.zaltaria.util

class AppFlag(
    val title: String,
    val key: String,
    val description: String,
    val defaultValue: Boolean) {

    /**
     * Setting the value of a feature flag to a new value will notify change
     * listeners and fire events for this flag.
     */
    var value: Boolean = defaultValue
        set(newValue) {
            // Assigning the current value does nothing and fires no events.
            if (field == newValue)
                return
            field = newValue

            // Send global events to any listeners that are listening to all flags,
            // or for this specific flag.
            listeners.filter {
                // A null monitor set means the listener hears about every flag.
                val ft = it.flagsToMonitor ?: return@filter true
                return@filter ft.contains(this)
            }.forEach {
                it.appFlagChanged(this)
            }
        }

    var isPublic = false

    override fun toString(): String {
        return "$key: $title: $value ($description${if (value == defaultValue) "" else " (default=$defaultValue)"})"
    }

    companion object {
        val allFeatureFlags: MutableList<AppFlag> = mutableListOf()
        private val listeners: MutableList<AppFlagsListener> = mutableListOf()

        fun addAppFlagListener(listener: AppFlagsListener) { listeners.add(listener) }
        /**
         * Removal is by identity, so an equal but distinct listener stays registered.
         */
        fun removeAppFlagListener(listener: AppFlagsListener) { listeners.removeAll { it === listener } }
    }

    /**
     * Implicitly makes the flag public when called.
     */
    fun makePublic(): AppFlag {
        isPublic = true
        return this
    }

    // Upon instantiation we add ourselves to the global feature flag list.
    init {
        // Every constructed flag is added, even one reusing an existing key.
        allFeatureFlags.add(this)
    }
}
