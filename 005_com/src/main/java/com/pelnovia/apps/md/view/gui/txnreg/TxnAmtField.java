/*
 * Wraps a JCurrencyField for entering one transaction amount in the register, with an optional
 * placeholder label and a link to an opposite field. When two fields are paired through
 * setOppositeField, typing a digit or '.' in one clears the other. Preference changes reset the
 * decimal and grouping characters on the existing field rather than rebuilding it.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class TxnAmtField implements TxnEditField {

  private JCurrencyField amtField = null;
  private TxnAmtField oppositeField = null;
  private String nullEntryLabel = null;
  private String currencyIDLabel = null;

  public TxnAmtField(PelnoviaGUI mdGUI, CurrencyType curr) {
    char decimalChar = mdGUI.getPreferences().getDecimalChar();
    // The grouping character is the opposite of the decimal character: a decimal '.' yields ',',
    // and any other decimal character, such as ',', yields '.'.
    char groupingChar = decimalChar == '.' ? ',' : '.';
    amtField = new JCurrencyField(curr,
        curr.getTable(),
        decimalChar, groupingChar) {
      @Override
      public void updateUI() {
        super.updateUI();
        setHorizontalAlignment(RIGHT);
        PelnoviaLAF.applyRegisterUI(this);
      }

      @Override
      protected void processFocusEvent(FocusEvent evt) {
        // make sure the placeholder text repaints when focus changes
        if(TxnAmtField.this.nullEntryLabel != null) {
          switch (evt.getID()) {
            case FocusEvent.FOCUS_GAINED:
            case FocusEvent.FOCUS_LOST:
              repaint();
              break;
          }
        }
        super.processFocusEvent(evt);
      }

      @Override
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        PelnoviaLAF.paintPlaceholder(g, TxnAmtField.this.nullEntryLabel, this);
      }
    };

    amtField.setEmptyIfZero(true);
    amtField.addKeyListener(new KeyAdapter() {
      // The flag blocks re-entry while the opposite field is being cleared. The finally block
      // resets it even if clearing throws.
      private boolean amountFieldChanging = false;
      @Override
      public void keyTyped(KeyEvent evt) {
        if (amountFieldChanging || oppositeField == null)
          return;

        char key = evt.getKeyChar();
        // Only typed digits and '.' count as starting a new amount; other keys leave the opposite
        // field alone.
        if ((key >= '0' && key <= '9') || key == '.') {
          // clear the opposite amount field
          try {
            amountFieldChanging = true;
            oppositeField.clearValue();
          } finally {
            amountFieldChanging = false;
          }
        }
      }
    });
  }

  public void setOppositeField(TxnAmtField oppositeField) {
    this.oppositeField = oppositeField;
  }

  public void setNullEntryLabel(String nullEntryLabel) {
    this.nullEntryLabel = nullEntryLabel;
    amtField.repaint();
  }

  public void clearValue() {
    amtField.setText("");
  }

  public boolean hasEditFocus() {
    return amtField.hasFocus();
  }

  public void setAllowQuickDecimal(boolean enabled) {
    amtField.setAllowQuickDecimal( enabled );
  }

  public void setEnabled(boolean enabled) {
    amtField.setEnabled(enabled);
  }

  public void setVisible(boolean visible) {
    amtField.setVisible(visible);
  }

  public long getAmount() {
    return amtField.getValue();
  }

  public long parseAmount() {
    return amtField.parseValue();
  }

  public void setCurrencyType(CurrencyType curr) {
    if(curr == amtField.getCurrencyType()) {
      return;
    }
    // The value is parsed from the current text, turned into a double under the old currency, then
    // converted back into a long under the new one. This keeps the displayed amount while its
    // stored units follow the new currency.
    double oldVal = amtField.getCurrencyType().getDoubleValue(amtField.parseValue());
    amtField.setCurrencyType(curr);
    amtField.setValue(curr.getLongValue(oldVal));
  }

  public void setAmount(CurrencyType curr, long amt) {
    amtField.setCurrencyType(curr);
    amtField.setValue(amt);
    // Zero shows as empty text so that the placeholder label can appear instead.
    if (amt == 0)
      amtField.setText("");
  }

  public JComponent getComponent() {
    return amtField;
  }

  public JCurrencyField getAmountField() {
    return amtField;
  }

  public void configureForRegister(RegTxnEditor editor) {
    editor.applyEditorUI(amtField);
  }

  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    char decimalChar = mdGUI.getPreferences().getDecimalChar();
    char groupingChar = decimalChar == '.' ? ',' : '.';
    amtField.setDecimalCharacter(decimalChar, groupingChar);
    amtField.updatePreferences(mdGUI.getPreferences());
  }

}
