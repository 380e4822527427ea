package com.pelnovia.apps.md.controller

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppDebugListener

/** listen for updates to debug settings  */
internal class MainDebugListener : AppDebugListener {

    override fun debugFlagsUpdated(flags: AppDebug) {
        // Reads the global AppDebug.DEBUG state each time rather than the flags argument.
        Main.DEBUG = AppDebug.DEBUG.isEnabled
    }
}
