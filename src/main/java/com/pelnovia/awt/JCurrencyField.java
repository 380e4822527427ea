package com.pelnovia.awt;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.util.StringUtils;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Text field for an amount of a currency (or of a security's shares). Values are longs in the
 * currency's smallest unit, shown with the currency's decimal places and grouped digits. What
 * the user types is read as an expression ("12.50+3", "10 EUR" with a currency ID of the table)
 * and, where the field allows it and the user's preference asks for it, with quick decimal entry.
 */
public class JCurrencyField
  extends JTextField
{
  private CurrencyType currency;
  private CurrencyTable ctable;
  private char dec;
  private char groupChar;
  /** whether this field permits quick decimal entry at all */
  private boolean allowQuickDecimal = true;
  /** the user's quick decimal preference, read by updatePreferences */
  private boolean quickDecimalPref = false;
  private boolean emptyIfZero = false;

  public JCurrencyField(CurrencyType currency, CurrencyTable ctable, char decimalChar, char groupChar) {
    this(12, currency, ctable, decimalChar, groupChar);
  }

  public JCurrencyField(int cols, CurrencyType currency, CurrencyTable ctable, char decimalChar, char groupChar) {
    super(cols);
    this.currency = currency;
    this.ctable = ctable;
    this.dec = decimalChar;
    this.groupChar = groupChar;
    setHorizontalAlignment(JTextField.RIGHT);
    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        selectAll();
      }
      public void focusLost(FocusEvent evt) {
        // Losing focus shows the typed amount in its formatted form. Blank text stays blank in
        // a field that shows zero as empty.
        if (!evt.isTemporary() && isEditable() && (!emptyIfZero || getText().trim().length() > 0)) {
          setValue(getValue());
        }
      }
    });
  }

  /** takes the decimal character and the quick decimal setting from the user's preferences */
  public void updatePreferences(UserPreferences prefs) {
    quickDecimalPref = prefs.getBoolSetting("gui.quickdecimal", false);
    char newDec = prefs.getDecimalChar();
    setDecimalCharacter(newDec, newDec == '.' ? ',' : '.');
  }

  /** whether typed amounts without a decimal character may be read in the smallest unit
   * (1234 as 12.34), when the user's preference asks for it */
  public void setAllowQuickDecimal(boolean allow) {
    allowQuickDecimal = allow;
  }

  /** whether a zero value is shown as empty text */
  public void setEmptyIfZero(boolean emptyIfZero) {
    this.emptyIfZero = emptyIfZero;
  }

  public CurrencyType getCurrencyType() {
    return currency;
  }

  /** sets the currency that values are in; the value of the text is not converted */
  public void setCurrencyType(CurrencyType currency) {
    this.currency = currency;
  }

  /** changes the decimal and grouping characters, keeping the value shown */
  public void setDecimalCharacter(char decimalChar, char groupChar) {
    boolean blank = getText().trim().length() <= 0;
    // Read the value with the old decimal character before swapping, or the text would be
    // parsed with the new one.
    long val = getValue();
    this.dec = decimalChar;
    this.groupChar = groupChar;
    if (!blank) {
      setValue(val);
    }
  }

  /** shows the value (in the currency's smallest unit) */
  public void setValue(long val) {
    if (emptyIfZero && val == 0) {
      setText("");
    } else {
      setText(currency.formatSemiFancy(val, dec));
    }
    // Caret to the start so the beginning of a long value is visible.
    setCaretPosition(0);
  }

  /** the value of the text, in the currency's smallest unit */
  public long getValue() {
    return parseValue();
  }

  /** the value of the text, in the currency's smallest unit */
  public long parseValue() {
    return parseValue(getText());
  }

  /** the value that the given text would have in this field; text that cannot be read is 0 */
  public long parseValue(String text) {
    if (text == null || text.trim().length() <= 0)
      return 0;
    // The grouping character is dropped before reading, so "1,234.50" is 1234.50 and is not
    // taken for a list.
    text = StringUtils.replaceAll(text.trim(), String.valueOf(groupChar), "");
    boolean quickDecimal = allowQuickDecimal && quickDecimalPref;
    try {
      return StringUtils.parseCurrencyExpression(text, dec, currency, ctable, quickDecimal);
    } catch (Exception e) {
      try {
        return currency.parse(text, dec, quickDecimal);
      } catch (Exception e2) {
        return 0;
      }
    }
  }
}
