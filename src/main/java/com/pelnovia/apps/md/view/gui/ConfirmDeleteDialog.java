/*
 * Shows a modal delete confirmation that only counts as confirmed when the user types the
 * localized confirmation word exactly. The OK/cancel panel reports presses through buttonPressed,
 * which checks the typed text or cancels. The caller reads didUserConfirm after the dialog is
 * hidden.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Ask the user to confirm that they want to delete the indicated object
 * by having them type in a word before continuing
 */

public class ConfirmDeleteDialog extends JDialog
                                 implements OKButtonListener {
  private JTextField confirmField;
  private boolean userConfirmed = false;
  private String confirmString;

  private PelnoviaGUI mdGUI;

  public ConfirmDeleteDialog(PelnoviaGUI mdGUI,
                             Frame parent,
                             String name,
                             String question) {
    super(parent, mdGUI.getStr("delete") + ": " + name, true);
    this.mdGUI = mdGUI;

    confirmString = mdGUI.getStr("confirm_yes");
    // The field is sized to the confirmation word's length plus four columns, leaving room around
    // the centered text.
    confirmField = new JTextField("", confirmString.length() + 4);
    confirmField.setHorizontalAlignment(JTextField.CENTER);

    JLabel questionArea = new JLabel(question);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 5, 10));

    int y = 0;
    p.add(questionArea, AwtUtil.getConstraints(0, y++, 1, 1, 3, 1, false, false));

    p.add(new JLabel(" "), AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, false));
    p.add(confirmField,    AwtUtil.getConstraints(1, y, 1, 0, 1, 1, false, false));
    p.add(new JLabel(" "), AwtUtil.getConstraints(2, y++, 1, 0, 1, 1, true, false));

    p.add(Box.createVerticalStrut(14), AwtUtil.getConstraints(1, y++, 0, 0, 1, 1, false, false));
    p.add(new OKButtonPanel(mdGUI,
                            this,
                            3),
          AwtUtil.getConstraints(0, y++, 1, 0, 3, 1, true, true));

    getContentPane().add(p);
    AwtUtil.setupWindow(this, 4);
  }

  /**
   * False unless OK was pressed with matching text; closing the window any other way leaves it
   * false.
   */
  public boolean didUserConfirm() {
    return userConfirmed;
  }

  private void cancelPressed() {
    userConfirmed = false;
    setVisible(false);
  }

  private void okPressed() {
    // The comparison is exact and case-sensitive: with a word of "yes", typing "Yes" or " yes"
    // shows the error and keeps the dialog open for another try.
    if (confirmField.getText().equals(confirmString)) {
      userConfirmed = true;
      setVisible(false);
    } else {
      mdGUI.showErrorMessage(mdGUI.getStr("confirm_no_match"));
    }
  }

  public void buttonPressed(int buttonNum) {
    // Button 0 is OK and button 2 is cancel; other numbers are ignored.
    if (buttonNum == 0)
      okPressed();
    else if (buttonNum == 2)
      cancelPressed();
  }

}
