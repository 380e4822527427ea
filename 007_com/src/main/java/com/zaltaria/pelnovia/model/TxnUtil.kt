package com.zaltaria.pelnovia.model

import com.zaltaria.util.StringUtils
import java.text.Collator
import java.util.Collections
import java.util.Hashtable
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A collection of Utility functions for dealing with [AbstractTxn] objects.
 */
object TxnUtil {
    /**
     * This gates the diagnostic printed by applyVAT when a VAT account is missing.
     */
    var DEBUG = false

    private val collator = Collator.getInstance()

    @JvmField
    val DATE_COMPARATOR: java.util.Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateDateEntered(o1, o2)
        }
        override fun toString(): String {
            return "date_comparator"
        }
    }

    @JvmField
    val DATE_ENTERED_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateEntered(o1, o2)
        }
        override fun toString(): String {
            return "date_entered_comparator"
        }
    }
    @JvmField
    val DESCRIPTION_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDescriptionDateEntered(o1, o2)
        }
        override fun toString(): String {
            return "desc_comparator"
        }
    }
    @JvmField
    val DESCRIPTION_DATE_AMOUNT_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            val result = AccountUtil.compDescription(o1, o2)
            // Ties on description fall through to date, then amount.
            return if (result != 0) result else DATE_THEN_AMOUNT_TXN_COMPARATOR.compare(o1, o2)
        }
        override fun toString(): String {
            return "desc_date_amt_comparator"
        }
    }
    @JvmField
    val ACCOUNT_THEN_DATE_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compAccountDateAmount(o1, o2)
        }
        override fun toString(): String {
            return "acct/date_comparator"
        }
    }
    @JvmField
    val OTHER_ACCOUNT_THEN_DATE_COMPARATOR: Comparator<Txn> = java.util.Comparator { t1, t2 ->
        val result = AccountUtil.compareAccountsByHierarchy(t1.otherSideAccount, t2.otherSideAccount)
        if (result != 0) result else AccountUtil.compDateThenAmount(t1, t2).toInt()
    }
    @JvmField
    val CATEGORY_THEN_DATE_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compCategoryDateEntered(o1, o2)
        }
        override fun toString(): String {
            return "cat/date_comparator"
        }
    }
    @JvmField
    val ACCOUNT_JUST_NAME_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compareAccountNames(o1.account, o2.account)
        }
        override fun toString(): String {
            return "acctname_comparator"
        }
    }
    @JvmField
    val CATEGORY_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(t1: Txn, t2: Txn): Int {
            return AccountUtil.compareAccountNames(AccountUtil.getCategoryFromTxn(t1), AccountUtil.getCategoryFromTxn(t2))
        }
        override fun toString(): String {
            return "category_comparator"
        }
    }
    @JvmField
    val CATEGORY_DATE_AMOUNT_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            val result = AccountUtil.compareAccountNames(AccountUtil.getCategoryFromTxn(o1),
                                                         AccountUtil.getCategoryFromTxn(o2))
            return if (result != 0) result else DATE_THEN_AMOUNT_TXN_COMPARATOR.compare(o1, o2)
        }
        override fun toString(): String {
            return "category_date_amt_comparator"
        }
    }
    @JvmField
    val DATE_THEN_AMOUNT_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateThenAmount(o1, o2).toInt()
        }
        override fun toString(): String {
            return "date/amt_comparator"
        }
    }
    @JvmField
    val DATE_THEN_AMOUNT_TXN_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateThenAmountTxn(o1, o2).toInt()
        }
        override fun toString(): String {
            return "date/amt_txncomparator"
        }
    }
    @JvmField
    val DATE_THEN_STATUS_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateThenStatus(o1, o2)
        }
        override fun toString(): String {
            return "date/status_comparator"
        }
    }
    @JvmField
    val AMOUNT_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compAmount(o1, o2).toInt()
        }
        override fun toString(): String {
            return "amt_comparator"
        }

    }
    @JvmField
    val DATE_THEN_CHECKNUM_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateCheckNum(o1, o2, false)
        }
        override fun toString(): String {
            return "date/chknum_comparator"
        }
    }
    @JvmField
    val TAXDATE_THEN_CHECKNUM_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compDateCheckNum(o1, o2, true)
        }
        override fun toString(): String {
            return "taxdate/checknum_comparator"
        }
    }
    @JvmField
    val CHECKNUM_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compCheckNumId(o1, o2)
        }
        override fun toString(): String {
            return "checknum_comparator"
        }
    }
    @JvmField
    val CHECKNUM_PARENT_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compCheckNumParent(o1, o2)
        }
        override fun toString(): String {
            return "checknum/parent_comparator"
        }
    }
    @JvmField
    val CHECKNUM_NUMERIC_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compCheckIntId(o1, o2)
        }
        override fun toString(): String {
            return "checknum_numeric_comparator"
        }
    }
    @JvmField
    val STATUS_CHECKNUM_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compStatusChecknum(o1, o2)
        }
        override fun toString(): String {
            return "status/checknum_comparator"
        }
    }
    @JvmField
    val STATUS_THEN_DATE_ENTERED_COMPARATOR: Comparator<Txn> = object: java.util.Comparator<Txn> {
        override fun compare(o1: Txn, o2: Txn): Int {
            return AccountUtil.compStatus(o1, o2)
        }
        override fun toString(): String {
            return "status/dateentered_comparator"
        }
    }
    /**
     * This is mutable, so changing it alters the fallback of comparatorForField for every later
     * call.
     */
    var DEFAULT_COMPARATOR = STATUS_THEN_DATE_ENTERED_COMPARATOR

    @JvmStatic
    fun getSearch(account: Account, range: DateRange): TxnSearch {
        val startDate = range.startDateInt
        val endDate = range.endDateInt
        return object : TxnSearch {
            /**
             * Returning false makes callers test every transaction through matches.
             */
            override fun matchesAll(): Boolean {
                return false
            }

            override fun matches(txn: Txn): Boolean {
                // The account is compared by identity, not equality. Both ends of the date range
                // are inclusive.
                if (account !== txn.account)
                    return false
                val txnDate = txn.dateInt
                return if (txnDate < startDate) {
                    false
                } else txnDate <= endDate
            }
        }
    }

    @JvmStatic
    fun getSearch(range: DateRange): TxnSearch {
        val startDate = range.startDateInt
        val endDate = range.endDateInt
        return object : TxnSearch {
            override fun matchesAll(): Boolean {
                return false
            }

            override fun matches(txn: Txn): Boolean {
                val txnDate = txn.dateInt
                return if (txnDate < startDate) {
                    false
                } else txnDate <= endDate
            }
        }
    }

    /**
     * Get the comparator used for sorting transactions by the specified field.
     *
     * @param field The field to the comparator used to sort.
     *
     * @return The comparator for the specified field.
     */
    @JvmStatic
    fun comparatorForField(field: Int): Comparator<Txn> {
        // Codes with no entry here, such as 4, 10 and 14 or any negative value, get
        // DEFAULT_COMPARATOR. Because that property is mutable, it is read on each call.
        return when (field) {
            3 -> AMOUNT_COMPARATOR
            13 -> CATEGORY_THEN_DATE_COMPARATOR
            9 -> CHECKNUM_COMPARATOR
            11 -> CHECKNUM_NUMERIC_COMPARATOR
            16 -> CHECKNUM_PARENT_COMPARATOR
            0 -> DATE_COMPARATOR
            7 -> DATE_THEN_AMOUNT_COMPARATOR
            8 -> DATE_THEN_CHECKNUM_COMPARATOR
            15 -> TAXDATE_THEN_CHECKNUM_COMPARATOR
            1 -> DATE_ENTERED_COMPARATOR
            2 -> DESCRIPTION_COMPARATOR
            5 -> ACCOUNT_THEN_DATE_COMPARATOR
            6 -> DATE_THEN_STATUS_COMPARATOR
            12 -> STATUS_CHECKNUM_COMPARATOR
            17 -> ACCOUNT_JUST_NAME_COMPARATOR
            18 -> CATEGORY_COMPARATOR
            else -> DEFAULT_COMPARATOR
        }
    }

    @Deprecated("Use {@link InvestTxnType#BUY} instead. ")
    val TXN_TYPE_BUY = 0
    @Deprecated("Use {@link InvestTxnType#SELL} instead. ")
    val TXN_TYPE_SELL = 1
    @Deprecated("Use {@link InvestTxnType#BUY_XFER} instead. ")
    val TXN_TYPE_BUY_XFER = 2
    @Deprecated("Use {@link InvestTxnType#SELL_XFER} instead. ")
    val TXN_TYPE_SELL_XFER = 3
    @Deprecated("Use {@link InvestTxnType#BANK} instead. ")
    val TXN_TYPE_BANK = 4
    @Deprecated("Use {@link InvestTxnType#DIVIDEND} instead. ")
    val TXN_TYPE_DIVIDEND = 5
    @Deprecated("Use {@link InvestTxnType#SHORT} instead. ")
    val TXN_TYPE_SHORT = 6
    @Deprecated("Use {@link InvestTxnType#COVER} instead. ")
    val TXN_TYPE_COVER = 7
    @Deprecated("Use {@link InvestTxnType#DIVIDENDXFR} instead. ")
    val TXN_TYPE_DIVIDENDXFR = 8
    @Deprecated("Use {@link InvestTxnType#MISCINC} instead. ")
    val TXN_TYPE_MISCINC = 9
    @Deprecated("Use {@link InvestTxnType#MISCEXP} instead. ")
    val TXN_TYPE_MISCEXP = 10
    @Deprecated("Use {@link InvestTxnType#DIVIDEND_REINVEST} instead. ")
    val TXN_TYPE_DIVIDEND_REINVEST = 11

    @Deprecated("Use {@link InvestTxnType#ALL_TXN_TYPES} instead. ")
    val ALL_TXN_TYPES = intArrayOf(
            TXN_TYPE_BUY,
            TXN_TYPE_BUY_XFER,
            TXN_TYPE_SELL,
            TXN_TYPE_SELL_XFER,
            TXN_TYPE_DIVIDEND,
            TXN_TYPE_DIVIDEND_REINVEST,
            TXN_TYPE_DIVIDENDXFR,
            TXN_TYPE_SHORT,
            TXN_TYPE_COVER,
            TXN_TYPE_MISCINC,
            TXN_TYPE_MISCEXP,
            TXN_TYPE_BANK
    )


    /** @deprecated as of Pelnovia 2017.7 build 1662 use [ParentTxn.setInvestTxnType]
     */
    @Deprecated("as of Pelnovia 2017.7 build 1662 use ParentTxn.setInvestTxnType(InvestTxnType)")
    @JvmStatic
    fun setInvstTxnType(ptxn: ParentTxn, txnType: InvestTxnType?) {
        // A null txnType throws here.
        ptxn.investTxnType = txnType!!
    }

    @JvmStatic
    fun getKeywordsAsString(keywords: List<String>): String {
        val sb = StringBuilder()
        for (keyword in keywords) {
            // The separator depends on the buffer length, so leading empty keywords add no
            // separator: ["", "a"] gives "a".
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            sb.append(keyword)
        }
        return sb.toString()
    }

    @JvmStatic
    fun getInvstTxnType(ptxn: ParentTxn): Int {
        // This is the position in the InvestTxnType declaration, so reordering that enum changes
        // the returned numbers.
        return ptxn.investTxnType.ordinal
    }

    /** @deprecated as of Pelnovia 2017.7 build 1662 use [ParentTxn.getInvestTxnType]
     */
    @Deprecated("as of Pelnovia 2017.7 build 1662 use ParentTxn.getInvestTxnType()")
    @JvmStatic
    fun getInvestTxnType(ptxn: ParentTxn): InvestTxnType {
        return ptxn.investTxnType
    }


    /**
     * For every split whose category account has a "vat_pct" parameter, this moves the tax share
     * onto a companion split in the account named by "vat_acct". The base split keeps the pre-tax
     * amount. Stale calculated splits that are not rebuilt in this pass are removed. Splits whose
     * category has no "vat_acct" are left as they are.
     */
    @JvmStatic
    fun applyVAT(ptxn: ParentTxn) {
        var i = 0
        val addedSplits: MutableSet<SplitTxn> = LinkedHashSet()
        while (i < ptxn.splitCount) {
            val split = ptxn.getSplit(i)
            if (split == null) { i++; continue } // odd that we might be null but it's possible
            // drop previously calculated VAT or GST splits that weren't added during this pass
            if (split.getBooleanParameter("split_calc") == true && !addedSplits.contains(split)) {
                // The index is not advanced after a removal, because the next split shifts down
                // into slot i. Splits created or reused earlier in this pass are in addedSplits,
                // so they survive when the loop reaches them at the end of the list.
                ptxn.removeSplit(i) // remove the split from the list to recreate it below
                continue
            }
            // skip over this split if it's not a VAT category...
            val acct = split.account
            val categoryHasVAT = acct.getParameter("vat_pct") != null
            if (!categoryHasVAT) {
                i++  // move on to next transaction
                continue
            }
            // get tax rate+1%, the pretax amount and the split account
            val vatTaxRate = acct.getDoubleParameter("vat_pct", 0.0)
            val vatAcct = acct.getAccountParameter("vat_acct", "vat_acct_id", null)
            if (vatAcct != null) {
                // check to see if there is already another split offsetting this one, if so
                // we'll update that split rather than adding a new one
                var nsplit = findVATGSTSplit(ptxn, split)
                // reduce the split amounts by the tax amount
                // calculate the pre-tax amount as 100 * amt / (100 + gst_pct)
                // then calculate the gst/vat amt
                var amount: Long = 0
                amount = split.parentAmount
                // The existing tax split's amount is added back so the division starts from the
                // gross figure. Re-running on an already split pair then yields the same tax and
                // pre-tax amounts instead of taxing the reduced base amount again.
                amount += nsplit?.parentAmount ?: 0L
                // Worked example: a base split of 110 in a category with vat_pct 10 gives
                // onePercentOfValue = 110 / 110 = 1.0, taxAmount = round(10 * 1.0) = 10 and
                // nonTaxAmount = 100, so the pair still sums to the original 110.
                val onePercentOfValue = amount / (100.0 + vatTaxRate)
                val taxAmount = Math.round(vatTaxRate * onePercentOfValue)
                val nonTaxAmount = amount - taxAmount
                // update the tax split if we're supposed to calculate one
                if (nsplit == null) {
                    // A new tax split is appended at the end of the list, so this loop visits it
                    // later. Because it is in addedSplits, the removal step never drops it.
                    nsplit = SplitTxn(split.parentTxn)
                    nsplit.setParentAmount(split.rate, taxAmount)
                    nsplit.account = vatAcct
                    nsplit.description = split.description
                    nsplit.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)
                    ptxn.addSplit(nsplit)
                } else {
                    // resuing an existing VAT split, though perhaps it was moved from another spot in the list?
                    nsplit.account = vatAcct
                    nsplit.setParentAmount(split.rate, taxAmount)
                    nsplit.description = split.description
                }
                // apply tags to both splits, so we can figure out later that they are
                // a pair. We need to add the split id to the new txn (which doesn't exist?)
                nsplit.setParameter("split_calc", "Y")
                addedSplits.add(nsplit)
                split.setParentAmount(split.rate, nonTaxAmount)  // change the split amount to exclude the GST
                // Both splits of a pair carry the same "split_pair" value, the base split's index
                // in this pass. findVATGSTSplit matches on equality of this value only.
                split.setParameter("split_pair", i.toString())
                nsplit.setParameter("split_pair", i.toString())
            } else {
                // FixMe: should display a dialog describing that we don't have an associated VAT expense account
                if (DEBUG) {
                    System.err.println("Nonexistent VAT expense account, ID:$vatAcct")
                }
            }
            i++ // onto the next txn
        }
    }

    @JvmStatic
    fun copyVATInfo(fromTxn: AbstractTxn?, toTxn: AbstractTxn) {
        // Absent tags on fromTxn are passed on as null.
        toTxn.setParameter("split_calc", fromTxn!!.getParameter("split_calc", null))
        toTxn.setParameter("split_pair", fromTxn.getParameter("split_pair", null))
    }

    /**
     * Trivial search for a sales tax split associated with the current split and transaction
     */
    @JvmStatic
    fun findVATGSTSplit(txn: ParentTxn, split: SplitTxn?): SplitTxn? {
        // A split tagged split_calc=Y is itself a tax split and never has a partner of its own. A
        // base split without "split_pair" has never been paired. Both cases return null.
        val calc = split!!.getParameter("split_calc", "N")!!
        if ("Y".equals(calc, ignoreCase = true)) {
            return null // this is a tax split, but not usable as our existing tax split
        }
        val pairID = split.getParameter("split_pair", null) ?: return null
        val splitCount = txn.splitCount
        for (i in 0 until splitCount) {
            val testSplit = txn.getSplit(i)
            // Only splits tagged split_calc=Y are candidates, and the first one whose pair value
            // matches wins.
            if ("Y".equals(testSplit!!.getParameter("split_calc", "N"), ignoreCase = true)) {
                val testPairID = testSplit.getParameter("split_pair", null)
                if (testPairID != null && testPairID == pairID) {
                    return testSplit
                }
            }

        }
        return null
    }

    /**
     * Given a blank target transaction and a source transaction, will copy all
     * the fields from the source into the target, but will do a bit of logic so that
     * the signs on the amounts make sense (so if the overall balance went from positive to
     * negative, then the negative amounts will be copied as positive in the target).<br></br>
     *
     * This method also biases things towards keeping the sum of all amounts positive.  So
     * a transaction with a negative amount will be mostly positive splits with one negative
     * split at the end.
     *
     * @param target his transaction usually has no splits
     * @param source This original transaction which we are using as our basis
     */
    @JvmStatic
    fun copyFromSimilarPreviousTxn(target: ParentTxn, source: ParentTxn, adjustAmounts: Boolean) {
        // first divide up the MoneyAmounts into appropriate sets.  if we had a
        // $100 debt, then $90 credit then we want the new transaction to have
        // a $10 debt and a $90 credit.
        var sourcePos: Long = 0
        var sourceNeg: Long = 0
        var sourceTotal: Long = 0
        val sc2 = source.splitCount
        for (k in 0 until sc2) {
            val sTxn = source.getSplit(k)
            // A zero-amount split is counted with the negatives. It contributes nothing to either
            // sum.
            if (sTxn!!.amount <= 0) {
                sourceNeg += sTxn.amount
            } else {
                sourcePos += sTxn.amount
            }
        }
        sourceTotal = sourcePos + sourceNeg
        val c = source.account.currencyType
        // The target total is read from target.value before its splits are removed below, so it
        // reflects whatever amount the target held on entry.
        val targetTotal = c.getDoubleValue(target.value)
        // Worked example: source splits +100 and -90 give sourceTotal 10. A target total of 20
        // gives TTS = 2, targetPos = 200 and targetNeg = -180, so ANR = -180 / -90 = 2. A zero
        // source total keeps the scale at 1.0.
        val TTS = if (sourceTotal != 0L) targetTotal / c.getDoubleValue(sourceTotal) else 1.0
        val targetPos = TTS * c.getDoubleValue(sourcePos)
        val targetNeg = targetTotal - targetPos
        var ANR = targetNeg / c.getDoubleValue(sourceNeg)
        // if the ratios are negative, then we need to flip the signs
        ANR = if (TTS < 0.0 && ANR > 0) -1.0 * ANR else ANR
        ANR = if (TTS > 0.0 && ANR < 0) -1.0 * ANR else ANR
        // remove all the existing splits from the target
        while (target.splitCount > 0) target.removeSplit(0)
        val sc = source.splitCount
        for (j in 0 until sc) {
            val split = source.getSplit(j)
            val newSplit = SplitTxn(split!!.parentTxn)
            newSplit.setAmount(0, 0)
            newSplit.account = split.account
            newSplit.description = split.description
            newSplit.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED)
            val splitValue = c.getDoubleValue(split.amount)
            // if the split is a negative amount, then we want to bias things by the
            // negative ratio.  similarly with a positive
            val newSplitValue =
                c.getLongValue(if (splitValue < 0) splitValue * ANR else splitValue * TTS)
            // we also need to alter the parent amount
            val splitCurrency = split.account.currencyType
            val newSplitAmount = CurrencyUtil.convertValue(newSplitValue, c, splitCurrency)
            // The scaled value is in the source account's currency. The split's own amount is
            // converted into its account's currency and keeps its sign, while the parent amount is
            // stored with the opposite sign.
            newSplit.setAmount(newSplitAmount, newSplitValue)
            // for VAT/GST, clear any tagged info that helps us link the VAT splits to their base splits
            TxnUtil.copyVATInfo(split, newSplit)
            target.addSplit(newSplit)
        }
        // Per-split rounding can leave the sum a few units away from the intended total. With
        // adjustAmounts set, the difference is pushed onto one split by addAmount.
        if (adjustAmounts && target.value != c.getLongValue(targetTotal)) {
            // we will probably be off slightly on the total, so we try and correct this...
            val diff = c.getLongValue(targetTotal) - target.value
            addAmount(target, diff)
        }
    }

    /**
     * Add an amount (in pennies) to a split in the specified transaction, either the last
     * positive split, or the last negative split (depending on the sign of the positive or
     * negative amount).
     */
    private fun addAmount(target: ParentTxn, amount: Long) {
        // A single split takes the whole difference. Otherwise a negative difference goes to the
        // last split below zero, and a non-negative one goes to the last split at or above zero.
        // If no split has a matching sign, nothing changes.
        var i: Int
        val neg = amount < 0
        if (target.splitCount == 1) {
            val split = target.getSplit(0)
            split!!.amount = split.amount + amount
            return
        }
        i = target.splitCount - 1
        while (i >= 0) {
            val split = target.getSplit(i)
            if (neg) {
                if (split!!.amount < 0) {
                    split.amount = split.amount + amount
                    break
                }
            }
            if (!neg) {
                if (split!!.amount >= 0) {
                    split.amount = split.amount + amount
                    break
                }
            }
            i--
        }
    }

    /**
     * Finds the split in a transaction associated with a Security account (if any).
     * If no split exists, returns null.
     */
    @JvmStatic
    fun getSecurityPart(ptxn: ParentTxn): SplitTxn? {
        // Splits are checked in order. An earlier untagged split of the right account type wins
        // over a later split carrying the explicit tag. A split tagged for a different role is
        // never picked by account type.
        val sc = ptxn.splitCount
        var split: SplitTxn? = null
        var splitType: String
        for (i in 0 until sc) {
            split = ptxn.getSplit(i)
            splitType = split!!.getParameter("invest.splittype", "")!!
            if (splitType == "sec")
                return split
            if (splitType.isEmpty() && split.account.accountType == Account.AccountType.SECURITY)
                return split
        }
        return null
    }

    /**
     * Finds the splits in a transaction associated with the "Other" Investment account.
     * Since a transaction may have more than one split in this account we return
     * the primary split.
     */
    @JvmStatic
    fun getXfrPart(ptxn: ParentTxn): SplitTxn? {
        val sc = ptxn.splitCount
        var split: SplitTxn?
        var splitType: String?
        for (i in 0 until sc) {
            split = ptxn.getSplit(i)
            // Untagged splits have a null parameter here, so the type-based check in this pass
            // only applies to splits tagged with an empty string.
            splitType = split!!.getParameter("invest.splittype", null)
            if (splitType != null) {
                if (splitType == "xfr")
                    return split
                if (splitType.isEmpty()) {
                    when (split.account.accountType) {
                        Account.AccountType.SECURITY, Account.AccountType.INCOME, Account.AccountType.EXPENSE -> {

                        }

                        else -> return split
                    }
                }
            }
        }
        // This fallback ignores tags entirely. It can therefore return a split tagged for another
        // role, as long as its account is not a security, income or expense account.
        for (i in 0 until sc) {
            split = ptxn.getSplit(i)
            when (split!!.account.accountType) {
                Account.AccountType.SECURITY, Account.AccountType.INCOME, Account.AccountType.EXPENSE -> {

                }

                else -> {
                    return split
                }
            }
        }
        return null
    }

    /**
     * Finds the split in a transaction associated with investment income (if any).
     * If no split exists, returns null.
     */
    @JvmStatic
    fun getIncomePart(ptxn: ParentTxn): SplitTxn? {
        val sc = ptxn.splitCount
        var split: SplitTxn? = null
        var splitType: String
        for (i in 0 until sc) {
            split = ptxn.getSplit(i)
            splitType = split!!.getParameter("invest.splittype", "")!!
            if (splitType == "inc")
                return split
            if (splitType.isEmpty() && split.account.accountType == Account.AccountType.INCOME)
                return split
        }
        return null
    }

    /**
     * Finds the split in a transaction associated with misc expense  (if any).
     * If no split exists, returns null.
     */
    @JvmStatic
    fun getExpensePart(ptxn: ParentTxn): SplitTxn? {
        val sc = ptxn.splitCount
        var split: SplitTxn? = null
        var splitType: String
        for (i in 0 until sc) {
            split = ptxn.getSplit(i)
            splitType = split!!.getParameter("invest.splittype", "")!!
            if (splitType == "exp")
                return split
            if (splitType.isEmpty() && split.account.accountType == Account.AccountType.EXPENSE)
                return split
        }
        return null
    }

    /**
     * Finds the split in a transaction associated with a commission expense
     * If no split exists, returns null.
     */
    @JvmStatic
    fun getCommissionPart(ptxn: ParentTxn): SplitTxn? {
        val sc = ptxn.splitCount
        var split: SplitTxn? = null
        var splitType: String
        var splitAcct: Account? = null
        for (i in 0 until sc) {
            split = ptxn.getSplit(i)
            splitType = split!!.getParameter("invest.splittype", "")!!
            if (splitType == "fee")
                return split
            // if the split isn't tagged, fall back to treating an expense account
            // split as the commission part
            if (splitType.isEmpty()) {
                if (split.account.accountType == Account.AccountType.EXPENSE) {
                    return split
                }
            }
        }
        return null
    }


    /**
     * Returns a hashtable whose keys are UUID strings of purchase (buy) transactions
     * and whose values are the number of shares from that transactions used to offset
     * a sale transaction.
     */
    @JvmStatic
    fun parseCostBasisTag(split: SplitTxn?): Hashtable<String, Long>? {
        var split = split
        if (split == null) {
            return null
        }

        val tSet = split.account.book.transactionSet
        var buyTable: Hashtable<String, Long>? = null
        val list = split.getParameter("cost_basis", null) ?: return buyTable

        var txnID: String
        var sharesStr: String
        var follow = 0
        var lead = list.indexOf(':')
        // bail out if we find no cost basis in the split
        if (lead <= 0) {
            return buyTable
        }

        buyTable = Hashtable<String, Long>()
        // even a malformed cost_basis tag won't throw an ArrayIndexOutOfBoundsException because
        // it is guaranteed that we will find at least one ':' and for each ':' there will be a
        // ';' - at least if the string is well-formed and represents a cost basis string
        while (lead > 0) {
            txnID = list.substring(follow, lead)
            follow = lead + 1
            lead = list.indexOf(';', lead)
            sharesStr = list.substring(follow, lead)
            // retrieve buy transaction
            val buyTxn = getTxnByID(tSet, txnID)
            if (buyTxn != null) {
                // add to hashtable
                buyTable!![buyTxn.uuid] = java.lang.Long.valueOf(sharesStr)
            }
            follow = lead + 1
            lead = list.indexOf(':', lead)
        }
        return buyTable
    }

    @JvmStatic
    fun getTxnByID(txnSet: TxnSet, txnID: String): AbstractTxn? {
        // An all-digit ID is treated as a legacy numeric ID, so "12" goes to getTxnByLegacyID(12).
        // A digit string beyond the Long range makes toLong throw.
        return if (StringUtils.isAllNumber(txnID)) {
            txnSet.getTxnByLegacyID(txnID.toLong())
        } else {
            txnSet.getTxnByID(txnID)
        }
    }

    @JvmStatic
    fun getTxnByID(txnSet: TransactionSet, txnID: String): AbstractTxn? {
        return if (StringUtils.isAllNumber(txnID)) {
            txnSet.getTxnByLegacyID(txnID.toLong())
        } else {
            txnSet.getTxnByID(txnID)
        }
    }

    @JvmStatic
    fun getNumShares(split: SplitTxn): Long {
        return getNumShares(null, split)
    }

    @JvmStatic
    fun getNumShares(txnSet: TxnSet?, split: SplitTxn?): Long {
        if (split == null) {
            return -1
        }
        var numShares: Long = 0
        val list = split.getParameter("cost_basis", null) ?: return 0
        var txnID: String
        var sharesStr: String
        var follow = 0
        var lead = list.indexOf(':')
        // bail out if we find no cost basis in the split
        if (lead <= 0) {
            return 0
        }
        val tSet = split.book.transactionSet
        // even a malformed cost_basis tag won't throw an ArrayIndexOutOfBoundsException because
        // it is guaranteed that we will find at least one ':' and for each ':' there will be a
        // ';' - at least if the string is well-formed and represents a cost basis string
        while (lead > 0) {
            txnID = list.substring(follow, lead)
            // retrieve buy transaction
            val txn = if (txnSet != null) {
                getTxnByID(txnSet, txnID)
            } else {
                getTxnByID(tSet, txnID)
            }
            if (txn != null) {
                follow = lead + 1
                lead = list.indexOf(';', lead)
                sharesStr = list.substring(follow, lead)
                // add number of shares to total number
                numShares += sharesStr.toLong()
                follow = lead + 1
                lead = list.indexOf(':', lead)
            } else {
                // ignore this entry, because the corresponding buy transaction doesn't exist
                // anymore. However, the placement of ':' and ';' can lead to non-ignorable situations.
                // E.g., consider the following cost_basis tag:
                // XX1:54;XX2:72;XX3:30
                // IF XX1 does not exist anymore, then the value of follow = 0, and the value
                // of lead in the code above is located at lead = 3 (the ':' after XX1 ).
                // The substring between follow and lead is "XX1" -- which makes sense.
                // The next task is to set lead to 8, and follow = 4, such that the substring
                // between follow and lead can again be interpreted as a txnID. Hence, we need
                // to reset follow and lead. Follow needs to be shifted by the index of the next
                // ';' after lead ( since the substring before the next ';' is the shares count
                // of XX1). If we've found this ';', then we can re-use the code above.

                // 1. Set follow to the index after the next ';'
                follow = list.indexOf(';', lead) + 1

                // 2. Set lead to the index of the next ':'
                lead = list.indexOf(':', follow)
            }
        }
        return numShares
    }

    @JvmStatic
    fun setXfrPart(xfrSplit: SplitTxn?) {
        setInvstTxnPart("xfr", xfrSplit)
    }

    @JvmStatic
    fun setCommissionPart(commSplit: SplitTxn?) {
        setInvstTxnPart("fee", commSplit)
    }

    @JvmStatic
    fun setSecurityPart(secSplit: SplitTxn?) {
        setInvstTxnPart("sec", secSplit)
    }

    @JvmStatic
    fun setIncomePart(secSplit: SplitTxn?) {
        setInvstTxnPart("inc", secSplit)
    }

    @JvmStatic
    fun setExpensePart(secSplit: SplitTxn?) {
        setInvstTxnPart("exp", secSplit)
    }

    /**
     * This keeps the tag unique within the parent transaction: any other split carrying the same
     * tag loses it. The "xxxx" default only ensures that untagged splits never equal the tag. A
     * null split is a no-op.
     */
    private fun setInvstTxnPart(tag: String, split: SplitTxn?) {
        if (split != null) {
            val ptxn = split.parentTxn
            // If more than one split has the tag, strip it from others
            for (i in ptxn.splitCount - 1 downTo 0) {
                val otherSplit = ptxn.getSplit(i)
                if (otherSplit !== split)
                    if (otherSplit!!.getParameter("invest.splittype", "xxxx") == tag)
                        otherSplit.removeParameter("invest.splittype")
            }
            split.setParameter("invest.splittype", tag)
        }
    }

    @JvmStatic
    fun wasTxnDownloaded(txn: AbstractTxn): Boolean {
        val tags = txn.tags
            ?: return false

        for (tagKey in tags.keySet()) {
            // Any tag key with the "ol_fitid_" prefix marks the transaction as downloaded. A null
            // tag map means not downloaded.
            if (tagKey.startsWith("ol_fitid_")) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun txnTouchesInvestment(txn: AbstractTxn): Boolean {
        // does this transaction touch a security or investment account in any way
        when (txn.account.accountType) {
            Account.AccountType.SECURITY,
            Account.AccountType.INVESTMENT ->
                return true
            else -> {}
        }

        // check other splits in this transaction
        val otherTxnCount = txn.otherTxnCount
        // The transaction's own account is checked before this loop, then every other side.
        for (k in otherTxnCount - 1 downTo 0) {
            val otherTxn = txn.getOtherTxn(k)
            // does this transaction touch a security or investment account in any way
            when (otherTxn!!.account.accountType) {
                Account.AccountType.SECURITY,
                Account.AccountType.INVESTMENT ->
                    return true
                else -> {}
            }
        }
        return false
    }

    // we should avoid archiving uncleared investment transactions as the splits often don't show up right in the register
    // having issues with:
    // 1- sales
    // 2- stock splits
    // 3- ms money import
    private val CLEARED_MATTERS_FOR_ARCHIVING_FILTER: AcctFilter = object : AcctFilter {
        // Security, income, expense and loan accounts are ignored, so only the remaining sides of
        // a transaction decide whether it may be archived. A null account throws.
        override fun matches(acct: Account?): Boolean {
            return when (acct!!.accountType) {
                Account.AccountType.SECURITY,
                Account.AccountType.INCOME,
                Account.AccountType.EXPENSE,
                Account.AccountType.LOAN ->
                    false // We don't care if the security account matches, but only the "other" split

                else -> true
            }
        }

        override fun format(acct: Account): String {
            return acct.fullAccountName
        }
    }

    /**
     * Takes two splits into account to determine whether a transaction is
     * "fully cleared".  This essentially means we will exclude any
     * investment transaction from being treated as fully cleared.
     */
    @JvmStatic
    fun txnIsClearedForArchiving(txn: AbstractTxn): Boolean {
        // txn status isn't cleared
        if (txn.status.toInt() != 20 && CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(
                txn.account
            )
        ) {
            return false
        }

        // check other splits in this transaction
        val otherTxnCount = txn.otherTxnCount
        for (k in otherTxnCount - 1 downTo 0) {
            val otxn = txn.getOtherTxn(k)
            if (otxn!!.status.toInt() != 20 && CLEARED_MATTERS_FOR_ARCHIVING_FILTER.matches(
                    otxn.account
                )
            ) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun markOnlineTxnsAsOf(
        txns: MutableIterator<AbstractTxn>,
        asOfDate: Int,
        statusFlag: Byte
    ) {
        while (txns.hasNext()) {
            val txn = txns.next()
            // Only downloaded transactions posted online on or before asOfDate change, and only
            // when their status differs. Each change is reported to the book's transaction set.
            // Nothing is removed through the iterator.
            if (txn.datePostedOnline <= asOfDate) {
                if (wasTxnDownloaded(txn) && txn.status != statusFlag) {
                    txn.status = statusFlag
                    txn.account.book.transactionSet.txnModified(txn)
                }
            }
        }
    }

    /**
     * Given a duplicate parent transaction, gives us either the same
     * parent transaction passed in (if the source transaction is a parent)
     * or gives us the appropriate duplicate split.
     */
    @JvmStatic
    fun getCorrespondingDuplicate(dupTxn: ParentTxn, txn: AbstractTxn): AbstractTxn {
        var txn = txn
        if (txn is ParentTxn) {
            // the passed in duplicate parent will work fine
            return dupTxn
        }
        // This relies on the duplicate parent holding its splits in the same order as the
        // original. The split index found in the real parent is looked up in dupTxn.
        val realParent = txn.getParentTxn()
        val idx = realParent.indexOfSplit(txn as SplitTxn)
        txn = dupTxn.getSplit(idx)!!
        return txn
    }


    /**
     * Sets rates on the specified transaction based on the date and the exchange
     * rates that are set in the System.  This method only works if the transaction
     * is not supposed to use supplied exchange rates.
     */
    @JvmStatic
    fun setRatesInTxn(txn: AbstractTxn) {
        // For a parent, each split's amount is recomputed from its parent amount at the rate on
        // the parent's date. For a single split, its own amount is kept and the parent amount is
        // recomputed instead. The rate direction differs between the two cases.
        if (txn is ParentTxn) {
            val ptxn = txn as ParentTxn?
            val splitCount = ptxn!!.splitCount
            for (i in 0 until splitCount) {
                val split = ptxn.getSplit(i)
                val parentCurrency = ptxn.account.currencyType
                val splitCurrency = split!!.account.currencyType
                val rate = parentCurrency.getRate(splitCurrency, ptxn.dateInt)
                split.setAmount(
                    CurrencyUtil.convertValue(
                        -split.parentAmount,
                        parentCurrency,
                        splitCurrency,
                        ptxn.dateInt
                    ),
                    rate,
                    split.parentAmount
                )
            }
        } else {
            val split = txn as SplitTxn?
            val ptxn = split!!.parentTxn
            val parentCurrency = ptxn.account.currencyType
            val splitCurrency = split.account.currencyType
            val rate = splitCurrency.getRate(parentCurrency, ptxn.dateInt)
            split.setAmount(
                split.amount,
                rate,
                -CurrencyUtil.convertValue(
                    split.amount,
                    splitCurrency,
                    parentCurrency,
                    ptxn.dateInt
                )
            )
        }
    }

    /**
     * Iterates the entire transaction list to build a list of all of the keywords found in existing
     * transactions.  The list is sorted properly and returned as a list of keywords suitable for use
     * in a drop-down menu.
     */
    @JvmStatic
    fun getListOfAllUsedTransactionTags(txns: TxnSet): List<String> {
        val keywordCache = HashMap<String, String>()
        for (item in txns) {
            for (tag in item.keywords) {
                keywordCache[tag] = "hi"
            }
        }
        val allTags = ArrayList(keywordCache.keys)
        // The collator uses the default locale captured when this object was created. The HashMap
        // only serves to drop duplicate keywords.
        Collections.sort(allTags, collator)
        return allTags
    }

    /**
     * Iterates the entire transaction list to build a list of all of the non-numeric unique check numbers found.
     */
    @JvmStatic
    fun getListOfAllNonNumericCheckNumbers(book: AccountBook, accountFilter: Account?, maximumAmount: Int): List<String> {
        // A non-positive maximum returns an empty list without scanning.
        if (maximumAmount <= 0)
            return emptyList()

        val checknums = HashMap<String, String>()
        val txns = if (accountFilter == null) book.transactionSet.allTxns else book.transactionSet.getTransactionsForAccount(accountFilter)
        for (txn in txns) {
            val checkNum = txn.checkNumber
            // Values are trimmed before being stored, so " A1" and "A1" count once. Values wrapped
            // in <> or {} are skipped.
            if (!StringUtils.isEmpty(checkNum) && !StringUtils.isNumeric(checkNum)) {
                val trimsReferenceBrackets = checkNum.trim();
                // ignore txns from bank feeds etc whose checkNum is actually set to a bracketed code
                if (!((trimsReferenceBrackets.startsWith("<") && trimsReferenceBrackets.endsWith(">"))
                        || (trimsReferenceBrackets.startsWith("{") && trimsReferenceBrackets.endsWith("}")))) {
                    checknums[trimsReferenceBrackets] = "hi"

                    // stop once the maximum number of check numbers has been collected
                    if (checknums.size >= maximumAmount)
                        // Iteration stops at the first maximumAmount distinct values found, so
                        // which values appear depends on iteration order. They are then sorted.
                        break
                }
            }
        }
        val allTags = ArrayList(checknums.keys)
        // This uses natural String order, which is case-sensitive, unlike the collator used for
        // tag lists.
        Collections.sort(allTags)
        return allTags
    }

    /**
     * Refer @getListOfAllNonNumericCheckNumbers(AccountBook, Account, int) - this just has a default maximum of 200
     */
    @JvmStatic
    fun getListOfAllNonNumericCheckNumbers(book: AccountBook, accountFilter: Account?): List<String> {
        return getListOfAllNonNumericCheckNumbers(book, accountFilter,200)
    }

    /**
     * Utility method for determining MediaType based on a filename or extension.
     *
     * @param filename A string filename to get MediaType from
     * @return The MediaType associated with filename.
     */
    @JvmStatic
    fun mediaTypeForFilename(filename: String?): MediaType {
        val type: MediaType
        if (filename != null) {
            val extension = StringUtils.getExtensionFromFilename(filename)
            type = MediaType.withExtension(extension!!)
        } else {
            type = MediaType.UNKNOWN_MEDIATYPE
        }
        return type
    }
}
