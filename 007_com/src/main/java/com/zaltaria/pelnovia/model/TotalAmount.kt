package com.zaltaria.pelnovia.model

/**
 * Object used to store a currency, and an associated amount.  This is useful for building report, and
 * maintaining a total in a particular currency.
 */
class TotalAmount @JvmOverloads constructor(var currency: CurrencyType, var amount: Long = 0) {

    /**
     * The duplicate shares the same currency object; changing its amount leaves this one as it
     * was.
     */
    fun duplicate(): TotalAmount {
// return a new TotalAmount with the same amount
        return TotalAmount(currency, amount)
    }

    /**
     * @return a new TotalAmount object, whose currency is the given parameter, and whose value
     * is the amount of this object, converted to the given currency.  If this object is already in the
     * given currency, a new object will be returned with the same value.
     */
    fun convertToCurrency(newCurrency: CurrencyType): TotalAmount {
        // Conversion uses CurrencyUtil with no date, and the result is a Long.
        return TotalAmount(newCurrency, CurrencyUtil.convertValue(amount, currency, newCurrency))
    }

    fun convertToCurrency(newCurrency: CurrencyType, onDate: Int?): TotalAmount {
        // A null date falls back to the undated conversion.
        if (onDate == null) return TotalAmount(newCurrency, CurrencyUtil.convertValue(amount, currency, newCurrency))
        return TotalAmount(newCurrency, CurrencyUtil.convertValue(amount, currency, newCurrency, onDate))
    }

    /**
     * Increments the stored amount by the given amount, in the given currency.  The
     * amount will be converted to the stored currency before it is added.
     */
    fun incrementBy(amount: Long, ofCurrency: CurrencyType) {
        // Each increment is converted to a Long on its own. Summing many converted values can
        // therefore differ from converting their total once.
        this.amount += CurrencyUtil.convertValue(amount, ofCurrency, this.currency)
    }

    fun incrementBy(amount: Long, ofCurrency: CurrencyType, onDate: Int) {
        this.amount += CurrencyUtil.convertValue(amount, ofCurrency, this.currency, onDate)
    }

    /**
     * Increments the stored amount by the given TotalAmount object.  The
     * amount will be converted to the stored currency before it is added.
     */
    fun incrementBy(subtotal: TotalAmount) {
        // The subtotal's amount is converted into this currency first.
        incrementBy(subtotal.amount, subtotal.currency)
    }

    fun incrementBy(subtotal: TotalAmount, onDate: Int) {
        incrementBy(subtotal.amount, subtotal.currency, onDate)
    }

    override fun toString(): String {
        val outputStr = ("TotalAmount: amount: " + ((currency.getDoubleValue(amount)))
                + " currency: '" + (currency) + "' formatted: "
                + (currency.formatFancy(amount, '.')) + " (raw: " + (amount) + ")")
        return outputStr
    }

}
