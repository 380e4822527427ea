/*
 * Wraps a JDateField as a centred, register-styled date editor. Dates are passed in and out as
 * ints, and the display format comes from the user's short date preference.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.JDateField;

import javax.swing.JComponent;

public class TxnDateField implements TxnEditField {

  private JDateField dateField;

  public TxnDateField(PelnoviaGUI mdGUI) {
    dateField = new JDateField(mdGUI){
      // Alignment and register styling are reapplied in updateUI so look-and-feel changes keep
      // them. The call right after construction applies them immediately.
      @Override
      public void updateUI() {
        super.updateUI();
        setHorizontalAlignment(CENTER);
        PelnoviaLAF.applyRegisterUI(this);
      }
    };
    dateField.updateUI();
    dateField.setHorizontalAlignment(CENTER);
  }

  public boolean hasEditFocus() {
    return dateField.hasFocus();
  }

  public int parseDate() {
    return dateField.parseDateInt();
  }

  public int getDate() { return dateField.getDateInt(); }

  public void setDate(int date) {
    dateField.setDateInt(date);
  }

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
