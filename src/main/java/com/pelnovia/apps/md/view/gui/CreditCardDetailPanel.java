/*
 * Shows a register for one credit card account: a top bar with Action and Online popup menus, a
 * new-transaction button, a search field and a balance label, above a transaction list whose edit
 * panel slides in beneath it. setAccount must run before most other methods, since it caches the
 * account and currency and builds the list model, the searcher and the editor. Clicks, menu items
 * and keyboard shortcuts all come into actionPerformed, which sends them to creation, find, sort,
 * reconcile, print or online handlers. Account, transaction-set and online-info events refresh the
 * balance label, the online menu state and the open editor, and goingAway/goneAway release these
 * hooks.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.OnlineInfo;
import com.pelnovia.apps.md.model.OnlineInfoListener;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.SlidePanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CreditCardDetailPanel extends AccountDetailPanel
        implements AccountListener,
                   ListSelectionListener,
                   EditTransactionListener,
                   TransactionListener,
                   ActionListener,
                   TransactionSortListener,
                   SearchListener,
                   OnlineInfoListener
{
  private static final String RECONCILE_ACTION = "reconcile";
  private static final String NEW_TXN_ACTION = "new_txn";
  private static final String FIND_TXN_ACTION = "find_txn";
  private static final String FIND_AGAIN_ACTION = "find_again";

  // variables used for this account
  private CreditCardAccount account;
  private CurrencyType currencyType;

  // swing UI components
  private JLabel balanceLabel;
  private JButton newTxnButton;
  private JButton actionButton;
  private JPopupMenu actionMenu;
  private JMenuItem newTxnMenu;
  private JMenuItem reconcileMenu;
  private JMenuItem findTxnMenu;
  private JMenuItem findAgainMenu;
  private JMenuItem twoLineMenu;
  private JMenuItem ascendingMenu;
  private JMenuItem printTxnsMenu;

  private JButton onlineButton;
  private JPopupMenu onlineMenu;
  private JMenuItem setupOnlineBankingMenu;
  private JMenuItem showOnlineTxnsMenu;
  private JMenuItem showOnlineMailMenu;
  private JMenuItem deauthenticateMenu;
  private JMenuItem updateOnlineMenu;

  private JMenu sortMenu;
  private JRadioButtonMenuItem sortItems[];
  /**
   * Resource keys for the sort menu labels; index i of this array, of sortItems and of
   * sortFieldIDs all describe the same menu entry.
   */
  private String sortItemKeys[] =
  {
    "sortby_date",
    "sortby_date_entered",
    "sortby_description",
    "sortby_amount",
    "sortby_status",
    "sortby_account",
    "sortby_date_status",
    "sortby_date_amount",
    "sortby_date_check#",
    "sortby_check#",
    "sortby_status_check#"
  };

  // sort field IDs, parallel to sortItemKeys
  private static final int sortFieldIDs[] =
  {
    0,
    1,
    2,
    3,
    4,
    5,
    6,
    7,
    8,
    9,
    12
  };

  // actual UI viewing the work
  private TransactionList txnList;
  private SearchField searchEntry;

  private TxnSearcher searcher = null;
  private EditTxnPanel txnEditor = null;
  private SlidePanel slidePanel;
  private JPanel topBtnPanel;
  /**
   * Computed in setAccount from the currency's decimal places, e.g. 2 decimals gives Math.pow(10,
   * 2) = 100.0, rounded to 100.
   */
  private int centMult;                // 10^( number of digits after decimal )
  private  int numDecimals;            // number after decimal point
  private ReconcilerWindow reconcilerWindow = null;
  private long lastRecordedDate = new Date().getTime();
  /**
   * Kept so find-again can repeat the last search from the FindTxnWindow; stays null until a
   * search is entered, and find-again does nothing until then.
   */
  private TxnSearch lastSearch = null;
  /**
   * Model for the current account's register, rebuilt in each setAccount and shared by the list,
   * the searcher and the editor.
   */
  private AccountRegTxnListModel txnSet = null;
  private boolean twoLines = false;

  /**
   * Constructor
   */
  public CreditCardDetailPanel( PelnoviaGUI mdGUI, RootAccount rootAccount )
  {
    super(mdGUI, rootAccount);

    GridBagLayout gridbag = new GridBagLayout();

    // create visual components
    balanceLabel = new JLabel( "?", SwingConstants.RIGHT );
    searchEntry = new SearchField(mdGUI, this);

    // setup layout
    setLayout( gridbag );

    // The list is created with the initial twoLines value (false); setAccount later applies the
    // saved preference.
    txnList = new TransactionList(mdGUI, rootAccount,
        twoLines, this, 6);
    txnList.setStatusToggleEnabled(true);

    slidePanel = new SlidePanel(txnList);
    ButtonGroup sortByButtonGroup;

    ImageIcon downArrow =
      (ImageIcon)mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/images/down_arrow.gif");

    actionButton = new JButton(mdGUI.getStr("action_menu"));
    actionButton.setIcon(downArrow);
    actionButton.setHorizontalTextPosition(SwingConstants.LEFT);
    actionButton.putClientProperty("JButton.buttonType", "icon");

    actionMenu = new JPopupMenu();
    // Menu items start with placeholder text; setLabels, reached through preferencesUpdated below,
    // fills in the real labels from the resource bundle.
    actionMenu.add(newTxnMenu = new JMenuItem(" "));
    actionMenu.add(reconcileMenu = new JMenuItem(" "));
    actionMenu.add( printTxnsMenu = new JMenuItem( " " ) );
    actionMenu.add( findTxnMenu = new JMenuItem( " " ) );
    actionMenu.add( findAgainMenu = new JMenuItem( " " ) );
    actionMenu.addSeparator();
    actionMenu.add( twoLineMenu = new JCheckBoxMenuItem( " ", twoLines ) );

    actionMenu.add( sortMenu = new JMenu( " " ) );

    onlineButton = new JButton( mdGUI.getStr( "online_menu" ) );
    onlineButton.setHorizontalTextPosition(SwingConstants.LEFT);
    onlineButton.setIcon(downArrow);
    onlineButton.putClientProperty("JButton.buttonType", "icon");

    onlineMenu = new JPopupMenu();
    onlineMenu.add(updateOnlineMenu = new JMenuItem(" "));
    onlineMenu.add(showOnlineTxnsMenu = new JMenuItem(" "));
    onlineMenu.addSeparator();
    onlineMenu.add(setupOnlineBankingMenu = new JMenuItem(" "));
    onlineMenu.add(deauthenticateMenu = new JMenuItem(" "));

    // The button group keeps the sort choices exclusive, so getSortBy finds at most one selected
    // item.
    sortByButtonGroup = new ButtonGroup();
    sortItems = new JRadioButtonMenuItem[ sortItemKeys.length ];
    for ( int i = 0; i < sortItems.length; i++ )
    {
      sortItems[ i ] = new JRadioButtonMenuItem( " ", false );
      sortMenu.add( sortItems[ i ] );
      sortByButtonGroup.add( sortItems[ i ] );
    }
    // The ascending check box is added to the sort submenu after the radio items but not to the
    // button group, so it toggles separately.
    sortMenu.add( ascendingMenu = new JCheckBoxMenuItem( " ", true ) );

    newTxnButton = new JButton( mdGUI.getStr( "new_transaction" ) );

    // setup top panel contains find/search fields and status field
    topBtnPanel = new JPanel( gridbag );
    int x = 0;
    topBtnPanel.add( actionButton, AwtUtil.getConstraints(
        x++, 0, 0, 0, 1, 1, true, true, 2, 0, 2, 2 ) );
    topBtnPanel.add( onlineButton, AwtUtil.getConstraints(
        x++, 0, 0, 0, 1, 1, true, true, 2, 2, 2, 10 ) );
    topBtnPanel.add( newTxnButton, AwtUtil.getConstraints(
        x++, 0, 0, 0, 1, 1, true, true, 2, 0, 2, 10 ) );
    topBtnPanel.add( searchEntry, AwtUtil.getConstraints(
        x++, 0, 0, 0, 1, 1, true, true, 2, 0, 2, 10 ) );
    topBtnPanel.add( Box.createHorizontalStrut( 2 ), AwtUtil.getConstraints(
        x++, 0, 1, 0, 1, 1, true, true) );
    topBtnPanel.add( balanceLabel, AwtUtil.getConstraints(
        x++, 0, 0, 0, 1, 1, true, false ) );

    // Find-again stays disabled until findTransaction has stored a search.
    findAgainMenu.setEnabled( false );

    // add top panel and the transaction list to our panel
    add( topBtnPanel, AwtUtil.getConstraints(
        0, 0, 1, 0, 1, 1, true, true, 2, 10, 2, 10 ) );
    add( slidePanel, AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, true));

    // add keyboard accelerators to the UI
    registerKeyboardAction(this, NEW_TXN_ACTION,
            KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    registerKeyboardAction(this, RECONCILE_ACTION,
            KeyStroke.getKeyStroke(KeyEvent.VK_B, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    registerKeyboardAction(this, FIND_TXN_ACTION,
            KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    registerKeyboardAction(this, FIND_AGAIN_ACTION,
            KeyStroke.getKeyStroke(KeyEvent.VK_G, PelnoviaGUI.ACCELERATOR_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

    newTxnMenu.setMnemonic('n');
    newTxnMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK));
    reconcileMenu.setMnemonic('b');
    reconcileMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, PelnoviaGUI.ACCELERATOR_MASK));
    findTxnMenu.setMnemonic('f');
    findTxnMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK));
    findAgainMenu.setMnemonic('g');
    findAgainMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, PelnoviaGUI.ACCELERATOR_MASK));

    // register ourselves as listener for UI components
    newTxnButton.addActionListener( this );
    actionButton.addActionListener( this );
    onlineButton.addActionListener(this);

    twoLineMenu.addActionListener( this );
    newTxnMenu.addActionListener(this);
    printTxnsMenu.addActionListener( this );
    findTxnMenu.addActionListener( this );
    findAgainMenu.addActionListener( this );

    setupOnlineBankingMenu.addActionListener(this);
    updateOnlineMenu.addActionListener(this);
    showOnlineTxnsMenu.addActionListener(this);
    deauthenticateMenu.addActionListener(this);

    ascendingMenu.addActionListener( this );
    reconcileMenu.addActionListener( this );

    // Runs before any account is set, so updateBalanceLabels returns early here and txnEditor is
    // still null.
    preferencesUpdated();

    for ( int i = 0; i < sortItems.length; i++ )
    {
      sortItems[i].addActionListener(this);
    }

    // Online info belongs to the root account, so this listener is added once per panel instead of
    // per account.
    OnlineInfo onlineInfo = rootAccount.getOnlineInfo();
    onlineInfo.addListener(this);
  }


  /**
   * Reapplies the preferences to the labels, the list and, if one exists, the editor; an editor
   * made later gets preferencesUpdated called in setAccount.
   */
  public void preferencesUpdated()
  {
    super.preferencesUpdated();

    setLabels();
    txnList.preferencesUpdated();
    if (txnEditor != null)
      txnEditor.preferencesUpdated();
  }

  /**
   * Always false here, so this panel reports that it does not show online transactions.
   */
  public boolean showOnlineTxns() {return(false);}


  /**
   * Pulls every visible string from the current resource bundle, so a change of language only
   * needs preferencesUpdated to run again.
   */
  private void setLabels()
  {
    ResourceBundle res = mdGUI.getResources();
    for ( int i = 0; i < sortItems.length; i++ )
      sortItems[ i ].setText( res.getString( sortItemKeys[ i ] ) );
    updateBalanceLabels();

    newTxnButton.setText( res.getString("new_transaction") );
    actionButton.setText( res.getString("action_menu") );
    onlineButton.setText(res.getString("online_menu"));

    twoLineMenu.setText( res.getString( "show_two_lines" ) );
    sortMenu.setText( res.getString( "sort_by" ) );
    newTxnMenu.setText(res.getString("new_transaction"));
    findTxnMenu.setText( res.getString( "find_txn" ) );
    findAgainMenu.setText( res.getString( "find_again" ) );
    reconcileMenu.setText( res.getString( "reconcile" ) );
    printTxnsMenu.setText( res.getString( "print_transactions" ) );

    ascendingMenu.setText( res.getString( "sort_ascending" ) );

    setupOnlineBankingMenu.setText(res.getString("olb_setup"));
    updateOnlineMenu.setText(res.getString("online_update"));
    showOnlineTxnsMenu.setText(res.getString("show_online_txns"));
    deauthenticateMenu.setText(res.getString("clear_all_auth"));

    validate();
  }


  /**
   * Fetches the account represented by this GUI element.
   *
   * @return The account
   */
  public Account getAccount()
  {
    return account;
  }


  /**
   * Sets the account shown by this panel and sets up the GUI
   * according to the current preferences.
   */
  public synchronized void setAccount(Account newAccount)
  {
    setCurrentTransaction(null); // stop viewing any txn, etc.
    if ( account != null )       // stop listening to the OLD account
      account.removeAccountListener( this );
    // Dropping the editor makes getTransactionEditor build a fresh one bound to the new account
    // and model.
    txnEditor = null;

    // set up GUI to look at this account
    searchEntry.setCurrencyType(newAccount.getCurrencyType());
    searchEntry.reset();
    slidePanel.setSlideComponent(null);

    // cache some useful vars
    account      = (CreditCardAccount)newAccount;
    rootAccount = account.getRootAccount();
    currencyType = account.getCurrencyType();
    numDecimals  = currencyType.getDecimalPlaces();
    centMult     = (int)Math.round(Math.pow(10, numDecimals));

    reconcileMenu.setEnabled(account.isRegisterAccount());

    // set up the register and get things visible
    int defaultSort = prefs.getIntSetting("gui.transaction_sort_order",
            0);
    boolean defaultAscending = prefs.getBoolSetting("gui.transaction_sort_ascend", true);
    int sortBy = account.getPreferredSortOrder(defaultSort);
    boolean sortAscending = account.getPreferredSortAscending(defaultAscending);

    setSortKey(sortBy, sortAscending);
    txnSet = new AccountRegTxnListModel(
        account, sortBy, sortAscending, true);
    txnList.setTransactionSet(txnSet);

    // The searcher wraps the same model the list shows, so searchUpdated filters the visible
    // register.
    searcher = new TxnSearcher(txnSet);

    // watch for selection of txns
    txnList.addListSelectionListener(this);
    txnList.showLastItem();

    // set props 4 2 line txns
    twoLines = prefs.getSetting("gui.two_line_transactions", "n").equals("y");
    twoLines = account.getPreferredTwoLines(twoLines);
    txnList.setTwoLineDisplay(twoLines);
    account.setPreferredTwoLines(twoLines);
    twoLineMenu.setSelected(twoLines);

    // register to be notified when the balances for this account change
    account.addAccountListener( this );
    // Also creates the editor at once, since txnEditor was set to null above.
    getTransactionEditor().preferencesUpdated();
  }

  /**
   * Called when being brought on the screen
   */
  public void activate()
  {
    updateOnlineStatus();
    updateBalanceLabels();
    account.getRootAccount().getTransactionSet().addTransactionListener( this );
  }


  /**
   * Return whether we can go away
   */
  public boolean goingAway()
  {
    if (txnEditor != null && !txnEditor.goingAway())
      return(false);
    setCurrentTransaction(null);
    return true;
  }

  /**
   * Called when this panel is eliminated - clean up everything!
   */
  public void goneAway()
  {
    txnList.goneAway();
    txnSet   = null;
    searcher = null;

    if ( reconcilerWindow != null )
      reconcilerWindow.cancelReconciling();

    if (txnEditor != null)
      txnEditor.goneAway();

    rootAccount.getTransactionSet().removeTransactionListener( this );
    if ( account != null )
      account.removeAccountListener( this );
    searchEntry.setCurrencyType( null );
  }

  /**
   * Gets the selected sort order from the sort menu items.
   *
   * @return the sort field ID of the selected item
   */
  private int getSortBy()
  {
    int sortField = 0;
    for ( int i = 0; i < sortItems.length; i++ )
    {
      if ( sortItems[ i ].isSelected() )
      {
        sortField = i;
        break;
      }
    }
    return sortFieldIDs[ sortField ];
  }


  /**
   * Returns early before an account is set. The label shows the balance with currency prefix and
   * suffix; the tooltip adds the cleared balance and the remaining credit.
   */
  public void updateBalanceLabels()
{
  if ( account == null )
    return;
  char dec = prefs.getDecimalChar();
  balanceLabel.setText(mdGUI.getStr("balance") + ": "
                         + currencyType.getPrefix() + ' '
                         + currencyType.format(account.getBalance(), dec) + ' '
                         + currencyType.getSuffix());
  balanceLabel.setToolTipText(
    "<html><body><table><tr><td align=RIGHT>" +
    mdGUI.getStr("balance") + "</td>" +
    "<td align=RIGHT>" +
    currencyType.formatFancy(account.getBalance(), dec) + "</td></tr>" +
    "<tr><td align=RIGHT>" +
    mdGUI.getStr("cleared_balance") + "</td>" +
    "<td align=RIGHT>" +
    currencyType.formatFancy(account.getClearedBalance(), dec) + "</td></tr>" +
    "<tr><td align=RIGHT>" +
    mdGUI.getStr("credit_remaining") + "</td>" +
    "<td align=RIGHT>" +
    currencyType.formatFancy(account.getCreditLimit() + account.getCurrentBalance(),
              dec) + "</td></tr>" +
    "</table></body></html>");
  topBtnPanel.validate();
}

  /**
   * Called when an account has been modified.
   *
   * @param acct The account who is delivering this modification message.
   */
  public void accountModified( Account acct )
  {
    if ( mdGUI.getSuspendRefreshes() )
      return;
    if ( acct != null && acct == account )
    {
      updateOnlineStatus();
      updateBalanceLabels();
      return;
    }
  }

  /**
   * Called when the balance of an account has changed.
   *
   * @param acct The account who is delivering this modification message.
   */
  public void accountBalanceChanged( Account acct )
  {
    updateBalanceLabels();
  }

  
