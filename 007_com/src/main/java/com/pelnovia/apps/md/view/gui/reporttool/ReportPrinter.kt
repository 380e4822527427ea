/*
 * Paginates a tabular report for printing: it sizes the columns, fits them to the page width,
 * splits the rows across pages and draws each page. printPage is called once per page index. On
 * its first call it runs calculateInfo once, which fixes the column widths, the scale, the header
 * font size and the row counts per page, and every later page reuses these fields. Each page then
 * applies the scale or centring, draws the title (first page only), the column headers, a slice of
 * rows and a footer, and restores the caller's transform and clip.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.util.StringUtils
import com.zaltaria.util.getBlankIfNull
import com.pelnovia.apps.md.controller.UserPreferences
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.print.MDPrintable
import java.awt.Color
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ReportPrinter(
    private val mdGUI: PelnoviaGUI,
    private val report: Report2,
    private val _isLandscape: Boolean,
) : MDPrintable {
    override fun getTitle(): String {
        return report.title
    }

    override fun usesWholePage(): Boolean {
        return false
    }

    override fun isLandscape(): Boolean {
        return _isLandscape
    }

    override fun getSettingsKey(): String {
        return "reports"
    }

    private val prefs: UserPreferences = mdGUI.main.preferences
    private val fonts: ReportFonts = ReportFonts.getPrintingFonts(prefs)

    /**
     * Set in calculateInfo to headerRows times the header row height plus 2; the header drawing
     * uses it for its clip height and for how far to move down.
     */
    private var normalHeaderHeight = 0 // varies based on if two line column labels are used
    /**
     * These defaults of 5 match the minimum row count per page that calculateInfo enforces.
     */
    private var numLinesTitlePage = 5
    private var numLinesNormalPage = 5
    /**
     * Starts at 1 for the title page, and calculateInfo adds one for each further page the rows
     * need; the footer shows it as the page total.
     */
    private var numPages = 1
    private var lineHeight = 10
    private var columnWidths: IntArray? = null
    private val COLUMN_SPACING = 22
    private val color1 = Color(255, 255, 255) // background of even rows
    private val color2 = Color(245, 245, 245) // background of odd rows
    /**
     * Guards calculateInfo so that sizing runs only once, using the width and height of the first
     * printPage call.
     */
    private var infoCalculated = false
    private var headerRows = 1

    private var scale = 1.0

    private var totalColumnWidth = 0.0

    /**
     * Returns true while rows remain after this page, and false for a non-positive page size or an
     * index whose first row is past the end.
     */
    override fun printPage(g2d: Graphics2D, pageIndex: Int, width: Double, height: Double, resolution: Int): Boolean {
        if (width <= 0 || height <= 0) {
            return false
        }
        val currentX = 0
        var currentY = 0
        var rowNum = 0
        var lineOnPage = 0
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP)
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        val oldTrans = g2d.transform
        val oldClip = g2d.clip
        // Fills columnWidths, totalColumnWidth, scale and the per-page row counts before anything
        // below reads them.
        calculateInfo(g2d, height, width)

        // calculate image width and height
        // for cropping image (remove extra space in right and/or bottom)
        val imgHeight = floor(height / scale).roundToInt()

        g2d.color = Color.black

        // Note: this sets the rowNum and lineOnPage variables.
        val rowCount = report.rowCount
        val numCols = report.visibleColumnCount
        // Page 0 starts at row 0. Page k starts at numLinesTitlePage + (k-1) * numLinesNormalPage,
        // so with 40 and 45 rows, page 2 starts at row 85; the loop below runs pageIndex-1 times.
        if (pageIndex <= 0) {
            lineOnPage = numLinesTitlePage
        } else { // TODO -deal with the variable page sizes better
            rowNum += numLinesTitlePage // skip the rows already done on page 1
            for (i in pageIndex downTo 2) {
                rowNum += numLinesNormalPage
            }
            if (rowNum >= rowCount) { // TODO - figure out when we are done better and this wont be needed.
                return false
            }
            lineOnPage = numLinesNormalPage
        }

        // Draw the title and sub title on the first page only.  Notes we print the page centered.
        // TODO - should only center left right if we intend that to affect the Y position of the rest.
        setOutputScale(g2d, ceil(width).roundToInt())
        if (pageIndex <= 0) {
            // Each draw step returns the y below what it drew, so the next block stacks beneath
            // it.
            currentY = drawTitleAndSubtitle(g2d, currentX, currentY, totalColumnWidth)
        }
        currentY = drawReportColumnHeaders(g2d, currentX, currentY, totalColumnWidth)

        // rowNum comes back as the index after the last row drawn, which decides the return value.
        rowNum = drawReportRows(g2d, currentX, currentY, totalColumnWidth, rowNum, lineOnPage, rowCount, numCols)
        drawPageFooterText(g2d, currentX, totalColumnWidth, imgHeight.toDouble(), pageIndex)

        //restore the graphics back to what we found
        g2d.transform = oldTrans
        g2d.clip = oldClip
        return rowNum < report.rowCount
    }

    /** Sets the output scale so the report fits on the paper especially when printing to landscape  */
    private fun setOutputScale(g2d: Graphics2D, imgWidth: Int) {
        // Either shrinks everything to fit or, when no shrinking is needed, centres the table; for
        // example, a width of 612 and a total of 500 shift it right by 56.
        if (scale != 1.0) {
            g2d.scale(scale, scale)
        } else {
            val diff = floor((imgWidth - totalColumnWidth) / 2.0).roundToInt()
            g2d.translate(diff, 0)
        }
    }

    companion object {
        /**
         * Used only to get line metrics that cover both upper and lower case letters, so heights
         * do not depend on the actual text.
         */
        const val TEST_STRING: String =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"


        /**
         * Caps the width taken from cell text, but not from header titles or a column's own
         * maxWidth.
         */
        private const val MAX_COLUMN_TEXT_WIDTH = 300 // never make a column wider than this
    }

    //
    //  Page Painting/Printing code
    //
    private fun drawTitleAndSubtitle(g: Graphics2D, leftX: Int, currentY: Int, width: Double): Int {
        var currentY = currentY
        var fm: FontMetrics
        val titleFont = fonts.printTitleFont
        var lm = titleFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
        g.font = titleFont
        fm = g.getFontMetrics(titleFont)
        // Moves down by 1.3 line heights first, so currentY is the bottom of the title band and
        // the baseline sits at that bottom less the descent and 1.
        currentY += (lm.height * 1.3).toInt()
        val title = report.title
        if (!title.isBlank()) {
            // Centred over the width passed in, which is the total column width, not the paper
            // width.
            val startX = (leftX + width / 2.0 - fm.stringWidth(title) / 2.0f).toFloat()
            g.drawString(title, startX, (currentY - lm.descent - 1).toFloat())
        }
        val subtitle = report.subTitle
        if (!subtitle.isBlank()) {
            val subtitleFont = fonts.subtitleFont
            g.font = subtitleFont
            lm = subtitleFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
            fm = g.fontMetrics
            // The subtitle band is added only when a subtitle exists, which matches the title
            // height calculateInfo reserves.
            currentY = (currentY + lm.height * 1.3).toInt()
            val subX = (leftX + (width / 2 - fm.stringWidth(subtitle) / 2).toInt()).toFloat()
            g.drawString(subtitle, subX, (currentY - lm.descent - 1).toFloat())
        }
        return currentY
    }

    private fun drawReportColumnHeaders(g: Graphics2D, leftX: Int, currentY: Int, width: Double): Int {
        // Draws the column header row for the report.
        val columnWidths = this.columnWidths ?: return currentY
        val currentY = currentY
        val f = fonts.headerFont
        g.font = f
        var fm = g.fontMetrics
        val lm = f.getLineMetrics(TEST_STRING, g.fontRenderContext)
        val rowHeight = (lm.height * 1.3f).roundToInt()
        val headerHeight = normalHeaderHeight
        val descent = fm.height
        // The extra 2 pixels of clip height match the 2 added in normalHeaderHeight.
        g.setClip(leftX, currentY, width.toInt(), headerHeight + 2)
        g.color = Color.black
        var cellX = leftX

        // Loop the columns drawing the headers
        for ((col, column) in report.visibleColumns.withIndex()) {
            val cellW = columnWidths[col]
            val lines = column.title.split('\n')

            // record the clip and set it
            val clip = g.clip
            // Each column's text is clipped 2px in from the left and 5px narrower than the cell,
            // so overlong titles are cut rather than spilling into neighbours.
            g.clipRect(cellX + 2, currentY, cellW - 5, headerHeight)
            for ((lindex, hdrText) in lines.withIndex()) {
                // Multi-line titles (split on newlines) stack one header row apart. The baseline
                // centres ascent plus descent in the row: with a row of 20, an ascent of 11 and a
                // descent of 3, the baseline is cellY + 14.
                val cellY = currentY + rowHeight * lindex
                val baseline = cellY + ((rowHeight - (lm.ascent + lm.descent)) / 2.0f + lm.ascent).toInt()
                when (column.defaultAlignment) {
                    // Headers are padded 10px from the cell edge, while body cells use half of
                    // COLUMN_SPACING.
                    CellStyle.Alignment.LEFT -> g.drawString(hdrText, cellX + 10, baseline)
                    CellStyle.Alignment.RIGHT -> g.drawString(
                        hdrText,
                        cellX + cellW - 10 - g.fontMetrics.stringWidth(hdrText),
                        baseline
                    )

                    CellStyle.Alignment.CENTER -> g.drawString(
                        hdrText,
                        cellX + (cellW - g.fontMetrics.stringWidth(hdrText)) / 2,
                        baseline
                    )
                }
            }

            // reset the clip and calc where we start the next column
            g.clip = clip
            cellX += cellW // set the next cells x pos
        }
        // Moves down by the fixed header height even when a column has fewer title lines than
        // headerRows.
        return currentY + headerHeight
    }

    private fun drawReportRows(
        g: Graphics2D, leftX: Int, startY: Int, width: Double, lineNum: Int,
        linesOnPage: Int, rowCount: Int, numCols: Int,
    ): Int {
        // Draws the report content for the specified page,
        // skipping line rows as specified.
        var currentX: Int
        var currentY = startY
        var lineOnPage = 0
        var rowNum = lineNum
        val columnWidths = this.columnWidths ?: return rowNum
        g.font = fonts.normalFont // default value
        val lm = fonts.normalFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
        val descent = Math.round(lm.descent + 1)
        // Stops at whichever comes first, the page's row budget or the end of the report.
        while (lineOnPage < linesOnPage && rowNum < rowCount) {
            // currentY is moved to the bottom of the row before drawing, so the row band spans
            // currentY - lineHeight to currentY.
            currentY += lineHeight
            currentX = leftX
            val row = report.getRow(rowNum)
            // A null row still uses up one line and one row index, which leaves a blank band.
            if (row == null) {
                rowNum++
                lineOnPage++
                continue
            }

            // Fill the row background color in
            g.setClip(currentX, currentY - lineHeight, width.toInt(), lineHeight)
            // The stripe colour follows the line number on the page, so every page begins with the
            // even colour.
            g.color = if (lineOnPage % 2 == 0) color1 else color2
            g.fillRect(currentX, currentY - lineHeight, totalColumnWidth.toInt(), lineHeight)

            // Loop the cells for this row
            for ((colIdx, cell) in row.visibleCells.withIndex()) {
                val colWidth = columnWidths[colIdx]
                val value = cell.text.getBlankIfNull()
                // The per-cell clip keeps long text, including text cut by the 300px cap, inside
                // its own column.
                g.setClip(currentX, currentY - lineHeight, colWidth, lineHeight)
                if (value.isNotBlank()) {
                    // Draw total and spacer markers
                    if (cell.total == CellStyle.Total.SUBTOTAL) {
                        g.color = Color.gray
                        g.drawLine(currentX, currentY - lineHeight + 1, currentX + colWidth, currentY - lineHeight + 1)
                    } else if (cell.total == CellStyle.Total.GRAND) {
                        g.color = Color.black
                        g.drawLine(currentX, currentY - lineHeight + 1, currentX + colWidth, currentY - lineHeight + 1)
                    }

                    // Set the style and color
                    g.color = getPrintingColor(cell.color)
                    when (cell.style) {
                        CellStyle.Style.BOLD -> g.font = fonts.boldFont
                        CellStyle.Style.ITALIC -> g.font = fonts.italicFont
                        CellStyle.Style.PLAIN -> g.font = fonts.normalFont
                        else -> g.font = fonts.normalFont
                    }
                    val fm = g.fontMetrics

                    // Draw the data content
                    when (cell.alignment) {
                        CellStyle.Alignment.LEFT ->
                            g.drawString(value, currentX + COLUMN_SPACING / 2, currentY - descent)

                        CellStyle.Alignment.RIGHT ->
                            g.drawString(
                                value, currentX + columnWidths[colIdx] - fm.stringWidth(value) - COLUMN_SPACING / 2,
                                currentY - descent
                            )

                        CellStyle.Alignment.CENTER ->
                            g.drawString(
                                value, currentX + (columnWidths[colIdx] - fm.stringWidth(value)) / 2,
                                currentY - descent
                            )

                        else -> g.drawString(value, currentX + COLUMN_SPACING / 2, currentY - descent)
                    }
                }

                // Update colors, fonts and position
                g.color = Color.black
                // Columns are laid out by their stored widths in order, so visibleCells is
                // expected to line up with visibleColumns.
                currentX += columnWidths[colIdx]
            }
            rowNum++
            lineOnPage++
        }
        return rowNum
    }

    private fun drawPageFooterText(g: Graphics2D, leftX: Int, width: Double, height: Double, pageIndex: Int) {
        val f = fonts.normalFont
        val lm = f.getLineMetrics(TEST_STRING, g.fontRenderContext)
        val centerText = mdGUI.getStr("report_page_footer")
        // Fills the localized footer template with the 1-based page number and the page total, for
        // example "{pagenum}" gives 3 for pageIndex 2.
        var pageStr = StringUtils.replaceAll(centerText, "{pagenum}", (pageIndex + 1).toString())
        pageStr = StringUtils.replaceAll(pageStr, "{numpages}", numPages.toString())
        g.font = fonts.normalFont
        g.color = Color.black
        // Clips to one text line ending at the bottom of the scaled page height, so the footer
        // stays in the band calculateInfo reserved.
        g.setClip(leftX, (height - lm.height).toInt(), width.toInt(), Math.round(lm.height))
        g.drawString(pageStr, leftX, (height - lm.descent).toInt())
    }

    /**
     * Synchronized together with the infoCalculated flag, so concurrent first calls run the sizing
     * once.
     */
    @Synchronized
    private fun calculateInfo(g2d: Graphics2D, height: Double, width: Double) {
        if (infoCalculated) {
            return
        }
        val fm = g2d.getFontMetrics(fonts.normalFont)
        val columnWidths = IntArray(report.visibleColumnCount)
        var totalColumnWidth = 0.0

        // Prime column sizes with header names
        val maxActualWidths = IntArray(report.visibleColumnCount)
        for ((col, column) in report.visibleColumns.withIndex()) {
            val lines = column.title.split('\n')
            // The header width is the widest line of the title, so a two-line title is sized by
            // its longer line.
            var maxWidth = fm.stringWidth(lines[0])
            for (line in lines.drop(1)) {
                val colWidth = fm.stringWidth(line)
                if (maxWidth < colWidth) maxWidth = colWidth
            }
            maxActualWidths[col] = maxWidth + COLUMN_SPACING
        }

        // get the min column size needed for this page and the font
        for (row in report.allRows) {
            for ((colNum, cell) in row.visibleCells.withIndex()) {
                // Each column takes the widest of its header and its cells, plus COLUMN_SPACING.
                // For example, a cell 350px wide gives 372, capped to 300, which beats a 62px
                // header.
                val strWidth = min(
                    MAX_COLUMN_TEXT_WIDTH.toDouble(),
                    (fm.stringWidth(cell.text.getBlankIfNull()) + COLUMN_SPACING).toDouble()
                )
                    .toInt()
                if (strWidth > maxActualWidths[colNum]) {
                    maxActualWidths[colNum] = strWidth
                }
            }
        }

        // Calculate the column widths
        for ((col, column) in report.visibleColumns.withIndex()) {
            val maxWidth: Int = column.maxWidth ?: 0
            // A positive column maxWidth can narrow the measured width further, for example 300
            // down to 120; null or 0 leaves it unchanged.
            columnWidths[col] = if (maxWidth > 0)
                min(maxWidth.toDouble(), maxActualWidths[col].toDouble()).toInt()
            else
                maxActualWidths[col]
            totalColumnWidth += columnWidths[col]
        }
        this.columnWidths = columnWidths
        this.totalColumnWidth = totalColumnWidth
        scale = 1.0
        if (totalColumnWidth > width) {
            // Shrinks only, never enlarges: a 900px table on a 600px page gives a scale of 0.667.
            scale = width / totalColumnWidth
        }

        // ensure the scale is correct so we can accurately calculate the height when we scale
        mdGUI.calculateFontScale(g2d)
        val oldTrans = g2d.transform
        // The output scale is applied here so that the font render context used for the metrics
        // below matches the printed page. The transform is restored at the end so that printPage
        // can apply it again.
        setOutputScale(g2d, ceil(width).toInt())
        // calculate image width and height
        // for cropping image (remove extra space in right and/or bottom)
        val imgHeight = Math.floor(height / scale).toInt()

        //Scale the header font if it is too large otherwise the printing will break.
        scaleHeaderFont(g2d)

        //calculate all metrics without special fonts
        var f = fonts.normalFont
        val frc = g2d.fontRenderContext
        val lineMetrics = f.getLineMetrics(TEST_STRING, frc)
        lineHeight = Math.round(lineMetrics.height * 1.3).toInt()
        var titleHeaderHeight = fonts.printTitleFont.getLineMetrics(TEST_STRING, frc).height * 1.3
        if (!StringUtils.isBlank(report.subTitle)) {
            titleHeaderHeight += fonts.subtitleFont.getLineMetrics(TEST_STRING, frc).height * 1.3
        }
        val headerRowHeight = Math.round(fonts.headerFont.getLineMetrics(TEST_STRING, frc).height * 1.3).toInt()
        // Reserves one and a half header rows under the title block on the first page.
        titleHeaderHeight += headerRowHeight * 1.5
        val footerHeight = lineHeight * 1.0 // account for footer height
        normalHeaderHeight = headerRows * headerRowHeight + 2
        // Rows per page are the space left after the headers and footer divided by the line
        // height, but never fewer than 5. For example, (720 - 80 - 13) / 13 gives 48.
        numLinesTitlePage = max(
            5.0,
            floor((imgHeight - titleHeaderHeight - footerHeight) / lineHeight).toInt().toDouble()
        ).toInt()
        numLinesNormalPage = max(
            5.0,
            floor((imgHeight - normalHeaderHeight - footerHeight) / lineHeight).toInt().toDouble()
        ).toInt()

        // Counts the pages: with 100 rows, 48 on the title page and 54 per page after it, 52 rows
        // remain, which adds one page for a total of 2.
        var numRows = report.rowCount
        numRows -= numLinesTitlePage
        while (numRows > 0) {
            numPages++
            numRows -= numLinesNormalPage
        }
        g2d.transform = oldTrans
        infoCalculated = true
    }

    /**
     * Shrinks the header font in 0.5-point steps until each title line fits its column width,
     * stopping at 5 points. The size only ever decreases, so the narrowest fit across all columns
     * wins.
     */
    private fun scaleHeaderFont(g2d: Graphics2D) {
        //scale header font to make it fit if it doesn't
        val columnWidths = this.columnWidths ?: return
        var headerFont = fonts.headerFont
        var headerFontSize = headerFont.size2D
        var update = false
        var fm = g2d.getFontMetrics(headerFont)
        headerRows = 1
        for ((colIdx, column) in report.visibleColumns.withIndex()) {
            val headerLines = column.title.split('\n')
            headerRows = max(headerRows, headerLines.size)
            for (lineStr in headerLines) {
                while (fm.stringWidth(lineStr) > columnWidths[colIdx] && headerFontSize > 5.0f) {
                    headerFontSize -= 0.5f
                    headerFont = headerFont.deriveFont(headerFontSize)
                    fm = g2d.getFontMetrics(headerFont)
                    update = true
                }
            }
        }
        if (update) {
            // The reduced size is handed back to the shared fonts only when a shrink happened, so
            // later header drawing can pick it up.
            fonts.updateHeaderFontSize(headerFontSize)
        }
    }
}
