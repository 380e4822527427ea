package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RootAccount also listens to its own accounts, currencies, transactions and reminders, and turns
 * each change into a dirty mark and, where balances can change, a recalculation.
 */
public class RootAccount extends Account implements AccountListener, TransactionListener, CurrencyListener, ReminderListener {
  public OnlineInfo getOnlineInfo() {
    return onlineInfo;
  }
  
  private File dataFile=null;
  private int fileFormat=0;
  private byte[] encryptionKey=null;

  private StreamTable publicMetaInfo = new StreamTable();

  private Hashtable accountRegistry = new Hashtable();
  
  private final Vector fileListeners = new Vector();
  
  public void setPublicMetaData(StreamTable d) {
    // Copies on the way in and out, so callers never share the stored table.
    this.publicMetaInfo = (StreamTable)d.deepClone();
  }
  public StreamTable getPublicMetaData() {
    return (StreamTable)this.publicMetaInfo.deepClone();
  }
  
  public void setEncryptionHint(String hint) {
    if (hint == null) {
      publicMetaInfo.remove("hint");
    }
    else {
      publicMetaInfo.put("hint", hint);
    }
  }
  public String getEncryptionHint() {
    return (String)publicMetaInfo.get("hint");
  }

  public byte[] getEncryptionKey() {
    return this.encryptionKey;
  }
  
  public synchronized void setEncryptionKey(byte[] key) {
    if (key == null) {
      if (this.encryptionKey != null) {
        this.encryptionKey = null;
        if (!isDirty()) stateChanged();
      }
    }
    else {
      // Stores a copy, so later changes to the caller's array leave the key unchanged. The file is
      // marked changed only while isDirty() is false, and clearing an already null key does
      // nothing.
      byte[] nKey = new byte[key.length];
      System.arraycopy(key,0,nKey,0,nKey.length);
      this.encryptionKey = nKey;
      if (!isDirty()) stateChanged();
    }
  }
  
  public String getBudgetName(int budgetNum, String defaultStr) {
    // The key is "bdgt_name_" plus the number; for example, budget 2 is stored under
    // "bdgt_name_2".
    return getParameter(new StringBuffer("bdgt_name_").append(budgetNum).toString(), defaultStr);
  }
  public void setBudgetName(int budgetNum, String budgetName) {
    setParameter(new StringBuffer("bdgt_name_").append(budgetNum).toString(), budgetName);
  }

  // file info
  public void setDataFile(File dataFile) {
    this.dataFile = dataFile;
  }
  public File getDataFile() {
    return this.dataFile;
  }
  public void setDataFileFormat(int format) {
    this.fileFormat = format;
  }
  public int getDataFileFormat() {
    return this.fileFormat;
  }
  
  private boolean needsToBeSaved=false;
  public boolean fileNeedsToBeSaved() {
    return this.needsToBeSaved;
  }
	
	/**
	 * Automatically commits reminders that have been set to automatically commit.
	 */
	public void autoCommitReminders() {
		reminderSet.autoCommitReminders();
	}

  public String getNewsToken() {
    return getParameter("md_news_token");
  }
  public void setNewsToken(String newToken) {
    setParameter("md_news_token", newToken);
  }

  
  // child objects
  private TxnTagSet txnTagSet = null;
  private BudgetList budgetList = null;
  private MemorizedItemManager memorizedItemManager = null;

  /**
   * The transaction tags defined in this file; read from the root's parameters when first asked
   * for (after loading).
   */
  public synchronized TxnTagSet getTxnTagSet() {
    if (this.txnTagSet == null) {
      this.txnTagSet = new TxnTagSet(this);
    }
    return this.txnTagSet;
  }

  /**
   * The budgets of this file; read from the root's parameters when first asked for.
   */
  public synchronized BudgetList getBudgetList() {
    if (this.budgetList == null) {
      this.budgetList = new BudgetList(this);
    }
    return this.budgetList;
  }

  /**
   * The memorized reports and graphs of this file.
   */
  public synchronized MemorizedItemManager getMemorizedItemManager() {
    if (this.memorizedItemManager == null) {
      this.memorizedItemManager = new MemorizedItemManager(this);
    }
    return this.memorizedItemManager;
  }

