package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Utility methods for converting currency values */
public abstract class CurrencyUtil
{
  private static String defaultExchangeRateFileName = "/com/pelnovia/apps/md/model/exchange_rates";

  /** Get the exchange rate between the given currencies, at the specified date.
      Rate will be normalized according to the number of decimal places in each
      respective currency. */
  public static final double getRawRate(CurrencyType fromCurrency,
    CurrencyType toCurrency, int effectiveDate)
  {
    // The same object on both sides returns exactly 1, so no rate lookup happens and no rounding
    // is added.
    if (fromCurrency == toCurrency) return 1.0f;
    // The raw rates are divided to as over from; for example, a to-rate of 3 over a from-rate of 2
    // gives 1.5. A zero from-rate gives an infinite or NaN double, not an exception.
    return toCurrency.getRawRateByDateInt(effectiveDate)
      /fromCurrency.getRawRateByDateInt(effectiveDate);
  }

  /** Get the user exchange rate between the given currencies,
      at the specified date. */
  public static final double getUserRate(CurrencyType fromCurrency,
    CurrencyType toCurrency, int effectiveDate)
  {
    if (fromCurrency == toCurrency) return 1.0f;
    return toCurrency.getUserRateByDateInt(effectiveDate)
      /fromCurrency.getUserRateByDateInt(effectiveDate);
  }


  /** Get the raw rate between the given currencies as of today */
  public static final double getRawRate(CurrencyType fromCurrency,
    CurrencyType toCurrency)
  {
    if (fromCurrency == toCurrency) return 1.0f;
    return toCurrency.getRawRate()/fromCurrency.getRawRate();
  }
  
  /** Get the price of the given currency, where the relative value is priceFromCurr/(one base unit) */
  public static final double convertToBasePrice(double priceFromCurr, CurrencyType curr, int date) {
    return priceFromCurr * curr.getUserRateByDateInt(date);
  }


  /** Convert a user rate to a raw rate. */
  public static final double getRawRate(CurrencyType fromCurrency,
    CurrencyType toCurrency, double userRate)
  {
    // The factor is 10 raised to (from decimals minus to decimals); for example, going from 2
    // places to 0 places multiplies by 100.
    return userRate*Math.pow(10.0, fromCurrency.getDecimalPlaces()
                 - toCurrency.getDecimalPlaces());
  }

  /** Convert a raw rate to a user rate. */
  public static final double getUserRate(CurrencyType fromCurrency,
    CurrencyType toCurrency, double rawRate)
  {
    return rawRate*Math.pow(10.0, fromCurrency.getDecimalPlaces()
                 - toCurrency.getDecimalPlaces());
  }

