/*
 * Modal dialog that shows the bad-signature warning text above a No/Yes button row and records
 * which button closed it. Because the dialog is modal, a caller that shows it waits until a button
 * hides it, then reads shouldLoadAnyway().
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** I am a warning dialog to let the user know that the signature on a JAR
 * was not verifiable, prompting them if they want to keep loading or not.
 */
public final class SignatureWarningWindow extends JDialog implements ActionListener {

  private JButton yesButton;
  private JButton noButton;
  /**
   * Starts false, so closing the dialog without pressing Yes counts as declining.
   */
  private boolean shouldLoadAnyway = false;

  SignatureWarningWindow(PelnoviaGUI mdGUI, Component parent) {
    super(AwtUtil.getFrame(parent), mdGUI.getStr("warning"), true);
    yesButton = new JButton(mdGUI.getStr("yes"));
    noButton = new JButton(mdGUI.getStr("no"));

    JPanel panel = new JPanel(new GridBagLayout());

    JPanel buttonPanel = new JPanel(new GridBagLayout());

    panel.setBorder(new EmptyBorder(10, 10, 0, 10));

    panel.add(new JTextPanel(mdGUI.getStr("ext_bad_sig_warning")),
                      AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));

    panel.add(buttonPanel, AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));

    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));

    buttonPanel.add(noButton, AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, true, true));
    buttonPanel.add(Box.createHorizontalStrut(30),
                       AwtUtil.getConstraints(2, 0, 0, 0, 1, 1, true, true));
    buttonPanel.add(yesButton, AwtUtil.getConstraints(3, 0, 0, 0, 1, 1, true, true));

    getContentPane().add(panel);
    // No is the default button, so pressing Enter declines loading.
    getRootPane().setDefaultButton(noButton);
    pack();
    yesButton.addActionListener(this);
    noButton.addActionListener(this);
    AwtUtil.setupWindow(this, 4);
  }

  final boolean shouldLoadAnyway() {
    return shouldLoadAnyway;
  }

  /**
   * Each branch sets the flag before hiding the dialog, so the answer is ready when the modal show
   * returns to the caller; events from any other source change nothing.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == yesButton) {
      shouldLoadAnyway = true;
      setVisible(false);

    } else if (evt.getSource() == noButton) {
      shouldLoadAnyway = false;
      setVisible(false);
    }
  }

}
