package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A panel for editing a rate between two currencies.  The user may specify
 * either direction and the panel will automatically compute the inverse.  
 *
 */
public class RateEditor
    extends JPanel
    implements ItemListener {

    private CurrencyTable currencyTable;
    private JComboBox rateDirectionChoice;
    private JRateField rateField;
    
    private CurrencyType currency1 = null, currency2 = null;
    private DefaultComboBoxModel choiceModel;
    /**
     * The direction index the field's value is currently shown in. The value is inverted only when
     * the selection actually moves away from it.
     */
    private int lastDirection;
    private char dec, groupChar;

    /**
     * Creates a new instance.
     *
     * @param main the main application object.
     * @param currencyTable the currency table.
     */
    public RateEditor(Main main,
                      CurrencyTable currencyTable) {
        choiceModel = new DefaultComboBoxModel();
        lastDirection = 0;
        this.currencyTable = currencyTable;
        setLayout(new GridBagLayout());
        
        dec = main.getPreferences().getDecimalChar();
        // The grouping character is whichever of comma or period is not the decimal character.
        // Example: dec ',' gives '.'.
        groupChar = (dec == ',')?'.':',';

        rateField = new JRateField(dec);
                
        rateDirectionChoice = new JComboBox(choiceModel);     
        
        int currentRow = 0;
        add(rateField, AwtUtil.getConstraints(1, currentRow, 1.0f, 0.0f, 1, 1, true, true));
        add(rateDirectionChoice, AwtUtil.getConstraints(2, currentRow++, 0.0f, 0.0f, 1, 1, true, true));
        rateDirectionChoice.addItemListener(this);
        resetDirectionChoice();
    }

    /**
     * Sets up the editor to edit the rate between the given two currency
     * types.
     *
     * @param currency1 the first currency in the rate calculation
     * @param currency2 the second currency in the rate calculation
     * @param rate the existing rate
     */
    public synchronized void setValue(CurrencyType currency1,
                                      CurrencyType currency2,
                                      double rate) {
        this.currency1 = currency1;
        this.currency2 = currency2;
        // A zero rate is replaced by a tiny one so that 1/rate stays finite (1/1e-9 = 1e9).
        if(rate == 0) rate = .000000001;
        // With no direction selected yet (-1), the rate is shown as given. Index 1 shows the
        // inverse.
        if(rateDirectionChoice.getSelectedIndex() <= 0) {
            rateField.setValue(rate);
        } else {
            rateField.setValue(1/rate);
        }
        // This runs after the value is set. With a missing or identical currency pair it
        // overwrites the field with 1.0 and locks it.
        resetDirectionChoice();
        validate();
    }

    /**
     * Returns the currently set rate.
     *
     * @return the currently set rate
     */
    public synchronized double getValue() {
        // Converts back from the displayed direction. Example: field 4 with index 1 returns 0.25.
        if(rateDirectionChoice.getSelectedIndex() == 0) {
            return rateField.getValue();
        } else {
            return 1 / rateField.getValue();
        }
    }

    @Override
    public void setEnabled(boolean val) {
        // Disabling the editor also hides it.
        super.setEnabled(val);
        setVisible(val);
    }

 
    /**
     * Keeps exactly two entries: index 0 is currency2/currency1 and index 1 is
     * currency1/currency2. Each insert at the front pushes the old entries down, and the removals
     * trim the list back to two.
     */
    private void resetDirectionChoice() {
        if(currency1 == null || currency2 == null || 
           (currency2 == currency1)) {
            rateField.setValue(1.0);
            rateField.setEditable(false);
            rateDirectionChoice.setEnabled(false);
        } else {
            rateField.setEditable(true);
            rateDirectionChoice.setEnabled(true);
            int currentIndex = rateDirectionChoice.getSelectedIndex();
            
            choiceModel.insertElementAt(currency2.getIDString() + 
                                        '/' + currency1.getIDString(), 0);
            if(choiceModel.getSize() > 2) {
                choiceModel.removeElementAt(1);
            }
            choiceModel.insertElementAt(currency1.getIDString() + 
                                        '/' + currency2.getIDString(), 1);
            if(choiceModel.getSize() > 2) {                
                choiceModel.removeElementAt(2);
            }
            
            // removing and adding items can reset the selected index,
            // so restore the previous selection
            if(currentIndex >= 0)
                rateDirectionChoice.setSelectedIndex(currentIndex);
            else
                rateDirectionChoice.setSelectedIndex(0);
        }
    }

    public synchronized void itemStateChanged(ItemEvent evt) {
        
        if(evt.getSource() == rateDirectionChoice) {
            int thisDirection = rateDirectionChoice.getSelectedIndex();

            // Switching direction shows the reciprocal. Example: 1.25 becomes 0.8.
            if(thisDirection != lastDirection) {
                double rate = rateField.getValue();
                if(rate == 0) rate = .00000001;
                rateField.setValue(1 / rate);
            }
            lastDirection = thisDirection;
        }
    }
}
