/*
 * Abstract base for panels that show one account's details in the main window, with subclasses
 * supplying the account, search, new-transaction and current-transaction behaviour. Both
 * constructors register the panel as a preferences listener, and cleanUp must be called to remove
 * it again. The base derives the URI, the display name and the balance text from whatever
 * getAccount() returns. updateOnlineStatus turns that account's type and online services into
 * enabled states and labels on the main menu's online actions. The static constructPanel picks the
 * subclass from the account type.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.util.StringUtils;

public abstract class AccountDetailPanel extends DisposablePanel implements PreferencesListener {
  /**
   * Static, so every panel shares one value, seeded once with Util.getStrippedDateInt() when the
   * class loads.
   */
  static public int lastTxnDate = Util.getStrippedDateInt();
  protected PelnoviaGUI mdGUI;
  protected RootAccount rootAccount;
  protected UserPreferences prefs;
  protected AccountPanel mainPanel;
  protected AccountDetailPanel thisPanel = this;

  /**
   * The GUI, the current root account and the preferences are all reached through the main panel's
   * frame, so mainPanel must already be attached to a frame.
   */
  public AccountDetailPanel(AccountPanel mainPanel) {
    this.mainPanel = mainPanel;
    this.mdGUI = mainPanel.mainFrame.getGUI();
    rootAccount = mdGUI.getCurrentAccount();
    this.prefs = mdGUI.getMain().getPreferences();
    // Registration keeps this panel reachable from the preferences until cleanUp removes it, so
    // each panel needs a cleanUp call when it is discarded.
    prefs.addListener(this);
    // Non-opaque, so the parent's background shows through.
    this.setOpaque(false);
  }

  /**
   * For the panels that are built for a root account without a main window's AccountPanel
   * (mainPanel stays null); they keep their own menus and search field.
   */
  public AccountDetailPanel(PelnoviaGUI mdGUI, RootAccount rootAccount) {
    this.mdGUI = mdGUI;
    this.rootAccount = rootAccount;
    this.prefs = mdGUI.getMain().getPreferences();
    prefs.addListener(this);
    this.setOpaque(false);
  }
  /** PreferencesListener interface */
  public void preferencesUpdated() {
  }

  public AccountPanel getMainPanel() {
    return mainPanel;
  }

  @Override
  public void setVisible(boolean vis) {
    super.setVisible(vis);
  }

  public void cleanUp() {
    prefs.removeListener(this);
  }

  /** True to hide the online transactions window */
  public boolean hideOnlineTxns() {
    // Base default; subclasses may override it per account type.
    return true;
  }

  @Override
  public String getURI() {
    // No account, or the root account, maps to the "gohome" URL, and any other account maps to its
    // own account URL.
    Account acct = getAccount();
    if ((acct == null) || (acct instanceof RootAccount))
      return URLUtil.getPelnoviaURL("gohome");
    else
      return URLUtil.getAccountURL(acct);
  }

  public abstract void setAccount(Account in);
  public abstract Account getAccount();

  public abstract boolean showOnlineTxns();

  public String getBalanceString() {
    Account acct = getAccount();
    if ((acct == null) || (acct instanceof RootAccount)) return null;
    // A negated balance is flipped for display, so a stored balance of -5000 is formatted as 5000
    // in the account's currency, using the user's decimal character.
    int mult = acct.balanceIsNegated() ? -1 : 1;
    CurrencyType curr = acct.getCurrencyType();
    return mdGUI.getStr("balance") + ": "
            + curr.formatFancy(mult * acct.getBalance(),
                  prefs.getDecimalChar());
  }

  public abstract void updateSearch(String text);
  public abstract void createNewTransaction();
  public abstract boolean setCurrentTransaction(AbstractTxn txn);

  /**
   * Reads mainPanel.mainFrame, so it needs a panel built with the AccountPanel constructor. With
   * no account, every flag stays false and only the generic download label is used.
   */
  protected void updateOnlineStatus() {
    Account acct = getAccount();
    OnlineService olSvc = null;
    OnlineService bpSvc = null;
    int acctType = -1;

    boolean enableSetup = false;
    boolean enableBillSetup = false;
    boolean enableShowTxns = false;
    boolean enableMail = false;
    boolean enableBills = false;
    boolean enableForgetAuth = false;

    String downloadAcctStr = mdGUI.getStr("online_update");
    if (acct != null) {
      acctType = acct.getAccountType();

      // use a specific label for any account other than the root
      if (acctType != Account.ACCOUNT_TYPE_ROOT) {
        // Any account other than the root gets its name substituted for the {acct} placeholder in
        // the download label.
        downloadAcctStr = mdGUI.getStr("download_txns_for_acct");
        downloadAcctStr = StringUtils.replaceAll(downloadAcctStr, "{acct}",
                                                 acct.getAccountName());
      }

      olSvc = acct.getBankingFI();
      bpSvc = acct.getBillPayFI();

      // true if there are any downloaded transactions
      enableShowTxns = acct.getDownloadedTxns().getTxnCount() > 0;

      // online setup applies to bank, credit card and investment accounts
      enableSetup = (acctType == Account.ACCOUNT_TYPE_BANK ||
                     acctType == Account.ACCOUNT_TYPE_CREDIT_CARD ||
                     acctType == Account.ACCOUNT_TYPE_INVESTMENT);

      // bill payment setup only applies to bank accounts
      enableBillSetup = (acctType == Account.ACCOUNT_TYPE_BANK);

      // Forgetting passwords is offered when either the banking or the bill-pay service is set.
      enableForgetAuth = (olSvc != null || bpSvc != null);
    }

    if (olSvc != null) {
      enableMail = false;
    }

    if (bpSvc != null) {
      // Both bill actions below follow this one flag, which is on only when the bill-pay service
      // supports message set 9.
      enableBills = bpSvc.supportsMsgSet(9);
    }

    mainPanel.mainFrame.mainMenu.openWebsiteAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setEnabled(enableSetup);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction
            .setEnabled(enableBillSetup);

    // Download is enabled only for a non-null account that reports canDownloadTxns().
    mainPanel.mainFrame.mainMenu.downloadTxnsAction
            .setEnabled(acct != null && acct.canDownloadTxns());
    mainPanel.mainFrame.mainMenu.downloadTxnsAction
            .setLabelString(downloadAcctStr);

    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setEnabled(enableBills);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction
            .setEnabled(enableForgetAuth);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setEnabled(enableBills);
  }

  @Override
  public String getName() {
    // Returns an empty string for no account, the short name for the root, and the full name for
    // any other account.
    Account account = getAccount();
    if (account == null)
      return "";
    if (account instanceof RootAccount)
      return account.getAccountName();
    else
      return account.getFullAccountName();
  }

  /**
   * acct must be non-null. Investment and security accounts share one panel, and any type not
   * listed falls back to BankAcctPanel.
   */
  public static final AccountDetailPanel constructPanel(Account acct, AccountPanel panel) {
    switch (acct.getAccountType()) {
      case Account.ACCOUNT_TYPE_ROOT:
        return new RootAccountDetailPanel(panel);
      case Account.ACCOUNT_TYPE_BANK:
        return new BankAcctPanel(panel);
      case Account.ACCOUNT_TYPE_INVESTMENT:
      case Account.ACCOUNT_TYPE_SECURITY:
        return new InvestAccountDetailPanel(panel);
      case Account.ACCOUNT_TYPE_LOAN:
        return new LoanAccountDetailPanel(panel);
      default:
        return new BankAcctPanel(panel);
    }
  }
}
