package com.zaltaria.pelnovia.model

import com.zaltaria.internal.AccountBookFileStorage
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.tiksync.SyncDelegate
import com.zaltaria.tiksync.SyncFolder
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncStatus
import com.zaltaria.tiksync.SyncStatus.StatusCode.*
import com.zaltaria.tiksync.SyncableDoc
import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.tiksync.Syncer
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * An Account Book. Its data lives in a folder whose name ends with the `.pelnovia` extension.
 */
class AccountBook(folder: File) {

    /** Get the user defined name of this book - typically just the folder name (without the extension)  */
    var name: String = StringUtils.stripExtension(folder.name)
        private set

    var undoManager: UndoManagerInterface? = null

    /** The folder where all of the account book's data exists  */
    var rootFolder: File = folder
        private set
    private val attachmentFilesToDelete = ArrayList<String>()

    internal val accountHierarchyLock = ReentrantLock()

    /**
     * The syncer for the book.
     * @return the syncer object
     */
    var syncer: Syncer? = null
        private set

    private val bigSyncLock = ReentrantLock()

    var localStorage: LocalStorage? = null
        set(newStorage) {
            // Storage can be set once. Setting the same object again re-runs setBook, and any
            // other value, including null, is rejected.
            if (field != null && field != newStorage) {
                assert(false) { "Attempting to change the storage for an account book after it has already been set" }
                return
            }

            if (newStorage != null) {
                newStorage.setBook(this)
            }
            field = newStorage
        }

    private val listeners: MutableCollection<WeakReference<AccountBookListener>> = ConcurrentLinkedQueue()
    private val accountListeners: MutableCollection<WeakReference<AccountListener>> = ConcurrentLinkedQueue()
    private var hasLoggedChanges = false

    private val fileListeners: MutableCollection<WeakReference<MDFileListener>> = ConcurrentLinkedQueue()

    fun isFinishedInitialLoad(): Boolean {
        return syncableAccounts.isFinishedInitialLoad()
    }

    fun setFinishedInitialLoad(b: Boolean) {
        syncableAccounts.setFinishedInitialLoad(b)
    }

    private var initialised = false
    /**
     * A dummy path. Because initialize is never called, the lateinit collections stay unset, and
     * reading currencies, reminders and the like throws UninitializedPropertyAccessException.
     */
    private constructor() : this(File("/not-a-real-file")) {
        this.name = "Currency Snapshot Dummy"
    }

    /**
     * Internal function to set up the data structures that will hold the files informaiton, and be needed later.
     * This method is safe to call multiple times, and has no effect if called multiple times.
     */
    @Synchronized
    private fun initialize() {
        // localDataWasReset clears this flag to force a rebuild of fresh collections.
        if (this.initialised) {
            return
        }
        accountsByNum.clear()
        currencies = CurrencyTable(this)
        rootAccount = null
        this.transactionSet = TransactionSet(this)
        this.budgets = BudgetList(this)
        this.addresses = AddressBook(this)
        this.reminders = ReminderSet(this)
        this.onlineInfo = OnlineInfo(this)
        this.memorizedItems = ReportSpecManager(this)
        this.initialised = true
    }

    @get:Synchronized
    val fileUUID: String?
        /**
         * Get a UUID for this file. These are used by Dropbox sync, to keep track
         * of which file is which
         * @return a UUID unique to this file
         */
        get() {
            val storage = localStorage
            if (storage == null) {
                return null
            }
            // The first read creates and saves an ID, and blank values are replaced, so this
            // getter can write to storage. Without storage it returns null.
            var fileUUID = storage.getString(DROPBOX_SYNC_UUID, null)
            if (StringUtils.isBlank(fileUUID)) {
                fileUUID = StringUtils.createUniqueID()
                storage.put(DROPBOX_SYNC_UUID, fileUUID)
                storage.save()
            }
            return fileUUID
        }

    @Throws(Exception::class)
    fun doInitialLoad(isSyncMaster: Boolean) {
        this.initialize()

        val storage = this.localStorage
        if (storage == null) {
            assert(false) { "Attempted to load an AccountBook that has no storage!" }
            return
        }
        if (this.syncer == null) {
            // Recalculation is off while the syncer loads all records, so balances are computed
            // once when it is turned back on. The syncer is built only once per book.
            this.setRecalcBalances(false)
            this.isMasterSyncer = isSyncMaster
            this.syncableAccounts = SyncableAccounts(storage)
            this.syncer = Syncer(syncableAccounts)
            this.syncer!!.doInitialLoad()
            this.setRecalcBalances(true)
        }
    }

    @Synchronized
    @Throws(Exception::class)
    fun saveTrunkFile() {
        if (this.syncer != null) {
            syncer!!.saveNewTrunkFile(false)
        }
    }

    fun hasCompletedInitialSyncXXXSHOULDBEUNUSED(): Boolean {
        return (currencies.currencyCount > 0)
                && rootAccount != null
                && rootAccount!!.subAccountCount > 0
    }

    fun isPerformingInitialSync(): Boolean {
        // A missing flag (null) counts as still initializing. Only an explicit false ends it.
        if (syncer?.needsForcePull ?: false) {
            return true
        }
        val b = syncableAccounts.getLocalStorage().getBoolean(INITIALIZING_SYNC_STORAGE_KEY)
        return b != false
    }

    fun setPerformingInitialSync(value: Boolean) {
        syncableAccounts.getLocalStorage().put(INITIALIZING_SYNC_STORAGE_KEY, value)
        syncableAccounts.getLocalStorage().save()
    }

    /**
     * This will start syncing the file in a background process.
     */
    @Throws(Exception::class)
    fun startSyncing(syncFolder: SyncFolder, callback: SyncDelegate?, isMasterSyncer: Boolean) {
        val syncer1 = this.syncer
        if (syncer1 == null) {
            return
        }
        // The callback and folder are updated even when sync is already running. The master flag
        // only changes before the background run starts, and runInBackground is called outside the
        // monitor.
        synchronized(this) {
            AppDebug.ALL.log("starting syncing via " + syncFolder + " isPrimary=" + isMasterSyncer)
            if (callback != null) {
                syncer1.setCallback(callback)
            }
            syncer1.setSyncFolder(syncFolder)
            if (syncer1.isRunningInBackground) {
                return
            }
            this.isMasterSyncer = isMasterSyncer
        }
        syncer1.runInBackground()
    }

    /**
     * Stop any syncing that is currently happening
     */
    @Synchronized
    fun stopSyncing() {
        syncer?.stopSyncing()
    }

    @Synchronized
    fun pauseSyncing() {
        syncer?.pauseThread()
    }

    @Synchronized
    fun resumeSyncing() {
        val syncer1 = this.syncer
        if (syncer1 != null && syncer1.isPausing) {
            syncer1.resumeThread()
        }
    }

    /** Utility method for finding a currency by its UUID. This will return 'null' if no currency is found  */
    fun getCurrencyByUUID(currencyID: String?): CurrencyType? {
        if (currencyID == null) {
            return null
        }
        val item = getItemForID(currencyID)
        return if (item is CurrencyType) item else null
    }

    /** Utility method for finding an account by its UUID. This will return 'null' if no account is found  */
    fun getAccountByUUID(acctID: String?): Account? {
        if (acctID == null) {
            return null
        }
        val itemForID = getItemForID(acctID)
        return if (itemForID is Account) itemForID else null
    }

    /** Utility method for finding an account by its account number. This will return 'null' if no account is found  */
    fun getAccountByNum(acctNum: Int): Account? {
        // Negative numbers never match.
        if (acctNum < 0) {
            return null
        }
        return accountsByNum[acctNum]
    }

    fun getAccountByUUIDOrLegacyNumber(acctID: String?): Account? {
        if ((acctID == null) || StringUtils.isBlank(acctID)) {
            return null
        }
        // All-digit IDs are tried as legacy account numbers first, then as UUIDs. Digits beyond
        // Int range make toInt throw.
        if (StringUtils.isAllNumber(acctID)) {
            val acct = getAccountByNum(acctID.toInt())
            if (acct != null) {
                return acct
            }
        }
        return getAccountByUUID(acctID)
    }