  /**
   * The cipher the file is written with when it has an encryption key: "aes128", "3des", or
   * another value for the default cipher.
   */
  public String getEncryptionLevel() {
    return getParameter("md.crypto_level", "aes128");
  }

  /**
   * Marks the file as changed so that it is saved.
   */
  public void setDirtyFlag() {
    stateChanged();
  }

  /**
   * Called by the file reader when the whole file has been read: the parts that are built from
   * the root's parameters are (re)read now.
   */
  public synchronized void doneLoading() {
    this.txnTagSet = null;
    this.budgetList = null;
    refreshAccountBalances();
  }

  /**
   * Called when this file is closed: the file listeners are released.
   */
  public void cleanUp() {
    this.fileListeners.removeAllElements();
  }

  private CurrencyTable currencyTable;
  public CurrencyTable getCurrencyTable() {
    return this.currencyTable;
  }
  
  private TransactionSet transactionSet;
  private ReminderSet reminderSet;
	private AddressBook addressBook;
  
  public boolean isUnsavedData() {
    // True if the save flag is set or this account or any child set reports unsaved changes.
    return (this.needsToBeSaved || super.isDirty() || 
            this.currencyTable.isDirty() || this.onlineInfo.isDirty() ||
            this.transactionSet.isDirty() || this.reminderSet.isDirty());
  }


  
 	public AddressBook getAddressBook() {
		return addressBook;
	}

  
  public void saveSecondaryInfo() {
		addressBook.save();
    if (budgetList != null) budgetList.save();
  }
  
  public TransactionSet getTransactionSet() {
    return transactionSet;
  }
  
  public ReminderSet getReminderSet() {
    return reminderSet;
  }
  
  public String getFullAccountName() {
    return "";
  }

  private OnlineInfo onlineInfo = new OnlineInfo();

  
  /**
   * contains() checks stored values, so the same Account object is not registered or listened to
   * twice.
   */
  synchronized void registerAccount(Account acct) {
    if (!this.accountRegistry.contains(acct)) {
      this.accountRegistry.put(acct.getAccountNum(),acct);
      acct.addAccountListener(this);
    }
  }
  
  synchronized void deregisterAccount(Account acct) {
    this.accountRegistry.remove(acct.getAccountNum());
    acct.removeAccountListener(this);
  }
  
  public Account getAccountById(int acctNum) {
    return ((Account)this.accountRegistry.get(acctNum));
  }
  
  /**
   * Listeners hear only the change from clean to dirty, so repeated edits give a single event
   * until resetDirtyFlags clears the flag.
   */
  private final void stateChanged() {
    if (!this.needsToBeSaved) {
      this.needsToBeSaved = true;
      notifyStateChanged();
    }
  }
  
  void addressBookChanged() {
    stateChanged();
  }
  
  
  /**
   * Sets the dirty flag to false recursively to all children
   *
   */
  public synchronized void resetDirtyFlags() {
    super.resetDirtyFlags();
    this.reminderSet.resetDirtyFlags();
    this.transactionSet.resetDirtyFlags();
    this.currencyTable.resetDirtyFlags();
    this.onlineInfo.resetDirtyFlags();
    this.needsToBeSaved = false;
    // Notifies listeners even when nothing was dirty.
    notifyStateChanged();
  }
  
  /**
   * Implements <code>CurrencyListener interface</code>.
   * When the currency table is modified the account balances
   * are recalculated and the file is marked as changed.
   */
  public void currencyTableModified(CurrencyTable currencyTable) {
    refreshAccountBalances();
    stateChanged();
  }
  
  
  /**
   * Implements <code>AccountListener interface</code>.
   * When we get an account modification we pass it along to
   * any listeners.
   */
  public void accountModified(Account account) {
    // The file is marked changed before listeners hear of the change, and balances are refreshed
    // last.
    stateChanged();
    notifyAccountModified(account);
    refreshAccountBalances();
  }
  
