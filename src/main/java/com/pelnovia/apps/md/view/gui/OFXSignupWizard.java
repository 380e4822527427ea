/*
 * Holds the state that the signup wizard's panes share: the chosen online service, the target
 * account, and the routing number, account number, account type and customer id entered along the
 * way. The constructor builds the Wizard with OFXChooseFIPanel as its first pane, and doIt shows
 * it. Panes read and write the state through the package-private accessors, and the message panel
 * copies it onto the account at the end.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineService;

import java.awt.Frame;

/**
 * A wizard to walk a user through signing up for an FI.
 */
public class OFXSignupWizard {
  private Wizard wizard;

  private OnlineInfo onlineInfo;
  private OnlineService service = null;
  private Account account = null;
  private PelnoviaGUI mdGUI;

  private String routingNum;
  private String accountNum;
  private String accountType;
  private String customerId;
  
  // 0 for banking, otherwise bill payment
  private int signupMode; 
  
  public OFXSignupWizard(Frame f, PelnoviaGUI gui, OnlineInfo oInfo, Account a, int signupMode) {
    this.signupMode = signupMode;
    account = a;
    mdGUI = gui;
    onlineInfo = oInfo;
    // Here signupMode only picks the window title.
    String title = signupMode == 0 ? 
          mdGUI.getStr("olb_signup_wizard") : 
          mdGUI.getStr("olbp_signup_wizard");
    wizard = 
      new Wizard(f, mdGUI, title, 
                       new OFXChooseFIPanel(mdGUI, this, onlineInfo), true);
  }
  
  int getSignupMode() {
    return signupMode;
  }
  
  /**
   * Null until some pane calls setCurrentService.
   */
  OnlineService getCurrentService() {
    return service;
  }
  
  void setCurrentService(OnlineService svc) {
    service = svc;
  }
  
  Account getAccount() {
    return account;
  }
  
  void setAccount(Account a) {
    account = a;
  }
  
  String getRoutingNum() { return routingNum; }
  void setRoutingNum(String s) { routingNum = s; }
  
  String getAccountNum() { return accountNum; }
  void setAccountNum(String s) { accountNum = s; }

  String getAccountType() { return accountType; }
  void setAccountType(String s) { accountType = s; }  
  
  String getCustomerId() { return customerId; }
  void setCustomerId(String s) { customerId = s; }  
  
  /**
   * Shows the wizard; panes fill in this object's fields as the user moves through it.
   */
  public void doIt() {
    wizard.setVisible(true);
  }
}
