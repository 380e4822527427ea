/*
 * Panel that asks for an online-service user ID and password for one realm and account. The
 * constructor lays out label and value pairs from the top down, with the counter y moving down one
 * row per pair. It pre-fills the user ID that the service already holds for that realm and
 * account. getAuthInfo writes the typed ID back into the service and wraps it, with the password,
 * in an OFXAuthInfo.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Authorization panel for OFX authorization: userid and password.
 * 
 */
public class OFXAuthPanel extends JPanel {
  private JTextField idField;
  private JPasswordField passField;
  private PelnoviaGUI mdGUI;
  private OnlineAccountProxy account;
  private String realm;
  private OnlineService service;

  public OFXAuthPanel(OnlineService service, String realm, 
                      OnlineAccountProxy account, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.service = service;
    this.realm = realm;
    this.account = account;

    idField = new JTextField(service.getUserId(realm, account), 15);
    passField = new JPasswordField("", 15);
    int y = 0, x = 0;
    add(new JLabel(mdGUI.getStr("fi")+": "), GridC.getc(x, y).label());
    add(new JLabel(service.getFIName()), GridC.getc(x+1, y++).field());
    // Only an MDAccountProxy has a Pelnovia account whose name can be shown, so other proxies
    // get no account row.
    if (account instanceof MDAccountProxy) {
      Account mdAcct = ((MDAccountProxy)account).getAccount();
      add(new JLabel(mdGUI.getStr("account")+":"), GridC.getc(x, y).label());
      add(new JLabel(mdAcct.getFullAccountName()), GridC.getc(x+1, y++).field());
    }
    add(new JLabel(mdGUI.getStr("ofx_userid")+":"), GridC.getc(x, y).label());
    add(idField, GridC.getc(x+1, y++).field());
    add(new JLabel(mdGUI.getStr("password_pin")+":"), GridC.getc(x, y).label());
    add(passField, GridC.getc(x+1, y++).field());

    setBorder(new EmptyBorder(10, 10, 10, 10));
  }

  /**
   * After the panel itself takes focus, focus moves on to the password field, because the user ID
   * field arrives pre-filled from the service.
   */
  public void requestFocus() {
    super.requestFocus();
    if (passField != null)
      passField.requestFocus();

  }

  /**
   * Each call saves the typed user ID on the service for this realm and account before returning.
   * The password is copied out of the field's char array into a String, and the last two arguments
   * are an empty string and 0.
   */
  public OFXAuthInfo getAuthInfo() {
    service.setUserId(realm, account, idField.getText());
    return new OFXAuthInfo(idField.getText(), new String(passField.getPassword()),"",0);
  }
}
