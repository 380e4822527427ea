package com.zaltaria.pelnovia.model

/**
 * Result of a capital gains calculation for a security account or a security sale transaction.
 *
 * <h1>Short and Long Term Capital Gains</h1>
 *
 * In addition to detailed purchase lots, there is the distinction between short and long term capital gains. This short/long term tax treatment
 * is an IRS term. This is basically the same Pelnovia investment transaction summary totals, partitioned based upon the purchase
 * lot holding period.
 *
 * Share totals are expressed in the security currency, while the sale value, basis and gains totals are expressed in the currency
 * of the parent investment account.
 */
class CapitalGainResult {

    /**
     * This is null in the error and basis-only results. toString takes the share currency from
     * this account and the value currency from its parent, so without it no amount can be scaled.
     */
    val secAcct : Account?      // Security subaccount (lowest level account in account hierarchy)
    val asOfDateInt : Int?      // The Transaction effective date value (DateUtil yyyymmdd format) that the this report was calculated for.
    val selectedDateRange : DateRange?  // The DateRange specified when this report was built (requested)

    // shares totals are in the security currency, value, basis and gains totals are in the investment account currency
    val totSaleShares : Long
    /**
     * The basis-only constructors derive totSaleShares as totSaleSharesShort + totSaleSharesLong,
     * e.g. 30 short and 70 long give 100. The full-detail constructors store all three as passed,
     * with no check that they add up.
     */
    val totSaleSharesShort : Long
    val totSaleSharesLong : Long

    @Deprecated ("Obsolete U.S. IRS double-category method (withdrawn 2011)")
    /**
     * In the basis-only constructors this total is -1 only when both the short and long available
     * counts are -1; otherwise it is their sum, e.g. short 100 and long 250 give 350.
     */
    val totSaleSharesAvailable : Long           // The total sale shares available (short + long term).

    @Deprecated ("Obsolete U.S. IRS double-category method (withdrawn 2011)")
    /**
     * A value of -1 marks a count that was not supplied. The basis-only constructors pass it
     * through unchanged, while the error constructors store 0 instead.
     */
    val totSaleSharesAvailableShort : Long      // The total sale short term shares available.

    @Deprecated ("Obsolete U.S. IRS double-category method (withdrawn 2011)")
    val totSaleSharesAvailableLong : Long       // The total sale long term shares available.

    /**
     * Value and gains stay 0 in the basis-only and error results, so a zero here does not by
     * itself mean a sale with no proceeds; check isCompleteResult first.
     */
    val totSaleValue : Long                     // The total sale value.
    val totSaleValueShort : Long                // totalShortTerm shares value.
    val totSaleValueLong : Long                 // totalLongTerm shares value.

    /**
     * The total basis is stored as given, in the basis-only constructors too, and is never
     * compared with totSaleBasisShort + totSaleBasisLong.
     */
    val totSaleBasis : Long                     // The share basis value (cost) of the sale.
    val totSaleBasisShort : Long                // The basis cost of the total sale short term shares
    val totSaleBasisLong : Long                 // The basis cost of the total sale long term shares

    /**
     * Gains are stored as passed. Nothing here derives them from value minus basis or checks that
     * the short and long parts add up to the total.
     */
    val totSaleGains : Long                      // Total dollar gains for the sale (positive value for a net gain and a negative value for a net loss)
    val totSaleGainsShort : Long                 // Total sale short dollar gains (or losses).
    val totSaleGainsLong : Long                  // Total sale long dollar gains (or losses).


    /**
     * The three flags come in fixed sets by constructor. The error constructors give
     * false/false/false, the basis-only constructors give true/true/false, and the full-detail
     * constructors give true/false/true. Only a direct call to the base constructor can produce
     * any other combination, so isSimpleResult or isCompleteResult tells a basis-only result from
     * a full one.
     */
    val isValid : Boolean           // Result considered valid.
    val isSimpleResult : Boolean    // Details are based upon the available splits details from the reported sale TXN value
    val isCompleteResult : Boolean      // Has full details from the Sale Transaction.


