/*
 * Turns a double amount into display text by converting it to the currency's long value and
 * passing that to formatFancy with decimalChar, while an empty Optional gives an empty string.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.util

import com.pelnovia.apps.md.model.CurrencyType
import com.pelnovia.util.StringUtils

import java.text.NumberFormat
import java.util.Optional

object AmountFormatter
{
    @JvmStatic
    fun getFormattedAmount(amount: Optional<Double>, currencyType: CurrencyType): String
    {
        return amount.map { getFormattedAmount(it, currencyType) }.orElse("")
    }

    @JvmStatic
    fun getFormattedAmount(amount: Double, currencyType: CurrencyType): String
    {
        val longValue = currencyType.getLongValue(amount)
        return currencyType.formatFancy(longValue, decimalChar)
    }

    // Guessed once from the default locale's formatting of 1.1.
    var decimalChar = StringUtils.guessDecimalType(NumberFormat.getInstance().format(1.1))

}
