/*
 * Shows a small modal dialog that asks whether an entry is a payment or a deposit and records the
 * answer. Callers show it, which blocks until a button hides it, then read getIsPayment.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A quick small dialog to ask users whether this SplitRecord should be a
 * payment or deposit.
 */

public class ChooseSplitType extends JDialog implements ActionListener {

  private PelnoviaGUI mdGUI;

  private JButton paymentButton;
  private JButton depositButton;

  /**
   * Starts true, so closing the dialog without pressing either button reports a payment.
   */
  private boolean isPayment = true;

  /**
   * Construct the dialog.
   */
  public ChooseSplitType(PelnoviaGUI mdGUI, Component parent) {
    // Passing true makes the dialog modal, so setVisible(true) does not return until the dialog is
    // hidden.
    super(AwtUtil.getFrame(parent),
          mdGUI.getStr("question"),
          true);
    this.mdGUI = mdGUI;

    paymentButton = new JButton(mdGUI.getStr("txn_debit"));
    depositButton = new JButton(mdGUI.getStr("txn_credit"));

    JTextArea questionArea = new JTextArea(mdGUI.getStr("pmt_or_dep_q"));
    questionArea.setEditable(false);
    questionArea.setBackground(getBackground());
    questionArea.setBorder(null);

    int currentY = 0;

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 5, 10));

    JPanel bp = new JPanel(new GridBagLayout());
    bp.setBorder(new EmptyBorder(10, 00, 5, 0));

    int y = 0;
    p.add(questionArea, AwtUtil.getConstraints(0, y++, 1, 1, 1, 1, false, false));

    bp.add(paymentButton, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, false, false));
    bp.add(depositButton, AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, false, false));
    p.add(bp, AwtUtil.getConstraints(0, y++, 1, 0, 1, 1, true, true));

    paymentButton.addActionListener(this);
    depositButton.addActionListener(this);

    getContentPane().add(p);
    // Pressing Enter chooses payment.
    getRootPane().setDefaultButton(paymentButton);
    AwtUtil.setupWindow(this, parent);
  }

  /**
   * Whenever this window appears, we want to set the input focus.
   */
  public void setVisible(boolean visible) {
    // The focus request is queued before the blocking modal show, so the event loop runs it once
    // the dialog is on screen rather than while it is still hidden.
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          paymentButton.requestFocus();
        }
      });
    super.setVisible(visible);
  }

  public boolean getIsPayment() {
    return isPayment;
  }

  /**
   * Handle click events.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == null)
      return;
    // Either button stores the answer before hiding, which releases the caller blocked in
    // setVisible.
    if (src == paymentButton) {
      isPayment = true;
      setVisible(false);
    } else if (src == depositButton) {
      isPayment = false;
      setVisible(false);
    }
  }

}
