/*
 * Checks the words printed for an amount on a check, with the amount given in the currency's
 * smallest units. A two-decimal dollar and a zero-decimal yen decide whether a fraction follows
 * the words.
 */
package com.pelnovia.apps.md.view.resources;

import static org.junit.Assert.*;

import org.junit.Test;

import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;

/** The amount written out on a printed check (Resources.convertNumberToText). */
public class AmountInWordsTest {
  private final Resources res = new Resources();
  private final CurrencyTable table = new CurrencyTable();
  private final CurrencyType usd = new CurrencyType(-1, "USD", "US Dollar", 1.0, 2, "$", "", "USD", 20000101, CurrencyType.CURRTYPE_CURRENCY, table);
  private final CurrencyType jpy = new CurrencyType(-1, "JPY", "Yen", 150, 0, "", "", "JPY", 20000101, CurrencyType.CURRTYPE_CURRENCY, table);

  @Test
  public void wholeUnitsInWordsAndCentsAsAFraction() {
    // 123456 cents is 1234 dollars and 56 cents. Cents are always shown as a two-digit fraction,
    // so 5 cents reads 05/100.
    assertEquals("One thousand two hundred thirty-four and 56/100", res.convertNumberToText(123456, usd));
    assertEquals("Zero and 05/100", res.convertNumberToText(5, usd));
    assertEquals("Nineteen and 00/100", res.convertNumberToText(1900, usd));
    assertEquals("Forty and 10/100", res.convertNumberToText(4010, usd));
  }

  @Test
  public void magnitudesSkipEmptyGroups() {
    assertEquals("Two million five hundred thousand seven and 00/100", res.convertNumberToText(250000700L, usd));
    // 100000000000 cents is one billion dollars; the empty million, thousand and unit groups are
    // left out.
    assertEquals("One billion and 00/100", res.convertNumberToText(100000000000L, usd));
    assertEquals("Three hundred twelve", res.convertNumberToText(312, jpy));       // no decimals, no fraction
    // 10^17 cents yields an empty string.
    assertEquals("", res.convertNumberToText(1000000000000000L * 100, usd));      // too big to write out
  }

  @Test
  public void italianSeventeenIsSpelledRight() {
    String text = new Resources_it().convertNumberToText(11700, usd);
    assertTrue(text, text.startsWith("Centodiciassette "));
  }
}
