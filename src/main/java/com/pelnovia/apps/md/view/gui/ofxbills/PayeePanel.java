/*
 * A form for a payee's name, address lines, city, state, postal code, country, phone and a list of
 * account numbers held with that payee. setPayee copies a payee into the fields (the constructor
 * calls it last), the user edits, and saveSettings checks the lengths and writes every field back
 * into the same payee object. The country box is filled in the order of Common.OFX_COUNTRY_CODES,
 * so a selected index maps straight back to its three-letter code. saveSettings also stores the
 * chosen code as a preference, and setPayee reads that preference for payees without a valid
 * country.
 */
package com.pelnovia.apps.md.view.gui.ofxbills;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.model.OnlinePayee;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The column counts given to the text fields (32, 5 and 11) match the maximum lengths saveSettings
 * accepts for those fields.
 */
public class PayeePanel extends JPanel implements ActionListener {
  private PelnoviaGUI mdGUI;
  private OnlineManager om;
  /**
   * This may be null after setPayee(null). saveSettings then refuses to save, and the form shows
   * empty.
   */
  private OnlinePayee payee=null;
  private JTextField nameField;
  private JTextField addr1Field, addr2Field, addr3Field, cityField, stateField, postalField, phoneField;
  /**
   * The model holds the account numbers as Strings. The add, edit and remove handlers change it by
   * the index selected in the list.
   */
  private DefaultListModel custAcctListModel;
  private JList custAcctList;
  private JComboBox countryChoice;
  private JButton addAcctNumButton, delAcctNumButton, editAcctNumButton;
  private OnlineService svc;

	public PayeePanel(PelnoviaGUI mdGUI, OnlineManager om, OnlineService svc, OnlinePayee payee) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.om = om;
    this.svc = svc;
    this.payee = payee;

