package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.ReportDelimitedExporter.ExportFormat;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Popup menu for saving a report in one of the export formats
 */
public class SaveReportWindow {
	private PelnoviaGUI mdGUI;

	private Frame parent;

	private Report2 report;

	private JComponent source;

	private MDStrings strings;

	public SaveReportWindow(
		final PelnoviaGUI mdGUI,
		final Frame frame,
		Report2 report2Save,
		final JComponent source
	) {
		this.mdGUI = mdGUI;
		strings = mdGUI.strings();
		this.parent = frame;
		this.report = report2Save;
		this.source = source;
	}

	/**
	 * This should always be called from the UI thread - since it actually shows a UI component which needs
	 * to be build from the UI thread.
	 */
	private void showUI() {
		// Builds and shows the export menu on the calling thread. The first group exports the
		// report as displayed; the second group appears only when the generator can produce export
		// data, and its items pass exportMode = true.
		final JPopupMenu menu = new JPopupMenu(strings.export_format);
		menu.add(MDAction.make(strings.format_tabdel).callback(e -> selectFile(ExportFormat.TABDEL,  false)));
		menu.add(
			MDAction.make(strings.format_tabdel_with_bom)
				.callback(e -> selectFile(ExportFormat.TAB_DELIMITED_WITH_BOM,  false))
		);
		menu.add(MDAction.make(strings.format_commadel).callback(e -> selectFile(ExportFormat.COMMADEL,  false)));
		menu.add(
			MDAction.make(strings.format_commadel_with_bom)
				.callback(e -> selectFile(ExportFormat.COMMA_DELIMITED_WITH_BOM,  false))
		);
		menu.add(MDAction.make(strings.format_html).callback(e -> selectFile(ExportFormat.HTML,  false)));

		// if this report supports the data export mode, then we'll add this option as well
		if ((report.getGenerator() instanceof ReportGenerator repGen) && repGen.canGenerateExportData()) {
			menu.addSeparator();
			// A disabled item that acts only as a heading for the data-export choices below it.
			menu.add(MDAction.make(strings.export_data_mode).enabled(false));
			menu.add(MDAction.make(strings.format_tabdel).callback(e -> selectFile(ExportFormat.TABDEL,  true)));
			menu.add(
				MDAction.make(strings.format_tabdel_with_bom)
					.callback(e -> selectFile(ExportFormat.TAB_DELIMITED_WITH_BOM,  true))
			);
			menu.add(MDAction.make(strings.format_commadel).callback(e -> selectFile(ExportFormat.COMMADEL,  true)));
			menu.add(
				MDAction.make(strings.format_commadel_with_bom)
					.callback(e -> selectFile(ExportFormat.COMMA_DELIMITED_WITH_BOM,  true))
			);
			menu.add(MDAction.make(strings.format_html).callback(e -> selectFile(ExportFormat.HTML,  true)));
		}

		// With no source component, the menu opens at the current mouse pointer position in screen
		// coordinates.
		if (source != null) {
			menu.show(source, 0, source.getHeight());
		} else {
			Point p = MouseInfo.getPointerInfo().getLocation();
			menu.show(null, p.x, p.y);
		}
	}

	/**
	 * This is the formal API for this class, so we can replace the implementation if we ever need to
	 * or it could just get moved into the calling code. Shows the export format menu directly.
	 */
	public static void saveReport(
		final PelnoviaGUI mdGUI, final Frame frame, final Report2 report2Save, final JComponent source
		) {
		// Each call makes a new instance. That instance lives only as long as the menu and its
		// callbacks refer to it.
		new SaveReportWindow(mdGUI, frame, report2Save, source).showUI();
	}

	/**
	 * Only comma formats get "csv". HTML gets "html", and every other format, including
	 * tab-delimited with BOM, falls to "txt".
	 */
	private static String getExtension(ExportFormat exportFormat) {
		return switch (exportFormat) {
			case HTML -> "html";
			case TABDEL -> "txt";
			case COMMADEL,COMMA_DELIMITED_WITH_BOM -> "csv";
			default -> "txt";
		};
	}

	private void selectFile(ExportFormat exportFormat, boolean exportMode) {
		this.selectFile(mdGUI, exportFormat, parent, report, exportMode);
	}

