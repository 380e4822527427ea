/*
 * Keeps a sync document's items in a map keyed by ID, while subclasses supply the lock, storage,
 * sync info and reactions to new, updated and removed items. resetLocalData empties the map before
 * calling localDataWasReset, and isFinishedInitialLoad drives the initial-load callbacks.
 */
package com.zaltaria.tiksync

import java.util.concurrent.locks.ReentrantLock

abstract class SyncableDoc {

    abstract val syncLockObject: ReentrantLock

    var syncBytesReceived = 0L

    abstract val isSyncMaster: Boolean

    abstract val localStorage : SyncStorage

    var allSyncableItems: MutableMap<String, SyncableItem> = HashMap()

    /**
     * A null ID returns null without touching the map, and an unknown ID also returns null.
     */
    fun itemForID(elementID: String?) : SyncableItem? {
        if (elementID == null) {
            return null
        }
        
        return allSyncableItems[elementID]
    }

    /**
     * Keys the item by its uuid; if that uuid is already registered, it returns false and keeps
     * the existing entry.
     */
    protected fun registerItemWithID(item: SyncableItem): Boolean {
        val uuid = item.uuid
        if (!allSyncableItems.containsKey(uuid)) {
            allSyncableItems[uuid] = item
            return true
        } else {
            return false
        }
    }

    /**
     * Unlike registerItemWithID, this replaces any existing entry, and the key need not equal
     * item.uuid.
     */
    fun setItem(itemID: String, item: SyncableItem) {
        allSyncableItems[itemID] = item
    }

    abstract val publicSyncInfo: SyncRecord

    abstract fun notifyDataReplaced()

    abstract fun notifyDataUpdated()

    /**
     * Returns a copy, so later changes to the map don't affect the returned list.
     */
    open fun allItems(): List<SyncableItem> {
        return allSyncableItems.values.toList()
    }
 
    abstract fun handleNewItem(txnDict: SyncRecord): SyncableItem?

    abstract fun handleItemRemoved(itemID: String)

    internal fun resetLocalData() {
        allSyncableItems.clear()
        localDataWasReset()
    }

    protected abstract fun localDataWasReset()
    
    // called once the trunk data has been loaded; does nothing by default
    open fun trunkDataLoaded() {
    }

    protected abstract fun willPerformInitialLoad()

    protected abstract fun didFinishInitialLoad()

    var isFinishedInitialLoad: Boolean = false
        set(isFinished) {
            // Setting the same value again fires no callback; false to true calls
            // didFinishInitialLoad, and true to false calls willPerformInitialLoad.
            if (field != isFinished) {
                field = isFinished
                if (isFinished) {
                    didFinishInitialLoad()
                } else {
                    willPerformInitialLoad()
                }
            }
        }

    @Deprecated("Convenience method to retain compatibility with old java API. Please use isFinishedInitialLoad instead")
    fun getIsFinishedInitialLoad(): Boolean {
        return isFinishedInitialLoad
    }

    open fun syncingBegan() {
    }

    open fun syncingStopping() {
    }

    open fun syncingFinished(success: Boolean, errorMessageIfAny: String?) {
    }

    open fun handleItemUpdated(item: SyncableItem, newInfo: SyncRecord) {
        item.itemWasUpdated(newInfo)
    }

    /**
     * If true, all attachments are downloaded.
     */
    abstract val shouldDownloadAllAttachments: Boolean

    /**
     * Notifies the frontend before and after the syncing backend applies updates.
     */
    abstract fun willApplyUpdates()
    abstract fun didApplyUpdates()
}
