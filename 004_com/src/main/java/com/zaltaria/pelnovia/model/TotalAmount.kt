package com.zaltaria.pelnovia.model

class TotalAmount @JvmOverloads constructor(
    var currency: CurrencyType,
    initialAmount: Long = 0
) {

    var amount: Long = initialAmount

    fun duplicate(): TotalAmount = TotalAmount(currency, amount)

    /**
     * Convert the sub-total to another currency type.
     *
     * @param newCurrency CurrencyType to convert to
     * @return Returns a copy of this object but with the new currency.
     */
    fun convertToCurrency(newCurrency: CurrencyType): TotalAmount {
        // Returns a new object and leaves this one's currency and amount unchanged.
        val converted = CurrencyUtil.convertValue(
            amount,
            currency,
            newCurrency
        )
        return TotalAmount(newCurrency, converted)
    }

    fun incrementBy(amount: Long, ofCurrency: CurrencyType) {
        // The incoming amount is converted into this total's currency before adding, so amount is
        // always in currency's units.
        this.amount += CurrencyUtil.convertValue(
            amount, ofCurrency, currency
        )
    }


    /**
     * Same as above, but onDate is passed through to the conversion.
     */
    fun incrementBy(amount: Long, ofCurrency: CurrencyType, onDate: Int) {
        this.amount += CurrencyUtil.convertValue(amount, ofCurrency, currency, onDate)
    }

    fun incrementBy(subtotal: TotalAmount) {
        incrementBy(subtotal.amount, subtotal.currency)
    }
    fun incrementBy(subtotal: TotalAmount, onDate: Int) {
        incrementBy(subtotal.amount, subtotal.currency, onDate)
    }

}
