/*
 * Writes a Report2 to an output stream, either as an HTML page or as comma- or tab-delimited text,
 * depending on the ExportFormat given at construction. export writes the UTF-8 byte order mark
 * first when the format calls for it, then hands off to writeDelimitedReport or writeHTMLReport.
 * The delimited path prints an optional title block, a single-line header for each visible column
 * and one line per row. It runs every field through escapeField, whose quoting rules depend on
 * whether the format uses commas or tabs. The HTML path builds the whole page in memory with
 * stringFromReport, using htmlify for text and urlForReferencedObject to turn each cell's
 * referenced object into a link. Format, delimiter and BOM flag are fixed per instance, so one
 * exporter serves one format.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.util.StringUtils
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.ResizingTextArea
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintStream
import java.io.PrintWriter
import java.nio.charset.Charset
import kotlin.math.roundToInt

/**
 * decimalChar is read only to derive thousandsSeparator, and exportCharset applies only in
 * writeDelimitedReport.
 */
class ReportDelimitedExporter(
    private val format: ExportFormat,
    private val decimalChar: Char,
    private val exportCharset: Charset
) {

    /**
     * Picks the opposite grouping mark: '.' gives ',', and every other char, ',' included, gives
     * '.'.
     */
    private val thousandsSeparator: Char = when (decimalChar) {
        '.'  -> ','
        else -> '.'
    }

    private val delimiter: Char = format.delimiter
    private val thousandsSeparatorString: String = "" + thousandsSeparator
    /**
     * True only for COMMA_DELIMITED_WITH_BOM and TAB_DELIMITED_WITH_BOM, and never for HTML.
     */
    private val exportBOM: Boolean = format.shouldWriteBOM()

    ////////////////////////////////////////////////////////////////////

    enum class ExportFormat {
        HTML,
        TABDEL,
        COMMADEL,

        COMMA_DELIMITED_WITH_BOM,
        TAB_DELIMITED_WITH_BOM;

        fun shouldWriteBOM(): Boolean {
            return this == COMMA_DELIMITED_WITH_BOM || this == TAB_DELIMITED_WITH_BOM
        }

        // TAB_DELIMITED_WITH_BOM falls to the else branch and gets "txt", the same as TABDEL.
        val saveFilenameExtension: String
            get() = when (this) {
                HTML          -> "html"
                TABDEL        -> "txt"
                COMMADEL      -> "csv"
                COMMA_DELIMITED_WITH_BOM -> "csv"
                else          -> "txt"
            }

        val delimiter: Char
            get() = when (this) {
                // The space for HTML is never written, because the HTML path does not read
                // delimiter.
                HTML          -> ' '
                TABDEL        -> '\t'
                COMMADEL      -> ','
                COMMA_DELIMITED_WITH_BOM -> ','
                TAB_DELIMITED_WITH_BOM   -> '\t'
            }
    }

    companion object {
        /**
         * export writes these bytes straight to the raw stream before any writer wraps it, so they
         * come ahead of all text.
         */
        private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

        private const val CHAR_DOUBLE_QUOTE = '"'
        private const val CHAR_NEWLINE = '\n'
        private const val CHAR_RETURN = '\r'
        private const val CHAR_COMMA = ','
        private const val CHAR_TAB = '\t'

        private const val ESCAPED_QUOTES = "\"\""

        /**
         * Any of these chars in a field makes escapeField quote it; this set checks for commas,
         * while the tab set below checks for tabs.
         */
        private val CSV_DELIM_DETECT_CHARS = listOf(CHAR_NEWLINE, CHAR_RETURN, CHAR_DOUBLE_QUOTE, CHAR_COMMA)
        private val TAB_DELIM_DETECT_CHARS = listOf(CHAR_NEWLINE, CHAR_RETURN, CHAR_DOUBLE_QUOTE, CHAR_TAB)
    }

    ////////////////////////////////////////////////////////////////////


    @Throws(Exception::class)
    fun export(
        reportToExport: Report2,
        outStream: OutputStream,
        omitTitles: Boolean = false
    ) {

        if (exportBOM) {
            outStream.write(UTF8_BOM)
        }

        // Every format other than HTML, including the two BOM formats, takes the delimited path.
        if (format == ExportFormat.HTML) {
            writeHTMLReport(reportToExport, outStream, omitTitles)
        } else {
            writeDelimitedReport(reportToExport, outStream, omitTitles)
        }
    }

    // comma/tab delimited
    private fun writeDelimitedReport(
        reportToExport: Report2,
        outStream: OutputStream,
        omitTitles: Boolean = false
    ) {
        // Text is encoded with exportCharset through this writer. The writer buffers, so the flush
        // at the end is what pushes the last lines out, and the caller's stream is left open.
        val streamWriter = OutputStreamWriter(outStream, exportCharset)
        val out = PrintWriter(streamWriter)

        // print header
        if (!omitTitles) {
            val title = reportToExport.title
            // A null or blank title still prints an empty line, so the header block always has
            // three lines when titles are shown.
            out.println(escapeField(if (title.isNullOrBlank()) "" else title))

            val subTitle = reportToExport.subTitle
            out.println(escapeField(if (subTitle.isNullOrBlank()) "" else subTitle))
            // This blank line separates the title block from the column header row.
            out.println("")
        }

        // print column titles
        reportToExport.visibleColumns.forEachIndexed { index, column ->
            if (index != 0) {
                out.print(delimiter)
            }

            // make a 2-line header (if there are two lines in the column headers) into a single-line name for a spreadsheet
            val columnName = column.title
            var headerResult = columnName

            if (columnName.contains("\n")) {
                // Trailing empty pieces are dropped, and only the first two remaining pieces are
                // used; any further pieces are ignored.
                val lines = columnName.split(ResizingTextArea.LINEEND_REGEX.toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                if (lines.size > 1) {
                    // A blank first line with text on the second keeps the second, and the reverse
                    // keeps the first. Otherwise both are joined with an underscore, so lines
                    // "Net" and "Worth" give "Net_Worth".
                    headerResult = when {
                        StringUtils.isBlank(lines[0]) && !StringUtils.isBlank(lines[1]) -> {
                            lines[1]
                        }

                        !StringUtils.isBlank(lines[0]) && StringUtils.isBlank(lines[1]) -> {
                            lines[0]
                        }

                        else -> {
                            lines[0] + "_" + lines[1]
                        }
                    }
                }
            }

            out.print(escapeField(headerResult))
        }

        out.println("") // new line after column titles

        // write each row of data
        reportToExport.allRows.forEach { row ->
            // write non null cells
            row.visibleCells.forEachIndexed { i, cell ->
                if (i != 0) {
                    out.print(delimiter) // if not the first print a delimiter
                }
                // A null cell text becomes an empty field, so each cell still takes exactly one
                // field slot.
                val text = cell.getText() ?: ""
                out.print(escapeField(text))
            }

            // after non null cells pad with empty cells
            if (row.visibleCells.isNotEmpty()) {
                // Pads short rows out to the visible column count, so 5 columns and 3 cells add 2
                // delimiters. A row with no visible cells gets no padding and prints as an empty
                // line, and extra cells make the range empty.
                for (i in 0 until reportToExport.visibleColumns.size - row.visibleCells.size) {
                    out.print(delimiter)
                }
            }


            out.println("") // new line after row data
        }

        out.flush()
    }

    private fun writeHTMLReport(
        report: Report2,
        outStream: OutputStream,
        omitTitles: Boolean = false
    ) {
        // Report text goes through htmlify, which rewrites chars outside printable ASCII as
        // numeric references, so titles and cell text reach this stream as ASCII.
        val out = PrintStream(outStream)
        out.println()
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">")
        out.print(stringFromReport(report, omitTitles))
    }

    private fun stringFromReport(
        report: Report2,
        omitTitles: Boolean = false
    ): String {
        // Uses the printable color palette but the screen font set, and only the normal font's
        // size is read, for the body font-size below.
        val colors = MDColors.getPrintableColors()
        val reportFonts = ReportFonts.getScreenFonts()

        val sb = StringBuilder()
        val fgColor = AwtUtil.hexStringForColor(colors.defaultTextForeground)
        val bgColor = AwtUtil.hexStringForColor(colors.defaultBackground)
        sb.append("<html><head>\n")
        sb.append("   <meta name=\"GENERATOR\" CONTENT=\"Pelnovia\">\n")
        sb.append("   <title>Pelnovia Report</title>\n")
        sb.append("<style type=\"text/css\">\n")
        sb.append("  body {\n")
        sb.append("    background-color: #").append(bgColor).append(";\n")
        sb.append("    color: #").append(fgColor).append(";\n")
        sb.append("    padding: 0pt 0pt;")
        sb.append("    border: 0px solid black;\n")
        sb.append("    font-family: sans-serif;\n")
        // Body text is 90% of the normal font size, rounded, so a 13pt font gives 11.7 and is
        // written as 12pt.
        sb.append("    font-size: " + (reportFonts.getNormalFont().size2D * 0.9).roundToInt() + "pt;\n")
        sb.append("    margin: 0px;\n")
        sb.append("  }\n")
        sb.append("  table {\n")
        sb.append("    padding: 0px 0px;\n")
        sb.append("    border: 0px solid black;\n")
        sb.append("    margin: 0px;\n")
        sb.append("  }\n")
        sb.append("  tr {\n")
        sb.append("    padding: 0px 0px;\n")
        sb.append("    border: 0px solid black;\n")
        sb.append("    margin: 0px;\n")
        sb.append("  }\n")
        sb.append("  th {\n")
        sb.append("    padding: 4px 8px;\n")
        sb.append("    border: 0px solid black;\n")
        // Sticky headers keep the column titles in view while the table scrolls.
        sb.append("    position: sticky;\n")
        sb.append("    top: 0;")
        sb.append("    margin: 0px;\n")
        sb.append("  }\n")
        sb.append("  td {\n")
        sb.append("    padding: 4px 8px;\n")
        sb.append("    border: 0px solid black;\n")
        sb.append("    margin: 0px;\n")
        sb.append("  }\n")
        sb.append("  a {\n")
        sb.append("    text-decoration: none;\n")
        sb.append("    color: #").append(fgColor).append(";\n")
        sb.append("  }\n")
        sb.append("</style>\n")
        sb.append("</head>\n")
        sb.append("<body>")

        if (!omitTitles) {
            sb.append("<CENTER>\n")
            sb.append("  <H1>").append(htmlify(report.title)).append("</H1>\n")
            sb.append("  <H3>").append(htmlify(report.subTitle)).append("</H3>\n")
            sb.append("</CENTER>\n<br/>\n")
        }

        sb.append("<table width=\"100%\" cellspacing=\"0\" border=\"0\">")
        sb.append("<tr border=\"0\">\n")
        for (column in report.visibleColumns) {
            sb.append(" <th bgcolor=\"#").append(AwtUtil.hexStringForColor(colors.headerBG)).append("\" ")
            sb.append(" border=\"0\" align=\"CENTER\">").append(htmlify(column.title)).append("</th>\n")
        }
        sb.append(" </tr>\n")

        // rowIndex drives both the alternating shade and the getReferenceObject lookup for each
        // cell. Even rows, starting at row 0, get registerBG1 and odd rows get registerBG2.
        for (rowIndex in report.getAllRows().indices) {
            val row = report.getAllRows().get(rowIndex)
            val rowShade = if (rowIndex % 2 == 0) {
                AwtUtil.hexStringForColor(colors.registerBG1)
            } else {
                AwtUtil.hexStringForColor(colors.registerBG2)
            }
            sb.append(" <tr bgcolor=\"#").append(rowShade).append("\">")

            for (cell in row.visibleCells) {
                val sval = cell.getText() ?: ""
                // The row's referenced object for this cell's column becomes the link target, and
                // a null object means no link.
                val referenceURL = urlForReferencedObject(report.getReferenceObject(rowIndex, cell.getColumn().getColumnID()) )
                val alignment = getHtmlValue(cell.getAlignment())
                // Subtotals get a thin rule above the cell and grand totals a thicker one, while
                // other cells get no style attribute.
                val styleAttribute = when (cell.getTotal()) {
                    CellStyle.Total.SUBTOTAL -> " style='border-top: 0.5pt black solid;'"
                    CellStyle.Total.GRAND -> " style='border-top: 1pt black solid;'"
                    else -> ""
                }
                val htmlColor = getHtmlValue(cell.getColor())

                sb.append("  <td").append(styleAttribute).append(" align=\"").append(alignment).append("\">")
                // getHtmlValue can yield null for the color, and in that case no font tag is
                // opened or closed.
                if (htmlColor != null) {
                    sb.append("<font color=\"#").append(htmlColor).append("\">")
                }

                val bold = cell.getStyle() == CellStyle.Style.BOLD
                if (bold) {
                    sb.append("<b>")
                }

                if (referenceURL != null) {
                    sb.append("<a href=\"").append(referenceURL).append("\">")
                }
                sb.append(htmlify(sval))

                // Tags open as font, b, a and close in reverse order, so they nest correctly.
                if (referenceURL != null) {
                    sb.append("</a>")
                }
                if (bold) {
                    sb.append("</b>")
                }
                if (htmlColor != null) {
                    sb.append("</font>")
                }
                sb.append("</td>\n")
            }
            sb.append(" </tr>\n")
        }

        sb.append("</table>")
        sb.append("</body>")
        sb.append("</html>")

        return sb.toString()
    }

    // Returns a URL string for the passed object:
    // an x-pelnovia URL if it's a Syncable item
    // its string form for any other object
    // null if the object is null
    private fun urlForReferencedObject(obj: Any?): String? {
        if (obj == null) {
            return null
        }
        if (obj is PelnoviaSyncableItem) {
            return URLUtil.getPelnoviaURL("showobj", mapOf(Pair("id", obj.getUUID())))
        }
        return obj.toString()
    }

    /**
     * Null becomes an empty field, and blank text is returned as it is, unquoted.
     */
    private fun escapeField(str: Any?): String {
        if (str == null) {
            return ""
        }

        val s = str.toString()

        if (s.isBlank()) {
            return s
        }

        // Comma formats look for commas, and every other format looks for tabs; only the delimited
        // path calls this method. So a comma inside a tab-delimited field is left unquoted.
        val detectChars = if (format == ExportFormat.COMMADEL || format == ExportFormat.COMMA_DELIMITED_WITH_BOM) {
            CSV_DELIM_DETECT_CHARS
        } else {
            TAB_DELIM_DETECT_CHARS
        }

        // we detect what to check for if delimiters appear in the string
        val detectedChars = detectChars.filter {
            s.contains(it)
        }

        // if none is found no need to escape the field
        if (detectedChars.isEmpty()) {
            return s
        }

        // For a comma format, the text say "hi", ok contains a quote and a comma. It is wrapped in
        // quotes and its inner quotes are doubled, giving "say ""hi"", ok".
        val sb = StringBuilder()
        sb.append(CHAR_DOUBLE_QUOTE)

        // if there are double quotes in the field you need to escape them
        if (detectedChars.contains(CHAR_DOUBLE_QUOTE)) {
            s.forEach {
                if (it == CHAR_DOUBLE_QUOTE) {
                    sb.append(ESCAPED_QUOTES)
                } else {
                    sb.append(it)
                }
            }
        } else {
            sb.append(s)
        }

        sb.append(CHAR_DOUBLE_QUOTE)
        return sb.toString()
    }

    /**
     * Spaces become &nbsp; so runs of spaces survive in HTML. Chars outside printable ASCII become
     * numeric references, for example 'é' (code 233) becomes &#233;.
     */
    private fun htmlify(str: String): String {
        // Edits happen in place, and the loop re-reads sb.length on each pass, so it follows the
        // buffer as it grows.
        val sb = StringBuffer(str)

        var i = 0
        while (i < sb.length) {
            val ch = sb.get(i)
            if (ch == ' ') {
                sb.setCharAt(i, '&')
                sb.insert(i + 1, "nbsp;")
                // The index skips the inserted text. Along with the i++ below, this steps past all
                // 6 chars of "&nbsp;".
                i += 5
            } else if (ch == '<') {
                sb.setCharAt(i, '&')
                sb.insert(i + 1, "lt;")
                // Together with the i++ below, this steps past the 4 chars of "&lt;", and the same
                // holds for "&gt;".
                i += 3
            } else if (ch == '>') {
                sb.setCharAt(i, '&')
                sb.insert(i + 1, "gt;")
                i += 3
            } else if ((ch < ' ') || (ch > '~')) {
                sb.setCharAt(i, '&')
                val encoded = "#" + ch.code + ";"
                sb.insert(i + 1, encoded)
                // A tab (code 9) gives "#9;" of length 3, so with the i++ the index moves past all
                // 4 chars of "&#9;".
                i += encoded.length
            }
            i++
        }

        return sb.toString()
    }
}
