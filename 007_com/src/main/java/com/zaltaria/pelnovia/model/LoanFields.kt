package com.zaltaria.pelnovia.model

/**
 * A class that is really a struct to represent all fields for a loan payment.
 */
class LoanFields {
    /** the account where money is moving to/from for the entire loan payment  */
    @JvmField var account: Account? = null

    /** loan account that should be debited (or credited) by the principal amount  */
    @JvmField var loanAccount: Account? = null   // loan account that should be debited (or credited) by the principal amount

    /** category that should be debited (or credited) by the interest amount  */
    @JvmField var interestCategory: Account? = null

    /** account that should be debited (or credited) by the escrow amount  */
    @JvmField var escrowAccount: Account?

    /** splits beyond the first three, which have no corresponding field  */
    @JvmField var unusedSplits: ArrayList<SplitTxn> = ArrayList<SplitTxn>()

    /** the transaction date as an integer  */
    @JvmField var date: Int = 0

    /** the tax date as an integer  */
    @JvmField var taxDate: Int = 0

    @JvmField var checkNum: String = ""
    @JvmField var description: String = ""
    @JvmField var memo: String = ""
    /**
     * 0x28 is 40, which toString prints as a blank status; resetFields and newly made splits use
     * the same value.
     */
    @JvmField var status: Byte = 0x28

    @JvmField var principalAmount: Long = 0
    @JvmField var interestAmount: Long = 0
    @JvmField var escrowAmount: Long = 0

    @JvmField var debug: Boolean = false

    init {
        escrowAccount = null
    }

    /**
     * Reset all fields so this class can be used again to create a loan transaction.
     */
    @Synchronized
    private fun resetFields() {
        // debug is not reset here.
        account = null
        date = 0
        taxDate = 0
        checkNum = ""
        description = ""
        memo = ""
        status = 0x28
        principalAmount = 0
        interestAmount = 0
        escrowAmount = 0
        loanAccount = null
        interestCategory = null
        escrowAccount = null
        unusedSplits.clear()
    }

    /**
     * Set all fields based on the contents of the transaction passed in.  It's expected that the transaction is a loan payment
     * with 2 or 3 splits that are suitable for this class to have a valid representation.  It's okay if there are more than 3 splits,
     * in which case any extra splits are recorded as unused.
     *
     * @param ptxn the transaction to load this loan payment object with
     */
    @Synchronized
    fun loadFromTransaction(ptxn: ParentTxn) {
        // Clearing first means a transaction with fewer splits leaves the missing fields null or
        // zero, and unusedSplits keeps no stale entries. The lock is reentrant, so calling the
        // synchronized resetFields does not block.
        resetFields()
        // ----- load all general transaction fields
        date = ptxn.dateInt
        taxDate = ptxn.getTaxDateInt()
        checkNum = ptxn.getCheckNumber()
        description = ptxn.description
        memo = ptxn.memo
        status = ptxn.getStatus()
        account = ptxn.account
        // ----- load all splits (principal, interest, escrow)
        val numSplits = ptxn.splitCount
        var principalSplit: SplitTxn? = null
        var escrowSplit: SplitTxn? = null
        var interestSplit: SplitTxn? = null
        // Position alone decides the role: split 0 is principal, 1 interest, 2 escrow, whatever
        // accounts they point at.
        if (numSplits > 0) {
            principalSplit = ptxn.getSplit(0)
        }
        if (numSplits > 1) {
            interestSplit = ptxn.getSplit(1)
        }
        if (numSplits > 2) {
            escrowSplit = ptxn.getSplit(2)
        }

        // ----- record all splits beyond the first three as unused (no corresponding GUI field)
        for (splitIdx in 3..<numSplits) {
            val curSplit = ptxn.getSplit(splitIdx)
            if (curSplit != null) {
                unusedSplits.add(curSplit)
            }
        }
        // ----- set all principal, interest and escrow fields
        if (principalSplit != null) {
            loanAccount = principalSplit.account
            principalAmount = principalSplit.splitAmount
        }
        if (interestSplit != null) {
            interestCategory = interestSplit.account
            interestAmount = interestSplit.splitAmount
        }
        if (escrowSplit != null) {
            escrowAccount = escrowSplit.account
            escrowAmount = escrowSplit.splitAmount
        }
    }

    @Synchronized
    fun setFromCurrentLoanPayment(loanAccount: Account) {
        // Only amounts and categories come from the loan; the parameter does not set
        // this.loanAccount, and account, date and the text fields keep their values.
        val payments = loanAccount.paymentSchedule
        this.principalAmount = payments.nxtPrincipal
        this.interestAmount = payments.nxtInterest
        this.interestCategory = loanAccount.interestAccount
        this.escrowAmount = loanAccount.escrowPayment
        this.escrowAccount = loanAccount.escrowAccount
    }

