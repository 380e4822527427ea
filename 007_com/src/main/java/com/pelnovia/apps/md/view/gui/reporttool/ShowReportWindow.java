/*
 * Shows a generated report in a non-modal dialog, with buttons to print, save, memorize and copy
 * it and a landscape toggle. A ReportViewer shows the report. The optional ReportGenerator sets
 * the initial orientation, whether Memorize is visible, and which preference keys store the window
 * size and location. Every button first saves the viewer's common settings through GraphReportUtil
 * and then does its own action. Memorize can replace the ReportSpec held in info.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Full report window */
public class ShowReportWindow extends SecondaryDialog implements ActionListener {

	/**
	 * Null when the spec names no generator; every use checks for null first.
	 */
	private final ReportGenerator generator;

	private final JButton doneButton;
	private final JButton printButton;
	private final JButton saveButton;
	private final JButton memorizeButton;
	private final JButton copyButton;
	private final JCheckBox orientationBox;
	private final ReportViewer viewer;
	
	private ReportSpec info;

	public ShowReportWindow(final PelnoviaGUI mdGUI, Frame parent, ReportSpec info, Report2 report) {
		super(mdGUI, parent, mdGUI.getStr("report"), false);
		this.info = info;
		generator = info.getReportGenerator()==null? null : (ReportGenerator)GraphReportGenerator.getGenerator(info, mdGUI);

		doneButton = new JButton(mdGUI.getStr("done"));
		printButton = new JButton(mdGUI.getStr("report_print"));
		saveButton = new JButton(mdGUI.getStr("report_save"));
		memorizeButton = new JButton(mdGUI.getStr("report_memorize"));
		// Memorize and Copy stay disabled until setReport has installed a report.
		memorizeButton.setEnabled(false);
		memorizeButton.setVisible(generator!=null);
		copyButton = new JButton(mdGUI.getStr("edit_copy"));
		copyButton.setEnabled(false);
		orientationBox = new JCheckBox(mdGUI.getStr("report_landscape"), generator!=null && generator.isLandscape());

		JPanel p = new JPanel(new BorderLayout());
		viewer = new ReportViewer(mdGUI);
		p.add(viewer, BorderLayout.CENTER);

		int x=0;
		JPanel bp = new JPanel(new GridBagLayout());
		bp.add(printButton, GridC.getc(x++,0));
		bp.add(saveButton, GridC.getc(x++,0).leftInset(10));
		bp.add(memorizeButton, GridC.getc(x++,0).leftInset(10));
		bp.add(copyButton, GridC.getc(x++,0).leftInset(10));
		bp.add(orientationBox, GridC.getc(x++,0).leftInset(10));
		// This strut takes all the extra width, which pushes Done to the right edge.
		bp.add(Box.createHorizontalStrut(20), GridC.getc(x++,0).wx(1).fillx());

		bp.add(doneButton, GridC.getc(x,0));
		bp.setBorder(new EmptyBorder(8,10,8,10));
		p.add(bp, BorderLayout.SOUTH);

		doneButton.addActionListener(this);
		saveButton.addActionListener(this);
		printButton.addActionListener(this);
		memorizeButton.addActionListener(this);
		copyButton.addActionListener(this);

		orientationBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Keeps the viewer and the generator on the same orientation.
				final boolean isLandscape = evt.getStateChange()==ItemEvent.SELECTED;
				viewer.setLandscape(isLandscape);
				if (generator!=null) generator.setLandscape(isLandscape);
			}
		});

		getContentPane().add(p);
		// Swing itself does not close the window; Done closes it through goAwayNow.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
			| AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
		pack();
		// There are three key pairs: one for no generator, one for a landscape generator, and one
		// for a portrait generator.
		if (generator==null) {
			setRememberSizeLocationKeys("gui.report_size.no_gen", "gui.report_location.no_gen");
		} else if (generator.isLandscape()) {
			setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
		} else {
			setRememberSizeLocationKeys("gui.report_size", "gui.report_location");
		}
		viewer.setLandscape(generator!=null && generator.isLandscape());
		setReport(report);
	}
	
	public void isNowVisible() {
		doneButton.requestFocus();
	}

	public void setRememberSizeLocationKeys(String sizePrefsKey, String locationPrefsKey) {
		super.setRememberSizeLocationKeys(sizePrefsKey, locationPrefsKey);
	}

	private void setReport(Report2 report) {
		boolean isMemorized = info.isMemorized();
		// A non-blank spec name replaces the report's own title, and the chosen title is written
		// back into the report.
		String title = StringUtils.isBlank(info.getName()) ? report.getTitle() : info.getName();
		report.setTitle(title);
		if (isMemorized) {
			setTitle(title+" ("+strings.memorized+")");
		} else {
			setTitle(title);
		}
		viewer.setReport(report);
		copyButton.setEnabled(true);
		// Memorize and the orientation box are enabled only when the report has settings.
		if (report.getSettings()!=null) {
			memorizeButton.setEnabled(true);
			orientationBox.setEnabled(true);
		}
	}

	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src==doneButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			goAwayNow();
		} else if (src==printButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.printReport(mdGUI, viewer);
		} else if (src==saveButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.saveReport(mdGUI, viewer, saveButton);
		} else if (src==memorizeButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			// Builds a new spec from the current report settings instead of changing info itself.
			ReportSpec memorisedReportSpec = new ReportSpec(info.getBook());
			memorisedReportSpec.setReportGenerator(info.getReportGenerator());
			memorisedReportSpec.setReportParameters(viewer.getReport().getSettings());
			memorisedReportSpec.setName(info.getName());
			// if there's no name - we'll set a default name
			if (StringUtils.isBlank(memorisedReportSpec.getName()) && !memorisedReportSpec.isMemorized()) {
				memorisedReportSpec.setName(mdGUI.getResources().getString(memorisedReportSpec));
			}
			ReportSpec newInfo = GraphReportUtil.memorize(mdGUI, viewer, memorisedReportSpec);
			// A null result keeps the previous spec.
			if (newInfo != null) info = newInfo;
		} else if (src==copyButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, generator, true);
			GraphReportUtil.copyReport(mdGUI, viewer, copyButton);
		}
	}

}
