package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;

import java.awt.Frame;

public class OFXSignupWizard {

  // access for Pelnovia resources
  private PelnoviaGUI mdGUI;

  // info passed to us by the Online Manager
  private OnlineInfo onlineInfo;

  // the mode
  private int signupMode;

  // the mode -- either banking, billpay, or both
  private String mode;

  // holds the current service
  private OnlineService service = null;
  
  // the account that this wizard is start from
  private Account account = null;
  
  // holds the bank ID
  private String routingNum = null;
  
  // holds the account number
  private String accountNum = null;

  // bank/billpay acct type
  private String accountType = null;
  
  // holds the billpay bank ID
  private String bpRoutingNum = null;
  
  // holds the billpay account number
  private String bpAccountNum = null;
  
  // holds the billpay account type
  private String bpAccountType = null;
  
  // holds the customer id
  private String customerId = null;

  // holds the broker ID
  private String brokerID = null;
  
  // the msgset required for doing downloads
  private int ofxDownloadMsgSet = -1;

  // the wizard that is displaying our panels
  private Wizard wizard;
  
  /**
   * Creates a new OFX sign-up wizard.
   * @param mode 0 for online banking sign-up, otherwise bill payment sign-up
   */
  public OFXSignupWizard(Frame parentFrame,
                         PelnoviaGUI mdGUI,
                         OnlineInfo onlineInfo,
                         Account defaultAccount,
                         int mode)
  {
    // set our current context
    this.signupMode = mode;
    this.mode = "both";
    this.account = defaultAccount;
    this.ofxDownloadMsgSet = OnlineManager.defaultMessageSetForAccount(defaultAccount);

    this.mdGUI = mdGUI;
    this.onlineInfo = onlineInfo;

    String title = mode == 0 ?
                           mdGUI.getStr("olb_signup_wizard") :
                           mdGUI.getStr("olbp_signup_wizard");
    wizard = new Wizard(parentFrame, mdGUI, title,
                        new OFXChooseFIPanel(mdGUI, this,
                                              onlineInfo),
                        true);
    
  }
  
  int getSignupMode() {
    return signupMode;
  }
  
  OnlineService getCurrentService() {
    return service;
  }

  void setOFXMode(String mode) {
    this.mode = mode;
  }

  String getOFXMode() {
    return mode;
  }

  void setCurrentService(OnlineService newService) {
    this.service = newService;
  }
  
  Account getAccount() {
    return account;
  }
  
  void setAccount(Account newAccount) {
    this.account = newAccount;
  }

  String getBrokerID() {
    return brokerID;
  }

  void setBrokerID(String brokerID) {
    this.brokerID = brokerID;
  }

  String getRoutingNum() {
    return routingNum;
  }
  
  void setRoutingNum(String newRoutingNum) {
    this.routingNum = newRoutingNum;
  }
  
  String getAccountNum() {
    return accountNum;
  }
  
  void setAccountNum(String newAccountNum) {
    this.accountNum = newAccountNum;
  }

  String getAccountType() {
    return accountType;
  }

  void setAccountType(String newAcctType) {
    this.accountType = newAcctType;
  }

  String getBillpayRoutingNum() {
    return bpRoutingNum==null ? routingNum : bpRoutingNum;
  }
  
  void setBillpayRoutingNum(String newRoutingNum) {
    this.bpRoutingNum = newRoutingNum;
  }
  
  String getBillpayAccountNum() {
    return bpAccountNum==null ? accountNum : bpAccountNum;
  }
  
  void setBillpayAccountNum(String newAccountNum) {
    this.bpAccountNum = newAccountNum;
  }

  String getBillpayAccountType() {
    return bpAccountType==null ? accountType: bpAccountType;
  }
  
  void setBillpayAccountType(String newAcctType) {
    this.bpAccountType = newAcctType;
  }
  
  String getCustomerId() {
    return customerId;
  }
  
  void setCustomerId(String newCustId) {
    this.customerId = newCustId;
  }

  public void doIt() {
    wizard.setVisible(true);
  }

  public void setOFXDownloadMsgSet(int msgset) {
    this.ofxDownloadMsgSet = msgset;
  }
  
  public int getOFXDownloadMsgSet() {
    return ofxDownloadMsgSet>=0 ? ofxDownloadMsgSet :
            OnlineManager.defaultMessageSetForAccount(getAccount());
  }

}