public void accountDeleted(Account parentAccount, Account deletedAccount) {
}
public void accountAdded(Account parentAccount, Account newAccount) {
}
    
  public void onlineInfoModified(OnlineInfo info)
  {
    updateOnlineStatus();
  }

  
  /**
   * The download list item is enabled only when the account has downloaded transactions; update is
   * enabled only when the account has a banking service that supports message set 5.
   */
  protected void updateOnlineStatus() {
    OnlineService olSvc = null;
    if (account != null) {
      olSvc = account.getBankingFI();
      showOnlineTxnsMenu.setEnabled(account.getDownloadedTxns().getTxnCount()>0);
    }
    updateOnlineMenu.setEnabled(olSvc != null && olSvc.supportsMsgSet(5));
  }
  
  
  /**
   * Set the sort key for this list.
   *
   * @param sortField     a sort field ID as listed in sortFieldIDs.
   * @param sortAscending if true the transactions will be sorted in
   *				ascending order, otherwise they will be
   *				sorted in descending order.
   */
  public void setSortKey( int sortField, boolean sortAscending )
  {
    for ( int i = 0; i < sortFieldIDs.length; i++ )
    {
      if ( sortFieldIDs[ i ] == sortField )
      {
        sortField = i;
        break;
      }
    }
    sortItems[ sortField ].setSelected( true );
    ascendingMenu.setSelected( sortAscending );

    account.setPreferredSortOrder( getSortBy() );
    account.setPreferredSortAscending( sortAscending );

    prefs.setSetting( "gui.transaction_sort_order", getSortBy() );
    prefs.setSetting( "gui.transaction_sort_ascend", sortAscending );
  }

  /**
* Sort the account transaction list by the specified key.
*/
  private void sortTransactions( int sort, boolean ascending )
  {
    txnList.sortTransactions( sort, ascending );

    for ( int i = 0; i < sortFieldIDs.length; i++ )
    {
      if ( sortFieldIDs[ i ] == sort )
      {
        sort = i;
        break;
      }
    }
    account.setPreferredSortOrder( getSortBy() );
    account.setPreferredSortAscending( ascending );
  }


  /**
* Sets the current transaction; can be a new or existing txn or null
* Brings up the Edit window and puts up the appropriate transaction in it.
*/
  public boolean setCurrentTransaction( AbstractTxn txn )
  {
    return(setCurrentTransaction(txn, true));
  }


  /**
* Sets the current transaction; can be a new or existing txn or null
* Brings up the Edit window and puts up the appropriate transaction in it.
*/
  public boolean setCurrentTransaction(AbstractTxn txn, boolean requestFocus)
  {
    if (txn == null) {
      if (txnEditor != null && !txnEditor.goingAway())
        return(false);
      slidePanel.hideSlideComponent();
      txnList.unselectAll();
      txnList.requestFocus();
    } else {
      getTransactionEditor();
      AbstractTxn cTxn = txnEditor.getCurrentTransaction();


      // Picking the same saved transaction again (same id, not negative) skips the editor's leave
      // check; a different id, a negative id or an empty editor asks goingAway first.
      if (cTxn==null || cTxn.getTxnId()!=txn.getTxnId() || txn.getTxnId()<0)
        if (!txnEditor.goingAway())
          return(false);
      txnEditor.setCurrentTransaction(txn);
      txnList.setSelectedTransaction(txn);

      slidePanel.showSlideComponent();
      int txnIndex = txnList.getIndexForTransaction(txn);
      if (requestFocus)
        txnEditor.requestFocus();

      // Scrolling is deferred through the event queue so it runs after the list has processed the
      // new selection.
      if (prefs.getBoolSetting("gui.register_follows_txns", true))
        SwingUtilities.invokeLater(new SelIdxRunnable(txnIndex));
    }

    return(true);
  }

  /**
   * Builds the editor on first use for the current account and model and installs it as the slide
   * panel's component; setAccount resets it to null so it is rebuilt for each account.
   */
  private synchronized EditTxnPanel getTransactionEditor()
  {
    if (txnEditor != null)
      return(txnEditor);
    txnEditor = new EditTxnPanel(mdGUI, account, txnSet, this);
    slidePanel.setSlideComponent(txnEditor);
    return(txnEditor);
  }

  // scrolls the transaction list to the given index
  private class SelIdxRunnable implements Runnable
  {
    int idx;

    SelIdxRunnable(int idx)
    {
      this.idx = idx;
    }

    public void run()
    {
      txnList.makeTransactionVisible(idx);
    }
  }


  // listen to anything happening to the current transaction
  public void txnDeleted( AbstractTxn txn ) {}

  /**
   * Creating the next transaction is queued so it runs after the current record event finishes;
   * the preference chooses between a fresh blank transaction and closing the editor.
   */
  public void txnRecorded( AbstractTxn txn )
  {
    SwingUtilities.invokeLater( new Runnable() {
      public void run()
      {
        boolean createNew = prefs.getBoolSetting("gui.new_txn_on_record", true);
        if (createNew)
          createNewTransaction();
        else
          setCurrentTransaction(null);
      }
    } );
    int txnIndex = txnList.getIndexForTransaction( txn );
    // A negative index means the transaction is not in the list, so there is nothing to scroll to.
    if ( txnIndex >= 0 && prefs.getBoolSetting( "gui.register_follows_txns", true ) )
    {
      SwingUtilities.invokeLater(new SelIdxRunnable(txnIndex));
    }
  }

  private AbstractTxn recordingTransaction = null;

  /**
   * Closing is queued rather than done at once so the editor finishes its own cancel handling
   * first.
   */
  public void cancelEdits()
  {
    SwingUtilities.invokeLater( new Runnable() {
      public void run()
      {
        setCurrentTransaction( null );
      }
    } );
  }

  /**
   * Pops the menu directly under its button by using the button height as the y offset.
   */
  private void showActionMenu()
  {
    actionButton.getLocation();
    actionMenu.show( actionButton, 0, actionButton.getHeight());
    actionMenu.requestFocus();
  }

  private void showOnlineMenu()
  {
    onlineButton.getLocation();
    onlineMenu.show(onlineButton, 0, actionButton.getHeight());
    onlineMenu.requestFocus();
  }

  /**
* Indicates that the user has requested that the transactions displayed in
* this list be limited to the ones specified in TxnSearch.
*/
  public void searchUpdated( TxnSearch newSearch )
  {
    if ( searcher == null )
      return;
    searcher.setSearch( newSearch );
  }

  /**
   * The main window's quick search does not apply here: this panel filters through its own
   * search field (searchUpdated).
   */
  public void updateSearch(String text) {
  }


  /**
   * Null action commands become "" so the equals checks below cannot throw. Sources and commands
   * are tested in order, and any source not matched falls through to the sort radio items.
   */
  public void actionPerformed( ActionEvent evt )
  {
    Object obj = evt.getSource();
    String command = evt.getActionCommand();
    if ( command == null )
      command = "";
    if ( obj == newTxnMenu || command.equals(NEW_TXN_ACTION) || obj == newTxnButton )
    {
      createNewTransaction();
    }
    else if ( obj == actionButton )
      showActionMenu();
    else if (obj == onlineButton)
      showOnlineMenu();
    else if (obj == reconcileMenu || command.equals(RECONCILE_ACTION) )
      reconcileAccount();
    else if ( obj == findTxnMenu || command.equals(FIND_TXN_ACTION) )
      findTransaction();
    else if ( obj == findAgainMenu || command.equals(FIND_AGAIN_ACTION) )
      findTransactionAgain();
    else if ( obj == twoLineMenu )
    {
      txnList.setTwoLineDisplay( twoLineMenu.isSelected() );
      account.setPreferredTwoLines( twoLineMenu.isSelected() );
    }
    else if ( obj == printTxnsMenu )
      printRegister();
    else if ( obj == ascendingMenu )
    {
      sortTransactions( getSortBy(), ascendingMenu.isSelected() );
    }
    else if (obj==setupOnlineBankingMenu)
      mdGUI.setupOnlineBanking(this);
    else if (obj==updateOnlineMenu)
      mdGUI.updateOnline(this);
    else if (obj==showOnlineTxnsMenu)
      mdGUI.getOnlineManager().processDownloadedTxns(mainPanel, account, true);
    else if (obj==deauthenticateMenu)
      mdGUI.getOnlineManager().clearAuthenticationCache();
    else
    {
      // -1 marks "no sort item matched", so events from unknown sources are ignored.
      int sortField = -1;
      for ( int i = 0; i < sortItems.length; i++ )
      {
        if ( sortItems[ i ] == obj )
        {
          sortField = sortFieldIDs[ i ];
          break;
        }
      }
      if ( sortField >= 0 )
        sortTransactions( sortField, ascendingMenu.isSelected() );
    }
  }


