/*
 * Shows a modal form for defining a new currency or security and, when OK is pressed with valid
 * input, builds a CurrencyType that the caller fetches with getNewCurrencyType. The constructor
 * lays out labelled fields, listens to the type combo box and hands itself to an OKButtonPanel.
 * buttonPressed routes OK and Cancel to handlers that either validate and build the object or
 * discard it, then hide the dialog. actionPerformed keeps the ID in step with the chosen type by
 * adding or removing a leading circumflex, and the CurrencyTable is used to reject duplicate IDs.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class NewCurrencyWindow extends JDialog implements OKButtonListener, ActionListener {

    private JTextField idField;
    private JTextField nameField;
    private JRateField rateField;
    private JTextField tickerSymbolField;
    private JTextField prefixField;
    private JTextField suffixField;
    /**
     * Holds the Integer items 0 through 5, so the selected index equals the number of decimal
     * places; okButtonPressed casts the selected item back to Integer.
     */
    private JComboBox numDecimalChoice;
    /**
     * Index 0 is the currency entry and index 1 the security entry; okButtonPressed and
     * actionPerformed both depend on this order.
     */
    private JComboBox currTypeChoice;
    private ResourceBundle resources;
    private CurrencyTable currencyTable;
    /**
     * Stays null until OK passes every check in okButtonPressed, and cancel resets it to null, so
     * a null result means no currency was accepted.
     */
    private CurrencyType newCurrencyType = null;

    /**
     * Returns the new CurrencyType object. If the user did not complete the New Currency dialog
     * properly, null is returned.
     *
     * @return New CurrencyType object.
     */
    public CurrencyType getNewCurrencyType() {
        return newCurrencyType;
    }


    /**
     * Runs the checks in order and stops at the first failure with an error box, leaving the
     * dialog open and newCurrencyType unchanged.
     */
    private void okButtonPressed() {
        String id = idField.getText().trim();
        String tickerSymbol = tickerSymbolField.getText().trim();
        int iCurrType = currTypeChoice.getSelectedIndex();
        if (id.length() <= 0) {
            JOptionPane.showMessageDialog(this, resources.getString("empty_currency_id_msg"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The ticker symbol is required only when the security entry (index 1) is selected; for a
        // currency it may be blank.
        if (iCurrType == 1 && tickerSymbol.length() <= 0) {
            JOptionPane.showMessageDialog(this, resources.getString("error") + " : " + resources.getString("currency_ticker"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        double value = rateField.getValue();
        // Only a rate of exactly zero is rejected here; any nonzero value, including a negative
        // one, passes.
        if (value == 0) {
            JOptionPane.showMessageDialog(this, resources.getString("got_zero_rate"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The lookup uses the same trimmed ID that the new object receives.
        if (currencyTable.getCurrencyByIDString(id) != null) {
            JOptionPane.showMessageDialog(this, resources.getString("currency_id_exists_msg"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The decimal count comes straight from the selected Integer item, so index 2 gives 2
        // places; Util.getStrippedDate() supplies the date.
        newCurrencyType = new CurrencyType(-1, id, nameField.getText(),
                value, ((Integer) numDecimalChoice.getSelectedItem()).intValue(),
                prefixField.getText(), suffixField.getText(),
                tickerSymbolField.getText(),
                Util.getStrippedDate(), 0, currencyTable);
        // Any index other than 1 is treated as a plain currency.
        switch (iCurrType) {
            case 1:
                newCurrencyType.setCurrencyType(CurrencyType.CURRTYPE_SECURITY);
                break;
            default:
                newCurrencyType.setCurrencyType(CurrencyType.CURRTYPE_CURRENCY);
        }
        newCurrencyType.setUserRate(value);
        // Hiding the modal dialog returns control to the code that showed it, which can then read
        // getNewCurrencyType.
        setVisible(false);
    }


    private void cancelButtonPressed() {
        // Clears any earlier result so a cancelled dialog reports null.
        newCurrencyType = null;
        setVisible(false);
    }


    /**
     * Routes the OK and Cancel answers to their handlers; any other index is ignored.
     */
    public void buttonPressed(int buttonIndex) {
        switch (buttonIndex) {
            case OKButtonPanel.ANSWER_OK:
                okButtonPressed();
                break;
            case OKButtonPanel.ANSWER_CANCEL:
                cancelButtonPressed();
                break;
        }
    }


    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource().equals(currTypeChoice)) {

            String id = idField.getText().trim();
            String tickerSymbol = tickerSymbolField.getText().trim();
            // Switching to security with a ticker present turns an ID such as 'ACME' into '^ACME',
            // or an empty ID into '^' plus the ticker, e.g. '^XYZ'; an ID already starting with
            // '^' is left alone, and with no ticker the ID is untouched.
            if (currTypeChoice.getSelectedIndex() == 1) {
                if (tickerSymbol.length() > 0) {
                    if (id.length() > 0) {
                        if (!id.startsWith("^"))
                            idField.setText("^" + id);
                    } else {
                        // create the ID from the ticker symbol
                        idField.setText("^" + tickerSymbol);
                    }
                }
                // Index 4 holds the Integer 4, so choosing security sets four decimal places even
                // when no ticker was entered.
                numDecimalChoice.setSelectedIndex(4);
            } else {
                // strip the circumflex if it is there
                if (id.startsWith("^")) {
                    // Drops only the first '^', so '^ACME' becomes 'ACME'; since the trimmed text
                    // is written back, surrounding spaces go too.
                    idField.setText(id.substring(1));
                }
            }
        }
    }


    /**
     * Creates the new currency dialog window.
     *
     * @param main          Reference to the Main object
     * @param currencyTable CurrencyTable object
     */
    public NewCurrencyWindow(Main main, CurrencyTable currencyTable) {
        // A null owner with true makes this a modal dialog without a parent frame; its title and
        // all labels come from the preferences' resource bundle.
        super((Frame) null,
                main.getPreferences().getResources().getString("new_currency_win_title"), true);
        this.resources = main.getPreferences().getResources();
        this.currencyTable = currencyTable;

        char decimalChar = main.getPreferences().getDecimalChar();
        int sepCode = KeyEvent.VK_COMMA;
        if (decimalChar == ',')
            sepCode = KeyEvent.VK_PERIOD;

        idField = new JTextField("");
        nameField = new JTextField("", 20);
        rateField = new JRateField(decimalChar);
        tickerSymbolField = new JTextField();
        prefixField = new JTextField();
        suffixField = new JTextField();

        numDecimalChoice = new JComboBox(new Integer[]{
                new Integer(0), new Integer(1), new Integer(2),
                new Integer(3), new Integer(4), new Integer(5)});

        currTypeChoice = new JComboBox();
        currTypeChoice.addItem(resources.getString("currency"));
        currTypeChoice.addItem(resources.getString("sec"));
        currTypeChoice.addActionListener(this);

        int row = 0;

        JPanel basePanel = new JPanel(new GridBagLayout());
        basePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        this.getContentPane().add(basePanel);


        // Fill in the labels and their fields.
        basePanel.add(new JLabel(resources.getString("currency_id") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        // Each label and its field share one row value; the counter advances only in the field's
        // constraints, so the next pair lands on the following row.
        basePanel.add(idField,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));

        basePanel.add(new JLabel(resources.getString("currency_name") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(nameField,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));

        basePanel.add(new JLabel(resources.getString("currency_rate") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(rateField,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));

        basePanel.add(new JLabel(resources.getString("currency_ticker") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(tickerSymbolField,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));

        basePanel.add(new JLabel(resources.getString("currency_prefix") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(prefixField,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));

        basePanel.add(new JLabel(resources.getString("currency_suffix") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(suffixField,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));


        basePanel.add(new JLabel(resources.getString("currency_type") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(currTypeChoice,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));


        basePanel.add(new JLabel(resources.getString("currency_num_decimal_points") + ":  ",
                        SwingConstants.RIGHT),
                AwtUtil.getConstraints(0, row, 0, 1, 1, 1, true, true));
        basePanel.add(numDecimalChoice,
                AwtUtil.getConstraints(1, row++, 1, 1, 1, 1, true, false));
        // Index 2 holds the Integer 2, so new currencies start with two decimal places.
        numDecimalChoice.setSelectedIndex(2);


        OKButtonPanel okPanel = new OKButtonPanel(resources, this);
        okPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        basePanel.add(okPanel,
                AwtUtil.getConstraints(0, row++, 1, 0, 2, 1, true, true));

        // Now resize the frame.
        Dimension preferredSize = this.getPreferredSize();
        // Sized after all components are added, so the preferred size covers every row and the
        // button panel.
        this.setSize(preferredSize.width, preferredSize.height);

        AwtUtil.setWindowPosition(this, null);

    }

}