    /**
     * Every constructor that takes a transaction stores it here; the account-only full-detail
     * constructor passes null.
     */
    val txn : SplitTxn?   // The transaction used to build this record (or null)
                     // Useful information the calling code wants.

    val errorMessageKey : String?   // message or encountered error.

    val useTaxDate : Boolean                                // Use txn tax dates instead of txn dates.
    /**
     * Only the base and error constructors accept this and useTaxDate; every other constructor
     * leaves both false.
     */
    val selectSalesByTaxDate : Boolean                      // Use tax dates for the month/period bounding when partition sales by month/quarters/year (fiscal)

    /**
     * These aliases have getters only and read straight through to the current properties, so the
     * old and new names can never disagree.
     */
    @Deprecated ("Please use totSaleBasis", ReplaceWith("totSaleBasis"))
    val basis: Long
        get() { return totSaleBasis }
    @Deprecated ("Please use totSaleBasisShort", ReplaceWith("totSaleBasisShort"))
    val shortTermBasis: Long
        get() { return totSaleBasisShort }
    @Deprecated ("Please use totSaleBasisLong", ReplaceWith("totSaleBasisLong"))
    val longTermBasis: Long
        get() { return totSaleBasisLong }

    @Deprecated ("Please use totSaleSharesShort", ReplaceWith("totSaleSharesShort"))
    val shortTermShares: Long
        get() { return totSaleSharesShort }
    @Deprecated ("Please use totSaleSharesLong", ReplaceWith("totSaleSharesLong"))
    val longTermShares: Long
        get() { return totSaleSharesLong }

    /**
     * This alias reads a property that is itself deprecated, so it also carries the -1
     * not-supplied marker from the basis-only constructors.
     */
    @Deprecated ("Please use totSaleSharesAvailableShort", ReplaceWith("totSaleSharesAvailableShort"))
    val shortTermAvailableShares: Long
        get() { return totSaleSharesAvailableShort }
    @Deprecated ("Please use totSaleSharesAvailableLong", ReplaceWith("totSaleSharesAvailableLong"))
    val longTermAvailableShares: Long
        get() { return totSaleSharesAvailableLong }


    /**
     * This constructor used to report an error... and that's it
     *
     * @param errorKey          An error message key to allow the calling module to do something
     */
    constructor (errorKey : String) : this(null, errorKey)

    /**
     * This constructor sets the Pelnovia transaction and associated error:
     *
     *     isValid = false
     *     isSimpleResult = false
     *     isCompleteResult = false
     *
     *
     * @param txn               The Pelnovia transaction the error pertains to.
     * @param errorKey          An error message key to allow the calling module to do something
     * @param useTaxDate        Use txn tax dates instead of txn dates.
     * @param selectSalesByTaxDate      Use tax dates for the month/period bounding when partition sales by month/quarters/year
     */
    @JvmOverloads
    constructor(txn: SplitTxn?, errorKey: String, useTaxDate: Boolean = false, selectSalesByTaxDate: Boolean = false) : this(
            null, null, null,
            0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            false, false, false,
            txn, errorKey, useTaxDate, selectSalesByTaxDate)

    /**
     * Build a CapitalGainResult Records with only short and lots basis total details and original shares details.
     *
     * Note: This calculated results will not set the sale value or gains totals.
     *
     * Short term log details and lot values:
     *
     *     sale shares: gainShare if from gain short/long term values
     *     sale value:  will be zero
     *     sale basis: gain Basis value of that short gain basis
     *
     * A valid/success result of the calculated investment share sale
     *
     * @param   basis                   The total basis cost of the shares sold
     * @param   shortTermBasis          The basis cost of the total sale short term shares.
     * @param   longTermBasis           The basis cost of the total sale long term shares.
     * @param   shortTermShares         The number shares sold from the short term basis.
     * @param   longTermShares          The number shares sold from the long term basis.
     * @param   shortTermAvailShares    (Any value other then -1 means) The number of shares held short term
     * @param   longTermAvailShares     (Any value other then -1 means) The number of shares held long term
     * @param   messageKey              On an error, the message code to flag the exception
     */
    constructor (basis : Long, shortTermBasis : Long, longTermBasis : Long,
            shortTermShares : Long, longTermShares : Long, shortTermAvailShares : Long, longTermAvailShares : Long,
            messageKey : String?)
        : this (null, basis, shortTermBasis, longTermBasis, shortTermShares, longTermShares, shortTermAvailShares, longTermAvailShares, messageKey)

