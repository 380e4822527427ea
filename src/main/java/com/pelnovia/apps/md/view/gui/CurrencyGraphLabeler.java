package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.graph.ValueLabeler;

/**
 * Provides simple labeling of numbers on a graph. If the user changes
 * the preferences, make sure to call "preferencesUpdated".
 */
public class CurrencyGraphLabeler implements ValueLabeler {
  private char dec;
  private PelnoviaGUI mdGUI;
  private CurrencyType currency;

  public CurrencyGraphLabeler(PelnoviaGUI mdGUI, CurrencyType ct) {
    this.currency = ct;
    this.mdGUI = mdGUI;
    preferencesUpdated();
  }

  /**
   * The value is rounded to a whole long before formatting, so any fractional part never appears
   * in a label.
   */
  public String getLabelForValue(double value, int locationCode) {
    return currency.formatSemiFancy(Math.round(value), dec);
  }

  /**
   * Labels keep using the cached decimal character until this rereads it from the preferences.
   */
  public void preferencesUpdated() {
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
  }

}
