/*
 * Shows one account's transactions in a register, with a row of filter toggle buttons above it, an
 * online-status column beside it and a divider label counting unconfirmed transactions. setAccount
 * builds three per-account searches, picks a column-preference key from the account type, listens
 * for account and online-info changes and points the main menu's actions at this panel, whose
 * actionPerformed dispatches them. setSplitView switches the register between a split layout
 * (not-new versus new transactions) and a combined one. The secondary filter is either the
 * selected toggle filter or, while the main search field has text, an aggregate of that filter
 * plus one criterion per typed word. goingAway saves column widths and the selected filter;
 * goneAway detaches the listeners and expects setAccount to have run first, since it dereferences
 * acct.
 */
package com.pelnovia.apps.md.view.gui.acctpanels;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineInfoListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.Txn;
import com.pelnovia.apps.md.view.gui.TxnSearch;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.AggregateTxnSearch;
import com.pelnovia.apps.md.view.gui.GenericTxnSearch;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PreReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel2;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * View used to display an account's transactions in a register
 */
public class BankAcctPanel extends AccountDetailPanel
         implements ActionListener, AccountListener, OnlineInfoListener
{
  /**
   * Run by showOnlineTxns only when non-null.
   */
  private MDAction showOnlineTxnsAction;
  
  /**
   * Fills the second grid row, under the filter buttons.
   */
  private JPanel onlinePanel;
  private JLabel showOnlineTxnsLabel;

  private Account acct;
  /**
   * Set in setAccount from the account type ("bank", "cc", "invest", "security", "misc", or "none"
   * for any other type). It is used as the register's preferences key and as the suffix of the
   * "col_widths." setting saved in goingAway; while it is null, goingAway saves nothing.
   */
  private String colPrefs = null;
  
  private TxnFilterPanel filterPanel;
  
  /**
   * Shared with reg; setAccount asks it to choose the columns for the loaded account.
   */
  private TxnRegisterType registerType;
  private MDAction toggleSplitViewAction;

  private TxnRegister reg;
  
  /**
   * Starts as allTxnFilter and is replaced each time a filter button is pressed; updateSearch and
   * setSplitView both reapply it.
   */
  private TxnSearch txnFilter; // the current filter for secondary list
  private TxnSearch txnSearch;

  /**
   * All three are rebuilt by each setAccount call and stay null before it, so setSplitView must
   * not run before an account is loaded.
   */
  private TxnSearch confirmedTxnsSearch = null;
  private TxnSearch unconfirmedTxnsSearch = null;
  private TxnSearch acctTxnsSearch = null;
  
  private final OnlineTxnStatusPanel2 onlineStatus2;
  
  /**
   * Sits between the register's two lists; updateNotifications writes the unconfirmed-transaction
   * count into it.
   */
  private JLabel dividerLabel;
  
  /**
   * Makes the filter toggle buttons mutually exclusive.
   */
  private ButtonGroup filterButtonGroup;
  
  /** Set while an account is being loaded into the panel */
  private final AtomicBoolean _loading = new AtomicBoolean(false);

//==============================================================================

  /** Creates a new instance of BankAcctPanel */
  public BankAcctPanel(AccountPanel panel)
  {
    // mdGUI, mainPanel, rootAccount and prefs, used below but not declared here, come from the
    // superclass.
    super(panel);
    setOpaque(false);
    
    onlinePanel = new JPanel(new BorderLayout());
    // Grid rows used: 0 for filters, 1 for online status, 3 for the register and status column.
    setLayout(new GridBagLayout());

    // here we create an instance of the register, a specialized form that
    // determines which fields are displayed, how to set up the sub-lists and
    // labels, and provides screen customizations
    registerType = new TxnRegisterType(mdGUI);
    // The register covers the root account; it is narrowed to one account only when setSplitView
    // installs the per-account searches.
    reg = new TxnRegister(mdGUI, rootAccount, registerType);

    // Receives reg so it can act on the register's transactions.
    onlineStatus2 = new OnlineTxnStatusPanel2(mdGUI, mainPanel.mainFrame, reg);

    // add option to set panel to  split view
    toggleSplitViewAction = new MDAction(mdGUI, null, new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Visible secondary list means split mode, so a click switches to combined, and the
        // reverse.
        setSplitView(!reg.isSecondaryListVisible());
      }
    });
    
    // Sets the icon now, before the action is placed on a button.
    updateSplitViewButton();
    
    dividerLabel = new JLabel(" ", SwingConstants.CENTER);
    reg.setDividerComponent(dividerLabel);

    // now that we have a register, we create a bunch of filters to control what
    // transactions are displayed.  they are all defined in the TxnRegister
    // object
    txnFilter = TxnRegister.allTxnFilter;

    // now create a new filter panel which will show all these filters
    filterPanel = new TxnFilterPanel(mdGUI);
    
    // Must exist before the addFilter calls, which add each toggle button to it.
    filterButtonGroup = new ButtonGroup();

    // Each call creates one toggle button for a register filter, in this order.
    addFilter(TxnRegister.allTxnFilter, "txn_filter_all");
    addFilter(TxnRegister.newTxnFilter, "new");
    addFilter(TxnRegister.unclearedTxnFilter, "uncleared");
    addFilter(TxnRegister.lastThirtyTxnFilter, "last30");
    addFilter(TxnRegister.lastSixtyTxnFilter, "last60");
    addFilter(TxnRegister.thisMonthTxnFilter, "thismonth");
    addFilter(TxnRegister.thisYearTxnFilter, "thisyear");

    // The new-transaction and split-view actions follow the filter toggles as plain buttons.
    filterPanel.addNormalButton(mainPanel.mainFrame.mainMenu.newTxnAction);
    filterPanel.addNormalButton(toggleSplitViewAction)
      .setBorder(PelnoviaLAF.emptyBorder);

    // assign the first row of the panel (doesn't change)
    add(filterPanel, GridC.getc(0, 0).wx(1).colspan(2).fillboth());
    
    // assign the second row of the panel (online status appears here)
    add(onlinePanel, GridC.getc(0, 1).fillx());

    // assign the third row of the panel
    add(reg, GridC.getc().xy(0, 3).wxy(1, 1).fillboth());

    // Column 1 with zero x weight keeps the status column at its own width while the register
    // takes the extra space.
    add(onlineStatus2, GridC.getc().xy(1, 3).wxy(0, 1).rowspan(3).filly());

    showOnlineTxnsLabel = MDURLUtil.makeLink(new ToolbarLabel(mdGUI.getStr("pending_txns_msg")), showOnlineTxnsAction);     

    // Runs last so preferences apply to components that already exist.
    preferencesUpdated();
  }

