/*
 * Shows a Report as a generated HTML table in a read-only editor pane, under two editable header
 * fields that hold the report's title and subtitle. setReport stores the report, copies its titles
 * into the fields and rebuilds the whole page from the report's columns and rows, using the
 * current screen fonts and color scheme. Edits in the fields flow back into the stored report
 * through a document listener. While shown, the panel listens to user preferences and reloads
 * fonts on each change, and it hands clicked links to the main application's showURL.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.pelnovia.apps.md.controller.PreferencesListener
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.controller.UserPreferences
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC

import java.awt.GridBagLayout
import java.awt.Rectangle
import java.util.Map

import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent

class HTMLReportViewer(private val mdGUI: PelnoviaGUI) : JPanel(GridBagLayout()), PreferencesListener {
    private val colors: MDColors = mdGUI.colors
    private val titleLabel: JTextField
    private val dateLabel: JTextField
    private val reportPane: JEditorPane
    private val scrollPane: JScrollPane
    /**
     * Starts as a placeholder built in init and is replaced by setReport; the header fields'
     * listener writes into whichever report is current.
     */
    private var report: Report
    /**
     * Null until updateFonts runs, which init does through preferencesUpdated before any HTML is
     * built; stringFromReport relies on that with !!.
     */
    private var reportFonts: ReportFonts? = null
    var isLandscape: Boolean = false
    var isDataExportMode = false
    init {
        val prefs: UserPreferences = mdGUI.main.preferences
        prefs.addListener(this)
        background = colors.defaultBackground
        report = Report(arrayOf(""))
        reportPane = JEditorPane("text/html", "")
        reportPane.setBackground(colors.defaultBackground)
        reportPane.isEditable = false
        reportPane.addHyperlinkListener { e: HyperlinkEvent -> handleLinkClick(e) }
        val headerPanel = JPanel(GridBagLayout())
        headerPanel.setBackground(colors.headerBG)
        scrollPane = JScrollPane(reportPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
        scrollPane.background = colors.defaultBackground
        scrollPane.border = BorderFactory.createEmptyBorder()

        add(headerPanel, GridC.getc(0,0).wx(1f).fillboth())
        add(scrollPane, GridC.getc(0,1).wxy(1f,1f).colspan(2).fillboth())

        // Copies user edits in either header field into the current report's title or subtitle.
        // changedUpdate reports only attribute changes, not text, so it is ignored.
        val fieldListener: DocumentListener = object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) {
                if (e.document === titleLabel.document) {
                    report.title = titleLabel.text
                } else if (e.document === dateLabel.document) {
                    report.subTitle = dateLabel.text
                }
            }

            override fun removeUpdate(e: DocumentEvent) {
                if (e.document === titleLabel.document) {
                    report.title = titleLabel.text
                } else if (e.document === dateLabel.document) {
                    report.subTitle = dateLabel.text
                }
            }

            override fun changedUpdate(e: DocumentEvent?) {}
        }

        titleLabel = JTextField("")
        titleLabel.setBorder(null)
        titleLabel.setOpaque(false)
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER)
        titleLabel.setBackground(null)

        dateLabel = JTextField("")
        dateLabel.setBorder(null)
        dateLabel.setOpaque(false)
        dateLabel.setHorizontalAlignment(SwingConstants.CENTER)
        dateLabel.setBackground(null)

        // Must come after both fields are created, since updateFonts sets their fonts, and before
        // any rendering, which needs reportFonts.
        preferencesUpdated()
        headerPanel.add(titleLabel, GridC.getc(0,0).wx(1f).fillx().insets(6,10,0,10))
        headerPanel.add(dateLabel, GridC.getc(0,1).wx(1f).fillx().insets(4,10,10,10))

        titleLabel.document.addDocumentListener(fieldListener)
        dateLabel.document.addDocumentListener(fieldListener)
    }

    private fun handleLinkClick(e: HyperlinkEvent) {
        // Only a click (ACTIVATED) opens a link; hover enter and exit events are ignored.
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            val url = e.url
            // getURL is null when the href cannot be parsed as a URL, so the raw href text from
            // the description is passed on instead.
            val urlStr = url?.toString() ?: e.description
            mdGUI.main.showURL(urlStr)
        }
    }

    fun setReport(report: Report) {
        // Assigned before the field texts change, so the document listener writes those same
        // titles back into the new report and not the old one.
        this.report = report
        this.titleLabel.text = report.title
        this.dateLabel.text = report.subTitle

        val reportHTML = stringFromReport()
        reportPane.contentType = "text/html"
        reportPane.text = reportHTML
        // Deferred to a later event-queue turn so the scroll happens after the new text has been
        // laid out.
        SwingUtilities.invokeLater {
            // scroll to the top-left corner
            reportPane.scrollRectToVisible(Rectangle(0, 0, 10, 10))
        }
    }

    /**
     * Builds a full HTML page: a style block using colors from the scheme and a body font scaled
     * from the normal report font, then one table with a header row of column names and one row
     * per report row.
     */
    private fun stringFromReport() : String {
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
        // For a 12pt normal font, 12 × 0.9 = 10.8, which rounds to 11pt.
        sb.append("    font-size: " + Math.round(reportFonts!!.getNormalFont().size2D * 0.9) + "pt;\n")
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
        sb.append("<table width=\"100%\" cellspacing=\"0\" border=\"0\">")
        sb.append("<tr border=\"0\">\n")
        for (i in 0..<report.columnCount) {
            sb.append(" <th bgcolor=\"#").append(AwtUtil.hexStringForColor(colors.headerBG)).append("\" ")
            sb.append(" border=\"0\" align=\"CENTER\">").append(htmlify(report.getColumnName(i))).append("</th>\n")
        }
        sb.append(" </tr>\n")
        for (r in 0..<report.rowCount) {
            // Even rows, starting with row 0, use registerBG1 and odd rows use registerBG2, which
            // gives alternating stripes.
            val rowBG = if (r % 2 == 0) colors.registerBG1  else colors.registerBG2
            sb.append(" <tr bgcolor=\"#").append(AwtUtil.hexStringForColor(rowBG)).append("\">")
            val row = report.getRow(r)
            for (c in 0..<report.columnCount) {
                val sval = row.getLabel(c)
                // The link depends only on the row's reference, so when it is non-null every cell
                // of that row is wrapped in the same link.
                val referenceURL = urlForReferencedObject(row.getReference())
                var styleAttribute = ""
                // Alignment code 4 gives CENTER, 2 gives RIGHT, and any other value gives LEFT.
                val alignment = when (row.getAlignment(c).toInt()) {
                    4 -> "CENTER"
                    2 -> "RIGHT"
                    else -> "LEFT"
                }
                val total = row.getTotal(c)
                // Total codes other than 1 and 2 leave the cell without a top border.
                if (total.toInt() == 1) {
                    styleAttribute = " style='border-top: 0.5pt black solid;'" //single line
                } else if (total.toInt() == 2) {
                    styleAttribute = " style='border-top: 1pt black solid;'" //double line
                }
                val color = row.getColor(c)
                // Color codes 2, 4 and 5 pick the red, blue and secondary text colors; any other
                // code uses the default text color.
                val color1 = when(color.toInt()) {
                    2 -> AwtUtil.hexStringForColor(colors.reportRedFG)
                    4 -> AwtUtil.hexStringForColor(colors.reportBlueFG)
                    5 -> AwtUtil.hexStringForColor(colors.secondaryTextFG)
                    else -> AwtUtil.hexStringForColor(colors.defaultTextForeground)
                }
                sb.append("  <td").append(styleAttribute).append(" align=\"").append(alignment).append("\">")
                sb.append("<font color=\"#").append(color1).append("\">")
                // Only style code 2 makes the cell bold. The tags nest as font, bold and link, so
                // they close in reverse order below.
                val bold = row.getStyle(c).toInt() == 2
                if (bold) sb.append("<b>")
                if (referenceURL != null) sb.append("<a href=\"").append(referenceURL).append("\">")
                // Cell text goes through htmlify, so characters such as < show as text rather than
                // being read as markup.
                sb.append(htmlify(sval))
                if (referenceURL != null) sb.append("</a>")
                if (bold) sb.append("</b>")
                sb.append("</font>")
                sb.append("</td>\n") }
            sb.append(" </tr>\n")
        }
        sb.append("</table>")
        sb.append("</body>")
        sb.append("</html>")
        return sb.toString()
    }

    /**
     * Turns a row's reference into a link target. Null gives no link, a String is used as given, a
     * syncable item becomes a showobj URL with its UUID as id, and any other object uses its
     * toString.
     */
    private fun urlForReferencedObject(reference: Any?) : String? {
        if (reference == null) {
            return null
        }
        if (reference is String) {
            return reference
        } else if (reference is PelnoviaSyncableItem) {
            return URLUtil.getPelnoviaURL("showobj", Map.of("id", reference.getUUID()))
        }
        return reference.toString()
    }

    fun getReport() : Report {
        return report
    }

    /**
     * Removing before adding keeps a single registration, whether the one from init or an earlier
     * one is still in place. Fonts are refreshed because preferences may have changed while the
     * panel was detached.
     */
    override fun addNotify() {
        super.addNotify()
        val prefs: UserPreferences = mdGUI.main.preferences
        prefs.removeListener(this)
        prefs.addListener(this)
        preferencesUpdated()
    }

    override fun removeNotify() {
        // Unregistering here stops font updates to a viewer that is no longer on screen.
        mdGUI.main.preferences.removeListener(this)
        super.removeNotify()
    }

    override fun preferencesUpdated() {
        updateFonts()
        validate()
    }

    /**
     * Only the header fields get fonts directly; the report body picks up the new size the next
     * time stringFromReport runs, which happens only in setReport.
     */
    private fun updateFonts()  {
        reportFonts = ReportFonts.getScreenFonts()
        dateLabel.setFont(reportFonts!!.getSubtitleFont())
        titleLabel.setFont(reportFonts!!.getTitleFont())
    }

    // Provide a reasonable conversion of raw String into HTML
    private fun htmlify(str: String) : String {
        // Text that is empty, or holds only control or space characters, becomes one &nbsp; so the
        // cell keeps its height.
        if (str.trim { it <= ' ' }.isEmpty()) {
            return "&nbsp;"
        }
        val sb = StringBuilder(str)
        var i = 0
        // Escapes in place and moves i past each inserted entity. For "a b", the space at 1
        // becomes "&nbsp;", and i reaches 7 at the 'b'.
        while (i < sb.length) {
            val ch = sb[i]
            when(ch) {
                ' ' -> {
                    sb.setCharAt(i, '&')
                    sb.insert(++i, "nbsp;")
                    i += 4
                }
                '<' -> {
                    // For "x<y", the '<' at 1 becomes "&lt;", and i reaches 5 at the 'y'.
                    sb.setCharAt(i, '&')
                    sb.insert(++i, "lt;")
                    i += 2
                }
                '>' -> {
                    sb.setCharAt(i, '&')
                    sb.insert(++i, "gt;")
                    i += 2
                }
                '&' -> {
                    // The '&' is already the first character of "&amp;", so only "amp;" is
                    // inserted: "a&b" becomes "a&amp;b", and i moves to the 'b' at 6.
                    sb.insert(++i, "amp;")
                    i += 3
                }
            }
            ++i
        }
        return sb.toString()
    }
}
