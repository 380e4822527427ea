/*
 * Coordinates online banking work for the GUI. Each operation first checks that the account has a
 * configured OnlineService that supports the needed message set, then runs the OFX request through
 * an OFXConnection, usually as a runnable handed to a ProcessIndicator. Failures are turned into
 * ErrorMessage objects and put on a shared queue that ErrorReporter drains on the event dispatch
 * thread. Most request methods end with checkAndResetStatus, which reads and clears the shared
 * wereErrors flag to give a true/false result. The inner MDUIProxy is the callback object a
 * connection uses to report status, ask for credentials, pick matching accounts and securities,
 * and hand back downloaded statements. Those statements are pruned against existing transactions
 * and merged into registers. updateServiceInfo separately fetches an institution profile and
 * merges it only after its digest and signature check out.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.ErrorMessage;
import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXUIProxy;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountIterator;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineAccountProxy;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineMail;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlinePayment;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.view.gui.ofxbills.BillPaymentWindow;
import com.pelnovia.apps.md.view.gui.ofxbills.SelectPayeePane;
import com.pelnovia.apps.md.view.gui.ofxbills.ShowPayeesWindow;
import com.pelnovia.apps.md.view.gui.ofxinvst.ChooseSecurityWindow;
import com.pelnovia.apps.md.view.gui.ofxmail.MailWindow;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Manages handling of online operations for a Pelnovia document.
 *
 */
public class OnlineManager {

  /**
   * Supplies localized strings, resources, the status bar, the current root account and the main
   * frame; every dialog and lookup in this class goes through it.
   */
  private PelnoviaGUI mdGUI;

  /**
   * The base URL for FI information tables.
   */
  private static final String FI_INFO_BASE_URL =
          "http://fidir.example/synch/app/fi2004dir/";
  /**
   * updateServiceInfo uses this base instead of FI_INFO_BASE_URL whenever Main.DEBUG is set.
   */
  private static final String DEBUG_FI_INFO_BASE_URL =
          "http://fidir.example/synch/app/debug/fi2004dir/";

  /**
   * The error code sent from the server when an invalid signon string
   * is used.
   */
  public static final int OFX_INVALID_SIGNON_ERRCODE = 15500;

  /**
   * Online bill pay mode: normal banking mode (FI = financial institution)
   */
  public static final int OLB_MODE_BANKING = 0;

  /**
   * Online bill pay mode: bill pay mode (BP/BILL = Bill Pay)
   */
  public static final int OLB_MODE_BILLPAY = 1;



  /**
   * Indicates that errors happened recently.
   */
  private boolean wereErrors = false;

  /**
   * The error message queue.
   */
  private Vector errorMessages = new Vector();

  /**
   * The runnable that displays queued error messages.
   */
  private ErrorReporter errorReporter;

  /**
   * The default MDUIProxy used by this instance.
   */
  private MDUIProxy uiProxy;

  /**
   * The default proxy has no account panel, so its status text goes to the main GUI status bar.
   * The reporter reads this instance's errorMessages queue.
   */
  public OnlineManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    uiProxy = new MDUIProxy();

