/*
 * Contract for syncable objects: an id, a type name, a timestamp, and two callbacks that each
 * receive a SyncRecord.
 */
package com.zaltaria.tiksync

interface SyncableItem {
    companion object {
        const val ITEM_TYPE_KEY = "obj_type"
        const val ITEM_KEY_ID = "id"
        const val ITEM_KEY_TIMESTAMP = "ts"
    }

    fun itemWillSync(syncInfo: SyncRecord)

    fun itemWasUpdated(syncInfo: SyncRecord)

    val UUID: String
    val syncItemType: String
    val syncTimestamp: Long
}
