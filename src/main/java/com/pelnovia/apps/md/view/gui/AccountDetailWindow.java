package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;

/**
 * Window for displaying details about a particular account.
 */
public class AccountDetailWindow extends SecondaryFrame {

  private AccountDetailPanel acctPanel;

  public AccountDetailWindow(Account acct, PelnoviaGUI mdGUI) {
	super(mdGUI, acct.getFullAccountName());

	// The panel type is chosen from the account type before the panel is added to the content
	// pane.
	acctPanel = AccountDetailPanel.constructPanel(acct, mdGUI.getFirstMainFrame().getMainPanel());
	acctPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	getContentPane().add(acctPanel);

	setWindowPosition();

	// now that we have everything set up, we can set the account
	acctPanel.setAccount(acct);

	// Activation comes after setAccount, so the panel already has its account when it activates.
	acctPanel.activate();
  }

  public AccountDetailPanel getDetailPanel() {
	return acctPanel;
  }

  public Account getAccount() {
	return acctPanel.getAccount();
  }

  /**
   * Sets the bounds of the window appropriately
   */
  private void setWindowPosition() {
	int x = prefs.getIntSetting("gui.reg_win_x", 20);
	int y = prefs.getIntSetting("gui.reg_win_y", 20);
	int w = prefs.getIntSetting("gui.reg_win_w", 750);
	int h = prefs.getIntSetting("gui.reg_win_h", 500);
	// Negative stored coordinates are clamped to 0. A stored size under 100 falls back to the
	// default, so a saved width of 50 becomes 750.
	if (x < 0) {
	  x = 0;
	}
	if (y < 0) {
	  y = 0;
	}
	if (w < 100) {
	  w = 750;
	}
	if (h < 100) {
	  h = 500;
	}
	AwtUtil.setupWindow(this, w, h, x, y);
  }

  /**
   * Saves the location and size of the window into the preferences
   */
  private void saveWindowPosition() {
	// now save the window size and location information
	Point p = getLocation();
	// These are the same keys setWindowPosition reads, shared by all account windows. The last
	// window to close decides where the next one opens.
	prefs.setSetting("gui.reg_win_x", p.x);
	prefs.setSetting("gui.reg_win_y", p.y);
	Dimension sz = getSize();
	prefs.setSetting("gui.reg_win_w", sz.width);
	prefs.setSetting("gui.reg_win_h", sz.height);
  }

  /**
   * returns the name for this window
   */
  public String getWindowName() {
	return this.acctPanel.getAccount().getFullAccountName();
  }

  public boolean goingAway() {
	// The panel's answer is returned unchanged. The position is saved even if this is false.
	boolean result = acctPanel.goingAway();

	// save the location whether or not the panel agreed to close
	saveWindowPosition();
	return result;
  }

  public void goneAway() {
	acctPanel.goneAway();
  }
}
