/*
 * Draws table header cells as newline-separated lines of text over a filled background, with
 * optional dividers and edge icons. Each getTableCellRendererComponent call splits the value,
 * works out the text size from the register font metrics and returns this same component, so the
 * sizes always reflect the last value rendered. Painting fills the background, draws the dividers
 * and icons, and then places each line between the icons according to the alignment.
 */
package com.pelnovia.apps.md.view.gui

import com.pelnovia.awt.AwtUtil
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A basic TableCellRenderer, for use in column headers (or anywhere else).
 * Can be oriented horizontally within the cell.
 */
class MDHeaderRenderer : JComponent, TableCellRenderer {
    enum class Align {
        LEFT,
        CENTER,
        RIGHT
    }

    private val colors = MDColors.getSingleton()
    private val fonts = MDFonts.getSingleton()

    private var lines = emptyList<String>()
    private var textSize = Dimension(10, 10)

    var alignment = Align.LEFT

    var dividerColor: Color? = colors.headerBorder

    var drawLeftDivider = false

    var drawRightDivider = true

    var leftEdgeIcon: Icon? = null

    var rightEdgeIcon: Icon? = null

    @Suppress("unused")
    constructor(mdGUI: PelnoviaGUI?) : super()
    constructor() : super()

    @Suppress("MemberVisibilityCanBePrivate")
    fun setHorizontalAlignment(swingAlignment: Int): MDHeaderRenderer {
        // Swing constants other than CENTER and RIGHT, such as LEADING, become LEFT; the method
        // returns this so calls can be chained.
        alignment = when (swingAlignment) {
            SwingConstants.CENTER -> Align.CENTER
            SwingConstants.RIGHT -> Align.RIGHT
            else -> Align.LEFT
        }
        return this
    }

    private fun linesWereUpdated() {
        val fm = fonts.registerMetrics
        // Empty text still reserves one line, so with a 15-pixel font height the height is
        // round(15*1.2)=18.
        val nLines = if (lines.size > 0) lines.size else 1
        val textItemWidth =
            lines.maxOfOrNull { fm.stringWidth(it) } ?: 12
        textSize = Dimension(
            textItemWidth,
            (max(1, nLines) * fm.height * 1.2).roundToInt(),
        )
    }

    override fun getPreferredSize(): Dimension = textSize

    override fun getMinimumSize(): Dimension = textSize

    override fun getTableCellRendererComponent(
        table: JTable?, value: Any?, isSelected: Boolean,
        hasFocus: Boolean, row: Int, column: Int,
    ): Component {
        // Null and non-string values produce no lines.
        val lines = value?.let { (it as? String)?.split("\n") }
        this.lines = lines ?: emptyList()
        linesWereUpdated()
        return this
    }

    override fun paintComponent(g1: Graphics?) {
        val g       = AwtUtil.enableAntiAliasing(g1) ?: return
        val r       = bounds
        g.color     = colors.headerBG
        g.fillRect(0, 0, r.width, r.height)
        val lines    = lines
        val textHeight = fonts.registerMetrics.height
        val lineHeight = (textHeight*1.2).roundToInt()
        val color = dividerColor
        if (color != null) {
            g.stroke        = dividerStroke
            g.color         = color
            if (drawLeftDivider) g.fillRect(0, 0, 1, r.height)
            if (drawRightDivider) g.drawLine(r.width-1, 0, r.width-1, r.height)
            g.drawLine(0, r.height-1, r.width, r.height-1)
        }
        g.color     = colors.headerFG
        g.font      = fonts.register
        // Text is inset 10 pixels from each edge; an icon sits 4 pixels from its edge and moves
        // the text bound to the icon's width plus 8.
        var textLeft = 10
        var textRight  = r.width-10
        leftEdgeIcon?.let {
            it.paintIcon(this, g, 4, (r.height-it.iconHeight)/2)
            textLeft = it.iconWidth + 8
        }
        rightEdgeIcon?.let {
            it.paintIcon(this, g, r.width-4-it.iconWidth, (r.height-it.iconHeight)/2)
            textRight = r.width - it.iconWidth - 8
        }

        // clip text to allowed area
        val clip    = g.clip
        // The clip reaches 8 pixels left and 7 pixels right of the text bounds, so for a width of
        // 100 with no icons it spans x 2 to 97.
        g.clipRect(textLeft-8, 0, textRight-textLeft+15, r.height)

        // Each line takes a slot of 1.2 font heights; its baseline sits half a slot plus half a
        // font height down, less the descent.
        lines.forEachIndexed { i, line ->
            val y   = i*lineHeight+textHeight/2+lineHeight/2-fonts.registerMetrics.descent
            when(alignment) {
                Align.LEFT   -> g.drawString(line, textLeft, y)
                Align.RIGHT  -> g.drawString(line, textRight-g.fontMetrics.stringWidth(line), y)
                Align.CENTER -> g.drawString(line, (textLeft+textRight-g.fontMetrics.stringWidth(line))/2, y)
            }
        }
        // Restores the saved clip so that later painting is not confined to the text area.
        g.clip = clip
    }
}
