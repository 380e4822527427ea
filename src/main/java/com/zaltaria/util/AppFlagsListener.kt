package com.zaltaria.util

/**
 * Basic change listener for feature flags. When creating an instance of
 * the listener, you pass in an optional list of flags to be monitored
 * for change. If `flagsToMonitor` is null (or not set), the listener is
 * force notified whenever any flag is changed. Otherwise, only changes
 * to the specified flags cause an event to fire.
 */
abstract class AppFlagsListener(
    val flagsToMonitor: Set<AppFlag>? = null) {

    /**
     * Called whenever a monitored feature flag is changed.
     */
    abstract fun appFlagChanged(appFlag: AppFlag)

}