//==============================================================================

  private JToggleButton addFilter(final TxnSearch filter, String actionCommand) {
    @SuppressWarnings("serial")
    MDAction filterAction = new MDAction(mdGUI, filter.toString(), actionCommand, null) {
      public void actionPerformed(ActionEvent evt) {
        // Remembered so later searches and split-view changes keep using this filter.
        txnFilter = filter;
        // With search text, the filter is merged into the word search; without it, the filter
        // alone becomes the secondary filter and the filtered balance is turned off.
        String searchText = thisPanel.getMainPanel().getSearchText().trim();
        if (searchText.length() > 0)
          updateSearch(searchText);
        else {
          reg.setSecondaryFilter(filter);
          reg.getTxnModel().setFilteredBal(false);
        }
      }
    };
    // The button joins the group so pressing it releases the previously selected filter.
    JToggleButton button = filterPanel.addFilterAction(filterAction);
    button.setFocusable(false);
    filterButtonGroup.add(button);
    return button;
    
  }
  
  private void updateSplitViewButton() {
    // The icon names the mode a click will switch to: a visible secondary list (split) gives
    // "_combined".
    String postfix = reg.isSecondaryListVisible() ? "_combined" : "_split";
    toggleSplitViewAction.putValue(Action.SMALL_ICON, mdGUI.getImages()
        .getIcon("/com/pelnovia/apps/md/view/gui/icons/reg" + postfix
            + ".png"));

  }
  private void setSplitView(boolean splitView) {
    // Saved first because replacing the searches can rebuild the lists; the selection is restored
    // afterwards.
    AbstractTxn[] selectedTxns = reg.getSelectedTxns();

    if (splitView) {
      // Split mode: the primary list holds this account's not-new transactions and the secondary
      // list its new ones.
      reg.setTxnSearch(confirmedTxnsSearch, unconfirmedTxnsSearch);
      reg.setSecondaryFilter(txnFilter);
      reg.setSecondaryListVisible(true);
    } else { // combined format
      // Combined mode: every transaction of the account in one list, with noTxnFilter on the
      // secondary side.
      reg.setTxnSearch(acctTxnsSearch, TxnRegister.noTxnFilter);
      reg.setSecondaryFilter(txnFilter);
      reg.setSecondaryListVisible(false);
    }
    // Restores the selection captured above in the rebuilt lists.
    reg.setSelectedTransactions(selectedTxns);
    updateSplitViewButton();
  }

