package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import okio.Buffer
import kotlin.jvm.JvmOverloads

/**
 * Container to hold all downloaded online transactions.
 * All OnlineTxn objects are stored here so they can be paired with the
 * appropriate Account. Information about the last time this account was
 * updated (from the server) and the last valid ledger balance is also
 * stored here.
 */
class OnlineTxnList : PelnoviaSyncableItem {
    /** The list of current, not-accepted OnlineTxn objects. */
    private var internalTxns: MutableList<OnlineTxn> = ArrayList()

    /** Listeners to changes. */
  private val listeners: MutableList<OnlineTxnListener> = ArrayList()

  override val syncItemType = "oltxns"

  constructor(book: AccountBook) : super(book)

  constructor(book: AccountBook, info: StreamTable?) : this(book) {
    if (info != null) {
      super.itemWasUpdated(SyncRecord.createFrom(info))
    }
  }

  /* Override parent methods so we can deserialize the Txn record */
  @Synchronized
  override fun itemWasUpdated() {
    // An empty "txns" sublist leaves internalTxns as it is. itemWillSync always stores an empty
    // sublist, so an update from that record keeps the transactions held in memory.
    val txnsInfo = info.getSublist("txns") as MutableList<SyncRecord>
    if (txnsInfo.size > 0) {
      internalTxns = ArrayList()
      for (txnInfo in txnsInfo) {
        internalTxns.add(OnlineTxn(this, txnInfo))
      }
    }
  }

  // the transactions themselves are not written out; an empty list is stored
  @Synchronized
  override fun itemWillSync() {
    val txnsInfo: MutableList<Any?> = ArrayList()
    info["txns"] = txnsInfo
  }

  fun getTxnCount(): Int {
    return internalTxns.size
  }

  /**
   * Retrieves a specific OnlineTxn object from the list indicated by the index
   * provided, or null if the index is out of bounds.
   */
  @Synchronized
  fun getTxn(i: Int): OnlineTxn? {
    return if (i >= internalTxns.size || i < 0) {
      null
    } else {
      internalTxns[i]
    }
  }

  /** Returns the index of the specified transaction. */
  @Synchronized
  fun indexOf(txn: OnlineTxn): Int {
    // Matches by equals, not by isSameAs as the payment list does.
    return internalTxns.indexOf(txn)
  }

  @Synchronized
  fun removeTxn(i: Int) {
    // Throws IndexOutOfBoundsException on a bad index, unlike getTxn. Neither removeTxn notifies
    // listeners.
    internalTxns.removeAt(i)
  }

  @Synchronized
  fun removeTxn(txn: OnlineTxn): Boolean {
    return internalTxns.remove(txn)
  }

  /**
   * Creates a new OnlineTxn record and returns it. This is unique since we
   * don't actually add the txn to the list until importing actually occurs
   * and addNewTxn() is called with the new txn instance.
   */
  @Synchronized
  fun newTxn(): OnlineTxn {
    return OnlineTxn(this, SyncRecord())
  }

  /**
   * Deserializes a transaction record from a string, either in StreamTable
   * form (starting with '{') or as a SyncRecord set.
   */
  @Synchronized
  fun newTxnFromString(serializedTxn: String): OnlineTxn {
    val txn: OnlineTxn
    // Leading whitespace is ignored when choosing the format. A parse failure is only logged; the
    // txn is still returned, built from whatever fields were read.
    if (serializedTxn.trim().startsWith("{")) {
      val info = StreamTable()
      try {
        info.readFrom(serializedTxn)
      } catch (t: Throwable) {
        System.err.println("Error ($t) trying to deserialize online transaction from string: $serializedTxn")
      }
      txn = OnlineTxn(this, SyncRecord.createFrom(info))
    } else {
      val info = SyncRecord()
      try {
        info.readSet(Buffer().writeUtf8(serializedTxn))
      } catch (t: Throwable) {
        System.err.println("Error ($t) trying to deserialize online transaction from string: $serializedTxn")
      }
      txn = OnlineTxn(this, info)
    }
    return txn
  }

  /**
   * Stores a new OnlineTxn instance in the list. Use newTxn() to actually
   * create this instance, the add it to the list.
   */
  @Synchronized
  fun addNewTxn(txn: OnlineTxn) {
    val txnIdx = indexOf(txn)
    // With allowDuplicateIDs set, an equal txn already in the list does not block the add.
    if (!txn.allowDuplicateIDs && txnIdx >= 0) {
      System.err.println("Warning: tried to add online txn to list more than once!")
      System.err.println(" txn: $txn")
      return
    }
    internalTxns.add(txn)
    notifyOnlineListeners()
  }

  fun hasOnlineLedgerBalance(): Boolean {
    return info.getString("ol.ledgerbal", null) != null
  }