    /**
     * Build a CapitalGainResult Records with only short and lots basis total details and original shares details.
     *
     * Note: This calculated results will not set the sale value or gains totals.
     *
     * Short term log details and lot values:
     *
     *     sale shares: gainShare if from gain short/long term values
     *     sale value:  will be zero
     *     sale basis: gain Basis value of that short gain basis
     *
     * A valid/success result of the calculated investment share sale
     *
     * @param   txn                     The transaction used to build this calculated result.
     *                                  Note: included as part of this record to allow the display to show transaction values/detail
     * @param   basis                   The total basis cost of the shares sold
     * @param   shortTermBasis          The basis cost of the total sale short term shares.
     * @param   longTermBasis           The basis cost of the total sale long term shares.
     * @param   shortTermShares         The number shares sold from the short term basis.
     * @param   longTermShares          The number shares sold from the long term basis.
     * @param   shortTermAvailShares    (Any value other then -1 means) The number of shares held short term
     * @param   longTermAvailShares     (Any value other then -1 means) The number of shares held long term
     * @param   messageKey              On an error, the message code to flag the exception
     */
    constructor (txn : SplitTxn?, basis : Long, shortTermBasis : Long, longTermBasis : Long,
            shortTermShares : Long, longTermShares : Long, shortTermAvailShares : Long, longTermAvailShares : Long,
            messageKey : String?) : this (
            null, null,
            null,
            shortTermShares + longTermShares,                // overall total
            shortTermShares, longTermShares,                 // short, long shares total
            // -1 when neither the short nor the long available shares are set
            if (shortTermAvailShares == -1L && longTermAvailShares == -1L) -1L else shortTermAvailShares + longTermAvailShares,
            shortTermAvailShares, longTermAvailShares,
            0, 0, 0,
            basis,                           // ** totSaleBasis - The basis cost of the total sale shares
            shortTermBasis, longTermBasis,
            0, 0, 0,
            true, true, false,
            txn, messageKey)


    /**
     * Create a capital gains tax result record with all the fields specified. The record is flagged as valid.
     *
     * @param   secAcct                         Sub-account of investment account containing the investment holdings.
     *                                          Refer to the property definitions for details on this name
     * @param   asOfDateInt                     DateUtil yyyymmdd format of this calculation was located for
     * @param   selectedDateRange               The DateRange object used to set the txn interval for the buy/sell transactions
     *
     * @param   totSaleShares                   Total number of shares sold in the specified period
     * @param   totSaleSharesShort              Total shares count (at sale date) that were held for a short term period.
     * @param   totSaleSharesLong               Total shares count (at sale date) that were held for a long term period.
     *
     * @param   totSaleSharesAvailable          Total number of shares available.
     * @param   totSaleSharesAvailableShort     Total number of short term shares available.
     * @param   totSaleSharesAvailableLong      Total number of long term shares available.
     *
     * @param   totSaleValue                    Total sale value.
     * @param   totSaleValueShort               Sale value of a short period (at sale date).
     * @param   totSaleValueLong                Sale value of a long period (at sale date).
     *
     * @param   totSaleBasis                    Total sale basis cost of the sale specified period shares. ** Required. Positive value.
     * @param   totSaleBasisShort               The total basis cost of the short term specified period shares.
     * @param   totSaleBasisLong                The total basis cost of the long term specified period shares.
     *
     * @param   totSaleGains                    The total short and long gains dollar total. Positive value means positive gains, negative value means loss for the specified period/criteria
     * @param   totSaleGainsShort               The short gains dollar total. Positive value means positive gains, negative value means loss for the specified period/criteria
     * @param   totSaleGainsLong                The long  gains dollar total. Positive value means positive gains, negative value means loss for the specified period/criteria
     *
     * @param   messageKey                      On an error this is the message code to flag the exception
     */
    constructor(secAcct: Account,
            asOfDateInt: Int?,
            selectedDateRange : DateRange?,

            totSaleShares : Long, totSaleSharesShort : Long, totSaleSharesLong : Long,
            totSaleSharesAvailable : Long, totSaleSharesAvailableShort : Long, totSaleSharesAvailableLong : Long,
            totSaleValue : Long, totSaleValueShort : Long, totSaleValueLong : Long,
            totSaleBasis : Long, totSaleBasisShort : Long, totSaleBasisLong : Long,
            totSaleGains : Long, totSaleGainsShort : Long, totSaleGainsLong : Long,
            messageKey : String?
    ) : this (
            null,
            secAcct,
            asOfDateInt,
            selectedDateRange,

            totSaleShares, totSaleSharesShort, totSaleSharesLong,
            totSaleSharesAvailable, totSaleSharesAvailableShort, totSaleSharesAvailableLong,

            totSaleValue, totSaleValueShort, totSaleValueLong,
            totSaleBasis, totSaleBasisShort, totSaleBasisLong,

            totSaleGains, totSaleGainsShort, totSaleGainsLong,
            messageKey
    )

