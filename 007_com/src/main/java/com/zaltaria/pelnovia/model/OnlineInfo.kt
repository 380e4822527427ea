package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncableItem

class OnlineInfo(book: AccountBook) {
  /**
   * The book that this [OnlineInfo] is contained in.
   */
  private val book: AccountBook

  /**
   * Registered listeners
   */
  private val listeners: ArrayList<OnlineInfoListener>

  /**
   * Get all the online services
   * @return the services
   */
  val allServices: List<OnlineService>
    get() {
      val services = ArrayList<OnlineService>()
      // Services are found by scanning the book's "olsvc" items and keeping only OnlineService
      // instances. Each call builds a new list.
      for (item in book.getItemsWithType("olsvc")) {
        if (item is OnlineService) services.add(item)
      }
      return services
    }

  fun notifyServiceModified(svc: OnlineService?) {
    for (listener in synchronized(this) { ArrayList(listeners) }) listener.onlineInfoModified(this)
  }

  @Synchronized
  fun addListener(listener: OnlineInfoListener) {
    listeners.add(listener)
  }

  @Synchronized
  fun removeListener(listener: OnlineInfoListener) {
    listeners.remove(listener)
  }

  /**
   * Construct an [OnlineInfo] for a specified book
   */
  init {
    this.book = book
    listeners = ArrayList()
  }
}