    // create text field & general components
    nameField = new JTextField("", 32);
    addr1Field = new JTextField("", 32);
    addr2Field = new JTextField("", 32);
    addr3Field = new JTextField("", 32);
    custAcctListModel = new DefaultListModel();
    custAcctList = new JList(custAcctListModel);
    cityField = new JTextField("", 32);
    stateField = new JTextField("", 5);
    postalField = new JTextField("", 11);
    addAcctNumButton = new JButton(mdGUI.getStr("add"));
    delAcctNumButton = new JButton(mdGUI.getStr("remove"));
    editAcctNumButton = new JButton(mdGUI.getStr("edit"));
    // Names are added in the same order as OFX_COUNTRY_CODES, so combo index i stands for code i.
    // saveSettings depends on this order to turn the selection back into a code.
    Vector countryCodeNames = new Vector(); // for all countries
    for (int i=0; i<Common.OFX_COUNTRY_CODES.length; i++) {
      String countryName = Common.getCountryName(Common.OFX_COUNTRY_CODES[i]);
      countryCodeNames.addElement(countryName);
    }
    countryChoice = new JComboBox(countryCodeNames);
    phoneField = new JTextField("", 32);
    // place components in panel
    int y = 0;
  	add(new JLabel(mdGUI.getStr("name")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	add(nameField, AwtUtil.getConstraints(1, y++, 1F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("olb_fi_addr")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	add(addr1Field, AwtUtil.getConstraints(1, y++, 1F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(addr2Field, AwtUtil.getConstraints(1, y++, 1F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(addr3Field, AwtUtil.getConstraints(1, y++, 1F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("city")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	add(cityField, AwtUtil.getConstraints(1, y++, 1F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("state")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	// State and postal code share one row: state in column 1, postal label in column 3 and field
  	// in column 4. y advances only after the postal field.
  	add(stateField, AwtUtil.getConstraints(1, y, 1F, 0F, 1, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("olb_fi_zip")+":", JLabel.RIGHT), AwtUtil.getConstraints(3, y, 0F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	add(postalField, AwtUtil.getConstraints(4, y++, 1F, 0F, 1, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("country")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 1F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	add(countryChoice, AwtUtil.getConstraints(1, y++, 1F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("phone")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, true, true, 4, 4, 4, 4));
  	add(phoneField, AwtUtil.getConstraints(1, y++, 0F, 0F, 4, 1, true, true, 4, 0, 4, 4));
  	add(new JLabel(mdGUI.getStr("acct_num_with_payee")+":", JLabel.RIGHT), AwtUtil.getConstraints(0, y, 0F, 0F, 1, 1, true, true, 12, 4, 4, 4, 4));
  	JPanel p = new JPanel(new GridBagLayout());
  	// In the nested panel the scrolling list spans four rows of column 0, beside the three buttons
  	// stacked in rows 0 to 2 of column 1.
  	p.add(new JScrollPane(custAcctList), AwtUtil.getConstraints(0, 0, 1F, 1F, 1, 4, true, true, 0, 0, 0, 8));
  	p.add(addAcctNumButton, AwtUtil.getConstraints(1, 0, 0F, 0F, 1, 1, true, false, 0, 0, 4, 0));
  	p.add(editAcctNumButton, AwtUtil.getConstraints(1, 1, 0F, 0F, 1, 1, true, false, 0, 0, 4, 0));
  	p.add(delAcctNumButton, AwtUtil.getConstraints(1, 2, 0F, 0F, 1, 1, true, false, 0, 0, 4, 0));
  	add(p, AwtUtil.getConstraints(1, y++, 1F, 1F, 4, 1, true, true, 4, 0, 4, 4));
    addAcctNumButton.addActionListener(this);
    editAcctNumButton.addActionListener(this);
    delAcctNumButton.addActionListener(this);
    // This runs after every component exists, because clearFields and setPayee write to all the
    // fields and the country box.
    this.setPayee(payee);  // copies info from structure into field, etc.
  }

  @Override
  public void requestFocus() {
  	super.requestFocus();
  	// Focus is passed on to the name field so typing starts there.
  	nameField.requestFocus();
  }

	public void actionPerformed(ActionEvent evt) {
   Object src = evt.getSource();
   if (src == addAcctNumButton) {
      String newAcctNum = JOptionPane.showInputDialog(this, mdGUI.getStr("enter_bp_acct_num"));
      // A null result means the dialog was cancelled. A blank entry after trimming is ignored
      // silently, and one over 32 characters shows an error, so a 33-character number is never
      // added.
      if (newAcctNum == null) return;
      newAcctNum = newAcctNum.trim();
      if (newAcctNum.length() <= 0) return;
      if (newAcctNum.length() > 32) {
         mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
         return;
      }
      custAcctListModel.addElement(newAcctNum);
   }
   else if (src == editAcctNumButton) {
      int selIdx = custAcctList.getSelectedIndex();
      if (selIdx < 0) {
         mdGUI.beep();
         return;
      }
      // Edit and remove need a selection; with none, getSelectedIndex returns -1 and the user only
      // hears a beep.
      String oldAcctNum = (String)custAcctListModel.elementAt(selIdx);
      if (oldAcctNum == null) {
         mdGUI.beep();
         return;
      }
      // This overload pre-fills the dialog with the current number and returns an Object, hence
      // the cast. Its checks match those for adding.
      String newAcctNum = (String) JOptionPane.showInputDialog(this, mdGUI.getStr("enter_bp_acct_num"), "", JOptionPane.QUESTION_MESSAGE, (Icon) null, (Object[]) null, oldAcctNum);
      if (newAcctNum == null) return;
      newAcctNum = newAcctNum.trim();
      if (newAcctNum.length() <= 0) return;
      if (newAcctNum.length() > 32) {
         mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
         return;
      }
      // The edited number replaces the old one at the same index, so the list order is kept.
      custAcctListModel.setElementAt(newAcctNum, selIdx);
   }
   else if (src == delAcctNumButton) {
      int selIdx = custAcctList.getSelectedIndex();
      if (selIdx < 0) {
         mdGUI.beep();
         return;
      }
      custAcctListModel.removeElementAt(selIdx);
   }

  	}

  private void clearFields() {
    nameField.setText("");
    custAcctListModel.clear();
    addr1Field.setText("");
    addr2Field.setText("");
    addr3Field.setText("");
    cityField.setText("");
    stateField.setText("");
    postalField.setText("");
    // Index 0 is the first country code. setPayee chooses the real country right after clearing.
    countryChoice.setSelectedIndex(0);  // first item in list
    phoneField.setText("");

  }

  public void setPayee(OnlinePayee payee) {
    this.payee = payee;
    this.clearFields();
    // The fields are cleared before the null check, so a null payee leaves an empty form rather
    // than the previous payee's values.
    if (payee == null) return;  // paranoia
    nameField.setText(payee.getPayeeName());

  	custAcctListModel.clear();
  	String[] accts = payee.getAccountNums();
  	// A null array gives an empty list, and null entries inside it are skipped.
  	for (int i=0; accts != null && i<accts.length; i++) {
  		if (accts[i] != null) custAcctListModel.addElement(accts[i]);
  	}

  	addr1Field.setText(payee.getAddr1());
  	addr2Field.setText(payee.getAddr2());
  	addr3Field.setText(payee.getAddr3());
  	cityField.setText(payee.getCity());
  	stateField.setText(payee.getState());
  	postalField.setText(payee.getPostalCode());
    String countryID = payee.getCountry();
    // Only a payee code of exactly three characters after trimming is used. Otherwise the lookup
    // falls back in turn to the "ofx.bp_country" preference, then the locale's two-letter country
    // mapped to three letters, then "USA". For example, a payee country of "US" with no preference
    // and a locale country of "ca" is looked up as "CA".
    if (countryID==null || countryID.trim().length()!=3) {
       // get the default from the preferences, then from the locale
       String threeDigitCountry = mdGUI.getPreferences().getSetting("ofx.bp_country", null);
       if (threeDigitCountry == null) {
          String twoDigitCountry = mdGUI.getPreferences().getLocale().getCountry();
          if (twoDigitCountry != null) {
             threeDigitCountry = (String)Common.TWO_LETTER_COUNTRY_MAP.get(twoDigitCountry.toUpperCase());
          }
          if (threeDigitCountry == null) threeDigitCountry = "USA";
       }
  		 countryChoice.setSelectedItem(Common.getCountryName(threeDigitCountry));
  	}
    else countryChoice.setSelectedItem(Common.getCountryName(countryID));
  	phoneField.setText(payee.getPhone());
  }

  /**
  *  Needs to validate all the ranges since they must fit in ofx strings (for example), and then set settings into the bill pay record.
  */
  public boolean saveSettings() {
    String name = nameField.getText().trim();
  	// The array is sized to the model, and copyInto fills it in list order.
  	String[] accts = new String[custAcctListModel.getSize()];
  	custAcctListModel.copyInto(accts);
    String addr1 = addr1Field.getText().trim();
    String addr2 = addr2Field.getText().trim();
    String addr3 = addr3Field.getText().trim();
    String city = cityField.getText().trim();
    String state = stateField.getText().trim();
    String zip = postalField.getText().trim();
    String phone = phoneField.getText().trim();
    int countryIdx = countryChoice.getSelectedIndex();
    String countryID = null;
    // The index works only because the box follows the order of OFX_COUNTRY_CODES. With no
    // selection, getSelectedItem gives null and String.valueOf makes it "null", which then fails
    // the three-character check.
    if (countryIdx >=0 && countryIdx < Common.OFX_COUNTRY_CODES.length) countryID = Common.OFX_COUNTRY_CODES[countryIdx];
    else countryID = String.valueOf(countryChoice.getSelectedItem());
    // The default country preference below is written before any check, so a failed save still
    // changes the country setPayee falls back to.
    countryID = countryID.trim();
    // save this away as the default
    mdGUI.getPreferences().setSetting("ofx.bp_country", countryID);
    // now check the validity of the entries
    if (name.length() <= 0 || name.length() > 32) {
       // Checks run in a fixed order and stop at the first failure with its own message. The payee
       // is written only when every check passes.
       mdGUI.showErrorMessage(mdGUI.getStr("bad_name"));
       return false;
    }
    if (addr1.length() <= 0 || addr1.length() > 32) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    // Only the first address line is required; the second and third may be empty but are still
    // limited to 32 characters.
    if (addr2.length() > 32) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    if (addr3.length() > 32) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    if (city.length() <= 0 || city.length() > 32) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    // State allows 1 to 5 characters and the postal code 1 to 11, so "12345-6789" (10 characters)
    // passes.
    if (state.length() <= 0 || state.length() > 5) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    if (zip.length() <= 0 || zip.length() > 11) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    if (countryID.length() != 3) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_addr"));
       return false;
    }
    if (phone.length() <= 0 || phone.length() > 32) {
       mdGUI.showErrorMessage(mdGUI.getStr("bad_phone"));
       return false;
    }
    // Numbers entered through the dialogs are already trimmed and at most 32 characters long. This
    // loop mostly checks numbers loaded by setPayee, and an empty list passes.
    for (int i=0; accts != null && i<accts.length; i++) {
       if (accts[i] == null || accts[i].length() > 32) {
           mdGUI.showErrorMessage(mdGUI.getStr("bad_anwp"));
           return false;
       }
    }
    // With no payee (a null one was given) there is nothing to store the fields in.
    if (payee == null) return false;
    // These writes go into the object the caller passed in, the same one PayeeInfoPane later hands
    // to its PaymentPane.
    payee.setPayeeName(name);
  	payee.setAccountNums(accts);
  	payee.setAddr1(addr1);
  	payee.setAddr2(addr2);
  	payee.setAddr3(addr3);
  	payee.setCity(city);
  	payee.setState(state);
  	payee.setPostalCode(zip);
  	payee.setCountry(countryID);
  	payee.setPhone(phone);
    return true;
  }

}
