package com.pelnovia.apps.md.model;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The conversion rules behind cross-currency transfers, Translate Currencies and the reports:
 * rates are kept against the base currency, cross rates go through it, decimal places differ per
 * currency, and a dated conversion takes the rate history in effect on that date.
 */
public class CurrencyConversionTest {
  private CurrencyType usd, eur, jpy;

  @Before
  public void makeTable() {
    CurrencyTable table = new CurrencyTable();
    usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101, CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(usd);
    table.setBaseType(usd);
    eur = new CurrencyType(-1, "EUR", "Euro", 0.9, 2, "", "", "EUR", 20000101, CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(eur);
    jpy = new CurrencyType(-1, "JPY", "Yen", 150, 0, "", "", "JPY", 20000101, CurrencyType.CURRTYPE_CURRENCY, table);
    table.addCurrencyType(jpy);
    jpy.setUserRate(150);                                                       // 1 USD = 150 JPY, as the currency window stores it
  }

  @Test
  public void currentRatesConvertBothWaysAndAcrossDecimalPlaces() {
    assertEquals(9000, CurrencyTable.convertValue(10000, usd, eur));          // 100.00 USD = 90.00 EUR
    assertEquals(10000, CurrencyTable.convertValue(9000, eur, usd));
    assertEquals(15000, CurrencyTable.convertValue(9000, eur, jpy));          // 90.00 EUR = 100 USD = 15000 JPY
    assertEquals(9000, CurrencyTable.convertValue(15000, jpy, eur));
    assertEquals(12345, CurrencyTable.convertValue(12345, eur, eur));
  }

  @Test
  public void anAmountTypedWithAnotherCurrencysCodeIsReadInThatCurrency() throws Exception {
    assertEquals(1000, com.pelnovia.util.StringUtils.parseCurrencyExpression("1500 JPY", '.', usd, usd.getTable()));  // 1500 JPY = 10.00 USD
  }

  @Test
  public void datedConversionUsesTheRateInEffectOnThatDate() {
    eur.setSnapshotInt(20260101, 0.8);
    eur.setSnapshotInt(20260201, 0.95);
    assertEquals(8000, CurrencyUtil.convertValue(10000, usd, eur, 20260115));
    assertEquals(9500, CurrencyUtil.convertValue(10000, usd, eur, 20260215));
    assertEquals(9000, CurrencyTable.convertValue(10000, usd, eur));          // the current rate is untouched

    // the Euro made the base (Set Base Currency): its own history is 1, dated conversions agree
    eur.getTable().setBaseType(eur);
    assertEquals(1.0, eur.getUserRateByDateInt(20260115), 1e-9);
    assertEquals(10000, CurrencyUtil.convertValue(10000, eur, eur, 20260115));
  }
}
