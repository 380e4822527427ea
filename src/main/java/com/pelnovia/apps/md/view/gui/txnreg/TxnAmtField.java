/*
 * Wraps a currency text field for amount entry in the transaction edit area. When the field is
 * empty and unfocused it paints a grey placeholder; otherwise it paints the currency ID, if one is
 * set. Two fields can be paired with setOppositeField, for example a debit and a credit. Typing a
 * digit or '.' in one then clears the other, so only one side holds a value. Currency changes
 * convert the typed value to the new currency.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Used within txn edit area.
 */
public class TxnAmtField implements TxnEditField
{

  private JCurrencyField amtField = null;
  /**
   * Field cleared when the user starts typing a number here; null means no pairing.
   */
  private TxnAmtField oppositeField = null;
  private String nullEntryLabel = null; // text that shows up when empty
  /**
   * Set by setAmount and then kept in step by setCurrencyType. It stays null until setAmount has
   * been called.
   */
  private String currencyIDLabel = null; // currency ID drawn in the field

  public TxnAmtField(PelnoviaGUI mdGUI, final CurrencyType curr)
  {
    char dec = mdGUI.getPreferences().getDecimalChar();
    // The grouping character is whichever of '.' and ',' is not the decimal character.
    char groupChar = (dec=='.') ? ',' : '.';

    amtField = new JCurrencyField(curr, curr.getTable(), dec, groupChar) {
      @Override
      protected void processFocusEvent(FocusEvent evt) {
        // Focus changes repaint so the placeholder disappears on focus gain and reappears on loss.
        if (nullEntryLabel!=null) {
          switch (evt.getID()) {
            case FocusEvent.FOCUS_GAINED: 
              repaint();
              break;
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
        // The placeholder is drawn only when the field is unfocused and holds only whitespace;
        // otherwise the currency ID is drawn. Both are drawn at x 0 on the baseline given by the
        // height minus the font descent.
        if (nullEntryLabel!=null && !hasFocus() 
          && getText().trim().length()<=0) 
        {          
          g.setColor(Color.lightGray);
          g.drawString(nullEntryLabel, 
						0, getHeight() - g.getFontMetrics().getDescent());
        } else if (currencyIDLabel != null) {
          g.setColor(Color.lightGray);
          g.drawString(currencyIDLabel, 
						0, getHeight() - g.getFontMetrics().getDescent());
        } 
      }
    };

    amtField.setEmptyIfZero(true);

    amtField.addKeyListener(new KeyAdapter() { 
      // Held true while the opposite field is being cleared, so a nested keyTyped on this listener
      // returns at once.
      private boolean amountFieldChanging = false;
      @Override
      public void keyTyped(KeyEvent evt) {
        if (amountFieldChanging) { return; }  // guard
        if (oppositeField == null) { return; }
        char key = evt.getKeyChar();
        
        // clear the opposite field when a digit or decimal point is typed
        if ((key>='0' && key<='9') || key=='.') {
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

  /** 
   * Sets the text shown when the field is empty and unfocused.
   */
  public void setNullEntryLabel(String nullEntryLabel) {
    this.nullEntryLabel = nullEntryLabel;
    amtField.repaint();
  }

  /** Clears the typed text. */
  public void clearValue() {
    amtField.setText("");
  }

  /** Implements TxnEditField. */
  public boolean hasEditFocus() {
    return amtField.hasFocus();
  }

  /**
   * Sets whether quick decimal entry is allowed.
   */
  public void setAllowQuickDecimal(boolean enabled) {
    amtField.setAllowQuickDecimal(enabled);
  }

  public void setEnabled(boolean enabled) {
    amtField.setEnabled(enabled);
  }

  public void setVisible(boolean visible) {
    amtField.setVisible(visible);
  }  

  /** Well formatted amount */
  public long getAmount()  {
    return amtField.getValue(); 
  }

  /** 
   * Parses the text the user typed.
   */
  public long parseAmount() {
    return amtField.parseValue();    
  }

  /** @param curr the new currency type, the current value is converted */
  public void setCurrencyType(CurrencyType curr) {
    // The same currency is a no-op. Otherwise the typed text is parsed in the old currency, turned
    // into a double, and turned back into a long in the new currency, so the shown amount keeps
    // its value in the new currency's units.
    if (curr==amtField.getCurrencyType()) { return; }
    double oldVal = amtField.getCurrencyType().getDoubleValue(amtField.parseValue());
    amtField.setCurrencyType(curr);
    if (currencyIDLabel != null) { currencyIDLabel = curr.getIDString(); }
    amtField.setValue(curr.getLongValue(oldVal));
  }

  /** @param curr currency type of the amount */
  public void setAmount(CurrencyType curr, long amt) {
    amtField.setCurrencyType(curr);
    amtField.setValue(amt);
    this.currencyIDLabel = curr.getIDString();
    if(amt == 0){ amtField.setText(""); }
  }

  /** Implements TxnEditField to display. */
  public JComponent getComponent() {
    return amtField;
  }
  
  public JCurrencyField getAmountField() { return amtField; }

  public void configureForRegister(RegTxnEditor editor) {
    editor.applyEditorUI(amtField);
  }

  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    // Rebuilds the decimal and grouping characters from the current preferences, using the same
    // rule as the constructor.
    char dec = mdGUI.getPreferences().getDecimalChar();
    char groupChar = (dec=='.') ? ',' : '.';
    amtField.setDecimalCharacter(dec, groupChar);
    amtField.updatePreferences(mdGUI.getPreferences());
  }

}
