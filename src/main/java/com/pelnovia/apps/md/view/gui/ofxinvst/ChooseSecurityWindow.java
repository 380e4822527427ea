/*
 * Asks the user, in a modal question dialog, to match a named security against a list of
 * candidates shown in a combo box, with an added "none of the above" entry selected by default.
 * buttonPressed records the chosen CurrencyType, or null when the choice is not one, records
 * whether the answer was cancel, and hides the dialog. The caller then reads wasCanceled and
 * getSelectedSecurity.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Allows the user to choose from a list of possible matches for
 * a given security.
 */
public class ChooseSecurityWindow extends SecondaryDialog
  implements OKButtonListener
{
  private JComboBox secChoice;
  private OKButtonPanel btnPanel;
  /**
   * Stays true unless buttonPressed records a non-cancel answer.
   */
  private boolean canceled = true;
  /**
   * Stays null unless a CurrencyType entry is picked.
   */
  private CurrencyType selectedCurr = null;

  public ChooseSecurityWindow(PelnoviaGUI mdGUI, Component parent,
                              String securityName, Vector choices) {
    super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("question"), true);

    // Appends to the caller's own vector, and the next lines preselect that last entry, so the
    // default answer is no match.
    choices.addElement(mdGUI.getStr("none_of_the_above"));
    secChoice = new JComboBox(choices);
    secChoice.setSelectedIndex(choices.size()-1);

    JPanel p = new JPanel(new GridBagLayout());

    p.add(new JTextPanel(mdGUI.getStr("choose_security")),
      AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 2, 1, true, true));

    p.add(new JLabel(mdGUI.getStr("sec_name") + ": ", SwingConstants.RIGHT),
      AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, false));
    p.add(new JLabel(securityName, SwingConstants.LEFT),
      AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, false));

    p.add(secChoice,
      AwtUtil.getConstraints(0, 2, 1.0f, 1.0f, 2, 1, false, false));

    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK),
      AwtUtil.getConstraints(0, 10, 1.0f, 0.0f, 2, 1, true, false));
    p.setBorder(new EmptyBorder(14, 14, 14, 14));
    getContentPane().add(p, BorderLayout.CENTER);

    AwtUtil.setupWindow(this, parent);
  }

  public CurrencyType getSelectedSecurity() {
    return selectedCurr;
  }

  public boolean wasCanceled() { return canceled; }

  public void buttonPressed(int answerCode) {
    Object selObj = secChoice.getSelectedItem();
    // The "none of the above" entry is a String, so choosing it leaves the selection null.
    if (selObj instanceof CurrencyType) {
      selectedCurr = (CurrencyType) selObj;
    } else {
      selectedCurr = null;
    }
    // answer code 2 means the dialog was canceled
    canceled = (answerCode == OKButtonPanel.ANSWER_CANCEL);
    // Both results are already set when the dialog hides.
    setVisible(false);
  }
  
}
