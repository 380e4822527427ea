package com.zaltaria.pelnovia.model

class Reconciliation
(book: AccountBook) : PelnoviaSyncableItem(book) {

    /**
     * Returns the date of the reconciliation
     */
    /**
     * Sets the date of the reconciliation, or removes it when null
     */
    var date: Long?
        get() = getLongParameter(PARAM_RECON_DATE)
        set(recDate) {
            // Null removes the parameter instead of storing a value. The balance setters below
            // follow the same rule.
            if (recDate != null) {
                setParameter(PARAM_RECON_DATE, recDate)
            } else {
                removeParameter(PARAM_RECON_DATE)
            }
        }

    /**
     * Returns the account that was being reconciled
     */
    /**
     * Sets the account that was being reconciled
     */
    var account: Account?
        get() = getAccountParameter(null, PARAM_ACCT_ID, null)
        set(acctId) {
            // The account is written through setAccountParameter with the same key the getter
            // reads, so the two must stay paired.
            setAccountParameter(null, PARAM_ACCT_ID, acctId)
        }

    /**
     * The starting balance of the account at the time the reconciliation was made
     */
    /**
     * Sets the starting balance of the account at the time the reconciliation was made
     */
    var startingBalance: Long?
        get() = info.getLong(PARAM_START_BALANCE)
        set(startBal) {
            if (startBal != null) {
                setParameter(PARAM_START_BALANCE, startBal)
            } else {
                removeParameter(PARAM_START_BALANCE)
            }
        }

    /**
     * The target balance of the reconciliation
     */
    /**
     * Sets the target balance of the reconciliation
     */
    var targetBalance: Long?
        get() = info.getLong(PARAM_TARGET_BALANCE)
        set(targetBalance) {
            // The setter argument shadows the property, so targetBalance here is the new value,
            // not a recursive property access.
            if (targetBalance != null) {
                setParameter(PARAM_TARGET_BALANCE, targetBalance)
            } else {
                removeParameter(PARAM_TARGET_BALANCE)
            }
        }

    /**
     * The ending balance of the account at the time the reconciliation was made
     */
    /**
     * Sets the ending balance of the account at the time the reconciliation was made
     */
    var endingBalance: Long?
        get() = info.getLong(PARAM_END_BALANCE)
        set(value) {
            if (value != null) {
                setParameter(PARAM_END_BALANCE, value)
            } else {
                removeParameter(PARAM_END_BALANCE)
            }
        }

    /**
     * The balance adjustment of the reconciliation
     */
    /**
     * Sets balance adjustment
     */
    var balanceAdjustment: Long?
        get() = info.getLong(PARAM_BALANCE_ADJUSTMENT)
        set(value) {
            if (value != null) {
                setParameter(PARAM_BALANCE_ADJUSTMENT, value)
            } else {
                removeParameter(PARAM_BALANCE_ADJUSTMENT)
            }
        }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "rec"
        /**
         * These keys name the stored parameters. Changing one means values saved under the old key
         * are no longer read.
         */
        private const val PARAM_RECON_DATE = "dt"
        private const val PARAM_ACCT_ID = "account_id"
        private const val PARAM_START_BALANCE = "start_bal"
        private const val PARAM_END_BALANCE = "end_bal"
        private const val PARAM_BALANCE_ADJUSTMENT = "bal_adjustment"
        private const val PARAM_TARGET_BALANCE = "target_bal"
    }
}
