/*
 * Writes a report to a byte stream either as a standalone HTML page or as delimited text. The
 * constructor fixes the format, the decimal mark and the text charset, and the derived fields
 * below are computed once from them. export writes any byte order mark straight to the stream and
 * then hands the report to one writer. The delimited writer passes every header and cell through
 * escape, and the HTML writer passes text through htmlify and turns cell references into links.
 * Both writers read the report's visible columns first and then every row's visible cells, so both
 * expect each row to hold one visible cell per visible column.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.SplitTxn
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

/**
 * Exports a Report2 as HTML or as tab or comma-delimited text.
 */
class ReportDelimitedExporter(private val format: ExportFormat, private val decimalChar: Char, private val exportCharset: Charset) {

    /**
     * Selects both the writer and the separator: HTML uses the page builder, and the other four
     * constants share the delimited writer and differ only in separator and byte order mark.
     */
    enum class ExportFormat {
        HTML, TABDEL, COMMADEL, COMMA_DELIMITED_WITH_BOM, TAB_DELIMITED_WITH_BOM;

        /**
         * True only for the two WITH_BOM constants; the plain TABDEL and COMMADEL never get a
         * mark.
         */
        fun shouldWriteBOM(): Boolean {
            return this == COMMA_DELIMITED_WITH_BOM || this == TAB_DELIMITED_WITH_BOM
        }
        
        /**
         * The space for HTML is never used, because escape runs only on the delimited path.
         */
        val delimiter: Char
        get() {
            return when(this) {
                HTML -> ' '
                TABDEL, TAB_DELIMITED_WITH_BOM -> '\t'
                COMMADEL, COMMA_DELIMITED_WITH_BOM -> ','
            }

        }

        /**
         * Both tab-separated constants fall through to "txt".
         */
        fun getSaveFilenameExtension(): String {
            return when(this) {
                HTML -> "html"
                COMMADEL, COMMA_DELIMITED_WITH_BOM -> "csv"
                else -> "txt"
            }
        }
    }

    /**
     * Grouping mark is whichever of '.' and ',' is not the decimal mark, so a decimal ',' gives
     * '.' and a decimal '.' gives ','.
     */
    private val thousandsSeparator = if (this.decimalChar == '.') ',' else '.'
    private val delimiter = this.format.delimiter
    private val thousandsSeparatorString = this.thousandsSeparator.toString()
    private val exportBOM = format.shouldWriteBOM()


    /**
     * Stream ownership stays with the caller: neither path closes outStream.
     */
    @Throws(Exception::class)
    fun export(reportToExport: Report2, outStream: OutputStream) {
        if (exportBOM) {
            // The mark goes out as raw bytes before any writer wraps the stream, so it always
            // comes before the first encoded character.
            outStream.write(UTF8_BOM)
        }
        if (this.format === ExportFormat.HTML) {
            writeHTMLReport(reportToExport, outStream)
        } else {
            writeDelimitedReport(reportToExport, outStream)
        }
    }



    private fun writeDelimitedReport(reportToExport: Report2, outStream: OutputStream) {
        val streamWriter = OutputStreamWriter(outStream, exportCharset)
        val out = PrintWriter(streamWriter)
        // A blank title or subtitle still produces an empty line, so the header row always starts
        // on the fourth line.
        out.println(if (!reportToExport.title.isBlank()) reportToExport.title else "")
        out.println(if (!reportToExport.subTitle.isBlank()) reportToExport.subTitle else "")
        out.println("")

        var colNum = 0
        for (col in reportToExport.visibleColumns) {
            // Delimiter goes before every column except the first, so no line ends with a trailing
            // delimiter.
            if (colNum++ != 0) {
                out.print(this.delimiter)
            }
            val columnName: String = col.title
            var headerResult = columnName
            if (columnName.contains("\n")) {
                val parts = columnName.split(ResizingTextArea.LINEEND_REGEX.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Only the first two lines of a multi-line title are used: "Amount\nUSD" becomes
                // "Amount_USD", a blank first line keeps only the second, and a blank second line
                // keeps only the first. If the split gives one part, the raw title is kept and
                // escape turns its line break into the two characters \n.
                if (parts.size > 1) {
                    headerResult = if (StringUtils.isBlank(parts[0]) && !StringUtils.isBlank(parts[1])) {
                        parts[1]
                    } else {
                        if (!StringUtils.isBlank(parts[0]) && StringUtils.isBlank(parts[1])) parts[0] else parts[0] + "_" + parts[1]
                    }
                }
            }
            out.print(this.escape(headerResult))
        }
        out.println("")
        for (r in reportToExport.allRows) {
            val visCells = r.visibleCells
            colNum = 0
            for (c in visCells) {
                if (colNum++ != 0) {
                    out.print(this.delimiter)
                }
                // Null cell text is written as an empty field, so the row keeps its column count.
                var s: String? = c.text
                if (s == null) {
                    s = ""
                }
                out.print(this.escape(s))
            }
            out.println("")
        }
        // Flush pushes the characters buffered in the OutputStreamWriter into outStream; the
        // writer is not closed, so outStream stays open.
        out.flush()
    }


    private fun writeHTMLReport(report: Report2, outStream: OutputStream) {
        val out = PrintStream(outStream)
        out.println()
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional\">")
        // Whole page is built in memory first, then printed after a blank line and the doctype.
        out.print(stringFromReport(report))
    }


