/*
 * Short name for a function from an Int to nullable text.
 */
package com.pelnovia.apps.md.view.gui.reporttool

internal typealias HeaderTooltipFunction = (Int) -> String?
