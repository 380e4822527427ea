/*
 * Shows one account's register: a slide panel holds the transaction list, and an editor panel
 * slides in over it for the selected or new transaction, under a toolbar with action and online
 * pop-up menus, a search field and a balance label. setAccount must run before most other calls,
 * because it stores the account, currency, list model and searcher that the handlers read. List
 * selection, keyboard shortcuts, menu items and buttons arrive in valueChanged or actionPerformed.
 * Changes of the current transaction pass through setCurrentTransaction, which asks the editor to
 * give up its transaction before switching. Account, transaction and online-info events refresh
 * the balance label, the online menu and the editor, and goneAway detaches listeners and drops the
 * model.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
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
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BankAccountDetailPanel
  extends AccountDetailPanel
  implements AccountListener, ListSelectionListener, EditTransactionListener, TransactionListener,
               ActionListener, TransactionSortListener, SearchListener, OnlineInfoListener {

  /**
   * Action command strings given to registerKeyboardAction; actionPerformed matches them through
   * getActionCommand, because for those keystrokes the event source is not one of the menu items
   * or buttons.
   */
  private static final String RECONCILE_ACTION = "reconcile";
  private static final String NEW_TXN_ACTION = "new_txn";
  private static final String FIND_TXN_ACTION = "find_txn";
  private static final String FIND_AGAIN_ACTION = "find_again";

  private SlidePanel            slidePanel;
  private Account               account;
  private CurrencyType          currencyType;
  private JLabel                balanceLabel;

  private JButton               newTxnButton;
  private JButton               actionButton;
  private JPopupMenu            actionMenu;
  private JMenuItem             newTxnMenu;
  private JMenuItem             reconcileMenu;
  private JMenuItem             printChksMenu;
  private JMenuItem             printRegisterMenu;
  private JMenuItem             findTxnMenu;
  private JMenuItem             findAgainMenu;
  private JMenuItem             twoLineMenu;
  private JMenuItem             ascendingMenu;

  private JButton               onlineButton;
  private JPopupMenu            onlineMenu;
  private JMenuItem             setupOnlineBankingMenu;
  private JMenuItem             setupOnlineBillpayMenu;
  private JMenuItem             showOnlineBillsMenu;
  private JMenuItem             showOnlineTxnsMenu;
  private JMenuItem             deauthenticateMenu;
  private JMenuItem             showOnlineMailMenu;
  private JMenuItem             updateOnlineMenu;

  private JMenu                 sortMenu;

  /**
   * Only the starting value for the constructor's list and check box; setAccount replaces it from
   * the global setting and the account's own preference.
   */
  private boolean               twoLines = false;

  private JRadioButtonMenuItem  sortItems[];
  /**
   * Resource keys for the sort menu labels; index i here pairs with sortFieldIDs[i] and
   * sortItems[i], so the arrays must keep the same length and order.
   */
  private String  sortItemKeys[] = {
    "sortby_date", "sortby_date_entered", "sortby_description", "sortby_amount", "sortby_status", "sortby_account",
    "sortby_date_status", "sortby_date_amount",  "sortby_date_check#",
    "sortby_check#", "sortby_status_check#"
  };
  /**
   * Sort field code for the sort menu item at the same index; codes are not the indexes, e.g. the
   * eleventh item ("sortby_status_check#") maps to 12, not 10.
   */
  private static final int    sortFieldIDs[] = {
    0, 1, 2, 3,
    4, 5, 6, 7,
    8, 9, 12
  };

  private TransactionList       txnList;
  private SearchField           searchEntry;
  private TxnSearcher           searcher = null;
  private EditTxnPanel          txnEditor = null;
  private JPanel                topBtnPanel;

  /**
   * Set in setAccount from the currency: 2 decimal places give centMult 100, 0 places give 1.
   */
  private int                   centMult, numDecimals;

  private ReconcilerWindow      reconcilerWindow = null;

  private long                  lastRecordedDate = new Date().getTime();
  /**
   * Search from the last find dialog that returned one, reused by find-again; null until then, in
   * which case find-again does nothing.
   */
  private TxnSearch             lastSearch = null;

  /**
   * Built per account in setAccount; null before that and after goneAway, when searcher is null
   * too and searchUpdated does nothing.
   */
  private AccountRegTxnListModel txnSet = null;

  /**
   * Builds every widget with placeholder " " labels, which preferencesUpdated then fills through
   * setLabels; no account is set yet, so balance and online state wait for setAccount or activate.
   */
  public BankAccountDetailPanel(PelnoviaGUI mdGUI, RootAccount rootAccount) {
    super(mdGUI, rootAccount);
    GridBagLayout gridbag = new GridBagLayout();
    // "?" stays until updateBalanceLabels runs with an account set.
    balanceLabel = new JLabel("?", JLabel.RIGHT);
    searchEntry = new SearchField(mdGUI, this);

    /***** Layout *********/
    setLayout(gridbag);

    /***** Transaction List *********/
    txnList = new TransactionList(mdGUI, rootAccount, twoLines, this, 0);
    txnList.setStatusToggleEnabled(true);
    slidePanel = new SlidePanel(txnList);

    /***** Action Menu *********/
    ImageIcon downArrow = (ImageIcon)mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/images/down_arrow.gif");

    actionButton = new JButton(mdGUI.getStr("action_menu"));
    actionButton.setHorizontalTextPosition(JButton.LEFT);
    actionButton.setIcon(downArrow);
    actionButton.putClientProperty("JButton.buttonType", "icon");
    actionMenu = new JPopupMenu();
    // Each single-space text is a placeholder replaced by a resource string in setLabels.
    actionMenu.add(newTxnMenu = new JMenuItem(" "));
    actionMenu.add(reconcileMenu = new JMenuItem(" "));
    actionMenu.add(printChksMenu = new JMenuItem(" "));
    actionMenu.add(printRegisterMenu = new JMenuItem(" "));
    actionMenu.add(findTxnMenu = new JMenuItem(" "));
    actionMenu.add(findAgainMenu = new JMenuItem(" "));
    actionMenu.addSeparator();
    actionMenu.add(twoLineMenu = new JCheckBoxMenuItem(" ", twoLines));
    actionMenu.add(sortMenu = new JMenu(" "));
    // The button group keeps the sort radio items mutually exclusive, so getSortBy finds at most
    // one selected item.
    ButtonGroup sortByButtonGroup = new ButtonGroup();
    sortItems = new JRadioButtonMenuItem[sortItemKeys.length];
    for (int i = 0; i < sortItems.length; i++) {
      sortItems[i] = new JRadioButtonMenuItem(" ", false);
      sortMenu.add(sortItems[i]);
      sortByButtonGroup.add(sortItems[i]);
    }
    sortMenu.add(ascendingMenu = new JCheckBoxMenuItem(" ", true));

    /***** Online Menu *********/
    onlineButton = new JButton(mdGUI.getStr("online_menu"));
    onlineButton.setHorizontalTextPosition(JButton.LEFT);
    onlineButton.setIcon(downArrow);
    onlineButton.putClientProperty("JButton.buttonType", "icon");
    onlineMenu = new JPopupMenu();
    onlineMenu.add(updateOnlineMenu = new JMenuItem(" "));
    onlineMenu.add(showOnlineTxnsMenu = new JMenuItem(" "));
    onlineMenu.add(showOnlineBillsMenu = new JMenuItem(" "));
    onlineMenu.addSeparator();
    onlineMenu.add(setupOnlineBankingMenu = new JMenuItem(" "));
    onlineMenu.add(setupOnlineBillpayMenu = new JMenuItem(" "));
    onlineMenu.add(deauthenticateMenu = new JMenuItem(" "));

    /***** Top Button Panel *********/
    newTxnButton = new JButton(mdGUI.getStr("new_transaction"));

    topBtnPanel = new JPanel(gridbag);

    int x = 0;
    // Columns come from incrementing x; the strut in column 4 is the only cell given 1f where the
    // others get 0f, so it takes the spare width and pushes balanceLabel to the right.
    topBtnPanel.add(actionButton, AwtUtil.getConstraints(x++, 0, 0f, 0f, 1, 1, true, true, 2, 0, 2, 2));
    topBtnPanel.add(onlineButton, AwtUtil.getConstraints(x++, 0, 0f, 0f, 1, 1, true, true, 2, 2, 2, 10));
    topBtnPanel.add(newTxnButton, AwtUtil.getConstraints(x++, 0, 0f, 0f, 1, 1, true, true, 2, 0, 2, 10));
    topBtnPanel.add(searchEntry, AwtUtil.getConstraints(x++, 0, 0f, 0f, 1, 1, true, true, 2, 0, 2, 10));
    topBtnPanel.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(x++, 0, 1f, 0f, 1, 1, true, true));
    topBtnPanel.add(balanceLabel, AwtUtil.getConstraints(x++, 0, 0f, 0f, 1, 1, true, false));
    add(topBtnPanel, AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true, 2, 10, 2, 10));

    /***** Transaction Area *********/
    add(slidePanel, AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, true));

    /***** Action Keys *********/
    registerKeyboardAction(this, NEW_TXN_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // These panel-level keystrokes fire WHEN_IN_FOCUSED_WINDOW, so they work while any component
    // in the window has focus, not only when the menu is open.
    registerKeyboardAction(this, RECONCILE_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_B, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    registerKeyboardAction(this, FIND_TXN_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    registerKeyboardAction(this, FIND_AGAIN_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_G, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

    /***** Menu Keys *********/
    newTxnMenu.setMnemonic('n');
    // Menu accelerators repeat the panel-level keystrokes; both paths reach the same branch of
    // actionPerformed.
    newTxnMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK));
    reconcileMenu.setMnemonic('b');
    reconcileMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, PelnoviaGUI.ACCELERATOR_MASK));
    findTxnMenu.setMnemonic('f');
    findTxnMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK));
    findAgainMenu.setMnemonic('g');
    findAgainMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, PelnoviaGUI.ACCELERATOR_MASK));

    /***** Listeners *********/

    newTxnButton.addActionListener(this);
    // Every button and menu item reports to this panel's actionPerformed, which tells them apart
    // by comparing the event source.
    actionButton.addActionListener(this);
    onlineButton.addActionListener(this);
    twoLineMenu.addActionListener(this);
    newTxnMenu.addActionListener(this);
    printChksMenu.addActionListener(this);
    printRegisterMenu.addActionListener(this);
    findTxnMenu.addActionListener(this);
    findAgainMenu.addActionListener(this);
    ascendingMenu.addActionListener(this);
    setupOnlineBankingMenu.addActionListener(this);
    setupOnlineBillpayMenu.addActionListener(this);
    showOnlineBillsMenu.addActionListener(this);
    updateOnlineMenu.addActionListener(this);
    showOnlineTxnsMenu.addActionListener(this);
    deauthenticateMenu.addActionListener(this);
    reconcileMenu.addActionListener(this);

    /***** Display Settings *********/
    preferencesUpdated();
    // Sort items get their listeners after preferencesUpdated has given them their text.
    for (int i = 0; i < sortItems.length; i++) {
      sortItems[i].addActionListener(this);
    }

    /***** Global Listeners *********/
    rootAccount.getOnlineInfo().addListener(this);
  }

  /**
   * Reapplies localized labels and passes the change on to the list, and to the editor only once
   * it has been created.
   */
  public void preferencesUpdated() {
    super.preferencesUpdated();
    setLabels();
    txnList.preferencesUpdated();
    if (txnEditor != null) {
      txnEditor.preferencesUpdated();
    }
  }

  /**
   * Reads each label from the resource bundle, where a missing key makes getString throw
   * MissingResourceException; validate re-lays out the panel because label widths change with the
   * text.
   */
  private void setLabels() {
    ResourceBundle res = mdGUI.getResources();
    for (int i = 0; i < sortItems.length; i++) {
      sortItems[i].setText(res.getString(sortItemKeys[i]));
    }
    updateBalanceLabels();
    newTxnButton.setText(res.getString("new_transaction"));
    actionButton.setText(res.getString("action_menu"));
    onlineButton.setText(res.getString("online_menu"));
    twoLineMenu.setText(res.getString("show_two_lines"));
    sortMenu.setText(res.getString("sort_by"));
    newTxnMenu.setText(res.getString("new_transaction"));
    printChksMenu.setText(res.getString("print_checks"));
    printRegisterMenu.setText(res.getString("print_transactions"));
    findTxnMenu.setText(res.getString("find_txn"));
    findAgainMenu.setText(res.getString("find_again"));
    reconcileMenu.setText(res.getString("reconcile"));
    ascendingMenu.setText(res.getString("sort_ascending"));

    setupOnlineBankingMenu.setText(res.getString("olb_setup"));
    setupOnlineBillpayMenu.setText(res.getString("olbp_setup"));
    showOnlineBillsMenu.setText(res.getString("show_onlbs"));
    updateOnlineMenu.setText(res.getString("online_update"));
    showOnlineTxnsMenu.setText(res.getString("show_online_txns"));
    deauthenticateMenu.setText(res.getString("clear_all_auth"));

    validate();
  }

  public Account getAccount() {
    return account;
  }

  /**
   * Order matters: the current transaction is cleared while the old editor still exists, the old
   * account's listener is removed, and the editor is dropped so getTransactionEditor at the end
   * builds one bound to the new account and model. newAccount must not be null, since it is
   * dereferenced at once.
   */
  public synchronized void setAccount(Account newAccount) {
    // remove listeners from old account
    setCurrentTransaction(null);
    if (account != null) {
      account.removeAccountListener(this);
    }

    txnEditor = null;
    searchEntry.setCurrencyType(newAccount.getCurrencyType());
    searchEntry.reset();

    // Detaches the old editor from the slide panel so it cannot reappear for the new account.
    slidePanel.setSlideComponent(null);

    account = newAccount;
    rootAccount = account.getRootAccount();
    currencyType = account.getCurrencyType();
    numDecimals = currencyType.getDecimalPlaces();
    // Math.pow returns a double, so it is rounded before the int cast: 2 decimal places give
    // 100.0, stored as 100.
    centMult = (int) Math.round(Math.pow(10, numDecimals));

    // set up the new account listeners
    rootAccount.getTransactionSet().addTransactionListener(this);
    // Reconcile and check printing are offered only for register accounts.
    reconcileMenu.setEnabled(account.isRegisterAccount());
    printChksMenu.setEnabled(account.isRegisterAccount());

    // set up the new account's transaction set
    int defaultSort = prefs.getIntSetting("gui.transaction_sort_order", 0);
    // Global settings are only the fallback; the account's stored preference wins when it has one.
    boolean defaultAscending = prefs.getBoolSetting("gui.transaction_sort_ascend", true);
    int sortBy = account.getPreferredSortOrder(defaultSort);
    boolean sortAscending = account.getPreferredSortAscending(defaultAscending);
    // setSortKey selects the matching menu item and writes the choice to the account and global
    // prefs before the model is built with the same sort values.
    setSortKey(sortBy, sortAscending);
    txnSet = new AccountRegTxnListModel(account, sortBy, sortAscending, true);
    searcher = new TxnSearcher(txnSet);
    txnList.setTransactionSet(txnSet);
    txnList.addListSelectionListener(this);
    // A freshly loaded register opens scrolled to its last item.
    txnList.showLastItem();

    // read the two-line display setting from the prefs and the account
    twoLines = prefs.getSetting("gui.two_line_transactions", "n").equals("y");
    // The account's own preference overrides the global setting, and the result is then written
    // back to the account.
    twoLines = account.getPreferredTwoLines(twoLines);
    txnList.setTwoLineDisplay(twoLines);
    account.setPreferredTwoLines(twoLines);
    twoLineMenu.setSelected(twoLines);

    account.addAccountListener(this);
    // Creates the editor for the new account and model and gives it the current preferences.
    getTransactionEditor().preferencesUpdated();
  }

  /**
   * Refreshes online menu state and balances, and registers for transaction events again, because
   * goneAway removes that listener.
   */
  public void activate() {
    updateOnlineStatus();
    updateBalanceLabels();
    rootAccount.getTransactionSet().addTransactionListener(this);
  }

  /**
   * Lets the editor veto leaving: when its goingAway returns false, nothing changes and false is
   * returned; otherwise the current transaction is cleared.
   */
  public boolean goingAway() {
    if (txnEditor != null) {
      if (!txnEditor.goingAway()) {
        return false;
      }
    }
    setCurrentTransaction(null);
    return true;
  }

  /**
   * Drops the model and searcher, so later searchUpdated calls return early, cancels any open
   * reconciliation and detaches the transaction and account listeners.
   */
  public void goneAway() {
    txnList.goneAway();
    txnSet = null;
    searcher = null;
    if (reconcilerWindow != null) {
      reconcilerWindow.cancelReconciling();
    }
    if (txnEditor != null) {
      txnEditor.goneAway();
    }

    rootAccount.getTransactionSet().removeTransactionListener(this);
    if (account != null) {
      account.removeAccountListener(this);
    }
    searchEntry.setCurrencyType(null);
  }

  /**
   * Returns the code of the first selected sort item, or 0 when none is selected; e.g. with the
   * eleventh item selected it returns 12.
   */
  private int getSortBy() {
    int sortField = 0;
    for (int i = 0; i < sortItems.length; i++) {
      if (sortItems[i].isSelected()) {
        sortField = sortFieldIDs[i];
        break;
      }
    }
    return sortField;
  }


  /****************************** Balance ************************************/

  public void updateBalanceLabels() {
    // Returns early while no account is set, as when setLabels runs from the constructor.
    if (account == null) return;
    char dec = prefs.getDecimalChar();
    // Plain text shows prefix, formatted balance and suffix separated by spaces.
    balanceLabel.setText(mdGUI.getStr("balance")
                + ": " + currencyType.getPrefix() 
                + ' ' + currencyType.format(account.getBalance(), dec)
                + ' ' + currencyType.getSuffix());

    // The tooltip is an HTML table whose rows always hold the balance, cleared and current
    // balances; online ledger and available rows are added only when the account has them, each
    // with a third cell for the date.
    StringBuffer sb = new StringBuffer();
sb.append("<html><body><table>");
sb.append("<tr><td align=RIGHT>");
sb.append(mdGUI.getStr("balance"));
sb.append(":</td>");
sb.append("<td align=RIGHT>");
sb.append(currencyType.formatFancy(account.getBalance(), dec));
sb.append("</td></tr>");

sb.append("<tr><td align=RIGHT>");
sb.append(mdGUI.getStr("cleared_balance"));
sb.append(":</td>");
sb.append("<td align=RIGHT>");
sb.append(currencyType.formatFancy(account.getClearedBalance(), dec));
sb.append("</td></tr>");

sb.append("<tr><td align=RIGHT>");
sb.append(mdGUI.getStr("rec_curr_bal"));
sb.append(":</td>");
sb.append("<td align=RIGHT>");
sb.append(currencyType.formatFancy(account.getCurrentBalance(), dec));
sb.append("</td></tr>");

if(account.hasOnlineLedgerBalance()) {
sb.append("<tr><td align=RIGHT>");
sb.append(mdGUI.getStr("ol_ledger_bal"));
sb.append(":</td>");
sb.append("<td align=RIGHT>");
sb.append(currencyType.formatFancy(account.getOnlineLedgerBalance(), dec));
sb.append("</td><td>");
// The stored balance date is a long of milliseconds, wrapped in a Date for the short date
// formatter.
sb.append(prefs.getShortDateFormatter().format(new Date(account.getOnlineLedgerBalanceDate())));
sb.append("</td></tr>");
}
if(account.hasOnlineAvailBalance()) {
sb.append("<tr><td align=RIGHT>");
sb.append(mdGUI.getStr("ol_avail_bal"));
sb.append(":</td>");
sb.append("<td align=RIGHT>");
sb.append(currencyType.formatFancy(account.getOnlineAvailBalance(), dec));
sb.append("</td><td>");
sb.append(prefs.getShortDateFormatter().format(new Date(account.getOnlineAvailBalanceDate())));
sb.append("</td></tr>");
}
sb.append("</table></body></html>");

balanceLabel.setToolTipText(sb.toString());
    // Re-lays out the toolbar because the label text, and so its width, may have changed.
    topBtnPanel.validate();
  }


  /****************************** Account Listeners **************************/

  public void accountModified(Account acct) {
    //don't modify our local vars
    //or do anything when we are in the middle
    //of multiple updates
    if(mdGUI.getSuspendRefreshes()) {
      return;
    }

    // Events for any other account, or with a null account, are ignored.
    if (acct == null || acct != account) {
      return;
    }
    updateOnlineStatus();
    updateBalanceLabels();
  }

  /**
   * Refreshes on every balance event, without checking the account or the refresh-suspend flag.
   */
  public void accountBalanceChanged(Account acct) {
    updateBalanceLabels();
  }

  public void accountDeleted(Account parentAccount, Account deletedAccount) {}

  public void accountAdded(Account parentAccount, Account newAccount) {}

  /**
   * When the online info updates, refresh the state of the online menu.
   */
  public void onlineInfoModified(OnlineInfo olInfo) {
    updateOnlineStatus();
  }

  /**
   * With no banking service, or one that does not support message set 4, update stays disabled;
   * with no account set, only the update item is changed.
   */
  protected void updateOnlineStatus() {
    OnlineService olSvc = null;
    if (this.account != null) {
      olSvc = account.getBankingFI();
      // Showing downloaded transactions is offered only when at least one was downloaded.
      showOnlineTxnsMenu.setEnabled(account.getDownloadedTxns().getTxnCount() > 0);
    }
    updateOnlineMenu.setEnabled(olSvc != null && olSvc.supportsMsgSet(4));
    if (this.account != null) {
      olSvc = account.getBillPayFI();
      // Bills are shown only when a bill-pay service exists and supports message set 9.
      final boolean billpayEnabled = olSvc != null && olSvc.supportsMsgSet(9);
      showOnlineBillsMenu.setEnabled(billpayEnabled);
    }
  }

  /**
   * Selects the item whose code equals sortField; when no code matches, the earlier selection
   * stays and getSortBy reports that one. The result is stored on the account and in global prefs,
   * but the list itself is not re-sorted here.
   */
  public void setSortKey(int sortField, boolean sortAscending) {
    for (int i = 0; i < sortFieldIDs.length; i++) {
      if (sortFieldIDs[i] == sortField) {
        sortItems[i].setSelected(true);
      }
    }
    ascendingMenu.setSelected(sortAscending);
    account.setPreferredSortOrder(getSortBy());
    account.setPreferredSortAscending(sortAscending);

    // set user settings to last sort order used
    prefs.setSetting("gui.transaction_sort_order", getSortBy());
    prefs.setSetting("gui.transaction_sort_ascend", sortAscending);
  }

  /**
   * Re-sorts the list, then syncs the radio item and the account's stored preference; unlike
   * setSortKey it leaves the global prefs untouched.
   */
  private void sortTransactions(int sortField, boolean ascending) {
    txnList.sortTransactions(sortField, ascending);
    for (int i = 0; i < sortFieldIDs.length; i++) {
      if (sortFieldIDs[i] == sortField) {
        sortItems[i].setSelected(true);
        break;
      }
    }
    account.setPreferredSortOrder(getSortBy());
    account.setPreferredSortAscending(ascending);
  }


  /****************************** Transactions *******************************/


  public boolean setCurrentTransaction(AbstractTxn txn) {
    // Moves focus to the editor by default.
    return setCurrentTransaction(txn, true);
  }

  /**
   * Returns false when the editor refuses to give up its transaction, leaving the display
   * unchanged. With null it hides the editor, clears the selection and focuses the list.
   */
  public boolean setCurrentTransaction(AbstractTxn txn, boolean requestFocus) {
    if(txn == null) {
      if (txnEditor != null && !txnEditor.goingAway()) {
        return false;
      }
      slidePanel.hideSlideComponent();
      txnList.unselectAll();
      txnList.requestFocus();
    } else {
      getTransactionEditor();
      AbstractTxn cTxn = txnEditor.getCurrentTransaction();
      // The editor is asked to let go unless it already shows a transaction with the same id; a
      // negative id always leads to that check.
      if ((cTxn == null || cTxn.getTxnId() != txn.getTxnId() || txn.getTxnId() < 0) && !txnEditor.goingAway()) {
        return false;
      }
      // remember the last visible row
      int lastVisIdx = txnList.getList().getLastVisibleIndex();
      // lastVisIdx was read before the editor slides in, since showing it may change the list's
      // visible rows.
      txnEditor.setCurrentTransaction(txn);
      txnList.setSelectedTransaction(txn);
      slidePanel.showSlideComponent();
      // Can be negative, as the check in txnRecorded allows for; it is passed on to SelIdxRunnable
      // as is.
      int txnIndex = txnList.getIndexForTransaction(txn);

      if (requestFocus) {
        txnEditor.requestFocus();
      }
      // scroll to the item that was previously visible
      if (lastVisIdx >= 0)
        txnList.getList().ensureIndexIsVisible(lastVisIdx);
      // scroll to the item according to the preferred behavior
      if (prefs.getBoolSetting("gui.register_follows_txns", true))
        SwingUtilities.invokeLater(new SelIdxRunnable(txnIndex));
      else
        SwingUtilities.invokeLater(new SelIdxRunnable(lastVisIdx));
    }
    return true;
  }

  /**
   * Carries a list index into a deferred call so scrolling happens after queued events, including
   * the layout from showing the editor.
   */
  private class SelIdxRunnable
          implements Runnable {
    int idx;

    SelIdxRunnable(int idx) {
      this.idx = idx;
    }

    public void run() {
      txnList.makeTransactionVisible(idx);
    }
  }

  /**
   * Creates the editor lazily from the current account and model, so it must follow setAccount;
   * synchronized like setAccount, which sets txnEditor to null.
   */
  private synchronized EditTxnPanel getTransactionEditor() {
    if (txnEditor != null) {
      return txnEditor;
    }
    txnEditor = new EditTxnPanel(mdGUI, account, txnSet, this);
    slidePanel.setSlideComponent(txnEditor);
    return txnEditor;
  }

  public void txnDeleted(AbstractTxn txn) {}

  /**
   * Queues two tasks that run in order: first the editor moves to a new transaction or is cleared,
   * depending on the preference, then the recorded row is scrolled into view when the register
   * follows transactions.
   */
  public void txnRecorded(final AbstractTxn txn) {
    if(Main.DEBUG) System.err.println("txn recorded: "+txn);
    // move focus to the new transaction entry
    SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                if (prefs.getBoolSetting("gui.new_txn_on_record", true)) {
                  createNewTransaction();
                }
                else {
                  setCurrentTransaction(null);
                }
              }
            }
    );

    // make the recorded transaction visible
    int txnIndex = txnList.getIndexForTransaction(txn);
    if (txnIndex >= 0 && prefs.getBoolSetting("gui.register_follows_txns", true))
      SwingUtilities.invokeLater(new SelIdxRunnable(txnIndex));
  }

  private AbstractTxn recordingTransaction = null;

  /**
   * Deferred so the editor is cleared after the current event has finished.
   */
  public void cancelEdits() {
    SwingUtilities.invokeLater(
            new Runnable() {
              public void run() {
                setCurrentTransaction(null);
              }
            }
    );
  }


  /****************************** Action Menu ********************************/

  private void showActionMenu() {
    actionButton.getLocation();
    // Opens the menu under the button, at its left edge and one button height down.
    actionMenu.show(actionButton, 0, actionButton.getHeight());
    actionMenu.requestFocus();
  }

  private void showOnlineMenu() {
    onlineButton.getLocationOnScreen();
    onlineMenu.show(onlineButton, 0, onlineButton.getHeight());
    onlineMenu.requestFocus();
  }


  /****************************** Search *************************************/

  /**
   * filter the transaction list
   */
  public void searchUpdated(TxnSearch newSearch) {
    // No searcher exists before setAccount or after goneAway.
    if (searcher == null) {
      return;
    }
    searcher.setSearch(newSearch);
  }

  /**
   * The main window's quick search does not apply here: this panel filters through its own
   * search field (searchUpdated).
   */
  public void updateSearch(String text) {
  }


  /****************************** Actions ************************************/

  public void actionPerformed(ActionEvent evt) {
    // A null command is replaced by "" so the equals checks below cannot throw; keystrokes match
    // by command, buttons and menu items by source.
    Object obj = evt.getSource();
    String command = evt.getActionCommand();
    if (command == null) {
      command = "";
    }
    if (obj == newTxnMenu
            || command.equals(NEW_TXN_ACTION)
            || obj == newTxnButton) {
      createNewTransaction();
    } else if (obj == actionButton) {
      showActionMenu();
    } else if (obj == onlineButton) {
      showOnlineMenu();
    } else if (obj == reconcileMenu
            || command.equals(RECONCILE_ACTION)) {
      reconcileAccount();
    } else if (obj == printChksMenu) {
      // The current transaction is cleared before the print window opens.
      setCurrentTransaction(null);
      mdGUI.showPrintChecksWindow(AwtUtil.getFrame(this), account);
    } else if (obj == printRegisterMenu) {
      printRegister();
    } else if (obj == findTxnMenu
            || command.equals(FIND_TXN_ACTION)) {
      findTransaction();
    } else if (obj == findAgainMenu
            || command.equals(FIND_AGAIN_ACTION)) {
      findTransactionAgain();
    } else if (obj == twoLineMenu) {
      // The two-line choice goes to the list and the account, not to the global prefs.
      txnList.setTwoLineDisplay(twoLineMenu.isSelected());
      account.setPreferredTwoLines(twoLineMenu.isSelected());
    } else if (obj == ascendingMenu) {
      // Toggling ascending re-sorts by the currently selected field.
      sortTransactions(getSortBy(), ascendingMenu.isSelected());
    } else if (obj == setupOnlineBankingMenu) {
      mdGUI.setupOnlineBanking(this);
    } else if (obj == setupOnlineBillpayMenu) {
      mdGUI.setupOnlineBillpay(this);
    } else if (obj == showOnlineBillsMenu) {
      mdGUI.showOnlineBills(this);
    } else if (obj == updateOnlineMenu) {
      mdGUI.updateOnline(this);
    } else if (obj == showOnlineTxnsMenu) {
      mdGUI.getOnlineManager().processDownloadedTxns(mainPanel, this.account, true);
    } else if (obj == deauthenticateMenu) {
      mdGUI.getOnlineManager().clearAuthenticationCache();
    } else {
      // Remaining sources are looked up among the sort items; -1 means none matched, and the event
      // is ignored.
      int sortField = -1;
      for (int i = 0; i < sortItems.length; i++) {
        if (sortItems[i] == obj) {
          sortField = sortFieldIDs[i];
          break;
        }
      }
      if (sortField >= 0) {
        sortTransactions(sortField, ascendingMenu.isSelected());
      }
    }
  }

  public boolean showOnlineTxns() {
    return false;
  }

  /**
   * Creates a new, empty transaction and opens it in the editor
   */
  public void createNewTransaction() {
    // select nothing
    txnList.unselectAll();

    // set the current transaction to the default transaction
    setCurrentTransaction(new ParentTxn(TxnEditor.lastDate, TxnEditor.lastDate,
            new Date().getTime(), "", account, "", "", -1L, AbstractTxn.STATUS_UNRECONCILED));
  }

  /**
   * txnList is checked because it is null until the constructor assigns it.
   */
  public void requestFocus() {
    super.requestFocus();
    if (txnList != null) {
      txnList.requestFocus();
    }
  }


  /****************************** Print **************************************/

  private void printRegister() {
    // Prints the list with its header, titled with the account's full name, then repaints the
    // panel.
    RegisterPrinter printer = new RegisterPrinter(mdGUI, txnList.getList(),
            txnList.getHeaderComponent(), account.getFullAccountName());

    printer.doPrintJob();
    repaint();
  }


  /****************************** Find ***************************************/

  private void findTransaction() {
    // Focus goes back to the list either way; a null search leaves lastSearch and the find-again
    // item unchanged.
    TxnSearch search = FindTxnWindow.getTxnSearch(mdGUI);
    txnList.requestFocus();
    if (search != null) {
      lastSearch = search;
      // Starting from -1 makes the scan begin at index 0.
      findTransaction(-1, search);
      findAgainMenu.setEnabled(true);
    }
  }

  private void findTransactionAgain() {
    if (lastSearch == null) {
      return;
    }
    // Starts after the selected row so the current match is skipped; there is no wrap-around, so
    // matches above it are not found.
    findTransaction(txnList.getSelectedIndex(), lastSearch);
  }

  private void findTransaction(int startIdx, TxnSearch search) {
    int numTxns = txnList.getTransactionCount();
    boolean foundIt = false;
    // Scans forward from startIdx + 1, e.g. startIdx 4 checks indexes 5 to numTxns - 1, and
    // selects and shows the first match.
    for (int i = startIdx + 1; i < numTxns; i++) {
      AbstractTxn txn = txnList.getTransactionAt(i);
      if (txn == null) {  // stop at a null element in the txn list
        break;
      }
      if (search.matches(txn)) {
        txnList.setSelectedTransaction(txn);
        txnList.makeTransactionVisible(txn);
        foundIt = true;
        break;
      }
    }
    if (!foundIt) {
      // A beep is the only signal that nothing matched.
      getToolkit().beep();
    }
  }


  /****************************** Reconcile **********************************/

  private void reconcileAccount() {
    // An active reconciler window is brought to the front instead of opening another. Otherwise
    // the pre-reconcile dialog is shown and its results read right after setVisible, so that call
    // must block until the dialog closes; a cancelled dialog leaves reconcilerWindow null.
    if (reconcilerWindow != null && reconcilerWindow.isActive()) {
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
    }
    else {
      reconcilerWindow = null;
      PreReconcilerWindow preRecWin = new PreReconcilerWindow(mdGUI, this, account, true);
      preRecWin.setVisible(true);
      if (preRecWin.wasCancelled()) {
        return;
      }
      reconcilerWindow = new ReconcilerWindow(mdGUI, account, preRecWin.getEndBalance(), preRecWin.getRecursive(), preRecWin.getAsOfDate(), this);
      reconcilerWindow.setVisible(true);
    }
  }


  /****************************** List Listener ******************************/

  public void valueChanged(ListSelectionEvent evt) {
    // Intermediate adjusting events are ignored; an empty selection leaves the editor alone, and
    // focus stays on the list so keyboard navigation continues.
    if (!evt.getValueIsAdjusting()) {
      AbstractTxn txn = txnList.getSelectedTransaction();
      if (txn != null) {
        setCurrentTransaction(txn, false);
      }
    }
  }


  /****************************** Txn Listener *******************************/

  /*** if this is the current transaction remove it ***/
  public void transactionRemoved(AbstractTxn t) {
    // The editor is cleared when it shows the removed transaction, compared by id rather than by
    // reference.
    updateBalanceLabels();
    if (t == recordingTransaction) {
      return;
    }
    if (txnEditor != null) {
      AbstractTxn txn = txnEditor.getCurrentTransaction();
      if (txn != null && txn.getTxnId() == t.getTxnId()) {
        setCurrentTransaction(null);
      }
    }
  }

  /**
   * Handled like a modification so the editor sees the new transaction as well.
   */
  public void transactionAdded(AbstractTxn t) {
    updateBalanceLabels();
    transactionModified(t);
  }

  /**
   * Each change is passed to the editor once it exists, after the balance refresh.
   */
  public void transactionModified(AbstractTxn t) {
    updateBalanceLabels();
    if (txnEditor != null) {
      txnEditor.transactionUpdated(t);
    }
  }
}
