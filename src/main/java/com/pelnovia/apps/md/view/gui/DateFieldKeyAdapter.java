/*
 * Adds keyboard shortcuts to the panel's date and tax-date fields. Y with Alt, Control or Meta
 * calls the panel's synchronizeDates. T with one of those modifiers sets the field that got the
 * key to today. Keys from any other source are ignored.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.JDateField;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DateFieldKeyAdapter extends KeyAdapter {

  
  private final LoanReminderTxnEditPanel panel;

  DateFieldKeyAdapter(LoanReminderTxnEditPanel panel) {
    this.panel = panel;
  }

  public void keyPressed(KeyEvent evt) {
    if(evt.getSource() == this.panel.dateField
       ||
       evt.getSource() == this.panel.taxDateField) {

      if(evt.getKeyCode() == KeyEvent.VK_Y &&
         (evt.isAltDown() ||
          evt.isControlDown() ||
          evt.isMetaDown())) {
        panel.synchronizeDates();
      }
      else if(evt.getKeyCode() == KeyEvent.VK_T &&
         (evt.isAltDown() ||
          evt.isControlDown() ||
          evt.isMetaDown())) {
        panel.setDateToToday((JDateField)evt.getSource());
      }
    }
  }
}
