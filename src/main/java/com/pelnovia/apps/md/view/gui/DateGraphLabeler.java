package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.graph.ValueLabeler;
import com.pelnovia.util.CustomDateFormat;

import java.util.Date;

/**
 * Provides simple labeling of numbers on a graph. If the user changes
 * the preferences, make sure to call "preferencesUpdated".
 */
public class DateGraphLabeler implements ValueLabeler {

  private PelnoviaGUI mdGUI;
  private CustomDateFormat dateFormat = null;

  public DateGraphLabeler(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    preferencesUpdated();
  }

  /**
   * Values between 19000101 and 30001231 are formatted as packed integer dates; anything outside
   * that range is taken as milliseconds.
   */
  public String getLabelForValue(double value, int locationCode) {
    // if values are under jan 1 1900 or over dec 31 3000 they must be ms
    if ((value < 19000101) || (value > 30001231)) {
      return dateFormat.format(new Date(Math.round(value)));
    } else {
      return dateFormat.format((int)Math.round(value));
    }
  }

  /**
   * The formatter is cached and stays stale until this is called again.
   */
  public void preferencesUpdated() {
    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
  }

}
