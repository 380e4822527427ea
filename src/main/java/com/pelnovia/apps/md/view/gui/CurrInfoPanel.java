/*
 * Builds a form for one CurrencyType and writes the edits back to it. The constructor decides once
 * whether the type is new by checking whether its table already contains it. That flag controls
 * whether the decimal-places row is shown and editable and whether a starting-price field exists;
 * the price field appears only for new securities. saveCurrency copies the field values back, then
 * either inserts the new type into its table or fires a table-modified notice for an existing one.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
   CurrInfoPanel is a panel for manipulating CurrencyTypes.
   It contains all the UI elements required to change a currency
   or security.
   **/

public class CurrInfoPanel extends JPanel {

  private JTextField idField;
  private JTextField nameField;
  /**
   * Stays null unless the panel edits a new security; both the layout and saveCurrency test for
   * null to decide whether a price is shown or written back.
   */
  private JRateField rateField = null;
  private JTextField tickerSymbolField;
  private JTextField prefixField;
  private JTextField suffixField;
  private JTextField numDecimalField;
  private JCheckBox  showInUIBox;
  private JButton historyButton;
  private boolean isNewCurrency;
  private ResourceBundle resources;
  private CurrencyType currencyType;

  /**
     Create a new CurrInfoPanel
     */
  public CurrInfoPanel(Main main, CurrencyType currencyType) {
    this.currencyType = currencyType;
    // A currency not yet in its table is new (its constructor already gave it an ID). Only such
    // currencies get a decimal-places field and, for securities, a starting price, and saving
    // inserts them.
    isNewCurrency = !currencyType.getTable().contains(currencyType);
    resources = main.getPreferences().getResources();
    setLayout(new GridBagLayout());
    setBorder(new EmptyBorder(10, 10, 10, 10));
    
    char dec = main.getPreferences().getDecimalChar();
    // The grouping separator is the opposite of the decimal one: ',' for a '.' decimal and '.' for
    // a ',' decimal. The value of com is not read after this line.
    char com = (dec == ',' ? '.' : ',');
    
    idField = 
      new JTextField(currencyType.getIDString());
    nameField = new JTextField(currencyType.getName(), 20);
    // type 1 is a security
    if (isNewCurrency && currencyType.getCurrencyType() == 1) {
      rateField = new JRateField(dec);
      // A new security starts with a price of 1.0 until the user enters another.
      rateField.setValue(1.0);
    }
    tickerSymbolField = new JTextField(currencyType.getTickerSymbol());
    prefixField = new JTextField(currencyType.getPrefix());
    suffixField = new JTextField(currencyType.getSuffix());
    numDecimalField =
      new JTextField(String.valueOf(currencyType.getDecimalPlaces()));
    showInUIBox =
      new JCheckBox(resources.getString("show_on_hp"),
                    !currencyType.getHideInUI());
    // Decimal places can be set only before the type joins its table, and the row is added to the
    // layout only in that case.
    numDecimalField.setEditable(isNewCurrency);

    boolean isSecurity =
      (currencyType.getCurrencyType() == 1);

    // add all the fields
    int currentRow = 0;
    // Labels sit in column 1, right-aligned, and their fields sit in column 2. Each pair shares
    // currentRow, which advances after the field, and the struts at the top and bottom pad the
    // form vertically.
    add(Box.createVerticalStrut(20), 
      AwtUtil.getConstraints(2, currentRow++, 0.0f, 0.0f, 1, 1,
                             true, false));

    add(new JLabel(resources.getString(isSecurity ? "security_id" : "currency_id") + ":  ", JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                             true, true,
                             2, 2, 2, 0));
    add(idField,
      AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                             true, false,
                             2, 0, 2, 2));
    add(new JLabel(resources.getString(isSecurity ? "sec_name" : "currency_name") + ":  ", JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                             true, true,
                             2, 2, 2, 0));
    add(nameField,
      AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                             true, false,
                             2, 0, 2, 2));

    if (isSecurity) {
      add(new JLabel(resources.getString("currency_ticker") + ":  ", JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                               true, true,
                               2, 2, 2, 0));
      add(tickerSymbolField,
        AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                               true, false,
                               2, 0, 2, 2));
    }
    if (rateField != null) {
      add(new JLabel(resources.getString(isSecurity ? "sec_price" : "currency_rate") + ":  ", JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                               true, true,
                               2, 2, 2, 0));
      add(rateField,
        AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                               true, false,
                               2, 0, 2, 2));
    }
    add(new JLabel(resources.getString("currency_prefix") + ":  ", JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                             true, true,
                             2, 2, 2, 0));
    add(prefixField,
      AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                             true, false,
                             2, 0, 2, 2));
    add(new JLabel(resources.getString("currency_suffix") + ":  ", JLabel.RIGHT),
      AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                             true, true,
                             2, 2, 2, 0));
    add(suffixField,
      AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                             true, false,
                             2, 0, 2, 2));
    if (isNewCurrency) {
      add(new JLabel(resources.getString("currency_num_decimal_points") + ":  ", JLabel.RIGHT),
        AwtUtil.getConstraints(1, currentRow, 0.0f, 0.0f, 1, 1,
                               true, true,
                               2, 2, 2, 0));
      add(numDecimalField,
        AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                               true, false,
                               2, 0, 2, 2));
    }
    // The checkbox has no label and sits in the field column.
    add(showInUIBox,
      AwtUtil.getConstraints(2, currentRow++, 1.0f, 0.0f, 1, 1,
                             true, false,
                             2, 0, 2, 2));

    add(Box.createVerticalStrut(20), 
      AwtUtil.getConstraints(2, currentRow++, 0.0f, 0.0f, 1, 1,
                             true, false));

  }

  /**
     Store the values from the view in the edited CurrencyType.
     */
  public void saveCurrency() {
    // Only the ID is trimmed; the name, prefix, suffix and ticker are stored exactly as typed.
    currencyType.setIDString(idField.getText().trim());
    currencyType.setName(nameField.getText());
    currencyType.setPrefix(prefixField.getText());
    currencyType.setSuffix(suffixField.getText());
    currencyType.setHideInUI(!showInUIBox.isSelected());
    // The ticker is written back only for securities, matching the rows the constructor added.
    if (currencyType.getCurrencyType() == 1) {
      currencyType.setTickerSymbol(tickerSymbolField.getText());
    }
    if (isNewCurrency) {
      // A value that is not an integer, such as "two", throws and is ignored, so the type keeps
      // the decimal places it already had.
      try {
        currencyType.setDecimalPlaces(Integer.parseInt(numDecimalField.getText().trim()));
      } catch (Exception ex) { }
    }
    if (rateField != null) {
      // The entered price is inverted before it is stored: for example, a safe rate of 4.0 is
      // stored as a user rate of 0.25.
      double rate = Util.safeRate(rateField.getValue()); 
      currencyType.setUserRate(1/rate);
    }
    if (isNewCurrency) {
      // new currencies are inserted immediately
      currencyType.getTable().addCurrencyType(currencyType);
    } else {
      // An existing type is already in the table, so only a modification notice is sent so that
      // listeners pick up the edited fields.
      currencyType.getTable().fireCurrencyTableModified();
    }
  }

} // CurrInfoPanel
