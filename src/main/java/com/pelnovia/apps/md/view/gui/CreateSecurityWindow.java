package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog that allows creation of a security account from a portfolio account
 */
public class CreateSecurityWindow extends SecondaryDialog implements OKButtonListener {
  // the parent account - the portfolio account that owns this security
  private InvestmentAccount   parentAcct;

  // the root of the parent account's tree
  private RootAccount      rootAccount;

  // the new account that we're creating
  private SecurityAccount    newSecurityAcct = null;

  // the actual panel that contains all the UI components for setting the
  // security properties
  private SecurityAccountInfoPanel   secPanel;

  // various properties
  private PelnoviaGUI    mdGUI;
  private Frame        parentFrame;
  private ResourceBundle     res = null;
  private boolean        wasCancelled = true;
  private char        decimalChar;
  private char        otherDecimalChar;
  private JPanel        panel;

  public CreateSecurityWindow(Frame parentFrame, InvestmentAccount parentAcct, PelnoviaGUI mdGUI) {
    super(mdGUI, parentFrame, mdGUI.getStr("new_sec_win"), true);

    this.mdGUI = mdGUI;
    this.parentFrame = parentFrame;
    this.parentAcct = parentAcct;
    this.rootAccount = parentAcct.getRootAccount();

    decimalChar = mdGUI.getMain().getPreferences().getDecimalChar();
    // Any preference other than ',' makes ',' the alternate. Only ',' maps to '.'.
    otherDecimalChar = (decimalChar == ',' ? '.' : ',');

    GridBagLayout gridbag = new GridBagLayout();

    res = mdGUI.getResources();

    // create the entire panel
    panel = new JPanel(gridbag);

    // create all the UI components first. then populate
    // the panel with these components in the right locations
    //   [INFO PANEL]
    //   [BUTTONS]
    // Starts with an empty name and the base currency (as InvestAccountDetailPanel's
    // createNewSecurity does); the panel fills in the details when OK is pressed.
    newSecurityAcct = new SecurityAccount("", -1, rootAccount.getCurrencyTable().getBaseType(),
                                          null, null, parentAcct);
    secPanel = new SecurityAccountInfoPanel(newSecurityAcct, mdGUI);

    // the security info panel
    panel.add(secPanel,
          AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));

    // finally, the ok/cancel buttons
    OKButtonPanel okBP = new OKButtonPanel(mdGUI, this, 3);
    okBP.setBorder(new EmptyBorder(0, 10, 10, 10));

    panel.add(okBP, AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));

    getContentPane().add(panel, BorderLayout.CENTER);

    AwtUtil.setupWindow(this, parentFrame);
  }

  /**
   * Null unless OK was pressed and the security was saved.
   */
  public SecurityAccount getNewSecurity() {
    if (wasCancelled)
      return null;
    else
      return newSecurityAcct;
  }

  private void okButtonPressed() {
    // saveEdits fills in the details and adds the account to its parent. If it fails the dialog
    // stays open, nothing is added to the parent, and wasCancelled stays true.
    if (!secPanel.saveEdits())
      return;

    // The new account is appended, so the siblings are re-sorted.
    parentAcct.sortAccounts();

    wasCancelled = false;
    goAwayNow();
  }

  /**
   * callback when a button is pressed at the bottom of the window
   */
  public void buttonPressed(int buttonNum) {
    // Every button except 0 is treated as cancel.
    if (buttonNum == 0) {
      okButtonPressed();
    } else {
      wasCancelled = true;
      goAwayNow();
    }
  }
}
