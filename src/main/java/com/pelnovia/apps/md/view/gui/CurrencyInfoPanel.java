/*
 * Builds a two-column form for editing one currency: localized labels in column 1, and in column 2
 * the id, name, rate, ticker, prefix, suffix, type and decimal-place fields plus a visibility
 * checkbox. setCurrency copies a CurrencyType into the fields, or clears them when given null.
 * saveCurrency writes the field contents back into a CurrencyType. The rate is stored inverted:
 * the editor shows 1 / userRate and saving stores 1 / editor value. A zero on either side is
 * replaced by 0.00000001 so the division cannot be by zero.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
* The panel that allows a user to enter the basic information for a currency.
*/
public class CurrencyInfoPanel 
         extends JPanel 
{
  /**
  * The text field that stores the id of the currency.
  */    
  private JTextField idField;
  
  /**
  * The text field that stores the name of the currency.
  */    
  private JTextField nameField;
  
  /**
  * The editor that stores the user rate for the currency.
  */    
  private RateEditor rateField;
  
  /**
  * The text field that stores the ticker symbol for the currency.
  */    
  private JTextField tickerSymbolField;
  
  /**
  * The text field that stores the prefix.
  */    
  private JTextField prefixField;
  
  /**
  * The text field that stores the suffix.
  */    
  private JTextField suffixField;
  
  /**
  * The decimal places.
  */    
  private JTextField numDecimalField;

  /**
  * The show in ui field box.
  */    
  private JCheckBox showInUIBox;
  
  /**
  * The currency type combobox.
  */
  private JComboBox currTypeChoice;
  
  /**
  * The history button.
  */
  private JButton historyButton;
  
  /**
   * Local storage for the resources for this locale
   */
  private ResourceBundle resources;

  /**
   * Local storage for the currency table of the main program.
   */
  private CurrencyTable currencyTable;

  /**
  * Constructs the currency information panel.
  */	
  public CurrencyInfoPanel(Main main, CurrencyTable currencyTable) {
    this.currencyTable = currencyTable;
    this.resources = main.getPreferences().getResources();
    this.setLayout(new GridBagLayout());
    char dec = main.getPreferences().getDecimalChar();
    char otherDec = dec == ',' ? '.' : ',';
    idField = new JTextField("");
    nameField = new JTextField("", 20);
    rateField = new RateEditor(main, currencyTable);
    tickerSymbolField = new JTextField();
    prefixField = new JTextField();
    suffixField = new JTextField();
    numDecimalField = new JTextField("");
    showInUIBox = new JCheckBox(resources.getString("show_on_hp"));
    currTypeChoice = new JComboBox();
    // Item order matters: index 0 is the plain currency entry and index 1 the security entry,
    // matching type codes 0 and 1 in saveCurrency and setCurrency.
    currTypeChoice.addItem(resources.getString("currency"));
    currTypeChoice.addItem(resources.getString("sec"));
    // Decimal places are display-only here, and saveCurrency never reads this field back.
    numDecimalField.setEditable(false);
        
    // Each label is placed at currentRow without advancing it, and the widget after it advances
    // with currentRow++, so every label shares a row with its field.
    int currentRow = 0;
    // Empty spacer label in row 0, above the first labeled row.
    add(new JLabel(""), AwtUtil.getConstraints(2,currentRow++,0.0f,0.0f, 1,1,true,false));
        
    add(new JLabel(resources.getString("currency_id")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(idField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_name")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(nameField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_rate")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(rateField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_ticker")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(tickerSymbolField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_prefix")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(prefixField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_suffix")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(suffixField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_type")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(currTypeChoice, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    add(new JLabel(resources.getString("currency_num_decimal_points")+":  ", 
                 SwingConstants.RIGHT), 
                 AwtUtil.getConstraints(1,currentRow,0.0f,0.0f, 
                 1,1,true,true, 
                 2, 2, 
                 2,0));
    add(numDecimalField, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
    // The checkbox carries its own text, so it takes column 2 of its row with no label in column
    // 1.
    add(showInUIBox, AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 
                 1,1,true,false, 
                 2,0, 
                 2,2));
                 
    // Trailing empty label after the last row.
    add(new JLabel(""), AwtUtil.getConstraints(2,currentRow++,0.0f,0.0f, 1,1,true,false));  
  }

  
  /**
  * Save the details of the currency type.
  * @param currencyType The currency type to save details to.
  */
  public void saveCurrency(CurrencyType currencyType) {
    // Only the id is trimmed; name, ticker, prefix and suffix are stored exactly as typed.
    currencyType.setIDString(idField.getText().trim());
    currencyType.setName(nameField.getText());
    // Example: an editor value of 2.0 stores a user rate of 1 / 2.0 = 0.5. An editor value of 0
    // becomes 0.00000001, giving a user rate of 100000000.
    double rate = rateField.getValue();
    if(rate == 0.0){rate = .00000001;}
    currencyType.setUserRate(1.0d / rate);
    currencyType.setTickerSymbol(tickerSymbolField.getText());
    currencyType.setPrefix(prefixField.getText());
    currencyType.setSuffix(suffixField.getText());
    // The checkbox means "show", so a selected box stores hideInUI = false.
    currencyType.setHideInUI(!showInUIBox.isSelected());
    // Any index other than 1, including -1 when nothing is selected, falls to the default and
    // stores type 0.
    int currTypeIdx = currTypeChoice.getSelectedIndex();
    switch(currTypeIdx) {
      case 1:
        currencyType.setCurrencyType(1);
        break;
      case 0:
        default:
          currencyType.setCurrencyType(0);
        break;
    }
  }

  
  
  /**
   * Display the information for this currency type.
   * @param currencyType Specifies the currency type to display details of.
   */
  public void setCurrency(CurrencyType currencyType) {
    if (currencyType == null) {
      // no currency selected: clear the fields and disable editing
      idField.setText("");
      nameField.setText("");
      nameField.setEditable(false);
      // The rate editor is reset to the base type against itself at 1.0, since there is no
      // currency to show a rate for.
      rateField.setValue(currencyTable.getBaseType(), currencyTable.getBaseType(), 1.0d);
      tickerSymbolField.setText("");
      tickerSymbolField.setEditable(false);
      prefixField.setText("");
      prefixField.setEditable(false);
      suffixField.setText("");
      suffixField.setEditable(false);
      // The cleared state shows the box as selected, the same as a currency that is not hidden.
      showInUIBox.setSelected(true);
      numDecimalField.setText("");
      currTypeChoice.setSelectedIndex(0);
    } else {
      // show the details of the selected currency
      idField.setText(currencyType.getIDString());
      nameField.setText(currencyType.getName());
      nameField.setEditable(true);
      // This is the reverse of the conversion in saveCurrency: a user rate of 0.5 is shown as 2.0,
      // and saving unchanged stores 0.5 again.
      double rate = currencyType.getUserRate();
      if(rate == 0){rate = .00000001;}
      rateField.setValue(currencyType, currencyTable.getBaseType(), 1.0d / rate);
      tickerSymbolField.setText(currencyType.getTickerSymbol());
      tickerSymbolField.setEditable(true);
      prefixField.setText(currencyType.getPrefix());
      prefixField.setEditable(true);
      suffixField.setText(currencyType.getSuffix());
      suffixField.setEditable(true);
      // hideInUI is inverted into the "show" checkbox, mirroring saveCurrency.
      showInUIBox.setSelected(!currencyType.getHideInUI());
      numDecimalField.setText(String.valueOf(currencyType.getDecimalPlaces()));
            
      // Any type code other than 1 selects index 0, so a later saveCurrency writes such a currency
      // back as type 0.
      switch(currencyType.getCurrencyType()) {
        case 1:
          currTypeChoice.setSelectedIndex(1);
          break;
        case 0:
          default:
            currTypeChoice.setSelectedIndex(0);
          break;
       }
    }
  }
}