    private fun stringFromReport(report: Report2): String {
        val printColor: MDColors = MDColors.getPrintableColors()
        val reportFonts = ReportFonts.getScreenFonts()
        val sb = StringBuilder()
        val defaultTextForeground = AwtUtil.hexStringForColor(printColor.defaultTextForeground)
        sb.append("<html><head>\n")
        sb.append("   <meta name=\"GENERATOR\" CONTENT=\"Pelnovia\">\n")
        sb.append("   <title>Pelnovia Report</title>\n")
        sb.append("<style type=\"text/css\">\n")
        sb.append("  body {\n")
        sb.append("    background-color: #")
            .append(AwtUtil.hexStringForColor(printColor.defaultBackground)).append(";\n")
        sb.append("    color: #").append(defaultTextForeground).append(";\n")
        sb.append("    padding: 0pt 0pt;")
        sb.append("    border: 0px solid black;\n")
        sb.append("    font-family: sans-serif;\n")
        // Body text is 90% of the normal screen font, rounded: a 12pt font gives 10.8, written as
        // 11pt.
        sb.append("    font-size: " + Math.round(reportFonts.normalFont.getSize2D() * 0.9) + "pt;\n")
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
        // Sticky headers stay at the top of the window while the table scrolls.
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
        sb.append("    color: #").append(defaultTextForeground).append(";\n")
        sb.append("  }\n")
        sb.append("</style>\n")
        sb.append("</head>\n")
        sb.append("<body>")
        sb.append("<CENTER>\n")
        sb.append("  <H1>").append(htmlify(report.title)).append("</H1>\n")
        sb.append("  <H3>").append(htmlify(report.subTitle)).append("</H3>\n")
        sb.append("</CENTER>\n<br/>\n")
        sb.append("<table width=\"100%\" cellspacing=\"0\" border=\"0\">")
        sb.append("<tr border=\"0\">\n")
        for (rcd in report.visibleColumns) {
            sb.append(" <th bgcolor=\"#")
                .append(AwtUtil.hexStringForColor(printColor.headerBG))
                .append("\" ")
            sb.append(" border=\"0\" align=\"CENTER\">")
                .append(htmlify(rcd.title))
                .append("</th>\n")
        }
        sb.append(" </tr>\n")
        var rowNum = 0
        for (row in report.allRows) {
            // Rows alternate between the two register colors; rowNum is tested before it is
            // incremented, so the first row gets registerBG1.
            sb.append(" <tr bgcolor=\"#")
                .append(
                    AwtUtil.hexStringForColor(
                        if (rowNum++ % 2 == 0) printColor.registerBG1 else printColor.registerBG2
                    )
                )
                .append("\">")
            for (cell in row.visibleCells) {
                var sval = cell.text
                if (sval == null) {
                    sval = ""
                }
                val referenceURL = urlForReferencedObject(cell.reference)
                val alignment = getHtmlValue(cell.alignment)
                // Subtotal cells get a half-point rule above them and grand totals a one-point
                // rule; any other value adds no style attribute.
                val styleAttribute = when (cell.total) {
                    CellStyle.Total.SUBTOTAL -> " style='border-top: 0.5pt black solid;'"
                    CellStyle.Total.GRAND -> " style='border-top: 1pt black solid;'"
                    else -> ""
                }

                // start collecting the cell's contents
                val htmlColor = getHtmlValue(cell.color)
                sb.append("  <td")
                    .append(styleAttribute)
                    .append(" align=\"")
                    .append(alignment)
                    .append("\">")
                // A null color means no font tag, so the cell takes the body text color.
                if (htmlColor != null) {
                    sb.append("<font color=\"#").append(htmlColor).append("\">")
                }
                val boldText = (cell.style === CellStyle.Style.BOLD)
                if (boldText) {
                    sb.append("<b>")
                }
                // Tags nest as font, then bold, then link, and are closed in reverse order below
                // so the markup stays well nested.
                if (referenceURL != null) {
                    sb.append("<a href=\"").append(referenceURL).append("\">")
                }
                sb.append(htmlify(sval))
                if (referenceURL != null) {
                    sb.append("</a>")
                }
                if (boldText) {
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

    /**
     * Null gives no link. A String is used as the URL unchanged. A split is replaced by its parent
     * transaction, so the link opens the whole transaction. A syncable item becomes a "showobj"
     * URL carrying its UUID as id, and any other object falls back to its toString.
     */
    private fun urlForReferencedObject(refObject: Any?): String? {
        if (refObject == null) return null
        var theObj = refObject
        if (theObj is String) return theObj
        if (theObj is SplitTxn) theObj = ((theObj as SplitTxn).getParentTxn())
        if (theObj is PelnoviaSyncableItem) {
            val syncItem = theObj as PelnoviaSyncableItem
            val refID = syncItem.getUUID()
            return URLUtil.getPelnoviaURL("showobj", mapOf(Pair("id", refID)))
        }
        return refObject.toString()
    }

    /**
     * Keeps the delimiter out of cell text. If the decimal character is the delimiter, grouping
     * marks are dropped and the decimal becomes the other mark: "1.234,56" in comma output becomes
     * "1234.56". If the grouping mark is the delimiter, it is dropped: "1,234.56" becomes
     * "1234.56". Neither result contains the delimiter; line breaks are still escaped below.
     */
    private fun escape(str: String): String {
        var text = str
        // Decimal mark equals the delimiter, so grouping marks go first and the decimal is then
        // swapped; in the other order the swapped decimal would be deleted too.
        if (this.decimalChar == this.delimiter) {
            text = str
                .replace(thousandsSeparatorString, "")
                .replace(this.decimalChar, this.thousandsSeparator)
        } else if (this.thousandsSeparator == this.delimiter) {
            text = str.replace(thousandsSeparatorString, "")
        }
        // Scan only runs when something needs replacing; otherwise the text is returned as is.
        if (text.indexOf(this.delimiter, 0, false) >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            val sb = StringBuilder(text)
            val i = text.iterator()
            // position in sb, which grows as line breaks are escaped
            var z = 0
            // i walks the original text while z indexes sb. Each line break grows sb by one, so z
            // takes an extra step: "a\nb" becomes "a\\nb", and after the break z is 3 while the
            // iterator is at 'b'.
            while (i.hasNext()) {
                val ch = i.nextChar()
                if (ch == this.delimiter) {
                    // Any delimiter left in the text, such as a comma in a name, becomes a space.
                    sb.setCharAt(z, ' ')
                } else if (ch == '\n') {
                    sb.setCharAt(z, '\\')
                    sb.insert(z + 1, "n")
                    z++
                } else if (ch == '\r') {
                    sb.setCharAt(z, '\\')
                    sb.insert(z + 1, "r")
                    z++
                }
                z++
            }
            return sb.toString()
        }
        return text
    }

    /**
     * Spaces become &nbsp; so runs of spaces keep their width. Characters outside printable ASCII
     * become numeric references: 'é' becomes "&#233;" and a line break becomes "&#10;".
     */
    private fun htmlify(str: String): String {
        // Buffer grows as entities are inserted, so the loop rereads its length each pass instead
        // of using the original length.
        val stringBuffer = StringBuffer(str)
        var i = 0
        while (i < stringBuffer.length) {
            val ch = stringBuffer[i]
            if (ch == ' ') {
                stringBuffer.setCharAt(i, '&')
                stringBuffer.insert(i + 1, "nbsp;")
                // i moves past the five inserted characters, and the shared i++ below then moves
                // past the '&' itself, six in all.
                i += 5
            } else if (ch == '<') {
                stringBuffer.setCharAt(i, '&')
                stringBuffer.insert(i + 1, "lt;")
                i += 3
            } else if (ch == '>') {
                stringBuffer.setCharAt(i, '&')
                stringBuffer.insert(i + 1, "gt;")
                i += 3
            } else if (ch < ' ' || ch > '~') {
                stringBuffer.setCharAt(i, '&')
                val str2 = '#'.toString() + ch.code + ';'.toString()
                stringBuffer.insert(i + 1, str2)
                i += str2.length
            }
            i++
        }
        return stringBuffer.toString()
    }

    companion object {
        /**
         * Byte order mark for the WITH_BOM formats, written as raw bytes whatever exportCharset
         * is.
         */
        private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    }
}
