/*
 * Derives a family of report fonts from one base font and a scale factor, all fixed at
 * construction except the header font, which starts as the bold font and can be resized later. The
 * companion factories pick the base: the print font sized by the "print.font_size" preference
 * (default 12), or the default screen text font, both at scale 1.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.controller.UserPreferences
import com.pelnovia.apps.md.view.gui.MDFonts
import java.awt.Component
import java.awt.Font

class ReportFonts private constructor(
    baseFont: Font,
    val scale: Float
) {
    private val baseSize: Float
    val titleFont: Font
    val printTitleFont: Font
    val subtitleFont: Font
    val boldFont: Font
    val normalFont: Font
    val italicFont: Font
    var headerFont: Font
        private set

    init {
        baseSize = baseFont.getSize2D()
        titleFont = baseFont.deriveFont(Font.BOLD, (baseSize + 1) * scale)
        // Ignores scale and always sits 9 points above the base, e.g. 21 for a 12-point base.
        printTitleFont = baseFont.deriveFont(baseFont.getSize2D() + 9f)
        subtitleFont = baseFont.deriveFont(Font.BOLD, (baseSize + 1) * scale)
        boldFont = baseFont.deriveFont(Font.BOLD, baseSize * scale)
        // Normal and italic keep the base size unscaled.
        normalFont = baseFont.deriveFont(Font.PLAIN)
        italicFont = baseFont.deriveFont(Font.ITALIC)
        headerFont = boldFont
    }

    internal fun getMetrics(component: Component): ReportFontMetrics {
        return ReportFontMetrics(this, component)
    }

    fun updateHeaderFontSize(headerFontSize: Float) {
        // Resizing keeps the header's current style and changes only its size.
        headerFont = headerFont.deriveFont(headerFontSize)
    }

    companion object {
        fun getPrintingFonts(prefs: UserPreferences): ReportFonts {
            val fontSize = prefs.getIntSetting("print.font_size", 12)
            val font = MDFonts.getSingleton().print.deriveFont(Font.PLAIN, fontSize.toFloat())
            return ReportFonts(font, 1f)
        }

        fun getScreenFonts(): ReportFonts {
            return ReportFonts(MDFonts.getSingleton().defaultText, 1f)
        }
    }
}
