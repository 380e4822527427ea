/*
 * Wraps a date text field for the transaction editor; dates are handled as ints in both
 * directions. The field uses the short date format from preferences, and preferencesUpdated
 * re-applies that format when settings change. parseDate and getDate return the field's parsed and
 * current date ints.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.JDateField;

import javax.swing.JComponent;

/**
 * Used within an RegTxnEditor.
 */
public class TxnDateField implements TxnEditField
{  

  private JDateField dateField = null;
  
  public TxnDateField(PelnoviaGUI mdGUI) 
  {
    // Created with the current short date format; preferencesUpdated replaces it later.
    dateField = new JDateField(
				mdGUI.getPreferences().getShortDateFormatter());
  }
  
  /** Implements TxnEditField. */
  public boolean hasEditFocus() {
    return dateField.hasFocus();
  }

  public int parseDate() {
    return dateField.parseDateInt(); 
  }

  public int getDate() {
    return dateField.getDateInt(); 
  } 
  
  public void setDate(int date) {
    dateField.setDateInt(date); 
  }  

  /** Implements TxnEditField to display. */
  public JComponent getComponent() {
    return dateField;
  }

  public void configureForRegister(RegTxnEditor editor) {
    editor.applyEditorUI(dateField);
  }
  
  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    dateField.setDateFormat(mdGUI.getPreferences().getShortDateFormatter());
  }

  public void setEnabled(boolean enabled) {
    dateField.setEnabled(enabled);
  }

}
