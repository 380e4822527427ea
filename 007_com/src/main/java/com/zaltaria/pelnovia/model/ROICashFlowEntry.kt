package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import kotlin.math.abs

/**
 * Represents a cash flow in investments for the purpose of calculating return on investment.
 */
@Suppress("MemberVisibilityCanBePrivate")
class ROICashFlowEntry
/**
 * Instantiates a new ROICashFlowEntry.
 *
 * @param dateInt the date int for the entry
 * @param longValue the value of the entry
 * @param investCurr the currency
 * @param startDateInt the date for the start of the period
 * @param txnType the transaction type (optional)
 * @param source the source object (optional)
 */
constructor(val dateInt: Int, val longValue: Long, val investCurr: CurrencyType, startDateInt: Int, val txnType: String? = null, val source: PelnoviaSyncableItem? = null) : Comparable<ROICashFlowEntry> {
    /**
     * The start date of the period
     *
     * @return the start date int
     */
    var startDateInt: Int = 0
        // Only setStartDate writes this, so it and annumsToStart always change together.
        private set
    /**
     * The value of the entry
     *
     * @return the double value
     */
    val value: Double = investCurr.getDoubleValue(longValue)

    /**
     * The number of annums represented by the time duration from the date of the entry to the start date of the period
     */
    private var annumsToStart: Double = 0.toDouble()

    /**
     * Sets the start date of the period and recalculates the number of annums to it.
     * A start date of zero or less gives zero annums.
     */
    fun setStartDate(startDateInt: Int) {
        this.startDateInt = startDateInt
        this.annumsToStart = if (startDateInt <= 0) {
            0.0
        } else {
            // abs makes the result the same whichever date comes first. Dates 730 days apart give
            // 2.0, and 182 days give about 0.4986.
            abs(DateUtil.calculateDaysBetween(dateInt, startDateInt) / 365.0)
        }
    }

    // This block must stay below the property declarations. Initializers run in source order, so
    // if it came first, the zero initializers of startDateInt and annumsToStart would overwrite
    // what setStartDate set.
    init {
        setStartDate(startDateInt)
    }

    /**
     * Instantiates a new ROICashFlowEntry without a transaction type or source.
     */
    constructor(dateInt: Int, longValue: Long, investCurr: CurrencyType, startDateInt: Int) : this(dateInt,
        longValue,
        investCurr,
        startDateInt,
        null,
        null)

    /**
     * @return the number of annums in the period
     */
    fun annumsInPeriod(): Double {
        return annumsToStart
    }

    /**
     * Clones this ROICashFlowEntry.
     *
     * @return the cloned ROICashFlowEntry object
     */
    fun clone(): ROICashFlowEntry {
        // Going through the constructor recomputes annumsToStart from the copied start date rather
        // than copying it.
        return ROICashFlowEntry(this.dateInt,
            this.longValue,
            this.investCurr,
            this.startDateInt,
            this.txnType,
            this.source)
    }

    /**
     * Returns a clone of the ROICashFlowEntry, but with a new CurrencyType.
     *
     * @param toCurr the currency to convert to
     * @param toDate the date for the currency conversion (as some currencies are date-sensitive)
     * @return the cloned and converted entry
     */
    fun clone(toCurr: CurrencyType, toDate: Int? = null): ROICashFlowEntry {
        // Without toDate, the rate for the entry's own date is used. The start date is kept, so
        // annumsInPeriod is unchanged.
        val newValue = CurrencyUtil.convertValue(this.longValue, investCurr, toCurr, toDate ?: dateInt)
        return ROICashFlowEntry(this.dateInt,
            newValue,
            toCurr,
            this.startDateInt,
            this.txnType,
            this.source)
    }

    override fun toString(): String {
        return "ROICashFlowEntry(txnType=$txnType, dateInt=$dateInt, value=$value, startDateInt=$startDateInt, annumsInPeriod=${
            String.format("%.6f",
                annumsInPeriod())
        })"
    }

    override fun compareTo(other: ROICashFlowEntry): Int {
        val dateCompare = dateInt.compareTo(other.dateInt)
        if (dateCompare != 0) {
            return dateCompare
        } else {
            // for the same date, positive values sort before negative values
            // for negative values, ones that are smaller sort first
            val v1 = value
            val v2 = other.value

            // Zero counts as positive. For one date, the values 5, -2, 0, -7 sort as 0, 5, -7, -2.
            return if (v1 >= 0 && v2 >= 0 || v1 < 0 && v2 < 0)
                v1.compareTo(v2)
            else if (v1 >= 0)
                -1
            else
                1
        }
    }

    /**
     * Instantiates a ROICashFlowEntry from a SplitTxn.
     *
     * @param splitTxn the SplitTxn used to create the ROICashFlowEntry
     * @param txnType the invest transaction type
     * @param investCurr the account currency
     * @param startDateInt the date for the start of the period
     */
    constructor(splitTxn: SplitTxn, txnType: InvestTxnType?, investCurr: CurrencyType, startDateInt: Int) : this(splitTxn.dateInt,
        getCashFlowAmount(splitTxn, txnType, investCurr),
        investCurr,
        startDateInt,
        txnType?.idString,
        splitTxn)

    companion object {
        /**
         * Returns the amount corresponding to a SplitTxn and an InvestTxnType.
         *
         * For income and expense types the amount comes from the income or expense part of the parent txn,
         * otherwise from the split adjusted for stock splits. The commission part of the parent txn, if any,
         * is added to the amount.
         *
         * @param splitTxn the SplitTxn from which the amount is determined
         * @param txnType the InvestTxnType for the amount
         * @param investCurr the CurrencyType for the amount
         * @return the long amount of the cash flow
         */
        @JvmStatic fun getCashFlowAmount(splitTxn: SplitTxn, txnType: InvestTxnType?, investCurr: CurrencyType): Long {
            var amount = 0L
            // The commission is negated and adjusted for splits, then the amount from the
            // type-specific branch is added to it.
            val commTxn = TxnUtil.getCommissionPart(splitTxn.parentTxn)
            if (commTxn != null) {
                amount = investCurr.adjustValueForSplitsInt(splitTxn.dateInt, -commTxn.parentAmount)
            }
            when (txnType) {
                InvestTxnType.DIVIDEND,
                InvestTxnType.DIVIDENDXFR,
                InvestTxnType.MISCINC -> {
                    val incomePart = TxnUtil.getIncomePart(splitTxn.parentTxn)
                    // Unlike the commission and the default branch, the income amount is not
                    // adjusted for splits.
                    amount += if (incomePart != null) {
                        -incomePart.parentAmount
                    } else {
                        // Returning here drops the commission already added, so a missing income
                        // part makes the whole cash flow zero.
                        return 0L
                    }
                }
                InvestTxnType.MISCEXP -> {
                    val expensePart = TxnUtil.getExpensePart(splitTxn.parentTxn)
                    amount += if (expensePart != null) {
                        -expensePart.parentAmount
                    } else {
                        return 0L
                    }
                }
                else -> {
                    // A null txnType also lands here and uses the split's own amount.
                    amount += investCurr.adjustValueForSplitsInt(splitTxn.dateInt, -splitTxn.getParentAmount())
                }
            }
            return amount
        }
    }
}
