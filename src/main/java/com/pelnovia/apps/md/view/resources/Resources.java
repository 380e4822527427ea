package com.pelnovia.apps.md.view.resources;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The program's text, looked up by key. This base class is the English (US) set: its text comes
 * from MDStrings, whose field names are the keys. A subclass for another locale (Resources_xx, found
 * by ResourceBundle.getBundle) names a .dict file, a StreamTable of key = translated text, that is
 * read from the class path; a key that the file lacks, or a file that is missing, gives the English
 * text. The dictionary named by OVERRIDE_DICTIONARY (from the app's source.info) comes before both.
 * The .dict files of the locale classes are not part of this source tree, so until they are added
 * every locale shows the English text.
 */
public class Resources extends ResourceBundle {

  /** Class path resource of a dictionary whose entries replace the program's text, or null. */
  public static String OVERRIDE_DICTIONARY = null;

  /** the translations of the locale; empty for English */
  private final StreamTable dictionary = new StreamTable();
  /** the entries of OVERRIDE_DICTIONARY */
  private final StreamTable overrides = new StreamTable();
  private Locale locale = null;

  /** The English resources. */
  public Resources() {
    this(null);
  }

  /**
   * Resources whose text comes from the given dictionary resource, with English for what it lacks.
   * @param dictionaryPath class path resource of the translation, e.g. ".../it_IT.dict"; may be null
   */
  public Resources(String dictionaryPath) {
    if (dictionaryPath != null) {
      readDictionary(dictionaryPath, dictionary);
    }
    if (OVERRIDE_DICTIONARY != null) {
      readDictionary(OVERRIDE_DICTIONARY, overrides);
    }
  }

  private void readDictionary(String path, StreamTable table) {
    InputStream in = Resources.class.getResourceAsStream(path);
    if (in == null) {
      System.err.println("Resources: dictionary " + path + " not found; using English text");
      return;
    }
    try {
      table.readFrom(in);
    } catch (Exception e) {
      System.err.println("Resources: unable to read dictionary " + path + ": " + e);
    } finally {
      try { in.close(); } catch (Exception e) {}
    }
  }

  /** Sets the locale these resources were loaded for. */
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  @Override
  public Locale getLocale() {
    return locale != null ? locale : super.getLocale();
  }

  /** The text for the key: override, then translation, then English; null if there is none. */
  private Object lookup(String key) {
    Object value = overrides.get(key);
    if (value == null) value = dictionary.get(key);
    if (value == null) value = MDStrings.getSingleton().getString(key, null);
    return value;
  }

  /**
   * Returns the text for the key. A key with no text at all (the program passes a few literal
   * texts, such as " ", as keys) gives the key itself rather than a MissingResourceException.
   */
  @Override
  protected Object handleGetObject(String key) {
    Object value = lookup(key);
    return value != null ? value : key;
  }

  /** True if there is text for the key. */
  @Override
  public boolean containsKey(String key) {
    return key != null && lookup(key) != null;
  }

  @Override
  public Enumeration<String> getKeys() {
    Set<String> keys = new HashSet<String>(MDStrings.getSingleton().getKeys());
    for (Object key : dictionary.keySet()) keys.add(String.valueOf(key));
    for (Object key : overrides.keySet()) keys.add(String.valueOf(key));
    return Collections.enumeration(keys);
  }

  /** The text as a field label: "Name" and "Name:" both give "Name: "; a ": " ending is kept. */
  public String labelify(String text) {
    if (text.endsWith(": ")) return text;
    if (text.trim().endsWith(":")) return text.trim() + " ";
    return text + ": ";
  }

  //
  // amounts in words, for printing checks
  //

  private static final String[] digitText =
      { "", "one ", "two ", "three ", "four ", "five ", "six ", "seven ", "eight ", "nine ",
        "ten ", "eleven ", "twelve ", "thirteen ", "fourteen ", "fifteen ", "sixteen ", "seventeen ",
        "eighteen ", "nineteen " };
  private static final String[] tensDigitText =
      { "zero", "ten", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
  private static final String[] magnitudes = { "", "thousand ", "million ", "billion ", "trillion " };
  private static final String AND_TEXT = " and ";
  private static final byte NONE = 0;
  private static final byte THOUSAND = 1;
  private static final byte MILLION = 2;
  private static final byte BILLION = 3;
  private static final byte TRILLION = 4;

  /**
   * Spells out an amount given in the currency's smallest units, as written on a check. With 2
   * decimal places, 123456 gives "One thousand two hundred thirty-four and 56/100". Whole parts of
   * 10^15 or more give "".
   */
  public String convertNumberToText(long value, CurrencyType currency) {
    int currencyDecimals = currency.getDecimalPlaces();
    long decimalPortion = value % Math.round(Math.pow(10.0, currencyDecimals));
    long wholeNumberPortion = (value - decimalPortion) / Math.round(Math.pow(10.0, currencyDecimals));
    if (wholeNumberPortion >= 1000000000000000l) {
      return ""; // too big
    }
    String decimalText = "";
    if (currencyDecimals > 0) {
      decimalText = AND_TEXT + StringUtils.fillLeft(String.valueOf(decimalPortion), currencyDecimals, '0')
                    + "/" + Math.round(Math.pow(10.0, currencyDecimals));
    }
    String strVal = new StringBuffer().append(wholeNumberToText(wholeNumberPortion, true).trim())
                      .append(decimalText).toString().trim();
    if (strVal.length() > 0)
      return new StringBuffer().append(strVal.substring(0, 1).toUpperCase()).append(strVal.substring(1)).toString();
    return strVal;
  }

  private String wholeNumberToText(long number, boolean capitalize) {
    if (number >= 1000000000000l) {
      return smallNumberToText(number / 1000000000000l, TRILLION) + wholeNumberToText(number % 1000000000000l, false);
    } else if (number >= 1000000000l) {
      return smallNumberToText(number / 1000000000l, BILLION) + wholeNumberToText(number % 1000000000l, false);
    } else if (number >= 1000000) {
      return smallNumberToText(number / 1000000, MILLION) + wholeNumberToText(number % 1000000, false);
    } else if (number >= 1000) {
      return smallNumberToText(number / 1000, THOUSAND) + wholeNumberToText(number % 1000, false);
    } else {
      if (number == 0)
        return capitalize ? "zero" : "";
      return smallNumberToText(number, NONE);
    }
  }

  /** num is below 1000; gives e.g. "two hundred forty-five " followed by the magnitude word */
  private String smallNumberToText(long num, byte mag) {
    if (num == 0)
      return "";
    StringBuffer sb = new StringBuffer();
    if (num >= 100) {
      sb.append(digitText[(int) (num / 100)]).append("hundred ");
      num = num % 100;
    }
    if (num >= 20) {
      sb.append(tensDigitText[(int) (num / 10)]);
      if (num % 10 != 0) sb.append('-').append(digitText[(int) (num % 10)]);
      else sb.append(' ');
    } else if (num > 0) {
      sb.append(digitText[(int) num]);
    }
    sb.append(magnitudes[mag]);
    return sb.toString();
  }
}