    @Throws(Exception::class)
    fun initializeNewEmptyAccounts(defaultCurrencyID: String) {
        this.doInitialLoad(true)
        this.currencies =
            CurrencyUtil.createDefaultTable(this, defaultCurrencyID)
        createAccountBookStructure()
        setRootAccount(Account.makeAccount(this, AccountType.ROOT, null))
    }

    fun initializeAccounts(rootAccount: Account) {
        this.initialize()
        createAccountBookStructure()
        setRootAccount(rootAccount)
    }

    val attachmentsFolder: String
        /**
         * The subfolder where files that have to do with attachment syncing live. This is a code constant
         * @return the folder
         */
        get() {
            return Syncer.ATTACHMENTS_FOLDER
        }

    val checkpointsFolder: File
        /**
         * Get the folder that holds all of the checkpoint files. This is not guaranteed to exist.
         * @return the folder
         */
        get() {
            return File(this.rootFolder, ACCOUNT_BOOK_CHECKPOINT_SUBDIR)
        }

    val lastModified: Long
        /**
         * Get the latest modification date of the book folder, its storage and its sync files.
         * @return the last modiifed date in milliseconds
         */
    get() {
        // Missing files contribute 0. A storage error is logged, and the folder's own date is
        // used.
        var lastModified = this.rootFolder.lastModified()
        val storage = this.localStorage
        if (storage != null) {
            try {
                val modified = storage.getModified(".")
                if (modified != null) {
                    lastModified = Math.max(lastModified, modified.getTime())
                }
            } catch (e: Exception) {
                AppDebug.ALL.log("Unable to get modified date of base folder: $e")
            }
        }
        val rootFile = File(this.rootFolder, rootAccountFile)
        val syncFolder = File(this.rootFolder, "safe/tiksync")
        val syncOutFolder = File(this.rootFolder, "safe/tiksync/out")
        val trunkFile = File(this.rootFolder, "safe/tiksync/trunk")
        lastModified = Math.max(
            lastModified, if ((rootFile.exists())
            ) rootFile
                .lastModified()
            else 0L
        )
        lastModified = Math.max(
            lastModified,
            if ((syncFolder.exists())) syncFolder.lastModified() else 0L
        )
        lastModified = Math.max(
            lastModified, if ((syncOutFolder.exists()))
                syncOutFolder.lastModified()
            else 0L
        )
        lastModified = Math.max(
            lastModified, if ((trunkFile.exists())
            ) trunkFile
                .lastModified()
            else 0L
        )
        return lastModified
    }

    val checkpointFiles: List<File>
        /**
         * Get a list of the files in the checkpoint folder
         * @return A list of files, empty if the folder doesn't exist
         */
        get() {
            // listFiles returns null for a missing folder, which becomes an empty list.
            val checkpointFileFilter = FileFilter { true }
            return checkpointsFolder.listFiles(checkpointFileFilter)?.toList() ?: emptyList()
        }

    val temporaryFolder: File
        /**
         * A temporary folder that can be used during account book synchronization or other activities.
         * This method does not guarantee that the folder will exist. You will have to create it if it
         * doesn't already exist.
         * @return the folder
         */
        get() {
            return File(this.rootFolder, "tmp")
        }

    val encryptedTemporaryFolder: File
        /**
         * A temporary folder that contains the results of expanded tik files. This method does not guarantee
         * that the folder will exist. You will have to create it if it doesn't already exist.
         * @return the folder
         */
        get() {
            return File(this.rootFolder, "safe/tiksync")
        }

    lateinit var currencies: CurrencyTable
        private set
    internal var rootAccount: Account? = null

    lateinit var transactionSet: TransactionSet
        private set
    lateinit var budgets: BudgetList
        private set
    lateinit var addresses: AddressBook
        private set
    lateinit var onlineInfo: OnlineInfo
        private set
    lateinit var memorizedItems: ReportSpecManager
        private set
    lateinit var reminders: ReminderSet
        private set

    /**
     * Set a new root account, and becomes the parent of all accounts in the account book
     * @param newRootAccount the account to set as the root account
     */
    fun setRootAccount(newRootAccount: Account) {
        // Holds the same lock handed to the syncer as syncLockObject, so a root change can't
        // interleave with sync work. Balances are only marked pending here.
        synchronized(this.bigSyncLock) {
            this.rootAccount = newRootAccount
            this.pendingBalanceRecalc = true
        }
    }

    /**
     * Replace the root account, WITHOUT changing the balances of any account.
     * @param newRootAccount the new root account
     */
    fun replaceRootAccount(newRootAccount: Account?) {
        if (this.rootAccount == newRootAccount) {
            return
        }
        AppDebug.ALL.log(
            "replacing root: " + this.rootAccount + " (" + (this.rootAccount?.uuid
                ?: "<null>") + ") with new root: " + newRootAccount + " (" + (newRootAccount?.uuid
                ?: ("<null>"))
        )
        if (this.rootAccount != null) {
            // switch over the sub-accounts to be parented to our new root
            val subAccountsOldFirst =
                CopyOnWriteArrayList<Account>(rootAccount!!.getSubAccounts())
            for (subacct in subAccountsOldFirst) {
                subacct.setParentAccount(newRootAccount!!)
            }
        }
        this.rootAccount = newRootAccount
    }

    fun getRootAccount(): Account {
        return rootAccount!!
    }

    fun getRootAccountNullable(): Account? {
        return rootAccount
    }

    /**
     * Two book objects on the same folder are equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj is AccountBook) {
            return (obj.rootFolder == this.rootFolder)
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return rootFolder.hashCode()
    }

    protected fun createAccountBookStructure(): Boolean {
        return (this.rootFolder.exists() || this.rootFolder.mkdirs())
    }

    override fun toString(): String {
        return this.name
    }

    val isValid: Boolean
        /**
         * @return true if this is a valid Account Book folder
         */
        get() {
            return sanityCheck()
        }

    private fun sanityCheck(): Boolean {
        val book = rootFolder
        if (!book.exists() || !book.isDirectory()) {
            return false
        }
        val name = book.getName()
        // A book must be an existing directory whose name ends in ".pelnovia".
        if (!name.endsWith(ACCOUNT_BOOK_EXTENSION)) {
            return false
        }
        return true
    }

    private var publicMetaInfo: StreamTable = StreamTable()

    val publicMetaData: StreamTable
        get() {
            // Copied both ways, so callers can't change the stored table.
            return publicMetaInfo.deepClone()
        }

    fun setPublicMetaData(newMetaInfo: StreamTable) {
        this.publicMetaInfo = newMetaInfo.deepClone()
    }

    /**
     * Listeners are dropped first, so shutdown fires no events. Sync stops before storage is
     * saved, and attachments are deleted last.
     */
    fun cleanUp() {
        // stop listening to events
        reminders.clearListeners()
        transactionSet.clearListeners()
        currencies.clearListeners()
        budgets.clearListeners()
        accountListeners.clear()
        this.runnables.clear()
        // disconnect from the checkpoint file and storage
        if (syncer != null) {
            syncer!!.stopSyncing()
            syncer!!.compressLocalStorage()
        }
        if (localStorage != null) {
            this.localStorage!!.save()
        }
        this.cleanupDeletedAttachments()
    }

    fun registerAttachmentForDeletion(attachmentPath: String) {
        attachmentFilesToDelete.add(attachmentPath)
    }

    fun unregisterAttachmentForDeletion(attachmentPath: String) {
        // ArrayList.remove drops one occurrence per call, so looping removes every duplicate.
        while (attachmentFilesToDelete.remove(attachmentPath)) {
        } // remove all instances
    }