//==============================================================================

  /** method used to update the main panel's balance label whenever
    * the filter changes. split view affects this, too. */
  public String getBalanceString() {
    // No account yet, so no balance text.
    if(acct==null) return null;
    if(mainPanel.getSearchText().length()>0) {
      // While a search is active the label shows a total of the matching transactions instead.
      // mult flips the sign for accounts whose balance is shown negated: a register value of 2500
      // becomes -2500 before formatting.
      int mult = acct.balanceIsNegated() ? -1 : 1;
      CurrencyType curr = acct.getCurrencyType();
      return mdGUI.getStr("total")+
        ": "+ curr.formatFancy(mult*reg.getTxnValue(), prefs.getDecimalChar());
    } else {
      return super.getBalanceString();
    }
  }

  public void updateSearch(String searchStr) {
    searchStr = searchStr.trim();
    if (searchStr.length() > 0) { // something in search field
      AggregateTxnSearch newSearch = new AggregateTxnSearch();
      newSearch.setGrouping((byte) 2);
      // The selected filter is the first criterion, so search results never leave the current
      // filter.
      newSearch.addCriteria(txnFilter);
      // handle case where all tokens must be satisfied for filter
      StringTokenizer words = new StringTokenizer(searchStr);
      while(true) {
        if(!words.hasMoreTokens()) break;
        String str = words.nextToken();
        if(str==null) break;
        str = str.trim();
        // Skips tokens that are empty after trimming.
        if(str.length()<=0) continue;
        // For "rent 120" the search gets the filter plus one criterion each for "rent" and "120",
        // the numeric or text form chosen per token by isNumeric; numeric criteria also receive
        // the decimal character.
        if(StringUtils.isNumeric(str)) {
          newSearch.addCriteria(new GenericTxnSearch(70, str, prefs.getDecimalChar()));
        } else {
          newSearch.addCriteria(new GenericTxnSearch(50, str));  
        }
      }
      reg.setSecondaryFilter(newSearch);
    } else { // empty filter
      // An empty search falls back to the plain selected filter.
      reg.setSecondaryFilter(txnFilter);
    }
    // adjust metadata
    mainPanel.updateBalanceLabel();
  }

//==============================================================================

  /** sets the account for this panel */
  public synchronized void setAccount(final Account acct) {
    // Raised for the whole load and lowered once notifications are updated.
    _loading.set(true);

    this.acct = acct;

    // this will handle updating the register for split mode
    confirmedTxnsSearch = new TxnSearch() {
      public boolean matches(Txn txn) {
        return txn.getAccount() == acct && !txn.isNew();
      }
      public boolean matchesAll() {return false;}
    };
    unconfirmedTxnsSearch = new TxnSearch() {
      public boolean matches(Txn txn) {
        return txn.getAccount() == acct && txn.isNew();
      }
      public boolean matchesAll() {return false;}
    };
    acctTxnsSearch = new TxnSearch() {
      public boolean matches(Txn txn) {
        return txn.getAccount() == acct;
      }
      public boolean matchesAll() {return false;}
    };
    txnSearch = acctTxnsSearch;

    // setup register format based on account type
    int acctType = acct.getAccountType();
    registerType.setColumnIDsForAcct(acct);
    
    // Default key for account types not handled by the switch.
    colPrefs = "none";
    switch(acctType) {
      case Account.ACCOUNT_TYPE_BANK: colPrefs = "bank"; break;
      case Account.ACCOUNT_TYPE_CREDIT_CARD: colPrefs = "cc"; break;
      case Account.ACCOUNT_TYPE_INVESTMENT: colPrefs = "invest"; break;
      case Account.ACCOUNT_TYPE_SECURITY: colPrefs = "security"; break;
      // These four types fall through to the shared "misc" key.
      case Account.ACCOUNT_TYPE_ASSET:
      case Account.ACCOUNT_TYPE_LIABILITY:
      case Account.ACCOUNT_TYPE_EXPENSE:
      case Account.ACCOUNT_TYPE_INCOME: {
        colPrefs = "misc"; break;
      }
    }
    
    // listen for some account-level events
    acct.addAccountListener(this);
    // Listens on the root account's online info; goneAway removes this listener.
    rootAccount.getOnlineInfo().addListener(this);

    // set the register's starting balance for this account
    reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());

    // Restores the filter that goingAway saved, defaulting to "all".
    filterPanel.selectFilter(acct.getParameter("sel_reg_filter", "all"));

    // apply preferences
    reg.setPreferencesKey(colPrefs);

    // Keeps the current mode but installs the searches just built for the new account; it must
    // follow their creation above.
    setSplitView(reg.isSecondaryListVisible());

    // update the main panel's search field label
    mainPanel.resetSearchField("", true);

    // use the callback mechanism to determine to which panel menu commands
    // should be routed
    mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setCallback(this);

    // set the main panel's balance label
    mainPanel.updateBalanceLabel();

    // Refreshes the divider's count for the newly loaded account.
    updateNotifications();
    _loading.set(false);
  }

  /** gets the account for this panel */
  public Account getAccount() { return acct; }

