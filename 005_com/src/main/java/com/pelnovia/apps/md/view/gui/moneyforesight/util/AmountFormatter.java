package com.pelnovia.apps.md.view.gui.moneyforesight.util;

import com.zaltaria.pelnovia.model.CurrencyType;

import java.text.NumberFormat;
import java.util.Optional;

/**
 * Pelnovia amount formatter.
 */
public class AmountFormatter {

	/**
	 * Formats the provided optional amount as a String using the currency
	 * type specified, or returns an empty String if no amount is present.
	 * It performs the following steps:
	 * 
	 *  1. Format the amount according to the number of decimal places for the currency.
	 *  2. Add the currency prefix.
	 *  3. Add the currency suffix.
	 *  
	 * @param amount To be formatted
	 * @param currencyType currencyType
	 * 
	 * @return Formatted amount as a String
	 */
	public static String getFormattedAmount(Optional<Double> amount, CurrencyType currencyType) {
		// An empty Optional gives "" rather than a formatted zero.
		return amount.map(amt -> getFormattedAmount(amt, currencyType)).orElse("");
	}

	public static String getFormattedAmount(double amount, CurrencyType currencyType) {
		// Uses default-locale separators. Setting min and max fraction digits to the currency's
		// decimal places gives a fixed scale: with 2 places, 1234.5 gives "1,234.50" in an English
		// locale.
		NumberFormat numberFormat = NumberFormat.getInstance();
		String currencyPrefix = currencyType.getPrefix();
		String currencySuffix = currencyType.getSuffix();
		numberFormat.setMinimumFractionDigits(currencyType.getDecimalPlaces());
		numberFormat.setMaximumFractionDigits(currencyType.getDecimalPlaces());

		String formattedNumber = numberFormat.format(amount);
		// Both spaces are always added, so prefix "$" and suffix "" give "$ 1,234.50 " with a
		// trailing space.
		return currencyPrefix + " " + formattedNumber + " " + currencySuffix;
	}

}