/**
 * Asks the user for a search and selects the first matching transaction.
 */
private void findTransaction() {
  TxnSearch search = FindTxnWindow.getTxnSearch(mdGUI);
  txnList.requestFocus();
  if (search!=null) {
    lastSearch = search;
    findTransaction(-1, search);
    findAgainMenu.setEnabled(true);
  }
}

/**
 * Continues from the current selection, so repeating it walks forward one match at a time.
 */
private void findTransactionAgain() {
  if (lastSearch==null) return;
  findTransaction(txnList.getSelectedIndex(), lastSearch);
}

/**
 * Scans forward from startIdx + 1 without wrapping, e.g. a selection at 4 checks 5 up to the last
 * row; a null row stops the scan, and no match just beeps.
 */
private void findTransaction(int startIdx, TxnSearch search) {
  int numTxns = txnList.getTransactionCount();
  boolean foundIt = false;
  for (int i=startIdx+1; i<numTxns; i++) {
    AbstractTxn txn = txnList.getTransactionAt(i);
    if (txn==null) break;
    if (search.matches(txn)) {
      txnList.setSelectedTransaction( txn );
      txnList.makeTransactionVisible( txn );
      foundIt = true;
      break;
    }
  }
  if (!foundIt) getToolkit().beep();
}

  /**
* Printing!
*/
private void printRegister() {
  RegisterPrinter printer = new RegisterPrinter( mdGUI,
                txnList.getList(),
                txnList.getHeaderComponent(),
                account.getFullAccountName() );
  printer.doPrintJob();
  repaint();
}

  /**
* Creates a new transaction.
*/
  public void createNewTransaction()
  {
    txnList.unselectAll();

    setCurrentTransaction(new ParentTxn(TxnEditor.lastDate, TxnEditor.lastDate,
        new Date().getTime(), "", account, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED));

  }

  /**
   * Sends focus on to the transaction list, with a check in case the list does not exist yet.
   */
  public void requestFocus() {
    super.requestFocus();
    if (txnList!=null)
      txnList.requestFocus();
  }


  /**
   * If a reconcile window is still active it is brought forward; otherwise the pre-reconcile
   * window collects the ending balance, date and recursive flag, and a cancel there opens nothing.
   */
  private void reconcileAccount()
  {
    if ( reconcilerWindow != null && reconcilerWindow.isActive() )
    {
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
    }
    else
    {
      reconcilerWindow = null;
      PreReconcilerWindow preRecWin = new PreReconcilerWindow(mdGUI, this, account, true);
      preRecWin.setVisible( true );
      if ( preRecWin.wasCancelled() )
        return;
      reconcilerWindow = new ReconcilerWindow(mdGUI, account,
                preRecWin.getEndBalance(),
                preRecWin.getRecursive(),
                preRecWin.getAsOfDate(),
                                              this);
      reconcilerWindow.setVisible( true );
    }
  }

    /**
* called when the selection in the transaction list is changed
*/
  public void valueChanged(ListSelectionEvent evt) {
    // Ignores intermediate drag events and empty selections; passes false so focus stays in the
    // list while the editor follows the selection.
    if (!evt.getValueIsAdjusting()) {
      AbstractTxn txn = txnList.getSelectedTransaction();
      if (txn != null) {
        setCurrentTransaction(txn, false);
      }
    }
  }

  // interface TransactionListener
  public void transactionRemoved(AbstractTxn t) {
    // The balance is refreshed first; then the editor is closed only when it holds a transaction
    // with the removed transaction's id.
    updateBalanceLabels();
    if (t==recordingTransaction) return;
    if (txnEditor!=null) {
      AbstractTxn txn  = txnEditor.getCurrentTransaction();
      if (txn!=null && txn.getTxnId() == t.getTxnId())
        setCurrentTransaction(null);
    }
  }
  public void transactionAdded(AbstractTxn t) {
    updateBalanceLabels();
    // Handled as a modification so the editor also sees new transactions.
    transactionModified(t);
  }
  public void transactionModified(AbstractTxn t) {
    updateBalanceLabels();
    if (txnEditor!=null)
      txnEditor.transactionUpdated(t);
  }
  }
