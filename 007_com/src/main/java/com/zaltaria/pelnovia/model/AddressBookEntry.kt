/*
 * Represents a contact whose fields all live in the inherited info record under fixed keys. The
 * getters return defaults when a key is absent: "" for text and -1 for the id. The legacy
 * constructor converts a StreamTable into a sync record and applies it through itemWasUpdated.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StreamTable

class AddressBookEntry : PelnoviaSyncableItem {

    constructor(book: AccountBook, legacyInfo: StreamTable?) : super(book) {
        // extract the legacy info
        val newInfo = SyncRecord.Companion.createFrom(legacyInfo!!)
        itemWasUpdated(newInfo)
    }

    constructor(book: AccountBook) : super(book) {
    }

    /**
     * These JVM names expose the property to Java callers as getID and setID.
     */
    @get:JvmName("getID")
    @set:JvmName("setID")
    var id: Long
        get() = info.getLong("identifier", -1)
        /*
     * setID
     *
     * Set the id
     */
        protected set(newID) {
            // The id is stored as a decimal string, so 42 becomes "42", and getLong parses it back
            // when read.
            info.put("identifier", newID.toString())
        }

    var name: String?
        get() = info.getString("name", "")
        /*
     * setName
     * 
     * Set the name
     */
        set(newName) {
            info.put("name", newName)
        }

    override fun toString(): String {
        return name!!
    }

    var addressString: String?
        get() = info.getString("address", "")
        /*
     * setAddressString
     * 
     * Set the address string
     */
        set(newAddr) {
            info.put("address", newAddr)
        }

    var phoneNumber: String?
        get() = info.getString("phone_number", "")
        /*
     * setPhoneNumber
     * 
     * Set the phone number
     */
        set(newPhone) {
            info.put("phone_number", newPhone)
        }

    var emailAddress: String?
        get() = info.getString("email_address", "")
        /*
     * setEmailAddress
     * 
     * Set the email address
     */
        set(newEmailAddress) {
            info.put("email_address", newEmailAddress)
        }

    // ===============================================================
    // compare
    fun isEqualTo(ae: AddressBookEntry): Boolean {
        // Only the four text fields and the id are compared, so two separate items holding the
        // same data count as equal.
        return (ae.name == name && ae.addressString == addressString
                && ae.phoneNumber == phoneNumber
                && ae.emailAddress == emailAddress && ae.id == id)
    }

    // ===============================================================

    /*
   * getSyncItemType
   * 
   * Get the syncable type
   */
    override fun getSyncItemType(): String {
        // AddressBook.allEntries looks up entries by this type string.
        return SYNCABLE_TYPE_VALUE
    }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "contact"
    }
}
