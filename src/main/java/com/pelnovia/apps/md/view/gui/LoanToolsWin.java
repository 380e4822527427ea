/*
 * A secondary frame that puts a LoanCalculator tab and a PointsVsRate tab above a Done button. It
 * passes preference updates and the goneAway notification on to both panels, so each can refresh
 * its own number formatting and the calculator can notify its currency model.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class LoanToolsWin
  extends SecondaryFrame
  implements ActionListener
{
  private LoanCalculator calculator;
  private PointsVsRate pointsVsRate;
  private JButton doneButton;

  public LoanToolsWin(PelnoviaGUI mdGUI,
                      RootAccount rootAccount)
  {
    super(mdGUI, mdGUI.getStr("tools_loan_calc"));
    calculator = new LoanCalculator(rootAccount, mdGUI);
    pointsVsRate = new PointsVsRate(rootAccount, mdGUI);
    doneButton = new JButton(mdGUI.getStr("done"));

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab(mdGUI.getStr("pmt_calc"), null, calculator);
    tabbedPane.addTab(mdGUI.getStr("pnts_vs_rate"), null, pointsVsRate);

    tabbedPane.setBorder(new EmptyBorder(0, 0, 10, 0));

    JPanel p = new JPanel(new GridBagLayout());
    p.add(tabbedPane, AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));
    p.add(doneButton, AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, false, false));
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    doneButton.addActionListener(this);
    getContentPane().add(p);

    setRememberSizeLocationKeys("gui.loancalc_size", "gui.loancalc_location");
  }

  public void preferencesUpdated()
  {
    calculator.preferencesUpdated();
    pointsVsRate.preferencesUpdated();
  }

  /**
   * Only the Done button is registered with this listener, and pressing it closes the frame
   * through goAway.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == doneButton) {
      this.goAway();
    }
  }

  public void goneAway()
  {
    calculator.goneAway();
    pointsVsRate.goneAway();
  }
}
