/*
 * Keeps the OnlineMail objects of one list in memory and mirrors them to and from the "mails"
 * sublist of the item's record. itemWasUpdated rebuilds the in-memory list from the record, and
 * itemWillSync writes it back. As a result, additions and removals reach the record only when
 * itemWillSync runs. The list can be tied to one OnlineService through the service's UUID stored
 * under "svcid".
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord

class OnlineMailList(book: AccountBook) : PelnoviaSyncableItem(book) {
  private var internalMessages: ArrayList<OnlineMail> = ArrayList()
  private val syncItemType: String

  @Synchronized
  override fun itemWasUpdated() {
    val msgsInfo = getInfo().getSublist("mails")
    // A fresh list replaces the old one, so in-memory mails not yet written by itemWillSync are
    // discarded.
    internalMessages = ArrayList()
    for (msgInfo in msgsInfo) {
      internalMessages.add(OnlineMail(this, msgInfo))
    }
  }

  @Synchronized
  override fun itemWillSync() {
    val txnsInfo = ArrayList<SyncRecord?>()
    for (txn in internalMessages) {
      txnsInfo.add(txn.getInfo())
    }
    // Overwrites "mails" with a snapshot of each mail's record in list order.
    getInfo().put("mails", txnsInfo)
  }

  @Synchronized
  fun clearAllMails() {
    internalMessages.clear()
  }

  /**
   * Not synchronized, unlike the other accessors of internalMessages.
   */
  val mailCount
    get() = internalMessages.size

  @Synchronized
  fun getMailByID(id: String?): OnlineMail? {
    if (id == null)
      return null
    for (msg in internalMessages) {
      if (msg.getMailID() == id) {
        return msg
      }
    }
    return null
  }

  fun isAttachedToService(svc: OnlineService): Boolean {
    // A list with no "svcid" stored is attached to no service.
    val svcID = getInfo().getString("svcid", null) ?: return false
    return svcID == svc.getUUID()
  }

  fun setAttachedService(svc: OnlineService?) {
    setParameter("svcid", svc?.getUUID())
  }

  val allMessages: List<OnlineMail>
    @Synchronized
    get() = ArrayList<OnlineMail>(internalMessages)

  @Synchronized
  fun removeMessage(message: OnlineMail): Boolean {
    return internalMessages.remove(message)
  }

  /**
   * The mail is bound to this list but not added to it; call addNewMail for that.
   */
  fun newMail(): OnlineMail {
    return OnlineMail(this, SyncRecord())
  }

  @Synchronized
  public fun addNewMail(mail: OnlineMail) {
    // indexOf compares with equals, so a mail already present is rejected. The list stays
    // unchanged and a warning goes to stderr.
    if (internalMessages.indexOf(mail) < 0) {
      mail.mailList = this
      internalMessages.add(mail)
    } else {
      System.err.println("Warning: tried to add online mail to list more than once!")
      System.err.println("   mail: " + mail)
      System.err.println("   list: " + internalMessages)
    }
  }

  override fun getSyncItemType(): String {
    return syncItemType
  }

  fun notifyOnlineListeners() {
  }

  companion object {
    const val SYNCABLE_TYPE_VALUE: String = "olmail"

    public fun getMailID(info: SyncRecord): String? {
      return info.getString("mailid", null)
    }

    public fun setMailID(info: SyncRecord, id: String) {
      info.put("mailid", id)
    }
  }

  /**
   * Sets the sync item type of this mail list.
   */
  init {
    syncItemType = SYNCABLE_TYPE_VALUE
  }
}