  public void accountAdded(Account parentAccount, Account newAccount) {
    stateChanged();
  }

  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    stateChanged();
  }

  public void accountBalanceChanged(Account acct) {
    stateChanged();
    notifyBalanceChanged(acct);
  }
  
  private boolean doRecalcs = true;
  private boolean pendingBalanceRecalc = true;
  public void setRecalcBalances(boolean set) {
    // Turning recalculation back on runs any refresh deferred while it was off. Turning it off
    // only sets the flag.
    if (set && this.doRecalcs != set) {
      this.doRecalcs = set;
      if (this.pendingBalanceRecalc) {
        refreshAccountBalances();
      }
    }
    else { 
      this.doRecalcs = set;
    }
  }
  public boolean getRecalcBalances() {
    return this.doRecalcs;
  }
  
  /**
  * Registers an MDFileListener object to recieve change notifications
  * from this root account
   */
  public void addFileListener(MDFileListener listener) 
  {
    // Duplicates are ignored, so each listener is notified once per event.
    if (!fileListeners.contains(listener))
      fileListeners.addElement(listener);
  }

  /**
  * Removes a registered MDFileListener
   */
  public void removeFileListener(MDFileListener listener) 
  {
    if (fileListeners.contains(listener))
      fileListeners.removeElement(listener);
  }
  
  private void notifyStateChanged() 
  {
    Enumeration e = fileListeners.elements();
    MDFileListener l = null;
    while (e.hasMoreElements()) 
    {
      l = (MDFileListener) e.nextElement();
      l.dirtyStateChanged(this);
    }
  }  
  
  /** Recalculates all account balances, or marks a recalculation as
   *  pending if recalculation is currently turned off.
   */
  public synchronized void refreshAccountBalances() 
  {
    if (this.doRecalcs) {
      zeroAllBalances();
      this.transactionSet.calculateAcctBalances();
      checkBalanceListeners();
    }
    else { 
      this.pendingBalanceRecalc = true;
    }
  }

  /** Implements <code>ReminderListener interface</code>
  *  Used to monitor for reminder change events from contained reminder set
  */
  public void reminderRemoved(Reminder rem) { stateChanged(); }
  public void reminderAdded(Reminder rem) { stateChanged(); }
  public void reminderModified(Reminder rem) { stateChanged(); }


  /**
  * Implements <code>TransactionListener interface</code>
  * Used to monitor for transaction change events from contained txn set
  */

  public void transactionRemoved(AbstractTxn txn) 
  {
    stateChanged();
    refreshAccountBalances();
  }

  public void transactionAdded(AbstractTxn txn) 
  {
    stateChanged();
    refreshAccountBalances();
  }

  public void transactionModified(AbstractTxn txn) 
  {
    stateChanged();
    refreshAccountBalances();
  }
  
  public Account getInvstCommissionAcct() {
    // The parameter holds an account name looked up through getAccountByName. When it is unset,
    // there is no commission account.
    String cmPath = getParameter("commission_acct", null);
    if (cmPath == null) return null;
    return this.getAccountByName(cmPath);
  }

  /**
   * Deletes the account, its sub-accounts, every transaction that touches them and every
   * transaction reminder that uses them, then detaches it from its parent. Recalculation is
   * suspended meanwhile, and the caller's setting is restored in the finally block even if a step
   * throws.
   */
  public void deleteAccountAndAllReferences(Account acct) {
    stateChanged();
    boolean refrehsBalances = getRecalcBalances();
    try {
      setRecalcBalances(false);
      // delete all sub accounts
      while ((acct.getSubAccountCount() > 0)) {
        // Always takes index 0, so this loop ends only because each recursive call removes that
        // sub-account from the list.
        deleteAccountAndAllReferences(acct.getSubAccount(0));
      }
      // delete any transactions to/from this account
      TxnSet txns = this.transactionSet.getTransactionsForAccount(acct);
      for (int i=txns.getSize()-1; i>=0; i--) {
        AbstractTxn txn = txns.getTxnAt(i);
        // if this is a split (not a parent), then delete the parent
        transactionSet.removeTxn(txn.getParentTxn());
      }
      // delete any reminders to this account
      Vector reminders = this.reminderSet.getAllRemindersVect();
      // Walks from the end so that, if a removal shrinks this vector, the entries still to visit
      // keep their indices.
      for (int i=reminders.size()-1; i>=0; i--) {
        Reminder rem = (Reminder)reminders.elementAt(i);
        if (rem instanceof TransactionReminder) {
          TransactionReminder txnRem = (TransactionReminder)rem;
          ParentTxn txn = txnRem.getTransaction();
          // A reminder is dropped when its parent transaction or any one of its splits uses the
          // account.
          if (txn.getAccount() != acct) {
            for (int j=0; j<txn.getSplitCount(); j++) {
              AbstractTxn split = txn.getSplit(j);
              if (split.getAccount() == acct) {
                this.reminderSet.removeReminder(rem);
                // Ends the split loop after the first match so the reminder is removed only once.
                j = txn.getSplitCount();
              }
            }
          }
          else {
            this.reminderSet.removeReminder(rem);
          }
        }
      }
      // remove account
      acct.getParentAccount().removeSubAccount(acct, true);
    }
    finally {
      setRecalcBalances(refrehsBalances);
      System.gc();
    }
  }
  

  
  /**
   * A new root account in the table's base currency, with the starting accounts listed in the
   * given resource (see addDefaultAccounts); no starting accounts when it is null or missing.
   */
  public RootAccount(CurrencyTable currencyTable, String defaultAccountsResource)
  {
    this(currencyTable.getBaseType(), currencyTable);
    addDefaultAccounts(defaultAccountsResource);
    resetDirtyFlags();
  }

  /**
   * Adds the accounts listed in a resource: one account per line, "type:name" where type is
   * the account type number (1000 bank, 6000 expense, ...) and the name is the full account
   * name with ':' between parent and sub-account names ("6000:Auto:Fuel"). A parent that is not
   * yet there is created with the same type. Empty lines and lines starting with '#' are
   * skipped.
   */
  private void addDefaultAccounts(String resource) {
    if (resource == null || resource.trim().length() == 0) return;
    java.io.InputStream in = RootAccount.class.getResourceAsStream(resource.trim());
    if (in == null) {
      System.err.println("Default accounts list not found: " + resource);
      return;
    }
    try {
      java.io.BufferedReader rdr = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF8"));
      String line;
      while ((line = rdr.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) continue;
        int colon = line.indexOf(':');
        if (colon <= 0) continue;
        int type = Integer.parseInt(line.substring(0, colon).trim());
        Account parent = this;
        for (String name : line.substring(colon + 1).split(":")) {
          name = name.trim();
          if (name.length() == 0) continue;
          Account child = null;
          for (int i = 0; i < parent.getSubAccountCount(); i++) {
            Account sub = parent.getSubAccount(i);
            if (sub.getAccountName().equals(name) && sub.getAccountType() == type) child = sub;
          }
          if (child == null) {
            child = Account.makeAccount(type, name, getCurrencyType(), parent);
            parent.addSubAccount(child);
          }
          parent = child;
        }
      }
    } catch (Exception e) {
      System.err.println("Error reading default accounts list " + resource + ": " + e);
    } finally {
      try { in.close(); } catch (java.io.IOException ex) { }
    }
  }

  public RootAccount(CurrencyType baseCurrency, CurrencyTable currencyTable)
  {
    this(baseCurrency, currencyTable, new Hashtable());
  }
  

  public RootAccount(CurrencyType baseCurrency, CurrencyTable currencyTable, Hashtable ht)
  {
    this("Root Account", baseCurrency, currencyTable, ht);
  }
  
  
  public RootAccount(String name, CurrencyType baseCurrency, CurrencyTable currencyTable, Hashtable ht)
  {
    super(name, 0, 0, baseCurrency, ht, null, null, 0L);
    // The child sets get this root before the currency table is linked back, and listeners are
    // registered last.
    this.reminderSet = new ReminderSet(this);
		this.addressBook = new AddressBook(this);
    this.transactionSet = new TransactionSet(this);
    this.currencyTable = currencyTable;
    this.currencyTable.setRootAccount(this);
    
    this.currencyTable.addCurrencyListener(this);
    this.reminderSet.addReminderListener(this);
    this.transactionSet.addTransactionListener(this);
  }                  
  
  
}
