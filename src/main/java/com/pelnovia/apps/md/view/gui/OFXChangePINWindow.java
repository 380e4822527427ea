/*
 * Dialog for changing the PIN of an online service, one realm at a time. A caller creates it once
 * and then calls setRealm before each showing. setRealm resets cancelled, shows the realm, loads
 * that realm's stored user ID and clears the three PIN fields. OK runs okPressed, which checks
 * that the two new PINs agree and fit the realm's length limits, then asks the online manager to
 * change the PIN. The dialog closes with cancelled false only when that call returns true; any
 * other outcome leaves it open.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.SwingUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class OFXChangePINWindow extends SecondaryDialog implements OKButtonListener {
  private PelnoviaGUI mdGUI;
  private JTextField userIDField;
  private JPasswordField oldPINField;
  private JPasswordField newPINField;
  private JPasswordField newPINField2;
  private JLabel realmLabel;
  private OnlineService service;
  private MDAccountProxy acct;
  private String realm;
  
  public OFXChangePINWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService service, 
                            MDAccountProxy acct) {
    super(mdGUI, parent, mdGUI.getStr("chg_pin_win_title"), true);
    this.mdGUI = mdGUI;
    this.service = service;
    this.acct = acct;
    JPanel p = new JPanel(new GridBagLayout());
    userIDField = new JTextField ("", 15);
    oldPINField = new JPasswordField("", 15);
    newPINField = new JPasswordField("", 15);
    newPINField2 = new JPasswordField("", 15);
    realmLabel = new JLabel("", SwingConstants.LEFT);

    int y = 0;
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    p.add(new JTextPanel(mdGUI.getStr("ofx_chg_pin_desc")), 
          AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    
    SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_realm", realmLabel);
    SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_userid", userIDField);
    SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_oldpass", oldPINField);
    SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_newpass", newPINField);
    SwingUtil.addField(0, y++, mdGUI.getResources(), p, "ofx_newpass2", newPINField2);
    p.add(new JLabel(" "), AwtUtil.getConstraints(0, y++, 1, 1, 2, 1, true, true));
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), 
          AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, false));
    getContentPane().add(p);
    AwtUtil.setupWindow(this, parent);    
  }

  /**
   * Although it is declared after the constructor, this field initializer runs before the
   * constructor body. setRealm sets it back to true for each realm.
   */
  private boolean cancelled = true;
  
  public void setRealm(String realm) {
    cancelled = true;
    this.realm = realm;
    realmLabel.setText(realm);
    userIDField.setText(service.getUserId(realm, acct));
    oldPINField.setText("");
    newPINField.setText("");
    newPINField2.setText("");
  }
  
  private void okPressed() {
    String newPIN1 = new String(newPINField.getPassword());
    String newPIN2 = new String(newPINField2.getPassword());
    if (!newPIN1.equals(newPIN2)) {
      mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
      return;
    }
    // The length must fall inside the realm's inclusive range. With a minimum of 4 and a maximum
    // of 8, a 3-character PIN fails, and the message reads as the bad_pin1 text, 4, the bad_pin2
    // text, 8, then the bad_pin3 text.
    if (newPIN1.length()<service.getMinPasswdLength(realm) || 
        newPIN1.length()>service.getMaxPasswdLength(realm)) {
      String msg = 
        mdGUI.getResources().getString("ofx_bad_pin1")+
          service.getMinPasswdLength(realm) +
        mdGUI.getResources().getString("ofx_bad_pin2")+
          service.getMaxPasswdLength(realm) +
        mdGUI.getResources().getString("ofx_bad_pin3");
      mdGUI.showErrorMessage(msg);
      return;
    }
    try {
      // Authenticates with the entered user ID and the old PIN; the third argument is null and the
      // fourth is 0.
      OFXAuthInfo auth = 
        new OFXAuthInfo(userIDField.getText(),
                        new String(oldPINField.getPassword()),
                        null, 0);
      // A false result returns with cancelled still true and the dialog still open.
      if (!mdGUI.getOnlineManager().changePIN(service, auth, newPIN1))
        return;
    } catch (Exception e) {
      // An exception is shown as its string form and printed to standard error, and the dialog
      // stays open.
      mdGUI.showErrorMessage(String.valueOf(e));
      e.printStackTrace(System.err);
      return;
    }
    
    cancelled = false;
    goAway();
  }

  private void cancelPressed() {
    cancelled = true;
    goAway();
  }

  /**
   * Returns whether this window was cancelled.
   * 
   */
  public boolean wasCancelled() {
    return cancelled;
  }

  public void buttonPressed(int buttonNum) {
    switch(buttonNum) {
      case OKButtonPanel.ANSWER_OK:
        okPressed();
        break;
      case OKButtonPanel.ANSWER_CANCEL:
        cancelPressed();
        break;
    }
  }
}