    /**
     * Create a capital gains tax result record with all the fields specified. The record is flagged as valid.
     *
     * @param   txn                             The Pelnovia transaction used to provide what is known about the transactions/shares sale available. Null means only reporting from the sale txn itself.
     * @param   secAcct                         Sub-account of investment account containing the investment holdings.
     *                                          Refer to the property definitions for details on this name
     * @param   asOfDateInt                     DateUtil yyyymmdd format of this calculation was located for
     * @param   selectedDateRange               The DateRange object used to set the txn interval for the buy/sell transactions
     *
     * @param   totSaleShares                   Total number of shares sold in the specified period
     * @param   totSaleSharesShort              Total shares count (at sale date) that were held for a short term period.
     * @param   totSaleSharesLong               Total shares count (at sale date) that were held for a long term period.
     *
     * @param   totSaleSharesAvailable          Total number of shares available.
     * @param   totSaleSharesAvailableShort     Total number of short term shares available.
     * @param   totSaleSharesAvailableLong      Total number of long term shares available.
     *
     * @param   totSaleValue                    Total sale value.
     * @param   totSaleValueShort               Sale value of a short period (at sale date).
     * @param   totSaleValueLong                Sale value of a long period (at sale date).
     *
     * @param   totSaleBasis                    Total sale basis cost of the sale specified period shares. ** Required. Positive value.
     * @param   totSaleBasisShort               The total basis cost of the short term specified period shares.
     * @param   totSaleBasisLong                The total basis cost of the long term specified period shares.
     *
     * @param   totSaleGains                    The total short and long gains dollar total. Positive value means positive gains, negative value means loss for the specified period/criteria
     * @param   totSaleGainsShort               The short gains dollar total. Positive value means positive gains, negative value means loss for the specified period/criteria
     * @param   totSaleGainsLong                The long  gains dollar total. Positive value means positive gains, negative value means loss for the specified period/criteria
     *
     * @param   messageKey                      On an error this is the message code to flag the exception
     */
    constructor(txn : SplitTxn?,
            secAcct: Account,
            asOfDateInt: Int?,
            selectedDateRange: DateRange?,

            totSaleShares : Long, totSaleSharesShort : Long, totSaleSharesLong : Long,
            totSaleSharesAvailable : Long, totSaleSharesAvailableShort : Long, totSaleSharesAvailableLong : Long,
            totSaleValue : Long, totSaleValueShort : Long, totSaleValueLong : Long,
            totSaleBasis : Long, totSaleBasisShort : Long, totSaleBasisLong : Long,
            totSaleGains : Long, totSaleGainsShort : Long, totSaleGainsLong : Long,
            messageKey : String?
    ) : this (
            secAcct,
            asOfDateInt,
            selectedDateRange,

            totSaleShares, totSaleSharesShort, totSaleSharesLong,
            totSaleSharesAvailable, totSaleSharesAvailableShort, totSaleSharesAvailableLong,

            totSaleValue, totSaleValueShort, totSaleValueLong,
            totSaleBasis, totSaleBasisShort, totSaleBasisLong,

            totSaleGains, totSaleGainsShort, totSaleGainsLong,
            true,               // isValid
            false,              // isSimpleResult
            true,               // isCompleteResult
            txn,
            messageKey
    )


