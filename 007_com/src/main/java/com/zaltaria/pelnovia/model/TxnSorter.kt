/*
 * Supplies comparison functions for ordering Txn objects, each a primary key followed by
 * tie-breakers that mostly fall back to AccountUtil date comparisons. Several chain into one
 * another: compDateThenAmount ends in compAmount, compDateThenStatus in compStatus, and
 * compStatusChecknum in compCheckNumId, so changing one alters the orderings built on it.
 */
package com.zaltaria.pelnovia.model

/*************************************************************************\
* This class contains a number of static methods that may be used for    *
* sorting Txn objects                                                     *
\*************************************************************************/
class TxnSorter {
    companion object {
        @JvmStatic
        fun compAmount(t1: Txn, t2: Txn): Int {
            // Subtracting t1 from t2 puts larger values first: values 500 and 200 give 200 - 500 =
            // -300, so the result is -1 and the 500 transaction sorts first.
            val amCmp = t2.value - t1.value
            if (0L == amCmp)
                return AccountUtil.compDateEntered(t1, t2)
            // Reduces the Long difference to -1 or 1 because the comparator must return an Int.
            return if (amCmp < 0) -1 else 1
        }

        @JvmStatic
        fun compDateThenAmount(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compDate(t1, t2)
            if (0 == dtCmp)
                return compAmount(t1, t2)
            return dtCmp
        }

        @JvmStatic
        fun compDateThenStatus(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compDate(t1, t2)
            if (0 == dtCmp)
                return compStatus(t1, t2)
            return dtCmp
        }

        @JvmStatic
        fun compStatus(t1: Txn, t2: Txn): Int {
            // Orders by the numeric code of the cleared status, lower codes first, then by
            // AccountUtil.compDateDateEntered.
            val stCmp = t1.clearedStatus.code - t2.clearedStatus.code
            if (0 == stCmp)
                return AccountUtil.compDateDateEntered(t1, t2)
            return stCmp
        }

        @JvmStatic
        fun compAction(t1: Txn, t2: Txn): Int {
            // Compares only the parent transaction's invest type with no tie-breaker, so splits of
            // the same parent always compare equal.
            return t1.parentTxn.investTxnType.compareTo(t2.parentTxn.investTxnType)
        }

        @JvmStatic
        fun compDateCheckNum(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compDate(t1, t2)
            if (0 == dtCmp)
                return AccountUtil.compCheckNumAmt(t1, t2)
            return dtCmp
        }

        @JvmStatic
        fun compTaxDateCheckNum(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compTaxDate(t1, t2)
            if (0 == dtCmp)
                return AccountUtil.compCheckNumAmt(t1, t2)
            return dtCmp
        }

        @JvmStatic
        fun compCheckNumId(t1: Txn, t2: Txn): Int {
            // The false flag passed to AccountUtil.compCheckNumBoth is the only difference from
            // compCheckNumParent, which passes true.
            val cmp = AccountUtil.compCheckNumBoth(t1, t2, false)
            return if (cmp != 0) cmp else AccountUtil.compDateDateEntered(t1, t2)
        }

        @JvmStatic
        fun compCheckNumParent(t1: Txn, t2: Txn): Int {
            val cmp = AccountUtil.compCheckNumBoth(t1, t2, true)
            return if (cmp != 0) cmp else AccountUtil.compDateDateEntered(t1, t2)
        }

        @JvmStatic
        fun compCheckIntID(t1: Txn, t2: Txn): Int {
            // Integer check numbers 9 and 10 give -1, so 9 sorts first; equal integers fall back
            // to compCheckNumBoth with false.
            val cmp = t1.checkNumAsInt - t2.checkNumAsInt
            return if (cmp == 0) AccountUtil.compCheckNumBoth(t1, t2, false) else cmp
        }

        @JvmStatic
        fun compStatusChecknum(t1: Txn, t2: Txn): Int {
            // Uses the raw status value, not the cleared status code used by compStatus(Txn, Txn).
            val stCmp = t1.status - t2.status
            if (0 == stCmp)
                return compCheckNumId(t1, t2)
            return stCmp
        }

        @JvmStatic
        fun compStatus(t1: AbstractTxn, t2: AbstractTxn): Int {
            // When statuses are equal both arguments must be Txn instances, because the tie-break
            // casts them and the cast throws ClassCastException otherwise.
            val stCmp = t1.status - t2.status
            if (0 == stCmp)
                return AccountUtil.compDateDateEntered(t1 as Txn, t2 as Txn)
            return stCmp
        }
    }
}
