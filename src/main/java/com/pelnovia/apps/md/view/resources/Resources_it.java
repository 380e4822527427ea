/*
 * Spells a currency amount, given as a long count of the currency's smallest unit, as Italian
 * words. convertNumberToText splits the amount into whole and decimal parts using the currency's
 * decimal places and hands the whole part to wholeNumberToText. wholeNumberToText peels off
 * billion, million and thousand groups recursively, and smallNumberToText words each group below
 * 1000 from the lookup tables. The decimal part is appended as digits, and the first letter of the
 * result is upper-cased.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.StringUtils;

public class Resources_it extends Resources {

  public Resources_it()  {
    super("/com/pelnovia/apps/md/view/resources/it_IT.dict");
  }
  
  /**
   * Indexed by the hundreds digit; the word is glued directly to the rest, so 234 gives duecento
   * followed by trentaquattro with no space.
   */
  private String[] hundredsDigitText = { "zerocento", "cento", "duecento", "trecento", "quattrocento", "cinquecento", "seicento", "settecento", "ottocento", "novecento" };
  /**
   * Indexed directly by any value from 0 to 99, so smallNumberToText never has to compose tens and
   * units.
   */
  private String[] belowHundredText = 
        { "zero ", "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto", "nove",
           "dieci", "undici", "dodici", "tredici", "quattordici", "quindici", "sedici", "diciassette", "diciotto", "diciannove",
           "venti", "ventuno", "ventidue", "ventitrè", "ventiquattro", "venticinque", "ventisei", "ventisette", "ventotto","ventinove",
           "trenta", "trentuno", "trentadue", "trentatrè", "trentaquattro", "trentacinque", "trentasei", "trentasette", "trentotto", "trentanove",
           "quaranta", "quarantuno", "quarantadue", "quarantatrè", "quarantaquattro", "quarantacinque", "quarantasei", "quarantasette", "quarantotto", "quarantanove",
           "cinquanta", "cinquantuno", "cinquantadue", "cinquantatrè", "cinquantaquattro", "cinquantacinque", "cinquantasei", "cinquantasette", "cinquantotto", "cinquantanove",
           "sessanta", "sessantuno", "sessantadue", "sessantatrè", "sessantaquattro", "sessantacinque", "sessantasei", "sessantasette", "sessantotto", "sessantanove",
           "settanta", "settantuno", "settantadue", "settantatrè", "settantaquattro", "settantacinque", "settantasei", "settantasette", "settantotto", "settantanove",
           "ottanta", "ottantuno", "ottantadue", "ottantatrè", "ottantaquattro", "ottantacinque", "ottantasei", "ottantasette", "ottantotto", "ottantanove",
           "novanta", "novantuno", "novantadue", "novantatrè", "novantaquattro", "novantacinque", "novantasei", "novantasette", "novantotto", "novantanove" };
           
  private String AND_TEXT = " e ";
  /**
   * Indexed by the magnitude constants below; entry 0 is a space, which the final trim in
   * convertNumberToText removes at the end.
   */
  private String[] magnitudes = {" ", "mila", "milioni", "miliardi", "trillion"};   
  /**
   * Used instead of count plus suffix when a group is exactly 1, so 1000 becomes mille rather than
   * uno plus mila.
   */
  private String[] onesMagnitudes = {"uno", "mille", "unmilione", "unmiliardo", "untrillion"};
  private static final byte NONE = 0;
  private static final byte THOUSAND = 1;
  private static final byte MILLION = 2;
  private static final byte BILLION = 3;
  private static final byte TRILLION = 4;
  
  /**
   * value is in minor units. With 2 decimal places the divisor is 100, so 123456 splits into 56
   * and 1234. With 0 decimal places the divisor is 1, the decimal part is 0 and no fraction text
   * is added.
   */
  public String convertNumberToText(long value, CurrencyType currency) {
    int currencyDecimals = currency.getDecimalPlaces();
    boolean eurOnly = "EUR".equals(currency.getIDString());
    long decimalPortion = value % Math.round(Math.pow(10.0, currencyDecimals));
    long wholeNumberPortion = (value-decimalPortion) / Math.round(Math.pow(10.0, currencyDecimals));
    // Whole parts of 10^12 or more produce an empty string instead of words.
    if (wholeNumberPortion >= 1000000000000l) {
      return ""; // too big
    }
    String decimalText = "";
    // EUR shows only " / " and the zero-filled decimal digits; other currencies with decimals get
    // " e ", the digits and a denominator, e.g. 56/100.
    if (eurOnly) {
    	decimalText = " / "+StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0');
    } else if (currencyDecimals>0) {
      decimalText = AND_TEXT+StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0')+"/"+Math.round(Math.pow(10.0, currencyDecimals));
    }
    // trim strips the trailing space left by magnitudes[0] before the first character is
    // upper-cased.
    String strVal = new StringBuffer().append(wholeNumberToText(wholeNumberPortion, true)).append(decimalText).toString().trim();
    if (strVal.length()>0)
   		return new StringBuffer().append(strVal.substring(0,1).toUpperCase()).append(strVal.substring(1)).toString();
    return strVal;
  }

  /**
   * capitalize only matters for zero. The top-level call words 0 as zero, while a recursive call
   * on a zero remainder returns empty, so 1000000 gives unmilione with nothing after it.
   */
  private String wholeNumberToText(long number, boolean capitalize) {
    if (number >= 1000000000000l) {
      return new StringBuffer().append(smallNumberToText(true, (number/1000000000000l), TRILLION)).append(wholeNumberToText(number % 1000000000000l, false)).toString();
    }
    else if (number >= 1000000000) {
      return new StringBuffer().append(smallNumberToText(true, (number/1000000000), BILLION)).append(wholeNumberToText(number % 1000000000, false)).toString();
    }
    else if (number >= 1000000) {
      return new StringBuffer().append(smallNumberToText(true, (number/1000000), MILLION)).append(wholeNumberToText(number % 1000000, false)).toString();
    }
    else if (number >= 1000) {
      return new StringBuffer().append(smallNumberToText(true, (number/1000), THOUSAND)).append(wholeNumberToText(number % 1000, false)).toString();
    }
    else {
      if (number==0)
        return capitalize?"zero":"";
      return smallNumberToText(true, number, NONE);
    }
  }
  
  /**
   * atStart is true for a group's leading call and appends the magnitude suffix. The inner call
   * for the last two digits passes false, so no suffix is added there. Example: 2 with THOUSAND
   * gives due plus mila, which is duemila.
   */
  private String smallNumberToText(boolean atStart, long num, byte mag) {
    String startTxt = "";
    if (num==0)
      return "";
    if (num >= 1000) {
      startTxt = "*******";
    } else if (num >= 100) {
      startTxt = new StringBuffer().append(hundredsDigitText[(int)(num/100)]).append(smallNumberToText(false, (num % 100), NONE)).toString();
    } else {
      // A lone 1 in front of a magnitude takes the combined word, e.g. 1 with MILLION gives
      // unmilione; with NONE it falls through to uno.
      if (atStart && (num==1) && mag != 0) {
        return onesMagnitudes[mag];
      }
      startTxt = belowHundredText[(int)num];
    }
    return atStart?new StringBuffer().append(startTxt).append(magnitudes[mag]).toString():startTxt;
  }

}