//==============================================================================

  public boolean showOnlineTxns() {
    // Returns false when no such action is set, so the caller knows nothing was shown.
    if(showOnlineTxnsAction!=null) {
      showOnlineTxnsAction.actionPerformed(null);
      return true;
    }
    return false;
  }

//==============================================================================

  /** This is called for changes to the account */
  public void accountModified(Account account) {
    // Account changes may affect online status.
    updateOnlineStatus();
  }

  /** This is called when the account balance changes.
    * Updates the register's starting balance, the balance label and notifications */
  public void accountBalanceChanged(Account account)
  {
    // Reads from the acct field, not the argument, so this assumes the notifying account is the
    // loaded one.
    reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());
    mainPanel.updateBalanceLabel();
    updateNotifications();
  }
  
  public void accountDeleted(Account parentAccount, Account deletedAccount) {}
  
  public void accountAdded(Account parentAccount, Account newAccount) {}

  /** This is called for changes to the account's associated online information */
  public void onlineInfoModified(OnlineInfo olInfo) {
    // Refreshes online status whenever the root account's online info changes.
    updateOnlineStatus();
  }

  private void updateNotifications() {
    // The count comes from the account's "ol.new_txn_count" parameter, 0 if absent. A count of 1
    // uses the singular string; 0 or 3 use the plural one, with {count} replaced by the number.
    int numUnconfirmedTxns = acct.getIntParameter("ol.new_txn_count", 0);
    String newTxnsText;
    if (numUnconfirmedTxns == 1) {
      newTxnsText = mdGUI.getStr("1_unconfirmed_txn");
    } else {
      newTxnsText = mdGUI.getStr("n_unconfirmed_txns");
    }
    newTxnsText = StringUtils.replaceAll(newTxnsText, "{count}", String.valueOf(numUnconfirmedTxns));
    dividerLabel.setText(newTxnsText);
  }

//==============================================================================
  
  public boolean goingAway()
  {
    // Saves only once an account is loaded; always returns true, so closing is never blocked here.
    if ((acct != null) && (colPrefs != null))
    {
      String colWidthStr = reg.getColumnPreferences();
      // Widths are stored twice: globally for the account type and on the account itself.
      prefs.setSetting("col_widths."+colPrefs, colWidthStr);
      acct.setPreference("gui.col_widths", colWidthStr);
      acct.setPreference("sel_reg_filter", filterPanel.getSelectedFilter());
    }
    return true;
  }

  public void goneAway()
  {
    // Releases the register first, then drops both listeners added in setAccount.
    reg.goneAway();
    acct.removeAccountListener(this);
    rootAccount.getOnlineInfo().removeListener(this);
  }

//==============================================================================

  public void createNewTransaction() {
    // Starts editing a new unreconciled parent transaction for this account, with both date
    // arguments taken from lastTxnDate and the current time as the third.
    reg.beginEditing(
      new ParentTxn(lastTxnDate, lastTxnDate, System.currentTimeMillis(),
      "", acct, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED));
  }

//==============================================================================

  public boolean setCurrentTransaction(AbstractTxn txn) { return reg.setCurrentTxn(txn); }

//==============================================================================
  
  public void activate() {
    // Restores the register's scroll position before refreshing online status.
    reg.scrollToLogicalPosition();
    updateOnlineStatus();
  }

//==============================================================================

  ReconcilerWindow reconcilerWindow = null;

  /**
   * Opens at most one reconciler: an active existing window is brought forward instead of creating
   * another.
   */
  private void reconcileAccount()
  {
    // see if a reconcilation window is already open.  if it is,
    // restore it to the screen
    if ((reconcilerWindow != null) && (reconcilerWindow.isActive())) 
    {
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
    } else {
      // An inactive window is forgotten, so a cancelled setup below leaves no window.
      reconcilerWindow = null;
      // ask the user to setup the reconciliation properties
      PreReconcilerWindow preRecWin = new PreReconcilerWindow(mdGUI, mainPanel.mainFrame, acct, true);
      preRecWin.setVisible(true);
      
      // Cancelling setup opens nothing; the window's values are read only after setVisible
      // returns.
      if (preRecWin.wasCancelled()) 
        return;
     
      // open the reconcile window
      reconcilerWindow =  new ReconcilerWindow(mdGUI, acct, preRecWin.getEndBalance(), preRecWin.getRecursive(),
        preRecWin.getAsOfDate(), this);
      reconcilerWindow.setVisible(true);
    }
  }

