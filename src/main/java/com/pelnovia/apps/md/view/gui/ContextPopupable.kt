package com.pelnovia.apps.md.view.gui

import java.awt.Component
import java.awt.Point

/**
 * This interface is used to enable getting the context menu targets for a right-click.
 * getContextMenuTargets returns the target objects which need to have menu items added to
 * the context menu for them, or null.
 */
interface ContextPopupable {
    /**
     * Returns null when nothing at atPoint needs context menu items.
     */
    fun getContextMenuTargets(source: Component, atPoint: Point): List<Any>?
    fun doubleClicked(source: Component, atPoint: Point)
}
