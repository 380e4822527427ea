/*
 * Modal dialog that asks for online banking credentials: an OFXAuthPanel sits above an OK/Cancel
 * OKButtonPanel, and the dialog is that panel's listener. OK copies the panel's auth info and
 * closes only if there is some; Cancel clears it and closes. Callers read getAuthInfo after the
 * dialog closes, where null means cancelled.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OLBAuthWin
	extends SecondaryDialog
	implements OKButtonListener
{
  private OFXAuthPanel authPanel;
  private OFXAuthInfo authInfo = null;

  public OLBAuthWin(Frame parent, OnlineService service, String realm,
      OnlineAccountProxy account, PelnoviaGUI mdGUI)
  {
    super(mdGUI, parent, mdGUI.getStr("online_auth"), true);
    authPanel = new OFXAuthPanel(service, realm, account, mdGUI);
    OKButtonPanel btnPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
    JPanel p = new JPanel(new BorderLayout());
    p.add(authPanel, "Center");
    p.add(btnPanel, "South");
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(p);
    // This runs after p is added to the content pane, so p has a root pane; otherwise
    // setDefaultButton would return without making OK the default or binding Enter and Escape.
    btnPanel.setDefaultButton(p);

    AwtUtil.setupWindow(this, 4);
  }
  
  public void isNowVisible() {
      authPanel.requestFocus();
  }

  public void buttonPressed(int buttonNum)
  {
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      authInfo = authPanel.getAuthInfo();
      // Without auth info, the dialog beeps and stays open so the user can fix the entry.
      if (authInfo == null) {
        getToolkit().beep();
        return;
      }
      goAway();
    } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      authInfo = null;
      goAway();
    }
  }

  public OFXAuthInfo getAuthInfo()
  {
    return authInfo;
  }
}
