/*
 * Dialog that shows and manages one account's online connection, either banking (mode 0) or bill
 * pay (any other mode). Disconnect, however, acts only for modes 0 and 1. getOnlineService picks
 * the matching service from the account. fiInfoChanged pushes that service into the connection
 * info panel and enables change-PIN when some realm allows it; it runs after construction, after a
 * refresh, after a new connection and when online info changes. Buttons route through
 * actionPerformed to actions that reset sync, refresh service info, run the signup wizard, change
 * PINs realm by realm, or disconnect and drop the service from the root account's online info once
 * no account still uses it.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Information window for online connections. This window is used both for
 * banking and for bill pay.
 * 
 */
public class OFXFIInfoWindow 
    extends SecondaryDialog
    implements ActionListener {

  private PelnoviaGUI mdGUI;
  private OnlineInfo onlineInfo;
  private Account account;
  /**
   * Proxy for the account, flagged for bill pay when mode is 1. It is passed to the PIN dialog and
   * serves as the key for stored user IDs.
   */
  private MDAccountProxy acctProxy;
  private int mode;

  private JButton doneButton;
  private JButton changeFIButton;
  private JButton disconnectFIButton;
  private JButton changePINButton;
  private JButton refreshFIButton;
  private JButton resetSyncButton;
  private OFXConnectionInfoPanel connInfoPanel;

  public OFXFIInfoWindow(PelnoviaGUI mdGUI, Frame parent, OnlineInfo olInfo,
                         Account account, int mode) {
    super(mdGUI, parent, mdGUI.getStr(mode==0 ? "olb_service" :
      "olbp_service"), true);
    this.account = account;
    acctProxy = new MDAccountProxy(account, mode==1);
    this.mode = mode;
    this.mdGUI = mdGUI;
    this.onlineInfo = olInfo;

    doneButton = new JButton(mdGUI.getStr("done"));
    changeFIButton = new JButton(mdGUI.getStr("olb_chg_conn"));
    disconnectFIButton = new JButton(mdGUI.getStr("olb_disconnect"));
    resetSyncButton = new JButton(mdGUI.getStr("olb_reset_sync"));
    connInfoPanel = new OFXConnectionInfoPanel(mdGUI);
    changePINButton = new JButton(mdGUI.getStr("olb_change_pin"));
    changePINButton.setEnabled(false);
    refreshFIButton = new JButton(mdGUI.getStr("olb_refresh_fi"));

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(15, 15, 15, 15));
    p.add(new JTextPanel(mdGUI.getStr("olb_new_conn_expl")), GridC.getc(1, 1).colspan(2).fillboth());

    JPanel bp = new JPanel(new GridBagLayout());
    p.add(connInfoPanel, GridC.getc(1, 2).wy(1).west());

    bp.add(changeFIButton, GridC.getc(0, 0).insets(0, 0, 0, 10));
    bp.add(disconnectFIButton, GridC.getc(1, 0).insets(0, 0, 0, 10));
    bp.add(resetSyncButton, GridC.getc(2, 0).insets(0, 0, 0, 10));
    bp.add(changePINButton, GridC.getc(3, 0).insets(0, 0, 0, 10));
    bp.add(refreshFIButton, GridC.getc(4, 0).insets(0, 0, 0, 30));
    bp.add(doneButton, GridC.getc(5, 0).wx(1).east());

    p.add(bp, GridC.getc(1, 3).colspan(2).wx(1).fillx());

    getContentPane().add(p);
    changeFIButton.addActionListener(this);
    disconnectFIButton.addActionListener(this);
    changePINButton.addActionListener(this);
    refreshFIButton.addActionListener(this);
    doneButton.addActionListener(this);
    resetSyncButton.addActionListener(this);
    fiInfoChanged();
    AwtUtil.setupWindow(this, parent);
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == changeFIButton) {
      getNewConnection();
    }
    else if (src == disconnectFIButton) {
      disconnectService();
    }
    else if (src == changePINButton) {
      changePIN();
    }
    else if (src == refreshFIButton) {
      refreshFI();
    }
    else if (src == doneButton) {
      goAwayNow();
    }
    else if (src == resetSyncButton) {
      resetSynchronization();
    }
  }

  private void resetSynchronization() {
    // set the last txn update date to zero
    account.setOFXLastTxnUpdate(0);
    mdGUI.showInfoMessage(this, 
                          mdGUI.getStr("download_sync_reset_msg"));
  }

  private OnlineService getOnlineService() {
    if (mode==0)
      return account.getBankingFI();
    else
      return account.getBillPayFI();
  }

  /**
   * The return inside the catch still runs the finally block, so the panel and buttons are updated
   * whether or not the refresh succeeded.
   */
  private void refreshFI() {
    boolean success = false;
    try {
      mdGUI.getOnlineManager().getConnection(getOnlineService()).refreshServiceInfo();
    } catch (Exception e) {
      if (Main.DEBUG) {
        System.err.println("Got exception: "+e);
        e.printStackTrace(System.err);
      }
      mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);
      return;
    } finally {
      fiInfoChanged();
    }    
  }

  private void fiInfoChanged() {
    OnlineService fi = getOnlineService();
    connInfoPanel.setFI(fi);
    // When there is no service or no realms, canChangePin stays false; otherwise the loop stops at
    // the first realm that permits a PIN change.
    String[] realms = fi == null ? null : fi.getRealms();
    boolean canChangePin = false;
    for (int i=0; realms!=null && i<realms.length; i++) {
      if (fi.getUserCanChangePIN(realms[i])) {
        canChangePin = true;
        break;
      }
    }
    changePINButton.setEnabled(canChangePin);
    // Refresh is enabled on every update, even when no service is set.
    refreshFIButton.setEnabled(true);
  }

  /**
   * Walks the realms in order and prepares the dialog for each one, resetting its user ID and
   * fields. The dialog is shown only for realms that allow a PIN change. A cancel in any shown
   * dialog ends the walk: with realms A and B both allowed, cancelling at A means B is never
   * shown.
   */
  private void changePIN() {
    OnlineService fi = getOnlineService();
    if (fi == null)
      return;

    OFXChangePINWindow chgPinWin = 
        new OFXChangePINWindow(mdGUI, AwtUtil.getFrame(this), fi, acctProxy);

    String[] realms = fi.getRealms();
    for (int i=0; realms!=null && i<realms.length; i++) {
      // store the current user id for this realm under the account proxy
      fi.setUserId(realms[i], acctProxy, fi.getUserId(realms[i], acctProxy));
      chgPinWin.setRealm(realms[i]);
      if (fi.getUserCanChangePIN(realms[i])) {
        chgPinWin.setVisible(true);
        if (chgPinWin.wasCancelled())
          return;
      }
    }
  }

  /**
   * The service is detached from the account before isRemovableFi runs, so the scan no longer sees
   * it in this slot. It is still kept if the same account uses it in its other slot or another
   * account uses it. The dialog closes only after the user confirms.
   */
  private void disconnectService() {
    if (mode == 0) {
      if (mdGUI.askQuestion(mdGUI.getStr("olb_disconnect_q"))) {
        OnlineService theServ = account.getBankingFI();
        account.setBankingFI(null);
        if (isRemovableFi(theServ)) {
          removeFi(theServ);
        }
        goAway();
      }
    }
    else if (mode == 1) {
      if (mdGUI.askQuestion(mdGUI.getStr("olbp_disconnect_q"))) {
        OnlineService theServ = account.getBillPayFI();
        account.setBillPayFI(null);
        if (isRemovableFi(theServ)) {
          removeFi(theServ);
        }
        goAway();
      }
    }
  }

  /**
   * Compares services by FI id and FI org, not by object identity, across the accounts from
   * getSubAccounts. A match in either the banking or the bill pay slot of any account means the
   * service is still in use.
   */
  private boolean isRemovableFi(OnlineService theServ) {
    RootAccount root = account.getRootAccount();
    String theServId = theServ.getFIId();
    String theServOrg = theServ.getFIOrg();
    for (Enumeration accts = root.getSubAccounts();
         accts.hasMoreElements(); ) {
      Account acct = (Account) accts.nextElement();
      OnlineService serv = acct.getBankingFI();
      if (serv != null && serv.getFIId().equals(theServId) &&
          serv.getFIOrg().equals(theServOrg)) {
        return false;
      }
      serv = acct.getBillPayFI();
      if (serv != null && serv.getFIId().equals(theServId) &&
          serv.getFIOrg().equals(theServOrg)) {
        return false;
      }      
    }
    return true;
  }

  /**
   * Removes only the first service in the root's online info whose id and org both match, then
   * stops.
   */
  private void removeFi(OnlineService theServ) {
    RootAccount root = account.getRootAccount();
    String theServId = theServ.getFIId();
    String theServOrg = theServ.getFIOrg();

    OnlineInfo inf = root.getOnlineInfo();
    for (int i=0; i<inf.getServiceCount(); i++) {
      OnlineService nextServ = inf.getService(i);
      if (nextServ.getFIId().equals(theServId) &&
          nextServ.getFIOrg().equals(theServOrg)) {
        inf.removeService(i);
        break;
      }
    }
  }

  /**
   * fiInfoChanged runs after doIt so the panel shows whatever connection the wizard left on the
   * account.
   */
  private void getNewConnection() {
    OFXSignupWizard wiz = 
        new OFXSignupWizard(AwtUtil.getFrame(this), mdGUI, 
                            onlineInfo, account, mode);
    wiz.doIt();
    fiInfoChanged();
  }

  public void onlineInfoModified(OnlineInfo info) {
    fiInfoChanged();
  }
}
