/*
 * Shows a popup menu of delimited-text and HTML formats and, when one is picked, renders the
 * report in that format and puts the text on the system clipboard. The static copyReport entry
 * point builds an instance holding the GUI, parent frame, report and clicked component, then calls
 * showUI. showUI builds the menu, and each menu callback calls copyClipboard with a format and a
 * data-mode flag. copyClipboard first asks generateDataReport for a report built in the requested
 * mode. It then exports that report through ReportDelimitedExporter into a byte buffer, using the
 * preferences' decimal character and charset, and decodes the buffer with that same charset before
 * handing the text to the clipboard. Failures in the export step and in the clipboard step are
 * reported through the GUI's error dialog.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class CopyReportWindow {
    final PelnoviaGUI mdGUI;
    final Frame parent;
    final Report2 report;
    final JComponent source;

    public CopyReportWindow(PelnoviaGUI mdGUI, Frame frame, Report2 report, 
                            JComponent source) {
        this.mdGUI = mdGUI;
        this.parent = frame;
        this.report = report;
        this.source = source;
    }
    
    /**
     * The menu is built fresh on each call, and its first five entries export the report as
     * currently built, with exportMode false.
     */
    private void showUI() {
        JPopupMenu menu = new JPopupMenu(
                mdGUI.strings().export_format);

        menu.add(MDAction.make(mdGUI.strings().format_tabdel).callback(
                e -> copyClipboard(ReportDelimitedExporter.ExportFormat.TABDEL, false)));

        menu.add(MDAction.make(mdGUI.strings().format_tabdel_with_bom).callback(
                e -> copyClipboard(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM, false)));

        menu.add(MDAction.make(mdGUI.strings().format_commadel).callback(
                e -> copyClipboard(ReportDelimitedExporter.ExportFormat.COMMADEL, false)));

        menu.add(MDAction.make(mdGUI.strings().format_commadel_with_bom).callback(
                e -> copyClipboard(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM, false)));

        menu.add(MDAction.make(mdGUI.strings().format_html).callback(
                e -> copyClipboard(ReportDelimitedExporter.ExportFormat.HTML, false)));

        // A second block of the same five formats, passing exportMode true, is added only when the
        // report's generator is a ReportGenerator that says it can produce export data; the
        // disabled entry serves as that block's heading.
        if (report.getGenerator() instanceof ReportGenerator repGen) {
            if (repGen.canGenerateExportData()) {
                menu.addSeparator();
                menu.add(MDAction.make(mdGUI.strings().export_data_mode).enabled(false));

                menu.add(MDAction.make(mdGUI.strings().format_tabdel).callback(
                        e -> copyClipboard(ReportDelimitedExporter.ExportFormat.TABDEL, true)));

                menu.add(MDAction.make(mdGUI.strings().format_tabdel_with_bom).callback(
                        e -> copyClipboard(ReportDelimitedExporter.ExportFormat.TAB_DELIMITED_WITH_BOM, true)));

                menu.add(MDAction.make(mdGUI.strings().format_commadel).callback(
                        e -> copyClipboard(ReportDelimitedExporter.ExportFormat.COMMADEL, true)));

                menu.add(MDAction.make(mdGUI.strings().format_commadel_with_bom).callback(
                        e -> copyClipboard(ReportDelimitedExporter.ExportFormat.COMMA_DELIMITED_WITH_BOM, true)));

                menu.add(MDAction.make(mdGUI.strings().format_html).callback(
                        e -> copyClipboard(ReportDelimitedExporter.ExportFormat.HTML, true)));
            }
        }

        // With a source component the menu drops just below it, since y equals its height; without
        // one the menu opens at the current mouse location, given in screen coordinates because
        // there is no invoker.
        if (source != null) {
            menu.show(source, 0, source.getHeight());
        } else {
            Point p = MouseInfo.getPointerInfo().getLocation();
            menu.show(null, p.x, p.y);
        }
    }

    /**
     * Run the "copy report to clipboard" UI, for the given parameters.
     * @param mdGUI gui
     * @param frame frame to make modal dialogs attach to
     * @param report report to be exported
     * @param source component that was clicked to launch it
     */
    public static void copyReport(PelnoviaGUI mdGUI, Frame frame, Report2 report,
                                  JComponent source) {
        new CopyReportWindow(mdGUI, frame, report, source).showUI();
    }

    /**
     * If the given report's ReportGenerator supports a data export mode, then this method will generate a "data only"
     * version of the old report.  (I.e. no colors, styles; just strings and numbers.)
     * @param rpt original report object to generate *FROM*
     * @param exportMode should we use ReportGenerator's "export data" mode??
     * @return given report, if a substitute can't be easily generated, or a new one *if* we can fetch it
     */
    private Report2 generateDataReport(Report2 rpt, boolean exportMode) {
        final ReportGenerator reportGenerator;

        // The report is returned unchanged when its generator isn't a ReportGenerator, can't
        // produce export data, or is already in the requested mode. For example, exportMode false
        // with the generator's mode also false reuses the report already built, with no rebuild.
        if (!(rpt.getGenerator() instanceof ReportGenerator)) return rpt;
        reportGenerator = (ReportGenerator)rpt.getGenerator();

        if (!reportGenerator.canGenerateExportData()) return rpt;
        if (exportMode==reportGenerator.isDataExportMode()) return rpt;

        // The generator's current mode is saved so the finally block restores it even if buildIt
        // throws, leaving the generator in the mode other callers found it in.
        boolean wasExport = reportGenerator.isDataExportMode();
        mdGUI.setStatus(exportMode
                ? mdGUI.getStrings().export_started_message
                : mdGUI.getStrings().report_generation_started_message, 1.0);
        try {
            reportGenerator.setDataExportMode(exportMode);
            Object result = reportGenerator.buildIt();

            mdGUI.setStatus(exportMode
                    ? mdGUI.getStrings().export_completed_message
                    : mdGUI.getStrings().report_generation_completed_message, 1.0);

            // buildIt may return a Report2, which is used directly, or an older Report, which is
            // converted. Any other result falls back to the original report. The completion status
            // is set only when buildIt returns normally.
            if (result instanceof Report2) {
                return (Report2) result;
            } else if (result instanceof Report) {
                Report oldReport = (Report) result;
                return oldReport.convertToNewReport();
            } else {
                return rpt;
            }
        } finally {
            reportGenerator.setDataExportMode(wasExport);
        }
    }

    private void copyClipboard(ReportDelimitedExporter.ExportFormat format, boolean exportMode) {
        Report2 dataReport = generateDataReport(report, exportMode);
        String result;
        // The exporter writes bytes in the preference charset, so decoding the buffer with that
        // same charset turns the bytes back into the text meant for the clipboard.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ReportDelimitedExporter exporter
                    = new ReportDelimitedExporter(format,
                    mdGUI.getPreferences().getDecimalChar(),
                    mdGUI.getPreferences().getExportCharset());

            exporter.export(dataReport, baos, exportMode);

            result = baos.toString(mdGUI.getPreferences().getExportCharset());
        } catch (Exception e) {
            // Setting result to null makes the clipboard step below skip this failed export.
            result = null;
            mdGUI.showErrorMessage(parent, mdGUI.strings().err_copy_report_clipboard+": "+e , e);
        }
        // An empty export also leaves the clipboard untouched.
        if ((result != null) && (!result.isEmpty())) {
            StringSelection stringSelect = new StringSelection(result);

            try {
                // The selection is passed as both the contents and their owner. Catching Throwable
                // keeps any clipboard error, such as a headless or unavailable clipboard, inside
                // this menu callback.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelect, stringSelect);
            } catch (Throwable e) {
                e.printStackTrace(System.err);
                mdGUI.showErrorMessage(parent, mdGUI.strings().err_copy_report_clipboard + ": " + e);
            }
        }
    }
}
