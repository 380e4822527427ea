package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug

/**
 * Container object used to contain/replay a batch of changes to an AccountBook
 * for Undo/Redo operations
 */
class UndoableChange () {

    /**
     * The map is keyed by the uuid of the group object, so repeated edits to one item or its
     * splits merge into a single Change. The first recorded pre-change state is the one kept.
     */
    private val changeMap = HashMap<String, Change>()

    /** The number of changes recorded in this recorder */
    val changeCount: Int
        get() = changeMap.size

    /**
     * The value is null when nothing is recorded and MIXED once two kinds differ; later entries
     * never undo MIXED.
     */
    val changeType: ChangeType?
        /** return the kind of change contained in this undoable object, MIXED if the kinds differ */
        get() {
            var changeType: ChangeType? = null
            for (thisChange in changeMap.values) {
                if (changeType == null) {
                    changeType = thisChange.changeType
                    continue
                }
                else if (changeType != thisChange.changeType) {
                    changeType = ChangeType.MIXED
                }
            }
            return changeType
        }

    fun canRedo(): Boolean {
        return true
    }

    /** Redo the actions contained within */
    fun redo() {
        if (changeMap.size <= 0) {
            return
        }
        // All changes are expected to belong to one book, and the first entry supplies it.
        val book = changeMap.values.stream().findFirst().get().book
        val recalcB = book.recalcBalances
        try {
            // balances are not recalculated while the changes are logged.
            //
            // At the end of the redo, we set the book back to its
            // previous recalc state and force a gc() to clean up
            // stale objects
            book.setRecalcBalances(false)
            for (thisChange in changeMap.values) {
                thisChange.logChange()
            }
        }
        finally {
            // The flag read before replay is restored even if a change throws.
            book.setRecalcBalances(recalcB)
            System.gc()
        }
    }

    /** Undo the actions contained within */
    fun undo() {
        if (changeMap.size <= 0) {
            return
        }
        val book = changeMap.values.stream()
                .findFirst().get().book
        val recalcB = book.recalcBalances
        try {
            // At the end of the undo, we set the book back to its
            // previous recalc state and force a gc() to clean up
            // stale objects
            for (thisChange in changeMap.values) {
                thisChange.undoChange()
            }
        }
        finally {
            // Undo does not change the flag itself, but it still restores the value read before
            // replay.
            book.setRecalcBalances(recalcB)
            System.gc()
        }
    }

    fun beginModification(preModificationItem: PelnoviaSyncableItem) {
        internalBeginModification(preModificationItem)
    }

    private fun internalBeginModification(preModificationItem: PelnoviaSyncableItem): Change {
        // if this is a modification of an item that is contained within a group
        // then make sure to modify the parent item
        var preModificationItem = preModificationItem
        // A split is recorded under its parent transaction.
        preModificationItem = preModificationItem.groupObject
        // see if the change object already exists
        val itemID = preModificationItem.uuid
        var change = changeMap[itemID]
        if (change == null) {
            // save a copy of the pre-change state of the item
            change = Change(preModificationItem)
            // if this is a creation, denote this in the change record
            if (!preModificationItem.hasBeenSynced()) {
                change.setCreation()
            }
            // add the new "change" record to our map
            changeMap[itemID] = change
        }
        return change
    }

    fun finishModification(modifiedItem: PelnoviaSyncableItem): UndoableChange {
        // if this is a modification of an item that is contained within a group
        // then make sure to modify the parent item
        val groupItem = modifiedItem.groupObject
        // see if a change exists for this
        val itemID = groupItem.uuid
        var change = changeMap[itemID]
        // if no change is recorded yet, begin one from the item's original state
        if (change == null) {
            // With no matching begin call, a synced item gets a warning. The item's original copy
            // then serves as the pre-change state.
            if (groupItem.hasBeenSynced()) {
                System.err.println("Unbalanced call to UndoableChange.finishModification for item $groupItem")
            }
            change = internalBeginModification(groupItem.getOriginalItem())
        }
        // now record the change
        change.setModification(groupItem)
        return this
    }