    fun cleanupDeletedAttachments() {
        val storage = this.localStorage
        if (storage != null) {
            // Each failure is logged and skipped. The list is not cleared, so a later call retries
            // every path.
            for (attachmentToDelete in attachmentFilesToDelete) {
                try {
                    storage.delete(attachmentToDelete)
                } catch (e: Exception) {
                    AppDebug.ALL.log("Error deleting attachment: " + attachmentToDelete + ": " + e)
                }
            }
        }
    }

    fun addListener(listener: AccountBookListener) {
        // Duplicates are detected by the listener's equals. Cleared references are pruned only on
        // removal.
        if (listeners.none { c -> c.get() == listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: AccountBookListener) {
        listeners.removeIf { c -> (c.get() == null) || (c.get() == listener) }
    }

    /**
     * Add a listener for file changes to this account book. These listeners are weakly referenced.
     * @param listener the listener to add
     */
    fun addFileListener(listener: MDFileListener) {
        if (fileListeners.none { c -> c.get() == listener }) {
            fileListeners.add(WeakReference(listener))
        }
    }

    /**
     * Remove a listener for file changes to this account book.
     * @param listener the listener to remove
     */
    fun removeFileListener(listener: MDFileListener) {
        fileListeners.removeIf { c -> (c.get() == null) || (c.get() == listener) }
    }

    fun addAccountListener(listener: AccountListener) {
        // No duplicate check here, so adding twice means two notifications. Removal drops every
        // match.
        accountListeners.add(WeakReference(listener))
    }

    fun removeAccountListener(listener: AccountListener) {
        accountListeners.removeIf { c -> (c.get() == null) || (c.get() == listener) }
    }

    fun clearListeners() {
        accountListeners.clear()
    }

    fun notifyAccountDeleted(parent: Account?, deletedAcct: Account?) {
        // Events are suppressed until the initial load finishes. A throwing listener doesn't stop
        // the others.
        if (this.isFinishedInitialLoad()) {
            for (listener in accountListeners) {
                try {
                    listener.get()?.accountDeleted(parent, deletedAcct)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun notifyAccountAdded(parent: Account?, newAccount: Account?) {
        if (this.isFinishedInitialLoad()) {
            for (listener in accountListeners) {
                try {
                    listener.get()?.accountAdded(parent, newAccount)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun notifyAccountModified(acct: Account?) {
        if (this.isFinishedInitialLoad()) {
            for (listener in accountListeners) {
                try {
                    listener.get()?.accountModified(acct)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun notifyBalanceChanged(acct: Account?) {
        if (this.isFinishedInitialLoad()) {
            for (listener in accountListeners) {
                try {
                    listener.get()?.accountBalanceChanged(acct)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun notifySyncingUpdated(syncStatus: SyncStatus) {
        val accounts = syncableAccounts
        when (syncStatus.getStatusCode()) {
            // Error codes end sync as failed with a fixed message. In-progress codes report
            // nothing.
            NOT_AUTHENTICATED -> accounts.syncingFinished(false, "Authentication needed")
            NOT_CONFIGURED -> accounts.syncingFinished(false, "Syncing not configured")
            IO_ERROR -> accounts.syncingFinished(false, "Communication error")
            OFFLINE -> accounts.syncingFinished(false, "Connection offline")
            OUTDATED_SYNC_DATA -> accounts.syncingFinished(false, "Outdated sync data")
            SYNCING -> accounts.syncingBegan()
            CHECKING_SYNC_STATE, RESETTING_SYNC_FOLDER, RESETTING_LOCAL_FOLDER, PULLING_CHANGES, PUSHING_CHANGES -> {}
            STOPPED -> {
                accounts.syncingFinished(true, syncStatus.getMessage())
            }

            PAUSED, OK -> accounts.syncingFinished(true, syncStatus.getMessage())
        }
    }

    /**
     * When sync has new information, we'd like to reload the account balances.
     * @return true if any account had its balance updated
     */
    fun refreshAccountBalances(): Boolean {
        // With no root, nothing happens. If recalculation is off or the initial load isn't
        // finished, only the pending flag is set, so a later setRecalcBalances(true) catches up.
        var wereChanges = false
        if (this.rootAccount != null) {
            if (this.doRecalcs) {
                if (this.isFinishedInitialLoad()) {
                    val balances = HashMap<Account?, Balances?>()
                    // Balances start from each account's starting balance, then every transaction
                    // is applied. Only accounts whose saved balances actually changed are
                    // notified.
                    rootAccount!!.recordStartingBalances(balances)
                    transactionSet.calculateAcctBalances(balances)
                    for (balanceEntry in balances.entries) {
                        val account = balanceEntry.key
                        val value = balanceEntry.value!!
                        if (account!!.saveBalances(value)) {
                            notifyBalanceChanged(account)
                            wereChanges = true
                        }
                    }
                    pendingBalanceRecalc = false
                } else {
                    pendingBalanceRecalc = true
                }
            } else {
                pendingBalanceRecalc = true
            }
            if (wereChanges) {
                for (listener in listeners) {
                    listener.get()?.balancesHaveChanged(this)
                }
                notifyBalanceChanged(this.rootAccount)
            }
        }
        return wereChanges
    }

    fun refreshAccountBalancesAsync() {
    }

    val recalcBalances: Boolean
        get() {
            return doRecalcs
        }

    fun setRecalcBalances(newValue: Boolean) {
        // Only a false-to-true change with a pending recalculation triggers a refresh. Turning it
        // off, or setting true when already true, just stores the value.
        if (newValue && (doRecalcs != newValue)) {
            this.doRecalcs = newValue
            if (this.pendingBalanceRecalc) {
                this.refreshAccountBalances()
            }
        } else {
            this.doRecalcs = newValue
        }
    }

    private var doRecalcs = true
    private var pendingBalanceRecalc: Boolean = true

    /**
     * Call this when an object is deleted in the file. This will keep the
     * change log in sync.
     * @param itemsToRemove the items to log the deletion of
     * @return true if the items were logged successfully
     */
    fun logRemovedItems(itemsToRemove: List<PelnoviaSyncableItem>): Boolean {
        val syncer1 = this.syncer
        if (syncer1 == null) {
            return false
        }
        // Pending modifications are flushed first, so a deletion is always logged after any queued
        // change to the same item. If that flush fails, no deletion is logged.
        if (!this.processQueuedItems()) {
            return false
        }
        val logEntries = ArrayList<SyncRecord>()
        for (removedItem in itemsToRemove) {
            val logEntry = SyncRecord()
            val itemID = removedItem.getUUID()
            // Each deletion record is labelled "del." plus the item's type and carries only the
            // id. The whole batch goes to the syncer in one addTxns call.
            logEntry.setLabel("del." + removedItem.getSyncItemType())
            logEntry.put("id", itemID)
            logEntries.add(logEntry)
        }
        try {
            syncer1.addTxns(logEntries)
        } catch (e: Exception) {
            AppDebug.ALL.log("Unable to log local deletion(s): $e", e)
            return false
        }
        this.loggedChange()
        return true
    }

    /**
     * Call this when an object is deleted in the file. This will keep the change log in sync.
     * @param removedItem the item to log the deletion of.
     * @return true if the item was logged successfully
     */
    fun logRemovedItem(removedItem: PelnoviaSyncableItem): Boolean {
        return this.logRemovedItems(listOf(removedItem))
    }

    /**
     * Register a new item, without recording the change in the changelog.
     * @param newItem the item to register
     */
    fun registerNewItemWithoutSyncing(newItem: SyncableItem) {
        syncableAccounts.registerNewItem(newItem)
    }

    /**
     * Log this modified item to disk, and return the status if it was successful
     * @param modifiedItem the modified item for which to create a new entry
     * @return true if the item was logged
     */
    fun logModifiedItem(modifiedItem: PelnoviaSyncableItem): Boolean {
        synchronized(queuedItems) {
            queuedItems.add(modifiedItem)
            return processQueuedItems()
        }
    }

    /**
     * Log this modified item to disk, and return the status if it was successful
     * @param modifiedItems the modified item for which to create a new entry
     * @return true if the items were logged
     */
    fun logModifiedItems(modifiedItems: List<PelnoviaSyncableItem>?): Boolean {
        synchronized(queuedItems) {
            queuedItems.addAll(modifiedItems!!)
            return processQueuedItems()
        }
    }

    /**
     * Queue the modified item to be saved.
     * @param item the item to queue. If this item has already been queued, it won't be added twice
     */
    fun queueModifiedItem(item: PelnoviaSyncableItem) {
        // contains() uses equals, so an item already queued isn't queued twice.
        synchronized(queuedItems) {
            if (!queuedItems.contains(item)) {
                queuedItems.add(item)
            }
        }
        // The purge time only ever moves earlier. For example, with now at 10000 and a pending
        // purge at 13000, it becomes 12000. A pending purge at 11000 stays.
        val nextTime = System.currentTimeMillis() + AccountBook.QUEUE_PURGE_DELAY.toLong()
        if ((nextPurgeTime <= 0) || (nextPurgeTime > nextTime)) {
            nextPurgeTime = nextTime
        }
        synchronized(this.runnables) {
            // The task is a single lazy instance, so contains() keeps one copy in runnables
            // however often items are queued.
            val runnable: Runnable = this.saveQueuedItemsTask
            if (!runnables.contains(runnable)) {
                runnables.add(runnable)
            }
            runnableLock.lock()
            try {
                runnableCondition.signal()
            } finally {
                runnableLock.unlock()
            }
        }
    }

    /**
     * Save all queued items to sync log, and save it to disk
     * @return true if everything saved successfully
     */
    fun save(): Boolean {
        if (this.syncer == null) {
            return false
        }
        if (!this.processQueuedItems()) {
            return false
        }
        try {
            syncer!!.syncTxnLogToStorage()
            return true
        } catch (e: Exception) {
            AppDebug.ALL.log("Error syncing transaction log: $e")
            return false
        }
    }

    /**
     * Generate a set of TxnLog items for the items in the queuedItems list of objects
     * @return true if the items were processed. A false result indicates a fatal problem
     */
    fun processQueuedItems(): Boolean {
        if (this.syncer == null) {
            return false
        }
        synchronized(queuedItems) {
            try {
                // Iterates over a copy, so removing each logged item from queuedItems doesn't
                // disturb the loop. If addTxn fails on one item, the method stops there, and that
                // item and the rest stay queued for the next attempt.
                if (queuedItems.size <= 0) {
                    return true
                }
                var changed = false
                val i: MutableIterator<PelnoviaSyncableItem> = ArrayList(queuedItems).iterator()
                while (i.hasNext()) {
                    val modifiedItem = i.next()
                    val logEntry = SyncRecord()
                    val itemID = modifiedItem.getUUID()
                    // Items the registry doesn't know are registered before logging, so
                    // getItemForID finds them afterwards.
                    if (this.getItemForID(itemID) == null) {
                        this.registerNewItemWithoutSyncing(modifiedItem)
                    }
                    logEntry.setLabel("mod." + modifiedItem.getSyncItemType())
                    // fill the txn log entry with all of the item's data
                    modifiedItem.itemWillSync(logEntry)
                    changed = true
                    try {
                        syncer!!.addTxn(logEntry)
                        queuedItems.remove(modifiedItem)
                    } catch (e: Exception) {
                        AppDebug.ALL.log("Unable to log local change: $e", e)
                        return false
                    }
                }
                if (changed) {
                    this.loggedChange()
                    try {
                        // This reads the lastModified property, which is the newest of the folder,
                        // storage and sync files. The folder's date is raised to match, never
                        // lowered. For example, a sync file written after the folder's date pulls
                        // the folder date forward.
                        if (lastModified > rootFolder.lastModified()) {
                            rootFolder.setLastModified(lastModified)
                        }
                    } catch (th: Throwable) {
                        AppDebug.DEBUG.log(
                            {  -> "Error updating last modified date on root folder: $th" },
                            th
                        )
                    }
                }
                return true
            } catch (e: ConcurrentModificationException) {
                // the queue was modified while it was being processed
                e.printStackTrace(System.err)
                return true
            }
        }
    }

    /**
     * Inner class that handles sync events for the account book.
     */
    private inner class SyncableAccounts(private val storage: LocalStorage) : SyncableDoc() {

        override fun getLocalStorage(): LocalStorage {
            return this.storage
        }

        override val syncLockObject: ReentrantLock
            get() {
                return bigSyncLock
            }

        override val isSyncMaster: Boolean
            get() {
                return isMasterSyncer
            }

        /**
         * Called when the server data has just been loaded and accepted as
         * the foundation of what the data file contains.
         */
        override fun trunkDataLoaded() {
            // The balance refresh is in finally, so it runs even if adjusting a starting balance
            // throws.
            try {
                // apply each transaction's value to its account's starting balance
                synchronized(transactionSet) {
                    for (txn in transactionSet) {
                        txn.getAccount().adjustStartBalance(txn.getValue())
                    }
                }
            } finally {
                refreshAccountBalances()
            }
        }

        override val publicSyncInfo: SyncRecord
            get() {
                val syncInfo = SyncRecord()
                val timestamp = Date()
                syncInfo.put("dataset_name", this@AccountBook.name)
                syncInfo.put("dataset_path", this@AccountBook.rootFolder.absolutePath)
                syncInfo.put("timestamp", timestamp.time)
                return syncInfo
            }

        override fun willPerformInitialLoad() {
            // Recalculation is paused during the load and re-enabled before verification, so
            // verification's own refresh runs immediately.
            setRecalcBalances(false)
        }

        override fun didFinishInitialLoad() {
            setRecalcBalances(true)
            performPostLoadVerification()
        }

        override fun syncingBegan() {
            for (l in listeners) {
                l.get()?.syncingBegan(this@AccountBook)
            }
        }

        override fun syncingStopping() {
            synchronized(runnables) {
                // Runs every queued task on the calling thread before sync stops, so queued edits
                // are flushed into the log.
                for (task in runnables) {
                    task.run()
                }
            }
        }

        override fun syncingFinished(success: Boolean, errorMessageIfAny: String?) {
            for (l in listeners) {
                l.get()?.syncingFinished(this@AccountBook, success, errorMessageIfAny)
            }
        }

        override fun allItems(): List<SyncableItem> {
            // sort the objects given our preferred sort order
            val objectTypeOrder = ArrayList<String>(
                listOf<String>(
                    "curr",
                    "csnap",
                    "csplit",
                    "acct",
                    "txn"
                )
            )
            for (o in objectsByTypeAndID.keys) {
                if (!objectTypeOrder.contains(o)) {
                    objectTypeOrder.add(o)
                }
            }
            val allItems = ArrayList<SyncableItem>()
            val untyped = objectsByTypeAndID.get("")
            if (untyped != null) {
                AppDebug.ALL.log("warning: we have (" + untyped.size + ") untyped objects!")
            }

            for (objectType in objectTypeOrder) {
                val items = objectsByTypeAndID.get(objectType)
                if (items == null) {
                    continue
                }
                allItems.addAll(items.values)
            }
            return allItems
        }

        override fun toString(): String {
            return name
        }

        override fun handleNewItem(txnDict: SyncRecord): SyncableItem? {
            // retain the obj_type in the new data record, because we need that value later on
            // for consistency
            val label = txnDict.getLabel()
            // A missing obj_type is taken from the label's suffix, so "mod.acct" gives "acct". It
            // is written back into the record.
            val dotIdx = label.indexOf('.')
            var itemType = txnDict.getString("obj_type", null)
            if (itemType == null && dotIdx >= 0) {
                itemType = label.substring(dotIdx + 1)
                txnDict.put("obj_type", itemType)
            }
            val item = PelnoviaSyncableItem.Companion.makeSyncableItem(this@AccountBook, txnDict)
            makeOrGetMapForSyncablesOfType(item.getSyncItemType()).put(item.getUUID(), item)
            this.registerNewItem(item)
            // need to do some object-specific handling
            if (item is ParentTxn) {
                transactionSet.txnWasUpdated(item, true)
            } else if (item is Reminder) {
                reminders.notifyReminderAdded(item)
            } else if (item is ReportSpec) {
                memorizedItems.notifyItemAdded(item)
            } else if (item is BudgetItem) {
                // Budget listeners fire only after the initial load. Before that, the post-load
                // verification covers them.
                if (isFinishedInitialLoad()) {
                    val budget = item.budget
                    if (budget != null) {
                        budget.fireBudgetModified()
                    } else {
                        AppDebug.ALL.log("Warning: got budget item with no budget: $item")
                    }
                }
            } else if (item is Budget) {
                if (isFinishedInitialLoad()) {
                    item.fireBudgetModified()
                }
            } else if (item is Account) {
                // need to register by account number
                val acctNum = item.getAccountNum()
                if (acctNum > 0) {
                    accountsByNum.put(item.getAccountNum(), item)
                }
            } else if (item is CurrencyType) {
                currencies.currencyWasAdded(item)
            }
            return item
        }

        override fun handleItemRemoved(itemID: String) {
            val itemToRemove = this.itemForID(itemID)
            var special = false
            // Unknown ids are ignored. The item leaves its type map before the type-specific
            // cleanup runs.
            if (itemToRemove == null) {
                return
            }
            val oldItem = makeOrGetMapForSyncablesOfType(itemToRemove.getSyncItemType()).remove(itemID)
            if (itemToRemove is AbstractTxn) {
                transactionSet.txnWasRemoved(itemToRemove.getParentTxn())
                // Removing a transaction changes balances, so they are recomputed immediately.
                refreshAccountBalances()
            } else if (itemToRemove is CurrencyType) {
                currencies.currencyWasDeleted(itemToRemove)
            } else if (itemToRemove is Budget) {
                budgets.notifyBudgetRemoved(itemToRemove)
            } else if (itemToRemove is Account) {
                val parent = itemToRemove.getParentAccount()
                if (parent != null) {
                    parent.removeSubAccount(itemToRemove, false)
                }
                val acctNum = itemToRemove.getAccountNum()
                if (acctNum > 0) {
                    accountsByNum.remove(acctNum)
                }
                notifyAccountDeleted(parent, itemToRemove)
            } else if (itemToRemove is Reminder) {
                reminders.notifyReminderRemoved(itemToRemove)
            } else if (itemToRemove is ReportSpec) {
                memorizedItems.notifyItemRemoved(itemToRemove)
            } else if (itemToRemove is CurrencySnapshot) {
                val curr = itemToRemove.getCurrency()
                if (curr != null) {
                    curr._removeSnapshot(itemToRemove)
                }
            } else if (itemToRemove is CurrencySplit) {
                val curr = itemToRemove.getCurrency()
                if (curr != null) {
                    curr._removeSplit(itemToRemove)
                }
            }
        }

        override fun handleItemUpdated(item: SyncableItem, newInfo: SyncRecord) {
            // The base class applies the new data first. The item is then filed again under its
            // current type and taken out of editing mode.
            super.handleItemUpdated(item, newInfo)
            makeOrGetMapForSyncablesOfType(item.getSyncItemType()).put(item.getUUID(), item)
            if (item is PelnoviaSyncableItem) {
                (item as PelnoviaSyncableItem).clearEditingMode()
            }
            // accounts may need their balance refreshed, and transactions may have moved accounts
            if (item is ParentTxn) {
                transactionSet.txnWasUpdated(item, false)
            } else if (item is Account) {
                // need to register by account number
                val acctNum = item.getAccountNum()
                if (acctNum > 0) {
                    accountsByNum.put(acctNum, item)
                }
                if (isFinishedInitialLoad()) {
                    item.ensureAccountStructure()
                    notifyAccountModified(item)
                    // The balance is refreshed only when the account flags a change, and the flag
                    // is cleared afterwards.
                    if (item.getBalanceHasChanged()) {
                        refreshAccountBalances()
                        item.setBalanceHasChanged(false)
                    }
                }
            } else if (item is CurrencyType) {
                currencies.currencyWasUpdated(item)
                refreshAccountBalances()
            } else if (isFinishedInitialLoad()) {
                if (item is CurrencySnapshot) {
                    item.registerWithCurrency(true)
                    refreshAccountBalances()
                } else if (item is CurrencySplit) {
                    item.registerWithCurrency()
                    refreshAccountBalances()
                } else if (item is Budget) {
                    budgets.notifyBudgetModified(item)
                } else if (item is ReportSpec) {
                    memorizedItems.notifyItemModified(item)
                } else if (item is Reminder) {
                    reminders.notifyReminderModified(item, false)
                } else if (item is OnlineService) {
                    item.notifyModified()
                    onlineInfo.notifyServiceModified(item)
                } else if (item is BudgetItem) {
                    val budget = item.budget
                    if (budget != null) {
                        budget.fireBudgetModified()
                    } else {
                        AppDebug.ALL.log("Warning: got budget item with no budget: $item")
                    }
                }
            }
        }

        override val shouldDownloadAllAttachments: Boolean
            get() {
                return getLocalStorage().getBoolean("netsync.download_attachments", true)
            }

        override fun willApplyUpdates() {
            setRecalcBalances(false)
        }

        override fun didApplyUpdates() {
            // Verification runs while recalculation is still off, and the refresh that was held
            // back happens once when it is turned on. Before the initial load finishes,
            // recalculation stays off here until didFinishInitialLoad.
            if (isFinishedInitialLoad()) {
                performPostLoadVerification()
                setRecalcBalances(true)
            }
        }

        override fun localDataWasReset() {
            // initialised is reset so initialize builds new collection objects. The type and
            // number indexes are then emptied, so items reloaded afterwards start from nothing.
            initialised = false
            initialize()
            objectsByTypeAndID.clear()
            accountsByNum.clear()
        }

        override fun notifyDataReplaced() {
            for (l in listeners) {
                l.get()?.accountBookDataReplaced(this@AccountBook)
            }
        }

        override fun notifyDataUpdated() {
            for (l in listeners) {
                l.get()?.accountBookDataUpdated(this@AccountBook)
            }
        }

        fun registerNewItem(newItem: SyncableItem) {
            // Added to the type map only when the base registry accepts the item. An existing
            // entry with the same uuid is kept.
            if (super.registerItemWithID(newItem)) {
                val uuid = newItem.getUUID()
                // log suspiciously short IDs
                if (uuid.length < 3) {
                    AppDebug.ALL.log("Gotcha! registering ID $uuid with object: $newItem")
                }
                // add to a type-specific collection for quick searches
                val typeMap = this.makeOrGetMapForSyncablesOfType(newItem.getSyncItemType())
                if (!typeMap.containsKey(uuid)) {
                    typeMap.put(uuid, newItem)
                }
            }
        }

        private fun makeOrGetMapForSyncablesOfType(type: String): HashMap<String, SyncableItem> {
            // The fast path reads without the lock. Creation is serialized, so two threads never
            // install separate maps for one type.
            val typeMap = objectsByTypeAndID.get(type)
            if (typeMap != null) {
                return typeMap
            }
            synchronized(objectsByTypeAndID) {
                val existingMap = objectsByTypeAndID.get(type)
                if (existingMap == null) {
                    val newMap = HashMap<String, SyncableItem>()
                    objectsByTypeAndID.put(type, newMap)
                    return newMap
                }
                return existingMap
            }
        }
    }

    private var nextPurgeTime: Long = 0
    private var hasLoggedPostLoadVerification: Boolean = false

    /**
     * After the initial load, or whenever foundational changes happen to the account book, verify and
     * repair the currencies, account structure, budgets and transactions.
     */
    fun performPostLoadVerification() {
        // find the root account (there should be one root account)
        val foundRoots: List<Account> = this.getItemsWithType("acct")
            .filterIsInstance<Account>().filter { a -> a.accountType == AccountType.ROOT }

        val loggingVerboseVerification = AppDebug.DEBUG.isEnabled
        // Logs once per book after the initial load. When debug logging is on, it logs on every
        // run.
        if (loggingVerboseVerification || (!this.hasLoggedPostLoadVerification && this.isFinishedInitialLoad())) {
            AppDebug.ALL.log(
                {
                    val foundRootIDs = foundRoots.map { "" + it.accountName + " (" + it.uuid + ")" }.joinToString(", ")
                    val objectCountStr = objectsByTypeAndID.map { "" + it.key + ": " + it.value.size }
                        .joinToString(", ")
                    ("validating file $name: root=$foundRootIDs object counts: " + objectCountStr)
                }
            )
            if (!loggingVerboseVerification) {
                this.hasLoggedPostLoadVerification = true
            }
        }

        val baseCurr = currencies.baseType
        for (curr in this.getItemsWithType("curr")) {
            if (curr is CurrencyType) {
                curr.performPostLoadVerification()
            }
        }

        var totalSnaps: Long = 0
        var orphanSnaps: Long = 0
        val orphans = ArrayList<PelnoviaSyncableItem>()
        // A snapshot that can't attach to its currency counts as an orphan, and its deletion is
        // logged.
        val map = this.objectsByTypeAndID.get("csnap")
        if (map != null) {
            for (snap in map.values.filterIsInstance<CurrencySnapshot>()) {
                if (!snap.registerWithCurrency()) {
                    orphanSnaps++
                    orphans.add(snap)
                }
                totalSnaps++
            }
        }

        if (orphanSnaps > 0) {
            AppDebug.ALL.log(
                ("info: " + orphanSnaps + " of " + totalSnaps +
                        " currency or security snapshots were orphans. Pruning!")
            )
            this.logRemovedItems(orphans)
        }

        orphans.clear()
        // Every snapshot held by the base currency is logged for deletion.
        orphans.addAll(baseCurr.snapshots)
        if (orphans.size > 0) {
            AppDebug.ALL.log(
                "info: base currency (" + baseCurr.name + ") had "
                        + orphans.size + " useless historical snapshots. Pruning!"
            )
            this.logRemovedItems(orphans)
            orphans.clear()
        }

        // verify the currency snapshot data, for all snapshots belonging to other currencies
        for (snapObj in this.getItemsWithType("csnap")) {
            if (snapObj is CurrencySnapshot) {
                val snap = snapObj
                snap.performPostLoadVerification()
            }
        }

        // register the stock splits now that the snapshots have been verified
        for (split in this.getItemsWithType("csplit")) {
            if (split is CurrencySplit) {
                split.registerWithCurrency()
            }
        }

        for (curr in this.getItemsWithType("curr")) {
            if (curr is CurrencyType) {
                curr.sortSnapshots()
                curr.sortStockSplits()
            }
        }

        for (account in this.getItemsWithType("acct")
            .filterIsInstance<Account>()) {
            // Only positive account numbers are indexed. Zero or negative numbers are never looked
            // up through accountsByNum.
            val oldBrokenAccountNum = account.acctNum
            if (oldBrokenAccountNum > 0) {
                accountsByNum.put(oldBrokenAccountNum, account)
            }
        }

        if (this.isFinishedInitialLoad()) {
            // the first thing we will do is validate that there is
            // a root, and accounts have parents
            if (foundRoots.size > 1) {
                this.fixDuplicateRoots(false)
                // Fails fast if fixDuplicateRoots left no root set.
                rootAccount!!
            } else if (foundRoots.size == 1) {
                val root = foundRoots.first()
                this.setRootAccount(root)
            } else {
                // there is no root!
                // use the most common missing parent id of the top level accounts as the root's id
                val missingParentIDsSorted: List<String> =
                    this.getItemsWithType("acct")
                        .filterIsInstance<Account>()
                        .filter { acct -> (acct.parentAccount == null) && (acct.accountType != AccountType.ROOT) }
                        .mapNotNull { a -> a.getParameter("parentid") }
                        .groupingBy { it }.eachCount()
                        .entries.sortedBy { e -> e.value }.map { e -> e.key }.reversed()
                val bestRootID: String = missingParentIDsSorted.firstOrNull() ?: StringUtils.createUniqueID()
                val newRoot: Account = Account(this)
                newRoot.setParameter("id", bestRootID)
                // Editing mode is set before the fields change. The root is registered without a
                // change-log entry first, then logged once by syncItem.
                newRoot.setEditingMode()
                newRoot.setAccountType(AccountType.ROOT)
                newRoot.setCurrencyType(currencies.baseType)
                newRoot.setAccountName(name)
                this.registerNewItemWithoutSyncing(newRoot)
                this.setRootAccount(newRoot)
                newRoot.syncItem()
            }

            val root = rootAccount!!

            // assign all accounts a proper parent account object
            for (account in this.getItemsWithType("acct")
                .filterIsInstance<Account>()) {
                if (account === root) {
                    continue
                }
                var parent = account.getParentAccount()
                if (parent == null) {
                    // Every parentless account other than the root is attached to the root.
                    // ensureHasSubAccount makes the parent's child list agree with each child's
                    // parent link.
                    account.setParentAccount(root)
                    parent = root
                }
                parent.ensureHasSubAccount(account)
            }

            if (root.getParameter("budget_info") != null) {
                Legacy.updateLegacyBudgets(this)
            }

            // restore a budget for any budget item that has no budget
            for (budgetItem in this.getItemsWithType("bdgtitem")
                .filterIsInstance<BudgetItem>()) {
                if (budgetItem.getBudget() == null) {
                    AppDebug.ALL.log("found budget item without a budget container: " + budgetItem.getSyncInfo())
                    val budgetID = budgetItem.getParameter("bdgtid", null)
                    val budgetInfo = SyncRecord()
                    budgetInfo.put("id", budgetID)
                    val newBudget = Budget(this)
                    newBudget.itemWasUpdated(budgetInfo)
                    newBudget.setName("Restored Budget (" + DateUtil.getStrippedDateInt() + ")")
                    newBudget.setPeriodType(PeriodType.MONTH)
                    newBudget.syncItem()
                    AppDebug.ALL.log("  restored a budget to prevent the item from being orphaned: " + newBudget.getSyncInfo())
                    budgetItem.setBudget(newBudget)
                }
            }

            // validate the transactions
            for (item in this.getItemsWithType("txn")) {
                val txn = item

                if (txn !is ParentTxn) {
                    // records of the transaction type that aren't transaction objects can't be validated
                    AppDebug.ALL.log("Encountered record with transaction type but not a transaction object: " + item)
                    continue
                }
                // Both the parent and every split are checked, and the transaction is synced once
                // if any of them changed.
                var needsSync = this.ensureAccountForTxn(txn)
                val otherTxnCount = txn.getOtherTxnCount()

                for (i in 0..<otherTxnCount) {
                    if (this.ensureAccountForTxn(txn.getOtherTxn(i))) {
                        needsSync = true
                    }
                }
                if (needsSync) {
                    txn.syncItem()
                }
            }
        }

        // all done with basic sanity checks. Let's make sure that the accounts are sorted
        if (this.rootAccount != null) {
            this.rootAccount!!.sortAccounts(false)
        }

        this.refreshAccountBalances()
    }

    fun fixDuplicateRoots(revalidateIfChanged: Boolean=true) {
        val currentRoot = this.rootAccount
        // The current root is added even if its type is no longer ROOT, so it always competes.
        // Because this is a set, fewer than two distinct candidates means there is nothing to fix.
        val allRoots = this.getItemsWithType("acct").filterIsInstance<Account>()
            .filter { acct -> (acct.accountType == AccountType.ROOT) && (acct != currentRoot) }
            .toMutableSet()
        if (currentRoot != null) {
            allRoots.add(currentRoot)
        }
        if (allRoots.size < 2) {
            return  // no problem
        }

        AppDebug.ALL.log("warning: there were multiple root accounts.  Converting some to bank accounts, to avoid losing the data!")
        // The current root is the starting candidate, and each other root is compared against the
        // running winner. The result depends on the order of the set.
        var rootToKeep = if (currentRoot != null) {
            currentRoot
        } else {
            allRoots.first()
        }

        for (rootCandidate in allRoots) {
            AppDebug.ALL.logObject("root candidate", rootCandidate)
            if (rootCandidate === rootToKeep) {
                continue
            }
            rootToKeep = this.chooseCorrectRoot(rootToKeep, rootCandidate)
        }

        val rootsToConvert = allRoots.toMutableList()
        rootsToConvert.remove(rootToKeep)
        // for the rest, let's convert them into bank accounts
        for (rootToConvert in rootsToConvert) {
            if (rootToConvert == rootToKeep) {
                continue
            }
            // Losing roots become bank accounts instead of being deleted, and their sub-accounts
            // move under the kept root. This way no account data is dropped.
            rootToConvert.setAccountType(AccountType.BANK)
            for (subacct in rootToConvert.getSubAccounts()) {
                subacct.setParentAccount(rootToKeep)
            }
        }

        AppDebug.ALL.log("keeping root: " + rootToKeep.accountName + " (" + rootToKeep.uuid + ")")
        this.setRootAccount(rootToKeep)

        // performPostLoadVerification calls this with false, so the two functions don't recurse
        // into each other.
        if (revalidateIfChanged) {
            // re-do the balances, and re-sort everything
            this.performPostLoadVerification()
        }
    }

    /**
     * Candidates are compared in pairs. If exactly one has account number 0, that one wins, so (0,
     * 5) keeps the first and (5, 0) keeps the second. If both are 0 or both are non-zero, the one
     * with more sync info wins. A tie keeps the first.
     */
    private fun chooseCorrectRoot(firstRoot: Account, secondRoot: Account): Account {
        // if at least one of them has a non-zero account number, prefer the one whose number is 0
        if (!((firstRoot.accountNum == 0) && (secondRoot.accountNum == 0))) {
            if (firstRoot.accountNum == 0) {
                return firstRoot
            } else if (secondRoot.accountNum == 0) {
                return secondRoot
            }
        }
        // otherwise prefer the one with more sync info
        if (firstRoot.getSyncInfo().size < secondRoot.getSyncInfo().size) {
            return secondRoot
        }

        // finally, just return the first one as a fallback
        return firstRoot
    }

    /**
     * Make sure that a transaction belongs to an account. If it is assigned to the root account,
     * then create an account from the information we have in the transaction.
     *
     * Returns true if the txn was changed
     */
    private fun ensureAccountForTxn(t: AbstractTxn): Boolean {
        val acct = t.getAccount()
        // A transaction with no other side is invalid. A parent transaction is deleted rather than
        // repaired, and false is returned because nothing is left to sync.
        if (t.getOtherTxnCount() <= 0) {
            AppDebug.ALL.log("Found invalid txn: $t - will delete")
            if (t is ParentTxn) {
                (t).deleteItem()
            }
            return false
        }

        // Only transactions pointing at the root need repair. An acctid equal to the root's uuid
        // marks a deliberate root assignment, so it is only logged.
        if (acct.getAccountType() != AccountType.ROOT) {
            return false
        }

        val acctID = t.getParameter("acctid")
        if (acctID != null) {
            if (acct.uuid == acctID) {
                // this is okay
                AppDebug.ALL.log("warning: transaction is assigned to root account: " + t)
                return false
            }
        }

        // we probably need to repair the transaction

        val acctNum = t.getIntParameter("acct", 0)
        val acctID1 = t.getParameter("acctid", null)
        // The name collects whichever references survive, for example "Restored num=7 id=xyz"
        // followed by the stripped date, so the user can trace the ghost account.
        var nameSuffix = if (acctNum > 0) " num=$acctNum" else ""
        nameSuffix += if (StringUtils.isBlank(acctID1)) "" else " id=$acctID1"
        nameSuffix += " " + DateUtil.getStrippedDateInt()

        // A split gets an expense category and a parent gets a bank account, matching which side
        // of the transaction lost its account.
        val acctType = if (t is SplitTxn) AccountType.EXPENSE else AccountType.BANK
        AppDebug.DEBUG.log(
            {  ->
                "Txn $t has missing account/category reference $acctID1. Complete info: " + t.getInfo()
                    .toMultilineHumanReadableString()
            }
        )
        val newAccount: Account = Legacy.makeAccount(
            this,
            ("Restored$nameSuffix"),
            acctNum,
            acctType,
            currencies.getBaseType(),
            null,
            null,
            rootAccount,
            0L
        )
        // The new account keeps the transaction's old acctid, so lookups by that id now find it.
        if (acctID1 != null) {
            newAccount.getInfo().put("id", acctID1)
        }
        newAccount.markAsGhostAccount()

        // Only a transaction with no legacy number is re-pointed to the new account and reported
        // as changed. With a positive number, the account is created with that number, and the
        // transaction is not changed here.
        if (acctNum <= 0) {
            // tie the txn to the new account
            t.setAccount(newAccount)
            return true
        } else {
            return false
        }
    }

    @Throws(IOException::class)
    fun moveToFolder(newFolder: File) {
        val oldFolder = rootFolder
        // Name and folder change only after a successful rename. Equality and hash follow
        // rootFolder, so a book held in a hash-based collection changes its hash here.
        if (!oldFolder.renameTo(newFolder)) {
            throw IOException(
                "Unable to rename folder from \"" + oldFolder.absolutePath + "\" to \"" +
                        newFolder.absolutePath + "\""
            )
        }
        this.name = StringUtils.stripExtension(newFolder.name)
        rootFolder = newFolder
    }

    private lateinit var syncableAccounts: SyncableAccounts
    private val accountsByNum = HashMap<Int, Account>()
    private val objectsByTypeAndID = HashMap<String, HashMap<String, SyncableItem>>()

    private val runnables = ArrayList<Runnable>()

    private var isMasterSyncer = false

    private val saveQueuedItemsTask: Runnable by lazy { AutoSaveTask() }

    internal var orphanDestinationAccount: Account? = null

    internal val orphanAccountLock: Any = Any()

    private val INITIALIZING_SYNC_STORAGE_KEY = "__initializing_sync"

    private val queuedItems = ArrayList<PelnoviaSyncableItem>()

    private val runnableLock = ReentrantLock()
    private val runnableCondition: Condition = runnableLock.newCondition()

    private val thisLock = ReentrantLock()
    private val thisCondition: Condition = thisLock.newCondition()

    /**
     * Make sure that the internal queue purge task is called to letty try to complete
     * @param inXMilliseconds the number of milliseconds
     */
    fun scheduleQueuePurgeInMillisecondsFromNow(inXMilliseconds: Long) {
        // A non-positive delay only clears nextPurgeTime and schedules nothing. A positive one,
        // like queueModifiedItem, can only move the purge time earlier.
        if (inXMilliseconds <= 0) {
            nextPurgeTime = 0
        } else {
            val nextTime = System.currentTimeMillis() + inXMilliseconds
            if ((nextPurgeTime <= 0) || (nextPurgeTime > nextTime)) {
                nextPurgeTime = nextTime
                synchronized(this.runnables) {
                    if (!runnables.contains(saveQueuedItemsTask)) {
                        runnables.add(saveQueuedItemsTask)
                    }
                }
                thisLock.lock()
                try {
                    thisCondition.signal()
                } finally {
                    thisLock.unlock()
                }
            }
        }
    }

    fun hasLoggedChanges(): Boolean {
        return hasLoggedChanges
    }

    /**
     * Indicate that the logged changes for this file have been reset.
     */
    @Synchronized
    fun resetLoggedChanges() {
        this.hasLoggedChanges = false
    }

    private fun loggedChange() {
        // Listeners hear only the clean-to-dirty change. resetLoggedChanges re-arms this. It
        // throws if there is no root.
        if (!this.hasLoggedChanges) {
            this.hasLoggedChanges = true
            for (listener in fileListeners) {
                listener.get()?.dirtyStateChanged(getRootAccount())
            }
        }
    }

    /**
     * Get the object for the given uuid
     * @param itemID the item to look for
     * @return the item, or null if there is none
     */
    fun getItemForID(itemID: String?): PelnoviaSyncableItem? {
        // Throws ClassCastException if the registered item is not a PelnoviaSyncableItem.
        return syncableAccounts.itemForID(itemID) as PelnoviaSyncableItem?
    }

    /**
     * Get all objects of the given type. This is a fast lookup
     * @param type the type
     * @return the objects
     */
    fun getItemsWithType(type: String): List<SyncableItem> {
        // Returns a copy, so callers can iterate while items are added. An unknown type gives an
        // empty list.
        val map = objectsByTypeAndID.get(type)
        if (map == null) {
            return emptyList()
        }
        synchronized(objectsByTypeAndID) {
            return ArrayList<SyncableItem>(map.values)
        }
    }

    private inner class AutoSaveTask : Runnable {
        override fun run() {
            try {
                processQueuedItems()
            } finally {
                // Reschedules itself every QUEUE_PURGE_INTERVAL milliseconds, even when processing
                // throws.
                scheduleQueuePurgeInMillisecondsFromNow(QUEUE_PURGE_INTERVAL)
            }
        }
    }

    companion object {
        @JvmField
        val DROPBOX_SYNC_UUID: String = "netsync.dropbox.fileid"

        private const val ACCOUNT_BOOK_EXTENSION: String = ".pelnovia"

        private const val ARCHIVE_FILE_EXTENSION: String = ".moneydancearchive"
        private const val ROOT_ACCOUNT_EXTENSION: String = ".mdinternal"


        /** The file in the base of the Account Book folder structure that indicates which file format we are  */
        const val LEGACY_ROOT_ACCOUNT_FILE: String = "root" + ROOT_ACCOUNT_EXTENSION

        /**
         * Same value as LEGACY_ROOT_ACCOUNT_FILE.
         */
        @JvmStatic
        val rootAccountFile: String = "root" + ROOT_ACCOUNT_EXTENSION

        private const val ACCOUNT_BOOK_CHECKPOINT_SUBDIR: String = "checkpt"

        private const val QUEUE_PURGE_DELAY = 2000L
        private const val QUEUE_PURGE_INTERVAL = 2000L

        /**
         * The list is split on single spaces into one-character tokens. dropLastWhile removes any
         * trailing empty tokens the split leaves.
         */
        private val UNSAFE_CHARS: Array<String> =
            "* . \" / \\ [ ] : ; | = ,".split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        @JvmStatic
        fun isValid(book: AccountBook): Boolean {
            return book.isValid
        }

        /**
         * Create an AccountBook object for a given folder location.
         * @param folder the folder to open as an account book
         * @return the account book object
         */
        @JvmStatic
        fun accountBookForFolder(folder: File): AccountBook {
            return AccountBook(folder)
        }

        @JvmStatic
        fun isValidBookName(baseFolder: File?, bookName: String): Boolean {
            val f = getBookFileForName(baseFolder, bookName)
            return (f.exists() && f.isDirectory && f.canRead())
        }


        @JvmStatic
        fun isValidBookFile(filename: String): Boolean {
            return filename.endsWith((ACCOUNT_BOOK_EXTENSION)) && File(filename).isDirectory && (File(filename)
                .canRead())
        }


        /**
         * Create a fake AccountBook object in a temporary folder
         * @return the book
         */
        @JvmStatic
        fun fakeAccountBook(): AccountBook {
            val tmpFolder: File = File.createTempFile("fake-acctbook", ACCOUNT_BOOK_EXTENSION)
            tmpFolder.delete()
            tmpFolder.mkdirs()
            tmpFolder.deleteOnExit()
            val fakeBook = accountBookForFolder(tmpFolder)
            // Collections are built before storage is attached. The default table replaces
            // whatever the load produced.
            fakeBook.initialize()
            val storage = AccountBookFileStorage(fakeBook, tmpFolder.absolutePath, false, null)
            fakeBook.localStorage = object : LocalStorage(fakeBook, storage) {}
            fakeBook.doInitialLoad(false)
            if (fakeBook.syncer != null) {
                fakeBook.syncer!!.setFakeFile(true)
            }
            fakeBook.rootAccount = Account(fakeBook)
            fakeBook.currencies =
                CurrencyUtil.createDefaultTable(fakeBook, "USD")
            return fakeBook
        }

        @JvmStatic
        fun nullAccountBook(): AccountBook {
            // Uninitialised. See the private constructor.
            return AccountBook()
        }

        @JvmStatic
        fun getUnusedFriendlyFileInBase(baseFolder: File): File {
            val defaultBookNames = arrayOf<String>(
                "Personal Finances", "Business Finances", "My Finances",
                "My Money", "Moolah", "Personal Accounts",
                "Pirate Treasure", "Business Accounts", "All My Money",
                "My Bank Stuff", "My Wealth", "Personal Wealth",
                "The Green Stuff", "Cash Hoards", "Offshore Books",
                "Jason Bourne's Safety Deposit Details"
            )
            // The first unused default name wins. If all are taken, numbered variants of the first
            // name are used.
            for (possibleName in defaultBookNames) {
                val possibleFile = getBookFileForName(baseFolder, possibleName)
                if (!(possibleFile.exists())) {
                    return possibleFile
                }
            }
            return getUnusedFileNameWithBase(baseFolder, defaultBookNames[0])
        }

        @JvmStatic
        fun getUnusedFileNameWithBase(containerFolder: File, baseName: String): File {
            // Tries the base name, then "base 2" through "base 400", then appends the current
            // milliseconds. For example, an existing "My Money" gives "My Money 2.pelnovia".
            var baseName = baseName
            if (StringUtils.isEmpty(baseName)) {
                baseName = "Finances"
            }
            var possibleName = baseName
            var possibleFile = getBookFileForName(containerFolder, possibleName)
            if (!(possibleFile.exists())) {
                return possibleFile
            }
            for (i in 2..400) {
                possibleName = baseName + " " + i
                possibleFile = getBookFileForName(containerFolder, possibleName)
                if (!(possibleFile.exists())) {
                    return possibleFile
                }
            }
            AppDebug.ALL.log("Warning: we seem to have run out of file names starting with " + baseName + " in " + containerFolder.absolutePath)
            return getBookFileForName(containerFolder, baseName + "-" + System.currentTimeMillis())
        }

        @JvmStatic
        fun getBookFileForName(containerFolder: File?, bookName: String): File {
            var bookName = bookName
            // The name is cleaned before the extension is added. "." counts as unsafe, so "a.b"
            // becomes "a_b.pelnovia", and a user-supplied name can never add its own extension.
            bookName = stripNonFilenameSafeCharacters(bookName)
            val accountBookFolder = bookName + ACCOUNT_BOOK_EXTENSION
            return File(containerFolder, accountBookFolder)
        }

        @JvmStatic
        fun stripNonFilenameSafeCharacters(filename: String): String {
            var filename = filename
            val buf = StringBuilder(filename)
            // Each unsafe token is replaced by "_", so "Home/Work: 2" becomes "Home_Work_ 2".
            // Spaces are kept.
            for (unsafe in UNSAFE_CHARS) {
                if (filename.contains(unsafe)) {
                    filename = filename.replace(unsafe, "_")
                }
            }
            return filename
        }
    }

}
