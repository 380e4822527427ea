/*
 * Edits an exchange rate between a primary and an other currency, using a text field for the
 * number and a two-entry combo box that picks which way the rate is written. The rate field holds
 * the rate as displayed, while getValue and setValue convert to and from the direction of entry 0
 * by taking the reciprocal when entry 1 is chosen. Setting either currency rebuilds the combo
 * entries and calls refresh. When an editor is supplied, refresh converts the editor's transaction
 * amount through CurrencyTable.getRawRate and shows the result in the other currency below the
 * field.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Provides a mechanism for editing an exchange rate that is specified in terms of two currency
 * types.  In addition to displaying the rate, it offers the ability to flip the rate around (i.e.,
 * USD/GBP vs. GBP/USD).
 */
public
class ExchangeRateEditor extends JPanel implements ItemListener, KeyListener {

  private CurrencyTable currencyTable;
  private PelnoviaGUI mdGUI;
  private TxnEditorInterface editor;

  private JComboBox      rateDirectionChoice;
  private JRateField     rateField;
  private JLabel         otherAmountLabel;

  private CurrencyType primaryCurrency = null;
  private CurrencyType otherCurrency   = null;

  private DefaultComboBoxModel choiceModel = new DefaultComboBoxModel();

  /**
   * Index of the direction last handled by itemStateChanged; it starts at 0 to match the entry
   * resetDirectionChoice selects when nothing was selected before.
   */
  private int lastDirection = 0;

  private char dec;
  private char otherDecimalChar;

  public ExchangeRateEditor(PelnoviaGUI   mdGUI,
                            CurrencyTable   currencyTable,
                            CurrencyType    primaryCurrency,
                            TxnEditorInterface editor)
  {
    this.currencyTable = currencyTable;
    this.mdGUI         = mdGUI;
    this.primaryCurrency = primaryCurrency;
    this.editor        = editor;

    setLayout(new GridBagLayout());

    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The opposite separator of dec: '.' when dec is ',' and ',' for anything else.
    otherDecimalChar = (dec==',')?'.':',';
    rateField            = new JRateField(dec);
    rateDirectionChoice  = new JComboBox(choiceModel);
    otherAmountLabel = new JLabel("     ", SwingConstants.RIGHT);
    Font cf = otherAmountLabel.getFont();
    otherAmountLabel.setFont(new Font(cf.getName(), Font.ITALIC, cf.getSize()));

    int currentRow = 0;

    add(new JLabel(mdGUI.getStr("txn_rate")+":  ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, currentRow, 0.0f, 0.0f,
                                1, 1, true, true));
    add(rateField,
        AwtUtil.getConstraints(1, currentRow, 1.0f, 0.0f, 1, 1, true, true));
    add(rateDirectionChoice,
        AwtUtil.getConstraints(2, currentRow++, 0.0f, 0.0f, 1, 1, true, true));

    // The converted-amount label gets its own row spanning all three columns only when there is an
    // editor; refresh only writes an amount into it when editor is non-null.
    if (editor != null) {
      add(otherAmountLabel,
          AwtUtil.getConstraints(0, currentRow++, 1.0f, 1.0f, 3, 1, true, true));
    }

    rateDirectionChoice.addItemListener(this);
    rateField.addKeyListener(this);
  }

  public void setPrimaryCurrencyType(CurrencyType currency) {
    primaryCurrency = currency;
    resetDirectionChoice();
    refresh();
  }

  public void setOtherCurrencyType(CurrencyType currency) {
    otherCurrency = currency;
    resetDirectionChoice();
    refresh();
  }

  // called if an exchange rate is required (i.e. multiple currencies are used)
  // or no exchange rate should be displayed (single currency)
  public void setEnabled(boolean editable) {
    rateField.setEditable(editable);
    rateDirectionChoice.setEnabled(editable);
    // The whole panel is hidden too, so the setEnabled(true) call in refresh both re-enables and
    // re-shows it.
    setVisible(editable);
  }

  public void setDecimalCharacter(char dec) {
    this.dec = dec;
    rateField.setDecimalCharacter(dec);
  }

  public double getValue() {
    // An index of -1 (no selection) is treated like entry 0 and returns the field as is; for entry
    // 1 the field shows the inverse, so 0.8 in the field gives 1.25.
    if (rateDirectionChoice.getSelectedIndex() <= 0) {
      return(rateField.getValue());
    }
    else {
      return(1.0D / rateField.getValue());
    }
  }

