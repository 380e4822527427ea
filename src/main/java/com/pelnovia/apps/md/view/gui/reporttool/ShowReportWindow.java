/*
 * Shows a generated report in a ReportViewer with print, save, memorize, copy and landscape
 * controls. The constructor builds the layout and picks the size and location preference keys by
 * the generator's orientation. setReport then loads the report, enables copy, and enables memorize
 * and the orientation box only when the report has a URI. Every button handler first saves the
 * viewer's common settings to the generator through GraphReportUtil and then hands the action to
 * GraphReportUtil.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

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

public class ShowReportWindow
extends SecondaryDialog
implements ActionListener
{
  private final ReportGenerator _generator;
	private final JButton doneButton, printButton, saveButton, memorizeButton, copyButton;
	private final JCheckBox _orientationBox;
	private final ReportViewer viewer;
  /**
   * Blank means the report is not memorized. It is replaced when memorizing returns a new name, so
   * a later memorize passes the current name.
   */
  private String _memorizedName;

	public ShowReportWindow(
			PelnoviaGUI mdGUI,
			Frame parent,
			ReportGenerator generator,
			Report report,
			String memorizedName)
	{
		super(mdGUI, parent, mdGUI.getStr("report"), false);
    _generator  = generator;
    _memorizedName = memorizedName;
		
		doneButton     = new JButton(mdGUI.getStr("done"));
		printButton    = new JButton(mdGUI.getStr("report_print"));
		saveButton     = new JButton(mdGUI.getStr("report_save"));
		memorizeButton = new JButton(mdGUI.getStr("report_memorize"));
   	// Memorize and copy stay disabled until setReport has loaded a report; memorize also needs a
   	// report URI.
   	memorizeButton.setEnabled(false);
		copyButton     = new JButton(mdGUI.getStr("edit_copy"));
   	copyButton.setEnabled(false);
    _orientationBox = new JCheckBox(mdGUI.getStr("report_landscape"), generator.isLandscape());

		JPanel p = new JPanel(new BorderLayout());
		
		viewer = new ReportViewer(mdGUI);
		p.add(viewer, BorderLayout.CENTER);
		
		int x = 0;
		JPanel bp = new JPanel(new GridBagLayout());
		bp.add(printButton, GridC.getc(x++, 0));
		bp.add(saveButton, GridC.getc(x++,0));
		bp.add(memorizeButton, GridC.getc(x++,0));
		bp.add(copyButton, GridC.getc(x++,0));
		bp.add(_orientationBox, GridC.getc(x++,0));
		bp.add(Box.createHorizontalStrut(10), GridC.getc(x++,0).wx(1).fillx());
		bp.add(doneButton, GridC.getc(x,0));
		bp.setBorder(new EmptyBorder(8,10,8,10));
		p.add(bp, BorderLayout.SOUTH);
		
		doneButton.addActionListener(this);
		saveButton.addActionListener(this);
		printButton.addActionListener(this);
		memorizeButton.addActionListener(this);
		copyButton.addActionListener(this);

    // Orientation changes update the viewer and the generator together, so the display and the
    // saved settings agree.
    _orientationBox.addItemListener(new ItemListener() {
    	public void itemStateChanged(final ItemEvent event) {
    		final boolean isLandscape = event.getStateChange() == ItemEvent.SELECTED;
    		viewer.setLandscape(isLandscape);
    		_generator.setLandscape(isLandscape);
    	}
    });
		
		getContentPane().add(p);
		
		// The frame's close button does not dispose the window by itself; window events are
		// enabled so they reach this window's event processing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		pack();

    // Landscape and portrait reports keep separate remembered sizes and locations, chosen by the
    // orientation at open time; toggling the box later does not switch keys.
    if (generator.isLandscape()) {
    	setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
    } else {
      	setRememberSizeLocationKeys("gui.report_size", "gui.report_location");
    }

		viewer.setLandscape(generator.isLandscape());
		setReport(report, _generator.getColumnWidths(), _generator.getColumnOrder());
	}

	
	@Override
	public void isNowVisible()
	{
		doneButton.requestFocus();
	}

	private void setReport(Report report, int[] columnWidths, final int[] columnOrder)
	{
	  // A memorized name replaces the report title. For example, the name "Monthly" sets the title
	  // to "Monthly" and the window title to "Monthly" plus the localized Memorized suffix in
	  // parentheses. Otherwise both use the report's own title.
	  final boolean isMemorized = !StringUtils.isBlank(_memorizedName);
    final String title = isMemorized ? _memorizedName : report.getTitle();
    report.setTitle(title);
	  final String windowTitle = isMemorized ? _memorizedName +
        String.format(" (%s)", mdGUI.getStr("Memorized")) :
        title;
    setTitle(windowTitle);
    viewer.setReport(report, columnWidths, columnOrder);
    copyButton.setEnabled(true);
    // Memorizing needs the report's URI, so without one the memorize button stays disabled.
    if(report.getURI()!=null) {
      memorizeButton.setEnabled(true);
      _orientationBox.setEnabled(true);
    }
	}
	
	
	//
	// DIALOG EVENT HANDLERS
	//

	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();
		if(src==doneButton) {
			// Settings are saved before closing so the viewer's current state is kept with the
			// generator.
			GraphReportUtil.saveCommonReportSettings(viewer, _generator, true);
			goAwayNow();
		} else
		if(src==printButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, _generator, true);
			GraphReportUtil.printReport(mdGUI, viewer);
		} else
		if(src==saveButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, _generator, true);
			GraphReportUtil.saveReport(mdGUI, viewer);
		} else
		if(src==memorizeButton) {
      GraphReportUtil.saveCommonReportSettings(viewer, _generator, true);
      final String newName = GraphReportUtil.memorizeReport(mdGUI, viewer, this, _memorizedName);
      // A null result keeps the previous name.
      if (newName != null) {
        _memorizedName = newName;
      }
		} else
		if(src==copyButton) {
			GraphReportUtil.saveCommonReportSettings(viewer, _generator, true);
			GraphReportUtil.copyReport(mdGUI, viewer);
		}
	}
	
}
