/*
 * Builds a search bar of a label, a field chooser and a card panel that swaps among text, date and
 * amount editors, and turns the current choice and entry into a TxnSearch for a SearchListener.
 * Choosing a field, or any edit in one of the editors, rebuilds the search through getTxnSearch
 * and passes it to the listener. preferencesUpdated refills the chooser and creates, retunes or
 * drops the amount editor to follow the currency given to setCurrencyType. The chooser's item
 * order must stay in step with cardIDs and with the index cases in getTxnSearch.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A SearchField presents the user with a set of options by which to search the
 * transaction list.  Each option corresponds to an underlying TxnSearch
 * Implementation.
 */
public class SearchField extends JPanel implements ActionListener, DocumentListener {
  private JLabel searchLabel = null;
  private JComboBox fieldChoice = null;
  private JTextField valueField = null;
  private JDateField dateField = null;
  private JCurrencyField amountField = null;
  private JPanel valuePanel;
  private CardLayout valueCards;

  /**
   * Card name for each chooser index: the five text searches come first, then date at index 5 and
   * amount at index 6, in the order preferencesUpdated adds the items.
   */
  private final String[] cardIDs = {
                                    "text",
                                    "text",
                                    "text",
                                    "text",
                                    "text",
                                    "date",
                                    "amount"};

  private SearchListener searchListener = null;
  private CurrencyType currency = null;
  private PelnoviaGUI mdGUI;

  private TxnSearch search = null;

  /**
   * Only the value panel, with a weightx of 1, takes extra width. The amount editor is not built
   * here because it needs a currency with a table; the closing preferencesUpdated call fills the
   * chooser and shows the first card.
   */
  public SearchField(PelnoviaGUI mdGUI, SearchListener searchListener) {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;

    this.searchListener = searchListener;

    fieldChoice = new JComboBox();

    fieldChoice.setLightWeightPopupEnabled(false);

    valueCards = new CardLayout();
    valuePanel = new JPanel(valueCards);
    valuePanel.setMinimumSize(new Dimension(100, 10));
    
    valueField = new JTextField("", 15);
    dateField  = new JDateField(mdGUI.getPreferences().getShortDateFormatter());
    searchLabel = new JLabel(" ", JLabel.RIGHT);

    valuePanel.add(valueField, "text");
    valuePanel.add(dateField, "date");

    add(searchLabel,
        AwtUtil.getConstraints(
            0,
            0,
            0.0f,
            0.0f,
            1,
            1,
            true,
            true));

    add(fieldChoice,
        AwtUtil.getConstraints(
            1,
            0,
            0.0f,
            0.0f,
            1,
            1,
            true,
            true));
    add(valuePanel,
        AwtUtil.getConstraints(
            3,
            0,
            1.0f,
            0.0f,
            1,
            1,
            true,
            true));

    fieldChoice.addActionListener(this);

    // Text and date edits report a new search as the user types; the amount editor gets the same
    // listener when preferencesUpdated creates it.
    valueField.getDocument().addDocumentListener(this);    
    dateField.getDocument().addDocumentListener(this);
    
    setOpaque(false);
    
    preferencesUpdated();
  }

  public synchronized void preferencesUpdated() {

    searchLabel.setText(mdGUI.getStr("srch") + " ");

    // The chooser is emptied and refilled so its labels come from the current getStr strings;
    // after the refill the first item, all fields, is selected again.
    if (fieldChoice.getItemCount() > 0) {
      fieldChoice.removeAllItems();
    }

    fieldChoice.addItem(mdGUI.getStr("all_fields"));
    fieldChoice.addItem(mdGUI.getStr("txn_payee"));
    fieldChoice.addItem(mdGUI.getStr("txn_memo"));
    fieldChoice.addItem(mdGUI.getStr("txn_checknum"));
    fieldChoice.addItem(mdGUI.getStr("txn_account"));
    fieldChoice.addItem(mdGUI.getStr("txn_date")); 
    
    // The amount editor is created only when the currency has a table; later calls keep it and
    // only reset its separators. Grouping is the other of '.' and ',', so a decimal char of ','
    // gives '.' grouping and '.' gives ','.
    if (currency != null) {
      if (amountField == null) {
        CurrencyTable ctable = currency.getTable();
        if (ctable != null) {
          UserPreferences prefs = mdGUI.getPreferences();
          char dec = prefs.getDecimalChar(); 
          amountField = new JCurrencyField(12, currency, ctable, dec, (dec == '.') ? ',' : '.');
          amountField.setAllowQuickDecimal(false);
          
          fieldChoice.addItem(mdGUI.getStr("txn_amount"));
          
          amountField.getDocument().addDocumentListener(this);
          valuePanel.add(amountField, "amount");          
        }
      } else {
        char dec = mdGUI.getPreferences().getDecimalChar(); 
        amountField.setDecimalCharacter(dec, (dec == '.') ? ',' : '.');
      }
      if (amountField != null) {
        amountField.updatePreferences(mdGUI.getPreferences());
      }
    } else if (amountField != null) {
      removeAmountField();
    }
    
    searchBySelected();
  }
  