    /**
     * Base constructor that populates all the fields of a capital gains tax result record.
     *
     * @param secAcct                       Sub-account of investment account containing
     *                                          the investment txn/holdings. Refer to the property definitions for details on this name
     * @param asOfDateInt                   DateUtil yyyymmdd format of this calculation was located for
     * @param selectedDateRange             The DateRange object used to set the date interval for the buy/sell transactions
     *
     *
     * @param totSaleShares                 Total number of shares sold.
     * @param totSaleSharesShort            Total shares count (at sale date) that were held for a short term period.
     * @param totSaleSharesLong             Total shares count (at sale date) that were held for a long term period.
     *
     * @param totSaleSharesAvailable        Total number of shares available.
     * @param totSaleSharesAvailableShort   Total number of short term shares available.
     * @param totSaleSharesAvailableLong    Total number of long term shares available.
     *
     * @param totSaleValue                  Total sale value.
     * @param totSaleValueShort             Sale value of a short period (at sale date).
     * @param totSaleValueLong              Sale value of a long period (at sale date).
     *
     * @param totSaleBasis                  Total sale basis cost of the sale. ** Required. Positive value.
     * @param totSaleBasisShort             The total basis cost of the short term shares.
     * @param totSaleBasisLong              The total basis cost of the long term shares.
     *
     * @param totSaleGains                  The total short and long gains dollar total. Positive value means positive gains, negative value means loss
     * @param totSaleGainsShort             The short gains dollar total. Positive value means positive gains, negative value means loss
     * @param totSaleGainsLong              The long  gains dollar total. Positive value means positive gains, negative value means loss
     *
     * @param isValid                       Result considered valid.
     * @param isSimpleResult                Details are based upon the available splits details.
     * @param isCompleteResult              Has full details from the Sale Transaction.
     * @param txn                           The transaction used to build this record (or null)
     * @param errorMessageKey               The key or error message for an error detail on the capital gains result
     * @param useTaxDate                    Use txn tax dates instead of txn dates.
     * @param selectSalesByTaxDate          Use tax dates for the month/period bounding when partition sales
     *
     */
    @JvmOverloads
    constructor(secAcct: Account?,
            asOfDateInt: Int?,
            selectedDateRange: DateRange?,

            totSaleShares : Long, totSaleSharesShort : Long, totSaleSharesLong : Long,
            totSaleSharesAvailable : Long, totSaleSharesAvailableShort : Long, totSaleSharesAvailableLong : Long,
            totSaleValue : Long, totSaleValueShort : Long, totSaleValueLong : Long,
            totSaleBasis : Long, totSaleBasisShort : Long, totSaleBasisLong : Long,
            totSaleGains : Long, totSaleGainsShort : Long, totSaleGainsLong : Long,
            isValid : Boolean, isSimpleResult : Boolean, isCompleteResult : Boolean,
            txn: SplitTxn?,
            errorMessageKey: String?,

            useTaxDate : Boolean = false,
            selectSalesByTaxDate : Boolean = false) {

        // This is the only constructor that does not delegate to another, so it is the one place
        // every property gets its value. A new val must be assigned here as well, or the class
        // will not compile. Every other constructor ends up here, which is how each kind of result
        // gets its fixed set of flags.
        this.txn = txn

        this.isValid = isValid
        this.isSimpleResult = isSimpleResult
        this.isCompleteResult = isCompleteResult

        this.secAcct                         = secAcct
        this.asOfDateInt                     = asOfDateInt
        // Both the date range and asOfDateInt are null in the error and basis-only results; only
        // the full-detail constructors can supply them.
        this.selectedDateRange              = selectedDateRange

        this.totSaleShares                  = totSaleShares
        this.totSaleSharesShort             = totSaleSharesShort
        this.totSaleSharesLong              = totSaleSharesLong
        this.totSaleSharesAvailable         = totSaleSharesAvailable
        this.totSaleSharesAvailableShort    = totSaleSharesAvailableShort
        this.totSaleSharesAvailableLong     = totSaleSharesAvailableLong

        this.totSaleValue                   = totSaleValue
        this.totSaleValueShort              = totSaleValueShort
        this.totSaleValueLong               = totSaleValueLong

        this.totSaleBasis                   = totSaleBasis
        this.totSaleBasisShort              = totSaleBasisShort
        this.totSaleBasisLong               = totSaleBasisLong

        this.totSaleGains                   = totSaleGains
        this.totSaleGainsShort              = totSaleGainsShort
        this.totSaleGainsLong               = totSaleGainsLong

        this.errorMessageKey                = errorMessageKey
        this.useTaxDate                     = useTaxDate
        this.selectSalesByTaxDate           = selectSalesByTaxDate           // If time bounded by tax date.
    }


