package com.zaltaria.pelnovia.model

import kotlin.jvm.JvmField

/**
 * This class is used as a utility to move the data fields stored on a loan
 * transaction into the transaction and vice versa.
 */
class LoanFields {
    /**
     * The four account fields are null until loadFromTransaction or the caller sets them.
     * saveToTransaction fills any that are still null from the transaction, the loan account, or
     * the default category.
     */
    @JvmField
    var account: Account? = null
    @JvmField
    var loanAccount: Account? = null
    @JvmField
    var interestCategory: Account? = null
    @JvmField
    var escrowAccount: Account? = null

    /**
     * Holds splits found past index 2 by loadFromTransaction. saveToTransaction does not read it,
     * so it neither adds these splits nor removes them.
     */
    @JvmField
    var unusedSplits: ArrayList<SplitTxn> = ArrayList()

    @JvmField
    var date = 0
    @JvmField
    var taxDate = 0
    @JvmField
    var checkNum: String = ""
    @JvmField
    var description: String = ""
    @JvmField
    var memo: String = ""
    /**
     * 40 is what toString shows as a blank status. resetFields and the splits created in
     * saveToTransaction use the same value.
     */
    @JvmField
    var status: Byte = 40
    @JvmField
    var principalAmount: Long = 0
    @JvmField
    var interestAmount: Long = 0
    @JvmField
    var escrowAmount: Long = 0

    @JvmField
    var debug = false

    @Synchronized
    private fun resetFields() {
        account = null
        date = 0
        taxDate = 0
        checkNum = ""
        description = ""
        memo = ""
        status = 40
        principalAmount = 0
        interestAmount = 0
        escrowAmount = 0
        loanAccount = null
        interestCategory = null
        escrowAccount = null
        unusedSplits.clear()
    }

    /** Fills our data fields with the properties of the supplied transaction  */
    @Synchronized
    fun loadFromTransaction(ptxn: ParentTxn) {
        // Reset first so that a transaction with fewer than three splits does not keep accounts or
        // amounts from an earlier load.
        resetFields()
        date = ptxn.dateInt
        taxDate = ptxn.taxDateInt
        checkNum = ptxn.checkNumber
        description = ptxn.description
        memo = ptxn.memo
        status = ptxn.status
        account = ptxn.account

        // In an ideal world, there would only be 3 splits. However this is not an ideal world,
        // so we can find extra splits. We'll take the top 3 splits for our
        // use and hold on to the others.
        val numSplits = ptxn.splitCount
        // Split positions are fixed: index 0 is principal (loan account), 1 is interest, 2 is
        // escrow. saveToTransaction writes back to the same indexes.
        val principalSplit = if (numSplits > 0) ptxn.getSplit(0) else null
        val interestSplit = if (numSplits > 1) ptxn.getSplit(1) else null
        val escrowSplit = if (numSplits > 2) ptxn.getSplit(2) else null

        // if we had more than 3 splits, we'll hold on to the other ones
        for (i in 3 until numSplits) {
            ptxn.getSplit(i)?.let { unusedSplits.add(it) }
        }
        if (principalSplit != null) {
            loanAccount = principalSplit.account
            principalAmount = principalSplit.parentAmount
        }
        if (interestSplit != null) {
            interestCategory = interestSplit.account
            interestAmount = interestSplit.parentAmount
        }
        if (escrowSplit != null) {
            escrowAccount = escrowSplit.account
            escrowAmount = escrowSplit.parentAmount
        }
    }

