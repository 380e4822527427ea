/*
 * Holds a currency with a raw long amount and derives negated or converted copies.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil

data class CurrencyAmount(val currency: CurrencyType, val amount: Long) {

    fun getNegated(): CurrencyAmount {
        return CurrencyAmount(currency, -amount)
    }

    fun convertTo(destCurrency: CurrencyType, asOf: Int? = null): CurrencyAmount {
        // When no valid date comes back, the conversion runs without a date argument.
        val validYYYYMMDD = DateUtil.getValidYYYYMMDD(asOf)
        return if (validYYYYMMDD != null) {
            CurrencyAmount(destCurrency, CurrencyUtil.convertValue(amount, currency, destCurrency, validYYYYMMDD))
        } else {
            CurrencyAmount(destCurrency, CurrencyUtil.convertValue(amount, currency, destCurrency))
        }

    }
}
