package com.zaltaria.tiksync

import java.util.concurrent.locks.ReentrantLock

/**
 * Base for a document whose items are kept in allSyncableItems by ID. Subclasses supply locking,
 * local storage, item construction and the load and sync callbacks.
 */
abstract class SyncableDoc {

    // A map of all the syncable items, keyed by item ID
    var allSyncableItems: MutableMap<String, SyncableItem> = HashMap()

    // the number of bytes received while syncing
    var syncBytesReceived: Long = 0

    fun itemForID(elementID: String?): SyncableItem? {
        // A null ID finds nothing and never reaches the map.
        elementID ?: return null
        return allSyncableItems.get(elementID)
    }

    abstract val isSyncMaster: Boolean

    abstract val syncLockObject: ReentrantLock

    abstract val localStorage: SyncStorage

    /**
     * This should be set when the doc has fully loaded all elements.  Changing it calls
     * didFinishInitialLoad or willPerformInitialLoad.
     */
    var isFinishedInitialLoad: Boolean = false
        set(newValue) {
            // Setting the same value again fires no callback, so each callback runs once per
            // actual change.
            if (field != newValue) {
                field = newValue
                if (newValue) {
                    didFinishInitialLoad()
                } else {
                    willPerformInitialLoad()
                }
            }
        }

    @Deprecated("Convenience method to retain compatibility with old java API. Please use isFinishedInitialLoad instead")
    fun getIsFinishedInitialLoad(): Boolean = isFinishedInitialLoad

    /**
     * Replaces any item already stored under this ID. registerItemWithID refuses instead.
     */
    fun setItem(itemID: String, item: SyncableItem) {
        allSyncableItems.put(itemID, item)
    }

    /**
     * Keys by the item's uuid. Returns false and keeps the existing item when that ID is already
     * registered.
     */
    protected fun registerItemWithID(item: SyncableItem): Boolean {
        val itemID = item.UUID
        if (allSyncableItems.containsKey(itemID)) {
            return false
        }
        allSyncableItems.put(itemID, item)
        return true
    }

    abstract fun getPublicSyncInfo(): SyncRecord

    abstract fun notifyDataReplaced()

    abstract fun notifyDataUpdated()

    /** Returns a copy of the items. The list is read-only otherwise this would need to be synchronised.  */
    open fun allItems(): List<SyncableItem> = allSyncableItems.values.toList()

    /**
     * Constructs a new item from a received sync record.
     * @param txnDict the SyncRecord containing the deserialized data
     * @return the newly constructed item (to be added into allItems), or null
     */
    abstract fun handleNewItem(txnDict: SyncRecord): SyncableItem?

    /** Called when the item with the given ID has been removed. */
    abstract fun handleItemRemoved(itemID: String)

    /** Clears all items and notifies the subclass. */
    internal fun resetLocalData() {
        // The map is cleared before the subclass hook runs, so the hook sees no items.
        allSyncableItems.clear()
        localDataWasReset()
    }

    protected abstract fun localDataWasReset()

    open fun trunkDataLoaded() {
    }

    protected abstract fun willPerformInitialLoad()

    protected abstract fun didFinishInitialLoad()

    open fun syncingBegan() {
    }

    open fun syncingStopping() {
    }

    open fun syncingFinished(success: Boolean, errorMessageIfAny: String?) {
    }

    open fun handleItemUpdated(item: SyncableItem, newInfo: SyncRecord) {
        item.itemWasUpdated(newInfo)
    }

    abstract val shouldDownloadAllAttachments: Boolean

    abstract fun willApplyUpdates()

    abstract fun didApplyUpdates()
}