  public void setValue(double newRate) {
    // Stored inverted for entry 1 so that getValue returns newRate again.
    if (rateDirectionChoice.getSelectedIndex() <= 0) {
      rateField.setValue(newRate);
    }
    else {
      rateField.setValue(1.0D / newRate);
    }
    refresh();
  }

  public void keyPressed(KeyEvent evt) {}

  public void keyReleased(KeyEvent evt) {
    // Updates the converted amount after each keystroke, but only while the field can be edited.
    if (rateField.isEditable()) {
      refresh();
    }
  }

  public void keyTyped(KeyEvent evt) {}


  /**
   * Leaves exactly two entries, primary/other then other/primary, replacing an earlier pair by
   * position: for example [A, B] becomes [P/O, A, B], drops A to [P/O, B], then becomes [P/O, O/P,
   * B] and drops B.
   */
  private void resetDirectionChoice() {
    // Without two distinct currencies the rate is fixed at 1 and locked.
    if (otherCurrency == null || primaryCurrency == null ||
        otherCurrency == primaryCurrency) {
      rateField.setValue(1.0D);
      rateField.setEditable(false);
      rateDirectionChoice.setEnabled(false);
      otherAmountLabel.setText("");
      return;
    }

    int currentIndex = rateDirectionChoice.getSelectedIndex();

    choiceModel.insertElementAt(primaryCurrency.getIDString() + '/' + otherCurrency.getIDString(), 0);
    if (choiceModel.getSize() > 2) {
      choiceModel.removeElementAt(1);
    }
    choiceModel.insertElementAt(otherCurrency.getIDString() + '/' + primaryCurrency.getIDString(), 1);
    if (choiceModel.getSize() > 2) {
      choiceModel.removeElementAt(2);
    }

    // Re-selecting may fire itemStateChanged, which inverts the field when the index differs from
    // lastDirection.
    if (currentIndex >= 0) {
      rateDirectionChoice.setSelectedIndex(currentIndex);
    }
    else {
      rateDirectionChoice.setSelectedIndex(0);
    }

  }

  public void refresh() {

    if (otherCurrency == null || primaryCurrency == null ||
        otherCurrency == primaryCurrency) {
      rateField.setValue(1.0D);
      rateField.setEditable(false);
      rateDirectionChoice.setEnabled(false);
      otherAmountLabel.setText("");
      return;
    }

    double rate = rateField.getValue();
    // A zero rate is replaced by a tiny value so that 1/rate below stays finite.
    if (rate == 0.0D) {
      rate = 1.0E-9;
    }

    int rateDir = rateDirectionChoice.getSelectedIndex();
    // An index other than 0 or 1 hides the panel; a valid one makes it visible and editable.
    if (rateDir < 0 || rateDir > 1) {
      setEnabled(false);
    }
    else {
      setEnabled(true);
    }

    // Entry 1 passes the field value straight through and entry 0 passes its reciprocal, both with
    // the other currency before the primary.
    if (rateDir == 1) {
      rate = CurrencyTable.getRawRate(otherCurrency, primaryCurrency, rate);
    }
    else {
      rate = CurrencyTable.getRawRate(otherCurrency, primaryCurrency, 1/rate);
    }

    if (editor == null) {
      validate();
      return;
    }
    long fromVal  = editor.getTransactionAmount();
    // The amount is negated before rounding and only its absolute value is shown; Math.round
    // rounds halves upward, so -2.5 becomes -2 and prints as 2.
    long otherVal = Math.round(-fromVal * rate);

    // Prefix, number and suffix are trimmed together, so an empty prefix or suffix leaves no edge
    // spaces; the currency ID is appended in parentheses.
    otherAmountLabel.setText((""
          +" => "
          +otherCurrency.getPrefix()
          +" "
          +otherCurrency.format(Math.abs(otherVal), dec)
          +" "
          +otherCurrency.getSuffix()).trim()
          +" ("+otherCurrency.getIDString()+')');

    validate();
  }


  JTextField getRateField() {
    return(rateField);
  }

  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() != rateDirectionChoice) {
      return;
    }

    int thisDirection = rateDirectionChoice.getSelectedIndex();
    // JComboBox sends both a DESELECTED and a SELECTED event for one change; comparing with
    // lastDirection lets only the first event invert the rate.
    if ( thisDirection != lastDirection ) {
      double rate = rateField.getValue();
      // Zero becomes 1e-8 before inverting, so the flip yields 1e8 instead of infinity.
      if (rate == 0.0D)
          rate = 1.0E-8;
      rate = 1.0D / rate;
      rateField.setValue(rate);
      refresh();
    }
    lastDirection = thisDirection;
  }
}