    /** Saves our current values into the supplied transaction  */
    @Synchronized
    fun saveToTransaction(txn: ParentTxn) {
        // first see if we have all of the data needed to populate the transaction
        if (account == null) {
            account = txn.account
        }
        // if no loan account has been set, but we are editing an existing transaction, search for
        // the loan account split
        if (loanAccount == null) {
            // There is no break, so if several splits are LOAN accounts, the last one found is
            // used.
            var splitIdx = 0
            val splitCount = txn.splitCount
            while (splitIdx < splitCount) {
                val split = txn.getSplit(splitIdx)
                // Throws if getSplit returns null for an index below splitCount.
                val splitAcct = split!!.account
                if (splitAcct.accountType == Account.AccountType.LOAN) {
                    loanAccount = splitAcct
                }
                ++splitIdx
            }
        }
        // Nothing below can work without a loan account, so stop before the transaction is
        // changed.
        if (loanAccount == null) {
            throw RuntimeException("Attempted to save loan payment without specifying a loan!")
        }
        // Fallback order is: value already set, then the loan account's own setting, then the
        // default category for the paying account.
        if (escrowAccount == null) {
            escrowAccount = loanAccount!!.escrowAccount
        }
        if (escrowAccount == null) {
            escrowAccount = AccountUtil.getDefaultCategoryForAcct(account!!)
        }
        if (interestCategory == null) {
            interestCategory = loanAccount!!.interestAccount
        }
        if (interestCategory == null) {
            interestCategory = AccountUtil.getDefaultCategoryForAcct(account!!)
        }
        txn.dateInt = date
        txn.taxDateInt = taxDate
        txn.description = description
        txn.memo = memo
        if (account != null) {
            txn.account = account!!
        }
        txn.checkNumber = checkNum
        txn.status = status


        // get all of the splits we need from the transaction. There may be more splits
        // than necessary in some cases.
        val numSplits = txn.splitCount
        var principalSplit = if (numSplits > 0) txn.getSplit(0) else null
        var interestSplit = if (numSplits > 1) txn.getSplit(1) else null
        var escrowSplit = if (numSplits > 2) txn.getSplit(2) else null

        // The first split must always be the loan account
        if (principalSplit == null) {
            // Created with zero amounts because the real amounts are set just below, for both new
            // and existing splits.
            principalSplit = SplitTxn.makeSplitTxn(
                txn,
                0L,
                0L,
                1.0,
                loanAccount!!,
                "",
                -1L,
                40
            )
            txn.addSplit(principalSplit)
        }
        // Reassigned even on an existing split so that index 0 always points at the loan account.
        principalSplit.account = loanAccount!!
        principalSplit.description = description
        // The first value is in the split account's currency. The second is that value converted
        // into the paying account's currency as of the payment date.
        principalSplit.setAmount(
            principalAmount,
            CurrencyUtil.convertValue(
                principalAmount,
                loanAccount!!.currencyType,
                account!!.currencyType,
                date
            )
        )
        if (interestSplit == null) {
            interestSplit = SplitTxn.makeSplitTxn(
                txn,
                0L,
                0L,
                1.0,
                interestCategory!!,
                description,
                -1L,
                40
            )
            txn.addSplit(interestSplit)
        }
        interestSplit.account = interestCategory!!
        interestSplit.description = description
        interestSplit.setAmount(
            interestAmount,
            CurrencyUtil.convertValue(
                interestAmount,
                interestCategory!!.currencyType,
                account!!.currencyType,
                date
            )
        )
        // Escrow is written only when nonzero. A zero amount removes an existing split at index 2,
        // and splits beyond it are left alone.
        val hasEscrow = escrowAmount != 0L
        if (hasEscrow) {
            if (escrowSplit == null) {
                escrowSplit = SplitTxn.makeSplitTxn(
                    txn,
                    0L,
                    0L,
                    1.0,
                    escrowAccount!!,
                    description,
                    -1L,
                    40
                )
                txn.addSplit(escrowSplit)
            }
            escrowSplit.account = escrowAccount!!
            escrowSplit.description = description
            escrowSplit.setAmount(
                escrowAmount,
                CurrencyUtil.convertValue(
                    escrowAmount,
                    escrowAccount!!.currencyType,
                    account!!.currencyType,
                    date
                )
            )
        } else if (escrowSplit != null) {
            txn.removeSplit(escrowSplit)
        }
    }

    override fun toString(): String {
        val sb = StringBuffer("LoanFields[")
        sb.append("acct=").append(account)
        sb.append(" loanAccount=").append(loanAccount)
        sb.append(" principalAmt=").append(principalAmount)
        sb.append(" interestAcct=").append(interestCategory)
        sb.append(" interestAmt=").append(interestAmount)
        sb.append(" escrowAcct=").append(escrowAccount)
        sb.append(" escrowAmt=").append(escrowAmount)
        sb.append(" date=").append(date)
        sb.append(" taxDate=").append(taxDate)
        sb.append(" checknum=").append(checkNum)
        sb.append(" description=").append(description)
        sb.append(" memo=").append(memo)
        var statusChar = '?'
        // Only 40, 30 and 20 have a symbol; any other status prints as '?'.
        if (status == 40.toByte()) {
            statusChar = ' '
        } else if (status == 30.toByte()) {
            statusChar = 'x'
        } else if (status == 20.toByte()) {
            statusChar = 'X'
        }
        sb.append(" status=").append(statusChar)
        sb.append(" unusedsplits=" + unusedSplits)
        sb.append("]")
        return sb.toString()
    }
}