	/**
	 * Asks for a target file, then exports to it. The suggested name is the report title without
	 * filename-unsafe characters, or the "untitled" string when that is empty, plus the format
	 * extension. For example, "Income 2x" with COMMADEL gives "Income 2x.csv" if those characters
	 * are all kept.
	 */
	public void selectFile(
		PelnoviaGUI mdGUI,
		ExportFormat exportFormat,
		Frame parentFrame,
		Report2 reportToSave,
		boolean exportMode
	) {
		UserPreferences prefs = mdGUI.getPreferences();
		String ext = getExtension(exportFormat);
		FileDialog fwin = new MDFileDialog(parentFrame, strings.choose_report_file_title, FileDialog.SAVE);
		// The last-used report directory wins, then the data directory. When neither is set, the
		// dialog keeps its own default.
		String defaultDir = prefs.getSetting("gen.report_dir", prefs.getSetting("gen.data_dir", null));
		if (defaultDir != null) {
			fwin.setDirectory(defaultDir);
		}
		String reportFilename = StringUtils.stripNonFilenameSafeCharacters(reportToSave.getTitle());
		if (StringUtils.isEmpty(reportFilename)) { reportFilename = strings.untitled; }
		reportFilename = reportFilename + "." + ext;
		fwin.setFile(reportFilename);
		fwin.setFilenameFilter(new ExtFilenameFilter(ext));
		// display the file selection dialog
		fwin.setVisible(true);
		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		// A null file or directory means the dialog was cancelled: nothing is saved, and the
		// report directory preference stays unchanged.
		if ((fileName == null) || (dirName == null)) { return; }
		prefs.setSetting("gen.report_dir", dirName);
		File f = new File(dirName, fileName);
		doExport(mdGUI, reportToSave, parentFrame, exportFormat, f, exportMode);
	}

	/**
	 * If the requested report generation mode is different to what this report has been generated in so far
	 * then we create a new report
	 */
	private Report2 generateDataReport(Report2 report, boolean exportMode) {
		// if there's a reporting generator and it supports an export data mode, then we'll create a separate export report
		if ((report.getGenerator() instanceof ReportGenerator reportGenerator)
				&& (reportGenerator.canGenerateExportData() && (exportMode != reportGenerator.isDataExportMode()))) {
			boolean previousDataMode = reportGenerator.isDataExportMode();
			mdGUI.setStatus(exportMode ? mdGUI.getStrings().export_started_message : mdGUI.getStrings().report_generation_started_message, 1.0);
			try {
				reportGenerator.setDataExportMode(exportMode);
				Object result = reportGenerator.buildIt();
				// we'll set the status message here before, any of the export stuff gets set, to provide feedback to the user
				mdGUI.setStatus(exportMode ? mdGUI.getStrings().export_completed_message : mdGUI.getStrings().report_generation_completed_message,1.0);
				if (result instanceof Report2 resultReport) {
					return resultReport;
				} else if (result instanceof Report oldReport) {
					// Older generators may still return the legacy Report type, so it is converted
					// to the newer model.
					return oldReport.convertToNewReport();
				} else {
					// otherwise we'll just fall back to the original report
					return report;
				}
			} finally {
				// go back to the original mode in which we were displaying this report as quickly as we can
				reportGenerator.setDataExportMode(previousDataMode);
			}
		} else {
			return report;
		}
	}

	/**
	 * The data report is built before the file is opened. Any failure, including one thrown during
	 * generation, is reported to the user rather than propagated.
	 */
	private void doExport(PelnoviaGUI mdGUI, Report2 report, Frame parent,  ExportFormat exportFormat, File f, boolean exportMode) {
		Report2 dataReport = generateDataReport(report, exportMode);
		try (FileOutputStream fout = new FileOutputStream(f);
			BufferedOutputStream bout = new BufferedOutputStream(fout)) {
			ReportDelimitedExporter exporter = new ReportDelimitedExporter(
				exportFormat, mdGUI.getPreferences().getDecimalChar(), mdGUI.getPreferences().getExportCharset());
			exporter.export(dataReport,  bout, exportMode);
			bout.close();
			try { fout.close(); } catch (Exception e) {}
		} catch (Throwable e) {
			mdGUI.showErrorMessage(parent, mdGUI.getStr("err_save_report") + ": " + e);
		}
	}

	static class ExtFilenameFilter implements FilenameFilter {
		private String ext;

		public ExtFilenameFilter(String ext) {
			// Holds the extension in upper case with a leading dot, so accept() matches
			// case-insensitively. For example, "txt" matches both "a.TXT" and "a.txt".
			this.ext = "." + ext.toUpperCase();
		}

		public boolean accept(File dir, String filename) {
			if ((filename != null) && (filename.toUpperCase().endsWith(ext))) {
				return true;
			}
			return false;
		}
	}
}
