/*
 * A dialog that creates one report generator for each name in a fixed list, shows each generator's
 * settings panel in its own tab, and, when the generate button is pressed, runs the generator for
 * the selected tab and opens the result in a ShowReportWindow. Tabs are added in array order, one
 * for each slot, so a tab's index is also its generator's index in the array. goneAway hands the
 * notice on to each generator that exists.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public
class BuildReportWindow
    extends SecondaryDialog
    implements ActionListener
{
    public String getWindowName () 
        {
			return mdGUI.getStr("report_win_title");
		}

    public
    void actionPerformed(ActionEvent event) {
        Object source =event.getSource();
        // Only these two buttons register this listener; an event from any other source is
        // ignored.
        if (source==doneButton) {
            goAway();
        } else if (source==goButton) {
            buildReport();
        }
    }

    public
    void goneAway () {
        // A slot is null when getGenerator returned null for that name, so null slots are skipped
        // here and in the tab setup.
        for (int iGenerator=0; iGenerator<reportGenerators.length;
             iGenerator++) {
            if (reportGenerators[iGenerator]!=null)
                reportGenerators[iGenerator].goneAway();
        }
    }

    private
    void buildReport () {
        ReportGenerator reportGenerator =getSelectedReport();
        // The selected tab may be a placeholder whose slot is null; then nothing is generated.
        if (reportGenerator==null)
            return;
        mdGUI.setWaitCursor(mdGUI.getTopLevelFrame());
        Report report =(Report) reportGenerator.generate();
        // The cursor is reset before the null check below, so it goes back to default whether or
        // not a report came back.
        mdGUI.setDefaultCursor(mdGUI.getTopLevelFrame());
        // A null report means there is nothing to show, so no viewer window is opened.
        if (report==null)
            return;
        new ShowReportWindow(mdGUI, mdGUI.getTopLevelFrame(), reportGenerator, report, null).setVisible(true);
    }

    private
    ReportGenerator getSelectedReport () {
        // This works because the constructor adds exactly one tab per array slot, placeholders
        // included, so the selected index maps straight to its generator.
        return reportGenerators[tabbedPane.getSelectedIndex()];
    }

    private RootAccount rootAccount;
    private ReportGenerator[] reportGenerators;
    private JButton           goButton;
    private JButton           doneButton;
    private JTabbedPane       tabbedPane;
    private JPanel            settingsPanel;

    public
        BuildReportWindow(RootAccount rootAccount,
                              PelnoviaGUI mdGUI)
        {
            super(mdGUI, mdGUI.getTopLevelFrame(), mdGUI.getStr("report_win_title"), false);
			this.rootAccount =rootAccount;
            JPanel contentPanel =new JPanel(new GridBagLayout());
            contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

            // This order sets both the tab order and each generator's index in reportGenerators.
            String[] names = {
                "NetWorthReport",
                "AccountBalanceReport",
                "CashFlowReport",
                "TxnReport",
                "BudgetReport",
                "MissingChecksReport"
            };

            reportGenerators =
                new ReportGenerator[names.length];

            for (int iReport=0; iReport<reportGenerators.length;
                 iReport++) {
                reportGenerators[iReport] = (ReportGenerator) ReportGenerator.getGenerator
                    (names[iReport], rootAccount, mdGUI);
            }

            goButton =new JButton(mdGUI.getStr("gen_report"));
            goButton.addActionListener(this);
            doneButton =new JButton(mdGUI.getStr("cancel"));
            doneButton.addActionListener(this);

            int row =1;
            tabbedPane =new JTabbedPane();
            for (int iReport=0; iReport<reportGenerators.length; iReport++) {
                // The field is reassigned on each pass, so after the loop it holds only the last
                // tab's panel.
                settingsPanel =new JPanel(new BorderLayout());
                ReportGenerator generator =reportGenerators[iReport];
                if (generator!=null)
                    settingsPanel.add(generator.getConfigPanel(),
                                      BorderLayout.CENTER);
                else
                    // if non-existant, just space it
                    settingsPanel.add(new JLabel(" ? ", JLabel.CENTER),
                                      BorderLayout.CENTER);

                // Missing generators still get a titled tab, so the tab count stays equal to the
                // array length.
                tabbedPane.add(generator!=null ? generator.getName() : " ? ",
                               settingsPanel);
            }
            // The tabbed pane sits at the top-left cell with weights of 1, so it takes up any
            // space the dialog gains when resized.
            contentPanel.add
                (tabbedPane,
                 AwtUtil.getConstraints
                    (0,     // xpos
                     0,     // ypos
                     1,     // weightx
                     1,     // weighty
                     1,     // width
                     1,     // height
                     true,
                     true));

            JPanel bottomPan =new JPanel(new GridBagLayout());
            bottomPan.add
                (doneButton,
                 AwtUtil.getConstraints
                    (0, 0, 1, 0, 1, 1, false, false));
            bottomPan.add
                (goButton,
                 AwtUtil.getConstraints
                    (1, 0, 1, 0, 1, 1, false, false));
            // The button row has zero vertical weight, so extra height goes to the tabs; it spans
            // two columns below them.
            contentPanel.add
                (bottomPan,
                 AwtUtil.getConstraints
                    (0,     // xpos
                     2,     // ypos
                     1,     // weightx
                     0,     // weighty
                     2,     // width
                     1,     // height
                     true,
                     true));

            // The size is fixed first, and then the dialog is placed relative to the application's
            // top-level frame.
            setSize(600, 400);
            getContentPane().add(contentPanel);
            AwtUtil.setWindowPosition(this, mdGUI.getTopLevelFrame());
        }
	
}
