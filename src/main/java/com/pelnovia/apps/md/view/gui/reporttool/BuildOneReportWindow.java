/*
 * Shows one graph or report generator's configuration panel in a dialog with run buttons, a reset
 * button and, for a ReportGenerator, a landscape checkbox. With a result listener, run and code 2
 * are forwarded to it and the dialog closes. Without one, run generates the result and opens a
 * graph or report window. Reset reapplies the generator's parameters and resyncs the checkbox.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Subclass of SecondaryDialog that displays the standard report configuration
    dialog used by MD in both Reports and Graphs for only a single report with 
    no navigation components.  */

public class BuildOneReportWindow
        extends SecondaryDialog
        implements OKButtonListener
{
  private final GraphReportGenerator reportGen;
  /**
   * When null, the dialog runs the report itself and tells the generator when it goes away.
   */
  private final OKButtonListener _resultListener;
  /** non-localized name for the memorized report/graph */
  private String  _memorizedName; 
  
  public BuildOneReportWindow(final PelnoviaGUI mdGUI, final Frame parent, final GraphReportGenerator gen,
                              final String memorizedName, final OKButtonListener listener)
  {
    super(mdGUI, parent, gen.getName(), false);
    this.reportGen = gen;
    this._resultListener = listener;
    this._memorizedName = memorizedName;
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(new EmptyBorder(8, 10, 8, 10));
    JPanel settingsPanel = new JPanel(new BorderLayout());
    settingsPanel.add(reportGen.getConfigPanel(), BorderLayout.CENTER);
    settingsPanel.setBorder(new EmptyBorder(0, 0, 8, 0));
    p.add(settingsPanel, BorderLayout.CENTER);
    OKButtonPanel buttonPanel= new OKButtonPanel(mdGUI, this, 3);
    JButton resetButton = new JButton(mdGUI.getStr("reset"));
    // Only a ReportGenerator has a page orientation, so only then is the landscape box offered and
    // resynced on reset.
    if (gen instanceof ReportGenerator) {
      final ReportGenerator reportGenerator = (ReportGenerator) gen;
      boolean landscape = reportGenerator.isLandscape();
      final JCheckBox layout = new JCheckBox(mdGUI.getStr("report_landscape"),
          landscape);
      layout.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Each toggle updates the generator at once rather than waiting for run.
          boolean isLandscape = (e.getStateChange() == ItemEvent.SELECTED);
          reportGenerator.setLandscape(isLandscape);
        }
      });

      resetButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doReset(gen, settingsPanel, layout);
        }
      });

      buttonPanel.setExtraButtons(new JComponent [] {resetButton, layout});
    } else {
      resetButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doReset(gen, settingsPanel, null);
        }
      });
      buttonPanel.setExtraButtons(new JButton[]{resetButton});
    }
    p.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(p);
    setRememberSizeLocationKeys("gui.one_graph_rep_size", "gui.one_graph_rep_location", new Dimension(600, 496));
  }

  /**
   * Calls setParameters with null settings and revalidates, since the generator may rebuild its
   * panel. The landscape box is reread because the generator's orientation may have changed.
   */
  private void doReset(GraphReportGenerator gen, JPanel settingsPanel, JCheckBox layout) {
    gen.setParameters(null);
    settingsPanel.validate();
    if (layout != null) {
      layout.setSelected(((ReportGenerator)gen).isLandscape());
    }
  }

  public String getWindowName()
  {return reportGen.getName();  
  }

  public void goneAway()
  {if(_resultListener==null) reportGen.goneAway();
  }
  
  public void buttonPressed(final int answerCode)
  {
    if(answerCode==0) { // run
      if(_resultListener!=null) {
        _resultListener.buttonPressed(0);
        goAway();
      }
      else buildReport();
    }
    else if (answerCode == 2) {
      if (_resultListener != null) {
        _resultListener.buttonPressed(2);
      }
      goAway();
    }
  }
  
  private void buildReport()
  {final Object grObj = reportGen.generate();
   // A null result returns silently; a generator such as BudgetReport shows its own message.
   if(grObj==null) return;
   if (grObj instanceof GraphSet) {
     ShowGraphWindow graphWin = new ShowGraphWindow(mdGUI, AwtUtil.getFrame(this),
            _memorizedName);
    graphWin.setGraph((GraphSet)grObj);
    graphWin.setVisible(true);
   }
   else if(grObj instanceof Report) {
     // The cast assumes a Report is only produced by a ReportGenerator; the report window receives
     // the generator along with the report.
     ReportGenerator reportGenerator = (ReportGenerator) reportGen;
     ShowReportWindow reportWin = new ShowReportWindow(mdGUI, AwtUtil.getFrame(this),
            reportGenerator, (Report)grObj, _memorizedName);
     reportWin.setVisible(true);
   }
  }
}
