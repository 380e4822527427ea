/*
 * Gives one FontMetrics per report font, each measured against the given component on first access
 * and then reused.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import java.awt.Component
import java.awt.FontMetrics

internal class ReportFontMetrics(val fonts: ReportFonts, comp: Component) {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first reads compute each value once.
     */
    val title: FontMetrics by lazy { comp.getFontMetrics(fonts.titleFont) }
    val printTitle: FontMetrics by lazy { comp.getFontMetrics(fonts.printTitleFont) }
    val subtitle: FontMetrics by lazy { comp.getFontMetrics(fonts.subtitleFont) }
    val bold: FontMetrics by lazy { comp.getFontMetrics(fonts.boldFont) }
    val normal: FontMetrics by lazy { comp.getFontMetrics(fonts.normalFont) }
    val italic: FontMetrics by lazy { comp.getFontMetrics(fonts.italicFont) }
}
