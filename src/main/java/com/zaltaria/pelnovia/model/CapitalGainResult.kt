package com.zaltaria.pelnovia.model

/**
 *
 * A CapitalGainResult object represents the outcome of a capital gains calculation.
 * It summarizes the basis and shares in terms of short and long term holdings,
 * and any error message about the calculation.
 *
 */
class CapitalGainResult private constructor(
        val basis: Long,
        val shortTermBasis: Long,
        val longTermBasis: Long,
        val shortTermShares: Long,
        val longTermShares: Long,
        val shortTermAvailableShares: Long,
        val longTermAvailableShares: Long,
        val isValid: Boolean,
        /**
         * The message key or pass-through string specific to the error condition that caused the calculation
         * to fail.
         */
        val errorMessageKey: String?) {

    /**
     * Results built here always report isValid true, even if errorKey is non-null.
     */
    internal constructor(
            basis: Long,
            shortTermBasis: Long,
            longTermBasis: Long,
            shortTermShares: Long,
            longTermShares: Long,
            shortTermAvailShares: Long,
            longTermAvailShares: Long,
            errorKey: String?
    ) : this(basis, shortTermBasis, longTermBasis, shortTermShares, longTermShares,
            shortTermAvailShares, longTermAvailShares, true, errorKey)

    override fun toString(): String {
        return StringBuilder()
                .append("basis:").append(basis)
                .append(";shortBasis:").append(shortTermBasis)
                .append(";longBasis:").append(longTermBasis)
                .append(";shortShares:").append(shortTermShares)
                .append(";longShares:").append(longTermShares)
                .append(";shortAvail:").append(shortTermAvailableShares)
                .append(";longAvail:").append(longTermAvailableShares)
                .append(";valid:").append(isValid)
                .append(";errkey:").append(errorMessageKey)
                .toString()
    }

    /**
     * A failed calculation reports zero for every amount and isValid false.
     */
    internal constructor(errorKey: String) : this(0, 0, 0, 0, 0, 0, 0, false, errorKey)
}
