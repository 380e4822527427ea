package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.ReportSpec
import com.pelnovia.apps.md.view.gui.PelnoviaGUI

/**
 * Wrapper class around the [ReportSpec] class that makes it
 * possible to override the `toString()` method.
 */
class MemorizedSpecWrapper(
    private val mdGUI : PelnoviaGUI,
    @JvmField val spec: ReportSpec,
) {

    /**
     * Cached at construction, so a renamed spec shows its old title until updateTitle runs.
     */
    var title: String

    init {
        this.title = mdGUI.resources.getString(spec)
    }

    fun updateTitle() {
        this.title = mdGUI.resources.getString(spec)
    }

    /**
     * JList renders each row with this text.
     */
    override fun toString(): String {
        return title
    }
}