    this.errorReporter = new ErrorReporter(mdGUI);
  }

  /**
   * Gets the default OFXUIProxy used by this OnlineManager instance.
   */
  public OFXUIProxy getDefaultUIProxy () {
    return uiProxy;
  }


  /**
   * Gets the current root account.
   */
  RootAccount getRoot() {
    // Returns whatever root account the GUI currently shows, which may be null;
    // clearAuthenticationCache and getClientUID both handle the null case.
    return mdGUI.getCurrentAccount();
  }

  /**
   * Gets the Main instance.
   */
  Main getMain() {
    return mdGUI.getMain();
  }

  /**
   * Get the PelnoviaGUI instance associated with this OnlineManager.
   */
  PelnoviaGUI getMDGUI() {
    return mdGUI;
  }


  /**
   * Clear all cached login credentials etc.
   */
  public void clearAuthenticationCache() {
    // With no open document there are no services whose caches need clearing.
    RootAccount root = getRoot();
    if (root==null)
        return;
    OnlineInfo olInfo = root.getOnlineInfo();
    // Walks the services from last to first and asks each one to drop its own cached credentials.
    for (int i = olInfo.getServiceCount()-1; i>=0; i--) {
      olInfo.getService(i).clearAuthenticationCache();
    }
    // if anybody is still holding references to open connections then
    // we really need them to be relinquished...
    System.gc();
  }

  /**
   * Runnable used to get authentication info from a swing
   * interface.
   */
  private class OLBAuthenticator implements Runnable {
    private OnlineService svc;
    private String realm;
    /**
     * Stays null until run finishes, and stays null if the window yields no credentials;
     * authenticateUser passes that null on to the connection.
     */
    private OFXAuthInfo authInfo = null;
    private OnlineAccountProxy account;

    OLBAuthenticator(OnlineService svc, String realm, OnlineAccountProxy account) {
      this.svc = svc;
      this.realm = realm;
      this.account = account;
    }

    /**
     * Must run on the event dispatch thread, which authenticateUser arranges. authInfo is read
     * right after setVisible returns.
     */
    public void run() {
      OLBAuthWin authWin = new OLBAuthWin(null, svc, realm, account,
                                          OnlineManager.this.mdGUI);
      authWin.toFront();
      authWin.setVisible(true);
      authInfo = authWin.getAuthInfo();
    }

    public OFXAuthInfo getAuthInfo() {
      return authInfo;
    }
  }

  /**
   * Prompts the user to choose an account from the set of offered accounts.
   *
   * @param svc  The OnlineService for the service.
   * @param acctID  account number provided by server
   * @param choice the AccountSelector
   *
   * @return the selected account, or null if the user canceled.
   */
  private Account selectAccount(OnlineService svc, String acctID,
                                           AccountSelector choice) {
    // A null ID is treated as empty so the trim and compare calls below work. With an empty ID,
    // any account whose stored number trims to empty matches.
    if (acctID == null) {
      acctID = "";
    }

    Account defaultAccount = null;
    // Visits every account under the selector's root and skips those the selector's filter leaves
    // out.
    Iterator iter = AccountUtil.getAccountIterator(choice.getRootAccount());
    while (iter.hasNext()) {
      Account acct = (Account)iter.next();

      if (!choice.containsAccount(acct)) {
        continue;
      }

      // see if this is the account that was last associated with the
      // account number
      if (acct.getParameter("ofx_import_acct_num", "").trim().equalsIgnoreCase(
              acctID.trim()))
      {
        // A match on the remembered import number wins outright and ends the search. A match on
        // the OFX account number only becomes the default, and a later OFX match replaces it.
        // Example: account A has OFX number 123 and account B has import number 123; B is chosen
        // whether it comes before or after A.
        defaultAccount = acct;
        break;
      }
      else if (acct.getOFXAccountNumber().trim().equalsIgnoreCase(
              acctID.trim()))
      {
        defaultAccount = acct;
      }
    }

    if (defaultAccount!=null) {
      choice.setSelectedAccount(defaultAccount);
    }

    // The grid has four rows: a prompt spanning both columns, the institution name, the account
    // number, and the selector spanning both columns.
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel(mdGUI.getStr("select_acct_wnum"), SwingConstants.LEFT),
        AwtUtil.getConstraints(0, 0, 1.0F, 1.0F, 2, 1,
                               true, true, 10, 10, 10, 10));
    // The institution row is left out when no service is given.
    if (svc!=null) {
      p.add(new JLabel(mdGUI.getStr("fi")+": ", SwingConstants.LEFT),
          AwtUtil.getConstraints(0, 1, 0.0F, 1.0F, 1, 1,
                                 true, true, 10, 10, 10, 4));
      p.add(new JLabel(svc.getFIName(), SwingConstants.LEFT),
          AwtUtil.getConstraints(1, 1, 1.0F, 1.0F, 1, 1,
                                 true, true, 10, 0, 10, 10));
    }
    p.add(new JLabel(mdGUI.getStr("account_number")+": ",
                     SwingConstants.LEFT),
          AwtUtil.getConstraints(0, 2, 0.0F, 1.0F, 1, 1,
                                 true, true, 10, 10, 10, 4));
    p.add(new JLabel((acctID==null) ? "" : acctID, SwingConstants.LEFT),
          AwtUtil.getConstraints(1, 2, 1.0F, 1.0F, 1, 1,
                                 true, true, 10, 0, 10, 10));
    p.add(choice,
          AwtUtil.getConstraints(0, 3, 1.0F, 1.0F, 2, 1,
                                 false, false, 10, 10, 10, 10));

    // A cancel releases the selector and returns null, so nothing is remembered for this account
    // number.
    int result = GenericDialog.showDialog(mdGUI.getStr("select_acct_title"),
                                          p, GenericDialog.QUESTION_OK_CANCEL,
                                          null, mdGUI.getResources());
    if (result==GenericDialog.ANSWER_CANCEL) {
      choice.goneAway();
      return null;
    }
    // Whatever account is chosen remembers acctID as ofx_import_acct_num, so the first branch of
    // the search preselects it next time. If nothing is selected, nothing is stored.
    Account selectedAccount= choice.getSelectedAccount();
    if (selectedAccount!=null) {
      selectedAccount.setParameter("ofx_import_acct_num",
          acctID.trim());
    }
    choice.goneAway();
      return selectedAccount;
  }

  /**
   * Display a dialog to the user informing them of an OFX error.
   * This method will block while the dialog is showing.
   */
  public void showOFXError(ErrorMessage msg) {
      // The flag is set before queuing, so a checkAndResetStatus that runs after a failure returns
      // false. On the event dispatch thread the reporter runs directly, because invokeAndWait
      // cannot be called from that thread. On any other thread this call blocks until the queued
      // dialogs have been dismissed.
      wereErrors = true;
    errorMessages.addElement(msg);
    // the error reporter will pull error messages off the error queue
    // and display them
    if (SwingUtilities.isEventDispatchThread()) {
      errorReporter.run();
    }
    else {
      try {
        SwingUtilities.invokeAndWait(errorReporter);
      }
      catch (Exception e) {
        // A failure here is only printed. wereErrors stays set, so the current operation still
        // reports failure.
        System.err.println("exception during error reporting: " + e);
      }
    }
  }

  /**
   * Returns a prepared OFXConnection object for the specified
   * OnlineService.
   */
  public OFXConnection getConnection(OnlineService svc) throws Exception {
    // Uses the default proxy, so prompts and status text go to the main GUI rather than to an
    // account panel.
    return getConnection(svc, uiProxy);
  }

  /**
   * Returns a prepared OFXConnection object for the specified
   * OnlineService.
   */
  public OFXConnection getConnection(OnlineService svc,
                                     OFXUIProxy uiProxy)
      throws Exception
  {
    // These are static flags, so copying Main.DEBUG here affects every connection and stream
    // handler, not just this one.
    OFXConnection.DEBUG = Main.DEBUG;
    CustomURLStreamHandlerFactory.DEBUG = Main.DEBUG;

    OFXConnection ofxConn = new OFXConnection(svc, uiProxy);
    // When the ofx.debug.console system property has any value, a temporary log is created next to
    // the application log file. The log is shown live in a ConsoleWindow, wired to the connection
    // as its debug writer, and deleted when the JVM exits.
    if (System.getProperty("ofx.debug.console", null)!=null) {
      File tmpFile =
          File.createTempFile("ofx_debug", ".log",
                              mdGUI.getMain().getLogFile().getParentFile());
      tmpFile.deleteOnExit();
      Writer out = new FileWriter(tmpFile);
      ConsoleWindow console = new ConsoleWindow(mdGUI, tmpFile);
      console.setVisible(true);
      ofxConn.setDebugWriter(out);
    }
    return ofxConn;
  }


  /**
   * Queries the FI for the list of accounts available to the user.
   *
   * @return true if the account list was updated without errors, false
   * otherwise.
   */
  public boolean updateAvailableAccounts(OnlineService svc) {
    // Returns false without contacting the server when the service lacks message set 3 or offers
    // no signup account list.
    if (!svc.supportsMsgSet(3)) {
        return false;
    }

    if (!svc.getSignupAcctsAvail()) {
      // don't attempt if FI doesn't support it
      return false;
    }

    // need to query the FI for account info; errors of an earlier attempt don't count
    checkAndResetStatus();
    // Runs on the calling thread with no progress indicator. A false result from updateAccountList
    // is returned as is.
    try {
      if (!getConnection(svc).updateAccountList()) {
        return false;
      }
    }
    catch (Exception e) {
        // Reporting sets wereErrors, so the checkAndResetStatus below returns false.
        reportOFXException(e, svc, null);
    }
    // if we have gotten far enough to report an OFX error, then all
    // bets are off -- otherwise, it's safe to try again
    return checkAndResetStatus();
  }

  /**
   * Returns true only if no error was reported since the previous call, and clears the flag so the
   * next operation starts fresh.
   */
  private synchronized boolean checkAndResetStatus() {
      boolean noErrors = !wereErrors;
      wereErrors = false;
      return noErrors;
  }

  /**
   * Needs a bill-pay service that supports message set 9. The window opens only when both syncs
   * succeed.
   */
  public void showPayeesOnline(Account account) {
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    // syncPayments itself begins by syncing payees, so here the payee list is requested before and
    // again inside the payment sync.
    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    if (syncPayees(svc, acctProxy) && syncPayments(svc, acctProxy)) {
      ShowPayeesWindow payeesWindow =
          new ShowPayeesWindow(mdGUI, null, svc, account, this);
      payeesWindow.setVisible(true);
    }
  }

  /**
   * Show the mail dialog.
   */
  public void showOnlineMail(OnlineService svc, Account account) {
    // No message-set check is made here; only submitNewMail checks for set 10. The mail window
    // opens only when syncMail reports no errors.
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }

    MDAccountProxy acctProxy = new MDAccountProxy(account);
    if (syncMail(svc, acctProxy)) {
        (new MailWindow(mdGUI, null, svc, acctProxy,
                         this)).setVisible(true);
    }
  }

  /**
   * Follows the same checks as showPayeesOnline, but opens the bill payment window.
   */
  public void showBillsOnline(Account account) {
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    final MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    if (syncPayees(svc, acctProxy) &&
        syncPayments(svc, acctProxy)) {

      BillPaymentWindow bpWin =
          new BillPaymentWindow(mdGUI, null, svc, account, this);
      bpWin.setVisible(true);
    }
  }

  /**
   * After the same checks and syncs, opens a wizard owned by the given frame that starts at
   * SelectPayeePane, with its Next button enabled from the start.
   */
  public void payBillsOnline(Account account, Frame parent) {
    final OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_not_configured"));
      return;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    final MDAccountProxy acctProxy = new MDAccountProxy(account, true);
    if (syncPayees(svc, acctProxy) &&
        syncPayments(svc, acctProxy)) {
      // show the bill payment wizard
      Wizard theWizard =
          new Wizard(parent, mdGUI, mdGUI.getStr("online_bills_title"),
                     new SelectPayeePane(mdGUI, acctProxy, this, svc, parent), true);
      theWizard.setNextButtonEnabled(true);
      theWizard.setVisible(true);
    }
  }

  /**
   * Payments are synced only if the payee sync succeeds. The outcome is discarded because failures
   * have already been shown as dialogs.
   */
  public void refreshBills(OnlineService svc, Account account) {
    MDAccountProxy acctProxy = new MDAccountProxy(account, true);
      // blow away sync tokens, this forces a full update
      svc.setPayeeListSyncToken(acctProxy, null);
      svc.setPaymentListSyncToken(acctProxy, null);
      if(syncPayees(svc, acctProxy))
      {
          syncPayments(svc, acctProxy);
      }
  }

    /**
     * With the token cleared, syncMail fetches the full mail list again.
     */
    public void refreshMail(OnlineService svc, Account account) {
        MDAccountProxy acct = new MDAccountProxy(account);
        // blow away the sync token
        svc.setMailListSyncToken(acct, null);
        syncMail(svc, acct);
    }


  /**
   * Returns false, without syncing payments, if the payee sync fails.
   */
  public boolean syncPayments(OnlineService svc, MDAccountProxy account) {
    // first sync payees for this account (necessary)
    if(!syncPayees(svc, account))
      return false;

    // The runner's fields are set before invokeTask because run reads them. Errors the runner hits
    // go through reportOFXException and showOFXError, which set the flag read on return.
    SyncPaymentsRunnable runner = new SyncPaymentsRunnable();
    runner.account = account;
    runner.svc = svc;
    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("please_wait"));
    return checkAndResetStatus();
  }

  /**
   * The payee sync always uses the please_wait message; failures show up only through the flag.
   */
  private boolean syncPayees(OnlineService svc, MDAccountProxy account) {
    SyncPayeesRunnable runner = new SyncPayeesRunnable();
    runner.account = account;
    runner.svc = svc;

    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("please_wait"));
    return checkAndResetStatus();

  }

    /**
     * Same pattern as syncPayees, using the mail list instead.
     */
    private boolean syncMail(OnlineService svc, MDAccountProxy account)
    {
        SyncMailRunnable runner = new SyncMailRunnable();
        runner.svc = svc;
        runner.account = account;
        new ProcessIndicator(mdGUI).invokeTask(runner,
                                               mdGUI.getStr("please_wait"));
        return checkAndResetStatus();
    }

    /**
     * Sends a new mail message
     */
    public boolean submitNewMail(OnlineService svc,
                                 Account account,
                                 OnlineMail msg)
    {
        // Message set 10 must be supported before a message is sent; otherwise the user sees an
        // info message and false is returned.
        if (!svc.supportsMsgSet(10)) {
            mdGUI.showInfoMessage(
                mdGUI.getStr("olemail_msg_set_not_supported"));
            return false;
        }

        MailSubmitter runner = new MailSubmitter();
        runner.svc = svc;
        runner.msg = msg;
        runner.account =  new MDAccountProxy(account);

        new ProcessIndicator(mdGUI).invokeTask(runner,
                                               mdGUI.getStr("please_wait"));
        return checkAndResetStatus();
    }


  /**
   * Remove a payment.
   */
  public void removePayment(Account account, final OnlinePayment payment) {
    // Unlike the other bill-pay edits, this runs the request directly on the calling thread with
    // no progress indicator and returns nothing; failures show only as error dialogs.
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return;
    }

    final MDAccountProxy accountProxy = new MDAccountProxy(account, true);
    try {
      getConnection(svc).removePayment(accountProxy, payment);
    }
    catch (Exception e) {
      reportOFXException(e, svc, accountProxy);
    }
  }



  /**
   * Returns false for a missing service, a missing message set 9, or any error reported while the
   * edit runs.
   */
  public boolean editPayment(Account account, final OnlinePayment payment) {
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PaymentEditor runner = new PaymentEditor();
    runner.svc = svc;
    runner.account = new MDAccountProxy(account, true);
    runner.payment = payment;
    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("online_submitting_pmt"));
    return checkAndResetStatus();
  }

  /**
   * Submit a new payment.
   */
  public boolean submitNewPayment(Account account,
                                  final OnlinePayment payment,
                                  final OnlinePayee payee) {
    // The runner gets the plain Account and builds its own proxy inside run, so that proxy is also
    // the one named in error messages.
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PaymentSubmitter runner = new PaymentSubmitter();
    runner.svc = svc;
    runner.account = account;
    runner.payment = payment;
    runner.payee = payee;
    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("online_submitting_pmt"));
    return checkAndResetStatus();
  }

  /**
   * Same checks and result rules as editPayment, with a payee-removal progress message.
   */
  public boolean removePayee(Account account, final OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PayeeRemover runner = new PayeeRemover();
    runner.svc = svc;
    runner.payee = payee;
    runner.account = new MDAccountProxy(account, true);
    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("online_removing_payee"));
    return checkAndResetStatus();
  }

  /**
   * Same checks and result rules as editPayment, with a payee-update progress message.
   */
  public boolean updatePayee(Account account, final OnlinePayee payee) {
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PayeeUpdater runner = new PayeeUpdater();
    runner.svc = svc;
    runner.payee = payee;
    runner.account = new MDAccountProxy(account, true);

    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("online_updating_payee"));
    return checkAndResetStatus();
  }

  /**
   * Requires message set 2 rather than 9. The new PIN and current credentials go to the connection
   * inside ChangePINTask.
   */
  public boolean changePIN(OnlineService svc,
                           OFXAuthInfo auth, String newPIN) {
    if (!svc.supportsMsgSet(2)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    ChangePINTask runner = new ChangePINTask(svc, auth, newPIN);
    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("ofx_changing_pin"));
    return checkAndResetStatus();
  }

  /**
   * Submit a new payee.
   */
  public boolean submitNewPayee(Account account,
                                final OnlinePayee payee) {
    // Same checks and result rules as editPayment, with a payee-submission progress message.
    OnlineService svc = account.getBillPayFI();
    if (svc==null) {
      mdGUI.showInfoMessage(mdGUI.getStr("online_acct_bp_not_configured"));
      return false;
    }

    if (!svc.supportsMsgSet(9)) {
      mdGUI.showInfoMessage(mdGUI.getStr("olbp_msg_set_not_supported"));
      return false;
    }

    PayeeSubmitter runner = new PayeeSubmitter();
    runner.svc = svc;
    runner.account = new MDAccountProxy(account, true);
    runner.payee = payee;
    new ProcessIndicator(mdGUI).invokeTask(
        runner, mdGUI.getStr("online_submitting_payee"));
    return checkAndResetStatus();
  }

  /**
   * With no panel, status text and info messages go to the main GUI.
   */
  public void downloadTransactions(Account acct) {
    downloadTransactions(null, acct);
  }

  /**
   * Download and merge transactions for an account.
   */
  public void downloadTransactions(AccountPanel acctPanel, Account account) {
    // A null account is ignored silently. An account without a banking service gets an info
    // message.
    if (account==null) {
      return;
    }
    OnlineService svc = account.getBankingFI();
    if (svc==null) {
      mdGUI.showInfoMessage(acctPanel,
          mdGUI.getStr("online_acct_not_configured"));
      return;
    }
    downloadTransactions(acctPanel, account, svc);
  }

    /**
     * All status goes to the given panel. Registers are not opened per account, because
     * showRegisterAfterDownloading is false on this proxy.
     */
    public void downloadAllTxns(AccountPanel accountPanel,
                                RootAccount root)
    {
        OnlineManager.MDUIProxy backgroundUIProxy =
            new MDUIProxy(accountPanel);

        backgroundUIProxy.showRegisterAfterDownloading = false;

        // get list of accounts
        ArrayList olAccounts = new ArrayList();
        Iterator it = new AccountIterator(root);
        while (it.hasNext()) {
            Account acct = (Account)it.next();
            if (acct.canDownloadTxns()) {
                olAccounts.add(acct);
            }
        }

        // When no account can download, a status line reports it and nothing is contacted.
        if (olAccounts.size()<=0) {
            backgroundUIProxy.setStatus(
                mdGUI.getStr("nothing_to_download_msg"), -1);
            return;
        }
        else {
            // we've got online accounts
            boolean firstDownload = true;
            for(Object aAccount : olAccounts)
            {
                Account acct = (Account) aAccount;
                // wait at least a second before next download
                if(!firstDownload)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(Throwable t)
                    {
                        // ignore interrupted exceptions
                    }
                }
                firstDownload = false;
                backgroundUIProxy.setStatus(
                    StringUtils.replaceAll(mdGUI.getStr("downloading_acct_x"),
                                           "{acctname}", acct.getAccountName()),
                    -1);

                OnlineService svc = acct.getBankingFI();
                MDAccountProxy account = new MDAccountProxy(acct);
                try
                {
                    // Each account gets its own connection built on the shared background proxy. A
                    // failure is reported and the loop moves on to the next account.
                    getConnection(svc, backgroundUIProxy).getTransactions(account);
                }
                catch(Throwable ex)
                {
                    reportOFXException(ex, svc, account);
                    // fall through: we don't want some problem with
                    // an account to prevent display of other downloaded txns
                }
            }
        }
        try
        {
            // A final one-second pause comes before the completion status, whose progress value is
            // 0 rather than the -1 used while downloading.
            Thread.sleep(1000);
        }
        catch(Throwable t)
        {
            // ignore interrupted exceptions
        }
        backgroundUIProxy.setStatus(mdGUI.getStr("downloading_all_done"), 0);
        // the errors are reported; they don't count against the next operation
        checkAndResetStatus();
    }

  /**
   * Maps account types to default message set numbers: bank and asset give 4, credit card and
   * liability give 5, investment gives 6, and any other type falls back to 4.
   */
  public static final int defaultMessageSetForAccount(Account acct)
  {
    switch (acct.getAccountType())
    {
    case Account.ACCOUNT_TYPE_BANK:
    case Account.ACCOUNT_TYPE_ASSET:
        return 4;
    case Account.ACCOUNT_TYPE_CREDIT_CARD:
    case Account.ACCOUNT_TYPE_LIABILITY:
        return 5;
    case Account.ACCOUNT_TYPE_INVESTMENT:
      return 6;
    default:
      return 4;
    }
  }

  /**
   * Background-thread-safe part of code to download transactions.
   * Returns true if finished successfully.
   */
  public boolean downloadTransactions(AccountPanel accountPanel,
                                      Account account, OnlineService svc) {
    // The message set is taken from the account itself. If the service lacks it, the user gets an
    // info message and false is returned before any connection is made.
    int msgSet = account.getOFXAccountMsgType();
    if (!svc.supportsMsgSet(msgSet)) {
      mdGUI.showInfoMessage(accountPanel,
          mdGUI.getStr("olb_msg_set_not_supported"));
      return false;
    }

    final MDAccountProxy accountProxy = new MDAccountProxy(account);
    try {
      if (accountPanel != null) {
        // -1.0 is the progress value this class passes while a download is running.
        accountPanel.setStatus(mdGUI.getStr("online_downloading_txns"), -1.0);
      }
      // A fresh proxy bound to the panel is used, so statements arrive through receivedStatement
      // with showRegisterAfterDownloading false. Catching Throwable turns any failure into an
      // error dialog, and the flag then makes the result false.
      getConnection(svc, new MDUIProxy(accountPanel)).getTransactions(accountProxy);
    }
    catch (Throwable ex) {
      reportOFXException(ex, svc, accountProxy);
    }
    return checkAndResetStatus();
  }

  /**
   * Process downloaded transaction for an account.  This method
   * should only be called from the event dispatch thread.
   */
  public void processDownloadedTxns(Account account) {
    // No panel and no register display, so only the main status bar is updated.
    processDownloadedTxns(null, account, false);
  }

  public void processDownloadedTxns(AccountPanel accountPanel,
                                    Account account,
                                    boolean showTxnRegister) {
    // The account is told its list changed both before and after pruning.
    account.downloadedTxnsUpdated();
    OnlineTxnList olTxns = account.getDownloadedTxns();
    // After a removal, i is decremented so the element that moved into slot i is not skipped.
    // Example: in [a, b, c], removing b at index 1 moves c to index 1; i drops to 0 and the loop's
    // increment brings it back to 1 for c.
    for (int i=0; i<olTxns.getTxnCount(); i++) {
      OnlineTxn txn = olTxns.getTxn(i);

      // A plain transaction already matched in the register is dropped as a duplicate. Any other
      // action is kept.
      int action = txn.getCorrectionAction();
      if (action == OnlineTxn.CORRECTION_NONE &&
          findMatchedTxn(txn, account)!=null)
      {
        olTxns.removeTxn(i);
        i--;
      }
      // if corrected transaction is not found, we have a _real_
      // problem but we'll just ignore it
      else if (action == OnlineTxn.CORRECTION_DELETE &&
          findMatchedTxn(txn, account)==null) {
        olTxns.removeTxn(i);
        i--;
      }
    }

    account.downloadedTxnsUpdated();

    // The message key depends on the count: 0, 1, or several. Example: 3 transactions for account
    // Checking uses downloaded_n_txns_for_acct, with {n} replaced by 3 and {acct} replaced by the
    // full name.
    int numTxns = olTxns.getTxnCount();
    String statusStr =
        mdGUI.getStr((numTxns==0) ? "downloaded_zero_txns_for_acct" :
                     ((numTxns==1) ? "downloaded_one_txn_for_acct" :
                      "downloaded_n_txns_for_acct"));
    statusStr = StringUtils.replaceAll(statusStr,
                                       "{n}", String.valueOf(numTxns));
    statusStr = StringUtils.replaceAll(statusStr,
                                       "{acct}", account.getFullAccountName());
    if (accountPanel != null) {
      accountPanel.setStatus(statusStr, 0.0);
    } else {
      mdGUI.setStatus(statusStr, 0.0);
    }

    // The merge is queued on the event dispatch thread first. The register is queued after it, so
    // it opens once the merge has run, and only when requested with no panel.
    if (numTxns > 0) {
      autoAddDownloadedTxns(account);
      if (showTxnRegister && accountPanel==null) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            mdGUI.showAccount(account).showOnlineTxns();
          }
        });
      }
    }
  }

  /**
   * Merge any previously downloaded transactions into the account
   * registers.
   */
  public void mergeOldDownloadedTxns(RootAccount rootAccount) {
    // Runs each merge immediately on the calling thread, for every account whose downloaded list
    // is non-empty.
    Iterator it = AccountUtil.getAccountIterator(rootAccount);
    while (it.hasNext()) {
      Account acct = (Account)it.next();
      OnlineTxnList txnList = acct.getDownloadedTxns();
      if (txnList!=null && txnList.getTxnCount()>0) {
        OnlineTxnMerger merger = new OnlineTxnMerger(this, acct);
        merger.mergeTransactionsIntoRegister();
      }

    }
  }

  /**
   * Defers the merge to the event dispatch thread; the Runnable captures the manager and the
   * account.
   */
  private void autoAddDownloadedTxns(final Account acct) {
    final OnlineManager thisMgr = this;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        OnlineTxnMerger merger = new OnlineTxnMerger(thisMgr, acct);
        merger.mergeTransactionsIntoRegister();
      }
    });
  }

  /**
   * These sizes are used as the error window size when there is no main frame, and as the lower
   * bound of the maximum window size otherwise.
   */
  public static final int DEFAULT_ERROR_WINDOW_HEIGHT = 400;
  public static final int DEFAULT_ERROR_WINDOW_WIDTH = 700;


    /**
     * Builds one of two layouts: a dedicated text for the invalid-signon code, or a general report
     * listing institution, account, code, server text and local explanation.
     */
    private JComponent buildErrorMessageComponent(ErrorMessage msg) {
    String newline = ResizingTextArea.NEWLINE;
    // The signon text lists the account name and number and adds the server text only when it is
    // not blank. Its width is raised to at least 500 pixels.
    if (msg.getErrorCode()==OFX_INVALID_SIGNON_ERRCODE) {
      StringBuilder sb =
          new StringBuilder(mdGUI.getStr("invalid_olb_signon_msg"));
      sb.append(newline).append(newline);

      // The cast requires every queued message to carry an MDAccountProxy or null; another
      // OnlineAccountProxy type would throw ClassCastException here.
      MDAccountProxy acctProxy = (MDAccountProxy)msg.getAccount();
      if (acctProxy!=null) {
        Account acct = acctProxy.getAccount();
        if (acct!=null) {
          sb.append(UiUtil.getLabelText(mdGUI, "account"));
          sb.append(acct.getFullAccountName()).append(newline);
        }

        sb.append(UiUtil.getLabelText(mdGUI, "account_number"));
        sb.append(acctProxy.getOFXAccountNumber()).append(newline);
      }

      String errMsg = msg.getErrorMessage();
      if (!StringUtils.isBlank(errMsg)) {
        sb.append(mdGUI.getStr("additional_olb_info")).append(newline).
            append(errMsg.trim());
      }

      JTextPanel txtPanel = new JTextPanel(sb.toString());
      // get minimum size so we don't end up with a tiny cramped window
      Dimension minSize = txtPanel.getMinimumSize();
      minSize.width = Math.max(500, minSize.width);
      txtPanel.setMinimumSize(minSize);
      return txtPanel;
    }

    // msgBuf is the plain text that ends up in the dialog.
    StringBuilder msgBuf = new StringBuilder();
    msgBuf.append(mdGUI.getStr("online_error_start")).append(newline).append(newline);

    StringBuilder msgHTML = new StringBuilder();
    msgHTML.append("<html><body>");
    msgHTML.append(mdGUI.getStr("online_error_start")).append("<br/><br/>");

    // The institution line is left out when the message names no service.
    OnlineService svc = msg.getFI();
    if (svc!=null) {
      msgBuf.append(UiUtil.getLabelText(mdGUI, "bank_name")).append(svc.getFIName()).
          append(newline);
      msgHTML.append(UiUtil.getLabelText(mdGUI, "bank_name")).
          append(svc.getFIName()).append("<br/>");
    }
    MDAccountProxy acctProxy = (MDAccountProxy)msg.getAccount();
    if (acctProxy!=null) {
      Account acct = acctProxy.getAccount();
      if (acct!=null) {
        msgBuf.append(UiUtil.getLabelText(mdGUI, "account"));
        msgBuf.append(acct.getFullAccountName()).append(newline);
        msgHTML.append(UiUtil.getLabelText(mdGUI, "account"));
        msgHTML.append(acct.getFullAccountName()).append("<br/>");
      }

      msgBuf.append(UiUtil.getLabelText(mdGUI, "account_number"));
      msgBuf.append(acctProxy.getOFXAccountNumber()).append(newline);
      msgHTML.append(UiUtil.getLabelText(mdGUI, "account_number"));
      msgHTML.append(acctProxy.getOFXAccountNumber()).append("<br/>");
    }

    // -1 marks a message with no server error code, as every message from reportOFXException has;
    // the code line is then left out.
    if (msg.getErrorCode()!=-1) {
      msgBuf.append(newline).append(mdGUI.getStr("online_error_code"));
      msgBuf.append(msg.getErrorCode()).append(newline);
      msgHTML.append(mdGUI.getStr("online_error_code"));
      msgHTML.append("<font color=\"#111111\">");
      msgHTML.append(msg.getErrorCode());
      msgHTML.append("</font><br/>");
    }
    String svrMsg = msg.getErrorMessage();
    if (!StringUtils.isBlank(svrMsg)) {
      msgBuf.append(newline).append(svrMsg).append(newline);
      msgHTML.append("<br/><font color=\"#111111\">");
      msgHTML.append(svrMsg);
      msgHTML.append("</font><br/>");
    }
    // A local explanation is added only when the key is non-blank and the resource bundle actually
    // contains it.
    String msgKey = msg.getLocalMessageKey();
    if (!StringUtils.isBlank(msgKey) &&
        mdGUI.getResources().containsKey(msgKey))
    {
      msgBuf.append(newline).append(mdGUI.getStr("online_error_expl"));
      msgBuf.append(mdGUI.getStr(msgKey)).append(newline);
      msgHTML.append(mdGUI.getStr("online_error_expl"));
      msgHTML.append(mdGUI.getStr(msgKey)).append("<br/>");
    }
    // for some reason, the last line in a JTextPanel doesn't render correctly.
    // so let's just append a blank line so we don't end up with a meaningful line
    // cut off halfway
    msgBuf.append(newline).append(" ");
    msgHTML.append("<br/>&nbsp;");

    // HTML errors are disabled
    boolean showHTMLErrors = false;
    if (showHTMLErrors) {
      JLabel lbl = new JLabel(msgHTML.toString());
      Dimension minSize = lbl.getMinimumSize();
      minSize.width = Math.min(DEFAULT_ERROR_WINDOW_WIDTH, minSize.width);
      lbl.setMinimumSize(minSize);
      Dimension prefSize = lbl.getPreferredSize();
      prefSize.width = DEFAULT_ERROR_WINDOW_WIDTH;
      lbl.setPreferredSize(prefSize);
      return new JScrollPane(lbl, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    // The scroll pane takes the text panel's own minimum and preferred sizes so the dialog fits
    // its content. It scrolls in either direction when the window is capped smaller.
    JTextPanel txtPanel = new JTextPanel(msgBuf.toString());
    Dimension minSize = txtPanel.getMinimumSize();
    Dimension prefSize = txtPanel.getPreferredSize();
    JScrollPane scroller =
        new JScrollPane(txtPanel,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroller.setBorder(null);
    scroller.setMinimumSize(minSize);
    scroller.setPreferredSize(prefSize);
    return scroller;
  }

  /**
   * Displays every error message waiting on the error queue.
   */
  private class ErrorReporter
      implements Runnable
  {
    private final PelnoviaGUI _mdGui;

    ErrorReporter(PelnoviaGUI mdGUI) {
        _mdGui = mdGUI;
    }

    /**
     * The maximum window size is 80% of the main frame, but never below the defaults. Example: a
     * 1000x600 frame gives 800x480; a 600x400 frame gives 700x400; with no frame the result is
     * 700x400.
     */
    public void run() {
      MainFrame mainFrame = mdGUI.getFirstMainFrame();
      Dimension mainSize = (
          mainFrame!=null ?
          mainFrame.getSize() :
          new Dimension(DEFAULT_ERROR_WINDOW_WIDTH,
                        DEFAULT_ERROR_WINDOW_HEIGHT));
      // get 80% of main frame size, if that is bigger than the default
      Dimension maxWinSize = new Dimension(
          Math.max((int)(mainSize.width * 0.8), DEFAULT_ERROR_WINDOW_WIDTH),
          Math.max((int)(mainSize.height * 0.8), DEFAULT_ERROR_WINDOW_HEIGHT));

      // Shows the head of the queue and removes it only after its dialog closes. Messages queued
      // while a dialog is open are shown in the same run, since the loop rechecks the queue each
      // time.
      while (!errorMessages.isEmpty()) {
        ErrorMessage msg = (ErrorMessage)errorMessages.elementAt(0);

        JComponent errorComponent =
            buildErrorMessageComponent(msg);

        OKButtonWindow okWin =
            new OKButtonWindow(mdGUI, null, mdGUI.getStr("online_error_title"),
                               null, OKButtonPanel.QUESTION_OK);
        okWin.setMaxWindowSize(maxWinSize);
        okWin.showDialog(errorComponent);
        errorMessages.removeElement(msg);
      }
    }
  }


  private class ChangePINTask implements Runnable {
    private String newPin;
    private OFXAuthInfo auth;
    private OnlineService service;

    ChangePINTask(OnlineService service, OFXAuthInfo auth, String newPin) {
      this.service = service;
      this.auth = auth;
      this.newPin = newPin;
    }

    /**
     * Any failure, including a runtime one, is reported with the service and no account.
     */
    public void run() {
      try {
        getConnection(service).changePIN(auth, newPin);
      }
      catch (Throwable t) {
        reportOFXException(t, service, null);
      }
    }
  }

  /**
   * Connects to the financial institution's OFX server in order to
   * update the list of non-signup accounts that are valid for this user
   */
  private class UpdateAvailAcctsRunnable implements Runnable {
    OnlineService svc;
    boolean updated = false;

    public void run() {
      try {
        if (Main.DEBUG)
          System.err.println("--------------------- retrieving account list");
        updated = getConnection(svc).updateAccountList();
      }
      catch (Throwable ex) {
        reportOFXException(ex, svc, null);
      }
    }
  }

  private class PaymentEditor implements Runnable {
    OnlineService svc;
    OnlineAccountProxy account;
    OnlinePayment payment;

    /**
     * svc, account and payment are filled in by editPayment before the task runs.
     */
    public void run() {
      try {
        if (Main.DEBUG)
          System.err.println("--------------------- creating payment!");
        getConnection(svc).editPayment(account, payment);
      }
      catch (Throwable t) {
        reportOFXException(t, svc, account);
      }
    }
  }

  /**
   * Connects to the financial institution's OLB server in order to
   * create a new payment
   */
  private class PaymentSubmitter implements Runnable {
    OnlineService svc;
    Account account;
    OnlinePayment payment;
    OnlinePayee payee;

    /**
     * The proxy is built here from the Account passed in, and is used both for the requests and
     * for error reports.
     */
    public void run() {
      MDAccountProxy accountProxy  = new MDAccountProxy(account, true);
      try {
        if (Main.DEBUG) {
          System.err.println("--------------------- creating payment!");
        }
        OFXConnection conn = getConnection(svc);
        // depending on configuration, we may need to make
        // some additional method calls first
        String pmtMethod = System.getProperty("ofx.debug.paymentmethod",
                                              "|presyncpayees|");
        if (Main.DEBUG) {
          System.err.println("payment sync config: " + pmtMethod);
        }
        if (pmtMethod.indexOf("|presyncpayees|")>=0) {
          conn.syncPayeeList(accountProxy);
          Thread.sleep(1000); // pause between requests
        }
        if (pmtMethod.indexOf("|presyncpayments|")>=0) {
          conn.syncPaymentList(accountProxy);
          Thread.sleep(1000); // pause between requests
        }
        conn.createPayment(accountProxy, payment, payee);
      }
      catch (Throwable ex) {
        // An interrupt during the pauses is caught here too and reported as a general error.
        reportOFXException(ex, svc, accountProxy);
      }
    }
  }

  /**
   * Connects to the financial institution's OLB server in order to
   * create a new payee
   */
  private class PayeeSubmitter implements Runnable {
    OnlineService svc;
    MDAccountProxy account;
    OnlinePayee payee;

    /**
     * Fields are set by submitNewPayee; a failure is reported against this account proxy.
     */
    public void run() {
      try {
        if (Main.DEBUG) {
          System.err.println("--------------------- creating payee!");
        }
        getConnection(svc).createPayee(account, payee);
      }
      catch (Throwable ex) {
        reportOFXException(ex, svc, account);
      }
    }
  }

  /**
   * Connects to the financial institution's OLEMail server in order to
   * create a new mail message
   */
  private class MailSubmitter implements Runnable {
    OnlineService svc;
    OnlineMail msg;
    MDAccountProxy account;


    /**
     * Fields are set by submitNewMail; the message is sent through a connection built with the
     * default proxy.
     */
    public void run() {
      try {
        if (Main.DEBUG) {
          System.err.println("--------------------- submitting mail msg!");
        }
        getConnection(svc).createNewMail(account,msg);
      }
      catch (Throwable ex) {
        reportOFXException(ex, svc, account);
      }
    }
  }

  /**
   * Connects to the financial institution's OLB server in order to
   * update an existing payee
   */
  private class PayeeUpdater implements Runnable {
    OnlineService svc;
    OnlinePayee payee;
    MDAccountProxy account;

    /**
     * Fields are set by updatePayee; the existing payee is modified on the server.
     */
    public void run() {
      try {
        if (Main.DEBUG)
          System.err.println("--------------------- creating payment!");
        getConnection(svc).modifyPayee(account, payee);
      }
      catch (Throwable ex) {
        reportOFXException(ex, svc, account);
      }
    }
  }

  /**
   * Connects to the financial institution's OLB server in order to
   * remove a payee
   */
  private class PayeeRemover implements Runnable {
    OnlineService svc;
    OnlinePayee payee;
    MDAccountProxy account;

    /**
     * Fields are set by removePayee; the payee is removed on the server.
     */
    public void run() {
      try {
        if (Main.DEBUG)
          System.err.println("--------------------- creating payment!");
        getConnection(svc).removePayee(account, payee);
      }
      catch (Throwable ex) {
        reportOFXException(ex, svc, account);
      }
    }
  }

  /**
   * Connects to the financial institution's OLB server in order to
   * synchronize the payment profiles
   */
  private class SyncPaymentsRunnable implements Runnable {
    MDAccountProxy account;
    OnlineService svc;

    /**
     * Fields are set by syncPayments, which has already synced payees for the same account.
     */
    public void run() {
      try {
        if (Main.DEBUG)
          System.err.println("--------------------- syncing payments!");
        getConnection(svc).syncPaymentList(account);
      }
      catch (Throwable ex) {
        reportOFXException(ex, svc, account);
      }
    }
  }

  /**
   * Connects to the financial institution's OLB server in order to
   * synchronize the payee profiles
   */
  private class SyncPayeesRunnable implements Runnable {
      OnlineService svc;
      MDAccountProxy account;

      /**
       * Fields are set by syncPayees; the sync uses the account's current payee sync token.
       */
      public void run() {
          try {
              if (Main.DEBUG)
                  System.err.println("--------------------- syncing payees!");
              getConnection(svc).syncPayeeList(account);
          }
          catch (Throwable ex) {
              reportOFXException(ex, svc, account);
          }
      }
  }

    /**
     * Connects to the financial institution's OLEMail server in order to
     * synchronize the mail messages
     */

  private class SyncMailRunnable implements Runnable {
      OnlineService svc;
      MDAccountProxy account;

      /**
       * Fields are set by syncMail; the sync uses the account's current mail sync token.
       */
      public void run() {
          try {
              if (Main.DEBUG)
                  System.err.println("--------------------- syncing payees!");
              getConnection(svc).syncMail(account);
          }
          catch (Throwable ex) {
              reportOFXException(ex, svc, account);
          }
      }
  }


  /**
   * The connection calls back into this class. Status goes to its account panel or, when that is
   * null, to the main GUI. Errors feed the enclosing manager's shared queue and flag.
   */
  private class MDUIProxy implements OFXUIProxy {
    private AccountPanel accountPanel = null;
    /**
     * Read by receivedStatement to decide whether to open the register after processing. Only
     * downloadAllTxns sets it, and only to false.
     */
    boolean showRegisterAfterDownloading = false;

    /**
     * This class should only be instantiated from the enclosing instance.
     */
    public MDUIProxy () {
      this(null);
    }

    public MDUIProxy (AccountPanel accountPanel1)
    {
      this.accountPanel = accountPanel1;
    }

    public void setStatus(String statusStr, float progress) {
      if (accountPanel != null) {
        accountPanel.setStatus(statusStr, progress);
      } else {
        mdGUI.setStatus(statusStr, progress);
      }
    }

    /**
     * The client ID is kept in the root account's ofx.client_uid parameter so every request from
     * this document sends the same one. With no root, a new ID is made on each call and not
     * stored.
     */
    public String getClientUID () {
      RootAccount root = getRoot();
      String clientUID = (root==null) ? null : root.getParameter("ofx.client_uid", null);
      if (clientUID == null) {
        // generate a new one, should be 32 characters, alphanumeric
        clientUID = UUID.randomUUID().toString();
        clientUID = StringUtils.replaceAll(clientUID, "-", "").trim();
        if (clientUID.length()>32) {
          clientUID = clientUID.substring(0, 32);
        }
        if (root!=null) {
          root.setParameter("ofx.client_uid", clientUID);
        }
      }
      return clientUID;
    }

    /**
     * Called by the connection when a password is required.
     */
    public OFXAuthInfo authenticateUser (OnlineService svc,
                                         String realm,
                                         OnlineAccountProxy account)
    {
      // Uses the same thread handling as showOFXError. If invokeAndWait fails, authInfo stays null
      // and the connection receives null.
      OLBAuthenticator olbAuth = new OLBAuthenticator(svc, realm, account);
      if (SwingUtilities.isEventDispatchThread()) {
        olbAuth.run();
      }
      else {
        try {
          SwingUtilities.invokeAndWait(olbAuth);
        }
        catch (Exception e) {
          System.err.println("exception during authentication operation: " +
                             e);
        }
      }
      return olbAuth.getAuthInfo();
    }

    /**
     * Called by the connection when we need to select the bank that a
     * particular account belongs to.
     *
     * @return  The account corresponding to acctID
     */
    public OnlineAccountProxy selectBankAccount(OnlineService svc, String acctID) {

      // Offers only bank and credit card accounts, with typing disabled. The finally block
      // releases the selector whether or not one is chosen.
      AccountSelector choice =
          new AccountSelector(OnlineManager.this.mdGUI, getRoot(), new AcctFilter() {
            public boolean matches(Account acct) {
              switch (acct.getAccountType())
              {
              case Account.ACCOUNT_TYPE_BANK:
              case Account.ACCOUNT_TYPE_CREDIT_CARD:
                return true;
              default:
                return false;
              }
            }
            public String format (Account acct) {
              return acct.getFullAccountName();
            }
          });
      choice.setTypeable(false);
      try {
        Account acct = selectAccount(svc, acctID, choice);
        if (acct == null)
          return null;
        else
          return new MDAccountProxy(acct);
      }
      finally {
        choice.goneAway();
      }
    }

    /**
     * Called by the connection when we need to select the account
     * associated with a particular credit card account number.
     *
     * @return  The account corresponding to acctID
     */
    public OnlineAccountProxy selectCreditCardAccount(OnlineService svc, String acctID) {

      // Offers the same bank and credit card filter as selectBankAccount.
      AccountSelector choice =
          new AccountSelector(OnlineManager.this.mdGUI, getRoot(), new AcctFilter() {
            public boolean matches(Account acct) {
              switch (acct.getAccountType())
              {
              case Account.ACCOUNT_TYPE_BANK:
              case Account.ACCOUNT_TYPE_CREDIT_CARD:
                return true;
              default:
                return false;
              }
            }
            public String format (Account acct) {
              return acct.getFullAccountName();
            }
          });
      choice.setTypeable(false);
      try {
        Account acct = selectAccount(svc, acctID, choice);
        if (acct == null)
          return null;
        else
          return new MDAccountProxy(acct);
      }
      finally {
        choice.goneAway();
      }
    }

    /**
     * Called by the connection when we need to select the account
     * associated with a particular investment account number.
     */
    public OnlineAccountProxy selectInvestmentAccount(OnlineService svc, String acctID) {
      // Offers investment accounts only.
      AccountSelector choice =
          new AccountSelector(OnlineManager.this.mdGUI, getRoot(), new AcctFilter() {
            public boolean matches(Account acct) {
              return acct.getAccountType()==Account.ACCOUNT_TYPE_INVESTMENT;
            }
            public String format (Account acct) {
              return acct.getFullAccountName();
            }
          });
      choice.setTypeable(false);
      try {
        Account acct = selectAccount(svc, acctID, choice);
        if (acct == null)
          return null;
        else
          return new MDAccountProxy(acct);
      }
      finally {
        choice.goneAway();
      }
    }

    /**
     * Requires a current root account. A security whose ID under the given scheme equals
     * securityID is returned at once. Securities with no ID under that scheme become candidates,
     * and those with a different ID are left out.
     */
    public CurrencyType matchSecurity (OnlineService service,
                                       String securityID,
                                       String securityIDType,
                                       String securityName) {
      // try to find the security in the current currency table
      CurrencyTable ctable = getRoot().getCurrencyTable();
      Vector<CurrencyType> candidates = new Vector<CurrencyType>();
      Enumeration en = ctable.getAllValues();
      while (en.hasMoreElements()) {
        CurrencyType type = (CurrencyType)en.nextElement();
        if (type.getCurrencyType()!=CurrencyType.CURRTYPE_SECURITY) {
          // skip
          continue;
        }
        String existingID = type.getIDForScheme(securityIDType);
        if (existingID!=null &&
            existingID.equals(securityID))
        {
          // got it
          return type;
        }
        if (existingID==null) {
          candidates.addElement(type);
        }
      }

      // not there, let the user choose from the remaining securities
      Collections.sort(candidates, new Comparator<CurrencyType>() {
        public int compare(CurrencyType lhs, CurrencyType rhs) {
          if (lhs==rhs) {
            return 0;
          }
          else if (lhs==null) {
            return -1;
          }
          else if (rhs==null) {
            return 1;
          }
          String lhsText = lhs.toString();
          String rhsText = rhs.toString();
          return lhsText.compareTo(rhsText);
        }
      });

      CurrencyType curr = null;
      // A cancel returns null and creates nothing. Closing without a selection, or having no
      // candidates, leads to a new security.
      if (!candidates.isEmpty()) {
        ChooseSecurityWindow csw =
              new ChooseSecurityWindow(mdGUI, null, securityName, candidates);
        csw.setVisible(true);
        if (csw.wasCanceled()) {
          return null;
        }
        curr = csw.getSelectedSecurity();
      }

      if (curr==null) {
        // The new symbol is a caret plus the security ID, or plus the name when the ID is blank.
        // Example: a blank ID with the name XYZ Fund gives ^XYZ Fund.
        String secID = securityID;
        if (StringUtils.isBlank(secID)) {
          secID = securityName;
        }
        secID = "^" + secID;
        // none of those fit, create brand new security
        curr = new CurrencyType(-1, secID, securityName, 1.0, 4,
          "", mdGUI.getStr("sec_shares"), "", Util.getStrippedDateInt(),
          1, ctable);
        ctable.addCurrencyType(curr);
      }

      // The ID is recorded under its scheme, chosen or new, so the first loop finds this security
      // directly on the next download.
      curr.setIDForScheme(securityIDType, securityID);
      return curr;
    }

    /**
     * Handle messages indicating transactions (bank/cc/investment).
     */
    public void receivedStatement(OnlineAccountProxy acctProxy) {
        // The cast requires the proxy to be an MDAccountProxy. Processing uses this proxy's panel
        // and register flag.
        Account acct = ((MDAccountProxy)acctProxy).getAccount();
        acct.downloadedTxnsUpdated();
        processDownloadedTxns(accountPanel, acct, showRegisterAfterDownloading);
    }

    /**
     * Display a dialog to the user informing them of an OFX error.
     * This method will block while the dialog is showing.
     */
    public void showOFXError(ErrorMessage msg) {
        // Sets the same shared flag and fills the same queue as the outer showOFXError, so a
        // failure reported through the connection also makes the caller's result false.
        wereErrors = true;
      errorMessages.addElement(msg);
      // the error reporter will pull error messages off the error queue
      // and display them
      if (SwingUtilities.isEventDispatchThread()) {
        errorReporter.run();
      }
      else {
        try {
          SwingUtilities.invokeAndWait(errorReporter);
        }
        catch (Exception e) {
          System.err.println("exception during error reporting: " + e);
        }
      }
    }
  }

  /**
   * Gets the transaction in the given account with the specified FI
   * transaction ID.
   */
  public AbstractTxn findTxnByFIID(String fiTxnId, int protocolType, Account account) {
    // look for matching FITXNID
    if (StringUtils.isBlank(fiTxnId)) {
      // A blank ID never matches. Otherwise the first transaction of this account whose ID for the
      // protocol is an exact match is returned.
      return null;
    }
    TransactionSet tset = account.getRootAccount().getTransactionSet();
    Enumeration en = tset.getAllTransactions();
    while (en.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)en.nextElement();
      if (txn.getAccount()!=account) {
        continue;
      }
      String fitid = txn.getFiTxnId(protocolType);
      if (fitid!=null && fitid.equals(fiTxnId)) {
        return txn;
      }
    }
    return null;
  }

  /**
   * Scores how well the given transaction matches the downloaded values:
   * 1 for a full match, 0.7 for a transaction ID match only, 0 otherwise.
   */
  private float getIDLevel(int protocol,
                           long amount, String fiID, String txnID, int date,
                           AbstractTxn txn)
  {
    // first, let's get it quick, if amount is set and it's not the same,
    // then return 0
    if (txn.getAccount().getAccountType()!=Account.ACCOUNT_TYPE_INVESTMENT &&
        amount!=txn.getValue())
    {
      // Amounts must match exactly except in investment accounts, where the amount is not checked.
      return 0;
    }
    // if date out of range, return 0
    int daysBetween = Util.calculateDaysBetween(txn.getDateInt(), date);
    // More than 30 days apart, in either direction, scores 0; exactly 30 still passes.
    if (Math.abs(daysBetween) > 30) {
      return 0;
    }
    // now check FITID, if present, and other properties
    String testFIID = txn.getFIID();
    String testTxnID = txn.getFiTxnId(protocol);
    // A stored transaction without an ID for this protocol can never match.
    if (testTxnID==null) {
      return 0;
    }
    else {
      boolean fiMatches = false;
      // When both institution IDs are present they must be equal, or the score is 0. If either is
      // missing, an ID match scores 0.7 instead of 1. Example: equal IDs with a null stored
      // institution ID gives 0.7.
      if (testFIID!=null && fiID!=null)
      {
        if (testFIID.equals(fiID)) {
          fiMatches = true;
        }
        else {
          return 0;
        }
      }
      if (testTxnID!=null && txnID!=null) {
        if (txnID.equals(testTxnID)) {
          return (fiMatches ? 1 : 0.7F);
        }
      }
      return 0;
    }
  }

  public AbstractTxn findMatchedTxn(OnlineTxn otxn, Account account) {
    // first look for matching FITXNID
    String fiTxnID = otxn.getFITxnId();
    int protocolType = otxn.getProtocolType();
    String fiID = otxn.getFIID();
    long otxnValue = otxn.getAmount();
    int otxnDate = otxn.getDate();
    // A downloaded transaction with a blank ID is never matched, so processDownloadedTxns keeps
    // it.
    if (StringUtils.isBlank(fiTxnID)) {
      return null;
    }
    TransactionSet tset = account.getRootAccount().getTransactionSet();
    AbstractTxn bestMatch = null;
    float bestScore = 0;
    Enumeration en = tset.getAllTransactions();
    while (en.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)en.nextElement();
      if (txn.getAccount()!=account) {
        continue;
      }
      float score =
          getIDLevel(protocolType, otxnValue, fiID, fiTxnID, otxnDate, txn);
      if (score<=0) {
        continue;
      }
      // A full score returns at once. Otherwise the first 0.7 match is kept, since a tie does not
      // replace it.
      if (score>=1) {
        return txn;
      }
      if (score>bestScore) {
        bestMatch = txn;
        bestScore = score;
      }
    }
    return bestMatch;
  }



  private void reportOFXException(Throwable t,
                                  OnlineService fi,
                                  OnlineAccountProxy account) {
    // The details hold a label and the throwable's string form. A stack trace is added only in
    // debug mode, though one is always printed to the console.
    String newline = ResizingTextArea.NEWLINE;
    String errDetails = "";
    try {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      sw.write(UiUtil.getLabelText(mdGUI, "error_desc") + t + newline);
      if (Main.DEBUG) {
        t.printStackTrace(pw);
      }
      pw.flush();
      errDetails = sw.toString();
    }
    catch (Throwable ex) {
      // ignore
    }

    // write the stack trace to the console
    t.printStackTrace(System.err);
    // SocketException is checked before IOException because it is a subclass; in the other order,
    // network failures would get the communication message. Every message uses code -1, so no code
    // line is shown.
    if (t instanceof SocketException) {
      showOFXError(new ErrorMessage(
          -1,
          (mdGUI.getStr("network_error") + newline + errDetails),
          null, fi, account));
    }
    else if (t instanceof IOException) {
      showOFXError(new ErrorMessage(
          -1,
          (mdGUI.getStr("comm_error") + newline + errDetails),
          null, fi, account));
    }
    else {
      showOFXError(new ErrorMessage(
          -1,
          (mdGUI.getStr("misc_error") + newline + errDetails),
          null, fi, account));
    }
  }


  public void updateServiceInfo(OnlineService service) {
    // Returns at once when the service does not ask for a profile check.
    String baseURL = (Main.DEBUG ? DEBUG_FI_INFO_BASE_URL : FI_INFO_BASE_URL);
    if (!service.needsFIProfileCheck()) {
      return;
    }
    try {
      // Both file names come from the organization and ID joined by a hyphen and passed through
      // convertToFileName.
      String idFileStr =
          StringUtils.convertToFileName(service.getFIOrg()
                                     +"-"+
                                     service.getFIId());
      String sigURLStr = baseURL + idFileStr + ".sig";
      String urlStr = baseURL + idFileStr + ".dct";

      // read keyInfo file
      StreamTable sigInfo = new StreamTable();
      URLConnection sigConn =
          new URL(sigURLStr).openConnection();
      if (sigConn==null) {
        return;
      }

      // A non-OK HTTP status throws. The exception is caught at the end and only printed, so the
      // service is left unchanged.
      if (sigConn instanceof HttpURLConnection) {
        int rc = ((HttpURLConnection)sigConn).getResponseCode();
        if (rc!=HttpURLConnection.HTTP_OK) {
          throw new Exception("Got non-OK response when querying FI " +
                              "info: " + rc);
        }
      }

      InputStream sigInfoIn = sigConn.getInputStream();
      if (sigInfoIn==null) {
        return;
      }
      sigInfo.readFrom(sigInfoIn);
      sigInfoIn.close();

      MessageDigest digest = null;
      // The signature table names the digest, defaulting to sha1. Only sha1 and md5 are accepted;
      // any other value aborts.
      String digestType = sigInfo.getStr("digest_alg", "sha1");
      if (digestType.equals("sha1")) {
        digest = MessageDigest.getInstance("SHA-1");
      }
      else if (digestType.equals("md5")) {
        digest = MessageDigest.getInstance("MD5");
      }
      else {
        throw new Exception("Security error: Unknown digest type: " +
                            digestType);
      }

      URL url = new URL(urlStr);
      URLConnection conn = url.openConnection();
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      // first compute a digest on the file
      InputStream fiInfoIn = conn.getInputStream();
      // The whole profile is read into memory so it can be both hashed and parsed from the same
      // bytes.
      byte[] buf = new byte[1024];
      int r;
      try {
        while ((r=fiInfoIn.read(buf))>=0) {
          bout.write(buf, 0, r);
        }
      }
      finally {
        fiInfoIn.close();
      }
      byte[] fiInfo = bout.toByteArray();
      digest.update(fiInfo);

      byte[] digestBytes = digest.digest();
      byte[] sigDigest =
          StringUtils.decodeHex(sigInfo.getStr("digest_bytes", ""));
      // A digest that differs from the one in the signature table aborts before the profile is
      // parsed.
      if (!MessageDigest.isEqual(digestBytes, sigDigest)) {
        throw new Exception("Security error: content check failed");
      }
      // read-in a table representing the update content
      StreamTable response = new StreamTable();
      response.readFrom(new ByteArrayInputStream(fiInfo));

      // key_version selects a bundled public key resource, with 0 used when absent.
      int keyVersion = sigInfo.getInt("key_version", 0);
      PublicKey pubKey =
          KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/" +
                               keyVersion + ".dict");
      byte[] signatureBytes =
          StringUtils.decodeHex(sigInfo.getStr("signature", ""));

      // verify the signature
      Signature sig = Signature.getInstance(pubKey.getAlgorithm());
      sig.initVerify(pubKey);
      sig.update(digestBytes);
      if (!sig.verify(signatureBytes)) {
        throw new Exception("Security error: invalid signature");
      }
      // Data is merged only after both the digest and the signature check succeed.
      service.mergeDataTables(response);

      // Only the presence of bootstrap_url matters here; it clears the URL stored for message set
      // 1.
      if (response.containsKey("bootstrap_url")) {
        // reset suggested URL
        service.setMsgSetURL(1, null);
      }

      // mark the service as up-to-date
      service.setProfileUpdateNeeded();
    }
    catch (Exception e) {
      // Any failure along the way is only printed. Failures before the merge leave the service
      // untouched.
      System.err.println(
          "warning: unable to refresh FI info from fidir.example.  error: "
          + e);
    }
  }

}
