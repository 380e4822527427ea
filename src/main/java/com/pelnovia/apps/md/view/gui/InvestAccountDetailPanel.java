/*
 * Shows an investment account in the main window as three switchable cards (portfolio, register
 * and security details), picked with a bar of toggle buttons. The bar also has an action popup for
 * adding and deleting securities, and a notice row links to downloaded transactions. setAccount
 * must run before activate or goneAway: it redirects a security sub-account to its parent and
 * hands the account to the three child panels. It also points the shared main-menu actions at this
 * panel, so their commands come back through actionPerformed. The chosen view is written under
 * "sel_inv_view" in goingAway and read back in setAccount. Account and online-info listener
 * callbacks keep the new-transaction action's enabled state and the online status current.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineInfoListener;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Renders/manages the display for a securities account, from the main window
 */
public class InvestAccountDetailPanel extends AccountDetailPanel
				implements PreferencesListener, ActionListener,
				OnlineInfoListener, AccountListener
{	
  /**
   * Row of view toggles, spacer and action button, laid out with GridBagLayout and placed in row 0
   * of this panel.
   */
  private JPanel buttonPanel;
  
  /** The investment account being displayed/managed */
  private InvestmentAccount account;
  
  /** The reconciler window, if one is open */
  private ReconcilerWindow reconcilerWindow = null;

  /**
   * Field initializers run after the superclass constructor returns, so mdGUI must already be set
   * by the time this reads the colors.
   */
  private MDColors colors  = mdGUI.getColors();

  /**
   * Its command comes back to actionPerformed, which pops up actionMenu under actionButton.
   */
  private MDAction actionAction;
  private JButton actionButton;
  private JPopupMenu actionMenu;

  /**
   * The three view actions each drive one toggle button, and their commands are the values saved
   * and replayed as the preferred view.
   */
  private MDAction portfolioAction, registerAction, securitiesAction;
  private MDAction newSecurityAction, delSecurityAction;

  /**
   * These three share one ButtonGroup, so at most one is selected; goingAway reads which one is
   * selected to decide the view to save.
   */
  private JToggleButton portfolioButton;  
  private JToggleButton registerButton;  
  private JToggleButton securitiesButton;  

  // pane for the different cards
  private CardLayout contentCards;
  /**
   * Holds the three cards under the keys "portfolio", "register" and "securities", which the show
   * methods pass to contentCards.
   */
  private JPanel contentPanel;
  
  // panels:
  private PortfolioPanel portfolio;
  /**
   * Besides being a card, the register receives search text, new transactions and edits; methods
   * that use it switch to its card first.
   */
  private InvestRegister register;
  private SecurityDetailPanel secDetail;
  
  // notices
  private JPanel onlineTxnNotice;

    /**
     * Creates a new instance of AccountDetailPanel that can be populated 
     * and displayed for this detail panel
     */
	public InvestAccountDetailPanel(AccountPanel panel)
	{
		super(panel);
    // This BorderLayout is replaced further down by a GridBagLayout before any component is added,
    // so only the later layout takes effect.
    this.setLayout(new BorderLayout());
    
    secDetail = new SecurityDetailPanel(panel, this);
    secDetail.setOpaque(true);
    secDetail.setBackground(Color.white);
    portfolio = new PortfolioPanel(panel, this);
    register = new InvestRegister(panel, this);
    
    // Label key and command are the same string, and this panel is the listener, so clicks land in
    // actionPerformed.
    actionAction = new MDAction(mdGUI, "action_menu", "action_menu", this);
    actionButton = mdGUI.makeButtonBarButton(actionAction);
    // Puts the text left of the icon, so the down triangle sits at the right edge of the button.
    actionButton.setHorizontalTextPosition(SwingConstants.LEFT);
    actionButton.setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png"));

    actionMenu = new JPopupMenu();
    actionMenu.add(newSecurityAction = new MDAction(mdGUI, "sec_new_security", "sec_new_security", this));
    actionMenu.add(delSecurityAction = new MDAction(mdGUI, "sec_del_security", "sec_del_security", this));
    actionMenu.addSeparator();
    // The main menu's new-transaction action is shared here; setAccount sets its callback to this
    // panel so it reaches actionPerformed.
    actionMenu.add(mainPanel.mainFrame.mainMenu.newTxnAction);
    
    portfolioAction = new MDAction(mdGUI, "sec_portfolio_view", "sec_portfolio_view", this);
    registerAction = new MDAction(mdGUI, "sec_register_view", "sec_register_view", this);
    securitiesAction = new MDAction(mdGUI, "sec_secdetail_view", "sec_secdetail_view", this);
    
    portfolioButton = new JToggleButton(portfolioAction);
    registerButton = new JToggleButton(registerAction);
    securitiesButton = new JToggleButton(securitiesAction);
    
    // Because the buttons share a group, calling setSelected in a show method deselects the other
    // two.
    ButtonGroup tabButtonGroup = new ButtonGroup();
    tabButtonGroup.add(portfolioButton);
    tabButtonGroup.add(registerButton);
    tabButtonGroup.add(securitiesButton);

    // On Mac the client properties ask for the native segmented style, and first/middle/last join
    // the three buttons into one control; elsewhere each gets toolbar styling, and struts are
    // added between them below.
    if (PelnoviaGUI.isMac) {
      portfolioButton.putClientProperty("JButton.buttonType", "segmentedRoundRect");
      portfolioButton.putClientProperty("JButton.segmentPosition", "first");
      registerButton.putClientProperty("JButton.buttonType", "segmentedRoundRect");
      registerButton.putClientProperty("JButton.segmentPosition", "middle");
      securitiesButton.putClientProperty("JButton.buttonType", "segmentedRoundRect");
      securitiesButton.putClientProperty("JButton.segmentPosition", "last");
    }
    else {
      mdGUI.applyToolbarButtonProperties(portfolioButton);
      mdGUI.applyToolbarButtonProperties(registerButton);
      mdGUI.applyToolbarButtonProperties(securitiesButton);
    }

    // Running GridBag column: each added component takes the next column. Off Mac: portfolio 0,
    // strut 1, register 2, strut 3, securities 4, spacer 5, action 6. On Mac: portfolio 0,
    // register 1, securities 2, spacer 3, action 4.
    int x = 0;
    mdGUI.getMain().getSourceInformation();
    
    // register/portfolio segmented, action menu
    buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.add(portfolioButton, GridC.getc().xy(x++, 0).insets(4, 6, 4, 0));
    if (!PelnoviaGUI.isMac)
      buttonPanel.add(Box.createHorizontalStrut(6), GridC.getc(x++, 0));

    buttonPanel.add(registerButton, GridC.getc().xy(x++, 0).insets(4, 0, 4, 0));
    if (!PelnoviaGUI.isMac)
      buttonPanel.add(Box.createHorizontalStrut(6), GridC.getc(x++, 0));

    buttonPanel.add(securitiesButton, GridC.getc().xy(x++, 0).insets(4, 0, 4, 6));
    
    // stretchable spacer
    buttonPanel.add(Box.createHorizontalStrut(6), GridC.getc().xy(x++, 0).wx(1.0f));
    
    // -- action menu
    buttonPanel.add(actionButton, GridC.getc().xy(x, 0).insets(4, 6, 4, 6));
    
    // content box for the different cards
    contentCards = new CardLayout();
    // CardLayout shows one card at a time; portfolio, added first, is visible until a show method
    // picks another card.
    contentPanel = new JPanel(contentCards);
    contentPanel.add(this.portfolio, "portfolio");
    contentPanel.add(this.register, "register");
    contentPanel.add(this.secDetail, "securities");
    
    // Rows 0, 2 and 3 are used; only the content row has weight, so it takes all spare space while
    // the bar and notice keep their preferred heights.
    setLayout(new GridBagLayout());
    add(buttonPanel, GridC.getc().xy(0, 0).fillx());
    add(contentPanel, GridC.getc().xy(0, 2).wxy(1f, 1f).fillboth());

    // updateNotifications shows or hides this row; its link calls showOnlineTxns, which switches
    // to the register card.
    onlineTxnNotice = new JPanel(new GridBagLayout());
    JLinkLabel noticeLabel = new JLinkLabel(mdGUI.getStr("pending_txns_msg"), "pending_txns_msg", SwingConstants.RIGHT);
    onlineTxnNotice.add(noticeLabel, GridC.getc().xy(0, 0).wx(1f).east().insets(4, 4, 4, 8));
		noticeLabel.addLinkListener(new JLinkListener()
			{
				public void linkActivated(Object src, InputEvent evt)
				{
					showOnlineTxns();
				}
			}
    );

    
    add(onlineTxnNotice, GridC.getc().xy(0, 3).wx(1f).fillx());
    
		// The toggle buttons take the action button's font, so the whole bar uses one font.
		Font f = actionButton.getFont();
		portfolioButton.setFont(f);
		registerButton.setFont(f);
		securitiesButton.setFont(f);

		// With native Mac drawing the panels are made transparent so the native background shows
		// through; otherwise the header colors are applied.
		if (PelnoviaGUI.drawMacNative)
		{
			onlineTxnNotice.setOpaque(false);
			setOpaque(false);
			buttonPanel.setOpaque(false);
		}
		else
		{
			buttonPanel.setBackground(colors.headerBG);
			buttonPanel.setForeground(colors.headerFG);

			onlineTxnNotice.setBackground(colors.headerBG);
		}

		// Run once during construction so the actions and the balance label start out with the
		// current preferences.
		preferencesUpdated();

		// Online-info changes arrive in onlineInfoModified, which calls updateOnlineStatus.
		rootAccount.getOnlineInfo().addListener(this);
	}

	
	private MDAction addAction(String labelKey, KeyStroke ks, int context)
	{
		MDAction action = new MDAction(mdGUI, labelKey, labelKey, this);
		if (ks != null) {
			this.getInputMap(context).put(ks, labelKey);
			action.putValue(Action.ACCELERATOR_KEY, ks);
		}
		this.getActionMap().put(labelKey, action);
		return action;
	}
	


	/**
	 * Called when the user preferences change.
   */
	public void preferencesUpdated()
	{
		// call parent
		super.preferencesUpdated();
		portfolioAction.preferencesUpdated();
		registerAction.preferencesUpdated();
		securitiesAction.preferencesUpdated();
		newSecurityAction.preferencesUpdated();
		delSecurityAction.preferencesUpdated();
		mainPanel.updateBalanceLabel();
	}

  /**
   * The account being rendered/displayed in this panel
   */
  public Account getAccount()
  { return account; }

  /**
   * Records the account 
   */
  public synchronized void setAccount(Account newAccount)
  {
    // Non-null only when a security sub-account was passed in; it decides below whether to open
    // the securities card or the saved view.
    SecurityAccount selectedSecurity = null;

    // if called with one of sub-accounts, get at parent
    if (newAccount instanceof SecurityAccount)
    {
      selectedSecurity = (SecurityAccount)newAccount;
      newAccount = selectedSecurity.getParentAccount();
    }

    // The cast throws ClassCastException unless the account, or a security's parent, is an
    // InvestmentAccount.
    this.account = (InvestmentAccount)newAccount;
    // monitor
    account.addAccountListener(this);
    
    // Children receive the parent investment account even when a security was passed in.
    secDetail.setAccount(newAccount);
    portfolio.setAccount(newAccount);
    register.setAccount(newAccount);
    
    mainPanel.resetSearchField("", true);

    // set up listeners
 	  mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(this);
		// Every main-menu action listed here now reports to this panel. Commands with no branch in
		// actionPerformed reach it but have no effect.
		mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setCallback(this);
		
		// show the selected security, or else the stored view
		if (selectedSecurity != null)
    {
      // The card is shown first, and then the security passed in is selected within it.
      this.showSecurities();
      secDetail.setSelectedSecurity(selectedSecurity);
    }
		else
    {
      // get preferred view
      String command = account.getParameter("sel_inv_view", portfolioAction.getCommand());
			// Replays the stored view as a synthetic ActionEvent so it takes the same branch as a
			// click; with no stored value the portfolio command is used. A value that matches no
			// branch leaves the current card showing.
			this.actionPerformed(new ActionEvent(this, 1, command));
    }

    this.updateOnlineStatus();
  }

  
  public synchronized InvestTransactionEditor getTxnEditor()
  { return null;
  }
  
  
  /**
   * When activated, check to see if the user has any active sub-accounts,
   * and if none, quick remind them that they can add some!
   */
  public void activate()
  {
    // All three child panels are activated, whichever card is showing.
    register.activate();
    portfolio.activate();
    secDetail.activate();
    
    updateOnlineStatus();

		mainPanel.updateBalanceLabel();

    // count sub accounts - if zero, ask
    if (account != null  &&  account.getSubAccountCount() <= 0  &&
      !account.getBooleanParameter("gen.asked_to_add_security", false))
		{
      // A "yes" opens the new-security dialog without setting the flag, so the question comes back
      // on the next activate if no security ends up being added. A "no" stores the flag and stops
      // the question.
      if (mdGUI.askQuestion(mdGUI.getStr("no_security_q")))
        this.createNewSecurity();
      else
        account.setParameter("gen.asked_to_add_security", true);
		}
    
  }
  
  public void createNewTransaction()
  {
    createNewTxn();
  }

  public boolean showOnlineTxns()
  {
    showRegister();
    return true;
  }

  /**
   * The register starts editing the transaction before ownership is checked; the result is true
   * only if the transaction's account is this account or a descendant of it.
   */
  public boolean setCurrentTransaction(AbstractTxn txn)
  {
    if (txn == null)
      return false;
    editTxn(txn);
    // make sure we own this transaction/account
    return txn.getAccount().isDescendantOf(account);
  }

  
  /**
   * The view is saved first, even if a child then refuses. Children are asked in order register,
   * secDetail, portfolio, and the first refusal returns false without asking the rest.
   */
  public boolean goingAway()
  {
    // save view
    if (account != null)
    {
      String selectedViewCommand;
      if (registerButton.isSelected())
        selectedViewCommand = registerAction.getCommand();
      else if (securitiesButton.isSelected())
        selectedViewCommand = securitiesAction.getCommand();
      else
        selectedViewCommand = portfolioAction.getCommand();
      
      account.setPreference("sel_inv_view", selectedViewCommand);
    }
    if (!register.goingAway()) return false;
    if (!secDetail.goingAway()) return false;
    if (!portfolio.goingAway()) return false;
    
    return true;
  }

  /**
   * Assumes setAccount has run, since account is dereferenced without a null check when the
   * listener is removed.
   */
  public void goneAway()
  {
		// cancel the reconciler window, if it exists
    if (reconcilerWindow != null)
      reconcilerWindow.cancelReconciling();

    secDetail.goneAway();
    portfolio.goneAway();
    register.goneAway();
    
    account.removeAccountListener(this);
  }

  public void updateSearch(String searchStr)
  {
    // Non-empty text switches to the register card. Empty text leaves the card as it is but is
    // still passed to the register.
    searchStr = searchStr.trim();
    
    // switch to register for search
    if (searchStr.length() > 0)
      showRegister();
    register.updateSearch(searchStr);

    mainPanel.updateBalanceLabel();
  }

  //
  // AccountListener interface
  //
  
  public void accountInfoUpdated()
  {
  }

  /** 
   * Creates new security subaccount - called from here as a result
   * of a user choosing it in the action menu.
   */
	SecurityAccount createNewSecurity()
	{
		// Builds a security with an empty name and the root's base currency under this account,
		// then lets the user fill it in through AccountInfoWindow. Returns null when that window
		// reports cancel.
		SecurityAccount newSecurityAcct = new SecurityAccount("", -1, 
        this.rootAccount.getCurrencyTable().getBaseType(), null, null, account);
		AccountInfoWindow aiw = new AccountInfoWindow(mdGUI, newSecurityAcct, 
        AwtUtil.getFrame(this));
		aiw.setVisible(true);
		if (aiw.wasCanceled()) return null;
		
    securityModified(account);
    return newSecurityAcct;
	}

  /**
   * Mirrors createNewSecurity
   */
	void deleteSecurity()
	{
		// With no securities there is nothing to delete, so it beeps and returns without opening
		// the window.
		if (account.getSubAccountCount() < 1)
    {
      mdGUI.beep();
			return;
    }
    
    DeleteSecurityWindow dsw = new DeleteSecurityWindow(AwtUtil.getFrame(this), account, mdGUI);
    dsw.setVisible(true);
    
    // Runs after the window whatever the user chose, so the new-transaction action reflects the
    // remaining securities.
    securityModified(account);
	}
  
  /**
   * Switches to the register and creates a new transaction there
   */
  void createNewTxn()
  {
    showRegister();
    register.createNewTransaction();
  }
  
  /**
   * Set the current editable transaction in the register
   */
  void editTxn(AbstractTxn txn)
  {
    if (txn == null)
      return;
    showRegister();
    
    register.setCurrentTransaction(txn);
  }
    
  /**
   * Can be called from other views to switch to the page for the specified security
   */
  void gotoSecurity(SecurityAccount acct)
  {
    // The security is selected before the card is shown, so the view opens on it.
    secDetail.setSelectedSecurity(acct);
    showSecurities();
  }
  
  
  //
  // AccountListener/TransactionListener methods
  //

  public void transactionRemoved(AbstractTxn t)
  {
  }
  public void transactionAdded(AbstractTxn t)
  {
  }

  public void transactionModified(AbstractTxn t)
  {
  }
  
  /**
   * The notice is shown only when an account is set, the register isn't already listing downloaded
   * transactions, and at least one downloaded transaction exists; a null list counts as none.
   */
  void updateNotifications()
  {
    if (account != null  &&  !register.showingDownloadedTxns())
    {
      OnlineTxnList txns = account.getDownloadedTxns();
			onlineTxnNotice.setVisible(txns != null  &&  txns.getTxnCount() > 0);
    }
    else
      onlineTxnNotice.setVisible(false);
  }
  
  //
  // AccountListener interface
  //

  public void accountModified(Account acct)
  {
    // While refreshes are suspended these updates are skipped entirely, unlike
    // accountBalanceChanged, which always runs.
    if (mdGUI.getSuspendRefreshes())
      return;
    
    if (Main.DEBUG) System.err.println("account modified: " + acct);
    
    // only react to changes of the account we're displaying
    if (acct != null  &&  acct == account)
    {
      securityModified(acct);
      updateOnlineStatus();
      return;
    }
  }
  
  
  public void accountDeleted(Account parentAccount, Account del)
  {
  }
  
  public void accountAdded(Account parentAccount, Account added)
  {
  }
  
  /**
   * The new-transaction action is enabled only when the account has at least one sub-account: a
   * count of 0 disables it and 1 or more enables it.
   */
  public void securityModified(Account acc)
  {
    // new transactions need at least one security
    if (acc != null)
      mainPanel.mainFrame.mainMenu.newTxnAction.setEnabled(acc.getSubAccountCount() > 0);
  }


  public void accountBalanceChanged(Account acct)
  {
    // update balance label and lower register even when refreshes are suspended
    mainPanel.updateBalanceLabel();
    register.accountBalanceChanged(acct);
  }
  //
  // OnlineInfoListener interface
  //
  public void onlineInfoModified(OnlineInfo olInfo)
  {
    updateOnlineStatus();
  }

  //
  // View control
  //
    
  /** 
   * Shows the portfolio view
   */
  public void showPortfolio()
  { 
    // Selecting the button keeps the toggle bar in step when the view changes from code rather
    // than from a click.
    contentCards.show(contentPanel, "portfolio");
    portfolioButton.setSelected(true);
  }  

  /** 
   * Shows the register view
   */
  public void showRegister()
  { 
    contentCards.show(contentPanel, "register");
    registerButton.setSelected(true);
    register.repaint();
  }  

  public void showSecurities()
  { 
    contentCards.show(contentPanel, "securities");
    securitiesButton.setSelected(true);
  }  

  
  private void showActionMenu()
  {
    actionButton.getLocation();
    // Anchored at x 0 and y equal to the button height, so the popup drops down from the button's
    // lower-left corner.
    actionMenu.show(actionButton, 0, actionButton.getHeight());
    actionMenu.requestFocus();
  }

  
  private void reconcileAccount()
  {
    // Check if a reconciler window is already open
    if (reconcilerWindow != null  &&  reconcilerWindow.isActive())
    {
      // bring it to top
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
      return;
    }
    else
      reconcilerWindow = null;

    // ask for info
    PreReconcilerWindow preRecWin = new PreReconcilerWindow(mdGUI, this, account, false);
    
    preRecWin.setVisible(true);
    // A cancelled pre-reconcile dialog opens no reconciler, and reconcilerWindow stays null.
    if (preRecWin.wasCancelled())
    {
      return;
    }
      
    // open reconciler window
    reconcilerWindow = new ReconcilerWindow(mdGUI, account, preRecWin.getEndBalance(), 
      preRecWin.getRecursive(), preRecWin.getAsOfDate(), this);
    
    reconcilerWindow.setVisible(true);
  }

  
  /**
   * Called when menu items are chosen.
   */
	public void actionPerformed(ActionEvent evt)
	{
		// Tests the commands in order and runs only the first match; view switches come first,
		// then the action menu and the main-menu commands.
		if (portfolioAction.matchesCommand(evt))
			this.showPortfolio();
		else if (registerAction.matchesCommand(evt))
			this.showRegister();
		else if (securitiesAction.matchesCommand(evt))
			this.showSecurities();
    // main menu:
    else if (mainPanel.mainFrame.mainMenu.newTxnAction.matchesCommand(evt)) {
      // The card switches at once, but the transaction is created later through invokeLater, so
      // the register is laid out and showing first.
      showRegister();
      // add a runnable later so window is built and showing
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          register.createNewTransaction();
        }
      });
    }
    else if (actionAction.matchesCommand(evt))
      showActionMenu();
    else if (newSecurityAction.matchesCommand(evt))
      this.createNewSecurity();
    else if (delSecurityAction.matchesCommand(evt))
      this.deleteSecurity();
		//If reconcile button pressed, then bring up the reconciler window.
		else if (mainPanel.mainFrame.mainMenu.reconcileAction.matchesCommand(evt))
			reconcileAccount();
		else if (mainPanel.mainFrame.mainMenu.openWebsiteAction.matchesCommand(evt))
			mdGUI.showAccountWebsite(this);
 		else if (mainPanel.mainFrame.mainMenu.setupOnlineAction.matchesCommand(evt)) {
      System.err.println("Setting up online banking!");
			mdGUI.setupOnlineBanking(this);
    }
 		else if (mainPanel.mainFrame.mainMenu.downloadTxnsAction.matchesCommand(evt))
			mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(
				new DLTxnsRunnable(account));
 		else if (mainPanel.mainFrame.mainMenu.forgetPasswdsAction.matchesCommand(evt))
    	mdGUI.getOnlineManager().clearAuthenticationCache();
		else if (mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt))
      register.printRegister();
  }
	
	  
	/**
	 * Keeps the account it was given, so a download runs for that account even if the panel later
	 * shows another one.
	 */
	private class DLTxnsRunnable implements Runnable {
		private Account acct;
		DLTxnsRunnable(Account acct) {this.acct = acct;}
		public void run() {
			// Runs on the background thread, not the Swing event thread, so downloading does not
			// block the UI.
			mdGUI.getOnlineManager().downloadTransactions(mainPanel, acct);
		}
	} 
}
