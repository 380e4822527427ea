/*
 * Shows an investment account as four switchable views (portfolio, investment register, bank
 * register and security detail), stacked in a CardLayout below a filter bar of toggle buttons.
 * Each view action shows its card, stores its command in the account's "sel_inv_view" preference
 * and sets currentRegister. Search, new-transaction, print and getRegister requests use
 * currentRegister to pick the panel they go to. setAccount maps a security account to its parent
 * and hands the account to all four child panels, and activate, goingAway and goneAway are passed
 * on to the same children. The panel registers itself with the book as an account listener so that
 * account and balance changes refresh the online status and balance label.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class InvestAccountDetailPanel extends AccountDetailPanel implements PreferencesListener, ActionListener, AccountListener {
  
  private TxnFilterPanel filterPanel;
  private Account account;
  /**
   * Holds the last reconciler opened by reconcileAccount. While it is still active, a second
   * request brings it forward instead of opening another, and goneAway cancels it.
   */
  private ReconcilerWindow reconcilerWindow = null;
  
  private MDColors colors;
  private JButton actionButton;
  private JPopupMenu actionMenu;
  /**
   * The four view actions in filter-bar order; setFilterActions turns them into one toggle button
   * each.
   */
  private ArrayList<Action> buttonActions = new ArrayList<Action>();
  private MDAction actionAction;
  private MDAction portfolioAction;
  private MDAction registerAction;
  private MDAction securitiesAction;
  private MDAction bankRegisterAction;
  private MDAction newSecurityAction;
  private MDAction delSecurityAction;
  
  private PortfolioPanel portfolio;
  private InvestRegister register;
  private SecurityDetailPanel secDetail;
  private BankInvestPanel bankPanel;
  private JPanel onlineTxnNotice;
  
  private JPanel contentPanel;
  private CardLayout contentCards;
  
  // the currentRegister is the register UI that is currently shown. it is either BankInvestPanel
  // or InvestRegister, or null when neither is showing.
  private AccountDetailPanel currentRegister;
  
  /**
   * The child panels are created before the view actions because those actions refer to register
   * and bankPanel. preferencesUpdated runs last because it needs every MDAction field to be set
   * already.
   */
  public InvestAccountDetailPanel(final AccountPanel panel) {
    super(panel);
    colors = mdGUI.getColors();

    secDetail = new SecurityDetailPanel(panel, this);
    secDetail.setOpaque(true);
    secDetail.setBackground(Color.white);
    portfolio = new PortfolioPanel(panel, this);
    register = new InvestRegister(panel, this);
    bankPanel = new BankInvestPanel(panel, this);

    // Events from this action reach actionPerformed below, which opens actionMenu under
    // actionButton.
    actionAction = new MDAction(mdGUI, "action_menu", "action_menu", this);
    actionAction.addIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png",mdGUI.getColors().defaultTextForeground));
    // add actions to the action popup menu
    actionMenu = new JPopupMenu();
    // The new and delete security entries route back through this panel's actionPerformed; the
    // last entry is the main menu's shared new-transaction action.
    actionMenu.add(newSecurityAction = new MDAction(mdGUI,"sec_new_security","sec_new_security",this));
    actionMenu.add(delSecurityAction = new MDAction(mdGUI,"sec_del_security","sec_del_security",this));
    actionMenu.addSeparator();
    actionMenu.add(mainPanel.mainFrame.mainMenu.newTxnAction);
    
    // The stored action command is what setAccount later passes to filterPanel.selectFilter to
    // restore the same view for this account.
    portfolioAction = new MDAction(mdGUI, "sec_portfolio_view") {
      public void actionPerformed(ActionEvent evt) {
        contentCards.show(contentPanel, "portfolio");
        account.setPreference("sel_inv_view", evt.getActionCommand());
        // A null currentRegister means search does nothing until a register is shown, and new
        // transactions go to the investment register.
        currentRegister = null;
      }
    };

    registerAction = new MDAction(mdGUI, "sec_register_view") {
      public void actionPerformed(ActionEvent evt) {
        contentCards.show(contentPanel, "register");
        register.repaint();
        account.setPreference("sel_inv_view", evt.getActionCommand());
        currentRegister = register;
        // Reapplies the main panel's current search text so the register just shown is filtered to
        // match the search field.
        updateSearch(getMainPanel().getSearchText().trim());
      }
    };

    securitiesAction = new MDAction(mdGUI, "sec_secdetail_view") {
      public void actionPerformed(ActionEvent evt) {
        contentCards.show(contentPanel, "securities");
        account.setPreference("sel_inv_view", evt.getActionCommand());
        currentRegister = null;
      }
    };

    bankRegisterAction = new MDAction(mdGUI, "sec_bankregister_view") {
      public void actionPerformed(ActionEvent evt) {
        contentCards.show(contentPanel, "bank_register");
        bankPanel.repaint();
        currentRegister = bankPanel;
        account.setPreference("sel_inv_view", evt.getActionCommand());
        updateSearch(getMainPanel().getSearchText().trim());
      }
    };

    filterPanel = new TxnFilterPanel(mdGUI);
    buttonActions.add(portfolioAction);
    buttonActions.add(registerAction);
    buttonActions.add(bankRegisterAction);
    buttonActions.add(securitiesAction);

    downloadButton = filterPanel.addLeftSideButton(downloadAction);
    
 // create and add the button group that holds the Filter panel buttons
    ButtonGroup tabButtonGroup = new ButtonGroup();
    for (JToggleButton button: filterPanel.setFilterActions(buttonActions)) {
      tabButtonGroup.add(button);
    }
    int x = 0;

    actionButton = filterPanel.addRightSideButton(actionAction);
    
    // Overriding show makes every card switch, whether from a button or from code, recompute the
    // main panel's balance label.
    contentCards = new CardLayout() {
      public void show (Container parent, String key) {
        super.show(parent, key);
        if (mainPanel != null) {
          mainPanel.updateBalanceLabel();
        }
      }
    };

    contentPanel = new JPanel(contentCards);
    contentPanel.add(portfolio, "portfolio");
    contentPanel.add(register, "register");
    contentPanel.add(bankPanel, "bank_register");
    contentPanel.add(secDetail, "securities");

    // put the filter panel at the top and the content panel on the bottom
    JPanel detailPanel = new JPanel(new GridBagLayout());
    detailPanel.add(filterPanel, GridC.getc().xy(0,0).fillx());
    detailPanel.add(contentPanel, GridC.getc().xy(0, 2).wxy(1,1).fillboth());
    onlineTxnNotice = new JPanel(new GridBagLayout());
    // Clicking the notice's link calls showOnlineTxns, which switches to the investment register.
    JLinkLabel msgItem = new JLinkLabel(mdGUI.getStr("pending_txns_msg"),"pending_txns_msg",4);
    onlineTxnNotice.add(msgItem, GridC.getc().xy(0,0).wx(1.0f).east().insets(4,4,4,8));
    msgItem.addLinkListener(new JLinkListener() {
      public void linkActivated (Object link, InputEvent evt) {
        showOnlineTxns();
      }
    });
    // The notice sits below the content; updateNotifications controls whether it is visible.
    detailPanel.add(onlineTxnNotice, GridC.getc().xy(0,3).wx(1.0f).fillx());
    setDetailPanel(detailPanel);

    // Run once here so the action labels and the balance label match the current preferences from
    // the start.
    preferencesUpdated();
    
  }
  
  private MDAction addAction(String labelKey, KeyStroke ks, int context) {
    MDAction action = new MDAction(mdGUI, labelKey, labelKey, this);
    if (ks!=null) {
      getInputMap(context).put(ks, labelKey);
      action.putValue(Action.ACCELERATOR_KEY, ks);
    }
    getActionMap().put(labelKey, action);
    return action;
  }
  
  public void preferencesUpdated() {
    super.preferencesUpdated();
    portfolioAction.preferencesUpdated();
    registerAction.preferencesUpdated();
    bankRegisterAction.preferencesUpdated();
    securitiesAction.preferencesUpdated();
    newSecurityAction.preferencesUpdated();
    delSecurityAction.preferencesUpdated();
    mainPanel.updateBalanceLabel();
  }

  public TxnRegister getRegister() {
    // With the portfolio or securities view showing, currentRegister is null, so the investment
    // register is used. The instanceof check makes any other panel type fall back the same way.
    AccountDetailPanel currReg = this.currentRegister==null ? register : this.currentRegister;
    if (!(currReg instanceof InvestRegister) && !(currReg instanceof BankInvestPanel)) {
      // if the current register is neither the BankInvestPanel nor the InvestRegister,
      // then fall back to the InvestRegister
      return register.getRegister();
    }
    return currReg.getRegister();
  }
  
  public Account getAccount() {
    return account;
  }

  public synchronized void setAccount(Account newAccount) {
    Account selectedSecurity = null;
    // For example, selecting a security held in brokerage account B makes B the shown account,
    // then opens the securities view with that security selected.
    if (newAccount.getAccountType()==Account.AccountType.SECURITY) {
      selectedSecurity = newAccount;
      newAccount = selectedSecurity.getParentAccount();
    }
    
    this.account = newAccount;
    book.addAccountListener(this);
    secDetail.setAccount(newAccount);
    portfolio.setAccount(newAccount);
    register.setAccount(newAccount);    
    bankPanel.setAccount(newAccount);
    // The search field is cleared on every account switch, so a filter from the previous account
    // is not carried over.
    mainPanel.resetSearchField("", true);
    if (selectedSecurity!=null) {
      showSecurities();
      secDetail.setSelectedSecurity(selectedSecurity);
    } else {
      // Restores the last view saved for this account, or the portfolio view when none is saved.
      filterPanel.selectFilter(newAccount.getPreference("sel_inv_view", portfolioAction.getCommand()));
    }
    updateOnlineStatus();
  }
  
  public void activate() {
    register.activate();
    portfolio.activate();
    secDetail.activate();
    bankPanel.activate();
    updateOnlineStatus();
    mainPanel.updateBalanceLabel();

    // The question appears only when the account has no security sub-accounts and the flag is
    // unset. Only a "no" answer sets the flag.
    if (account != null && 
        account.getSubAccountCount()<=0 && 
        !account.getBooleanParameter("gen.asked_to_add_security", false)) {
      if (mdGUI.askQuestion(mdGUI.getStr("no_security_q"))) {
        createNewSecurity();
      } else {
        account.setParameter("gen.asked_to_add_security", true);
      }
    }
  }
  
  public void createNewTransaction() {
    createNewTxn();
  }
  
  public boolean showOnlineTxns() {
    showRegister();
    return true;
  } 

  /**
   * Returns whether the transaction belongs to this account or one of its descendants; the edit
   * and view switch happen either way.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    if (txn==null) {
      return false;
    }
    editTxn(txn);
    showRegister();
    return txn.getAccount().isDescendantOf(account);
  }
  
  /**
   * Each child may veto closing. The first refusal stops the check, and the selected view is saved
   * as a preference only when all children agree.
   */
  public boolean goingAway() {
    if (!register.goingAway()) {
      return false;
    }
    if (!secDetail.goingAway()) {
      return false;
    }
    if (!portfolio.goingAway()) {
      return false;
    }
    if (!bankPanel.goingAway()) {
      return false;
    }
    if (account!=null) {
      account.setPreference("sel_inv_view", filterPanel.getSelectedFilter());
    }
    return true;
  }
  
  /**
   * An open reconciliation is cancelled before the children are torn down, and the account
   * listener added in setAccount is removed.
   */
  public void goneAway() {
    if (reconcilerWindow!=null) {
      reconcilerWindow.cancelReconciling();
    }
    secDetail.goneAway();
    portfolio.goneAway();
    register.goneAway();
    bankPanel.goneAway();
    book.removeAccountListener(this);
    cleanUp();
  }
     
  /**
   * A non-empty search while the portfolio or securities view is showing switches to the
   * investment register first. After that currentRegister is non-null and receives the search; an
   * empty search leaves the view unchanged.
   */
  public void updateSearch(String searchStr) {
    searchStr = searchStr.trim();
    if (!searchStr.isEmpty() && currentRegister != bankPanel && currentRegister != register) {
      showRegister();
    }
    if (currentRegister != null) {
      currentRegister.updateSearch(searchStr);
    }
    mainPanel.updateBalanceLabel();
  }
  
  public void accountInfoUpdated() {
    // default: do nothing
  }
  
  /**
   * Returns null if the account dialog is cancelled. Otherwise returns the new security account,
   * whose parent is this account and whose currency is the book's base currency.
   */
  Account createNewSecurity() {
    Account newSecurityAcct = Legacy.makeAccount(
        book, "", -1, Account.AccountType.SECURITY,
        book.getCurrencies().getBaseType(), null, null,
        account, 0);
    AccountInfoWindow aiw = new AccountInfoWindow(
        mdGUI, newSecurityAcct, AwtUtil.getFrame(this), true);
    aiw.setVisible(true);                              
    if (aiw.wasCanceled()) return null;
    return newSecurityAcct;
  }
  
  /**
   * Beeps instead of opening the dialog when the account holds no securities.
   */
  void deleteSecurity() {
    if (account.getSubAccountCount()<1) {
      mdGUI.beep();
      return;
    }
    DeleteSecurityWindow dsw = new DeleteSecurityWindow(
        AwtUtil.getFrame(this), account, mdGUI);
    dsw.setVisible(true);
  }

  /**
   * In the securities view, the new transaction goes to the investment register for the selected
   * security. If the bank register is showing, it goes there; in every other case, the investment
   * register is shown and used.
   */
  void createNewTxn() {
    if (securitiesAction.getCommand().equals(filterPanel.getSelectedFilter())) {
      Account securityAccount = secDetail.getSelectedSecurity();
      showRegister();
      register.createNewTransaction(securityAccount);
    } else if (currentRegister != null && !currentRegister.equals(register)) {
      showBankRegister();
      currentRegister.createNewTransaction();
    } else { 
      showRegister();
      currentRegister.createNewTransaction();
    }
  }
  
  void editTxn(AbstractTxn txn) {
    if (txn==null) {
      return;
    }
    // The choice uses the investment type of the parent transaction: BANK goes to the bank
    // register, any other type to the investment register.
    if (txn.getParentTxn().getInvestTxnType()==InvestTxnType.BANK) {
      showBankRegister();
      bankPanel.setCurrentTransaction(txn);
    } else {
      showRegister();
      register.setCurrentTransaction(txn);
    }
  }

  void gotoSecurity(Account acct) {
    secDetail.setSelectedSecurity(acct);
    filterPanel.selectFilter(securitiesAction.getCommand());
  }
  
  public void transactionRemoved(AbstractTxn t) {
  }

  public void transactionAdded(AbstractTxn t) {
  }

  public void transactionModified(AbstractTxn t) {
  }
  
  /**
   * The pending-download notice shows only when the account has downloaded transactions and the
   * investment register is not already showing them.
   */
  void updateNotifications() {
    if (account!=null && !register.showingDownloadedTxns()) {
      OnlineTxnList txns = account.getDownloadedTxns();
      onlineTxnNotice.setVisible(txns!=null && txns.getTxnCount()>0);
    } else {
      onlineTxnNotice.setVisible(false);
    }
  }
  
  public void accountModified(Account acct) {
    // Ignored while refreshes are suspended, as ImportTask does around a bulk import.
    if(mdGUI.getSuspendRefreshes()) { return; }
    AppDebug.DEBUG.log(() -> "account modified: " + acct);
    if (acct==null || account==null) {
      return;
    }
    // Only changes to the shown account itself, not to other accounts in the book, refresh the
    // online status.
    if (acct.equals(account)) {
      updateOnlineStatus();
    }
  }
  
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
  }
  
  public void accountAdded(Account parentAccount, Account newAccount) {
  }
  
  public void accountBalanceChanged(Account acct) {
    mainPanel.updateBalanceLabel();
    register.accountBalanceChanged(acct);
    bankPanel.accountBalanceChanged(acct);
  }
  
  /**
   * Each show method runs the view action directly to switch the card, then selects the matching
   * filter button so its highlight stays in step.
   */
  public void showPortfolio() {
    portfolioAction.actionPerformed(new ActionEvent(this, 0, portfolioAction.getCommand()));
    filterPanel.selectFilter(portfolioAction.getCommand());
  }
  
  public void showRegister() {
    registerAction.actionPerformed(new ActionEvent(this, 0, registerAction.getCommand()));
    filterPanel.selectFilter(registerAction.getCommand());
  }
  
  public void showBankRegister() {
    bankRegisterAction.actionPerformed(new ActionEvent(this, 0, bankRegisterAction.getCommand()));
    filterPanel.selectFilter(bankRegisterAction.getCommand());
  }
  
  public void showSecurities() {
    securitiesAction.actionPerformed(new ActionEvent(this, 0, securitiesAction.getCommand()));
    filterPanel.selectFilter(securitiesAction.getCommand());
  }
  
  private void showActionMenu() {
	  actionButton.getLocation();
	  // The popup opens just below the action button, aligned with its left edge.
	  actionMenu.show(actionButton,0,actionButton.getHeight());
	  actionMenu.requestFocus();
  }
  
  /**
   * A reconciler that is no longer active is discarded and a new one set up through the
   * statement-details window.
   */
  public void reconcileAccount() {
    if(reconcilerWindow == null || !reconcilerWindow.isActive()) {
      reconcilerWindow = null;
      // ask for bank statement information up front;
      PreReconcilerWindow prw = new PreReconcilerWindow(mdGUI,
          this, account, false);
      prw.setVisible(true);
      
      // Cancelling the statement-details window opens no reconciler and leaves reconcilerWindow
      // null.
      if(!prw.wasCancelled()) {
        // create the reconciler window
        reconcilerWindow = new ReconcilerWindow(
          mdGUI, account, prw.getEndBalance(), prw.getRecursive(),
          prw.getAsOfDate(), this);
        reconcilerWindow.setVisible(true);
        // Raising and focusing the window is deferred to a later event-queue turn so it happens
        // after the window has been shown.
        SwingUtilities.invokeLater(() -> {
		      reconcilerWindow.toFront();
		      reconcilerWindow.requestFocus();
		    });
      }
    } else {
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
    }
  }
  
  public void printRegister() {
	  // Prints the bank register only when it is the visible view; otherwise the investment
	  // register is shown and printed.
	  if (currentRegister != null && currentRegister.equals(bankPanel)) {
		  bankPanel.printRegister();
	  } else {
		  showRegister();
		  register.printRegister();
	  }
  }
  
  /**
   * The event's command is checked against each action in turn, and the first match decides what
   * runs.
   */
  public void actionPerformed(ActionEvent evt) {
    if (portfolioAction.matchesCommand(evt)) {
      showPortfolio();
    } else if (bankRegisterAction.matchesCommand(evt)) {
      showBankRegister();
    } else if (securitiesAction.matchesCommand(evt)) {
      showSecurities();
    } else if (actionAction.matchesCommand(evt)) {
    	showActionMenu();
    } else if (newSecurityAction.matchesCommand(evt)) {
    	createNewSecurity();
    } else if (delSecurityAction.matchesCommand(evt)) {
    	deleteSecurity();
    } else if (mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt)) {
    	printRegister();
    }
  }
}
