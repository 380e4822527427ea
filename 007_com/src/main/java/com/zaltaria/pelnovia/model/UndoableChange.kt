/*
 * Collects one group of edits so they can be undone and redone together, keeping one Change per
 * group item keyed by its UUID. Callers call beginModification before editing an item and
 * finishModification or finishDeletion afterwards; each Change holds duplicated before and after
 * snapshots. undo and redo hand those snapshots back to the item's AccountBook as modified or
 * removed items, saving the book's balance recalculation flag and restoring it afterwards. Split
 * transactions are recorded against their parent Txn, since every lookup goes through
 * getGroupObject.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import java.util.HashMap

class UndoableChange
{
    enum class ChangeType {
        CREATION,
        MODIFICATION,
        DELETION,
        MIXED
    }
    // Keyed by the UUID of the group object, so edits to several splits of one Txn share a single
    // Change.
    private val changeMap = HashMap<String, Change>()
    var name: String? = null

    fun canRedo(): Boolean {
        return true
    }

    fun undo() {
        if (changeMap.size <= 0) return
        // The book is taken from whichever Change the HashMap yields first, so all changes in the
        // group are expected to belong to that one book.
        val book = changeMap.values.stream().findFirst().get().book
        val recalcB = book.recalcBalances
        try {
            // HashMap iteration order is unspecified, so changes are replayed in no particular
            // order.
            for (change in changeMap.values) {
                change.undoChange()
            }
        } finally {
            book.setRecalcBalances(recalcB)
            System.gc()
        }
    }

    val changeCount: Int
        get() = changeMap.size

    val changeType: ChangeType?
        get() {
            // Null for an empty group; one CREATION and one MODIFICATION give MIXED, while all
            // CREATION gives CREATION.
            var changeType: ChangeType? = null
            for (change in changeMap.values) {
                if (changeType == null) changeType = change.changeType else if (changeType != change.changeType) {
                    changeType = ChangeType.MIXED
                }
            }
            return changeType
        }

    fun redo() {
        if (changeMap.size <= 0) return
        val book = changeMap.values.stream().findFirst().get().book
        val recalcB = book.recalcBalances
        try {
            // Turns balance recalculation off while replaying, unlike undo, which keeps the
            // current setting during the loop.
            book.setRecalcBalances(false)
            for (change in changeMap.values) {
                change.logChange()
            }
        } finally {
            book.setRecalcBalances(recalcB)
            System.gc()
        }
    }

    // we map all actions against the "group item". normally the group item is
    // the item itself. but for SplitTxns, the group item is the parent Txn object
    fun beginModification(preModificationItem: PelnoviaSyncableItem) {
        internalBeginModification(preModificationItem)
    }

    private fun internalBeginModification(preModificationItem: PelnoviaSyncableItem): Change {
        var preModificationItem = preModificationItem
        preModificationItem = preModificationItem.getGroupObject()
        val itemID = preModificationItem.getUUID()
        // An existing Change is reused, so its original snapshot stays the state from the first
        // begin call in this group.
        val change =  changeMap[itemID]
        if (change == null) {
            val change = Change(preModificationItem)
            // An item that has never been synced has no earlier state to return to, so the Change
            // is marked as a creation and undo will remove it.
            if (!preModificationItem.hasBeenSynced()) {
                change.setCreation()
            }
            changeMap.put(itemID, change)
            return change
        }
        return change
    }

    fun finishModification(modifiedItem: PelnoviaSyncableItem): UndoableChange {
        var modifiedItem = modifiedItem
        modifiedItem = modifiedItem.getGroupObject()
        val itemID = modifiedItem.getUUID()
        val change =  changeMap.get(itemID)
        if (change == null) {
            if (modifiedItem.hasBeenSynced()) {
                System.err.println("Unbalanced call to UndoableChange.finishModification for item $modifiedItem")
            }
            // Without a prior begin call, the item's originalItem serves as the before state and
            // the current group object as the after state.
            internalBeginModification(modifiedItem.originalItem).setModification(modifiedItem)
            return this
        }
        change.setModification(modifiedItem)
        return this
    }

    fun finishDeletion(itemToDelete: PelnoviaSyncableItem): UndoableChange {
        val groupObject = itemToDelete.getGroupObject()
        if (groupObject !== itemToDelete) {
            if (itemToDelete is SplitTxn) {
                val ptxn = itemToDelete.parentTxn
                // With one split or fewer left, the deletion is recorded for the parent Txn
                // instead and the split is not removed here.
                if (ptxn.splitCount <= 1) {
                    // we're deleting the last split, which effectively deletes the parent
                    finishDeletion(ptxn)
                } else {
                    // The split is removed from the parent first so the modification snapshot
                    // taken next no longer contains it.
                    ptxn.removeSplit(itemToDelete)
                    return finishModification(ptxn)
                }
            } else {
                System.err.println("Warning: attempt to record deletion of one part of a group item ($itemToDelete). Should instead record modification of the group item ($groupObject).")
                Thread.dumpStack()
                // we're not deleting a SplitTxn, it's something smaller
                // we want to making the change to the main object
                return finishModification(groupObject)
            }
        } else {
            if (!groupObject.hasBeenSynced()) {
                // we never add an undoable action if the item hasn't been sync'ed
                System.err.println("Warning: attempt to delete an item that hasn't been synced ($groupObject). Ignoring")
                return this
            }
            val change = internalBeginModification(groupObject)
            // Keeps the original snapshot and clears the changed one, which makes the Change
            // report DELETION.
            change.setDeletion()
        }
        return this
    }

    // Holds before and after snapshots of one group item; a null originalItem means creation and a
    // null changedItem means deletion, as changeType reads them.
    private class Change constructor(item: PelnoviaSyncableItem?) {
        private var originalItem: PelnoviaSyncableItem?
        private var changedItem: PelnoviaSyncableItem?

        init {
            // Both start as separate duplicates of the item, so later edits to the live object do
            // not alter them.
            originalItem = item!!.duplicate()
            changedItem = item.duplicate()
        }

        fun setCreation() {
            if (changedItem == null) changedItem = originalItem
            originalItem = null
        }

        fun setDeletion() {
            if (originalItem == null) originalItem = changedItem
            changedItem = null
        }

        override fun toString(): String {
            val sb = StringBuilder("----Change----\n from: ")
            sb.append(if (originalItem == null) "<none>" else originalItem!!.getInfo().toMultilineHumanReadableString())
            sb.append("\n to: ")
            sb.append(if (changedItem == null) "<deleted>" else changedItem!!.getInfo().toMultilineHumanReadableString())
            sb.append("\n-----end change----")
            return sb.toString()
        }

        fun setModification(changedItem: PelnoviaSyncableItem?) {
            val groupObject = changedItem!!.getGroupObject()
            // Only the after snapshot is replaced; repeated calls keep the first original and take
            // the latest changed state.
            this.changedItem = groupObject!!.duplicate()
        }

        fun logChange() {
            AppDebug.UNDO.log {"logging change: $this" }
            if (changedItem == null) {
                originalItem!!.book.logRemovedItem(originalItem!!)
            } else {
                // Redo passes a fresh duplicate, so the stored snapshot is not the object handed
                // to the book.
                changedItem!!.book.logModifiedItem(changedItem!!.duplicate())
            }
        }

        fun undoChange()  {
            if (originalItem == null) {
                // Undoing a creation removes the created item; for modifications and deletions
                // alike, a duplicate of the original snapshot is logged as modified.
                changedItem!!.book.logRemovedItem(changedItem!!)
            } else {
                originalItem!!.book.logModifiedItem(originalItem!!.duplicate())
            }
        }

        val book: AccountBook
            get() {
                return if (originalItem != null) originalItem!!.book else changedItem!!.book
            }

        val changeType: ChangeType
            get() {
                if (originalItem == null) return ChangeType.CREATION
                return if (changedItem == null) ChangeType.DELETION else ChangeType.MODIFICATION
            }
    }
}
