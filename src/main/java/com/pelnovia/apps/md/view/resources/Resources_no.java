/*
 * Spells a minor-unit currency amount as Norwegian words. convertNumberToText separates the
 * decimal part, wholeNumberToText peels off trillion, billion, million and thousand groups, and
 * smallNumberToText words each group below 1000. Unlike the single Italian table, tens and units
 * are built from two arrays here. og joins the last two digits after a hundreds word.
 */
package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.StringUtils;

public class Resources_no extends Resources {

  public Resources_no()  {
    super("/com/pelnovia/apps/md/view/resources/no_NO.dict");
  }
  
  /**
   * Covers 0 to 19 and also supplies the unit word after a tens word; every entry ends with a
   * space so that words stay apart.
   */
  private String[] digitText =
      {" "
      ,"en "
      ,"to "
      ,"tre "
      ,"fire "
      ,"fem "
      ,"seks "
      ,"sju "
      ,"åtte "
      ,"ni "
      ,"ti "
      ,"elleve "
      ,"tolv "
      ,"tretten "
      ,"fjorten "
      ,"femten "
      ,"seksten "
      ,"sytten "
      ,"atten "
      ,"nitten "
      };
  /**
   * Indexed by the tens digit from 2 to 9 and followed directly by the unit word, so 21 gives tjue
   * plus en.
   */
  private String[] tensDigitText =
      {"zero "
      ,"ten "
      ,"tjue"
      ,"tretti"
      ,"førti"
      ,"femti"
      ,"seksti"
      ,"sytti"
      ,"åtti"
      ,"nitti"
      };
  private String[] hundredsDigitText =
      {"zero hundred "
      ,"ett hundre "
      ,"to hundre "
      ,"tre hundre "
      ,"fire hundre "
      ,"fem hundre "
      ,"seks hundre "
      ,"sju hundre "
      ,"åtte hundre "
      ,"ni hundre "
      };
  private String AND_TEXT = " ";
  private String[] magnitudes =
      {" "
      ,"tusen "
      ,"millioner "
      ,"milliard "
      ,"trilliard "
      };
  /**
   * Used instead of count plus suffix when a group is exactly 1, so 1000 gives ett tusen.
   */
  private String[] onesMagnitudes =
      {"one "
      ,"ett tusen "
      ,"en million "
      ,"ett milliard "
      ,"ett trilliard "
      };
  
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
    // The limit here is 10^15, so trillion groups from 1 to 999 are still worded.
    if (wholeNumberPortion >= 1000000000000000l) {
      return ""; // too big
    }
    String decimalText = "";
    if (eurOnly) {
    	decimalText = " / "+StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0');
    } else if (currencyDecimals>0) {
      // AND_TEXT is a single space, so non-EUR decimals such as 56/100 follow the words directly.
      decimalText = AND_TEXT+StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0')+"/"+Math.round(Math.pow(10.0, currencyDecimals));
    }
    String strVal = new StringBuffer().append(wholeNumberToText(wholeNumberPortion, true)).append(decimalText).toString().trim();
    if (strVal.length()>0)
   		return new StringBuffer().append(strVal.substring(0,1).toUpperCase()).append(strVal.substring(1)).toString();
    return strVal;
  }

  private String wholeNumberToText(long number, boolean capitalize) {
    if (number >= 1000000000000l) {
      return new StringBuffer().append(smallNumberToText(true, (number/1000000000000l), TRILLION)).append(wholeNumberToText(number % 1000000000000l, false)).toString();
    }
    else if (number >= 1000000000l) {
      return new StringBuffer().append(smallNumberToText(true, (number/1000000000l), BILLION)).append(wholeNumberToText(number % 1000000000l, false)).toString();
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
  
  private String smallNumberToText(boolean atStart, long num, byte mag) {
    String startTxt = "";
    if (num==0)
      return "";
    if (num >= 1000) {
      startTxt = "Way Too Much";
    } else if (num >= 100) {
      startTxt = new StringBuffer().append(hundredsDigitText[(int) (num/100)]).append(smallNumberToText(false, (num % 100), NONE)).toString();
    } else if (num >= 20) {
      // og is added only on the inner call after a hundreds word. For example, 121 gives ett
      // hundre og tjueen, while 21 on its own gives tjueen.
      startTxt = new StringBuffer().append(atStart?"":"og ").append(tensDigitText[(int) (num/10)]).append(digitText[(int) num % 10]).toString();
    } else {
      // A lone 1 before a magnitude takes the combined word from onesMagnitudes and skips the
      // suffix.
      if (atStart && (num==1) && mag != 0) {
        return onesMagnitudes[mag];
      }
      startTxt = new StringBuffer().append((atStart?"":"og ")).append(digitText[(int) num]).toString();
    }
    // magnitudes[0] is a space, so plain groups carry extra spacing that the final trim removes.
    return atStart?new StringBuffer().append(startTxt).append(magnitudes[mag]).toString():startTxt;
  }

}