    /**
     * Shares are scaled with the security account's currency, while value, basis and gains use the
     * parent investment account's currency, matching the class rule. When secAcct, its parent or a
     * currency is null, each affected amount prints as 0 rather than its stored value, even a
     * nonzero basis.
     */
    override fun toString() : String {

        val secCurr = this.secAcct?.currencyType
        val investCurr = this.secAcct?.getParentAccount()?.currencyType

        val strTxt = "CapitalGainResult: asof: " + this.asOfDateInt + ", dateRange: '" + this.selectedDateRange + "' " +
                "totSaleShares:          " + (secCurr?.getDoubleValue(totSaleShares) ?: 0L) +
                "          (short: " + (secCurr?.getDoubleValue(totSaleSharesShort) ?: 0L) + ",          long: " + (secCurr?.getDoubleValue(totSaleSharesLong) ?: 0L) + "), " +
                "totSaleSharesAvailable: " + (secCurr?.getDoubleValue(totSaleSharesAvailable) ?: 0L) + " (short: " + (secCurr?.getDoubleValue(totSaleSharesAvailableShort) ?: 0L) + ", long: " + (secCurr?.getDoubleValue(totSaleSharesAvailableLong) ?: 0L) + "), " +
                "totSaleValue:           " + (investCurr?.getDoubleValue(totSaleValue) ?: 0L)+ "        (short: " + (investCurr?.getDoubleValue(totSaleValueShort) ?: 0L) + ",        long: " + (investCurr?.getDoubleValue(totSaleValueLong) ?: 0L) + "), " +
                "totSaleBasis:           " + (investCurr?.getDoubleValue(totSaleBasis) ?: 0L) + "        (short: " + (investCurr?.getDoubleValue(totSaleBasisShort) ?: 0L) + ",        long: " + (investCurr?.getDoubleValue(totSaleBasisLong) ?: 0L) + "), " +
                "totSaleGains:           " + (investCurr?.getDoubleValue(totSaleGains) ?: 0L) + "        (short: " + (investCurr?.getDoubleValue(totSaleGainsShort) ?: 0L) + ",        long: " + (investCurr?.getDoubleValue(totSaleGainsLong) ?: 0L) + ")" +
                " - isSimpleResult: " + this.isSimpleResult + " + isCompleteResult: " + this.isCompleteResult + " - useTaxDate: " + this.useTaxDate +
                ", selectSalesByTaxDate: " + this.selectSalesByTaxDate + " - " + (if (this.isValid) "isValid" else "INVALID") + " - secAcct: '" + this.secAcct + "' - error/message Key: " + this.errorMessageKey

        return strTxt
    }
}
