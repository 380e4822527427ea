/*
 * Manages contacts kept as syncable items of the account book, and holds no state besides that
 * book. Lookups rebuild the list each time by scanning the book's items of the contact type.
 * Adding an entry syncs it, and removing one deletes it. A one-time migration decodes a table from
 * the root account's "addressbook" parameter and turns each table in its "entries" vector into a
 * synced entry. It then removes the legacy key from both the root account and local storage.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StreamVector

/*
 * AddressBook
 * 
 * The address book
 */
class AddressBook(private val book: AccountBook) {
    /**
     * Loads data from a (relatively) old-format data file.
     */
    fun loadFromLegacyData() {
        // The table starts empty, so a missing parameter falls through to the size check below and
        // the method returns without changing anything.
        var legacyData = StreamTable()
        try {
            val encodedLegacyData = book.getRootAccount().getParameter("addressbook", null)
            if (encodedLegacyData != null) {
                legacyData.readFrom(encodedLegacyData)
            }
        } catch (e: Exception) {
            System.err.println("Error reading addressbook: $e")
        }
        // An empty table means there is nothing to migrate, and returning here also leaves both
        // legacy keys in place.
        if (legacyData.size() <= 0) {
            return
        }

        // add all the contacts we've discovered
        val entries = legacyData.get("entries") as StreamVector?
        if (entries != null) {
            for (aVal in entries) {
                if (aVal is StreamTable) {
                    val legacyEntry = aVal
                    val newSyncableEntry = AddressBookEntry(book, legacyEntry)
                    // Syncing stores the converted entry in the book, so allEntries finds it from
                    // then on.
                    newSyncableEntry.syncItem()
                } else {
                    AppDebug.ALL.log("Found address book entry that was not a streamtable: $aVal")
                }
            }
        }

        // remove the legacy info
        book.rootAccount?.removeParameter("addressbook")
        // The keys are removed only after every entry has been converted, so a later call finds no
        // table and returns early.
        book.getLocalStorage()?.remove("addressbook")
    }

    fun getEntryWithID(id: Int): AddressBookEntry? {
        return getEntryWithID(id.toLong())
    }

    /*
   * getEntryWithID
   * 
   * Return an entry given its ID
   */
    fun getEntryWithID(id: Long): AddressBookEntry? {
        var i: Int
        // -1 is what an entry's id getter returns when it has no identifier, so it is never
        // matched against stored entries.
        if (id == -1L) return null

        // This is a linear scan over a freshly built list; if two entries share an id, the first
        // one in the book's order wins.
        val entries = allEntries
        i = 0
        while (i < entries.size) {
            val ent = entries[i]
            if (ent.id == id) return ent
            i++
        }

        return null// didn't find it
    }

    val allEntries: List<AddressBookEntry>
        get() {
            var allEntries = ArrayList<AddressBookEntry>()
            // Items are first selected by the "contact" type string and then checked by class, so
            // an item of that type that is not an AddressBookEntry is skipped.
            for (si in book.getItemsWithType(AddressBookEntry.Companion.SYNCABLE_TYPE_VALUE)) {
                if (si is AddressBookEntry) {
                    allEntries.add(si)
                }
            }
            var finalResult: List<AddressBookEntry> = allEntries
            return finalResult
        }

    /*
   * addEntry
   * 
   * Add an entry
   */
    fun addEntry(theEntry: AddressBookEntry) {
        theEntry.syncItem()
    }

    /*
   * removeEntry
   * 
   * Remove an entry
   */
    fun removeEntry(theEntry: AddressBookEntry) {
        theEntry.deleteItem()
    }

    companion object {
        @JvmField
        val comparator: Comparator<AddressBookEntry> = Comparator { o1, o2 ->
            val name1 = o1.name!!
            val name2 = o2.name!!

            // Names sort first, and the UUID breaks ties, so two different entries named "Ann"
            // still order consistently and never compare as equal.
            val comp = name1.compareTo(name2)
            if (comp != 0) return@Comparator comp

            o1.getUUID().compareTo(o2.getUUID())
        }
    }
}
