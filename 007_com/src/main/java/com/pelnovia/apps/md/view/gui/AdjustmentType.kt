package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.OnlineTxnList
import com.zaltaria.util.DateUtil

import java.util.Date

/**
 * Account adjustment types:
 * - "current balance" => .currentBalance
 * - "including future transactions" => .balance
 * - "confirmed balance" => .confirmedBalance
 * - "cleared balance" => .clearedBalance
 * - "downloaded balance" => (online ledger balance - recent transactions)
 */
enum class AdjustmentType {
  CURRENT_BALANCE,
  BALANCE, // "future including"
  CLEARED_BALANCE,
  CONFIRMED_BALANCE,
  DOWNLOADED_BALANCE
  ;

  /**
   * The balance resulting from this adjustment type on the given account.
   */
  fun balanceOfAccount(account: Account): Long {
    return when (this) {
      BALANCE -> account.balance
      CONFIRMED_BALANCE -> account.confirmedBalance
      CLEARED_BALANCE -> account.clearedBalance
      // Falls back to the full balance when the account has no downloaded transactions.
      DOWNLOADED_BALANCE -> account.downloadedTxns?.let { txns ->
        txns.onlineLedgerBalance - recentUnconfirmedTotal(account)
      } ?: account.balance
      CURRENT_BALANCE -> account.currentBalance
    }
  }

  /**
   * Returns the date (yyyyMMdd) that this adjustment type might be "as of",
   * or null if it doesn't make sense.
   */
  fun asOfDate(account: Account): Int? {
    return when (this) {
      // Gives the latest transaction's date only when it lies after today, otherwise null.
      BALANCE -> account
        .book.transactionSet.getTransactionsForAccount(account)
        .maxByOrNull { it.dateInt }
        .takeIf {
          it != null && it.dateInt > DateUtil.getStrippedDateInt()
        }?.dateInt
      // Gives the date of the latest cleared transaction, or null if none is cleared.
      CLEARED_BALANCE -> account
        .book.transactionSet.getTransactionsForAccount(account)
        .filter { it.clearedStatus === AbstractTxn.ClearedStatus.CLEARED }
        .maxByOrNull { it.dateInt }?.dateInt
      CURRENT_BALANCE -> DateUtil.getStrippedDateInt()
      // A ledger balance date of 0 counts as absent; other values are milliseconds converted to a
      // yyyyMMdd int.
      CONFIRMED_BALANCE -> account.downloadedTxns?.onlineLedgerBalanceDate
        .takeIf { it != 0L }?.let { DateUtil.convertDateToInt(Date(it)) }
      DOWNLOADED_BALANCE -> account.downloadedTxns?.onlineLedgerBalanceDate
        .takeIf { it != 0L }?.let { DateUtil.convertDateToInt(Date(it)) }

    }
  }

  /**
   * Returns the total of the account's transactions dated on or after a recent threshold date.
   */
  fun recentUnconfirmedTotal(account: Account): Long {
    // Transactions dated on the threshold itself are included, because the filter uses >=.
    val thresholdDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -3, 0)
    return account
      .book.transactionSet.getTransactionsForAccount(account)
      .filter { it.dateInt >= thresholdDate }
      .sumOf { it.value }
  }

  fun canApplyTo(account: Account): Boolean {
    return when (this) {
      BALANCE, CURRENT_BALANCE, CLEARED_BALANCE, CONFIRMED_BALANCE -> true
      // only enabled for accounts with an online ledger balance
      // and recently updated downloaded transactions
      DOWNLOADED_BALANCE -> account.downloadedTxns?.let {
        // Requires both an online ledger balance and a transaction update no older than the
        // incrementDate window.
        it.hasOnlineLedgerBalance() &&
          it.mostRecentTxnUpdate >= DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, -1, 0)
      } ?: false
    }
  }

  /**
   * Drives the "include future transactions" checkbox whenever a type is applied.
   */
  fun includesFutureTransactions(): Boolean {
    return when (this) {
      BALANCE -> true
      CURRENT_BALANCE, CLEARED_BALANCE, CONFIRMED_BALANCE, DOWNLOADED_BALANCE -> false
    }
  }


}
