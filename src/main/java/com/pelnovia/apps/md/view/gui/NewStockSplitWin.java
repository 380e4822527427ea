/*
 * Dialog that collects a stock split: a date, a two-part split ratio and a new price. The
 * constructor builds the form with both ratio parts set to 1 and routes the OK and Cancel buttons
 * to buttonPressed. On OK, storeValues copies the fields into the result fields and rejects ratio
 * parts that are not positive. Only when that check passes is cancelled cleared and the dialog
 * dismissed. Callers read wasCancelled and the getters after the dialog closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class NewStockSplitWin extends SecondaryDialog implements OKButtonListener {
  private JDateField dateField;
  private JRateField priceField, outField, inField;
  private double priceResult = 0, outResult = 0, inResult = 0;
  private long dateResult = 0;
  /**
   * Starts true, so any close other than a successful OK reports the dialog as cancelled.
   */
  private boolean cancelled = true;
  private PelnoviaGUI mdGUI;
  private char dec;

  public NewStockSplitWin(PelnoviaGUI mdGUI, Component parent) {
    super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("sec_split"), true);
    this.mdGUI = mdGUI;
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();

    dateField = new JDateField(
        mdGUI.getMain().getPreferences().getShortDateFormatter());
    // The decimal character from user preferences is handed to each rate field.
    priceField = new JRateField(10, dec);
    outField = new JRateField(10, dec);
    // Both ratio parts default to 1, so an untouched form gives a 1 for 1 ratio that passes the
    // positive check in storeValues.
    outField.setValue(1);
    inField = new JRateField(10, dec);
    inField.setValue(1);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(15, 15, 15, 15));

    p.add(new JLabel(mdGUI.getStr("txn_date")+":"), GridC.getc(0, 0).label());
    p.add(dateField, GridC.getc(1, 0).field().colspan(3));

    // Row 1 reads as the ratio label, outField, the "for" text, then inField, so the out value
    // sits on the left of the ratio.
    p.add(new JLabel(mdGUI.getStr("table_column_splitratio")+":"), GridC.getc(0, 1).label());
    p.add(outField, GridC.getc(1, 1).field());
    p.add(new JLabel(mdGUI.getStr("sec_split_for")), GridC.getc(2, 1));
    p.add(inField, GridC.getc(3, 1).field());

    p.add(new JLabel(mdGUI.getStr("sec_new_price")+":"), GridC.getc(0, 2).label());
    p.add(priceField, GridC.getc(1, 2).field().colspan(3));

    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), GridC.getc(0, 4).wx(1).colspan(4).fillx().south());

    getContentPane().add(p);
    AwtUtil.setupWindow(this, parent);
  }

  /**
   * Returns whether this window was cancelled.
   */
  public boolean wasCancelled() {
    return cancelled;
  }

  public long getDate() {
    return dateResult;
  }

  public double getPrice() {
    return priceResult;
  }

  public double getSharesIn() {
    return inResult;
  }

  public double getSharesOut() {
    return outResult;
  }

  /**
   * Copies every field into the result fields before checking them, so after a rejected OK the
   * getters already hold the new values while cancelled stays true. The date is stored as
   * milliseconds from Date.getTime. Only the two ratio parts are checked: a zero or negative part,
   * as in 0 for 2, shows an error naming that value and returns false. The price is taken as
   * entered.
   */
  private boolean storeValues() {
    dateResult = dateField.getDate().getTime();
    priceResult = priceField.getValue();
    outResult = outField.getValue();
    inResult = inField.getValue();
    if (inResult <= 0) {
      mdGUI.showErrorMessage(mdGUI.getStr("invalid_value")+": "+inResult);
      return false;
    }
    if (outResult <= 0) {
      mdGUI.showErrorMessage(mdGUI.getStr("invalid_value")+": "+outResult);
      return false;
    }
    return true;
  }

  public void buttonPressed(int buttonNum) {
    switch(buttonNum) {
      case OKButtonPanel.ANSWER_OK:
        if (storeValues()) {
          cancelled = false;
          goAway();
        }
        break;
      case OKButtonPanel.ANSWER_CANCEL:
        cancelled = true;
        goAway();
        break;
      default:
    }
  }

}
