/*
 * Lists the memorized reports of the current account and lets the user regenerate, edit, rename or
 * remove the selected one. loadReports refills the list model from MemorizedItemManager, pairing
 * each name with the report URI taken from its stored settings. It runs on every getConfigPanel
 * call and after each rename or removal. generate and editReport turn the selected URI into a
 * GraphReportGenerator by cutting out the report name and query parameters. They then either run
 * it and retitle the result with the memorized name, or open it in a BuildOneReportWindow.
 * actionPerformed routes button clicks by comparing the event source.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.model.MemorizedItemManager;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MemorizedReport 
	extends ReportGenerator 
	implements ActionListener
{
	/**
	 * The list and its model exist from construction, so loadReports can fill them before the
	 * config panel is built.
	 */
	private JList listReport = new JList();
	private DefaultListModel lmReport = new DefaultListModel();
	private JButton removeButton;
	private JButton editButton;
	/**
	 * The buttons are created only when the config panel is built or rebuilt; actionPerformed
	 * matches sources by identity against these current instances.
	 */
	private JButton renameButton;
	
	public MemorizedReport() { }

	public String getName() { return mdGUI.getStr("memorized_reports"); }
	
	private class TheReport
	{
		String reportName;
		/**
		 * The full URI from the stored settings, parsed later by getSelectedReportGenerator.
		 */
		String reportURI;
		
		public TheReport(String reportName, String reportURI) {
			this.reportName = reportName;
			this.reportURI = reportURI;
		}
		
		/**
		 * Returning the name makes the JList display memorized names.
		 */
		public String toString() { return reportName; }
		
		public String getName() { return reportName; }
		
		public String getURI() { return reportURI; }
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if(src == removeButton) {
			if(!mdGUI.askQuestion(mdGUI.getStr("delete_mem_report_q")))
				return;

			// The selection is read only after the user confirms; with nothing selected, nothing
			// is removed.
			TheReport tr = (TheReport)listReport.getSelectedValue();
			if(tr == null)
				return;

			// Removal is by name, then the whole list is rebuilt from the manager.
			mdGUI.getMain().getCurrentAccount().getMemorizedItemManager().removeMemorizedReport(tr.getName());
			loadReports();
		}
		else
		if(src == renameButton) {
			editReportName();
		}
		else
		if(src == editButton) {
			editReport();
		}
	}

	private void loadReports() {
		lmReport.removeAllElements();

		MemorizedItemManager memorizedManager = mdGUI.getMain().getCurrentAccount().getMemorizedItemManager();
		Map<String, StreamTable> reports      = memorizedManager.getMemorizedReports();

		for(String reportName : reports.keySet()) {
			StreamTable rpt        = reports.get(reportName);
			String uri             = memorizedManager.getReportURIFromSettings(rpt);
			TheReport tr           = new TheReport(reportName, uri);

			lmReport.addElement(tr);
		}

		// setModel clears the JList's selection, which is why editReportName searches for and
		// reselects the renamed entry afterwards.
		listReport.setModel(lmReport);
	}

	protected synchronized JPanel getConfigPanel(boolean reset) {
    // This runs before the reuse check, so a reused panel still shows the current set of memorized
    // reports.
    loadReports();
		if (reset || _configPanel == null) {
			
			setupConfigPanel(reset);

			removeButton = new JButton(mdGUI.getStr("remove"));
			removeButton.addActionListener(this);

			editButton = new JButton(mdGUI.getStr("edit"));
			editButton.addActionListener(this);

			renameButton = new JButton(mdGUI.getStr("rename..."));
			renameButton.addActionListener(this);

			// The list spans all four rows, and the strut in row 3 takes the vertical weight, so
			// the three buttons stay packed at the top.
			_configPanel.add(new JScrollPane(listReport),
				GridC.getc(0, 0).wxy(1f, 1f).fillboth().insets(10, 10, 10, 10).rowspan(4));
			_configPanel.add(editButton,            GridC.getc(1, 0).fillx().insets(10, 0, 0, 10));
			_configPanel.add(renameButton,          GridC.getc(1, 1).fillx().insets(10, 0, 0, 10));
			_configPanel.add(removeButton,          GridC.getc(1, 2).fillx().insets(10, 0, 0, 10));
			_configPanel.add(Box.createVerticalStrut(10),GridC.getc(1, 3).wy(1f));
		}
		return _configPanel;
	}

	public void setParameters(StreamTable s) {
    	getConfigPanel();
	}

	private GraphReportGenerator getSelectedReportGenerator(TheReport tr)
	{
		if (tr == null)
			return null;
		String url = tr.getURI();

		// For a URI ending in showreport:abc?x=1&y=2, the first cut leaves showreport:abc?x=1&y=2
		// and the second leaves abc?x=1&y=2.
		url = url.substring(url.indexOf("showreport"));
		url = url.substring(url.indexOf(":") + 1);

		int parIdx = url.indexOf('?');
		String reportName = url;
		String params = null;

		// Continuing the example, reportName becomes abc and params becomes &x=1&y=2, with a
		// leading & added before parsing; without '?', the whole rest is the name and params stays
		// null.
		if (parIdx >= 0) {
			reportName = url.substring(0, parIdx);
			params = "&" + url.substring(reportName.length() + 1);
		}

		// The generator is looked up by that name for the root account, then given the parsed
		// parameters.
		GraphReportGenerator g = GraphReportGenerator.getGenerator(reportName, rootAccount, mdGUI);
		g.setParameters(MDURLUtil.parseParams(params));
		return g;
	}


	public Object generate() {
		loadSettingsFromPreferences();

		TheReport reportInfo = (TheReport)listReport.getSelectedValue();
		if(reportInfo == null)
			return null;

		GraphReportGenerator repGen = getSelectedReportGenerator(reportInfo);
		if(repGen == null)
			return null;

		Object grObj = repGen.generate();
		// Only Report results are retitled with the memorized name; any other output is returned
		// unchanged.
		if(grObj != null && (grObj instanceof Report)) {
			((Report)grObj).setTitle(reportInfo.getName());
		}
		return grObj;
	}

	public String getSelectedItemName() {
		TheReport reportInfo = (TheReport)listReport.getSelectedValue();
		if(reportInfo == null) {
			return null;
		}
		return reportInfo.getName();
	}

	public void editReport() {
		TheReport reportInfo = (TheReport)listReport.getSelectedValue();
		// A null selection makes getSelectedReportGenerator return null, so the method returns
		// before reportInfo.getName() is reached.
		GraphReportGenerator repGen = getSelectedReportGenerator(reportInfo);
		if(repGen == null)
			return;

		BuildOneReportWindow win = 
			new BuildOneReportWindow(mdGUI, null, repGen, reportInfo.getName(), null);

		win.setVisible(true);
	}

	public void editReportName() {
		TheReport reportInfo = (TheReport)listReport.getSelectedValue();
		if(reportInfo == null)
			return;

		// The dialog shows and pre-fills the name from GraphReportUtil.getStrippedMemorizedName,
		// and that same value is passed to the manager as the old name.
		String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, reportInfo.getName());
		String newName = JOptionPane.showInputDialog(mdGUI.getStr("enter_rpt_name") + ":\n\n  " 
			+ oldName + "\n", oldName);
		// Cancel returns null, so cancel, blank input and an unchanged name all leave the report
		// as it was.
		if(StringUtils.isBlank(newName))
			return;

		if(newName.equals(oldName)) // unchanged
			return;


		mdGUI.getMain().getCurrentAccount().getMemorizedItemManager().changeMemorizedReportName(oldName, newName);
		loadReports();

		// Linear search over the rebuilt model; passing false selects the entry without scrolling
		// to it.
		for(int i = 0; i < lmReport.getSize(); i++) {
			TheReport rep = (TheReport)lmReport.elementAt(i);
			if(rep.getName().equals(newName)) {
				listReport.setSelectedValue(rep, false);
				break;
			}
		}
	}
}