  /**
   * Returns the timestamp of the last transaction update stored for the given
   * connection, or the one stored for fallbackID if the connection has none.
   */
  @JvmOverloads
  fun getOFXLastTxnUpdate(connectionID: String, fallbackID: String? = "ofx_last_txn_update"): Long {
    // An empty connectionID uses the bare key; otherwise "abc" gives "ofx_last_txn_update::abc".
    // The default fallback reads "ofx_last_txn_update::ofx_last_txn_update". A stored connection
    // value is returned even if it is 0, and 0 is returned when neither key exists.
    val connectionIDKey =
            if (StringUtils.isEmpty(connectionID)) "ofx_last_txn_update" else "ofx_last_txn_update::$connectionID"
    if (info.containsKey(connectionIDKey)) return info.getLong(connectionIDKey, 0)
    if (StringUtils.isEmpty(fallbackID)) return 0
    val fallbackIDKey = "ofx_last_txn_update::$fallbackID"
    return info.getLong(fallbackIDKey, 0)
  }

  fun getMostRecentTxnUpdate(): Long {
    val keyPrefix = "ofx_last_txn_update"
    var maxDate = 0L
    for (key in info.keys) {
      key as String
      // The prefix matches the bare key and every per-connection key. The result is 0 when none is
      // stored.
      if (key.startsWith(keyPrefix)) {
        val date = info.getLong(key, 0)
        maxDate = maxOf(maxDate, date)
      }
    }
    return maxDate
  }

  @Deprecated("")
  fun setOFXLastTxnUpdate(date: Long) {
    info["ofx_last_txn_update"] = date
  }

  fun setOFXLastTxnUpdate(date: Long, connectionID: String) {
    var key = "ofx_last_txn_update"
    if (!StringUtils.isEmpty(connectionID)) {
      key = "$key::$connectionID"
    }
    info[key] = date
  }

  fun resetLastUpdateDate(connectionID: String) {
    var key = "ofx_last_txn_update"
    if (!StringUtils.isEmpty(connectionID)) {
      key = "$key::$connectionID"
    }
    info[key] = 0
  }

  fun resetLastUpdateDates() {
    // Keys are collected first so that info is not written while its key set is being iterated.
    val dateKeys = ArrayList<String>()
    for (key in info.keys) {
      key as String
      if (key.startsWith("ofx_last_txn_update")) {
        dateKeys.add(key)
      }
    }
    for (dateKey in dateKeys) {
      info[dateKey] = 0
    }
  }

  fun getOnlineLedgerBalance(): Long {
    return info.getLong("ol.ledgerbal", 0)
  }

  fun getOnlineLedgerBalanceDate(): Long {
    return info.getLong("ol.ledgerbalasof", 0)
  }

  fun setOnlineLedgerBalance(onlineBalance: Long, asOfDate: Long) {
    // An asOfDate of 0 removes both the balance and its date.
    if (asOfDate == 0L) {
      info.remove("ol.ledgerbal")
      info.remove("ol.ledgerbalasof")
    } else {
      info["ol.ledgerbal"] = onlineBalance
      info["ol.ledgerbalasof"] = asOfDate
    }
  }

  fun hasOnlineAvailBalance(): Boolean {
    return info.getString("ol.availbal", null) != null
  }

  fun getOnlineAvailBalance(): Long {
    return info.getLong("ol.availbal", 0)
  }

  fun getOnlineAvailBalanceDate(): Long {
    return info.getLong("ol.availbalasof", 0)
  }

  fun setOnlineAvailBalance(onlineBalance: Long, asOfDate: Long) {
    if (asOfDate == 0L) {
      info.remove("ol.availbal")
      info.remove("ol.availbalasof")
    } else {
      info["ol.availbal"] = onlineBalance
      info["ol.availbalasof"] = asOfDate
    }
  }

  /* LISTENER METHODS
   * Handles notifying and adding/removing listeners
   */
  fun notifyOnlineListeners() {
    for (listener in listeners) {
      // Each listener's exception is printed and skipped, so one failing listener does not stop
      // the rest.
      try {
        listener.onlineTxnsModified(this)
      } catch (e: Exception) {
        e.printStackTrace(System.err)
      }
    }
  }

  @Synchronized
  fun addListener(listener: OnlineTxnListener) {
    listeners.add(listener)
  }

  fun removeListener(listener: OnlineTxnListener) {
    listeners.remove(listener)
  }

  @Synchronized
  fun sortTransactions() {
    // Compares rather than subtracts the dates, so no overflow is possible. The sort is stable, so
    // txns with equal sortDateInt keep their earlier order.
    internalTxns.sortWith { txn1, txn2 ->
      val dt1 = txn1.sortDateInt
      val dt2 = txn2.sortDateInt
      if (dt1 < dt2) -1 else if (dt2 < dt1) 1 else 0
    }
  }

  fun removeAllTxns() {
    internalTxns.clear()
  }

  companion object {
    const val SYNCABLE_TYPE_VALUE = "oltxns"
  }
}
