/*
 * Builds a modal dialog that reports the running version and the latest one, shows a message, and
 * lists any new features. The constructor stacks every row in one GridBagLayout column by raising
 * gridy once per row: two red version labels, a text area holding the message, an optional heading
 * with one label per feature, and finally an OK button. Showing the dialog beeps twice. Pressing
 * OK or closing the window hides and disposes it.
 */
package com.pelnovia.awt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * A modal dialog telling the user that a newer version is available.
 */
public class NeedToUpgradeWindow extends JDialog implements ActionListener {

  JButton okButton;

  /**
   * Creates the dialog showing the current and latest versions, a message
   * and the list of new features.
   */
  public NeedToUpgradeWindow(Frame parent, String message,
                             String thisVersion, String newVersion,
                             String[] newFeatures) {
    // The third argument makes the dialog modal, so a later setVisible(true) blocks the caller
    // until the dialog is hidden.
    super(parent, "Upgrade Alert!", true);
    addNotify();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    getContentPane().setLayout(gridbag);
    setBackground(Color.white);

    // INFO LABEL
    c.gridy = 0;
    c.gridx = 0;
    c.anchor = c.CENTER;
    c.weightx = 1;

    JLabel label = new JLabel("You are running version: "+thisVersion,
                              SwingConstants.LEFT);
    label.setForeground(Color.red);
    gridbag.setConstraints(label, c);
    getContentPane().add(label);

    c.gridy++;

    label = new JLabel("The latest version is "+newVersion,
                       SwingConstants.LEFT);
    label.setForeground(Color.red);
    gridbag.setConstraints(label, c);
    getContentPane().add(label);

    // The constraints are never reset, so weighty 1 also carries over to every later row. Extra
    // height is shared among the message area, the feature labels and the OK button.
    c.gridy++;
    c.weighty = 1;
    c.weightx = 1;
    c.fill = c.BOTH;

    JTextArea messageArea = new JTextArea(5, 50);
    messageArea.setText(message);
    gridbag.setConstraints(messageArea, c);
    getContentPane().add(messageArea);

    // An empty array skips the heading, and then fill stays BOTH, so the OK button stretches in
    // both directions. A null array throws NullPointerException here.
    if(newFeatures.length > 0) {
      c.gridy++;
      c.fill = c.HORIZONTAL;

      label = new JLabel("New Features Include: ",
                         SwingConstants.CENTER);
      // If building or applying the font throws, the label keeps its default font.
      try {
        label.setFont(new Font("Serif", Font.BOLD, 14));
      } catch(Exception e) { }
      gridbag.setConstraints(label, c);
      getContentPane().add(label);

      for(int i=0; i<newFeatures.length; i++) {
        c.gridy++;
        label = new JLabel("--> "+newFeatures[i],
                           SwingConstants.LEFT);
        gridbag.setConstraints(label, c);
        getContentPane().add(label);
      }
    }

    c.gridy++;
    okButton = new JButton("OK");
    gridbag.setConstraints(okButton, c);
    getContentPane().add(okButton);

    okButton.addActionListener(this);
    // Window events reach processEvent only with this mask enabled, because the dialog registers
    // no WindowListener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    
    AwtUtil.setupWindow(this, parent);
  }

  /**
   * Shows or hides this dialog, beeping twice when it is shown.
   */
  public void setVisible(boolean val) {
    // The pause runs on the calling thread, so the two beeps sound 100 ms apart before the dialog
    // appears and blocks.
    if(val) {
      getToolkit().beep();
      try { Thread.currentThread().sleep(100); } catch(Exception e) { }
      getToolkit().beep();
    }
    super.setVisible(val);
  }

  /**
   * Process the window events.  Close the window when
   * closed.
   */
  public void processEvent(AWTEvent e) {
    // The event is still passed to super after disposing, so the normal closing handling and any
    // listeners still run.
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
      setVisible(false);
      dispose();
    }
    super.processEvent(e);
  }

  /**
   * Closes the dialog when the OK button is pressed.
   */
  public void actionPerformed(ActionEvent e) {
    // The dialog is registered only on okButton, but the source check keeps other sources from
    // closing it.
    if(e.getSource() == okButton) {
      setVisible(false);
      dispose();
    }
  }
}
