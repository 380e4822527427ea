/*
 * Lets the user step the check-number combo box with keys. Minus or underscore lowers a numeric
 * check number by one, and plus or equals raises it by one. Plus or equals in an empty field fills
 * in the next check number of the account chosen in the panel's primary account choice. Both
 * handlers read the editor of the panel's checkNumField, so that field and the account choice must
 * exist before keys arrive.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.util.StringUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

class CheckNumKeyAdapter extends KeyAdapter {
  
  private final LoanReminderTxnEditPanel panel;
  CheckNumKeyAdapter(LoanReminderTxnEditPanel panel) {
    this.panel=panel;
  }

  /**
   * Swallows the four symbols while the text holds only digits, so the symbol does not also land
   * in the field while keyPressed steps the number.
   */
  public void keyTyped(KeyEvent evt) {
    char ch = evt.getKeyChar();
    if(ch == '-' ||
       ch == '_' ||
       ch == '=' ||
       ch == '+') {
      JTextField chkField = (JTextField) this.panel.checkNumField.getEditor()
                              .getEditorComponent();
      String chkNumVal = String.valueOf(this.panel.checkNumField.getEditor()
                                  .getItem());
      
      if(StringUtils.isAllNumber(chkNumVal)) {
        evt.consume();
      }
    }
  }

  public void keyPressed(KeyEvent evt) {
    char ch = evt.getKeyChar();
    if(ch == '-' ||
       ch == '_') {

      JTextField chkField = (JTextField) this.panel.checkNumField.getEditor()
                              .getEditorComponent();
      String chkNumVal = String.valueOf(this.panel.checkNumField.getEditor()
                                  .getItem());
      if(StringUtils.isAllNumber(chkNumVal)) {
        try {
          // The event is consumed before parsing. A value too large for int, such as
          // "99999999999", makes parseInt throw and leaves the text unchanged.
          evt.consume();
          // For example, "101" becomes "100" here, and "102" in the increment branch below.
          chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
        }
        catch(Throwable t) {
          t.printStackTrace();
        }
      }
    }
    else if(ch == '+' ||
       ch == '=') {

      JTextField chkField = (JTextField) this.panel.checkNumField.getEditor()
                              .getEditorComponent();
      String chkNumVal = String.valueOf(this.panel.checkNumField.getEditor()
                                          .getItem());
      if(StringUtils.isAllNumber(chkNumVal)) {
        try {
          evt.consume();
          chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) + 1));
        }
        catch(Throwable t) {
          t.printStackTrace();
        }
      }
      else {
        // Only an empty field is filled. Other non-numeric text, such as "ATM", lets the key
        // through.
        if(chkNumVal.length() == 0) {
          evt.consume();
          Account acct = this.panel.primaryAcctChoice.getSelectedAccount();
          // With no account selected the field stays empty.
          if(acct != null) {
            chkField.setText(String.valueOf(acct.getNextCheckNumber()));
          }
        }
      }
    }
  }
}
