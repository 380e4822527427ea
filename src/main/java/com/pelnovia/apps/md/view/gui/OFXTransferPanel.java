/*
 * Panel for an OFX transfer that shows only a centred caption; it stores the given GUI and
 * account, and goingAway does nothing.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel for Instructing OFX Transfer.
 * 
 */
public class OFXTransferPanel extends JPanel {
  private PelnoviaGUI mdGUI;
  private Account defaultAccount;  

  public OFXTransferPanel(PelnoviaGUI mdGUI, Account account) {
    this.mdGUI = mdGUI;
    defaultAccount = account;
    add(new JLabel("Tranfer Info", SwingConstants.CENTER));
  }

  public void goingAway() {
  }
}
