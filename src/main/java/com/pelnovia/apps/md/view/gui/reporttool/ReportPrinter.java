/*
 * Prints a Report as a sequence of pages, one printPage call per page index, through the
 * MDPrintable interface. The first call runs calculateInfo, which caches fonts, line height, rows
 * per page and column pixel widths from that call's Graphics and page size. Page 0 carries the
 * title, the optional subtitle and a header row. Each later page repeats only the header row. Rows
 * are drawn in striped bands with per-cell rules, style, color and alignment, and each call
 * reports whether rows remain.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class ReportPrinter implements MDPrintable {

    private PelnoviaGUI mdGUI;
    private MDColors colors;
    private Report report;
    private Font titleFont = null, dateFont = null, headerFont = null;
    private Font boldFont = null, normalFont = null, italicFont = null;
    private double titleHeaderHeight = 0.0, normalHeaderHeight = 0.0;
    private int numLinesTitlePage = 5, numLinesNormalPage = 5, numPages = 1;
    private int lineHeight = 10;
    /**
     * Pixel width of each column by display position, filled once by calculateInfo.
     */
    private int[] columnWidths = null;
    private int COLUMN_SPACING = 4;
    private Color color1 = new Color(255, 255, 255);
    private Color color2 = new Color(245, 245, 245);
    /**
     * Weights by display position; each column gets its share of the usable width in proportion to
     * its weight over the sum of all weights.
     */
    private double[] columnRelativeWidths = null;
    /**
     * Maps a display position to the report field index used for names and labels, so this array
     * and the weights need at least one entry per report column.
     */
    private int[] fieldIndexes = null;
    /**
     * Once set, later calls reuse the first layout even if the page size or Graphics changes.
     */
    private boolean infoCalculated = false;
    /**
     * Null means isLandscape decides from the column count.
     */
    private Boolean landscape = null;

    public ReportPrinter(PelnoviaGUI mdGUI, Report report, int[] columnOrder, double[] colWidths) {
        this.mdGUI = mdGUI;
        this.report = report;
        columnRelativeWidths = colWidths;
        fieldIndexes = columnOrder;

        // The palette supplies the red and blue value colors used in printPage.
        colors = mdGUI.getColors();
    }

    /**
     * As above, with the orientation chosen by the caller (the report window's landscape box).
     */
    public ReportPrinter(PelnoviaGUI mdGUI, Report report, int[] columnOrder, double[] colWidths, boolean landscape) {
        this(mdGUI, report, columnOrder, colWidths);
        this.landscape = Boolean.valueOf(landscape);
    }

    public String getTitle() {
        return report.getTitle();
    }

    public boolean usesWholePage() {
        return false;
    }

    /**
     * With no explicit choice, a five-column report prints landscape and a four-column one prints
     * portrait.
     */
    public boolean isLandscape() {
        if (landscape != null) {
            return landscape.booleanValue();
        }
        return (report.getColumnCount() > 4);
    }

    /**
     * Returns true while rows remain after this page, and false for an index past the last row,
     * which ends the print loop.
     */
    public boolean printPage(Graphics g, int pageIndex,
                             double width, double height, int resolution) {

        int leftX = 0, rightX = (int) (width - 1.0), topY = 0, bottomY = (int) (height - 1.0);

        // This must run before any font is set, since the fonts stay null until it does.
        calculateInfo(g, height, width);

        int currentY = topY;

        String date;

        g.setColor(Color.black);

        int lineNum = 0, lineOnPage = 0, linesOnPage;
        int rowCount = report.getRowCount(), numCols = report.getColumnCount();

// handle title page
        if (pageIndex <= 0) {
            g.setFont(titleFont);
            FontMetrics fm = g.getFontMetrics();
            // The Y position moves down by a full line before drawing, and the baseline sits at
            // maxDescent plus one above it, so descenders stay inside the band.
            currentY += fm.getHeight();
            String title = report.getTitle();

            if (title != null && title.length() > 0) {
                // Centering subtracts half the text width from the page middle, so for width 500
                // and a 100-wide title the text starts at x 200.
                g.drawString(title, leftX + (int) ((width / 2.0) - (fm.stringWidth(title) / 2)),
                        currentY - fm.getMaxDescent() - 1);
            }

            date = report.getSubTitle();
            if (date != null && date.length() > 0) {
                g.setFont(dateFont);
                fm = g.getFontMetrics();
                currentY += fm.getHeight();
                g.drawString(date, leftX + (int) ((width / 2.0) - (fm.stringWidth(date) / 2)),
                        currentY - fm.getMaxDescent() - 1);
            }

            linesOnPage = numLinesTitlePage;
        } else // handle normal page
        {
            // The first row index is the title page's row count plus one normal page per page in
            // between; with 40 and 45 rows, page 3 starts at 40 + 45 + 45 = 130.
            lineNum += numLinesTitlePage;
            for (int pageCounter = pageIndex; pageCounter > 1; pageCounter--) {
                lineNum += numLinesNormalPage;
            }

// check if past last record page
            if (lineNum >= rowCount) {
                return false;
            }

            linesOnPage = numLinesNormalPage;
        }

        FontMetrics fm;

        g.setFont(headerFont);
        fm = g.getFontMetrics();
        int rowHeight = fm.getHeight();
        // The header band's bottom edge lands at currentY, which normalHeaderHeight puts six units
        // lower than the header font needs.
        currentY += normalHeaderHeight;

        g.setClip(leftX, currentY - rowHeight, (int) width, rowHeight);
        g.setColor(Color.lightGray);
        g.fillRect(leftX, currentY - rowHeight, (int) width - 1, rowHeight - 1);
        g.setColor(Color.black);
        g.drawRect(leftX, currentY - rowHeight, (int) width - 1, rowHeight - 1);

        int currentX = leftX;
        for (int i = 0; i < report.getColumnCount(); i++) {
            String colName = report.getColumnName(fieldIndexes[i]);
            // A per-column clip cuts off long names instead of letting them run into the next
            // column.
            g.setClip(currentX, currentY - rowHeight, columnWidths[i], rowHeight);
            if (colName != null && colName.length() > 0) {
                g.drawString(colName, currentX + (columnWidths[i] / 2) - (fm.stringWidth(colName) / 2), currentY
                        - fm.getMaxDescent() - 1);
            }

            currentX += columnWidths[i] + COLUMN_SPACING;
        }

        g.setFont(normalFont);
        fm = g.getFontMetrics();

        // The descent comes from the normal font and is used for every cell, even bold or italic
        // ones.
        int descent = fm.getMaxDescent() + 1;

        while ((lineOnPage < linesOnPage) && (lineNum < rowCount)) {
            currentY += lineHeight;
            currentX = leftX;
            RecordRow row = report.getRow(lineNum);
            // A null row still uses a slot and leaves an unpainted gap, because currentY has
            // already moved down.
            if (row == null) {
                lineNum++;
                lineOnPage++;
                continue;
            }

            g.setClip(currentX, currentY - lineHeight, (int) width, lineHeight);
            // Stripes follow the position on the page, so each page starts with the white band.
            g.setColor(lineOnPage % 2 == 0 ? color1 : color2);
            g.fillRect(currentX, currentY - lineHeight, (int) width, lineHeight);
            for (int c = 0; c < numCols; c++) {
                int cField = fieldIndexes[c];
                String value = row.getLabel(cField);

                g.setClip(currentX, currentY - lineHeight, columnWidths[c], lineHeight);
                if (value != null && value.length() > 0) {
                    // A subtotal draws one rule at the top of the cell and a grand total draws a
                    // double rule. Neither is drawn for an empty label.
                    if (row.getTotal(cField) == RecordRow.TOTAL_SUBTOTAL) {
                        g.setColor(Color.black);
                        g.drawLine(currentX, currentY - lineHeight + 1, currentX + columnWidths[c], currentY
                                - lineHeight + 1);
                    } else if (row.getTotal(cField) == RecordRow.TOTAL_GRANDTOTAL) {
                        g.setColor(Color.black);
                        g.drawLine(currentX, currentY - lineHeight + 1, currentX + columnWidths[c], currentY
                                - lineHeight + 1);
                        g.drawLine(currentX, currentY - lineHeight + 3, currentX + columnWidths[c], currentY
                                - lineHeight + 3);
                    }

                    switch (row.getStyle(cField)) {
                        case RecordRow.STYLE_BOLD:
                            g.setFont(boldFont);
                            break;

                        case RecordRow.STYLE_ITALIC:
                            g.setFont(italicFont);
                            break;

                        default:
                            g.setFont(normalFont);
                    }

                    // color: red = negative, blue = positive
                    switch (row.getColor(cField)) {
                        case RecordRow.COLOR_RED:
                            g.setColor(colors.negativeBalFG);
                            break;

                        case RecordRow.COLOR_BLUE:
                            g.setColor(colors.positiveBalFG);
                            break;

                        default:
                            g.setColor(Color.black);
                    }

                    // The metrics are read again after the font change, so alignment measures text
                    // in the font it will be drawn in.
                    fm = g.getFontMetrics();

                    switch (row.getAlignment(cField)) {
                        case RecordRow.ALIGN_RIGHT:
                            // Right alignment keeps 4 units of padding; a 30-wide value in a
                            // 100-wide column starting at 0 begins at 66.
                            g.drawString(value, currentX + columnWidths[c] - fm.stringWidth(value) - 4, currentY
                                    - descent);
                            break;

                        case RecordRow.ALIGN_CENTER:
                            g.drawString(value, currentX + ((columnWidths[c] - fm.stringWidth(value)) / 2), currentY
                                    - descent);
                            break;

                        default:
                            g.drawString(value, currentX, currentY - descent);
                            break;
                    }
                }

                // Resetting to black keeps the next cell's total rules black whatever value color
                // came before.
                g.setColor(Color.black);

                currentX += columnWidths[c] + COLUMN_SPACING;
            }

            lineNum++;
            lineOnPage++;
        }

        return (lineNum < report.getRowCount());
    }

    public String getSettingsKey() {
        return "reports";
    }

    /**
     * Synchronized, so two callers can't fill the cached layout at the same time.
     */
    private synchronized void calculateInfo(Graphics g, double height, double width) {
        if (infoCalculated) {
            return;
        }

        UserPreferences prefs = mdGUI.getMain().getPreferences();
        Font f = g.getFont();
        // The font name falls back to the Graphics' current font and the size falls back to 10.
        String fontName = prefs.getSetting("print.font_name", f.getName());
        int fontSize = prefs.getIntSetting("print.font_size", 10);

        // With size 10, the title is 14 points and the subtitle and header are 12.
        titleFont = new Font(fontName, Font.BOLD, (fontSize + 4));
        dateFont = new Font(fontName, Font.BOLD, (fontSize + 2));
        headerFont = new Font(fontName, Font.BOLD, (fontSize + 2));
        boldFont = new Font(fontName, Font.BOLD, fontSize);
        normalFont = new Font(fontName, Font.PLAIN, fontSize);
        italicFont = new Font(fontName, Font.ITALIC, fontSize);

        // Four extra units per row leave room for the double rule and a gap between rows.
        lineHeight = g.getFontMetrics(normalFont).getHeight() + 4;
        titleHeaderHeight = g.getFontMetrics(titleFont).getHeight();

        String subtitle = report.getSubTitle();
        if (subtitle != null && subtitle.length() > 0) {
            titleHeaderHeight += g.getFontMetrics(dateFont).getHeight();
        }

        // The title page's header area is the title plus the optional subtitle plus the column
        // header with 6 units of padding; later pages use only the last part.
        titleHeaderHeight += g.getFontMetrics(headerFont).getHeight() + 6;
        normalHeaderHeight = g.getFontMetrics(headerFont).getHeight() + 6;

        // Floored at five rows even when the page is too short, so rows may run past the page
        // bottom; for height 700, header 30 and line height 16, floor(670 / 16) gives 41.
        numLinesTitlePage = Math.max(5, (int) Math.floor((height - titleHeaderHeight) / (double) lineHeight));
        numLinesNormalPage = Math.max(5, (int) Math.floor((height - normalHeaderHeight) / (double) lineHeight));

        int numRows = report.getRowCount();
        // Pages are counted from one for the title page, plus one for each normal page still
        // needed; 100 rows at 41 then 43 rows per page give 59, then 16, then -27, so 3 pages.
        numRows -= numLinesTitlePage;

        while (numRows > 0) {
            numPages++;
            numRows -= numLinesNormalPage;
        }

        columnWidths = new int[report.getColumnCount()];

        double totalSize = width;
        // Gaps are taken out first, so four columns on width 500 share 500 - 12 = 488.
        totalSize -= Math.max(0, report.getColumnCount() - 1) * COLUMN_SPACING;

        double totalColumnWeights = 0.0;
        for (int i = 0; i < columnRelativeWidths.length; i++) {
            totalColumnWeights += columnRelativeWidths[i];
        }

        for (int i = 0; i < columnWidths.length; i++) {
            // Truncation can leave a few units unused; for example, 488 times weight 2 over a
            // total of 4 gives 244.
            columnWidths[i] = (int) ((totalSize * columnRelativeWidths[i]) / totalColumnWeights);
        }

        infoCalculated = true;
    }

}
