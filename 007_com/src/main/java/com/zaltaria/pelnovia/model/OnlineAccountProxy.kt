package com.zaltaria.pelnovia.model

import java.util.Date

/**
 * Implemented both by proxies for a real account and by proxies carrying only account details.
 * getAccount and getAccountInfo return null for whichever kind this is not.
 */
interface OnlineAccountProxy {
  fun getOFXBrokerID(): String?

  fun getOFXAccountNumber(): String?

  fun getOFXRoutingNumber(): String?

  fun getOFXBranchID(): String?

  fun getOFXAccountType(): String?

  fun getOFXAccountKey(): String?

  fun getAccountKey(): String?

  /**
   * If this is a proxy to an account, return a reference to that account,
   * otherwise return null
   */
  fun getAccount(): Account?

  /**
   * If this is a proxy with details about an account, return these details
   * otherwise return null
   */
  fun getAccountInfo(): OnlineAccountInfo?

  fun getDownloadStartDate(connectionID: String?): Date?

  fun getDownloadStartDate(dateShiftFromLastDownload: Int, connectionID: String?, fallbackConnectionID: String? = "ofx_last_txn_update"): Date?

  /**
   * Sets the high water mark (OFX specific) that indicates the latest time explicitly sync'd
   */
  fun setOFXLastTxnUpdate(updateDate: Long, connectionID: String?, fallbackConnectionID: String?)

  /**
   * Same as the three-argument form but without a fallback connection ID.
   */
  fun setOFXLastTxnUpdate(updateDate: Long, connectionID: String?)

  fun getAccountMsgType(): Int

  fun isCreditCard(): Boolean

  fun isInvestment(): Boolean

  /**
   * Nullable, unlike the payee and payment lists below.
   */
  fun getDownloadedTxns(): OnlineTxnList?

  fun getPayees(): OnlinePayeeList

  fun getPayments(): OnlinePaymentList

  fun getCurrency(): CurrencyType?

  fun setOnlineLedgerBalance(amount: Long, date: Long)

  fun setOnlineAvailBalance(amount: Long, date: Long)
}