  /**
   * Shows the card that cardIDs names for the selected index, clears the text entry when that card
   * is text, moves focus to the visible editor and reports the new search; with no selection
   * (index -1) nothing happens.
   */
  private void searchBySelected() {
    int idx = fieldChoice.getSelectedIndex();
    
    if (idx >= 0) {
      String cardID = cardIDs[idx];
      valueCards.show(valuePanel, cardID);
      
      if (cardID.equals("text")) {
        valueField.setText("");
        valueField.requestFocus();
      } else if (cardID.equals("date")) {
        dateField.requestFocus();
      } else if (cardID.equals("amount") && amountField != null) {
        amountField.requestFocus();
      }
      
      if (searchListener != null) {
        searchListener.searchUpdated(this.getTxnSearch());
      }
    }
  }
  
  /**
   * Sends focus to the editor of the selected field rather than to the panel itself; the amount
   * editor is skipped while it does not exist.
   */
  public void requestFocus() {
    int idx = fieldChoice.getSelectedIndex();
    if (idx >= 0) {
      String cardID = cardIDs[idx];
      if (cardID.equals("text")) {
        valueField.requestFocus();
      } else if (cardID.equals("date")) {
        dateField.requestFocus();
      } else if (cardID.equals("amount") && amountField != null) {
        amountField.requestFocus();
      }
    }
  }

  public void actionPerformed(ActionEvent evt) {
    searchBySelected();
  }

  /**
   * Each document callback rebuilds the search from the current selection and entry, so the
   * listener sees each insertion or removal.
   */
  public void changedUpdate(DocumentEvent evt) {
    if (searchListener != null) {
      searchListener.searchUpdated(this.getTxnSearch());
    }
  }

  public void insertUpdate(DocumentEvent evt) {
    if (searchListener != null) {
      searchListener.searchUpdated(this.getTxnSearch());
    }
  }

  public void removeUpdate(DocumentEvent evt) {
    if (searchListener != null) {
      searchListener.searchUpdated(this.getTxnSearch());
    }
  }

  private void removeAmountField() {
    amountField.getDocument().removeDocumentListener(this);
    valuePanel.remove(amountField);
    amountField = null;
  }

  /**
   * A different currency drops the existing amount editor first, so preferencesUpdated builds a
   * new one bound to the new currency's table.
   */
  public void setCurrencyType(CurrencyType currency) {
    if (amountField != null && currency != this.currency) {
      removeAmountField();
    }
    this.currency = currency;
    preferencesUpdated();
  }

  public void reset() {
    searchBySelected();
  }

  /**
   * Index 5 gives a date search from the parsed date and index 6 an amount search from the parsed
   * amount converted through the currency; other indices pick a field code for a text search. For
   * example, memo at index 2 gives code 3, and index 0 or -1 falls to 50.
   */
  public TxnSearch getTxnSearch() {
    TxnSearch search = null;
    
    // field codes passed to GenericTxnSearch; 50 searches all fields
    int whichField = 50;
    switch (fieldChoice.getSelectedIndex()) {
      case 1:
        whichField = 1;
        break;
      case 2:
        whichField = 3;
        break;
      case 3:
        whichField = 0;
        break;
      case 4:
        whichField = 2;
        break;
      case 5:
        return new TxnDateSearch(dateField.parseDateInt());
      case 6:
        return new TxnAmountSearch(currency.getDoubleValue(amountField.parseValue()));
        
      default:
        whichField = 50;
    }

    return new GenericTxnSearch(whichField, valueField.getText());
  }
  
}
