package com.zaltaria.pelnovia.model

import com.zaltaria.util.StringUtils

/**
 * Enumerated types of Transaction sort orders
 */

enum class TxnSortOrder(
         val legacyID: Int, val comparator: Comparator<Txn>, val fieldID:String):
        Comparator<Txn>
{
    /**
     * Each descending constant reuses its ascending partner's legacyID, comparator and fieldID;
     * only isAscending and the invertedOrder link tell the two apart.
     */
    DATE(0, AccountUtil.DATE_THEN_ENTERED_COMPARATOR, "sortby_date"),
    DATE_ENTERED(1, AccountUtil.DATE_ENTERED_COMPARATOR, "sortby_date_entered"),
    DESCRIPTION(2, AccountUtil.TXN_DESCRIPTION, "sortby_description"),
    ACCOUNT(5, { t1: Txn, t2: Txn -> AccountUtil.compAccountDateAmount(t1, t2) }, "sortby_account"),
    CATEGORY(13, { t1, t2 -> AccountUtil.compCategoryDateAmountOtherSide(t1, t2) }, "sortby_category"),
    AMOUNT(3, { t1: Txn, t2: Txn -> compAmount(t1, t2) }, "sortby_amount"),
    DATE_THEN_AMOUNT(7, { t1: Txn, t2: Txn -> compDateThenAmount(t1, t2) }, "sortby_date_amount"),
    DATE_THEN_STATUS(6, { t1: Txn, t2: Txn -> compDateThenStatus(t1, t2) }, "sortby_date_status"),
    DATE_THEN_CHECKNUM(8, { t1: Txn, t2: Txn -> compDateCheckNum(t1, t2) }, "sortby_date_check#"),
    TAXDATE_THEN_CHECKNUM(15, { t1: Txn, t2: Txn -> compTaxDateCheckNum(t1, t2) }, "sortby_taxdate_check#"),
    CHECKNUM(9, { t1: Txn, t2: Txn -> compCheckNumId(t1, t2) }, "sortby_check#"),
    CHECKNUM_PARENT(16, { t1: Txn, t2: Txn -> compCheckNumParent(t1, t2) }, "sortby_checknum_parent"),
    CHECKNUM_INT(11, { t1: Txn, t2: Txn -> compCheckIntID(t1, t2) }, "sortby_checknum_numeric"),
    STATUS_THEN_CKNUM(12, { t1: Txn, t2: Txn -> compStatusChecknum(t1, t2) }, "sortby_status_check#"),
    STATUS_THEN_DATE(4, { t1, t2 -> compStatus(t1, t2) }, "sortby_status"),
    ACTION(10, { t1: Txn, t2: Txn -> compAction(t1, t2) }, "sortby_action"),
    REVERSE_DATE(DATE),
    REVERSE_DATE_ENTERED(DATE_ENTERED),
    REVERSE_DESCRIPTION(DESCRIPTION),
    REVERSE_ACCOUNT(ACCOUNT),
    REVERSE_CATEGORY(CATEGORY),
    REVERSE_AMOUNT(AMOUNT),
    REVERSE_DATE_THEN_AMOUNT(DATE_THEN_AMOUNT),
    REVERSE_DATE_THEN_STATUS(DATE_THEN_STATUS),
    REVERSE_DATE_THEN_CHECKNUM(DATE_THEN_CHECKNUM),
    REVERSE_TAXDATE_THEN_CHECKNUM(TAXDATE_THEN_CHECKNUM),
    REVERSE_CHECKNUM(CHECKNUM),
    REVERSE_CHECKNUM_PARENT(CHECKNUM_PARENT),
    REVERSE_CHECKNUM_INT(CHECKNUM_INT),
    REVERSE_STATUS_THEN_CKNUM(STATUS_THEN_CKNUM),
    REVERSE_STATUS_THEN_DATE(STATUS_THEN_DATE);

    /**
     * Is this sort order in ascending order?  The default
     * value is "true" (i.e., most enums are in ascending order).
     */
    var isAscending = true
        private set

    /** Link to the reverse-sorted counterpart of this enum value.
     * Set on both the ascending and the descending value of a pair
     */
    var invertedOrder: TxnSortOrder? = null
        private set

    /**
     * Construct a descending-order sort criteria from an inverted order
     */
    constructor(invertedOrder: TxnSortOrder) :
            // reuse the comparator of the inverted value; compare() flips its sign
            this(invertedOrder.legacyID,
                    invertedOrder.comparator,
                    invertedOrder.fieldID) {
        // Only the REVERSE_ constants run this. They are declared after every ascending constant,
        // so the value passed in is already constructed.
        isAscending = false
        this.invertedOrder = invertedOrder
        // This sets the back-link on the ascending partner, so both members of a pair point at
        // each other.
        invertedOrder.invertedOrder = this
    }

    /**
     * For a descending value the constructor always sets invertedOrder, so the !! below holds.
     */
    val ascendingOrder: TxnSortOrder
        get() = if (isAscending) {
            this
        }
        else {
            invertedOrder!!
        }

    /**
     * This is null only for ACTION, the one ascending value with no REVERSE_ partner. So
     * fromInt(10, false) and fromFieldID("sortby_action", false) find no match and return the
     * default.
     */
    val descendingOrder: TxnSortOrder?
        get() = if (isAscending) {
            invertedOrder
        }
        else {
            this
        }

    override fun compare(t1: Txn, t2: Txn): Int {
        val ascCmp = comparator.compare(t1, t2)
        // Descending values use the ascending comparator, and the sign flip reverses the result.
        // For example, 1 becomes -1, so the later item now sorts first.
        return ascCmp * (if (isAscending) 1 else -1)
    }

    fun isDateOrder(): Boolean {
        // The ascending partner is checked, so REVERSE_DATE and the other reversed date orders
        // also count as date orders.
        return when (ascendingOrder) {
            DATE,
            DATE_ENTERED,
            DATE_THEN_AMOUNT,
            DATE_THEN_CHECKNUM,
            TAXDATE_THEN_CHECKNUM,
            DATE_THEN_STATUS -> {
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * For a given sort enum, get either the ascending or the
     * descending version
     *
     * @param ascending  TRUE for ascending
     * @return  The ascending/descending enum
     */
    fun derivedOrder(ascending: Boolean): TxnSortOrder {
        if (ascending) {
            return ascendingOrder
        }
        return descendingOrder ?: defaultDateOrder().derivedOrder(false)
    }

    companion object {

        /**
         * The date order to fall back to if no other criteria is specified
         */
        @JvmStatic
        fun defaultDateOrder(): TxnSortOrder {
            // This is also the fallback for unknown IDs in fromInt and fromFieldID.
            return DATE_THEN_AMOUNT
        }

        /**
         * Get an instance of a sort criteria based on a legacy numeric
         * enum value.  If this value is not recognized, the default
         * ordering is used
         *
         * @param sortID     The numeric enum
         * @param ascending  TRUE for an ascending sort
         * @return the corresponding enumerated instance of TxnSortOrder
         */
        @JvmStatic
        fun fromInt(sortID: Int, ascending: Boolean): TxnSortOrder {
            // Negative IDs skip the search and get the default order.
            if (sortID >= 0) {
                // if the enum matches both the ascending/descending flag
                // and the root ID, use it!
                for (toCheck in TxnSortOrder.values()) {
                    // A reverse constant has the same legacyID and fieldID as its partner, so the
                    // direction flag decides which one matches.
                    if (toCheck.isAscending == ascending) {
                        if (toCheck.legacyID == sortID) {
                            return toCheck
                        }
                    }
                }
            }
            // this is an unrecognized value, at this point
            // use our default date ordering
            val defOrder = defaultDateOrder()
            return if (ascending) {
                defOrder.ascendingOrder
            }
            else {
                // DATE_THEN_AMOUNT has a REVERSE_ partner, so this value is non-null.
                defOrder.descendingOrder!!
            }
        }

        /**
         * Get an instance of a sort criteria based on a new string ID.
         * If this value is not specified, the default ordering is used
         *
         * @param fieldID        The string field ID Id
         * @param ascending      Ascending sort order?
         * @return the corresponding enumerated instance of TxnSortOrder
         */
        @JvmStatic
        fun fromFieldID(fieldID: String, ascending: Boolean): TxnSortOrder {
            // An empty ID skips the search and gets the default order.
            if (!StringUtils.isEmpty(fieldID)) {
                for (toCheck in TxnSortOrder.values()) {
                    if (toCheck.isAscending == ascending) {
                        if (toCheck.fieldID == fieldID) {
                            return toCheck
                        }
                    }
                }
            }
            // this is an unrecognized value, at this point
            // use our default date ordering
            return defaultDateOrder().derivedOrder(ascending)
        }


        // enum comparator functions
        private fun compAmount(t1: Txn, t2: Txn): Int {
            // Subtracting t1 from t2 puts larger values first. For example, with t1 = 500 and t2 =
            // 200 the difference is -300, so this returns -1 and t1 sorts first. Only the sign is
            // returned, so the Long difference never has to fit in an Int.
            val amCmp = t2.value - t1.value
            if (amCmp == 0L) {
                // if both amounts are the same, then compare by date entered
                return AccountUtil.compDateEntered(t1, t2)
            }
            else if (amCmp < 0) {
                return -1
            }
            return 1
        }

        private fun compDateThenAmount(t1: Txn, t2: Txn): Int {
            // When the dates are equal, the tie is broken by amount, largest first.
            val dtCmp = AccountUtil.compDate(t1, t2)
            return if (dtCmp == 0) {
                compAmount(t1, t2)
            }
            else {
                dtCmp
            }
        }

        private fun compDateThenStatus(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compDate(t1, t2)
            return if (dtCmp == 0) {
                compStatus(t1, t2)
            }
            else {
                dtCmp
            }
        }

        private fun compStatus(t1: Txn, t2: Txn): Int {
            // A lower status sorts first. Equal statuses fall back to date and then date entered.
            val stCmp = t1.status - t2.status
            return if (stCmp == 0) {
                AccountUtil.compDateDateEntered(t1, t2)
            }
            else {
                stCmp
            }
        }

        private fun compAction(t1: Txn, t2: Txn): Int {
            // Each item is ordered by its parent's investTxnType, so splits of one parent compare
            // as equal.
            return t1.parentTxn.investTxnType.compareTo(t2.parentTxn.investTxnType)
        }

        private fun compDateCheckNum(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compDate(t1, t2)
            return if (dtCmp == 0) {
                AccountUtil.compCheckNumAmt(t1, t2)
            }
            else {
                dtCmp
            }
        }

        private fun compTaxDateCheckNum(t1: Txn, t2: Txn): Int {
            val dtCmp = AccountUtil.compTaxDate(t1, t2)
            return if (dtCmp == 0) {
                AccountUtil.compCheckNumAmt(t1, t2)
            }
            else {
                dtCmp
            }
        }

        private fun compCheckNumId(t1: Txn, t2: Txn): Int {
            val cmp = AccountUtil.compCheckNumBoth(t1, t2, false)
            return if (cmp != 0) {
                cmp
            }
            else {
                AccountUtil.compDateDateEntered(t1, t2)
            }
        }

        private fun compCheckNumParent(t1: Txn, t2: Txn): Int {
            val cmp = AccountUtil.compCheckNumBoth(t1, t2, true)
            return if (cmp != 0) {
                cmp
            }
            else {
                AccountUtil.compDateDateEntered(t1, t2)
            }
        }

        private fun compCheckIntID(t1: Txn, t2: Txn): Int {
            // The integer form of the check number is compared first. Equal values fall back to
            // compCheckNumBoth.
            val cmp = t1.checkNumAsInt - t2.checkNumAsInt
            return if (cmp != 0) {
                cmp
            }
            else {
                AccountUtil.compCheckNumBoth(t1, t2, false)
            }
        }

        private fun compStatusChecknum(t1: Txn, t2: Txn): Int {
            val stCmp = t1.status - t2.status
            return if (stCmp == 0) {
                compCheckNumId(t1, t2)
            }
            else {
                stCmp
            }
        }

        private fun compStatus(t1: AbstractTxn, t2: AbstractTxn): Int {
            val stCmp = t1.status - t2.status
            return if (stCmp == 0) {
                AccountUtil.compDateDateEntered(t1 as Txn, t2 as Txn)
            }
            else {
                stCmp
            }
        }

    }

}