  /** Get the price of one currency in another, according to raw rates. */
  public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency)
  {
    return getUserRate(fromCurrency, toCurrency, getRawRate(fromCurrency, toCurrency));
  }


  /** Convert the given value from one currency to another, at the current
      exchange rate. */
  public static final long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency)
  {
    // The same currency returns the value untouched, so the double product and Math.round are
    // skipped.
    return fromCurrency == toCurrency ? value : Math.round(value*getRawRate(fromCurrency, toCurrency));
  }

  /** Convert the given value from one currency to another, at the given
      user rate. */
  public static final long convertValue(long value, CurrencyType fromCurrency,
    CurrencyType toCurrency, double userRate)
  {
    int fromDec = fromCurrency.getDecimalPlaces();
    int toDec   = toCurrency.getDecimalPlaces();
    // For example, 1234 with 2 decimals at user rate 1.5 into a 0-decimal currency: 1234*1.5*0.01
    // = 18.51, which rounds to 19.
    return Math.round(value*userRate*Math.pow(10.0, toDec-fromDec));

  }

  /** Convert the given value from one currency to another, at the exchange
      rate which was in effect on the given date. */
  public static final long convertValue(long value, CurrencyType fromCurrency,
    CurrencyType toCurrency, int effectiveDate)
  {
    // There is no same-currency check here, but getRawRate then returns 1, so the value comes back
    // unchanged.
    return Math.round(value*getRawRate(fromCurrency, toCurrency, effectiveDate));
  }


  /** Convert the price of the first currency in terms of the second currency. */
  public static final double getSplitAdjustedRelativeUserPrice(CurrencyType curr1, CurrencyType curr2, int date)
  {
    double priceFromBase = curr1.adjustRateForSplitsInt(date,curr1.getUserRateByDateInt(date));
    // A zero price returns the fixed value 10000.0 instead of dividing by zero.
    if ( priceFromBase== 0)
      return 10000.0;
    // The base currency is taken to have price 1, so the result is just the reciprocal.
    if (curr2 == curr1.getTable().getBaseType())
      return 1 / priceFromBase;
    else
      return curr2.adjustRateForSplitsInt(date,curr2.getUserRateByDateInt(date))/priceFromBase;
  }

  /** This utility method returns a table of currencies and their
      current exchange rates.  This data is loaded from a resource
      file, and may not be current. */
  public static CurrencyTable createDefaultTable(String primaryCurrency)
  {
    CurrencyTable currencyTable = new CurrencyTable();
    BufferedReader in = null;
    String nameStr;
    String currencyCode;
    double rate;
    int numDecPlaces;
    String prefix;
    String suffix;

    try {
      // The leading slash resolves the path from the classpath root. If the resource is missing,
      // the failure is caught below and the table comes back empty.
      InputStream inStream = currencyTable.getClass().getResourceAsStream(defaultExchangeRateFileName);
      in = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
      CurrencyType baseType = null;
      String line;
      while((line = in.readLine()) != null) {
        // This runs before trim, so only a '#' in the first column marks a comment.
        if(line.startsWith("#")) continue; // treat lines starting with # as comments
        line = line.trim();
        if(line.length() < 3) continue;
        try {
          nameStr = StringUtils.fieldIndex(line, ',', 0);
          currencyCode = StringUtils.fieldIndex(line, ',', 1);
          // Field 2 is never read. The rate comes from field 3, and the decimal places, prefix and
          // suffix from fields 4 to 6.
          rate = Double.valueOf(StringUtils.fieldIndex(line, ',', 3)).doubleValue();
          numDecPlaces = (Integer.parseInt(StringUtils.fieldIndex(line, ',', 4)));
          prefix = StringUtils.fieldIndex(line, ',', 5);
          suffix = StringUtils.fieldIndex(line, ',', 6);
          CurrencyType ct = new CurrencyType(-1, currencyCode, nameStr,
                   rate, numDecPlaces, prefix, suffix, "",
                   Util.stripTimeFromDate(System.currentTimeMillis()),
                   0, currencyTable);

          // the first currency read becomes the base until the primary one is set below
          if(baseType == null) {
            currencyTable.setBaseType(ct);
            baseType = ct;
          }
          // The user rate starts equal to the rate read from the file.
          ct.setUserRate(rate);
          currencyTable.addCurrencyType(ct);

        }
        catch(Exception e) {
          // A line that fails to parse is skipped without notice, and reading goes on.
          continue;
        }
      }
      // An unknown or null primary code leaves the first currency read as the base.
      if (primaryCurrency != null)
      {
          CurrencyType primaryType = currencyTable.getCurrencyByIDString(primaryCurrency);
          if (primaryType != null)
              currencyTable.setBaseType(primaryType);
      }
      currencyTable.sortEntries();
    }
    catch(Exception e) {
      // Any read failure is only logged, and the table is returned with whatever was added so far.
      System.err.println("Error reading default currency table: "+e);
    }
    finally {
      if (in != null) {
        try { in.close(); } catch (IOException e) { }
      }
    }
    return currencyTable;
  }

  ///////////////////// UTILITY METHODS ///////////////////////

  public static final void sortCurrencyList(CurrencyType[] list)
  {
    // An empty array gives last = -1, so the sort does nothing.
    quicksortAscending(list, 0, list.length - 1);
  }

  static final void quicksortAscending(CurrencyType[] list, int first, int last)
  {
    if (first < last)
    {
      int piv_index = partitionAscending(list, first, last);
      quicksortAscending(list, first, piv_index - 1);
      // The right half starts at piv_index because partitionAscending returns the first index of
      // the upper part.
      quicksortAscending(list, piv_index, last);
    }
  }

  private static final int partitionAscending(CurrencyType[] list, int first, int last)
  {
    // The pivot is the middle element's name, compared ignoring case.
    String pivotIDStr = list[(first + last) / 2].getName();
    while (first <= last)
    {
      while (list[first].getName().compareToIgnoreCase(pivotIDStr) < 0) first++;
      while (list[last].getName().compareToIgnoreCase(pivotIDStr) > 0) last--;

      if (first <= last)
      {
        CurrencyType temp = list[first];
        list[first] = list[last];
        list[last] = temp;
        first++;
        last--;
      }
    }

    return first;
  }

}
