/*
 * Keeps a flat, filtered copy of the account tree under one root account and serves it, together
 * with the current selection, to Swing lists and combo boxes. The constructor registers the model
 * as a listener on the root, so account additions and edits call rebuildList. rebuildList walks
 * the tree depth first, keeps the accounts that pass isAccountViewable, and schedules run on the
 * event thread to announce the change. Each filter setter changes a flag and rebuilds at once.
 * Selection changes made through setSelectedItem are reported to registered ItemListeners, while
 * setSelectedAccount and setSelectedAccountIndex change the selection without notice.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;

import java.awt.ItemSelectable;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * A list and combobox model for the accounts below a root account,
 * filtered by account type and other settings.
 */
public class AccountListModel extends AbstractListModel implements ComboBoxModel,
                                                                   AccountListener, ItemSelectable, Runnable  {
  private RootAccount rootAccount;

  /**
   * Holds the ItemListeners added through addItemListener; fireItemEvent notifies them in the
   * order they were added.
   */
  private Vector      listSelectionListeners;

  private Vector      treeModelListeners = null;

  /**
   * The flattened, filtered accounts in tree order: the root first if viewable, then each
   * sub-account followed by its own descendants. rebuildList refills it from scratch.
   */
  private Vector      accountList;
  private Account     selectedItem       = null;
  /**
   * When set, the combo box is given as the source of item events instead of this model.
   */
  private JComboBox   acctChoice         = null;
  /**
   * Accounts excluded by setShowAccount(acct, false); the same account may appear here several
   * times.
   */
  private Vector      dontShowAccounts;

  /**
   * This account cannot be chosen from the list.
   */
  private Account     containerAccount   = null;

  /**
   * When either flag is on, it alone decides viewability and choosability, apart from the
   * container check in isAccountChoosable; the banking flag is tested first, so it wins if both
   * are on.
   */
  private boolean     showOnlyOnlineBankingCandidates = false;
  private boolean     showOnlyOnlineBillPayCandidates = false;

  /**
   * If set, only the descendants of this account are shown.
   */
  private Account     parentAccount      = null;

  /**
   * If set to true, the list will not show accounts with a zero balance
   * that are hidden on the home page.
   */
  private boolean     hideInactive       = false;

  /**
   * All type flags start false, so a newly built model lists nothing until showAllAccountTypes or
   * one of the setShow...Accounts setters turns at least one on.
   */
  private boolean     showBankAccounts   = false;
  private boolean     showExpenseAccounts= false;
  private boolean     showIncomeAccounts = false;
  private boolean     showRootAccounts   = false;
  private boolean     showInvestAccounts = false;
  private boolean     showCreditCardAccounts = false;
  private boolean     showLoanAccounts   = false;
  private boolean     showSecurityAccounts = false;
  private boolean     showAssetAccounts  = false;
  private boolean     showLiabilityAccounts=false;
  private boolean     showOtherAccounts  = false;

  /**
   * Creates an account list model to be populated with accounts
   * starting from the given root.
   */
  public AccountListModel(RootAccount rootAccount) {
    this(rootAccount, false);
  }

  /**
   * Creates an account list model to be populated with accounts
   * starting from the given root.
   */
  public AccountListModel(RootAccount rootAccount, boolean sortAccounts) {
    this.rootAccount = rootAccount;
    if (sortAccounts) {
      rootAccount.sortAccounts();
    }

    accountList            = new Vector();
    dontShowAccounts       = new Vector();
    listSelectionListeners = new Vector();

    // Registering before the first build means later additions and edits under the root rebuild
    // this list; goneAway removes the registration.
    rootAccount.addAccountListener(this);
    rebuildList();
    // Picks the first listed account without firing an item event; with the default all-false type
    // flags the list is empty here and the selection stays null.
    if (accountList.size() > 0) {
      selectedItem = (Account)accountList.elementAt(0);
    }
  }

  public RootAccount getRoot() {
    return rootAccount;
  }

  public void setAccountChoice(JComboBox acctChoice) {
    this.acctChoice = acctChoice;
  }

  public void goingAway() {
  }

  public void goneAway() {
    rootAccount.removeAccountListener(this);
  }

  /**
   * Returns an array of what positions the given array of accounts
   * have within this model.  Accounts that don't exist within this
   * list are left out.
   */
  public int[] getIndexesForAccounts(Account[] accts) {
    // Sized for the worst case, then trimmed: for [A, null, B] where A sits at 3 and B is not
    // listed, ia is {3, 0, 0} and the result is {3}.
    int     ia[]  = new int[(accts == null) ? 0 : accts.length];
    int     index = 0;
    for (int i=0; accts != null && i<accts.length; i++) {
      if (accts[i] != null) {
        int idx = getIndexForAccount(accts[i]);
        if (idx >= 0) {
          ia[index++] = idx;
        }
      }
    }
    int toReturn[] = new int[index];
    System.arraycopy(ia, 0, toReturn, 0, index);
    return toReturn;
  }

  public void clearDontShowAccounts() {
    dontShowAccounts.removeAllElements();
    rebuildList();
  }

  public void setShowOnlyDescendantsOf(Account acct) {
    parentAccount = acct;
    rebuildList();
  }

  public void setShowOnlyOnlineBankingCandidates(boolean val) {
    showOnlyOnlineBankingCandidates = val;
    rebuildList();
  }

  public void setShowOnlyOnlineBillPayCandidates(boolean val) {
    showOnlyOnlineBillPayCandidates = val;
    rebuildList();
  }

  public void setShowAccount(Account account, boolean val) {
    if (account == null) {
      return;
    }
    if (val) {
      if (dontShowAccounts.contains(account)) {
        // the Vector may hold the same account more than once
        while (dontShowAccounts.removeElement(account));
      }
    }
    else {
      // Adding does not check for an existing entry, which is why removal above loops until none
      // is left.
      dontShowAccounts.addElement(account);
    }
    rebuildList();
  }

  public void setDontShowInactiveAccounts(boolean hideInactive) {
    // Unlike the other setters this does not rebuild, so the change shows only after the next
    // rebuildList.
    this.hideInactive = hideInactive;
  }

  public void showAllAccountTypes() {
    showBankAccounts   = true;
    showExpenseAccounts= true;
    showIncomeAccounts = true;
    showRootAccounts   = true;
    showInvestAccounts = true;
    showCreditCardAccounts=true;
    showLoanAccounts   = true;
    showSecurityAccounts=true;
    showAssetAccounts  = true;
    showLiabilityAccounts= true;
    showOtherAccounts  = true;
    rebuildList();
  }

  public void setShowBankAccounts(boolean val) {
    // Each type setter rebuilds only when the flag actually changes, sparing a full tree walk for
    // a repeated value.
    if (val != showBankAccounts) {
      showBankAccounts   = val;
      rebuildList();
    }
  }
  public void setShowExpenseAccounts(boolean val) {
    if (val != showExpenseAccounts) {
      showExpenseAccounts = val;
      rebuildList();
    }
  }
  public void setShowIncomeAccounts(boolean val) {
    if (val != showIncomeAccounts) {
      showIncomeAccounts = val;
      rebuildList();
    }
  }
  public void setShowRootAccounts(boolean val) {
    if (val != showRootAccounts) {
      showRootAccounts   = val;
      rebuildList();
    }
  }
  public void setShowInvestAccounts(boolean val) {
    if (val != showInvestAccounts) {
      showInvestAccounts = val;
      rebuildList();
    }
  }
  public void setShowCreditCardAccounts(boolean val) {
    if (val != showCreditCardAccounts) {
      showCreditCardAccounts=val;
      rebuildList();
    }
  }
  public void setShowLoanAccounts(boolean val) {
    if (val != showLoanAccounts) {
      showLoanAccounts   = val;
      rebuildList();
    }
  }
  public void setShowSecurityAccounts(boolean val) {
    if (val != showSecurityAccounts) {
      showSecurityAccounts=val;
      rebuildList();
    }
  }
  public void setShowAssetAccounts(boolean val) {
    if (val != showAssetAccounts) {
      showAssetAccounts  = val;
      rebuildList();
    }
  }
  public void setShowLiabilityAccounts(boolean val) {
    if (val != showLiabilityAccounts) {
      showLiabilityAccounts= val;
      rebuildList();
    }
  }
  public void setShowOtherAccounts(boolean val) {
    if (val != showOtherAccounts) {
      showOtherAccounts  = val;
      rebuildList();
    }
  }

  /**
   * Any modification under the root triggers a full rebuild, so the changed account is filtered
   * and placed again.
   */
  public void accountModified(Account account) {
    rebuildList();
  }

  /**
   * Unlike the other events, this updates the list in place and fires the removal at once on the
   * calling thread; the selection is replaced before listeners hear of the removal.
   */
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    int index = accountList.indexOf(deletedAccount);
    if (index >= 0) {
      accountList.removeElement(deletedAccount);
      if (selectedItem == deletedAccount) {
        // Picks the default account without an item event.
        selectDefaultAccount();
      }
      fireIntervalRemoved(this, index, index);
    }
  }

  public void accountAdded(Account parentAccount, Account newAccount) {
    rebuildList();
  }

  /**
   * Balance changes do not rebuild, so the hideInactive zero-balance filter is only applied again
   * on the next rebuild.
   */
  public void accountBalanceChanged(Account account) {
  }

  public void setContainerAccount(Account acct) {
    if (containerAccount != acct) {
      containerAccount = acct;
      rebuildList();
    }
  }

  public Account getContainerAccount() {
    return containerAccount;
  }

  /**
   * Returns the position of the given account within this list,
   * or -1 if the account does not exist in the list.
   */
  public final int getIndexForAccount(Account acct) {
    return accountList.indexOf(acct);
  }
  
  /**
   * Maps an account type to its show flag; any type not named here falls under showOtherAccounts.
   */
  private final boolean accountTypeIsViewable(int acctType) {
    switch (acctType) {
      case Account.ACCOUNT_TYPE_ROOT:
        return showRootAccounts;

      case Account.ACCOUNT_TYPE_BANK:
        return showBankAccounts;
      case Account.ACCOUNT_TYPE_CREDIT_CARD:
        return showCreditCardAccounts;
      case Account.ACCOUNT_TYPE_INVESTMENT:
        return showInvestAccounts;
      case Account.ACCOUNT_TYPE_SECURITY:
        return showSecurityAccounts;
      case Account.ACCOUNT_TYPE_ASSET:
        return showAssetAccounts;
      case Account.ACCOUNT_TYPE_LIABILITY:
        return showLiabilityAccounts;
      case Account.ACCOUNT_TYPE_LOAN:
        return showLoanAccounts;

      case Account.ACCOUNT_TYPE_EXPENSE:
        return showExpenseAccounts;
      case Account.ACCOUNT_TYPE_INCOME:
        return showIncomeAccounts;

      default:
        return showOtherAccounts;
    }
  }

  /**
   * Returns true if this account may be chosen in a list of accounts.
   */
  public boolean isAccountChoosable(Account acct) {
    // The container is never choosable, even when it is viewable; unlike isAccountViewable, the
    // type flags and hideInactive are not consulted here.
    if (acct != null && acct == containerAccount) {
      return false;
    }
    // Either online flag returns at once, so dontShowAccounts and parentAccount are ignored while
    // it is on.
    if (showOnlyOnlineBankingCandidates) {
      return acct.isOnlineBankingCandidate();
    }
    if (showOnlyOnlineBillPayCandidates) {
      return acct.isOnlineBillpayCandidate();
    }
    if (dontShowAccounts.contains(acct)) {
      return false;
    }
    if (parentAccount != null && !acct.isDescendantOf(parentAccount)) {
      return false;
    }
    return true;
  }

  public boolean isAccountViewable(Account acct) {
    if (showOnlyOnlineBankingCandidates) {
      return acct.isOnlineBankingCandidate();
    }
    if (showOnlyOnlineBillPayCandidates) {
      return acct.isOnlineBillpayCandidate();
    }
    if (!accountTypeIsViewable(acct.getAccountType())) {
      return false;
    }
    if (dontShowAccounts.contains(acct)) {
      return false;
    }
    if (parentAccount != null && !acct.isDescendantOf(parentAccount)) {
      return false;
    }
    // All three must hold: an account hidden on the home page still shows if its balance is
    // non-zero.
    if (hideInactive
        && acct.getBalance() == 0
        && acct.getHideOnHomePage()) {
      return false;
    }
    return true;
  }

  private void rebuildList() {
    int size = -1;
    // Holding the Vector's own monitor, which its methods also lock, makes the clear-and-refill
    // appear as one step to other threads calling into the list.
    synchronized (accountList) {
      accountList.removeAllElements();
      if (isAccountViewable(rootAccount)) {
        accountList.addElement(rootAccount);
      }
      Account acct = null;
      // The root's children are walked here and their subtrees by addSubAccountsToList, giving a
      // pre-order listing; a hidden account's descendants are still visited, so a visible child of
      // a hidden parent is listed.
      for (int i=0; i<rootAccount.getSubAccountCount(); i++) {
        acct = rootAccount.getSubAccount(i);
        if (isAccountViewable(acct)) {
          accountList.addElement(acct);
        }
        addSubAccountsToList(acct);
      }
      // A selection that no longer passes the filters is replaced by the default account, or left
      // null when the list is empty; no item event is fired.
      if (selectedItem != null && !isAccountViewable(selectedItem)) {
        selectedItem=null;
        if (accountList.size()>0) {
          selectDefaultAccount();
        }
      }
      size = accountList.size();
    }
    // The change notice is deferred to the Swing event thread through run, so rebuilds started
    // from any thread are announced there after this method returns.
    SwingUtilities.invokeLater(this);
  }

  public void run() {
    // Reports the whole current range as changed; with an empty list the range is 0 to -1.
    fireContentsChanged(this, 0, accountList.size()-1);
  }

  /**
   * Recurses to any depth, appending each viewable account in pre-order; it adds to accountList
   * without its own lock and relies on the one rebuildList holds.
   */
  private void addSubAccountsToList(Account newAcct) {
    Account acct = null;
    for (int i=0; i<newAcct.getSubAccountCount(); i++) {
      acct = newAcct.getSubAccount(i);
      if (isAccountViewable(acct)) {
        accountList.addElement(acct);
      }
      addSubAccountsToList(acct);
    }
  }

  public Account getAccountAt(int index) {
    return (Account)getElementAt(index);
  }

  public Object getElementAt(int index) {
    return accountList.elementAt(index);
  }

  public int getSize() {
    return accountList.size();
  }

  /**
   * Registers an item listener.
   */
  public void addItemListener(ItemListener listener) {
    listSelectionListeners.addElement(listener);
  }

  /**
   * Removes the given item listener from this combobox.
   */
  public void removeItemListener(ItemListener listener) {
    listSelectionListeners.removeElement(listener);
  }

  /**
   * Returns a list containing the currently selected object.
   */
  public Object[] getSelectedObjects() {
    if (selectedItem != null) {
      return new Object[] { selectedItem };
    }
    return new Object[0];
  }

  /**
   * One event is built lazily for the first listener and shared by all; with no listeners nothing
   * is created.
   */
  private void fireItemEvent(Account account) {
    ItemEvent        event    = null;
    ItemListener     listener = null;
    Enumeration      lenum    = listSelectionListeners.elements();

    while (lenum.hasMoreElements()) {
      if (event == null) {
        event
          = new ItemEvent(
              (acctChoice == null) ? (ItemSelectable)this : (ItemSelectable)acctChoice,
              ItemEvent.ITEM_FIRST,
              account,
              ItemEvent.SELECTED);
      }
      // A listener that throws is logged, and the loop goes on to the remaining listeners.
      try {
        listener = (ItemListener)lenum.nextElement();
        listener.itemStateChanged(event);
      }
      catch (Exception e) {
        System.err.println("Got exception dispatching event: "+e);
        e.printStackTrace(System.err);
      }
    }
  }

  public Object getSelectedItem() {
    return getSelectedAccount();
  }

  public Account getSelectedAccount() {
    return selectedItem;
  }

  /**
   * Sets the selection directly, with no filter check and no item event.
   */
  public void setSelectedAccount(Account selectedAccount) {
    selectedItem = selectedAccount;
  }

  /**
   * Order of preference: the container's default category if choosable, then the first listed
   * account that is neither the container nor a register account, then the first listed account
   * that is not the container, else null.
   */
  public Account getDefaultAccount() {
    Account    defAcct = null;

    if (containerAccount != null) {
      // let the container override using its own default category
      defAcct = containerAccount.getDefaultCategory();
    }

    if (defAcct != null && isAccountChoosable(defAcct)) {
      return defAcct;
    }
    // we prefer to avoid register accounts.
    Account acct;
    for (int i=0; i<accountList.size(); i++) {
      acct         = (Account)accountList.elementAt(i);
      if (acct != null && acct != containerAccount && !acct.isRegisterAccount()) {
        return acct;
      }
    }
    // if we got this far, there were no accounts suitable for use in picking as a default...
    // just choose one.
    for (int i=0; i<accountList.size(); i++) {
      acct         = (Account)accountList.elementAt(i);
      if (acct != null && acct != containerAccount) {
        return acct;
      }
    }
    return null;
  }

  private void selectDefaultAccount() {
    setSelectedAccount(getDefaultAccount());
  }

  public void setSelectedAccountIndex(int index) {
    // An index outside 0 to size-1 clears the selection instead of throwing; no item event is
    // fired.
    if (accountList.size() > index && index >= 0) {
      selectedItem = (Account)accountList.elementAt(index);
    }
    else {
      selectedItem = null;
    }
  }

  /**
   * Attempts to find an account within this list whose full name
   * equals the given name, or else the shortest one whose full name
   * begins with it (first case sensitive, then ignoring case).
   * The container account is skipped.
   */
  public Account matchAccountName(String accountName) {
    // Example: for "Ex" with "Expenses" and "Expenses:Food" listed, there is no exact match, and
    // the shorter "Expenses" wins the prefix pass.
    Account          acct = null;
    for (int i=0; i<accountList.size(); i++) {
      acct = (Account)accountList.elementAt(i);
      if (containerAccount == acct) {
        continue;
      }
      if (acct.getFullAccountName().equals(accountName)) {
        return acct;
      }
    }

    // try finding the shortest item that begins with this string
    Account          shortestMatch       = null;
    int              shortestLen         = -1;
    for (int i=0; i<accountList.size(); i++) {
      acct = (Account)accountList.elementAt(i);
      if (acct == containerAccount) {
        continue;
      }
      String tmp = acct.getFullAccountName();
      if (tmp.startsWith(accountName)) {
        // Strict less-than keeps the earliest account among names of equal length.
        if (shortestLen < 0 || tmp.length() < shortestLen) {
          shortestMatch = acct;
          shortestLen   = tmp.length();
        }
      }
    }
    if (shortestMatch != null) {
      return shortestMatch;
    }
    // same thing, but ignore case
    accountName=accountName.toUpperCase();
    for (int i=0; i<accountList.size(); i++) {
      acct = (Account)accountList.elementAt(i);
      if (acct == containerAccount) {
        continue;
      }
      String tmp = acct.getFullAccountName().toUpperCase();
      if (tmp.startsWith(accountName)) {
        if (shortestLen < 0 || tmp.length() < shortestLen) {
          shortestMatch = acct;
          shortestLen   = tmp.length();
        }
      }
    }
    if (shortestMatch != null) {
      return shortestMatch;
    }
    return null;
  }

  public void setSelectedItem(Object item) {
    // A null item only fills an empty selection with the first listed account and reports it; an
    // existing selection is kept.
    if (item == null) {
      if (selectedItem == null && accountList.size() > 0) {
        selectedItem = (Account)accountList.elementAt(0);
        fireItemEvent(selectedItem);
      }
      return;
    }
    if (!(item instanceof Account)) {
      // A non-account item is turned into text and resolved first against the current selection's
      // full name, ignoring case, then through matchAccountName.
      item = String.valueOf(item);
      if (selectedItem != null && selectedItem.getFullAccountName().equalsIgnoreCase((String)item)) {
        item = selectedItem;
      }
      else {
        System.err.println("Warning: tried to set account choice to a string value: '"+item+"'");
        // try finding an account object that represents it
        Account newAcct = matchAccountName((String)item);
        if (newAcct != null) {
          item = newAcct;
        }
      }
    }
    // an unmatched name is left as a string and cannot be chosen
    if (!(item instanceof Account) || !isAccountChoosable((Account)item)) {
      System.err.println("account '"+item+"' is not choosable!");
      return;
    }
    if (item == containerAccount) {
      try {
        Toolkit.getDefaultToolkit().beep();
      }
      catch (Exception e) {
      }
    }
    else if (item != selectedItem) {
      // Selecting the current account again fires nothing; only a real change updates the
      // selection and notifies listeners.
      selectedItem = (Account)item;
      fireItemEvent(selectedItem);
    }
  }

}
