/*
 * Ties an account book folder on disk to its in-memory model collections (currencies,
 * transactions, budgets, reminders, addresses, online info, memorized reports) and to a Syncer
 * that records every change as a SyncRecord log entry. The constructor only stores the folder;
 * initialize() creates the collections once, and doInitialLoad() then builds the SyncableAccounts
 * document and Syncer and loads data with balance recalculation switched off. Local edits go
 * through logModifiedItem or queueModifiedItem into queuedItems, and processQueuedItems turns each
 * one into a "mod.<type>" record for the syncer, while removals become "del.<type>" records.
 * Changes arriving from sync come back through the SyncableAccounts callbacks, which keep
 * objectsByTypeAndID, accountsByNum and the collections current and notify listeners. bigSyncLock,
 * balanceRecalcLock and the queuedItems monitor guard the shared state.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.SyncableDoc;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountBook {

	/**
	 * this is the key that we use to store the file UUID inside of the
	 * local storage for this account book
	 */
	public static final String DROPBOX_SYNC_UUID = "netsync.dropbox.fileid";
	

	// version numbers
	private final int majorVersion = 1;
	private final int minorVersion = 0;

	/**
	 * Suffix that sanityCheck, isValidBookFile and getBookFileForName rely on; for example the
	 * book name "My Money" maps to the folder "My Money.pelnovia".
	 */
	private static final String ACCOUNT_BOOK_EXTENSION   = ".pelnovia";
	private static final String ARCHIVE_FILE_EXTENSION   = ".moneydancearchive";
	private static final String ROOT_ACCOUNT_EXTENSION   = ".mdinternal";
	/**
	 * Resolves to "root.mdinternal", the file getLastModified looks for inside the root folder
	 * when no local storage is set.
	 */
	private static final String ROOT_ACCOUNT_FILE           = "root"+ROOT_ACCOUNT_EXTENSION;

	// Subdirectories in the account book
	private static final String ACCOUNT_BOOK_CHECKPOINT_SUBDIR  = "checkpt";
	/**
	 * getAttachmentsFolder returns this as a bare name, while the checkpoint subfolder is returned
	 * as a File under the root folder.
	 */
	private static final String ACCOUNT_BOOK_ATTACHMENTS_SUBDIR = "attach";
	
	private static final String OBJECT_TYPE_TXN		= "txn";
	/**
	 * Type labels used to pick per-type maps out of objectsByTypeAndID when the initial load
	 * finishes.
	 */
	private static final String OBJECT_TYPE_ACCOUNT = "acct";
	private static final String OBJECT_TYPE_CURRENCY = "curr";

	//set of listeners registered with the account book
	private CopyOnWriteArrayList<AccountBookListener> listeners;
	/**
	 * Copy-on-write lists let the notify loops iterate a snapshot while listeners are added or
	 * removed from other threads.
	 */
	private CopyOnWriteArrayList<AccountListener> accountListeners;
	
	// Additional data collections
	private ReminderSet reminders;
	/**
	 * Index of accounts by account number, filled from account items in didFinishInitialLoad,
	 * handleNewItem and handleItemUpdated, pruned in handleItemRemoved and emptied by
	 * localDataWasReset.
	 */
	private HashMap<Integer,Account> accountsByNum = new HashMap<Integer,Account>();
	/**
	 * Set by loggedChange and cleared by resetLoggedChanges; file listeners hear only about the
	 * false-to-true transition.
	 */
	private boolean hasLoggedChanges = false;
	/**
	 * Plain list; addFileListener and removeFileListener check membership so each listener appears
	 * at most once.
	 */
	private ArrayList<MDFileListener> fileListeners = new ArrayList<MDFileListener>();
	private HashMap<String,Object> keywordCache = new HashMap<String,Object>();
	/**
	 * Outer key is a sync item type such as "acct", "curr", "csnap" or "csplit"; inner key is the
	 * item UUID. Readers and writers synchronize on this outer map.
	 */
	private HashMap<String,HashMap<String,SyncableItem>> objectsByTypeAndID = new HashMap<String,HashMap<String,SyncableItem>>();
	
	// file-system related components
	private String             name                      = null;
	/**
	 * The root folder also defines identity, since equals and hashCode compare only this File.
	 */
	private File               rootDir;
	/**
	 * Paths waiting for cleanupDeletedAttachments; add does not check for duplicates, so
	 * unregisterAttachmentForDeletion removes every copy.
	 */
	private ArrayList<String>  attachmentFilesToDelete   = new ArrayList<String>();

	/**
	 * These collections stay null until initialize() runs.
	 */
	private TransactionSet transactionSet = null;
	private BudgetList budgets = null;
	private AddressBook addresses = null;
	private OnlineInfo onlineInfo = null;
	private ReportSpecManager memorizedItems = null;
	
	// root account: always contains a list of subaccounts
	private Account rootAccount = null;	
	
	// currency information
	private CurrencyTable currencyTable = null;
	
	/**
	 * Null until doInitialLoad; item lookups, registration and the notify methods check for null.
	 */
	private SyncableAccounts syncableAccounts = null;
	private Syncer syncer = null;
	/**
	 * Shared with the sync document through getSyncLockObject, so root-account replacement in
	 * setRootAccount does not interleave with sync work holding the same lock.
	 */
	private Object bigSyncLock = new Object();
	
	// when set to false, balance calculations for all accounts are deferred
	private boolean doRecalcs = true;
	
	// keeps track of whether we have skipped a balance recalc time,
	// and requested one that never happened, because of doRecalcs
	// we need to do a final recalc when started again
	private boolean pendingBalanceRecalc      = true;
	/**
	 * Serializes the check of doRecalcs and the recalculation itself in refreshAccountBalances.
	 */
	private Object  balanceRecalcLock         = new Object();
	
	// local meta information for this file, not synchronized
	private StreamTable publicMetaInfo = new StreamTable();
	
	// the local storage/file manager
	private LocalStorage localStorage = null;

	// queued background tasks
	private ArrayList<Runnable> runnables = new ArrayList<Runnable>();
	
	public LocalStorage getLocalStorage() {
		return localStorage;
	}
	
	/**
	 * The back-pointer is set before the storage is stored; the log line then calls getFileUUID,
	 * so the first storage attached to a book without an ID gets one generated and saved.
	 */
	public synchronized void setLocalStorage(LocalStorage newStorage) {
		newStorage.book = this;
		this.localStorage = newStorage;
		System.err.println("book:"+this+"; uuid:"+getFileUUID());
	}
	
	/**
	 * Reads the ID from local storage; when it is blank a random UUID is stored and saved, so
	 * later calls return the same value. Local storage must be set before calling.
	 */
	public final synchronized String getFileUUID() {
		String fileUUID = this.getLocalStorage().getString(DROPBOX_SYNC_UUID, null);
		if (StringUtils.isBlank(fileUUID)) {
			fileUUID = UUID.randomUUID().toString();
			this.getLocalStorage().put(DROPBOX_SYNC_UUID, fileUUID);
			this.getLocalStorage().save();
		}
		return fileUUID;
		
	}
	
	/**
	 * initialize() is safe to repeat and the syncer is built only on the first call. Recalculation
	 * is off during the load; switching it back on reruns the balance refresh if one was requested
	 * meanwhile, and pendingBalanceRecalc starts out true.
	 */
	public void doInitialLoad(boolean isSyncMaster) throws Exception {
		this.initialize();
		if (syncer==null) {
			this.setRecalcBalances(false);
			syncableAccounts = this.new SyncableAccounts(isSyncMaster);
			syncer = new Syncer(syncableAccounts);
			syncer.doInitialLoad();
			this.setRecalcBalances(true);
		}
	}
	
	/**
	 * Needs the syncer created by doInitialLoad.
	 */
	public synchronized void saveTrunkFile() throws Exception {
		syncer.saveNewTrunkFile(false);
	}
	
	/**
	 * The book counts as synced once it has at least one currency and at least one top-level
	 * account. The currency table must be non-null; a missing root account counts as not synced.
	 */
	public boolean hasCompletedInitialSync() {
		return
			((this.currencyTable.getCurrencyCount()>0) &&
			(this.rootAccount!=null && this.rootAccount.getSubAccountCount()>0));
	}
	
	public synchronized void startSyncing(SyncFolder syncFolder) throws Exception {
		this.startSyncing(syncFolder, false);
	}
	
	/**
	 * The sync folder is always updated, even when a background sync is already running and the
	 * method returns early. A non-master book holding no currencies or top-level accounts yet
	 * first downloads the trunk file and replaces its local data before the background sync
	 * starts.
	 */
	public synchronized void startSyncing(SyncFolder syncFolder, boolean isMasterSyncer) throws Exception {
		syncer.setSyncFolder(syncFolder);
		if (syncer.isRunningInBackground()) {
			return;
		}
		
		this.isMasterSyncer = isMasterSyncer;
		if (!isMasterSyncer && !this.hasCompletedInitialSync()) {
			syncer.downloadTrunkFile();
			syncer.replaceLocalDataWithSynced();
		}
		syncer.runInBackground();
	}
	
	/**
	 * stopSyncing, pauseSyncing and resumeSyncing are no-ops before doInitialLoad creates the
	 * syncer; resume acts only while the syncer is pausing.
	 */
	public synchronized void stopSyncing() {
		if (syncer==null) {
			return;
		}
		syncer.stopSyncing();
	}
	
	public synchronized void pauseSyncing() {
		if (syncer==null) {
			return;
		}
		syncer.pauseThread();
	}
	
	public synchronized void resumeSyncing() {
		if (syncer==null) {
			return;
		}
		if (syncer.isPausing()) {
			syncer.resumeThread();
		}
	}
	
	/**
	 * Looks the ID up in the sync document's registry; an ID that belongs to a non-account item
	 * gives null.
	 */
	public final Account getAccountByUUID(String acctID) {
		if (acctID==null) {
			return null;
		}
		SyncableItem item = this.getItemForID(acctID);
		return (item instanceof Account) ? (Account)item : null;
	}
	
	public final Account getAccountByNum(int acctNum) {
		// Negative numbers return null without touching the index.
		if (acctNum<0) {
			return null;
		}
		return this.accountsByNum.get(acctNum);
	}
	
	public Syncer getSyncer() {
	    return syncer;
	}


	/**
	 * Stores only the name and folder and creates the listener lists; the model collections come
	 * later from initialize().
	 */
	AccountBook(File folder) {
		this.name = StringUtils.stripExtension(folder.getName());
		this.rootDir = folder;

		listeners = new CopyOnWriteArrayList<AccountBookListener>();
		accountListeners = new CopyOnWriteArrayList<AccountListener>();
	}

	private boolean initialised = false;
	
	// Safe to call many times: creates the account book's components once,
	// before any method accesses them
	private synchronized void initialize() {
		if (initialised) {
			return;
		}
		
		this.currencyTable = new CurrencyTable(this);
		
		// The root account starts empty and is set later by initializeNewEmptyAccounts,
		// initializeAccounts or sync data.
		this.rootAccount = null;
		this.transactionSet = new TransactionSet(this);
		this.budgets  = new BudgetList(this);
        this.addresses = new AddressBook (this);
        this.reminders = new ReminderSet(this);
        this.onlineInfo = new OnlineInfo(this);
        this.memorizedItems = new ReportSpecManager(this);
        initialised = true;
	}

	/**
	 * Initializes an account book with empty accounts.
	 * Call this method only for new empty account books.
	 * @param defaultCurrencyID the default currency to create (e.g. CHF)
	 */
	public void initializeNewEmptyAccounts(String defaultCurrencyID) {
		// The currency table that initialize() created is replaced by the default table before the
		// root account is set, because setRootAccount runs a balance refresh. The result of
		// creating the folder is ignored.
		this.initialize();
		currencyTable = CurrencyUtil.createDefaultTable(this, defaultCurrencyID);
		this.createAccountBookStructure();
		setRootAccount (Account.makeAccount(this, Account.AccountType.ROOT, null));
	}

	/**
	 * Initializes an account book with the given
	 * set of accounts. This sets up the directory structure
	 * and sets the given root account.
	 */
	public void initializeAccounts(Account rootAccount) {
		// Same order as for a new empty book, but with the caller's root account.
		this.initialize();
		createAccountBookStructure();
		setRootAccount(rootAccount);
	}

	/*
	 * These methods return canned names for sub-divisions
	 * of the account book.
	 */
	public String getName()                { return name;  }
	public String getRootAccountFile()     { return ROOT_ACCOUNT_FILE;          }
	public String getAttachmentsFolder()   { return ACCOUNT_BOOK_ATTACHMENTS_SUBDIR;      }
	/**
	 * A new File on each call; the folder is not created here.
	 */
	public File getCheckpointsFolder()     { return new File(getRootFolder(), ACCOUNT_BOOK_CHECKPOINT_SUBDIR); }
	
	/**
	 * With local storage set, the storage answers for "."; otherwise the newest modification time
	 * among the root folder, root file, sync folder and sync out folder wins, and missing ones
	 * count as 0. For example, a folder at 1000 and a root file at 3000 with no sync folders give
	 * 3000.
	 */
	public long getLastModified() {
	    LocalStorage storage = this.getLocalStorage();
	    if (storage!=null) {
	        return storage.getLastModified(".");
	    }
	    
		File rootFile = new File(getRootFolder(), getRootAccountFile());
		File syncFolder = new File(getRootFolder(), "safe/tiksync");
		File syncOutFolder = new File(getRootFolder(), "safe/tiksync/out");
		
		long lastModified = getRootFolder().lastModified();
		lastModified = Math.max(lastModified, rootFile.exists() ? rootFile.lastModified() : 0);
		lastModified = Math.max(lastModified, syncFolder.exists() ? syncFolder.lastModified() : 0);
		lastModified = Math.max(lastModified, syncOutFolder.exists() ? syncOutFolder.lastModified() : 0);
		return lastModified;				
	}
	
	public List<File> getCheckpointFiles() {		
		// Accepts every entry, subfolders included.
		FileFilter checkpointFileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return true;
			}
		};
				
		ArrayList<File> files = new ArrayList<File>();
		File[] checkpointFiles = getCheckpointsFolder().listFiles(checkpointFileFilter);
		// listFiles returns null when the folder is missing or unreadable, which becomes an empty
		// list.
		if (checkpointFiles == null) {
			// the checkpoint folder doesn't exist or can't be read
			return files;
		}
		for (File f : checkpointFiles) {
			files.add(f);
		}
		return files;
	}
	

	public File getRootFolder() {
		return rootDir;
	}
	
	public File getTemporaryFolder() {
		// Path only; nothing is created on disk.
		return new File(rootDir, "tmp");
	}
	
	void setRootAccount(Account newRootAccount) {
		// Replacing the root and recalculating happen under bigSyncLock, so sync work holding the
		// same lock sees both or neither.
		synchronized (bigSyncLock) {
			rootAccount = newRootAccount;
			refreshAccountBalances();
		}
	}
	
	/**
	 * Moves every sub-account of the old root under the new one, but unlike setRootAccount it does
	 * not refresh balances. Passing the current root does nothing.
	 */
	void replaceRootAccount(Account newRootAccount) {
		if (rootAccount==newRootAccount) {
			return;
		}
		System.err.println("replacing root: " + rootAccount + " (" + (rootAccount==null?"":rootAccount.getUUID()) + ") with new root: " + newRootAccount + " (" + (newRootAccount==null?"":newRootAccount.getUUID()));
		Account oldRoot = rootAccount;
		if (oldRoot!=null) {
			// Iterating a copy keeps changes to the old root's list during reparenting from
			// disturbing the loop.
			for (Account subacct : new CopyOnWriteArrayList<Account>(oldRoot.getSubAccounts())) {
				subacct.setParentAccount(newRootAccount);
			}
		}
		this.rootAccount = newRootAccount;
	}
	
	public Account getRootAccount() {
		return rootAccount;
	}


	public TransactionSet getTransactionSet() {
		return transactionSet;
	}


	public CurrencyTable getCurrencies() {
		return currencyTable;
	}


	public ReminderSet getReminders() {
		return reminders;
	}


	public BudgetList getBudgets() {
		return budgets;
	}
	
	public AddressBook getAddresses() {
	    return addresses;
	}
	
	public OnlineInfo getOnlineInfo() {
		return onlineInfo;
	}
	
	public ReportSpecManager getMemorizedItems() {
	    return memorizedItems;
	}
	

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof AccountBook) {
			// Two books are equal when they point to the same root folder; hashCode below uses the
			// same File so hashed collections agree.
			return ((AccountBook)obj).getRootFolder().equals(getRootFolder());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getRootFolder().hashCode();
	}
	/**
	 * Creates the root folder of this account book if it doesn't exist yet.
	 */
	protected boolean createAccountBookStructure() {
		File rootFolder = getRootFolder();
		// An existing folder counts as success; false comes only from a failed mkdirs.
		if (!rootFolder.exists()) {
			// create a new account folder
			boolean rootCreated = rootFolder.mkdirs();
			if (!rootCreated) {
				// couldn't create the root account directory
				return false;
			}
		}
		return true;
	}

	/**
	 * Return user-friendly name for this account book
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Tells whether this account book structure seems valid
	 */
	public boolean isValid() {
		return sanityCheck();
	}
	
	/**
	 * Tells whether the supplied account book pointer looks valid.  Use isValid() instead.
	 */
	public static boolean isValid(AccountBook book) {
		return book.isValid();
	}

	/**
	 * Static accessor for creating an AccountBook object
	 */
	public static AccountBook accountBookForFolder(File folder) {
		return new AccountBook(folder);
	}

	/**
	 * Used to tell whether a given file name the name for a valid account book
	 * @param baseFolder The directory in which the account book is to be found
	 * @param bookName The user-visible name of this account book
	 * @return True if the above params point to a valid account book
	 */
	public static boolean isValidBookName(File baseFolder, String bookName) {
		// The name is sanitized and given the book extension first, so "A/B" is checked as
		// "A_B.pelnovia".
		File f = getBookFileForName(baseFolder, bookName);
		return f.exists() && f.isDirectory() && f.canRead();
	}

	/**
	 * Used to tell whether a given file name is the directory for a valid account book
	 * @param filename the name of the file to validate
	 * @return True if the above params point to a valid account book
	 */
	public static boolean isValidBookFile(String filename) {
		// do we have a file with the correct extension and it is a directory?
		return filename.endsWith(ACCOUNT_BOOK_EXTENSION) && new File(filename).isDirectory() && new File(filename).canRead();
	}

	/**
	 * Used to check if the component directory for a supposedly-valid
	 * account book seems sane (*.pelnovia) and is indeed a directory.
	 */
	private boolean sanityCheck() {
		File book = getRootFolder();
		// Requires an existing directory whose name ends with the book extension; unlike
		// isValidBookFile it does not test readability.
		if (!book.exists() || !book.isDirectory() ||
				!book.getName().endsWith(ACCOUNT_BOOK_EXTENSION)) {

			return false;
		}
		return true;
	}

	// save some meta information about this book
	public void setPublicMetaData(StreamTable newMetaInfo) {
		// Cloning on the way in and out keeps callers from changing the stored metadata through a
		// shared reference.
		this.publicMetaInfo = (StreamTable)newMetaInfo.deepClone();
	}
	
	public StreamTable getPublicMetaData() {
		return (StreamTable)this.publicMetaInfo.deepClone();
	}

	/**
	 * Clears listeners on whichever collections exist plus the account listeners; book listeners
	 * and file listeners stay registered. Queued attachment deletions run last.
	 */
	public void cleanUp() {
		if (this.reminders != null) {
			this.reminders.clearListeners();
		}
		if (this.transactionSet != null) {
			this.transactionSet.clearListeners();
		}
		if (this.currencyTable != null) {
			this.currencyTable.clearListeners();
		}
		if (this.budgets != null) {
			this.budgets.clearListeners();
		}
		this.accountListeners.clear();
		cleanupDeletedAttachments();
	}
	
	public void registerAttachmentForDeletion(String attachmentPath) {
		attachmentFilesToDelete.add(attachmentPath);
	}
	
	public void unregisterAttachmentForDeletion(String attachmentPath) {
		// remove(Object) drops one occurrence per call, so the loop repeats until none are left.
		while (attachmentFilesToDelete.remove(attachmentPath)) {  }		
	}
	
	public void cleanupDeletedAttachments() {
		for (String attachmentToDelete : attachmentFilesToDelete) {
			// A failure is logged and the loop goes on with the next path.
			try {
				this.getLocalStorage().delete(attachmentToDelete);
			} catch (Exception e) {
				System.err.println("Error deleting attachment: " + attachmentToDelete + ": " + e);
			}
		}
	}

	public void addListener(AccountBookListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AccountBookListener listener) {
		listeners.remove(listener);
	}
	
	public void addFileListener(MDFileListener listener) {
		if (!fileListeners.contains(listener)) {
			fileListeners.add(listener);
		}
	}
	
	public void removeFileListener(MDFileListener listener) {
		if (fileListeners.contains(listener)) {
			fileListeners.remove(listener);
		}
	}

	/**
	 * Adds an account listener
	 */
	public final void addAccountListener(AccountListener listener) {
		accountListeners.add(listener);
	}

	/**
	 * Removes an account listener
	 */
	public final void removeAccountListener(AccountListener listener) {
		accountListeners.remove(listener);
	}
	
	/**
	 * Clear all listeners
	 */
	void clearListeners() {
		accountListeners.clear();
	}

	/**
	 * Method for notifying account listeners of the deletion of an
	 * account.
	 */
	protected void notifyAccountDeleted(Account parent, Account deletedAcct) {
		// Before doInitialLoad every change is reported; once the sync document exists,
		// notifications are held back until its initial load is finished. Exceptions from one
		// listener are swallowed so the rest still get called.
		if (syncableAccounts==null || syncableAccounts.getIsFinishedInitialLoad()) {
			for (AccountListener listener : accountListeners) {
				try { listener.accountDeleted(parent, deletedAcct); } catch (Exception e) { }
			}
		}
	}
	

	/**
	 * Method for notifying account listeners of the addition of an
	 * account.
	 */
	protected void notifyAccountAdded(Account parent, Account newAccount) {
		// Same gating and exception handling as notifyAccountDeleted.
		if (syncableAccounts==null || syncableAccounts.getIsFinishedInitialLoad()) {
			for (AccountListener listener : accountListeners) {
				try { 
					listener.accountAdded(parent, newAccount);
				} catch (Exception e) { 
					// listener exceptions are ignored
				}
			}
		}
	}

	/**
	 * Method for notifying account listeners that the attributes
	 * of an account has changed.
	 */
	public void notifyAccountModified(Account acct) {
		if (syncableAccounts==null || syncableAccounts.getIsFinishedInitialLoad()) {
			for (AccountListener listener : accountListeners) {
				try { listener.accountModified(acct); } catch (Exception e) { }
			}
		}
	}

	/**
	 * Method for notifying listeners that the balance for an
	 * account has changed.
	 */
	protected void notifyBalanceChanged(Account acct) {
		// refreshAccountBalances calls this with the root account after a recalculation finds
		// changes.
		if (syncableAccounts==null || syncableAccounts.getIsFinishedInitialLoad()) {
			for (AccountListener listener : accountListeners) {
				try { listener.accountBalanceChanged(acct); } catch( Exception e) { }
			}
		}
	}


	/**
	 * When recalculation is on and the initial load is finished, every balance is zeroed and
	 * rebuilt from the transaction set, and checkBalanceListeners reports whether anything
	 * changed. Otherwise pendingBalanceRecalc is set so that setRecalcBalances(true) can run the
	 * deferred refresh. Listeners are notified outside the lock, and only when there were changes.
	 */
	public boolean refreshAccountBalances() {
		boolean wereChanges = false;
		Account root = null;
		synchronized (balanceRecalcLock) {
			if (doRecalcs && syncableAccounts.getIsFinishedInitialLoad()) {
    			root = this.getRootAccount();
    			if (root!=null) {
    				root.zeroAllBalances();
        			this.getTransactionSet().calculateAcctBalances();
    				wereChanges = root.checkBalanceListeners();
    			}
    			pendingBalanceRecalc = false;
			}
			else {
				pendingBalanceRecalc = true;
			}
		}
		if (wereChanges) {
			for (AccountBookListener listener : listeners) {
				if (listener == null)
				continue;
				listener.balancesHaveChanged(this);
			}
			notifyBalanceChanged(root);
		}
		return wereChanges;
	}
	
	public void refreshAccountBalancesAsync() {
	}
	
	private Runnable AccountBalanceRefresher = new Runnable() {
		@Override
		public void run() {
			AccountBook.this.refreshAccountBalances();
		}
	};
	
	
	/**
	 * Both intervals are 2000 ms: the delay after an item is queued and the gap between later
	 * purge runs.
	 */
	private static final long QUEUE_PURGE_DELAY     =  2 * 1000L;
	private static final long QUEUE_PURGE_INTERVAL  =  2 * 1000L;

	/**
	 * Only a false-to-true switch can trigger work, and only if a refresh was skipped meanwhile.
	 * For example, a load sets false, a refresh attempted during the load sets the pending flag,
	 * and setting true runs exactly one refresh.
	 */
	public void setRecalcBalances(boolean doRecalcs) {
		if (doRecalcs && this.doRecalcs!=doRecalcs) {
			this.doRecalcs = doRecalcs;
    		if (pendingBalanceRecalc) {
    			refreshAccountBalances();
			}
		}
		else {
			this.doRecalcs = doRecalcs;
		}
	}
	
	public boolean getRecalcBalances() {
		return doRecalcs;
	}
	
	public boolean logRemovedItems(List<PelnoviaSyncableItem> itemsToRemove) {
		// Pending modifications are flushed first so they reach the log before the deletions; if
		// that fails, nothing is logged.
		if (!processQueuedItems()) {
			return false;
		}

		// build a deletion record for each item
		ArrayList<SyncRecord> logEntries = new ArrayList<SyncRecord>();
		for (PelnoviaSyncableItem removedItem : itemsToRemove) {
			SyncRecord logEntry = new SyncRecord();
			String itemID = removedItem.getUUID();
			// For an item of type "txn" the label is "del.txn", and the record carries only the
			// item's ID.
			logEntry.setLabel("del."+removedItem.getSyncItemType());
			logEntry.put("id", itemID);

			logEntries.add(logEntry);
		}

		// add to logger
		try {
			// All deletion records go to the syncer in one call; on failure the book is not marked
			// as changed and false is returned.
			this.getSyncer().addTxns(logEntries);
		} catch(Exception e) {
			// log an error if we can't record this change in the
			// logger, though this shouldn't ever happen
			System.err.println("Unable to log local deletion(s): " + e);
			e.printStackTrace(System.err);
			return false;
		}
		this.loggedChange();

		return true;
	}
	
	public boolean logRemovedItem(PelnoviaSyncableItem removedItem) {
		return logRemovedItems(Arrays.asList(removedItem));
	}
	
	/**
	 * Adds the item to the sync registry and the type index without writing a log record; does
	 * nothing before doInitialLoad.
	 */
	public void registerNewItemWithoutSyncing(SyncableItem newItem) {
		if (syncableAccounts!=null) {
			syncableAccounts.registerNewItem(newItem);
		}
	}

	public boolean logModifiedItem(PelnoviaSyncableItem modifiedItem) {
		// A short UUID only triggers a warning; the item is still queued and logged.
		if (modifiedItem.getUUID().length() < 5) {
			System.err.println("GOTCHA! attempting to record item with an UUID of "+modifiedItem.getUUID()+": " + modifiedItem);
		}
		// Unlike queueModifiedItem, the item is added without a duplicate check and the queue is
		// processed right away.
		synchronized (queuedItems) {
			queuedItems.add(modifiedItem);
			return processQueuedItems();
		}
	}
	
	public boolean logModifiedItems(List<PelnoviaSyncableItem> modifiedItems) {
		synchronized (queuedItems) {
			queuedItems.addAll(modifiedItems);
			return processQueuedItems();
		}		
	}
		
	/**
	 * Besides holding pending items, this list is the monitor that serializes processQueuedItems
	 * and every queue change.
	 */
	private ArrayList<PelnoviaSyncableItem> queuedItems = new ArrayList<PelnoviaSyncableItem>();
	/**
	 * Earliest scheduled purge time in ms; 0 means none is scheduled.
	 */
	private long nextPurgeTime = 0L;

	/**
	 * Queues an item for later logging and wakes the background task instead of processing now.
	 * Duplicates are skipped.
	 */
	void queueModifiedItem(PelnoviaSyncableItem item) {
		synchronized (queuedItems) {
			if (!queuedItems.contains(item)) {
				queuedItems.add(item);
			}
		}
		
		long nextTime = System.currentTimeMillis() + QUEUE_PURGE_DELAY;
		// mark the next time to do a queue purge in a non-atomic
		// fashion, just in case another thread happens to sneak in
		if (nextPurgeTime <= 0 || nextPurgeTime > nextTime) {
			nextPurgeTime = nextTime;
		}

		synchronized (runnables) {
			// The task goes on the list once, however often items are queued.
			if (!runnables.contains(saveQueuedItemsTask)) {
				runnables.add(saveQueuedItemsTask);
			}
			synchronized (runnables) {
				runnables.notify();
			}
		}
	}
	
	public boolean save() {
		// Queued items must be logged before the transaction log is written to storage, or they
		// would be missing from it.
		if (!processQueuedItems()) {
			return false;
		}
		try {
			this.syncer.syncTxnLogToStorage();
			return true;
		} catch (Exception e) {
			System.err.println("Error syncing transaction log: " + e);	
		}
		return false;
	}
	
	/**
	 * Returns false when there is no syncer or a record cannot be handed over; an empty queue
	 * counts as success.
	 */
	boolean processQueuedItems() {
		Syncer syncer = this.getSyncer();
		if (syncer==null) {
			return false;
		}
		synchronized (queuedItems) {
	        try {
	            if (queuedItems.size()<=0) {
	            	return true;
	            }
	            if (Syncer.DEBUG) { System.err.println("SYNC: processing " + queuedItems.size() + " items"); }
	            boolean changed = false;
	            // Iterates a copy because each item is removed from the live queue once the syncer
	            // accepts its record.
	            for (SyncableItem modifiedItem : new ArrayList<PelnoviaSyncableItem>(queuedItems)) {
	                SyncRecord logEntry = new SyncRecord();
	
	                //first see if the item is registered
	                String itemID = modifiedItem.getUUID();
	                // An item not yet in the registry is registered first so later ID lookups and
	                // the type index find it.
	                if (this.getItemForID(itemID)==null) {
	                	// item is not registered yet, so register it before logging
	                	this.registerNewItemWithoutSyncing(modifiedItem);
	                }
            		logEntry.setLabel("mod."+modifiedItem.getSyncItemType());
	
	                // ask the item to sync itself, and then send off to the logger for writing to txn files
	                modifiedItem.itemWillSync(logEntry);
	                changed = true;
	
	                if (Syncer.DEBUG && syncableAccounts!=null && syncableAccounts.getIsFinishedInitialLoad()) {
	                	System.err.println("changed: " + modifiedItem + " --> " + logEntry.writeToString());
	                }
	
	                try {
	                	syncer.addTxn(logEntry);
	                	queuedItems.remove(modifiedItem);
	                } catch(Exception e) {
	                    // log an error if we can't record this change in the
	                    // logger, though this shouldn't ever happen
	                    System.err.println("Unable to log local change: " + e);
	                    e.printStackTrace(System.err);
	                    // The failing item and every item after it stay queued for the next
	                    // attempt.
	                    return false;
	                }
	            }
	            if (changed) {
	            	this.loggedChange();
	            }
	        } catch (ConcurrentModificationException e) {
	        	e.printStackTrace(System.err);
	        }
	        return true;
		}
    }

	/**
	 * One shared instance, so runnables.contains can find it and queueModifiedItem adds it only
	 * once.
	 */
	private Runnable saveQueuedItemsTask = new AutoSaveTask();

	public void setFinishedInitialLoad(boolean b) {
	    if (syncableAccounts!=null) {
	        syncableAccounts.setFinishedInitialLoad(b);
	    }
    }
	
	/**
	 * The finally block reschedules the next purge even when processing throws, so queued items
	 * keep being retried.
	 */
	private class AutoSaveTask implements Runnable {
		@Override
		public void run() {
			try {
				processQueuedItems();
			} finally {
				scheduleQueuePurgeInMillisecondsFromNow(QUEUE_PURGE_INTERVAL);
			}
		}
	}
	
	/**
	 * A non-positive delay clears the schedule without queuing the task. Otherwise the task is
	 * queued only when the new time is earlier than the stored one; for example a pending purge
	 * 500 ms away is kept when 2000 ms is asked.
	 */
	public void scheduleQueuePurgeInMillisecondsFromNow(long inXMilliseconds) {
		if (inXMilliseconds<=0) {
			nextPurgeTime = 0L;
		}
		else {
			long nextTime = System.currentTimeMillis() + inXMilliseconds;
			// mark the next time to do a queue purge in a non-atomic
			// fashion, just in case another thread happens to sneak in
			if (nextPurgeTime <= 0 || nextPurgeTime > nextTime) {
				nextPurgeTime = nextTime;
				synchronized (runnables) {
					runnables.add(saveQueuedItemsTask);
					runnables.notify();
				}
			}
		}
	}
	
	public boolean hasLoggedChanges() {
		return this.hasLoggedChanges;
	}
	
	public final synchronized void resetLoggedChanges() {
		this.hasLoggedChanges = false;
	}
	
	/**
	 * File listeners get the root account once per dirty period; later changes are silent until
	 * resetLoggedChanges.
	 */
	private final synchronized void loggedChange() {
		if (!this.hasLoggedChanges) {
			this.hasLoggedChanges = true;
			for (MDFileListener listener : fileListeners) {
				listener.dirtyStateChanged(this.getRootAccount());
			}
		}
	}
	
	public final PelnoviaSyncableItem getItemForID(String itemID) {
		// Null before doInitialLoad; the cast assumes every registered item is a
		// PelnoviaSyncableItem.
		return this.syncableAccounts==null ? null : (PelnoviaSyncableItem)syncableAccounts.itemForID(itemID);
	}
	

	/**
	 * Returns a copy so callers iterate without holding the lock; an unknown type gives an
	 * immutable empty list.
	 */
	public List<SyncableItem> getItemsWithType(String type) {
		synchronized (objectsByTypeAndID) {
			HashMap<String, SyncableItem> map = objectsByTypeAndID.get(type);
			if (map==null) {
				return Collections.emptyList();
			}
			return new ArrayList<SyncableItem>(map.values());
		}
	}
	

	
	/**
	 * The SyncableDoc the Syncer drives; its callbacks turn incoming sync records into updates of
	 * the book's collections and indexes.
	 */
	private class SyncableAccounts extends SyncableDoc {

		SyncableAccounts(boolean isSyncMaster) {
	        super(isSyncMaster);
        }
		@Override
		protected Object getSyncLockObject() {
			return bigSyncLock;
		}

		@Override
		public SyncStorage getLocalStorage() {
			return AccountBook.this.getLocalStorage();
		}
		
		/**
		 * Each transaction adds its value to its account's start balance while the transaction set
		 * is locked; balances are refreshed in finally even if that adjustment throws.
		 */
		@Override
		public void trunkDataLoaded() {
			try {
				TransactionSet txns = AccountBook.this.getTransactionSet();
				synchronized (txns) {
					for (AbstractTxn txn : txns.iterableTxns()) {
						txn.getAccount().adjustStartBalance(txn.getValue());
					}
				}
			} finally {
				AccountBook.this.refreshAccountBalances();
			}
		}
		
		@Override
		protected void willPerformInitialLoad() {
	        AccountBook.this.setRecalcBalances(false);
		}
		
		@Override
		protected void didFinishInitialLoad() {
			CurrencyTable currencies = AccountBook.this.getCurrencies();

        	CurrencyType baseCurr = currencies.getBaseType();
        	if (baseCurr==null) {
        		System.err.println("Error: no base currency has been set");
        	}
			// makeOrGetMapForSyncablesOfType creates an empty map when none of this type were
			// loaded, so the loop simply does nothing.
			for (SyncableItem snap : this.makeOrGetMapForSyncablesOfType("csnap").values()) {
				if (!(snap instanceof CurrencySnapshot)) {
					continue;
				}
				CurrencySnapshot currSnap = (CurrencySnapshot)snap;
				currSnap.registerWithCurrency();
			}
			for (SyncableItem split : this.makeOrGetMapForSyncablesOfType("csplit").values()) {
				if (!(split instanceof CurrencySplit)) {
					continue;
				}
				CurrencySplit currSplit = (CurrencySplit)split;
            	currSplit.registerWithCurrency();
			}
			for (SyncableItem curr : this.makeOrGetMapForSyncablesOfType(OBJECT_TYPE_CURRENCY).values()) {
				if (!(curr instanceof CurrencyType)) {
					continue;
				}
				CurrencyType type = (CurrencyType)curr;
				// snapshots and splits were registered above, so sort each currency's history
				type.sortSnapshots();
				type.sortStockSplits();
			}
			for (SyncableItem acct : this.makeOrGetMapForSyncablesOfType(OBJECT_TYPE_ACCOUNT).values()) {
				// Unlike the loops above, this cast expects every "acct" entry to be an Account.
				Account account = (Account)acct;
				accountsByNum.put(account.getAccountNum(), account);
				account.ensureAccountStructure();
			}

			
			Account root = AccountBook.this.getRootAccount();
			if (root!=null) {
				root.sortAccounts(false);
			}
			
			AccountBook.this.setRecalcBalances(true);
			AccountBook.this.refreshAccountBalances();
		}
		@Override
		public void syncingBegan() {
			for (AccountBookListener l : listeners) {
				if (l == null) {
					continue;
				}
				l.syncingBegan(AccountBook.this);
			}
	    }
		
		@Override
        public void syncingFinished(boolean success, String errorMessageIfAny) {
			for (AccountBookListener l : listeners) {
				if (l == null) {
					continue;
				}
				l.syncingFinished(AccountBook.this, success, errorMessageIfAny);
			}
		}
		
		/**
		 * The unlocked read handles the common case; the locked re-check keeps two threads from
		 * each creating a map for the same type. Callers that already hold the lock can re-enter
		 * it because Java monitors are reentrant.
		 */
		private HashMap<String,SyncableItem> makeOrGetMapForSyncablesOfType(String type) {
			HashMap<String, SyncableItem> map = objectsByTypeAndID.get(type);
			if (map!=null) {
				return map;
			}
			synchronized (objectsByTypeAndID) {
				map = objectsByTypeAndID.get(type);
				if (map!=null) {
					return map;
				}
				else {
					map = new HashMap<String,SyncableItem>();
					objectsByTypeAndID.put(type, map);
					return map;					
				}
			}
		}

		@Override
        protected SyncableItem handleNewItem(SyncRecord txnDict) {
			String label = txnDict.getLabel();
			int dotIdx = label.indexOf('.');
			String itemType = txnDict.getString("obj_type", null);
			{
				// Without "obj_type" the type comes from the label after the first dot, for
				// example "mod.acct" gives "acct", and it is written back before the factory reads
				// it. A label without a dot leaves it unset.
				if (itemType==null) {
					if (dotIdx >= 0) {
						itemType = label.substring(dotIdx + 1);
						txnDict.put("obj_type", itemType);
					}
				}
			}
			
			PelnoviaSyncableItem item = PelnoviaSyncableItem.makeSyncableItem(AccountBook.this, txnDict);
			
			synchronized (objectsByTypeAndID) {
				this.makeOrGetMapForSyncablesOfType(item.getSyncItemType()).put(item.getUUID(), item);
			}
			
			// The item is already in the type map, so registration only adds it to the document
			// registry.
			this.registerNewItem(item);
			
			if (item instanceof ParentTxn) {
				transactionSet.txnWasUpdated((ParentTxn)item, true);
			}
			else if (item instanceof Reminder) {
				reminders.notifyReminderAdded((Reminder)item);
			}
			else if (item instanceof BudgetItem) {
				BudgetItem budgetItem = (BudgetItem)item;
				if (this.getIsFinishedInitialLoad()) {
					Budget budget = budgetItem.getBudget();
					if (budget!=null) {
						budget.fireBudgetModified();
					}
					else {
						System.err.println("Warning: got budget item with no budget: " + item);
					}
				}
			}
			else if (item instanceof Budget) {
				if (this.getIsFinishedInitialLoad()) {
					Budget budget = (Budget)item;
					budget.fireBudgetModified();				
				}
			}
			else if (item instanceof Account) {
				Account acct = (Account)item;
				accountsByNum.put(acct.getAccountNum(), acct);
				if (this.getIsFinishedInitialLoad()) {
					acct.ensureAccountStructure();
				}
			}
			else if (item instanceof CurrencyType) {
				getCurrencies().currencyWasAdded((CurrencyType)item);
			}
			return item;
        }
		
		@Override
        protected void handleItemRemoved(String itemID) {
			SyncableItem itemToRemove = this.itemForID(itemID);
			SyncableItem oldItem = null;
			boolean special = false;
			if (itemToRemove==null) {
				if (special) {
					System.err.println("was asked to remove item " + itemID + " but we don't seem to have it.  already deleted?");
				}
				return;
			}
			
			synchronized (objectsByTypeAndID) {
				oldItem = (SyncableItem) 
					this.makeOrGetMapForSyncablesOfType(itemToRemove.getSyncItemType()).remove(itemID);
			}
			if (itemToRemove instanceof AbstractTxn) {
				getTransactionSet().txnWasRemoved(((AbstractTxn)itemToRemove).getParentTxn());
				refreshAccountBalances();
			}
			else if (itemToRemove instanceof CurrencyType) {
				getCurrencies().currencyWasDeleted((CurrencyType)itemToRemove);
			}
			else if (itemToRemove instanceof Budget) {
				budgets.notifyBudgetRemoved((Budget)itemToRemove);
			}
			else if (itemToRemove instanceof Account) {
				Account acct = (Account)itemToRemove;
				Account parent = acct.getParentAccount();
				parent.removeSubAccount(acct, false);
				accountsByNum.remove(acct.getAccountNum());
			}
			else if (itemToRemove instanceof Reminder) {
				reminders.notifyReminderRemoved((Reminder)itemToRemove);
			}
			else if (itemToRemove instanceof CurrencySnapshot) {
				CurrencySnapshot snap = (CurrencySnapshot)itemToRemove;
				CurrencyType curr = snap.currency;
				if (curr!=null) {
					curr._removeSnapshot(snap);
				}
			}
			else if (itemToRemove instanceof CurrencySplit) {
				CurrencySplit split = (CurrencySplit)itemToRemove;
				CurrencyType curr = split.currency;
				if (curr!=null) {
					curr._removeSplit(split);
				}
			}
			if (special) {
				System.err.println("SPECIAL: removed item: " + oldItem);
			}
        }

		@Override
        protected void handleItemUpdated(SyncableItem item, SyncRecord newInfo) {
			super.handleItemUpdated(item, newInfo);
			synchronized (objectsByTypeAndID) {
				this.makeOrGetMapForSyncablesOfType(item.getSyncItemType()).put(item.getUUID(), item);
			}

			if (item instanceof PelnoviaSyncableItem) {
				((PelnoviaSyncableItem)item).clearEditingMode();
			}
			
			if (item instanceof ParentTxn) {
				transactionSet.txnWasUpdated((ParentTxn)item, false);
			}
			else if (item instanceof Budget) {
				if (this.getIsFinishedInitialLoad()) {
					budgets.notifyBudgetModified((Budget)item);
				}
			}
			else if (item instanceof Account) {
				Account acct = (Account)item;
				accountsByNum.put(acct.getAccountNum(), acct);
				if (this.getIsFinishedInitialLoad()) {
					acct.ensureAccountStructure();
					AccountBook.this.notifyAccountModified(acct);
					// The flag is cleared after the refresh so the same change does not trigger
					// another recalculation.
					if (acct.balanceHasChanged) {
						AccountBook.this.refreshAccountBalances();
						acct.balanceHasChanged = false;
					}
				}        					
			}
			else if (item instanceof Reminder) {
				if (this.getIsFinishedInitialLoad()) {
					reminders.notifyReminderModified((Reminder)item, false);
				}
			}
			else if (item instanceof BudgetItem) {
				if (this.getIsFinishedInitialLoad()) {
					BudgetItem budgetItem = (BudgetItem)item;
					Budget budget = budgetItem.getBudget();
					if (budget!=null) {
						budget.fireBudgetModified();						
					}
					else {
						System.err.println("Warning: got budget item with no budget: " + item);
					}
				}
			}
			else if (item instanceof Budget) {
				if (this.getIsFinishedInitialLoad()) {
					Budget budget = (Budget)item;
					budget.fireBudgetModified();
				}
			}
			else if (item instanceof OnlineService) {
				if (this.getIsFinishedInitialLoad()) {
					((OnlineService)item).notifyModified();
					onlineInfo.notifyServiceModified((OnlineService)item);
				}
			}
			else if (item instanceof ReportSpec) {
				if (this.getIsFinishedInitialLoad()) {
					memorizedItems.notifyItemModified((ReportSpec)item);
				}
			}
			else if (item instanceof CurrencyType) {
				getCurrencies().currencyWasUpdated((CurrencyType)item);
			}
        }
		
		@Override
        protected void localDataWasReset() {
			if (currencyTable!=null) currencyTable.removeAllExceptBase();
			if (transactionSet!=null) transactionSet.removeAll();
			if (rootAccount!=null) rootAccount = new Account(AccountBook.this);
			accountsByNum.clear();
			synchronized (objectsByTypeAndID) {
				objectsByTypeAndID.clear();
				CurrencyType base = currencyTable==null ? null : currencyTable.getBaseType();
				if (base!=null) {
					this.makeOrGetMapForSyncablesOfType(base.getSyncItemType()).put(base.getUUID(), base);
				}
			}
	    }
		
		@Override
		public void notifyDataReplaced() {
			for (AccountBookListener l : listeners) {
				if (l == null) {
					continue;
				}
				l.accountBookDataReplaced(AccountBook.this);
			}			
		}
		@Override
		public void notifyDataUpdated() {
			for (AccountBookListener l : listeners) {
				if (l == null) {
					continue;
				}
				l.accountBookDataUpdated(AccountBook.this);
			}
		}
		
		/**
		 * Only items the registry reports as new reach the type index, and an existing entry for
		 * the same ID is never overwritten. A UUID shorter than 3 characters logs a warning but is
		 * still registered.
		 */
		public void registerNewItem(SyncableItem newItem) {
			boolean isNew = super.registerItemWithID(newItem);
			if (isNew) {
				String uuid = newItem.getUUID();
				if (uuid.length()<3) {
					System.err.println("Gotcha! registering ID " + uuid + " with object: " + newItem);
				}
				
				synchronized (objectsByTypeAndID) {
					HashMap<String, SyncableItem> typeMap = this.makeOrGetMapForSyncablesOfType(newItem.getSyncItemType());
					if (!typeMap.containsKey(uuid)) {
						typeMap.put(uuid, newItem);
					}
				}
			}			
		}
	}

	/**
	 * Tries the names in order and returns the first folder that does not exist yet; when all are
	 * taken, it numbers the first name through getUnusedFileNameWithBase.
	 */
	public static File getUnusedFriendlyFileInBase(File baseFolder) {
		String[] defaultBookNames = new String[] {
				"Personal Finances",
				"Business Finances",
				"My Finances",
				"My Money",
				"Moolah",
				"Personal Accounts",
				"Pirate Treasure",
				"Business Accounts",
				"All My Money",
				"My Bank Stuff",
				"My Wealth",
				"Personal Wealth",
				"The Green Stuff",
				"Cash Hoards",
				"Offshore Books",
				"Jason Bourne's Safety Deposit Details"
		};
		if (defaultBookNames ==null || defaultBookNames.length<1) {
			defaultBookNames = new String[] { "Personal Finances" };
		}
		
		String defaultName = null;
		for (String possibleName : defaultBookNames) {
			File possibleFile = getBookFileForName(baseFolder, possibleName);
			if (!possibleFile.exists()) {
				return possibleFile;
			}
		}
		
		// ok, we ran out of default names, now number the first one
		return getUnusedFileNameWithBase(baseFolder, defaultBookNames[0]);
	}
	
	/**
	 * An empty name becomes "Finances". The plain name is tried first, then "<name> 2" through
	 * "<name> 400", then "<name>-<current millis>". For example, with "My Money" and "My Money 2"
	 * taken the result is "My Money 3.pelnovia".
	 */
	public static File getUnusedFileNameWithBase(File containerFolder, String baseName) {
		if (StringUtils.isEmpty(baseName)) {
			baseName = "Finances";
		}
		File possibleFile = getBookFileForName(containerFolder, baseName);
		if (!possibleFile.exists()) {
			return possibleFile;
		}
		
		for (int i=2; i<=400; i++) {
			// come on!  Don't have this many pelnovia folders!
			String possibleName = baseName + " " + i;
			possibleFile = getBookFileForName(containerFolder, possibleName);
			if (!possibleFile.exists()) {
				return possibleFile;
			}
		}

		System.err.println("Warning: we seem to have run out of file names starting with " + baseName + " in " + containerFolder.getAbsolutePath());
		String possibleName = baseName + "-" + System.currentTimeMillis();
		return getBookFileForName(containerFolder, possibleName);	
	}
	
	/**
	 * Returns the folder for a book with the given name inside the container folder
	 */
	public static File getBookFileForName(File containerFolder, String bookName) {
		// Sanitizing happens before the extension is added, so the extension's own dot survives.
		bookName = stripNonFilenameSafeCharacters(bookName);
		String accountBookFolder = bookName + ACCOUNT_BOOK_EXTENSION;
		return new File(containerFolder, accountBookFolder);
	}
	
	/**
	 * Splitting on spaces gives 12 single-character strings: * . " / \ [ ] : ; | = and the comma.
	 */
	private static final String[] UNSAFE_CHARS = "* . \" / \\ [ ] : ; | = ,".split(" ");
	/**
	 * Each unsafe character is replaced with "_"; the dot is included, so "Jo.Books" becomes
	 * "Jo_Books".
	 */
	public static String stripNonFilenameSafeCharacters(String filename) {
		StringBuilder unsafeFileName = new StringBuilder(filename);
		for (String unsafe : UNSAFE_CHARS) {
			if (filename.contains(unsafe)) {
				filename = filename.replace(unsafe, "_");
			}
		}		
		
		return filename;
	}
	
	/**
	 * Set by startSyncing; a master syncer skips the initial trunk download there.
	 */
	private boolean isMasterSyncer = false;
	
	/**
	 * Creates a uniquely named folder under /tmp marked for deletion at exit, which
	 * File.deleteOnExit only manages while the folder is empty. The collections are initialized,
	 * but there is no syncer or local storage.
	 */
	public static AccountBook fakeAccountBook() {
		File tmpFolder = new File("/tmp/fake-" + System.currentTimeMillis() + ".pelnovia");
		tmpFolder.mkdirs();
		tmpFolder.deleteOnExit();
		
		AccountBook fakeBook = AccountBook.accountBookForFolder(tmpFolder);
		fakeBook.initialize();
		return fakeBook;
	}
	
}