    /**
     * Save this object's fields onto the transaction.  The first 3 existing splits are reused; missing principal
     * and interest splits are added, and an escrow split is added or removed depending on the escrow amount.
     *
     * @param txn the transaction to set all the fields on
     */
    @Synchronized
    fun saveToTransaction(txn: ParentTxn) {
        val t = txn
        // account is needed from here on for the default categories and for every currency
        // conversion below.
        if (this.account == null) {
            this.account = t.account
        }
        if (loanAccount == null) {
            val splitCount = t.splitCount
            // If more than one split points at a LOAN account, the last one found wins.
            for (splitIdx in 0..<splitCount) {
                val split = t.getSplit(splitIdx)
                val act = split!!.account
                if (act.accountType === Account.AccountType.LOAN) {
                    loanAccount = act
                }
            }
        }
        if (loanAccount == null) {
            // This is thrown before anything is written to the transaction, so it is left
            // unchanged.
            throw RuntimeException("Attempted to save loan payment without specifying a loan!")
        }
        // The fallback order is the loan's own account, then the default category for account;
        // escrowAccount is filled even when escrowAmount is zero.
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

        // save all general transaction values
        t.dateInt = date
        t.taxDateInt = taxDate
        t.description = description
        t.memo = memo
        account?.let { t.account = it }
        t.checkNumber = checkNum
        t.status = status
        // save all amounts & splits (principal, interest, escrow)
        val numSplits = t.splitCount
        var principalSplit: SplitTxn? = null
        var interestSplit: SplitTxn? = null
        var escrowSplit: SplitTxn? = null
        if (numSplits > 0) {
            principalSplit = t.getSplit(0)
        }
        if (numSplits > 1) {
            interestSplit = t.getSplit(1)
        }
        if (numSplits > 2) {
            escrowSplit = t.getSplit(2)
        }
        // ----- principal
        if (principalSplit == null) {
            // The split starts with zero amounts; account, description and amount are set just
            // below for new and reused splits alike.
            principalSplit = SplitTxn.makeSplitTxn(
                t, 0, 0, 1.0,
                loanAccount!!,
                "", -1L, 0x28.toByte()
            )
            t.addSplit(principalSplit)
        }
        principalSplit.setAccount(loanAccount!!)
        principalSplit.setDescription(description)
        // The first value is in the loan account's currency, the second is the same amount
        // converted into the transaction account's currency as of the transaction date.
        principalSplit.setAmount(
            principalAmount,
            CurrencyUtil.convertValue(
                principalAmount,
                loanAccount!!.currencyType, account!!.currencyType,
                date
            )
        )
        // ----- interest
        if (interestSplit == null) {
            interestSplit = SplitTxn.makeSplitTxn(
                t,
                0,
                0,
                1.0,
                interestCategory!!,
                description,
                -1L,
                0x28.toByte()
            )
            t.addSplit(interestSplit)
        }
        interestSplit.setDescription(description)
        interestSplit.setAccount(interestCategory!!)
        interestSplit.setAmount(
            interestAmount,
            CurrencyUtil.convertValue(
                interestAmount,
                interestCategory!!.currencyType, account!!.currencyType,
                date
            )
        )
        // ----- escrow
        val hasEscrow = escrowAmount != 0L
        if (hasEscrow) {
            if (escrowSplit == null) {
                escrowSplit = SplitTxn.makeSplitTxn(
                    t,
                    0,
                    0,
                    1.0,
                    escrowAccount!!,
                    description,
                    -1L,
                    0x28.toByte()
                )
                t.addSplit(escrowSplit)
            }
            escrowSplit.setDescription(description)
            escrowSplit.setAccount(escrowAccount!!)
            escrowSplit.setAmount(
                escrowAmount,
                CurrencyUtil.convertValue(
                    escrowAmount,
                    escrowAccount!!.currencyType, account!!.currencyType,
                    date
                )
            )
        } else if (escrowSplit != null) {
            // remove the escrow split - there is no escrow currently
            t.removeSplit(escrowSplit)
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
        // Status values are matched in decimal here; any other value prints as '?'.
        when (status.toInt()) {
            20 -> statusChar = 'X'
            40 -> statusChar = ' '
            30 -> statusChar = 'x'
        }
        sb.append(" status=").append(statusChar)
        sb.append(" unusedsplits=" + unusedSplits)
        sb.append("]")
        return sb.toString()
    }
}
