package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StreamTable

/**
 * Holds the online payments for one book; the "payments" sublist of info is the stored form, and
 * paymentList is rebuilt from it on each update.
 */
class OnlinePaymentList : PelnoviaSyncableItem {
  /** The internal list of OnlinePayment objects. */
  private val paymentList: MutableList<OnlinePayment> = ArrayList()

  /** Listeners to changes. */
  private val listeners: MutableList<OnlinePaymentListener> = ArrayList()

  override val syncItemType = "olpmts"

  constructor(book: AccountBook) : super(book)

  constructor(book: AccountBook, infoTable: StreamTable?) : this(book) {
    val record = SyncRecord.createFrom(infoTable!!)
    itemWasUpdated(record) // call this so that we can grab all the payments
  }

  @Synchronized
  public override fun itemWasUpdated() {
    // grab our payments, add to list
    paymentList.clear()
    // Every update replaces the whole list, so entries added since the last itemWillSync are
    // discarded and replaced by the stored set.
    val paymentsInfo = info.getSublist("payments") as List<SyncRecord>
    for (pmtInfo in paymentsInfo) {
      paymentList.add(OnlinePayment(this, pmtInfo))
    }
    notifyOnlineListeners()
  }

  @Synchronized
  public override fun itemWillSync() {
    // here, add all our payments to be synced
    val paymentsInfo: MutableList<Any?> = ArrayList()
    for (payment in paymentList) {
      paymentsInfo.add(payment.info)
    }
    // Payments are written in list order, and itemWasUpdated reads them back in the same order.
    info["payments"] = paymentsInfo
  }

  /** Removes all payments from this list, but does not delete the file. */
  @Synchronized
  fun clearAllPayments() {
    paymentList.clear()
    notifyOnlineListeners()
  }

  var paymentListSyncToken: String?
    get() = info.getString("plsync_token", null)
    set(syncToken) {
      info["plsync_token"] = syncToken
      notifyOnlineListeners()
    }

  fun getPaymentCount(): Int {
    return paymentList.size
  }

  /** Retrieves the specified payment by its payment id. */
  @Synchronized
  fun getPaymentByID(id: String?): OnlinePayment? {
    if (id == null) {
      return null
    }
    for (pmt in paymentList) {
      if (id == pmt.paymentID) {
        return pmt
      }
    }
    return null
  }

  /** Returns the payment stored at the specified index, or null if out of bounds. */
  @Synchronized
  fun getPayment(i: Int): OnlinePayment? {
    return if (i >= paymentList.size || i < 0) null else paymentList[i]
  }

  /* PAYMENT LIST METHODS
   * Handles creating, removing, and accessing OnlinePayment objects in this list.
   */
  @Synchronized
  fun indexOf(payment: OnlinePayment?): Int {
    if (payment == null) {
      return -1
    }
    // Scans from the end, so if several entries match by isSameAs, the highest index is returned.
    for (i in paymentList.indices.reversed()) {
      if (payment.isSameAs(paymentList[i])) {
        return i
      }
    }
    return -1
  }

  /** Removes the payment at the specified index and notifies listeners of any change. */
  @Synchronized
  fun removePayment(i: Int) {
    if (i < 0 || i >= paymentList.size) {
      return
    }
    val removedPayment = paymentList.removeAt(i)
    if (removedPayment != null) {
      notifyOnlineListeners()
    }
  }

  @Synchronized
  fun removePayment(payment: OnlinePayment?): Boolean {
    val idx = indexOf(payment)
    if (idx >= 0) {
      removePayment(idx)
      return true
    }
    return false
  }

  @Synchronized
  fun newPayment(payee: OnlinePayee?): OnlinePayment {
    // The payment points at this list but is not in it; it is kept and synced only after
    // addNewPayment.
    val payment = OnlinePayment(this, SyncRecord()) // create this without placing on the list
    if (payee != null) {
      payment.setPayeeListID(payee.payeeListID)
    }
    return payment
  }

  @Synchronized
  fun addNewPayment(payment: OnlinePayment) {
    // A repeat, judged by isSameAs, is logged and ignored without notifying listeners.
    if (indexOf(payment) >= 0) {
      System.err.println("Warning: tried to add online payment to list more than once!")
      System.err.println("payment: $payment")
      System.err.println(" list: $paymentList")
      return
    }
    payment.paymentList = this
    paymentList.add(payment)
    notifyOnlineListeners()
  }

  @Synchronized
  fun clearOldPayments() {
    var wasRemoval = false
    // Walking backwards keeps removeAt from shifting entries that have not been checked yet.
    for (i in paymentList.indices.reversed()) {
      val payment = getPayment(i) ?: continue
      // The limit is 30*24*60*60 = 2,592,000 times 1000L = 2,592,000,000 ms; the Long factor keeps
      // the product from overflowing Int.
      if (System.currentTimeMillis() - payment.dateDue > 30 * 24 * 60 * 60 * 1000L) { // if more than 30 days old
        paymentList.removeAt(i)
        wasRemoval = true
      }
    }
    // Listeners hear about the whole sweep once, not once per removal.
    if (wasRemoval) notifyOnlineListeners()
  }

  /* LISTENER METHODS
   * Handles notifying and adding/removing listeners
   */
  fun notifyOnlineListeners() {
    for (listener in listeners) {
      listener.onlinePaymentsModified(this)
    }
  }

  @Synchronized
  fun addListener(listener: OnlinePaymentListener?) {
    if (listener != null) listeners.add(listener)
  }

  @Synchronized
  fun removeListener(listener: OnlinePaymentListener) {
    listeners.remove(listener)
  }

  override fun toString(): String {
    return "OnlinePaymentList $paymentList"
  }

  companion object {
    const val SYNCABLE_TYPE_VALUE = "olpmts"
  }
}