    fun finishDeletion(itemToDelete: PelnoviaSyncableItem): UndoableChange {
        // if this is a modification of an item that is contained within a group
        // then make sure to modify the parent item
        val groupItem = itemToDelete.groupObject
        if (groupItem !== itemToDelete) {
            if (itemToDelete is SplitTxn) {
                val ptxn = itemToDelete.parentTxn
                // if this is the only split in the transaction, then
                // delete the parent transaction
                if (ptxn.splitCount <= 1) {
                    finishDeletion(ptxn as PelnoviaSyncableItem)
                }
                else {
                    ptxn.removeSplit(itemToDelete)
                    finishModification(ptxn as PelnoviaSyncableItem)
                }
            }
            else {
                // in all other cases, if it's an object contained inside of some other object,
                // warn and record a modification of the containing object
                System.err.println("Warning: attempt to record deletion of one part of a group item ($itemToDelete"
                        + "). Should instead record modification of the group item ($groupItem).")
                Thread.dumpStack()
                // we record a modification, since a modification of the group item
                // would normally modify its remaining parts and/or cause other
                // adjustments within the group.
                finishModification(groupItem)
            }
            return this
        }
        // if the item hasn't been synced, then we have an error
        if (!groupItem.hasBeenSynced()) {
            System.err.println("Warning: attempt to delete an item that hasn't been synced ($groupItem"
                    + "). Ignoring")
            return this
        }
        // see if a modification or creation exists
        val change = internalBeginModification(groupItem)
        // If the item already had a record, its first pre-change state is kept as the one to
        // restore.
        change.setDeletion()
        return this
    }

    /* Container object representing a single Modification to the data model */
    private class Change// copy the state of the object before modification
    (item: PelnoviaSyncableItem) {
        private var originalItem: PelnoviaSyncableItem? = null
        private var changedItem: PelnoviaSyncableItem? = null

        init {
            // Both copies start as the pre-change state. changedItem only diverges once
            // setModification is called.
            this.originalItem = item.duplicate()
            this.changedItem = item.duplicate()
        }

        fun setCreation() {
            if (changedItem == null) {
                changedItem = originalItem
            }
            // A null originalItem marks a creation, both for changeType and for undoChange.
            originalItem = null
        }

        fun setDeletion() {
            if (originalItem == null) {
                originalItem = changedItem
            }
            // A null changedItem marks a deletion. The two setters never leave both sides null,
            // which the book getter relies on.
            changedItem = null
        }


        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("----Change----\n")
            sb.append(" from: ").append(if (originalItem == null) "<none>" else originalItem!!.getInfo()!!.toMultilineHumanReadableString())
            sb.append("\n")
            sb.append(" to: ").append(if (changedItem == null) "<deleted>" else changedItem!!.getInfo()!!.toMultilineHumanReadableString())
            sb.append("\n")
            sb.append("-----end change----")
            return sb.toString()
        }

        fun setModification(changedItem: PelnoviaSyncableItem) {
            val citem = changedItem.groupObject
            // A duplicate is stored, so later edits to the live object do not alter this record.
            this.changedItem = citem.duplicate()
        }

        // The book receives a duplicate rather than the stored snapshot, so the snapshot itself is
        // never handed over.
        fun logChange() {
            if (AppDebug.DEBUG_UNDO_CHANGES) {
                println("logging change: $this")
            }
            if (changedItem == null) {
                // the result of the "change" is the removal of the item from the model,
                // or, more precisely, it enters the "deleted" item list
                originalItem!!.book.logRemovedItem(originalItem!!)
            }
            else {
                // a copy of the changed item is added to the change log
                changedItem!!.book.logModifiedItem(changedItem!!.duplicate())
            }
        }

        fun undoChange() {
            // Undoing a creation removes the item; otherwise a duplicate of the pre-change state
            // is logged back.
            if (originalItem == null) {
                // if the original item is null, then that means the item was created
                // and the undo of that is a deletion. So we need to delete the item
                changedItem!!.book.logRemovedItem(changedItem!!)
            }
            else {
                // the original item prior to the modification
                originalItem!!.book
                    .logModifiedItem(originalItem!!.duplicate()!!)
            }
        }

        val book: AccountBook
            get() = if (originalItem != null) originalItem!!.book else changedItem!!.book

        val changeType: ChangeType
            /** The kind of change recorded here */
            get() = if (originalItem == null) ChangeType.CREATION else if (changedItem == null) ChangeType.DELETION else ChangeType.MODIFICATION

    }

    /** Kinds of change that can be recorded */
    enum class ChangeType {
        CREATION, MODIFICATION, DELETION, MIXED
    }


}
