/*
 * Spells a minor-unit currency amount as Brazilian Portuguese words. convertNumberToText separates
 * the decimal part. wholeNumberToText splits off trillion, billion, million and thousand groups,
 * and smallNumberToText words each group below 1000, linking hundreds, tens and units with e.
 * Groups of a million or more are separated from a non-empty remainder by a comma, while the
 * thousands group runs straight into its remainder.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.StringUtils;

public class Resources_pt_BR extends Resources {

  public Resources_pt_BR()  {
    super("/com/pelnovia/apps/md/view/resources/pt_BR.dict");
  }
  
  private String[] digitText = { "zero ", "um ", "dois ", "três ", "quatro ", "cinco ", "seis ", "sete ", "oito ", "nove ", "dez ", "onze ", "doze ", "treze ", "quatorze ", "quinze ", "dezesseis ", "dezessete ", "dezoito ", "dezenove " };
  private String[] tensDigitText = { "zero", "dez ", "vinte ", "trinta ", "quarenta ", "cinqüenta ", "sessenta ", "setenta ", "oitenta ", "noventa " };
  private String[] tensOneDigitText = { "um ", "onze ", "vinte e um ", "trinta e um ", "quarenta e um ", "cinqüenta e um ", "sessenta e um ", "setenta e um ", "oitenta e um ", "noventa e um " };
  private String[] hundredsDigitText = { "zero cem ", "cento ", "duzentos ", "trezentos ", "quatrocentos ", "quinhentos ", "seiscentos ", "setecentos ", "oitocentos ", "novecentos " };
  private String[] magnitudes = {"", "mil ", "milhões ", "bilhões ", "trilhões "};
  private String[] onesMagnitudes = {"um ", "um mil ", "um milhão ", "um bilhão ", "um trilhão "};
  
  private static final String AND_TEXT = "e ";
  private static final byte NONE = 0;
  private static final byte THOUSAND = 1;
  private static final byte MILLION = 2;
  private static final byte BILLION = 3;
  private static final byte TRILLION = 4;
  
  public String convertNumberToText(long value, CurrencyType currency) {
    int currencyDecimals = currency.getDecimalPlaces();
    boolean eurOnly = "EUR".equals(currency.getIDString());
    long decimalPortion = value % Math.round(Math.pow(10.0, currencyDecimals));
    long wholeNumberPortion = (value-decimalPortion) / Math.round(Math.pow(10.0, currencyDecimals));
    // Whole parts of 10^15 or more produce an empty string.
    if (wholeNumberPortion >= 1000000000000000l) {
      return ""; // too big
    }
    // The whole-number words are trimmed and given one trailing space, so the decimal text follows
    // after a single gap; a zero whole part reads as zero.
    String dollarText = new StringBuffer().append(wholeNumberToText(wholeNumberPortion, true).trim()).append(" ").toString();
    String decimalText = "";
    if (eurOnly) {
    	decimalText = " / "+StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0');
    } else if (currencyDecimals>0) {
      // Non-EUR decimals are just the fraction, e.g. 56/100, with no joining word.
      decimalText = StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0')+"/"+Math.round(Math.pow(10.0, currencyDecimals));
    }
    String strVal = new StringBuffer().append(dollarText).append(decimalText).toString().trim();
    if (strVal.length()>0)
   		return new StringBuffer().append(strVal.substring(0,1).toUpperCase()).append(strVal.substring(1)).toString();
    return strVal;
  }

  /**
   * Example for 2000500: the million group gives dois milhões and the remainder gives quinhentos,
   * so the result is dois milhões, quinhentos. A zero remainder returns the group alone, still
   * with its trailing space.
   */
  private String wholeNumberToText(long number, boolean capitalize) {
    if (number >= 1000000000000l) {
      String first = smallNumberToText(true, (number/1000000000000l), TRILLION);
      String second = wholeNumberToText(number % 1000000000000l, false);
      if (second.length()>0)
        return new StringBuffer().append(first.trim()).append(", ").append(second).toString();
      return first;
    }
    else if (number >= 1000000000) {
      String first = smallNumberToText(true, (number/1000000000), BILLION);
      String second = wholeNumberToText(number % 1000000000, false);
      if (second.length()>0)
        return new StringBuffer().append(first.trim()).append(", ").append(second).toString();
      return first;
    }
    else if (number >= 1000000) {
      String first = smallNumberToText(true, (number/1000000), MILLION);
      String second = wholeNumberToText(number % 1000000, false);
      if (second.length()>0)
        return new StringBuffer().append(first.trim()).append(", ").append(second).toString();
      return first;
    }
    else if (number >= 1000) {
      String first = smallNumberToText(true, (number/1000), THOUSAND);
      String second = wholeNumberToText(number % 1000, false);
      // Thousands get no comma: 1500 gives um mil followed directly by quinhentos.
      return new StringBuffer().append(first).append(second).toString();
    }
    else {
      if (number==0)
        return capitalize?"zero":"";
      return smallNumberToText(true, number, NONE);
    }
  }
  
  private String smallNumberToText(boolean atStart, long num, byte mag) {
    if (num==0)
      return "";
    if (num >= 1000) {
      return "Way Too Much";
    }
    long origNumber = num;
    String text = "";
    // e is inserted only when the remainder is non-zero. For example, 125 gives cento e vinte e
    // cinco, while 100 gives just cento.
    if (num >= 100) {
      text = hundredsDigitText[(int) (num/100)];
      String second = smallNumberToText(false, (num % 100), NONE);
      if (second.length()>0)
        text = new StringBuffer().append(text).append("e ").append(second).toString();
    } else if (num >= 20) {
      text = tensDigitText[(int) (num/10)];
      String second = smallNumberToText(false, (num % 10), NONE);
      if (second.length()>0)
        text = new StringBuffer().append(text).append("e ").append(second).toString();
    } else {
      // A lone 1 before a magnitude returns the combined word, e.g. um milhão, without adding a
      // suffix.
      if (atStart && (num==1) && mag != 0) {
        return onesMagnitudes[mag];
      }
      text = digitText[(int) num];
    }
    // Only a group's leading call adds the magnitude word; the inner calls for the remainders pass
    // false.
    if (atStart) {
      text = new StringBuffer().append(text).append(magnitudes[mag]).toString();
    }
    return text;
  }

}