//==============================================================================

  public void actionPerformed(ActionEvent evt)
  {
    // Dispatches on which menu action produced the event; events that match none are printed to
    // standard error.
    if (mainPanel.mainFrame.mainMenu.newTxnAction.matchesCommand(evt)) {
      createNewTransaction();
    }
    else if (mainPanel.mainFrame.mainMenu.reconcileAction.matchesCommand(evt)) {
      reconcileAccount();
    }
    else if (mainPanel.mainFrame.mainMenu.printChecksAction.matchesCommand(evt)) {
      mdGUI.showPrintChecksWindow(mainPanel.mainFrame, acct);
    }
    else if (mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt)) {
      reg.printRegister(acct.getFullAccountName());
    }
    else if (mainPanel.mainFrame.mainMenu.openWebsiteAction.matchesCommand(evt)) {
      mdGUI.showAccountWebsite(this);
    }
    else if (mainPanel.mainFrame.mainMenu.setupOnlineAction.matchesCommand(evt)) {
      mdGUI.setupOnlineBanking(this);
    }
    else if (mainPanel.mainFrame.mainMenu.setupOnlineBPAction.matchesCommand(evt)) {
      mdGUI.setupOnlineBillpay(this); 
    } 
    else if (mainPanel.mainFrame.mainMenu.showOnlineBPAction.matchesCommand(evt)) {
      mdGUI.showOnlineBills(this);
    }
    else if (mainPanel.mainFrame.mainMenu.forgetPasswdsAction.matchesCommand(evt)) {
      mdGUI.getOnlineManager().clearAuthenticationCache();
    }
    else if (mainPanel.mainFrame.mainMenu.sendOnlineBPAction.matchesCommand(evt)) {
      // Bill payment and downloads go to the background thread, off the event thread.
      mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(getAccount()));
    }
    else if (mainPanel.mainFrame.mainMenu.downloadTxnsAction.matchesCommand(evt)) {
      mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new DLTxnsRunnable(getAccount()));
    }
    else {
      System.err.println(""+evt);
    }
  }
  
  /**
   * Captures the account at click time, so switching accounts later doesn't change what is
   * downloaded.
   */
  private class DLTxnsRunnable implements Runnable {
    private Account acct;
    DLTxnsRunnable(Account acct) {
      this.acct = acct;
    }
    public void run() {
      mdGUI.getOnlineManager().downloadTransactions(mainPanel, acct);
    }
  }
  
  private class SendBPRunnable implements Runnable {
    private Account acct;
    SendBPRunnable(Account acct) {
      this.acct = acct;
    }
    public void run() {
      final Account account = acct;
      // Without an account, or without a bill-pay service that supports message set 9, the
      // runnable does nothing.
      if(account==null) return;
      final OnlineService bpSvc = account.getBillPayFI();
      if(bpSvc!=null && bpSvc.supportsMsgSet(9)) {
        final MDAccountProxy onlineAccount = new MDAccountProxy(account, true);
        // here we want to do a sync payments, let's do it, then open the payment window
        mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);
        // show dialog with status

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // The payment window is built on the event thread through invokeLater.
            final PaymentPane pmtPane = new PaymentPane(
              mdGUI, onlineAccount,
              mdGUI.getOnlineManager(),
              bpSvc
            );
            OKButtonWindow win = new OKButtonWindow(
              mdGUI, mainPanel.mainFrame,
              mainPanel.mainFrame.mainMenu.sendOnlineBPAction.getName(),
              null, OKButtonPanel.QUESTION_OK_CANCEL);
            // Relabels OK to send the payment.
            win.getButtonPanel().getOKButton()
              .setText(mdGUI.getStr("send_payment"));
            // now show the panel with the list of payments
            ParentTxn result;
            int choice;
            // Cancel leaves the loop. A payment returning null shows the dialog again; a non-null
            // transaction is scrolled into view in the register and ends the loop.
            while(true) {
              choice = win.showDialog(pmtPane.getPanel());
              if(choice==OKButtonPanel.ANSWER_CANCEL) break;
              // now pay it, show on progress and display results
              result = pmtPane.doPayment();
              if(result!=null) {
                reg.ensureTxnIsVisible(result);
                break;
              }
            }
          }
        });
      }
    }
  }
  
}
